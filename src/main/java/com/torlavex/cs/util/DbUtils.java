/*
 * Static helpers for a change-request tool, grouped around three jobs: formatting a raw
 * change-request log, loading database-backed list box values, and reading per-database DCM
 * settings. Log text goes from formatLog to ParseLog, which picks a LogBuilder by output encoding,
 * and then to parseLog, which walks the log line by line and drives that builder. The
 * LoadDBListbox overloads fetch values through ChangeApi system-info queries, an etc file or a
 * given string, and store them in a ConfigEntry keyed by database name. The class also shares two
 * pieces of state through synchronized methods: a Random used for file names, and a data log that
 * CreateDataLog must set before the other data-log methods are called.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.UnknownDatabaseException;
import com.torlavex.cs.user.CmRoleAssignments;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.logbuilder.LogBuilder;
import com.torlavex.cs.util.logbuilder.LogBuilderCsv;
import com.torlavex.cs.util.logbuilder.LogBuilderInteractiveHtml;
import com.torlavex.cs.util.logbuilder.LogBuilderRtf;
import com.torlavex.cs.util.logbuilder.LogBuilderStaticHtml;
import com.torlavex.cs.util.logbuilder.LogBuilderXml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DbUtils {

	final static Logger log = Logger.getLogger(DbUtils.class);

	/**
	 * Listbox source types, compared against ConfigEntry.GetDatabaseListboxType; of these, only
	 * cfg_FROM_DATABASE_ATTRIBUTE is tested in this class, where it lets a per-database file name
	 * replace the list's attribute name.
	 */
	public static final String cfg_FROM_DATABASE_FILE = "FROM_DATABASE_FILE";
	public static final String cfg_FROM_DATABASE_VALUES = "FROM_DATABASE_VALUES";
	public static final String cfg_FROM_DATABASE_ATTRIBUTE = "FROM_DATABASE_ATTRIBUTE";
	public static final String cfg_NOT_DATABASE_SPECIFIC = "NOT_DATABASE_SPECIFIC";
    public static final String cfg_FROM_EXTERNAL_SOURCE = "FROM_EXTERNAL_SOURCE";

	/**
	 * Shared by GetRandomFileName and GetRandomNumber; both are synchronized on the class, so
	 * draws from this generator are serialized.
	 */
	private static Random PTDataFileRandomExtention = new Random();
	/**
	 * Stays null until CreateDataLog runs, and PrintDataLog, DeleteDataLog and ReadDataLog
	 * dereference it directly, so CreateDataLog has to be called first.
	 */
	private static PTDebug tsDataLog = null;

	/**
	 * Every member is static, and the private constructor keeps the class from being instantiated.
	 */
	private DbUtils() {
		//never
	}

	/**
	 * This method gets the log preferences of interest for the given sessionid
	 */
	private static boolean getLogPreference(String sessionid, String configKey) {
	    // Every failure path answers true, so a section stays visible unless a stored preference
	    // says otherwise: a missing profile entry, a failed LDAP lookup or a CcmApiException all
	    // give true.
	    try {
	        CcmApi api = new CcmApi();
	        UserInfo userInfo = api.GetActiveUserInfo(sessionid);
    	    String userName = userInfo.getUser();
    	    String dbName = userInfo.getDatabase();
    	    // The key is stored with an empty value and read back after the lookup; only a value
    	    // equal to "true", ignoring case, turns the preference on.
    	    Hashtable ldapData = new Hashtable();
    	    String keyName = configKey;
            ConfigEntry ce = PTUtility.getSystemData().GetUserProfileEntry(keyName);

            if (ce == null) {
                return true;
            }

            // Per-database entries get the database name appended, so "user_cr_notes" for database
            // "prod" is looked up as "user_cr_notes_prod".
            if (ce.GetUseDB()) {
                keyName += "_" + dbName;
            }
            ldapData.put(keyName, "");
            if (!UserPreferenceMgr.getUserLdapInfoCached(userName, sessionid, ldapData)) {
                return true;
            }
            return "true".equalsIgnoreCase((String)ldapData.get(keyName));
	    } catch(CcmApiException e) {
	        log.error("Failed to obtain Log Preferences", e);
	        return true;
	    }
	}
	
	/**
	 * Each of these three wrappers passes a fixed profile key to getLogPreference.
	 */
	public static boolean isUserShowingNotes(String sessionid) {
	    return getLogPreference(sessionid, "user_cr_notes");
	}
	
	public static boolean isUserShowingModifications(String sessionid) {
        return getLogPreference(sessionid, "user_cr_modifications");
    }
	
	public static boolean isUserShowingTransitions(String sessionid) {
        return getLogPreference(sessionid, "user_cr_transitions");
    }

	/**
	 * Sends the header text to the builder method that matches the mark; parseLog calls it only
	 * after matching one of the three delimiters, so its default branch is never reached from
	 * there.
	 */
	private static void handleLogHeader(char c, String rest, LogBuilder builder) {
        switch(c) {
            case TransitionLog.TRANSITION_DELIMITER:
                builder.addTransitionHeader(rest);
                break;
            case TransitionLog.NOTE_DELIMITER:
                builder.addNoteHeader(rest);
                break;
            case TransitionLog.MODIFY_DELIMITER:
                builder.addModificationHeader(rest);
                break;
            default:
                throw new RuntimeException("Invalid log header mark: '" +
                        c + "'");
        }
    }
	/**
	 * A line that begins with a TransitionLog delimiter starts a new entry: the open text block is
	 * closed, the rest of the line becomes the header, and a new text block is opened. Other lines
	 * are body text and either go straight to addLogText or are held in the builder's
	 * extended-text buffer. That buffer is flushed at each header, before ordinary text that
	 * follows buffered lines, and at the end. The result is builder.finish().
	 */
	public static String parseLog(final String dcmlog, final LogBuilder builder) {
        if (dcmlog == null) {return "";}
        if (dcmlog.length() == 0) {return "";}
        final BufferedReader dcmlogReader = new BufferedReader(new StringReader(dcmlog));
        String line;
        boolean textOpen = false; //There is an open CDATA section for text to be logged
        boolean inNote = false; //there is a log header and this note is not from the transition
        boolean inTransSec = false; //there is a log header and this text insign this section of the log may or may not be from the transition
        // Set after a line of the form "NAME: (text value)" for a plain-text attribute; from then
        // on every body line is buffered until the next header clears the flag.
        boolean extendedTextMode = false;
        // The process definition is used to look up attribute definitions by the name found before
        // a colon in a body line.
        final CrProcess processDef = ServiceLocator.processService().getProcess();
        // attribute check for extended text
        AttributeDefinition atDfn = null;
        // True only when a _COMMENTS attribute exists and its web type is the empty string; if the
        // lookup throws ProcessException, the definition stays null and this stays false.
        boolean attrHandGoodFormat = false;
        try {
            atDfn = processDef.getAttributeDef("_COMMENTS");
        } catch (ProcessException e1) {
            log.debug("_COMMENTS is not a valid attribute in this process.");
        }
        if (atDfn!=null)
            attrHandGoodFormat=(atDfn.getWebType().equals(""));
        
        try {
            while (null != (line = dcmlogReader.readLine())) {
                // A blank line is buffered while in extended-text mode, or inside a note when
                // extended-text handling is on and _COMMENTS qualifies; otherwise it is emitted as
                // plain text. The continue also keeps line.charAt(0) from running on an empty
                // string, where it would throw.
                if (0 == line.length()) {
                	if (!extendedTextMode && !(inNote && PTUtility.getSystemData().getHandleDcmExtendedText() && attrHandGoodFormat)
                			) {
                		builder.addLogText(line);
                	} else {
                		builder.addToExtendedTextBuffer(line);
                	}
                	continue;
                }
                // The first switch only resets state for a header mark, and the second emits
                // output, so the buffer is always flushed before the new header is written and
                // buffered text stays with the entry it came from.
                final char c = line.charAt(0);
                
                // When any log header is added the extended text buffer must be flushed
                switch(c) {
                    // Any of these tags indicate a new type of log entry, images for
                    // these types of entries are added seperatly so when a tag
                    // of this type is found the buffer containing the image must be flushed
                case TransitionLog.TRANSITION_DELIMITER:  // Transition
                    builder.flushExtendedTextBuffer();
                    inNote=false;
                    extendedTextMode = false;
                    // A transition opens a section in which body lines are checked for the
                    // extended-text marker, until a line containing the marker or the dashed
                    // separator line closes it.
                    inTransSec = true;
                    break;
                case TransitionLog.NOTE_DELIMITER:  // Note
                    builder.flushExtendedTextBuffer();
                    inNote = true;
                    extendedTextMode = false;
                    inTransSec = false;
                    break;
                case TransitionLog.MODIFY_DELIMITER:  // Modification
                    builder.flushExtendedTextBuffer();
                    inNote=false;
                    extendedTextMode = false;
                    inTransSec = false;
                    break;
                default:
                    break;
                }
                           
                switch (c) {
                case TransitionLog.TRANSITION_DELIMITER:
                case TransitionLog.NOTE_DELIMITER:
                case TransitionLog.MODIFY_DELIMITER:
                    // No text block is open before the first header, so endLogText is called only
                    // once beginLogText has run.
                    if (textOpen) {
                        builder.endLogText();
                    }
                    // The header text passed on excludes the one-character mark.
                    handleLogHeader(c, line.substring(1), builder);
                    builder.beginLogText();
                    textOpen = true;
                    break;
                default:
                    // Note bodies go to the buffer as a whole whenever extended-text handling is
                    // on and _COMMENTS qualifies; they are not checked for the marker character.
                    if (inNote) {
                    	if (PTUtility.getSystemData().getHandleDcmExtendedText() && attrHandGoodFormat) {
                    		builder.addToExtendedTextBuffer(line);
                    	} else {
                    		builder.addLogText(line);
                    	}
                    } else {
                        // Inside a transition section, the whole line is scanned for
                        // ExtendedTextMgr.DB_LESS_THAN.
                        if (PTUtility.getSystemData().getHandleDcmExtendedText() && attrHandGoodFormat && inTransSec) {
                    		char[] chrLine = line.toCharArray(); 
                    		boolean containsDbLessThan = false;
                    		for (char testChar: chrLine) {
                    			if (testChar == ExtendedTextMgr.DB_LESS_THAN) {
	  	                              containsDbLessThan = true;
	  	                        }
                    		}
                    		// A line with the marker is buffered and ends the section, so the
                    		// lines after it go through the attribute-name path below, which
                    		// flushes the buffer before writing ordinary text.
                    		if (containsDbLessThan) {
                    			builder.addToExtendedTextBuffer(line);
                    			inTransSec = false;
                    		} else {
                    			builder.addLogText(line);
                    			// The exact separator line ends the section without buffering
                    			// anything.
                    			if (line.equals(" ---------- ")) {
                    				inTransSec = false;
                    			}
                    		}
                    	} else {
                    		// Once extended-text mode is on, lines are buffered without the flush
                    		// below, so a multi-line value stays together until the next header.
                    		if (extendedTextMode) {
                    			builder.addToExtendedTextBuffer(line);
                    			continue;
                    		}	
                    		// The text before the first colon is tried as an attribute name; for
                    		// example, "Severity: high" tries "Severity". An unknown name throws
                    		// ProcessException, which is logged, and the line is then treated as
                    		// ordinary text.
                    		int colonIdx = line.indexOf(":");
                    		if (colonIdx != -1) {
                    			String possibleName = line.substring(0, colonIdx);
                    			
                    		    try {
                    		    	AttributeDefinition possibleDef = processDef.getAttributeDef(possibleName);
                    		        if(PTUtility.getSystemData().getHandleDcmExtendedText() && possibleDef.getWebType().equals("")) {
                    		            char[] chrLine = line.toCharArray(); 
                    		            boolean containsDbLessThan = false;
                    		            for (char testChar: chrLine) {
                    		                if (testChar == ExtendedTextMgr.DB_LESS_THAN) {
                    		                    containsDbLessThan = true;
                    		                }
                    		            }
                    		            // This matches only the exact form; for an attribute named
                    		            // Description, the line must be "Description: (text
                    		            // value)", with no marker character, to start
                    		            // extended-text mode.
                    		            if (!containsDbLessThan && line.equals(possibleDef.getName() + ": (text value)")) {
                    		                builder.addToExtendedTextBuffer(line);
                    		                extendedTextMode = true;
                    		                continue;
                    		            }
                    		        }
                    		    } catch (ProcessException e) {
                    		        log.debug("The string " + possibleName + " is not a valid attribute.  No need to check if its value contains extended text.");
                    		    }
                    		}
                    		// Any other body line first flushes pending buffered text, so buffered
                    		// lines come out before this one.
                    		builder.flushExtendedTextBuffer();
                    		builder.addLogText(line);
                    	}
                    }
                }
            }            
            
            // The last entry's buffered text and open block are closed before finish, so output
            // from the final entry is not lost.
            builder.flushExtendedTextBuffer();
            if (textOpen) builder.endLogText();
            return builder.finish();
        } catch (IOException e) {
            // On a read failure, whatever the builder has collected so far is still returned
            // through finish.
            log.info("parseLog(): Failed to parse log: " + e);
            return builder.finish();
        }
    }

	/**
	 * Returns "" for null or empty input; otherwise a regex replacement runs only when the
	 * character-class string built from the three flags is not empty.
	 */
	private static String filterLogEntries(String dcmlog, boolean suppressNotes, boolean suppressMods, boolean suppressTrans) {
	    if (dcmlog == null) {return "";}
        if (dcmlog.length() == 0) {return "";}

        // build regex character classes
        String sups = suppressNotes?"":"";
        sups += suppressMods?"":"";
        sups += suppressTrans?"":"";

	    if (sups.length() > 0)
	        dcmlog = Pattern.compile("["+sups+"").matcher(dcmlog).replaceAll("");
	    
	    return dcmlog;
	}

	/*
	 * Parses the <code>dcmlog</code> and generates an html master-detail log.
	 * Filters may be applied so that noted, modifications, or transition entrys
	 * may be omitted.
	 *
	 * @param dcmlog
	 * @param transFontStart
	 * @param noteFontStart
	 * @param modFontStart
	 * @param suppressNotes
	 * @param suppressModifications
	 * @param suppressTransitions
	 * @param outputEncoding
	 * @param interactiveHtml
	 * @return
	 */
	private static String ParseLog(String dcmlog,
			String transFontStart,
			String noteFontStart,
			String modFontStart,
			boolean suppressNotes,
			boolean suppressModifications,
			boolean suppressTransitions,
			String outputEncoding,
			boolean interactiveHtml) {

        if (dcmlog.length() == 0) {
            return "";
        }

        // Default font attributes apply only when the encoding is HTML, ignoring case, and the
        // caller passed null; for other encodings a null font value stays null.
        if (outputEncoding.equalsIgnoreCase("HTML") && transFontStart == null)
        	transFontStart = "color='purple'";

        if (outputEncoding.equalsIgnoreCase("HTML") && noteFontStart == null)
        	noteFontStart = "color='red'";

        if (outputEncoding.equalsIgnoreCase("HTML") && modFontStart == null)
        	modFontStart = "color=blue";

        LogBuilder builder;
        // The lookup is by exact key, so an encoding with no factory, such as "HTML", gets one of
        // the two HTML builders. Entry filtering is applied for static HTML and for factory
        // builders, but the interactive HTML builder receives the full log.
        LogBuilder.Factory factory = (LogBuilder.Factory)encodingsToLogBuilderFactories.get(outputEncoding);
        if (null == factory) {
        	if (!interactiveHtml) {
        		dcmlog = filterLogEntries(dcmlog, suppressNotes, suppressModifications, suppressTransitions);
        		builder = new LogBuilderStaticHtml(noteFontStart, modFontStart, transFontStart, outputEncoding);
        	} else {
        		builder = new LogBuilderInteractiveHtml(noteFontStart, modFontStart, transFontStart, outputEncoding);
        	}
        } else {
        	dcmlog = filterLogEntries(dcmlog, suppressNotes, suppressModifications, suppressTransitions);
        	builder = factory.createBuilder();
        }
        return parseLog(dcmlog, builder);
    }
	
	/**
	 * Maps an output encoding to the LogBuilder factory for CSV, XML and RTF output; it is built
	 * once in the static block below and wrapped so it cannot be modified.
	 */
	private static final Map encodingsToLogBuilderFactories;
	static {
		final Map tmp = new HashMap();
		tmp.put("CSV", LogBuilderCsv.FACTORY);
		tmp.put("XML", LogBuilderXml.FACTORY);
		tmp.put("", LogBuilderRtf.FACTORY);
        encodingsToLogBuilderFactories = Collections.unmodifiableMap(tmp);
	}
	
	/**
	 * A null encoding becomes "HTML", so ParseLog can call equalsIgnoreCase on it safely; the
	 * other arguments are passed through unchanged.
	 */
	public static String formatLog(String dcmlog,
			String transFontStart,
			String noteFontStart,
			String modFontStart,
			boolean suppressNotes,
			boolean suppressModifications,
			boolean suppressTransitions,
			String outputEncoding,
			boolean interactiveHtml) {

		if (outputEncoding == null) {
			outputEncoding = "HTML";
		}

        return ParseLog(dcmlog,
                        transFontStart,
                        noteFontStart,
                        modFontStart,
                        suppressNotes,
                        suppressModifications,
                        suppressTransitions,
                        outputEncoding,
                        interactiveHtml);
    }

	/**
	 * Returns the attribute's value from the form, or "" when the attribute is missing or empty.
	 * Two attributes are post-processed into pipe-separated lists. VALID_CREATES_USER keeps only
	 * the transitions listed in the START_HERE value list, with primary ones first and a label on
	 * each. VALID_TRANSITIONS keeps ADMIN_ROLE and transitions that have a template entry, can
	 * optionally fall back to HIDDEN_ variants, and can optionally add labels.
	 */
	public static String getCRProcessData(FormData dialogForm, String attribute, boolean returnHiddenTrans, boolean addLabels)  {
		FormAttribute attr = null;
		String data = "";

		if ((attr = dialogForm.getAttribute(attribute)) != null)	{
			data = attr.getValue();
			if (data == null || data.length() == 0)	{
				data = "";
			}
		}

		if (attribute.equals("VALID_CREATES_USER") && data.length() > 0) {
			String listOfValid = "";
			Vector valids = PTUtility.parseValues(data, "|");
			ConfigEntry startHereProfile = PTUtility.getSystemData().GetValueListBoxEntry("START_HERE");
			// Wrapping the list in pipes makes the indexOf test match whole names only: with
			// "|A|AB|", looking for "A" searches for "|A|", which does not match inside "AB".
			listOfValid = "|" + startHereProfile.GetValuesList("|") + "|";
			CrProcessSecurity crPSecurity = PTUtility.getCRProcessSecurity();
			SubmitForm frm = new SubmitForm();
			for (int i = 0, n = valids.size(); i < n; i++) {
				String lookAhead = (String)valids.elementAt(i);
				if (listOfValid.indexOf("|" + lookAhead + "|") >= 0) {
					// SubmitForm puts primary transitions at the front; for input B, A, C with A
					// primary, the output order is A, B, C.
					frm.setValues(lookAhead, crPSecurity.isPrimaryTransition(lookAhead));
				}
			}
			return frm.getValues();
		} else if (attribute.equals("VALID_TRANSITIONS") && data.length() > 0) {
			StringBuilder newData = new StringBuilder("");
			Vector valids = PTUtility.parseValues(data, "|");
			for (int i = 0, n = valids.size(); i < n; i++) {
				String lookAhead = (String)valids.elementAt(i);
				// ADMIN_ROLE is kept without checking for a template and is never given a label,
				// even when addLabels is set.
				if (lookAhead.equalsIgnoreCase("ADMIN_ROLE")) {
					if (newData.length() > 0) {
						newData.append("|");
					}
					newData.append(lookAhead);
					continue;
				}
				ConfigEntry tce = PTUtility.getSystemData().GetTemplateEntry(lookAhead);
				if (tce != null) {
					if (newData.length() > 0) {
						newData.append("|");
					}
					newData.append(lookAhead);
					if (addLabels) {
						newData.append(":" + PTUtility.getCRProcessSecurity().getTransitionLabel(lookAhead));
					}
				}
				else if (returnHiddenTrans) {
					// is there a hidden transition
					lookAhead = "HIDDEN_" + lookAhead;
					// The HIDDEN_ prefix is tried only when there is no template for the plain
					// name, and the output then carries the prefixed name.
					tce = PTUtility.getSystemData().GetTemplateEntry(lookAhead);
					if (tce != null) {
						if (newData.length() > 0) {
							newData.append("|");
						}
						newData.append(lookAhead);
						if (addLabels) {
							newData.append(":" + PTUtility.getCRProcessSecurity().getTransitionLabel(lookAhead));
						}
					}
				}
			}
			return newData.toString();
		}
		return data;
	}

	/**
	 * The file is opened with the system's configured charset, and an existing file is truncated.
	 * Every failure is logged and returns false; the separate catch clauses only change the log
	 * message and level.
	 */
	public static boolean WriteFile(String filename, String data) {
		BufferedWriter writer;
		try  {
			writer = new BufferedWriter
					(new OutputStreamWriter(
							new FileOutputStream(filename),
							PTUtility.getSystemData().GetJavaStringCharSet()));
		}
		catch (FileNotFoundException e) {
			log.info("Write file cannot be created: " + filename);
			return false;
		}
		catch (SecurityException e) {
			log.info("Write file security error: " + filename);
			return false;
		}
		catch (Exception e) {
			log.error("Write file error: " + filename, e);
			return false;
		}
		try {
			writer.write(data, 0, data.length());
			writer.close();
		}
		catch(Exception e){
			log.error("Write file error: " + filename, e);
			return false;
		}
		return true;
	}

	public static String FileNameFilter(String filename) {
		// An empty name becomes "attachment"; if the encoder throws, the name is returned
		// unencoded.
		if (filename.length() == 0) return "attachment";
		try {
			return com.torlavex.cs.util.CsUrlEncoder.encodeFileName16(filename);
		}
		catch (Exception e) {
			return filename;
		}
	}

	/**
	 * Builds prefix + current milliseconds + "." + a non-negative random int, for example
	 * "rpt<millis>.<n>", and passes it through FileNameFilter. If that fails, prefix + ".tmp" is
	 * used instead.
	 */
	public	static synchronized String GetRandomFileName(String prefix) {
		try {	// adding timestamp value, to the random number. To avoid conflict.
			return FileNameFilter(prefix +
					((new Date()).getTime()) + "." +
					String.valueOf(Math.abs(PTDataFileRandomExtention.nextInt())));
		}
		catch (Exception e) {
			log.error("GetRandomFileName:", e); 
            return FileNameFilter(prefix+".tmp");
		}
	}

	public	static synchronized String GetRandomNumber() {
		return String.valueOf(Math.abs(PTDataFileRandomExtention.nextInt()));
	}

	/**
	 * Replaces any earlier data log object; the two file names and the prefix are passed to
	 * PTDebug as given.
	 */
	public static synchronized void CreateDataLog(String logfnPrefix) {
		tsDataLog = new PTDebug("ts_data.xml", "ts_data.old", logfnPrefix);
	}

	/**
	 * These methods share the class lock with CreateDataLog, so a call never overlaps with the log
	 * object being replaced.
	 */
	public static synchronized void PrintDataLog(String message) {
		tsDataLog.logMessage(message);
	}

	public static synchronized boolean DeleteDataLog() {
		return tsDataLog.deleteDebug();
	}

	public static synchronized String ReadDataLog() {
		return tsDataLog.readDebug();
	}

	/**
	 * Order matters here. CCM_ROLES is merged with the session's roles, sorted, and then returned.
	 * A per-database file name may replace the attribute name. An empty name loads nothing.
	 * TRANSITION_USER backed by "users" is capped by the configured maximum. Everything else gets
	 * an uncapped system-info query. Results are split on Line_Separator and stored under the
	 * session's database, and every failure is reported through iErr.
	 */
	public static void LoadDBListbox(String listName, CmSession session, PTError iErr) {
		ConfigEntry lce = null;
		String defaultDBlist = "";
		String type = "";

		try {
			ChangeApi changeApi =  null;
			FormData dialogForm = null;
			FormAttribute Fattr = null;
			lce = PTUtility.getSystemData().GetListBoxEntry(listName);
			defaultDBlist = lce.GetList();
			type = lce.GetDatabaseListboxType();
			
			if (listName.equals("CCM_ROLES")) {
			    lce.MergeWithValues(CmRoleAssignments.getCMRoles(session));
			    lce.sortValuesCaseInsensitive();
			    return;
			}
			/// ================= Look for the configuration file - to overide the default value ======================
			if (type.equals(DbUtils.cfg_FROM_DATABASE_ATTRIBUTE)) {
				String flfn = lce.GetDBFileName(session.getDatabase());
				if (flfn != null && flfn.length() > 0) {
					defaultDBlist = flfn;
				}
			}

			// Limit the number of transition users
			if (defaultDBlist.length() <= 0) {
				return;
			}
			else if (listName.equals("TRANSITION_USER")) {
				if (defaultDBlist.equalsIgnoreCase("users")) {
					// We need to deal with the Maxon the number of users here
					int maxusers = PTUtility.getSystemData().GetMaxTransitionUsers();
					// A maximum of zero stores an empty value list without querying; a negative
					// maximum falls through to the uncapped load below.
					if (maxusers == 0) {
                        lce.SetDBValues(PTUtility.parseValues("", PTUtility.Line_Separator), session.getDatabase());
						return;
					}
					else if (maxusers > 0) {
						Fattr = null;
						dialogForm = new FormData();
						changeApi =  new ChangeApi(iErr);
						Fattr = new FormAttribute(defaultDBlist);
						dialogForm.addAttribute(Fattr);
						if (!changeApi.ccmGetSystemInfo(session, dialogForm, maxusers)) {
							log.info("DbUtils: LoadDBListbox: ccmGetSystemInfo: Fatal Error While Loading Listbox: TRANSITION_USER");
							iErr.setGeneralError("Fatal Error While Loading Configuration Data");
							return;
						}
						else if (iErr.isFatalError()) {
							return;
						}
                        lce.SetDBValues(PTUtility.parseValues(dialogForm.getAttribute(defaultDBlist).getValue(),
                                PTUtility.Line_Separator), session.getDatabase());
						return;
					}
				}
			}

			// ================= Now really load the list box ======================
			Fattr = null;
			dialogForm = new FormData();
			changeApi =  new ChangeApi(iErr);
			Fattr = new FormAttribute(defaultDBlist);
			dialogForm.addAttribute(Fattr);
			// This is the same query as the capped branch, but with -1 in place of the user
			// maximum.
			if (!changeApi.ccmGetSystemInfo(session, dialogForm, -1)) {
				log.info("DbUtils: LoadDBListbox: ccmGetSystemInfo: Fatal Error While Loading Configuration Data");
				iErr.setGeneralError("Fatal Error While Loading Configuration Data");
				return;
			}
			else if (iErr.isFatalError()) {
				return;
			}
            lce.SetDBValues(PTUtility.parseValues(dialogForm.getAttribute(defaultDBlist).getValue(),
					PTUtility.Line_Separator), session.getDatabase());
			return;
		}
		catch (Exception e) {
			log.error("DbUtils: LoadDBListbox: Fatal Error While Loading Configuration Data", e);
			iErr.setGeneralError("Fatal Error While Loading Configuration Data");
			return;
		}
	}
	
	public static void LoadDBListbox(String listName, String sessionid, String database, PTError iErr) {
	    // Uses the system's main configuration file as the source of the list entry.
	    LoadDBListbox(PTUtility.getSystemData().GetPTDataStruct(), listName, sessionid, database, iErr);
	}


	/**
	 * Works like the CmSession overload but takes an explicit ConfigFile, session id and database
	 * name; the transition-user maximum still comes from the system data. Here CCM_ROLES does not
	 * return after the merge, so processing continues to the attribute-based load.
	 */
	public static void LoadDBListbox(ConfigFile cf, String listName, String sessionid, String database, PTError iErr) {
	    ConfigEntry lce = null;
	    String defaultDBlist = "";
	    String type = "";

	    try {
	        ChangeApi changeApi =  null;
	        FormData dialogForm = null;
	        FormAttribute Fattr = null;
	        lce = cf.GetListBoxEntry(listName);
	        defaultDBlist = lce.GetList();
	        type = lce.GetDatabaseListboxType();
	        
	        if (listName.equals("CCM_ROLES")) {
	            lce.MergeWithValues(CmRoleAssignments.getCMRoles(sessionid));
	            lce.sortValuesCaseInsensitive();
	        }

	        /// ================= Look for the configuration file - to overide the default value ======================
	        if (type.equals(DbUtils.cfg_FROM_DATABASE_ATTRIBUTE)) {
	            String flfn = lce.GetDBFileName(database);
	            if (flfn != null && flfn.length() > 0) {
	                defaultDBlist = flfn;
	            }
	        }

	        // Limit the number of transition users
	        if (defaultDBlist.length() <= 0) {
	            return;
	        }
	        else if (listName.equals("TRANSITION_USER")) {
	            if (defaultDBlist.equalsIgnoreCase("users")) {
	                // We need to deal with the Maxon the number of users here
	                int maxusers = PTUtility.getSystemData().GetMaxTransitionUsers();
	                if (maxusers == 0) {
	                    lce.SetDBValues(PTUtility.parseValues("", PTUtility.Line_Separator), database);
	                    return;
	                }
	                else if (maxusers > 0) {
	                    Fattr = null;
	                    dialogForm = new FormData();
	                    changeApi =  new ChangeApi(iErr);
	                    Fattr = new FormAttribute(defaultDBlist);
	                    dialogForm.addAttribute(Fattr);
	                    if (!changeApi.ccmGetSystemInfo(sessionid, dialogForm, maxusers)) {
	                        log.info("DbUtils: LoadDBListbox: ccmGetSystemInfo: Fatal Error While Loading Listbox: TRANSITION_USER");
	                        iErr.setGeneralError("Fatal Error While Loading Configuration Data");
	                        return;
	                    }
	                    else if (iErr.isFatalError()) {
	                        return;
	                    }
	                    lce.SetDBValues(PTUtility.parseValues(dialogForm.getAttribute(defaultDBlist).getValue(),
	                            PTUtility.Line_Separator), database);
	                    return;
	                }
	            }
	        }

	        // ================= Now really load the list box ======================
	        Fattr = null;
	        dialogForm = new FormData();
	        changeApi =  new ChangeApi(iErr);
	        Fattr = new FormAttribute(defaultDBlist);
	        dialogForm.addAttribute(Fattr);
	        if (!changeApi.ccmGetSystemInfo(sessionid, dialogForm, -1)) {
	            log.info("DbUtils: LoadDBListbox: ccmGetSystemInfo: Fatal Error While Loading Configuration Data");
	            iErr.setGeneralError("Fatal Error While Loading Configuration Data");
	            return;
	        }
	        else if (iErr.isFatalError()) {
	            return;
	        }
	        lce.SetDBValues(PTUtility.parseValues(dialogForm.getAttribute(defaultDBlist).getValue(),
	                PTUtility.Line_Separator), database);
	        return;
	    }
	    catch (Exception e) {
	        log.error("DbUtils: LoadDBListbox: Fatal Error While Loading Configuration Data", e);
	        iErr.setGeneralError("Fatal Error While Loading Configuration Data");
	        return;
	    }
	}

	/**
	 * Runs the query directly and returns the values instead of storing them in a ConfigEntry.
	 * Every failure returns an empty list. Success is judged only by ccmGetSystemInfo's return
	 * value, and the local PTError is not read afterwards.
	 */
	public static List<String> loadDatabaseListbox(String listName, String attribute, String sessionid) {
	    PTError iErr = new PTError();

	    // ================= Now really load the list box ======================
	    String defaultDBlist = attribute;
	    
	    // Limit the number of transition users
	    if (listName.equals("TRANSITION_USER") && defaultDBlist.equalsIgnoreCase("users")) {
	      // We need to deal with the Maxon the number of users here
	      int maxusers = PTUtility.getSystemData().GetMaxTransitionUsers();
	      // As in LoadDBListbox, a maximum of zero means no users, and a negative maximum falls
	      // through to the uncapped query.
	      if (maxusers == 0) {
	        return new ArrayList<String>();
	      }
	      else if (maxusers > 0) {
	        FormData dialogForm = new FormData();
	        ChangeApi changeApi =  new ChangeApi(iErr);
	        FormAttribute Fattr = new FormAttribute(defaultDBlist);
	        dialogForm.addAttribute(Fattr);
	        if (!changeApi.ccmGetSystemInfo(sessionid, dialogForm, maxusers)) {
	          log.info("DbUtils: loadDatabaseListbox: ccmGetSystemInfo: Fatal error while loading listbox: TRANSITION_USER");
	          return new ArrayList<String>();
	        }
	        return new ArrayList<String>(PTUtility.parseValues(dialogForm.getAttribute(defaultDBlist).getValue(),
	            PTUtility.Line_Separator));
	      }
	    }

	    FormData dialogForm = new FormData();
	    ChangeApi changeApi =  new ChangeApi(iErr);
	    FormAttribute Fattr = new FormAttribute(defaultDBlist);
	    dialogForm.addAttribute(Fattr);
	    if (!changeApi.ccmGetSystemInfo(sessionid, dialogForm, -1)) {
	      log.info("DbUtils: loadDatabaseListbox: ccmGetSystemInfo: Fatal error while loading listbox: " + listName);
	      return new ArrayList<String>();
	    }
	    return new ArrayList<String>(PTUtility.parseValues(dialogForm.getAttribute(defaultDBlist).getValue(), PTUtility.Line_Separator));
	}

    /**
     * Reads the per-database file named by GetDBFileName, resolved by plain concatenation onto the
     * etc directory. Its lines are joined with line_separator and split again on it, so each line
     * of the file becomes one value. Any exception is logged and nothing is stored.
     */
    public static void LoadDBListbox(ConfigEntry lce, String dbName, String line_separator, String charset) {
		try {
			// ================= Look for the configuration file - it overrides any default values ======================
			String flfn = lce.GetDBFileName(dbName);
			BufferedReader listboxReader = new BufferedReader
					 (new InputStreamReader(
							 new FileInputStream(PTUtility.getEtcDir() + flfn), charset));

			StringBuilder dbValues = new StringBuilder("");
			String cmkey = null;
			while ((cmkey = listboxReader.readLine()) != null) {
				if (dbValues.length() > 0) {
					dbValues.append(line_separator);
				}
				dbValues.append(cmkey);
			}
			listboxReader.close();
			lce.SetDBValues(PTUtility.parseValues(dbValues.toString(), line_separator), dbName);
		}
		catch (Exception e) {
			log.error("DbUtils: LoadDBListbox: Fatal Error While Loading Configuration Data", e);
			return;
		}
	}
    
    /**
     * Splits the given string on line_separator and stores the values for dbName; a failure is
     * only logged.
     */
    public static void LoadDBListboxValues(ConfigEntry lce, String dbName, String line_separator, String value) {
        try {
            lce.SetDBValues(PTUtility.parseValues(value, line_separator), dbName);
        }
        catch (Exception e) {
            log.error("DbUtils: LoadDBListboxValues: Fatal Error While Loading Configuration Data", e);
            return;
        }
    }

	/**
	 * Lists users with role assignments in the active user's database, or returns an empty list if
	 * any step throws.
	 */
	public static List<String> getTransUsers(String sessionid) {
        try {
		    CcmApi c = new CcmApi();
		    UserInfo ui = c.GetActiveUserInfo(sessionid);
		    String dbName = ui.getDatabase();
	        return CmRoleAssignments.forLocalDatabases(sessionid, Collections.singleton(dbName)).getUsernamesForDatabase(dbName);
		}
		catch (Exception e) {
			log.error("DbUtils: getTransUsers: Failed to get transition user data", e); 
			return Collections.emptyList();
		}
	}

	/**
	 * GetDCM_dbid Gets the id associated with the DCM data
	 *
	 * @param session The CCM session used to contact the database
	 * @return DCM dbidString
	 */
	public static String GetDCM_dbid(CmSession session){
		try{
    		PTError iErr = new PTError();
    		ChangeApi changeApi =  new ChangeApi(iErr);
    		FormData dialogForm = new FormData();
    	    dialogForm.addAttribute(new FormAttribute("", false));
    	    if (!changeApi.ccmGetSystemInfo(session, dialogForm)) {
    		    log.info("GetDCM_dbid: Fatal Error While Loading Configuration Data");
    		    return null;
    	    }
    		return dialogForm.getAttribute("").getValue();
    	}
    	catch (Exception e) {
    		log.error("GetDCM_dbid: Fatal Error While Loading Configuration Data", e);
    		return null;
    	}
	}

	/**
	 * GetDCMDelimiter Gets dcm delimiter from the database
	 *
	 * @param session CCM Session to contact Database
	 * @return DCM Delimiter
	 */
	public static String GetDCMDelimiter(CmSession session) {
		// Follows the same pattern as GetDCM_dbid(CmSession), reading the dcm_delimiter attribute
		// from the system-info query.
		try {	
    		PTError iErr = new PTError();
    		ChangeApi changeApi =  new ChangeApi(iErr);
    		FormData dialogForm = new FormData();
    	    dialogForm.addAttribute(new FormAttribute("dcm_delimiter", false));
    	    if (!changeApi.ccmGetSystemInfo(session, dialogForm)) {
    		    log.info("GetDCMDelimiter: Fatal Error While Loading Configuration Data");
    			return null;
    	    }
    		return dialogForm.getAttribute("dcm_delimiter").getValue();
    	}
    	catch (Exception e) {
    		log.error("GetDCMDelimiter: Fatal Error While Loading Configuration Data", e);
    		return null;
    	}
	}
    
    /**
     * GetDCM_dbid Gets the id associated with the DCM data
     *
     * @param sessionid The session used to look up the database
     * @return DCM dbidString
     */
    public static String GetDCM_dbid(String sessionid){
        // Reads the DCM id from the connection pool of the session's database; both lookup
        // failures return "#DCM_NOT_ENABLED#", which isDcmEnabled treats as disabled.
        try{
            CcmApi api = new CcmApi();
            UserInfo ui = api.GetUserInfo(sessionid);
            String dbName = ui.getDatabase();
            return api.getPoolFor(dbName).getDcmId();
        } catch (CcmApiException e) {
            return "#DCM_NOT_ENABLED#";
        } catch (UnknownDatabaseException e) {
            return "#DCM_NOT_ENABLED#";
        }
    }

    /**
     * GetDCMDelimiter Gets dcm delimiter from the database
     *
     * @param sessionid The session used to look up the database
     * @return DCM Delimiter
     */
    public static String GetDCMDelimiter(String sessionid) {
        try {	
            // Uses the same pool lookup and the same "#DCM_NOT_ENABLED#" marker on failure as
            // GetDCM_dbid(String).
            CcmApi api = new CcmApi();
            UserInfo ui = api.GetUserInfo(sessionid);
            String dbName = ui.getDatabase();
            return api.getPoolFor(dbName).GetDCMDelimiter();
        } catch (CcmApiException e) {
            return "#DCM_NOT_ENABLED#";
        } catch (UnknownDatabaseException e) {
            return "#DCM_NOT_ENABLED#";
        }
    }
	
    /**
     * Whether DCM is on for the user's database, and its delimiter.
     */
    public static class DcmStat {
        /**
         * Both fields are final and set only by the package-private constructor, so dcmStat is the
         * only way callers outside the package get an instance.
         */
        private final boolean enabled;
        private final String delimiter;

        DcmStat(boolean enabled, String delimiter) {
            this.enabled = enabled;
            this.delimiter = delimiter;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String delimter() {
            return delimiter;
        }
    }

    /**
     * The user's token is used as the session id. The delimiter is fetched only when DCM is
     * enabled and is null otherwise, so callers should check isEnabled first.
     */
    public static DcmStat dcmStat(UserInfo user) {
        boolean enabled = isDcmEnabled(user.getToken());
        return new DcmStat(enabled, enabled ? GetDCMDelimiter(user.getToken()) : null);
    }

    /**
     * The users with role assignments in any configured database, read as each database's admin;
     * a database that cannot be read is logged and left out.
     */
    public static List<String> getAllUsersFromAllDatabases() {
        // The TreeSet removes users who appear in several databases and returns names in natural,
        // case-sensitive string order.
        java.util.Set<String> users = new java.util.TreeSet<String>();
        for (String database : PTUtility.getSystemData().getCcmDatabases().keySet()) {
            try {
                // Each database is read with its own admin token; a failure here skips only that
                // database.
                String adminToken = new CcmApi().activateDatabaseAdmin(database);
                users.addAll(CmRoleAssignments.forLocalDatabases(adminToken, Collections.singleton(database))
                        .getUsernamesForDatabase(database));
            } catch (Exception e) {
                log.warn("DbUtils: getAllUsersFromAllDatabases: Failed to read the users of " + database + ": " + e.getMessage());
            }
        }
        return new ArrayList<String>(users);
    }

    public static boolean isDcmEnabled(String sessionid) {
        String dcmId = GetDCM_dbid(sessionid);
        // Null, empty and the "#DCM_NOT_ENABLED#" marker all count as disabled.
        return (dcmId != null && dcmId.length() != 0 && !dcmId.equals("#DCM_NOT_ENABLED#"));
    }
	
	/**
	 * Public method to create the next report file name 
	 * and create the file out of the new_report_file.xml file
	 *
	 * @return The file name
	 * @exception Exception Thrown when a file cannot be created for whatever reason.
	 */
	synchronized	public static	String GetNextReportName() throws Exception {
		// Probes csReport0.xml, csReport1.xml and so on in the reports directory and takes the
		// first number with no file; if 0 and 1 exist, the result is csReport2.xml. The template
		// is copied to that name, or, if the copy fails, a file containing only the XML version
		// line is written. If both fail, an Exception is thrown. The method returns the bare file
		// name, and synchronization keeps callers in this process from picking the same number.
		boolean fileCreated = false;
		String suffix = "csReport";
		int count = 0;
		while (fileCreated == false) {
			File rptFile = new File(PTUtility.getCSReportsDir() + suffix + Integer.toString(count) + ".xml");
			if (rptFile.exists()) {
				count ++;
			}
			else {
				fileCreated = true;
			}
		}

		if (!PackageInstaller.copy(PTUtility.getCSReportsDir() + "new_report_file.xml",
        	  PTUtility.getCSReportsDir() + suffix + Integer.toString(count) + ".xml")) {
			String xmlstring = XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator;
			if (!PackageInstaller.WriteFile(PTUtility.getCSReportsDir() + suffix + Integer.toString(count) + ".xml", xmlstring)) {
				throw new Exception("Failed to Create Report File: " + PTUtility.getCSReportsDir() +
					suffix + Integer.toString(count) + ".xml");
			}
		}
		return(suffix + Integer.toString(count) + ".xml");
	}


	/**
	 * Remove the extension of the package name
	 *
	 * @param s String to be cleaned
	 * @return packagename without the extension
	 */
	public	static String extractPackageName(String s) {
		// Cuts at the first ".xml", otherwise at ".auto_xml"; "pkg.xml" and "pkg.auto_xml" both
		// give "pkg", and "a.xml.bak" gives "a".
		int extension = s.indexOf(".xml");
		if (extension < 0) {
			extension = s.indexOf(".auto_xml");
		}
        if (extension != -1) {
            return s.substring(0, extension);
        }
        else { // it was not an .xml or .auto_xml
        	return s;
        }
    }

	/**
	 * Check if a package exists
	 *
     * @param packageName packeg ename to be check
	 * @return type true = yes exists / false = no does not exists
	 */
	public static boolean doesPackageExist(String packageName) {
		// Only subdirectories of the packages directory count, matched ignoring case against the
		// name with its extension removed.
		File xmlDir = new File(PTUtility.getPackagesDir());
		File[] xmlFilesArray = xmlDir.listFiles();
		String plainName = extractPackageName(packageName);
		for (int index = 0; index < xmlFilesArray.length; index++) {
			if (xmlFilesArray[index].isDirectory()) {
				if (xmlFilesArray[index].getName().equalsIgnoreCase(plainName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects submit transitions, primary transitions first.
	 */
	static class SubmitForm  {
		/**
		 * Primary transitions are inserted at index 0 and the others appended, so when there are
		 * several primaries, the last one added comes first.
		 */
		private ArrayList<String> submitList = new ArrayList<String>();

		private SubmitForm() {
		}

		public void setValues(String lookAhead, boolean isPrimaryTrans) {
			if (isPrimaryTrans) {
				submitList.add(0, lookAhead);
			}
			else {
				submitList.add(lookAhead);
			}
		}

		public String getValues() {
			StringBuilder dlm = new StringBuilder("");
			for(String item : submitList)
			{
				if (dlm.length() > 0) {
					dlm.append("|");
				}
				// Labels are looked up from process security when the string is built, giving
				// "name:label" pairs joined by pipes.
				dlm.append(item + ":" + PTUtility.getCRProcessSecurity().getTransitionLabel(item));
			}
			return dlm.toString();
		}
	}

	public static String normalizeDbName(final String dbName) {
		// Only names that start with two backslashes are replaced, and only by a configured
		// database key that matches ignoring case, so the caller gets the configured spelling.
		// Other names, null, or names with no match come back unchanged.
		String result = dbName;
		if (dbName != null && dbName.startsWith("\\\\")) {
			final Map map = PTUtility.getSystemData().getCcmDatabases();
			if (map != null) {
				for (final Iterator i = map.keySet().iterator(); i.hasNext();) {
					final String next = (String) i.next();
					if (dbName.equalsIgnoreCase(next)) {
						result = next;
						break;
					}
				}
			}
		}
		return result;
	}

	public static String getStatusDisplayString(boolean invalid, ErrorConstants.ErrorStatus error) {		
		// The invalid flag takes precedence over the error status; statuses other than the three
		// handled cases leave the result as "".
		String status = "";
		if (invalid) {
			status = PTUtility.getSystemData().getResourceString("invalidDatabaseStatus");
		} else {
			switch(error) {
				case UNAVAILABLE:
					status = PTUtility.getSystemData().getResourceString("unavailableDatabaseStatus");
					break;
				case DISABLED:
					status = PTUtility.getSystemData().getResourceString("");
					break;
				case PROTECTED:
					status = PTUtility.getSystemData().getResourceString("protectedDatabaseStatus");
					break;
			}
		}
		
		return status;
	}
	
	public static boolean isDatabaseAccessible(DatabaseEntry dbEntry) {
		// A database counts as inaccessible if it has any of three error statuses, is marked
		// invalid, or is not enabled.
		boolean status = true;
		final ErrorConstants.ErrorStatus error = dbEntry.getStatus();
		if (error.equals(ErrorConstants.ErrorStatus.DISABLED) || error.equals(ErrorConstants.ErrorStatus.PROTECTED) 
				|| error.equals(ErrorConstants.ErrorStatus.UNAVAILABLE) || dbEntry.isInvalid() || !dbEntry.isEnabled()) {
			status = false;
		}
		return status;
	}
	
}
