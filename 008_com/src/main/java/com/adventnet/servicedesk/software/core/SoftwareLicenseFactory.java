package com.adventnet.servicedesk.software.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.framework.core.BusinessObject;

import java.util.Map;

/**
 * Software licenses: a new license (its Resources and SoftwareLicenses rows, then the form's details
 * through SoftwareUtil.updateLicenseDetails), its standard downgrade licenses, and the release of its
 * allocations to installations.
 */
public class SoftwareLicenseFactory implements BusinessObject {

    private final SoftwareLicenseRepository repository = new SoftwareLicenseRepository();

    public DataObject addSoftwareLicense(SoftwareLicenseForm form) throws Exception {
        return addSoftwareLicense(form, true);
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

    /** Releases the installations that the license is allocated to. */
    public void deAllocateLicenses(Long licenseId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("SoftwareInfo");
        query.setUpdateColumn("LICENSEID", null);
        query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), licenseId, QueryConstants.EQUAL));
        repository.update(query);
    }
}
