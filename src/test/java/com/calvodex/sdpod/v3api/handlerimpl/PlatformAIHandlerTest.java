/*
 * Tests the AI platform's three entities by calling them as the program does, through SDPAPIUtil's
 * convenience operation as user 1. The tests seed their state with plain SQL through sql(). The
 * class's own sql() is also used by ModuleRelationshipHandlerTest for its setup and checks. Each
 * test enables vendors or adds rows as it needs, and reset() undoes all of that after every test,
 * so no test depends on the order the tests run in.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The AI platform's entities (platform_ai, platform_ai_vendor, platform_ai_usage_statistics: PlatformAIHandler), called as the program calls them. */
@Tag("own-database")
class PlatformAIHandlerTest {

    /**
     * Vendor keys read once at startup and used both to enable a vendor and to attribute usage
     * rows to it.
     */
    private static long chatGpt;
    private static long azure;

    @BeforeAll
    static void start() throws Exception {
        // The database must be chosen before the entity metadata is loaded and RelationalAPI is
        // initialized, because both work against it.
        com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:platformai;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        Entity.initialize("target/test-classes/v3api", false, false);
        RelationalAPI.init();
        // The vendor rows must already exist: if a name matches no row, sql() returns null and
        // unboxing it into the long field throws NullPointerException.
        chatGpt = (Long) sql("SELECT ID FROM PlatformAI_Vendor WHERE NAME = ?", "Chat GPT");
        azure = (Long) sql("SELECT ID FROM PlatformAI_Vendor WHERE NAME = ?", "Azure OpenAI");
    }

    /**
     * Returns every piece of state the tests change to its starting point: no vendor is enabled,
     * no use case is assigned, and there are no configurations, no usage rows and no flag hiding
     * the integrations.
     */
    @AfterEach
    void reset() throws Exception {
        sql("UPDATE PlatformAI_Vendor SET IS_ENABLED = FALSE");
        sql("UPDATE PlatformAI_Usecases SET VENDOR_ID = NULL");
        sql("DELETE FROM PlatformAI_Configuration");
        sql("DELETE FROM PlatformAI_UsageStats");
        sql("DELETE FROM GlobalConfig WHERE PARAMETER = ?", "Hide_ChatGPT_Integrations");
    }

