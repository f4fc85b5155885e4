package com.torlavex.cs.util;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.XmlMgrBase;

import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The ContextData class is used to store attribute data that is heeded by
 * the current FormData.  This attribute information is used for validation,
 * auto-initialization and presentation.
 * 
 * Basically there are two sets of criteria that have to be satisfied when
 * setting attributes.  We want to apply the them in the following order
 * of precendence:
 *   - the attribute was set as part of a post
 *   - the attribute was set as part of a preference session item
 * The two key pieces of information are: how was the attribute set; and if
 * the attribute has a value (if it does not have a value then it will not
 * have been set previously and we want to take the new one).
 */

/** @todo refactor, too much code in this one */
public class ContextData
{
	static final Logger log = Logger.getLogger(ContextData.class);

	//--------------------------------------------------
	//  Context constants
	//--------------------------------------------------
	public static final int CONTEXT_NOT_SET = -1;
	/**
	 * Values used both for fromType and for FormAttribute.getHowSetType(). apply throws a
	 * RuntimeException for any other fromType, including CONTEXT_NOT_SET.
	 */
	public static final int CONTEXT_SET_FROM_SHOW = 0;
	public static final int CONTEXT_SET_FROM_SUBMIT = 1;
	public static final int CONTEXT_SET_FROM_PREFERENCE = 2;
	public static final int CONTEXT_SET_FROM_EXTERNAL = 3;


	//--------------------------------------------------
	//  Instance variables
	//--------------------------------------------------
	private FormData contextData = new FormData();

	/** Context data for bulk operations */
	private FormData contextDataBulk = new FormData();


	public ContextData()
	{
		// Type 0 marks bulk form data
		contextDataBulk.setType( FormData.CONTEXT_SET_FROM_BULK_OP );
	}

	//--------------------------------------------------
	//  Instance methods
	//--------------------------------------------------
	public int size()
	{
		return contextData.size();
	}

	public int sizeBulk()
	{
		return contextDataBulk.size();
	}
	
	public FormData getContextData()
	{
		return contextData;
	}

	public FormData getBulkContextData()
	{
		return contextDataBulk;
	}

	public void put( FormData newContextData, int fromType )
	{
		// Written at info level but only when debug is enabled, so the dump appears only with
		// debug on.
		if ( log.isDebugEnabled() )
		{
			log.info( "New context data:" );
			log.info( newContextData.toString() );
		}

		// We put in bulk context data as special case
		if ( newContextData.getType() == FormData.CONTEXT_SET_FROM_BULK_OP )
		{
			if ( newContextData.size() == 1 )
			{
				// Special case for bulk FormData, handle (rare) case where we have
				// FormData in bulk format but only for one item
				FormItem item = (FormItem) newContextData.enumValues().nextElement();
				// A single bulk item is merged into the regular context under fromType, not into
				// the bulk set.
				apply( item, fromType );
			}
			else
			{
				// Bulk merging ignores fromType; empty bulk data arrives here too and adds
				// nothing.
				applyBulk( newContextData );
			}				
		}
		else
		{
			// Just handle regular FormData instances
			apply( newContextData, fromType );
		}
	}

	public String toString()
	{
		return contextData.toString();
	}

	public String toBulkString()
	{
		return contextDataBulk.toString();
	}
	
	/**
	 * Returns null when the attribute is not present.
	 */
	public FormAttribute getContextDataAttribute( String attrName )
	{
		FormAttribute atr = null;
		if ( contextData.hasAttribute( attrName ) )
			atr = contextData.getAttribute( attrName );
		return atr;
	}

	/**
	 * Returns null when the item is unknown or lacks the attribute.
	 */
	public FormAttribute getBulkContextDataAttribute( String itemId, String attrName )
	{
		FormAttribute atr = null;
		if ( contextDataBulk.hasItem( itemId ) )
		{
			FormItem item = contextDataBulk.getItem( itemId );
			atr = item.getAttributeNoException( attrName );
		}
		return atr;
	}
	
	

	/**
	 * Merges every attribute of the FormData by the rule for fromType; an unknown fromType throws
	 * before anything is merged.
	 */
	private void apply( FormData newContext, int fromType )
	{
    	Enumeration e = newContext.enumValues();
		switch( fromType )
		{
			case CONTEXT_SET_FROM_SHOW:
				while ( e.hasMoreElements() )
					AddShowAttribute( (FormAttribute) e.nextElement() );
				break;

			case CONTEXT_SET_FROM_SUBMIT:
				while ( e.hasMoreElements() )
					AddSubmitAttribute( (FormAttribute) e.nextElement() );
				break;

			case CONTEXT_SET_FROM_PREFERENCE:
	  			while ( e.hasMoreElements() )
					AddPreferenceAttribute( (FormAttribute) e.nextElement() );
	  			break;

			case CONTEXT_SET_FROM_EXTERNAL:
	  			while ( e.hasMoreElements() )
					AddExternalAttribute( (FormAttribute) e.nextElement() );
	  			break;

			default:
	  		    throw new RuntimeException( "Unknown attribute context type." );
		}
	}

