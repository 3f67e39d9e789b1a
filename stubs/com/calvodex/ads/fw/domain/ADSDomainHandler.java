/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw.domain): a domain's id in the
 * framework's table of domains (com.calvodex.ads.fw.common.domain.ADSDomainHandler) and its renaming.
 */
package com.calvodex.ads.fw.domain;

public class ADSDomainHandler {

    public static Long getDomainId(String domainName) throws Exception {
        return ((Number) com.calvodex.ads.fw.common.domain.ADSDomainHandler.details(domainName).get("DOMAIN_ID")).longValue();
    }

    public static void updateDomainName(String domainId, String oldDomainName, String domainName, String defaultNamingContext) {
        com.calvodex.ads.fw.common.domain.ADSDomainHandler.rename(oldDomainName, domainName, defaultNamingContext);
    }
}
