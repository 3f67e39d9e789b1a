/*
 * Struts form bean, built on UDFForm, for purchase request screens. It holds single ids for
 * request, vendor, order, product type and service request, plus arrays of service request,
 * technician and request ids. It also stores product and item names, lists of enabled and disabled
 * templates, and two flags. All fields start null except the PR creation notification flag, which
 * is false, and the section-load flag, which is TRUE.
 */
package com.calvodex.servicedesk.purchase.form;

import com.adventnet.servicedesk.UDFForm;

public class PurchaseRequestForm extends UDFForm {

	private Long requestId = null;

	private Long vendorId = null;

	private Long purchaseOrderId = null;

	private Long productTypeId = null;
	
	private Long serviceRequestId = null;
	
	private Long[] serviceRequestIds = null;
	
	private Long[] technicianIds = null;
	
	private Long[] requestIds = null;
	
	private String productName = null;
	
	private String[] itemNames = null;
	
	private String[] enabledTemplates = null;
	
	private String[] disabledTemplates = null;
	
	/**
	 * Autoboxed from false, so this flag is non-null until a caller sets it to null.
	 */
	private Boolean isPRCreationNotificationEnabled = false;
	 
	/**
	 * Section loading is on by default; callers must set it to FALSE to turn it off.
	 */
	private Boolean isSectionLoad = Boolean.TRUE;
	
	/**
	 * The written property is enablePRCreationNotification while the reader is
	 * isPRCreationNotificationEnabled, so the two names do not match as one bean property.
	 */
	public void setEnablePRCreationNotification(Boolean isPRCreationNotificationEnabled){
		this.isPRCreationNotificationEnabled = isPRCreationNotificationEnabled;
	}
	
	public Boolean isPRCreationNotificationEnabled(){
		return isPRCreationNotificationEnabled;
	}
	
	public void setSectionLoad(Boolean isSectionLoad){
		this.isSectionLoad = isSectionLoad;
	}
	
	public Boolean isSectionLoad(){
		return isSectionLoad;
	}
	
	/**
	 * Arrays are stored and returned as the same reference with no copy, so changing an element of
	 * a returned array changes the form's state.
	 */
	public void setServiceRequestIds(Long[] serviceRequestIds){
		this.serviceRequestIds = serviceRequestIds;
	}
	
	public Long[] getServiceRequestIds(){
		return serviceRequestIds;
	}
	
	public void setTechnicianIds(Long[] technicianIds){
		this.technicianIds = technicianIds;
	}
	
	public Long[] getTechnicianIds(){
		return technicianIds;
	}
	
	public void setServiceRequestId(Long serviceRequestId){
		this.serviceRequestId = serviceRequestId;
	}
	
	public Long getServiceRequestId(){
		return serviceRequestId;
	}
	
	public void setPurchaseOrderId(Long purchaseOrderId) {
		this.purchaseOrderId = purchaseOrderId;
	}

	public Long getPurchaseOrderId() {
		return purchaseOrderId;
	}

	public void setVendorId(Long vendorId) {
		this.vendorId = vendorId;
	}

	public Long getVendorId() {
		return vendorId;
	}

	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}

	public Long getRequestId() {
		return requestId;
	}

	public void setRequestIds(Long[] requestIds) {
		this.requestIds = requestIds;
	}

	public Long[] getRequestIds() {
		return requestIds;
	}

	public void setProductTypeId(Long productTypeId) {
		this.productTypeId = productTypeId;
	}

	public Long getProductTypeId() {
		return productTypeId;
	}
	
	public void setProductName(String productName){
		this.productName = productName;
	}
	
	public String getProductName(){
		return productName;
	}
	
	public void setItemNames(String[] itemNames){
		this.itemNames = itemNames;
	}
	
	public String[] getItemNames(){
		return itemNames;
	}
	
	/**
	 * The enabled and disabled template arrays are set independently; nothing here keeps them
	 * disjoint or consistent with each other.
	 */
	public void setEnabledTemplates(String[] enabledTemplates){
		this.enabledTemplates = enabledTemplates;
	}
	
	public String[] getEnabledTemplates(){
		return enabledTemplates;
	}
	
	public void setDisabledTemplates(String[] disabledTemplates){
		this.disabledTemplates = disabledTemplates;
	}
	
	public String[] getDisabledTemplates(){
		return disabledTemplates;
	}
}
