package com.torlavex.cs.wslet;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Report helper methods that compute per-attribute aggregates over queryData. They share one
 * result convention: null means an error was recorded on ptError and logged, while "0" means there
 * was nothing to compute or the datatype is not int, float or date.
 */
public class PTReport extends Wslet
{
	/**
	 * Log4j logger
	 */
	static final Logger log = Logger.getLogger(PTReport.class);

	/**
	 * Each method casts this to either QueryData or QueryItem, depending on the method and on
	 * inHour. A runtime type that does not match throws ClassCastException, which the surrounding
	 * catch reports as a failure and turns into a null result.
	 */
	private Object queryData;
	private PTError ptError;
	/**
	 * Read once when the object is created, so later configuration changes to the report date
	 * format are not seen by this instance.
	 */
	private ConfigFile ptDS = PTUtility.getSystemData().GetPTDataStruct();

	private String GetSubMax(String attributeName,String datatype, boolean impact)
    {
        // The datatype check runs before the attribute check. An empty datatype therefore returns
        // "0" with no error recorded, even when the attribute name is also empty.
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeName==null || attributeName.length()==0)
        {
            log.info("PTReport: GetMax: Invalid Attribute: "+attributeName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try {
            // MIN_VALUE and the epoch act as "no value found" markers
            long maxInt = Long.MIN_VALUE;
            double maxFloat = Double.MIN_VALUE;
            Date maxDate = new Date(0);
            QueryItem suspect;
            QueryData query = (QueryData)queryData;
            // Items are read by index until getItem returns null, so the item list must have no
            // null entries before its end. Items without an associated QueryData are skipped.
            for(int i=0;(suspect=query.getItem(i))!=null;i++)
            {
                QueryData suspectQDs = suspect.getAssociated();
                if(suspectQDs==null){continue;}
                if(datatype.equals("int"))
                {
                    long num = suspectQDs.subMaxMinInt(attributeName, true,impact);
                    // A result equal to Long.MIN_VALUE means that subset had no value, so it must
                    // not take part in the comparison.
                    if(num==Long.MIN_VALUE){continue;}
                    if(num>maxInt) {maxInt = num;}
                }
                if(datatype.equals("float"))
                {
                    double num = suspectQDs.subMaxMinFloat(attributeName,true,impact);
                    if(num==Double.MIN_VALUE){continue;}
                    if(num>maxFloat){maxFloat = num;}
                }
                if(datatype.equals("date"))
                {
                    Date date = suspectQDs.subMaxMinDate(attributeName,true,impact);
                    if(date==null){continue;}
                    // subMaxMinDate returns null when a subset has no date, and that subset is
                    // skipped. Only dates after the epoch can replace the marker.
                    if(date.after(maxDate)){maxDate = date;}
                }
            }
            if(datatype.equals("int"))
            {
                //just for double check
                if(maxInt==Long.MIN_VALUE)
                {
                    return "0";
                }
                return Long.toString(maxInt);
            }
            if(datatype.equals("float"))
            {
                //just for double check
                if(maxFloat==Double.MIN_VALUE)
                {
                    return "0";
                }                
                return MathUtils.doubleToString(maxFloat);
            }
            if(datatype.equals("date"))
            {
                //just for double check
                if(maxDate.equals(new Date(0)))
                {
                    return "0";
                }
                // Dates are formatted with the report format taken from the system configuration,
                // so max and min dates share one output layout.
                CsDateFormat cd = new CsDateFormat(ptDS.GetReportsFormat());
                return cd.format(maxDate);
            }
            // Any datatype other than int, float or date falls through to "0" without recording an
            // error.
            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetMax: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Max");
            return null;
        }
    }
    
	/**
	 * Unlike the Sub* methods, an empty datatype is replaced by "string" and passed on to
	 * QueryData.getMin, rather than short-circuiting to "0".
	 */
	private String GetMin(String attributeName, String datatype, boolean isImpact)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";
        }
        if(attributeName==null || attributeName.length()==0)
        {
            log.info("PTReport: GetMin: Invalid Attribute: "+attributeName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try {
            return ((QueryData)queryData).getMin(attributeName,datatype,isImpact);
        } catch (Exception e) {
            log.info("PTReport: GetMin: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Min");
            return null;
        }    
    }
    
	/**
	 * This is the mirror of GetSubMax. It keeps the smallest per-subset minimum and uses MAX_VALUE
	 * markers in place of MIN_VALUE.
	 */
	private String GetSubMin(String attributeName, String datatype, boolean impact)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeName==null || attributeName.length()==0)
        {
            log.info("PTReport: GetSubMin: Invalid Attribute: "+attributeName);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try {
            // MAX_VALUE acts as the "no value found" marker
            long minInt = Long.MAX_VALUE;
            double minFloat = Double.MAX_VALUE;
            Date minDate = new Date(Long.MAX_VALUE);
            QueryItem suspect;
            QueryData query = (QueryData)queryData;
            for(int i=0;(suspect=query.getItem(i))!=null;i++)
            {
                QueryData suspectQDs = suspect.getAssociated();
                if(suspectQDs==null){continue;}
                if(datatype.equals("int"))
                {
                    long num = suspectQDs.subMaxMinInt(attributeName, false,impact);
                    // A subset result equal to Long.MAX_VALUE means no value, and that subset is
                    // skipped.
                    if(num==Long.MAX_VALUE){continue;}
                    if(num<minInt) {minInt = num;}
                }
                if(datatype.equals("float"))
                {
                    double num = suspectQDs.subMaxMinFloat(attributeName,false,impact);
                    if(num==Double.MAX_VALUE){continue;}
                    if(num<minFloat){minFloat = num;}
                }
                if(datatype.equals("date"))
                {
                    Date date = suspectQDs.subMaxMinDate(attributeName,false,impact);
                    if(date==null){continue;}
                    if(date.before(minDate)){minDate = date;}
                }
            }
            if(datatype.equals("int"))
            {
                //just for double check
                if(minInt==Long.MAX_VALUE)
                {
                    return "0";
                }
                return Long.toString(minInt);
            }
            if(datatype.equals("float"))
            {
                //just for double check
                if(minFloat==Double.MAX_VALUE)
                {
                    // This "nothing found" result is "0.0", while the int and date branches return
                    // "0".
                    return "0.0";
                }                
                return MathUtils.doubleToString(minFloat);
            }
            if(datatype.equals("date"))
            {
                //just for double check
                if(minDate.equals(new Date(Long.MAX_VALUE)))
                {
                    return "0";
                }
                CsDateFormat cd = new CsDateFormat(ptDS.GetReportsFormat());
                return cd.format(minDate);
            }
            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetSubMin: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Min");
            return null;
        }
    }
    
