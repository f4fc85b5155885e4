/*
 * Builds FormData attribute sets that list which task attributes a show, modify, submit,
 * transition or search request reads or writes, and converts between FormData and AccentEnvelope
 * task blocks. Template builders take attribute names from configuration entries through
 * PTUtility.getSystemData(). Request builders keep only parameters that are task source
 * attributes, and the XML builders walk csapi_cobject_data nodes and keep only those flagged as
 * modified. Several builders finish with forceInGroupSecurityAttributes, which adds ACL attributes
 * when task ACL security is on. GetObjects and GetData read envelope task blocks back into
 * FormData, and the only shared state is the static logger.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class TaskProcessSecurity {

    /**
     * Shared by every instance; the methods that return null or false on failure log the cause
     * here first.
     */
    static final Logger log = Logger.getLogger( TaskProcessSecurity.class );

	public TaskProcessSecurity() {
	}

	// fields in the ui can be marked read only
	public FormData ParseTasks(Hashtable tasks, Hashtable secInfo, PTError error) {		
		// Fields become read only only when SUB_IS_MODIFIABLE is present and equals "false" in any
		// case. For example "FALSE" gives true, while a missing key or a value such as "no" gives
		// false.
		boolean isObjectReadOnly = (secInfo.get("SUB_IS_MODIFIABLE") == null) ? 
							false : ((String)secInfo.get("SUB_IS_MODIFIABLE")).equalsIgnoreCase("false"); 
		FormData submitInfo = null;
		Enumeration keys = tasks.keys();
		FormAttribute item = null;

		submitInfo = new FormData();

		String task_att = "";
		// The id attributes and task attributes are added only when tasks has at least one key. An
		// empty table yields just instance plus any forced ACL attributes.
		if (keys.hasMoreElements()) {
			try {
				// add ids
				FormAttribute cvid = new FormAttribute("cvid", false);
				cvid.setReadOnly(isObjectReadOnly);
				submitInfo.addAttribute(cvid);				
				FormAttribute mod = new FormAttribute("modify_time", false);
				mod.setReadOnly(isObjectReadOnly);
				submitInfo.addAttribute(mod);
				// set to read only according to isObjectReadOnly
				if (secInfo.get("task_number") != null) {
					item = new FormAttribute("task_number", (String)secInfo.get("task_number"), false);
					item.setReadOnly(isObjectReadOnly);
					submitInfo.addAttribute(item);
				}
			} catch (Exception e) {
				// A failure while building any id attribute aborts the whole build: the error is
				// recorded and null is returned, so callers must check for null.
				error.setGeneralError("Attribute Name not Defined: cvid or modify_time or task_number");
				return null;
			}

			// add attributes
			while (keys.hasMoreElements()) {
				// Bookkeeping keys and the three ids are skipped so the ids are not added twice.
				// As a result, task_number appears only when secInfo supplies it, even if tasks
				// contains that key.
				task_att = (String) keys.nextElement();
				// task_number, cvid and modify_time have already been added above
				if (task_att.compareTo("ALL_STRINGS") == 0
						|| task_att.compareTo("CCM_ONLOAD_DATA") == 0
						|| task_att.compareTo("SHOW_SECURITY") == 0
						|| task_att.compareTo("SUBMIT_SECURITY") == 0
						|| task_att.compareTo("COPY_SECURITY") == 0
						|| task_att.compareTo("TRANSITION_SECURITY") == 0
						|| task_att.compareTo("task_number") == 0
						|| task_att.compareTo("cvid") == 0
						|| task_att.compareTo("modify_time") == 0)
					continue;
				item = new FormAttribute(task_att, false);
				item.setReadOnly(isObjectReadOnly);
				submitInfo.addAttribute(item);
			}
		}
		// instance is forced read only whatever isObjectReadOnly says, and it is added even when
		// tasks was empty.
		if (!submitInfo.hasAttribute("instance")) {
			item = new FormAttribute("instance", false);
			item.setReadOnly();
			submitInfo.addAttribute(item);
		}
		//if acl security setting is set, make sure we add in any missing acl attributes (as read only).
		forceInGroupSecurityAttributes(submitInfo);

		return submitInfo;
	}

	/**
	 * Writes a begin tag, one name/value line per FormData key, and an end tag. Empty FormData
	 * returns a fresh envelope with nothing written, not even the tags.
	 */
	public AccentEnvelope convertFormDataToAccentEnvelope(FormData data) {
		AccentEnvelope ae = new AccentEnvelope();
		List<String> list = Collections.list(data.enumKeys());
		if (list.isEmpty()) {
			return ae;
		}
		ae.writeBTaskTagLine();
		for (String name : list) {
			ae.setName(name);
			// Each value goes through getAccentJavaFormattedValue, so the envelope carries the
			// attribute's formatted form rather than its raw value.
			ae.setValue(data.getAttribute(name).getAccentJavaFormattedValue());
			ae.writeLine();
		}
		ae.writeETaskTagLine();
		return ae;
	}

	// fields in the ui can be marked read only
	public boolean GetObjects(AccentEnvelope ae, FormData submitInfo,
			int num_to_get) {
		boolean OK = true;
		submitInfo.reuse();
		// key is not reset between task blocks. A block with no task_number attribute is stored
		// under the previous block's key, or under "" if it is the first block.
		String key = "";
		FormItem item;
		FormAttribute attr;

		try {
			// go through objects
			while (ae.parseTasks()) {
				// get Task keyword
				item = new FormItem();
				// get attributes
				while (ae.getData()) {
					// compareTo returns 0 only for an exact, case-sensitive match, so
					// "Task_Number" does not set the key.
					if (ae.getName().compareTo("task_number") == 0)
						key = ae.getValue();
					//if read only is set create read only attribute
					if (ae.getReadOnlySet()) {
						// When the envelope marks the current attribute read only, the longer
						// constructor is used, with true as its fourth argument. Otherwise the
						// three-argument form is used.
						attr = new FormAttribute(ae.getName(),
								ae.getValue(num_to_get), false, true, false);
					}
					else {
						attr = new FormAttribute(ae.getName(),
								ae.getValue(num_to_get), false);
					}

					item.addAttribute(attr);
				}

				// Runs once per task block, after all of the block's attributes have been read.
				submitInfo.addItem(key, item);
			}
		} catch (Exception e) {
			// Any exception stops parsing. Items added before the failure stay in submitInfo, and
			// the method returns false.
			log.error("Error in attribute data", e);
			OK = false;
		}
		return OK;
	}

	/**
	 * Merges the attributes of every task block into one flat FormData. An attribute seen again,
	 * in the same or a later block, has its value overwritten by the later one.
	 */
	public boolean GetData(AccentEnvelope ae, FormData data, int num_to_get) {
		boolean OK = true;

		try {
			// go through objects
			while (ae.parseTasks()) {
				// get attributes
				while (ae.getData()) {
					// need to check if attribute is in the FormData vector, if not add it.
					if (data.hasAttribute(ae.getName())) {
						// Read only is only ever switched on here, never cleared, so an attribute
						// already read only stays that way.
						FormAttribute fa = data.getAttribute(ae.getName());
						//if read only set read_only to true for this item
						if (ae.getReadOnlySet())
							fa.setReadOnly();
						// Existing attributes are marked as not for submit before their value is
						// replaced with the envelope value.
						fa.setIsSubmit(false);
						fa.setValue(ae.getValue(num_to_get));
					}
					else {
						//if read only is set create read only attribute
						if (ae.getReadOnlySet()) {
							data.addAttribute(new FormAttribute(ae.getName(),
									ae.getValue(num_to_get), false, true, false));
						} else {
							data.addAttribute(new FormAttribute(ae.getName(),
									ae.getValue(num_to_get), false));
						}
					}
				}
			}
		} catch (Exception e) {
			// As in GetObjects, a failure leaves the attributes merged so far in data and returns
			// false.
			log.error("Error in attribute data", e);
			OK = false;
		}
		return OK;
	}

	@SuppressWarnings("unchecked")
	public FormData SearchAttrs(Vector queryAttrs, String queryField, Vector appAttrs) {
		FormData submitInfo = new FormData();
		String searchAtts = "";
		// Joins the query attributes with "|". For example ["a","b","c"] gives "a|b|c", and an
		// empty vector gives "".
		for (int i = 0; i < queryAttrs.size(); i++) {
			if (i > 0) searchAtts += "|";
			searchAtts += queryAttrs.get(i);
		}
		
		// The query field carries the joined list as its value; the id attributes that follow are
		// added without values.
		submitInfo.addAttribute(new FormAttribute(queryField, searchAtts, false));

		submitInfo.addAttribute(new FormAttribute("task_number", false));

		submitInfo.addAttribute(new FormAttribute("cvid", false));

		submitInfo.addAttribute(new FormAttribute("cvtype", false));

        // Only fields with indexable webtypes can be used in Search.
        HashMap webtypeFilterMap = PTUtility.getSystemData()
                .GetSearchNonIndexWebtypes();

        // queryField and task_number are skipped because both were added above; cvid and cvtype
        // are not in that check.
        int numatts = appAttrs.size();
		for (int i = 0; i < numatts; i++) {
			String attrname = (String) appAttrs.elementAt(i);
			if (!attrname.equals(queryField) && !attrname.equals("task_number")) {
                // check if the attribute is indexable (based on webtype).
                // If it is not, or it has no attribute entry, do not add it for search.
                ConfigEntry attrEntry = PTUtility.getSystemData().GetAttributeEntry(attrname);
                // Attributes with no configuration entry are left out of the search set.
                if (attrEntry != null) {
                    // get the webtype
                    int webtypeId = attrEntry.GetDataType();
                    String webtype = "";
                    try {
                        // If the lookup throws, webtype stays empty and the filter check below
                        // runs on that empty name.
                        webtype = PTUtility.getControlType(webtypeId);
                    }
                    catch (NoSuchFieldException e) {
                        // should not happen
                    }

                    // The map's keys are the webtypes that cannot be searched, so an attribute is
                    // added only when its webtype is not a key.
                    if (!webtypeFilterMap.containsKey(webtype)) {
                        submitInfo.addAttribute(new FormAttribute(attrname, false));
                    }
                }
			}
		}
		
		return submitInfo;
	}

	public FormData AttributeTemplateShow(Hashtable request,
			String template_name) throws CcmApiException {
		FormData submitData = null;

		try {
			FormAttribute item;
			submitData = new FormData();
			
			// task_number takes its value from the request table; a missing key passes null as the
			// value.
			item = new FormAttribute("task_number", (String) request.get("task_number"), false);
			submitData.addAttribute(item);

			item = new FormAttribute(template_name, false);
			submitData.addAttribute(item);
			
			//if acl security setting is set, make sure we add in any missing acl attributes (as read only).
			forceInGroupSecurityAttributes(submitData);
		} catch (Exception e) {
			// Any failure is logged and replaced with a CcmApiException carrying a generic
			// message; the original exception is not attached.
			log.error(e);
			throw new CcmApiException("Failed to get attribute data.");
		}
		return submitData;
	}

