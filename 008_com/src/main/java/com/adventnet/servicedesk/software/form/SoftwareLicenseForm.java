/*
 * Gathers every value of a software licence page as separate properties, on top of the
 * additional-field support inherited from UDFForm; setters store what they get and getters return
 * it unchanged, so any check, conversion or default belongs to the caller. Counts and ids are
 * wrapper types and flags are Boolean, which lets null mark a value never given. Most dates stay
 * Strings, though warrentyExpiryDate is a Long, and the lists arrive as arrays of Strings or Longs
 * depending on the field.
 */
package com.adventnet.servicedesk.software.form;

import com.adventnet.servicedesk.UDFForm;

import java.util.Map;

/** A software licence as its page gives it, with its additional fields. */
public class SoftwareLicenseForm extends UDFForm {

    /**
     * Long ids, while allocateToWSList beside it holds Strings; the two lists use different types,
     * so code that mixes them must convert.
     */
    private Long[] allocateToUser;
    private String[] allocateToWSList;
    private Long allocateToWorkstation;
    private Long associatedServer;
    /**
     * A Long count with no lower bound enforced, so zero or a negative value is stored as given.
     */
    private Long calLicenseCount;
    /**
     * A Long, so only a numeric value can be stored in it.
     */
    private Long departmentName;
    private String description;
    /**
     * A raw Map with no key or value types, so every read needs a cast; the getter returns this
     * same map, and changes through it alter the form.
     */
    private Map downgradeSoftwares;
    private String expiryDate;
    private String hostID;
    private Long installationCount;
    private String licenseCategory;
    /**
     * Its JavaBeans property is licenseID, as the accessors are spelled, and softwareID further
     * down follows the same pattern; a request parameter must match that case exactly.
     */
    private Long licenseID;
    private String licenseKey;
    private String licenseName;
    /**
     * A Long code whose meanings this class does not define; any value is accepted.
     */
    private Long licenseOption;
    private Long licenseType;
    private Long noOfUsersAllowed;
    /**
     * The field is oSName, but Introspector keeps a name whose first two letters are capitals as
     * it is, so getOSName and setOSName form the property OSName, and that is the name a request
     * or page must use.
     */
    private String oSName;
    private String operation;
    /**
     * Integer rather than Long, unlike most counts here, so a value above 2147483647 cannot be
     * stored.
     */
    private Integer processorCount;
    /**
     * A Double, so sums of costs pick up binary rounding; 0.1 plus 0.2 gives 0.30000000000000004.
     */
    private Double purchaseCost;
    /**
     * Stored as received text; nothing here parses it or checks it against activeFromDate or
     * expiryDate.
     */
    private String purchaseDate;
    private Long site;
    private Long vendorID;
    private String activeFromDate;
    private String activeToDate;
    private Long alreadyPurchasedLicense;
    private Long componentID;
    private String installationType;
    /**
     * Each flag is a Boolean with get-prefixed accessors, so its property is iscompanylicense and
     * so on; being wrappers they can be null, and unboxing a null one in an if throws
     * NullPointerException.
     */
    private Boolean iscompanylicense;
    private Boolean isfreelicense;
    private Boolean isfreesupport;
    private Boolean isnodelockedlicense;
    private Boolean isperpetual;
    /**
     * Integer, while calLicenseCount and installationCount are Long; a caller comparing them has
     * to widen this one.
     */
    private Integer licenseCount;
    private String licenseTypeName;
    private Long licensedSoftware;
    private Long namedLicenseUsedBy;
    private Long notifyBefore;
    /**
     * As with oSName, getPOCustomID and setPOCustomID form the property POCustomID, since its
     * first two letters are capitals; the field's own spelling pOCustomID is not the property
     * name.
     */
    private String pOCustomID;
    private String poNumber;
    /**
     * Typed Object, so any value can be stored and each reader has to check and cast it.
     */
    private Object purchaseLotId;
    private Long softwareManufacturer;
    private String softwareName;
    private String trackby;
    private Long userAccessType;
    /**
     * Strings, whereas allUserList below holds Longs; nothing here relates the two.
     */
    private String[] userList;
    /**
     * A Long although the other dates here are Strings, so it cannot take the text form they use;
     * what number it holds is up to the caller.
     */
    private Long warrentyExpiryDate;
    /**
     * Kept apart from alreadyPurchasedLicense, a Long; nothing in this class keeps the key and
     * that id in step.
     */
    private String alreadyPurchasedLicenseKey;
    private Long[] allUserList;
    /**
     * The getter returns the array itself; both an empty array and null are possible, and callers
     * must handle both.
     */
    private Long[] installationIds;
    /**
     * Distinct from licensedSoftware and componentID; this class holds all three side by side and
     * relates none of them.
     */
    private Long softwareID;

