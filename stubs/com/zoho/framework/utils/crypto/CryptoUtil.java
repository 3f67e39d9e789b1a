/*
 * Stand-in for the maker's crypto utility (com.zoho.framework.utils.crypto.CryptoUtil): reversible
 * encryption of stored secrets, AES-GCM from the JDK. The key is the system property
 * servicedesk.crypto.key (Base64 of 16, 24 or 32 bytes), else a key made once and kept in the file
 * named by servicedesk.crypto.keyfile (default ./data/crypto.key).
 */
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKeySpec key;
    private static EnDecryptAESImpl enDecryptInstance;

    /** Base64 of the random IV followed by the cipher text; a key or cipher that fails is an IllegalStateException. */
    public static String encrypt(String plainText) {
        try {
            return encrypt(plainText, getKey());
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Encrypted with a key named (AES from the SHA-256 of its name) rather than this server's key, so that another
     * server that knows the name can read it (the migration's copy of the server's keystore password).
     */
    public static String encrypt(String plainText, String keyName) {
        try {
            return encrypt(plainText, new SecretKeySpec(java.security.MessageDigest.getInstance("SHA-256").digest(keyName.getBytes(StandardCharsets.UTF_8)), "AES"));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encrypt(String plainText, SecretKeySpec key) {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] encrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String encrypted) throws Exception {
        byte[] in = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * The implementation of encryption that the platform is told to use. This stand-in's own
     * cipher (above) is already AES with a 256-bit key, so the stored secrets stay readable and the
     * instance is only kept.
     */
    public static void setEnDecryptInstance(EnDecryptAESImpl instance) {
        enDecryptInstance = instance;
    }

    /** The key's bytes, for EnDecryptAESImpl's derived keys. */
    static byte[] keyBytes() throws Exception {
        return getKey().getEncoded();
    }

    private static synchronized SecretKeySpec getKey() throws Exception {
        if (key == null) {
            String configured = System.getProperty("servicedesk.crypto.key");
            byte[] bytes;
            if (configured != null) {
                bytes = Base64.getDecoder().decode(configured);
            } else {
                Path file = Paths.get(System.getProperty("servicedesk.crypto.keyfile", "./data/crypto.key"));
                if (Files.exists(file)) {
                    bytes = Base64.getDecoder().decode(Files.readString(file).trim());
                } else {
                    bytes = new byte[32];
                    RANDOM.nextBytes(bytes);
                    if (file.getParent() != null) {
                        Files.createDirectories(file.getParent());
                    }
                    Files.writeString(file, Base64.getEncoder().encodeToString(bytes));
                }
            }
            key = new SecretKeySpec(bytes, "AES");
        }
        return key;
    }
}
