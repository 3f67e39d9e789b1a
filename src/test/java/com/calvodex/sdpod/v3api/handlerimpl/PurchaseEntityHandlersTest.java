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
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The impact, contract (with a user-defined field) and user location entities' handlers (the purchase and vendor ones, behind their licence: AssetHandlersTest), called through APIRequest as EntityApiTest calls urgency's. */
class PurchaseEntityHandlersTest {

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("servicedesk.db.url",
                "jdbc:h2:mem:jpurch;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        Entity.initialize("src/main/resources/v3api", false, false);
    }

    private static JSONObject call(String entityName, JSONObject input, Long id, EntityOperation operation) throws Exception {
        return call(entityName, input, id, operation, null);
    }

    private static JSONObject call(String entityName, JSONObject input, Long id, EntityOperation operation, Long userId) throws Exception {
        Entity entity = Entity.getByName(entityName);
        InputData data = id == null && input == null ? new InputData(entity, new JSONObject().put("row_count", 10)) : new InputData(input, entity, id);
        APIRequest request = APIRequest.getInstance(data, null, false, operation, false, userId);
        try {
            entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return request.er.getResultJSON(operation);
    }

    private static long add(String entityName, JSONObject input) throws Exception {
        JSONObject added = call(entityName, input, null, EntityOperation.ADD);
        assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
        return added.getJSONObject(entityName).getLong("id");
    }

    private static JSONObject delete(String entityName, long id) throws Exception {
        return call(entityName, null, id, EntityOperation.DELETE).getJSONObject("response_status");
    }

    /** A row written through the data layer, which hands out the keys of the API's own rows too; its value of keyColumn. */
    private static Object insert(String table, String keyColumn, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        return row.get(keyColumn);
    }

    private static long count(String statement, Object... values) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement st = con.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Test
    void impactIsDeletedWithItsPriorityMatrixRows() throws Exception {
        long id = add("impact", new JSONObject().put("name", "Site down"));
        insert("PriorityMatrix", "PMID", "IMPACTID", id);
        JSONObject status = delete("impact", id);
        assertEquals("success", status.getString("status"), status.toString());
        assertEquals(0, count("SELECT COUNT(*) FROM PriorityMatrix WHERE IMPACTID = ?", id));
        assertEquals(0, count("SELECT COUNT(*) FROM ImpactDefinition WHERE IMPACTID = ?", id));
    }

    @Test
    void contractsAreListed() throws Exception {
        long id = add("contract", new JSONObject().put("name", "Printer care").put("from_date", new JSONObject().put("value", 1767225600000L)).put("to_date", new JSONObject().put("value", 1798761600000L)));
        JSONObject listed = call("contract", null, null, EntityOperation.GET);
        assertEquals(id, listed.getJSONArray("contracts").getJSONObject(0).getLong("id"), listed.toString());
    }

    @Test
    void contractAddedWithoutAStatusTakesTheOneOfItsDatesAndIsEdited() throws Exception {
        long id = add("contract", new JSONObject().put("name", "Lift care").put("from_date", new JSONObject().put("value", 4102444800000L)).put("to_date", new JSONObject().put("value", 4133980800000L)));
        JSONObject edited = call("contract", new JSONObject().put("name", "Lift care, renewed"), id, EntityOperation.UPDATE);
        assertEquals("Lift care, renewed", edited.getJSONObject("contract").getString("name"), edited.toString());
        assertEquals(1, count("SELECT COUNT(*) FROM MaintenanceContract c JOIN ContractStatus s ON s.STATUSID = c.STATUSID"
                + " WHERE c.CONTRACTID = ? AND s.STATUSNAME = 'Yet to be Active'", id));
        delete("contract", id);
    }

    @Test
    void contractKeepsAUserDefinedFieldThatColumnAliasesNames() throws Exception {
        DynamicMetaDataUtil.addDynamicColumn("Contract_Fields", "UDF_CHAR1", "CHAR", 250, null, true);
        Object fieldId = insert("ColumnAliases", "COLUMNALIASESID", "TABLENAME", "Contract_Fields", "COLUMNNAME", "UDF_CHAR1",
                "ALIASNAME", "Renewal owner", "FIELD_TYPE", "Single Line", "IS_UDF", true);
        String udf = "udf_sline_" + fieldId;
        long id = add("contract", new JSONObject().put("name", "Copier care").put("from_date", new JSONObject().put("value", 1767225600000L)).put("to_date", new JSONObject().put("value", 1798761600000L)).put("udf_fields", new JSONObject().put(udf, "Facilities")));
        JSONObject got = call("contract", null, id, EntityOperation.GET);
        assertEquals("Facilities", got.getJSONObject("contract").getJSONObject("udf_fields").getString(udf), got.toString());
        delete("contract", id);
    }

    @Test
    void userWithoutAdminRoleSeesOnlyOwnLocation() throws Exception {
        Long own = (Long) insert("AaaUser", "USER_ID", "FIRST_NAME", "Field tech");
        Long other = (Long) insert("AaaUser", "USER_ID", "FIRST_NAME", "Other tech");
        JSONArray listed = call("user_location", null, null, EntityOperation.GET, own).getJSONArray("user_locations");
        assertEquals(1, listed.length(), listed.toString());
        assertEquals(own.longValue(), listed.getJSONObject(0).getLong("id"));
        JSONObject got = call("user_location", null, other, EntityOperation.GET, own).getJSONObject("response_status");
        assertEquals(4002, got.getJSONArray("messages").getJSONObject(0).getInt("status_code"), got.toString());
    }
}
