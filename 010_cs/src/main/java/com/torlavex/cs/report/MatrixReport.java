/*
 * Builds a cross-tab of query results. update() files each row/column attribute pair into the
 * MatrixRow whose value matches, creating a row when none does. normalize() then gives every row
 * the same ordered set of columns, inserting empty ones where a row lacks a value, and accumulates
 * per-column totals. Column order comes from this object acting as a Comparator over column value
 * strings, driven by the colSortInfo that setSorting stores. Until setSorting is called, columns
 * sort as plain case-insensitive ascending strings. Rows are sorted by their natural order only
 * while rowSortInfo is empty.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "unused", "rawtypes", "unchecked", "unchecked"})
public class MatrixReport implements Comparator {
    private List<MatrixRow> rowList = new ArrayList<MatrixRow>();
    // Filled only by normalize and keyed by column attribute value. Each entry merges the cvid
    // lists of every row's column with that value.
    private Map<String, MatrixColumnTotal> columnTotals = new HashMap<String, MatrixColumnTotal>();
    private String columnHeader;
    private String rowHeader;

    private String database = "";
    // colSortInfo is read by comparison as three colon-separated parts. An empty rowSortInfo makes
    // the row getters sort rowList.
    private String colSortInfo = "";
    private String rowSortInfo = "";

    // Every row whose value equals the row attribute's value receives the column update, because
    // the loop does not stop at the first match. A new row is created only when no row matched.
    public void update(QueryResultsAttribute rowAttribute, QueryResultsAttribute columnAttribute) {
        boolean hasValue = false;
        for (int i = 0; i < rowList.size(); i++) {
            MatrixRow matrixRow = rowList.get(i);
            if (matrixRow.getAttributeValue().equals(rowAttribute.getValue())) {
                hasValue = true;
                matrixRow.update(columnAttribute);
            }
        }

        if (hasValue) {
            return;
        }

        MatrixRow matrixRow = new MatrixRow(rowAttribute, columnAttribute);
        rowList.add(matrixRow);
    }

    // Sums getSize over all rows, giving 0 when there are none.
    public int getTotal() {
        int rowSize = 0;
        for (int i = 0; i < rowList.size(); i++) {
            MatrixRow row = rowList.get(i);
            rowSize += row.getSize();
        }

        return rowSize;
    }

    // A separator is added only once the buffer is non-empty. So rows giving "1,2", "" and "3"
    // produce "1,2||3", while a leading empty row adds nothing.
    public String getAllCvidsAsString() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < rowList.size(); i++) {
            MatrixRow row = rowList.get(i);
            String cvidList = row.getCvidListAsString();
            if (buffer.length() > 0) {
                buffer.append("|");
            }
            buffer.append(cvidList);
        }

        return buffer.toString();
    }

    /*
     * Ensures that the rows have columns in the desired order and if any are missing
     * empty columns are inserted.  Also updates the total for each column
     */
    public void normalize() {
        // Computed once and already sorted, so every row is aligned to this single order.
        List<String> columnNames = getColumnNames();
        for (int i = 0; i < rowList.size(); i++) {
            MatrixRow row = rowList.get(i);
            List<MatrixColumn> columns = row.getMatrixColumns();
            for (int j = 0; j < columnNames.size(); j++) {
                String columnName = columnNames.get(j);
                boolean existingColumn = false;
                for (int k = 0; k < columns.size(); k++) {
                    MatrixColumn column = columns.get(k);
                    if (column.getAttributeValue().equals(columnName)) {
                        existingColumn = true;
                        // A column found at a different index k is moved to index j, so the row
                        // follows columnNames order.
                        if (k != j) {
                            row.removeColumn(k);
                            row.addColumn(j, column);
                        }

                        // Each row having this column merges its cvid list into the running total
                        // for that value. The put re-stores the same object.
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

                if (!existingColumn) {
                    // The name was collected from some row's column and rows only gain columns
                    // here, so a match exists. The new column copies its attribute name, value and
                    // web type but not its cvids.
                    MatrixColumn existingCol = findColumnWithValue(columnName);
                    MatrixColumn fms = new MatrixColumn(existingCol.getAttributeName(),
                            existingCol.getAttributeValue(),
                            existingCol.getAttributeWebType());
                    row.addColumn(j, fms);
                }
            }
        }

    }

    // Scans rows, then columns, in order and returns the first column with that value, or null.
    private MatrixColumn findColumnWithValue(String colName) {
        for (int i = 0; i < rowList.size(); i++) {
            MatrixRow row = rowList.get(i);
            List<MatrixColumn> columns = row.getMatrixColumns();
            for (int j = 0; j < columns.size(); j++) {
                MatrixColumn column = columns.get(j);
                if (column.getAttributeValue().equals(colName)) {
                    return column;
                }
            }
        }
        return null;
    }

    public List<MatrixRow> getMatrixRows() {
        if (rowSortInfo.length() == 0) {
            // Sorts rowList in place by MatrixRow's natural order, then returns the live list.
            Collections.sort(rowList);
        }
        return rowList;
    }

    public List<String> getRowNames() {
        if (rowSortInfo.length() == 0) {
            Collections.sort(rowList);
        }

        List<String> rowNames = new ArrayList<String>();
        for (int i = 0; i < rowList.size(); i++) {
            rowNames.add(rowList.get(i).getAttributeValue());
        }
        return rowNames;
    }

    public List<String> getColumnNames() {
        // Collects distinct column values in first-seen order, then sorts them with this object's
        // compare.
        List<String> columnNames = new ArrayList<String>();
        for (int i = 0; i < rowList.size(); i++) {
            MatrixRow row = rowList.get(i);
            List<MatrixColumn> columnList = row.getMatrixColumns();
            for (int j = 0; j < columnList.size(); j++) {
                MatrixColumn column = columnList.get(j);
                if (!columnNames.contains(column.getAttributeValue())) {
                    columnNames.add(column.getAttributeValue());
                }
            }
        }

        Collections.sort(columnNames, this);
        return columnNames;
    }

    public MatrixColumnTotal getMatrixColumnTotal(String columnName) {
        // Returns null for a value that normalize never counted.
        return columnTotals.get(columnName);
    }

    public void setColumnHeader(String colHeader) {
        columnHeader = colHeader;
    }

    public String getColumnHeader() {
        return columnHeader;
    }

    public void setRowHeader(String rowHeader) {
        this.rowHeader = rowHeader;
    }

    public String getRowHeader() {
        return rowHeader;
    }

    public void setSorting(QueryResults qrs, String db) {
        database = db;
        colSortInfo = qrs.getColSortInfo();
        rowSortInfo = qrs.getRowSortInfo();
    }

    private int cmp_string(String str1, String str2) {
        return str1.compareToIgnoreCase(str2);
    }

    private int cmp_double(double d1, double d2) {
        if (d1 == d2) {
            return 0;
        }
        if (d1 > d2) {
            return 1;
        }
        if (d2 > d1) {
            return -1;
        }
        return 0;
    }

    // Compares the two values' positions in the named list box for the current database. For
    // example, positions 1 and 4 give -3. Returns 2 when the list box or database is missing, and
    // 0 when either value is not found (negative position).
    private int cmp_listbox(String str1, String str2, String listBoxName) {
        int n1;
        int n2;
        ConfigEntry ce;

        ce = PTUtility.getSystemData().GetListBoxEntry(listBoxName);
        if (ce == null) {
            return 2;
        }

        if (database == null) {
            return 2;
        }

        n1 = ce.GetValuebyString(database, str1);
        n2 = ce.GetValuebyString(database, str2);
        if (n1 < 0 || n2 < 0) {
            return 0;
        } else {
            return n1 - n2;
        }
    }

    public int compare(Object o1, Object o2) {
        // Any non-String argument causes a ClassCastException.
        return comparison((String) o1, (String) o2);
    }

    public boolean equals(Object o) {
        return false;
    }

    public int hashCode() {
        return 0;
    }

    private int comparison(String value1, String value2) {
        int result = 0;

        // determine sort attribute, type, and direction
        String[] tokens = colSortInfo.split(":");
        String listBoxName = "";
        int type = -1;
        boolean ascending = true;
        if (tokens.length == 3) {
            listBoxName = tokens[0];
            type = PTUtility.getSortInt(tokens[1]);
            // Only the exact token "A" means ascending; anything else sorts descending.
            ascending = tokens[2].equals("A");
        }

        // handle empty entries - empty values sort after non-empty ones
        try {
            int len1 = value1.length();
            int len2 = value2.length();

            if (len1 == 0 && len2 == 0) {
                return 0;
            } else if (len1 == 0 && len2 > 0) {
                result = 1;
                return ascending ? result : -result;
            } else if (len1 > 0 && len2 == 0) {
                result = -1;
                return ascending ? result : -result;
            }
        } catch (Exception ex) {
        }

        double d1 = 0;
        double d2 = 0;

        // compare the strings
        switch (type) {
            // Cases 2 to 5 differ only in the two flags passed to parseStrForDouble. A
            // NumberFormatException leaves result at 0, so the pair compares equal.
            case 2:
                try {
                    d1 = PTUtility.parseStrForDouble(value1, false, true);
                    d2 = PTUtility.parseStrForDouble(value2, false, true);
                } catch (NumberFormatException ex) {
                    break;
                }
                result = cmp_double(d1, d2);
                break;
            case 3:
                try {
                    d1 = PTUtility.parseStrForDouble(value1, false, false);
                    d2 = PTUtility.parseStrForDouble(value2, false, false);
                } catch (NumberFormatException ex) {
                    break;
                }
                result = cmp_double(d1, d2);
                break;
            case 4:
                try {
                    d1 = PTUtility.parseStrForDouble(value1, true, true);
                    d2 = PTUtility.parseStrForDouble(value2, true, true);
                } catch (NumberFormatException ex) {
                    break;
                }
                result = cmp_double(d1, d2);
                break;
            case 5:
                try {
                    d1 = PTUtility.parseStrForDouble(value1, true, false);
                    d2 = PTUtility.parseStrForDouble(value2, true, false);
                } catch (NumberFormatException ex) {
                    break;
                }
                result = cmp_double(d1, d2);
                break;
            case 1:
                result = cmp_listbox(value1, value2, listBoxName);
                break;
            // Case 6 has no statements and falls through to case 8's Double.valueOf parse.
            case 6:

            case 8:
                try {
                    d1 = Double.valueOf(value1).doubleValue();
                    d2 = Double.valueOf(value2).doubleValue();
                } catch (NumberFormatException ex) {
                    break;
                }
                result = cmp_double(d1, d2);
                break;
            case 0:
            default: // default is plain string sort
                result = cmp_string(value1, value2);
                break;
        }

        // Direction is applied last; for example, a string result of -1 becomes 1 when descending.
        return ascending ? result : -result;
    }
}
