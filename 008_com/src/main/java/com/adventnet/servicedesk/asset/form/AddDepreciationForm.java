package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/** An asset's depreciation as its page gives it. */
public class AddDepreciationForm extends ActionForm {

    private String declinePercent;
    private String depreciationPercent;
    private String depreciationTypeId;
    private String depreciationTypeRadio;
    private String salvageValue;
    private String usefulLife;

    public String getDeclinePercent() {
        return declinePercent;
    }

    public void setDeclinePercent(String declinePercent) {
        this.declinePercent = declinePercent;
    }

    public String getDepreciationPercent() {
        return depreciationPercent;
    }

    public void setDepreciationPercent(String depreciationPercent) {
        this.depreciationPercent = depreciationPercent;
    }

    public String getDepreciationTypeId() {
        return depreciationTypeId;
    }

    public void setDepreciationTypeId(String depreciationTypeId) {
        this.depreciationTypeId = depreciationTypeId;
    }

    public String getDepreciationTypeRadio() {
        return depreciationTypeRadio;
    }

    public void setDepreciationTypeRadio(String depreciationTypeRadio) {
        this.depreciationTypeRadio = depreciationTypeRadio;
    }

    public String getSalvageValue() {
        return salvageValue;
    }

    public void setSalvageValue(String salvageValue) {
        this.salvageValue = salvageValue;
    }

    public String getUsefulLife() {
        return usefulLife;
    }

    public void setUsefulLife(String usefulLife) {
        this.usefulLife = usefulLife;
    }
}
