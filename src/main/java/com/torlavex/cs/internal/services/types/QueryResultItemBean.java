package com.torlavex.cs.internal.services.types;

import com.torlavex.cm.annotations.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Version("%full_filespec: QueryResultItemBean.java,3:java:W#1 %")
public class QueryResultItemBean implements Serializable {

	static final long serialVersionUID = -3453220231137884426L;

	/*
	 * URI of this query result item
	 */
	private String identifier;
	/*
	 * List of result specific attributes of this query result item.
	 */
	private List<QueryResultAttributeBean> attributes;

	/*
	 * List of items related to this query result item.
	 */
	private List<QueryResultItemBean> relatedItems;

	public QueryResultItemBean() {}

	/**
	 * Create a new QueryResultItemBean with the given list of attributes,
	 * an empty list of related items and the supplied identifier
	 */
	public QueryResultItemBean(List<QueryResultAttributeBean> attributes, String identifier) {
		// Copies the caller's list; a null list throws NullPointerException.
		this.attributes = new ArrayList<QueryResultAttributeBean>(attributes);
		// An immutable empty list; the getter copies it, so callers always get a modifiable list.
		this.relatedItems = Collections.emptyList();
		this.identifier = identifier;
	}

	/**
	 * Create a new QueryResultItemBean with the given (non-null) list of attributes,
	 * (non-null) list of related items and the supplied identifier
	 */
	public QueryResultItemBean(List<QueryResultAttributeBean> attributes, List<QueryResultItemBean> relatedItems, String identifier) {
		this.attributes = new ArrayList<QueryResultAttributeBean>(attributes);
		this.relatedItems = new ArrayList<QueryResultItemBean>(relatedItems);
		this.identifier = identifier;
	}

	/**
	 * Create a new QueryResultItemBean with the the supplied identifier,
	 * an empty list of attributes
	 * and the supplied (non-null) list of related items
	 */
	public QueryResultItemBean(String identifier, List<QueryResultItemBean> relatedItems) {
		this.attributes = Collections.emptyList();
		this.relatedItems = new ArrayList<QueryResultItemBean>(relatedItems);
		this.identifier = identifier;
	}

	public List<QueryResultAttributeBean> getAttributes() {
		// A copy is returned, so callers may modify it without affecting the bean.
		return new ArrayList<QueryResultAttributeBean>(this.attributes);
	}

	/**
	 * Returns the attribute whose name matches specified name, null if there is no such attribute
	 */
	public QueryResultAttributeBean getAttribute(String name) {
		// Linear scan; if names repeat, the first matching attribute wins.
		for (QueryResultAttributeBean attr : this.attributes) {
			if (attr.getName().equals(name)) {
				return attr;
			}
		}
		return null;
	}


	public String getIdentifier() {
		return identifier;
	}

	public List<QueryResultItemBean> getRelatedItems() {
		// A copy is returned, so callers may modify it without affecting the bean.
		return new ArrayList<QueryResultItemBean>(this.relatedItems);
	}

	public String toString(){
		return this.identifier;
	}

}
