/*
 * Stand-in for the SNMP library's error texts (com.adventnet.snmp.beans.ErrorMessages): the stand-in
 * SnmpTarget sets an agent's own error status (snmp4j's texts) or -1 for no answer.
 */
package com.adventnet.snmp.beans;

import org.snmp4j.mp.SnmpConstants;

public class ErrorMessages {

    public static String getErrorString(int errorCode) {
        if (errorCode == -1) {
            return "No answer from the agent";
        }
        return errorCode >= 0 && errorCode < SnmpConstants.SNMP_ERROR_MESSAGES.length
                ? SnmpConstants.SNMP_ERROR_MESSAGES[errorCode] : "Unknown error " + errorCode;
    }
}
