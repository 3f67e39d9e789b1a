package com.adventnet.servicedesk.software.util;

import java.util.List;

/**
 * One line of a software's licence summary (SoftwareUtil): a licence type (or the total, available and other
 * types' lines, by their negative ids), its name and count, whether unlimited licences were bought, and for the
 * other types' line the types it adds up.
 */
public class LicenseDetails {

    public String licenseTypeId;

    public String licenseTypeName;

    public String licenseCount;

    public boolean isUnlimitedPurchased;

    public List<Long> otherLicenseTypes;

    public void setOtherLicenseTypes(List<Long> otherLicenseTypes) {
        this.otherLicenseTypes = otherLicenseTypes;
    }
}
