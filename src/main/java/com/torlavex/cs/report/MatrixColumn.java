package com.torlavex.cs.report;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell of a report matrix row: a column attribute value and the cvids counted in it.
 */
public class MatrixColumn implements Comparable<MatrixColumn> {
    private String attributeName;
    private String attributeValue;
    private String attributeWebType;
    private List<String> cvidList = new ArrayList<>();

    public MatrixColumn(QueryResultsAttribute columnAttribute)
    {
        this(columnAttribute.getName(), columnAttribute.getValue(), columnAttribute.getWebType());
        update(columnAttribute);
    }

    /** An empty cell, filling a column this row has no items for. */
    public MatrixColumn(String attributeName, String attributeValue, String attributeWebType)
    {
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.attributeWebType = attributeWebType;
    }

    public void update(QueryResultsAttribute columnAttribute)
    {
        cvidList.add(String.valueOf(columnAttribute.getCvid()));
    }

    public int getSize()
    {
        return cvidList.size();
    }

    /** The cvids joined with "|". */
    public String getCvidListAsString()
    {
        return String.join("|", cvidList);
    }

    public List<String> getCvidList()
    {
        return cvidList;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public String getAttributeValue()
    {
        return attributeValue;
    }

    public String getAttributeWebType()
    {
        return attributeWebType;
    }

    @Override
    public int compareTo(MatrixColumn other)
    {
        return attributeValue.compareTo(other.getAttributeValue());
    }
}
