package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.utils.MessageStrategy;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.StringBundle;

/**
 * Maps message keys to resource strings from the "52_patch" string bundle.
 *
 */
@Version("%full_filespec: ResourceStringsStrategy.java,2:java:W#1 %")
public class ResourceStringsStrategy implements MessageStrategy {
  @Override
  public String lookup(String key) {
    return StringBundle.forName("52_patch").getResourceString(key);
  }
}
