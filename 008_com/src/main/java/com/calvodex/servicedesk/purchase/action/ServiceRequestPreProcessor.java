/*
 * Lists service requests for a given purchase request, renders their due-by cells, and rewrites
 * export SQL. getModifiedSQL adds its filters only when the task parameter is showUnAssociatedSRs
 * and a requestId is given; any other call pins the list to WORKORDERID -1. Both paths then add
 * the user's site restriction unless the user holds SDAdmin. renderCellValue blanks DUEBYTIME
 * values of zero or less, and getExportSQLString reformats the same column in exported SQL.
 */
package com.calvodex.servicedesk.purchase.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;

import java.util.ArrayList;

public class ServiceRequestPreProcessor extends FlexiPreprocess{

	private String disableLink = "<img src='/images/editicondis.gif' border='0' height='13' vspace='0' width='19'>";
	private String modifyPR = "ModifyPR";
	private String closedState = "Closed"; // NO I18N
	private String prstatus = "prstatus"; // NO I18N
	private String duebytime = "DUEBYTIME"; //NO I18N
	
	
	/**
	 * Filters are added to the incoming criteria with and(), and a new Criteria is made only when
	 * the query had none.
	 */
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {

		String task = getServletRequest().getParameter("task");
		String requestId = getServletRequest().getParameter("requestId");
		Criteria existCriteria = query.getCriteria();

		// task is matched case-insensitively; requestId is the purchase request id, and
		// Long.valueOf throws on a non-numeric value.
		if(requestId != null && task != null && "showUnAssociatedSRs".equalsIgnoreCase(task)) //NO I18N
		{
			Long purchaseRequestId = Long.valueOf(requestId);
			String[] statusId = {"STATUSID"};//NO I18N
			String[] appStatusId = {"APPR_STATUSID"};//NO I18N
			String[] workOrderId = {"WORKORDERID"}; //NO I18N
			String[] purchaseOrderId = {"PURCHASEORDERID"}; //NO I18N 

			// Joins the delete history and approval-status tables so their columns can be tested
			// below; a later criterion tests the history row's WORKORDERID against null.
			Join trash = new Join("WorkOrder", "WORKORDERDELETEHISTORY", workOrderId, workOrderId, 1); //NO I18N
			query.addJoin(trash);

			Join appStatusDefinition = new Join("WorkOrderStates", "ApprovalStatusDefinition", appStatusId, statusId, 1); //NO I18N 
			query.addJoin(appStatusDefinition);

			if(existCriteria == null){
				existCriteria = new Criteria(Column.getColumn("requestStatus", "ISPENDING"), Boolean.TRUE, 0); //NO I18N
			}
			else
			{
				existCriteria = existCriteria.and(Column.getColumn("requestStatus", "ISPENDING"), Boolean.TRUE, 0); //NO I18N
			}


			// Accepts an approval status name of Approved or null, alongside a pending request
			// status and IS_CATALOG_TEMPLATE true.
			Criteria approvalCri = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), "Approved", 0); //NO I18N
			approvalCri = approvalCri.or(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), null, 0); //NO I18N

			existCriteria = existCriteria.and(approvalCri);
			existCriteria = existCriteria.and(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0);  //NO I18N
			existCriteria = existCriteria.and(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), null, 0); //NO I18N

			// Service requests must share the purchase request's site only when it has one;
			// otherwise no site criterion is added here.
			Long siteId = new PurchaseRequestRepository().getPurchaseRequestSiteId(purchaseRequestId);

			if(siteId != null){
				existCriteria = existCriteria.and(Column.getColumn("WorkOrder", "SITEID"), siteId, 0); //NO I18N
			}
			//Exclude service requests already linked to purchase orders of this request
			SelectQueryImpl srSubQry = new SelectQueryImpl(Table.getTable("PRPOAssociation"));  //NO I18N
			// The subquery reaches work orders from this purchase request's purchase orders
			// through WorkOrderToPurchaseOrder, and WorkOrder.WORKORDERID is compared with them.
			srSubQry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder","WORKORDERID")); //NO I18N
			Join joinPRtoPO = new Join("PRPOAssociation","WorkOrderToPurchaseOrder", purchaseOrderId,purchaseOrderId,2); //NO I18N
			srSubQry.addJoin(joinPRtoPO);
			srSubQry.setCriteria(new Criteria(Column.getColumn("PRPOAssociation", "REQUESTID"), purchaseRequestId, 0));  //NO I18N
			DerivedColumn srcondtlColumn = new DerivedColumn("WORKORDERID",srSubQry); //NO I18N
			existCriteria = existCriteria.and(new Criteria( Column.getColumn("WorkOrder", "WORKORDERID"), srcondtlColumn, 9));  //NO I18N


			//Exclude service requests already associated to this purchase request
			SelectQueryImpl SubQryForPR = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));  //NO I18N
			SubQryForPR.addSelectColumn(Column.getColumn("WOToPurchaseRequests","WORKORDERID")); //NO I18N
			SubQryForPR.setCriteria(new Criteria(Column.getColumn("WOToPurchaseRequests","REQUESTID"),purchaseRequestId,0));  //NO I18N
			DerivedColumn condtlColumnForPR = new DerivedColumn("WORKORDERID",SubQryForPR); //NO I18N
			existCriteria = existCriteria.and(new Criteria( Column.getColumn("WorkOrder", "WORKORDERID"), condtlColumnForPR, 9));  //NO I18N

			query.setCriteria(existCriteria);
		}
		else	
		{
			// Without the task and requestId, WORKORDERID is pinned to -1, so only rows with that
			// id are listed.
			if(existCriteria == null){
				existCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), -1L, 0); //NO I18N
			}
			else
			{
				existCriteria = existCriteria.and(Column.getColumn("WorkOrder", "WORKORDERID"), -1L, 0); //NO I18N
			}
			query.setCriteria(existCriteria);
		}
		
                
		
		// Criteria are re-read from the query because both branches above stored theirs; a null
		// site restriction leaves the query as it is.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){//NO I18N
                    Criteria siteCriteria = ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(ServiceDeskUtil.getInstance().getUserId(),"WorkOrder");
                    if(siteCriteria != null){
                        existCriteria = query.getCriteria();
                        if(existCriteria == null){
                            existCriteria = siteCriteria;
                        }
                        else{
                            existCriteria = existCriteria.and(siteCriteria);
                        }
                        query.setCriteria(existCriteria);
                    }
                }
		
		return query;
	}

	/**
	 * A DUEBYTIME of 0 or less, such as 0 or -1, renders as an empty string and bypasses the
	 * parent renderer; a non-numeric value makes Long.valueOf throw, and every other cell goes to
	 * the parent unchanged.
	 */
	@Override
	public String renderCellValue(FlexColumn columnObj, String nameTag,
			Long userId, Object value, DataSet rowData) throws Exception
			{
		
		if(duebytime.equals(columnObj.name) && value != null)
		{
			if (Long.valueOf(value.toString()) <= 0) {
				value = "";
				return value.toString();
			}
		}
		
		return super.renderCellValue(columnObj, nameTag,
				userId, value, rowData);
			}	
	/**
	 * Builds the SQL text from orgQuery and reformats the WorkOrder.DUEBYTIME column in its select
	 * part for the current user.
	 */
	@Override
	public String getExportSQLString(SelectQuery orgQuery , ArrayList<FlexColumn> headersList) throws Exception
	{
		
		super.getExportSQLString(orgQuery, headersList);
		String sqlQuery = RelationalAPI.getInstance().getSelectSQL(orgQuery);
		try
		{
			new SDResourceBundle(getServletRequest());
			
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			// The split tries upper-case and then lower-case WHERE; only SQL with exactly one
			// WHERE is rewritten, so SQL with none or with several, for example from subqueries,
			// is returned as generated, and an exception also returns the unmodified SQL.
			String[] selectColumns = sqlQuery.split(" WHERE ");//NO I18N
			if(selectColumns.length == 1)
			{
				selectColumns = sqlQuery.split(" where ");//NO I18N
			}

			if(selectColumns.length == 2)
			{
				selectColumns[0] = updateSQLDateColumn(selectColumns[0],"WorkOrder","DUEBYTIME",userId);//NO I18N

				sqlQuery = selectColumns[0]+ " WHERE " + selectColumns[1];
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
		}
		return sqlQuery;
	}
}
