/*
 * Stand-in for the maker's web-client view framework (com.adventnet.client.view.web.WebViewAPI): a
 * view's number and name (ViewConfiguration's VIEWNAME_NO and VIEWNAME).
 */
package com.adventnet.client.view.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class WebViewAPI {

    /** The view's number, or null for a view that is not configured. */
    public static Long getViewNameNo(String viewName) throws Exception {
        DataObject d = DataAccess.get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL));
        return d.containsTable("ViewConfiguration") ? (Long) d.getFirstValue("ViewConfiguration", "VIEWNAME_NO") : null;
    }

    /** The view's name, or null for a number that is no view. */
    public static String getViewName(Long viewNameNo) throws Exception {
        DataObject d = DataAccess.get("ViewConfiguration", new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME_NO"), viewNameNo, QueryConstants.EQUAL));
        return d.containsTable("ViewConfiguration") ? (String) d.getFirstValue("ViewConfiguration", "VIEWNAME") : null;
    }
}
