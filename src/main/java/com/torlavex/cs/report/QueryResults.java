package com.torlavex.cs.report;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A class representing the results of a query of Change database(s). It is 
 * used to transfer data to the interface for display. It provides utility 
 * methods for extracting data for a particular report attribute to facilitate 
 * displaying data as a chart, etc.
 * 
 * Related query results are contained within the QueryResultsItems.
 */
public class QueryResults {
    private int                         errorType;
    private String                      errorMessage;
    private List<QueryResultsItem>      queryResultsItem;
    private List<String>                reportAttributes;
    private String                      adHocChartAttribute;
    
    //used as an aid in checking if an attribute has been selected
    //for display in the report
    private String                      attributeToCheck;
    
    private ChartDataset<String, Number>   chartDataset;
    
    
    QueryResults(String errorMessage, int errorType, List<QueryResultsItem> queryResultsItem, List<String> reportAttributes)
    {
        this.errorMessage = errorMessage;
        this.errorType = errorType;
        this.queryResultsItem = queryResultsItem;
        this.reportAttributes = reportAttributes;
    }

    public List<QueryResultsItem> getQueryResultItems() {
        // Callers get read-only views and cannot change the lists through them.
        return Collections.unmodifiableList(queryResultsItem);
    }

    public List<String> getReportAttributes() {
        return Collections.unmodifiableList(reportAttributes);
    }

    public void setRequestedAttributeName(String requestedAttributeName) {
        this.attributeToCheck = requestedAttributeName;
    }

    /**
     * Tests whether the requested attribute has been chosen to be included 
     * with the report.
     */
    public boolean isRequestedAttribute() {
        // Until setRequestedAttributeName is called the value is null, so this is false unless the
        // list holds a null.
        return reportAttributes.contains(attributeToCheck);
    }
    
    public int getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * A null message and an empty message both count as having no message.
     */
    public boolean getHasErrorMessage(){
    	if (errorMessage == null){
    		return false;
    	}else{
    		return  (errorMessage.length() > 0);
    	}
    }

    /**
     * Returns the attribute chosen to be used in the chart for this QueryResults
     * object, or null if this object is has no chart attribute set.
     */
    public String getAdHocChartAttribute() {
        if (adHocChartAttribute == null)
        {
            return null;
        }
        return adHocChartAttribute;
    }

    /**
     * Processes chart data retrieving data for the first report attribute by 
     * default. This is used by the ad-hoc query.
     */
    public void processChartDataAdHoc() {
        // At least one report attribute is required, because an empty list makes get(0) throw.
        adHocChartAttribute = reportAttributes.get(0);
        processChartData(adHocChartAttribute);
    }

    public ChartDataset<String, Number> getChartDataset() {
        return chartDataset;
    }

    /**
     * Processes chart data for the report attribute given by 
     * chartReportAttributeName. This constructs the chartDataset from the 
     * results of the query. Missing or empty values are counted under the 
     * undefined chart label. If the report attribute is CCM_USER type then 
     * this is displayed using user names instead of logins.
     */
    public void processChartData(String chartReportAttributeName) {
        Map<String, Number>             map;
        String                          value;
        QueryResultsAttribute			queryAttr;
        // This label collects items whose attribute is missing, null or empty. It also collects
        // any real value equal to the label text.
        String                          undefinedText = PTUtility.getSystemData().GetChartUndefinedLabel();

        map = new HashMap<String, Number>();

        for (int i = 0; i < queryResultsItem.size(); i++)
        {
            queryAttr = queryResultsItem.get(i).getAttribute(chartReportAttributeName);
            // queryAttr is null when the item has no attribute with this name.
            value = queryAttr == null ? null : queryAttr.getValue();
            if (value == null || value.equals(""))
            {
                value = undefinedText;
            }
            else if (queryAttr.getWebType().equals("CCM_USER"))
            {
            	//use user name instead of login for users
            	value = LdapCacheService.getUserDisplayName(value);
            }

            // The first hit is stored as Integer 1 and later hits are stored as Double. Every read
            // goes through doubleValue(), so the mixed types are harmless. For example, "open",
            // "open", "closed" gives open=2.0 and closed=1.0. Distinct logins that share a display
            // name fall into one bucket.
            if (!map.containsKey(value)){
                map.put(value, 1);
            }else{
                Number count = map.get(value);
                double dcount = count.doubleValue() + 1;
                map.put(value, dcount);
            }
        }

        chartDataset = new ChartDataset<String, Number>();
        List<String> categories = Generic.arrayList();
        List<Number> values = Generic.arrayList();
        chartDataset.setCategory(categories);
        chartDataset.addValue("", values);
        // The TreeSet sorts categories in case-sensitive natural order, so the chart order does
        // not depend on HashMap iteration.
        Set<String> keys = new TreeSet<String>(map.keySet());
        // Categories and values are added in the same loop, so index i of each list refers to the
        // same key.
        for(String key:keys){
        	categories.add(key);
        	double dcount  = map.get(key).doubleValue();
        	values.add(dcount);
        }
    }

}
