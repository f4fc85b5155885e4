/*
 * Builds one XML audit entry per administrative change, appends it to a shared log file, and
 * serves that file back as a full XML document for display. A caller fills an instance with a user
 * id, an operation, a details map and sometimes a type string or default ACL rule, then calls
 * printAuditTrail. That method writes the date, names, user id and operation, hands the details to
 * one appender chosen by the operation to render them as localized text, and passes the finished
 * entry to the synchronized static log method. The log file holds bare entries with no root, so
 * getAuditFileReader and getTempFile each wrap it in a root element. generateView runs the XSL
 * stylesheet over the wrapped reader to produce an HTML page.
 */
package com.torlavex.cs.audit;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.acl.Rule;
import com.torlavex.cs.audit.AuditConstants.ActionType;
import com.torlavex.cs.audit.AuditConstants.ObjectType;
import com.torlavex.cs.audit.AuditConstants.OperationType;
import com.torlavex.cs.audit.AuditConstants.PackageOperation;
import com.torlavex.cs.audit.AuditConstants.PackageType;
import com.torlavex.cs.audit.AuditConstants.ServerOperation;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.ServiceLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

public class AuditLogger
{
	
	static final Logger log = Logger.getLogger(AuditLogger.class);
	
	// XMLMgr Constants
	private static final String TAG_ROOT = "admin-audit-log";
	private static final String TAG_ENTRY = "entry";
	private static final String TAG_DATE = "date";
	private static final String TAG_FNAME = "first-name";
	private static final String TAG_LNAME = "last-name";
	private static final String TAG_UID = "user-id";
	private static final String TAG_OPERATION = "operation";
	private static final String TAG_DETAILS = "details";

	/**
	 * The 'Z' is a literal suffix, so appendAdminUserDetails sets the formatter to UTC to make the
	 * label true.
	 */
	public static final String AUDIT_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * log and generateView resolve this name under the log directory; getTempFile writes a copy
     * with the same name under the temp directory.
     */
    public static final String FILE_NAME = "audit_log.xml";
    public static final String XSL_FILE_NAME = "admin_audit.xsl";
		
	/**
	 * Collects the text of one entry: append XML-encodes what it adds, while tags and line
	 * separators go in raw.
	 */
	private StringBuilder msgBuilder = new StringBuilder();
		
	private String userId;
	/**
	 * appendAclOperations compares this with fixed strings, and appendPackageOperation compares it
	 * with PackageOperation.INSTALL's name.
	 */
	private String type;
	
	private Date date;
	/**
	 * Keys and values depend on the operation: ActionType lists for USER, ACL and DATABASE,
	 * ObjectType booleans for ACL_ACTIVATION, PackageType lists, ServerOperation records, or a
	 * "migrate_details" string for MIGRATE.
	 */
	private Map<?, ?> details;
	private OperationType operation;		
	/**
	 * When non-null, appendAclOperations adds one line that names it.
	 */
	private String defaultAclRule;

	/**
	 * Leaves every field null, so at least operation and date must be set before printAuditTrail,
	 * which switches on the operation and formats the date.
	 */
	public AuditLogger()
	{	
	}

