/*
 * One search hit, holding its display attributes in column order, its cvid and its source. The
 * constructors copy the attribute list, and getAttributes returns a read-only view. The cvid stays
 * -1 when the five-argument constructor is used. For tasks on a central server, database holds the
 * central problem database; otherwise database and fromDBPath both hold the hit's dbpath.
 */
package com.torlavex.cs.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResultsItem 
{
  private List<SearchResultsAttribute> attributes;
  private String database;
  private String fromDBPath;
  private String modifiableIn;
  private String databaseAlias;
  private int cvid = -1;

  SearchResultsItem(int cvid, List<SearchResultsAttribute> attributes, String database, String fromDBPath, String databaseAlias, String modifiableIn)
  {
    this(attributes, database, fromDBPath, databaseAlias, modifiableIn);
    this.cvid = cvid;
  }

  SearchResultsItem(List<SearchResultsAttribute> attributes, String database, String fromDBPath, String databaseAlias, String modifiableIn)
  {
    this.attributes = new ArrayList<SearchResultsAttribute>(attributes);
    this.database = database;
    this.fromDBPath = fromDBPath;
    this.modifiableIn = modifiableIn;
    this.databaseAlias = databaseAlias;
  }
  
  public List<SearchResultsAttribute> getAttributes()
  {
    return Collections.unmodifiableList(this.attributes);
  }
  
  /**
   * Scans the list for the first attribute with exactly this name, case-sensitive, and returns
   * null when none matches.
   */
  public SearchResultsAttribute getAttribute(String attributeName)
  {
    for (SearchResultsAttribute attr : attributes)
    {
      if(attributeName.equals(attr.getName()))
      {
        return attr;
      }
    }
    
    return null;
  }
  
  /** The hit's cvid, or -1 when the index holds none for it. */
  public int getCvid()
  {
    return this.cvid;
  }

  public String getDatabase()
  {
    return this.database;
  }
  
  public String getFromDBPath()
  {
    return this.fromDBPath;
  }

  public String getDatabaseAlias()
  {
	  return this.databaseAlias;
  }
	public String getModifiableIn()
	{
		return this.modifiableIn;
	}
}
