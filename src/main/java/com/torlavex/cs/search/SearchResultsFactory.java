package com.torlavex.cs.search;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;

public class SearchResultsFactory 
{
	static final Logger log = Logger.getLogger(SearchResultsFactory.class);

	private SearchResultsFactory()
	{
		//do nothing
	}
	
	/**
	 * The display attribute lists are copied from configuration on each call.
	 */
	public static SearchResults getSearchResults(List<Document> crDocuments,
													List<Document> tasksFedDocuments)
	{
		List<String> crDisplayAttributes = null;
		List<String> taskDisplayAttributes = null;
		SystemData systemData = PTUtility.getSystemData();
		crDisplayAttributes = new ArrayList<String>(systemData.getCrSearchDisplayAttributes());
		taskDisplayAttributes = new ArrayList<String>(systemData.getTaskSearchDisplayAttributes()); 
		return createSearchResults(crDocuments,
									tasksFedDocuments,
									crDisplayAttributes,
									taskDisplayAttributes,
									systemData);
	}
	
	/**Creates a SearchResults object from the arguments
	 * and returns it
	 * @param crDocuments the problem documents obtained from a search query
	 * @param tasksFedDocuments the task documents obtained from a search query
	 * @param crDisplayAttributes the list of attributes to be displayed for problem search results
	 * @param taskDisplayAttributes the list of attributes to be displayed for task search results
	 * @param systemData SystemData
	 * @return a SearchResults object created from the arguments
	 */
	private static SearchResults createSearchResults(List<Document> crDocuments,
														List<Document> tasksFedDocuments,
														List<String> crDisplayAttributes,
														List<String> taskDisplayAttributes,
														SystemData systemData) 
	{
		List<SearchResultsItem> crSearchResults = new ArrayList<SearchResultsItem>();
		List<SearchResultsItem> taskSearchResults = new ArrayList<SearchResultsItem>();
		
		// Both labels are resolved once and shown as the "cvtype" value of every item.
		String crLabel = PTUtility.getSystemData().getResourceString("Problem_Identifier");
		String taskLabel = PTUtility.getSystemData().getResourceString("lbl00139");
		
		for(Document crDocument : crDocuments)
    	{	
    		SearchResultsItem resultItem = createSearchResultsItem(crDocument, crDisplayAttributes, crLabel, systemData, false);
    		crSearchResults.add(resultItem);
    	}
		
    	for(Document tasksFedDocument : tasksFedDocuments)
    	{	
    		SearchResultsItem resultItem = createSearchResultsItem(tasksFedDocument, taskDisplayAttributes, taskLabel, systemData, true);
    		taskSearchResults.add(resultItem);
    	}
    	
    	int[] foundResultsCount = limitSearchResults(crSearchResults, taskSearchResults);

		return new SearchResults(crSearchResults, crDisplayAttributes,
		                                          taskSearchResults, taskDisplayAttributes,
		                                          foundResultsCount[0], foundResultsCount[1]);
	}

