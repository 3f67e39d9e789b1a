package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The values that the managed-service edition keeps for the work of the running thread: the account
 * under key "1", the site of an import, and the like.
 */
public class MSPThreadLocal {

    private static final ThreadLocal<HashMap> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** The thread's map (empty until something is put in it). */
    public static HashMap get() {
        return VALUES.get();
    }

    public static void set(HashMap values) {
        VALUES.set(values);
    }

    /** The account of the thread (AccountThreadLocal's, under the name the edition's files call); null for none. */
    public static Long getAccountId() {
        return com.calvodex.servicedesk.utils.AccountThreadLocal.getAccountId();
    }
}
