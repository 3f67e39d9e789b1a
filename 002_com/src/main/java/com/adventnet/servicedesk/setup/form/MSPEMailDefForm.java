package com.adventnet.servicedesk.setup.form;

/**
 * The MSP edition's mail server settings form, which no file of the tree held: the core EMailDefForm with the
 * account whose outgoing mail server is set (0 or none: the server of no particular account).
 */
public class MSPEMailDefForm extends EMailDefForm {

    private Long accountId;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
}
