package com.adventnet.servicedesk.setup.form;

/**
 * Form bean of the vendor definition page: a vendor is an organization (OrgDefForm's name, address and contact
 * details) with its currency, contact person and that person's job title.
 */
public class VendorDefForm extends OrgDefForm {

    private String vendorCurrency;
    private String contactPerson;
    private String jobTitle;
    private String addNew;
    private String toShow;

    public String getVendorCurrency() {
        return vendorCurrency;
    }

    public void setVendorCurrency(String vendorCurrency) {
        this.vendorCurrency = vendorCurrency;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getAddNew() {
        return addNew;
    }

    public void setAddNew(String addNew) {
        this.addNew = addNew;
    }

    public String getToShow() {
        return toShow;
    }

    public void setToShow(String toShow) {
        this.toShow = toShow;
    }
}
