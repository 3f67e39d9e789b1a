/*
 * Drives the shipped urgency entity through its full life cycle and through input checks, calling
 * its handler the way the program's own callers do. Setup points the program at a fresh in-memory
 * H2 database and loads the entity definitions from target/test-classes/v3api. The call helper
 * turns a handler exception into a failure message the way the API entry point does, so each test
 * checks response_status instead of catching. The life-cycle test depends on its steps running in
 * order, because each step uses the id that ADD returned.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The entity API on the shipped urgency entity, called as the program's own callers call it, to the database and back. */
@Tag("own-database")
class EntityApiTest {

    /**
     * Set once in setup after the definitions are loaded, and shared by every test.
     */
    private static Entity urgency;

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:entityapi;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        Entity.initialize("target/test-classes/v3api", false, false);
        urgency = Entity.getByName("urgency");
    }

    /**
     * Same failure-reporting path as the API entry point; the JSON returned always comes from
     * request.er for the given operation.
     */
    private static JSONObject call(InputData input, EntityOperation operation) throws Exception {
        APIRequest request = APIRequest.getInstance(input, null, false, operation);
        try {
            urgency.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return request.er.getResultJSON(operation);
    }

    /**
     * The assertions read status, success or failed, and the messages array from this object.
     */
    private static JSONObject status(JSONObject result) {
        return result.getJSONObject("response_status");
    }

    @Test
    void urgencyIsAddedReadListedUpdatedAndDeleted() throws Exception {
        JSONObject added = call(new InputData(new JSONObject().put("name", "Critical").put("description", "act now"), urgency, null),
                EntityOperation.ADD);
        assertEquals("success", status(added).getString("status"));
        long id = added.getJSONObject("urgency").getLong("id");

        JSONObject got = call(new InputData((JSONObject) null, urgency, id), EntityOperation.GET);
        assertEquals("Critical", got.getJSONObject("urgency").getString("name"));

        // The UPDATE sends only the description and its result is not checked; the list below
        // shows whether the change took.
        call(new InputData(new JSONObject().put("description", "at once"), urgency, id), EntityOperation.UPDATE);
        // A list request is built from list info instead of an id; row_count 10 bounds the page,
        // and the records come under the plural name urgencies, with the updated one expected
        // first.
        JSONArray listed = call(new InputData(urgency, new JSONObject().put("row_count", 10)), EntityOperation.GET).getJSONArray("urgencies");
        assertEquals("at once", listed.getJSONObject(0).getString("description"));

        assertEquals("success", status(call(new InputData((JSONObject) null, urgency, id), EntityOperation.DELETE)).getString("status"));
        // The same GET now fails because the record is gone.
        assertEquals("failed", status(call(new InputData((JSONObject) null, urgency, id), EntityOperation.GET)).getString("status"));
    }

    @Test
    void unknownFieldIsLeftOutAndMissingMandatoryFieldComesBackAsTheFrameworksError() throws Exception {
        // an internal request lists no validations (APIRequestPolicy), so no JSON template checks its keys: a key that is no field is left out
        JSONObject unknown = call(new InputData(new JSONObject().put("name", "Severe").put("colour", "red"), urgency, null), EntityOperation.ADD);
        // The unknown key colour does not fail the ADD and is absent from the stored record.
        assertEquals("success", status(unknown).getString("status"));
        assertFalse(unknown.getJSONObject("urgency").has("colour"));
        // Deletes the record so that it does not show up in lists read by other tests.
        call(new InputData((JSONObject) null, urgency, unknown.getJSONObject("urgency").getLong("id")), EntityOperation.DELETE);

        JSONObject missing = status(call(new InputData(new JSONObject().put("description", "no name"), urgency, null), EntityOperation.ADD));
        assertEquals("failed", missing.getString("status"));
        // The first message carries the framework's status code for the missing mandatory name.
        assertEquals(4012, missing.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
    }
}
