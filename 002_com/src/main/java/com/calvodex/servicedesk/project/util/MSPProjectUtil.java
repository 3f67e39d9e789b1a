package com.calvodex.servicedesk.project.util;

import java.util.Map;

/**
 * The MSP edition's project util, which no file of the tree held: the core ProjectUtil with the customer accounts of
 * projects. The edition comes with the MSP licence, which this program does not have (as the edition's AccountUtil),
 * so there is no instance to hand out.
 */
public abstract class MSPProjectUtil extends ProjectUtil {

    public static MSPProjectUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** The customer account of each of the projects, by project id. */
    public abstract Map getProjectAccountDMap(Long[] projectIds) throws Exception;
}
