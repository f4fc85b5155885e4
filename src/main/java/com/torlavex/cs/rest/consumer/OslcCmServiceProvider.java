/*
 * Discovers the change-management services a remote provider offers, using two OAuth-signed GETs
 * made for one user. The first fetches the root services document and reads the rdf:resource of
 * its oslc_cm:cmServiceProviders element as the catalog URI. The second fetches that catalog and
 * turns each discovered entry into an OslcCmServiceByProvider that holds only a name and a URI.
 * Results collect in the services list, which services() fills on first use. A
 * NoAccessTokenException is rethrown; any other exception is logged and leaves the list as far as
 * it got.
 */
package com.torlavex.cs.rest.consumer;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.oauth.NoAccessTokenException;
import com.torlavex.cs.oauth.OAuthFriend;
import com.torlavex.cs.oauth.OAuthHttpRequester;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ServiceLocator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Version("%full_filespec: OslcCmServiceProvider.java,1:java:W#1 %")
public class OslcCmServiceProvider {
	
	private static final Logger log = Logger.getLogger(OslcCmServiceProvider.class);
	
	private String									providerName		=		null;
	private String									rootServiceUrl			=		null;	
	private String									cmServiceUri			=		null;
	private String									OAuthServiceProvider	=		null;
	private UserInfo								user					= 		null;
	private OAuthFriend								friend					= 		null;
	private List<OslcCmServiceByProvider>			services				= 		null;
	/**
	 * Taken from the service locator once per instance, when the object is built.
	 */
	private OAuthHttpRequester						request					=		ServiceLocator.oauthHttpRequester();
	
	/**
	 * The friend is resolved from the root URL by non-exact match; a malformed URL leaves friend
	 * null instead of failing construction.
	 */
	public OslcCmServiceProvider(String provName, String rootServUrl, UserInfo user){
		this.providerName = provName;
		this.rootServiceUrl = rootServUrl;
		this.OAuthServiceProvider = null;
		this.cmServiceUri = null;
		this.user = user;
		this.services = new ArrayList<OslcCmServiceByProvider>();
		try {
			this.friend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(new URI(this.rootServiceUrl));
		} catch (URISyntaxException e) {
			this.friend = null;
		}		
	}
	/**
	 * Lets package code supply the friend directly and skips the lookup.
	 */
	OslcCmServiceProvider(String provName, String rootServUrl, OAuthFriend friend, UserInfo user){
		this.providerName = provName;
		this.rootServiceUrl = rootServUrl;
		this.OAuthServiceProvider = null;
		this.cmServiceUri = null;
		this.user = user;
		this.friend = friend;
		this.services = new ArrayList<OslcCmServiceByProvider>();
	}
		
	/**
	 * The list counts as cached only when it is non-empty, so a provider that yields no services
	 * is queried again on every call.
	 */
	public List<OslcCmServiceByProvider>  services(){
		
		if( !services.isEmpty() )
			return services;
		
		prepareServices();
		
		return services;
		
	}
	
	/**
	 * Each call appends to services without clearing it, so a direct call after services() has
	 * filled the list adds a second copy of every entry.
	 */
	public void prepareServices()
	{
		try
		{
			getServiceCatalogByThisProvider( this.getCmServiceUri() );			
		}
		catch (NoAccessTokenException e) 
		{
			throw e;
		}
		catch (Exception e)
		{
			log.error( e.getMessage() );
		}					
	}
	
	/**
	 * Returns null on any failure other than a missing token, and that null is then used as the
	 * catalog URI.
	 */
	private URI getCmServiceUri()
	{
		Map<String,String> reqHeaders	=	new HashMap<String,String>();		
		try
		{
			URI rootServiceUri	=	new URI(rootServiceUrl);
			reqHeaders.put("Accept", "application/x-oslc-cm-change-request+xml");
			Document doc = XmlMgrBase.loadDocument(request.doGetForFriend( user, friend, rootServiceUri, reqHeaders ).getBody());
			String uri = XmlMgrBase.getChildElementByTagName(doc.getDocumentElement(), "oslc_cm:cmServiceProviders").getAttribute("rdf:resource");
		
			return new URI(uri);
		}
		catch (NoAccessTokenException e) 
		{
			
			throw e;
		}
		catch( Exception e )
		{
			log.error( e.getMessage() );
			return null;
		}
	}

