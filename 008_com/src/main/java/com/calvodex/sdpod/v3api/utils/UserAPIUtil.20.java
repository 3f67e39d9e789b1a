package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAPIUtil {

	private static java.util.logging.Logger logger;

	/**
	 * Builds up to four searches from the input and returns the first non-empty result. With
	 * neither "name" nor "email_id" no search runs and an empty array is returned. If every search
	 * is empty, the last (empty) result is returned.
	 */
	private JSONArray getIdenticalUsersFromESMInSchedule(JSONObject jObj) throws Exception {
		logger.log(Level.INFO, "Finding identical users from esm directory in schedule call");
		JSONArray toReturnArray = new JSONArray();
		ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
		JSONObject inputJSON = new JSONObject();
		if (jObj.has("name")) {
			inputJSON.put("name", jObj.get("name").toString());
			inputJSON.put("logical_operator", "and");
			arrayList.add(inputJSON);
		}
		if (jObj.has("email_id")) {
			String email = jObj.get("email_id").toString();
			inputJSON.put("logical_operator", "and");
			inputJSON.put("email_id", email);
			// The name entry added above is this same object, now holding email too. Clearing
			// keeps it from being listed twice, so the first search is name AND email.
			arrayList.clear();
			arrayList.add(inputJSON);

			// Fallbacks tried in order: primary email, secondary email ids, login name.
			inputJSON = new JSONObject();
			inputJSON.put("email_id", email);
			inputJSON.put("logical_operator", "and");
			arrayList.add(inputJSON);
			inputJSON = new JSONObject();
			inputJSON.put("secondary_emailids", email);
			inputJSON.put("logical_operator", "and");
			arrayList.add(inputJSON);
			inputJSON = new JSONObject();
			inputJSON.put("login_name", email);
			inputJSON.put("logical_operator", "and");
			arrayList.add(inputJSON);
		}

		// Try each search in turn and stop at the first one that finds users
		for (int index = 0; index < arrayList.size(); index++) {
			inputJSON = arrayList.get(index);
			JSONObject searchRule = getListInfoForUserImport(inputJSON, inputJSON.getString("logical_operator"));
			JSONObject listInfo = new JSONObject().put("search_criteria", searchRule);
			APIResult apiResult = SDPAPIUtil
					.invokeListAPICall("orguser", listInfo, null, null, Boolean.valueOf(false), Boolean.valueOf(false))
					.result;
			JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
			toReturnArray = (JSONArray) resultJSON.get("orgusers");
			if (toReturnArray.length() > 0) {
				break;
			}
		}
		return toReturnArray;
	}

	private JSONArray getIdenticalUsersFromESM(JSONObject jObj) throws Exception {
		logger.log(Level.INFO, "Finding identical users from esm directory");
		JSONArray toReturnArray = new JSONArray();
		JSONObject searchRule = getListInfoForUserImport(jObj, "and");
		JSONObject listInfo = new JSONObject().put("search_criteria", searchRule);
		APIResult apiResult = SDPAPIUtil
				.invokeListAPICall("orguser", listInfo, null, null, Boolean.valueOf(false), Boolean.valueOf(false)).result;
		JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
		toReturnArray = (JSONArray) resultJSON.get("orgusers");
		return toReturnArray;
	}

	public Long addOrAssociateUserIntoInstance(JSONObject jObj) throws Exception {
		return addOrAssociateUserIntoInstance(jObj, Boolean.valueOf(false));
	}

	public Long addOrAssociateUserIntoInstance(JSONObject jObj, Boolean isMultiLevelSearchReq) throws Exception {
		return addOrAssociateUserIntoInstance(jObj, Boolean.valueOf(false), isMultiLevelSearchReq);
	}

	private Long addOrAssociateUserIntoInstance(JSONObject jObj, Boolean isSheduleCall, Boolean isMultiLevelSearchReq)
			throws Exception {
		logger.log(Level.INFO, "Inside the method addOrAssociateUserIntoInstance");
		Long toReturn = null;
		// Public overloads always pass false for the schedule flag, so for them only the
		// CreateRequester role lets this proceed.
		if (jObj != null && jObj.length() > 0 && (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")
				|| isSheduleCall.booleanValue() == true)) {
			Boolean isAllUserAsReq = (Boolean) DBUtilities.getInstance().getResultObject("HelpDeskDetails",
					new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), 0),
					"IS_ALLUSER_AS_REQUESTER");
			// When every user counts as a requester, no directory lookup is done and a new user is
			// always added.
			if (isAllUserAsReq != null && isAllUserAsReq.booleanValue() == true) {
				toReturn = addNewUser(jObj);
			} else {
				logger.log(Level.INFO, "Inside the method addOrAssociateUserIntoInstance");
				JSONArray jArray = new JSONArray();
				// Only a plain call with no multi-level search uses the single AND search.
				// Anything else uses the staged searches.
				if (isSheduleCall.booleanValue() == false && isMultiLevelSearchReq.booleanValue() == false) {
					jArray = getIdenticalUsersFromESM(jObj);
				} else {
					jArray = getIdenticalUsersFromESMInSchedule(jObj);
				}
				if (jArray.length() > 0) {
					// The first match wins. This cast assumes the list call returns bean objects,
					// not plain JSON.
					EntityBeanObject beanObj = (EntityBeanObject) jArray.getJSONObject(0);
					toReturn = associateUserToInstance(beanObj.getId());
				} else {
					toReturn = addNewUser(jObj);
				}
			}
		} else {
			// Returns null in this branch; the stack dump shows which caller was refused.
			logger.log(Level.INFO,
					"The given input json is empty or currently logged in user does not have permission to create new user");
			Thread.dumpStack();
		}
		return toReturn;
	}

	public JSONObject getUserProfilePicPath(Long userID, String entityName) throws Exception {
		JSONObject toReturnJSON = null;
		List tableNames = new ArrayList();
		tableNames.add("SDUserProfile");
		// The whole SDUserProfile table is cached under one key. On a miss it is loaded in full
		// and cached, then looked up by user id.
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("USERPROFILE_PIC_DO", tableNames,
				true);
		if (dObj == null) {
			boolean[] isLeftJoins = new boolean[tableNames.size()];
			Arrays.fill(isLeftJoins, true);
			SelectQuery sql = QueryConstructor.get(tableNames, isLeftJoins, null);
			dObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("USERPROFILE_PIC_DO", dObj, tableNames);
		}
		if (dObj != null && dObj.containsTable("SDUserProfile")) {
			Row row = dObj.getRow("SDUserProfile",
					new Criteria(Column.getColumn("SDUserProfile", "USERID"), userID, 0));
			if (row != null && row.get("PROFILE_PIC_PATH") != null) {
				// PROFILE_PIC_PATH holds JSON text, not a bare path.
				JSONObject jObj = new JSONObject(row.get("PROFILE_PIC_PATH").toString());
				toReturnJSON = (JSONObject) SDPAPIUtil.getImageValueToDisplay(Entity.getByName(entityName), userID,
						"profile_pic", null, jObj, false, (ServiceDeskUtil.getInstance().getUserId() != null));
			}
		}
		// A missing row, an empty path or a null image lookup all fall back to the default
		// picture.
		if (toReturnJSON == null) {
			toReturnJSON = new JSONObject();
			toReturnJSON.put("content-url", "/images/default-profile-pic2.svg");
			toReturnJSON.put("name", "default-profile-pic2.svg");
		}
		return toReturnJSON;
	}

	public JSONObject updateUserProfilePicUrl(JSONObject upRes, String entityName, Long entityID) throws Exception {

		JSONObject imageJObj = upRes.getJSONObject("image");

		JSONObject inputData = new JSONObject();
		// The stored picture is referenced by the upload's unique file name.
		inputData.put("profile_pic", new JSONObject().put("name", imageJObj.getString("unique_file_name")));

		APIResult apiResult = SDPAPIUtil
				.invokeAPICall(entityName, entityID, EntityOperation.UPDATE, inputData, null, null, null,
						Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), MDHThreadLocal.getUserId(),
						Boolean.valueOf(true), null, Boolean.valueOf(false))
				.result;

		JSONObject updateRes = apiResult.getResultJSON(EntityOperation.UPDATE);

		// A response with no response_status is treated as success. Any other status fails with
		// 4004.
		if (updateRes.has("response_status")) {
			if (!"success".equals(updateRes.getJSONObject("response_status").get("status"))) {
				logger.log(Level.INFO, updateRes.getJSONObject("response_status").toString());
				throw new SDPAPIException(4004);
			}
		}

		JSONObject toReturnJSON = new JSONObject();
		toReturnJSON.put(entityName,
				new JSONObject().put("profile_pic", updateRes.getJSONObject(entityName).getJSONObject("profile_pic")));

		return toReturnJSON;

	}

	public void removeProfilePic(String entityName, Long entityID) throws Exception {

		JSONObject inputData = new JSONObject();
		// JSONObject.NULL sends an explicit null to clear the field. put with plain null would
		// drop the key and leave the picture unchanged.
		inputData.put("profile_pic", JSONObject.NULL);

		APIResult apiResult = SDPAPIUtil
				.invokeAPICall(entityName, entityID, EntityOperation.UPDATE, inputData, null, null, null,
						Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(true), MDHThreadLocal.getUserId(),
						Boolean.valueOf(true), null, Boolean.valueOf(false))
				.result;

		JSONObject updateRes = apiResult.getResultJSON(EntityOperation.UPDATE);

		if (updateRes.has("response_status")) {
			if (!"success".equals(updateRes.getJSONObject("response_status").get("status"))) {
				logger.log(Level.INFO, updateRes.getJSONObject("response_status").toString());
				throw new SDPAPIException(4004);
			}
		}

	}

	public String getTimeAsString(Long userId, Long time, String defaultValue, String timeFormat) throws Exception {
		if (time == null) {
			return defaultValue;
		}
		// An unrecognised zone id makes TimeZone fall back to GMT.
		String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
		TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
		GregorianCalendar gC = new GregorianCalendar(stm);
		gC.setTime(new Date(time.longValue()));
		// A null or blank format falls back to the user's date format. For example, time 0 in UTC
		// with "yyyy-MM-dd" gives "1970-01-01".
		if (timeFormat == null || timeFormat.trim().equals("")) {
			timeFormat = ResourcesUtil.getInstance().getUserDateFormat(userId);
		}
		logger.log(Level.FINE, "timeFormat is " + timeFormat);
		SimpleDateFormat format = new SimpleDateFormat(timeFormat, java.util.Locale.US);
		// The formatter's zone, not the calendar's, decides the printed time. Locale.US keeps
		// month and day names fixed.
		format.setTimeZone(stm);
		return format.format(gC.getTime());

	}

	public JSONObject getResultObject(Object value, String displayVal) {
		JSONObject obj = new JSONObject();
		// A null value becomes the string "null", not JSON null.
		obj.put("value", String.valueOf(value));
		obj.put("display_value", displayVal);
		return obj;
	}
}
