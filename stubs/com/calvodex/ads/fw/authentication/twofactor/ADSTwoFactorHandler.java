package com.calvodex.ads.fw.authentication.twofactor;

/**
 * Stand-in for the two-factor sign-in framework's handler (a sign-in service, not rebuilt): the program signs users in
 * with one factor (the sign-in stand-in), so no second factor is ever on.
 */
public class ADSTwoFactorHandler {

    /** Whether users sign in with a second factor: never here. */
    public static boolean isTwoFactorAuthEnabled() {
        return false;
    }
}
