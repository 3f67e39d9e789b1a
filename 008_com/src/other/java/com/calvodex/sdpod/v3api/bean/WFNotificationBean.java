/*
 * Holds a workflow notification's template reference and its recipient lists. Recipients are kept
 * in two sections, notify_to and notify_cc, and each section is a nested object holding
 * notify_users, notify_placeholders and notify_org_roles arrays. The section getters and setters
 * share getSectionValue and setSectionValue, and the id helpers and count methods are built on
 * those getters. The template is stored as a reference object through setReferEntityID and read
 * back as an id through getReferEntityID.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFNotificationBean extends DynamicEntityBean implements LifeCycleConstants{
	
	private static Logger logger = Logger.getLogger(WFNotificationBean.class.getName());
	
	/**
	 * Returns null both when the key is absent and when it holds JSONObject.NULL, so callers need
	 * only one null check.
	 */
	private Object getValue(String attributeName)
	{
		if(this.has(attributeName) && !this.get(attributeName).equals(JSONObject.NULL))
		{
			return this.opt(attributeName);
		}
		return null;
	}

	/**
	 * A null id stores NULL and clears the reference. If getTempObject throws, the error is logged
	 * at SEVERE and the attribute keeps its previous value.
	 */
	public void setReferEntityID(String attributeName, String entity, Long id)
	{
		if(id == null)
		{
			this.put(attributeName, NULL);
		}
		else
		{
			try
			{
				this.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE,ex.getMessage());
			}
		}
	}
	
	/**
	 * A value counts only if it is present, not NULL and not blank after trimming. For example,
	 * notify_to {"notify_users": " "} gives null here, as does a missing notify_to section.
	 */
	private Object getSectionValue(String sectionName, String attrName)
	{
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		if (sectionObj == null)
		{
			return null;
		}
		if(sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && !"".equals(sectionObj.optString(attrName).trim()))
		{
			return sectionObj.opt(attrName);
		}
		return null;
		
	}

	/**
	 * Uses the id of the referenced object, if there is one.
	 */
	public Long getReferEntityID(String attributeName)
	{
		EntityBeanObject beanObject = this.getEntityBeanObject(attributeName);
		if(beanObject == null)
		{
			return null;
		}
		Long returnLong = (Long)beanObject.optLong("id");
		// An id of 0 is treated as no reference, so callers get null instead of 0.
		if(returnLong != null && new Long(0).equals(returnLong))
		{
			returnLong = null;
		}
		return returnLong;
	}
	public void setValue(String attributeName, Object value)
	{
		this.put(attributeName, value);
	}
	
	/**
	 * If the section is missing and the value is null, nothing is written, so clearing a list
	 * never creates an empty section.
	 */
	private void setSectionValue(String sectionName, String attributeName, Object value)
	{
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		if (sectionObj == null)
		{
			if(value == null)
			{
				return;
			}
			sectionObj = new JSONObject();
		}
		// A null or blank value is stored as NULL, so a later getSectionValue returns null for it.
		if(value == null || "".equals(value.toString().trim()))
		{
			sectionObj.put(attributeName, NULL);
		}
		else
		{
			sectionObj.put(attributeName, value);
		}
		// Storing the section again attaches a newly created section object to the bean. It is
		// needed only for that case, because an existing section was changed in place.
		setValue(sectionName, sectionObj);
	}
	
	public JSONObject getNotificationTemplate()
	{
		return(JSONObject)this.getValue("notification_template");
	}
	
	public Long getNotificationTemplateID()
	{
		return this.getReferEntityID("notification_template");
	}
	
	public JSONObject getNotifyTo()
	{
		return(JSONObject)this.getValue("notify_to");
	}
	
	public void setNotifyTo(JSONObject value)
	{
		setValue("notify_to",value);
	}
	public JSONObject getNotifyCC()
	{
		return(JSONObject)this.getValue("notify_cc");
	}
	
	public void setNotifyCC(JSONObject value)
	{
		setValue("notify_cc",value);
	}
	
	public JSONArray getTOUsers()
	{
		return(JSONArray)getSectionValue("notify_to","notify_users");
	}
	
	public void setTOUsers(JSONArray value)
	{
		setSectionValue("notify_to","notify_users",value);
	}
	
	public JSONArray getCCUsers()
	{
		return(JSONArray)getSectionValue("notify_cc","notify_users");
	}
	
	public void setCCUsers(JSONArray value)
	{
		setSectionValue("notify_cc","notify_users",value);
	}
	
	public JSONArray getTOPlaceholders()
	{
		return(JSONArray)getSectionValue("notify_to","notify_placeholders");
	}
	
	public void setTOPlaceholders(JSONArray value)
	{
		setSectionValue("notify_to","notify_placeholders",value);
	}
	
	public JSONArray getCCPlaceholders()
	{
		return(JSONArray)getSectionValue("notify_cc","notify_placeholders");
	}
	
	public void setCCPlaceholders(JSONArray value)
	{
		setSectionValue("notify_cc","notify_placeholders",value);
	}
	public JSONArray getTOOrgRoles()
	{
		return(JSONArray)getSectionValue("notify_to","notify_org_roles");
	}
	public void setTOOrgRoles(JSONArray value)
	{
		setSectionValue("notify_to","notify_org_roles",value);
	}
	
	
	public JSONArray getCCOrgRoles()
	{
		return(JSONArray)getSectionValue("notify_cc","notify_org_roles");
	}
	public void setCCOrgRoles(JSONArray value)
	{
		setSectionValue("notify_cc","notify_org_roles",value);
	}
	
	public JSONArray getAllUsers()
	{
		return(JSONArray)this.getValue("notify_users");
	}
	
	public void setAllUsers(JSONArray value)
	{
		setValue("notify_users",value);
	}
	
	public JSONArray getAllPlaceholders()
	{
		return(JSONArray)this.getValue("notify_placeholders");
	}
	
	public void setAllPlaceholders(JSONArray value)
	{
		setValue("notify_placeholders",value);
	}
	
	public JSONArray getAllOrgRoles()
	{
		return(JSONArray)this.getValue("notify_org_roles");
	}
	
	public void setAllOrgRoles(JSONArray value)
	{
		setValue("notify_org_roles",value);
	}

	//Helpers for notifying in to
	public JSONArray getNotifyToUserIds()
	{
		return getArrayOfIds(this.getTOUsers());
	}
	
	//Helpers for notifying in cc
	public JSONArray getNotifyCCUserIds() {
		return getArrayOfIds(this.getCCUsers());
	}
	
	
	public JSONArray getNotifyToPlaceHolderIds(){
		return getArrayOfIds(this.getTOPlaceholders());

	}
	

	public JSONArray getNotifyCCPlaceHolderIds(){
		return getArrayOfIds(this.getCCPlaceholders());
	}
	
	
	public JSONArray getNotifyToOrgRoleIds(){
		return getArrayOfIds(this.getTOOrgRoles());
	}


	public JSONArray getNotifyCCOrgRoleIds(){
		return getArrayOfIds(this.getCCOrgRoles());
	}


	/**
	 * Each element must be an object with an id. For example, [{"id":5},{"id":9}] gives [5,9] in
	 * the same order. A null input gives an empty array.
	 */
	private JSONArray getArrayOfIds(JSONArray notifyToArr) {
		JSONArray retJSONArr = new JSONArray();
		JSONObject notifyObj = null;
		
		if(notifyToArr != null){
			for(int i=0;i<notifyToArr.length();i++){
				notifyObj = notifyToArr.getJSONObject(i);
				// getLong throws for an element that has no numeric id.
				retJSONArr.put(notifyObj.getLong("id"));
			}
		}

		return retJSONArr;
	}
	
	
	/**
	 * Keys each entry by its id. If two entries share an id, the later one replaces the earlier
	 * one in the map.
	 */
	public HashMap<Long, JSONObject> getNotifyArrAsMap(JSONArray notifyArr){
		HashMap<Long, JSONObject> idObjMap = new HashMap();
		JSONObject notifyObj = null;
		
		if(notifyArr != null){
			for(int i=0;i<notifyArr.length();i++){
				notifyObj = notifyArr.getJSONObject(i);
				idObjMap.put(notifyObj.getLong("id"), notifyObj);
			}
		}
		return idObjMap;
	}

	
	
	/**
	 * Counts entries across the three TO lists, not distinct addresses. For example, 2 org roles,
	 * 3 users and no placeholders give 5. A missing list adds 0.
	 */
	public int getTotalEmailCountInTO(){
		int totalTOEmailCount =  ( this.getTOOrgRoles() != null ? this.getTOOrgRoles().length() : 0 ) +  
				 ( this.getTOUsers() != null ? this.getTOUsers().length() : 0 ) + 
				 ( this.getTOPlaceholders() != null ? this.getTOPlaceholders().length() : 0 );
		
		
		return totalTOEmailCount;
	}

	
	
	/**
	 * Follows the same rule as the TO count, using the three CC lists.
	 */
	public int getTotalEmailCountInCC(){
		int totalCCEmailCount =  ( this.getCCOrgRoles() != null ? this.getCCOrgRoles().length() : 0 ) +  
				 ( this.getCCUsers() != null ? this.getCCUsers().length() : 0 ) + 
				 ( this.getCCPlaceholders() != null ? this.getCCPlaceholders().length() : 0 );
		
		return totalCCEmailCount;
	}


	/**
	 * Uses notification_template both as the attribute name and as the entity passed to
	 * setReferEntityID, so a null id clears the template reference.
	 */
	public void setNotificationTemplateID(Long notificationTemplateID) {
		setReferEntityID("notification_template","notification_template",notificationTemplateID);
	}


	public void setNotificationMode(String mode) {
		setValue("mode",mode);
	}

	
}