    private String GetRowSum(String attributeNames,String datatype, Date startDate, String durationType, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";

        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetRowSum: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        // In hours mode the whole query is treated as QueryData and showEffort is forwarded.
        // Otherwise queryData is treated as a single QueryItem, and showEffort is not used.
        if(inHour == true)
        {
        	try
        	{
        		return ((QueryData)queryData).getRowSum(attributeNames,datatype,startDate,durationType,showEffort);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowSum: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowSum");
        		return null;	            
        	}
        }
        else
        {
        	try 
        	{
        		return ((QueryItem)queryData).getSum(attributeNames,datatype,startDate,durationType);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowSum: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowSum");
        		return null;
        	}
        }
    }

    private String GetSubRowSum(String attributeNames,String datatype, Date startDate, String durationType, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubRowSum: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        // When date differences have no unit, "hours" is used, so the returned text always carries
        // a unit.
        if(datatype.equals("date") && (durationType==null || durationType.length()==0))
        {
            durationType = "hours";
        }
        if(inHour)
        {
            try {
                long suspectInt = 0;
                double suspectFloat = 0.0;
                QueryItem suspect;
                QueryData query = (QueryData)queryData;
                for(int i=0;(suspect=query.getItem(i))!=null;i++)
                {
                    QueryData suspectQDs = suspect.getAssociated();
                    if(suspectQDs==null){continue;}
                    if(datatype.equals("int"))
                    {
                        suspectInt = suspectInt + suspectQDs.rowCalInt(attributeNames,showEffort,true);
                    }
                    if(datatype.equals("float"))
                    {
                        // Each subset's float total is rounded to 3 decimals before it is added.
                        // The running sum can therefore differ slightly from rounding the exact
                        // total once.
                        suspectFloat = suspectFloat + MathUtils.round(suspectQDs.rowCalFloat(attributeNames,showEffort,true),3);
                    }
                    if(datatype.equals("date"))
                    {
                        // Date totals are summed unrounded and rounded once at the end.
                        suspectFloat = suspectFloat + suspectQDs.rowCalDate(attributeNames,startDate,durationType,showEffort,true);
                    }
                }
                if(datatype.equals("int"))
                {
                    return Long.toString(suspectInt);
                }
                if(datatype.equals("float"))
                {
                    return MathUtils.doubleToString(suspectFloat);
                }
                if(datatype.equals("date"))
                {
                    suspectFloat = MathUtils.round(suspectFloat,3);
                    // Date sums are returned as the number followed by the unit, for example 12.5
                    // and "hours" give "12.5 hours".
                    return suspectFloat+" "+durationType;
                }
                return "0";
            } catch (Exception e) {
                log.info("PTReport: GetSubRowSum: " + e.getMessage());
                ptError.setReportError("Failed to get Attribute RowSum");
                return null;
            }
        }
        else
        {
            // Outside hours mode there is no per-subset sum, and the result is the fixed "0".
            return "0";
        }
    }
    