	/**
	 * Same dispatch as above, but over the attributes of one bulk item.
	 */
	private void apply( FormItem item, int fromType )
	{		
    	Enumeration e = item.enumAttributes();
		switch( fromType )
		{
			case CONTEXT_SET_FROM_SHOW:
				while ( e.hasMoreElements() )
					AddShowAttribute( (FormAttribute) e.nextElement() );
				break;

			case CONTEXT_SET_FROM_SUBMIT:
				while ( e.hasMoreElements() )
					AddSubmitAttribute( (FormAttribute) e.nextElement() );
				break;

			case CONTEXT_SET_FROM_PREFERENCE:
	  			while ( e.hasMoreElements() )
					AddPreferenceAttribute( (FormAttribute) e.nextElement() );
	  			break;

			case CONTEXT_SET_FROM_EXTERNAL:
	  			while ( e.hasMoreElements() )
					AddExternalAttribute( (FormAttribute) e.nextElement() );
	  			break;

			default:
	  		    throw new RuntimeException( "Unknown attribute context type." );
		}
	}

	/**
	 * Bulk items are keyed by problem_number, then cvid, else by their position; index counts
	 * every item, so a third item without an ID is filed as "2" even when earlier items had IDs.
	 */
	private void applyBulk( FormData newContextData )
	{
		int index = 0;
		
    	// Our new context data here is a series of FormItems with Attributes
    	Enumeration items = newContextData.enumValues();
    	while ( items.hasMoreElements() )
    	{
    		FormItem item = (FormItem) items.nextElement();
    		// The bulk set stores this copy, not the caller's instance.
    		item = item.copy();
  			FormAttribute idAttr = item.getAttributeNoException( "problem_number" );
  			if ( idAttr == null )
				idAttr = item.getAttributeNoException( "cvid" );
			if ( idAttr == null )
			{
				/** @todo handle this, for now just use the item index as ID */
				 contextDataBulk.addItem( Integer.toString(index), item );
			}
  			else
			{
				// We can now file the item data by ID
	    		contextDataBulk.addItem( idAttr.getValue(), item );				
			}
			index++;
    	}
	}

	/**
	 * Show rules: a new attribute is copied and marked SHOW. Over SHOW only an empty value is
	 * filled. Over SUBMIT or PREFERENCE any non-empty value wins and the entry becomes SHOW;
	 * PREFERENCE also takes the flags. EXTERNAL entries are left untouched.
	 */
	private void AddShowAttribute( FormAttribute before )
	{
		FormAttribute after = null;
		if ( contextData.hasAttribute( before.getName() ) )
		{
			after = contextData.getAttribute( before.getName() );

			switch( after.getHowSetType() )
			{
				case CONTEXT_SET_FROM_SHOW:
					// Another show; take the value if the field had none.
					if ( before.hasValue() && ! after.hasValue() )
						after.setValue( before.getValue() );
					break;

				// The value is replaced but the submitted flags are kept.
				case CONTEXT_SET_FROM_SUBMIT:
					if ( before.hasValue() )
						after.setValue( before.getValue() );
					after.setHowSetType( CONTEXT_SET_FROM_SHOW );
					break;

				case CONTEXT_SET_FROM_PREFERENCE:
					// Preference to show; we take it.
					if ( before.hasValue() )
						after.setValue( before.getValue() );
					after.setReadOnly( before.getReadOnly() );
					after.setRequired( before.getRequired() );
					after.setOptional( before.getOptional() );
					after.setHowSetType( CONTEXT_SET_FROM_SHOW );
					break;

				case CONTEXT_SET_FROM_EXTERNAL:
					// Ignore external for now
					break;
					
				// Entries with CONTEXT_NOT_SET or any other type are logged and left unchanged.
				default:
			  		log.info( "Unknown attribute context type." );
				break;
			}	
		}
		else
		{
			// A copy is stored, tagged with how it was set, so later merges do not alter the
			// incoming attribute.
			after = before.copy();
			after.setHowSetType( CONTEXT_SET_FROM_SHOW );
			contextData.addAttribute( after );
		}
	}
	
