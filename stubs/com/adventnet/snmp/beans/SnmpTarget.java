/*
 * Stand-in for the SNMP library's bean (com.adventnet.snmp.beans.SnmpTarget): one agent (host, port,
 * communities, timeout) and the object ids to ask it for. The requests are sent by snmp4j (SNMPv1
 * over UDP); each call leaves an error code (0 for none) and text for getErrorCode/getErrorString.
 * The object ids are numeric, so loadMibs only checks that the MIB file is there.
 */
package com.adventnet.snmp.beans;

import java.io.File;
import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTarget {

    private String targetHost = "localhost";
    private int targetPort = 161;
    private String community = "public";
    private String writeCommunity = "private";
    private int timeoutSeconds = 5;
    private String[] objectIds = new String[0];
    private int errorCode;
    private String errorString = "";

    public void loadMibs(String mibFile) throws IOException {
        if (mibFile == null || !new File(mibFile).exists()) {
            throw new IOException("MIB file not found: " + mibFile);
        }
    }

    public void setTargetHost(String host) {
        this.targetHost = host;
    }

    public void setTargetPort(int port) {
        this.targetPort = port;
    }

    /** Seconds to wait for an answer. */
    public void setTimeout(int seconds) {
        this.timeoutSeconds = seconds;
    }

    public void setWriteCommunity(String writeCommunity) {
        this.writeCommunity = writeCommunity;
    }

    public void setObjectID(String oid) {
        this.objectIds = new String[]{oid};
    }

    public void setObjectIDList(String[] oids) {
        this.objectIds = oids.clone();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    /** The value of the (first) object id, or null with the error set. */
    public String snmpGet() {
        PDU response = send(PDU.GET, community, bindings(objectIds, null));
        return response == null || response.size() == 0 ? null : response.get(0).getVariable().toString();
    }

    /** Sets the (first) object id to the text, with the write community; the value set, or null. */
    public String snmpSet(String value) {
        PDU response = send(PDU.SET, writeCommunity, bindings(objectIds, new OctetString(value)));
        return response == null || response.size() == 0 ? null : response.get(0).getVariable().toString();
    }

    /**
     * Walks the object ids side by side (GETNEXT on the whole list): each answer is one row, a value
     * for each id, until the first id leaves its subtree. Null when the first request fails.
     */
    public String[][] snmpGetAllList() {
        OID[] roots = new OID[objectIds.length];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = new OID(objectIds[i]);
        }
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        OID[] current = roots.clone();
        while (true) {
            VariableBinding[] vbs = new VariableBinding[current.length];
            for (int i = 0; i < current.length; i++) {
                vbs[i] = new VariableBinding(current[i]);
            }
            PDU response = send(PDU.GETNEXT, community, vbs);
            if (response == null) {
                if (!rows.isEmpty() && errorCode == SnmpConstants.SNMP_ERROR_NO_SUCH_NAME) {
                    errorCode = 0;
                    errorString = "";
                }
                return rows.isEmpty() ? null : rows.toArray(new String[0][]);
            }
            VariableBinding first = response.get(0);
            if (first.getVariable().isException() || !first.getOid().startsWith(roots[0])) {
                return rows.toArray(new String[0][]);
            }
            String[] row = new String[response.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = response.get(i).getVariable().toString();
                current[i] = response.get(i).getOid();
            }
            rows.add(row);
        }
    }

    private static VariableBinding[] bindings(String[] oids, Variable value) {
        VariableBinding[] vbs = new VariableBinding[oids.length];
        for (int i = 0; i < oids.length; i++) {
            vbs[i] = new VariableBinding(new OID(oids[i]), value == null ? Null.instance : value);
        }
        return vbs;
    }

    /** The answer, or null with errorCode/errorString set (-1 for no answer or a transport failure). */
    private PDU send(int type, String communityName, VariableBinding[] vbs) {
        errorCode = 0;
        errorString = "";
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.listen();
            CommunityTarget<UdpAddress> target = new CommunityTarget<>();
            target.setCommunity(new OctetString(communityName));
            target.setAddress(new UdpAddress(targetHost + "/" + targetPort));
            target.setVersion(SnmpConstants.version1);
            target.setTimeout(timeoutSeconds * 1000L);
            target.setRetries(0);
            PDU pdu = new PDUv1();
            pdu.setType(type);
            for (VariableBinding vb : vbs) {
                pdu.add(vb);
            }
            ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
            PDU response = event == null ? null : event.getResponse();
            if (response == null) {
                errorCode = -1;
                errorString = "Request timed out to " + targetHost + ":" + targetPort;
                return null;
            }
            if (response.getErrorStatus() != 0) {
                errorCode = response.getErrorStatus();
                errorString = response.getErrorStatusText();
                return null;
            }
            return response;
        } catch (IOException e) {
            errorCode = -1;
            errorString = e.getMessage();
            return null;
        }
    }
}
