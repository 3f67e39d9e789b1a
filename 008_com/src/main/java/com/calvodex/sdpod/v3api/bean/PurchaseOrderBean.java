/*
 * Reads and writes purchase order JSON keys: amounts, rates and taxes as doubles; vendor,
 * currency, requester, owner and cost center as nested objects; and terms, remarks and addresses
 * as text. Most setters write the same key their getter reads, but for cost_center, received_date
 * and status the stored shape differs from what the getter reads. The id helpers chain through
 * nested objects, so those objects must be present.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderBean extends EntityBeanObject {
	
    /**
     * Expects null or a JSONObject such as getVendor's result; null gives null, otherwise the
     * object's id, with optLong giving 0 when the id is missing.
     */
    public Long getIDForRefEntity(Object bean) {
        if(bean == null) {
            return null;
        }
        return ((JSONObject)bean).optLong("id");
    }
    public JSONArray getItems() {
        return optJSONArray("items");
    }
    public Double getDiscount() {
        return optDouble("discount");
    }
    public Double getBaseDiscount() {
        return optDouble("base_discount");
    }
    public Double getDiscountRate() {
        return optDouble("discount_rate");
    }
    public Double getPriceAdjust() {
        return optDouble("price_adjustment");
    }
    public Double getBasePriceAdjust() {
        return optDouble("base_price_adjustment");
    }
    public Double getExchangeRate() {
        return optDouble("exchange_rate");
    }
    public JSONObject getVendor() {
        return optJSONObject("vendor");
    }
    public String getCustomPOId() {
        return optString("custom_po_id");
    }
    public Long getCustomId() {
        return optLong("custom_id");
    }
    public Long getVendorID() {
        // Needs a vendor object; without one optJSONObject returns null and the chained optLong
        // call throws NullPointerException.
        return optJSONObject("vendor").optLong("id");
    }
    public JSONObject getCurrency() {
        return optJSONObject("currency");
    }	
    public Long getCurrencyID() {
        // Reads the currency nested inside the vendor object, not the top-level currency key that
        // getCurrency returns; both vendor and its currency must be present.
        return optJSONObject("vendor").optJSONObject("currency").optLong("id");
    }
    public Double getTotalPrice() {
        return optDouble("total_price");
    }
    public Double getBaseTotalPrice() {
        return optDouble("base_total_price");
    }
    public JSONObject getUdfFields() {
        return optJSONObject("udf_fields");
    }
    public Double getSalesTaxRate() {
        return optDouble("sales_tax_rate");
    }
    public Double getSalesTax() {
        return optDouble("sales_tax");
    }
    public Double getBaseSalesTax() {
        return optDouble("base_sales_tax");
    }
    public Double getShippingPrice() {
        return optDouble("shipping_price");
    }
    public Double getBaseShippingPrice() {
        return optDouble("base_shipping_price");
    }
    public Double getNetTotal() {
        return optDouble("net_total");
    }
    public Double getAdditionalTaxRate() {
        return optDouble("additional_tax_rate");
    }
    public Double getAdditionalTax() {
        return optDouble("additional_tax");
    }
    public Double getBaseAdditionalTax() {
        return optDouble("base_additional_tax");
    }
    public Double getSubTotal() {
        return optDouble("sub_total");
    }
    public JSONObject getReceivedDate() {
        return optJSONObject("received_date");
    }
    public String getSignAuthority() {
        return optString("sign_authority");
    }
    public String getTerms() {
        return optString("terms");
    }
    public String getRemarks() {
        return optString("remarks");
    }
    public JSONObject getCostCenter() {
        return optJSONObject("cost_center");
    }
    public Long getUserId() {
        // Uses the same chaining as getVendorID, so a requested_by object must exist.
        return optJSONObject("requested_by").optLong("id");
    }
    public String getStatus() {
        // Returns the name of the status object; this needs status stored as an object, whereas
        // setStatusID stores a bare id.
        return optJSONObject("status").optString("name");
    }
    public String getPOName() {
        return optString("name");
    }
    public JSONObject getRequestedBy() {
        return optJSONObject("requested_by");
    }
    public JSONObject getOwner() {
        return optJSONObject("owner");
    }
    public String getShipAddress() {
        return optString("shipping_address");
    }
    public String getBillAddress() {
        return optString("billing_address");
    }
    /**
     * Writes total_price, while setFinalAmount writes base_total_price; the two are separate keys.
     */
    public void setTotalPrice(double subTotalPrice){
        put("total_price",subTotalPrice);
    }
    public void setFinalAmount(double finalamount){
        // The final amount goes into base_total_price, the key that getBaseTotalPrice reads.
        put("base_total_price",finalamount);
    }
    public void setSubTotal(double subTotal){
        put("sub_total",subTotal);
    }
	
    public void setDiscount(double discount){
        put("discount",discount);
    }
    public void setNetTotal(double netTotal){
        put("net_total",netTotal);
    }
	
    public void setShippingPrice(double shippingPrice){
        put("shipping_price",shippingPrice);
    }
    public void setSalesTax(double salesTax){
        put("sales_tax",salesTax);
    }
    public void setAdditionalTax(double additionalTax){
        put("additional_tax",additionalTax);
    }
    public void setPriceAdjustment(double priceAdjustment){
        put("price_adjustment",priceAdjustment);
    }
    public void setSignAuthority(String signAuthority)
    {
        put("sign_authority",signAuthority);
    }
    public void setCustomPOId(String customPOId){
        put("custom_po_id",customPOId);
    }
    /**
     * Writes is_shipping_include; no getter here reads it.
     */
    public void setIsShippingInclude(boolean isShippingInclude){
        put("is_shipping_include",isShippingInclude);
    }
    public void setAdditionalTaxRate(double additionalTaxRate){
        put("additional_tax_rate",additionalTaxRate);
    }
    public void setDiscountRate(double discountRate){
        put("discount_rate",discountRate);
    }
    public void setTerms(String terms){
        put("terms",terms);
    }
    public void setRemarks(String remarks){
        put("remarks",remarks);
    }
    public void setCostCenter(Long costcenter){
        // Stores a bare id under cost_center, whereas getCostCenter reads that key as an object.
        put("cost_center",costcenter);
    }
    public void setExchangeRate(Double exchangeRate)
    {
        put("exchange_rate",exchangeRate);
    }
    public void setCurrency(JSONObject curr)
    {
        put("currency",curr);
    }
    public void setSalesTaxRate(Double salesTaxRate)
    {
        put("sales_tax_rate",salesTaxRate);
    }
    public void setReceivedDate(Long currTime)
    {
        // Stores a numeric time under received_date, whereas getReceivedDate reads that key as an
        // object.
        put("received_date",currTime);
    }

    /**
     * Stores the id itself under status, replacing any status object.
     */
    public void setStatusID(Long statusID) { put("status",statusID);   }
    public void setShipAddress(String shipAddress)
    {
        put("shipping_address",shipAddress);
    }
    public void setBillAddress(String billAddress)
    {
        put("billing_address",billAddress);
    }

    public void setComments(String comments)
    {
        put("comments",comments);
    }
}
