// Stand-in for the security layer's output encoder (com.adventnet.iam.xss): only the members the
// v3 API and the asset and CMDB utilities call. The encoding is handed on to commons-lang3.
package com.adventnet.iam.xss;

import org.apache.commons.lang3.StringEscapeUtils;

public class IAMEncoder {

    public static String encodeHTML(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml4(value);
    }

    /** For a value written inside an HTML attribute, quoted with either quote. */
    public static String encodeHTMLAttribute(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml4(value).replace("'", "&#x27;");
    }

    /** For a value written inside a JavaScript string literal. */
    public static String encodeJavaScript(String value) {
        return value == null ? null : StringEscapeUtils.escapeEcmaScript(value).replace("<", "\\x3C").replace(">", "\\x3E");
    }

    /** For a value written into XML text or attributes. */
    public static String encodeXML(String value) {
        return value == null ? null : StringEscapeUtils.escapeXml10(value);
    }

    /** For a value written into a URL's query. */
    public static String encodeURL(String value) {
        return value == null ? null : java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
