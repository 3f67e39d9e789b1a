package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

/**
 * The MSP edition's customer account of the running thread, which no file of the tree held: the
 * account that MSPThreadLocal keeps under key "1" (as text), as a number; null where none is set.
 */
public class AccountThreadLocal {

    public static Long getAccountId() {
        Object account = MSPThreadLocal.get().get("1");
        return account != null ? Long.valueOf(account.toString()) : null;
    }
}
