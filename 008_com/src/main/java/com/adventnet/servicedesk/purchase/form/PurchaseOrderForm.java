/*
 * Holds the values of a purchase order's page between the request and the code that reads them.
 * Each property is a private field with a public getter and setter that store and return it
 * unchanged. Apart from the list of request ids and the approval flag, every value is kept as a
 * String, so no parsing or validation happens here. As a Struts ActionForm it is filled by bean
 * property name, so the spelling of each get/set pair fixes which request parameter it binds to.
 */
package com.adventnet.servicedesk.purchase.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of a purchase order's page: its name, custom id and status, requester, vendor, GL code and cost center, dates (yyyy-MM-dd), terms, addresses and prices (as typed, in the order's currency), the purchase requests it is made from, whether it needs approval, and its additional fields (text1..12, long1..4, date1..4, which POUtil reads by name).
 */
public class PurchaseOrderForm extends ActionForm {

	/**
	 * Every field starts null (the flag starts false), so a property the request never sets reads
	 * back as null, and callers must allow for that.
	 */
	private String purchaseOrderID = null;
	private String purchaseOrderName = null;
	private String purchaseOrderStatus = null;
	private String reqID = null;
	private String reqName = null;
	/**
	 * This is the only list property. The setter keeps the caller's array itself and the getter
	 * hands back that same array, so changes to its elements show through the form.
	 */
	private Long[] requestIds = null;
	private String vendor = null;
	private String glcode = null;
	private String costcenter = null;
	private String requiredBy = null;
	private String createdDate = null;
	private String terms = null;
	private String remarks = null;
	private String signingAuthority = null;
	private String shippingAddress = null;
	private String billingAddress = null;
	/**
	 * Prices and rates are the raw typed text: an empty or non-numeric entry is stored as is, and
	 * turning it into a number is left to the code that reads the form.
	 */
	private String shippingcost = null;
	private String priceadjustment = null;
	private String discount = null;
	private String discountvalue = null;
	private String taxrate = null;
	private String taxratevalue = null;
	private String addtaxrate = null;
	private String salestax = null;
	private String totalvalue = null;
	/**
	 * Primitive, so it can never be null; it stays false until setPoApprovalEnabled(true) is
	 * called.
	 */
	private boolean poApprovalEnabled = false;
	private String text1 = null;
	private String text2 = null;
	private String text3 = null;
	private String text4 = null;
	private String text5 = null;
	private String text6 = null;
	private String text7 = null;
	private String text8 = null;
	private String text9 = null;
	private String text10 = null;
	private String text11 = null;
	private String text12 = null;
	/**
	 * Despite their names, long1..4 and date1..4 are held as text like the other fields.
	 */
	private String long1 = null;
	private String long2 = null;
	private String long3 = null;
	private String long4 = null;
	private String date1 = null;
	private String date2 = null;
	private String date3 = null;
	private String date4 = null;

	public String getPurchaseOrderID() {
		return purchaseOrderID;
	}

	public void setPurchaseOrderID(String purchaseOrderID) {
		this.purchaseOrderID = purchaseOrderID;
	}

	public String getPurchaseOrderName() {
		return purchaseOrderName;
	}

	public void setPurchaseOrderName(String purchaseOrderName) {
		this.purchaseOrderName = purchaseOrderName;
	}

	public String getPurchaseOrderStatus() {
		return purchaseOrderStatus;
	}

	public void setPurchaseOrderStatus(String purchaseOrderStatus) {
		this.purchaseOrderStatus = purchaseOrderStatus;
	}

	public String getReqID() {
		return reqID;
	}

	public void setReqID(String reqID) {
		this.reqID = reqID;
	}

	public String getReqName() {
		return reqName;
	}

	public void setReqName(String reqName) {
		this.reqName = reqName;
	}

	public Long[] getRequestIds() {
		return requestIds;
	}

