package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;

/**
 * How SMS notices go out. The program sends SMS only as mail to the carrier's address (the technician's SMS mail
 * id): "smsMail" is "true" while GlobalConfig SMS/SEND_VIA_MAIL is not "false" (the default: no SMS gateway is set
 * up, mail is the only way), and then the outgoing mail server carries them.
 */
public class SmsConfigUtil {

    private static final SmsConfigUtil INSTANCE = new SmsConfigUtil();

    public static SmsConfigUtil getInstance() {
        return INSTANCE;
    }

    public HashMap checkSmsConfigDetails() throws Exception {
        HashMap details = new HashMap();
        String viaMail = GlobalConfigUtil.getInstance().getGlobalConfigValue("SEND_VIA_MAIL", "SMS");
        details.put("smsMail", String.valueOf(!"false".equalsIgnoreCase(viaMail)));
        return details;
    }
}
