/*
 * Stand-in for the maker's AES utility (com.zoho.framework.utils.crypto.EnDecryptAESImpl):
 * encryption of short texts that travel in URLs. The AES key is derived (PBKDF2 with HMAC-SHA256,
 * the iterations and key length given) from the key of CryptoUtil and a random salt; the result
 * is URL-safe Base64 of salt, IV and AES-GCM cipher text.
 */
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EnDecryptAESImpl {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int iterations;
    private final int keyLength;

    protected EnDecryptAESImpl(int iterations, int keyLength) {
        this.iterations = iterations;
        this.keyLength = keyLength;
    }

    public String encrypt(String plainText) {
        try {
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length];
            System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
            System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, SALT_LENGTH + IV_LENGTH, encrypted.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /** The plain text, or an IllegalArgumentException for a text that this key did not encrypt. */
    public String decrypt(String cipherText) {
        try {
            return decrypt(cipherText, Base64.getEncoder().encodeToString(CryptoUtil.keyBytes()).toCharArray());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("The key cannot be read", e);
        }
    }

    /** The plain text of a text encrypted under a key derived from the password given instead of CryptoUtil's. */
    public String decrypt(String cipherText, char[] password) {
        try {
            byte[] in = Base64.getUrlDecoder().decode(cipherText);
            byte[] salt = java.util.Arrays.copyOf(in, SALT_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(salt, password), new GCMParameterSpec(128, in, SALT_LENGTH, IV_LENGTH));
            int offset = SALT_LENGTH + IV_LENGTH;
            return new String(cipher.doFinal(in, offset, in.length - offset), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a valid encrypted text", e);
        }
    }

    private SecretKeySpec key(byte[] salt) throws Exception {
        return key(salt, Base64.getEncoder().encodeToString(CryptoUtil.keyBytes()).toCharArray());
    }

    private SecretKeySpec key(byte[] salt, char[] password) throws Exception {
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, iterations, keyLength)).getEncoded();
        return new SecretKeySpec(derived, "AES");
    }
}
