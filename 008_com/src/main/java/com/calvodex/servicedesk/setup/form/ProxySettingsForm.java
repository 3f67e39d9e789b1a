package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** The proxy server through which the server reaches outside services. */
public class ProxySettingsForm extends ActionForm {

    private Long proxyId;

    public Long getProxyId() {
        return proxyId;
    }

    public void setProxyId(Long proxyId) {
        this.proxyId = proxyId;
    }
}
