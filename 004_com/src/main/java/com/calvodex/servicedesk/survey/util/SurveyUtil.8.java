package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {
	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

	private HdServiceDeskUtil sdUtil;

	private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;

	private static Pattern wildCardPattern;

	/**
	 * The ids match the TYPEID values of response rows and are looked up through
	 * surveyTypeEnumMap.
	 */
	private enum SurveyTypeEnum {
		INCIDENT(1L), SERVICE(2L), INCIDENTNSERVICE(3L), PERIODIC(4L);
		private Long idVal;

		SurveyTypeEnum(Long id) {
			this.idVal = id;
		}

		public Long getTypeId() {
			return this.idVal;
		}
	}

	/**
	 * Parses with the current user's date or time format. Locale.US fixes month and day names. An
	 * empty string or a parse error both yield 0, so 0 cannot tell the two apart.
	 */
	public Long dateToMillis(String dateVar, boolean isDate) {
		try {
			String timeFormat = sdUtil.getTimeFormatForUser(sdUtil.getUserId());
			String dateFormat = sdUtil.getDateFormatForUser(sdUtil.getUserId());

			SimpleDateFormat formatter = null;
			if (isDate) {
				formatter = new SimpleDateFormat(dateFormat, Locale.US);
			} else {
				formatter = new SimpleDateFormat(timeFormat, Locale.US);
			}
			if (!dateVar.equals("")) {
				Date date = formatter.parse(dateVar);
				return date.getTime();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
		return 0L;
	}

	private static String findAndReplace(String text, Pattern pattern, Map<String, String> lookupTable) {
		StringBuffer sb = new StringBuffer();
		Matcher m = pattern.matcher(text);

		int iter = 0;
		while (m.find()) {
			String matchedTxt = m.group(1);

			String replacement = (String) lookupTable.get(matchedTxt);
			// A placeholder whose captured name has no entry in lookupTable is left exactly as
			// matched, not removed.
			String txt = (replacement != null) ? replacement : m.group();

			// quoteReplacement is needed because names and links may contain "$" or "\", which
			// appendReplacement would otherwise read as group references or escapes.
			m.appendReplacement(sb, Matcher.quoteReplacement(txt));
			iter++;
		}
		// appendTail copies the text after the last match. With no match at all, the whole input
		// comes back unchanged.
		m.appendTail(sb);

		return sb.toString();
	}

	public void startSendingMail(int delayInSeconds) throws Exception {
		HashMap prop = new HashMap<>();
		prop.put("mode", Integer.valueOf(1));
		ResourcesUtil rUtil = ResourcesUtil.getInstance();

		Scheduler sc = rUtil.getTaskEngine();
		logger.info("starting one time schedule for sending survey mail");
		// The delay goes to the scheduler in milliseconds: 1 s becomes 1000. The int product
		// overflows above 2,147,483 seconds.
		sc.forceExecuteTask(rUtil.getTaskClassName("SendSurveyMailTemplate"), delayInSeconds * 1000, null, null,
				new Integer(-1), prop, "Reports");
	}

	/**
	 * Schedules the one-time survey mail task to run after one second.
	 */
	public void startSendingMail() throws Exception {
		startSendingMail(1);
	}

	/**
	 * Returns midnight at the start of tomorrow. For example, a call at 15:30 gives 00:00:00.000
	 * of the next day. The Calendar fields used are 5 = DAY_OF_MONTH, 1 = YEAR, 2 = MONTH and 14 =
	 * MILLISECOND.
	 */
	private Date getEndOfDay() {
		Calendar calendar = Calendar.getInstance();

		calendar.add(5, 1);

		int year = calendar.get(1);
		int month = calendar.get(2);
		int day = calendar.get(5);

		calendar.set(year, month, day, 0, 0, 0);
		// set(year, month, day, h, m, s) leaves the milliseconds untouched, so they are cleared
		// separately.
		calendar.set(14, 0);

		return calendar.getTime();
	}

	/**
	 * Precondition: the row's SURVEYID must be present in getSurveyListDO() and its TYPEID must
	 * map to a SurveyTypeEnum. A matching translation row must also exist; otherwise a
	 * NullPointerException escapes.
	 */
	public boolean processResponseRow(Row responseRow) throws Exception {

		boolean is_anonymous = false;

		Long userID = (Long) responseRow.get("USERID");
		Long respID = (Long) responseRow.get("RESPONSEID");
		Long surveyID = (Long) responseRow.get("SURVEYID");

		DataObject surveyDO = getSurveyListDO();
		Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyID, 0);

		Row surveyRow = surveyDO.getRow("Survey_Main", crit);

		Long submissionType = (Long) surveyRow.get("SUBMISSION_TYPE");

		String locale = "";
		Row emailRow = null;

		SurveyUtil.SurveyTypeEnum typeEnum = (SurveyUtil.SurveyTypeEnum) surveyTypeEnumMap
				.get((Long) responseRow.get("TYPEID"));

		if (ResourcesUtil.getInstance().isLocalizationSupported()) {
			locale = ResourcesUtil.getInstance().getUserLocale(userID);
			Long langID = getInstance().getLangIdFromLocale(locale);
			emailRow = getInstance().getMatchingTranslation(typeEnum, langID);

		} else {
			emailRow = getInstance().getMatchingTranslation(typeEnum, null);
		}

		String message = (String) emailRow.get("MESSAGE");
		String description = (String) emailRow.get("DESCRIPTION");

		String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(userID);

		Map surveyData = new HashMap<>();
		surveyData.put("responseID", respID.toString());
		surveyData.put("userID", userID.toString());
		surveyData.put("sID", String.valueOf(surveyID));
		surveyData.put("portalID", MDHThreadLocal.getHelpdesk());

		Map<String, String> lookupTable = new HashMap<>();

		String userNameInNotifcation = IAMEncoder.encodeHTML(HdServiceDeskUtil.getInstance().getUserName(userID));
		// Submission type 3 hides the requester's name and carries the only_anonymous flag inside
		// the encrypted link data. Every type other than 1 is reported as anonymous to the caller.
		if (submissionType.longValue() == 3L) {
			userNameInNotifcation = "Anonymous";
			surveyData.put("only_anonymous", submissionType);
		}
		if (submissionType.longValue() != 1L) {
			is_anonymous = true;
		}

		// Only RequesterName is in the table when the title is built below. Link and name
		// placeholders in MESSAGE therefore stay literal in the subject and are replaced only in
		// DESCRIPTION.
		lookupTable.put("RequesterName", userNameInNotifcation);

		String title = findAndReplace(message, wildCardPattern, lookupTable);
		// CR and LF are stripped because the title becomes the mail subject line.
		title = RegExUtils.replaceAll(title, "\n", "");
		title = RegExUtils.replaceAll(title, "\r", "");

		String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, userID);

		String firstName = sdUtil.getFirstNameOfUser(userID);
		String lastName = sdUtil.getLastNameOfUser(userID);
		String middleName = sdUtil.getMiddleNameOfUser(userID);

		// locale stays "" when localization is off, so the link then ends in "&locale=". The skip
		// link carries no locale.
		String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl()
				+ "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
		String cancel = HdServiceDeskUtil.getInstance().getScheme() + "://"
				+ HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData="
				+ encryptedSurveyKey;
		lookupTable.put("SurveyLink", url);
		lookupTable.put("SkipSurvey", cancel);
		// Names are HTML-encoded because the body is sent as text/html. The two links are inserted
		// as built.
		lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
		lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
		lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));

		String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);

		// A send failure is only logged. The method still returns the anonymity flag, so callers
		// cannot tell the mail was not sent.
		try {
			NotificationFactory.getInstance().sendMailNotification(toAddress, title, surveyDescription, null,
					"text/html");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "SurveyUtil >> Periodic survey exception ", e);
		}
		return is_anonymous;
	}

	/**
	 * Throws NumberFormatException when the MigratedSurveyID config value is absent or not
	 * numeric.
	 */
	private Long getMigratedSurveyID() throws Exception {
		Long surveyID = Long
				.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurveyID", "Survey"));
		return surveyID;
	}

	public JSONObject getTranslationListFromSurveyData(String surveyData) {
		JSONObject translationObject = new JSONObject();
		try {
			if (surveyData != null) {
				Long surveyID = null;

				Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);
				if (mapData != null) {

					// The "surveyID" key takes precedence and resolves to the configured migrated
					// survey. With neither key, surveyID stays null and the queries run with a
					// null value.
					if (mapData.containsKey("surveyID")) {
						surveyID = getMigratedSurveyID();
					} else if (mapData.containsKey("sID")) {
						surveyID = Long.parseLong((String) mapData.get("sID"));
					}

					String pid = (String) mapData.get("portalID");
					Long portalID = (pid == null) ? null : Long.valueOf(Long.parseLong((String) pid));
					// The portal context is loaded before the API calls so they run against the
					// portal named in the link.
					if (portalID != null) {
						MDHThreadLocal.loadHelpdeskDetails(portalID);
					}

					JSONArray languageIdArray = new JSONArray();
					JSONObject list_info = new JSONObject();
					JSONObject cri = (new JSONObject()).put("field", "survey").put("condition", "is")
							.put("values", (new JSONArray()).put(surveyID));
					JSONArray child_cri = new JSONArray();
					child_cri.put((new JSONObject()).put("field", "status_id").put("condition", "is").put("value", 1)
							.put("logical_operator", "AND"));
					cri.put("children", child_cri);
					list_info.put("search_criteria", cri);
					list_info.put("fields_required", (new JSONArray()).put("language_id"));
					// row_count 100 caps the lookup, so at most 100 translations and 100 languages
					// are returned.
					list_info.put("row_count", 100);

					APIResult surveyTranslationResult = SDPAPIUtil
							.invokeListAPICall("survey_translation", list_info, null, null, Boolean.valueOf(false),
									Boolean.valueOf(false)).result;
					JSONObject surveyTranslationJSON = surveyTranslationResult
							.getResultJSON(EntityOperation.GET);
					JSONArray surveyTranslationArray = (JSONArray) surveyTranslationJSON.get("survey_translations");

					for (int iter = 0; iter < surveyTranslationArray.length(); iter++) {
						languageIdArray.put(surveyTranslationArray.getJSONObject(iter).getLong("language_id"));
					}

					JSONObject list_info_lang = new JSONObject();
					list_info_lang.put("row_count", 100);
					JSONObject crit = (new JSONObject()).put("field", "language_id").put("condition", "is").put("values",
							languageIdArray);
					list_info_lang.put("search_criteria", crit);

					APIResult surveyLanguageResult = SDPAPIUtil
							.invokeListAPICall("survey_language", list_info_lang, null, null, Boolean.valueOf(false),
									Boolean.valueOf(false)).result;
					JSONObject surveyLanguageJSON = surveyLanguageResult
							.getResultJSON(EntityOperation.GET);
					JSONArray surveyLanguageArray = (JSONArray) surveyLanguageJSON.get("survey_languages");

					translationObject.put("translations", surveyLanguageArray);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
		return translationObject;
	}

	public JSONObject getSurveyDetailsForLocale(String surveyData, String locale) {
		JSONObject surveyDetails = new JSONObject();
		try {
			if (surveyData != null) {
				Long surveyID = null;

				Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);
				if (mapData != null) {

					if (mapData.containsKey("surveyID")) {
						surveyID = getMigratedSurveyID();
					} else if (mapData.containsKey("sID")) {
						surveyID = Long.parseLong((String) mapData.get("sID"));
					}
				}
				APIRequest getSurveyMain = SDPAPIUtil.invokeGetAPI("survey_main", surveyID, null, null,
						Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null);

				surveyDetails = (JSONObject) getSurveyMain.er.getData();

				// "default" skips translation and returns the survey as fetched.
				if (!"default".equals(locale)) {

					JSONObject list_info = new JSONObject();
					JSONObject cri = (new JSONObject()).put("field", "survey").put("condition", "is").put("values",
							(new JSONArray()).put(surveyID));
					JSONArray child_cri = new JSONArray();
					child_cri.put((new JSONObject()).put("field", "language_id").put("condition", "is")
							.put("value", getLangIdFromLocale(locale)).put("logical_operator", "AND"));
					cri.put("children", child_cri);
					list_info.put("search_criteria", cri);

					APIResult surveyTranslationResult = SDPAPIUtil
							.invokeListAPICall("survey_translation", list_info, null, null, Boolean.valueOf(false),
									Boolean.valueOf(false)).result;
					JSONObject surveyTranslationJSON = surveyTranslationResult
							.getResultJSON(EntityOperation.GET);
					JSONArray surveyTranslationArray = (JSONArray) surveyTranslationJSON.get("survey_translations");

					// Only the first returned translation is used. Questions, rating labels and
					// radio options are matched to it by position, so both arrays must list items
					// in the same order and length.
					JSONArray surveyQuestionI18nArray = surveyTranslationArray.getJSONObject(0)
							.getJSONArray("survey_question_i18n");
					JSONArray surveyQuestionArrayFinal = new JSONArray();

					if (surveyDetails.has("survey_question") && !surveyDetails.isNull("survey_question")) {
						JSONArray surveyQuestionArray = surveyDetails.getJSONArray("survey_question");
						for (int iter = 0; iter < surveyQuestionArray.length(); iter++) {
							// Question objects are changed in place. If a later index fails, the
							// returned details hold the questions translated so far.
							JSONObject surveyQuestionJSON = surveyQuestionArray.getJSONObject(iter);
							surveyQuestionJSON.put("ques_text",
									surveyQuestionI18nArray.getJSONObject(iter).get("ques_text"));
							// starRating questions get only their text translated. Any type other
							// than Rating is expected to carry a survey_radio array.
							if (surveyQuestionJSON.has("ques_type")
									&& !"starRating".equals(surveyQuestionJSON.getString("ques_type"))) {
								if ("Rating".equals(surveyQuestionJSON.getString("ques_type"))) {
									JSONObject surveyRatingJSON = (JSONObject) surveyQuestionJSON.get("survey_rating");
									surveyRatingJSON.remove("least_label");
									surveyRatingJSON.remove("mid_label");
									surveyRatingJSON.remove("max_label");
									surveyRatingJSON.put("least_label",
											((JSONObject) surveyQuestionI18nArray.getJSONObject(iter)
													.get("survey_rating_i18n")).get("least_label"));
									surveyRatingJSON.put("mid_label",
											((JSONObject) surveyQuestionI18nArray.getJSONObject(iter)
													.get("survey_rating_i18n")).get("mid_label"));
									surveyRatingJSON.put("max_label",
											((JSONObject) surveyQuestionI18nArray.getJSONObject(iter)
													.get("survey_rating_i18n")).get("max_label"));
									surveyQuestionJSON.put("survey_rating", surveyRatingJSON);
								} else {
									JSONArray surveyRadioJSONArray = (JSONArray) surveyQuestionJSON.get("survey_radio");
									for (int radioIndex = 0; radioIndex < surveyRadioJSONArray.length(); radioIndex++) {
										JSONObject surveyRadioJSON = surveyRadioJSONArray.getJSONObject(radioIndex);
										surveyRadioJSON.remove("option_text");
										surveyRadioJSON.put("option_text",
												((JSONArray) surveyQuestionI18nArray.getJSONObject(iter)
														.get("survey_radio_i18n")).getJSONObject(radioIndex)
														.get("option_text"));
										surveyRadioJSONArray.put(radioIndex, surveyRadioJSON);
									}
									surveyQuestionJSON.put("survey_radio", surveyRadioJSONArray);
								}
							}

							surveyQuestionArrayFinal.put(surveyQuestionJSON);
						}
					}
					surveyDetails.put("survey_question", surveyQuestionArrayFinal);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
		return surveyDetails;
	}

	/**
	 * Returns null when the key has no responseID, when no joined WorkOrder and AaaUser rows
	 * exist, or on any error.
	 */
	public JSONObject getTicketDetails(String surveyData) {
		JSONObject ticketDetails = null;
		try {
			if (surveyData != null) {

				Map mapData = SecurityUtil.getInstance().decryptParamValues(surveyData);
				Long responseID = null;
				if (mapData != null && mapData.containsKey("responseID")) {
					responseID = Long.parseLong((String) mapData.get("responseID"));
				}
				if (responseID != null) {

					SelectQuery sq = new SelectQueryImpl(new Table("SurveyResponseRequestMapping"));
					Column workOrderIdCol = new Column("WorkOrder", "WORKORDERID");
					Column mappingWorkOrderIdCol = new Column("SurveyResponseRequestMapping", "WORKORDERID");
					Criteria joinCriteria = new Criteria(mappingWorkOrderIdCol, workOrderIdCol, 0);
					// The response filter sits inside the join criteria, so only the mapping row
					// for this response is joined.
					joinCriteria = joinCriteria.and(new Criteria(new Column("SurveyResponseRequestMapping", "RESPONSEID"),
							responseID, 0));

					Join join = new Join("SurveyResponseRequestMapping", "WorkOrder", joinCriteria, 2);

					Join join1 = new Join("WorkOrder", "AaaUser", new String[] { "REQUESTERID" },
							new String[] { "USER_ID" }, 2);

					sq.addJoin(join);
					sq.addJoin(join1);

					sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "RESPONSEID"));
					sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "WORKORDERID"));
					sq.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
					sq.addSelectColumn(new Column("WorkOrder", "TITLE"));
					sq.addSelectColumn(new Column("WorkOrder", "CREATEDTIME"));
					sq.addSelectColumn(new Column("WorkOrder", "COMPLETEDTIME"));
					sq.addSelectColumn(new Column("AaaUser", "USER_ID"));
					sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));

					DataObject dataObject = DataAccessUtil.getInstance().get(sq);
					// Only the first WorkOrder and AaaUser rows are read.
					Row workOrderRow = dataObject.getRow("WorkOrder");
					Row userRow = dataObject.getRow("AaaUser");

					if (workOrderRow != null && userRow != null) {
						ticketDetails = new JSONObject();

						ticketDetails.put("userID", userRow.get("USER_ID"));
						ticketDetails.put("username", userRow.get("FIRST_NAME"));
						ticketDetails.put("reqSub", workOrderRow.get("TITLE"));
						ticketDetails.put("reqID", workOrderRow.get("WORKORDERID"));
						ticketDetails.put("createdOn", workOrderRow.get("CREATEDTIME"));
						ticketDetails.put("closedOn", workOrderRow.get("COMPLETEDTIME"));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
			ticketDetails = null;
		}

		return ticketDetails;
	}
	/**
	 * Loads SurveyLanguages sorted by LANGUAGE ascending on a cache miss, then stores the result
	 * under "SURVEY_LANGUAGE" for later calls.
	 */
	private DataObject getLangDOFromCache() throws Exception {

		List tableNames = new ArrayList(1);
		tableNames.add("SurveyLanguages");

		DataObject langDO = (DataObject) CacheManager.getCacheRepository().getFromCache("SURVEY_LANGUAGE", tableNames,
				true);

		if (langDO == null) {
			SelectQuery query = new SelectQueryImpl(new Table("SurveyLanguages"));
			query.addSelectColumn(new Column("SurveyLanguages", "LANGUAGEID"));
			query.addSelectColumn(new Column("SurveyLanguages", "LOCALE"));
			query.addSelectColumn(new Column("SurveyLanguages", "LANGUAGE"));
			SortColumn asc = new SortColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"), true);
			query.addSortColumn(asc);
			langDO = DataAccessUtil.getInstance().get(query);

			CacheManager.getCacheRepository().addToCache("SURVEY_LANGUAGE", langDO, tableNames);
		}

		return langDO;
	}

	/**
	 * Returns the raw config string, which may be null or non-numeric.
	 */
	public String getUserCapLimit() throws Exception {
		String limit = GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey");
		return limit;
	}

	/**
	 * A null limit is stored as the text "null". Failures propagate as exceptions, so true is the
	 * only value returned.
	 */
	public boolean updateSurveyUserCap(Integer limit) throws Exception {
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("PeriodicSurveyUserCap", "Survey", String.valueOf(limit));
		return true;
	}

	/**
	 * Returns null when no mapping row exists for the response or when the lookup fails.
	 */
	public Long getWOIdFromResponseId(Long respId) {
		Long woid = null;
		try {
			DataObject woDO = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping",
					new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, 0));
			Row worow = woDO.getRow("SurveyResponseRequestMapping");
			if (worow != null) {
				woid = (Long) worow.get("WORKORDERID");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred", e);
		}
		return woid;
	}

}
