package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

/** The service desk's database connection, for the commands that open it themselves. */
public class ConnectionUtil {

	/** Closes the database that the command opened. */
	public static void shutDownDB() {
		RelationalAPI.shutdown();
	}
}
