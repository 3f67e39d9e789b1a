/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw.adsync): the objects of a
 * domain read from its directory file (ADSNativeHandler), each object type's sync settings (its LDAP
 * filter, the base DNs and attributes synced) kept in this process's memory, and the sync of the
 * organizational units into the product's table ADOrganizationalUnits.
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
            List<Map<String, List<String>>> found = ADSNativeHandler.search(domainName, null, searchString);
            if ("organizationalUnit".equals(objectType)) {
                storeOUs(domainName, found);
            }
            answer.setProperty("OBJECT_COUNT", String.valueOf(found.size()));
        } catch (Exception e) {
            answer.setProperty("ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        return answer;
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
                for (Map.Entry<String, Properties> type : SETTINGS.entrySet()) {
                    if (Boolean.TRUE.equals(type.getValue().get("ENABLED"))) {
                        synchronizeDomain(domainName, type.getKey(), type.getValue().getProperty("SEARCH_STRING"), isFullSync);
                    }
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
