package com.adventnet.servicedesk.software.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.dto.SoftwareDataTransferObject;
import com.adventnet.servicedesk.software.form.AllocateSWLicenseForm;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.framework.core.BusinessObject;
import com.calvodex.framework.dto.DataTransferObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Software licenses: a new license (its Resources and SoftwareLicenses rows, then the form's details
 * through SoftwareUtil.updateLicenseDetails), its standard downgrade licenses, and the release of its
 * allocations to installations.
 */
public class SoftwareLicenseFactory implements BusinessObject {

    private final SoftwareLicenseRepository repository = new SoftwareLicenseRepository();

    /** Stores the new license of the form; the outcome holds its id, or the failure. */
    public DataTransferObject addSoftwareLicense(SoftwareLicenseForm form) throws Exception {
        return added(form, false);
    }

    /** Stores the new upgrade license of the form; the outcome holds its id, or the failure. */
    public DataTransferObject addOtherSoftwareLicense(SoftwareLicenseForm form) throws Exception {
        return added(form, true);
    }

    private DataTransferObject added(SoftwareLicenseForm form, boolean upgrade) {
        SoftwareDataTransferObject dto = new SoftwareDataTransferObject();
        try {
            DataObject licenseDO = upgrade ? addUpgradeSoftwareLicense(form) : addSoftwareLicense(form, true);
            dto.setDataObject(licenseDO);
            dto.setLicenseId((Long) licenseDO.getFirstRow("Resources").get("RESOURCEID"));
            dto.statusCode = SoftwareConstants.SUCCESS;
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = SoftwareConstants.UNABLE_TO_ADD_LICENSE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * The new license of the form. With save the license is stored with all the form's details and
     * its allocations, and its stored rows are returned; without, its rows are returned unsaved for the
     * caller to store with its own.
     */
    public DataObject addSoftwareLicense(SoftwareLicenseForm form, boolean save) throws Exception {
        DataObject licenseDO = newLicense(form, form.getLicensedSoftware(), form.getLicenseKey());
        if (!save) {
            return licenseDO;
        }
        licenseDO = repository.addSoftwareLicense(licenseDO);
        Long licenseId = (Long) licenseDO.getFirstRow("Resources").get("RESOURCEID");
        form.setLicenseID(licenseId);
        SoftwareUtil.getInstance().updateLicenseDetails(form, repository.getLicenseDetails(licenseId), false);
        return repository.getLicenseDetails(licenseId);
    }

    /** An upgrade license: stored as a new license, with the downgrade rights that the form's map names. */
    public DataObject addUpgradeSoftwareLicense(SoftwareLicenseForm form) throws Exception {
        DataObject licenseDO = addSoftwareLicense(form, true);
        Row license = licenseDO.getFirstRow("SoftwareLicenses");
        license.set("ISUPGRADELICENSE", Boolean.TRUE);
        licenseDO.updateRow(license);
        return repository.updateLicense(licenseDO);
    }

    private DataObject newLicense(SoftwareLicenseForm form, Long softwareId, String licenseKey) throws Exception {
        DataObject licenseDO = repository.createNewEmptyDataObject();
        Row resource = new Row("Resources");
        resource.set("RESOURCENAME", form.getLicenseName() != null && !form.getLicenseName().equals("") ? form.getLicenseName() : form.getSoftwareName());
        resource.set("COMPONENTID", form.getComponentID());
        resource.set("SITEID", form.getSite());
        if (form.getPurchaseLotId() != null) {
            resource.set("PURCHASELOTID", form.getPurchaseLotId());
        }
        licenseDO.addRow(resource);
        Row license = new Row("SoftwareLicenses");
        license.set("RESOURCEID", resource.get("RESOURCEID"));
        license.set("SOFTWAREID", softwareId);
        license.set("LICENSETYPEID", form.getLicenseType());
        license.set("LICENSEKEY", licenseKey);
        licenseDO.addRow(license);
        return licenseDO;
    }

    /**
     * The standard downgrade rights of the license: for each downgrade software (a Long key of the map,
     * its license key the value), a license of that software under the same type, recorded in
     * DowngradeLicenses against the base license. With save they are stored now, else added to licenseDO.
     */
    public DataObject handleStandardDowngradeLicenses(SoftwareLicenseForm form, DataObject licenseDO, Map downgradeSoftwares, boolean save) throws Exception {
        Row base = licenseDO.getFirstRow("SoftwareLicenses");
        DataObject downgrades = save ? repository.createNewEmptyDataObject() : licenseDO;
        for (Object key : downgradeSoftwares.keySet()) {
            if (!(key instanceof Long)) {
                continue;
            }
            Object value = downgradeSoftwares.get(key);
            DataObject one = newLicense(form, (Long) key, value == null ? null : value.toString());
            Row license = one.getFirstRow("SoftwareLicenses");
            license.set("ISDOWNGRADELICENSE", Boolean.TRUE);
            Row link = new Row("DowngradeLicenses");
            link.set("BASELICENSEID", base.get("RESOURCEID"));
            link.set("DOWNGRADEDLICENSEID", license.get("RESOURCEID"));
            link.set("DOWNGRADEDFROM", base.get("SOFTWAREID"));
            link.set("DOWNGRADEDTO", key);
            one.addRow(link);
            downgrades.merge(one);
        }
        return save ? repository.addSoftwareLicense(downgrades) : licenseDO;
    }

    /**
     * Allocates the software's installations that no license holds (on the form's site, all sites
     * when it has none) to the form's license, or to the software's licenses in turn, each up to its
     * installation count (none for an unlimited one).
     */
    public DataTransferObject handleAutoAssignLicense(AllocateSWLicenseForm form) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        try {
            Long siteId = form.getSiteId() == null ? Long.valueOf(-1L) : form.getSiteId();
            DataObject installations = repository.getSoftwareInstallations(form.getSoftwareId(), siteId);
            List<Row> free = new ArrayList<>();
            if (installations.containsTable("SoftwareInfo")) {
                for (Iterator it = installations.getRows("SoftwareInfo"); it.hasNext();) {
                    Row row = (Row) it.next();
                    if (row.get("LICENSEID") == null) {
                        free.add(row);
                    }
                }
            }
            List<Long> licenses = new ArrayList<>();
            if (form.getLicenseId() != null) {
                licenses.add(form.getLicenseId());
            } else {
                licenses.addAll(repository.getSoftwareLicenses(form.getSoftwareId()));
            }
            int allocated = 0;
            for (Long licenseId : licenses) {
                if (allocated == free.size()) {
                    break;
                }
                Long unlimited = repository.getAvailableFreeLicense(form.getSoftwareId(), licenseId);
                long room = Long.MAX_VALUE;
                if (unlimited == null || unlimited <= 0) {
                    DataObject license = repository.getBasicSoftwareLicenseDetails(licenseId);
                    Object count = license.containsTable("SoftwareLicenses") ? license.getFirstRow("SoftwareLicenses").get("INSTALLATIONSCOUNT") : null;
                    int used = Math.max(0, repository.getAllocatedInstallations(licenseId).size("SoftwareInfo"));
                    room = count == null ? 0 : ((Number) count).longValue() - used;
                }
                for (; room > 0 && allocated < free.size(); room--) {
                    Row row = free.get(allocated++);
                    row.set("LICENSEID", licenseId);
                    installations.updateRow(row);
                }
            }
            if (allocated > 0) {
                repository.updateSoftwareAllocation(installations);
            }
            dto.statusCode = free.isEmpty() || allocated == free.size() ? SoftwareConstants.ALLOCATION_SUCCESS
                    : allocated == 0 ? SoftwareConstants.NO_LICENSE_AVAILABLE : SoftwareConstants.INSUFFICIENT_LICENSE;
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = SoftwareConstants.ALLOCATION_ERROR;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /**
     * Renews the form's license: the form's details become a new license, which takes over the old
     * one's allocations and is recorded as its renewal.
     */
    public DataTransferObject renewLicense(SoftwareLicenseForm form) throws Exception {
        SoftwareDataTransferObject dto = new SoftwareDataTransferObject();
        Long oldLicenseId = form.getLicenseID();
        try {
            DataObject licenseDO = addSoftwareLicense(form, true);
            Long renewedLicenseId = (Long) licenseDO.getFirstRow("Resources").get("RESOURCEID");
            repository.updateLicenseAllocations(oldLicenseId, renewedLicenseId);
            repository.updateAlreadyRenewedHistory(oldLicenseId, renewedLicenseId);
            dto.setDataObject(licenseDO);
            dto.setLicenseId(renewedLicenseId);
            dto.statusCode = SoftwareConstants.SUCCESS;
        } catch (Exception exp) {
            exp.printStackTrace();
            dto.statusCode = SoftwareConstants.UNABLE_TO_RENEW_LICENSE;
            dto.message = exp.getMessage();
        }
        return dto;
    }

    /** Releases the installations that the license (or one of its downgrade licenses) is allocated to. */
    public void deAllocateLicenses(Long licenseId) throws Exception {
        CommonAssetUtil.getInstance().deAllocateLicenses(licenseId);
    }

    /** Releases the license from the software's installation on the workstation. */
    public void deAllocateLicenses(Long workstationId, Long softwareId, Long licenseId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("SoftwareInfo");
        query.setUpdateColumn("LICENSEID", null);
        query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, QueryConstants.EQUAL)));
        repository.update(query);
    }
}
