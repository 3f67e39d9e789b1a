package com.adventnet.servicedesk.authentication.internal;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.adventnet.iam.security.SimpleCaptchaUtil;

/** The captcha of a page without sign-in: its text, kept under a digest, and its picture. */
public class CaptchaGenerator {

    /**
     * The text of the captcha that the security layer made under the digest (SimpleCaptchaUtil
     * keeps it and checks the answer against it); null for an unknown or expired digest.
     */
    public String getCaptchaString(String digest) {
        return SimpleCaptchaUtil.getCaptchaText(digest);
    }

    /** The text drawn with noise, as a PNG in Base64. */
    public String getCaptchaImage(String text) throws Exception {
        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        java.util.Random random = new java.util.Random(text.hashCode());
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 12; i++) {
            g.drawLine(random.nextInt(160), random.nextInt(50), random.nextInt(160), random.nextInt(50));
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < text.length(); i++) {
            g.drawString(String.valueOf(text.charAt(i)), 10 + i * 24, 32 + random.nextInt(10) - 5);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
