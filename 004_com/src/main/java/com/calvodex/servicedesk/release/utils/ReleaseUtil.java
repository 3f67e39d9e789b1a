package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A release as its authorization reads it (ReleaseDetails): its stage and status, whether it is in the trash, the
 * users in its roles (ReleaseRoleUserMapping), its approvers (ReleaseApprovalLevel) and the stages its workflow
 * allows (ReleaseWorkflowStage).
 */
public class ReleaseUtil {

    private static ReleaseUtil instance = null;

    public static synchronized ReleaseUtil getInstance() {
        if (instance == null) {
            instance = new ReleaseUtil();
        }
        return instance;
    }

    /** The release with its stage, status, site, workflow and trash time; null when there is none. */
    public EntityBeanObject getReleaseDetails(Long releaseId) throws Exception {
        if (releaseId == null) {
            return null;
        }
        DataObject releaseDO = ResourcesUtil.getInstance().get("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseId, QueryConstants.EQUAL));
        if (releaseDO.isEmpty()) {
            return null;
        }
        Row row = releaseDO.getFirstRow("ReleaseDetails");
        EntityBeanObject release = ReleaseAdminUtil.getBean("release", releaseId);
        release.put("title", row.get("TITLE"));
        Long stageId = (Long) row.get("STAGEID");
        release.put("stage", stageId == null ? EntityBeanObject.NULL : stageBean(stageId));
        Long statusId = (Long) row.get("STATUSID");
        release.put("status", statusId == null ? EntityBeanObject.NULL : statusBean(statusId));
        release.put("site", row.get("SITEID") == null ? EntityBeanObject.NULL : ReleaseAdminUtil.getBean("site", (Long) row.get("SITEID")));
        release.put("workflow", row.get("WORKFLOWID") == null ? EntityBeanObject.NULL : row.get("WORKFLOWID"));
        release.put("deleted_time", row.get("DELETED_TIME") == null ? EntityBeanObject.NULL : row.get("DELETED_TIME"));
        return release;
    }

    public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId) throws Exception {
        return getReleaseDetails(releaseId);
    }

    /** Fills a partly loaded release with what its authorization reads. */
    public EntityBeanObject loadFieldsReqForAuthorizeIntoBean(EntityBeanObject release) throws Exception {
        EntityBeanObject full = getReleaseDetails(release.getId());
        if (full != null) {
            for (String key : full.keySet()) {
                if (!release.has(key)) {
                    release.put(key, full.opt(key));
                }
            }
        }
        release.setPartialObject(false);
        return release;
    }

    /** The release under which the request's entity (a task, …) stands. */
    public EntityBeanObject getParentReleaseObject(APIRequest apiRequest) throws Exception {
        return getReleaseDetails(apiRequest.navigationInfo.getEntityIdInPath("release"));
    }

    /** The worklogs of the release's present stage (ReleaseToCharge.STAGEID): those a stage-driven release counts. */
    public Criteria getStageScopedWorklogCriteria(EntityBeanObject release) throws Exception {
        EntityBeanObject stage = release.getEntityBeanObject("stage");
        return new Criteria(Column.getColumn("ReleaseToCharge", "STAGEID"), stage == null ? null : stage.getId(), QueryConstants.EQUAL);
    }

    public String getStageInternalName(EntityBeanObject release) throws Exception {
        EntityBeanObject stage = release.getEntityBeanObject("stage");
        return stage == null ? null : stage.optString("internal_name", null);
    }

    public boolean isTrashed(EntityBeanObject release) {
        return release != null && release.has("deleted_time") && !release.isNull("deleted_time");
    }

