/*
 * Keeps CMDB CI types and their tables in line with product types. On delete it drops each table
 * named in the request's "dynamic_tables" transient value. On add or update it creates a CI type
 * when a non-consumable type is added or a consumable one becomes non-consumable, and marks the
 * type visible when is_visible turns true. An update that stays non-consumable saves the product
 * type info and refreshes the CI type details. An update to Consumable drops the CI type's table
 * and removes resource CI type entries. Update failures are rethrown as SDPAPIException 4004,
 * while CI type creation failures are only printed.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProductTypeEntityListener implements EntityListener{
	
	public ProductTypeEntityListener()
	{
		
	}
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
	
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		ProductTypeBean newBean = (ProductTypeBean)event.new_beanobj;
		ProductTypeBean oldBean = (ProductTypeBean)event.request.authInfo.oldBean;
		Map<String, FieldDiff> diff = event.differingValues;
		APIRequest apirequest = APIContext.getAPIRequest();
		if (eventType.equals(EventType.DELETE))
		{			
			// The list is read from the request's transient values; a null or empty list drops
			// nothing, and null names are skipped.
			ArrayList<String> dynamicTablesList= (ArrayList)apirequest.getTransientValue("dynamic_tables");
			if(dynamicTablesList!=null && !dynamicTablesList.isEmpty()) 
			{
	            for(int i=0;i<dynamicTablesList.size();i++) 
				{
	            	String dynamicTableName = dynamicTablesList.get(i);
	            	if(dynamicTableName!=null) 
					{
	            		CMDBUtil.deleteTable(dynamicTableName);	
	            	}
				}
			}    
		}
		else
		{
			Boolean isConsumableType = false;
			if(newBean.getResourceTypeName().equals("Consumable"))
			{
				isConsumableType = true;
			}
			// && binds tighter than ||, so this is (ADD and not consumable) or (UPDATE and the old
			// type was Consumable).
			if (eventType.equals(EventType.ADD) && !isConsumableType || (eventType.equals(EventType.UPDATE) && (oldBean.getResourceTypeName()).equals("Consumable")))
			{
				// The inner check keeps an update from Consumable to Consumable from creating a CI
				// type.
				if(!newBean.getResourceTypeName().equals("Consumable"))
				{
					try
					{
						String productType = newBean.getProductTypeName();
						Long productTypeId = (Long)newBean.getId();
						CMDBUtil.getInstance().createCITypeFormProductType(productType,productTypeId);
					}        
					catch(Exception e) 
					{
						// A failure here is only printed, so the add or update still carries on.
						e.printStackTrace();
					}
				}
			}		
	// Only a changed is_visible whose new value is true acts here; turning it off does nothing in
	// this listener.
	if (eventType.equals(EventType.UPDATE) && diff.containsKey("is_visible") && newBean.getBoolean("is_visible")) 
	{
		Long[] productTypeIds = new Long[1];
		productTypeIds[0] = (Long)newBean.getId();
		AssetUtil.getInstance().visibleProductTypes(productTypeIds);
	}
	
	if (eventType.equals(EventType.UPDATE) && !isConsumableType)
	{
		Long userID = APIContext.getLoggedInUserId();
        try
        {
        	// The id and bean come from the request in APIContext, and their fields fill the form
        	// map that saveProductTypeInfo takes.
        	Long productTypeID = (Long) apirequest.inputData.getCurrentEntityID();
        	ProductTypeBean prodTypeBean = (ProductTypeBean) apirequest.inputData.getCurrentBeanObject();
        	HashMap<String, String> formDataMap = new HashMap<String, String>();
        	formDataMap.put("name", prodTypeBean.getProductTypeName());
        	formDataMap.put("description", prodTypeBean.getProductTypeDescription());
        	formDataMap.put("resourceType", prodTypeBean.getResourceTypeID().toString());
        	formDataMap.put("category",prodTypeBean.getAssetCategoryID().toString());
        	DataObject prodTypeDO = CMDBUtil.getInstance().saveProductTypeInfo(productTypeID, formDataMap,userID);
        	CMDBUtil.getInstance().updateCITypeDetails(prodTypeDO);
        }
        catch(Exception exp)
        {
        	exp.printStackTrace();
        	// Any failure while saving or refreshing the CI type is rethrown with code 4004, so
        	// the caller sees the update fail.
        	throw new SDPAPIException("Exception occurred while updating Product Types",4004);
        }
	}
	else if(eventType.equals(EventType.UPDATE) && isConsumableType)
	{
		Long productTypeID = (Long) apirequest.inputData.getCurrentEntityID();
		// The CI type is found from the product type id and then gives the table name; a null name
		// skips the drop, but the resource entries are still removed.
		Long CITyped = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productTypeID);
		String dynamicTableName =  CMDBUtil.getInstance().getCITypeTableName(CITyped);
		if(dynamicTableName!=null) 
		{
			CMDBUtil.deleteTable(dynamicTableName);
		}
		CMDBUtil.getInstance().removeResourcesCITypeEntries(productTypeID);
	}
	} 
	}

	/**
	 * Returns false, so a failed delete sends no notification.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}


}
