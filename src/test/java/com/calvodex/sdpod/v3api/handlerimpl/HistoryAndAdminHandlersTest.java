/*
 * Checks the handlers that list a record's change history and the admin audit trail, and the
 * handler that reads an entity from its cache, all through the same APIRequest path the other
 * entity tests use. Setup loads the shipped definitions into a fresh in-memory H2 database. Each
 * test adds and then updates a record through the API, so the framework writes the history rows
 * itself. It reads them back as the urgency_history sub-entity reached by navigation, through the
 * mode's history convenience operation, or as a GET of impact after its row was changed behind the
 * API. A NavigationInfo names a parent record and its field, and can hold an outer NavigationInfo
 * for a deeper chain.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * The history, admin audit and cached-entity handlers, called through APIRequest as EntityApiTest
 * calls urgency's: an urgency's history written by the framework and listed, a mode's admin audit trail,
 * an impact read from its cache.
 */
@Tag("own-database")
class HistoryAndAdminHandlersTest {

    /**
     * Set once in setup and used to build the navigation to an urgency's history.
     */
    private static Entity urgency;

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:historyandadminhandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        Entity.initialize("target/test-classes/v3api", false, false);
        urgency = Entity.getByName("urgency");
    }

    /**
     * When a convenience operation such as history is named and the handler left a result on
     * request.result, that result's JSON is returned; otherwise the JSON comes from request.er.
     */
    private static JSONObject call(InputData input, NavigationInfo navigation, EntityOperation operation, String convenienceOperation) throws Exception {
        APIRequest request = APIRequest.getInstance(input, navigation, false, operation);
        request.convenienceOperationName = convenienceOperation;
        try {
            input.getEntity().getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return request.result != null && convenienceOperation != null ? request.result.getResultJSON(operation) : request.er.getResultJSON(operation);
    }

    /**
     * Plain CRUD calls name no convenience operation, so their JSON always comes from request.er.
     */
    private static JSONObject call(InputData input, NavigationInfo navigation, EntityOperation operation) throws Exception {
        return call(input, navigation, operation, null);
    }

    private static void sql(String statement) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate(statement);
        }
    }

    /** Adds a record with the name, then changes the given field to the value; returns its id. */
    private static long addedAndUpdated(String entity, JSONObject added, String field, String value) throws Exception {
        // The entity name doubles as the key of the new record in the ADD result.
        Entity e = Entity.getByName(entity);
        long id = call(new InputData(added, e, null), null, EntityOperation.ADD).getJSONObject(entity).getLong("id");
        // The update result is ignored; the tests read the history that this update writes.
        call(new InputData(new JSONObject().put(field, value), e, id), null, EntityOperation.UPDATE);
        return id;
    }

    /**
     * Navigation from one urgency record to its history field, so a list of urgency_history is
     * scoped to that urgency.
     */
    private static NavigationInfo historyOf(long urgencyId) {
        return new NavigationInfo(urgency, urgencyId, urgency.getFieldByName("history"), null);
    }

    private static JSONArray history(long urgencyId) throws Exception {
        // Lists up to 10 history entries under the urgency; they come back under history.
        return call(new InputData(Entity.getByName("urgency_history"), new JSONObject().put("row_count", 10)), historyOf(urgencyId),
                EntityOperation.GET).getJSONArray("history");
    }

    @Test
    void updateOfAnUrgencyIsListedInItsHistoryWithTheChangedField() throws Exception {
        long id = addedAndUpdated("urgency", new JSONObject().put("name", "High").put("description", "soon"), "description", "today");
        JSONArray history = history(id);
        // One entry for the add and one for the edit, in that order.
        assertEquals(2, history.length());
        assertEquals("add", history.getJSONObject(0).getString("operation"));
        JSONObject edit = history.getJSONObject(1);
        assertEquals("edit", edit.getString("operation"));
        // Only the description changed, so the edit holds one diff row with the old and new value.
        JSONObject diff = edit.getJSONArray("diff").getJSONObject(0);
        assertEquals("description", diff.getString("field"));
        assertEquals("soon", diff.getString("previous_value"));
        assertEquals("today", diff.getString("current_value"));
    }

    @Test
    void diffsOfAHistoryAreListedOnlyUnderItsOwnUrgency() throws Exception {
        // Two urgencies, each added and edited; the second one checks that a navigation through it
        // cannot reach the first one's diffs.
        long id = addedAndUpdated("urgency", new JSONObject().put("name", "Low"), "description", "later");
        long other = addedAndUpdated("urgency", new JSONObject().put("name", "Medium"), "description", "this week");
        // Index 1 is the edit entry, the add being at index 0.
        long editId = history(id).getJSONObject(1).getLong("id");
        Entity history = Entity.getByName("urgency_history");
        // The list info carries the edit entry's id under filter_by.
        JSONObject listInfo = new JSONObject().put("row_count", 10).put("filter_by", new JSONArray().put(editId));
        // The diffs are reached along the chain urgency, history entry and diff field, so the
        // navigation names the urgency id, the edit id and the diff field.
        JSONArray diffs = call(new InputData(Entity.getByName("urgency_history_diff"), listInfo),
                new NavigationInfo(history, editId, history.getFieldByName("diff"), historyOf(id)), EntityOperation.GET).getJSONArray("diff");
        assertEquals(1, diffs.length());
        assertEquals("later", diffs.getJSONObject(0).getString("current_value"));
        // Same edit id and filter, but the outer navigation names the other urgency; no diff comes
        // back, so the edit must belong to the urgency in the chain.
        JSONArray underOther = call(new InputData(Entity.getByName("urgency_history_diff"), listInfo),
                new NavigationInfo(history, editId, history.getFieldByName("diff"), historyOf(other)), EntityOperation.GET).getJSONArray("diff");
        assertEquals(0, underOther.length());
    }

    @Test
    void editOfAModeIsListedInTheAdminAuditTrail() throws Exception {
        Entity mode = Entity.getByName("mode");
        long id = addedAndUpdated("mode", new JSONObject().put("name", "Phone"), "name", "Phone call");
        // The mode's changes are read through the history convenience operation on a GET of the
        // mode's id, so the helper returns request.result's JSON.
        JSONArray history = call(new InputData((JSONObject) null, mode, id), null, EntityOperation.GET, "history").getJSONArray("history");
        assertEquals(2, history.length());
        JSONObject edit = history.getJSONObject(1);
        assertEquals("edit", edit.getString("operation"));
        // Admin audit entries name the entity and the field as objects with a name, while urgency
        // history gives the field as a plain string.
        assertEquals("mode", edit.getJSONObject("entity").getString("name"));
        JSONObject diff = edit.getJSONArray("diff").getJSONObject(0);
        assertEquals("name", diff.getJSONObject("field").getString("name"));
        assertEquals("Phone", diff.getString("previous_value"));
        assertEquals("Phone call", diff.getString("current_value"));
    }

    @Test
    void impactIsReadFromItsCacheUntilAWriteDropsIt() throws Exception {
        Entity impact = Entity.getByName("impact");
        long id = call(new InputData(new JSONObject().put("name", "Site down"), impact, null), null, EntityOperation.ADD).getJSONObject("impact").getLong("id");
        assertEquals("Site down", call(new InputData((JSONObject) null, impact, id), null, EntityOperation.GET).getJSONObject("impact").getString("name"));
        // The row is changed directly in SQL, outside the API, so the handler's cache gets no
        // notice of it.
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement s = c.prepareStatement("UPDATE ImpactDefinition SET NAME = ? WHERE IMPACTID = ?")) {
            s.setString(1, "Changed behind the cache");
            s.setLong(2, id);
            s.executeUpdate();
        }
        // The GET still returns the old name, so it was answered from the cache.
        assertEquals("Site down", call(new InputData((JSONObject) null, impact, id), null, EntityOperation.GET).getJSONObject("impact").getString("name"));
        // An UPDATE through the API drops the cached entry, so the next GET reads the new name.
        call(new InputData(new JSONObject().put("name", "Floor down"), impact, id), null, EntityOperation.UPDATE);
        assertEquals("Floor down", call(new InputData((JSONObject) null, impact, id), null, EntityOperation.GET).getJSONObject("impact").getString("name"));
    }
}
