package com.calvodex.servicedesk.framework.util;

import java.util.List;

import org.json.JSONObject;

import com.adventnet.servicedesk.utils.SDResourceBundle;

/** The status messages of the older API: a status and its message, the key's text with its parameters. */
public class MessageUtil {

    private static final MessageUtil INSTANCE = new MessageUtil();

    public static MessageUtil getInstance() {
        return INSTANCE;
    }

    public JSONObject constructMSGForm(String status, String messageKey, List params) {
        String message = SDResourceBundle.getDefaultLocaleResourceBundle().getString(messageKey, params == null ? new Object[0] : params.toArray());
        return new JSONObject().put("status", status).put("message", message);
    }
}
