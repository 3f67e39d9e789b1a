package com.adventnet.servicedesk.setup.form;

/**
 * The customer portal edition's account page: a sub account's name (under the account named by accountName), the
 * account's time zone and industry (ids, as text) and its annual revenue.
 */
public class SCPAccountDefForm extends AccountDefForm {

    private String subAccountName;
    private String timeZone;
    private String industry;
    private Double annualRevenue;

    public String getSubAccountName() {
        return subAccountName;
    }

    public void setSubAccountName(String subAccountName) {
        this.subAccountName = subAccountName;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public Double getAnnualRevenue() {
        return annualRevenue;
    }

    public void setAnnualRevenue(Double annualRevenue) {
        this.annualRevenue = annualRevenue;
    }
}