	/**
	 * A null argument is stored as given and leaves the form with no request ids.
	 */
	public void setRequestIds(Long[] requestIds) {
		this.requestIds = requestIds;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getGlcode() {
		return glcode;
	}

	public void setGlcode(String glcode) {
		this.glcode = glcode;
	}

	public String getCostcenter() {
		return costcenter;
	}

	public void setCostcenter(String costcenter) {
		this.costcenter = costcenter;
	}

	public String getRequiredBy() {
		return requiredBy;
	}

	public void setRequiredBy(String requiredBy) {
		this.requiredBy = requiredBy;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getTerms() {
		return terms;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getSigningAuthority() {
		return signingAuthority;
	}

	public void setSigningAuthority(String signingAuthority) {
		this.signingAuthority = signingAuthority;
	}

	public String getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(String shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	public String getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(String billingAddress) {
		this.billingAddress = billingAddress;
	}

	/**
	 * The lowercase spelling makes the bean property shippingcost. Renaming this getter or setter
	 * renames the property the form binds, so a page using the old name would stop filling it.
	 */
	public String getShippingcost() {
		return shippingcost;
	}

	public void setShippingcost(String shippingcost) {
		this.shippingcost = shippingcost;
	}

	public String getPriceadjustment() {
		return priceadjustment;
	}

	public void setPriceadjustment(String priceadjustment) {
		this.priceadjustment = priceadjustment;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getDiscountvalue() {
		return discountvalue;
	}

	public void setDiscountvalue(String discountvalue) {
		this.discountvalue = discountvalue;
	}

	public String getTaxrate() {
		return taxrate;
	}

	public void setTaxrate(String taxrate) {
		this.taxrate = taxrate;
	}

	public String getTaxratevalue() {
		return taxratevalue;
	}

	public void setTaxratevalue(String taxratevalue) {
		this.taxratevalue = taxratevalue;
	}

	public String getAddtaxrate() {
		return addtaxrate;
	}

	public void setAddtaxrate(String addtaxrate) {
		this.addtaxrate = addtaxrate;
	}

	public String getSalestax() {
		return salestax;
	}

	public void setSalestax(String salestax) {
		this.salestax = salestax;
	}

	public String getTotalvalue() {
		return totalvalue;
	}

	public void setTotalvalue(String totalvalue) {
		this.totalvalue = totalvalue;
	}

	/**
	 * Uses the is-prefix that JavaBeans allows for a primitive boolean, which keeps the property
	 * name poApprovalEnabled.
	 */
	public boolean isPoApprovalEnabled() {
		return poApprovalEnabled;
	}

	public void setPoApprovalEnabled(boolean poApprovalEnabled) {
		this.poApprovalEnabled = poApprovalEnabled;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String text1) {
		this.text1 = text1;
	}

	public String getText2() {
		return text2;
	}

	public void setText2(String text2) {
		this.text2 = text2;
	}

	public String getText3() {
		return text3;
	}

	public void setText3(String text3) {
		this.text3 = text3;
	}

	public String getText4() {
		return text4;
	}

	public void setText4(String text4) {
		this.text4 = text4;
	}

	public String getText5() {
		return text5;
	}

	public void setText5(String text5) {
		this.text5 = text5;
	}

	public String getText6() {
		return text6;
	}

	public void setText6(String text6) {
		this.text6 = text6;
	}

	public String getText7() {
		return text7;
	}

	public void setText7(String text7) {
		this.text7 = text7;
	}

	public String getText8() {
		return text8;
	}

	public void setText8(String text8) {
		this.text8 = text8;
	}

	public String getText9() {
		return text9;
	}

	public void setText9(String text9) {
		this.text9 = text9;
	}

	public String getText10() {
		return text10;
	}

	public void setText10(String text10) {
		this.text10 = text10;
	}

	public String getText11() {
		return text11;
	}

	public void setText11(String text11) {
		this.text11 = text11;
	}

	public String getText12() {
		return text12;
	}

	public void setText12(String text12) {
		this.text12 = text12;
	}

	/**
	 * Returns the text as stored; nothing converts it to a number here, so a value such as 12a
	 * comes back unchanged.
	 */
	public String getLong1() {
		return long1;
	}

	public void setLong1(String long1) {
		this.long1 = long1;
	}

	public String getLong2() {
		return long2;
	}

	public void setLong2(String long2) {
		this.long2 = long2;
	}

	public String getLong3() {
		return long3;
	}

	public void setLong3(String long3) {
		this.long3 = long3;
	}

	public String getLong4() {
		return long4;
	}

	public void setLong4(String long4) {
		this.long4 = long4;
	}

	/**
	 * Returns the stored text without checking it against the yyyy-MM-dd form, so any string
	 * entered on the page comes back as is.
	 */
	public String getDate1() {
		return date1;
	}

	public void setDate1(String date1) {
		this.date1 = date1;
	}

	public String getDate2() {
		return date2;
	}

	public void setDate2(String date2) {
		this.date2 = date2;
	}

	public String getDate3() {
		return date3;
	}

	public void setDate3(String date3) {
		this.date3 = date3;
	}

	public String getDate4() {
		return date4;
	}

	public void setDate4(String date4) {
		this.date4 = date4;
	}
}
