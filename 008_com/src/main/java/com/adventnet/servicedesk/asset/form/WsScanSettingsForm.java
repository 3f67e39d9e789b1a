package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/** The settings of workstation scans as their page gives them. */
public class WsScanSettingsForm extends ActionForm {

    private String ciId;
    private String credId1;
    private String credId2;
    private String deviceTypeId;
    private String domainId;
    private String isCI;
    private String networkId;
    private String wsId;

    public String getCiId() {
        return ciId;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCredId1() {
        return credId1;
    }

    public void setCredId1(String credId1) {
        this.credId1 = credId1;
    }

    public String getCredId2() {
        return credId2;
    }

    public void setCredId2(String credId2) {
        this.credId2 = credId2;
    }

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getIsCI() {
        return isCI;
    }

    public void setIsCI(String isCI) {
        this.isCI = isCI;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getWsId() {
        return wsId;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }
}
