/*
 * Lazily creates and caches the two pluggable implementations by reflection. Each class name comes
 * from a system property and falls back to a built-in default. The class needs a no-argument
 * constructor that newInstance can reach. If loading fails, the error is logged at INFO and null
 * is returned. The static field then stays null, so the next call tries again.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.util.logging.Level;

public class ApiInterfaceUtil {
    private static ApiInterface apiInterface = null;
    private static TxnInterface txnInterface = null;

    public static ApiInterface getApiInterfaceImpl() {
        if (apiInterface == null) {
            try {
                String className = System.getProperty("v3api.interface.impl", "com.calvodex.sdpod.v3api.internal.SDPODApiImpl");
                apiInterface =  (ApiInterface)Class.forName(className).newInstance();
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(ApiInterfaceUtil.class.getName()).log(Level.INFO, null, ex);
            }
        }
        return apiInterface;
    }

    public static TxnInterface getTxnInterfaceImpl() {
        if (txnInterface == null) {
            try {
                String className = System.getProperty("v3api.txn.interface.impl", "com.calvodex.sdpod.v3api.internal.SDPODTxnImpl");
                txnInterface =  (TxnInterface)Class.forName(className).newInstance();
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(ApiInterfaceUtil.class.getName()).log(Level.INFO, null, ex);
            }
        }
        return txnInterface;
    }
}
