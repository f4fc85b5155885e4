/*
 * Converts between the server's internal objects (state and attribute definitions, form data, API
 * change requests) and the generated SOAP wire types, in both directions. Most methods allocate an
 * output array sized to the input, then fill it in iteration order with a running index. Attribute
 * values are typed either through the process's attribute definitions or through the system data's
 * attribute entries; either way, the value conversion goes to the one shared attribute converter.
 * The two batch form-data converters sort the item keys, check each item's cvtype and silently
 * drop items of the wrong kind.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.Attachment;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.AttributeFormat;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.Named;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.webservices.types.ArrayOfAttachmentDetail;
import com.torlavex.cs.webservices.types.ArrayOfAttribute;
import com.torlavex.cs.webservices.types.ArrayOfAttributeDefinition;
import com.torlavex.cs.webservices.types.ArrayOfChangeRequest;
import com.torlavex.cs.webservices.types.ArrayOfDatabaseInfo;
import com.torlavex.cs.webservices.types.ArrayOfListboxEntry;
import com.torlavex.cs.webservices.types.ArrayOfStateDefinition;
import com.torlavex.cs.webservices.types.ArrayOfString;
import com.torlavex.cs.webservices.types.ArrayOfSubmitStates;
import com.torlavex.cs.webservices.types.ArrayOfTask;
import com.torlavex.cs.webservices.types.AttachmentDetail;
import com.torlavex.cs.webservices.types.ChangeRequest;
import com.torlavex.cs.webservices.types.DatabaseInfo;
import com.torlavex.cs.webservices.types.ListboxEntry;
import com.torlavex.cs.webservices.types.StateType;
import com.torlavex.cs.webservices.types.SubmitState;
import com.torlavex.cs.webservices.types.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Factory class for PT objects to SOAP objects and vice versa.
 */
class SoapTypes {
    static final String SCCS_ID =
            "@(#) %full_filespec: SoapTypes.java,4:java:W#2 %";

    static final Logger log = Logger.getLogger(SoapTypes.class);

    /**
     * One static converter instance serves every method here that turns an attribute value into a
     * SOAP, API or form attribute once its type is known.
     */
    private static final SoapAttributeConverter attributeConverter = new SoapAttributeConverter();

    /**
     * Keys are lower-case state category names; the static block below fills exactly three, so any
     * other name has no mapping.
     */
    private static final Map<String, StateType> stateTypes = Generic.hashMap(3);

    static {
        stateTypes.put("closed", StateType.closed);
        stateTypes.put("open", StateType.open);
        stateTypes.put("ignore", StateType.ignore);
    }

    /**
     * Lower-cases the name first, so "OPEN" and "Open" both give StateType.open; any name outside
     * the three keys yields null, which callers store as is.
     */
    private static StateType stateTypeForName(String name) {
        return stateTypes.get(name.toLowerCase());
    }

    /**
     * The result array is sized from the collection before iterating, and elements land in the
     * collection's iteration order. Each SOAP state type comes from the name of the definition's
     * meta state enum constant via stateTypeForName; a meta state with no matching key leaves the
     * state type null.
     */
    static ArrayOfStateDefinition convertStateDefs(
            Collection<StateDefinition> stateDefs) {
        ArrayOfStateDefinition result = new ArrayOfStateDefinition();
        result.setStateDefinition(new com.torlavex.cs.webservices.types.StateDefinition[stateDefs
                .size()]);

        int i = 0;
        for (StateDefinition stateDef : stateDefs) {
            com.torlavex.cs.webservices.types.StateDefinition soapStateDef = new com.torlavex.cs.webservices.types.StateDefinition();
            soapStateDef.setName(stateDef.getName());
            soapStateDef.setLabel(stateDef.getLabel());
            soapStateDef.setDescription(stateDef.getDescription());
            soapStateDef.setCanAssociateTasks(stateDef.canAssociateTasks());
            soapStateDef
                    .setCanDisassociateTasks(stateDef.canDisassociateTasks());
            soapStateDef.setStateType(stateTypeForName(stateDef.getMetaState()
                    .name()));
            result.getStateDefinition()[i++] = soapStateDef;
        }
        return result;
    }

