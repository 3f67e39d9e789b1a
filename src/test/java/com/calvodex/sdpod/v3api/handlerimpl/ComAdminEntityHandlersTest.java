/*
 * Runs the entity API's handlers end to end against an in-memory H2 database: each test seeds rows
 * with plain JDBC, builds an APIRequest for an entity looked up by name, passes it to that
 * entity's handler, and then checks both the JSON answer and the rows left behind. The database
 * and the entity definitions are set up once for the class and shared by every test, and no test
 * removes its rows. A test that lists records therefore relies on no other test adding records of
 * the same kind. Exceptions a handler throws are folded into the response's messages by run, so
 * refusals are asserted as status codes, fields or message keys rather than as thrown exceptions.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.TestDatabase;
import com.adventnet.taskengine.util.CalendarRowConfig;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * 008_com's v3 API handlers of the second batch (history hooks, scheduler, currency, attachments, …) and of the sixth
 * (the site's listener, asset groups, the rule validator), each called on its shipped entity definition through
 * APIRequest as the entity API calls it.
 */
@Tag("own-database")
class ComAdminEntityHandlersTest {

    /**
     * The database lives only in memory, in H2's PostgreSQL mode. DATABASE_TO_UPPER=FALSE and
     * CASE_INSENSITIVE_IDENTIFIERS=TRUE let the mixed-case table and column names in the SQL below
     * match. DB_CLOSE_DELAY=-1 keeps the database for the life of the JVM; without it, H2 would
     * drop the data once the last connection closes, and every helper here closes its connection
     * after one statement.
     */
    private static final String URL =
            "jdbc:h2:mem:comadminhandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    /**
     * Runs once before any test, so every test sees the same database and the same loaded
     * definitions, including rows earlier tests inserted.
     */
    @BeforeAll
    static void start() throws Exception {
        // The database is registered before the entity definitions are loaded. The assertions
        // below read the handlers' writes back through this same URL, so they depend on the
        // handlers writing to this database.
        TestDatabase.use(URL);
        // Each test finds its entities with Entity.getByName, from the definitions read out of the
        // test-classes copy of v3api.
        Entity.initialize("target/test-classes/v3api", false, false);
    }

