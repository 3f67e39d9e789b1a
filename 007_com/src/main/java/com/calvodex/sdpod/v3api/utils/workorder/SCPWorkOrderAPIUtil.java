/*
 * Adds product and billing-contract handling to work order API processing. When the class loads,
 * it registers "product" as a field key. Before a work order is saved, invokePreDBHandlingsInBean
 * resolves the product, lets the parent run its own handling, then sets or removes the account
 * contract and the billable flag. Adds and updates follow separate rules.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.SCPBillingUtil;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.utils.SCPWorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.SCPWorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPWorkOrderAPIUtil extends MSPWorkOrderAPIUtil {

	private static Logger logger = Logger.getLogger(SCPWorkOrderAPIUtil.class.getName());
	public SCPWorkOrderAPIUtil() throws Exception {
	}

	/**
	 * The holder class defers building the instance until getInstance first runs. If the
	 * constructor throws, the error is logged, the instance stays null, and getInstance returns
	 * null.
	 */
	private static class ObjectHolder{
		public static SCPWorkOrderAPIUtil instance;
		
		static{
			try {
				instance = new SCPWorkOrderAPIUtil();
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Unable to instantiate class for SCPWorkOrderAPIUtil:",e);
			}
		}
	}

	public static SCPWorkOrderAPIUtil getInstance(){
		return ObjectHolder.instance;
	}
	static{
		// These two inherited calls run first, and the "product" entries are then added to the
		// maps they set up.
		getFAFRKeys();
		getApiKeyForFieldDetail();
		fafrKeys.put("product","PRODUCT");
		systemFieldsTableMap.put("product","PRODUCT");
	}

	@Override
	public void appendExtraFields(JSONObject metaInfo,String forStr) throws Exception{
		super.appendExtraFields(metaInfo, forStr);

		// Only for "lc_criteria" metadata is the requester VIP field removed, after the parent has
		// appended its fields.
		if("lc_criteria".equals(forStr)){
			metaInfo.remove("requester.is_vipuser");
		}
	}

	@Override
	public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
		SCPWorkOrder woNewBean = (SCPWorkOrder)event.new_beanobj;
		SCPWorkOrder woOldBean = (SCPWorkOrder)event.old_ro_beanobj;
		SCPBillingUtil scpBillingUtil = SCPBillingUtil.getInstance();
		JSONObject productJSON = woNewBean.optJSONObject("product");
		String productName = productJSON !=null ? productJSON.optString("name", null) : null;
		Long accountId = woNewBean.getAccountID();
		// When only sold products apply, the product is looked up by account and product name;
		// otherwise the id already on the bean is used.
		Long productId = SCPWorkOrderUtil.getInstance().isOnlySoldProductsApplicable() ? SCPProductUtil.getInstance().getProductID(accountId, productName) : woNewBean.getProductID();
		if(productId == null) {
			// Dropping an unresolved product before the parent handling runs keeps it from being
			// processed as a product value.
			woNewBean.remove("product");
		}
		super.invokePreDBHandlingsInBean(event);
		// The contract is looked up from the resolved product and the account, before the event
		// type is checked, so that adds and updates share it.
		Long contractId = scpBillingUtil.getContractIdForProduct(productId, accountId);
		if(EventType.ADD.equals(event.getType())){
			if(contractId == null){
				woNewBean.remove("accountcontract");
			}else{
				woNewBean.setAccountcontractID(contractId);
			}
			
			// Mark as billable in case the plan type is Fixed Charge or the AccountContract Id is null
			if(woNewBean.getAccountcontractID() == null || "Fixed Charge".equals(SCPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID()))){
				woNewBean.setIsBillableRequest(true);
			}
		}else if(EventType.UPDATE.equals(event.getType())){
			
			if(productId == null) {
				// On update the product id is also explicitly set to null, not just removed as a
				// key.
				woNewBean.setProductID(null);
			}
			// The contract is cleared when the request is not billable for the account or the
			// product has no contract; otherwise the new contract replaces the old one.
			if( !scpBillingUtil.isWorkOrderApplicableForBilling(woNewBean.getWorkOrderID(),accountId) || contractId == null){
				woNewBean.remove("accountcontract");
			}else {
				// Add contract id to bean for new contract
				if (contractId != null)
					woNewBean.setAccountcontractID(contractId);
			}
			
			// Keep the old billable value for Charge Per Incident plans once the request is billed or its job sheet is confirmed
			if("Charge Per Incident".equals(SCPBillingUtil.getInstance().getPlanType(woOldBean.getAccountcontractID())) && (SCPBillingUtil.getInstance().isWorkOrderBilled(woNewBean.getWorkOrderID()) || JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(woNewBean.getWorkOrderID())) ){
				woNewBean.setIsBillableRequest(woOldBean.getIsBillableRequest());
			}
			
			// Mark as billable in case the plan type is Fixed Charge or the AccountContract Id is null
			if(woNewBean.getAccountcontractID( )== null || "Fixed Charge".equals(SCPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID()))){
				woNewBean.setIsBillableRequest(true);
			}
		}
		
	}
	
	
	
}