    /**
     * Input and output share the SubmitState type, but each element is copied into a fresh object
     * holding only label and value, so the result does not alias the caller's instances.
     */
    static ArrayOfSubmitStates convertSubmitDetails(List<SubmitState> stateDetails) {
        ArrayOfSubmitStates result = new ArrayOfSubmitStates();
        result.setSubmitState(new SubmitState[stateDetails.size()]);
        int i = 0;
        for (SubmitState submitDetail : stateDetails) {
            SubmitState soapSubmitDetail = new SubmitState();
            soapSubmitDetail.setLabel(submitDetail.getLabel());
            soapSubmitDetail.setValue(submitDetail.getValue());
            result.getSubmitState()[i++] = soapSubmitDetail;
        }
        return result;
    }

    /**
     * Produces just the names, at the same positions as the input list.
     */
    static ArrayOfString convertNamesToStrings(List<? extends Named> named) {
        ArrayOfString attrNames = new ArrayOfString();
        attrNames.setString(new String[named.size()]);
        int i = 0;
        for (Named obj : named) {
            attrNames.getString()[i++] = obj.getName();
        }
        return attrNames;
    }

    /**
     * After next(), previousIndex() is the index of the element just returned, so each converted
     * attribute keeps its input position. Each attribute's type comes from the process definition
     * of that name; a ProcessException surfaces as ChangeRuntimeException through getAttributeDef.
     */
    static Attribute[] convertSoapToApiAttributes(
            List<com.torlavex.cs.webservices.types.Attribute> attrs,
            CrProcess process) {
        Attribute[] apiAttrs = new Attribute[attrs.size()];
        for (ListIterator<com.torlavex.cs.webservices.types.Attribute> it = attrs
                .listIterator(); it.hasNext();) {
            com.torlavex.cs.webservices.types.Attribute soapAttr = it.next();

            AttributeDefinition attrDef = getAttributeDef(soapAttr
                    .getName(), process);
            apiAttrs[it.previousIndex()] = attributeConverter
                    .convertToApiAttribute(soapAttr, attrDef.getType());
        }
        return apiAttrs;
    }

    /**
     * The presized array is filled directly by toArray, so the element order is the collection's
     * iteration order.
     */
    static ArrayOfString convertStrings(Collection<String> strings) {
        ArrayOfString soapStrings = new ArrayOfString();
        soapStrings.setString(strings.toArray(new String[strings.size()]));
        return soapStrings;
    }

    /**
     * The output order follows the set's iteration order; a caller that needs a stable order must
     * pass an ordered set.
     */
    static ArrayOfDatabaseInfo convertDatabaseInfo(Set<DatabaseEntry> dbEntries) {
        ArrayOfDatabaseInfo dbInfos = new ArrayOfDatabaseInfo();
        dbInfos.setDatabaseInfo(new DatabaseInfo[dbEntries.size()]);
        int i = 0;
        for (DatabaseEntry dbEntry : dbEntries) {
            DatabaseInfo soapDbInfo = new DatabaseInfo();
            soapDbInfo.setName(dbEntry.getName());
            soapDbInfo.setLabel(dbEntry.getLabel());
            soapDbInfo.setDescription(dbEntry.getDescription());
            soapDbInfo.setEnabled(dbEntry.isEnabled());
            dbInfos.getDatabaseInfo()[i++] = soapDbInfo;
        }
        return dbInfos;
    }

    /**
     * Takes each format's attribute name only; all other format details are dropped.
     */
    static ArrayOfString convertAttributeNamesToStrings(
            List<AttributeFormat> attributeFormats) {
        ArrayOfString attributeNames = new ArrayOfString();
        attributeNames.setString(new String[attributeFormats.size()]);
        int i = 0;
        for (AttributeFormat format : attributeFormats) {
            attributeNames.getString()[i++] = format.getAttributeName();
        }
        return attributeNames;
    }

    /**
     * The attachment's name becomes the SOAP label, and its attachment date becomes the relate
     * time after conversion to an XML calendar.
     */
    static ArrayOfAttachmentDetail convertAttachments(List<Attachment> attachments) {
        ArrayOfAttachmentDetail attachmentInfos = new ArrayOfAttachmentDetail();
        attachmentInfos.setAttachment(new AttachmentDetail[attachments.size()]);
        int i = 0;
        for (Attachment attachment : attachments) {
            AttachmentDetail soapAttachment = new AttachmentDetail();
            soapAttachment.setId(attachment.getId());
            soapAttachment.setLabel(attachment.getName());
            soapAttachment.setDescription(attachment.getDescription());
            soapAttachment.setRelateTime(WsUtils.toXmlCal(attachment
                    .getAttachmentDate()));
            attachmentInfos.getAttachment()[i++] = soapAttachment;
        }
        return attachmentInfos;
    }

