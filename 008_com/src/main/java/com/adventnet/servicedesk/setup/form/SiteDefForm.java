/*
 * Holds a site's values as plain properties that AdminOperationalUtil reads when it adds or saves
 * the site. setSiteConfigurationSettings stores the eight setting strings as configurations 1 to
 * 8. addSiteInfo and updateSiteInfo write the name, description, region and address into the
 * organisation, site and postal address rows, and updateSiteInfo also writes the time zone and
 * contact details. Every setter stores its value unchanged and every getter returns it. No
 * defaults, checks or reset are given here, so all properties start null.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A site as the site page and the CSV import give it: its name, region and description, and for each of
 * its settings (operational hours, holidays, departments, groups, rules, SLAs, technicians) whether it
 * refers to the default site's, copies it or keeps its own ("refer", "copy", "custom"); and its postal address.
 */
public class SiteDefForm extends ActionForm {

    /**
     * setSiteConfigurationSettings reads the settings in a fixed order, not the order declared
     * here: operational hours 1, holidays 2, departments 3, groups 4, rules 5, SLA 6,
     * assocTechSetting 7, relatedSettings 8; a null one is stored as the refer constant.
     */
    private String departmentsSetting;
    private String groupsSetting;
    /**
     * When assocTechSetting is null or equals the refer constant, saving the new site's settings
     * also gives the default site's technicians the new site in UserSiteMapping.
     */
    private String assocTechSetting;
    private String description;
    private String holidaysSetting;
    private String operationalHoursSetting;
    /**
     * The region may be an id or a name: a null or blank value, or "None" in any case, gives no
     * region; a value of digits only such as "12" is taken as id 12; any other is looked up by
     * REGIONNAME.
     */
    private String region;
    private String rulesSetting;
    /**
     * addSiteInfo and updateSiteInfo trim the name before storing it, so a null name makes them
     * throw NullPointerException, and " Main " is stored as "Main".
     */
    private String siteName;
    private String slaSetting;
    /**
     * addSiteInfo adds a postal address only when city, street or country is non-null, so a door
     * number, landmark, postal code or state given alone is not saved on adding; updateSiteInfo
     * always writes all seven fields and adds the address rows where the site had none.
     */
    private String doorNumber;
    private String street;
    private String landmark;
    private String city;
    private String postalCode;
    private String state;
    private String country;
    private String relatedSettings;
    // the site page: the site edited (itemID), the button pressed, the organisation roles (JSON), whether the site is
    // deleted, its time zone (TimeZoneDefinition id), contact details, and the sites it refers to (rules, hours, holidays)
    private String itemID;
    private String addButton;
    private String addAndAddNew;
    private String updateButton;
    private String updateAndAddNew;
    private String cancel;
    private String divToShow;
    private String roleDetails;
    private String siteisDeleted;
    /**
     * updateSiteInfo stores this string as given in SiteDefinition's TIMEZONEID, with no parsing
     * or check here.
     */
    private String timeZone;
    /**
     * On update the four organisation contact properties go to AaaContactInfo's EMAILID, LANDLINE,
     * FAX and WEB_URL; addSiteInfo does not write them.
     */
    private String organizationEmail;
    private String organizationPhone;
    private String organizationFax;
    private String organizationUrl;
    private Long siteRefer;
    private Long siteReferOper;
    private Long siteReferHoli;

    public String getDepartmentsSetting() {
        return departmentsSetting;
    }

    public void setDepartmentsSetting(String departmentsSetting) {
        this.departmentsSetting = departmentsSetting;
    }

    public String getGroupsSetting() {
        return groupsSetting;
    }

    public void setGroupsSetting(String groupsSetting) {
        this.groupsSetting = groupsSetting;
    }

    public String getAssocTechSetting() {
        return assocTechSetting;
    }

    public void setAssocTechSetting(String assocTechSetting) {
        this.assocTechSetting = assocTechSetting;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHolidaysSetting() {
        return holidaysSetting;
    }

    public void setHolidaysSetting(String holidaysSetting) {
        this.holidaysSetting = holidaysSetting;
    }

    public String getOperationalHoursSetting() {
        return operationalHoursSetting;
    }

    public void setOperationalHoursSetting(String operationalHoursSetting) {
        this.operationalHoursSetting = operationalHoursSetting;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRulesSetting() {
        return rulesSetting;
    }

    public void setRulesSetting(String rulesSetting) {
        this.rulesSetting = rulesSetting;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSlaSetting() {
        return slaSetting;
    }

    public void setSlaSetting(String slaSetting) {
        this.slaSetting = slaSetting;
    }

    public String getDoorNumber() {
        return doorNumber;
    }

    public void setDoorNumber(String doorNumber) {
        this.doorNumber = doorNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRelatedSettings() {
        return relatedSettings;
    }

    public void setRelatedSettings(String relatedSettings) {
        this.relatedSettings = relatedSettings;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getAddButton() {
        return addButton;
    }

    public void setAddButton(String addButton) {
        this.addButton = addButton;
    }

    public String getAddAndAddNew() {
        return addAndAddNew;
    }

    public void setAddAndAddNew(String addAndAddNew) {
        this.addAndAddNew = addAndAddNew;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    public String getUpdateAndAddNew() {
        return updateAndAddNew;
    }

    public void setUpdateAndAddNew(String updateAndAddNew) {
        this.updateAndAddNew = updateAndAddNew;
    }

    public String getCancel() {
        return cancel;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public String getDivToShow() {
        return divToShow;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    public String getRoleDetails() {
        return roleDetails;
    }

    public void setRoleDetails(String roleDetails) {
        this.roleDetails = roleDetails;
    }

    public String getSiteisDeleted() {
        return siteisDeleted;
    }

    public void setSiteisDeleted(String siteisDeleted) {
        this.siteisDeleted = siteisDeleted;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getOrganizationEmail() {
        return organizationEmail;
    }

    public void setOrganizationEmail(String organizationEmail) {
        this.organizationEmail = organizationEmail;
    }

    public String getOrganizationPhone() {
        return organizationPhone;
    }

    public void setOrganizationPhone(String organizationPhone) {
        this.organizationPhone = organizationPhone;
    }

    public String getOrganizationFax() {
        return organizationFax;
    }

    public void setOrganizationFax(String organizationFax) {
        this.organizationFax = organizationFax;
    }

    public String getOrganizationUrl() {
        return organizationUrl;
    }

    public void setOrganizationUrl(String organizationUrl) {
        this.organizationUrl = organizationUrl;
    }

    /**
     * Returns the boxed value, so a caller that unboxes an unset reference into a long gets
     * NullPointerException; the same holds for siteReferOper and siteReferHoli.
     */
    public Long getSiteRefer() {
        return siteRefer;
    }

    public void setSiteRefer(Long siteRefer) {
        this.siteRefer = siteRefer;
    }

    public Long getSiteReferOper() {
        return siteReferOper;
    }

    public void setSiteReferOper(Long siteReferOper) {
        this.siteReferOper = siteReferOper;
    }

    public Long getSiteReferHoli() {
        return siteReferHoli;
    }

    public void setSiteReferHoli(Long siteReferHoli) {
        this.siteReferHoli = siteReferHoli;
    }

}
