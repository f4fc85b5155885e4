package com.torlavex.cs.bulk;

/**
 * One CR of a bulk modify summary that failed in whole or in part, for the summary template.
 */
public class ModifyErrorBean {

  private String crid;
  private String message;
  private String showUrl;

  public String getCrid() {
    return crid;
  }

  public void setCrid(String crid) {
    this.crid = crid;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getShowUrl() {
    return showUrl;
  }

  public void setShowUrl(String showUrl) {
    this.showUrl = showUrl;
  }
}
