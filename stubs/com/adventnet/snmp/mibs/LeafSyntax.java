/*
 * Stand-in for the SNMP library's syntax of a MIB object or textual convention
 * (com.adventnet.snmp.mibs.LeafSyntax): the type as the MIB writes it, without its constraint,
 * e.g. "DisplayString", "INTEGER", "SEQUENCE OF IfEntry".
 */
package com.adventnet.snmp.mibs;

public class LeafSyntax {

    private final String description;

    LeafSyntax(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
