/*
 * Checks the CMDB's list views, requested at /<ViewName>.cc, against a server on its own in-memory
 * H2 database. start selects that database before starting the server, so every helper and every
 * server request use the same data. Most tests insert rows through JDBC with insert and ciType,
 * then fetch a view and check its HTML cells, encoding and filtering. Some tests instead build
 * data through the XML API with addByXML and through CITypeUtils.do, and read keys back with
 * CMDBActionsTest.value. The server is stopped once all tests have run.
 */
package com.adventnet.servicedesk.cmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.SDServer;
import com.adventnet.servicedesk.server.TestServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The CMDB's list views (008_com cmdb controllers and transformers), served at /<ViewName>.cc by the view framework's stand-in on SDServer.start. */
class CMDBListViewsTest {

	static Tomcat tomcat;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// Must be called before the server starts so it opens this named database;
		// DB_CLOSE_DELAY=-1 keeps the in-memory data while no connection is open, and the
		// identifier options let the mixed-case table names in the SQL match.
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:cmdbviews;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Port 0 lets the server take a free port, read back from the connector below.
		tomcat = SDServer.start(0);
		TestServer.separateKeys();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		// stop and then destroy, releasing the port and the server's resources.
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Without signedIn no Authorization header is sent, which the 401 check relies on.
	 */
	static HttpResponse<String> view(String pathAndQuery, boolean signedIn) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + pathAndQuery)).GET();
		if (signedIn) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The signed-in form, which also requires status 200 and shows the body when it fails.
	 */
	static String view(String pathAndQuery) throws Exception {
		HttpResponse<String> response = view(pathAndQuery, true);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/** Runs the insert with its values as parameters and gives the generated key. */
	static long insert(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : 0;
			}
		}
	}

	/**
	 * Unlike CMDBActionsTest's version, no table is made and no root is looked up: a top type gets
	 * a NULL parent at level 0, a child level 1.
	 */
	static long ciType(String name, Long parent, boolean visible) throws Exception {
		long id = insert("INSERT INTO CIType (TYPENAME, DESCRIPTION, ISVISIBLE) VALUES (?, ?, ?)", name, name + " type", visible);
		insert("INSERT INTO CITypeHierarchy (TYPEID, PARENTTYPEID, CHILDLEVEL) VALUES (?, ?, ?)", id, parent, parent == null ? 0 : 1);
		return id;
	}

	@Test
	void ciTypesWithTheirParentsEncodedAndOnlyVisibleOnes() throws Exception {
		long baseType = ciType("Base Element", null, true);
		// A name holding markup checks that the view HTML-encodes it.
		ciType("Router <b>", baseType, true);
		// Hidden types must be left out of the tree.
		ciType("Hidden switch", baseType, false);
		String page = view("TreeCITypeListView.cc");
		assertTrue(page.contains("<td>Router &lt;b&gt;</td>"), page);
		assertTrue(page.contains("<td>Base Element</td>"), page);
		assertFalse(page.contains("Hidden switch"), page);
		// The type's description is not rendered, only its name.
		assertFalse(page.contains("Base Element type"), page);
	}

	@Test
	void aViewNeedsASignedInUserAndANameTheFileGives() throws Exception {
		assertEquals(401, view("TreeCITypeListView.cc", false).statusCode()); // the sign-in host lets no one in unsigned
		// An unknown view name gives 404 even when signed in.
		assertEquals(404, view("NoSuchListView.cc", true).statusCode());
	}

	@Test
	void relationshipTypesWithTheirChildTypes() throws Exception {
		long dependsOn = insert("INSERT INTO RelationshipType (RELATIONSHIP, DESCRIPTION) VALUES (?, ?)", "Depends On", "needs it to run");
		long usedBy = insert("INSERT INTO RelationshipType (RELATIONSHIP) VALUES (?)", "Used By");
		insert("INSERT INTO RelationshipTypeHierarchy (PARENTRTID, CHILDRTID) VALUES (?, ?)", dependsOn, usedBy);
		String page = view("RelationshipTypesListView.cc");
		// The row shows the relationship, its description, "true" and the child relationship type,
		// in that order.
		assertTrue(page.contains("<td>Depends On</td><td>needs it to run</td><td>true</td><td>Used By</td>"), page);
	}

	@Test
	void relationshipsBetweenTwoCITypesAndTheirAttributes() throws Exception {
		long server = ciType("Server", null, true);
		long app = ciType("Application", null, true);
		long runsOn = insert("INSERT INTO RelationshipType (RELATIONSHIP) VALUES (?)", "Runs On");
		long relationship = insert("INSERT INTO Relationship (CITYPEID1, CITYPEID2, RELATIONSHIPTYPEID, CARDINALITY) VALUES (?, ?, ?, ?)", app, server, runsOn, "Many to One");
		String page = view("CIRelationshipListView.cc?relationshipID=" + relationship);
		assertTrue(page.contains("Application") && page.contains("Server") && page.contains("Runs On") && page.contains("Many to One"), page);

		long text = insert("INSERT INTO Datatype (DATATYPE) VALUES (?)", "Long");
		long attribute = insert("INSERT INTO Attributes (ATTRIBUTE, DATATYPEID, TYPEOFFIELD, COLUMNNAME) VALUES (?, ?, ?, ?)", "Port", text, "Text", "PORT");
		insert("INSERT INTO RelationshipAttributes (ATTRIBUTEID, RELATIONSHIPID) VALUES (?, ?)", attribute, relationship);
		// VALUE is quoted because it is a reserved word in H2.
		insert("INSERT INTO PicklistValues (ATTRIBUTEID, \"VALUE\") VALUES (?, ?)", attribute, "8080 <alt>");
		page = view("CIRelationshipAttListView.cc?relationshipID=" + relationship);
		// The attribute is linked by its id to openAttribute, and its "Long" datatype is shown as
		// "Numeric".
		assertTrue(page.contains("<a href=\"javascript:openAttribute('" + attribute + "');\">Port</a>"), page);
		assertTrue(page.contains("<td>Numeric</td>"), page);
		// The picklist value is HTML-encoded and padded with a space on each side.
		assertTrue(page.contains("<option> 8080 &lt;alt&gt; </option>"), page);
	}

	@Test
	void theCIsRelatedToACIAndAllRelationships() throws Exception {
		long host = ciType("Host", null, true);
		long db = ciType("Database", null, true);
		long hosts = insert("INSERT INTO RelationshipType (RELATIONSHIP) VALUES (?)", "Hosts");
		long web01 = insert("INSERT INTO CI (CINAME, CITYPEID) VALUES (?, ?)", "web01", host);
		long pg = insert("INSERT INTO CI (CINAME, CITYPEID) VALUES (?, ?)", "pg-main", db);
		// A CI of the same type with no relationship, which must not be listed.
		long other = insert("INSERT INTO CI (CINAME, CITYPEID) VALUES (?, ?)", "pg-other", db);
		insert("INSERT INTO CIRelationships (CIID, CIID2, RELATIONSHIPTYPEID, RELATIONSHIPTEXT) VALUES (?, ?, ?, ?)", web01, pg, hosts, "web01 hosts pg-main");
		String related = "CIRelationshipView.cc?ciId=" + web01 + "&relationshipTypeId=" + hosts + "&ciTypeID2=" + db;
		String page = view(related);
		assertTrue(page.contains("<td>pg-main</td>") && page.contains("web01 hosts pg-main"), page);
		assertFalse(page.contains("pg-other"), page);
		// searchStr narrows the related CIs by name, so "other" drops pg-main.
		assertFalse(view(related + "&searchStr=other").contains("pg-main"));

		page = view("AllCIRelationshipView.cc");
		assertTrue(page.contains("Hosts"), page);
		// All relationships show each one's two CIIDs as adjacent cells; the unrelated CI's id
		// appears in none.
		assertTrue(page.contains("<td>" + web01 + "</td><td>" + pg + "</td>"), page);
		assertFalse(page.contains("<td>" + other + "</td>"), page);
	}

	/** Adds the record (its names and values in turn) through the CMDB's XML API at /api/cmdb/<path>, as the administrator. */
	static String addByXML(String path, String... namesAndValues) throws Exception {
		// Names and values are placed into the XML as given, without escaping, so callers pass
		// plain text.
		StringBuilder input = new StringBuilder("<API version=\"1.0\"><records><record>");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			input.append("<parameter><name>").append(namesAndValues[i]).append("</name><value>").append(namesAndValues[i + 1]).append("</value></parameter>");
		}
		// The whole XML document travels URL-encoded in the INPUT_DATA form field.
		return post("api/cmdb/" + path, "OPERATION_NAME=add&INPUT_DATA=" + URLEncoder.encode(input.append("</record></records></API>").toString(), StandardCharsets.UTF_8));
	}

	static String post(String path, String form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void theCIsACIMayYetBeRelatedToAndItsRelationshipsOfNoDefinition() throws Exception {
		// the CI types, their CIs and relationships as the XML API adds them; the relationship between the two types as the CI types' page defines it
		addByXML("citype", "Name", "Portal App");
		addByXML("citype", "Name", "Key Cache");
		// CMDBActionsTest.value goes through RelationalAPI, so it queries this class's database.
		Object app = CMDBActionsTest.value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Portal App");
		Object cache = CMDBActionsTest.value("SELECT TYPEID FROM CIType WHERE TYPENAME = ?", "Key Cache");
		Object uses = CMDBActionsTest.value("SELECT RELATIONSHIPTYPEID FROM RelationshipType WHERE RELATIONSHIP = ?", "Uses");
		String defined = post("CITypeUtils.do", "from=addAttribute&ciTypeID=" + app + "&childCIType=" + cache + "&relationshipType=" + uses + "&attributeName=Port&dataType=numeric");
		assertTrue(defined.contains("<STATUS>Success</STATUS>"), defined);
		String relationship = defined.replaceAll("(?s).*<RELATIONSHIPID>(\\d+)</RELATIONSHIPID>.*", "$1");
		for (String[] ci : new String[][] {{"crm", "Portal App"}, {"crm-db", "Portal App"}, {"redis-used", "Key Cache"}, {"redis-free", "Key Cache"}}) {
			addByXML("ci", "CI Name", ci[0], "CI Type", ci[1]);
		}
		addByXML("cirelationships", "CI Name", "crm", "Relationship Type", "Uses", "Related CI Name", "redis-used");
		Object crm = CMDBActionsTest.value("SELECT CIID FROM CI WHERE CINAME = ?", "crm");
		String page = view("CIRelationshipViews.cc?ciId=" + crm + "&ciTypeID2=" + cache + "&relationshipId=" + relationship);
		assertTrue(page.contains("redis-free"), page);
		// Only CIs of the cache type not yet related to crm are offered, so redis-free appears and
		// redis-used does not.
		assertFalse(page.contains("redis-used"), page);

		// its relationships of no definition, a row each
		addByXML("cirelationships", "CI Name", "crm", "Relationship Type", "Includes", "Related CI Name", "crm-db");
		// isLocal=true lists the CI's existing relationships, the undefined "Includes" one too,
		// each with the related CI, relationship type and related type.
		page = view("CIRelationshipViews.cc?ciId=" + crm + "&isLocal=true");
		assertTrue(page.contains("<td>redis-used</td><td>Uses</td><td>Key Cache</td>"), page);
		assertTrue(page.contains("<td>crm-db</td><td>Includes</td><td>Portal App</td>"), page);
	}

	@Test
	void publicBusinessViewsLinkToTheirMapAndOthersPrivateOnesAreHidden() throws Exception {
		long type = ciType("Service", null, true);
		long ci = insert("INSERT INTO CI (CINAME, CITYPEID) VALUES (?, ?)", "Payroll", type);
		long shared = insert("INSERT INTO RelationshipView (NAME, DESCRIPTION, VISIBILITY, BASECIID) VALUES (?, ?, ?, ?)", "Payroll map", "all of payroll", "public", ci);
		// The permitted-site row has a NULL SITEID.
		insert("INSERT INTO RelationshipViewPermittedSites (VIEWID, SITEID) VALUES (?, ?)", shared, null);
		insert("INSERT INTO BusinessViewStats (VIEWID, INCIDENT, \"CHANGE\", EMERGENCYCHANGE, PROBLEM) VALUES (?, ?, ?, ?, ?)", shared, 3, 0, 0, 1);
		// A private view created by account -5, which the list must not show to the administrator.
		insert("INSERT INTO RelationshipView (NAME, VISIBILITY, BASECIID, CREATEDBY) VALUES (?, ?, ?, ?)", "Someone's draft", "private", ci, -5L);
		String page = view("BusinessViewsListView.cc");
		// A public view links to its map with its own id and its base CI.
		assertTrue(page.contains("RelationshipMapD3.do?operation=showRelD3&viewId=" + shared + "&ciId=" + ci), page);
		assertFalse(page.contains("Someone's draft"), page);
	}

	/**
	 * A CI type under one mapped to IT services gets its list view from CMDBUtil.addViewConfig (AECommonListController),
	 * served at /CITypeView_<id>.cc: its CIs with their services.
	 */
	@Test
	void anITServiceCITypesStoredViewListsItsServices() throws Exception {
		long baseType = ciType("Base Element", null, true);
		ciType("Workstation", baseType, true);
		ciType("Server", baseType, true);
		long services = ciType("IT Services", baseType, true);
		long business = ciType("Business Service", services, true);
		// OTHERMAPTO and the table name are set by plain SQL, past the data layer.
		insert("UPDATE CIType SET OTHERMAPTO = ?, TABLENAME = ? WHERE TYPEID = ?", "IT Service", "CIType_" + services, services);
		insert("UPDATE CIType SET OTHERMAPTO = ?, TABLENAME = ? WHERE TYPEID = ?", "IT Service", "CIType_" + business, business);
		// the CI types were written past the data layer: its cache of them is let go, as its own writes do
		CacheManager.getCacheRepository().removeCachedData(Arrays.asList("CIType", "CITypeHierarchy"));
		CMDBUtil cmdb = CMDBUtil.getInstance();
		// The root's table name must be BaseElement so the services table can be made on top of
		// it.
		insert("UPDATE CIType SET TABLENAME = ? WHERE TYPEID = ?", "BaseElement", baseType);
		cmdb.createTableForCI("CIType_" + services, "BaseElement", false);
		cmdb.createTableForCI("CIType_" + business, "CIType_" + services, false);
		// Called after both tables exist, since the view covers the business type's table.
		cmdb.addViewConfig(business);
		long ci = insert("INSERT INTO CI (CINAME, CITYPEID) VALUES (?, ?)", "Mail service", business);
		// The CI needs a row in the table of each level of its type, from BaseElement down.
		insert("INSERT INTO BaseElement (CIID) VALUES (?)", ci);
		insert("INSERT INTO CIType_" + services + " (CIID) VALUES (?)", ci);
		insert("INSERT INTO CIType_" + business + " (CIID) VALUES (?)", ci);
		// The service definition linked to the CI supplies the service name the view shows.
		insert("INSERT INTO ServiceDefinition (NAME, CIID) VALUES (?, ?)", "E-mail", ci);
		String page = view("CITypeView_" + business + ".cc?ciTypeId=" + business);
		assertTrue(page.contains("Mail service") && page.contains("E-mail"), page);
	}

	/** A built-in CI type's list view ships with it, as an added type's: IT Service's lists a CI added over the CMDB's XML API. */
	@Test
	void aBuiltInCITypesViewListsItsCIs() throws Exception {
		String added = addByXML("ci", "CI Name", "Payroll service", "CI Type", "IT Service");
		// The XML API reports the added record with success="1".
		assertTrue(added.contains("success=\"1\""), added);
		// The built-in type's id is looked up by name, since this test made no type itself.
		Long type = CMDBUtil.getInstance().getCITypeId("IT Service");
		String page = view("CITypeView_" + type + ".cc?ciTypeId=" + type);
		assertTrue(page.contains("<td>Payroll service</td>"), page);
	}
}
