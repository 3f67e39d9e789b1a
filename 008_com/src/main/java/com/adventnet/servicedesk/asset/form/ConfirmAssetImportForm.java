/*
 * Carries the values for confirming an asset import, one String per imported column or option,
 * layered on the workstation form it extends. Four accessor pairs (product name, bar code, expiry
 * date and site) override the parent's methods and store into fields of this class. Any parent
 * code that calls them on this object therefore reads and writes these fields, not the parent's
 * own storage. The other members are plain storage, filled by whatever populates the form and read
 * by the import code, with nothing parsed or checked here. toString gives a one-line summary of
 * the main asset fields.
 */
package com.adventnet.servicedesk.asset.form;

public  class ConfirmAssetImportForm extends AddWorkstationForm  
{

	/**
	 * fileName, category, resourceType and filePath have no access modifier, so other classes in
	 * this package can read or write them directly, bypassing the setters.
	 */
	String fileName = null;
	public void setFileName(String s)
	{
		this.fileName = s;
	}
	public String getFileName()
	{
		return this.fileName;
	}
	String category = null;
	String resourceType = null;
	public void setCategory(String category) {
		this.category = category;
	}
	public String getCategory() {
		return category;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}
	public String getResourceType() {
		return resourceType;
	}
	
	String filePath  = null;
	/**
	 * All values are kept exactly as given, including dates, cost and capacity, which stay
	 * Strings; no conversion or validation happens in this class.
	 */
	private String productType;
	private String productName;
	private String assetName;
	private String assetTag;
	private String assetSerialNo;
	private String barCode;
	private String vendorName;
	private String assetCost;
	private String acquisitionDate;
	private String expiryDate;
	private String ownerName;
	private String ownerLoginName;
	private String ownerDomainName;
	private String assetState;
	private String dept;
	private String importData;
	private String dateFormat;
	private String overrideEntry;
	private String warrantyDate;
	private String udf_long1;
	private String udf_long2;	
	private String isWorkstation;
	private String associatedAssetName;
	//HDD
	private String hddModel;
	private String hddSerialNumber;
	private String hddCapacity;	
	
	private String site;	
	private String siteId;
	
	private String retainUserSiteToAsset;
	
	private String processorTypeForImport;
	
	private String processorSpeedForImport;
	
	/**
	 * The processor and IP values are single Strings, so an import row listing several addresses
	 * keeps them in one value.
	 */
	private String ipAddressForImport;

	
	public void setFilePath(String s)
	{
            this.filePath = s;
	}
	public String getFilePath()
	{
            return this.filePath;
	}
	 public void setProductType(String productTypeArg) {
		 this.productType = productTypeArg;
	}
	public String getProductType() {
		return this.productType;
	}
	@Override
	public void setProductName(String productNameArg) {
		this.productName = productNameArg;
	}
	@Override
	public String getProductName() {
		return this.productName;
	}
	public void setAssetName(String assetNameArg) {
		this.assetName = assetNameArg;
	}
	public String getAssetName() {
		return this.assetName;
	}
	public void setAssetTag(String assetTagArg) {
		this.assetTag = assetTagArg;
	}
	public String getAssetTag() {
		return this.assetTag;
	}
	
	public void setAssetSerialNo(String assetSerialNoArg) {
		this.assetSerialNo = assetSerialNoArg;
	}
	public String getAssetSerialNo() {
		return this.assetSerialNo;
	}
	
	/**
	 * The bar code pair overrides the parent the same way, so barCode here is what parent code
	 * sees through these accessors on an import form.
	 */
	@Override
	public void setBarCode(String barCodeArg) {
		this.barCode = barCodeArg;
	}
	@Override
	public String getBarCode() {
		return this.barCode;
	}
	
	public void setVendorName(String vendorNameArg) {
		this.vendorName = vendorNameArg;
	}
	public String getVendorName() {
		return this.vendorName;
	}
	
	public void setAssetCost(String assetCostArg) {
		this.assetCost = assetCostArg;
	}
	public String getAssetCost() {
		return this.assetCost;
	}
	public void setAcquisitionDate(String acquisitionDateArg) {
		this.acquisitionDate = acquisitionDateArg;
	}
	public String getAcquisitionDate() {
		return this.acquisitionDate;
	}

