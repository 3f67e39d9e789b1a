/*
 * Adds per-user notification rows to a pending notification DataObject when purchase requests or
 * purchase orders are cancelled. handleDataObject looks in dObj for the DynamicNotifications rows
 * of type "PR-canceled" and "PO-canceled". It then scans refDO for PurchaseRequest or
 * PurchaseOrder rows whose STATUSID was changed to the Canceled status id. The collected ids go to
 * a helper that queries for the linked technicians and adds one UserNotifications row per distinct
 * technician, tied to the dynamic row's id. When a helper adds nothing, that dynamic row is
 * deleted from dObj.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.servicedesk.notification.persistence.CustomNotificationHandler;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PurchaseNotificationHandler implements CustomNotificationHandler
{
	public void handleDataObject(final DataObject refDO, final DataObject dObj)
			throws Exception {
		// Nothing happens unless dObj already holds dynamic notification rows; refDO only supplies
		// the purchase rows whose status change is inspected.
		if (dObj.containsTable("DynamicNotifications")) {
			// this is for purchase - canceled status ; -PurchaseRequest & PurchaseOrder
			Row dynamicRowObj = dObj.getRow(
					"DynamicNotifications",
					new Criteria(Column.getColumn("DynamicNotifications",
							"NOTIFY_TYPE"), "PR-canceled", 0));
			// The old and new status holders are shared by the PR pass and the PO pass below, and
			// each row overwrites them.
			Long oldStatusId = null;
			Long newStatusId = null;
			boolean isPRNotificationAdded = false;
			boolean isPONotificationAdded = false;
			// if PurchaseRequest is cancelled, then notify to the tech of SR
			// which are linked with PR
			if (dynamicRowObj != null
					&& refDO.containsTable("PurchaseRequest")
					&& ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				Row rowObj = null;
				List requestIds = new ArrayList();
				// A REQUESTID is collected when the row's new STATUSID is non-null, passes the !=
				// check against its original value and equals the id that PurchaseRepository
				// returns for "Canceled".
				for (Iterator it = refDO.getRows("PurchaseRequest"); it
						.hasNext();) {
					rowObj = (Row) it.next();
					oldStatusId = (Long) rowObj.getOriginalValue("STATUSID");
					newStatusId = (Long) rowObj.get("STATUSID");
					if (newStatusId != null
							&& oldStatusId != newStatusId
							&& newStatusId
									.equals(new PurchaseRepository()
											.getStatusID("Canceled"))) {
						requestIds.add((Long) rowObj.get("REQUESTID"));
					}
				}
				// If no request moved to Canceled, the PR-canceled row is left in dObj untouched;
				// it is only deleted when a helper call adds no user rows.
				if (requestIds.size() > 0) {
					isPRNotificationAdded = notidyToSRTechnicians(requestIds,
							dynamicRowObj, dObj);
					// if no user notification rows were added,
					// then delete the dynamicNotification row.
					if (!isPRNotificationAdded) {
						dObj.deleteRow(dynamicRowObj);
					}
				}
			} else { // otherwise delete the PR-canceled dynamic notification row
				// Reached when there is no PR-canceled row, refDO has no PurchaseRequest table, or
				// this is not a service desk build; in the last two cases the row is dropped so it
				// carries no recipients.
				if (dynamicRowObj != null) {
					dObj.deleteRow(dynamicRowObj);
				}
			}
			// if PO is cancelled, then notify to the tech of PR which are
			// linked with PO
			dynamicRowObj = dObj.getRow("DynamicNotifications", new Criteria(
					Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"),
					"PO-canceled", 0));
			// Same scan as for requests but over PurchaseOrder rows keyed by PURCHASEORDERID, with
			// no build check.
			if (dynamicRowObj != null && refDO.containsTable("PurchaseOrder")) {
				Iterator poItr = refDO.getRows("PurchaseOrder");
				List<Long> purchaseOrderIds = new ArrayList<Long>();
				while (poItr.hasNext()) {
					Row poRow = (Row) poItr.next();
					oldStatusId = (Long) poRow.getOriginalValue("STATUSID");
					newStatusId = (Long) poRow.get("STATUSID");
					if (newStatusId != null
							&& oldStatusId != newStatusId
							&& newStatusId
									.equals(new PurchaseRepository()
											.getStatusID("Canceled"))) {
						purchaseOrderIds.add((Long) poRow
								.get("PURCHASEORDERID"));
					}
				}
				if (purchaseOrderIds.size() > 0) {
					isPONotificationAdded = notidyToPRTechnicians(
							purchaseOrderIds, dynamicRowObj, dObj);
					// if no user notification rows were added,
					// then delete the dynamicNotification row.
					if (!isPONotificationAdded) {
						dObj.deleteRow(dynamicRowObj);
					}
				}
			}
		}
	}
	/**
	 * Queries purchaseRequest for owner_id, filtered by the given request ids and a second
	 * owner_id condition. It reads OWNERID from the workOrderStates rows of the result and returns
	 * true only if at least one UserNotifications row was added.
	 */
	private boolean notidyToSRTechnicians(final List<Long> requestIds, final Row dynamicRowObj, final DataObject dObj) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[] {"owner_id"});
		Compare criteria = new Compare("request_id", requestIds.toArray(),
				8);
		criteria = criteria.and("owner_id", null, 1);
		queryObj.addCriteria(criteria);
		// get the tech from sr if owner_id is not null
		 DataObject reqDO = new DOManager().getDataObject(queryObj);
		 // Without a workOrderStates table in the result nothing is added and false is returned,
		 // which makes the caller delete the dynamic row.
		 if (reqDO.containsTable("workOrderStates")) {
			 Row rowObj = null;
			 Long techId = null;
			 final String ownerId = "OWNERID";
			 List<Long> technicianIds = new ArrayList<Long>();
			 for (Iterator itr = reqDO.getRows("workOrderStates"); itr.hasNext();) {
				 rowObj = (Row) itr.next();
				 techId = (Long) rowObj.get(ownerId);
				 if (techId != null) {
					 if (techId != ServiceDeskUtil.getInstance().getUserId()) {
						 // The contains() check keeps each owner once, so two cancelled requests
						 // with the same owner yield a single notification row.
						 if(!technicianIds.contains(techId)) {
							 technicianIds.add(techId);
						 }
					 }
				 }
			 }
			 if (technicianIds.size() > 0) {
				 Row notifUserRow = null;
				 for (Long technicianId : technicianIds) {
					 // Each user row points back to the dynamic notification through
					 // DYNAMICNOTIFICATIONID, so the dynamic row must already carry that id when
					 // this runs.
					 notifUserRow = new Row("UserNotifications");
					 notifUserRow.set("DYNAMICNOTIFICATIONID", dynamicRowObj
					 .get("DYNAMICNOTIFICATIONID"));
					 notifUserRow.set("USERID", technicianId);
					 dObj.addRow(notifUserRow);
				 }
				 return true;
			 }
		 }
		 return false;
	}
	/**
	 * Same flow as the SR helper, but it selects technician by purchase_order_id, reads
	 * TECHNICIANID from PurchaseRequest rows, and makes no check against the current user.
	 */
	private boolean notidyToPRTechnicians(final List<Long> purchaseOrderIds,
			final Row dynamicRowObj, final DataObject dObj) throws Exception {
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest");
		queryObj.addFields(new String[] {"technician"});
		Compare criteria = new Compare("purchase_order_id", purchaseOrderIds.toArray(),
				8);
		criteria = criteria.and("technician", null, 1);
		queryObj.addCriteria(criteria);
		// get the tech from pr if technician is not null
		 DataObject purchaseDO = new DOManager().getDataObject(queryObj);
		 if (purchaseDO.containsTable("PurchaseRequest")) {
			 Row rowObj = null;
			 Long techId = null;
			 List<Long> technicianIds = new ArrayList<Long>();
			 for (Iterator it = purchaseDO.getRows("PurchaseRequest"); it
				 .hasNext();) {
				rowObj = (Row) it.next();
				techId =  (Long) rowObj.get("TECHNICIANID");
				if(techId != null) {
					if(!technicianIds.contains(techId)) {
						technicianIds.add((Long) rowObj.get("TECHNICIANID"));
					}
				}
			 }
			 if (technicianIds.size() > 0) {
				 Row notifUserRow = null;
				 for (Long technicianId : technicianIds) {
					 notifUserRow = new Row("UserNotifications");
					 notifUserRow.set("DYNAMICNOTIFICATIONID", dynamicRowObj
					 .get("DYNAMICNOTIFICATIONID"));
					 notifUserRow.set("USERID", technicianId);
					 dObj.addRow(notifUserRow);
				 }
				 return true;
			 }
		 }
		 return false;
	}
}
