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

    /** A call of the mobile app: its client header APICLIENT sdp_mobile, or requestFrom sdpmobilenative. */
    public static boolean isRequestFromMobileApp(javax.servlet.http.HttpServletRequest request) {
        return "sdp_mobile".equals(request.getHeader("APICLIENT")) || "sdpmobilenative".equals(request.getHeader("requestFrom"));
    }

    /** The service desk's own app (client header APICLIENT sdp_mobile), not another app of the API. */
    public static boolean isSdpApp(javax.servlet.http.HttpServletRequest request) {
        return "sdp_mobile".equals(request.getHeader("APICLIENT"));
    }

    /** An app on Android, as its user agent names it. */
    public static boolean isAndroidApp(javax.servlet.http.HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        return agent != null && agent.contains("Android");
    }

    /** The app's version: its user agent's first product's ("<app>/<version> ..."), else null. */
    public static String getMobileAppVersion(javax.servlet.http.HttpServletRequest request) {
        String agent = request.getHeader("User-Agent");
        if (agent == null || agent.indexOf('/') < 0) {
            return null;
        }
        String product = agent.trim().split("\\s+")[0];
        return product.substring(product.indexOf('/') + 1);
    }

    /** Whether the dotted version is the target or later (6.4.10 is later than 6.4.7); no version is not. */
    public static boolean isNewerVersion(String version, String target) {
        if (version == null) {
            return false;
        }
        String[] parts = version.split("\\."), targetParts = target.split("\\.");
        for (int i = 0; i < Math.max(parts.length, targetParts.length); i++) {
            String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
            int part = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            int targetPart = i < targetParts.length ? Integer.parseInt(targetParts[i]) : 0;
            if (part != targetPart) {
                return part > targetPart;
            }
        }
        return true;
    }

    /** Writes the failure as the v3 API writes its own: the failure's status and message. */
    public static void writeResponse(javax.servlet.http.HttpServletResponse response, Exception exception) throws java.io.IOException {
        com.calvodex.sdpod.v3api.message.EntityMessages messages = new com.calvodex.sdpod.v3api.message.EntityMessages();
        messages.addFailure(exception);
        com.calvodex.sdpod.v3api.EntityOrRelationshipResponse er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse((String) null);
        er.addMessages(messages);
        com.calvodex.sdpod.v3api.APIResult result = new com.calvodex.sdpod.v3api.APIResult(er);
        result.writeResponse(true, response, result.getFinalHttpStatusCode(com.calvodex.sdpod.v3api.EntityOperation.GET), com.calvodex.sdpod.v3api.EntityOperation.GET);
    }

    /** The failure of an API call (an SDPAPIException) written as writeResponse writes any failure; a response that can't be written is logged. */
    public static void writeResponse(javax.servlet.http.HttpServletResponse response, com.calvodex.sdpod.v3api.SDPAPIException exception) {
        try {
            writeResponse(response, (Exception) exception);
        } catch (java.io.IOException e) {
            java.util.logging.Logger.getLogger(AuthenticationUtil.class.getName()).log(java.util.logging.Level.WARNING, "The failure could not be written", e);
        }
    }

    /** A successful answer: the JSON, as application/json in UTF-8; a response that can't be written is logged. */
    public static void writeResponse(javax.servlet.http.HttpServletResponse response, org.json.JSONObject result) {
        response.setContentType("application/json;charset=UTF-8");
        try {
            response.getWriter().print(result);
        } catch (java.io.IOException e) {
            java.util.logging.Logger.getLogger(AuthenticationUtil.class.getName()).log(java.util.logging.Level.WARNING, "The answer could not be written", e);
        }
    }

    /** The operation that a call of the app's resources names: the last segment of its path (/api/v3/app_resources/<operation>); null for none. */
    public static String getOperationName(javax.servlet.http.HttpServletRequest request) {
        String uri = request.getRequestURI();
        String operation = uri.substring(uri.lastIndexOf('/') + 1);
        return operation.isEmpty() || "app_resources".equals(operation) ? null : operation;
    }

    /** Whether a criterion of the two-factor login rules is on users (field "user" or "users"): its "values" are user ids. */
    private static boolean isOnUsers(org.json.JSONObject criterion) {
        return "user".equals(criterion.optString("field")) || "users".equals(criterion.optString("field"));
    }

    /**
     * The two-factor login rules as stored (LoginConfig TFA_LOGIN_RULE, none: []) without the users that are no longer
     * active (SDUser.STATUS): "modifiedCriteriaJSON", and those users' ids, "tfaLoginRulesInactiveUsers".
     */
    public static org.json.JSONObject getModifiedTFALoginRules(javax.servlet.http.HttpServletRequest request) throws Exception {
        String stored = LoginConfigUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULE");
        org.json.JSONArray rules = new org.json.JSONArray(stored == null ? "[]" : stored);
        org.json.JSONArray inactive = new org.json.JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            org.json.JSONObject criterion = rules.getJSONObject(i);
            org.json.JSONArray values = criterion.optJSONArray("values");
            if (!isOnUsers(criterion) || values == null) {
                continue;
            }
            org.json.JSONArray active = new org.json.JSONArray();
            for (int j = 0; j < values.length(); j++) {
                Object status = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("SDUser",
                        new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SDUser", "USERID"), values.getLong(j), 0), "STATUS");
                (status != null && "ACTIVE".equalsIgnoreCase(status.toString()) ? active : inactive).put(values.getLong(j));
            }
            criterion.put("values", active);
        }
        return new org.json.JSONObject().put("modifiedCriteriaJSON", rules).put("tfaLoginRulesInactiveUsers", inactive);
    }

    /**
     * What refuses the two-factor login rules, empty when none does: a criterion without its field or values, or more
     * users than the setting TFA_LOGIN_RULES_MAX_USERS_SELECT_LIMIT allows ("eSTATUS").
     */
    public static org.json.JSONObject validateTFALoginRules(org.json.JSONArray criteria) throws Exception {
        org.json.JSONObject result = new org.json.JSONObject();
        String limit = LoginConfigUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULES_MAX_USERS_SELECT_LIMIT");
        int users = 0;
        for (int i = 0; i < criteria.length(); i++) {
            org.json.JSONObject criterion = criteria.optJSONObject(i);
            if (criterion == null || criterion.optString("field").isEmpty() || criterion.optJSONArray("values") == null || criterion.getJSONArray("values").isEmpty()) {
                return result.put("eSTATUS", "sdp.api.validation.invalid");
            }
            users += isOnUsers(criterion) ? criterion.getJSONArray("values").length() : 0;
        }
        if (limit != null && users > Integer.parseInt(limit)) {
            result.put("eSTATUS", "tfa.login.rules.users.limit.exceeded");
        }
        return result;
    }

    /** Whether users may sign in with the service desk's own passwords. */
    public static boolean isLocalAuthEnabled() throws Exception {
        return ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled();
    }

    /** Whether users sign in against the domains' Active Directory. */
    public static boolean isAdAuthEnabled() throws Exception {
        return com.adventnet.servicedesk.utils.ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
    }

    /** Whether users sign in against an LDAP server. */
    public static boolean isLdapAuthEnabled() throws Exception {
        return com.adventnet.servicedesk.utils.ADAuthenticationUtil.getInstance().isLDAPAuthenticationEnabled();
    }
}
