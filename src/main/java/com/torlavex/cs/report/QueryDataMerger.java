package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

import java.util.Vector;

/**
 * A class for performing a merge of QueryData objects.
 *
 */
public class QueryDataMerger {
	
    /**
     * The merge result is kept in this field and never reset. A second performMerge on the same
     * instance starts from the earlier result rather than from null.
     */
    private QueryData retQueryData;
    private String token;

    public QueryDataMerger(String token) {
        this.token = token;

        return;
    }


    /**
     * Merge the given QueryData objects into one QueryData object and return it.
     * If only one object is passed in that one object is returned unmodified.
     */
    public QueryData performMerge(QueryData[] queryData_objs, Vector database_paths) {
        int queryDataSize = 0;

        queryDataSize = queryData_objs.length;

        //if there is only the one QueryData object, return it unmodified.
        if (queryDataSize == 1) {
            // A single object returns early. It does not get the merged flag, the user's default
            // database or the queried-databases string.
            return queryData_objs[0];
        }

        // The first non-null entry becomes the base and is changed in place. Items and CVIDs from
        // later entries are appended to it.
        for (int queryItemIndx = 0; queryItemIndx < queryDataSize; queryItemIndx += 1) {
            if (queryData_objs[queryItemIndx] == null) {
                // null entries are skipped
            }
            else if (retQueryData == null) {
                // Use the first object as start point of the return object
                retQueryData = queryData_objs[queryItemIndx];
            }
            else {
                int numQueryItem = queryData_objs[queryItemIndx].size();
                CV   cvids[] = queryData_objs[queryItemIndx].getCVIDList(false);

                //merge cvids
                mergeCVIDList(cvids);

                //merge query items into one
                for (int i = 0; i < numQueryItem; i++) {
                    QueryItem item = queryData_objs[queryItemIndx].getItem(i);
                    // Items are reparented so that later getParent() calls reach the merged
                    // object. QueryResultsFactory reads the object type, config entry and report
                    // params through getParent().
                    item.setParent(retQueryData);
                    retQueryData.addItem(item);
                }
            }
        }

        //set the user's default database to the merged QueryData object
        setDefaultDatabase();
        
        //make sure that the merged QueryData object contains the merged set flag
        retQueryData.setMerged(true);

        //make sure that the merged QueryData object has an attribute that contains
        //the qualified path of every database that it was queried from
        String queriedDatabases = "";
        // Paths are joined with ";", so ["a", "b"] gives "a;b" and an empty vector gives "".
        for (int i = 0; i < database_paths.size(); i += 1) {
            if (i == 0)
                queriedDatabases += database_paths.get(i);
            else
                queriedDatabases += ";" + database_paths.get(i);
        }

        retQueryData.setQueriedDatabases(queriedDatabases);

        return retQueryData;
    }


    /**
     * Merge the given array of CVIDs into the already merged array of CVIDs.
     */
    private void mergeCVIDList(CV[] cvids) {
        CV[] mergedCvids;

        if (cvids == null)
            return;

        // The CVIDs are concatenated, existing ones first and duplicates kept. For example, 3
        // merged and 2 new give a 5-entry array.
        CV[] mergedCvidList = retQueryData.getCVIDList(false);

        // With nothing merged yet, the incoming array is handed to setCVIDList as it is.
        if (mergedCvidList == null)
            retQueryData.setCVIDList(cvids);
        else {
            int indx = 0;

            mergedCvids = new CV[mergedCvidList.length + cvids.length];

            for (int i = 0; i < mergedCvidList.length; i += 1) {
                mergedCvids[indx] = mergedCvidList[i];
                indx += 1;
            }

            for (int i = 0; i < cvids.length; i += 1) {
                mergedCvids[indx] = cvids[i];
                indx += 1;
            }

            retQueryData.setCVIDList(mergedCvids);
        }

        return;
    }


    /**
     * Set the active user's database on the merged QueryData object
     */
    private void setDefaultDatabase() {
        UserInfo userInfo;

        // API failures are swallowed, and the merged object keeps whatever database its base
        // object had.
        try {
            CcmApi   api = new CcmApi();
            userInfo = api.GetActiveUserInfo(this.token);

            if (this.retQueryData != null) {
                this.retQueryData.setDatabase(userInfo.getDatabase());
            }
        } catch (CcmApiException e) {
        }

        return;
    }
}
