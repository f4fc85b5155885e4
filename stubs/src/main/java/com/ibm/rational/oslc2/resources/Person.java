/*
 * Stand-in for the outside OSLC library's Person: a foaf:Person.
 */
package com.ibm.rational.oslc2.resources;

public class Person extends GenericRestResource
{
	public Person(String uri, String displayName) {
		super("foaf:Person", uri);
		addProperty("foaf:name", displayName);
	}

	public void setName(String name) {
		setProperty("foaf:name", name);
	}

	public void setNick(String nick) {
		setProperty("foaf:nick", nick);
	}
}
