/*
 * Stand-in for the maker's web-client view framework: a text escaped to be written inside a JavaScript (or JSON)
 * string literal.
 */
package com.adventnet.client.util.web;

public class JSUtil {

    /** The text with its backslashes, quotes and line breaks escaped; null stays null. */
    public static String getEscapedString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\\\"); break;
                case '\'': escaped.append("\\'"); break;
                case '"': escaped.append("\\\""); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
