/*
 * Stand-in for the SNMP library's engine entry (com.adventnet.snmp.snmp2.SnmpEngineEntry): the
 * engine id that an SNMPv3 agent at a host and port answered with.
 */
package com.adventnet.snmp.snmp2;

public class SnmpEngineEntry {

    final String host;
    final int port;
    private final byte[] engineID;

    public SnmpEngineEntry(String host, int port, byte[] engineID) {
        this.host = host;
        this.port = port;
        this.engineID = engineID;
    }

    public byte[] getEngineID() {
        return engineID;
    }
}
