package com.adventnet.servicedesk.common;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

/** String helpers of the service desk. */
public class StringUtil {

    private static final StringUtil INSTANCE = new StringUtil();

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    public boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }

    /** The value cut to at most maxLength characters. */
    public String getTrimmedString(String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /** The HTML with what may run in a browser (scripts, event handlers, unknown tags) taken out. */
    public String getCleanHTML(String html) {
        if (html == null) {
            return null;
        }
        return Jsoup.clean(html, Whitelist.relaxed().addAttributes(":all", "style", "class"));
    }

    /** The HTML's text alone, cut to at most maxLength characters. */
    public String getUnHTMLTrimmedString(String html, int maxLength) {
        return html == null ? null : getTrimmedString(Jsoup.parse(html).text(), maxLength);
    }

    /** The values, joined with ", ". */
    public String makeString(Vector values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /** The delimited values with each repeated one left out, in their first order. */
    public String removeDuplicateString(String values, String delimiter) {
        if (values == null) {
            return null;
        }
        Set<String> unique = new LinkedHashSet<>();
        for (String value : values.split(java.util.regex.Pattern.quote(delimiter))) {
            if (!value.trim().isEmpty()) {
                unique.add(value.trim());
            }
        }
        return String.join(delimiter, unique);
    }

    /** The text as a spreadsheet cell may hold it: one that a spreadsheet would read as a formula (=, +, -, @) is kept as text. */
    public String replaceVulnarableChar(String value) {
        return value != null && !value.isEmpty() && "=+-@".indexOf(value.charAt(0)) >= 0 ? "'" + value : value;
    }

    /** The document, set to be written out indented (beautify) or as it is. */
    public Document getStringBasedOnJSOUPPrettyPrint(Document document, boolean beautify) {
        document.outputSettings().prettyPrint(beautify);
        return document;
    }

    /** The text with every occurrence of the part replaced, as it is written (no pattern). */
    public String replaceSomeString(String text, String part, String replacement) {
        return text == null ? null : text.replace(part, replacement);
    }
}