    /**
     * Runs one statement on a fresh connection and returns the first generated key, or 0 when the
     * statement yields none. Most tests use the returned key as the new row's id. The soft-delete
     * step in the attachment test also sends an UPDATE through here and ignores the returned
     * value.
     */
    static long insert(String sql, Object... values) throws Exception {
        // Both the connection and the statement are closed when the method returns, so no
        // transaction or session state carries from one helper call to the next.
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
                PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // JDBC parameters are 1-based, so values[0] binds the first "?". For example, "Raise
            // priority" and "field_update" fill NAME and TYPE in the WFAction insert.
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Only the first key column is read, which is enough for tables with a single
                // generated id.
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    /**
     * Returns the first column of the first row as text, or null when the query finds nothing. The
     * assertions therefore compare numbers as their decimal text and booleans as H2's
     * "TRUE"/"FALSE". Where several rows match, only the first is seen.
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

    /**
     * Builds the request the way the entity API does for a plain operation and runs it; tests that
     * must set request fields first build the request themselves and call run.
     */
    static JSONObject call(InputData input, NavigationInfo navigation, EntityOperation operation) throws Exception {
        return run(APIRequest.getInstance(input, navigation, false, operation));
    }

    /**
     * Turns both a normal return and a thrown exception into the response JSON, so a test can
     * assert on response_status without catching anything.
     */
    static JSONObject run(APIRequest request) throws Exception {
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        // When the handler set a result, its response is the one rendered; otherwise the request's
        // own response is, which also holds any failure added just above.
        return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
    }

    @Test
    void editOfAFieldUpdateIsWrittenInItsActionsAuditTrailNamedByItsChanges() throws Exception {
        Entity action = Entity.getByName("wfaction");
        Entity fieldUpdate = Entity.getByName("wffieldupdateaction");
        long actionId = insert("INSERT INTO WFAction (NAME, TYPE) VALUES (?, ?)", "Raise priority", "field_update");
        // The field update is added beneath the action's field_update field, with the action row's
        // id as its parent. The audit assertions below look the history up by the action's entity
        // and id.
        NavigationInfo underAction = new NavigationInfo(action, actionId, action.getFieldByName("field_update"), null);
        JSONObject added = call(new InputData(new JSONObject().put("action", new JSONObject().put("id", actionId)).put("name", "priority").put("value", "Low"),
                fieldUpdate, null), underAction, EntityOperation.ADD);
        // The new record comes back under the entity's name, and its id is reused for the update
        // so that the edit changes the same row.
        long id = added.getJSONObject("wffieldupdateaction").getLong("id");
        call(new InputData(new JSONObject().put("value", "High"), fieldUpdate, id), underAction, EntityOperation.UPDATE);
        // the add is named by the field update's name, the edit by its changes
        assertEquals("priority", value("SELECT DESCRIPTION FROM AdminAuditHistory WHERE ENTITY = ? AND ENTITYID = ? AND OPERATION = ?",
                "wfaction", actionId, "wffieldupdateaction_add"));
        // The edit's history row is found by its operation name, and its id is then used to read
        // both its description and its per-column diff.
        String historyId = value("SELECT HISTORYID FROM AdminAuditHistory WHERE ENTITY = ? AND ENTITYID = ? AND OPERATION = ?",
                "wfaction", actionId, "wffieldupdateaction_edit");
        assertEquals("{\"FIELD_VALUE\":\"High\"}", value("SELECT DESCRIPTION FROM AdminAuditHistory WHERE HISTORYID = ?", historyId));
        // The diff records the value set by the add as the previous value and the update's value
        // as the current one: "Low" then "High" for FIELD_VALUE.
        assertEquals("Low", value("SELECT PREV_VALUE FROM AdminAuditHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = ?", historyId, "FIELD_VALUE"));
        assertEquals("High", value("SELECT CURRENT_VALUE FROM AdminAuditHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = ?", historyId, "FIELD_VALUE"));
    }

    @Test
    void actionIsRefusedWithoutASubTypeOrWithOneItsTypeDoesNotAllow() throws Exception {
        Entity action = Entity.getByName("wfaction");
        JSONObject input = new JSONObject().put("name", "Lower priority").put("type", "field_update")
                .put("field_update", new JSONArray().put(new JSONObject().put("name", "name").put("value", "Low")));
        // The input is copied through its text, so the second call can add sub_type to its own
        // copy while this call still sends none.
        JSONObject missing = call(new InputData(new JSONObject(input.toString()), action, null), null, EntityOperation.ADD);
        JSONObject refusal = missing.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        // A missing sub_type is refused with 4012, the same code a blank template name gets
        // further down. A sub_type the type doesn't allow is refused with 4001, and both refusals
        // name the sub_type field.
        assertEquals(4012, refusal.getInt("status_code"), missing.toString());
        assertEquals("sub_type", refusal.getString("field"), missing.toString());
        // only sub rules run as if-else
        JSONObject ifElse = call(new InputData(new JSONObject(input.toString()).put("sub_type", "if_else"), action, null), null, EntityOperation.ADD);
        refusal = ifElse.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4001, refusal.getInt("status_code"), ifElse.toString());
        assertEquals("sub_type", refusal.getString("field"), ifElse.toString());
    }

    @Test
    void vendorServiceAssociationsAndCurrenciesAreRefusedWithoutThePurchaseLicence() throws Exception {
        // Both entities are listed the same way, and each list is expected to be refused with 7001
        // in its first message instead of returning rows.
        for (String name : new String[] {"vendor_service_association", "currency"}) {
            JSONObject listed = call(new InputData(Entity.getByName(name), new JSONObject().put("row_count", 10)), null, EntityOperation.GET);
            assertEquals(7001, listed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"),
                    listed.toString());
        }
    }

    @Test
    void timerStageIsReadThroughItsHandler() throws Exception {
        // A timer is added with one nested stage, so that a stage record exists and its id can be
        // taken from the timer's response.
        JSONObject timer = call(new InputData(new JSONObject().put("name", "Escalation").put("module", new JSONObject().put("name", "urgency"))
                .put("stages", new JSONArray().put(new JSONObject().put("name", "Remind").put("stage_number", 1).put("initial_delay_configuration",
                        new JSONObject().put("type", "USER_DEFINED_TIME").put("time_interval", new JSONObject().put("hours", 1))))), Entity.getByName("timer"), null), null, EntityOperation.ADD);
        long stage = timer.getJSONObject("timer").getJSONArray("stages").getJSONObject(0).getLong("id");
        // The null is cast so that Java picks the constructor whose first parameter is a
        // JSONObject; the stage is then read by id alone, with no navigation.
        JSONObject got = call(new InputData((JSONObject) null, Entity.getByName("timer_stage"), stage), null, EntityOperation.GET);
        assertEquals("Remind", got.getJSONObject("timer_stage").getString("name"), got.toString());
    }

