package com.calvodex.sdpod.v3api.bean;

/**
 * The MSP edition's request bean, which no file of the tree held: a request of a customer account, as the SCP
 * edition's SCPWorkOrder extends it. Its account is held as an entity reference and read back by id, as
 * SCPWorkOrder holds the sub account.
 */
public class MSPWorkOrder extends WorkOrder {

    public Long getAccountID() {
        return getReferEntityID("account");
    }

    public void setAccountID(Long accountID) {
        this.setReferEntityID("account", "account", accountID);
    }
}
