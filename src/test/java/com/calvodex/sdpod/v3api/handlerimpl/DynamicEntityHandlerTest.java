/*
 * Tests a custom module that is held as database rows instead of a shipped definition. Setup
 * builds an in-memory H2 database in PostgreSQL mode and creates the run-time table CM_Loan with
 * ID and NAME columns. It then writes the EntityDefinition, ColumnAliases and EntityFieldMapping
 * rows and five operation definitions before it starts the server, and the tests expect the module
 * to be registered by that start. Each test resolves the module with Entity.getByName and drives
 * its handler through APIRequest. All tests share one database and table, so a column or row added
 * by one test stays for the others.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.SDServer;
import com.calvodex.common.util.ApiFieldPropertyConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A custom module kept in the database (EntityDefinition, its table made at run time), registered by the program's start and
 * served by DynamicEntityHandler; its operations (entity operation, OperationListener).
 */
class DynamicEntityHandlerTest {

    /**
     * Started once in setup after every module row exists; stopped and destroyed after all tests.
     */
    private static Tomcat tomcat;
    /**
     * Generated key of the EntityDefinition row, read after the data object is saved; the last
     * test builds the /modules/{id}/operations path from it.
     */
    private static long entityId;

    @BeforeAll
    static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
        // tables made here survive between calls that each open their own connection.
        com.adventnet.servicedesk.server.TestDatabase.use(
                "jdbc:h2:mem:jdyn;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        RelationalAPI.init();
        // Creates the module's table with its key column ID before any column or field mapping
        // refers to it.
        DynamicMetaDataUtil.createDynamicTable("CM_Loan", null, "ID", Boolean.FALSE, null);
        // NAME is the column that the string field name is mapped to further down.
        DynamicMetaDataUtil.addDynamicColumn("CM_Loan", "NAME", "CHAR", 250, null, true);
        Row module = new Row("EntityDefinition");
        module.set("API_NAME", "loan");
        module.set("API_PLURAL_NAME", "loans");
        module.set("DISPLAY_NAME", "Loan");
        module.set("HANDLER", "DynamicEntityHandler");
        module.set("ENTITY_TYPE", "web_tab");
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(module);
        // Maps the API field id to CM_Loan.ID; MISC_PROPERTIES flags it as the identifier field.
        Row id = new Row("ColumnAliases");
        id.set("API_NAME", "id");
        id.set("FIELD_TYPE", "long");
        id.set("TABLENAME", "CM_Loan");
        id.set("COLUMNNAME", "ID");
        id.set("MISC_PROPERTIES", "{\"identifier\": true}");
        dobj.addRow(id);
        Row idMapping = new Row("EntityFieldMapping");
        // The keys are read from the rows before the data object is saved, so the mapping is
        // linked through the values the rows hold at this point inside the same data object.
        idMapping.set("ENTITY_ID", module.get("ENTITY_ID"));
        idMapping.set("FIELD_ID", id.get("COLUMNALIASESID"));
        dobj.addRow(idMapping);
        // Field properties of the name field: API name, display name and type string.
        Map<ApiFieldPropertyConstants, Object> name = new EnumMap<>(ApiFieldPropertyConstants.class);
        name.put(ApiFieldPropertyConstants.NAME, "name");
        name.put(ApiFieldPropertyConstants.DISPLAY_NAME, "Name");
        name.put(ApiFieldPropertyConstants.TYPE, "string");
        SDModuleUtil.addFieldAndMapping(dobj, module.get("ENTITY_ID"), null, name, "CM_Loan", "NAME", null);
        // A single add saves every row of the data object together; ENTITY_ID is read as a Long
        // only after it.
        DataAccessUtil.getInstance().add(dobj);
        entityId = (Long) module.get("ENTITY_ID");
        // Each pair is an operation name and its HTTP method; these five are the operations the
        // module has when the server starts.
        for (String[] op : new String[][] {{"add", "POST"}, {"get", "GET"}, {"get_list", "GET"}, {"edit", "PUT"}, {"delete", "DELETE"}}) {
            SDModuleUtil.insertOperationDefinition(entityId, op[0], op[0], op[1], null, null, null, false, false, false, true);
        }
        tomcat = SDServer.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Runs one operation on the entity's handler and returns the JSON result; a handler exception
     * becomes a failure message on the request's response, so a test sees a failed response_status
     * instead of a thrown exception.
     */
    private static JSONObject call(Entity entity, InputData input, EntityOperation operation) throws Exception {
        APIRequest request = APIRequest.getInstance(input, null, false, operation);
        try {
            entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return request.er.getResultJSON(operation);
    }

    @Test
    void customModuleIsRegisteredAtTheStartAndItsRecordIsAddedAndReadBack() throws Exception {
        Entity loan = Entity.getByName("loan");
        // The handler class is the one named in the HANDLER column of the EntityDefinition row.
        assertTrue(loan.getHandlerInstance() instanceof DynamicEntityHandler);
        JSONObject added = call(loan, new InputData(new JSONObject().put("name", "Projector"), loan, null), EntityOperation.ADD);
        assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
        // The new record comes back under the singular API name loan, with its generated id.
        long id = added.getJSONObject("loan").getLong("id");
        // A GET carries no input body, only the record id.
        JSONObject got = call(loan, new InputData((JSONObject) null, loan, id), EntityOperation.GET);
        assertEquals("Projector", got.getJSONObject("loan").getString("name"), got.toString());
    }

    @Test
    void aColumnOfTheModulesTableTakesOnlyATypedDefault() throws Exception {
        // A text default such as none on a CHAR column makes addDynamicColumn throw, while the
        // numeric default 2 on the BIGINT column is accepted; the ADD below gives no COPIES value,
        // so the stored 2 can only come from the column default.
        assertThrows(SQLException.class, () -> DynamicMetaDataUtil.addDynamicColumn("CM_Loan", "LABEL", "CHAR", 50, "none", true));
        DynamicMetaDataUtil.addDynamicColumn("CM_Loan", "COPIES", "BIGINT", 19, 2L, false);
        Entity loan = Entity.getByName("loan");
        long id = call(loan, new InputData(new JSONObject().put("name", "Screen"), loan, null), EntityOperation.ADD).getJSONObject("loan").getLong("id");
        DataObject row = DataAccessUtil.getInstance().get("CM_Loan", new Criteria(Column.getColumn("CM_Loan", "ID"), id, 0));
        assertEquals(2L, ((Number) row.getFirstValue("CM_Loan", "COPIES")).longValue());
    }

    @Test
    void anOperationAddedToACustomModuleReloadsTheModule() throws Exception {
        // renew is not among the operations written in setup.
        assertFalse(((SDModule) Entity.getByName("loan")).getOperationMap().containsKey("renew"));
        Entity operation = Entity.getByName("operation");
        // The navigation info parsed from /modules/{entityId}/operations places the new operation
        // under the loan module; the input gives its name and HTTP method.
        APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put("name", "renew").put("method", "POST"), operation, null),
                SDPAPIUtil.getNavigationInfo("/modules/" + entityId + "/operations"), false, EntityOperation.ADD);
        operation.getHandlerInstance().handleAPICall(request);
        JSONObject added = request.er.getResultJSON(EntityOperation.ADD);
        assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
        // Looking the module up again finds renew, so adding the operation refreshed the
        // registered loan entity.
        assertTrue(((SDModule) Entity.getByName("loan")).getOperationMap().containsKey("renew"));
    }
}
