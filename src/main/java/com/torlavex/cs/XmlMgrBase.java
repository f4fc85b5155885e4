package com.torlavex.cs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import com.torlavex.cs.util.PTError;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM helpers shared by the XML managers: loading documents, finding elements and reading their
 * text, and writing tags. In the API's XML an "object" is an element holding other elements and an
 * "attribute" is an element holding a text value.
 */
public class XmlMgrBase
{
    private static final Logger log = Logger.getLogger(XmlMgrBase.class);

    private static final String XML_VERSION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * The document loaded last by LoadXMLDocument.
     */
    private Document document;

    public Document getDocument()
    {
        return document;
    }

    /**
     * Loads an XML file and keeps it as this manager's document. On failure the error is set and
     * null returned.
     */
    public Document LoadXMLDocument(File file, PTError error)
    {
        try
        {
            document = loadDocument(file);
        }
        catch (XmlException e)
        {
            log.info("Unable to load " + file + ": " + e.getMessage());
            error.setGeneralError(e.getMessage());
            document = null;
        }
        return document;
    }

    /**
     * Loads XML text, or, when the source does not start with markup, the file it names.
     */
    public Document LoadXMLDocument(String source, PTError error)
    {
        if (!source.trim().startsWith("<"))
        {
            return LoadXMLDocument(new File(source), error);
        }
        try
        {
            document = loadDocument(source);
        }
        catch (XmlException e)
        {
            log.info("Unable to parse XML: " + e.getMessage());
            error.setGeneralError(e.getMessage());
            document = null;
        }
        return document;
    }

    /**
     * Copies the XML file at the source path to the target path.
     */
    public void writeDocument(String sourcePath, String targetPath) throws FileNotFoundException, IOException
    {
        InputStream in = new FileInputStream(sourcePath);
        try
        {
            OutputStream out = new FileOutputStream(targetPath);
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Value of the attribute element named attrName among the node's children; "" when it is
     * absent. The parent name only labels the search in the log.
     */
    public String getNodeAttribute(Node node, String attrName, String parentName)
    {
        if (node == null)
        {
            return "";
        }
        String value = GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(), attrName, parentName));
        return value == null ? "" : value;
    }

    public Node[] nodeListToArray(NodeList list)
    {
        Node[] nodes = new Node[list.getLength()];
        for (int i = 0; i < nodes.length; i++)
        {
            nodes[i] = list.item(i);
        }
        return nodes;
    }

    /**
     * The XML declaration that starts every XML response.
     */
    public static String GetXMLVersion()
    {
        return XML_VERSION;
    }

    public static String makeBeginTag(String name)
    {
        return "<" + name + ">";
    }

    public static String makeEndTag(String name)
    {
        return "</" + name + ">";
    }

