/*
 * Tests the handlers of the impact, contract and user location entities by building an APIRequest
 * and calling the entity's handler directly. The call() helpers turn a thrown exception into a
 * failure message on the response, so every test reads a single JSON answer. Supporting rows are
 * written through the data layer with insert(), and results are checked with COUNT queries through
 * RelationalAPI, so each check sees the database state after the handler ran.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The impact, contract (refused without its licence) and user location entities' handlers (the purchase and vendor ones, behind their licence: AssetHandlersTest), called through APIRequest as EntityApiTest calls urgency's. */
@Tag("own-database")
class PurchaseEntityHandlersTest {

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:jpurch;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        Entity.initialize("target/test-classes/v3api", false, false);
    }

    /**
     * Makes the call with no user id, for the tests that do not depend on who is calling.
     */
    private static JSONObject call(String entityName, JSONObject input, Long id, EntityOperation operation) throws Exception {
        return call(entityName, input, id, operation, null);
    }

    private static JSONObject call(String entityName, JSONObject input, Long id, EntityOperation operation, Long userId) throws Exception {
        Entity entity = Entity.getByName(entityName);
        // A call with neither an id nor an input is treated as a list of up to 10 rows. Any other
        // call carries the given input and id, so delete() passes a null input with an id and
        // takes this second branch.
        InputData data = id == null && input == null ? new InputData(entity, new JSONObject().put("row_count", 10)) : new InputData(input, entity, id);
        APIRequest request = APIRequest.getInstance(data, null, false, operation, false, userId);
        try {
            entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        // Unlike the request module's test, this reads only request.er and never a nested result.
        return request.er.getResultJSON(operation);
    }

    private static long add(String entityName, JSONObject input) throws Exception {
        // Fails the test at once if the add did not succeed, so callers can rely on the returned
        // id.
        JSONObject added = call(entityName, input, null, EntityOperation.ADD);
        assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
        // The new record sits under the entity's own name in the answer, for example "impact".
        return added.getJSONObject(entityName).getLong("id");
    }

    private static JSONObject delete(String entityName, long id) throws Exception {
        return call(entityName, null, id, EntityOperation.DELETE).getJSONObject("response_status");
    }

    /** A row written through the data layer, which hands out the keys of the API's own rows too; its value of keyColumn. */
    private static Object insert(String table, String keyColumn, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        // The arguments alternate column name and value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        // The key is read back from the same Row after add(), relying on the data layer having set
        // it there.
        return row.get(keyColumn);
    }

    private static long count(String statement, Object... values) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement st = con.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                // Returns -1 when the query yields no row, so it cannot be mistaken for a real
                // count of 0.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Test
    void impactIsDeletedWithItsPriorityMatrixRows() throws Exception {
        long id = add("impact", new JSONObject().put("name", "Site down"));
        // Adds a priority matrix row that points at the new impact, so the delete must also deal
        // with that dependent row.
        insert("PriorityMatrix", "PMID", "IMPACTID", id);
        JSONObject status = delete("impact", id);
        assertEquals("success", status.getString("status"), status.toString());
        // Both tables must be empty for the id: neither the matrix row nor the impact itself may
        // survive the delete.
        assertEquals(0, count("SELECT COUNT(*) FROM PriorityMatrix WHERE IMPACTID = ?", id));
        assertEquals(0, count("SELECT COUNT(*) FROM ImpactDefinition WHERE IMPACTID = ?", id));
    }

    @Test
    void contractsAreRefusedWithoutTheContractsLicence() throws Exception {
        // contracts and their statuses are gated by the "Contracts" licence, which the program is never granted
        JSONObject added = call("contract", new JSONObject().put("name", "Printer care").put("from_date", new JSONObject().put("value", 1767225600000L)).put("to_date", new JSONObject().put("value", 1798761600000L)), null, EntityOperation.ADD);
        assertEquals(7001, added.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), added.toString());
        // The refused add must leave no contract row behind, not just report a failure.
        assertEquals(0, count("SELECT COUNT(*) FROM MaintenanceContract WHERE CONTRACTNAME = ?", "Printer care"));
        // Listing is refused as well, for both the contract entity and its statuses.
        for (String entityName : new String[] {"contract", "contract_status"}) {
            JSONObject listed = call(entityName, null, null, EntityOperation.GET);
            assertEquals(7001, listed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), entityName + ": " + listed);
        }
    }

    @Test
    void userWithoutAdminRoleSeesOnlyOwnLocation() throws Exception {
        // The two users are created with only a first name and no role rows, so neither holds an
        // admin role.
        Long own = (Long) insert("AaaUser", "USER_ID", "FIRST_NAME", "Field tech");
        Long other = (Long) insert("AaaUser", "USER_ID", "FIRST_NAME", "Other tech");
        // Lists as the first user. Only that user's own location comes back, even though a second
        // user exists.
        JSONArray listed = call("user_location", null, null, EntityOperation.GET, own).getJSONArray("user_locations");
        assertEquals(1, listed.length(), listed.toString());
        assertEquals(own.longValue(), listed.getJSONObject(0).getLong("id"));
        assertEquals("false", listed.getJSONObject(0).getJSONObject("maps").getString("enabled"), listed.toString()); // no Maps setting (UserLocationTransformer)
        // Reading the other user's location by its id, as the first user, is refused with 4002
        // instead of returning that location.
        JSONObject got = call("user_location", null, other, EntityOperation.GET, own).getJSONObject("response_status");
        assertEquals(4002, got.getJSONArray("messages").getJSONObject(0).getInt("status_code"), got.toString());
    }
}
