/*
 * Stand-in for the AI platform: its AI vendors (services reached over HTTP), their models and configuration, the use
 * cases (approval, reopen and template prediction, reply assistance, summaries, …) a vendor is set up for, and the
 * usage it records. The platform is outside code; this stand-in keeps what it is given in the program's tables
 * (PlatformAI_Vendor, PlatformAI_Configuration, PlatformAI_Models, PlatformAI_Usecases, PlatformAI_UsageStats): a use
 * case is on when it has an enabled vendor. A question goes to its vendor's API_ENDPOINT (a setting, pointed at this
 * machine) as a chat completion ({"model", "messages"} in, choices[0].message.content and usage.total_tokens out); a
 * vendor without an endpoint, or whose service fails, answers "failure" with why. Nothing is answered here.
 */
package com.calvodex.servicedesk.platformai;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.platformai.prompt.PromptManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformAIUtil {

    private static final Logger LOGGER = Logger.getLogger(PlatformAIUtil.class.getName());

    private static List<Row> rows(String table, Criteria criteria) throws Exception {
        List<Row> rows = new ArrayList<>();
        DataObject dataObject = DataAccess.get(table, criteria);
        for (Iterator it = dataObject.getRows(table); it.hasNext();) {
            rows.add((Row) it.next());
        }
        return rows;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static JSONObject vendorJSON(Row row) {
        return row == null ? null : new JSONObject().put("id", row.get("ID")).put("name", row.get("NAME"))
                .put("is_enabled", Boolean.TRUE.equals(row.get("IS_ENABLED")));
    }

    /** The use cases that have an enabled vendor, by internal name: "platform_ai_usecase_id", "platform_ai_vendor_id", "scope". */
    public static JSONObject getAIUseCaseDetails() {
        JSONObject details = new JSONObject();
        try {
            for (Row useCase : rows("PlatformAI_Usecases", new Criteria(Column.getColumn("PlatformAI_Usecases", "VENDOR_ID"), null, QueryConstants.NOT_EQUAL))) {
                JSONObject vendor = getAIVendor((Long) useCase.get("VENDOR_ID"));
                if (vendor != null && vendor.getBoolean("is_enabled")) {
                    details.put((String) useCase.get("INTERNAL_NAME"), new JSONObject().put("platform_ai_usecase_id", useCase.get("ID"))
                            .put("platform_ai_vendor_id", useCase.get("VENDOR_ID")).put("scope", useCase.get("SCOPE")));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the AI use cases", e);
        }
        return details;
    }

    public static boolean isUseCaseEnabled(String useCase) {
        return getAIUseCaseDetails().has(useCase);
    }

    /** One enabled use case's details (above); null when it has no enabled vendor. */
    public static JSONObject getAIUseCaseDetails(String useCaseName) {
        return getAIUseCaseDetails().optJSONObject(useCaseName);
    }

    /** A vendor by id or by name ("Chat GPT", "Azure OpenAI"): its id, name and is_enabled; null when there is none. */
    public static JSONObject getAIVendor(Long vendorId) {
        return vendor(eq("PlatformAI_Vendor", "ID", vendorId));
    }

    public static JSONObject getAIVendor(String vendorName) {
        return vendor(eq("PlatformAI_Vendor", "NAME", vendorName));
    }

    private static JSONObject vendor(Criteria criteria) {
        try {
            List<Row> found = rows("PlatformAI_Vendor", criteria);
            return found.isEmpty() ? null : vendorJSON(found.get(0));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the AI vendors", e);
            return null;
        }
    }

    /** Turns off the AI agents' use cases (scope "internal"): they lose their vendor. */
    public static void disableAgentUseCases() {
        try {
            DataObject agentUseCases = DataAccess.get("PlatformAI_Usecases", eq("PlatformAI_Usecases", "SCOPE", "internal"));
            for (Iterator it = agentUseCases.getRows("PlatformAI_Usecases"); it.hasNext();) {
                Row row = (Row) it.next();
                row.set("VENDOR_ID", null);
                agentUseCases.updateRow(row);
            }
            DataAccess.update(agentUseCases);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while turning off the AI agents' use cases", e);
        }
    }

    /** Puts the use case's name, id and vendor ("platform_ai_vendor_id") into the question to ask. */
    public static void setUseCaseDetails(String useCase, JSONObject inputObject) {
        JSONObject details = getAIUseCaseDetails(useCase);
        inputObject.put("usecase", useCase);
        if (details != null) {
            inputObject.put("platform_ai_usecase_id", details.get("platform_ai_usecase_id"));
            inputObject.put("platform_ai_vendor_id", details.get("platform_ai_vendor_id"));
        }
    }

    public static PromptManager getPromptManager() throws Exception {
        return PromptManager.getInstance();
    }

    private static JSONObject answer(String status, String response) {
        return new JSONObject().put("status", status).put("response", response);
    }

    /**
     * Asks the use case's vendor: the prompt ("customPrompt") and guardrails as the system message, the chat history, then
     * the question ("chat"). Answers {"status": "success"|"failure", "response": the vendor's answer or why it failed};
     * a success records its tokens in PlatformAI_UsageStats.
     */
    public static JSONObject askPlatformAI(JSONObject input) {
        try {
            Long vendorId = input.getLong("platform_ai_vendor_id");
            JSONObject vendor = getAIVendor(vendorId);
            List<Row> configuration = rows("PlatformAI_Configuration", eq("PlatformAI_Configuration", "VENDOR_ID", vendorId));
            String endpoint = configuration.isEmpty() ? null : (String) configuration.get(0).get("API_ENDPOINT");
            if (vendor == null || endpoint == null || endpoint.isEmpty()) {
                return answer("failure", "The AI vendor " + (vendor == null ? vendorId : vendor.getString("name")) + " is not configured");
            }
            JSONArray messages = new JSONArray();
            JSONArray history = input.optJSONArray("chat_history");
            String system = String.join("\n\n", input.optString("customPrompt"), input.optString("guardrails")).trim();
            boolean historyHasSystem = history != null && !history.isEmpty() && "system".equals(history.getJSONObject(0).optString("role"));
            if (!system.isEmpty() && !historyHasSystem) {
                messages.put(new JSONObject().put("role", "system").put("content", system));
            }
            if (history != null) {
                messages.putAll(history);
            }
            messages.put(new JSONObject().put("role", "user").put("content", input.optString("chat")));
            JSONObject body = new JSONObject().put("messages", messages);
            JSONObject model = getCurrentModel(vendor.getString("name"));
            if (model != null) {
                body.put("model", model.get("api_name"));
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint)).timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            Object apiKey = configuration.get(0).get("API_KEY");
            if (apiKey != null) {
                request.header("Authorization", "Bearer " + apiKey);
            }
            HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                return answer("failure", "The AI vendor " + vendor.getString("name") + " answered " + response.statusCode() + ": " + response.body());
            }
            JSONObject result = new JSONObject(response.body());
            String content = result.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
            Row usage = new Row("PlatformAI_UsageStats");
            usage.set("USER_ID", input.opt("user_id"));
            usage.set("VENDOR_ID", vendorId);
            usage.set("USECASE_ID", input.opt("platform_ai_usecase_id"));
            usage.set("TOTAL_TOKENS", result.has("usage") ? result.getJSONObject("usage").optLong("total_tokens") : 0L);
            usage.set("COMPLETED_TIME", System.currentTimeMillis());
            DataObject usageDO = new WritableDataObject();
            usageDO.addRow(usage);
            DataAccess.add(usageDO);
            return answer("success", content);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while asking the AI vendor", e);
            return answer("failure", String.valueOf(e.getMessage()));
        }
    }

    /** The name of the vendor that answers for the use case; "" when it has none. */
    public static String getPoweredBy(String useCase) throws Exception {
        JSONObject details = getAIUseCaseDetails(useCase);
        JSONObject vendor = details == null ? null : getAIVendor(details.getLong("platform_ai_vendor_id"));
        return vendor == null ? "" : vendor.getString("name");
    }

    /** The platform's settings (limits and language of summaries): GlobalConfig's category PlatformAI. */
    public static JSONObject getPlatformAIProperties() {
        return new AeSdpBridgeImpl().getPlatformAIProperties();
    }

    /** The Azure OpenAI client's endpoint: this stand-in keeps no properties file, its client reads the vendor's configuration row. */
    public static void updateAzureOpenAIEndpoint(String apiEndpoint) {
        LOGGER.log(Level.INFO, "The Azure OpenAI endpoint is its configuration row''s: {0}", apiEndpoint);
    }

    /** The vendor's configuration: its endpoint and key (the key hidden when asked). */
    public static JSONObject getAIVendorConfiguration(Long vendorId, boolean hideKey) throws Exception {
        JSONObject configuration = new JSONObject();
        List<Row> found = rows("PlatformAI_Configuration", eq("PlatformAI_Configuration", "VENDOR_ID", vendorId));
        if (!found.isEmpty()) {
            Object key = found.get(0).get("API_KEY");
            configuration.put("api_endpoint", found.get(0).get("API_ENDPOINT"));
            configuration.put("api_key", key == null ? JSONObject.NULL : hideKey ? "********" : key);
        }
        return configuration;
    }

    private static JSONObject useCaseJSON(Row useCase) throws Exception {
        Long vendorId = (Long) useCase.get("VENDOR_ID");
        JSONObject vendor = vendorId == null ? null : getAIVendor(vendorId);
        return new JSONObject().put("id", useCase.get("ID")).put("internal_name", useCase.get("INTERNAL_NAME"))
                .put("name", getUseCaseDisplayValue((String) useCase.get("INTERNAL_NAME"), SDResourceBundle.getDefaultLocaleResourceBundle()))
                .put("scope", useCase.get("SCOPE"))
                .put("vendor_id", vendor == null ? JSONObject.NULL : new JSONObject().put("id", vendorId).put("name", vendor.get("name")));
    }

    /** Every use case, with its vendor (null when it has none) and scope. */
    public static JSONArray getAIUseCases(Long userId) throws Exception {
        JSONArray useCases = new JSONArray();
        for (Row useCase : rows("PlatformAI_Usecases", null)) {
            useCases.put(useCaseJSON(useCase));
        }
        return useCases;
    }

    /** Adds the use cases of those ids to the list, as getAIUseCases gives them. */
    public static void populateAIUseCaseDetails(Long userId, List<Long> useCaseIds, JSONArray list) throws Exception {
        if (useCaseIds.isEmpty()) {
            return;
        }
        for (Row useCase : rows("PlatformAI_Usecases", new Criteria(Column.getColumn("PlatformAI_Usecases", "ID"), useCaseIds.toArray(), QueryConstants.IN))) {
            list.put(useCaseJSON(useCase));
        }
    }

    private static JSONObject modelJSON(Row model) {
        return new JSONObject().put("id", model.get("ID")).put("name", model.get("MODEL_NAME")).put("api_name", model.get("API_NAME"))
                .put("is_current", Boolean.TRUE.equals(model.get("IS_CURRENT")));
    }

    /** The vendor's models. */
    public static JSONArray getAIModels(String vendorName) throws Exception {
        JSONArray models = new JSONArray();
        JSONObject vendor = getAIVendor(vendorName);
        if (vendor != null) {
            for (Row model : rows("PlatformAI_Models", eq("PlatformAI_Models", "VENDOR_ID", vendor.getLong("id")))) {
                models.put(modelJSON(model));
            }
        }
        return models;
    }

    /** The vendor's model in use; null when none is marked current. */
    public static JSONObject getCurrentModel(String vendorName) throws Exception {
        JSONArray models = getAIModels(vendorName);
        for (int i = 0; i < models.length(); i++) {
            if (models.getJSONObject(i).getBoolean("is_current")) {
                return models.getJSONObject(i);
            }
        }
        return null;
    }

    /** The use case's display name (DISPLAY_NAME, a message key or a plain name) in the bundle's language; its internal name when it has none. */
    public static String getUseCaseDisplayValue(String internalName, SDResourceBundle bundle) throws Exception {
        List<Row> found = rows("PlatformAI_Usecases", eq("PlatformAI_Usecases", "INTERNAL_NAME", internalName));
        Object displayName = found.isEmpty() ? null : found.get(0).get("DISPLAY_NAME");
        return displayName == null ? internalName : bundle.getString((String) displayName);
    }
}
