/*
 * Holds the items of one query level and the request data, and computes the report figures. Nearly
 * every calculation follows one path. names splits the attribute list, scope picks all items or
 * the current group, itemValue or diffValue turns each item into a Double (or null, which drops
 * it), and sum, extreme and format build the result. Grouping shares groupByIndex,
 * groupByAttributeValue and groupBySortType with scope, so callers set them before any withGroup
 * call. Groups are runs of neighbouring items, so sort should run first. processChartData and
 * processGroupChartData store their result for getChartDataset.
 */
package com.torlavex.cs.report;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.MathUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.DateUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The results of one query level: the items found, the request that produced them (report,
 * query, user, database, report parameters) and the report arithmetic the PTReport wslet asks
 * for. Each item may hold an associated QueryData with its related objects (the next level).
 *
 * The boolean withGroup of the calculations limits them to the group being rendered: the run of
 * items starting at the group index whose group-by value equals that of the item at the index.
 */
public class QueryData
{
	private static final Logger log = Logger.getLogger(QueryData.class);

	/**
	 * Kept in insertion order until sort reorders them.
	 */
	private final List<QueryItem> items = new ArrayList<QueryItem>();
	private String role;
	private String token;
	private String timestamp;
	private String user;
	private String reportName;
	private String topReportName;
	private String reportFormat;
	private String queryName;
	private String originalQueryString;
	private String queryString;
	private String title;
	private Vector reportParams;
	private CV[] cvidList;
	private String incrementSize;
	private String database;
	private int reportConfigType;
	private ConfigFile configFile;
	/**
	 * -1 until set; getConfigEntry knows only 17, 18 and 19.
	 */
	private int queryObjectType = -1;
	private String queryObjectDef;
	private int queryObjectPos;
	private String groupByAttribute;
	private List<String> reportAttributes = new ArrayList<String>();
	private int queryError;
	private String queryErrorMessage = "";
	private boolean merged;
	private String queriedDatabases;
	private Date dateLastRun;
	private List<String> offlineDatabases;
	private ConfigEntry sortingData;
	/**
	 * Index of the first item of the group being rendered; scope and groupByCompare start there.
	 */
	private int groupByIndex;
	private String groupByAttributeValue;
	private String groupBySortType;
	/**
	 * Replaced by processChartData and processGroupChartData; processDualAttrChartData only
	 * returns its dataset.
	 */
	private ChartDataset<String, Number> chartDataset;

	// ------------------------------------------------------------------ items

	public void addItem(QueryItem item)
	{
		items.add(item);
	}

