/*
 * Sends HTTP calls from this helpdesk application to a DC server through commons-httpclient and
 * turns the replies into JSON, booleans or strings for callers. Each instance reads the DC
 * protocol, host and port in its constructor. For https it also registers a custom "dchttps"
 * scheme, and getDCBaseURL then prefixes that scheme onto the base URL so later requests go
 * through the custom socket factory. The four sendAPICall overloads run a prepared request, keep
 * its raw body in apiResponse, set callStatus and report the service up or down to
 * DCServiceMonitor; getFullResponseObject reads that body and renewChannel clears it. The large
 * execute method dispatches a tool action by resolving the target computer through
 * getComputerAvailabeStatus and the caller's key through getAPIKeyOfDCForUser. The static
 * desktopCentralAPIVersion picks the /api path segment for every instance.
 */
package com.calvodex.servicedesk.asset.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.DCServiceMonitor;
import com.calvodex.servicedesk.setup.util.HttpDeleteWithBody;
import com.calvodex.servicedesk.ssl.util.DCSSLProtocolSocketFactory;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import java.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance builds a new object on every call, so the stored response state belongs to one
 * caller's own sequence of requests and is not shared between callers.
 */
public class DCAPIChannel {

    private static Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
    /**
     * Boxed flag that turns true once sendAPICall or getWorkstationDetailsInBulk has read a reply
     * body. Only the constructor and renewChannel set it back to false. After one successful call,
     * a later call that fails before reading a body leaves it true, and apiResponse still holds
     * the earlier body.
     */
    private Boolean callStatus;
    /**
     * Raw reply body of the latest call that read one, stored as an Object holding a String. It is
     * exposed only through getFullResponseObject, which hides it while callStatus is false.
     */
    private Object apiResponse;
    /**
     * Port parsed from the product properties. The constructor uses it to prepare the keystore and
     * to bind the dchttps protocol. A non-numeric value throws NumberFormatException before the
     * protocol check, so the instance keeps isDCHttps false and registers nothing.
     */
    private int dcPort;
    /**
     * Decides whether getDCBaseURL adds the dc prefix. It is true only after the constructor saw
     * the exact protocol string https.
     */
    private boolean isDCHttps = false;
    /**
     * Version segment inserted into every /api/... URL built in this class. It is static and
     * mutable: getDesktopCentralAPIVersion rewrites it for all instances at once, so one execute
     * call for getComputersforId changes the paths later used by every other channel.
     */
    public static String desktopCentralAPIVersion = "1.3";

