package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.report.Placeholder;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Includes files from the include directory, optionally replacing SUB_ keys in them, and evaluates
 * the result with the template parser against the global parameters.
 */
public class PTInclude extends Wslet
{

	// ------------------------------------------------------
	// Member variables
	// ------------------------------------------------------
	private ContextData contextData;
	/**
	 * Hashtable rejects null values, which is why SUB_LABEL is put only when a label exists. This
	 * map is a field, so entries remain from earlier runs of the same instance.
	 */
	private Map<String,String> substitutions = new Hashtable<String, String>();
	
	// ------------------------------------------------------
	// Constants
	// ------------------------------------------------------
	private final static Logger log = Logger.getLogger(PTInclude.class);
	private final static String INTEGRATION_APPLET_ONLY = "INTEGRATION_APPLET_ONLY";
	private final static String SUB_USE_FORM_TOKEN = "SUB_USE_FORM_TOKEN";
	private final static String SUB_LABEL_RESOURCE = "SUB_LABEL_RESOURCE";

	// ------------------------------------------------------
	// Public methods
	// ------------------------------------------------------
	public PTInclude()
	{
		super();
	}

	@Override
	public String doRun()
	{
		PTError error = (PTError) getGlobalParam("PT_ERROR");
		if (error == null || error.isFatalError())
			return null;

		// Check for ContextData
		contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
		// Empty context data is treated as none, so the panel defaults below apply.
		if( contextData != null && contextData.size() == 0 ) contextData = null;
		
		// Check to see if we should display this Wslet based on integration style.
		if (getLocalParam( INTEGRATION_APPLET_ONLY ) != null)
		{
			if (!displayApplet())
			{
				return "";
			}
		}
		// Removed before the include loops, which treat every remaining local parameter without
		// SUB_ as a file name.
		removeLocalParam( INTEGRATION_APPLET_ONLY );
		
		String typeOfForm = (String)getLocalParam("SUB_TYPE_OF_FORM");

		// Make SUB_TYPE_OF_FORM available as a global parameter before the
		// local parameters are processed.
		if( typeOfForm != null )
		{
			addGlobalParam("SUB_TYPE_OF_FORM",typeOfForm);
		}
		
		//determine if there are dependencies here - will be null when not called by dependencies
		String depCheck = (String)getLocalParam("SUB_DEP_CHECK");
		if(depCheck!=null){
			addGlobalParam("SUB_DEP_CHECK", depCheck);
		}
		
		String sublabel = null;
		// Check for display content.
		sublabel = (String)getLocalParam( "SUB_LABEL" );
		String label_resource = (String)getLocalParam( SUB_LABEL_RESOURCE );
		// A resource label replaces a plain SUB_LABEL when both are given.
		if ( label_resource != null )
			sublabel = PTUtility.getSystemData().getResourceString(label_resource);

		// Default values for the panel attributes
		String subIsReadOnly = "false";
		String subRequired = "false";
		String subOptional = "true";
		String hasSubmitContent = "false";

		// Determine ReadOnly attribute value.
		String attrName = (String)getLocalParam("SUB_ATTR");
		if(attrName != null )
		{
			if(contextData != null )
			{
				FormAttribute fa = contextData.getContextDataAttribute( attrName );
				if( fa != null )
				{
					log.debug("Found attribute in context data: " + fa);
					subIsReadOnly = fa.isReadOnly();
					subRequired = fa.isRequired();
					subOptional = fa.isOptional();
					// hasSubmitContent is "true" for a SUBMIT form whose attribute has a value.
					if ("SUBMIT".equals(typeOfForm) && fa.hasValue())
					{
						hasSubmitContent = "true";
					}
				}
				else
				{
					log.debug("Did not find attribute in context data: " + attrName);
				}
			}
			else
			{
				log.debug("No context data in which to find attribute properties for: " + attrName);
			}
		}
		// Each value goes both to the file text substitution and to the template parser's globals.
		// SUB_HAS_SUBMIT_CONTENT goes only to the substitution.
		substitutions.put("SUB_IS_READONLY",subIsReadOnly);
		addGlobalParam("SUB_IS_READONLY",subIsReadOnly);
		substitutions.put("SUB_REQUIRED",subRequired);
		addGlobalParam("SUB_REQUIRED",subRequired);
		substitutions.put("SUB_OPTIONAL",subOptional);
		addGlobalParam("SUB_OPTIONAL",subOptional);
		substitutions.put("SUB_IS_MODIFIABLE","true");
		addGlobalParam("SUB_IS_MODIFIABLE","true");
		
		substitutions.put("SUB_HAS_SUBMIT_CONTENT",hasSubmitContent);

		// Check to see if we'll be building Javascript for a data panel
		String useFormToken = Boolean.valueOf((String)getLocalParam(SUB_USE_FORM_TOKEN)).toString();
		substitutions.put(SUB_USE_FORM_TOKEN,useFormToken);
		addGlobalParam(SUB_USE_FORM_TOKEN,useFormToken);
		
		// Retrieve all of the substitution strings
		boolean hasSubVals = false;
		Enumeration en = enumLocalParams();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			// The match is on SUB_ anywhere in the key. These local values replace the defaults
			// put above, so a raw SUB_USE_FORM_TOKEN overwrites the normalized one in
			// substitutions but not in globals.
			if (key.indexOf("SUB_") >= 0 || key.equals("CCM_FORM")) {
				hasSubVals = true;
				String value = (String)getLocalParam(key);
				substitutions.put(key,value);
				
				// A set of variables will be substituted in BOTH the substitute section of PTInclude.java
				// and in TemplateParser.java
				if ((key.equals("SUB_IS_READONLY")) ||
						(key.equals("SUB_REQUIRED")) ||
						(key.equals("SUB_OPTIONAL")) ||
						(key.equals("SUB_IS_MODIFIABLE")) ||
						(key.equals("SUB_ATTR")))
				{
					addGlobalParam(key,value);
				}
			}
		}

