/*
 * Builds XML text by appending tags produced by XmlMgrBase helpers. It keeps a stack of open
 * element names so that endElement closes the most recently opened one. Every builder method
 * returns this for chaining, and toString returns the text built so far. asciiEncode, true for the
 * no-argument constructor, is passed on to each simple element.
 */
package com.torlavex.cs.servlet;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.XmlMgrBase;

import java.util.ArrayList;
import java.util.List;

@Version("@(#) %full_filespec: XmlBuilder.java,2:java:W#1 %")
public class XmlBuilder
{
	private final StringBuilder xml = new StringBuilder();
	private final List<String> elementStack = new ArrayList<String>();
	
	private final boolean asciiEncode;
	
	public XmlBuilder()
	{
		this(true);
	}
	
	public XmlBuilder(boolean asciiEncode)
	{
		this.asciiEncode = asciiEncode;
	}
	
	public XmlBuilder beginElement(String name)
	{
		elementStack.add(name);
		xml.append(XmlMgrBase.makeBeginTag(name));
		return this;
	}
	
	public XmlBuilder endElement()
	{
		// Calling endElement with no open element makes ArrayList.remove(-1) throw
		// IndexOutOfBoundsException.
		String name = elementStack.remove(elementStack.size() - 1);
		xml.append(XmlMgrBase.makeEndTag(name));
		return this;
	}
	
	public XmlBuilder simpleElement(String name, String value)
	{
		xml.append(XmlMgrBase.makeSimpleElement(name, value, true, asciiEncode));
		return this;
	}
	
	@Override
	public String toString()
	{
		return xml.toString();
	}

}
