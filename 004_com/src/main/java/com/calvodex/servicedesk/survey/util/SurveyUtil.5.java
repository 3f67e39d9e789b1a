package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

public class SurveyUtil {

    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private HdServiceDeskUtil sdUtil;
    private static Pattern wildCardPattern;

    private enum SurveyStatusEnum {
        RUNNING(1L), STOPPED(2L), DELETED(3L), SAVED(4L);

        private Long idVal;

        private SurveyStatusEnum(Long id) {
            idVal = id;
        }

        public Long getStatusId() {
            return idVal;
        }
    }

    private enum SurveyTypeEnum {
        INCIDENT(1L), SERVICE(2L), INCIDENTNSERVICE(3L), PERIODIC(4L);
        private Long idVal;

        private SurveyTypeEnum(Long id) {
            idVal = id;
        }
        public Long getTypeId() {
            return idVal;
        }
    }


    private boolean matches(DataObject dataObject, Criteria criteria, boolean isGlobalRule) throws Exception {
        if (criteria == null) {
            return true;
        }
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        if (lc == null && rc == null) {
            String tableName = criteria.getColumn().getTableAlias();
            //Comparators 1 and 9 on non-boolean columns also match rows where the column is null
            if ((criteria.getComparator() == 1 || criteria.getComparator() == 9 ) && !"BOOLEAN".equals(criteria.getColumn().getDataType())) {
                criteria = criteria.or(new Criteria(criteria.getColumn(), null, 0));
            }
            if (dataObject.containsTable(tableName)) {
                return dataObject.getRow(tableName, criteria) != null;
            } else if (isGlobalRule) {
                return false;
            } else {
                if (tableName.matches("WorkOrder_Queue")) {
                    if (criteria.getComparator() == 8) {
                        return false;
                    } else if (criteria.getComparator() == 9) {
                        return true;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }

        } else {

            String oper = criteria.getOperator();
            if (oper.equals(" AND ")) {
                return matches(dataObject, lc, isGlobalRule) && matches(dataObject, rc, isGlobalRule);
            } else {
                return matches(dataObject, lc, isGlobalRule) || matches(dataObject, rc, isGlobalRule);
            }
        }
    }

    public boolean filterAndSendDueSurvey() throws Exception {
        boolean hasData = false;
        if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {

            Criteria c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), 0);
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.PERIODIC.getTypeId(), 0);

            c1 = c1.and(c2);
            long currentTime = System.currentTimeMillis() / 1000L;

            DataObject updateDO = (DataObject) getSurveyListDO().clone();
            Iterator itr = updateDO.getRows("Survey_Main", c1);

            while (itr.hasNext()) {
                Row surveyRow = (Row) itr.next();
                Long sID = (Long) surveyRow.get("SURVEYID");
                int loopTime = ((Integer) surveyRow.get("LOOPINTERVAL")).intValue() * 24 * 3600;
                Long startTime = (Long) surveyRow.get("STARTTIME")/1000L;
                Long endTime = (Long) surveyRow.get("ENDTIME")/1000L;
                Long lastTime = (Long) surveyRow.get("LASTSURVEYTIME");

                boolean isFirstRun = false;
                if(lastTime == null) {
                    isFirstRun = true;
                    lastTime = startTime;
                } else {
                    lastTime = (Long) surveyRow.get("LASTSURVEYTIME")/1000L;
                }

                if((endTime != 0L) && (currentTime > endTime)) {
                    stopSurvey(sID);
                }

                boolean isStartTimeValid = (startTime == 0L) || (currentTime > startTime);
                boolean isValidSchedule = isFirstRun || (currentTime > (lastTime + loopTime));

                boolean isSent = false;
                if (isStartTimeValid && isValidSchedule) {
                    isSent = sendPeriodicSurvey(surveyRow);
                    hasData = hasData || isSent;
                }
            }

            ResourcesUtil.getInstance().update(updateDO);
        } else {
            logger.log(Level.INFO, "Outgoing mail server is not configured");
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Outgoing mail server is not configured", "", 1, 4);
        }
        logger.log(Level.INFO, "Have new survey data ? {0}", hasData);
        return hasData;
    }

    public boolean sendTicketSurvey(Long ticketID, Long requesterID) throws Exception {
        boolean isSurveySent = false;
        if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            if (getSurveyOrder().length() == 0) {
                logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
                return false;
            }
            DataObject woDO = null;
            SelectQuery woQuery = new SelectQueryImpl(new Table("WorkOrder"));
            Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            Join join2 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            Join join3 = new Join("WorkOrder", "SDUser", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
            Join join4 = new Join("WorkOrder", "RequesterEMailIDs", new String[]{"REQUESTERID"}, new String[]{"USERID"}, 1);
            Join userEmailJoin = new Join("WorkOrder", "AaaUserContactInfo", new String[]{"REQUESTERID"},new String[]{"USER_ID"}, 1);
            Join userContactInfoJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"}, 1);

            woQuery.addJoin(join1);
            woQuery.addJoin(join2);
            woQuery.addJoin(join3);
            woQuery.addJoin(join4);
            woQuery.addJoin(userEmailJoin);
            woQuery.addJoin(userContactInfoJoin);
            woQuery.addSelectColumn(new Column("WorkOrder", "WORKORDERID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "OBOID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "IS_CATALOG_TEMPLATE"));
            woQuery.addSelectColumn(new Column("WorkOrder", "TITLE"));
            woQuery.addSelectColumn(new Column("WorkOrder", "DESCRIPTION"));
            woQuery.addSelectColumn(new Column("WorkOrder", "COMPLETEDTIME"));
            woQuery.addSelectColumn(new Column("WorkOrder", "CREATEDTIME"));
            woQuery.addSelectColumn(new Column("WorkOrder", "REQUESTERID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "SITEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "DEPTID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "SERVICEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "TEMPLATEID"));
            woQuery.addSelectColumn(new Column("WorkOrder", "MODEID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "CLOSURECODEID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "OWNERID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "STATUSID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "LEVELID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "PRIORITYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "CATEGORYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "URGENCYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "IMPACTID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "REQUESTTYPEID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "SUBCATEGORYID"));
            woQuery.addSelectColumn(new Column("WorkOrderStates", "ITEMID"));
            woQuery.addSelectColumn(new Column("WorkOrder_Queue", "WORKORDERID"));
            woQuery.addSelectColumn(new Column("WorkOrder_Queue", "QUEUEID"));
            woQuery.addSelectColumn(new Column("SDUser", "USERID"));
            woQuery.addSelectColumn(new Column("SDUser", "ISVIPUSER"));
            woQuery.addSelectColumn(new Column("RequesterEMailIDs", "MAILLISTID"));
            woQuery.addSelectColumn(new Column("RequesterEMailIDs", "EMAILID"));
            woQuery.addSelectColumn(new Column("AaaUserContactInfo", "USER_ID"));
            woQuery.addSelectColumn(new Column("AaaUserContactInfo", "CONTACTINFO_ID"));
            woQuery.addSelectColumn(new Column("AaaContactInfo", "CONTACTINFO_ID"));
            woQuery.addSelectColumn(new Column("AaaContactInfo", "EMAILID"));
            woQuery.setCriteria(new Criteria(new Column("WorkOrder", "WORKORDERID"), ticketID, 0));

            boolean allowUser  = !excludeTechnician() || !HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterID);
            if (allowUser) {
                woDO = DataAccessUtil.getInstance().get(woQuery);
                logger.log(Level.FINE, "WODO: {0}", woDO);
                Row woRow = woDO.getRow("WorkOrder");
                Long woID = (Long) woRow.get("WORKORDERID");
                Long oboID = (Long) woRow.get("OBOID");
                if ("".equals(sdUtil.getUserEMailID(requesterID)) && (oboID != null && "".equals(sdUtil.getUserEMailID(oboID)))) {
                    logger.log(Level.SEVERE, "Not sending survey as no email configured");
                }
                if (checkGlobalRuleForTicket(woDO)) {
                    Row wosRow = woDO.getRow("WorkOrderStates");
                    Long wosStatusId = null;
                    if(wosRow != null){
                        wosStatusId = (Long) wosRow.get("STATUSID");
                    }
                    Row surveyRow = getMatchingSurveyNew(woDO);
                    String requestStatus = null;
                    if(surveyRow != null) {
                        Long queryID = (Long) surveyRow.get("QUERYID");
                        if (surveyRow.get("MODULE_STATUS_ID") != null) {
                            Long module_status_id = surveyRow.getLong("MODULE_STATUS_ID");
                            requestStatus = SDUtil.getStatusInternalName(module_status_id, "");
                        }
                        if (wosStatusId != null && requestStatus != null) {
                            String currentRequestStatus = SDUtil.getStatusInternalName(wosStatusId, "");
                            if (!currentRequestStatus.equals(requestStatus)) {
                                logger.log(Level.SEVERE, "survey is configured for {0} status,current request status is {1},hence skipping the survey operation", new String[]{requestStatus, currentRequestStatus});
                                return false;
                            } else if ("Closed".equals(requestStatus) && NotificationFactory.getInstance().getContentConfiguration("RequesterInfo_E-Mail").contains("SurveyContent") && WorkOrderUtil.getInstance().checkNotifyEnabled("RequesterInfo", "E-Mail")) {
                                logger.log(Level.SEVERE, "Survey is triggered in request closing notification..");
                                return false;
                            } else if ("Resolved".equals(requestStatus) && NotificationFactory.getInstance().getContentConfiguration("RequestResolved_E-Mail").contains("SurveyContent") && WorkOrderUtil.getInstance().checkNotifyEnabled("RequestResolved", "E-Mail")) {
                                logger.log(Level.SEVERE, "Survey is triggered in request resolved notification..");
                                return false;
                            }
                        }
                        Long surveyID = (Long) surveyRow.get("SURVEYID");
                        Long groupID = ((Boolean)woRow.get("IS_CATALOG_TEMPLATE")).booleanValue() ? Long.valueOf(2L) : Long.valueOf(1L);
                        String locale = "";
                        Row emailRow = null;
                        if (ResourcesUtil.getInstance().isLocalizationSupported()) {
                            locale = ResourcesUtil.getInstance().getUserLocale(requesterID);
                            Long langID = getLangIdFromLocale(locale);
                            emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, langID);
                        }
                        else
                            emailRow = getMatchingTranslation(SurveyTypeEnum.INCIDENT, null);

                        String description = (String) emailRow.get("DESCRIPTION");
                        String message = (String) emailRow.get("MESSAGE");
                        String reqName = this.sdUtil.getUserName(requesterID);
                        String toAddress = this.sdUtil.getUserEMailID(requesterID);
                        String woTitle = (String) woRow.get("TITLE");
                        String woDesc = (String) woRow.get("DESCRIPTION");
                        DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
                        String createdTime  = formatter.format(new Date(((Long)woRow.get("CREATEDTIME")).longValue()));
                        String completedTime  = formatter.format(new Date(((Long)woRow.get("COMPLETEDTIME")).longValue()));
                        String ticketLink = this.sdUtil.getScheme() + "://"+this.sdUtil.getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + ticketID;
                        ticketLink = "<a href=\""+ticketLink+"\"> Link To Request </a>";
                        String closureStatus = "-";
                        Map<String,String> lookupTable = new HashMap<String, String>();
                        lookupTable.put("RequesterName", reqName);
                        lookupTable.put("TicketTitle", woTitle);
                        lookupTable.put("TicketID", Long.toString(ticketID));
                        lookupTable.put("TicketDesc", woDesc);
                        lookupTable.put("TicketLink", ticketLink);
                        lookupTable.put("CreatedDate",createdTime);
                        lookupTable.put("CompletedDate", completedTime);
                        lookupTable.put("ClosureCode", closureStatus);
                        String title = SurveyUtil.findAndReplace(message, wildCardPattern, lookupTable);

                        title = RegExUtils.replaceAll(title, "\n", "");
                        title = RegExUtils.replaceAll(title,"\r","");
                        if (!"".equals(this.sdUtil.getUserEMailID(requesterID))) {
                            String firstName = this.sdUtil.getFirstNameOfUser(requesterID);
                            String lastName = this.sdUtil.getLastNameOfUser(requesterID);
                            String middleName = this.sdUtil.getMiddleNameOfUser(requesterID);
                            Long respID = addResponseEntry(surveyID, null, woID, groupID, Boolean.valueOf(false));
                            if ((respID != null) && (respID.longValue() > 0L)) {
                                if (wosRow != null) {
                                    Long closureId = (Long) wosRow.get("CLOSURECODEID");
                                    if (closureId != null) {
                                        closureStatus = WorkOrderUtil.getInstance().getClosureCode(closureId);
                                        lookupTable.put("ClosureCode", IAMEncoder.encodeHTML(closureStatus));
                                    }
                                }

                                //Generate encrypted form of survey key
                                Map surveyData = new HashMap();
                                surveyData.put("responseID", respID.toString());
                                surveyData.put("userID", requesterID.toString());
                                surveyData.put("sID", String.valueOf(surveyID));
                                surveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                                String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);

                                String url = this.sdUtil.getScheme() + "://" + this.sdUtil.getSDWebUrl() + "/sd" + "/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey+"&locale="+locale;
                                String cancel = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd" + "/SurveyDetails.sd?action=skipSurvey&surveyData=" + encryptedSurveyKey;
                                lookupTable.put("SurveyLink", url);
                                lookupTable.put("SkipSurvey", cancel);
                                lookupTable.put("RequesterName", IAMEncoder.encodeHTML(reqName));
                                lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
                                lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
                                lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));
                                lookupTable.put("TicketTitle", IAMEncoder.encodeHTML(woTitle));
                                logger.log(Level.FINE, " url : {0} ", url);

                                String surveyDescription = SurveyUtil.findAndReplace(description, wildCardPattern, lookupTable);
                                logger.log(Level.FINE, " surveyDescription : {0} ", surveyDescription);

                                try {
                                    isSurveySent = sendWOSurveyNotificationUsingAPI(title, surveyDescription, toAddress, requesterID, url, cancel, woID).booleanValue();
                                } catch(Exception e) {
                                    logger.log(Level.SEVERE, "SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ", e);
                                }
                            }
                            if ((oboID != null) && !"".equals(this.sdUtil.getUserEMailID(oboID))) {
                                Long oboRespID = addResponseEntry(surveyID, null, woID, groupID, Boolean.valueOf(true));
                                if (oboRespID.longValue() > 0L) {
                                    Map obosurveyData = new HashMap();
                                    obosurveyData.put("responseID", oboRespID.toString());
                                    obosurveyData.put("userID", oboID.toString());
                                    obosurveyData.put("sID", String.valueOf(surveyID));
                                    obosurveyData.put("portalID", MDHThreadLocal.getHelpdesk());

                                    String oboencryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(obosurveyData, -1, oboID);

                                    String oboUrl = this.sdUtil.getScheme() + "://" +this.sdUtil.getSDWebUrl() + "/sd" + "/SurveyDetails.sd?action=loadSurvey&surveyData=" + oboencryptedSurveyKey +"&locale="+locale;
                                    String oboCancelUrl = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd" + "/SurveyDetails.sd?action=skipSurvey&surveyData=" + oboencryptedSurveyKey;
                                    lookupTable.put("SurveyLink", oboUrl);
                                    lookupTable.put("SkipSurvey", oboCancelUrl);
                                    String oboName = this.sdUtil.getUserName(oboID);
                                    String oboAddress = this.sdUtil.getUserEMailID(oboID);
                                    lookupTable.put("RequesterName", IAMEncoder.encodeHTML(oboName));
                                    lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
                                    lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
                                    lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));
                                    String oboSurveyDescription = SurveyUtil.findAndReplace(description, wildCardPattern, lookupTable);
                                    try {
                                        isSurveySent = sendWOSurveyNotificationUsingAPI(title, oboSurveyDescription, oboAddress, oboID, oboUrl, oboCancelUrl, woID).booleanValue();
                                    } catch(Exception e) {
                                        logger.log(Level.SEVERE, "SurveyUtil >> closeRequest >> Exception occured while sending the survey on closing the request ", e);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            logger.log(Level.SEVERE, "Outgoing mail server is not configured and so not processed the Ticket survey");
        }
        return isSurveySent;
    }

    public long getStartTime(JSONObject config, Long sentTime) {

        int remindAfterDays = config.getInt("remind_after_days");
        int remindAtHours = config.getInt("remind_at") / 60;
        int remindAtMinutes = config.getInt("remind_at") % 60;

        Date date = new Date(sentTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, remindAfterDays);
        calendar.add(Calendar.HOUR_OF_DAY, remindAtHours);
        calendar.add(Calendar.MINUTE, remindAtMinutes);
        long startTime = calendar.getTimeInMillis();

        return startTime;
    }

 }
