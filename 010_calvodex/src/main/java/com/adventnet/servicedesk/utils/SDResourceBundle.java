package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The service desk's messages in one locale: the resource bundle "ServiceDeskResources" on the class
 * path. A key the bundle lacks is shown as itself, its parameters filled in.
 */
public class SDResourceBundle {

    static final String BUNDLE_NAME = "ServiceDeskResources";

    private final Locale locale;

    public SDResourceBundle(Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /** The messages in the user's language. */
    public SDResourceBundle(Long userId) throws Exception {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    /** The messages in the language the request asks for (the default one without a request, as for a scheduled task). */
    public SDResourceBundle(HttpServletRequest request) {
        this(request == null ? null : request.getLocale());
    }

    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        return new SDResourceBundle(Locale.getDefault());
    }

    /** The messages in US English, for text written without a user (a history kept in one language). */
    public static SDResourceBundle getDefaultUSLocaleResourceBundle() {
        return new SDResourceBundle(Locale.US);
    }

    public String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getString(String key, Object[] params) {
        return MessageFormat.format(getString(key), params);
    }
}