	/**
	 * Stamps the entry with the construction time, not the time printAuditTrail runs; setDate can
	 * replace it.
	 */
	public AuditLogger (String userId, OperationType operation, Map<?, ?> details)
	{
		this.userId = userId;
		this.operation = operation;
		this.details = details;
		this.date = new Date();
    }
	    	
	
	/**
	 * Appends one entry under the class lock so concurrent writers do not interleave. The
	 * existence check is taken before opening, so SecureFile.secure runs only when this call
	 * created the file. IO errors are logged and swallowed, and the caller gets no signal.
	 */
	private static synchronized void log(String message)
	{
		BufferedWriter fob = null;
		String fileName = PTUtility.getLogDir() + FILE_NAME;
		File f = new File(fileName);
		boolean isExists = false;
		if (f.exists())
			isExists = true;
		try 
		{
			
			// The true flag opens the file in append mode, so the file grows as a run of entry
			// elements with no root.
			fob = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), "UTF-8"));
			fob.write(message + PTUtility.Line_Separator);
			fob.flush();
		} catch (IOException e) {
			log.error("IO error with audit log: " + FILE_NAME + ": " + e.getMessage());
		}
		finally
		{
			try
			{
				if (fob != null)
					fob.close();
			} catch(IOException e)
			{				
			}
		}
		if (!isExists)
			SecureFile.secure(PTUtility.getLogDir() + FILE_NAME);
	}
	
	/**
	 * Returns an in-memory document whose root wraps an entity reference. A parser that expands
	 * external entities then reads the log file's entries as the root's children, without the file
	 * being copied. Only the reader is built here; the file is read when the document is parsed.
	 */
	public static Reader getAuditFileReader()
	{
		// the log file holds only entries; it is pulled in through an external entity
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + PTUtility.Line_Separator);
		out.append("<!DOCTYPE staticinc [" + 
		                   "<!ENTITY entries SYSTEM \"" + PTUtility.getLogDir() + FILE_NAME + "\">]>" + PTUtility.Line_Separator);
		out.append(XmlMgrBase.makeBeginTag(TAG_ROOT) + PTUtility.Line_Separator);
		out.append("&entries;" + PTUtility.Line_Separator);
		out.append(XmlMgrBase.makeEndTag(TAG_ROOT) + PTUtility.Line_Separator);

		return new StringReader(out.toString());
	}
	
	/**
	 * Writes a standalone copy of the log, wrapped in the root element, to the temp directory and
	 * returns the bare file name rather than the path. Each line is copied as is, except that the
	 * escaped apostrophe written by printAuditTrail becomes a plain apostrophe again. A missing
	 * log yields a root with no entries. Any exception is logged, and the name is still returned.
	 */
	public static String getTempFile()
	{
        String tempFilePath = PTUtility.getTempDir() + FILE_NAME;
        
        try
        {
            File f = new File(tempFilePath);
            BufferedWriter fob = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));

            StringBuilder out = new StringBuilder();
      		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + PTUtility.Line_Separator);
      		out.append(XmlMgrBase.makeBeginTag(TAG_ROOT) + PTUtility.Line_Separator);

      		File logFile = new File(PTUtility.getLogDir() + FILE_NAME);
            if (logFile.exists()) {
                BufferedReader freader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"));
                String line = null;
                out.append(PTUtility.Line_Separator);
                while(( line = freader.readLine() ) != null)
                {
                    if(line.contains(PTUtility.escape16("'")))                       
                        line = line.replace(PTUtility.escape16("'"), "'");
                    out.append( line + PTUtility.Line_Separator );
                }
                freader.close();
            }
      		out.append(XmlMgrBase.makeEndTag(TAG_ROOT) + PTUtility.Line_Separator);
      		
            fob.write(out.toString());
            fob.flush();
            fob.close();
        } catch (FileNotFoundException e) {
            log.error("Cannot open log file : " + e.getMessage());
        } catch (UnsupportedEncodingException e)
        {
            log.error("UnsupportedEncodingException :" + e.getMessage());
        } catch (IOException e) {
            log.error("Cannot open log file: " + e.getMessage());
        } catch (Exception e) {
            log.error("Cannot write to file : " + e.getMessage());
        }
        return FILE_NAME;
	}
	
    /**
     * Transforms the wrapped log with the admin audit stylesheet from the include directory into
     * an HTML page under the web files directory, and returns that page's path. The Xalan factory
     * is loaded by class name through the system class loader. A missing log throws
     * FileNotFoundException before the output file is opened. Transformer errors are only logged,
     * and the path is returned even then.
     */
    public static String generateView() throws FileNotFoundException 
    {
		String outPath = PTUtility.getRootDir() + PTUtility.getTrapezeWsfilesDir() + "adminAuditLog.html";
		try 
		{
            
            TransformerFactory factory = TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl", ClassLoader.getSystemClassLoader());
            Transformer transformer = factory.newTransformer(
					new StreamSource(PTUtility.getIncludeDir() + PTUtility.File_Separator + "admin_framework" + PTUtility.File_Separator + XSL_FILE_NAME));
			transformer.setOutputProperty(OutputKeys.METHOD, "html");			
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			File logFile = new File(PTUtility.getLogDir() + FILE_NAME);
	           
			if(!logFile.exists())
			    throw new FileNotFoundException(PTUtility.getLogDir() + FILE_NAME);
			
			FileOutputStream outStream = new FileOutputStream(outPath);
			// The finally block closes the output stream whether or not the transform fails.
			try
			{
				transformer.transform(
						new StreamSource(getAuditFileReader()), 
						new StreamResult(outStream));
			}
			finally
			{
				try
				{
					outStream.close();
				} catch (IOException e)
				{
					log.error(e);
				}
			}
			
		} catch (TransformerConfigurationException e) {
			log.error(e);
		} catch (TransformerException e) {
			log.error(e);
		}
		
		return outPath;
	}

    /**
     * Adds a blank line (two separators) before every call except the first, so user blocks are
     * split by an empty line without a leading one. It is an inner class because it writes through
     * the enclosing logger's appendNewLine.
     */
    private class DetailSeparator {
        
        boolean didOne = false;
        
        public void separate() {
            if(didOne) {
                appendNewLine();
                appendNewLine();
            }
            
            didOne = true;
        }
    }
    
    /**
     * All detail text passes through here, so names and values are XML-encoded before they enter
     * the entry.
     */
    private void append(String msg)
    {
        msgBuilder.append(PTUtility.xmlEncode(msg, false));
    }
    
    private void appendNewLine()
    {
        msgBuilder.append(PTUtility.Line_Separator);
    }
    
	/**
	 * Renders the AuditUserDetail list stored under ActionType.MODIFY, one block per user. The
	 * display name is built from the previous first and last names.
	 */
	private void appendUserOperations(String userNameFormat) {
	    List<AuditUserDetail> userDetails = (List<AuditUserDetail>)getDetails().get(ActionType.MODIFY);
	    DetailSeparator sep = new DetailSeparator();
		for (AuditUserDetail audit : userDetails) 
		{
			String firstName = audit.getPreviousAttributeValue("user_first_name");
			String lastName = audit.getPreviousAttributeValue("user_last_name");
	        
            final String username = DisplayName.formatDisplayName(userNameFormat,
		                                      audit.getUserId(), firstName, lastName);
            
            sep.separate();
		    append(PTUtility.getSystemData().getResourceString("auditUsrModifiedX", username));
			
			// A read-security line is added only when the value changed: an empty previous value
			// yields the "set to" message, and anything else yields the "from, to" message.
			if(audit.isProfileModified()) {
                String preReadSec = audit.getPreviousAttributeValue("user_read_security_value");
                String newReadSec = audit.getAttributeValue("user_read_security_value");
                
                if(!preReadSec.equals(newReadSec)) {
                    String auditString = "";
                    if(preReadSec.length() == 0) {
                        auditString = PTUtility.getSystemData().getResourceString("auditUsrReadSecValX", newReadSec);
                    } else {
                        auditString = PTUtility.getSystemData().getResourceString("auditUsrModXReadSecValY", preReadSec, newReadSec);
                    }
                    
                    appendNewLine();
                    append(auditString);
                }
			}
			
			// Privilege lines appear only when both maps exist, and every key of the new map must
			// also be in the previous map. Example: key K with previous [a] and new [b, c] gives
			// K, the privileges label, then a -> b c; with previous [] there is no arrow and the
			// line ends with b c.
			Map<String, List<String>> newPrivs = audit.getPrivileges();
			Map<String, List<String>> prePrivs = audit.getPreviousPrivileges();
			if( newPrivs != null && prePrivs != null )
			{
				for( String key : newPrivs.keySet() )
				{
					String msg = "";
					msg = key + " " + PTUtility.getSystemData().getResourceString("auditUsrPrivs");
					for( String priv : prePrivs.get(key) )
						msg += " " + priv;
					if( !prePrivs.get(key).isEmpty() )
						msg += " ->";
					for( String newPriv : newPrivs.get(key) )
						msg += " " + newPriv;
					
					appendNewLine();
					append(msg);
				}
			}
		}
	}
	
	/**
	 * Builds a description in which each part starts with a space: each attribute name and value
	 * (or the all-attributes text when there are none), then allow or deny, the permission, and
	 * each group. A rule that is neither readable nor writable has an empty permission, which
	 * leaves two spaces before the groups.
	 */
	private String getAclDetails(Rule rule)
	{
		StringBuilder str = new StringBuilder();
		if( rule.getAttributes().isEmpty() )
			str.append(" " + PTUtility.getSystemData().getResourceString("auditAclAll"));
		else
			for( Attribute attr : rule.getAttributes() )
				str.append(" " + PTUtility.getSystemData().getResourceString("auditAclAttrXValue", attr.getName(), attr.getValue()));
		str.append(" " + (rule.isGranting() ? PTUtility.getSystemData().getResourceString("aclAllow") : PTUtility.getSystemData().getResourceString("aclDeny")));
		String perm = "";
		if( rule.readable() && rule.writable() )
			perm = PTUtility.getSystemData().getResourceString("readWritePermission");
		else if( rule.readable() )
			perm = PTUtility.getSystemData().getResourceString("readPermission");
		else if( rule.writable() )
			perm = PTUtility.getSystemData().getResourceString("writePermission");
		str.append(" " + perm);
		for( String group : rule.getGroups() )
			str.append(" " + group);
		
		return str.toString();
	}
	
	/**
	 * Heads the details with the ACL kind taken from type: ChangeRequests, Tasks or Objects, and
	 * an empty kind for any other value. It then writes one line per deleted rule before one per
	 * added rule, and the default-rule line last if one is set. Rules with no groups are skipped.
	 */
	private void appendAclOperations() 
	{
		String type = "";
		
		if( getType().equals("ChangeRequests") )
			type = PTUtility.getSystemData().getResourceString("auditAclCR");
		else if( getType().equals("Tasks") )
			type = PTUtility.getSystemData().getResourceString("auditAclTask");
		else if( getType().equals("Objects") )
			type = PTUtility.getSystemData().getResourceString("auditAclObject");

		append(PTUtility.getSystemData().getResourceString("auditAclXChanged", type));

		Rule rule;
		Map<?, ?> ruleDetails = getDetails();
		// An empty map skips both lists, so the entry holds only the heading and any default-rule
		// line.
		if( !ruleDetails.isEmpty() )
		{
			List<?> delete = (List<?>) ruleDetails.get(ActionType.DELETE);
			if( delete != null && !delete.isEmpty() )
				for( Object obj : delete )
				{
					rule = (Rule) obj;
					if( !rule.getGroups().isEmpty() )
					{
						appendNewLine();
						append(PTUtility.getSystemData().getResourceString("auditAclDeleted") + getAclDetails(rule));
					}
				}
			rule = null;
			List<?> add = (List<?>) ruleDetails.get(ActionType.ADD);
			if( add != null && !add.isEmpty() )
				for( Object obj : add )
				{
					rule = (Rule) obj;
					if( !rule.getGroups().isEmpty() )
					{
						appendNewLine();
						append(PTUtility.getSystemData().getResourceString("auditAclAdded") + getAclDetails(rule));
					}
				}
		}
		
		if (getDefaultAclRule() != null)
		{
			appendNewLine();
			append(PTUtility.getSystemData().getResourceString("auditAclDfltEditedX", getDefaultAclRule()));
		}
	}
	
	/**
	 * Reports activation for one ACL kind: the first of CR, TASK and OBJECT present in the map
	 * wins, and its Boolean value picks the activated or deactivated text. If none is present,
	 * both placeholders get empty strings.
	 */
	private void appendAclActOperation()
	{
		Map<?, ?> ruleDetails = getDetails();
		String type = "";
		String status = "";
		if( ruleDetails.get(ObjectType.CR) != null )
		{
			type = PTUtility.getSystemData().getResourceString("auditAclCR");
			status = (Boolean)ruleDetails.get(ObjectType.CR) ? PTUtility.getSystemData().getResourceString("auditAclAct") : PTUtility.getSystemData().getResourceString("auditAclDeact");
		}
		else if( ruleDetails.get(ObjectType.TASK) != null )
		{
			type = PTUtility.getSystemData().getResourceString("auditAclTask");
			status = (Boolean)ruleDetails.get(ObjectType.TASK) ? PTUtility.getSystemData().getResourceString("auditAclAct") : PTUtility.getSystemData().getResourceString("auditAclDeact");
		}
		else if( ruleDetails.get(ObjectType.OBJECT) != null )
		{
			type = PTUtility.getSystemData().getResourceString("auditAclObject");
			status = (Boolean)ruleDetails.get(ObjectType.OBJECT) ? PTUtility.getSystemData().getResourceString("auditAclAct") : PTUtility.getSystemData().getResourceString("auditAclDeact");
		}
		
		append(PTUtility.getSystemData().getResourceString("auditAclXYAct", status, type));
	}

	/**
	 * Lists installed or uninstalled package items; the verb depends on whether type equals
	 * PackageOperation.INSTALL's name. The CR process, the first element of its list, is written
	 * first. The other sections follow in the enum's natural order of the map's keys, which must
	 * all be PackageType for the TreeSet. CRPROCESS has no case in the switch, so it is not
	 * printed twice.
	 */
	@SuppressWarnings("unchecked")
	private void appendPackageOperation()
	{
		Map packageDetails = getDetails();
		if (packageDetails.get(PackageType.CRPROCESS) != null) {
			String cr_process = ((List<String>) packageDetails
					.get(PackageType.CRPROCESS)).get(0);
			String install = (getType().equals(PackageOperation.INSTALL.name())) ? PTUtility.getSystemData().getResourceString("auditPkgInst") : PTUtility.getSystemData().getResourceString("auditPkgUninst");
			append(install + " " + PTUtility.getSystemData().getResourceString("auditPkgCrX", cr_process));
			if( packageDetails.get(PackageType.CHANGE_REPORTS) != null && !((List<String>) packageDetails.get(PackageType.CHANGE_REPORTS)).isEmpty() )
				appendNewLine();
		}
		for (PackageType packageType : new TreeSet<PackageType>(packageDetails.keySet())) 
		{
			String install = "";
			switch (packageType) {
				case CHANGE_REPORTS:
					List<String> change_reports = (List<String>) packageDetails.get(PackageType.CHANGE_REPORTS);
					install = (getType().equals(PackageOperation.INSTALL.name())) ? PTUtility.getSystemData().getResourceString("auditPkgInst") : PTUtility.getSystemData().getResourceString("auditPkgUninst");
					for( String cr : change_reports )
					{
						append(install + " " + PTUtility.getSystemData().getResourceString("auditPkgRptX", cr));
						// Separators go only between items of one list. A newline after this
						// section is added only when customization or patches follow, so the
						// details never end with a trailing break.
						if( change_reports.indexOf(cr) < change_reports.size()-1 )
							appendNewLine();
					}
					List<String> customization = (List<String>) packageDetails.get(PackageType.CUSTOMIZATION);
					List<String> patches = (List<String>) packageDetails.get(PackageType.PATCH);
					if( (customization != null && !customization.isEmpty()) || (patches != null && !patches.isEmpty()) )
						appendNewLine();
					break;
				case CUSTOMIZATION:
					customization = (List<String>) packageDetails.get(PackageType.CUSTOMIZATION);
					install = (getType().equals(PackageOperation.INSTALL.name())) ? PTUtility.getSystemData().getResourceString("auditPkgInst") : PTUtility.getSystemData().getResourceString("auditPkgUninst");
					for( String customizations : customization )
					{
						append(install + " " + PTUtility.getSystemData().getResourceString("auditPkgCustX", customizations));
						if( customization.indexOf(customizations) != customization.size()-1 )
							appendNewLine();
					}
					patches = (List<String>) packageDetails.get(PackageType.PATCH);
					if( patches != null && !patches.isEmpty() )
						appendNewLine();
					break;
				case PATCH:
					patches = (List<String>) packageDetails.get(PackageType.PATCH);
					install = (getType().equals(PackageOperation.INSTALL.name())) ? PTUtility.getSystemData().getResourceString("auditPkgInst") : PTUtility.getSystemData().getResourceString("auditPkgUninst");
					for( String patch : patches )
					{
						append(install + " " + PTUtility.getSystemData().getResourceString("auditPkgPatchX", patch));
						if( patches.indexOf(patch) != patches.size()-1 )
							appendNewLine();
					}
					break;	
			}
		}
	}
	
	/**
	 * Renders added, then removed database entries in ActionType's natural order, one line per
	 * entry with separators only between entries. The added flag puts a blank line between the two
	 * blocks only when ADD came before DELETE. The switch ignores any other key.
	 */
	private void appendDatabaseOperations() {
	    Map dbDetails = getDetails();
		boolean added = false;
		for (ActionType actionType : new TreeSet<ActionType>(dbDetails.keySet())) {
			switch (actionType) {
				case ADD:
					added = true;
					List<DatabaseEntry> dbEntries = (List<DatabaseEntry>) dbDetails.get(ActionType.ADD);
					for( DatabaseEntry dbEntry : dbEntries )
					{
						if( dbEntries.indexOf(dbEntry) > 0 )
							appendNewLine();
						append(PTUtility.getSystemData().getResourceString("auditDbAddedXY", dbEntry.getName(), dbEntry.getLabel()));
					}
					break;
				case DELETE:
					if (added) {
						appendNewLine();
						appendNewLine();
					}
					dbEntries = (List<DatabaseEntry>) dbDetails.get(ActionType.DELETE);
					for( DatabaseEntry dbEntry : dbEntries )
					{
						if( dbEntries.indexOf(dbEntry) > 0 )
							appendNewLine();
						append(PTUtility.getSystemData().getResourceString("auditDbremovedXY", dbEntry.getName(), dbEntry.getLabel()));
					}
					break;
			}
		}
	}
	
	/**
	 * Writes one message per register or unregister record, filled in order with the remote
	 * server's URL and name, the central server's URL and name, and the initiating server's URL.
	 */
	private void appendServerOperations() {
	    Map serverDetails = getDetails();
		for (ServerOperation serverAction : new TreeSet<ServerOperation>(serverDetails.keySet())) {
			switch (serverAction) {
				case REGISTER:
					AuditServerDetails registerDetails = (AuditServerDetails) serverDetails.get(ServerOperation.REGISTER);
					append(PTUtility.getSystemData().getResourceString("auditServerAddedPQtoXYviaZ", new String[]{registerDetails.getRemoteServerUrl(), registerDetails.getRemoteServerName(), 
							registerDetails.getCentralServerUrl(), registerDetails.getCentralServerName(), registerDetails.getInitiatingServerUrl()} ));
					break;
				case UNREGISTER:
					AuditServerDetails unregisterDetails = (AuditServerDetails) serverDetails.get(ServerOperation.UNREGISTER);
					append(PTUtility.getSystemData().getResourceString("auditServerRemovedPQfromXYviaZ", new String[]{unregisterDetails.getRemoteServerUrl(), unregisterDetails.getRemoteServerName(), 
							unregisterDetails.getCentralServerUrl(), unregisterDetails.getCentralServerName(), unregisterDetails.getInitiatingServerUrl()} ));
					break;
			}
		}
	}
	
	/**
	 * Writes the date, first-name, last-name, user-id and operation elements. The names come from
	 * the cached LDAP profile and are skipped for the local admin user. A NamingException also
	 * skips the names, but the id and operation are still written. userId must be non-null for the
	 * comparison.
	 */
	private void appendAdminUserDetails() 
	{
		Hashtable<String, String> profile;
		SimpleDateFormat dateFormatter = new SimpleDateFormat(AUDIT_DATE_PATTERN);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC")); // the pattern labels the time 'Z'
		
		msgBuilder.append(XmlMgrBase.makeBeginTag(TAG_DATE));
		append(dateFormatter.format(date));
		msgBuilder.append(XmlMgrBase.makeEndTag(TAG_DATE));  
		appendNewLine();

		try {
			if( !getUserId().equals(ServiceLocator.getLocalAdminService().getLocalAdminUserId()))
			{
				profile = new Hashtable<String, String>(LdapCacheService.getUserProfile(userId, true));

				msgBuilder.append(XmlMgrBase.makeBeginTag(TAG_FNAME));
				append(profile.get("user_first_name"));
				msgBuilder.append(XmlMgrBase.makeEndTag(TAG_FNAME)); 
				appendNewLine();
					  
				msgBuilder.append(XmlMgrBase.makeBeginTag(TAG_LNAME));
				append(profile.get("user_last_name"));
				msgBuilder.append(XmlMgrBase.makeEndTag(TAG_LNAME)); 		
				appendNewLine();
			}
		} catch (NamingException e)
		{
		    log.fatal("appendAdminUserDetails: "+ e.getMessage());
		}
				
		msgBuilder.append(XmlMgrBase.makeBeginTag(TAG_UID));
		append(getUserId());
		msgBuilder.append(XmlMgrBase.makeEndTag(TAG_UID)); 
		appendNewLine();
		
		msgBuilder.append(XmlMgrBase.makeBeginTag(TAG_OPERATION));
		append(operation.name());
		msgBuilder.append(XmlMgrBase.makeEndTag(TAG_OPERATION)); 
		appendNewLine();		
	}

	/**
	 * Writes an entry only for ACL changes or when the details map is non-empty; otherwise nothing
	 * is logged. An entry is the begin tag, the generic user fields, then a details element filled
	 * by the appender chosen by the operation. Operations without a case leave the details empty.
	 */
	public void printAuditTrail() 
	{
		if(operation == OperationType.ACL || ( getDetails() != null && !getDetails().isEmpty() ) ) {
		msgBuilder.append(XmlMgrBase.makeBeginTag(TAG_ENTRY));
		appendNewLine();
		
		// append generic audit attributes
		appendAdminUserDetails();
            
        String userNameFormat = PTUtility.getSystemData().getUserNameFormat();
            
		msgBuilder.append(XmlMgrBase.makeBeginTag(TAG_DETAILS));
		switch (operation) {
			case USER:
				appendUserOperations(userNameFormat);
				break;
			case ACL:
				appendAclOperations();
				break;
			case ACL_ACTIVATION:
				appendAclActOperation();
				break;
			case PACKAGE:
				appendPackageOperation();
				break;
			case DATABASE:
				appendDatabaseOperations();
				break;
			case SERVER:
				appendServerOperations();
				break;
			case MIGRATE:
				append((String) getDetails().get("migrate_details"));
				break;
		}		
		// The escape covers everything in the builder so far, header fields included, and
		// getTempFile reverses it when copying the log. It runs after the details are written and
		// before the closing tags are added.
		if( msgBuilder.indexOf("'") != -1)
		{
		    // replace apostrophe with an escaped char
		    msgBuilder = new StringBuilder(msgBuilder.toString().replace("'", PTUtility.escape16("'")));
		}
		msgBuilder.append(XmlMgrBase.makeEndTag(TAG_DETAILS));
		appendNewLine();
		
		msgBuilder.append(XmlMgrBase.makeEndTag(TAG_ENTRY)); 

		// Hands the finished entry to the synchronized file writer, where failures are only
		// logged.
		log(msgBuilder.toString());
		}
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		// Replaces the timestamp set by the constructor; after the no-argument constructor it must
		// be called, because appendAdminUserDetails formats this date.
		this.date = date;
	}

	/**
	 * @return the details
	 */
	public Map getDetails() {
		return details;
	}

	/**
	 * @param details the details to set
	 */
	public void setDetails(Map details) {
		this.details = details;
	}

	/**
	 * @return the operation
	 */
	public OperationType getOperation() {
		return operation;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(OperationType operation) {
		this.operation = operation;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDefaultAclRule() {
		return defaultAclRule;
	}

	public void setDefaultAclRule(String defaultAclRule) {
		this.defaultAclRule = defaultAclRule;
	}

}
