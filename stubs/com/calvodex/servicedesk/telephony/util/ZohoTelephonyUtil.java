/*
 * Stand-in for the telephony service's client (its messaging connection, the users synced to it): an outside
 * server that this program does not reach. The connection is only marked open or closed; a user's sync is logged.
 */
package com.calvodex.servicedesk.telephony.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZohoTelephonyUtil {
    private static final Logger LOGGER = Logger.getLogger(ZohoTelephonyUtil.class.getName());
    private static final ZohoTelephonyUtil INSTANCE = new ZohoTelephonyUtil();
    private boolean connected;

    public static ZohoTelephonyUtil getInstance() {
        return INSTANCE;
    }

    public synchronized void killDMSConnection() {
        connected = false;
    }

    public synchronized void startDMSConnection() {
        connected = true;
    }

    public void externalSyncUser(Long userId, String operation, JSONObject details) {
        LOGGER.log(Level.INFO, "Telephony user {0}: {1} not sent (no telephony service)", new Object[]{userId, operation});
    }
}
