/*
 * Exercises several entity handlers against an in-memory H2 database in PostgreSQL mode. The
 * entity definitions are loaded once, and two live sites are seeded before any test runs. Each
 * test seeds rows directly over JDBC with insert or site, then drives a handler through call or
 * run the way the API dispatcher does. It checks the returned JSON, or reads tables back with
 * value. run turns a thrown exception into a failure message on the request, so a refusal shows up
 * as a failed response_status rather than as an error in the test. All tests share one database,
 * so rows one test writes stay visible to the others.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 008_com's v3 API handlers (com.calvodex.sdpod.v3api.handlerimpl), each called on its shipped entity definition
 * through APIRequest as the entity API calls it.
 */
class ComEntityHandlersTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes. The
     * helpers below rely on this, since each one opens and closes its own connection.
     */
    private static final String URL =
            "jdbc:h2:mem:comhandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    /**
     * Ids of the two live sites created in start. With more than one site standing, the queue test
     * expects siteid among a queue's allowed-value fields.
     */
    private static long mainSite;
    private static long branchSite;

    @BeforeAll
    static void start() throws Exception {
        // Points the server code at the same URL the JDBC helpers use, so rows inserted here are
        // the rows the handlers read.
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
        mainSite = site("Main office", false);
        branchSite = site("Branch office", false);
    }

    /**
     * Inserts an organization and reuses its generated key as the SITEID of a SiteDefinition row
     * carrying the deleted flag, so both rows share one id.
     */
    static long site(String name, boolean deleted) throws Exception {
        long id = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", name);
        insert("INSERT INTO SiteDefinition (SITEID, ISDELETED) VALUES (?, ?)", id, deleted);
        return id;
    }

    /**
     * Binds the values to the placeholders in order (JDBC indexes start at 1) and runs the
     * statement once. It returns the first generated key.
     */
    static long insert(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
                PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Returns 0 when the statement generated no key, for example an UPDATE or an
                // INSERT ... SELECT into a table with no generated column.
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    /**
     * Invokes the entity's handler directly and returns the JSON the API would send. If the
     * handler left a result, that result's messages are used; otherwise the request's own messages
     * are.
     */
    static JSONObject run(APIRequest request) throws Exception {
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        // getResultJSON is given the operation, so a GET, ADD or UPDATE each shape the JSON as
        // that operation does: the record under the entity's key plus response_status.
        return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
    }

    /**
     * Builds a request with no navigation info, so the entity is addressed at the top level and
     * not under a parent record.
     */
    static JSONObject call(InputData input, EntityOperation operation) throws Exception {
        return run(APIRequest.getInstance(input, null, false, operation));
    }

    /**
     * Lists up to 50 records of the entity and returns one label per record, sorted so results
     * compare regardless of database order.
     */
    static List<String> names(String entityName) throws Exception {
        Entity entity = Entity.getByName(entityName);
        JSONObject listed = call(new InputData(entity, new JSONObject().put("row_count", 50)), EntityOperation.GET);
        List<String> names = new ArrayList<>();
        JSONArray records = listed.optJSONArray(entity.getPluralName());
        // When the plural key is absent, for example because the handler refused the request, the
        // assertion fails and shows the whole response.
        assertTrue(records != null, listed.toString());
        // Site IP mappings carry no name, so their ipaddress is read instead. String.valueOf turns
        // a missing field into the text "null" rather than throwing.
        records.forEach(record -> names.add(String.valueOf(((JSONObject) record).opt(entityName.startsWith("site_ip") ? "ipaddress" : "name"))));
        Collections.sort(names);
        return names;
    }

    @Test
    void queueIsAddedAndReadBackAndOffersItsSiteWhileSitesAreInUse() throws Exception {
        Entity queue = Entity.getByName("queue");
        // The new queue's id is taken from the ADD response and used for the GET that follows.
        JSONObject added = call(new InputData(new JSONObject().put("name", "Network team").put("siteid", branchSite), queue, null), EntityOperation.ADD);
        long id = added.getJSONObject("queue").getLong("id");
        JSONObject got = call(new InputData((JSONObject) null, queue, id), EntityOperation.GET).getJSONObject("queue");
        assertEquals("Network team", got.getString("name"), got.toString());
        // two sites stand, so a queue's allowed values, as a list request asks for them, carry its site
        APIContext.setAPIrequest(APIRequest.getInstance(new InputData(queue, new JSONObject().put("row_count", 10)), null, false, EntityOperation.GET));
        try {
            assertTrue(Arrays.asList(((QueueHandler) queue.getHandlerInstance()).getFieldsForAllowedValues()).contains("siteid"));
        } finally {
            APIContext.removeAPIRequest();
        }
    }

    @Test
    void siteIpMappingsOfADeletedSiteAreNotListed() throws Exception {
        // One mapping belongs to the live main site and one to a deleted site. Only the live
        // site's range may be listed.
        long closed = site("Closed office", true);
        insert("INSERT INTO SiteIPMapping (SITEID, IPADDRESS) VALUES (?, ?)", mainSite, "10.0.0.0/24");
        insert("INSERT INTO SiteIPMapping (SITEID, IPADDRESS) VALUES (?, ?)", closed, "10.9.0.0/24");
        // This is an exact list comparison, so it also requires that no other mapping rows exist
        // in the shared database.
        assertEquals(List.of("10.0.0.0/24"), names("site_ip_mapping"));
    }

    /**
     * Returns the first column of the first row as text, or null when the query finds no row.
     */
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

    @Test
    void globalSettingKeepsOnlyItsDataChangesInTheAdminAuditTrail() throws Exception {
        Entity setting = Entity.getByName("global_personalize");
        // The setting is added and then updated with both a new key and new data, so the audit
        // trail has two changed columns it could record.
        JSONObject added = call(new InputData(new JSONObject().put("key", "browser_title").put("data", "Help desk"), setting, null), EntityOperation.ADD);
        long id = added.getJSONObject("global_personalize").getLong("id");
        call(new InputData(new JSONObject().put("key", "theme_settings").put("data", "Service desk"), setting, id), EntityOperation.UPDATE);
        // the key changed too, but only the data is audited
        assertEquals("data:Help desk>Service desk", value("SELECT STRING_AGG(d.COLUMNNAME || ':' || d.PREV_VALUE || '>' || d.CURRENT_VALUE, '|')"
                + " FROM AdminAuditHistoryDiff d JOIN AdminAuditHistory h ON h.HISTORYID = d.HISTORYID WHERE h.ENTITYID = ? AND h.OPERATION = ?", id, "edit"), added.toString());
    }

    @Test
    void scanStatusIsListedWithItsDisplayName() throws Exception {
        Entity scanStatus = Entity.getByName("scan_status");
        // Each status becomes "status=display_name". optString yields an empty display name rather
        // than throwing when one is missing. The list must hold exactly 8 entries.
        JSONArray statuses = call(new InputData(scanStatus, new JSONObject().put("row_count", 20)), EntityOperation.GET).getJSONArray("scan_statuses");
        List<String> shown = new ArrayList<>();
        statuses.forEach(status -> shown.add(((JSONObject) status).getString("status") + "=" + ((JSONObject) status).optString("display_name")));
        assertTrue(shown.contains("AGENT_DOWN=Agent not live"), shown.toString());
        assertEquals(8, shown.size());
    }

    @Test
    void notificationIsReadWithItsRecipients() throws Exception {
        // Two recipient rows, one TO and one CC, for the same notification. The handler must group
        // them into separate to and cc arrays of objects carrying email_id.
        long id = insert("INSERT INTO Notification (NOTIFICATIONTITLE, DESCRIPTION) VALUES (?, ?)", "Printer fixed", "Toner replaced");
        insert("INSERT INTO Notification_Recipients (NOTIFICATIONID, TO_CC_BCC, RECIPIENT_EMAIL) VALUES (?, ?, ?), (?, ?, ?)",
                id, "TO", "ann@example.com", id, "CC", "bob@example.com");
        JSONObject got = call(new InputData((JSONObject) null, Entity.getByName("notification"), id), EntityOperation.GET).getJSONObject("notification");
        assertEquals("ann@example.com", got.getJSONArray("to").getJSONObject(0).getString("email_id"), got.toString());
        assertEquals("bob@example.com", got.getJSONArray("cc").getJSONObject(0).getString("email_id"), got.toString());
    }

    @Test
    void scheduledTimerIsReadWithTheNameOfItsRunningStatus() throws Exception {
        // The running status is stored as a bare number. The handler must return it as an object
        // whose internal_name is read below.
        long id = insert("INSERT INTO TimerSchedule (RUNNING_STATUS, SCHEDULE_TIME) VALUES (?, ?)", 3, 1700000000000L);
        JSONObject got = call(new InputData((JSONObject) null, Entity.getByName("scheduled_timer"), id), EntityOperation.GET).getJSONObject("scheduled_timer");
        assertEquals("RUNNING", got.getJSONObject("schedule_status").getString("internal_name"), got.toString());
    }

    @Test
    void ruleIsReadWithTheLabelsOfItsCriteriasPlaceholders() throws Exception {
        // The urgency module's id is read from EntityDefinition.
        long module = Long.parseLong(value("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = ?", "urgency"));
        // The criterion compares against the placeholder $(today). The test later expects it back
        // as an object with the placeholder as id and its label as name.
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "name").put("condition", "is").put("value", "$(today)"));
        // made through the urgency's rule entity, as its user makes it (the modules and their workflows loaded as the start loads them)
        com.calvodex.servicedesk.v3api.utils.SDModuleUtil.initializeSDModule();
        // Reads workflow configuration from the same resource directory Entity.initialize used.
        com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.initialize("target/test-classes/v3api");
        JSONObject input = new JSONObject().put("name", "Same day").put("criteria", criteria).put("events", new JSONArray().put(new JSONObject().put("name", "create")))
                .put("actions", new JSONArray().put(new JSONObject().put("name", "Same day").put("type", "negate").put("sub_type", "conditional_action")
                        .put("negate_action", new JSONObject().put("reason", "Not today"))));
        // The add runs with the default helpdesk id bound to the thread. The finally block clears
        // it even if the add throws, so later tests see no helpdesk.
        com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(com.calvodex.mdh.MDHSettings.getInstance().getDefaultHelpdeskId());
        JSONObject added;
        try {
            added = call(new InputData(input, Entity.getByName("urgency_business_rule"), null), EntityOperation.ADD);
        } finally {
            com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(null);
        }
        long id = added.getJSONObject("urgency_business_rule").getLong("id");
        // The rule is read back through the generic wfrule entity under the same id, not through
        // the urgency rule entity it was added with.
        JSONObject got = call(new InputData((JSONObject) null, Entity.getByName("wfrule"), id), EntityOperation.GET).getJSONObject("wfrule");
        JSONObject value = got.getJSONArray("criteria").getJSONObject(0).getJSONObject("value");
        assertEquals("$(today)", value.getString("id"), got.toString());
        assertEquals("Today", value.getString("name"), got.toString());
    }

    @Test
    void orgRolesAreServedWithoutTheBuiltInDepartmentHeadAndReportingManager() throws Exception {
        Entity orgRole = Entity.getByName("org_role");
        // The role is added for the GROUP entity. Its display name and its symbol end up in two
        // different tables, checked by the two queries below.
        JSONObject added = call(new InputData(new JSONObject().put("name", "Group Lead").put("associated_entity", "GROUP"), orgRole, null), EntityOperation.ADD);
        // its name in RoleDefinition, its symbol in OrgRoles (OrgRolesValidator)
        assertEquals("Group Lead", value("SELECT r.ROLENAME FROM OrgRoles o JOIN RoleDefinition r ON r.ROLEID = o.ORGROLEID WHERE o.ASSOCIATEDENTITY = ?", "GROUP"), added.toString());
        assertEquals("$GROUP_LEAD$", value("SELECT ORGROLENAME FROM OrgRoles WHERE ASSOCIATEDENTITY = ?", "GROUP"), added.toString());
        // Only the added role is listed, so any built-in roles must be left out of the list.
        assertEquals(List.of("Group Lead"), names("org_role"));
        // listed for a change, a role of neither a user nor a department carries its category and its column (OrgRoleTransformer)
        String id = added.getJSONObject("org_role").getString("id");
        // The list is filtered by name change. The added role is then found in the results by its
        // id, and orElseThrow fails the test if it is absent.
        JSONArray forChange = call(new InputData(orgRole, new JSONObject().put("filter_by", new JSONObject().put("name", "change"))), EntityOperation.GET).getJSONArray("org_roles");
        JSONObject lead = IntStream.range(0, forChange.length()).mapToObj(forChange::getJSONObject).filter(r -> id.equals(r.getString("id"))).findFirst().orElseThrow();
        // For this role the associated column name equals the role's own id.
        assertEquals(id, lead.getString("associated_columnname"), lead.toString());
        assertTrue(lead.getJSONObject("associatedentity").has("name"), lead.toString());
        // Fetching id 1 must come back through run as a failed response_status, not as an
        // exception.
        JSONObject builtIn = call(new InputData((JSONObject) null, orgRole, 1L), EntityOperation.GET);
        assertEquals("failed", builtIn.getJSONObject("response_status").getString("status"), builtIn.toString());
    }

    @Test
    void supportGroupRolesAreTheOrgRolesOfGroups() throws Exception {
        // Fixed ids are used for two roles, one associated with GROUP and one with USER. Only the
        // GROUP role may appear among support group roles.
        insert("INSERT INTO OrgRoles (ORGROLEID, ORGROLENAME, ASSOCIATEDENTITY) VALUES (?, ?, ?), (?, ?, ?)", 901, "Group Manager", "GROUP", 902, "Mentor", "USER");
        assertTrue(names("support_group_role").contains("Group Manager"));
        assertTrue(!names("support_group_role").contains("Mentor"));
    }

    @Test
    void attachmentIsReadWithItsSizeAndAnUnsetAttachTimeAsNull() throws Exception {
        // ATTACHMENTSIZE 2560 bytes divided by 1024 gives 2.5, hence "2.5 KB". ATTACHEDON is
        // stored as 0 and must come back as null.
        long id = insert("INSERT INTO SDeskAttachment (ATTACHMENTNAME, ATTACHMENTPATH, ATTACHMENTSIZE, ATTACHEDON) VALUES (?, ?, ?, ?)", "log.txt", "Request/Jan2026", 2560L, 0L);
        JSONObject got = call(new InputData((JSONObject) null, Entity.getByName("attachment"), id), EntityOperation.GET).getJSONObject("attachment");
        assertEquals("2.5 KB", got.getJSONObject("size").getString("display_value"), got.toString());
        // isNull is true both for a JSON null and for a missing key, so either form passes.
        assertTrue(got.isNull("attached_on"), got.toString());
    }

    /** Posts the form to the roles' page (RoleDef.do) as the administrator. */
    static void roleDef(Tomcat tomcat, String form) throws Exception {
        // The port is read from the connector because the server is started on port 0, which takes
        // any free port.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/RoleDef.do"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test, with the page body shown as the message.
        assertEquals(200, answer.statusCode(), answer.body());
    }

    @Test
    void bellNotificationIsReadWithItsMessageAndDay() throws Exception {
        // a role of an integration key deleted on the roles' page (RoleDef.do) tells the key's owner
        long user = Long.parseLong(value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator"));
        // The server is stopped and destroyed in finally, so a failed step does not leave it
        // holding its port.
        Tomcat tomcat = SDServer.start(0);
        try {
            // The role is created through the page and given to a new integration key, then
            // deleted through the same page. That deletion is what produces the notification read
            // below.
            roleDef(tomcat, "mode=add&name=Key+readers&description=Read+only&addButton=Save");
            long role = Long.parseLong(value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "Key readers"));
            JSONObject key = run(APIRequest.getInstance(new InputData(new JSONObject().put("name", "Reader key").put("technician_id", user)
                    .put("roles", new JSONArray().put(new JSONObject().put("id", role))), Entity.getByName("integration_key"), null), null, false, EntityOperation.ADD));
            assertEquals("success", key.getJSONObject("response_status").getString("status"), key.toString());
            roleDef(tomcat, "mode=delete&id=" + role + "&confirm_delete=true");
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
        // The notifications are listed as the administrator by passing the user id to getInstance.
        JSONObject listed = run(APIRequest.getInstance(new InputData(Entity.getByName("user_notification"), new JSONObject().put("row_count", 10)), null, false, EntityOperation.GET, false, user));
        JSONObject notification = listed.getJSONArray("user_notifications").getJSONObject(0);
        assertEquals("A role of the integration key Reader key was deleted: the key is inactive", notification.getString("display_message"), listed.toString());
        // The notification was created during this test, so its client_time date is shown as
        // Today.
        assertEquals("Today", notification.getJSONObject("client_time").getString("date"), listed.toString());
        // marked read (mark_as_read) by the signed-in owner, it lowers his unread count by one
        long before = unreadCount(user);
        APIRequest read = APIRequest.getInstance(InputData.getInputDataForCustomOperation(new JSONObject(), Entity.getByName("user_notification"), notification.getLong("id")),
                null, false, EntityOperation.UPDATE, false, user);
        // The convenience operation name turns this UPDATE into the mark_as_read action on the one
        // notification.
        read.convenienceOperationName = "mark_as_read";
        // A credential for the owner is bound to the thread only around the call and cleared in
        // finally.
        AuthUtil.setUserCredential(new Credential(user, "administrator", "local", "host", List.of("SDAdmin"), TimeZone.getDefault(), Locale.ENGLISH));
        try {
            assertEquals("success", run(read).getJSONObject("response_status").getString("status"));
        } finally {
            AuthUtil.setUserCredential(null);
        }
        // The unread count is read before and after the call and must drop by exactly one.
        assertEquals(before - 1, unreadCount(user));
    }

    /**
     * Asks the unread_count convenience operation for the user, with no record id. The count comes
     * back under the singular user_notification key.
     */
    static long unreadCount(long user) throws Exception {
        APIRequest count = APIRequest.getInstance(new InputData((JSONObject) null, Entity.getByName("user_notification"), null), null, false, EntityOperation.GET, false, user);
        count.convenienceOperationName = "unread_count";
        return run(count).getJSONObject("user_notification").getLong("unread_count");
    }

    @Test
    void scheduledReportIsReadWithTheNamesOfTheReportsItsTaskSends() throws Exception {
        // The task input, the schedule task and two reports are linked through one shared task id.
        // The handler must join the reports' titles with ", " in the order they were mapped.
        long input = insert("INSERT INTO Task_Input (ADMIN_STATUS) VALUES (?)", 3);
        insert("INSERT INTO ReportScheduleTask (INSTANCE_ID, TASKID) VALUES (?, ?)", input, 77L);
        long tickets = insert("INSERT INTO CustomReports (TITLE, REPORTTYPE) VALUES (?, ?)", "Open tickets", "tabular");
        long spend = insert("INSERT INTO CustomReports (TITLE, REPORTTYPE) VALUES (?, ?)", "Monthly spend", "tabular");
        insert("INSERT INTO ReportScheduleMapping (TASKID, REPORTID) VALUES (?, ?), (?, ?)", 77L, tickets, 77L, spend);
        JSONObject got = call(new InputData((JSONObject) null, Entity.getByName("scheduled_report"), input), EntityOperation.GET).getJSONObject("scheduled_report");
        assertEquals("Open tickets, Monthly spend", got.getString("report_name"), got.toString());
    }
}
