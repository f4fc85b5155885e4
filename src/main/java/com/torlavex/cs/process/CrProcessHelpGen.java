package com.torlavex.cs.process;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 *	Class to generate HTML description for a process XML file
 */
public class CrProcessHelpGen {

	// These are for the menu.js
	private JsTree menu = new JsTree();

	///////////////////////////////
	// Description Page Generation
	//

	/**
	 * Create a Description or Schedule page
	 * @param sDescription the description to appear on the page
	 * @return description page
	 */
	
	public String createDescriptionPage( String sDescription )
	{
		// A null image means the page has only the description, with no img element.
		return createDescriptionPage(sDescription, null);
	}

	/**
	 * Create a Description or Schedule page
	 * @param sDescription the description to appear on the page
	 * @param image the icon to appear on the page
	 * @return description page
	 */
	
	public String createDescriptionPage( String sDescription, String image )
	{
		StringBuilder sb = new StringBuilder();

		// Header
		sb.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + PTUtility.Line_Separator);
		sb.append( "<HTML>" + PTUtility.Line_Separator);
		sb.append( "<HEAD>" + PTUtility.Line_Separator);
		sb.append( PTUtility.getMetaDataContentType() + PTUtility.Line_Separator);
		sb.append( "<TITLE>" + getResourceStringForHtml("help0002") + "</TITLE>" + PTUtility.Line_Separator);
		sb.append( "<STYLE TYPE=\"text/css\">" + PTUtility.Line_Separator);
		sb.append( "\t<!--" + PTUtility.Line_Separator);
		sb.append( "\t\t@import \"default.css\";" + PTUtility.Line_Separator);
		sb.append( "\t-->" + PTUtility.Line_Separator);
		sb.append( "</STYLE>" + PTUtility.Line_Separator);
		sb.append( "</HEAD>" + PTUtility.Line_Separator);
		sb.append( "" + PTUtility.Line_Separator);
		sb.append( "<BODY bgcolor=\"FFFFE0\">" + PTUtility.Line_Separator);

		// Description
		sb.append( "<P>" + StringUtils.encodeString(sDescription, "HTML") + "</p>" + PTUtility.Line_Separator );

		// Schedule
		if ( image != null )
		{
			// The image path is written into the src attribute without encoding. Passing null
			// leaves the img element out.
			sb.append( "<img align=\"middle\" src=\"" + image + "\">" );
		}

		// Footer
		sb.append( "" + PTUtility.Line_Separator);
		sb.append( "</BODY>" + PTUtility.Line_Separator);
		sb.append( "</HTML>" + PTUtility.Line_Separator);

