/*
 * Struts form of the proxy settings: the id, host, port, user name and password, each only kept
 * and handed back; ProxySettingsUtil.getProxyDetails fills it from the one ProxyConfiguration row.
 */
package com.calvodex.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/** The proxy server through which the server reaches outside services. */
public class ProxySettingsForm extends ActionForm {

    /**
     * The PROXYID of that row; null on a form not yet filled from it.
     */
    private Long proxyId;

    public Long getProxyId() {
        return proxyId;
    }

    public void setProxyId(Long proxyId) {
        this.proxyId = proxyId;
    }

    private String proxyHost;
    /**
     * The port is text here: the stored number is turned into its string, and null stays null.
     */
    private String proxyPort;
    private String proxyUserName;
    private String proxyPassword;

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
