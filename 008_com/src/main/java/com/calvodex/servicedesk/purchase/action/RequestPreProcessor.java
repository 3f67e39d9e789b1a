/*
 * Shapes the purchase request list view: getModifiedSQL narrows the list query by whichever
 * request parameter is present, and renderCellValue turns each fetched cell into HTML. The
 * parameters are tested in a fixed order, so filterBy wins over serviceRequestId, which wins over
 * associatePRTo. The query always gains the PurchaseOrder id and custom id columns, which
 * renderCellValue reads back from each row to lock the edit icon and to label the order status.
 * Both methods read the same servlet request, so a serviceRequestId or task value changes both the
 * rows chosen and how their cells render. The resource bundle and overdue icon built in the
 * constructor are used only by renderCellValue.
 */
package com.calvodex.servicedesk.purchase.action;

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
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;

public class RequestPreProcessor extends FlexiPreprocess{

	/**
	 * HTML for a greyed-out edit icon, returned in place of the normal edit-box cell whenever
	 * renderCellValue decides a row must not be edited.
	 */
	private String disableLink = "<img src='/images/editicondis.gif' border='0' height='13' vspace='0' width='19'>";
	/**
	 * Built in the constructor with a localized tooltip; it stays null if the constructor's bundle
	 * lookup throws.
	 */
	private String overdueIcon = null;
	private String modifyPR = "ModifyPR";
	private String closedState = "Closed"; // NO I18N
	private String openState = "Open"; // NO I18N
	private String approvalPendingState = "Pending Approval"; // NO I18N
	private String approvedState = "Approved"; // NO I18N
	/**
	 * Used both as a column alias and as the row key holding the request's status name.
	 */
	private String prstatus = "prstatus"; // NO I18N
	private String postatus = "postatus"; //NO I18N
	private String prsubject = "SUBJECT"; //NO I18N
	private String associateprfrompo = "associate_requests";  //NO I18N
	private String task = "task";  //NO I18N
	/**
	 * Placeholders in purchaseRequestViewSyntax: #1 is replaced by the row's REQUESTID and #2 by
	 * the escaped cell text, so id 42 and text Paper give a link calling viewFlexiRow( 42 ) that
	 * shows Paper.
	 */
	private String nameParameter = "#1";
	private String valueParameter = "#2";
	private String purchaseRequestViewSyntax = "<a href='javascript:viewFlexiRow( #1 )'>#2</a>";  //NO I18N
	private String prrequestid = "purchaseRequestId"; //NO I18N
	/**
	 * Row key of the required date, read as epoch milliseconds and compared with
	 * System.currentTimeMillis() to flag overdue requests.
	 */
	private String overDueColumn = "DATEREQUIRED";//NO I18N
	private String udfChar = "UDF_CHAR";//NO I18N
	/**
	 * task value that switches the serviceRequestId branch of getModifiedSQL from the list pinned
	 * to id -1 to the unassociated-request list.
	 */
	private String showUnAssociatedPR = "showUnAssociatedPRs";//NO I18N

