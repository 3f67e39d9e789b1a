package com.adventnet.servicedesk.setup.form;

import java.util.Map;

import org.apache.struts.action.ActionForm;

/**
 * A sale of a product to a customer account (the SCP edition's customer products), which no file of the tree
 * held: the product, the account, the units and prices, comments and the sale's additional fields (column to
 * value), as the sales' sync fills it for SCPProductUtil.saveCustomerProductDetails.
 */
public class AssociateCustProductForm extends ActionForm {

    private String prodId;
    private String custId;
    private String noOfUnits;
    private String unitPrice;
    private String discount;
    private String taxRate;
    private String netPrice;
    private String comments;
    private Map udfMap;

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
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

    public Map getUdfMap() {
        return udfMap;
    }

    public void setUdfMap(Map udfMap) {
        this.udfMap = udfMap;
    }
}
