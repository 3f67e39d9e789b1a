package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;

/**
 * The MSP edition's users in the v3 API (the core UserAPIUtil, whose role members its files call): its user types (contacts, organisation users, account
 * managers), approval and spam of registered users. The edition comes with the MSP licence, which
 * this program does not have (as the edition's AccountUtil and MSPFactory), so there is no instance
 * to hand out.
 */
public abstract class MSPUserAPIUtil extends UserAPIUtil {

    public static MSPUserAPIUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The id of the edition's user type of that name. */
    public abstract Long getSDUserTypeID(String userType) throws Exception;

    /** Whether the edition counts organization users as contacts (its setting). */
    public abstract boolean isOrganizationUserAsContact() throws Exception;

    /** Approves the registered users that the request names. */
    public abstract APIResult approveUsers(APIRequest apiRequest) throws Exception;

    /** Moves the registered users that the request names to spam. */
    public abstract APIResult moveToSpam(APIRequest apiRequest) throws Exception;

    /** Blocks or unblocks the requesters that the request names. */
    public abstract APIResult blockUnblockRequester(APIRequest apiRequest) throws Exception;

    /** The users who registered and wait for approval. */
    public abstract Criteria getCriteriaForUnApproved() throws Exception;

    /** The users who registered themselves. */
    public abstract Criteria getCriteriaForRegistered() throws Exception;

    /** The domains that a user may be given, narrowed to the accounts' domains. */
    public abstract Criteria modifyCriteriaForAllDomainAllowedValues(Criteria baseCriteria) throws Exception;

    /** Whether the bean holds the key with a value. */
    public abstract boolean jsonKeyExistCheck(com.calvodex.sdpod.v3api.bean.EntityBeanObject bean, String key) throws Exception;

    /** Whether the data object holds rows of the table. */
    public abstract boolean dObjExistCheck(com.adventnet.persistence.DataObject dataObject, String tableName) throws Exception;

    /** The ids of a JSON array of records ({"id": …}) as a set. */
    public abstract java.util.HashSet<Long> convertJSONArrayOfIdToSet(org.json.JSONArray records) throws Exception;

    /** The ids as a JSON array of records of the entity ({"id": …}). */
    public abstract org.json.JSONArray convertHashSetOfIdsToJsonArraysOfIds(java.util.Set<Long> ids, String entityName) throws Exception;

    /** The account of the department. */
    public abstract Long getAccountForDepartment(Long departmentId) throws Exception;

    /** The account that the user's bean gives (its "account"), else its department's. */
    public abstract Long getAccountIdFromUserBean(com.calvodex.sdpod.v3api.bean.EntityBeanObject userBean) throws Exception;

    /** The names of the roles that only administrators hold. */
    public abstract String[] getAdminRoles() throws Exception;

    /** The names of the roles that a requester (an account's point of contact or manager) may be given. */
    public abstract java.util.ArrayList<String> getAllowedRolesForRequester() throws Exception;

    /** Whether the user's bean gives sites besides its account's default site. */
    public abstract boolean isAssociatedSitesOtherThanDefaultSiteAvailable(com.calvodex.sdpod.v3api.bean.EntityBeanObject userBean) throws Exception;

    /** Whether the roles given hold the point of contact's or the account manager's role. */
    public abstract boolean isRequesterPocOrAccountManager(org.json.JSONArray roles) throws Exception;

    /** Whether the user registered and waits for approval. */
    public abstract boolean isUnApprovedUser(com.calvodex.sdpod.v3api.bean.EntityBeanObject userBean) throws Exception;

    /** Sets the user's department and account from each other, as the call gives them. */
    public abstract void preProcessForDepartmentAndAccount(com.calvodex.sdpod.v3api.bean.EntityBeanObject userBean, com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception;

    /** The id of the user's type (of the edition's user types). */
    public abstract Long getSDUserTypeID(Long userId) throws Exception;
}
