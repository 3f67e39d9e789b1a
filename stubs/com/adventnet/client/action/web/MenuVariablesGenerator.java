/*
 * Stand-in for the maker's web-client view framework: the menu items (actions) that a view's column
 * can link to, from the tables WebMenuItem (the item's link and target) and ACParams (the parameters
 * the link takes from the row).
 */
package com.adventnet.client.action.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class MenuVariablesGenerator {

    /** The menu item of that name with its parameters. */
    public static DataObject getCompleteMenuItemData(String menuItemName) throws Exception {
        DataObject item = DataAccess.get("WebMenuItem", new Criteria(Column.getColumn("WebMenuItem", "MENUITEMID"), menuItemName, QueryConstants.EQUAL));
        item.merge(DataAccess.get("ACParams", new Criteria(Column.getColumn("ACParams", "MENUITEMID"), menuItemName, QueryConstants.EQUAL)));
        return item;
    }
}
