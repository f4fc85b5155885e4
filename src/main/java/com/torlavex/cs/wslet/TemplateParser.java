package com.torlavex.cs.wslet;

import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Splits a template into text blocks and Wslet objects, then expands them in order; parse must run
 * before expand.
 */
public class TemplateParser {

	// Log category
	static final Logger	log = Logger.getLogger(TemplateParser.class);

	/**
	 * Only these three casings are recognised as start tags; other mixes stay plain text.
	 */
	private static final String	WSLET_START_ID = "<!-- WSLET";
	private static final String	mixed_WSLET_START_ID = "<!-- Wslet";
	/**
	 * The end tag is matched without regard to case.
	 */
	private static final String	WSLET_END_ID = "/WSLET -->";
	private static final String	WSLET_GEN_ID = "<!-- WSLET CODE=PTGenerate";
	private static final String	mixed_WSLET_GEN_ID = "<!-- Wslet CODE=PTGenerate";
	

	/*
	 * (non-Javadoc) If this value is true, only process wslets within the
	 * Template.xsl whose code name starts with 'PTGenerate', otherwise process
	 * all the wslets.
	 */
	private boolean						generateOnly;

	/*
	 * (non-Javadoc) An ordered collection of string blocks and Wslet objects
	 * generated in the parsing process.
	 */
	private ArrayList					templateComponents;

	/*
	 * (non-Javadoc) Parser used for wslet tags.
	 */
	private WsletParser					wsletParser	= new WsletParser();

	/**
	 * @param generateOnly
	 */
	public TemplateParser(boolean generateOnly)
	{
		// when true, do not process wslets other then PTGenerate
		this.generateOnly = generateOnly;
	}

	/**
	 * this constructor enables processing all wslets found in template
	 * 
	 */
	public TemplateParser()
	{
		this(false);
	}

	/**
	 * Short-hand method that combines the steps of parsing and expanding. This
	 * method is suitable for the case when the caller does not care the
	 * individual parsing and expanding phases.
	 * 
	 * @param globalParams	parameter map available to all Wslet objects
	 * @param text			the raw Template.xsl
	 * @throws WsletException
	 *             if exception occurs during the parsing or the execution of
	 *             wslet.
	 */
	public String evaluate(Hashtable globalParams, String text) throws WsletException
	{
		parse(text);
		return expand(globalParams);
	}
	
	/**
	 * Same as evaluate(Hashtable, String)
	 * add two entries to globalParams:
	 * 		Loaded_File	-	file name
	 * 		Loaded_File_Path	-	full path file name
	 * 
	 */
	public String evaluate(Hashtable globalParams, File textFile) throws WsletException
	{
		// These entries go into the caller's map and overwrite earlier values; they stay there
		// even if parsing fails.
		globalParams.put("Loaded_File", textFile.getName());
		globalParams.put("Loaded_File_Path", textFile.getAbsolutePath());
		
		parse(textFile);
		return expand(globalParams);
	}

	/**
	 * Streaming version of evaluate(). The parsed and evaluated contents are
	 * directly written to the java.io.Writer specified by the 'log' parameter.
	 * 
	 * @param globalParams	parameter map available to all Wslet objects
	 * @param text			the raw Template.xsl
	 * @throws WsletException
	 *             if exception occurs during the parsing or the execution of
	 *             wslet.
	 */
	public void evaluate(Hashtable globalParams, String text, Writer log) throws WsletException
	{
		parse(text);
		expand(globalParams, log);
	}
	
	/**
	 * Streaming version of evaluate(). The parsed and evaluated contents are
	 * directly written to the java.io.Writer specified by the 'log' parameter.
	 * 
	 * @param globalParams	parameter map available to all Wslet objects
	 * @param textFile		file holding the raw Template.xsl
	 * @throws WsletException
	 *             if exception occurs during the parsing or the execution of
	 *             wslet.
	 */
	public void evaluate(Hashtable globalParams, File textFile, Writer log) throws WsletException
	{
		globalParams.put("Loaded_File", textFile.getName());
		globalParams.put("Loaded_File_Path", textFile.getAbsolutePath());
		
		parse(textFile);
		expand(globalParams, log);
	}

