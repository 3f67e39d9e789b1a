/*
 * Stand-in for the SNMP library's engine table (com.adventnet.snmp.snmp2.SnmpEngineTable): the
 * engine ids of the SNMPv3 agents met so far, by host and port.
 */
package com.adventnet.snmp.snmp2;

import java.util.ArrayList;
import java.util.List;

public class SnmpEngineTable {

    private final List<SnmpEngineEntry> entries = new ArrayList<>();

    public synchronized SnmpEngineEntry getEntry(String host, int port) {
        for (SnmpEngineEntry entry : entries) {
            if (entry.host.equals(host) && entry.port == port) {
                return entry;
            }
        }
        return null;
    }

    public synchronized void addEntry(SnmpEngineEntry entry) {
        entries.add(entry);
    }

    public synchronized void removeEntry(SnmpEngineEntry entry) {
        entries.remove(entry);
    }
}
