/*
 * Stand-in for the sign-in service's SAML single sign-on (com.adventnet.authentication.saml), not rebuilt: users sign in
 * through the sign-in stand-in, so no SAML sign-on is ever set up.
 */
package com.adventnet.authentication.saml.util;

public class SamlUtil {

    public static boolean isSamlEnabled() {
        return false;
    }
}
