package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A customer account as the accounts' page gives it: the account edited (itemID), its name, and the bulk update
 * button when several accounts are updated at once.
 */
public class AccountDefForm extends ActionForm {

    private String itemID;
    private String accountName;
    private String bulkUpdateButton;

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getBulkUpdateButton() {
        return bulkUpdateButton;
    }

    public void setBulkUpdateButton(String bulkUpdateButton) {
        this.bulkUpdateButton = bulkUpdateButton;
    }
}
