package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * Form bean of the API settings page (APIAction): whether the API is on, its logs and new registrations, how many
 * records and fields a call returns, what null values are answered as and the date format of comparisons.
 */
public class APIForm extends ActionForm {

    private boolean allowAPI;
    private boolean logAPI;
    private boolean allowAPIRegistration;
    private Integer fetchRecordSize;
    private Integer fetchFieldSize;
    private String replaceNullAs;
    private String dateFormat;

    public boolean isAllowAPI() {
        return allowAPI;
    }

    public void setAllowAPI(boolean allowAPI) {
        this.allowAPI = allowAPI;
    }

    public boolean isLogAPI() {
        return logAPI;
    }

    public void setLogAPI(boolean logAPI) {
        this.logAPI = logAPI;
    }

    public boolean isAllowAPIRegistration() {
        return allowAPIRegistration;
    }

    public void setAllowAPIRegistration(boolean allowAPIRegistration) {
        this.allowAPIRegistration = allowAPIRegistration;
    }

    public Integer getFetchRecordSize() {
        return fetchRecordSize;
    }

    public void setFetchRecordSize(Integer fetchRecordSize) {
        this.fetchRecordSize = fetchRecordSize;
    }

    public Integer getFetchFieldSize() {
        return fetchFieldSize;
    }

    public void setFetchFieldSize(Integer fetchFieldSize) {
        this.fetchFieldSize = fetchFieldSize;
    }

    public String getReplaceNullAs() {
        return replaceNullAs;
    }

    public void setReplaceNullAs(String replaceNullAs) {
        this.replaceNullAs = replaceNullAs;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
