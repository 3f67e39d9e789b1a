package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class OauthUtil {
    private static Logger logger = Logger.getLogger(OauthUtil.class.getName());

    private static URI redirectUri;
    protected PKIXPathUtil pkixPathUtil = PKIXPathUtil.getInstance();

    static{
        setRedirectUri();
    }
    
    public static URI getRedirectUri() {
    	return redirectUri;
    }

    public static void setRedirectUri() {
        try {
            String protocol = ServiceDeskUtil.getInstance().getScheme();
            String host = ServiceDeskUtil.getInstance().getSDWebUrl();
            redirectUri = URI.create(protocol + "://"+ host +"/servlet/OauthServlet");
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while setting Host in OauthUtil!");
        }
    }

    // Singleton
    private static OauthUtil instance = null;

    OauthUtil() {
        // singleton
    }

    public static OauthUtil getInstance() {
        if (instance == null) {
            instance = new OauthUtil();
        }
        return instance;
    }

    public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState oAuthState, Properties params) {
    	return getAuthUri(oauthJson, scope, oAuthState, params, redirectUri);
    }
    
    /**
     * Generates the authorization URI required to start OAuth 2.0 Flow. Use this method to
     * send redirect the user to authentication service.
     *
     * @param oauthJson JSON object containing the required oauth details:
     *      {@code {
     *                  clientID,
     *                  clientSecret,
     *                  tokenUri,
     *                  authUri
     *              }
     *          }
     * @param scope Permission scopes
     * @param oAuthState Your state object which will be present in state parameter, while redirecting.
     * @param params Additional parameters as key-value pair
     * @return The URI
     */
    public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState oAuthState, Properties params, URI redirectUri) {
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE), new ClientID(oauthJson.getString("clientid")))
                .endpointURI(URI.create(oauthJson.getString("authurl")))
                .responseMode(ResponseMode.FORM_POST)
                .redirectionURI(redirectUri)
                .scope(scope)
                .state(State.parse(oAuthState.toStateString()));
        if (params != null) {
        	params.forEach((key, value) -> authRequestBuilder.customParameter((String) key, (String) value));
        }
        URI uri = authRequestBuilder.build().toURI();
        logger.log(Level.FINE, "The generated Auth URI is {0}", uri);
        return uri;
    }


    /**
     * Parse the URI query and fragment params to obtain the authorization code
     *
     * @param parameterMap Url query and fragment params passed as a Map object
     * @param oAuthState Your State object that was passed during authentication
     * @return The authorisation code
     */
    public AuthorizationCode parseCodeResponse(Map<String, String[]> parameterMap, OauthState oAuthState) throws Exception {
    	Map<String, List<String>> params = parameterMap.entrySet().stream()
    	      .collect(Collectors.toMap(Map.Entry::getKey, e -> Arrays.asList(e.getValue())));
        AuthorizationResponse authResponse = AuthorizationResponse.parse(redirectUri, params);
        if (authResponse.indicatesSuccess()) {
            AuthorizationSuccessResponse successResponse = (AuthorizationSuccessResponse) authResponse;
            if (successResponse.getState().getValue().equals(oAuthState.toStateString())) {
                logger.log(Level.INFO, "Authorization code obtained successfully");
                return successResponse.getAuthorizationCode();
            } else {
                throw new Exception("Unexpected state value!");
            }
        } else {
            AuthorizationErrorResponse errorResponse = (AuthorizationErrorResponse) authResponse;
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Exchanges the authorization code with the access token. Call this method after parseCodeResponse().
     *
     * @param oauthJson JSON object containing the required oauth details:
     *                  {@code {
     *                              clientID,
     *                              clientSecret,
     *                              tokenUri,
     *                              authUri
     *                          }
     *                      }
     * @param code The authorisation code
     * @return The access token
     * @throws Exception When response indicates failure
     */
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code) throws Exception {
    	return obtainTokensFromCode(oauthJson, code, null);
    }
    
    /**
     * Exchanges the authorization code with the access token. Call this method after parseCodeResponse().
     *
     * @param oauthJson JSON object containing the required oauth details:
     *                  {@code {
     *                              clientID,
     *                              clientSecret,
     *                              tokenUri,
     *                              authUri
     *                          }
     *                      }
     * @param code The authorisation code
     * @param proxy The proxy object. Can be null
     * @return The access token
     * @throws Exception When response indicates failure
     */
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code, Proxy proxy) throws Exception {
    	return obtainTokensFromCode(oauthJson, code, proxy, false);
    }

    /**
     * Exchanges the authorization code with the access token. Call this method after parseCodeResponse().
     *
     * @param oauthJson JSON object containing the required oauth details:
     *                  {@code {
     *                              clientID,
     *                              clientSecret,
     *                              tokenUri,
     *                              authUri
     *                          }
     *                      }
     * @param code The authorisation code
     * @param proxy The proxy object. Can be null
     * @param skipHostNameVerification Determines whether Host Name verification should be skipped or not
     * @return The access token
     * @throws Exception When response indicates failure
     */
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code, Proxy proxy, boolean skipHostNameVerification) throws Exception {
        return obtainTokensFromCode(oauthJson, code, proxy, skipHostNameVerification, null);
    }

    /**
     * Exchanges the authorization code with the access token. Call this method after parseCodeResponse().
     *
     * @param oauthJson JSON object containing the required oauth details:
     *                  {@code {
     *                              clientID,
     *                              clientSecret,
     *                              tokenUri,
     *                              authUri
     *                          }
     *                      }
     * @param code The authorisation code
     * @param proxy The proxy object. Can be null
     * @param skipHostNameVerification Determines whether Host Name verification should be skipped or not
     * @param customTrustStoreModuleName Determines the TrustStore that needs to be used
     * @return The access token
     * @throws Exception When response indicates failure
     */
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code, Proxy proxy, boolean skipHostNameVerification, String customTrustStoreModuleName) throws Exception {
    	return obtainTokensFromCode(oauthJson, code, proxy, skipHostNameVerification, customTrustStoreModuleName, redirectUri);
    }
    
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code, Proxy proxy, boolean skipHostNameVerification, String customTrustStoreModuleName, URI redirectUri) throws Exception{

    	logger.log(Level.INFO, "Inside obtainTokensFromCode");
        	
        AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, redirectUri);
        // The credentials to authenticate the client at the token endpoint
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));

        // The request URI
        URI tokenEndpoint = URI.create(oauthJson.getString("tokenurl"));

        // The token request
        TokenRequest request = new TokenRequest(tokenEndpoint, clientSecretBasic, codeGrant);
        HTTPRequest httpRequest = request.toHTTPRequest();
        
        if(skipHostNameVerification) {
        	httpRequest.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
        	});
        }
        
        if(proxy != null) {
        	httpRequest.setProxy(proxy);
        }

        if (customTrustStoreModuleName != null && pkixPathUtil.isCustomTrustStoreConfigured(customTrustStoreModuleName)) {
        	httpRequest.setSSLSocketFactory(pkixPathUtil.getSocketFactoryForModule(customTrustStoreModuleName));
        }
        
        int timeout = MailUtilities.getInstance().getTimeOutForHTTP();
        httpRequest.setConnectTimeout(timeout);
        httpRequest.setReadTimeout(timeout);
        HTTPResponse resp = httpRequest.send();
        TokenResponse response = TokenResponse.parse(resp);
        
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = (AccessTokenResponse) response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            logger.log(Level.INFO, "Authorization tokens obtained successfully. RefreshTokenExists = {0}", oauthTokens.getRefreshToken() != null);
            if(resp.getContentAsJSONObject().containsKey("id_token")) {
            	BearerAccessToken idToken = new BearerAccessToken(resp.getContentAsJSONObject().getAsString("id_token")); // NO I18N
            	oauthTokens.setIdToken(idToken);
            }
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = (TokenErrorResponse) response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    public OauthTokens getTokens(JSONObject oauthJson) throws Exception{
        Long credId = (Long) oauthJson.getLong("credentialid");
        return getFirstTokens(credId);
    }

    public void storeTokens(JSONObject oauthJson, OauthTokens tokens, boolean overwrite) throws Exception{
        Long credId = (Long) oauthJson.getLong("credentialid");
        storeTokens(tokens, credId, overwrite);
    }

    /**
     * Persists the tokens in the database, overwriting any existing entry. The response must contain
     * a refresh token; otherwise a NullPointerException is thrown and nothing is stored.
     *
     * @param oauthJson JSON object containing the required oauth details {@code {
     *                "credentialid": xxx,  // unique identifier
     *                "clientid": xxx,
     *                "clientsecret": xxxx,
     *                "tokenurl": "https://oauth2.googleapis.com/token", // token endpoint
     *                "authurl": "https://accounts.google.com/o/oauth2/auth" // authorization endpoint
     *            }
     *            }
     * @param tokens The Oauth tokens.
     */
    public void ensureAndStoreTokens(JSONObject oauthJson, OauthTokens tokens) throws Exception{
    	if(tokens.getRefreshToken() == null || tokens.getRefreshToken().getValue() == null) {
            throw new NullPointerException("Refresh Token Not Found!");
        }
        storeTokens(oauthJson, tokens, true);
    }

    public boolean isAccessTokenValid(OauthTokens tokens) throws Exception{
        if ( tokens == null || tokens.getAccessToken() == null ){
            throw new Exception("Access Token Not found!");
        }
    	return System.currentTimeMillis() < tokens.getAccessTokenExpiry();
    }

    /**
     * Fetches the stored refresh token
     * @param oauthJson JSON object containing the required oauth details {@code {
     *                "credentialid": xxx,  // unique identifier
     *                "clientid": xxx,
     *                "clientsecret": xxxx,
     *                "tokenurl": "https://oauth2.googleapis.com/token", // token endpoint
     *                "authurl": "https://accounts.google.com/o/oauth2/auth" // authorization endpoint
     *            }
     *            }
     * @return The RefreshToken object
     * @throws Exception when refresh token is not found in DB
     */
    public RefreshToken getRefreshToken(JSONObject oauthJson) throws Exception {
        OauthTokens tokens = getTokens(oauthJson);
        
        if (tokens != null) {
        	RefreshToken refreshToken = tokens.getRefreshToken();
        	
        	if(refreshToken == null) {
        		throw new Exception("Refresh Token Not found!");
        	}
        	
        	return refreshToken;
        }
        
        throw new Exception("Access Token Not found!");
    }

    /**
     * Refreshes the expired Access token. This method assumes a valid refresh token exists in DB
     *
     * @param oauthJson JSON object containing the required oauth details {@code {
     *               "credentialid": xxx, // unique identifier
     *               "clientid": xxx,
     *               "clientsecret": xxxx,
     *               "tokenurl": "https://oauth2.googleapis.com/token" // token endpoint
     *           }
     *           }
     * @param proxy The proxy object. Can be null
     * @return The new refreshed access token
     */
    protected OauthTokens refreshAccessToken(JSONObject oauthJson, Proxy proxy, String customTrustStoreModuleName) throws Exception {

    	logger.log(Level.INFO, "Inside refreshAccessToken...");
    	
        RefreshToken refreshToken = getRefreshToken(oauthJson);
        AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));
        URI tokenEndpoint = URI.create(oauthJson.getString("tokenurl"));

        TokenRequest request = new TokenRequest(tokenEndpoint, clientSecretBasic, refreshTokenGrant);
        HTTPRequest httpRequest = request.toHTTPRequest();
        
        if(proxy != null) {
        	httpRequest.setProxy(proxy);
        }
        
        if (customTrustStoreModuleName != null && pkixPathUtil.isCustomTrustStoreConfigured(customTrustStoreModuleName)) {
        	httpRequest.setSSLSocketFactory(pkixPathUtil.getSocketFactoryForModule(customTrustStoreModuleName));
        }
        
        int timeout = MailUtilities.getInstance().getTimeOutForHTTP();
        httpRequest.setConnectTimeout(timeout);
        httpRequest.setReadTimeout(timeout);
        HTTPResponse resp = httpRequest.send();
        TokenResponse response = TokenResponse.parse(resp);
        
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = (AccessTokenResponse) response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            logger.log(Level.INFO, "Authorization tokens refreshed successfully for CredId {0}. RefreshTokenExists = {1}", new Object[]{oauthJson.get("credentialid"), oauthTokens.getRefreshToken() != null});
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = (TokenErrorResponse) response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Obtains the access token using client credentials for machine-to-machine flow.
     * 
     * @param oauthJson JSON object containing required oauth details
     * @param proxy The proxy object. Can be null
     * @param customTrustStoreModuleName The custom trust store module name
     * @return The OauthTokens with access token
     * @throws Exception When response indicates failure
     */
    public OauthTokens obtainTokensByClientCredentials(JSONObject oauthJson, Proxy proxy, String customTrustStoreModuleName) throws Exception {
        
        logger.log(Level.INFO, "Inside obtainTokensByClientCredentials...");
            
        AuthorizationGrant clientCredentialsGrant = new ClientCredentialsGrant();
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));
        Scope scope = new Scope(oauthJson.getString("scope").split(","));

        URI tokenEndpoint = URI.create(oauthJson.getString("tokenurl"));

        TokenRequest request = new TokenRequest(tokenEndpoint, clientSecretBasic, clientCredentialsGrant, scope);
        HTTPRequest httpRequest = request.toHTTPRequest();
            
        if(proxy != null) {
            httpRequest.setProxy(proxy);
        }
            
        if (customTrustStoreModuleName != null && pkixPathUtil.isCustomTrustStoreConfigured(customTrustStoreModuleName)) {
            httpRequest.setSSLSocketFactory(pkixPathUtil.getSocketFactoryForModule(customTrustStoreModuleName));
        }
            
        int timeout = MailUtilities.getInstance().getTimeOutForHTTP();
        httpRequest.setConnectTimeout(timeout);
        httpRequest.setReadTimeout(timeout);
        HTTPResponse resp = httpRequest.send();
        TokenResponse response = TokenResponse.parse(resp);
            
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = (AccessTokenResponse) response.toSuccessResponse();
                
            AccessToken accessToken = successResponse.getTokens().getAccessToken();
            // The client credentials flow issues no refresh token, so a placeholder is stored
            RefreshToken notApplicableRefreshToken = new RefreshToken("not_applicable"); // NO I18N
                
            OauthTokens oauthTokens = new OauthTokens(accessToken, notApplicableRefreshToken);
            storeTokens(oauthJson, oauthTokens, true);
            logger.log(Level.INFO, "Client credentials tokens obtained successfully for CredId {0}", oauthJson.get("credentialid"));
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = (TokenErrorResponse) response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Fetch a valid access token by automatically refreshing the token if necessary.
     *
     * @param credId The credential id of the oauth credentials
     * @param proxy The proxy object. Can be null
     * @param customTrustStoreModuleName Determines the TrustStore that needs to be used
     * @return The OauthTokens object which contains access token and refresh token if any. There should be a valid access token at this point.
     * @throws Exception When response indicates failure
     */
    public OauthTokens getValidAccessToken(Object credId, Proxy proxy, String customTrustStoreModuleName) throws Exception {

        JSONObject oauthJson = getOauthClientJson(credId);

        String grantType = oauthJson.optString("oauth_grant_type", "authorization_code"); // NO I18N
        OauthTokens tokens = getTokens(oauthJson); 
        
        if (!isAccessTokenValid(tokens)) {
            logger.log(Level.INFO, "Access Token has expired. Initiating token refresh/re-obtain for grantType: {0}", grantType);

            if ("client_credentials".equals(grantType)) { // NO I18N
                tokens = obtainTokensByClientCredentials(oauthJson, proxy, customTrustStoreModuleName);
            } else { // Default to Authorization Code flow refresh
                tokens = refreshAccessToken(oauthJson, proxy, customTrustStoreModuleName);
                storeTokens(oauthJson, tokens, true);
            }
        }

        return tokens;
    }

    public OauthTokens getValidAccessToken(Object credId) throws Exception {
    	return getValidAccessToken(credId, null, null);
    }
    
    public DataObject getOauthCredentialDO() throws Exception {
        DataObject dataObject = (DataObject) CacheUtil.getFromCache("MAIL_OAUTH_CREDENTIAL_DO"); // NO I18N
        if (dataObject == null) {
            dataObject = DataAccessUtil.getInstance().get("OauthCredential", (Criteria) null);
            CacheUtil.addToCache("MAIL_OAUTH_CREDENTIAL_DO", dataObject, Collections.singletonList("OauthCredential"));
        }
        
        return dataObject;
    }

    public DataObject getOauthTokenDO() throws Exception {
        DataObject dataObject = (DataObject) CacheUtil.getFromCache("MAIL_OAUTH_TOKEN_DO"); // NO I18N
        if (dataObject == null) {
            dataObject = DataAccessUtil.getInstance().get("OauthToken", (Criteria) null);
            CacheUtil.addToCache("MAIL_OAUTH_TOKEN_DO", dataObject, Collections.singletonList("OauthToken"));
        }
        return dataObject;
    }
    
    public Row getOauthCredentialRow(Object credId) throws Exception {
    	DataObject dataObject = getOauthCredentialDO();
        Criteria credIdCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL); // NO I18N
        return dataObject.getRow("OauthCredential",credIdCriteria); // NO I18N
    }
    
    protected Row getFirstOauthTokenRow(Object credId) throws Exception {
    	DataObject dataObject = getOauthTokenDO();
        Criteria credIdCriteria = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL);
        return dataObject.getRow("OauthToken", credIdCriteria); // NO I18N
    }
    
    public JSONObject getOauthClientJson(Object credId) throws Exception {

        Row row = getOauthCredentialRow(credId);

        if (row == null) {
            throw new NullPointerException("No oauth row found for " + credId);
        }
        JSONObject oauthJson = new JSONObject();

        oauthJson.put("credentialid", row.getLong("CREDENTIALID")); // NO I18N
        oauthJson.put("clientid", row.getString("CLIENTID")); // NO I18N
        oauthJson.put("clientsecret", row.getString("CLIENTSECRET")); // NO I18N
        oauthJson.put("authurl", row.getString("AUTHURL")); // NO I18N
        oauthJson.put("tokenurl", row.getString("TOKENURL")); // NO I18N
		oauthJson.put("scope", row.getString("SCOPE")); // NO I18N
		oauthJson.put("oauth_grant_type", row.getString("OAUTHGRANTTYPE")); // NO I18N

        return oauthJson;
    }

    private OauthTokens getFirstTokens(Object credId) throws Exception {

    	Row row = getFirstOauthTokenRow(credId);

        if (row == null) {
            throw new NullPointerException("No oauth row found for " + credId);
        }

        AccessToken accessToken = new BearerAccessToken(row.getString("ACCESSTOKEN")); // NO I18N
        RefreshToken refreshToken = new RefreshToken(row.getString("REFRESHTOKEN")); // NO I18N
        Long accessTokenExpiry = row.getLong("ACCESSTOKENEXPIRY"); // NO I18N

        return new OauthTokens(accessToken, refreshToken, accessTokenExpiry);
    }

    private void storeTokens(OauthTokens tokens, Long credId, boolean overwrite) throws Exception{
        logger.log(Level.INFO, "Storing Oauth Tokens for CredId: {0}", credId);
        Row row = null;
        DataObject oldDO = null;
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        boolean exists = false;

        if(overwrite)
        {
        	 Criteria credIdCriteria = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId,QueryConstants.EQUAL);
             oldDO = DataAccessUtil.getInstance().get("OauthToken", credIdCriteria);
             row = oldDO.getRow("OauthToken"); // NO I18N
            
             exists = row != null;
        }

        if(!exists) {
            row = new Row("OauthToken");
        }

        row.set("CREDENTIALID", credId); // NO I18N

        row.set("ACCESSTOKEN", tokens.getAccessToken().getValue()); // NO I18N
        row.set("ACCESSTOKENEXPIRY", tokens.getAccessTokenExpiry()); // NO I18N

        // Only overwrite refresh token if a new one is provided.
        if (tokens.getRefreshToken() != null && tokens.getRefreshToken().getValue() != null) {
            row.set("REFRESHTOKEN", tokens.getRefreshToken().getValue()); // NO I18N
        } else {
            logger.log(Level.WARNING, "Refresh Token Not found, retaining the old value (if any)");
        }
        
        if(exists) {
            oldDO.updateRow(row);
            ResourcesUtil.getInstance().update(oldDO);
            logger.log(Level.WARNING, "Updating entry {0} for credId {1}", new Object[]{row.get("ID"), credId});
        }
        else {
            newDO.addRow(row);
            ResourcesUtil.getInstance().add(newDO);
            logger.log(Level.WARNING, "Adding new entry for credId {0}", credId);
        }
    }

    public Object addOrUpdateOauthCredentials(JSONObject oauthClientJSON, Object oauthCredID) throws Exception {

        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row oauthRow = null;
        // create the datarow and set the values
        if (oauthCredID != null) { // if it exists it will be an edit operation
            Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), oauthCredID, QueryConstants.EQUAL); // NO I18N
            dataObject = DataAccessUtil.getInstance().get("OauthCredential", pkCriteria); // NO I18N
            oauthRow = dataObject.getFirstRow("OauthCredential"); // NO I18N
        }

        if (oauthRow == null) {
            oauthRow = new Row("OauthCredential"); // NO I18N
        }

        String authUrl = oauthClientJSON.optString("authurl", "");
        String grantType = oauthClientJSON.optString("oauth_grant_type", "authorization_code"); // NO I18N

        oauthRow.set("CLIENTID", oauthClientJSON.getString("clientid")); // NO I18N
        if (oauthClientJSON.has("clientsecret")) { // NO I18N
            oauthRow.set("CLIENTSECRET", oauthClientJSON.getString("clientsecret")); // NO I18N
        }
        
        if ("client_credentials".equals(grantType)) { // NO I18N
            authUrl = "not_applicable"; // NO I18N
        }

        oauthRow.set("AUTHURL", authUrl); // NO I18N
        
        oauthRow.set("TOKENURL", oauthClientJSON.getString("tokenurl")); // NO I18N
		oauthRow.set("SCOPE", oauthClientJSON.getString("scope")); // NO I18N
		oauthRow.set("OAUTHGRANTTYPE", grantType); // NO I18N

        if (oauthClientJSON.has("redirect_url")) {
            String redirectUrl = oauthClientJSON.optString("redirect_url", "");
            oauthRow.set("REDIRECT_URL", redirectUrl.isEmpty() ? null : redirectUrl);
        }

        if (oauthCredID != null) {
            dataObject.updateRow(oauthRow);
            ResourcesUtil.getInstance().update(dataObject);
        } else {
            dataObject.addRow(oauthRow);
            ResourcesUtil.getInstance().add(dataObject);
        }

        return oauthRow.get("CREDENTIALID"); // NO I18N
    }
    public void deleteOAuthCredentials(Object oauthCredID) throws Exception{

    	Criteria c = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"),oauthCredID, QueryConstants.EQUAL); // No I18n
    	ResourcesUtil.getInstance().delete(c);
    }

    public void deleteOAuthTokens(Object oauthCredID) throws Exception {
    	
    	Criteria c = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"),oauthCredID, QueryConstants.EQUAL); // No I18n
    	ResourcesUtil.getInstance().delete(c);
    }
}
