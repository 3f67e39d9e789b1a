/*
 * Adapts the service desk's own utilities to the on-premise connections interface. It supplies the
 * web domain, the logged-in user, user display names and encryption, plus per-request front-end
 * settings (CSP nonce, public key, CSRF token) taken from SecurityUtil. isValidUser gates
 * connector and connection actions: edit and delete are allowed only to the creator, and a
 * connection cannot be deleted while CWConnectionMapping or ServiceAction rows still reference it.
 * Each instance creates one authorization cache and hands it out from getCacheInstance.
 */
package com.calvodex.deluge.connection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dre.onpremise.cache.DRERedisAuthorizationCache;
import com.zoho.dre.onpremise.opinterface.OnPremiseDREConnectionInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DREConnectionsInterfaceImpl implements OnPremiseDREConnectionInterface {

	/**
	 * Created once per instance, so every getCacheInstance call on the same object returns this
	 * same cache.
	 */
	private DRERedisAuthorizationCache dreAuthorizationCache = new DREAuthorizationCacheImpl();
	private static final Logger LOGGER = Logger.getLogger(DREConnectionsInterfaceImpl.class.getName());
	@Override
	public Long getOnpremiseSpace() {
		return Long.valueOf(12345);
	}

	@Override
	public String getOnpremiseDomainName() throws Exception {
		return ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
	}

	@Override
	public Long getOnpremiseCurrentUserZuId() throws Exception {
		return ServiceDeskUtil.getInstance().getLoggedInUserCredentials().getUserId();
	}

	@Override
	public String getUserDisplayName(Long userID) throws Exception {
		return ServiceDeskUtil.getInstance().getUserName(userID);
	}

	@Override
	public String encrypt(String data) throws Exception {
		return SDPAPIUtil.encrypt(data);
	}

	@Override
	public String decrypt(String data) throws Exception {
		return SDPAPIUtil.decrypt(data);
	}

	public JSONObject getDependencies(HttpServletRequest request)
	{
		// The same nonce goes into the encryption block and the top-level "nonce" key, so both
		// places in the page use one value.
		String sdpNonce = SecurityUtil.getInstance().getCSPNonce(request);
		JSONObject dependencies = new JSONObject();
		
		//For Title Image
		dependencies.put("titleImage", "/favicon.ico");
		
		//For Authentication Encryption
		JSONObject securityFile = new JSONObject();
		securityFile.put("encryptionMethod","encryptDreConnAuthenticationData");
		securityFile.put("encryptionJsUrl","/scripts/dre_connections.js");
		// The client-side method named above is given this public key to encrypt authentication
		// data before sending it.
		securityFile.put("encryptionKey",SecurityUtil.getInstance().getPublicKey());
		securityFile.put("sdpNonce",sdpNonce);
		dependencies.put("encryptionDependency",securityFile);
		dependencies.put("maskSensitiveData", true);
		dependencies.put("nonce", sdpNonce);
		return dependencies;
	}
	
	public String sensitiveDataEncrypt(String data) {
		return SDPAPIUtil.encrypt(data);
	}
	
	public String sensitiveDataDecrypt(String data) {
		JSONObject jsonData = new JSONObject(data);
		// Expects a JSON string with "encryptedvalue", "key" and "iv"; org.json's getString throws
		// JSONException if any of them is missing.
		data = SecurityUtil.getInstance().decryptAES(jsonData.getString("encryptedvalue"), jsonData.getString("key"), jsonData.getString("iv"));
		return data;
	}
	
	@Override
	public boolean networkEncryptionNeeded() {
		return true;
	}

	public JSONObject getCSRFTokenHandler(HttpServletRequest request)
	{
		JSONObject csrfParams = new JSONObject();
		csrfParams.put("enable", "true");
		csrfParams.put("key", "X-ZCSRF-TOKEN");
		// The value is a single "name=value" string built from the request's CSRF parameter name
		// and value.
		csrfParams.put("value", SecurityUtil.getInstance().getCSRFParamName(request)+"="+SecurityUtil.getInstance().getCSRFParamValue(request));
		JSONObject csrf = new JSONObject();
		csrf.put("csrfTokenHandler", csrfParams);
		return csrf;
	}
	
	@Override
	public boolean dbEncryptionNeeded() {
		return true;
	}

	@Override
	public JSONObject isValidUser(String userID, String actionName, JSONObject actionDetails) {
		boolean isValidUser = true;
		String errorMgs = null;
		try {
			// Only these four actions carry the creator check; any other action name passes it
			// untouched.
			ArrayList<String> getOperations = new ArrayList<String>(Arrays.asList("editConnector", "deleteConnector", "editConnection", "deleteConnection"));
			// Compares the current user with actionDetails' createdBy, so a user who did not
			// create the item is refused.
			if(getOperations.contains(actionName) && !ServiceDeskUtil.getInstance().getUserId().equals(actionDetails.getLong("createdBy"))) {
				isValidUser = false;
			}
			// Runs only after the creator check has passed; deletes also need the connection to be
			// unreferenced.
			if(isValidUser && actionName.equals("deleteConnection")){
				SelectQuery sql =new SelectQueryImpl(Table.getTable("CWConnectionMapping"));
				sql.addSelectColumn(new Column("CWConnectionMapping","CWConnectionMappingID"));
				sql.setCriteria(new Criteria(Column.getColumn("CWConnectionMapping","ConnectionID"), actionDetails.getLong("id"),QueryConstants.EQUAL,false)); 
				DataObject cw_connection = DataAccessUtil.getInstance().get(sql);
				Criteria crit = new Criteria(Column.getColumn("ServiceAction", "CONNECTIONID"), actionDetails.getLong("id"), QueryConstants.EQUAL);		       
			    DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction",crit);
			    // A row in either table blocks the delete and attaches a localized reason, which
			    // the response returns as custom_error.
			    if(!cw_connection.isEmpty() || !dObj.isEmpty()) {
			    	errorMgs = SDPAPIUtil.getI18NString("dre.connections.cannot.delete");
			    	isValidUser = false;
			    } 
			}

		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Issue occured during user validation for Connection operation {0} -> {1}",new Object[] {actionName,e});
			isValidUser = false;
		}
		JSONObject response = new JSONObject();
		response.put("isValidUser", isValidUser);
		// custom_error is present only when a delete was refused because the connection is still
		// referenced.
		if(errorMgs != null) {
			response.put("custom_error", errorMgs);
		}
		return response;
	}

	@Override
	public String getOnpremiseServiceName() {
		return "SDPOnPremise";
	}

	@Override
	public DRERedisAuthorizationCache getCacheInstance() {
		return dreAuthorizationCache;
	}


}
