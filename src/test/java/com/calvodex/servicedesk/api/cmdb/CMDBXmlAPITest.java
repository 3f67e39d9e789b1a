/*
 * Drives the CMDB XML API over real HTTP, with one server on an in-memory H2 database serving the
 * whole class. The call helper posts a form carrying the operation name and XML input, signed in
 * as administrator, and record and attribute build that XML. Tests create CI types, CIs,
 * relationships, software and attributes through the API, then check either the XML answers or the
 * rows written, read by JDBC on newConnection. All tests share the one database, so each uses its
 * own type and CI names. enableCMDB changes role rows and is turned back on within the test that
 * turns it off.
 */
package com.calvodex.servicedesk.api.cmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.SDServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The CMDB's XML API (APIServlet at /api/cmdb/*, CMDBDispatcher) over HTTP on SDServer.start, signed in as the seeded administrator. */
@Tag("own-database")
class CMDBXmlAPITest {

	static Tomcat tomcat;
	/**
	 * Base URL of the CMDB API, built from the port the connector actually bound; each call
	 * appends its path to it.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:cmdbxmlapi;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/cmdb/";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Posts OPERATION_NAME, plus INPUT_DATA when input is given, as a form; only INPUT_DATA is
	 * URL-encoded. Only spaces in the path are escaped, as %20, since URI.create rejects a raw
	 * space: "citype/Rack Server" works, but other reserved characters in a name would not. Every
	 * call must answer HTTP 200, refusals included, with the API's own status code in the XML
	 * body.
	 */
	static String call(String path, String operation, String input) throws Exception {
		String form = "OPERATION_NAME=" + operation + (input == null ? "" : "&INPUT_DATA=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
		// Each request carries Basic credentials for the seeded administrator. A new HttpClient is
		// made per call with no cookie handler, so no session carries over between calls.
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path.replace(" ", "%20")))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/**
	 * Runs one statement with positional values on a fresh connection and returns nothing.
	 */
	static void update(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/** Takes the CMDB's role (EnableCMDB), which the schema grants the administrator, away, or gives it back. */
	static void enableCMDB(boolean enabled) throws Exception {
		// Removes the role from every account that holds it, not only from the administrator.
		update("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)", "EnableCMDB");
		if (enabled) {
			// Grants the role back only to the account whose login is administrator; NOT EXISTS
			// keeps a repeated call from adding a duplicate row.
			update("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
					+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ? AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole x WHERE x.ACCOUNT_ID = a.ACCOUNT_ID AND x.ROLE_ID = r.ROLE_ID)", "administrator", "EnableCMDB");
		}
	}

	/** A CI type under the root type, with its table, as the API adds it, and two CIs of it. */
	static void rackServers() throws Exception {
		call("citype", "add", record("Name", "Rack Server", "Description", "Servers in racks"));
		// its CIs as the API adds them
		call("ci", "add", record("CI Name", "rack-01", "CI Type", "Rack Server", "Description", "first rack"));
		call("ci", "add", record("CI Name", "rack-02", "CI Type", "Rack Server", "Description", "second rack"));
	}

	/**
	 * The count check relies on rackServers running once and on no other test adding Rack Server
	 * CIs: rack-01 and rack-02 give a count of 2 before rack-03 is added.
	 */
	@Test
	void aCITypeAndItsCIsAreReadAsXMLAndACIIsAdded() throws Exception {
		rackServers();
		String type = call("citype/Rack Server", "read", null);
		// The add gave no Parent CI Type, so the type is expected under Base Element.
		assertTrue(type.contains("<statuscode>200</statuscode>") && type.contains("<name>Description</name><value>Servers in racks</value>")
				&& type.contains("<name>Parent CI Type</name><value>Base Element</value>"), type);

		// Reads one CI by type and name; the check that rack-02 is absent shows that only the
		// named CI comes back.
		String ci = call("ci/Rack Server/rack-01/*", "read", null);
		assertTrue(ci.contains("<name>CI Name</name><value>rack-01</value>") && ci.contains("<name>CI Type</name><value>Rack Server</value>")
				&& ci.contains("<value>first rack</value>") && !ci.contains("rack-02"), ci);
		String count = call("ci/count/Rack Server", "read", null);
		assertTrue(count.contains("<name>Count</name><value>2</value>"), count);
		// A criteria search in which Description contains "second" matches only rack-02's "second
		// rack", not "first rack".
		String found = call("ci", "read", "<API version=\"1.0\"><citype><name>Rack Server</name><criterias><criteria><parameter><name>Description</name>"
				+ "<condition>contains</condition><value>second</value></parameter></criteria></criterias></citype></API>");
		assertTrue(found.contains("<value>rack-02</value>") && !found.contains("rack-01"), found);
		String added = call("ci", "add", "<API version=\"1.0\"><records><record><parameter><name>CI Name</name><value>rack-03</value></parameter>"
				+ "<parameter><name>CI Type</name><value>Rack Server</value></parameter></record></records></API>");
		// The records element counts the batch (one record, one success, no failure), and the
		// added CI's name closes a ci element.
		assertTrue(added.contains("<records failed=\"0\" success=\"1\" total=\"1\">") && added.contains(">rack-03</ci>"), added);
		// Page 1 of the type's list includes the new CI.
		assertTrue(call("ci/list/Rack Server/1", "read", null).contains("<value>rack-03</value>"));
		// a CI of a built-in type, in that type's table, with the record it stands for
		added = call("ci", "add", "<API version=\"1.0\"><records><record><parameter><name>CI Name</name><value>Mail relay</value></parameter>"
				+ "<parameter><name>CI Type</name><value>IT Service</value></parameter></record></records></API>");
		assertTrue(added.contains("<records failed=\"0\" success=\"1\" total=\"1\">"), added);
		// The join on CIID must find exactly one row, one ServiceDefinition named Mail relay with
		// its ITServiceCI row.
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(
				"SELECT COUNT(*) FROM ServiceDefinition s JOIN ITServiceCI t ON t.CIID = s.CIID WHERE s.NAME = ?")) {
			ps.setString(1, "Mail relay");
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

	/**
	 * Builds a records XML with one record from alternating names and values; for example,
	 * record("Name", "Blade") gives one parameter, Name=Blade. An odd count fails with
	 * ArrayIndexOutOfBoundsException. Names and values are appended unescaped, so they must hold
	 * no XML markup characters.
	 */
	static String record(String... namesAndValues) {
		StringBuilder record = new StringBuilder("<API version=\"1.0\"><records><record>");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			record.append("<parameter><name>").append(namesAndValues[i]).append("</name><value>").append(namesAndValues[i + 1]).append("</value></parameter>");
		}
		return record.append("</record></records></API>").toString();
	}

	@Test
	void aCITypeIsAddedWithItsTableAndTakesCIs() throws Exception {
		String added = call("citype", "add", record("Name", "Blade", "Description", "Blade servers"));
		// The answer names the added type in a citype element.
		assertTrue(added.contains("success=\"1\"") && added.contains(">Blade</citype>"), added);
		// a type under it, and a CI of that type
		assertTrue(call("citype", "add", record("Name", "Mini Blade", "Parent CI Type", "Blade")).contains("success=\"1\""));
		added = call("ci", "add", record("CI Name", "blade-01", "CI Type", "Mini Blade"));
		assertTrue(added.contains("success=\"1\""), added);
		String list = call("ci/list/Mini Blade/1", "read", null);
		assertTrue(list.contains("<value>blade-01</value>"), list);
	}

	@Test
	void aRelationshipIsAddedWithItsInverse() throws Exception {
		// Both CIs are added under the root type Base Element; the relationship is added from
		// billing-app's side and read back from billing-web's side.
		for (String name : new String[] {"billing-app", "billing-web"}) {
			assertTrue(call("ci", "add", record("CI Name", name, "CI Type", "Base Element")).contains("success=\"1\""));
		}
		String added = call("cirelationships", "add", record("CI Name", "billing-app", "Relationship Type", "Uses", "Related CI Name", "billing-web"));
		assertTrue(added.contains("<statuscode>200</statuscode>"), added);
		String inverse = call("cirelationships/billing-web", "read", null);
		// Reading from billing-web shows the inverse type, Used by, pointing at billing-app.
		assertTrue(inverse.contains("<name>Relationship Type</name><value>Used by</value>") && inverse.contains("<value>billing-app</value>"), inverse);
	}

	@Test
	void softwareIsAddedWithItsManufacturerVersionDescriptionAndType() throws Exception {
		// Manufacturer and software type are read back below through joins from SoftwareList on
		// their ids, while version and description come from SoftwareList itself.
		String added = call("software", "add", record("Name", "PDF Maker", "CI Type", "Software", "Manufacturer", "Acme Soft", "Version", "9.1",
				"Description", "makes PDFs", "Software Type", "Managed"));
		assertTrue(added.contains("success=\"1\""), added);
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement("SELECT m.NAME, l.PRODUCTVERSION, l.DESCRIPTION, t.SOFTWARETYPE"
				+ " FROM SoftwareList l JOIN SoftwareManufacturer m ON m.SWMANUFACTURERID = l.SWMANUFACTURERID JOIN SoftwareType t ON t.SOFTWARETYPEID = l.SOFTWARETYPEID WHERE l.SOFTWARENAME = ?")) {
			ps.setString(1, "PDF Maker");
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				// Joining the four values with | lets one comparison show all of them on failure.
				assertEquals("Acme Soft|9.1|makes PDFs|Managed", rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
			}
		}
	}

