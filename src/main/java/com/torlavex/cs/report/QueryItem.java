package com.torlavex.cs.report;

import com.torlavex.cs.config.ReportingAttr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * One object found by a query (a CR, task or other object) with its attributes. The attributes
 * are shown in display order once order() has been given the report's attribute list; the
 * attributes that were only queried for the program's own use (cvid, modifiable_in, ...) stay
 * reachable by name. The related objects of the next report level are in getAssociated().
 */
public class QueryItem
{
	private static final Logger log = Logger.getLogger(QueryItem.class);

	private QueryData parent;
	private final String identifier;
	private final String database;
	private final int cv;
	private final String modifiableIn;
	private final List<QueryAttribute> attributes = new ArrayList<QueryAttribute>();
	private List<QueryAttribute> displayed = attributes;
	private QueryData associated;
	private int currentPosition;

	public QueryItem(QueryData parent, String identifier, String database, int cv, String modifiableIn)
	{
		this.parent = parent;
		this.identifier = identifier;
		this.database = database;
		this.cv = cv;
		this.modifiableIn = modifiableIn;
	}

	public void addAttribute(QueryAttribute qa)
	{
		attributes.add(qa);
		if (displayed != attributes)
			displayed.add(qa);
	}

	public int attributeCount()
	{
		return displayed.size();
	}

	public QueryAttribute getAttribute(int index)
	{
		return displayed.get(index);
	}

	/** The attribute at the current position, null past the last one. */
	public QueryAttribute getAttribute()
	{
		return currentPosition < displayed.size() ? displayed.get(currentPosition) : null;
	}

	public void setCurrentPosition(int currentPosition)
	{
		this.currentPosition = currentPosition;
	}

	public void bumpCurrentPosition()
	{
		currentPosition++;
	}

	/** The attribute of this name, null when the item does not have it. */
	public QueryAttribute getAttribute(String name)
	{
		for (QueryAttribute qa : attributes)
			if (qa.getName().equals(name))
				return qa;
		return null;
	}

	/** The attribute of this name, or an empty one (not added) when the item does not have it. */
	public QueryAttribute getOrCreateAttribute(String name)
	{
		QueryAttribute qa = getAttribute(name);
		if (qa != null)
			return qa;
		try
		{
			return new QueryAttribute(name, "", 0, database, this);
		}
		catch (RuntimeException e)
		{
			// no attribute definition of this name
			log.debug("QueryItem: unknown attribute " + name);
			return new QueryAttribute(database, this);
		}
	}

	/**
	 * Puts the attributes into display order: spec lists name:position:span entries separated by
	 * the system delimiter; only the listed attributes are displayed, with their span flags.
	 */
	public void order(String spec)
	{
		List<QueryAttribute> ordered = new ArrayList<QueryAttribute>();
		Vector entries = PTUtility.parseValues(spec, PTUtility.getSystemData().GetDelimiter());
		for (int i = 0; i < entries.size(); i++)
		{
			String entry = ((String) entries.elementAt(i)).trim();
			if (entry.length() == 0)
				continue;
			ReportingAttr ra = new ReportingAttr(entry);
			QueryAttribute qa = getAttribute(ra.getName());
			if (qa != null && !ordered.contains(qa))
			{
				qa.setSpan(ra.getColumnSpan());
				ordered.add(qa);
			}
		}
		displayed = ordered;
		currentPosition = 0;
	}

	/** Creates the QueryData of the related objects; with replace an existing one is dropped. */
	public void createAssociated(boolean replace)
	{
		if (associated == null || replace)
			associated = new QueryData();
	}

	public QueryData getAssociated()
	{
		return associated;
	}

	public QueryData getParent()
	{
		return parent;
	}

	public void setParent(QueryData parent)
	{
		this.parent = parent;
	}

	public int getCv()
	{
		return cv;
	}

	public String getDatabase()
	{
		return database;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getModifiableIn()
	{
		return modifiableIn;
	}

	// ------------------------------------------------------------------ row metrics of this item

	public String getSum(String attrs, String type, Date startDate, String units)
	{
		Double v = QueryData.itemValue(this, QueryData.names(attrs), type, startDate, units);
		return QueryData.format(v == null ? 0 : v.doubleValue(), type, units);
	}

	public String getAvg(String attrs, String type, Date startDate, String units)
	{
		List<String> names = QueryData.names(attrs);
		int count = 0;
		double total = 0;
		for (String name : names)
		{
			Double v = QueryData.itemValue(this, Collections.singletonList(name), type, startDate, units);
			if (v != null)
			{
				count++;
				total += v.doubleValue();
			}
		}
		return QueryData.format(count == 0 ? 0 : total / count, type, units);
	}

	public String getMax(String attrs, String type)
	{
		return maxMin(attrs, type, true);
	}

	public String getMin(String attrs, String type)
	{
		return maxMin(attrs, type, false);
	}

	private String maxMin(String attrs, String type, boolean max)
	{
		Double r = null;
		for (String name : QueryData.names(attrs))
		{
			Double v = "date".equals(type) ? dateMillis(getOrCreateAttribute(name).getDate()) : QueryData.number(getOrCreateAttribute(name));
			if (v != null && (r == null || (max ? v.doubleValue() > r.doubleValue() : v.doubleValue() < r.doubleValue())))
				r = v;
		}
		if (r == null)
			return "0";
		if ("date".equals(type))
			return DateUtils.formatDate(new Date(r.longValue()), PTUtility.getSystemData().GetReportsFormat());
		return QueryData.format(r.doubleValue(), type, null);
	}

	private static Double dateMillis(Date d)
	{
		return d == null ? null : Double.valueOf(d.getTime());
	}

	/**
	 * The difference of attr and fromAttr. For dates: the time from fromAttr to attr, or when
	 * one is null from the other to the end date (the query end date, else the set end date, else
	 * now for a null fromAttr), in the units given as status.
	 */
	public String getDiff(String attr, String fromAttr, String type, Date setStartEnd, Date setQueryStartEnd, String status)
	{
		Date end = setQueryStartEnd != null ? setQueryStartEnd : setStartEnd;
		Double v = QueryData.diffValue(this, attr, fromAttr, type, end, status);
		return v == null ? "" : QueryData.format(v.doubleValue(), type, status);
	}
}