    @Test
    void attachmentOfANotificationIsKeptUnderItsModuleAndMonthAndIsNotReadOnceDeleted() throws Exception {
        Entity attachment = Entity.getByName("attachment");
        // Midday in the middle of the month keeps the instant inside the same month in any time
        // zone, so the expected month folder in the path doesn't depend on the zone it is
        // formatted in.
        long march2026 = ZonedDateTime.of(2026, 3, 15, 12, 0, 0, 0, ZoneId.systemDefault()).toInstant().toEpochMilli();
        Entity notification = Entity.getByName("notification");
        long notificationId = insert("INSERT INTO Notification (NOTIFICATIONTITLE) VALUES (?)", "Disk replaced");
        NavigationInfo underNotification = new NavigationInfo(notification, notificationId, notification.getFieldByName("attachments"), null);
        // the caller hands on the notification's record, as AttachmentListener reads it
        EntityBeanObject parent = EntityBeanObject.getNewBeanObject(notification);
        // The parent record says it has no attachments yet. The assertion after the add shows the
        // Notification row's flag set to TRUE.
        parent.put("has_attachments", false);
        underNotification.setParentBean(parent);
        // attached_on is sent as the epoch milliseconds in text, inside a value object, and the
        // module name becomes the second folder of the stored path.
        JSONObject added = call(new InputData(new JSONObject().put("name", "report.pdf").put("module", "Request")
                .put("attached_on", new JSONObject().put("value", String.valueOf(march2026))), attachment, null), underNotification, EntityOperation.ADD);
        long id = added.getJSONObject("attachment").getLong("id");
        String sep = File.separator;
        // The expected path is built with the platform's separator. It holds the module, the month
        // folder, the new attachment's id and the file name, in that order.
        assertEquals(".." + sep + "fileAttachments" + sep + "Request" + sep + "Mar2026" + sep + id + sep + "report.pdf",
                value("SELECT ATTACHMENTPATH FROM SDeskAttachment WHERE ATTACHMENTID = ?", id), added.toString());
        // the notification holds it now, and says so
        assertEquals(String.valueOf(notificationId), value("SELECT NOTIFICATIONID FROM Notify_Attachments WHERE ATTACHMENTID = ?", id));
        assertEquals("TRUE", value("SELECT HASATTACHMENTS FROM Notification WHERE NOTIFICATIONID = ?", notificationId));
        // The row is marked deleted directly in the table. A later GET by the same id must then
        // answer "failed" rather than return the record.
        insert("UPDATE SDeskAttachment SET ISDELETED = TRUE WHERE ATTACHMENTID = ?", id);
        JSONObject got = call(new InputData((JSONObject) null, attachment, id), null, EntityOperation.GET);
        assertEquals("failed", got.getJSONObject("response_status").getString("status"), got.toString());
    }

    @Test
    void attachmentAddedWithoutAParentIsKeptUnassociated() throws Exception {
        JSONObject added = call(new InputData(new JSONObject().put("name", "loose.txt").put("module", "Request")
                .put("attached_on", new JSONObject().put("value", String.valueOf(System.currentTimeMillis()))), Entity.getByName("attachment"), null), null, EntityOperation.ADD);
        assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
        assertEquals("FALSE", value("SELECT IS_ENTITY_ASSOCIATED FROM SDeskAttachment WHERE ATTACHMENTID = ?", added.getJSONObject("attachment").getLong("id")));
    }

