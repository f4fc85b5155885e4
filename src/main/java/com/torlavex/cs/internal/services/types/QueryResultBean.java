/*
 * Carries query result items for one database. Lists are copied on the way in and on the way out,
 * so neither caller nor reader can change the stored list.
 */
package com.torlavex.cs.internal.services.types;

import com.torlavex.cm.annotations.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Version("%full_filespec: QueryResultBean.java,2:java:W#1 %")
public class QueryResultBean implements Serializable {

	static final long serialVersionUID = 7596616678708170584L;
	private List<QueryResultItemBean> queryResultItemBeans;
	private String database;

	public QueryResultBean() {}

	public QueryResultBean(List<QueryResultItemBean> queryResultItemBeans, String database) {
		// The argument must be non-null.
		this.queryResultItemBeans = new ArrayList<QueryResultItemBean>(queryResultItemBeans);
		this.database = database;
	}

	public String getDatabase(){
		return this.database;
	}

	public List<QueryResultItemBean> getQueryResultItemBeans() {
		// After the no-arg constructor the list is null, and this copy throws
		// NullPointerException.
		return new ArrayList<QueryResultItemBean>(this.queryResultItemBeans);
	}
}
