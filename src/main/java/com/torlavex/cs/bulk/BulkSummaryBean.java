package com.torlavex.cs.bulk;

import java.util.List;

/**
 * The counts and error lists of a bulk modify, for the summary template.
 */
public class BulkSummaryBean {

  private int successCount;
  private List errors;
  private List warnings;

  public int getSuccessCount() {
    return successCount;
  }

  public void setSuccessCount(int successCount) {
    this.successCount = successCount;
  }

  public List getErrors() {
    return errors;
  }

  public void setErrors(List errors) {
    this.errors = errors;
  }

  public List getWarnings() {
    return warnings;
  }

  public void setWarnings(List warnings) {
    this.warnings = warnings;
  }
}
