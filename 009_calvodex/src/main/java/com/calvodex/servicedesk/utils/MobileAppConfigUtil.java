/*
 * Loads mobile app configuration rows (category, parameter, value) from MOBILEAPPCONFIG, caches
 * them as a DataObject, and builds a typed JSON object for a category, which is cached as well.
 * The JSON build converts each value using the field type from the mobile_app_config entity. It
 * then adds the columns of the OAuth credential row named by pre_auth_cred_id and picks a redirect
 * URL. The session timeout, pre-auth and security flag getters all read that JSON.
 * validateRedirectUrl checks the form of a redirect URL, and filterJson returns a copy of a JSON
 * object without the listed keys.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;

import java.net.URI;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MobileAppConfigUtil {

	private static final Logger LOGGER = Logger.getLogger(MobileAppConfigUtil.class.getName());

	/* categories */
	public static final String SECURITY_SETTINGS = "SECURITY_SETTINGS";
	public static final String FCM_DETAILS = "FCM_DETAILS";

	/* Parameter */
	public static final String ALLOW_PASTE_OPTION = "allow_paste_option";
	public static final String ALLOW_ATTACHMENT_OPERATIONS = "allow_attachment_operations";
	public static final String ALLOW_SCREEN_CAPTURES = "allow_screen_captures";
	public static final String ALLOW_SESSION_TIMEOUT = "allow_session_timeout";
	public static final String SESSION_TIMEOUT_IN_MINS = "session_timeout_in_mins";
	public static final String PRE_AUTH_ENABLED = "pre_auth_enabled";
	public static final String PRE_AUTH_CRED_ID = "pre_auth_cred_id";
	public static final String PRE_AUTH_CLIENT_ID = "pre_auth_client_id";
	public static final String PRE_AUTH_CLIENT_SECRET = "pre_auth_client_secret";
	public static final String PRE_AUTH_AUTHORIZE_URL = "pre_auth_authorize_url";
	public static final String PRE_AUTH_TOKEN_URL = "pre_auth_token_url";
	public static final String PRE_AUTH_SCOPE = "pre_auth_scope";
	public static final String PRE_AUTH_REDIRECT_URL = "pre_auth_redirect_url";

	public static final List<String> ENABLEDISABLE_PARAMS_LIST;
	public static final List<String> RESPONSE_IGNORE_FIELDS;
	static {
		ENABLEDISABLE_PARAMS_LIST = Arrays.asList(ALLOW_PASTE_OPTION, ALLOW_ATTACHMENT_OPERATIONS,
				ALLOW_SCREEN_CAPTURES, ALLOW_SESSION_TIMEOUT, PRE_AUTH_ENABLED);
		// Holds the credential id, client secret and scope keys. Arrays.asList returns a
		// fixed-size list, so calling add or remove on it throws UnsupportedOperationException.
		RESPONSE_IGNORE_FIELDS = Arrays.asList(PRE_AUTH_CRED_ID, PRE_AUTH_CLIENT_SECRET, PRE_AUTH_SCOPE);
	}

	/**
	 * A null or empty category leaves the criteria null, so every cached row is kept. If the
	 * narrowing step throws, the whole cached DataObject is returned unfiltered.
	 */
	public static DataObject getMobileAppConfigurationsAsDO(String category){
		DataObject mobileAppConfigDO = getMobileAppConfigurationsDOFromCache(); //To get the cache DO
		try {
			Criteria categoryCriteria = null;
			if( category!= null && !category.isEmpty()){
				categoryCriteria = new Criteria(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"),  category,  0, false);
			}
			mobileAppConfigDO = mobileAppConfigDO.getDataObject("MOBILEAPPCONFIG", categoryCriteria); //Its not new DO so getting DO from cache based on Category
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mobileAppConfigDO;
	}


	/**
	 * Function to add SelectQuery DO to the cache
	 */
	public static DataObject getMobileAppConfigurationsDOFromCache() {
		try {
			// On a cache miss, all rows are read with four columns and cached against the
			// MOBILEAPPCONFIG table. Any failure returns an empty WritableDataObject, which
			// callers see as having no MOBILEAPPCONFIG table.
			DataObject configurationDO = (DataObject) CacheUtil.getFromCache("MOBILE_APP_SECURITY_CONFIG_DO");
			if (configurationDO == null) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable("MOBILEAPPCONFIG"));
				sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "ID"));
				sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "CATEGORY"));
				sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "PARAMETER"));
				sq.addSelectColumn(Column.getColumn("MOBILEAPPCONFIG", "PARAMVALUE"));
				configurationDO = DataAccessUtil.getInstance().get(sq);
				CacheUtil.addToCache("MOBILE_APP_SECURITY_CONFIG_DO", configurationDO, Arrays.asList("MOBILEAPPCONFIG"));
			}
			return configurationDO;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new WritableDataObject();
		}
	}

	/**
	 * Function to return all mobile app settings based on Category as JSON
	 * if the category is empty return all values in the table
	 **/
	public static JSONObject getMobileAppConfigurationsAsJson(String category){
		JSONObject configJson = new JSONObject();
		try {
			// Only SECURITY_SETTINGS, in any letter case, gets its own cache key. Every other
			// category, null included, reads and writes the entry stored under the empty name.
			String cacheName = (SECURITY_SETTINGS.equalsIgnoreCase(category) ? "MOBILE_APP_SECURITY_CONFIG" : "");
			configJson = (JSONObject) CacheUtil.getFromCache(cacheName);
			if (configJson == null) {//No I18N
				JSONObject configurationJson = new JSONObject();
				DataObject mobileAppConfigDO = getMobileAppConfigurationsAsDO(category);
				Entity mobileAppConfigEntity = Entity.getByName("mobile_app_config");//No I18N

				// When the table is absent, for example after a failed load, the JSON stays empty
				// and is still cached below.
				if (mobileAppConfigDO.containsTable("MOBILEAPPCONFIG")) {
					Iterator<Row> configRows = mobileAppConfigDO.getRows("MOBILEAPPCONFIG");//No I18N
					while (configRows.hasNext()) {
						Row configRow = configRows.next();
						String field=configRow.getString("PARAMETER").toLowerCase();
						Field apiField = EntityFields.getFieldByName(mobileAppConfigEntity,field);
						FieldType type = apiField.getFieldType();
						String value = configRow.getString("PARAMVALUE");
						// BOOLEAN values use parseBoolean, so "TRUE" gives true and any other text
						// gives false. LONG values use parseLong, so "30" gives 30 and "abc"
						// throws, which ends the build in the catch block.
						configurationJson.put(field,type == FieldType.BOOLEAN?Boolean.parseBoolean(value) : (type == FieldType.LONG ? Long.parseLong(value) : value));
					}
					// optLongObject yields null when the key is absent. The credential lookup
					// below is then made with a null id.
					Long credId = configurationJson.optLongObject(PRE_AUTH_CRED_ID, null);
					String storedRedirectUrl = null;
					Row row = OauthUtil.getInstance().getOauthCredentialRow(credId);
					if (row != null) {
						configurationJson.put(PRE_AUTH_CLIENT_ID, row.getString("CLIENTID"));
						configurationJson.put(PRE_AUTH_CLIENT_SECRET, row.getString("CLIENTSECRET"));
						configurationJson.put(PRE_AUTH_AUTHORIZE_URL, row.getString("AUTHURL"));
						configurationJson.put(PRE_AUTH_TOKEN_URL, row.getString("TOKENURL"));
						configurationJson.put(PRE_AUTH_SCOPE, row.getString("SCOPE"));

						storedRedirectUrl = row.getString("REDIRECT_URL"); //No I18N
					}
					String defaultRedirectUrl = AuthenticationUtil.getRedirectUri().toString();
					// A stored REDIRECT_URL is used only when it is non-empty. With no credential
					// row, or an empty "", the default URI from AuthenticationUtil is used.
					configurationJson.put(PRE_AUTH_REDIRECT_URL, storedRedirectUrl != null && !storedRedirectUrl.isEmpty() ? storedRedirectUrl : defaultRedirectUrl);
				}
				// The cache entry depends on OauthCredential and GlobalConfig as well as
				// MOBILEAPPCONFIG, because the JSON mixes data from all three.
				CacheUtil.addToCache(cacheName, configurationJson, Arrays.asList("MOBILEAPPCONFIG", "OauthCredential", "GlobalConfig"));
				configJson = configurationJson;
			}
		} catch (Exception ex) {
			// If the failure comes after the cache lookup, configJson still holds the null read
			// from the cache, so null is returned and nothing is cached.
			ex.printStackTrace();
		}
		return configJson;
	}

	public static boolean isMobileAppSessionTimeoutEnabled() {
		// true is kept only when an exception is caught, including a null JSON. A missing key
		// makes optBoolean return false.
		boolean enabled = true;
		try {
			JSONObject mobileAppConfigJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
			enabled = mobileAppConfigJson.optBoolean(ALLOW_SESSION_TIMEOUT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return enabled;
	}

	/**
	 * Reads REDIRECT_URL straight from the credential row rather than from the cached JSON. It
	 * falls back to the default when there is no credential id, no row, an empty URL, or
	 * URI.create rejects the text (that last case is logged).
	 */
	public static URI getPreAuthRedirectUri() throws Exception {
		try {
			JSONObject config = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
			Long credId = config.optLongObject(PRE_AUTH_CRED_ID, null);
			Row row = credId == null ? null : OauthUtil.getInstance().getOauthCredentialRow(credId);
			String url = row == null ? null : row.getString("REDIRECT_URL");

			if (url != null && !url.isEmpty()) {
				return URI.create(url);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to use the configured pre-auth redirect URL. Using default", e);
		}

		return AuthenticationUtil.getRedirectUri();
	}

	public static String validateRedirectUrl(String url) throws SDPAPIException {
		// A null or whitespace-only input becomes "" and skips every check. Otherwise the trimmed
		// text is what gets validated and returned.
		url = (url == null ? "" : url).trim();
		if (url.isEmpty()) {
			return "";
		}

		try {
			if (url.length() > 2000 || url.chars().anyMatch(c -> Character.isWhitespace(c) || c == ',')) {
				throw new IllegalArgumentException("Invalid length or characters");
			}
			URI uri = new URI(url);
			if (
				(!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) ||
				uri.getHost() == null ||
				uri.getRawUserInfo() != null ||
				uri.getRawFragment() != null ||
				!"/servlet/AuthenticationServlet".equals(uri.getPath()) || //NO I18N
				!"action=oauthEndpoint".equals(uri.getRawQuery()) //NO I18N
			) {
				throw new IllegalArgumentException("Invalid redirect URL");
			}
			return url;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Invalid pre-auth redirect URL provided");
			throw new SDPAPIException("azure.preauth.redirecturl.invalid", 4001, PRE_AUTH_REDIRECT_URL); //NO I18N
		}
	}

	/**
	 * getBoolean throws when the key is missing or not a boolean, and nothing here catches it.
	 */
	public static boolean isPreAuthEnabled() {
		JSONObject mobileAppConfigJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
		return mobileAppConfigJson.getBoolean(MobileAppConfigUtil.PRE_AUTH_ENABLED);
	}
	public static long mobileAppSessionTimeoutInMins() {
		// 30 is returned only when an exception is caught. A missing key gives optLong's 0.
		long minutes = 30L;
		try {
			JSONObject mobileAppConfigJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
			minutes = mobileAppConfigJson.optLong(SESSION_TIMEOUT_IN_MINS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return minutes;
	}

	/** To get the security properties for mobile app
	 */
	public static JSONObject getSecurityPropsForMobileApp() throws SDPAPIException {

		JSONObject securityProps = new JSONObject();
		try {
			JSONObject mobileAppConfigurationsAsJson = getMobileAppConfigurationsAsJson(SECURITY_SETTINGS);
			securityProps.put(ALLOW_PASTE_OPTION, mobileAppConfigurationsAsJson.optBoolean(ALLOW_PASTE_OPTION));
			securityProps.put(ALLOW_ATTACHMENT_OPERATIONS, mobileAppConfigurationsAsJson.optBoolean(ALLOW_ATTACHMENT_OPERATIONS));
			securityProps.put(ALLOW_SCREEN_CAPTURES, mobileAppConfigurationsAsJson.optBoolean(ALLOW_SCREEN_CAPTURES));
			return securityProps;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new SDPAPIException(4004);
		}
	}

	public static JSONObject filterJson(JSONObject data, List<String> ignoreList) {
		// Serialising and reparsing produces an independent copy, so removing keys leaves data
		// unchanged. Keys in ignoreList that data lacks are simply skipped by remove.
		JSONObject outputJson = new JSONObject(data.toString());

		ignoreList.forEach(outputJson::remove);

		return outputJson;
	}
}
