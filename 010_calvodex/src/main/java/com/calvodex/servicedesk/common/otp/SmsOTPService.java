/*
 * Sends a digits-only one-time code by SMS. It follows the same path as the email sender:
 * generate, a cache read-back, then getMessage. The digest is returned only when the SMS layer
 * gives a non-null result.
 */
package com.calvodex.servicedesk.common.otp;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;

import org.json.JSONObject;

public class SmsOTPService implements OTPService{

    private static SmsOTPService instance = null;

    public static SmsOTPService getInstance() throws Exception {
        if (instance == null) {
            instance = new SmsOTPService();
        }
        return instance;
    }

    @Override
    public String sendOTP(String recipientAddress, String notificationType) throws Exception {

        // Unlike the email sender, this one passes notificationType on without a default.
        String digest = generate(recipientAddress, NUMBERS);
        String value = String.valueOf(CacheUtil.getFromLRUCache("APP_OTP_LIST", digest));
        JSONObject resultJSON = getMessage(value.split(":")[0], notificationType);

        String sms = NotificationFactory.getInstance().sendSMSNotification(null, null, recipientAddress, resultJSON.getString("subject"), resultJSON.getString("content"), null);
        if (sms != null) {
            return digest;
        }else {
            return null;
        }

    }
}
