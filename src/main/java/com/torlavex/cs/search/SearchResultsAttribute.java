/*
 * One named value of a search hit, with the web control type used to show it; the value is null
 * when the hit lacks that field.
 */
package com.torlavex.cs.search;

public class SearchResultsAttribute {

	private String name;
	private String value;
	private String webType;
	
	SearchResultsAttribute(String name, String value, String webType)
	{
		this.name = name;
		this.value = value;
		this.webType = webType;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public String getWebType()
	{
		return this.webType;
	}
}
