/*
 * Reads, edits, saves and packages custom report definitions kept as XML files in the reports
 * directory. The lookup helpers walk a CS_REPORT > MAIN_REPORT tree, with its attribute lists,
 * templates, metric operations, charts and SUB_REPORTS. They return node arrays or attribute
 * strings, and null when a level is missing or malformed. GetCSReportData renders one definition
 * as JavaScript for the builder dialog, and SaveCSReport writes an edited definition back.
 * InstallCSReport validates a definition, writes a package directory and template files through a
 * format-specific builder, then hands the package to PackageInstaller; UninstallCSReport reverses
 * this using the packages.cfg table. The class is also its own Comparator for attribute nodes,
 * steered by the shared SortPosition flag, and the caller's report or package name is checked with
 * isInsideDir before it is appended to a configured directory.
 */
package com.torlavex.cs.report.builder;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.PackageInstallerThread;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.date.DateExpander;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ReportMgr extends XmlMgrBase implements Comparator
{
	/**
	 * Class-wide log4j logger. Most parse failures in the helpers reach callers only as a null or
	 * false result, so the info lines written here are where the actual reason shows up.
	 */
	static final Logger log = Logger.getLogger( ReportMgr.class );
	
	
	/**
	*True will sort nodes based on Sort Position; False will sort nodes based on Display Position
	*/
	private boolean SortPosition = false;


	/**
	 * Allowed Output formats
	 */
	public static final String REPORT_FORMAT_HTML = "HTML"; 
	/**
	 * These format names, HTML included, are compared with String.equals in InstallCSReport, so
	 * matching is case-sensitive. A definition holding "html" or any other unknown value falls
	 * through to the HTML builder and an HTML EXPORT_FORMAT, because HTML is also the fallback.
	 * When FORMAT is missing or empty, getMainReportAttributeValue returns HTML.
	 */
	public static final String REPORT_FORMAT_RTF  = "RTF";
	public static final String REPORT_FORMAT_XLS  = "XLS"; 
	public static final String REPORT_FORMAT_CSV  = "CSV"; 
    public static final String REPORT_FORMAT_XML  = "XML";

	/**
	 * Allowed Report styles
	 */
	public static final String REPORT_STYLE_BLOCK  = "Block";
	/**
	 * Block is what getMainReportAttributeValue and getSubReportAttributeValue return when STYLE
	 * is missing or empty. InstallCSReport only tests for the exact string "Column", so every
	 * other style value counts as non-column when it sizes sub-report header and footer templates.
	 */
	public static final String REPORT_STYLE_COLUMN = "Column";
	
	/**
	 * Allowed Report Types
	 */
	public static final String REPORT_CHANGE_REQUEST = "CHANGE_REQUEST";
	/**
	 * The report type decides which wrapper tag (CCM_PROBLEM, CCM_TASK or CCM_OBJECT), which
	 * predefined list entries and which *_DEF entry InstallCSReport writes. A main or sub report
	 * whose TYPE matches none of these three exact strings makes the install fail with the
	 * invalid-type message java0043.
	 */
	public static final String REPORT_TASK = "TASK";
    public static final String REPORT_OBJECT = "OBJECT";
	
	/**
	 * defines the default name for the create new report operation
	 */
	public static final String DefaultReportName = "New Report";
	
	/**
	 * XML tags used when editing/saving custom report definitions
	 */
	public static final String TAG_CS_REPORT = "CS_REPORT";
	/**
	 * These names play two roles. They are the element names that the lookup helpers search for in
	 * the definition XML. NAME and DESCRIPTION are also reused as bracketed markers in the package
	 * configuration text, for example "[NAME]Weekly[/NAME]", so renaming one of these constants
	 * changes both the XML schema and the configuration format.
	 */
	public static final String TAG_MAIN_REPORT = "MAIN_REPORT";
	public static final String TAG_SUB_REPORTS = "SUB_REPORTS";
	public static final String TAG_SUB_REPORT = "SUB_REPORT";
	public static final String TAG_ADDITIONAL_SUB_REPORTS = "ADDITIONAL_SUB_REPORTS";
	public static final String TAG_ADDITIONAL_SUB_REPORT = "ADDITIONAL_SUB_REPORT";
	public static final String TAG_MAIN_ATTRIBUTES = "MAIN_ATTRIBUTES";
	public static final String TAG_SUB_ATTRIBUTES = "SUB_ATTRIBUTES";
	public static final String TAG_ATTRIBUTES = "ATTRIBUTES";
	public static final String TAG_SORTING = "SORTING";
	public static final String TAG_HEADER_TEMPLATE = "HEADER_TEMPLATE";
	public static final String TAG_ATTR_TEMPLATE = "ATTR_TEMPLATE";
	public static final String TAG_FOOTER_TEMPLATE = "FOOTER_TEMPLATE";
	public static final String TAG_IMAGE_TEMPLATE = "IMAGE_TEMPLATE";
	public static final String TAG_GROUPING_TEMPLATE = "GROUPING_TEMPLATE";
	public static final String TAG_METRIC_OPERATIONS = "METRIC_OPERATIONS";
	public static final String TAG_METRIC_OPERATION = "METRIC_OPERATION";
	public static final String TAG_CHARTS = "CHARTS";
	public static final String TAG_CHART = "CHART";
	public static final String TAG_NAME = "NAME";
	public static final String TAG_DESCRIPTION = "DESCRIPTION";
	public static final String TAG_SPAN = "SPAN";
	public static final String TAG_VALUE = "VALUE";
	public static final String TAG_TYPE = "TYPE";
	public static final String TAG_STYLE = "STYLE";
	public static final String TAG_LABEL = "LABEL";
	public static final String TAG_FORMAT = "FORMAT";
	public static final String TAG_METRIC_TYPE = "METRIC_TYPE";
	public static final String TAG_METRIC_OP_NUM = "METRIC_OP_NUM";
	public static final String TAG_LIFECYCLE = "LIFECYCLE";
	public static final String TAG_ITEMS_PER_PAGE = "ITEMS_PER_PAGE";
	public static final String TAG_PAGE = "PAGE";
    public static final String TAG_RELOAD = "RELOAD";
	public static final String TAG_QUERY_LIMIT = "QUERY_LIMIT";
	public static final String TAG_STRING_LIMIT = "STRING_LIMIT";
	public static final String TAG_QUERY_STRING = "QUERY_STRING";
	public static final String TAG_DISPLAY_POSITION = "DISPLAY_POSITION";
	public static final String TAG_DATA_TYPE = "DATA_TYPE";
	public static final String TAG_DATE_UNIT = "DATE_UNIT";
	public static final String TAG_COLUMN_COUNT = "COLUMN_COUNT";
	public static final String TAG_USE_BORDER = "USE_BORDER";
	public static final String TAG_USE_BULK_OP = "USE_BULK_OP";
	public static final String TAG_RUN_REPORT_NAME = "RUN_REPORT_NAME";
	public static final String TAG_RUN_REPORT_QUERY = "RUN_REPORT_QUERY";
	public static final String TAG_RUN_REPORT_TYPE = "RUN_REPORT_TYPE";
	public static final String TAG_RELATION = "RELATION";
	public static final String TAG_TITLE = "TITLE";
	public static final String TAG_WIDTH = "WIDTH";
	public static final String TAG_HEIGHT = "HEIGHT";
	public static final String TAG_TOOL = "TOOL";
	public static final String TAG_SORT_POSITION = "SORT_POSITION";
	public static final String TAG_SORT_TYPE = "SORT_TYPE";
	public static final String TAG_SORT_MODE = "SORT_MODE";
	public static final String TAG_GROUPING_ATTRIBUTE = "GROUPING_ATTRIBUTE";
	
	/**
	 * ATTRIBUTE_DATA, TO_DATE_DATA and FROM_DATE_DATA are read from METRIC_OPERATION nodes, and
	 * the two date values pass through millisecondToRealDate before they reach the dialog.
	 * ATTRIBUTE and ATTRIBUTE2 are read from CHART nodes.
	 */
	public static final String TAG_ATTRIBUTE_DATA = "ATTRIBUTE_DATA";
	public static final String TAG_ATTRIBUTE = "ATTRIBUTE";
	public static final String TAG_ATTRIBUTE2 = "ATTRIBUTE2";
	public static final String TAG_TO_DATE_DATA = "TO_DATE_DATA";
	public static final String TAG_FROM_DATE_DATA = "FROM_DATE_DATA";
	
	/**
	 * USE_ATTR, USE_FOOTER and USE_IMAGE are read from the MAIN_REPORT or SUB_REPORT node itself.
	 * For the main report they gate whether InstallCSReport builds the matching template.
	 * USE_VALUE is read only from GROUPING_TEMPLATE.
	 */
	public static final String TAG_USE_ATTR = "USE_ATTR";
	public static final String TAG_USE_FOOTER = "USE_FOOTER";
	public static final String TAG_USE_IMAGE = "USE_IMAGE";
	public static final String TAG_USE_VALUE = "USE_VALUE";
	
	/**
	 * USE_HEADER sits on the report node and gates the main header template. USE_TITLE through
	 * USE_QUERY_STRING are read from HEADER_TEMPLATE and FOOTER_TEMPLATE nodes and copied as bare
	 * values into the dialog script; USE_COUNT is also read from GROUPING_TEMPLATE.
	 */
	public static final String TAG_USE_HEADER = "USE_HEADER";
	public static final String TAG_USE_TITLE = "USE_TITLE";
	public static final String TAG_USE_COUNT = "USE_COUNT";
	public static final String TAG_USE_DATE = "USE_DATE";
	public static final String TAG_USE_REPORT_NAME = "USE_REPORT_NAME";
	public static final String TAG_USE_QUERY_NAME = "USE_QUERY_NAME";
	public static final String TAG_USE_QUERY_STRING = "USE_QUERY_STRING";
	

	/** 
	* Used to determine whether Audit records are generated for the installer
	*/
	private boolean enableAudit = true; 


	/**
	 * Orders attribute nodes by their SORT_POSITION or DISPLAY_POSITION value, chosen by the
	 * SortPosition field. The two sort-string builders set that field to true just before they
	 * call Arrays.sort with this object, and no method in this class sets it back to false. A
	 * value that is missing or not an integer counts as -1, so such nodes sort ahead of positioned
	 * ones: positions "3" and "" compare as 3 against -1 and return 1.
	 */
	public int compare(Object o1, Object o2) 
	{
		String strA = "", strB = "";
		int valA, valB;
		
		// Both branches read through getNodeAttribute with ATTRIBUTES as the parent name, so the
		// nodes compared are expected to be the ATTRIBUTES elements returned by
		// getMainReportAttributes or getSubReportAttributes.
		if (SortPosition == true)
		{
			strA = getNodeAttribute((Node)o1, TAG_SORT_POSITION, TAG_ATTRIBUTES);
			strB = getNodeAttribute((Node)o2, TAG_SORT_POSITION, TAG_ATTRIBUTES);
		}
		else
		{
			strA = getNodeAttribute((Node)o1, TAG_DISPLAY_POSITION, TAG_ATTRIBUTES);
			strB = getNodeAttribute((Node)o2, TAG_DISPLAY_POSITION, TAG_ATTRIBUTES);
		}

		try
		{
			// Integer.parseInt throws NumberFormatException for null as well as for empty or
			// non-numeric text, so all of these land in the catch and become -1.
			valA = Integer.parseInt(strA);
		}
		catch (Exception e)
		{
			valA = -1;
		}
		try
		{
			valB = Integer.parseInt(strB);
		}
		catch (Exception e)
		{
			valB = -1;
		}

		// Equal positions return 0. Arrays.sort on an object array is a stable merge sort, so
		// nodes with equal positions, including every unpositioned one at -1, keep their document
		// order.
		if (valA == valB) return 0;
		if (valA < valB) return -1;
		if (valA > valB) return 1;
		
		// The three comparisons above cover every pair of ints, so this return is only here to
		// satisfy Java's definite-return rule.
		return 0;
	}

	
	public boolean equals(Object o) 
	{
		return false;
	}

	
	public int hashCode() 
	{
		return 0;
	}

	/**
	 * Splits a colon-separated attribute list with PTUtility.parseValues and looks each name up in
	 * the system data's attribute entries. The first name with no entry is logged and raised as a
	 * plain Exception naming it and report_name, so later names are not checked. For
	 * "status:owner:bogus", assuming the first two are known, the call throws on "bogus". If
	 * parseValues yields no values, the method returns without throwing.
	 */
	public void ValidAttributes(String attributes, String report_name) throws Exception
	{
		Vector v = PTUtility.parseValues(attributes, ":");
		int GetNumValues = v.size();
		
		for (int i = 0; i < GetNumValues; i++)
		{
			if ( PTUtility.getSystemData().GetAttributeEntry((String)v.elementAt(i)) == null)
			{
				log.info("Metric Attribute: '" + (String)v.elementAt(i) + "' is invalid for: " + report_name);
				throw new Exception("Metric Attribute: '" + (String)v.elementAt(i) + "' is invalid for: " + report_name);
			}
		}
			
	}


	/**
	 * This method will be used to build the options tag for the report selection list
	 * on the Run Custom Reports dialog
	 * @return String formated as options
	 * @throws IOException thrown if the report directory listing cannot be obtained
	 */
	public static String getReportDefinitionsAsOptions() throws IOException
	{
		//get list of the report definitions directory
		String[] files = (new File(PTUtility.getCSReportsDir())).list();
		// File.list returns null when the path is not a directory or cannot be read, and that case
		// becomes an IOException carrying the localized java0014 message. An empty directory gives
		// an empty array instead, and the result is then an empty string.
		if (files == null)
		{
			String msg = PTUtility.getSystemData().getResourceString("java0014", PTUtility.getCSReportsDir());
			throw new IOException(msg);
		}
		
		//sort the files in alphabetical order
		Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
				
		// Sorting is case-insensitive, so "b.xml", "A.xml" and "c.xml" come out as A, b, c. Each
		// kept name is wrapped as an OPTION element with no escaping or other markup, for example
		// "<OPTION>A.xml</OPTION><OPTION>b.xml</OPTION>".
		StringBuilder sb = new StringBuilder();
		for (String file : files)
		{
			// The directory string is concatenated directly with the entry name, so
			// getCSReportsDir must end with a path separator for this File to point inside it.
			// Subdirectories fail the isFile test and are skipped. The fixed name
			// new_report_file.xml is always left out of the list.
			File f = new File(PTUtility.getCSReportsDir() + file);
			if (f.isFile())
			{
				if (!file.equals("new_report_file.xml"))
				{					
					String option = "<OPTION>" + file + "</OPTION>";
					sb.append(option);
				}
			}
		}
			
		return sb.toString();
	}

	
	/**
	* Unlike the getNodeAttribute() method, this will pass back an integer.  A negative
	* number is passed back if the node attribute is not found or cannot be parsed
	* Attributes:
	* @param objkid is the handle to perform the function.
	* @param AttrName is the string value of the attribute.
	* @param parentName is the name of the parent node for error reporting purposes
	* @return integer value or -1 if invalid
	*/
	public int getNodeAttributeNumber(Node objkid, String AttrName, String parentName)
	{		
		// Wraps getNodeAttribute and maps null, empty and unparsable text to -1. A stored negative
		// number such as "-3" comes back as -3, which the sort-string builders, testing ">= 0",
		// treat the same as a missing value.
		String value = getNodeAttribute( objkid, AttrName, parentName);
		
		if (value == null) return -1;
		if (value.length() == 0) return -1;

		try
		{
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return -1;
		}
	}	
	
	/**
	 * Retrieves the set of report metrics from the template node passed in.   
	 * The attributes of each are read from the underlying data model and stored into
	 * an array.  If no metrics are found then a null is returned.
	 * @param templateNode is the template node passed from the XML
	 * @param parentName is the parent node for error reporting
	 * @return array of Nodes content for METRIC_OPERATIONS or null
	 */
	public Node[] getReportMetrics(Node templateNode, String parentName)
	{
		// Collects the METRIC_OPERATION children of the METRIC_OPERATIONS element under
		// templateNode in two passes. The first walk validates and counts them; the second fills
		// an array of exactly that size. A missing or empty list gives null rather than a
		// zero-length array, and one METRIC_OPERATION without child nodes discards the whole list.
		// Any exception is caught and also yields null, including the NullPointerException when
		// templateNode is null, so GetCSReportData can pass a template lookup result straight in.
		Node[] attrs = null; 
		int num_attrs = 0;		
		try
		{
			Node child = GetFirstObjectNodeByName(templateNode.getFirstChild(), TAG_METRIC_OPERATIONS, parentName);
			if (child == null) return null;
			
			if (!child.hasChildNodes()) return null;//Metric list should not be empty
			// This lookup only proves that at least one METRIC_OPERATION exists. The counting loop
			// restarts from the same first match rather than continuing from here.
			Node child2 = GetFirstObjectNodeByName(child.getFirstChild(), TAG_METRIC_OPERATION, TAG_METRIC_OPERATIONS); //Then check the first one
			if (child2 == null) return null;//Metric list should not be empty

			//Now count the valid metrics
			child2 = GetFirstObjectNodeByName(child.getFirstChild(), TAG_METRIC_OPERATION, TAG_METRIC_OPERATIONS);
			while (child2 != null)
			{
				// Validation happens while counting, before any array is allocated, so a bad entry
				// never leaves a partial result. With three operations where the second has no
				// children, the count loop stops at the second one and the method returns null
				// instead of a one- or two-element array.
				if (!child2.hasChildNodes())
				{
					//Null child aborts entire parse job!
					log.info("METRIC_OPERATIONS are Invalid");
					return null;
				}
				child2 = GetNextObjectNodeByName(child2, TAG_METRIC_OPERATION);
				num_attrs += 1;
			}//end while

			//Build the array
			attrs = new Node[num_attrs];
			
			// The counter is reset and reused as the write index. The second walk repeats the same
			// lookups on an unchanged document, so it visits exactly num_attrs nodes and stays
			// inside the array.
			num_attrs = 0;
			child2 = GetFirstObjectNodeByName(child.getFirstChild(), TAG_METRIC_OPERATION, TAG_METRIC_OPERATIONS);
			while (child2 != null)
			{
				attrs[num_attrs] = child2;
				child2 = GetNextObjectNodeByName(child2, TAG_METRIC_OPERATION);
				num_attrs += 1;
			}//end while			

		}
		catch (Exception e)
		{
			log.info("Metric List cannot be Parsed");
			return null;
		}
		
		return attrs;
	}
	
	/**
	 * Retrieves the set of additional sub reports (RUN REPORTS) from the ATTR_TEMPLATE node.
	 * The attributes of each are read from the underlying data model and stored into
	 * an array.  If no reports are found then a null is returned.
	 * @param group is the ATTR_TEMPLATE node passed from the XML
	 * @param parentName is the parent node for error reporting
	 * @return array of Nodes content for ADDITIONAL SUB REPORTS or null
	 */
	public Node[] getRunReports(Node group, String parentName)
	{
		// Same count-then-fill scheme as getReportMetrics, applied to the ADDITIONAL_SUB_REPORT
		// children of the ADDITIONAL_SUB_REPORTS element. Callers pass the ATTR_TEMPLATE node of a
		// main or sub report. A missing or empty list, a malformed entry, or a null node gives
		// null.
		Node[] attrs = null; 
		int num_attrs = 0;		
		try
		{
			Node child = GetFirstObjectNodeByName(group.getFirstChild(), TAG_ADDITIONAL_SUB_REPORTS, parentName);
			if (child == null) return null;
			
			if (!child.hasChildNodes()) return null;//List should not be empty
			Node child2 = GetFirstObjectNodeByName(child.getFirstChild(), TAG_ADDITIONAL_SUB_REPORT, TAG_ADDITIONAL_SUB_REPORTS); //Then check the first one
			if (child2 == null) return null;//List should not be empty

			//Now count the valid reports
			child2 = GetFirstObjectNodeByName(child.getFirstChild(), TAG_ADDITIONAL_SUB_REPORT, TAG_ADDITIONAL_SUB_REPORTS);
			while (child2 != null)
			{
				// An entry with no child nodes rejects the whole list, so one blank
				// ADDITIONAL_SUB_REPORT hides all the others from the builder dialog's
				// additional_sub_reports array.
				if (!child2.hasChildNodes())
				{
					//Null child aborts entire parse job!
					log.info("ADDITIONAL_SUB_REPORTS are Invalid");
					return null;
				}
				child2 = GetNextObjectNodeByName(child2, TAG_ADDITIONAL_SUB_REPORT);
				num_attrs += 1;
			}//end while

			//Build the array
			attrs = new Node[num_attrs];
			
			num_attrs = 0;
			child2 = GetFirstObjectNodeByName(child.getFirstChild(), TAG_ADDITIONAL_SUB_REPORT, TAG_ADDITIONAL_SUB_REPORTS);
			while (child2 != null)
			{
				attrs[num_attrs] = child2;
				child2 = GetNextObjectNodeByName(child2, TAG_ADDITIONAL_SUB_REPORT);
				num_attrs += 1;
			}//end while			

		}
		catch (Exception e)
		{
			log.info("Run Report List cannot be Parsed");
			return null;
		}
		
		return attrs;
	}	

	/**
	 * Retrieves the set of main attributes from the MAIN_ATTRIBUTES node of the document passed in.   
	 * The attributes of each are read from the underlying data model and stored into
	 * an array.  If no attributes are found then a null is returned.
	 * @param objXml is the report definition document
	 * @return array of Nodes content for ATTRIBUTES or null
	 */
	public Node[] getMainReportAttributes(Document objXml)
	{
		// Navigates CS_REPORT, then MAIN_REPORT, then MAIN_ATTRIBUTES, and returns the ATTRIBUTES
		// children in document order using the same count-then-fill passes. A missing level logs
		// "CS_REPORT is Invalid" and returns null. These three lookups sit outside the try, so a
		// null objXml throws a NullPointerException to the caller instead of returning null.
		// InstallCSReport treats a null or empty result as fatal, while GetCSReportData just emits
		// an empty attributes array.
		Node[] attrs = null; 
		int num_attrs = 0;
			
		// The document-level lookup is given "SKIP" as its parent label, as in every other method
		// here that starts from the document's first child.
		Node root = GetFirstObjectNodeByName(objXml.getFirstChild(), TAG_CS_REPORT, "SKIP" );
		if( root == null)
		{
			log.info("CS_REPORT is Invalid");
			return null;
		}//end if

		Node child = GetFirstObjectNodeByName(root.getFirstChild(), TAG_MAIN_REPORT, TAG_CS_REPORT );
		if( child == null)
		{
			log.info("CS_REPORT is Invalid");
			return null;
		}//end if 
		
		Node child2 = GetFirstObjectNodeByName(child.getFirstChild(), TAG_MAIN_ATTRIBUTES, TAG_MAIN_REPORT);
		if (child2 == null)
		{
			log.info("CS_REPORT is Invalid");
			return null;
		}//end if
		
		
		try
		{
			Node attr = null;
			
			if (!child2.hasChildNodes()) return null;//Attribute list should not be empty
			// This first lookup only confirms that the list has at least one ATTRIBUTES element.
			// The count loop below starts over from the same position.
			attr = GetFirstObjectNodeByName(child2.getFirstChild(), TAG_ATTRIBUTES, TAG_MAIN_ATTRIBUTES); //Then check the first one
			if (attr == null) return null;//Attribute list should not be empty

			//Now count the valid attributes
			attr = GetFirstObjectNodeByName(child2.getFirstChild(), TAG_ATTRIBUTES, TAG_MAIN_ATTRIBUTES);
			while (attr != null)
			{
				// An ATTRIBUTES element with no children stops the whole parse, so the caller gets
				// null rather than the valid entries before it.
				if (!attr.hasChildNodes())
				{
					//Null child aborts entire parse job!
					log.info("ATTRIBUTES are Invalid");
					return null;
				}
				attr = GetNextObjectNodeByName(attr, TAG_ATTRIBUTES);
				num_attrs += 1;
			}//end while

			//Build the array
			attrs = new Node[num_attrs];
			
			// The array keeps document order. That order becomes the index order of
			// MAIN_REPORT.attributes in the dialog script and the entry order of
			// GetMainReportAttrs. Each call builds a new array, so when GetMainReportSortAttrs
			// sorts its result it does not reorder the document.
			num_attrs = 0;
			attr = GetFirstObjectNodeByName(child2.getFirstChild(), TAG_ATTRIBUTES, TAG_MAIN_ATTRIBUTES);
			while (attr != null)
			{
				attrs[num_attrs] = attr;
				attr = GetNextObjectNodeByName(attr, TAG_ATTRIBUTES);
				num_attrs += 1;
			}//end while			

		}
		catch (Exception e)
		{
			log.info("Attribute List cannot be Parsed");
			return null;
		}
		
		return attrs;
	}	

	/**
	 * Retrieves the set of sub report attributes from the sub_group node passed in.   
	 * The attributes of each are read from the underlying data model and stored into
	 * an array.  If no attributes are found then a null is returned.
	 * @param sub_report is the SUB_REPORT node passed from the XML
	 * @return array of Nodes content for ATTRIBUTES or null
	 */
	public Node[] getSubReportAttributes(Node sub_report)
	{
		// Reads SUB_REPORT > SUB_ATTRIBUTES > ATTRIBUTES, then validates, counts and fills as the
		// main variant does. Unlike getMainReportAttributes, a missing SUB_ATTRIBUTES or an empty
		// attribute list is logged before null is returned. A null sub_report throws inside the
		// try and also yields null.
		Node[] attrs = null; 
		int num_attrs = 0;
		
		Node child2 = sub_report;
		
		
		try
		{
			Node attr = null;
			
			if (!child2.hasChildNodes()) return null;//Attribute list should not be empty
			attr = GetFirstObjectNodeByName(child2.getFirstChild(), TAG_SUB_ATTRIBUTES, TAG_SUB_REPORT);
			if (attr == null)
			{
				log.info("SUB_ATTRIBUTES are Invalid");
				return null;//Attribute list should not be empty
			}

			//Now count the valid attributes
			attr = GetFirstObjectNodeByName(attr.getFirstChild(), TAG_ATTRIBUTES, TAG_SUB_ATTRIBUTES);
			if (attr == null)
			{
				log.info("ATTRIBUTES are Invalid");
				return null;//Attribute list should not be empty
			}
			
			while (attr != null)
			{
				if (!attr.hasChildNodes())
				{
					//Null child aborts entire parse job!
					log.info("ATTRIBUTES are Invalid");
					return null;
				}//end if
				attr = GetNextObjectNodeByName(attr, TAG_ATTRIBUTES);
				num_attrs += 1;
			}//end while

			//Build the array
			attrs = new Node[num_attrs];
			
			num_attrs = 0;
			// The counting loop overwrote attr, so the fill pass repeats the SUB_ATTRIBUTES lookup
			// from the sub report instead of reusing an earlier reference; both passes therefore
			// start at the same first ATTRIBUTES node.
			attr = GetFirstObjectNodeByName(GetFirstObjectNodeByName(child2.getFirstChild(), TAG_SUB_ATTRIBUTES, TAG_SUB_REPORT).getFirstChild(), TAG_ATTRIBUTES, TAG_SUB_ATTRIBUTES);
			while (attr != null)
			{
				attrs[num_attrs] = attr;
				attr = GetNextObjectNodeByName(attr, TAG_ATTRIBUTES);
				num_attrs += 1;
			}//end while			

		}
		catch (Exception e)
		{
			log.info("Attribute List cannot be Parsed");
			return null;
		}
		
		return attrs;
	}	

	/**
	 * Retrieves the set of image chart attributes from the sub group node passed in.   
	 * The attributes of each chart are read from the underlying data model and stored into
	 * an array.  If no charts are found then a null is returned.
	 * @param sub_report subreport is the SUB_REPORT node passed from the XML
	 * @return array of Nodes or null
	 */
	public Node[] getSubReportImageCharts(Node sub_report)
	{
		// CHART nodes are looked for directly under IMAGE_TEMPLATE, with no CHARTS wrapper. If the
		// sub report has no IMAGE_TEMPLATE, the null node makes getChartOperations fail inside its
		// try and return null.
		return getChartOperations(getNodeObjectWithin(sub_report, TAG_IMAGE_TEMPLATE, TAG_SUB_REPORT), TAG_IMAGE_TEMPLATE);
	}	
	
	/**
	 * Retrieves the set of image chart attributes from the main report imgTemplate node passed in.   
	 * The attributes of each chart are read from the underlying data model and stored into
	 * an array.  If no charts are found then a null is returned.
	 * @param mainReport report is the main report node
	 * @return array of Nodes content or null
	 */
	public Node[] getImageCharts(Node mainReport)
	{
		// Same lookup as the sub-report variant, with MAIN_REPORT as the parent label. Only the
		// node passed in is searched, and GetCSReportData also calls this method with SUB_REPORT
		// nodes.
		return getChartOperations(getNodeObjectWithin(mainReport, TAG_IMAGE_TEMPLATE, TAG_MAIN_REPORT), TAG_IMAGE_TEMPLATE);
	}	

	/**
	 * Retrieves the set of grouping chart attributes from the groupTemplate node passed in.   
	 * The attributes of each chart are read from the underlying data model and stored into
	 * an array.  If no charts are found then a null is returned.
	 * @param mainReport report is the report node
	 * @return array of Nodes content or null
	 */
	public Node[] getGroupingCharts(Node mainReport)
	{
		// Grouping charts sit one level deeper than image charts: MAIN_REPORT > GROUPING_TEMPLATE
		// > CHARTS > CHART. A report node with no children, or any missing level, returns null
		// without logging. getChartOperations then applies its usual validation with CHARTS as the
		// parent label.
		Node child = null; 

		if (!mainReport.hasChildNodes()) return null;
		
		child = getNodeObjectWithin(mainReport, TAG_GROUPING_TEMPLATE, TAG_MAIN_REPORT);
		if (child == null) return null;

		child = GetFirstObjectNodeByName(child.getFirstChild(), TAG_CHARTS, TAG_GROUPING_TEMPLATE);
		if (child == null)
		{
			return null;
		}//end if
 
		return getChartOperations(child, TAG_CHARTS);
	}	
	
	
	/**
	 * Retrieves the main report attribute passed in based on the Document passed in.
	 * The attribute is read from the underlying data model and returned to the caller.
	 * If no attribute is found then a null is returned.
	 * @param objXml 
	 * @param attrName is the Attribute that is being searched
	 * @return attribute value as string
	 */
	public String getMainReportAttributeValue(Document objXml, String attrName)
	{	
		// Finds MAIN_REPORT and reads one named value from it through getNodeAttribute. When that
		// value is null or empty, per-name defaults apply: STYLE becomes Block, FORMAT becomes
		// HTML and LIFECYCLE becomes an empty string. Every other name, such as TYPE, QUERY_LIMIT
		// or the USE_ flags, comes back as stored and may be null. Each call repeats the full
		// document navigation.
		Node root = GetFirstObjectNodeByName(objXml.getFirstChild(), TAG_CS_REPORT, "SKIP" );
		if( root == null)
		{
			log.info("CS_REPORT is Invalid");
			return null;
		}//end if

		Node child = GetFirstObjectNodeByName(root.getFirstChild(), TAG_MAIN_REPORT, TAG_CS_REPORT );
		if( child == null)
		{
			log.info("CS_REPORT is Invalid");
			return null;
		}//end if 
		
		String attr = getNodeAttribute(child, attrName, TAG_MAIN_REPORT);
		if (attrName.equals(TAG_STYLE))
		{
			if ( (attr == null) || (attr.length() == 0) ) 
			{
				return REPORT_STYLE_BLOCK;
			}
		}
		if (attrName.equals(TAG_FORMAT))
		{
			if ( (attr == null) || (attr.length() == 0) ) 
			{
				return REPORT_FORMAT_HTML;
			}
		}
		// For LIFECYCLE an empty string replaces null. Whenever MAIN_REPORT was found, the value
		// that GetCSReportData hands to PTUtility.escape16 is therefore not null.
		if (attrName.equals(TAG_LIFECYCLE))
		{
			if ( (attr == null) || (attr.length() == 0) ) 
			{
				return "";
			}
		}
				
		return attr;
	}	
	
	/**
	 * Retrieves the main report attribute passed in based on the Document passed in.
	 * The attribute is read from the underlying data model and returned to the caller.
	 * The attribute is considered to be boolean and the return value is a boolean.
	 * If no attribute is found then a false is returned.
	 * @param objXml 
	 * @param attrName is the Attribute that is being searched
	 * @return attribute value as boolean
	 */
	public boolean getMainReportAttributeBool(Document objXml, String attrName)
	{
		// Only a case-insensitive "true" counts: "TRUE" and "True" give true, while "yes", "1", an
		// empty value or a missing MAIN_REPORT give false. InstallCSReport uses this for PAGE and
		// for the USE_HEADER, USE_ATTR, USE_IMAGE and USE_FOOTER gates.
		String attr = getMainReportAttributeValue(objXml, attrName);
		if (attr == null) return false;
		
		return attr.equalsIgnoreCase("true");		
	}
	
	/**
	 * Retrieves the main report node passed in based on the Document passed in.
	 * The node is read from the underlying data model and returned to the caller.
	 * If no main report node is found then a null is returned.
	 * @param objXml 
	 * @return main report node
	 */
	public Node getMainReportNode(Document objXml)
	{	
		// Same two-step navigation as the value readers, but returns the MAIN_REPORT element
		// itself, or null with an info log when either level is missing. GetCSReportData starts
		// its template lookups from this node.
		Node root = GetFirstObjectNodeByName(objXml.getFirstChild(), TAG_CS_REPORT, "SKIP" );
		if( root == null)
		{
			log.info("CS_REPORT is Invalid");
			return null;
		}//end if

		Node child = GetFirstObjectNodeByName(root.getFirstChild(), TAG_MAIN_REPORT, TAG_CS_REPORT );
		if( child == null)
		{
			log.info("CS_REPORT is Invalid");
			return null;
		}//end if 
		
		
		return child;
	}	
	
	/**
	 * This is a convenience method to extract a node within another node
	 * @param parentNode is the node where to look for the object
	 * @param objectName is the name of the object to look for
	 * @param parentName is the parent of the ParentNode
	 * @return the node that represents the object or null
	 */
	public Node getNodeObjectWithin(Node parentNode, String objectName, String parentName)
	{
		// The search starts at parentNode's first child, so it is scoped to that node's children.
		// There is no try here, so a null parentNode throws a NullPointerException to the caller.
		return GetFirstObjectNodeByName(parentNode.getFirstChild(), objectName, parentName);
	}

	/**
	* Returns the boolean state for the given attribute
	* @param objectNode is the node that contains the attribute
	* @param attrName is the Attribute that is being searched
	* @param parentName is the parent node
	* @return boolean state of the attribute
	*/
	public boolean getNodeAttributeBool(Node objectNode, String attrName, String parentName)
	{
		// Same rule as getMainReportAttributeBool, but for any node: only "true" in any letter
		// case gives true, and a null value gives false.
		String attr = getNodeAttribute(objectNode, attrName, parentName);
		if (attr == null) return false;
		return attr.equalsIgnoreCase("true");		
	}
	
	/**
	 * return the value for the attribute in the sub report passed in
	 * @param sub_report is a sub report node
	 * @param attrName is the attribute to look for
	 * @return value of the attribute or null
	 */
	public String getSubReportAttributeValue(Node sub_report, String attrName)
	{
		String attr;
		
		// Reads one value from a SUB_REPORT node, and only STYLE has a default (Block). NAME, TYPE
		// and RELATION may come back null, and InstallCSReport checks each of them before use. The
		// STYLE default matters because the end of each sub-report iteration in InstallCSReport
		// calls equals on the style without a null check.
		attr = getNodeAttribute(sub_report, attrName, TAG_SUB_REPORT);
		if (attrName.equals(TAG_STYLE))
		{
			if ( (attr == null) || (attr.length() == 0) ) 
			{
				return REPORT_STYLE_BLOCK;
			}
		}
				
		return attr;
	}	

	private String millisecondToRealDate(String attribute_data)
	{
		String realDate = attribute_data;
		// Converts stored date values for display. A value made only of digits, such as
		// "86400000", is passed to DateExpander.millisecondToRealDate and formatted with the
		// system's query date format. Null, an empty value, or any value containing another
		// character such as a sign, separator or space is returned unchanged. The formatter is
		// built on every call, including calls that pass the value straight through.
		CsDateFormat sdf = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
		if (attribute_data != null && Pattern.matches("\\d+", attribute_data))
		{
			realDate = sdf.format(DateExpander.millisecondToRealDate(attribute_data));
		}
		return realDate;
	}
	/**
	 * This method obtains the data content for a given report
	 * the report is read from the XML and then placed into a 
	 * javascript format for use by the CS Builder dialog box
	 * @param report_name is the report name to read from
	 * @return String with JavaScript content or null if failed
	 */
	public String GetCSReportData(String report_name, PTError err)
	{
		// Loads the named definition from the reports directory and renders it as a JavaScript
		// program that builds a MAIN_REPORT object tree for the builder dialog. Free text (names,
		// descriptions, labels, values, queries, lifecycle, relations, run report fields) goes
		// through PTUtility.escape16 inside unescape("..."). Enumerated values such as TYPE, STYLE
		// or SORT_MODE go between plain quotes, and numbers and flags are written bare. Every
		// failure returns null after setting a localized general error on err, so err must not be
		// null.
		Node root = null, child, child2;
		StringBuilder sb = null;
		
		Document objXml = null;

		try
		{			
			// The name is checked before use so that a value like "../other.xml" cannot reach
			// outside the reports directory. A rejected name reports the same java0015 message as
			// an unreadable document.
			if (!isInsideDir(PTUtility.getCSReportsDir(), report_name))
			{
				log.info("XML Document is Invalid");
				err.setGeneralError( PTUtility.getSystemData().getResourceString("java0015"));
				return null;
			}
			File fXml = new File(PTUtility.getCSReportsDir() + report_name);
			objXml = LoadXMLDocument(fXml, err);
			if (objXml == null)
			{
				log.info("XML Document is Invalid");
				err.setGeneralError( PTUtility.getSystemData().getResourceString("java0015"));
	            return null;
			}
			
            // The root must be CS_REPORT. A document with any other root element gets java0016, a
            // message distinct from the load failure.
            root = GetFirstObjectNodeByName(objXml.getFirstChild(), TAG_CS_REPORT, "SKIP" );
            if( root == null)
            {
            	log.info("CS_REPORT is Invalid");
				err.setGeneralError( PTUtility.getSystemData().getResourceString("java0016"));
            	return null;
            }
            
		}
		catch (Exception e)
		{
			// Exceptions from the directory check, the load or the root lookup all end here with
			// java0017.
			log.info("XML File cannot be Parsed");
			err.setGeneralError( PTUtility.getSystemData().getResourceString("java0017"));
			return null;
		}
				
		
		/*ROOT NODE PROCESSING*/
		try
		{
			Node[] attrs;

			// From here each output line is one JavaScript statement ending in
			// PTUtility.Line_Separator. Most carry a trailing // comment naming the XML tag the
			// value came from, for example MAIN_REPORT.style = "Block"; //STYLE.
			sb = new StringBuilder("");

			// The report file name is emitted first as CS_REPORT_XML, escaped the same way as
			// other free text.
			sb.append("var "); sb.append("CS_REPORT_XML"); sb.append(" = new String(unescape(\"");
			sb.append(PTUtility.escape16(report_name)); sb.append("\"));"); sb.append(PTUtility.Line_Separator);

			sb.append("var "); sb.append("MAIN_REPORT"); sb.append(" = new Object(); //");
			sb.append("MAIN_REPORT"); sb.append(PTUtility.Line_Separator);
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("name");
			sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getMainReportAttributeValue(objXml, TAG_NAME)));
			sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("description");
			sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getMainReportAttributeValue(objXml, TAG_DESCRIPTION)));
			sb.append("\"); //");sb.append(TAG_DESCRIPTION);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("type");
			// TYPE is quoted but not escaped and has no default, so a missing type yields the
			// JavaScript string "null" rather than a null value.
			sb.append(" = \""); sb.append(getMainReportAttributeValue(objXml, TAG_TYPE));
			sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("style");
			sb.append(" = \""); sb.append(getMainReportAttributeValue(objXml, TAG_STYLE));
			sb.append("\"; //");sb.append(TAG_STYLE);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("format");
			sb.append(" = \""); sb.append(getMainReportAttributeValue(objXml, TAG_FORMAT));
			sb.append("\"; //");sb.append(TAG_FORMAT);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("lifecycle");
			sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getMainReportAttributeValue(objXml, TAG_LIFECYCLE)));
			sb.append("\"); //");sb.append(TAG_LIFECYCLE);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("items_per_page");
			// Numeric values are appended without quotes. When the value is missing,
			// StringBuilder.append writes the four characters null, which JavaScript reads as the
			// null literal, so a definition without ITEMS_PER_PAGE yields
			// MAIN_REPORT.items_per_page = null;. The same holds for PAGE, RELOAD, QUERY_LIMIT,
			// STRING_LIMIT and the bare flags below.
			sb.append(" = "); sb.append(getMainReportAttributeValue(objXml, TAG_ITEMS_PER_PAGE));
			sb.append("; //");sb.append(TAG_ITEMS_PER_PAGE);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("page");
			sb.append(" = "); sb.append(getMainReportAttributeValue(objXml, TAG_PAGE));
			sb.append("; //");sb.append(TAG_PAGE);sb.append(PTUtility.Line_Separator);
            
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("reload");
			sb.append(" = "); sb.append(getMainReportAttributeValue(objXml, TAG_RELOAD));
			sb.append("; //");sb.append(TAG_RELOAD);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("query_limit");
			sb.append(" = "); sb.append(getMainReportAttributeValue(objXml, TAG_QUERY_LIMIT));
			sb.append("; //");sb.append(TAG_QUERY_LIMIT);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("string_limit");
			sb.append(" = "); sb.append(getMainReportAttributeValue(objXml, TAG_STRING_LIMIT));
			sb.append("; //");sb.append(TAG_STRING_LIMIT);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("query_string");
			sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getMainReportAttributeValue(objXml, TAG_QUERY_STRING)));
			sb.append("\"); //");sb.append(TAG_QUERY_STRING);sb.append(PTUtility.Line_Separator);
	
			// The main attribute array and the MAIN_REPORT node are fetched once here. child then
			// stays the MAIN_REPORT element for every template lookup until the sub-report section
			// clears it.
			attrs = getMainReportAttributes(objXml);
			child = child2 = null;
			child = getMainReportNode(objXml);
    		
			/*SAVE MAIN REPORT ATTRIBUTES*/
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("attributes");
			sb.append(" = new Array(); //");sb.append(TAG_ATTRIBUTES);sb.append(PTUtility.Line_Separator);
			// A null array, from a missing list, an empty list or a malformed entry, leaves
			// attributes as the empty array just declared, so the dialog receives the property
			// even when no entries follow.
			if (attrs != null)
			{
        		if (attrs.length > 0)
        		{
        			int nlen = attrs.length;
        			// Each attribute i becomes an object with name, span, display_position and a
        			// nested sorting object holding sort_position, sort_type and sort_mode. With
        			// two attributes the indices are 0 and 1 in document order, not in display or
        			// sort order.
        			for (int i = 0; i < nlen; i++)
        			{
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attributes");
        				sb.append("[" + Integer.toString(i) + "]"); sb.append(" = new Object();");
        				sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attributes");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("name");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_NAME, TAG_ATTRIBUTES)));
        				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attributes");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("span");
        				// span and display_position, like sort_position below, are written bare,
        				// so they must be valid JavaScript literals such as 2 or false for the
        				// generated script to parse.
        				sb.append(" = "); sb.append(getNodeAttribute(attrs[i], TAG_SPAN, TAG_ATTRIBUTES));
        				sb.append("; //");sb.append(TAG_SPAN);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attributes");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("display_position");
        				sb.append(" = "); sb.append(getNodeAttribute(attrs[i], TAG_DISPLAY_POSITION, TAG_ATTRIBUTES));
        				sb.append("; //");sb.append(TAG_DISPLAY_POSITION);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attributes");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("sorting");
        				sb.append(" = new Object();");sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attributes");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("sorting");
        				sb.append("."); sb.append("sort_position");
        				sb.append(" = "); sb.append(getNodeAttribute(attrs[i], TAG_SORT_POSITION, TAG_ATTRIBUTES));
        				sb.append("; //");sb.append(TAG_SORT_POSITION);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attributes");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("sorting");
        				sb.append("."); sb.append("sort_type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_SORT_TYPE, TAG_ATTRIBUTES));
        				sb.append("\"; //");sb.append(TAG_SORT_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attributes");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("sorting");
        				sb.append("."); sb.append("sort_mode");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_SORT_MODE, TAG_ATTRIBUTES));
        				sb.append("\"; //");sb.append(TAG_SORT_MODE);sb.append(PTUtility.Line_Separator);
            			
        			}//end for Save all attributes
        			attrs = null;
        		}
			}

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("use_header");
			sb.append(" = "); sb.append(getMainReportAttributeValue(objXml, TAG_USE_HEADER));
			sb.append("; //");sb.append(TAG_USE_HEADER);sb.append(PTUtility.Line_Separator);
			
			// child2 now holds HEADER_TEMPLATE and is null when the report has none.
			// getReportMetrics returns null for a null node, which leaves
			// header_template.metric_operations empty.
			child2 = getNodeObjectWithin(child, TAG_HEADER_TEMPLATE, TAG_MAIN_REPORT);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
			sb.append(" = new Object(); //");sb.append(TAG_HEADER_TEMPLATE);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
			sb.append("."); sb.append("use_title");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_TITLE, TAG_HEADER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_TITLE);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
			sb.append("."); sb.append("use_count");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_COUNT, TAG_HEADER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_COUNT);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
			sb.append("."); sb.append("use_date");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_DATE, TAG_HEADER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_DATE);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
			sb.append("."); sb.append("use_report_name");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_REPORT_NAME, TAG_HEADER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_REPORT_NAME);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
			sb.append("."); sb.append("use_query_name");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_QUERY_NAME, TAG_HEADER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_QUERY_NAME);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
			sb.append("."); sb.append("use_query_string");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_QUERY_STRING, TAG_HEADER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_QUERY_STRING);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
			sb.append("."); sb.append("metric_operations");
			sb.append(" = new Array(); //");sb.append(TAG_METRIC_OPERATIONS);sb.append(PTUtility.Line_Separator);
			
			// Header metric operations use the field list shared by the template blocks. name,
			// label and value are escaped text. type, metric_type, metric_op_num, data_type,
			// date_unit and attribute_data are plainly quoted. from_date_data is first converted
			// by millisecondToRealDate.
			attrs = getReportMetrics(child2, TAG_HEADER_TEMPLATE);
			if (attrs != null)
			{
        		if (attrs.length > 0)
        		{
        			int nlen = attrs.length;
        			for (int i = 0; i < nlen; i++)
        			{
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]"); sb.append(" = new Object();");
        				sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("name");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_NAME, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("label");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_LABEL, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_LABEL);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("value");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_VALUE, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_VALUE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_TYPE, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("metric_type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_METRIC_TYPE, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_METRIC_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("metric_op_num");
        				// metric_op_num is quoted like the other plain fields, so the dialog
        				// receives it as a string such as "2", not a number.
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_METRIC_OP_NUM, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_METRIC_OP_NUM);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("data_type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_DATA_TYPE, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_DATA_TYPE);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("date_unit");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_DATE_UNIT, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_DATE_UNIT);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attribute_data");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_ATTRIBUTE_DATA, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_ATTRIBUTE_DATA);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("from_date_data");
        				// An all-digit stored value becomes a formatted date string before it is
        				// quoted, and text in any other form is copied unchanged. A missing value
        				// becomes the text null inside the quotes, because millisecondToRealDate
        				// passes null through.
        				sb.append(" = \""); sb.append(millisecondToRealDate(getNodeAttribute(attrs[i], TAG_FROM_DATE_DATA, TAG_METRIC_OPERATION)));
        				sb.append("\"; //");sb.append(TAG_FROM_DATE_DATA);sb.append(PTUtility.Line_Separator);

        			}//end for Save all attributes
        			
        			attrs = null;
        		}
			}			
			
			// use_attr is read from MAIN_REPORT and written bare, so a missing flag appears as
			// null in the script.
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("use_attr");
			sb.append(" = "); sb.append(getMainReportAttributeValue(objXml, TAG_USE_ATTR));
			sb.append("; //");sb.append(TAG_USE_ATTR);sb.append(PTUtility.Line_Separator);
			
			// The attribute template carries column_count, the run-report list, two bare flags and
			// its own metric operations.
			child2 = getNodeObjectWithin(child, TAG_ATTR_TEMPLATE, TAG_MAIN_REPORT);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
			sb.append(" = new Object(); //");sb.append(TAG_ATTR_TEMPLATE);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
			sb.append("."); sb.append("column_count");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_COLUMN_COUNT, TAG_ATTR_TEMPLATE));
			sb.append("; //");sb.append(TAG_COLUMN_COUNT);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
			sb.append("."); sb.append("additional_sub_reports");
			sb.append(" = new Array(); //");sb.append(TAG_ADDITIONAL_SUB_REPORTS);sb.append(PTUtility.Line_Separator);
			
			// Run reports come from ADDITIONAL_SUB_REPORTS inside ATTR_TEMPLATE. All three of
			// their fields, run_report_type included, are escaped text, unlike the plainly quoted
			// type fields in the other blocks.
			attrs = getRunReports(child2, TAG_ATTR_TEMPLATE);
			if (attrs != null)
			{
        		if (attrs.length > 0)
        		{
        			int nlen = attrs.length;
        			for (int i = 0; i < nlen; i++)
        			{
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("additional_sub_reports");
        				sb.append("[" + Integer.toString(i) + "]"); sb.append(" = new Object(); //");
        				sb.append(TAG_ADDITIONAL_SUB_REPORT);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("additional_sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("run_report_name");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_RUN_REPORT_NAME, TAG_ADDITIONAL_SUB_REPORT)));
        				sb.append("\"); //");sb.append(TAG_RUN_REPORT_NAME);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("additional_sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("run_report_query");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_RUN_REPORT_QUERY, TAG_ADDITIONAL_SUB_REPORT)));
        				sb.append("\"); //");sb.append(TAG_RUN_REPORT_QUERY);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("additional_sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("run_report_type");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_RUN_REPORT_TYPE, TAG_ADDITIONAL_SUB_REPORT)));
        				sb.append("\"); //");sb.append(TAG_RUN_REPORT_TYPE);sb.append(PTUtility.Line_Separator);

        			}//end for Save all attributes
        			
        			attrs = null;
        		}
			}
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
			sb.append("."); sb.append("use_border");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_BORDER, TAG_ATTR_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_BORDER);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
			sb.append("."); sb.append("use_bulk_op");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_BULK_OP, TAG_ATTR_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_BULK_OP);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
			sb.append("."); sb.append("metric_operations");
			sb.append(" = new Array(); //");sb.append(TAG_METRIC_OPERATIONS);sb.append(PTUtility.Line_Separator);
			
			// The attribute template's metric operations, here and in each sub report, are the
			// only metric blocks in this script that also carry to_date_data, converted in the
			// same way as from_date_data.
			attrs = getReportMetrics(child2, TAG_ATTR_TEMPLATE);
			if (attrs != null)
			{
        		if (attrs.length > 0)
        		{
        			int nlen = attrs.length;
        			for (int i = 0; i < nlen; i++)
        			{
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]"); sb.append(" = new Object();");
        				sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("name");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_NAME, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("label");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_LABEL, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_LABEL);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("value");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_VALUE, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_VALUE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_TYPE, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("metric_type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_METRIC_TYPE, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_METRIC_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("metric_op_num");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_METRIC_OP_NUM, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_METRIC_OP_NUM);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("data_type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_DATA_TYPE, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_DATA_TYPE);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("date_unit");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_DATE_UNIT, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_DATE_UNIT);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attribute_data");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_ATTRIBUTE_DATA, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_ATTRIBUTE_DATA);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				// TO_DATE_DATA goes through millisecondToRealDate exactly as
        				// FROM_DATE_DATA does, so an all-digit value appears as a formatted date
        				// and anything else is copied as stored.
        				sb.append("."); sb.append("to_date_data");
        				sb.append(" = \""); sb.append(millisecondToRealDate(getNodeAttribute(attrs[i], TAG_TO_DATE_DATA, TAG_METRIC_OPERATION)));
        				sb.append("\"; //");sb.append(TAG_TO_DATE_DATA);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("from_date_data");
        				sb.append(" = \""); sb.append(millisecondToRealDate(getNodeAttribute(attrs[i], TAG_FROM_DATE_DATA, TAG_METRIC_OPERATION)));
        				sb.append("\"; //");sb.append(TAG_FROM_DATE_DATA);sb.append(PTUtility.Line_Separator);

        			}//end for Save all attributes
        			
        			attrs = null;
        		}
			}			
			
			// use_footer is read from MAIN_REPORT, while the footer's own flags below come from
			// FOOTER_TEMPLATE.
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("use_footer");
			sb.append(" = "); sb.append(getMainReportAttributeValue(objXml, TAG_USE_FOOTER));
			sb.append("; //");sb.append(TAG_USE_FOOTER);sb.append(PTUtility.Line_Separator);
			
			// The footer section mirrors the header section field for field, reading from
			// FOOTER_TEMPLATE; a missing footer template leaves its metric array empty.
			child2 = getNodeObjectWithin(child, TAG_FOOTER_TEMPLATE, TAG_MAIN_REPORT);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
			sb.append(" = new Object(); //");sb.append(TAG_FOOTER_TEMPLATE);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
			sb.append("."); sb.append("use_title");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_TITLE, TAG_FOOTER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_TITLE);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
			sb.append("."); sb.append("use_count");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_COUNT, TAG_FOOTER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_COUNT);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
			sb.append("."); sb.append("use_date");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_DATE, TAG_FOOTER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_DATE);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
			sb.append("."); sb.append("use_report_name");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_REPORT_NAME, TAG_FOOTER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_REPORT_NAME);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
			sb.append("."); sb.append("use_query_name");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_QUERY_NAME, TAG_FOOTER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_QUERY_NAME);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
			sb.append("."); sb.append("use_query_string");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_QUERY_STRING, TAG_FOOTER_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_QUERY_STRING);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
			sb.append("."); sb.append("metric_operations");
			sb.append(" = new Array(); //");sb.append(TAG_METRIC_OPERATIONS);sb.append(PTUtility.Line_Separator);
			
			attrs = getReportMetrics(child2, TAG_FOOTER_TEMPLATE);
			if (attrs != null)
			{
        		if (attrs.length > 0)
        		{
        			int nlen = attrs.length;
        			for (int i = 0; i < nlen; i++)
        			{
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]"); sb.append(" = new Object();");
        				sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("name");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_NAME, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("label");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_LABEL, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_LABEL);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("value");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_VALUE, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_VALUE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_TYPE, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("metric_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_METRIC_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("metric_op_num");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_METRIC_OP_NUM, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_OP_NUM);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("data_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_DATA_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATA_TYPE);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("date_unit");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_DATE_UNIT, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATE_UNIT);sb.append(PTUtility.Line_Separator);
				
				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("attribute_data");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_ATTRIBUTE_DATA, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_ATTRIBUTE_DATA);sb.append(PTUtility.Line_Separator);

				sb.append("MAIN_REPORT"); sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("from_date_data");
				sb.append(" = \""); sb.append(millisecondToRealDate(getNodeAttribute(attrs[i], TAG_FROM_DATE_DATA, TAG_METRIC_OPERATION)));
				sb.append("\"; //");sb.append(TAG_FROM_DATE_DATA);sb.append(PTUtility.Line_Separator);

        			}//end for Save all attributes
        			
        			attrs = null;
        		}
			}			
			
			// use_image is read from MAIN_REPORT and written bare, as the other USE_ flags are.
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("use_image");
			sb.append(" = "); sb.append(getMainReportAttributeValue(objXml, TAG_USE_IMAGE));
			sb.append("; //");sb.append(TAG_USE_IMAGE);sb.append(PTUtility.Line_Separator);
			
			child2 = getNodeObjectWithin(child, TAG_IMAGE_TEMPLATE, TAG_MAIN_REPORT);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
			sb.append(" = new Object(); //");sb.append(TAG_IMAGE_TEMPLATE);sb.append(PTUtility.Line_Separator);

			sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
			sb.append("."); sb.append("charts");
			sb.append(" = new Array(); //");sb.append(TAG_CHARTS);sb.append(PTUtility.Line_Separator);
			// getImageCharts does its own IMAGE_TEMPLATE lookup under the MAIN_REPORT node. Each
			// chart gives an escaped title, quoted type and attribute, bare width and height, and
			// quoted attribute2 and tool.
			attrs = getImageCharts(child);
			if (attrs != null)
			{
        		if (attrs.length > 0)
        		{
        			int nlen = attrs.length;
        			for (int i = 0; i < nlen; i++)
        			{
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]"); sb.append(" = new Object();");
        				sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("title");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_TITLE, TAG_CHART)));
        				sb.append("\"); //");sb.append(TAG_TITLE);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_TYPE, TAG_CHART));
        				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attribute");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_ATTRIBUTE, TAG_CHART));
        				sb.append("\"; //");sb.append(TAG_ATTRIBUTE);sb.append(PTUtility.Line_Separator);

        				// attribute2 and tool default to an empty string when missing, so the
        				// script gets "" for them, while other quoted fields such as type would
        				// show "null".
        				String attribute_2 = getNodeAttribute(attrs[i], TAG_ATTRIBUTE2, TAG_CHART);
        				if ( (attribute_2 == null) || (attribute_2.length() == 0) ) attribute_2 = "";
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attribute2");
        				sb.append(" = \""); sb.append(attribute_2);
        				sb.append("\"; //");sb.append(TAG_ATTRIBUTE2);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("width");
        				sb.append(" = "); sb.append(getNodeAttribute(attrs[i], TAG_WIDTH, TAG_CHART));
        				sb.append("; //");sb.append(TAG_WIDTH);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("height");
        				sb.append(" = "); sb.append(getNodeAttribute(attrs[i], TAG_HEIGHT, TAG_CHART));
        				sb.append("; //");sb.append(TAG_HEIGHT);sb.append(PTUtility.Line_Separator);

        				String tool = getNodeAttribute(attrs[i], TAG_TOOL, TAG_CHART);
        				if ( (tool == null) || (tool.length() == 0) ) tool = "";
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("image_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("tool");
        				sb.append(" = \""); sb.append(tool);
        				sb.append("\"; //");sb.append(TAG_TOOL);sb.append(PTUtility.Line_Separator);            			
        			}//end for Save all attributes        			
        			attrs = null;
        		}
			}			
			
			
			/*GROUPING ATTRIBUTE CONTENT!*/
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("grouping_attribute");
			// The grouping attribute is free text and is escaped. The grouping template itself
			// contributes use_count and use_value as bare flags, then its charts and metric
			// operations.
			sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getMainReportAttributeValue(objXml, TAG_GROUPING_ATTRIBUTE)));
			sb.append("\"); //");sb.append(TAG_GROUPING_ATTRIBUTE);sb.append(PTUtility.Line_Separator);
			
			child2 = getNodeObjectWithin(child, TAG_GROUPING_TEMPLATE, TAG_MAIN_REPORT);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("grouping_template");
			sb.append(" = new Object(); //");sb.append(TAG_GROUPING_TEMPLATE);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("grouping_template");
			sb.append("."); sb.append("use_count");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_COUNT, TAG_GROUPING_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_COUNT);sb.append(PTUtility.Line_Separator);
			
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("grouping_template");
			sb.append("."); sb.append("use_value");
			sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_VALUE, TAG_GROUPING_TEMPLATE));
			sb.append("; //");sb.append(TAG_USE_VALUE);sb.append(PTUtility.Line_Separator);
			
			/*FIRST THE CHARTS*/
			sb.append("MAIN_REPORT"); 
			sb.append("."); sb.append("grouping_template");
			sb.append("."); sb.append("charts");
			sb.append(" = new Array(); //");sb.append(TAG_CHARTS);sb.append(PTUtility.Line_Separator);
			// getGroupingCharts takes the MAIN_REPORT node and descends through GROUPING_TEMPLATE
			// > CHARTS itself. The metric operations below are read from the GROUPING_TEMPLATE
			// node already held in child2.
			attrs = getGroupingCharts(child);
			if (attrs != null)
			{
        		if (attrs.length > 0)
        		{
        			int nlen = attrs.length;
        			for (int i = 0; i < nlen; i++)
        			{
        				sb.append("MAIN_REPORT"); 
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]"); sb.append(" = new Object();");
        				sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); 
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("title");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_TITLE, TAG_CHART)));
        				sb.append("\"); //");sb.append(TAG_TITLE);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); 
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_TYPE, TAG_CHART));
        				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); 
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attribute");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_ATTRIBUTE, TAG_CHART));
        				sb.append("\"; //");sb.append(TAG_ATTRIBUTE);sb.append(PTUtility.Line_Separator);
            			
        				String attribute_2 = getNodeAttribute(attrs[i], TAG_ATTRIBUTE2, TAG_CHART);
        				if ( (attribute_2 == null) || (attribute_2.length() == 0) ) attribute_2 = "";
        				sb.append("MAIN_REPORT"); 
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attribute2");
        				sb.append(" = \""); sb.append(attribute_2);
        				sb.append("\"; //");sb.append(TAG_ATTRIBUTE2);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); 
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("width");
        				sb.append(" = "); sb.append(getNodeAttribute(attrs[i], TAG_WIDTH, TAG_CHART));
        				sb.append("; //");sb.append(TAG_WIDTH);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); 
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("height");
        				sb.append(" = "); sb.append(getNodeAttribute(attrs[i], TAG_HEIGHT, TAG_CHART));
        				sb.append("; //");sb.append(TAG_HEIGHT);sb.append(PTUtility.Line_Separator);

        				String tool = getNodeAttribute(attrs[i], TAG_TOOL, TAG_CHART);
        				if ( (tool == null) || (tool.length() == 0) ) tool = "";
        				sb.append("MAIN_REPORT"); 
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("charts");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("tool");
        				sb.append(" = \""); sb.append(tool);
        				sb.append("\"; //");sb.append(TAG_TOOL);sb.append(PTUtility.Line_Separator);

        			}//end for Save all attributes
        			
        			attrs = null;
        		}
			}			
			
			/*NOW THE METRIC OPERATIONS*/
			sb.append("MAIN_REPORT");
			sb.append("."); sb.append("grouping_template");
			sb.append("."); sb.append("metric_operations");
			sb.append(" = new Array(); //");sb.append(TAG_METRIC_OPERATIONS);sb.append(PTUtility.Line_Separator);
			// Grouping metric operations carry the same fields as the header's: from_date_data is
			// converted, and no to_date_data is written.
			attrs = getReportMetrics(child2, TAG_GROUPING_TEMPLATE);
			if (attrs != null)
			{
        		if (attrs.length > 0)
        		{
        			int nlen = attrs.length;
        			for (int i = 0; i < nlen; i++)
        			{
        				sb.append("MAIN_REPORT");
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]"); sb.append(" = new Object();");
        				sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT");
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("name");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_NAME, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT");
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("label");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_LABEL, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_LABEL);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT");
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("value");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[i], TAG_VALUE, TAG_METRIC_OPERATION)));
        				sb.append("\"); //");sb.append(TAG_VALUE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT");
        				sb.append("."); sb.append("grouping_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("type");
        				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_TYPE, TAG_METRIC_OPERATION));
        				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT");
				sb.append("."); sb.append("grouping_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("metric_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_METRIC_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT");
				sb.append("."); sb.append("grouping_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("metric_op_num");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_METRIC_OP_NUM, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_OP_NUM);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT");
				sb.append("."); sb.append("grouping_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("data_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_DATA_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATA_TYPE);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT");
				sb.append("."); sb.append("grouping_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("date_unit");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_DATE_UNIT, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATE_UNIT);sb.append(PTUtility.Line_Separator);
				
				sb.append("MAIN_REPORT");
				sb.append("."); sb.append("grouping_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("attribute_data");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[i], TAG_ATTRIBUTE_DATA, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_ATTRIBUTE_DATA);sb.append(PTUtility.Line_Separator);

				sb.append("MAIN_REPORT");
				sb.append("."); sb.append("grouping_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("from_date_data");
				sb.append(" = \""); sb.append(millisecondToRealDate(getNodeAttribute(attrs[i], TAG_FROM_DATE_DATA, TAG_METRIC_OPERATION)));
				sb.append("\"; //");sb.append(TAG_FROM_DATE_DATA);sb.append(PTUtility.Line_Separator);

        			}//end for Save all attributes
        			
        			attrs = null;
        		}
			}						
			
			// The shared locals are cleared before the sub-report section, which reassigns
			// subReport, attrs and child2 for each sub report.
			Node subReport = null;
			attrs = null;
			child = child2 = null;

			
			/*SAVE SUB REPORTS*/
			Node[] subReports = getSubReports(objXml);
	
			// getSubReports returns null when SUB_REPORTS is missing or empty, or when any
			// SUB_REPORT has no children. In each case the script still declares sub_reports as an
			// empty array.
			sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
			sb.append(" = new Array(); //");sb.append(TAG_SUB_REPORTS);sb.append(PTUtility.Line_Separator);
			if (subReports != null)
			{
        		if (subReports.length > 0)
        		{
        			int nlen = subReports.length;
        			for (int i = 0; i < nlen; i++)
        			{
        				// Each sub report i becomes MAIN_REPORT.sub_reports[i]. It has the same
        				// template shape as the main report but only name, type, style and
        				// relation at its own level: no description, format, lifecycle, paging,
        				// limits, query string or grouping.
        				subReport = subReports[i];
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]"); sb.append(" = new Object(); //");
        				sb.append(TAG_SUB_REPORT);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("name");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getSubReportAttributeValue(subReports[i], TAG_NAME)));
        				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("type");
        				sb.append(" = \""); sb.append(getSubReportAttributeValue(subReports[i], TAG_TYPE));
        				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
            			

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("style");
        				// style goes through getSubReportAttributeValue, so a sub report without
        				// STYLE shows as "Block" while a missing type shows as "null".
        				sb.append(" = \""); sb.append(getSubReportAttributeValue(subReports[i], TAG_STYLE));
        				sb.append("\"; //");sb.append(TAG_STYLE);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("relation");
        				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getSubReportAttributeValue(subReports[i], TAG_RELATION)));
        				sb.append("\"); //");sb.append(TAG_RELATION);sb.append(PTUtility.Line_Separator);
            			

            			// Sub-report attributes use two indices, i for the sub report and j for
            			// the attribute, and have the same fields as the main report's attributes.
            			attrs = getSubReportAttributes(subReport);
            			subReport = subReports[i];
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attributes");
        				sb.append(" = new Array(); //");sb.append(TAG_ATTRIBUTES);sb.append(PTUtility.Line_Separator);
            			if (attrs != null)
            			{
                    		if (attrs.length > 0)
                    		{
                    			int nlen2 = attrs.length;
                    			for (int j = 0; j < nlen2; j++)
                    			{
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attributes");
                    				sb.append("[" + Integer.toString(j) + "]"); sb.append(" = new Object();");
                    				sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attributes");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("name");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_NAME, TAG_ATTRIBUTES)));
                    				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attributes");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("span");
                    				sb.append(" = "); sb.append(getNodeAttribute(attrs[j], TAG_SPAN, TAG_ATTRIBUTES));
                    				sb.append("; //");sb.append(TAG_SPAN);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attributes");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("display_position");
                    				sb.append(" = "); sb.append(getNodeAttribute(attrs[j], TAG_DISPLAY_POSITION, TAG_ATTRIBUTES));
                    				sb.append("; //");sb.append(TAG_DISPLAY_POSITION);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attributes");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("sorting");
                    				sb.append(" = new Object();");sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attributes");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("sorting");
                    				sb.append("."); sb.append("sort_position");
                    				sb.append(" = "); sb.append(getNodeAttribute(attrs[j], TAG_SORT_POSITION, TAG_ATTRIBUTES));
                    				sb.append("; //");sb.append(TAG_SORT_POSITION);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attributes");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("sorting");
                    				sb.append("."); sb.append("sort_type");
                    				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_SORT_TYPE, TAG_ATTRIBUTES));
                    				sb.append("\"; //");sb.append(TAG_SORT_TYPE);sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attributes");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("sorting");
                    				sb.append("."); sb.append("sort_mode");
                    				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_SORT_MODE, TAG_ATTRIBUTES));
                    				sb.append("\"; //");sb.append(TAG_SORT_MODE);sb.append(PTUtility.Line_Separator);
                        			
                    			}//end for Save all attributes
                    			
                    			attrs = null;
                    		}
            			}

        				// use_header and the other sub-report USE_ flags are read from the
        				// SUB_REPORT node and written bare.
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("use_header");
        				sb.append(" = "); sb.append(getSubReportAttributeValue(subReport, TAG_USE_HEADER));
        				sb.append("; //");sb.append(TAG_USE_HEADER);sb.append(PTUtility.Line_Separator);
        				
        				child = child2 = null;
        				// The sub report's header template is looked up under the SUB_REPORT node
        				// itself, so a sub report never inherits the main report's header
        				// settings.
        				child2 = getNodeObjectWithin(subReport, TAG_HEADER_TEMPLATE, TAG_SUB_REPORT);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("header_template");
        				sb.append(" = new Object(); //");sb.append(TAG_HEADER_TEMPLATE);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("use_title");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_TITLE, TAG_HEADER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_TITLE);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("use_count");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_COUNT, TAG_HEADER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_COUNT);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("use_date");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_DATE, TAG_HEADER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_DATE);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("use_report_name");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_REPORT_NAME, TAG_HEADER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_REPORT_NAME);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("use_query_name");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_QUERY_NAME, TAG_HEADER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_QUERY_NAME);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("use_query_string");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_QUERY_STRING, TAG_HEADER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_QUERY_STRING);sb.append(PTUtility.Line_Separator);
            			
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("header_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append(" = new Array(); //");sb.append(TAG_METRIC_OPERATIONS);sb.append(PTUtility.Line_Separator);
            			
            			// As in the main header, a missing HEADER_TEMPLATE makes getReportMetrics
            			// return null and leaves this metric array empty.
            			attrs = getReportMetrics(child2, TAG_HEADER_TEMPLATE);
            			if (attrs != null)
            			{
                    		if (attrs.length > 0)
                    		{
                    			int nlen2 = attrs.length;
                    			for (int j = 0; j < nlen2; j++)
                    			{
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("header_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]"); sb.append(" = new Object();");
                    				sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("header_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("name");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_NAME, TAG_METRIC_OPERATION)));
                    				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("header_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("label");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_LABEL, TAG_METRIC_OPERATION)));
                    				sb.append("\"); //");sb.append(TAG_LABEL);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("header_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("value");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_VALUE, TAG_METRIC_OPERATION)));
                    				sb.append("\"); //");sb.append(TAG_VALUE);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("header_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("type");
                    				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_TYPE, TAG_METRIC_OPERATION));
                    				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
                    				
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("header_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("metric_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_METRIC_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_TYPE);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("header_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("metric_op_num");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_METRIC_OP_NUM, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_OP_NUM);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("header_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("data_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_DATA_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATA_TYPE);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("header_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("date_unit");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_DATE_UNIT, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATE_UNIT);sb.append(PTUtility.Line_Separator);
				
				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("header_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("attribute_data");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_ATTRIBUTE_DATA, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_ATTRIBUTE_DATA);sb.append(PTUtility.Line_Separator);

				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("header_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("from_date_data");
				sb.append(" = \""); sb.append(millisecondToRealDate(getNodeAttribute(attrs[j], TAG_FROM_DATE_DATA, TAG_METRIC_OPERATION)));
				sb.append("\"; //");sb.append(TAG_FROM_DATE_DATA);sb.append(PTUtility.Line_Separator);

                    			}//end for Save all attributes
                    			
                    			attrs = null;
                    		}
            			}			
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("use_attr");
        				sb.append(" = "); sb.append(getSubReportAttributeValue(subReport, TAG_USE_ATTR));
        				sb.append("; //");sb.append(TAG_USE_ATTR);sb.append(PTUtility.Line_Separator);
        				
        				child2 = null;
        				// child2 is reassigned to this sub report's ATTR_TEMPLATE; run reports,
        				// column_count, the border and bulk flags and the metric operations all
        				// come from it.
        				child2 = getNodeObjectWithin(subReport, TAG_ATTR_TEMPLATE, TAG_SUB_REPORT);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attr_template");
        				sb.append(" = new Object(); //");sb.append(TAG_ATTR_TEMPLATE);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("column_count");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_COLUMN_COUNT, TAG_ATTR_TEMPLATE));
        				sb.append("; //");sb.append(TAG_COLUMN_COUNT);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("additional_sub_reports");
        				sb.append(" = new Array(); //");sb.append(TAG_ADDITIONAL_SUB_REPORTS);sb.append(PTUtility.Line_Separator);
        				
            			// getRunReports returns null for a missing template or list, leaving
            			// additional_sub_reports empty for this sub report.
            			attrs = getRunReports(child2, TAG_ATTR_TEMPLATE);
            			if (attrs != null)
            			{
                    		if (attrs.length > 0)
                    		{
                    			int nlen2 = attrs.length;
                    			for (int j = 0; j < nlen2; j++)
                    			{
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attr_template");
                    				sb.append("."); sb.append("additional_sub_reports");
                    				sb.append("[" + Integer.toString(j) + "]"); sb.append(" = new Object(); //");
                    				sb.append(TAG_ADDITIONAL_SUB_REPORT);sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attr_template");
                    				sb.append("."); sb.append("additional_sub_reports");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("run_report_name");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_RUN_REPORT_NAME, TAG_ADDITIONAL_SUB_REPORT)));
                    				sb.append("\"); //");sb.append(TAG_RUN_REPORT_NAME);sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attr_template");
                    				sb.append("."); sb.append("additional_sub_reports");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("run_report_query");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_RUN_REPORT_QUERY, TAG_ADDITIONAL_SUB_REPORT)));
                    				sb.append("\"); //");sb.append(TAG_RUN_REPORT_QUERY);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attr_template");
                    				sb.append("."); sb.append("additional_sub_reports");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("run_report_type");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_RUN_REPORT_TYPE, TAG_ADDITIONAL_SUB_REPORT)));
                    				sb.append("\"); //");sb.append(TAG_RUN_REPORT_TYPE);sb.append(PTUtility.Line_Separator);
                        			

                    			}//end for Save all attributes
                    			
                    			attrs = null;
                    		}
            			}			
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("use_border");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_BORDER, TAG_ATTR_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_BORDER);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("use_bulk_op");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_BULK_OP, TAG_ATTR_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_BULK_OP);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("attr_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append(" = new Array(); //");sb.append(TAG_METRIC_OPERATIONS);sb.append(PTUtility.Line_Separator);
            			
            			// Like the main attribute template, the sub-report attribute template
            			// writes both to_date_data and from_date_data for each metric operation.
            			attrs = getReportMetrics(child2, TAG_ATTR_TEMPLATE);
            			if (attrs != null)
            			{
                    		if (attrs.length > 0)
                    		{
                    			int nlen2 = attrs.length;
                    			for (int j = 0; j < nlen2; j++)
                    			{
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attr_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]"); sb.append(" = new Object();");
                    				sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attr_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("name");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_NAME, TAG_METRIC_OPERATION)));
                    				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attr_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("label");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_LABEL, TAG_METRIC_OPERATION)));
                    				sb.append("\"); //");sb.append(TAG_LABEL);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attr_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("value");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_VALUE, TAG_METRIC_OPERATION)));
                    				sb.append("\"); //");sb.append(TAG_VALUE);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("attr_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("type");
                    				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_TYPE, TAG_METRIC_OPERATION));
                    				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
                    				
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("attr_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("metric_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_METRIC_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_TYPE);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("attr_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("metric_op_num");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_METRIC_OP_NUM, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_OP_NUM);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("attr_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("data_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_DATA_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATA_TYPE);sb.append(PTUtility.Line_Separator);
                      				
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("attr_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("date_unit");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_DATE_UNIT, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATE_UNIT);sb.append(PTUtility.Line_Separator);
				
				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("attr_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("attribute_data");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_ATTRIBUTE_DATA, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_ATTRIBUTE_DATA);sb.append(PTUtility.Line_Separator);

				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("attr_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("to_date_data");
				sb.append(" = \""); sb.append(millisecondToRealDate(getNodeAttribute(attrs[j], TAG_TO_DATE_DATA, TAG_METRIC_OPERATION)));
				sb.append("\"; //");sb.append(TAG_TO_DATE_DATA);sb.append(PTUtility.Line_Separator);

				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("attr_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("from_date_data");
				sb.append(" = \""); sb.append(millisecondToRealDate(getNodeAttribute(attrs[j], TAG_FROM_DATE_DATA, TAG_METRIC_OPERATION)));
				sb.append("\"; //");sb.append(TAG_FROM_DATE_DATA);sb.append(PTUtility.Line_Separator);

                    			}//end for Save all attributes
                    			
                    			attrs = null;
                    		}
            			}			
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("use_footer");
        				sb.append(" = "); sb.append(getSubReportAttributeValue(subReport, TAG_USE_FOOTER));
        				sb.append("; //");sb.append(TAG_USE_FOOTER);sb.append(PTUtility.Line_Separator);
        				
        				// The sub-report footer mirrors its header block, reading from
        				// FOOTER_TEMPLATE under the SUB_REPORT node.
        				child2 = getNodeObjectWithin(subReport, TAG_FOOTER_TEMPLATE, TAG_SUB_REPORT);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("footer_template");
        				sb.append(" = new Object(); //");sb.append(TAG_FOOTER_TEMPLATE);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("use_title");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_TITLE, TAG_FOOTER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_TITLE);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("use_count");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_COUNT, TAG_FOOTER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_COUNT);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("use_date");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_DATE, TAG_FOOTER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_DATE);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("use_report_name");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_REPORT_NAME, TAG_FOOTER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_REPORT_NAME);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("use_query_name");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_QUERY_NAME, TAG_FOOTER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_QUERY_NAME);sb.append(PTUtility.Line_Separator);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("use_query_string");
        				sb.append(" = "); sb.append(getNodeAttribute(child2, TAG_USE_QUERY_STRING, TAG_FOOTER_TEMPLATE));
        				sb.append("; //");sb.append(TAG_USE_QUERY_STRING);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("footer_template");
        				sb.append("."); sb.append("metric_operations");
        				sb.append(" = new Array(); //");sb.append(TAG_METRIC_OPERATIONS);sb.append(PTUtility.Line_Separator);
            			
            			attrs = getReportMetrics(child2, TAG_FOOTER_TEMPLATE);
            			if (attrs != null)
            			{
                    		if (attrs.length > 0)
                    		{
                    			int nlen2 = attrs.length;
                    			for (int j = 0; j < nlen2; j++)
                    			{
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("footer_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]"); sb.append(" = new Object();");
                    				sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("footer_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("name");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_NAME, TAG_METRIC_OPERATION)));
                    				sb.append("\"); //");sb.append(TAG_NAME);sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("footer_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("label");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_LABEL, TAG_METRIC_OPERATION)));
                    				sb.append("\"); //");sb.append(TAG_LABEL);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("footer_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("value");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_VALUE, TAG_METRIC_OPERATION)));
                    				sb.append("\"); //");sb.append(TAG_VALUE);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("footer_template");
                    				sb.append("."); sb.append("metric_operations");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("type");
                    				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_TYPE, TAG_METRIC_OPERATION));
                    				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
                    				
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("metric_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_METRIC_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_TYPE);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("metric_op_num");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_METRIC_OP_NUM, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_METRIC_OP_NUM);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("data_type");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_DATA_TYPE, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATA_TYPE);sb.append(PTUtility.Line_Separator);
                      				
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("date_unit");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_DATE_UNIT, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_DATE_UNIT);sb.append(PTUtility.Line_Separator);
				
				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("attribute_data");
				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_ATTRIBUTE_DATA, TAG_METRIC_OPERATION));
				sb.append("\"; //");sb.append(TAG_ATTRIBUTE_DATA);sb.append(PTUtility.Line_Separator);

				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
				sb.append("[" + Integer.toString(i) + "]");
				sb.append("."); sb.append("footer_template");
				sb.append("."); sb.append("metric_operations");
				sb.append("[" + Integer.toString(j) + "]");
				sb.append("."); sb.append("from_date_data");
				sb.append(" = \""); sb.append(millisecondToRealDate(getNodeAttribute(attrs[j], TAG_FROM_DATE_DATA, TAG_METRIC_OPERATION)));
				sb.append("\"; //");sb.append(TAG_FROM_DATE_DATA);sb.append(PTUtility.Line_Separator);

                    			}//end for Save all attributes
                    			
                    			attrs = null;
                    		}
            			}			
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("use_image");
        				sb.append(" = "); sb.append(getSubReportAttributeValue(subReport, TAG_USE_IMAGE));
        				sb.append("; //");sb.append(TAG_USE_IMAGE);sb.append(PTUtility.Line_Separator);
        				
        				child2 = getNodeObjectWithin(subReport, TAG_IMAGE_TEMPLATE, TAG_SUB_REPORT);
        				
        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("image_template");
        				sb.append(" = new Object(); //");sb.append(TAG_IMAGE_TEMPLATE);sb.append(PTUtility.Line_Separator);

        				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
        				sb.append("[" + Integer.toString(i) + "]");
        				sb.append("."); sb.append("image_template");
        				sb.append("."); sb.append("charts");
        				sb.append(" = new Array(); //");sb.append(TAG_CHARTS);sb.append(PTUtility.Line_Separator);
        				// getImageCharts is called with the SUB_REPORT node, so it searches that
        				// sub report's IMAGE_TEMPLATE, not the main report's.
        				attrs = getImageCharts(subReport);
        				if (attrs != null)
        				{
                    		if (attrs.length > 0)
                    		{
                    			int nlen2 = attrs.length;
                    			for (int j = 0; j < nlen2; j++)
                    			{
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("image_template");
                    				sb.append("."); sb.append("charts");
                    				sb.append("[" + Integer.toString(j) + "]"); sb.append(" = new Object();");
                    				sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("image_template");
                    				sb.append("."); sb.append("charts");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("title");
                    				sb.append(" = unescape(\""); sb.append(PTUtility.escape16(getNodeAttribute(attrs[j], TAG_TITLE, TAG_CHART)));
                    				sb.append("\"); //");sb.append(TAG_TITLE);sb.append(PTUtility.Line_Separator);
                        			
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("image_template");
                    				sb.append("."); sb.append("charts");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("type");
                    				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_TYPE, TAG_CHART));
                    				sb.append("\"; //");sb.append(TAG_TYPE);sb.append(PTUtility.Line_Separator);
                        			

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("image_template");
                    				sb.append("."); sb.append("charts");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("attribute");
                    				sb.append(" = \""); sb.append(getNodeAttribute(attrs[j], TAG_ATTRIBUTE, TAG_CHART));
                    				sb.append("\"; //");sb.append(TAG_ATTRIBUTE);sb.append(PTUtility.Line_Separator);
                        			
                    				String attribute_2 = getNodeAttribute(attrs[j], TAG_ATTRIBUTE2, TAG_CHART);
                    				if ( (attribute_2 == null) || (attribute_2.length() == 0) ) attribute_2 = "";
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("image_template");
                    				sb.append("."); sb.append("charts");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("attribute2");
                    				sb.append(" = \""); sb.append(attribute_2);
                    				sb.append("\"; //");sb.append(TAG_ATTRIBUTE2);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("image_template");
                    				sb.append("."); sb.append("charts");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("width");
                    				sb.append(" = "); sb.append(getNodeAttribute(attrs[j], TAG_WIDTH, TAG_CHART));
                    				sb.append("; //");sb.append(TAG_WIDTH);sb.append(PTUtility.Line_Separator);

                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("image_template");
                    				sb.append("."); sb.append("charts");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("height");
                    				sb.append(" = "); sb.append(getNodeAttribute(attrs[j], TAG_HEIGHT, TAG_CHART));
                    				sb.append("; //");sb.append(TAG_HEIGHT);sb.append(PTUtility.Line_Separator);

                    				String tool = getNodeAttribute(attrs[j], TAG_TOOL, TAG_CHART);
                    				if ( (tool == null) || (tool.length() == 0) ) tool = "";
                    				sb.append("MAIN_REPORT"); sb.append("."); sb.append("sub_reports");
                    				sb.append("[" + Integer.toString(i) + "]");
                    				sb.append("."); sb.append("image_template");
                    				sb.append("."); sb.append("charts");
                    				sb.append("[" + Integer.toString(j) + "]");
                    				sb.append("."); sb.append("tool");
                    				sb.append(" = \""); sb.append(tool);
                    				sb.append("\"; //");sb.append(TAG_TOOL);sb.append(PTUtility.Line_Separator);            			
                    			}//end for Save all attributes        			
                    			attrs = null;
                    		}
        				}			
        			
        			}//end for Save All Sub Reports
        			attrs = null;
        		}
			}//end if Save all Sub-Reports
			
			// The complete script is returned only after every section, sub reports included, has
			// rendered without an exception.
			return sb.toString();
		}
		catch (Exception e)
		{
			// Any exception while rendering, for example from escape16 or the date formatter,
			// discards the partial script and reports java0018.
			log.info("Report Data cannot be Parsed");
			err.setGeneralError( PTUtility.getSystemData().getResourceString("java0018"));
			return null;
		}							
	}

	public String getDataType(int index)
	{
		// Maps a numeric index to a type name: 0 is int, 1 is float, 2 is date, and every other
		// value, negative or above 2, is string.
		switch (index)
			{
			case 0:
				return "int";

			case 1:
				return "float";
				
			case 2:
				return "date";
		}

		return "string";
	}
	
	public String getDateUnit(int index)
	{
		// Maps 0 to 7 onto years, quarters, months, weeks, days, hours, minutes and seconds. Any
		// other index also gives hours, so 5 and 9 both return "hours".
		switch (index)
			{
			case 0:
				return "years";

			case 1:
				return "quarters";
				
			case 2:
				return "months";
				
			case 3:
				return "weeks";

			case 4:
				return "days";

			case 5:
				return "hours";

			case 6:
				return "minutes";

			case 7:
				return "seconds";
		}

		return "hours";
	}

	public Vector getColors()
    {
		// Builds the chart colour list by splitting the configured chart colours on the system
		// delimiter. If that yields nothing, a fixed list of named colours is parsed with the same
		// delimiter. Either way the list is padded with "lightgrey" to at least ten entries: three
		// configured colours get seven fillers, and a list already holding ten or more is returned
		// unchanged.
		Vector colors = PTUtility.parseValues(PTUtility.getSystemData().GetChartColors(), PTUtility.getSystemData().GetDelimiter());
		if (colors.size() == 0)
		{
			colors = PTUtility.parseValues("aqua|blue|fuchsia|gray|green|lime|maroon|navy|olive|purple|red|silver|teal|yellow", PTUtility.getSystemData().GetDelimiter());
		}
		if (colors.size() < 10)
		{
			// The shortfall is computed once before the loop, because each addElement changes
			// colors.size().
			int numAdds = 10 - colors.size();
			for (int i = 0; i < numAdds; i++)
			{
				colors.addElement("lightgrey");
			}
		}
		return colors;
    }	

	
	/**
	 * 
	 * Installs a CS Report xml definition
	 * @param package_file is the xml file to install
	 * @param p_token is the session token of the user requesting the install
	 * @param pt_err will have the error content if an error is detected
	 * @param bThread true will create a separate installer thread and 
	 * 		a false value will call the installer directly.
	 * @return operation success or failure
	 */
	public boolean InstallCSReport(String package_file, String p_token, PTError pt_err, boolean bThread)
	{
		// Turns a saved definition into a package and installs it, in strict order. First it loads
		// and path-checks the definition, authenticates the token, derives the package name,
		// refuses an existing package, and validates names and attributes. Then it writes
		// README.txt, VERSION.txt and a copy of the XML, generates template files through a
		// format-specific builder, and writes <package>.cfg. Last, PackageInstaller installs
		// inline or on a thread. Every failure sets a localized message on pt_err and returns
		// false.
		Document objXml = null;
		
		/*PARSE THE REPORT DEFINITION*/ 	
		try
		{			
			// The same path check as in GetCSReportData. A rejected, unloadable or throwing file
			// all report java0019 with the full path.
			if (!isInsideDir(PTUtility.getCSReportsDir(), package_file))
			{
				log.info("CS Report File cannot be opened: " + PTUtility.getCSReportsDir() + package_file);
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0019", (PTUtility.getCSReportsDir() + package_file)));
				return false;
			}
			File fXml = new File(PTUtility.getCSReportsDir() + package_file);
			objXml = LoadXMLDocument(fXml, pt_err);
			fXml = null;
			if (objXml == null)
			{
				log.info("CS Report File cannot be opened: " + PTUtility.getCSReportsDir() + package_file);
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0019", (PTUtility.getCSReportsDir() + package_file)));
				return false;
			}
		}
		catch (Exception e)
		{
			log.info("CS Report File cannot be opened: " + PTUtility.getCSReportsDir() + package_file);
            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0019", (PTUtility.getCSReportsDir() + package_file)));
            return false;
		}
		
		UserInfo userInfo = null;
		String package_name=null, package_path=null;
		String readme;
		StringBuilder sbReadMe = new StringBuilder("");

		try
		{
			/*STEP 1. AUTHENTICATE*/
			CcmApi ccmApi = new CcmApi();
			try
			{
				// A CcmApiException reports java0020 and a null user reports java0021. Either way
				// nothing has been written yet.
				userInfo = ccmApi.GetActiveUserInfo(p_token );
			}
			catch( CcmApiException cae )
			{
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0020"));
				return false;
			}

			// invalid user
			if (userInfo == null)
	        {
			   pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0021"));
			   return false;
	        }
			

			
			/*STEP 2. GET NAME OF CS REPORT to BUILD PACKAGE NAME*/
			int lastIndex;
			
			// The package name is everything before the first dot, not the last: "sales.xml" and
			// "sales.v2.xml" both give "sales", so the second of these would be refused by the
			// existing-package check below. A name with no dot is used whole.
			lastIndex = package_file.indexOf(".");
			if (lastIndex < 0)
				package_name = package_file;
			else
				package_name = package_file.substring(0, lastIndex);
			
			// The derived name must also resolve inside the packages directory. A file name
			// starting with a dot, such as ".xml", gives a zero-length package name and is refused
			// here with java0022.
			if ( (package_name == null) || (package_name.length() == 0) || !isInsideDir(PTUtility.getPackagesDir(), package_name) )
			{
				pt_err.setGeneralError(PTUtility.getSystemData().getResourceString("java0022"));
				return false;
			}
			if (PTUtility.getDebug()) log.info("Installing Report Package: " + PTUtility.getPackagesDir() + package_name);
					
			/*STEP 3. CHECK IF ALREADY INSTALLED*/
			if (new File(PTUtility.getPackagesDir() + package_name).exists())
			{
				//Package Already Exists!
				String current_data = PackageInstaller.ReadFile(PTUtility.getPackagesDir() + "packages.cfg", false);
				// An existing package directory is never overwritten; packages.cfg is read only to
				// choose the refusal message. An empty table gives java0023. Otherwise a
				// "<name>|backup" substring selects java0025, and its absence selects java0024.
				if (current_data.length() == 0)
				{
					pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0023", (PTUtility.getPackagesDir() + "packages.cfg")));
					return false;
				}
				
				String backup_name;
				backup_name = package_name + "|backup";
				if ( current_data.indexOf( backup_name ) < 0)
				{
					pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0024", package_name));
					return false;
				}
				else
				{
					pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0025", package_name));
					return false;
				}
			}
			
			/*STEP 4. BUILD PACKAGE CONTENT*/
			
			//Version Information
			sbReadMe.append("           "+PTUtility.getSystemData().getResourceString("java0026"));
			// The README starts with a localized title line and a dashed rule. The same rule
			// follows the main report summary and each sub report entry below.
			sbReadMe.append( PTUtility.Line_Separator );
			sbReadMe.append( "-------------------------------------------------" );
			sbReadMe.append( PTUtility.Line_Separator );
	
			//Read String Values
			String main_name = getMainReportAttributeValue(objXml, TAG_NAME);
			// All main report values are read up front. Only STYLE, FORMAT and LIFECYCLE have
			// defaults, so the type, query, page size and limits may be null; a null limit or page
			// size is later written as the text null into the configuration entry.
			String main_description = getMainReportAttributeValue(objXml, TAG_DESCRIPTION);
			String main_type = getMainReportAttributeValue(objXml, TAG_TYPE);
			String main_file_type = getMainReportAttributeValue(objXml, TAG_FORMAT);
			String main_query = getMainReportAttributeValue(objXml, TAG_QUERY_STRING);
			String main_items_per_page = getMainReportAttributeValue(objXml, TAG_ITEMS_PER_PAGE);
			boolean main_page = getMainReportAttributeBool(objXml, TAG_PAGE);
			String main_max_query = getMainReportAttributeValue(objXml, TAG_QUERY_LIMIT);
			String main_max_string = getMainReportAttributeValue(objXml, TAG_STRING_LIMIT);
			String main_group_attribute = getMainReportAttributeValue(objXml, TAG_GROUPING_ATTRIBUTE);
			// GROUPING_ATTRIBUTE is normalized to an empty string, so the later length tests alone
			// decide whether grouping is used.
			if (main_group_attribute == null) main_group_attribute = "";
			Node[] sub_reports = getSubReports(objXml);
			Node[] main_attrs = getMainReportAttributes(objXml);
			
			// A report name is required because the package's query, definition and CCM_REPORT
			// entries are all keyed by it.
			if ( (main_name == null) || (main_name.length() == 0) )
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0027"));
	        	return false;
			}
			
			if ( (main_query == null) || (main_query.length() == 0) )
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0028"));
	        	return false;
			}
			
			sbReadMe.append(PTUtility.getSystemData().getResourceString("java0029", main_name));
			sbReadMe.append( PTUtility.Line_Separator );
			
			sbReadMe.append( PTUtility.getSystemData().getResourceString("java0030", main_query) );
			sbReadMe.append( PTUtility.Line_Separator );
			
			sbReadMe.append( "-------------------------------------------------" );
			sbReadMe.append( PTUtility.Line_Separator );

			//Validate main attrs
			if ( (main_attrs == null) || (main_attrs.length == 0) )
			{
	            // At least one main attribute is required. getMainReportAttributes returns null
	            // both for a missing list and for a list containing a child-less ATTRIBUTES entry,
	            // so either case fails here with java0031.
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0031"));
	        	return false;
			}
	
			// The main report name must not already exist as a relationship report, problem, task
			// or object entry in the system data, and each clash has its own message. The same
			// four checks are repeated for every sub report name.
			if (PTUtility.getSystemData().GetRelReportEntry(main_name) != null)
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0032", main_name));
	        	return false;
			}
			
			if (PTUtility.getSystemData().GetProblemEntry(main_name) != null)
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0033", main_name));
	        	return false;
			}

			if (PTUtility.getSystemData().GetTaskEntry(main_name) != null)
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0034", main_name));
	        	return false;
			}

			if (PTUtility.getSystemData().GetObjectEntry(main_name) != null)
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0035", main_name));
	        	return false;
			}

			
			//SUBREPORT ATTRIBUTE LOADING
			if (sub_reports != null)
			{
        		// Each sub report needs a non-empty NAME, a name free of the four clashes, and a
        		// non-empty attribute list; only then is its numbered line added to the README.
        		// Nothing is written to disk until every sub report has passed.
        		if (sub_reports.length > 0)
        		{
        			int i, nlen;
        			
        			nlen = sub_reports.length;
        			for (i = 0; i < nlen; i++)
        			{
        				String sub_name;
        				
        				sub_name = getSubReportAttributeValue(sub_reports[i], TAG_NAME);
        				
    					if ( (sub_name == null) || (sub_name.length() == 0) )
    					{
    			            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0036"));
    			        	return false;
    					}
        				
    					if (PTUtility.getSystemData().GetRelReportEntry(sub_name) != null)
    					{
    			            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0037", sub_name));
    			        	return false;
    					}

    					if (PTUtility.getSystemData().GetProblemEntry(sub_name) != null)
    					{
    			            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0033", sub_name));
    			        	return false;
    					}

    					if (PTUtility.getSystemData().GetTaskEntry(sub_name) != null)
    					{
    			            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0034", sub_name));
    			        	return false;
    					}

    					if (PTUtility.getSystemData().GetObjectEntry(sub_name) != null)
    					{
    			            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0035", sub_name));
    			        	return false;
    					}

    					//Validate all sub report attributes    					
    					Node[] sub_attrs;
    					sub_attrs = getSubReportAttributes(sub_reports[i]);
    					
        				if ( (sub_attrs == null) || (sub_attrs.length == 0) )
    					{
    			            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0038"));
    			        	return false;
    					}        				

        				// The Integer argument i+1 is the 1-based position, so the first sub
        				// report is listed as number 1.
        				sbReadMe.append( PTUtility.getSystemData().getResourceString("java0039", new Integer(i+1), sub_name) );
        				sbReadMe.append( PTUtility.Line_Separator );
            			
        				sbReadMe.append( "-------------------------------------------------" );
        				sbReadMe.append( PTUtility.Line_Separator );

                			
        			}//end for all sub reports
        		}
			}//end if SUBREPORTS exist
						

			//Create Package Directory
			PackageInstaller.setCurrentPackage(package_name);
			// The installer's current package, package name, user and install time are static
			// settings, made here before any BuildCreatePath call. The install time is
			// Date.toString of the current moment.
			PackageInstaller.setCurrentPackageName(package_name);
			PackageInstaller.setCurrentUsername(userInfo.getUser());
			PackageInstaller.setInstallDate(new Date().toString());
			
			//Now try to build directory
			package_path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_PACKAGES_DIR, true);
			// A null result from BuildCreatePath with true counts as failure. The error message
			// calls it again with false only to obtain the path text for java0040.
			if (package_path == null) 
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_PACKAGES_DIR, false)) );
	        	return false;
			}
			
			//Save readme
			readme = package_path + "README.txt";
			// README.txt and VERSION.txt go into the package directory, and the version file is
			// three lines joined by Line_Separator.
			if ( !PackageInstaller.WriteFile(package_path + "README.txt", sbReadMe.toString()) )
			{
				//Could not build file
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0041", readme));
	        	return false;
			}
			
			//Save Version Information
			String ccm_version = "5.1" + PTUtility.Line_Separator +
				"Torlavex Change" + PTUtility.Line_Separator + 
				"CSREPORT";
			if ( !PackageInstaller.WriteFile(package_path + "VERSION.txt", ccm_version) )
			{
				//Could not build file
				pt_err.setGeneralError(  PTUtility.getSystemData().getResourceString("java0041", (package_path + "VERSION.txt")));
	        	return false;
			}
			
			//Copy the XML Installation File!
			package_path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_CSREPORTS_PACKAGES_DIR, true);
			// package_path is reused; it now points at the report-packages directory, where the
			// source XML is copied under its own file name.
			if (package_path == null) 
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_CSREPORTS_PACKAGES_DIR, false)));
	        	return false;
			}
			
			if ( !PackageInstaller.copy((PTUtility.getCSReportsDir() + package_file), (package_path + package_file)) )
			{
				//Could not build file
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0042", (package_path + package_file)));
	        	return false;
			}
									
			//Path where the package configuration is written
			package_path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_WSCONFIG_PACKAGES_DIR, true);
			// package_path changes a third time, to the configuration directory, and keeps this
			// value until <package>.cfg is written near the end of the method. The reports
			// sub-directory must also be obtainable, or the install stops.
			if (package_path == null) 
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_WSCONFIG_PACKAGES_DIR, false)));
	        	return false;
			}
			if (PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, true) == null) 
			{
	            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
	        	return false;
			}
			
			// Predefined list entries depend on the main type. Change request and task reports get
			// two CCM_LIST entries each and object reports get one, all appending main_name to
			// section CCM_REPORT. Any other type, including one whose text differs only in case,
			// stops the install with java0043.
			StringBuilder sbPredefined = new StringBuilder("");
			
			//Add Predefined Inserts
			if (main_type.equals(REPORT_CHANGE_REQUEST))
			{
				sbPredefined.append( "[CCM_LIST]" );
				sbPredefined.append( "[" + TAG_NAME + "]" );
				sbPredefined.append( "CRReportPreDefined" );
				sbPredefined.append( "[/" + TAG_NAME + "]" );
				sbPredefined.append( "[SECTION]" );
				sbPredefined.append( "CCM_REPORT" );
				sbPredefined.append( "[/SECTION]" );
				sbPredefined.append( "[VALUES]" );
				sbPredefined.append( main_name );
				sbPredefined.append( "[/VALUES]" );
				sbPredefined.append( "[APPEND]" );
				sbPredefined.append( "true" );
				sbPredefined.append( "[/APPEND]" );
				sbPredefined.append( "[/CCM_LIST]" );
				sbPredefined.append( PTUtility.Line_Separator );
				
				sbPredefined.append( "[CCM_LIST]" );
				sbPredefined.append( "[" + TAG_NAME + "]" );
				sbPredefined.append( "CRQueryReportPreDefined" );
				sbPredefined.append( "[/" + TAG_NAME + "]" );
				sbPredefined.append( "[SECTION]" );
				sbPredefined.append( "CCM_REPORT" );
				sbPredefined.append( "[/SECTION]" );
				sbPredefined.append( "[VALUES]" );
				sbPredefined.append( main_name );
				sbPredefined.append( "[/VALUES]" );
				sbPredefined.append( "[APPEND]" );
				sbPredefined.append( "true" );
				sbPredefined.append( "[/APPEND]" );
				sbPredefined.append( "[/CCM_LIST]" );
				sbPredefined.append( PTUtility.Line_Separator );
			}
			else if (main_type.equals(REPORT_TASK))
			{
				sbPredefined.append( "[CCM_LIST]" );
				sbPredefined.append( "[" + TAG_NAME + "]" );
				sbPredefined.append( "TaskReportPreDefined" );
				sbPredefined.append( "[/" + TAG_NAME + "]" );
				sbPredefined.append( "[SECTION]" );
				sbPredefined.append( "CCM_REPORT" );
				sbPredefined.append( "[/SECTION]" );
				sbPredefined.append( "[VALUES]" );
				sbPredefined.append( main_name );
				sbPredefined.append( "[/VALUES]" );
				sbPredefined.append( "[APPEND]" );
				sbPredefined.append( "true" );
				sbPredefined.append( "[/APPEND]" );
				sbPredefined.append( "[/CCM_LIST]" );
				sbPredefined.append( PTUtility.Line_Separator );
				
				sbPredefined.append( "[CCM_LIST]" );
				sbPredefined.append( "[" + TAG_NAME + "]" );
				sbPredefined.append( "TaskQueryReportPreDefined" );
				sbPredefined.append( "[/" + TAG_NAME + "]" );
				sbPredefined.append( "[SECTION]" );
				sbPredefined.append( "CCM_REPORT" );
				sbPredefined.append( "[/SECTION]" );
				sbPredefined.append( "[VALUES]" );
				sbPredefined.append( main_name );
				sbPredefined.append( "[/VALUES]" );
				sbPredefined.append( "[APPEND]" );
				sbPredefined.append( "true" );
				sbPredefined.append( "[/APPEND]" );
				sbPredefined.append( "[/CCM_LIST]" );
				sbPredefined.append( PTUtility.Line_Separator );
			}
			else if (main_type.equals(REPORT_OBJECT))
            {
                sbPredefined.append( "[CCM_LIST]" );
                sbPredefined.append( "[" + TAG_NAME + "]" );
                sbPredefined.append( "ObjectQueryReportPreDefined" );
                sbPredefined.append( "[/" + TAG_NAME + "]" );
                sbPredefined.append( "[SECTION]" );
                sbPredefined.append( "CCM_REPORT" );
                sbPredefined.append( "[/SECTION]" );
                sbPredefined.append( "[VALUES]" );
                sbPredefined.append( main_name );
                sbPredefined.append( "[/VALUES]" );
                sbPredefined.append( "[APPEND]" );
                sbPredefined.append( "true" );
                sbPredefined.append( "[/APPEND]" );
                sbPredefined.append( "[/CCM_LIST]" );
                sbPredefined.append( PTUtility.Line_Separator );
            }
			else
			{
				//ERROR - Invalid Type
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0043", main_type));
	        	return false;
			}
			
			//Suffix the predefined script with the Query to run!
			sbPredefined.append( "[CCM_QUERY]" );
			// A CCM_QUERY entry named after the report carries the query string and description,
			// with empty template and last-run fields.
			sbPredefined.append( "["+TAG_NAME+"]" );
			sbPredefined.append( main_name + "[/"+TAG_NAME+"]" );
			sbPredefined.append( "[QRY_STRING]" + main_query + "[/QRY_STRING]" );
			sbPredefined.append( "[QRY_TEMPLATE][/QRY_TEMPLATE]" );
			sbPredefined.append( "["+TAG_DESCRIPTION+"]" + main_description + "[/"+TAG_DESCRIPTION+"]" );
			sbPredefined.append( "[DATE_LAST_RUN][/DATE_LAST_RUN]" );
			sbPredefined.append( "[/CCM_QUERY]" );
			sbPredefined.append( PTUtility.Line_Separator );
			
			// From here readme holds the definition text, starting with the predefined entries.
			// The README content it held earlier was already written to README.txt.
			readme = sbPredefined.toString();
			sbPredefined = null;
			// Template file names embed the package name. Package sales gives main_rpt_sales.txt,
			// main_hdr_sales.txt and so on, and the text refers to them as
			// sales/main_rpt_sales.txt.
			String main_rpt_name = "main_rpt_" + package_name + ".txt";
			String main_hdr_name = "main_hdr_" + package_name + ".txt";
			String main_attr_name = "main_attr_" + package_name + ".txt";
			String main_ftr_name = "main_ftr_" + package_name + ".txt";
			String main_img_name = "main_img_" + package_name + ".txt";
			String main_grp_name = "main_grp_" + package_name + ".txt";
			
			//Which Package Definition Type are we writing?
			if (main_type.equals(REPORT_CHANGE_REQUEST))
			{
				readme = readme + "[CCM_PROBLEM]";				
			}
			else if (main_type.equals(REPORT_TASK))
			{
				readme = readme + "[CCM_TASK]";				
			}
			else if (main_type.equals(REPORT_OBJECT))
			{
				readme = readme + "[CCM_OBJECT]";				
			}
			else
			{
				//ERROR - Invalid Type
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0043", main_type));
	        	return false;
			}
			
			readme = readme + "[" + TAG_NAME + "]" + main_name + "[/" + TAG_NAME + "]";
			
			// ATTRS and SORT_ORDER come from the helper methods at the end of this class; for
			// example, ATTRS is "id:0:1|cvid:-1:false" when only id is listed and the delimiter is
			// |.
			readme = readme + "[ATTRS]" + GetMainReportAttrs(objXml) + "[/ATTRS]";
			readme = readme + "[SORT_ORDER]" + GetMainReportSortAttrs(objXml) + "[/SORT_ORDER]";
			
			//Main Report Template 
			readme = readme + "[MAIN_TEMPLATE]" + package_name + "/" + main_rpt_name + "[/MAIN_TEMPLATE]";			
			
			ReportMgrInterface imgr;

			imgr = null;
			// The builder is chosen by exact FORMAT text, and unknown or differently cased values
			// use the HTML builder. Every builder is constructed with this manager.
			if ( main_file_type.equals(REPORT_FORMAT_HTML))
			{
				imgr = new ReportMgrHtml( this );
			}
			else if ( main_file_type.equals(REPORT_FORMAT_RTF))
			{
				imgr = new ReportMgrRtf( this );
			}
			else if ( main_file_type.equals(REPORT_FORMAT_XLS))
			{
				imgr = new ReportMgrXls( this );
			}
			else if ( main_file_type.equals(REPORT_FORMAT_CSV))
			{
				imgr = new ReportMgrCsv( this );
			}
            else if ( main_file_type.equals(REPORT_FORMAT_XML))
            {
                imgr = new ReportMgrXml( this );
            }
			else
			{
				imgr = new ReportMgrHtml( this );
			}
			
			// The main report template is always created. The header, attribute, image and footer
			// templates are created only when their USE_ flag is "true". An unused template leaves
			// an empty tag pair such as [HDR_TEMPLATE][/HDR_TEMPLATE], so the entry keeps the same
			// set of fields.
			imgr.CreateMainReport(objXml, main_rpt_name);
			
			if (getMainReportAttributeBool(objXml, TAG_USE_HEADER) == true)
			{	
					imgr.CreateMainReportHdr(objXml, main_hdr_name);
					readme = readme + "[HDR_TEMPLATE]" + package_name + "/" + main_hdr_name + "[/HDR_TEMPLATE]";	
			}
			else
			{
				readme = readme + "[HDR_TEMPLATE][/HDR_TEMPLATE]";
			}
			
			if (getMainReportAttributeBool(objXml, TAG_USE_ATTR) == true)
			{
					imgr.CreateMainReportAttr(objXml, main_attr_name);
					readme = readme + "[ATTR_TEMPLATE]" + package_name + "/" + main_attr_name + "[/ATTR_TEMPLATE]";
			}
			else
			{
				readme = readme + "[ATTR_TEMPLATE][/ATTR_TEMPLATE]";
			}
			
			if (getMainReportAttributeBool(objXml, TAG_USE_IMAGE) == true)
			{
					imgr.CreateMainReportImg(objXml, main_img_name);
					readme = readme + "[IMG_TEMPLATE]" + package_name + "/" + main_img_name + "[/IMG_TEMPLATE]";
			}
			else
			{
				readme = readme + "[IMG_TEMPLATE][/IMG_TEMPLATE]";
			}
			
			/*GROUPING CONTENT*/
			if (main_group_attribute.length() > 0)
			{
				// Grouping is on whenever GROUPING_ATTRIBUTE is non-empty; no USE_ flag is
				// consulted. It then fills both GROUP_BY and GROUP_TEMPLATE, otherwise both pairs
				// stay empty.
				readme = readme + "[GROUP_BY]" + main_group_attribute + "[/GROUP_BY]";
			}
			else
			{
				readme = readme + "[GROUP_BY][/GROUP_BY]";
			}
			
			if (main_group_attribute.length() > 0)
			{
				imgr.CreateMainReportGrp(objXml, main_grp_name);
				readme = readme + "[GROUP_TEMPLATE]" + package_name + "/" + main_grp_name + "[/GROUP_TEMPLATE]";
			}
			else
			{
				readme = readme + "[GROUP_TEMPLATE][/GROUP_TEMPLATE]";
			}
			
			if (getMainReportAttributeBool(objXml, TAG_USE_FOOTER) == true)
			{
					imgr.CreateMainReportFtr(objXml, main_ftr_name);
					readme = readme + "[FTR_TEMPLATE]" + package_name + "/" + main_ftr_name + "[/FTR_TEMPLATE]";
			}
			else
			{
				readme = readme + "[FTR_TEMPLATE][/FTR_TEMPLATE]";
			}
			
			//Save Host Specific Files!
			readme = readme + "[LABEL_TEMPLATE][/LABEL_TEMPLATE]";
			// These host-specific fields and XML_CONTENT are written empty for every package built
			// here.
			readme = readme + "[AUTO_LABEL_TEMPLATE][/AUTO_LABEL_TEMPLATE]";
			readme = readme + "[AUTO_ATTR_TEMPLATE][/AUTO_ATTR_TEMPLATE]";
			readme = readme + "[SPAN_ATTR_TEMPLATE][/SPAN_ATTR_TEMPLATE]";
			readme = readme + "[CUSTOM_WSLET][/CUSTOM_WSLET]";
			
			readme = readme + "[XML_CONTENT][/XML_CONTENT]"; //DO NOT SAVE XML Content	
			
			// The closing tag has to match the opening tag chosen earlier, so the type test is
			// repeated with the same three branches.
			if (main_type.equals(REPORT_CHANGE_REQUEST))
			{
				readme = readme + "[/CCM_PROBLEM]";				
			}
			else if (main_type.equals(REPORT_TASK))
			{
				readme = readme + "[/CCM_TASK]";				
			}
			else if (main_type.equals(REPORT_OBJECT))
			{
				readme = readme + "[/CCM_OBJECT]";				
			}
			else
			{
				//ERROR - Invalid PackageType
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0043", main_type));
	        	return false;
			}
			readme = readme + PTUtility.Line_Separator;
			

			//SUBORDINATE REPORT TEMPLATES
			if (sub_reports != null)
			{
        		if (sub_reports.length > 0)
        		{
        			int i, nlen;
        			String sub_type;
        			String s;
        			boolean sub_columns;//true==column;
        			int sub_column_count;
        			Node[] sub_attrs;
        			
        			// Sub-report header and footer templates start from the main report's layout.
        			// With a main style of Column and four main attributes, sub report 0 is built
        			// with column mode true and a count of 4.
        			sub_columns = getMainReportAttributeValue(objXml, TAG_STYLE).equals(REPORT_STYLE_COLUMN);
        			sub_column_count = main_attrs.length;
        			
        			nlen = sub_reports.length;
        			for (i = 0; i < nlen; i++)
        			{
        				// This attribute list was already validated as non-empty in the earlier
        				// loop, and it is used only at the end of the iteration to set the count
        				// for the next sub report.
        				sub_attrs = getSubReportAttributes(sub_reports[i]);
        				
        				s = getSubReportAttributeValue(sub_reports[i], TAG_NAME);
        				sub_type = getSubReportAttributeValue(sub_reports[i], TAG_TYPE);
        				// Sub-report TYPE is first checked here, after the main templates have
        				// been generated. A missing value returns java0044 as a normal return, not
        				// through the exception handler.
        				if ( (sub_type == null) || (sub_type.length() == 0) )
        				{
        					pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0044"));
        					return false;
        				}
        				
    					// Sub-report file names include the zero-based index, so the first sub
    					// report of package sales uses sub_hdr_0_sales.txt.
    					String sub_hdr_name = "sub_hdr_" + Integer.toString(i) + "_" + package_name + ".txt";
    					String sub_attr_name = "sub_attr_" + Integer.toString(i) + "_" + package_name + ".txt";
    					String sub_ftr_name = "sub_ftr_" + Integer.toString(i) + "_" + package_name + ".txt";
    					String sub_img_name = "sub_img_" + Integer.toString(i) + "_" + package_name + ".txt";
                                                
    					//Which Package Definition Type are we writing?
    					if (sub_type.equals(REPORT_CHANGE_REQUEST))
    					{
    						readme = readme + "[CCM_PROBLEM]";				
    					}
    					else if (sub_type.equals(REPORT_TASK))
    					{
    						readme = readme + "[CCM_TASK]";				
    					}
    					else if (sub_type.equals(REPORT_OBJECT))
    					{
    						readme = readme + "[CCM_OBJECT]";				
    					}
    					else
    					{
    						//ERROR - Invalid PackageType
    						pt_err.setGeneralError(PTUtility.getSystemData().getResourceString("java0043", sub_type));
    			        	return false;
    					}
    					
    					readme = readme + "[" + TAG_NAME +"]" + s + "[/" + TAG_NAME +"]";
            			
    					readme = readme + "[ATTRS]" + GetSubReportAttrs(sub_reports[i]) + "[/ATTRS]";
    					readme = readme + "[SORT_ORDER]" + GetSubReportSortAttrs(sub_reports[i]) + "[/SORT_ORDER]";
    					
                        // Unlike the main report, each sub report always gets header, attribute,
                        // image and footer templates. The header and footer calls also receive the
                        // index and the carried-over column settings.
                        imgr.CreateSubReportHdr(sub_reports[i], sub_hdr_name, i, sub_columns, sub_column_count);
                        readme = readme + "[HDR_TEMPLATE]" + package_name + "/" + sub_hdr_name + "[/HDR_TEMPLATE]";

                        imgr.CreateSubReportAttr(sub_reports[i], sub_attr_name);
                        readme = readme + "[ATTR_TEMPLATE]" + package_name + "/" + sub_attr_name + "[/ATTR_TEMPLATE]";

                        imgr.CreateSubReportImg(sub_reports[i], sub_img_name);
                        readme = readme + "[IMG_TEMPLATE]" + package_name + "/" + sub_img_name + "[/IMG_TEMPLATE]";

                        imgr.CreateSubReportFtr(sub_reports[i], sub_ftr_name, i, sub_columns, sub_column_count);
                        readme = readme + "[FTR_TEMPLATE]" + package_name + "/" + sub_ftr_name + "[/FTR_TEMPLATE]";
                        
                        // Sub-report entries always leave GROUP_BY, MAIN_TEMPLATE and
                        // GROUP_TEMPLATE empty, along with the host-specific fields.
                        readme = readme + "[GROUP_BY][/GROUP_BY]";
                        readme = readme + "[MAIN_TEMPLATE][/MAIN_TEMPLATE]";
                        readme = readme + "[GROUP_TEMPLATE][/GROUP_TEMPLATE]";
                        readme = readme + "[LABEL_TEMPLATE][/LABEL_TEMPLATE]";
                        readme = readme + "[AUTO_LABEL_TEMPLATE][/AUTO_LABEL_TEMPLATE]";
                        readme = readme + "[AUTO_ATTR_TEMPLATE][/AUTO_ATTR_TEMPLATE]";
                        readme = readme + "[SPAN_ATTR_TEMPLATE][/SPAN_ATTR_TEMPLATE]";
                        readme = readme + "[CUSTOM_WSLET][/CUSTOM_WSLET]";
                        readme = readme + "[XML_CONTENT][/XML_CONTENT]"; //DO NOT SAVE THE XML DATA
                        
                        if (sub_type.equals(REPORT_CHANGE_REQUEST))
                        {
                            readme = readme + "[/CCM_PROBLEM]";				
                        }
                        else if (sub_type.equals(REPORT_TASK))
                        {
                            readme = readme + "[/CCM_TASK]";				
                        }
                        else if (sub_type.equals(REPORT_OBJECT))
                        {
                            readme = readme + "[/CCM_OBJECT]";				
                        }
                        else
                        {
                            //ERROR - Invalid PackageType
                            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0043", sub_type));
                            return false;
                        }
                        readme = readme + PTUtility.Line_Separator;
                        
            			//The next sub report's templates use this sub report's style and column count
            			s = getSubReportAttributeValue(sub_reports[i], TAG_STYLE);
            			sub_columns = s.equals(REPORT_STYLE_COLUMN); //true==column;

            			sub_column_count = sub_attrs.length;
            			sub_attrs = null;
            			                              

        			}//end for all subreports
        		}
			}//end if
			

			/*BUILD THE CCM_REPORT ENTRY OF THE PACKAGE CONFIGURATION*/
		    sbReadMe = new StringBuilder("");
		    // sbReadMe is reused for the CCM_REPORT entry written to <package>.cfg. It holds the
		    // report name, an empty RPT_TEMPLATE, QUERY set to main_name to match the CCM_QUERY
		    // entry above, and the main definition reference by type.
		    sbReadMe.append( "[CCM_REPORT]" );
		    sbReadMe.append( "[" + TAG_NAME + "]" );
		    sbReadMe.append( main_name );
		    sbReadMe.append( "[/" + TAG_NAME + "]" );		    
		    
			sbReadMe.append( "[RPT_TEMPLATE]" );
			sbReadMe.append( "[/RPT_TEMPLATE]" );		    			
			
			sbReadMe.append( "[QUERY]" );
			sbReadMe.append( main_name );
			sbReadMe.append( "[/QUERY]" );
			
			if (main_type.equals(REPORT_CHANGE_REQUEST))
			{
			    sbReadMe.append( "[PROBLEM_DEF]" );
    			sbReadMe.append( main_name );
			    sbReadMe.append( "[/PROBLEM_DEF]" );
			}
			else if (main_type.equals(REPORT_TASK))
			{
			    sbReadMe.append( "[TASK_DEF]" );
    			sbReadMe.append( main_name );
			    sbReadMe.append( "[/TASK_DEF]" );
			}
            else if (main_type.equals(REPORT_OBJECT))
            {
                sbReadMe.append( "[OBJECT_DEF]" );
                sbReadMe.append( main_name );
                sbReadMe.append( "[/OBJECT_DEF]" );
            }			
			else
			{
				//ERROR - Invalid PackageType
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0043", main_type));
	        	return false;
			}
	

			//Loop All Subreports (if they exist)
			if (sub_reports != null)
			{
        		if (sub_reports.length > 0)
        		{
        			int i, nlen;
        			String tmpName, tmpType, tmpRelation;
        			
        			nlen = sub_reports.length;
        			for (i = 0; i < nlen; i++)
        			{
                		tmpName = getSubReportAttributeValue(sub_reports[i], TAG_NAME);
                		tmpType = getSubReportAttributeValue(sub_reports[i], TAG_TYPE);
                		tmpRelation = getSubReportAttributeValue(sub_reports[i], TAG_RELATION);
                		// Sub-report RELATION and TYPE are both required here and share message
                		// java0044. Types were validated earlier, so each iteration adds one
                		// RELATION and one *_DEF pair.
                		if ( (tmpRelation == null) || (tmpRelation.length() == 0) )
                		{
        		            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0044"));
        		        	return false;
                		}
                		if ( (tmpType == null) || (tmpType.length() == 0) )
                		{
        		            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0044"));
        		        	return false;
                		}
                			
                		if (tmpType.equals(REPORT_CHANGE_REQUEST))
                		{
            			    sbReadMe.append( "[RELATION]" );
            			    sbReadMe.append( tmpRelation );
            			    sbReadMe.append( "[/RELATION]" );		    			
            				
            			    sbReadMe.append( "[PROBLEM_DEF]" );
            			    sbReadMe.append( tmpName );
            			    sbReadMe.append( "[/PROBLEM_DEF]" );
                		}
                		else if (tmpType.equals(REPORT_TASK))
                		{
            			    sbReadMe.append( "[RELATION]" );
            			    sbReadMe.append( tmpRelation );
            			    sbReadMe.append( "[/RELATION]" );		    			
            				
            			    sbReadMe.append( "[TASK_DEF]" );
            			    sbReadMe.append( tmpName );
            			    sbReadMe.append( "[/TASK_DEF]" );
                		}
                		else if (tmpType.equals(REPORT_OBJECT))
                		{
            			    sbReadMe.append( "[RELATION]" );
            			    sbReadMe.append( tmpRelation );
            			    sbReadMe.append( "[/RELATION]" );		    			
            				
            			    sbReadMe.append( "[OBJECT_DEF]" );
            			    sbReadMe.append( tmpName );
            			    sbReadMe.append( "[/OBJECT_DEF]" );
                		}
        			}//end for each subreport!
			
        		}
			}
			
    	    // EXPORT_FORMAT follows the same exact-match rule as the builder choice, with HTML
    	    // written for any unrecognized value.
    	    sbReadMe.append( "[EXPORT_FORMAT]" );
    	    if (main_file_type.equals(ReportMgr.REPORT_FORMAT_HTML))
    	    {
        	    sbReadMe.append( ReportMgr.REPORT_FORMAT_HTML );
    	    }
    	    else if (main_file_type.equals(ReportMgr.REPORT_FORMAT_RTF))
    	    {
        	    sbReadMe.append( ReportMgr.REPORT_FORMAT_RTF );
    	    }
    	    else if (main_file_type.equals(ReportMgr.REPORT_FORMAT_XLS))
    	    {
        	    sbReadMe.append( ReportMgr.REPORT_FORMAT_XLS );
    	    }
    	    else if (main_file_type.equals(ReportMgr.REPORT_FORMAT_CSV))
    	    {
        	    sbReadMe.append( ReportMgr.REPORT_FORMAT_CSV );
    	    }
            else if (main_file_type.equals(ReportMgr.REPORT_FORMAT_XML))
            {
                sbReadMe.append( ReportMgr.REPORT_FORMAT_XML );
            }
    	    else
    	    {
        	    sbReadMe.append( ReportMgr.REPORT_FORMAT_HTML ); //UNDEFINED
    	    }
    	    sbReadMe.append( "[/EXPORT_FORMAT]" );		    			
    	    
    	    // The limits and page size are appended as read, so a value missing from the
    	    // definition appears as null in these fields.
    	    sbReadMe.append( "[MAX_QUERY]" );   	    
        	sbReadMe.append( main_max_query );
    	    sbReadMe.append( "[/MAX_QUERY]" );		    			

    	    sbReadMe.append( "[MAX_STRING]" );
        	sbReadMe.append( main_max_string );
    	    sbReadMe.append( "[/MAX_STRING]" );		    			
    	    
    	    // INCREMENTAL is derived from the PAGE flag, and only a case-insensitive "true" turns
    	    // it on.
    	    sbReadMe.append( "[INCREMENTAL]" );
        	if (main_page)
        		sbReadMe.append( "true" );
        	else
        		sbReadMe.append( "false" );
    	    sbReadMe.append( "[/INCREMENTAL]" );		    			

    	    sbReadMe.append( "[INCREMENT_SIZE]" );
        	sbReadMe.append( main_items_per_page );
    	    sbReadMe.append( "[/INCREMENT_SIZE]" );		    			
    	    
    	    // STYLE, CUSTOM_DISPLAY_ORDER and IMAGE_PATH are always empty. The latter two use
    	    // ConfigFile's begin and end entry builders rather than literal brackets.
    	    sbReadMe.append( "[STYLE]" );
        	sbReadMe.append( "" ); //UNDEFINED
    	    sbReadMe.append( "[/STYLE]" );		    			

    	    sbReadMe.append( ConfigFile.createBeginConfigEntry("CUSTOM_DISPLAY_ORDER") );
        	sbReadMe.append( "" ); //UNDEFINED
    	    sbReadMe.append( ConfigFile.createEndConfigEntry("CUSTOM_DISPLAY_ORDER") );		    			
    	    
    	    sbReadMe.append( ConfigFile.createBeginConfigEntry("IMAGE_PATH") );
        	sbReadMe.append( "" ); //UNDEFINED
    	    sbReadMe.append( ConfigFile.createEndConfigEntry("IMAGE_PATH") );		    			
    	    
    	    sbReadMe.append( "[DESCRIPTION]" );
        	sbReadMe.append( main_description );
    	    sbReadMe.append( "[/DESCRIPTION]" );		    			
    	    
    	    sbReadMe.append( "[/CCM_REPORT]" );
    	    // The finished entry is written to package_path, still the configuration directory set
    	    // above, as <package>.cfg. A write failure names that full path in java0045.
    	    sbReadMe.append( PTUtility.Line_Separator );
    	    
			//Now save the big package file
			if (PackageInstaller.WriteFile(package_path + package_name + ".cfg", sbReadMe.toString()) == false)
			{
				//Could not write file
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0045", (package_path + package_name + ".cfg")));
	        	return false;
			}
			
			package_path = null;
			
			
		}
		catch (Exception e)
		{
			// Any exception during preparation sets the exception's message followed by java0046.
			// It then removes the package directory under getPackagesDir, which at this point may
			// or may not exist; a failed delete is only logged.
			log.error(e);
		
			pt_err.setGeneralError( e.getMessage() );
			pt_err.appendMessage( PTUtility.getSystemData().getResourceString("java0046"));

			readme = PTUtility.getPackagesDir() + package_name;
			try
			{
				PTUtility.deleteFiles(new File(readme));
			}
			catch (Exception e2)
			{
				log.info("Unable to delete package: " + readme);
				log.error(e2);
			}
        	return false;
		}
		

		
		
		/*STEP 5. INSTALL PACKAGE*/
		try 
		{
			// Step 5 starts with an empty installer status log. enableAudit is passed on in both
			// the threaded and the direct path.
			PackageInstaller.setStatusLog("");
			if (bThread)
			{
				// The threaded path waits at most 60000 ms, one minute. A thread still alive after
				// that returns java0047 while the thread keeps running. A thread that finished in
				// time is not checked for its outcome here.
				PackageInstallerThread installerThread = new PackageInstallerThread(package_name, userInfo.getToken());
				installerThread.setEnableAudit(enableAudit);
				installerThread.start();
				installerThread.join(60000);
				if (installerThread.isAlive() == true)
				{
					//ERROR - Timeout error
					installerThread = null;

		            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0047"));
		        	return false;
				}
				installerThread = null;
			}
			else
			{
				// The direct path logs any non-empty text returned by InstallPackage at info level
				// and reports success once the call returns without throwing.
				String secondary_log = PackageInstaller.InstallPackage(package_name, userInfo, enableAudit);
				if (secondary_log != null)
				{
					if (secondary_log.length() > 0)
					{
						log.info(secondary_log);
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error(e);
            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0047"));
        	return false;
		}

		return true;
	}

	/**
	 * Method to uninstall a given CS Report package.
	 * 
	 * @param report_name - Report name to uninstall. The report name can be just a name or a name and an extension.
	 * @param p_token - Session token of the active user requesting the uninstall.
	 * @param pt_err - Error object. One will be returned if any errors occurred.
	 * @param bThread - Flag indicating threading for package installer.
	 * @return Boolean reference. A successful uninstall will return true. An uninstall error will return false.
	 */
	public boolean UninstallCSReport(String report_name, String p_token, PTError pt_err, boolean bThread)
	{
		/*STEP 1. AUTHENTICATE*/
		UserInfo userInfo = null;

		// Removes an installed report package. It authenticates the token, derives the package
		// name as InstallCSReport does, and treats an absent package directory as already
		// uninstalled. It then looks up the owner and install time in packages.cfg, runs the
		// installer's uninstall inline or on a thread, and deletes the package directory.
		CcmApi ccmApi = new CcmApi();
		try
		{
			userInfo = ccmApi.GetActiveUserInfo(p_token );
		}
		catch( CcmApiException cae )
		{
			pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0020"));
			return false;
		}


		// Invalid user
		if (userInfo == null)
        {
		   pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0021"));
		   return false;
        }

		
		/*STEP 2. GET NAME OF CS REPORT to BUILD PACKAGE NAME*/
		String package_name=null;
		int lastIndex;
		
		// The same first-dot rule as in installation, so "sales.xml" and "sales" both address
		// package sales.
		lastIndex = report_name.indexOf(".");
		if (lastIndex < 0)
			package_name = report_name;
		else
			package_name = report_name.substring(0, lastIndex);
		
		if ( (package_name == null) || (package_name.length() == 0) || !isInsideDir(PTUtility.getPackagesDir(), package_name) )
		{
			pt_err.setGeneralError(PTUtility.getSystemData().getResourceString("java0022"));
			return false;
		}

		if (PTUtility.getDebug()) log.info(PTUtility.getSystemData().getResourceString("java0048", (PTUtility.getPackagesDir() + package_name)));
				
		/*STEP 3. CHECK IF PACKAGE INSTALLED*/
		if (new File(PTUtility.getPackagesDir() + package_name).exists() == false)
		{
			// Nothing to remove counts as success: a missing package directory logs java0049 and
			// returns true.
			log.info(PTUtility.getSystemData().getResourceString("java0049", package_name));
			return true;
		}
		
		/*STEP 4. UNINSTALL PACKAGE*/
		try
		{
			PackageInstaller.setStatusLog("");
			Vector packages, usernames, install_date;
			// packages.cfg is read three times, once per column. Each line adds one element to
			// each vector, so index i refers to the same line in all three: "sales|admin|t1" adds
			// sales, admin and t1 at the same position.
			packages = GetInstalledPackageList(1);
			usernames = GetInstalledPackageList(2);
			install_date = GetInstalledPackageList(3);
		
			String usernamestring=null, installstring=null;
			int i, total = packages.size();

			//Read the Table of Contents (packages.cfg) for the User Name
			// <package>|<username>|<install date>
			for (i = 0; i < total; i++)
			{
				// The first line whose package column exactly equals the name supplies the user
				// and install time; later duplicates are ignored.
				if ( ( (String)packages.elementAt(i) ).equals( package_name ) )
				{
					usernamestring = (String)usernames.elementAt(i);
					installstring = (String)install_date.elementAt(i);
					break;
				}
			}//end for 

			// With no recorded owner, including when packages.cfg is missing and the lists are
			// empty, the uninstall stops with java0050 and nothing is removed.
			if ( (usernamestring == null) || (usernamestring.length() == 0) )
			{
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0050")); 
		    	return false;
			}

			if (bThread)
			{
				// The thread is built with the recorded user and install time and the uninstall
				// flag true, and waits at most one minute like the install path. enableAudit is
				// not passed here.
				PackageInstallerThread installerThread = new PackageInstallerThread(package_name, usernamestring, installstring, userInfo.getToken(), true);
				installerThread.start();
				installerThread.join(60000);
				if (installerThread.isAlive() == true)
				{
					//ERROR - Timeout error
					installerThread = null;

		            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0051"));
		        	return false;
				}
				installerThread = null;
			}
			else
			{
				String secondary_log = PackageInstaller.UninstallReportPackage(package_name, usernamestring, installstring, userInfo);
				if (secondary_log != null)
				{
					if (secondary_log.length() > 0)
					{
						log.info(secondary_log);
					}
				}
			}


			//Delete the directory and all of its contents
			try
			{
				// The package directory is deleted after either path returns normally. A failed
				// delete is only logged and the method still returns true.
				PTUtility.deleteFiles(new File(PTUtility.getPackagesDir() + package_name));
			}
			catch (Exception e2)
			{
				log.info("Unable to delete package: " + (PTUtility.getPackagesDir() + package_name));
				log.error(e2);
			}

		}
		catch (Exception es)
		{
			log.error(es);

            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0051"));
	    	return false;
		}		

		return true;
	}
	
	/**
	 * Method to save a given CS Report definition into the reports definition directory.
	 * 
	 * @param file_name - Report definition source that is parsed and written out.
	 * @param report_name - Name of the report file to be saved.
	 * @param pt_err - Error object. One will be returned if any errors occurred.
	 * @return Boolean reference. A successful save will return true. A save error will return false.
	 */
	public boolean SaveCSReport(String file_name, String report_name, PTError pt_err)
	{
		// Validates a submitted definition file and writes it into the reports directory under
		// report_name. Load failures give java0052, a bad or read-only target gives java0054 or
		// java0053, and write failures give java0055.
		Document objXml = null;

		if (PTUtility.getDebug())
		{
			log.info(report_name);
			log.info(file_name);
		}
		
		/*PARSE THE REPORT DEFINITION*/ 	
		try
		{			
			// This LoadXMLDocument overload takes the source path as a String. The parsed Document
			// is used only to confirm that the file loads; it is not what gets written.
			objXml = LoadXMLDocument(file_name, pt_err);
			if (objXml == null)
			{
				log.info("CS Report File cannot be Created");
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0052"));
				return false;
			}
		}
		catch (Exception e)
		{
			log.info("CS Report File cannot be Created");
            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0052"));
        	return false;
		}
		
		try 
		{
			// report_name must resolve inside the reports directory. An existing read-only file is
			// refused with java0053, and a missing target passes this check.
			if (!isInsideDir(PTUtility.getCSReportsDir(), report_name))
			{
				log.info("CS Report File cannot be Saved");
				pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0054"));
				return false;
			}
			File f = new File( PTUtility.getCSReportsDir()+ report_name );
			if (f != null)
			{
				if (f.exists() && (f.canWrite() == false))
				{
					//Existing file is read-only!
					log.info("CS Report File is Read Only; Please use another name");
		           pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0053"));
		        	return false;
				}
			}

			f = null;
		}
		catch (Exception ea)
		{
			log.info("CS Report File cannot be Saved");
            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0054"));
        	return false;		
		}

		try
		{
			// writeDocument is given the source path and the destination path, not the parsed
			// Document. FileNotFoundException and IOException both map to java0055.
			writeDocument(file_name, PTUtility.getCSReportsDir()+ report_name );
			return true;
		}
		catch (FileNotFoundException e)
		{
			log.info("CS_REPORT:writeDocument: Failed to write file");
            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0055"));
        	return false;
		}
		catch (IOException e)
		{
			log.info("CS_REPORT:writeDocument: Failed to write file");
            pt_err.setGeneralError( PTUtility.getSystemData().getResourceString("java0055"));
        	return false;
		}		

	}


	/**
	 * Returns a list of installed packages
	 * @param level_of_detail the list or "column" info that is to be picked out
	 * @return results as a vector
	 */
	private Vector GetInstalledPackageList(int level_of_detail)
	{
        // Reads packages.cfg and returns one column from each line, numbered from 1: 1 is the
        // package, 2 the user, 3 the install date. A missing file gives an empty list without a
        // message. A security or encoding problem prints an error and also gives an empty list.
        String inputLine;
        int start_pos, next_pos, i; 
        BufferedReader in;
		Vector<String> ePkgList = new Vector<String>();
		String filename_FULLPACKAGE = PackageInstaller.getBasePackageDir() + "packages.cfg";
        
        try
        {         	
        	in = new BufferedReader(new InputStreamReader(new FileInputStream(filename_FULLPACKAGE), PTUtility.getSystemData().GetJavaStringCharSet()));
        }
        catch (FileNotFoundException fe)
        {
        	return ePkgList;
        }
        catch (SecurityException se)
        {
        	PackageInstaller.PrintError( PTUtility.getSystemData().getResourceString("java0056", filename_FULLPACKAGE));
        	return ePkgList;
        }
        catch (UnsupportedEncodingException ue)
        {
        	PackageInstaller.PrintError("Package file unsupported encoding error: " + filename_FULLPACKAGE);
        	return ePkgList;
        }
        
        //Parse out the information to be displayed
        try
        {                      
            //Read line by line
        	while ((inputLine = in.readLine()) != null)
            {
        		// For each line, the first loop advances start_pos past level_of_detail-1
        		// delimiters and the second moves next_pos to the delimiter ending the column.
        		// With a one-character delimiter and "sales|admin|t1", level 2 gives start 6 and
        		// end 11, so "admin"; level 1 gives substring(0,5), so "sales".
        		start_pos=0;
        		next_pos=0;
        		for (i = 0; i < (level_of_detail-1); i++)
        		{
        			if (start_pos > 0)
        				start_pos = inputLine.indexOf(PackageInstaller.Delimiter, (start_pos+1));
        			else
        				start_pos = inputLine.indexOf(PackageInstaller.Delimiter, start_pos);
        		}
        		if (start_pos > 0) start_pos = start_pos + 1; 
        		
        		for (i = 0; i < (level_of_detail); i++)
        		{
        			if (next_pos > 0)
        				next_pos = inputLine.indexOf(PackageInstaller.Delimiter, (next_pos+1));
        			else
        				next_pos = inputLine.indexOf(PackageInstaller.Delimiter, next_pos);
        		}
        		
        		// The last column has no closing delimiter, so the end falls back to the line
        		// length: level 3 of "sales|admin|t1" is substring(12,14), "t1". A line with fewer
        		// fields makes substring throw at level 2 or 3, and the catch keeps only the lines
        		// before it.
        		if (next_pos < 0) next_pos = inputLine.length();
        		
        		ePkgList.addElement( inputLine.substring(start_pos, next_pos) );
            }
            
            in.close();
        }
        catch (Exception ex)
        {
        	PackageInstaller.PrintError( PTUtility.getSystemData().getResourceString("java0057", filename_FULLPACKAGE));
        	// The reader is closed on the error path as well; on success it was closed after the
        	// loop.
        	IoUtils.closeQuietly(in);
        }
        
        return ePkgList;
	}	

	/**
	 * Returns set of subreports
	 * @param objXml 
	 * @return array of subreports
	 */
	private Node[] getSubReports(Document objXml)
	{
		// Returns the SUB_REPORT elements under MAIN_REPORT > SUB_REPORTS in document order,
		// counted and then filled like the attribute helpers. Missing CS_REPORT, MAIN_REPORT or
		// SUB_REPORTS logs "CS_REPORT is Invalid". An empty list returns null silently, and a
		// child-less SUB_REPORT discards the whole list.
		Node[] nArray = null; 
		Node root;
		int num_subreports = 0;
			
		root = GetFirstObjectNodeByName(objXml.getFirstChild(), TAG_CS_REPORT, "SKIP" );
		if( root == null)
		{
  	            log.info("CS_REPORT is Invalid");
                return null;
		}

		Node main_report = GetFirstObjectNodeByName(root.getFirstChild(), TAG_MAIN_REPORT, TAG_CS_REPORT);
	        	if( main_report == null )
	        	{
	        		log.info("CS_REPORT is Invalid");
	                return null;
	        	}//end if

	    Node child2 = GetFirstObjectNodeByName(main_report.getFirstChild(), TAG_SUB_REPORTS, TAG_MAIN_REPORT); 
		if (child2 == null)
		{
		    log.info("CS_REPORT is Invalid");
	        return null;
		}//end if
		
		try
		{
			if (!child2.hasChildNodes()) return null;

			Node child = GetFirstObjectNodeByName(child2.getFirstChild(), TAG_SUB_REPORT, TAG_SUB_REPORTS ); 
			if (child == null)
			{
				return null;//Sub-report list can be empty
			}

			
			//Now count the valid subreports
			while( child != null )    		
			{
				if (!child.hasChildNodes())
				{
					//Null sub_report aborts entire parse job!
					log.info("SUB_REPORT is Invalid");
					return null;
				}
					
				child = GetNextObjectNodeByName(child, TAG_SUB_REPORT);
				num_subreports += 1;
			}//end while

			//Build array now that we know all the content is valid!
			nArray = new Node[num_subreports];

			num_subreports = 0;
			child = GetFirstObjectNodeByName(child2.getFirstChild(), TAG_SUB_REPORT, TAG_SUB_REPORTS ); 
			while( child != null )    		
			{
				nArray[num_subreports] = child;
				child = GetNextObjectNodeByName(child, TAG_SUB_REPORT);
				num_subreports += 1;
			}//end while			

		}
		catch (Exception e)
		{
			log.info("Subreport List cannot be Parsed");
			return null;
		}
		
		return nArray;
	}
	
	
	
	
	/**
	 * Creates a line in the report attributes table data
	 * name:display_position:span for each attribute
	 * @param objXml is the report definition document
	 * @return report attributes table data line
	 */
	private String GetMainReportAttrs(Document objXml)
	{
		// Builds the ATTRS value as name:display_position:span per main attribute, joined by the
		// system delimiter. With the delimiter | and attributes id (position 0, span 1) and title
		// (1, 2), the result is "id:0:1|title:1:2|cvid:-1:false". A null attribute list returns an
		// empty string without the cvid entry.
		StringBuilder rpt = new StringBuilder("");
		
		Node[] attrs = getMainReportAttributes(objXml);
		if (attrs == null) return rpt.toString();
		
		boolean bUsingCvid = false;
		
		int i, total;
		total = attrs.length;
		for (i = 0; i < total; i++)
		{
			if (rpt.length() > 0) rpt.append( PTUtility.getSystemData().GetDelimiter());
			
			// An attribute named exactly "cvid" suppresses the appended default entry; the
			// comparison is case-sensitive, so "CVID" does not.
			if ( getNodeAttribute(attrs[i], TAG_NAME, TAG_ATTRIBUTES).equals("cvid") ) bUsingCvid = true;

			rpt.append( getNodeAttribute(attrs[i], TAG_NAME, TAG_ATTRIBUTES) + ":" );
			rpt.append( getNodeAttribute(attrs[i], TAG_DISPLAY_POSITION, TAG_ATTRIBUTES) + ":" );
			rpt.append( getNodeAttribute(attrs[i], TAG_SPAN, TAG_ATTRIBUTES) );
		}
		
		// When no cvid attribute was listed, one is appended with display position -1 and span
		// false, so the entry always includes cvid once attributes exist.
		if (bUsingCvid == false)
		{
			//Append a missing CVID node!
			if (rpt.length() > 0) rpt.append( PTUtility.getSystemData().GetDelimiter());
		
			bUsingCvid = true;
			rpt.append( "cvid" + ":" );
			rpt.append( "-1" + ":" );
			rpt.append( "false" );
		}		
		
		return rpt.toString();
	}
	
	/**
	 * Creates a line in the report attributes sorting data
	 * name:sort_type:sort_mode for each sorted attribute
	 * @param objXml is the report definition document
	 * @return sorting attributes table data line
	 */
	private String GetMainReportSortAttrs(Document objXml)
	{
		// Builds SORT_ORDER as name:sort_type:sort_mode for each main attribute with a sort
		// position of 0 or more, ordered by that position. Attributes A at 2, B unset and C at 0
		// sort to B, C, A, and the output is C then A, joined by the system delimiter.
		StringBuilder rpt = new StringBuilder("");
		
		Node[] attrs = getMainReportAttributes(objXml);
		if (attrs == null) return rpt.toString();
	
		/*FIRST SORT THE ATTRIBUTES*/
		SortPosition = true; //Sort based of Sort Position
		// Sorting reorders only the array returned by getMainReportAttributes, not the document.
		// SortPosition stays true afterwards.
		Arrays.sort(attrs, this);
		
		int i, total;
		total = attrs.length;
		for (i = 0; i < total; i++)
		{
			// Unpositioned attributes sort first but are skipped here, so only attributes with a
			// position appear in the output.
			if (getNodeAttributeNumber(attrs[i], TAG_SORT_POSITION, TAG_ATTRIBUTES) >= 0)
			{
				if (rpt.length() > 0) rpt.append( PTUtility.getSystemData().GetDelimiter());
			
				rpt.append( getNodeAttribute(attrs[i], TAG_NAME, TAG_ATTRIBUTES) + ":" );
				rpt.append( getNodeAttribute(attrs[i], TAG_SORT_TYPE, TAG_ATTRIBUTES) + ":" );
				rpt.append( getNodeAttribute(attrs[i], TAG_SORT_MODE, TAG_ATTRIBUTES) );
			}
		}
		
		return rpt.toString();
	}

	/**
	 * Creates a line in the subreport attributes table data
	 * name:display_position:span for each attribute
	 * @param sub_report is the content to be used
	 * @return report attributes table data line
	 */
	private String GetSubReportAttrs(Node sub_report)
	{
		// Same format as GetMainReportAttrs for one sub report, including the appended
		// cvid:-1:false entry when no attribute is named cvid.
		StringBuilder sb = new StringBuilder("");
		
		Node[] attrs = getSubReportAttributes(sub_report);
		if (attrs == null) return sb.toString();
		
		boolean bUsingCvid = false;
		
		int i, total;
		total = attrs.length;
		for (i = 0; i < total; i++)
		{
			if (sb.length() > 0) sb.append( PTUtility.getSystemData().GetDelimiter());
			
			if ( getNodeAttribute(attrs[i], TAG_NAME, TAG_ATTRIBUTES).equals("cvid") ) bUsingCvid = true;
			
			sb.append( getNodeAttribute(attrs[i], TAG_NAME, TAG_ATTRIBUTES) + ":" );
			sb.append( getNodeAttribute(attrs[i], TAG_DISPLAY_POSITION, TAG_ATTRIBUTES) + ":" );
			sb.append( getNodeAttribute(attrs[i], TAG_SPAN, TAG_ATTRIBUTES) );
		}
		
		if (bUsingCvid == false)
		{
			//Append a missing cvid node!
			if (sb.length() > 0) sb.append( PTUtility.getSystemData().GetDelimiter());
		
			bUsingCvid = true;
			sb.append( "cvid" + ":" );
			sb.append( "-1" + ":" );
			sb.append( "false" );			
		}
		
		return sb.toString();
	}
	
	/**
	 * Creates a line in the subreport attributes sorting data
	 * name:sort_type:sort_mode for each sorted attribute
	 * @param sub_report is the content to be used
	 * @return sorting attributes table data line
	 */
	private String GetSubReportSortAttrs(Node sub_report)
	{
		// Same rules as GetMainReportSortAttrs for one sub report's attributes: sort by
		// SORT_POSITION, then keep only positions of 0 or more.
		StringBuilder sb = new StringBuilder("");
		
		Node[] attrs = getSubReportAttributes(sub_report);
		if (attrs == null) return sb.toString();
	
		/*FIRST SORT THE ATTRIBUTES*/
		SortPosition = true; //Sort based of Sort Position
		Arrays.sort(attrs, this);

		
		int i, total;
		total = attrs.length;
		for (i = 0; i < total; i++)
		{
			if (getNodeAttributeNumber(attrs[i], TAG_SORT_POSITION, TAG_ATTRIBUTES) >= 0)
			{
				if (sb.length() > 0) sb.append( PTUtility.getSystemData().GetDelimiter());
			
				sb.append( getNodeAttribute(attrs[i], TAG_NAME, TAG_ATTRIBUTES) + ":" );
				sb.append( getNodeAttribute(attrs[i], TAG_SORT_TYPE, TAG_ATTRIBUTES) + ":" );
				sb.append( getNodeAttribute(attrs[i], TAG_SORT_MODE, TAG_ATTRIBUTES) );
			}
		}
		
		return sb.toString();
	}
	
	/**
	* Retrieves the set of chart operations (attributes) from the parent node passed in.   
	* The attributes of each are read from the underlying data model and stored into
	* an array.  If no charts operations are found then a null is returned.
	* @param parentNode is the node that holds the CHART nodes
	* @param parentname is the XML node name of that node
	* @return array of Nodes content for charts
	*/
	private Node[] getChartOperations(Node parentNode, String parentname)
	{
		// Returns the CHART children of parentNode using the count-then-fill passes. A null node,
		// one with no children, or one with no CHART gives null. A CHART with no children rejects
		// the whole list with a "CHARTS are Invalid" log.
		Node child2=null;
		Node[] attrs = null;

		int num_attrs = 0;		
		try
		{

			if (!parentNode.hasChildNodes()) return null;//Chart list should not be empty
			child2 = GetFirstObjectNodeByName(parentNode.getFirstChild(), TAG_CHART, parentname ); //Then check the first one
			if (child2 == null) return null;
			
			//Now count the valid charts
			child2 = GetFirstObjectNodeByName(parentNode.getFirstChild(), TAG_CHART, parentname );
			while (child2 != null)
			{
				if (!child2.hasChildNodes())
				{
		            log.info("CHARTS are Invalid");
					return null;
				}
				child2 = GetNextObjectNodeByName(child2, TAG_CHART);
				num_attrs += 1;
			}//end while

			//Build the array
			attrs = new Node[num_attrs];
			
			num_attrs = 0;
			child2 = GetFirstObjectNodeByName(parentNode.getFirstChild(), TAG_CHART, parentname);
			while (child2 != null)
			{
				attrs[num_attrs] = child2;
				child2 = GetNextObjectNodeByName(child2, TAG_CHART);
				num_attrs += 1;
			}//end while			

		}
		catch (Exception e)
		{
	        log.info("Chart List cannot be Parsed");
			return null;
		}
		
		return attrs;
	}

    /**
     * Sets the audit flag passed to PackageInstaller by InstallCSReport, in both the threaded and
     * the direct path. UninstallCSReport does not pass it.
     */
    public void setEnableAudit( boolean b )
    {
        this.enableAudit = b;
    }

	/**
	 * Checks that the given name, appended to the base directory, resolves to an entry inside that directory
	 * @param baseDir is the base directory
	 * @param name is the name appended to the base directory
	 * @return true if the resolved path lies within the base directory
	 */
	private static boolean isInsideDir(String baseDir, String name)
	{
		// Canonicalizes both the base directory and baseDir + name, which resolves ".." segments
		// and symbolic links, then requires the target to lie strictly below the base. The name is
		// joined by plain concatenation, so baseDir needs a trailing separator: "/r" plus "a.xml"
		// gives "/ra.xml", which is rejected.
		if (baseDir == null || name == null) return false;
		try
		{
			File base = new File(baseDir).getCanonicalFile();
			File target = new File(baseDir + name).getCanonicalFile();
			// With base "/r/": "a.xml" resolves to "/r/a.xml" and passes, "../x.xml" resolves to
			// "/x.xml" and fails, and "." resolves to the base itself and fails through the equals
			// test. An IOException during canonicalization also counts as outside.
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
}
