package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

/**
 * The MSP edition's accounts in the v3 API: which account a record names, what an account's
 * answer shows. The edition comes with the MSP licence, which this program does not have (as the
 * edition's AccountUtil and MSPFactory), so there is no instance to hand out.
 */
public abstract class AccountAPIUtil {

    public static AccountAPIUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The id of the account that the JSON names (id or name) when the user may use it, else null. */
    public abstract Long validateAndGetAccountIdForAPI(JSONObject accountJSON, String accountName, Long userId) throws Exception;

    /** Whether the request adds an account's default site (a site under its account). */
    public abstract boolean isRequestForDefaultSiteCreation(APIRequest apiRequest) throws Exception;

    /** Drops from an account's answer the fields that the customer portal edition does not show. */
    public abstract void removeUnwantedFieldsForSCP(EntityBeanObject accountJSON, APIRequest apiRequest) throws Exception;

    /** Shapes an account's answer for the account component that asked for it. */
    public abstract void handleResponseForAccountComponent(EntityBeanObject accountJSON, APIRequest apiRequest) throws Exception;

    /** Narrows an account's attachment query to the attachments meant for every portal. */
    public abstract void getModifiedGlobalAttachmentQuery(SelectQuery query, APIRequest apiRequest) throws Exception;

    /** Whether the user of the request may work with the account of the record. */
    public abstract boolean isAuthorized(EntityBeanObject record, APIRequest apiRequest, AuthInfo info) throws Exception;

    /** The account's fields as a notice's variables (${account.*}), added to the map. */
    public abstract void includeAccountFieldsInMap(java.util.ResourceBundle bundle, java.util.HashMap map, boolean withUdfs, boolean forNotification) throws Exception;

    /** The request's account's fields loaded into its bean. */
    public abstract void includeAccountDataInBean(com.calvodex.sdpod.v3api.bean.WorkOrder woBean, boolean withUdfs) throws Exception;
}
