package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds survey-response report queries, turns their rows into JSON for charts, response lists and
 * single-response details, and resolves survey locales; user lookups go through sdUtil and chart
 * labels through bnd.
 */
public class SurveyUtil {
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;

    public SelectQuery selectResponses(
            Long type,
            Long[] surveyIDS,
            Long fromDate, Long toDate,
            Long[] queueIDS,
            Long[] technicianIDS,
            Long[] requesterIDS,
            int low_satisfaction,
            int high_satisfaction
    ) throws Exception {
        // Survey Response Columns
        SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSEID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "TYPEID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "SURVEYID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESULT"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSETIME"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "USERID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSETYPE"));
        // Join Mapping Table
        sq.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"));
        sq.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"));
        Join joinMap = new Join(
                "Survey_Response_Main", "SurveyResponseRequestMapping",
                new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" },
                1
        );
        sq.addJoin(joinMap);
        // Join Comments Table
        sq.addSelectColumn(Column.getColumn("Survey_Response_Comment", "RESPONSEID"));
        sq.addSelectColumn(Column.getColumn("Survey_Response_Comment", "COMMENTTEXT"));
        Join join0 = new Join(
                "Survey_Response_Main", "Survey_Response_Comment",
                new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" },
                1
        );
        sq.addJoin(join0);
        // Criteria
        // Validating Result Non Null
        Criteria c1 = new Criteria(new Column("Survey_Response_Main", "RESULT"), null, 1);
        // Survey Type Criteria
        if (type < 5L && type > 0L) {
            if (type == 3L) {
                c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), new Long[] { 1L, 2L }, 8));
            } else {
                c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "TYPEID"), type, 0));
            }
        }
        // Survey Criteria
        if (surveyIDS != null) {
            c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "SURVEYID"), surveyIDS, 8));
        }
        // Aggregating Date Condition
        if (fromDate > 0L) {
            c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), fromDate, 4));
        }
        if (toDate > 0L) {
            // 86399000 ms is 23 h 59 min 59 s, so a toDate at the start of a day reaches the last
            // second of that day; a toDate of 1000000000000 becomes 1000086399000.
            toDate += 86399000L;
            c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), toDate, 6));
        }
        // Queue ID Criteria
        if (queueIDS != null) {
            sq.addSelectColumn(new Column("WorkOrder_Queue", "WORKORDERID"));
            sq.addSelectColumn(new Column("WorkOrder_Queue", "QUEUEID"));
            Join join1 = new Join(
                    "SurveyResponseRequestMapping", "WorkOrder_Queue",
                    new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
                    1
            );
            sq.addJoin(join1);
            c1 = c1.and(new Criteria(new Column("WorkOrder_Queue", "QUEUEID"), queueIDS, 8));
        }
        // Technician ID Criteria
        if (technicianIDS != null && technicianIDS.length > 0) {
            sq.addSelectColumn(new Column("WorkOrderStates", "OWNERID"));
            sq.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
            Join join1 = new Join(
                    "SurveyResponseRequestMapping", "WorkOrderStates",
                    new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
                    1
            );
            sq.addJoin(join1);
            c1 = c1.and(new Criteria(new Column("WorkOrderStates", "OWNERID"), technicianIDS, 8));
        }
        // Requester ID Criteria
        if (requesterIDS != null && requesterIDS.length > 0) {
            c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "USERID"), requesterIDS, 8));
        }
        // Satisfaction Level
        if (low_satisfaction > 0) {
            // Only positive satisfaction bounds are applied, so passing 0 for either leaves that
            // side open.
            c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), low_satisfaction, 4));
        }
        if (high_satisfaction > 0) {
            c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), high_satisfaction, 6));
        }
        sq.setCriteria(c1);
        // Newest SENDTIME first.
        SortColumn dsc = new SortColumn(Column.getColumn("Survey_Response_Main", "SENDTIME"), false);
        sq.addSortColumn(dsc);
        return sq;
    }

    /**
     * Both sections are computed from the same fetched rows, so the query must carry no range or
     * extra condition when the chart has to count every matching response.
     */
    public JSONObject getReportChart(SelectQuery sq) throws Exception {
        JSONObject responseObj = new JSONObject();
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, "responseDO is {0}", responseDO.toString());
        responseObj.put("summary", getSummaryDetails(responseDO));
        responseObj.put("satisfaction_level", getSatisfactionLevel(responseDO));
        return responseObj;
    }

    /**
     * reportType never changes, so "responses" is always filled.
     */
    public JSONObject getSurveyResponses(SelectQuery sq, int limit, int offset) throws Exception {
        JSONObject responseObj = new JSONObject();
        String reportType = "userBased";
        Criteria crit = sq.getCriteria();
        // This changes the caller's query in place: the RESPONSETYPE condition against 3 (the type
        // getSummaryDetails counts as skipped) and the range stay on sq, so reusing the same query
        // for getReportChart afterwards would count neither those rows nor anything outside the
        // page.
        crit = crit.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETYPE"), 3, 1));
        sq.setCriteria(crit);
        // Range start is 1-based, hence offset + 1; offset 20 with limit 10 returns rows 21 to 30.
        Range range = new Range(offset + 1, limit);
        sq.setRange(range);
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        if (reportType.equals("userBased")) {
            responseObj.put("responses", getResponseList(responseDO));
        }
        return responseObj;
    }

    public JSONArray getResponseList(DataObject responseDO) throws Exception {
        Iterator itr = responseDO.getRows("Survey_Response_Main");
        JSONArray responseArr = new JSONArray();
        Long userID = sdUtil.getUserId();
        while (itr.hasNext()) {
            Row responseRow = (Row) itr.next();
            Long requesterid = (Long) responseRow.get("USERID");
            DataObject userDO = sdUtil.getUserFromLRUCache(requesterid);
            // "System" is replaced before the full name is built, so that user's fullname starts
            // with "Anonymous" followed by any middle and last name.
            String reqName = userDO.getRow("AaaUser").get("FIRST_NAME").toString();
            if ("System".equals(reqName)) {
                reqName = "Anonymous";
            }
            JSONObject responseObj = new JSONObject();
            Long responseID = (Long) responseRow.get("RESPONSEID");
            responseObj.put("id", responseID);
            responseObj.put("requester_id", requesterid);
            responseObj.put("requester_name", reqName);
            JSONObject requesterObject = new JSONObject();
            String middleName = (String) userDO.getRow("AaaUser").get("MIDDLE_NAME");
            String lastName = (String) userDO.getRow("AaaUser").get("LAST_NAME");
            if (middleName != null && !middleName.trim().contentEquals("")) {
                reqName = reqName + " " + middleName;
            }
            if (lastName != null && !lastName.trim().contentEquals("")) {
                reqName = reqName + " " + lastName;
            }
            requesterObject.put("fullname", reqName);
            if (userDO.containsTable("AaaContactInfo")) {
                requesterObject.put("email", (String) userDO.getRow("AaaContactInfo").get("EMAILID"));
                String phone = (String) userDO.getRow("AaaContactInfo").get("LANDLINE");
                String mobileNo = (String) userDO.getRow("AaaContactInfo").get("MOBILE");
                // Landline and mobile are joined as "landline, mobile"; with only one non-blank
                // number that number is used, and with neither the phone is an empty string.
                if (phone != null && !phone.trim().contentEquals("")) {
                    if (mobileNo != null && !mobileNo.trim().contentEquals("")) {
                        phone += ", " + mobileNo;
                    }
                } else if (mobileNo != null && !mobileNo.trim().contentEquals("")) {
                    phone = mobileNo;
                } else {
                    phone = "";
                }
                requesterObject.put("phone", phone);
            }
            if (userDO.containsTable("SDUser")){
                requesterObject.put("is_vip_user", (Boolean) userDO.getRow("SDUser").get("ISVIPUSER"));
            }
            responseObj.put("requester", requesterObject);
            responseObj.put("result", responseRow.get("RESULT"));
            responseObj.put("time", HdServiceDeskUtil.getDateAsString(userID, (Long) responseRow.get("RESPONSETIME"), "N/A"));
            // The DataObject holds the comments of every response in the result, so the comment is
            // picked by RESPONSEID instead of taking the first row.
            Row commentRow = responseDO.getRow("Survey_Response_Comment", new Criteria(new Column("Survey_Response_Comment", "RESPONSEID"), responseID, 0));
            if (commentRow != null) {
                String commentText = commentRow.get("COMMENTTEXT").toString();
                // Longer comments are cut to 147 characters plus "...", so the sent text never
                // exceeds 150 characters.
                if (commentText.length() > 150) {
                    commentText = commentText.substring(0, 147) + "...";
                }
                responseObj.put("comment", commentText);
            }
            responseArr.put(responseObj);
        }
        return responseArr;
    }

    public Row getSurveyResponseRow(Long responseID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "RESPONSEID"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "SENDTIME"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "SURVEYID"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "RESPONSETIME"));
        sq.setCriteria(new Criteria(new Column("Survey_Response_Main", "RESPONSEID"), responseID, 0));
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        Row responseRow = responseDO.getRow("Survey_Response_Main");
        return responseRow;
    }

    public JSONObject getSummaryDetails(DataObject responseDO) throws Exception {
        Iterator itr = responseDO.getRows("Survey_Response_Main");
        int total = 0;
        int partial = 0;
        int completed = 0;
        int skipped = 0;
        while (itr.hasNext()) {
            Row responseRow = (Row) itr.next();
            // Unboxes an Integer, so a null RESPONSETYPE throws NullPointerException; types other
            // than 1, 2 and 3 are ignored.
            int type = (int) responseRow.get("RESPONSETYPE");
            switch (type) {
                case 1:
                    completed++;
                    total++;
                    break;
                case 2:
                    partial++;
                    total++;
                    break;
                case 3:
                    skipped++;
                    break;
                default:
                    // DO NOTHING HERE
                    break;
            }
        }
        JSONArray summaryArr = new JSONArray();
        JSONObject completedObj = new JSONObject();
        completedObj.put("label", bnd.getString("sdp.admin.survey.response.type.completed") + " " + completed);
        completedObj.put("value", completed);
        completedObj.put("color", "#78c09f");
        summaryArr.put(completedObj);
        JSONObject partialObj = new JSONObject();
        partialObj.put("label", bnd.getString("sdp.admin.survey.response.type.partial") + " " + partial);
        partialObj.put("value", partial);
        partialObj.put("color", "#f4af89");
        summaryArr.put(partialObj);
        JSONObject skippedObj = new JSONObject();
        skippedObj.put("label", bnd.getString("sdp.admin.survey.response.type.skipped") + " " + skipped);
        skippedObj.put("value", skipped);
        skippedObj.put("color", "#e87f7f");
        summaryArr.put(skippedObj);
        // total_responses counts completed and partial only, yet skipped responses alone still
        // make has_response true; 2 completed, 1 partial and 4 skipped give a total of 3.
        boolean hasResponse = (skipped > 0 || total > 0);
        JSONObject summaryObj = new JSONObject();
        summaryObj.put("total_responses", total);
        summaryObj.put("has_response", hasResponse);
        summaryObj.put("summary", summaryArr);
        return summaryObj;
    }

    public JSONObject getSatisfactionLevel(DataObject responseDO) throws Exception {
        Iterator itr = responseDO.getRows("Survey_Response_Main");
        int sum = 0;
        int count = 0;
        int above75 = 0; // 76 and above
        int above50 = 0; // 51 to 75
        int above25 = 0; // 26 to 50
        int below25 = 0; //  1 to 25
        while (itr.hasNext()) {
            Row responseRow = (Row) itr.next();
            logger.log(Level.FINE, "Current Row is {0}", responseRow.toString());
            // Unboxes an Integer, so a null RESULT throws NullPointerException; results of 0 or
            // less fall into no band and are left out of the average count.
            int result = (int) responseRow.get("RESULT");
            if (result > 75) {
                above75++;
            } else if (result <= 75 && result > 50) {
                above50++;
            } else if (result <= 50 && result > 25) {
                above25++;
            } else if (result > 0) {
                below25++;
            }
            sum += result;
            if (result > 0) { // only positive results are counted for the average
                count++;
            }
        }
        JSONArray levelArr = new JSONArray();
        JSONObject above75Obj = new JSONObject();
        above75Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.75") + " " + above75);
        above75Obj.put("value", above75);
        above75Obj.put("color", "#78c09f");
        levelArr.put(above75Obj);
        JSONObject above50Obj = new JSONObject();
        above50Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.50") + " " + above50);
        above50Obj.put("value", above50);
        above50Obj.put("color", "#81a4f1");
        levelArr.put(above50Obj);
        JSONObject above25Obj = new JSONObject();
        above25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.25") + " " + above25);
        above25Obj.put("value", above25);
        above25Obj.put("color", "#f4af89");
        levelArr.put(above25Obj);
        JSONObject below25Obj = new JSONObject();
        below25Obj.put("label", bnd.getString("sdp.admin.survey.response.filter.0") + " " + below25);
        below25Obj.put("value", below25);
        below25Obj.put("color", "#e87f7f");
        levelArr.put(below25Obj);
        JSONObject levelObj = new JSONObject();
        // With no positive result the aggregate is the number 0, otherwise a string ending in a
        // percent sign; the average uses integer division, so a sum of 250 over 3 results gives
        // "83%".
        if (count == 0) {
            levelObj.put("aggregate", 0);
        } else {
            levelObj.put("aggregate", (sum / count) + "%");
        }
        levelObj.put("levels", levelArr);
        return levelObj;
    }

    public JSONObject getResponseDetails(Long respID) throws Exception {
        JSONObject responseDetails = new JSONObject();
        SelectQuery sq = new SelectQueryImpl(new Table("Survey_Response_Main"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "RESPONSEID"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "SURVEYID"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "RESULT"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "USERID"));
        sq.addSelectColumn(new Column("Survey_Response_Main", "RESPONSETIME"));
        sq.addSelectColumn(new Column("Survey_Response_Answer", "ANSWERID"));
        sq.addSelectColumn(new Column("Survey_Response_Answer", "RESPONSEID"));
        sq.addSelectColumn(new Column("Survey_Response_Answer", "QUESID"));
        sq.addSelectColumn(new Column("Survey_Response_Answer", "VALUE"));
        sq.addSelectColumn(new Column("Survey_Response_Comment", "RESPONSEID"));
        sq.addSelectColumn(new Column("Survey_Response_Comment", "COMMENTTEXT"));
        sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "RESPONSEID"));
        sq.addSelectColumn(new Column("SurveyResponseRequestMapping", "WORKORDERID"));
        sq.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(new Column("WorkOrder", "TITLE"));
        sq.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
        sq.addSelectColumn(new Column("WorkOrderStates", "OWNERID"));
        Join join1 = new Join(
                "Survey_Response_Main", "Survey_Response_Answer",
                new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" },
                1
        );
        sq.addJoin(join1);
        Join join2 = new Join(
                "Survey_Response_Main", "Survey_Response_Comment",
                new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" },
                1
        );
        sq.addJoin(join2);
        Join join3 = new Join(
                "Survey_Response_Main", "SurveyResponseRequestMapping",
                new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" },
                1
        );
        sq.addJoin(join3);
        Join join4 = new Join(
                "SurveyResponseRequestMapping", "WorkOrder",
                new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
                1
        );
        sq.addJoin(join4);
        Join join5 = new Join(
                "WorkOrder", "WorkOrderStates",
                new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
                1
        );
        sq.addJoin(join5);

        sq.setCriteria(new Criteria(new Column("Survey_Response_Main", "RESPONSEID"), respID, 0));
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        Row responseRow = responseDO.getRow("Survey_Response_Main");
        Long surveyID = (Long) responseRow.get("SURVEYID");

        APIRequest getSurveyMain = SDPAPIUtil.invokeGetAPI("survey_main", surveyID, null, null, false, false, false, null);
        JSONObject surveyDetails = (JSONObject) getSurveyMain.er.getData();

        responseDetails = new JSONObject();
        JSONArray quesArray = surveyDetails.getJSONArray("survey_question");
        for (int i = 0; i < quesArray.length(); i++) {
            // optInt yields 0 when ques_id is missing; the answer is written into the survey's own
            // question objects, which are then returned as survey_question.
            int quesID = quesArray.getJSONObject(i).optInt("ques_id");
            Row answerRow = responseDO.getRow("Survey_Response_Answer", new Criteria(new Column("Survey_Response_Answer", "QUESID"), quesID, 0));
            if (answerRow != null) {
                quesArray.getJSONObject(i).put("answer", answerRow.get("VALUE"));
            }
        }
        responseDetails.put("survey_name", surveyDetails.get("survey_name"));
        responseDetails.put("survey_question", quesArray);
        responseDetails.put("result", responseRow.get("RESULT"));
        Long userID = (Long) responseRow.get("USERID");
        responseDetails.put("surveyee_id", userID);
        DataObject userDO = sdUtil.getUserFromLRUCache(userID);
        String surveyeeName = (String) userDO.getRow("AaaUser").get("FIRST_NAME");
        Boolean isVipUser = (Boolean) userDO.getRow("SDUser").get("ISVIPUSER");
        responseDetails.put("surveyee_name", surveyeeName);
        responseDetails.put("is_vip_user", isVipUser);
        responseDetails.put("response_time", responseRow.get("RESPONSETIME"));
        // Only the first comment row is read.
        Row commentRow = responseDO.getRow("Survey_Response_Comment");
        // Ticket and technician fields are added only when a WorkOrder row came back with the
        // response.
        if (responseDO.containsTable("WorkOrder")) {
            Row woRow = responseDO.getRow("WorkOrder");
            responseDetails.put("ticket_id", (Long) woRow.get("WORKORDERID"));
            responseDetails.put("ticket_title", (String) woRow.get("TITLE"));
            Row wosRow = responseDO.getRow("WorkOrderStates");
            Long techID = (Long) wosRow.get("OWNERID");
            responseDetails.put("tech_id", techID);
            responseDetails.put("tech_name", sdUtil.getUserName(techID));
        }
        if (commentRow != null) {
            responseDetails.put("response_comment", commentRow.get("COMMENTTEXT"));
        }
        return responseDetails;
    }
    public Long getLangIdFromLocale(String locale) throws Exception {
        Long LangID = (Long) DBUtilities.getInstance().getResultObjectPP("SurveyLanguages",new Criteria(Column.getColumn("SurveyLanguages", "LOCALE"), (Object)locale, 12), "LANGUAGEID");
        return LangID;
    }
    public String getLocale(String locale, String lang, String country) throws Exception {
        String match = "default";
        // A null or empty locale is built from lang and country, so "en" and "GB" give "en_GB".
        if (locale == null || "".equals(locale)) {
            String lang_country;
            lang_country = lang + "_" + country;
            match = this.getMatch(lang_country);
        } else {
            match = this.getMatch(locale);
        }
        return match;
    }

    private String getMatch(String locale) throws Exception {
        String language = "";
        String matchLocale = "";
        Hashtable aLangHT = this.getActiveLanguages();
        Set aLidSet = aLangHT.keySet();
        if (aLidSet != null && aLidSet.contains(locale)) {
            return locale;
        }
        // Assumes the locale and every active locale key have at least two characters; a shorter
        // one throws StringIndexOutOfBoundsException.
        language = locale.substring(0, 2);
        Iterator aLidit = aLidSet.iterator();
        while (aLidit.hasNext()) {
            String tempString = (String)aLidit.next();
            // Without an exact key, locales match on their first two characters, except "zh" and
            // "pt", which then always end at "default". Hashtable iteration order is not defined,
            // so when several active locales share a prefix any one may be returned; "fr_CA" with
            // only "fr_FR" active returns "fr_FR".
            if (!language.equals(tempString.substring(0, 2)) || language.equals("zh") || language.equals("pt")) continue;
            return tempString;
        }
        matchLocale = "default";
        return matchLocale;
    }
    private Hashtable getActiveLanguages() throws Exception {
        Hashtable activeLanguages = new Hashtable();
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("SurveyLanguages"));
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "LANGUAGEID"));
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "LOCALE"));
            sql.addSelectColumn(Column.getColumn("SurveyLanguages", "LANGUAGE"));
            DataObject actLangDO = DataAccessUtil.getInstance().get(sql);
            Iterator alit = actLangDO.getRows("SurveyLanguages");
            while (alit.hasNext()) {
                Row alr = (Row)alit.next();
                String alangid = (String)alr.get("LOCALE");
                String alang = (String)alr.get("LANGUAGE");
                activeLanguages.put(alangid, alang);
            }
        }
        catch (Exception e) {
            // Any failure, including Hashtable rejecting a null LOCALE or LANGUAGE, is logged and
            // the entries gathered so far are returned; an empty table makes getMatch answer
            // "default".
            logger.log(Level.SEVERE, "Exception while getting the Active languages Hashtable", e);
        }
        return activeLanguages;
    }
}
