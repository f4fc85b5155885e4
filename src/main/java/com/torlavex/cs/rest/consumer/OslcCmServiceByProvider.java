/*
 * Fetches one change-management service document with an OAuth-signed GET and collects the
 * selection and creation dialogs it declares. getAService looks up the OAuth friend from the root
 * URI, loads the body of serviceUri as XML, and hands the selection-dialog and creation-dialog
 * lists of each oslc_cm:changeRequests child of the root to the two parse methods. Both build
 * Dialog objects from each dialog's child elements and attributes and append them to the shared
 * dialogs list, selection dialogs first. Repeated calls keep adding to the same list.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Version("%full_filespec: OslcCmServiceByProvider.java,1:java:W#1 %")
public class OslcCmServiceByProvider {
	private String							serviceName							=			null;
	private String							serviceUri							=			null;
	/**
	 * Only the two-argument constructor creates this list; with the no-argument constructor it
	 * stays null until setDialogs, yet the parse methods add to it.
	 */
	private List<Dialog>					dialogs			 					=			null;

	private String							DIALOG_LABEL						=			"dc:title";
	/**
	 * Attributes are matched by their full qualified name, so the document must use the oslc_cm
	 * prefix for these to match.
	 */
	private String							DIALOG_HEIGHT						=			"oslc_cm:hintHeight";
	private String							DIALOG_WIDTH						=			"oslc_cm:hintWidth";
	private String							DIALOG_URL							=			"oslc_cm:url";
	private String							DIALOG_DEFAULT						=			"oslc_cm:default";

	/**
	 * Compared with each root child's node name, prefix included.
	 */
	private String							OSLC_CHANGE_REQUESTS				=			"oslc_cm:changeRequests";
	
	public OslcCmServiceByProvider() {
		super();
	}
	
	public OslcCmServiceByProvider(String serviceName, String serviceUri){
		this.serviceName = serviceName;
		this.serviceUri = serviceUri;
		this.dialogs = new ArrayList<Dialog>();
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceUri() {
		return serviceUri;
	}

	public void setServiceUri(String serviceUri) {
		this.serviceUri = serviceUri;
	}

	public List<Dialog> getDialogs() {
		return dialogs;
	}

	public void setDialogs(List<Dialog> dialogs) {
		this.dialogs = dialogs;
	}
	/**
	 * The friend comes from rootUri while the GET goes to serviceUri, so the root URI only chooses
	 * the OAuth credentials. Returns this, with whatever dialogs were parsed, even after a
	 * failure.
	 */
	public OslcCmServiceByProvider getAService(UserInfo user, String rootUri){
		
		OAuthHttpRequester request = ServiceLocator.oauthHttpRequester();
		
		System.out.println("ROOT SERVICE URI - > "+rootUri);
		System.out.println("SERVICE URI - > "+serviceUri);

		OAuthFriend myFriend;
		
		try {
			myFriend = ServiceLocator.oauthFriendService().getFriendForNonExactUrl(new URI(rootUri));
			Map<String,String> reqHeaders = new HashMap<String,String>();
			reqHeaders.put("Accept", "application/rdf+xml,application/xml");
			
			Document xmldoc = XmlMgrBase.loadDocument(request.doGetForFriend(user, 
					myFriend,
					new URI(serviceUri),
					reqHeaders).getBody());
			// The document element is taken as the RDF root.
			Node rdfNode =xmldoc.getDocumentElement();
			NodeList childNodeList = rdfNode.getChildNodes();
			// Only direct children of the root are examined; a changeRequests element nested
			// deeper is ignored.
			for(int i =0; i<childNodeList.getLength(); i++){
				Node serviceNode = childNodeList.item(i);
				System.out.println("SERVICE NAME -> "+serviceNode.getNodeName());
				
				if(serviceNode.getNodeName().equals(OSLC_CHANGE_REQUESTS)){
					
					NodeList creationDialogList = XmlMgrBase.getChildElementsByTagName(serviceNode, "oslc_cm:creationDialog");
					NodeList selectionDialogList = XmlMgrBase.getChildElementsByTagName(serviceNode, "oslc_cm:selectionDialog");

					// Parsing selection dialogs first puts them ahead of the creation dialogs from
					// the same element in the list.
					parseSelectionDialogs(selectionDialogList);
					parseCreationDialogs(creationDialogList);
				}
			}
		} catch (NoAccessTokenException e) {
			// A missing token is passed on so the caller can send the user to authorize.
			throw e;
		} catch (Exception e) {
		
			// Any other failure (bad URI, request, parse) is printed and swallowed. Dialogs added
			// before the failure stay in the list.
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Non-element nodes are skipped. A missing label or url child becomes the empty string, while
	 * height and width stay null unless those attributes are present.
	 */
	private void parseSelectionDialogs(NodeList selectionDialogList) {

		for(int i=0; i<selectionDialogList.getLength(); i++){
			Node dialogNode = selectionDialogList.item(i);
			if(dialogNode.getNodeType() == Node.ELEMENT_NODE){
				Dialog d = new Dialog();
				d.setSelection(true);
				String label = XmlMgrBase.getChildElementValue(dialogNode, "oslc_cm:label");
				d.setLabel(label==null ? "":label);
				String dialogUri = XmlMgrBase.getChildElementValue(dialogNode, "oslc_cm:url");
				d.setDialogUri(dialogUri==null ? "":dialogUri);
				parseAttributes(dialogNode, d);
				this.dialogs.add(d);
			}
		}
	}

	/**
	 * Same steps as parseSelectionDialogs, except that the dialog is marked as not a selection
	 * dialog.
	 */
	private void parseCreationDialogs(NodeList creationDialogList) {
		for(int i=0; i<creationDialogList.getLength(); i++){
			Node dialogNode = creationDialogList.item(i);
			if(dialogNode.getNodeType() == Node.ELEMENT_NODE){
				Dialog d = new Dialog();
				d.setSelection(false);
				String label = XmlMgrBase.getChildElementValue(dialogNode, "oslc_cm:label");
				d.setLabel(label==null ? "":label);
				String dialogUri = XmlMgrBase.getChildElementValue(dialogNode, "oslc_cm:url");
				d.setDialogUri(dialogUri==null ? "":dialogUri);
				parseAttributes(dialogNode, d);
				this.dialogs.add(d);
			}
		}
	}

	/**
	 * Only attributes on the dialog element itself are read. Height and width are kept as raw
	 * strings, e.g. oslc_cm:hintHeight="505px" gives "505px". The default flag is set by the
	 * attribute's presence alone, whatever its value.
	 */
	private void parseAttributes(Node dialogNode, Dialog d) {
		NamedNodeMap attrsMap = dialogNode.getAttributes();
		for(int i=0;i<attrsMap.getLength();i++){
			Node attr = attrsMap.item(i);
			if(attr.getNodeName().equals(DIALOG_HEIGHT)){
				d.setDialogHeight(attr.getNodeValue());
			}else if(attr.getNodeName().equals(DIALOG_WIDTH)){
				d.setDialogWidth(attr.getNodeValue());
			}else if(attr.getNodeName().equals(DIALOG_DEFAULT)){
				d.setDefaultDialog(true);
			}
		
		}
	}
	
	/**
	 * Non-static inner class, so each instance is tied to an OslcCmServiceByProvider. Its
	 * constructors are package-private, so code outside the package reads dialogs through
	 * getDialogs.
	 */
	public class Dialog{
		private String label;
		private String dialogUri;
		private boolean isSelection;
		private String dialogHeight;
		private String dialogWidth;
		private boolean defaultDialog;
		
		Dialog(){
			
		}
		
		Dialog(String label, String dialogUri, boolean isSelection, String height, String width, boolean isDefault){
			this.label = label;
			this.dialogUri = dialogUri;
			this.isSelection = isSelection;
			this.dialogHeight = height;
			this.dialogWidth = width;
			this.defaultDialog = isDefault; 
		}
		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public String getDialogUri() {
			return dialogUri;
		}
		public void setDialogUri(String dialogUri) {
			this.dialogUri = dialogUri;
		}
		public boolean isSelection() {
			return isSelection;
		}
		public void setSelection(boolean isSelection) {
			this.isSelection = isSelection;
		}
		public String getDialogHeight() {
			return dialogHeight;
		}
		public void setDialogHeight(String dialogHeight) {
			this.dialogHeight = dialogHeight;
		}
		public String getDialogWidth() {
			return dialogWidth;
		}
		public void setDialogWidth(String dialogWidth) {
			this.dialogWidth = dialogWidth;
		}
		public boolean isDefaultDialog() {
			return defaultDialog;
		}
		public void setDefaultDialog(boolean defaultDialog) {
			this.defaultDialog = defaultDialog;
		}
		
		
	
	}
}
