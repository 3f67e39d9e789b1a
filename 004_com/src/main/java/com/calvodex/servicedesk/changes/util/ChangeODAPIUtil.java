package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The change module's API helpers as the worklogs call them (WorklogUtil), which no file of the tree held: written
 * from that caller, with only its members. A change is its ChangeDetails row (id and title).
 */
public class ChangeODAPIUtil {

    private static final ChangeODAPIUtil INSTANCE = new ChangeODAPIUtil();

    public static ChangeODAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The change under which the request's entity (a worklog, a task) stands, as a bean of entity "change" with its
     * title and template ({"id"}); null when there is none. The fields asked for are unused (the row holds only these).
     */
    public EntityBeanObject getParentChangeJSON(APIRequest apiRequest, String[] fields, Boolean asBean) throws Exception {
        Long changeId = apiRequest.navigationInfo.getEntityIdInPath("change");
        Row row = changeId == null ? null : DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL)).getFirstRow("ChangeDetails");
        if (row == null) {
            return null;
        }
        EntityBeanObject change = EntityBeanObject.getNewBeanObject(Entity.getByName("change"));
        change.setId(changeId);
        change.put("title", row.get("TITLE"));
        if (row.get("TEMPLATEID") != null) {
            change.put("template", new org.json.JSONObject().put("id", row.get("TEMPLATEID")));
        }
        return change;
    }

    /** The worklogs of the change's present stage: those of its tasks in that stage (ChangeToTaskDetails.STAGEID). */
    public Criteria getStageScopedWorklogCriteria(EntityBeanObject change) throws Exception {
        EntityBeanObject stage = change.getEntityBeanObject("stage");
        return new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), stage == null ? null : stage.getId(), QueryConstants.EQUAL);
    }

    /** A change setting (GlobalConfig, the category's parameter); null when unset. */
    public String getChangeConfigParamValue(String category, String parameter) throws Exception {
        return com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /**
     * The validators of the change's stages that have their own, by stage name (ChangeValidator runs CMCommonValidator
     * for the others): no stage of the tree has its own, so none.
     */
    public java.util.HashMap<String, com.calvodex.servicedesk.changes.validator.CMBaseValidator> getStageValidators() {
        return new java.util.HashMap<>();
    }
}
