/*
 * Builds the OSLC service provider for one role in one database, placed at the role's REST URL and
 * labelled by the role name. The constructor sets the title and publisher, a details link to the
 * server base URL, the change and oslc_cm prefixes, a whoami link for the same database and role,
 * and a single change-management service for the user.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.resources.PrefixDefinition;
import com.ibm.rational.oslc2.resources.ServiceProvider;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.util.List;

@Version("%full_filespec: RoleProvider.java,5:java:W#1 %")
public class RoleProvider extends ServiceProvider {
  public RoleProvider(String username, String dbName, String roleName, String title)
      throws RestException {
    super(RestUrls.forRole(dbName, roleName).toString());
    setLabel(roleName);
    setTitle(title);
    setPublisher(new ChangePublisher());
    addDetails(GenericRestResource.createReferenceResource(PTUtility.getBaseUrl()));
    addPrefixDefinition(new PrefixDefinition("change", "http://www.ibm.com/xmlns/prod/rational/change/2.0/"));
    addPrefixDefinition(new PrefixDefinition("oslc_cm", "http://open-services.net/ns/cm#"));
    // The oslc_cmx prefix of this property is declared by getNamespaces below, not by a prefix
    // definition.
    addProperty("oslc_cmx:whoami",
        GenericRestResource.createReferenceResource(RestUrls.forWhoami(dbName, roleName).toString()));
    addService(new OslcCmService(username, dbName, roleName));
  }

  @Override
  public List<NameSpace> getNamespaces() {
    // Adds oslc_cmx to a list built from the inherited namespaces so that the whoami property can
    // be written with its prefix.
    final List<NameSpace> namespaces = Generic.arrayList(super.getNamespaces());
    namespaces.add(new NameSpace("oslc_cmx", "http://open-services.net/ns/cm-x#"));
    return namespaces;
  }
}
