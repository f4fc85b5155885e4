package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RelationApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Renders the items related to one source as HTML OPTION elements, one per related item, for a
 * drop-down list.
 */
public class PTDBListBox extends BaseRelation{

	static final Logger log = Logger.getLogger(PTDBListBox.class);
	
	@Override
	protected String doRun()
	{
		PTError error = (PTError)getGlobalParam("PT_ERROR");
		if( error == null || error.isFatalError() )
			return null;
		
		String CCM_ProblemNumber = (String)getGlobalParam("problem_number");
		String CCM_CVIDList = (String)getGlobalParam("CVID_LIST");
		
		// A CVID list with no problem number renders nothing at all, and this check runs before
		// the token is checked.
		if( CCM_ProblemNumber == null && CCM_CVIDList != null )
			return "";
		
		String sToken = (String)getGlobalParam("token");
	    if( sToken == null )
	    {
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
	    	return null;
	    }
	        
		UserInfo userInfo = null;
		try
		{
			userInfo = new CcmApi().GetActiveUserInfo(sToken);
		}
		catch (CcmApiException cae)
		{
			error.appendMessage("Invalid Token Identifier");
			error.setGeneralError();
			return null;
		}
	    		
		String fromDbPath = (String)getGlobalParam("from_db_path");
		int relationType = getRelationType();
		String relationName = getRelationName(relationType);
		String identifierValue = getIdentifierValue(relationType);

		if( relationName == null )
		{
			error.appendMessage("Invalid relationship identifier.");
			error.setGeneralError();
			return null;
		}
		
		if(identifierValue == null)
		{
			error.appendMessage("Invalid source identifier specified.");
			error.setGeneralError();
			return null;
		}
		
		FormData forms = null;
		// ParseObjects reports through error, so a fatal state is checked right away instead of
		// testing forms.
		forms = PTUtility.getObjectProcessSecurity().ParseObjects(relationType, getLocalParams(), error);
		if( error.isFatalError() )
		{
			error.appendMessage("Failed to parse objects.");
			return null;
		}
		
		String TRUNCATE_CNT = (String)getLocalParam("TRUNCATE");
		int truncateCount = 0;
		// With no TRUNCATE parameter, 0 is passed to every lookup below.
		if (TRUNCATE_CNT != null)
			truncateCount = Integer.parseInt(TRUNCATE_CNT);
					
		RelationApi relApi = new RelationApi(error);
		boolean bRet = false;
		switch( relationType )
		{
		case CCM_PROBLEM_PROBLEM:
			bRet = relApi.lookupProblemToProblemRelationship(userInfo, forms, relationName, identifierValue,truncateCount);			
			break;
		case CCM_PROBLEM_TASK:
			bRet = relApi.lookupProblemToTaskRelationship(userInfo, forms, relationName, identifierValue,truncateCount);
			break;
		case CCM_PROBLEM_OBJECT:
			bRet = relApi.lookupProblemToObjectRelationship(userInfo, forms, relationName, identifierValue,truncateCount);
			break;
		
		case CCM_TASK_PROBLEM:
			bRet = relApi.lookupTaskToProblemRelationship(userInfo, forms, relationName, identifierValue,truncateCount);
			break;
		case CCM_TASK_TASK:
			bRet = relApi.lookupTaskToTaskRelationship(userInfo, forms, relationName, identifierValue,truncateCount);
			break;
		case CCM_TASK_OBJECT:
			// Only the task-to-object lookup also takes from_db_path.
			bRet = relApi.lookupTaskToObjectRelationship(userInfo, forms, relationName, identifierValue, fromDbPath,truncateCount);
			break;				
		
		case CCM_OBJECT_PROBLEM:
			bRet = relApi.lookupObjectToProblemRelationship(userInfo, forms, relationName, identifierValue,truncateCount);
			break;
		case CCM_OBJECT_TASK:
			bRet = relApi.lookupObjectToTaskRelationship(userInfo, forms, relationName, identifierValue,truncateCount);
			break;
		case CCM_OBJECT_OBJECT:
			bRet = relApi.lookupObjectToObjectRelationship(userInfo, forms, relationName, identifierValue,truncateCount);
			break;
		
		default:
			// An unknown relation type renders a non-breaking space rather than raising an error.
			return "&nbsp;";
		}

		if(bRet)
		{
			// A successful lookup can still leave error fatal, and that still fails the whole
			// wslet.
			if( error.isFatalError() )
			{
				error.appendMessage("PTRelation Wslet failure.");
				error.setGeneralError();
				return null;
			}
			else
				return getValuesAsHTML(forms, relationType);
		}
		else
		{
			return "&nbsp;";
		}		
	}

		
	/**
	 * There is no handling of nulls. This method returns an empty string if the
	 * FormData contains no items.
	 * 
	 * @param forms a FormData object containing valid FormItem objects.
	 * @return a String containing the HTML OPTION elements for all of 
	 * the objects in the specified FormData.
	 */
	private String getValuesAsHTML(FormData forms, int relationType)
	{
		// HTML Drop Down box usage
		// getLocalParam(key) will return the SORT ORDER or "" if none was given.
		// getLocalParamm(ATTR_DELIMITER) will return the field delimiter
		
		String delim = " ";
		String DelimString = (String) getLocalParam("ATTR_DELIMITER");
		if (DelimString != null)
		{
			// The delimiter is padded with spaces, so an ATTR_DELIMITER of "," joins values as "a
			// , b".
			delim = " " + DelimString + " ";
		}
		
		StringBuilder sbValues = new StringBuilder("");;
		Enumeration en = forms.enumKeys();
		
		if (!en.hasMoreElements())
		{
			// No Records - this should not be a problem.
			return sbValues.toString();
		}
		
		boolean bfirst1;
		while (en.hasMoreElements())
		{
			String instanceOfForm = (String) en.nextElement();
			// The key is escaped once and used both in the VALUE attribute and as visible text.
			String instanceHtml = escapeHtml(instanceOfForm);
			sbValues.append("<OPTION VALUE=\"").append(instanceHtml).append("\">"); // Option Token for Drop Down
			
			switch( relationType )
			{
				case CCM_PROBLEM_PROBLEM:
				case CCM_TASK_PROBLEM:
				case CCM_OBJECT_PROBLEM:			
					sbValues.append(instanceHtml);
					break;
					
				case CCM_PROBLEM_TASK:
				case CCM_TASK_TASK:
				case CCM_OBJECT_TASK:
					sbValues.append(instanceHtml);
					break;
					
				case CCM_PROBLEM_OBJECT:
				case CCM_TASK_OBJECT:
				case CCM_OBJECT_OBJECT:
					break;

				default:
					log.info("PTDBListBox: Invalid Relation Type");
			}// End Switch

			// Iterate through all Attributes in the Object
						FormItem item = forms.getItem(instanceOfForm);
						int nCount = item.attributeCount();
						bfirst1 = false;  // Has anything been Appended? 

						// Sort the Attributes as they are found
						List<String> resultNums = new ArrayList<String>(nCount);
						for (int nLoop=0;nLoop<nCount;nLoop++)
						{
							resultNums.add("");
						}
						String SortNumber = "0";
						
						for (int nLoop=0;nLoop<nCount;nLoop++)
						{
							FormAttribute attr = item.getAttribute(nLoop);
							    
							String name = attr.getName();
							
							if (name.equals("problem_number") || name.equals("task_number") || name.equals("cvid"))
								continue; // skip these attributes in query report result set when not wanted.
							
							String sValue = attr.getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));

							// Is a sort number specified?
							String KeyName = name;
							// The local parameter named after the attribute gives its sort
							// position; "" means unsorted.
							KeyName = (String) getLocalParam(name);
							SortNumber = KeyName;
							
							// Escape Value for Text Fields 
							String css_enc = (String) getLocalParam("REPORT_ENCODING");
							// Attribute values use the REPORT_ENCODING encoding, while the key
							// uses escapeHtml.
							sValue = StringUtils.encodeString(sValue, css_enc);
							
							// Unsorted values are appended as they are met, so they come before
							// every sorted value.
							if (SortNumber.length() == 0)
							{
								// No Sorting necessary
								if (bfirst1)
									sbValues.append(delim);
								sbValues.append(sValue);
								bfirst1 = true;
								continue;
							}
							
							try
							{
								// A non-numeric or out-of-range sort number lands in the catch and
								// falls back to unsorted output.
								int intSortNumber = Integer.parseInt(SortNumber);
								// Two attributes with the same sort number keep only the later
								// value.
								resultNums.set(intSortNumber, sValue);
							}
							catch(Exception ex)
							{
								log.info("PTDBListBox: Invalid Sort Number");
								log.error(ex);
								if (bfirst1)
									sbValues.append(delim);
								sbValues.append(sValue);
								bfirst1 = true;
								continue;
							}
					}  // end attribute for loop
					
					// Iterate through Sorted Return Results
					boolean bfirst = bfirst1;
					// Sorted values follow in slot order, and empty slots are skipped. With
					// attributes a sorted 1, b unsorted and c sorted 0, the text is b, then c,
					// then a.
					for (int nLoop=0;nLoop<resultNums.size();nLoop++)
					{
						String value = resultNums.get(nLoop);
						// Skip if Value is not defined.
						if (value.length() <= 0)
							continue;
						
						if (bfirst)
							sbValues.append(delim);
						sbValues.append(value);
						bfirst = true;
					} // end sorted value for loop

				sbValues.append("</OPTION>");
		} // end object for loop

		return sbValues.toString();
	}

	/**
	 * Escapes the five HTML-special characters, so a<b becomes a&lt;b; null gives "".
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
