package com.calvodex.servicedesk.utils;

import java.security.Provider;
import java.security.Security;

/** Whether the server runs in FIPS mode: its first security provider is a FIPS-approved one. */
public class FIPSUtil {

    public static boolean isFIPSModeEnabled() {
        Provider[] providers = Security.getProviders();
        return providers.length > 0 && providers[0].getName().toUpperCase().contains("FIPS");
    }
}
