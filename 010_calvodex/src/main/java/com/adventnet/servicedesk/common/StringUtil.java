package com.adventnet.servicedesk.common;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;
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

    /** Whether the text is a whole number of digits (none other, no sign). */
    public static boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.chars().allMatch(Character::isDigit);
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

    /** The values, joined with "," (as makeVector(text, ",") splits them again). */
    public String makeString(String[] values) {
        return String.join(",", values);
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

    /**
     * A value written into a spreadsheet cell that would start a formula there (=, +, -, @, or a tab or carriage
     * return) is kept as text by a leading apostrophe.
     */
    public String replaceVulnarableChar(String value) {
        if (value != null && !value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0) {
            return "'" + value;
        }
        return value;
    }

    /** The document, set to be written out indented (beautify) or as it is. */
    public Document getStringBasedOnJSOUPPrettyPrint(Document document, boolean beautify) {
        document.outputSettings().prettyPrint(beautify);
        return document;
    }

    /** The values, joined with the delimiter. */
    public String makeString(Vector values, String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) {
                builder.append(delimiter);
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /** The values, joined with the delimiter (makeString). */
    public String makeSeparatedString(Vector values, String delimiter) {
        return makeString(values, delimiter);
    }

    /** The delimited values, each one an element; none for null. */
    public Vector makeVector(String values, String delimiter) {
        Vector<String> vector = new Vector<>();
        if (values != null) {
            StringTokenizer tokens = new StringTokenizer(values, delimiter);
            while (tokens.hasMoreTokens()) {
                vector.add(tokens.nextToken());
            }
        }
        return vector;
    }

    /** Whether the list holds the value, whatever its case. */
    public boolean containsCaseInsensitive(String value, java.util.List<String> values) {
        for (String each : values) {
            if (each != null && each.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** The array without each element equal to the value. */
    public String[] removeStrFromArray(String[] values, String value) {
        java.util.List<String> kept = new java.util.ArrayList<>();
        for (String each : values) {
            if (each == null ? value != null : !each.equals(value)) {
                kept.add(each);
            }
        }
        return kept.toArray(new String[0]);
    }

    /** The notification text with each $variable replaced by the value's text (empty for null). */
    public String replaceNotificationVariable(String text, Object value, String variable) {
        if (text == null) {
            return null;
        }
        return text.replace("$" + variable, value == null ? "" : String.valueOf(value));
    }

    /** The text with every occurrence of the part replaced, as it is written (no pattern). */
    public String replaceSomeString(String text, String part, String replacement) {
        return text == null ? null : text.replace(part, replacement);
    }

    /** Whether an HTML editor's content shows nothing: no text and no image, table or other embedded part. */
    public boolean isHtmlAreaEmpty(String html) {
        if (html == null || html.trim().isEmpty()) {
            return true;
        }
        Document document = Jsoup.parse(html);
        return document.text().replace('\u00a0', ' ').trim().isEmpty() && document.select("img, table, iframe, video, object, embed, hr").isEmpty();
    }

    /**
     * The notification's content without what an editor leaves that is no text: control characters other than tabs
     * and line breaks, zero-width characters and byte order marks. Null stays null.
     */
    public String removeJunkInNotification(String content) {
        return content == null ? null : content.replaceAll("[\\p{Cntrl}&&[^\\t\\n\\r]]|[\\u200B-\\u200D\\u2060\\uFEFF]", "");
    }
}
