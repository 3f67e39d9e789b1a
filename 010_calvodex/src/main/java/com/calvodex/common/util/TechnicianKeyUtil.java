package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The API keys of technicians (TechnicianKeyDefinition: a key per login, with its validity). */
public class TechnicianKeyUtil {

    private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

    public static TechnicianKeyUtil getInstance() {
        return INSTANCE;
    }

    public DataObject getTechnicianKeyInfo(Long loginId) throws Exception {
        return DBUtilities.getInstance().getRows("TechnicianKeyDefinition", new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, 0));
    }

    /** A new key: random hex in groups of 8-4-4-4-12 joined by the separator, upper case. */
    public String generateTechAPIKey(String userName, String separator) {
        byte[] random = new byte[16];
        new java.security.SecureRandom().nextBytes(random);
        String hex = java.util.HexFormat.of().withUpperCase().formatHex(random);
        return String.join(separator, hex.substring(0, 8), hex.substring(8, 12), hex.substring(12, 16), hex.substring(16, 20), hex.substring(20));
    }

    /** The form a key is kept in: its SHA-256 digest in hex, which a presented key's digest is compared with. */
    public String getEncryptedTechKey(String key) throws Exception {
        return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(key.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** Keeps the login's key (its kept form) and its validity (the expiry time; -1, for ever, without one). */
    public void addTechnicianKeyInfo(String key, String expiryTime, Long loginId) throws Exception {
        DataObject keyDO = new com.adventnet.persistence.WritableDataObject();
        com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("TechnicianKeyDefinition");
        row.set("LOGIN_ID", loginId);
        row.set("TECHNICIANKEY", getEncryptedTechKey(key));
        row.set("VALIDITY", expiryTime == null || expiryTime.isEmpty() ? -1L : Long.valueOf(expiryTime));
        keyDO.addRow(row);
        com.adventnet.persistence.DataAccess.add(keyDO);
    }

    /** Keeps the login's key as above with its status (e.g. Active) and creation time; the key's row as added. */
    public DataObject addTechnicianKeyInfo(String key, String expiryTime, Long loginId, String status) throws Exception {
        addTechnicianKeyInfo(key, expiryTime, loginId);
        DataObject keyDO = getTechnicianKeyInfo(loginId);
        com.adventnet.persistence.Row row = keyDO.getFirstRow("TechnicianKeyDefinition");
        row.set("STATUS", status);
        row.set("CREATEDTIME", System.currentTimeMillis());
        keyDO.updateRow(row);
        return com.adventnet.persistence.DataAccess.update(keyDO);
    }

    /** Sets the values (by column) on the login's key row and keeps them. */
    public void updateTechnicianKeyInfo(java.util.Hashtable values, DataObject keyDO) throws Exception {
        com.adventnet.persistence.Row row = keyDO.getFirstRow("TechnicianKeyDefinition");
        for (Object o : values.entrySet()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) o;
            row.set((String) entry.getKey(), entry.getValue());
        }
        keyDO.updateRow(row);
        com.adventnet.persistence.DataAccess.update(keyDO);
    }

    /** Whether technicians may make their own API keys (TechnicianKey/ALLOW_KEY_GENERATION); off unless set. */
    public boolean isApiKeyGenAllowed() throws Exception {
        return Boolean.parseBoolean(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_KEY_GENERATION", "TechnicianKey"));
    }
}