		return sb.toString();
	}

	/**
	 * Creates the heading page
	 */
	public String createHeadingPage()
	{
		StringBuilder sb = new StringBuilder();

		// Header
		sb.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + PTUtility.Line_Separator);
		sb.append( "<HTML>" + PTUtility.Line_Separator);
		sb.append( "<HEAD>" + PTUtility.Line_Separator);
		sb.append( PTUtility.getMetaDataContentType() + PTUtility.Line_Separator);
		sb.append( "<TITLE>" + getResourceStringForHtml("help0002") + "</TITLE>" + PTUtility.Line_Separator);
		sb.append( "<STYLE TYPE=\"text/css\">" + PTUtility.Line_Separator);
		sb.append( "\t<!--" + PTUtility.Line_Separator);
		sb.append( "\t\t@import \"default.css\";" + PTUtility.Line_Separator);
		sb.append( "\t-->" + PTUtility.Line_Separator);
		sb.append( "\tH1 { margin-bottom: 0;}" + PTUtility.Line_Separator);
		sb.append( "</STYLE>" + PTUtility.Line_Separator);
		sb.append( "</HEAD>" + PTUtility.Line_Separator);
		sb.append( "" + PTUtility.Line_Separator);
		sb.append( "<BODY bgcolor=\"FFFFE0\">" + PTUtility.Line_Separator);
		sb.append( "<H1>" + getResourceStringForHtml("help0005") + "</H1>" + PTUtility.Line_Separator );

		sb.append( "<DIV>" + PTUtility.Line_Separator);
		// This one resource string is inserted without HTML encoding, unlike the others, so markup
		// in it is rendered.
		sb.append( PTUtility.getSystemData().getResourceString("help0006") + PTUtility.Line_Separator);
		sb.append( "<A HREF=\"/trapeze/help/notices.html\" TARGET=\"notices\">" + getResourceStringForHtml("help0038") + "</A>" + PTUtility.Line_Separator);

		// Footer
		sb.append( "</DIV>" + PTUtility.Line_Separator);
		sb.append( "" + PTUtility.Line_Separator);
		sb.append( "</BODY>" + PTUtility.Line_Separator);
		sb.append( "</HTML>" + PTUtility.Line_Separator);

		return sb.toString();
	}

	/////////////////////
	// Menu Generation
	//

	/**
	 * Add an entry to the menu data structures
	 * @param key					unique key for menu entry
	 * @param parentKey	unique key for menu that contains this entry
	 * @param label				user friendly label
	 */
	
	public void addSubMenu( String key, String parentKey, String label )
	{
		// Menu entries build up in the shared JsTree until getJsonData serializes them.
		menu.addSubMenu(key, parentKey, label);
	}

	public void addSubMenu( String key, String parentKey, String label, String url )
	{
		menu.addSubMenu( key, parentKey, label, url );
	}

	public void addMenuItem( String key, String parentKey, String label )
	{
		menu.addMenuItem( key, parentKey, label );
	}

	public void addMenuItem( String key, String parentKey, String label, String file )
	{
		menu.addMenuItem( key, parentKey, label, file );
	}

	///////////////////////////////
	// State Attribute Description Page Generation
	//

	/**
	 * Add to an exitting state description page
	 * @param page				state page sofar
	 * @param name				user friendly state name
	 * @param description	description of state
	 * @return state page sofar
	 */
	
	public StringBuilder addAttrHTML( StringBuilder page, String name, String description )
	{
		// If page is empty create header
		if ( page.length() == 0 )
		{
			page.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" );
			page.append( "<HTML><HEAD>" );
			page.append( PTUtility.getMetaDataContentType() + PTUtility.Line_Separator);
			page.append( "<TITLE>" + getResourceStringForHtml("help0002") );
			page.append( "</TITLE>" + PTUtility.Line_Separator);
			page.append( "<STYLE TYPE=\"text/css\">" + PTUtility.Line_Separator);
			page.append( "\t<!--" + PTUtility.Line_Separator);
			page.append( "\t\t@import \"default.css\";" + PTUtility.Line_Separator);
			page.append( "\t-->" + PTUtility.Line_Separator);
			page.append( "</STYLE>" + PTUtility.Line_Separator);
			page.append( "</HEAD>" );
			page.append( "<BODY bgcolor=\"FFFFE0\">" + PTUtility.Line_Separator);
			page.append( "<H1>" + getResourceStringForHtml("help0003") + "</H1>" + PTUtility.Line_Separator);

			page.append( "<TABLE WIDTH=\"100%\" BORDER=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);
		}

		// Add new data
		page.append( "<TR>" + PTUtility.Line_Separator);
		// An empty or null description shows the red help0035 placeholder instead of a blank cell.
		page.append( "<TD WIDTH=\"30%\">" + StringUtils.encodeString(name, "HTML") + "</TD>" + PTUtility.Line_Separator);
		// calculate description
		if ( description != null && !description.equals("") )
			page.append( "<TD WIDTH=\"70%\">" + StringUtils.encodeString(description, "HTML") + "</TD></TR>" + PTUtility.Line_Separator);
		else
			page.append( "<TD WIDTH=\"70%\"><FONT COLOR=RED>" + getResourceStringForHtml("help0035") + "</FONT></TD></TR>" + PTUtility.Line_Separator);

		return page;
	}

	///////////////////////////////
	// Attribute Description Page Generation
	//

	/**
	 * Add to an exitting attribute description page
	 * @param page														description page sofar
	 * @param description											description of the attribute
	 * @param attr_name 											user friendly attribute name
	 * @param attr_value											value of attribute
	 * @param required												is the attribute required
	 * @param optional												is the attribute optional
	 * @param readonly												is the attribute readonly
	 * @param attributeAliases								The attributes related to this question
	 * @param mgr															process manager
	 * @param spec														spec document
	 * @return attribute description page sofar
	 */
	
	public StringBuilder addAttrHTML( StringBuilder page, String description, String attr_name
								, String attr_value, boolean required
								, boolean optional, boolean readonly
								, String attributeAliases, CrProcessMgr mgr
								, org.w3c.dom.Document spec )
	{
		// If page is empty create header
		if ( page.length() == 0 )
		{
			page.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" );
			page.append( "<HTML><HEAD>" );
			page.append( PTUtility.getMetaDataContentType() + PTUtility.Line_Separator);
			page.append( "<TITLE>" + getResourceStringForHtml("help0002") );
			page.append( "</TITLE>" + PTUtility.Line_Separator);
			page.append( "<STYLE TYPE=\"text/css\">" + PTUtility.Line_Separator);
			page.append( "\t<!--" + PTUtility.Line_Separator);
			page.append( "\t\t@import \"default.css\";" + PTUtility.Line_Separator);
			page.append( "\t-->" + PTUtility.Line_Separator);
			page.append( "</STYLE>" + PTUtility.Line_Separator);
			page.append( "</HEAD>" );
			page.append( "<BODY bgcolor=\"FFFFE0\">" + PTUtility.Line_Separator);
			page.append( "<H1>" + getResourceStringForHtml("help0003") + "</H1>" + PTUtility.Line_Separator);

			page.append( "<TABLE WIDTH=\"100%\" BORDER=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);
			page.append( "\t<TH WIDTH=\"15%\">" + getResourceStringForHtml("help0029") + "</TH>" + PTUtility.Line_Separator);
			page.append( "\t<TH WIDTH=\"10%\">" + getResourceStringForHtml("help0037") + "</TH>" + PTUtility.Line_Separator);
			page.append( "\t<TH WIDTH=\"5%\">" + getResourceStringForHtml("help0012") + "</TH>" + PTUtility.Line_Separator);
			page.append( "\t<TH WIDTH=\"5%\">" + getResourceStringForHtml("help0013") + "</TH>" + PTUtility.Line_Separator);
			page.append( "\t<TH WIDTH=\"5%\">" + getResourceStringForHtml("help0014") + "</TH>" + PTUtility.Line_Separator);
			page.append( "\t<TH WIDTH=\"10%\">" + getResourceStringForHtml("help0025") + "</TH>" + PTUtility.Line_Separator);
			page.append( "\t<TH WIDTH=\"50%\">" + getResourceStringForHtml("help0030") + "</TH>" + PTUtility.Line_Separator);
		}

		// Add new data
		page.append( "<TR>" + PTUtility.Line_Separator);
		page.append( "<TD><B>" + StringUtils.encodeString(attr_name, "HTML") + "</B></TD>" + PTUtility.Line_Separator);
		page.append( "<TD>" + StringUtils.encodeString(attr_value, "HTML") + "</TD>" + PTUtility.Line_Separator);

		// Add the attribute data elements
		page.append( "<TD>" );
		// "Yes" and "No" are resource keys looked up in the system data. They are not printed as
		// literal text.
		page.append( getResourceStringForHtml(required ? "Yes" : "No") );
		page.append( "</TD>" );

		page.append( "<TD>" );
		page.append( getResourceStringForHtml(optional ? "Yes" : "No") );
		page.append( "</TD>" + PTUtility.Line_Separator );

		page.append( "<TD>" );
		page.append( getResourceStringForHtml(readonly ? "Yes" : "No") );
		page.append( "</TD>" );

		///////////////////////////////////////
		// Write the attribute aliases
		//

		// If the attribute aliases is null or boolean then don't tokenize
		if ( (attributeAliases == null) || attributeAliases.equals("") || attributeAliases.equals("true") )
			page.append( "<TD>&nbsp;</TD>" + PTUtility.Line_Separator);
		else {
			// StringTokenizer skips empty tokens, so "A||B" yields two names. Example: "A|B"
			// becomes each name's ALIAS joined as "aliasA, aliasB".
			StringTokenizer st = new StringTokenizer( attributeAliases, "|" );
			Node source_node;

			// list the alias names
			page.append( "<TD>" );
			while ( st.hasMoreTokens() )
			{
				source_node = mgr.getSourceAttribute( spec, st.nextToken() );
				String curr = mgr.getNodeAttribute( source_node, "ALIAS", "ATTRIBUTE" );
				page.append( StringUtils.encodeString(curr, "HTML") );

				// The separator goes only between names, never after the last one.
				if ( st.hasMoreTokens() )
					page.append( ", " );
			}
			page.append( "</TD>" + PTUtility.Line_Separator);
		}

		///////////
		// Question
		if ( description != null && !description.equals("") )
			page.append( "<TD>" + StringUtils.encodeString(description, "HTML") + "</TD></TR>" + PTUtility.Line_Separator);
		else
			page.append( "<TD><FONT COLOR=RED>" + getResourceStringForHtml("help0035") + "</FONT></TD></TR>" + PTUtility.Line_Separator);

		return page;
	}

	/**
	 * Finalize an attribute description page
	 * @param page		attribute description page so far
	 * @return String attribute description page
	 */
	public String finalizeAttrHTML( StringBuilder page )
	{
		page.append( "</TABLE>" + PTUtility.Line_Separator);

		// Pages opened outside the frameset show a no-frames link
		page.append("<script type=\"text/javascript\">" + PTUtility.Line_Separator);
		page.append("if(parent.location.href == location.href) {" + PTUtility.Line_Separator);
		page.append("  var searchString = \"http://\" + location.host + \"/\";" + PTUtility.Line_Separator);
		page.append("  var docString = location.href.substring(searchString.length);" + PTUtility.Line_Separator);
		page.append("  document.write('<div class=\"footer\"><span id=\"noframes\"><a href=\"/index.shtml?' + docString + '\">No frames?</a></span></div>');" + PTUtility.Line_Separator);
		page.append("}" + PTUtility.Line_Separator);
		page.append("</script>" + PTUtility.Line_Separator);

		page.append( "</body></html>" + PTUtility.Line_Separator);

		return page.toString();
	}

	/////////////////////////////////////
	// Miscellaneous HTML file creators
	//

	/**
	 * Create the HTML Frames file
	 * @param text		the text frame to load initially
	 * @return String HTML frames file
	 */
	
	public String createFramesetFile( String text )
	{
		StringBuilder sb = new StringBuilder();

		sb.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Frameset//EN\"" + PTUtility.Line_Separator );
		sb.append( "\t\t  \"http://www.w3.org/TR/REC-html40/frame.dtd\">" + PTUtility.Line_Separator );
		sb.append( "<html>" + PTUtility.Line_Separator );
		sb.append( "<head>" + PTUtility.Line_Separator );
		sb.append( PTUtility.getMetaDataContentType() + PTUtility.Line_Separator );
		sb.append( "<title>" + getResourceStringForHtml("help0002") + "</title>" + PTUtility.Line_Separator);
		sb.append( "</head>" + PTUtility.Line_Separator );
		sb.append( "" + PTUtility.Line_Separator );

		// The outer rows give a 75-pixel heading frame, and the rest is shared by the inner
		// frameset. Inside it, cols "275,*" give the menu a 275-pixel column and leave the
		// remaining width to the text frame.
		sb.append( "<frameset frameborder=\"0\" framespacing=\"0\" border=\"0\" cols=\"*\" rows=\"75,*\">" + PTUtility.Line_Separator );
		sb.append( "  <frame marginwidth=\"5\" marginheight=\"0\" src=\"heading.html\" name=\"heading\" noresize scrolling=\"no\">" + PTUtility.Line_Separator );
		sb.append( "  <frameset frameborder=\"yes\" framespacing=\"1\" border=\"4\" cols=\"275,*\" rows=\"*\">" + PTUtility.Line_Separator );
		sb.append( "    <frame marginwidth=\"5\" marginheight=\"5\" src=\"code.html\" name=\"menu\" scrolling=\"auto\" frameborder=\"0\">" + PTUtility.Line_Separator );
		sb.append( "    <frame marginwidth=\"20\" marginheight=\"5\" src=\"" );
		// The path is placed inside the quoted src attribute as it is, with no HTML encoding. A
		// value containing a double quote would end the attribute early.
		sb.append( text + "\" name=\"text\">" + PTUtility.Line_Separator );
		sb.append( "  </frameset>" + PTUtility.Line_Separator );
		sb.append( "<noframes>" + PTUtility.Line_Separator );
		sb.append( "<p> " + getResourceStringForHtml("help0004")+ "</p>" + PTUtility.Line_Separator );
		sb.append( "</noframes>" + PTUtility.Line_Separator );
		sb.append( "</frameset>" + PTUtility.Line_Separator );
		sb.append( "</html>" + PTUtility.Line_Separator );

		return sb.toString();
	}

	/**
	 * Creates the HTML file header for a page standalone frame
	 * @return String html file header
	 */
	
	private String createFileHeader()
	{
		StringBuilder sb = new StringBuilder();

		// Header
		sb.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Frameset//EN\"" + PTUtility.Line_Separator );
		sb.append( "\t\t  \"http://www.w3.org/TR/REC-html40/frame.dtd\">" + PTUtility.Line_Separator );
		sb.append( "<html>" + PTUtility.Line_Separator );
		sb.append( "<head>" + PTUtility.Line_Separator );
		sb.append( PTUtility.getMetaDataContentType() + PTUtility.Line_Separator );
		sb.append( "<style type=\"text/css\">" + PTUtility.Line_Separator );
		sb.append( "\t<!--" + PTUtility.Line_Separator);
		sb.append( "\t\t@import \"default.css\";" + PTUtility.Line_Separator);
		sb.append( "\t-->" + PTUtility.Line_Separator);
		sb.append( "</style>" + PTUtility.Line_Separator);
		sb.append( "</head>" );
		sb.append( "<body bgcolor=\"FFFFE0\">" + PTUtility.Line_Separator );

		// Pages opened outside the frameset show a no-frames link
		sb.append("<script type=\"text/javascript\">" + PTUtility.Line_Separator);
		// Same frame check as in finalizeAttrHTML. Every page built on this header carries the
		// no-frames link.
		sb.append("if(parent.location.href == location.href) {" + PTUtility.Line_Separator);
		sb.append("  var searchString = \"http://\" + location.host + \"/\";" + PTUtility.Line_Separator);
		sb.append("  var docString = location.href.substring(searchString.length);" + PTUtility.Line_Separator);
		sb.append("  document.write('<div class=\"footer\"><span id=\"noframes\"><a href=\"/index.shtml?' + docString + '\">No frames?</a></span></div>');" + PTUtility.Line_Separator);
		sb.append("}" + PTUtility.Line_Separator);
		sb.append("</script>");

		return sb.toString();
	}

	/**
	 * Creates the HTML file header with no frames
	 * @return String html file header without frames
	 */
	
	private String createFileHeaderNoFrames()
	{
		StringBuilder sb = new StringBuilder();

		// Header
		sb.append( "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Frameset//EN\"" + PTUtility.Line_Separator );
		sb.append( "\t\t  \"http://www.w3.org/TR/REC-html40/frame.dtd\">" + PTUtility.Line_Separator );
		sb.append( "<html>" + PTUtility.Line_Separator );
		sb.append( "   <HEAD>" + PTUtility.Line_Separator);
		sb.append( PTUtility.getMetaDataContentType() + PTUtility.Line_Separator);
		sb.append( "   </HEAD>" + PTUtility.Line_Separator );
		sb.append( "<body bgcolor=\"FFFFE0\">" + PTUtility.Line_Separator );

		return sb.toString();
	}

	/**
	 * Creates the HTML file footer for a page
	 * @return String html file footer
	 */
	private String createFileFooter()
	{
		StringBuilder sb = new StringBuilder();

		// Footer
		sb.append( "</body>" + PTUtility.Line_Separator);
		sb.append( "</html>" + PTUtility.Line_Separator);

		return sb.toString();
	}

	/**
	 * Creates a transition description page
	 * @param mgr				the process manager
	 * @param spec			the specification xml document
	 * @param transition	the transition to be described
	 * @param process		the process to be described
	 * @param target   attribute filter
	 * @param useFrames	whether the page is shown inside the frameset
	 * @return String html transition page
	 */
	
	public String createTransitionFile(CrProcessMgr mgr, org.w3c.dom.Document spec, org.w3c.dom.Node transition, org.w3c.dom.Node process, String target, boolean useFrames)
	{
		StringBuilder page = new StringBuilder();
		
		// Retrieve the transitions display_form if there was one saved off
		String attr_name = mgr.getNodeAttribute( transition, "DESCRIPTION", "TRANSITION" );
		String display_form = getTransitionHelpLabel(mgr, spec, process, transition);

		// Without frames, the header has no stylesheet import and no no-frames script. With
		// frames, both are included.
		if(!useFrames)
		{
			page.append( createFileHeaderNoFrames() );
		}
		else
		{
			page.append( createFileHeader() );
		}

		page.append( "<h2>" + StringUtils.encodeString(display_form, "HTML") + "</h2>" + PTUtility.Line_Separator );

		page.append( "<p>" + StringUtils.encodeString(attr_name, "HTML") + "</p>" + PTUtility.Line_Separator);

		page.append( "<h3>" + getResourceStringForHtml("help0009") + "</h3>" + PTUtility.Line_Separator);

		///////////////////////////////////////
		// 												Required attributes

		Node[] attrs;
		// Each of the three sections is either a sorted table of attributes or, when there are
		// none, an lbl00159 paragraph. The same order is used on the state page.
		attrs = mgr.GetReqAttributes( spec, process, transition, false,target );

		// Create required attribute help
		if ( attrs.length > 0 )
		{
			page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);
			Node[] sortedAttrs = createAndSortAttrArray( mgr, spec, attrs );
			
			for ( int i=0; i < sortedAttrs.length; i++ )
			{
				// The sorted array never holds nulls, because createAndSortAttrArray drops
				// unresolved references.
				page = addAttrInfo( page, mgr, sortedAttrs[i] );
			}
			page.append( "</table>" + PTUtility.Line_Separator);
		}
		else
			page.append( "<p>" + getResourceStringForHtml("lbl00159") + "</p>" + PTUtility.Line_Separator );

		///////////////////////////////////////
		//								Optional attributes

		page.append( "<h3>" + getResourceStringForHtml("help0010") + "</h3>" + PTUtility.Line_Separator);
		attrs = mgr.GetOptAttributes( spec, process, transition, false,target );

		// Create optional attribute help
		if ( attrs.length > 0 )
		{
			page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);
			Node[] sortedAttrs = createAndSortAttrArray( mgr, spec, attrs );
			
			for ( int i=0; i < sortedAttrs.length; i++ )
			{
				page = addAttrInfo( page, mgr, sortedAttrs[i] );
			}
			page.append( "</table>" + PTUtility.Line_Separator);
		}
		else
			page.append( "<p>" + getResourceStringForHtml("lbl00159") + "</p>" + PTUtility.Line_Separator );

		///////////////////////////////////////
		// 											Read Only attributes

		page.append( "<h3>" + getResourceStringForHtml("help0011") + "</h3>" + PTUtility.Line_Separator);
		attrs = mgr.GetROAttributes( spec, process, transition, false,target );

		// Create read only attrbute help
		if ( attrs.length > 0 )
		{
			page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator );

			Node[] sortedAttrs = createAndSortAttrArray( mgr, spec, attrs );
			for ( int i=0; i < sortedAttrs.length; i++ )
			{
				page = addAttrInfo( page, mgr, sortedAttrs[i] );
			}

			page.append( "</table>" + PTUtility.Line_Separator);
		}
		else
			page.append( "<p>" + getResourceStringForHtml("lbl00159") + "</p>" + PTUtility.Line_Separator );

		///////////////////////////////////////
		// 											Attribute Access

		page.append( "<h3>" + getResourceStringForHtml("help0015") + "" + PTUtility.Line_Separator);
		page.append( "<font size=\"-2\"><a href=glossary.html>" + getResourceStringForHtml("help0028") + "</a></font></h3>" + PTUtility.Line_Separator);
		page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);

		// The helper writes rows only. With no security entries, this table is opened and closed
		// with no rows.
		page = addAttrSecInfo( page, mgr, transition, false, spec );
		page.append( "</table>" + PTUtility.Line_Separator);
		page.append( "<h3>" + getResourceStringForHtml("help0017") + "" + PTUtility.Line_Separator);
		page.append( "<font size=\"-2\"><a href=glossary.html>" + getResourceStringForHtml("help0028") + "</a></font></h3>" + PTUtility.Line_Separator);
		page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);

		page = addRoleSecInfo( page, mgr, transition, false, spec );
		page.append( "</table>" + PTUtility.Line_Separator);
		page.append( "<h3>" + getResourceStringForHtml("help0021") + "" + PTUtility.Line_Separator);
		page.append( "<font size=\"-2\"><a href=glossary.html>" + getResourceStringForHtml("help0028") + "</a></font></h3>" + PTUtility.Line_Separator);
		page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);

		page = addBranchSecInfo( page, mgr, transition );
		page.append( "</table>" + PTUtility.Line_Separator);

		page.append( createFileFooter() );

		return page.toString();
	}
	
	/**
	 * @param mgr				the process manager
	 * @param spec			the specification xml document
	 * @param attributes	id references to attributes
	 * @return Node[] sorted attribute array
	 */
	private Node[] createAndSortAttrArray(CrProcessMgr mgr, org.w3c.dom.Document spec, Node[] attributes)
	{
		@SuppressWarnings("rawtypes")
		ArrayList list = new ArrayList();
		Node source_node = null;
		
		for ( int i=0; i < attributes.length; i++ )
		{
			// Each reference is resolved by its NAME to the attribute definition in the spec.
			// References that resolve to nothing are dropped, so the result can be shorter than
			// the input. Empty input gives an empty array.
			source_node = mgr.getSourceAttribute( spec, mgr.getNodeAttribute(attributes[i], "NAME", "ATTRIBUTE") );
			if (source_node != null) {
				list.add(source_node);
			}
		}
		list.trimToSize();
		Node[] sortedAttrs = (Node[])list.toArray( new Node[list.size()] );
		// The order comes from whatever CompareType mgr currently holds. Every caller here runs
		// this while it is 0.
		Arrays.sort(sortedAttrs, mgr);
		return sortedAttrs;
	}
	
	/**
	 * Creates a state description page
	 * @param mgr				the process manager
	 * @param spec			the specification xml document
	 * @param state			the state to be described
	 * @param process		the process to be described
	 * @param target   attribute filter
	 *
	 * @return String html state page
	 */
	
	public String createStateFile(CrProcessMgr mgr, org.w3c.dom.Document spec, org.w3c.dom.Node state, org.w3c.dom.Node process, String target )
	{
		StringBuilder page = new StringBuilder();
		
		String attr_name = mgr.getNodeAttribute( state, "NAME", "STATE" );
		String attr_alias = mgr.getNodeAttribute( state, "LABEL", "STATE" );
		String attr_desc = mgr.getNodeAttribute( state, "DESCRIPTION", "STATE" );

		Node[] sortedAttrs;
		Node[] attrs;

		page.append( createFileHeader() );

		// Special case for START_HERE and COPY
		if ( attr_name.equals( "START_HERE" ) )
			page.append( getResourceStringForHtml("help0023") + "</p>" );
		else if ( attr_name.equals( "COPY" ) )
			page.append( getResourceStringForHtml("help0024") + "</p>" );
		else {
			page.append( "<h2>" + StringUtils.encodeString(attr_alias, "HTML") + "</h2>" + PTUtility.Line_Separator );
			page.append( "<p>" + StringUtils.encodeString(attr_desc, "HTML") + "</p>" + PTUtility.Line_Separator );
			page.append( "<h3>" + getResourceStringForHtml("help0009") + "</h3>" + PTUtility.Line_Separator);

			///////////////////////////////////////
			//										Required attributes

			attrs = mgr.GetReqAttributes( spec, process, state, true, target );

			// Create required attribute help
			if ( attrs.length > 0 )
			{
				page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);
				
				sortedAttrs = createAndSortAttrArray( mgr, spec, attrs );
				
				for ( int i=0; i < sortedAttrs.length; i++ )
				{
					page = addAttrInfo( page, mgr, sortedAttrs[i] );
				}

				page.append( "</table>" + PTUtility.Line_Separator);
			}
			else
				page.append( "<p>" + getResourceStringForHtml("lbl00159") + "</p>" + PTUtility.Line_Separator );

			///////////////////////////////////////
			//									Optional attributes
			page.append( "<h3>" + getResourceStringForHtml("help0010") + "</h3>" + PTUtility.Line_Separator);

			attrs = mgr.GetOptAttributes( spec, process, state, true, target );

			// Create optional attribute help
			if ( attrs.length > 0 )
			{
				page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator );

				sortedAttrs = createAndSortAttrArray( mgr, spec, attrs );

				for ( int i=0; i < sortedAttrs.length; i++ )
				{
					page = addAttrInfo( page, mgr, sortedAttrs[i] );
				}

				page.append( "</table>" + PTUtility.Line_Separator );
			}
			else
				page.append( "<p>" + getResourceStringForHtml("lbl00159") + "</p>" + PTUtility.Line_Separator );

			///////////////////////////////////////
			//										Read Only attributes

			page.append( "<h3>" + getResourceStringForHtml("help0011") + "</h3>" + PTUtility.Line_Separator );

			attrs = mgr.GetROAttributes( spec, process, state, true, target );

			// Create read only attrbute help
			if ( attrs.length > 0 )
			{
				page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);

				sortedAttrs = createAndSortAttrArray( mgr, spec, attrs );

				for ( int i=0; i < sortedAttrs.length; i++ )
				{
					page = addAttrInfo( page, mgr, sortedAttrs[i] );
				}

				page.append( "</table>" + PTUtility.Line_Separator);
			} else
				page.append( "<p>" + getResourceStringForHtml("lbl00159") + "</p>" + PTUtility.Line_Separator);

			///////////////////////////////////////
			//											Attribute Access

			page.append( "<h3>" + getResourceStringForHtml("help0015") + "" + PTUtility.Line_Separator);
			page.append( "<font size=\"-2\"><a href=glossary.html>" + getResourceStringForHtml("help0028") + "</a></font></h3>" + PTUtility.Line_Separator);
			page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);
			page = addAttrSecInfo( page, mgr, state, true, spec );

			page.append( "</table>" + PTUtility.Line_Separator);
			page.append( "<h3>" + getResourceStringForHtml("help0017") + "" + PTUtility.Line_Separator);
			page.append( "<font size=\"-2\"><a href=glossary.html>" + getResourceStringForHtml("help0028") + "</a></font></h3>" + PTUtility.Line_Separator);
			page.append( "<table border=1 CELLSPACING=0 CELLPADDING=2>" + PTUtility.Line_Separator);

			page = addRoleSecInfo( page, mgr, state, true, spec );
			page.append( "</table>" + PTUtility.Line_Separator);
		}

		page.append( createFileFooter() );

		return page.toString();
	}

	/**
	 * Add attribute security information onto the page
	 * @param page				the page sofar
	 * @param mgr				the process manager
	 * @param attribute		the state or transition
	 * @param isState			is the attribute in a state or transition
	 * @param spec				the specification xml document
	 *
	 * @return StringBuilder html page with attribute security added
	 */
	
	private StringBuilder addAttrSecInfo( StringBuilder page, CrProcessMgr mgr, Node attribute
														, boolean isState, org.w3c.dom.Document spec )
	{
		Node[] attr_security;
		String role, name;

		// Find the proper attribute security
		if ( isState )
			attr_security = mgr.getStateAttributeSecuritys( attribute );
		else
			attr_security = mgr.getTransitionAttributeSecuritys( attribute );

		// Arrays.sort uses mgr as its comparator, and CompareType picks how mgr compares nodes. It
		// is set just for this sort and put back to 0 afterwards, so later sorts through
		// createAndSortAttrArray, including the ones in the loop below, compare in mode 0. If the
		// sort throws, CompareType is left at 3.
		mgr.CompareType = 3;
		Arrays.sort(attr_security, mgr);
		mgr.CompareType = 0;

		// The header row is written only when there are entries. The third column exists only for
		// states, to match the per-row cell added below.
		if( attr_security.length > 0 )
		{
			page.append( "<TR>" + PTUtility.Line_Separator);
			page.append( "<TH>" + getResourceStringForHtml("help0033") + "</TH>" );
			page.append( "<TH>" + getResourceStringForHtml("help0031") + "</TH>" );
			if ( isState )
				page.append( "<TH>" + getResourceStringForHtml("help0032") + "</TH>" );

			page.append( "</TR>" + PTUtility.Line_Separator);
		}

		int count = attr_security.length;
		for ( int i=0; i < count; i++ )
		{
			// attribute names
			name = mgr.getNodeAttribute( attr_security[i], "NAME", "ATTR_SECURITY" );
			// roles
			role = mgr.getNodeAttribute( attr_security[i], "ROLE", "ATTR_SECURITY" );

			// A null name returns at once, so that row and every later row are left out. Rows
			// already written stay on the page.
			if ( name == null )
				return page;

			page.append( "<TR>" + PTUtility.Line_Separator);
			page.append( "\t<TD>" + StringUtils.encodeString(name, "HTML") + "</TD>" );

			if ( role != null && !role.equals("") )
				page.append( "<TD>" + StringUtils.encodeString(role, "HTML") + "</TD>" + PTUtility.Line_Separator);
			else
				page.append( "<TD>&nbsp;</TD>" + PTUtility.Line_Separator);

			// Only states list the attributes a security entry covers. They are resolved, sorted
			// in mode 0, and shown by ALIAS.
			if ( isState )
			{
				Node[] sortedAttrs = createAndSortAttrArray( mgr, spec, mgr.getSecurityAttributes( attr_security[i], "ATTR_SECURITY" ) );
				page.append( "<TD>" );
				for ( int j=0; j < sortedAttrs.length; j++ )
				{
					page.append( StringUtils.encodeString(mgr.getNodeAttribute( sortedAttrs[j], "ALIAS", "ATTRIBUTE" ), "HTML") );
					// A comma goes between aliases, never after the last one.
					if ( j != sortedAttrs.length - 1 )
						page.append( ", " );
				}
				page.append( "</TD>" );
			}
			page.append( "</TR>" + PTUtility.Line_Separator);
		}

		return page;
	}

	/**
	 * Add role security information onto the page
	 * @param page				the page sofar
	 * @param mgr				the process manager
	 * @param attribute		the state or transition
	 * @param isState			is the attribute in a state or transition
	 * @param spec				the specification xml document
	 *
	 * @return StringBuilder html page with role added
	 */
	
	private StringBuilder addRoleSecInfo( StringBuilder page, CrProcessMgr mgr, Node attribute
														, boolean isState, org.w3c.dom.Document spec )
	{
		Node[] role_security;
		String role;

		// Find the proper role security
		if ( isState )
			role_security = mgr.getStateRoleSecuritys( attribute );
		else
			role_security = mgr.getTransitionRoleSecuritys( attribute );

		// Same pattern as the attribute security sort, with mode 2. CompareType must go back to 0
		// before createAndSortAttrArray runs in the loop below.
		mgr.CompareType = 2;
		Arrays.sort(role_security, mgr);
		mgr.CompareType = 0;

		if( role_security.length > 0 )
		{
			page.append( "<TR>" + PTUtility.Line_Separator);
			page.append( "<TH>" + getResourceStringForHtml("help0031") + "</TH>" );
			if ( isState )
				page.append( "<TH>" + getResourceStringForHtml("help0032") + "</TH>" );
			page.append( "</TR>" + PTUtility.Line_Separator);
		}

		int count = role_security.length;
		for ( int i=0; i < count; i++ )
		{
			role = mgr.getNodeAttribute( role_security[i], "NAME", "ROLE_SECURITY" );

			// As in the attribute table, the first null role name stops all further rows.
			if ( role == null )
				return page;

			page.append( "<TR>" + PTUtility.Line_Separator );
			// The state layout splits 20% role and 40% attributes. A transition shows only the
			// role at 30%.
			if ( isState )
			{
				page.append( "\t<TD WIDTH=\"20%\">" + StringUtils.encodeString(role, "HTML") + "</TD>" );
				Node[] sortedAttrs = createAndSortAttrArray( mgr, spec, mgr.getSecurityAttributes( role_security[i], "ROLE_SECURITY" ) );
				page.append( "<TD WIDTH=\"40%\">" );
				for ( int j=0; j < sortedAttrs.length; j++ )
				{
					page.append(StringUtils.encodeString( mgr.getNodeAttribute( sortedAttrs[j], "ALIAS", "ATTRIBUTE" ), "HTML"));
					if ( j != sortedAttrs.length - 1 )
						page.append( ", " );
				}
				page.append( "</TD>" );
			} else
				page.append( "\t<TD WIDTH=\"30%\">" + StringUtils.encodeString(role, "HTML") + "</TD>" + PTUtility.Line_Separator );

			page.append( "</TR>" + PTUtility.Line_Separator );
		}

		return page;
	}

	/**
	 * Add branch security information onto the page
	 * @param page				the page sofar
	 * @param mgr				the process manager
	 * @param attribute		the transition
	 *
	 * @return StringBuilder html page with branch information added
	 */
	
	private StringBuilder addBranchSecInfo( StringBuilder page, CrProcessMgr mgr, Node attribute )
	{
		Node[] branch_security;
		String name, value, role, equality;

		branch_security = mgr.getTransitionBranchSecuritys( attribute );

		// Sort the arrays
		mgr.CompareType = 2;
		// Branch security entries are sorted in mode 2, like role security. The reset to 0 keeps
		// later attribute sorts in their default mode.
		Arrays.sort(branch_security, mgr);
		mgr.CompareType = 0;

		if( branch_security.length > 0 )
		{
			page.append( "<TR>" + PTUtility.Line_Separator);
			page.append( "<TH>" + getResourceStringForHtml("help0033") + "</TH>" );
			page.append( "<TH>" + getResourceStringForHtml("help0036") + "</TH>" );
			page.append( "<TH>" + getResourceStringForHtml("help0034") + "</TH>" );
			page.append( "<TH>" + getResourceStringForHtml("help0031") + "</TH>" );

			page.append( "</TR>" + PTUtility.Line_Separator);
		}

		int count = branch_security.length;
		for ( int i=0; i < count; i++ )
		{
			Node[] attr_security = mgr.getSecurityAttributes( branch_security[i], "BRANCH_SECURITY" );
			// Only the first attribute of each branch security entry is read, so every entry must
			// have at least one. An empty array throws ArrayIndexOutOfBoundsException here.
			name = mgr.getNodeAttribute( attr_security[0], "NAME", "BRANCH_SECURITY" );
			value = mgr.getNodeAttribute( attr_security[0], "VALUE", "BRANCH_SECURITY" );
			role = mgr.getNodeAttribute( branch_security[i], "ROLE", "BRANCH_SECURITY" );
			equality = mgr.getNodeAttribute( branch_security[i], "EQUALITY", "BRANCH_SECURITY" );

			// A null name ends the whole table, not just this row. The header row and any earlier
			// rows stay, and the caller still closes the table.
			if ( name == null )
				return page;

			// attribute names
			page.append( "<TR>" + PTUtility.Line_Separator );
			page.append( "\t<TD>" + StringUtils.encodeString(name, "HTML") + "</TD>" );

			// A missing or empty EQUALITY is shown like "equals", compared without regard to case.
			// Any other non-empty value shows the lbl00204 text.
			if ( equality != null && !equality.equals("") )
			{
				if ( equality.equalsIgnoreCase( "equals" ) )
					page.append( "\t<TD>" + getResourceStringForHtml("lbl00203") + "</TD>" + PTUtility.Line_Separator );
				else
					page.append( "\t<TD>" + getResourceStringForHtml("lbl00204") + "</TD>" + PTUtility.Line_Separator );
			} else
				page.append( "<TD>" + getResourceStringForHtml("lbl00203") + "</TD>" + PTUtility.Line_Separator );
			// An empty value or empty role shows as a non-breaking space, so the cell keeps its
			// border.
			if ( value != null && !value.equals("") )
				page.append( "\t<TD>" + StringUtils.encodeString(value, "HTML") + "</TD>" + PTUtility.Line_Separator );
			else
				page.append( "<TD>&nbsp;</TD>" + PTUtility.Line_Separator );

			if ( role != null && !role.equals("") )
				page.append( "\t<TD>" + StringUtils.encodeString(role, "HTML") + "</TD>" + PTUtility.Line_Separator );
			else
				page.append( "<TD>&nbsp;</TD>" + PTUtility.Line_Separator );

			page.append( "</TR>" + PTUtility.Line_Separator);
		}

		return page;
	}

	/**
	 * Add source attribute information onto the help page
	 * @param page				the page sofar
	 * @param mgr				the process manager
	 * @param attribute		the source attribute
	 *
	 * @return StringBuilder html page with attribute information added
	 */
	
	private StringBuilder addAttrInfo( StringBuilder page, CrProcessMgr mgr, Node attribute )
	{
		String desc, alias;

		// A null attribute adds nothing. The builder comes back unchanged.
		if ( attribute != null )
		{
			desc = mgr.getNodeAttribute( attribute, "DESCRIPTION", "ATTRIBUTE" );
			alias = mgr.getNodeAttribute( attribute, "ALIAS", "ATTRIBUTE" );

			// add it to the page
			page.append( "<TR>" + PTUtility.Line_Separator);

			// The alias is always shown. A missing or empty description is replaced by the red
			// help0035 text.
			if ( desc != null && !desc.equals("") ) {
				page.append( "\t<td ALIGN=left WIDTH=\"30%\">" + StringUtils.encodeString(alias, "HTML") + "</td>" );
				page.append( "\t<td ALIGN=left WIDTH=\"60%\">" + StringUtils.encodeString(desc, "HTML") + "</td>" + PTUtility.Line_Separator);
			}
			else
			{
				page.append( "\t<td ALIGN=LEFT WIDTH=\"30%\">" + StringUtils.encodeString(alias, "HTML") + "</td>" + PTUtility.Line_Separator );
				page.append( "\t<td ALIGN=LEFT WIDTH=\"60%\"><FONT COLOR=RED>" + getResourceStringForHtml("help0035") + "</FONT></td>" + PTUtility.Line_Separator );
			}

			page.append( "</TR>" + PTUtility.Line_Separator );
		}

		return page;
	}

	/**
	 * Creates the glossary help page
	 * @return String html glossary page
	 */
	
	public String createGlossaryPage()
	{
		StringBuilder page = new StringBuilder();

		page.append( createFileHeader() );

		page.append( "<h3>" + getResourceStringForHtml("help0015") + "</h3>" + PTUtility.Line_Separator);
		page.append( "<p>" + getResourceStringForHtml("help0016") + "</p>" + PTUtility.Line_Separator);
		page.append( "<p>" + getResourceStringForHtml("help0019") + "</p>" + PTUtility.Line_Separator);
		page.append( "<h3>" + getResourceStringForHtml("help0017") + "</h3>" + PTUtility.Line_Separator);
		page.append( "<p>" + getResourceStringForHtml("help0020") + "</p>" + PTUtility.Line_Separator);
		page.append( "<p>" + getResourceStringForHtml("help0018") + "</p>" + PTUtility.Line_Separator);
		page.append( "<h3>" + getResourceStringForHtml("help0021") + "</h3>" + PTUtility.Line_Separator);
		page.append( "<p>" + getResourceStringForHtml("help0022") + "</p>" + PTUtility.Line_Separator);
		page.append( createFileFooter() );

		return page.toString();
	}

	/**
	 * @return The menu.js file data members in JSON Data format
	 */
	
	public String getJsonData()
	{
		// The result holds every entry added through addSubMenu and addMenuItem on this instance.
		return menu.getJsonData();
	}

	/////////////////////////
	// Utility Functions
	//

	/** Builds the "from -> to" label of a transition **/
	
	public String getTransitionHelpLabel(CrProcessMgr mgr, org.w3c.dom.Document spec, org.w3c.dom.Node process, org.w3c.dom.Node transition)
	{
		String state_CS_id, ans, copy_relation, from_label, from_name, to_label;
		from_label = to_label = from_name = null;
		
		Node[] states;
		
		// Find from state
		from_name = mgr.getNodeAttribute( transition, "FROM_STATE", "TRANSITION" );
		// Find to state
		state_CS_id = mgr.getNodeAttribute( transition, "TO_STATE", "TRANSITION" );
		
		states = mgr.getStates( process );
		// The lookup is used only as a test. If TO_STATE names no state of this process, every
		// state in the spec is searched instead, so the target can be found outside the process.
		if ( copyToStateLabel( mgr, states, state_CS_id) == null )
		{
			// Or this is the process name and we want All States
			states = mgr.getAllStates( spec );
		}
		
		for ( int i=0; i < states.length; i++ )
		{
			String state_name2 = mgr.getNodeAttribute( states[i], "NAME", "STATE" );
			
			// One pass finds both ends. A state that matches both names is taken as both the from
			// and the to state.
			if ( state_name2.equals( from_name ) ) // Found From State
			{
				from_label = mgr.getNodeAttribute( states[i], "LABEL", "STATE" );
			}
			if ( state_name2.equals( state_CS_id ) ) // Found To State
			{
				to_label = mgr.getNodeAttribute( states[i], "LABEL", "STATE" );
			}
			
			// Stops as soon as both labels are known. Otherwise the scan runs to the end, and a
			// missing label stays null.
			if ( to_label != null && from_label != null )
				break;
		}
		
		// Example: from label "Open" and to label "Closed" give "Open -> Closed". For a COPY
		// transition the from side is the COPY_RELATION value, so relation "parent" gives "COPY
		// parent -> Closed".
		if ( !from_name.equals( "COPY" ) )
			ans = from_label + " -> " + to_label;
		else
		{
			copy_relation = mgr.getNodeAttribute( transition, "COPY_RELATION", "TRANSITION" );
			ans = "COPY " +  copy_relation + " -> " + to_label;
		}
		
		return ans;
	}
	
	/** Returns the label of the state with the given name, or null if none matches **/
	
	private String copyToStateLabel(CrProcessMgr mgr, Node[] states, String state_CS_id)
	{
		String to_state_label = null;
		
		for ( int i=0; i < states.length; i++ )
		{
			String state_id = mgr.getNodeAttribute( states[i], "NAME", "STATE" );
			if ( state_id.equals( state_CS_id ) ) // Found To State
				to_state_label = mgr.getNodeAttribute( states[i], "LABEL", "STATE" );
			
			// A match whose LABEL is null does not stop the scan, so a later state with the same
			// name can still supply a label.
			if ( to_state_label != null )
				break;
		}
		
		return to_state_label;
	}

	/**
	 * Retrieves a user-friendly resource String IN HTML format for the specified key, using the
	 * system data.
	 *
	 * @param key
	 * The key for the string to be retrieved from the resources.
	 *
	 * @return
	 * A <code>String</code> containing the requested user-friendly resource String IN HTML format.
	 */
	private static String getResourceStringForHtml(String key)
	{
		// Every resource string passes through the HTML encoder, so markup in the resource text
		// appears as literal characters.
		return StringUtils.encodeString(PTUtility.getSystemData().getResourceString(key), "HTML");
	}
}
