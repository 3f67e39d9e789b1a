package com.calvodex.servicedesk.security;

/**
 * The service desk's checks on the names and paths that users give, the decryption of what pages send encrypted to
 * the server's RSA key (its public key, X.509, in conf/rsa.pub), and the encryption of a link's parameters. The server's keys are kept in its conf folder
 * (rsa.key, rsa.pub, param.key), made on first use.
 */
public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The name without what could lead a path out of its folder: the separators "/" and "\", the
     * parent step ".." and NUL, so "../../conf/a.xml" becomes "confa.xml". Null stays null.
     */
    public String removeDirectoryTraversalChars(String name) {
        if (name == null) {
            return null;
        }
        String cleaned = name.replace("\0", "").replace("/", "").replace("\\", "");
        while (cleaned.contains("..")) {
            cleaned = cleaned.replace("..", "");
        }
        return cleaned;
    }

    /** Text without the characters that a shell reads as more than a word (; & | ` $ < > quotes, brackets, line ends). Null stays null. */
    public String removeOSCommandInjectionChars(String value) {
        return value == null ? null : value.replaceAll("[;&|`$<>'\"(){}\\[\\]\\\\!\\r\\n]", "");
    }

    /** The throttled URLs' settings: each URL pattern (URLPatterns) and the URLs that went past their limit (ThrottleExceededURLS), cached until they change. */
    public com.adventnet.persistence.DataObject getThrottleURLConfigs() throws Exception {
        com.adventnet.persistence.DataObject configs = (com.adventnet.persistence.DataObject) com.adventnet.servicedesk.util.CacheUtil.getFromCache("THROTTLE_URL_CONFIGS");
        if (configs == null) {
            configs = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getRows("URLPatterns", null);
            configs.merge(com.adventnet.servicedesk.utils.DBUtilities.getInstance().getRows("ThrottleExceededURLS", null));
            com.adventnet.servicedesk.util.CacheUtil.addToCache("THROTTLE_URL_CONFIGS", configs, java.util.Arrays.asList("URLPatterns", "ThrottleExceededURLS"));
        }
        return configs;
    }

    /** Host text without what would make it more than a host: a scheme, user, path, port or query. */
    public String removeURLCharacters(String host) {
        if (host == null) {
            return null;
        }
        String cleaned = host.replaceFirst("^[a-zA-Z]+://", "");
        cleaned = cleaned.substring(cleaned.lastIndexOf('@') + 1);
        return cleaned.replaceAll("[/\\\\?#:\\s].*$", "");
    }

    /** The text that a page encrypted (Base64, RSA with PKCS#1 padding) with the server's public key. */
    public String decryptDataWithRSA(String encrypted) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, rsaKeys().getPrivate());
        return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted)), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The text that a page encrypted with AES (CBC, PKCS#5 padding; Base64) under a key of its own, which it sent
     * encrypted to the server's public key (as decryptDataWithRSA reads it: the key's Base64), with the Base64 IV.
     */
    public String decryptAES(String encrypted, String encryptedKey, String iv) {
        try {
            byte[] key = java.util.Base64.getDecoder().decode(decryptDataWithRSA(encryptedKey));
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(java.util.Base64.getDecoder().decode(iv)));
            return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted)), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The value cannot be decrypted", e);
        } catch (Exception e) {
            throw new IllegalStateException("The server's RSA keys cannot be read", e);
        }
    }

    /**
     * The parameters (name=value&amp;…) encrypted with the server's parameter key (AES-GCM, the given Base64 key
     * instead when there is one), as URL-safe Base64 of the nonce and the cipher text.
     */
    public String encryptParamValues(java.util.Map params, String key) throws Exception {
        StringBuilder plain = new StringBuilder();
        for (Object o : params.entrySet()) {
            java.util.Map.Entry entry = (java.util.Map.Entry) o;
            plain.append(plain.length() == 0 ? "" : "&").append(java.net.URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                    .append('=').append(java.net.URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        byte[] nonce = new byte[12];
        new java.security.SecureRandom().nextBytes(nonce);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        byte[] keyBytes = key != null ? java.util.Base64.getDecoder().decode(key) : paramKey();
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(keyBytes, "AES"), new javax.crypto.spec.GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(plain.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        byte[] out = new byte[nonce.length + sealed.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    /**
     * The parameters sealed as encryptParamValues(params, null) does, for a link of that user with that validity
     * (-1: without end): decryptParamValues, which opens them, takes neither, so both leave the sealing as it is.
     */
    public String encryptParamValues(java.util.Map params, int validity, Long userId) throws Exception {
        return encryptParamValues(params, null);
    }

    /** The parameters sealed as encryptParamValues(params, key) does, for a link of that user. */
    public String encryptParamValues(java.util.Map params, String key, Long userId) throws Exception {
        return encryptParamValues(params, key);
    }

    /** The parameters that encryptParamValues sealed with the server's parameter key, by name. */
    public java.util.Map decryptParamValues(String encrypted) throws Exception {
        byte[] in = java.util.Base64.getUrlDecoder().decode(encrypted);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(paramKey(), "AES"), new javax.crypto.spec.GCMParameterSpec(128, in, 0, 12));
        String plain = new String(cipher.doFinal(in, 12, in.length - 12), java.nio.charset.StandardCharsets.UTF_8);
        java.util.Map<String, String> params = new java.util.LinkedHashMap<>();
        for (String pair : plain.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private java.security.KeyPair keyPair;
    private byte[] paramKey;

    private synchronized java.security.KeyPair rsaKeys() throws Exception {
        if (keyPair == null) {
            java.io.File privateFile = confFile("rsa.key");
            java.io.File publicFile = confFile("rsa.pub");
            java.security.KeyFactory factory = java.security.KeyFactory.getInstance("RSA");
            if (privateFile.isFile() && publicFile.isFile()) {
                keyPair = new java.security.KeyPair(factory.generatePublic(new java.security.spec.X509EncodedKeySpec(java.nio.file.Files.readAllBytes(publicFile.toPath()))),
                        factory.generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(java.nio.file.Files.readAllBytes(privateFile.toPath()))));
            } else {
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keyPair = generator.generateKeyPair();
                java.nio.file.Files.write(privateFile.toPath(), keyPair.getPrivate().getEncoded());
                java.nio.file.Files.write(publicFile.toPath(), keyPair.getPublic().getEncoded());
            }
        }
        return keyPair;
    }

    private synchronized byte[] paramKey() throws Exception {
        if (paramKey == null) {
            java.io.File file = confFile("param.key");
            if (file.isFile()) {
                paramKey = java.nio.file.Files.readAllBytes(file.toPath());
            } else {
                paramKey = new byte[16];
                new java.security.SecureRandom().nextBytes(paramKey);
                java.nio.file.Files.write(file.toPath(), paramKey);
            }
        }
        return paramKey;
    }

    private static java.io.File confFile(String name) {
        java.io.File conf = new java.io.File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getConfDir());
        conf.mkdirs();
        return new java.io.File(conf, name);
    }
    /**
     * The file extensions that attachments may be given, each with its MIME types: those of the MIME registry (Tika's),
     * without the leading dot, in order.
     */
    public java.util.Map<String, java.util.List<String>> getExtnVsMimeTypeList() throws Exception {
        java.util.Map<String, java.util.List<String>> extensions = new java.util.TreeMap<>();
        org.apache.tika.mime.MimeTypes registry = org.apache.tika.mime.MimeTypes.getDefaultMimeTypes();
        for (org.apache.tika.mime.MediaType type : registry.getMediaTypeRegistry().getTypes()) {
            for (String extension : registry.forName(type.toString()).getExtensions()) {
                extensions.computeIfAbsent(extension.substring(1).toLowerCase(java.util.Locale.ROOT), e -> new java.util.ArrayList<>()).add(type.toString());
            }
        }
        return extensions;
    }

    /** The extensions allowed beside those of the MIME registry: none that any file of the tree names. */
    public java.util.List<String> getSpecialExtnsList() {
        return new java.util.ArrayList<>();
    }

    /** The text for a log: each mail address's local part masked but its first letter (j***@example.com). */
    public String getMaskedContent(String content) {
        if (content == null) {
            return null;
        }
        return content.replaceAll("([A-Za-z0-9])[A-Za-z0-9._%+-]*@", "$1***@");
    }

    /** The request's nonce for its pages' inline scripts (content security policy): made once a request, kept on it. */
    public String getCSPNonce(javax.servlet.http.HttpServletRequest request) {
        String nonce = (String) request.getAttribute("CSP_NONCE");
        if (nonce == null) {
            byte[] bytes = new byte[16];
            new java.security.SecureRandom().nextBytes(bytes);
            nonce = java.util.Base64.getEncoder().encodeToString(bytes);
            request.setAttribute("CSP_NONCE", nonce);
        }
        return nonce;
    }
    /** The server's RSA public key (X.509, Base64) that pages encrypt to, as decryptDataWithRSA reads them. */
    public String getPublicKey() {
        try {
            return java.util.Base64.getEncoder().encodeToString(rsaKeys().getPublic().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("The server's RSA keys cannot be read", e);
        }
    }

    /** The name of the parameter that carries the session's token against cross-site request forgery. */
    public String getCSRFParamName(javax.servlet.http.HttpServletRequest request) {
        return "sdpcsrfparam";
    }

    /** The session's token against cross-site request forgery: made once a session, kept in it. */
    public String getCSRFParamValue(javax.servlet.http.HttpServletRequest request) {
        javax.servlet.http.HttpSession session = request.getSession();
        String token = (String) session.getAttribute("SDP_CSRF_TOKEN");
        if (token == null) {
            byte[] bytes = new byte[32];
            new java.security.SecureRandom().nextBytes(bytes);
            token = java.util.HexFormat.of().formatHex(bytes);
            session.setAttribute("SDP_CSRF_TOKEN", token);
        }
        return token;
    }

    /** Which part of a text a log shows: its first characters (PREFIX). */
    public enum MASKING_TYPE { PREFIX }

    /** The text as a log may show it: with PREFIX its first characters, the rest as "*". Null stays null. */
    public String getMaskedContent(String content, MASKING_TYPE type, int shown) {
        if (content == null || content.length() <= shown) {
            return content;
        }
        return content.substring(0, shown) + "*".repeat(content.length() - shown);
    }
}
