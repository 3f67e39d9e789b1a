/*
 * Wraps a workflow notification action as a JSON-backed bean holding a template reference, a mode
 * and two recipient sections, notify_to and notify_cc. Each section holds arrays of users,
 * placeholders, org roles and user-reference fields, and flat top-level copies of those four keys
 * sit beside the sections. Section getters read one array through getSectionValue. Section setters
 * write through setSectionValue, which creates a section on demand and stores NULL for blank
 * values. Helper methods turn recipient arrays into id arrays, id-to-object maps or string sets.
 * The count methods add up array lengths over every key of a section.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFNotificationBean extends DynamicEntityBean implements WorkFlowConstants{
	
	private static Logger logger = Logger.getLogger(WFNotificationBean.class.getName());
	
	/**
	 * The has check comes first because get on a missing key would throw; a key holding JSON null
	 * also yields null.
	 */
	private Object getValue(String attributeName) {
		return has(attributeName) && !get(attributeName).equals(JSONObject.NULL) ? opt(attributeName) : null;
	}
	
	/**
	 * A null id stores the NULL marker. If getTempObject throws, the message is logged and the
	 * attribute is left unchanged.
	 */
	public void setReferEntityID(String attributeName,String entity,Long id) {
		if(id == null) {
			put(attributeName, 	NULL);
		}else {
			try {
				put(attributeName, 	EntityBeanUtil.getTempObject(entity, id));
			} catch (Exception ex) {
				logger.log(Level.SEVERE,ex.getMessage());
			}
		}
		
	}
	private Object getSectionValue(String sectionName,String attrName)
	{
		JSONObject sectionObj =(JSONObject) getValue(sectionName);
		if(sectionObj == null){return null;}
		// A whitespace-only value counts as absent, as does JSON null, so callers get null for
		// both.
		if(sectionObj.has(attrName) && 
		(!sectionObj.get(attrName).equals(NULL) && ! "".equals(sectionObj.optString(attrName).trim())))
		{
			return sectionObj.opt(attrName);
		}else{
			return null;
		}
	}
	
	/**
	 * Reads the id of the referenced entity object and maps 0 to null; e.g. notification_template
	 * {"id":0} gives null, {"id":12} gives 12.
	 */
	public Long  getReferEntityID(String attributeName) {
		
		EntityBeanObject beanObject=getEntityBeanObject(attributeName);
		if(beanObject==null) {return null;}
		Long returnLong=beanObject.optLong("id");
		if(returnLong!=null && new Long(0).equals(returnLong))
		{
			returnLong=null;
		}
		return returnLong;
	}
	
	
	public void setValue(String attributeName, Object value) {
		put(attributeName, value);
	}

	/**
	 * Writes one attribute into a section, creating the section when it is missing.
	 */
	private void setSectionValue(String sectionName,String attributeName,Object value){
		JSONObject sectionObj =(JSONObject) getValue(sectionName);
		if(sectionObj == null){
			// Clearing an attribute of a section that does not exist returns early, so clearing
			// never creates an empty section.
			if(value==null)
			{
				return;
			}
			sectionObj = new JSONObject();
		}
		// Null or blank values are stored as NULL rather than removed; an empty JSONArray prints
		// as "[]", so it is kept as an array.
		if(value!=null && !"".equals(value.toString().trim()))
		{
			sectionObj.put(attributeName, value);
		}
		else
		{
			sectionObj.put(attributeName, NULL);
		}
		// The section is written back so that a newly created object becomes attached to the bean.
		setValue(sectionName, sectionObj);
	}
	
	public JSONObject getNotificationTemplate() {
		return (JSONObject) getValue("notification_template");
	}
	
	public Long getNotificationTemplateID() {
		return getReferEntityID("notification_template");
	}

	public JSONObject getNotifyTo() {
		return (JSONObject) getValue("notify_to");
	}
	
	public void setNotifyTo(JSONObject value) {
		setValue("notify_to", value);
	}
	
	public JSONObject getNotifyCC() {
		return (JSONObject) getValue("notify_cc");
	}
	
	public void setNotifyCC(JSONObject value) {
		setValue("notify_cc", value);
	}


	/**
	 * Returns null when notify_to is missing or its notify_users entry is null or blank.
	 */
	public JSONArray getTOUsers()
	{
		return (JSONArray) getSectionValue("notify_to", "notify_users");
	}
	
	public void setTOUsers(JSONArray value)
	{
		setSectionValue("notify_to","notify_users",value);
	}
	
	public JSONArray getCCUsers()
	{
		return (JSONArray) getSectionValue("notify_cc", "notify_users");
	}
	
	public void setCCUsers(JSONArray value)
	{
		setSectionValue("notify_cc","notify_users",value);
	}
	
	public JSONArray getTOPlaceholders() {
		return (JSONArray) getSectionValue("notify_to", "notify_placeholders");
	}
	
	public void setTOPlaceholders(JSONArray value) {
		setSectionValue("notify_to","notify_placeholders",value);;
	}
	
	public JSONArray getCCPlaceholders() {
		return (JSONArray) getSectionValue("notify_cc", "notify_placeholders");
	}
	
	public void setCCPlaceholders(JSONArray value) {
		setSectionValue("notify_cc","notify_placeholders", value);
	}
	
	public JSONArray getTOOrgRoles()
	{
		return (JSONArray)getSectionValue("notify_to","notify_org_roles");
	}
	
	public void setTOOrgRoles(JSONArray value)
	{
		setSectionValue("notify_to","notify_org_roles", value);
	}
	
	public JSONArray getCCOrgRoles() {
		return (JSONArray)getSectionValue("notify_cc","notify_org_roles");
	}
	
	public void setCCOrgRoles(JSONArray value)
	{
		setSectionValue("notify_cc","notify_org_roles", value);
	}
	
	public JSONArray getTOUserRefUdf()
	{
		return (JSONArray)getSectionValue("notify_to","notify_user_ref_udf");
	}
	
	public void setTOUserRefUdf(JSONArray value)
	{
		setSectionValue("notify_to","notify_user_ref_udf", value);
	}
	
	public JSONArray getCCUserRefUdf()
	{
		return (JSONArray)getSectionValue("notify_cc","notify_user_ref_udf");
	}
	
	public void setCCUserRefUdf(JSONArray value)
	{
		setSectionValue("notify_cc","notify_user_ref_udf", value);
	}
	
	/**
	 * These top-level keys are separate from the arrays inside notify_to and notify_cc, so setting
	 * one does not change the other.
	 */
	public JSONArray getAllUsers()
	{
		return (JSONArray) getValue("notify_users");
	}
	public void setAllUsers(JSONArray value)
	{
		setValue("notify_users", value);
	}
	
	public JSONArray getAllPlaceholders()
	{
		return (JSONArray) getValue("notify_placeholders");
	}
	
	public void setAllPlaceholders(JSONArray value)
	{
		setValue("notify_placeholders", value);
	}
	
	public JSONArray getAllOrgRoles()
	{
		return (JSONArray) getValue("notify_org_roles");
	}
	
	public void setAllOrgRoles(JSONArray value)
	{
		setValue("notify_org_roles", value);
	}
	
	public JSONArray getAllUserRefUdf()
	{
		return (JSONArray) getValue("notify_user_ref_udf");
	}
	
	public void setAllUserRefUdf(JSONArray value)
	{
		setValue("notify_user_ref_udf", value);
	}
	
	/**
	 * Returns an empty array, not null, when notify_to or its users are absent.
	 */
	public JSONArray getNotifyToUserIds() {
		return getArrayOfIds(getTOUsers());

	}
	public JSONArray getNotifyCCUserIds() {		
		return getArrayOfIds(getCCUsers());

	}
	public JSONArray getNotifyToPlaceHolderIds() {
		return getArrayOfIds(getTOPlaceholders());

	}

	public JSONArray getNotifyCCPlaceHolderIds() {
		return getArrayOfIds(getCCPlaceholders());

	}

	public JSONArray getNotifyToOrgRoleIds() {
		return getArrayOfIds(getTOOrgRoles());

	}
	public JSONArray getNotifyCCOrgRoleIds() {
		return getArrayOfIds(getCCOrgRoles());

	}
	
	
	public JSONArray getNotifyToUserRefUdfIds()
	{
		return getArrayOfIds(getTOUserRefUdf());

	}
	
	public JSONArray getNotifyCCUserRefUdfIds()
	{
		return getArrayOfIds(getCCUserRefUdf());

	}
	
	/**
	 * Every element must be an object whose id reads as a long; input order and duplicates are
	 * kept. For example, [{"id":3},{"id":7},{"id":3}] gives [3,7,3].
	 */
	private JSONArray getArrayOfIds(JSONArray notifyToArr) {
		JSONArray retJSONArr = new JSONArray();
		if(notifyToArr != null) {

			for(int i= 0;i< notifyToArr.length();i++) {
				JSONObject notifyObj = notifyToArr.getJSONObject(i);
				retJSONArr.put(notifyObj.getLong("id"));
			}
		}
		return retJSONArr;
	}
	/**
	 * When two entries share an id, the later one replaces the earlier in the map; a null array
	 * gives an empty map.
	 */
	public HashMap<Long,JSONObject> getNotifyArrAsMap(JSONArray notifyArr) {
		HashMap<Long,JSONObject> idObjMap = new HashMap<Long,JSONObject>();

		if(notifyArr != null) {

			for(int i= 0;i< notifyArr.length();i++) {
				JSONObject notifyObj = notifyArr.getJSONObject(i);
				idObjMap.put(notifyObj.getLong("id"),notifyObj);

			}
		}
		return idObjMap;
	}
	
	/**
	 * Elements may be mixed: object entries add their id string, other entries are read with
	 * getString. Duplicates collapse, e.g. [{"id":"a"},"a","b"] gives {a, b}.
	 */
	public HashSet<String> getUserRefUdfNotifyAsSet(JSONArray notifyArr) {
		HashSet<String> xpathList = new HashSet<String>();

		if(notifyArr != null) {
			int notifyArrSize=notifyArr.length();

			for(int i= 0;i< notifyArrSize;i++) {
				if(notifyArr.get(i) instanceof JSONObject)
				{
					xpathList.add(notifyArr.getJSONObject(i).getString("id"));
				}
				else
				{
					xpathList.add(notifyArr.getString(i));
				}
				
			}
		}
		return xpathList;
	}
	
	/**
	 * Adds up the lengths of every array in notify_to, e.g. two users and one placeholder give 3;
	 * any key whose value is not an array adds nothing.
	 */
	public int getTotalEmailCountInTO(){
		int totalTOEmailCount = 0;
		JSONObject toEmailValues = optJSONObject("notify_to");
		if(toEmailValues != null){
			for(String key : toEmailValues.keySet()){
				// cleared entries are stored as NULL and count as empty
				JSONArray emailValues = toEmailValues.optJSONArray(key);
				if(emailValues != null){
					totalTOEmailCount += emailValues.length();
				}
			}
		}
		return totalTOEmailCount;
	}
	/**
	 * Uses the same counting rule for notify_cc.
	 */
	public int getTotalEmailCountInCC(){
		int totalCCEmailCount = 0;
		JSONObject ccEmailValues = optJSONObject("notify_cc");
		if(ccEmailValues != null){
			for(String key : ccEmailValues.keySet()){
				// cleared entries are stored as NULL and count as empty
				JSONArray emailValues = ccEmailValues.optJSONArray(key);
				if(emailValues != null){
					totalCCEmailCount += emailValues.length();
				}
			}
		}
		return totalCCEmailCount;
	}

	/**
	 * Passing null clears the template reference by storing NULL under notification_template.
	 */
	public void setNotificationTemplateID(Long notificationTemplateID){
		setReferEntityID("notification_template","notification_template",notificationTemplateID);
	}
    public void setNotificationMode(String mode){
			setValue("mode",mode);
	}
	/**
	 * Returned as Object; null when mode is missing or JSON null.
	 */
	public Object getNotificationMode(){
		return getValue("mode");
	}
}
