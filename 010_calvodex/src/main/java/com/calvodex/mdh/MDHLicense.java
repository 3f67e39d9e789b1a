package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The help desks' licence: which edition the product's licence names. Without the product's own
 * licence data (see MDHSettings) no edition is licensed.
 */
public class MDHLicense {

    /** Whether the licence is an MSP or SCP edition's; as ServiceDeskUtil, without its data, answers. */
    public static boolean isMSPOrSCP() {
        return ServiceDeskUtil.isMSPOrSCP();
    }
}
