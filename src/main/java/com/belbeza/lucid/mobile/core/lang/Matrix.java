/*
 * Sparse table of integer counts keyed by a row and a column, stored as a map from each row to its
 * own map of column values. A cell that was never set reads as 0, and put creates a row's inner
 * map on first use. increment and decrement read through get and write back through put, and
 * decrement never goes below 0. Rows can also be listed in order of their value in one column.
 */
package com.belbeza.lucid.mobile.core.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Matrix<ROW, COL>
{
    // private field
    private Map<ROW, Map<COL, Integer>> rowMap = new HashMap<ROW, Map<COL, Integer>>();

    public void clear()
    {
        // Clear each of the values
        final List<ROW> rows = new ArrayList<ROW>(rowMap.keySet());
        for (ROW row : rows) {
            // Each inner map is emptied before the outer map is cleared.
            rowMap.get(row).clear();
        }

        rowMap.clear();
    }

    public int decrement(ROW row, COL col)
    {
        int value = get(row, col);

        // Update the value
        if (value >= 1) {
            value--;
        }
        put(row, col, value);

        // return the value
        return value;
    }

    public int get(ROW row, COL col)
    {
        if (rowMap.containsKey(row)) {
            Map<COL, Integer> colMap = rowMap.get(row);
            if (colMap.containsKey(col)) {
                // An explicitly stored cell returns its value; a missing row or column falls
                // through to 0.
                return colMap.get(col);
            }
        }
        return 0;
    }

    public int increment(ROW row, COL col)
    {
        int value = get(row, col);

        // Update the value
        value++;
        // A missing cell counts from 0, so its first increment stores and returns 1.
        put(row, col, value);

        // return the value
        return value;
    }

    public void remove(ROW row, COL col)
    {
        if (rowMap.containsKey(row)) {
            Map<COL, Integer> colMap = rowMap.get(row);
            // The row's inner map is kept even when it becomes empty, so size still counts that
            // row.
            colMap.remove(col);
        }
    }

    public void removeCol(COL col)
    {
        for(ROW row : rowMap.keySet()) {
            Map<COL, Integer> colMap = rowMap.get(row);

            if (colMap.containsKey(col)) {
                // Rows are kept even when this removes their last column.
                colMap.remove(col);
            }
        }
    }

    public void removeRow(ROW row)
    {
        if (rowMap.containsKey(row)) {
            rowMap.get(row).clear();
            // The inner map is emptied and then the row is removed, so size drops by one.
            rowMap.remove(row);
        }
    }

    public void put(ROW row, COL col, int value)
    {
        if (!rowMap.containsKey(row)) {
            // Creates a row's inner map when the row is first written to.
            rowMap.put(row, new HashMap<COL, Integer>());
        }

        // Update the map value
        final Map<COL, Integer> colMap = rowMap.get(row);
        colMap.put(col, value);
    }

    /**
     * Returns the rows sorted ascending by their value in the given column.
     */
    public List<ROW> getRowsSortedByCol(final COL col)
    {
        final List<ROW> sortedRows = new ArrayList<ROW>(rowMap.keySet());
        // Missing cells compare as 0: with values a=3, b unset and c=1 in the column, the order is
        // b, c, a. The sort is stable, so rows with equal values keep the order of the HashMap key
        // set, which HashMap does not define.
        Collections.sort(sortedRows, new Comparator<ROW>() {
            @Override
            public int compare(ROW row1, ROW row2) {
                Integer val1 = get(row1, col);
                Integer val2 = get(row2, col);

                return val1.compareTo(val2);
            }
        });

        return sortedRows;
    }

    public int size()
    {
        // Counts rows only, including rows left empty by remove or removeCol.
        return rowMap.size();
    }
}
