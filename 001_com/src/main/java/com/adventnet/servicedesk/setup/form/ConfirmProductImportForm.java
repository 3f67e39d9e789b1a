/*
 * Holds the column mapping confirmed on the import page as text. Each sale field's property names
 * the file column that feeds it and is set by Struts through the matching setter, and a reader
 * turns those strings into indexes before it reads each row. Nothing is parsed or checked here,
 * and every field stays null until set.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The products' CSV import as the mapping page confirms it: for each field of a sale, the index (from 0) of the
 * file's column that holds it, the dates' format, and the sales' additional fields by column with their column
 * index (and a date field's format under its column name with "_FORMAT").
 */
public class ConfirmProductImportForm extends ActionForm {

    /**
     * Each mapping value is a column index written as text: a file whose third column feeds this
     * field gives "2" here, and the same scheme holds for the fields that follow.
     */
    private String custName;
    private String product;
    private String productType;
    private String saleDate;
    private String warrantyYears;
    private String warrantyMonths;
    private String unitNum;
    private String unitPrice;
    private String discount;
    private String taxRate;
    private String netPrice;
    /**
     * Unlike the fields above, dateForm is a date format rather than a column index.
     */
    private String dateForm;
    /**
     * Raw map, null until setUdfMap is called, that mixes two kinds of entry keyed by column name:
     * an index for a field and, for a date field named EXPIRY for example, that field's format
     * under EXPIRY_FORMAT.
     */
    private java.util.Map udfMap;

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(String saleDate) {
        this.saleDate = saleDate;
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

    public String getUnitNum() {
        return unitNum;
    }

    public void setUnitNum(String unitNum) {
        this.unitNum = unitNum;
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

    public String getDateForm() {
        return dateForm;
    }

    public void setDateForm(String dateForm) {
        this.dateForm = dateForm;
    }

    public java.util.Map getUdfMap() {
        return udfMap;
    }

    public void setUdfMap(java.util.Map udfMap) {
        this.udfMap = udfMap;
    }
}
