package com.adventnet.servicedesk.setup.util;

import java.util.HashMap;

/**
 * The MSP edition's user administration, which no file of the tree held: the core UserAdminUtil with the edition's
 * blocked requesters. The edition comes with the MSP licence, which this program does not have (as the edition's
 * AccountUtil), so there is no instance to hand out.
 */
public abstract class MSPUserAdminUtil extends UserAdminUtil {

    public static MSPUserAdminUtil getInstance() {
        throw new IllegalStateException("The MSP edition is not licensed");
    }

    /** Takes the blocked requesters' addresses out of the notice's TO, CC and BCC lists (the map's JSON arrays). */
    public abstract void getNonBlockedEmailIdsOnly(HashMap<String, Object> mailIdsByType) throws Exception;
}
