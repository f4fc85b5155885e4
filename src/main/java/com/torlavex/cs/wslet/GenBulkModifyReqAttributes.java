/*
 * Builds a JSON array of {name, label} objects for the entries in the global attributeNames list
 * that the process security marks as required, keeping the list's order. Each label is the alias
 * from that attribute's configuration entry.
 */
package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.List;

/**
 * WSLET Output a JSON list of the names and labels of the required attributes
 * among the global parameter <code>attributeNames</code>.
 */
@Version("%full_filespec: GenBulkModifyReqAttributes.java,1:java:W#1 %")
public class GenBulkModifyReqAttributes extends Wslet {

  @SuppressWarnings("unchecked")
  @Override
    protected String doRun() throws WsletException {
        // Precondition: attributeNames must be set, because a null list makes the loop throw a
        // NullPointerException.
        List<String> attributeNames =  (List<String>)getGlobalParam("attributeNames");
        CrProcessSecurity sec = PTUtility.getCRProcessSecurity();
        JSONArray result = new JSONArray();
        for (String attributeName : attributeNames) {
            if (sec.isRequiredAttribute(attributeName)) {
                ConfigEntry entry = PTUtility.getSystemData().GetAttributeEntry(attributeName);
                JSONObject nameAlias = new JSONObject();
                nameAlias.put("name", attributeName);
                nameAlias.put("label", entry.GetAlias(null));
                result.add(nameAlias);
            }
        }
        // serialize declares IOException, but doRun may only throw WsletException, so the
        // IOException is rethrown unchecked.
        try {
            return result.serialize();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
