/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw.adsync): the objects of a
 * domain read from its directory file (ADSNativeHandler), each object type's sync settings (its LDAP
 * filter, the base DNs and attributes synced) kept in this process's memory, the sync of the
 * organizational units into the product's table ADOrganizationalUnits, and that of the other types through
 * the product's import handler (ads-sync.properties).
 */
package com.calvodex.ads.fw.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ADSyncUtil {

    private static final Map<String, Properties> SETTINGS = new ConcurrentHashMap<>();

    /** The object with the DN in the domain, with the asked attributes; empty when there is none. */
    public static Properties getObjectWithDN(String domainName, String dn, List attributes) throws Exception {
        List<Map<String, List<String>>> found = ADSNativeHandler.search(domainName, dn, null);
        for (Map<String, List<String>> entry : found) {
            if (entry.get("dn").get(0).replace(" ", "").equalsIgnoreCase(dn.replace(" ", ""))) {
                return ADSNativeHandler.toProperties(entry, attributes);
            }
        }
        return new Properties();
    }

    /** The object type's sync settings: SEARCH_STRING (its LDAP filter), and BASE_DN_LIST, ATTRIBUTES once set. */
    public static Properties getObjectSettings(Object domainId, String objectType, Object options) {
        return SETTINGS.computeIfAbsent(objectType, t -> {
            Properties p = new Properties();
            p.put("OBJECT_ID", (long) SETTINGS.size() + 1);
            p.setProperty("SEARCH_STRING", "user".equals(t) ? "(&(objectClass=user)(objectCategory=person))" : "(objectClass=" + t + ")");
            return p;
        });
    }

    public static void enableDisableSync(Long domainId, String objectType, List baseDNList, String searchString, List attributes, boolean enable) {
        Properties p = getObjectSettings(domainId, objectType, null);
        if (searchString != null) {
            p.setProperty("SEARCH_STRING", searchString);
        }
        p.put("BASE_DN_LIST", new ArrayList(baseDNList));
        p.put("ATTRIBUTES", new ArrayList(attributes));
        p.put("ENABLED", enable);
    }

    /**
     * Syncs the domain's objects of the type that match the filter. Organizational units are written
     * to ADOrganizationalUnits (by distinguished name; the domain's units no longer found are marked
     * IS_DELETED). The answer has OBJECT_COUNT, or ERROR_MESSAGE when the domain can't be read.
     */
    public static Properties synchronizeDomain(String domainName, String objectType, String searchString, boolean isFullSync) {
        Properties answer = new Properties();
        try {
            if ("organizationalUnit".equals(objectType)) {
                List<Map<String, List<String>>> found = ADSNativeHandler.search(domainName, null, searchString);
                storeOUs(domainName, found);
                answer.setProperty("OBJECT_COUNT", String.valueOf(found.size()));
            } else {
                answer.setProperty("OBJECT_COUNT", String.valueOf(syncThroughHandler(domainName, objectType, searchString, isFullSync)));
            }
        } catch (Exception e) {
            answer.setProperty("ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        return answer;
    }

    /**
     * Hands the objects of the type found under its base DNs (all of the domain's when none is set) to the
     * product's import handler, which ads-sync.properties names ("handler"); the objects found, 0 without a handler.
     */
    private static int syncThroughHandler(String domainName, String objectType, String searchString, boolean isFullSync) throws Exception {
        Properties conf = new Properties();
        try (java.io.InputStream in = ADSyncUtil.class.getResourceAsStream("/ads-sync.properties")) {
            if (in != null) {
                conf.load(in);
            }
        }
        if (conf.getProperty("handler") == null) {
            return 0;
        }
        ADSADSyncImpl handler = (ADSADSyncImpl) Class.forName(conf.getProperty("handler")).getDeclaredConstructor().newInstance();
        Properties settings = getObjectSettings(null, objectType, null);
        ArrayList attributes = new ArrayList(settings.containsKey("ATTRIBUTES") ? (List) settings.get("ATTRIBUTES") : new ArrayList());
        handler.initialize(domainName, new ArrayList(java.util.Collections.singletonList(objectType)), false);
        String filter = handler.initialize(objectType, isFullSync, searchString, attributes, null);
        java.util.Hashtable info = new java.util.Hashtable();
        info.put("IS_FULL_SYNC_ATTEMPT", isFullSync);
        int count = 0;
        try {
            handler.handleDeletedObjects("initial");
            List baseDNs = settings.containsKey("BASE_DN_LIST") && !((List) settings.get("BASE_DN_LIST")).isEmpty() ? (List) settings.get("BASE_DN_LIST") : java.util.Collections.singletonList(null);
            Set<String> seen = new HashSet<>();
            for (Object baseDN : baseDNs) {
                for (Map<String, List<String>> entry : ADSNativeHandler.search(domainName, (String) baseDN, filter)) {
                    if (seen.add(entry.get("dn").get(0).toLowerCase())) {
                        Properties object = toObject(entry, attributes);
                        object.put("domainName", new ArrayList(java.util.Collections.singletonList(domainName)));
                        handler.addRow(object);
                        count++;
                    }
                }
            }
            handler.handleDeletedObjects("final");
        } catch (Exception e) {
            handler.handleDeletedObjects("error");
            info.put("ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        handler.postNativeUpdation(info);
        return count;
    }

    /** The entry's asked attributes (all that it has when none is asked), each a list of its values; manager_dn: the manager's DN. */
    private static Properties toObject(Map<String, List<String>> entry, List attributes) {
        Properties object = new Properties();
        for (Object a : attributes.isEmpty() ? new ArrayList<Object>(entry.keySet()) : attributes) {
            String name = a.toString();
            List<String> values = entry.get(("manager_dn".equalsIgnoreCase(name) ? "manager" : name).toLowerCase());
            if (values != null) {
                object.put(name, new ArrayList<>(values));
            }
        }
        if (!object.containsKey("distinguishedName")) {
            object.put("distinguishedName", new ArrayList<>(entry.get("dn")));
        }
        return object;
    }

    /** The first object of the domain that the filter finds, as the sync hands it on (toObject); null when none, ERROR_MESSAGE when the domain can't be read. */
    public static Properties getObjectUsingSearchString(String domainName, String searchString, ArrayList<String> attributes) {
        try {
            List<Map<String, List<String>>> found = ADSNativeHandler.search(domainName, null, searchString);
            return found.isEmpty() ? null : toObject(found.get(0), attributes == null ? new ArrayList<>() : attributes);
        } catch (Exception e) {
            Properties error = new Properties();
            error.setProperty("ERROR_MESSAGE", String.valueOf(e.getMessage()));
            return error;
        }
    }

    /** The object types whose sync is enabled. */
    public static List<String> getEnabledObjectTypes() {
        List<String> types = new ArrayList<>();
        for (Map.Entry<String, Properties> type : SETTINGS.entrySet()) {
            if (Boolean.TRUE.equals(type.getValue().get("ENABLED"))) {
                types.add(type.getKey());
            }
        }
        return types;
    }

    /** Whether a sync is set up: some object type's sync is enabled (the settings are this process's, for every domain alike). */
    public static boolean isSyncConfigured(Long domainId) {
        return !getEnabledObjectTypes().isEmpty();
    }

    /** The attributes synced of the object type whose settings have that OBJECT_ID. */
    public static void updateObjectAttributes(Long objectId, List attributes) {
        for (Properties settings : SETTINGS.values()) {
            if (objectId.equals(settings.get("OBJECT_ID"))) {
                settings.put("ATTRIBUTES", new ArrayList(attributes));
            }
        }
    }

    /** Stops the sync of the object type. */
    public static void disableSync(Long domainId, String objectType, Object options) {
        getObjectSettings(domainId, objectType, null).put("ENABLED", false);
    }

    /** The product's table of the synced objects of the type: the organizational units' only. */
    public static String getTableNameForObjectType(String objectType) {
        return "organizationalUnit".equals(objectType) ? "ADOrganizationalUnits" : null;
    }

    /** The values of the column (distinguished names) of the table's rows that a full sync has not found again (UNKNOWN), at or under the base DN. */
    public static List<String> getUnknownObjectsBaseDN(String tableName, String columnName, String baseDN) throws Exception {
        List<String> dns = new ArrayList<>();
        DataObject rows = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, "IS_DELETED"), ADSyncConstants.UNKNOWN, QueryConstants.EQUAL));
        for (Iterator it = rows.getRows(tableName); it.hasNext(); ) {
            String dn = (String) ((Row) it.next()).get(columnName);
            if (dn != null && (dn.equalsIgnoreCase(baseDN) || dn.toLowerCase().endsWith("," + baseDN.toLowerCase()))) {
                dns.add(dn);
            }
        }
        return dns;
    }

    /** The object GUIDs of the domain's deleted objects (entries marked isDeleted: TRUE in its directory file) at one of the DNs. */
    public static List<String> getDeletedObjectsGUIDs(String domainName, List<String> dns) throws Exception {
        List<String> guids = new ArrayList<>();
        for (Map<String, List<String>> entry : ADSNativeHandler.search(domainName, null, "(isDeleted=TRUE)")) {
            if (entry.containsKey("objectguid") && dns.stream().anyMatch(dn -> dn.equalsIgnoreCase(entry.get("dn").get(0)))) {
                guids.add(entry.get("objectguid").get(0));
            }
        }
        return guids;
    }

    /**
     * Syncs every added domain (DomainInfo) for each object type whose sync is enabled, one after
     * another in this thread.
     */
    public static void synchronizeDomains(boolean isFullSync) {
        try {
            DataObject domains = DataAccess.get("DomainInfo", (Criteria) null);
            for (Iterator it = domains.getRows("DomainInfo"); it.hasNext(); ) {
                String domainName = (String) ((Row) it.next()).get("DOMAINNAME");
                for (String objectType : getEnabledObjectTypes()) {
                    synchronizeDomain(domainName, objectType, SETTINGS.get(objectType).getProperty("SEARCH_STRING"), isFullSync);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("The domains can't be read", e);
        }
    }

    /** The syncs run in the caller's thread, so once synchronizeDomains returned none is still running. */
    public static void waitForFullSyncCompletion() {
    }

    public static void waitForDeltaSyncCompletion() {
    }

    private static void storeOUs(String domainName, List<Map<String, List<String>>> found) throws Exception {
        DataObject domainDO = DataAccess.get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
        if (!domainDO.containsTable("DomainInfo")) {
            throw new Exception("The domain " + domainName + " is not added");
        }
        Object domainId = domainDO.getFirstValue("DomainInfo", "DOMAINID");
        DataObject ous = DataAccess.get("ADOrganizationalUnits", new Criteria(Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, QueryConstants.EQUAL));
        Set<String> seen = new HashSet<>();
        for (Map<String, List<String>> entry : found) {
            String dn = entry.get("dn").get(0);
            seen.add(dn.toLowerCase());
            Row row = ous.getRow("ADOrganizationalUnits", new Criteria(Column.getColumn("ADOrganizationalUnits", "DISTINGUISHED_NAME"), dn, QueryConstants.EQUAL, false));
            boolean isNew = row == null;
            if (isNew) {
                row = new Row("ADOrganizationalUnits");
                row.set("DOMAINID", domainId);
                row.set("DISTINGUISHED_NAME", dn);
            }
            row.set("OUNAME", entry.containsKey("ou") ? entry.get("ou").get(0) : dn.split(",")[0].replaceFirst("^[^=]*=", ""));
            row.set("ADSPATH", dn);
            row.set("OBJECT_GUID", entry.containsKey("objectguid") ? entry.get("objectguid").get(0) : dn);
            row.set("IS_DELETED", 0);
            if (isNew) {
                ous.addRow(row);
            } else {
                ous.updateRow(row);
            }
        }
        for (Iterator it = ous.getRows("ADOrganizationalUnits"); it.hasNext(); ) {
            Row row = (Row) it.next();
            String dn = (String) row.get("DISTINGUISHED_NAME");
            if (!"-".equals(row.get("OBJECT_GUID")) && dn != null && !seen.contains(dn.toLowerCase())) {
                row.set("IS_DELETED", 1);
                ous.updateRow(row);
            }
        }
        DataAccess.update(ous);
    }
}
