/*
 * Checks that comments on a release or a solution are refused by licence, driving each call the
 * way the v3 servlet would. start points the data layer at this class's own in-memory H2 database
 * and loads the entity definitions and module setup. update seeds a parent row and returns its
 * key, and call runs the entity's handler on the comments path, folding any thrown exception into
 * the response. Each test reads the status from that response and queries the Comments table
 * directly.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The comments of a release and of a solution (entity comment, CommentHandler, CommentListener) through APIRequest. */
@Tag("own-database")
class CommentHandlerTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between the separate connections
     * that update, value and the data layer each open, so seeded rows stay visible.
     */
    private static final String URL =
            "jdbc:h2:mem:comments;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
        SDModuleUtil.initializeSDModule();
    }

    static long update(String sql, Object... values) throws Exception {
        // RETURN_GENERATED_KEYS lets the insert report the id the table assigned; when no key
        // comes back, 0 is returned instead.
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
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
                // Only the first column of the first row is read, and no row gives null, which the
                // tests use to show that a comment was not stored.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** A call on the comments of the parent record (add, list, edit) at its path, as the v3 servlet parses it, as the user. */
    static JSONObject call(String path, EntityOperation op, JSONObject input, Long userId) throws Exception {
        URIParseResult uri = EntityLocator.getURIParseResult(path);
        // A listing has no body, so it gets fresh input asking for at most 10 rows; an add or edit
        // wraps the given body with the entity and id parsed from the path.
        InputData data = input == null ? new InputData(uri.entity, new JSONObject().put("row_count", 10)) : new InputData(input, uri.entity, uri.entityId);
        APIRequest request = APIRequest.getInstance(data, uri.navigationInfo, false, op, false, userId);
        // The path and its first token are set on the request after getInstance, as the servlet
        // sets them, before the handler runs.
        request.reqPath = path;
        request.firstTokenInPath = uri.firstTokenInPath;
        try {
            uri.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) {
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return request.er.getResultJSON(op);
    }

    static String status(JSONObject result) {
        // Reads only the overall status word, such as "failed", not the codes of the individual
        // messages.
        return result.getJSONObject("response_status").getString("status");
    }

    @Test
    void noCommentIsAddedToOrListedOnAReleaseWithoutTheChangeLicence() throws Exception {
        long release = update("INSERT INTO ReleaseDetails (TITLE) VALUES (?)", "Mail server upgrade");
        Long system = ServiceDeskUtil.getInstance().getSystemUser();
        // releases are gated by the change module's licence, which the program is never granted
        JSONObject added = call("/releases/" + release + "/comments", EntityOperation.ADD, new JSONObject().put("content", "Rollback tested"), system);
        assertEquals(7001, added.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), added.toString());
        // No row with this content means the refusal came before anything was written.
        assertEquals(null, value("SELECT COMMENTID FROM Comments WHERE COMMENT = ?", "Rollback tested"));
        JSONObject listed = call("/releases/" + release + "/comments", EntityOperation.GET, null, system);
        // The listing fails as a whole, so only its overall status is checked.
        assertEquals("failed", status(listed), listed.toString());
    }

    @Test
    void noCommentIsAddedToASolutionWithoutItsLicence() throws Exception {
        long solution = update("INSERT INTO Solution (TITLE) VALUES (?)", "Restart the spooler");
        JSONObject unlicensed = call("/solutions/" + solution + "/comments", EntityOperation.ADD, new JSONObject().put("content", "Worked"),
                ServiceDeskUtil.getInstance().getSystemUser());
        // the solution's licence, which the program is never granted, refuses its comments (not allowed as per the licence)
        assertEquals(7001, unlicensed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), unlicensed.toString());
        assertEquals(null, value("SELECT COMMENTID FROM Comments WHERE COMMENT = ?", "Worked"));
    }
}
