package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The asset entities' handlers, each called through APIRequest as EntityApiTest calls urgency's, on data in the database. */
class AssetHandlersTest {

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("servicedesk.db.url",
                "jdbc:h2:mem:jasset;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        Entity.initialize("src/main/resources/v3api", false, false);
    }

    private static void sql(String statement, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(statement)) {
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
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return request.er.getResultJSON(request.operation);
    }

    private static JSONObject list(String entityName, NavigationInfo navigation) throws Exception {
        return call(entityName, new InputData(Entity.getByName(entityName), new JSONObject().put("row_count", 10)), navigation, EntityOperation.GET);
    }

    @Test
    void assetScanJobIsListed() throws Exception {
        sql("INSERT INTO SDPJobsInfo (RESOURCENAME, AUDITID) VALUES (?, ?)", "WS-01", 7L);
        JSONObject listed = list("asset_scan_job", null);
        JSONArray jobs = listed.getJSONArray("asset_scan_jobs");
        assertEquals("WS-01", jobs.getJSONObject(0).getString("resource_name"));
    }

    @Test
    void agentSettingsAreFoldedIntoOneParameterToValueObject() throws Exception {
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                "AGENT_SETTINGS", "ScanInterval", "24", "Asset", "SoftwareCOMPLIANCECheck", "true", "Mail", "Port", "25");
        JSONObject listed = list("agent_info", null);
        JSONArray infos = listed.getJSONArray("agent_infos");
        assertEquals(1, infos.length());
        JSONObject agent = infos.getJSONObject(0);
        assertEquals("24", agent.getString("ScanInterval"));
        assertEquals("true", agent.getString("SoftwareCOMPLIANCECheck"));
        assertFalse(agent.has("Port"));
    }

    @Test
    void associatedAssetsAreTheUsersCurrentAssetsAndComponents() throws Exception {
        sql("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, RESOURCETYPEID) VALUES (?, ?, (SELECT RESOURCETYPEID FROM ResourceType WHERE TYPE = ?))",
                501L, "Workstation", "Asset");
        sql("INSERT INTO ComponentType (COMPONENTTYPEID, COMPONENTTYPENAME, RESOURCETYPEID) VALUES (?, ?, (SELECT RESOURCETYPEID FROM ResourceType WHERE TYPE = ?))",
                502L, "Office Suite", "Software");
        sql("INSERT INTO CIType (TYPEID, TYPENAME, MAPTO) VALUES (?, ?, ?), (?, ?, ?)", 601L, "Workstation", 501L, 602L, "Office Suite", 502L);
        sql("INSERT INTO CITypeHierarchy (TYPEID, PARENTTYPEID, CHILDLEVEL) VALUES (?, ?, ?), (?, ?, ?)", 601L, 600L, 1L, 602L, 600L, 1L);
        sql("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (?, ?, ?), (?, ?, ?)", 701L, "Laptop", 501L, 702L, "Suite", 502L);
        sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                801L, "LAPTOP-1", 701L, 802L, "LAPTOP-OLD", 701L, 803L, "SUITE-1", 702L);
        sql("INSERT INTO ResourceOwnerHistory (RESOURCEID, USERID, STARTTIME, ENDTIME) VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
                801L, 5L, 1000L, null, 802L, 5L, 500L, 900L, 803L, 5L, 1000L, null);
        // the list that UserAPIUtil.fetchUserAssociationDetails asks for: the user's, by sduser_id
        JSONObject searchCriteria = new JSONObject().put("field", "sduser_id").put("condition", "is").put("values", new JSONArray().put("5"));
        JSONObject listInfo = new JSONObject().put("row_count", 10).put("search_criteria", searchCriteria);
        JSONArray assets = call("associated_asset", new InputData(Entity.getByName("associated_asset"), listInfo), null, EntityOperation.GET)
                .getJSONArray("associated_assets");
        assertEquals(1, assets.length());
        assertEquals("LAPTOP-1", assets.getJSONObject(0).getString("name"));

        JSONArray previous = call("associated_asset", new InputData(Entity.getByName("associated_asset"),
                listInfo.put("filter_by", "fetch_previously_owned_assets")), null, EntityOperation.GET).getJSONArray("associated_assets");
        assertEquals(1, previous.length());
        assertEquals("LAPTOP-OLD", previous.getJSONObject(0).getString("name"));
    }

    @Test
    void stateHistoryUnderAnAssetIsThatAssetsOnly() throws Exception {
        sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (?, ?), (?, ?)", 901L, "PRINTER-1", 902L, "PRINTER-2");
        sql("INSERT INTO ResourceStateHistory (RESOURCEID, STARTTIME, COMMENTS) VALUES (?, ?, ?), (?, ?, ?)",
                901L, 100L, "received", 902L, 200L, "sent to repair");
        Entity asset = Entity.getByName("asset");
        NavigationInfo underAsset = new NavigationInfo(asset, 901L, asset.getFieldByName("state_history"), null);
        JSONObject listed = list("asset_state_history", underAsset);
        JSONArray history = listed.getJSONArray("state_history"); // named by the parent's field
        assertEquals(1, history.length());
        assertEquals("received", history.getJSONObject(0).getString("comments"));
    }

    @Test
    void assetTypesAreListedAndReadFromTheCache() throws Exception {
        JSONObject listed = list("asset_type", null);
        JSONArray types = listed.getJSONArray("asset_types");
        assertEquals("Asset", types.getJSONObject(0).getString("name"));
        long id = types.getJSONObject(0).getLong("id");
        JSONObject got = call("asset_type", new InputData((JSONObject) null, Entity.getByName("asset_type"), id), null, EntityOperation.GET);
        assertEquals("Asset", got.getJSONObject("asset_type").getString("name"));
    }

    @Test
    void usbControllerAddedUnderAWorkstationCIGoesToItsWorkstationAndIsListedUnderTheCI() throws Exception {
        sql("INSERT INTO CI (CIID, CINAME) VALUES (?, ?)", 1001L, "WS-CI");
        sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, CIID) VALUES (?, ?, ?), (?, ?, ?)", 1101L, "WS-USB", 1001L, 1102L, "WS-OTHER", null);
        sql("INSERT INTO UsbInfo (WORKSTATIONID, USBNAME) VALUES (?, ?)", 1102L, "Other hub");
        Entity ci = Entity.getByName("workstationci");
        NavigationInfo underCI = new NavigationInfo(ci, 1001L, ci.getFieldByName("usb_controllers"), null);
        APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("name", "Root hub"), Entity.getByName("workstation_usb_controller"), null),
                underCI, false, EntityOperation.ADD);
        add.setTransientValue("wsId", 1101L); // the CI's workstation, as the hardware listener hands it on
        assertEquals("success", run("workstation_usb_controller", add).getJSONObject("response_status").getString("status"));

        JSONObject listed = list("workstation_usb_controller", underCI);
        JSONArray controllers = listed.getJSONArray("usb_controllers");
        assertEquals(1, controllers.length());
        assertEquals("Root hub", controllers.getJSONObject(0).getString("name"));

        // under a workstation (no entity group) the parent's id is the workstation's
        Entity workstation = Entity.getByName("workstation");
        NavigationInfo underWorkstation = new NavigationInfo(workstation, 1102L, workstation.getFieldByName("usb_controllers"), null);
        call("workstation_usb_controller", new InputData(new JSONObject().put("name", "Second hub"), Entity.getByName("workstation_usb_controller"), null),
                underWorkstation, EntityOperation.ADD);
        assertEquals(2, list("workstation_usb_controller", underWorkstation).getJSONArray("usb_controllers").length());
    }

    @Test
    void servicePacksUnderAWorkstationCIAreThoseOfItsWorkstation() throws Exception {
        sql("INSERT INTO CI (CIID, CINAME) VALUES (?, ?)", 1201L, "WS-SP-CI");
        sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, CIID) VALUES (?, ?, ?), (?, ?, ?)", 1301L, "WS-SP", 1201L, 1302L, "WS-NOSP", null);
        sql("INSERT INTO HotFixList (HOTFIXID, HOTFIXNAME) VALUES (?, ?), (?, ?)", 1401L, "KB100", 1402L, "KB200");
        sql("INSERT INTO SystemHotFixInfo (WORKSTATIONID, HOTFIXID) VALUES (?, ?), (?, ?)", 1301L, 1401L, 1302L, 1402L);
        Entity ci = Entity.getByName("workstationci");
        JSONObject listed = list("service_pack", new NavigationInfo(ci, 1201L, ci.getFieldByName("service_packs"), null));
        JSONArray packs = listed.getJSONArray("service_packs");
        assertEquals(1, packs.length());
        assertEquals("KB100", packs.getJSONObject(0).getString("name"));
    }

    @Test
    void associatedLicensesAreTheLicensedInstallationsOnTheUsersWorkstationsWithTheTypesDisplayName() throws Exception {
        sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (?, ?), (?, ?), (?, ?)", 1501L, "WS-LIC", 1502L, "LIC-1", 1503L, "WS-LIC-2");
        sql("INSERT INTO ResourceOwner (RESOURCEID, USERID) VALUES (?, ?), (?, ?)", 1501L, 9L, 1503L, 10L);
        sql("INSERT INTO SoftwareLicenseTypes (LICENSETYPEID, LICENSETYPE, DISPLAYNAME) VALUES (?, ?, ?)", 1601L, "Volume", "Volume licence");
        sql("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSETYPEID) VALUES (?, ?)", 1502L, 1601L);
        sql("INSERT INTO SoftwareInfo (WORKSTATIONID, SOFTWAREID, LICENSEID) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                1501L, 1L, 1502L, 1501L, 2L, null, 1503L, 1L, 1502L);
        JSONObject searchCriteria = new JSONObject().put("field", "sduser_id").put("condition", "is").put("values", new JSONArray().put("9"));
        // the default help desk is the IT one, where the entity is served
        JSONArray licenses = call("associated_license", new InputData(Entity.getByName("associated_license"),
                new JSONObject().put("row_count", 10).put("search_criteria", searchCriteria)), null, EntityOperation.GET).getJSONArray("associated_licenses");
        assertEquals(1, licenses.length());
        assertEquals("Volume licence", licenses.getJSONObject(0).getJSONObject("software_license").getJSONObject("license_type").getString("name"));

        sql("INSERT INTO HelpDeskDetails (HELPDESKID, NAME, TYPE) VALUES (?, ?, ?)", 1701L, "Facilities", "FACILITIES");
        MDHThreadLocal.setHelpdeskId(1701L); // a request in another kind of help desk
        try {
            JSONObject refused = call("associated_license", new InputData(Entity.getByName("associated_license"), new JSONObject().put("row_count", 10)),
                    null, EntityOperation.GET).getJSONObject("response_status");
            assertEquals(4002, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        } finally {
            MDHThreadLocal.removeHelpdesk();
        }
    }

    @Test
    void licenseAgreementIsAddedAndReadThroughItsAuthorization() throws Exception {
        Entity agreement = Entity.getByName("license_agreement");
        JSONObject added = call("license_agreement", new InputData(new JSONObject().put("agreement_number", "LA-2026-01"), agreement, null), null, EntityOperation.ADD);
        long id = added.getJSONObject("license_agreement").getLong("id");
        JSONObject got = call("license_agreement", new InputData((JSONObject) null, agreement, id), null, EntityOperation.GET);
        assertEquals("LA-2026-01", got.getJSONObject("license_agreement").getString("agreement_number"));
    }
}
