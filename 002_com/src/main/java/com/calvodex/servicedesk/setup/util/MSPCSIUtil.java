/*
 * Limits category (CSI) queries and their cache keys to the accounts the current user may see.
 * getModifiedQueryForCSI joins CategoryAccountMapping and filters its ACCOUNTID using, in this
 * order, the API input's csi_model.associated_accounts, the thread's current account if the user
 * belongs to it, or else the user's accounts. getCacheKey builds the key from the same inputs, so
 * results for different account scopes get different keys. Under an SCP license the query is
 * returned unchanged. getAPIRequestInputData reads from APIContext, so both callers need an API
 * request bound to the current thread.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPCSIUtil extends CSIUtil{
    private static MSPCSIUtil mspCSIUtil =null;
    private static final Logger LOGGER= Logger.getLogger(MSPCSIUtil.class.getName());
    /**
     * The nested holder class is initialized only on its first use, so the instance is created
     * lazily and safely across threads without locking in getInstance.
     */
    private static class ObjectHolder{
        public static MSPCSIUtil mspCSIUtil= new MSPCSIUtil();
    }

    public static MSPCSIUtil getInstance() {
        return ObjectHolder.mspCSIUtil;
    }
    protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception {
        if(ServiceDeskUtil.isSCPLicense()) {
            return sql;
        }
        Criteria cri = sql.getCriteria();
        Criteria mspCriteria = null;
        Long accountId = AccountThreadLocal.getAccountId();
        JSONArray accounts = null;
        // The join on CATEGORYID makes CategoryAccountMapping.ACCOUNTID available to the account
        // criteria built below.
        sql.addJoin(new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 1));
        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
        JSONObject inputData = getAPIRequestInputData();
        if(inputData!=null && inputData.has("csi_model")) {
            inputData = inputData.getJSONObject("csi_model");
            if(inputData.has("associated_accounts")) {
                accounts = inputData.getJSONArray("associated_accounts");
            }
        }
        // criteria comparison types: 8 = IN, 0 = EQUAL
        if(accounts!=null){
            // With associated_accounts, a row passes when its account is in both that list and the
            // user's accounts, or when its ACCOUNTID is null; the OR is applied to the whole AND.
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accounts.toList().toArray(), 8);
            mspCriteria = mspCriteria.and(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), 8));
            mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, 0));
        }
        else if (accountId!=null && !Long.valueOf(0).equals(accountId) && userAccounts.contains(accountId)) {
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping","ACCOUNTID"), accountId, 0);
            mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping","ACCOUNTID"), null, 0));
        }else{
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping","ACCOUNTID"), null, 0);
            SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
            String forParam=null;
            if (request != null) {
                forParam = request.getParameter("for");
            }
            // With for=associated_to_all or for=businessrule, only categories with a null
            // ACCOUNTID remain; otherwise the user's own accounts are added.
            if (forParam == null || !("associated_to_all".equals(forParam)  || "businessrule".equals(forParam))) {
                mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), 8));
            }
        }
        // The account filter is ANDed onto the query's existing criteria, so the query must
        // already have criteria.
        sql.setCriteria(cri.and(mspCriteria));
        return sql;
    }

    protected List getModifiedTableNameForCSI(List tableNames) throws Exception {
        tableNames.add("CategoryAccountMapping");
        return tableNames;
    }

    protected JSONObject getAPIRequestInputData(){
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        return inputData;
    }

    @Override
    protected String getCacheKey() throws Exception{
        // Examples with parent key "K": when associated_accounts is present the key stays "K";
        // current account 5 gives "K_5"; no account, for=businessrule and user 7 give
        // "K_0_ASSOC_TO_ALL_7".
        String key = super.getCacheKey();
        Long accountId = AccountThreadLocal.getAccountId();
        JSONObject inputData = getAPIRequestInputData();
        if(inputData!=null && inputData.has("csi_model")) {
            inputData = inputData.getJSONObject("csi_model");
            if (inputData.has("associated_accounts")) {
                return key;
            }
        }
        if(accountId ==null){
            accountId=Long.valueOf(0);
        }
        key = key+"_"+accountId;
        // With no current account, the query depends on the current user's accounts, so the user
        // ID is added to keep users' results apart.
        if(accountId.longValue()==0L) {
            SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
            if (request != null) {
                String forParam = request.getParameter("for");
                if(forParam!= null && ("associated_to_all".equals(forParam)  || "businessrule".equals(forParam))){
                    key = key+"_ASSOC_TO_ALL";
                }
            }
            key=key+"_"+ServiceDeskUtil.getInstance().getUserId();
        }
        return key;
    }

    protected JSONObject getModifiedCategoryObj(JSONObject categoryobj) throws Exception{
        return categoryobj.put("accountId", AccountThreadLocal.getAccountId());
    }

    /**
     * Returns false, meaning no restriction, under an SCP license. With a null or zero account it
     * also returns false for an SDAdmin, for the system user, or when the current user's read-only
     * account set equals the set of all accounts. Every nonzero account returns true.
     */
    public boolean applyAccountRestrictionForCSIAllowedValues(Long userId, Long accountId) throws Exception {
        if(ServiceDeskUtil.isSCPLicense()){
            return false;
        }
        if(accountId == null || accountId.equals(0L)){
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId)||ServiceDeskUtil.getInstance().getSystemUser().equals(userId)){
                return false;
            }else{
                Set accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
                if(accountList.equals(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())){
                    return false;
                }

            }
        }
        return true;
    }
}
