package com.adventnet.servicedesk.archive.form;

/** The archive's settings as the archive reads them: whether the exception rules apply to archiving and to deletion ("true" or "false"). */
public class SDArchiveConfigForm {

    private String allowExceptionForArchive = "false";
    private String allowExceptionForDeletion = "false";

    public String getAllowExceptionForArchive() {
        return allowExceptionForArchive;
    }

    public void setAllowExceptionForArchive(String allowExceptionForArchive) {
        this.allowExceptionForArchive = allowExceptionForArchive;
    }

    public String getAllowExceptionForDeletion() {
        return allowExceptionForDeletion;
    }

    public void setAllowExceptionForDeletion(String allowExceptionForDeletion) {
        this.allowExceptionForDeletion = allowExceptionForDeletion;
    }
}
