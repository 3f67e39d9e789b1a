/*
 * Stand-in for the SNMP library's table bean (com.adventnet.snmp.beans.SnmpTable): an agent as in
 * SnmpTarget, whose column object ids are walked side by side, one row of bindings a table row.
 */
package com.adventnet.snmp.beans;

public class SnmpTable extends SnmpTarget {

    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
