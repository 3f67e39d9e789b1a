package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** The proxy server through which the server reaches outside services. */
public class ProxySettingsForm extends ActionForm {

    private String proxyId;

    public String getProxyId() {
        return proxyId;
    }

    public void setProxyId(String proxyId) {
        this.proxyId = proxyId;
    }
}
