package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The sign-in settings (LoginConfig): each a value of a parameter of a category, e.g. TFA's TFA_LOGIN_RULE. */
public class LoginConfigUtil {

    /** The setting's value; none when it is not set. */
    public static String getLoginConfigValue(String category, String parameter) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("LoginConfig", "CATEGORY"), category, 0)
                .and(new Criteria(Column.getColumn("LoginConfig", "PARAMETER"), parameter, 0));
        return (String) DBUtilities.getInstance().getResultObject("LoginConfig", criteria, "PARAMVALUE");
    }
}
