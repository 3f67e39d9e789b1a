package com.calvodex.servicedesk.release.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The release module's constants: the i18n key of an operation (add, update, delete) in its messages. */
public class ReleaseConstants {

    public static final Map<String, String> CUD_I18N_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("ADD", "sdp.common.add");
        map.put("UPDATE", "sdp.common.update");
        map.put("DELETE", "sdp.common.delete");
        CUD_I18N_MAP = Collections.unmodifiableMap(map);
    }
}
