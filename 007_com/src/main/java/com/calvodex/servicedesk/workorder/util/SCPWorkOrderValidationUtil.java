/*
 * Validates and fills in SCP work orders before they are stored. preDBInputValidations runs its
 * steps in a fixed order: check the requester's account, which may fill in the account and always
 * sets the sub-account; clear a product that no longer fits a changed account; check the product
 * against the resulting account; then run the parent checks. validateAndPreProcess first resolves
 * an account given only by name into an id, then calls the parent. One instance is held in a
 * nested holder class; if its construction throws, the error is logged and getInstance returns
 * null.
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

	private static Logger logger = Logger.getLogger(SCPWorkOrderValidationUtil.class.getName());
	/**
	 * The holder's static block runs when getInstance first touches it, so the instance is built
	 * once and only when first needed.
	 */
	private static class ObjectHolder {
    	public static SCPWorkOrderValidationUtil instance;
        static {
        	try {
        		if(instance == null) {
	        		instance = new SCPWorkOrderValidationUtil();
	    		}
        	} catch (Exception e) {
        		logger.log(Level.SEVERE,"Unable to instantiate class for SCPWorkOrderValidationUtil:",e);
        	}
        }
    }

	public static SCPWorkOrderValidationUtil getInstance() {
		return ObjectHolder.instance;
	}
	private SCPWorkOrderAPIUtil woAPIUtil =null;

	public SCPWorkOrderValidationUtil() throws Exception{
		woAPIUtil = SCPWorkOrderAPIUtil.getInstance();
	}

	@Override
	public void preDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception{
		SCPWorkOrder scpWoNewBean = (SCPWorkOrder)woNewBean;
		SCPWorkOrder scpWoOldBean = (SCPWorkOrder)woOldBean;

		validateAndSetRequesterAccount(request,scpWoNewBean);

		// Must come after the requester check, which can fill in the account on ADD, and before
		// validateAndSetProduct, so a product cleared here for an account change is not then
		// rejected as a mismatch.
		handleProductOnAccountChange(request, scpWoOldBean, scpWoNewBean);

		validateAndSetProduct(request, scpWoNewBean);

		super.preDBInputValidations(request, woOldBean, woNewBean);
	}


    private void validateAndSetRequesterAccount(APIRequest request, SCPWorkOrder woNewBean) throws SDPAPIException, Exception {
    	Long newRequesterId = woNewBean.getRequesterID();
		EntityOperation operation = request.operation;

		// Only ADD and UPDATE with a requester set are checked, and only for users whose type is
		// "Requester".
		if((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && newRequesterId !=null){
			String userType = ServiceDeskUtil.getInstance().getUserType(woNewBean.getRequesterID());
			if("Requester".equals(userType)){ //Only requester-type users (not technicians) are checked against the account.
				Long requesterAccount = SCPAccountUtil.getInstance().getRequesterAccount(newRequesterId);
				Long newAccountID = woNewBean.getAccountID();
				boolean validateRequesterAccount = true;
				// On ADD with no account given, the requester's account is copied in and the match
				// check is skipped; for example, requester account 5 and no account gives account
				// 5 with no error.
				if(EntityOperation.ADD.equals(operation)){
					if(requesterAccount!=null && newAccountID==null){
						woNewBean.setAccountID(requesterAccount);
						validateRequesterAccount = false;
					}
				}
				if(validateRequesterAccount){
					// Otherwise the two must be equal: requester account 5 with account null on
					// UPDATE throws error 20001 on "account", while both null passes.
					if(requesterAccount!=null || newAccountID!=null){ //Excluding both requester and account is not available
						if(requesterAccount==null || !(requesterAccount.equals(newAccountID))){
							throw new SDPAPIException("Request and Requester account mismatch", 20001, "account");
						}
					}
				}

				// The sub-account is always overwritten with the requester's, even when that is
				// null.
				Long requesterSubAccount = SCPAccountUtil.getInstance().getRequesterSubAccount(newRequesterId);
				woNewBean.setSubAccountID(requesterSubAccount);
			}
		}
	}
    private void validateAndSetProduct(APIRequest request, SCPWorkOrder woNewBean) throws SDPAPIException, Exception {

    	Long productId = woNewBean.getProductID();
    	Long accountId = woNewBean.getAccountID();
		EntityOperation operation = request.operation;
		if((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && productId !=null){
			// With the PRODUCT/ACCOUNTBASED setting on, the product must be among the account's
			// products; without an account the map stays null, so any product is rejected.
			if (MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("PRODUCT", "ACCOUNTBASED")) {
				Map productMap = null;
				if(accountId != null){
					productMap = SCPProductUtil.getInstance().getProductsAsHash(accountId);
				}
				if(productMap == null || productMap.isEmpty() || !productMap.containsKey(productId) ) {
					throw new SDPAPIException("Product mentioned is not associated to the account. ", SCPWorkOrderConstants.PRODUCT_ACCOUNT_MISSMATCH, SCPWorkOrderConstants.PRODUCT);
				}
			}else{
				// Otherwise the product only has to appear among the products returned without an
				// account.
				Map productMap = SCPProductUtil.getInstance().getProductsAsHash();

				if(productMap == null || productMap.isEmpty() || !productMap.containsKey(productId) ) {
					throw new SDPAPIException("Product mentioned is not active or not available in the product.", SCPWorkOrderConstants.PRODUCT_ACCOUNT_MISSMATCH, SCPWorkOrderConstants.PRODUCT);
				}
			}
		}
	}




    private void handleProductOnAccountChange(APIRequest request, SCPWorkOrder woOldBean, SCPWorkOrder woNewBean) throws SDPAPIException, Exception {
    	Long productId = woNewBean.getProductID();
    	Long accountId = woNewBean.getAccountID();
		EntityOperation operation = request.operation;
		if (EntityOperation.UPDATE.equals(operation) && productId != null){
			Long oldAccountID = woOldBean.getAccountID();
			if (MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("PRODUCT", "ACCOUNTBASED")) {
				// Runs only when the account really changed from a non-null old value and the
				// caller did not send a product; for example, old account 3, new account 4,
				// product 9 absent from account 4's products leaves the product null.
				if(oldAccountID != null && !oldAccountID.equals(accountId) && !woNewBean.isUserGivenField(SCPWorkOrderConstants.PRODUCT) ) {
					Map productMap = SCPProductUtil.getInstance().getProductsAsHash(accountId);
					if ( productMap.isEmpty() || !productMap.containsKey(productId)) {
						woNewBean.setProductID(null);
					}
				}
			}
		}
	}

	@Override
    public ArrayList<String> getInvalidFieldsBasedOnModule() throws Exception {
		// Extends the parent's list: department is always added, site only when sites are
		// disabled, and product only when the Product module is disabled.
		ArrayList<String> invalidFields = super.getInvalidFieldsBasedOnModule();
		invalidFields.add("department");
        if (!ServiceDeskUtil.getInstance().isSiteEnabled()){
        	invalidFields.add("site");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Product")){
        	invalidFields.add(SCPWorkOrderConstants.PRODUCT);
        }
        return invalidFields;
	}
	public void checkAccount(EntityBeanObject newBean) throws Exception {



		// Acts only when the caller sent a non-null account value that has no id, looking the
		// account up by name or creating it; a result of -1 leaves the reference without an id.
		if (newBean.isUserGivenField("account")) {
			Object accountJSON = newBean.get("account");
			Long accountId = getReferEntityID(newBean, "account");
			if (accountJSON != null && !JSONObject.NULL.equals(accountJSON)) {
				if(accountId==null){
					String accountName = (String) getSectionValue(newBean, "account", "name");
					Long accountID = SCPAccountUtil.getInstance().getOrCreateAccount(accountName);
					if (accountID != -1) {
						logger.log(Level.FINE, "Account ID going to be set as {0}", accountID);
						setReferEntityID(newBean, "account", "account", accountID);
					}
				}
			}
		}

	}
	/**
	 * Empty body, so calling it leaves the bean unchanged; restrictSettingAccountIDToNull below is
	 * empty in the same way.
	 */
	protected void setSiteIDBasedOnName(EntityBeanObject newBean) throws Exception {
	}

    protected void restrictSettingAccountIDToNull(EntityBeanObject newBean) throws Exception {
    }

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		 // Runs before the parent's processing, so by then an account given only by name carries
		 // an id if one could be found or created.
		 checkAccount(newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}
}
