package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

/**
 * The desktop-management server's util under the name the MSP edition's files call it by: its
 * connection test, build number and request parameters are DCCommonUtil's, and getInstance is
 * DCCommonUtil's (the class that GlobalConfig's UtilClassInstance row names, else DCCommonUtil).
 */
public class DCUtil extends DCCommonUtil {
}
