package com.adventnet.servicedesk.setup.util;

/** An organization (a site or a vendor) as SDOrganization keeps it. */
public class Organization {

    public String ORG_ID;
    public String NAME;
    public String DESCRIPTION;
}
