/*
 * Keeps one shared instance whose parse hands HTML to Jsoup, with null read as an empty string.
 */
package com.calvodex.common.util;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Parses HTML. */
public class JsoupUtil {

    private static final JsoupUtil INSTANCE = new JsoupUtil();

    public static JsoupUtil getInstance() {
        return INSTANCE;
    }

    public Document parse(String html) {
        return Jsoup.parse(html == null ? "" : html);
    }
}
