package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Whether the product runs under another brand (the GlobalConfig category Rebrand, parameter IS_REBRANDED), and the
 * languages that brand offers (parameter ALLOWED_LANGUAGES, locales separated by commas).
 */
public class RebrandUtil {

    private static final RebrandUtil INSTANCE = new RebrandUtil();

    public static RebrandUtil getInstance() {
        return INSTANCE;
    }

    /** Whether it does; false where the setting can't be read (callers ask without handling a failure). */
    public boolean isRebrand() {
        try {
            return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Rebrand", "IS_REBRANDED");
        } catch (Exception e) {
            return false;
        }
    }

    public String[] getAllowedLanguages() throws Exception {
        Object languages = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rebrand", "ALLOWED_LANGUAGES");
        return languages == null ? new String[0] : languages.toString().trim().split("\\s*,\\s*");
    }
}