    @Test
    void attachmentAddedThroughItsEntityIsCopiedForARecordWhereTheEntityKeepsOne() throws Exception {
        Entity attachment = Entity.getByName("attachment");
        Entity notification = Entity.getByName("notification");
        NavigationInfo underNotification = new NavigationInfo(notification, insert("INSERT INTO Notification (NOTIFICATIONTITLE) VALUES (?)", "Fan"),
                notification.getFieldByName("attachments"), null);
        underNotification.setParentBean(EntityBeanObject.getNewBeanObject(notification));
        JSONObject added = call(new InputData(new JSONObject().put("name", "notes.txt").put("module", "Request")
                .put("attached_on", new JSONObject().put("value", String.valueOf(System.currentTimeMillis()))), attachment, null), underNotification, EntityOperation.ADD);
        // The stored path is relative, so it is resolved to an absolute one before the file is
        // written where the copy will read it from.
        Path file = Path.of(AttachmentUtil.getInstance().getAbsolutePath(added.getJSONObject("attachment").getString("path")));
        // The attachment's folder may not exist yet, and Files.writeString fails when the parent
        // directory is missing.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "fan replaced");
        // The id list is wrapped in an ArrayList so that the list handed on can be modified,
        // unlike the one List.of returns. The copy's record comes back as the response data and is
        // read here as a JSONObject.
        Object copied = AttachmentAPIUtil.getInstance().handleAttachments(new ArrayList<>(List.of(added.getJSONObject("attachment").getLong("id"))),
                null, Entity.getByName("notification"), null, 1L, "attachments", "solution").er.getData();
        JSONObject copy = call(new InputData((JSONObject) null, attachment, ((JSONObject) copied).getLong("id")), null, EntityOperation.GET).getJSONObject("attachment");
        String sep = File.separator;
        // The copy is stored under the notification folder, not the Request folder of its source,
        // and its file holds the same text that was written for the source.
        assertTrue(copy.getString("path").startsWith(".." + sep + "fileAttachments" + sep + "notification" + sep), copy.toString());
        assertEquals("fan replaced", Files.readString(Path.of(AttachmentUtil.getInstance().getAbsolutePath(copy.getString("path")))));
    }

    @Test
    void weeklyScheduleIsReadBackWithItsDaysFromItsCalendar() throws Exception {
        Entity scheduler = Entity.getByName("scheduler");
        long id = insert("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", "Weekly backup_1");
        insert("INSERT INTO ScheduleDetails (SCHEDULE_ID, FREQUENCY) VALUES (?, ?)", id, "weekly");
        // The calendar row is built by CalendarRowConfig and its columns are copied into the
        // Calendar table, so the handler reads the stored form that config produces for a weekly
        // schedule.
        CalendarRowConfig weekly = new CalendarRowConfig();
        weekly.setScheduleType("WEEKLY");
        // A skip frequency of 2 is the value expected back as repeat_every, and the days array is
        // expected back unchanged as days_of_week.
        weekly.setSkipFrequency(2);
        weekly.setDaysOfWeek(new int[] {2, 6});
        Row row = weekly.toCalendarRow();
        insert("INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, SKIP_FREQUENCY, DAY_OF_WEEK) VALUES (?, ?, ?, ?, ?)", id,
                row.get("REPEAT_FREQUENCY"), row.get("TIME_OF_DAY"), row.get("SKIP_FREQUENCY"), row.get("DAY_OF_WEEK"));
        JSONObject got = call(new InputData((JSONObject) null, scheduler, id), null, EntityOperation.GET).getJSONObject("scheduler");
        assertEquals(2, got.getInt("repeat_every"), got.toString());
        assertEquals("[2,6]", got.getJSONObject("weekly").getJSONArray("days_of_week").toString());
    }

    @Test
    void attachmentOfASoftwareLicenseIsTiedToItsResourceAndListedUnderIt() throws Exception {
        Entity license = Entity.getByName("software_license");
        // Two licences on two resources are seeded, so the second list can show that the join
        // selects by the parent licence and does not return everything.
        long resource = insert("INSERT INTO Resources (RESOURCENAME) VALUES (?)", "Office 2024");
        insert("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSEKEY) VALUES (?, ?)", resource, "ABCD-1234");
        long other = insert("INSERT INTO Resources (RESOURCENAME) VALUES (?)", "Visio 2024");
        insert("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSEKEY) VALUES (?, ?)", other, "EFGH-5678");
        Entity attachment = Entity.getByName("software_license_attachment");
        NavigationInfo underLicense = new NavigationInfo(license, resource, license.getFieldByName("attachments"), null);
        JSONObject added = call(new InputData(new JSONObject().put("name", "licence.pdf").put("module", "SoftwareLicense")
                .put("attached_on", new JSONObject().put("value", String.valueOf(System.currentTimeMillis()))), attachment, null),
                underLicense, EntityOperation.ADD);
        // The attachment is added under the first licence's resource id, which also serves as the
        // licence's id in the navigation.
        long id = added.getJSONObject("software_license_attachment").getLong("id");
        // SoftwareLicenseHandler ties it to the licence's resource
        assertEquals(String.valueOf(resource), value("SELECT RESOURCEID FROM ResourceAttachment WHERE ATTACHMENTID = ?", id));
        // listed under its licence (SoftwareLicenseAttachmentHandler's join through SoftwareLicenses), not under another
        JSONObject listed = call(new InputData(attachment, new JSONObject().put("row_count", 10)), underLicense, EntityOperation.GET);
        assertEquals(id, listed.getJSONArray("attachments").getJSONObject(0).getLong("id"), listed.toString());
        JSONObject otherList = call(new InputData(attachment, new JSONObject().put("row_count", 10)),
                new NavigationInfo(license, other, license.getFieldByName("attachments"), null), EntityOperation.GET);
        // An empty list may come back without an attachments key at all, so a missing array counts
        // as zero records.
        assertEquals(0, otherList.optJSONArray("attachments") == null ? 0
                : otherList.getJSONArray("attachments").length(), otherList.toString());
    }

