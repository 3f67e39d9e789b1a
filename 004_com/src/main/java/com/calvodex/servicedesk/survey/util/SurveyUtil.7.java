package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());

    private HdServiceDeskUtil sdUtil;

    private SDResourceBundle bnd;

    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;

    /**
     * Type ids 1 to 4 are the numeric type_id values that surveys carry in JSON.
     */
    private enum SurveyTypeEnum {
        INCIDENT(1L),
        SERVICE(2L),
        INCIDENTNSERVICE(3L),
        PERIODIC(4L);

        private Long idVal;

        SurveyTypeEnum(Long id) {
            this.idVal = id;
        }

        public Long getTypeId() {
            return this.idVal;
        }
    }

    /**
     * Returns every user group as {id, text}, sorted by name ascending. No groups gives an empty
     * array.
     */
    public JSONArray getUserGroupList() throws Exception {
        JSONArray ugArr = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroups"));
        sq.addSelectColumn(Column.getColumn("UserGroups", "ID"));
        sq.addSelectColumn(Column.getColumn("UserGroups", "NAME"));
        SortColumn asc = new SortColumn(Column.getColumn("UserGroups", "NAME"), true);
        sq.addSortColumn(asc);
        DataObject ugDo = DataAccessUtil.getInstance().get(sq);
        Iterator itr = ugDo.getRows("UserGroups");
        while (itr.hasNext()) {
            Row ugRow = (Row) itr.next();
            JSONObject ugObj = new JSONObject();
            ugObj.put("id", (Long) ugRow.get("ID"));
            ugObj.put("text", (String) ugRow.get("NAME"));
            ugArr.put(ugObj);
        }
        return ugArr;
    }

    /**
     * Criteria ids run from 1 to 16, and each entry is {"criteria": i, "values": ...}. Adding a
     * criterion needs a higher bound here and a matching case in getCriteriaValues.
     */
    public JSONArray getAllCriteriaValues() throws Exception {
        JSONArray critValuesArray = new JSONArray();

        for (int i = 1; i <= 16; i++) {
            JSONObject thisCriteria = new JSONObject();
            thisCriteria.put("criteria", i);
            if (i == 1) {
                // no values are listed for this criteria
                critValuesArray.put(thisCriteria);
            } else if (i == 15) {
                //this is template ids
                JSONArray templateValues = new JSONArray();
                // For criterion 15, values is a two-element array: index 0 holds incident
                // templates and index 1 holds service templates.
                templateValues.put(SurveyUtil.getInstance().getCriteriaValues(i, 1)); //incident templates
                templateValues.put(SurveyUtil.getInstance().getCriteriaValues(i, 2)); //service templates
                thisCriteria.put("values", templateValues);
                critValuesArray.put(thisCriteria);
            } else {
                // -1 is passed because only case 15 reads the group id.
                thisCriteria.put("values", SurveyUtil.getInstance().getCriteriaValues(i, -1));
                critValuesArray.put(thisCriteria);
            }
        }
        return critValuesArray;
    }

    /**
     * The id selects a lookup table, and the result is an array of {VALUE, TITLE}. An id with no
     * case, such as 1, leaves tablename null, so an empty array is returned. surveyGroupID is read
     * only by case 15.
     */
    public JSONArray getCriteriaValues(int id, int surveyGroupID) throws Exception {
        JSONArray critArr = new JSONArray();
        String tablename = null;
        String valueColumn = null;
        String titleColumn = null;
        Table table = null;
        Criteria criteria = null;
        Boolean siteRequired = false;
        Boolean subcatRequired = false;
        String siteColumn = null;
        String subCatColumn = null;
        switch (id) {
            case 2:
                tablename = "DepartmentDefinition";
                valueColumn = "DEPTID";
                titleColumn = "DEPTNAME";
                criteria = new Criteria(new Column(tablename, "ISDELETED"), Boolean.FALSE, 0);
                table = new Table(tablename);
                siteRequired = true;
                siteColumn = "SITEID";
                break;
            case 3:
                tablename = "PriorityDefinition";
                valueColumn = "PRIORITYID";
                titleColumn = "PRIORITYNAME";
                table = new Table(tablename);
                break;
            case 4:
                tablename = "CategoryDefinition";
                valueColumn = "CATEGORYID";
                titleColumn = "CATEGORYNAME";
                table = new Table(tablename);
                break;
            case 5:
                tablename = "LevelDefinition";
                valueColumn = "LEVELID";
                titleColumn = "LEVELNAME";
                table = new Table(tablename);
                break;
            case 6:
                tablename = "SDOrganization";
                valueColumn = "ORG_ID";
                titleColumn = "NAME";
                criteria = new Criteria(new Column(tablename, valueColumn), Integer.valueOf(1), 5);
                table = new Table(tablename);
                break;
            case 7:
                tablename = "UrgencyDefinition";
                valueColumn = "URGENCYID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 8:
                tablename = "ImpactDefinition";
                valueColumn = "IMPACTID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 9:
                tablename = "RequestTypeDefinition";
                valueColumn = "REQUESTTYPEID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 10:
                // This criterion offers a single option, value "1" with the localised yes text;
                // there is no "no" entry. tablename stays null, so no query runs and this array is
                // returned as is.
                JSONObject trueObj = new JSONObject();
                trueObj.put("VALUE", "1");
                trueObj.put("TITLE", bnd.getString("sdp.admin.settings.yes"));
                critArr.put(trueObj);
                break;
            case 11:
                tablename = "QueueDefinition";
                valueColumn = "QUEUEID";
                titleColumn = "QUEUENAME";
                table = new Table(tablename);
                siteRequired = true;
                siteColumn = "SITEID";
                break;
            case 12:
                //subcategory
                tablename = "SubCategoryDefinition";
                valueColumn = "SUBCATEGORYID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 13:
                //item
                tablename = "ItemDefinition";
                valueColumn = "ITEMID";
                titleColumn = "NAME";
                table = new Table(tablename);
                subcatRequired = true;
                subCatColumn = "SUBCATEGORYID";
                break;
            case 14: //service
                tablename = "ServiceDefinition";
                valueColumn = "SERVICEID";
                titleColumn = "NAME";
                table = new Table(tablename);
                break;
            case 15: //template
                tablename = "RequestTemplate_List";
                valueColumn = "TEMPLATEID";
                titleColumn = "TEMPLATENAME";
                table = new Table(tablename);
                // Group 1 lists non-catalog templates and group 2 lists catalog templates. Any
                // other value leaves criteria null, so every template is listed.
                if (surveyGroupID == 1) {
                    criteria = new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0);
                } else if (surveyGroupID == 2) {
                    criteria = new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), 0);
                }
                break;
            // Mode values come straight from the mode map and are returned early, skipping the
            // table query. Their order follows the map's key iteration.
            case 16:
                Map hash = WorkOrderUtil.getInstance().modeDefinition();
                Iterator i = hash.keySet().iterator();
                while (i.hasNext()) {
                    Object value = i.next();
                    Object title = hash.get(value);
                    JSONObject critObj = new JSONObject();
                    critObj.put("VALUE", value);
                    critObj.put("TITLE", title);
                    critArr.put(critObj);
                }
                return critArr;
        }

        if (tablename != null && !tablename.isEmpty()) {
            SelectQueryImpl sq = new SelectQueryImpl(table);
            // All columns are selected because the site or subcategory column is read below,
            // alongside the value and title columns.
            sq.addSelectColumn(Column.getColumn(tablename, "*"));
            sq.setCriteria(criteria);
            DataObject critDO = ResourcesUtil.getInstance().get(sq);
            Iterator itr = critDO.getRows(tablename);
            while (itr.hasNext()) {
                Row critRow = (Row) itr.next();
                JSONObject critObj = new JSONObject();
                critObj.put("VALUE", critRow.get(valueColumn));
                // Site-scoped rows (departments and queues) get the site name appended, for
                // example "Sales (Site A)". A row without a site keeps its bare title.
                if (siteRequired) {
                    Long siteID = (Long) critRow.get(siteColumn);
                    if (siteID != null) {
                        critObj.put("TITLE", String.valueOf(critRow.get(titleColumn)) + " (" + sdUtil.getSiteName(siteID) + ")");
                    } else {
                        critObj.put("TITLE", critRow.get(titleColumn));
                    }
                } else if (subcatRequired) {
                    // Items get their subcategory name appended. The localised "not assigned" text
                    // is passed to the name lookup along with the id.
                    Long scID = (Long) critRow.get(subCatColumn);
                    if (scID != null) {
                        String unassigned = bnd.getString("sdp.common.notassigned");
                        critObj.put("TITLE", String.valueOf(critRow.get(titleColumn)) + " (" + SDUtil.getSubCategoryName(scID, unassigned) + ")");
                    } else {
                        critObj.put("TITLE", critRow.get(titleColumn));
                    }
                } else {
                    critObj.put("TITLE", critRow.get(titleColumn));
                }
                critArr.put(critObj);
            }
        }
        logger.log(Level.FINE, "critArr is {0}", critArr);
        return critArr;
    }

    /**
     * These criteria codes are separate from the getCriteriaValues ids; priorities are "9" here
     * but 3 there. criteria must not be null. siteName is used only for "54". An unknown code
     * returns an empty array.
     */
    public JSONArray getGlobalCriteriaValue(String criteria, String siteName) throws Exception {
        Map hash = new Hashtable();
        JSONArray Values = new JSONArray();

        if (criteria.equals("9")) {
            hash = WorkOrderUtil.getInstance().priorityDefinition();
        } else if (criteria.equals("11")) {
            hash = WorkOrderUtil.getInstance().levelDefinition();
        } else if (criteria.equals("12")) {
            hash = WorkOrderUtil.getInstance().modeDefinition();
        } else if (criteria.equals("54")) {
            hash = sdUtil.getAllMatchingSites(true, 25, siteName);
        } else if (criteria.equals("7")) {//global criteria value for department, fetched page by page from the department API
            // Departments are fetched 100 rows per page with a 1-based start_index, so pages start
            // at 1, 101, 201 and so on. The same list_info is reused, and only start_index changes
            // on each pass.
            JSONObject inputData = new JSONObject();
            JSONObject list_info = new JSONObject();
            list_info.put("row_count", 100);
            list_info.put("fields_required", new JSONArray().put("id").put("site").put("name"));
            boolean hasMoreRows = true;
            int startIndex = 1;
            while (hasMoreRows) {
                list_info.put("start_index", startIndex);
                inputData.put("list_info", list_info);
                APIRequest departmentGet = DepartmentApiUtil.getInstance().invokeDepartmentAPICall(inputData, ServiceDeskUtil.getInstance().getUserId());
                // optBoolean gives false when has_more_rows is absent, which ends the loop after
                // the current page.
                hasMoreRows = departmentGet.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
                JSONArray departmentArray = departmentGet.er.getResultJSON(EntityOperation.GET).optJSONArray(departmentGet.entity.getPluralName());
                // The rows of the current page are still added below even when this is the last
                // page, because the loop condition is tested only on the next pass.
                if (hasMoreRows) {
                    startIndex = startIndex + 100;
                }
                for (int iter = 0; iter < departmentArray.length(); iter++) {
                    JSONObject departmentObj = (JSONObject) departmentArray.get(iter);
                    // A department with no site key, or with a JSON null site, keeps its plain
                    // name.
                    if (departmentObj.has("site") && !departmentObj.isNull("site")) {
                        JSONObject siteObj = (JSONObject) departmentObj.get("site");
                        hash.put(departmentObj.get("id"), String.valueOf(departmentObj.get("name")) + " (" + sdUtil.getSiteName(siteObj.getLong("id")) + ")");
                    } else {
                        hash.put(departmentObj.get("id"), departmentObj.get("name"));
                    }
                }
            }
        } else if (criteria.equals("57")) {
            hash.put("true", bnd.getString("sdp.admin.settings.yes"));
        }
        // Output order follows the map's key iteration, not any sort. A Hashtable gives no fixed
        // order.
        Iterator i = hash.keySet().iterator();
        while (i.hasNext()) {
            Object id = i.next();
            Object value = hash.get(id);
            JSONObject Val = new JSONObject();
            Val.put("id", id);
            Val.put("text", value);
            Values.put(Val);
        }
        return Values;
    }

    public JSONArray getAllQueue() throws Exception {
        DataObject queueDO = QueueUtil.getInstance().getAllQueuesDO(Long.valueOf(-1L));
        JSONArray queueArr = new JSONArray();
        Iterator itr = queueDO.getRows("QueueDefinition");
        while (itr.hasNext()) {
            Row quRow = (Row) itr.next();
            JSONObject quObj = new JSONObject();
            Long queueID = (Long) quRow.get("QUEUEID");
            Long siteID = (Long) quRow.get("SITEID");
            quObj.put("id", queueID);
            String siteName = sdUtil.getSiteName(siteID);
            if (siteName != null) {
                // Unlike getCriteriaValues, no space is put before the bracket, giving
                // "Queue(Site)". A null site name leaves the queue name bare.
                quObj.put("name", (String) quRow.get("QUEUENAME") + "(" + siteName + ")");
            } else {
                quObj.put("name", (String) quRow.get("QUEUENAME"));
            }
            queueArr.put(quObj);
        }
        return queueArr;
    }

    //To check the survey validation
    public void validSurveyObject(JSONObject oldSurveyObj, JSONObject surveyObj) throws Exception {

        if (surveyObj.has("survey_name")) {
            if (surveyObj.optString("survey_name").isEmpty()) {
                throw new SDPAPIException("sdp.admin.survey.alert.name", 4001);
            }

            //To check uniqueness of survey name
            if (surveyObj.optString("survey_name") != null && oldSurveyObj == null) {
                SelectQuery surveyMainSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Main"));
                surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
                Criteria surveyCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYNAME"), surveyObj.optString("survey_name"), 0);
                surveyMainSelectQuery.setCriteria(surveyCriteria);
                DataObject surveyDO = DataAccessUtil.getInstance().get(surveyMainSelectQuery);
                if (surveyDO != null && surveyDO.size("Survey_Main") > 0) {
                    throw new SDPAPIException("sdp.admin.survey.unique.name.check", 4001);
                }
            }
        }
        if (surveyObj.has("survey_question")) {
            JSONArray questionsArray = surveyObj.optJSONArray("survey_question");
            if (questionsArray == null || questionsArray.length() == 0) {
                throw new SDPAPIException("sdp.admin.survey.alert.addquestion", 4001);
            } else {
                int noOfQuestions = questionsArray.length();
                for (int i = 0; i < noOfQuestions; i++) {
                    // Every question must carry ques_text; getString throws a JSONException for a
                    // missing key instead of the survey alert.
                    if ((questionsArray.getJSONObject(i)).getString("ques_text").contentEquals("")) {
                        throw new SDPAPIException("sdp.admin.survey.alert.emptyquestion", 4001);
                    }
                }
            }
        } else if (oldSurveyObj == null) {
            throw new SDPAPIException("sdp.admin.survey.alert.addquestion", 4001);
        }

        Long type_id = null;
        if (surveyObj.has("type_id")) {
            type_id = surveyObj.optLong("type_id");
            // A type_id with no map entry gives null, which fails the check below.
            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(type_id);
            if (typeEnum != SurveyTypeEnum.INCIDENT && typeEnum != SurveyTypeEnum.SERVICE && typeEnum != SurveyTypeEnum.INCIDENTNSERVICE && typeEnum != SurveyTypeEnum.PERIODIC) {
                throw new SDPAPIException("sdp.admin.survey.alert.validtype", 4001);
            }
            if (typeEnum == SurveyTypeEnum.INCIDENT || typeEnum == SurveyTypeEnum.SERVICE || typeEnum == SurveyTypeEnum.INCIDENTNSERVICE) {
                if (surveyObj.has("survey_mode")) {
                    int mode = surveyObj.optInt("survey_mode");
                    // Modes 0 to 5 inclusive are accepted.
                    if ((mode < 0) || (mode > 5)) {
                        throw new SDPAPIException("sdp.admin.survey.alert.validmode", 4001);
                    }
                }
                if (surveyObj.has("submission_type")) {
                    long submissionType = surveyObj.getLong("submission_type");
                    // Incident and service surveys accept only submission_type 1.
                    if (submissionType != 1) {
                        throw new SDPAPIException(4001, "submission_type");
                    }
                }
            } else if (typeEnum == SurveyTypeEnum.PERIODIC) {
                if (surveyObj.has("criteria_general")) {
                    JSONArray critArr = surveyObj.optJSONArray("criteria_general");
                    int limitUG = getUserGroupLimit();
                    // An empty user-group list is allowed and only logged. More groups than
                    // getUserGroupLimit() allows is rejected.
                    if (critArr.length() == 0) {
                        logger.info("No UG selected");
                    } else if (critArr.length() > limitUG) { //UG-limit
                        throw new SDPAPIException("sdp.admin.survey.alert.moreug", 4001);
                    }
                }
                if (surveyObj.has("loop_interval")) {
                    // A loop_interval of -1 skips both the zero check and the date check. Zero is
                    // rejected, but other values, including other negatives, pass.
                    if(surveyObj.getLong("loop_interval") != -1L){
                        Long loopInterval = surveyObj.getLong("loop_interval");
                        if (loopInterval == 0) {
                            throw new SDPAPIException("sdp.admin.survey.alert.loop.nozero", 4001);
                        }
                        Long startDateLong = null;
                        if (surveyObj.has("start_time")) {
                            startDateLong = surveyObj.optLong("start_time");
                        }
                        Long endDateLong = null;
                        if (surveyObj.has("end_time")) {
                            endDateLong = surveyObj.optLong("end_time");
                        }
                        // Dates are compared only when both are present. Equal start and end times
                        // are rejected.
                        if(startDateLong!=null && endDateLong!=null){
                            if (startDateLong >= endDateLong) {
                                throw new SDPAPIException("sdp.admin.survey.alert.enddategreater", 4001);
                            }
                        }
                        
                    }
                }
                // For periodic surveys, a reminder_configuration that is present and not null is
                // allowed only with submission_type 1. Type 2 and any other type produce the same
                // message with different option text.
                if(surveyObj.has("submission_type")){
                    long submissionType = surveyObj.getLong("submission_type");
                    if(submissionType != 1L){
                        if(surveyObj.has("reminder_configuration") && !surveyObj.isNull("reminder_configuration")){
                            if(submissionType==2L){
                                throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.anonymous.alert", new Object[]{SDPAPIUtil.getI18NString("survey.allowedanonymous.option")}), 4001);
                            }else{
                                throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.anonymous.alert", new Object[]{SDPAPIUtil.getI18NString("survey.onlyanonymous.option")}), 4001);
                            }
                        }
                    }
                }
            }
            // This status check sits inside the type_id block, so it runs only when type_id is
            // sent. Status 1 or 2 is refused unless outgoing mail is configured.
            if (surveyObj.has("status_id")) {
                Long status_id = surveyObj.getLong("status_id");
                if (status_id == 1 || status_id == 2) {
                    if (!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                        throw new SDPAPIException("sdp.common.mail.serverErr", 4001);
                    }
                }
            }
        }
    }

    /**
     * Template names are checked against Survey_Templates on every call, since there is no update
     * path. Only the name, questions and type are validated; no type-specific rules apply.
     */
    public void validateSurveyTemplateObject(JSONObject surveyObj) throws Exception{
        if (surveyObj.has("survey_name")) {
            if (surveyObj.optString("survey_name").isEmpty()) {
                throw new SDPAPIException("sdp.admin.survey.alert.name", 4001);
            }
            //To check uniqueness of template name
            if (surveyObj.optString("survey_name") != null) {
                SelectQuery surveyTemplateSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Templates"));
                surveyTemplateSelectQuery.addSelectColumn(Column.getColumn("Survey_Templates", "TEMPLATEID"));
                Criteria templateCriteria = new Criteria(Column.getColumn("Survey_Templates", "NAME"), surveyObj.optString("survey_name"), 0);
                surveyTemplateSelectQuery.setCriteria(templateCriteria);
                DataObject templateDO = DataAccessUtil.getInstance().get(surveyTemplateSelectQuery);
                if (templateDO != null && templateDO.size("Survey_Templates") > 0) {
                    throw new SDPAPIException("sdp.admin.survey.template.exists", 4001);
                }
            }
        }
        if (surveyObj.has("survey_question")) {
            JSONArray questionsArray = surveyObj.optJSONArray("survey_question");
            if (questionsArray == null || questionsArray.length() == 0) {
                throw new SDPAPIException("sdp.admin.survey.alert.addquestion", 4001);
            } else {
                int noOfQuestions = questionsArray.length();
                for (int i = 0; i < noOfQuestions; i++) {
                    if ((questionsArray.getJSONObject(i)).getString("ques_text").contentEquals("")) {
                        throw new SDPAPIException("sdp.admin.survey.alert.emptyquestion", 4001);
                    }
                }
            }
        }

        Long type_id = null;
        if (surveyObj.has("type_id")) {
            type_id = surveyObj.optLong("type_id");
            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(type_id);
            if (typeEnum != SurveyTypeEnum.INCIDENT && typeEnum != SurveyTypeEnum.SERVICE && typeEnum != SurveyTypeEnum.INCIDENTNSERVICE && typeEnum != SurveyTypeEnum.PERIODIC) {
                throw new SDPAPIException("sdp.admin.survey.alert.validtype", 4001);
            }
        }
    }

    //to check translation validation
    public void vaildTranslationObject(JSONObject transObj) throws Exception {

        if (transObj.has("survey")) {
            JSONObject surveyJSON = transObj.getJSONObject("survey");
            Long surveyId = surveyJSON.getLong("survey_id");
            if (surveyId == 0 || surveyId == null) {
                throw new SDPAPIException("sdp.admin.survey.alert.validsurvey", 4001);
            }
        }

        if (transObj.has("language_id")) {
            Long language_id = transObj.optLong("language_id");
            if (language_id == 0 || language_id == null) {
                throw new SDPAPIException("sdp.admin.survey.language.selectlanguage", 4001);
            }
        }

        if (transObj.has("survey_question_i18n")) {
            // An empty translation array passes; only a missing array or one that is not an array
            // is rejected.
            JSONArray questionsArray = transObj.optJSONArray("survey_question_i18n");
            if (questionsArray == null) {
                throw new SDPAPIException("sdp.admin.survey.alert.addquestion", 4001);
            } else {
                for (int i = 0; i < questionsArray.length(); i++) {
                    // optString gives "" for a missing ques_text, so a missing text is reported as
                    // an empty one.
                    String question_text = questionsArray.getJSONObject(i).optString("ques_text");
                    if (question_text == null || question_text.contentEquals("")) {
                        throw new SDPAPIException("sdp.admin.survey.questions.mandatory", 4001);
                    }
                }
            }
        }
    }

    //To get failure message
    public String showFailureMsg(Long surveyTypeId, Long langID) throws Exception {
        Row mailRow = null;
        mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
        String failMsg = (String) mailRow.get("FAILUREMESSAGE");
        return failMsg;
    }

    //To display the success and thank-you message
    public String showSuccessMsg(Long surveyTypeId, Long langID) throws Exception {
        Row mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
        // The success and thank-you texts from the same translation row are joined with one space.
        String successMsg = (String) mailRow.get("SUCCESSMESSAGE") + " " + (String) mailRow.get("THANKSMESSAGE");
        return successMsg;
    }
}
