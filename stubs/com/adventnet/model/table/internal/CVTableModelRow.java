/*
 * Stand-in for the maker's view framework table model: one row of a CVTableModelImpl.
 */
package com.adventnet.model.table.internal;

import java.util.List;

public class CVTableModelRow {

    private final List<Object> rowContents;

    public CVTableModelRow(List<Object> rowContents) {
        this.rowContents = rowContents;
    }

    /** The row's values, in column order; setting one changes the model. */
    public List<Object> getRowContents() {
        return rowContents;
    }
}
