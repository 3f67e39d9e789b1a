/*
 * Collects the distributed scan page's parameters, from the file list's checked rows to the remote
 * schedule, for the action that acts on them. Each of the ten properties has a plain getter and
 * setter with no parsing. The schedule's time parts and start date therefore stay as text until
 * the caller converts them.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the distributed scan's export and import: the remote server's schedule and the files checked.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class ExportImportForm extends ActionForm {

    private String submit = null;
    private String site = null;
    private String delete = null;
    /**
     * Null when no row is checked, since the browser then sends no value for this parameter.
     * Otherwise it holds one entry per checked box, in the order the request lists them.
     */
    private String[] checkbox = null;
    private String mailto = null;
    private String remoteScheduleStatus = null;
    /**
     * hours, minutes and days are separate Strings with no range check. Values such as 25 hours or
     * 75 minutes are stored as sent, and any limit is left to the code that reads them.
     */
    private String hours = null;
    private String minutes = null;
    private String days = null;
    /**
     * The start date is kept as the raw text sent; no date format is assumed or checked here.
     */
    private String remoteScheduleStartDate = null;

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getSubmit() {
        return this.submit;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSite() {
        return this.site;
    }

    public void setDelete(String delete) {
        this.delete = delete;
    }

    public String getDelete() {
        return this.delete;
    }

    /**
     * Keeps the given array itself, not a copy.
     */
    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String[] getCheckbox() {
        return this.checkbox;
    }

    public void setMailto(String mailto) {
        this.mailto = mailto;
    }

    public String getMailto() {
        return this.mailto;
    }

    public void setRemoteScheduleStatus(String remoteScheduleStatus) {
        this.remoteScheduleStatus = remoteScheduleStatus;
    }

    public String getRemoteScheduleStatus() {
        return this.remoteScheduleStatus;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getHours() {
        return this.hours;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getMinutes() {
        return this.minutes;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getDays() {
        return this.days;
    }

    public void setRemoteScheduleStartDate(String remoteScheduleStartDate) {
        this.remoteScheduleStartDate = remoteScheduleStartDate;
    }

    public String getRemoteScheduleStartDate() {
        return this.remoteScheduleStartDate;
    }
}
