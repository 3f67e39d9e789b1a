package com.calvodex.sdpod.v3api.utils;

/**
 * The customer portal edition's users in the v3 API. The edition comes with its licence, which this
 * program does not have (as the MSP edition's MSPUserAPIUtil), so there is no instance to hand out.
 */
public abstract class SCPUserAPIUtil {

    public static SCPUserAPIUtil getInstance() {
        throw new IllegalStateException("The customer portal edition is not licensed");
    }

    /** Whether the portal's organisation users are kept as contacts. */
    public abstract boolean isOrganizationUserAsContact() throws Exception;

    /** The id of the edition's user type of that name. */
    public abstract Long getSDUserTypeID(String userType) throws Exception;

    /** Whether no user has the addresses that the criteria (on AaaContactInfo, RequesterEMailIDs) asks for. */
    public abstract boolean isEmailUnique(com.adventnet.ds.query.Criteria emailCriteria) throws Exception;

    /** Whether the bean holds the key with a value. */
    public abstract boolean jsonKeyExistCheck(com.calvodex.sdpod.v3api.bean.EntityBeanObject bean, String key) throws Exception;
}
