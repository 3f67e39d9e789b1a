/*
 * Carries the list page's filter choices from the request to whoever reads the form, each as the
 * raw string sent. The fields are independent: no setter touches another field, and nothing here
 * parses, validates or combines values. Because reset is not overridden and ActionForm's own reset
 * does nothing, a reused instance keeps earlier values for parameters that a later request leaves
 * out.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the workstations list's filters: workstation, domain, asset and virtual machine types and the column search.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class WSListViewFilterForm extends ActionForm {

    /**
     * A String rather than a boolean, so an absent parameter (null) stays distinct from any value
     * sent, including an empty one; turning it into a flag is left to the reader.
     */
    private String isServer = null;
    private String wsType = null;
    private String domainType = null;
    private String assetType = null;
    private String vmServerType = null;
    private String vmHostId = null;
    /**
     * search, column, operator and value are kept as four unrelated strings, and nothing here
     * requires the others when one of them is set.
     */
    private String search = null;
    private String column = null;
    private String operator = null;
    private String value = null;
    private String vmHostType = null;
    private String selectedVMType = null;
    private String selectedVMHost = null;

    /**
     * Stores exactly what it is given, null or empty included; every setter below does the same.
     */
    public void setIsServer(String isServer) {
        this.isServer = isServer;
    }

    public String getIsServer() {
        return this.isServer;
    }

    public void setWsType(String wsType) {
        this.wsType = wsType;
    }

    public String getWsType() {
        return this.wsType;
    }

    public void setDomainType(String domainType) {
        this.domainType = domainType;
    }

    public String getDomainType() {
        return this.domainType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getAssetType() {
        return this.assetType;
    }

    public void setVmServerType(String vmServerType) {
        this.vmServerType = vmServerType;
    }

    public String getVmServerType() {
        return this.vmServerType;
    }

    public void setVmHostId(String vmHostId) {
        this.vmHostId = vmHostId;
    }

    public String getVmHostId() {
        return this.vmHostId;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getSearch() {
        return this.search;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getColumn() {
        return this.column;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return this.operator;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public void setVmHostType(String vmHostType) {
        this.vmHostType = vmHostType;
    }

    public String getVmHostType() {
        return this.vmHostType;
    }

    public void setSelectedVMType(String selectedVMType) {
        this.selectedVMType = selectedVMType;
    }

    public String getSelectedVMType() {
        return this.selectedVMType;
    }

    public void setSelectedVMHost(String selectedVMHost) {
        this.selectedVMHost = selectedVMHost;
    }

    public String getSelectedVMHost() {
        return this.selectedVMHost;
    }
}
