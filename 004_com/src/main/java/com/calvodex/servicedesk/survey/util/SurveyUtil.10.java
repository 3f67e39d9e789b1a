package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {
	
	private SDResourceBundle bnd;
	private Map<Long, Map<String, AtomicLong>> surveyVsCountMap = new HashMap<Long, Map<String, AtomicLong>>();
	
public StringBuilder getUserGroupsList(Long queryId) throws Exception{
		
		StringBuilder ugNames = new StringBuilder();
		
		getAllUserGroupDOForPeriodicSurvey();
		
		Long[] ugArr = null;
		
		if(queryId > 0){
			// Assumes the saved query's criteria value is an array of user group ids. A null
			// queryId fails on unboxing before this point.
			ugArr = (Long[])QueryUtil.getSelectQuery(queryId).getCriteria().getValue();
		}else{
			ugArr = new Long[0]; 
			ugNames.append(bnd.getString("sdp.admin.survey.allusercriteria")).append(".");
		}
		
		String userGroupName=null;
		Long ugID = null;
		
		for (int i = 0; i < ugArr.length; i++) {
			ugID = ugArr[i];
			userGroupName = UserGroupUtil.getInstance().getUserGroupName(ugID);
			if(userGroupName != null){
				ugNames.append(userGroupName).append(",");
			}
			else{
				ugNames.append("--deleted--").append(",");
			}
		}
		
		// This drops the last character. With groups it is the trailing comma; in the all-users
		// case it is the "." appended above, so only the label is returned.
		int strLen = ugNames.length();
		if (strLen > 0)
		{
			ugNames.delete(strLen-1, strLen);
		}
		
		return ugNames;
	}
	
	@SuppressWarnings("unchecked")
	private Map<Long, Map<String, AtomicLong>> getSurveyVsCountMap(){
		// Falls back to the instance field when the external cache has no entry.
		Map<Long, Map<String, AtomicLong>> map = (Map<Long, Map<String, AtomicLong>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("SURVEYUTIL_SURVEYVSCOUNTMAP");
		if(map != null){
			return map;
		}else{
			return surveyVsCountMap;
		}
	}
	
	/**
	 * Updates both the field and the cache so the fallback in getSurveyVsCountMap stays in step.
	 */
	private void setSurveyVsCountMap(Map<Long, Map<String, AtomicLong>> surveyVsCountMap){
		this.surveyVsCountMap = surveyVsCountMap;
		ExternalCacheRepositoryImpl.getInstance().addToCache("SURVEYUTIL_SURVEYVSCOUNTMAP", surveyVsCountMap);
	}
	
	public void addAdminAuditHistoryForSurvey(JSONObject oldJSON, APIRequest apiRequest) throws Exception{

		String entity = apiRequest.getEntityOrRelationshipName();
		// This local bundle shadows the field, so audit labels come from the requesting user's
		// bundle.
		SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);

		Long entityId = apiRequest.entityId;
		EntityOperation operation = apiRequest.operation;
		HashMap<String, Object> paramMap = new HashMap<>();
		ArrayList<com.calvodex.sdpod.v3api.FieldDiff> fieldDiffArrayList = new ArrayList<>();

		JSONObject newJSON = apiRequest.inputData.getInputJSON();
		// The input may be wrapped under the entity name; the inner object is used when it is.
		if (newJSON.has(entity))
		{
		 newJSON = newJSON.getJSONObject(entity);
		}

		paramMap.put("module", entity);

		String ratingKey = "survey_rating";
		String radioKey = "survey_radio";
		String questionKey = "survey_question";
        // Translation requests carry the same structure under the _i18n keys.
        if("survey_translation".equals(entity)) {
            ratingKey = "survey_rating_i18n";
            radioKey = "survey_radio_i18n";
            questionKey = "survey_question_i18n";
        }

		// Only updates are audited; any other operation returns without writing history.
		if (operation == EntityOperation.UPDATE) 
		{
			paramMap.put("entityId", apiRequest.entityId);
			paramMap.put("operation","edit");

			if(oldJSON.has("criteria") && newJSON.has("criteria"))
			{
				// Old list present means the new one either differs or was cleared (recorded with
				// a null new value). An empty old list records only an addition.
				if(!oldJSON.isNull("criteria") && !oldJSON.getJSONArray("criteria").isEmpty())
				{
					if(!newJSON.isNull("criteria") && !newJSON.getJSONArray("criteria").isEmpty())
					{
						// Criteria values may carry escape characters, so backslashes and quotation marks (")
						// are removed from both old and new value before comparing them.
						String previousValue = oldJSON.getJSONArray("criteria").toString();
						// The pattern "\\\\" is the regex for one backslash. For example, ["a\"b"]
						// becomes [ab].
						previousValue = RegExUtils.replaceAll(RegExUtils.replaceAll(previousValue, "\\\\",""), "\"", "");
						String currentValue = newJSON.getJSONArray("criteria").toString();
						currentValue = RegExUtils.replaceAll(RegExUtils.replaceAll(currentValue, "\\\\",""), "\"", "");

						// Only the stripped strings are compared; the diff stores the unstripped
						// JSON.
						if((!oldJSON.getJSONArray("criteria").isEmpty() && !newJSON.getJSONArray("criteria").isEmpty()) && (!previousValue.equals(currentValue)))
						{
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), oldJSON.getJSONArray("criteria").toString(), newJSON.getJSONArray("criteria").toString()));
						}
					}
					else{
						fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), oldJSON.getJSONArray("criteria").toString(), null));
					}
				}
				else
				{
					if(!newJSON.isNull("criteria") && !newJSON.getJSONArray("criteria").isEmpty())
					{
						fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.criteria"), null, newJSON.getJSONArray("criteria").toString()));
					}
				}
			}

            // Unlike criteria, dropping the key from the request records the old list as removed.
            if(oldJSON.has("criteria_general"))
            {
                if(newJSON.has("criteria_general"))
                {
                    // Only a change between two non-empty lists is recorded here; emptying the
                    // list while the key is still sent records nothing.
                    if(!oldJSON.isNull("criteria_general") && !newJSON.isNull("criteria_general") && !oldJSON.getJSONArray("criteria_general").isEmpty() && !newJSON.getJSONArray("criteria_general").isEmpty() && !oldJSON.getJSONArray("criteria_general").toString().equals(newJSON.getJSONArray("criteria_general").toString())){
                        fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), oldJSON.getJSONArray("criteria_general").toString(), newJSON.getJSONArray("criteria_general").toString()));
                    }
                }
                else if(!oldJSON.isNull("criteria_general") && !oldJSON.getJSONArray("criteria_general").isEmpty()){
                    fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), oldJSON.getJSONArray("criteria_general").toString(), null));
                }
            }
            else if(!newJSON.isNull("criteria_general") && !newJSON.getJSONArray("criteria_general").isEmpty()){
                fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.usergroups"), null, newJSON.getJSONArray("criteria_general").toString()));
            }

			//If the questions get edited
			if(oldJSON.has(questionKey) && newJSON.has(questionKey)) {

				JSONArray oldSurveyQuestionJSONArray = oldJSON.getJSONArray(questionKey);
				JSONArray newSurveyQuestionJSONArray = newJSON.getJSONArray(questionKey);

				// Questions are paired by index, so the new array must hold at least as many
				// entries as the old one or getJSONObject throws; questions beyond the old count
				// are never compared.
				for (int iter = 0; iter < oldSurveyQuestionJSONArray.length(); iter++)
				{
					JSONObject oldSurveyQuestionJSON = oldSurveyQuestionJSONArray.getJSONObject(iter);
					JSONObject newSurveyQuestionJSON = newSurveyQuestionJSONArray.getJSONObject(iter);

					if(oldSurveyQuestionJSON.has(ratingKey) && !oldSurveyQuestionJSON.isNull(ratingKey) && newSurveyQuestionJSON.has(ratingKey) && !newSurveyQuestionJSON.isNull(ratingKey))
					{
						JSONObject oldRatingJSON = oldSurveyQuestionJSON.getJSONObject(ratingKey);
						JSONObject newRatingJSON = newSurveyQuestionJSON.getJSONObject(ratingKey);

						if(oldRatingJSON.has("max_label") && newRatingJSON.has("max_label") &&  !(oldRatingJSON.getString("max_label").equals(newRatingJSON.getString("max_label"))))
						{
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.question.opinion.rightplaceholder"), oldRatingJSON.getString("max_label"), newRatingJSON.getString("max_label")));
						}

						// mid_label can be null and is then skipped.
						if(oldRatingJSON.has("mid_label") && newRatingJSON.has("mid_label") && !oldRatingJSON.isNull("mid_label") && !newRatingJSON.isNull("mid_label") && !(oldRatingJSON.getString("mid_label").equals(newRatingJSON.getString("mid_label"))))
						{
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.question.opinion.midplaceholder"), oldRatingJSON.getString("mid_label"), newRatingJSON.getString("mid_label")));
						}

						if(oldRatingJSON.has("least_label") && newRatingJSON.has("least_label") &&  !(oldRatingJSON.getString("least_label").equals(newRatingJSON.getString("least_label"))))
						{
							fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.survey.question.opinion.leftplaceholder"), oldRatingJSON.getString("least_label"), newRatingJSON.getString("least_label")));
						}

					}

					if(oldSurveyQuestionJSON.has(radioKey) && !oldSurveyQuestionJSON.isNull(radioKey) && newSurveyQuestionJSON.has(radioKey) && !newSurveyQuestionJSON.isNull(radioKey))
					{
						JSONArray oldRadioJSONArray = oldSurveyQuestionJSON.getJSONArray(radioKey);
						JSONArray newRadioJSONArray = newSurveyQuestionJSON.getJSONArray(radioKey);

						// Options are paired by index like the questions, with the same length
						// requirement on the new array.
						for (int iter1 = 0; iter1 < oldRadioJSONArray.length(); iter1++)
						{
							JSONObject oldRadioJSON = oldRadioJSONArray.getJSONObject(iter1);
							JSONObject newRadioJSON = newRadioJSONArray.getJSONObject(iter1);

							// Compared after trimming, so a whitespace-only change is not audited;
							// the diff keeps the untrimmed text.
							if(oldRadioJSON.has("option_text") && newRadioJSON.has("option_text") && !oldRadioJSON.getString("option_text").trim().equals(newRadioJSON.getString("option_text").trim()))
							{
								fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.customfields.label"), oldRadioJSON.getString("option_text"), newRadioJSON.getString("option_text")));
							}
						}
					}

				}
			}

			// No audit entry is written when nothing changed.
			if (fieldDiffArrayList.size() > 0)
			{
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}

		}

	}
	
		/**
		 * Writes one audit entry whose only diff is "operation" with the action as its new value.
		 */
		public void addHistory(Long surveyID, String action, String module, String operation) throws Exception{
			HashMap<String, Object> paramMap = new HashMap<>();
			ArrayList<com.calvodex.sdpod.v3api.FieldDiff> fieldDiffArrayList = new ArrayList<>();

			paramMap.put("entityId", surveyID);
			paramMap.put("module", module);
			paramMap.put("operation", operation);
			
			fieldDiffArrayList.add(new FieldDiff("operation",null,action));

			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
		}
		
		/**
		 * Codes 1, 2 and 3 map to labels; any other code yields an empty string.
		 */
		public String getSubmissiontype(Long submissionType)throws Exception{
			String submissionTypeStr = "";
			if (submissionType.longValue() == 1L) {
				submissionTypeStr = bnd.getString("survey.identity.option");
			} else if (submissionType.longValue() == 2L) {
				submissionTypeStr = bnd.getString("survey.allowedanonymous.option");
			} else if (submissionType.longValue() == 3L) {
				submissionTypeStr = bnd.getString("survey.onlyanonymous.option");
			}
			return submissionTypeStr;
		}
		
		/**
		 * Returns the survey id and type linked to the given reminder configuration.
		 */
		private DataObject getSurveyDetails(Long configId) throws Exception {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Main"));
			Join join = new Join("Survey_Main", "ReminderConfigurationsToSurvey", 
					new String[]{"SURVEYID"}, new String[]{"SURVEYID"}, 2);
			sql.addJoin(join);
			sql.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
			sql.addSelectColumn(Column.getColumn("Survey_Main", "TYPEID"));
			sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "SURVEYID"));
			sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"));
			Criteria criteria = new Criteria(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"), configId, 0);
			sql.setCriteria(criteria);
			DataObject surveyDO = DataAccessUtil.getInstance().get(sql);
			return surveyDO;
		}

}
