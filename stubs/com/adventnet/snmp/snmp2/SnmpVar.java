/*
 * Stand-in for the SNMP library's value (com.adventnet.snmp.snmp2.SnmpVar): one answered value, as
 * snmp4j received it. An integer answer is an SnmpInt.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class SnmpVar {

    private final Variable variable;

    SnmpVar(Variable variable) {
        this.variable = variable;
    }

    /** The value of an answer, an SnmpInt for an integer. */
    public static SnmpVar of(Variable variable) {
        return variable instanceof Integer32 ? new SnmpInt(variable) : new SnmpVar(variable);
    }

    Variable getVariable() {
        return variable;
    }

    /** The raw octets of a string value, else its text's bytes. */
    public byte[] toBytes() {
        return variable instanceof OctetString ? ((OctetString) variable).getValue() : variable.toString().getBytes();
    }

    /** An Integer for an integer, a Long for a counter, gauge or time ticks, else the text. */
    public Object toValue() {
        if (variable instanceof Integer32) {
            return variable.toInt();
        }
        if (variable instanceof org.snmp4j.smi.UnsignedInteger32 || variable instanceof org.snmp4j.smi.Counter64) {
            return variable.toLong();
        }
        return variable.toString();
    }

    @Override
    public String toString() {
        return variable.toString();
    }
}
