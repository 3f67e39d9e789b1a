/*
 * Carries one submission of the depreciation screen as plain properties. Every numeric input is
 * kept as unparsed text, so percentages, cost and useful life reach the reader exactly as typed;
 * nothing here validates or converts them.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of an asset's depreciation: its method, salvage value, useful life and the products it applies to.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class AddDepreciationForm extends ActionForm {

    /**
     * The radio value and the type id are set independently; this class derives neither one from
     * the other.
     */
    private String depreciationTypeRadio = null;
    private String depreciationTypeId = null;
    private String salvageValue = null;
    /**
     * declinePercent and depreciationPercent are separate inputs, each stored as the submitted
     * text; "20" stays "20", with no percent handling.
     */
    private String declinePercent = null;
    private String depreciationPercent = null;
    private String usefulLife = null;
    /**
     * save is non-null only if a parameter named save came with the request; its text is not read
     * here.
     */
    private String save = null;
    /**
     * The setter keeps the array reference, not a copy, and the getter returns that same array, so
     * a change to its elements by one holder is seen by every holder; null means none was set.
     */
    private Long[] depCiId = null;
    private String acquisitionDate = null;
    private String cost = null;

    public void setDepreciationTypeRadio(String depreciationTypeRadio) {
        this.depreciationTypeRadio = depreciationTypeRadio;
    }

    public String getDepreciationTypeRadio() {
        return this.depreciationTypeRadio;
    }

    public void setDepreciationTypeId(String depreciationTypeId) {
        this.depreciationTypeId = depreciationTypeId;
    }

    public String getDepreciationTypeId() {
        return this.depreciationTypeId;
    }

    public void setSalvageValue(String salvageValue) {
        this.salvageValue = salvageValue;
    }

    public String getSalvageValue() {
        return this.salvageValue;
    }

    public void setDeclinePercent(String declinePercent) {
        this.declinePercent = declinePercent;
    }

    public String getDeclinePercent() {
        return this.declinePercent;
    }

    public void setDepreciationPercent(String depreciationPercent) {
        this.depreciationPercent = depreciationPercent;
    }

    public String getDepreciationPercent() {
        return this.depreciationPercent;
    }

    public void setUsefulLife(String usefulLife) {
        this.usefulLife = usefulLife;
    }

    public String getUsefulLife() {
        return this.usefulLife;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSave() {
        return this.save;
    }

    public void setDepCiId(Long[] depCiId) {
        this.depCiId = depCiId;
    }

    public Long[] getDepCiId() {
        return this.depCiId;
    }

    public void setAcquisitionDate(String acquisitionDate) {
        this.acquisitionDate = acquisitionDate;
    }

    public String getAcquisitionDate() {
        return this.acquisitionDate;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCost() {
        return this.cost;
    }
}
