package com.torlavex.cs.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The total of one matrix column over all rows: the cvids of its cells.
 */
public class MatrixColumnTotal {
    private List<String> cvidList = new ArrayList<>();

    public MatrixColumnTotal(List<String> cvids)
    {
        update(cvids);
    }

    public void update(List<String> cvids)
    {
        cvidList.addAll(cvids);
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
}