    /** Whether the release is over: its status is one of the Close stage's (completed, cancelled). */
    public boolean isClosed_SuccessFailedStatus(EntityBeanObject release) throws Exception {
        EntityBeanObject status = release.getEntityBeanObject("status");
        if (status == null) {
            return false;
        }
        Long closeStage = ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());
        return closeStage != null && closeStage.equals(statusBean(status.getId()).getEntityBeanObject("stage").getId());
    }

    /** Whether release engineers may edit every stage (GlobalConfig Release/REEditAllStages). */
    public boolean canREeditAllStages() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("REEditAllStages", "Release", "false"));
    }

    /** The users in the role (by its internal name) of the release. */
    public List<Long> getUsersFromRoleObj(EntityBeanObject release, String roleInternalName) throws Exception {
        List<Long> users = new ArrayList<>();
        for (Row row : getRoleUserRows(release.getId(), new Criteria(Column.getColumn("ReleaseRole", "INTERNALNAME"), roleInternalName, QueryConstants.EQUAL))) {
            users.add((Long) row.get("USERID"));
        }
        return users;
    }

    /** The ids of the roles the user holds in the release. */
    public List<Long> getRoleIdsForUser(EntityBeanObject release, Long userId) throws Exception {
        List<Long> roles = new ArrayList<>();
        for (Row row : getRoleUserRows(release.getId(), new Criteria(Column.getColumn("ReleaseRoleUserMapping", "USERID"), userId, QueryConstants.EQUAL))) {
            roles.add((Long) row.get("ROLEID"));
        }
        return roles;
    }

    /** Whether the user holds a role in the release. */
    public boolean isUserAssigned(EntityBeanObject release, Long userId) throws Exception {
        return !getRoleIdsForUser(release, userId).isEmpty();
    }

    /** Whether the user is an approver (not deleted) of one of the release's approval levels. */
    public boolean isUserPresentInApprovals(Long releaseId, Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseApprovalLevel"));
        query.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "EntityID"));
        query.addSelectColumn(Column.getColumn("ReleaseApprovalLevel", "LevelID"));
        query.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, QueryConstants.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ReleaseApprovalLevel", "EntityID"), releaseId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL)));
        return !ResourcesUtil.getInstance().get(query).isEmpty();
    }

    /** The stages the release's workflow allows, in its ReleaseWorkflowStage rows; none without a workflow. */
    public List<Long> getAllowedStageIds(EntityBeanObject release) throws Exception {
        List<Long> stages = new ArrayList<>();
        if (release == null || !release.has("workflow") || release.isNull("workflow")) {
            return stages;
        }
        DataObject stageDO = ResourcesUtil.getInstance().get("ReleaseWorkflowStage",
                new Criteria(Column.getColumn("ReleaseWorkflowStage", "WORKFLOWID"), release.getLong("workflow"), QueryConstants.EQUAL));
        Iterator<Row> rows = stageDO.getRows("ReleaseWorkflowStage");
        while (rows.hasNext()) {
            stages.add((Long) rows.next().get("STAGEID"));
        }
        return stages;
    }

    private List<Row> getRoleUserRows(Long releaseId, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseRoleUserMapping"));
        query.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"));
        query.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "ROLEID"));
        query.addSelectColumn(Column.getColumn("ReleaseRoleUserMapping", "USERID"));
        query.addSelectColumn(Column.getColumn("ReleaseRole", "ROLEID"));
        query.addJoin(new Join("ReleaseRoleUserMapping", "ReleaseRole", new String[]{"ROLEID"}, new String[]{"ROLEID"}, QueryConstants.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ReleaseRoleUserMapping", "RELEASEID"), releaseId, QueryConstants.EQUAL).and(criteria));
        DataObject mappingDO = ResourcesUtil.getInstance().get(query);
        List<Row> rows = new ArrayList<>();
        Iterator<Row> iterator = mappingDO.getRows("ReleaseRoleUserMapping");
        while (iterator.hasNext()) {
            rows.add(iterator.next());
        }
        return rows;
    }

    private EntityBeanObject stageBean(Long stageId) throws Exception {
        EntityBeanObject stage = ReleaseAdminUtil.getBean("release_stage", stageId);
        DataObject stageDO = ResourcesUtil.getInstance().get("ReleaseStage", new Criteria(Column.getColumn("ReleaseStage", "STAGEID"), stageId, QueryConstants.EQUAL));
        if (!stageDO.isEmpty()) {
            stage.put("name", stageDO.getFirstRow("ReleaseStage").get("NAME"));
            stage.put("internal_name", stageDO.getFirstRow("ReleaseStage").get("INTERNALNAME"));
        }
        return stage;
    }

    private EntityBeanObject statusBean(Long statusId) throws Exception {
        EntityBeanObject status = ReleaseAdminUtil.getBean("release_status", statusId);
        DataObject statusDO = ResourcesUtil.getInstance().get("ReleaseStatus", new Criteria(Column.getColumn("ReleaseStatus", "STATUSID"), statusId, QueryConstants.EQUAL));
        if (!statusDO.isEmpty()) {
            Row row = statusDO.getFirstRow("ReleaseStatus");
            status.put("name", row.get("NAME"));
            status.put("internal_name", row.get("INTERNALNAME"));
            status.put("stage", ReleaseAdminUtil.getBean("release_stage", (Long) row.get("STAGEID")));
        }
        return status;
    }

    /**
     * Deletes the releases that lie in the trash (ReleaseDetails.DELETED_TIME) longer than 30 days, the window the
     * clean-up keeps for trashed changes; their role, approval and stage rows go with them (ON DELETE CASCADE).
     * Errors are logged: the clean-up's next steps still run.
     */
    public void cleanTrashedReleases() {
        try {
            long before = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
            com.adventnet.persistence.DataAccess.delete(new Criteria(Column.getColumn("ReleaseDetails", "DELETED_TIME"), before, QueryConstants.LESS_THAN));
        } catch (Exception e) {
            java.util.logging.Logger.getLogger(ReleaseUtil.class.getName()).log(java.util.logging.Level.SEVERE, "Error while deleting trashed releases", e);
        }
    }
}
