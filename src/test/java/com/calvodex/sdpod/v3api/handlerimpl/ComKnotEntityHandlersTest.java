package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 008_com's v3 API handlers that came in with the AssetUtil/CMDBUtil knot, each called on its shipped entity
 * definition through APIRequest as the entity API calls it.
 */
class ComKnotEntityHandlersTest {

    private static final String URL =
            "jdbc:h2:mem:comknothandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("servicedesk.db.url", URL);
        Entity.initialize("src/main/resources/v3api", false, false);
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

    static long user(String name, String status) throws Exception {
        long id = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", name);
        insert("INSERT INTO SDUser (USERID, STATUS) VALUES (?, ?)", id, status);
        insert("INSERT INTO PortalUsers (USERID, STATUS) VALUES (?, ?)", id, status);
        return id;
    }

    @Test
    void usersAreListedThroughTheirHandlerWithoutThoseWhoResigned() throws Exception {
        user("Jane Active", "ACTIVE");
        user("Rob Resigned", "RESIGNED");
        JSONObject listed = call(new InputData(Entity.getByName("user"), new JSONObject().put("row_count", 10)), null, EntityOperation.GET);
        String names = "";
        for (Object user : listed.getJSONArray("users")) {
            names += ((JSONObject) user).getString("name") + ";";
        }
        assertTrue(names.contains("Jane Active;"), listed.toString());
        assertFalse(names.contains("Rob Resigned"), names);
    }

    @Test
    void assetProductSoftwareAndCIEntitiesAreRefusedByTheirOwnHandlersWithoutTheirLicence() throws Exception {
        // the Assets and CMDB modules: without the product's licence data none is licensed
        String[][] entityHandler = {{"asset", "AssetEntityHandler"}, {"workstation", "WorkstationEntityHandler"},
                {"virtual_machine", "VirtualMachineEntityHandler"}, {"workstationci", "WorkstationCIHandler"}, {"assetci", "AssetCIHandler"},
                {"ci", "CIHandler"}, {"product", "ProductEntityHandler"}, {"product_type", "ProductTypeEntityHandler"},
                {"software", "SoftwareHandler"}};
        for (String[] pair : entityHandler) {
            Entity entity = Entity.getByName(pair[0]);
            assertEquals(pair[1], entity.getHandlerInstance().getClass().getSimpleName());
            JSONObject refused = call(new InputData(entity, new JSONObject().put("row_count", 10)), null, EntityOperation.GET)
                    .getJSONObject("response_status");
            assertEquals(7001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), pair[0] + ": " + refused);
        }
    }

    @Test
    void technicianListsTheSupportGroupRoleAssociationsOfTheLiveGroupsOfHisSitesOnly() throws Exception {
        long mine = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Head office");
        long other = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Warehouse");
        long technician = user("Tom Technician", "ACTIVE");
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", technician, mine);
        long role = insert("INSERT INTO OrgRoles (ORGROLENAME, ASSOCIATEDENTITY) VALUES (?, ?)", "Group lead", "GROUP");
        String[][] queues = {{"Network", String.valueOf(mine), "false"}, {"Stores", String.valueOf(other), "false"},
                {"Old desk", String.valueOf(mine), "true"}};
        for (String[] queue : queues) {
            long id = insert("INSERT INTO QueueDefinition (QUEUENAME, SITEID, ISDELETED) VALUES (?, ?, ?)", queue[0], Long.valueOf(queue[1]),
                    Boolean.valueOf(queue[2]));
            insert("INSERT INTO QueueRoleToUserMapping (QUEUEID, ORGROLEID, USERID) VALUES (?, ?, ?)", id, role, technician);
        }
        AuthUtil.setUserCredential(new Credential(technician, "tom", "local", "host", List.of("SDSiteAdmin"), TimeZone.getDefault(), Locale.ENGLISH));
        try {
            APIRequest list = APIRequest.getInstance(new InputData(Entity.getByName("support_group_role_association"),
                    new JSONObject().put("row_count", 10)), null, false, EntityOperation.GET);
            list.userId = technician;
            JSONArray listed = run(list).getJSONArray("support_group_role_associations");
            assertEquals(1, listed.length(), listed.toString());
            assertEquals("Network", listed.getJSONObject(0).getJSONObject("support_group").getString("name"));
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }
}
