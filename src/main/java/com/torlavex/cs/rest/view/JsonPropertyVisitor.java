/*
 * Copies REST properties into a JSON object by visitor dispatch, keyed by each property's name.
 * Attributes become string values, single links become nested objects, and link collections become
 * arrays of such objects. A link that carries a resource is expanded by a fresh visitor over that
 * resource's properties, so nested resources are written recursively into the link object.
 */
package com.torlavex.cs.rest.view;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestPropertyVisitor;
import com.torlavex.cm.annotations.Version;

/**
 * Inserts REST properties into a JSON object.
 */
@Version("%full_filespec: JsonPropertyVisitor.java,7.1.2:java:W#1 %")
class JsonPropertyVisitor implements RestPropertyVisitor {

	private final JSONObject jo;
	
	JsonPropertyVisitor(JSONObject jo) { this.jo = jo; }
	
	@Override
	public void visitAttribute(AttributeProperty attributeProperty) {
		this.jo.put(attributeProperty.name(), XmlPropertyVisitor.asString(attributeProperty.value()));
	}

	@Override
	public void visitLink(LinkProperty linkProperty) {
		JSONObject jo = makeLink(linkProperty); 
		this.jo.put(linkProperty.name(), jo);
	}

	/**
	 * Creates a JSON object describing the given link.
	 * 
	 * @param linkProperty link to transform into JSON
	 * @return the JSON object describing the link
	 */
	private JSONObject makeLink(LinkProperty linkProperty) {
		JSONObject jo = new JSONObject();
		jo.put("rdf:resource", linkProperty.url().toString());
		if (linkProperty.label() != null) 
			jo.put("oslc_cm:label", linkProperty.label());
		// The new visitor writes into the link object, so the resource's properties sit beside
		// rdf:resource and the label, and can overwrite them if the names collide.
		JsonPropertyVisitor v = new JsonPropertyVisitor(jo);
		if (linkProperty.getRestResource() != null) {
			for (RestProperty p : linkProperty.getRestResource().properties()) {
				p.acceptVisitor(v);
			}
		}
		return jo;
	}
	
	@Override
	public void visitLinkCollection(CollRefProperty collectionProperty) {
		JSONArray ja = new JSONArray();
		for (LinkProperty lp : collectionProperty.links()) {
			ja.add(makeLink(lp));
		}
		this.jo.put(collectionProperty.name(), ja);
	}

}
