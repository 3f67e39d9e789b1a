/*
 * Gives process-wide access to the host's ApiInterface and TxnInterface implementations. Each one
 * is created by reflection on first request from a class name taken from a system property,
 * falling back to a built-in default, and is then kept in a single shared instance for all later
 * calls.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiInterfaceUtil {

    private static final ApiInterfaceUtil UTIL_INSTANCE = new ApiInterfaceUtil();

    private ApiInterface apiInterface = null;
    private TxnInterface txnInterface = null;

    private static ApiInterfaceUtil getInstance(){
        return UTIL_INSTANCE;
    }

    public static ApiInterface getApiInterfaceImpl(){

        // If loading fails, the exception is logged at INFO and null is returned; the field stays
        // null, so the next call tries again.
        if(getInstance().apiInterface == null){
            try{

                String implClass = System.getProperty("v3api.interface.impl", "com.calvodex.servicedesk.v3api.impl.ApiImpl");

                // Class.newInstance needs an accessible no-argument constructor, and the instance
                // is cast to the interface, so a class that does not implement it fails here.
                getInstance().apiInterface = (ApiInterface) Class.forName(implClass).newInstance();
            }
            catch(Exception ex){
                Logger.getLogger(ApiInterfaceUtil.class.getName()).log(Level.INFO, null, ex);
            }
        }
        
        

        return getInstance().apiInterface;
    }

    public static TxnInterface getTxnInterfaceImpl(){

        // Same lazy, retry-on-failure loading as the ApiInterface lookup, with its own property
        // and default class.
        if(getInstance().txnInterface == null){
            try{

                String implClass = System.getProperty("v3api.txn.interface.impl", "com.calvodex.servicedesk.v3api.impl.TxnImpl");

                getInstance().txnInterface = (TxnInterface) Class.forName(implClass).newInstance();
            }
            catch(Exception ex){
                Logger.getLogger(ApiInterfaceUtil.class.getName()).log(Level.INFO, null, ex);
            }
        }
        

        return getInstance().txnInterface;
    }
    
}
