package com.adventnet.servicedesk.asset.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

/**
 * Form for defining an asset, adding asset fields on top of AddCIForm. Every field holds the
 * submitted text. No setter checks, trims or converts its argument, so dates, prices and costs
 * reach callers unparsed.
 */
public final class AssetDefForm extends AddCIForm {


    /**
     * Stays null until setComponentID is called; there is no other default.
     */
    private String componentID = null;


    /**
     * @return the componentID
     */
    public String getComponentID() {
        return componentID;
    }
    /**
     * @param componentID the componentID to set
     */
    public void setComponentID(String componentID) {
        this.componentID = componentID;
    }


    /**
     * Held as an array so that several values sent under the same parameter name can all be kept.
     */
    private String[] ipAddress;  // Ip Address of component

    /**
     * Stores the caller's array itself, not a copy, so later writes into that array show through
     * getIpAddress.
     */
    public void setIpAddress(String[] ipAddressArg) {
        this.ipAddress = ipAddressArg;
    }

    /**
     * Returns the stored array itself, so writing into it changes the form's value. Returns null
     * until a setter has run.
     */
    public String[] getIpAddress() {
        return this.ipAddress;
    }




    private String assetTag = null;


    /**
     * @return the assetTag
     */
    public String getAssetTag() {
        return assetTag;
    }


    /**
     * @param assetTag the assetTag to set
     */
    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }


    private String assetSerialNo    = null;


    /**
     * @return the assetSerialNo
     */
    public String getAssetSerialNo() {
        return assetSerialNo;
    }


    /**
     * @param assetSerialNo the assetSerialNo to set
     */
    public void setAssetSerialNo(String assetSerialNo) {
        this.assetSerialNo = assetSerialNo;
    }


    private String ownerType    = null;


    /**
     * @return the ownerType
     */
    public String getOwnerType() {
        return ownerType;
    }


    /**
     * @param ownerType the ownerType to set
     */
    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }


    private String ownerName    = null;


    /**
     * @return the ownerName
     */
    public String getOwnerName() {
        return ownerName;
    }


    /**
     * @param ownerName the ownerName to set
     */
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }


    private String ownerID   = null;


    /**
     * @return the ownerID
     */
    public String getOwnerID() {
        return ownerID;
    }


    /**
     * @param ownerID the ownerID to set
     */
    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }


    private String comments = null;


    /**
     * @return the comments
     */
    public String getComments() {
        return comments;
    }


    /**
     * @param comments the comments to set
     */
    public void setComments(String comments) {
        this.comments = comments;
    }



    private String addAsset = null;



    /**
     * @return the addAsset
     */
    public String getAddAsset() {
        return addAsset;
    }


    /**
     * @param addAsset the addAsset to set
     */
    public void setAddAsset(String addAsset) {
        this.addAsset = addAsset;
    }


    private String addBulkAsset = null;



    /**
     * @return the addBulkAsset
     */
    public String getAddBulkAsset() {
        return addBulkAsset;
    }


    /**
     * @param addAsset the addBulkAsset to set
     */
    public void setAddBulkAsset(String addAsset) {
        // The argument is named addAsset, but only addBulkAsset is written here; the addAsset
        // field is left untouched.
        this.addBulkAsset = addAsset;
    }


    private String updateAsset = null;



    /**
     * @return the updateAsset
     */
    public String getUpdateAsset() {
        return updateAsset;
    }


    /**
     * @param updateAsset the updateAsset to set
     */
    public void setUpdateAsset(String updateAsset) {
        this.updateAsset = updateAsset;
    }

    private String assetID = null;


    /**
     * @return the assetID
     */
    public String getAssetID() {
        return assetID;
    }


    /**
     * @param assetID the assetID to set
     */
    public void setAssetID(String assetID) {
        this.assetID = assetID;
    }


    private String assetName = null;


    /**
     * @return the assetName
     */
    public String getAssetName() {
        return assetName;
    }


    /**
     * @param assetName the assetName to set
     */
    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }


    private String assetBarCode = null;


    /**
     * @return the assetBarCode
     */
    public String getAssetBarCode() {
        return assetBarCode;
    }


    /**
     * @param assetBarCode the assetBarCode to set
     */
    public void setAssetBarCode(String assetBarCode) {
        this.assetBarCode = assetBarCode;
    }


    private String acqDate = null;


    /**
     * @return the acqDate
     */
    public String getAcqDate() {
        return acqDate;
    }


    /**
     * @param acqDate the acqDate to set
     */
    public void setAcqDate(String acqDate) {
        this.acqDate = acqDate;
    }


    private String expDate = null;


    /**
     * @return the expDate
     */
    public String getExpDate() {
        return expDate;
    }


    /**
     * @param expDate the expDate to set
     */
    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }


    private String warrantyExpDate  = null;


    /**
     * @return the warrantyExpDate
     */
    public String getWarrantyExpDate() {
        return warrantyExpDate;
    }


    /**
     * @param warrantyExpDate the warrantyExpDate to set
     */
    public void setWarrantyExpDate(String warrantyExpDate) {
        this.warrantyExpDate = warrantyExpDate;
    }
    private String vendorID = null;


    /**
     * @return the vendorID
     */
    public String getVendorID() {
        return vendorID;
    }


    /**
     * @param vendorID the vendorID to set
     */
    public void setVendorID(String vendorID) {
        this.vendorID = vendorID;
    }
    /**
     * Kept as text. Nothing here checks that it is a number, so an empty or malformed price passes
     * through unchanged.
     */
    private String assetPrice = null;



    public String getAssetPrice() {
        return this.assetPrice;
    }

    public void setAssetPrice(String assetPrice) {
        this.assetPrice = assetPrice;
    }

    //Leased and Depreciation - Start
    private String isLeased;
    /**
     * The lease dates are stored independently of isLeased. Nothing here requires them when
     * isLeased is set, or clears them when it changes.
     */
    private String leaseStart;
    private String leaseEnd;

    private String assetState;


    /**
     * Cost values stay text and no arithmetic happens here. Any relation between cost, costFactor
     * and costAdded is up to the code that reads them.
     */
    private String addCost;
    private String description;
    private String costFactor;
    private String cost;
    private String costAdded;

    private String region;//No I18N
    private String site;//No I18N

    /**
     * A flag held as a String, so it carries whatever text was sent, not a boolean. It is null
     * when never set.
     */
    private String isStateChange;
    public void setIsLeased(String isLeased){
        this.isLeased = isLeased;
    }
    public String getIsLeased(){
        return isLeased;
    }
    public void setLeaseStart(String leaseStartArg){
        this.leaseStart = leaseStartArg;
    }
    public String getLeaseStart(){
        return leaseStart;
    }
    public void setLeaseEnd(String leaseEndArg){
        this.leaseEnd = leaseEndArg;
    }
    public String getLeaseEnd()
    {
        return leaseEnd;
    }

    public void setAssetState(String assetState){
        this.assetState = assetState;
    }
    public String getAssetState(){
        return assetState;
    }
    public void setAddCost(String addCost){
        this.addCost = addCost;
    }
    public String getAddCost(){
        return addCost;
    }
    public void setDescription(String description){
        this.description = description;
    }
    public String getDescription(){
        return description;
    }
    public void setCostFactor(String costFactor){
        this.costFactor = costFactor;
    }
    public String getCostFactor(){
        return costFactor;
    }
    public void setCost(String cost){
        this.cost = cost;
    }
    public String getCost(){
        return cost;
    }
    public void setCostAdded(String costAdded){
        this.costAdded = costAdded;
    }
    public String getCostAdded(){
        return costAdded;
    }

    public void setRegion(String region){
        this.region = region;
    }//No I18N
    public String getRegion(){
        return region;
    }//No I18N
    public void setSite(String site){
        this.site = site;
    }//No I18N
    public String getSite(){
        return site;
    }//No I18N
    public void setIsStateChange(String isStateChange){
        this.isStateChange = isStateChange;
    }//No I18N
    public String getIsStateChange(){
        return isStateChange;
    }//No I18N

