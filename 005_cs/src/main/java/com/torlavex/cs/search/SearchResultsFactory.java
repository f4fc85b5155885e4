/*
 * Turns Lucene hit documents for change requests and tasks into a SearchResults object, one item
 * per document, with columns taken from the configured display attribute lists. getSearchResults
 * reads those lists from the system data and passes copies to createSearchResults.
 * createSearchResults resolves the CR and task labels once and builds each item through
 * createSearchResultsItem. Each item carries one attribute per display column plus a trailing
 * score, its cvid, database paths, alias and modifiable locations.
 */
package com.torlavex.cs.search;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

public class SearchResultsFactory {
    final static Logger log = Logger.getLogger(SearchResultsFactory.class);
    private SearchResultsFactory() {}
    
    public static SearchResults getSearchResults(List<Document> crDocuments, List<Document> taskDocuments, int totalHits, boolean timedOut) {
        SystemData system = PTUtility.getSystemData();
        // Copies the configured attribute sets into lists, fixing the column order once; the same
        // lists go to every item and to the SearchResults.
        return createSearchResults(crDocuments, taskDocuments, new ArrayList<String>(system.getCrSearchDisplayAttributes()), new ArrayList<String>(system.getTaskSearchDisplayAttributes()), system, totalHits, timedOut);
    }

    private static SearchResults createSearchResults(List<Document> crDocuments, List<Document> taskDocuments, List<String> crDisplayAttributes, List<String> taskDisplayAttributes, SystemData system, int totalHits, boolean timedOut) {
        List<SearchResultsItem> crResultsItemList = new ArrayList<SearchResultsItem>();
        List<SearchResultsItem> taskResultsItemList = new ArrayList<SearchResultsItem>();
        
        //Get the problem and task label
        String crLabel = PTUtility.getSystemData().getResourceString("Problem_Identifier"); //$NON-NLS-1$
        String taskLabel = PTUtility.getSystemData().getResourceString("lbl00139"); //$NON-NLS-1$
        
        for (Document doc : crDocuments) {
            // The CR label becomes the cvtype value on CR rows, and tasks get the task label in
            // the loop below.
            SearchResultsItem item = createSearchResultsItem(doc, crDisplayAttributes, crLabel, system, false);
            crResultsItemList.add(item);            
        }
        for (Document doc : taskDocuments) {
            SearchResultsItem item = createSearchResultsItem(doc, taskDisplayAttributes, taskLabel, system, true);
            taskResultsItemList.add(item);            
        }
        
        return new SearchResults(crResultsItemList, crDisplayAttributes, taskResultsItemList, taskDisplayAttributes, totalHits, timedOut);
    }
    
    private static SearchResultsItem createSearchResultsItem(Document doc, List<String> displayAttributes, String cvtypeValue, SystemData system, boolean isTask) {      
        String objectId = doc.get("path");
     
        // displaying only filename
        int lastIndex = objectId.lastIndexOf(PTUtility.File_Separator);
        // Keeps the part after the last separator, so "db/probs/123" with "/" as separator gives
        // "123"; with no separator, lastIndexOf returns -1 and the whole ID is kept.
        String shortObjectId = objectId.substring(lastIndex+1);
        
        // These fields are stored by SearchItem; one that was never added to the document comes
        // back null.
        String path = doc.get("dbpath");
        String centralCrPath = PTUtility.getSystemData().getCentralCrDatabase();
        String dbAlias = doc.get("dbAlias");
        String modifiableLocs = doc.get("modifiable_in");
        
        List<SearchResultsAttribute> attributeList = new ArrayList<SearchResultsAttribute>();
        
        for (String attribute : displayAttributes) {
            ConfigEntry e = system.GetAttributeEntry(attribute);
            // Unknown attributes keep their column with a plain string value, so every item has one
            // attribute per display column.
            if (e == null) {
                log.error("The search display attributes contain an invalid attribute '" + attribute + "'.");
                attributeList.add(new SearchResultsAttribute(attribute, doc.get(attribute), "CCM_STRING"));
                continue;
            }
            String value = doc.get(attribute);                    
            String type = "";
            try {
                // Maps the attribute's data type to a control type name, and an unrecognized type
                // falls back to CCM_STRING.
                type = PTUtility.getControlType(e.GetDataType());
            } catch (NoSuchFieldException nsfe) {
                type = "CCM_STRING";
            }
            
            // number attributes show the short object ID, cvtype shows the label
            if (attribute.equalsIgnoreCase("problem_number") || attribute.equalsIgnoreCase("task_number")) {
                value = shortObjectId;
            } else if(attribute.equalsIgnoreCase("cvtype")) {
                value = cvtypeValue;
            }
            
            SearchResultsAttribute attributeObject = new SearchResultsAttribute(attribute, value, type);
            attributeList.add(attributeObject);
        }          
        // The score is read from a "score" field on the hit document and appended after the
        // display columns, so each attribute list is one longer than the column list.
        SearchResultsAttribute score = new SearchResultsAttribute("score", doc.get("score"), "CCM_STRING");
        attributeList.add(score);
        
        String cvidString = doc.get("cvid"); //$NON-NLS-1$
        // A hit without cvid gets -1; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of this method.
        int iCvid = cvidString == null ? -1 : Integer.parseInt(cvidString); 
        
        SearchResultsItem item = null;
        // Use central CR database path in work_path parameter of search results item only for task
        if (isTask && ServiceLocator.getServerTypeService().isCentralServer()) {
        	// For tasks on a central server the first path is the central CR database while the
        	// second still carries the document's own dbpath; everywhere else both are the
        	// document's dbpath.
        	item = new SearchResultsItem(iCvid, attributeList, centralCrPath, path, dbAlias, modifiableLocs);
        } else {
        	item = new SearchResultsItem(iCvid, attributeList, path, path, dbAlias, modifiableLocs);
        }
        return item;
    }    
}
