package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A request's multi-level approvals: its levels (ApprovalLevel, mapped to the request by Request_ApprovalLevel,
 * in their level order), their approvals (ApprovalDetails), the request's approval status (WorkOrderStates.APPR_STATUSID,
 * one of ApprovalStatusDefinition), the mails to the approvers and the requester; and the request beans that the
 * approvals' flows read again and again, kept by id.
 */
public class RequestMLAUtil {

    private static final Logger LOGGER = Logger.getLogger(RequestMLAUtil.class.getName());
    private static final RequestMLAUtil INSTANCE = new RequestMLAUtil();
    private static final String MODULE = "request";

    private final Map<Long, WorkOrder> requestDetailsBeans = new ConcurrentHashMap<>();

    /** The notification type of each approval level's mail (levels 1 to 5: Approval_Request_Level1 ...). */
    public static final Map<Integer, String> APPRLEVELNOTIFTYPEMAP;
    static {
        Map<Integer, String> levels = new java.util.LinkedHashMap<>();
        for (int level = 1; level <= 5; level++) {
            levels.put(level, "Approval_Request_Level" + level);
        }
        APPRLEVELNOTIFTYPEMAP = java.util.Collections.unmodifiableMap(levels);
    }

    public static RequestMLAUtil getInstance() {
        return INSTANCE;
    }

    private static Long statusId(String name) throws Exception {
        return MultiLevelApprovalUtil.getApprStatusId(name);
    }

