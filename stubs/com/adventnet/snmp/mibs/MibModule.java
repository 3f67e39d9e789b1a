/*
 * Stand-in for the SNMP library's MIB module (com.adventnet.snmp.mibs.MibModule): what one loaded
 * MIB file defines (see MibOperations).
 */
package com.adventnet.snmp.mibs;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class MibModule {

    final String name;
    boolean importedOnly;
    final Map<String, MibNode> nodes = new LinkedHashMap<>();
    final Vector<MibTC> tcs = new Vector<>();
    final Vector<MibTrap> traps = new Vector<>();

    MibModule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public MibNode getMibNodeByName(String label) {
        return nodes.get(label);
    }

    /** The module's nodes whose parent the module does not define. */
    public Vector getRootNodes() {
        Vector<MibNode> roots = new Vector<>();
        for (MibNode node : nodes.values()) {
            if (node.parent == null || node.parent.module != this) {
                roots.add(node);
            }
        }
        return roots;
    }

    public Enumeration getDefinedTCs() {
        return tcs.elements();
    }

    public Enumeration getDefinedTraps() {
        return traps.elements();
    }
}