    private String GetRowAvg(String attributeNames,String datatype, Date startDate, String durationType, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";

        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetRowAvg: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour == true)
        {
        	try
        	{
        		return ((QueryData)queryData).getRowAvg(attributeNames,datatype,startDate,durationType,showEffort);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowAvg: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowAvg");
        		return null;	          
        	}
        }
        else
        {
        	try 
        	{
        		return ((QueryItem)queryData).getAvg(attributeNames,datatype,startDate,durationType);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowAvg: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowAvg");
        		return null;	          
        	}
        }
    }

    /**
     * The average is the summed row values across subsets divided by the combined count of values,
     * rounded to 3 decimals for float and date.
     */
    private String GetSubRowAvg(String attributeNames,String datatype, Date startDate, String durationType, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubRowAvg: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(datatype.equals("date") && (durationType==null || durationType.length()==0))
        {
            durationType = "hours";
        }
        if(inHour)
        {
            try {
                int counts = 0;
                long suspectInt = 0;
                double suspectFloat = 0.0;
                QueryItem suspect;
                QueryData query = (QueryData)queryData;
                for(int i=0;(suspect=query.getItem(i))!=null;i++)
                {
                    QueryData suspectQDs = suspect.getAssociated();
                    if(suspectQDs==null){continue;}
                    // The count is added for every associated subset, whatever the datatype,
                    // before the per-type value is accumulated.
                    counts+=suspectQDs.getWithValueCountMultiples(attributeNames);
                    if(datatype.equals("int"))
                    {
                        suspectInt = suspectInt + suspectQDs.rowCalInt(attributeNames,showEffort,false);
                    }
                    if(datatype.equals("float"))
                    {
                        // Unlike GetSubRowSum, float values are not rounded per subset here. Only
                        // the final average is rounded.
                        suspectFloat = suspectFloat + suspectQDs.rowCalFloat(attributeNames,showEffort,false);
                    }
                    if(datatype.equals("date"))
                    {
                        suspectFloat = suspectFloat + suspectQDs.rowCalDate(attributeNames,startDate,durationType,showEffort,false);
                    }
                }
                // Both averages are computed whatever the datatype, and only the one matching it
                // is returned. counts is the total from getWithValueCountMultiples over every
                // associated set, not the number of items.
                suspectFloat = MathUtils.round(MathUtils.divide(suspectFloat,counts),3);
                // The cast drops any fraction, so a quotient of 3.5 is returned as 3.
                suspectInt = (long)MathUtils.divide(suspectInt,counts);
                if(datatype.equals("int"))
                {
                    return Long.toString(suspectInt);
                }
                if(datatype.equals("float"))
                {
                    return MathUtils.doubleToString(suspectFloat);
                }
                if(datatype.equals("date"))
                {
                    // The date average was already rounded to 3 decimals above and is shown with
                    // its unit, for example 2.333 and "days" give "2.333 days".
                    return suspectFloat+" "+durationType;
                }
                return "0";
            } catch (Exception e) {
                log.info("PTReport: GetSubRowAvg: " + e.getMessage());
                ptError.setReportError("Failed to get Attribute RowAvg");
                return null;
            }
        }
        else
        {
            return "0";
        }
    }  

    private String GetRowMax(String attributeNames,String datatype, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";

        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetRowMax: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour == true)
        {
        	try
        	{
        		return ((QueryData)queryData).getRowMax(attributeNames,datatype,showEffort);
        	}
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowMax: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowMax");
        		return null;	            
        	}
        }
        else
        {
        	try 
        	{
        		return ((QueryItem)queryData).getMax(attributeNames,datatype);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowMax: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowMax");
        		return null;	            
        	}
        }
    }

    /**
     * Per-subset row maximum, only in hours mode. Any other mode returns "0".
     */
    private String GetSubRowMax(String attributeNames,String datatype, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubRowMax: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour)
        {
            try {
                long maxInt = Long.MIN_VALUE;
                double maxFloat = Double.MIN_VALUE;
                Date maxDate = new Date(0);
                QueryItem suspect;
                QueryData query = (QueryData)queryData;
                for(int i=0;(suspect=query.getItem(i))!=null;i++)
                {
                    QueryData suspectQDs = suspect.getAssociated();
                    if(suspectQDs==null){continue;}
                    if(datatype.equals("int"))
                    {
                        // This uses the row variant, subRowMaxMinInt, with showEffort rather than
                        // the impact flag used by GetSubMax.
                        long num = suspectQDs.subRowMaxMinInt(attributeNames, true,showEffort);
                        if(num==Long.MIN_VALUE){continue;}
                        if(num>maxInt) {maxInt = num;}
                    }
                    if(datatype.equals("float"))
                    {
                        double num = suspectQDs.subRowMaxMinFloat(attributeNames,true,showEffort);
                        if(num==Double.MIN_VALUE){continue;}
                        if(num>maxFloat){maxFloat = num;}
                    }
                    if(datatype.equals("date"))
                    {
                        Date date = suspectQDs.subRowMaxMinDate(attributeNames,true,showEffort);
                        // Here an epoch date, not null, marks a subset with no value.
                        if(date.equals(new Date(0))){continue;}
                        if(date.after(maxDate)){maxDate = date;}
                    }
                }
                if(datatype.equals("int"))
                {
                    return Long.toString(maxInt);
                }
                if(datatype.equals("float"))
                {
                    return MathUtils.doubleToString(maxFloat);
                }
                if(datatype.equals("date"))
                {
                    //just for double check
                    if(maxDate.equals(new Date(0)))
                    {
                        return "0";
                    }
                    CsDateFormat cd = new CsDateFormat(ptDS.GetReportsFormat());
                    return cd.format(maxDate);
                }
                return "0";
            } catch (Exception e) {
                log.info("PTReport: GetSubRowMax: " + e.getMessage());
                ptError.setReportError("Failed to get Attribute RowMax");
                return null;
            }
        }
        else
        {
            return "0";
        }
    }

    private String GetRowMin(String attributeNames,String datatype, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";

        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetRowMin: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour == true)
        {
        	try
        	{
        		return ((QueryData)queryData).getRowMin(attributeNames,datatype,showEffort);
        	}
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowMin: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowMin");
        		return null;	            
        	} 
        }
        else
        {
        	try 
        	{
        		return ((QueryItem)queryData).getMin(attributeNames,datatype);
        	} 
        	catch (Exception e) 
        	{
        		log.info("PTReport: GetRowMin: " + e.getMessage());
        		ptError.setReportError("Failed to get Attribute RowMin");
        		return null;
        	}
        }
    }

    /**
     * Per-subset row minimum, only in hours mode. Any other mode returns "0".
     */
    private String GetSubRowMin(String attributeNames,String datatype, boolean inHour, boolean showEffort)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubRowMin: Invalid Attributes: "+attributeNames);
            ptError.setReportError("Invalid Attribute Names");
            return null;
        }
        if(inHour)
        {
            try {
                long minInt = Long.MAX_VALUE;
                double minFloat = Double.MAX_VALUE;
                // Date(Long.MAX_VALUE) is later than any real date, so the first date found always
                // replaces it.
                Date minDate = new Date(Long.MAX_VALUE);
                QueryItem suspect;
                QueryData query = (QueryData)queryData;
                for(int i=0;(suspect=query.getItem(i))!=null;i++)
                {
                    QueryData suspectQDs = suspect.getAssociated();
                    if(suspectQDs==null){continue;}
                    if(datatype.equals("int"))
                    {
                        long num = suspectQDs.subRowMaxMinInt(attributeNames, false,showEffort);
                        if(num==Long.MAX_VALUE){continue;}
                        if(num<minInt) {minInt = num;}
                    }
                    if(datatype.equals("float"))
                    {
                        double num = suspectQDs.subRowMaxMinFloat(attributeNames,false,showEffort);
                        if(num==Double.MAX_VALUE){continue;}
                        if(num<minFloat){minFloat = num;}
                    }
                    if(datatype.equals("date"))
                    {
                        Date date = suspectQDs.subRowMaxMinDate(attributeNames,false,showEffort);
                        // A Date at Long.MAX_VALUE marks a subset with no value and is skipped, so
                        // it cannot become the minimum.
                        if(date.equals(new Date(Long.MAX_VALUE))){continue;}
                        if(date.before(minDate)){minDate = date;}
                    }
                }
                if(datatype.equals("int"))
                {
                    return Long.toString(minInt);
                }
                if(datatype.equals("float"))
                {
                    return MathUtils.doubleToString(minFloat);
                }
                if(datatype.equals("date"))
                {
                    //just for double check
                    if(minDate.equals(new Date(Long.MAX_VALUE)))
                    {
                        return "0";
                    }
                    CsDateFormat cd = new CsDateFormat(ptDS.GetReportsFormat());
                    return cd.format(minDate);
                }
                return "0";
            } catch (Exception e) {
                log.info("PTReport: GetSubRowMin: " + e.getMessage());
                ptError.setReportError("Failed to get Attribute RowMin");
                return null;
            }
        }
        else
        {
            return "0";
        }
    }

	/**
	 * No attribute-name check is made here; attributeName goes to getDiff as given. The result is
	 * turned into a String by concatenation with "".
	 */
	private String GetDiff(String attributeName, String date_fromName, String datatype, Date set_start_end, Date set_query_start_end, String Status)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";
        }
        // An empty "from" attribute name is normalised to null, so the callee only has to treat
        // one form as absent.
        if(date_fromName==null || date_fromName.length()==0)
        {
            date_fromName = null;
        }
        try {
            QueryItem query = (QueryItem)queryData;
            return query.getDiff(attributeName,date_fromName,datatype,set_start_end,set_query_start_end,Status)+"";
        } catch (Exception e) {
            log.info("PTReport: GetDiff: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Diff");
            return null;
        }
    }

    /**
     * Delegates to QueryData.getDiffSum after the same defaulting as GetRowSum: an empty datatype
     * becomes "string" and an empty from-name becomes null.
     */
    private String GetDiffSum(String attributeNames,String date_fromName,String datatype, Date type_endDate, String durationType, boolean ignoreAttr)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetDiffSum: Invalid Attribute: "+attributeNames);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(date_fromName==null || date_fromName.length()==0)
        {
            date_fromName = null;
        }
        try {
            return ((QueryData)queryData).getDiffSum(attributeNames,date_fromName,datatype, type_endDate,durationType,ignoreAttr);
        } catch (Exception e) {
            log.info("PTReport: GetDiffSum: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Summation");
            return null;
        }
    }

    /**
     * This sums calDiff results per associated subset. Unlike the row-sum variant it has no inHour
     * switch, so it always walks the subsets.
     */
    private String GetSubDiffSum(String attributeNames,String date_fromName,String datatype, Date type_endDate, String durationType, boolean ignoreAttr)
    {
        if(datatype==null || datatype.length()==0)
        {
            return "0";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetSubDiffSum: Invalid Attribute: "+attributeNames);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(date_fromName==null || date_fromName.length()==0)
        {
            date_fromName = null;
        }
        if(datatype.equals("date") && (durationType==null || durationType.length()==0))
        {
            durationType = "hours";
        }
        try {
            long suspectInt = 0;
            double suspectFloat = 0.0;
            QueryItem suspect;
            QueryData query = (QueryData)queryData;
            for(int i=0;(suspect=query.getItem(i))!=null;i++)
            {
                QueryData suspectQDs = suspect.getAssociated();
                if(suspectQDs==null){continue;}
                if(datatype.equals("int"))
                {
                    suspectInt = suspectInt + suspectQDs.calDiffInt(attributeNames,date_fromName,ignoreAttr);
                }
                if(datatype.equals("float"))
                {
                    // As in GetSubRowSum, each subset's float difference is rounded to 3 decimals
                    // before it is added.
                    suspectFloat = suspectFloat + MathUtils.round(suspectQDs.calDiffFloat(attributeNames,date_fromName,ignoreAttr),3);
                }
                if(datatype.equals("date"))
                {
                    suspectFloat = suspectFloat + suspectQDs.calDiffDate(attributeNames,date_fromName,type_endDate,durationType,ignoreAttr);
                }
            }
            if(datatype.equals("int"))
            {
                return Long.toString(suspectInt);
            }
            if(datatype.equals("float"))
            {
                return MathUtils.doubleToString(suspectFloat);
            }
            if(datatype.equals("date"))
            {
                // The date total is rounded once here and then returned with its unit, for example
                // 48.0 and "hours" give "48.0 hours".
                suspectFloat = MathUtils.round(suspectFloat,3);
                return suspectFloat+" "+durationType;
            }
            return "0";
        } catch (Exception e) {
            log.info("PTReport: GetSubDiffSum: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Summation");
            return null;
        }
    }

    /**
     * Delegates to QueryData.getDiffAvg with the same input defaulting as GetDiffSum. A missing
     * attribute list returns null and records an error.
     */
    private String GetDiffAvg(String attributeNames,String date_fromName,String datatype, Date type_endDate, String durationType, boolean ignoreAttr)
    {
        if(datatype==null || datatype.length()==0)
        {
            datatype = "string";
        }
        if(attributeNames==null || attributeNames.length()==0)
        {
            log.info("PTReport: GetDiffAvg: Invalid Attribute: "+attributeNames);
            ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(date_fromName==null || date_fromName.length()==0)
        {
            date_fromName = null;
        }
        try {
            return ((QueryData)queryData).getDiffAvg(attributeNames,date_fromName,datatype, type_endDate,durationType,ignoreAttr);
        } catch (Exception e) {
            log.info("PTReport: GetDiffAvg: " + e.getMessage());
            ptError.setReportError("Failed to get Attribute Diff Average");
            return null;
        }
    }
}
