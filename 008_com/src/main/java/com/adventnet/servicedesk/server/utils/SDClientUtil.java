package com.adventnet.servicedesk.server.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** What the links that the server sends out are made of. */
public class SDClientUtil {

    /** The scheme (http or https) of the server's web address. */
    public static String getRequestScheme() {
        return ServiceDeskUtil.getInstance().getScheme();
    }
}
