/*
 * Resolves autofill strings for fields: text containing $(name) becomes the PlaceHolder it names
 * and is evaluated for the given operation. Other text is returned as is or, on ADD of a reference
 * field, turned into a bean of the referenced entity. Its instance methods back the user- and
 * status-based PlaceHolder constants through a lazily created singleton that may be a subclass
 * loaded by class name.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceHolderUtil {

	private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtil.class.getName());

	/**
	 * Captures the text inside the first $( ... ) pair, non-greedily and anywhere in the string;
	 * for $(today) group 1 is today.
	 */
	private static final Pattern AUTOFILL_PATTERN = Pattern.compile("\\$\\((.*?)\\)");

	private static PlaceHolderUtil instance = null;
	
	public static PlaceHolderUtil getInstance(){
		// Created on first use; if construction throws, the error is logged, instance stays null,
		// null is returned, and the next call tries again.
		if(instance == null){
			try{
				if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
					instance = (PlaceHolderUtil)Class.forName("com.calvodex.servicedesk.v3api.utils.PlaceHolderUtilExt").newInstance();
				else
					instance = new PlaceHolderUtil();
			}
			catch(Exception e){
				LOGGER.severe("PlaceHolderUtil Instantiation failed");
				e.printStackTrace();
			}
		}
		return instance;
	}

	public static Object autoFill(String placeHolderString,
			Field field, EntityOperation operation) throws Exception {
		// A string with a $( ) pair takes the placeholder path; an unknown name inside it throws
		// from PlaceHolder.getHolder instead of falling through to the plain-text path.
		PlaceHolder holder = getHolder(placeHolderString);
		Object replaceValue = null;
		if (holder != null) {
			replaceValue = getReplaceValForVariable(holder, field, operation);

		} else {
			replaceValue = getReplaceValForNonVariable(placeHolderString, field, operation);
		}

		return replaceValue;
	}

	public static Object getReplaceValForVariable(PlaceHolder holder, Field field, EntityOperation operation)
			throws Exception {
		Object replaceValue = null;
		if (holder != null) {
			replaceValue = holder.getReplaceVal(operation, field);
			//change the return format based on the field type
			if(field != null && (field.getFieldType().equals(FieldType.DATE) || field.getFieldType().equals(FieldType.DATETIME))) {
				JSONObject dateObj = new JSONObject();
				dateObj.put("value", replaceValue);
				replaceValue = dateObj;
			}
		}

		return replaceValue;
	}

	public static Object getReplaceValForNonVariable(String placeHolderString, Field field, EntityOperation operation)
			throws Exception {
		String toReplace = placeHolderString;
		Object replaceValue = null;
		// Only an ADD on a reference field converts the text; operation is read only when a
		// reference entity exists, but field must always be non-null.
		if(field.getRefEntity() != null && operation.equals(EntityOperation.ADD)){
			String key = "name";
			String value = toReplace;
			EntityBeanObject refJson = EntityBeanObject.getNewBeanObject(field.getRefEntity());
			refJson.put(key, value);
			// The text is checked by name against the referenced entity's allowed values; the
			// returned ID is added only when the check did not already put an id on the bean.
			Long refId = APIFrameworkUtil.checkAllowedValueAndGetId(field.getEntity(), field, null,
					refJson, null);
			if(!refJson.has("id")){				
				refJson.put("id", refId);
			}
			replaceValue = refJson;
		}
		else{
			replaceValue = toReplace;
		}
		
		return replaceValue;
	}

	public static PlaceHolder getHolder(String placeHolderString) {
		Matcher matcher = AUTOFILL_PATTERN.matcher(placeHolderString);
		if (matcher.find()) {
			return PlaceHolder.getHolder(matcher.group(1));
		}
		return null;
	}

	public static boolean hasValueForOperation(String placeHolderString, EntityOperation oper) {
		PlaceHolder holder = getHolder(placeHolderString);
		if(holder!=null) {
			return holder.hasValueForOperation(oper);
		}
		// Reached only when no $( ) pair is found; a leading $ then marks an unrecognized
		// placeholder, and an empty string throws here from charAt.
		if(placeHolderString.charAt(0) == '$') {
			return false; //invalid string
		}
		return true;//Non place holder strings
	}
	
	public Object getSitesForUser(Field field) {
		JSONArray returnObj = null;
		try {
			Long userId = SDPAPIUtil.getLoggedInUser();
			Vector<Long> sites = ServiceDeskUtil.getInstance().getSites(userId);
			// A null site list gives null; an exception part-way through the loop is logged and
			// the beans added so far are returned.
			if(sites != null) {
				returnObj = new JSONArray();
				for(Long id : sites) {
					EntityBeanObject bean = EntityBeanUtil.getTempObject(field.getRefEntity(), id);
					returnObj.put(bean);
				}
			}
		}
		catch(Exception e) {
			LOGGER.severe("Exception while fetching sites for the user");
			e.printStackTrace();
		}
		return returnObj;
	}
	
	public Object getDepartmentForUser(Field field) {
		JSONObject returnObj = null;
		try {
			Long userId = SDPAPIUtil.getLoggedInUser();
			Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
			// Result is the department bean, or null if any step throws.
			returnObj = EntityBeanUtil.getTempObject(field.getRefEntity(), deptId);
		}
		catch(Exception e) {
			LOGGER.severe("Exception while fetching department for the user");
			e.printStackTrace();
		}
		return returnObj;
	}
	
	public Object getWorklogIncludeNonOperationalHrs(Field field) {
		try {
			return GlobalConfigUtil.getInstance().getGlobalConfigValue("Include_non_operational_hours", "Worklog");
		}
		catch(Exception e) {
			LOGGER.severe("Exception while fetching Include_non_operational_hours from Golbal Config");
			e.printStackTrace();
		}
		// Fallback value used when the configuration read throws.
		return false;
	}
	
	//Supposed to be overriden by subclasses
	public Object getPendingStatuses(Field field) {
		// Left null here, so IS_PENDING and the similar constants resolve to null unless
		// getInstance created a subclass.
		return null;
	}
	
	//Supposed to be overriden by subclasses
	public Object getGroupsForUser(Field field) {
		return null;
	}
	
	//Supposed to be overriden by subclasses
	public Object getCompletedStatuses(Field field) {
		return null;
	}
	
	//Supposed to be overriden by subclasses
	public Object getCancelledStatus(Field field) {
		return null;
	}
	
	//Supposed to be overriden by subclasses
	public Object getApprovedStatus(Field field) {
		return null;
	}
	
	//Supposed to be overriden by subclasses
	public Object getUnApprovedStatus(Field field) {
		return null;
	}
	
	//Supposed to be overriden by subclasses
	public Object getOpenStatus(Field field) {
		return null;
	}
	
	//Supposed to be overriden by subclasses
	public Object getClosedStatus(Field field) {
		return null;
	}
	
	//Supposed to be overriden by subclasses
	public Object getMyChanges(Field field) {
		return null;
	}
}