    /**
     * The bean's name is exposed as the list box label and its value as the value.
     */
    static ArrayOfListboxEntry convertListboxEntries(
            List<NameValueBean> nameValueBeans) {
        ArrayOfListboxEntry listboxEntries = new ArrayOfListboxEntry();
        listboxEntries.setListboxEntry(new ListboxEntry[nameValueBeans.size()]);
        int i = 0;
        for (NameValueBean nameValueBean : nameValueBeans) {
            ListboxEntry soapEntry = new ListboxEntry();
            soapEntry.setLabel(nameValueBean.getName());
            soapEntry.setValue(nameValueBean.getValue());
            listboxEntries.getListboxEntry()[i++] = soapEntry;
        }
        return listboxEntries;
    }

    /**
     * The SOAP label is the definition's alias, not its name. Type and web type are copied
     * unchanged.
     */
    static ArrayOfAttributeDefinition convertAttributeDefs(
            List<AttributeDefinition> attributeDefs) {
        ArrayOfAttributeDefinition apiAttributeDefs = new ArrayOfAttributeDefinition();
        apiAttributeDefs
                .setAttributeDefinition(new com.torlavex.cs.webservices.types.AttributeDefinition[attributeDefs
                        .size()]);
        int i = 0;
        for (AttributeDefinition attributeDef : attributeDefs) {
            com.torlavex.cs.webservices.types.AttributeDefinition soapAttrDef = new com.torlavex.cs.webservices.types.AttributeDefinition();
            soapAttrDef.setName(attributeDef.getName());
            soapAttrDef.setLabel(attributeDef.getAlias());
            soapAttrDef.setQueriable(attributeDef.isQueryAttribute());
            soapAttrDef.setReportable(attributeDef.isReportAttribute());
            soapAttrDef.setType(attributeDef.getType());
            soapAttrDef.setWebtype(attributeDef.getWebType());
            apiAttributeDefs.getAttributeDefinition()[i++] = soapAttrDef;
        }
        return apiAttributeDefs;
    }

    /**
     * Each attribute's type string is looked up in the process by attribute name before
     * conversion, so every name must be defined for that process or getAttributeDef throws
     * ChangeRuntimeException.
     */
    static FormData convertCrAttributesToFormData(
            Collection<com.torlavex.cs.webservices.types.Attribute> soapAttrs,
            CrProcess process) {
        FormData data = new FormData();
        for (com.torlavex.cs.webservices.types.Attribute soapAttr : soapAttrs) {
            String type = getAttributeDef(soapAttr.getName(), process).getType();
            data.addAttribute(attributeConverter.convertToFormAttribute(
                    soapAttr, type));
        }
        return data;
    }

    /**
     * Tasks carry no process, so typing uses the numeric data type from the system attribute
     * entry. The first unknown name aborts the whole conversion with a localized
     * ChangeRuntimeException, and nothing is returned.
     */
    static FormData convertTaskAttributesToFormData(
            Collection<com.torlavex.cs.webservices.types.Attribute> soapAttrs) {
        FormData data = new FormData();
        for (com.torlavex.cs.webservices.types.Attribute soapAttr : soapAttrs) {
            if (PTUtility.getSystemData().GetAttributeEntry(soapAttr.getName()) == null) {
                throw new ChangeRuntimeException(PTUtility.getStringProvider()
                        .getResourceString("unknownAttributeNameX",
                                soapAttr.getName()));
            }
            int webtype = PTUtility.getSystemData()
                    .GetAttributeEntry(soapAttr.getName()).GetDataType();
            data.addAttribute(attributeConverter
                    .convertToFormAttributeByWebtype(soapAttr, webtype));
        }
        return data;
    }

