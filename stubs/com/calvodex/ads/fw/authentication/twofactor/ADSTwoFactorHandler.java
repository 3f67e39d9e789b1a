/*
 * Stand-in for the two-factor sign-in framework's handler (a sign-in service, not rebuilt): the program signs users in
 * with one factor (the sign-in stand-in), so no second factor is ever on.
 */
package com.calvodex.ads.fw.authentication.twofactor;

public class ADSTwoFactorHandler {

    /** Whether users sign in with a second factor: never here. */
    public static boolean isTwoFactorAuthEnabled() {
        return false;
    }

    /** Enrolls a user in a second factor (mode, with its e-mail address): the framework is not here, so no one is enrolled. */
    public static void enrollUserDetails(String loginName, String domainName, String modeName, boolean enabled, String emailID) {
    }

    /** A user's second-factor details (MODE_NAME once enrolled): empty, since no one is enrolled here. */
    public static org.json.JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) {
        return new org.json.JSONObject();
    }

    /** A user's details of a mode's second factor (IS_ENROLLED, ATTRIBUTE_VALUE once enrolled): empty, since no one is enrolled here. */
    public static org.json.JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName, String modeName) {
        return new org.json.JSONObject();
    }

    /** A mode's settings (its mails' SUBJECT and MESSAGE): none, since no mode is configured here. */
    public static org.json.JSONObject getTwoFactorAuthProperties(String modeName) {
        return new org.json.JSONObject();
    }

    /** The second-factor modes that are on, with their settings: none here. */
    public static org.json.JSONArray getEnabledTwoFactorAuthConfig() {
        return new org.json.JSONArray();
    }

    /** Whether any second-factor mode is on: none is here. */
    public static boolean isTwoFactorModeEnabled() {
        return false;
    }
}
