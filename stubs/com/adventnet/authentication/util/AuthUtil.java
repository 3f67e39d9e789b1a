/*
 * Stand-in for the maker's sign-in service (com.adventnet.authentication.util.AuthUtil): the
 * credential of the thread's signed-in user, and password hashing (bcrypt through jbcrypt).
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
}
