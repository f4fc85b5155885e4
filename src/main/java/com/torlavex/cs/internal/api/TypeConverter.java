/*
 * Converts between the webelement layer's form data (FormData, FormItem, FormAttribute) and the
 * API objects ChangeRequest, Task and ChangeObject, in both directions. On the way in, each public
 * array method hands the FormData to a ResultBuilder for its type, which walks the items in sorted
 * key order, optionally checks each item's cvtype, converts the requested attributes and reads the
 * ID from a type-specific attribute. Attribute types come from the CrProcess attribute definition
 * for change requests, and from the configured web type in system data for tasks and change
 * objects, with 6 as the fallback. On the way out, attributes become FormAttributes and whole
 * objects become FormItems keyed by their cvid value. Most value conversion is delegated to one
 * shared AttributeConverter.
 */
package com.torlavex.cs.internal.api;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.api.Attribute;
import com.torlavex.cs.api.ChangeObject;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.api.Task;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Converts between the API objects and the types used internally.
 */
public class TypeConverter {

	public static final String SCCS_ID = "@(#) %full_filespec: TypeConverter.java,29:java:W#1 %";

	private static final Logger log = Logger.getLogger(TypeConverter.class);

	/**
	 * Shared by the static methods and all three builders; it does the per-value conversion,
	 * either by a type name from the process definition or by a numeric web type.
	 */
	private static final AttributeConverter attributeConverter = new AttributeConverter();

	
	/**
	 * Passes checkItems as true, so an item whose cvtype is not "problem" is logged and left out
	 * of the array. The ID comes from problem_number.
	 */
	public static ChangeRequest[] convertFormDataToChangeRequests(CrProcess process,
			FormData results, List<String> attributeNames) {
		return crBuilder.convertFormDataResults(process, results, attributeNames, true);
	}
	
	/**
	 * Passes checkItems as true, so only items with no cvtype or with cvtype "task" are kept. The
	 * ID comes from task_number.
	 */
	public static Task[] convertFormDataToTasks(CrProcess process, FormData results, List<String> attributeNames) {
		return taskBuilder.convertFormDataResults(process, results, attributeNames, true);
	}
	
	/**
	 * Passes checkItems as false, so items are not checked against a type. The ID comes from cvid.
	 */
	public static ChangeObject[] convertFormDataToChangeObjects(CrProcess process,
		FormData results, List<String> attributeNames) {
		return objectBuilder.convertFormDataResults(process, results, attributeNames, false);
	}

	/**
	 * Builds a map keyed by attribute name. Names missing from results are skipped, and attributes
	 * without a value are kept only when includeEmpty is true. For example, with names ["_x",
	 * "priority"], a valueless priority and includeEmpty false, the map holds only "_x".
	 */
	public static Map<String, Attribute> 
		convertCrFormDataToAttributes(FormData results, List<String> attributeNames, CrProcess process, boolean includeEmpty) {
		Map<String, Attribute> m = Generic.hashMap(attributeNames.size());
		for (String attrName : attributeNames) {
			FormAttribute attribute = results.getAttribute(attrName);
			if (attribute == null) {
				continue;
			}
			if (!attribute.hasValue() && !includeEmpty) {
				continue;
			}
			// Names starting with '_' are converted as "string" without consulting the process;
			// every other name is typed by its process attribute definition.
			String attrType = attrName.startsWith("_") ? "string" : process.getAttributeDef(attrName).getType();
			m.put(attrName, attributeConverter.convertToAttribute(attribute, attrType));
		}
		return m;
	}	
	
	/**
	 * Same filtering as the change request variant, but each type comes from the system
	 * configuration entry instead of a CrProcess.
	 */
	public static Map<String, Attribute>
		convertTaskFormDataToAttributes(FormData results, List<String> attributeNames, boolean includeEmpty) {
		Map<String, Attribute> m = Generic.hashMap(attributeNames.size());
		for (String attrName : attributeNames) {
			FormAttribute attribute = results.getAttribute(attrName);
			if (attribute == null) {
				continue;
			}
			if (!attribute.hasValue() && !includeEmpty) {
				continue;
			}
			ConfigEntry def = PTUtility.getSystemData().GetAttributeEntry(attribute.getName());
			// Web type 6 is used for '_' attributes and attributes without a configuration entry
			int webtype = attribute.getName().startsWith("_") || (def == null) ? 6 : def.GetDataType();
			m.put(attrName, attributeConverter.convertToAttributeByWebtype(attribute, webtype));
		}
		return m;
	}	

