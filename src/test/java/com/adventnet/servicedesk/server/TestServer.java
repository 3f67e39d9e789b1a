package com.adventnet.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Counter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.startup.Tomcat;

/**
 * The program as SDServer.start serves it, started once for the test JVM (the server test classes, tag "server",
 * share one JVM in the build) on a free port with an in-memory database, and left running until the JVM ends.
 * A class's cases keep their data apart in it by their own rows, names or help desk.
 */
public final class TestServer {

	private static Tomcat tomcat;

	private TestServer() {
	}

	public static synchronized Tomcat start() throws Exception {
		if (tomcat == null) {
			System.setProperty("servicedesk.db.url", "jdbc:h2:mem:servertests;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
			tomcat = SDServer.start(0);
			separateKeys();
		}
		return tomcat;
	}

	/**
	 * The data layer hands out a table's generated keys from its own counter (from the largest key at its first use),
	 * while the tests' SQL inserts take the column's identity: in a database that many classes fill they would meet.
	 * Each counter is started now, and the identities go on from 1,000,000.
	 */
	private static void separateKeys() throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); Statement s = c.createStatement()) {
			List<String[]> columns = new ArrayList<>();
			try (ResultSet rs = s.executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND IS_IDENTITY = 'YES'")) {
				while (rs.next()) {
					columns.add(new String[] {rs.getString(1), rs.getString(2)});
				}
			}
			for (String[] column : columns) {
				String table = RelationalAPI.q(column[0]), name = RelationalAPI.q(column[1]);
				try (ResultSet rs = s.executeQuery("SELECT MAX(" + name + ") FROM " + table)) {
					rs.next();
					Counter.nextValue("generated:" + column[0] + "." + column[1], rs.getLong(1) + 1);
				}
				s.execute("ALTER TABLE " + table + " ALTER COLUMN " + name + " RESTART WITH 1000000");
			}
		}
	}
}
