/*
 * Stand-in for the maker's web-client view framework: table view helpers.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class TableUtil {

    /**
     * The view's spot search: for each column whose alias a request parameter SEARCH_<alias> names
     * with a value, the column contains that value (case-insensitive); added to the criteria with AND. Empty slots are passed over.
     * The search kept in the view's state is searched the same way: SEARCH_COLUMN names columns (by alias or
     * Table.COLUMN, separated by commas) and SEARCH_VALUE their values, in that order (separated by "#$#").
     */
    public static Criteria spotSearchCriteria(ViewContext viewCtx, Column[] columns, Criteria criteria) {
        Object storedColumns = viewCtx.getStateParameter("SEARCH_COLUMN");
        Object storedValues = viewCtx.getStateParameter("SEARCH_VALUE");
        String[] names = storedColumns == null || storedValues == null ? new String[0] : storedColumns.toString().split(",");
        String[] values = storedValues == null ? new String[0] : storedValues.toString().split("#\\$#");
        for (Column c : columns) {
            if (c == null) {
                continue;
            }
            String alias = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
            String value = viewCtx.getRequest().getParameter("SEARCH_" + alias);
            for (int i = 0; value == null && i < names.length && i < values.length; i++) {
                String name = names[i].trim();
                if (name.equalsIgnoreCase(alias) || name.equalsIgnoreCase(c.getTableAlias() + "." + c.getColumnName())) {
                    value = values[i];
                }
            }
            if (value == null || value.isEmpty() || c.getFunctionName() != null) {
                continue;
            }
            Criteria search = new Criteria(Column.getColumn(c.getTableAlias(), c.getColumnName()), "*" + value + "*", QueryConstants.LIKE, false);
            criteria = criteria == null ? search : criteria.and(search);
        }
        return criteria;
    }

    /**
     * A search text made safe for a criteria's comparison: the stand-in data layer escapes a LIKE's
     * wildcards itself when it writes the SQL (RelationalAPI), so the text goes on as it is.
     */
    public static String escapeSpecialCharacters(String text) {
        return text;
    }
}
