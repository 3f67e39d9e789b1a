/*
 * Collects the scan-settings page's submitted values as raw strings for whatever reads the form.
 * Each field is set only by its own setter and read by its own getter, with no checks and no link
 * between fields, so which combination is meaningful is decided where the form is read. Since
 * reset is left as ActionForm's no-op, a reused instance keeps its earlier values.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of a workstation's scan settings: its domain or network, credentials, remote desktop settings and agent.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class WsScanSettingsForm extends ActionForm {

    /**
     * Ids are Strings, so a non-numeric value binds without error; parsing, and any failure of it,
     * happens where the id is read.
     */
    private String domainId = null;
    private String networkId = null;
    /**
     * The two credential ids are independent fields, and either, both or neither may be null.
     */
    private String credId1 = null;
    private String credId2 = null;
    private String isCI = null;
    private String ciId = null;
    private String wsId = null;
    private String deviceTypeId = null;
    /**
     * saveandScan, save and saveandInstall are separate fields, and nothing here makes them
     * exclusive, so a request may set any number of them.
     */
    private String saveandScan = null;
    private String rdsId = null;
    private String agentAction = null;
    private String save = null;
    private String saveandInstall = null;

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

    public void setCredId2(String credId2) {
        this.credId2 = credId2;
    }

    public String getCredId2() {
        return this.credId2;
    }

    public void setIsCI(String isCI) {
        this.isCI = isCI;
    }

    public String getIsCI() {
        return this.isCI;
    }

    public void setCiId(String ciId) {
        this.ciId = ciId;
    }

    public String getCiId() {
        return this.ciId;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getWsId() {
        return this.wsId;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getDeviceTypeId() {
        return this.deviceTypeId;
    }

    public void setSaveandScan(String saveandScan) {
        this.saveandScan = saveandScan;
    }

    public String getSaveandScan() {
        return this.saveandScan;
    }

    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }

    public String getRdsId() {
        return this.rdsId;
    }

    public void setAgentAction(String agentAction) {
        this.agentAction = agentAction;
    }

    public String getAgentAction() {
        return this.agentAction;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSave() {
        return this.save;
    }

    public void setSaveandInstall(String saveandInstall) {
        this.saveandInstall = saveandInstall;
    }

    public String getSaveandInstall() {
        return this.saveandInstall;
    }
}
