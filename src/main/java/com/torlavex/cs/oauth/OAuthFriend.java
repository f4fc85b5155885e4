/*
 * Holds one friend server's settings as a JAXB-mapped oauth-friend element: the root services URL,
 * display name, consumer key and secret. It turns them into an OAuth consumer on demand.
 * asConsumer fetches the root services document over HTTP, reads the three OAuth endpoint URLs
 * from RDF resource attributes, and caches the built consumer. validate does nothing but that
 * fetch, so it throws ChangeRuntimeException when the server is unreachable, answers with a
 * non-200 status, sends non-XML, or lacks an endpoint. Equality and hashing cover the four
 * settings but not the cached consumer.
 */
package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Configuration entry for an OAuth friend server.
 **/
@Version("%full_filespec: OAuthFriend.java,6:java:W#1 %")
@XmlRootElement(name="oauth-friend")
public class OAuthFriend {

    private static final Logger log = Logger.getLogger(OAuthFriend.class);
    /**
     * Namespace in which the three OAuth URL elements are looked up in the root services document.
     */
    private static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";
    
    private String rootServices;
    private String displayName;
    private String consumerKey;
    private String consumerSecret;    
    /**
     * Cache for asConsumer, volatile so a consumer built by one thread is fully visible to others;
     * two threads calling at once may each fetch and build one, and the last write is kept.
     */
    private volatile OAuthConsumer consumer;
    
    /**
     * Fields are filled through the setters, which skip the absolute-URL check done by the other
     * constructor.
     */
    public OAuthFriend() {
        // Used by JAXB
    }

    /**
     * All four arguments must be non-null or trim throws NullPointerException. The URL check runs
     * on the untrimmed value, so surrounding spaces make new URI throw and the URL is rejected.
     */
    public OAuthFriend(String rootServices, String displayName, String consumerKey, String consumerSecret) {
        ensureValidUrl(rootServices);
        
        this.rootServices = rootServices.trim();
        this.displayName = displayName.trim();
        this.consumerKey = consumerKey.trim();
        this.consumerSecret = consumerSecret.trim();
    }
    
    /**
     * A URI that parses but has no scheme, such as a bare host followed by a path, is relative and
     * rejected; syntax errors become ChangeRuntimeException too.
     */
    private static void ensureValidUrl(String rootServices) {
        try {            
            URI uri = new URI(rootServices);
            if (!uri.isAbsolute()) {
                throw new ChangeRuntimeException("The root services URL must be an absolute URL.");
            }
        } catch (URISyntaxException e) {
            throw new ChangeRuntimeException("The root services URL is not a value URL.");
        }
    }
    
    /**
     * Like the other setters, trims its input and throws NullPointerException on null.
     */
    public void setRootServices(String rootServices) {
        this.rootServices = rootServices.trim();
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName.trim();
    }
    
