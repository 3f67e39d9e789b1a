package com.calvodex.sdpod.v3api.integrations;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.dre.onpremise.connection.action.InvokeAction;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

    public static SDResourceBundle bnd = null;

    public JSONObject executeServiceAction(JSONObject metadata) throws Exception {

        // get the service and action details.
        Long actionID = metadata.getLong("actionID");
        JSONObject webhook_data = getServiceAction(actionID);

        JSONObject resultJson = new JSONObject();

        if (webhook_data == null) {
            resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
            return resultJson;
        }

        JSONObject fieldValues = metadata.getJSONObject("fieldValues");

        String module = webhook_data.optString("module");


        if (!module.isEmpty() && !module.equalsIgnoreCase(metadata.getString("module"))) {
            resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
            return resultJson;
        }
        fieldValues.put("module", module);

        JSONObject pre_payload = null;

        try {
            // LOGIC FOR PRE_DELUGE
            if (webhook_data.optJSONObject("pre_deluge") != null) {
                Long customFunctionID = webhook_data.getJSONObject("pre_deluge").getLong("id");
                pre_payload = CustomFunctionUtil.executeScript(customFunctionID, new JSONObject().put("metadata",new JSONObject().put("fieldValues",metadata.getJSONObject("fieldValues")).toString()));
                resultJson.put("pre_deluge", pre_payload);

                if ("success".equals(pre_payload.getString("result"))
                        && pre_payload.has("output")) {
                    if (pre_payload.getJSONObject("output").optJSONObject("fieldValues") != null) {
                        metadata.put("fieldValues", pre_payload.getJSONObject("output").getJSONObject("fieldValues"));
                    }
                    if (pre_payload.getJSONObject("output").optBoolean("skipWebhook", false)) {
                        return new JSONObject().put("pre_deulge", pre_payload);
                    }
                }
            }

            resultJson.put("response",executeAction(actionID, metadata.getJSONObject("fieldValues"), module, null, MDHThreadLocal.getUserId()));

            if (webhook_data.optJSONObject("post_deluge") != null) {
                Long customFunctionID = webhook_data.getJSONObject("post_deluge").getLong("id");

                JSONObject post_deluge = new JSONObject().put("metadata",new JSONObject().put("response",resultJson.get("response")).put("fieldValues",metadata.getJSONObject("fieldValues")).toString());

                post_deluge = CustomFunctionUtil.executeScript(customFunctionID, post_deluge);

                resultJson.put("post_deluge", post_deluge);

                if ("success".equals(post_deluge.getString("result"))
                        && post_deluge.has("output") && post_deluge.getJSONObject("output").has("message")) {
                    resultJson.getJSONObject("response").put("message", post_deluge.getJSONObject("output").getString("message"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
            return resultJson;
        } finally {
            /**
             * handling error cases for frontend
             */

            if (resultJson.has("response") && !resultJson.getJSONObject("response").has("message")) {
                resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.success"));
            }

            if (resultJson.has("response") && "InternalServerErrorInSDP".equals(resultJson.getJSONObject("response").optString("message"))) {
                resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
            }

            if (resultJson.has("response") && resultJson.getJSONObject("response").optLong("code") >= 400) {
                resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
            }
        }

        return resultJson;
    }

    public void updateTicketProperties(JSONObject fieldValues, JSONObject ticketProperties, String prefix) {
        if (fieldValues != null && !fieldValues.isEmpty()) {
            Iterator<String> itr = fieldValues.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                String fullKey = (prefix.isEmpty() ? "" : prefix + ".") + key;

                // if the value is a JSONObject that need to be stored/replace as text.
                if (fieldValues.get(key) instanceof JSONObject) {
                    if (key.startsWith("udf_pick_") || key.startsWith("udf_multiselect_")) {
                        JSONObject udfField = fieldValues.getJSONObject(key);
                        String nameValue = udfField.optString("name", null);
                        ticketProperties.put(fullKey, nameValue);
                    } else {
                        ticketProperties.put(fullKey, fieldValues.get(key).toString());
                        updateTicketProperties(fieldValues.getJSONObject(key), ticketProperties, fullKey);
                    }
				}
                // if the value is a JSONArray that need to be stored/replace as text.
                else if (fieldValues.get(key) instanceof JSONArray) {
                    JSONArray jsonArray = fieldValues.getJSONArray(key);
                    JSONArray updatedArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Object arrayElement = jsonArray.get(i);
                        if (arrayElement instanceof JSONObject) {
                            JSONObject jsonObject = (JSONObject) arrayElement;
                            if (jsonObject.has("name")) {
                                updatedArray.put(jsonObject.getString("name"));
                            } else {
                                updatedArray.put(jsonObject);
                            }
                        } else {
                            updatedArray.put(arrayElement.toString());
                        }
                    }
                    ticketProperties.put(fullKey, updatedArray.toString());
                }
                // any other value is stored as text.
                else {
                    ticketProperties.put(fullKey, fieldValues.get(key).toString());
                }
            }
        }
    }

    private void payloadHandling(JSONObject request_payload, HashMap connectionDetails) throws Exception {

        String type = request_payload.has("type") ? request_payload.get("type").toString() : "";
        String postData = request_payload.has("data") ? request_payload.get("data").toString() : "";

        if (type.equals("raw_json")) {
            connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
        }
        // pass the payload data as "content"
        connectionDetails.put("content", postData);
        Iterator<String> urlParamItr = null;

        // URI ENCODING FOR SPECIAL CHARS.
        if (type.equals("form_encode")) {
            String content = "";
            urlParamItr = request_payload.getJSONObject("data").keys();
            while (urlParamItr.hasNext()) {
                String key = urlParamItr.next();
                String value = request_payload.getJSONObject("data").get(key).toString();
                content += ("&" + key + "=" + URLEncoder.encode(value, "UTF-8"));
            }
            connectionDetails.put("content", content);
        }
    }

    public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID)
            throws Exception {
        return executeAction(actionID, fieldValues, module, moduleID, userID, null);
    }

    private JSONObject replacedJSONObject(JSONObject jsonObject, String key, JSONObject ticketProperties, String module,
                                          Long serviceID) {
        JSONObject currentJSONObject = jsonObject.optJSONObject(key, new JSONObject());
        return replacedString(currentJSONObject, ticketProperties, module, serviceID);
    }

    public void ProcessPayloadChanges(JSONObject apiConfig, JSONObject payload) {
        // payload has no changes.
        if (payload == null) {
            return;
        }

        JSONObject requestParam = apiConfig.optJSONObject("request_params");
        String url = requestParam.getString("url");

        // validate non-empty of main api request params
        if (!requestParam.isEmpty()) {
            if (payload.has("request_params") && payload.getJSONObject("request_params").has("http_method")) {
                String requestType = payload.getJSONObject("request_params").getString("http_method");
                requestParam.put("http_method", requestType);
            }
            if (payload.has("request_params") && payload.getJSONObject("request_params").has("url")) {
                url = payload.getJSONObject("request_params").getString("url");
                requestParam.put("url", url);
            }
        }

        // validate for changes in request_configs
        if (payload.has("request_configs")) {
            JSONObject payloadConfig = payload.getJSONObject("request_configs");
            // validate URL
            if (payloadConfig.has("url")) {
                url = replaceTemplateFields(url, payloadConfig.getJSONObject("url"));
                requestParam.put("url", url);
            }
        }
    }

    public JSONObject executeAction(Long actionID, JSONObject fieldValues, String module, Long moduleID, Long userID, JSONObject payload)
            throws Exception {
        // Log the initiation of the action execution
        logger.log(Level.FINE, "Executing action with ID {0}", new Object[]{actionID});

        JSONObject resultJson = new JSONObject();
        // Fetch the full action details (including API configuration)
        JSONObject actionDetails = new JSONObject(getFullActionDetails(actionID).toMap());
        Long serviceID = getServiceID(actionID);
        String serviceName = getIntegrationServiceName(serviceID);

        JSONObject apiConfig = actionDetails.getJSONObject("request_configs");
        ProcessPayloadChanges(apiConfig, payload);

        // Initialize variables for URL, HTTP method, and content
        String url, requestType;
        String requestDetails = null;
        JSONObject ticketProperties = new JSONObject();
        boolean isWebhook = serviceName.equals("webhooks");
        try {
            if (moduleID != null) {
                JSONObject serviceSpecificFields = getServiceSpecificFields(serviceID, "values");
                Iterator<String> iterator = serviceSpecificFields.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = serviceSpecificFields.getString(key);
                    ticketProperties.put(key.replace(key, "Service." + key), value);
                }
            }
            // Update ticket properties with the input fieldValues
            updateTicketProperties(fieldValues, ticketProperties, "");

            Map<String, JSONObject> jsonObjects = Stream.of("url_params", "auth_details", "request_headers", "request_params")
                    .collect(Collectors.toMap(key -> key, key -> replacedJSONObject(apiConfig, key, ticketProperties, module, serviceID)));

            // Extract the necessary configurations
            JSONObject request_params = jsonObjects.get("request_params");
            url = request_params.getString("url");
            JSONObject url_params = jsonObjects.get("url_params");
            JSONObject auth_details = jsonObjects.get("auth_details");
            JSONObject request_headers = jsonObjects.get("request_headers");

            // Process the URL if not a webhook
            if (!isWebhook) {
                url = replacedString(url, ticketProperties, module, serviceID);
            }
            requestType = request_params.has("http_method") ? request_params.getString("http_method") : "GET";

            // Build the URL query parameters.
            Iterator<String> urlParamItr = url_params.keys();
            int i = 0;
            String key, value;
            String urlPrams = "";
            while (urlParamItr.hasNext()) {
                key = urlParamItr.next();
                value = url_params.getString(key);
                if (i == 0) {
                    urlPrams += ("?" + key + "=" + URLEncoder.encode(value, "UTF-8"));
                } else {
                    urlPrams += ("&" + key + "=" + URLEncoder.encode(value, "UTF-8"));
                }
                i++;
            }

            HashMap connectionDetails = new HashMap();
            connectionDetails.put("url", url);
            connectionDetails.put("requestType", requestType);
            connectionDetails.put("headers", request_headers);

            // decide whether the connection needs HTTPS
            boolean isHttps = false;
            if (url.toLowerCase().startsWith("https:")) {
                isHttps = true;
            }

            if (requestType.equalsIgnoreCase("post") || requestType.equalsIgnoreCase("put") || requestType.equalsIgnoreCase("patch")) {
                if (payload != null && payload.has("content")) {
                    JSONObject curr_payload = apiConfig.optJSONObject("request_payload", new JSONObject());
                    if (!curr_payload.isEmpty()) {
                        curr_payload.put("data", payload.get("content"));
                    } else {
                        apiConfig.put("request_payload", new JSONObject().put("data", payload.get("content")));
                    }
                }

                JSONObject request_payload = replacedJSONObject(apiConfig, "request_payload", ticketProperties, module, serviceID);

                if (!request_payload.isEmpty()) {
                    payloadHandling(request_payload, connectionDetails);
                }
                if (isWebhook || "Send_SMS_API".equals(module)) {
                    url = url + urlPrams; // append the query parameters to the URL
                } else {
                    connectionDetails.put("service", serviceName);
                    // to handle non-webhook cases with content payload
                    if (!url_params.isEmpty()) {
                        //handling for using content and url params
                        String content = "";
                        if (connectionDetails.containsKey("content")) {
                            content = connectionDetails.get("content") != null ? connectionDetails.get("content").toString() : "";
                        }

                        if (content.isEmpty() || content.equals("{}")) {
                            urlPrams = "";

                            urlParamItr = url_params.keys();
                            while (urlParamItr.hasNext()) {
                                key = urlParamItr.next().toString();
                                value = url_params.getString(key);
                                urlPrams += key + "=" + value + "&";
                            }
                            urlPrams = urlPrams.substring(0, urlPrams.length() - 1);
                            connectionDetails.put("content", urlPrams);
                        }

                        if (request_headers.has("contentType")) {
                            connectionDetails.put("Content-Type", request_headers.getString("contentType"));
                        }
                    } else if (serviceName.equals("whatsapp")) {
                        connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                    }
                }
                if (fieldValues != null && fieldValues.optBoolean("is_override", false)) {
                    connectionDetails.put("content", fieldValues.toString());
                    connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                }
            }

            String sms[] = {"Clickatell", "BulkSMS", "Custom", "Clickatell_Platform"};
            if ((isWebhook || Arrays.asList(sms).contains(serviceName)) && !urlPrams.isEmpty() && !url.contains("?")) {
                url += urlPrams; // append the query parameters to the URL
            }

            connectionDetails.put("url", url);
            requestDetails = connectionDetails.toString();

            // Authorization based on auth type
            String authMechanism = auth_details.getString("auth_mechanism");
            if (authMechanism.equalsIgnoreCase("Basic")) {
                String userName = auth_details.getString("username");
                String passWord = auth_details.getString("password");
                String userpassword = userName + ":" + passWord;
                String encodedAuthorization = Base64.getEncoder().encodeToString(userpassword.getBytes());
                String authorizationData = "Basic " + encodedAuthorization;
                connectionDetails.put("authorization", authorizationData);
            } else if (authMechanism.equalsIgnoreCase("Zoho-oauthtoken")) {
                String accessToken = auth_details.getString("accessToken");
                String authorizationData = "Zoho-oauthtoken " + accessToken;
                connectionDetails.put("authorization", authorizationData);
            } else if (!authMechanism.equalsIgnoreCase("connection")) {
                logger.log(Level.FINE, "Auth mechanism other than 'Basic', 'Connection' and 'Zoho-oauthtoken' yet to be handled");
            }

            if (url.startsWith("/")) {
                logger.log(Level.FINE, "url.startsWith('/') yet to be handled");
                throw new Exception("url.startsWith('/') yet to be handled");
            }

            boolean isPatch = "PATCH".equalsIgnoreCase((String) connectionDetails.get("requestType"));
            try {
                if (authMechanism.equalsIgnoreCase("connection")) {
                    Map<String, Object> response = new HashMap<>();
                    try {
                        String type = apiConfig.optJSONObject("request_payload", new JSONObject())
                                .optString("type", "raw_json");
                        switch (type) {
                            case "raw_json":
                            case "raw":
                                ((JSONObject) connectionDetails
                                        .get("headers"))
                                        .put("Content-Type", "application/json");
                                break;
                            case "form_encode":
                                ((JSONObject) connectionDetails
                                        .get("headers"))
                                        .put("Content-Type", "application/x-www-form-urlencoded");
                                break;
                        }
                        Map<String, String> headers = ((JSONObject) connectionDetails.get("headers")).toMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));
                        Long connectionID = actionDetails.getLong("connectionID");
                        String linkname = ConnectionOnpremiseUtil.getConnectionLinkName(connectionID);
                        response = InvokeAction.executeInvokeURL(linkname, (String) connectionDetails.get("url"), (String) connectionDetails.get("requestType"), headers, new HashMap<>(), (String) connectionDetails.get("content"), false, false, null);
                        resultJson.put("data", response.get("responseText"));
                        resultJson.put("code", response.get("responseCode"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        String msg = e.getMessage();
                        resultJson.put("message", msg);
                        resultJson.put("data", new JSONObject().put("message", msg));
                        resultJson.put("error", e.getMessage());
                        resultJson.put("code", 214);
                    }
                } else if (isPatch) {
                    CloseableHttpResponse httpResponse = CommonUtil.getInstance().getResponseAsHttpConnection(connectionDetails, isHttps);
                    try {
                        int responseCode = httpResponse.getStatusLine().getStatusCode();
                        String responseMessage = httpResponse.getStatusLine().getReasonPhrase();
                        HttpEntity entity = httpResponse.getEntity();
                        String responseData = EntityUtils.toString(entity);
                        Header contentEncoding = entity.getContentEncoding();
                        String encoding = contentEncoding != null ? contentEncoding.getValue() : null;
                        processResponseData(resultJson, responseData, responseCode, responseMessage, entity.getContentType(), encoding);
                        EntityUtils.consume(entity);
                    } finally {
                        httpResponse.close();
                    }
                } else {
                    HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, isHttps);
                    try {
                        String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
                        String responseMessage = connection.getResponseMessage();
                        int responseCode = connection.getResponseCode();
                        String contentEncodingType = connection.getContentEncoding();
                        String contentType = connection.getContentType();
                        processResponseData(resultJson, responseData, responseCode, responseMessage, new Header() {
                            @Override
                            public String getName() {
                                return "Content-Type";
                            }

                            @Override
                            public String getValue() {
                                return contentType;
                            }

                            @Override
                            public HeaderElement[] getElements() {
                                return new HeaderElement[0];
                            }
                        }, contentEncodingType);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            if ((getActionName(actionID).equals("Get Available credits")
                    || getActionName(actionID).equals("send_sms"))
                    && getServiceDetails(getServiceID(actionID)).getString("name").equalsIgnoreCase("Site24x7")
                    && resultJson.getJSONObject("data").has("error_code")
                    && (resultJson.getJSONObject("data").getInt("error_code") == 1120
                    || resultJson.getJSONObject("data").getInt("error_code") == 1102)) {
                JSONObject responseJSON = executeAction(getActionID("getAccessToken", getServiceID(actionID)), null, null,
                        null, userID);
                if (responseJSON.has("data") && responseJSON.getJSONObject("data").has("access_token")) {
                    String accessToken = responseJSON.getJSONObject("data").getString("access_token");
                    Long getCreditID = getActionID("Get Available credits", serviceID);
                    JSONObject getCredit = actionDetails.getJSONObject("request_configs");
                    JSONObject authDetails = getCredit.getJSONObject("auth_details");
                    authDetails.put("accessToken", accessToken);
                    getCredit.put("auth_details", authDetails);
                    getCredit.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
                    getCredit.remove("url_params");
                    getCredit.remove("request_params");
                    getCredit.remove("request_headers");
                    getCredit.remove("response_format");
                    getCredit.remove("request_payload");
                    saveServiceActionReqConfigDetails(getCreditID, getCredit);
                    Long sendSMSID = getActionID("send_sms", serviceID);
                    JSONObject sendSMS = actionDetails.getJSONObject("request_configs");
                    sendSMS.put("auth_details", authDetails);
                    sendSMS.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));
                    sendSMS.remove("url_params");
                    sendSMS.remove("request_params");
                    sendSMS.remove("request_headers");
                    sendSMS.remove("response_format");
                    sendSMS.remove("request_payload");
                    saveServiceActionReqConfigDetails(sendSMSID, sendSMS);
                    resultJson = executeAction(actionID, fieldValues, module, moduleID, userID);
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while executing action with ID [{0}] : {1}",
                    new Object[]{actionID, e.getMessage()});
            resultJson.put("message", "InternalServerErrorInSDP");
            e.printStackTrace();
        }

        JSONObject userAudit = new JSONObject();
        userAudit.put("action","execute");
        userAudit.put("module","app_service_action");
        userAudit.put("module_id",actionID);
        userAudit.put("userId",userID);

        try {
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while adding user audit logs from action Execution : {0}",e.getMessage());
        }

        return resultJson;
    }

}
