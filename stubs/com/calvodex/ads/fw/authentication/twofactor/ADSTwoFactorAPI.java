/*
 * Stand-in for the two-factor sign-in framework's web calls (a sign-in service, not rebuilt): users sign in with one
 * factor (the sign-in stand-in), so no second factor can be configured, enrolled, sent or verified here. Each call but
 * the session's end answers so (403, "eSTATUS") and names no page to go on to.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One shared instance serves every call, and each refusal goes through refuse, which sets 403,
 * labels the body text/plain, writes one JSON object and turns a failure to write into an
 * IllegalStateException; sessionInvalidate, by asking getSession(false), ends a session only when
 * one already exists and never creates one.
 */
public class ADSTwoFactorAPI {

    private static final ADSTwoFactorAPI INSTANCE = new ADSTwoFactorAPI();

    public static ADSTwoFactorAPI getInstance() {
        return INSTANCE;
    }

    private String refuse(HttpServletResponse response) {
        try {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setContentType("text/plain");
            response.getWriter().write(new JSONObject().put("eSTATUS", "Two-factor authentication is not available").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** Ends the user's session. */
    public String sessionInvalidate(HttpServletRequest request, HttpServletResponse response) {
        if (request.getSession(false) != null) {
            request.getSession(false).invalidate();
        }
        return null;
    }

    public String unspecified(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String getEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String sendSecretCode(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String verifySecretCode(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String getTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String getUserEnrollmentConfig(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String deleteEnrolledUsers(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String saveTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, Object auditHandler) {
        return refuse(response);
    }

    public String enableDisableTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String getSelfEnrollmentConfiguration(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String getSelfEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String verifySelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String sendSelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String getUserTrustedBrowsers(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String deleteUserTrustedBrowser(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String getBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String generateBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }

    public String exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
        return refuse(response);
    }
}
