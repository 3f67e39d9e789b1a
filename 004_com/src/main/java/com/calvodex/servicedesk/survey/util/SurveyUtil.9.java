package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Survey helpers: building the survey link for a ticket notification, auditing changes to the
 * survey exclusion settings, and saving rule-based ticket queries.
 */
public class SurveyUtil {
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private HdServiceDeskUtil sdUtil;
    private static Pattern wildCardPattern;

    /**
     * Returns the notification content with $SurveyLink replaced by an encrypted survey URL. It
     * returns "" when a technician requester is excluded, when the global rule rejects the ticket,
     * when the status is neither Closed nor Resolved, when no survey matches, or when the survey's
     * configured status differs from the ticket's.
     */
    public String getSurveyUrl(Long ticketID, Long requesterID) throws Exception {
        String description = "";
        if (getSurveyOrder().length() == 0) {
            logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
        }
        DataObject woDO = null;
        // Loads one ticket with its states, queue, requester and contact rows so the rule checks
        // below can work on a single DataObject. The selected columns mirror the fields
        // getRuleCriteria maps rule names to.
        SelectQuery woQuery = new SelectQueryImpl(new Table("WorkOrder"));
        Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Join join2 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        Join join3 = new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
        Join join4 = new Join("WorkOrder", "RequesterEMailIDs", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
        Join userEmailJoin = new Join("WorkOrder", "AaaUserContactInfo", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, 1);
        Join userContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        woQuery.addJoin(join1);
        woQuery.addJoin(join2);
        woQuery.addJoin(join3);
        woQuery.addJoin(join4);
        woQuery.addJoin(userEmailJoin);
        woQuery.addJoin(userContactInfoJoin);
        woQuery.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
        woQuery.addSelectColumn(new Column("WorkOrder", "OBOID"));//no i18n
        woQuery.addSelectColumn(new Column("WorkOrder", "IS_CATALOG_TEMPLATE"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrder", "REQUESTERID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrder", "SITEID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrder", "DEPTID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrder", "SERVICEID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrder", "TEMPLATEID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrder", "MODEID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "STATUSID"));
        woQuery.addSelectColumn(new Column("WorkOrderStates", "LEVELID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrderStates", "PRIORITYID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrderStates", "CATEGORYID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrderStates", "URGENCYID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrderStates", "IMPACTID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrderStates", "REQUESTTYPEID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrderStates", "SUBCATEGORYID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrderStates", "ITEMID"));//No I18N
        woQuery.addSelectColumn(new Column("WorkOrder_Queue", "WORKORDERID"));
        woQuery.addSelectColumn(new Column("WorkOrder_Queue", "QUEUEID"));//No I18N
        woQuery.addSelectColumn(new Column("SDUser", "USERID"));
        woQuery.addSelectColumn(new Column("SDUser", "ISVIPUSER"));//No I18N
        woQuery.addSelectColumn(new Column("RequesterEMailIDs", "MAILLISTID"));//No I18N
        woQuery.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));//No I18N
        woQuery.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));//no i18n
        woQuery.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));//no i18n
        // Restricts the query to the one ticket, so getRow("WorkOrder") reads that ticket's row.
        woQuery.setCriteria(new Criteria(new Column("WorkOrder", "WORKORDERID"), ticketID, 0));
        boolean allowUser = true;
        // When excludeTechnician is on and the requester is a technician, no query runs and "" is
        // returned.
        if (excludeTechnician()) {
            if (HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterID)) {
                allowUser = false;
            }
        }
        if (allowUser) {
            woDO = DataAccessUtil.getInstance().get(woQuery);
            Row woRow = woDO.getRow("WorkOrder");
            Long woID = (Long) woRow.get("WORKORDERID");
            Long oboID = (Long) woRow.get("OBOID");
            Long statusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            if ("".equals(sdUtil.getUserEMailID(requesterID))) {
                if (oboID != null) {
                    if ("".equals(sdUtil.getUserEMailID(oboID))) {
                        logger.log(Level.SEVERE, "Not sending survey as no email configured");
                    }
                }
            }
            if (checkGlobalRuleForTicket(woDO)) {
                if (statusID.equals(sdUtil.getStatusID("Closed")) || statusID.equals(sdUtil.getStatusID("Resolved"))) {
                    Row surveyRow = getMatchingSurveyNew(woDO);
                    String requestStatus = null;
                    if (surveyRow != null) {

                        Long surveyID = (Long) surveyRow.get("SURVEYID");
                        // Catalog-template tickets use group 2 and all others group 1; the group
                        // is stored with the response entry.
                        Long groupID = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue() ? 2L : 1L;
                        if (surveyRow.get("MODULE_STATUS_ID") != null) {
                            Long module_status_id = surveyRow.getLong("MODULE_STATUS_ID");
                            requestStatus = SDUtil.getStatusInternalName(module_status_id, "");
                        }
                        String currentRequestStatus = SDUtil.getStatusInternalName(statusID, "");
                        // The survey applies only when the ticket's current status matches the
                        // survey's configured status. For example, a survey set for Resolved on a
                        // Closed ticket returns "". A null MODULE_STATUS_ID leaves requestStatus
                        // null, so this also returns "".
                        if (!currentRequestStatus.equals(requestStatus)) {
                            logger.log(Level.SEVERE, "survey is configured for {0} status,current request status is {1},hence skipping the surveycontent in notitication", new String[]{requestStatus, currentRequestStatus});
                            return description;
                        }

                        // Only the internal names Closed and Resolved pick a template. Any other
                        // name leaves description "", so the $SurveyLink check below fails.
                        if ("Closed".equals(requestStatus)) {
                            description = NotificationFactory.getInstance().getContentConfiguration("SurveyLink_RequestClose_Notification");//No I18N
                        } else if ("Resolved".equals(requestStatus)) {
                            description = NotificationFactory.getInstance().getContentConfiguration("SurveyLink_RequestResolve_Notification");//No I18N
                        }
                        Map<String, String> lookupTable = new HashMap<String, String>();
                        if (!"".equals(sdUtil.getUserEMailID(requesterID))) {
                            if (description.contains("$SurveyLink")) {
                                // The response entry is created before the URL is built because
                                // its id is encrypted into the link. The last argument is false
                                // for the requester and true for the OBO user.
                                Long respID = this.addResponseEntry(surveyID, null, woID, groupID, false);
                                // A null or non-positive response id falls back to the OBO user,
                                // but only when the ticket has an OBO user with an email.
                                if (respID != null && respID > 0) {
                                    Map surveyData = new HashMap();
                                    surveyData.put("responseID", respID.toString());
                                    surveyData.put("userID", requesterID.toString());
                                    surveyData.put("sID", String.valueOf(surveyID));
                                    surveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                                    // The response id, user id, survey id and helpdesk are
                                    // encrypted into the single surveyData parameter, with
                                    // requesterID passed to the encryption.
                                    String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
                                    String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey;//NO I18N
                                    lookupTable.put("SurveyLink", url);//No I18N
                                    logger.log(Level.FINE, " url : {0} ", url);//No I18N
                                    // Placeholders found by wildCardPattern are filled from
                                    // lookupTable, which holds only the SurveyLink key.
                                    description = findAndReplace(description, wildCardPattern, lookupTable);
                                    logger.log(Level.FINE, " surveyDescription : {0} ", description);//No I18N
                                } else if (oboID != null && !"".equals(sdUtil.getUserEMailID(oboID))) {
                                    Long oboRespID = this.addResponseEntry(surveyID, null, woID, groupID, true);
                                    if (oboRespID > 0) {
                                        Map obosurveyData = new HashMap();
                                        obosurveyData.put("responseID", oboRespID.toString());
                                        obosurveyData.put("userID", oboID.toString());
                                        obosurveyData.put("sID", String.valueOf(surveyID));
                                        obosurveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                                        String oboencryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(obosurveyData, -1, oboID);
                                        String oboUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + oboencryptedSurveyKey;//NO I18N
                                        lookupTable.put("SurveyLink", oboUrl);//No I18N
                                        description = findAndReplace(description, wildCardPattern, lookupTable);
                                    }
                                } else {
                                    // No response entry was recorded for anyone, so the
                                    // notification carries no survey text.
                                    description = "";
                                }
                            } else {
                                logger.log(Level.INFO, "SurveyLink is not present in Closing notification");
                            }
                        }

                    }
                }
            }
        }
        logger.log(Level.FINE, "description final ::: {0}", description);
        return description;
    }

    /**
     * The first save of the survey exclusion settings is logged as "add" with the full new JSON.
     * Later saves are logged as "edit" with one FieldDiff per changed key. An edit with no
     * differences writes nothing. The entity id is always 1.
     */
    private void addAdminAuditHistory(JSONObject oldJSON, JSONObject newJSON) throws Exception {
        logger.log(Level.FINE, "oldJSON -> {0} , newJSON-> {1}", new String[]{oldJSON.toString(), newJSON.toString()});//NO I18N
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        paramMap.put("entityId", 1L);
        paramMap.put("module", "survey_exclusion");
        // Whether any earlier "add" row exists for survey_exclusion decides between add and edit.
        Criteria criteria1 = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "add", 0);
        Criteria criteria2 = criteria1.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "survey_exclusion", 0));
        DataObject historyDO = ResourcesUtil.getInstance().get("AdminAuditHistory", criteria2);
        if (historyDO != null && !historyDO.isEmpty()) {
            paramMap.put("operation", "edit");
            // A change is recorded only when the key is present in both objects, so adding or
            // removing a key is never logged.
            if ((newJSON.has("excludeTechnician") && oldJSON.has("excludeTechnician")) && (oldJSON.getInt("excludeTechnician") != newJSON.getInt("excludeTechnician"))) {
                fieldDiffArrayList.add(new FieldDiff("exclude_technician", getEquivalentString(oldJSON.getInt("excludeTechnician")), getEquivalentString(newJSON.getInt("excludeTechnician"))));
            }

            if ((newJSON.has("allowException") && oldJSON.has("allowException")) && oldJSON.getInt("allowException") != newJSON.getInt("allowException")) {
                fieldDiffArrayList.add(new FieldDiff("allow_exception", getEquivalentString(oldJSON.getInt("allowException")), getEquivalentString(newJSON.getInt("allowException"))));
            }

            // ruleArray is compared as serialized text, so the same rules in another order, or
            // with keys in another order, count as a change.
            if ((newJSON.has("ruleArray") && oldJSON.has("ruleArray")) && !(oldJSON.getJSONArray("ruleArray").toString().equals(newJSON.getJSONArray("ruleArray").toString()))) {
                fieldDiffArrayList.add(new FieldDiff("rule_array", oldJSON.getJSONArray("ruleArray").toString(), newJSON.getJSONArray("ruleArray").toString()));
            }
        } else {
            paramMap.put("operation", "add");
            paramMap.put("currentValue", newJSON);
        }
        if (fieldDiffArrayList.size() > 0 || "add".equals(paramMap.get("operation"))) {
            try {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Maps 1 to "true" and every other value, including 0, to "false".
     */
    private String getEquivalentString(int value) throws Exception {
        if (value == 1) {
            return "true";
        }
        return "false";
    }

    /**
     * Returns 1 when the table is empty or when any exception occurs during the lookup. Errors are
     * logged, not thrown. The whole table is read and then filtered to the current helpdesk.
     */
    private Long getEntityIDforSurveyEmail() throws Exception {
        Long entityID = 1L;
        try {
            DataObject surveyConfigValueDO = ResourcesUtil.getInstance().get("SurveyConfigValue", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("SurveyConfigValue", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            if ((surveyConfigValueDO != null) && (!surveyConfigValueDO.isEmpty())) {
                Row rowSurveyConfigValue = surveyConfigValueDO.getRow("SurveyConfigValue", criteria);
                entityID = rowSurveyConfigValue.getLong("CONFIGID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting entity id from DB", ex);
        }
        return entityID;
    }

    /**
     * optLong yields 0 for entries that are missing or not numeric. An empty array gives an empty
     * Long[].
     */
    public Long[] getIdsFromJSONArray(JSONArray idArray) throws Exception {
        Long[] ids = null;
        ids = new Long[idArray.length()];
        for (int iter = 0; iter < idArray.length(); iter++) {
            ids[iter] = idArray.optLong(iter);
        }
        return ids;
    }

    /**
     * Returns the ids of the surveys of the given type; type 3 also takes in types 1 and 2.
     */
    public Long[] getSurveyIds(Long typeId) throws Exception {
        //fetch survey table
        Criteria criteria = null;
        // A typeId outside 1 to 4 leaves criteria null, so every survey is returned. Type 3 also
        // includes types 1 and 2. No rows give an empty array.
        if (typeId < 5 && typeId > 0) {
            if (typeId != 3L) {
                criteria = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), typeId, 0);//No I18N
            } else {
                criteria = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), new Long[]{1L, 2L, 3L}, 8);//No I18N
            }
        }
        DataObject surveyDO = getSurveyListDO().getDataObject("Survey_Main", criteria);//No I18N
        List<Long> surveyIds = new ArrayList<Long>();
        if (surveyDO != null && !surveyDO.isEmpty()) {
            Iterator<Row> itr = surveyDO.getRows("Survey_Main");
            while (itr.hasNext()) {
                Row surveyRow = itr.next();
                Long surveyId = surveyRow.getLong("SURVEYID");
                surveyIds.add(surveyId);
            }
        }
        return surveyIds.toArray(new Long[0]);
    }

    /**
     * Method to construct Query for request as per the received data from the UI.
     */
    public Long createTicketSelectQuery(JSONArray critArray, int isUpdate, Long queryID) throws Exception {
        logger.log(Level.FINE, "Inside createTicketSelectQuery ......... ");
        Criteria queryCriteria = null;
        for (int i = 0; i < critArray.length(); i++) {
            JSONObject json = (JSONObject) critArray.get(i);
            logger.log(Level.INFO, "json received is{0}", json.toString());//No I18N
            String operator = "and";
            boolean isAnd = true;
            if (i != 0) {
                if (json.has("logical_operator")) {//NO I18N
                    operator = json.getString("logical_operator");//NO I18N
                }
                logger.log(Level.INFO, "json operator after first run is {0}", operator);//NO I18N
                if ("or".equals(operator)) {
                    logger.log(Level.INFO, "Setting isAnd false");
                    isAnd = false;
                }
            }
            // A rule that yields no criterion returns the accumulated criteria unchanged, so its
            // logical operator has no effect.
            queryCriteria = getRuleCriteria(json, queryCriteria, isAnd);
        }
        SelectQueryImpl sqi = createSelectQuery();
        // If no rule produced a criterion, the query is saved with no criteria.
        if (queryCriteria != null) {
            sqi.setCriteria(queryCriteria);
        }
        // With isUpdate 1 the stored query queryID is rewritten in place. Any other value adds a
        // new query and returns its generated QUERYID, ignoring the queryID passed in.
        if (isUpdate == 1) { //NO I18N
            DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
            QueryUtil.updateDOWithSelectQuery(selectDO, sqi, queryID);
            DataAccessUtil.getInstance().update(selectDO);
        } else {
            DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
            Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
            DataAccessUtil.getInstance().add(dataobject);
            queryID = (Long) row.get("QUERYID");//No I18N
        }

        return queryID;
    }

    /**
     * Method to construct where criteria for request
     */
    private Criteria getRuleCriteria(JSONObject json, Criteria criteria, boolean isAnd) throws Exception {

        String selcrit = null;
        String condVal = null;
        JSONArray valueArr = new JSONArray();

        if (json.has("field")) {//No I18N
            selcrit = json.optString("field");//No I18N
        }
        if (json.has("condition")) {//No I18N
            condVal = json.optString("condition");//No I18N
        }
        if (json.has("values")) {//No I18N
            valueArr = json.getJSONArray("values");//No I18N
        }

        // Ids come from the "id" key of object entries. Entries that are not JSON objects stay 0
        // in the array.
        long arrayVals[] = new long[valueArr.length()];
        for (int x = 0; x < valueArr.length(); x++) {
            if (valueArr.get(x) instanceof JSONObject) {
                arrayVals[x] = valueArr.getJSONObject(x).optInt("id");    //No I18N
            }
        }
        Column column = null;
        int prop = 0;
        if (valueArr.length() > 0) {
            switch (selcrit) {
                case "requester":
                    column = Column.getColumn("WorkOrder", "REQUESTERID");//No I18N
                    break;
                case "department":
                    column = Column.getColumn("WorkOrder", "DEPTID");//No I18N
                    break;
                case "priority":
                    column = Column.getColumn("WorkOrderStates", "PRIORITYID");//No I18N
                    break;
                case "category":
                    column = Column.getColumn("WorkOrderStates", "CATEGORYID");//No I18N
                    break;
                case "level":
                    column = Column.getColumn("WorkOrderStates", "LEVELID");//No I18N
                    break;
                case "site":
                    column = Column.getColumn("WorkOrder", "SITEID");//No I18N
                    break;
                case "urgency":
                    column = Column.getColumn("WorkOrderStates", "URGENCYID");//No I18N
                    break;
                case "impact":
                    column = Column.getColumn("WorkOrderStates", "IMPACTID");//No I18N
                    break;
                case "request_type":
                    column = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");//No I18N
                    break;
                case "is_vipuser":
                    column = Column.getColumn("SDUser", "ISVIPUSER");//No I18N
                    break;
                case "group":
                    column = Column.getColumn("WorkOrder_Queue", "QUEUEID");//No I18N
                    break;
                case "subcategory":
                    column = Column.getColumn("WorkOrderStates", "SUBCATEGORYID");//No I18N
                    break;
                case "item":
                    column = Column.getColumn("WorkOrderStates", "ITEMID");//No I18N
                    break;
                case "service_category":
                    column = Column.getColumn("WorkOrder", "SERVICEID");//No I18N
                    break;
                case "template":
                    column = Column.getColumn("WorkOrder", "TEMPLATEID");//No I18N
                    break;
                case "mode":
                    column = Column.getColumn("WorkOrder", "MODEID");//No I18N
                    break;
                // These fields have no column here. The prop code is turned into a column only
                // when isMSPOrSCP is true; otherwise column stays null and the rule is skipped.
                case "point_of_contact":
                    prop = 200;
                    break;
                case "product":
                    prop = 202;
                    break;
                case "support_rep":
                    prop = 604;
                    break;
                case "account":
                    prop = 600;
                    break;
                case "sub_account":
                    prop = 603;
                    break;
            }
            if (ServiceDeskUtil.isMSPOrSCP() && column == null) {
                column = MSPFactory.getMSPDeskUtil().getSurveyRuleCrit(prop);
            }
            if (column != null) {

                Criteria initCrit = null;
                // For is_vipuser only the first value is read, as a Boolean; the other slots stay
                // null.
                Boolean[] arrayValues = new Boolean[valueArr.length()];
                if ((condVal != null) && "is".equals(condVal)) {      //NO I18N
                    if (arrayVals.length > 0) {
                        if ("is_vipuser".equals(selcrit)) {
                            arrayValues[0] = valueArr.getBoolean(0);
                            initCrit = new Criteria(column, arrayValues, 8);
                        } else {
                            initCrit = new Criteria(column, arrayVals, 8);
                        }
                        if (criteria != null) {
                            if (isAnd) {
                                logger.log(Level.FINE, "grc isAnd true");
                                criteria = criteria.and(initCrit);
                            } else {
                                logger.log(Level.FINE, "grc isAnd false");
                                criteria = criteria.or(initCrit);
                            }
                        } else {
                            criteria = initCrit;
                        }
                    }
                } else if ((condVal != null) && "is not".equals(condVal)) { //NO I18N
                    if (arrayVals.length > 0) {
                        if ("is_vipuser".equals(selcrit)) {
                            arrayValues[0] = valueArr.getBoolean(0);
                            initCrit = new Criteria(column, arrayValues, 9);
                        } else {
                            initCrit = new Criteria(column, arrayVals, 9);
                        }
                        // Under an MSP license, an "is not" rule on prop 200 replaces the value
                        // list with a criterion against null, so the listed values are not used.
                        if (HdServiceDeskUtil.getInstance().isMSPLicense() && prop == 200) {
                            initCrit = new Criteria(column, null, 1, false);
                        }

                        if (criteria != null) {
                            if (isAnd) {
                                criteria = criteria.and(initCrit);
                            } else {
                                criteria = criteria.or(initCrit);
                            }
                        } else {
                            criteria = initCrit;
                        }

                    }
                }
            }
        }
        return criteria;
    }

    /**
     * Base query for saved survey rules. It has the WorkOrderStates, SDUser and WorkOrder_Queue
     * joins that the rule columns refer to; under an SCP license, MSPDeskUtil adds to it.
     */
    private SelectQueryImpl createSelectQuery() throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));

        String[] joinCol11 = {"WORKORDERID"};
        String[] joinCol12 = {"WORKORDERID"};
        Join join1 = new Join("WorkOrder", "WorkOrderStates", joinCol11, joinCol12, 1);
        sqi.addJoin(join1);

        String[] joinCol71 = {"REQUESTERID"};
        String[] joinCol72 = {"USERID"};
        Join join2 = new Join("WorkOrder", "SDUser", joinCol71, joinCol72, 1);
        sqi.addJoin(join2);
        String[] woJoin = {"WORKORDERID"};
        String[] woqueue = {"WORKORDERID"};
        Join join5 = new Join("WorkOrder", "WorkOrder_Queue", woJoin, woqueue, 1);//NO I18N
        sqi.addJoin(join5);
        if (HdServiceDeskUtil.isSCPLicense()) {
            MSPFactory.getMSPDeskUtil().createSelectQueryForSCP(sqi);
        }

        return sqi;
    }

}
