package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 008_com's v3 API files joined last (listeners and handlers built before their entity was defined, files brought in
 * after the knot), each called on its shipped entity definition through APIRequest as the entity API calls it.
 */
class ComLateEntityHandlersTest {

    private static final String URL =
            "jdbc:h2:mem:comlatehandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("servicedesk.db.url", URL);
        Entity.initialize("src/main/resources/v3api", false, false);
    }

    static long insert(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
                PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    static String value(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static JSONObject call(InputData input, NavigationInfo navigation, EntityOperation operation) throws Exception {
        return run(APIRequest.getInstance(input, navigation, false, operation));
    }

    static JSONObject run(APIRequest request) throws Exception {
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
    }

    @Test
    void aSiteAddedThroughTheApiKeepsItsSettingsAndGetsTheTechniciansOfTheSiteItRefersTo() throws Exception {
        Entity site = Entity.getByName("site");
        long head = call(new InputData(new JSONObject().put("name", "Main office"), site, null), null, EntityOperation.ADD)
                .getJSONObject("site").getLong("id");
        long tech = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Tom");
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", tech, head);
        JSONObject settings = new JSONObject().put("technicians", new JSONObject().put("mode", "refer").put("site", new JSONObject().put("id", head)));
        JSONObject added = call(new InputData(new JSONObject().put("name", "Harbour branch").put("settings", settings), site, null),
                null, EntityOperation.ADD).getJSONObject("site");
        assertEquals(String.valueOf(head), added.getJSONObject("settings").getJSONObject("technicians").getJSONObject("site").getString("id"),
                added.toString());
        // SiteEntityListener: the referred site's technicians serve the new site
        assertEquals(String.valueOf(tech), value("SELECT USERID FROM UserSiteMapping WHERE SITEID = ?", added.getLong("id")));
    }

    @Test
    void aUserOfRestrictedSiteAccessListsTheAssetGroupsCreatedByHimOrByUsersOfHisSites() throws Exception {
        Entity site = Entity.getByName("site");
        long mine = call(new InputData(new JSONObject().put("name", "Dock"), site, null), null, EntityOperation.ADD).getJSONObject("site").getLong("id");
        long other = call(new InputData(new JSONObject().put("name", "Yard"), site, null), null, EntityOperation.ADD).getJSONObject("site").getLong("id");
        long me = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Rita");
        long colleague = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Carl");
        long stranger = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Sam");
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", me, mine);
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", colleague, mine);
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", stranger, other);
        insert("INSERT INTO ResourceGroup (GROUPNAME, CREATEDBY) VALUES (?, ?)", "Rita's laptops", me);
        insert("INSERT INTO ResourceGroup (GROUPNAME, CREATEDBY) VALUES (?, ?)", "Dock printers", colleague);
        insert("INSERT INTO ResourceGroup (GROUPNAME, CREATEDBY) VALUES (?, ?)", "Yard scanners", stranger);
        Entity group = Entity.getByName("asset_group");
        AuthUtil.setUserCredential(new Credential(me, "rita", "local", "host", List.of("SDTechnician"), TimeZone.getDefault(), Locale.ENGLISH));
        try {
            APIRequest list = APIRequest.getInstance(new InputData(group, new JSONObject().put("row_count", 50)), null, false, EntityOperation.GET);
            list.userId = me;
            String names = run(list).getJSONArray("asset_groups").toString();
            assertTrue(names.contains("Rita's laptops") && names.contains("Dock printers") && !names.contains("Yard scanners"), names);
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }

    @Test
    void workstationPartsAndCIRelationshipsAreRefusedByTheirOwnHandlersWithoutTheirLicence() throws Exception {
        String[][] entityHandler = {{"network_adapter", "NWEntityHandler"}, {"software_installation", "SoftwareInfoHandler"},
                {"ci_relationship", "CiRelationshipHandler"}};
        for (String[] pair : entityHandler) {
            Entity entity = Entity.getByName(pair[0]);
            assertEquals(pair[1], entity.getHandlerInstance().getClass().getSimpleName());
            JSONObject refused = call(new InputData(entity, new JSONObject().put("row_count", 10)), null, EntityOperation.GET)
                    .getJSONObject("response_status");
            assertEquals(7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), pair[0] + ": " + refused);
        }
    }

    @Test
    void aRuleIsNotEditedWhileNoWorkflowOfItsTypeIsConfiguredForTheRuleEntitysModule() throws Exception {
        Entity rule = Entity.getByName("business_rule");
        long module = insert("INSERT INTO EntityDefinition (API_NAME) VALUES (?)", "urgency");
        long id = insert("INSERT INTO WFRule (NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (?, ?, ?, ?)", "Escalate", module, "business_rules", 1);
        // WFRuleValidator: the rule entity names no module (its field's default), so no workflow conf is found
        JSONObject renamed = call(new InputData(new JSONObject().put("name", "Escalate early"), rule, id), null, EntityOperation.UPDATE)
                .getJSONObject("response_status");
        assertEquals("rule_type", renamed.getJSONArray("messages").getJSONObject(0).getString("field"), renamed.toString());
        assertEquals("Escalate", value("SELECT NAME FROM WFRule WHERE RULEID = ?", id));
    }
}