	public static Map<String, Attribute>
		convertObjectFormDataToAttributes(FormData results, List<String> attributeNames, boolean includeEmpty) {
		// Change objects are converted the same way as tasks
		return convertTaskFormDataToAttributes(results, attributeNames, includeEmpty);
	}

	
	/**
	 * Reads change requests. The cvid attribute is forced to "string", and every other listed
	 * attribute is typed by its process attribute definition.
	 */
	private static final ResultBuilder<ChangeRequest> crBuilder = new ResultBuilder<ChangeRequest>() {

		@Override
		ChangeRequest[] newResultArray(int length) {
			return new ChangeRequest[length];
		}

		@Override
		ChangeRequest newResult(String id, Map<String, Attribute> attributes) {
			return new ChangeRequest(id, attributes);
		}

		@Override
		String expectedType() {
			return "problem";
		}
		
		@Override
		String getId(FormItem item) {
			return item.getAttribute("problem_number").getValue();
		}

		@Override
		Attribute convertFormAttributeToAttribute(String attributeName, FormAttribute attribute, CrProcess process) {
			// A cvid in attributeNames therefore never needs a process attribute definition.
			String attrType = "cvid".equals(attributeName) ? "string" : process.getAttributeDef(attributeName).getType();
			return attributeConverter.convertToAttribute(attribute, attrType);
		}
	};
	
	/**
	 * Reads tasks by their configured web type, falling back to 6 when the attribute has no
	 * configuration entry.
	 */
	private static final ResultBuilder<Task> taskBuilder = new ResultBuilder<Task>() {

		@Override
		Task[] newResultArray(int length) {
			return new Task[length];
		}

		@Override
		Task newResult(String id, Map<String, Attribute> attributes) {
			return new Task(id, attributes);
		}

		@Override
		String expectedType() {
			return "task";
		}
		
		@Override
		String getId(FormItem item) {
			return item.getAttribute("task_number").getValue();
		}

		@Override
		Attribute convertFormAttributeToAttribute(String attributeName, FormAttribute attribute, CrProcess process) {
			ConfigEntry def = PTUtility.getSystemData().GetAttributeEntry(attribute.getName());
			int webtype = def == null ? 6 : PTUtility.getSystemData().GetAttributeEntry(attribute.getName()).GetDataType();
			return attributeConverter.convertToAttributeByWebtype(attribute, webtype);
		}
	};
	
	/*
	 * Change objects of any type; the item type is not checked and attributes
	 * are converted by their configured web type.
	 */
	private static final ResultBuilder<ChangeObject> objectBuilder = new ResultBuilder<ChangeObject>() {

		@Override
		ChangeObject[] newResultArray(int length) {
			return new ChangeObject[length];
		}

		@Override
		ChangeObject newResult(String id, Map<String, Attribute> attributes) {
			return new ChangeObject(id, attributes);
		}

		@Override
		String expectedType() {
			// Only consulted when checkItems is true, which convertFormDataToChangeObjects never
			// passes.
			return "";
		}
		
		@Override
		String getId(FormItem item) {
			return item.getAttribute("cvid").getValue();
		}

		@Override
		Attribute convertFormAttributeToAttribute(String attributeName, FormAttribute attribute, CrProcess process) {
			ConfigEntry attributeEntry = PTUtility.getSystemData().GetAttributeEntry(attribute.getName());
			int webtype = attributeEntry == null ? 6 : PTUtility.getSystemData().GetAttributeEntry(attribute.getName()).GetDataType();
			return attributeConverter.convertToAttributeByWebtype(attribute, webtype);
		}
	};
	
	/**
	 * Converts FormItems returned from the webelement layer to a list of the requested type.
	 */
	private static abstract class ResultBuilder<T> {
		/**
		 * Subclasses supply these hooks. For each item, convertFormItemToResult calls expectedType
		 * through the type check, then convertFormAttributeToAttribute for each listed name, then
		 * getId and newResult. newResultArray is called once at the end to size the returned
		 * array.
		 */
		abstract T newResult(String id, Map<String, Attribute> attributes);

		abstract T[] newResultArray(int length);

		abstract String getId(FormItem item);

		abstract String expectedType();

		abstract Attribute convertFormAttributeToAttribute(String attributeName, FormAttribute attr, CrProcess process);

