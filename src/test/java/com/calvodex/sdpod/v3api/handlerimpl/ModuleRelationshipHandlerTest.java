package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The relationships between modules (entity module_relationship, ModuleRelationshipHandler), on the modules that the
 * program's start registers.
 */
public class ModuleRelationshipHandlerTest {

    private static Tomcat tomcat;
    private static long admin;

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:jmodrel;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        RelationalAPI.init();
        // two modules of a category of their own (not a custom module's, nor the CMDB's), that may be associated
        PlatformAIHandlerTest.sql("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (?, ?)", 950, "asset");
        PlatformAIHandlerTest.sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, HANDLER, ENTITY_TYPE, CAN_ASSOCIATE, CATEGORY_ID) "
                + "VALUES (?, ?, ?, ?, ?, ?, TRUE, ?), (?, ?, ?, ?, ?, ?, TRUE, ?)",
                951, "server", "servers", "Server", "DynamicEntityHandler", "web_tab", 950, 952, "rack", "racks", "Rack", "DynamicEntityHandler", "web_tab", 950);
        admin = ((Number) PlatformAIHandlerTest.sql("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator")).longValue();
        tomcat = SDServer.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /** The administrator's add of a relationship from the module 951 (server) to 952 (rack), each side's field named by the other side. */
    public static APIRequest addServerRackRelationship() throws Exception {
        long association = ((Number) PlatformAIHandlerTest.sql("SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = ?", "association")).longValue();
        long admin = ((Number) PlatformAIHandlerTest.sql("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator")).longValue();
        JSONObject input = new JSONObject().put("category", new JSONObject().put("id", association))
                .put("source_module", new JSONObject().put("id", 951)).put("destination_module", new JSONObject().put("id", 952))
                .put("cardinality", "many_to_many").put("table_name", "InstanceRelationship")
                .put("source_api_name", "rack").put("source_api_plural_name", "racks").put("source_display_name", "Racks")
                .put("destination_api_name", "server").put("destination_api_plural_name", "servers").put("destination_display_name", "Servers");
        return SDPAPIUtil.invokeAddAPI("module_relationship", null, input, admin, false, false, false, false, null, false);
    }

    @Test
    void aRelationshipIsMadeAsAnAssociationModuleListedAndRefusedToApiClients() throws Exception {
        APIRequest add = addServerRackRelationship();
        JSONObject added = add.er.getResultJSON(EntityOperation.ADD);
        assertTrue(SDPAPIUtil.isAPICallSuccessfull(add), added.toString());
        long id = added.getJSONObject("module_relationship").getLong("id");
        // the relationship is a module of type Association, named by its id, with the source side's plural name
        assertEquals("association_" + id, added.getJSONObject("module_relationship").getString("name"), added.toString());
        assertEquals("racks", added.getJSONObject("module_relationship").getString("api_plural_name"), added.toString());
        assertEquals("Association", PlatformAIHandlerTest.sql("SELECT ENTITY_TYPE FROM EntityDefinition WHERE ENTITY_ID = ?", id));
        // its fields: the link's id, source and destination in the relationship's table, with the category's config
        assertEquals(3L, ((Number) PlatformAIHandlerTest.sql("SELECT COUNT(*) FROM ColumnAliases a JOIN EntityFieldMapping m ON m.FIELD_ID = a.COLUMNALIASESID "
                + "WHERE m.ENTITY_ID = ? AND a.TABLENAME = ? AND a.API_NAME IN (?, ?, ?)", id, "InstanceRelationship", "id", "source", "destination")).longValue());
        assertEquals("InstanceRelationship", PlatformAIHandlerTest.sql("SELECT CURRENT_TABLE FROM EntityCategoryConfig WHERE ENTITY_ID = ?", id));

        APIRequest list = SDPAPIUtil.invokeListAPICall("module_relationship", new JSONObject(), null, admin, false, false);
        JSONObject listed = list.er.getResultJSON(EntityOperation.GET);
        JSONArray all = listed.getJSONArray("module_relationships");
        assertEquals(1, all.length(), listed.toString());
        assertEquals(952, all.getJSONObject(0).getJSONObject("destination_module").getLong("id"), listed.toString());
        // each side's module is referred to with its name, as AssociationUtil and the import agent read it
        assertEquals("server", all.getJSONObject(0).getJSONObject("source_module").getString("name"), listed.toString());

        // an API client (a call with an API key), neither the web client nor the program's own call, is refused
        HttpResponse<String> refused = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/module_relationships")).header("TECHNICIAN_KEY", "a-key")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(403, refused.statusCode(), refused.body());
        assertTrue(refused.body().contains("4002") && !refused.body().contains("association_" + id), refused.body());
    }
}
