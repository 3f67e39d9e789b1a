package com.adventnet.servicedesk.software.dto;

import com.calvodex.framework.dto.DataTransferObject;

/**
 * The outcome of a software license operation, with the id of the license it added.
 */
public class SoftwareDataTransferObject extends DataTransferObject {

    private Long licenseId;

    public Long getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(Long licenseId) {
        this.licenseId = licenseId;
    }
}
