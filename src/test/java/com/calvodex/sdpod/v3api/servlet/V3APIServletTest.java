/*
 * Drives the v3 API over real HTTP against a server started once for the class, calling as the
 * seeded administrator unless a test passes another user. send posts JSON as a URL-encoded form
 * field named input_data, and upload builds a multipart body by hand. firstMessage picks the first
 * entry of response_status.messages, where refusals report their status code, message or field.
 * Many tests seed rows directly, over a separate JDBC connection to the servicedesk.db.url
 * database or through RelationalAPI, and then check what the API returns. Tests that change shared
 * settings, roles or mail servers put them back at the end, so later tests in the same database
 * see them as before.
 */
package com.calvodex.sdpod.v3api.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.TestServer;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.FileInfoUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The v3 API over HTTP, on the program as SDServer.start wires it, with the shipped urgency entity and a notification's inline image. */
@Tag("server")
class V3APIServletTest {

	static Tomcat tomcat;
	/**
	 * Ends with /api/v3/ and uses the connector's actual port. Some tests replace that suffix to
	 * reach other servlets on the same server.
	 */
	static String base;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/api/v3/";
	}

	/** The call as the seeded administrator (the sign-in stand-in's HTTP Basic user). */
	static HttpResponse<String> send(String method, String path, String input) throws Exception {
		return send(method, path, input, "administrator:administrator");
	}

	/**
	 * A null input sends no body; otherwise the JSON goes URL-encoded as input_data, whatever the
	 * method. A null user sends no Authorization header. Any other user is "name:password" sent as
	 * HTTP Basic, so "administrator:guess" signs in with a wrong password.
	 */
	static HttpResponse<String> send(String method, String path, String input, String user) throws Exception {
		HttpRequest.BodyPublisher body = input == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString("input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded").method(method, body);
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		}
		// A new client for each call, with no cookie handler, so nothing carries over between
		// calls except what the server stores.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A multipart call as the administrator: input_data (when given) and the file. */
	static HttpResponse<String> upload(String path, String input, String fileName, String content) throws Exception {
		// The nanoTime suffix keeps the boundary unlikely to occur in the content.
		String boundary = "b" + System.nanoTime();
		// The input_data part is left out when input is null. The file part is always named
		// "filename" and typed text/plain. Each part opens with "--" and the boundary plus CRLF,
		// and the body closes with the boundary followed by "--".
		String body = (input == null ? "" : "--" + boundary + "\r\nContent-Disposition: form-data; name=\"input_data\"\r\n\r\n" + input + "\r\n")
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n\r\n"
				+ content + "\r\n--" + boundary + "--\r\n";
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static JSONObject firstMessage(HttpResponse<String> response) {
		// Throws when the body is not JSON or carries no messages, so it is used only where a
		// message is expected.
		return new JSONObject(response.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
	}

	/** The help desks the signed-in user may enter, as the portal switcher lists them, with the one he lands in. */
	@Test
	void accessiblePortalsListTheHelpDesksOfTheUserWithTheOneHeLandsIn() throws Exception {
		long desk;
		Long admin;
		// A separate JDBC connection, from the URL in the servicedesk.db.url system property,
		// seeds rows outside the server's own code.
		try (Connection c = DriverManager.getConnection(System.getProperty("servicedesk.db.url"), "sa", "");
				PreparedStatement st = c.prepareStatement("INSERT INTO HelpDeskDetails (NAME, ORDERINDEX, DESCRIPTION, LOGO_URL) VALUES (?, ?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS);
				PreparedStatement login = c.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE NAME = ?")) {
			st.setString(1, "Facilities");
			st.setInt(2, 2);
			st.setString(3, "Buildings");
			st.setString(4, "crane.png");
			st.executeUpdate();
			// These result sets are closed with their statements when the try block ends.
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			desk = keys.getLong(1);
			login.setString(1, "administrator");
			ResultSet user = login.executeQuery();
			user.next();
			admin = user.getLong(1);
		}
		// The help-desk cache is reloaded so the server sees the inserted desk before it becomes
		// the administrator's default and the list is read.
		MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
		MDHSettings.getInstance().updateUserDefaultHelpdesk(null, admin, desk);
		HttpResponse<String> listed = send("GET", "accessibleportals", null);
		JSONArray portals = new JSONObject(listed.body()).optJSONArray("accessibleportal");
		assertTrue(portals != null, listed.body());
		// Exactly two desks are expected: the one already present and the one inserted.
		assertEquals(2, portals.length(), listed.body());
		JSONObject it = portals.getJSONObject(0), facilities = portals.getJSONObject(1);
		assertEquals(desk, facilities.getLong("id"), listed.body());
		assertEquals("IT", facilities.getString("type"));
		assertEquals("Buildings", facilities.getString("description"));
		// The logo path is built from the desk id and the stored file name. Desk 5 gives
		// /custom/5/portal_logo_url/5/crane_50x50.png: the id appears twice and _50x50 is inserted
		// before the extension.
		assertEquals("/custom/" + desk + "/portal_logo_url/" + desk + "/crane_50x50.png", facilities.getString("logo_url"));
		assertTrue(facilities.getBoolean("is_default"));
		// Only the desk made the default is flagged; the other entry is not.
		assertTrue(!it.getBoolean("is_default"), listed.body());
	}

	/**
	 * A help desk made, listed and deleted through the portal entity (MDHApiHandler, MDHApiListener, MDHFactory) by an
	 * organization administrator: a name taken is refused, and without the several-help-desk setup so is a rename.
	 */
	@Test
	void anOrganizationAdministratorMakesListsAndDeletesAHelpDesk() throws Exception {
		String url = System.getProperty("servicedesk.db.url");
		long admin;
		long kind;
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				PreparedStatement role = c.prepareStatement("INSERT INTO AaaRole (NAME) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM AaaRole WHERE NAME = ?)");
				PreparedStatement grant = c.prepareStatement("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a, AaaLogin l, AaaRole r"
						+ " WHERE a.LOGIN_ID = l.LOGIN_ID AND l.NAME = ? AND r.NAME = ?"
						+ " AND NOT EXISTS (SELECT 1 FROM AaaAuthorizedRole g WHERE g.ACCOUNT_ID = a.ACCOUNT_ID AND g.ROLE_ID = r.ROLE_ID)");
				PreparedStatement type = c.prepareStatement("INSERT INTO HelpDeskTypeDefinition (NAME, SHORT_NAME) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
				PreparedStatement login = c.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE NAME = ?")) {
			// The role and grant inserts are guarded by NOT EXISTS, so running the test again
			// against the same database adds neither twice.
			role.setString(1, "SDOrgAdmin");
			role.setString(2, "SDOrgAdmin");
			role.executeUpdate();
			grant.setString(1, "administrator");
			grant.setString(2, "SDOrgAdmin");
			grant.executeUpdate();
			// A new help desk type; its generated id becomes the portal's type in the JSON below.
			type.setString(1, "HR");
			type.setString(2, "HR");
			type.executeUpdate();
			ResultSet keys = type.getGeneratedKeys();
			keys.next();
			kind = keys.getLong(1);
			login.setString(1, "administrator");
			ResultSet user = login.executeQuery();
			user.next();
			admin = user.getLong(1);
		}
		// The same body is posted twice: the first call creates the desk, and the second is
		// refused with 11001 because the name is taken.
		String portal = "{\"portal\":{\"name\":\"People desk\",\"description\":\"Hiring\",\"type\":{\"id\":" + kind + "},\"owners\":[{\"id\":" + admin + "}]}}";
		HttpResponse<String> added = send("POST", "portals", portal);
		assertEquals(201, added.statusCode(), added.body());
		JSONObject made = new JSONObject(added.body()).getJSONObject("portal");
		long id = made.getLong("id");
		// A new desk starts with the status whose internal name is New.
		assertEquals("New", made.getJSONObject("status").getString("internal_name"), added.body());
		assertEquals(11001, firstMessage(send("POST", "portals", portal)).getInt("status_code"));

		HttpResponse<String> listed = send("GET", "portals", null);
		JSONObject people = null;
		// The list can hold other desks, so the new one is found by its id.
		for (Object each : new JSONObject(listed.body()).getJSONArray("portals")) {
			if (((JSONObject) each).getLong("id") == id) {
				people = (JSONObject) each;
			}
		}
		assertTrue(people != null, listed.body());
		assertEquals(admin, people.getJSONArray("owners").getJSONObject(0).getLong("id"), listed.body());
		assertEquals("Hiring", people.getString("description"));

		// Renaming is refused with 11002.
		assertEquals(11002, firstMessage(send("PUT", "portals/" + id, "{\"portal\":{\"name\":\"Staff desk\"}}")).getInt("status_code"));
		HttpResponse<String> deleted = send("DELETE", "portals/" + id, null);
		assertEquals(200, deleted.statusCode(), deleted.body());
		// The row's absence is checked in the table itself. Then the granted role is revoked so
		// later tests run without it, while the role row stays.
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				PreparedStatement desk = c.prepareStatement("SELECT 1 FROM HelpDeskDetails WHERE HELPDESKID = ?");
				PreparedStatement revoke = c.prepareStatement("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = ?)")) {
			desk.setLong(1, id);
			assertTrue(!desk.executeQuery().next());
			revoke.setString(1, "SDOrgAdmin");
			revoke.executeUpdate();
		}
	}

	@Test
	void methodsRunTheEntityHandlerOnTheDatabase() throws Exception {
		// One record goes through add, get, update and delete, and each step reads the id returned
		// by the add.
		HttpResponse<String> added = send("POST", "urgencies", "{\"urgency\":{\"name\":\"Over HTTP\"}}");
		assertEquals(201, added.statusCode(), added.body());
		long id = new JSONObject(added.body()).getJSONObject("urgency").getLong("id");

		HttpResponse<String> got = send("GET", "urgencies/" + id, null);
		assertEquals(200, got.statusCode());
		assertEquals("Over HTTP", new JSONObject(got.body()).getJSONObject("urgency").getString("name"));

		// Only the description is sent, and the response must carry it.
		HttpResponse<String> updated = send("PUT", "urgencies/" + id, "{\"urgency\":{\"description\":\"soon\"}}");
		assertEquals("soon", new JSONObject(updated.body()).getJSONObject("urgency").getString("description"));

		assertEquals(200, send("DELETE", "urgencies/" + id, null).statusCode());
		// After the delete, reading the same id fails.
		assertEquals("failed", new JSONObject(send("GET", "urgencies/" + id, null).body()).getJSONObject("response_status").getString("status"));
	}

	@Test
	void recordsInlineImageIsStreamedWithItsContentTypeAndName() throws Exception {
		// The notification is added through DataAccessUtil, and its generated NOTIFICATIONID is
		// read back from the same row after the add.
		Row notification = new Row("Notification");
		notification.set("NOTIFICATIONTITLE", "With an image");
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(notification);
		DataAccessUtil.getInstance().add(dobj);
		Long id = (Long) notification.get("NOTIFICATIONID");
		String name = "0123456789abcdef0123456789abcdef.png";
		// The file is placed under HOME_DIR/inlineimages/notification/<id>/<name>, which matches
		// the module, id and name in the URL below.
		Path image = Paths.get(FileInfoUtil.HOME_DIR, "inlineimages", "notification", id.toString(), name);
		Files.createDirectories(image.getParent());
		Files.write(image, "the image's bytes".getBytes(StandardCharsets.UTF_8));
		try {
			// The token is made for this module and id, then URL-encoded because it travels in the
			// query string.
			String key = URLEncoder.encode(InlineImageUtil.getInstance().getImageToken("notification", id, null), StandardCharsets.UTF_8);
			HttpResponse<String> response = send("GET", "notifications/" + id + "/_images/" + name + "?key=" + key, null);
			assertEquals(200, response.statusCode(), response.body());
			// an image's type and disposition are those of the images operation (SDPAPIUtil.getContentTypeForFileResponse)
			assertEquals("image/jpeg", response.headers().firstValue("Content-Type").orElse(null));
			assertEquals("inline;", response.headers().firstValue("Content-Disposition").orElse(null));
			// The body is the file's bytes, unchanged.
			assertEquals("the image's bytes", response.body());
		} finally {
			// The file goes first and then its now empty id folder; the order matters because
			// Files.delete refuses a non-empty directory.
			Files.delete(image);
			Files.delete(image.getParent());
		}
	}

	@Test
	void unknownEntityAnswersWithTheApisInvalidUrlMessage() throws Exception {
		// An entity name the API does not know gives a failed status with code 4007.
		HttpResponse<String> response = send("GET", "no_such_entities", null);
		JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
		assertEquals("failed", status.getString("status"));
		assertEquals(4007, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}

	@Test
	void theSecurityLayerRefusesACallWithoutAUserOrOffItsInputTemplate() throws Exception {
		// No Authorization header gives HTTP 400 with the authentication-failed message, and so
		// does a wrong password.
		HttpResponse<String> unsigned = send("POST", "urgencies", "{\"urgency\":{\"name\":\"Unsigned\"}}", null);
		assertEquals(400, unsigned.statusCode(), unsigned.body());
		assertEquals("sdp.api.authentication.failed", firstMessage(unsigned).getString("message"));
		assertEquals(400, send("GET", "urgencies", null, "administrator:guess").statusCode());

		// A key outside the urgency's input template is refused with 400 and the extrakey message.
		HttpResponse<String> extraKey = send("POST", "urgencies", "{\"urgency\":{\"name\":\"Odd\",\"colour\":\"red\"}}");
		assertEquals(400, extraKey.statusCode(), extraKey.body());
		assertEquals("sdp.api.security.exception.json.extrakey", firstMessage(extraKey).getString("message"));

		// The same call with known keys only, as a signed-in user, succeeds, so the two refusals
		// above come from the user and the extra key.
		assertEquals(201, send("POST", "urgencies", "{\"urgency\":{\"name\":\"Signed\"}}").statusCode());
	}

	@Test
	void aCIAttributesPickListValuesAreServedAndABusinessImpactWithoutAnyHasTheImpacts() throws Exception {
		// the attributes as the CMDB's API adds them to a CI type, the impact as the v3 API adds it
		long[] ids = new long[2];
		// Each row holds an attribute's name, its type and any extra XML parameters. The pick-list
		// carries its items Red,Blue, and the business-impact attribute carries none.
		String[][] attributes = {{"Colour", "Pick-List", "<parameter><name>List Item</name><value>Red,Blue</value></parameter>"}, {"ae.cmdb.base.businessImpact", "Single-line", ""}};
		for (int i = 0; i < 2; i++) {
			// The XML goes as INPUT_DATA with OPERATION_NAME=add to the CMDB servlet, a sibling
			// path of the v3 base.
			String input = "<API version=\"1.0\"><addattribute><tocitype>Software</tocitype><attributes><attribute><parameter><name>Attribute Name</name><value>" + attributes[i][0]
					+ "</value></parameter><parameter><name>Type</name><value>" + attributes[i][1] + "</value></parameter>" + attributes[i][2] + "</attribute></attributes></addattribute></API>";
			String added = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base.replace("/api/v3/", "/api/cmdb/citypeattributes")))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("OPERATION_NAME=add&INPUT_DATA=" + URLEncoder.encode(input, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString()).body();
			// The CMDB API answers in XML, and success is read from its statuscode element.
			assertTrue(added.contains("<statuscode>200</statuscode>"), added);
			// Each new attribute's id is found by its name in the Attributes table.
			try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement id = c.prepareStatement("SELECT ATTRIBUTEID FROM Attributes WHERE ATTRIBUTE = ?")) {
				id.setString(1, attributes[i][0]);
				ResultSet key = id.executeQuery();
				key.next();
				ids[i] = key.getLong(1);
			}
		}
		// An impact is added so that the business-impact list has a known name to show.
		assertEquals(201, send("POST", "impacts", "{\"impact\":{\"name\":\"Picklist impact\"}}").statusCode());
		String servlet = base.replace("/api/v3/", "/servlets/APIPickListAllowedValues/");
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(servlet + ids[0])).header("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		JSONObject values = new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
		// The pick-list's values come back under udf_pick_ plus the attribute id, in the order
		// listed.
		assertEquals("[{\"value\":\"Red\"},{\"value\":\"Blue\"}]", values.getJSONArray("udf_pick_" + ids[0]).toString());
		// The builder is reused with only the URI changed, so the Authorization header stays.
		request.uri(URI.create(servlet + ids[1]));
		String impacts = new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body())
				.getJSONArray("udf_pickref_" + ids[1]).toString();
		assertTrue(impacts.contains("\"name\":\"Picklist impact\""), impacts);
	}

	/** A help-desk-wide setting read, edited, its history listed and deleted, from its entity's cache. */
	@Test
	void aGlobalSettingIsReadEditedListedInItsHistoryAndDeleted() throws Exception {
		// The setting is created as dark, then updated to light, which should leave a history
		// entry for the change.
		long id = new JSONObject(send("POST", "global_personalizes", "{\"global_personalize\":{\"key\":\"servlet_theme\",\"data\":\"dark\"}}").body())
				.getJSONObject("global_personalize").getLong("id");
		assertEquals("light", new JSONObject(send("PUT", "global_personalizes/" + id, "{\"global_personalize\":{\"data\":\"light\"}}").body())
				.getJSONObject("global_personalize").getString("data"));
		HttpResponse<String> got = send("GET", "global_personalizes/" + id, null);
		assertEquals("light", new JSONObject(got.body()).getJSONObject("global_personalize").getString("data"), got.body());
		HttpResponse<String> history = send("GET", "global_personalizes/" + id + "/history", null);
		// The history's second entry (index 1) holds the diff whose previous value is dark, the
		// value from the create.
		assertEquals("dark", new JSONObject(history.body()).getJSONArray("history").getJSONObject(1).getJSONArray("diff").getJSONObject(0)
				.getString("previous_value"), history.body());
		assertEquals(200, send("DELETE", "global_personalizes/" + id, null).statusCode());
		// Once the record is deleted, reading its id answers 4007.
		assertEquals(4007, firstMessage(send("GET", "global_personalizes/" + id, null)).getInt("status_code"));
	}

	/** A user's personalization is read by its key, the one call its handler answers (it reads no id). */
	@Test
	void aPersonalizationIsReadByItsKey() throws Exception {
		// The post's response is not checked; the read below is what shows the value was saved.
		send("POST", "personalizations", "{\"personalization\":{\"key\":\"servlet_layout\",\"data\":\"cards\",\"is_userbased\":true,\"is_portalspecific\":false}}");
		// The read sends the key in input_data on the query string, with is_portalspecific as it
		// was posted.
		HttpResponse<String> got = send("GET", "personalizations?input_data=" + URLEncoder.encode("{\"personalization\":{\"key\":\"servlet_layout\",\"is_portalspecific\":false}}", StandardCharsets.UTF_8), null);
		assertEquals("cards", new JSONObject(got.body()).getJSONObject("personalization").getString("data"), got.body());
	}

	/** A schedule is added only with the maintenance it runs, so a maintenance needs one and a schedule alone is refused. */
	@Test
	void aScheduleIsAddedOnlyWithItsMaintenance() throws Exception {
		// A maintenance posted without a schedule is refused with 4012.
		assertEquals(4012, firstMessage(send("POST", "maintenances", "{\"maintenance\":{\"subject\":\"No schedule\"}}")).getInt("status_code"));
		// A schedule posted on its own answers 4007, as an unknown URL does.
		assertEquals(4007, firstMessage(send("POST", "schedulers", "{\"scheduler\":{\"schedule_name\":\"Alone\"}}")).getInt("status_code"));
	}

	/** The attachment settings saved as the settings page sends them (at the top of the input); an extension outside the MIME registry is not. */
	@Test
	void attachmentSettingsAreSavedAndAnExtensionOutsideTheMimeRegistryIsNot() throws Exception {
		// Record 1 is read first so its path and size can be sent back unchanged and restored at
		// the end.
		JSONObject before = new JSONObject(send("GET", "attachment_settings/1", null).body()).getJSONObject("attachment_settings");
		String path = JSONObject.quote(before.getString("attachment_path"));
		// The fields sit at the top of the input, not wrapped in the entity's name.
		HttpResponse<String> refused = send("PUT", "attachment_settings/1", "{\"filter_type\":\"Include\",\"attachment_size\":\"25\",\"attachment_path\":" + path
				+ ",\"extensions\":[\"pdf\",\"notanextension\"]}");
		// The refusal names the extensions field.
		assertEquals("extensions", firstMessage(refused).getString("field"), refused.body());
		HttpResponse<String> saved = send("PUT", "attachment_settings/1", "{\"filter_type\":\"Include\",\"attachment_size\":\"25\",\"attachment_path\":" + path
				+ ",\"extensions\":[\"pdf\"]}");
		assertEquals(200, saved.statusCode(), saved.body());
		JSONObject after = new JSONObject(send("GET", "attachment_settings/1", null).body()).getJSONObject("attachment_settings");
		// The size may come back as a string or a number, so it is compared through toString.
		assertEquals("25", after.get("attachment_size").toString(), after.toString());
		assertEquals("[\"pdf\"]", after.getJSONArray("extensions").toString());
		// Restores All Files, the original size and an empty extension list. The response of this
		// call is not checked.
		send("PUT", "attachment_settings/1", "{\"filter_type\":\"All Files\",\"attachment_size\":\"" + before.get("attachment_size") + "\",\"attachment_path\":" + path
				+ ",\"extensions\":[]}");
	}

	/**
	 * A file uploaded alone waits at /attachments for a record to take it by its id: it is read there, while its edit
	 * and download are a record's (AttachmentHandler), so those paths are unknown at the top.
	 */
	@Test
	void anAttachmentUploadedAloneIsReadThereAndEditedAndDownloadedOnlyAsARecords() throws Exception {
		// No input_data part is sent, only the file.
		HttpResponse<String> added = upload("attachments", null, "alone.txt", "waiting");
		String id = new JSONObject(added.body()).getJSONObject("attachment").getString("id");
		// The attachment is found and reported as not yet tied to any record.
		assertTrue(send("GET", "attachments/" + id, null).body().contains("\"is_entity_associated\":false"));
		// An edit and both download paths each answer 4007 at the top level.
		for (String[] call : new String[][] {{"PUT", "attachments/" + id, "{\"attachment\":{\"name\":\"renamed.txt\"}}"},
				{"GET", "attachments/" + id + "/_download", null}, {"GET", "attachments/" + id + "/download", null}}) {
			HttpResponse<String> refused = send(call[0], call[1], call[2]);
			assertEquals(4007, firstMessage(refused).getInt("status_code"), call[1] + ": " + refused.body());
		}
	}

	/** A file uploaded with a software licence's attachment is kept with it: its download gives the file back. */
	@Test
	void aSoftwareLicencesAttachmentUploadedWithItsFileIsDownloaded() throws Exception {
		long licence;
		// The resource's generated id is also the licence's RESOURCEID, and it serves as the
		// licence id in the URL.
		try (Connection c = DriverManager.getConnection(System.getProperty("servicedesk.db.url"), "sa", "")) {
			// a licence as the licensed software pages make it
			try (PreparedStatement resource = c.prepareStatement("INSERT INTO Resources (RESOURCENAME) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
					PreparedStatement ps = c.prepareStatement("INSERT INTO SoftwareLicenses (RESOURCEID, LICENSEKEY) VALUES (?, ?)")) {
				resource.setString(1, "Upload Office 2024");
				resource.executeUpdate();
				ResultSet keys = resource.getGeneratedKeys();
				keys.next();
				licence = keys.getLong(1);
				ps.setLong(1, licence);
				ps.setString(2, "UPLD-1234");
				ps.executeUpdate();
			}
		}
		// The attachment is posted with an empty object, and the file's content is what the
		// download must return.
		HttpResponse<String> added = upload("software_licenses/" + licence + "/attachments", "{\"software_license_attachment\":{}}", "key.txt", "UPLD-1234 for 5 seats");
		long id = new JSONObject(added.body()).getJSONObject("software_license_attachment").getLong("id");
		HttpResponse<String> download = send("GET", "software_licenses/" + licence + "/attachments/" + id + "/download", null);
		assertEquals(200, download.statusCode(), download.body());
		assertEquals("UPLD-1234 for 5 seats", download.body());
	}

	/** A file uploaded as an attachment is kept: a notification's mail that carries the attachment carries the file. */
	@Test
	void anUploadedAttachmentIsMailedWithTheNotificationThatCarriesIt() throws Exception {
		// Port 0 lets the system choose a free port, which is then saved as the mail server's
		// port.
		ServerSocket smtp = new ServerSocket(0);
		// A one-connection SMTP responder on another thread. It greets with 220 and answers each
		// command with 250, or 354 for DATA. It stays silent for message lines until the lone "."
		// line, stops at QUIT, and returns every line it read.
		CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> {
			StringBuilder received = new StringBuilder();
			// Listing smtp among the resources closes the server socket as well, once the single
			// connection ends.
			try (smtp; Socket socket = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintStream out = new PrintStream(socket.getOutputStream(), true)) {
				out.print("220 localhost\r\n");
				boolean inData = false;
				// Each line is appended after it is answered; the QUIT line ends the loop without
				// being appended.
				for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); received.append(line).append('\n')) {
					out.print(inData && !line.equals(".") ? "" : line.startsWith("DATA") ? "354 go on\r\n" : "250 ok\r\n");
					// inData turns on after a DATA line and off at the "." line. So DATA gets 354,
					// body lines get no reply, and "." gets 250.
					inData = inData ? !line.equals(".") : line.startsWith("DATA");
				}
				out.print("221 bye\r\n");
			} catch (Exception e) {
				// A failure in the listener surfaces when mail.get is called below.
				throw new IllegalStateException(e);
			}
			return received.toString();
		});
		try (Connection c = DriverManager.getConnection(System.getProperty("servicedesk.db.url"), "sa", ""); Statement st = c.createStatement()) {
			// Clears every saved outgoing server so that only the one saved next remains.
			st.executeUpdate("DELETE FROM OutgoingMailServer");
		}
		// the mail server, saved on the email settings' page (EMailDef.do)
		HttpResponse<String> saved = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base.replace("api/v3/", "EMailDef.do")))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString("mode=add&addEmailSetting=Save&mailType=outgoing&outgoingMailOption=javamail&incAuthType=basic&outAuthType=basic"
						+ "&outgoingHost=localhost&outgoingEmailType=smtp&outgoingPort=" + smtp.getLocalPort() + "&outgoingTlsEnabled=false&senderName=Help+Desk&fromEmail=help%40example.com")).build(), HttpResponse.BodyHandlers.ofString());
		// The settings page answers HTML, and success is read from its operation_success term. The
		// form points the mail server at localhost on the listener's port, without TLS.
		assertTrue(saved.body().contains("<dt>operation_success</dt>"), saved.body());
		// The upload's returned id is what the notification lists as its attachment.
		HttpResponse<String> added = upload("attachments", "{\"attachment\":{}}", "disk.txt", "Disk 2 replaced");
		long id = new JSONObject(added.body()).getJSONObject("attachment").getLong("id");
		HttpResponse<String> sent = send("POST", "notifications", "{\"notification\":{\"subject\":\"Disk report\",\"description\":\"See the file\","
				+ "\"to\":[{\"email_id\":\"ops@example.com\"}],\"attachments\":[{\"id\":\"" + id + "\"}]}}");
		assertEquals("success", new JSONObject(sent.body()).getJSONObject("response_status").getString("status"), sent.body());
		// Waits up to 10 seconds for the listener to see QUIT or the connection to close.
		String received = mail.get(10, TimeUnit.SECONDS);
		// The mail must name the file (filename=disk) and contain its text.
		assertTrue(received.contains("filename=disk") && received.contains("Disk 2 replaced"), received);
		// and the file is downloaded at the address the notification gives
		String url = new JSONObject(sent.body()).getJSONObject("notification").getJSONArray("attachments").getJSONObject(0).getString("content_url");
		// content_url starts with /api/v3/, so that prefix is cut off before send adds base again.
		HttpResponse<String> download = send("GET", url.substring("/api/v3/".length()), null);
		assertEquals("Disk 2 replaced", download.body(), url);
		// Removes the mail server again, so later notifications are not sent to the closed port.
		try (Connection c = DriverManager.getConnection(System.getProperty("servicedesk.db.url"), "sa", ""); Statement st = c.createStatement()) {
			st.executeUpdate("DELETE FROM OutgoingMailServer");
		}
	}

	/** The product's web client calls without an API key: the handlers kept for it serve it, and refuse a caller with a key. */
	@Test
	void aCallOfTheWebClientIsServedWhereOneWithAnAPIKeyIsRefused() throws Exception {
		// A call without TECHNICIAN_KEY is served.
		assertEquals(200, send("GET", "module_relationships", null).statusCode());
		// The same user and path, now with a TECHNICIAN_KEY header, are refused with 4002.
		HttpRequest.Builder withKey = HttpRequest.newBuilder(URI.create(base + "module_relationships")).header("TECHNICIAN_KEY", "a-key")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		HttpResponse<String> refused = HttpClient.newHttpClient().send(withKey.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(4002, firstMessage(refused).getInt("status_code"), refused.body());
	}

	/** A module's operations are listed under it; the actions' operations need the module they are offered for. */
	@Test
	void aModulesOperationsAreListedAndTheActionsOperationsNeedTheirModule() throws Exception {
		// Module 9000's operations include get_list.
		HttpResponse<String> listed = send("GET", "modules/9000/operations", null);
		assertTrue(new JSONObject(listed.body()).getJSONArray("operations").toString().contains("\"name\":\"get_list\""), listed.body());
		// Without a module, the action operations are refused on the module field.
		assertEquals("module", firstMessage(send("GET", "sdpaction_operations", null)).getString("field"));
		// With urgency as the module in input_data, add_comment is listed.
		HttpResponse<String> offered = send("GET", "sdpaction_operations?input_data="
				+ URLEncoder.encode("{\"sdpaction_operation\":{\"module\":{\"name\":\"urgency\"}}}", StandardCharsets.UTF_8), null);
		assertTrue(new JSONObject(offered.body()).getJSONArray("sdpaction_operations").toString().contains("\"name\":\"add_comment\""), offered.body());
	}

	/** A dynamic module's records under a record of the definitions (a release's comments) have their URL rules: the release's licence answers. */
	@Test
	void aReleasesCommentsAreRefusedByTheChangeLicenceNotAsAnUnknownURL() throws Exception {
		long release;
		// The release is inserted through the server's own RelationalAPI connection.
		try (Connection c = RelationalAPI.getInstance().getConnection();
				PreparedStatement st = c.prepareStatement("INSERT INTO ReleaseDetails (TITLE) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
			st.setString(1, "Servlet release");
			st.executeUpdate();
			ResultSet key = st.getGeneratedKeys();
			key.next();
			release = key.getLong(1);
		}
		HttpResponse<String> listed = send("GET", "releases/" + release + "/comments", null);
		// The comments listing must carry 7001 and not 4007, so the path is known and is refused
		// by licence.
		assertTrue(listed.body().contains("7001") && !listed.body().contains("4007"), listed.body());
	}

	/** A survey listed by its identifier, and deleted through its operation. */
	@Test
	void aSurveyIsListedAndDeletedThroughItsOperation() throws Exception {
		// The add returns the survey's id under survey_id rather than id.
		long id = new JSONObject(send("POST", "survey_mains", "{\"survey_main\":{\"survey_name\":\"Servlet survey\",\"type_id\":4,\"status_id\":2,\"start_time\":1000,\"end_time\":2000}}").body())
				.getJSONObject("survey_main").getLong("survey_id");
		assertTrue(send("GET", "survey_mains", null).body().contains("\"survey_name\":\"Servlet survey\""));
		// The delete goes through the _delete_survey path, and afterwards the list no longer names
		// the survey.
		assertEquals(200, send("DELETE", "survey_mains/" + id + "/_delete_survey", null).statusCode());
		assertTrue(!send("GET", "survey_mains", null).body().contains("\"survey_name\":\"Servlet survey\""));
	}
}
