package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-database lists of recently viewed CR and task ids, most recent first, holding at most 10
 * each.
 */
public class LastViewed {

	public static final int CR = 0;
	public static final int TASK = 1;
	
	private String databasePath;
	private List<CV> crCvids;
	private List<CV> taskCvids;
	
	/**
	 * Create LastViewed for given database with initial CV.
	 * @param databasePath
	 * @param cvid
	 * @param type 0 = CR, 1 = Task
	 */
	public LastViewed(String databasePath, int cvid, int type) {
		this.databasePath = databasePath;
		crCvids = new ArrayList<CV>();
		taskCvids = new ArrayList<CV>();
		
		// A type other than CR or TASK leaves both lists empty.
		if (type == CR) {
			crCvids.add(new CV(cvid));
		} else if (type == TASK) {
			taskCvids.add(new CV(cvid));
		}
	}
	
	public LastViewed(String databasePath, List<CV> crs, List<CV> tasks) {
		this.databasePath = databasePath;
		crCvids = new ArrayList<CV>();
		taskCvids = new ArrayList<CV>();
		// Only the first 10 entries of each given list are kept; for example, 15 CRs keeps indices
		// 0 to 9.
		for (int i=0; i < crs.size(); i++) {
			if (i != 10) {
				crCvids.add(crs.get(i));
			} else {
				break;
			}
		}
		for (int i=0; i < tasks.size(); i++) {
			if (i != 10 ) {
				taskCvids.add(tasks.get(i));
			} else {
				break;
			}
		}
	}
	
	public String getDatabasePath() {
		return databasePath;
	}
	
	public CV[] getCrCvids() {
		CV[] cvids = new CV[crCvids.size()];
		return crCvids.toArray(cvids);
	}
	
	public CV[] getTaskCvids() {
		CV[] cvids = new CV[taskCvids.size()];
		return taskCvids.toArray(cvids);
	}
	
	/**
	 * Moves the id to the front. When the list already holds 10 and the id is new, the last
	 * (oldest) entry is dropped first, so the size stays at 10. Spotting an existing id relies on
	 * CV equality.
	 */
	public void addCrCvid(int cvid) {
		CV cv = new CV(cvid);
		//if the cvid already is in the list, remove it
		if (crCvids.contains(cv)) {
			crCvids.remove(cv);
		//otherwise, if the list holds 10 entries, remove the last one
		} else if (crCvids.size() == 10) {
			crCvids.remove(9);
		}
		//add the value to the front of the list
		crCvids.add(0, cv);
	}
	
	public void addTaskCvid(int cvid) {
		CV cv = new CV(cvid);
		//if the cvid already is in the list, remove it
		if (taskCvids.contains(cv)) {
			taskCvids.remove(cv);
		//otherwise, if the list holds 10 entries, remove the last one
		} else if (taskCvids.size() == 10) {
			taskCvids.remove(9);
		}
		//add the value to the front of the list
		taskCvids.add(0, cv);
	}
}
