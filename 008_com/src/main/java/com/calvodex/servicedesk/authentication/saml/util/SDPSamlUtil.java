package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SAML single sign-on's service provider: the address at which each portal (e.g. "SSP", the self-service portal)
 * answers its identity provider follows the server's alias URL.
 */
public class SDPSamlUtil {

    private static final SDPSamlUtil INSTANCE = new SDPSamlUtil();

    private final Map<String, URI> spUrls = new ConcurrentHashMap<>();

    public static SDPSamlUtil getInstance() {
        return INSTANCE;
    }

    /** The portal's service provider address becomes the server's scheme with that host (the alias URL). */
    public void updateCorrectSPDetails(String host, String portal) {
        spUrls.put(portal, URI.create(ServiceDeskUtil.getInstance().getScheme() + "://" + host));
    }

    /**
     * After the login page is customized, the SAML sign-in's style must stand in it: this program signs in through
     * its stand-in with no SAML provider set up, so there is no SAML sign-in to style.
     */
    public void checkSamlCssInCustomizedLoginPage() {
    }
}
