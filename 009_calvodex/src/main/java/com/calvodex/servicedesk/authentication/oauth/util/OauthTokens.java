package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

/**
 * The tokens of one OAuth credential (OauthUtil stores them in OauthToken): the access token with
 * the time it expires (milliseconds; now plus its lifetime as the token service gave it, and now when
 * it gave none), the refresh token and, from an OpenID provider, the id token.
 */
public class OauthTokens {

    private final AccessToken accessToken;
    private final RefreshToken refreshToken;
    private final long accessTokenExpiry;
    private BearerAccessToken idToken;

    public OauthTokens(Tokens tokens) {
        this(tokens.getAccessToken(), tokens.getRefreshToken());
    }

    public OauthTokens(AccessToken accessToken, RefreshToken refreshToken) {
        this(accessToken, refreshToken, System.currentTimeMillis() + accessToken.getLifetime() * 1000L);
    }

    public OauthTokens(AccessToken accessToken, RefreshToken refreshToken, Long accessTokenExpiry) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.accessTokenExpiry = accessTokenExpiry == null ? 0L : accessTokenExpiry;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public RefreshToken getRefreshToken() {
        return refreshToken;
    }

    public long getAccessTokenExpiry() {
        return accessTokenExpiry;
    }

    public void setIdToken(BearerAccessToken idToken) {
        this.idToken = idToken;
    }
}
