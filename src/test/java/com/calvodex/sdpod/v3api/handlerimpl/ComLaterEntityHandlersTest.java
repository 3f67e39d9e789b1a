package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/**
 * 008_com's v3 API entities whose add or handlers came in after the knot's batches, each called on its shipped entity
 * definition through the entity API as the program's own callers call it. The data layer's stand-in numbers the rows it
 * writes itself, so these tests keep a database of their own.
 */
@Tag("own-database")
class ComLaterEntityHandlersTest {

    private static final String URL =
            "jdbc:h2:mem:comlaterhandlers;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void start() throws Exception {
        com.adventnet.servicedesk.server.TestDatabase.use(URL);
        Entity.initialize("target/test-classes/v3api", false, false);
    }

    static String value(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static JSONObject add(String entity, JSONObject input) throws Exception {
        return SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.ADD, input, null, null, null, false, false, false, administrator(), true, null, true)
                .er.getResultJSON(EntityOperation.ADD);
    }

    /** The seeded administrator, the user an import runs as (the thread's user that the imports hand the API). */
    static Long administrator() throws Exception {
        return Long.valueOf(value("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator"));
    }

    /**
     * The user add as the CSV and directory imports call it: UserHandler's add writes the user with his login, its
     * account and the bcrypt password (UserAPIUtil.userAddHandler), his history's row and his entry in the default help desk;
     * without a login name, no login.
     */
    @Test
    void aUserIsAddedWithHisLoginAccountAndPasswordAsTheImportsAddHim() throws Exception {
        // as the scheduled imports mark their thread (ScheduledCSVUserImportTask, SDPADSyncImpl)
        MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
        JSONObject added = add("user", new JSONObject().put("name", "Ida Imported").put("first_name", "Ida").put("email_id", "ida@example.org")
                .put("login_name", "iimported").put("password", "Secret-1").put("dataFrom", "csvImport"));
        long id = added.getJSONObject("user").getLong("id");
        assertFalse(added.getJSONObject("user").has("password"), added.toString());
        assertEquals("ACTIVE", value("SELECT STATUS FROM SDUser WHERE USERID = ?", id));
        assertEquals("ida@example.org", value("SELECT c.EMAILID FROM AaaContactInfo c JOIN AaaUserContactInfo u ON u.CONTACTINFO_ID = c.CONTACTINFO_ID"
                + " WHERE u.USER_ID = ?", id));
        String password = "SELECT p.%s FROM AaaPassword p JOIN AaaAccPassword ap ON ap.PASSWORD_ID = p.PASSWORD_ID JOIN AaaAccount a ON a.ACCOUNT_ID = ap.ACCOUNT_ID"
                + " JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ? AND l.NAME = ? AND l.DOMAINNAME = ?";
        assertEquals(BCrypt.hashpw("Secret-1", value(String.format(password, "SALT"), id, "iimported", "-")), value(String.format(password, "PASSWORD"), id, "iimported", "-"));
        assertEquals("sdp.history.csv.import", value("SELECT EDITMODE FROM UserDeptHistory WHERE USERID = ?", id));
        // a user of the default help desk (every user is one of its requesters), with his CI and guest role there
        JSONObject got = SDPAPIUtil.invokeAPICall("user", id, EntityOperation.GET, null, null, null, null, false, false, false, null, true, null, true)
                .er.getResultJSON(EntityOperation.GET);
        assertEquals("Ida Imported", got.getJSONObject("user").getString("name"), got.toString());
        assertEquals("Ida Imported", value("SELECT c.CINAME FROM CI c JOIN PortalUsers p ON p.CIID = c.CIID WHERE p.USERID = ?", id));
        assertEquals("SDGuest", value("SELECT r.NAME FROM AaaRole r JOIN SDAuthorizedRole s ON s.ROLE_ID = r.ROLE_ID JOIN AaaAccount a ON a.ACCOUNT_ID = s.ACCOUNT_ID"
                + " JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.USER_ID = ?", id));
        // and edited as the imports edit a known user, his login kept
        JSONObject edited = SDPAPIUtil.invokeAPICall("user", id, EntityOperation.UPDATE, new JSONObject().put("login_name", "iimported").put("jobtitle", "Buyer")
                .put("email_id", "ida.imported@example.org").put("dataFrom", "csvImport"), null, null, null, false, false, false, administrator(), true, null, true)
                .er.getResultJSON(EntityOperation.UPDATE);
        assertEquals("Buyer", value("SELECT JOBTITLE FROM SDUser WHERE USERID = ?", id), edited.toString());
        assertEquals("ida.imported@example.org", value("SELECT c.EMAILID FROM AaaContactInfo c JOIN AaaUserContactInfo u ON u.CONTACTINFO_ID = c.CONTACTINFO_ID"
                + " WHERE u.USER_ID = ?", id));
        assertEquals(BCrypt.hashpw("Secret-1", value(String.format(password, "SALT"), id, "iimported", "-")), value(String.format(password, "PASSWORD"), id, "iimported", "-"));

        JSONObject loginless = add("user", new JSONObject().put("name", "Lou Loginless"));
        assertNull(value("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", loginless.getJSONObject("user").getLong("id")), loginless.toString());
        MDHThreadLocal.removeAdditionalInfo("isSchedule");
    }
    /**
     * The theme's fonts (FontEntityListener): renaming the font that the administrator set for the theme moves the theme to
     * its new style, in the settings, the theme's settings and its applied style sheet.
     */
    @Test
    void renamingTheThemesFontMovesTheThemeToItsNewStyle() throws Exception {
        String home = System.getProperty("servicedesk.home");
        Path root = Files.createTempDirectory("fonts");
        System.setProperty("servicedesk.home", root.toString());
        try {
            update("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES (?, ?, ?)", "rta", "font-family", "Lato, sans-serif");
            update("INSERT INTO GlobalPersonalize (\"KEY\", DATA) VALUES (?, ?)", "theme_settings", "{\"font_family\": \"Lato, sans-serif\"}");
            long id = SDPAPIUtil.invokeAPICall("fonts", null, EntityOperation.ADD, new JSONObject().put("name", "Lato").put("style", "Lato, sans-serif")
                    .put("type", "osfonts"), null, true, null).er.getResultJSON(EntityOperation.ADD).getJSONObject("fonts").getLong("id");
            JSONObject edited = SDPAPIUtil.invokeAPICall("fonts", id, EntityOperation.UPDATE, new JSONObject().put("name", "Lato Light")
                    .put("style", "Lato Light, sans-serif"), null, true, null).er.getResultJSON(EntityOperation.UPDATE);
            assertEquals("Lato Light, sans-serif", value("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = ?", "font-family"), edited.toString());
            assertEquals("Lato Light, sans-serif", new JSONObject(value("SELECT DATA FROM GlobalPersonalize WHERE \"KEY\" = ?", "theme_settings")).getString("font_family"));
            String css = new String(Files.readAllBytes(root.resolve("custom/style/custom_theme.css")), StandardCharsets.UTF_8);
            assertEquals(true, css.contains("font-family: Lato Light, sans-serif;"), css);
        } finally {
            if (home == null) {
                System.clearProperty("servicedesk.home");
            } else {
                System.setProperty("servicedesk.home", home);
            }
        }
    }

    static void update(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * A font's add and edit (FontEntityValidator): a new font starts disabled; one added enabled, with a dot in its name or
     * uploaded without its file is refused (4001), as is an edit that puts a slash in its name.
     */
    @Test
    void aFontStartsDisabledAndItsNameHoldsNoDotNorSlash() throws Exception {
        JSONObject arimo = new JSONObject().put("name", "Arimo").put("style", "Arimo, sans-serif").put("type", "osfonts");
        JSONObject added = add("fonts", new JSONObject(arimo.toString()));
        assertEquals(false, added.getJSONObject("fonts").getBoolean("is_enabled"), added.toString());
        long id = added.getJSONObject("fonts").getLong("id");
        JSONObject[] refused = {add("fonts", new JSONObject(arimo.toString()).put("is_enabled", true)),
                add("fonts", new JSONObject(arimo.toString()).put("name", "Arimo.Bold")),
                add("fonts", new JSONObject(arimo.toString()).put("type", "newfontfile").put("filename", "arimo.ttf")),
                SDPAPIUtil.invokeAPICall("fonts", id, EntityOperation.UPDATE, new JSONObject().put("name", "Arimo/Bold"), null, true, null)
                        .er.getResultJSON(EntityOperation.UPDATE)};
        for (JSONObject result : refused) {
            assertEquals(4001, result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), result.toString());
        }
        assertEquals("Arimo", value("SELECT NAME FROM Fonts WHERE FONTID = ?", id));
    }
}