	/**
	 * Parses the raw template text and generates an internal representation. An
	 * internal representation of the template is an ordered collection of
	 * string blocks and the preinitialized wslet objects, which is later used by
	 * the expand method. The evaluate methods first call this method.
	 * 
	 * In parsing, <!-- WSLET ... /WSLET -->s are treated as the delimiter
	 * between a wslet and the reset of text.
	 * 
	 * @param text			a parameter object whose type is String
	 * @throws WsletException
	 */
	public void parse(String text) throws WsletException
	{
		// The list is reset first, so null text leaves it empty and expand writes nothing instead
		// of throwing.
		templateComponents = new ArrayList();

		if(text == null)
			return;

		// identifying the start and end tags and create an internal data
		// structure of the wslet structure
		int pos = 0; // the current pos in template

		while(pos < text.length())
		{
			// look for the start ID
			int wsletStartPos = findWsletStartPos(text, pos);

			// With no further start tag, the rest of the text becomes the trailing block.
			if(wsletStartPos < 0)// no more wsletS
				break;

			String notAWslet = text.substring(pos, wsletStartPos);
			// add the matter before Wslet as a text block
			if(notAWslet.length() > 0)
				templateComponents.add(notAWslet);

			// find the matching end delimiter
			int wsletEndPos = findWsletEndPos(text, wsletStartPos + WSLET_START_ID.length());

			// Wslet code with delimiters but without text before the start
			String wsletCode = text.substring(wsletStartPos, wsletEndPos);
			// generateOnly, process where code=PTGenerate*
			if(!generateOnly || (generateOnly && isPTGenerateWslet(wsletCode)))
			{
				// In generate-only mode, tags not naming PTGenerate are kept verbatim as text,
				// delimiters included.
				templateComponents.add(wsletParser.wslet(wsletCode));
			}
			else
			{
				// it is not processed, will be added as text
				// incl. WSLET start and end brackets
				templateComponents.add(wsletCode);
			}
			// Continues just past the end tag, so tags never overlap.
			pos = wsletEndPos;
		}
		// add to the text block transit components
		String trailText = text.substring(pos, text.length());

		if(trailText.length() > 0)
			templateComponents.add(trailText);
	}

	/**
	 * Loads the file and parses its contents.
	 * 
	 * @see #parse(String)
	 */
	public void parse(File f) throws WsletException
	{
		String str;
		
		try
		{
			str = PTUtility.loadFile(f, 
					PTUtility.getSystemData().GetJavaStringCharSet());
			parse(str);
		}
		catch(IOException e)
		{
			// Only the IO message is kept in the new exception.
			throw new WsletException("Failed to parse file due to IO error: " + e.getMessage());
		}
	}
	
	/**
	 * Computes and returns the value of the expanded template.
	 * 
	 * @param globalParams	parameter map available to all Wslet objects
	 * @return the full expansion result
	 * @throws WsletException
	 *             when errors occur during expansion
	 */
	public String expand(Hashtable globalParams) throws WsletException
	{
		StringWriter buf = new StringWriter();
		expand(globalParams, buf);
		return buf.toString();
	}

	private int findWsletStartPos(String text, int fromIndex)
	{
		int wsletStartPos = -1;

		if(generateOnly)
		{
			// look for the one starting with the code=PTGenerate
			wsletStartPos = text.indexOf(WSLET_GEN_ID, fromIndex);
			// also search for it as lowercase string, keeping the nearest match
			wsletStartPos = nearest(wsletStartPos, text.indexOf(WSLET_GEN_ID.toLowerCase(), fromIndex));
			// and for the mixed-case form
			wsletStartPos = nearest(wsletStartPos, text.indexOf(mixed_WSLET_GEN_ID, fromIndex));
		}
		else
		{
			// look for any wslet
			wsletStartPos = text.indexOf(WSLET_START_ID, fromIndex);
			wsletStartPos = nearest(wsletStartPos, text.indexOf(WSLET_START_ID.toLowerCase(), fromIndex));
			wsletStartPos = nearest(wsletStartPos, text.indexOf(mixed_WSLET_START_ID, fromIndex));
		}

		return wsletStartPos;
	}

