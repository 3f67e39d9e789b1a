package com.adventnet.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * A test class's own in-memory database, made as a copy of the one the data layer makes: the data layer runs the schema
 * on a new database (a template) once for the build, H2's SCRIPT of it is kept in target/test-database (under the hash
 * of the schema, the tests' schema and the data layer's class), and each class's database is filled from it while it has no tables.
 * The classes tagged "own-database" share one JVM, each with a database of its own.
 */
public final class TestDatabase {

	private static final String OPTIONS = ";MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

	private TestDatabase() {
	}

	/**
	 * Names the database of the given URL in the settings (servicedesk.db.url), made from the template while it has no tables, and drops what the
	 * cache holds from its tables (read from the database before).
	 */
	public static synchronized void use(String url) throws Exception {
		List<String> tables = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url, "sa", ""); PreparedStatement s = c.prepareStatement("RUNSCRIPT FROM ?")) {
			boolean empty;
			try (ResultSet rs = c.getMetaData().getTables(null, RelationalAPI.SCHEMA, null, new String[] {"TABLE", "BASE TABLE"})) {
				empty = !rs.next();
			}
			if (empty) {
				s.setString(1, template().getPath());
				s.execute();
			}
			try (ResultSet rs = c.getMetaData().getTables(null, RelationalAPI.SCHEMA, null, new String[] {"TABLE", "BASE TABLE"})) {
				while (rs.next()) {
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
		}
		System.setProperty(RelationalAPI.URL_PROPERTY, url);
		CacheManager.tablesChanged(tables);
	}

	private static File template() throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (InputStream in : new InputStream[] {RelationalAPI.class.getResourceAsStream(RelationalAPI.SCHEMA_RESOURCE),
				RelationalAPI.class.getResourceAsStream(RelationalAPI.TEST_SCHEMA_RESOURCE), RelationalAPI.class.getResourceAsStream("RelationalAPI.class")}) {
			try (in) {
				digest.update(in.readAllBytes());
			}
		}
		File file = new File("target/test-database/" + HexFormat.of().formatHex(digest.digest(), 0, 8) + ".sql");
		if (!file.exists()) {
			String template = "jdbc:h2:mem:testdatabase-template" + OPTIONS;
			String before = System.getProperty(RelationalAPI.URL_PROPERTY);
			System.setProperty(RelationalAPI.URL_PROPERTY, template);
			try {
				RelationalAPI.init();
				file.getParentFile().mkdirs();
				File written = File.createTempFile("template", ".sql", file.getParentFile());
				try (Connection c = DriverManager.getConnection(template, "sa", ""); PreparedStatement s = c.prepareStatement("SCRIPT TO ?")) {
					s.setString(1, written.getPath());
					s.execute();
				}
				Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				RelationalAPI.shutdown();
			} finally {
				if (before == null) {
					System.clearProperty(RelationalAPI.URL_PROPERTY);
				} else {
					System.setProperty(RelationalAPI.URL_PROPERTY, before);
				}
			}
		}
		return file;
	}
}
