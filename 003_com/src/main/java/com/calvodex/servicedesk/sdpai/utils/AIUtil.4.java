package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {

	private static Logger logger = Logger.getLogger(AIUtil.class.getName());

	/**
	 * Records the prediction for a work order, the suggestions the user applied or discarded, and
	 * a history diff for each of them.
	 */
	public static void recordZiaSuggestion(ZIASuggestion ziaSuggestion) throws Exception {
		
		HashMap<String, Long> actionVsID = new HashMap<>();

		Long workorderId = ziaSuggestion.getWorkOrderId();
		Long requesterId = ziaSuggestion.getRequesterId();
		Long technicianId = ziaSuggestion.getTechnicianId();
		Long categoryId = ziaSuggestion.getCategoryId();
		Long templateId = ziaSuggestion.getTemplateId();
		JSONObject prediction = ziaSuggestion.getPrediction();
		JSONArray discardlist = ziaSuggestion.getUserDiscardList();
		JSONArray appliedlist = ziaSuggestion.getUserAppliedList();
		JSONArray ziaAppliedList = ziaSuggestion.getZiaAppliedList();

		logger.log(Level.INFO, "prediction::{0}::discard::{1}::applied::{2}", new Object[] { prediction, discardlist, appliedlist });

		// prediction may be null, and then actionVsID stays empty so no applied action below can
		// match. The three lists must not be null, because length() is called on each.
		if (prediction != null) {
			Iterator ziaItr = prediction.keySet().iterator();

			// One suggestion row is added per call. TEMPLATEID and CATEGORYID are set only if
			// those actions were predicted.
			DataObject suggestionDO = ResourcesUtil.getInstance().constructDataObject();
			Row suggestionRow = new Row("AI_WOSuggestion");
			suggestionRow.set("WORKORDERID", workorderId);
			while (ziaItr.hasNext()) {
				String action = (String) ziaItr.next();
				JSONObject propsObject = prediction.getJSONObject(action);
				Long id = propsObject.getLong("id");
				actionVsID.put(action, id);
				
				if (action.equals("template")) {
					suggestionRow.set("TEMPLATEID", id);
				}
				if (action.equals("category")) {
					suggestionRow.set("CATEGORYID", id);
				}
			}
			suggestionDO.addRow(suggestionRow);
			ResourcesUtil.getInstance().add(suggestionDO);
		}

		if (appliedlist.length() > 0) {
			for (int i = 0; i < appliedlist.length(); i++) {
				String action = (String) appliedlist.get(i);
				Long actionID = actionVsID.get(action);
				
				boolean isActionApplied = false;
				if(action.equals("category")) {
					// An applied action is recorded only if the work order's current category or
					// template still equals the predicted id.
					if(categoryId != null && categoryId.equals(actionID))
						isActionApplied = true;
				}
				else if(action.equals("template")) {
					if(templateId != null && templateId.equals(actionID))
						isActionApplied = true;
				}
				
				if(isActionApplied) {
					DataObject appliedDO = ResourcesUtil.getInstance().constructDataObject();
					Row appliedRow = new Row("AI_WODiscardDetails");//No I18N
					appliedRow.set("WORKORDERID", workorderId);//No I18N
					appliedRow.set("ACTION", action);//No I18N
					appliedRow.set("IS_APPLIED", true);//No I18N
					appliedDO.addRow(appliedRow);
					ResourcesUtil.getInstance().add(appliedDO);
					addZiaActionHistoryDiff(workorderId, "USER_APPLIED_ZIA_"+action.toUpperCase(), actionID);
				}				
			}
		}

		if (discardlist.length() > 0) {
			for (int i = 0; i < discardlist.length(); i++) {
				String action = (String) discardlist.get(i);
				Long userId = HdServiceDeskUtil.getInstance().getUserId();
				DataObject discardDO = ResourcesUtil.getInstance().constructDataObject();
				Row discardRow = new Row("AI_WODiscardDetails");
				discardRow.set("WORKORDERID", workorderId);
				discardRow.set("ACTION", action);
				// The requester check comes first, so a user who is both requester and technician
				// is flagged as requester. A discard by any other user still inserts a row with
				// neither flag; for a template it is also kept in the discard cache.
				if (requesterId!=null && userId.compareTo(requesterId) == 0) {
					discardRow.set("ISUSER_DISCARDED", true);
				} 
				else if (technicianId!=null && userId.compareTo(technicianId) == 0) {
					discardRow.set("ISTECH_DISCARDED", true);
				} 
				else if(action.equals("template"))
				{
					updateDiscardCache(workorderId, userId);
				}
				discardDO.addRow(discardRow);
				ResourcesUtil.getInstance().add(discardDO);
				// The value is null when the action was not part of the prediction.
				addZiaActionHistoryDiff(workorderId, "USER_DISCARDED_ZIA_"+action.toUpperCase(), actionVsID.get(action));
			}
		}
		
		if (ziaAppliedList.length() > 0) {
			for (int i = 0; i < ziaAppliedList.length(); i++) {
				JSONObject ziaAppliedObj = ziaAppliedList.getJSONObject(i);
				if(ziaAppliedObj.has("category")) {
					// A history entry is written only if the category applied by Zia is still the
					// work order's category.
					Long categoryID = ziaAppliedObj.getLong("category");
					if(categoryId!=null && categoryId.equals(categoryID)) {
						addZiaActionHistoryDiff(workorderId, "AI_CATEGORYID", categoryID);
					}
				}
				
			}
		}
	}

	public static void updateDiscardCache(Long workorderID, Long userID) throws Exception {
		HashMap<Long, ArrayList> discardMap = new HashMap<>();
		discardMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_DISCARD_MAP");//No I18N
		HashMap<Long, ArrayList> discardMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_DISCARD_MAP");
		// The external cache copy replaces the local one whenever it is present. The result is
		// then written back to both caches.
		if(discardMapCache != null) {
			discardMap = discardMapCache;
		}
		if (discardMap == null) {
			discardMap = new HashMap<>();
		}
		
		if (!discardMap.containsKey(workorderID)) {
			ArrayList userArray = new ArrayList();
			userArray.add(userID);
			discardMap.put(workorderID, userArray);
		} else {
			ArrayList userArray = discardMap.get(workorderID);
			// The list is not deduplicated, so a repeated discard by the same user appends the
			// user again.
			userArray.add(userID);
			discardMap.put(workorderID, userArray);
		}
		logger.log(Level.FINE,"discard cache detail::{0}",discardMap);
		CacheUtil.addToCache("ZIA_DISCARD_MAP", discardMap, null);//No I18N
		ExternalCacheRepositoryImpl.getInstance().addToCache("ZIA_DISCARD_MAP", discardMap);//No I18N
	}

	public static boolean isUserDiscarded(Long workorderID, Long userID) {
		// Returns false when neither cache holds a map. The external copy takes precedence, as in
		// updateDiscardCache.
		HashMap<Long, ArrayList> discardMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_DISCARD_MAP");//No I18N
		HashMap<Long, ArrayList> discardMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_DISCARD_MAP");
		if(discardMapCache != null) {
			discardMap = discardMapCache;
		}
		
		boolean isDiscarded = false;
		
		if (discardMap != null && !discardMap.isEmpty()) {
			if (discardMap.containsKey(workorderID)) {
				ArrayList userArray = discardMap.get(workorderID);
				if(userArray.contains(userID))
					isDiscarded = true;
			}
		}
		
		logger.log(Level.FINE, "isdiscarded::{0}", isDiscarded);
		return isDiscarded;
	}
	
	public static void updateRemaindLaterCache(Long workorderID, Long userID) throws Exception{
		HashMap<Long, ArrayList> remainLaterMap = new HashMap<>();
		remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");//No I18N
		
		HashMap<Long, ArrayList> remainLaterMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_REMAIN_LATER_MAP");
		if(remainLaterMapCache != null) {
			remainLaterMap = remainLaterMapCache;
		}
		
		if(remainLaterMap == null) {
			remainLaterMap = new HashMap<>();
		}
		
		if (!remainLaterMap.containsKey(workorderID)) {
			ArrayList userArray = new ArrayList();
			userArray.add(userID);
			remainLaterMap.put(workorderID, userArray);
		} else {
			ArrayList userArray = remainLaterMap.get(workorderID);
			userArray.add(userID);
			remainLaterMap.put(workorderID, userArray);
		}
		logger.log(Level.FINE,"remindLater cache detail::{0}",remainLaterMap);
		CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);//No I18N
		ExternalCacheRepositoryImpl.getInstance().addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap);//No I18N
	}
	
	public static boolean  isUserSetRemindLater(Long workorderID, Long userID) {
		
		HashMap<Long, ArrayList> remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");//No I18N
		
		HashMap<Long, ArrayList> remainLaterMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_REMAIN_LATER_MAP");
		if(remainLaterMapCache != null) {
			remainLaterMap = remainLaterMapCache;
		}
		
		boolean isSetRemindLater = false;
		
		if (remainLaterMap != null && !remainLaterMap.isEmpty()) {
			if (remainLaterMap.containsKey(workorderID)) {
				ArrayList userArray = remainLaterMap.get(workorderID);
				if(userArray.contains(userID))
					isSetRemindLater = true;
			}
		}
		
		logger.log(Level.FINE, "isSetRemindLater::{0}", isSetRemindLater);
		return isSetRemindLater;
	}
	
	public static void removeRemindLaterCache(Long workorderID, Long userID) throws Exception{
		logger.log(Level.INFO, "inside removeRemindLaterCache");
		HashMap<Long, ArrayList> remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");//No I18N
		
		HashMap<Long, ArrayList> remainLaterMapCache = (HashMap<Long, ArrayList>) ExternalCacheRepositoryImpl.getInstance().getFromCache("ZIA_REMAIN_LATER_MAP");
		if(remainLaterMapCache != null) {
			remainLaterMap = remainLaterMapCache;
		}

		// The map is written back to both caches even when nothing was removed, including a newly
		// created empty map.
		if(remainLaterMap == null) {
			remainLaterMap = new HashMap<>();
		}

		if (remainLaterMap.containsKey(workorderID)) {
			ArrayList userArray = remainLaterMap.get(workorderID);

			if(userArray.contains(userID))
				userArray.remove(userID);
			remainLaterMap.put(workorderID, userArray);
		}

		logger.log(Level.FINE, "remind later cache detail::{0}", remainLaterMap);
		CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);//No I18N
		ExternalCacheRepositoryImpl.getInstance().addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap);//No I18N
	}
	
	public static void addZiaActionHistoryDiff(Long workorderId, String columnName, Long columnValue) throws Exception {

		// The diff is attached to the first history row fetched for the work order, so at least
		// one must exist.
		Criteria hisCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workorderId, 0);//No I18N
		DataObject historyDO = ResourcesUtil.getInstance().get("WorkOrderHistory", hisCri);
		Long historyId = (Long) historyDO.getRow("WorkOrderHistory", hisCri).get("HISTORYID");//No I18N
		
		DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");//No I18N
		woHistoryDiffRow.set("HISTORYID", historyId);//No I18N
		woHistoryDiffRow.set("COLUMNNAME", columnName);//No I18N
		woHistoryDiffRow.set("CURRENT_VALUE", columnValue);//No I18N

		historyDiffDO.addRow(woHistoryDiffRow);
		ResourcesUtil.getInstance().add(historyDiffDO);
	}
	
	public static Boolean isZiaApprovalEnabled() throws Exception {
		Boolean isZiaActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "approvalprediction");
		boolean isPlatformAIApprovalEnabled = PlatformAIUtil.isUseCaseEnabled("approval_prediction");
		// Either the module setting or the platform use case enables approval prediction. The
		// Boolean is unboxed here, so a null from isZiaActionEnabled would throw.
		return isZiaActionEnabled || isPlatformAIApprovalEnabled;
	}
	
	public static JSONObject getWizardContent(String action) throws Exception {
		String fileName = getDatasetFileName(action, "custom", "english");

		JSONObject dataSet = new JSONObject();
		String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName; //NO I18N

		// When the file is missing, the result is an empty object, which processDataFromWizard
		// treats as no old data. If reading fails partway, the labels are never put and the result
		// is also empty.
		if (new File(filePath).exists()) {
			FileReader is = new FileReader(filePath);
			BufferedReader bis = new BufferedReader(is);

			JSONObject label1JSON = new JSONObject();
			JSONObject label2JSON = new JSONObject();
			JSONArray label1Array = new JSONArray();
			JSONArray label2Array = new JSONArray();
			String line = null;
			try {
				while ((line = bis.readLine()) != null) {
					logger.log(Level.FINE, "line::{0}", line);
					if (!line.trim().equals("")) {
						// Only lines whose label is one character followed by ';' are read. Label
						// "1" goes to label_1 and any other single character goes to label_2.
						// split keeps only the text up to the next ';' as the key.
						if (line.charAt(1) == ';') {
							String key = line.split(";")[1].trim();
							String value = line.split(";")[0];

							if (value.equals("1")) {
								label1JSON.put(key, value);
								label1Array.put(key);
							} else {
								label2JSON.put(key, value);
								label2Array.put(key);
							}
						}
					}

				}
				dataSet.put("label_1", label1JSON);
				dataSet.put("label_2", label2JSON);

				dataSet.put("label_1_array", label1Array);
				dataSet.put("label_2_array", label2Array);

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in reading the custom data file for reopen prediction", e);
			} finally {
				is.close();
				bis.close();
			}
		}
		return dataSet;
	}
	
	/**
	 * Only keys are compared; values are ignored. For example, old {a, b} and new {b, c} give
	 * added [c] and deleted [a]. "datamodified" is set only when something changed, and callers
	 * test for that key.
	 */
	public static JSONObject getDiffData(JSONObject oldJSON, JSONObject newJSON, String appType) throws Exception {
		logger.log(Level.FINE, "old::{0}::new::{1}", new Object[] { oldJSON, newJSON });

		JSONArray deletedList = new JSONArray();
		JSONArray addedList = new JSONArray();

		Iterator itr = oldJSON.keys();

		while (itr.hasNext()) {
			String val = (String) itr.next();
			if (!newJSON.has(val)) {
				deletedList.put(val);
			}
			// This overwrites each old value with appType, which changes the caller's object. Keys
			// are left as they are, so the added check below still sees every old key.
			oldJSON.put(val, appType);
		}

		itr = newJSON.keys();
		while (itr.hasNext()) {
			String val = (String) itr.next();
			if (!oldJSON.has(val)) {
				addedList.put(val);
			}
		}

		JSONObject diffJSON = new JSONObject();
		diffJSON.put("added", addedList);//NO I18N
		diffJSON.put("deleted", deletedList);//NO I18N
		if (addedList.length() > 0 || deletedList.length() > 0) {
			diffJSON.put("datamodified", "true");//No I18N
		}
		return diffJSON;
	}

	public static boolean processDataFromWizard(JSONObject newData) throws Exception {
		logger.log(Level.FINE, "newdata::{0}", newData);
		String action = newData.getString("action");
		JSONObject label1NewJSON = newData.getJSONObject("label_1"); //NO I18N
		JSONObject label2NewJSON = newData.getJSONObject("label_2");//NO I18N

		JSONObject oldData = getWizardContent(action);
		logger.log(Level.FINE, "olddata::{0}", oldData);
		
		JSONObject label1DiffData = new JSONObject();
		JSONObject label2DiffData = new JSONObject();
		
		// This branch reports every new key as added and never sets "datamodified", unlike
		// getDiffData.
		if(oldData.length() == 0) {
			// all new data
			JSONArray addedList = new JSONArray(); 
			JSONArray deletedList = new JSONArray();
			
			Iterator itr = label1NewJSON.keys();
			while (itr.hasNext()) {
				String val = (String) itr.next();
				addedList.put(val);
			}
			label1DiffData.put("added", addedList);
			label1DiffData.put("deleted", deletedList);
			
			addedList = new JSONArray(); 
			deletedList = new JSONArray();
			itr = label2NewJSON.keys();
			while (itr.hasNext()) {
				String val = (String) itr.next();
				addedList.put(val);
			}
			label2DiffData.put("added", addedList);
			label2DiffData.put("deleted", deletedList);
		}
		else {
			JSONObject label1OldJSON = oldData.getJSONObject("label_1");
			JSONObject label2OldJSON = oldData.getJSONObject("label_2");
			
			// The "1;" and "0;" values are written into the old label objects by getDiffData. They
			// do not affect the diff itself.
			label1DiffData = getDiffData(label1OldJSON, label1NewJSON, "1;");
			label2DiffData = getDiffData(label2OldJSON, label2NewJSON, "0;");
		}
		
		TrainingParameter trParams = new TrainingParameter();
		trParams.setLabel2JSON(label2DiffData)
				.setLabel1JSON(label1DiffData)
				.setActionName(action);
		boolean isDataModified = traincustomizedData(
				trParams,
				true
				);

		return isDataModified;
	}

	public static JSONObject getDiffBasedCustomDataset(String action, JSONObject customDataset) throws Exception {
		JSONObject customDatasetDiff = new JSONObject();
		
		// Besides one file per supported language, the "verified-emailapproval" file in the same
		// folder is also diffed.
		ArrayList<String> customDatasetFiles = new ArrayList<>(AIConstants.MLAP_SUPPORTED_LANGUAGES.values());
		customDatasetFiles.add("verified-emailapproval");
		for(String lang: customDatasetFiles) {
			if(customDataset.has(lang)) {
				JSONObject label1DiffData = new JSONObject();
				JSONObject label2DiffData = new JSONObject();
				JSONObject label3DiffData = new JSONObject();
				JSONObject customDatasetOfLang = customDataset.getJSONObject(lang);
				
				// reading old data
				String fileName = getDatasetFileName(action, "custom", lang);
				String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator
						+ "dataset" + File.separator + "approval" + File.separator + fileName;
				if(new File(filePath).exists()) {
					JSONObject label1Json_old = new JSONObject();
					JSONObject label2Json_old = new JSONObject();
					JSONObject label3Json_old = new JSONObject();
					
					try (FileReader fr = new FileReader(filePath);
							BufferedReader br = new BufferedReader(fr);) {
						for (String line = br.readLine(); line != null; line = br.readLine()) {
							if(!line.trim().isEmpty()) {
								// Limit 2 keeps any later ';' inside the text: "1;a;b" gives label
								// "1" and text "a;b". Prefixes other than "0", "1" and "2" are
								// skipped.
								String[] data = line.split(";", 2);
								if (data[0].equals("1")) {
									label1Json_old.put(data[1], data[0]);
								} else
									if (data[0].equals("0")) {
										label2Json_old.put(data[1], data[0]);
									}
									else {
										if(data[0].equals("2")) {
											label3Json_old.put(data[1], data[0]);
										}
									}
							}
						}
					}
					
					// calculating diff
					JSONObject label1Json_new = new JSONObject();
					JSONObject label2Json_new = new JSONObject();
					JSONObject label3Json_new = new JSONObject();
	
					// reading new label_1 data
					if(customDatasetOfLang.has("label_1")) {
						JSONArray label1Array_new = customDatasetOfLang.getJSONArray("label_1");
						for(int i=0; i < label1Array_new.length(); i++) {
							label1Json_new.put(label1Array_new.getString(i), "1");
						}
						label1DiffData = getDiffData(label1Json_old, label1Json_new, "1");
					}
					
					// reading new label_2 data
					if(customDatasetOfLang.has("label_2")) {
						JSONArray label2Array_new = customDatasetOfLang.getJSONArray("label_2");
						for(int i=0; i < label2Array_new.length(); i++) {
							label2Json_new.put(label2Array_new.getString(i), "0");
						}
						label2DiffData = getDiffData(label2Json_old, label2Json_new, "0");
					}
					
					// reading new label_3 data
					if(customDatasetOfLang.has("label_3")) {
						JSONArray label3Array_new = customDatasetOfLang.getJSONArray("label_3");
						for(int i=0; i < label3Array_new.length(); i++) {
							label3Json_new.put(label3Array_new.getString(i), "2");
						}
						label3DiffData = getDiffData(label3Json_old, label3Json_new, "2");
					}
				}
				else {
					// no existing dataset file, so all data is new
					if(customDatasetOfLang.has("label_1")) {
						// With no existing file, every entry counts as added and "deleted" is not
						// set. An empty array produces no entry for that label.
						JSONArray customDatasetOfLangArray =  customDatasetOfLang.getJSONArray("label_1");
						if(!customDatasetOfLangArray.isEmpty()) {
							label1DiffData.put("added", customDatasetOfLang.getJSONArray("label_1"));//No I18N
							label1DiffData.put("datamodified", "true");//No I18N
						}
					}
					if(customDatasetOfLang.has("label_2")) {
						JSONArray customDatasetOfLangArray =  customDatasetOfLang.getJSONArray("label_2");
						if(!customDatasetOfLangArray.isEmpty()) {
							label2DiffData.put("added", customDatasetOfLang.getJSONArray("label_2"));//No I18N
							label2DiffData.put("datamodified", "true");//No I18N
						}
					}
					if(customDatasetOfLang.has("label_3")) {
						JSONArray customDatasetOfLangArray =  customDatasetOfLang.getJSONArray("label_3");
						if(!customDatasetOfLangArray.isEmpty()) {
							label3DiffData.put("added", customDatasetOfLang.getJSONArray("label_3"));//No I18N
							label3DiffData.put("datamodified", "true");//No I18N
						}
					}
				}
				
				customDatasetDiff.put(lang, new JSONObject());
				if(label1DiffData.has("datamodified")) {
					customDatasetDiff.getJSONObject(lang).put("label_1", label1DiffData);
				}
				if(label2DiffData.has("datamodified")) {
					customDatasetDiff.getJSONObject(lang).put("label_2", label2DiffData);
				}
				if(label3DiffData.has("datamodified")) {
					customDatasetDiff.getJSONObject(lang).put("label_3", label3DiffData);
				}
				
				// A language with no modified label is dropped, so an empty result means nothing
				// changed.
				if(customDatasetDiff.getJSONObject(lang).isEmpty()) {
					customDatasetDiff.remove(lang);
				}
			}
		}
		return customDatasetDiff;
	}
}
