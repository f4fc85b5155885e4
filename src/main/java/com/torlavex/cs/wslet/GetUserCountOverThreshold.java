package com.torlavex.cs.wslet;

import com.torlavex.cs.util.CountCache;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Checks to see if the user count is over a preset limit.
 * 
 * <p />
 * The wslet param COUNT_TYPE  must be either "users"
 * or "groups". If it is not defined or not one of these values, then
 * "users" is assumed and a debug message is logged.
 * 
 * <p />
 * If the wslet param CHECK_ABS_LIMIT is "true", then the
 * output is both isFilterTab and isAllTabDisabled defined. Otherwise, only
 * isFilterTab is defined. The JavaScript variables' values are generated in a
 * JavaScript string in the format <tt>var <variablename> = <boolean value>;</tt>
 * with the boolean value determined by the query.
 */

public class GetUserCountOverThreshold extends Wslet
{
   public static final 
   String SCCS_ID = "@(#) %full_filespec: GetUserCountOverThreshold.java,11:java:W#1 %";

   static final Logger log = Logger.getLogger(GetUserCountOverThreshold.class);
   public static final String COUNT_TYPE = "COUNT_TYPE";
   public static final String CHECK_ABS_LIMIT = "CHECK_ABS_LIMIT";
   public static final String TYPE_USERS = "users";
   public static final String TYPE_GROUPS = "groups";
   
   /**
    * {@inheritDoc}
    */
   @Override
   protected String doRun() throws WsletException
   {
      final String countType     = (String) getLocalParam(COUNT_TYPE);
      final String checkAbsLimit = (String) getLocalParam(CHECK_ABS_LIMIT);
      
      CountCache cache = null;
      // A null or unrecognised COUNT_TYPE falls back to the user count and is logged only at debug
      // level.
      if(TYPE_GROUPS.equals(countType))
         cache = ServiceLocator.groupCountCache();
      else if(TYPE_USERS.equals(countType))
         cache = ServiceLocator.userCountCache();
      else {
         log.debug("Unknown count type in threshold check (" + countType + 
                   "). Defaulting to user count.");
         cache = ServiceLocator.userCountCache();
      }
      
      try
      {
         final int threshold = 
            PTUtility.getSystemData().getAllUsersThreshold();
         final int absLimit = 
            PTUtility.getSystemData().getAllUsersAbsoluteLimit();
         final int userCount = (cache != null ? cache.getCountAndUpdate() : 0);
         
         final StringBuilder result = new StringBuilder();
         result.append("var isFilterTab = ");
         // True once the count reaches either limit. With threshold 500, absolute limit 1000 and
         // count 600, isFilterTab is true and isAllTabDisabled is false.
         result.append(userCount >= threshold || userCount >= absLimit);
         result.append(";");
         // Only the exact, case-sensitive string "true" adds the second variable.
         if(checkAbsLimit != null && checkAbsLimit.equals("true")) {
            result.append("\nvar isAllTabDisabled = ");
            result.append(userCount >= absLimit);
            result.append(";");
         }   
         return result.toString();
      }
      catch (TimeoutException e)
      {
         // default the query results
         return "var isFilterTab = true;"
               + " var isAllTabDisabled = false;";
      }
   }
}
