/*
 * Maps purchase-order payments between API input and the PaymentDetails table, keeping a linked
 * POPaymentNotification row with a reminder window and escalation recipients. convertToDO
 * cross-links the payment and notification rows and sets the window when requested.
 * updateDOForEdit re-applies or clears the window and keeps the EscalateToMediator and EscalateToN
 * rows on one shared ESCALATETOID, while convertToJSON reports the window back in days. Adds are
 * gated by the parent purchase order's status, and deleting a payment also deletes its
 * notification row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;

import java.util.Iterator;

import org.json.JSONArray;

public class POPaymentHandler extends DefaultEntityHandler {

	public POPaymentHandler(Entity entity) {
		super(entity);
		
	}
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// Reads the bean from getBeanObjectInInput, unlike the edit path below, which uses
		// getCurrentBeanObject.
		EntityBeanObject eob = apiRequest.inputData.getBeanObjectInInput();
		if(dobj.containsTable("PaymentDetails")){
			Row poPaymentNotificationRow = dobj.getFirstRow("POPaymentNotification");
			Row poPaymentRow = dobj.getFirstRow("PaymentDetails");
			// The payment's purchase order id is copied onto the notification row, and the
			// notification id onto the payment row, so each references the other when saved.
			Long poID = (Long)poPaymentRow.get("PURCHASEORDERID");
			poPaymentNotificationRow.set("PURCHASEORDERID", poID);
			poPaymentRow.set("POPAYMENTNOTIFYID", poPaymentNotificationRow.get("POPAYMENTNOTIFYID"));
			// A missing is_notify counts as false; when true, notify_before_days is required by
			// getLong and stored with ISESCALATED reset to false.
			if(eob.optBoolean("is_notify")) {
				poPaymentNotificationRow.set("ESCALATEBEFORE", PurchaseOrderAPIUtil.getDaysInSeconds(eob.getLong("notify_before_days")));
				poPaymentNotificationRow.set("ISESCALATED", false);
			}
		}
		return dobj;
	}
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// The base edit runs first so the rows examined here already reflect the request.
		super.updateDOForEdit(apiRequest, dobj);
		EntityBeanObject eob = apiRequest.inputData.getCurrentBeanObject();
		Row poPaymentNotifyRow = dobj.getFirstRow("POPaymentNotification");
		if(dobj.containsTable("EscalateToN")) {
			// An explicit false deletes the mediator row and nulls the window and recipient link;
			// an absent is_notify keeps the current settings.
			if(eob.has("is_notify") && ! eob.getBoolean("is_notify")) {
				dobj.deleteRow(dobj.getFirstRow("EscalateToMediator"));
				poPaymentNotifyRow.set("ESCALATEBEFORE", null);
				poPaymentNotifyRow.set("ISESCALATED", false);
				poPaymentNotifyRow.set("ESCALATETOID", null);
			}
			else {
		        if (eob.isUserGivenField("notify_before_days")) {
		        	poPaymentNotifyRow.set("ESCALATEBEFORE", PurchaseOrderAPIUtil.getDaysInSeconds(eob.getLong("notify_before_days")));
		        }
		        // The window is scaled by 1000 before comparison with millisecond timestamps: a
		        // stored 3600 becomes 3,600,000 ms, and ISESCALATED returns to false only if the
		        // due date lies beyond now plus that span.
		        if (poPaymentNotifyRow.get("ESCALATEBEFORE") != null) {
		              long notifyBefore = (((Long) poPaymentNotifyRow.get("ESCALATEBEFORE")) * 1000);
		              Long payDueDate = (Long) poPaymentNotifyRow.get("PAYMENTDUEDATE");
		              long currentTime = System.currentTimeMillis();
		              if (payDueDate > currentTime+notifyBefore) {
		            	  poPaymentNotifyRow.set("ISESCALATED", false);
		              }
		        }
		        // Reuses the existing mediator row or creates one, copying its ESCALATETOID onto
		        // the notification row so both share the id.
		        Row escMediatorRow = null;
		        if(dobj.containsTable("EscalateToMediator")) {
		        	escMediatorRow = dobj.getFirstRow("EscalateToMediator");
		        }
		        else {
		        	escMediatorRow = new Row("EscalateToMediator");
		        	poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
		        	dobj.addRow(escMediatorRow);
		        }
        		// Each EscalateToN row is set to the mediator's ESCALATETOID so all recipients
        		// attach to that single mediator.
        		Iterator  it = dobj.getRows("EscalateToN");
        		while(it.hasNext()) {
        			Row escToNRow = (Row)it.next();
        			escToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
        			dobj.updateRow(escToNRow);
        		}
			}
		}
		else {
			poPaymentNotifyRow.set("ESCALATEBEFORE", null);
			poPaymentNotifyRow.set("ISESCALATED", false);
			poPaymentNotifyRow.set("ESCALATETOID", null);
		}
		// Marking the notification row updated on every branch persists the changes made above.
		dobj.updateRow(poPaymentNotifyRow);
		
	}
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dobj) throws Exception {
		EntityBeanObject eob = super.convertToJSON(apiRequest, dobj);
		if(dobj.containsTable("POPaymentNotification")) {
			Row poPaymentNotificationRow = dobj.getFirstRow("POPaymentNotification");
			// is_notify mirrors whether ESCALATEBEFORE is non-null, and notify_before_days is the
			// stored value converted to days as a string, else null.
			Long esclDays = (Long)poPaymentNotificationRow.get("ESCALATEBEFORE");
			eob.put("is_notify", esclDays != null);
			eob.put("notify_before_days",esclDays != null ? PurchaseOrderAPIUtil.getSecondsInDays(esclDays).toString() : null  );
		}
		return eob;
	}
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception {
		if(!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}
		EntityOperation oper = info.originalEntityOperation;
		// The status check applies only to ADD requests from ModifyPurchaseOrder users; all other
		// requests pass after the base check.
		if(EntityOperation.ADD == apiRequest.operation) {
			if(apiRequest.isUserInRole("ModifyPurchaseOrder")){
				Long poID = info.parentInfo.getParentId();
				PurchaseOrderBean poBean = PurchaseOrderAPIUtil.getPurchaseOrder(poID);
				String poStatus = poBean.getStatus();
				Boolean isApprovalConfigured = PurchaseOrderAPIUtil.isApprovalConfigured(poID);
				// Open qualifies only without configured approval; statuses outside this set deny
				// the add, either quietly for link requests or with error code 4001 on status.
				if ((poStatus.equals("Open") && !isApprovalConfigured)
						|| poStatus.equals("Approved") 
						|| poStatus.equals("Partially Received") 
						|| poStatus.equals("Items Received") 
						|| poStatus.equals("Ordered") 
						|| poStatus.equals("Payment Done") 
						|| poStatus.equals("Invoice Received")) {
					return true;
				} else {
					if("_links".equals(apiRequest.convenienceOperationName)){ // deny without throwing when only links are requested
						return false;
					}
		            throw new SDPAPIException("sdp.purchase.operation.error", poStatus, 4001, "status");
				}
			}
		}
		return true;
	}
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// Read before the base delete runs, so the matching POPaymentNotification row can then be
		// deleted by this id.
		Long poNotifyID = (Long)entityDO.getValue("PaymentDetails", "POPAYMENTNOTIFYID",(Criteria) null);
		super.handleDelete(entityDO, apiRequest, entityJSON);
		Criteria criteria = new Criteria(Column.getColumn("POPaymentNotification", "POPAYMENTNOTIFYID"), poNotifyID, 0);
	    ResourcesUtil.getInstance().getPersistenceLite().delete(criteria);
	}
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		return super.getSelectQueryForEntityGet(id);
	}
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		// notify_technicians is fetched by joining PaymentDetails through POPaymentNotification
		// and EscalateToMediator to EscalateToN for the given PAYMENTDETAILSID; other fields fall
		// back to the base query.
		if(field.getName().equals("notify_technicians")) {
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("PaymentDetails"));
    		sq.addSelectColumn(Column.getColumn("PaymentDetails","PAYMENTDETAILSID"));
    		sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
    		Join join1 = new Join("PaymentDetails","POPaymentNotification",new String[] {"POPAYMENTNOTIFYID"},new String[] {"POPAYMENTNOTIFYID"},2);
    		Join join2 = new Join("POPaymentNotification","EscalateToMediator",new String[] {"ESCALATETOID"},new String[] {"ESCALATETOID"},2);
    		Join join3 = new Join("EscalateToMediator","EscalateToN",new String[] {"ESCALATETOID"},new String[] {"ESCALATETOID"},2);
    		sq.addJoin(join1);
    		sq.addJoin(join2);
    		sq.addJoin(join3);
    		Criteria baseCriteria = new Criteria(Column.getColumn("PaymentDetails","PAYMENTDETAILSID"), id, 0);
    		sq.setCriteria(baseCriteria);
    		return sq;
    	} else {
    		return super.getSelectQueryForCollectionField(field, id);
    	}
	}
}
