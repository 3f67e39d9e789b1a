package com.adventnet.servicedesk.server;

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
		}
		return tomcat;
	}
}