    /**
     * Wraps the checked ProcessException in the unchecked ChangeRuntimeException so the loops that
     * call this need not declare or handle it.
     */
    private static AttributeDefinition getAttributeDef(String attrName,
            CrProcess process) {
        AttributeDefinition attrDef;
        try {
            attrDef = process.getAttributeDef(attrName);
        } catch (ProcessException e) {
            throw new ChangeRuntimeException(e);
        }
        return attrDef;
    }

    /**
     * Items are visited in ascending string order of their keys, so the output order is
     * repeatable; being a string sort, "10" comes before "9". An item whose cvtype is not
     * "problem" is logged at info and omitted; a missing problem_number still throws
     * IllegalArgumentException and aborts the batch.
     */
    static ArrayOfChangeRequest convertFormDataToChangeRequests(
            FormData results, List<String> attrNames, CrProcess process) {
        List<ChangeRequest> infoBeans = new ArrayList<ChangeRequest>(results
                .size());
        // Collections.list copies the raw Enumeration into a list that can be sorted; the cast to
        // List<String> is unchecked, hence the suppression.
        @SuppressWarnings("unchecked")
        List<String> keys = Collections.list(results.enumKeys());
        Collections.sort(keys);
        for (String key : keys) {
            FormItem item = results.getItem(key);
            try {
                infoBeans.add(convertFormItemToChangeRequest(item, attrNames,
                        process));
            } catch (WrongObjectType e) {
                log
                        .info("An incorrect object type was found in results that should only include change requests. The object was ignored.");
            }
        }
        ArrayOfChangeRequest wrapper = new ArrayOfChangeRequest();
        wrapper.setChangeRequest(infoBeans.toArray(new ChangeRequest[infoBeans.size()]));
        return wrapper;
    }

    /**
     * Yields exactly one SOAP change request per input, in array order, each holding only the
     * attributes named in attrOrder that the request actually has.
     */
    static ArrayOfChangeRequest convertCrsToSoapCrs(
            com.torlavex.cs.api.ChangeRequest[] crs, List<String> attrOrder) {
        List<ChangeRequest> crBeans = new ArrayList<ChangeRequest>(crs.length);
        for (com.torlavex.cs.api.ChangeRequest cr : crs) {
            crBeans.add(convertCrToSoapCr(cr, attrOrder));
        }
        ArrayOfChangeRequest wrapper = new ArrayOfChangeRequest();
        wrapper.setChangeRequest(crBeans.toArray(new ChangeRequest[crBeans.size()]));
        return wrapper;
    }

    /**
     * A checked exception used only to mark an item of the wrong object type; the batch converters
     * catch it to skip that item instead of failing.
     */
    private static class WrongObjectType extends Exception {
        public WrongObjectType(String message) {
            super(message);
        }
    }

    /**
     * The problem_number attribute is required and supplies the CRID, and the cvtype check follows
     * it. Only names in attrNames are emitted, in that order, and only when the form attribute has
     * a value, so for attrNames ["status","severity"] with severity empty, one attribute is sent.
     */
    private static ChangeRequest convertFormItemToChangeRequest(FormItem item, List<String> attrNames, CrProcess process)
            throws WrongObjectType {
        ChangeRequest infoBean = new ChangeRequest();
        List<com.torlavex.cs.webservices.types.Attribute> soapAttrs = new ArrayList<com.torlavex.cs.webservices.types.Attribute>(
                item.attributeCount());
        FormAttribute attr = item.getAttribute("problem_number");
        if (attr == null) {
            throw new IllegalArgumentException("CRID/problem number is required");
        }
        infoBean.setCrid(attr.getValue());
        ensureIsChangeRequest(item);
        for (String attrName : attrNames) {
            FormAttribute formAttr = item.getAttribute(attrName);
            if (formAttr.hasValue()) {
                soapAttrs.add(attributeConverter.convertToSoapAttribute(
                        formAttr, getAttributeDef(attrName, process).getType()));
            }
        }
        ArrayOfAttribute wrappedAttrs = new ArrayOfAttribute();
        wrappedAttrs.setAttribute(soapAttrs
                .toArray(new com.torlavex.cs.webservices.types.Attribute[soapAttrs.size()]));
        infoBean.setAttributes(wrappedAttrs);
        return infoBean;
    }