	@Test
	void aPickListAttributeIsAddedWithItsValues() throws Exception {
		call("citype", "add", record("Name", "Switch", "Description", "Network switches"));
		// List Item gives the pick-list values separated by commas; Gold,Silver is expected as two
		// PicklistValues rows.
		String added = call("citypeattributes", "add", "<API version=\"1.0\"><addattribute><tocitype>Switch</tocitype><attributes><attribute>"
				+ "<parameter><name>Attribute Name</name><value>Tier</value></parameter><parameter><name>Type</name><value>Pick-List</value></parameter>"
				+ "<parameter><name>List Item</name><value>Gold,Silver</value></parameter></attribute></attributes></addattribute></API>");
		assertTrue(added.contains("<statuscode>200</statuscode>"), added);
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement("SELECT a.TYPEOFFIELD, p.\"VALUE\" FROM Attributes a"
				+ " JOIN PicklistValues p ON p.ATTRIBUTEID = a.ATTRIBUTEID WHERE a.ATTRIBUTE = ? ORDER BY p.\"VALUE\"")) {
			ps.setString(1, "Tier");
			StringBuilder values = new StringBuilder();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					values.append(rs.getString(1)).append(':').append(rs.getString(2)).append(' ');
				}
			}
			// Each row appends type:value and a space, ordered by value, so Gold comes before
			// Silver and the string ends with a space. The type is expected to be stored as
			// pick-list in lower case, though it was sent as Pick-List.
			assertEquals("pick-list:Gold pick-list:Silver ", values.toString());
		}
	}

	/**
	 * Adds one Single-line attribute of that name to the CI type and returns the XML answer; the
	 * type and attribute names go into the XML unescaped.
	 */
	static String attribute(String ciType, String name) throws Exception {
		return call("citypeattributes", "add", "<API version=\"1.0\"><addattribute><tocitype>" + ciType + "</tocitype><attributes><attribute>"
				+ "<parameter><name>Attribute Name</name><value>" + name + "</value></parameter><parameter><name>Type</name><value>Single-line</value></parameter>"
				+ "</attribute></attributes></addattribute></API>");
	}

	@Test
	void aCIKeepsTheValuesOfItsTypesAddedAttributes() throws Exception {
		call("citype", "add", record("Name", "Pump Station", "Description", "Water pumps"));
		attribute("Pump Station", "Pump Tier");
		// A name with a dot, whose value must still come back as given.
		attribute("Pump Station", "Flow.Rate");
		// named like a message key of no prefix the bundle knows: read as a key, it would lose its value
		attribute("Pump Station", "custom.Gauge");
		// Values for the added attributes are passed under the attribute names, beside CI Name and
		// CI Type.
		call("ci", "add", record("CI Name", "pump-north", "CI Type", "Pump Station", "Pump Tier", "Silver", "Flow.Rate", "120", "custom.Gauge", "7"));
		String ci = call("ci/Pump Station/pump-north/*", "read", null);
		assertTrue(ci.contains("<name>Pump Tier</name><value>Silver</value>") && ci.contains("<name>Flow.Rate</name><value>120</value>")
				&& ci.contains("<name>custom.Gauge</name><value>7</value>"), ci);
	}

	@Test
	void aCallWithoutTheCMDBRoleOrOfAnUnknownCITypeOrPathIsRefusedWithItsCode() throws Exception {
		// The status codes are checked in the XML body while the HTTP status stays 200, as call
		// asserts.
		enableCMDB(false);
		String refused = call("citype/count", "read", null);
		assertTrue(refused.contains("<statuscode>3006</statuscode>"), refused);
		// Turned back on straight after the refused call, so the unknown-type and unknown-path
		// calls, and later tests on the shared database, run with the role.
		enableCMDB(true);
		String unknownType = call("citype/No Such Type", "read", null);
		// The unknown type's name is echoed in the message.
		assertTrue(unknownType.contains("<statuscode>3021</statuscode>") && unknownType.contains("Unknown CI type [No Such Type]"), unknownType);
		// An unknown first path segment gives a different code from an unknown CI type.
		String unknownModule = call("gadgets/1", "read", null);
		assertTrue(unknownModule.contains("<statuscode>3010</statuscode>"), unknownModule);
	}
}
