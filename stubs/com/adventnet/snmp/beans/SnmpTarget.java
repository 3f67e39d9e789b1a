/*
 * Stand-in for the SNMP library's bean (com.adventnet.snmp.beans.SnmpTarget): one agent (host, port,
 * communities, timeout) and the object ids to ask it for. The requests are sent by snmp4j (SNMPv1
 * over UDP); each call leaves an error code (0 for none) and text for getErrorCode/getErrorString.
 * The object ids are numeric, so loadMibs only checks that the MIB file is there.
 * Version 3 (setSnmpVersion(3), the principal and its protocols) goes through snmp4j's USM;
 * version 1 (SNMPv2c) and 0 (SNMPv1, the default) through the community.
 */
package com.adventnet.snmp.beans;

import java.io.File;
import java.io.IOException;

import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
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
    private int version;
    private int retries;
    private String principal;
    private int authProtocol;
    private String authPassword;
    private int privProtocol;
    private String privPassword;
    private String contextName;
    private boolean attemptPartial;
    private static final SnmpEngineTable ENGINES = new SnmpEngineTable();
    private static final USMUserTable USERS = new USMUserTable();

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

    public void setCommunity(String community) {
        this.community = community;
    }

    /** 0: SNMPv1, 1: SNMPv2c, 3: SNMPv3. */
    public void setSnmpVersion(int version) {
        this.version = version;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    /** 21: MD5, 22: SHA. */
    public void setAuthProtocol(int authProtocol) {
        this.authProtocol = authProtocol;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    /** 50: DES, 49: AES-128, 48: AES-192, 47: AES-256. */
    public void setPrivProtocol(int privProtocol) {
        this.privProtocol = privProtocol;
    }

    public void setPrivPassword(String privPassword) {
        this.privPassword = privPassword;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public int getSnmpVersion() {
        return version;
    }

    public String getPrincipal() {
        return principal;
    }

    /** Whether a get of several ids that one of them fails asks for the others one by one. */
    public void setAttemptPartial(boolean attemptPartial) {
        this.attemptPartial = attemptPartial;
    }

    public SnmpEngineTable getSnmpEngineTable() {
        return ENGINES;
    }

    public USMUserTable getUSMTable() {
        return USERS;
    }

    /**
     * Enters the agent's engine id (asked of the agent the first time) and the principal's user at
     * that engine. 0 when done, -1 when the agent gives no engine id, -3 when the user is already there
     * with other protocols or passwords. (The requests hand the user to snmp4j's USM themselves.)
     */
    public int create_v3_tables() {
        SnmpEngineEntry engine = ENGINES.getEntry(targetHost, targetPort);
        if (engine == null) {
            byte[] id = discoverEngineID();
            if (id == null) {
                return -1;
            }
            engine = new SnmpEngineEntry(targetHost, targetPort, id);
            ENGINES.addEntry(engine);
        }
        byte[] name = principal == null ? new byte[0] : principal.getBytes();
        USMUserEntry user = USERS.getEntry(name, engine.getEngineID());
        if (user == null) {
            USERS.addEntry(new USMUserEntry(name, engine.getEngineID(), authProtocol, authPassword, privProtocol, privPassword));
            return 0;
        }
        return user.hasKeys(authProtocol, authPassword, privProtocol, privPassword) ? 0 : -3;
    }

    private byte[] discoverEngineID() {
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.listen();
            return snmp.discoverAuthoritativeEngineID(new UdpAddress(targetHost + "/" + targetPort), timeoutSeconds * 1000L);
        } catch (IOException e) {
            errorCode = -1;
            errorString = e.getMessage();
            return null;
        }
    }

    /** Whether the id lies under the root. */
    public static boolean isInSubTree(SnmpOID root, SnmpOID oid) {
        return oid != null && (oid.toString() + ".").startsWith(root.toString() + ".");
    }

    /** The (first) object id, which snmpGetNext moves on. */
    public SnmpOID getSnmpOID() {
        return objectIds.length == 0 ? null : new SnmpOID(objectIds[0]);
    }

    public SnmpOID[] getSnmpOIDList() {
        SnmpOID[] oids = new SnmpOID[objectIds.length];
        for (int i = 0; i < oids.length; i++) {
            oids[i] = new SnmpOID(objectIds[i]);
        }
        return oids;
    }

    /** The value of the id, or null with the error set. */
    public SnmpVar snmpGet(SnmpOID oid) {
        SnmpVar[] values = snmpGetList(new SnmpOID[]{oid});
        return values == null ? null : values[0];
    }

    /**
     * The values of the ids, or null with the error set. With attempt partial, a failed get of several
     * ids asks for each alone, and those that fail again are null.
     */
    public SnmpVar[] snmpGetList(SnmpOID[] oids) {
        String[] ids = new String[oids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = oids[i].toString();
        }
        PDU response = send(PDU.GET, community, bindings(ids, null));
        SnmpVar[] values = new SnmpVar[ids.length];
        if (response == null) {
            if (!attemptPartial || ids.length < 2 || errorCode == -1) {
                return null;
            }
            boolean any = false;
            for (int i = 0; i < ids.length; i++) {
                values[i] = snmpGet(oids[i]);
                any |= values[i] != null;
            }
            return any ? values : null;
        }
        for (int i = 0; i < values.length && i < response.size(); i++) {
            Variable value = response.get(i).getVariable();
            values[i] = value.isException() ? null : SnmpVar.of(value);
        }
        return values;
    }

    /** The value after the (first) object id, which moves on to the id answered; null with the error set. */
    public String snmpGetNext() {
        PDU response = send(PDU.GETNEXT, community, bindings(new String[]{objectIds[0]}, null));
        if (response == null || response.size() == 0 || response.get(0).getVariable().isException()) {
            return null;
        }
        objectIds = new String[]{response.get(0).getOid().toDottedString()};
        return response.get(0).getVariable().toString();
    }

    public void setSnmpOID(SnmpOID oid) {
        setObjectID(oid.toString());
    }

    public void setSnmpOIDList(SnmpOID[] oids) {
        objectIds = new String[oids.length];
        for (int i = 0; i < oids.length; i++) {
            objectIds[i] = oids[i].toString();
        }
    }

    /** The (first) object id's binding, or null with the error set. */
    public SnmpVarBind snmpGetVariableBinding() {
        PDU response = send(PDU.GET, community, bindings(objectIds, null));
        if (response == null || response.size() == 0 || response.get(0).getVariable().isException()) {
            return null;
        }
        return new SnmpVarBind(response.get(0));
    }

    /** As snmpGetAllList, with the bindings. */
    public SnmpVarBind[][] snmpGetAllVariableBindings() {
        java.util.List<VariableBinding[]> rows = walk();
        if (rows == null) {
            return null;
        }
        SnmpVarBind[][] result = new SnmpVarBind[rows.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new SnmpVarBind[rows.get(i).length];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = new SnmpVarBind(rows.get(i)[j]);
            }
        }
        return result;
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
        java.util.List<VariableBinding[]> rows = walk();
        if (rows == null) {
            return null;
        }
        String[][] result = new String[rows.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new String[rows.get(i).length];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = rows.get(i)[j].getVariable().toString();
            }
        }
        return result;
    }

    private java.util.List<VariableBinding[]> walk() {
        OID[] roots = new OID[objectIds.length];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = new OID(objectIds[i]);
        }
        java.util.List<VariableBinding[]> rows = new java.util.ArrayList<>();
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
                return rows.isEmpty() ? null : rows;
            }
            VariableBinding first = response.get(0);
            if (first.getVariable().isException() || !first.getOid().startsWith(roots[0])) {
                return rows;
            }
            VariableBinding[] row = new VariableBinding[response.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = response.get(i);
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
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        try (Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping())) {
            snmp.listen();
            AbstractTarget<UdpAddress> target;
            PDU pdu;
            if (version == 3) {
                OID auth = authPassword == null ? null : authProtocol == 21 ? AuthMD5.ID : AuthSHA.ID;
                OID priv = privPassword == null ? null : privProtocol == 50 ? PrivDES.ID
                        : privProtocol == 48 ? PrivAES192.ID : privProtocol == 47 ? PrivAES256.ID : PrivAES128.ID;
                usm.addUser(new OctetString(principal), new UsmUser(new OctetString(principal), auth,
                        auth == null ? null : new OctetString(authPassword), priv, priv == null ? null : new OctetString(privPassword)));
                UserTarget<UdpAddress> userTarget = new UserTarget<>();
                userTarget.setSecurityName(new OctetString(principal));
                userTarget.setSecurityLevel((priv != null ? SecurityLevel.authPriv : auth != null ? SecurityLevel.authNoPriv : SecurityLevel.noAuthNoPriv).getSnmpValue());
                userTarget.setVersion(SnmpConstants.version3);
                target = userTarget;
                ScopedPDU scoped = new ScopedPDU();
                if (contextName != null) {
                    scoped.setContextName(new OctetString(contextName));
                }
                pdu = scoped;
            } else {
                CommunityTarget<UdpAddress> communityTarget = new CommunityTarget<>();
                communityTarget.setCommunity(new OctetString(communityName));
                communityTarget.setVersion(version == 1 ? SnmpConstants.version2c : SnmpConstants.version1);
                target = communityTarget;
                pdu = version == 1 ? new PDU() : new PDUv1();
            }
            target.setAddress(new UdpAddress(targetHost + "/" + targetPort));
            target.setTimeout(timeoutSeconds * 1000L);
            target.setRetries(retries);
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
