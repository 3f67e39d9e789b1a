package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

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
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The purchase, vendor and impact entities' handlers, called through APIRequest as EntityApiTest calls urgency's. */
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

    private static long sql(String statement) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            if (!statement.startsWith("SELECT")) {
                return st.executeUpdate(statement);
            }
            try (ResultSet rs = st.executeQuery(statement)) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Test
    void glCodeInUseIsNotDeleted() throws Exception {
        long id = add("gl_code", new JSONObject().put("name", "4100-IT"));
        insert("ServiceInfo", "SERVICEINFOID", "SERVICENAME", "Hosting", "GLCODEID", id);
        JSONObject status = delete("gl_code", id);
        assertEquals(4001, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"), status.toString());
        assertEquals(1, sql("SELECT COUNT(*) FROM PurchaseGLCodes WHERE GLCODEID = " + id));
    }

    @Test
    void costCenterWithDepartmentIsNotDeleted() throws Exception {
        long id = add("cost_center", new JSONObject().put("name", "Operations").put("code", "CC-7"));
        insert("PurchaseCCDepartment", "CCID", "CCID", id, "DEPTID", 1L);
        JSONObject status = delete("cost_center", id);
        assertEquals(4001, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"), status.toString());
        assertEquals(1, sql("SELECT COUNT(*) FROM PurchaseCostCenter WHERE CCID = " + id));
    }

    @Test
    void vendorServiceTypeInUseIsNotDeleted() throws Exception {
        long id = add("vendor_service_type", new JSONObject().put("name", "Support"));
        insert("ServiceInfo", "SERVICEINFOID", "SERVICENAME", "Helpline", "VENDORSERVICESTYPEID", id);
        JSONObject status = delete("vendor_service_type", id);
        assertEquals(4001, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"), status.toString());
        assertEquals(1, sql("SELECT COUNT(*) FROM VendorServicesType WHERE VENDORSERVICESTYPEID = " + id));
    }

    @Test
    void vendorServiceIsDeletedWithItsVendorRows() throws Exception {
        long id = add("vendor_service", new JSONObject().put("name", "Cabling"));
        insert("ServiceVendor", "SERVICEVENDORID", "SERVICEINFOID", id, "SERVICECOST", 10.0);
        JSONObject status = delete("vendor_service", id);
        assertEquals("success", status.getString("status"), status.toString());
        assertEquals(0, sql("SELECT COUNT(*) FROM ServiceVendor WHERE SERVICEINFOID = " + id));
        assertEquals(0, sql("SELECT COUNT(*) FROM ServiceInfo WHERE SERVICEINFOID = " + id));
    }

    @Test
    void impactIsDeletedWithItsPriorityMatrixRows() throws Exception {
        long id = add("impact", new JSONObject().put("name", "Site down"));
        insert("PriorityMatrix", "PMID", "IMPACTID", id);
        JSONObject status = delete("impact", id);
        assertEquals("success", status.getString("status"), status.toString());
        assertEquals(0, sql("SELECT COUNT(*) FROM PriorityMatrix WHERE IMPACTID = " + id));
        assertEquals(0, sql("SELECT COUNT(*) FROM ImpactDefinition WHERE IMPACTID = " + id));
    }

    @Test
    void vendorIsAddedWithItsOrganizationAndDeletedUnlessAPurchaseOrderNamesIt() throws Exception {
        long id = add("vendor", new JSONObject().put("name", "Acme Supplies").put("contact_person", "Jo"));
        assertEquals(id, sql("SELECT ORG_ID FROM SDOrganization WHERE NAME = 'Acme Supplies'"));
        long contactInfo = sql("SELECT CONTACTINFO_ID FROM SDOrgContactInfo WHERE ORG_ID = " + id);
        assertNotEquals(-1, contactInfo);

        Object order = insert("PurchaseOrder", "PURCHASEORDERID", "PONAME", "Toner", "VENDORID", id);
        JSONObject refused = delete("vendor", id);
        assertEquals(4001, refused.getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
        sql("DELETE FROM PurchaseOrder WHERE PURCHASEORDERID = " + order);

        JSONObject status = delete("vendor", id);
        assertEquals("success", status.getString("status"), status.toString());
        assertEquals(0, sql("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID = " + id));
        assertEquals(0, sql("SELECT COUNT(*) FROM AaaContactInfo WHERE CONTACTINFO_ID = " + contactInfo));
    }

    @Test
    void contractsAreListed() throws Exception {
        long id = add("contract", new JSONObject().put("name", "Printer care"));
        JSONObject listed = call("contract", null, null, EntityOperation.GET);
        assertEquals(id, listed.getJSONArray("contracts").getJSONObject(0).getLong("id"), listed.toString());
    }

    @Test
    void purchaseRequestIsNotReadOutsideItsAttachments() throws Exception {
        Long id = (Long) insert("PurchaseRequest", "REQUESTID", "COMMENTS", "two monitors");
        JSONObject got = call("purchase_request", null, id, EntityOperation.GET);
        assertEquals(4002, got.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), got.toString());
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
