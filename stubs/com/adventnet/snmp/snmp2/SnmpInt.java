/*
 * Stand-in for the SNMP library's integer value (com.adventnet.snmp.snmp2.SnmpInt).
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Variable;

public class SnmpInt extends SnmpVar {

    SnmpInt(Variable variable) {
        super(variable);
    }
}
