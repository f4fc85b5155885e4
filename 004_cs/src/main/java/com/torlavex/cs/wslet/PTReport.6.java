package com.torlavex.cs.wslet;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.QueryItem;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.StringUtils;
import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 *
 * This class is responsible for reporting functionality.
 * Properties are read as local parameters. The query results are held in a
 * <code>QueryData</code> object, where each query item may carry an
 * associated <code>QueryData</code> object with the details of the item.
 *
 * Properties used for the metrics include:
 *
 * REPORT_DATATYPE (Optional) - Data type of the attribute ("int", "float", "date"), default is "string"
 * REPORT_DATE_UNITS (Optional) - Date units used for date calculations, default for sub-report date metrics is "hours"
 * REPORT_ENCODING (Optional) - Encoding applied to the query name, query string and report name
 * REPORT_TO_DATE (Optional) - Date to be used as the to date
 * REPORT_MAX (Optional) - Attribute to find the maximum value of
 * REPORT_AVG (Optional) - Attribute to find the average value of
 * REPORT_SUM (Optional) - Attribute to calculate the sum of
 * REPORT_SUB_AVG (Optional) - Attribute to average over the sub-report items
 * REPORT_SUB_SUM (Optional) - Attribute to sum over the sub-report items
 * REPORT_DIFF (Optional) - Attribute pair, delimited by a colon, to find the difference of
 * REPORT_ATTR_VALUE_COUNT (Optional) - Attribute whose values are counted
 * REPORT_SUB_ATTR_VALUE_COUNT (Optional) - Attribute whose values are counted over the sub-report items
 * REPORT_ATTR_VALUE (Optional) - Value to count for REPORT_ATTR_VALUE_COUNT
 * REPORT_METRIC_LABEL (Optional) - Label placed before a value count
 * REPORT_ROW_METRIC, REPORT_COL_METRIC, REPORT_ATTR_METRIC (Optional) - Select how a metric is calculated
 * REPORT_GRP_METRIC (Optional) - If set, metrics are calculated with grouping
 *
 */
@SuppressWarnings("deprecation")
public class PTReport extends Wslet {
    static final Logger log = Logger.getLogger(PTReport.class);
    /**
     * Held as Object and cast to QueryData at each use.
     */
    private Object queryData;
    private PTError ptError;

