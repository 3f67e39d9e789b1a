/*
 * Exercises several v3 API handlers on an in-memory H2 database in PostgreSQL mode.
 * servicedesk.home is pointed at a new temporary directory before the database is chosen and the
 * entity definitions load. insert runs a parameterised statement and answers its first generated
 * key, or -1 when none comes back. Some tests cast a handler to its class and call its own methods
 * directly. Others go through APIRequest and handleAPICall and then read whichever result holder
 * the handler filled. All tests share one database, so the rows a test inserts stay for the tests
 * that follow.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The v3 API handlers of 009_calvodex to 013_calvodex, each on its shipped definition: approval statuses, workflow
 * events and the locations of entity cw_location.
 */
@Tag("own-database")
class CalvodexEntityHandlersTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the whole JVM, so each new
     * connection from RelationalAPI sees the rows that earlier ones inserted.
     */
    private static final String URL = "jdbc:h2:mem:jcalvodexhandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void start() throws Exception {
        // servicedesk.home must be set before the database and the entity definitions are loaded,
        // so it is the first step.
        System.setProperty("servicedesk.home", Files.createTempDirectory("jcalvodex-home").toString());
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
    }

    private static long insert(String sql, Object... values) throws Exception {
        // RETURN_GENERATED_KEYS lets a caller learn an auto-assigned id, though every call in this
        // class ignores the returned key.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // With no generated key the method answers -1 rather than throwing.
                return keys.next() ? keys.getLong(1) : -1;
            }
        }
    }

    @Test
    void approvalStatusesOfferedToOtherModulesLeaveOutYetToInitiate() throws Exception {
        Entity status = Entity.getByName("approval_status");
        // A Yet To Initiate status is added so the allowed-values query has one to leave out;
        // Approved is expected from the shipped rows.
        insert("INSERT INTO ApprovalStatusDefinition (STATUSNAME) VALUES (?)", "Yet To Initiate");
        Entity urgency = Entity.getByName("urgency");
        // The query is built for urgency's name field with the remaining arguments null, then run
        // through DataAccess.get and read row by row.
        DataObject allowed = DataAccess.get(((PreDefaultEntityHandler) status.getHandlerInstance())
                .getSelectQueryForAllowedValues(urgency, EntityFields.getFieldByName(urgency, "name"), null, null, null, null));
        List<String> names = new ArrayList<>();
        for (Iterator<?> rows = allowed.getRows("ApprovalStatusDefinition"); rows.hasNext(); ) {
            names.add((String) ((Row) rows.next()).get("STATUSNAME"));
        }
        // Both assertions print the names that were found, so a failure shows the whole list.
        assertTrue(names.contains("Approved"), names.toString());
        assertFalse(names.contains("Yet To Initiate"), names.toString());
    }

    @Test
    void workflowEventsAreAnsweredWithTheirDisplayNames() throws Exception {
        long id;
        // the urgency's edit event, as the tests' schema ships it
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement("SELECT ID FROM WFEvent WHERE NAME = ?")) {
            // The edit event's id is read from WFEvent by its name rather than assumed.
            ps.setString(1, "edit");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getLong(1);
            }
        }
        // getPartialData is given the values to match and the field they match on, here one id on
        // "id", so exactly one event is expected.
        JSONArray events = ((WFEventHandler) Entity.getByName("wfevent").getHandlerInstance()).getPartialData(new Object[] {id}, "id");
        assertEquals(1, events.length(), events.toString());
        // The stored name edit is answered with the display name Edit.
        assertEquals("Edit", events.getJSONObject(0).getString("display_name"));
    }

    @Test
    void aLocationRefersToTheEntityItsModuleNames() throws Exception {
        CWLocationHandler handler = (CWLocationHandler) Entity.getByName("cw_location").getHandlerInstance();
        // These are temporary beans with only a name set. The referred entity follows that name:
        // asset.details maps to the asset entity and solution.details maps to user.
        EntityBeanObject asset = EntityBeanUtil.getTempObject("cw_location", 1L);
        asset.put("name", "asset.details");
        assertSame(Entity.getByName("asset"), handler.getRefferedEntity(asset));
        EntityBeanObject other = EntityBeanUtil.getTempObject("cw_location", 1L);
        other.put("name", "solution.details");
        assertSame(Entity.getByName("user"), handler.getRefferedEntity(other));

        // its criteria's history shows no values
        JSONObject diff = handler.transformHistoryDiffJson(new JSONObject().put("field", "criteria").put("previous_value", "a").put("current_value", "b"));
        // isNull holds whether a key is missing or set to JSON null, so either form passes.
        assertTrue(diff.isNull("previous_value") && diff.isNull("current_value"), diff.toString());
    }

    @Test
    void applicationSettingsHistoryShowsTheChangedSettingsInWords() throws Exception {
        Entity settings = Entity.getByName("application_setting");
        // The fixed HISTORYID 801 ties the two diff rows below to this edit of application_setting
        // record 1.
        insert("INSERT INTO AdminAuditHistory (HISTORYID, OPERATION, OPERATIONOWNERID, OPERATIONTIME, ENTITY, ENTITYID) VALUES (?, ?, ?, ?, ?, ?)",
                801, "edit", 1, 1000, "application_setting", 1);
        // The two diff rows are a numeric setting going from 2 to 3 and a boolean setting going
        // from false to true.
        insert("INSERT INTO AdminAuditHistoryDiff (HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES (?, ?, ?, ?), (?, ?, ?, ?)",
                801, "delete_admin_history", "2", "3", 801, "mandate_approval_comments", "false", "true");
        APIRequest request = APIRequest.getInstance(new InputData((JSONObject) null, settings, 1L), null, false, EntityOperation.GET);
        // The history convenience operation runs on a GET for record 1.
        request.convenienceOperationName = "history";
        settings.getHandlerInstance().handleAPICall(request);
        // The answer is rendered from request.result's er when a result was set, and otherwise
        // from request.er.
        JSONObject history = (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
        JSONArray diff = history.getJSONArray("history").getJSONObject(0).getJSONArray("diff");
        // Both diff rows come back in the diff array of a single history entry.
        assertEquals(2, diff.length(), history.toString());
        for (int i = 0; i < diff.length(); i++) {
            JSONObject entry = diff.getJSONObject(i);
            if ("delete_admin_history".equals(entry.getJSONObject("field").getString("name"))) {
                // The new value 3 is shown with the years key text added after a space.
                assertEquals("3 sdp.archive.adminSetup.years", entry.getString("current_value"));
            } else {
                // a setting turned on or off is told as such, without its previous value
                assertEquals("common.enabled", entry.getString("current_value"));
                assertFalse(entry.has("previous_value"));
            }
        }
    }

    @Test
    void aFlowIsReadWithItsStatementsAndTheConnectorsBetweenThem() throws Exception {
        // Module data and the workflow config are loaded inside this test, before the flow is
        // added.
        SDModuleUtil.initializeSDModule();
        WorkFlowConfig.initialize("target/test-classes/v3api");
        // the flow as its user adds it: its statements named by their keys, a start to a state (by its numbered port) to the end
        JSONArray statements = new JSONArray();
        // Each pair gives a statement's key and its name, which also serves as its statement_type;
        // e.g. s2 is a STATE statement.
        for (String[] statement : new String[][] {{"s1", "START"}, {"s2", "STATE"}, {"s3", "END"}}) {
            statements.put(new JSONObject().put("key", statement[0]).put("name", statement[1]).put("type", new JSONObject().put("statement_type", statement[1])));
        }
        // Two connectors join s1's output to s2's port1, and s2's port2 to s3's input. They refer
        // to statements by key because the statements have no ids yet.
        JSONArray connectors = new JSONArray()
                .put(new JSONObject().put("source", new JSONObject().put("source_statement", new JSONObject().put("key", "s1")).put("source_port", "output"))
                        .put("target", new JSONObject().put("target_statement", new JSONObject().put("key", "s2")).put("target_port", "port1")))
                .put(new JSONObject().put("source", new JSONObject().put("source_statement", new JSONObject().put("key", "s2")).put("source_port", "port2"))
                        .put("target", new JSONObject().put("target_statement", new JSONObject().put("key", "s3")).put("target_port", "input")));
        Entity flowBuilder = Entity.getByName("flow_builder");
        // The flow is tied to the urgency module by the module's name.
        APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("name", "Urgency flow").put("module", new JSONObject().put("name", "urgency"))
                .put("statements", statements).put("connectors", connectors), flowBuilder, null), null, false, EntityOperation.ADD);
        flowBuilder.getHandlerInstance().handleAPICall(add);
        // The result holder is chosen in the same way as in the history test.
        JSONObject added = (add.result != null ? add.result.er : add.er).getResultJSON(add.operation);
        long flow = added.getJSONObject("flow_builder").getLong("id");
        // The start statement's stored id is taken from the first statement in the answer, and the
        // read-back connector must point to that id.
        long start = added.getJSONObject("flow_builder").getJSONArray("statements").getJSONObject(0).getLong("id");
        APIRequest get = APIRequest.getInstance(new InputData((JSONObject) null, flowBuilder, flow), null, false, EntityOperation.GET);
        flowBuilder.getHandlerInstance().handleAPICall(get);
        JSONObject got = (get.result != null ? get.result.er : get.er).getResultJSON(get.operation);
        JSONObject bean = got.getJSONObject("flow_builder");
        assertEquals(3, bean.getJSONArray("statements").length(), got.toString());
        JSONObject connector = bean.getJSONArray("connectors").getJSONObject(0);
        // The read-back connector names its source by id, not by the key s1 it was added with.
        assertEquals(start, connector.getJSONObject("source").getJSONObject("source_statement").getLong("id"), got.toString());
        assertEquals("port1", connector.getJSONObject("target").getString("target_port"));

        // the flow's statements as the flow builder reads them: its start and end by their types
        FlowBuilderBean flowBean = (FlowBuilderBean) EntityBeanObject.getNewBeanObject(flowBuilder, bean);
        // The bean rebuilt from the read-back JSON finds the start and end statements by their
        // types, and the start's first outgoing connector leads to s2.
        assertEquals("s1", flowBean.getStartNode().getKey());
        assertEquals("s3", flowBean.getEndNode().getKey());
        assertEquals("s2", flowBean.getStartNode().getOutgoingConnectors().get(0).getTargetStatement().getKey());
    }

    @Test
    void anIntegrationKeyAddedWithItsRoleLetsItsOwnerIn() throws Exception {
        Entity integrationKey = Entity.getByName("integration_key");
        long sdAdmin;
        long owner;
        // One query reads both the SDAdmin role id and the administrator login id, as two scalar
        // subqueries.
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?), (SELECT USER_ID FROM AaaLogin WHERE NAME = ?)")) {
            ps.setString(1, "SDAdmin");
            ps.setString(2, "administrator");
            ResultSet rs = ps.executeQuery();
            rs.next();
            sdAdmin = rs.getLong(1);
            owner = rs.getLong(2);
        }
        // The key is added for the administrator, with the SDAdmin role given by its id.
        APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("name", "Monitoring").put("technician_id", owner)
                .put("roles", new JSONArray().put(new JSONObject().put("id", sdAdmin))), integrationKey, null), null, false, EntityOperation.ADD);
        integrationKey.getHandlerInstance().handleAPICall(add);
        // Only request.er is read here, because the ADD answers through it.
        JSONObject added = add.er.getResultJSON(add.operation);
        assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
        String stored = added.getJSONObject("integration_key").getString("key");
        // the validator made the key, kept encrypted; the key in the clear lets its owner in
        DataObject owned = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(CryptoUtil.decrypt(stored));
        // A lookup that finds the owner answers a DataObject holding the AaaLogin table. A null or
        // a missing table fails the test, and the object is printed.
        assertTrue(owned != null && owned.containsTable("AaaLogin"), String.valueOf(owned));
    }
}
