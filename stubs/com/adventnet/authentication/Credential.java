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

    protected Long userId;
    protected Long loginId;
    protected Long accountId;
    protected String loginName;
    protected String serviceName;
    protected String domainName;
    protected String hostName;
    protected String sessionId;
    protected List<String> roles = new ArrayList<>();
    protected TimeZone userTimeZone;
    protected Locale userLocale;

    protected Credential() {
    }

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

    /** A credential without a user (nobody signed in). */
    public boolean isEmpty() {
        return userId == null;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSessionId() {
        return sessionId;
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
