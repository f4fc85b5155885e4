package com.torlavex.cs.homepage;

/**
 * Contains information about a report placed on a home page.
 */
public class HomePageReport implements Comparable<HomePageReport>
{
  /**
   * The name of the report. The name is used to retrieve the report from the configuration file.
   */
  private String name;
  
  /**
   * The name of the drop area where the report should be displayed on the home page. 
   */
  private String dropArea;
  
  /**
   * The config type where the report was defined.
   */
  private int configType;
  
  /**
   * The sort position of the report in the drop area. 
   */
  private int sortPosition;
  
  /**
   * Constructor for a home page report. 
   * @param name The name of the report.
   * @param dropArea The name of the drop area to display the report.
   * @param configType The config type where the report was defined.
   * @param sortPosition The sort position of the report in the drop area.
   */
  public HomePageReport(String name, String dropArea, int configType, int sortPosition)
  {
    this.name = name;
    this.dropArea = dropArea;
    this.configType = configType;
    this.sortPosition = sortPosition;
  }
  
  /**
   * Copy constructor for HomePageReport. 
   * @param homePageReport The home page report to copy.
   */
  public HomePageReport(HomePageReport homePageReport)
  {
    // All four fields are taken from the source; the copy is a separate report object.
    this.name = homePageReport.getName();
    this.dropArea = homePageReport.getDropArea();
    this.configType = homePageReport.getConfigType();
    this.sortPosition = homePageReport.getSortPosition();
  }
  
  /**
   * Get the report name. 
   * @return The report name.
   */
  public String getName() { return name; }
  
  /**
   * Get the name of the drop area the report should be dropped in.
   * @return The drop area name.
   */
  public String  getDropArea() { return dropArea; }
  
  /**
   * Get the config type the report is defined in.
   * @return The config type code.
   */
  public int getConfigType() { return configType; }
  
  /**
   * Get the position of the report in the drop area.
   * @return An integer representing the report position.
   */
  public int getSortPosition() { return sortPosition; }
  
  /**
   * Compare two home page reports based on drop area and sort position. 
   * @param homePageReport The home page report to compare with.
   * @return 0 if the report is the same, a negative value if this report is less than homePageReport, a positive value if this report is greater than homePageReport. 
   */
  public int compareTo(HomePageReport homePageReport)
  {
    // this.dropArea must not be null. Example ordering: ("left", 2) before ("left", 5) before
    // ("right", 1).
    int areaComparison = this.dropArea.compareTo(homePageReport.getDropArea());
    if (areaComparison != 0)
      return areaComparison;
    else
      return new Integer(this.sortPosition).compareTo(new Integer(homePageReport.getSortPosition()));
  }
  
}
