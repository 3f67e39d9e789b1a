package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

/** The sessions of the mobile apps (MobileAuthKey: a key per signed-in device of an account). */
public class MobileAuthKeyUtil {

    /** Signs the account's devices out. */
    public static void removeActiveSessions(Long accountId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("MobileAuthKey", "ACCOUNT_ID"), accountId, 0));
    }
}
