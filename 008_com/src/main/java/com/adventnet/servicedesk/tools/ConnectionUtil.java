package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.Locale;

/** The service desk's database connection, for the commands that open it themselves. */
public class ConnectionUtil {

	/**
	 * The kind of database the server runs on, as the code tells them apart ("postgres", "mssql",
	 * "mysql"; else the database's own name in lower case, such as "h2").
	 */
	public static String getActiveDBServer() throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			String product = connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT);
			if (product.contains("postgres")) {
				return "postgres";
			}
			if (product.contains("microsoft") || product.contains("sql server")) {
				return "mssql";
			}
			return product.contains("mysql") ? "mysql" : product;
		}
	}

	/** The name of the service desk's database (the connection's catalog). */
	public static String getDBName() {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			return connection.getCatalog();
		} catch (Exception e) {
			return null;
		}
	}

	/** Closes the database that the command opened. */
	public static void shutDownDB() {
		RelationalAPI.shutdown();
	}
}
