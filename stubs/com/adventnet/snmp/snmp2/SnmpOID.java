/*
 * Stand-in for the SNMP library's object id (com.adventnet.snmp.snmp2.SnmpOID): a numeric object id,
 * written with a leading dot.
 */
package com.adventnet.snmp.snmp2;

public class SnmpOID {

    private final String oid;

    public SnmpOID(String oid) {
        this.oid = oid.startsWith(".") ? oid : "." + oid;
    }

    @Override
    public String toString() {
        return oid;
    }
}
