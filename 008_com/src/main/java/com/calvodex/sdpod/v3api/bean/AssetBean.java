/*
 * Gives typed access to an asset record held as key-value data in an EntityBeanObject, using API
 * field names such as asset_tag, site and state as keys. Plain getters and setters read or write a
 * single key. The reference setters for user, site, region, department, product type and used-by
 * asset store an object from EntityBeanUtil.getTempObject for the given ID, and they log rather
 * than throw any failure. setSite also sets the region looked up for that site. The ID getters
 * read the id of a stored reference.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBean extends EntityBeanObject{
private static final Logger LOGGER = Logger.getLogger(AssetBean.class.getName());
	
	/**
	 * Builds the asset object for the ID through EntityBeanUtil.getTempObject, without going
	 * through the entity handler.
	 */
	public static AssetBean getTempAssetBean(Long assetID) throws Exception {		
		return (AssetBean) EntityBeanUtil.getTempObject("asset", assetID);
	}
	
	/**
	 * Fetches the asset through the handler registered for the asset entity. Only a
	 * DefaultEntityHandler can fetch by ID here, so any other handler gives null.
	 */
	public static AssetBean getAssetBean(Long assetID) throws Exception {
		Entity assetEntity=Entity.getByName("asset");
		APIHandler handler=EntityLocator.getEntityHandler(assetEntity);
		if(handler instanceof DefaultEntityHandler){
			return (AssetBean) ((DefaultEntityHandler) handler).get(assetID);
		}
		return null;
	}
	
	public void setPurchaseCost(String cost){
		put("purchase_cost",cost);
	}
	
	public void setOperationalCost(String cost){
		put("operational_cost",cost);
	}
	
	public void setTotalCost(String cost){
		put("total_cost",cost);
	}
	
	public void setCurrentCost(String cost){
		put("current_cost",cost);
	}
	
	public String getAssetTag(){
		return optString("asset_tag");
	}
	
	public String getSerialNo(){
		return optString("serial_number");
	}
	
	public String getBarCode(){
		return optString("barcode");
	}
	
	public Object getVendor(){
		return optJSONObject("vendor");
	}
	public Long getVendorId()
	{
		// Null when no vendor object is stored.
		return getIDForRefEntity(getVendor());
	}
	public Object getSite()
	{
		return optJSONObject("site");
	}
	public Long getSiteID()
	{
		return getIDForRefEntity(getSite());
	}
	public JSONArray getNetworkInfo()
	{
		return optJSONArray("network_adapters");
	}
	
	public void setAssociationChange(Boolean hasChanged){
		put("has_changed", hasChanged);
	}
	public Boolean getAssociationChange()
	{
		return optBoolean("has_changed");
	}
	public JSONObject getAcqusitionDate(){
		return optJSONObject("acquisition_date");
	}
	public JSONObject getExpriyDate(){
		return optJSONObject("expiry_date");
	}
	public JSONObject getWarrantyDate(){
		return optJSONObject("warranty_expiry");
	}
	public JSONObject getProduct(){
		return  optJSONObject("product");
	}
	public String getLocation(){
		 return optString("location");
	}
	public Double getPurchaseCost(){
		return optDouble("purchase_cost");
	}
	public Boolean getProductChange()
	{
		return optBoolean("is_product_modified");
	}
	public void setProductChange(Boolean prodChange)
	{
		put("is_product_modified",prodChange);
	}	
	public JSONObject getAssetState(){
		return optJSONObject("state");
	}
	public Long getAssetStateId(){
		// Requires the state value to be an EntityBeanObject, as setState stores it.
		// getAssetState, by contrast, reads the same key as a JSONObject.
		EntityBeanObject obj = (EntityBeanObject) opt("state");
		return obj.getLong("id");
	}
	public Long getProductId(){
		// Requires a stored product that is an EntityBeanObject; getProductID instead returns null
		// when no product is present.
		EntityBeanObject obj = (EntityBeanObject) opt("product");
		return obj.getLong("id");
	}
	public JSONObject getUser(){
		return optJSONObject("user");
	}
	public JSONObject getDepartment(){
		return optJSONObject("department");
	}
	public String getAssetName(){
		return optString("name");
	}
	public Object getUdfFields(){
		return opt("udf_fields");
	}

	public void setUser(Long userID) {
		if(userID == null){
			put("user", JSONObject.NULL);
		}
		// A failure from getTempObject is logged at SEVERE and not thrown, so the caller cannot
		// tell whether user was set.
		try {
			put("user", EntityBeanUtil.getTempObject("user", userID));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
	}
	public void setAcquisitionDate(Long val){
		setDateTimeValue("acquisition_date",val);
	}
	public void setWarrantyExpiry(Long val){
		setDateTimeValue("warranty_expiry",val);
	}
	public void setExpiryDate(Long val){
		setDateTimeValue("expiry_date",val);
	}
	public Long getAcquisitionDateValue(){
		return getDateTimeValue("acquisition_date");
	}
	public Long getWarrantyExpiryValue(){
		return getDateTimeValue("warranty_expiry");
	}
	public Long getExpiryDateValue(){
		return getDateTimeValue("expiry_date");
	}
	public void setUsedByAssetID(Long assetId){
		if(assetId == null){
			put("used_by_asset", JSONObject.NULL);
		}
		try {
			put("used_by_asset", EntityBeanUtil.getTempObject("asset", assetId));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
		
	}
	/**
	 * Stores the given value as is, with no lookup, unlike the Long overload.
	 */
	public void setUsedByAssetID(Object usedbyAsset){
		put("used_by_asset", usedbyAsset);
	}
	/**
	 * Reads id from a stored reference. A null reference gives null, and a reference without an id
	 * gives 0 through optLong.
	 */
	public Long getIDForRefEntity(Object bean)
	{
		if(bean==null)
			return null;
		else
			return  ((JSONObject)bean).optLong("id");
	}
	public void setRegion(Long regionID) {
		if(regionID == null){
			put("region", JSONObject.NULL);
		}
		try {
			put("region", EntityBeanUtil.getTempObject("region", regionID));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
	}

	public void setSite(Long siteID) {
		if(siteID == null) {
			put("site", JSONObject.NULL);
		}

		try {
			// The site is stored first, then the region is set to the one looked up for the site,
			// or cleared when siteID is null, so that site and region stay in step. If the region
			// lookup throws, the new site stays stored but the region keeps its old value.
			put("site", EntityBeanUtil.getTempObject("site", siteID));
			/*if siteID null, then set region to null so that the region will be removed when site is removed */
			if(siteID != null) {
				Long regionId=CommonAssetUtil.getInstance().getRegionID(siteID);
				setRegion(regionId);
			}else {
				setRegion(null);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
	}

	public void setDepartmentId(Long deptID) {
		if(deptID == null){
			put("department", JSONObject.NULL);
		}
		
		try {
			put("department", EntityBeanUtil.getTempObject("department", deptID));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
	}

	/**
	 * A null argument stores false, so is_personal is present after every call.
	 */
	public void setIsPersonal(Boolean isPersonal) throws Exception {
		if(isPersonal==null) {
			put("is_personal",false);
		}
		else {
			put("is_personal",isPersonal);
		}
	}
	
	public Boolean getIsPersonal() throws Exception {
		return optBoolean("is_personal");
	}
	
	public Long getProductID() throws Exception {
		return getIDForRefEntity(getProduct());
	}

	public void setProductTypeID(Long productTypeID) throws Exception {
		if(productTypeID == null){
			put("product_type", JSONObject.NULL);
		}
		
		try {
			put("product_type", EntityBeanUtil.getTempObject("product_type", productTypeID));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
	}

	public Long getDepartmentID() throws Exception {
		return getIDForRefEntity(getDepartment());
	}

	public Long getUserID() throws Exception {
		return getIDForRefEntity(getUser());
	}

	public Long getUsedByAssetID() {
		// Reads used_by_asset through getEntityBeanObject, unlike the other ID getters, which use
		// optJSONObject.
		return getIDForRefEntity(getEntityBeanObject("used_by_asset"));
	}
	
	public JSONObject getUsedByAsset(){
		return optJSONObject("used_by_asset");
	}
	public JSONObject getLoanStart(){
		return optJSONObject("loan_start");
	}
	public JSONObject getLoanEnd(){
			return optJSONObject("loan_end");
	}
	public void setIPAddresses(String ipAddresses){
		put("ip_addresses",ipAddresses);
	}
	
	public void setMacAddresses(String macAddresses){
		put("mac_addresses",macAddresses);
	}
	
	public void setState(Long stateId){
		try {
			// Stores a new asset_state bean that holds only the ID; this is the shape
			// getAssetStateId expects.
			EntityBeanObject stateBean = EntityBeanObject.getNewBeanObject(Entity.getByName("asset_state"));
			stateBean.setId(stateId);
			put("state",stateBean);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage());
		}
	}
	public void setLoanable(boolean bool){
		put("is_loanable",bool);
	}
	public String getStateComment(){
		return optString("state_history_comments");
	}
	public boolean getRetainUserSite(){
		return optBoolean("retain_user_site");
	}

}
