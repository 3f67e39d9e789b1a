/*
 * Calls asset entity handlers directly on an in-memory H2 database in PostgreSQL mode, which is
 * set up once with the test entity definitions. sql inserts fixture rows with positional
 * parameters. call wraps an InputData and an optional parent navigation in an APIRequest, and run
 * hands it to the entity's handler. run always renders request.er, and it folds any thrown
 * exception into it as a failure message. That lets licence refusals be asserted like any other
 * response. list asks for the first ten records of an entity, either at top level or under a
 * parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The asset entities' handlers (those of the licensed Assets module refused without its licence), each called through APIRequest as EntityApiTest calls urgency's, on data in the database. */
@Tag("own-database")
class AssetHandlersTest {

    @BeforeAll
    static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while connections open and close,
        // so the rows inserted through sql stay visible to the handlers.
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:jasset;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        // Entity definitions are loaded from target/test-classes/v3api; every Entity.getByName
        // below depends on this having run.
        Entity.initialize("target/test-classes/v3api", false, false);
    }

    private static void sql(String statement, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(statement)) {
            // JDBC parameters are 1-based, so value i goes to position i + 1. A null is also set
            // through setObject, as the FAILED job's audit id is.
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    private static JSONObject call(String entityName, InputData input, NavigationInfo navigation, EntityOperation operation) throws Exception {
        return run(entityName, APIRequest.getInstance(input, navigation, false, operation));
    }

    private static JSONObject run(String entityName, APIRequest request) throws Exception {
        try {
            Entity.getByName(entityName).getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            // The exception becomes a failure entry in request.er, so callers read the refusal's
            // status_code from response_status.messages, as with any other result.
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        // The result is rendered for the request's own operation, whether the handler finished or
        // threw.
        return request.er.getResultJSON(request.operation);
    }

    private static JSONObject list(String entityName, NavigationInfo navigation) throws Exception {
        // Only row_count 10 is set, so the tests rely on the handler's default order for the first
        // rows.
        return call(entityName, new InputData(Entity.getByName(entityName), new JSONObject().put("row_count", 10)), navigation, EntityOperation.GET);
    }

    @Test
    void assetScanJobIsListedWithWhatItsStatusTells() throws Exception {
        // a job as SDPJobManager keeps it, with its status; a failed one without an audit had no answer to its ping
        String job = "INSERT INTO SDPJobsInfo (RESOURCENAME, AUDITID, STATUSID) SELECT ?, ?, STATUSID FROM ScanJobStatuses WHERE STATUS = ?";
        sql(job, "WS-01", 7L, "SUCCESS");
        sql(job, "WS-02", null, "FAILED");
        JSONObject listed = list("asset_scan_job", null);
        JSONArray jobs = listed.getJSONArray("asset_scan_jobs");
        // The jobs are expected in the order they were inserted: WS-01 at index 0 and WS-02 at
        // index 1. The response is the message for a failed first check.
        assertEquals("WS-01", jobs.getJSONObject(0).getString("resource_name"), listed.toString());
        assertEquals("Asset Scanned Successfully", jobs.getJSONObject(0).getString("message"));
        // The second job is the failed one with no audit id, so its link points at the
        // no-response-for-ping anchor.
        assertEquals("/asset/Inventory_TroubleShooting.jsp#ER_NO_RESPONSE_FOR_PING", jobs.getJSONObject(1).getString("error_link"));
    }

    @Test
    void agentSettingsAreFoldedIntoOneParameterToValueObject() throws Exception {
        // These are three rows of three categories. The AGENT_SETTINGS and Asset parameters must
        // appear in the result, and the Mail one must be left out.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                "AGENT_SETTINGS", "ScanInterval", "24", "Asset", "SoftwareCOMPLIANCECheck", "true", "Mail", "Port", "25");
        JSONObject listed = list("agent_info", null);
        JSONArray infos = listed.getJSONArray("agent_infos");
        // All kept rows fold into one object that maps each parameter name to its value, so the
        // list has exactly one entry.
        assertEquals(1, infos.length());
        JSONObject agent = infos.getJSONObject(0);
        assertEquals("24", agent.getString("ScanInterval"));
        assertEquals("true", agent.getString("SoftwareCOMPLIANCECheck"));
        assertFalse(agent.has("Port"));
    }

    @Test
    void assetTypesAreListedAndReadFromTheCache() throws Exception {
        // No rows are inserted for this test; the first type, named Asset, comes from the data the
        // schema ships.
        JSONObject listed = list("asset_type", null);
        JSONArray types = listed.getJSONArray("asset_types");
        assertEquals("Asset", types.getJSONObject(0).getString("name"));
        long id = types.getJSONObject(0).getLong("id");
        // A null body with the listed id asks for that single record.
        JSONObject got = call("asset_type", new InputData((JSONObject) null, Entity.getByName("asset_type"), id), null, EntityOperation.GET);
        assertEquals("Asset", got.getJSONObject("asset_type").getString("name"));
    }

    @Test
    void licenseAgreementIsAddedAndReadThroughItsAuthorization() throws Exception {
        Entity agreement = Entity.getByName("license_agreement");
        // The added record is read back by its returned id, which checks that the agreement number
        // survives ADD and then GET.
        JSONObject added = call("license_agreement", new InputData(new JSONObject().put("agreement_number", "LA-2026-01"), agreement, null), null, EntityOperation.ADD);
        long id = added.getJSONObject("license_agreement").getLong("id");
        JSONObject got = call("license_agreement", new InputData((JSONObject) null, agreement, id), null, EntityOperation.GET);
        assertEquals("LA-2026-01", got.getJSONObject("license_agreement").getString("agreement_number"));
    }

    @Test
    void entitiesOfTheAssetsAndPurchaseModulesAreRefusedWithoutTheirLicence() throws Exception {
        // the modules that SDPAPIUtil's licence map names for them; without the product's licence data none is licensed
        for (String name : new String[] {"asset", "associated_asset", "associated_license", "workstation", "workstationci", "vendor",
                "cost_center", "gl_code", "purchase_request", "vendor_service", "vendor_service_type", "assetci", "vendor_service_association"}) {
            JSONObject refused = list(name, null).getJSONObject("response_status");
            // The entity's name leads the failure message, so a failing entity is named.
            assertEquals(7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), name + ": " + refused);
        }
        // and under a licensed parent, its sub-entities too
        for (String[] parentFieldChild : new String[][] {{"workstationci", "service_packs", "service_pack"},
                {"workstation", "usb_controllers", "workstation_usb_controller"}, {"asset", "state_history", "asset_state_history"},
                {"asset", "asset_attachments", "asset_attachment"}, {"assetci", "component_attachments", "component_attachment"}}) {
            // Each triple names the parent entity, the parent's field that holds the children, and
            // the child entity to list.
            Entity parent = Entity.getByName(parentFieldChild[0]);
            // The list is navigated under parent record 1 through the named field, and the child
            // must answer the same 7001 code.
            JSONObject refused = list(parentFieldChild[2], new NavigationInfo(parent, 1L, parent.getFieldByName(parentFieldChild[1]), null))
                    .getJSONObject("response_status");
            assertEquals(7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), parentFieldChild[2] + ": " + refused);
        }
    }

    @Test
    void subEntitiesOfWorkstationsAssetsAndCIsHaveTheirPathsBehindTheirParentsLicence() throws Exception {
        // the paths as V3APIServlet parses them (an unknown one throws 4007), then the list under the parent
        for (String[] pathChild : new String[][] {{"/workstations/1/network_adapters", "network_adapter"},
                {"/workstations/1/software_installations", "software_installation"}, {"/cis/1/ci_relationships", "ci_relationship"},
                {"/assets/1/asset_costs", "asset_cost"}, {"/assets/1/depreciations", "depreciation"}}) {
            // The navigation comes from parsing the list path, in the same way a request URI is
            // parsed.
            NavigationInfo navigation = EntityLocator.getURIParseResult(pathChild[0]).navigationInfo;
            // Adding a record id to the path must resolve to the child entity, which shows the
            // path is registered for that child.
            assertEquals(pathChild[1], EntityLocator.getURIParseResult(pathChild[0] + "/2").entity.getName());
            JSONObject refused = list(pathChild[1], navigation).getJSONObject("response_status");
            assertEquals(7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), pathChild[0] + ": " + refused);
        }
    }
}
