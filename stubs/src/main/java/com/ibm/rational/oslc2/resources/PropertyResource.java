/*
 * Stand-in for the outside OSLC library's PropertyResource: one oslc:Property constraint of a resource shape.
 */
package com.ibm.rational.oslc2.resources;

public class PropertyResource extends GenericRestResource
{
	private static final String OSLC = "http://open-services.net/ns/core#";
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	public enum Occurrence
	{
		ExactlyOne, AtMostOne, ZeroOrMany, OneOrMany
	}

	public enum Representation { Reference, Inline }

	public enum ValueType
	{
		String(XSD + "string"), Boolean(XSD + "boolean"), Integer(XSD + "integer"), Float(XSD + "float"),
		DateTime(XSD + "dateTime"), Resource(OSLC + "Resource"), LocalResource(OSLC + "LocalResource");

		private final String uri;

		ValueType(String uri) {
			this.uri = uri;
		}
	}

	public PropertyResource(String name, String definition, ValueType valueType, Occurrence occurs) {
		super("oslc:Property", null);
		addProperty("oslc:name", name.substring(name.indexOf(':') + 1));
		addProperty("oslc:propertyDefinition", createReferenceResource(definition));
		addProperty("oslc:valueType", createReferenceResource(valueType.uri));
		addProperty("oslc:occurs", createReferenceResource(OSLC + occurs.name()));
	}

	public void setTitle(String title) {
		setProperty("dcterms:title", title);
	}

	public void setDescription(String description) {
		setProperty("dcterms:description", description);
	}

	public void setReadOnly(boolean readOnly) {
		setProperty("oslc:readOnly", Boolean.valueOf(readOnly));
	}

	public void setHidden(boolean hidden) {
		setProperty("oslc:hidden", Boolean.valueOf(hidden));
	}

	public void setMemberProperty(boolean member) {
		setProperty("oslc:isMemberProperty", Boolean.valueOf(member));
	}

	public void setRange(String range) {
		setProperty("oslc:range", createReferenceResource(range));
	}

	public void setRepresentation(Representation representation) {
		setProperty("oslc:representation", createReferenceResource(OSLC + representation.name()));
	}

	public void setValueShape(String shapeUri) {
		setProperty("oslc:valueShape", createReferenceResource(shapeUri));
	}

	public void setValueShape(ResourceShape shape) {
		setProperty("oslc:valueShape", shape);
	}

	public void setAllowedValues(AllowedValues values) {
		setProperty("oslc:allowedValues", values);
	}
}