    /** Runs the statement; a query's first value (null for an update or no row). */
    static Object sql(String statement, Object... values) throws Exception {
        // Parameters are bound by position from 1, in the order given, so the placeholders and the
        // values must match one for one.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            // execute() returns false when the statement produces an update count, as UPDATE,
            // INSERT and DELETE do, so those return null.
            if (!ps.execute()) {
                return null;
            }
            try (ResultSet rs = ps.getResultSet()) {
                // Only the first column of the first row is read. Callers that compare the result
                // with a boxed literal, such as 0L, pass only if the driver returns that Java
                // type.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static JSONObject call(String entity, String operation, JSONObject input, boolean fromClient) throws Exception {
        // Runs the named operation with user 1. fromClient is passed through so a test can compare
        // the program's own call with a client's call of the same operation.
        APIRequest request = SDPAPIUtil.invokeConvenienceOperation(entity, null, null, EntityOperation.GET, input, 1L, operation, null, false, false, false, fromClient, null, false);
        // When the operation produces a nested result, that result's response is read, and
        // otherwise the request's own response is read.
        return (request.result != null ? request.result.er : request.er).getResultJSON(EntityOperation.GET);
    }

    private static JSONObject firstMessage(JSONObject response) {
        // Throws JSONException if the response has no messages, so it suits only answers that are
        // expected to carry one.
        return response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
    }

    /**
     * Enabling takes two writes: the vendor's flag and the use case's assignment to that vendor.
     * reset() clears both.
     */
    private static void enable(long vendorId, String useCase) throws Exception {
        sql("UPDATE PlatformAI_Vendor SET IS_ENABLED = TRUE WHERE ID = ?", vendorId);
        sql("UPDATE PlatformAI_Usecases SET VENDOR_ID = ? WHERE INTERNAL_NAME = ?", vendorId, useCase);
    }

    /** A use case asked of the AI (ZiaBotUtil's call) stays behind the licence: no help desk of the program is licensed. */
    @Test
    void askingTheAIIsBehindTheLicence() throws Exception {
        enable(chatGpt, "template_prediction");
        JSONObject input = new JSONObject().put("platform_ai", new JSONObject().put("query", "Subject: printer jam").put("customPrompt", "Pick one"));
        // The call is the program's own, not a client's, yet it is still refused. No usage row may
        // be written for a refused ask.
        JSONObject refused = call("platform_ai", "template_prediction", input, false);
        assertEquals("failed", refused.getJSONObject("response_status").getString("status"), refused.toString());
        assertEquals(7001, firstMessage(refused).getInt("status_code"), refused.toString());
        assertEquals(0L, sql("SELECT COUNT(*) FROM PlatformAI_UsageStats"));
    }

    /**
     * A vendor's configurations, which a client may still read: an enabled vendor's endpoint with its key hidden; a
     * disabled one's empty, with the use cases shown unassigned and a warning while the other vendor is enabled.
     */
    @Test
    void aVendorsConfigurationsShowItsSetupOrWarnOfTheOtherVendor() throws Exception {
        enable(chatGpt, "reply_assistance");
        // Gives the enabled vendor a stored endpoint and key, so the next checks can show that the
        // endpoint is returned and the key is not.
        sql("INSERT INTO PlatformAI_Configuration (VENDOR_ID, API_ENDPOINT, API_KEY) VALUES (?, ?, ?)", chatGpt, "http://localhost:1/v1/chat", "sk-secret");
        JSONObject enabled = call("platform_ai_vendor", "get_configurations", byName("Chat GPT"), true).getJSONObject("platform_ai_vendor");
        assertTrue(enabled.getBoolean("is_enabled"), enabled.toString());
        assertEquals("http://localhost:1/v1/chat", enabled.getJSONObject("platform_ai_configuration").getString("api_endpoint"));
        assertFalse(enabled.toString().contains("sk-secret"), enabled.toString());
        // A warning appears only in the disabled vendor's view, shown below, and never in the view
        // of the enabled vendor itself.
        assertFalse(enabled.has("warning"), enabled.toString());

        // The second vendor is read while the first is still enabled, which is the case that makes
        // its answer carry the warning.
        JSONObject disabled = call("platform_ai_vendor", "get_configurations", byName("Azure OpenAI"), true).getJSONObject("platform_ai_vendor");
        assertFalse(disabled.getBoolean("is_enabled"), disabled.toString());
        assertTrue(disabled.getJSONObject("platform_ai_configuration").isEmpty(), disabled.toString());
        assertTrue(disabled.has("warning"), disabled.toString());
        JSONArray useCases = disabled.getJSONArray("platform_ai_usecases");
        // Every use case listed for the disabled vendor must come back with a null vendor_id and
        // the scope "All".
        for (int i = 0; i < useCases.length(); i++) {
            assertTrue(useCases.getJSONObject(i).isNull("vendor_id"), disabled.toString());
            assertEquals("All", useCases.getJSONObject(i).getString("scope"));
        }
        assertTrue(disabled.has("models"), disabled.toString());
    }

    private static JSONObject byName(String vendor) {
        // Gives search_criteria as a single object. The usage test below gives it as an array, so
        // both shapes reach the handler.
        return new JSONObject().put("list_info", new JSONObject().put("search_criteria", new JSONObject().put("field", "name").put("condition", "is").put("value", vendor)));
    }

    /** The tokens the AI's answers took, summed for a vendor: the program's own call; a client's call is behind the licence. */
    @Test
    void theTokensUsedAreSummedPerVendorForTheProgram() throws Exception {
        // Example: the first vendor's rows hold 120 and 30 tokens, and the other vendor's row
        // holds 500. The filter by vendor name must therefore sum to 120 + 30 = 150, leaving out
        // the 500.
        sql("INSERT INTO PlatformAI_UsageStats (USER_ID, VENDOR_ID, USECASE_ID, TOTAL_TOKENS, COMPLETED_TIME) VALUES (?, ?, ?, ?, ?)", 1, chatGpt, 1, 120, 1000);
        sql("INSERT INTO PlatformAI_UsageStats (USER_ID, VENDOR_ID, USECASE_ID, TOTAL_TOKENS, COMPLETED_TIME) VALUES (?, ?, ?, ?, ?)", 1, chatGpt, 1, 30, 2000);
        sql("INSERT INTO PlatformAI_UsageStats (USER_ID, VENDOR_ID, USECASE_ID, TOTAL_TOKENS, COMPLETED_TIME) VALUES (?, ?, ?, ?, ?)", 1, azure, 1, 500, 3000);
        JSONObject input = new JSONObject().put("list_info", new JSONObject().put("search_criteria",
                new JSONArray().put(new JSONObject().put("field", "vendor_id.name").put("condition", "is").put("value", "Chat GPT"))));
        JSONObject total = call("platform_ai_usage_statistics", "get_total_token_count", input, false);
        assertEquals(150L, total.getJSONObject("platform_ai_usage_statistics").getLong("total_tokens_count"), total.toString());
        // The same input sent as a client's call gets the refusal code 7001 instead of a total.
        JSONObject refused = call("platform_ai_usage_statistics", "get_total_token_count", input, true);
        assertEquals(7001, firstMessage(refused).getInt("status_code"), refused.toString());
    }

    /** With the AI integrations hidden (GlobalConfig Integrations/Hide_ChatGPT_Integrations), every call is refused. */
    @Test
    void hiddenIntegrationsRefuseEveryCall() throws Exception {
        // With this flag set, even the configurations read that the previous test allows a client
        // to make is refused, with 4007.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "Integrations", "Hide_ChatGPT_Integrations", "true");
        JSONObject refused = call("platform_ai_vendor", "get_configurations", byName("Chat GPT"), true);
        assertEquals(4007, firstMessage(refused).getInt("status_code"), refused.toString());
    }
}
