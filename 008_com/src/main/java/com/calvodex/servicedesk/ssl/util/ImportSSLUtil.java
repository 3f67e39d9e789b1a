package com.calvodex.servicedesk.ssl.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The server's SSL certificate, whose coming end the administrators' header warns of within the renewal threshold
 * (SSLCertificate/RenewalThresholdInDays, 30 days by default). This server serves plain HTTP (SDServer opens no
 * secure connector), so it has no certificate that could end.
 */
public class ImportSSLUtil {

    private static final ImportSSLUtil INSTANCE = new ImportSSLUtil();

    public static ImportSSLUtil getInstance() {
        return INSTANCE;
    }

    /** The days left of the server's certificate: without one, none end. */
    public int fetchNumberofDaysToExpiry() throws Exception {
        return Integer.MAX_VALUE;
    }

    public int getSSLRenewalThresholdInDays() throws Exception {
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("RenewalThresholdInDays", "SSLCertificate", "30"));
    }
}
