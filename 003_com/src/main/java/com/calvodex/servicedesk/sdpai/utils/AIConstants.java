package com.calvodex.servicedesk.sdpai.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The languages whose approval mails the approval prediction reads: by locale, the language's name and its i18n key. */
public class AIConstants {

    public static final Map<String, String> MLAP_SUPPORTED_LANGUAGES;
    public static final Map<String, String> MLAP_SUPPORTED_LANGUAGES_I18N;

    static {
        Map<String, String> languages = new LinkedHashMap<>();
        languages.put("en_US", "English");
        MLAP_SUPPORTED_LANGUAGES = Collections.unmodifiableMap(languages);
        Map<String, String> i18n = new LinkedHashMap<>();
        i18n.put("en_US", "sdp.zia.language.english");
        MLAP_SUPPORTED_LANGUAGES_I18N = Collections.unmodifiableMap(i18n);
    }
}
