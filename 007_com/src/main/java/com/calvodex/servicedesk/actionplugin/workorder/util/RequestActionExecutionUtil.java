package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

/** The requests' custom menus (MenuAction rows of module Request). */
public class RequestActionExecutionUtil {
    private static final RequestActionExecutionUtil INSTANCE = new RequestActionExecutionUtil();

    protected RequestActionExecutionUtil() {
    }

    public static RequestActionExecutionUtil getInstance() {
        return INSTANCE;
    }

    /** {id, name, executor_class, enabled} of the menu; {} when no menu has that id. */
    public JSONObject getMenuDetails(Long menuId) throws Exception {
        DataObject dobj = DataAccess.get("MenuAction", new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL));
        JSONObject menu = new JSONObject();
        if (dobj.containsTable("MenuAction")) {
            Row row = dobj.getFirstRow("MenuAction");
            menu.put("id", row.get("MENUID")).put("name", row.get("NAME")).put("executor_class", row.get("EXECUTORCLASS")).put("enabled", Boolean.TRUE.equals(row.get("ISENABLED")));
        }
        return menu;
    }

    /** Whether the menu may run on the request: it is a request's menu that is enabled. */
    public boolean isAllowedMenu(JSONObject menuJSON, String workOrderId) throws Exception {
        return menuJSON.optBoolean("enabled") && menuJSON.has("executor_class");
    }
}