	/**
	 * Submit rules: a value is only filled when the entry has none. Over SHOW or PREFERENCE the
	 * flags are taken and the entry becomes SUBMIT; over SUBMIT only the value may change;
	 * EXTERNAL is untouched.
	 */
	private void AddSubmitAttribute( FormAttribute before )
	{
		FormAttribute after = null;
		if ( contextData.hasAttribute( before.getName() ) )
		{
			after = contextData.getAttribute( before.getName() );

			switch( after.getHowSetType() )
			{
				case CONTEXT_SET_FROM_SHOW:
					// What should we do here?
					// After a show request from the form, we end up with a subsequent
					// post event from the form.  What is the "show" and what is the "post"
					// logic? Post logic should take precedence, however unlike the show
					// event the post event has the needed attribute flags.  Should try 
					// to save that metadata if possible.
					// But careful changing post to resemble show logic, directly below.

					// Better logic here, for show/detail after append of a Workflow
					// attribute, FormData comes back after append again with new values.
					if ( before.hasValue() && ! after.hasValue() )
						after.setValue( before.getValue() );
					after.setReadOnly( before.getReadOnly() );
					after.setRequired( before.getRequired() );
					after.setOptional( before.getOptional() );
					after.setHowSetType( CONTEXT_SET_FROM_SUBMIT );
					break;

				case CONTEXT_SET_FROM_SUBMIT:
					// Another submit; take the value if the field had none.
					if ( before.hasValue() && ! after.hasValue() )
						after.setValue( before.getValue() );
					break;

				case CONTEXT_SET_FROM_PREFERENCE:
					// Preference on submit; currently we take it (do we want?)
					// If user hits submit button then all we know is values set
					// in the FORM are correct; the current value of the attribute
					// may be empty (a value request) though, in which case what is
					// the best course of action, to ignore the post, or to merge
					// in the Preference attribute value?
					if ( before.hasValue() && ! after.hasValue() )
						after.setValue( before.getValue() );
					after.setReadOnly( before.getReadOnly() );
					after.setRequired( before.getRequired() );
					after.setOptional( before.getOptional() );
					after.setHowSetType( CONTEXT_SET_FROM_SUBMIT );
					break;

				case CONTEXT_SET_FROM_EXTERNAL:
					// Ignore external for now
					break;
					
				default:
			  		log.info( "Unknown attribute context type." );
					break;
			}	
		}
		else
		{
			after = before.copy();
			after.setHowSetType( CONTEXT_SET_FROM_SUBMIT );
			contextData.addAttribute( after );
		}
	}

	/**
	 * Preference rules never change flags or the set type of an existing entry; only a SUBMIT
	 * entry has its value overwritten, all others are filled only when empty.
	 */
	private void AddPreferenceAttribute( FormAttribute before )
	{
		FormAttribute after = null;

		if ( contextData.hasAttribute( before.getName() ) )
		{
			after = contextData.getAttribute( before.getName() );
			
			switch( after.getHowSetType() )
			{
				case CONTEXT_SET_FROM_SHOW:
					// Another new value for an attribute, take if field had none.
					if ( before.hasValue() && ! after.hasValue() )
						after.setValue( before.getValue() );
					break;
	
				// Note the asymmetry: a preference value here replaces a submitted one.
				case CONTEXT_SET_FROM_SUBMIT:
					// Another new value for an attribute, take it.
					if ( before.hasValue() )
						after.setValue( before.getValue() );
					break;
	
				case CONTEXT_SET_FROM_PREFERENCE:
					// Another new value for an attribute, take if field had none.
					if ( before.hasValue() && ! after.hasValue() )
						after.setValue( before.getValue() );
					break;
	
				case CONTEXT_SET_FROM_EXTERNAL:
					// Ignore external for now
					break;
										
				default:
			  		log.info( "Unknown attribute context type." );
					break;
			}
		}
		else
		{
			// Otherwise we take what we can get
			after = before.copy();
			after.setHowSetType( CONTEXT_SET_FROM_PREFERENCE );
			contextData.addAttribute( after );
		}			
	}