    /**
     * Joins the name of each record in the response's plural array with commas, for example "a,b"
     * for two records named a and b. It returns an empty string when the array is absent, and
     * records without a name add an empty entry.
     */
    static String names(JSONObject listed, String plural) {
        StringBuilder names = new StringBuilder();
        JSONArray records = listed.optJSONArray(plural);
        // The null check is part of the loop condition, so a response without the array ends the
        // loop before any element is read.
        for (int i = 0; records != null && i < records.length(); i++) {
            names.append(names.length() == 0 ? "" : ",").append(records.getJSONObject(i).optString("name"));
        }
        return names.toString();
    }

    @Test
    void businessRulesAndCustomTriggersAreListedApartByTheirType() throws Exception {
        String rule = "INSERT INTO WFRule (NAME, RULE_TYPE) VALUES (?, ?)";
        // One rule and one group of each type are inserted. Each list must then contain exactly
        // one name, so the joined string equals that name alone; any other test that adds a rule
        // or group of these types would break this.
        insert(rule, "Route to network team", "BUSINESS_RULES");
        insert(rule, "Notify on reopen", "CUSTOM_TRIGGER");
        String group = "INSERT INTO WFGroup (NAME, MODULEID, RULE_TYPE) VALUES (?, ?, ?)";
        // Both groups use module id 1; they differ only in RULE_TYPE, and that is what sets them
        // apart in the two group lists.
        insert(group, "Routing", 1, "BUSINESS_RULES");
        insert(group, "Reminders", 1, "CUSTOM_TRIGGER");
        JSONObject page = new JSONObject().put("row_count", 10);
        assertEquals("Route to network team", names(call(new InputData(Entity.getByName("business_rule"), page), null, EntityOperation.GET), "business_rules"));
        assertEquals("Notify on reopen", names(call(new InputData(Entity.getByName("custom_trigger"), page), null, EntityOperation.GET), "custom_triggers"));
        assertEquals("Routing", names(call(new InputData(Entity.getByName("business_rule_group"), page), null, EntityOperation.GET), "business_rule_groups"));
        assertEquals("Reminders", names(call(new InputData(Entity.getByName("custom_trigger_group"), page), null, EntityOperation.GET), "custom_trigger_groups"));
    }

    @Test
    void completedMaintenanceIsNeitherEnabledNorEditedWithoutANewSchedule() throws Exception {
        Entity maintenance = Entity.getByName("maintenance");
        long schedule = insert("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", "Monthly patching_1");
        // STATE 2 is the state this test treats as completed, and the schedule row exists so the
        // maintenance has a SCHEDULE_ID.
        long id = insert("INSERT INTO MaintenanceDetails (SUBJECT, STATE, SCHEDULE_ID) VALUES (?, ?, ?)", "Patch the mail server", 2, schedule);
        // "enable" is a named operation on an UPDATE; the custom-operation input carries an empty
        // body and the maintenance id.
        APIRequest enable = APIRequest.getInstance(InputData.getInputDataForCustomOperation(new JSONObject(), maintenance, id),
                null, false, EntityOperation.UPDATE);
        enable.convenienceOperationName = "enable";
        JSONObject refused = run(enable);
        assertEquals("maintenance.completed.error", refused.getJSONObject("response_status").getJSONArray("messages")
                .getJSONObject(0).getString("message"), refused.toString());
        APIRequest edit = APIRequest.getInstance(new InputData(new JSONObject().put("subject", "Patch it again"), maintenance, id),
                null, false, EntityOperation.UPDATE);
        // The edit is marked as coming from a client. It is refused with 4012, and the SUBJECT
        // read back afterwards still holds the seeded text.
        edit.requestPolicy.fromClient = true;
        JSONObject edited = run(edit);
        assertEquals(4012, edited.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"),
                edited.toString());
        assertEquals("Patch the mail server", value("SELECT SUBJECT FROM MaintenanceDetails WHERE MAINTENANCEID = ?", id));
    }

