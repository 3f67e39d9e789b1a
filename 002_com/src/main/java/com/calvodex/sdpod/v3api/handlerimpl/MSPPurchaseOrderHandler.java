/*
 * Adds an account check on top of the inherited purchase-order authorization. When the parent
 * grants access, the record's account is resolved for the requesting user, and a failed resolution
 * turns the grant into a denial. The check applies to every operation except UPDATE, and to none
 * when authorization is skipped.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPPurchaseOrderHandler extends PurchaseOrderHandler {
    private static Logger logger = Logger.getLogger(MSPPurchaseOrderHandler.class.getName());

    public MSPPurchaseOrderHandler(Entity entity) {
        super(entity);
    }

    public boolean isAuthorized( AuthInfo info , JSONArray definedRoles , EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    	// The parent's decision comes first, and the account check below can only turn a true into
    	// false; it never grants access on its own.
    	boolean returnValue= super.isAuthorized(info, definedRoles, eob, apiRequest);
        //deny when the user has no access to the account of the purchase order
    
        if(returnValue && eob!=null && !apiRequest.requestPolicy.skipAuthorization && apiRequest.operation!=EntityOperation.UPDATE){
            // Reached only when the parent allowed access, a bean is present, the request policy
            // does not skip authorization and the operation is not UPDATE; otherwise the parent's
            // result stands.
            JSONObject accJson = eob.getJSONObject("account");
            // The account object from the bean and the request's user ID go to the account
            // utility, and a null ID back is treated as no access.
            Long accountId = AccountAPIUtil.getInstance().validateAndGetAccountIdForAPI(accJson,null,apiRequest.userId);
            if(accountId == null ) {
            	returnValue=false;
            }
        }
        return returnValue;
    }

}
