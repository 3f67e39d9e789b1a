/*
 * Stand-in for the reports integration's client (a host, not rebuilt): the state of a helpdesk's
 * instant syncs, as its sync page keeps it: the uploads of the day (count and day of month), the
 * kind of the running upload, the log checker's count and whether a failed sync is tried again.
 */
package com.calvodex.zrmeinteg.client.form;

import org.apache.struts.action.ActionForm;

public class ZRInstantSyncForm extends ActionForm {

    private int zrUploadingCount;
    private int zrUploadingDate;
    private int zrLogCheckerCount;
    private boolean reAttemptStatus;
    private String uploadType;

    public void setInstantSyncDetails(int count, int date) {
        this.zrUploadingCount = count;
        this.zrUploadingDate = date;
    }

    public int getZrUploadingCount() {
        return zrUploadingCount;
    }

    public int getZrUploadingDate() {
        return zrUploadingDate;
    }

    public int getZrLogCheckerCount() {
        return zrLogCheckerCount;
    }

    public void setZrLogCheckerCount(int zrLogCheckerCount) {
        this.zrLogCheckerCount = zrLogCheckerCount;
    }

    public boolean getReAttemptStatus() {
        return reAttemptStatus;
    }

    public void setReAttemptStatus(boolean reAttemptStatus) {
        this.reAttemptStatus = reAttemptStatus;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }
}
