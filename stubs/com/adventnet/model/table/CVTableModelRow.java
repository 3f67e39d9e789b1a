/*
 * Stand-in for the maker's view framework table model: one row of a CVTableModelImpl.
 */
package com.adventnet.model.table;

import java.util.List;

public class CVTableModelRow {

    private final List<Object> rowContents;

    CVTableModelRow(List<Object> rowContents) {
        this.rowContents = rowContents;
    }

    /** The row's values, in column order; setting one changes the model. */
    public List<Object> getRowContents() {
        return rowContents;
    }
}