    /**
     * Iterates attrOrder rather than the request's own attributes, so the output order is the
     * caller's; names the request lacks are skipped rather than sent empty.
     */
    private static ChangeRequest convertCrToSoapCr(
            com.torlavex.cs.api.ChangeRequest cr, List<String> attrOrder) {
        ChangeRequest soapCr = new ChangeRequest();
        List<com.torlavex.cs.webservices.types.Attribute> soapAttrs = new ArrayList<com.torlavex.cs.webservices.types.Attribute>();
        soapCr.setCrid(cr.getCrid());
        for (String attrName : attrOrder) {
            Attribute attr = cr.getAttribute(attrName);
            if (attr == null)
                continue;
            soapAttrs.add(convertToSoapAttribute(attr));
        }
        ArrayOfAttribute wrappedSoapAttrs = new ArrayOfAttribute();
        wrappedSoapAttrs.setAttribute(soapAttrs.toArray(new com.torlavex.cs.webservices.types.Attribute[soapAttrs.size()]));
        soapCr.setAttributes(wrappedSoapAttrs);
        return soapCr;
    }

    /**
     * Unlike the form-item path, a name missing from the form data is skipped here along with
     * names that have no value. The remaining ones are typed through the process definitions.
     */
    public static ArrayOfAttribute convertCrFormDataToAttributes(FormData attributes, List<String> attrNames, CrProcess process) {
    	List<com.torlavex.cs.webservices.types.Attribute> soapAttrs = Generic.arrayList();
        for (String name : attrNames) {
            FormAttribute attr = attributes.getAttribute(name);
            if (attr != null && attr.hasValue()) {
                String type = getAttributeDef(name, process).getType();
                soapAttrs.add(attributeConverter.convertToSoapAttribute(attr, type));
            }
        }
        return toArray(soapAttrs);
	}

    /**
     * Wraps the list in the SOAP array holder, keeping list order.
     */
    private static ArrayOfAttribute toArray(List<com.torlavex.cs.webservices.types.Attribute> soapAttrs) {
		ArrayOfAttribute wrappedSoapAttrs = new ArrayOfAttribute();
        wrappedSoapAttrs.setAttribute(soapAttrs.toArray(new com.torlavex.cs.webservices.types.Attribute[soapAttrs.size()]));
        return wrappedSoapAttrs;
	}

	/**
	 * Looks each requested name up in the map, skips absent ones, and emits the rest in attrNames
	 * order; map entries not named in attrNames are ignored.
	 */
	static ArrayOfAttribute convertToSoapAttributes(Map<String, Attribute> attributes, List<String> attrNames) {
    	List<com.torlavex.cs.webservices.types.Attribute> soapAttrs = Generic.arrayList();
        for (String name : attrNames) {
            Attribute attr = attributes.get(name);
            if (attr == null)
                continue;
            soapAttrs.add(convertToSoapAttribute(attr));
        }
        return toArray(soapAttrs);
	}

	/**
	 * Only the STRING, BOOLEAN and DATE attribute types are handled, with dates turned into XML
	 * calendars; any other type throws ChangeRuntimeException.
	 */
	private static com.torlavex.cs.webservices.types.Attribute convertToSoapAttribute(Attribute attr) {
        com.torlavex.cs.webservices.types.Attribute soapAttr = new com.torlavex.cs.webservices.types.Attribute();
        soapAttr.setName(attr.getName());
        switch (attr.getType()) {
        case STRING: soapAttr.setStringValue(attr.getStringValue()); break;
        case BOOLEAN: soapAttr.setBooleanValue(attr.getBooleanValue()); break;
        case DATE: soapAttr.setDateTimeValue(WsUtils.toXmlCal(attr.getDateValue())); break;
        default: {
            throw new ChangeRuntimeException("Unknown attribute type: " + attr.getType());
        }
        }
        return soapAttr;
    }