	/**
	 * Creates a SearchResultsItem from a Document
	 * 
	 * @param document the Document containing the search results.
	 * @param displayAttributes the list of attributes to be displayed for problem or task search results
	 * @param identifierLabel the string to be shown in the search result item to denote whether it is a problem or a task
	 * @param systemData SystemData 
	 * @param isTask whether the Document is a task
	 * @return ResultsItem a SearchResultsItem for the Document 
	 */
	private static SearchResultsItem createSearchResultsItem(Document document,
																List<String> displayAttributes, 
																String identifierLabel, 
																SystemData systemData,
																boolean isTask) 
	{
		String value="";
		String dbPath=document.get("path");
		// This is the text after the last separator. With "/", "db/probtype/123" gives "123". With
		// no separator, lastIndexOf returns -1 and the whole string is kept.
		value=dbPath.substring(dbPath.lastIndexOf(PTUtility.File_Separator)+1);
		String toDBPath = document.get("dbpath");
		String database=PTUtility.getSystemData().getCentralCrDatabase();
		String databaseAlias = document.get("dbAlias");
		String modifiableIn = document.get("modifiable_in");
		List<SearchResultsAttribute> resultAttrs = new ArrayList<SearchResultsAttribute>();
		
		for(String attributeName : displayAttributes)
		{
			ConfigEntry ce = systemData.GetAttributeEntry(attributeName);
			// Unknown attribute names are logged and keep their column with a plain string value, so
			// an item has one attribute per display column.
			if(ce == null)
			{
				log.error("The search display attributes contain an " +
						"invalid attribute '" +
						attributeName +
						"'.");
				resultAttrs.add(new SearchResultsAttribute(attributeName, document.get(attributeName), "CCM_STRING"));
				continue;
			}
			String webType = "";
			String val = document.get(attributeName);
			try
			{
				webType = PTUtility.getControlType(ce.GetDataType());				
			}
			catch (NoSuchFieldException e)
			{
				// An unrecognised data type is shown as a plain string.
				webType= "CCM_STRING";
			}
			
			if(attributeName.equalsIgnoreCase("problem_number") ||
				attributeName.equalsIgnoreCase("task_number"))
			{
				val = value;
			}
			else if(attributeName.equalsIgnoreCase("cvtype"))
			{
				val = identifierLabel;
			}
			
	       SearchResultsAttribute attribute=new SearchResultsAttribute(attributeName,val,webType);
	       resultAttrs.add(attribute);
		}
		
		 //adding score to the search results
        SearchResultsAttribute attribute=new SearchResultsAttribute("score", document.get("score"), "CCM_STRING");
        resultAttrs.add(attribute);
        
        String cvidString = document.get("cvid");
        int cvid = cvidString == null ? -1 : Integer.parseInt(cvidString);
        // Only tasks on a central server report the central CR database. Otherwise both database
        // and origin are the document's dbpath.
        if(isTask && ServiceLocator.getServerTypeService().isCentralServer())
        {
          return new SearchResultsItem(cvid, resultAttrs, database, toDBPath, databaseAlias, modifiableIn);
        }
        else
        {
          return new SearchResultsItem(cvid, resultAttrs, toDBPath, toDBPath, databaseAlias, modifiableIn);
        }
	}
	
	/**
	 * Trims the lists in place to the configured maximum, where 0 means no limit, and returns the
	 * counts before trimming. When both lists have hits, each gets half and unused slots pass to
	 * the other. With an odd maximum, such as 11, at most 10 are kept.
	 */
	private static int[] limitSearchResults(List<SearchResultsItem> crSearchResults,
																		List<SearchResultsItem> taskSearchResults)
  {
    int maxAllowed = PTUtility.getSystemData().getSearchMaxResults();
    int crsFound = crSearchResults.size();
    int tasksFound = taskSearchResults.size();
    int[] foundCounts = {crsFound, tasksFound};
    
    if(maxAllowed == 0)
    {
      //unlimited; return all
      return foundCounts;
    }
    
    if(tasksFound == 0)
    {
      if(crsFound > maxAllowed)
      {
        removeResultsFromList(crSearchResults, maxAllowed);
      }
    }
    else if(crsFound == 0)
    {
      if(tasksFound > maxAllowed)
      {
        removeResultsFromList(taskSearchResults, maxAllowed);
      }
    }
    else
    {
      int half = maxAllowed / 2;
      if(crsFound >= half && tasksFound >= half)
      {
        removeResultsFromList(crSearchResults, half);
        removeResultsFromList(taskSearchResults, half);
      }
      else if(crsFound >= half && tasksFound <= half)
      {
        // Slots the tasks leave unused go to CRs. With max 10 and 8 CRs and 2 tasks, all 8 CRs are
        // kept.
        int takeAwayCrs = half - tasksFound; 
        if(crsFound >= (half + takeAwayCrs))
        {
          removeResultsFromList(crSearchResults, half + takeAwayCrs);
        }
      }
      else if(crsFound <= half && tasksFound >= half)
      {
        int takeAwayTasks = half - crsFound; 
        if(tasksFound >= (half + takeAwayTasks))
        {
          removeResultsFromList(taskSearchResults, half + takeAwayTasks);
        }
      }
    }
    
    return foundCounts;
  }
	
	/**
	 * Keeps the first count items in their ranking order. A count at or above the size removes
	 * nothing.
	 */
	private static void removeResultsFromList(List<SearchResultsItem> results, int count)
	{
	  //remove from the tail
	  for(int i = results.size() - 1; i >= count; i--)
	  {
	    results.remove(i);
	  }
	}
}
