/*
 * Carries one cost entry for a resource, with its identifiers, amount, factor, date and
 * description, plus a mode value, from a request to the action. Every property is a String that is
 * set and read without conversion, so cost stays as text such as 12.50. Any number parsing, date
 * parsing or range check is left to the caller.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of the costs of a resource: a cost's factor, amount, date and description.
 * Struts fills it through the setters by request parameter name; every field starts null.
 */
public class ViewResourceCostsForm extends ActionForm {

    private String wsId = null;
    /**
     * cost is not parsed, so a blank, negative or non-numeric amount is stored exactly as
     * received.
     */
    private String cost = null;
    private String resourceCostId = null;
    private String costFactor = null;
    private String description = null;
    /**
     * The date is kept as the raw text sent, with no format assumed.
     */
    private String date = null;
    /**
     * mode is kept as whatever text is sent; the form does not restrict it to a fixed set of
     * values.
     */
    private String mode = null;

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public String getWsId() {
        return this.wsId;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getCost() {
        return this.cost;
    }

    public void setResourceCostId(String resourceCostId) {
        this.resourceCostId = resourceCostId;
    }

    public String getResourceCostId() {
        return this.resourceCostId;
    }

    public void setCostFactor(String costFactor) {
        this.costFactor = costFactor;
    }

    public String getCostFactor() {
        return this.costFactor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return this.date;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return this.mode;
    }
}
