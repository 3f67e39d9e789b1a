/*
 * Adds account and product checks to work-order validation before a record is written, then hands
 * off to the parent class's checks. preDBInputValidations runs three steps in order: fill in or
 * verify the requester's account and sub-account, clear a product that no longer fits a changed
 * account, then reject a product that is not available. validateAndPreProcess first turns an
 * account given by name into an id, so later steps see a resolved account. A single shared
 * instance is reached through getInstance.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.servicedesk.product.util.SCPProductUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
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
     * Holder class, loaded on the first getInstance call. If the constructor throws, the error is
     * only logged and instance stays null, so getInstance then returns null.
     */
    private static class ObjectHolder {
        public static SCPWorkOrderValidationUtil instance;
        static {
            try {
                if(instance == null){
                    instance = new SCPWorkOrderValidationUtil();
                }
            }catch (Exception e) {
                logger.log(Level.SEVERE,"Unable to instantiate class for SCPWorkOrderValidationUtil:",e);
            }
        }
    }
    
    public static SCPWorkOrderValidationUtil getInstance(){
        return ObjectHolder.instance;
    }
    private SCPWorkOrderAPIUtil woAPIUtil = null;
    /**
     * Any exception from fetching the API util propagates to the holder's static block, which
     * leaves the singleton null.
     */
    public SCPWorkOrderValidationUtil() throws Exception {
        woAPIUtil = SCPWorkOrderAPIUtil.getInstance();
    }
    
    @Override
    public void preDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception {
        SCPWorkOrder scpWoNewBean = (SCPWorkOrder) woNewBean;
        SCPWorkOrder scpWoOldBean = (SCPWorkOrder) woOldBean;

        // Account handling must come before the product check, because validateAndSetProduct reads
        // the account id that this step may fill in.
        validateAndSetRequesterAccount(request, scpWoNewBean);

        // Runs before validateAndSetProduct so that a product cleared here has a null id and is
        // skipped by the later check instead of raising an error.
        handleProductOnAccountChange(request, scpWoOldBean, scpWoNewBean);

        validateAndSetProduct(request, scpWoNewBean);

        super.preDBInputValidations(request, woOldBean, woNewBean);
    }

    private void validateAndSetRequesterAccount(APIRequest request, SCPWorkOrder woNewBean) throws SDPAPIException, Exception {
        Long newRequesterId = woNewBean.getRequesterID();
		EntityOperation operation = request.operation;
		// Applies only on add or update when a requester is set; other user types skip the account
		// logic, sub-account included.
		if ((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && (newRequesterId != null)) {
            String userType = ServiceDeskUtil.getInstance().getUserType(woNewBean.getRequesterID());
            if("Requester".equals(userType)){
				Long requesterAccount = SCPAccountUtil.getInstance().getRequesterAccount(newRequesterId);
                Long newAccountID = woNewBean.getAccountID();
                boolean validateRequesterAccount = true;
				// On add with no account given, the requester's account is copied onto the work
				// order and the mismatch check is skipped.
				if (EntityOperation.ADD.equals(operation) && (requesterAccount != null) && (newAccountID == null)) {
					woNewBean.setAccountID(requesterAccount);
                    validateRequesterAccount = false;
				}
                // Throws when the requester has no account but the work order has one, or when the
                // requester's account differs from the work order's and is not the MSP
                // organization. Example: requester account 5, work order account 7, organization 1
                // gives error 20001. Both null passes.
                if (validateRequesterAccount && ((requesterAccount != null || newAccountID != null) && (requesterAccount == null || (!requesterAccount.equals(newAccountID) && !requesterAccount.equals(MSPFactory.getAccountUtil().getMSPOrganization()))))) {
					throw new SDPAPIException("Request and Requester account mismatch", 20001, "account");
                }
    		   // The sub-account is always replaced with the requester's, even when that is null.
    		   Long requesterSubAccount = SCPAccountUtil.getInstance().getRequesterSubAccount(newRequesterId);
    		   woNewBean.setSubAccountID(requesterSubAccount);
           }
		}
    }

    private void validateAndSetProduct(APIRequest request, SCPWorkOrder woNewBean) throws SDPAPIException, Exception {
        Long productId = woNewBean.getProductID();
        Long accountId = woNewBean.getAccountID();
		EntityOperation operation = request.operation;
        if ((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && productId != null) {
            // When products are account based, the product must belong to the work order's
            // account. With no account, productMap stays null and the request is rejected.
            if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("PRODUCT", "ACCOUNTBASED")){
                Map productMap = null;
				if(accountId != null)
				{
					productMap = SCPProductUtil.getInstance().getProductsAsHash(accountId);
				}
				if(productMap == null || productMap.isEmpty() || (!productMap.containsKey(productId)))
				{
					throw new SDPAPIException("Product mentioned is not associated to the account. ", 20006, "product");
				}
            } else {
                // Otherwise the product must appear in the global product list.
                Map productMap = SCPProductUtil.getInstance().getProductsAsHash();
                if((productMap == null || productMap.isEmpty()) || (!productMap.containsKey(productId)))
                {	
                    throw new SDPAPIException("Product mentioned is not active or not available in the product.", 20006, "product");
                }
            }
        }
    }

    private void handleProductOnAccountChange(APIRequest request, SCPWorkOrder woOldBean, SCPWorkOrder woNewBean) throws SDPAPIException, Exception {
        Long productId = woNewBean.getProductID();
        Long accountId = woNewBean.getAccountID();
		EntityOperation operation = request.operation;
        if (EntityOperation.UPDATE.equals(operation) && productId != null) {
			Long oldAccountID = woOldBean.getAccountID();
            // Only when an update changes a previously set account and the caller did not send a
            // product itself. A product that does not fit is then cleared silently rather than
            // rejected.
            if (MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("PRODUCT", "ACCOUNTBASED") && oldAccountID != null && !oldAccountID.equals(accountId) && !woNewBean.isUserGivenField("product")) {
                Map productMap = SCPProductUtil.getInstance().getProductsAsHash(accountId);
                if(productMap.isEmpty() || (!productMap.containsKey(productId)))
				{
                    woNewBean.setProductID(null);
                }
            }
        }
    }
    
    @Override
	public ArrayList<String> getInvalidFieldsBasedOnModule() throws Exception {
		// Department is always blocked. Site and product are blocked only while their features are
		// disabled.
		ArrayList<String> invalidFields = super.getInvalidFieldsBasedOnModule();
		invalidFields.add("department");
		if(!ServiceDeskUtil.getInstance().isSiteEnabled()) {
            invalidFields.add("site");
        }
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
            invalidFields.add("product");
        }
		return invalidFields;
	}

    public void checkAccount(EntityBeanObject newBean) throws Exception {
		if (newBean.isUserGivenField("account")) {
			Object accountJSON = newBean.get("account");
			//the account can be given as an object or as an id (numeric value).
			Long accountId = getReferEntityID(newBean, "account");
			if (accountJSON != null && !JSONObject.NULL.equals(accountJSON) && accountId == null) {//account given without an id: look it up or create it by name
				String accountName = (String) getSectionValue(newBean, "account", "name");
				Long accountID = SCPAccountUtil.getInstance().getOrCreateAccount(accountName);
				// A result of -1 is treated as failure, so the account id is left unset.
				if (accountID.longValue() != -1L) {
					logger.log(Level.FINE, "Account ID going to be set as {0}", accountID);
					setReferEntityID(newBean, "account", "account", accountID);
				}
			}
		}
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Runs first so that the parent's validation sees the resolved account id.
		checkAccount(newBean);
		super.validateAndPreProcess(oldBean, newBean);
	}

	protected void setSiteIDBasedOnName(EntityBeanObject newBean) throws Exception {
		//intentionally left empty
	}

	protected void restrictSettingSiteIDorAccountIDToNull(EntityBeanObject newBean) throws Exception {
		//intentionally left empty
	}
}
