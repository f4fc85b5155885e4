/*
 * Holds one row returned by a query: its object type, source database and label, modifiable-in
 * value, ordered attributes and nested results for associated items. The package-private
 * constructor sets every field, and the class has no setters. The attribute list is handed out as
 * an unmodifiable view.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.ObjectType;

import java.util.Collections;
import java.util.List;

/**
 * A class representing an item returned by a query, contained in a QueryResults.
 */
public class QueryResultsItem {
    private ObjectType                  objectType;
    private String                      database;
    private List<QueryResultsAttribute>      attributes;
    private QueryResults                relatedResults;
    private String                      modifiableIn;
	private String fromDB;
    

    /**
     * fromDB comes before modifiableIn here, and both are plain strings, so callers must keep that
     * argument order.
     */
    QueryResultsItem(ObjectType objectType, String database,
            List<QueryResultsAttribute> attributes, QueryResults relatedResults, String fromDB, String modifiableIn) {
        this.objectType = objectType;
        this.database = database;
        this.attributes = attributes;
        this.relatedResults = relatedResults;
        this.modifiableIn = modifiableIn;
        this.fromDB = fromDB;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public String getDatabase() {
        return database;
    }

    public List<QueryResultsAttribute> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    /**
     * Returns the attribute with the given name, or null if no attribute of 
     * this item has that name.
     */
    public QueryResultsAttribute getAttribute(String name) {
        // A linear scan by exact name, so the first match wins if names repeat. A null name throws
        // NullPointerException because equals is called on it.
        for (QueryResultsAttribute queryResultsAttr: attributes)
        {
            if (name.equals(queryResultsAttr.getName()))
            {
                return queryResultsAttr;
            }
        }
        return null;
    }

    public QueryResults getRelatedResults() {
        return relatedResults;
    }

    public String getModifiableIn() {
        return modifiableIn;
    }

    public String getfromDB() {
        return fromDB;
    }
}
