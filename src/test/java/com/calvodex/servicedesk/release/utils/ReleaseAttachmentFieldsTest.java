/*
 * Drives the ADD of a release attachment field through the entity layer's API request path, with
 * no server running. The entity definitions are loaded once from the test classes' v3api folder.
 * Releases are inserted, and the result is read, over plain JDBC to the same in-memory database.
 * The add helper builds the request under a release, calls the field entity's handler and turns
 * any thrown exception into failure messages. It then returns the result JSON the API would answer
 * with. The test checks both the refusal in that JSON and that no row was written.
 */
package com.calvodex.servicedesk.release.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** A release's attachment fields (entity release_attachment_field, AttachmentFieldHandler, ReleaseAttachmentFieldsImpl) through APIRequest. */
@Tag("own-database")
class ReleaseAttachmentFieldsTest {

    /**
     * The same URL is given to TestDatabase.use and to the direct DriverManager connections, so
     * both reach one in-memory database; DB_CLOSE_DELAY=-1 keeps it alive between connections.
     */
    private static final String URL =
            "jdbc:h2:mem:releaseattachmentfields;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        // The entity definitions must be loaded before Entity.getByName is used in add.
        Entity.initialize("target/test-classes/v3api", false, false);
    }

    /**
     * Binds the values as 1-based parameters, runs the statement and returns the first generated
     * key, or 0 when none is generated.
     */
    static long insert(String sql, Object... values) throws Exception {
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

    /**
     * Returns the first column of the first row as a string, or null when the query finds no row.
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

    static JSONObject add(long release, String name, Long userId) throws Exception {
        Entity releaseEntity = Entity.getByName("release");
        Entity field = Entity.getByName("release_attachment_field");
        // The navigation places the new field under the given release through the release's
        // attachment_fields field.
        NavigationInfo underRelease = new NavigationInfo(releaseEntity, release, releaseEntity.getFieldByName("attachment_fields"), null);
        APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put("name", name), field, (Long) null), underRelease, false,
                EntityOperation.ADD, false, userId);
        try {
            // The handler writes its outcome into the request's response, which is why the result
            // is read from request.er afterwards.
            field.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) {
            EntityMessages messages = new EntityMessages();
            // A thrown exception is recorded as a failure message, so a refusal shows up in the
            // result JSON instead of failing the test.
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return request.er.getResultJSON(EntityOperation.ADD);
    }

    @Test
    void noFieldIsAddedUnderAReleaseWithoutTheChangeLicence() throws Exception {
        long release = insert("INSERT INTO ReleaseDetails (TITLE) VALUES (?)", "Mail server upgrade");
        // releases are gated by the change module's licence, which the program is never granted
        JSONObject refused = add(release, "Rollback plan", ServiceDeskUtil.getInstance().getSystemUser());
        // The refusal is read from the status code of the first message in response_status.
        assertEquals(7001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
        // A null here means the query found no row, so no field was stored.
        assertEquals(null, value("SELECT ID FROM ReleaseAttachmentField WHERE NAME = ?", "Rollback plan"));
    }
}
