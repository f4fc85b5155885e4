/*
 * Keeps one eagerly created instance that maps each database to the values of the listboxes whose
 * configuration names an external source. cacheExternalListBoxValues fills the map through the
 * external fetcher, and getListboxValues reads it. Reads made before the fill, or for unknown
 * names, get an empty list.
 */
package com.torlavex.cs.caching;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.scripting.ExternalListboxFetcher;
import com.torlavex.cs.scripting.ScriptException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class ListBoxValuesCache {

  // Map between database and a map with listbox name as the key
  // and list of values
  private HashMap<String, HashMap<String, List<String>>> listboxAttrValues = null;

  private static ListBoxValuesCache listBoxValuesCache = new ListBoxValuesCache();

  private ListBoxValuesCache() {
    listboxAttrValues = new HashMap<String, HashMap<String, List<String>>>();
  }

  public static ListBoxValuesCache getInstance() {
    return listBoxValuesCache;
  }

  public void cacheExternalListBoxValues() {
    List databaseNames = ServiceLocator.databaseInfoProvider()
        .getAllDatabaseNames();
    ExternalListboxFetcher listboxFetcher = new ExternalListboxFetcher();
    Hashtable listBoxValuesMap = PTUtility.getSystemData().GetPTDataStruct()
        .getListBoxEntries();
    // Each database gets a fresh inner map that is stored only after its loop ends, so a repeated
    // call replaces that database's values wholesale.
    for (String databaseName : (List<String>) databaseNames) {
      HashMap<String, List<String>> listboxValues = new HashMap<String, List<String>>();
      for (String listboxAttrName : (Set<String>) listBoxValuesMap.keySet()) {
        ConfigEntry conf = (ConfigEntry) listBoxValuesMap.get(listboxAttrName);
        if (conf == null || conf.getExternal() == null
            || conf.getExternal().equals(""))
          continue;
        // A listbox whose fetch throws a missing-config or script error is left out of the map, so
        // readers get an empty list for it.
        try {
          List<String> result = listboxFetcher.getListboxValues(listboxAttrName,
              databaseName, "QUERY", Collections.emptyMap());
          listboxValues.put(listboxAttrName, result);
        } catch (MissingConfigEntryException e) {
        } catch (ScriptException e) {
        }
      }
      listboxAttrValues.put(databaseName, listboxValues);
    }
  }

  public List<String> getListboxValues(String attrName, String databaseName) {
    HashMap<String, List<String>> dbValues = listboxAttrValues.get(databaseName);
    List<String> values = dbValues == null ? null : dbValues.get(attrName);
    // A new empty list is returned whenever nothing is cached; found lists are the stored lists
    // themselves, not copies.
    if (values == null) {
      values = new ArrayList<String>();
    }
    return values;
  }

}
