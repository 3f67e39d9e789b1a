package com.calvodex.zrmeinteg.framework;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The reports integration's framework on the service desk's side: what the integration reads of the service desk's users. */
public class ZRMEFrameWorkHandler {

    private static final ZRMEFrameWorkHandler IMPL = new ZRMEFrameWorkHandler();

    public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
        return IMPL;
    }

    /** The mail address of the user (the user's id as text); null for none. */
    public String getEmailIDforUserID(String userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(userId));
    }
}
