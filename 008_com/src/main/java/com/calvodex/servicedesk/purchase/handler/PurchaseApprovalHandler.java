/*
 * Connects purchase orders to the multi-level approval framework by overriding the hooks of
 * MLAModuleHandler: permission checks for approval operations, the rule that decides whether a
 * level is auto-approved, notification text and approval links, and purchase-order history rows.
 * Most authorization checks load the purchase order named by the request's navigation info. They
 * then combine whether its associated purchase request is canceled with the order's status and the
 * user's roles. The history hooks keep a HISTORYID as a transient value on the top-level API
 * request, so every approval row added during that request is listed under one history entry.
 * Several hooks return null, false or their input unchanged, which opts purchase orders out of
 * stages, sites, groups, clarification and extra query changes.
 */
package com.calvodex.servicedesk.purchase.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseApprovalHandler extends MLAModuleHandler {
    /**
     * Shared instance, created by the first call to getInstance.
     */
    private static PurchaseApprovalHandler purchaseApprovalHandler = null;

    private PurchaseApprovalHandler(){}

    /**
     * Creates the instance on the first call, and every later call returns that same object.
     */
    public static PurchaseApprovalHandler getInstance(){
        if(purchaseApprovalHandler==null){
            purchaseApprovalHandler = new PurchaseApprovalHandler();
        }
        return purchaseApprovalHandler;
    }

    @Override
    public String getModuleMappingTable() {
        // Mapping table name that this module reports to the approval framework.
        return "PURCHASE_APPROVALLEVEL";
    }

    @Override
    public boolean authorizeSendForRecommendation(APIRequest request) throws Exception {
        // The purchase order is the grandparent of the resource being addressed, so its id comes
        // from getGrandParentInfo rather than getParentId.
        Long poID = request.navigationInfo.getGrandParentInfo().getParentId();
        Boolean isPRCanceled = (Boolean)new PurchaseRepository().isAssociatedPRCanceled(poID);
        PurchaseOrderBean poBean = (PurchaseOrderBean) SDPAPIUtil.getEntityBeanObject("purchase_order", poID);
        String status = poBean.getStatus();
        Boolean canViewPO = request.isUserInRole("ViewPurchaseOrder");
        // Recommendation is allowed only when the purchase request is not canceled, the user holds
        // ViewPurchaseOrder and the status is exactly "Open" or "Pending Approval". For example,
        // an order in "Approved" status returns false even for a viewer.
        if (isPRCanceled || !canViewPO || !("Open".equals(status)|| "Pending Approval".equals(status))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean authorizeApprovalActions(APIRequest request) throws Exception {
        Long parentEntityId = request.navigationInfo.getGrandParentInfo().getParentId();
        // A canceled purchase request blocks every approval action before the per-user check runs.
        Boolean isPRCanceled = (Boolean) new PurchaseRepository().isAssociatedPRCanceled(parentEntityId);
        if(isPRCanceled){
            return false;
        }
        // Whether this user may act on the order is decided entirely by canApprovePO, given the
        // order id and the request's user id.
        if(PurchaseOrderAPIUtil.getInstance().canApprovePO(parentEntityId, request.userId)){
            return true;
        }
        return false;
    }

    @Override
    public boolean authorizeDeleteOnActionTakens(APIRequest request) throws Exception {
        // Only the ModifyPurchaseOrder role matters here, and the order's status and the purchase
        // request are not consulted.
        Boolean canModifyPO = request.isUserInRole("ModifyPurchaseOrder");
        return canModifyPO;
    }

    @Override
    public boolean authorizeApprovalLevelActions(APIRequest request) throws Exception {
        // Actions on approval levels are always refused for purchase orders.
        return false;
    }

    @Override
    public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
        // Resetting approval levels is always refused for purchase orders.
        return false;
    }

    @Override
    public boolean authorizeApprovalSummary(APIRequest request) throws Exception {
        // The approval summary is always viewable.
        return true;
    }

    @Override
    public boolean approvalAuthorization(AuthInfo authInfo, JSONArray input, EntityBeanObject inputbean, APIRequest request) throws Exception {
        Long poID = request.navigationInfo.getGrandParentInfo().getParentId();
        Boolean isPRCanceled = (Boolean)new PurchaseRepository().isAssociatedPRCanceled(poID);
        Boolean canCreatePO = request.isUserInRole("CreatePurchaseOrder");
        Boolean canModifyPO = request.isUserInRole("ModifyPurchaseOrder");
        PurchaseOrderBean poBean = (PurchaseOrderBean) SDPAPIUtil.getEntityBeanObject("purchase_order", poID);
        String status = poBean.getStatus();
        // Unlike the recommendation check, this refuses only the Canceled and Closed statuses, so
        // "Pending Approval" or any other status passes. A user with just ModifyPurchaseOrder on
        // an Open order gets true.
        if (isPRCanceled) {
            return false;
        } else if ("Canceled".equals(status) || "Closed".equals(status)) {
            return false;
        } else if(!canCreatePO && !canModifyPO) {
            return false;
        }
        return true;

    }

    @Override
    public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray input, EntityBeanObject inputBean, APIRequest request) throws Exception {
        // Level requests sit one level below the purchase order, so its id is the direct parent
        // here, unlike the grandparent used elsewhere.
        Long poID = request.navigationInfo.getParentId();
        Boolean isPRCanceled = (Boolean)new PurchaseRepository().isAssociatedPRCanceled(poID);
        Boolean canCreatePO = request.isUserInRole("CreatePurchaseOrder");
        Boolean canModifyPO = request.isUserInRole("ModifyPurchaseOrder");
        PurchaseOrderBean poBean = (PurchaseOrderBean) SDPAPIUtil.getEntityBeanObject("purchase_order", poID);
        String status = poBean.getStatus();
        if (isPRCanceled) {
            return false;
        } else if ("Canceled".equals(status) || "Closed".equals(status)) {
            return false;
        } else if(!canCreatePO && !canModifyPO) {
            return false;
        }
        return true;

    }

    @Override
    public Long getCurrentStageId(Long moduleId) throws Exception {
        // Purchase orders have no stage, so null is returned.
        return null;
    }

    @Override
    public Long getSiteIdForEntity(Long moduleId) {
        // No site is resolved for a purchase order.
        return null;
    }

    @Override
    public String[] replaceApprovalLink(String content, Long moduleId, String approvalKey, Long userId, JSONObject levelJSON, Long approvalId) throws Exception {
        // Base of the link, built as scheme, "://" and the web URL.
        StringBuilder link= new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(ServiceDeskUtil.getInstance().getSDWebUrl());
        // The template is filled from the order's details, and only its description (index 1) is
        // used below.
        String[] notificationContent = NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification", POUtil.getInstance().getPurchaseOrderDetails(moduleId));

        link.append("/POApproval?id=").append(moduleId).append("&approval_id="+approvalId);
        // The link carries the order id, approval id, approval key, module=get and the current
        // helpdesk portal. For example, order 5 with approval 9 gives
        // ".../POApproval?id=5&approval_id=9&KEY=<key>&module=get&PORTALID=<portal>".
        String url=link.toString() +"&KEY="+approvalKey+"&module=get" +"&PORTALID="+ MDHThreadLocal.getHelpdesk();
        // The first argument is a regex, so the dollar sign is escaped to match the literal
        // "$Link" placeholder.
        content=content.replaceAll("\\$Link", url);

        // Returns the caller's content with the link filled in, followed by the template's
        // description.
        String contents[] = new String[2];
        contents[0] = content;
        contents[1] = notificationContent[1];
        return contents;
    }

    @Override
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject approvalLevel, String configuredRule) throws Exception {
        Long currentApprovalId = apiRequest.entityId;
        JSONArray approvals = approvalLevel.getJSONArray("approvals");
        int approvalCount = approvals.length();
        int approvedCount = 0;
        // Counts approvals in the level that are already approved, skipping deleted entries and
        // the approval currently being acted on.
        for(int i = 0; i<approvals.length(); i++){
            JSONObject approval = approvals.getJSONObject(i);
            Long aprvalId = approval.getLong("id");
            if(approval.getBoolean("deleted")){
                continue;
            }
            Long currStatusId = approval.getJSONObject("status").getLong("id");
            // The current approval is left out here because the status it is being given is added
            // once, below.
            if(MultiLevelApprovalUtil.approved.equals(currStatusId) && !currentApprovalId.equals(aprvalId)){
                approvedCount++;
            }
        }
        // Only an approving action can trigger auto-approval, and a null or other status returns
        // false. Under "or" one approval is enough. Under "and" the count must reach the array
        // length: with three entries, two others approved and this one approving, 2 + 1 = 3, so it
        // returns true.
        if(statusId!=null && statusId.equals(MultiLevelApprovalUtil.approved)){
            approvedCount++;
            if(configuredRule.equalsIgnoreCase("or")){
                return true;
            }else if(configuredRule.equalsIgnoreCase("and") && approvalCount==approvedCount){
                return true;
            }
        }
        return false;
    }

    @Override
    public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception {
        JSONObject newJSON = new JSONObject();
        // Title and description come from the pending-approval template filled with the order's
        // details.
        String[] notificationContent = NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification", POUtil.getInstance().getPurchaseOrderDetails(moduleId));
        newJSON.put("title",notificationContent[0]);
        // The $Comment placeholder is removed from the description.
        newJSON.put("description",notificationContent[1].replaceAll("\\$Comment",""));
        return newJSON;
    }

    @Override
    public void notifyApprovalAction(Long entityId,JSONObject approvalLevel, Long approvalId){

    }

    @Override
    public String getStageColumn() {
        // No stage column exists for purchase orders.
        return null;
    }

    @Override
    public void setStageColumn(String moduleName) {

    }
    @Override
    public void addHistoryForApprovalOperation(Object responseObj, String operation, String inputJson, DataObject newdo, DataObject dObj, NavigationInfo navigationInfo, EntityBeanObject oldBean, EntityBeanObject inputBean) throws Exception {
        // Inside a sub-request the parent request is used, so transient values such as HISTORYID
        // are shared across the whole top-level request.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest.isSubRequest()){
            apiRequest=((APIRequest.SubApiRequest)APIContext.getAPIRequest()).getParentRequest();
        }
        Object fromClient=apiRequest.getTransientValue("fromClient");
        // History is written only when no "fromClient" transient value is set on the request.
        if(null==fromClient) {
            Object historyID=apiRequest.getTransientValue("HISTORYID");
            Row historyRow=new Row("POHistory");
            // The first approval added in a request creates the "approval_add" history row in
            // newdo. Its HISTORYID is then cached on the request, so later calls attach their diff
            // rows to the same entry.
            if(null==historyID) {
                historyRow.set("PURCHASEORDERID",navigationInfo.getGrandParentInfo().getParentId());
                historyRow.set("OPERATION","approval_add");
                historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
                historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                newdo.addRow(historyRow);

                historyID=historyRow.get("HISTORYID");
                apiRequest.setTransientValue("HISTORYID",historyID);
            }

            // For getting current approval level name
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
            sql.addSelectColumn(Column.getColumn("ApprovalLevel","id"));
            sql.addSelectColumn(Column.getColumn("ApprovalLevel","name"));
            sql.addJoin(new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
            sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel","ID"));
            // The level is looked up by the navigation parent id, joined to its purchase mapping.
            sql.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), navigationInfo.getParentId(), QueryConstants.EQUAL));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            String currentLevelName = dataObject.getFirstRow("ApprovalLevel").get("name").toString();

            // The diff row records the approver from the first ApprovalDetails row in newdo as the
            // current value, with operation "C".
            Row historyDiffRow1 = new Row("POHistoryDiff");
            historyDiffRow1.set("COLUMNNAME","APPROVERID");
            historyDiffRow1.set("OPERATION","C");
            historyDiffRow1.set("CURRENT_VALUE",newdo.getFirstValue("ApprovalDetails", "APPROVERID"));
            historyDiffRow1.set("HISTORYID",historyID);
            newdo.addRow(historyDiffRow1);

        }
    }
    @Override
    public void addHistoryForApprovalDeletion(APIRequest request) throws Exception {
        // Deletion history is written straight away through its own DataObject and update, while
        // addition history is added to the caller's newdo.
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("POHistory");
        historyRow.set("PURCHASEORDERID",request.navigationInfo.getGrandParentInfo().getParentId());
        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("OPERATION", "approval_delete");

        // Loads the approval being deleted (the request's entity id) with its level and purchase
        // mapping, so its approver can be recorded.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 2));
        sql.addJoin(new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel","id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel","name"));
        sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel","ID"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), request.entityId, QueryConstants.EQUAL));
        DataObject levelDObj = DataAccessUtil.getInstance().get(sql);
        levelDObj.getFirstRow("ApprovalLevel");
        Row approvalRow = levelDObj.getFirstRow("ApprovalDetails");

        Row historyDiffRow1 = new Row("POHistoryDiff");
        historyDiffRow1.set("COLUMNNAME","APPROVERID");
        // The approver being removed is stored as the previous value with operation "D".
        historyDiffRow1.set("PREV_VALUE",(Long) approvalRow.get("APPROVERID"));
        // Links the diff row to the new history row through that row's HISTORYID.
        historyDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));

        historyDiffRow1.set("OPERATION", "D");

        // The history row is added before the diff row that refers to it.
        dObj.addRow(historyRow);

        dObj.addRow(historyDiffRow1);

        DataAccessUtil.getInstance().update(dObj);
    }

	/** A purchase has no support group. */
	@Override
	public Long getGroupIdForEntity(Long approvalId) {
		return null;
	}

	/** The pending approvals of purchases need nothing beyond the stage's own query. */
	@Override
	public com.adventnet.ds.query.SelectQuery modifyQueryForModulePendingApprovals(com.adventnet.ds.query.SelectQuery stageModuleQuery, String viewName, java.util.ArrayList<String> moduleLists) throws Exception {
		return stageModuleQuery;
	}

	/** Nor joins beyond those of all approvals. */
	@Override
	public java.util.HashMap<String, Join> getModuleModifiedJoinForAllApprovals(com.adventnet.ds.query.SelectQuery modifiedSelectQuery, java.util.HashMap<String, Join> joinsMap, String viewName, java.util.ArrayList<String> moduleLists) throws Exception {
		return joinsMap;
	}

	/** No clarification is asked on a purchase order's approval (as on a purchase request's). */
	@Override
	public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray approvalLevelIds, EntityBeanObject entityBeanObject, APIRequest apiRequest) throws Exception {
		return false;
	}
}
