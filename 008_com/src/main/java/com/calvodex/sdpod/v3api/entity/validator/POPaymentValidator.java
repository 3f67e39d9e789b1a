/*
 * Checks a payment against its purchase order on add and update, once the base validation has
 * passed; other operations return true after that step. It requires a positive amount_paid, loads
 * the order with its vendor-currency and payment rows through getPOPayment, and rejects the
 * payment when stored payments plus this amount exceed the order total. It fills exchange_rate
 * from the order when the request leaves it null, and writes the remaining amount_due back onto
 * the bean. When is_notify is set, it also requires technicians to notify, a due date and a notify
 * window.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class POPaymentValidator extends DefaultEntityValidator {
	
	public POPaymentValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		if(!super.validate(diff, currentBean, apiRequest)){
			return false;
		}
		
		if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE){
			
			Double amountPaid = currentBean.optDouble("amount_paid", 0d);
			// A null amount and an amount of zero or less are both rejected; optDouble falls back
			// to 0 only when the key is absent.
			if(currentBean.isNull("amount_paid") || amountPaid <= 0){
				throw new SDPAPIException("sdp.paymentdetails.addpayment.payamount.error.msg", 4001, "amount_paid");
			}
			
			// The parent id of the request is used as the purchase order id for the lookup below.
			Long poID = apiRequest.navigationInfo.getParentId();
			
			DataObject dobj = getPOPayment(poID);
			Double totalPrice = null;
			Double exchRate = null;
			
			// A vendor-currency row, when present, supplies both the total and the rate; otherwise
			// the order's own total is used with a rate of 1.
			if (dobj.containsTable("POVendorCurrency")) {
				totalPrice = (Double) dobj.getValue("POVendorCurrency", "TOTALPRICE", (Row) null);
				exchRate = (Double) dobj.getValue("POVendorCurrency", "EXCHANGERATE", (Row) null);
			} else {
				totalPrice = (Double) dobj.getValue("PurchaseOrder", "TOTALPRICE", (Row) null);
				exchRate = 1d;
			}
				
			// A rate sent by the caller is kept; only a null rate is replaced by the order's rate.
			if(currentBean.isNull("exchange_rate")){
				currentBean.put("exchange_rate", exchRate);
			}
			
			// This check runs after the defaulting step, so a rate taken from the order is checked
			// too.
			if(currentBean.optDouble("exchange_rate", 1d) <= 0){
				throw new SDPAPIException("sdp.purchase.exchagerate.invalid.msg", currentBean.optDouble("exchange_rate"), 4001, "exchange_rate");
			}
			
			// This sums AMOUNTPAID over every payment row fetched for the order. With no payments
			// the sum stays 0.
			Double totalPaidAmount = 0d;
			for(Iterator it = dobj.getRows("PaymentDetails"); it.hasNext();){
				Row row = (Row) it.next();
				totalPaidAmount = totalPaidAmount + (Double) row.get("AMOUNTPAID");
			}
			
			// on update the payment being edited is replaced, so its stored amount is not counted
			if(apiRequest.operation == EntityOperation.UPDATE){
				Row row = dobj.getRow("PaymentDetails", new Criteria(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID"), apiRequest.inputData.getCurrentEntityID(), 0));
				totalPaidAmount = totalPaidAmount - (Double) row.get("AMOUNTPAID");
			}
			
			// Example: the total is 1000 and the stored payments are 300 and 200. Updating the 200
			// payment to 450 gives 500 - 200 + 450 = 650, which is at most 1000, so it passes and
			// amount_due becomes 350.
			if(totalPaidAmount + amountPaid > totalPrice){
				throw new SDPAPIException("sdp.paymentdetails.addpayment.payamount.greaterthan.totalprice.msg", 4001, "amount_paid");
			}
			
			Double amountDue = totalPrice - totalPaidAmount - amountPaid;
			currentBean.put("amount_due", amountDue);
			
			//Validation for email notification
			Boolean isNotify = currentBean.optBoolean("is_notify");
			// The notify fields are checked only when the flag is set; without it they are
			// ignored.
			if(isNotify){
				JSONArray techList = currentBean.optJSONArray("notify_technicians");
				if (techList == null || techList.length() == 0) {
					throw new SDPAPIException("sdp.paymentdetails.addpayment.jsNotifyUserErr", 4001, "notify_technicians");
				}
				JSONObject paymentDueDateJobj = currentBean.optJSONObject("payment_due_date");
				if (paymentDueDateJobj == null || paymentDueDateJobj.isNull("value")) {
					throw new SDPAPIException("sdp.paymentdetails.addpayment.jsDueDateErr", 4001, "payment_due_date");
				}
				// The due date is read from the "value" key of payment_due_date, and
				// notify_before_days must be present and accepted with that date.
				Long dueDate = paymentDueDateJobj.optLong("value");
				Long notifyBeforeDays = currentBean.optLong("notify_before_days");
				if (currentBean.isNull("notify_before_days") || !PurchaseOrderAPIUtil.isValidNotifyDate(dueDate, notifyBeforeDays)) {
					throw new SDPAPIException("sdp.contract.addNew.jsNotifyErr", 4001, "notify_before_days");
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Loads the order row together with its PaymentDetails and POVendorCurrency rows, all joined
	 * on PURCHASEORDERID, in one query filtered to poID. The caller reads each table from the
	 * returned DataObject, which may hold no POVendorCurrency table.
	 */
	private DataObject getPOPayment(Long poID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		sq.addSelectColumn(Column.getColumn("POVendorCurrency", "*"));
		sq.addSelectColumn(Column.getColumn("PaymentDetails", "*"));
		
		sq.addJoin(new Join("PurchaseOrder", "PaymentDetails", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, 1));
		sq.addJoin(new Join("PurchaseOrder", "POVendorCurrency", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, 1));
		sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
		
		return DataAccessUtil.getInstance().get(sq);
	}
}
