/*
 * Adapts the generic admin entity handling to surveys, so that each stored survey row carries an
 * id returned by SurveyUtil's query builders, plus the matching start and end times. Create and
 * edit requests take the row built by AdminEntityHandler and derive QUERYID, STARTTIME and ENDTIME
 * from the survey's type: types 1 to 3 use a list of criteria, and type 4 uses user groups and a
 * time window. Eight named convenience operations are answered here, including start, stop,
 * delete, reorder, reports and sending a ticket survey; every other operation is passed to the
 * parent. List output is reordered by the stored survey order, and history diffs have their raw
 * codes replaced by readable labels.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyMainHandler extends AdminEntityHandler{
    
    private static Logger logger = Logger.getLogger(SurveyMainHandler.class.getName());
    
    /**
     * Hands the entity to the AdminEntityHandler constructor; this subclass keeps no state of its
     * own beyond the shared logger.
     */
    public SurveyMainHandler(Entity entity) {
        super(entity);
    }

    /**
     * Supplies the value used as the record's primary label, for example in history. Only the
     * survey_main entity, matched case-insensitively, yields a value. Any other entity gets null.
     */
    @Override
    protected String getPrimaryFieldValue(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        if(entityObject.getName().equalsIgnoreCase("survey_main")) {
            Field field = EntityFields.getFieldByName(entityObject, "survey_name");
            // The field's table and column come from the entity definition rather than being
            // hard-coded, so the lookup follows a renamed column. getRow returns the first row of
            // that table in the data object.
            Row newRow = dataObject.getRow(field.getTableName());
            return (String) newRow.get(field.getColumnName());
        }
        return null;
    }

    /**
     * Builds the data object for a create request. The parent first maps the input fields to rows,
     * and then the Survey_Main row is given a freshly built query id and, depending on type_id, a
     * start and end time. type_id is read with getLong, so a request without it fails with a
     * JSONException before anything is stored.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        logger.log(Level.INFO, "convertToDO starts");
        DataObject superDO = super.convertToDO(apiRequest);
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        JSONObject surveyMain = inputJSON.getJSONObject("survey_main");
        Long queryId = null;
        JSONArray criteriaArray = new JSONArray();
        // The type is read from the request body, because nothing is stored yet on create.
        // updateDOForEdit reads the type from the stored record instead.
        Long typeId = surveyMain.getLong("type_id");
        Row surveyMainRow = superDO.getRow("Survey_Main");
        // Types 1, 2 and 3 share the criteria-based ticket query. Type 4 takes the user-group
        // branch, and any other type leaves the row exactly as the parent built it.
        if(typeId.longValue() == 1 || typeId.longValue() == 2 || typeId.longValue() == 3) {
            // When criteria is absent or null, criteriaArray stays the empty array created above,
            // and an empty criteria list is still passed to createTicketSelectQuery.
            if(surveyMain.has("criteria") && !surveyMain.isNull("criteria")){
                criteriaArray = surveyMain.getJSONArray("criteria");
                for (int iter = 0; iter < criteriaArray.length(); iter++) {
                    // Each criterion must carry a values array. Its entries arrive as strings, and
                    // any entry that parses as a JSON object is stored as that object. For
                    // example, the entries "{\"id\":5}" and "Open" become {"id":5} and "Open".
                    JSONArray valuesArray = criteriaArray.getJSONObject(iter).getJSONArray("values");
                    JSONArray valueJSONArray = new JSONArray();
                    for(int innerIter = 0; innerIter < valuesArray.length(); innerIter++){
                        String jsonString = valuesArray.getString(innerIter);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            valueJSONArray.put(jsonObject);
                        } catch (JSONException ex) {
                            valueJSONArray.put(jsonString);
                        }
                    }
                    JSONObject critJSONObj = criteriaArray.getJSONObject(iter);
                    critJSONObj.put("values", valueJSONArray);
                    // critJSONObj is the same object taken from criteriaArray, so putting it back
                    // at iter just keeps the array in step with the rewritten values.
                    criteriaArray.put(iter, critJSONObj);
                }
            }
            // On create, the second argument is 0 and no existing query id is passed.
            // updateDOForEdit calls the same builder with 1 and the stored id.
            queryId = SurveyUtil.getInstance().createTicketSelectQuery(criteriaArray, 0, null);// no i18n
            surveyMainRow.set("QUERYID", queryId);
            Long statusId = surveyMain.getLong("status_id");
            // A survey created with status_id 1 gets the current time as its start time. Any other
            // status leaves STARTTIME as the parent built it.
            if(statusId != null && statusId == 1) {
                surveyMainRow.set("STARTTIME", System.currentTimeMillis());
            }
        } else if (typeId.longValue() == 4) {
            long[] ugArr = new long[0];
            // Without criteria_general, an empty group array is passed to
            // createPeriodicSelectQuery.
            if(surveyMain.has("criteria_general") && !surveyMain.isNull("criteria_general")) {
                criteriaArray = surveyMain.getJSONArray("criteria_general");
                int size = criteriaArray.length();
                ugArr = new long[size];
                for (int i=0;i<criteriaArray.length();i++) {
                    // optLong yields 0 for an entry without user_group, so such an entry adds a 0
                    // to the group array instead of being skipped.
                    ugArr[i] = criteriaArray.getJSONObject(i).optLong("user_group");
                }
            }
            
            queryId = SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr, 0, null); // no i18n
            surveyMainRow.set("QUERYID", queryId); // no i18n
            
            Long startTime = null;
            Long endTime = null;
            // A missing or null start_time or end_time leaves the local as null, and that null is
            // written below, clearing any value the parent set.
            if(surveyMain.has("start_time") && !surveyMain.isNull("start_time")){
                startTime = surveyMain.optLong("start_time");
            }
            if(surveyMain.has("end_time") && !surveyMain.isNull("end_time")){
                endTime = surveyMain.optLong("end_time");
            }
            surveyMainRow.set("STARTTIME", startTime); // no i18n
            surveyMainRow.set("ENDTIME", endTime);   // no i18n
        }
        // Writes the modified row back into the data object, so the parent's save sees QUERYID and
        // the time columns.
        if(surveyMainRow != null) {
            superDO.updateRow(surveyMainRow);
        }
        return superDO;
    }
    /**
     * Adjusts the edited data object after the parent has applied the request. The stored survey,
     * not the request, decides the type and the current status. The query is rebuilt only when the
     * stored record already has a query_id.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
        logger.log(Level.INFO, "updateDOForEdit starts");
        super.updateDOForEdit(apiRequest, dObj);
        // Reassigns the local reference to the result of fillGeneratedValues, so the row read next
        // comes from the object with generated values filled in.
        dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);
        Row surveyMainRow = dObj.getRow("Survey_Main");
        Long queryId = null;
        // Loads the saved survey through the GET API for apiRequest.entityId. This gives query_id,
        // type_id and status_id as they were before this edit.
        APIRequest getSurveyMain = SDPAPIUtil.invokeGetAPI("survey_main", apiRequest.entityId, null, null, false, false, false, null); // no i18n
        JSONObject surveyMainJSON = (JSONObject)getSurveyMain.er.getData();
        if(surveyMainJSON.has("query_id") && !surveyMainJSON.isNull("query_id")){
        queryId = surveyMainJSON.getLong("query_id");
        }
        // type_id and status_id come from the stored JSON, so changing type_id in the request does
        // not switch which branch below runs.
        Long typeId = surveyMainJSON.getLong("type_id");
        Long statusId = surveyMainJSON.getLong("status_id");
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        JSONObject surveyMain = inputJSON.getJSONObject("survey_main");
        // When no query id is stored, the whole rebuild is skipped, and only the row as the parent
        // left it is written back.
        if(queryId != null) {
            JSONArray criteriaArray = null;
            // For ticket-based types, the query is rebuilt only when the request sends criteria.
            // Without criteria, queryId keeps the stored value.
            if(typeId.longValue() == 1 || typeId.longValue() == 2 || typeId.longValue() == 3) {
                // The criteria values are normalised exactly as in convertToDO: each string that
                // parses as a JSON object is replaced by that object, and other strings are kept
                // as they are.
                if(surveyMain.has("criteria") && !surveyMain.isNull("criteria")){
                    criteriaArray = surveyMain.getJSONArray("criteria");
                    for (int iter = 0; iter < criteriaArray.length(); iter++) {
                        JSONArray valuesArray = criteriaArray.getJSONObject(iter).getJSONArray("values");
                        JSONArray valueJSONArray = new JSONArray();
                        for(int innerIter = 0; innerIter < valuesArray.length(); innerIter++){
                            String jsonString = valuesArray.getString(innerIter);
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                valueJSONArray.put(jsonObject);
                            } catch (JSONException ex) {
                                valueJSONArray.put(jsonString);
                            }
                        }
                        JSONObject critJSONObj = criteriaArray.getJSONObject(iter);
                        critJSONObj.put("values", valueJSONArray);// no i18n
                        criteriaArray.put(iter, critJSONObj);
                    }
                    // A status change resets STARTTIME to now. The check sits inside the criteria
                    // branch, so a status change sent without criteria does not touch the start
                    // time. The stored Long is unboxed for the comparison, so the values are
                    // compared as numbers.
                    if(surveyMain.has("status_id") && !surveyMain.isNull("status_id")) {
                        if(statusId != surveyMain.getLong("status_id")) {
                        surveyMainRow.set("STARTTIME", System.currentTimeMillis()); // no i18n
                        }
                    }
                    // Mode 1 with the stored id is passed here, whereas create passes 0 and null.
                    // The returned id is written to QUERYID below.
                    queryId = SurveyUtil.getInstance().createTicketSelectQuery(criteriaArray, 1, queryId); // no i18n
                }
            } else if (typeId.longValue() == 4) {
                // Groups are collected as in convertToDO, and the periodic query is rebuilt only
                // when criteria_general is sent.
                if(surveyMain.has("criteria_general") && !surveyMain.isNull("criteria_general")){
                    criteriaArray = surveyMain.getJSONArray("criteria_general");
                    int size = criteriaArray.length();
                    long[] ugArr = new long[size];
                    for (int i=0;i<criteriaArray.length();i++) {
                        ugArr[i] = criteriaArray.getJSONObject(i).optLong("user_group"); 
                    }
                    queryId = SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr,1,queryId); // no i18n
                }
                Long startTime = null;
                Long endTime = null;
                // Times change only when loop_interval is present in the request. A loop_interval
                // of -1 zeroes both times. Any other value copies start_time and end_time only
                // when they are present and non-null, so an absent key keeps the column's current
                // value.
                if(surveyMain.has("loop_interval")) {
                    // getInt throws a JSONException when loop_interval is present but null or not
                    // numeric.
                    if(surveyMain.getInt("loop_interval") == -1) {
                        surveyMainRow.set("STARTTIME",0); // no i18n
                        surveyMainRow.set("ENDTIME",0);   // no i18n
                    } else {
                        if(surveyMain.has("start_time") && !surveyMain.isNull("start_time")){
                            startTime = surveyMain.optLong("start_time");
                            surveyMainRow.set("STARTTIME", startTime);  // no i18n
                        }
                        if(surveyMain.has("end_time") && !surveyMain.isNull("end_time")){
                            endTime = surveyMain.optLong("end_time");
                            surveyMainRow.set("ENDTIME", endTime);  // no i18n
                        }
                    }
                }
            }
            // Written whenever a stored query id exists. The value is the rebuilt id when a
            // builder ran, and otherwise the id read from the stored record.
            surveyMainRow.set("QUERYID", queryId);  // no i18n
        }        
        // The row is written back on every edit, even when no survey column was changed here.
        dObj.updateRow(surveyMainRow);
        
    }
    
    /**
     * Answers the eight survey convenience operations and passes any other operation name to
     * AdminEntityHandler. Each handled operation adds its messages, and possibly data, to one
     * EntityOrRelationshipResponse, which is returned as the APIResult whether the operation
     * succeeds or throws.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        logger.log(Level.INFO, "handleoperation in SurveyMainHandler");
        // Holds the operation names accepted here. Names are matched exactly, because contains
        // uses equals.
        ArrayList convenienceOpList = new ArrayList();
        convenienceOpList.add("initiate_survey"); // no i18n
        convenienceOpList.add("stop_survey"); // no i18n
        convenienceOpList.add("delete_survey"); // no i18n
        convenienceOpList.add("reorder_survey"); // no i18n
        convenienceOpList.add("get_report_chart"); // no i18n
        convenienceOpList.add("get_response_list"); // no i18n
        convenienceOpList.add("send_survey_for_request"); // no i18n
        convenienceOpList.add("update_user_capacity"); // no i18n
        EntityMessages entityMessage = new EntityMessages();
        String convenienceOperationName = apiRequest.convenienceOperationName;
        String errorMsgKey = "sdp.api.internalerror"; // no i18n
        APIResult result = null;
        // For these operations the entity id in the request is the survey id that SurveyUtil acts
        // on.
        Long moduleID = apiRequest.entityId;
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        if (convenienceOpList.contains(convenienceOperationName)) {
            EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(
                    apiRequest.getEntityOrRelationshipName());
            try {
                // The reminder schedule id is looked up before dispatch for every operation. Only
                // initiate_survey and stop_survey use it, to resume or suspend the schedule.
                Long reminderId = SurveyUtil.getInstance().getReminderScheduleId(moduleID);
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("Survey_Main"); // no i18n
                if("initiate_survey".equals(convenienceOperationName)) { // no i18n
                    // Starting needs outgoing mail configured. Without it, the survey is not
                    // started, the reminder schedule is untouched, and only a failure message is
                    // returned.
                    if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                        SurveyUtil.getInstance().startSurvey(moduleID);
                        if(reminderId != null) {
                            ReminderConfigurationUtil.getInstance().updateScheduleStatus(reminderId, "resume"); // no i18n
                        }
                        entityMessage.addLocalizedSuccessMessage("sdp.admin.survey.started");    
                    } else {
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.serverErr");
                    }
                } else if("stop_survey".equals(convenienceOperationName)) { // no i18n
                    // Stopping has the same mail check as starting. On success, the reminder
                    // schedule is suspended rather than removed.
                    if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                        SurveyUtil.getInstance().stopSurvey(moduleID);
                        if(reminderId != null) {
                            ReminderConfigurationUtil.getInstance().updateScheduleStatus(reminderId, "suspend"); // no i18n
                        }
                        entityMessage.addLocalizedSuccessMessage("sdp.admin.survey.stopped");    
                    } else {
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.serverErr");
                    }
                } else if("delete_survey".equals(convenienceOperationName)) { // no i18n
                    // Deletion has no mail check, and it leaves the reminder schedule status
                    // untouched.
                    SurveyUtil.getInstance().deleteSurvey(moduleID);
                    entityMessage.addLocalizedSuccessMessage("sdp.admin.survey.deleted");
                } else if("reorder_survey".equals(convenienceOperationName)) { // no i18n
                    // survey_order is an array of survey ids in the desired order. Without it, the
                    // operation returns no message at all.
                    if(inputJSON.has("survey_order")) { // no i18n
                        JSONArray reorderArray = inputJSON.getJSONArray("survey_order");
                        DataObject surveyDO = SurveyUtil.getInstance().getSurveyListDO();
                        // The submitted ids are matched against SURVEYID, while STATUSID and
                        // TYPEID are each compared with 4. The combined criteria filter the full
                        // survey list loaded just above.
                        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), inputJSON.getJSONArray("survey_order").toList().toArray(), 8); // no i18n
                        Criteria statusCrit = new Criteria(new Column("Survey_Main", "STATUSID"), 4, 1);  // no i18n
                        Criteria typeCrit = new Criteria(new Column("Survey_Main", "TYPEID"), 4, 1); // no i18n
                        Criteria reorderCritiria = crit.and(statusCrit).and(typeCrit);
                        // The new order is saved only when the number of matching stored surveys
                        // equals the number of submitted ids. For example, sending three ids of
                        // which only two match gives 2 ≠ 3, so the reorder error is returned and
                        // nothing changes.
                        if(reorderArray.length() == surveyDO.getDataObject("Survey_Main", reorderCritiria).size("Survey_Main")) { // no i18n
                            SurveyUtil.getInstance().updateSurveyOrder(inputJSON.getJSONArray("survey_order"));    
                        } else {
                            entityMessage.addLocalizedMesasge(MessageType.FAILED, "sdp.admin.survey.reorder.error");
                        }
                    }
                } else if("get_report_chart".equals(convenienceOperationName)) {
                    // Without report_config, no data is set, and the response carries only the
                    // empty message list.
                    if(inputJSON.has("report_config")) {
                        JSONObject reportObj = inputJSON.getJSONObject("report_config");
                        Long surveyType = 0L;
                        // A missing survey_type gives 0 through optLong.
                        surveyType = reportObj.optLong("survey_type");
                        JSONArray technicianArr = reportObj.optJSONArray("tech_ids");
                        JSONArray requesterArr = reportObj.optJSONArray("requester_ids");
                        JSONArray sidArr = reportObj.optJSONArray("survey_ids");
                        JSONArray queueArr = reportObj.optJSONArray("group_ids");
                        Long[] surveyIDS = null;
                        Long[] techIDS = null;
                        Long[] requesterIDS = null;
                        Long[] queueIDS = null;
                        // When survey_ids is absent, surveyIDS stays null. When it is an empty
                        // array, the survey ids for surveyType are fetched instead, so an empty
                        // list means every survey of that type.
                        if(sidArr != null) {
                            if(sidArr.length() > 0) {
                                surveyIDS = SurveyUtil.getInstance().getIdsFromJSONArray(sidArr);
                            } else {
                                surveyIDS = SurveyUtil.getInstance().getSurveyIds(surveyType);
                            }
                        }
                        if(technicianArr != null) {
                            techIDS = SurveyUtil.getInstance().getIdsFromJSONArray(technicianArr);
                        }
                        if(requesterArr != null) {
                            requesterIDS = SurveyUtil.getInstance().getIdsFromJSONArray(requesterArr);
                        }
                        if(queueArr != null) {
                            queueIDS = SurveyUtil.getInstance().getIdsFromJSONArray(queueArr);
                        }
                        int high_satisfaction = 0;
                        int low_satisfaction = 0;
                        // Missing levels default to 0 through optInt. Both levels are passed on to
                        // selectResponses as the satisfaction bounds.
                        high_satisfaction = reportObj.optInt("max_level");
                        low_satisfaction = reportObj.optInt("min_level");
                        
                        // Dates arrive as strings and are turned into millisecond values by
                        // SurveyUtil before querying.
                        Long fromDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("start_date"), true);
                        Long toDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("end_date"), true);
                        // One response query is built from all the filters above. The chart data
                        // computed from it becomes the response data.
                        SelectQuery sq = SurveyUtil.getInstance().selectResponses(surveyType, surveyIDS, fromDate, toDate, queueIDS, techIDS, requesterIDS, low_satisfaction, high_satisfaction);
                        response.setData(SurveyUtil.getInstance().getReportChart(sq));
                    }
                } else if("get_response_list".equals(convenienceOperationName)) { //no i18n
                    // Takes the same filters as get_report_chart, plus paging. The matching
                    // responses are returned instead of a chart.
                    if(inputJSON.has("report_config")) {
                        JSONObject reportObj = inputJSON.getJSONObject("report_config");
                        Long surveyType = reportObj.optLong("survey_type");
                        JSONArray technicianArr = reportObj.optJSONArray("tech_ids");
                        JSONArray requesterArr = reportObj.optJSONArray("requester_ids");
                        JSONArray sidArr = reportObj.optJSONArray("survey_ids");
                        JSONArray queueArr = reportObj.optJSONArray("group_ids");
                        Long fromDate = null;
                        Long toDate = null;
                        int limit = 10;
                        int offset = 0;
                        int high_satisfaction = 0;
                        int low_satisfaction = 0;
                        Long[] surveyIDS = null;
                        Long[] techIDS = null;
                        Long[] requesterIDS = null;
                        Long[] queueIDS = null;
                        if(sidArr != null) {
                            if(sidArr.length() > 0) {
                                surveyIDS = SurveyUtil.getInstance().getIdsFromJSONArray(sidArr);
                            } else {
                                surveyIDS = SurveyUtil.getInstance().getSurveyIds(surveyType);
                            }
                        }
                        if(technicianArr != null) {
                            techIDS = SurveyUtil.getInstance().getIdsFromJSONArray(technicianArr);
                        }
                        if(requesterArr != null) {
                            requesterIDS = SurveyUtil.getInstance().getIdsFromJSONArray(requesterArr);
                        }
                        if(queueArr != null) {
                            queueIDS = SurveyUtil.getInstance().getIdsFromJSONArray(queueArr);
                        }
                        fromDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("start_date"), true);
                        toDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("end_date"), true);
                        // optInt returns 0 for a missing key, so these assignments replace the
                        // initial limit and offset whenever report_config is present.
                        limit = reportObj.optInt("limit");
                        offset = reportObj.optInt("offset");
                        high_satisfaction = reportObj.optInt("max_level");
                        low_satisfaction = reportObj.optInt("min_level");
                        
                        SelectQuery sq = SurveyUtil.getInstance().selectResponses(surveyType, surveyIDS, fromDate, toDate, queueIDS, techIDS, requesterIDS, low_satisfaction, high_satisfaction);
                        // The response query built from the filters is paged by limit and offset
                        // in getSurveyResponses.
                        response.setData(SurveyUtil.getInstance().getSurveyResponses(sq, limit, offset));
                    }
                } else if("send_survey_for_request".equals(convenienceOperationName)) { // no i18n
                    // send_survey must hold ticket_id and requester_id. getLong throws when either
                    // is missing, and the catch block then reports the generic internal error.
                    if(inputJSON.has("send_survey")) {
                        JSONObject send_survey = inputJSON.getJSONObject("send_survey");
                        Long ticketID = send_survey.getLong("ticket_id");
                        Long requesterID = send_survey.getLong("requester_id");
                        JSONObject responseObject = new JSONObject();
                        // Sending is attempted only when the ticket passes the work order
                        // authorization check.
                        boolean isAuthorized = WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(ticketID, false);
                        if(isAuthorized) {
                            boolean isSurveySent = SurveyUtil.getInstance().sendTicketSurvey(ticketID, requesterID);
                            responseObject.put("isSurveySent", isSurveySent);// no i18n
                        } else {
                            // An unauthorized caller gets the same isSurveySent false as a failed
                            // send, with no separate error message.
                            responseObject.put("isSurveySent", false);// no i18n
                        }
                        response.setData(responseObject);
                    }
                } else if("update_user_capacity".equals(convenienceOperationName)) { // no i18n
                    // The new capacity is read from the top-level limit field, not from
                    // report_config. Whether it was stored is returned as status.
                    if(inputJSON.has("limit")) {
                        Integer limit = inputJSON.getInt("limit");
                        boolean isUpdated = SurveyUtil.getInstance().updateSurveyUserCap(limit);
                        JSONObject responseObject = new JSONObject();
                        responseObject.put("status", isUpdated);// no i18n
                        response.setData(responseObject);
                    }
                }
                // Messages are added to the response only after the operation branch finishes, so
                // a branch that throws skips this and reaches the catch block instead.
                response.addMessages(entityMessage);
            } catch (Exception e) {
                // Only SDPAPIException codes 4001 and 4002 are passed through with the exception's
                // own failure. Every other exception becomes the generic sdp.api.internalerror
                // message, with its stack trace printed.
                if (e instanceof SDPAPIException) {
                    int errorCode = ((SDPAPIException) e).getErrorCode();
                    if (4002 == errorCode || 4001 == errorCode) {
                        entityMessage.addFailure(e);
                    } else {
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                        e.printStackTrace();
                    }
                } else {
                    entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                    e.printStackTrace();
                }
                response.addMessages(entityMessage);
            }
            // The result wraps the response whether the operation succeeded, failed by message, or
            // threw.
            return new APIResult(response);
        } else {
            // Names outside the list, including ones differing only by case, go to the parent's
            // handling.
            return super.handleOperation(apiRequest);
        }
    }
    
    /**
     * Reorders the parent's survey list to follow the stored survey order. Listed surveys missing
     * from that order are appended at the end. An empty list returns an empty array without
     * reading the order.
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray surveyJSONs = super.converToJSONArray(apiRequest, query, listInfo);
        JSONArray orderedSurveyJSONs = new JSONArray();
        Map<Long, Integer> surveyIdMap = new HashMap<Long, Integer>();
        if(surveyJSONs.length() > 0) {
            for(int iter = 0; iter < surveyJSONs.length(); iter++) {
                // Maps each survey_id to its position in the parent's result. If one id appears
                // twice, only its last position is kept, so only one copy reaches the output.
                surveyIdMap.put(surveyJSONs.getJSONObject(iter).getLong("survey_id"), iter);
            }
            JSONArray surveyOrder = SurveyUtil.getInstance().getSurveyOrder();
            // Ids in the stored order that are not in this page are skipped. Each match is removed
            // from the map, so it is not added again below. For example, listed ids 7, 3 and 9
            // with stored order 9, 7 give 9, 7, 3.
            for(int iter = 0; iter < surveyOrder.length(); iter++) {
                if(surveyIdMap.containsKey(surveyOrder.getLong(iter))) {
                    orderedSurveyJSONs.put(surveyJSONs.getJSONObject(surveyIdMap.get(surveyOrder.getLong(iter))));
                    surveyIdMap.remove(surveyOrder.getLong(iter));
                }
            }
            // Leftover surveys are appended in HashMap iteration order, which does not follow
            // their original list order.
            if(surveyIdMap.size() > 0) {
                 for(Long surveyId : surveyIdMap.keySet()) {
                    orderedSurveyJSONs.put(surveyJSONs.getJSONObject(surveyIdMap.get(surveyId)));
                }
            }
        }
        return orderedSurveyJSONs;
    }
    
    /**
     * Rewrites each entry of the diff array in place so that coded survey fields read as labels.
     * The parent's transformation runs first, and the same historyJson object is returned.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        super.transformHistoryJson(historyJson, historyRowData);
        // Each diff entry must hold a field object. Its name decides which conversion, if any,
        // applies to previous_value and current_value.
        if (historyJson.has("diff")) {
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");
            int jsonArrLen = diffJSONArray.length();
            for (int i = 0; i < jsonArrLen; i++) {
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                JSONObject field = unitJSONObject.getJSONObject("field");
                String fieldName = field.optString("name");
                
                if("type_id".equals(fieldName)) {
                    // Type codes 1 to 4 map to fixed English labels. A code outside the map, or a
                    // missing value that optLong reads as 0, maps to null, and putting null
                    // removes that key from the entry.
                    HashMap<Long, String> typeMap = new HashMap<>();
                    typeMap.put(1L, "Incident Surveys");
                    typeMap.put(2L, "Service Surveys");
                    typeMap.put(3L, "Incident and Service Surveys");
                    typeMap.put(4L, "Periodic Survyes");

                    Long previous_value = unitJSONObject.optLong("previous_value");
                    Long current_value = unitJSONObject.optLong("current_value");
                    if(previous_value != null) {
                        unitJSONObject.put("previous_value", typeMap.get(previous_value));
                    }
                    if(current_value != null) {
                        unitJSONObject.put("current_value", typeMap.get(current_value));
                    }

                }
                if ("status_id".equals(fieldName)) {
                    // Status codes 1 to 4 become their names. As with type_id, an unmapped code
                    // removes the value key.
                    HashMap<Long, String> statusMap = new HashMap<>();
                    statusMap.put(1L, "Running");
                    statusMap.put(2L, "Stopped");
                    statusMap.put(3L, "Deleted");
                    statusMap.put(4L, "Saved");

                    Long previous_value = unitJSONObject.optLong("previous_value");
                    Long current_value = unitJSONObject.optLong("current_value");
                    if(previous_value != null) {
                        unitJSONObject.put("previous_value", statusMap.get(previous_value));
                    }
                    if(current_value != null) {
                        unitJSONObject.put("current_value", statusMap.get(current_value));
                    }
                }
            
                // Query ids are compared only by sign. When one side is negative and the other
                // positive, the negative side is labelled with the all-users text and the positive
                // side with the available user groups text. Any other pair, including a 0, keeps
                // the raw ids.
                if ("query_id".equals(fieldName)) {
                    Long previous_value  = unitJSONObject.optLong("previous_value");
                    Long current_value  = unitJSONObject.optLong("current_value");
                    
                    if(previous_value < 0 && current_value > 0) {
                        unitJSONObject.put("previous_value", SDPAPIUtil.getI18NString("sdp.admin.survey.allusercriteria")); // no i18n
                        unitJSONObject.put("current_value", SDPAPIUtil.getI18NString("sdp.admin.survey.config.periodic.availableug")); // no i18n
                    }else if(current_value < 0 && previous_value > 0){
                        unitJSONObject.put("current_value", SDPAPIUtil.getI18NString("sdp.admin.survey.allusercriteria")); // no i18n
                        unitJSONObject.put("previous_value", SDPAPIUtil.getI18NString("sdp.admin.survey.config.periodic.availableug")); // no i18n
                    }
                   
                    
                }
                
                if("submission_type".equals(fieldName)){
                    // Submission types 1 to 3 map to localized option labels. Any other code
                    // removes the value key, as for type_id.
                    HashMap<Long,String> submissionTypeMap = new HashMap<>();
                    submissionTypeMap.put(1L,SDPAPIUtil.getI18NString("survey.identity.option"));
                    submissionTypeMap.put(2L,SDPAPIUtil.getI18NString("survey.allowedanonymous.option"));
                    submissionTypeMap.put(3L,SDPAPIUtil.getI18NString("survey.onlyanonymous.option"));

                    Long previous_value = unitJSONObject.optLong("previous_value");
                    Long current_value = unitJSONObject.optLong("current_value");
                    if(previous_value != null) {
                        unitJSONObject.put("previous_value",submissionTypeMap.get(previous_value));
                    }
                    if(current_value != null) {
                        unitJSONObject.put("current_value",submissionTypeMap.get(current_value));
                    }
                }
                // Both values must be booleans, since getBoolean throws otherwise. Each becomes
                // the localized enabled or disabled text.
                if("is_enabled".equals(fieldName) || "notification_limit_enabled".equals(fieldName)){ // no i18n
                    unitJSONObject.put("previous_value", (unitJSONObject.getBoolean("previous_value") ? SDPAPIUtil.getI18NString("sdp.admin.notificationrules.enabled") : SDPAPIUtil.getI18NString("sdp.admin.api.disabled")));
                    unitJSONObject.put("current_value", (unitJSONObject.getBoolean("current_value") ? SDPAPIUtil.getI18NString("sdp.admin.notificationrules.enabled") : SDPAPIUtil.getI18NString("sdp.admin.api.disabled")));
                }
                // The day count is read as a string and followed by a space and the localized
                // plural day word, so 3 becomes 3 and then that word.
                if("remind_after_days".equals(fieldName)){ // no i18n
                    unitJSONObject.put("previous_value", unitJSONObject.getString("previous_value").concat(" ").concat(SDPAPIUtil.getI18NString("common.plural.day"))); // no i18n
                    unitJSONObject.put("current_value", unitJSONObject.getString("current_value").concat(" ").concat(SDPAPIUtil.getI18NString("common.plural.day"))); // no i18n
                }
                else if("remind_at".equals(fieldName)){ // no i18n
                    // Both sides of remind_at are objects with hours and minutes. Each is
                    // flattened into text, so hours 9 and minutes 30 become 9, the hours word, 30
                    // and the minutes word, separated by spaces.
                    JSONObject prevDate = unitJSONObject.getJSONObject("previous_value");
                    JSONObject currDate = unitJSONObject.getJSONObject("current_value");
                    unitJSONObject.put("previous_value", prevDate.getString("hours").concat(" ").concat(SDPAPIUtil.getI18NString("common.hours")).concat(" ").concat(prevDate.getString("minutes")).concat(" ").concat(SDPAPIUtil.getI18NString("common.minutes"))); // no i18n
                    unitJSONObject.put("current_value", currDate.getString("hours").concat(" ").concat(SDPAPIUtil.getI18NString("common.hours")).concat(" ").concat(currDate.getString("minutes")).concat(" ").concat(SDPAPIUtil.getI18NString("common.minutes"))); // no i18n
                }     
            }
        } return historyJson;
    }
}
