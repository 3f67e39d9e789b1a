/*
 * Holds the data of a form for adding or editing a configuration item, extending UDFForm. It
 * covers name, description, type, site, lifecycle, version, depreciation settings and a map of all
 * item data. Boolean flags record where the data came from: CSV file, AD import, API, LDAP import,
 * dynamic user add or mail API. Each flag is false until set, while updateCiChanges starts as
 * true. Every value is stored exactly as given, with no parsing or validation, and most values are
 * strings, even ids and numeric depreciation settings.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.UDFForm;

import java.util.Map;

public class AddCIForm extends UDFForm {
    
	/**
	 * Because of the is/set accessor pair, the bean property is named dataFromCSVFile, not the
	 * field name; the same pattern holds for the other source flags.
	 */
	private boolean	 isDataFromCSVFile	  = false;
	
	public void setDataFromCSVFile(boolean isDataFromCSVFile){
	    this.isDataFromCSVFile = isDataFromCSVFile;
	}
	
	public boolean isDataFromCSVFile(){
	    return this.isDataFromCSVFile;
	}
	
	private boolean	 isDataFromADImport	  = false;
	
	public void setDataFromADImport(boolean isDataFromADImport){
	    this.isDataFromADImport = isDataFromADImport;
	}
	
	public boolean isDataFromADImport(){
	    return this.isDataFromADImport;
	}
	
	private boolean	 isDataFromAPI	  = false;
	
	public void setDataFromAPI(boolean isDataFromAPI) {
	    this.isDataFromAPI = isDataFromAPI;
	}
	
	public boolean isDataFromAPI() {
	    return this.isDataFromAPI;
	}
	
	private boolean isDataFromLDAPImport = false;
	
	public void setDataFromLDAPImport(boolean isDataFromLDAPImport){
	    this.isDataFromLDAPImport = isDataFromLDAPImport;
	}
	
	public boolean isDataFromLDAPImport(){
	    return this.isDataFromLDAPImport;
	}
	
	private boolean	 isDataFromDynamicUser	  = false;
	
	/**
	 * The accessors use "DynamicUserAdd" while the field is isDataFromDynamicUser, so the bean
	 * property is dataFromDynamicUserAdd.
	 */
	public void setDataFromDynamicUserAdd( boolean isDataFromDynamicUser ){
	    this.isDataFromDynamicUser = isDataFromDynamicUser;
	}
	
	public boolean isDataFromDynamicUserAdd( ){
	    return this.isDataFromDynamicUser;
	}
	
	private boolean	 isDataFromMailAPI	  = false;
	
	public void setDataFromMailAPI( boolean isDataFromMailAPI ){
	    this.isDataFromMailAPI = isDataFromMailAPI;
	}
	
	public boolean isDataFromMailAPI( ){
	    return this.isDataFromMailAPI;
	}
	
    /**
     * Null until set; stored as given.
     */
    private String fromModule = null;    
    public void setFromModule(String fromModule)
    { this.fromModule = fromModule; } 
    public String getFromModule()
    {return fromModule; } 
    
	private String ciName = null;
	public void setCiName(String ciName)
	{ this.ciName = ciName; } 
	public String getCiName()
	{return ciName; }

	private String ciDescription = null;
	public void setCiDescription(String ciDescription)
	{ this.ciDescription = ciDescription; } 
	public String getCiDescription()
	{return ciDescription; }
	
	/**
	 * Ids and dates below are kept as request strings; any conversion to Long or a date is left to
	 * the caller.
	 */
	private String ciTypeId = null;

    	/**
    	 * ciId and the later ciID are separate fields with separate accessors (getCiId versus
    	 * getCiID); setting one never changes the other.
    	 */
    	private String ciId = null;

    	private String techName = null;	

	private String ciVersion = null;

	private String ciLastModified = null;

	private String ciLabel = null;

	private String ciCreatedDate = null;

        private String ciLifeCycle = null;
        
        /**
         * This is the one id-like field held as a Long rather than a String.
         */
        private Long ciAddedby = null;

        public void setCiLifeCycle(String l){
             ciLifeCycle = l;
        }

       	public String getCiLifeCycle(){
              return ciLifeCycle;
        }

	public void setCiId(String id){
		ciId = id;
	}

	public String getCiId(){
		return ciId;
	}

	public void setTechName(String tName){
              techName = tName;
	}

	public String getTechName(){
		return techName;
	}

	public void setCiVersion(String version){
                ciVersion = version;
	}

	public String getCiVersion(){
               	return ciVersion;
	}

	public void setCiCreatedDate(String d){
		ciCreatedDate = d;
	}

	public String getCiCreatedDate(){
		 return ciCreatedDate;
	}

	public void setCiLabel(String label){
		 ciLabel = label;
	}

	public String getCiLabel(){
	 	 return ciLabel;
	}

	public void setCiLastModified(String cLastModified){
		 ciLastModified = cLastModified;
	}

	public String getCiLastModified(){
		 return ciLastModified;
	}
	
        private String ciID = null;
	public void setCiID(String id)
	{ this.ciID = id; } 
	public String getCiID()
	{return ciID; }	

        /**
         * save, cancel and saveAndAddAnother stay null unless a value is bound to them.
         */
        private String save = null;
	public void setSave(String save)
	{ this.save = save; } 
	public String getSave()
	{return save; }	

       private String cancel = null;
	public void setCancel(String cancel)
	{ this.cancel = cancel; } 
	public String getCancel()
		{return cancel; }
	private String saveAndAddAnother=null;
        private String productName;
	
	/**
	 * A raw Map, so no key or value types are enforced; the setter stores the caller's reference,
	 * so later changes to that map show through the getter.
	 */
	private Map allCIDataHash;

	public void setSaveAndAddAnother(String saveAndAddAnother)
	{ this.saveAndAddAnother = saveAndAddAnother; } 
	public String getSaveAndAddAnother()
	{return saveAndAddAnother; }	
    
    	public String getProductName(){
		         return productName;
	}

	public void setProductName(String productName){
	         this.productName = productName;
	}

   public void setCiTypeId(String id){
		ciTypeId = id;
	}

	public String getCiTypeId(){
		return ciTypeId;
	}
	
	public void setAllCIDataHash(Map data){
		allCIDataHash = data;
	}

	public Map getAllCIDataHash(){
		return allCIDataHash;
	}
	private String ciSite = null;
        /**
         * previousSite is set on its own; setCiSite does not copy the old site into it.
         */
        private String previousSite;
        public void setCiSite(String site){
          ciSite = site;
        }

        public String getCiSite(){
          return ciSite;
        }
        public void setPreviousSite(String prevsite){
          this.previousSite = prevsite;
          }
	public void setCiAddedby(Long addBy){
		   ciAddedby = addBy;
	}
        public Long getCiAddedby(){
           return ciAddedby;		
        }
        public String getPreviousSite(){
          return previousSite;
         }
        
         /**
          * Defaults to true, unlike the source flags; because the getter uses the get prefix with
          * a boolean, the property is still updateCiChanges.
          */
         private boolean updateCiChanges=true;
        public void setUpdateCiChanges(boolean updateCis)
                {updateCiChanges = updateCis; }
        public boolean getUpdateCiChanges(){ return updateCiChanges; }

	/**
	 * Depreciation settings are held as strings and are not parsed here, so an empty or
	 * non-numeric value is kept as is.
	 */
	private String depreciationTypeId = null;
        private String declinePercent = null;
        private String salvageValue = null;
        private String usefulLife = null;
        private String depreciationPercent = null;
        private String depreciationTypeRadio = null;

        public String getDepreciationTypeId() {
                return depreciationTypeId;
        }
        public void setDepreciationTypeId(String depreciationTypeIdArg) {
                depreciationTypeId = depreciationTypeIdArg;
        }

        public String getDeclinePercent() {
                return declinePercent;
        }
        public void setDeclinePercent(String declinePercentArg) {
                declinePercent = declinePercentArg;
        }

        public String getSalvageValue() {
                return salvageValue;
        }
        public void setSalvageValue(String salvageValueArg) {
                salvageValue = salvageValueArg;
        }

        public String getUsefulLife() {
                return usefulLife;
        }
        public void setUsefulLife(String usefulLifeArg) {
                usefulLife = usefulLifeArg;
        }

        public String getDepreciationPercent() {
                return depreciationPercent;
        }
        public void setDepreciationPercent(String depreciationPercentArg) {
                depreciationPercent = depreciationPercentArg;
        }

        public String getDepreciationTypeRadio() {
                return depreciationTypeRadio;
        }
        public void setDepreciationTypeRadio(String depreciationTypeRadioArg) {
                depreciationTypeRadio = depreciationTypeRadioArg;
        }
        
 /**
  * The setter keeps the caller's DataObject reference rather than a copy.
  */
 private DataObject ciHisDetailsDO=null;
 public void setCiHisDetailsDO (DataObject ciHisDO)
 		{ciHisDetailsDO=ciHisDO;} 
 public DataObject getCiHisDetailsDO(){return ciHisDetailsDO; } 
 /**
  * Typed as Object, so callers must cast it to whatever id type they stored.
  */
 private Object ciHistoryId=null;
 public void setCiHistoryId(Object ciHistoryID)
 		{ciHistoryId=ciHistoryID;} 
 public Object getCiHistoryId()
 			{return ciHistoryId; } 
 
 /**
  * This boxed flag is independent of the primitive isDataFromAPI flag above; it can be set to
  * null, and unboxing getIsDataFromApi() into a boolean would then throw NullPointerException.
  */
 private Boolean isDataFromApi = false;
 public void setIsDataFromApi ( Boolean isDataFromApi ){
	 this.isDataFromApi = isDataFromApi;
 }
 public Boolean getIsDataFromApi (  ){
	 return this.isDataFromApi ;
 }
}
