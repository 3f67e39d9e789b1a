/*
 * Stand-in for the SNMP library's MIB tree node (com.adventnet.snmp.mibs.MibNode): one arc of the
 * object id tree that MibOperations builds from the MIB modules it loads, with what the defining
 * OBJECT-TYPE (or OBJECT IDENTIFIER, MODULE-IDENTITY, ...) says of it.
 */
package com.adventnet.snmp.mibs;

import java.util.Vector;

public class MibNode {

    String label;
    final String oid;
    final MibNode parent;
    final Vector<MibNode> children = new Vector<>();
    MibModule module;
    LeafSyntax syntax;
    String access;
    String status;
    String description;
    Vector<String> indexNames;
    boolean entry;

    MibNode(String label, String oid, MibNode parent) {
        this.label = label;
        this.oid = oid;
        this.parent = parent;
    }

    public String getLabel() {
        return label;
    }

    public MibNode getParent() {
        return parent;
    }

    public Vector getChildList() {
        return children;
    }

    public LeafSyntax getSyntax() {
        return syntax;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /** The numbered object id, with a leading dot. */
    public String getNumberedOIDString() {
        return oid;
    }

    public Vector getIndexNames() {
        return indexNames;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isTable() {
        return syntax != null && syntax.getDescription().startsWith("SEQUENCE OF");
    }

    public boolean isTableEntry() {
        return entry || (parent != null && parent.isTable());
    }

    /** An OBJECT-TYPE leaf that is no column of a table. */
    public boolean isScalar() {
        return syntax != null && isLeaf() && !isTable() && (parent == null || !parent.isTableEntry());
    }

    public boolean isReadable() {
        return access != null && (access.startsWith("read") || access.equals("accessible-for-notify"));
    }

    public boolean isWriteable() {
        return access != null && (access.equals("read-write") || access.equals("read-create") || access.equals("write-only"));
    }

    /** A node of a module that was only loaded because another module imports from it. */
    public boolean isImportedNode() {
        return module != null && module.importedOnly;
    }

    /** The labels of a table's columns (its entry's children), or of an entry's. */
    public Vector getTableItems() {
        MibNode row = isTable() && !children.isEmpty() ? children.get(0) : this;
        if (!row.isTableEntry()) {
            return null;
        }
        Vector<String> items = new Vector<>();
        for (MibNode column : row.children) {
            items.add(column.label);
        }
        return items;
    }
}
