package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the mail to a workstation's owner: recipient, subject and description.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class NotifyWSOwnerForm extends ActionForm {

    private String submit = null;
    private String to = null;
    private String subject = null;
    private String desc = null;

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getSubmit() {
        return this.submit;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTo() {
        return this.to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc;
    }
}
