/*
 * Represents one OSLC change request with a fixed resource name and type. It holds a namespace
 * list that query results reuse, and it keeps the CR's label apart from its URI. RestApi2 fills it
 * in steps through addLinks, addAttribute and addCollRef.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

@Version("%full_filespec: RestCr.java,7:java:W#3 %")
public class RestCr extends GenericRestResource
{
    public static final String NAME  = "oslc_cm:ChangeRequest";
    public static final String TYPE  = "http://open-services.net/ns/cm#ChangeRequest";
    /**
     * The change prefix covers properties specific to this product, such as change:changeRequest.
     */
    public static final List<NameSpace> NAMESPACES = Arrays.asList(
        NameSpace.DC_NAMESPACE,
        NameSpace.FOAF_NAMESPACE,
        NameSpace.OSLC_NAMESPACE,
        NameSpace.OSLC_CM_2_NAMESPACE,
        NameSpace.RDF_NAMESPACE,
        new NameSpace("change", "http://www.ibm.com/xmlns/prod/rational/change/1.0/"));

    /**
     * The CR identifier, which RestApi2 matches against problem_number and uses to fetch links and
     * tasks.
     */
    private final String label;

    public RestCr(URI uri, List<? extends RestProperty> properties, String label)
    {
        super(NAME,  uri.toString(), TYPE, properties);
        this.label = label;
    }

    public String label()
    {
        return label;
    }

    @Override
    public List<NameSpace> getNamespaces()
    {
        return NAMESPACES;
    }

    public void addLinks(List<LinkProperty> linkProps)
    {
        // Each link's resource is stored as a property under the link's name; an empty list adds
        // nothing.
        for (LinkProperty prop : linkProps) {
            addProperty(prop.name(), prop.getRestResource());
        }
    }

    public void addAttribute(AttributeProperty attributeProperty)
    {
        super.addProperty(attributeProperty);
    }

    /**
     * Returns this so calls can be chained.
     */
    public GenericRestResource addCollRef(CollRefProperty collectionReference)
    {
        super.addProperty(collectionReference);
        return this;
    }
}