	/**
	 * External rules override value and flags of SHOW, SUBMIT and PREFERENCE entries and mark them
	 * EXTERNAL. Since the other merges ignore EXTERNAL entries, only another external merge can
	 * change them afterwards, and only by filling an empty value.
	 */
	private void AddExternalAttribute( FormAttribute before )
	{
		FormAttribute after = null;
		if ( contextData.hasAttribute( before.getName() ) )
		{
			after = contextData.getAttribute( before.getName() );

			switch( after.getHowSetType() )
			{
				case CONTEXT_SET_FROM_SHOW:
					if ( before.hasValue() )
						after.setValue( before.getValue() );
					after.setReadOnly( before.getReadOnly() );
					after.setRequired( before.getRequired() );
					after.setOptional( before.getOptional() );
					after.setHowSetType( CONTEXT_SET_FROM_EXTERNAL );
					break;

				case CONTEXT_SET_FROM_SUBMIT:
					if ( before.hasValue() )
						after.setValue( before.getValue() );
					after.setReadOnly( before.getReadOnly() );
					after.setRequired( before.getRequired() );
					after.setOptional( before.getOptional() );
					after.setHowSetType( CONTEXT_SET_FROM_EXTERNAL );
					break;

				case CONTEXT_SET_FROM_PREFERENCE:
					if ( before.hasValue() )
						after.setValue( before.getValue() );
					after.setReadOnly( before.getReadOnly() );
					after.setRequired( before.getRequired() );
					after.setOptional( before.getOptional() );
					after.setHowSetType( CONTEXT_SET_FROM_EXTERNAL );
					break;

				case CONTEXT_SET_FROM_EXTERNAL:
					if ( before.hasValue() && ! after.hasValue() )
						after.setValue( before.getValue() );
					break;
										
				default:
			  		log.info( "Unknown attribute context type." );
					break;
			}	
		}
		else
		{
			// Allow all attributes and process them at FormData level
			after = before.copy();
			after.setHowSetType( CONTEXT_SET_FROM_EXTERNAL );
			contextData.addAttribute( after );
		}
	}

	/**
	 * Parse the external XML.
	 * <ATTRIBUTES>
	 *   <ATTRIBUTE MODE="IS_INITIALIZED" NAME="anycardinal_type">problem</ATTRIBUTE>   
	 *   <ATTRIBUTE MODE="IS_INITIALIZED" NAME="description">desc</ATTRIBUTE>	 
	 *   <ATTRIBUTE MODE="IS_INITIALIZED" NAME="platform">any</ATTRIBUTE>   
	 *   <ATTRIBUTE MODE="IS_INITIALIZED" NAME="product">p1</ATTRIBUTE>   
	 *   <ATTRIBUTE MODE="IS_INITIALIZED" NAME="release">r1</ATTRIBUTE>   
	 *   <ATTRIBUTE MODE="IS_READONLY" NAME="severity">4</ATTRIBUTE> 
	 *   <ATTRIBUTE MODE="IS_REQUIRED" NAME="priority">any</ATTRIBUTE>
	 *   <ATTRIBUTE MODE="IS_OPTIONAL" NAME="synopsis">test</ATTRIBUTE>
	 *   <ATTRIBUTE NAME="attr_name">attr_value</ATTRIBUTE>
	 * </ATTRIBUTES>
	 * @param xml XML data to be parsed
	 * @param bNameInCM passed on to each created FormAttribute
	 * @return a FormData object containing the new parsed external 
	 * attributes to be initialized, or null if the XML could not be parsed.
	 */
	public static FormData parseExternalContextData( String xml, boolean bNameInCM )
	{
		try
		{
			// Any exception, parse errors included, is caught below; the whole XML is logged and
			// null returned.
			NodeList nl = XmlMgrBase.loadDocument( xml ).getElementsByTagName( "ATTRIBUTE" );

			// Create the attrsData by parsing through all XML attribute elements.
			FormData data = new FormData();
			for ( int idx = 0, len=nl.getLength(); idx < len; idx++ )
			{
				Element e = (Element)nl.item( idx );
				String name = e.getAttribute( "NAME" );
				// An element without MODE gives an empty string, so its flags are left as the
				// FormAttribute constructor set them.
				String mode = e.getAttribute( "MODE" );
				String value = XmlMgrBase.getElementValue( e, false );
				
				FormAttribute formatr = new FormAttribute( name, value, bNameInCM );
				
				/** @todo check if any FormAttribute outside of ccm_any is valid */
				if ( formatr.getConfigEntry() != null )
				{
					if ( mode != null && mode.length() > 0)
					{
						// Exactly one flag becomes true and the other two are cleared; an
						// unrecognised mode such as IS_INITIALIZED clears all three.
						formatr.setRequired(   mode.equalsIgnoreCase( "IS_REQUIRED" ) );
						formatr.setReadOnly(   mode.equalsIgnoreCase( "IS_READONLY" ) );
						formatr.setOptional(   mode.equalsIgnoreCase( "IS_OPTIONAL" ) );
					}
					data.addAttribute( formatr );
				}
			}
			return data;
		}
		catch (Exception e)
		{
			log.info( "Could not parse XML:" );
			log.error( xml, e );
			return null;
		}
	}

}
