package com.calvodex.zrmeinteg.framework;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The reports integration's framework on the service desk's side: what the integration reads of the service desk's users. */
public class ZRMEFrameWorkHandler {

    private static final Logger LOGGER = Logger.getLogger(ZRMEFrameWorkHandler.class.getName());
    private static final ZRMEFrameWorkHandler IMPL = new ZRMEFrameWorkHandler();

    public static ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
        return IMPL;
    }

    /** The mail address of the user (the user's id as text); null for none. */
    public String getEmailIDforUserID(String userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(userId));
    }

    /**
     * A changed value of the module's record for the reports integration: its data recorder records it only while
     * the integration is on, and the reporting service (with the recorder, README "Still out") is not part of this
     * program, so the integration is never on and nothing is recorded.
     */
    public void updateforAA(String module, String columnAlias, String oldValue, String newValue, String referToAlias, String referToValue) {
        LOGGER.log(Level.FINE, "{0} {1}: {2} is {3}, not recorded (no reports integration)", new Object[] {module, referToValue, columnAlias, newValue});
    }
}