		/**
		 * Keys are sorted as strings, so the result order is lexicographic: keys "10" and "9"
		 * yield the "10" item first. A WrongObjectType only drops its item. An
		 * IllegalArgumentException from a missing ID aborts the whole conversion.
		 */
		public T[] convertFormDataResults(CrProcess process, FormData results, List<String> attributeNames, boolean checkItems) {
			List<T> list = new ArrayList<T>(results.size());
			List<String> keys = Collections.list(results.enumKeys());
			Collections.sort(keys);
			for (String key : keys) {
				FormItem item = results.getItem(key);
				try {
					list.add( convertFormItemToResult(item, attributeNames, process, checkItems) );
				} catch (final WrongObjectType e) {
					log.error("An incorrect object type was found in results that should only include change requests. The object was ignored.", e);
				}
			}
			// The array is created with exactly the number of kept items, so skipped items leave
			// no null slots.
			return list.toArray( newResultArray(list.size()) );
		}

		/**
		 * The map is sized from the item's attribute count. Null names in attributeNames are
		 * skipped, and attributes without a value are left out. The ID is read separately through
		 * getId, so it need not be among attributeNames. A null ID raises
		 * IllegalArgumentException.
		 */
		private T convertFormItemToResult(FormItem item, List<String> attributeNames, CrProcess process, boolean checkItems) throws WrongObjectType {
			Map<String, Attribute> m = Generic.hashMap( item.attributeCount() );
			
			// Make sure the item is of the type this builder produces
			if (checkItems) {
				ensureIsExpectedType(item);
			}

			for (String attrName : attributeNames) {
				if (attrName == null) continue;
				FormAttribute attr = item.getAttribute(attrName);
				if (!attr.hasValue()) {
					continue; // attributes without a value are left out of the result
				}
				Attribute attribute = convertFormAttributeToAttribute(attrName, attr, process);
				m.put(attrName, attribute);
			}
			String id = getId(item);
			if (id == null) {
				throw new IllegalArgumentException("ID attribute is required");
			}
			return newResult(id, m);
		}
		
		/**
		 * A missing cvtype passes. A differing cvtype throws WrongObjectType: with expected "task"
		 * and cvtype "problem", the message is "Expected type 'task', but found a 'problem'.", and
		 * convertFormDataResults catches it.
		 */
		private void ensureIsExpectedType(FormItem item) throws WrongObjectType  {
			// The cvtype attribute, when present, must match the expected type so that
			// objects of other types are not read through this builder.
			try {
				FormAttribute attr = item.getAttributeOrNull("cvtype");
				if (attr == null) return;
				if ( !attr.getValue().equals(expectedType()) ) {
					String msg = "Expected type '" + expectedType() + "', but found a '" + attr.getValue() + "'.";
					throw new WrongObjectType(msg);
				}
			} catch(IndexOutOfBoundsException e) {
				throw new IllegalArgumentException("FormItems must include the 'cvtype' attribute to ensure that proper security is enforced for different object types.", e);
			}
		}
		
	}
	
	/**
	 * A checked exception that never leaves this class; convertFormDataResults catches it to skip
	 * a single item.
	 */
	private static class WrongObjectType extends Exception {
		public WrongObjectType(String message) {
			super(message);
		}
	}
	
	
	/**
	 * Every attribute, including any whose name starts with '_', is typed through the process
	 * attribute definition, and form attributes are added in array order.
	 */
	public static FormData convertCrAttributesToFormData(Attribute[] attributes, CrProcess process) {
		FormData data = new FormData();
		for (Attribute attribute : attributes) {
			String attrType = process.getAttributeDef(attribute.getName()).getType();
			data.addAttribute(attributeConverter.convertToFormAttribute(attribute, attrType));
		}
		return data;
	}
	
	/**
	 * Converts the attributes to form attributes using the web type of each
	 * attribute's configuration entry. Attributes whose names start with '_'
	 * are copied as plain string values.
	 */
	public static FormData convertTaskAttributesToFormData(Collection<Attribute> attributes) {
		FormData data = new FormData();
		for (Attribute attribute : attributes) {
			ConfigEntry def = PTUtility.getSystemData().GetAttributeEntry(attribute.getName());
			if (attribute.getName().startsWith("_")) {
				FormAttribute formAttribute = new FormAttribute(attribute.getName());
				formAttribute.setValue(attribute.getStringValue());
				data.addAttribute(formAttribute);
			}
			else {
				int webtype = def == null ? 6 : PTUtility.getSystemData().GetAttributeEntry(attribute.getName()).GetDataType();
				data.addAttribute(attributeConverter.convertToFormAttributeByWebtype(attribute, webtype));
			}
		}
		return data;
	}
	
