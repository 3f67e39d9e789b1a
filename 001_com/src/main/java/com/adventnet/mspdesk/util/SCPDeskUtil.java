package com.adventnet.mspdesk.util;

/**
 * The customer portal (SCP) edition's desk util, on the MSP edition's (MSPDeskUtil), with the members that the
 * edition's files call: whether a customer portal may be reached and whether its requests' SLAs follow the
 * accounts' service plans. The edition comes with its licence, which this program does not have, so there is no
 * instance to hand out.
 */
public abstract class SCPDeskUtil extends MSPDeskUtil {

    public static SCPDeskUtil getInstance() {
        throw new IllegalStateException("The SCP edition is not licensed");
    }

    /** Whether the customer portal of that id may be reached (its pages, requests and registrations). */
    public abstract boolean isCXPortalAccessible(Long cxPortalId) throws Exception;

    /** Whether a request's SLA is the one of its account's service plan. */
    public abstract boolean isSLAbyServicePlanEnabled() throws Exception;
}
