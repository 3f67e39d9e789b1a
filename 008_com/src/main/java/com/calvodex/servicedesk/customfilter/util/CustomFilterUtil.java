package com.calvodex.servicedesk.customfilter.util;

import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;

/**
 * The list views' custom filters: the labels of the placeholders that their criteria and dates show.
 */
public class CustomFilterUtil {

    private static final CustomFilterUtil INSTANCE = new CustomFilterUtil();

    public static CustomFilterUtil getInstance() {
        return INSTANCE;
    }

    /** The label of a placeholder ("today", "current_user"), in the user's language, as PlaceHolderUtil gives it. */
    public String getI18NValueForPlaceHolders(String placeholder) {
        return PlaceHolderUtil.getI18NValueForPlaceHolders(placeholder);
    }
}