	/**
	 * The expiry date is overridden like the product name, while warrantyDate is a separate field
	 * of this class alone; setting one never changes the other.
	 */
	@Override
	public void setExpiryDate(String expiryDateArg) {
		this.expiryDate = expiryDateArg;
	}
	@Override
	public String getExpiryDate() {
		return this.expiryDate;
	}
	public void setOwnerName(String ownerNameArg) {
		this.ownerName = ownerNameArg;
	}
	public String getOwnerName() {
		return this.ownerName;
	}
	public void setOwnerLoginName(String ownerLoginNameArg) {
		this.ownerLoginName = ownerLoginNameArg;
	}
	public String getOwnerLoginName() {
		return this.ownerLoginName;
	}
	public void setOwnerDomainName(String ownerDomainNameArg) {
		this.ownerDomainName = ownerDomainNameArg;
	}
	public String getOwnerDomainName() {
		return this.ownerDomainName;
	}
	public void setAssetState(String assetStateArg) {
		this.assetState = assetStateArg;
	}
	public String getAssetState() {
		return this.assetState;
	}
	public void setDept(String deptArg) {
		this.dept = deptArg;
	}
	public String getDept() {
		return this.dept;
	}
	public void setImportData(String importDataArg) {
		this.importData = importDataArg;
	}
	public String getImportData() {
		return this.importData;
	}
	public void setDateFormat(String dateFormatArg) {
		this.dateFormat = dateFormatArg;
	}
	public String getDateFormat() {
		return this.dateFormat;
	}
	public void setOverrideEntry(String overrideEntryArg) {
		this.overrideEntry = overrideEntryArg;
	}
	public String getOverrideEntry() {
		return this.overrideEntry;
	}
	public void setWarrantyDate(String warrantyDateArg) {
		this.warrantyDate = warrantyDateArg;
	}
	public String getWarrantyDate() {
		return this.warrantyDate;
	}
	public void setUdf_long1(String udf_long1Arg) {
		this.udf_long1 = udf_long1Arg;
	}
	public String getUdf_long1() {
		return this.udf_long1;
	}
	public void setUdf_long2(String udf_long2Arg) {
			this.udf_long2 = udf_long2Arg;
	}
	public String getUdf_long2() {
		return this.udf_long2;
	}
	public void setIsWorkstation(String isWorkstationArg) {
		this.isWorkstation = isWorkstationArg;
	}
	public String getIsWorkstation() {
		return this.isWorkstation;
	}
	public void setAssociatedAssetName(String associatedAssetNameArg) {
		this.associatedAssetName = associatedAssetNameArg;
	}
	public String getAssociatedAssetName() {
		return this.associatedAssetName;
	}
	//HDD
	public void setHddModel(String hddModel) {
	    this.hddModel = hddModel;
	}
	public String getHddModel() {
	    return this.hddModel;
	}
	public void setHddSerialNumber(String hddSerialNumber) {
	    this.hddSerialNumber = hddSerialNumber;
	}
	public String getHddSerialNumber() {
	    return this.hddSerialNumber;
	}
	public void setHddCapacity(String hddCapacity) {
	    this.hddCapacity = hddCapacity;
	}
	public String getHddCapacity() {
	    return this.hddCapacity;
	}

	/**
	 * The site accessors override the parent, while siteId beside them is a separate field with no
	 * override. Setting the site name leaves siteId unchanged, and the reverse holds too.
	 */
	@Override
	public void setSite(String site){
		this.site = site;
	}
	@Override
	public String getSite(){
		return this.site;
	}
	
	public void setSiteId(String siteId){
		this.siteId = siteId;
	}
	public String getSiteId(){
		return siteId;
	}
	/**
	 * @return the retainUserSiteToAsset
	 */
	public String getRetainUserSiteToAsset() {
		return retainUserSiteToAsset;
	}
	/**
	 * @param retainUserSiteToAsset the retainUserSiteToAsset to set
	 */
	public void setRetainUserSiteToAsset(String retainUserSiteToAsset) {
		this.retainUserSiteToAsset = retainUserSiteToAsset;
	}
	/**
	 * @param processorTypeForImport the processorTypeForImport to set
	 */
	public void setProcessorTypeForImport(String processorTypeForImport) {
		this.processorTypeForImport = processorTypeForImport;
	}
	/**
	 * @return the processorTypeForImport
	 */
	public String getProcessorTypeForImport() {
		return processorTypeForImport;
	}
	/**
	 * @param processorSpeedForImport the processorSpeedForImport to set
	 */
	public void setProcessorSpeedForImport(String processorSpeedForImport) {
		this.processorSpeedForImport = processorSpeedForImport;
	}
	/**
	 * @return the processorSpeedForImport
	 */
	public String getProcessorSpeedForImport() {
		return processorSpeedForImport;
	}
	/**
	 * @param ipAddressForImport the ipAddressForImport to set
	 */
	public void setIpAddressForImport(String ipAddressForImport) {
		this.ipAddressForImport = ipAddressForImport;
	}
	/**
	 * @return the ipAddressForImport
	 */
	public String getIpAddressForImport() {
		return ipAddressForImport;
	}
	/**
	 * Thirteen fields are printed, from productType through warrantyDate. Fields such as fileName,
	 * filePath, ownerLoginName, dept, the disk and processor values and siteId are left out. Unset
	 * fields print as "null": productType "Workstation" with the rest unset starts "productType :
	 * Workstation, productName : null" and ends ", dateFormat : null, warrantyDate :null", since
	 * that label has no space after its colon.
	 */
	@Override
	public String toString() {
        StringBuffer sb = new StringBuffer();
        // The fields are read directly rather than through the getters. The overridden getters
        // return these same fields, so the output matches what the accessors report.
        sb.append("productType : ").append(this.productType); //No I18N
        sb.append(", productName : ").append(this.productName); //No I18N
        sb.append(", assetName : ").append(this.assetName); //No I18N
        sb.append(", assetTag : ").append(this.assetTag); //No I18N
        sb.append(", assetSerialNo : ").append(this.assetSerialNo); //No I18N
        sb.append(", barCode : ").append(this.barCode); //No I18N
        sb.append(", vendorName : ").append(this.vendorName); //No I18N
        sb.append(", assetCost : ").append(this.assetCost); //No I18N
        sb.append(", acquisitionDate : ").append(this.acquisitionDate); //No I18N
        sb.append(", expiryDate : ").append(this.expiryDate); //No I18N
        sb.append(", ownerName : ").append(this.ownerName); //No I18N
        sb.append(", dateFormat : ").append(this.dateFormat); //No I18N
        sb.append(", warrantyDate :").append(this.warrantyDate); //No I18N
        return sb.toString();
     }	
}