    /**
     * Reads the DC entry of the product details. For https it prepares the keystore for the host
     * and port and registers the dchttps scheme. Any failure is logged and swallowed, so a partly
     * initialised instance is still returned, and the URL methods read the product details again
     * on their own.
     */
    public DCAPIChannel() {
        this.callStatus = false;

        try {
            HashMap map = ApplicationsUtil.getInstance().getProductDetails();
            // If the product details hold no DC entry, prodProps is null and the next line throws
            // a NullPointerException, which the generic handler below logs.
            Properties prodProps = (Properties) map.get("DesktopCentral"); //NOT.LOCALIZED
            String proto = (String) prodProps.get("PROTOCOL");
            dcPort = Integer.parseInt((String) prodProps.get("PORT"));
            String host = (String) prodProps.get("SERVER");

            // The comparison is case-sensitive, so only the exact lower-case "https" switches on
            // TLS handling. A value such as "HTTPS" or "http" leaves the channel on the plain
            // scheme.
            if ("https".equals(proto)) {
                isDCHttps = true;
                DCCommonUtil.getInstance().handleKeystoreFile(host, dcPort, DCCommonUtil.DC_KEYSTORE_PATH, DCCommonUtil.DC_KEYSTORE_PASSPHRASE, "desktopcentral");
                Protocol myhttps = new Protocol("dchttps", new DCSSLProtocolSocketFactory(), dcPort);
                Protocol.registerProtocol("dchttps", myhttps);
            }
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "NumberFormatException while initializing DCAPIChannel"); //NO I18N
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while initializing DCAPIChannel : " + e.getMessage()); //NO I18N
        }
    }

    /**
     * Returns a fresh channel each time. The constructor's keystore and protocol setup therefore
     * runs again on every call, and callStatus and apiResponse start empty.
     */
    public static DCAPIChannel getInstance() {
        DCAPIChannel to = new DCAPIChannel();

        return to;
    }

    public boolean isDcHttps() {
        return this.isDCHttps;
    }

    /**
     * Returns the raw body string of the last call that stored one. It returns null when no call
     * has stored a body since construction or since the last renewChannel.
     */
    public Object getFullResponseObject() {
        if (this.callStatus == true) {
            return this.apiResponse;
        } else {
            return null;
        }
    }

    /**
     * Clears the stored result, so getFullResponseObject returns null until the next request
     * stores a body. Call it before reusing one instance when the earlier body must not be
     * mistaken for the new one.
     */
    public void renewChannel() {
        this.callStatus = false;
        apiResponse = null;
    }

    public String getDCBaseURL() {
        if (this.isDCHttps) {
            return "dc" + ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral"); //NO I18N
        }
        return ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral"); //NO I18N
    }

    /**
     * PUTs the settings JSON to the agent settings endpoint with versioned request and reply media
     * types and the caller's key as the Authorization header. It returns the parsed reply, or null
     * when sendAPICall fails on the network or on parsing. A null updJSON throws
     * NullPointerException before any request is sent.
     */
    public JSONObject updateGeneralAgentSettings(JSONObject updJSON, String apiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/som/agents/settings";
        PutMethod method = new PutMethod(baseUrl + apiUrl);
        method.setRequestHeader("Content-Type", "application/agentSettings.v1+json");
        method.setRequestHeader("Accept", "application/agentSettingsUpdateStatus.v1+json");

        method.setRequestHeader("Authorization", apiKey);
        method.setRequestBody(updJSON.toString());

        JSONObject response = this.sendAPICall(method);

        return response;
    }
    /**
     * Same PUT pattern as updateGeneralAgentSettings, aimed at the NAT settings endpoint with its
     * own media types. A reply that is not a JSON object gives null; the raw text stays readable
     * through getFullResponseObject.
     */
    public JSONObject updateNATSettings(JSONObject updJSON, String apiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/nat/settings";
        PutMethod method = new PutMethod(baseUrl + apiUrl);
        method.setRequestHeader("Content-Type","application/natSettingsParameters.v1+json");
        method.setRequestHeader("Accept","application/natSettingsSaveStatus.v1+json");
        method.setRequestHeader("Authorization", apiKey);
        method.setRequestBody(updJSON.toString());
        JSONObject response = this.sendAPICall(method);

        return response;
    }
    /**
     * PUTs remote-control prompt settings. The reply is parsed by sendAPICall, which also reports
     * the service up or down to DCServiceMonitor depending on whether the request and parse
     * succeed.
     */
    public JSONObject updatePromptSettings(JSONObject updJSON, String apiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/tools/remoteControl/rdsPromptSettings"; 
        PutMethod method = new PutMethod(baseUrl + apiUrl);
        
        method.setRequestHeader("Content-Type", "application/rdsPromptSettingsInfo.v1+json");
        method.setRequestHeader("Accept", "application/rdsPromptSettingsStatus.v1+json");
        method.setRequestHeader("Authorization", apiKey);
        method.setRequestBody(updJSON.toString());
        JSONObject response = this.sendAPICall(method);

        return response;
    }
    
    /**
     * PUTs remote-control settings with the same header and body handling as the prompt settings
     * call; null is returned on any failure inside sendAPICall.
     */
    public JSONObject updateRemoteControlSettings(JSONObject updJSON, String apiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/tools/remoteControl/rdsSettings";
        PutMethod method = new PutMethod(baseUrl + apiUrl);
        method.setRequestHeader("Content-Type", "application/remoteSettingsInfo.v1+json");
        method.setRequestHeader("Accept", "application/remoteSettingsStatus.v1+json");
        method.setRequestHeader("Authorization", apiKey);
        method.setRequestBody(updJSON.toString());
        
        JSONObject response = this.sendAPICall(method);
        
        return response;
    }
    /**
     * PUTs the settings for mac agents. It differs from the general agent update only in path and
     * media types; the key in apiKey is sent as is, with no null fallback.
     */
    public JSONObject updateMACAgentSettings(JSONObject updJSON, String apiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/som/agents/macSettings";
        PutMethod method = new PutMethod(baseUrl + apiUrl);
        method.setRequestHeader("Content-Type","application/macAgentSettings.v1+json");
        method.setRequestHeader("Accept","application/macSettingsUpdateStatus.v1+json");
        method.setRequestHeader("Authorization",apiKey);
        method.setRequestBody(updJSON.toString());
        
        JSONObject response = this.sendAPICall(method);
        
        return response;
    }
    /**
     * PUTs the settings for linux agents, mirroring updateMACAgentSettings with its own path and
     * media types.
     */
    public JSONObject updateLinuxAgentSettings(JSONObject updJSON, String apiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/som/agents/linuxSettings";
        PutMethod method = new PutMethod(baseUrl + apiUrl);
        method.setRequestHeader("Content-Type","application/linuxAgentSettings.v1+json");
        method.setRequestHeader("Accept","application/linuxSettingsUpdateStatus.v1+json");
        method.setRequestHeader("Authorization",apiKey);
        method.setRequestBody(updJSON.toString());
        
        JSONObject response = this.sendAPICall(method);
        
        return response;
    }
    /**
     * PUTs security settings with only Content-Type and Authorization headers. Unlike the other
     * updates it sends no Accept header, so the server chooses the reply format, which must still
     * parse as a JSON object.
     */
    public JSONObject updateSecuritySettings(JSONObject updJSON, String apiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/security/settings ";
        PutMethod method = new PutMethod(baseUrl + apiUrl);
        method.setRequestHeader("Content-Type","application/securitySettingsDetails.v1+json");
        method.setRequestHeader("Authorization",apiKey);
        method.setRequestBody(updJSON.toString());
    
        JSONObject response = this.sendAPICall(method);
        
        return response;
    }

    /**
     * GETs the current general agent settings with an Accept header matching the update's request
     * type. The result is the parsed reply, or null on any failure.
     */
    public JSONObject getGeneralAgentSettings(String apiKey) throws Exception {

        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/som/agents/settings";
        GetMethod method = new GetMethod(baseUrl + apiUrl);
        method.setRequestHeader("Accept", "application/agentSettings.v1+json");
        method.setRequestHeader("Authorization", apiKey);
        JSONObject response = this.sendAPICall(method);
        return response;
    }
    
    /**
     * GETs NAT settings. This GET sends a Content-Type header as well as Accept, both with the
     * details media type.
     */
    public JSONObject getNATSettings(String apiKey) throws Exception {
        
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/nat/settings";
        GetMethod method = new GetMethod(baseUrl + apiUrl);
        method.setRequestHeader("Accept","application/natSettingsDetails.v1+json");
        method.setRequestHeader("Content-Type","application/natSettingsDetails.v1+json");
        method.setRequestHeader("Authorization",apiKey);
        JSONObject response = this.sendAPICall(method);
        return response;
    }
    /**
     * GETs prompt settings with no Accept header. The parsed result is logged at INFO before it is
     * returned, and a failed call logs and returns null.
     */
    public JSONObject getPromptSettings(String apiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/tools/remoteControl/rdsPromptSettings";
        GetMethod method = new GetMethod(baseUrl + apiUrl);
        method.setRequestHeader("Authorization",apiKey);
        
        JSONObject response = this.sendAPICall(method);
        logger.log(Level.INFO,"Prompt Settings :: "+response);
        return response;
    }
    
    /**
     * GETs remote-control settings, logging the parsed result at INFO like getPromptSettings.
     */
    public JSONObject getRemoteControlSettings(String apiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/tools/remoteControl/rdsSettings";
        GetMethod method = new GetMethod(baseUrl + apiUrl);
        method.setRequestHeader("Authorization",apiKey);
        JSONObject response = this.sendAPICall(method);
        logger.log(Level.INFO,"Remotecontrol Settings :: "+response);
        return response;
    }
    /**
     * GETs mac agent settings with the Accept type that updateMACAgentSettings uses as its request
     * type.
     */
    public JSONObject getMACAgentSettings(String apiKey) throws Exception{
        
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/som/agents/macSettings";
        GetMethod method = new GetMethod(baseUrl + apiUrl);
        method.setRequestHeader("Accept","application/macAgentSettings.v1+json");
        method.setRequestHeader("Authorization",apiKey);
        JSONObject response = this.sendAPICall(method);
        
        return response;
    }
    /**
     * GETs linux agent settings, paired with updateLinuxAgentSettings in the same way as the mac
     * calls.
     */
    public JSONObject getLinuxAgentSettings(String apiKey) throws Exception{
        
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/som/agents/linuxSettings";
        GetMethod method = new GetMethod(baseUrl + apiUrl);
        method.setRequestHeader("Accept","application/linuxAgentSettings.v1+json");
        method.setRequestHeader("Authorization",apiKey);
        JSONObject response = this.sendAPICall(method);
        
        return response;
    }
    /**
     * GETs security settings, sending the details media type as Content-Type rather than Accept.
     */
    public JSONObject getSecuritySettings(String apiKey) throws Exception{
        
        String baseUrl = getDCBaseURL();
        String apiUrl = "/dcapi/security/settings";
        GetMethod method = new GetMethod(baseUrl + apiUrl);
        method.setRequestHeader("Content-Type","application/securitySettingsDetails.v1+json");
        method.setRequestHeader("Authorization",apiKey);
        JSONObject response = this.sendAPICall(method);
        
        return response;
    }

    /**
     * Joins the ids into one comma-separated string: [101, 205] is sent as resourceIDs "101,205",
     * together with scanType networkScan. An empty list sends an empty string, and a null list
     * throws NullPointerException. A null apiKey is replaced by the current technician's key,
     * whose lookup can throw DCAPIException.
     */
    public JSONObject initiateBulkWorkstationScan(List<Long> dcResourceIds, String apiKey) throws Exception {

        String apiUrl = "/dcapi/inventory/computers/scan";
        String baseUrl = getDCBaseURL();
        PostMethod method = new PostMethod(baseUrl + apiUrl);
        String dcResIds = StringUtils.join(dcResourceIds.toArray(), ",");
        JSONObject requestBody = new JSONObject();
        requestBody.put("scanType", "networkScan");
        requestBody.put("resourceIDs", dcResIds);
        method.setRequestHeader("Content-Type", "application/inventoryScan.v1+json");
        method.setRequestHeader("Accept", "application/scanStatus.v1+json");

        if (apiKey == null) { //Get the technician specific api key
            apiKey = getAPIKeyOfDCForUser();
        }
        method.setRequestHeader("Authorization", apiKey);
        method.setRequestBody(requestBody.toString());
        JSONObject response = this.sendAPICall(method);

        return response;
    }

    /**
     * Uses the same endpoint and media types as the bulk scan, but the body names only the scan
     * type and carries no resourceIDs.
     */
    public JSONObject initiateScanForAllDCComputers() throws Exception {

        String apiUrl = "/dcapi/inventory/computers/scan";
        String baseUrl = getDCBaseURL();
        String body = "{\"scanType\":\"networkScan\"}";
        PostMethod method = new PostMethod(baseUrl + apiUrl);
        method.setRequestHeader("Content-Type", "application/inventoryScan.v1+json");
        method.setRequestHeader("Accept", "application/scanStatus.v1+json");
        method.setRequestHeader("Authorization", DCBundlingUtil.getDCAPIKey());
        method.setRequestBody(body);
        //We will use default DC api key. If we need a user based api key use getApikeyOfDCForUser method
        JSONObject response = this.sendAPICall(method);
        return response;
    }

    /**
     * An empty list returns null without any request. Otherwise a DELETE with a JSON body is sent,
     * shaped as {"workstation":{"inverse":false,"deviceIDs":[id],"isSDPRequest":true}}. For
     * example, a list starting with 501 yields deviceIDs [501]. The reply is parsed through the
     * HttpDeleteWithBody overload of sendAPICall.
     */
    public JSONObject deleteWorkstationinDC(ArrayList<Long> resIdsInDC, String apiKey) throws Exception {
        if (!resIdsInDC.isEmpty()) {
            String apiUrl = "/dcapi/devices";
            String baseUrl = getDCBaseURL();
            HttpDeleteWithBody method = new HttpDeleteWithBody(baseUrl + apiUrl);
            method.setRequestHeader("Content-Type", "application/devicesIDs.v1+json");
            method.setRequestHeader("Accept", "application/devicesDeletedStatus.v1+json");
            method.setRequestHeader("Authorization", apiKey);
            JSONObject reqBody = new JSONObject();
            JSONObject workstationBody = new JSONObject();
            workstationBody.put("inverse",false);
            JSONArray deviceIds = new JSONArray();
            deviceIds.put(resIdsInDC.get(0));
            workstationBody.put("deviceIDs",deviceIds);
            workstationBody.put("isSDPRequest",true);
            reqBody.put("workstation", workstationBody);
            method.setRequestBody(reqBody.toString());
            JSONObject response = this.sendAPICall(method);
            return response;
        } else {
            return null;
        }
    }

    /**
     * GETs the scan endpoint for one resource, with its id in the path and the customer id in an
     * X-customer header. A null dcCusId throws NullPointerException before the request is built.
     * Redirects are not followed, so a redirect reply is parsed as it stands.
     */
    public JSONObject initiateImmediateScan(Long dcResId, Long dcCusId, String apiKey) throws Exception {
        String apiUrl = "/dcapi/inventory/computers/" + dcResId + "/scanComputer";
        String baseUrl = getDCBaseURL();
        GetMethod method = new GetMethod(baseUrl + apiUrl);
        method.setFollowRedirects(false);
        method.setRequestHeader("Accept", "application/scanComputer.v1+json");
        method.setRequestHeader("X-customer", dcCusId.toString());
        method.setRequestHeader("Authorization", apiKey);
        JSONObject response = this.sendAPICall(method);
        return response;
    }

    /**
     * Convenience form that allows one resync-and-retry when DC reports that the current user is
     * missing.
     */
    public String getAPIKeyOfDCForUser() throws Exception {
        return getAPIKeyOfDCForUser(true);
    }

    /**
     * Asks DC for the current helpdesk user's key, posting the configured product key and
     * fromSDP=true as form parameters. Without a current user the configured key is returned
     * directly. If DC reports the user missing and tryAgain is true, the user is synced once and
     * the lookup repeats with tryAgain false, so at most two requests are made. A second miss
     * throws DCAPIException with code 1, and any other outcome throws a plain DCAPIException.
     */
    public String getAPIKeyOfDCForUser(boolean tryAgain) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        logger.log(Level.INFO, "userId :: " + userId);
        if (userId == null) {
            logger.log(Level.INFO, "No user ID so returning configured api Key");
            return (DCBundlingUtil.getDCAPIKey());
        }
        String userName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
        String userDomain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
        String apiUrl = null;
        // The domain values "_" and "-" are both treated as no domain, so only user= is sent. Any
        // other non-null domain is added as domain=. A null domain takes the else branch, where
        // URLEncoder.encode throws a NullPointerException.
        if (userDomain != null && (userDomain.equalsIgnoreCase("_") || userDomain.equalsIgnoreCase("-"))) {
            apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8");
        } else {
            apiUrl = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userName, "UTF-8") + "&domain=" + URLEncoder.encode(userDomain, "UTF-8");
        }
        String baseUrl = getDCBaseURL();
        PostMethod post = new PostMethod(baseUrl + apiUrl);
        post.setFollowRedirects(false);
        post.addParameter("apiKey", DCBundlingUtil.getDCAPIKey());
        post.addParameter("fromSDP", "true");
        // sendAPICall returns null after any network or parse failure, and the getString below
        // then throws a NullPointerException out of this method. A reply without a status key
        // throws JSONException instead.
        JSONObject response = this.sendAPICall(post);
        String status = response.getString("status");
        if (status.equalsIgnoreCase("success")) {
            JSONObject message = response.getJSONObject("message_response");
            JSONObject users = message.getJSONObject("users");
            if (users.has("APIKEY")) {
                String apikey = users.getString("APIKEY");
                // The key arrives Base64-encoded. The decoded bytes are turned back into text with
                // the platform default charset.
                byte decodedKey[] = Base64.getDecoder().decode(apikey);
                return new String(decodedKey);
            } else if (users.has("MESSAGE")) {
                String errorMessage = users.getString("MESSAGE");
                // Only this exact message, compared without case, triggers the resync. Any other
                // MESSAGE, or a users object with neither key, falls through to the generic
                // exception at the end.
                if (errorMessage.equalsIgnoreCase("Requested User is not in DesktopCentral")) {
                    if (tryAgain) {
                        logger.log(Level.INFO, "Technician not found in DesktopCentral, trying to sync again.");
                        AssetUtil.getInstance().addErrorLog("Technician not found in DesktopCentral, trying to sync again. Userid " + userId, "Inventory", "");
                        if (DCBundlingUtil.getInstance().syncTechToDC(userId)) {
                            AssetUtil.getInstance().addErrorLog("Technician synched to DesktopCentral: Userid " + userId, "Inventory", "");
                            logger.log(Level.INFO, "Technician synched to DesktopCentral, trying to sync again. UserID : " + userId);
                        } else {
                            logger.log(Level.INFO, "Technician could not be synched.Check backlog");
                            AssetUtil.getInstance().addErrorLog("Technician could not be synched.Check backlog: Userid " + userId, "Inventory", "");
                        }
                        // The sync result is only logged, and the retry runs either way. Passing
                        // false means a second miss ends in the exception below instead of another
                        // sync.
                        return getAPIKeyOfDCForUser(false);
                    } else {
                        throw new DCAPIException("Requested user is not present in DesktopCentral", 1L);
                    }
                }
            }
        }
        // Reached for a non-success status or an unrecognised users object. This plain
        // DCAPIException carries no code, unlike the missing-user case.
        throw new DCAPIException();
    }

    /**
     *
     * @param identifiers - list of identifiers (of type identifierType)
     * @param domainName - for identifierType = resuorce_names only
     * @param identifierType - types of identifier available. : resuorce_names -
     * Uses domainName and identifiers (list of names) to filter computers in DC.
     * : resource_ids : just identifiers is used (list of resource ids as input).
     * : resource_ips : uses ip addresses (as long values) to find computers in DC.
     * @param apiKey - DC api key; the technician specific key is fetched when null
     * @return
     * @throws Exception
     */
    public JSONArray getWorkstationDetailsInBulk(List identifiers, String domainName, String identifierType, String apiKey) throws Exception {
        // The filter shape is chosen from identifierType. An unrecognised type leaves filter null;
        // the key lookup still runs, and then filter.toString() throws a NullPointerException
        // before any request is sent.
        String apiUrl = "/dcapi/som/computersInfo";
        String baseUrl = getDCBaseURL();

        PostMethod post = new PostMethod(baseUrl + apiUrl);
        JSONObject filter = null;
        // The type strings must match exactly, including the spelling resuorce_names. The list
        // casts are unchecked, so elements of the wrong type are only detected when
        // prepareFilterForBulkData uses them.
        if ("resuorce_names".equals(identifierType)) {
            filter = prepareFilterForBulkData((List<String>) identifiers, null, null, domainName);
        } else if ("resource_ips".equals(identifierType)) {
            filter = prepareFilterForBulkData(null, null, (List<Long>) identifiers, null);
        } else if ("resource_ids".equals(identifierType)) {
            filter = prepareFilterForBulkData(null, (List<Long>) identifiers, null, null);
        }
        logger.log(Level.INFO, "DC bulk filter: " + filter);
        post.setRequestHeader("Content-Type", "application/somComputersInfo.v1+json;charset=UTF-8");
        post.setRequestHeader("Accept", "application/somComputersInfo.v1+json");
        if (apiKey == null) {
            apiKey = getAPIKeyOfDCForUser();
        }
        post.setRequestHeader("Authorization", apiKey);
        post.setRequestBody(filter.toString());

        // The reply is a JSON array, which the JSONObject parsing in sendAPICall would reject, so
        // the request is run here directly. As a result DCServiceMonitor is not notified, and
        // network or parse errors propagate to the caller.
        HttpClient client = new HttpClient();
        client.executeMethod(post);
        logger.log(Level.INFO, "DC call status: " + post.getStatusCode() + post.getName());
        String response = post.getResponseBodyAsString();
        // The body is stored before the empty-body substitution below, so for an empty reply
        // getFullResponseObject returns "" while this method returns an empty array.
        this.apiResponse = (Object) response;
        this.callStatus = true;
        // The body has already been read into a String, so releasing the connection here does not
        // lose the reply.
        post.releaseConnection();
        // An empty body becomes "[]", so callers get an empty JSONArray rather than a
        // JSONException. A null body would throw NullPointerException at equals.
        if (response.equals("")) {
            response = "[]";
        }
        logger.log(Level.INFO, "response :: " + response);
        return new JSONArray(response);
    }

    /**
     * How to use: 1. only names : prepareFilterForBulkData(Arrays.asList("computerName1","computerName2"),null,null,"_") 2. only
     * resourceids: prepareFilterForBulkData(null,Arrays.asList(1234,5432),null,null) 3. only ips :
     * prepareFilterForBulkData(null,null,Arrays.asList(1234,5432),null)
     * 4. all prepareFilterForBulkData(Arrays.asList("computerName1","computerName1","computerName1"),Arrays.asList(1234,5432,4353),Arrays.asList(1234,5432,35435),"_")
     *
     * @param names
     * @param computerIDs
     * @param ips
     * @param domainName
     * @return
     */
    private JSONObject prepareFilterForBulkData(List<String> names, List<Long> computerIDs, List<Long> ips, String domainName) {
        // Builds {"filterBy":[...]} with one condition per non-null list, in the order names, ids,
        // ips. For example, names [" pc1 "] and ids [7] with domain "_" give
        // [{"domainName":"_","computerNames":["pc1"]},{"domainName":"_","computerIDs":["7"]}]. An
        // empty list still adds its condition with an empty array, and all-null input gives an
        // empty filterBy.
        JSONObject filter = new JSONObject();
        JSONArray filterCondition = new JSONArray();
        if (names != null) {
            JSONObject obj = new JSONObject();
            if (domainName != null) {
                obj.put("domainName", domainName);
            }
            JSONArray nameArray = new JSONArray();
            // Names are trimmed before sending, so " pc1 " goes out as "pc1". toString on each
            // element also turns non-String values into text.
            names.forEach((n) -> nameArray.put(n.toString().trim()));
            obj.put("computerNames", nameArray);
            filterCondition.put(obj);
        }

        if (computerIDs != null) {
            JSONObject obj = new JSONObject();
            if (domainName != null) {
                obj.put("domainName", domainName);
            }
            JSONArray idArray = new JSONArray();
            // Ids are sent as JSON strings, not numbers, so 7 becomes "7".
            computerIDs.forEach((n) -> idArray.put(n.toString()));
            obj.put("computerIDs", idArray);
            filterCondition.put(obj);
        }
        // The ip condition never carries domainName, even when one was passed.
        if (ips != null) {
            JSONObject obj = new JSONObject();
            JSONArray ipArray = new JSONArray();
            // Each long address is converted to dotted text by IpUtil.convertAddr. A value that
            // fails conversion is logged and left out, so the array can be shorter than the input
            // list.
            ips.forEach((n) -> {
                try {
                    ipArray.put(IpUtil.convertAddr(n));
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to convert lonng ip to ip: " + n.toString());
                    e.printStackTrace();
                }
            });
            obj.put("ipAddress", ipArray);
            filterCondition.put(obj);
        }
        filter.put("filterBy", filterCondition);
        return filter;
    }

    /**
     * Posts form parameters to the servlet: the key (the configured product key when null), a key
     * from HSKeyGenerator, the action name and isOldSDPCustomer=yes. Success is a case-insensitive
     * substring test, so a body such as "Update Success" returns true and any body without that
     * word returns false. Network errors propagate, and a null body throws NullPointerException at
     * toLowerCase.
     */
    public boolean updateSDPCustomerDetailsToDC(String dcApiKey) throws Exception {
        String baseUrl = getDCBaseURL();
        String apiUrl = "/DCRequestServlet"; //NO I18N
        if (dcApiKey == null) {
            dcApiKey = DCBundlingUtil.getDCAPIKey();
        }
        String hsKey = HSKeyGenerator.getKey();
        PostMethod post = new PostMethod(baseUrl + apiUrl);
        post.addParameter("apiKey", dcApiKey); //NO I18N
        post.addParameter("hsKey", hsKey);
        post.addParameter("action", "updateSDPDetails");
        post.addParameter("isOldSDPCustomer", "yes");
        HttpClient client = new HttpClient();
        client.executeMethod(post);
        String response = post.getResponseBodyAsString();
        logger.log(Level.INFO, "Attempt made to update customer details to DC. Detail ---> " + response);
        if (response.toLowerCase().contains("success")) {
            return true;
        }
        return false;
    }

    /**
     * Uses the configured product key, which the overload fills in when given null.
     */
    public boolean updateSDPCustomerDetailsToDC() throws Exception {
        return updateSDPCustomerDetailsToDC(null);
    }

    /**
     * Runs the request on a new HttpClient and stores the raw body and callStatus before parsing,
     * so even a non-JSON reply stays readable through getFullResponseObject. The service is
     * reported up before parsing. A reply that is not a JSON object therefore first reports up,
     * then the parse error reports down, and null is returned.
     */
    private JSONObject sendAPICall(PostMethod post) {

        try {
            HttpClient client = new HttpClient();
            client.executeMethod(post);
            String response = post.getResponseBodyAsString();
            this.apiResponse = (Object) response;
            this.callStatus = true;
            post.releaseConnection();
            DCServiceMonitor.getInstance().notifyDCServiceIsUp();
            return new JSONObject(response);
        } catch (Exception ex) {
            DCServiceMonitor.getInstance().notifyDCServiceIsDown();
            ex.printStackTrace();
            logger.log(Level.WARNING, "DC Service is not reachable"); //NO I18N
        }

        return null;
    }

    /**
     * Same sequence as the PostMethod overload for GET requests: store the body, report up, parse,
     * and on any exception report down and return null.
     */
    private JSONObject sendAPICall(GetMethod get) {

        try {
            HttpClient client = new HttpClient();
            client.executeMethod(get);
            String response = get.getResponseBodyAsString();
            this.apiResponse = (Object) response;
            this.callStatus = true;
            get.releaseConnection();
            DCServiceMonitor.getInstance().notifyDCServiceIsUp();
            return new JSONObject(response);
        } catch (Exception ex) {
            DCServiceMonitor.getInstance().notifyDCServiceIsDown();
            ex.printStackTrace();
            logger.log(Level.WARNING, "DC Service is not reachable"); //NO I18N
        }

        return null;
    }
    /**
     * Same sequence as the PostMethod overload, applied to PUT requests.
     */
    private JSONObject sendAPICall(PutMethod get) {

        try {
            HttpClient client = new HttpClient();
            client.executeMethod(get);
            String response = get.getResponseBodyAsString();
            this.apiResponse = (Object) response;
            this.callStatus = true;
            get.releaseConnection();
            DCServiceMonitor.getInstance().notifyDCServiceIsUp();
            return new JSONObject(response);
        } catch (Exception ex) {
            DCServiceMonitor.getInstance().notifyDCServiceIsDown();
            ex.printStackTrace();
            logger.log(Level.WARNING, "DC Service is not reachable"); //NO I18N
        }

        return null;
    }

   
    /**
     * Same sequence as the PostMethod overload, applied to the DELETE-with-body request used by
     * deleteWorkstationinDC.
     */
    private JSONObject sendAPICall(HttpDeleteWithBody get) {

        try {
            HttpClient client = new HttpClient();
            client.executeMethod(get);
            String response = get.getResponseBodyAsString();
            this.apiResponse = (Object) response;
            this.callStatus = true;
            get.releaseConnection();
            DCServiceMonitor.getInstance().notifyDCServiceIsUp();
            return new JSONObject(response);
        } catch (Exception ex) {
            DCServiceMonitor.getInstance().notifyDCServiceIsDown();
            ex.printStackTrace();
            logger.log(Level.WARNING, "DC Service is not reachable"); //NO I18N
        }
        return null;
    }
    /**
     * Dispatches the action named in the form JSON. The user's DC key is fetched before any action
     * runs, and a failed fetch returns early with a user-not-available status. Each action block
     * usually returns its own result; blocks that do not return fall through to the final return.
     * Every exception inside is logged, and the resultJson filled so far is returned, so failures
     * show up as missing or status fields rather than thrown errors.
     */
    public JSONObject execute(ExecutorData data) throws Exception {

        JSONObject resultJson = new JSONObject();
        try {
            JSONObject dataJson = data.getHtmlDataJson();
            String action = dataJson.getString("action");

            String licenseType = null;
            Long userIdforSDP = null;
            String userNameforSDP = null;
            String domainNameforSDP = null;
            String URL = null;
            String requestId = null;
            int compatablity = 0;
            String apiKey = null;

            // Failures here are logged and leave the defaults. For example, compatablity stays 0,
            // which selects the pre-100677 request paths below and makes getComputersforId report
            // an incompatible build.
            try {
                licenseType = ServiceDeskUtil.getInstance().getLicenseType();
                userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
                userNameforSDP = ServiceDeskUtil.getInstance().getUserName(userIdforSDP);
                domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
                URL = getDCBaseURL();
                compatablity = DCCommonUtil.getInstance().getDCBuildNumber();

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting the Basic details " + e);
            }

            // Admin and non-admin users get different sdp_status values for the same failure; the
            // admin variants carry an admin prefix.
            boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

            try {
                apiKey = getAPIKeyOfDCForUser();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getting user API Key : " + e.getMessage());
                resultJson.put("userName", userNameforSDP);
                // Domain "-" is shown as Local Authentication. A null domain throws a
                // NullPointerException here, which the outer catch logs, so the result then holds
                // only the userName when it was non-null.
                if (domainNameforSDP.equalsIgnoreCase("-")) {
                    domainNameforSDP = "Local Authentication";
                }
                resultJson.put("domainName", domainNameforSDP);
                if (isAdmin) {
                    resultJson.put("sdp_status", "adminusernot available");
                    return resultJson;
                }
                resultJson.put("sdp_status", "usernot available");
                return resultJson;
            }

            // Only adds a ticket note. Nothing is put into resultJson and no later action matches
            // chat, so the result is returned empty. The note is written only when a requestId
            // came in and the build is a service desk build.
            if (action.equalsIgnoreCase("chat")) {
                String workstationNameforDC = dataJson.getString("computerName");
                if (dataJson.has("requestId")) {
                    requestId = dataJson.getString("requestId");
                }
                String notesText = action;
                // The computer name is HTML-escaped because it is embedded in note text that
                // already contains bold tags.
                notesText = notesText + " action has been successfully initiated for <b>" + StringEscapeUtils.escapeHtml4(workstationNameforDC) + "</b> using Desktop Central";
                if (requestId != null && workstationNameforDC != null) {
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        // The bridge class is loaded by name at run time and created through its
                        // no-argument constructor for each note.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                    }
                }
            }

            // Resolves the named computer in DC and, when it is live, lists the users on it. The
            // status reflects the count of users found, and newer builds also get a chat URI.
            // Without a DC match, the lookup result is mapped to a user-not-available or
            // computer-not-available status.
            if (action.equalsIgnoreCase("getChatUsers")) {
                String workstationNameforDC = dataJson.getString("computerName");
                
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,apiKey);
                String response = null;
                String resource_id = null;
                String computerLiveStatus = null;
                // Both keys are present only when getComputerAvailabeStatus matched a DC computer.
                // Otherwise the else branches below choose the status from what the lookup
                // returned.
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = String.valueOf(computerStatus.get("resource_id"));
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    // The live status is compared as the string "1". Any other value, such as "0",
                    // gives computerisnotlive.
                    if (computerLiveStatus != null && computerLiveStatus.equalsIgnoreCase("1")) {
                        HashMap map = new HashMap();
                        JSONObject userJSON = null;
                        JSONArray userArray = null;
                        JSONObject resuljs = new JSONObject();

                        // Builds below 100677 use the older /api user endpoint, whose reply nests
                        // users under message_response.users keyed by resource id. Newer builds
                        // use /dcapi/tools/{id}/resourceUsers.
                        if (compatablity < 100677) {
                            String servletURL = "/api/" + desktopCentralAPIVersion + "/userManagement/users/getUsersforComputer?resourceId=" + resource_id;
                            response = getResponseFromDC(servletURL);
                            JSONObject responsefromDC = new JSONObject(response);
                            // An error reply is passed back as failed, with its code and
                            // description turned into strings.
                            if (responsefromDC.has("error_code")) {
                                resultJson.put("sdp_status", "failed");
                                resultJson.put("error_code", String.valueOf(responsefromDC.get("error_code")));
                                resultJson.put("error_description", String.valueOf(responsefromDC.get("error_description")));
                                return resultJson;
                            }
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            userJSON = responseJSON.getJSONObject("users");
                            if (userJSON.has("MESSAGE")) {
                                String errorMessage = userJSON.getString("MESSAGE");
                                if (errorMessage.equalsIgnoreCase("User is not available for that computer")) {
                                    resultJson.put("sdp_status", "User not available");
                                    return resultJson;
                                }
                            }
                            userArray = userJSON.getJSONArray(resource_id);

                            // Each user entry supplies resourceID and name, and resuljs is keyed
                            // by the user name.
                            if (userArray.length() > 0) {
                                try {
                                    for (int i = 0; (userArray.getJSONObject(i)) != null; i++) {
                                        JSONObject value = userArray.getJSONObject(i);
                                        String userId = value.getString("resourceID");
                                        String userName = value.getString("name");
                                        map.put("userresourceId", userId);
                                        map.put("username", userName);
                                        resuljs.put(userName, map);
                                    }
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP" + e);
                                }
                            }
                        } else {
                            String servletURL = "/dcapi/tools/" + resource_id + "/resourceUsers?";
                            response = getResponseFromDCGet(servletURL);
                            JSONArray userArray1 = new JSONArray();
                            // An empty or failed reply skips parsing and leaves resuljs empty,
                            // which becomes No users below.
                            if (response != null && !response.isEmpty()) {
                                JSONObject responseJson = new JSONObject(response);
                                JSONObject resourceUsers = responseJson.optJSONObject("resourceUsers");
                                
                                if (resourceUsers == null) {
                                    resultJson.put("sdp_status", "No users");
                                    return resultJson;
                                }
                                // The newer reply maps user names to user resource ids, and
                                // getDatafromResponse rekeys it by id.
                                resuljs = getDatafromResponse(resourceUsers);
                            }
                        }
                        // One entry gives onlyoneuser, none gives No users, and two or more give
                        // success. The count is of keys, so two users sharing a key count once.
                        if (resuljs.length() == 1) {
                            resultJson.put("sdp_status", "onlyoneuser");
                        } else if (resuljs.length() == 0) {
                            resultJson.put("sdp_status", "No users");
                        } else {
                            resultJson.put("sdp_status", "success");
                        }
                        if(compatablity >= 100677){
                            // getToolBaseUrl makes its own request for the gateway port, so a chat
                            // URI adds one more round trip to DC.
                            String chat_uri = getToolBaseUrl() + "/webclient#/uems/tools/chat/" + resource_id + "/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=";
                            resultJson.put("chat_uri",chat_uri);
                        }
                        resultJson.put("computerList", resuljs);
                        return resultJson;
                    } else {
                        resultJson.put("sdp_status", "computerisnotlive");
                        return resultJson;
                    }
                }

                else if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    if (sdpStatus.equalsIgnoreCase("adminusernot available")) {
                        resultJson.put("sdp_status", "adminusernot available");
                        return resultJson;
                    } else {
                        resultJson.put("sdp_status", "usernot available");
                        return resultJson;
                    }
                } else {
                    resultJson.put("sdp_status", "computernotavailable");
                    return resultJson;
                }
            }

            // Finds the computers a given user is logged into. The userId value is turned into
            // text and then into a Long, so a non-numeric value throws NumberFormatException,
            // which the outer catch logs.
            if (action.equalsIgnoreCase("getLoggedInComp")) {
                String userId = String.valueOf(dataJson.get("userId"));
                String loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
                String requesterDomainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(new Long(userId));

                if (loginName == null) {
                    resultJson.put("sdp_status", "No loginName");
                    return resultJson;
                }
                if (compatablity >= 100677) {
                    // String.valueOf turns a null domain into the text "null", and that text is
                    // encoded and sent as the domainName.
                    String servletURL = "/dcapi/tools/chat/computerNames?domainName=" + URLEncoder.encode(String.valueOf(requesterDomainName), "UTF-8") + "&loginName=" + URLEncoder.encode(loginName, "UTF-8");
                    String response = null;
                    JSONObject resuljs = new JSONObject();
                    response = getResponseFromDCGet(servletURL);
                    // A failed request gives null, and the result is returned without any status.
                    if (response != null) {
                        JSONObject responseJson = new JSONObject(response);
                        // optLong yields 0 when the key is missing or not numeric, and 0 is
                        // reported as the user not being known to DC.
                        Long userResourceID = responseJson.optLong("userResourceID");
                        if (userResourceID == 0) {
                            resultJson.put("sdp_status", "User not in product");
                            return resultJson;
                        }
                        JSONObject loggedInComp = responseJson.optJSONObject("loggedInComputers");
                        if (loggedInComp != null) {
                            resuljs = getDatafromResponse(loggedInComp);
                            if (resuljs.length() == 1) {
                                resultJson.put("sdp_status", "onlyoneuser");
                            } else {
                                resultJson.put("sdp_status", "success");
                            }
                            // Unlike getChatUsers, no resource id is substituted into this path;
                            // the login name goes into loggedOnUserName instead.
                            String chat_uri = getToolBaseUrl() + "/webclient#/uems/tools/chat/resource_id/text-chat?chatInitiatedFrom=ChatHome&loggedOnUserName=" + loginName;
                            resultJson.put("chat_uri", chat_uri);
                        } else {
                            resultJson.put("sdp_status", "User not available");
                        }
                        resultJson.put("computerList", resuljs);
                    }
                    return resultJson;
                } else {
                    // Builds below 100677 get a status naming the build gap plus the login name.
                    resultJson.put("sdp_status", "build below");
                    resultJson.put("requesterName", loginName);
                    return resultJson;
                }
            }

            // Starts a remote-control session on the named computer. Builds below 100677 make one
            // connect call. Newer builds make an initiate call and then a connect call, and
            // assemble a viewer URI from the connect reply.
            if (action.equalsIgnoreCase("remotecontrol")) {
                String workstationNameforDC = dataJson.getString("computerName");
                // optString returns "" rather than null when rmcRequestId is absent, which is why
                // later checks test for "".
                String rmcRequestId = dataJson.optString("rmcRequestId");
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,apiKey);

                String resource_id = null;
                String computerLiveStatus = null;

                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = String.valueOf(computerStatus.get("resource_id"));
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    // requestId is taken only when present and not JSON null, so it stays null
                    // otherwise.
                    if (dataJson.has("requestId") && !dataJson.isNull("requestId")) {
                        requestId = dataJson.getString("requestId");
                    }
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        if (compatablity < 100677) {
                            // When requestId is null, string concatenation sends the text "null"
                            // as sdp_ticket_id.
                            String servletURL = "/api/"+desktopCentralAPIVersion+"/remotecontrol/computers/connect?resource_id=" + resource_id + "&sdp_ticket_id=" + requestId;
                            String response = getResponseFromDC(servletURL);
                            JSONObject responsefromDC = new JSONObject(response);
                            String success = responsefromDC.getString("status");
                            if (success.equalsIgnoreCase("success")) {
                                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                                JSONObject remoteControlJSON = responseJSON.getJSONObject("computers");
                                if (remoteControlJSON != null) {
                                    String url = remoteControlJSON.getString("connection_uri");
                                    String connectionid = String.valueOf(remoteControlJSON.get("connection_id"));
                                    resultJson.put("sdp_status", "success");
                                    resultJson.put("rds_uri", url);
                                    resultJson.put("connection_id", connectionid);
                                    // The worklog URL copies viewer parameters out of the
                                    // connection URI with getParamValue and adds the ticket,
                                    // resource and domain.
                                    if (rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("")) {
                                        String viewerkey = "viewerkey";
                                        String useTcp = "useTcp";
                                        String clientId = "clientId";
                                        String useMyComputerGateway = "useMyComputerGateway";
                                        String displayname = "displayname";

                                        String WorkLogUrl = URL + "/jsp/tools/worklog.jsp?viewerkey=" + getParamValue(url, viewerkey) + "&clientId=" + getParamValue(url, clientId) + "&useTcp=" + getParamValue(url, useTcp) + "&useMyComputerGateway=" + getParamValue(url, useMyComputerGateway) + "&displayname=" + getParamValue(url, displayname) + "&ticketId=" + rmcRequestId + "&resourceID=" + resource_id + "&domainName=" + domainNameforSDP;
                                        resultJson.put("WorkLogUrl", WorkLogUrl);
                                    }
                                }

                            } else {
                                resultJson.put("sdp_status", "failed");
                                String errorDesc = responsefromDC.getString("error_description");
                                resultJson.put("errorDesc", errorDesc);
                            }
                            return resultJson;
                        } else {
                            String servletURL = "/dcapi/tools/remoteControl/" + resource_id + "/initiate";
                            // getString throws JSONException when reasonMessage is missing, and
                            // the outer catch then returns an empty result.
                            String reasonMsg = dataJson.getString("reasonMessage");
                            String response = null;
                            JSONObject requestJson = new JSONObject();
                            requestJson.put("shadowUserSessionName", "Desktop");
                            // Newlines become spaces in the initiate body. The connect URI below
                            // URL-encodes the original text, newlines included.
                            requestJson.put("reasonMessage", reasonMsg.replaceAll("\n", " "));
                            String requestEntity = requestJson.toString();
                            response = getRemoteControlInitiationResponse(servletURL, requestEntity);

                            if (response != null) {
                                JSONObject responseJson = new JSONObject(response);
                                // When isSuccess is false or missing, the errorCode is returned as
                                // errorDesc and errorMsg is only logged.
                                if (responseJson.optBoolean("isSuccess")) {
                                    Long connectionId = responseJson.getJSONObject("connectionDetails").getLong("connectionId");
                                    servletURL = "/dcapi/tools/remoteControl/" + resource_id + "/connect?isAlreadyConnectTech=false";
                                    // A ticket id from requestId takes precedence; rmcRequestId is
                                    // used only when requestId is null and rmcRequestId is
                                    // non-empty.
                                    if (requestId != null) {
                                        servletURL = servletURL + "&sdpTicketID=" + requestId;
                                    } else if (rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("")) {
                                        servletURL = servletURL + "&sdpTicketID=" + rmcRequestId;
                                    }
                                    String connectResponse = getResponseFromDCGet(servletURL);
                                    JSONObject connectJSON = new JSONObject(connectResponse);
                                    // Each getX below throws when its key is missing. The catch
                                    // then returns resultJson with no status, because sdp_status
                                    // is set only after the whole URI is built.
                                    try {
                                        JSONObject fileTransferSetting = connectJSON.getJSONObject("fileTransferSettings");
                                        String clientIP = connectJSON.getString("clientIp");
                                        // Only connectReason is URL-encoded; the other values are
                                        // appended as returned. relayIp, natPort and
                                        // turnPortStatus are optional: a missing relayIp gives an
                                        // empty string, a missing natPort gives the text "null",
                                        // and a missing turnPortStatus gives 0.
                                        String remoteControlURI = "/htmlViewer?resourceId=" + resource_id +
                                                "&connectReason=" + URLEncoder.encode(reasonMsg, "UTF-8") +
                                                "&connectTo=Desktop" +
                                                "&displayname=" + connectJSON.getString("computerName") +
                                                "&viewerkey=" + String.valueOf(connectJSON.get("meetingKey")) +
                                                "&clientId=" + String.valueOf(connectJSON.get("clientId")) +
                                                "&isUserHasCallAccess=" + connectJSON.getBoolean("isUserHasCallAccess") +
                                                "&gatewayname=" + String.valueOf(connectJSON.get("serverName")) +
                                                "&email=" + connectJSON.getString("email") +
                                                "&viewOnlyMode=" + String.valueOf(connectJSON.get("viewOnlyMode")) +
                                                "&showQuickLaunch=" + String.valueOf(connectJSON.get("showQuickLaunch")) +
                                                "&osName=" + connectJSON.getString("osName") +
                                                "&hideCursor=" + String.valueOf(connectJSON.get("isHideCursor")) +
                                                "&clientIp=" + clientIP +
                                                "&defBlankScreen=" + String.valueOf(connectJSON.get("isDefaultBlankScreen")) +
                                                "&defBlockInput=" + String.valueOf(connectJSON.get("isDefaultBlockInput")) +
                                                "&showMMMsg=" + connectJSON.getBoolean("showMultiMonitorMsg") +
                                                "&serverLogLevel=" + connectJSON.getString("serverLogLevel") +
                                                "&isRtcEnabled=" + connectJSON.getBoolean("isRtcEnabled") +
                                                "&isFTDisabled=" + connectJSON.getBoolean("isFTDisabled") +
                                                "&relayIp=" + connectJSON.optString("relayIp") +
                                                "&isMSP=" + ServiceDeskUtil.getInstance().isMSPBuild() +
                                                "&loginID=" + String.valueOf(connectJSON.get("loginID")) +
                                                "&wsSecurePort=" + String.valueOf(connectJSON.get("wsSecurePort")) +
                                                "&wsNonSecurePort=" + String.valueOf(connectJSON.get("wsNonSecurePort")) +
                                                "&wsSecurePortStatus=" + String.valueOf(connectJSON.get("wsSecurePortStatus")) +
                                                "&wsNonSecurePortStatus=" + String.valueOf(connectJSON.get("wsNonSecurePortStatus")) +
                                                "&natPort=" + String.valueOf(connectJSON.opt("natPort")) +
                                                "&enableSSL=" + connectJSON.getBoolean("useSSL") +
                                                "&turnPortStatus=" + String.valueOf(connectJSON.optInt("turnPortStatus", 0)) +
                                                "&FtpPort=" + String.valueOf(connectJSON.get("ftpPort")) +
                                                "&agent_ipaddress=" + String.valueOf(connectJSON.get("ipAddress")) +
                                                "&webServerPort=" + String.valueOf(connectJSON.get("webserverport")) +
                                                "&lanNumofThreads=" + String.valueOf(fileTransferSetting.get("lanThreadCount")) +
                                                "&compressionEnabled=" + String.valueOf(fileTransferSetting.get("isCompressionEnabled")) +
                                                "&wanCompressionType=" + String.valueOf(fileTransferSetting.get("wanCompressionType")) +
                                                "&checksumEnabled=" + String.valueOf(fileTransferSetting.get("isChecksumEnabled")) +
                                                "&lanChunkSize=" + String.valueOf(fileTransferSetting.get("lanChunkSize"));

                                        resultJson.put("sdp_status", "success");
                                        // The viewer path is prefixed with the gateway base URL
                                        // from getToolBaseUrl, not with the API base URL.
                                        resultJson.put("rds_uri", getToolBaseUrl() + remoteControlURI);
                                        resultJson.put("connection_id", connectionId);
                                        // The worklog link is added only when DC sets worklog true
                                        // and an rmcRequestId is present.
                                        boolean worklog = connectJSON.optBoolean("worklog");
                                        if (rmcRequestId != null && !rmcRequestId.equalsIgnoreCase("") && worklog) {
                                            String WorkLogUrl = URL + "/jsp/tools/worklog.jsp?viewerkey=" + String.valueOf(connectJSON.get("meetingKey")) + "&clientId=" + String.valueOf(connectJSON.get("clientId")) + "&displayname=" + connectJSON.getString("computerName") + "&ticketId=" + rmcRequestId + "&resourceID=" + resource_id + "&domainName=" + domainNameforSDP;
                                            resultJson.put("WorkLogUrl", WorkLogUrl);
                                        }
                                        return resultJson;
                                    } catch (Exception e) {
                                        logger.log(Level.SEVERE, "Error while forming htmlviewer url " + e);
                                        return resultJson;
                                    }
                                } else {
                                    String errorCode = String.valueOf(responseJson.get("errorCode"));
                                    resultJson.put("sdp_status", "failed");
                                    resultJson.put("errorDesc", errorCode);
                                    logger.log(Level.WARNING, "RemoteControl Status failed " + String.valueOf(responseJson.opt("errorMsg")));
                                }
                            }
                            // Reached when the initiate request failed and gave null, or after a
                            // failed initiation. In the first case the result has no status.
                            return resultJson;
                        }
                    } else {
                        resultJson.put("sdp_status", "computerisnotlive");
                        return resultJson;
                    }
                } else {
                    if (computerStatus.has("sdp_status")) {
                        String status = computerStatus.getString("sdp_status");
                        if (status.equalsIgnoreCase("adminusernot available")) {
                            resultJson.put("sdp_status", "adminusernot available");
                            return resultJson;
                        } else {
                            resultJson.put("sdp_status", "usernot available");
                            return resultJson;
                        }
                    } else {
                        resultJson.put("sdp_status", "computernotavailable");
                        return resultJson;
                    }
                }
            }

            // Opens the system manager for the named computer through one /api connect call, the
            // same path for every build. On success a ticket note is added when a requestId is
            // present.
            if (action.equalsIgnoreCase("system manager")) {
                String workstationNameforDC = dataJson.getString("computerName");
                if (dataJson.has("requestId") && !dataJson.isNull("requestId")) {
                    requestId = dataJson.getString("requestId");
                }

                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,apiKey);

                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = String.valueOf(computerStatus.get("resource_id"));
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/"+desktopCentralAPIVersion+"/sysmanager/computers/connect?resource_id=" + resource_id;
                        String response = getResponseFromDC(servletURL);
                        JSONObject responsefromDC = new JSONObject(response);
                        String success = responsefromDC.getString("status");
                        if (success.equalsIgnoreCase("success")) {
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            JSONObject systemManagerJSON = responseJSON.getJSONObject("computers");
                            if (systemManagerJSON != null) {
                                String url = systemManagerJSON.getString("system_manager_uri");
                                // On success sdp_status holds the returned URI rather than a
                                // status word; failures put failed there.
                                resultJson.put("sdp_status", url);
                                String notesText = action;
                                notesText = notesText + " action has been successfully initiated for <b>" + StringEscapeUtils.escapeHtml4(workstationNameforDC) + " </b>using Desktop Central";
                                if (requestId != null) {
                                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                        sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                                    }
                                }
                                resultJson.put("notesText", notesText);
                            }
                        } else {
                            if (responsefromDC.has("error_code")) {
                                resultJson.put("error_code", String.valueOf(responsefromDC.get("error_code")));
                            }
                            resultJson.put("sdp_status", "failed");
                            // getString throws when error_description is missing, and the outer
                            // catch then returns the result with only error_code set.
                            String errorDesc = responsefromDC.getString("error_description");
                            resultJson.put("errorDesc", errorDesc);
                        }
                        return resultJson;
                    } else {
                        resultJson.put("sdp_status", "computerisnotlive");
                        return resultJson;
                    }
                } else {
                    if (computerStatus.has("sdp_status")) {
                        String status = computerStatus.getString("sdp_status");
                        if (status.equalsIgnoreCase("adminusernot available")) {
                            resultJson.put("sdp_status", "adminusernot available");
                            return resultJson;
                        } else {
                            resultJson.put("sdp_status", "usernot available");
                            return resultJson;
                        }
                    } else {
                        resultJson.put("sdp_status", "computernotavailable");
                        return resultJson;
                    }
                }

            }

            // Power actions share one flow: resolve the computer, POST its resource id to
            // /remoteshutdown/computers/{action}/, and on success add a ticket note. The action
            // name is lower-cased into the path, so Hibernate is posted to .../hibernate/.
            if (action.equalsIgnoreCase("lock") || action.equalsIgnoreCase("shutdown") || action.equalsIgnoreCase("restart") || action.equalsIgnoreCase("standby") || action.equalsIgnoreCase("Hibernate")) {
                String workstationNameforDC = dataJson.getString("computerName");

                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,apiKey);

                String resource_id = null;
                String computerLiveStatus = null;
                if (dataJson.has("requestId")) {
                    requestId = dataJson.getString("requestId");
                }
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    // getComputerAvailabeStatus stores resource_id as a string. It goes unquoted
                    // into the body, so 4501 gives {"resource_ids": [4501] }.
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    String requestBody = "    {\"resource_ids\": [" + resource_id + "] }";
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        action = action.toLowerCase();
                        String servletURL = "/api/"+desktopCentralAPIVersion+"/remoteshutdown/computers/" + action + "/";
                        HttpClient httpClient = new HttpClient();
                        PostMethod method = new PostMethod(URL + servletURL);
                        StringRequestEntity entity = new StringRequestEntity(requestBody.toString(), "application/json", null);
                        method.setFollowRedirects(false);
                        method.addRequestHeader("Authorization", apiKey);
                        method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
                        method.setRequestEntity(entity);
                        method.setFollowRedirects(false);
                        // The request is sent directly rather than through sendAPICall, so
                        // DCServiceMonitor is not notified and any error goes to the outer catch.
                        httpClient.executeMethod(method);
                        String response = method.getResponseBodyAsString();
                        method.releaseConnection();
                        JSONObject toolsJSON = new JSONObject(response);
                        String status = toolsJSON.getString("status");
                        if (status.equalsIgnoreCase("success")) {
                            resultJson.put("sdp_status", "success");
                            String notesText = action;
                            notesText = notesText + " action has been successfully initiated for <b>" + StringEscapeUtils.escapeHtml4(workstationNameforDC) + "</b> using Desktop Central";
                            if (requestId != null && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {

                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                            }
                            resultJson.put("notesText", notesText);
                        } else {
                            if (toolsJSON.has("error_code")) {
                                resultJson.put("error_code", String.valueOf(toolsJSON.get("error_code")));
                            }
                            resultJson.put("sdp_status", "failed");
                            String errorDesc = toolsJSON.getString("error_description");
                            resultJson.put("errorDesc", errorDesc);
                        }
                        return resultJson;
                    } else {
                        resultJson.put("sdp_status", "computerisnotlive");
                        return resultJson;
                    }
                } else {
                    if (computerStatus.has("sdp_status")) {
                        String status = computerStatus.getString("sdp_status");
                        if (status.equalsIgnoreCase("adminusernot available")) {
                            resultJson.put("sdp_status", "adminusernot available");
                            return resultJson;
                        } else {
                            resultJson.put("sdp_status", "usernot available");
                            return resultJson;
                        }
                    } else {
                        resultJson.put("sdp_status", "computernotavailable");
                        return resultJson;
                    }
                }

            }

            // Wakes the named computer with the same resolve-post-note flow as the power actions,
            // against the wakeonlan endpoint.
            if (action.equalsIgnoreCase("wakeonlan") || action.equalsIgnoreCase("wake on lan")) {
                String id = null;
                String workstationNameforDC = dataJson.getString("computerName");
                if (dataJson.has("resourceId")) {
                    id = dataJson.getString("resourceId");
                }
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC,apiKey);

                String resource_id = null;
                String computerLiveStatus = null;

                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");

                    if (dataJson.has("requestId")) {
                        requestId = dataJson.getString("requestId");
                    }
                    String requestBody = "    {\"resource_ids\": [" + resource_id + "] }";

                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/"+desktopCentralAPIVersion+"/wakeonlan/computers/wake/";
                        HttpClient httpClient = new HttpClient();
                        PostMethod method = new PostMethod(URL + servletURL);
                        // The JSON body is posted with the caller's key and the integration
                        // header, and redirects are not followed.
                        StringRequestEntity entity = new StringRequestEntity(requestBody.toString(), "application/json", null);
                        method.setFollowRedirects(false);
                        method.addRequestHeader("Authorization", apiKey);
                        method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
                        method.setRequestEntity(entity);
                        method.setFollowRedirects(false);
                        httpClient.executeMethod(method);
                        String response = method.getResponseBodyAsString();
                        JSONObject wolJSON = new JSONObject(response);
                        String status = wolJSON.getString("status");
                        if (status.equalsIgnoreCase("success")) {
                            resultJson.put("sdp_status", "success");
                            String notesText = action;
                            notesText = notesText + " action has been successfully initiated for <b>" + StringEscapeUtils.escapeHtml4(workstationNameforDC) + "</b>  using Desktop Central";
                            if (requestId != null) {
                                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                    sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notesText, userIdforSDP, "true", "no", false);
                                }
                            }
                            resultJson.put("notesText", notesText);

                        } else {
                            if (wolJSON.has("error_code")) {
                                resultJson.put("error_code", String.valueOf(wolJSON.get("error_code")));
                            }
                            resultJson.put("sdp_status", "failed");
                            String errorDesc = wolJSON.getString("error_description");
                            resultJson.put("errorDesc", errorDesc);
                        }
                        return resultJson;
                    } else {
                        resultJson.put("sdp_status", "computerisnotlive");
                        return resultJson;
                    }
                } else {
                    if (computerStatus.has("sdp_status")) {
                        String status = computerStatus.getString("sdp_status");
                        if (status.equalsIgnoreCase("adminusernot available")) {
                            resultJson.put("sdp_status", "adminusernot available");
                            return resultJson;
                        } else {
                            resultJson.put("sdp_status", "usernot available");
                            return resultJson;
                        }
                    } else {
                        resultJson.put("sdp_status", "computernotavailable");
                        return resultJson;
                    }
                }

            }

            // Checks run in order: connection test and API version update, key validation, server
            // running, build at least 100211, and a non-standard license. The first failing check
            // returns its status; an admin gets the admin variant. A failed connection test leaves
            // isServerRunning false, which reports the server as down.
            if (action.equalsIgnoreCase("getComputersforId")) {
                boolean isServerRunning = false;
                try {
                    isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
                    // This is the only call in this class that rewrites the shared API version:
                    // builds above 100370 select 1.3, all others 1.0. A compatablity of 0 after a
                    // failed lookup therefore sets 1.0 for every instance.
                    getDesktopCentralAPIVersion(compatablity);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while getting the DC server details", e);
                }

                String isValidAPIKey = DCBundlingUtil.getInstance().requestValidateAPIKey();
                // Only the exact string "false" counts as an invalid key. A null or any other
                // value passes on to the server checks.
                if (isValidAPIKey != null && isValidAPIKey.equals("false")) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", "admin_auth_failed");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", "auth_failed");
                    return resultJson;
                }
                if (!isServerRunning) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", "admin_server_down");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", "server_down");
                    return resultJson;
                } else if (compatablity < 100211) {
                    if (isAdmin) {
                        resultJson.put("sdp_status", "admin_incompatiable");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", "incompatiable");
                    return resultJson;
                } else if (licenseType != null && !licenseType.equalsIgnoreCase("standard")) {
                    HashMap workstationmap = new HashMap();
                    JSONArray ciList = new JSONArray();
                    JSONObject citoWorkorderID = new JSONObject();
                    // CIs come from the ticket only on a service desk build with both wsName and
                    // requestId non-null. Otherwise wsName alone forms a single entry, and
                    // getString throws there when wsName is absent.
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild() && (!dataJson.isNull("wsName")) && (!dataJson.isNull("requestId"))) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        requestId = dataJson.getString("requestId");
                        ciList = sdpBridge.getAssociatedCIsAsJSON(Long.valueOf(requestId), false);
                    } else {
                        JSONObject wsName = new JSONObject();
                        wsName.put("text", dataJson.getString("wsName"));
                        ciList.put(wsName);
                    }

                    JSONArray computerList = new JSONArray();
                    int size = ciList.length();
                    String toolsAction = dataJson.getString("toolAction");
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            JSONObject ciJSON = ciList.getJSONObject(i);
                            String workstationName = ciJSON.getString("text");
                            Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                            String osName = AssetUtil.getInstance().getOSName(workstationID);
                            String os = "notaccepted";
                            // Remotecontrol accepts any OS, including an unknown one. Wakeonlan,
                            // Chat and System Manager need "windows" in the lower-cased OS name,
                            // and other tool actions accept windows or mac. For example, an OS
                            // name "Mac OS X" is dropped for Chat but kept for other actions.
                            if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                                os = "accepted";
                            } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                                if (osName != null && (osName.toLowerCase().contains("windows"))) {
                                    os = "accepted";
                                }
                            } else if (osName != null && (osName.toLowerCase().contains("windows") || osName.toLowerCase().contains("mac"))) {
                                os = "accepted";
                            }
                            if (os.equalsIgnoreCase("accepted")) {
                                JSONObject jobj = new JSONObject();
                                jobj.put("id", workstationID);
                                jobj.put("text", workstationName);
                                computerList.put(jobj);
                            }
                        }
                    }
                    size = computerList.length();
                    // Exactly one accepted computer gives onlyone and more than one gives
                    // morethanone. None leaves sdp_status unset, and workstationnames is then an
                    // empty object.
                    if (size == 1) {
                        JSONObject ciJSON = computerList.getJSONObject(0);
                        String workstationId = String.valueOf(ciJSON.get("id"));
                        String workstationName = ciJSON.getString("text");
                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                        workstationmap.put("workstationID", String.valueOf(workstationID));
                        workstationmap.put("ComputerName", workstationName);
                        citoWorkorderID.put(String.valueOf(workstationID), workstationmap);
                        resultJson.put("sdp_status", "onlyone");
                    } else if (size > 1) {
                        for (int i = 0; i < size; i++) {
                            JSONObject ciJSON = computerList.getJSONObject(i);
                            String workstationId = String.valueOf(ciJSON.get("id"));
                            String workstationName = ciJSON.getString("text");
                            Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                            workstationmap.put("ComputerName", workstationName);
                            workstationmap.put("resourceId", workstationID);
                            citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                            resultJson.put("sdp_status", "morethanone");
                        }
                    }
                    resultJson.put("workstationnames", citoWorkorderID);
                } else {
                    resultJson.put("sdp_status", "desktopcentral");
                }
            }

            // With a standard license the search goes to the DC computer API using the configured
            // product key. Otherwise the local SystemInfo and OsInfo tables are queried.
            if (action.equalsIgnoreCase("getComputers")) {
                String searchString = dataJson.getString("searchString");
                String toolsAction = dataJson.getString("toolAction");
                if (licenseType != null && licenseType.equalsIgnoreCase("standard")) {
                    HashMap workstationmap = null;
                    String servletURL = null;
                    String encodedSearch = URLEncoder.encode(searchString, "UTF-8");
                    if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                        servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?searchcomputerfilter=" + encodedSearch;
                    } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                        // These three tool actions add platformfilter=1 to the DC search; the
                        // others search by name alone.
                        servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?platformfilter=" + 1 + "&searchcomputerfilter=" + encodedSearch;
                    } else {
                        servletURL = "/api/"+desktopCentralAPIVersion+"/som/computers?searchcomputerfilter=" + encodedSearch;
                    }
                    // The isSDPAPIKeyNeeded flag sends the configured product key and fromSDP as
                    // form parameters, with no Authorization header.
                    String response = commonAPICallDC((URL + servletURL), false, "", true);
                    JSONObject responsefromDC = new JSONObject(response);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    JSONObject workstationJson = new JSONObject();
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject objects = responseArray.getJSONObject(i);
                        workstationmap = new HashMap();
                        String osPlatform = objects.getString("os_platform_name");
                        // For the four named tool actions every returned platform is kept. Other
                        // actions keep only platforms whose name contains Windows or Mac, compared
                        // case-sensitively.
                        if (toolsAction.equalsIgnoreCase("Remotecontrol") || toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                            String computerName = objects.getString("fqdn_name");
                            String resourceid = String.valueOf(objects.get("resource_id"));
                            // Entries whose fqdn is "--" are skipped. The rest are keyed by
                            // resource id, so a repeated id keeps the last entry.
                            if (!computerName.equalsIgnoreCase("--")) {
                                workstationmap.put("ComputerName", computerName);
                                workstationmap.put("resourceId", resourceid);
                                workstationJson.put(resourceid, workstationmap);
                            }
                        } else if (osPlatform.contains("Windows") || osPlatform.contains("Mac")) {
                            String computerName = objects.getString("fqdn_name");
                            String resourceid = String.valueOf(objects.get("resource_id"));
                            if (!computerName.equalsIgnoreCase("--")) {
                                workstationmap.put("ComputerName", computerName);
                                workstationmap.put("resourceId", resourceid);
                                workstationJson.put(resourceid, workstationmap);
                            }
                        }
                    }
                    resultJson.put("computerList", workstationJson);
                } else {
                    SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                    workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]
                        {
                            "WORKSTATIONID"
                    }, new String[]
                    {
                        "WORKSTATIONID"
                    }, 2));
                    workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    Criteria osCrit = null;
                    // Names are matched against searchString with criteria code 12. The OS
                    // criterion added below narrows the match except for Remotecontrol.
                    Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, 12, Boolean.FALSE);
                    if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                        osCrit = null;
                    } else if (toolsAction.equalsIgnoreCase("Wakeonlan") || toolsAction.equalsIgnoreCase("Chat") || toolsAction.equalsIgnoreCase("System Manager")) {
                        osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", 12, false);
                    } else {
                        osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", 12, false);
                        Criteria macCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "mac", 12, false);
                        osCrit = osCrit.or(macCrit);
                    }
                    searchCrit = searchCrit.and(osCrit);
                    workstationQuery.setCriteria(searchCrit);
                    workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
                    DataObject resultDO = DataAccessUtil.getInstance().get(workstationQuery);
                    LinkedHashMap map = new LinkedHashMap();
                    Iterator iter = resultDO.getRows("SystemInfo");
                    JSONObject resuljs = new JSONObject();
                    while (iter.hasNext()) {
                        Row softwareRow = (Row) iter.next();
                        map.put("ComputerName", (String) softwareRow.get("WORKSTATIONNAME"));
                        map.put("resourceId", (Long) softwareRow.get("WORKSTATIONID"));
                        resuljs.put(((Long) softwareRow.get("WORKSTATIONID")).toString(), map);
                    }
                    resultJson.put("computerList", resuljs);
                }
            }
            // Reads the history for one connection id, takes the first entry, formats its times
            // and adds an HTML summary note to the ticket. Nothing is put into resultJson. An
            // empty history makes getJSONObject(0) throw, which the outer catch logs.
            if (action.equalsIgnoreCase("getRemoteControlHistory")) {
                String connectionid = String.valueOf(dataJson.get("connectionid"));
                String servletURL = "/api/"+desktopCentralAPIVersion+"/remotecontrol/history?connidfilter=" + connectionid;
                String response = getResponseFromDCGet(servletURL);
                JSONObject responsefromDC = new JSONObject(response);
                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                JSONArray historyArray = responseJSON.getJSONArray("history");
                JSONObject value = historyArray.getJSONObject(0);
                String computer_name = StringEscapeUtils.escapeHtml4(value.getString("computer_name"));
                String endTime = value.getString("end_time");
                String startingTime = value.getString("start_time");
                String time_duration = value.getString("time_duration");
                // A duration of "0" is shown as 1, so the note never reads 0 mins; any other value
                // passes unchanged.
                if (time_duration.equalsIgnoreCase("0")) {
                    time_duration = "1";
                }
                // The start and end values are parsed as longs and read by new Date as epoch
                // milliseconds.
                Long startTime = Long.valueOf(startingTime);
                Long endingTime = Long.valueOf(endTime);
                // The user's time format string is used as the SimpleDateFormat pattern for both
                // times.
                String timeZoneCode = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());
                startingTime = new SimpleDateFormat(timeZoneCode).format(new Date(startTime));
                endTime = new SimpleDateFormat(timeZoneCode).format(new Date(endingTime));
                String filePath = value.getString("file_path");
                String notestext;
                // Three note forms exist. A path containing server-data is cut to start at
                // "\server-data" and appended to the DC URL, so "D:\x\server-data\a.mp4" becomes
                // URL + "\server-data\a.mp4". A path containing actionToCall is appended after a
                // backslash and opens in a new tab. Any other path gives a note without a link.
                if (filePath.contains("server-data")) {
                    String indexdata = "\\server-data";
                    int value1 = filePath.indexOf(indexdata);
                    filePath = filePath.substring(value1);
                    filePath = URL + filePath;
                    notestext = "Remote Control Successfully Initiated using Desktop Central.</br> <table><tr><td><b>ComputerName </b></td><td>: " + computer_name + "</td></tr><tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr><tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr><tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br><tr><td>Session Video <a href=" + filePath + ">click here</a> to download</td></tr></table>";
                } else if (filePath.contains("actionToCall")) {

                    filePath = URL + "\\" + filePath;
                    notestext = "Remote Control Successfully Initiated using Desktop Central.</br> <table><tr><td><b>ComputerName </b></td><td>: " + computer_name + "</td></tr><tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr><tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr><tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br><tr><td>Session Video <a href=" + filePath + " target=\"_blank\">click here</a> to download</td></tr></table>";
                } else {
                    notestext = "Remote Control Successfully Initiated using Desktop Central.</br>  <table><tr><td><b>ComputerName </b></td><td>: " + computer_name + "</td></tr><tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr><tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr><tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></table>";
                }
                // getString throws when requestId is missing, so a note is added only when the
                // form carries one.
                requestId = dataJson.getString("requestId");
                if (requestId != null) {
                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.addWorkOrderNotes(Long.parseLong(requestId), notestext, userIdforSDP, "true", "no", false);
                    }
                }
            }

            // User names are listed from the local AaaLogin table, not from DC, and keyed by login
            // id. This branch and getWorkstationlist form an if/else-if pair.
            if (action.equalsIgnoreCase("getUserList")) {
                String searchString = dataJson.getString("searchString");
                SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 1);
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchString, 10, false);
                domainCrit = domainCrit.and(searchCrit);
                userQuery.setCriteria(domainCrit);
                userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
                DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                Iterator userIter = userDO.getRows("AaaLogin");
                JSONObject userNameJson = new JSONObject();
                while (userIter.hasNext()) {
                    Row userNameRow = (Row) userIter.next();
                    HashMap usernameMap = new HashMap();
                    String userName = (String) userNameRow.get("NAME");
                    Long userID = (Long) userNameRow.get("LOGIN_ID");
                    usernameMap.put("userName", userName);
                    usernameMap.put("userNameid", String.valueOf(userID));
                    userNameJson.put(String.valueOf(userID), usernameMap);
                }
                resultJson.put("usernamelist", userNameJson);
            } else if (action.equalsIgnoreCase("getWorkstationlist")) {
                String searchString = dataJson.getString("searchString");
                String osType = dataJson.getString("ostype");
                // ostype must be numeric, or parseInt throws and the outer catch returns. The
                // digits 1, 2 and 3 map to OS names for the local query; any other digit string is
                // used as given.
                int os = Integer.parseInt(osType);
                if (osType.equalsIgnoreCase("1")) {
                    osType = "windows";
                } else if (osType.equalsIgnoreCase("2")) {
                    osType = "mac";
                } else if (osType.equalsIgnoreCase("3")) {
                    osType = "Ubuntu";
                }
                if (licenseType != null && licenseType.equalsIgnoreCase("Standard")) {
                    // This path always uses /api/1.0 rather than the shared version field, and
                    // passes the numeric ostype as platformfilter.
                    String servletURL = "/api/1.0/som/computers?platformfilter=" + os + "&searchcomputerfilter=" + URLEncoder.encode(searchString, "UTF-8");
                    String response = commonAPICallDC((URL + servletURL), false, "", true);
                    JSONObject responsefromDC = new JSONObject(response);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray responseArray = responseJSON.getJSONArray("computers");
                    JSONObject workstationJson = new JSONObject();
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject objects = responseArray.getJSONObject(i);
                        HashMap workstationmap = new HashMap();
                        String computerName = objects.getString("fqdn_name");
                        String resourceid = String.valueOf(objects.get("resource_id"));
                        if (!computerName.equalsIgnoreCase("--")) {
                            workstationmap.put("WorkstationName", computerName);
                            workstationmap.put("Workstationid", resourceid);
                            workstationJson.put(resourceid, workstationmap);
                        }
                    }
                    resultJson.put("workstationlist", workstationJson);
                } else {
                    SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                    workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]
                        {
                            "WORKSTATIONID"
                    }, new String[]
                    {
                        "WORKSTATIONID"
                    }, 2));
                    workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    // The local query matches the OS name against the mapped osType with code 12,
                    // and the workstation name against searchString with code 10.
                    Criteria osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), osType, 12, false);
                    Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, 10, false);
                    searchCrit = searchCrit.and(osCrit);
                    workstationQuery.setCriteria(searchCrit);
                    workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
                    DataObject result = DataAccessUtil.getInstance().get(workstationQuery);
                    Iterator workstationIter = result.getRows("SystemInfo");
                    JSONObject workstationJson = new JSONObject();
                    while (workstationIter.hasNext()) {
                        Row workstationRow = (Row) workstationIter.next();
                        HashMap workstationmap = new HashMap();
                        String workstationName = (String) workstationRow.get("WORKSTATIONNAME");
                        Long workstationid = (Long) workstationRow.get("WORKSTATIONID");
                        workstationmap.put("WorkstationName", workstationName);
                        workstationmap.put("Workstationid", String.valueOf(workstationid));
                        workstationJson.put(String.valueOf(workstationid), workstationmap);
                    }
                    resultJson.put("workstationlist", workstationJson);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in Deploy template configuration" + e);
            e.printStackTrace();
        }

        return resultJson;
    }
    
    /**
     * Finds the DC resource id and live status for a workstation name. It first looks up the local
     * asset to get its domain and its id on the DC agent side. With a known DC id it queries by
     * resource id; otherwise it queries by FQDN and then by domain and short name. The result
     * holds resource_id, computer_live_status and domainName, or status computernotavailable, or
     * nothing when the name is empty or an error was logged.
     */
    public JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api){
        String computerLiveStatus = null;
        String resource_id = null;
        String domainName = null;
        String response = null;
        JSONObject computerStatus = new JSONObject();
        
        try{
            if(workstationNameforDC==null || workstationNameforDC.equalsIgnoreCase("")){
                return computerStatus;
            }
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
            sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
            sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", (new String[]
                {
                    "WORKSTATIONID"
            }), (new String[]
                {
                    "WORKSTATIONID"
            }), 2));
            sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", (new String[]
                {
                    "DOMAINID"
            }), (new String[]
                {
                    "DOMAINID"
            }), 2));
            // The workstation name is matched with criteria code 2 and false as the last argument.
            // All three tables are joined so the domain row comes with the system row.
            sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 2, false));
            DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);

            Long wsId = null;
            if (domainObject != null) {

                // When several rows match, the last one read wins, both for the domain name here
                // and for the workstation id below.
                Iterator it = domainObject.getRows("DomainInfo");
                while (it.hasNext()) {
                    Row domain = (Row) it.next();
                    domainName = (String) domain.get("DOMAINNAME");
                }
                it = domainObject.getRows("SystemInfo");
                while (it.hasNext()) {
                    Row sysRow = (Row) it.next();
                    wsId = (Long) sysRow.get("WORKSTATIONID");
                }
            }

            Long dcResIdTemp = null;
            if (wsId != null) {
                dcResIdTemp = NodeDiscovery.getInstance().getOtherAppIdForAsset(wsId, "DC Agent"); //NO I18N
            }

            // The DC id lookup uses the configured product key, while the FQDN lookup sends the
            // caller's key. api therefore matters only when no DC id is linked to the asset.
            if (dcResIdTemp != null) {
                response = getComputerStatusfromResourceId(String.valueOf(dcResIdTemp));
            } else {
                // A dot after the first character means the name is already qualified. Otherwise
                // the domain is appended: "pc1" with domain "corp" becomes "pc1.corp", and with no
                // domain row it becomes "pc1.null".
                int index = workstationNameforDC.toLowerCase().indexOf(".");
                if (index > 0) {
                    response = getComputerStatus(domainName, workstationNameforDC, api,false);
                } else {
                    response = getComputerStatus(domainName, workstationNameforDC + "." + domainName, api,false);
                }
            }
            // A failed request returns null, and parsing null throws, so the catch below logs it
            // and an empty status is returned.
            JSONObject responsefromDC = new JSONObject(response);
            
            // A reply with error_code restarts the lookup from the beginning with the same
            // arguments and returns that result.
            if (responsefromDC.has("error_code")) {
                computerStatus = getComputerAvailabeStatus(workstationNameforDC,api);
                return computerStatus;
            }
            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
            JSONArray responseArray = responseJSON.getJSONArray("computers");

            if (responseArray.length() > 0) {
                JSONObject value = responseArray.getJSONObject(0);
                domainName = value.getString("domain_netbios_name");
                // Numbers are converted to strings here, so callers compare live status with "1"
                // and read resource_id with getString.
                resource_id = Long.toString(value.getLong("resource_id"));
                computerLiveStatus = Long.toString(value.getLong("computer_live_status"));
                computerStatus.put("resource_id", resource_id);
                computerStatus.put("computer_live_status", computerLiveStatus);
                computerStatus.put("domainName", domainName);
            } else {
                // The fallback searches by domain plus the lower-cased short name:
                // "PC1.corp.local" becomes "pc1". An unknown domain is sent as "-".
                if (domainName == null) {
                    domainName = "-";
                }
                int index = workstationNameforDC.toLowerCase().indexOf(".");
                if (index > 0) {
                    workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
                }
                response = getComputerStatusfromdomain(domainName, workstationNameforDC, api,false);
                responsefromDC = new JSONObject(response);
                responseJSON = responsefromDC.getJSONObject("message_response");
                responseArray = responseJSON.getJSONArray("computers");
                if (responseArray.length() > 0) {
                    JSONObject value = responseArray.getJSONObject(0);
                    domainName = value.getString("domain_netbios_name");
                    resource_id = Long.toString(value.getLong("resource_id"));
                    computerLiveStatus = Long.toString(value.getLong("computer_live_status"));
                    computerStatus.put("resource_id", resource_id);
                    computerStatus.put("computer_live_status", computerLiveStatus);
                    computerStatus.put("domainName", domainName);
                }
                else{
                    String status = "computernotavailable";
                    computerStatus.put("status",status);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while validating the computer in DC", e);
        }
        
        return  computerStatus;
    }

    /**
     * POSTs a resource id filter using the configured product key and fromSDP as form parameters.
     * It returns the raw body, or null after logging any failure.
     */
    private String getComputerStatusfromResourceId(String resourceId) {
        try {
            String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?residfilter=" + resourceId;
            String URL = getDCBaseURL();
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addParameter("apiKey", DCBundlingUtil.getDCAPIKey()); //NO I18N
            method.addParameter("fromSDP", "true");
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }
    /**
     * Queries DC by FQDN. fromTemplate chooses between the configured product key sent as form
     * parameters and the caller's key sent as an Authorization header; the calls in this class
     * pass false. It returns the raw body, or null on failure.
     */
    private String getComputerStatus(String domainName, String workstationNameforDC, String api,boolean fromTemplate) {
        try {
            String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?fqdnfilter=" + URLEncoder.encode(workstationNameforDC, "UTF-8");
            String URL = getDCBaseURL();
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            if(fromTemplate) {
                method.addParameter("apiKey",DCBundlingUtil.getDCAPIKey());
                method.addParameter("fromSDP","true" );
            } else {
                method.addRequestHeader("Authorization", api);
            }
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }

    /**
     * Queries DC by domain and computer name. String.valueOf turns a null domain into the text
     * "null" before encoding. Key handling and the null-on-failure rule match getComputerStatus.
     */
    private String getComputerStatusfromdomain(String domainName, String workstationNameforDC, String api,boolean fromTemplate) {
        try {
            String servletURL = "/api/" + desktopCentralAPIVersion + "/som/computers?domainfilter=" + URLEncoder.encode(String.valueOf(domainName), "UTF-8") + "&computernamefilter=" + URLEncoder.encode(workstationNameforDC, "UTF-8");
            String URL = getDCBaseURL();
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            if(fromTemplate) {
                method.addParameter("apiKey",DCBundlingUtil.getDCAPIKey());
                method.addParameter("fromSDP","true" );
            } else {
                method.addRequestHeader("Authorization", api);
            }
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }
    /**
     * POSTs an operation name, the given key and fromSDP as form parameters and parses the reply
     * as a JSON object. Any network or parse failure is logged and null is returned, despite the
     * declared exceptions.
     */
    private JSONObject getResponseFromDC(String servlet, String operation, String apiKey) throws IOException, JSONException {
        try {
            String url = getDCBaseURL();

            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(url + servlet);
            method.setFollowRedirects(false);
            method.addParameter("OPERATION_NAME", operation); //NO I18N
            method.addParameter("apiKey", apiKey);
            method.addParameter("fromSDP", "true");

            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            JSONObject responseJSON = new JSONObject(response);
            return responseJSON;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }

    /**
     * Uses the current user's DC key, which the overload looks up when given null.
     */
    public String getResponseFromDC(String servletURL) {
        return getResponseFromDC(servletURL, null);
    }

    /**
     * POSTs with the key as an Authorization header and the integration header. On failure it
     * returns "" rather than null, so callers that parse the result get a JSONException, which
     * execute's outer catch logs.
     */
    public String getResponseFromDC(String servletURL, String apiKey) {
        String response = "";
        try {
            if(apiKey == null){
                apiKey = getAPIKeyOfDCForUser();
            }
            HttpClient httpClient = new HttpClient();
            String URL = getDCBaseURL();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addRequestHeader("Authorization", apiKey);
            method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            response = method.getResponseBodyAsString();
            method.releaseConnection();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validating the computer in DC", e);
        }
        return response;
    }
    /**
     * Uses the current user's DC key, which the overload looks up when given null.
     */
    private String getResponseFromDCGet(String servletURL) {
        return getResponseFromDCGet(servletURL, null);
    }
    
    /**
     * GET form of getResponseFromDC that returns null rather than "" on failure. The base URL is
     * built before the try, so an error there propagates instead of being logged.
     */
    private String getResponseFromDCGet(String servletURL, String apiKey){
        String response = "";
        String URL = getDCBaseURL();
        try {
            if(apiKey == null){
                apiKey = getAPIKeyOfDCForUser();
            }
            HttpClient httpClient = new HttpClient();
            GetMethod method = new GetMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addRequestHeader("Authorization", apiKey);
            method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
        }
        return null;
    }
    /**
     * Builds an authenticated POST from the two flags: isAPIKeyNeeded sends apiKey as an
     * Authorization header, and isSDPAPIKeyNeeded sends the configured product key as form
     * parameters. Both may be set together. Errors propagate to the caller, and the body is
     * returned unparsed.
     */
    public String commonAPICallDC(String url, boolean isAPIKeyNeeded, String apiKey, boolean isSDPAPIKeyNeeded) throws Exception {
        HttpClient httpClient = new HttpClient();
        PostMethod method = new PostMethod(url);
        if (isAPIKeyNeeded) {
            method.addRequestHeader("Authorization", apiKey);
            method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
        }
        if (isSDPAPIKeyNeeded) {
            method.addParameter("apiKey", DCBundlingUtil.getDCAPIKey());
            method.addParameter("fromSDP", "true");
        }
        method.setFollowRedirects(false);
        httpClient.executeMethod(method);
        String response = method.getResponseBodyAsString();
        return response;
    }

    /**
     * Reads a parameter value by plain text search. The first occurrence of the name anywhere in
     * the string is taken, and the value starts one character after it and runs to the next "&" or
     * the end. For example, in "v?viewerkey=ab&clientId=9", clientId gives "9". A name at the very
     * end, as in "...&useTcp", gives a start past the end and returns "".
     */
    private String getParamValue(String url, String queryParam) {
        int index = url.indexOf(queryParam);
        if (index >= 0) {
            index = index + queryParam.length() + 1;
            int end = url.indexOf("&", index);
            // the parameter may be the last one in the url
            if (end < 0) {
                end = url.length();
            }
            if (index > end) {
                return "";
            }
            String paramValue = url.substring(index, end);
            return paramValue;
        }
        return "";
    }

    /**
     * Despite its name this method sets rather than returns the shared version: a build number
     * above 100370 selects 1.3, and 100370 or below selects 1.0.
     */
    public static void getDesktopCentralAPIVersion(int compatableBuildNumber) {
        if (compatableBuildNumber > 100370) {
            desktopCentralAPIVersion = "1.3";
        } else {
            desktopCentralAPIVersion = "1.0";
        }
    }

    private String getToolBaseUrl() {
        HashMap map = ApplicationsUtil.getInstance().getProductDetails();
        Properties prodProps = (Properties) map.get("DesktopCentral"); //NOT.LOCALIZED
        String proto = (String) prodProps.get("PROTOCOL");
        String host = (String) prodProps.get("SERVER");
        String port = "";

        String response = getResponseFromDCGet("/dcapi/tools/ws/wsProperties");
        // A failed request leaves port empty, and the URL then has no port part.
        if (response != null) {
            JSONObject result = new JSONObject(response);

            JSONObject portDetails = result.getJSONObject("portDetails");
            if(proto.equalsIgnoreCase("https")) {
                port = String.valueOf(portDetails.get("gwSecurePort"));
            } else {
                port = String.valueOf(portDetails.get("gwNonSecurePort")); 
            }
        }
        
        StringBuffer url = new StringBuffer();
        // A blank protocol or host leaves only the port part, so the result can be ":8444" or an
        // empty string.
        if (proto != null && host != null && !proto.equals("") && !host.equals("")) {
            url = url.append(proto);
            url = url.append("://");
            url = url.append(host);
        }
        if (port != null && !port.equals("")) {
            url = url.append(":");
            url = url.append(port);
        }
        return url.toString();
    }

    /**
     * Uses the current user's DC key, which the overload looks up when given null.
     */
    private String getRemoteControlInitiationResponse(String servletURL, String requestBody){
        return  getRemoteControlInitiationResponse(servletURL, requestBody, null);
    }
    /**
     * POSTs the JSON request body with the remote-control media types and the key as an
     * Authorization header. It returns the raw body, or null after logging any failure.
     */
    private String getRemoteControlInitiationResponse(String servletURL, String requestBody, String apiKey) {
        String URL = getDCBaseURL();
        try {
            if(apiKey == null){
                apiKey = getAPIKeyOfDCForUser();
            }
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            StringRequestEntity entity = new StringRequestEntity(requestBody.toString(), "application/rdsConnectComputer.v1+json", null); //NO I18N
            method.addRequestHeader("Content-Type", "application/rdsConnectComputer.v1+json"); //NO I18N
            method.addRequestHeader("Accept", "application/rdsConnectionInfo.v1+json"); //NO I18N
            method.addRequestHeader("Authorization", apiKey);
            method.setRequestEntity(entity);
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while initiating Remote control in DC", e);
        }
        return null;
    }
    
    /**
     * Turns a name-to-id object into an id-keyed object. For example, {"user1":12} becomes
     * {"12":{"username":"user1","userresourceId":"12"}}. Names that share an id collapse into one
     * entry, and the last one iterated wins.
     */
    private JSONObject getDatafromResponse(JSONObject response){
        JSONObject resuljs = new JSONObject();
         Iterator responseIterator = response.keys();
                        while (responseIterator.hasNext()) {
                            try{
                            HashMap map = new HashMap();
                            String userName = String.valueOf(responseIterator.next());
                            map.put("username", userName);
                            map.put("userresourceId", String.valueOf(response.get(userName)));
                            resuljs.put(String.valueOf(response.get(userName)), map);
                            }
                             catch (Exception e) {
                                logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP" + e);
                            }
                           
                        }
                        return resuljs;
    }

    /**
     * GETs product metadata with the given key. It returns the parsed object, or null when the
     * body is empty or any error occurs, and the error is printed and logged.
     */
    public JSONObject getProductMeta(String apikey){
        try{
        String baseUrl = getDCBaseURL();
        String url = "/dcapi/productMeta"; // No I18N

        GetMethod method = new GetMethod(baseUrl + url);
        method.addRequestHeader("Authorization", apikey);
        HttpClient httpClient = new HttpClient();
        httpClient.executeMethod(method);
        String response = method.getResponseBodyAsString();
        method.releaseConnection();
        if(response == null || response.isEmpty()){
            return null;
        }
        JSONObject responseJSON = new JSONObject(response);
        return responseJSON;
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.INFO,"Error while getting productMeta :: "+e.getMessage());
        }
        return null;
    }
}
