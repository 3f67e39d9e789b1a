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

    /** Whether no user (contact or requester) holds a mail address that the criteria matches. */
    public abstract boolean isEmailUnique(com.adventnet.ds.query.Criteria criteria) throws Exception;
}
