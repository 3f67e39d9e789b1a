package com.calvodex.sdpod.v3api.bean;

/**
 * The MSP edition's request bean, which no file of the tree held: a request of a customer account, as the SCP
 * edition's SCPWorkOrder extends it. Its own members are the request's account and its site's name, which the
 * edition's add util reads.
 */
public class MSPWorkOrder extends WorkOrder {

    public Long getAccountID() {
        return getReferEntityID("account");
    }

    public void setAccountID(Long accountID) {
        setReferEntityID("account", "account", accountID);
    }

    /** The name that the request gives its site (the site's "name"), or null. */
    public String getSiteName() {
        org.json.JSONObject site = optJSONObject("site");
        return site == null ? null : site.optString("name", null);
    }
}
