/*
 * Supplies the purchase-request rules to the multi-level approval framework by overriding
 * MLAModuleHandler hooks. The authorization hooks load the purchase request through SDPAPIUtil,
 * read its status name and combine it with the caller's roles. Several other hooks return a fixed
 * false or null. The notification hooks fill the "PRPendingApprovalNotification" template with the
 * request's full details. The history hooks write PRHistory and PRHistoryDiff rows, and approval
 * additions share one history row per client call through a transient "HISTORYID" value on the
 * top-level API request.
 */
package com.calvodex.servicedesk.purchase.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PRApprovalHandler extends MLAModuleHandler{
	
	/**
	 * Created lazily on the first getInstance call and reused after that; the private constructor
	 * leaves getInstance as the only way to get one.
	 */
	private static PRApprovalHandler prApprovalHandler = null;

	private PRApprovalHandler(){
		
	}

	public static PRApprovalHandler getInstance(){
		if(prApprovalHandler == null){
			prApprovalHandler = new PRApprovalHandler();
		}
		return prApprovalHandler;
	}
	@Override
	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject,APIRequest apiRequest) throws Exception {
		// The purchase request ID sits at the grandparent's parent in the navigation path, one
		// level above where approvalLevelAuthorization reads it.
		Long prID=apiRequest.navigationInfo.getGrandParentInfo().getParentId();
		Boolean canCreatePR=apiRequest.isUserInRole("CreatePR");
		Boolean canModifyPR=apiRequest.isUserInRole("ModifyPR");
		Boolean canViewPR=apiRequest.isUserInRole("ViewPR");
		Boolean isPOCreated=new PurchaseRequestRepository().isPOAlreadyCreated(prID);
		EntityBeanObject prBean= SDPAPIUtil.getEntityBeanObject("purchase_request", prID);
		String status=prBean.optJSONObject("status").optString("name");
		// The order matters: a GET by a ViewPR holder is allowed before the status and PO checks,
		// so viewing still works for Canceled, Closed or Rejected requests and for requests that
		// already have a PO. Any other operation is refused in those cases, and otherwise needs
		// CreatePR or ModifyPR.
		if(EntityOperation.GET.equals(apiRequest.operation) && canViewPR) return true;
		if("Canceled".equals(status) || "Closed".equals(status) || "Rejected".equals(status) || isPOCreated) return false;
		if(!(canCreatePR || canModifyPR)) return false;
		return true;
	}

	@Override
	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject,APIRequest apiRequest) throws Exception {
		// Applies the same rules as approvalAuthorization; the only difference is that the request
		// ID is the direct parent here.
		Long prID=apiRequest.navigationInfo.getParentId();
		Boolean canCreatePR=apiRequest.isUserInRole("CreatePR");
		Boolean canModifyPR=apiRequest.isUserInRole("ModifyPR");
		Boolean canViewPR=apiRequest.isUserInRole("ViewPR");
		Boolean isPOCreated=new PurchaseRequestRepository().isPOAlreadyCreated(prID);
		EntityBeanObject prBean= SDPAPIUtil.getEntityBeanObject("purchase_request", prID);
		String status=prBean.optJSONObject("status").optString("name");
		if(EntityOperation.GET.equals(apiRequest.operation) && canViewPR) return true;
		if("Canceled".equals(status) || "Closed".equals(status) || "Rejected".equals(status) || isPOCreated) return false;
		if(!(canCreatePR || canModifyPR)) return false;
		return true;
	}
	

	@Override
	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
		Long prID=apiRequest.navigationInfo.getGrandParentInfo().getParentId();
		EntityBeanObject prBean= SDPAPIUtil.getEntityBeanObject("purchase_request", prID);
		String status=prBean.optJSONObject("status").optString("name");
		Boolean canViewPR=apiRequest.isUserInRole("ViewPR"); 
		// Requires ViewPR and a status of Open, Pending Approval or Approved; any other status,
		// such as Closed, gives false whatever the roles.
		if(canViewPR && ("Open".equals(status) || "Pending Approval".equals(status) || "Approved".equals(status))){
			return true;
		}
		return false;
	}

	@Override
	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
		// This hook and the next two deny level actions, level resets and deletion of action
		// takens to every caller.
		return false;
	}

	@Override
	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
		return false;
	}

	@Override
	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
		return false;
	}

	@Override
	public Long getSiteIdForEntity(Long entityId) {
		return null;
	}

	@Override
	public String[] replaceApprovalLink(String content, Long moduleId, String key, Long userId, JSONObject levelJson,Long approvalId) throws Exception {
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(ServiceDeskUtil.getInstance().getSDWebUrl());
		// The template is filled only for its second element, the description, which becomes
		// contents[1]; contents[0] is the caller's content after link substitution.
		String[] notificationContent= NotificationFactory.getInstance().getNotificationContent("PRPendingApprovalNotification", (new PurchaseRepository()).getPRFullDetails(moduleId));
		link.append("/PRApproval?id=").append(moduleId).append("&approval_id="+approvalId);
		String url=link.toString()+"&KEY="+key+"&operation=get&PORTALID="+MDHThreadLocal.getHelpdesk();
		// Every "$Link" in content is replaced with a URL that carries the request ID, the
		// approval ID, the key, operation=get and the current helpdesk portal ID.
		content = content.replaceAll("\\$Link", url);
		String[] contents = new String[2];
		contents[0]=content;
		contents[1]=notificationContent[1];
		return contents;
	}

	@Override
	public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId,String module, Long statusId, JSONObject approvalLevel, String configuredRule) throws Exception {
		// The approval being acted on is left out of the loop's count, so its new status is
		// counted once, through statusId, further down.
		Long approvalId=apiRequest.entityId;
		JSONArray approvals = approvalLevel.getJSONArray("approvals");
		int approvalCount = approvals.length();
		int approvedCount = 0;

		// Counts approvals that are not deleted, already approved and not the current approval;
		// approvalCount, however, counts every entry, deleted ones included.
		for (int i = 0; i < approvals.length(); i++) {
			JSONObject approval = approvals.getJSONObject(i);
			Long currApprovalId=approval.getLong("id");
			if (!approval.getBoolean("deleted")) {
				Long currStatusId = approval.getJSONObject("status").getLong("id");
				if (MultiLevelApprovalUtil.approved.equals(currStatusId)) {
					if(!approvalId.equals(currApprovalId)) approvedCount++;
				}
			}
		}
		// Only an incoming approved status can auto-approve the level; a null or any other status
		// returns false. Example: with 3 approvals, 1 other already approved and the current one
		// approved, approvedCount becomes 2. The "or" rule returns true, while "and" returns false
		// because 2 is not 3.
		if(statusId !=null && statusId.equals(MultiLevelApprovalUtil.approved)){
			approvedCount++;
			if(configuredRule.equalsIgnoreCase("or")) return true;
			else if(configuredRule.equalsIgnoreCase("and")){
				if(approvalCount == approvedCount) return true;
			}
		}
		return false;

	}

	@Override
	public String getBaseTableName() {
		// Together with getBaseColumnName, names the module's base table and its key column.
		return "PurchaseRequest";
	}

	@Override
	public String getBaseColumnName() {
		return "REQUESTID";
	}

	@Override
	public boolean approvalClarificationAuthorization(AuthInfo authInfo,JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		return false;
	}

	@Override
	public JSONObject getNotificationJSON(Long moduleId, Long userId) throws Exception {
		JSONObject newJSON = new JSONObject();
		PurchaseRepository repository = new PurchaseRepository();
		String[] notificationContent= NotificationFactory.getInstance().getNotificationContent("PRPendingApprovalNotification", repository.getPRFullDetails(moduleId));
		newJSON.put("title", notificationContent[0]);
		// The description has its "$Comment" placeholder removed, because no comment applies to a
		// pending-approval notice.
		newJSON.put("description", notificationContent[1].replaceAll("\\$Comment", ""));
		return newJSON;
	}
	@Override
	public String getModuleMappingTable(){
		// The table that maps approval levels to purchase requests; the history queries below join
		// through it as PR_ApprovalLevel.
		return "PR_APPROVALLEVEL";
	}

	@Override
	public String getStageColumn() {
		return null;
	}

	@Override
	public void setStageColumn(String stageColumn) {

	}

    @Override
    public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception
    {
        Long parentEntityId =apiRequest.navigationInfo.getGrandParentInfo().getParentId();
        EntityBeanObject prBean = SDPAPIUtil.getEntityBeanObject("purchase_request", parentEntityId);
        String status = prBean.optJSONObject("status").optString("name");

        // A designated approver is allowed outright while the status is Pending Approval.
        // Otherwise the method falls through to the cost-limit check, which does not look at
        // status at all.
        if(PurchaseOrderAPIUtil.getInstance().canApprovePR(parentEntityId, apiRequest.userId) && "Pending Approval".equals(status))
        {
            return true;
        }
        Double costLimit = POUtil.getApproverCostLimit(apiRequest.userId);
        Double totalcost = new PurchaseRepository().getTotalCost(parentEntityId);
        // Stays 0 when the request has no vendor. If the vendor currency lacks exchange_rate,
        // org.json's optDouble gives NaN, and NaN > 0 is false, so in both cases the total is left
        // unconverted.
        Double exchangeRate=0.0;
        if(!prBean.isNull("vendor"))
        {
            Long vendorId = prBean.optJSONObject("vendor").optLong("id");
            JSONObject vendorObj = SDPAPIUtil.getEntityBeanObject("vendor", vendorId);
            exchangeRate = vendorObj.optJSONObject("currency").optDouble("exchange_rate");
        }
        if(exchangeRate>0){
            // Converts the total by the vendor's rate; for example, a total of 500 with a rate of
            // 2 gives 250, and that is compared with the approver's limit.
            totalcost = totalcost/exchangeRate;
        }
        // A limit of -1 means no limit; any other limit must be strictly above the converted
        // total, so a limit of 250 against a total of 250 returns false.
        if((costLimit == -1 || (totalcost < costLimit))){
            return true;
        }
        return false;
    }
    @Override
    public void addHistoryForApprovalOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
        // A sub-request is redirected to its parent, so the transient HISTORYID is shared by all
        // sub-requests of one client call.
        APIRequest apiRequest=APIContext.getAPIRequest();
        if(apiRequest.isSubRequest()){
            apiRequest=((APIRequest.SubApiRequest)APIContext.getAPIRequest()).getParentRequest();
        }
        // History is recorded only for requests that come from the client.
        if(apiRequest.requestPolicy.fromClient){
            Object historyID=apiRequest.getTransientValue("HISTORYID");
            Row historyRow=new Row("PRHistory");
            // The first approval added in a call creates the PRHistory row and stores its ID on
            // the request. Later approvals in the same call reuse that ID, so several approvers
            // added together fall under one history entry.
            if(historyID ==null){
                historyRow.set("REQUESTID",info.getGrandParentInfo().getParentId());
                historyRow.set("OPERATION","approval_add");
                historyRow.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getUserId());
                historyRow.set("OPERATIONTIME", System.currentTimeMillis());
                newdo.addRow(historyRow);
                historyID=historyRow.get("HISTORYID");
                apiRequest.setTransientValue("HISTORYID",historyID);
            }
            // Looks up the level number of the approval level given by info.getParentId, joined to
            // PR_ApprovalLevel, so the diff row can name the level.
            SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ApprovalLevel"));
            sql.addSelectColumn(Column.getColumn("ApprovalLevel","id"));
            sql.addSelectColumn(Column.getColumn("ApprovalLevel","name"));
            sql.addSelectColumn(Column.getColumn("ApprovalLevel","level"));
            sql.addJoin(new Join("ApprovalLevel","PR_ApprovalLevel",new String[]{"id"},new String[]{"LevelID"},2));
            sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel","ID"));
            sql.setCriteria(new Criteria(Column.getColumn("ApprovalLevel","id"),info.getParentId(),0));
            DataObject dObj= DataAccessUtil.getInstance().get(sql);
            String level=dObj.getFirstRow("ApprovalLevel").get("level").toString();

            // Records the newly added approver as a "C" diff on APPROVERID, keyed to the level
            // number and linked to the shared history row.
            Row historyDiffRow1=new Row("PRHistoryDiff");
            historyDiffRow1.set("COLUMNNAME","APPROVERID");
            historyDiffRow1.set("RELATIVECOLUMN","level");
            historyDiffRow1.set("RELATIVECOLUMN_VALUE",level);
            historyDiffRow1.set("OPERATION","C");
            historyDiffRow1.set("CURRENT_VALUE",newdo.getFirstValue("ApprovalDetails","APPROVERID"));
            historyDiffRow1.set("HISTORYID",historyID);
            newdo.addRow(historyDiffRow1);
        }
    }

    @Override
    public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {
        // Unlike the add path, which puts rows into the caller's newdo, deletion builds its own
        // data object and writes it at once through update.
        DataObject dObj= ResourcesUtil.getInstance().constructDataObject();
        Row historyRow=new Row("PRHistory");
        historyRow.set("REQUESTID",apiRequest.navigationInfo.getGrandParentInfo().getParentId());
        historyRow.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATIONTIME",System.currentTimeMillis());
        historyRow.set("OPERATION","approval_delete");
        // Finds the level and approver of the approval being deleted, entityId, by joining
        // ApprovalDetails to ApprovalLevel and PR_ApprovalLevel. The approval row must still exist
        // when this runs.
        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addJoin(new Join("ApprovalDetails","ApprovalLevel",new String[]{"approval_level_id"},new String[]{"id"},2));
        sql.addJoin(new Join("ApprovalLevel","PR_ApprovalLevel",new String[]{"id"},new String[]{"LevelID"},2));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails","APPROVERID"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel","id"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel","name"));
        sql.addSelectColumn(Column.getColumn("ApprovalLevel","level"));
        sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel","ID"));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails","APPROVALID"),apiRequest.entityId,0));
        DataObject levelDObj= DataAccessUtil.getInstance().get(sql);
        Row levelRow=levelDObj.getFirstRow("ApprovalLevel");
        String level=levelRow.get("level").toString();
        Row approvalRow=levelDObj.getFirstRow("ApprovalDetails");
        Row historyDiffRow1=new Row("PRHistoryDiff");
        historyDiffRow1.set("COLUMNNAME","APPROVERID");
        historyDiffRow1.set("RELATIVECOLUMN","level");
        historyDiffRow1.set("RELATIVECOLUMN_VALUE",level);
        historyDiffRow1.set("CURRENT_VALUE",(Long)approvalRow.get("APPROVERID"));
        historyDiffRow1.set("HISTORYID",historyRow.get("HISTORYID"));
        // "R" marks the removal, the counterpart of the "C" written when an approver is added.
        historyDiffRow1.set("OPERATION","R");
        // Each deletion writes its own new history row; there is no transient sharing as in
        // addHistoryForApprovalOperation.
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
}
