package com.adventnet.servicedesk.setup.util;

/**
 * The MSP edition's desktop-management util (on the core DCCommonUtil). The edition comes with the MSP licence,
 * which this program does not have (as the edition's AccountUtil), so there is no instance to hand out.
 */
public class MSPDCCommonUtil extends DCCommonUtil {

    public static MSPDCCommonUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }
}
