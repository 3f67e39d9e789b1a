/*
 * Reads AI modules as ZiaPredictionModule beans through one lazily created shared instance. Both
 * public lookups build a Criteria and hand it to the private getModule(Criteria), which joins the
 * mapping table to the predictions table, reads every matching row and keeps one. It prefers the
 * row of the portal held in MDHThreadLocal. The chosen row is copied into a new bean whose "id",
 * name, action, enabled flag and portal ZiaPredictionModule's getters read back.
 * isZiaActionEnabled turns a missing module into false.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.Iterator;

/**
 * The AI modules: a prediction (ZIA_PREDICTIONS' internal name, the action) as set for a module (the module's entity
 * id) of a portal, a row of Zia_Module_Prediction_Mapping whose id is the AI module's id.
 */
public class AIModuleDAO {

    private static final String MAPPING = "Zia_Module_Prediction_Mapping";
    private static final String PREDICTIONS = "ZIA_PREDICTIONS";
    private static AIModuleDAO instance = null;

    /**
     * Synchronized so two threads calling this first cannot each create an instance.
     */
    public static synchronized AIModuleDAO getInstance() {
        if (instance == null) {
            instance = new AIModuleDAO();
        }
        return instance;
    }

    /** The AI module of the id; null when none. */
    public ZiaPredictionModule getModule(Long id) throws Exception {
        return getModule(new Criteria(Column.getColumn(MAPPING, "ID"), id, QueryConstants.EQUAL));
    }

    /** The module's prediction (e.g. "request", "approvalprediction") of the current portal, else of all; null when none. */
    public ZiaPredictionModule getModule(String module, String action) throws Exception {
        Long moduleId = SDModuleUtil.getEntityID(module);
        // A module name SDModuleUtil does not know gives null at once, with no query run.
        if (moduleId == null) {
            return null;
        }
        // The INTERNALNAME criterion is on the predictions table; it can filter only because the
        // private getModule joins that table in.
        Criteria criteria = new Criteria(Column.getColumn(PREDICTIONS, "INTERNALNAME"), action, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(MAPPING, "MODULEID"), moduleId, QueryConstants.EQUAL));
        return getModule(criteria);
    }

    /** Whether the module's prediction is on; false when it isn't set. */
    public Boolean isZiaActionEnabled(String module, String action) throws Exception {
        ZiaPredictionModule aiModule = getModule(module, action);
        // The && short-circuits on a missing module, so the boxed result is never null.
        return aiModule != null && aiModule.getActionEnabled();
    }

    private ZiaPredictionModule getModule(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(MAPPING));
        for (String column : new String[]{"ID", "MODULEID", "PREDICTIONID", "HELPDESKID", "ENABLED"}) {
            query.addSelectColumn(Column.getColumn(MAPPING, column));
        }
        query.addSelectColumn(Column.getColumn(PREDICTIONS, "ID"));
        query.addSelectColumn(Column.getColumn(PREDICTIONS, "INTERNALNAME"));
        // Inner join, so a mapping row whose PREDICTIONID matches no prediction is never read.
        query.addJoin(new Join(MAPPING, PREDICTIONS, new String[]{"PREDICTIONID"}, new String[]{"ID"}, QueryConstants.INNER_JOIN));
        query.setCriteria(criteria);
        DataObject dataObject = ResourcesUtil.getInstance().get(query);
        Long portal = MDHThreadLocal.getHelpdesk();
        Row found = null;
        Iterator<Row> rows = dataObject.getRows(MAPPING);
        while (rows.hasNext()) {
            Row row = rows.next();
            Object helpdesk = row.get("HELPDESKID");
            // The first row is kept, then replaced by any later row of the current portal, so the
            // last portal match wins. Example: rows A (HELPDESKID null) then B (HELPDESKID 7);
            // with portal 7, B is returned; with portal 9 or no portal, A is returned, whatever
            // portal A belongs to.
            if (found == null || (portal != null && portal.equals(helpdesk))) {
                found = row;
            }
        }
        if (found == null) {
            return null;
        }
        // The prediction row is taken from the same DataObject by the chosen row's PREDICTIONID;
        // the inner join guarantees such a row is present.
        Row prediction = dataObject.getRow(PREDICTIONS, new Criteria(Column.getColumn(PREDICTIONS, "ID"), found.get("PREDICTIONID"), QueryConstants.EQUAL));
        ZiaPredictionModule aiModule = new ZiaPredictionModule();
        // Stored under "id", which ZiaPredictionModule.getId reads before falling back to the
        // entity id.
        aiModule.put("id", found.get("ID"));
        Long moduleId = (Long) found.get("MODULEID");
        aiModule.put(ZiaPredictionModule.NAME, moduleId == null ? null : SDModuleUtil.getEntityNameFromDB(moduleId));
        aiModule.put(ZiaPredictionModule.ACTION, prediction.get("INTERNALNAME"));
        // A null or false ENABLED column both become false.
        aiModule.put(ZiaPredictionModule.ACTION_ENABLED, Boolean.TRUE.equals(found.get("ENABLED")));
        // A null HELPDESKID is stored as is, so getPortalId returns null for a row set for every
        // portal.
        aiModule.put(ZiaPredictionModule.PORTAL_ID, found.get("HELPDESKID"));
        return aiModule;
    }
}
