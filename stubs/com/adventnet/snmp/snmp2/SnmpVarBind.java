/*
 * Stand-in for the SNMP library's variable binding (com.adventnet.snmp.snmp2.SnmpVarBind): an
 * answered object id with its value, as snmp4j received it.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.VariableBinding;

public class SnmpVarBind {

    private final VariableBinding binding;

    public SnmpVarBind(VariableBinding binding) {
        this.binding = binding;
    }

    public SnmpOID getObjectID() {
        return new SnmpOID(binding.getOid().toDottedString());
    }

    public SnmpVar getVariable() {
        return SnmpVar.of(binding.getVariable());
    }
}
