/*
 * A Struts form bean that keeps, as plain strings, the value submitted for each technician field
 * of the import. Each value is stored and returned unchanged, with no parsing or check.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** The column mapping of a technician import from a CSV file. */
public class ConfirmTechImportForm extends ActionForm {

    /**
     * Kept as a string like the others; no numeric check is made here.
     */
    private String costPerHour;
    private String emailId;
    private String empId;
    private String jobTitle;
    private String mobile;
    private String name;
    private String phone;
    private String smsMailId;

    public String getCostPerHour() {
        return costPerHour;
    }

    public void setCostPerHour(String costPerHour) {
        this.costPerHour = costPerHour;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSmsMailId() {
        return smsMailId;
    }

    public void setSmsMailId(String smsMailId) {
        this.smsMailId = smsMailId;
    }
}
