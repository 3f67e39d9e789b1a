/*
 * Adds product checks to scheduled maintenance requests. The singleton is built lazily in a holder
 * class. The inherited select query and bean are extended with the request's product. Before a
 * request is created, its product must be in the allowed product list. A failure raises error code
 * 12001, which the message and log methods here turn into text.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.SCPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.utils.SCPWorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.SCPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPPMTaskUtil extends MSPPMTaskUtil { 
	private static Logger logger = Logger.getLogger(SCPPMTaskUtil.class.getName());	
	/**
	 * Error code for a scheduled request whose product is not in the allowed product list.
	 */
	public static final int PM_TASK_INVALID_PRODUCT_ERROR = 12001;
	
	private static class ObjectHolder {
		public static SCPPMTaskUtil instance = null;
		
		static {
			try {
				instance = new SCPPMTaskUtil();
			} catch(Exception ex) {
				// If construction throws, the error is logged and getInstance returns null.
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPPMTaskUtil:", ex);
			}
		}
	}

	public static SCPPMTaskUtil getInstance() {
		return ObjectHolder.instance;
	}
	
	@Override
	public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
		SelectQueryImpl sql = super.getSReqSelectQuery(sReqID);
		// SCPWorkOrderUtil extends the inherited query object in place, and the same object is
		// returned.
		SCPWorkOrderUtil.getInstance().getSReqSelectQuery(sql);
		return sql;
	}
	
	protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean, JSONObject templateFields) throws Exception {
		super.getModifiedBeanForSReq(sReqDO, woBean, templateFields);
		// The product is copied only when the template uses it and the request has a product row.
		// The bean is cast, so it must be an SCPWorkOrder.
		if(templateFields.has("product") && sReqDO.containsTable("SWorkOrder_Product")) {
			Row productRow = sReqDO.getRow("SWorkOrder_Product");
			Long productID = (Long) productRow.get("PRODUCT_ID");
			if(productID != null) {
				((SCPWorkOrder) woBean).setProductID(productID);
			}
		}
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	protected void validateAndHandleMaintenanceSchedule(Long sReqID, DataObject sReqDO) throws Exception {
		super.validateAndHandleMaintenanceSchedule(sReqID, sReqDO);
		if(sReqDO.containsTable("SWorkOrder_Product")) {
			Long productId = (Long) sReqDO.getFirstValue("SWorkOrder_Product", "PRODUCT_ID");
			if(productId != null) {
				Map productsList = new HashMap();
				// In account-based mode, the allowed products are those of the request's account.
				// If that account is missing or null, the map stays empty, so any product fails
				// the check.
				if(SCPDeskUtil.getInstance().getGlobalconfigBooleanValue("PRODUCT", "ACCOUNTBASED")) {
					if(sReqDO.containsTable("SWorkOrderAccountMapping")) {
						Long accountId = (Long) sReqDO.getFirstValue("SWorkOrderAccountMapping", "ACCOUNTID");
						if(accountId != null) {
							productsList = SCPProductUtil.getInstance().getProductsAsHash(accountId);
						}
					}
				} else {
					productsList = SCPProductUtil.getInstance().getProductsAsHash();
				}
				if(!productsList.containsKey(productId)) {
					handleMaintenanceException(sReqID, PM_TASK_INVALID_PRODUCT_ERROR, "Invalid field entity Product");
				}
			}
		}
	}
	
	/**
	 * Adds a localized failure message for the product error after the inherited codes are
	 * handled.
	 */
	public void handleEntityMessageForError(EntityMessages em, int errorCode) {
		super.handleEntityMessageForError(em, errorCode);
		if(errorCode == PM_TASK_INVALID_PRODUCT_ERROR) {
			em.addLocalizedMesasge(MessageType.FAILED, "scp.srequest.execute.failure.invalid.product");
		}
	}
	
	public String getErrorLogMessage(Long sReqID, int errorCode, String identifiedErrorMsg) {
		// A message from the superclass takes precedence. The method returns null when neither
		// level knows the code.
		identifiedErrorMsg = super.getErrorLogMessage(sReqID, errorCode, identifiedErrorMsg);
		if(identifiedErrorMsg != null) {
			return identifiedErrorMsg;
		}
		if(errorCode == PM_TASK_INVALID_PRODUCT_ERROR) {
			return "Can't create request from the defined scheduled request id "+sReqID.toString()+". Invalid field entity Product";
		}
		return identifiedErrorMsg;
	}
}