    @XmlElement(name="key")
    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey.trim();
    }
    
    /**
     * The "secret" element passes through EncryptionAdapter when marshalling and unmarshalling;
     * this field holds the unmarshalled side of that adapter.
     */
    @XmlElement(name="secret")
    @XmlJavaTypeAdapter(value=EncryptionAdapter.class)
    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret.trim();
    }

    @XmlElement(name="root-services")
    public String getRootServices() {
        return rootServices;
    }

    @XmlElement(name="name")
    public String getDisplayName() {
        // With no display name, the host of the root services URL is used. Because JAXB marshals
        // through this getter, that host is written out as the name, so after a save and reload
        // the name is explicit.
        return displayName != null ? displayName : URI.create(rootServices).getHost(); 
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }
    
    /**
     * Returns the cached consumer if set; otherwise it makes a network call that can throw
     * ChangeRuntimeException. A failed fetch caches nothing, so the next call tries again.
     */
    public OAuthConsumer asConsumer() {
        if (consumer != null) {
            return consumer;
        }
        

        OAuthServiceProvider serviceProvider = getOAuthUrlsFromRootServices(URI.create(rootServices));
        // The callback URL is passed as null; key and secret come from this entry.
        OAuthConsumer consumer = new OAuthConsumer(null, consumerKey, consumerSecret, serviceProvider);
        this.consumer = consumer;
        return consumer;
    }
    
    /**
     * Run only for its exceptions: a reachable root services document with all three OAuth URLs
     * passes, and the consumer it builds stays cached.
     */
    public void validate() {
        asConsumer();
    }

    /**
     * Given a root services document, retrieve the value of the rdf resource attribute on the element
     * having the given tag name.
     */
    private static String getRdfResourceByTagNameNs(Element rootServices, String namespace, String tagName) {
        // Only the first matching element in the namespace is used; later duplicates are ignored.
        Element urlNode = XmlMgrBase.getFirstElementByTagNameNS(rootServices,
                                                           namespace, 
                                                           tagName);
        if (urlNode == null) {
            return null;
        } else {
            String url = urlNode.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
            // DOM returns an empty string for a missing attribute, so both absent and empty map to
            // null and callers test just one case.
            return url.isEmpty() ? null : url;
        }
    }
    
    /**
     * Retrieve the value of the OAuth target URLs from a root services document.
     */
    private static OAuthServiceProvider getOAuthUrlsFromRootServices(URI rootServices) {
        // Asks for RDF or plain XML first, with any type accepted as a last resort.
        GetMethod method = new GetMethod(rootServices.toString());
        method.addRequestHeader("Accept", "application/rdf+xml; application/xml; */*");
        // A fresh HttpClient is made for each fetch. The finally block further down does not cover
        // this try, so each catch releases the connection itself before throwing.
        try {
            HttpClient httpClient = new HttpClient();
            httpClient.executeMethod(method);
        } catch (SSLHandshakeException ex) {
            method.releaseConnection();
            throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString("untrustedCertificate"));
        } catch (Exception ex) {
            method.releaseConnection();
            throw new ChangeRuntimeException("The root services URL is not accessible. " + ex.getMessage());
        }
        
        // 404 gets its own message. Other non-200 statuses log the status line at debug level and
        // the body at trace before the connection is released.
        if (method.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            method.releaseConnection();
            throw new ChangeRuntimeException("There is no root services document at that URL.");
        } else if (method.getStatusCode() != HttpStatus.SC_OK) {
            log.debug("Returned an error while reading root services: " + method.getStatusLine());
            try {
                log.trace(method.getResponseBodyAsString());
            } catch (IOException ex) {
            }
            method.releaseConnection();
            throw new ChangeRuntimeException("The friend server returned an error while reading the root services URL.");
        }
        
        // From here the finally block releases the connection on every outcome, including the
        // throws inside this try.
        try {
            Header contentTypeHeader = method.getResponseHeader("Content-Type");
            // Any Content-Type containing "xml" passes, for example application/rdf+xml. A missing
            // header is also accepted, while a type such as text/html is rejected.
            if (contentTypeHeader != null && contentTypeHeader.getValue().indexOf("xml") == -1) {
                log.debug("Root services Content-Type: " + contentTypeHeader.getValue());
                throw new ChangeRuntimeException("The root services documentis not in the expected format. It must be XML.");
            }
            Element rootServicesElement = 
                    XmlMgrBase.loadDocumentNamespaceAware(method.getResponseBodyAsStream(), true).getDocumentElement();
            
            String requestTokenUrl = getRdfResourceByTagNameNs(rootServicesElement, JFS, "oauthRequestTokenUrl");
            String userAuthorizationUrl = getRdfResourceByTagNameNs(rootServicesElement, JFS, "oauthUserAuthorizationUrl"); 
            String accessTokenUrl = getRdfResourceByTagNameNs(rootServicesElement, JFS, "oauthAccessTokenUrl");
            // All three endpoints are required; a document that has only some of them is rejected
            // as a whole.
            if (requestTokenUrl == null || userAuthorizationUrl == null || accessTokenUrl == null) {
                throw new ChangeRuntimeException("Root services document is missing the expected OAuth URLS.");
            }
            
            return new OAuthServiceProvider(requestTokenUrl, userAuthorizationUrl, accessTokenUrl);
        } catch (IOException e) {
            log.debug("Error reading root services.", e);
            throw new ChangeRuntimeException("An error occured reading the root services document. " + e.getMessage(), e);
        } catch (XmlException e) {
            log.debug("Error reading root services.", e);
            throw new ChangeRuntimeException("An error occured reading the root services document. " + e.getMessage(), e);
        } finally {
            method.releaseConnection();
        }
        
    }

    /**
     * Built from the same four fields that equals compares; the cached consumer is left out of
     * both, so entries with equal settings hash alike whether or not they have fetched yet.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((consumerKey == null) ? 0 : consumerKey.hashCode());
        result = prime * result + ((consumerSecret == null) ? 0 : consumerSecret.hashCode());
        result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
        result = prime * result + ((rootServices == null) ? 0 : rootServices.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OAuthFriend other = (OAuthFriend) obj;
        if (consumerKey == null) {
            if (other.consumerKey != null)
                return false;
        } else if (!consumerKey.equals(other.consumerKey))
            return false;
        if (consumerSecret == null) {
            if (other.consumerSecret != null)
                return false;
        } else if (!consumerSecret.equals(other.consumerSecret))
            return false;
        if (displayName == null) {
            if (other.displayName != null)
                return false;
        } else if (!displayName.equals(other.displayName))
            return false;
        if (rootServices == null) {
            if (other.rootServices != null)
                return false;
        } else if (!rootServices.equals(other.rootServices))
            return false;
        return true;
    }

    /**
     * The root services URL alone stands for the entry, as in the save-failure and lookup messages
     * built elsewhere from it.
     */
    @Override
    public String toString() {
        return rootServices;
    }
}
