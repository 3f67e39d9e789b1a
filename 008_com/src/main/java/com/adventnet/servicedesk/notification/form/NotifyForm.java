/*
 * Holds one notification's fields as plain strings, which Struts fills by name from the notify
 * page's request through these setters. The form neither validates nor converts anything, so any
 * property may be null, empty or malformed, and the action that reads it must check and parse each
 * value itself.
 */
package com.adventnet.servicedesk.notification.form;

import org.apache.struts.action.ActionForm;

/**
 * A notification as its notify page gives it: the record (module, id), the recipients (to, cc, the user and whom it
 * notifies), the subject and content with its type, whether to mail it, and the submit button that sends it.
 */
public class NotifyForm extends ActionForm {

    private String ccAddress;
    private String contentType;
    private String desc;
    /**
     * Kept as text, not a boolean, so the reader decides which values mean on, and null means the
     * page sent nothing.
     */
    private String enableNotify;
    /**
     * The record's id stays text here, and a reader must parse it and handle null or non-numeric
     * input.
     */
    private String id;
    private String module;
    private String notifyTo;
    private String orgReqIDStr;
    private String subject;
    /**
     * Holds the posted button value, and the form never clears it, since it does not override
     * reset.
     */
    private String submit;
    private String to;
    private String userID;

    public String getCcAddress() {
        return ccAddress;
    }

    public void setCcAddress(String ccAddress) {
        this.ccAddress = ccAddress;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getEnableNotify() {
        return enableNotify;
    }

    public void setEnableNotify(String enableNotify) {
        this.enableNotify = enableNotify;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getNotifyTo() {
        return notifyTo;
    }

    public void setNotifyTo(String notifyTo) {
        this.notifyTo = notifyTo;
    }

    public String getOrgReqIDStr() {
        return orgReqIDStr;
    }

    public void setOrgReqIDStr(String orgReqIDStr) {
        this.orgReqIDStr = orgReqIDStr;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
