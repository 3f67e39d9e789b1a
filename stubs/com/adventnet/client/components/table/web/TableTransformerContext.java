/*
 * Stand-in for the maker's web-client view framework: the transformer context of a table view's
 * column, which also knows the column's SQL type.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.JDBCType;
import java.util.HashMap;

public class TableTransformerContext extends DefaultTransformerContext {

    private final int sqlType;

    public TableTransformerContext(ViewContext viewContext, DataObject columnConfiguration, Row columnConfigRow, HashMap rendererConfigProps, int sqlType) {
        super(viewContext, columnConfiguration, columnConfigRow, rendererConfigProps);
        this.sqlType = sqlType;
    }

    /** The column's java.sql.Types name, e.g. BIGINT, VARCHAR, TIMESTAMP. */
    public String getSQLDataType() {
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }
}
