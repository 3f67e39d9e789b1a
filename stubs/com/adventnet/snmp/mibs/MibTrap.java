/*
 * Stand-in for the SNMP library's trap (com.adventnet.snmp.mibs.MibTrap): a TRAP-TYPE (its
 * ENTERPRISE) or NOTIFICATION-TYPE (the node it hangs under) of a loaded MIB module.
 */
package com.adventnet.snmp.mibs;

public class MibTrap {

    String name;
    String enterprise;
    String description;

    public String getName() {
        return name;
    }

    public String getEnterpriseString() {
        return enterprise;
    }

    public String getDescription() {
        return description;
    }
}
