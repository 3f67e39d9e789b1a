/*
 * Holds the string keys and values for OAuth settings: credential fields such as client id,
 * secret, URLs and scope, the two grant-type values, and a not-applicable marker.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

public class OauthConstants {
	
	public static final  String CREDENTIAL_ID = "credentialid";
	public static final String CLIENT_ID = "clientid";
    public static final String CLIENT_SECRET = "clientsecret";
    public static final String AUTH_URL = "authurl";
    public static final String TOKEN_URL = "tokenurl";
    public static final String SCOPE = "scope";
    /**
     * These two values match the standard OAuth 2.0 grant_type names.
     */
    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String CLIENT_CREDENTIALS = "client_credentials";
    public static final String OAUTH_GRANT_TYPE = "oauth_grant_type";
    public static final String REDIRECT_URL = "redirect_url";
    public static final String NOT_APPLICABLE = "not_applicable";

}
