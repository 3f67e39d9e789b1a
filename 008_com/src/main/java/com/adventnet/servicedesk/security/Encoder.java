package com.adventnet.servicedesk.security;

import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * The stored form of the passwords that the product keeps to reach other servers (the credentials' DOMAINPASSWORD):
 * reversible, through the platform's encryption of stored secrets.
 */
public class Encoder {

    /** The stored form of a password. */
    public static String convertToNewBase(String password) throws Exception {
        return password == null ? null : CryptoUtil.encrypt(password);
    }

    /** The password that a stored DOMAINPASSWORD holds. */
    public static String convertFromBase(String stored) throws Exception {
        return stored == null ? null : CryptoUtil.decrypt(stored);
    }
}
