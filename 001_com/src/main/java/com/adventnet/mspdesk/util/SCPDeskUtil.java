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

    /** The placeholders that the edition shows under its own names (a placeholder to its option): the licence's. */
    public static final java.util.Map<String, String> FIELDS_NAME_MAP = java.util.Collections.emptyMap();

    /** The edition's name of a placeholder (FIELDS_NAME_MAP). */
    public abstract String getOptionName(String placeholder) throws Exception;

    /** The users' criteria narrowed by whether organization users count as contacts (the edition's setting). */
    public abstract com.adventnet.ds.query.Criteria processUserCriteriaBasedOnOrgUserGC(com.adventnet.ds.query.Criteria criteria, boolean forRequesters) throws Exception;

    /** Whether a request's SLA is the one of its account's service plan. */
    public abstract boolean isSLAbyServicePlanEnabled() throws Exception;
}
