package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the mail to the users of a software: recipient, subject and description.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class NotifySWUserForm extends ActionForm {

    private String to = null;
    private String subject = null;
    private String desc = null;
    private String swName = null;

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

    public void setSwName(String swName) {
        this.swName = swName;
    }

    public String getSwName() {
        return this.swName;
    }
}