	/** The item at the index, or null past the end (callers loop until null). */
	public QueryItem getItem(int index)
	{
		// A negative index also gives null.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * The CVIDs the query was limited to; with build set and no such list, the CVIDs of the
	 * items found.
	 */
	public CV[] getCVIDList(boolean build)
	{
		if (cvidList == null && build)
		{
			// Built anew on each call and never stored in cvidList.
			CV[] cvs = new CV[items.size()];
			for (int i = 0; i < cvs.length; i++)
				cvs[i] = new CV(items.get(i).getCv());
			return cvs;
		}
		return cvidList;
	}

	public void setCVIDList(CV[] cvidList)
	{
		this.cvidList = cvidList;
	}

	/** The report definition of this level, by its object type; null (and an error) if unknown. */
	public ConfigEntry getConfigEntry(PTError ptError)
	{
		ConfigEntry ce = null;
		if (configFile != null)
		{
			// 17 gives the problem entry, 18 the task entry and 19 the object entry of the
			// definition; any other type leaves null.
			switch (queryObjectType)
			{
				case 17: ce = configFile.GetProblemEntry(queryObjectDef); break;
				case 18: ce = configFile.GetTaskEntry(queryObjectDef); break;
				case 19: ce = configFile.GetObjectEntry(queryObjectDef); break;
				default: break;
			}
		}
		if (ce == null)
		{
			log.info("QueryData: no report definition for '" + queryObjectDef + "' of type " + queryObjectType);
			// The definition name goes into the resource message; callers must still check for the
			// null result.
			ptError.setReportError(PTUtility.getSystemData().getResourceString("java0254", queryObjectDef));
		}
		return ce;
	}

	// ------------------------------------------------------------------ sorting

	public void setSortingData(ConfigEntry sortingData)
	{
		this.sortingData = sortingData;
	}

	/** Stable sort of the items by the keys of the sorting data (name:type:direction each). */
	public void sort()
	{
		// Without sort keys the order is left as it is.
		if (sortingData == null || sortingData.SizeSortOrder() == 0)
			return;
		final int keys = sortingData.SizeSortOrder();
		// Collections.sort is stable, so items equal on all keys keep their order.
		Collections.sort(items, new Comparator<QueryItem>() {
			public int compare(QueryItem a, QueryItem b)
			{
				for (int k = 0; k < keys; k++)
				{
					int c = compareBy(a.getOrCreateAttribute(sortingData.GetSortOrderbyIndex(k)),
							b.getOrCreateAttribute(sortingData.GetSortOrderbyIndex(k)), sortingData.GetSortIntbyIndex(k));
					if (c != 0)
						return sortingData.GetSortDirbyIndex(k).toUpperCase().startsWith("D") ? -c : c;
				}
				return 0;
			}
		});
	}

	private static int compareBy(QueryAttribute a, QueryAttribute b, int sortType)
	{
		// blanks sort first
		if (!a.hasValue() || !b.hasValue())
			return (a.hasValue() ? 1 : 0) - (b.hasValue() ? 1 : 0);
		// Types 7 and 9 compare as dates when both attributes have one, otherwise as text. Other
		// types of 2 or more compare as numbers, and lower types as text ignoring case.
		if (sortType == 7 || sortType == 9)
		{
			Date da = a.getDate(), db = b.getDate();
			if (da != null && db != null)
				return da.compareTo(db);
		}
		else if (sortType >= 2)
		{
			// Both sides are converted with the same sort type before getNumberValue is read.
			a.forceSetNumberValue(sortType);
			b.forceSetNumberValue(sortType);
			return Double.compare(a.getNumberValue(), b.getNumberValue());
		}
		return a.getValue().compareToIgnoreCase(b.getValue());
	}

	// ------------------------------------------------------------------ grouping

	/** True when the item has the same group-by value as the item at the group index. */
	public boolean groupByCompare(QueryItem item)
	{
		QueryItem first = getItem(groupByIndex);
		// With no item at the group index, or no group attribute, every item counts as part of the
		// group.
		if (first == null || groupByAttributeValue == null)
			return true;
		// Compared as strings from valueByUnit, so two dates count as one group when their
		// formatted values are equal.
		return groupValue(first).equals(groupValue(item));
	}

	private String groupValue(QueryItem item)
	{
		return valueByUnit(item.getOrCreateAttribute(groupByAttributeValue), groupBySortType);
	}

	private static String valueByUnit(QueryAttribute qa, String unit)
	{
		// A negative unit means no date unit, and the raw value is used; a null value becomes "",
		// so blank items group together.
		int u = DateUtils.strDateUnitToInt(unit);
		if (qa.isADate() && qa.getDate() != null && u >= 0)
			return DateUtils.formatDateByUnit(qa.getDate(), u);
		return qa.getValue() == null ? "" : qa.getValue();
	}

	/** Number of groups: distinct group-by values, or 1 for any items without grouping. */
	public String getGroupCountStr()
	{
		// Counts by groupByAttribute, while groupByCompare and scope use groupByAttributeValue.
		// Without a group attribute: "0" for no items, "1" otherwise.
		if (groupByAttribute == null || groupByAttribute.length() == 0)
			return items.isEmpty() ? "0" : "1";
		return Integer.toString(distinct(groupByAttribute, groupBySortType));
	}

	public int getSubGroupCount(String subGroupBy)
	{
		if (subGroupBy == null || subGroupBy.length() == 0)
			return items.isEmpty() ? 0 : 1;
		// Sub-groups compare raw values, with no date unit.
		return distinct(subGroupBy, null);
	}

	private int distinct(String attr, String unit)
	{
		// Example: values A, B, A give 2.
		Set<String> values = new LinkedHashSet<String>();
		for (QueryItem item : items)
			values.add(valueByUnit(item.getOrCreateAttribute(attr), unit));
		return values.size();
	}

	/** The items a calculation covers: all, or with withGroup only the current group. */
	private List<QueryItem> scope(boolean withGroup)
	{
		// Falls back to all items when not grouping, when there is no group attribute, or when the
		// group index is past the end.
		if (!withGroup || groupByAttributeValue == null || getItem(groupByIndex) == null)
			return items;
		List<QueryItem> group = new ArrayList<QueryItem>();
		// The run ends at the first item with another value, so items X, X, Y, X from index 0 give
		// only the first two.
		for (int i = groupByIndex; i < items.size() && groupByCompare(items.get(i)); i++)
			group.add(items.get(i));
		return group;
	}

	// ------------------------------------------------------------------ values

	static List<String> names(String attrs)
	{
		List<String> names = new ArrayList<String>();
		if (attrs != null)
			for (String s : attrs.split("[,;|]"))
				if (s.trim().length() > 0)
					names.add(s.trim());
		return names;
	}

	/** A value as a number, null when blank or not a number. */
	static Double number(QueryAttribute qa)
	{
		if (!qa.hasValue())
			return null;
		try
		{
			// "12.5 " gives 12.5; a value that does not parse gives null, so the item is dropped.
			return Double.valueOf(qa.getValue().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** The time from the date to the end date (now when null) in the units, null when no date. */
	static Double duration(Date from, Date to, String units)
	{
		if (from == null)
			return null;
		// Negative when from is after the end. Example: 10:00 to 13:30 in hours is 12600000 /
		// 3600000 = 3.5.
		long ms = (to == null ? new Date() : to).getTime() - from.getTime();
		return Double.valueOf(ms / unitMillis(units));
	}

	static double unitMillis(String units)
	{
		// Null or unknown units mean hours. Prefixes match in any case, so "Minutes" gives 60000.
		// A month is 30.4375 days and a year 365.25 days.
		String u = units == null ? "hours" : units.toLowerCase();
		if (u.startsWith("sec")) return 1000d;
		if (u.startsWith("min")) return 60000d;
		if (u.startsWith("day")) return 86400000d;
		if (u.startsWith("week")) return 604800000d;
		if (u.startsWith("month")) return 2629800000d;
		if (u.startsWith("year")) return 31557600000d;
		return 3600000d;
	}

	/** The value of the attributes of one item as a number of the data type, null when none. */
	static Double itemValue(QueryItem item, List<String> attrs, String type, Date to, String units)
	{
		Double total = null;
		for (String attr : attrs)
		{
			QueryAttribute qa = item.getOrCreateAttribute(attr);
			// For "date" each attribute's date becomes a duration to the end date; other types
			// parse the value as a number. Example: a=2, b blank, c=3 gives 5; null only when no
			// attribute has a value.
			Double v = "date".equals(type) ? duration(qa.getDate(), to, units) : number(qa);
			if (v != null)
				total = Double.valueOf((total == null ? 0 : total.doubleValue()) + v.doubleValue());
		}
		return total;
	}

	/** The difference attr - fromAttr (for dates the time between them, or to the end date when one is null). */
	static Double diffValue(QueryItem item, String attr, String fromAttr, String type, Date to, String units)
	{
		QueryAttribute a = item.getOrCreateAttribute(attr);
		if ("date".equals(type))
		{
			// With fromAttr null, this is the time from attr's date to the end date. Otherwise it
			// runs from fromAttr's date to attr's date, such as opened on day 2 and closed on day
			// 5 giving 3 days. When attr is null, it runs to the end date instead.
			Date from = fromAttr == null ? a.getDate() : item.getOrCreateAttribute(fromAttr).getDate();
			Date end = fromAttr == null || attr == null ? to : a.getDate();
			// fromAttr is given but attr has no date, so the item is dropped.
			if (fromAttr != null && end == null)
				return null;
			return duration(from, end, units);
		}
		Double x = number(a);
		// Without fromAttr the value itself counts (minus 0); a blank on either side drops the
		// item.
		Double y = fromAttr == null ? Double.valueOf(0) : number(item.getOrCreateAttribute(fromAttr));
		return x == null || y == null ? null : Double.valueOf(x.doubleValue() - y.doubleValue());
	}

	private List<Double> values(List<String> attrs, String type, Date to, String units, boolean withGroup)
	{
		List<Double> values = new ArrayList<Double>();
		for (QueryItem item : scope(withGroup))
		{
			// Items without a value are left out, so averages divide only by the items that have
			// one.
			Double v = itemValue(item, attrs, type, to, units);
			if (v != null)
				values.add(v);
		}
		return values;
	}

	private List<Double> diffs(String attr, String fromAttr, String type, Date to, String units, boolean withGroup)
	{
		List<Double> values = new ArrayList<Double>();
		for (QueryItem item : scope(withGroup))
		{
			Double v = diffValue(item, attr, fromAttr, type, to, units);
			if (v != null)
				values.add(v);
		}
		return values;
	}

	private static double sum(List<Double> values)
	{
		double s = 0;
		for (Double v : values)
			s += v.doubleValue();
		return s;
	}

	/**
	 * Null for an empty list; on ties the first value wins.
	 */
	private static Double extreme(List<Double> values, boolean max)
	{
		Double r = null;
		for (Double v : values)
			if (r == null || (max ? v.doubleValue() > r.doubleValue() : v.doubleValue() < r.doubleValue()))
				r = v;
		return r;
	}

	/** A result as text of the data type: int, float, or a rounded date span with its unit. */
	static String format(double value, String type, String units)
	{
		if ("int".equals(type))
			return Long.toString((long) value);
		if ("float".equals(type))
			return MathUtils.doubleToString(value);
		if ("date".equals(type))
			return MathUtils.round(value, 3) + " " + (units == null || units.length() == 0 ? "hours" : units);
		return "0";
	}

	private static String dateUnits(String type, String units)
	{
		// For dates, empty units become hours, so the computation and the label agree; other types
		// pass units through unchanged.
		return "date".equals(type) && (units == null || units.length() == 0) ? "hours" : units;
	}

	// ------------------------------------------------------------------ column metrics

	public String getSum(String attr, String type, Date fromDate, String units, boolean withGroup)
	{
		units = dateUnits(type, units);
		return format(sum(values(names(attr), type, fromDate, units, withGroup)), type, units);
	}

	public String getAvg(String attr, String type, Date fromDate, String units, boolean withGroup)
	{
		units = dateUnits(type, units);
		List<Double> v = values(names(attr), type, fromDate, units, withGroup);
		// The divisor counts only items with a value: 2, 4 and a blank give 6 / 2 = 3.
		return format(MathUtils.divide(sum(v), v.size()), type, units);
	}

	public String getMax(String attr, String type, boolean withGroup)
	{
		return maxMin(attr, type, withGroup, true);
	}

	public String getMin(String attr, String type, boolean withGroup)
	{
		return maxMin(attr, type, withGroup, false);
	}

	private String maxMin(String attr, String type, boolean withGroup, boolean max)
	{
		if ("date".equals(type))
		{
			// Dates give the latest or earliest date itself, formatted, not a duration; "0" when
			// there is none.
			Date d = extremeDate(names(attr), max, withGroup);
			return d == null ? "0" : DateUtils.formatDate(d, PTUtility.getSystemData().GetReportsFormat());
		}
		// The extreme of per-item totals: with "a,b", an item with a=1 and b=2 counts as 3.
		Double r = extreme(values(names(attr), type, null, null, withGroup), max);
		return r == null ? "0" : format(r.doubleValue(), type, null);
	}

	private Date extremeDate(List<String> attrs, boolean max, boolean withGroup)
	{
		Date r = null;
		for (QueryItem item : scope(withGroup))
			for (String attr : attrs)
			{
				Date d = item.getOrCreateAttribute(attr).getDate();
				// Each attribute's date is weighed on its own, not added up.
				if (d != null && (r == null || (max ? d.after(r) : d.before(r))))
					r = d;
			}
		return r;
	}

	public String getAttrValueCount(String attr, String type, String value, String label, Date fromDate, String units, boolean withGroup)
	{
		int count = getSubAttrValueCount(attr, type, value, fromDate, units, withGroup);
		// Example: label "Open" and 4 items give "Open: 4".
		return label == null || label.length() == 0 ? Integer.toString(count) : label + ": " + count;
	}

	/** Items whose attribute has the value (any value when none is given). */
	public int getSubAttrValueCount(String attr, String type, String value, Date fromDate, String units, boolean withGroup)
	{
		int count = 0;
		for (QueryItem item : scope(withGroup))
		{
			QueryAttribute qa = item.getOrCreateAttribute(attr);
			// A given value must match the raw value exactly, including case; with no value, any
			// item that has one counts.
			if (value == null ? qa.hasValue() : value.equals(qa.getValue()))
				count++;
		}
		return count;
	}

	public int getWithValueCountSingle(String attr)
	{
		// Always over all items, never just the group.
		return getSubAttrValueCount(attr, null, null, null, null, false);
	}

	/** Items with a value in any of the attributes. */
	public int getWithValueCountMultiples(String attrs)
	{
		int count = 0;
		List<String> names = names(attrs);
		// Over all items; an item counts once even when several of its attributes have values.
		for (QueryItem item : items)
			for (String attr : names)
				if (item.getOrCreateAttribute(attr).hasValue())
				{
					count++;
					break;
				}
		return count;
	}

	/** Items with a value in both attributes of a difference. */
	public int getWithValueCountMultiples(String attr, String fromAttr)
	{
		int count = 0;
		for (QueryItem item : items)
			if (item.getOrCreateAttribute(attr).hasValue() && (fromAttr == null || item.getOrCreateAttribute(fromAttr).hasValue()))
				count++;
		return count;
	}

	public long calInt(String attr, boolean withGroup)
	{
		// Truncated after summing: 1.6 + 1.6 = 3.2 gives 3.
		return (long) sum(values(names(attr), "int", null, null, withGroup));
	}

	public double calFloat(String attr, boolean withGroup)
	{
		return sum(values(names(attr), "float", null, null, withGroup));
	}

	public double calDate(String attr, Date fromDate, String units, boolean withGroup)
	{
		return sum(values(names(attr), "date", fromDate, units, withGroup));
	}

	/** Max or min over the items; Long.MIN_VALUE (max) or Long.MAX_VALUE (min) when none. */
	public long subMaxMinInt(String attr, boolean max, boolean withGroup)
	{
		Double r = extreme(values(names(attr), "int", null, null, withGroup), max);
		return r == null ? (max ? Long.MIN_VALUE : Long.MAX_VALUE) : r.longValue();
	}

	public double subMaxMinFloat(String attr, boolean max, boolean withGroup)
	{
		Double r = extreme(values(names(attr), "float", null, null, withGroup), max);
		return r == null ? (max ? Double.MIN_VALUE : Double.MAX_VALUE) : r.doubleValue();
	}

	/** Latest or earliest date, null when none. */
	public Date subMaxMinDate(String attr, boolean max, boolean withGroup)
	{
		return extremeDate(names(attr), max, withGroup);
	}

	// ------------------------------------------------------------------ row metrics

	public long rowCalInt(String attrs, boolean withGroup, boolean sum)
	{
		// The same totals as calInt: each item's listed attributes are added, then all items are
		// summed.
		return (long) sum(values(names(attrs), "int", null, null, withGroup));
	}

	public double rowCalFloat(String attrs, boolean withGroup, boolean sum)
	{
		return sum(values(names(attrs), "float", null, null, withGroup));
	}

	public double rowCalDate(String attrs, Date startDate, String units, boolean withGroup, boolean sum)
	{
		return sum(values(names(attrs), "date", startDate, units, withGroup));
	}

	public long subRowMaxMinInt(String attrs, boolean max, boolean withGroup)
	{
		return subMaxMinInt(attrs, max, withGroup);
	}

	public double subRowMaxMinFloat(String attrs, boolean max, boolean withGroup)
	{
		return subMaxMinFloat(attrs, max, withGroup);
	}

	/** Latest or earliest date of the attributes, the epoch when none. */
	public Date subRowMaxMinDate(String attrs, boolean max, boolean withGroup)
	{
		Date d = extremeDate(names(attrs), max, withGroup);
		// Gives the epoch rather than the null that subMaxMinDate gives.
		return d == null ? new Date(0) : d;
	}

	public String getRowSum(String attrs, String type, Date startDate, String units, boolean withGroup)
	{
		return getSum(attrs, type, startDate, units, withGroup);
	}

	public String getRowAvg(String attrs, String type, Date startDate, String units, boolean withGroup)
	{
		return getAvg(attrs, type, startDate, units, withGroup);
	}

	public String getRowMax(String attrs, String type, boolean withGroup)
	{
		return maxMin(attrs, type, withGroup, true);
	}

	public String getRowMin(String attrs, String type, boolean withGroup)
	{
		return maxMin(attrs, type, withGroup, false);
	}

	// ------------------------------------------------------------------ difference metrics

	public long calDiffInt(String attr, String fromAttr, boolean withGroup)
	{
		return (long) sum(diffs(attr, fromAttr, "int", null, null, withGroup));
	}

	public double calDiffFloat(String attr, String fromAttr, boolean withGroup)
	{
		return sum(diffs(attr, fromAttr, "float", null, null, withGroup));
	}

	public double calDiffDate(String attr, String fromAttr, Date endDate, String units, boolean withGroup)
	{
		// endDate is the end only when fromAttr or attr is null; see diffValue.
		return sum(diffs(attr, fromAttr, "date", endDate, units, withGroup));
	}

	public long subDiffMaxMinInt(String attr, String fromAttr, boolean max, boolean withGroup)
	{
		Double r = extreme(diffs(attr, fromAttr, "int", null, null, withGroup), max);
		return r == null ? (max ? Long.MIN_VALUE : Long.MAX_VALUE) : r.longValue();
	}

	public double subDiffMaxMinFloat(String attr, String fromAttr, boolean max, boolean withGroup)
	{
		Double r = extreme(diffs(attr, fromAttr, "float", null, null, withGroup), max);
		return r == null ? (max ? Double.MIN_VALUE : Double.MAX_VALUE) : r.doubleValue();
	}

	public double subDiffMaxMinDate(String attr, String fromAttr, Date endDate, String units, boolean max, boolean withGroup)
	{
		Double r = extreme(diffs(attr, fromAttr, "date", endDate, units, withGroup), max);
		// These sentinels stand for no differences at all.
		return r == null ? (max ? Double.MIN_VALUE : Double.MAX_VALUE) : r.doubleValue();
	}

	public String getDiffSum(String attr, String fromAttr, String type, Date endDate, String units, boolean withGroup)
	{
		units = dateUnits(type, units);
		return format(sum(diffs(attr, fromAttr, type, endDate, units, withGroup)), type, units);
	}

	public String getDiffAvg(String attr, String fromAttr, String type, Date endDate, String units, boolean withGroup)
	{
		units = dateUnits(type, units);
		List<Double> v = diffs(attr, fromAttr, type, endDate, units, withGroup);
		return format(MathUtils.divide(sum(v), v.size()), type, units);
	}

	public String getDiffMax(String attr, String fromAttr, String type, Date endDate, String units, boolean withGroup)
	{
		units = dateUnits(type, units);
		Double r = extreme(diffs(attr, fromAttr, type, endDate, units, withGroup), true);
		// "0" when no item has both values.
		return r == null ? "0" : format(r.doubleValue(), type, units);
	}

	public String getDiffMin(String attr, String fromAttr, String type, Date endDate, String units, boolean withGroup)
	{
		units = dateUnits(type, units);
		Double r = extreme(diffs(attr, fromAttr, type, endDate, units, withGroup), false);
		return r == null ? "0" : format(r.doubleValue(), type, units);
	}

	// ------------------------------------------------------------------ charts

	/** Counts the items per value of the attribute (blank values under the undefined label). */
	public void processChartData(String attr, String undefinedLabel)
	{
		// A TreeMap orders the categories by label, the undefined label included: B, A and a blank
		// with "None" give A=1, B=1, None=1.
		Map<String, Number> counts = count(items, attr, undefinedLabel);
		chartDataset = new ChartDataset<String, Number>();
		chartDataset.setCategory(new ArrayList<String>(counts.keySet()));
		// One unnamed series holding every count.
		chartDataset.addValue("", new ArrayList<Number>(counts.values()));
	}

	/** As processChartData, one series per group-by value. */
	public void processGroupChartData(String attr, String undefinedLabel)
	{
		// With no group attribute this is the same as processChartData.
		chartDataset = seriesBy(groupByAttribute, attr, undefinedLabel);
	}

	/** One series per value of attr1, counting the values of attr2 (only the current group with group). */
	public ChartDataset<String, Number> processDualAttrChartData(String attr1, String attr2, String undefinedLabel, boolean group)
	{
		List<QueryItem> scope = scope(group);
		// The categories are every attr2 label in the scope, sorted. Each series gets one count
		// per category, 0 where it has none, so every value list lines up with the category list.
		Set<String> categories = new TreeSet<String>(count(scope, attr2, undefinedLabel).keySet());
		ChartDataset<String, Number> ds = new ChartDataset<String, Number>();
		ds.setCategory(new ArrayList<String>(categories));
		for (String serie : count(scope, attr1, undefinedLabel).keySet())
		{
			List<QueryItem> part = new ArrayList<QueryItem>();
			for (QueryItem item : scope)
				if (serie.equals(label(item, attr1, undefinedLabel)))
					part.add(item);
			Map<String, Number> c = count(part, attr2, undefinedLabel);
			List<Number> values = new ArrayList<Number>();
			for (String cat : categories)
				values.add(c.containsKey(cat) ? c.get(cat) : Integer.valueOf(0));
			ds.addValue(serie, values);
		}
		return ds;
	}

	private ChartDataset<String, Number> seriesBy(String seriesAttr, String attr, String undefinedLabel)
	{
		if (seriesAttr == null || seriesAttr.length() == 0)
		{
			processChartData(attr, undefinedLabel);
			return chartDataset;
		}
		// Always over all items, not just the current group.
		return processDualAttrChartData(seriesAttr, attr, undefinedLabel, false);
	}

	private static String label(QueryItem item, String attr, String undefinedLabel)
	{
		QueryAttribute qa = item.getOrCreateAttribute(attr);
		return qa.hasValue() ? qa.getFormattedStringValue() : undefinedLabel;
	}

	private static Map<String, Number> count(List<QueryItem> items, String attr, String undefinedLabel)
	{
		Map<String, Number> counts = new TreeMap<String, Number>();
		for (QueryItem item : items)
		{
			String key = label(item, attr, undefinedLabel);
			Number n = counts.get(key);
			counts.put(key, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
		}
		return counts;
	}

	public ChartDataset<String, Number> getChartDataset()
	{
		return chartDataset;
	}

	// ------------------------------------------------------------------ XML

	/**
	 * Writes the results as XML: the request, the offline databases and per item the named
	 * fields (all attributes when none are named), with the related items nested.
	 */
	public void toXml(List<String> fields, OutputStreamWriter out) throws IOException
	{
		// The declared encoding comes from the system data; the writer's own charset is whatever
		// the caller chose.
		out.write("<?xml version=\"1.0\" encoding=\"" + PTUtility.getSystemData().GetJavaStringCharSet() + "\"?>" + PTUtility.Line_Separator);
		writeXml(fields, out);
	}

	private void writeXml(List<String> fields, OutputStreamWriter out) throws IOException
	{
		// Called again for each item's related level, which nests inside its csapi_query_item
		// without a second XML declaration.
		out.write("<csapi_query_data>");
		element(out, "report_name", reportName);
		element(out, "query_name", queryName);
		element(out, "query_string", originalQueryString);
		element(out, "database", database);
		if (offlineDatabases != null)
			for (String db : offlineDatabases)
				element(out, "offline_database", db);
		out.write("<csapi_query_items>");
		for (QueryItem item : items)
		{
			out.write("<csapi_query_item>");
			element(out, "cvid", Integer.toString(item.getCv()));
			element(out, "item_database", item.getDatabase());
			// With no fields, all attributes are written in index order; named fields the item
			// lacks are skipped.
			if (fields == null || fields.isEmpty())
				for (int i = 0; i < item.attributeCount(); i++)
					out.write(item.getAttribute(i).toXml());
			else
				for (String field : fields)
					if (item.getAttribute(field) != null)
						out.write(item.getAttribute(field).toXml());
			if (item.getAssociated() != null)
				item.getAssociated().writeXml(fields, out);
			out.write("</csapi_query_item>");
		}
		out.write("</csapi_query_items></csapi_query_data>" + PTUtility.Line_Separator);
	}

	private static void element(OutputStreamWriter out, String name, String value) throws IOException
	{
		// Values are XML-encoded; null gives an empty element.
		out.write("<" + name + ">" + PTUtility.xmlEncode(value == null ? "" : value, false) + "</" + name + ">");
	}

	// ------------------------------------------------------------------ request properties

	public String getRole() { return role; }
	public void setRole(String role) { this.role = role; }
	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getReportName() { return reportName; }
	public void setReportName(String reportName) { this.reportName = reportName; }
	public String getTopReportName() { return topReportName; }
	public void setTopReportName(String topReportName) { this.topReportName = topReportName; }
	public String getReportFormat() { return reportFormat; }
	public void setReportFormat(String reportFormat) { this.reportFormat = reportFormat; }
	public String getQueryName() { return queryName; }
	public void setQueryName(String queryName) { this.queryName = queryName; }
	public String getOriginalQueryString() { return originalQueryString; }
	public void setOriginalQueryString(String s) { this.originalQueryString = s; }
	public String getQueryString() { return queryString; }
	public void setQueryString(String queryString) { this.queryString = queryString; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public Vector getReportParams() { return reportParams; }
	/**
	 * Stores reportParams; there is no other setter for it.
	 */
	public void retReportParams(Vector reportParams) { this.reportParams = reportParams; }
	public String getIncrementSize() { return incrementSize; }
	public void setIncrementSize(String incrementSize) { this.incrementSize = incrementSize; }
	public String getDatabase() { return database; }
	public void setDatabase(String database) { this.database = database; }
	public void setReportConfigType(int reportConfigType) { this.reportConfigType = reportConfigType; }
	public ConfigFile getConfigFile() { return configFile; }
	public void setConfigFile(ConfigFile configFile) { this.configFile = configFile; }
	public int getQueryObjectType() { return queryObjectType; }
	public void setQueryObjectType(int type) { this.queryObjectType = type; }
	public void setQueryObjectDef(String def) { this.queryObjectDef = def; }
	public int getQueryObjectPos() { return queryObjectPos; }
	public void setQueryObjectPos(int pos) { this.queryObjectPos = pos; }
	public void setGroupByAttribute(String attr) { this.groupByAttribute = attr; }
	public List<String> getReportAttributes() { return reportAttributes; }
	public void setReportAttributes(List<String> attrs) { this.reportAttributes = attrs; }
	public int getQueryError() { return queryError; }
	public void setQueryError(int queryError) { this.queryError = queryError; }
	public String getQueryErrorMessage() { return queryErrorMessage; }
	public void setQueryErrorMessage(String msg) { this.queryErrorMessage = msg; }
	public boolean getMerged() { return merged; }
	public void setMerged(boolean merged) { this.merged = merged; }
	public String getQueriedDatabases() { return queriedDatabases; }
	public void setQueriedDatabases(String dbs) { this.queriedDatabases = dbs; }
	public void setDateLastRun(Date date) { this.dateLastRun = date; }
	public void setOfflineDatabase(List<String> dbs) { this.offlineDatabases = dbs; }
	public int getGroupByIndex() { return groupByIndex; }
	/**
	 * Callers move this to the first item of each group as they render the groups.
	 */
	public void setGroupByIndex(int index) { this.groupByIndex = index; }
	public String getGroupByAttributeValue() { return groupByAttributeValue; }
	public void setGroupByAttributeValue(String attr) { this.groupByAttributeValue = attr; }
	public String getGroupBySortType() { return groupBySortType; }
	public void setGroupBySortType(String type) { this.groupBySortType = type; }
}
