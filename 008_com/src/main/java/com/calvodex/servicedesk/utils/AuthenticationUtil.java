package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The sign-in pages' links: the link that a forgotten password is reset at, by the reset request's uuid; and
 * the sign-in page's domain list: whether it is shown, and whether it lists only the domains of the name typed
 * (global settings DomainDropdown and DomainFiltering of category Authentication).
 */
public class AuthenticationUtil {

    /** How long a reset link is valid, in hours: no file names another validity. */
    static final int FORGOT_PASSWORD_LINK_VALIDITY_HOURS = 24;

    /** The reset link on this server's web address. */
    public static String getPasswordResetLink(String uuid) {
        return getPasswordResetLink(ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol(), uuid);
    }

    /** The reset link on the given server address (an MSP account's). */
    public static String getPasswordResetLink(String serverUrl, String uuid) {
        return serverUrl + "/ResetPassword.do?uuid=" + uuid;
    }

    /** Whether the sign-in page shows a domain list ("true" when unset). */
    public static boolean isDomainDropdownEnabled() {
        return isAuthenticationSettingOn("DomainDropdown", "true");
    }

    /** Whether the domain list holds only the domains that the name typed signs in with ("false" when unset). */
    public static boolean isDomainFilteringEnabled() {
        return isAuthenticationSettingOn("DomainFiltering", "false");
    }

    private static boolean isAuthenticationSettingOn(String parameter, String defaultValue) {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "Authentication", defaultValue));
        } catch (Exception e) {
            return Boolean.parseBoolean(defaultValue);
        }
    }

    /** Where the sign-in service sends a user back after signing in: this server's OAuth page (OauthUtil). */
    public static java.net.URI getRedirectUri() {
        return com.calvodex.servicedesk.authentication.oauth.util.OauthUtil.getRedirectUri();
    }

    /** The reset link's validity, as the mail tells it in the user's language. */
    public static String getForgotPasswordLinkValidity(SDResourceBundle bnd) {
        return bnd.getString("auth.forgot.password.link.validity", new Object[]{FORGOT_PASSWORD_LINK_VALIDITY_HOURS});
    }
}