//leased and Depreciation - End

    //Repair Related
    private String assignedType = "Assign";
    private String resourceState;
    private String location;
    private String user;
    private String department;
    private String asset;
    private String cancelButton;


    /**
     * Unlike every other field, assignedType starts as "Assign", so getAssignedType returns that
     * until this setter replaces it. Passing null here clears the default.
     */
    public void setAssignedType(String assignedType){
        this.assignedType = assignedType;
    }
    public String getAssignedType(){
        return assignedType;
    }
    public void setResourceState(String resourceState){
        this.resourceState = resourceState;
    }
    public String getResourceState() {
        return resourceState;
    }
    public void setLocation(String location){
        this.location = location;
    }
    public String getLocation() {
        return location;
    }
    public void setUser(String user){
        this.user = user;
    }
    public String getUser() {
        return user;
    }
    public void setDepartment(String department){
        this.department = department;
    }
    public String getDepartment() {
        return department;
    }
    public void setAsset(String asset){
        this.asset = asset;
    }
    public String getAsset() {
        return asset;
    }
    public void setCancelButton(String cancelButtonArg){
        this.cancelButton = cancelButtonArg;
    }
    private String changeComment;
    private String personalCheckbox;
    public String getCancelButton(){
        return cancelButton;
    }
    /**
     * @return the changeComment
     */
    public String getChangeComment() {
        return changeComment;
    }
    /**
     * @param changeComment the changeComment to set
     */
    public void setChangeComment(String changeComment) {
        this.changeComment = changeComment;
    }

    /**
     * @return the personalCheckbox
     */
    public String getPersonalCheckbox() {
        return personalCheckbox;
    }

    /**
     * @param personalCheckbox the personalCheckbox to set
     */
    public void setPersonalCheckbox(String personalCheckbox) {
        // Stored as sent; no mapping to true or false happens here.
        this.personalCheckbox = personalCheckbox;
    }
}
