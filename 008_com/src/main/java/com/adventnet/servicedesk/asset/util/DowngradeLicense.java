package com.adventnet.servicedesk.asset.util;

/** A software licence that another one was downgraded to: its id, its key and whether it is allocated. */
public class DowngradeLicense {

    public Long licenseId;

    public String licenseKey;

    public Boolean isLicenseAllocated;
}
