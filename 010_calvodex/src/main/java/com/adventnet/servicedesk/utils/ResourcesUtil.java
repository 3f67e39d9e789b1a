package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

/**
 * The service desk's data and its users' regional settings: reads and writes through the data layer's
 * persistence, and a user's language, time zone and date format from the user's AaaUserProfile row
 * (the server's own where the user has none).
 */
public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    /** The server's home (the setting server.dir), else the working directory. */
    public static String getUserDir() {
        return System.getProperty("server.dir", System.getProperty("user.dir"));
    }

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    private Persistence persistence() {
        return PersistenceImpl.getInstance();
    }

    /** The data layer's persistence, for writes that need no cache of their own. */
    public Persistence getPersistenceLite() {
        return persistence();
    }

    /** The custom view manager that runs a view's query into its table model. */
    public com.adventnet.customview.CustomViewManager getCustomViewManager() {
        return new com.adventnet.customview.CustomViewManager();
    }

    public DataObject constructDataObject() throws DataAccessException {
        return persistence().constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return persistence().get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return persistence().get(tableName, criteria);
    }

    /**
     * The rows of a table's personality (the table and the rows that hang on it) that the criteria select;
     * an account's personality (AccountInfo) is its AaaAccount row.
     */
    public DataObject getForPersonality(String tableName, Criteria criteria) throws DataAccessException {
        return persistence().get("AccountInfo".equals(tableName) ? "AaaAccount" : tableName, criteria);
    }

    /** As above, for the rows whose columns have the values that the row holds. */
    public DataObject getForPersonality(String tableName, Row condition) throws DataAccessException {
        return persistence().get(tableName, condition);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return persistence().add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return persistence().update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return persistence().update(query);
    }

    public void delete(Criteria criteria) throws DataAccessException {
        persistence().delete(criteria);
    }

    public void delete(Row row) throws DataAccessException {
        persistence().delete(row);
    }

    private Row getUserProfile(Long userId) throws DataAccessException {
        return userId == null ? null : DBUtilities.getInstance().getTheFirstRow("AaaUserProfile", new Criteria(Column.getColumn("AaaUserProfile", "USER_ID"), userId, 0));
    }

    /** A locale written as language[_country], e.g. "en_US"; null for none. */
    public Locale getLocaleFromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] parts = value.trim().split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public Locale getLocale(Long userId) throws DataAccessException {
        return getLocale(userId, Locale.getDefault());
    }

    /** The language of the request's signed-in user; the request's own when the user has chosen none. */
    public Locale getLocale(HttpServletRequest request) throws DataAccessException {
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
        return userId == null ? request.getLocale() : getLocale(userId, request.getLocale());
    }

    /** The user's language; the fallback when the user has chosen none. */
    public Locale getLocale(Long userId, Locale fallback) throws DataAccessException {
        Row profile = getUserProfile(userId);
        if (profile == null || profile.get("LANGUAGE_CODE") == null) {
            return fallback;
        }
        String country = (String) profile.get("COUNTRY_CODE");
        return country == null ? new Locale((String) profile.get("LANGUAGE_CODE")) : new Locale((String) profile.get("LANGUAGE_CODE"), country);
    }

    /** The user's chosen language as language_COUNTRY (e.g. "en_US"), null when the user has chosen none. */
    public String getUserLocale(Long userId) throws DataAccessException {
        Row profile = getUserProfile(userId);
        if (profile == null || profile.get("LANGUAGE_CODE") == null) {
            return null;
        }
        return profile.get("LANGUAGE_CODE") + (profile.get("COUNTRY_CODE") == null ? "" : "_" + profile.get("COUNTRY_CODE"));
    }

    /** The id of the user's time zone, e.g. "Asia/Kolkata". */
    public String getUserTimeZone(Long userId) throws DataAccessException {
        Row profile = getUserProfile(userId);
        return profile == null || profile.get("TIMEZONE") == null ? TimeZone.getDefault().getID() : (String) profile.get("TIMEZONE");
    }

    /** The user's date format, null when the user has chosen none. */
    public String getUserDateFormat(Long userId) throws DataAccessException {
        Row profile = getUserProfile(userId);
        return profile == null ? null : (String) profile.get("DATEFORMAT");
    }

    /** The columns ("Table.Column") that hold rich text (fields of type html), which a list view shows unencoded. */
    public ArrayList<String> getEscapeColumns() throws DataAccessException {
        ArrayList<String> columns = new ArrayList<>();
        Iterator<?> rows = get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), "html", 0, false)).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            columns.add(row.get("TABLENAME") + "." + row.get("COLUMNNAME"));
        }
        return columns;
    }

    /** The locales the service desk is offered in (LanguageDetails), e.g. "en_US". */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getLocaleListFromCache() throws DataAccessException {
        ArrayList<String> locales = (ArrayList<String>) CacheUtil.getFromCache("LOCALE_LIST");
        if (locales == null) {
            locales = new ArrayList<>();
            Iterator<?> rows = DBUtilities.getInstance().getRows("LanguageDetails", null).getRows("LanguageDetails");
            while (rows.hasNext()) {
                locales.add((String) ((Row) rows.next()).get("LOCALE"));
            }
            java.util.List<String> tables = new ArrayList<>();
            tables.add("LanguageDetails");
            CacheUtil.addToCache("LOCALE_LIST", locales, tables);
        }
        return locales;
    }

    /** The service desk's messages (SDResourceBundle) in the language the request asks for. */
    /** Whether the licence covers the translations of the service desk's content (its Localization module). */
    public boolean isLocalizationSupported() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("Localization");
    }

    /** The messages in the request's language; it throws as a read of the user's language does (SiteDefAction catches that). */
    public ResourceBundle getResourceBundle(HttpServletRequest request) throws DataAccessException {
        return getResourceBundle(request.getLocale());
    }

    /** The service desk's messages in the server's locale. */
    public ResourceBundle getResourceBundle() {
        return getResourceBundle(Locale.getDefault());
    }

    /** The service desk's messages in that locale; a key without a message reads as itself. */
    public ResourceBundle getResourceBundle(Locale locale) {
        SDResourceBundle bundle = new SDResourceBundle(locale);
        return new ResourceBundle() {
            protected Object handleGetObject(String key) {
                return bundle.getString(key);
            }

            public Enumeration<String> getKeys() {
                return Collections.emptyEnumeration();
            }
        };
    }

    /** The task engine, which runs the scheduled tasks. */
    public com.adventnet.taskengine.Scheduler getTaskEngine() {
        return com.adventnet.taskengine.Scheduler.getInstance();
    }

    /** The task engine of a pool of threads (one engine runs every pool here). */
    public com.adventnet.taskengine.Scheduler getTaskEngine(String poolName) {
        return getTaskEngine();
    }

    /** The data layer's transactions of this thread. */
    public TransactionManager getUserTransaction() {
        return DataAccess.getTransactionManager();
    }

    /** Changes a table's columns or foreign keys. */
    public void alterTable(com.adventnet.ds.query.AlterTableQuery query) throws Exception {
        persistence().alterTable(query);
    }

    /** Drops a table that the program made at run time (a CI type's, an additional field's). */
    public void dropTable(String tableName) throws Exception {
        java.sql.Connection connection = DBUtilities.getInstance().getConnection("dropTable");
        try (java.sql.Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE " + tableName);
        } finally {
            DBUtilities.getInstance().closeConnection(connection);
        }
    }

    /** The class that the task engine's task of that name runs (TaskEngine_Task); null for none. */
    public String getTaskClassName(String taskName) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, 0), "CLASS_NAME");
    }

    /** The user's profile of the service desk (SDUserProfile: his time zone's TIMEZONEID); null for none. */
    public Row getSDUserProfileRow(Long userId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, 0));
    }

    /** The time zones (TimeZoneDefinition rows with their GMTOFFSET), by TIMEZONEID. */
    public java.util.HashMap getTimeZoneDefinitions() throws Exception {
        java.util.HashMap zones = new java.util.HashMap();
        for (Iterator it = DBUtilities.getInstance().getRows("TimeZoneDefinition", null).getRows("TimeZoneDefinition"); it.hasNext(); ) {
            Row row = (Row) it.next();
            zones.put(row.get("TIMEZONEID"), row);
        }
        return zones;
    }

    /** The locale of those the service desk is offered in (getLocaleListFromCache) nearest to the one asked: the same, else one of its language, else en_US. */
    public Locale convertLocaleForSDP(Locale locale) throws DataAccessException {
        ArrayList<String> offered = getLocaleListFromCache();
        if (locale != null) {
            if (offered.contains(locale.toString())) {
                return locale;
            }
            for (String candidate : offered) {
                if (candidate.split("_")[0].equals(locale.getLanguage())) {
                    return getLocaleFromString(candidate);
                }
            }
        }
        return new Locale("en", "US");
    }

    /** The languages a user may choose (the portal's, ServiceDeskUtil.getSelectedLanguages), named in the request's language. */
    public java.util.Map setLanguages(javax.servlet.http.HttpServletRequest request) throws Exception {
        java.util.LinkedHashMap<String, String> languages = new java.util.LinkedHashMap<>();
        for (String language : ServiceDeskUtil.getInstance().getSelectedLanguages().keySet()) {
            languages.put(language, getLocaleFromString(language).getDisplayName(request.getLocale()));
        }
        return languages;
    }
}
