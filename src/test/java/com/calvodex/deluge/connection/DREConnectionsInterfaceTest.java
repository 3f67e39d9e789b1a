package com.calvodex.deluge.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.dre.onpremise.opinterface.OnPremiseDREConnectionInterface;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The product's answer to the Deluge engine on a user's right to change or delete a connection, as the engine loads it by name. */
@Tag("own-database")
class DREConnectionsInterfaceTest {

    private static OnPremiseDREConnectionInterface connections;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("servicedesk.home", Files.createTempDirectory("dreconn-home").toString());
        com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:dreconnections;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        RelationalAPI.init();
        connections = (OnPremiseDREConnectionInterface) Class.forName("com.calvodex.deluge.connection.DREConnectionsInterfaceImpl").getDeclaredConstructor().newInstance();
    }

    /** Adds a row of the table with the values (column, value, …), answering the row's value of the id column. */
    private static Object add(String table, String idColumn, Object... values) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        DataObject data = new WritableDataObject();
        data.addRow(row);
        return DataAccess.add(data).getFirstValue(table, idColumn);
    }

    @Test
    void onlyTheCreatorChangesAConnectionAndNoneDeletesOneThatAServiceActionOrWidgetStillUses() throws Exception {
        // a connection is changed by a signed-in user (the request's credential, which ServiceDeskUtil.getUserId reads)
        long me = ServiceDeskUtil.getInstance().getSystemUser();
        AuthUtil.setUserCredential(new Credential(me, "system", "-", "host", java.util.List.of(), java.util.TimeZone.getDefault(), java.util.Locale.ENGLISH));
        JSONObject others = new JSONObject().put("id", 7001L).put("createdBy", me + 1000);
        assertFalse(connections.isValidUser(null, "editConnection", others).getBoolean("isValidUser"));
        // an action other than a change or deletion is not the creator's alone
        assertTrue(connections.isValidUser(null, "invokeConnection", others).getBoolean("isValidUser"));

        JSONObject mine = new JSONObject().put("id", 7002L).put("createdBy", me);
        assertTrue(connections.isValidUser(null, "deleteConnection", mine).getBoolean("isValidUser"));
        Object service = add("Services", "SERVICEID", "SERVICENAME", "Chat");
        add("ServiceAction", "SERVICEACTIONID", "SERVICEID", service, "ACTIONNAME", "post", "CONNECTIONID", 7002L);
        JSONObject refused = connections.isValidUser(null, "deleteConnection", mine);
        assertFalse(refused.getBoolean("isValidUser"));
        assertTrue(refused.has("custom_error"), refused.toString());

        JSONObject widgets = new JSONObject().put("id", 7003L).put("createdBy", me);
        add("CWConnectionMapping", "CWConnectionMappingID", "ConnectionID", 7003L);
        assertFalse(connections.isValidUser(null, "deleteConnection", widgets).getBoolean("isValidUser"));
        AuthUtil.setUserCredential(null);
    }
}
