package com.adventnet.servicedesk.workorder.form;

/**
 * A request's form values as the request's utilities hand them on, which no file of the tree held: its
 * due dates (the resolution's and the first response's, as times in milliseconds written as text; null
 * for none) with the dates they had before the change, and the customer account and requester of the
 * editions' account mapping. WOTemplateUtil.setWorkorderFormValues fills it through its String setters.
 */
public class WorkOrderForm {

    private String dueByDate;
    private String dueByDateChanged;
    private String frDueByDate;
    private String frDueByDateChanged;
    private Long accountID;
    private String reqID;

    public String getDueByDate() {
        return dueByDate;
    }

    public void setDueByDate(String dueByDate) {
        this.dueByDate = dueByDate;
    }

    public String getDueByDateChanged() {
        return dueByDateChanged;
    }

    public void setDueByDateChanged(String dueByDateChanged) {
        this.dueByDateChanged = dueByDateChanged;
    }

    public String getFrDueByDate() {
        return frDueByDate;
    }

    public void setFrDueByDate(String frDueByDate) {
        this.frDueByDate = frDueByDate;
    }

    public String getFrDueByDateChanged() {
        return frDueByDateChanged;
    }

    public void setFrDueByDateChanged(String frDueByDateChanged) {
        this.frDueByDateChanged = frDueByDateChanged;
    }

    public Long getAccountID() {
        return accountID;
    }

    public void setAccountID(Long accountID) {
        this.accountID = accountID;
    }

    public String getReqID() {
        return reqID;
    }

    public void setReqID(String reqID) {
        this.reqID = reqID;
    }
}