    /** The request's level rows, in level order. */
    private List<Row> getLevelRows(Long workOrderId) throws Exception {
        List<Long> levelIds = new ArrayList<>();
        Iterator mappings = DataAccess.get("Request_ApprovalLevel", new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), workOrderId, QueryConstants.EQUAL)).getRows("Request_ApprovalLevel");
        while (mappings.hasNext()) {
            levelIds.add((Long) ((Row) mappings.next()).get("LevelID"));
        }
        List<Row> levels = new ArrayList<>();
        if (levelIds.isEmpty()) {
            return levels;
        }
        Iterator rows = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds.toArray(), QueryConstants.IN)).getRows("ApprovalLevel");
        while (rows.hasNext()) {
            levels.add((Row) rows.next());
        }
        levels.sort((a, b) -> Integer.compare(((Number) a.get("level")).intValue(), ((Number) b.get("level")).intValue()));
        return levels;
    }

    /** The ids of the request's levels in level order; null when it has none. */
    public Long[] getRequestApprovalLevelIds(Long workOrderId) throws Exception {
        List<Row> levels = getLevelRows(workOrderId);
        return levels.isEmpty() ? null : levels.stream().map(row -> (Long) row.get("id")).toArray(Long[]::new);
    }

    public Long getFirstApprovalLevelId(Long workOrderId) throws Exception {
        Long[] levelIds = getRequestApprovalLevelIds(workOrderId);
        return levelIds == null ? null : levelIds[0];
    }

    public boolean hasAnyLevelInRequest(Long workOrderId) throws Exception {
        return getRequestApprovalLevelIds(workOrderId) != null;
    }

    /**
     * Puts the request's levels from that one on (and their approvals) back to To Be Sent, so that they are
     * sent again; false when the level is not one of the request's.
     */
    public boolean resetApprovalLevels(Long workOrderId, Long fromLevelId) throws Exception {
        List<Row> levels = getLevelRows(workOrderId);
        boolean reached = false;
        Long toBeSent = statusId("To Be Sent");
        for (Row level : levels) {
            reached |= level.get("id").equals(fromLevelId);
            if (reached) {
                setLevelStatus((Long) level.get("id"), toBeSent);
            }
        }
        return reached;
    }

    private void setLevelStatus(Long levelId, Long status) throws Exception {
        DataObject levelDO = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
        Row level = levelDO.getFirstRow("ApprovalLevel");
        level.set("status_id", status);
        levelDO.updateRow(level);
        DataAccess.update(levelDO);
        DataObject approvals = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL));
        Iterator rows = approvals.getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row approval = (Row) rows.next();
            approval.set("STATUSID", status);
            approval.set("ACTION_DATE", null);
            approvals.updateRow(approval);
        }
        DataAccess.update(approvals);
    }

    /** Deletes the level of the request with its approvals. */
    public void deleteApprovalLevel(Long workOrderId, Long levelId, HashMap transientValues) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("Request_ApprovalLevel", "LevelID"), levelId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), workOrderId, QueryConstants.EQUAL)));
        DataAccess.delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
    }

    /** Sets the request's approval status (null for none). */
    public void updateRequestApprovalStatus(Long workOrderId, Long approvalStatusId) throws Exception {
        DataObject statesDO = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        Row states = statesDO.getFirstRow("WorkOrderStates");
        if (states != null) {
            states.set("APPR_STATUSID", approvalStatusId);
            statesDO.updateRow(states);
            DataAccess.update(statesDO);
        }
    }

    /**
     * Sends the level for approval: the level and its approvals become Pending Approval, so does the request, and
     * each approver is mailed (by the level's name and the request's id).
     */
    public void sendApprovalNotification(Long workOrderId, Long levelId, Object approvalIds, boolean isResend, boolean notifyApprovers, Long userId, HashMap transientValues) throws Exception {
        Long pending = statusId("Pending Approval");
        setLevelStatus(levelId, pending);
        updateRequestApprovalStatus(workOrderId, pending);
        if (!notifyApprovers) {
            return;
        }
        Row level = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL)).getFirstRow("ApprovalLevel");
        Iterator approvals = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL)).getRows("ApprovalDetails");
        while (approvals.hasNext()) {
            Row approval = (Row) approvals.next();
            String to = approval.get("EMAIL") != null ? (String) approval.get("EMAIL") : approval.get("APPROVERID") == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) approval.get("APPROVERID"));
            if (to == null) {
                continue;
            }
            JSONObject data = new JSONObject().put("to", to)
                    .put("subject", "Approval required for the request $ApprovalLevelName: #" + workOrderId)
                    .put("description", "The request #" + workOrderId + " waits for your approval ($ApprovalLevelName).")
                    .put("approval_level", new JSONObject().put("name", level.get("name")).put("level", level.get("level")));
            MultiLevelApprovalUtil.getInstance().sendApprovalNotificationImmediately(data, MODULE, workOrderId, null);
        }
    }

    /** Once the request's editor is done, its first level goes out if it has not yet been sent. */
    public void sendApprovalPostEditorUpdate(Long workOrderId, Long templateId, Long requesterId) throws Exception {
        List<Row> levels = getLevelRows(workOrderId);
        if (!levels.isEmpty() && statusId("To Be Sent").equals(levels.get(0).get("status_id"))) {
            sendApprovalNotification(workOrderId, (Long) levels.get(0).get("id"), null, false, true, ServiceDeskUtil.getInstance().getSystemUser(), null);
        }
    }

    /** The approval of the request last acted on (approved or denied): its id, status, approver, comments and date; null for none. */
    public JSONObject getLastActionedApprovalForRequest(Long workOrderId) throws Exception {
        Row last = null;
        for (Row level : getLevelRows(workOrderId)) {
            Iterator approvals = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), level.get("id"), QueryConstants.EQUAL)).getRows("ApprovalDetails");
            while (approvals.hasNext()) {
                Row approval = (Row) approvals.next();
                Long actionDate = (Long) approval.get("ACTION_DATE");
                if (actionDate != null && (last == null || actionDate > (Long) last.get("ACTION_DATE"))) {
                    last = approval;
                }
            }
        }
        if (last == null) {
            return null;
        }
        Object status = last.get("STATUSID");
        return new JSONObject().put("id", last.get("APPROVALID"))
                .put("status", new JSONObject().put("id", status).put("name", MultiLevelApprovalUtil.getApprStatusMap().get(status)))
                .put("approver", last.get("APPROVERID") == null ? JSONObject.NULL : new JSONObject().put("id", last.get("APPROVERID")))
                .put("comments", last.get("COMMENTS") == null ? JSONObject.NULL : last.get("COMMENTS"))
                .put("action_date", last.get("ACTION_DATE"));
    }

    /** Mails the request's requester that its approval was given or refused. */
    public void notifyReqWhenRequestApprOrRejected(Long workOrderId, JSONObject approval) throws Exception {
        Object requesterId = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getFirstValue("WorkOrder", "REQUESTERID");
        String to = requesterId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) requesterId);
        if (to == null || approval == null) {
            return;
        }
        String status = approval.getJSONObject("status").optString("name");
        String comments = approval.isNull("comments") ? "" : approval.optString("comments");
        NotificationFactory.getInstance().sendMailNotification(to, "Request #" + workOrderId + ": " + status,
                "The approval of your request #" + workOrderId + " is " + status + ". " + comments);
    }

    /** Whether an approval gives the request its technician (the approvals' setting of the request module). */
    public boolean isAutoAssignTechnician(Long workOrderId, WorkOrder woBean) throws Exception {
        return "true".equals(MultiLevelApprovalUtil.getInstance().getApprovalConfigParamValue(MODULE, "assign_technician_on_approval"));
    }

    /**
     * A denied request closes by itself after the days the approvals' setting names (close_on_denial_days): its
     * closing time is kept on the request (AUTOCLOSETIME, as the request's update reads it); nothing when no days are set.
     */
    public void setAutoCloseTimeOnDenial(Long workOrderId) throws Exception {
        String days = MultiLevelApprovalUtil.getInstance().getApprovalConfigParamValue(MODULE, "close_on_denial_days");
        if (days == null || days.trim().isEmpty()) {
            return;
        }
        DataObject woDO = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        Row woRow = woDO.getFirstRow("WorkOrder");
        if (woRow != null) {
            woRow.set("AUTOCLOSETIME", System.currentTimeMillis() + Long.parseLong(days.trim()) * 24L * 60L * 60L * 1000L);
            woDO.updateRow(woRow);
            DataAccess.update(woDO);
        }
    }

    public boolean isRequestDetailsBeanCached(Long workOrderId) {
        return requestDetailsBeans.containsKey(workOrderId);
    }

    /** Keeps the request's latest bean for the readers to come. */
    public WorkOrder updateAndGetRequestDetailsBean(WorkOrder woBean) {
        requestDetailsBeans.put(woBean.getId(), woBean);
        return woBean;
    }

    /** The request's bean: the one kept, else read through the API (as the system) and kept. */
    public WorkOrder getRequestDetailsBean(Long workOrderId) throws Exception {
        WorkOrder woBean = requestDetailsBeans.get(workOrderId);
        if (woBean == null) {
            APIRequest request = SDPAPIUtil.invokeGetAPI(MODULE, workOrderId, "/requests/" + workOrderId, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null);
            if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
                LOGGER.log(Level.WARNING, "The request {0} could not be read", workOrderId);
                return null;
            }
            woBean = updateAndGetRequestDetailsBean((WorkOrder) request.er.getData());
        }
        return woBean;
    }

    /**
     * A request's requester changed while a clarification was pending on it: the clarifications of its approvals
     * (ApprovalClarification over ApprovalDetails of the request's levels, Request_ApprovalLevel) not resolved yet
     * go to the new requester in place of the old.
     */
    public void updateToUserInClarification(Long workOrderId, Long oldUserId, Long newUserId) throws Exception {
        if (workOrderId == null || oldUserId == null || newUserId == null || oldUserId.equals(newUserId)) {
            return;
        }
        List<Object> levelIds = new ArrayList<>();
        for (Iterator it = DataAccess.get("Request_ApprovalLevel", new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), workOrderId, QueryConstants.EQUAL)).getRows("Request_ApprovalLevel"); it.hasNext();) {
            levelIds.add(((Row) it.next()).get("LevelID"));
        }
        if (levelIds.isEmpty()) {
            return;
        }
        List<Object> approvalIds = new ArrayList<>();
        for (Iterator it = DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelIds.toArray(), QueryConstants.IN)).getRows("ApprovalDetails"); it.hasNext();) {
            approvalIds.add(((Row) it.next()).get("APPROVALID"));
        }
        if (approvalIds.isEmpty()) {
            return;
        }
        DataObject clarifications = DataAccess.get("ApprovalClarification", new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ApprovalClarification", "ISRESOLVED"), Boolean.FALSE, QueryConstants.EQUAL)));
        for (Iterator it = clarifications.getRows("ApprovalClarification"); it.hasNext();) {
            Object commentId = ((Row) it.next()).get("COMMENTID");
            Criteria oldUser = new Criteria(Column.getColumn("ApprovalClarificationUsers", "COMMENTID"), commentId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ApprovalClarificationUsers", "USERID"), oldUserId, QueryConstants.EQUAL));
            if (!DataAccess.get("ApprovalClarificationUsers", oldUser).isEmpty()) {
                DataAccess.delete(oldUser);
                DataObject users = DataAccess.get("ApprovalClarificationUsers", new Criteria(Column.getColumn("ApprovalClarificationUsers", "COMMENTID"), commentId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ApprovalClarificationUsers", "USERID"), newUserId, QueryConstants.EQUAL)));
                if (users.isEmpty()) {
                    Row row = new Row("ApprovalClarificationUsers");
                    row.set("COMMENTID", commentId);
                    row.set("USERID", newUserId);
                    DataObject add = new com.adventnet.persistence.WritableDataObject();
                    add.addRow(row);
                    DataAccess.add(add);
                }
            }
        }
    }
}
