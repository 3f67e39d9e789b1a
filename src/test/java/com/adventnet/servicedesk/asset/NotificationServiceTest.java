/*
 * Checks NotificationService by writing through DataAccess and then reading, with plain SQL, the
 * rows its handling should have changed. Seed rows go in with sql() over plain JDBC, not through
 * the data layer, while the write under test goes through DataAccess.add, update or delete.
 * value() reads back one result as text, and is() builds the equality Criteria used to fetch and
 * delete rows. Each test uses its own ids, 901, 911, 921 or 931, on the server's shared database.
 */
package com.adventnet.servicedesk.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * NotificationService, started with the server (services.conf), hears each write of the data layer
 * (PersistenceTopic) and hands it on: to the workflows' switches, the requests' group times and first
 * call resolution, the default accounts' banner.
 */
@Tag("server")
class NotificationServiceTest {

	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
	}

	/**
	 * Opens its own connection for each statement and binds the values by position.
	 */
	static void sql(String statement, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Returns column 1 of the first row as a string, or null when there is no row. Booleans
	 * therefore come back in the database's own spelling, which is why the assertions call
	 * toUpperCase.
	 */
	static String value(String query, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * An EQUAL criterion on table.column, used both for DataAccess.get and for DataAccess.delete.
	 */
	static Criteria is(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	@Test
	void workflowSwitchFollowsItsCategoriesRenamedAndDeleted() throws Exception {
		// Two categories are seeded, and workflow Triage gets a SWITCH statement on field
		// category.
		sql("INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (?, ?), (?, ?)", 901, "Printers", 902, "Mail");
		sql("INSERT INTO Flow_Builder (ID, NAME) VALUES (?, ?)", 901, "Triage");
		// STATEMENTTYPEID is copied from the Flow_Statement_Type row named SWITCH rather than
		// given as a number.
		sql("INSERT INTO Flow_Statement (STATEMENTID, WORKFLOWID, STATEMENTTYPEID, NAME) SELECT ?, ?, STATEMENTTYPEID, ? FROM Flow_Statement_Type WHERE NAME = ?", 901, 901, "Category", "SWITCH");
		sql("INSERT INTO Flow_Statement_Attribute (STATEMENTID, ATTRIBUTE_KEY, ATTRIBUTE_VALUE) VALUES (?, ?, ?),"
				+ " (?, ?, ?)", 901, "field", "category", 901, "options", "[{\"id\":901,\"name\":\"Printers\"},{\"id\":902,\"name\":\"Mail\"}]");
		// There is one connector per option, and its SOURCE_PORT is the category id as a string:
		// 901 and 902.
		sql("INSERT INTO Flow_Statement_Connector (CONNECTORID, WORKFLOWID, SOURCE_STATEMENTID, SOURCE_PORT) VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 901, 901, 901, "901", 902, 901, 901, "902");

		// Category 901 is renamed Printing and flagged deleted in one update, then category 902 is
		// deleted outright.
		DataObject category = DataAccess.get("CategoryDefinition", is("CategoryDefinition", "CATEGORYID", 901L));
		Row printers = category.getFirstRow("CategoryDefinition");
		printers.set("CATEGORYNAME", "Printing");
		printers.set("ISDELETED", Boolean.TRUE);
		category.updateRow(printers);
		DataAccess.update(category);
		DataAccess.delete(is("CategoryDefinition", "CATEGORYID", 902L));

		// Only one option must remain, under the new name Printing. The connector on port 901 must
		// stay undeleted, while the one on port 902 is flagged deleted.
		JSONArray options = new JSONArray(value("SELECT ATTRIBUTE_VALUE FROM Flow_Statement_Attribute WHERE STATEMENTID = ? AND ATTRIBUTE_KEY = ?", 901, "options"));
		assertEquals(1, options.length());
		assertEquals("Printing", options.getJSONObject(0).getString("name"));
		assertEquals("FALSE", value("SELECT ISDELETED FROM Flow_Statement_Connector WHERE CONNECTORID = ?", 901).toUpperCase());
		assertEquals("TRUE", value("SELECT ISDELETED FROM Flow_Statement_Connector WHERE CONNECTORID = ?", 902).toUpperCase());
	}

	@Test
	void requestsGroupClockRunsWhileItIsInTheGroup() throws Exception {
		// Request 911 is open and in no group yet.
		sql("INSERT INTO QueueDefinition (QUEUEID, QUEUENAME) VALUES (?, ?)", 911, "Network");
		sql("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (?, ?)", 911, "VPN down");
		sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) SELECT ?, STATUSID FROM StatusDefinition WHERE INTERNALNAME = ?", 911, "Open");

		// Adding the WorkOrder_Queue row through DataAccess must open a WorkOrder_GroupTime row
		// with a STARTTIME.
		WritableDataObject queue = new WritableDataObject();
		Row inGroup = new Row("WorkOrder_Queue");
		inGroup.set("WORKORDERID", 911L);
		inGroup.set("QUEUEID", 911L);
		queue.addRow(inGroup);
		DataAccess.add(queue);
		assertTrue(value("SELECT STARTTIME FROM WorkOrder_GroupTime WHERE WORKORDERID = ? AND QUEUEID = ?", 911, 911) != null);

		// STARTTIME is moved back by 60000, so leaving the group must clear STARTTIME and leave
		// TIMESPENT of at least 60000.
		sql("UPDATE WorkOrder_GroupTime SET STARTTIME = STARTTIME - ? WHERE WORKORDERID = ?", 60000, 911);
		DataAccess.delete(is("WorkOrder_Queue", "WORKORDERID", 911L));
		assertNull(value("SELECT STARTTIME FROM WorkOrder_GroupTime WHERE WORKORDERID = ? AND QUEUEID = ?", 911, 911));
		assertTrue(Long.parseLong(value("SELECT TIMESPENT FROM WorkOrder_GroupTime WHERE WORKORDERID = ? AND QUEUEID = ?", 911, 911)) >= 60000L);
	}

	@Test
	void reopenedRequestLosesItsFirstCallResolution() throws Exception {
		sql("INSERT INTO WorkOrder (WORKORDERID, TITLE) VALUES (?, ?)", 921, "Printer jam");
		// Request 921 starts Resolved with ISFCR true.
		sql("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID, ISFCR) SELECT ?, STATUSID, ? FROM StatusDefinition WHERE INTERNALNAME = ?", 921, true, "Resolved");

		DataObject states = DataAccess.get("WorkOrderStates", is("WorkOrderStates", "WORKORDERID", 921L));
		Row state = states.getFirstRow("WorkOrderStates");
		// The status moves to Open through DataAccess.update.
		state.set("STATUSID", Long.valueOf(value("SELECT STATUSID FROM StatusDefinition WHERE INTERNALNAME = ?", "Open")));
		states.updateRow(state);
		DataAccess.update(states);

		// ISFCR must turn false, and exactly one WorkOrderHistory row with operation FCR must
		// record it.
		assertEquals("FALSE", value("SELECT ISFCR FROM WorkOrderStates WHERE WORKORDERID = ?", 921).toUpperCase());
		assertEquals("1", value("SELECT COUNT(*) FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = ?", 921, "FCR"));
	}

	@Test
	void accountRenamedGuestWithTheDefaultPasswordShowsTheBanner() throws Exception {
		// The flag is set to true first, so the test can see it flip to false.
		sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE CATEGORY = ? AND PARAMETER = ?", "true", "SECURITY", "IS_GUEST_ACCOUNT_PASSWORD_CHANGED");
		sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?)", 931, "Visitor");
		sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (?, ?, ?)", 931, 931, "visitor");
		sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", 931, 931);
		// The visitor account's password is "guest", hashed with salt s931 and SHA-256 through
		// AuthUtil.
		sql("INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, SALT, ALGORITHM) VALUES (?, ?, ?, ?)", 931, AuthUtil.getEncryptedPassword("guest", "s931", "SHA-256"), "s931", "SHA-256");
		sql("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (?, ?)", 931, 931);

		// Renaming the login to guest, with that password already in place, must set the flag back
		// to "false".
		DataObject login = DataAccess.get("AaaLogin", is("AaaLogin", "LOGIN_ID", 931L));
		Row visitor = login.getFirstRow("AaaLogin");
		visitor.set("NAME", "guest");
		login.updateRow(visitor);
		DataAccess.update(login);

		assertEquals("false", value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = ? AND PARAMETER = ?", "SECURITY", "IS_GUEST_ACCOUNT_PASSWORD_CHANGED"));
	}
}
