package com.torlavex.cs.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups query results into a grid: one row per distinct row attribute value, with columns in each
 * row keyed by column attribute value.
 */
public class MatrixReport {

	private List<MatrixRow> rowList;
	private Map<String, MatrixColumnTotal> columnTotals;
	
	public MatrixReport() {
		rowList = new ArrayList<MatrixRow>();
		columnTotals = new HashMap<String, MatrixColumnTotal>();
	}
	
	public void update(QueryResultsAttribute rowAttr, QueryResultsAttribute colAttr) {
		//See if we should make a new row
		boolean newRow = true;
		for (int i=0; i < rowList.size(); i++) {
			MatrixRow tmp = rowList.get(i);
			// Every row with a matching value is updated, not only the first one.
			if (tmp.getAttributeValue().equals(rowAttr.getValue())) {
				newRow = false;
				//If we won't create a new one, add the cvid to the old one
				tmp.update(colAttr);
			}
		}
		
		if (newRow) {
			//We are making a new row
			MatrixRow row = new MatrixRow(rowAttr, colAttr);
			rowList.add(row);
		}
	}
	
	public int getTotal() {
		int i = 0;
		for (int j=0; j < rowList.size(); j++) {
			MatrixRow row = rowList.get(j);
			i += row.getSize();
		}
		return i;
	}
	
	public String getAllCvidsAsString() {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < rowList.size(); i++) {
			MatrixRow row = rowList.get(i);
			String rowStr = row.getCvidListAsString();
			if (sb.length() > 0) {
				// Row strings are joined with "|"; for example, rows "A" and "B" give "A|B".
				sb.append("|");
			}
			sb.append(rowStr);
		}
		
		return sb.toString();
	}
	
	/**
	 * Goes through each row and make sure they have every column, and creates a total
	 * for every column.
	 */
	public void normalize() {
		// columnTotals is never cleared, so each call adds to the totals built by earlier calls.
		List<String> columnNames = getColumnNames();
		for (int i=0; i < rowList.size(); i++) {
			MatrixRow row = rowList.get(i);
			List<MatrixColumn> columns = row.getMatrixColumns();
			//for each column name
			for (int j=0; j < columnNames.size(); j++) {
				String columnName = columnNames.get(j);
				boolean foundColumn = false;
				//for each actual column (in this row)
				for (int k=0; k < columns.size(); k++) {
					MatrixColumn column = columns.get(k);
					//if they're the same
					if (column.getAttributeValue().equals(columnName)) {
						//we already have this column
						foundColumn = true;
					
						//add this to the column total
						if (columnTotals.containsKey(column.getAttributeValue())) {
							MatrixColumnTotal total = columnTotals.get(column.getAttributeValue());
							total.update(column.getCvidList());
							columnTotals.put(column.getAttributeValue(), total);
						} else {
							MatrixColumnTotal total = new MatrixColumnTotal(column.getCvidList());
							columnTotals.put(column.getAttributeValue(), total);
						}
					}
				}
				
				//did not find the column in this row, make one
				if (!foundColumn) {
					// Every name came from getColumnNames, so some row holds this column. The
					// filler column is built from its name, value and web type only.
					MatrixColumn newColumn = findColumnWithValue(columnName);
					row.addColumn(new MatrixColumn(newColumn.getAttributeName(), newColumn.getAttributeValue(), newColumn.getAttributeWebType()));
				}
			}
		}
	}
	
	private MatrixColumn findColumnWithValue(String columnName) {
		MatrixColumn c = null;
		for (int i=0; i < rowList.size(); i++) {
			MatrixRow row = rowList.get(i);
			List<MatrixColumn> columns = row.getMatrixColumns();
			for (int j=0; j < columns.size(); j++) {
				MatrixColumn column = columns.get(j);
				if (column.getAttributeValue().equals(columnName)) {
					return column;
				}
			}
		}
		return c;
	}
	
	public List<MatrixRow> getMatrixRows() {
		// Sorts rowList in place by MatrixRow's natural order and returns the internal list
		// itself.
		Collections.sort(rowList);
		return rowList;
	}
	
	public List<String> getRowNames() {
		Collections.sort(rowList);
		List<String> rowNames = new ArrayList<String>();
		for (int i=0; i < rowList.size(); i++) {
			MatrixRow row = rowList.get(i);
			rowNames.add(row.getAttributeValue());
		}
		return rowNames;
	}
	
	public List<String> getColumnNames() {
		Collections.sort(rowList);
		List<String> columnNames = new ArrayList<String>();
		for (int i=0; i < rowList.size(); i++) {
			MatrixRow row = rowList.get(i);
			List<MatrixColumn> columns = row.getMatrixColumns();
			for (int j=0; j < columns.size(); j++) {
				MatrixColumn column = columns.get(j);
				// Column names come in first-seen order across the sorted rows, without
				// duplicates.
				if (!columnNames.contains(column.getAttributeValue())) {
					columnNames.add(column.getAttributeValue());
				}
			}
		}
		return columnNames;
	}
	
	public MatrixColumnTotal getMatrixColumnTotal(String columnName) {
		// Returns null for a name that has no total, for example before normalize has run.
		return columnTotals.get(columnName);
	}
	
}
