/*
 * Moves attribute name/value data between Hashtables, FormData and AccentEnvelope objects in both
 * directions. The writers open an object with writeBObjectTagLine, then for each pair call
 * setName, setValue and writeLine, and close it with writeEObjectTagLine. The readers loop
 * parseObjects over objects and, inside it, getData over pairs, reading getName and getValue. The
 * ParseObjects variants and the template helpers build FormData whose attributes mostly carry
 * names only, skipping control keys from the page form. Several builders finish through
 * forceInGroupSecurityAttributes, and most failures are logged and reported as false or null
 * instead of being thrown.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.acl.ObjectAclParser;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ObjectProcessSecurity {

	static final Logger log = Logger.getLogger(ObjectProcessSecurity.class);

	/**
	 * Writes every key of dataHash as one pair inside a single object. An empty hash writes
	 * nothing and still returns true. Each value is cast to String, so a non-String value throws
	 * inside the try and the method returns false.
	 */
	public boolean SetData(AccentEnvelope accentIn, Hashtable dataHash) {

		boolean isSuccess = true;

		String tagName = null;

		try {

			//
			// Pull all the entries out of the "Hashtable" of name/value pairs:
			// Format the output so it is readable by PT's CCM_API_LIBRARY:
			//
            String dataValue = null;
			Enumeration keyEnum = dataHash.keys();

			// The begin and end object lines are written only when at least one key exists, so an
			// empty hash leaves the envelope without an object.
			if (keyEnum.hasMoreElements()) {
				accentIn.writeBObjectTagLine();

				while (keyEnum.hasMoreElements()) {

					tagName = (String) keyEnum.nextElement();
					// Name and value are both set before writeLine, which emits the current pair.
					accentIn.setName(tagName);
                    dataValue = (String)dataHash.get(tagName);
					accentIn.setValue(dataValue);

					accentIn.writeLine();
				}
				accentIn.writeEObjectTagLine();
			}
		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return false;
		}

		return isSuccess;
	}

	/**
	 * Writes one object with exactly one pair, named "user", whose value is the tool string.
	 */
	public boolean SetData(AccentEnvelope accentIn, String tool) {

		try {

			//
			// put tool environment variable into the accent envelope:
			//
			accentIn.writeBObjectTagLine();
			accentIn.setName("user");
			accentIn.setValue(tool);
			accentIn.writeLine();
			accentIn.writeEObjectTagLine();

		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return false;
		}

		return true;
	}
	
	/**
	 * Does the same as the Hashtable SetData but reads from FormData and returns a fresh envelope;
	 * each value comes from the attribute's getAccentJavaFormattedValue.
	 */
	public AccentEnvelope convertFormDataToAccentEnvelope(FormData formData) {

        AccentEnvelope accentIn;
        accentIn = new AccentEnvelope();
        // Okey, slightly ugly to loop over the hash map entries both here and in the loop in SetData.
        List<String> keys = Collections.list(formData.enumKeys());
        // With no keys, the envelope is returned without any begin or end object line.
        if (keys.isEmpty()) {
            return accentIn;
        }

        accentIn.writeBObjectTagLine();
        for (String key : keys) {
            accentIn.setName(key);
            accentIn.setValue(formData.getAttribute(key).getAccentJavaFormattedValue());
            accentIn.writeLine();
        }
        accentIn.writeEObjectTagLine();
        return accentIn;
    }

	/**
	 * Builds FormData holding the keys of dataHash as attribute names; no values are copied from
	 * dataHash. Every attribute added here is made read-only when SUB_IS_MODIFIABLE equals "false"
	 * ignoring case: "FALSE" gives read-only, while "no" or a missing entry gives editable.
	 */
	public FormData ParseObjects(Hashtable dataHash, Hashtable thePageForm,
		PTError theError) {

		boolean is_immutable = false;

		if (thePageForm.get("SUB_IS_MODIFIABLE") == null){
			is_immutable = false;
		}
		else{
			is_immutable = ((String)thePageForm.get("SUB_IS_MODIFIABLE")).equalsIgnoreCase("false");
		}

		Enumeration keyEnum = dataHash.keys();

		FormData formData = new FormData();

		// modify_time and cvid are added only when dataHash has at least one key; an empty
		// dataHash yields FormData holding only the attributes forceInGroupSecurityAttributes
		// adds.
		if (keyEnum.hasMoreElements()) {

			try {

				//
				// Add modified_time, cvid attributes to the struct data:
				//

				FormAttribute formAtt = new FormAttribute("modify_time", false);
				formAtt.setReadOnly(is_immutable);
				formData.addAttribute(formAtt);
				// cvid takes its value from thePageForm when present; otherwise it is created by
				// name only.
				if (thePageForm.get("cvid") != null) {

					formAtt = new FormAttribute("cvid", (String) thePageForm
						.get("cvid"), false);
					formAtt.setReadOnly(is_immutable);
					formData.addAttribute(formAtt);
				} else {

					formAtt = new FormAttribute("cvid", false);
					formAtt.setReadOnly(is_immutable);
					formData.addAttribute(formAtt);
				}

			} catch (Exception formExcept) {

				// Any exception from building these attributes ends the method with null and a
				// general error on theError.
				theError.setGeneralError("Attribute Name not Defined: cvid or modify_time or cvid");
				return null;

			}

			String objName = null;

			while (keyEnum.hasMoreElements()) {

				// cvid and modify_time are skipped below because they were already added above
				// with their own handling.
				objName = (String) keyEnum.nextElement();

				//
				// Skip certain name/value pairs:
				//
				if (
					objName.compareTo("ALL_STRINGS") == 0 
					|| objName.compareTo("CCM_ONLOAD_DATA") == 0 
					|| objName.compareTo("SHOW_SECURITY") == 0 
					|| objName.compareTo("SUBMIT_SECURITY") == 0
					|| objName.compareTo("COPY_SECURITY") == 0 
					|| objName.compareTo("TRANSITION_SECURITY") == 0 
					|| objName.compareTo("cvid") == 0 
					|| objName.compareTo("modify_time") == 0) {

					continue;
				}

				FormAttribute formAtt = new FormAttribute(objName, false);
				formAtt.setReadOnly(is_immutable);
				formData.addAttribute(formAtt);

			} // end while more elements...

		} // end if has more elements...

		// Runs even when dataHash was empty.
		forceInGroupSecurityAttributes(formData);
		return formData;

	} // end ParseObjects


	/**
	 * Collects the pairs of the first object into a Hashtable; a repeated name keeps its last
	 * value. Returns null when no object parses or when an exception occurs, which includes
	 * Hashtable rejecting a null name or value.
	 */
	public Hashtable GetUserConfigData(AccentEnvelope accentOut) {

		Hashtable dataHash = new Hashtable();
        String dataName = null;
        String dataValue = null;
        
		try {

			// Only the first object of the envelope is read.
			if (accentOut.parseObjects()) {
				while (accentOut.getData()) {
					dataName = accentOut.getName();
					dataValue = accentOut.getValue();
					dataHash.put(dataName, dataValue);
				}

				return dataHash;
			}

		} catch (Exception e) {
			log.error(e);
		}

		log.info("Error in attribute data");
		return null;
	} // end ...


	/**
	 * Scans objects in order and returns the value of the first pair named "cvid", stopping as
	 * soon as it is found; null when none exists or on an exception.
	 */
	public String GetCvid(AccentEnvelope accentOut) {

		try {
			while (accentOut.parseObjects()) {
				while (accentOut.getData()) {
									
					if (accentOut.getName().equals("cvid")) {

						return accentOut.getValue();
					}
				} 
			}
		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return null;
		}

		return null;

	} // end ...


	/**
	 * Each parsed object becomes one FormItem added to struct under a cvid key. cvidName is not
	 * reset between objects, so an object without a cvid pair is added under the previous object's
	 * cvid, or under "" when it is the first.
	 */
	public boolean GetObjects(AccentEnvelope accentOut, FormData struct,
		int format) {

		struct.reuse();
        
        FormItem formItem = null;
        FormAttribute addAtt = null;
		String cvidName = "";

		try {

			while (accentOut.parseObjects()) {

				formItem = new FormItem();

				while (accentOut.getData()) {

					if (accentOut.getName().compareTo("cvid") == 0) {

						cvidName = accentOut.getValue();
					}

					//
					// For view mode, make certain fields read only...
					//
					if (accentOut.getReadOnlySet()) {

						addAtt = new FormAttribute(accentOut.getName(),
							accentOut.getValue(format), false, true, false);
					} else {

						addAtt = new FormAttribute(accentOut.getName(),
							accentOut.getValue(format), false);
					}

					formItem.addAttribute(addAtt);
				}

				struct.addItem(cvidName, formItem);

			} // end while more elements...

			return true;

		} catch (Exception e) {

			log.info("Error in attribute data");
			log.error(e);
			return false;
		}

	} // end GetObjects...

	
    /**
     * Turns each name in the enumeration into a value-less attribute, skipping only CCM_PT_SYSTEM.
     * Unlike the Hashtable variant it adds no cvid or ACL attributes and catches no exceptions.
     */
    public FormData ParseObjects(Enumeration form) {
        
            FormData formData = new FormData();
            FormAttribute formAtt;
            String objName = ""; 

            while (form.hasMoreElements()) {

                    objName=(String)form.nextElement();

                    // Skip certain name/value pairs...

                    if(objName.equals("CCM_PT_SYSTEM"))
                            continue;

                    formAtt = new FormAttribute(objName, false);
                    formData.addAttribute(formAtt);
                    
            } // end while more elements...

        return formData;

    } // end ParseObjects...

    

	/**
	 * reltype picks the base attributes: 61, 64 and 67 add problem_number and cvid; 62, 65 and 68
	 * add task_number and cvid; 63, 66 and 69 add cvid only. For example, 65 yields task_number
	 * and cvid before the remaining keys. An empty thePageForm returns empty FormData without
	 * checking reltype.
	 */
	public FormData ParseObjects(int reltype, Hashtable thePageForm, PTError theError) {

            String objName = "";
            FormData formData = new FormData();
            FormAttribute formAtt;
            Enumeration keyEnum = thePageForm.keys();

            if (keyEnum.hasMoreElements()) {

                    try {

                            switch(reltype) {

                                    case 61:
                                    case 64:
                                    case 67:

                                                    //
                                                    // Add problem-related attributes to the struct data...
                                                    //

                                                    formAtt = new FormAttribute("problem_number", false);
                                                    formData.addAttribute(formAtt);
                                                    formAtt = new FormAttribute("cvid", false);
                                                    formData.addAttribute(formAtt);
                                                    break;

                                    case 62:
                                    case 65:
                                    case 68:

                                                    //
                                                    // Add task-related attributes to the struct data:
                                                    //
                                                    formAtt = new FormAttribute("task_number", false);
                                                    formData.addAttribute(formAtt);
                                                    formAtt = new FormAttribute("cvid", false);
                                                    formData.addAttribute(formAtt);
                                                    break;

                                    case 63:
                                    case 66:
                                    case 69:

                                                    //
                                                    // Add object-related attributes to the struct data:
                                                    //
                                                    formAtt = new FormAttribute("cvid", false);
                                                    formData.addAttribute(formAtt);
                                                    break;

                                    // Any other reltype sets a general error on theError and
                                    // returns null.
                                    default:

                                                    log.info("PTDBListBox: Invalid Relation Type");
                                                    theError.appendMessage("Invalid Relation Type");
                                                    theError.setGeneralError();
                                                    return null;
                            }

                    }
                    catch(Exception formExcept){
                            theError.appendMessage("Invalid Attribute Name: cvid, task_number, or problem_number");
                            theError.setGeneralError();
                            return null;
                    }

                    // Add the remaining names as attributes...

                    while(keyEnum.hasMoreElements()){

                            objName = (String)keyEnum.nextElement();

                            // For REPORT_LINK_SHOW the attribute name is the value stored under
                            // that key, not the key itself: a mapping to "owner" adds attribute
                            // "owner".
                            if (objName.compareTo("REPORT_LINK_SHOW") == 0) {

                            formAtt = new FormAttribute((String)thePageForm.get(objName), false);
                            formData.addAttribute(formAtt);
                            continue;
                    }

                    //
                    // Skip certain name/value pairs...
                    //
                    if 	( objName.equals("CCM_PROBLEM_PROBLEM")
                            ||
                            objName.equals("CCM_PROBLEM_TASK")
                            ||
                            objName.equals("CCM_PROBLEM_OBJECT")
                            ||
                            objName.equals("CCM_TASK_PROBLEM")
                            ||
                            objName.equals("CCM_TASK_TASK")
                            ||
                            objName.equals("CCM_TASK_OBJECT")
                            ||
                            objName.equals("CCM_OBJECT_PROBLEM")
                            ||
                            objName.equals("CCM_OBJECT_TASK")
                            ||
                            objName.equals("CCM_OBJECT_OBJECT")
                            ||
                            objName.equals("ATTR_DELIMITER")
                            ||
                            objName.equals("OBJECT_DELIMITER")
                            ||
                            objName.equals("WINDOW_OPTIONS")
                            ||
                            objName.equals("REPORT_DATE_FORMAT")
                            ||
                            objName.equals("REPORT_IMAGE_PROMPT")
                            ||
                            objName.equals("REPORT_TARGET_FRAME")
                            ||
                            objName.equals("REPORT_ALLOW_MODIFY")
                            ||
                            objName.equals("REPORT_VIEW_ATTACHMENT")
                            ||
                            objName.equals("REPORT_MODIFY_POPUP")
                            ||
                            objName.equals("TRUNCATE")
                        )
                        continue;

                // Every key not matched by the skip list above becomes a value-less attribute.
                formAtt = new FormAttribute(objName, false);
                formData.addAttribute(formAtt);

            } // end while more elements...

        } // if has more elements...

        return formData; 
	} // end ParseObjects...


	/**
	 * Merges the pairs of all objects into the existing struct. A known attribute gets the new
	 * value, is marked not to be submitted, and becomes read-only if flagged; a read-only state
	 * set earlier is never cleared here. An unknown name is added as a new attribute. A name seen
	 * again in a later object overwrites the value set earlier.
	 */
	public boolean GetData(AccentEnvelope accentOut, FormData struct,
		int format) {

        FormAttribute formAtt = null;

		try {

			while (accentOut.parseObjects()) {
				while (accentOut.getData()) {
					if (struct.hasAttribute(accentOut.getName())) {
						formAtt = struct.getAttribute(accentOut
							.getName());
						if (accentOut.getReadOnlySet())
							formAtt.setReadOnly();
						formAtt.setIsSubmit(false);
						formAtt.setValue(accentOut.getValue(format));
					} else {
						if (accentOut.getReadOnlySet())
							formAtt = new FormAttribute(accentOut
								.getName(), accentOut.getValue(format),
								false, true, false);
						else
							formAtt = new FormAttribute(accentOut
								.getName(), accentOut.getValue(format),
								false);
						struct.addAttribute(formAtt);
					}
				}
			}

			return true;
		} catch (Exception e) {
			log.info("Error in attribute data");
			log.error(e);
			return false;
		}
	}

    /**
     * @param accentOut     An object containing a list of key value pairs,
     *                      representing attribute name => attribute value,
     *                      that is to be converted to a FormData object
     * @return              A FormData object representing this list
     *                      of AVPairs.
     */
    public FormData GetData(AccentEnvelope accentOut) {
        // Builds new FormData from every pair of every object, using getValue without a format;
        // any exception yields null rather than partial data.
        try {

            FormData formData = new FormData();
            while (accentOut.parseObjects()) {
                while (accentOut.getData()) {
                    if (accentOut.getReadOnlySet())
                        formData.addAttribute(new FormAttribute(accentOut.getName(),
                                accentOut.getValue(), false, true, false));
                    else
                        formData.addAttribute(new FormAttribute(accentOut.getName(),
                                accentOut.getValue(), false));
                }
            }
            return formData;

        } catch (Exception e) {
            log.info("Error in attribute data");
            log.error(e);
            return null;
        }
    }


    /**
     * @param requestedAttribs  | delimited string of attributes
     *                    which you want to request from the server
     * @param cvid  The cvid of the object you're requesting
     *                    attributes for
     * @return FormData of obj containing all or a sub-set
     *                      of it's attributes
     */
    public FormData getObjectAttributes(String requestedAttribs, String cvid) {
        
        FormData formData = new FormData();
        try {

                FormAttribute formAtt = null;

                // The list is split on "|" and any name PTUtility.isPseudoAttribute accepts is
                // dropped; "a|b" yields a and b, then cvid with the given value, modify_time, and
                // any ACL attributes.
                Vector attribList = PTUtility.parseValues(requestedAttribs, "|");
                for (int i = 0, c = attribList.size(); i < c; ++i) {
                    String att = (String)attribList.elementAt(i);
                    if (! PTUtility.isPseudoAttribute(att))
                        formData.addAttribute(new FormAttribute(att, false));
                }
                // Add cvid, modify_time attributes to the struct data:
                formAtt = new FormAttribute("cvid", false);
                // cvid and modify_time are read-only here regardless of the requested list.
                formAtt.setReadOnly();
                formAtt.setValue(cvid);
                formData.addAttribute(formAtt);
                formAtt = new FormAttribute("modify_time", false);
                formAtt.setReadOnly();
                formData.addAttribute(formAtt);	

            forceInGroupSecurityAttributes(formData);

        } catch (Exception except) {

                // Any exception, including one from splitting or from the ACL step, returns null.
                log.info("ObjectProcessSecurity: getObjectAttributes: Failed to get object security.");
                log.error(except);
                return null;
        } 

        return formData;
    }

    /**
     * Only a template whose load action is exactly "query_form" contributes its attribute names,
     * as value-less attributes; any other template, a null name or any exception gives empty
     * FormData.
     */
    public FormData GetTemplateData(String templateName) {

        FormData formData = new FormData();

        try {

            if (templateName != null) {

                    ConfigEntry templEntry = PTUtility.getSystemData().GetTemplateEntry(templateName);

                    if (templEntry.GetLoadAction().equals("query_form")) {

                        int i, c;
                        i = 0;
                        c = templEntry.SizeAttrs();

                        while (i < c) {
                            // templateName is reused to hold each attribute name once the entry
                            // has been fetched.
                            templateName = templEntry.GetAttrbyIndex(i).getName();
                            formData.addAttribute(new FormAttribute(templateName, false));
                            i++;

                        }
                    }

            }

            return formData;
        } catch (Exception e) {
            log.info("Error in template data");
            log.error(e);
            return new FormData();
        }
    }


	/**
	 * Returns cvid, valued from infoHash, plus the named attribute and any ACL attributes. A
	 * failure is logged and rethrown as CcmApiException carrying only a fixed message.
	 */
	public FormData AttributeTemplateShow(Hashtable infoHash, String attname)
		throws CcmApiException {

	    try {
	        FormData formData = new FormData();
	        formData.addAttribute(new FormAttribute("cvid", (String)infoHash
	    		    .get("cvid"), false));
	        formData.addAttribute(new FormAttribute(attname, false));
	        forceInGroupSecurityAttributes(formData);
	        return formData;

	    } catch (Exception except) {
	        log.error(except);
	        throw new CcmApiException("Failed to get attribute data.");
	    }
	}

	/**
	 * Pairs cvid, with the given value, with a value-less attachment_size attribute; an exception
	 * gives empty FormData.
	 */
	public FormData GetAttachmentSizeData(String cvid) {

		FormData formData = new FormData();

		try {

			// Add  cvid, attachment_size attributes to the struct data:

			FormAttribute addAtt = new FormAttribute("cvid", cvid, false);
			formData.addAttribute(addAtt);

			addAtt = new FormAttribute("attachment_size", false);
			formData.addAttribute(addAtt);

			return formData;

		} catch (Exception e) {
			log.info("Error in template data");
			log.error(e);
			return new FormData();
		}
	}

	/**
	 * cvid plus the ACL attributes, or cvid alone when the object ACL setting is off.
	 */
	public FormData getGroupSecurityAttributes() {
		FormData fd = new FormData();
		fd.addAttribute(new FormAttribute("cvid", false));
		forceInGroupSecurityAttributes(fd);
		return fd;
	}

	/**
	 * Adds each ACL attribute name that fd lacks, but only when the system's object ACL setting is
	 * on. A name whose new attribute has no config entry is logged and left out instead of being
	 * added.
	 */
	private void forceInGroupSecurityAttributes(FormData fd) {
		if (!PTUtility.getSystemData().getObjectAclSecuritySetting()) {
			return;
		}
		// The ACL attribute names are copied into a new list before the loop reads them.
		ArrayList<String> aclAttributes = new ArrayList(ObjectAclParser.getInstance().getAclAttributes());
		for (int i = 0; i < aclAttributes.size(); ++i) {
			String aclAttr = aclAttributes.get(i);
			if (!fd.hasAttribute(aclAttr)) {
				// This three-argument constructor is used only for ACL attributes; the
				// getConfigEntry check below runs on its result.
				FormAttribute formAtt = new FormAttribute(aclAttr, false, true);
                if (formAtt.getConfigEntry() == null) {
                    log.info("Object ACL contains an attribute '" + aclAttr + "' that is not defined in the current lifecycle.");
                } else {
					fd.addAttribute(formAtt);
                }
			}
		}
	}
}
