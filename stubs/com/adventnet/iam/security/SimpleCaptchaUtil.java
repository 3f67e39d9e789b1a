// Stand-in for the security layer (com.adventnet.iam.security): simple CAPTCHAs. A CAPTCHA is a
// random text kept on the server under a random digest for ten minutes; the digest goes to the
// client, the text is drawn for it (the product's CaptchaGenerator reads it by getCaptchaText),
// and an answer is checked once against it.
package com.adventnet.iam.security;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

public class SimpleCaptchaUtil {

    private static final long VALIDITY = TimeUnit.MINUTES.toMillis(10);
    private static final String LETTERS = "abcdefghjkmnpqrstuvwxyz23456789"; // No I18N
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Object[]> CAPTCHAS = new ConcurrentHashMap<>();

    /** Makes a CAPTCHA and gives its digest. */
    public static String generateCAPTCHA(HttpServletRequest request) {
        long now = System.currentTimeMillis();
        for (Iterator<Object[]> it = CAPTCHAS.values().iterator(); it.hasNext();) {
            if ((Long) it.next()[1] < now) {
                it.remove();
            }
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        byte[] digest = new byte[20];
        RANDOM.nextBytes(digest);
        String key = HexFormat.of().formatHex(digest);
        CAPTCHAS.put(key, new Object[] {text.toString(), now + VALIDITY});
        return key;
    }

    /** The text of the CAPTCHA of the digest, or null when there is none (unknown, used or expired). */
    public static String getCaptchaText(String digest) {
        Object[] captcha = digest == null ? null : CAPTCHAS.get(digest);
        return captcha == null || (Long) captcha[1] < System.currentTimeMillis() ? null : (String) captcha[0];
    }

    /** Whether the answer is the CAPTCHA's text (ignoring case); a CAPTCHA is checked only once. */
    public static boolean verifyCAPTCHA(HttpServletRequest request, String digest, String answer) {
        String text = getCaptchaText(digest);
        if (digest != null) {
            CAPTCHAS.remove(digest);
        }
        return text != null && answer != null && text.equalsIgnoreCase(answer.trim());
    }
}
