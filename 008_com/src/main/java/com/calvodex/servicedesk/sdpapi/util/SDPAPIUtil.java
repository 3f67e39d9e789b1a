package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The older API's (v2) helpers: the users as their sign-in names find them. */
public class SDPAPIUtil {

    private static final SDPAPIUtil INSTANCE = new SDPAPIUtil();

    public static SDPAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The user who signs in with the name in the domain (no domain: a login of no domain); null when there is none.
     * An account (the MSP edition's) narrows nothing in this edition, whose users belong to none.
     */
    public Long getUserIdForUserDomainNames(String loginName, String domainName, Long accountId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", criteria, "USER_ID");
    }

    /** The XML text as a document (as DCBundlingUtil parses it); null for no text. */
    public org.w3c.dom.Document getXMLDoc(String xmlStr) throws Exception {
        return com.calvodex.servicedesk.asset.util.DCBundlingUtil.getInstance().getXMLDoc(xmlStr);
    }

    /** Whether users sign in with their directory password (ADAuthenticationUtil). */
    public boolean isADAuthenticationEnabled() throws Exception {
        return com.adventnet.servicedesk.utils.ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
    }

    /** The users with an API key: their key rows (TechnicianKeyDefinition; the key itself is kept as a digest only) with their logins and users. */
    public SelectQuery getAPIUsersSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TechnicianKeyDefinition"));
        query.addJoin(new Join("TechnicianKeyDefinition", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        for (String column : new String[]{"LOGIN_ID", "VALIDITY", "STATUS", "CREATEDTIME"}) {
            query.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", column));
        }
        query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        return query;
    }
}
