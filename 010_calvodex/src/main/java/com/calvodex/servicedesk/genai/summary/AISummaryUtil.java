/*
 * Builds the plain-text input for an AI summary of a service desk record, and checks the
 * summarization settings that drive it. constructDataForSummary loads the module's summarization
 * settings and turns custom-module field ids into field names. It then calls
 * composeAIInputForSummary, which fetches the record and selected sub-entity lists through the
 * API. That method gathers labelled values into sorted maps and writes them out in full, or
 * trimmed, against a character budget. authorizeSummaryOperation gates the use case,
 * validateSummaryFeatureObject normalizes a saved settings object, and every entry point shares
 * one bridge instance held in a static field.
 */
package com.calvodex.servicedesk.genai.summary;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class AISummaryUtil {
	
	/**
	 * Shared across all calls: each entry point assigns it from getAeSDPBridgeInstance, which
	 * returns the existing object once one is set, so only the first call creates it.
	 */
	private static AeSdpBridgeInterface sdpBridge;
	
	private static final Logger LOGGER = Logger.getLogger(AISummaryUtil.class.getName());
	
	/**
	 * Reads module_max_characters (cap per value), summary_fields, summary_group_fields,
	 * summary_sub_entities, max_characters_for_summary and trim_characters from the properties; an
	 * empty properties object yields an empty string, and getInt at the end throws if
	 * max_characters_for_summary is absent.
	 */
	public static String composeAIInputForSummary(String entity, Long entityId, JSONObject platformAIProperties) throws Exception {
		if (platformAIProperties.isEmpty()) {
			return "";
		}
		// optInt gives 0 when the key is missing, and then every substring cut below shortens each
		// value to an empty string, which the append methods skip.
		int moduleMaxChars = platformAIProperties.optInt("module_max_characters");
		// The empty default makes the field loop a no-op when summary_fields is missing, null or
		// empty.
		List<Object> moduleFields = Collections.emptyList();
		if (platformAIProperties.has("summary_fields")) {
			JSONArray fieldsArray = platformAIProperties.optJSONArray("summary_fields");
			if(fieldsArray != null && !fieldsArray.isEmpty()) {
				moduleFields = fieldsArray.toList();
			}
		}
		// A running total of collected characters, passed into extractFieldValue so sub-entity
		// values are counted too; it decides between full and truncated output at the end.
		AtomicInteger characterLength = new AtomicInteger(0);
		// A TreeMap keyed by field name, so values print in alphabetical order of field name
		// rather than the configured order.
		Map<String, String> fieldValueMap = new TreeMap<>();
		StringBuilder data = new StringBuilder();
		Entity entityObj = Entity.getByName(entity);
		// Stays 1 if getUserId throws, because that exception is caught below and the later
		// sub-entity calls still run with this id.
		Long userId = 1L;
		try {
			userId = ServiceDeskUtil.getInstance().getUserId();
			JSONObject inputData = new JSONObject();
			APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(entity, entityId, inputData, null, userId,
					false, false, false, null);
           
			// The record sits under a key equal to the entity name; without it, error 4002 is
			// raised and escapes through the first catch, unlike the other failures.
			JSONObject request = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entity);
            if (request == null) {
                throw new SDPAPIException(4002);
            }
            // Maps each user-defined field name to the holder field whose nested object contains
            // it, so such fields can be read from inside that object.
            Map<String, String> entityUDFFieldNames = getUDFFieldMap(entity);
            
            
            for (Object field: moduleFields) {
            	 String fieldName = String.valueOf(field);
	        	 Field fieldObj = EntityFields.getFieldByName(entityObj, fieldName);
	           if (fieldObj != null) {
	              JSONObject entityJson = new JSONObject();
	              // A field at the top level is read from the whole record, a user-defined one
	              // from its holder object, and any other field from an empty object, which yields
	              // no value.
	              if (request.has(fieldObj.getName())) {
	                  entityJson = request;
	              }
	              else if(entityUDFFieldNames.containsKey(fieldObj.getName())) {
	        	  
	            	  entityJson = request.optJSONObject(entityUDFFieldNames.get(fieldObj.getName()));
	              }
	              
	              String displayValue = fieldObj.getDisplayValue() + " : ";
	              String value = extractFieldValue(fieldObj, entityJson, false, null, null, null, null, null, null, null);
	              if (isNotEmpty(value)) {
	                  value = displayValue + value;
	                  // The label is cut together with the value: with a 10-character label, a
	                  // 300-character value and a cap of 200, the stored string is the label plus
	                  // the first 190 characters of the value.
	                  value = value.substring(0, Math.min(value.length(), moduleMaxChars));
	                  fieldValueMap.put(fieldObj.getName(), value);
	                  characterLength.addAndGet(value.length() + fieldObj.getDisplayValue().length());
	              }
	           }
	        }
            // Each array entry maps a record key whose value is an object to a list of its
            // sub-field names; only string sub-values are used, HTML is stripped to text, and each
            // non-empty one becomes a "name : text" line under the group's label.
            if (platformAIProperties.has("summary_group_fields")) {
                JSONArray groupFields = platformAIProperties.optJSONArray("summary_group_fields");
                if (groupFields != null) {
                    for (int i = 0; i < groupFields.length(); i++) {
                        JSONObject groupFieldConfig = groupFields.optJSONObject(i);
                        if (groupFieldConfig != null) {
                            for (String groupKey : groupFieldConfig.keySet()) {
                                JSONArray fields = groupFieldConfig.optJSONArray(groupKey);
                                JSONObject groupData = request.optJSONObject(groupKey);
                                if (groupData != null && fields != null) {
                                    StringBuilder groupValue = new StringBuilder();
                                    for (int j = 0; j < fields.length(); j++) {
                                        String fieldName = fields.optString(j);
                                        Object fieldVal = groupData.opt(fieldName);
                                        if (fieldVal instanceof String) {
                                            String strVal = Jsoup.parse((String)fieldVal).text();
                                            if (isNotEmpty(strVal)) {
                                                groupValue.append(fieldName).append(" : ").append(strVal).append("\n");
                                            }
                                        }
                                    }
                                    if (groupValue.length() > 0) {
                                    	Field groupField = EntityFields.getFieldByName(entityObj, groupKey);
                                        // The group's label comes from the entity's own field
                                        // definition for that key, and the combined block is cut
                                        // to the same per-value cap.
                                        String fullValue = groupField.getDisplayValue() + " : \n"+groupValue.toString();
                                        fullValue = fullValue.substring(0, Math.min(fullValue.length(), moduleMaxChars));
                                        fieldValueMap.put(groupKey, fullValue);
                                        characterLength.addAndGet(fullValue.length());
                                    }
                                }
                            }
                        }
                    }
                }
            }
	    } 
		catch(SDPAPIException sdpapiException) {
			// API errors reach the caller, while any other failure is only logged, so the output
			// continues with whatever was collected before it.
			throw sdpapiException;
		}
		catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while constructing summary input data", ex);
        }
		// Notifications are keyed by sent time, so they print oldest first; other sub-entities are
		// grouped by display name, each inner map keyed by record id in ascending order.
		Map<Long, String> contentMap = new TreeMap<>();
		Map<String, Map<Long, String>> subEntityFieldMap = new TreeMap<>();
		sdpBridge = getAeSDPBridgeInstance();
		if (platformAIProperties.has("summary_sub_entities")) {
		    JSONObject subEntities = platformAIProperties.optJSONObject("summary_sub_entities");
		    // Each key must be a field of the parent entity that refers to another entity; keys
		    // without such a reference are ignored.
		    for (String key : subEntities.keySet()){
		        	Field keyField = entityObj.getFieldByName(key);
		        	if (keyField != null && keyField.getRefEntity() != null) {
		        		try {
				        	Entity refEntity = keyField.getRefEntity();
					        JSONObject subEntityJson = subEntities.optJSONObject(key);
					        // A missing or zero per-record cap falls back to the module cap.
					        int maxCharsPerRecord = subEntityJson.optInt("max_characters_per_record") != 0 ? subEntityJson.optInt("max_characters_per_record") : moduleMaxChars;
					        int numRecords = subEntityJson.optInt("number_of_records");
					        moduleFields = Collections.emptyList();
					        JSONArray moduleFieldsArray = subEntityJson.has("fields") ? subEntityJson.optJSONArray("fields") : null;
					        if(moduleFieldsArray != null) {
					        	moduleFields = moduleFieldsArray.toList();
					        }
					    	JSONObject inputData = new JSONObject();
						    JSONObject listInfo = new JSONObject();
					        listInfo.put("fields_required", new JSONArray(moduleFields));
					        // For request_notification only ids of reply, conversation, approval
					        // and approver_reply entries are listed, and each is then fetched one
					        // by one; other notification entities just add sent_time so the time
					        // key can be read.
					        if ("notifications".equals(key)) {					        	
					        	if ("request_notification".equals(refEntity.getName())) {
					        		listInfo.put("fields_required", new JSONArray().put("id"));
						            JSONArray requiredNotificationTypes = new JSONArray();
						            requiredNotificationTypes.put("reply").put("conversation").put("approval").put("approver_reply");
						            listInfo.put("search_criteria",new JSONObject().put("field", "type").put("condition", "in").put("values", requiredNotificationTypes));
					        	}
					        	else {
					        		listInfo.getJSONArray("fields_required").put("sent_time");
					        	}
					        }
					        // Users who fail the technician check only see notes marked
					        // show_to_requester.
					        if("notes".equals(key) && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
					        	listInfo.put("search_criteria", new JSONObject().put("field", "show_to_requester").put("condition", "eq").put("value", true));
					        }
					        listInfo.put("sort_order", "desc");
					        listInfo.put("sort_field", "id");
					        // Newest records first by id, defaulting to 10 rows: number_of_records
					        // 3 keeps the three highest ids.
					        listInfo.put("row_count", numRecords == 0 ? 10 : numRecords);
					        inputData.put("list_info", listInfo);
					        String notificationEntity = refEntity.getName();
					        // Lists the sub-entity under the parent's path, of the form "/" +
					        // plural name + "/" + record id + "/" + key.
					        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(notificationEntity, inputData, null, "/" + entityObj.getPluralName() + "/" + entityId + "/" + key, "", userId, false, false, null,  null, null, false);
					        JSONObject notifications = apiRequest.er.getResultJSON(EntityOperation.GET);
					        if(notifications.has(key)) {
					        	JSONArray notificationsArray = notifications.optJSONArray(key);
					        	if (notificationsArray != null && !notificationsArray.isEmpty()) {
					        		if (key.equals("notifications") && "request_notification".equals(refEntity.getName())) {
					        			for(Object notificationObj : notificationsArray) {
							        		JSONObject notification = (JSONObject) notificationObj;
							        		Long notificationID = notification.getLong("id");
							        		apiRequest = SDPAPIUtil.invokeGetAPI(notificationEntity, notificationID, "/" + entityObj.getPluralName() + "/" + entityId + "/" + key + "/" + notificationID, userId, false, false, true, null);
							        		if(MessageType.SUCCESS.equals(apiRequest.er.getFinalStatus())) {
							        			JSONObject entityJson = (EntityBeanObject)apiRequest.er.getData();
										        for (Object field: moduleFields) {
										        	 String fieldName = String.valueOf(field);
										        	 Field fieldObj = EntityFields.getFieldByName(entityObj, fieldName);
										           if (fieldObj != null && entityJson.has(fieldObj.getName())) {
										              String value = extractFieldValue(fieldObj, entityJson, true, sdpBridge, refEntity, null, null, null, null, null);
										              if (isNotEmpty(value)) {
										                  // Each value is cut to the per-record cap before it
										                  // is stored.
										                  value = value.substring(0, Math.min(value.length(), maxCharsPerRecord));
										                  Long sentTime = entityJson.optJSONObject("sent_time") != null ? entityJson.optJSONObject("sent_time").optLong("value", 0) : 0L;
										                  // Keyed by sent time, or the current time when none
										                  // is present; a second entry with the same key
										                  // replaces the first.
										                  contentMap.put(sentTime == 0L ? System.currentTimeMillis() : sentTime, value);
										                  // The extra 2 matches the two newlines
										                  // appendNotification writes after each entry.
										                  characterLength.addAndGet(value.length() + 2);
										              }
										           }
										        }
							        		}
							        	}
					        		}
					        		else {
					        			// For other sub-entities, extractFieldValue writes into
					        			// subEntityMap itself, keyed by the record id, so a later
					        			// field of the same record replaces an earlier one; for
					        			// cm_notification it writes into contentMap instead.
					        			Map<Long, String> subEntityMap = new TreeMap<>();
					        			Map<String, String> entityUDFFieldNames = getUDFFieldMap(refEntity.getName());
								        for (Object noti : notificationsArray) {
								        	JSONObject request = (JSONObject)noti;
								        	JSONObject entityJson = new JSONObject();
								        	for (Object field: moduleFields) {
									        	 String fieldName = String.valueOf(field);
									        	 Field fieldObj = EntityFields.getFieldByName(refEntity, fieldName);
									        	 
									           // The block is entered when the field is on the
									           // record, or when the sub-entity has any
									           // user-defined fields at all.
									           if (fieldObj != null && (request.has(fieldObj.getName()) || !entityUDFFieldNames.isEmpty())) {
									              if (request.has(fieldObj.getName())) {
										              entityJson = request;
										          }
										          else if(entityUDFFieldNames.containsKey(fieldObj.getName())) {
										        	  entityJson = request.optJSONObject(entityUDFFieldNames.get(fieldObj.getName()));
										          }
									              extractFieldValue(fieldObj, entityJson, true, sdpBridge, refEntity, maxCharsPerRecord, contentMap, subEntityMap, request, characterLength);
									           }
									        }
								        }
								        subEntityFieldMap.put(refEntity.getDisplayValue(), subEntityMap);
										// The extra 4 covers the " : \n" that appendSubEntities
										// writes after the display name.
										characterLength.addAndGet(refEntity.getDisplayValue().length()+4);
					        		}
					        	}
					        }
		        		}
		        		catch(Exception ex) {
		        			// A failure in one sub-entity is printed and skipped, and the
		        			// remaining keys are still processed.
		        			ex.printStackTrace();
		        		}
		        	}
		     }
		}
		int maxCharCountForSummary = platformAIProperties.getInt("max_characters_for_summary");
		// Under budget, everything is written in full; otherwise every value is cut to
		// trim_characters and writing stops at the budget.
		if(characterLength.get() < maxCharCountForSummary) {
			appendData(data, fieldValueMap);
			appendNotification(data, contentMap);
			appendSubEntities(data, subEntityFieldMap);
		}
		else {
			appendTruncatedData(data, fieldValueMap, contentMap, subEntityFieldMap, maxCharCountForSummary, platformAIProperties.getInt("trim_characters"));
		}
        return data.toString();
	}

	/**
	 * Writes one line per non-empty field value, in the map's name order.
	 */
	private static void appendData(StringBuilder data, Map<String, String> fieldValueMap) {
		for (Map.Entry<String, String> entry : fieldValueMap.entrySet()) {
            if(isNotEmpty(entry.getValue())) {
            	data.append(entry.getValue()).append("\n");
            }
        }
	}
	/**
	 * Writes a header and then each notification followed by a blank line, oldest first.
	 */
	private static void appendNotification(StringBuilder data, Map<Long, String> contentMap) {
		if(!contentMap.isEmpty()){
            data.append("Notification : \n");
        	for (Map.Entry<Long, String> entry : contentMap.entrySet()) {
        		if(isNotEmpty(entry.getValue())) {
                	data.append(entry.getValue()).append("\n\n");
				}
            }
		}		
	}
	/**
	 * Writes each non-empty group under its display name, with one line per record in id order.
	 */
	private static void appendSubEntities(StringBuilder data, Map<String, Map<Long, String>> subEntityFieldMap) {
		for(Map.Entry<String, Map<Long, String>> entry : subEntityFieldMap.entrySet()) {
				if (!entry.getValue().isEmpty()) {
				    data.append(entry.getKey()).append(" : \n");
				    for (Map.Entry<Long, String> subEntry : entry.getValue().entrySet()) {
				        data.append(subEntry.getValue()).append("\n");
				    }
			    }
		}
	}
	/**
	 * Writes fields, then notifications, then sub-entities, and stops at the first value that
	 * would pass the budget; shorter values after it are never tried.
	 */
	private static void appendTruncatedData(StringBuilder data, Map<String, String> fieldValueMap, Map<Long, String> contentMap, Map<String, Map<Long, String>> subEntityFieldMap, int maxCharCountForSummary, int trimCharCount) {
        AtomicInteger charCount = new AtomicInteger(0);
        boolean isNotEnough = true;
		for (Map.Entry<String, String> entry : fieldValueMap.entrySet()) {
            if(!isNotEmpty(entry.getValue())) {
            	continue;
            }
            isNotEnough = appendTruncatedValue(data, entry.getValue(), maxCharCountForSummary, charCount, trimCharCount);
            if (!isNotEnough) {
                break;
            }
        }
        if (!contentMap.isEmpty() && isNotEnough) {
            data.append("Notification : \n");
            // Advances the count for the header, while the newlines added per value and the
            // sub-entity headers are not counted.
            charCount.addAndGet(15);
            for (Map.Entry<Long, String> entry : contentMap.entrySet()) {
                isNotEnough = appendTruncatedValue(data, entry.getValue(), maxCharCountForSummary, charCount, trimCharCount);
                if (!isNotEnough) {
                    break;
                }
            }
        }
        if(!subEntityFieldMap.isEmpty() && isNotEnough) {
        	for (Map.Entry<String, Map<Long, String>> entry : subEntityFieldMap.entrySet()) {
        		if(!isNotEnough) {
        			return;
        		}
        		if (!entry.getValue().isEmpty()) {
				    // The header is written before checking whether any of the group's values fit,
				    // so it can appear with no lines under it.
				    data.append(entry.getKey()).append(" : \n");
				    for (Map.Entry<Long, String> subEntry : entry.getValue().entrySet()) {
				    	isNotEnough = appendTruncatedValue(data, subEntry.getValue(), maxCharCountForSummary, charCount, trimCharCount);
				    	if (!isNotEnough) {
	                        break;
	                    }
				    }
			    }
        	}
        }
	}
	/**
	 * Cuts the value to trimCharCount and appends it only if it fits: with a cut of 100 and a
	 * budget of 1000, a count of 950 returns false and appends nothing, while a count of 900
	 * appends it and reaches exactly 1000.
	 */
	private static boolean appendTruncatedValue(StringBuilder data, String value, int maxCharCount, AtomicInteger charCount, int trimCharCount) {
	    String alteredValue = value.substring(0, Math.min(value.length(), trimCharCount));
	    if (charCount.get() + alteredValue.length() > maxCharCount) {
	        return false;
	    }
	    data.append(alteredValue).append("\n");
	    charCount.addAndGet(alteredValue.length());
	    return true;
	}
	private static boolean isNotEmpty(String value) {
	    return value != null && !value.isEmpty();
	}

	/**
	 * Returns the plural display name of the module followed by the composed input, or an empty
	 * string when there is nothing to summarize.
	 */
	public static String constructDataForSummary(APIRequest apiRequest) throws Exception {
    	Long entityId = apiRequest.entityId;
        String entityName = apiRequest.entity.getName();
        SDModule sdModule = SDModuleUtil.getModuleDetails(entityName);
        sdpBridge = getAeSDPBridgeInstance();
    	JSONObject featureConfigurations = SDConfigurationUtil.getFeatureConfigurations(entityName,
                "summarization");
        boolean isCustomModule = true;
        //checking the summary fields through a try catch block as the summary fields array can contain both ids and names.

        if (featureConfigurations.has("summary_fields") && featureConfigurations.getJSONArray("summary_fields").length() > 0 ){
            try {
                // A first element that getLong cannot read as a number means the array holds field
                // names, and it is then left as it is.
                featureConfigurations.getJSONArray("summary_fields").getLong(0);
            } catch (Exception e) {
                isCustomModule = false;
            }
        }
        // Also taken when summary_fields is absent, which then stores an empty array.
        if (sdModule != null && isCustomModule) {
            JSONArray fieldsAsIds = featureConfigurations.optJSONArray("summary_fields");
            JSONArray fields = new JSONArray();
            BidiMap<Long, String> fieldIdMap = CustomModuleUtil.getFieldIdNameMap(sdModule.getId());
            if (fieldsAsIds != null) {
                long fieldArrayLength = fieldsAsIds.length();
                Map<String, Field> fieldDetailsVsNameMap = sdModule.getFieldMap();
                for (int i = 0; i < fieldArrayLength; i++) {
                    // Ids are turned into names through the module's id-to-name map, and only
                    // fields that are known and not marked as PII are kept.
                    String fieldName = fieldIdMap.get(fieldsAsIds.getLong(i));
                    if (fieldName == null || !fieldDetailsVsNameMap.containsKey(fieldName) || fieldDetailsVsNameMap.get(fieldName).isPIIField() ) {
                        //skip unmapped, unknown and PII fields
                        continue;
                    }
                    fields.put(fieldName);
                }
            }
            featureConfigurations.put("summary_fields", fields);
        }
        JSONObject platformAIProperties = sdpBridge.getPlatformAIProperties();
        // Copies the overall budget from the platform properties so composeAIInputForSummary reads
        // every limit from one object; getLong throws if the key is absent.
        featureConfigurations.put("max_characters_for_summary", platformAIProperties.getLong("max_characters_for_summary"));
        StringBuilder query = new StringBuilder(sdModule.getDisplayPluralName() +": \n");
       
        String summaryInput = AISummaryUtil.composeAIInputForSummary(entityName, entityId, featureConfigurations);
        // A blank body gives an empty result instead of a header with nothing under it.
        if (summaryInput.trim().isEmpty()) {
        	return "";
        }
        query.append(summaryInput);
        return query.toString();
    }
    /**
     * Returns true when summarization is allowed and throws error 4020 otherwise, including when
     * the entity has no module details.
     */
    public static boolean authorizeSummaryOperation(APIRequest apiRequest) throws Exception {
    	
        String entityName = apiRequest.entity.getName();
        SDModule sdModule = SDModuleUtil.getModuleDetails(entityName);
        if (sdModule == null) {
        	throw new SDPAPIException("platformai.usecase.disabled", 4020);
		}
        sdpBridge = getAeSDPBridgeInstance();
        JSONObject featureConfiguration = SDConfigurationUtil.getFeatureConfigurations(entityName,
                "summarization");
        // The ternary applies to the whole && expression: the use case is checked with false only
        // when the module has the feature enabled and GlobalScopeCheckNotNeeded is true, and with
        // true in every other case.
        boolean isEnabled = sdModule.isFeatureEnabled("summarization") && featureConfiguration.optBoolean("GlobalScopeCheckNotNeeded", false) ? sdpBridge.isUseCaseEnabled("summarization", false) : sdpBridge.isUseCaseEnabled("summarization", true);
        if(!isEnabled) {
        	throw new SDPAPIException("platformai.usecase.disabled", 4020);
        }
        return isEnabled;
    }
    public static JSONObject handleGenAISummaryOperation(APIRequest apiRequest, String summaryContent) throws Exception {
    	sdpBridge = getAeSDPBridgeInstance();
        // Hands the composed text and the request to the bridge, and returns whatever JSON it
        // gives back.
        return sdpBridge.handleGenAISummaryOperation(apiRequest, summaryContent);
    }
    /**
     * Requires 1 to 5 summary_fields and a prompt of at most 500 characters, or fills in a default
     * prompt; it rejects unknown keys and turns the flag form of comments, notifications and tasks
     * into summary_sub_entities entries.
     */
    public static JSONObject validateSummaryFeatureObject(JSONObject configJSON, APIRequest apiRequest) throws SDPAPIException {
    	JSONArray summaryFields = configJSON.optJSONArray("summary_fields", new JSONArray());
    	if (summaryFields.length() == 0) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "Feature: Summary - Fields to Summarize : required");
		}
    	if (summaryFields.length() > 5) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "Feature: Summary - Fields to Summarize : more than 5 fields");
		}
    	String customPrompt = configJSON.optString("custom_prompt", "");
		if (customPrompt.isEmpty()) {
			configJSON.put("custom_prompt", "Generate the summary in a single, well-structured paragraph");
		}
		else if (customPrompt.length() > 500) {
			throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "Feature: Summary - Prompt to Summarize : more than 500 characters");
		}
		List<String> configFields = new ArrayList<String>(Arrays.asList("summary_fields", "custom_prompt", "comments", "notifications", "tasks", "comments_count", "notifications_count", "tasks_count", "summary_sub_entities"));
		// The double cast compiles for any APIRequest, but fails at run time unless the request is
		// a sub-request; the module is looked up from the parent's entity id.
		SDModule sdModule = SDModuleUtil.getModuleDetails(((APIRequest.SubApiRequest) (Object) apiRequest).getParentRequest().entityId);
		Map<String, SubEntity> subEntities = sdModule.getSubEntities();
		JSONObject subEntitiesObj = configJSON.optJSONObject("summary_sub_entities");
		// When any flag key is present, an existing summary_sub_entities object is discarded and
		// rebuilt from the flags alone.
		if(subEntitiesObj == null || configJSON.has("comments") || configJSON.has("notifications") || configJSON.has("tasks")) {
			subEntitiesObj = new JSONObject();
		}
    	for (String key : configJSON.keySet()) {
			if (!configFields.contains(key)) {
				throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "Invalid field provided in the Summary feature JSON");
			} 
			if(Arrays.asList("comments", "notifications", "tasks").contains(key) && subEntities.containsKey(key)) {
				int count = configJSON.optInt(key + "_count");
				// A count, when present, must lie between 1 and 20.
				if ((configJSON.has(key + "_count") && (0 >= count || 20 < count))) {
					throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "Invalid field provided in the Summary feature JSON");
				}
				if(configJSON.getBoolean(key)) {
					String field = ("comments").equals(key) ? "content" : "description";
					// Comments read their content field, while notifications and tasks read
					// description, with a 20000-character cap per record; getBoolean and getInt
					// throw if the flag is not a boolean or the count is missing.
					JSONObject subEntityObj = new JSONObject().put("fields", new JSONArray().put(field)).put("number_of_records", configJSON.getInt(key + "_count")).put("max_characters_per_record", 20000);
					subEntitiesObj.put(key, subEntityObj);
				}
			}
		}
    	// The flag keys are removed after conversion, so only summary_sub_entities carries this
    	// setting in the returned object.
    	for (String subEntity : Arrays.asList("comments", "notifications", "tasks")) {
    		configJSON.remove(subEntity);
    		configJSON.remove(subEntity + "_count");
    	}
    	// Drops any sub-entity the module does not have; names() takes a snapshot of the keys, so
    	// removing entries inside the loop is fine.
    	if (subEntitiesObj != null && !subEntitiesObj.isEmpty()) {
    		JSONArray subEntityKeys = subEntitiesObj.names();
			for (Object keyObj: subEntityKeys) {
				String key = keyObj.toString();
				if(!subEntities.containsKey(key)) {
					subEntitiesObj.remove(key);
				}
			}
		}
        configJSON.put("summary_sub_entities", subEntitiesObj);
        return configJSON;
    }
    /**
     * Returns the text of STRING, HTML, REFERED_FIELD, DATE and DATETIME fields and an empty
     * string for other types; when refEntity is set it also labels the value, caps it and stores
     * it in the given map and counter, while top-level calls pass nulls and get only the bare
     * value.
     */
    private static String extractFieldValue(Field fieldObj, JSONObject entityJson, Boolean isMailContent, AeSdpBridgeInterface sdpBridge, Entity refEntity, Integer maxCharacters, Map<Long, String> contentMap, Map<Long, String> subEntityMap, JSONObject result, AtomicInteger characterLength) throws Exception {
    	
        String fieldName = fieldObj.getName();
        String displayType = fieldObj.getDisplayType();
        FieldType fieldType = fieldObj.getFieldType();
        String value = "";
        switch (fieldType) {
            case STRING:
            case HTML:
                value = entityJson.optString(fieldName);
                if (fieldType == FieldType.HTML) {
                	value = Jsoup.parse(value).text();
                	if(isMailContent && sdpBridge != null) {
                		value = sdpBridge.getFirstMailContentFromPlainText(value);
            		}
                }
                // cm_notification values are stored even when empty, with a "Description : "
                // prefix, keyed by sent time or by the current time when sent_time is missing.
                if (refEntity != null && "cm_notification".equals(refEntity.getName())) {            	
	                value = "Description : " + value;
	                if(isMailContent && sdpBridge != null) {
	            		value = sdpBridge.getFirstMailContentFromPlainText(value);
	        		}
	                if(maxCharacters != null) {
            			value = value.substring(0, Math.min(value.length(), maxCharacters));
            		}
	                long sentTime = entityJson.optJSONObject("sent_time") != null ? entityJson.optJSONObject("sent_time").optLong("value", 0) : 0l;
	                if(contentMap != null) {
	                	contentMap.put(sentTime == 0l ? System.currentTimeMillis() : sentTime, value);
	                }                
                }
                else if(refEntity != null && isNotEmpty(value)) {            			
            		value = fieldObj.getDisplayValue() + " : " + value;
            		if(maxCharacters != null) {
            			value = value.substring(0, Math.min(value.length(), maxCharacters));
            		}
            		if(subEntityMap != null && result != null) {
            			subEntityMap.put(result.getLong("id"), value);
            		}
            		
            	}
                // For top-level fields the counter is null, and the caller counts the value
                // instead.
                if(isNotEmpty(value) && characterLength != null) {
                	characterLength.addAndGet(value.length() + 2);
                } 
                break;
            case REFERED_FIELD:
                if (displayType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName()) ||
                        displayType.equals(CustomModuleConstants.CustomFieldType.RADIO.getFieldName())) {
                    value = entityJson.optJSONObject(fieldName).optString("name");
                }
                else if (displayType.equals(CustomModuleConstants.CustomFieldType.MULTI_SELECT.getFieldName())
                        || displayType.equals(CustomModuleConstants.CustomFieldType.CHECK_BOX.getFieldName())) {
                    JSONArray valueArray = entityJson.optJSONArray(fieldName);
                    StringBuilder sb = new StringBuilder();
                    if(valueArray != null) {
	                    for(Object o : valueArray) {
	                    	JSONObject valueJson = (JSONObject) o;
	                        sb.append(",").append(valueJson.optString("name"));
	                    }
                    }
                    // substring(1) drops the leading comma, so the names A and B become "A,B", and
                    // an empty or absent array gives "".
                    value = sb.length() > 0 ? sb.substring(1) : "";
                }
                if (isNotEmpty(value) && refEntity != null) {
                	value = fieldObj.getDisplayValue() + " : " + value;
            		if(subEntityMap != null && result != null) {
            			subEntityMap.put(result.getLong("id"), value); 
            		}
            		if(characterLength != null) {
            			characterLength.addAndGet(value.length() + 2);
            		}
            	}
                break;
            case DATETIME:
            case DATE:
                // Dates are taken from the display_value of the field's object.
                value = entityJson.optJSONObject(fieldName).optString("display_value");
                if (isNotEmpty(value) && refEntity != null) {
                	value = fieldObj.getDisplayValue() + " : " + value;
            		if(subEntityMap != null && result != null) {
            			subEntityMap.put(result.getLong("id"), value); 
            		}
            		if(characterLength != null) {
            			characterLength.addAndGet(value.length() + 2);
            		}
            	}
                break;
            default:
                break;
        }
        return value;
    }
    /**
     * Maps each dynamic field name to the name of its holder field; if one name appears under two
     * holders, the last holder processed wins.
     */
    private static HashMap<String, String> getUDFFieldMap(String entityName) throws Exception {
		HashMap<String, String> udfFieldMap = new HashMap<>();
		List<Field> entityUDFFieldsHolder = EntityFields.getUDFHolderFields(Entity.getByName(entityName));
		for (Field udfHolder : entityUDFFieldsHolder) {
			UDFValueHandler.getDynamicFields(udfHolder).values()
			.forEach(udfField -> udfFieldMap.put(udfField.getName(), udfHolder.getName()));
		}
		return udfFieldMap;
    }
    /**
     * Loads the bridge by class name with its no-argument constructor when none is held; it does
     * not store the object, which is left to the callers.
     */
    private static AeSdpBridgeInterface getAeSDPBridgeInstance() throws Exception {
    	return sdpBridge != null ? sdpBridge : (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance() ;
    }
}
