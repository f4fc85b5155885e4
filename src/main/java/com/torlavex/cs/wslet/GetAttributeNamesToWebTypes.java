package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTUtility;

import java.util.Map;
import java.util.Set;

/**
 * 
 * Wslet that returns a JSON map of attribute api names to web types. 
 * 
 *<p>
 * Usage Note: the web types are derived from the data type of each
 * configured attribute; attributes whose data type has no control type
 * are left out of the map.
 *
 */
@Version("%full_filespec: GetAttributeNamesToWebTypes.java,1:java:W#1 %")
public class GetAttributeNamesToWebTypes extends Wslet {
  @SuppressWarnings("unchecked")
  @Override
    protected String doRun() throws WsletException {
      JSONObject result = new JSONObject();
      Map<String,ConfigEntry> attrCfg = PTUtility.getSystemData().GetAttrSection();
      // The raw key set is cast to strings. Only attributes configured in the attribute section
      // appear.
      for (String attributeName : attrCfg.keySet()) {
        ConfigEntry entry = attrCfg.get(attributeName);
        String webType = null;
        try {
          webType = PTUtility.getControlType(entry.GetDataType());
          // The entry is added only after getControlType succeeds, so the map never holds a null
          // web type.
          result.put(attributeName, webType);
        } catch (NoSuchFieldException ignored) {  } // Unmapped type - skip
      }
      return result.toString();
    }
}
