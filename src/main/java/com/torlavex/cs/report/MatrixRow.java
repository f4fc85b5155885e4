/*
 * Groups query results that share one row attribute value into a row of a matrix whose columns are
 * keyed by the column attribute's value. The constructor copies the row attribute's name, value
 * and web type. It then passes the first column attribute to update, which either merges it into a
 * column with an equal value or appends a new column. Each update also records the attribute's
 * cvid. Rows sort by attribute value.
 */
package com.torlavex.cs.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatrixRow implements Comparable<MatrixRow> {
    private String attributeName;
    private String attributeValue;
    private String attributeWebType;
    private List<MatrixColumn> columnList = new ArrayList<>();
    /**
     * One cvid string per matched column in each update call, so getSize counts contributions, not
     * distinct columns.
     */
    private List<String> allCvids = new ArrayList<>();

    public MatrixRow(QueryResultsAttribute rowAttribute, QueryResultsAttribute columnAttribute)
    {
        attributeName = rowAttribute.getName();
        attributeValue = rowAttribute.getValue();
        attributeWebType = rowAttribute.getWebType();
        update(columnAttribute);
    }

    public int getSize()
    {
        return allCvids.size();
    }

    /**
     * Joins cvids with "|" and adds no trailing separator. For example, cvids 12 and 34 give
     * "12|34", and an empty row gives "".
     */
    public String getCvidListAsString()
    {
        StringBuilder cvidListBuffer = new StringBuilder(allCvids.size() * 7);
        int numOfCvids = allCvids.size();
        for (int cvidIndex = 0; cvidIndex < numOfCvids; cvidIndex++)
        {
            String currentCvid = allCvids.get(cvidIndex);
            cvidListBuffer.append(currentCvid);
            if (cvidIndex + 1 < numOfCvids)
                cvidListBuffer.append("|");
        }

        return cvidListBuffer.toString();
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public String getAttributeValue()
    {
        return attributeValue;
    }

    /**
     * Columns match on exact, case-sensitive value equality. Every matching column is updated and
     * adds the cvid. A new column is created only when none matches.
     */
    public void update(QueryResultsAttribute columnAttribute)
    {
        boolean found = false;
        for (int columnIndex = 0; columnIndex < columnList.size(); columnIndex++)
        {
            MatrixColumn currentColumn = columnList.get(columnIndex);
            if (currentColumn.getAttributeValue().equals(columnAttribute.getValue()))
            {
                found = true;
                currentColumn.update(columnAttribute);
                allCvids.add(String.valueOf(columnAttribute.getCvid()));
            }
        }
        if (!found)
        {
            MatrixColumn newColumn = new MatrixColumn(columnAttribute);
            columnList.add(newColumn);
            allCvids.add(String.valueOf(columnAttribute.getCvid()));
        }
    }

    public void addColumn(MatrixColumn matrixColumn)
    {
        columnList.add(matrixColumn);
    }

    public String getAttributeWebType()
    {
        return attributeWebType;
    }

    @Override
    public int compareTo(MatrixRow other)
    {
        String otherAttributeValue = other.getAttributeValue();
        return attributeValue.compareTo(otherAttributeValue);
    }

    /**
     * Sorts the stored list in place by MatrixColumn's natural order and returns that same list.
     */
    public List<MatrixColumn> getMatrixColumns()
    {
        Collections.sort(columnList);
        return columnList;
    }
}