	private List<OslcCmServiceByProvider> getServiceCatalogByThisProvider(URI cmServiceUri)
	{
		Map<String,String>				reqHeaders		=	new HashMap<String,String>();
		System.out.println("Service URI -> "+cmServiceUri);
		try {

			reqHeaders.put("Accept", "application/xml,application/rdf+xml");

			Document doc = XmlMgrBase.loadDocument( request.doGetForFriend(user, friend, cmServiceUri, reqHeaders).getBody() );
			Node node =  doc.getDocumentElement().getFirstChild();
			
			// Prefix bound to the discovery namespace on the root element. It is null when that
			// namespace is unbound or is the default namespace. For example, xmlns:disc gives
			// disc, and entries are then matched as disc:entry.
			String prefix =getNameSpacePrefix(doc, "http://open-services.net/xmlns/discovery/1.0/");
			while (node != null){
				System.out.println("NODE -- > "+node.getNodeName());
				// Text and other non-element siblings are skipped.
				if (node.getNodeType() == Node.ELEMENT_NODE){
					String myNode=node.getNodeName();
					String entryTag=createNodeNameWithPrefixIfAvailable(prefix,"entry");
					// Names are compared case-insensitively. When a top-level child is itself an
					// entry, each of its child elements becomes one service, filled from that
					// element's own dc:title and services children.
					if(entryTag.equalsIgnoreCase(myNode)){
						NodeList childNodes =XmlMgrBase.getChildElementsByTagName(node, "*");
					
						for(int k=0; k< childNodes.getLength(); k++)
						{
							Node newNode =childNodes.item(k);
							NodeList childnodesList =newNode.getChildNodes();
							OslcCmServiceByProvider service = new OslcCmServiceByProvider();
							for(int j=0; j< childnodesList.getLength(); j++)
							{
								// Title
								if(childnodesList.item(j).getNodeName().equalsIgnoreCase("dc:title"))
								{
									// The title name is fixed as dc:title whatever the discovery
									// prefix is, while the services name takes the prefix.
									service.setServiceName(XmlMgrBase.GetAttributeNodeValue(childnodesList.item(j)));
								}
								else
								{
									if(	createNodeNameWithPrefixIfAvailable(prefix,"services").equalsIgnoreCase(childnodesList.item(j).getNodeName()))
									{
										// Only rdf:resource is read; the URI stays null if no
										// services child matches.
										String info =childnodesList.item(j).getAttributes().getNamedItem("rdf:resource").getNodeValue();
										service.setServiceUri(info);
									}
									
								}
							}
							this.services.add(service);
						}
					}else{
						// Only the first entry nested below this node is used
						NodeList entryList=XmlMgrBase.getChildElementsByTagName(node, entryTag);
						if(entryList.getLength() > 0){
							// Here the fields come from the entry's own children, one level higher
							// than in the branch above.
							NodeList childnodesList =entryList.item(0).getChildNodes();
							OslcCmServiceByProvider service = new OslcCmServiceByProvider();
							for(int j=0; j< childnodesList.getLength(); j++)
							{
								// Title
								if(childnodesList.item(j).getNodeName().equalsIgnoreCase("dc:title"))
								{
									service.setServiceName(XmlMgrBase.GetAttributeNodeValue(childnodesList.item(j)));
								}
								else
								{
									if(	createNodeNameWithPrefixIfAvailable(prefix,"services").equalsIgnoreCase(childnodesList.item(j).getNodeName()))
									{
										String info =childnodesList.item(j).getAttributes().getNamedItem("rdf:resource").getNodeValue();
										service.setServiceUri(info);
									}
									
								}
							}
							this.services.add(service);
						}
						
					}
				}
				node = node.getNextSibling();
			}
		} catch (NoAccessTokenException e) {
			throw e;
		} catch (Exception e) {
		
			log.error(e.getMessage(),e);
		}
		return services;
	}

	/**
	 * The first root attribute whose value equals the namespace URI, ignoring case, decides the
	 * result, and its prefix is the text after the first colon of its name. An unprefixed xmlns
	 * match, or no match, gives null.
	 */
	private String getNameSpacePrefix(Document serviceCatalog, String WebAddressStartWith) {
		
		NamedNodeMap nMap =serviceCatalog.getDocumentElement().getAttributes();
		int lengthofList=nMap.getLength();
		String outputString=null;
		for(int i=0; i<lengthofList; i++){
			String retrivedValue=nMap.item(i).getNodeValue();
			if(WebAddressStartWith.equalsIgnoreCase(retrivedValue)){
				String wholestring=nMap.item(i).getNodeName();
				
				if(wholestring.indexOf(":") != -1)
				{
					outputString= wholestring.substring(wholestring.indexOf(":")+1, wholestring.length());
				}
				break;
			}
		}
		return outputString;
	}
	/**
	 * For example, prefix disc and name entry give disc:entry; a null prefix returns the bare
	 * name.
	 */
	private String createNodeNameWithPrefixIfAvailable(String prefix,String mystring){
		String output=mystring;
		if(prefix!= null)
		{
			output =prefix +":"+ mystring;
		}
		return output;
	}
}
