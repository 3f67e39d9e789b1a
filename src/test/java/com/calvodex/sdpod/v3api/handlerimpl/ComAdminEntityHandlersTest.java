package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 008_com's v3 API handlers of the second batch (history hooks, scheduler, currency, attachments, …), each called on
 * its shipped entity definition through APIRequest as the entity API calls it.
 */
class ComAdminEntityHandlersTest {

    private static final String URL =
            "jdbc:h2:mem:comadminhandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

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
        APIRequest request = APIRequest.getInstance(input, navigation, false, operation);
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
    void editOfAFieldUpdateIsWrittenInItsActionsAuditTrailNamedByItsChanges() throws Exception {
        Entity action = Entity.getByName("wfaction");
        Entity fieldUpdate = Entity.getByName("wffieldupdateaction");
        long actionId = insert("INSERT INTO WFAction (NAME, TYPE) VALUES (?, ?)", "Raise priority", "field_update");
        NavigationInfo underAction = new NavigationInfo(action, actionId, action.getFieldByName("field_update"), null);
        JSONObject added = call(new InputData(new JSONObject().put("action", actionId).put("name", "priority").put("value", "Low"),
                fieldUpdate, null), underAction, EntityOperation.ADD);
        long id = added.getJSONObject("wffieldupdateaction").getLong("id");
        call(new InputData(new JSONObject().put("value", "High"), fieldUpdate, id), underAction, EntityOperation.UPDATE);
        // the add is named by the field update's name, the edit by its changes
        assertEquals("priority", value("SELECT DESCRIPTION FROM AdminAuditHistory WHERE ENTITY = ? AND ENTITYID = ? AND OPERATION = ?",
                "wfaction", actionId, "wffieldupdateaction_add"));
        String historyId = value("SELECT HISTORYID FROM AdminAuditHistory WHERE ENTITY = ? AND ENTITYID = ? AND OPERATION = ?",
                "wfaction", actionId, "wffieldupdateaction_edit");
        assertEquals("{\"FIELD_VALUE\":\"High\"}", value("SELECT DESCRIPTION FROM AdminAuditHistory WHERE HISTORYID = ?", historyId));
        assertEquals("Low", value("SELECT PREV_VALUE FROM AdminAuditHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = ?", historyId, "FIELD_VALUE"));
        assertEquals("High", value("SELECT CURRENT_VALUE FROM AdminAuditHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = ?", historyId, "FIELD_VALUE"));
    }

    @Test
    void vendorServiceAssociationsAndCurrenciesAreRefusedWithoutThePurchaseLicence() throws Exception {
        for (String name : new String[] {"vendor_service_association", "currency"}) {
            JSONObject listed = call(new InputData(Entity.getByName(name), new JSONObject().put("row_count", 10)), null, EntityOperation.GET);
            assertEquals(7001, listed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"),
                    listed.toString());
        }
    }

    @Test
    void timerStageIsReadThroughItsHandler() throws Exception {
        long timer = insert("INSERT INTO TimerAction (NAME) VALUES (?)", "Escalation");
        long stage = insert("INSERT INTO TimerStages (TIMERID, NAME, STAGE_NO) VALUES (?, ?, ?)", timer, "Remind", 1);
        JSONObject got = call(new InputData((JSONObject) null, Entity.getByName("timer_stage"), stage), null, EntityOperation.GET);
        assertEquals("Remind", got.getJSONObject("timer_stage").getString("name"), got.toString());
    }

    @Test
    void attachmentOfANotificationIsKeptUnderItsModuleAndMonthAndIsNotReadOnceDeleted() throws Exception {
        Entity attachment = Entity.getByName("attachment");
        long march2026 = java.time.ZonedDateTime.of(2026, 3, 15, 12, 0, 0, 0, java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        Entity notification = Entity.getByName("notification");
        long notificationId = insert("INSERT INTO Notification (NOTIFICATIONTITLE) VALUES (?)", "Disk replaced");
        NavigationInfo underNotification = new NavigationInfo(notification, notificationId, notification.getFieldByName("attachments"), null);
        // the caller hands on the notification's record, as AttachmentListener reads it
        com.calvodex.sdpod.v3api.bean.EntityBeanObject parent = com.calvodex.sdpod.v3api.bean.EntityBeanObject.getNewBeanObject(notification);
        parent.put("has_attachments", false);
        underNotification.setParentBean(parent);
        JSONObject added = call(new InputData(new JSONObject().put("name", "report.pdf").put("module", "Request")
                .put("attached_on", new JSONObject().put("value", String.valueOf(march2026))), attachment, null), underNotification, EntityOperation.ADD);
        long id = added.getJSONObject("attachment").getLong("id");
        String sep = java.io.File.separator;
        assertEquals(".." + sep + "fileAttachments" + sep + "Request" + sep + "Mar2026" + sep + id + sep + "report.pdf",
                value("SELECT ATTACHMENTPATH FROM SDeskAttachment WHERE ATTACHMENTID = ?", id), added.toString());
        // the notification holds it now, and says so
        assertEquals(String.valueOf(notificationId), value("SELECT NOTIFICATIONID FROM Notify_Attachments WHERE ATTACHMENTID = ?", id));
        assertEquals("TRUE", value("SELECT HASATTACHMENTS FROM Notification WHERE NOTIFICATIONID = ?", notificationId));
        insert("UPDATE SDeskAttachment SET ISDELETED = TRUE WHERE ATTACHMENTID = ?", id);
        JSONObject got = call(new InputData((JSONObject) null, attachment, id), null, EntityOperation.GET);
        assertEquals("failed", got.getJSONObject("response_status").getString("status"), got.toString());
    }

    @Test
    void weeklyScheduleIsReadBackWithItsDaysFromItsCalendar() throws Exception {
        Entity scheduler = Entity.getByName("scheduler");
        long id = insert("INSERT INTO Schedule (SCHEDULE_NAME) VALUES (?)", "Weekly backup_1");
        insert("INSERT INTO ScheduleDetails (SCHEDULE_ID, FREQUENCY) VALUES (?, ?)", id, "weekly");
        com.adventnet.taskengine.util.CalendarRowConfig weekly = new com.adventnet.taskengine.util.CalendarRowConfig();
        weekly.setScheduleType("WEEKLY");
        weekly.setSkipFrequency(2);
        weekly.setDaysOfWeek(new int[] {2, 6});
        com.adventnet.persistence.Row row = weekly.toCalendarRow();
        insert("INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, SKIP_FREQUENCY, DAY_OF_WEEK) VALUES (?, ?, ?, ?, ?)", id,
                row.get("REPEAT_FREQUENCY"), row.get("TIME_OF_DAY"), row.get("SKIP_FREQUENCY"), row.get("DAY_OF_WEEK"));
        JSONObject got = call(new InputData((JSONObject) null, scheduler, id), null, EntityOperation.GET).getJSONObject("scheduler");
        assertEquals(2, got.getInt("repeat_every"), got.toString());
        assertEquals("[2,6]", got.getJSONObject("weekly").getJSONArray("days_of_week").toString());
    }
}
