package com.calvodex.sdpod.v3api.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.SDServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The listeners of 009_calvodex/010_calvodex on the modules and their sub entities, on a custom module (a web tab) registered by the start. */
class CalvodexModuleListenersTest {

    private static Tomcat tomcat;
    private static long module;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("servicedesk.db.url",
                "jdbc:h2:mem:jcalvodexmodules;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        RelationalAPI.init();
        DynamicMetaDataUtil.createDynamicTable("CM_Room", null, "ID", Boolean.FALSE, null);
        Row room = new Row("EntityDefinition");
        room.set("API_NAME", "room");
        room.set("API_PLURAL_NAME", "rooms");
        room.set("DISPLAY_NAME", "Room");
        room.set("HANDLER", "DynamicEntityHandler");
        room.set("ENTITY_TYPE", "web_tab");
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(room);
        Row id = new Row("ColumnAliases");
        id.set("API_NAME", "id");
        id.set("FIELD_TYPE", "long");
        id.set("TABLENAME", "CM_Room");
        id.set("COLUMNNAME", "ID");
        id.set("MISC_PROPERTIES", "{\"identifier\": true}");
        dobj.addRow(id);
        Row idMapping = new Row("EntityFieldMapping");
        idMapping.set("ENTITY_ID", room.get("ENTITY_ID"));
        idMapping.set("FIELD_ID", id.get("COLUMNALIASESID"));
        dobj.addRow(idMapping);
        DataAccessUtil.getInstance().add(dobj);
        module = (Long) room.get("ENTITY_ID");
        SDModuleUtil.insertOperationDefinition(module, "get", "get", "GET", null, null, null, false, false, false, true);
        tomcat = SDServer.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static void execute(String sql) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    private static JSONObject call(Entity entity, InputData input, String path, EntityOperation operation) throws Exception {
        APIRequest request = APIRequest.getInstance(input, SDPAPIUtil.getNavigationInfo(path), false, operation);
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
    void anOperationAddedToACustomModuleReloadsTheModule() throws Exception {
        assertFalse(((SDModule) Entity.getByName("room")).getOperationMap().containsKey("book"));
        Entity operation = Entity.getByName("operation");
        JSONObject added = call(operation, new InputData(new JSONObject().put("name", "book").put("method", "POST"), operation, null),
                "/modules/" + module + "/operations", EntityOperation.ADD);
        assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
        assertTrue(((SDModule) Entity.getByName("room")).getOperationMap().containsKey("book"));
    }
}
