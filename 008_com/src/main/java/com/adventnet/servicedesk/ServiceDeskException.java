package com.adventnet.servicedesk;

/** A failure of a service desk operation, with the error code that tells it apart (-1 for none). */
public class ServiceDeskException extends Exception {

    private int errorCode;

    public ServiceDeskException() {
        this.errorCode = -1;
    }

    public ServiceDeskException(String message) {
        super(message);
        this.errorCode = -1;
    }

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    private com.calvodex.servicedesk.framework.form.StatusMessageForm statusMessageForm;

    /** The message that tells the user of the failure (MessageUtil.handleServiceDeskException shows it). */
    public com.calvodex.servicedesk.framework.form.StatusMessageForm getStatusMessageForm() {
        return statusMessageForm;
    }

    public void setStatusMessageForm(com.calvodex.servicedesk.framework.form.StatusMessageForm statusMessageForm) {
        this.statusMessageForm = statusMessageForm;
    }
}
