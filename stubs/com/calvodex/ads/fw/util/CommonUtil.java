/*
 * Stand-in for the maker's directory sync framework (com.calvodex.ads.fw.util): the data layer that its
 * import handlers write through.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

public class CommonUtil {

    public static Persistence getPersistence() {
        return PersistenceImpl.getInstance();
    }

    /** The login's NAME and DOMAINNAME (AaaLogin); empty when there is no such login. */
    public static java.util.Properties getUserDetails(Long loginId) throws Exception {
        java.util.Properties details = new java.util.Properties();
        com.adventnet.persistence.DataObject login = getPersistence().get("AaaLogin", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
        if (!login.isEmpty()) {
            com.adventnet.persistence.Row row = login.getFirstRow("AaaLogin");
            details.setProperty("NAME", (String) row.get("NAME"));
            if (row.get("DOMAINNAME") != null) {
                details.setProperty("DOMAINNAME", (String) row.get("DOMAINNAME"));
            }
        }
        return details;
    }

    /** A setting that the product gives the framework: none here, so the default. */
    public static String getProductParamValue(String name, String defaultValue) {
        return defaultValue;
    }
}