	private SDResourceBundle bnd = null;
	/**
	 * Loads the current user's resource bundle and builds overdueIcon; any failure is printed and
	 * leaves bnd and overdueIcon null instead of failing construction.
	 */
	public RequestPreProcessor() {
		 try
		 {
			 bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			 overdueIcon = "<img class='task-overdue-icon' src='/images/spacer.gif' title='"+bnd.getString("sdp.reports.ReportWOList.overDue")+"' align='absmiddle' hspace='2'>"; // NO I18N

		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
	}


	/**
	 * Each branch extends the incoming criteria with and() instead of replacing them, creating a
	 * new Criteria only when the query had none.
	 */
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {


		String filterBy = (String) getServletRequest().getParameter("filterBy");
		Criteria existCriteria = query.getCriteria();


		if(filterBy != null){
			Long statusId = null;

			// Named filters other than the two active-list ones set statusId, which is applied
			// after this block; the active-list filters apply their own criteria here and leave
			// statusId null.
			if(!"allActivePRs".equals(filterBy) && !"allMyActivePRs".equals(filterBy))
			{
				// Overdue requests need an active state name and a DATEREQUIRED bounded by 0 and
				// the current time, the same bounds renderCellValue uses for the overdue icon;
				// statusId stays null, so no single status is added.
				if("overduePRs".equals(filterBy))
				{
					if (existCriteria == null) {
						existCriteria = new Criteria(Column.getColumn("request_status", "STATUSNAME"), new String[]{openState,approvalPendingState,approvedState}, 8);
					}
					else
					{
						existCriteria = existCriteria.and(Column.getColumn("request_status", "STATUSNAME"), new String[]{openState,approvalPendingState,approvedState}, 8);
					}

					
					existCriteria = existCriteria.and(Column.getColumn("PurchaseRequest", "DATEREQUIRED"), 0L, 5);
					existCriteria = existCriteria.and(Column.getColumn("PurchaseRequest", "DATEREQUIRED"), System.currentTimeMillis(), 7);
					query.setCriteria(existCriteria);
				}
				else if(!"all".equals(filterBy))
				{
					// Any other filter is taken as a status name; an unknown name yields -1, so
					// the list is limited to status id -1 instead of being left without a status
					// criterion.
					statusId = new PurchaseRepository().getStatusID(filterBy);
					if(statusId == null){
						statusId = -1L;
					}
				}
				else if("all".equals(filterBy))
				{
					// all leaves statusId null, so no status criterion is added.
					statusId = null;
				}
				else
				{
					statusId = -1L;
				}
			}
			else
			{
				if (existCriteria == null) {
					existCriteria = new Criteria(Column.getColumn("request_status", "STATUSNAME"), new String[]{openState,approvalPendingState,approvedState}, 8);
				}
				else
				{
					existCriteria = existCriteria.and(Column.getColumn("request_status", "STATUSNAME"), new String[]{openState,approvalPendingState,approvedState}, 8);
				}
				
				// Active lists also test PRPOAssociation.REQUESTID against null; allMyActivePRs
				// further keeps only requests whose TECHNICIANID is the current user.
				existCriteria = existCriteria.and(Column.getColumn("PRPOAssociation", "REQUESTID"), null, 0);
				if("allMyActivePRs".equals(filterBy))
				{
					existCriteria = existCriteria.and(Column.getColumn("PurchaseRequest", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), 0);
				}
				
				query.setCriteria(existCriteria);
			}



			// Reached after either filterBy branch; only the named-status path leaves statusId
			// non-null.
			if(statusId != null){
				if(existCriteria == null){
					existCriteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), statusId, 0);
				}
				else
				{
					existCriteria = existCriteria.and(Column.getColumn("PurchaseRequest", "STATUSID"), statusId, 0);
				}

				query.setCriteria(existCriteria);
			}
		}
		else if(getServletRequest().getParameter("serviceRequestId") != null){
			// Long.valueOf throws NumberFormatException for a non-numeric serviceRequestId, and it
			// propagates out of getModifiedSQL.
			Long serviceRequestId = Long.valueOf(getServletRequest().getParameter("serviceRequestId"));//NO I18N
			Boolean isArchivedRequest = Boolean.valueOf(getServletRequest().getParameter("isArchivedRequest"));//NO I18N
			String associationTable = "WOToPurchaseRequests";//NO I18N
			String taskName = getServletRequest().getParameter(task);
			// The archived flag switches the association table used by both the join and the
			// WORKORDERID criterion below.
			if(isArchivedRequest)
			{
				associationTable = "Arc_WOToPurchaseRequests"; //NO I18N
			}
			String[] requestId = {"REQUESTID"};//NO I18N
			if(showUnAssociatedPR.equals(taskName))
			{
				// Joins each purchase request to its service-request association rows, then tests
				// that row's WORKORDERID against null.
				Join serviceRequest = new Join("PurchaseRequest",associationTable, requestId,requestId,1); //NO I18N
				query.addJoin(serviceRequest);

				if(existCriteria == null){
					existCriteria = new Criteria(Column.getColumn(associationTable, "WORKORDERID"), null, 0);
				}
				else
				{
					existCriteria = existCriteria.and(Column.getColumn(associationTable, "WORKORDERID"), null, 0);
				}

				// When the service request has a site, requests must share it; users holding the
				// Resources not in any site or SDAdmin role also match a null SITEID.
				Long siteId = new PurchaseRequestRepository().getServiceRequestSiteId(serviceRequestId);
				if(siteId != null)
				{
					Criteria siteCriteria = new Criteria(Column.getColumn("PurchaseRequest", "SITEID"), siteId, 0);
					if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) //NO I18N
					{
						siteCriteria = siteCriteria.or(Column.getColumn("PurchaseRequest", "SITEID"), null, 0); //NO I18N
					}
					existCriteria = existCriteria.and(siteCriteria);
				}

				PurchaseRepository repository = new PurchaseRepository();  
				// Status ids of Closed, Canceled and Rejected are looked up by name each time the
				// query is built; a name that does not resolve may put null into the array.
				Long[] statusIds = {repository.getStatusID("Closed"),repository.getStatusID("Canceled"),repository.getStatusID("Rejected")}; //NO I18N
				existCriteria = existCriteria.and(Column.getColumn("PurchaseRequest", "STATUSID"), statusIds, 9);
				//Exclude requests already linked to purchase orders of this service request
				SelectQueryImpl prSubQry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));  //NO I18N
				prSubQry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID")); //NO I18N
				prSubQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder","WORKORDERID"),serviceRequestId,0));  //NO I18N
				// The purchase-order subquery is wrapped as a derived column so the outer
				// criterion can compare PRPOAssociation.PURCHASEORDERID with it; the or() branch
				// also keeps rows whose PURCHASEORDERID is null.
				DerivedColumn prcondtlColumn = new DerivedColumn("REQUESTID",prSubQry); //NO I18N
				Criteria prCriteria = new Criteria( Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), prcondtlColumn, 9);//NO I18N
				prCriteria = prCriteria.or(new Criteria( Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), null, 0));//NO I18N

				existCriteria = existCriteria.and(prCriteria);
				query.setCriteria(existCriteria);
			}
			else
			{
				// Without the unassociated-request task, REQUESTID is pinned to -1, so the view
				// shows only rows with that id.
				if(existCriteria == null){
					existCriteria = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), -1L, 0); //NO I18N
				}
				else
				{
					existCriteria = existCriteria.and(Column.getColumn("PurchaseRequest", "REQUESTID"), -1L, 0);
				}
				query.setCriteria(existCriteria);
			}
		}
		else if(getServletRequest().getParameter("associatePRTo") != null)
		{
			// Candidates for this purchase order must have a null PRPOAssociation.PURCHASEORDERID,
			// an Open or Approved status, and the order's vendor.
			Long purchaseOrderId = Long.valueOf(getServletRequest().getParameter("associatePRTo"));//NO I18N

			PurchaseRepository repository = new PurchaseRepository();  

			Long vendorId = repository.getPOVendor(purchaseOrderId);
			Long openStateId = repository.getStatusID("Open"); //NO I18N
			Long approvedStateId = repository.getStatusID("Approved"); //NO I18N

			if(existCriteria == null)
			{
				existCriteria = new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), null, 0); //NO I18N

			}
			else
			{
				existCriteria = existCriteria.and(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), null, 0); //NO I18N
			}
			existCriteria = existCriteria.and(Column.getColumn("PurchaseRequest", "STATUSID"), new Long[]{openStateId,approvedStateId}, 8);
			Criteria vendorCri = new Criteria(Column.getColumn("PurchaseRequest", "VENDORID"), vendorId, 0);
			existCriteria = existCriteria.and(vendorCri);

			//Check whether there are service requests which is associated to PO.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				// Only in service desk builds: the subquery collects request ids linked through
				// shared work orders to this purchase order, and PurchaseRequest.REQUESTID is
				// compared with that set.
				String[] workOrderId = {"WORKORDERID"}; //NO I18N
				String associationTable = "WOToPurchaseRequests"; //NO I18N
				SelectQueryImpl prSubQry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder")); //NO I18N
				prSubQry.addSelectColumn(Column.getColumn(associationTable,"REQUESTID")); //NO I18N
				Join joinPRtoPO = new Join("WorkOrderToPurchaseOrder",associationTable, workOrderId,workOrderId,2); //NO I18N
				prSubQry.addJoin(joinPRtoPO);
				prSubQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, 0));  //NO I18N
				DerivedColumn prcondtlColumn = new DerivedColumn("REQUESTID",prSubQry); //NO I18N
				existCriteria = existCriteria.and(new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), prcondtlColumn, 9)); //NO I18N
			}
			query.setCriteria(existCriteria);
		}
		// Added on every path, because renderCellValue reads PURCHASEORDERID and POCUSTOMID from
		// each row.
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
		query.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));

		// Criteria are re-read from the query because the branches above store theirs with
		// setCriteria; a null site restriction leaves the query unchanged.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){

			Criteria siteCriteria = ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(ServiceDeskUtil.getInstance().getUserId(),"PurchaseRequest");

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
	 * Branches form one else-if chain, so order matters: the first that matches decides, and only
	 * the status branches can fall through to the parent renderer.
	 */
	@Override
	public String renderCellValue(FlexColumn columnObj, String nameTag,
			Long userId, Object value, DataSet rowData) throws Exception
	{
		// Edit boxes are locked for users without the ModifyPR role, and whenever the list is
		// shown for a service request or for the associate_requests task.
		if(columnObj.type.equals(editbox) && (!ServiceDeskUtil.getInstance().isUserContainsRole(modifyPR,userId) || getServletRequest().getParameter("serviceRequestId") != null || associateprfrompo.equals(getServletRequest().getParameter(task)) )) //NO I18N 
		{
			return disableLink;
		}
		else if(associateprfrompo.equals(getServletRequest().getParameter(task)) && (prsubject.equals(columnObj.name) || prrequestid.equals(columnObj.alias)) ) //NO I18N
		{
			// In the associate_requests task, subject and purchaseRequestId cells become a link to
			// the row's REQUESTID with HTML-escaped text; value must not be null here because
			// toString is called on it.
			return purchaseRequestViewSyntax.replace(nameParameter, String.valueOf(rowData.getLong("REQUESTID"))).replace(valueParameter, escapeHtml(value.toString()));//NO I18N
		}
		else if(columnObj.type.equals(editbox) && (rowData.getLong("PURCHASEORDERID") > 0 || closedState.equals(rowData.getString(prstatus))) )//NO I18N
		{
			// Rows already tied to a purchase order (PURCHASEORDERID above 0) or in Closed state
			// also get the locked icon.
			return disableLink;
		}
		else if(prstatus.equals(columnObj.alias) && (openState.equals(rowData.getString(prstatus)) || approvalPendingState.equals(rowData.getString(prstatus)) || approvedState.equals(rowData.getString(prstatus))))
		{
			// Overdue only when DATEREQUIRED is positive and earlier than now, so 1000 is overdue
			// but 0 is not; the icon is prefixed and returned directly, skipping the parent
			// renderer, while active rows that are not overdue go to it unchanged.
			if(rowData.getLong(overDueColumn) > 0 && rowData.getLong(overDueColumn) < System.currentTimeMillis())
			{
				return overdueIcon+value;
			}
		}
		else if(postatus.equals(columnObj.alias) && value != null && !value.toString().equals("") )//NO I18N
		{
			// Rewrites the order-status cell as the localized order label, the row's POCUSTOMID
			// and the status in parentheses, so custom id 17 and status Ordered give the label
			// followed by 17 (Ordered); the result then goes to the parent renderer.
			value = bnd.getString("sdp.purchase.listViewI.po")+rowData.getString("POCUSTOMID")+" ("+value+")";
		}
		return super.renderCellValue(columnObj, nameTag,
				userId, value, rowData);
	}

	/**
	 * Escapes the five characters that are significant in HTML text and quoted attributes, one
	 * character at a time, so "&lt;" input becomes "&amp;lt;" rather than staying as is. text must
	 * not be null.
	 */
	private String escapeHtml(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break; //NO I18N
				case '<': sb.append("&lt;"); break; //NO I18N
				case '>': sb.append("&gt;"); break; //NO I18N
				case '"': sb.append("&quot;"); break; //NO I18N
				case '\'': sb.append("&#39;"); break; //NO I18N
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}
