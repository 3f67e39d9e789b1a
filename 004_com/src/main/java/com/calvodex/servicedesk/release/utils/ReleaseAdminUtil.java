package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The release module's settings: its stages in their order (ReleaseStage), each stage's statuses (ReleaseStatus) and
 * what each release role may do in each stage (ReleaseRolePermission).
 */
public class ReleaseAdminUtil {

    private static ReleaseAdminUtil instance = null;

    /** The stages of a release that the code names, by internal name. */
    public enum ReleaseStages {
        SUBMISSION("submission"), CLOSE("close");

        private final String internalName;

        ReleaseStages(String internalName) {
            this.internalName = internalName;
        }

        public String getInternalName() {
            return internalName;
        }
    }

    /** The roles a user holds in a release, by internal name. */
    public enum ReleaseRoles {
        RELEASE_MANAGER("release_manager"), RELEASE_ENGINEER("release_engineer");

        private final String internalName;

        ReleaseRoles(String internalName) {
            this.internalName = internalName;
        }

        public String getInternalName() {
            return internalName;
        }
    }

    public static synchronized ReleaseAdminUtil getInstance() {
        if (instance == null) {
            instance = new ReleaseAdminUtil();
        }
        return instance;
    }

    /** The stages in their order, each {"id", "name", "internal_name"}; cached until ReleaseStage changes. */
    public JSONArray getAllReleaseStageDataFromCache() throws Exception {
        JSONArray stages = (JSONArray) CacheUtil.getFromCache("RELEASE_STAGES");
        if (stages == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseStage"));
            query.addSelectColumn(Column.getColumn("ReleaseStage", "STAGEID"));
            query.addSelectColumn(Column.getColumn("ReleaseStage", "NAME"));
            query.addSelectColumn(Column.getColumn("ReleaseStage", "INTERNALNAME"));
            query.addSelectColumn(Column.getColumn("ReleaseStage", "STAGEORDER"));
            query.addSortColumn(new SortColumn(Column.getColumn("ReleaseStage", "STAGEORDER"), true));
            DataObject stageDO = ResourcesUtil.getInstance().get(query);
            stages = new JSONArray();
            Iterator<Row> rows = stageDO.getRows("ReleaseStage");
            while (rows.hasNext()) {
                Row row = rows.next();
                stages.put(new JSONObject().put("id", row.get("STAGEID")).put("name", row.get("NAME")).put("internal_name", row.get("INTERNALNAME")));
            }
            CacheUtil.addToCache("RELEASE_STAGES", stages, Collections.singletonList("ReleaseStage"));
        }
        return stages;
    }

    /** The stage of the internal name; null when there is none. */
    public EntityBeanObject getStageDetailsByInternalName(String internalName) throws Exception {
        JSONArray stages = getAllReleaseStageDataFromCache();
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.getJSONObject(i);
            if (stage.getString("internal_name").equalsIgnoreCase(internalName)) {
                EntityBeanObject stageBean = getBean("release_stage", stage.getLong("id"));
                stageBean.put("name", stage.get("name"));
                stageBean.put("internal_name", stage.get("internal_name"));
                return stageBean;
            }
        }
        return null;
    }

    public Long getStageId(String internalName) throws Exception {
        EntityBeanObject stage = getStageDetailsByInternalName(internalName);
        return stage == null ? null : stage.getId();
    }

    /**
     * The status of the stage by its internal name (byInternalName) or display name, with its name, internal name
     * and stage; null when the stage has no such status.
     */
    public EntityBeanObject getStatusDetails(Long stageId, String statusName, boolean byInternalName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ReleaseStatus", "STAGEID"), stageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReleaseStatus", byInternalName ? "INTERNALNAME" : "NAME"), statusName, QueryConstants.EQUAL, false));
        DataObject statusDO = ResourcesUtil.getInstance().get("ReleaseStatus", criteria);
        if (statusDO.isEmpty()) {
            return null;
        }
        Row row = statusDO.getFirstRow("ReleaseStatus");
        EntityBeanObject status = getBean("release_status", (Long) row.get("STATUSID"));
        status.put("name", row.get("NAME"));
        status.put("internal_name", row.get("INTERNALNAME"));
        status.put("stage", getBean("release_stage", stageId));
        return status;
    }

    /** A bean of the release entity (release, release_stage, release_status) with its id. */
    static EntityBeanObject getBean(String entity, long id) throws Exception {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(entity));
        bean.setId(id);
        return bean;
    }

    /** By release role id, its grants: [{"stage": id, "view", "edit", "approve"}, …]. */
    public HashMap<Long, JSONArray> getAllReleaseRolePermissions() throws Exception {
        DataObject permissionDO = ResourcesUtil.getInstance().get("ReleaseRolePermission", (Criteria) null);
        HashMap<Long, JSONArray> rolePermissions = new HashMap<>();
        Iterator<Row> rows = permissionDO.getRows("ReleaseRolePermission");
        while (rows.hasNext()) {
            Row row = rows.next();
            JSONObject grant = new JSONObject().put("stage", row.get("STAGEID")).put("view", Boolean.TRUE.equals(row.get("VIEWPERM")))
                    .put("edit", Boolean.TRUE.equals(row.get("EDITPERM"))).put("approve", Boolean.TRUE.equals(row.get("APPROVEPERM")));
            rolePermissions.computeIfAbsent((Long) row.get("ROLEID"), id -> new JSONArray()).put(grant);
        }
        return rolePermissions;
    }
}
