/*
 * Extends SetUpCommonForm with product fields: component type, manufacturer, part number, cost,
 * depreciation inputs, vendor and price values, temporary item values, software association lists
 * and image names. Struts fills the bean through the setters and actions read it through the
 * getters. Every setter except setCost stores its argument unchanged. setCost skips null, so cost
 * starts at 0.0 and keeps a value from then on.
 */
package com.adventnet.servicedesk.setup.form;

public class ProductDefForm extends SetUpCommonForm {
    
    private String componentType = null;
    private String manufacturer = null;
    private String partNo = null;
    /**
     * A boxed Double starting at 0.0. The field is private and only setCost writes it, skipping
     * null, so getCost never returns null.
     */
    private Double cost = 0.0;
    private String depreciationTypeId = null;
    /**
     * Depreciation inputs are kept as raw strings. Nothing here parses or range-checks the
     * percentages, the salvage value or the useful life.
     */
    private String declinePercent = null;
    private String salvageValue = null;
    private String usefulLife = null;
    private String depreciationPercent = null;
    private String depreciationTypeRadio = null;
    private String toShow = null;
    private String addNew = null;

    /**
     * Vendor, temporary and price values are plain strings. price and tempPrice are separate from
     * the Double cost and are never converted into it.
     */
    private String vendorID = null;
    private String tempItemID = null;
    private String tempPrice = null;
    private String price = null;
    
    public String getComponentType(){
        return this.componentType;
    }
    
    public void setComponentType(String componentType){
        this.componentType = componentType;
    }
    
    public String getToShow() {
        return toShow;
    }

    public void setToShow( String toShowArg ) {
        this.toShow = toShowArg;
    }

    public String getManufacturer(){
        return manufacturer;
    }
    
    public void setManufacturer(String manufacturerArg){
        this.manufacturer = manufacturerArg;
    }
    
    public String getPartNo(){
        return this.partNo;
    }
    
    public void setPartNo( String partNoArg ){
        this.partNo = partNoArg;
    }
    
    public Double getCost(){
        return this.cost;
    }
    
    /**
     * A null argument leaves the previous cost in place. A form holding 25.0 still returns 25.0
     * after setCost(null), and a fresh form returns 0.0.
     */
    public void setCost( Double costArg){
        if( costArg != null )
            this.cost = costArg;
    }
    
    public String getDepreciationTypeId(){
        return this.depreciationTypeId;
    }
    
    public void setDepreciationTypeId( String depreciationTypeIdArg){
        this.depreciationTypeId = depreciationTypeIdArg;
    }
    
    public String getDeclinePercent(){
        return this.declinePercent;
    }
    
    public void setDeclinePercent( String declinePercentArg){
        this.declinePercent = declinePercentArg;
    }
    
    public String getSalvageValue(){
        return this.salvageValue;
    }
    
    public void setSalvageValue( String salvageValueArg){
        this.salvageValue = salvageValueArg;
    }

    public String getUsefulLife(){
        return this.usefulLife;
    }
    
    public void setUsefulLife( String usefulLifeArg){
        this.usefulLife = usefulLifeArg;
    }
    
    public String getDepreciationPercent(){
        return this.depreciationPercent;
    }
    
    public void setDepreciationPercent( String depreciationPercentArg){
        this.depreciationPercent = depreciationPercentArg;
    }
    
    public String getDepreciationTypeRadio(){
        return this.depreciationTypeRadio;
    }
    
    public void setDepreciationTypeRadio( String depreciationTypeRadioArg){
        this.depreciationTypeRadio = depreciationTypeRadioArg;
    }
    
    public void setAddNew(String addNew){
        this.addNew = addNew;
    }
    
    public String getAddNew(){
        return addNew;
    }

    public void setTempItemID(String tempItemID){
        this.tempItemID = tempItemID;
    }
    
    public String getTempItemID(){
        return tempItemID;
    }
    
    /**
     * This field, tempModelName and addmodel have package access, unlike the private fields above.
     * Classes in this package can therefore read or write them directly, bypassing the accessors.
     */
    String tempManufacturer = null;
    public void setTempManufacturer(String tempManufacturer){
        this.tempManufacturer = tempManufacturer;
    }
    
    public String getTempManufacturer(){
        return tempManufacturer;
    }
    
    String tempModelName = null;
    public void setTempModelName(String tempModelName){
        this.tempModelName = tempModelName;
    }
    
    public String getTempModelName(){
        return tempModelName;
    }
    
    String addmodel = null;
    public void setAddmodel(String addmodel){
        this.addmodel = addmodel;
    }
    
    public String getAddmodel(){
        return addmodel;
    }
    
    public void setTempPrice(String tempPrice){
        this.tempPrice = tempPrice;
    }
    
    public String getTempPrice(){
        return tempPrice;
    }
    
     public void setVendorID(String vendorID){
        this.vendorID = vendorID;
    }
    
    public String getVendorID(){
        return vendorID;
    }

    public void setPrice(String price){
        this.price = price;
    }
    
    public String getPrice(){
        return price;
    }
    
    private String wsType;
    private String[] softwareList;
     /**
      * Holds Long IDs, while softwareList holds strings. Both arrays are stored and returned by
      * reference, not copied.
      */
     private Long[] associatedSoftwareList;
    private String isSoftwareSelected;
    private String licenseType;
    private String isPopUpSW;
    /**
     * A count kept as a string, with no numeric conversion here.
     */
    private String installationCount;
    
    public void setWsType(String typeArg)
    {
        wsType = typeArg;
    }
    public String getWsType()
    {
        return wsType;
    }
    public void setSoftwareList(String[] softwareList){
        this.softwareList = softwareList;
    }
    public String[] getSoftwareList(){
        return softwareList;
    }
    

    public void setAssociatedSoftwareList(Long[] associatedSoftwareList){
        this.associatedSoftwareList = associatedSoftwareList;
    }
    public Long[] getAssociatedSoftwareList(){
        return associatedSoftwareList;
    }
    
    public void setIsSoftwareSelected(String isSoftwareSelected){
        this.isSoftwareSelected = isSoftwareSelected;
    }
    public String getIsSoftwareSelected(){
        return isSoftwareSelected;
    }
    public void setLicenseType(String licenseType){
        this.licenseType = licenseType;
    }
    public String getLicenseType(){
        return licenseType;
    }
    public void setIsPopUpSW(String isPopUpSW){
        this.isPopUpSW = isPopUpSW;
    }
    public String getIsPopUpSW(){
        return isPopUpSW;
    }
    public void setInstallationCount(String installationCount){
        this.installationCount = installationCount;
    }
    public String getInstallationCount(){
        return installationCount;
    }

    /**
     * Holds value of property images.
     */
    private String[] images = null;

    /**
     * Setter for property images.
     * @param images New value of property images.
     */
    public void setImages(String[] images) {
        // Keeps the caller's array itself, so a later change to that array shows through
        // getImages.
        this.images = images;
    }

    /**
     * Getter for property images.
     * @return Value of property images.
     */
    public String[] getImages() {
        return this.images;
    }
}
