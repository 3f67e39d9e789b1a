/*
 * Starts the server once against an in-memory H2 database in PostgreSQL mode. Each test then seeds
 * rows directly through JDBC, fetches a list view over HTTP as the administrator, and checks which
 * strings appear in the returned HTML. Every request goes through view and every row through
 * insert, so start must run before either helper. The tests share one database that is never
 * cleared, so they use distinct names and time zones and only assert the absence of values they
 * seeded for the opposite state.
 */
package com.adventnet.servicedesk.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.sql.Statement;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The setup and administration list views (webclient-views.properties) at /<ViewName>.cc on SDServer.start, as the administrator. */
@Tag("own-database")
class SetupListViewsTest {

	/**
	 * Shared by all tests; it is created in start and shut down in stop.
	 */
	static Tomcat tomcat;
	/**
	 * Ends in a slash, so callers of view pass paths without a leading slash.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		// The database is chosen before SDServer.start so the server opens this one.
		// DB_CLOSE_DELAY=-1 keeps the in-memory data alive while no connection is open, which
		// matters because insert closes its connection after each row.
		com.adventnet.servicedesk.server.TestDatabase.use("jdbc:h2:mem:setupviews;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
		// Port 0 lets the operating system pick a free port, which getLocalPort reads back for
		// base.
		tomcat = SDServer.start(0);
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		// The connector is stopped before destroy releases the server's resources.
		tomcat.stop();
		tomcat.destroy();
	}

	static String view(String pathAndQuery) throws Exception {
		// Every request carries Basic credentials for administrator:administrator, so every page
		// is rendered as that user.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + pathAndQuery))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test, with the body as the message so the server's
		// error page is shown.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	static long insert(String sql, Object... values) throws Exception {
		// Asking for generated keys lets callers link rows, such as a credential to its protocol's
		// id.
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				// Returns 0 when the statement yields no generated key; only the callers that use
				// the result depend on one existing.
				return keys.next() ? keys.getLong(1) : 0;
			}
		}
	}

	@Test
	void errorLogListsAHelpdesksEntriesWithLongMessagesCut() throws Exception {
		// The literal &amp; is plain text here, not an entity.
		String longMessage = "Mail fetching failed for the support mailbox after three retries &amp; more";
		// The first row belongs to help desk 1, while the second row leaves HELPDESKID unset.
		insert("INSERT INTO ErrorLog (MESSAGE, ERRORMODULE, OCCURREDTIME, HASATTACHMENT, HELPDESKID) VALUES (?, ?, ?, ?, ?)", longMessage, "Mail", 2L, false, 1L);
		insert("INSERT INTO ErrorLog (MESSAGE, ERRORMODULE, OCCURREDTIME, HASATTACHMENT) VALUES (?, ?, ?, ?)", "Outside any help desk", "Mail", 1L, false);
		String page = view("ErrorLogListView.cc");
		assertTrue(page.contains("Mail fetching failed for the support mailbox after"), page);
		// The view keeps the leading words and drops the tail, so the cut falls after "after" and
		// before "three retries".
		assertFalse(page.contains("three retries"), page);
		// the organization administrator sees the entries of no help desk too
		assertTrue(page.contains("Outside any help desk"), page);
	}

	@Test
	void credentialsAreListedWithTheirProtocol() throws Exception {
		long ssh = insert("INSERT INTO Protocols (PROTOCOLNAME) VALUES (?)", "SSH");
		// The credential references the protocol row just created through its generated id.
		insert("INSERT INTO Credentials (NAME, DESCRIPTION, PROTOCOLID) VALUES (?, ?, ?)", "Linux servers", "root of the build farm", ssh);
		String page = view("CredentialsLibraryListView.cc");
		assertTrue(page.contains("Linux servers") && page.contains("SSH"), page);
	}

	@Test
	void networksToDiscoverAreListed() throws Exception {
		insert("INSERT INTO DiscoveryConfiguration (NETWORKADDRESS, DESCRIPTION, FROMIPADDRESS, TOIPADDRESS, ISRANGESCAN) VALUES (?, ?, ?, ?, ?)",
				"192.0.2.0", "Lab range", "192.0.2.10", "192.0.2.99", true);
		String page = view("NetworkListView.cc");
		// Checking the end address confirms that the range columns, not just the description, are
		// rendered.
		assertTrue(page.contains("Lab range") && page.contains("192.0.2.99"), page);
	}

	/**
	 * The SiteDefinition row reuses its SDOrganization row's id as SITEID, and the time zone is
	 * the value the site tests look for.
	 */
	static void site(String name, String timeZone, boolean deleted) throws Exception {
		long id = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", name);
		insert("INSERT INTO SiteDefinition (SITEID, ISDELETED, TIMEZONEID) VALUES (?, ?, ?)", id, deleted, timeZone);
	}

