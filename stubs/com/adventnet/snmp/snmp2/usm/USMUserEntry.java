/*
 * Stand-in for the SNMP library's user entry (com.adventnet.snmp.snmp2.usm.USMUserEntry): an SNMPv3
 * user at an engine, with the protocols and passwords it was made with.
 */
package com.adventnet.snmp.snmp2.usm;

import java.util.Arrays;
import java.util.Objects;

public class USMUserEntry {

    final byte[] userName;
    final byte[] engineID;
    private final String keys;

    public USMUserEntry(byte[] userName, byte[] engineID, int authProtocol, String authPassword, int privProtocol, String privPassword) {
        this.userName = userName;
        this.engineID = engineID;
        this.keys = authProtocol + ":" + authPassword + ":" + privProtocol + ":" + privPassword;
    }

    /** Whether the entry was made with these protocols and passwords. */
    public boolean hasKeys(int authProtocol, String authPassword, int privProtocol, String privPassword) {
        return Objects.equals(keys, authProtocol + ":" + authPassword + ":" + privProtocol + ":" + privPassword);
    }

    boolean is(byte[] name, byte[] engine) {
        return Arrays.equals(userName, name) && Arrays.equals(engineID, engine);
    }
}
