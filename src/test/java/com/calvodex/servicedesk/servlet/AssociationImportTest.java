/*
 * Sets up an in-memory H2 database in PostgreSQL mode with two associable modules, server and
 * rack, each with its own table and two named records. It then starts an embedded server on a free
 * port and adds a module relationship through ModuleRelationshipHandlerTest. The test uploads a
 * two-row CSV and imports it through ImportServlet under that relationship's module, then checks
 * the stored links. The order in start matters: the tables and rows must exist before the server
 * starts, and CalvodexServletsTest.base must be set before its upload and get helpers run, since
 * they build every URL from it.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.SDServer;
import com.calvodex.sdpod.v3api.handlerimpl.ModuleRelationshipHandlerTest;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * A module relationship's import (ImportServlet, module association_<id>, AssociationImportAgent): each row links a
 * record of the source module, by its name, to one of the destination module.
 */
@Tag("own-database")
class AssociationImportTest {

    static Tomcat tomcat;
    /**
     * Id of the relationship added in start; the test derives the import module name
     * association_<id> from it.
     */
    static long relationship;

    /** A module of its own table (ID, NAME), in a category that may be associated. */
    static void module(DataObject dobj, long id, String table) throws Exception {
        // ID is the table's key column; the two addFieldAndMapping calls below map ID and then
        // NAME under category 950, the one start inserts.
        DynamicMetaDataUtil.createDynamicTable(table, null, "ID", Boolean.FALSE, null);
        DynamicMetaDataUtil.addDynamicColumn(table, "NAME", "CHAR", 250, null, true);
        SDModuleUtil.addFieldAndMapping(dobj, table, id, 950L, true, "id", "id", "ID", "long", null, null, true, true, false, false, false, true, null);
        SDModuleUtil.addFieldAndMapping(dobj, table, id, 950L, false, "name", "Name", "NAME", "string", null, null, true, true, true, true, true, false, null);
    }

    @BeforeAll
    static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows
        // inserted here are still there when the server opens its own.
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:jassocimport;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        RelationalAPI.init();
        CalvodexServletsTest.execute("INSERT INTO EntityCategories (CATEGORY_ID, NAME) VALUES (?, ?)", 950, "asset");
        // Both entities take CAN_ASSOCIATE TRUE, category 950 and name as their primary field.
        CalvodexServletsTest.execute("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, API_PLURAL_NAME, DISPLAY_NAME, HANDLER, ENTITY_TYPE, CAN_ASSOCIATE, CATEGORY_ID, PRIMARY_FIELD) "
                + "VALUES (?, ?, ?, ?, ?, ?, TRUE, ?, ?), "
                + "(?, ?, ?, ?, ?, ?, TRUE, ?, ?)", 951, "server", "servers", "Server", "DynamicEntityHandler", "web_tab", 950, "name",
                952, "rack", "racks", "Rack", "DynamicEntityHandler", "web_tab", 950, "name");
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        module(dobj, 951, "CM_Server");
        module(dobj, 952, "CM_Rack");
        // Both modules' mappings are written in one add, after both module calls have filled the
        // same DataObject.
        DataAccessUtil.getInstance().add(dobj);
        // web01 and R1 both get id 1, which is the pair the test's final query expects.
        CalvodexServletsTest.execute("INSERT INTO CM_Server (ID, NAME) VALUES (?, ?), (?, ?)", 1, "web01", 2, "db01");
        CalvodexServletsTest.execute("INSERT INTO CM_Rack (ID, NAME) VALUES (?, ?), (?, ?)", 1, "R1", 2, "R2");
        // Port 0 lets the server take any free port; the actual port is read back to build the
        // base URL.
        tomcat = SDServer.start(0);
        CalvodexServletsTest.base = "http://localhost:" + tomcat.getConnector().getLocalPort();
        APIRequest add = ModuleRelationshipHandlerTest.addServerRackRelationship();
        JSONObject added = add.er.getResultJSON(EntityOperation.ADD);
        // The result JSON is the assertion message, so a failed add shows its reason.
        assertTrue(SDPAPIUtil.isAPICallSuccessfull(add), added.toString());
        relationship = added.getJSONObject("module_relationship").getLong("id");
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void aRelationshipsRowsAreImportedAndARowWhoseSourceIsUnknownFails() throws Exception {
        String module = "association_" + relationship;
        // The headers Server and Rack are the names the mappings refer to; web99 matches neither
        // inserted server.
        long csv = CalvodexServletsTest.upload("links.csv", "Server,Rack\nweb01,R1\nweb99,R2\n".getBytes(StandardCharsets.UTF_8));
        // entity and module both carry association_<id>, and the mappings are keyed by that
        // module, with source and destination pointing at the CSV headers.
        JSONObject input = new JSONObject().put("attachment_id", csv).put("file_format", "CSV").put("entity", module).put("module", module)
                .put("addReferEntityIfNotExists", false).put("mappings", new JSONObject().put(module, new JSONObject().put("source", "Server").put("destination", "Rack")));
        // The true flag sends the administrator's Basic credentials with the request.
        HttpResponse<String> imported = CalvodexServletsTest.get("module=" + module + "&submitaction=import&input_data="
                + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8), true);
        assertEquals(200, imported.statusCode(), imported.body());
        JSONObject result = new JSONObject(imported.body()).getJSONObject("import");
        assertEquals(1, result.getInt("success"), imported.body());
        // a source that no server is named fails its row alone
        assertEquals(1, result.getInt("failed"), imported.body());
        // Exactly one InstanceRelationship row must exist, linking source id 1 (web01) to
        // destination id 1 (R1). The final rs.next() being false shows the failing row stored no
        // link.
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT SOURCE_INSTANCE_ID, DESTINATION_INSTANCE_ID FROM InstanceRelationship")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getLong(1));
            assertEquals(1, rs.getLong(2));
            assertFalse(rs.next());
        }
    }
}