    @Test
    void suspendedMaintenanceStopsItsScheduleAndIsEnabledAgain() throws Exception {
        Entity maintenance = Entity.getByName("maintenance");
        long schedule = insert("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", "Weekly cleanup_1");
        // The task input starts with ADMIN_STATUS 3, and its generated key is the INSTANCE_ID the
        // loop reads the status back from.
        long taskInput = insert("INSERT INTO Task_Input (SCHEDULE_ID, ADMIN_STATUS) VALUES (?, ?)", schedule, 3);
        long id = insert("INSERT INTO MaintenanceDetails (SUBJECT, STATE, SCHEDULE_ID) VALUES (?, ?, ?)", "Clean the temp folders", 1, schedule);
        // Each step is {operation, expected STATE, expected ADMIN_STATUS}. "suspend" takes the
        // maintenance from state 1 to 0 and its task from 3 to 4; "enable" takes them back to 1
        // and 3.
        for (String[] step : new String[][] {{"suspend", "0", "4"}, {"enable", "1", "3"}}) {
            APIRequest request = APIRequest.getInstance(InputData.getInputDataForCustomOperation(new JSONObject(), maintenance, id),
                    null, false, EntityOperation.UPDATE);
            request.convenienceOperationName = step[0];
            JSONObject answer = run(request);
            assertEquals("success", answer.getJSONObject("response_status").getString("status"), answer.toString());
            assertEquals(step[1], value("SELECT STATE FROM MaintenanceDetails WHERE MAINTENANCEID = ?", id));
            assertEquals(step[2], value("SELECT ADMIN_STATUS FROM Task_Input WHERE INSTANCE_ID = ?", taskInput));
        }
        // each change of state is in the maintenance's history, suspended then active again
        assertEquals("state.suspended", value("SELECT d.CURRENT_VALUE FROM MaintenanceHistoryDiff d JOIN MaintenanceHistory h"
                + " ON h.HISTORYID = d.HISTORYID WHERE h.MAINTENANCEID = ? ORDER BY h.HISTORYID", id));
        // read back active through MaintenanceTransformer: its events (its schedule holds none), and in the list the schedule
        // that MaintenanceToScheduleMapping gives it (none)
        JSONObject got = call(new InputData((JSONObject) null, maintenance, id), null, EntityOperation.GET);
        assertEquals("[]", got.getJSONObject("maintenance").getJSONArray("events").toString(), got.toString());
        // The list is paged at 100, so the new maintenance must fall within the first 100 records
        // of the shared database.
        JSONObject listed = call(new InputData(maintenance, new JSONObject().put("row_count", 100)), null, EntityOperation.GET);
        JSONObject listedOne = null;
        // Keeps the listed record whose id matches. If none matches, listedOne stays null and the
        // following assertion fails with an exception instead of a clear message.
        for (Object each : listed.getJSONArray("maintenances")) {
            listedOne = ((JSONObject) each).getLong("id") == id ? (JSONObject) each : listedOne;
        }
        assertEquals("{}", listedOne.getJSONObject("scheduler").toString(), listed.toString());
    }