		// Apply and including of the file or the application of the substitutions
		addSubAttrLiteral(substitutions);
		if (sublabel != null)
		{
			substitutions.put("SUB_LABEL", sublabel);
			addGlobalParam("SUB_LABEL", sublabel);
		}
		else
		{
			substitutions.remove("SUB_LABEL");
			removeGlobalParam("SUB_LABEL");
		}
		
		// If any SUB_ or CCM_FORM key is present, files are read with substitution; otherwise
		// every local parameter names a file.
		return hasSubVals ? parseForms(error) : parseFiles(error);
	}

	/**
	 * Check the user's access credentials to see if the Applet should be
	 * displayed or not.
	 * 
	 * @return true if the applet may be displayed
	 */
	@SuppressWarnings("unused")
	private boolean displayApplet()
	{
		UserInfo userInfo = null;
		try
		{
			String sToken = (String)getGlobalParam("token");
			userInfo = new CcmApi().GetActiveUserInfo(sToken);
		}
		catch (Exception e)
		{
			// Any failure, including a missing token, hides the applet.
			return false;
		}

		return PTUtility.canDisplayApplet(userInfo);
	}
	
	/**
	 * Sets SUB_ATTR_LITERAL to SUB_ATTR, or to the placeholder's attribute or type when the
	 * placeholder is attribute-based.
	 */
	private void addSubAttrLiteral(Map map)
	{
		String attrName = (String)map.get("SUB_ATTR");
		if (attrName != null)
		{
			Placeholder ph = (Placeholder)getGlobalParam("PLACEHOLDER");
			if(ph != null) {
				boolean attributeBased = ph.isAttributeBased();
				if(attributeBased) {
					attrName = ph.getAttributeOrType();
				}
			}
									
			map.put("SUB_ATTR_LITERAL", attrName);
		}
	}
	// ------------------------------------------------------
	// Private methods
	// ------------------------------------------------------
	
	
	/**
	 * Concatenate the files named by the local parameters and process the
	 * result.
	 * @param error the error object to report failures to
	 * @return the processed content, or null on failure
	 */
	@SuppressWarnings("unused")
	private String parseFiles
	(
		PTError error
	)
	{
		// Read the file(s) and concatenate the contents of the files
		StringBuilder sb = new StringBuilder();
		
		Enumeration en = enumLocalParams();
		while( en.hasMoreElements() )
		{
			// The parameter key itself is the file name relative to the include directory. One
			// unreadable file aborts the whole include with null.
			String path = PTUtility.getIncludeDir() + (String)en.nextElement();
			File file = new File( path );
			if( file.exists() && file.canRead() )
			{
				sb.append(PackageInstaller.ReadFile(path,false));
				sb.append(PTUtility.Line_Separator);
			}
			else
			{
				log.error("File does not exist or cannot be read: " + path);
				error.setGeneralError("Failed to include file: " + path);
				return null;
			}
		}
		
		// Now substitute the parameters
		return parseBuffer(sb,error);
	}
	
	
	/**
	 * Read the files named by the local parameters, replace the substitution
	 * keys in each with their values, and process the concatenated result.
	 * @param error the error object to report failures to
	 * @return the processed content, or null on failure
	 */
	private String parseForms
	(
		PTError error
	)
	{
		// Read the file(s) and concatenate the contents of the files
		StringBuilder sb = new StringBuilder();
		List<String> keys = new ArrayList<String>( substitutions.keySet() );
		// Sort by reverse order
		Collections.sort( keys, Collections.reverseOrder() );
		
		Enumeration en = enumLocalParams();
		while( en.hasMoreElements() )
		{
			String path = (String)en.nextElement();
			// Substitution keys are skipped, and every other local parameter is a file to include.
			if( path.indexOf("SUB_") < 0 && !path.equals("CCM_FORM") )
			{
				String fileName = PTUtility.getIncludeDir() + path;
				File file = new File( fileName );
				if( file.exists() && file.canRead() )
				{
					String temp = PackageInstaller.ReadFile(fileName,false);
					for( String key : keys )
					{
						String value = substitutions.get(key);
						temp = PTUtility.substitute(temp, key, value);
					}
					sb.append(temp);
					sb.append(PTUtility.Line_Separator);
				}
				else
				{
					log.error("File does not exist or cannot be read: " + fileName);
					error.setGeneralError("Failed to include file: " + fileName);
					return null;
				}
			}
		}
		
		// Process the file(s)
		return parseBuffer(sb,error);
	}

	
	/**
	 * Process a concatenated buffer of all of the files listed in the
	 * LocalParams with the template parser, using the global parameters.
	 * @param sb a buffer of concatenated file data.
	 * @param error the error object to report failures to
	 * @return the evaluated content, "" for an empty buffer, or null on failure
	 */
	private String parseBuffer
	(
		StringBuilder sb,
		PTError error
	)
	{
		// No file content returns "" without invoking the parser.
		if (sb == null || sb.length() == 0)
			return "";
		
		try
		{
			// This snapshot includes the globals added in doRun, which the template parser needs
			// to see.
			Hashtable params = new Hashtable();
			Enumeration en = enumGlobalParams();
			while (en.hasMoreElements())
			{
				String gp = (String)en.nextElement();
				Object val = getGlobalParam(gp);
				params.put(gp, val);
			}
			
			TemplateParser tp = new TemplateParser();
			
			return tp.evaluate(params, sb.toString());
		}
		catch (WsletException we)
		{
			log.error(we.toString());
			error.setGeneralError("Failed to parse the included file");
			return null;
		}
	}
	
};
