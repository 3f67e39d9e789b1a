/*
 * Stand-in for the maker's web-client view framework: the number by which its configuration tables (ACTableColumns,
 * ACTableViewConfig) name a view, kept in ViewConfiguration (VIEWNAME_NO with the view's VIEWNAME).
 */
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class WebViewAPI {

    /** The view's number; null for a view with no configuration row. */
    public static Long getViewNameNo(String viewName) throws Exception {
        DataObject view = DataAccess.get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL));
        return view.containsTable("ViewConfiguration") ? (Long) view.getFirstValue("ViewConfiguration", "VIEWNAME_NO") : null;
    }

    /** The name of the view with the number; null for none. */
    public static String getViewName(Long viewNameNo) throws Exception {
        DataObject view = DataAccess.get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"), viewNameNo, QueryConstants.EQUAL));
        return view.containsTable("ViewConfiguration") ? (String) view.getFirstValue("ViewConfiguration", "VIEWNAME") : null;
    }
}
