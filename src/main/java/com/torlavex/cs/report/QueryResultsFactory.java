/*
 * Turns a QueryData tree into QueryResults for display. getQueryResults hands off to
 * createQueryResults, which builds one QueryResultsItem per query item. For each item, its
 * attributes are first put into order and then converted. Its associated QueryData is converted
 * recursively into related results. An attribute with no system attribute entry is logged and left
 * out, so the rest of the item still converts. A null QueryData yields null, which also ends the
 * recursion for items without associated data.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.ObjectType;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public final class QueryResultsFactory {

	static final Logger log = Logger.getLogger(QueryResultsFactory.class);
	
	private QueryResultsFactory(){}
	
	public static QueryResults getQueryResults(QueryData queryData){
		return createQueryResults(queryData);
	}
	
	private static QueryResults createQueryResults(QueryData queryData){
		if (queryData == null){
			return null;	
		}
		int numItems = queryData.size();
		List<QueryResultsItem> queryResultsItems = new ArrayList<QueryResultsItem>();
		for (int itemIndex = 0; itemIndex < numItems; itemIndex++) {
			queryResultsItems.add(createQueryResultItem(queryData.getItem(itemIndex)));
		}

		return new QueryResults(queryData.getQueryErrorMessage(), queryData.getQueryError(),
								queryResultsItems, queryData.getReportAttributes());
				
	}
	
	private static QueryResultsItem createQueryResultItem(QueryItem queryItem) {
		ObjectType objectType;
		String database;
		List<QueryResultsAttribute> attributes;
		QueryResults relatedResults;
		String fromDB;
		
		objectType = ObjectType.getInstanceOf(queryItem.getParent().getQueryObjectType());
		
		ConfigEntry configEntry = queryItem.getParent().getConfigEntry(new PTError());
		// The order spec is the first element of the Vector stored at the parent's query object
		// position in its report params.
		String orderSpec = (String)((Vector)queryItem.getParent().getReportParams().elementAt(queryItem.getParent().getQueryObjectPos())).elementAt(0);
		
		database = queryItem.getDatabase();
		// database keeps the raw value from the item, while fromDB is the label the database info
		// provider gives for it.
		fromDB = ServiceLocator.databaseInfoProvider().getDatabase(database).getLabel();
		// order first before retrieving the properties
		// order the attribute for display
		if(orderSpec.equals("NO_ACTION"))
			queryItem.order(configEntry.GetAttrsList(PTUtility.getSystemData().GetDelimiter()));
		else
			queryItem.order(orderSpec);
		
		String modifiableIn = queryItem.getModifiableIn();

		attributes = createQueryResultsAttributes(queryItem);

		// Related Query Results
		relatedResults = createQueryResults(queryItem.getAssociated());
				
		return new QueryResultsItem(objectType, database, attributes, relatedResults, fromDB, modifiableIn);
	}
	
	private static List<QueryResultsAttribute> createQueryResultsAttributes(QueryItem queryItem){
		List<QueryResultsAttribute> queryResultsAttrs = new ArrayList<QueryResultsAttribute>();
		QueryAttribute queryAttr;
		for(int attrIndex = 0, attrIndxMax = queryItem.attributeCount(); attrIndex < attrIndxMax; attrIndex++){
			try{
				queryAttr = queryItem.getAttribute(attrIndex);
				queryResultsAttrs.add(createQueryResultsAttribute(queryAttr, queryItem.getCv()));
			}catch(IllegalArgumentException iae){
				log.info(iae.getMessage());
			}
		}
		return queryResultsAttrs;
	}
	
	private static QueryResultsAttribute createQueryResultsAttribute(QueryAttribute queryAttrib, int cvid){
		ConfigEntry ce = PTUtility.getSystemData().GetAttributeEntry(queryAttrib.getName());
		
		if (ce == null){
			throw new IllegalArgumentException("Unknown attribute in query results, unable to get CCM_ATTRIBUTE entry for: " + queryAttrib.getName());
		}
		return new QueryResultsAttribute(ce, queryAttrib.getValue(), cvid, queryAttrib.getSpan());
	}
}
