package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationUtil {

    /**
     * Saves the setting first, so it stays saved even if the menu update below fails. Any
     * exception is printed and swallowed, so callers never see a failure.
     */
    public void updateUEMProduct(JSONObject jsonValue) {
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(jsonValue.getString("parameter"), jsonValue.getString("category"), jsonValue.get("value").toString());
            // Endpoint Central leaves the menu actions untouched. Every other product turns off
            // the matched MenuAction rows, and this method never turns them back on.
            if (jsonValue.getString("parameter").equals("UEM_product") && (!jsonValue.get("value").equals("Endpoint Central"))) {
                Long serviceID = getIntegrationServiceID("UEM Products");
                Criteria app_crit = null;
                // For these two products the criteria match on the "UEM Products" service ID. The
                // other products use the INTERNAL_NAME and NAME criteria instead.
                if (jsonValue.get("value").equals("Endpoint DLP Plus") || jsonValue.get("value").equals("Browser Security Plus")) {
                    app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, 0);
                } else {
                    app_crit = new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_remote_control", 1);
                    app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "NAME"), "Remote Control", 1));
                    // Only Remote Access Plus adds the extra dc_tools condition.
                    if (jsonValue.get("value").equals("Remote Access Plus")) {
                        app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_tools", 1));
                    }
                }
                DataObject app_crit_DO = DataAccessUtil.getInstance().get("MenuAction", app_crit);
                Iterator rowItr = app_crit_DO.getRows("MenuAction");
                while (rowItr.hasNext()) {
                    Row menuRow = (Row) rowItr.next();
                    menuRow.set("ISENABLED", false);//setting the status false
                    app_crit_DO.updateRow(menuRow);
                }
                // The rows are only changed in memory until this call writes them back.
                ResourcesUtil.getInstance().update(app_crit_DO);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void addHistory(String operation, String appName, Long serviceId) throws Exception {
        addHistory(operation, appName, null, null, serviceId);
    }

    /**
     * When serviceId is null, nothing is recorded. The SMS providers listed below are skipped as
     * well.
     */
    public void addHistory(String operation, String appName, String prevUEMName, String currUEMName, Long serviceId) throws Exception {
        if (serviceId != null) {
            if (appName.equals("BulkSMS") || appName.equals("Clickatell") || appName.equals("Clickatell_Platform") || appName.equals("Custom")) {
                return;
            }
            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            paramMap.put("module", "integration");
            paramMap.put("operation", operation);
            paramMap.put("entityId", serviceId);
            paramMap.put("name", appName);
            if (operation.contains("edit")) {
                fieldDiffArrayList.add(new FieldDiff("name", null, appName));
                if (operation.contains("status")) {
                    // The previous status is taken as the opposite of the new one, because the
                    // operation name only carries the new state.
                    fieldDiffArrayList.add(new FieldDiff("status", !operation.contains("enabled"), operation.contains("enabled")));
                }
            }
            if ("add".equals(operation)){
                fieldDiffArrayList.add(new FieldDiff("name", null, appName));
                paramMap.put("currentValue", appName);
            }
            else if ("delete".equals(operation)){
                fieldDiffArrayList.add(new FieldDiff("name", appName, null));
                paramMap.put("previousValue", appName);

            }
            // When both UEM names are the same, the previous value is dropped so that only the
            // current product is recorded.
            if (prevUEMName != null && currUEMName != null) {
                if (prevUEMName.equals(currUEMName)) {
                    prevUEMName = null;
                }
                fieldDiffArrayList.add(new FieldDiff("uem_product", prevUEMName, currUEMName));
            }
            // An audit entry is written only when at least one field changed. Audit failures are
            // printed and not rethrown, so the calling operation still goes ahead.
            if(fieldDiffArrayList.size()>0) {
                try {
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when no key is found. If "actions" is present, an access token in the first
     * action's auth_details wins over configuration.apiKey. If "actions" is absent, the
     * integration variables are read instead.
     */
    public String getApiKey(Long serviceId) throws Exception {
        JSONObject serviceDetails = getIntegrationService(getIntegrationServiceName(serviceId));
        String apiKey = null;
        if(serviceDetails.has("actions") && serviceDetails.getJSONArray("actions").length() > 0) {
            JSONObject actions = serviceDetails.getJSONArray("actions").getJSONObject(0);
            // This throws if the first action has no request_configs or auth_details.
            JSONObject authdetails = actions.getJSONObject("request_configs").getJSONObject("auth_details");
            if(authdetails.has("accesstoken")) {
                apiKey = authdetails.getString("accesstoken");
            } else if (serviceDetails.has("configuration") && serviceDetails.getJSONObject("configuration").has("apiKey")) {
                apiKey = serviceDetails.getJSONObject("configuration").getString("apiKey");
            }
        } else {
            JSONObject vars = getIntegrationVariables(serviceId);
            if(vars.has("accesstoken")) {
                apiKey = vars.getJSONObject("accesstoken").getString("value");
            }
        }
        return apiKey;
    }

    /**
     * Returns null as soon as any level of actions[0].request_configs.request_params.url is
     * missing or the array is empty.
     */
    private String getBasicActionURL(JSONObject serviceObj) {
        String url = null;
        if(serviceObj.has("actions")) {
            JSONArray actionsArray = serviceObj.getJSONArray("actions");
            if(actionsArray.length() > 0) {
                JSONObject actionObject = actionsArray.getJSONObject(0);
                if(actionObject.has("request_configs")) {
                    JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
                    if(reqConfigs.has("request_params")) {
                        JSONObject requestParams = reqConfigs.getJSONObject("request_params");
                        if(requestParams.has("url")) {
                            url = requestParams.getString("url");
                        }
                    }
                }
            }
        }
        return url;
    }

    public String getTelephonyServiceName(){
        String service = null;
        JSONObject integ = getIntegrationService("Telephony");
        if(integ != null){
           service = integ.getJSONObject("configuration").getString("name");
        }
        return service;
    }

    /**
     * This checks the classpath only. The class is loaded by name, and the missing-class exception
     * maps to false.
     */
    public Boolean isAvayaJarPresent(){
        Boolean isAvayaJar = false;
        try {
            Class.forName("com.avaya.jtapi.tsapi.TSProvider");
            isAvayaJar = true;
        } catch(Exception e){
            isAvayaJar = false;
        }
        return isAvayaJar;
    }

    public void updateADMPBuildNumber() throws Exception{
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
            // The class is loaded by name at run time, so this file does not depend on it at
            // compile time. The build number is stored only when the bridge returns one.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();//No I18N
            Integer buildNumber = sdpBridge.getADMPBuildNumber();
            if(buildNumber != null) {
             GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BUILD_NUMBER","ADMP_INTEGRATION",buildNumber.toString());
            }
        }
    }

    public String getDefaultTelephonyServiceName(){
        String service = null;
        try {
            service = GlobalConfigUtil.getInstance().getGlobalConfigValue("defaultService", "TELEPHONY");
        } catch(Exception e){
            e.printStackTrace();
        }
        return service;
    }

    public Boolean isZohoTelephonyIntegrated(){
        // The caller's helpdesk is captured before the switch so that the finally block can
        // restore it. Without the restore, later work on this thread would run against the default
        // helpdesk.
        Long current_portal = MDHThreadLocal.getHelpdesk();
        String service = null;
        Boolean isintegrated = false;
        try {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            if(MDHSettings.getInstance().isMDHSetup()) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            JSONObject integ = getIntegrationService("ZohoTelephony");
            if(integ != null && sdUtil.isServiceDeskBuild() ){
                service = integ.getString("name");
                // This is true only when the stored service's name is exactly "ZohoTelephony".
                isintegrated = "ZohoTelephony".equals(service)?true:false;
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(MDHSettings.getInstance().isMDHSetup()) {
                MDHThreadLocal.setHelpdeskId(current_portal);
            }
        }
        return isintegrated;
    }

    /**
     * Parsing is tried first on the raw body, then again with every backslash removed. If both
     * attempts fail, the body is stored as a plain string. Status is written under both
     * statusCode/statusMessage and code/message, so readers of either key pair keep working.
     */
    private void processResponseData(JSONObject resultJson, String responseData, int responseCode, String responseMessage, Header contentTypeHeader, String contentEncodingType) {
        try {
            resultJson.put("data", new JSONObject(responseData));
        } catch(Exception e){
            try {
                responseData = responseData.replaceAll("\\\\", "");
                resultJson.put("data", new JSONObject(responseData));
            } catch(Exception je){
                resultJson.put("data", responseData);
            }
        }
        resultJson.put("statusCode", responseCode);
        resultJson.put("statusMessage", responseMessage);
        resultJson.put("code", responseCode);
        resultJson.put("message", responseMessage);
        if(contentTypeHeader!=null){
            String contentType = contentTypeHeader.getValue();
            if (contentType != null) {
                resultJson.put("type", contentType);
            }
        }
        if(contentEncodingType!=null){
            resultJson.put("encoding",contentEncodingType);
        }
    }
    public boolean isSIEMServerReachable()  {
        boolean isSIEMreachable = false;
        try{
            JSONObject variables = getIntegrationVariables("Eventlog Analyzer");
            if (!variables.isEmpty()) {
                URL url = new URL(variables.getJSONObject("url").getString("value"));
                Long port = new Long(url.getPort());
                String host = url.getHost();
                String protocol = url.getProtocol();
                host = SecurityUtil.getInstance().removeURLCharacters(host);
                protocol = SecurityUtil.getInstance().removeURLCharacters(protocol);
                JSONObject testConnectionJSON = new JSONObject();
                testConnectionJSON.put("PROTOCOL", protocol);
                testConnectionJSON.put("HOST", host);
                testConnectionJSON.put("PORT", port);
                isSIEMreachable = JumpToHandler.testConnection(testConnectionJSON, false);

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return isSIEMreachable;
    }

    public static Map<String, Object> processURL(String urlString) throws Exception{
        URL url = new URL(urlString);
        // appServerPort is -1 when the URL carries no explicit port.
        Long appServerPort = new Long(url.getPort());
        String appServerName = url.getHost();
        String appProtocol = url.getProtocol();
        appServerName = SecurityUtil.getInstance().removeURLCharacters(appServerName);
        appProtocol = SecurityUtil.getInstance().removeURLCharacters(appProtocol);
        Map<String, Object> result = new HashMap<>();
        result.put("appServerName", appServerName);
        result.put("appProtocol", appProtocol);
        result.put("appServerPort", appServerPort);
        return result;
    }

    public boolean isMEAppServerRunning(String invokeServlet) throws Exception {
        boolean isServerRunning = false;
        // A null or empty servlet URL returns false without sending any request.
        if (invokeServlet != null && !invokeServlet.isEmpty()) {
            HttpClient httpClient = HttpClients.custom()
                    .setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContextBuilder.create().build()))
                    .build();
            HttpGet httpGet = new HttpGet(invokeServlet);
            // Connect, socket and pool waits are each capped at 5000 ms. Redirects are not
            // followed, so a 3xx response body lacks the success text and yields false.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000)
                    .setConnectionRequestTimeout(5000).setRedirectsEnabled(false).build();
            httpGet.setConfig(requestConfig);

            try {
                HttpResponse response = httpClient.execute(httpGet);
                String outStr = EntityUtils.toString(response.getEntity());

                // "Running" means the response body contains one of these exact messages. The HTTP
                // status code is not checked.
                if (outStr.contains("Successfully Configured.")|| outStr.contains("Successfully connected to the server !!")
                        || outStr.contains("Successfully connected to the OpManagerCentral server !!")) {
                    isServerRunning = true;
                }
            } catch (SSLHandshakeException hex) {
                isServerRunning = false;
                // A failed trust-path check gets its own message so the user knows to import the
                // certificate. Every failure path below throws with code 4001.
                if (hex.getMessage()!=null && hex.getMessage().contains("PKIX path building failed")) {
                    throw new SDPAPIException("SSL certificate validation failed. The server's certificate is not trusted. Please import the certificate into the truststore.",4001);
                } else {
                    throw new SDPAPIException("SSL handshake failed. Reason: " + hex.getMessage(),4001);
                }
            } catch (MalformedURLException malEx) {
                isServerRunning = false;
                throw new SDPAPIException("The provided URL is invalid: " + invokeServlet,4001);
            } catch (ConnectException conEx) {
                isServerRunning = false;
                throw new SDPAPIException("Unable to connect to the server. The host may be down or the port is incorrect.",4001);
            } catch (FileNotFoundException fnfEx) {
                isServerRunning = false;
                throw new SDPAPIException("The server is running but the requested servlet was not found: " + invokeServlet,4001);
            } catch (Exception ex) {
                isServerRunning = false;
                ex.printStackTrace();
                // Errors that are not mapped above are checked for an SSL failure under FIPS
                // before falling back to a generic connectivity message.
                if (PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, ex)) {
                    throw new SDPAPIException("SSL handshake failed in FIPS mode. Reason: " + ex.getMessage(),4001);
                } else {
                    throw new SDPAPIException("Unable to connect to the target server. Please check the URL, protocol, and connectivity.",4001);
                }
            } finally {
                // The connection is released on every path, including the throws above.
                httpGet.releaseConnection();
            }
        }
        return isServerRunning;
    }

}
