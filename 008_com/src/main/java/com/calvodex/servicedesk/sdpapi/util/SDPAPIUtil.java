package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/** What the older API (v2) looks up of users. */
public class SDPAPIUtil {

    private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

    public static SDPAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The id of the user of the login name in the domain (a user of no domain when the domain is empty),
     * null for none. This server keeps one account, so the account id narrows nothing.
     */
    public Long getUserIdForUserDomainNames(String loginName, String domainName, Long accountId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false);
        if (domainName == null || domainName.trim().isEmpty() || "-".equals(domainName.trim())) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, 0));
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName.trim(), 0, false));
        }
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", criteria, "USER_ID");
    }
}
