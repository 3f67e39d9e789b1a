package com.calvodex.servicedesk.authentication.oauth.util;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The state that an authorization request carries to the OAuth service and that its answer must
 * bring back unchanged (OauthUtil.getAuthUri, parseCodeResponse): a random value.
 */
public class OauthState {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String value;

    public OauthState() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        this.value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public String toStateString() {
        return value;
    }
}
