package com.adventnet.servicedesk.setup.util;

/**
 * The Windows single sign-on (NTLM): a session signed on so carries the Windows user and domain. This server signs
 * no one on that way, so no session carries them.
 */
public class SSOUtil {

    /** Whether the session's user came in by single sign-on: he did when the session names his Windows user and domain. */
    public static boolean isSSOEnabled(String loggedUser, String loggedDomain) throws Exception {
        return loggedUser != null && loggedDomain != null;
    }
}
