/*
 * Stand-in for the maker's SAML sign-in library (com.adventnet.authentication.saml.util.SamlUtil): not rebuilt (a
 * sign-in service). No identity provider is configured with this program, so its settings name none of the
 * provider's addresses.
 */
package com.adventnet.authentication.saml.util;

public class SamlUtil {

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
