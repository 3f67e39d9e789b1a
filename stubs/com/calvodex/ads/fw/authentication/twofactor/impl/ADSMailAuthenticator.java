/*
 * Stand-in for the two-factor framework's e-mail authenticator (a sign-in service, not rebuilt), the base of the
 * product's own: a code mailed to the user is made here and kept, by login, domain and mode, for the framework's
 * check. The framework that would call an authenticator is not here.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class ADSMailAuthenticator {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();

    /** A new six-digit code. */
    protected static String generateVerificationCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /** Keeps the code sent to the user of the login and domain for the mode (the second value is the framework's extra data). */
    protected void putKey(String loginName, String domainName, String key, String value, String modeName) {
        KEYS.put(loginName + "\\" + domainName + "\\" + modeName, key);
    }

    public abstract JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception;

    public abstract JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String mailId);
}
