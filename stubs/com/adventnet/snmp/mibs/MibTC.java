/*
 * Stand-in for the SNMP library's textual convention (com.adventnet.snmp.mibs.MibTC): a
 * `Name ::= TEXTUAL-CONVENTION` of a loaded MIB module.
 */
package com.adventnet.snmp.mibs;

public class MibTC {

    String name;
    LeafSyntax syntax;
    String status;
    String description;

    public String getName() {
        return name;
    }

    public LeafSyntax getSyntax() {
        return syntax;
    }

    public String getStatus() {
        return status;
    }

    public String getTCDescription() {
        return description;
    }
}
