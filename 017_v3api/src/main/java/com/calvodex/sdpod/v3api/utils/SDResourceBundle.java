/*
 * Static shortcuts that look up localized messages by key, optionally with format parameters,
 * through the ApiInterfaceUtil implementation.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

public class SDResourceBundle {
    
    public static String getI18nMsg(String i18nKey) {
        return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(i18nKey);
    }
    
    public static String getI18nMsg(String i18nKey, Object[] params){
        return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(i18nKey, params);
    }
}