    /**
     * One element holding the value. With escape set, markup characters of the value are written
     * as entities; with asciiEncode set, characters above 127 are written as character
     * references.
     */
    public static String makeSimpleElement(String name, String value, boolean escape, boolean asciiEncode)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(makeBeginTag(name));
        if (value != null)
        {
            for (int i = 0; i < value.length(); i++)
            {
                char c = value.charAt(i);
                if (escape && c == '&')
                    sb.append("&amp;");
                else if (escape && c == '<')
                    sb.append("&lt;");
                else if (escape && c == '>')
                    sb.append("&gt;");
                else if (escape && c == '"')
                    sb.append("&quot;");
                else if (escape && c == '\'')
                    sb.append("&apos;");
                else if (asciiEncode && c > 127)
                {
                    int cp = value.codePointAt(i); // a surrogate pair is one character
                    sb.append("&#").append(cp).append(';');
                    i += Character.charCount(cp) - 1;
                }
                else
                    sb.append(c);
            }
        }
        sb.append(makeEndTag(name));
        return sb.toString();
    }

    private static DocumentBuilder newBuilder(boolean namespaceAware) throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder();
    }

    private static Document parse(InputStream in, boolean namespaceAware, String source) throws XmlException
    {
        try
        {
            return newBuilder(namespaceAware).parse(in);
        }
        catch (SAXException e)
        {
            log.debug("Unable to parse XML from " + source, e);
            throw new XmlException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new XmlException(e.getMessage(), e);
        }
        catch (ParserConfigurationException e)
        {
            throw new XmlException(e.getMessage(), e);
        }
    }

    /**
     * Parses XML text.
     */
    public static Document loadDocument(String xml) throws XmlException
    {
        try
        {
            return parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), false, "text");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new XmlException(e.getMessage(), e);
        }
    }

    public static Document loadDocument(File file) throws XmlException
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            return parse(in, false, file.getPath());
        }
        catch (IOException e)
        {
            throw new XmlException(e.getMessage(), e);
        }
        finally
        {
            closeQuietly(in);
        }
    }

    public static Document loadDocument(InputStream in) throws XmlException
    {
        return parse(in, false, "stream");
    }

    public static Document loadDocumentNamespaceAware(InputStream in, boolean namespaceAware) throws XmlException
    {
        return parse(in, namespaceAware, "stream");
    }

    private static void closeQuietly(InputStream in)
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                log.debug("close failed", e);
            }
        }
    }

    /**
     * First element with the name below the node (at any depth), or null.
     */
    public static Element getElementByTagName(Node node, String name)
    {
        NodeList list = (node instanceof Document) ? ((Document) node).getElementsByTagName(name)
            : ((Element) node).getElementsByTagName(name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    public static Element getFirstElementByTagNameNS(Element element, String namespaceUri, String localName)
    {
        NodeList list = element.getElementsByTagNameNS(namespaceUri, localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /**
     * First direct child element with the name, or null.
     */
    public static Element getChildElementByTagName(Node node, String name)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
            {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * The direct child elements with the name; "*" takes every child element.
     */
    public static NodeList getChildElementsByTagName(Node node, String name)
    {
        final List<Node> found = new ArrayList<Node>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && ("*".equals(name) || child.getNodeName().equals(name)))
            {
                found.add(child);
            }
        }
        return new NodeList()
        {
            public Node item(int index)
            {
                return index >= 0 && index < found.size() ? found.get(index) : null;
            }

            public int getLength()
            {
                return found.size();
            }
        };
    }

    /**
     * Text of the first direct child element with the name, trimmed; null if there is none.
     */
    public static String getChildElementValue(Node node, String name)
    {
        return getElementValue(getChildElementByTagName(node, name), true);
    }

    public static String getElementValue(Node element)
    {
        return getElementValue(element, true);
    }

    /**
     * The text content of the element, trimmed if asked; null for no element.
     */
    public static String getElementValue(Node element, boolean trim)
    {
        if (element == null)
        {
            return null;
        }
        String value = element.getTextContent();
        if (value == null)
        {
            return "";
        }
        return trim ? value.trim() : value;
    }

    /**
     * From the node on along its siblings, the first element with the name, or null. The parent
     * name only labels the search in the log.
     */
    public static Node GetFirstObjectNodeByName(Node node, String name, String parentName)
    {
        for (Node n = node; n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
            {
                return n;
            }
        }
        if (log.isDebugEnabled())
        {
            log.debug("No " + name + " in " + parentName);
        }
        return null;
    }

    /**
     * The next sibling element with the name, or null.
     */
    public static Node GetNextObjectNodeByName(Node node, String name)
    {
        return node == null ? null : GetFirstObjectNodeByName(node.getNextSibling(), name, name);
    }

    public static Node GetFirstAttributeNodeByName(Node node, String name, String parentName)
    {
        return GetFirstObjectNodeByName(node, name, parentName);
    }

    /**
     * The text value of an attribute element ("" when it is empty), or null for no node.
     */
    public static String GetAttributeNodeValue(Node node)
    {
        if (node == null)
        {
            return null;
        }
        String value = node.getTextContent();
        return value == null ? "" : value;
    }
}
