/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw): its table of the domains
 * that it syncs (name, id, the account it signs in with, domain controllers, naming context), kept in
 * this process's memory. A domain that was not added yet is taken from its directory file
 * (ADSNativeHandler) when it is asked for.
 */
package com.calvodex.ads.fw.common.domain;

import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class ADSDomainHandler {

    private static final Map<String, Properties> DOMAINS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    public static boolean checkDomainExists(String domainName) {
        return DOMAINS.containsKey(key(domainName));
    }

    public static void addDomainDetails(Properties domainDetails, boolean[] options) {
        Properties stored = (Properties) domainDetails.clone();
        stored.put("DOMAIN_ID", NEXT_ID.getAndIncrement());
        DOMAINS.put(key(domainDetails.getProperty("DOMAIN_NAME")), stored);
    }

    /** Adds the domain when it is not there yet. */
    public static void updateDomainDetails(Properties domainDetails, boolean[] options) {
        Properties stored = DOMAINS.get(key(domainDetails.getProperty("DOMAIN_NAME")));
        if (stored == null) {
            addDomainDetails(domainDetails, options);
        } else {
            stored.putAll(domainDetails);
        }
    }

    /** A copy of the domain's details (DOMAIN_NAME, USER_DISTINGUISHED_NAME, PASSWORD, DEFAULT_NAMING_CONTEXT, ...). */
    public static Properties getDomainCredentialValues(String domainName) throws Exception {
        return (Properties) details(domainName).clone();
    }

    /** DOMAIN_ID, DOMAIN_NAME and DEFAULT_NAMING_CONTEXT of the domain. */
    public static JSONObject getDomainDetails(String domainName) throws Exception {
        Properties d = details(domainName);
        return new JSONObject().put("DOMAIN_ID", d.get("DOMAIN_ID")).put("DOMAIN_NAME", d.getProperty("DOMAIN_NAME"))
                .put("DEFAULT_NAMING_CONTEXT", d.get("DEFAULT_NAMING_CONTEXT"));
    }

    /** Whether the domain is read over LDAP with SSL (IS_LDAPS_ENABLED), false until set. */
    public static Boolean isLDAPSSLEnabled(String domainName) throws Exception {
        return Boolean.TRUE.equals(details(domainName).get("IS_LDAPS_ENABLED"));
    }

    public static void updateLDAPSSL(String domainName, boolean enabled, boolean[] options) throws Exception {
        details(domainName).put("IS_LDAPS_ENABLED", enabled);
    }

    /** The stored details, for the framework's own classes (the renaming of a domain). */
    public static Properties details(String domainName) throws Exception {
        Properties d = DOMAINS.get(key(domainName));
        if (d == null) {
            Properties asked = new Properties();
            asked.setProperty("DOMAIN_NAME", domainName);
            Properties found = ADSNativeHandler.getDomainDetails(asked);
            updateDomainDetails(found, new boolean[0]);
            d = DOMAINS.get(key(domainName));
        }
        if (!d.containsKey("DEFAULT_NAMING_CONTEXT")) {
            d.put("DEFAULT_NAMING_CONTEXT", ADSNativeHandler.namingContext(domainName));
        }
        return d;
    }

    public static void rename(String oldDomainName, String domainName, String defaultNamingContext) {
        Properties d = DOMAINS.remove(key(oldDomainName));
        if (d != null) {
            d.setProperty("DOMAIN_NAME", domainName);
            if (defaultNamingContext != null) {
                d.put("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
            }
            DOMAINS.put(key(domainName), d);
        }
    }

    /** Forgets the domain and the account it signs in with. */
    public static void deleteCredentials(String domainName) {
        DOMAINS.remove(key(domainName));
    }

    private static String key(String domainName) {
        return domainName == null ? "" : domainName.toLowerCase();
    }
}
