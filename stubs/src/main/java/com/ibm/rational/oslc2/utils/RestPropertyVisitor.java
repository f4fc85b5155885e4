/*
 * Stand-in for the outside OSLC library's RestPropertyVisitor.
 */
package com.ibm.rational.oslc2.utils;

public interface RestPropertyVisitor
{
	void visitAttribute(AttributeProperty property);

	void visitLink(LinkProperty property);

	void visitLinkCollection(CollRefProperty property);
}
