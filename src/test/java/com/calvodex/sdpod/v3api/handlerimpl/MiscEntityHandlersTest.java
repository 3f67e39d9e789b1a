/*
 * Exercises six shipped entities whose handlers do more than store a row: personalization, user
 * notifications, placeholders, customer portal links, mailed notifications and the two-factor
 * settings history. Setup makes a temporary folder the servicedesk.home, points the program at a
 * fresh in-memory H2 database and loads the shipped definitions. Tests seed the tables they need
 * with plain JDBC through the statement, query, count and execute helpers. They then call a
 * handler through APIRequest and check both the JSON result and the rows or files left behind. The
 * mail test runs a small SMTP responder on another thread on a free local port and points the
 * outgoing mail server rows at it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The v3 API handlers of the personalization, user notification, placeholder, customer portal link, notification and
 * two-factor settings entities, each called on its shipped definition as EntityApiTest calls urgency, to the database and back.
 */
class MiscEntityHandlersTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, since each helper
     * opens and closes its own.
     */
    private static final String URL = "jdbc:h2:mem:jmischandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    /**
     * Temporary home folder; the portal link test makes the upload folder under it and reads the
     * moved icon from it.
     */
    private static Path home;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("jmisc-home");
        // Set first in setup, before the database and the definitions are set up.
        System.setProperty("servicedesk.home", home.toString());
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
    }

    /**
     * Reports a handler exception as a failure on the request, as the other tests do; when the
     * handler put a result on request.result, as convenience operations do here, that result's
     * response is returned instead of the request's own.
     */
    private static JSONObject call(APIRequest request) throws Exception {
        try {
            request.entity.getHandlerInstance().handleAPICall(request);
        } catch (Exception ex) { // reported as SDPAPIUtil.invokeAPICall reports it
            EntityMessages messages = new EntityMessages();
            messages.addFailure(ex);
            request.er.addMessages(messages);
        }
        return (request.result != null ? request.result.er : request.er).getResultJSON(request.operation);
    }

    /**
     * A convenience call carries no input body and no id: the operation name picks what the
     * handler does, and the operation passed says whether it reads, updates or deletes.
     */
    private static JSONObject convenience(Entity entity, String operationName, EntityOperation operation) throws Exception {
        APIRequest request = APIRequest.getInstance(new InputData((JSONObject) null, entity, null), null, false, operation);
        request.convenienceOperationName = operationName;
        return call(request);
    }

    private static JSONObject call(InputData input, EntityOperation operation) throws Exception {
        return call(APIRequest.getInstance(input, null, false, operation));
    }

    private static String status(JSONObject result) {
        return result.getJSONObject("response_status").getString("status");
    }

    /**
     * Binds the values to the placeholders in order; JDBC parameters count from 1, hence i + 1.
     */
    private static PreparedStatement statement(Connection c, String sql, Object... values) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    /**
     * Returns the first column of the first row, or null when the query finds no row.
     */
    private static Object query(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = statement(c, sql, values).executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /**
     * Used with COUNT(*) queries, which always return one numeric row.
     */
    private static long count(String sql, Object... values) throws Exception {
        return ((Number) query(sql, values)).longValue();
    }

    private static void execute(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            statement(c, sql, values).execute();
        }
    }

    @Test
    void personalizationIsStoredUnderTheUsersKeyAndReadBackByTheCommonKey() throws Exception {
        Entity personalization = Entity.getByName("personalization");
        // With is_userbased true the entry is stored under a key that begins with the common key
        // and adds a per-user part; the LIKE pattern layout\_% matches that, the backslash making
        // the underscore literal.
        JSONObject input = new JSONObject().put("key", "layout").put("data", "{\"view\":\"list\"}").put("is_userbased", true);
        JSONObject added = call(new InputData(input, personalization, null), EntityOperation.ADD);
        assertEquals("success", status(added), added.toString());
        assertEquals("{\"view\":\"list\"}", query("SELECT PERSONALIZEDDATA FROM UserPersonalize WHERE PERSONALIZEKEY LIKE ?", "layout\\_%"));

        // a second add of the key changes only the data of the stored entry
        call(new InputData(input.put("data", "{\"view\":\"card\"}"), personalization, null), EntityOperation.ADD);
        // layout% counts every key that starts with layout, so a count of 1 shows the second add
        // created no new entry.
        assertEquals(1, count("SELECT COUNT(*) FROM UserPersonalize WHERE PERSONALIZEKEY LIKE ?", "layout%"));

        // A GET with only the common key finds the user's entry and returns the newer data.
        JSONObject got = call(new InputData(new JSONObject().put("key", "layout"), personalization, null), EntityOperation.GET);
        assertEquals("{\"view\":\"card\"}", got.getJSONObject("personalization").getString("data"), got.toString());
    }

    @Test
    void userNotificationsAreMarkedReadAndTheReadOnesDeletedForTheCallingUserOnly() throws Exception {
        Entity userNotification = Entity.getByName("user_notification");
        // Requests here are built without a user id and are expected to run as this user, which
        // the counts below rely on.
        long user = ServiceDeskUtil.getInstance().getSystemUser();
        // Two notifications; 902 goes to this user and also to user 77, whose row shows what the
        // calling-user-only rule leaves alone.
        execute("INSERT INTO DynamicNotifications (DYNAMICNOTIFICATIONID, MODULE, NOTIFY_TYPE) VALUES (?, ?, ?), (?, ?, ?)",
                901, "Request", "req-assign", 902, "Request", "req-assign");
        execute("INSERT INTO UserNotifications (DYNAMICNOTIFICATIONID, USERID, ISREAD) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", 901, user, false, 902, user, false, 902, 77, false);
        // Two unread rows belong to the calling user; user 77's row is not counted.
        assertEquals(2, convenience(userNotification, "unread_count", EntityOperation.GET).getJSONObject("user_notification").getInt("unread_count"));

        assertEquals("success", status(convenience(userNotification, "mark_all_as_read", EntityOperation.UPDATE)));
        // After mark_all_as_read the caller has no unread row, while user 77's row stays unread.
        assertEquals(0, count("SELECT COUNT(*) FROM UserNotifications WHERE USERID = ? AND NOT ISREAD", user));
        assertEquals(1, count("SELECT COUNT(*) FROM UserNotifications WHERE USERID = ? AND NOT ISREAD", 77));
        // the cached count that unread_count answers from is reset with them
        assertEquals(0, convenience(userNotification, "unread_count", EntityOperation.GET).getJSONObject("user_notification").getInt("unread_count"));

        // delete_all_read removes the caller's two rows, now read, and keeps user 77's row.
        assertEquals("success", status(convenience(userNotification, "delete_all_read", EntityOperation.DELETE)));
        assertEquals(0, count("SELECT COUNT(*) FROM UserNotifications WHERE USERID = ?", user));
        assertEquals(1, count("SELECT COUNT(*) FROM UserNotifications WHERE USERID = ?", 77));
    }

    /**
     * Lists an entity as the given user: the input goes in as custom-operation input, the list
     * info asks for up to 50 rows, and the names are sorted so the assertions do not depend on
     * list order.
     */
    private static List<String> names(Entity entity, JSONObject input, Long userId) throws Exception {
        InputData listInput = InputData.getInputDataForCustomOperation(input, entity, null);
        listInput.listInfoObj = new ListInfo(entity, new JSONObject().put("row_count", 50));
        // userId is the user the list request runs as; the placeholder test compares two users
        // this way.
        JSONObject listed = call(APIRequest.getInstance(listInput, null, false, EntityOperation.GET, false, userId));
        List<String> names = new ArrayList<>();
        listed.getJSONArray(entity.getPluralName()).forEach(placeholder -> names.add(((JSONObject) placeholder).getString("name")));
        Collections.sort(names);
        return names;
    }

    @Test
    void placeholdersForRequestNotesAreTheRequestOnesTheUserTypeMayMention() throws Exception {
        Entity placeholder = Entity.getByName("placeholder");
        // Both users get an SDUser row, but only 501 also gets a PortalTechnicians row.
        execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, ?), (?, ?)", 501, "Tech", 502, "Requester");
        execute("INSERT INTO SDUser (USERID) VALUES (?), (?)", 501, 502);
        execute("INSERT INTO PortalTechnicians (USERID) VALUES (?)", 501);
        JSONObject forNotes = new JSONObject().put("for", "request_notes");
        // For request notes the technician may mention four placeholders, while the other user may
        // mention only ticket_owner.
        assertEquals(List.of("editor", "on_behalf_of", "requester", "ticket_owner"), names(placeholder, forNotes, 501L));
        assertEquals(List.of("ticket_owner"), names(placeholder, forNotes, 502L));
        // the shipped placeholders, the life cycle's user roles among them
        assertEquals(List.of("editor", "group_members", "on_behalf_of", "requester", "system", "ticket_owner"), names(placeholder, new JSONObject(), 501L));
    }

    @Test
    void portalLinkIconIsMovedFromTheUsersUploadFolderAndAWindowsPathIsCleared() throws Exception {
        Entity link = Entity.getByName("customer_portal_link_conf");
        long user = ServiceDeskUtil.getInstance().getSystemUser();
        // The upload folder is webapps/ROOT/inline/portal_icon/<user id> under home, the path that
        // the icon value below points to.
        Path upload = Files.createDirectories(home.resolve(Path.of("webapps", "ROOT", "inline", "portal_icon", String.valueOf(user))));
        Files.writeString(upload.resolve("help.png"), "icon");

        // The icon is given as the upload URL; the handler keeps only the file name in ICON and
        // moves the file to custom/customerportal_icons under home.
        JSONObject added = call(new InputData(new JSONObject().put("name", "Help").put("icon", "/inline/portal_icon/" + user + "/help.png"), link, null),
                EntityOperation.ADD);
        assertEquals("success", status(added), added.toString());
        long id = added.getJSONObject("customer_portal_link_conf").getLong("id");
        assertEquals("help.png", query("SELECT ICON FROM PortalLinkConfiguration WHERE LINKID = ?", id));
        assertEquals("icon", Files.readString(home.resolve(Path.of("custom", "customerportal_icons", "help.png"))));
        assertFalse(Files.exists(upload.resolve("help.png")));

        // A Windows-style path is not kept as an icon: the stored ICON becomes empty.
        call(new InputData(new JSONObject().put("icon", "C:\\icons\\help.png"), link, id), EntityOperation.UPDATE);
        assertEquals("", query("SELECT ICON FROM PortalLinkConfiguration WHERE LINKID = ?", id));
    }

    /** Takes one mail over SMTP and gives the commands and text it was sent with. */
    static CompletableFuture<String> receiveOneMail(ServerSocket server) {
        // Waits on a pool thread for one connection; the server socket is closed with the try, so
        // it takes only one mail.
        return CompletableFuture.supplyAsync(() -> {
            StringBuilder received = new StringBuilder();
            try (server; Socket socket = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII), true)) {
                // Sends the greeting first, as an SMTP server does before the client's first
                // command.
                out.print("220 localhost\r\n");
                out.flush();
                boolean inData = false;
                for (String line; (line = in.readLine()) != null; ) {
                    received.append(line).append('\n');
                    // Outside DATA every command gets 250, except DATA (354) and QUIT (221);
                    // inside DATA the lines get no reply until the lone dot that ends the message,
                    // which gets 250.
                    String reply = inData ? (line.equals(".") ? "250 queued" : null)
                            : line.startsWith("DATA") ? "354 go on" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
                    // The state turns on with the DATA command and off again with the closing dot.
                    inData = inData ? !line.equals(".") : line.startsWith("DATA");
                    if (reply != null) {
                        out.print(reply + "\r\n");
                        out.flush();
                    }
                    if (line.startsWith("QUIT")) {
                        break;
                    }
                }
            } catch (Exception e) {
                // A failure reaches the test as the future's exception when it calls get.
                throw new IllegalStateException(e);
            }
            return received.toString();
        });
    }

    @Test
    void notificationIsMailedThenStoredWithItsRecipients() throws Exception {
        Entity notification = Entity.getByName("notification");
        // Port 0 lets the system pick a free port; that number serves as both PORTID and PORT of
        // the mail port row.
        ServerSocket smtp = new ServerSocket(0);
        CompletableFuture<String> mail = receiveOneMail(smtp);
        // MERGE with KEY is H2's upsert, so a port row with the same id is replaced instead of
        // added twice.
        execute("MERGE INTO MailPortDetails (PORTID, EMAILTYPE, PORT) KEY (PORTID) VALUES (?, ?, ?)", smtp.getLocalPort(), "smtp", smtp.getLocalPort());
        // Points the outgoing mail server at localhost on that port.
        execute("INSERT INTO OutgoingMailServer (HOSTNAME, PORTID) VALUES (?, ?)", "localhost", smtp.getLocalPort());

        JSONObject input = new JSONObject().put("subject", "Disk replaced").put("description", "The disk was replaced.")
                .put("to", new JSONArray().put(new JSONObject().put("email_id", "ann@example.com")))
                .put("cc", new JSONArray().put(new JSONObject().put("email_id", "bob@example.com")).put(new JSONObject().put("email_id", "ann@example.com")));
        JSONObject added = call(new InputData(input, notification, null), EntityOperation.ADD);
        assertEquals("success", status(added), added.toString());
        long id = added.getJSONObject("notification").getLong("id");

        // Waits at most 10 seconds for the mail; its RCPT lines show that both addresses received
        // the message.
        String sent = mail.get(10, TimeUnit.SECONDS);
        assertTrue(sent.contains("RCPT TO:<ann@example.com>") && sent.contains("RCPT TO:<bob@example.com>"), sent);
        assertTrue(sent.contains("Subject: Disk replaced"), sent);
        assertEquals("Disk replaced", query("SELECT NOTIFICATIONTITLE FROM Notification WHERE NOTIFICATIONID = ?", id));
        // MESSAGEID starts with <, the form of a mail Message-ID header.
        assertTrue(((String) query("SELECT MESSAGEID FROM Notification WHERE NOTIFICATIONID = ?", id)).startsWith("<"));
        // an address already among the recipients is not stored again as a copy
        assertEquals("TO ann@example.com,CC bob@example.com", query("SELECT LISTAGG(TO_CC_BCC || ' ' || RECIPIENT_EMAIL, ',') WITHIN GROUP (ORDER BY TO_CC_BCC DESC)"
                + " FROM Notification_Recipients WHERE NOTIFICATIONID = ?", id));
    }

    @Test
    void twoFactorSettingsHistoryListsOnlyTheCommonEntriesOfTheTfaEntity() throws Exception {
        Entity tfa = Entity.getByName("tfa");
        // The audit entries below use 2 as ENTITYID, the same id as this access rule row and the
        // tfa record read below.
        execute("INSERT INTO IDSFwEndpointAccessRule (ACCESS_RULE_ID, DISPLAY_NAME) VALUES (?, ?)", 2, "OPERATION_TFA_1");
        // Three entries: 701 is a tfa entry with no HELPDESKID, 702 a tfa entry with HELPDESKID 5,
        // and 703 a survey entry; only 701 is expected back, so entries of another entity and
        // entries tied to a help desk are left out.
        execute("INSERT INTO AdminAuditHistory (HISTORYID, OPERATION, OPERATIONOWNERID, OPERATIONTIME, ENTITY, ENTITYID, HELPDESKID) VALUES"
                + " (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)",
                701, "edit", 1, 1000, "tfa", 2, null, 702, "edit", 1, 2000, "tfa", 2, 5, 703, "edit", 1, 3000, "survey", 2, null);
        // Each entry has one diff row; 701's changes custom_menus from disabled to enabled.
        execute("INSERT INTO AdminAuditHistoryDiff (HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES"
                + " (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)", 701, "custom_menus", "disabled", "enabled", 702, "custom_menus", "enabled", "disabled", 703, "name", "a", "b");
        // A GET of tfa record 2 with the history convenience operation; call takes the response
        // from request.result.
        APIRequest request = APIRequest.getInstance(new InputData((JSONObject) null, tfa, 2L), null, false, EntityOperation.GET);
        request.convenienceOperationName = "history";
        JSONObject history = call(request);
        JSONArray entries = history.getJSONArray("history");
        assertEquals(1, entries.length(), history.toString());
        assertEquals(701, entries.getJSONObject(0).getLong("id"));
        // the entry comes with its own diff rows
        assertEquals("enabled", entries.getJSONObject(0).getJSONArray("diff").getJSONObject(0).getString("current_value"));
    }

    /** A placeholder is answered with its display name as the dollar variable a template writes (PlaceHolderTransformer). */
    @Test
    void aPlaceholderIsAnsweredWithItsDisplayNameAsADollarVariable() throws Exception {
        // A plain list of up to 50 placeholders with no for value and no user id.
        JSONObject listed = call(new InputData(Entity.getByName("placeholder"), new JSONObject().put("row_count", 50)), EntityOperation.GET);
        String displayName = null;
        // Finds ticket_owner by name, since the list order is not relied on; displayName stays
        // null if it is missing, and the assertion then fails showing the list.
        for (Object placeholder : listed.getJSONArray("placeholders")) {
            if ("ticket_owner".equals(((JSONObject) placeholder).getString("name"))) {
                displayName = ((JSONObject) placeholder).getString("display_name");
            }
        }
        assertEquals("$Ticket Owner", displayName, listed.toString());
    }
}
