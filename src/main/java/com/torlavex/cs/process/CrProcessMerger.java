/*
 * Merge parses both files from the CR process directory and copies chosen children of the second
 * root into the first document's DOM. It then writes the first document, indented, to the merged
 * file. mergeChildren does the copying, child finds the first direct element child with a given
 * tag, and name gives the trimmed NAME text that decides whether an element is already present. A
 * parse failure throws out of Merge before anything is written.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Merges two CR process files of the CR process directory into a new one: the first file is
 * kept whole, and the source attributes, web roles and lifecycles of the second whose NAME the
 * first lacks are added to it.
 */
public class CrProcessMerger
{
    private static final Logger log = Logger.getLogger(CrProcessMerger.class);

    public void Merge(String firstFile, String secondFile, String mergedFile, PTError error) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document first = factory.newDocumentBuilder().parse(new File(PTUtility.getCRProcessDir() + firstFile));
        Document second = factory.newDocumentBuilder().parse(new File(PTUtility.getCRProcessDir() + secondFile));
        Element target = first.getDocumentElement();
        Element source = second.getDocumentElement();

        // If either document lacks SOURCE_ATTRIBUTES or WEB_ROLES, child returns null and
        // mergeChildren leaves that section unchanged.
        mergeChildren(first, child(target, "SOURCE_ATTRIBUTES"), child(source, "SOURCE_ATTRIBUTES"), "ATTRIBUTE");
        mergeChildren(first, child(target, "WEB_ROLES"), child(source, "WEB_ROLES"), "ROLE");
        // LIFE_CYCLE elements sit directly under the roots, so the roots themselves are passed.
        mergeChildren(first, target, source, "LIFE_CYCLE");

        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(first), new StreamResult(new File(PTUtility.getCRProcessDir() + mergedFile)));
        log.info("Merged " + firstFile + " and " + secondFile + " into " + mergedFile);
    }

    private static void mergeChildren(Document doc, Element into, Element from, String tag)
    {
        if (into == null || from == null) return;
        for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE || !tag.equals(n.getNodeName())) continue;
            String name = name(n);
            boolean present = false;
            // This scan also sees nodes appended earlier in this loop, so a NAME repeated in the
            // second file is added only once. Elements without NAME all count as "", so at most
            // one of them is added.
            for (Node m = into.getFirstChild(); m != null; m = m.getNextSibling())
            {
                if (m.getNodeType() == Node.ELEMENT_NODE && tag.equals(m.getNodeName()) && name.equals(name(m))) present = true;
            }
            // importNode with deep=true copies the subtree into the first document, since a node
            // owned by the second document cannot be appended there.
            if (!present) into.appendChild(doc.importNode(n, true));
        }
    }

    private static Element child(Node parent, String tag)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) return (Element) n;
        }
        return null;
    }

    private static String name(Node n)
    {
        Element e = child(n, "NAME");
        // A NAME of " Status " gives "Status".
        return e == null ? "" : e.getTextContent().trim();
    }
}
