/*
 * Stand-in for the outside OSLC library's OslcToSynergyQueryGenerator: turns a parsed oslc.where
 * tree into the engine's query language (attr op value terms joined with "and"/"or"); the
 * converter maps property names and may handle special properties itself.
 */
package com.ibm.rational.oslc2.utils;

import com.ibm.rational.oslc2.queryparser.QueryBuilder;
import com.ibm.rational.oslc2.queryparser.QueryNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OslcToSynergyQueryGenerator
{
	public static String generate(QueryNode node, OslcToSynergyQueryConverter converter) {
		return converter.visit(node).toString();
	}

	public abstract static class OslcToSynergyQueryConverter
	{
		/** The engine's date literal format. */
		private static final String DATE_FORMAT = "MM/dd/yyyy H:mm:s";

		protected abstract boolean isDateAttribute(String attrName);

		protected abstract String renamePropertyForSynergy(String propName);

		QueryBuilder visit(QueryNode node) {
			DefaultQueryBuilder b = new DefaultQueryBuilder();
			if (node instanceof QueryNode.And) {
				boolean first = true;
				for (QueryNode term : ((QueryNode.And) node).terms) {
					QueryBuilder t = visit(term);
					if (t.toString().length() == 0) {
						continue;
					}
					if (!first) {
						b.append(" and ");
					}
					first = false;
					b.append(t);
				}
			} else if (node instanceof QueryNode.In) {
				QueryNode.In in = (QueryNode.In) node;
				b.append("(");
				boolean first = true;
				for (Object value : in.values) {
					if (!first) {
						b.append(" or ");
					}
					first = false;
					b.append(visitComparison(in.property, "=", value));
				}
				b.append(")");
			} else {
				QueryNode.Comparison c = (QueryNode.Comparison) node;
				b.append(visitComparison(c.property, c.operator, c.value));
			}
			return b;
		}

		/** attr op literal, with the attribute renamed for the engine. */
		public QueryBuilder visitComparison(String attrName, String opStr, Object value) {
			String attr = renamePropertyForSynergy(attrName);
			DefaultQueryBuilder b = new DefaultQueryBuilder();
			b.append(attr).append(opStr);
			if (value instanceof Date) {
				b.append("time('" + new SimpleDateFormat(DATE_FORMAT).format((Date) value) + "')");
			} else if (value instanceof String && isDateAttribute(attr) && DateUtils.fromAnyXsdDateOrTime((String) value) != null) {
				b.append("time('" + new SimpleDateFormat(DATE_FORMAT).format(DateUtils.fromAnyXsdDateOrTime((String) value)) + "')");
			} else if (value instanceof Boolean) {
				b.append(((Boolean) value).booleanValue() ? "TRUE" : "FALSE");
			} else if (value instanceof Number) {
				b.append(value.toString());
			} else {
				String s = String.valueOf(value);
				b.append(s.indexOf('"') >= 0 ? "'" + s + "'" : "\"" + s + "\"");
			}
			return b;
		}
	}
}
