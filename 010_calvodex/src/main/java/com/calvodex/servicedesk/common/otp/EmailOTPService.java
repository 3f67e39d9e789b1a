/*
 * Sends a six-character alphanumeric one-time code by email. generate stores the code in the
 * shared OTP cache under a digest, and the code is read back from that entry to fill the message
 * template. The digest is returned for later validation only when the mail layer yields a message
 * id.
 */
package com.calvodex.servicedesk.common.otp;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;

import org.json.JSONObject;

public class EmailOTPService implements OTPService{

    private static EmailOTPService instance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static EmailOTPService getInstance() throws Exception {
        if (instance == null) {
            instance = new EmailOTPService();
        }
        return instance;
    }

    @Override
    public String sendOTP(String recipientAddress, String notificationType) throws Exception {
        // A null type falls back to the "Common_OTP" template.
        notificationType = notificationType != null ? notificationType : "Common_OTP";
        String digest = generate(recipientAddress, CHARACTERS + NUMBERS);
        // The cache value has the form "code:recipient:expiry", so the part before the first colon
        // is the code.
        String value = String.valueOf(CacheUtil.getFromLRUCache("APP_OTP_LIST", digest));
        JSONObject resultJSON = getMessage(value.split(":")[0], notificationType);
        String messageId = NotificationFactory.getInstance().sendMailNotification(recipientAddress, resultJSON.getString("subject"), resultJSON.getString("content"), null, "text/html");
        if (messageId != null) {
            return digest;
        } else {
            return null ;
        }

    }
}
