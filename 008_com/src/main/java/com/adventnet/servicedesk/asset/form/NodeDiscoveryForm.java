package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the scan of one node: its domain or network and credentials.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class NodeDiscoveryForm extends ActionForm {

    private String startScanButton = null;
    private String name = null;
    private String cancelButton = null;
    private String domainId = null;
    private String networkId = null;
    private String credId1 = null;

    public void setStartScanButton(String startScanButton) {
        this.startScanButton = startScanButton;
    }

    public String getStartScanButton() {
        return this.startScanButton;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCancelButton(String cancelButton) {
        this.cancelButton = cancelButton;
    }

    public String getCancelButton() {
        return this.cancelButton;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainId() {
        return this.domainId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getNetworkId() {
        return this.networkId;
    }

    public void setCredId1(String credId1) {
        this.credId1 = credId1;
    }

    public String getCredId1() {
        return this.credId1;
    }
}