    private String reportMax(){
        String ret = "";
        // Empty results return an empty string before any parameter is read.
        if(this.ptError.isEmptyResults())
            return "";
        try{
            boolean withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            String maxAttr = (String)this.getLocalParam("REPORT_MAX");
            // The first selector present wins, checked in the order row, column, attribute. With
            // none set, the result stays empty.
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                ret = this.GetRowMax(maxAttr,dataType,true,withGroup);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ){
                ret = this.GetMax(maxAttr,dataType,withGroup);
            }
            else if (this.getLocalParam("REPORT_ATTR_METRIC") != null ) {
                // Attribute metrics never use grouping, whatever REPORT_GRP_METRIC is set to.
                ret = this.GetRowMax(maxAttr,dataType,false,false);
            }
            // A fatal error raised during the calculation discards any result, appends context to
            // the message, and returns null.
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to get Maximum Attribute Value");
                ret = null;
            }
            return ret;
        }
        catch(Exception ee){
            // Any other failure is logged and replaced by a generic report error, and the caller
            // gets null.
            this.log.info("PTReport: REPORT_MAX: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
    }

    private String reportSubAvg(){
        Date fromDate;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            fromDate = this.getFromDate();
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            String subAvgAttr = (String)this.getLocalParam("REPORT_SUB_AVG");
            // Sub-report averages pass no grouping, and REPORT_ATTR_METRIC produces nothing here.
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                ret = this.GetSubRowAvg(subAvgAttr,dataType,fromDate,dateUnits,true,false);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ) {
                ret = this.GetSubAvg(subAvgAttr,dataType,fromDate,dateUnits,false);
            }
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to Average Attribute Values");
                ret = null;
            }
        }
        catch(ParseException pe){
            // A date parse failure becomes the returned text instead of null, and no report error
            // is set.
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_SUB_AVG: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    private String reportAvg(){
        Date fromDate;
        if(this.ptError.isEmptyResults())
            return "";
        try{
            String ret = "";
            String avgAttr = (String)this.getLocalParam("REPORT_AVG");
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            fromDate = this.getFromDate();
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            boolean withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                ret = this.GetRowAvg(avgAttr,dataType,fromDate,dateUnits,true,withGroup);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ) {
                ret = this.GetAvg(avgAttr,dataType,fromDate,dateUnits,withGroup);
            }
            else if (this.getLocalParam("REPORT_ATTR_METRIC") != null ) {
                ret = this.GetRowAvg(avgAttr,dataType,fromDate,dateUnits,false,false);
            }
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to Average Attribute Values");
                ret = null;
            }
            return ret;
        }
        catch(ParseException pe){
            // As in the other report methods, a parse failure is returned as text, while any other
            // exception yields null.
            return pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_AVG: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
    }

    private String reportSubAttrValueCount(){
        Date fromDate = null;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            // Value counts over sub-reports are produced only for column metrics. Any other
            // selector returns an empty string.
            if (this.getLocalParam("REPORT_COL_METRIC") != null ){
                String subCountAttr = (String)this.getLocalParam("REPORT_SUB_ATTR_VALUE_COUNT");
                String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
                String attrValue = (String)this.getLocalParam("REPORT_ATTR_VALUE");
                String metricLabel = (String)this.getLocalParam("REPORT_METRIC_LABEL");
                String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
                // The from date is parsed only when date units are given. Otherwise null is passed
                // and getFromDate is never called.
                if(dateUnits != null && dateUnits.length() != 0)
                    fromDate = this.getFromDate();
                ret = this.GetSubAttrValueCount(subCountAttr,dataType,attrValue,metricLabel,fromDate,dateUnits,false);
                if(this.ptError.isFatalError()){
                    this.ptError.appendMessage("Failed to Count Attribute Values");
                    ret = null;
                }
            }
        }
        catch(ParseException pe){
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_SUB_ATTR_VALUE_COUNT: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    private String reportAttrValueCount(){
        Date fromDate = null;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            // Attribute value counts are only produced for column metrics. Otherwise the result is
            // an empty string.
            if (this.getLocalParam("REPORT_COL_METRIC") != null ){
                String countAttr = (String)this.getLocalParam("REPORT_ATTR_VALUE_COUNT");
                String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
                String attrValue = (String)this.getLocalParam("REPORT_ATTR_VALUE");
                String metricLabel = (String)this.getLocalParam("REPORT_METRIC_LABEL");
                String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
                boolean withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
                // The from date is only resolved when units are present, as in
                // reportSubAttrValueCount.
                if(dateUnits != null && dateUnits.length() != 0)
                    fromDate = this.getFromDate();
                ret = this.GetAttrValueCount(countAttr,dataType,attrValue,metricLabel,fromDate,dateUnits,withGroup);
                if(this.ptError.isFatalError()){
                    this.ptError.appendMessage("Failed to Count Attribute Values");
                    ret = null;
                }
            }
        }
        catch(ParseException pe){
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_ATTR_VALUE_COUNT: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    private String reportSubSum(){
        Date fromDate;
        if(this.ptError.isEmptyResults())
            return "";
        try{
            String ret = "";
            String subSumAttr = (String)this.getLocalParam("REPORT_SUB_SUM");
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            fromDate = this.getFromDate();
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                // Sub-report sums use the row variant for row metrics and never group.
                ret = this.GetSubRowSum(subSumAttr,dataType,fromDate,dateUnits,true,false);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ) {
                ret = this.GetSubSum(subSumAttr,dataType,fromDate,dateUnits,false);
            }
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to Sum Attribute Values");
                ret = null;
            }
            return ret;
        }
        catch(ParseException pe){
            return pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_SUB_SUM: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
    }

    private String reportDiff(){
        Date toDate;
        Date fromDate;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            if (this.getLocalParam("REPORT_ATTR_METRIC") != null ) {
                String diffAttrs = (String)this.getLocalParam("REPORT_DIFF");
                String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
                String toDateParam = (String)this.getLocalParam("REPORT_TO_DATE");
                String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
                // Both slots start null, so a missing or empty REPORT_DIFF reaches GetDiff with
                // two null attributes.
                String[] _diffs = new String[2];
                // Both dates are resolved before REPORT_DIFF is examined. A date parse failure is
                // therefore returned as the result text even when no attribute is given.
                toDate = this.getToDate();
                fromDate = this.getFromDate();
                if(diffAttrs != null && diffAttrs.length() > 0){
                    // A value is split into a pair only when the colon comes after the first
                    // character. A value that starts with a colon is treated as a single attribute
                    // name.
                    if(diffAttrs.indexOf(":") > 0){
                        _diffs = parseAttrPair(diffAttrs);
                    }
                    else {
                        // A single attribute becomes the second operand when REPORT_TO_DATE is set
                        // and the first operand otherwise. The other operand stays null.
                        if(toDateParam != null && toDateParam.length() > 0){
                            _diffs[0] = null;
                            _diffs[1] = diffAttrs;
                        }
                        else{
                            _diffs[0] = diffAttrs;
                            _diffs[1] = null;
                        }
                    }
                }
                ret = this.GetDiff(_diffs[0],_diffs[1],dataType,toDate,fromDate,dateUnits);
                if(this.ptError.isFatalError()){
                    this.ptError.appendMessage("Failed to get Difference Between Attribute Values");
                    ret = null;
                }
            }
        }
        catch(ParseException pe){
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_DIFF: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    private String reportSum(){
        Date fromDate;
        if(this.ptError.isEmptyResults())
            return "";
        // ret is declared outside the try so that a ParseException message can be returned as the
        // result.
        String ret = "";
        try{
            String sumAttr = (String)this.getLocalParam("REPORT_SUM");
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            fromDate = this.getFromDate();
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            boolean withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
            if (this.getLocalParam("REPORT_ROW_METRIC") != null ) {
                ret = this.GetRowSum(sumAttr,dataType,fromDate,dateUnits,true,withGroup);
            }
            else if (this.getLocalParam("REPORT_COL_METRIC") != null ) {
                ret = this.GetSum(sumAttr,dataType,fromDate,dateUnits,withGroup);
            }
            else if (this.getLocalParam("REPORT_ATTR_METRIC") != null ) {
                // Attribute metrics sum without grouping and with the row flag off.
                ret = this.GetRowSum(sumAttr,dataType,fromDate,dateUnits,false,false);
            }
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to Sum Attribute Values");
                ret = null;
            }
            return ret;
        }
        catch(ParseException pe){
            ret = pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_SUM: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    /**
     * Runs the difference aggregate chosen by report_action on the attribute pair read from the
     * parameter named by attrPairs.
     */
    private String reportDiffs(final int report_action, final String attrPairs, final boolean subAttr){
        Date fromDate;
        String ret = "";
        if(this.ptError.isEmptyResults())
            return "";
        try{
            // Difference aggregates apply only to row metrics. Without REPORT_ROW_METRIC the
            // result is an empty string.
            if (this.getLocalParam("REPORT_ROW_METRIC") == null ) {
                return ret;
            }
            String dataType = (String)this.getLocalParam("REPORT_DATATYPE");
            fromDate = this.getFromDate();
            String dateUnits = (String)this.getLocalParam("REPORT_DATE_UNITS");
            String attrPairStr = (String)this.getLocalParam(attrPairs);
            boolean withGroup = false;
            // REPORT_GRP_METRIC is honoured only when subAttr is true, and grouping stays off
            // otherwise.
            if(subAttr){
                withGroup = this.getLocalParam("REPORT_GRP_METRIC") != null;
            }
            // attrPairs names the parameter to read, not the pair itself. A missing or empty value
            // is a report error and returns null.
            if(attrPairStr == null || attrPairStr.length() == 0){
                this.ptError.setReportError("A Attribute Set is Required for this Operation");
                return null;
            }
            String [] attrPair = parseAttrPair(attrPairStr);
            ret = this.selectReportDiffFunction(report_action,attrPair,dataType,fromDate,dateUnits,withGroup);
            if(this.ptError.isFatalError()){
                this.ptError.appendMessage("Failed to get Difference Between Attribute Values");
                ret = null;
            }
        }
        catch(ParseException pe){
            return pe.getMessage();
        }
        catch(Exception ee){
            this.log.info("PTReport: REPORT_DIFF: " + ee.getMessage());
            this.ptError.setReportError("Report Parsing Error: Contact Your Administrator");
            return null;
        }
        return ret;
    }

    // report_action selects the difference operation: 114-117 for rows, 194-197 for sub-reports
    private String selectReportDiffFunction(final int report_action, final String [] attrPair, final String dataType, final Date fromDate, final String dateUnits, final boolean withGroup){
        String ret = "";
        switch(report_action){
            case 114:
                ret = this.GetDiffSum(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 115:
                ret = this.GetDiffAvg(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 116:
                ret = this.GetDiffMax(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 117:
                ret = this.GetDiffMin(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 194:
                ret = this.GetSubDiffSum(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 195:
                ret = this.GetSubDiffAvg(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 196:
                ret = this.GetSubDiffMax(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            case 197:
                ret = this.GetSubDiffMin(attrPair[0],attrPair[1],dataType,fromDate,dateUnits,withGroup);
                break;
            // Any other action code returns an empty string without setting an error.
            default:
                break;
        }
        return ret;
    }

    /**
     * The query name, query string and report name are all passed through StringUtils.encodeString
     * with REPORT_ENCODING before output.
     */
    private String GetQueryName(){
        return StringUtils.encodeString(((QueryData)queryData).getQueryName(),(String)this.getLocalParam("REPORT_ENCODING"));
    }

    private String GetQueryString(){
        return StringUtils.encodeString(((QueryData)queryData).getOriginalQueryString(),(String)this.getLocalParam("REPORT_ENCODING"));
    }

    private String GetReportName(){
        return StringUtils.encodeString(((QueryData)queryData).getReportName(),(String)this.getLocalParam("REPORT_ENCODING"));
    }

    /**
     * Column total, delegated to QueryData. A bad attribute or any failure sets a report error and
     * returns null.
     */
    private String GetSum(final String attr,String dataType,final Date fromDate,final String dateUnits,final boolean withGroup)
    {
        // A missing data type defaults to "string" before the attribute is checked.
        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetSum: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try{
            return ((QueryData)this.queryData).getSum(attr,dataType,fromDate,dateUnits,withGroup);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetSum: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Sum");
            return null;
        }
    }

    /**
     * Sums attr over the associated sub-report of every item, using the accumulator that matches
     * the data type.
     */
    private String GetSubSum(final String attr,String dataType,final Date fromDate,String dateUnits,final boolean withGroup)
    {
        // Unlike GetSum, a missing data type yields "0" here instead of defaulting to "string". A
        // type other than int, float or date also ends at the final "0".
        if(dataType == null || dataType.length() == 0)
            return "0";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetSubSum: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        // Date sums always carry a unit, with hours as the default, so the result reads like "12.5
        // hours".
        if(dataType.equals("date") && (dateUnits == null || dateUnits.length() == 0))
            dateUnits = "hours";
        try{
            QueryData reportIterator = (QueryData)this.queryData;
            QueryData associated;
            QueryItem item;
            long iSum = 0;
            double dSum = 0.0f;
            int index = 0;
            while((item = reportIterator.getItem(index++)) != null){
                associated = item.getAssociated();
                // Items without associated sub-report data add nothing to the total.
                if(associated != null){
                    if(dataType.equals("int")){
                        iSum+= associated.calInt(attr,withGroup);
                    }
                    if(dataType.equals("float")){
                        dSum+= associated.calFloat(attr,withGroup);
                    }
                    if(dataType.equals("date")){
                        dSum+= associated.calDate(attr,fromDate,dateUnits,withGroup);
                    }
                }
            }
            if(dataType.equals("int")){
                return Long.toString(iSum);
            }
            if(dataType.equals("float")){
                return MathUtils.doubleToString(dSum);
            }
            if(dataType.equals("date")){
                // The date total is rounded to three places before the unit is appended, so 1.2344
                // becomes 1.234.
                dSum = MathUtils.round(dSum,3);
                return dSum + " " + dateUnits;
            }
        }
        catch(Exception ee){
            this.log.info("PTReport: GetSubSum: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Sub-Report Sum");
            return null;
        }
        return "0";
    }

    private String GetAttrValueCount(final String attr,String dataType,
            final String value,final String label,
            final Date fromDate,final String dateUnits,
            final boolean withGroup)
    {

        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetAttrValueCount: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try{
            QueryData qd = (QueryData)this.queryData;
            return qd.getAttrValueCount(attr,dataType,value,label,fromDate,dateUnits,withGroup);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetAttrValueCount: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Sum");
            return null;
        }
    }

    /**
     * Counts matching values across the associated sub-reports of all items. The per-sub-report
     * counts are added into one int.
     */
    private String GetSubAttrValueCount(final String attr,String dataType,
            final String value,final String label,
            final Date fromDate,final String dateUnits,
            final boolean withGroup)
    {

        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetSubAttrValueCount: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try{
            QueryData reportIterator = (QueryData)this.queryData;
            QueryData associated;
            QueryItem item;
            int count = 0;
            int index = 0;
            while((item = reportIterator.getItem(index++)) != null){
                associated = item.getAssociated();
                if(associated != null){
                   count += associated.getSubAttrValueCount(attr,dataType,value,fromDate,dateUnits,withGroup);
                }
            }
            // With a label the result reads like "Open: 4", and without one it is just "4".
            if(label == null || label.length() == 0)
                return Integer.toString(count);
            else
                return label + ": " + Integer.toString(count);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetSubAttrValueCount: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Sum");
            return null;
        }
    }

    private String GetAvg(final String attr,String dataType,final Date fromDate,final String dateUnits,final boolean withGroup)
    {
        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetAvg: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        try{
            return ((QueryData)this.queryData).getAvg(attr,dataType,fromDate,dateUnits,withGroup);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetAvg: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Avg");
            return null;
        }
    }

    /**
     * Averages attr over the sub-reports of all items. The sums and the divisor are both
     * accumulated across every sub-report before dividing.
     */
    private String GetSubAvg(final String attr,String dataType,final Date fromDate,String dateUnits,final boolean withGroup)
    {
        if(dataType == null || dataType.length() == 0)
            return "0";
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetSubAvg: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        // Date averages default to hours when no unit is given.
        if(dataType.equals("date") && (dateUnits == null || dateUnits.length() == 0))
            dateUnits = "hours";
        try{
            QueryData reportIterator = (QueryData)this.queryData;
            QueryData associated;
            QueryItem item;
            long iSum = 0;
            double dSum = 0.0f;
            int count = 0;
            int index = 0;
            while((item = reportIterator.getItem(index++)) != null){
                associated = item.getAssociated();
                if(associated != null){
                    count += associated.getWithValueCountSingle(attr);
                    if(dataType.equals("int")){
                        iSum+= associated.calInt(attr,withGroup);
                    }
                    if(dataType.equals("float")){
                        // Each sub-report's float value is rounded to three places before it is
                        // added, so the sum can differ slightly from rounding only the final
                        // total.
                        dSum+= MathUtils.round(associated.calFloat(attr,withGroup),3);
                    }
                    if(dataType.equals("date")){
                        dSum+= associated.calDate(attr,fromDate,dateUnits,withGroup);
                    }
                }
            }
            // The totals are divided by the count of sub-items gathered through
            // getWithValueCountSingle across every sub-report, not by the number of items. For
            // example, float values 2.5 and 4.0 over a count of 2 give 3.25.
            dSum = MathUtils.round(MathUtils.divide(dSum,count),3);
            // The long cast truncates the int average, so an iSum of 7 over a count of 2 gives 3,
            // not 3.5.
            long lSum = (long)MathUtils.divide(iSum,count);
            if(dataType.equals("int")){
                return Long.toString(lSum);
            }
            if(dataType.equals("float")){
                return MathUtils.doubleToString(dSum);
            }
            if(dataType.equals("date")){
                return dSum + " " + dateUnits;
            }
        }
        catch(Exception ee){
            this.log.info("PTReport: GetSubAvg: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Avg");
            return null;
        }
        return "0";
    }

    /**
     * Column maximum, delegated to QueryData. No date parameters are involved.
     */
    private String GetMax(final String attr,String dataType,
            final boolean withGroup)
    {
        // Here the attribute is checked before the data type default. An invalid attribute sets a
        // report error and returns null.
        if(attr == null || attr.length() == 0){
            this.log.info("PTReport: GetMax: Invalid Attribute: " + attr);
            this.ptError.setReportError("Invalid Attribute Name");
            return null;
        }
        if(dataType == null || dataType.length() == 0)
            dataType = "string";
        try{
            return ((QueryData)this.queryData).getMax(attr,dataType,withGroup);
        }
        catch(Exception ee){
            this.log.info("PTReport: GetMax: " + ee.getMessage());
            this.ptError.setReportError("Failed to get Attribute Max");
            return null;
        }
    }

}