    /** throws an exception if item isn't a CR */
    private static void ensureIsChangeRequest(FormItem results)
            throws WrongObjectType {
        // An IndexOutOfBoundsException raised during the cvtype lookup is rethrown as
        // IllegalArgumentException with the original as cause, so the caller sees an input error
        // instead of a skipped item. The match against "problem" is exact and case-sensitive.
        try {
            FormAttribute objectType = results
                    .getAttribute("cvtype");
            if (!objectType.getValue().equals("problem")) {
                throw new WrongObjectType("Expected a change request, but found a '"
                        + objectType.getValue() + "'.");
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("FormItems must include the '"
                    + "cvtype" + "' attribute to ensure that "
                    + "proper security is enforced for different object "
                    + "types.", ex);
        }
    }

    /** throws an exception if item isn't a Task */
    private static void ensureIsTask(FormItem results) throws WrongObjectType {
        // Mirrors ensureIsChangeRequest but requires the exact, case-sensitive cvtype value
        // "task".
        try {
            FormAttribute objectType = results
                    .getAttribute("cvtype");
            if (!objectType.getValue().equals("task")) {
                throw new WrongObjectType("Expected a task, but found a '"
                        + objectType.getValue() + "'.");
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("FormItems must include the '"
                    + "cvtype" + "' attribute to ensure that "
                    + "proper security is enforced for different object "
                    + "types.", ex);
        }
    }

    /**
     * Follows the same sorted-key, skip-wrong-type flow as convertFormDataToChangeRequests. No
     * process is involved, because task attribute types come from the system data.
     */
    static ArrayOfTask convertFormDataToTasks(FormData results,
            List<String> attrNames) {
        List<Task> infoBeans = new ArrayList<Task>(results.size());
        @SuppressWarnings("unchecked")
        List<String> keys = Collections.list(results.enumKeys());
        Collections.sort(keys);
        for (String key : keys) {
            FormItem item = results.getItem(key);
            try {
                infoBeans.add(convertFormItemToTask(item, attrNames));
            } catch (WrongObjectType e) {
                log
                        .info("An incorrect object type was found in results that should only include tasks. The object was ignored.");
            }
        }
        ArrayOfTask wrapper = new ArrayOfTask();
        wrapper.setTask(infoBeans.toArray(new Task[infoBeans.size()]));
        return wrapper;
    }

    /**
     * The task_number attribute is required and supplies the task ID before the cvtype check. An
     * attribute name with no system entry is logged as a warning and skipped, whereas
     * convertTaskAttributesToFormData throws for the same case.
     */
    private static Task convertFormItemToTask(FormItem item, List<String> attrNames) throws WrongObjectType {
        Task infoBean = new Task();
        List<com.torlavex.cs.webservices.types.Attribute> soapAttrs = new ArrayList<com.torlavex.cs.webservices.types.Attribute>(
                item.attributeCount());
        FormAttribute attr = item.getAttribute("task_number");
        if (attr == null) {
            throw new IllegalArgumentException("Task ID/task number is required");
        }
        infoBean.setTaskId(attr.getValue());
        ensureIsTask(item);
        for (String attrName : attrNames) {
            FormAttribute formAttr = item.getAttribute(attrName);
            if (formAttr.hasValue()) {
                ConfigEntry attrEntry = PTUtility.getSystemData()
                        .GetAttributeEntry(attrName);
                if (attrEntry == null) {
                    log
                            .warn(PTUtility.getStringProvider()
                                    .getResourceString(
                                            "unknownAttributeNameX",
                                            attrName));
                    continue;
                }
                int type = attrEntry.GetDataType();
                soapAttrs.add(attributeConverter
                        .convertToSoapAttributeByWebtype(formAttr, type));
            }
        }
        ArrayOfAttribute wrappedSoapAttrs = new ArrayOfAttribute();
        wrappedSoapAttrs.setAttribute(soapAttrs
                .toArray(new com.torlavex.cs.webservices.types.Attribute[soapAttrs.size()]));
        infoBean.setAttributes(wrappedSoapAttrs);
        return infoBean;
    }

    /**
     * Builds form data that lists the requested attribute names, each added with the constructor
     * flag false. Every name must have a system attribute entry; the first unknown name throws a
     * localized ChangeRuntimeException, and the partly built form data is discarded.
     */
    static FormData convertAttributeNamesToFormData(List<String> attributeNames) {
        FormData formData = new FormData();
        for (String name : attributeNames) {
            if (PTUtility.getSystemData().GetAttributeEntry(name) == null) {
                throw new ChangeRuntimeException(PTUtility.getStringProvider()
                        .getResourceString("unknownAttributeNameX", name));
            }
            formData.addAttribute(new FormAttribute(name, false));
        }
        return formData;
    }
}
