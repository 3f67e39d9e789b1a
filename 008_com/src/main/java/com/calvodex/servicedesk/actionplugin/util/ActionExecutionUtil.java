package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The custom menus of a module (MenuAction: MENUID, NAME, MODULE, TEMPLATEID, ISENABLED, EXECUTORCLASS) and the
 * running of one: its class (an ActionInterface) is run on the item the menu was chosen for.
 */
public class ActionExecutionUtil {
    private static final ActionExecutionUtil INSTANCE = new ActionExecutionUtil();

    public static ActionExecutionUtil getInstance() {
        return INSTANCE;
    }

    /** The module's enabled menus, by id, for the template of additionalProps' TEMPLATEID (a menu without a template serves all). */
    public JSONObject getAllowedMenus(String module, HashMap additionalProps) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MenuAction", "MODULE"), module, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MenuAction", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        JSONObject menus = new JSONObject();
        Object templateId = additionalProps.get("TEMPLATEID");
        Iterator rows = DataAccess.get("MenuAction", criteria).getRows("MenuAction");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object menuTemplate = row.get("TEMPLATEID");
            if (menuTemplate == null || menuTemplate.equals(templateId)) {
                menus.put(row.get("MENUID").toString(), row.get("NAME"));
            }
        }
        return menus;
    }

    /** Runs the menu's class on menuJSON's item (module, itemid); its answer carries result and message. */
    public JSONObject invokeAction(JSONObject menuJSON) throws Exception {
        HashMap additionalProps = new HashMap();
        additionalProps.put("MENUID", menuJSON.get("id"));
        JSONObject data = new JSONObject().put("id", menuJSON.get("itemid")).put("module", menuJSON.getString("module"));
        ExternalActionExecutorData executorData = new ExternalActionExecutorData(additionalProps, data, null, null, null);
        executorData.actionName = menuJSON.optString("name");
        executorData.executorClass = menuJSON.getString("executor_class");
        executorData.module = menuJSON.getString("module");
        ActionInterface action = (ActionInterface) Class.forName(executorData.executorClass).getDeclaredConstructor().newInstance();
        return action.execute(executorData);
    }
}
