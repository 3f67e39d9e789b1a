package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A site as the site page and the CSV import give it: its name, region and description, and for each of
 * its settings (operational hours, holidays, departments, groups, rules, SLAs, technicians) whether it
 * refers to the default site's, copies it or keeps its own ("refer", "copy", "custom"); and its postal address.
 */
public class SiteDefForm extends ActionForm {

    private String departmentsSetting;
    private String groupsSetting;
    private String assocTechSetting;
    private String description;
    private String holidaysSetting;
    private String operationalHoursSetting;
    private String region;
    private String rulesSetting;
    private String siteName;
    private String slaSetting;
    private String doorNumber;
    private String street;
    private String landmark;
    private String city;
    private String postalCode;
    private String state;
    private String country;
    private String relatedSettings;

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

}
