package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;

/**
 * The MSP edition's users in the v3 API: its user types (contacts, organisation users, account
 * managers), approval and spam of registered users. The edition comes with the MSP licence, which
 * this program does not have (as the edition's AccountUtil and MSPFactory), so there is no instance
 * to hand out.
 */
public abstract class MSPUserAPIUtil {

    public static MSPUserAPIUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The id of the edition's user type of that name. */
    public abstract Long getSDUserTypeID(String userType) throws Exception;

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
}