    public Long[] getAllocateToUser() {
        return allocateToUser;
    }

    public void setAllocateToUser(Long[] allocateToUser) {
        this.allocateToUser = allocateToUser;
    }

    public String[] getAllocateToWSList() {
        return allocateToWSList;
    }

    public void setAllocateToWSList(String[] allocateToWSList) {
        this.allocateToWSList = allocateToWSList;
    }

    public Long getAllocateToWorkstation() {
        return allocateToWorkstation;
    }

    public void setAllocateToWorkstation(Long allocateToWorkstation) {
        this.allocateToWorkstation = allocateToWorkstation;
    }

    public Long getAssociatedServer() {
        return associatedServer;
    }

    public void setAssociatedServer(Long associatedServer) {
        this.associatedServer = associatedServer;
    }

    public Long getCalLicenseCount() {
        return calLicenseCount;
    }

    public void setCalLicenseCount(Long calLicenseCount) {
        this.calLicenseCount = calLicenseCount;
    }

    public Long getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(Long departmentName) {
        this.departmentName = departmentName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map getDowngradeSoftwares() {
        return downgradeSoftwares;
    }

    /**
     * Stores the map reference given, so later changes to that map by the caller show through
     * getDowngradeSoftwares.
     */
    public void setDowngradeSoftwares(Map downgradeSoftwares) {
        this.downgradeSoftwares = downgradeSoftwares;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getHostID() {
        return hostID;
    }

    public void setHostID(String hostID) {
        this.hostID = hostID;
    }

    public Long getInstallationCount() {
        return installationCount;
    }

    public void setInstallationCount(Long installationCount) {
        this.installationCount = installationCount;
    }

    public String getLicenseCategory() {
        return licenseCategory;
    }

    public void setLicenseCategory(String licenseCategory) {
        this.licenseCategory = licenseCategory;
    }

    public Long getLicenseID() {
        return licenseID;
    }

    public void setLicenseID(Long licenseID) {
        this.licenseID = licenseID;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public Long getLicenseOption() {
        return licenseOption;
    }

    public void setLicenseOption(Long licenseOption) {
        this.licenseOption = licenseOption;
    }

    public Long getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(Long licenseType) {
        this.licenseType = licenseType;
    }

    public Long getNoOfUsersAllowed() {
        return noOfUsersAllowed;
    }

    public void setNoOfUsersAllowed(Long noOfUsersAllowed) {
        this.noOfUsersAllowed = noOfUsersAllowed;
    }

    public String getOSName() {
        return oSName;
    }

    public void setOSName(String oSName) {
        this.oSName = oSName;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Integer getProcessorCount() {
        return processorCount;
    }

    public void setProcessorCount(Integer processorCount) {
        this.processorCount = processorCount;
    }

    public Double getPurchaseCost() {
        return purchaseCost;
    }

    public void setPurchaseCost(Double purchaseCost) {
        this.purchaseCost = purchaseCost;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public Long getSite() {
        return site;
    }

    public void setSite(Long site) {
        this.site = site;
    }

    public Long getVendorID() {
        return vendorID;
    }

    public void setVendorID(Long vendorID) {
        this.vendorID = vendorID;
    }

    public String getActiveFromDate() {
        return activeFromDate;
    }

    public void setActiveFromDate(String activeFromDate) {
        this.activeFromDate = activeFromDate;
    }

    public String getActiveToDate() {
        return activeToDate;
    }

    public void setActiveToDate(String activeToDate) {
        this.activeToDate = activeToDate;
    }

    public Long getAlreadyPurchasedLicense() {
        return alreadyPurchasedLicense;
    }

    public void setAlreadyPurchasedLicense(Long alreadyPurchasedLicense) {
        this.alreadyPurchasedLicense = alreadyPurchasedLicense;
    }

    public Long getComponentID() {
        return componentID;
    }

    public void setComponentID(Long componentID) {
        this.componentID = componentID;
    }

    public String getInstallationType() {
        return installationType;
    }

    public void setInstallationType(String installationType) {
        this.installationType = installationType;
    }

    /**
     * Returns the wrapper as stored; a caller wanting false for an unset flag must test for null
     * first, for example with Boolean.TRUE.equals(getIscompanylicense()).
     */
    public Boolean getIscompanylicense() {
        return iscompanylicense;
    }

    public void setIscompanylicense(Boolean iscompanylicense) {
        this.iscompanylicense = iscompanylicense;
    }

    public Boolean getIsfreelicense() {
        return isfreelicense;
    }

    public void setIsfreelicense(Boolean isfreelicense) {
        this.isfreelicense = isfreelicense;
    }

    public Boolean getIsfreesupport() {
        return isfreesupport;
    }

    public void setIsfreesupport(Boolean isfreesupport) {
        this.isfreesupport = isfreesupport;
    }

    public Boolean getIsnodelockedlicense() {
        return isnodelockedlicense;
    }

    public void setIsnodelockedlicense(Boolean isnodelockedlicense) {
        this.isnodelockedlicense = isnodelockedlicense;
    }

    public Boolean getIsperpetual() {
        return isperpetual;
    }

    public void setIsperpetual(Boolean isperpetual) {
        this.isperpetual = isperpetual;
    }

    public Integer getLicenseCount() {
        return licenseCount;
    }

    public void setLicenseCount(Integer licenseCount) {
        this.licenseCount = licenseCount;
    }

    public String getLicenseTypeName() {
        return licenseTypeName;
    }

    public void setLicenseTypeName(String licenseTypeName) {
        this.licenseTypeName = licenseTypeName;
    }

    public Long getLicensedSoftware() {
        return licensedSoftware;
    }

    public void setLicensedSoftware(Long licensedSoftware) {
        this.licensedSoftware = licensedSoftware;
    }

    public Long getNamedLicenseUsedBy() {
        return namedLicenseUsedBy;
    }

    public void setNamedLicenseUsedBy(Long namedLicenseUsedBy) {
        this.namedLicenseUsedBy = namedLicenseUsedBy;
    }

    public Long getNotifyBefore() {
        return notifyBefore;
    }

    public void setNotifyBefore(Long notifyBefore) {
        this.notifyBefore = notifyBefore;
    }

    public String getPOCustomID() {
        return pOCustomID;
    }

    public void setPOCustomID(String pOCustomID) {
        this.pOCustomID = pOCustomID;
    }

    public String getPoNumber() {
        return poNumber;
    }

    public void setPoNumber(String poNumber) {
        this.poNumber = poNumber;
    }

    /**
     * Returns whatever object was set, possibly null, with no type guarantee.
     */
    public Object getPurchaseLotId() {
        return purchaseLotId;
    }

    public void setPurchaseLotId(Object purchaseLotId) {
        this.purchaseLotId = purchaseLotId;
    }

    public Long getSoftwareManufacturer() {
        return softwareManufacturer;
    }

    public void setSoftwareManufacturer(Long softwareManufacturer) {
        this.softwareManufacturer = softwareManufacturer;
    }

    public String getSoftwareName() {
        return softwareName;
    }

    public void setSoftwareName(String softwareName) {
        this.softwareName = softwareName;
    }

    public String getTrackby() {
        return trackby;
    }

    public void setTrackby(String trackby) {
        this.trackby = trackby;
    }

    public Long getUserAccessType() {
        return userAccessType;
    }

    public void setUserAccessType(Long userAccessType) {
        this.userAccessType = userAccessType;
    }

    public String[] getUserList() {
        return userList;
    }

    public void setUserList(String[] userList) {
        this.userList = userList;
    }

    public Long getWarrentyExpiryDate() {
        return warrentyExpiryDate;
    }

    public void setWarrentyExpiryDate(Long warrentyExpiryDate) {
        this.warrentyExpiryDate = warrentyExpiryDate;
    }

    public String getAlreadyPurchasedLicenseKey() {
        return alreadyPurchasedLicenseKey;
    }

    public void setAlreadyPurchasedLicenseKey(String alreadyPurchasedLicenseKey) {
        this.alreadyPurchasedLicenseKey = alreadyPurchasedLicenseKey;
    }

    public Long[] getAllUserList() {
        return allUserList;
    }

    public void setAllUserList(Long[] allUserList) {
        this.allUserList = allUserList;
    }

    public Long[] getInstallationIds() {
        return installationIds;
    }

    public void setInstallationIds(Long[] installationIds) {
        this.installationIds = installationIds;
    }

    public Long getSoftwareID() {
        return softwareID;
    }

    public void setSoftwareID(Long softwareID) {
        this.softwareID = softwareID;
    }
}
