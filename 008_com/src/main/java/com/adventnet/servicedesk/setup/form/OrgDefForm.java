/*
 * Extends AddCIForm with organization profile fields (name, description, postal address, contact
 * details, ID, region), an uploaded logo file and an image-selection flag. It then adds generic
 * item fields, add and update button values, and setup-wizard navigation values. Struts fills the
 * bean from request parameters through the setters, and a multipart file part arrives as a
 * FormFile in organizationLogo. Apart from the plain accessors, setFormValuesNull is the only
 * method, and it nulls just a subset of the item fields.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.cmdb.form.AddCIForm;

import org.apache.struts.upload.FormFile;

public class OrgDefForm extends AddCIForm {
    
    private String organizationName = null;
    private String organizationDesc = null;
    private String doorNumber = null;
    private String street = null;
    private String landmark = null;
    private String city = null;
    private String postalCode = null;
    private String state = null;
    private String country = null;
    private String organizationEmail = null;
    private String organizationPhone = null;
    private String organizationFax = null;    
    private String organizationUrl = null;
    /**
     * Kept as a string, with no numeric check here.
     */
    private String organizationID = null;
    
    /**
     * Backs the bean property organizationLogoSubmit, as named by its accessors, not a property
     * called olSubmit.
     */
    private String olSubmit = null;
    /**
     * Starts false and is read through getImageSelect rather than isImageSelect. JavaBeans
     * introspection also accepts a get prefix for boolean properties, so Struts can still read it.
     */
    private boolean imageSelect = false;
    
    /**
     * Struts upload handle for the logo, null until Struts sets it.
     */
    private FormFile organizationLogo = null;
    /**
     * Has no initializer, so like the item fields further down it starts as null.
     */
    private String region;
    
    public String getRegion() {
        return region;
    }
    
    public void setRegion(String region) {
        this.region = region;
    }
    
    public void setOrganizationName(String organizationName){
        
        this.organizationName = organizationName;
    }
    public String getOrganizationName(){
        return organizationName;
    }
    public void setOrganizationDesc(String organizationDesc){
        this.organizationDesc = organizationDesc;
    }
    
    public String getOrganizationDesc(){
        return organizationDesc;
    }
    
    public void setDoorNumber(String doorNumber){
        this.doorNumber = doorNumber;
    }
    
    public String getDoorNumber(){
        return doorNumber;
    }
    
    public void setStreet(String street){
        this.street = street;
    }
    
    public String getStreet(){
        return street;
    }
    
    public void setLandmark(String landmark){
        this.landmark = landmark;
    }
    
    public String getLandmark(){
        return landmark;
    }
    
    public void setCity(String city){
        this.city = city;
    }
    
    public String getCity(){
        return city;
    }
    
    public void setPostalCode(String postalCode){
        this.postalCode = postalCode;
    }
    
    public String getPostalCode(){
        return postalCode;
    }
    
    public void setState(String state){
        this.state = state;
    }
    
    public String getState(){
        return state;
    }
    
    public void setCountry(String country){
        this.country = country;
    }
    
    public String getCountry(){
        return country;
    }
    
    public void setOrganizationEmail(String organizationEmail){
        this.organizationEmail = organizationEmail;
    }
    
    public String getOrganizationEmail(){
        return organizationEmail;
    }
    
    public void setOrganizationPhone(String organizationPhone){
        this.organizationPhone = organizationPhone;
    }
    
    public String getOrganizationPhone(){
        return organizationPhone;
    }
    
    public void setOrganizationFax(String organizationFax){
        this.organizationFax = organizationFax;
    }
    
    public String getOrganizationFax(){
        return organizationFax;
    }
    
    public void setOrganizationUrl(String organizationUrl){
        this.organizationUrl = organizationUrl;
    }
    
    public String getOrganizationUrl(){
        return organizationUrl;
    }
    
    public void setOrganizationID(String organizationID){
        this.organizationID = organizationID;
    }
    
    public String getOrganizationID(){
        return organizationID;
    }
    
    /**
     * Stores the upload handle itself. Reading the file's bytes or name is left to whoever calls
     * getOrganizationLogo, through the FormFile interface.
     */
    public void setOrganizationLogo(FormFile organizationLogo){
        this.organizationLogo = organizationLogo;
    }
    
    public FormFile getOrganizationLogo(){
        return organizationLogo;
    }
    
    public void setOrganizationLogoSubmit(String olSubmit){
        this.olSubmit = olSubmit;
    }
    
    public String getOrganizationLogoSubmit(){
        return olSubmit;
    }
    
    public void setImageSelect(boolean imageSelect){
        this.imageSelect = imageSelect;
    }
    
    public boolean getImageSelect(){
        return imageSelect;
    }
       /**
        * Generic item-editing fields, each with no initializer, so each is null until its setter
        * runs.
        */
       private String name;
        private String description;
        private String itemID;
        private String divToShow;
        /**
         * Four button fields, each stored as the posted string; setFormValuesNull clears all four.
         */
        private String updateButton;
        private String updateAndAddNew;
        private String addButton;
        private String addAndAddNew;
        private String category;
        private String resourceType;
        /**
         * Held as a string, not a boolean, and nothing here parses it.
         */
        private String isDeleted;
    
        public String getName()
        {
            return name;
        }
        
        public String getDescription()
        {
            return description;
        }
        
        public String getItemID()
        {
            return itemID;
        }
        
        public String getDivToShow()
        {
            return divToShow;
        }
        
        public String getAddButton(){
            return addButton;
        }
        public String getAddAndAddNew(){
            return addAndAddNew;
        }
        
        public String getUpdateButton(){
            return updateButton;
        }
        
        public String getUpdateAndAddNew(){
            return updateAndAddNew;
        }
   
        /**
         * Assigns the argument with no trim or null check, like the other setters in this group.
         */
        public void setName(String nameArg)
        {
            name = nameArg;
        }
        
        public void setDescription(String descriptionArg)
        {
            description = descriptionArg;
        }
        
        public void setItemID(String itemID)
        {
            this.itemID = itemID;
        }
        
        public void setDivToShow(String divToShow)
        {
            this.divToShow = divToShow;
        }
        
        public void setAddButton(String addButton){
            this.addButton = addButton;
        }
        
        public void setAddAndAddNew(String addAndAddNew){
            this.addAndAddNew = addAndAddNew;
        }
        
        public void setUpdateButton(String updateButton){
            this.updateButton = updateButton;
        }
        
        public void setUpdateAndAddNew(String updateAndAddNew){
            this.updateAndAddNew = updateAndAddNew;
        }
        
        public void setCategory(String category){
            this.category = category;
        }
        
        public String getCategory(){
            return category;
        }
        
        public void setResourceType(String resourceType){
            this.resourceType = resourceType;
        }
        
        public String getResourceType(){
            return resourceType;
        }
        
        /**
         * Declared among the methods rather than in the field block above, and setFormValuesNull
         * does not reset it.
         */
        private String asset;
        public void setAsset(String asset){
            this.asset = asset;
        }
        
        public String getAsset(){
            return asset;
        }
          
        /**
         * Nulls name, description, itemID, divToShow, the four button fields and category.
         * resourceType, asset, isDeleted, the organization fields and the wizard fields keep their
         * values. For example, after a form holding category "X" and resourceType "Y" is reset,
         * getCategory returns null but getResourceType still returns "Y".
         */
        public void setFormValuesNull(){
            name = null;
            description = null;
            itemID = null;
            divToShow=null;
            updateButton = null;
            updateAndAddNew = null;
            addButton = null;
            addAndAddNew = null;
            category = null;
    }
        
        public String getIsDeleted(){
            return isDeleted;
        }
        
        public void setIsDeleted(String isDeleted){
            this.isDeleted = isDeleted;
        }
        /**
         * Setup-wizard navigation values, stored exactly as posted and not touched by
         * setFormValuesNull.
         */
        private String previousButton;
        private String nextButton;
        private String exitButton;
        private String setUpModule;
        private String showWizard;
        private String isFirstLogin;
        
        public String getPreviousButton(){
            return previousButton;
        }
        
        public void setPreviousButton(String previousButton){
            this.previousButton = previousButton;
        }
        
         public String getNextButton(){
            return nextButton;
        }
        
        public void setNextButton(String nextButton){
            this.nextButton = nextButton;
        }
        
        public String getExitButton(){
            return exitButton;
        }
        
        public void setExitButton(String exitButton){
            this.exitButton = exitButton;
        }
        
        public String getSetUpModule(){
            return setUpModule;
        }
        
        public void setSetUpModule(String setUpModule){
            this.setUpModule = setUpModule;
        }
        
        public String getShowWizard(){
            return showWizard;
        }
        
        public void setShowWizard(String showWizard){
            this.showWizard = showWizard;
        }
        
        public String getIsFirstLogin(){
            return isFirstLogin;
        }
        
        /**
         * The only method that assigns isFirstLogin; getIsFirstLogin reads the value back.
         */
        public void setSetIsFirstLogin(String isFirstLogin){
            this.isFirstLogin = isFirstLogin;
        }
        
}
