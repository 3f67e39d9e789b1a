/*
 * Stand-in for the sign-in framework's two-factor authentication: the enrollment of users in a second factor, which
 * follows a user's change of login name or removal. The two-factor service is not part of this server and enrolls no
 * one here, so there is no enrollment to follow.
 */
package com.calvodex.adsf.utils;

import org.json.JSONObject;

public class SDTFAUtil {

    private static final SDTFAUtil INSTANCE = new SDTFAUtil();

    public static SDTFAUtil getInstance() {
        return INSTANCE;
    }

    /** Follows a user's change (userUpdate: its old and new login names and domains; userDelete) in the enrollments: none here. */
    public void handleME1FWUserEnrollmentDetails(String event, JSONObject arguments) throws Exception {
    }
}