    @Test
    void notificationTemplatesOfOtherModulesAreHiddenFromANonAdministratorAndASystemTemplateIsNotDeleted() throws Exception {
        Entity template = Entity.getByName("notification_template");
        String sql = "INSERT INTO NotificationContent (MODULE, NOTIFICATIONTYPE, NAME) VALUES (?, ?, ?)";
        long requestTemplate = insert(sql, "request", "RequestClosed_E-Mail", "Request closed");
        // The second template is in the change module, the one the restricted user's list is
        // expected to leave out.
        insert(sql, "change", "ChangeApproved_E-Mail", "Change approved");
        APIRequest list = APIRequest.getInstance(new InputData(template, new JSONObject().put("row_count", 100)), null, false, EntityOperation.GET);
        list.userId = 424242L; // a user without the SDAdmin role, not the system user
        JSONObject listed = run(list);
        String names = names(listed, "notification_templates");
        assertEquals(true, names.contains("Request closed"), listed.toString());
        assertEquals(false, names.contains("Change approved"), listed.toString());
        APIRequest delete = APIRequest.getInstance(new InputData((JSONObject) null, template, requestTemplate), null, false, EntityOperation.DELETE);
        // The delete runs as the same restricted user. The answer must be "failed", and the row's
        // NAME is read back to prove nothing was removed.
        delete.userId = list.userId;
        JSONObject deleted = run(delete);
        assertEquals("failed", deleted.getJSONObject("response_status").getString("status"), deleted.toString());
        assertEquals("Request closed", value("SELECT NAME FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", requestTemplate));
        // the dollar variables are asked of a module's workflow: a module without one is refused
        APIRequest variables = APIRequest.getInstance(InputData.getInputDataForCustomOperation(new JSONObject().put("module", "nosuchmodule"),
                template, null), null, false, EntityOperation.GET);
        variables.convenienceOperationName = "subject_dollar_variables";
        JSONObject refused = run(variables);
        assertEquals("module", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"),
                refused.toString());
    }

    @Test
    void aSiteAddedThroughTheApiKeepsItsSettingsAndGetsTheTechniciansOfTheSiteItRefersTo() throws Exception {
        Entity site = Entity.getByName("site");
        // The first site is added through the API, so that it exists as the handler creates it
        // before another site refers to it.
        long head = call(new InputData(new JSONObject().put("name", "Main office"), site, null), null, EntityOperation.ADD)
                .getJSONObject("site").getLong("id");
        long tech = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Tom");
        // The technician is mapped to the first site only; any mapping for the new site has to
        // come from the handler copying it.
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", tech, head);
        // Technicians are set to "refer" mode, pointing at the first site's id. The response is
        // expected to echo that id back, as text.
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
        // Two sites are added, and each of the three users is mapped to one of them. The list must
        // then show the groups created by the requesting user and by the colleague on the same
        // site, but not the one created by the user of the other site.
        long mine = call(new InputData(new JSONObject().put("name", "Dock"), site, null), null, EntityOperation.ADD).getJSONObject("site").getLong("id");
        long other = call(new InputData(new JSONObject().put("name", "Yard"), site, null), null, EntityOperation.ADD).getJSONObject("site").getLong("id");
        long me = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Rita");
        long colleague = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Carl");
        long stranger = insert("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", "Sam");
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", me, mine);
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", colleague, mine);
        insert("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)", stranger, other);
        insert("INSERT INTO ResourceGroup (GROUPNAME, CREATEDBY) VALUES (?, ?)", "Rita's laptops", me);
        long printers = insert("INSERT INTO ResourceGroup (GROUPNAME, CREATEDBY) VALUES (?, ?)", "Dock printers", colleague);
        insert("INSERT INTO ResourceGroup (GROUPNAME, CREATEDBY) VALUES (?, ?)", "Yard scanners", stranger);
        Entity group = Entity.getByName("asset_group");
        // Sets the current credential to the requesting user with only the SDTechnician role, and
        // the request's userId is set to the same user.
        AuthUtil.setUserCredential(new Credential(me, "rita", "local", "host", List.of("SDTechnician"), TimeZone.getDefault(), Locale.ENGLISH));
        try {
            APIRequest list = APIRequest.getInstance(new InputData(group, new JSONObject().put("row_count", 50)), null, false, EntityOperation.GET);
            list.userId = me;
            String names = run(list).getJSONArray("asset_groups").toString();
            assertTrue(names.contains("Rita's laptops") && names.contains("Dock printers") && !names.contains("Yard scanners"), names);
            // The colleague's group is also read by id under the same credential, so the
            // single-record path is tested as well as the list.
            APIRequest get = APIRequest.getInstance(new InputData((JSONObject) null, group, printers), null, false, EntityOperation.GET);
            get.userId = me;
            JSONObject got = run(get);
            assertEquals("Dock printers", got.getJSONObject("asset_group").getString("name"), got.toString());
        } finally {
            // The credential is cleared even when an assertion fails, so tests that run afterwards
            // don't run under this user.
            AuthUtil.setUserCredential(null);
        }
    }

