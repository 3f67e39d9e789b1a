package com.adventnet.servicedesk.software.form;

import com.adventnet.servicedesk.UDFForm;

/**
 * A page's form with additional fields and attachments (their paths, sizes, descriptions, names), the base of
 * LicenseAgreementForm: the agreement's callers look the additional fields' accessors up two classes above it, on
 * UDFForm.
 */
public class AttachmentUDFForm extends UDFForm {

    private String[] attPath;
    private String[] attSize;
    private String[] att_desc;
    private String[] attach;

    public String[] getAttPath() {
        return attPath;
    }

    public void setAttPath(String[] attPath) {
        this.attPath = attPath;
    }

    public String[] getAttSize() {
        return attSize;
    }

    public void setAttSize(String[] attSize) {
        this.attSize = attSize;
    }

    public String[] getAtt_desc() {
        return att_desc;
    }

    public void setAtt_desc(String[] att_desc) {
        this.att_desc = att_desc;
    }

    public String[] getAttach() {
        return attach;
    }

    public void setAttach(String[] attach) {
        this.attach = attach;
    }
}
