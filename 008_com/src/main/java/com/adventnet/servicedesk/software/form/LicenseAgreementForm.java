/*
 * Gathers a licence agreement's values, its purchase details and the id lists of a selection, with
 * the attachment arrays inherited from AttachmentUDFForm; setters store and getters return the
 * given objects unchanged. Dates stay Strings, so parsing and format checks belong to the caller.
 * Ids and counts are wrapper types, which lets null mean a value never set, apart from zero.
 */
package com.adventnet.servicedesk.software.form;

/** A licence agreement as its page gives it, with its additional fields. */
public class LicenseAgreementForm extends AttachmentUDFForm {

    /**
     * Null until set; it is the agreement's single id, while agreementIds holds several.
     */
    private Long agreementId;
    private String agreementNumber;
    private String authorizationNumber;
    private String description;
    /**
     * Kept as the text received; no date parsing happens in this class, so an invalid date is only
     * found by whoever reads it.
     */
    private String expiryDate;
    private String invoiceDate;
    private String invoiceNumber;
    /**
     * A Long rather than a primitive, so an absent value reads as null and must be checked before
     * unboxing, or a NullPointerException follows.
     */
    private Long notifyBefore;
    /**
     * The getter returns this array itself, so a caller that edits it edits the form's state.
     */
    private Long[] notifyUsersList;
    private String poDate;
    private String poDesc;
    private String poName;
    private String poNumber;
    private String purchaseDate;
    private Long[] searchedLicenseId;
    private Long softwareManufacturer;
    private String terms;
    /**
     * A Double, so amounts carry binary floating-point rounding; for example 0.1 plus 0.2 sums to
     * 0.30000000000000004, which a caller adding amounts has to allow for.
     */
    private Double totalAmount;
    /**
     * Its JavaBeans property name is vendorID, from the accessor names, and a request parameter
     * must match that case.
     */
    private Long vendorID;
    /**
     * A free-form String; this class does not restrict it to any set of values.
     */
    private String operation;
    /**
     * Its property is expirydays, with a lowercase d; nothing here keeps it consistent with
     * expiryDate.
     */
    private Long expirydays;
    private Long[] agreementIds;
    private Long[] licenseIds;
    /**
     * Strings, unlike the Long id arrays around it, so any numeric parsing is left to the caller.
     */
    private String[] rowIds;
    /**
     * Like rowIds, no length rule ties it to any other array here.
     */
    private String[] fromList;

    public Long getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(Long agreementId) {
        this.agreementId = agreementId;
    }

    public String getAgreementNumber() {
        return agreementNumber;
    }

    public void setAgreementNumber(String agreementNumber) {
        this.agreementNumber = agreementNumber;
    }

    public String getAuthorizationNumber() {
        return authorizationNumber;
    }

    public void setAuthorizationNumber(String authorizationNumber) {
        this.authorizationNumber = authorizationNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public Long getNotifyBefore() {
        return notifyBefore;
    }

    public void setNotifyBefore(Long notifyBefore) {
        this.notifyBefore = notifyBefore;
    }

    public Long[] getNotifyUsersList() {
        return notifyUsersList;
    }

    public void setNotifyUsersList(Long[] notifyUsersList) {
        this.notifyUsersList = notifyUsersList;
    }

    public String getPoDate() {
        return poDate;
    }

    public void setPoDate(String poDate) {
        this.poDate = poDate;
    }

    public String getPoDesc() {
        return poDesc;
    }

    public void setPoDesc(String poDesc) {
        this.poDesc = poDesc;
    }

    public String getPoName() {
        return poName;
    }

    public void setPoName(String poName) {
        this.poName = poName;
    }

    public String getPoNumber() {
        return poNumber;
    }

    public void setPoNumber(String poNumber) {
        this.poNumber = poNumber;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public Long[] getSearchedLicenseId() {
        return searchedLicenseId;
    }

    public void setSearchedLicenseId(Long[] searchedLicenseId) {
        this.searchedLicenseId = searchedLicenseId;
    }

    public Long getSoftwareManufacturer() {
        return softwareManufacturer;
    }

    public void setSoftwareManufacturer(Long softwareManufacturer) {
        this.softwareManufacturer = softwareManufacturer;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Long getVendorID() {
        return vendorID;
    }

    public void setVendorID(Long vendorID) {
        this.vendorID = vendorID;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Long getExpirydays() {
        return expirydays;
    }

    public void setExpirydays(Long expirydays) {
        this.expirydays = expirydays;
    }

    public Long[] getAgreementIds() {
        return agreementIds;
    }

    public void setAgreementIds(Long[] agreementIds) {
        this.agreementIds = agreementIds;
    }

    public Long[] getLicenseIds() {
        return licenseIds;
    }

    public void setLicenseIds(Long[] licenseIds) {
        this.licenseIds = licenseIds;
    }

    public String[] getRowIds() {
        return rowIds;
    }

    public void setRowIds(String[] rowIds) {
        this.rowIds = rowIds;
    }

    public String[] getFromList() {
        return fromList;
    }

    public void setFromList(String[] fromList) {
        this.fromList = fromList;
    }
}
