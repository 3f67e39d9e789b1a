package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

/** The self-service portal's external widgets (ExternalWidgetDetail: EXTWIDGETID, WIDGETNAME, VIEWNAME, URLINFO). */
public class SelfServiceUtil {
    private static final SelfServiceUtil INSTANCE = new SelfServiceUtil();

    public static SelfServiceUtil getInstance() {
        return INSTANCE;
    }

    /** The portal's widgets, read afresh (no cache is kept). */
    public DataObject getSSPDataObjectFromCache() throws Exception {
        return DataAccess.get("ExternalWidgetDetail", (Criteria) null);
    }

    /** {"name": the widget's name} of the widget, {} when no widget has that id. */
    public JSONObject fetchWidgetName(Long widgetId) throws Exception {
        DataObject dobj = DataAccess.get("ExternalWidgetDetail", new Criteria(Column.getColumn("ExternalWidgetDetail", "EXTWIDGETID"), widgetId, 0));
        JSONObject result = new JSONObject();
        if (dobj.containsTable("ExternalWidgetDetail")) {
            Row row = dobj.getFirstRow("ExternalWidgetDetail");
            result.put("name", row.get("WIDGETNAME"));
        }
        return result;
    }
}