	/**
	 * Array overload that wraps the array as a list and delegates to the Collection version.
	 */
	public static FormData convertTaskAttributesToFormData(Attribute[] attributes) {
		return convertTaskAttributesToFormData(Arrays.asList(attributes));
	}
	
	/**
	 * Converts ChangeRequest WI back to form data.
	 */
	public static void convertChangeRequestsToFormData(ChangeRequest[] changeRequests, FormData results) {
		// The process is looked up once and used for every request's attributes.
		CrProcess process = ServiceLocator.processService().getProcess();
		// reuse() is called on results before any item is added. Each request then becomes one
		// FormItem keyed by its cvid value, or by an empty string when it has no cvid attribute.
		results.reuse();
		for (int i=0; i<changeRequests.length; i++) { 
			FormItem item = new FormItem();
			Attribute[] attributes = changeRequests[i].getAttributes();
			String cvId = "";
			FormData attrResults = TypeConverter.convertCrAttributesToFormData(attributes, process);
		
			for (String attrName : attrResults.getAttributeNameList()) {
				FormAttribute attr = attrResults.getAttribute(attrName);
				item.addAttribute(attr);
				if (attrName.equals("cvid")) {
					cvId = attr.getValue();
				}
			}
			results.addItem(cvId, item);
		}
	}
	
	/**
	 * Converts Task WI back to form data.
	 */
	public static void convertTasksToFormData(Task[] tasks, FormData results) {
		// Tasks are keyed by their cvid attribute, not by task_number, with an empty key when cvid
		// is absent. Attributes are converted by web type.
		results.reuse();
		for (int i=0; i<tasks.length; i++) { 
			FormItem item = new FormItem();
			Attribute[] attributes = tasks[i].getAttributes();
			String taskId = "";
			FormData attrResults = TypeConverter.convertTaskAttributesToFormData(attributes);
		
			for (String attrName : attrResults.getAttributeNameList()) {
				FormAttribute attr = attrResults.getAttribute(attrName);
				item.addAttribute(attr);
				if (attrName.equals("cvid")) {
					taskId = attr.getValue();
				}
			}
			results.addItem(taskId, item);
		}
	}
	
	/**
	 * Identical to the task conversion: attributes are converted by web type, and items are keyed
	 * by cvid.
	 */
	public static void convertChangeObjectsToFormData(ChangeObject[] changeObjects, FormData results) {
		results.reuse();
		for (int i=0; i<changeObjects.length; i++) { 
			FormItem item = new FormItem();
			Attribute[] attributes = changeObjects[i].getAttributes();
			String taskId = "";
			FormData attrResults = TypeConverter.convertTaskAttributesToFormData(attributes);
		
			for (String attrName : attrResults.getAttributeNameList()) {
				FormAttribute attr = attrResults.getAttribute(attrName);
				item.addAttribute(attr);
				if (attrName.equals("cvid")) {
					taskId = attr.getValue();
				}
			}
			results.addItem(taskId, item);
		}
	}
	
	/**
	 * Converts directly, without the AttributeConverter, after calling reuse() on results. A null
	 * boolean is written as "false" and a null date as an empty string. Any type other than
	 * STRING, BOOLEAN or DATE throws ChangeRuntimeException.
	 */
	public static void convertAttributeMapToFormData(Map<String, Attribute> attributes, FormData results) {
		results.reuse();
		for (Attribute attr : attributes.values()) {
			switch (attr.getType()) {
			case STRING:
				results.addAttribute(new FormAttribute(attr.getName(), attr.getStringValue(), false));
				break;
			case BOOLEAN:
				Boolean tobool = attr.getBooleanValue();
				if (tobool == null) tobool = new Boolean(false);
				results.addAttribute(new FormAttribute(attr.getName(), tobool.toString(), false));
				break;
			case DATE:
				Date date = attr.getDateValue();
				if (date == null) {
					results.addAttribute(new FormAttribute(attr.getName(), "", false));
				} else {
					results.addAttribute(new FormAttribute(attr.getName(), date));
				}
				break;
			default:
				throw new ChangeRuntimeException("Unknown attribute type: " + attr.getType());
			}
		}
	}

}
