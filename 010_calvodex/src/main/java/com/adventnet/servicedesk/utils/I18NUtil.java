package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/** The languages the service desk is offered in (LanguageDetails): each locale with its name. */
public class I18NUtil {

    private static final I18NUtil INSTANCE = new I18NUtil();

    public static I18NUtil getInstance() {
        return INSTANCE;
    }

    public DataObject getLanguageDetailsDO() throws Exception {
        return DBUtilities.getInstance().getRows("LanguageDetails", null);
    }

    /** Each supported locale (as LanguageDetails holds it, e.g. en_US) with its name in English. */
    public LinkedHashMap<String, String> getSupportedLanguages() throws Exception {
        LinkedHashMap<String, String> languages = new LinkedHashMap<>();
        for (Iterator<?> rows = getLanguageDetailsDO().getRows("LanguageDetails"); rows.hasNext(); ) {
            String locale = (String) ((Row) rows.next()).get("LOCALE");
            Locale l = ResourcesUtil.getInstance().getLocaleFromString(locale);
            languages.put(locale, l != null ? l.getDisplayName(Locale.ENGLISH) : locale);
        }
        return languages;
    }
}
