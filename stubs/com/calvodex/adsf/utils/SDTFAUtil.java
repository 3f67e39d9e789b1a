/*
 * Stand-in for the maker's two-factor sign-in framework's helper (com.calvodex.adsf.utils.SDTFAUtil;
 * a sign-in service, not rebuilt): the product tells it when a user's login name or domain changes or
 * a user is deleted, so that the user's enrollment follows; no user is enrolled here, so the stand-in
 * only logs what it is told.
 */
package com.calvodex.adsf.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDTFAUtil {

    private static final Logger LOGGER = Logger.getLogger(SDTFAUtil.class.getName());
    private static final SDTFAUtil INSTANCE = new SDTFAUtil();

    public static SDTFAUtil getInstance() {
        return INSTANCE;
    }

    public void handleME1FWUserEnrollmentDetails(String operation, JSONObject arguments) {
        LOGGER.log(Level.INFO, "Two-factor enrollment, {0}: {1}", new Object[]{operation, arguments});
    }
}
