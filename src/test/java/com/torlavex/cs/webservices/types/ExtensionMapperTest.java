/*
 * Feeds XML through a StAX reader to ExtensionMapper.getTypeObject. A ChangeRequest in the
 * service's type namespace must come back with its crid and its string and boolean attributes. The
 * same type name asked for under another namespace URI must be refused with an ADBException that
 * names both.
 */
package com.torlavex.cs.webservices.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.ADBException;
import org.junit.Test;

/** SOAP payloads read through the type mapper into the service's beans. */
public class ExtensionMapperTest
{
    private static final String NS = "http://www.torlavex.com/change/types";

    /**
     * A new StAX reader starts at the document start; nextTag moves it to the root start element,
     * where getTypeObject is handed the reader.
     */
    private static XMLStreamReader reader(String xml) throws Exception
    {
        XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
        r.nextTag();
        return r;
    }

    @Test
    public void changeRequestWithAttributesIsRead() throws Exception
    {
        // The root element is named cr, yet a ChangeRequest comes back, so the type is chosen by
        // the name argument and not by the element name.
        ChangeRequest cr = (ChangeRequest) ExtensionMapper.getTypeObject(NS, "ChangeRequest", reader(
            "<cr xmlns='" + NS + "'><crid>12</crid><attributes>"
            + "<attribute><name>crstatus</name><stringValue>entered</stringValue></attribute>"
            + "<attribute><name>severity_ok</name><booleanValue>true</booleanValue></attribute>"
            + "</attributes></cr>"));
        assertEquals("12", cr.getCrid());
        Attribute[] attrs = cr.getAttributes().getAttribute();
        assertEquals("entered", attrs[0].getStringValue());
        // booleanValue text "true" is read as the Boolean object TRUE.
        assertEquals(Boolean.TRUE, attrs[1].getBooleanValue());
    }

    @Test
    public void typeOfAnotherNamespaceIsRefused() throws Exception
    {
        try
        {
            ExtensionMapper.getTypeObject("urn:other", "ChangeRequest", reader("<cr/>"));
            fail("mapped a foreign type");
        }
        catch (ADBException e)
        {
            // The message gives the namespace and then the type name, separated by one space.
            assertEquals("Unsupported type urn:other ChangeRequest", e.getMessage());
        }
    }
}