	private static int nearest(int a, int b)
	{
		return (a < 0 || (b >= 0 && b < a)) ? b : a;
	}

	/**
	 * Scans from just after the start marker; a "/WSLET -->" inside single or double quotes is
	 * skipped, and a quote of the other kind inside a quoted run is literal. Returns the index
	 * just past the end tag and throws when none is found.
	 */
	private int findWsletEndPos(String text, int pos) throws WsletException
	{
		char quoteMode = 0;
		int textLen = text.length();
		while(pos < textLen)
		{
			char ch = text.charAt(pos);
			switch(ch)
			{
				case '"':
				case '\'':
					if(quoteMode == 0)
						quoteMode = ch;
					else if(quoteMode == ch)
						quoteMode = 0;
				break;
				case '/':
					if(quoteMode == 0)
					{
						int endLen = WSLET_END_ID.length();
						if(text.regionMatches(true, pos, WSLET_END_ID, 0, endLen))
						{
							pos += endLen;
							return pos;
						}
					}
				break;
			}
			pos++;
		}

		throw new WsletException("Malformed wslet: missing end tag");
	}

	private boolean isPTGenerateWslet(String wslet)
	{
		if(wslet == null || wslet.length() == 0)
			return false;
		// 10 characters of "<!-- WSLET" plus one space gives 11, so exactly one space must precede
		// a case-insensitive "code=".
		int index = WSLET_START_ID.length() + " ".length();
		if(!wslet.regionMatches(true, index, "code=", 0, "code=".length()))
			return false;

		index += "code=".length();
		// An unquoted value must start with "PTGenerate", case-sensitively.
		if(wslet.startsWith("PTGenerate", index))
			return true;
		char ch = wslet.charAt(index);
		if(ch == '"' || (ch == '\'' && wslet.startsWith(ch + "PTGenerate" + ch, index)))
			return true;
		return false;
	}

	/**
	 * Executes the embedded wslet objects and places the outputs to the writer.
	 * This method is provided for applications that are concerned about the
	 * memory size.
	 * 
	 * @param globalParams	parameter map available to all Wslet objects
	 * @param output		destination of the template expansion
	 * @exception WsletException
	 *                if exception is thrown by any one of the wslet objects or
	 *                an IO errors is encourntered by the output writer.
	 */
	public void expand(Hashtable globalParams, Writer output) throws WsletException
	{
		// A null list means parse was never called on this instance.
		if(templateComponents == null)
			throw new IllegalStateException("Method sequence violation: "
					+ "Must invoke parse() before expand()");

		try
		{
			for(int i = 0; i < templateComponents.size(); i++)
			{
				Object obj = templateComponents.get(i);

				if(obj instanceof Wslet)
				{
					Wslet wslet = (Wslet)obj;
					// Global parameters are set on each expand, so one parsed template can be
					// expanded again with other parameters; the same Wslet objects are reused each
					// time.
					wslet.setGlobalParams(globalParams);
					// A null result adds nothing to the output.
					String result = wslet.doRun();
					if(result != null)
						output.write(result);
					else
					{
						if(log.isDebugEnabled())
							log.info("Warning: The wslet '" + wslet.getClass().getName()
									+ "' returned null");
					}
				}
				else
				{
					// Text blocks are written unchanged.
					output.write(obj.toString());
				}
			}
		}
		catch(IOException e)
		{
			throw new WsletException("Failed to expand file due to an IO error: " + e.getMessage());
		}
	}

}
