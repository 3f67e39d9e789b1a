/*
 * Stand-in for the AI service's base models: the service loads the models a prediction starts from when it is
 * first asked. The service is another program, which this server does not reach; there is nothing to load here.
 */
package com.calvodex.servicedesk.sdpai.utils;

public class BaseModelLoader {

    private static BaseModelLoader instance = null;

    public static synchronized BaseModelLoader getInstance() {
        if (instance == null) {
            instance = new BaseModelLoader();
        }
        return instance;
    }
}
