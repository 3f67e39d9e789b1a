/*
 * Gets values ready for each place in a page through one shared instance: HTML text, attributes,
 * script, URLs and XML, each through IAMEncoder's own encoder, with Commons Lang turning HTML text
 * back.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.xss.IAMEncoder;

/** Encodes values written into HTML, so they show as text. */
public class XSSEncoder {

    /**
     * Made when the class loads; the class keeps no state, so every caller shares this one
     * instance.
     */
    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    public String encodeHTML(String value) {
        return IAMEncoder.encodeHTML(value);
    }

    /** The text that encodeHTML encoded. */
    public String decodeHTML(String value) {
        // Commons Lang's HTML 4 unescaping turns named and numeric entities back into their
        // characters.
        return org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(value);
    }

    public String encodeHTMLAttribute(String value) {
        return IAMEncoder.encodeHTMLAttribute(value);
    }

    public String encodeJS(String value) {
        return IAMEncoder.encodeJavaScript(value);
    }

    public String encodeURL(String value) {
        return IAMEncoder.encodeURL(value);
    }

    public String encodeXML(String value) {
        return IAMEncoder.encodeXML(value);
    }
}
