/*
 * Stand-in for the two-factor framework's switch to its multi-factor form (a sign-in service, not rebuilt): the
 * program signs users in with one factor (the sign-in stand-in), so the multi-factor form is never on.
 */
package com.calvodex.ads.fw.authentication.mfa;

public class MFAMigrationHandler {

    public static boolean isMFAEnabled() {
        return false;
    }
}
