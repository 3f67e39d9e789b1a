/*
 * Carries one sale's values from the page to the code that reads them. Struts fills each private
 * field through the setter of the same property name and reads it back through the getter, so a
 * field renamed without its accessors no longer binds. Every value except udfMap is kept as the
 * submitted text, unparsed and unchecked, and stays null until set.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A sale of a product to a customer account: the account and product ids, the date of sale, the warranty, the
 * units, prices, discount and tax, comments, and the sale's additional fields by column.
 */
public class AssociateCustProductForm extends ActionForm {

    private String custId;
    private String prodId;
    private String soldDate;
    private String warrantyYears;
    private String warrantyMonths;
    /**
     * Units, prices, discount and tax arrive as text, so any reader that needs numbers must parse
     * them and deal with an empty or malformed value itself, since nothing here does.
     */
    private String noOfUnits;
    private String unitPrice;
    private String discount;
    private String taxRate;
    private String netPrice;
    private String comments;
    /**
     * Raw map with no type parameters. The form never creates it, so it is null until setUdfMap is
     * called, and the getter hands back that same map, so a change made through either side is
     * seen by both.
     */
    private java.util.Map udfMap;

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getSoldDate() {
        return soldDate;
    }

    public void setSoldDate(String soldDate) {
        this.soldDate = soldDate;
    }

    public String getWarrantyYears() {
        return warrantyYears;
    }

    public void setWarrantyYears(String warrantyYears) {
        this.warrantyYears = warrantyYears;
    }

    public String getWarrantyMonths() {
        return warrantyMonths;
    }

    public void setWarrantyMonths(String warrantyMonths) {
        this.warrantyMonths = warrantyMonths;
    }

    public String getNoOfUnits() {
        return noOfUnits;
    }

    public void setNoOfUnits(String noOfUnits) {
        this.noOfUnits = noOfUnits;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(String netPrice) {
        this.netPrice = netPrice;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public java.util.Map getUdfMap() {
        return udfMap;
    }

    public void setUdfMap(java.util.Map udfMap) {
        this.udfMap = udfMap;
    }
}
