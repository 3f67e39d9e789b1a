/*
 * Stand-in for the maker's web-client view framework: the account of the user signed in for the request, as the
 * sign-in stand-in (AuthUtil) holds its credential.
 */
package com.adventnet.client.util.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

public class WebClientUtil {

    public static Long getAccountId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getAccountId();
    }
}
