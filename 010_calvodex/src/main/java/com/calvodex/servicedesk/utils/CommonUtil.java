package com.calvodex.servicedesk.utils;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/** Common helpers: numbers as text, XML files, and the scripts that external actions run. */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** The number without an exponent or trailing zeros, e.g. 1.5E3 as "1500". */
    public static String getDoubleAsString(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * The number as the settings say costs are shown; the settings keep no decimal places for them, so as
     * getDoubleAsString gives it (no exponent or trailing zeros).
     */
    public static String getDoubleAsStringBasedOnGlobalConfig(Double value) {
        return getDoubleAsString(value);
    }

    /** The number rounded to the given decimal places. */
    public static String getDoubleAsString(Double value, int precision) {
        return value == null ? null : BigDecimal.valueOf(value).setScale(precision, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** The XML file, parsed, with no external entities read. */
    public Document getXmlDocument(String path) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new File(path));
    }

    private File executorFile(String scriptName) {
        File folder = new File(SDDataManager.getInstance().getRootDir(), "integration" + File.separator + "custom_scripts");
        File file = new File(folder, scriptName == null ? "" : scriptName);
        return file.getParentFile() != null && file.getParentFile().equals(folder) ? file : null;
    }

    /** Whether the script is in the folder of external actions' scripts (integration/custom_scripts). */
    public boolean isExecutorFileExist(String scriptName) {
        File file = executorFile(scriptName);
        return file != null && file.isFile();
    }

    /** Whether a custom schedule may run the script: a file of the scripts' folder. */
    public boolean isValidExecutorFile(String scriptName) {
        return isExecutorFileExist(scriptName);
    }

    /** The command in the script's file. */
    public String getExecutorFileContent(String scriptName) throws Exception {
        return new String(Files.readAllBytes(executorFile(scriptName).toPath()), StandardCharsets.UTF_8).trim();
    }

    /** The text of the file (UTF-8). */
    public String readFile(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** The JSON object that the file holds. */
    public JSONObject readJSONFile(String path) throws Exception {
        return new JSONObject(readFile(path));
    }

    /** The JSON array that the file holds. */
    public JSONArray readJSONArrayFile(String path) throws Exception {
        return new JSONArray(readFile(path));
    }

    /** Writes the text to the file (UTF-8), creating the folder it goes in first. */
    public void writeFile(String path, String content, String folder) throws Exception {
        Files.createDirectories(new File(folder).toPath());
        Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The first element of the document named so (its tag name), null for none. */
    public org.w3c.dom.Node findElement(Document document, String name) {
        org.w3c.dom.NodeList nodes = document.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0);
    }

    /** The element as JSON: its name as the key, its attributes and children as members (a repeated child as an array). */
    public JSONObject convertXmlNodeToJsonObject(org.w3c.dom.Node node) throws Exception {
        javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        java.io.StringWriter xml = new java.io.StringWriter();
        transformer.transform(new javax.xml.transform.dom.DOMSource(node), new javax.xml.transform.stream.StreamResult(xml));
        return org.json.XML.toJSONObject(xml.toString());
    }

    /**
     * The request of the connection details sent over HTTP(S): its url, requestType (GET when none), headers
     * (a JSON object), Content-Type, authorization (or accessToken, as an OAuth header) and content (the body).
     */
    public java.net.HttpURLConnection getResponseAsConnection(java.util.HashMap connectionDetails, boolean isHttps) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL((String) connectionDetails.get("url")).openConnection();
        String requestType = connectionDetails.get("requestType") == null ? "GET" : connectionDetails.get("requestType").toString().toUpperCase();
        connection.setRequestMethod(requestType);
        for (java.util.Map.Entry<String, String> header : requestHeaders(connectionDetails).entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        Object content = connectionDetails.get("content");
        if (content != null && !content.toString().isEmpty() && !"GET".equals(requestType)) {
            connection.setDoOutput(true);
            try (java.io.OutputStream out = connection.getOutputStream()) {
                out.write(content.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /** The body of the connection's response (its error body for a code of 400 or more), as text. */
    public String getResponseFromConnection(java.net.HttpURLConnection connection) throws Exception {
        java.io.InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try (java.io.InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The body of the response to the connection details' request (as getResponseAsConnection sends it). */
    public Object getResponseObject(java.util.HashMap connectionDetails) throws Exception {
        java.net.HttpURLConnection connection = getResponseAsConnection(connectionDetails, Boolean.TRUE.equals(connectionDetails.get("ishttps")));
        try {
            return getResponseFromConnection(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The response to the connection details' request sent through the HTTP client, for the methods that
     * HttpURLConnection does not send (PATCH).
     */
    public org.apache.http.client.methods.CloseableHttpResponse getResponseAsHttpConnection(java.util.HashMap connectionDetails, boolean isHttps) throws Exception {
        String requestType = connectionDetails.get("requestType") == null ? "GET" : connectionDetails.get("requestType").toString().toUpperCase();
        org.apache.http.client.methods.RequestBuilder request = org.apache.http.client.methods.RequestBuilder.create(requestType).setUri((String) connectionDetails.get("url"));
        for (java.util.Map.Entry<String, String> header : requestHeaders(connectionDetails).entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        Object content = connectionDetails.get("content");
        if (content != null && !content.toString().isEmpty()) {
            request.setEntity(new org.apache.http.entity.StringEntity(content.toString(), StandardCharsets.UTF_8));
        }
        return org.apache.http.impl.client.HttpClients.createDefault().execute(request.build());
    }

    /** The body of the response to the request sent through the HTTP client (as getResponseAsHttpConnection sends it). */
    public Object getResponse(java.util.HashMap connectionDetails) throws Exception {
        try (org.apache.http.client.methods.CloseableHttpResponse response = getResponseAsHttpConnection(connectionDetails, Boolean.TRUE.equals(connectionDetails.get("ishttps")))) {
            return response.getEntity() == null ? "" : org.apache.http.util.EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    private static java.util.Map<String, String> requestHeaders(java.util.HashMap connectionDetails) {
        java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();
        Object given = connectionDetails.get("headers");
        if (given instanceof JSONObject) {
            for (String name : ((JSONObject) given).keySet()) {
                headers.put(name, String.valueOf(((JSONObject) given).get(name)));
            }
        } else if (given instanceof java.util.Map) {
            for (Object o : ((java.util.Map) given).entrySet()) {
                java.util.Map.Entry entry = (java.util.Map.Entry) o;
                headers.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        if (connectionDetails.get("Content-Type") != null) {
            headers.put("Content-Type", connectionDetails.get("Content-Type").toString());
        }
        if (connectionDetails.get("authorization") != null) {
            headers.put("Authorization", connectionDetails.get("authorization").toString());
        } else if (connectionDetails.get("accessToken") != null) {
            headers.put("Authorization", "Zoho-oauthtoken " + connectionDetails.get("accessToken"));
        }
        return headers;
    }

    /**
     * Whether the sub entity (the field of the module, e.g. a module's comments) has the setting on in its
     * configuration (SDConfigurationUtil.getSubEntityConfigurations); false for a module or field that has none.
     */
    public Boolean isConfigSupported(String config, String entityName, String fieldName) throws Exception {
        if (com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(entityName) == null) {
            return false;
        }
        JSONObject configurations = SDConfigurationUtil.getSubEntityConfigurations(entityName, fieldName);
        return configurations != null && configurations.optBoolean(config, false);
    }

    /**
     * Whether the sub entity's configuration has the setting on under its section (e.g. "fields" or
     * "operations"); false for a module, field or section that has none.
     */
    public Boolean isConfigSupported(String config, String section, String entityName, String fieldName) throws Exception {
        if (com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(entityName) == null) {
            return false;
        }
        JSONObject configurations = SDConfigurationUtil.getSubEntityConfigurations(entityName, fieldName);
        JSONObject sectionConfig = configurations == null ? null : configurations.optJSONObject(section);
        return sectionConfig != null && sectionConfig.optBoolean(config, false);
    }

    /** This server's web address with its protocol, that links in mails and notifications start with. */
    public String getBaseServerURL() {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
    }

    /** The name a user is shown by. */
    public String getDispUserName(Long userId) throws Exception {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserName(userId);
    }

    /** The name a group (queue) is shown by. */
    public String getDispGroupName(Long groupId) throws Exception {
        return com.adventnet.servicedesk.util.QueueUtil.getInstance().getQueueName(groupId);
    }

    /**
     * The criteria as the sub entity's configuration narrows them (its rule criteria under configKey, e.g. the
     * users a comment may mention, on the referred entity's fields); the criteria as they are without one.
     */
    public com.adventnet.ds.query.Criteria getCriteriaFromConfig(String configKey, String entityName, String fieldName, com.calvodex.sdpod.v3api.entity.Entity referEntity, com.adventnet.ds.query.Criteria criteria,
            com.calvodex.sdpod.v3api.APIRequest apiRequest, boolean isCustomModule, java.util.ArrayList<com.adventnet.ds.query.Join> joins) throws Exception {
        JSONObject configurations = com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getModuleDetails(entityName) == null ? null : SDConfigurationUtil.getSubEntityConfigurations(entityName, fieldName);
        JSONArray configCriteria = configurations == null ? null : configurations.optJSONArray(configKey);
        com.adventnet.ds.query.Criteria configured = configCriteria == null ? null : com.calvodex.sdpod.v3api.CriteriaBuilder.getInstance().getCriteria(configCriteria, referEntity);
        return configured == null ? criteria : criteria == null ? configured : criteria.and(configured);
    }

    /** The ids of the users that the list at the path (e.g. a field's allowed values, ".../mentions") gives for the list info. */
    public java.util.List<Long> getUserList(String entityName, String path, JSONObject listInfo) throws Exception {
        JSONObject result = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeListAPICall(entityName, listInfo, path, com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId(), true, false)
                .er.getResultJSON(com.calvodex.sdpod.v3api.EntityOperation.GET);
        JSONArray users = result.optJSONArray(path.substring(path.lastIndexOf('/') + 1));
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (int i = 0; users != null && i < users.length(); i++) {
            ids.add(users.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    /** A flag kept as a Boolean or as its text: true only for TRUE or "true" (any case); null is false. */
    public static boolean getBooleanValue(Object value) {
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /** Writes the text to the file (UTF-8), creating its folder first. */
    public void writeFile(String path, String content) throws Exception {
        writeFile(path, content, new File(path).getAbsoluteFile().getParent());
    }

    /** Deletes the file, or the folder once it is empty; false when nothing was deleted. */
    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** A length of time in milliseconds as whole hours and the minutes left: {"hours": 2, "minutes": 30}; the format is unused. */
    public JSONObject getHrs_MinsAsJsonFromMillis(Long millis, String format) throws Exception {
        long minutes = millis == null ? 0L : millis / 60000L;
        return new JSONObject().put("hours", minutes / 60L).put("minutes", minutes % 60L);
    }

    /** Whether the signed-in user may see costs per hour (his technician record's ALLOWEDTOVIEWCOST). */
    public boolean isAllowedToViewCostPerHour() throws Exception {
        Long userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId();
        return userId != null && com.calvodex.sdpod.v3api.utils.UserAPIUtil.getInstance().isTechAllowedToViewCost(userId);
    }

    /** A point in time as the signed-in user reads dates (his format and time zone); null for none. */
    public String getDispTimeFromLong(Long time) throws Exception {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getTimeAsString(time, null);
    }

    /** Whether the folder holds a file of the name. */
    public boolean isFileExist(String fileName, String folder) {
        return new java.io.File(folder, fileName).isFile();
    }
}
