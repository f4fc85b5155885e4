/*
 * Pairs a name with a list of browsable query names. Both constructors take their own copy of the
 * list, but getBrowsableQueries returns the held list itself, so edits to it change this object.
 */
package com.torlavex.cs.homepage;

import com.torlavex.cs.ldap.LdapCacheService;

import java.util.ArrayList;
import java.util.List;

public class BrowsableQueriesAssignment {

    private String name;
    private List<String> browsableQueries;
    
    public BrowsableQueriesAssignment (String name, List<String> browsableQueries) {
        this.name = name;
        this.browsableQueries = new ArrayList<String>(browsableQueries);
    }
    
    public BrowsableQueriesAssignment (BrowsableQueriesAssignment assignment) {
        this.name = assignment.getName();
        List<String> browsableQueries = assignment.getBrowsableQueries();
        this.browsableQueries = new ArrayList<String>(browsableQueries);
    }
    
    public List<String> getBrowsableQueries() {
        return this.browsableQueries;
    }
    
    public String getName() {
        return this.name;
    }
    public String getUserDisplayName() {
        // Looked up through the LDAP cache service on every call.
        return LdapCacheService.getUserDisplayName(this.name);
    }
}
