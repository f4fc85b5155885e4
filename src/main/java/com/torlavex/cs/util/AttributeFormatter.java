/*
 * Turns a raw attribute value into display text according to its web type and an output format
 * name. The public entry point resolves the type from its enum name and sends signature and
 * subscription values to private helpers. Those helpers load the value into a manager object and
 * pick one of five renderings. Date, log and user values go to DateUtils, DbUtils and
 * LdapCacheService, and any other type passes through unchanged.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.util.date.DateUtils;

import org.apache.log4j.Logger;

public final class AttributeFormatter
{
	static final Logger log = Logger.getLogger(AttributeFormatter.class);

	private static final String RTF = "RTF";
	private static final String HTML = "HTML";
	private static final String CSV = "CSV";
	private static final String XML = "XML";
	private static final String TEXT = "TEXT";
		
	public static String getFormattedValue( String webType, String value, String format )
	{
		// Delegates with a null locale, which is handed on only to DateUtils.formatDate for date
		// values.
		return getFormattedValue( webType, value, format, null );
	}

	public static String getFormattedValue( String webType, String value, String format, String locale )
	{
		String formattedValue = value;
		// WebTypeEnum.valueOf needs the exact constant name: an unknown name throws
		// IllegalArgumentException and a null one throws NullPointerException.
		WebTypeEnum wte = WebTypeEnum.valueOf( webType );
		// A null format falls back to HTML, which the helpers also use for any format they do not
		// recognise.
		if( null == format )
			format = "HTML";
		
		switch( wte )
		{
			case CCM_E_SIGNATURE:
				formattedValue = formatSignature( value, format );
				break;
				
			case CCM_DATE:
				// An empty date string is returned as is instead of being parsed.
				if( value.equals( "" ) )
				{
					formattedValue = value;
				}
				else
				{
					formattedValue = DateUtils.formatDate( DateUtils.createDateFromAccentDate( value ), locale );
				}
				break;
				
			case CCM_LOG:
				formattedValue = DbUtils.formatLog( value, null, null, null, true, true, true, format, false );
				break;

			case CCM_SUBSCRIPTION:
				formattedValue = formatSubscription( value, format );
				break;
				
			case CCM_USER:
				formattedValue = LdapCacheService.getUserDisplayName( value );
				break;

			// Types with no case here return the input value untouched, because formattedValue
			// starts out as value.
			default:
				break;
		}
				
		return formattedValue;
	}

	private static String formatSubscription( String subscriptions, String format )
	{
		String formattedData;
		if( ( null != subscriptions ) && ( ! subscriptions.equals( "" ) ) )
		{
			PTError xerr = new PTError();
			SubscriptionMgr subscription = new SubscriptionMgr( xerr );

			try
			{
				subscription.LoadSubscriptions( subscriptions );
				
				// Format names are matched ignoring case, so "csv" and "Csv" both select toCSV,
				// while an unmatched name such as "PDF" gets HTML.
				if( format.equalsIgnoreCase( HTML ) )
					formattedData = subscription.toHTML();
				else if( format.equalsIgnoreCase( RTF ) )
					formattedData = subscription.toRTF();
				else if( format.equalsIgnoreCase( XML ) )
					formattedData = subscription.toXML();
				else if( format.equalsIgnoreCase( CSV ) )
					formattedData = subscription.toCSV();
				else if( format.equalsIgnoreCase( TEXT ) )
					formattedData = subscription.toTXT();
				else
					formattedData = subscription.toHTML();
			}
			catch( Exception e )
			{
				// Any exception from loading or rendering yields an empty string and an info log
				// of the message, returning before the error check below.
				formattedData = "";
				log.info( e.getMessage() );
				return formattedData;
			}

			// Even when no exception was thrown, a fatal error recorded in xerr throws away the
			// rendered text and returns an empty string.
			if( xerr.isFatalError() )
			{
				formattedData = "";
				log.info( "Failed to load the subscription data." );
			}
		}		
		else
			formattedData = "";
		
		return formattedData;
	}

	/**
	 * Follows the same steps as formatSubscription, but with ESignatureMgr; null or empty input
	 * gives an empty string without creating a manager.
	 */
	private static String formatSignature(String signatures, String format)
	{
		String formattedData;
		if( ( null != signatures ) && ( ! signatures.equals( "" ) ) )
		{
			PTError xerr = new PTError();
			ESignatureMgr signature = new ESignatureMgr( xerr );

			try
			{
				signature.LoadESignature( signatures );
				
				if( format.equalsIgnoreCase( HTML ) )
					formattedData = signature.toHTML();
				else if( format.equalsIgnoreCase( RTF ) )
					formattedData = signature.toRTF();
				else if( format.equalsIgnoreCase( XML ) )
					formattedData = signature.toXML();
				else if( format.equalsIgnoreCase( CSV ) )
					formattedData = signature.toCSV();
				else if( format.equalsIgnoreCase( TEXT ) )
					formattedData = signature.toTXT();
				else
					formattedData = signature.toHTML();
			}
			catch( Exception e )
			{
				formattedData = "";
				log.info( e.getMessage() );
				return formattedData;
			}

			if( xerr.isFatalError() )
			{
				formattedData = "";
				log.info( "Failed to load the electronic signature." );
			}
		}		
		else
			formattedData = "";
		
		return formattedData;
	}
}
