/*
 * Validates and adjusts work-order API input before it is saved, as a lazily built singleton.
 * preDBInputValidations runs four steps in order: it settles the requester's account and
 * sub-account, clears a product that no longer fits a changed account, checks the product against
 * the account or the global product list, and then runs the parent's checks. Account resolution
 * runs first because both product steps read the account id it may set. Separately,
 * validateAndPreProcess resolves or creates an account from a given name before the parent's
 * pre-processing. The type also marks more fields invalid depending on module settings and
 * replaces two site-related hooks with empty bodies.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SCPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.SCPWorkOrderAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SCPWorkOrderValidationUtil extends MSPWorkOrderValidationUtil{
    
    private static Logger logger =Logger.getLogger(SCPWorkOrderValidationUtil.class.getName());
    
    /**
     * The holder is initialised on the first getInstance call; a constructor exception is logged
     * and leaves instance null.
     */
    private static class ObjectHolder{
        public static SCPWorkOrderValidationUtil instance=null;
        static{
            try{
            	if(instance==null)
            	{
            		instance=new SCPWorkOrderValidationUtil();
            	}
            } catch (Exception e) {
            	logger.log(Level.SEVERE,"Unable to instantiate class for SCPWorkOrderValidationUtil:",e);
			}
        }
    }
    public static SCPWorkOrderValidationUtil getInstance() {
        return ObjectHolder.instance;
    }
    /**
     * This is assigned in the constructor, so a failing getInstance here makes the constructor
     * throw.
     */
    private SCPWorkOrderAPIUtil woAPIUtil=null;
	
	public SCPWorkOrderValidationUtil()throws Exception{
		woAPIUtil = SCPWorkOrderAPIUtil.getInstance();
	}
        
	@Override
	public void preDBInputValidations(APIRequest request,WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException,Exception {
		// Both beans must be SCPWorkOrder instances, or the casts throw ClassCastException.
		SCPWorkOrder scpWoNewBean = (SCPWorkOrder) woNewBean;
		SCPWorkOrder scpWoOldBean = (SCPWorkOrder) woOldBean;
		validateAndSetRequesterAccount(request,scpWoNewBean);
		handleProductOnAccountChange(request,scpWoOldBean,scpWoNewBean);
		validateAndSetProduct(request,scpWoNewBean);
		super.preDBInputValidations(request,woOldBean,woNewBean);
	}

	private void validateAndSetRequesterAccount(APIRequest request,SCPWorkOrder woNewBean) throws SDPAPIException,Exception {
		Long newRequesterId = woNewBean.getRequesterID();
		EntityOperation operation = request.operation; 
		// The check only runs on ADD or UPDATE with a requester set, and only for users whose type
		// is "Requester".
		if((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && newRequesterId!=null) {
			String userType = ServiceDeskUtil.getInstance().getUserType(woNewBean.getRequesterID());
			if("Requester".equals(userType)) {
				Long requesterAccount = SCPAccountUtil.getInstance().getRequesterAccount(newRequesterId);
				Long newAccountID = woNewBean.getAccountID();
				boolean validateRequesterAccount = true;
				// On ADD with no account given, the request takes the requester's account and the
				// mismatch check is skipped.
				if(EntityOperation.ADD.equals(operation) && requesterAccount!=null && newAccountID==null) {
					woNewBean.setAccountID(requesterAccount);
					validateRequesterAccount = false;
				}
				// This throws 20001 unless both accounts are null or they are equal. For example,
				// a requester account of 5 and a request account of 7 throws, a null requester
				// account with request account 7 throws, and both null passes.
				if(validateRequesterAccount && ((requesterAccount!=null || newAccountID!=null) && (requesterAccount==null || !requesterAccount.equals(newAccountID)))){
					throw new SDPAPIException("Request and Requester account mismatch",20001,"account");
					
				}
				Long requesterSubAccount = SCPAccountUtil.getInstance().getRequesterSubAccount(newRequesterId);
				// The sub-account is always overwritten with the requester's, even when that value
				// is null.
				woNewBean.setSubAccountID(requesterSubAccount);
				
			}
		}    
		
	}

	private void validateAndSetProduct(APIRequest request,SCPWorkOrder woNewBean) throws SDPAPIException,Exception {
		Long productId = woNewBean.getProductID();
		Long accountId = woNewBean.getAccountID();
		EntityOperation operation = request.operation;		
		if((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && productId!=null){				
			// When products are account-based, a product with no account gives a null map and
			// always fails with 20006.
			if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("PRODUCT", "ACCOUNTBASED")){
				Map productMap = null;
				if(accountId!=null) {
					productMap = SCPProductUtil.getInstance().getProductsAsHash(accountId);
				}
				if(productMap == null || productMap.isEmpty() || !productMap.containsKey(productId)){
					throw new SDPAPIException("Product mentioned is not associated to the account. ", 20006,"product");
				}
			}
			else{
				Map productMap = SCPProductUtil.getInstance().getProductsAsHash();
				if(productMap == null || productMap.isEmpty() || !productMap.containsKey(productId)){
					throw new SDPAPIException("Product mentioned is not active or not available in the product." ,20006, "product");
				}
			}
		}
		
	}
	
	private void handleProductOnAccountChange(APIRequest request,SCPWorkOrder woOldBean, SCPWorkOrder woNewBean) throws SDPAPIException,Exception {
		Long productId = woNewBean.getProductID();
		Long accountId = woNewBean.getAccountID();
		EntityOperation operation = request.operation;
		if(EntityOperation.UPDATE.equals(operation) && productId!=null){
		    Long oldAccountID = woOldBean.getAccountID();
		    // Only on UPDATE with account-based products, an old account that differs from the new
		    // one, and no product sent by the caller. For example, if the account moves from 5 to
		    // 7 and product 3 is not in account 7's list, the product is set to null, and
		    // validateAndSetProduct then skips its check.
		    if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("PRODUCT", "ACCOUNTBASED") && oldAccountID!=null  && !oldAccountID.equals(accountId) && !woNewBean.isUserGivenField("product")){
		        Map productMap = SCPProductUtil.getInstance().getProductsAsHash(accountId);
		        if(productMap.isEmpty() || !productMap.containsKey(productId)){
		            woNewBean.setProductID(null);
		        }
		    }
		}
		
	}
	
	@Override
	public ArrayList<String> getInvalidFieldsBasedOnModule() throws Exception {
		ArrayList<String> invalidFields = super.getInvalidFieldsBasedOnModule();
		// The department field is always marked invalid; site and product are marked invalid only
		// when their feature is disabled.
		invalidFields.add("department");
		if(!ServiceDeskUtil.getInstance().isSiteEnabled()){
			invalidFields.add("site");
		}
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Product")){
			invalidFields.add("product");
		}
		return invalidFields;
	}

	public void checkAccount(EntityBeanObject newBean) throws Exception {
		if (newBean.isUserGivenField("account")) {
			Object accountJSON = newBean.get("account");
			Long accountId = getReferEntityID(newBean, "account");
			// A name lookup runs only when an account value was sent but no id could be read from
			// it. A result of -1 from getOrCreateAccount leaves the bean unchanged.
			if (accountJSON != null && !JSONObject.NULL.equals(accountJSON) && accountId == null) {
				String accountName = (String) getSectionValue(newBean, "account", "name");
				Long accountID = SCPAccountUtil.getInstance().getOrCreateAccount(accountName);
				if (accountID.longValue() != -1L) {
					logger.log(Level.FINE, "Account ID going to be set as {0}", accountID);
					setReferEntityID(newBean, "account", "account", accountID);
				}
			}
		}
	}
	/**
	 * This empty override means no site id is set from a name for this variant.
	 */
	protected void setSiteIDBasedOnName(EntityBeanObject newBean) throws Exception{}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// The account is resolved first so the parent's pre-processing sees the account id.
		checkAccount(newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}
	/**
	 * This empty override makes the restriction on setting site or account ids to null do nothing
	 * here.
	 */
	protected void restrictSettingSiteIDorAccountIDToNull(EntityBeanObject newBean) throws Exception {
	}
}
