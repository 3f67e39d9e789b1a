/*
 * Reads a product type's fields from its JSON keys: nested category and type objects give names
 * and ids, and top-level keys give the description, names, id and flags. The visibility and
 * retain-user-site getters default to true when their key is absent, and isDefaultAssetType is
 * derived from internal_name rather than from is_default.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

import org.json.JSONObject;

public class ProductTypeBean extends DynamicEntityBean
{
	private static final Logger LOGGER = Logger.getLogger(ProductTypeBean.class.getName());
	
	public JSONObject getAssetCategory()
	{
		return optJSONObject("category");
	}
	
	public String getAssetCategoryName()
	{

		JSONObject resourceCategory = getAssetCategory();
		
		if(resourceCategory != null)
		{
			// Null when there is no category object; when there is one, getString needs a name key
			// or throws.
			return resourceCategory.getString("name");
		}
		return  null;
	}
	
	public Long getAssetCategoryID()
	{
		JSONObject resourceCategory = getAssetCategory();
		
		if(resourceCategory != null)
		{
			return resourceCategory.getLong("id");
		}
		return null;
	}
	
	public String getProductTypeDescription()
	{
		return optString("description");
	}
	
	public JSONObject getAssetType()
	{
		return optJSONObject("type");
	}
	
	public String getResourceTypeName()
	{
		JSONObject resourceType = getAssetType();
		
		if(resourceType != null)
		{
			return resourceType.getString("name");
		}
		return  null;
	}
	
	public Long getResourceTypeID()
	{
		JSONObject resourceType = getAssetType();
		
		if(resourceType != null)
		{
			return resourceType.getLong("id");
		}
		return  null;
	}
	
	public String getName()
	{
		return optString("name");
	}
	
	public String getInternalProductTypeName()
	{
		return optString("internal_name");
	}
	
	public Boolean getIsVisible()
	{
		if(has("is_visible"))
		{
			return optBoolean("is_visible");
		}
		// An absent is_visible key counts as visible.
		return true;
	}

	public void setIsVisible(Boolean isVisible) {
		put("is_visible", isVisible);
	}
	
	public void setDefaultType(Boolean isDefault) {
		put("is_default", isDefault);
	}
	
	public boolean getDefaultType() {
		return optBoolean("is_default");
	}

	public boolean getRetainUserSite()
	{
		if(has("retain_user_site"))
		{
			return optBoolean("retain_user_site");
		}
		else
		{
			return true;
		}
	}
	
	public  Boolean isDefaultAssetType() {
		Boolean isDefault = false;
		// Any non-empty internal_name marks a default asset type; this is separate from the
		// is_default flag used by setDefaultType and getDefaultType.
		if(getInternalProductTypeName() != null && !"".equals(getInternalProductTypeName())){
			isDefault = true;
		}
		return isDefault;
	}

	public String getProductTypeName() {
		return optString("name");
	}
    public Long getProductTypeId()
    {
        return optLong("id");
    }
}
