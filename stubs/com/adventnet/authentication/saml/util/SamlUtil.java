/*
 * Stand-in for the maker's SAML sign-in library (com.adventnet.authentication.saml.util.SamlUtil): not rebuilt (a
 * sign-in service). Users sign in through the sign-in stand-in: no identity provider is configured with this
 * program, so no SAML sign-on is set up and its settings name none of the provider's addresses.
 */
package com.adventnet.authentication.saml.util;

public class SamlUtil {

    public static boolean isSamlEnabled() {
        return false;
    }

    public static SamlSettings getSamlSettings() {
        return new SamlSettings();
    }

    /** The identity provider's settings: none is configured. */
    public static class SamlSettings {

        /** The provider's single logout address: none. */
        public String getIdpSingleLogoutServiceUrl() {
            return null;
        }
    }
}
