package com.torlavex.cs.report;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.internal.services.types.QueryResultAttributeBean;
import com.torlavex.cs.internal.services.types.QueryResultBean;
import com.torlavex.cs.internal.services.types.QueryResultItemBean;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class ReportUtils {
	
	
	private ReportUtils(){}
	


    /**
     * This is a space followed by two U+001C control characters. It is used both to build the
     * format string and to split returned rows, so the two must stay identical. split() treats it
     * as a regex, and none of these characters is special there.
     */
    private static final String FORMAT_DELIMITER = " \u001C\u001C";


    
    /**
     * Generates a new report name based on the proposedName given that is not 
     * already in use, if the proposed name is already in use then a suffix is 
     * added to the name and tried again if this too is taken a different suffix
     * is added and so on. The use of a suffix gives <name> (1) as the first 
     * attempt and so on.
     * 
     * For example if proposedName is "My Report at Report Defaulted by User" 
     * and this name is already in use then the returned name will 
     * "My Report at Report Defaulted by User (1)" and if that is also in use 
     * then "My Report at Report Defaulted by User (2)" is returned and so on
     * until a unique name is found.
     */
    public static String generateUniqueReportName(String proposedReportName, ConfigFile cf) {
        String newReportName = proposedReportName;
        String entryNm;
        int i = 1;

        entryNm = newReportName;
        // The bare name is tried first, then " (1)", " (2)" and so on. The loop runs until a free
        // name is found.
        while (cf.GetRelReportEntry(entryNm) != null) {
            entryNm = newReportName + " (" + i + ")";
            i++;
        }
        newReportName = entryNm;

        return newReportName;
    }
    
    /**
     * Generates a new query name based on the proposedName given that is not 
     * already in use, if the proposed name is already in use then a suffix is 
     * added to the name and tried again if this too is taken a different suffix
     * is added and so on. The use of a suffix gives <name> (1) as the first 
     * attempt and so on.
     * 
     * For example if proposedName is "My Query at Query Defaulted by User" 
     * and this name is already in use then the returned name will 
     * "My Query at Query Defaulted by User (1)" and if that is also in use 
     * then "My Query at Query Defaulted by User (2)" is returned and so on
     * until a unique name is found.
     */
    public static String generateUniqueQueryName(String proposedQueryName, ConfigFile cf) {
        String newQueryName = proposedQueryName;
        String entryNm;
        int i = 1;

        entryNm = newQueryName;
        // This follows the same scheme as report names, but checks query entries.
        while (cf.GetQueryEntry(entryNm) != null) {
            entryNm = newQueryName + " (" + i + ")";
            i++;
        }
        newQueryName = entryNm;

        return newQueryName;
    }

    //build the format string for the given report attributes
    public static String createAccentFormatString(List<String> reportAttList){

        StringBuilder strBuilder = new StringBuilder();
        for (String attName: reportAttList){
            if (strBuilder.length() > 0){
                strBuilder.append(FORMAT_DELIMITER);
            }
            // "source" produces literal text instead of a placeholder, and problem_number and
            // task_number both map to %displayname. For example, [status, task_number] gives
            // "%status" + delimiter + "%displayname".
            if (attName.equals("source")){
                strBuilder.append("<To view source, download it directly.>");
            }else{
                strBuilder.append("%");
                if (attName.equals("problem_number") || attName.equals("task_number")){
                    strBuilder.append("displayname");
                }else{
                    strBuilder.append(attName);
                }
            }
        }
        return strBuilder.toString();
    }
    
    
    /**
     * There is one item bean per row, in row order.
     */
    public static QueryResultBean convertValuesToQueryResultBean(List<String> attributesList, String[] rowArray, String database, int dataContext){
    	List<QueryResultItemBean> rowBeans= new ArrayList<QueryResultItemBean>();
    	for (int i = 0; i < rowArray.length; i++) {
    		QueryResultItemBean row = getQueryResultItemBeanFromValues(attributesList, rowArray[i], dataContext, database);
			rowBeans.add(row);
		}
    	return new QueryResultBean(rowBeans, database);
    }

	
	private static QueryResultItemBean getQueryResultItemBeanFromValues(List<String> attributesList,
			String values, int dataContext, String database) {
		String attributeValue;
		String attributeName;
		
		List<QueryResultAttributeBean> attribueBeans = new ArrayList<QueryResultAttributeBean>();
		String key = "";
		// Values are matched to attribute names by position. split() drops trailing empty values,
		// so a row can yield fewer values than there are attributes. A row with more values than
		// attributes makes get() throw.
		String[] attValues = values.split(FORMAT_DELIMITER);
		//interweave these values with their attribute names to make beans
		for (int valueIndex = 0; valueIndex < attValues.length; valueIndex++) {
			attributeValue = attValues[valueIndex];
			attributeName = attributesList.get(valueIndex);

			// Empty from_db and from_db_path values are filled from the row's database. Any other
			// empty value becomes "".
			if (StringUtils.valueIsEmty(attributeValue)){
				//handle special all null cases first.
				if (attributeName.equals("from_db")){
					attributeValue = ServiceLocator.databaseInfoProvider().getDatabase(database).getLabel();
				}else if (attributeName.equals("from_db_path")){
					attributeValue = database;
				}else{
					//couldn't find a special case just set it to empty string, don't leave it as a space.
					attributeValue = "";
				}
			}
			
			
			
			// handle dcm style extended text values
			ConfigEntry ce = PTUtility.getSystemData().GetAttributeEntry(attributeName);
			if (ce != null) {
				// The extended-text conversion applies only to data type 12 and only when system
				// data enables it.
				if (ce.GetDataType() == 12) {
					if (PTUtility.getSystemData().getHandleDcmExtendedText()) {
						ExtendedTextMgr handler = ExtendedTextMgr.fromDatabaseString(attributeValue);
						attributeValue = handler.toText();
					}
				}
			}
				
			attribueBeans.add(new QueryResultAttributeBean(attributeName,attributeValue));
			// the key attribute depends on the kind of object being listed
			switch(dataContext)
			{
			case 17:
				if (attributeName.equals("problem_number")) key=attributeValue;
				break;
			case 18:
				if (attributeName.equals("task_number")) key=attributeValue;
				break;
			default:
				if(attributeName.equals("cvid")) key=attributeValue;
			}
		}
		return new QueryResultItemBean(attribueBeans, key);
	}




}
