/*
 * Renders a folder as an Atom feed whose entries are the folder's members. sendFolder opens the
 * Atom document with the prefixes declared in XmlResourceWriter and writes the feed header through
 * startFolderAtomFeed. It then writes one entry per member, with content from folderMember. It
 * closes the feed before the document, so the default Atom prefix ends ahead of the others.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.RestFolderMember;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@Version("%full_filespec: XmlFolderWriter.java,3:java:W#1 %")
public class XmlFolderWriter extends XmlResourceWriter {
    
    /**
     * Writes the response page. 
     *
     * @param restCall the rest service call.
     * @param title  The folder title.
     * @param members the folder members.
     */
    public void sendFolder(RestCall restCall, String title, List<RestFolderMember> members) throws IOException{
        try {
            TransformerHandler handler = openAtomDocument(restCall);
            
            // One timestamp is taken and reused for the feed's updated element and every entry's,
            // so all of them carry the same instant.
            Date aFewSecondsAgo = new Date();
            startFolderAtomFeed(handler, restCall, aFewSecondsAgo, title);

            for (RestFolderMember member : members) {
                startAtomEntry(handler);
                atomTitle(handler, member.label());
                atomLink(handler, "alternate", member.url().toString());
                // The member URL serves as both the alternate link and the entry id.
                atomId(handler, member.url().toString());
                atomUpdated(handler, aFewSecondsAgo);
                atomAuthor(handler, PTUtility.getStringProvider().getResourceString("productName"));
                startAtomContent(handler);
                folderMember(handler, member);
                endAtomContent(handler);
                endAtomEntry(handler);
            }

            endAtomFeed(handler);
            closeAtomDocument(handler);

        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones such as SAXException are
            // wrapped in an IOException to fit the declared signature.
            if(e instanceof RuntimeException){
                throw (RuntimeException)e;
            }else{
                throw new IOException("Failed to convert the CR XML.", e);
            }
        } 
    }
    
    private void folderMember(TransformerHandler handler, RestFolderMember member) throws SAXException{
        String tag = member.tag();
        Attributes att = createSingleAttribute(handler, "rdf:about", member.url().toString());
        // The element name comes from member.tag() in the change namespace; the element carries
        // rdf:about set to the member URL and contains a dc:title holding the label.
        startElement(handler, "http://www.ibm.com/xmlns/prod/rational/change/1.0/", tag, att);
        simpleElement(handler, "dc:title", member.label());
        endElement(handler, "http://www.ibm.com/xmlns/prod/rational/change/1.0/", tag);
    }
    
    /**
     * Unlike startCrAtomFeed, the folder feed carries no paging attributes and no next or previous
     * links; its id and self link are both the request URI.
     */
    private void startFolderAtomFeed(TransformerHandler handler, RestCall restCall, Date aFewSecondsAgo,
            String folderName) throws SAXException {
        String requestForThisPage = restCall.getRequestUri();
        
        handler.startPrefixMapping("", "http://www.w3.org/2005/Atom");
        startElement(handler, "http://www.w3.org/2005/Atom", "feed");

        atomTitle(handler, folderName);
        atomId(handler, requestForThisPage);
        atomAuthor(handler, restCall);
        atomLink(handler, "self", requestForThisPage);
        atomUpdated(handler, aFewSecondsAgo);

    }
    
}
