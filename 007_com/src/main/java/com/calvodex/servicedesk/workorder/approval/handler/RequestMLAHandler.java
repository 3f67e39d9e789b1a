package com.calvodex.servicedesk.workorder.approval.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * The request module's approval handler, which no file of the tree held (the SCP edition's SCPRequestMLAHandler
 * extends it), written as the purchase order's (PurchaseApprovalHandler): a request's approvals and their levels
 * are changed by a user who may modify requests, an approval is acted on by its approver, and the request's site
 * and group are its own (WorkOrder.SITEID, WorkOrder_Queue). Its levels are mapped in Request_ApprovalLevel
 * (RequestMLAUtil). Requests are a licensed module that the program has no licence for, and
 * MultiLevelApprovalUtil registers no handler for them.
 */
public class RequestMLAHandler extends MLAModuleHandler {

    private String stageColumn;

    @Override
    public boolean approvalAuthorization(AuthInfo authInfo, JSONArray obIds, EntityBeanObject entityBeanObject, APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("ModifyRequests");
    }

    @Override
    public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray approvalLevelIds, EntityBeanObject entityBeanObject, APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("ModifyRequests");
    }

    @Override
    public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray approvalLevelIds, EntityBeanObject entityBeanObject, APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("ViewRequests");
    }

    @Override
    public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("ModifyRequests");
    }

    @Override
    public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("ModifyRequests");
    }

    @Override
    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("ModifyRequests");
    }

    @Override
    public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
        return apiRequest.isUserInRole("ModifyRequests");
    }

    /** An approval (the request's entity id) is approved or rejected by its approver. */
    @Override
    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
        DataObject approval = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), apiRequest.entityId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), apiRequest.userId, QueryConstants.EQUAL)));
        return approval.containsTable("ApprovalDetails");
    }

    /** The request's site. */
    @Override
    public Long getSiteIdForEntity(Long workOrderId) {
        return requestValue("WorkOrder", "SITEID", workOrderId);
    }

    /** The request's group. */
    @Override
    public Long getGroupIdForEntity(Long workOrderId) {
        return requestValue("WorkOrder_Queue", "QUEUEID", workOrderId);
    }

    private Long requestValue(String table, String column, Long workOrderId) {
        try {
            DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
            return dobj.containsTable(table) ? (Long) dobj.getFirstValue(table, column) : null;
        } catch (Exception e) {
            throw new IllegalStateException("The request " + workOrderId + " cannot be read", e);
        }
    }

    @Override
    public String getStageColumn() {
        return stageColumn;
    }

    @Override
    public void setStageColumn(String stageColumnId) {
        this.stageColumn = stageColumnId;
    }

    /** The pending approvals of requests need nothing beyond the stage's own query. */
    @Override
    public SelectQuery modifyQueryForModulePendingApprovals(SelectQuery stageModuleQuery, String viewName, ArrayList<String> moduleLists) throws Exception {
        return stageModuleQuery;
    }

    /** Nor joins beyond those of all approvals. */
    @Override
    public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery modifiedSelectQuery, HashMap<String, Join> joinsMap, String viewName, ArrayList<String> moduleLists) throws Exception {
        return joinsMap;
    }
}