	@Test
	void sitesAreListedStandingOrDeleted() throws Exception {
		site("Tokyo office", "Asia/Tokyo", false);
		site("Oslo office", "Europe/Oslo", true);
		String standing = view("SiteListView.cc");
		assertTrue(standing.contains("Asia/Tokyo") && !standing.contains("Europe/Oslo"), standing);
		// Without isActive only standing sites show; isActive=false switches the list to deleted
		// ones, so each page excludes the other's zone.
		String deleted = view("SiteListView.cc?isActive=false");
		assertTrue(deleted.contains("Europe/Oslo") && !deleted.contains("Asia/Tokyo"), deleted);
	}

	@Test
	void siteSearchForASettingListsTheStandingSites() throws Exception {
		site("Lima office", "America/Lima", false);
		site("Cairo office", "Africa/Cairo", true);
		// Only standing sites are listed for this search; the deleted Cairo site must not appear.
		String page = view("SearchSiteView.cc?configID=0&userConfigID=1");
		assertTrue(page.contains("America/Lima") && !page.contains("Africa/Cairo"), page);
	}

	@Test
	void productsTheirTypesAndAProductsVendorsAreListed() throws Exception {
		long shown = insert("INSERT INTO ComponentType (COMPONENTTYPENAME, ISVISIBLE) VALUES (?, ?)", "Tablet", true);
		// ISVISIBLE false keeps this type off the normal type list and puts it on the hidden-type
		// view instead.
		long hidden = insert("INSERT INTO ComponentType (COMPONENTTYPENAME, ISVISIBLE) VALUES (?, ?)", "Fax machine", false);
		long tablet = insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID, ISDELETED) VALUES (?, ?, ?)", "Slate 10", shown, false);
		// Marked deleted, so the product list must leave it out.
		insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID, ISDELETED) VALUES (?, ?, ?)", "Retired fax", hidden, true);
		long phone = insert("INSERT INTO ComponentDefinition (COMPONENTNAME, COMPONENTTYPEID, ISDELETED) VALUES (?, ?, ?)", "Desk phone", shown, false);
		long acme = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Acme Supplies");
		long globex = insert("INSERT INTO SDOrganization (NAME) VALUES (?)", "Globex Trading");
		insert("INSERT INTO VendorDefinition (VENDORID) VALUES (?)", acme);
		insert("INSERT INTO VendorDefinition (VENDORID) VALUES (?)", globex);
		insert("INSERT INTO ComponentVendor (COMPONENTID, VENDORID, COMPONENTPRICE) VALUES (?, ?, ?)", tablet, acme, 310.5);
		insert("INSERT INTO ComponentVendor (COMPONENTID, VENDORID, COMPONENTPRICE) VALUES (?, ?, ?)", phone, globex, 45.0);

		String products = view("ProductListView.cc");
		assertTrue(products.contains("Slate 10") && products.contains("Tablet") && !products.contains("Retired fax"), products);
		String types = view("ProductTypeListView.cc");
		assertTrue(types.contains("Tablet") && !types.contains("Fax machine"), types);
		String hiddenTypes = view("HiddenProductTypeView.cc");
		assertTrue(hiddenTypes.contains("Fax machine") && !hiddenTypes.contains("Tablet"), hiddenTypes);
		// itemID limits the vendor list to one product: the tablet is sold by Acme, while Globex
		// sells only the phone.
		String vendors = view("ProductVendorListView.cc?itemID=" + tablet);
		assertTrue(vendors.contains("Acme Supplies") && !vendors.contains("Globex Trading"), vendors);
	}

	@Test
	void apiUsersAreListedWithTheirKeys() throws Exception {
		// INSERT ... SELECT takes LOGIN_ID from the seeded administrator's login row, so no id has
		// to be known in advance.
		insert("INSERT INTO TechnicianKeyDefinition (LOGIN_ID, TECHNICIANKEY, VALIDITY, STATUS) SELECT LOGIN_ID, ?, ?, ? FROM AaaLogin WHERE NAME = ?", "digest", -1L, "Active", "administrator");
		String page = view("APIUserListView.cc");
		assertTrue(page.contains("administrator") && page.contains("Active"), page);
	}

	@Test
	void techniciansAreListedWithTheirCIs() throws Exception {
		// the seeded administrator is listed with his CI of the User type, which the view lists by default
		String page = view("TechnicianListView.cc");
		// Matching whole table cells keeps "administrator" elsewhere on the page, such as in a
		// header, from passing the check.
		assertTrue(page.contains("<td>administrator</td>") && page.contains("<td>User</td>"), page);
		// a user added through the v3 API is a requester, no technician
		HttpRequest add = HttpRequest.newBuilder(URI.create(base + "api/v3/users")).header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"Theo Listed\",\"first_name\":\"Theo\"}}", StandardCharsets.UTF_8))).build();
		// The echoed name confirms that the user was created, so the absence checked next is a
		// real result and not a failed insert.
		assertTrue(HttpClient.newHttpClient().send(add, HttpResponse.BodyHandlers.ofString()).body().contains("Theo Listed"));
		assertFalse(view("TechnicianListView.cc").contains("Theo Listed"));
	}
}
