package com.adventnet.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Counter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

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
			TestDatabase.use("jdbc:h2:mem:servertests;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
			tomcat = SDServer.start(0);
			separateKeys();
		}
		return tomcat;
	}

	/** A password as the web client sends it (a call without an API key): encrypted to the server's public key, which SecurityUtil.decryptDataWithRSA reads. */
	public static String webClientPassword(String plain) throws Exception {
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(
				java.util.Base64.getDecoder().decode(com.calvodex.servicedesk.security.SecurityUtil.getInstance().getPublicKey()))));
		return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	/**
	 * The data layer hands out a table's generated keys from its own counter, while the tests' SQL inserts take the
	 * column's identity: in a database that many classes fill they would meet. Each counter goes on from 1,000,000.
	 */
	public static void separateKeys() throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection();
				PreparedStatement s = c.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND IS_IDENTITY = ?")) {
			s.setString(1, "PUBLIC");
			s.setString(2, "YES");
			ResultSet rs = s.executeQuery();
			while (rs.next()) {
				String counter = "generated:" + rs.getString(1) + "." + rs.getString(2);
				if (Counter.currentValue(counter, 1000000L) < 1000000L) {
					Counter.remove(counter);
					Counter.nextValue(counter, 1000000L);
				}
			}
		}
	}
}
