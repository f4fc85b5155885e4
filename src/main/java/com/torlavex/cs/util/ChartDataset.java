/*
 * Holds chart data as one category list plus named series of values, each series stored as its own
 * list.
 */
package com.torlavex.cs.util;

import com.torlavex.cm.annotations.Version;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Version("%full_filespec: ChartDataset.java,1:java:W#2 %")
public class ChartDataset<E,T>
{
	private List<E> category;
	private Map<String, List<T>> values;
	
	public List<E> getCategory()
	{
		return category;
	}

	public void setCategory(List<E> category)
	{
		this.category = category;
	}

	/**
	 * Creates the map on first use, so callers never get null back and may add series straight
	 * into the returned map.
	 */
	public Map<String, List<T>> getValues()
	{
		if (values == null)
			values = new HashMap<String, List<T>>();
		
		return values;
	}
	
	/**
	 * Putting a series name a second time replaces its earlier list.
	 */
	public void addValue(String serieName, List<T> value)
	{
		if (values == null)
			values = new HashMap<String, List<T>>();
		
		values.put(serieName, value);
	}
}