    @Test
    void aRuleIsNotEditedWhileNoWorkflowOfItsTypeIsConfiguredForTheRuleEntitysModule() throws Exception {
        Entity rule = Entity.getByName("wfrule");
        // The urgency entity's id is read from EntityDefinition. If no such row exists, parseLong
        // fails on the null and the test stops here.
        long module = Long.parseLong(value("SELECT ENTITY_ID FROM EntityDefinition WHERE API_NAME = ?", "urgency"));
        // The rule is stored with a TIMERS type and order 1, in the urgency module, before the API
        // tries to rename it.
        long id = insert("INSERT INTO WFRule (NAME, MODULEID, RULE_TYPE, ORDERID) VALUES (?, ?, ?, ?)", "Escalate", module, "TIMERS", 1);
        // WFRuleValidator: the rule entity names no module (its field's default), so no workflow conf is found
        JSONObject renamed = call(new InputData(new JSONObject().put("name", "Escalate early"), rule, id), null, EntityOperation.UPDATE)
                .getJSONObject("response_status");
        // The rename is refused on rule_type, and NAME is read back to show the row kept its old
        // name.
        assertEquals("rule_type", renamed.getJSONArray("messages").getJSONObject(0).getString("field"), renamed.toString());
        assertEquals("Escalate", value("SELECT NAME FROM WFRule WHERE RULEID = ?", id));
    }
    @Test
    void attachmentSettingsAreReadWithTheExtensionsOfTheMimeRegistry() throws Exception {
        Entity settings = Entity.getByName("attachment_settings");
        // The settings are read as the single record with id 1.
        JSONObject got = call(new InputData((JSONObject) null, settings, 1L), null, EntityOperation.GET);
        JSONObject shown = got.getJSONObject("attachment_settings");
        assertEquals("All Files", shown.getString("filter_type"), got.toString());
        // The size is compared through toString, so the check passes whether the JSON holds it as
        // a number or as a string.
        assertEquals("10", shown.get("attachment_size").toString());
        assertEquals(false, shown.getBoolean("is_fos_service"));
        // the extensions offered are the MIME registry's
        APIRequest offered = APIRequest.getInstance(new InputData(settings, new JSONObject().put("row_count", 2000)), null, false, EntityOperation.GET);
        offered.convenienceOperationName = "extensions";
        assertTrue(run(offered).getJSONArray("extensions").toString().contains("{\"name\":\"7z\",\"id\":\"7z\"}"));
        // their save is V3APIServletTest's: the settings page sends them as the handler reads them
    }

    /**
     * A custom notification template (NotificationTemplateValidator): its type is made of its name and mode, its module
     * takes the stored form, a name taken in its module and type is refused (4008), a blank one too (4012).
     */
    @Test
    void aCustomNotificationTemplateIsTypedByItsNameAndModeAndItsNameIsItsOwn() throws Exception {
        Entity template = Entity.getByName("notification_template");
        // Every add starts from a fresh copy of this body, so changing the mode or the name for
        // one call never leaks into the next.
        JSONObject outage = new JSONObject().put("name", "Outage").put("module", "request").put("subject", "Down").put("content", "Down");
        // With "SMS" as mode, the type is built as custom_template_ followed by the name and the
        // mode. The third add copies the e-mail template's name, module and mode, so it is the one
        // refused as taken.
        JSONObject sms = call(new InputData(new JSONObject(outage.toString()).put("mode", "SMS"), template, null), null, EntityOperation.ADD);
        assertEquals("custom_template_Outage_SMS", sms.getJSONObject("notification_template").getString("type"), sms.toString());
        assertEquals("Request", sms.getJSONObject("notification_template").getString("module"));
        // With no mode given, the type ends in "E-Mail", so the e-mail mode is the default.
        JSONObject mail = call(new InputData(new JSONObject(outage.toString()), template, null), null, EntityOperation.ADD);
        assertEquals("custom_template_Outage_E-Mail", mail.getJSONObject("notification_template").getString("type"), mail.toString());
        JSONObject taken = call(new InputData(new JSONObject(outage.toString()), template, null), null, EntityOperation.ADD);
        JSONObject blank = call(new InputData(new JSONObject(outage.toString()).put("name", " "), template, null), null, EntityOperation.ADD);
        for (JSONObject refused : new JSONObject[] {taken, blank}) {
            JSONObject message = refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
            assertEquals("name", message.getString("field"), refused.toString());
            // The expected code is picked by identity: 4008 for the duplicate name, 4012 for the
            // name that is only a space.
            assertEquals(refused == taken ? 4008 : 4012, message.getInt("status_code"), refused.toString());
        }
    }
}
