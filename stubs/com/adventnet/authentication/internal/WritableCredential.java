/*
 * Stand-in for the maker's sign-in service (com.adventnet.authentication.internal): a credential
 * that is filled field by field and whose roles can be changed, before AuthUtil.transform turns it
 * into the thread's Credential. The sign-in service itself is not rebuilt.
 */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WritableCredential extends Credential {

    private String countryCode;
    private String langCode;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The time zone by its ID (e.g. "Asia/Kolkata"). */
    public void setTimeZone(String timeZoneId) {
        this.userTimeZone = timeZoneId == null ? null : TimeZone.getTimeZone(timeZoneId);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        this.userLocale = locale();
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
        this.userLocale = locale();
    }

    private Locale locale() {
        return langCode == null ? null : new Locale(langCode, countryCode == null ? "" : countryCode);
    }

    @Override
    public List<String> getRoles() {
        return roles;
    }

    /** Adds the roles that it does not hold yet. */
    public void addRoles(Collection<String> newRoles) {
        if (newRoles != null) {
            for (String role : newRoles) {
                if (!roles.contains(role)) {
                    roles.add(role);
                }
            }
        }
    }

    public void removeRoles(Collection<String> oldRoles) {
        if (oldRoles != null) {
            roles.removeAll(oldRoles);
        }
    }

    public void removeRole(String role) {
        roles.remove(role);
    }
}
