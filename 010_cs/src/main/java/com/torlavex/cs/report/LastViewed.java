/*
 * Keeps two most-recently-viewed lists of CV ids for one database path, one for CRs and one for
 * tasks, each with the newest entry at index 0. The add methods move an id to the front, first
 * removing an equal entry or, when the list already holds ten, the entry at index 9. This keeps
 * each list at no more than ten entries. The getters copy the lists into arrays.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;

import java.util.ArrayList;
import java.util.List;

public class LastViewed {

    /**
     * These are the fromView codes the id constructor accepts; any other value leaves both lists
     * empty.
     */
    public static final int CR = 0;
    public static final int TASK = 1;

    private String databasePath;
    private List<CV> crCvids;
    private List<CV> taskCvids;

    public LastViewed() {

    }

    public LastViewed(String databasePath, int id, int fromView) {
        this.databasePath = databasePath;
        this.crCvids = new ArrayList<CV>();
        this.taskCvids = new ArrayList<CV>();

        // only the list selected by fromView receives the id
        if (fromView == LastViewed.CR) {
            crCvids.add(new CV(id));
        } else if (fromView == LastViewed.TASK) {
            taskCvids.add(new CV(id));
        }
    }

    /**
     * Copies at most the first ten entries of each list, in order. For example, a 12-entry crCvids
     * list keeps its indexes 0 to 9. Both lists must be non-null because size() is called on them.
     */
    public LastViewed(String databasePath, List<CV> crCvids, List<CV> taskCvids) {
        this.databasePath = databasePath;
        this.crCvids = new ArrayList<CV>();
        this.taskCvids = new ArrayList<CV>();
        for(int i = 0; i < crCvids.size(); i++) {
            if (i == 10) {
                break;
            }
            this.crCvids.add(crCvids.get(i));
        }
        for(int i = 0; i < taskCvids.size(); i++) {
            if (i == 10) {
                break;
            }
            this.taskCvids.add(taskCvids.get(i));
        }

    }

    public String getDatabasePath() {
        return this.databasePath;
    }

    public CV[] getCrCvids() {
        CV[] temp = new CV[crCvids.size()];
        return crCvids.toArray(temp);

    }

    public CV[] getTaskCvids() {
        CV[] temp = new CV[taskCvids.size()];
        return taskCvids.toArray(temp);

    }

    public void addCrCvid(int id) {
        CV cvid = new CV(id);
        if (crCvids.contains(cvid)) {
            crCvids.remove(cvid);
        } else {
            // Only a new id can grow the list, so index 9 is evicted only when the list is full. A
            // repeated id is removed instead, so the size stays the same.
            if (crCvids.size() == 10) {
                crCvids.remove(9);
            }
        }
        crCvids.add(0, cvid);
    }

    public void addTaskCvid(int id) {
        CV cvid = new CV(id);
        if (taskCvids.contains(cvid)) {
            taskCvids.remove(cvid);
        } else {
            if (taskCvids.size() == 10) {
                taskCvids.remove(9);
            }
        }
        taskCvids.add(0, cvid);

    }
}
