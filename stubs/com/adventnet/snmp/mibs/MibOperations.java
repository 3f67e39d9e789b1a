/*
 * Stand-in for the SNMP library's MIB loader (com.adventnet.snmp.mibs.MibOperations): reads the
 * SMI definitions of a MIB file (OBJECT IDENTIFIER values, OBJECT-TYPE and the other macros'
 * SYNTAX, ACCESS, STATUS, DESCRIPTION, INDEX clauses, TEXTUAL-CONVENTIONs, traps and
 * notifications) into one object id tree, from the well-known arcs down (iso.org.dod.internet...).
 * The modules that a file IMPORTS from are loaded first from files of the same folder named
 * after them (with or without .txt/.mib/.my), where there are such files.
 */
package com.adventnet.snmp.mibs;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MibOperations {

    private static final List<String> MACROS = Arrays.asList("OBJECT-TYPE", "MODULE-IDENTITY", "OBJECT-IDENTITY",
            "NOTIFICATION-TYPE", "TRAP-TYPE", "OBJECT-GROUP", "NOTIFICATION-GROUP", "MODULE-COMPLIANCE", "AGENT-CAPABILITIES");
    private static final List<String> CLAUSES = Arrays.asList("SYNTAX", "UNITS", "MAX-ACCESS", "ACCESS", "STATUS",
            "DESCRIPTION", "REFERENCE", "INDEX", "AUGMENTS", "DEFVAL", "DISPLAY-HINT", "ENTERPRISE", "VARIABLES", "OBJECTS");

    private final Map<String, MibModule> modules = new HashMap<>();
    private final Map<String, MibNode> byOid = new HashMap<>();
    private final Map<String, MibNode> byLabel = new HashMap<>();

    public MibOperations() {
        String[][] arcs = {{"ccitt", "", "0"}, {"iso", "", "1"}, {"joint-iso-ccitt", "", "2"}, {"org", "iso", "3"},
            {"dod", "org", "6"}, {"internet", "dod", "1"}, {"directory", "internet", "1"}, {"mgmt", "internet", "2"},
            {"mib-2", "mgmt", "1"}, {"transmission", "mib-2", "10"}, {"experimental", "internet", "3"},
            {"private", "internet", "4"}, {"enterprises", "private", "1"}, {"security", "internet", "5"},
            {"snmpV2", "internet", "6"}, {"snmpDomains", "snmpV2", "1"}, {"snmpProxys", "snmpV2", "2"},
            {"snmpModules", "snmpV2", "3"}};
        for (String[] arc : arcs) {
            MibNode node = child(arc[1].isEmpty() ? null : byLabel.get(arc[1]), Integer.parseInt(arc[2]));
            node.label = arc[0];
            byLabel.put(arc[0], node);
        }
    }

    public MibModule loadMibModule(String path) throws IOException {
        MibModule module = load(new File(path), false);
        module.importedOnly = false;
        return module;
    }

    /** A name (with instance arcs after it, e.g. sysDescr.0) or a numbered object id; null for an unknown name. */
    public SnmpOID getSnmpOID(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String text = name.startsWith(".") ? name.substring(1) : name;
        if (Character.isDigit(text.charAt(0))) {
            return new SnmpOID(text);
        }
        int dot = text.indexOf('.');
        MibNode node = byLabel.get(dot < 0 ? text : text.substring(0, dot));
        return node == null ? null : new SnmpOID(node.oid + (dot < 0 ? "" : text.substring(dot)));
    }

    /** The deepest known node on the object id's path. */
    public MibNode getMibNode(SnmpOID oid) {
        if (oid == null) {
            return null;
        }
        String text = oid.toString();
        while (!text.isEmpty()) {
            MibNode node = byOid.get(text);
            if (node != null) {
                return node;
            }
            text = text.substring(0, Math.max(0, text.lastIndexOf('.')));
        }
        return null;
    }

    /** The arcs of the object id past its node's ("" for the node itself). */
    public String getInstanceString(SnmpOID oid) {
        MibNode node = getMibNode(oid);
        if (node == null) {
            return null;
        }
        String rest = oid.toString().substring(node.oid.length());
        return rest.startsWith(".") ? rest.substring(1) : rest;
    }

    public String toString(SnmpVarBind binding) {
        return toString(binding.getVariable(), binding.getObjectID());
    }

    /** The value, after the label of its node where the loaded modules know it. */
    public String toString(SnmpVar value, SnmpOID oid) {
        MibNode node = getMibNode(oid);
        String instance = getInstanceString(oid);
        String name = node == null ? "" : node.label + (instance == null || instance.isEmpty() ? "" : "." + instance) + ": ";
        return name + value;
    }

    private MibNode child(MibNode parent, int arc) {
        String oid = (parent == null ? "" : parent.oid) + "." + arc;
        MibNode node = byOid.get(oid);
        if (node == null) {
            node = new MibNode(null, oid, parent);
            byOid.put(oid, node);
            if (parent != null) {
                int i = 0;
                while (i < parent.children.size() && arcOf(parent.children.get(i)) < arc) {
                    i++;
                }
                parent.children.add(i, node);
            }
        }
        return node;
    }

    private static int arcOf(MibNode node) {
        return Integer.parseInt(node.oid.substring(node.oid.lastIndexOf('.') + 1));
    }

    private MibModule load(File file, boolean asImport) throws IOException {
        String key = file.getCanonicalPath();
        MibModule loaded = modules.get(key);
        if (loaded != null) {
            return loaded;
        }
        List<String> tokens = tokens(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        if (tokens.size() < 4 || !"DEFINITIONS".equals(tokens.get(1))) {
            throw new IOException("Not a MIB module: " + file);
        }
        MibModule module = new MibModule(tokens.get(0));
        module.importedOnly = asImport;
        modules.put(key, module);
        Map<String, String[]> values = new LinkedHashMap<>();
        List<String> missing = new ArrayList<>();
        Map<String, Map<String, Object>> details = new HashMap<>();
        for (int i = 2; i < tokens.size(); i++) {
            String tok = tokens.get(i);
            String next = i + 1 < tokens.size() ? tokens.get(i + 1) : "";
            if (tok.equals("IMPORTS")) {
                i = imports(tokens, i + 1, file, missing);
            } else if (next.equals("MACRO")) {
                while (i < tokens.size() && !tokens.get(i).equals("END")) {
                    i++;
                }
            } else if (next.equals("OBJECT") && i + 3 < tokens.size() && tokens.get(i + 2).equals("IDENTIFIER") && tokens.get(i + 3).equals("::=")) {
                i = value(tokens, i + 4, values, tok);
            } else if (MACROS.contains(next)) {
                Map<String, Object> clauses = new HashMap<>();
                clauses.put("MACRO", next);
                int j = clauses(tokens, i + 2, clauses);
                if (next.equals("TRAP-TYPE")) {
                    addTrap(module, tok, (String) clauses.get("ENTERPRISE"), clauses);
                    i = j + 1;
                } else {
                    details.put(tok, clauses);
                    i = value(tokens, j + 1, values, tok);
                }
            } else if (next.equals("::=") && i + 2 < tokens.size() && tokens.get(i + 2).equals("TEXTUAL-CONVENTION")) {
                Map<String, Object> clauses = new HashMap<>();
                i = clauses(tokens, i + 3, clauses) - 1;
                MibTC tc = new MibTC();
                tc.name = tok;
                tc.syntax = (LeafSyntax) clauses.get("SYNTAX");
                tc.status = (String) clauses.get("STATUS");
                tc.description = (String) clauses.get("DESCRIPTION");
                module.tcs.add(tc);
            }
        }
        // Values may name nodes defined further down: resolve until nothing more resolves.
        boolean progress = true;
        while (progress && !values.isEmpty()) {
            progress = false;
            for (java.util.Iterator<Map.Entry<String, String[]>> it = values.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String[]> e = it.next();
                MibNode node = resolve(e.getValue());
                if (node != null) {
                    define(module, e.getKey(), node, details.get(e.getKey()));
                    it.remove();
                    progress = true;
                }
            }
        }
        if (!values.isEmpty() && !missing.isEmpty()) {
            modules.remove(key);
            throw new IOException("IMPORTS failed: Could not find the file " + String.join(", ", missing) + " (for " + values.keySet() + ")");
        }
        return module;
    }

    private int imports(List<String> tokens, int i, File file, List<String> missing) throws IOException {
        while (i < tokens.size() && !tokens.get(i).equals(";")) {
            if (tokens.get(i).equals("FROM") && i + 1 < tokens.size()) {
                String name = tokens.get(++i);
                boolean found = false;
                for (String ext : new String[]{"", ".txt", ".mib", ".my"}) {
                    File f = new File(file.getParentFile(), name + ext);
                    if (f.isFile() && !f.equals(file)) {
                        load(f, true);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    missing.add(name);
                }
            }
            i++;
        }
        return i;
    }

    /** Reads `{ parent n ... }` (or a lone number) into values; returns the index of its last token. */
    private int value(List<String> tokens, int i, Map<String, String[]> values, String name) {
        if (i >= tokens.size() || !tokens.get(i).equals("{")) {
            return i;
        }
        List<String> arcs = new ArrayList<>();
        while (++i < tokens.size() && !tokens.get(i).equals("}")) {
            String t = tokens.get(i);
            if (t.equals("(")) {
                arcs.set(arcs.size() - 1, arcs.get(arcs.size() - 1) + "(" + tokens.get(i + 1) + ")");
                i += 2;
            } else {
                arcs.add(t);
            }
        }
        values.put(name, arcs.toArray(new String[0]));
        return i;
    }

    private MibNode resolve(String[] arcs) {
        if (arcs.length == 0) {
            return null;
        }
        MibNode node = Character.isDigit(arcs[0].charAt(0)) ? child(null, Integer.parseInt(arcs[0])) : byLabel.get(arcs[0].replaceAll("\\(.*", ""));
        for (int k = 1; k < arcs.length && node != null; k++) {
            String arc = arcs[k];
            int paren = arc.indexOf('(');
            node = child(node, Integer.parseInt(paren < 0 ? arc : arc.substring(paren + 1, arc.length() - 1)));
            if (paren > 0 && node.label == null) {
                node.label = arc.substring(0, paren);
                byLabel.putIfAbsent(node.label, node);
            }
        }
        return node;
    }

    private void define(MibModule module, String name, MibNode node, Map<String, Object> clauses) {
        node.label = name;
        node.module = module;
        byLabel.put(name, node);
        module.nodes.put(name, node);
        if (clauses == null) {
            return;
        }
        if ("NOTIFICATION-TYPE".equals(clauses.get("MACRO"))) {
            MibNode above = node.parent;
            while (above != null && above.label == null) {
                above = above.parent;
            }
            addTrap(module, name, above == null ? null : above.label, clauses);
        }
        if ("OBJECT-TYPE".equals(clauses.get("MACRO"))) {
            node.syntax = (LeafSyntax) clauses.get("SYNTAX");
            node.access = (String) clauses.get("ACCESS");
        }
        node.status = (String) clauses.get("STATUS");
        node.description = (String) clauses.get("DESCRIPTION");
        node.indexNames = (java.util.Vector<String>) clauses.get("INDEX");
        node.entry = node.indexNames != null || clauses.containsKey("AUGMENTS");
    }

    private static void addTrap(MibModule module, String name, String enterprise, Map<String, Object> clauses) {
        MibTrap trap = new MibTrap();
        trap.name = name;
        trap.enterprise = enterprise;
        trap.description = (String) clauses.get("DESCRIPTION");
        module.traps.add(trap);
    }

    /** Reads the clauses from i up to `::=`, or for a textual convention up to the end of its SYNTAX; returns where it stopped. */
    private static int clauses(List<String> tokens, int i, Map<String, Object> clauses) {
        while (i < tokens.size() && !tokens.get(i).equals("::=")) {
            String clause = tokens.get(i++);
            if (!CLAUSES.contains(clause) || i >= tokens.size()) {
                continue;
            }
            if (clause.equals("SYNTAX")) {
                String type = tokens.get(i++);
                int words = type.equals("SEQUENCE") ? 2 : type.equals("OCTET") || type.equals("OBJECT") ? 1 : 0;
                for (; words > 0 && i < tokens.size(); words--) {
                    type += " " + tokens.get(i++);
                }
                // its constraint: a group of ( ) or { } after the type
                for (int depth = 0; i < tokens.size() && (depth > 0 || tokens.get(i).equals("(") || tokens.get(i).equals("{")); i++) {
                    String t = tokens.get(i);
                    depth += t.equals("(") || t.equals("{") ? 1 : t.equals(")") || t.equals("}") ? -1 : 0;
                }
                clauses.put("SYNTAX", new LeafSyntax(type));
                if (!clauses.containsKey("MACRO")) {
                    return i;
                }
            } else if (clause.equals("INDEX") || clause.equals("AUGMENTS")) {
                java.util.Vector<String> names = new java.util.Vector<>();
                while (++i < tokens.size() && !tokens.get(i).equals("}")) {
                    if (!tokens.get(i).equals(",") && !tokens.get(i).equals("IMPLIED")) {
                        names.add(tokens.get(i));
                    }
                }
                clauses.put(clause, names);
            } else if (clause.equals("MAX-ACCESS") || clause.equals("ACCESS")) {
                clauses.put("ACCESS", tokens.get(i));
            } else if (!clause.equals("VARIABLES") && !clause.equals("OBJECTS") && !clause.equals("DEFVAL")) {
                clauses.put(clause, tokens.get(i));
            }
        }
        return i;
    }

    /** Words, strings (without their quotes) and the symbols ::= { } ( ) , ; | .. of the text, comments left out. */
    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (text.startsWith("--", i)) {
                int end = i + 2;
                while (end < n && text.charAt(end) != '\n' && !text.startsWith("--", end)) {
                    end++;
                }
                i = end < n && text.charAt(end) != '\n' ? end + 2 : end;
            } else if (c == '"') {
                int end = text.indexOf('"', i + 1);
                end = end < 0 ? n : end;
                tokens.add(text.substring(i + 1, end));
                i = end + 1;
            } else if (text.startsWith("::=", i)) {
                tokens.add("::=");
                i += 3;
            } else if (text.startsWith("..", i)) {
                tokens.add("..");
                i += 2;
            } else if ("{}(),;|[]".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int end = i;
                while (end < n && !Character.isWhitespace(text.charAt(end)) && "{}(),;|[]\"".indexOf(text.charAt(end)) < 0
                        && !text.startsWith("..", end) && !text.startsWith("--", end) && !text.startsWith("::=", end)) {
                    end++;
                }
                tokens.add(text.substring(i, Math.max(end, i + 1)));
                i = Math.max(end, i + 1);
            }
        }
        return tokens;
    }
}
