package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/**
 * The values that the request's work keeps for the running thread, which no file of the tree held:
 * the service of the template being loaded ("SERVICEID"), the request whose bundle replaces the
 * locale ("locale"), the AI module's last data state ("zia_balanced_data"), a reopen prediction
 * ("reopenprediction"). Callers set the whole map and read it back on the same thread; kept apart
 * from MSPThreadLocal, whose map holds the edition's account.
 */
public class SDPThreadLocal {

    private static final ThreadLocal<HashMap> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** The thread's map (empty until something is set). */
    public static HashMap get() {
        return VALUES.get();
    }

    public static void set(HashMap values) {
        VALUES.set(values);
    }
}
