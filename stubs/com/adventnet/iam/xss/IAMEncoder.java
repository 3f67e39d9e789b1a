// Stand-in for the security layer's output encoder (com.adventnet.iam.xss): only the members the
// v3 API calls. HTML encoding is handed on to commons-lang3.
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
}
