/*
 * Holds the outcome of one search: the problem and task hits, the attribute columns shown for
 * each, and the total hit counts. The constructor copies each list, and the getters return
 * read-only views, so later changes to the caller's lists do not reach this object. The totals are
 * counted before the factory trims the lists to the configured maximum, so they can exceed the
 * list sizes.
 */
package com.torlavex.cs.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResults {

	List<SearchResultsItem> crSearchResults;
	List<SearchResultsItem> taskSearchResults;
	List<String> crDisplayAttributes;
	List<String> taskDisplayAttributes;
	int totalCrsFound;
	int totalTasksFound;
	
	SearchResults(List<SearchResultsItem> crResults,
			List<String> crAttributes,
			List<SearchResultsItem> taskResults,
			List<String> taskAttributes,
			int totalCrsFound,
			int totalTasksFound)
	{
		this.crSearchResults = new ArrayList<SearchResultsItem>(crResults);
		this.crDisplayAttributes = new ArrayList<String>(crAttributes);
		this.taskSearchResults = new ArrayList<SearchResultsItem>(taskResults);
		this.taskDisplayAttributes = new ArrayList<String>(taskAttributes);
		this.totalCrsFound = totalCrsFound;
	    this.totalTasksFound = totalTasksFound;
	}
	
	public List<SearchResultsItem> getCrSearchResultItems()
	{
		return Collections.unmodifiableList(this.crSearchResults);
	}
	
	public List<String> getCrDisplayAttributes()
	{
		return Collections.unmodifiableList(this.crDisplayAttributes);
	}
	
	public List<SearchResultsItem> getTaskSearchResultItems()
	{
		return Collections.unmodifiableList(this.taskSearchResults);
	}
            
	public List<String> getTaskDisplayAttributes()
	{
		return Collections.unmodifiableList(this.taskDisplayAttributes);
	}

	public int getTotalCrsFound()
	{
        return this.totalCrsFound;
	}
	
    public int getTotalTasksFound()
    {
        return this.totalTasksFound;
    }
}
