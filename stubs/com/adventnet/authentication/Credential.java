/*
 * Stand-in for the maker's sign-in service (com.adventnet.authentication): the credential of the
 * signed-in user, as the sign-in host hands it to the thread serving the request (AuthUtil).
 * The sign-in service itself is not rebuilt; this only holds what the code reads.
 */
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Credential {

    private final Long userId;
    private final String loginName;
    private final String domainName;
    private final String hostName;
    private final List<String> roles;
    private final TimeZone userTimeZone;
    private final Locale userLocale;

    public Credential(Long userId, String loginName, String domainName, String hostName, List<String> roles,
            TimeZone userTimeZone, Locale userLocale) {
        this.userId = userId;
        this.loginName = loginName;
        this.domainName = domainName;
        this.hostName = hostName;
        this.roles = roles == null ? new ArrayList<>() : new ArrayList<>(roles);
        this.userTimeZone = userTimeZone;
        this.userLocale = userLocale;
    }

    public Long getUserId() {
        return userId;
    }

    public List getRoles() {
        return roles;
    }

    public String getHostName() {
        return hostName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getLoginName() {
        return loginName;
    }

    public TimeZone getUserTimeZone() {
        return userTimeZone;
    }

    public Locale getUserLocale() {
        return userLocale;
    }

    @Override
    public String toString() {
        return "Credential[userId=" + userId + ", loginName=" + loginName + ", domainName=" + domainName + ", roles=" + roles + "]";
    }
}
