/*
 * Reads a JSON change request body and returns either the links held by one property or a
 * ModifiedRestCr of form data plus link data. Each top-level key is renamed through
 * RenameProperties.V1 and looked up as an attribute of the given CrProcess. Relationship and
 * remote-link attributes go through extractLinks, and the rest become form attributes through the
 * RestConverter passed to the constructor. Any IOException is logged and rethrown as a
 * RestException with status 400.
 */
package com.torlavex.cs.rest;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Version("%full_filespec: JsonResourceReader.java,12.1.3:java:W#1 %")
public class JsonResourceReader implements ResourceReader {

  private static final Logger log = Logger.getLogger(JsonResourceReader.class);

  /**
   * Turns each simple key and value into a form attribute in buildSingleCrForm.
   */
  private final RestConverter restConverter;

  public JsonResourceReader(RestConverter restConverter) {
    this.restConverter = restConverter;
  }

  private static List<Link> extractLinks(String propertyName, Object value) throws IOException {
    List links;
    @SuppressWarnings({ "unchecked", "rawtypes" })
    List<JSONObject> jsonLinks =  (value instanceof JSONArray)
      ? (JSONArray) value
      : (List) Generic.arrayList(value);
    links = Generic.arrayList(jsonLinks.size());
    for (JSONObject ln : jsonLinks ) {
      String link = (String) ln.get("rdf:resource");
      if (link == null) {
        // A link with no rdf:resource is rejected, and the message names the property so the
        // resulting 400 points at it.
        throw new IOException(StringBundle.forName("52_patch").getResourceString("linkXMissingResource", propertyName));
      }
      URI uri;
      try {
        uri = URI.create(link);
      }
      catch (IllegalArgumentException ex) {
        // Wrapped so that an unparsable URI reaches the callers' IOException handler and becomes a
        // 400 instead of escaping as a runtime exception.
        throw new IOException(ex);
      }
      links.add( new Link(uri, (String) ln.get("oslc_cm:label")));
    }
    return links;
  }
  
  /* (non-Javadoc)
  /* @see com.torlavex.cs.rest.ResourceReader#buildLinks(java.io.Reader, java.lang.String)
   */
  @Override
  public List<Link> buildLinks(Reader reader, String linkProperty) throws RestException {
    try {
      JSONObject oslcCrJson = JSONObject.parse(reader);
      Object linkValue = oslcCrJson.get(linkProperty);
      if (linkValue == null) {
        // A property that is absent, or that holds JSON null, counts as malformed input rather
        // than an empty list.
        throw new IOException(StringBundle.forName("52_patch").getResourceString("missingExpectedLinkX", linkProperty));
      }
      return extractLinks(linkProperty, linkValue);
    }
    catch (IOException ex) {
      log.warn("Malformed JSON create request", ex);
      throw new RestException(HttpServletResponse.SC_BAD_REQUEST, ex);
    }
  }

  @Override
  public ModifiedRestCr buildSingleCrForm(Reader reader, CrProcess process) throws RestException {
    FormData crFormData;
    try {
      crFormData = new FormData();
      Map<String, List<Link>> linkData = Generic.hashMap();
      JSONObject oslcCrJson = JSONObject.parse(reader);
      @SuppressWarnings({ "rawtypes", "unchecked" }) Set<Map.Entry<String, Object>> crEntries = oslcCrJson.entrySet();
      for (Map.Entry<String, Object> entry : crEntries) {
        String key = entry.getKey();
        // JSON keys carry REST property names, so each key is renamed before the process is asked
        // for its definition.
        AttributeDefinition attrDef = process.getAttributeDef(RenameProperties.V1.toSynergy(key));
        if (PropertySifter.isPrivateAttributeDef(attrDef)) { // make sure caller is not trying to write internal attributes
          throw new RestException(HttpServletResponse.SC_FORBIDDEN, StringBundle.forName("52_patch").getResourceString("reservedPropertyX", key));
        }
        // This branch is reached only after the private check, so a reserved link attribute is
        // refused with 403 before its value is parsed.
        if (attrDef.isRelationship() || attrDef.isRemoteLink()) {
          linkData.put(key, extractLinks(key, oslcCrJson.get(key)));
        }
        else { /* "simple" case */
          // A non-link attribute takes a single value, so an array is refused with 400 rather than
          // flattened.
          if (entry.getValue() instanceof JSONArray) {
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, StringBundle.forName("52_patch").getResourceString("unsupportedMultiValueAttribute"));
          }
          // A JSON null clears the value, as an empty one does.
          String value = entry.getValue() == null ? "" : entry.getValue().toString(); 
          crFormData.addAttribute(restConverter.asFormAttribute(key, value, process));
        }
      }
      return new ModifiedRestCr(crFormData, linkData);
    }
    catch (IOException ex) {
      log.warn("Malformed JSON create request", ex);
      throw new RestException(HttpServletResponse.SC_BAD_REQUEST, ex);
    }
  }

  private static final String[] TYPES = { 
    "application/x-oslc-cm-change-request+json", 
    "application/x-oslc-cm-changerequest+json",
    "application/json",
    "text/json"
  };
  @Override
  public String[] getContentTypes() {
    return TYPES;
  }

  /**
   * Accepts every request, whatever its contents.
   */
  @Override
  public boolean supports(RestCall request) throws RestException {
    return true;
  }

}
