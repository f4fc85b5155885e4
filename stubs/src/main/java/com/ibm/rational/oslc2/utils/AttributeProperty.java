/*
 * Stand-in for the outside OSLC library's AttributeProperty: a literal value (String, Boolean,
 * Number or Date).
 */
package com.ibm.rational.oslc2.utils;

public class AttributeProperty extends RestProperty
{
	private final Object value;

	public AttributeProperty(String name, Object value) {
		super(name);
		this.value = value;
	}

	public Object value() {
		return value;
	}

	@Override
	public void acceptVisitor(RestPropertyVisitor visitor) {
		visitor.visitAttribute(this);
	}
}
