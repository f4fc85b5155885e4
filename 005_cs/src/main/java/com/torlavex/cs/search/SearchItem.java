/*
 * Builds one Lucene document for an indexed object, keyed by its full path, which
 * SearchIndex.doIndex adds after deleting older documents with the same path. Each addAttr call
 * adds a field whose storage and tokenizing depend on the attribute. It also appends the value to
 * a running text that getDoc puts into a catch-all field, so getDoc belongs after the last addAttr
 * and should be called once.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class SearchItem {
	private Document doc; // lucene indexer doc
	// contents of all the attributes, separated by space. Do not store this.
	private StringBuilder problemContents; 
	private String object_ID; // full path

	public SearchItem(String object_ID) {
		this.doc = new Document();
		this.problemContents = new StringBuilder();
		this.object_ID = object_ID; // used full path here
		// Stored untokenized so the whole path is one exact term, which doIndex deletes by and the
		// results factory reads back.
		doc.add(new Field("path", this.object_ID, Field.Store.YES, Field.Index.UN_TOKENIZED));
	}

	// adds a name-value pair to the document
	public void addAttr(String attr, String value) {
		//If this is a HTML formatted string.
		ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry(attr);
		// Attributes configured with this data type hold HTML, which is reduced to plain text
		// before it is indexed and before it joins the combined contents.
		if ( entry != null && entry.GetDataType() == 352 ) {
			value = ExtendedTextMgr.fromHtmlString(value).toText();
		}
		
		//append the value to get all the contents of doc
		problemContents = problemContents.append(value);
		problemContents = problemContents.append(" ");
		
		// dbpath also stores the database's label as dbAlias; both are exact terms, so
		// removeDatabase matches the path as a whole.
		if (attr.equals("dbpath")) {
			doc.add(new Field("dbAlias", ServiceLocator
					.databaseInfoProvider().getDatabase(value).getLabel(),
					Field.Store.YES, Field.Index.UN_TOKENIZED));
			doc.add(new Field(attr, value, Field.Store.YES,
					Field.Index.UN_TOKENIZED));

		} else if (attr.equals("cvtype")) {
			// Type, cvid and the read-security attribute are single untokenized terms, so they
			// match only whole values.
			doc.add(new Field(attr, value, Field.Store.YES, Field.Index.UN_TOKENIZED));
		} else if (attr.equals("modifiable_in")) {
			doc.add(new Field(attr, value, Field.Store.YES, Field.Index.TOKENIZED));
		} else if (attr.equals("cvid")) {
			doc.add(new Field(attr, value, Field.Store.YES, Field.Index.UN_TOKENIZED));
		} else if (attr.equals(PTUtility.getCRProcessSecurity()
				.getProcessReadSecurityAttribute())) {
			doc.add(new Field(attr, value, Field.Store.YES,
					Field.Index.UN_TOKENIZED));
		} else if (PTUtility.getSystemData().getCrSearchDisplayAttributes().contains(attr)) {
			// Attributes shown in results or used by the access lists are stored so they can be
			// read back from hits, and tokenized so they are searchable by word.
			doc.add(new Field(attr, value, Field.Store.YES, Field.Index.TOKENIZED));
		} else if (PTUtility.getSystemData().getTaskSearchDisplayAttributes().contains(attr)) {
			doc.add(new Field(attr, value, Field.Store.YES, Field.Index.TOKENIZED));
		} else if (CrAclParser.getInstance().getAclAttributes().contains(attr)) {
			doc.add(new Field(attr, value, Field.Store.YES, Field.Index.TOKENIZED));
		} else if (TaskAclParser.getInstance().getAclAttributes().contains(attr)) {
			doc.add(new Field(attr, value, Field.Store.YES, Field.Index.TOKENIZED));
		} else {
			// Any other attribute is searchable by word but not stored, so doc.get returns null
			// for it on a hit.
			doc.add(new Field(attr, value, Field.Store.NO, Field.Index.TOKENIZED));
		}
	}
	
	// returns the doc added to search index
	public Document getDoc() {
		// Each call adds another copy of the combined field, so calling this twice indexes the
		// contents twice.
		doc.add(new Field("_all_attr_values", problemContents.toString(), Field.Store.NO, Field.Index.TOKENIZED));		
		return doc;
	}

	public String getObjectID() {
		return object_ID;
	}
}
