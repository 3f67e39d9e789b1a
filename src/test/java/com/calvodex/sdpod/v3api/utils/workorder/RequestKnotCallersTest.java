/*
 * Tests, against one in-memory H2 database in PostgreSQL mode, the utilities that work on
 * requests, tasks, templates, problems, timesheets and notices. The database is chosen before the
 * entities and the relational layer are set up once for the class. Each test puts its rows in by
 * plain JDBC through insert, calls one utility, and reads the outcome back through value or the
 * returned object. All tests share the one database and delete nothing, so rows from one test stay
 * visible to the others.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.server.TestDatabase;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.json.JSONArray;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The rules that the files calling into the request knot rest on (part-001-007m): trash, tasks, templates. */
@Tag("own-database")
class RequestKnotCallersTest {

    /**
     * DATABASE_TO_UPPER=FALSE keeps identifiers in the case written, and DB_CLOSE_DELAY=-1 keeps
     * the in-memory database alive while the JVM runs, so each helper's short-lived connection
     * sees the same data.
     */
    private static final String URL =
            "jdbc:h2:mem:requestknotcallers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
        RelationalAPI.init();
    }

    /**
     * Binds values to the 1-based parameters in order and returns the first generated key, so a
     * test can link later rows to this one; it returns 0 when the driver reports no key.
     */
    private static long insert(String sql, Object... values) throws Exception {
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

    /**
     * Returns the first column of the first row as a string, or null when no row matches; a SQL
     * NULL column also gives null, so a null here does not by itself show that the row is gone.
     */
    private static String value(String sql, Object key) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Test
    void onlyTrashedRequestsAreDeletedForGood() throws Exception {
        long trashed = insert("INSERT INTO WorkOrder (TITLE) VALUES (?)", "Old printer request");
        // The delete-history row marks the first request as trashed; the second request has none.
        insert("INSERT INTO WorkOrderDeleteHistory (WORKORDERID, DELETEDDATE) VALUES (?, ?)", trashed, 1L);
        long live = insert("INSERT INTO WorkOrder (TITLE) VALUES (?)", "Laptop does not boot");
        // The list that comes back holds the ids that were not deleted; only the trashed request
        // goes, so the live one is the single id returned.
        List<Long> failed = WorkOrderAPIUtil.getInstance().deleteWorkOrders(new Long[]{trashed, live}, true);
        assertEquals(Arrays.asList(live), failed);
        assertNull(value("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ?", trashed));
        assertEquals("Laptop does not boot", value("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ?", live));
    }

    @Test
    void releasesLongInTheTrashAreRemoved() throws Exception {
        // DELETED_TIME 1000 ms after the epoch is far older than the current time given to the
        // second release; only the old one is expected to be removed.
        long old = insert("INSERT INTO ReleaseDetails (TITLE, DELETED_TIME) VALUES (?, ?)", "Q1 rollout", 1000L);
        long recent = insert("INSERT INTO ReleaseDetails (TITLE, DELETED_TIME) VALUES (?, ?)", "Q4 rollout", System.currentTimeMillis());
        ReleaseUtil.getInstance().cleanTrashedReleases();
        assertNull(value("SELECT TITLE FROM ReleaseDetails WHERE RELEASEID = ?", old));
        assertEquals("Q4 rollout", value("SELECT TITLE FROM ReleaseDetails WHERE RELEASEID = ?", recent));
    }

    @Test
    void aRequestsTasksFollowItsNewSite() throws Exception {
        // The task starts on site 1 with group 5 and owner 7.
        long task = insert("INSERT INTO TaskDetails (TITLE, SITEID, GROUPID, OWNERID) VALUES (?, ?, ?, ?)", "Swap the disk", 1L, 5L, 7L);
        long request = insert("INSERT INTO WorkOrder (TITLE) VALUES (?)", "Disk failing");
        insert("INSERT INTO WorkOrderToTaskDetails (WORKORDERID, TASKID) VALUES (?, ?)", request, task);
        // Moving the linked request to site 2 carries the task to site 2 and clears its group and
        // owner; the SITEID check first proves the row still exists, so the null checks mean
        // cleared columns.
        TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(2L, request, "request");
        assertEquals("2", value("SELECT SITEID FROM TaskDetails WHERE TASKID = ?", task));
        assertNull(value("SELECT GROUPID FROM TaskDetails WHERE TASKID = ?", task));
        assertNull(value("SELECT OWNERID FROM TaskDetails WHERE TASKID = ?", task));
    }

    @Test
    void theTasksOfTodayAreAnOwnersScheduledForToday() throws Exception {
        long now = System.currentTimeMillis();
        long mine = insert("INSERT INTO TaskDetails (TITLE, OWNERID, SCHEDULEDSTARTTIME) VALUES (?, ?, ?)", "Visit the branch", 71L, now);
        // 7 × 24 × 3600 × 1000 = 604,800,000 ms puts this task a week out, so it falls outside
        // "Today" even though the owner matches.
        insert("INSERT INTO TaskDetails (TITLE, OWNERID, SCHEDULEDSTARTTIME) VALUES (?, ?, ?)", "Visit next week", 71L, now + 7L * 24 * 3600 * 1000);
        insert("INSERT INTO TaskDetails (TITLE, OWNERID, SCHEDULEDSTARTTIME) VALUES (?, ?, ?)", "Someone else's visit", 72L, now);
        SelectQuery query = TaskSummaryUtils.getInstance().getSelectQueryForTaskDetails(false);
        // Owner 71 and "Today" keep only the first task: the second fails on date and the third on
        // owner.
        query.setCriteria(TaskSummaryUtils.getInstance().getCriteriaForType("All", "Today", 71L));
        DataObject today = DataAccess.get(query);
        assertEquals(1, today.size("TaskDetails"));
        assertEquals(mine, ((Number) today.getFirstValue("TaskDetails", "TASKID")).longValue());
    }

    @Test
    void taskDependenciesAndTemplateModules() throws Exception {
        long parent = insert("INSERT INTO TaskDetails (TITLE) VALUES (?)", "Order the part");
        long child = insert("INSERT INTO TaskDetails (TITLE) VALUES (?)", "Fit the part");
        insert("INSERT INTO Task_Dependencies (TASKID, CHILD_TASKID) VALUES (?, ?)", parent, child);
        EntityBeanObject task = new EntityBeanObject();
        // The child's details show the parent as its one parent task, with the id as a string, and
        // list no child tasks because the child has none.
        TaskDependencyUtil.addDependencyDetails(null, Arrays.asList(child), task);
        JSONObject deps = task.getJSONObject("dependencies");
        assertEquals(String.valueOf(parent), deps.getJSONArray("parent_tasks").getJSONObject(0).getString("id"));
        assertEquals(0, deps.getJSONArray("child_tasks").length());

        long used = insert("INSERT INTO TaskTemplateDetails (TITLE) VALUES (?)", "Back up the data");
        long unused = insert("INSERT INTO TaskTemplateDetails (TITLE) VALUES (?)", "Label the cables");
        insert("INSERT INTO RequestTaskTemplate (REQTEMPLATEID, TEMPLATEID) VALUES (?, ?)", 3L, used);
        // Every id asked for must have an entry: the unused template maps to an empty list, not
        // null, or isEmpty would throw.
        Map<Long, List<String>> modules = TaskTemplateUtil.getAssociatedModulesMap(Arrays.asList(used, unused));
        assertEquals(Arrays.asList("request"), modules.get(used));
        assertTrue(modules.get(unused).isEmpty());
        assertTrue(CommonUtil.getBooleanValue("TRUE"));
    }

    @Test
    void aProblemsNoticeIsFilledFromItsRow() throws Exception {
        // The angle brackets in the title test escaping: with the last flag true, the notice
        // carries them as &lt; and &gt;.
        long problem = insert("INSERT INTO Problem (TITLE, DESCRIPTION) VALUES (?, ?)", "Mail <queue> stalls", "Since Monday");
        DataObject problemDO = ProblemManagementUtil.getInstance().getProblemDO(String.valueOf(problem));
        NotificationUtil notices = NotificationUtil.getInstance();
        assertEquals("Problem " + problem + ": Mail &lt;queue&gt; stalls",
                notices.getReplacedString("Problem $ProblemID: $Title", problemDO, notices.getReplaceListForProblem(), true));
        assertEquals("/problems/" + problem, ProblemAndChangeUtil.getInstance().replaceLink("$Link", problem, "Problem"));
        // Each address in the comma-separated list keeps its first character and its domain, and
        // the rest of the local part becomes ***, so "john.doe" becomes "j***".
        assertEquals("j***@example.com, a***@b.org", SecurityUtil.getInstance().getMaskedContent("john.doe@example.com, ann@b.org"));
        // no technician on the problem: the closure notice to the technicians has no one to go to
        assertEquals("", ProblemManagementUtil.getInstance().getProbNotification("PR_NOT_TECH", String.valueOf(problem)).get("TO"));
    }

    @Test
    void worklogsOfASubmittedTimesheetStay() throws Exception {
        // Charge 901 hangs on the timesheet with status 2 and cannot be deleted; 902 on status 1
        // and 903, on no timesheet, can.
        long submitted = insert("INSERT INTO TimeSheet (USERID, STATUSID) VALUES (?, ?)", 1L, 2L);
        long open = insert("INSERT INTO TimeSheet (USERID, STATUSID) VALUES (?, ?)", 1L, 1L);
        insert("INSERT INTO TimeSheetToCharge (TIMESHEETID, CHARGEID) VALUES (?, ?)", submitted, 901L);
        insert("INSERT INTO TimeSheetToCharge (TIMESHEETID, CHARGEID) VALUES (?, ?)", open, 902L);
        WorklogUtil worklogs = WorklogUtil.getInstance();
        assertTrue(!worklogs.isAllowedToDeleteWorklog(901L));
        assertTrue(worklogs.isAllowedToDeleteWorklog(902L));
        assertTrue(worklogs.isAllowedToDeleteWorklog(903L));
        // with non-operational hours counted, the time spent is the wall clock's, and the end time its inverse
        assertEquals(9000000L, worklogs.calculateTimeSpent(32400000L, 41400000L, true, null, null));
        assertEquals(41400000L, worklogs.calculateEndTime(32400000L, 9000000L, true, null, null));
        // 9,000,000 ms divided by 3,600,000 ms gives 2 hours, and the remaining 1,800,000 ms gives
        // 30 minutes.
        assertEquals("{\"hours\":2,\"minutes\":30}", CommonUtil.getInstance().getHrs_MinsAsJsonFromMillis(9000000L, null).toString());
        // the program keeps no change workflow: a change's worklogs are not scoped to its stage
        assertTrue(!WorkflowUtil.getInstance("change").isWFDrivenStageEnabled(null));
    }

    @Test
    void aRequestsNoticeLeavesOutTheProgramsOwnAddresses() throws Exception {
        // The group's reply address and its queue mail are the program's own addresses that the
        // notice must drop.
        long group = insert("INSERT INTO QueueDefinition (QUEUENAME, SENDERNAME, REPLYADDRESS) VALUES (?, ?, ?)", "Network", "Network team", "network@desk.example");
        insert("INSERT INTO Queue_Email (QUEUEID, EMAIL) VALUES (?, ?)", group, "net-requests@desk.example");
        NotificationV3APIUtil notices = NotificationV3APIUtil.getInstance();
        // Five inputs give three: the second "ann" differs only in case and is dropped, the empty
        // string is dropped, and the first spelling is kept.
        JSONArray to = notices.emailsFormatter(new JSONArray().put("ann@corp.example").put("ANN@corp.example").put("")
                .put("Network@desk.example").put("net-requests@desk.example"), Boolean.TRUE);
        assertEquals(3, to.length());
        JSONArray kept = notices.removeApplicationMailIdsFromList(to, Arrays.asList("group"));
        assertEquals("[{\"email_id\":\"ann@corp.example\"}]", kept.toString());
        assertEquals("Network team", ((Hashtable) ServiceDeskUtil.getInstance().getSenderDetails(group).get(0)).get("SENDERNAME"));
        // The <br/> becomes a newline, the tags are removed, and &amp; is decoded to &.
        assertEquals("Hello\nA & B", ServiceDeskUtil.getInstance().getHTMLStrippedValue("<p>Hello<br/><b>A &amp; B</b></p>"));
    }
}
