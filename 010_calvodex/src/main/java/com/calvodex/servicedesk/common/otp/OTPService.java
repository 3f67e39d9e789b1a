/*
 * Shared one-time-code logic for the email and SMS senders. generate draws a six-character code
 * and stores "code:recipient:expiryMillis" in the "APP_OTP_LIST" LRU cache, keyed by a SHA-512
 * digest of the code and the current time. It returns that digest, and each sendOTP implementation
 * builds its message with getMessage. validate later takes the digest and the user's entry and
 * checks them against the stored code and the expiry.
 */
package com.calvodex.servicedesk.common.otp;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.NonLoginAPIUtil;
import com.zoho.security.util.HashUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public interface OTPService {

    int OTP_LENGTH = 6;

    /**
     * Lifetime of a code, in minutes.
     */
    int OTP_EXPIRY_TIME_LIMIT = 5;

    String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    String NUMBERS = "0123456789";

    default String generate(String recipientAddress, String chars) throws Exception {
        String otp = generateOTP(chars);
        // Hashing the timestamp along with the code gives two identical codes different cache
        // keys.
        String digest = HashUtil.SHA512(otp + ":" + System.currentTimeMillis());
        long expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(OTP_EXPIRY_TIME_LIMIT);
        CacheUtil.addToLRUCache("APP_OTP_LIST", digest, otp + ":" + recipientAddress + ":" + expiryTime, null);
        return digest;
    }

    String sendOTP(String recipientAddress, String notificationType) throws Exception;

    default boolean validate(String digest, String otp) throws Exception {
        if (StringUtils.isEmpty(digest) || StringUtils.isEmpty(otp)) {
            return false;
        }
        String cacheString = String.valueOf(CacheUtil.getFromLRUCache("APP_OTP_LIST", digest));
        String params[] = cacheString.split(":");
        // A missing or evicted digest makes String.valueOf return "null", which splits into one
        // part and is rejected here.
        if (params.length != 3) {
            return false;
        }
        boolean isValidOTP = false;
        String storedOtp = params[0];
        // MessageDigest.isEqual compares the full arrays. A matching entry is removed whether or
        // not it has expired, while a wrong code leaves it in place.
        if (storedOtp != null && MessageDigest.isEqual(storedOtp.getBytes(), otp.getBytes())) {
            Long expiryTime = Long.parseLong(params[2]);
            if (expiryTime > System.currentTimeMillis()) {
                isValidOTP = true;
            }
            CacheUtil.removeFromLRUCache("APP_OTP_LIST", digest);
        }
        return isValidOTP;
    }

    default String generateOTP(String chars) {
        SecureRandom random = new SecureRandom();
        StringBuilder otp = new StringBuilder();
        // Each of the six characters is drawn from chars by SecureRandom, so a digits-only set
        // gives 10^6 possible codes.
        for (int i = 0; i < 6; i++) {
            otp.append(chars.charAt(random.nextInt(chars.length())));
        }
        return otp.toString();
    }

    default JSONObject getMessage(String otp, String notificationType) throws Exception {
        String productName = SDDataManager.getInstance().getProductName();

        JSONObject notificationContentObj = NonLoginAPIUtil.getNotificationContent(notificationType);
        String content = notificationContentObj.getString("content");
        // The template's "$OTP" and "$ProductName" placeholders are replaced by the code and the
        // product name.
        content = StringUtils.replace(content, "$OTP", otp);
        content = StringUtils.replace(content, "$ProductName", productName);
        String subject = notificationContentObj.getString("subject");
        return new JSONObject().put("subject", subject).put("content", content);
    }

}
