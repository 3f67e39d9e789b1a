/*
 * Abstract per-module approval handler that bundles authorization checks, notification content,
 * history recording and the module's stage column. Subclasses must implement the core
 * authorization checks, site lookup, approval-link replacement, notification JSON, mapping table
 * and the stage column getter and setter. The remaining methods have permissive or pass-through
 * defaults. Notification content, other convenience operations, approval summary and approval
 * history are allowed, and autoApproveLevelCriteria returns true. Removing an in-progress or
 * completed level is refused, history hooks do nothing, and criteria and history diffs are
 * returned unchanged. MLAModuleListener.getApprovalSummary reads getStageColumn and skips the
 * summary when it is null.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MLAModuleHandler {

    /**
     * Shared column-name constants: "EntityID" for the parent column and "LevelID" for the mapping
     * column.
     */
    public static final String PARENT_COLUMN_NAME = "EntityID";
    public static final String MAPPING_COLUMN_NAME = "LevelID";

    public abstract boolean approvalAuthorization(AuthInfo authInfo, JSONArray fields, EntityBeanObject currentBean, APIRequest oldrequest) throws Exception;

    public abstract boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray fields, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception;

    /**
     * Overridable permissions default to true, so a module that keeps them imposes no extra
     * restriction on these operations.
     */
    public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception {
        return true;
    }

    public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return true;
    }

    public abstract Long getSiteIdForEntity(Long entityId);

    public abstract String[] replaceApprovalLink(String notifyId, Long entityId, String module, Long approvalId, JSONObject template, Long userId) throws Exception;

    /**
     * Does nothing unless a module overrides it.
     */
    public void notifyApprovalAction(Long entityId, JSONObject template, Long userId) {
        return;
    }

    public abstract JSONObject getNotificationJSON(Long moduleId, Long approvalStatus) throws Exception;

    public void addHistoryForApprovalOperation(Object transactionManager, String moduleName, String title, DataObject newDo, DataObject oldDo, NavigationInfo navigationInfo, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
        return;
    }

    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
        return;
    }

    public abstract String getModuleMappingTable();

    /**
     * A null value here makes MLAModuleListener.getApprovalSummary return null for this module.
     */
    public abstract String getStageColumn();

    public abstract void setStageColumn(String column);

    public abstract boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception;

    /**
     * Returning true leaves every level's auto-approve criteria satisfied by default.
     */
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, final String module, final Long moduleId, final Long levelId, final Long stageId, final String functionName, final Long requesterId, final JSONObject level_details, final String criteria) throws Exception {
        return true;
    }

    /**
     * Returns null by default, meaning no current stage is known.
     */
    public Long getCurrentStageId(Long moduleId) throws Exception {
        return null;
    }

    public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception {
        return true;
    }

    public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception {
        return true;
    }

    /**
     * The base criteria are returned unchanged unless a module adds its own conditions.
     */
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCriteria, Entity referEntity, Long userId, Field currentEntityReferField, Object searchText, Object recordId, ArrayList<Join> joins, APIRequest oldRequest) throws Exception {
        return baseCriteria;
    }

    /**
     * Returns false by default, so in-progress or completed levels cannot be removed unless a
     * module overrides this.
     */
    public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception {
        return false;

    }

    /**
     * The diff is returned as the same object, unchanged.
     */
    public JSONObject transformHistoryDiffJson(JSONObject historyDiff) {
        return historyDiff;
    }
}
