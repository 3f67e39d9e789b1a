/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw; its native calls to the
 * Active Directory domain controllers, which are not rebuilt): each domain is read from an LDIF file
 * that the stand-in is pointed at, <servicedesk.directory.dir>/<domain name>.ldif (default folder
 * ./conf/directory), and searched with LDAP filters (&, |, !, =, presence and * wildcards).
 */
package com.calvodex.ads.fw.jni;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class ADSNativeHandler {

    /** DEFAULT_NAMING_CONTEXT of the domain named USER_DOMAIN_NAME (or DOMAIN_NAME). */
    public static Properties getDomainDetails(Properties domainProperties) throws Exception {
        String domainName = domainProperties.getProperty("USER_DOMAIN_NAME", domainProperties.getProperty("DOMAIN_NAME"));
        readEntries(domainName);
        Properties details = new Properties();
        details.setProperty("DOMAIN_NAME", domainName);
        details.setProperty("DEFAULT_NAMING_CONTEXT", namingContext(domainName));
        return details;
    }

    /**
     * The entries of the domain (DOMAIN_NAME) at or under the base DN that match the filter, each as
     * Properties of the asked attributes that it has (several values joined by ";").
     */
    public static ArrayList getObjectsWithOutListener(Properties domainDetails, String baseDN, List attributes, String filter) throws Exception {
        ArrayList result = new ArrayList();
        for (Map<String, List<String>> entry : search(domainDetails.getProperty("DOMAIN_NAME"), baseDN, filter)) {
            result.add(toProperties(entry, attributes));
        }
        return result;
    }

    /** "corp.example" gives "DC=corp,DC=example". */
    public static String namingContext(String domainName) {
        StringBuilder sb = new StringBuilder();
        for (String part : domainName.split("\\.")) {
            sb.append(sb.length() == 0 ? "" : ",").append("DC=").append(part);
        }
        return sb.toString();
    }

    public static List<Map<String, List<String>>> search(String domainName, String baseDN, String filter) throws IOException {
        List<Map<String, List<String>>> found = new ArrayList<>();
        String base = baseDN == null ? "" : baseDN.replace(" ", "").toLowerCase(Locale.ROOT);
        for (Map<String, List<String>> entry : readEntries(domainName)) {
            String dn = first(entry, "dn").replace(" ", "").toLowerCase(Locale.ROOT);
            if ((base.isEmpty() || dn.equals(base) || dn.endsWith("," + base)) && (filter == null || matches(entry, filter.trim(), new int[]{0}))) {
                found.add(entry);
            }
        }
        return found;
    }

    /** The asked attributes that the entry has; "manager_dn" is the manager's DN. */
    public static Properties toProperties(Map<String, List<String>> entry, List attributes) {
        Properties p = new Properties();
        for (Object a : attributes == null ? new ArrayList<Object>(entry.keySet()) : attributes) {
            String name = a.toString();
            List<String> values = entry.get(("manager_dn".equalsIgnoreCase(name) ? "manager" : name).toLowerCase(Locale.ROOT));
            if (values != null) {
                p.setProperty(name, String.join(";", values));
            }
        }
        if (!p.containsKey("distinguishedName")) {
            p.setProperty("distinguishedName", first(entry, "dn"));
        }
        return p;
    }

    private static String first(Map<String, List<String>> entry, String name) {
        List<String> v = entry.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    /** The domains that can be reached: one for each directory file. */
    public static String[] getDomainNames() {
        File[] files = new File(System.getProperty("servicedesk.directory.dir", "./conf/directory")).listFiles((d, n) -> n.endsWith(".ldif"));
        List<String> names = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            names.add(f.getName().substring(0, f.getName().length() - ".ldif".length()));
        }
        java.util.Collections.sort(names);
        return names.toArray(new String[0]);
    }

    /** The entries of the domain's LDIF file: attribute names in lower case, "dn" included. */
    public static List<Map<String, List<String>>> readEntries(String domainName) throws IOException {
        File file = new File(System.getProperty("servicedesk.directory.dir", "./conf/directory"), domainName + ".ldif");
        if (!file.isFile()) {
            throw new IOException("The domain " + domainName + " can't be reached (no directory file " + file + ")");
        }
        List<Map<String, List<String>>> entries = new ArrayList<>();
        Map<String, List<String>> entry = new LinkedHashMap<>();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith(" ") && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
            } else {
                lines.add(line);
            }
        }
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                if (!entry.isEmpty()) {
                    entries.add(entry);
                    entry = new LinkedHashMap<>();
                }
                continue;
            }
            int colon = line.indexOf(':');
            if (line.startsWith("#") || colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1);
            if (value.startsWith(":")) {
                value = new String(Base64.getDecoder().decode(value.substring(1).trim()), StandardCharsets.UTF_8);
            } else {
                value = value.trim();
            }
            entry.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
        if (!entry.isEmpty()) {
            entries.add(entry);
        }
        return entries;
    }

    private static boolean matches(Map<String, List<String>> entry, String filter, int[] pos) {
        expect(filter, pos, '(');
        char op = filter.charAt(pos[0]);
        boolean result;
        if (op == '&' || op == '|') {
            pos[0]++;
            result = op == '&';
            while (filter.charAt(pos[0]) == '(') {
                boolean r = matches(entry, filter, pos);
                result = op == '&' ? result && r : result || r;
            }
        } else if (op == '!') {
            pos[0]++;
            result = !matches(entry, filter, pos);
        } else {
            int end = filter.indexOf(')', pos[0]);
            String item = filter.substring(pos[0], end);
            pos[0] = end;
            int eq = item.indexOf('=');
            List<String> values = entry.get(item.substring(0, eq).trim().toLowerCase(Locale.ROOT));
            String wanted = item.substring(eq + 1);
            result = false;
            if (values != null) {
                Pattern p = Pattern.compile(("\\Q" + wanted + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
                for (String v : values) {
                    result |= p.matcher(v).matches();
                }
            }
        }
        expect(filter, pos, ')');
        return result;
    }

    private static void expect(String filter, int[] pos, char c) {
        if (pos[0] >= filter.length() || filter.charAt(pos[0]) != c) {
            throw new IllegalArgumentException("Bad LDAP filter at " + pos[0] + ": " + filter);
        }
        pos[0]++;
    }
}
