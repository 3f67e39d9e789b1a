/*
 * Stand-in for the maker's sign-in service (com.adventnet.authentication.util.AuthUtil): the
 * credential of the thread's signed-in user, password hashing (bcrypt through jbcrypt), the ids of the
 * service and profiles by name and a login's change of password (the Aaa tables).
 * The sign-in service itself is not rebuilt.
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.servlet.http.HttpServletRequest;

import org.mindrot.jbcrypt.BCrypt;

public class AuthUtil {

    private static final ThreadLocal<Credential> USER_CREDENTIAL = new ThreadLocal<>();

    /** The credential of the user that the current thread serves, or null when none signed in. */
    public static Credential getUserCredential() {
        return USER_CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        USER_CREDENTIAL.set(credential);
    }

    /** Whether the request's signed-in user (the thread's credential) holds the role. */
    public static boolean isUserPermitted(HttpServletRequest request, String role) {
        Credential credential = getUserCredential();
        return credential != null && credential.getRoles().contains(role);
    }

    /** The credential that a filled WritableCredential stands for, as the thread's credential takes it. */
    public static Credential transform(WritableCredential wcr) {
        return wcr;
    }

    /** Hashes the password with the salt: "bcrypt" takes a bcrypt salt, any other name is a digest of salt and password. */
    public static String getEncryptedPassword(String password, String salt, String algorithm) throws Exception {
        if ("bcrypt".equalsIgnoreCase(algorithm)) {
            return BCrypt.hashpw(password, salt);
        }
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        return HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
    }
    /** The id of the service (AaaService) of that name; null for none. */
    public static Long getServiceId(String serviceName) throws Exception {
        return idOf("AaaService", "SERVICE_ID", serviceName);
    }

    /** The id of the account profile (AaaAccountProfile) of that name; null for none. */
    public static Long getAccountProfileId(String profileName) throws Exception {
        return idOf("AaaAccountProfile", "ACCOUNTPROFILE_ID", profileName);
    }

    /** The id of the password profile (AaaPasswordProfile) of that name; null for none. */
    public static Long getPasswordProfileId(String profileName) throws Exception {
        return idOf("AaaPasswordProfile", "PASSWDPROFILE_ID", profileName);
    }

    /** The user (AaaLogin.USER_ID) of the login of that name and domain (any domain when none is given); null for none. */
    public static Long getUserId(String loginName, String domainName) throws Exception {
        com.adventnet.ds.query.Criteria ofLogin = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaLogin", "NAME"), loginName, 0);
        if (domainName != null && !"-".equals(domainName) && !domainName.isEmpty()) {
            ofLogin = ofLogin.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
        }
        com.adventnet.persistence.DataObject found = com.adventnet.persistence.DataAccess.get("AaaLogin", ofLogin);
        return found.containsTable("AaaLogin") ? (Long) found.getFirstRow("AaaLogin").get("USER_ID") : null;
    }

    private static Long idOf(String table, String idColumn, String name) throws Exception {
        com.adventnet.persistence.DataObject found = com.adventnet.persistence.DataAccess.get(table, new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(table, "NAME"), name, 0));
        return found.containsTable(table) ? (Long) found.getFirstRow(table).get(idColumn) : null;
    }

    /**
     * Gives the login (of that name and domain; the service is the one sign-in service there is) a new password, hashed
     * with bcrypt, in place of its old ones; the old password is not asked for.
     */
    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception {
        com.adventnet.ds.query.Criteria ofLogin = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaLogin", "NAME"), loginName, 0);
        if (domainName != null && !"-".equals(domainName) && !domainName.isEmpty()) {
            ofLogin = ofLogin.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
        }
        com.adventnet.persistence.DataObject login = com.adventnet.persistence.DataAccess.get("AaaLogin", ofLogin);
        if (!login.containsTable("AaaLogin")) {
            throw new IllegalArgumentException("No login " + loginName);
        }
        com.adventnet.persistence.DataObject account = com.adventnet.persistence.DataAccess.get("AaaAccount", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaAccount", "LOGIN_ID"), login.getFirstRow("AaaLogin").get("LOGIN_ID"), 0));
        Object accountId = account.getFirstRow("AaaAccount").get("ACCOUNT_ID");
        com.adventnet.persistence.DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaAccPassword", "ACCOUNT_ID"), accountId, 0));
        String salt = BCrypt.gensalt(12);
        com.adventnet.persistence.DataObject password = new com.adventnet.persistence.WritableDataObject();
        com.adventnet.persistence.Row passwordRow = new com.adventnet.persistence.Row("AaaPassword");
        passwordRow.set("PASSWORD", getEncryptedPassword(newPassword, salt, "bcrypt"));
        passwordRow.set("SALT", salt);
        passwordRow.set("ALGORITHM", "bcrypt");
        passwordRow.set("CREATEDTIME", System.currentTimeMillis());
        password.addRow(passwordRow);
        password = com.adventnet.persistence.DataAccess.add(password);
        passwordRow = password.getFirstRow("AaaPassword");
        com.adventnet.persistence.DataObject linked = new com.adventnet.persistence.WritableDataObject();
        com.adventnet.persistence.Row link = new com.adventnet.persistence.Row("AaaAccPassword");
        link.set("ACCOUNT_ID", accountId);
        link.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
        linked.addRow(link);
        com.adventnet.persistence.DataAccess.add(linked);
    }
}
