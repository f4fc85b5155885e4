package com.torlavex.cs.homepage;

/**
 * A simple bean used to convert a list of Javascript objects into a list of Java beans.
 * This list can then be sorted into the order it is defined in the send Javascript object 
 * list.
 */
public class HomePageReportBean
{
  private String name;
  private String dropArea;
  private int    sortPosition;
  
  public HomePageReportBean()
  {
  }
  
  public HomePageReportBean(String name, String dropArea, int sortPosition)
  {
    this.name = name;
    this.dropArea = dropArea;
    this.sortPosition = sortPosition;
  }
    
  public String getName()
  { return name; }
  
  public void setName(String name)
  { this.name = name; }
  
  public String getDropArea()
  { return dropArea; }
  
  public void setDropArea(String dropArea)
  { this.dropArea = dropArea; }
  
  public int getSortPosition()
  { return sortPosition; }
  
  public void setSortPosition(int sortPosition)
  { this.sortPosition = sortPosition; }
}
