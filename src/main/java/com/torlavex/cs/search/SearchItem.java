/*
 * Builds the Lucene document for one indexed object, which SearchIndex.doIndex stores. The
 * constructor adds a stored, untokenized path field holding the object ID. addAttr adds fields one
 * at a time and collects every value. getDoc adds those values as one combined unstored field and
 * returns the document, so it belongs after the last addAttr and should be called once.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class SearchItem 
{
  private Document doc;
  private StringBuilder problemContents;
  private String object_ID;
  
  public SearchItem(String object_ID) 
  {
    doc = new Document();
    problemContents = new StringBuilder();
    this.object_ID = object_ID;
    doc.add(new Field("path", this.object_ID, Field.Store.YES,
            Field.Index.UN_TOKENIZED));
  }

  public void addAttr(String aName, String aValue)
  {
    // Every value, whatever its name, joins the combined text with a trailing space, e.g. values
    // "open" and "high" give "open high ".
    problemContents = problemContents.append(aValue);
    problemContents = problemContents.append(" ");
    // The first matching branch decides how the field is stored and indexed; an untokenized field
    // matches only its whole value, which the exact-term deletes rely on.
    if (aName.equals("dbpath")) {
        // For dbpath, the database's label is also added as dbAlias, which result items expose.
        doc.add(new Field("dbAlias", ServiceLocator.databaseInfoProvider().getDatabase(aValue).getLabel(), Field.Store.YES,
                Field.Index.UN_TOKENIZED));
        doc.add(new Field(aName, aValue, Field.Store.YES,
        Field.Index.UN_TOKENIZED));
    }
    else if (aName.equals("cvtype")) {
      doc.add(new Field(aName, aValue, Field.Store.YES,
              Field.Index.UN_TOKENIZED));
      
      
    }
    else if(aName.equals("modifiable_in"))
    {
    	doc.add(new Field(aName, aValue, Field.Store.YES,
                Field.Index.TOKENIZED));
    }
    else if(aName.equals(PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute()))
    {
      doc.add(new Field(aName, aValue, Field.Store.YES,
              Field.Index.UN_TOKENIZED));
    }
    else if (PTUtility.getSystemData().getCrSearchDisplayAttributes().contains(aName))
    {
      doc.add(new Field(aName, aValue, Field.Store.YES,
        Field.Index.TOKENIZED));
    }
    else if (PTUtility.getSystemData().getTaskSearchDisplayAttributes().contains(aName))
    {
      doc.add(new Field(aName, aValue, Field.Store.YES,
        Field.Index.TOKENIZED));
    }
    else if (CrAclParser.getInstance().getAclAttributes().contains(aName))
    {
      // ACL attributes
      doc.add(new Field(aName, aValue, Field.Store.YES,
        Field.Index.TOKENIZED));
    }
    else if (TaskAclParser.getInstance().getAclAttributes().contains(aName))
    {
      // Task ACL attributes
      doc.add(new Field(aName, aValue, Field.Store.YES,
        Field.Index.TOKENIZED));
    }
    else
    {
      // Other attributes are searchable but not stored, so reading them back from a hit gives
      // null.
      doc.add(new Field(aName, aValue, Field.Store.NO,
        Field.Index.TOKENIZED));
    }
  }

  public Document getDoc() 
  {
    doc.add(new Field("_all_attr_values", problemContents.toString(), Field.Store.NO,
    Field.Index.TOKENIZED));
    return doc;
  }
  
  public String getObjectID()
  {
    return this.object_ID;
  }
}
