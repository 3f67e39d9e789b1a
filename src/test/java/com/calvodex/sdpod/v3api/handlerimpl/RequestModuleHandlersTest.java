/*
 * Tests the request module's entities by calling their handlers through APIRequest against a
 * private in-memory database. The same URL is opened both by the program and by plain JDBC
 * helpers, so rows inserted here are visible to the handlers and their effects can be read back.
 * run() reports thrown exceptions as failure messages, and it reads a nested result when one
 * exists. The tests cover licence refusals, which handler class serves an entity, the check for
 * opening a solution without sign-in, and how request notices update their reply counters.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.NonLoginAPICore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The request module's entities of parts 001 to 007 (a problem's links to requests), called through APIRequest. */
@Tag("own-database")
class RequestModuleHandlersTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. Without it, the
     * database would be dropped when a helper closes its connection.
     */
    private static final String URL =
            "jdbc:h2:mem:requestmodule;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
    private static long problemId;

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
        RelationalAPI.init();
        // A single problem serves as the parent that linkToProblem() attaches requests to.
        problemId = insert("INSERT INTO Problem (TITLE) VALUES (?)", "Mail server drops connections");
    }

    private static long insert(String sql, Object... values) throws Exception {
        // Connects straight to the same URL with H2's default user, bypassing RelationalAPI.
        try (Connection c = DriverManager.getConnection(URL, "sa", "");
                PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Returns the first generated key, or 0 when the statement generated none.
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    private static String value(String sql, Object key) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // Every value comes back as text, and null means either no row or a null column.
                // This is why the flag checks compare against strings such as "FALSE" and "2".
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static JSONObject run(APIRequest request) throws Exception {
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        // Reads the nested result's response when the handler produced one, and otherwise reads
        // the request's own response.
        return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
    }

    private static JSONObject linkToProblem(long requestId) throws Exception {
        Entity problem = Entity.getByName("problem");
        // The add is made as if it came through the problem's associated_incidents field, so the
        // handler sees the problem as its parent.
        NavigationInfo underProblem = new NavigationInfo(problem, problemId, problem.getFieldByName("associated_incidents"), null);
        JSONObject input = new JSONObject().put("request", new JSONObject().put("id", requestId));
        return run(APIRequest.getInstance(new InputData(input, Entity.getByName("problem_request_association"), null), underProblem, false, EntityOperation.ADD));
    }

    /** Requests and problems are licensed modules ("Requests", "ProblemModule"), which the program has no licence for. */
    @Test
    void linkingARequestToAProblemIsRefusedWithoutTheModulesLicence() throws Exception {
        long requestId = insert("INSERT INTO WorkOrder (TITLE) VALUES (?)", "Cannot send mail");
        JSONObject added = linkToProblem(requestId);
        assertEquals(7001, added.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), added.toString());
        // The refused link must leave no mapping row, and the request's HASPROBLEM flag must still
        // read FALSE.
        assertNull(value("SELECT PROBLEMID FROM ProblemToIncidentMapping WHERE WORKORDERID = ?", requestId));
        assertEquals("FALSE", value("SELECT HASPROBLEM FROM WorkOrder WHERE WORKORDERID = ?", requestId));
    }

    /** The knowledge base is a licensed module ("Solutions"): the solutions' list is refused, SolutionHandler serves the entity. */
    @Test
    void solutionsAreRefusedWithoutTheKnowledgeBaseLicence() throws Exception {
        Entity solution = Entity.getByName("solution");
        // Checks which handler class serves the entity before checking that it refuses the list.
        assertEquals("SolutionHandler", solution.getHandlerInstance().getClass().getSimpleName());
        // An approved solution exists, so the refusal and the missing "solutions" array come from
        // the licence and not from an empty table.
        insert("INSERT INTO Solution (TITLE, STATUSID) VALUES (?, (SELECT STATUSID FROM SolutionStatus WHERE STATUSNAME = ?))", "Restart the mail service", "Approved");
        JSONObject listed = run(APIRequest.getInstance(new InputData(solution, new JSONObject().put("row_count", 10)), null, false, EntityOperation.GET));
        assertEquals(7001, listed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), listed.toString());
        assertNull(listed.optJSONArray("solutions"));
    }

    private static long solution(String status, boolean isPublic, boolean hasUserGroup) throws Exception {
        // The status is looked up by name. An unknown name gives a null STATUSID.
        long id = insert("INSERT INTO Solution (TITLE, STATUSID) VALUES (?, (SELECT STATUSID FROM SolutionStatus WHERE STATUSNAME = ?))", "Reset a password", status);
        // The public and user group flags are stored in a separate row keyed by the solution's id.
        insert("INSERT INTO SolutionInfo (SOLUTIONID, ISPUBLIC, HAS_USER_GROUP) VALUES (?, ?, ?)", id, isPublic, hasUserGroup);
        return id;
    }

    private static boolean openWithoutSignIn(long solutionId) throws Exception {
        // Returns whether a GET of this solution's path passes the check for opening it without
        // sign-in.
        return NonLoginAPICore.preProcessNonLoginAPICall(EntityLocator.getURIParseResult("/solutions/" + solutionId), EntityOperation.GET, null, null);
    }

    /** A solution without sign-in (NonLoginServlet's check, through the bridge to SolutionUtil): only an approved public one kept to no user group. */
    @Test
    void onlyAnApprovedPublicSolutionOfNoUserGroupIsOpenWithoutSignIn() throws Exception {
        // Turns on the global setting for viewing solutions without sign-in before any of the four
        // cases are checked.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "true", null, null);
        // Each of the first three solutions fails exactly one condition: not approved, not public,
        // or kept to a user group. Only the fourth meets all three.
        assertFalse(openWithoutSignIn(solution("UnApproved", true, false)));
        assertFalse(openWithoutSignIn(solution("Approved", false, false)));
        assertFalse(openWithoutSignIn(solution("Approved", true, true)));
        assertTrue(openWithoutSignIn(solution("Approved", true, false)));
    }

    /** A request's notifications (requests/<id>/notifications): entity request_notification, behind the Requests licence. */
    @Test
    void requestNotificationsAreJoinedUnderTheirRequestAndRefusedWithoutTheRequestsLicence() throws Exception {
        Entity notification = Entity.getByName("request_notification");
        // The request's notifications field must refer to this very entity.
        assertEquals(notification, Entity.getByName("request").getFieldByName("notifications").getRefEntity());
        assertEquals("RequestNotificationHandler", notification.getHandlerInstance().getClass().getSimpleName());
        long requestId = insert("INSERT INTO WorkOrder (TITLE) VALUES (?)", "VPN drops every hour");
        JSONObject listed = run(APIRequest.getInstance(new InputData(notification, new JSONObject().put("row_count", 10)),
                com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getNavigationInfo("/requests/" + requestId + "/notifications"), false, EntityOperation.GET));
        assertEquals(7001, listed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), listed.toString());
    }

    /** The request module's notices go through its own util (RequestNotificationAPIUtil); a module without one gets the shared util. */
    @Test
    void aModulesNoticesGoThroughItsOwnNotificationUtil() {
        // Getting the util for the request module returns the request-specific subclass.
        assertTrue(com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil.getInstance("request")
                instanceof com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil);
        // Getting it for the problem module returns exactly the shared class, not a subclass.
        assertEquals(com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil.class,
                com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil.getInstance("problem").getClass());
    }

    /** A requester's reply raises the request's unreplied count; a technician's reply to the user clears it. */
    @Test
    void requesterRepliesCountUntilATechnicianAnswers() throws Exception {
        long requestId = insert("INSERT INTO WorkOrder (TITLE) VALUES (?)", "Laptop will not boot");
        // Each request needs a WorkOrderStates row, because the counters below are stored there.
        insert("INSERT INTO WorkOrderStates (WORKORDERID) VALUES (?)", requestId);
        com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil notices =
                com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil.getInstance();
        // Example: two calls with false raise the unreplied count from nothing to 2 and set the
        // status to REQ_REPLY.
        notices.updateNotificationStatus(requestId, false, null);
        notices.updateNotificationStatus(requestId, false, 1);
        assertEquals("REQ_REPLY", value("SELECT NOTIFICATIONSTATUS FROM WorkOrderStates WHERE WORKORDERID = ?", requestId));
        assertEquals("2", value("SELECT UNREPLIEDCOUNT FROM WorkOrderStates WHERE WORKORDERID = ?", requestId));
        // A single call with true sets the status to TECH_REPLY and leaves the count null.
        notices.updateNotificationStatus(requestId, true, 2);
        assertEquals("TECH_REPLY", value("SELECT NOTIFICATIONSTATUS FROM WorkOrderStates WHERE WORKORDERID = ?", requestId));
        assertNull(value("SELECT UNREPLIEDCOUNT FROM WorkOrderStates WHERE WORKORDERID = ?", requestId));
    }
}