/**
 * Parse the csapi xml node into formdata
 * @param csapi_request_data
 * @throws CsApiException
 */
	public FormData getTransitionSecurity(Node csapi_request_data) throws CsApiException {
		// Walks the sibling csapi_cobject_data nodes, and each must have children or the request
		// is rejected with code 1. CsApiException is rethrown as is, so code 1 survives, while any
		// other failure becomes code 4.
		try {

			FormData update_attributes = null;
			FormAttribute attribute = null;

			// The search starts at the first child of the request-data node, not at the node
			// itself.
			Node objectDataNode = XmlMgrBase.GetFirstObjectNodeByName(csapi_request_data.getFirstChild(), "csapi_cobject_data", "csapi_request_data");
			if ( objectDataNode == null ) {
				log.info("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid");
				throw new CsApiException("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid", 1);
			}

			update_attributes = new FormData();
			while(objectDataNode != null) {
				if ( !objectDataNode.hasChildNodes() ) {
					log.info("CSAPI_COBJECT_DATA is Invalid");
					throw new CsApiException("CSAPI_COBJECT_DATA is Invalid", 1);
				}

				Node attributeNode = objectDataNode.getFirstChild();

				Node node = XmlMgrBase.GetFirstAttributeNodeByName(attributeNode, "csapi_cobject_data_name", "csapi_cobject_data");
				String attributeName = XmlMgrBase.GetAttributeNodeValue(node);

				node = XmlMgrBase.GetFirstAttributeNodeByName(attributeNode, "csapi_cobject_data_is_modified", "csapi_cobject_data");
				String value = XmlMgrBase.GetAttributeNodeValue(node);
				// is_modified is compared ignoring case: "TRUE" is accepted, while "false" or
				// "yes" skips the attribute. A missing is_modified node leaves value null, and the
				// resulting exception surfaces as code 4.
				if(value.equalsIgnoreCase("true")) {

					node = XmlMgrBase.GetFirstAttributeNodeByName(attributeNode, "csapi_cobject_data_value", "csapi_cobject_data");
					value = XmlMgrBase.GetAttributeNodeValue(node);
					// A modified attribute with no value node is recorded as an empty string, so
					// it is still submitted.
					if(value == null) value = "";

					attribute = new FormAttribute(attributeName, value, true, true);
					update_attributes.addAttribute(attribute);
				}

				// Advances to the next csapi_cobject_data sibling; the loop ends when none is
				// left.
				objectDataNode = XmlMgrBase.GetNextObjectNodeByName(objectDataNode, "csapi_cobject_data");
			}
			return update_attributes;
		} catch (CsApiException e) {
			throw e;
		} catch (Exception e) {
			log.info("Failed to collect Task data");
			throw new CsApiException("TaskProcessSecurity: getTransitionSecurity: Failed to collect Task data", 4);
		}
	}

	public FormData getShowAttributes(String attributes, String task_number) {
		try {
			// Splits the "|"-separated list, so for example "a|b" gives a and b. Pseudo attributes
			// are skipped below.
			Vector attval = PTUtility.parseValues(attributes, "|");
			FormData fd = new FormData();

			for (int i = 0, n = attval.size(); i < n; i += 1) {
                String attr = (String) attval.elementAt(i);
                if (PTUtility.isPseudoAttribute(attr))
                    continue;
				fd.addAttribute(new FormAttribute(attr, false));
			}
			// task_number is always appended, read only, carrying the caller's task number.
			FormAttribute fa = new FormAttribute("task_number", false);
			fa.setReadOnly();
			fa.setValue(task_number);
			fd.addAttribute(fa);

			if (!fd.hasAttribute("instance")) {
				fa = new FormAttribute("instance", false);
				fa.setReadOnly();
				fd.addAttribute(fa);
			}
			//if acl security setting is set, make sure we add in any missing acl attributes (as read only).
			forceInGroupSecurityAttributes(fd);
			return fd;
		} catch (Exception e) {
			log.error("TaskProcessSecurity: getShowAttributes: Failed to get show security.",e);
			// Any failure is logged and null returned, so callers must handle null.
			return null;
		}
	}

	public FormData getShowSecurity(String task_number, String show_template_name) {
		try {

			// An unknown template name leads to an exception in the lines below, which the catch
			// turns into a null result.
			ConfigEntry entry = PTUtility.getSystemData().GetTemplateEntry(show_template_name);
			FormData submitInfo = new FormData();
			FormAttribute fa;

			int num_attrs = entry.SizeAttrs();
			for (int i = 0; i < num_attrs; i++) {
				String attr_name = entry.GetAttrbyIndex(i).getName();

				// task_number is skipped here because it is added below with its value; {BLANK}
				// and {LINE} entries are never added.
				if( attr_name.equals("task_number") || attr_name.equals("{BLANK}") || attr_name.equals("{LINE}") ) continue;

				fa  = new FormAttribute(attr_name, false);
				submitInfo.addAttribute(fa);
			}

			// The ids are appended after the template attributes: task_number with a value, cvid
			// and modify_time without one.
			fa  = new FormAttribute("task_number", task_number, false);
			submitInfo.addAttribute(fa);

			fa = new FormAttribute("cvid", false);
			submitInfo.addAttribute(fa);

			fa = new FormAttribute("modify_time", false);
			submitInfo.addAttribute(fa);

			if (!submitInfo.hasAttribute("instance")) {
				fa = new FormAttribute("instance", false);
				fa.setReadOnly();
				submitInfo.addAttribute(fa);
			}
			//if acl security setting is set, make sure we add in any missing acl attributes (as read only).
			forceInGroupSecurityAttributes(submitInfo);
			return submitInfo;

		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

    /**
     * Unlike the show and modify builders, this one keeps task_number from the template, adds no
     * id attributes and does not force in ACL attributes.
     */
    public FormData getSubmitSecurity(String config_entry_name) {
        try {
		    ConfigEntry entry = PTUtility.getSystemData().GetTemplateEntry(config_entry_name);
            FormData submitInfo = new FormData();

            int num_attrs = entry.SizeAttrs();
            for (int i = 0; i < num_attrs; i++) {
                String attr_name = entry.GetAttrbyIndex(i).getName();

				if( attr_name.equals("{BLANK}") || attr_name.equals("{LINE}") ) continue;

                submitInfo.addAttribute(new FormAttribute(attr_name, false));
            }
            if (!submitInfo.hasAttribute("instance")) {
                FormAttribute fa = new FormAttribute("instance", false);
                fa.setReadOnly();
                submitInfo.addAttribute(fa);
            }

            return submitInfo;
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Does nothing unless task ACL security is enabled. Attributes already in fd are left
     * untouched, and a missing ACL attribute is added only when it has a configuration entry.
     */
    private void forceInGroupSecurityAttributes(FormData fd) {
        if( !PTUtility.getSystemData().getTaskAclSecuritySetting()) {
            return;
        }

        // The ACL attribute names are copied into a new list before the indexed loop.
        ArrayList<String> aclAttributes = new ArrayList<String>(TaskAclParser.getInstance().getAclAttributes());

        for (int i = 0; i < aclAttributes.size();i++) {
            String name = aclAttributes.get(i);

            if (!fd.hasAttribute(name)) {
                // The attribute is built first so its configuration entry can be checked; it is
                // discarded if that entry is null.
                FormAttribute attr = new FormAttribute(name,false,true);
                //we may have an attribute from the TaskAcl that isn't defined on this cycle. We still need to know about it though (we know about all possible values),
                //so lets not do anything here other than log message and never add them to the fd.
                if (attr.getConfigEntry() == null) {
                    log.info("Task ACL contains an attribute '" + name + "' that is not defined in the current lifecycle.");
                }
                else {
                    fd.addAttribute(attr);
                }
            }
        }
    }

	/**
	 * Builds the same attribute set as getShowSecurity from the named template: template
	 * attributes, then task_number, cvid, modify_time, instance and any ACL attributes.
	 */
	public FormData getModifySecurity(String task_number, String modify_template_name) {
		try {
			
			ConfigEntry entry = PTUtility.getSystemData().GetTemplateEntry(modify_template_name);
			FormData submitInfo = new FormData();
			FormAttribute fa;

			int num_attrs = entry.SizeAttrs();
			for (int i = 0; i < num_attrs; i++) {
				String attr_name = entry.GetAttrbyIndex(i).getName();

				if( attr_name.equals("task_number") || attr_name.equals("{BLANK}") || attr_name.equals("{LINE}") ) 
					continue;

				fa  = new FormAttribute(attr_name, false);
				submitInfo.addAttribute(fa);
			}

			fa  = new FormAttribute("task_number", task_number, false);
			submitInfo.addAttribute(fa);

			fa = new FormAttribute("cvid", false);
			submitInfo.addAttribute(fa);

			fa = new FormAttribute("modify_time", false);
			submitInfo.addAttribute(fa);

			if (!submitInfo.hasAttribute("instance")) {
				fa = new FormAttribute("instance", false);
				fa.setReadOnly();
				submitInfo.addAttribute(fa);
			}
			//if acl security setting is set, make sure we add in any missing acl attributes (as read only).
			forceInGroupSecurityAttributes(submitInfo);

			return submitInfo;
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

    /**
     * Keeps only request parameters that are task source attributes, each with its request value
     * and true as the third argument. Any failure appends a resource message to error, marks a
     * general error and returns null.
     */
    public FormData getTransitionSecurity(RequestParameters request, PTError error) {

        try {
            ConfigEntry entry = PTUtility.getSystemData().GetTaskSourceAttributes();
            FormData update_attributes = new FormData();

            Enumeration attribute_names = request.getParameterNames();
			while (attribute_names.hasMoreElements()) {
                String attr_name = (String) attribute_names.nextElement();
                // hasValue checks whether the parameter name is in the task source attribute
                // entry; other parameters are ignored.
                if(!entry.hasValue(attr_name)) continue; //ignore if not a Task source att

                String attr_value = request.getParameter(attr_name);
                update_attributes.addAttribute(new FormAttribute(attr_name, attr_value, true));

            }

            return update_attributes;

        } catch ( Exception e) 
		{
            log.error( e );
            error.appendMessage( PTUtility.getSystemData().getResourceString("java0150") );
            error.setGeneralError();
            return null;
        }
    }

	/**
	 * Parses csapi_cobject_data nodes the same way as the XML getTransitionSecurity. Here a single
	 * catch wraps every exception, including the code-1 ones thrown inside, as a code-4
	 * CsApiException.
	 */
	public FormData getModifySecurity(Node csapi_request_data) throws CsApiException {
		try {

			FormData update_attributes = null;
			FormAttribute attribute = null;

			Node objectDataNode = XmlMgrBase.GetFirstObjectNodeByName(csapi_request_data.getFirstChild(), "csapi_cobject_data", "csapi_request_data");
			if ( objectDataNode == null ) {
				log.info("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid");
				throw new CsApiException("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid", 1);
			}

			update_attributes = new FormData();
			while(objectDataNode != null) {
				if ( !objectDataNode.hasChildNodes() ) {
					log.info("CSAPI_COBJECT_DATA is Invalid");
					throw new CsApiException("CSAPI_COBJECT_DATA is Invalid", 1);
				}

				Node attributeNode = objectDataNode.getFirstChild();

				Node node = XmlMgrBase.GetFirstAttributeNodeByName(attributeNode, "csapi_cobject_data_name", "csapi_cobject_data");
				String attributeName = XmlMgrBase.GetAttributeNodeValue(node);

				node = XmlMgrBase.GetFirstAttributeNodeByName(attributeNode, "csapi_cobject_data_is_modified", "csapi_cobject_data");
				String value = XmlMgrBase.GetAttributeNodeValue(node);
				if(value.equalsIgnoreCase("true")) {

					node = XmlMgrBase.GetFirstAttributeNodeByName(attributeNode, "csapi_cobject_data_value", "csapi_cobject_data");
					value = XmlMgrBase.GetAttributeNodeValue(node);
					if(value == null) value = "";

					attribute = new FormAttribute(attributeName, value, true, true);
					update_attributes.addAttribute(attribute);
				}

				objectDataNode = XmlMgrBase.GetNextObjectNodeByName(objectDataNode, "csapi_cobject_data");
			}

			return update_attributes;
		} catch (Exception e) {
			log.info("Failed to collect Task data");
			throw new CsApiException("TaskProcessSecurity: getModifySecurity: Failed to collect Task data", 4);
		}
	}

	/**
	 * Same filtering as the request-based getTransitionSecurity; only the resource message
	 * appended on failure differs.
	 */
	public FormData getModifySecurity(RequestParameters request, PTError error) {

		try {
			ConfigEntry entry = PTUtility.getSystemData().GetTaskSourceAttributes();
			FormData process_attributes = new FormData();

			String attr_name, attr_value;

			Enumeration attribute_names = request.getParameterNames();
			while (attribute_names.hasMoreElements()) {
				attr_name = (String) attribute_names.nextElement();
                if(!entry.hasValue(attr_name)) continue; //ignore if not a Task source att
				attr_value = request.getParameter(attr_name);
				process_attributes.addAttribute(new FormAttribute(attr_name, attr_value, true));
			}

			return process_attributes;
		} catch ( Exception e) {
			log.error( e );
			error.appendMessage( PTUtility.getSystemData().getResourceString("java0277") );
			error.setGeneralError();
			return null;
		}
	}

	public FormData getModifyGroupSecurity(String task_numbers) {
		FormData formdata = new FormData();
		// The whole task_numbers string becomes the value of one task_number attribute; it is not
		// split.
		FormAttribute fa = new FormAttribute("task_number", task_numbers, true);
		formdata.addAttribute(fa);
		//if acl security setting is set, make sure we add in any missing acl attributes (as read only).
		forceInGroupSecurityAttributes(formdata);

		return formdata;
	}

	/**
	 * Same node walk and modified-only rule as getModifySecurity(Node); every failure leaves as a
	 * code-4 CsApiException.
	 */
	public FormData getSubmitSecurity(Node csapi_request_data) throws CsApiException {
		try {

			FormData submit_attributes = null;
			FormAttribute attribute = null;

			Node objectDataNode = XmlMgrBase.GetFirstObjectNodeByName(csapi_request_data.getFirstChild(), "csapi_cobject_data", "csapi_request_data");
			if ( objectDataNode == null ) {
				log.info("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid");
				throw new CsApiException("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid", 1);
			}

			submit_attributes = new FormData();
			while(objectDataNode != null) {
				if ( !objectDataNode.hasChildNodes() ) {
					log.info("CSAPI_COBJECT_DATA is Invalid");
					throw new CsApiException("CSAPI_COBJECT_DATA is Invalid", 1);
				}

				Node attributeNode = objectDataNode.getFirstChild();

				Node node = XmlMgrBase.GetFirstAttributeNodeByName(attributeNode, "csapi_cobject_data_name", "csapi_cobject_data");
				String attributeName = XmlMgrBase.GetAttributeNodeValue(node);

				node = XmlMgrBase.GetFirstAttributeNodeByName(attributeNode, "csapi_cobject_data_is_modified", "csapi_cobject_data");
				String value = XmlMgrBase.GetAttributeNodeValue(node);
				if(value.equalsIgnoreCase("true")) {

					node = XmlMgrBase.GetFirstAttributeNodeByName(attributeNode, "csapi_cobject_data_value", "csapi_cobject_data");
					value = XmlMgrBase.GetAttributeNodeValue(node);
					if(value == null) value = "";

					attribute = new FormAttribute(attributeName, value, true, true);
					submit_attributes.addAttribute(attribute);
				}

				objectDataNode = XmlMgrBase.GetNextObjectNodeByName(objectDataNode, "csapi_cobject_data");
			}

			return submit_attributes;
		} catch (Exception e) {
			log.info("Failed to collect Task data");
			throw new CsApiException("TaskProcessSecurity: getSubmitSecurity: Failed to collect Task data", 4);
		}
	}

	/**
	 * Filters the given FormData in place instead of building a new one.
	 */
	public void processSubmitSecurity(FormData request)
	{
		ConfigEntry entry = PTUtility.getSystemData().GetTaskSourceAttributes();

		// The keys are copied into a list first, so removing attributes inside the loop does not
		// disturb the iteration.
		List<String> attributes = Collections.list(request.enumKeys());

		// ignore attributes which start with '_' when iterating
		// over the attributes; remove those that are not Task source attributes.
		for (String attr_name : attributes) {

			// Keys starting with "_" are kept whether or not they are task source attributes.
			if(attr_name.startsWith("_"))
				continue;

			if(!entry.hasValue(attr_name)) {
				request.removeAttribute(attr_name);
			}
		}
		return;
	}

	@SuppressWarnings("unchecked")
	public FormData getSubmitSecurity(RequestParameters request) {
		ConfigEntry entry = PTUtility.getSystemData().GetTaskSourceAttributes();

		FormData submitInfo = new FormData();
		List<String> attributes = Collections.list(request.getParameterNames());
		String attr_value;

		for (String attr_name : attributes) {
			if(entry.hasValue(attr_name)) {
				attr_value = request.getParameter(attr_name);
				submitInfo.addAttribute(new FormAttribute(attr_name, attr_value, true));
			}
		}
		return submitInfo;
	}

}
