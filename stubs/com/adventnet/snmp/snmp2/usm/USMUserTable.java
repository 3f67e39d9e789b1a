/*
 * Stand-in for the SNMP library's user table (com.adventnet.snmp.snmp2.usm.USMUserTable): the SNMPv3
 * users known so far, by name and engine id.
 */
package com.adventnet.snmp.snmp2.usm;

import java.util.ArrayList;
import java.util.List;

public class USMUserTable {

    private final List<USMUserEntry> entries = new ArrayList<>();

    public synchronized USMUserEntry getEntry(byte[] userName, byte[] engineID) {
        for (USMUserEntry entry : entries) {
            if (entry.is(userName, engineID)) {
                return entry;
            }
        }
        return null;
    }

    public synchronized void addEntry(USMUserEntry entry) {
        entries.add(entry);
    }

    public synchronized void removeEntry(USMUserEntry entry) {
        entries.remove(entry);
    }
}
