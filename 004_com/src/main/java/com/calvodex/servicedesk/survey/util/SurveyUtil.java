package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.Iterator;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import java.util.Hashtable;
import java.util.Set;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.apache.commons.lang3.RegExUtils;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.adventnet.taskengine.Scheduler;
import java.util.regex.Matcher;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.servicedesk.utils.CommonRuleUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import org.apache.commons.lang3.StringUtils;

public class SurveyUtil {
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    /**
     * Lazily created shared instance; getInstance is the only place that assigns it.
     */
    private static SurveyUtil surveyUtil;
    private HdServiceDeskUtil sdUtil;
    /**
     * Resource bundle for the server default locale; most localized labels and messages built by
     * this class come from it, while addAdminAuditHistoryForSurvey makes its own bundle for the
     * requesting user.
     */
    private SDResourceBundle bnd;
    /**
     * -1 means not yet loaded; getUserGroupLimit fills it from the LimitUserGroup setting on first
     * use and keeps it for the life of the instance.
     */
    private int limitUserGroup;
    /**
     * Response validity in days, -1 until getExpiryPeriod loads it; preLoadCheck and
     * sendSurveyReminder measure the age of a sent link against it.
     */
    private int responseExpiry;
    /**
     * These two values equal the STATUSID values 1 and 2 that toggleEmailTranslationStatus
     * switches a mail translation between, where 1 is reported as enabled and 2 as disabled.
     */
    private static final int ENABLE_EMAIL_TRANSLATION=1;
    private static final int DISABLE_EMAIL_TRANSLATION=2;
    /**
     * Memo of Criteria objects keyed by names such as "isSurveyRunning", "isIncidentSurvey" or
     * "surveyCrit_<id>", filled lazily by getMatchingSurveyNew; nothing removes entries, so they
     * stay for the life of the singleton, including the closed and resolved status conditions
     * whose ids are read from StatusDefinition once.
     */
    private Map<String, Criteria> criteriaMap = new HashMap();
    /**
     * Survey id → ("<userID>_<STARTTIME>" → count of matching tickets), used by
     * getMatchingSurveyNew for every-Nth-ticket surveys; this field is the local fallback for the
     * copy kept in the external cache, see getSurveyVsCountMap.
     */
    private Map<Long,Map<String,AtomicLong>> surveyVsCountMap = new HashMap();
    
    /**
     * Matches "$" followed by one of the known placeholder names, with the bare name in group 1;
     * built in the constructor and passed to findAndReplace.
     */
    private static Pattern wildCardPattern;
    /**
     * Lookup from request type strings such as "incident_response" to SurveyTypeInRequest, used by
     * getSurveyTypeInRequestFor.
     */
    private Map<String,SurveyTypeInRequest> surveyTypeInReqMap = null;
    /**
     * STATUSID value → status enum; an id with no constant gives null.
     */
    private Map<Long, SurveyStatusEnum> surveyStatusEnumMap = null;
    /**
     * TYPEID value → type enum; the field is static but filled by the instance constructor, so it
     * is null until getInstance has run once.
     */
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap=null;

    /**
     * Builds the lookup maps and the placeholder pattern; an exception inside the try block is
     * only logged, so the instance is still created and fields set after the failing step keep
     * their initial values.
     */
    private SurveyUtil() throws Exception {
        sdUtil = HdServiceDeskUtil.getInstance();
        try {
            bnd = new SDResourceBundle(Locale.getDefault());
            limitUserGroup=-1;
            responseExpiry = -1;
            surveyStatusEnumMap = new HashMap<Long,SurveyStatusEnum>();
            for(SurveyStatusEnum sse : SurveyStatusEnum.values()){
               surveyStatusEnumMap.put(sse.getStatusId(), sse);
            }
            surveyTypeEnumMap = new HashMap<Long,SurveyTypeEnum>();
            for(SurveyTypeEnum ste : SurveyTypeEnum.values()){
               surveyTypeEnumMap.put(ste.getTypeId(), ste);
            }
            surveyTypeInReqMap = new HashMap<>();
            for (SurveyTypeInRequest singleType : SurveyTypeInRequest.values()) {
                surveyTypeInReqMap.put(singleType.getTypeNameInRequest(), singleType);
            }
            // Placeholder names that mail templates may use; the loop below joins them into the
            // regex "\$(RequesterName|TicketTitle|...|MiddleName)".
            String[] wildCards = {"RequesterName", "TicketTitle", "TicketID", "TicketDesc",
                "TicketLink", "CreatedDate", "CompletedDate", "ClosureCode",
                "SurveyLink", "SkipSurvey", "FirstName", "LastName", "MiddleName"};
            List<String> wildCardList = new ArrayList(Arrays.asList(wildCards));
            StringBuilder pattern = new StringBuilder();
            pattern.append("\\$(");
            for (String key : wildCardList) {
                pattern.append(key).append("|");
            }
            // Drops the trailing "|" left by the loop, e.g. "\$(A|B|" becomes "\$(A|B" before ")"
            // is appended.
            pattern.setLength(pattern.length() - 1);
            pattern.append(")");
            wildCardPattern = Pattern.compile(pattern.toString());
        } catch (Exception grbe) {
            logger.log(Level.SEVERE, "Exception occurred",grbe);
        }
    }

    /**
     * Synchronized so two threads calling it first at the same moment cannot both construct an
     * instance.
     */
    public static synchronized SurveyUtil getInstance() throws Exception {
        if (surveyUtil == null) {
            surveyUtil = new SurveyUtil();
        }
        return surveyUtil;
    }
    
    /**
     * Survey listing kinds as they appear in requests, each naming which survey statuses and
     * survey types it admits.
     */
    public static enum SurveyTypeInRequest
     {
        ALL_SURVEYS("allticket"),
        ACTIVE("active"),
        INCIDENTS("incident"),
        ALL_RESPONDED_SURVEYS("all_responses"),
        RESPONDED_INCIDENTS("incident_response"),
        SERVICES("service"),
        RESPONDED_SERVICES("service_response"),
        INCIDENTS_N_SERVICES("incidentNservice"),
        RESPONDED_INCIDENTS_N_SERVICES("incidentNservice_response"),
        GENERAL("general"),
        RESPONDED_GENERAL("general_response"),
        DELETED("deleted");
        
        private String typeNameInRequest;
        SurveyTypeInRequest(String typeExp)
        {
            typeNameInRequest=typeExp;
        }
        /**
         * Both maps are keyed by the constant's name() and filled by the static block below, which
         * runs after every constant exists.
         */
        private static Map<String,List<SurveyStatusEnum>> statusEnumListForReqType = new HashMap<>();
        private static Map<String,List<SurveyTypeEnum>> typeEnumListForReqType = new HashMap<>();
        
        /**
         * Kinds absent from a map get an empty list from the getters; for example ALL_SURVEYS has
         * types but no status list, and GENERAL has PERIODIC as its sole type and no status list.
         */
        static
        {
            statusEnumListForReqType.put(ACTIVE.name(), Arrays.asList(SurveyStatusEnum.RUNNING));
            statusEnumListForReqType.put(ALL_RESPONDED_SURVEYS.name(),
                                        Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
            statusEnumListForReqType.put(RESPONDED_INCIDENTS.name(),
                                        Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
            statusEnumListForReqType.put(RESPONDED_SERVICES.name(),
                                        Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
            statusEnumListForReqType.put(RESPONDED_INCIDENTS_N_SERVICES.name(),
                                        Arrays.asList(SurveyStatusEnum.RUNNING, SurveyStatusEnum.STOPPED, SurveyStatusEnum.DELETED));
            statusEnumListForReqType.put(DELETED.name(), Arrays.asList(SurveyStatusEnum.DELETED));

            typeEnumListForReqType.put(ALL_SURVEYS.name(),
                                        Arrays.asList(SurveyTypeEnum.INCIDENT, SurveyTypeEnum.SERVICE, SurveyTypeEnum.INCIDENTNSERVICE));
            typeEnumListForReqType.put(ACTIVE.name(),
                                        Arrays.asList(SurveyTypeEnum.INCIDENT, SurveyTypeEnum.SERVICE, SurveyTypeEnum.INCIDENTNSERVICE));
            typeEnumListForReqType.put(INCIDENTS.name(),Arrays.asList(SurveyTypeEnum.INCIDENT));
            typeEnumListForReqType.put(RESPONDED_INCIDENTS.name(),Arrays.asList(SurveyTypeEnum.INCIDENT));
            typeEnumListForReqType.put(SERVICES.name(),Arrays.asList(SurveyTypeEnum.SERVICE));
            typeEnumListForReqType.put(RESPONDED_SERVICES.name(),Arrays.asList(SurveyTypeEnum.SERVICE));
            typeEnumListForReqType.put(INCIDENTS_N_SERVICES.name(),Arrays.asList(SurveyTypeEnum.INCIDENTNSERVICE));
            typeEnumListForReqType.put(RESPONDED_INCIDENTS_N_SERVICES.name(),Arrays.asList(SurveyTypeEnum.INCIDENTNSERVICE));
            typeEnumListForReqType.put(GENERAL.name(),Arrays.asList(SurveyTypeEnum.PERIODIC));
            typeEnumListForReqType.put(RESPONDED_GENERAL.name(),Arrays.asList(SurveyTypeEnum.PERIODIC));
        }
        
        /**
         * Returns the admitted statuses, or the immutable Collections.EMPTY_LIST when the kind has
         * none, e.g. INCIDENTS gives an empty status list.
         */
        public List<SurveyStatusEnum> getAllowedSurveyStatusEnums()
            {
                List<SurveyStatusEnum> statusEnumList = statusEnumListForReqType.get(this.name());
                return statusEnumList != null ? statusEnumList : Collections.EMPTY_LIST;
            }
        public List<SurveyTypeEnum> getAllowedSurveyTypeEnums()
            {
                List<SurveyTypeEnum> typeEnumList = typeEnumListForReqType.get(this.name());
                return typeEnumList != null ? typeEnumList : Collections.EMPTY_LIST;
            }
        public String getTypeNameInRequest()
        {
            return typeNameInRequest;   
        }
     }
    
    /**
     * Maps a request string to its kind, e.g. "incidentNservice" → INCIDENTS_N_SERVICES; a string
     * not in the table throws instead of returning null.
     */
    public SurveyTypeInRequest getSurveyTypeInRequestFor(String typeName) throws Exception
    {
        SurveyTypeInRequest nameInReqEnum = surveyTypeInReqMap.get(typeName);
        if(nameInReqEnum==null)
        {
            throw new Exception("Unsupported type passed into request");
        }
        return nameInReqEnum;
    }

    /**
     * Survey_Main.STATUSID values; Survey_Translation.STATUSID uses the RUNNING and STOPPED values
     * too, see toggleTranslationStatus.
     */
    private static enum SurveyStatusEnum
    {
        RUNNING(1l),
        STOPPED(2L),
        DELETED(3l), //DELETED(3) = marked as deleted but survey entry not removed from survey_main if there are responses.
        SAVED(4l);
        private Long idVal;
        SurveyStatusEnum(Long id) {
            idVal = id;
        }
        public Long getStatusId() {
            return idVal;
        }
    }
    
    /**
     * Survey_Main.TYPEID and Survey_Response_Main.TYPEID values; PERIODIC is the user-group survey
     * sent on a schedule, and the other three are tied to tickets.
     */
    private static enum SurveyTypeEnum
     {
        INCIDENT(1l),
        SERVICE(2l),
        INCIDENTNSERVICE(3l),
        PERIODIC(4l);
        
        private Long idVal;
        SurveyTypeEnum(Long id)
        {
            idVal = id;
        }
        public Long getTypeId()
        {
            return idVal;
        }
     }
    
    /**
     * Result of preLoadCheck: the response row it checked and whether the response is still
     * unanswered. It is a non-static inner class, so instances are created through a SurveyUtil
     * instance.
     */
    public class SurveyResponseRowData
    {
        private Row surveyMainRowObj = null;
        /**
         * Starts true; preLoadCheck passes false when RESPONSETIME is already set.
         */
        private boolean unanswered = true;
        /**
         * Stays false until successOperation(true) is called by code in the same package.
         */
        private boolean operationSuccess = false;
                
        public SurveyResponseRowData(Row surveyMainRow)
            {
                surveyMainRowObj = surveyMainRow;
            }
        public SurveyResponseRowData(Row surveyMainRow, boolean unansweredSurvey)
            {
                surveyMainRowObj = surveyMainRow;
                unanswered = unansweredSurvey;
            }
        public boolean isUnAnsweredSurvey()
            {
                return unanswered;
            }
        public Long getSurveyTypeId()
            {
                return (Long)surveyMainRowObj.get("TYPEID");
            }
        public Long getSurveyId()
            {
                return (Long)surveyMainRowObj.get("SURVEYID");
            }
        void successOperation(boolean success)
            {
                operationSuccess=success;
            }
        public boolean isOperationSuccessful()
            {
                return operationSuccess;
            }
    }
    

    /**
     * Sets a survey running. A survey with a non-negative LOOPINTERVAL becomes RUNNING, and ticket
     * surveys also get STARTTIME and are appended to the survey order if absent. A periodic survey
     * with a negative interval is sent at once and set to STOPPED, so it runs a single time.
     * DELETED surveys and unknown statuses are left unchanged.
     */
    public void startSurvey(Long sID) throws Exception {
        // Changes are made on a clone of the cached list and then written with
        // ResourcesUtil.update; sID must be present in that list, since the row is read without a
        // null check.
        DataObject surveyDO = (DataObject) getSurveyListDO().clone();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        int loop_interval = (int) sRow.get("LOOPINTERVAL");
        String title = (String)sRow.get("SURVEYNAME");
        Long typeID = (Long)sRow.get("TYPEID");
        Long statusID = (Long)sRow.get("STATUSID");
        // A status id with no enum constant gives null and, like DELETED, skips both branches.
        SurveyStatusEnum statusEnum = surveyStatusEnumMap.get(statusID);
        if(statusEnum!=null && statusEnum!=SurveyStatusEnum.DELETED)
        {
            if(loop_interval>=0)
            {
               sRow.set("STATUSID", SurveyStatusEnum.RUNNING.getStatusId());
               boolean ticketBasedSurvey = !typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId());//survey start time needed only for incident/service based survey
               if(ticketBasedSurvey){
                   sRow.set("STARTTIME", System.currentTimeMillis());
               }
               // The row is updated in the cloned object before the write, so the STATUSID and
               // STARTTIME changes are part of it.
               surveyDO.updateRow(sRow);
               ResourcesUtil.getInstance().update(surveyDO);
               addHistory(sID,bnd.getString("sdp.admin.survey.history.start"), "survey_main", "edit");
               HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey","Survey "+title+" with ID "+sID+" started by "+sdUtil.getUserName(),"",2,2);
               // Ticket surveys take part in getMatchingSurveyNew's ordered walk, so they are the
               // ones added to the order.
               if(ticketBasedSurvey)
               {
                   JSONArray orderArr = getSurveyOrder();
                   boolean present=false;
                   // Scans the whole array; a survey already present keeps its position, e.g.
                   // restarting 9 in [5,9,12] leaves the order as it is, while starting 14 gives
                   // [5,9,12,14].
                   for(int i=0;i<orderArr.length();i++)
                        {
                            Long tempSurvey = orderArr.optLong(i);
                            if(tempSurvey.equals(sID))
                            {
                                present=true;
                            }
                        }
                   // updateSurveyOrder rewrites the stored JSON and evicts the cached copy, so the
                   // next getSurveyOrder reads the new order.
                   if(!present)
                   {
                       orderArr.put(sID);
                       updateSurveyOrder(orderArr);
                   }
               }
            }
            else if(loop_interval<0 && typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId()))//negative interval meaning immediate send
            {
                // One-shot path: the status never becomes RUNNING. preLoadCheck accepts answers
                // for a periodic survey with LOOPINTERVAL -1 whatever its status, which keeps
                // these links answerable after the survey is set to STOPPED below.
                addHistory(sID, bnd.getString("sdp.admin.survey.history.start"), "survey_main", "edit");
                // Without outgoing mail nothing is sent, but the survey still goes to STOPPED and
                // gets the stop history entry.
                if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured())
                {
                    // sendPeriodicSurvey creates the responses, schedules the mail task for this
                    // negative-interval case and stamps LASTSURVEYTIME.
                    sendPeriodicSurvey(sRow);
                }
                else
                {
                    logger.log(Level.INFO, "Outgoing mail server is not configured");
                    HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey", "Outgoing mail server is not configured"
                                ,"", 1, 4);
                    
                }
                sRow.set("STATUSID", SurveyStatusEnum.STOPPED.getStatusId());
                surveyDO.updateRow(sRow);
                ResourcesUtil.getInstance().update(surveyDO);
                addHistory(sID, bnd.getString("sdp.admin.survey.history.stop"), "survey_main", "edit");
                HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey","Survey "+title+" with ID "+sID+" triggered by "+sdUtil.getUserName(),"",2,2);
            }
        }
    }
    
    /**
     * Sets a survey to STOPPED unless it is DELETED. For ticket survey types it also takes the id
     * out of the survey order and drops its ticket counters, so getMatchingSurveyNew no longer
     * considers it.
     */
    public void stopSurvey(Long sID) throws Exception {
        DataObject surveyDO = (DataObject) getSurveyListDO().clone();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        Long statusID = (Long)sRow.get("STATUSID");
        // A DELETED survey stays DELETED; stopping it changes nothing and writes no history.
        if(!statusID.equals(SurveyStatusEnum.DELETED.getStatusId()))
        {
            sRow.set("STATUSID", SurveyStatusEnum.STOPPED.getStatusId());
            String title = (String)sRow.get("SURVEYNAME");
            Long typeID = (Long)sRow.get("TYPEID");
            surveyDO.updateRow(sRow);
            ResourcesUtil.getInstance().update(surveyDO);
            addHistory(sID,bnd.getString("sdp.admin.survey.history.stop"), "survey_main", "edit");
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey","Survey "+title+" with ID "+sID+" stopped by "+sdUtil.getUserName(),"",2,2);

            // Unknown type ids give null and skip the order cleanup, as do periodic surveys, which
            // are not placed in the order.
            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(typeID);
            if(typeEnum!=null && typeEnum!=SurveyTypeEnum.PERIODIC)
            {
               JSONArray orderArr= getSurveyOrder();
               // Rebuilds the order without sID, keeping the others in place, e.g. [5,9,12] with
               // sID 9 becomes [5,12].
               JSONArray newOrder = new JSONArray();
               for(int i=0;i<orderArr.length();i++)
               {
                   Long tempSurvey = orderArr.optLong(i);
                   if(!tempSurvey.equals(sID))
                   {
                       newOrder.put(tempSurvey);
                   }
               }
               updateSurveyOrder(newOrder);
               // Reads the counter map (external cache first), removes this survey's entry and
               // writes the map back to both the field and the external cache.
               surveyVsCountMap = getSurveyVsCountMap();
               surveyVsCountMap.remove(sID);
               setSurveyVsCountMap(surveyVsCountMap);
            }
        }
    }
    
    /**
     * Removes a survey. With zero VALID_RESPONSES the row is deleted through the v3 delete API;
     * otherwise STATUSID becomes DELETED so existing responses keep their survey. A running ticket
     * survey is then taken out of the order and its counters are dropped. An id not in the cached
     * list throws.
     */
    public void deleteSurvey(Long sID) throws Exception {
        DataObject surveyDO = (DataObject) getSurveyListDO().clone();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        if(sRow!=null)
        {
            // VALID_RESPONSES must be set, since it is unboxed to int.
            int validResp = (int)sRow.get("VALID_RESPONSES");
            String title = (String)sRow.get("SURVEYNAME");
            Long statusID = (Long)sRow.get("STATUSID");
            Long typeID = (Long)sRow.get("TYPEID");
            if(validResp==0)
            {
                
                // The API call runs as the current user; its result counts as success only when
                // response_status.status is exactly "success", and only then are history and the
                // system log written.
                APIRequest delRequest = SDPAPIUtil.invokeDeleteAPI("survey_main", sID, null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
                JSONObject delResponse = delRequest.er.getResultJSON(EntityOperation.DELETE);
                if (delResponse != null && delResponse.has("response_status")) {
                    JSONObject rs = delResponse.optJSONObject("response_status");
                    if (rs != null && rs.has("status") && "success".equals(rs.optString("status"))) {
                        logger.log(Level.INFO,"surveydeleted successfully");
                        addHistory(sID, bnd.getString("sdp.admin.survey.history.delete"), "survey_main", "delete");
                        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey","Survey "+title+" with ID "+sID+" deleted by "+sdUtil.getUserName(),"",2,3);

                   }
                     else {
                         logger.log(Level.INFO,"unable to remove site_ip_mapping for the site being deleted") ;
                     }
                }
            }
            else
            {
                sRow.set("STATUSID", SurveyStatusEnum.DELETED.getStatusId());
                surveyDO.updateRow(sRow);
                ResourcesUtil.getInstance().update(surveyDO);
                addHistory(sID, bnd.getString("sdp.admin.survey.history.delete"), "survey_main", "edit");
                HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey","Survey "+title+" with ID "+sID+" marked as deleted by "+sdUtil.getUserName(),"",2,3);
           }
            // statusID was read before the change above, so this tests whether the survey was
            // RUNNING; running ticket surveys are the ones in the order (startSurvey adds them,
            // stopSurvey removes them).
            if(!typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId()) && surveyStatusEnumMap.get(statusID)==SurveyStatusEnum.RUNNING)
            {
               JSONArray orderArr= getSurveyOrder();
               JSONArray newOrder = new JSONArray();
               for(int i=0;i<orderArr.length();i++)
               {
                   Long tempSurvey = orderArr.optLong(i);
                   if(!tempSurvey.equals(sID))
                   {
                       newOrder.put(tempSurvey);
                   }
               }
               updateSurveyOrder(newOrder);
               surveyVsCountMap = getSurveyVsCountMap();
               surveyVsCountMap.remove(sID);
               setSurveyVsCountMap(surveyVsCountMap);
            }
        }
        else
        {
            throw new Exception("Given SurveyId : "+sID+" is invalid one.");
        }
        
    }
    

    /**
     * Renders a Criteria tree as readable text. A leaf goes through criteriaToString; an inner
     * node becomes "<left> <operator> <right>". For DEPTID=[3] AND PRIORITYID=[2] the result is
     * "<department label> <is-word> <department name> and <priority label> <is-word> <priority
     * name>". A null criteria gives the localized no-criteria text.
     */
    public StringBuilder decomposeCriteria(Criteria queryCriteria) throws Exception {
        logger.log(Level.FINE, "Inside decomposeCriteria");
        StringBuilder critStr = new StringBuilder();
        if (queryCriteria != null) {
            Criteria right_criteria = queryCriteria.getRightCriteria();
            Criteria left_criteria = queryCriteria.getLeftCriteria();
            String comp = "";
            if (queryCriteria.getOperator() != null) {
                logger.log(Level.INFO, "setting comp when not null");
                // The code elsewhere expects the operator text with spaces around it, e.g. " AND
                // "; trimming and lowercasing turn that into "and" for display.
                comp = queryCriteria.getOperator().toLowerCase().trim();
            }
            if (comp == null) {
                logger.log(Level.INFO, "setting comp and when null");
                comp = "and";
            }
            if (left_criteria == null && right_criteria == null) {
                critStr = criteriaToString(queryCriteria);
            }
            if (left_criteria != null) {
                // For an inner node critStr is still empty here, so this is just the left text;
                // the right side is appended after it.
                critStr = decomposeCriteria(left_criteria).append(critStr);
            }
            if (right_criteria != null) {
                critStr.append(" ").append(comp).append(" ").append(decomposeCriteria(right_criteria));
            }
        } else {
            critStr.append(bnd.getString("sdp.admin.survey.nocriteria"));
        }
        logger.log(Level.FINE, "returning critStr {0}", critStr);
        return critStr;
    }

    ;

	/**
	 * Instance-level sort on Survey_Config_Comment.COMMENTTIME; getSurveyListDO declares its own
	 * local sc, which hides this field inside that method.
	 */
	SortColumn sc = new SortColumn(Column.getColumn("Survey_Config_Comment","COMMENTTIME"),true);

	/**
	 * Turns one leaf criteria into "<column label> <comparator word> <value titles>". The value is
	 * read as an array: a Boolean array stands for the VIP flag, any other must be Long[].
	 * Requester criteria list user first names from AaaUser; other columns map to a criteria
	 * number whose options come from getCriteriaValues and are matched by id.
	 */
	private StringBuilder criteriaToString(Criteria crit) throws Exception
	{
		String columnName = crit.getColumn().getColumnName();
		StringBuilder critString = new StringBuilder();
		String colName2 = "";
		Long[] value;

		// A Boolean array is shown as the value 1, the VALUE that getCriteriaValues lists for the
		// single "yes" option of criteria 10.
		Class<?> componentType = (crit.getValue().getClass()).getComponentType();
		if(Boolean.class.isAssignableFrom(componentType))
		{
			Long[] temp = new Long[1];
			temp[0] = new Long(1);
			value = temp;
		}
		else
		{
			value = (Long[])crit.getValue();
		}

		int comp = crit.getComparator();
		int critNum = 0;

		// Requester ids are resolved by querying AaaUser and joining first names with ", "; the
		// last two characters drop the final separator, e.g. ids [4,7] give "<label> <word>
		// <name1>, <name2>".
		if(columnName.equals("REQUESTERID"))
		{
			critNum = 1;
			colName2 = bnd.getString("sdp.admin.survey.criteria.requester");

			critString.append(colName2);

			// Comparators 8 and 9 get the localized words sdp.criteria.1 and sdp.criteria.2; any
			// other comparator adds no word.
			if(comp == 8)
			{
				critString.append(" "+bnd.getString("sdp.criteria.1")+" ");
			}
			else
			if(comp == 9)
			{
				critString.append(" "+bnd.getString("sdp.criteria.2")+" ");
			}

			SelectQuery query = new SelectQueryImpl(new Table("AaaUser"));
			query.addSelectColumn(new Column("AaaUser","USER_ID"));
			query.addSelectColumn(new Column("AaaUser","FIRST_NAME"));

			// Queries with the whole id array and comparator 8, the comparator getRuleCriteria
			// writes for an "is" rule.
			query.setCriteria(new Criteria(new Column("AaaUser","USER_ID"),value,8));

			DataObject dataObject = (DataObject)DataAccessUtil.getInstance().get(query);
			Iterator<Row> iterator = dataObject.getRows("AaaUser");

			while(iterator.hasNext())
			{
				Row r = iterator.next();
				critString.append((String)r.get("FIRST_NAME")+", ");
			}

			return new StringBuilder(critString.substring(0,critString.length()-2));
		}
		else if(columnName.equals("DEPTID"))
		{
			// critNum follows the numbering used by getCriteriaValues and getAllCriteriaValues (1
			// requester through 16 mode); changing one of these lists means changing the others.
			critNum = 2;
			colName2 = bnd.getString("sdp.admin.survey.criteria.department");
		}
		else if(columnName.equals("PRIORITYID"))
		{
			critNum = 3;
			colName2 = bnd.getString("sdp.admin.survey.criteria.priority");
		}
		else if(columnName.equals("CATEGORYID"))
		{
			critNum = 4;
			colName2 = bnd.getString("sdp.admin.survey.criteria.category");
		}
		else if(columnName.equals("LEVELID"))
		{
			critNum = 5;
			colName2 = bnd.getString("sdp.admin.survey.criteria.level");
		}
		else if(columnName.equals("SITEID"))
		{
			critNum = 6;
			colName2 = bnd.getString("sdp.admin.survey.criteria.site");
		}
		else if(columnName.equals("URGENCYID"))
		{
			critNum = 7;
			colName2 = bnd.getString("sdp.admin.survey.criteria.urgency");
		}
		else if(columnName.equals("IMPACTID"))
		{
			critNum = 8;
			colName2 = bnd.getString("sdp.admin.survey.criteria.impact");
		}
		else if(columnName.equals("REQUESTTYPEID"))
		{
			critNum = 9;
			colName2 = bnd.getString("sdp.admin.survey.criteria.reqtype");
		}
		else if(columnName.equals("ISVIPUSER"))
		{
			critNum = 10;
			colName2 = bnd.getString("sdp.admin.survey.criteria.vipuser");
		}
		else if(columnName.equals("QUEUEID"))
		{
			critNum = 11;
			colName2 = bnd.getString("sdp.admin.survey.criteria.queue");
		}
		else if(columnName.equals("SUBCATEGORYID"))
		{
			critNum = 12;
			colName2 = bnd.getString("sdp.admin.survey.criteria.subcategory");
		}
		else if(columnName.equals("ITEMID"))
		{
			critNum = 13;
			colName2 = bnd.getString("sdp.admin.survey.criteria.item");
		}
		else if(columnName.equals("SERVICEID"))
		{
			critNum = 14;
			colName2 = bnd.getString("sdp.request.serviceaffected");
		}
		else if(columnName.equals("TEMPLATEID"))
		{
			critNum = 15;
			colName2 = bnd.getString("sdp.admin.survey.criteria.template");
		}
		else if(columnName.equals("MODEID"))
		{
			critNum = 16;
			colName2 = bnd.getString("sdp.requests.common.mode");
		}

		critString.append(colName2);

		if(comp == 8)
		{
			critString.append(" "+bnd.getString("sdp.criteria.1")+" ");
		}
		else
		if(comp == 9)
		{
			critString.append(" "+bnd.getString("sdp.criteria.2")+" ");
		}

		// surveyGroupID 0 adds no catalog filter for templates (number 15), so incident and
		// service templates are both searched. A column not listed above keeps critNum 0, which
		// matches no case and yields an empty option list.
		JSONArray critArr = getCriteriaValues(critNum,0);
		// For each chosen id the first option whose VALUE equals it supplies the title; ids with
		// no option are passed over. optLong also reads the string "1" used by the VIP option.
		for(int i=0;i<value.length; i++)
		{
			for(int j=0;j<critArr.length(); j++)
			{
				Long val = critArr.optJSONObject(j).optLong("VALUE");
				if(val.equals(value[i]))
				{
					logger.log(Level.FINE,"Value matched i is {0}",i);
					// The first chosen id is written without a separator, later ones with ", "
					// before them.
					if(i == 0)
					{
						critString.append(critArr.optJSONObject(j).optString("TITLE"));
					}
					else
					{
						critString.append(", ").append(critArr.optJSONObject(j).optString("TITLE"));
					}
					break;
				}
			}
		}

		return critString;
	}

	/**
	 * Builds display properties for a question type. "trail" is true when showToUser is positive.
	 * "Rating" and "starRating" get step 1; "starRating" and "binaryValue" also get CSS class
	 * names for the selected and unselected states, and binaryValue names icons for its two
	 * options. Other types get "trail" alone.
	 */
	public JSONObject getStaticProps(String type, int showToUser) throws Exception
	{
		JSONObject props = new JSONObject();
		if(showToUser>0)
		{
			props.put("trail", true);
		}
		else
		{
			props.put("trail", false);
		}
		if(type.equals("Rating")) {
			props.put("step", 1);
		}
		else if(type.equals("starRating")){
			props.put("step", 1);
			JSONObject className = new JSONObject();
			className.put("selected","aspr star-fill1 icon-lg");
			className.put("unselected","aspr star-empty1 icon-lg");
			props.put("className",className);
		}
		else if(type.equals("binaryValue")){
			JSONObject className = new JSONObject();
			className.put("selected","selected");
			className.put("unselected","");
			className.put("option_1","cspr icon-sm thumbs-up");
			className.put("option_2","cspr icon-sm thumbs-down");
			props.put("className",className);
		}
		return props;
	}

	/**
	 * Stores the survey order as JSON text in the RANK column of the first Survey_Order row,
	 * inserting that row when the table is empty, then evicts the "SURVEY_ORDER" cache entry. The
	 * order lists running ticket survey ids in the priority getMatchingSurveyNew checks them.
	 */
	public void updateSurveyOrder(JSONArray orderArr) throws Exception
	{
		DataObject orderDO  = DataAccessUtil.getInstance().get("Survey_Order",(Criteria)null);
		Row orderRow = orderDO.getRow("Survey_Order");
		if(orderRow!=null)
		{
			orderRow.set("RANK",orderArr.toString());
			orderDO.updateRow(orderRow);
			ResourcesUtil.getInstance().update(orderDO);
		}
		else
		{
			orderRow =  new Row("Survey_Order");
			orderRow.set("RANK",orderArr.toString());
			DataObject orderNewDO =  ResourcesUtil.getInstance().constructDataObject();
			orderNewDO.addRow(orderRow);
			ResourcesUtil.getInstance().add(orderNewDO);
		}
		// Eviction comes after the write, so a reload from this point sees the new RANK.
		CacheManager.getCacheRepository().removeCachedData("SURVEY_ORDER");    
	}

	/**
	 * Fetches ID and NAME of every user group.
	 */
	private DataObject getAllUserGroupDOForPeriodicSurvey() throws Exception
	{
		SelectQuery ugSql = new SelectQueryImpl(Table.getTable("UserGroups"));
		ugSql.addSelectColumn(Column.getColumn("UserGroups","ID"));
		ugSql.addSelectColumn(Column.getColumn("UserGroups","NAME"));

		DataObject ugDo  = DataAccessUtil.getInstance().get(ugSql);

		return ugDo;
	}

	/**
	 * Returns the Survey_Main list from the platform cache entry "SURVEY_MAIN", loading and
	 * caching it on a miss. Callers that change rows (startSurvey, stopSurvey, deleteSurvey,
	 * filterAndSendDueSurvey, sendPeriodicSurvey) clone the result first; read-only callers use it
	 * as returned. Only the columns selected below are loaded, so a new Survey_Main column that
	 * callers read must be added here.
	 */
	public DataObject getSurveyListDO() throws Exception
	{
		logger.log(Level.FINE,"Inside getSurveyListDO ");
		List tableNames = new ArrayList(1);
		tableNames.add("Survey_Main");

		DataObject surveyDO = (DataObject)CacheManager.getCacheRepository().getFromCache("SURVEY_MAIN" , tableNames , true);

		if(surveyDO == null)
		{
			SelectQuery query = new SelectQueryImpl(new Table("Survey_Main"));
			query.addSelectColumn(new Column("Survey_Main","SURVEYID"));
			query.addSelectColumn(new Column("Survey_Main","STATUSID"));
			query.addSelectColumn(new Column("Survey_Main","TYPEID"));
			query.addSelectColumn(new Column("Survey_Main","LOOPINTERVAL"));
			query.addSelectColumn(new Column("Survey_Main","SURVEYNAME"));
			query.addSelectColumn(new Column("Survey_Main","QUERYID"));
			query.addSelectColumn(new Column("Survey_Main","PCTUSER"));
			query.addSelectColumn(new Column("Survey_Main","VALID_RESPONSES"));
			query.addSelectColumn(new Column("Survey_Main","SURVEYMODE"));
			query.addSelectColumn(new Column("Survey_Main","LASTSURVEYTIME"));
			query.addSelectColumn(new Column("Survey_Main","STARTTIME"));
			query.addSelectColumn(new Column("Survey_Main","SUBMISSION_TYPE"));
			query.addSelectColumn(new Column("Survey_Main","ENDTIME"));
			query.addSelectColumn(new Column("Survey_Main","IS_COMMENTS_MANDATORY"));
			query.addSelectColumn(new Column("Survey_Main","IS_COMMENTS_REQUIRED"));
			query.addSelectColumn(new Column("Survey_Main","HELPDESKID"));
			query.addSelectColumn(new Column("Survey_Main","MODULE_STATUS_ID"));
			query.addSelectColumn(new Column("Survey_Main","COMMENT_PERCENTAGE"));
			// Ascending STATUSID puts RUNNING (1) rows first when the list is iterated.
			SortColumn sc = new SortColumn(Column.getColumn("Survey_Main","STATUSID"),true);
			query.addSortColumn(sc);

			surveyDO = DataAccessUtil.getInstance().get(query);

			CacheManager.getCacheRepository().addToCache("SURVEY_MAIN" , surveyDO , tableNames);
		}
		return surveyDO;
	}

	/**
	 * Returns a clone of the cached Survey_Mail templates ("SURVEY_MAIL"); callers such as
	 * toggleEmailTranslationStatus change rows of that clone.
	 */
	private DataObject getEmailConfigDO() throws Exception
	{
		List<String> tableNames = new ArrayList<>(1);
		tableNames.add("Survey_Mail");

		DataObject emailDO = (DataObject)CacheManager.getCacheRepository().getFromCache("SURVEY_MAIL" , tableNames , true);

		if (emailDO == null) 
		{
			SelectQuery query = new SelectQueryImpl(new Table("Survey_Mail"));
			query.addSelectColumn(new Column("Survey_Mail","CONFIGID"));
			query.addSelectColumn(new Column("Survey_Mail","LANGUAGEID"));
			query.addSelectColumn(new Column("Survey_Mail","TYPEID"));
			query.addSelectColumn(new Column("Survey_Mail","STATUSID"));
			query.addSelectColumn(new Column("Survey_Mail","CREATEDBY"));
			query.addSelectColumn(new Column("Survey_Mail","MESSAGE"));
			query.addSelectColumn(new Column("Survey_Mail","THANKSMESSAGE"));
			query.addSelectColumn(new Column("Survey_Mail","SUCCESSMESSAGE"));
			query.addSelectColumn(new Column("Survey_Mail","FAILUREMESSAGE"));
			query.addSelectColumn(new Column("Survey_Mail","DESCRIPTION"));

			emailDO = DataAccessUtil.getInstance().get(query);

			CacheManager.getCacheRepository().addToCache("SURVEY_MAIL" , emailDO , tableNames);
		}

		return (DataObject)emailDO.clone();
	}

	/**
	 * Picks the mail template row for a survey type and language. PERIODIC uses its own type;
	 * INCIDENT, SERVICE, INCIDENTNSERVICE and a null type all use the INCIDENT template. The row
	 * must match the language and have STATUSID 1; if none does, the row with no language is
	 * returned. E.g. SERVICE with language 5 whose translation has STATUSID 2 falls back to the
	 * default incident template.
	 */
	private Row getMatchingTranslation(SurveyTypeEnum typeEnum, Long langID) throws Exception
	{
		DataObject emailDO = getEmailConfigDO();

		Long typeId = (typeEnum == SurveyTypeEnum.PERIODIC) ? typeEnum.getTypeId() : SurveyTypeEnum.INCIDENT.getTypeId();
		Criteria c1 = new Criteria(new Column("Survey_Mail","TYPEID"),typeId,0);
		Criteria langCrit = new Criteria(new Column("Survey_Mail","LANGUAGEID"),langID,0);
		langCrit = langCrit.and(new Criteria(new Column("Survey_Mail","STATUSID"),1,0));
		Row transRow = emailDO.getRow("Survey_Mail",c1.and(langCrit));
		if(transRow == null)
		{
			// Fall back to the default translation, which has no language
			langCrit =  new Criteria(new Column("Survey_Mail","LANGUAGEID"),null,0);
			return emailDO.getRow("Survey_Mail",c1.and(langCrit));
		}
		else
		{
			return transRow;
		}

	} 

	/**
	 * Reads the LANGUAGE name for an id from the cached language list; returns null when no row
	 * has that id.
	 */
	public String getLangNameFromId(Long langID) throws Exception
	{
		String langname = null;
		Criteria crit = new Criteria(new Column("SurveyLanguages", "LANGUAGEID"), langID, 0);
		DataObject langDO = getSurveyLangDO(crit);
		Row langRow = langDO.getRow("SurveyLanguages");
		if (langRow != null) {
			langname = (String) langRow.get("LANGUAGE");

		}

		return langname;
	}

	/**
	 * With a criteria, copies the matching language rows, each cloned, into a new
	 * WritableDataObject; with null it returns what getLangDOFromCache gave.
	 */
	private DataObject getSurveyLangDO(Criteria crit) throws Exception
	{
		DataObject langDO = getLangDOFromCache();

		if(crit == null)
		{
			return langDO;
		}
		else
		{
			logger.log(Level.SEVERE, "crit : {0}", crit);
			WritableDataObject toRet = new WritableDataObject();
			DataObject newDO = (DataObject)langDO.clone();	
			Iterator iterator = newDO.getRows("SurveyLanguages",crit);
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				toRet.addRow((Row)row.clone());
			}
			return toRet;
		}
	}

	/**
	 * Flips one language-specific mail template between enabled (STATUSID 1) and disabled (2) and
	 * records the change in the admin audit history and system log. The default template (no
	 * LANGUAGEID) and ids not found are left unchanged. A status other than 1 becomes 1.
	 */
	public void toggleEmailTranslationStatus(Long configid) throws Exception
	{
		DataObject emailDO = getEmailConfigDO();
		Criteria c1 = new Criteria(new Column("Survey_Mail","CONFIGID"),configid,0);
		c1 = c1.and(new Criteria(new Column("Survey_Mail","CREATEDBY"),1,1));
		Row emailRow = emailDO.getRow("Survey_Mail",c1);
		if(emailRow!=null && emailRow.get("LANGUAGEID")!=null)
		{
			DataObject dummy_emailDO = (DataObject)emailDO.clone();
			int status = (Integer)emailRow.get("STATUSID");
			// E.g. status 1 becomes 2 ("disabled"), status 2 becomes 1 ("enabled").
			int new_status = status==1 ? 2 : 1;
			emailRow.set("STATUSID",new_status);
			dummy_emailDO.updateRow(emailRow);
			ResourcesUtil.getInstance().update(dummy_emailDO);
			String langName = getLangNameFromId((Long)emailRow.get("LANGUAGEID"));
			String newStatusString = "enabled";
			if(new_status == 2){
				newStatusString = "disabled";
			}
			String oldStatus = "disabled";
			if("disabled".equals(newStatusString)){
				oldStatus = "enabled";
			}
			// The audit entry uses module "survey_email" with operation "delete" and the language
			// name as deletedColumnName, carrying the old and new state as text.
			HashMap<String, Object> paramMap = new HashMap<>();
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
			paramMap.put("entityId",getEntityIDforSurveyEmail());
			paramMap.put("module","survey_email");
			paramMap.put("operation","delete");
			paramMap.put("deletedColumnName",langName);
			paramMap.put("previousValue",oldStatus );
			paramMap.put("currentValue",newStatusString);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,null,paramMap);
			HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Survey Email Config","Email config with language "+langName+ " is "+newStatusString+" by "+sdUtil.getUserName(),"",2,2);
		}

	}

	/**
	 * Returns {"ticket_list": ..., "general_list": ...}; ticket surveys share the INCIDENT
	 * templates, so one list covers all three ticket types.
	 */
	public JSONObject getEmailTranslationList() throws Exception
	{
		JSONObject mailObj = new JSONObject();


		DataObject emailDO = getEmailConfigDO();

		mailObj.put("ticket_list",getEmailTranslationData(emailDO,SurveyTypeEnum.INCIDENT));
		mailObj.put("general_list",getEmailTranslationData(emailDO,SurveyTypeEnum.PERIODIC));

		return mailObj;

	}

	/**
	 * Lists the templates of one type as JSON rows with id, lang_id, lang_name ("Default" when the
	 * language is null), status_id and the creator's name. Without localization support the
	 * default-language row is the one listed.
	 */
	private JSONArray getEmailTranslationData(DataObject emailDO, SurveyTypeEnum typeEnumForCrit) throws Exception
	{
		JSONArray arrToaddData = new JSONArray();

		Criteria criteria = new Criteria(new Column("Survey_Mail","TYPEID"),typeEnumForCrit.getTypeId(),0);

		if(!ResourcesUtil.getInstance().isLocalizationSupported())
		criteria = criteria.and(new Criteria(new Column("Survey_Mail","LANGUAGEID"),null,0));
		
		Iterator itr = emailDO.getRows("Survey_Mail", criteria);

		while(itr.hasNext())
		{
			Row rowMail = (Row)itr.next();
			JSONObject rowObj = new JSONObject();
			rowObj.put("id", rowMail.get("CONFIGID"));
			Long langID = (Long)rowMail.get("LANGUAGEID");
			rowObj.put("lang_id", langID);
			if(langID == null){
				rowObj.put("lang_name","Default");
			}
			else{
				rowObj.put("lang_name",getLangNameFromId(langID));
			}
			rowObj.put("status_id", (Integer)rowMail.get("STATUSID"));
			Long ownerid = (Long)rowMail.get("CREATEDBY");
			rowObj.put("createdby",sdUtil.getUserName(ownerid));

			arrToaddData.put(rowObj);
		}
		return arrToaddData;
	}

	/**
	 * Saves or updates a stored SelectQuery on UserGroups whose ID criteria holds the chosen group
	 * ids, and returns its QUERYID. With no ids it returns -1, after deleting the stored query
	 * when updating; getPeriodicUserList and getUserGroupsList read a non-positive id as all
	 * users, and getPeriodicCriteria returns an empty list for it.
	 */
	public Long createPeriodicSelectQuery(long[] ugArr, int isUpdate, Long queryID) throws Exception
	{
		logger.log(Level.FINE,"Inside createperiodicselectquery");			
		if(ugArr.length<1)
		{
			if(isUpdate == 1 && queryID!=null)
			{
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery","QUERYID"),queryID,0));
			}
			return -1L;
		}

		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserGroups"));
		query.addSelectColumn(new Column("UserGroups","*"));
		query.setCriteria(new Criteria(new Column("UserGroups","ID"),ugArr,8));


		// isUpdate 1 with an existing id rewrites that stored query in place and keeps its id;
		// otherwise a new stored query is added and its generated QUERYID returned.
		if(isUpdate == 1 && queryID != -1L)
		{
			DataObject selectDO = QueryUtil.getSelectQueryDO(queryID);
			QueryUtil.updateDOWithSelectQuery(selectDO,query,queryID);

			ResourcesUtil.getInstance().update(selectDO);


		}
		else
		{
			DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
			Row row = QueryUtil.addSelectQueryIntoDO(query,dataobject);
			ResourcesUtil.getInstance().add(dataobject);
			queryID = (Long)row.get("QUERYID");
		}

		return queryID;
	}

	/**
	 * Turns a stored periodic query back into UI rows: an ID criteria value [3, 8] becomes
	 * [{"user_group":3},{"user_group":8}]. A negative id, or a criteria on another column, gives
	 * an empty array.
	 */
	public JSONArray getPeriodicCriteria(Long queryID) throws Exception
	{
		logger.log(Level.FINE,"Inside createperiodiccriteria for query id {0}",queryID);
		JSONArray critArr = new JSONArray();

		if(queryID < 0L)
		{
			return critArr;
		}

		SelectQuery sq = QueryUtil.getSelectQuery(queryID);
		Criteria crit = sq.getCriteria();
		Object obj = crit.getValue();
		Long[] ids = (Long[])obj;


		String name = crit.getColumn().getColumnName();
		crit.getColumn().getTableAlias();

		if(obj!=null && obj.getClass().isArray() && name.equals("ID"))
		{
			for(int i=0;i<ids.length;i++)
			{
				JSONObject critObj = new JSONObject();
				logger.log(Level.INFO,"object value is {0}",ids[i]);
				critObj.put("user_group",ids[i]);
				critArr.put(critObj);
			}
		}

		return critArr;
	}

	/**
	 * Builds the query for periodic survey recipients. It starts from HdServiceDeskUtil's
	 * user-group filter query; for each selected group it loads that group's own stored query
	 * (UserGroups.QUERYID) and ORs their criteria, so a user in any chosen group qualifies. An
	 * EMAILID condition against null is ANDed on. With queryID 0 or less that condition is the
	 * whole criteria, so every user the base query returns is a candidate.
	 */
	protected SelectQuery getPeriodicUserList(Long queryID) throws Exception
	{
		logger.log(Level.FINE,"getting select query for id {0}",queryID);
		
		SelectQuery mainQuery = HdServiceDeskUtil.getInstance().getUserGroupsFilterQuery();
	
		Criteria mainCrit = null;
		if(queryID>0)
		{
			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
			Criteria crit = sq.getCriteria();
			Object obj = crit.getValue();
			Long[] ids = (Long[])obj;
			
			SelectQuery query = new SelectQueryImpl(new Table("UserGroups"));
			query.addSelectColumn(new Column("UserGroups","*"));
			query.setCriteria(new Criteria(new Column("UserGroups","ID"),ids,8));
			
			DataObject ugDO = DataAccessUtil.getInstance().get(query);
			logger.log(Level.FINE,"DataObject is {0}",ugDO);
			
			Iterator itr = ugDO.getRows("UserGroups");
						
			while(itr.hasNext())
			{
				Row ugRow = (Row)itr.next();
				Long qID = (Long)ugRow.get("QUERYID");
				SelectQuery ugQuery = QueryUtil.getSelectQuery(qID);
				Criteria ugCrit = ugQuery.getCriteria();
				if(mainCrit == null)
				{
					mainCrit = ugCrit;
				}
				else
				{
					// Groups A then B give (critB OR critA); the order of the OR does not change
					// which users match.
					mainCrit = ugCrit.or(mainCrit);
				}
			}
			
		}
		
		Criteria emailCrit = new Criteria(new Column("AaaContactInfo","EMAILID"),null,1);
		if(mainCrit==null)
		{
			mainCrit = emailCrit;
		}
		else
		{
			mainCrit = mainCrit.and(emailCrit);
		}
		
		mainQuery.setCriteria(mainCrit);
				
		
		return mainQuery;
		
	}

	/**
	 * Converts a ticket survey's stored query into the flat JSON rule list of setCriteriaContents;
	 * returns null, not an empty array, when the query has no criteria.
	 */
	public JSONArray createTicketCriteria(Long queryID) throws Exception
	{

		logger.log(Level.FINE,"Inside createcriteria,querid is {0}",queryID);
		JSONArray critArr = new JSONArray();
		SelectQueryImpl sq = (SelectQueryImpl)QueryUtil.getSelectQuery(queryID);
		Criteria crit = sq.getCriteria();

		if(crit == null)
		{
			return null;
		}

		critArr = setCriteriaContents(crit,critArr,null);

		return critArr;
	}

	/**
	 * Returns the number of days a sent survey link stays valid. The global setting
	 * survey/ResponseExpiry is read on the first call and kept on the singleton, so later changes
	 * to it are not seen by this instance; 365 is used when the setting row is missing.
	 */
	private int getExpiryPeriod() throws Exception {
		if (responseExpiry == -1) {
			Row globalRow = GlobalConfigUtil.getInstance().getGlobalConfigRow("survey", "ResponseExpiry");
			if(globalRow != null) {
				responseExpiry = Integer.parseInt((String) globalRow.get("PARAMVALUE"));
			}
			else {
				responseExpiry = 365; // the default fallback period if there is no config data yet
			}
		}
		return responseExpiry;
	}

	/**
	 * Flattens a Criteria tree, left to right, into a JSON array of leaf rules. Each leaf carries
	 * the operator that joins it to what precedes it, and the first leaf gets "and". E.g. (A OR B)
	 * AND C gives A "and", B "or", C "and". createTicketSelectQuery reads the list back the same
	 * way, ignoring the first rule's operator.
	 */
	public JSONArray setCriteriaContents(Criteria queryCriteria, JSONArray critArr, String comp) throws Exception {
		logger.log(Level.FINE, "Inside setCriteriaContents");
		Criteria right_criteria = queryCriteria.getRightCriteria();
		Criteria left_criteria = queryCriteria.getLeftCriteria();
		if (queryCriteria.getOperator() != null) {
			comp = queryCriteria.getOperator().toLowerCase().trim();
		}
		// Reached for a leaf that has no operator of its own and inherited none, such as the
		// leftmost leaf.
		if (comp == null) {
			comp = "and";
		}
		// A node with a left side recurses into it with no operator; its right side, if any,
		// inherits this node's operator.
		if (left_criteria == null && right_criteria == null) {
			critArr.put(getCriteriaJsonObject(queryCriteria, comp));
		} else if (left_criteria != null) {
			critArr = setCriteriaContents(left_criteria, critArr, null);
		}
		if (right_criteria != null) {
			critArr = setCriteriaContents(right_criteria, critArr, comp);
		}
		return critArr;
	}

	/**
	 * Converts a leaf criteria into {"logical_operator", "field", "condition", "values"}. The
	 * field names are the reverse of getRuleCriteria's switch, so the two lists must stay in step.
	 * Columns not listed are looked up through the MSP desk utility on SCP licenses; otherwise
	 * "field" stays null.
	 */
	public JSONObject getCriteriaJsonObject(Criteria crit, String comp) throws Exception {
		logger.log(Level.FINE, "Inside getCriteriaJsonObject");
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("logical_operator", comp);
		String condVal = null;
		int compVal = crit.getComparator();
		Object obj = crit.getValue();
		String selcrit = null;
		String name = (crit.getColumn()).getColumnName();
		(crit.getColumn()).getTableAlias();
		if (name.equals("REQUESTERID")) {
			selcrit = "requester";
		} else if (name.equals("DEPTID")) {
			selcrit = "department";
		} else if (name.equals("PRIORITYID")) {
			selcrit = "priority";
		} else if (name.equals("CATEGORYID")) {
			selcrit = "category";
		} else if (name.equals("LEVELID")) {
			selcrit = "level";
		} else if (name.equals("SITEID")) {
			selcrit = "site";
		} else if (name.equals("URGENCYID")) {
			selcrit = "urgency";
		} else if (name.equals("IMPACTID")) {
			selcrit = "impact";
		} else if (name.equals("REQUESTTYPEID")) {
			selcrit = "request_type";
		} else if (name.equals("ISVIPUSER")) {
			selcrit = "is_vipuser";
		} else if (name.equals("QUEUEID")) {
			selcrit = "group";
		} else if (name.equals("SUBCATEGORYID")) {
			selcrit = "subcategory";
		} else if (name.equals("ITEMID")) {
			selcrit = "item";
		} else if (name.equals("SERVICEID")) {
			selcrit = "service_category";
		} else if (name.equals("MODEID")) {
			selcrit = "mode";
		} else if (name.equals("TEMPLATEID")) {
			selcrit = "template";
		} else {
			if (ServiceDeskUtil.getInstance().isSCPLicense()) {
				selcrit = MSPFactory.getMSPDeskUtil().getColumnIdForSurveyCrit(name);
			}
		}
		logger.log(Level.INFO,"selcrit {0}",selcrit);
		jsonObj.put("field", selcrit);
		String finalVal = "";
		// String values with comparator 2 or 3 use '*' wildcards: "net*" gives "begins with" net,
		// "*lan" gives "ends with" lan, and "*printer*" gives "contains" (comparator 2) or "does
		// not contain" (comparator 3) printer. Comparators 0 and 1 give "is" and "is not".
		if (obj != null && obj instanceof String) {
			String value = (String) crit.getValue();
			int firstPerInd = value.indexOf("*");
			int lastPerInd = value.lastIndexOf("*"), valLength = value.length();
			if (compVal == 2) {
				if (firstPerInd == valLength - 1 && firstPerInd==lastPerInd) {
					condVal = "begins with";
					finalVal = value.substring(0, firstPerInd);
				} else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
					condVal = "ends with";
					finalVal = value.substring(1, valLength);
				} else {
					condVal = "contains";
					finalVal = value.substring(firstPerInd + 1, lastPerInd);
				}

			} else if (compVal == 3) {
				if (firstPerInd == valLength - 1 && firstPerInd==lastPerInd) {
					condVal = "begins with";
					finalVal = value.substring(0, firstPerInd);
				} else if (firstPerInd == 0 && firstPerInd == lastPerInd) {
					condVal = "ends with";
					finalVal = value.substring(1, valLength);
				} else {
					condVal = "does not contain";
					finalVal = value.substring(firstPerInd + 1, lastPerInd);
				}
			}

			else if (compVal == 0) {
				condVal = "is";
				 
				
			} else if (compVal == 1) {
				condVal = "is not";
			}

		} else if (obj != null && obj.getClass().isArray()) {
			// Array values are read back from the text of crit.toString(): the part between the
			// first "(" after position 0 and the next ")" is split at commas, and each piece is
			// cut after its first quote and before its last character, e.g. " '5'" gives 5.
			// Comparator 8 reads as "is", 9 as "is not".
			String vals = crit.toString();
			int startInd = vals.indexOf("(", 1); //start from atleast 1
			int endInd = vals.indexOf(")");
			vals = vals.substring(startInd + 1, endInd);
			String[] values = vals.split(",");
			String preVal = null;
			for (int i = 0; i < values.length; i++) {
				preVal = values[i];
				preVal=preVal.substring(preVal.indexOf("'")+1,preVal.length()-1);
				if(finalVal==null){
					finalVal=preVal;
				}else{
					finalVal=finalVal+","+preVal;
				}

			}

			if (compVal == 8) {
				condVal = "is";

			} else if (compVal == 9) {
				condVal = "is not";
			}
		} else if (obj == null) {
			// A null value is marked "notAssignedVAL", which also stops the display-value lookup
			// below.
			crit.toString();
			finalVal = "notAssignedVAL";//custom constraints
			if (compVal == 0) {
				condVal = "is";
			} else if (compVal == 1) {
				condVal = "is not";
			}
		}
		jsonObj.put("condition", condVal);
		ArrayList arrValue = CommonRuleUtil.getInstance().makeArrayList(finalVal,",");
		
		// CommonRuleUtil may put display "values" into jsonObj; when it does not, the raw id list
		// is used.
		if(!"notAssignedVAL".equals(finalVal)){
			CommonRuleUtil.getInstance().getCriteriaDisplayValues(selcrit,arrValue,jsonObj);
		}
			if(!jsonObj.has("values")){
		jsonObj.put("values", arrValue);
			}
		
		logger.log(Level.INFO," jsonObj :: {0}",jsonObj);
		return jsonObj;
	}

	/**
	 * Returns the survey exclusion settings as JSON: ruleArray from the CommonRule_SelectQuery
	 * rows with MODULENAME "survey", plus excludeTechnician and allowException as 1 or 0 from the
	 * global configuration.
	 */
	public JSONObject getGlobalRules() throws Exception {
		JSONObject globalRuleObj = new JSONObject();
		JSONArray surveyCritJson = new JSONArray();
        DataObject RuleDO = DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        if (RuleDO.containsTable("CommonRule_SelectQuery")) {
            surveyCritJson = CommonRuleUtil.getInstance().getCommonRuleJSON("survey", RuleDO);
        }
        globalRuleObj.put("ruleArray", surveyCritJson);
        if (excludeTechnician() == true) {
            globalRuleObj.put("excludeTechnician", 1);
        } else {
            globalRuleObj.put("excludeTechnician", 0);
        }
        if (allowException() == true) {
            globalRuleObj.put("allowException", 1);
        } else {
            globalRuleObj.put("allowException", 0);
        }
        logger.log(Level.FINE, "globalRuleObj is {0}", globalRuleObj.toString());
        return globalRuleObj;
	}

	/**
	 * Replaces the survey exclusion rules: existing rule rows are deleted, the rules in critVal
	 * are saved, and the two flags are written when their text differs from the stored value. The
	 * before and after JSON come from getGlobalRules around these writes and are compared by
	 * addAdminAuditHistory, so the first snapshot must be read before the delete.
	 */
	public void updateGlobalRules(JSONArray critVal, boolean excludeTech, boolean allowException) throws Exception {
		JSONObject oldJSON = new JSONObject();
		JSONObject newJSON = new JSONObject();
        oldJSON = getGlobalRules();
        DataObject RuleDO = DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        if (RuleDO.containsTable("CommonRule_SelectQuery")) {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0));
        }
        RuleDO = ResourcesUtil.getInstance().constructDataObject();
        RuleDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(critVal, "survey", RuleDO);
        RuleDO = ResourcesUtil.getInstance().add(RuleDO);
        String oldExcludeTech = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
        String oldAllowException = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
        // Stored values are compared as "true"/"false" text, so an unchanged flag is not
        // rewritten.
        if (!String.valueOf(excludeTech).equals(oldExcludeTech)) {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("ExcludeTechnician", "Survey", String.valueOf(excludeTech));
        }
        if (!String.valueOf(allowException).equals(oldAllowException)) {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("AllowException", "Survey", String.valueOf(allowException));
        }
        newJSON = getGlobalRules();
        this.addAdminAuditHistory(oldJSON, newJSON);
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Exclude Rules", "Exclude rules updated. ExcludeTechnician is changed from " + oldExcludeTech + " to " + String.valueOf(excludeTech) + " by " + sdUtil.getUserName(), "", 2, 2);
	}

	/**
	 * Returns true when the user matches none of the survey exclusion rules. Each rule's stored
	 * criteria is tested against the user's cached DataObject with isGlobalRule true, so a rule on
	 * a table the user object lacks counts as not matching.
	 */
	public boolean checkGLobalRuleForPeriodic(Long userID) throws Exception {
		DataObject userDO = HdServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		DataObject exclusionDO = getCommonRulesNew();
		Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");
		while (ruleRows.hasNext()) {
			Row critRows = (Row) ruleRows.next();
			Long queryID = (Long) critRows.get("QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
			Criteria queryCriteria = sq.getCriteria();
			if (queryCriteria != null) {
				boolean checkSurvey = matches(userDO, queryCriteria, true);
				if (checkSurvey) {
					logger.log(Level.FINE, "matches exclusion criteria");
					return false;
				} else {
					logger.log(Level.FINE, "matches no exclusion criteria");
				}
			}
		}
		return true;
	}

	/**
	 * Reads the LimitUserGroup setting once and keeps it; validSurveyObject rejects periodic
	 * surveys with more user groups than this. A missing or non-numeric setting makes parseInt
	 * throw.
	 */
	public int getUserGroupLimit() throws Exception {
		if (limitUserGroup == -1) {
			limitUserGroup = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("LimitUserGroup", "Survey"));
		}
		return limitUserGroup;
	}

	/**
	 * True for the exact text "true" alone; a missing setting reads as false.
	 */
	private boolean excludeTechnician() throws Exception {
		String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("ExcludeTechnician", "Survey");
		if ("true".equals(param)) {
			return true;
		}
		return false;
	}

	private boolean allowException() throws Exception {
		String param = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowException", "Survey");
		if ("true".equals(param)) {
			return true;
		}
		return false;
	}

	/**
	 * Lists survey templates through the v3 list API as the current user and sorts them into
	 * incident, service, combined and periodic arrays by type_id; templates with a type id outside
	 * the enum are dropped.
	 */
	public JSONObject getTemplateList() throws Exception{
		logger.log(Level.INFO,"inside getTemplateList");
		APIResult templateGetAll = (SDPAPIUtil.invokeListAPICall("survey_template", null, null, ServiceDeskUtil.getInstance().getUserId(), true, false)).result;
		JSONObject resultJSON = templateGetAll.getResultJSON(EntityOperation.GET);
		JSONArray templateIdArray=(JSONArray)resultJSON.get("survey_templates");
		JSONObject tempObj =new JSONObject();
		JSONObject listObj =new JSONObject();
		JSONArray incidentArr = new JSONArray(); 
		JSONArray serviceArr = new JSONArray(); 
		JSONArray combineArr = new JSONArray();	
		JSONArray periodicArr = new JSONArray();
		SurveyTypeEnum typeEnum;
		for(int iter=0;iter<templateIdArray.length();iter++){
			typeEnum = surveyTypeEnumMap.get(templateIdArray.getJSONObject(iter).getLong("type_id"));
			if(typeEnum == SurveyTypeEnum.INCIDENT){
				incidentArr.put(templateIdArray.getJSONObject(iter));
			}
			else if(typeEnum == SurveyTypeEnum.SERVICE){
				serviceArr.put(templateIdArray.getJSONObject(iter));	
			}
			else if(typeEnum == SurveyTypeEnum.INCIDENTNSERVICE){
				combineArr.put(templateIdArray.getJSONObject(iter));	
			}
			else if(typeEnum == SurveyTypeEnum.PERIODIC){
				periodicArr.put(templateIdArray.getJSONObject(iter));	
			}
		}
		listObj.put("incident_template", incidentArr);
		listObj.put("service_template", serviceArr);
		listObj.put("combined_template", combineArr);
		listObj.put("periodic_template", periodicArr);
		tempObj.put("template_list", listObj);
		logger.log(Level.INFO,"inside getTemplateList returniing {0}",tempObj);
		return tempObj;
	}

	/**
	 * Flips a translation's STATUSID between the RUNNING and STOPPED values, saves it, writes
	 * history against translationID and returns the localized action text. A status that is
	 * neither keeps its value and returns an empty action, while the row is still written and
	 * history is added.
	 */
	public String toggleTranslationStatus(DataObject surveyTranslationDO, Long translationID) throws Exception{
		String action = "";
		Row surveyTranslationRow = surveyTranslationDO.getFirstRow("Survey_Translation");
		Long languageId = (Long) surveyTranslationRow.getLong("LANGUAGEID");
		String languageName = SurveyUtil.getInstance().getLangNameFromId(languageId);
		Long statusId = (Long) surveyTranslationRow.getLong("STATUSID");
		if(statusId.longValue() == SurveyStatusEnum.RUNNING.getStatusId().longValue()){
			surveyTranslationRow.set("STATUSID",SurveyStatusEnum.STOPPED.getStatusId());
			action = bnd.getString("sdp.admin.survey.translation.toggle.disable",new String[]{languageName});
		}	
		else if(statusId.longValue() == SurveyStatusEnum.STOPPED.getStatusId().longValue()){
			surveyTranslationRow.set("STATUSID",SurveyStatusEnum.RUNNING.getStatusId());
			action = bnd.getString("sdp.admin.survey.translation.toggle.enable",new String[]{languageName});
		}	
		surveyTranslationDO.updateRow(surveyTranslationRow);
		ResourcesUtil.getInstance().update(surveyTranslationDO);
		addHistory(translationID, action, "survey_translation", "edit");
		return action;
	}

	/**
	 * Creates the response row for one surveyee and returns its RESPONSEID. Return codes: -1 when
	 * the surveyee has no email; 0 when the ticket already has a response and getExisting is
	 * false, or when the lookup or insert fails; the existing id when getExisting is true. A null
	 * surveyeeID means the ticket's requester. Ticket responses also get a
	 * SurveyResponseRequestMapping row; periodic ones store USERID instead.
	 */
	public Long addResponseEntry(Long surveyID, Long surveyeeID, Long ticketID, Long groupID, Boolean getExisting) throws Exception {
		if(surveyeeID == null){
			surveyeeID = WorkOrderUtil.getInstance().getWorkOrderRequesterID(ticketID);
		}
		DataObject userDO = sdUtil.getUserFromLRUCache(surveyeeID);
		Boolean containsEmail = false;
		// Email is taken from the cached user object; a user without a contact row counts as
		// having none.
		if (userDO.containsTable("AaaContactInfo") && userDO.getRow("AaaContactInfo").get("EMAILID")!=null) {
			containsEmail = true;
		}
		if (!containsEmail) {
			return -1L;
		}
		boolean newResponse = false;
		// groupID is a survey type id (1 to 4); it decides between the ticket and periodic
		// branches and is stored as the response TYPEID.
		SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
		if(typeEnum == null){
			throw new Exception("Given groupID is not an allowed value");
		}
		if(typeEnum != SurveyTypeEnum.PERIODIC){
			try {
				// One response per ticket: the mapping table is searched by WORKORDERID.
				// sendTicketSurvey calls first with getExisting false for the requester and then
				// with true for the on-behalf-of user, so both get the same response id.
				Long responseID = (Long) DBUtilities.getInstance().getResultObject("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"), ticketID, 0), "RESPONSEID");
				if(responseID != null){
					if(getExisting){
						return responseID;
					}
					else{
						logger.log(Level.INFO,"survey already triggered for this woID");
						return 0l;
					}
				}
				newResponse = true;
			}
			catch (Exception e) {
				logger.log(Level.SEVERE," Exception while trying check whether the surver for the request has already be created.",e);
			}
		}
		else{
			newResponse = true; //always create new responses for periodic surveys
		}
		if(newResponse){
			DataObject surveyMainDO = getSurveyListDO();
			Criteria surveyMainCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyID, 0);
			Row surveyMainRow = surveyMainDO.getRow("Survey_Main", surveyMainCriteria);
			// The response is written under the survey's helpdesk; the caller's helpdesk id is
			// saved and put back in finally even when the insert fails.
			Long helpdeskId = (Long) surveyMainRow.getLong("HELPDESKID");
			Long currentHelpdeskId = (Long) MDHThreadLocal.getHelpdesk();
			try {
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				DataObject responseDO = ResourcesUtil.getInstance().constructDataObject();
				Row responseRow = new Row("Survey_Response_Main");
				responseRow.set("SURVEYID", surveyID);
				responseRow.set("TYPEID", groupID);
				responseRow.set("HELPDESKID", helpdeskId);
				// Ticket responses start their expiry clock here through SENDTIME; periodic rows
				// are stored without SENDTIME, and preLoadCheck rejects a response whose SENDTIME
				// is null.
				if(typeEnum != SurveyTypeEnum.PERIODIC){
					responseRow.set("SENDTIME", new Long(System.currentTimeMillis()));
				}
				else{
					responseRow.set("USERID", surveyeeID);
				}
				if (ticketID != null && typeEnum != SurveyTypeEnum.PERIODIC) {
					Row requestMapRow = new Row("SurveyResponseRequestMapping");
					// The mapping row takes the RESPONSEID the new response row holds before the
					// update; both rows are written by the same update call.
					requestMapRow.set("RESPONSEID", responseRow.get("RESPONSEID"));
					requestMapRow.set("WORKORDERID", ticketID);
					responseDO.addRow(requestMapRow);
				}
				responseDO.addRow(responseRow);
				ResourcesUtil.getInstance().update(responseDO);
				Long responseID = (Long) responseRow.get("RESPONSEID");
				return responseID;
			}
			catch (Exception ex) {
				// A failed insert is logged and falls through to return 0.
				logger.log(Level.INFO,"Exception occurred while adding survey response row", ex.getMessage());
			}
			finally {
				MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
			}
		}
		return 0l;
	}

	/*
	 * Does the initial check Stage for the Response row given the responseID 
	 * 
	 * @params: responseID - the responseID of the response row to be loaded
	 * 
	 * @return: the response row data; invalid or expired responses throw an exception
	 */
	public SurveyResponseRowData preLoadCheck(Long responseID) throws Exception {
		// Loads the response by id and runs the checks below; an unknown id gives a null row and
		// the invalid-link error.
		return preLoadCheck(getSurveyResponseRow(responseID));
	}

	/*
	 * Does the initial check Stage for the Response row given the responseRow
	 * 
	 * @params: respRow - the response row to be loaded
	 * 
	 * @return: the response row data; invalid or expired responses throw an exception
	 */
	private SurveyResponseRowData preLoadCheck(Row respRow) throws Exception {

		if (respRow != null) {

			if (respRow.get("RESPONSETIME") != null) {
				logger.log(Level.INFO,"returning false resptime");
				// response has already been answered by the user for a survey
				return new SurveyResponseRowData(respRow, false);
			}

			// Order of checks: already answered, then missing SENDTIME, then expiry, then survey
			// status; the first that applies decides the outcome.
			Long sendTime = (Long) respRow.get("SENDTIME");
			int expiryPeriod = getExpiryPeriod();
			Long curTime = System.currentTimeMillis();

			// The expiry period is multiplied as a long: 365 days is 31,536,000,000 ms, beyond int
			// range. E.g. a link sent at time T with 365 days expires once the current time passes
			// T + 31,536,000,000.
			if (sendTime == null) {
				throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
			} else if ((sendTime + (new Long(expiryPeriod) * 24 * 60 * 60 * 1000) < curTime)){
				logger.log(Level.INFO,"returning false expiry");
				// submission time has elapsed with current time
				throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));	
			}
			Long surveyID = (Long) respRow.get("SURVEYID");
			DataObject surveyDO = getSurveyListDO();
			Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyID, 0);
			Row surveyRow = surveyDO.getRow("Survey_Main", crit);
			Long statusID = (Long) surveyRow.get("STATUSID");
			Long typeID = (Long) surveyRow.get("TYPEID");
			// Periodic surveys with LOOPINTERVAL -1 are one-shot and set to STOPPED right after
			// sending (see startSurvey), so they stay answerable; other periodic surveys must be
			// RUNNING.
			if(surveyTypeEnumMap.get(typeID) == SurveyTypeEnum.PERIODIC){
				int looptime = (Integer) surveyRow.get("LOOPINTERVAL");
				if(looptime != -1 && !statusID.equals(SurveyStatusEnum.RUNNING.getStatusId())){
					logger.log(Level.INFO,"returning false statusID");
					throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
				}
			}
			else if(surveyStatusEnumMap.get(statusID) != SurveyStatusEnum.RUNNING){
				// Ticket surveys must be RUNNING; a status id with no enum constant also fails
				// this test.
				logger.log(Level.INFO,"returning false statusID");
				// survey not active
				throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.expired"));
			}

			return new SurveyResponseRowData(respRow, true);

		} else {
			throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
		}
	}


    /**
     * Builds the report query over Survey_Response_Main joined to the ticket mapping and comment
     * tables, with joins for queue and technician filters added on demand. Rows must have a
     * non-null RESULT. A type of 1 to 4 filters TYPEID, where 3 means types 1 and 2; other values
     * add no type filter. Null arrays skip their filters, and fromDate, toDate and the two
     * satisfaction bounds add conditions when positive; fromDate and toDate must not be null.
     */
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
            // Moves toDate to the last second of that day: 86,399,000 ms is 23 h 59 min 59 s, so a
            // day starting at midnight includes responses up to 23:59:59.
            toDate += 86399000L;
            c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETIME"), toDate, 6));
        }
        // Queue ID Criteria
        if (queueIDS != null) {
            // The queue table is joined when a queue filter is given, and it joins on the
            // mapping's WORKORDERID, so the filter can be met by ticket responses alone.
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
            c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), low_satisfaction, 4));
        }
        if (high_satisfaction > 0) {
            c1 = c1.and(new Criteria(new Column("Survey_Response_Main", "RESULT"), high_satisfaction, 6));
        }
        sq.setCriteria(c1);
        // Sorted on SENDTIME with the false flag, the opposite direction of the true flag used for
        // name lists elsewhere in this class.
        SortColumn dsc = new SortColumn(Column.getColumn("Survey_Response_Main", "SENDTIME"), false);
        sq.addSortColumn(dsc);
        return sq;
    }

    /**
     * Runs the report query once and builds both charts from the same rows.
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
     * Adds a RESPONSETYPE condition on 3, the value getSummaryDetails counts as skipped, sets a
     * page range and returns the response list. The passed query itself is changed, so reusing it
     * afterwards keeps the extra condition and range.
     */
    public JSONObject getSurveyResponses(SelectQuery sq, int limit, int offset) throws Exception {
        JSONObject responseObj = new JSONObject();
        String reportType = "userBased";
        Criteria crit = sq.getCriteria();
        crit = crit.and(new Criteria(new Column("Survey_Response_Main", "RESPONSETYPE"), 3, 1));
        sq.setCriteria(crit);
        // The range start is offset + 1, e.g. offset 20 and limit 20 ask for 20 rows starting at
        // row 21.
        Range range = new Range(offset + 1, limit);
        sq.setRange(range);
        DataObject responseDO = DataAccessUtil.getInstance().get(sq);
        if (reportType.equals("userBased")) {
            responseObj.put("responses", getResponseList(responseDO));
        }
        return responseObj;
    }

    /**
     * Builds one JSON entry per response with requester details, result, localized time and an
     * optional shortened comment. requester_name is the first name alone ("Anonymous" when it is
     * "System"), while requester.fullname adds middle and last names when they are non-blank.
     */
    public JSONArray getResponseList(DataObject responseDO) throws Exception {
        Iterator itr = responseDO.getRows("Survey_Response_Main");
        JSONArray responseArr = new JSONArray();
        Long userID = sdUtil.getUserId();
        while (itr.hasNext()) {
            Row responseRow = (Row) itr.next();
            Long requesterid = (Long) responseRow.get("USERID");
            DataObject userDO = sdUtil.getUserFromLRUCache(requesterid);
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
                // Phone shows landline and mobile joined by ", ", whichever one is set, or an
                // empty string.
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
            Row commentRow = responseDO.getRow("Survey_Response_Comment", new Criteria(new Column("Survey_Response_Comment", "RESPONSEID"), responseID, 0));
            if (commentRow != null) {
                String commentText = commentRow.get("COMMENTTEXT").toString();
                // Longer comments are cut to 147 characters plus "...", 150 in total.
                if (commentText.length() > 150) {
                    commentText = commentText.substring(0, 147) + "...";
                }
                responseObj.put("comment", commentText);
            }
            responseArr.put(responseObj);
        }
        return responseArr;
    }

    /**
     * Selects the columns preLoadCheck reads; returns null when no response has this id.
     */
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

    /**
     * Counts responses by RESPONSETYPE: 1 completed, 2 partial, 3 skipped, other values ignored.
     * total_responses counts completed and partial, while has_response is also true when there are
     * skipped ones alone. E.g. 3 completed, 1 partial and 2 skipped give total 4 and has_response
     * true.
     */
    public JSONObject getSummaryDetails(DataObject responseDO) throws Exception {
        Iterator itr = responseDO.getRows("Survey_Response_Main");
        int total = 0;
        int partial = 0;
        int completed = 0;
        int skipped = 0;
        while (itr.hasNext()) {
            Row responseRow = (Row) itr.next();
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
        // Each label appends the count to the localized type name; the colours are fixed per
        // slice.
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
        boolean hasResponse = (skipped > 0 || total > 0);
        JSONObject summaryObj = new JSONObject();
        summaryObj.put("total_responses", total);
        summaryObj.put("has_response", hasResponse);
        summaryObj.put("summary", summaryArr);
        return summaryObj;
    }

    /**
     * Buckets RESULT values: above 75, 51 to 75, 26 to 50, and 1 to 25; zero or negative results
     * land in no bucket. The aggregate is sum / count as a whole percent, where sum adds every
     * result and count covers positive ones. E.g. results 80, 45 and 0 give sum 125, count 2 and
     * "62%" by integer division. With no positive result the aggregate is the number 0, not a
     * string.
     */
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
            // RESULT must be non-null; selectResponses keeps rows with a RESULT.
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
        if (count == 0) {
            levelObj.put("aggregate", 0);
        } else {
            levelObj.put("aggregate", (sum / count) + "%");
        }
        levelObj.put("levels", levelArr);
        return levelObj;
    }

    /**
     * Loads one response with its answers, comment, mapped ticket and that ticket's technician,
     * and merges the answers into the survey's question list from the v3 get API. Each question
     * gets "answer" from the answer row whose QUESID equals its ques_id. Ticket fields are added
     * when the WorkOrder table is present in the result.
     */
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
        // The first comment row of the response is the one shown.
        Row commentRow = responseDO.getRow("Survey_Response_Comment");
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

    /**
     * Looks up the SurveyLanguages LANGUAGEID for a locale string.
     */
    public Long getLangIdFromLocale(String locale) throws Exception {
        Long LangID = (Long) DBUtilities.getInstance().getResultObjectPP("SurveyLanguages",new Criteria(Column.getColumn("SurveyLanguages", "LOCALE"), (Object)locale, 12), "LANGUAGEID");
        return LangID;
    }

    /**
     * Picks the active survey locale for the user; an empty or null locale falls back to lang +
     * "_" + country. E.g. lang "fr" and country "CA" try "fr_CA", then an active locale starting
     * with "fr", then "default".
     */
    public String getLocale(String locale, String lang, String country) throws Exception {
        String match = "default";
        if (locale == null || "".equals(locale)) {
            String lang_country;
            lang_country = lang + "_" + country;
            match = this.getMatch(lang_country);
        } else {
            match = this.getMatch(locale);
        }
        return match;
    }

    /**
     * Exact match first, then the first active locale with the same two-letter language; "zh" and
     * "pt" get no language-only fallback. The locale must have at least two characters. Hashtable
     * key order is not defined, so with two active locales of the same language either may be
     * returned.
     */
    private String getMatch(String locale) throws Exception {
        String language = "";
        String matchLocale = "";
        Hashtable aLangHT = this.getActiveLanguages();
        Set aLidSet = aLangHT.keySet();
        if (aLidSet != null && aLidSet.contains(locale)) {
            return locale;
        }
        language = locale.substring(0, 2);
        Iterator aLidit = aLidSet.iterator();
        while (aLidit.hasNext()) {
            String tempString = (String)aLidit.next();
            // E.g. "pt_PT" with "pt_BR" as the sole Portuguese locale gives "default", while
            // "de_AT" with "de_DE" active gives "de_DE".
            if (!language.equals(tempString.substring(0, 2)) || language.equals("zh") || language.equals("pt")) continue;
            return tempString;
        }
        matchLocale = "default";
        return matchLocale;
    }

    /**
     * Maps LOCALE to LANGUAGE for every SurveyLanguages row. Errors are logged and the table built
     * so far is returned; a row with a null locale or name makes Hashtable throw
     * NullPointerException, which ends the loop through that path.
     */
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
            logger.log(Level.SEVERE, "Exception while getting the Active languages Hashtable", e);
        }
        return activeLanguages;
    }

    /**
     * Evaluates a Criteria tree against rows already loaded in a DataObject, without querying. A
     * leaf matches when some row of its table satisfies it. When the table is absent, global
     * exclusion rules do not match, while survey criteria match except a WorkOrder_Queue criteria
     * with comparator 8, so a ticket with no queue passes survey rules other than a queue "is"
     * rule. Inner nodes combine both sides with && or ||.
     */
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
                // E.g. "priority is not 3" then also matches a ticket whose PRIORITYID is null.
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
            // The code expects " AND " with spaces for an AND node; any other operator text is
            // taken as OR. && and || short-circuit, so the right side is not evaluated once the
            // left decides.
            if (oper.equals(" AND ")) {
                return matches(dataObject, lc, isGlobalRule) && matches(dataObject, rc, isGlobalRule);
            } else {
                return matches(dataObject, lc, isGlobalRule) || matches(dataObject, rc, isGlobalRule);
            }
        }
    }

    /**
     * Sends due periodic surveys: for each RUNNING periodic survey it stops those past ENDTIME and
     * sends those whose start time has passed and that are on their first run or whose interval
     * has elapsed. Returns true when some survey created responses. Nothing happens without
     * outgoing mail.
     */
    public boolean filterAndSendDueSurvey() throws Exception {
        boolean hasData = false;
        if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {

            Criteria c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), 0);
            Criteria c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.PERIODIC.getTypeId(), 0);

            c1 = c1.and(c2);
            // Times in this loop are compared in seconds; millisecond columns are divided by 1000.
            long currentTime = System.currentTimeMillis() / 1000L;

            DataObject updateDO = (DataObject) getSurveyListDO().clone();
            Iterator itr = updateDO.getRows("Survey_Main", c1);

            while (itr.hasNext()) {
                Row surveyRow = (Row) itr.next();
                Long sID = (Long) surveyRow.get("SURVEYID");
                // LOOPINTERVAL is in days: 7 gives 604,800 seconds.
                int loopTime = ((Integer) surveyRow.get("LOOPINTERVAL")).intValue() * 24 * 3600;
                // STARTTIME and ENDTIME must be non-null; 0 means no start or no end limit.
                Long startTime = (Long) surveyRow.get("STARTTIME")/1000L;
                Long endTime = (Long) surveyRow.get("ENDTIME")/1000L;
                Long lastTime = (Long) surveyRow.get("LASTSURVEYTIME");

                boolean isFirstRun = false;
                // First run: with no LASTSURVEYTIME the survey is sent as soon as its start time
                // has passed, without waiting one interval.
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
                // E.g. last sent at second 1,000 with a 7-day interval: the next send happens once
                // the current second exceeds 605,800.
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

    /**
     * Sends the survey for a finished ticket to its requester and, when the ticket has an
     * on-behalf-of user with an email, to that user. The survey order must be non-empty,
     * technicians may be excluded, exclusion rules are checked, the matching survey is chosen, its
     * request status must equal the ticket's, and the send is skipped when the status notification
     * already carries the survey. Returns whether the last attempted send succeeded.
     */
    public boolean sendTicketSurvey(Long ticketID, Long requesterID) throws Exception {
        boolean isSurveySent = false;
        if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            // An empty order means no ticket survey is running.
            if (getSurveyOrder().length() == 0) {
                logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
                return false;
            }
            DataObject woDO = null;
            // matches() tests survey and exclusion criteria against these rows in memory, so a
            // criteria field must have its table joined and its column selected here.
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

            // Technicians are excluded when the ExcludeTechnician setting is "true";
            // isTechnicianCheck is not called otherwise.
            boolean allowUser  = !excludeTechnician() || !HdServiceDeskUtil.getInstance().isTechnicianCheck(requesterID);
            if (allowUser) {
                woDO = DataAccessUtil.getInstance().get(woQuery);
                logger.log(Level.FINE, "WODO: {0}", woDO);
                Row woRow = woDO.getRow("WorkOrder");
                Long woID = (Long) woRow.get("WORKORDERID");
                Long oboID = (Long) woRow.get("OBOID");
                // Logs and carries on; processing is not stopped here.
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
                        // A survey tied to a request status is sent when the ticket is in that
                        // status. When the closing or resolving notification template contains
                        // "SurveyContent" and that notification is enabled, the link travels in
                        // the notification (see getSurveyUrl) and nothing is sent here.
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
                        // Catalog tickets store response type 2 (service), others type 1
                        // (incident).
                        Long groupID = ((Boolean)woRow.get("IS_CATALOG_TEMPLATE")).booleanValue() ? Long.valueOf(2L) : Long.valueOf(1L);
                        String locale = "";
                        Row emailRow = null;
                        // The template language follows the requester's locale when localization
                        // is supported; otherwise the default template is used.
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
                        // Dates use the requester's time format.
                        DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
                        String createdTime  = formatter.format(new Date(((Long)woRow.get("CREATEDTIME")).longValue()));
                        String completedTime  = formatter.format(new Date(((Long)woRow.get("COMPLETEDTIME")).longValue()));
                        String ticketLink = this.sdUtil.getScheme() + "://"+this.sdUtil.getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + ticketID;
                        ticketLink = "<a href=\""+ticketLink+"\"> Link To Request </a>";
                        String closureStatus = "-";
                        // The subject is built from MESSAGE with these raw values; the body later
                        // gets HTML-encoded names, closure code and links. ClosureCode is still
                        // "-" in the subject.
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

                        // Line breaks are removed so the subject is a single line.
                        title = RegExUtils.replaceAll(title, "\n", "");
                        title = RegExUtils.replaceAll(title,"\r","");
                        if (!"".equals(this.sdUtil.getUserEMailID(requesterID))) {
                            String firstName = this.sdUtil.getFirstNameOfUser(requesterID);
                            String lastName = this.sdUtil.getLastNameOfUser(requesterID);
                            String middleName = this.sdUtil.getMiddleNameOfUser(requesterID);
                            // getExisting false: a ticket that already has a response returns 0
                            // and the requester gets no mail.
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
                                // The key bundles response id, user id, survey id and helpdesk,
                                // encrypted for this user. The load link carries the locale; the
                                // skip link does not.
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
                                // getExisting true returns the requester's response id, so both
                                // links point to the same response row.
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
                                        // isSurveySent takes the result of this later send.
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

    /**
     * Returns the reminder time: sentTime plus remind_after_days days plus remind_at minutes,
     * split into hours and minutes, in the JVM default time zone. E.g. remind_after_days 2 and
     * remind_at 570 add 2 days, 9 hours and 30 minutes.
     */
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


    /**
     * Follows Survey_Main → ReminderConfigurationsToSurvey → ReminderConfigurationsToSchedule and
     * returns the first SCHEDULE_ID, or null when the result is empty.
     */
    public Long getReminderScheduleId(Long surveyId) throws Exception
    {
		Long scheduleId = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Main"));
		Join join1 = new Join("Survey_Main", "ReminderConfigurationsToSurvey", new String[]{"SURVEYID"}, new String[]{"SURVEYID"}, 2);
		sql.addJoin(join1);
		Join join2 = new Join("ReminderConfigurationsToSurvey", "ReminderConfigurationsToSchedule", new String[]{"CONFIGID"}, new String[]{"CONFIGID"}, 2);
		sql.addJoin(join2);
		sql.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
		sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "SURVEYID"));
		sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSurvey", "CONFIGID"));
		sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "CONFIGID"));
		sql.addSelectColumn(Column.getColumn("ReminderConfigurationsToSchedule", "SCHEDULE_ID"));
		sql.setCriteria(new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, 0));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && !dObj.isEmpty())
		{
			scheduleId = (Long)dObj.getFirstValue("ReminderConfigurationsToSchedule", "SCHEDULE_ID");
		}
		
		return scheduleId;
    }

    /**
     * Sends the survey mail as a request notification by calling the internal add API at
     * /requests/<woID>/notifications as the system user. The transient object passes the survey
     * and skip links as replaceURL1 and replaceURL2, marks the original type "survey", and turns
     * off triggers and module history. On success the ticket's SURVEYSTATUS field is set to 1 and
     * true is returned; a failed call is logged and returns false, while exceptions go to the
     * caller.
     */
    private Boolean sendWOSurveyNotificationUsingAPI(String title, String description, String toAddress, Long toUserID, String replaceURL1, String replaceURL2, Long woID) throws Exception
    {
		NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
		notifyBean.setSubject(title);
		notifyBean.setDescription(description);
		notifyBean.setIsPublic(Boolean.TRUE);
		notifyBean.setRecipientID(toUserID);
		notifyBean.setEmailTO(NotificationV3APIUtil.getInstance("request").emailIdsFormatter(toAddress));
		notifyBean.setNotificationType("system_notification");//NO I18N
		notifyBean.setContentType("text/html");//NO I18N
		notifyBean.setIsSystemNotification(true);

		NotificationTransientObject notifyTrans = new NotificationTransientObject();
		notifyTrans.setIsTriggerCanBeInvoked(false);
		notifyTrans.setSkipReplaceNotificationTypes(true);
		notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
		notifyTrans.setModule("Request");
		notifyTrans.setModuleId(woID);
		notifyTrans.setCanSkipNotifyBaseValidation(true);
		notifyTrans.setOriginalNotificationType("survey");
		HashMap<String, Object> inputData = new HashMap<>();
		inputData.put("replaceURL1", replaceURL1);
		inputData.put("replaceURL2", replaceURL2);
		notifyTrans.setIncomingMailProperties(inputData);
		
		
		HashMap transientMap = new HashMap();
		transientMap.put("notification_transient_object", notifyTrans);

		InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder
						.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean) // NO I18N
						.setAPIURL("/requests/" + woID + "/notifications").setTransientObj(transientMap) //NO I18N
						.setUserId(ServiceDeskUtil.getInstance().getSystemUser())
				.buildAndInvoke();
		if (internalAPICallResult.isAPICallSuccessfull())
		{
			logger.log(Level.INFO, "sending survey notification successful");
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 1, woID.longValue());
			return true;
		}
		else
		{
			logger.log(Level.INFO, "Sending survey notification failed : {0} for woid : {1}", new Object[]{internalAPICallResult.getResultJSON(), woID});
		}

		return false;

    }

    /**
     * Finds the survey for a ticket: it walks the survey order and returns the first survey that
     * is RUNNING, fits the ticket kind (INCIDENT or combined for non-catalog tickets, SERVICE or
     * combined for catalog ones), is tied to the ticket's current status and whose stored criteria
     * match the ticket. Mode 1 or LOOPINTERVAL of 1 or less takes the ticket at once; otherwise
     * every Nth ticket is taken, N being LOOPINTERVAL, by counting tickets with a query. Returns
     * null when none qualifies.
     */
    private Row getMatchingSurveyNew(DataObject woDO) throws Exception
    {
		Row wRow = woDO.getRow("WorkOrder");
		boolean isServiceSurvey = (Boolean) wRow.get("IS_CATALOG_TEMPLATE");
		Long woID = (Long) wRow.get("WORKORDERID");
		Long requesterID = (Long) wRow.get("REQUESTERID");
		Long ownerID = null;
		if (woDO.containsTable("WorkOrderStates")){
		Row wsRow = woDO.getRow("WorkOrderStates");
		ownerID = (Long)wsRow.get("OWNERID");
		
		}
		// Criteria built here are memoized in criteriaMap under fixed names.
		Criteria c1 = criteriaMap.get("isSurveyRunning");
		if (c1 == null)
		{
			c1 = new Criteria(Column.getColumn("Survey_Main", "STATUSID"), SurveyStatusEnum.RUNNING.getStatusId(), 0);
			criteriaMap.put("isSurveyRunning", c1);
		}

		if (!isServiceSurvey)
		{
			logger.log(Level.FINE, "Finding matching incident survey"); //NO I18N
			Criteria c2 = criteriaMap.get("isIncidentSurvey");
			if (c2 == null)
			{
				c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENT.getTypeId(), 0);
				c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
				criteriaMap.put("isIncidentSurvey", c2);
			}
			c1 = c1.and(c2);
		}
		else
		{
			logger.log(Level.FINE, "Finding matching service survey"); //NO I18N
			Criteria c2 = criteriaMap.get("isServiceSurvey");
			if (c2 == null)
			{
				c2 = new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.SERVICE.getTypeId(), 0);
				c2 = c2.or(new Criteria(Column.getColumn("Survey_Main", "TYPEID"), SurveyTypeEnum.INCIDENTNSERVICE.getTypeId(), 0));
				criteriaMap.put("isServiceSurvey", c2);
			}
			c1 = c1.and(c2);
		}

		DataObject listDO = getInstance().getSurveyListDO();
		logger.log(Level.FINE, "listDO is {0}", listDO.toString());
		JSONArray orderArr = getSurveyOrder();
		boolean foundRowToReturn = false;
		Row rowToReturn = null;
		for (int i = 0; i < orderArr.length(); i++)
		{
			Long surID = orderArr.optLong(i);
			Criteria surveyCrit = criteriaMap.get("surveyCrit_" + surID);
			if (surveyCrit == null)
			{
				surveyCrit = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surID, 0);
				criteriaMap.put("surveyCrit_" + surID, surveyCrit);
			}
			Criteria combinedCrit = c1.and(surveyCrit);			
			// The ticket's WorkOrderStates row is required here for its STATUSID.
			Criteria statusCriteria = new Criteria(Column.getColumn("Survey_Main", "MODULE_STATUS_ID"),woDO.getRow("WorkOrderStates").getLong("STATUSID"), 0);
			combinedCrit = combinedCrit.and(statusCriteria);
			Row sRow = listDO.getRow("Survey_Main", combinedCrit);

			if (sRow != null)
			{
				int mode = (Integer) sRow.get("SURVEYMODE");
				// Mode 4 counts per technician, so a ticket with no owner skips that survey.
				if ((mode == 4) && ownerID==null) {
					continue;
				}
				Long queryID = (Long) sRow.get("QUERYID");
				SelectQuery sq = QueryUtil.getSelectQuery(queryID);
				Criteria crit = sq.getCriteria();
				if (matches(woDO, crit, false))
				{
					int freq = (Integer) sRow.get("LOOPINTERVAL");
					if (!(mode == 1) && freq > 1)
					{
						// Counter scope: mode 3 per requester, mode 4 per technician, other modes
						// a shared counter under user 0. The key is "<userID>_<STARTTIME>", e.g.
						// "42_1000", so restarting a survey, which sets a new STARTTIME, starts
						// new counters.
						Long userID = 0l;
						if (mode == 3)
						{
							userID = requesterID;
						}
						else if (mode == 4)
						{
							userID = ownerID;
						}

						Long startTime = (Long) sRow.get("STARTTIME");
						Long surveyID = (Long) sRow.get("SURVEYID");
						surveyVsCountMap = getSurveyVsCountMap();
						Map countMap = surveyVsCountMap.get(surveyID);
						AtomicLong count = null;
						if (countMap != null)
						{
							count = (AtomicLong) countMap.get(userID + "_" + startTime); //NO I18N
						}
						

						Long module_status_id = sRow.getLong("MODULE_STATUS_ID");
						String requestStatusOfSurvey = SDUtil.getStatusInternalName(module_status_id, "");
						logger.log(Level.SEVERE, "zx: getting count for survey {0} through count Query", surveyID);
						// The count query reuses the survey's stored query and adds the Closed or
						// Resolved status condition (the closed one when the survey's status name
						// is null), the catalog flag unless the survey is combined, a
						// COMPLETEDTIME condition against STARTTIME for Closed surveys, and the
						// same requester (mode 3) or technician (mode 4).
						Criteria woCrit = null;
						Criteria closedCrit = criteriaMap.get("isTicketClosed");
						if (closedCrit == null)
						{
							closedCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), getRequestStatusID("Closed"), 0);
							criteriaMap.put("isTicketClosed", closedCrit);
						}
						
                        Criteria resolvedCrit = criteriaMap.get("isTicketResolved");
                        if (resolvedCrit == null)
                        {
                            resolvedCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), getRequestStatusID("Resolved"), 0);
                            criteriaMap.put("isTicketResolved", resolvedCrit);
                        }
                        
                        Criteria requestStatusCriteria = null;
                        if(requestStatusOfSurvey != null)
						{
							if("Closed".equals(requestStatusOfSurvey))
							{
								requestStatusCriteria = closedCrit;
							}
							else if("Resolved".equals(requestStatusOfSurvey))
							{
								requestStatusCriteria = resolvedCrit;
							}
						}
						else
						{
							requestStatusCriteria = closedCrit;
						}

						if (crit != null)
						{
							woCrit = crit.and(requestStatusCriteria);
						}
						else
						{
							woCrit = requestStatusCriteria;
						}
						Long groupID = (Long) sRow.get("TYPEID");
						SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(groupID);
						if (typeEnum != SurveyTypeEnum.INCIDENTNSERVICE)
						{
							Criteria groupCrit = criteriaMap.get("isServiceSurvey_" + isServiceSurvey);
							if (groupCrit == null)
							{
								groupCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), isServiceSurvey, 0);
							}

							woCrit = woCrit.and(groupCrit);
						}

						if(("Closed".equals(requestStatusOfSurvey)))
						{
							Criteria startTimeCrit = new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), startTime, 4);
							woCrit = woCrit.and(startTimeCrit);
						}



						if (mode == 3)
						{
							woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterID, 0));
						}
						else if (mode == 4)
						{
							woCrit = woCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), ownerID, 0));
						}
						sq.setCriteria(woCrit);
						// Adds a count of WORKORDERID whose alias and names are set back to
						// WorkOrder.WORKORDERID, so the result is read below as WorkOrder's
						// WORKORDERID.
						Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
						col.setColumnAlias("WORKORDERID");
						col.setColumnName("WORKORDERID");
						col.setTableAlias("WorkOrder");
						sq.addSelectColumn(col);

						DataObject countDO = DataAccessUtil.getInstance().get(sq);
						Row countRow = countDO.getRow("WorkOrder");
						if (countRow != null)
						{
						
							
							// The queried count replaces any cached one and is stored in the
							// counter map, which is then written to the field and the external
							// cache.
							count = new AtomicLong((Integer) countRow.get("WORKORDERID"));
							
							surveyVsCountMap = getSurveyVsCountMap();
							if (surveyVsCountMap.get(surveyID) == null)
							{
								Map innerMap = new HashMap();
								innerMap.put(userID + "_" + startTime, count);//NO I18N
								surveyVsCountMap.put(surveyID, innerMap);
							}
							else
							{
								surveyVsCountMap.get(surveyID).put(userID + "_" + startTime, count);//NO I18N
							}
							
							setSurveyVsCountMap(surveyVsCountMap);
						}

						logger.log(Level.SEVERE, "zx: count is : " + count + " freq is : " + freq);
						// E.g. freq 3: counts 3, 6 and 9 select this survey, while count 4 moves
						// on to the next survey in the order.
						if (freq > 0)
						if ((count.longValue() != 0) && (count.longValue() % freq) == 0 && !foundRowToReturn)
						{
							foundRowToReturn = true;
							rowToReturn = sRow;
							break;

						}
					}
					else
					{

						// Mode 1 or a LOOPINTERVAL of 1 or less selects this survey for the ticket
						// at once.
						if (!foundRowToReturn)
						{
							foundRowToReturn = true;
							rowToReturn = sRow;
							break;

						}
					}
				}
				else
				{
					logger.log(Level.INFO, "Didn't find a match for the ticket"); //NO I18N
				}
			}
		}
		
		return rowToReturn;
    }

    /**
     * Returns STATUSID for a status internal name such as "Closed"; the status must exist.
     */
    private Long getRequestStatusID(String status) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("StatusDefinition"));
    	sql.addSelectColumn(new Column("StatusDefinition", "STATUSID"));
		Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), status, 0);
		sql.setCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		Row r = dobj.getRow("StatusDefinition");
		return (Long)r.get("STATUSID");
    }

    /**
     * Returns the order array from the "SURVEY_ORDER" cache entry. An empty cached array is
     * treated as a miss and reloaded; with no Survey_Order row an empty array is returned and
     * nothing is cached. startSurvey appends to the returned array before passing it to
     * updateSurveyOrder.
     */
    public JSONArray getSurveyOrder() throws Exception
    {

		List tableNames = new ArrayList(1);
                tableNames.add("Survey_Order");
                JSONArray order = (JSONArray)CacheManager.getCacheRepository().getFromCache("SURVEY_ORDER", tableNames, true);
                if(null == order || order.length() == 0)
                {
                    SelectQuery sqi=new SelectQueryImpl(new Table("Survey_Order"));
                    sqi.addSelectColumn(new Column("Survey_Order","ORDERID"));
                    sqi.addSelectColumn(new Column("Survey_Order","RANK"));
                    DataObject orderDO=DataAccessUtil.getInstance().get(sqi);
                    logger.log(Level.FINE,"orderDO : {0}",orderDO);
                    if (orderDO.containsTable("Survey_Order")) {
                            Row orderRow=orderDO.getRow("Survey_Order");
                            order=new JSONArray((String)orderRow.get("RANK")); //No I18N
                            CacheManager.getCacheRepository().addToCache("SURVEY_ORDER",order, tableNames);
                    }
                    else
                        order=new JSONArray();
                }

		return order;
    }

    /**
     * When AllowException is on, a ticket matching a survey exclusion rule gets no survey (false);
     * when it is off, the rules are not consulted and the result is true.
     */
    private boolean checkGlobalRuleForTicket(DataObject woDO) throws Exception
    {
	if (allowException())
	{
		DataObject exclusionDO = getCommonRulesNew();
		Iterator ruleRows = exclusionDO.getRows("CommonRule_SelectQuery");
		while(ruleRows.hasNext())
		{
			Row critRows = (Row) ruleRows.next();

			Long queryID = (Long) critRows.get("QUERYID");
			SelectQuery sq = QueryUtil.getSelectQuery(queryID);
			Criteria queryCriteria = sq.getCriteria();
			if (queryCriteria != null)
			{
				boolean checkSurvey = matches(woDO, queryCriteria, true);
				if (checkSurvey)
				{
					logger.log(Level.FINE, "checkGlobalRuleForTicket matching rule returning false");
					return false;
				}
				logger.log(Level.FINE, "checkGlobalRuleForTicket not matching rule");
			}

		}
	}
	return true;
    }

    /**
     * Returns the survey exclusion rule rows (COMMONRULESQID, QUERYID) from the
     * "SURVEY_COMMON_RULE" cache entry, loading them on a miss.
     */
    private DataObject getCommonRulesNew() throws Exception
    {
		List tableNames = new ArrayList(1);
                tableNames.add("CommonRule_SelectQuery");
		DataObject globalRuleDo = (DataObject)CacheManager.getCacheRepository().getFromCache("SURVEY_COMMON_RULE", tableNames, true);
		if(globalRuleDo == null)
		{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CommonRule_SelectQuery"));
			Criteria crit = new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", 0);
			sqi.setCriteria(crit);
			sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "COMMONRULESQID"));
			sqi.addSelectColumn(Column.getColumn("CommonRule_SelectQuery", "QUERYID"));
			globalRuleDo = DataAccessUtil.getInstance().get(sqi);
			CacheManager.getCacheRepository().addToCache("SURVEY_COMMON_RULE", globalRuleDo, tableNames);
		}
		return globalRuleDo;
    }

    /**
     * Creates periodic survey responses for a random sample of users and stamps LASTSURVEYTIME.
     * Candidates come from getPeriodicUserList, narrowed by an EMAILID condition on "@" and to the
     * survey's helpdesk. The sample is PCTUSER percent of the candidates, at least 1, capped by
     * PeriodicSurveyUserCap; technicians and excluded users are passed over when those settings
     * are on. For a negative LOOPINTERVAL the mail task is scheduled at once.
     */
    public boolean sendPeriodicSurvey(Row surveyRow) throws Exception
    {
		
		Long queryID = (Long)surveyRow.get("QUERYID");
		Long surveyID = (Long)surveyRow.get("SURVEYID");
		Long groupID = (Long)surveyRow.get("TYPEID");
		int pctUser = (Integer)surveyRow.get("PCTUSER");
		int loop_interval = (Integer)surveyRow.get("LOOPINTERVAL");
		boolean hasData = false;
		DataObject surveyListDO = getInstance().getSurveyListDO();
		DataObject updateDO = (DataObject)surveyListDO.clone();
		DataObject listDO = null;
		SelectQuery sq = getPeriodicUserList(queryID);
		Criteria crit = sq.getCriteria();
		crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "@", 12)); //No I18N
		Criteria helpdeskCriteria = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), surveyRow.getLong("HELPDESKID"), 0); // No I18N
		sq.setCriteria(crit.and(helpdeskCriteria));
		if (sq != null)
		{
			listDO = DataAccessUtil.getInstance().get(sq);
			Iterator itr = listDO.getRows("SDUser");
			List idList = new ArrayList();
			while(itr.hasNext())
			{
				Row userRow = (Row)itr.next();
				Long userID = (Long)userRow.get("USERID"); //No I18N
				idList.add(userID);
			}
			
			// Shuffling makes each run pick a random subset.
			Collections.shuffle(idList);
			int ugSize = idList.size();
			logger.log(Level.FINE, "total users from all user groups is : {0}", ugSize); //No I18N
			// E.g. 250 candidates at PCTUSER 10 give 25, cut to 20 by a cap of 20; 5 candidates at
			// 10% give 0, raised to 1.
			int limit = ( idList.size()*pctUser)/100; 
			int globalLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey")); // No I18N
			if (limit == 0 && idList.size() > 0)
			{
				limit = 1;
			}
			if (limit > globalLimit)
			{
				limit  = globalLimit;
			}
			
			boolean excludeTech = excludeTechnician();
			boolean allowException = allowException();
			int j=0;
			// j counts created responses; skipped users do not count, so the loop goes on past
			// them until the limit is reached or the list ends.
			for(int i=0;i<ugSize;i++)
			{
				if (j >= limit )
				{
					break;
				}
				Long userID = (Long)idList.get(i);
				boolean checkSurvey;
				// && short-circuits: isTechnicianCheck is called when ExcludeTechnician is on.
				if (!(excludeTech && (checkSurvey=HdServiceDeskUtil.getInstance().isTechnicianCheck(userID)))) 
				{
					boolean sendSurvey = true;
					if (allowException)
					{
						sendSurvey = checkGLobalRuleForPeriodic(userID);
					}
					if (sendSurvey)
					{
						hasData = true;
						addResponseEntry(surveyID, userID, null, groupID, true); 
						j++;
					}
				}
			}
			
			if (loop_interval < 0 && (surveyTypeEnumMap.get(groupID) == SurveyTypeEnum.PERIODIC)) {
				startSendingMail();
			}
			
			logger.log(Level.INFO, "Actual number of surveys sent : {0}", j); // NO I18N
			addHistory(surveyID,bnd.getString("sdp.admin.survey.history.sent")+" ."+bnd.getString("sdp.admin.survey.history.mailcount")+j, "survey_main", "edit");
		}
			
		// LASTSURVEYTIME is set on a clone of the passed row and written through updateDO, the
		// clone of the survey list taken at the start.
		surveyRow = (Row)surveyRow.clone();
		surveyRow.set("LASTSURVEYTIME", System.currentTimeMillis());
		updateDO.updateRow(surveyRow);
		ResourcesUtil.getInstance().update(updateDO);
		return hasData;
		
    }

    /**
     * Lists every user group as {id, text} sorted by name.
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
     * Returns the options for criteria numbers 1 to 16, the numbering used by criteriaToString and
     * getCriteriaValues. Number 1 (requester) has no list; 15 (templates) gets two lists, incident
     * templates then service templates; the rest get one list each.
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
                templateValues.put(SurveyUtil.getInstance().getCriteriaValues(i, 1)); //incident templates
                templateValues.put(SurveyUtil.getInstance().getCriteriaValues(i, 2)); //service templates
                thisCriteria.put("values", templateValues);
                critValuesArray.put(thisCriteria);
            } else {
                thisCriteria.put("values", SurveyUtil.getInstance().getCriteriaValues(i, -1));
                critValuesArray.put(thisCriteria);
            }
        }
        return critValuesArray;
    }

    /**
     * Returns [{VALUE, TITLE}] for one criteria number. Departments and queues append their site
     * name, items their subcategory, 10 is a single "1" with the localized yes text, and 16 lists
     * request modes. For templates, surveyGroupID 1 keeps non-catalog ones, 2 catalog ones, and
     * other values keep all. Numbers without a case, such as 1, give an empty array.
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
                // Departments marked deleted are left out.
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
                if (surveyGroupID == 1) {
                    criteria = new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0);
                } else if (surveyGroupID == 2) {
                    criteria = new Criteria(new Column("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), 0);
                }
                break;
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

        // Case 10 sets no table and skips the query; case 16 has already returned.
        if (tablename != null && !tablename.isEmpty()) {
            SelectQueryImpl sq = new SelectQueryImpl(table);
            sq.addSelectColumn(Column.getColumn(tablename, "*"));
            sq.setCriteria(criteria);
            DataObject critDO = ResourcesUtil.getInstance().get(sq);
            Iterator itr = critDO.getRows(tablename);
            while (itr.hasNext()) {
                Row critRow = (Row) itr.next();
                JSONObject critObj = new JSONObject();
                critObj.put("VALUE", critRow.get(valueColumn));
                if (siteRequired) {
                    Long siteID = (Long) critRow.get(siteColumn);
                    if (siteID != null) {
                        critObj.put("TITLE", String.valueOf(critRow.get(titleColumn)) + " (" + sdUtil.getSiteName(siteID) + ")");
                    } else {
                        critObj.put("TITLE", critRow.get(titleColumn));
                    }
                } else if (subcatRequired) {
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
     * Returns [{id, text}] options keyed by the criteria strings "9" priority, "11" level, "12"
     * mode, "54" sites matching siteName, "7" departments and "57" a single true/yes option; other
     * strings give an empty array.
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
            // Departments come from the department API 100 rows per page, start_index 1, 101, 201
            // and so on until has_more_rows is false; a label is "Name (Site)" when the department
            // has a site.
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
                // has_more_rows is read before the page is processed; the current page is still
                // added.
                hasMoreRows = departmentGet.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
                JSONArray departmentArray = departmentGet.er.getResultJSON(EntityOperation.GET).optJSONArray(departmentGet.entity.getPluralName());
                if (hasMoreRows) {
                    startIndex = startIndex + 100;
                }
                for (int iter = 0; iter < departmentArray.length(); iter++) {
                    JSONObject departmentObj = (JSONObject) departmentArray.get(iter);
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

    /**
     * Lists all queues as {id, name}, with the site in brackets after the name when the queue has
     * one.
     */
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

        // Validates survey input and throws SDPAPIException with code 4001 and a message key on
        // the first failure. oldSurveyObj null means a new survey: the name must then be unique
        // and questions are required. type_id must be 1 to 4; ticket types allow survey_mode 0 to
        // 5 and submission_type 1; periodic surveys check the user-group limit, a non-zero
        // interval with start before end, and forbid reminders for anonymous submission. status_id
        // 1 or 2 needs outgoing mail.
        if (surveyObj.has("survey_name")) {
            if (surveyObj.optString("survey_name").isEmpty()) {
                throw new SDPAPIException("sdp.admin.survey.alert.name", 4001);
            }

            //To check uniqueness of survey name
            if (surveyObj.optString("survey_name") != null && oldSurveyObj == null) {
                // The name is checked against existing surveys on creation alone, so an update
                // keeping its name does not clash with itself.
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
            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(type_id);
            if (typeEnum != SurveyTypeEnum.INCIDENT && typeEnum != SurveyTypeEnum.SERVICE && typeEnum != SurveyTypeEnum.INCIDENTNSERVICE && typeEnum != SurveyTypeEnum.PERIODIC) {
                throw new SDPAPIException("sdp.admin.survey.alert.validtype", 4001);
            }
            if (typeEnum == SurveyTypeEnum.INCIDENT || typeEnum == SurveyTypeEnum.SERVICE || typeEnum == SurveyTypeEnum.INCIDENTNSERVICE) {
                if (surveyObj.has("survey_mode")) {
                    int mode = surveyObj.optInt("survey_mode");
                    if ((mode < 0) || (mode > 5)) {
                        throw new SDPAPIException("sdp.admin.survey.alert.validmode", 4001);
                    }
                }
                if (surveyObj.has("submission_type")) {
                    long submissionType = surveyObj.getLong("submission_type");
                    if (submissionType != 1) {
                        throw new SDPAPIException(4001, "submission_type");
                    }
                }
            } else if (typeEnum == SurveyTypeEnum.PERIODIC) {
                if (surveyObj.has("criteria_general")) {
                    JSONArray critArr = surveyObj.optJSONArray("criteria_general");
                    int limitUG = getUserGroupLimit();
                    if (critArr.length() == 0) {
                        logger.info("No UG selected");
                    } else if (critArr.length() > limitUG) { //UG-limit
                        throw new SDPAPIException("sdp.admin.survey.alert.moreug", 4001);
                    }
                }
                if (surveyObj.has("loop_interval")) {
                    // loop_interval -1 means send at once, so interval and dates are not checked.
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
                        if(startDateLong!=null && endDateLong!=null){
                            if (startDateLong >= endDateLong) {
                                throw new SDPAPIException("sdp.admin.survey.alert.enddategreater", 4001);
                            }
                        }
                        
                    }
                }
                if(surveyObj.has("submission_type")){
                    long submissionType = surveyObj.getLong("submission_type");
                    if(submissionType != 1L){
                        // Submission types other than 1 cannot carry a reminder; the message names
                        // the anonymous option, type 2 or the other.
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
            // This check sits inside the type_id block, so input without type_id skips it.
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
     * Validates template input with the same name, question and type rules; the name must be
     * unique among templates even when editing.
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

        // Checks a translation: survey.survey_id must be non-zero, language_id non-zero, and every
        // translated question text non-empty. getLong throws if the survey object lacks survey_id.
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
            JSONArray questionsArray = transObj.optJSONArray("survey_question_i18n");
            if (questionsArray == null) {
                throw new SDPAPIException("sdp.admin.survey.alert.addquestion", 4001);
            } else {
                for (int i = 0; i < questionsArray.length(); i++) {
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
        // Failure text of the template getMatchingTranslation picks for this type and language.
        Row mailRow = null;
        mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
        String failMsg = (String) mailRow.get("FAILUREMESSAGE");
        return failMsg;
    }

    //To display the success and thank-you message
    public String showSuccessMsg(Long surveyTypeId, Long langID) throws Exception {
        // Success and thank-you texts of the matching template joined by a space.
        Row mailRow = getMatchingTranslation(surveyTypeEnumMap.get(surveyTypeId), langID);
        String successMsg = (String) mailRow.get("SUCCESSMESSAGE") + " " + (String) mailRow.get("THANKSMESSAGE");
        return successMsg;
    }

	/**
	 * Parses a date (isDate true) or a time-format string with the current user's format in the US
	 * locale and returns epoch milliseconds; an empty string or a parse error gives 0.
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

	/**
	 * Replaces each $Name placeholder found by the pattern with its value from lookupTable,
	 * leaving names without a value as written. E.g. "Dear $RequesterName, see $TicketLink" with
	 * RequesterName → "A" as the sole entry gives "Dear A, see $TicketLink". quoteReplacement
	 * keeps "$" and "\" in values literal instead of treating them as group references.
	 */
	private static String findAndReplace(String text, Pattern pattern, Map<String, String> lookupTable) {
		StringBuffer sb = new StringBuffer();
		Matcher m = pattern.matcher(text);

		int iter = 0;
		while (m.find()) {
			String matchedTxt = m.group(1);

			String replacement = (String) lookupTable.get(matchedTxt);
			String txt = (replacement != null) ? replacement : m.group();

			m.appendReplacement(sb, Matcher.quoteReplacement(txt));
			iter++;
		}
		m.appendTail(sb);

		return sb.toString();
	}

	/**
	 * Schedules a one-time run of the SendSurveyMailTemplate task after delayInSeconds, converted
	 * to milliseconds, with mode 1 in its properties.
	 */
	public void startSendingMail(int delayInSeconds) throws Exception {
		HashMap prop = new HashMap<>();
		prop.put("mode", Integer.valueOf(1));
		ResourcesUtil rUtil = ResourcesUtil.getInstance();

		Scheduler sc = rUtil.getTaskEngine();
		logger.info("starting one time schedule for sending survey mail");
		sc.forceExecuteTask(rUtil.getTaskClassName("SendSurveyMailTemplate"), delayInSeconds * 1000, null, null,
				new Integer(-1), prop, "Reports");
	}

	/**
	 * Schedules the mail task one second from now.
	 */
	public void startSendingMail() throws Exception {
		startSendingMail(1);
	}

	/**
	 * Returns midnight at the start of tomorrow in the default time zone. The Calendar field
	 * numbers are the standard constants: 5 DATE, 1 YEAR, 2 MONTH, 14 MILLISECOND.
	 */
	private Date getEndOfDay() {
		Calendar calendar = Calendar.getInstance();

		calendar.add(5, 1);

		int year = calendar.get(1);
		int month = calendar.get(2);
		int day = calendar.get(5);

		calendar.set(year, month, day, 0, 0, 0);
		calendar.set(14, 0);

		return calendar.getTime();
	}

	/**
	 * Builds and mails the survey invitation for an existing response row, using the template for
	 * the response TYPEID in the user's language, and returns whether the survey is anonymous
	 * (SUBMISSION_TYPE other than 1). Type 3 shows "Anonymous" as the name and adds only_anonymous
	 * to the encrypted key. Mail errors are logged and do not change the result.
	 */
	public boolean processResponseRow(Row responseRow) throws Exception {

		boolean is_anonymous = false;

		Long userID = (Long) responseRow.get("USERID");
		Long respID = (Long) responseRow.get("RESPONSEID");
		Long surveyID = (Long) responseRow.get("SURVEYID");

		DataObject surveyDO = getSurveyListDO();
		Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyID, 0);

		Row surveyRow = surveyDO.getRow("Survey_Main", crit);

		// SUBMISSION_TYPE must be set: 1 identity, 2 anonymous allowed, 3 only anonymous (see
		// getSubmissiontype).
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
		if (submissionType.longValue() == 3L) {
			userNameInNotifcation = "Anonymous";
			surveyData.put("only_anonymous", submissionType);
		}
		if (submissionType.longValue() != 1L) {
			is_anonymous = true;
		}

		lookupTable.put("RequesterName", userNameInNotifcation);

		String title = findAndReplace(message, wildCardPattern, lookupTable);
		title = RegExUtils.replaceAll(title, "\n", "");
		title = RegExUtils.replaceAll(title, "\r", "");

		String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, userID);

		String firstName = sdUtil.getFirstNameOfUser(userID);
		String lastName = sdUtil.getLastNameOfUser(userID);
		String middleName = sdUtil.getMiddleNameOfUser(userID);

		String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl()
				+ "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;
		String cancel = HdServiceDeskUtil.getInstance().getScheme() + "://"
				+ HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData="
				+ encryptedSurveyKey;
		lookupTable.put("SurveyLink", url);
		lookupTable.put("SkipSurvey", cancel);
		lookupTable.put("FirstName", IAMEncoder.encodeHTML(firstName));
		lookupTable.put("LastName", IAMEncoder.encodeHTML(lastName));
		lookupTable.put("MiddleName", IAMEncoder.encodeHTML(middleName));

		String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);

		try {
			NotificationFactory.getInstance().sendMailNotification(toAddress, title, surveyDescription, null,
					"text/html");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "SurveyUtil >> Periodic survey exception ", e);
		}
		return is_anonymous;
	}

	/**
	 * Survey id that legacy keys carrying "surveyID" resolve to, from the MigratedSurveyID
	 * setting.
	 */
	private Long getMigratedSurveyID() throws Exception {
		Long surveyID = Long
				.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigratedSurveyID", "Survey"));
		return surveyID;
	}

	/**
	 * Lists the languages a survey link can be shown in. The key is decrypted; a legacy "surveyID"
	 * key maps to the migrated survey, otherwise "sID" is used, and portalID loads the helpdesk.
	 * Enabled translations (status_id 1) of the survey are listed, up to 100, then the language
	 * records for their ids. Errors are logged and an empty object returned.
	 */
	public JSONObject getTranslationListFromSurveyData(String surveyData) {
		JSONObject translationObject = new JSONObject();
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

					String pid = (String) mapData.get("portalID");
					Long portalID = (pid == null) ? null : Long.valueOf(Long.parseLong((String) pid));
					if (portalID != null) {
						// Loads the link's helpdesk so the following API calls run in that
						// context.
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

	/**
	 * Returns the survey as the v3 API gives it, with question text, rating labels and radio
	 * option texts replaced by the translation for locale unless locale is "default". Translated
	 * questions and options are matched by position, so the translation must list them in the
	 * survey's order and number. Errors are logged and whatever was built is returned.
	 */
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

					JSONArray surveyQuestionI18nArray = surveyTranslationArray.getJSONObject(0)
							.getJSONArray("survey_question_i18n");
					JSONArray surveyQuestionArrayFinal = new JSONArray();

					if (surveyDetails.has("survey_question") && !surveyDetails.isNull("survey_question")) {
						JSONArray surveyQuestionArray = surveyDetails.getJSONArray("survey_question");
						for (int iter = 0; iter < surveyQuestionArray.length(); iter++) {
							JSONObject surveyQuestionJSON = surveyQuestionArray.getJSONObject(iter);
							surveyQuestionJSON.put("ques_text",
									surveyQuestionI18nArray.getJSONObject(iter).get("ques_text"));
							// starRating questions keep their labels; "Rating" replaces least, mid
							// and max labels; other types replace each radio option's text.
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
	 * Decrypts a survey key and returns the ticket and requester for its response: userID,
	 * username, reqSub, reqID, createdOn and closedOn. Returns null when the key has no
	 * responseID, the response is not tied to a ticket, or an error occurs.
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
					// The join condition itself holds the response id, so no separate query
					// criteria is set.
					Criteria joinCriteria = new Criteria(mappingWorkOrderIdCol, workOrderIdCol, 0);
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
	 * Returns all survey languages sorted by name from the "SURVEY_LANGUAGE" cache entry, loading
	 * them on a miss.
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
	 * Cap on users per periodic run, read by sendPeriodicSurvey.
	 */
	public String getUserCapLimit() throws Exception {
		String limit = GlobalConfigUtil.getInstance().getGlobalConfigValue("PeriodicSurveyUserCap", "Survey");
		return limit;
	}

	/**
	 * Writes the cap as text and returns true in every case.
	 */
	public boolean updateSurveyUserCap(Integer limit) throws Exception {
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("PeriodicSurveyUserCap", "Survey", String.valueOf(limit));
		return true;
	}

	/**
	 * Returns the ticket id mapped to a response, or null for responses without a mapping and on
	 * errors.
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


    /**
     * Returns the survey notification content with $SurveyLink filled, for embedding the link in a
     * closing or resolving notification; returns "" when no survey applies. It runs for Closed or
     * Resolved tickets, needs a matching survey tied to the ticket's current status and a template
     * containing "$SurveyLink", and creates the response row. When the requester's response cannot
     * be created, an on-behalf-of user with email gets the link instead; otherwise the content is
     * "".
     */
    public String getSurveyUrl(Long ticketID, Long requesterID) throws Exception {
        String description = "";
        // Logs and carries on; processing is not stopped here.
        if (getSurveyOrder().length() == 0) {
            logger.log(Level.SEVERE, "Seems there is no surveys running (Empty SURVEY_ORDER). Not proceeding survey process further for the ticket");
        }
        DataObject woDO = null;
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
        woQuery.setCriteria(new Criteria(new Column("WorkOrder", "WORKORDERID"), ticketID, 0));
        boolean allowUser = true;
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
                        Long groupID = ((Boolean) woRow.get("IS_CATALOG_TEMPLATE")).booleanValue() ? 2L : 1L;
                        if (surveyRow.get("MODULE_STATUS_ID") != null) {
                            Long module_status_id = surveyRow.getLong("MODULE_STATUS_ID");
                            requestStatus = SDUtil.getStatusInternalName(module_status_id, "");
                        }
                        String currentRequestStatus = SDUtil.getStatusInternalName(statusID, "");
                        // A survey with no MODULE_STATUS_ID never equals the current status, so it
                        // yields "".
                        if (!currentRequestStatus.equals(requestStatus)) {
                            logger.log(Level.SEVERE, "survey is configured for {0} status,current request status is {1},hence skipping the surveycontent in notitication", new String[]{requestStatus, currentRequestStatus});
                            return description;
                        }

                        // Closed and Resolved surveys have a template; other statuses leave
                        // description "", so the $SurveyLink check below fails.
                        if ("Closed".equals(requestStatus)) {
                            description = NotificationFactory.getInstance().getContentConfiguration("SurveyLink_RequestClose_Notification");//No I18N
                        } else if ("Resolved".equals(requestStatus)) {
                            description = NotificationFactory.getInstance().getContentConfiguration("SurveyLink_RequestResolve_Notification");//No I18N
                        }
                        Map<String, String> lookupTable = new HashMap<String, String>();
                        if (!"".equals(sdUtil.getUserEMailID(requesterID))) {
                            if (description.contains("$SurveyLink")) {
                                Long respID = this.addResponseEntry(surveyID, null, woID, groupID, false);
                                if (respID != null && respID > 0) {
                                    Map surveyData = new HashMap();
                                    surveyData.put("responseID", respID.toString());
                                    surveyData.put("userID", requesterID.toString());
                                    surveyData.put("sID", String.valueOf(surveyID));
                                    surveyData.put("portalID", MDHThreadLocal.getHelpdesk());
                                    String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
                                    String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey;//NO I18N
                                    lookupTable.put("SurveyLink", url);//No I18N
                                    logger.log(Level.FINE, " url : {0} ", url);//No I18N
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
     * Records a change to the exclusion settings. With no earlier "add" audit entry for
     * survey_exclusion it records an add with the full new JSON; after that it records an edit
     * listing changed flags (as "true"/"false") and the rule array text. An edit with no changes
     * writes nothing. The entity id is the fixed value 1.
     */
    private void addAdminAuditHistory(JSONObject oldJSON, JSONObject newJSON) throws Exception {
        logger.log(Level.FINE, "oldJSON -> {0} , newJSON-> {1}", new String[]{oldJSON.toString(), newJSON.toString()});//NO I18N
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        paramMap.put("entityId", 1L);
        paramMap.put("module", "survey_exclusion");
        Criteria criteria1 = new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "add", 0);
        Criteria criteria2 = criteria1.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "survey_exclusion", 0));
        DataObject historyDO = ResourcesUtil.getInstance().get("AdminAuditHistory", criteria2);
        if (historyDO != null && !historyDO.isEmpty()) {
            paramMap.put("operation", "edit");
            if ((newJSON.has("excludeTechnician") && oldJSON.has("excludeTechnician")) && (oldJSON.getInt("excludeTechnician") != newJSON.getInt("excludeTechnician"))) {
                fieldDiffArrayList.add(new FieldDiff("exclude_technician", getEquivalentString(oldJSON.getInt("excludeTechnician")), getEquivalentString(newJSON.getInt("excludeTechnician"))));
            }

            if ((newJSON.has("allowException") && oldJSON.has("allowException")) && oldJSON.getInt("allowException") != newJSON.getInt("allowException")) {
                fieldDiffArrayList.add(new FieldDiff("allow_exception", getEquivalentString(oldJSON.getInt("allowException")), getEquivalentString(newJSON.getInt("allowException"))));
            }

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
     * 1 reads as "true", any other value as "false".
     */
    private String getEquivalentString(int value) throws Exception {
        if (value == 1) {
            return "true";
        }
        return "false";
    }

    /**
     * Returns the CONFIGID of the SurveyConfigValue row for the current helpdesk, or 1 when the
     * table is empty, no row matches (the null row throws and is caught) or the read fails.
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
     * Copies the array into Long ids; optLong gives 0 for entries that are not numbers, e.g. [5,
     * "x"] gives [5, 0].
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
        // The filter is applied in memory to the cached list; a typeId outside 1 to 4 leaves
        // criteria null.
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
        // Rules are combined left to right without precedence: rules A, B ("or"), C ("and") give
        // ((A OR B) AND C). The first rule's operator is ignored, and the exact text "or" is the
        // one that gives OR. Rules that produce no criteria are skipped.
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
            queryCriteria = getRuleCriteria(json, queryCriteria, isAnd);
        }
        SelectQueryImpl sqi = createSelectQuery();
        if (queryCriteria != null) {
            sqi.setCriteria(queryCriteria);
        }
        // isUpdate 1 rewrites the stored query with queryID in place; otherwise a new stored query
        // is added and its generated id returned.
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

        // Builds one rule's criteria and joins it to the running criteria with AND or OR. "is"
        // (comparator 8) and "is not" (9) conditions are turned into criteria; rules with other
        // conditions or no values return the running criteria unchanged. field must be present
        // when values is non-empty, since a switch on a null string throws.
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

        // Ids come from each value object's "id"; entries that are not objects leave 0. is_vipuser
        // instead reads its first value as a boolean.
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
                // These account-related fields have no column here; their numeric codes are passed
                // to the MSP desk utility for MSP or SCP editions.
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
                        // On MSP licenses "is not" for point_of_contact becomes a null comparison
                        // on the column instead of an id list.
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
     * Base ticket query for survey rules: WorkOrder joined to WorkOrderStates, the requester's
     * SDUser and WorkOrder_Queue, the tables getRuleCriteria's columns refer to; SCP editions add
     * their own joins.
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

/**
 * Returns the names of the user groups in a stored periodic query, comma separated, with
 * "--deleted--" for ids whose name no longer resolves; a queryId of 0 or less writes the localized
 * all-users text instead. The last character of the text is removed, e.g. "Sales,--deleted--,"
 * becomes "Sales,--deleted--".
 */
public StringBuilder getUserGroupsList(Long queryId) throws Exception{
		
		StringBuilder ugNames = new StringBuilder();
		
		getAllUserGroupDOForPeriodicSurvey();
		
		Long[] ugArr = null;
		
		if(queryId > 0){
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
		
		int strLen = ugNames.length();
		if (strLen > 0)
		{
			ugNames.delete(strLen-1, strLen);
		}
		
		return ugNames;
	}

	/**
	 * Returns the counter map from the external cache, or the local field when the cache has none.
	 * setSurveyVsCountMap writes to both, so callers read, change and write the whole map back.
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, Map<String, AtomicLong>> getSurveyVsCountMap(){
		Map<Long, Map<String, AtomicLong>> map = (Map<Long, Map<String, AtomicLong>>) ExternalCacheRepositoryImpl.getInstance().getFromCache("SURVEYUTIL_SURVEYVSCOUNTMAP");
		if(map != null){
			return map;
		}else{
			return surveyVsCountMap;
		}
	}

	private void setSurveyVsCountMap(Map<Long, Map<String, AtomicLong>> surveyVsCountMap){
		this.surveyVsCountMap = surveyVsCountMap;
		ExternalCacheRepositoryImpl.getInstance().addToCache("SURVEYUTIL_SURVEYVSCOUNTMAP", surveyVsCountMap);
	}

	/**
	 * Writes an admin audit entry for a survey or translation update by comparing the stored JSON
	 * with the request input: criteria, user-group criteria, rating labels and radio option texts.
	 * Translations use the *_i18n keys. Questions and options are compared by position. Create and
	 * delete requests write nothing, and neither does an update with no differences.
	 */
	public void addAdminAuditHistoryForSurvey(JSONObject oldJSON, APIRequest apiRequest) throws Exception{

		String entity = apiRequest.getEntityOrRelationshipName();
		// This local bundle uses the requesting user's locale and hides the field, so field labels
		// are in that user's language.
		SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);

		Long entityId = apiRequest.entityId;
		EntityOperation operation = apiRequest.operation;
		HashMap<String, Object> paramMap = new HashMap<>();
		ArrayList<com.calvodex.sdpod.v3api.FieldDiff> fieldDiffArrayList = new ArrayList<>();

		JSONObject newJSON = apiRequest.inputData.getInputJSON();
		if (newJSON.has(entity))
		{
		 newJSON = newJSON.getJSONObject(entity);
		}

		paramMap.put("module", entity);

		String ratingKey = "survey_rating";
		String radioKey = "survey_radio";
		String questionKey = "survey_question";
        if("survey_translation".equals(entity)) {
            ratingKey = "survey_rating_i18n";
            radioKey = "survey_radio_i18n";
            questionKey = "survey_question_i18n";
        }

		if (operation == EntityOperation.UPDATE) 
		{
			paramMap.put("entityId", apiRequest.entityId);
			paramMap.put("operation","edit");

			if(oldJSON.has("criteria") && newJSON.has("criteria"))
			{
				if(!oldJSON.isNull("criteria") && !oldJSON.getJSONArray("criteria").isEmpty())
				{
					if(!newJSON.isNull("criteria") && !newJSON.getJSONArray("criteria").isEmpty())
					{
						// Criteria values may carry escape characters, so backslashes and quotation marks (")
						// are removed from both old and new value before comparing them.
						String previousValue = oldJSON.getJSONArray("criteria").toString();
						previousValue = RegExUtils.replaceAll(RegExUtils.replaceAll(previousValue, "\\\\",""), "\"", "");
						String currentValue = newJSON.getJSONArray("criteria").toString();
						currentValue = RegExUtils.replaceAll(RegExUtils.replaceAll(currentValue, "\\\\",""), "\"", "");

						// E.g. [{\"id\":\"3\"}] and [{"id":"3"}] both become [{id:3}] and count as
						// equal; the entry itself keeps the unstripped texts.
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

            if(oldJSON.has("criteria_general"))
            {
                if(newJSON.has("criteria_general"))
                {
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

						for (int iter1 = 0; iter1 < oldRadioJSONArray.length(); iter1++)
						{
							JSONObject oldRadioJSON = oldRadioJSONArray.getJSONObject(iter1);
							JSONObject newRadioJSON = newRadioJSONArray.getJSONObject(iter1);

							if(oldRadioJSON.has("option_text") && newRadioJSON.has("option_text") && !oldRadioJSON.getString("option_text").trim().equals(newRadioJSON.getString("option_text").trim()))
							{
								fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.customfields.label"), oldRadioJSON.getString("option_text"), newRadioJSON.getString("option_text")));
							}
						}
					}

				}
			}

			if (fieldDiffArrayList.size() > 0)
			{
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}

		}

	}

		/**
		 * Writes one audit entry whose single field "operation" goes from null to the action text.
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
		 * Localized label for SUBMISSION_TYPE: 1 identity, 2 anonymous allowed, 3 only anonymous;
		 * other values give "".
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
		 * Survey id and type for a reminder configuration id.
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

	/**
	 * Sends survey reminders for one reminder configuration. It selects unanswered responses of
	 * the configured survey that have a SENDTIME, below the reminder limit when that is enabled,
	 * and reminds those still within the response expiry and at least remind_after_days old.
	 * Ticket surveys rebuild the ticket survey mail for the requester and an on-behalf-of user and
	 * raise the reminder count when mail went out; periodic surveys (type 4) send through the job
	 * queue or directly.
	 */
	public void sendSurveyReminder(JSONObject remConf)
			throws Exception {
		boolean isReminderEnabled = remConf.getBoolean("isEnabled");
		boolean isLimited = remConf.getBoolean("isNotificationLimitEnabled");
		Long reminderLimit = remConf.getLong("notificationLimit");

		if (isReminderEnabled) {
			Long notificationId = remConf.getLong("notificationId");
			Long configId = remConf.getLong("configId");

			DataObject dObj = NotificationFactory.getInstance().getNotificationDetails(notificationId);
			Row notificationRow = dObj.getFirstRow("NotificationContent");
			DataObject surveyDO = getSurveyDetails(configId);

			Long surveyID = (Long) surveyDO.getFirstValue("Survey_Main", "SURVEYID");
			Long typeId = (Long) surveyDO.getFirstValue("Survey_Main", "TYPEID");

			SelectQuery sql = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "SURVEYID"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "USERID"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSETIME"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "RESPONSEID"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "SENDTIME"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "HELPDESKID"));
			sql.addSelectColumn(Column.getColumn("Survey_Response_Main", "REMINDERCOUNT"));

			Criteria criteria = new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), surveyID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "SENDTIME"), null, 1));
			criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSETIME"), null, 0));
			if (isLimited) {
				criteria = criteria.and(new Criteria(Column.getColumn("Survey_Response_Main", "REMINDERCOUNT"), reminderLimit, 7));
			}
			sql.setCriteria(criteria);

			// 4 is the PERIODIC type id; other types join the ticket tables for the mail
			// placeholders.
			if (typeId != 4) {
				Join join = new Join("Survey_Response_Main", "SurveyResponseRequestMapping", new String[] { "RESPONSEID" }, new String[] { "RESPONSEID" }, 1);
				Join join1 = new Join("SurveyResponseRequestMapping", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
				Join join2 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);

				sql.addJoin(join);
				sql.addJoin(join1);
				sql.addJoin(join2);
				sql.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"));
				sql.addSelectColumn(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"));

				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "DESCRIPTION"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));

				sql.addSelectColumn(new Column("WorkOrderStates", "WORKORDERID"));
				sql.addSelectColumn(new Column("WorkOrderStates", "CLOSURECODEID"));
			}

			surveyDO = DataAccessUtil.getInstance().get(sql);
			Iterator surveyIter = surveyDO.getRows("Survey_Response_Main");

			while (surveyIter.hasNext()) {
				Row sRow = (Row) surveyIter.next();
				Long respId = sRow.getLong("RESPONSEID");
				Long sendTime = sRow.getLong("SENDTIME");
				Long userId = sRow.getLong("USERID");
				Long surveyHelpdeskID = sRow.getLong("HELPDESKID");

				Long currentTime = System.currentTimeMillis();
				// E.g. remind_after_days 3 is 259,200,000 ms.
				Long remindAfter = remConf.getLong("remind_after_days") * 24L * 60L * 60L * 1000L;
				int responseExpiry = getExpiryPeriod();

				String subject = notificationRow.getString("SUBJECT");
				String description = notificationRow.getString("CONTENT");
				Row srrmRow = null;
				Row wRow = null;
				Row wosRow = null;

				if (typeId != 4) {
					Criteria srrmCriteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), respId, 0);
					srrmRow = surveyDO.getRow("SurveyResponseRequestMapping", srrmCriteria);
					
					// Responses whose mapping or ticket row is missing are skipped; a missing
					// state row means the closure code stays "-".
					if(srrmRow == null) {
						logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as survey-request mapping row is missing");
						continue;
					}
					
					Long mappedWorkOrderId = srrmRow.getLong("WORKORDERID");
					
					if(mappedWorkOrderId == null) {
						logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as mapped workorder id is null");
						continue;
					}
					
					Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), mappedWorkOrderId, 0);
					wRow = surveyDO.getRow("WorkOrder", woCriteria);
					
					if(wRow == null) {
						logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Skipping survey response (responseId: " + respId + ") as workorder row is missing for workorderId: " + mappedWorkOrderId);
						continue;
					}

					Criteria wosCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), mappedWorkOrderId, 0);
					wosRow = surveyDO.getRow("WorkOrderStates", wosCriteria);
					
					if(wosRow == null) {
						logger.log(Level.WARNING, "SurveyUtil >> sendSurveyReminder >> Workorder state row is missing for responseId: " + respId + ", workorderId: " + mappedWorkOrderId);
					}
				}

				// E.g. expiry 365 days and remind after 3: a response sent 5 days ago gets a
				// reminder, one sent 1 day ago waits. An unanswered response meets this test again
				// on a later call, so the REMINDERCOUNT limit, applied when
				// isNotificationLimitEnabled is set, is what bounds repeats.
				if (sendTime + (responseExpiry*24L*60L*60L*1000L) >= currentTime && currentTime - sendTime >= remindAfter) {
					if (typeId != 4) {
						Long ticketID = srrmRow.getLong("WORKORDERID");
						Long requesterID = wRow.getLong("REQUESTERID");
						Long oboID = wRow.getLong("OBOID");

						String requesterName = ServiceDeskUtil.getInstance().getUserName(requesterID);
						String toAddress = ServiceDeskUtil.getInstance().getUserEMailID(requesterID);
						String woTitle = wRow.getString("TITLE");
						String woDesc = wRow.getString("DESCRIPTION");
						String locale = "";
						if (ResourcesUtil.getInstance().isLocalizationSupported()) {
							locale = ResourcesUtil.getInstance().getUserLocale(requesterID);
						}
						String ticketLink = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + ticketID;
						ticketLink = "<a href=\"" + ticketLink + "\" rel=\"noopener noreferrer\"> Link To Request </a>";

						String closureCode = "-";
						DateFormat formatter = new SimpleDateFormat(SDUtil.getTimeFormatForUser(requesterID));
						String createdTime = formatter.format(new Date(wRow.getLong("CREATEDTIME").longValue()));
						String completedTime = formatter.format(new Date(wRow.getLong("COMPLETEDTIME").longValue()));

						Map<String, String> placeHolderMap = new HashMap<>();
						placeHolderMap.put("RequesterName", requesterName);
						placeHolderMap.put("TicketTitle", woTitle);
						placeHolderMap.put("TicketID", ticketID.toString());
						placeHolderMap.put("TicketDesc", woDesc);
						placeHolderMap.put("TicketLink", ticketLink);
						placeHolderMap.put("CreatedDate", createdTime);
						placeHolderMap.put("CompletedDate", completedTime);
						placeHolderMap.put("ClosureCode", closureCode);

						String title = findAndReplace(subject, wildCardPattern, placeHolderMap);
						title = StringUtils.replace(title, "\n", "");
						title = StringUtils.replace(title, "\r", "");

						boolean isMailSent = false;
						if (!"".equals(ServiceDeskUtil.getInstance().getUserEMailID(requesterID))) {
							if ((respId != null) && (respId.longValue() > 0L)) {
								if (wosRow != null) {
									Long closureId = (Long) wosRow.get("CLOSURECODEID");
									if (closureId != null) {
										closureCode = WorkOrderUtil.getInstance().getClosureCode(closureId);
										placeHolderMap.put("ClosureCode", IAMEncoder.encodeHTML(closureCode));
									}
								}

								Map surveyData = new HashMap();
								surveyData.put("responseID", respId.toString());
								surveyData.put("userID", requesterID.toString());
								surveyData.put("sID", String.valueOf(surveyID));
								// portalID is the response's own helpdesk, so the link loads that
								// helpdesk.
								surveyData.put("portalID", surveyHelpdeskID);
								String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, requesterID);
								String url = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData="
										+ encryptedSurveyKey + "&locale=" + locale;
								String cancel = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData="
										+ encryptedSurveyKey;

								placeHolderMap.put("SurveyLink", url);
								placeHolderMap.put("SkipSurvey", cancel);
								placeHolderMap.put("RequesterName", IAMEncoder.encodeHTML(requesterName));
								placeHolderMap.put("TicketTitle", IAMEncoder.encodeHTML(woTitle));

								String surveyDescription = findAndReplace(description, wildCardPattern, placeHolderMap);

								try {
									isMailSent = sendWOSurveyNotificationUsingAPI(title, surveyDescription, toAddress, requesterID, url, cancel, ticketID);
								} catch (Exception e) {
									SurveyUtil.logger.log(Level.SEVERE, "SurveyUtil >> SurveyReminder >> Exception occurred while sending the survey reminder for Requester", e);
								}
							}
							if ((oboID != null) && (!"".equals(ServiceDeskUtil.getInstance().getUserEMailID(oboID))) && (respId != null) && (respId.longValue() > 0L)) {
								Map<String, String> oboSurveyData = new HashMap<>();
								oboSurveyData.put("responseID", respId.toString());
								oboSurveyData.put("userID", oboID.toString());
								oboSurveyData.put("sID", String.valueOf(surveyID));
								// The on-behalf-of key uses the current thread's helpdesk id as
								// text.
								oboSurveyData.put("portalID", MDHThreadLocal.getHelpdesk().toString());
								String oboEncryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(oboSurveyData, -1, oboID);
								String oboUrl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData="
										+ oboEncryptedSurveyKey + "&locale=" + locale;
								String oboCancelUrl = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData="
										+ oboEncryptedSurveyKey;

								placeHolderMap.put("SurveyLink", oboUrl);
								placeHolderMap.put("SkipSurvey", oboCancelUrl);
								String oboName = ServiceDeskUtil.getInstance().getUserName(oboID);
								String oboAddress = ServiceDeskUtil.getInstance().getUserEMailID(oboID);
								placeHolderMap.put("RequesterName", IAMEncoder.encodeHTML(oboName));

								String oboSurveyDescription = findAndReplace(description, wildCardPattern, placeHolderMap);

								try {
									// isMailSent ends true when both the requester and
									// on-behalf-of mails succeeded.
									isMailSent = (sendWOSurveyNotificationUsingAPI(title, oboSurveyDescription, oboAddress, oboID, oboUrl, oboCancelUrl, ticketID)) && isMailSent;
								} catch (Exception e) {
									SurveyUtil.logger.log(Level.SEVERE, "SurveyUtil >> SurveyReminder >> Exception occurred while sending the survey reminder for OBO User", e);
								}
							}

							// On this ticket branch the count is raised once per response, whether
							// one or two mails went out.
							if (isMailSent) {
								ReminderConfigurationUtil.getInstance().updateReminderCount(respId, "Survey_Response_Main", "RESPONSEID", "REMINDERCOUNT");
							}
						}
					} else {
						Map<String, String> lookupTable = new HashMap<>();
						lookupTable.put("RequesterName", IAMEncoder.encodeHTML(HdServiceDeskUtil.getInstance().getUserName(userId)));
						String title = findAndReplace(subject, wildCardPattern, lookupTable);
						// String.replaceAll treats its arguments as regex, which for "\n" and "\r"
						// has the same effect as the literal replace used on the ticket branch.
						title = title.replaceAll("\n", "");
						title = title.replaceAll("\r", "");
						String toAddress = HdServiceDeskUtil.getInstance().getUserEMailID(userId);

						Map surveyData = new HashMap();
						surveyData.put("responseID", respId.toString());
						surveyData.put("userID", userId.toString());
						surveyData.put("sID", String.valueOf(surveyID));
						surveyData.put("portalID", surveyHelpdeskID);

						String encryptedSurveyKey = SecurityUtil.getInstance().encryptParamValues(surveyData, -1, userId);
						String locale = "";
						if (ResourcesUtil.getInstance().isLocalizationSupported()) {
							locale = ResourcesUtil.getInstance().getUserLocale(userId);
						}
						String url = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData=" + encryptedSurveyKey + "&locale=" + locale;

						String cancel = HdServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=skipSurvey&surveyData="
								+ encryptedSurveyKey;

						lookupTable.put("SurveyLink", url);
						lookupTable.put("SkipSurvey", cancel);

						String surveyDescription = findAndReplace(description, wildCardPattern, lookupTable);
						try {
							JSONObject surveyReminderObj = new JSONObject();
							surveyReminderObj.put("to_address", toAddress);
							surveyReminderObj.put("subject", title);
							surveyReminderObj.put("description", surveyDescription);
							surveyReminderObj.put("resp_id", respId);

							// A running job scheduler takes the reminder as a one-time mail job;
							// otherwise ReminderConfigurationUtil sends it directly.
							if (JobScheduler.isJobSchedulerRunning()) {
								SurveyUtil.logger.log(Level.INFO, "Sending survey reminder mail using job scheduler");
								JSONObject jobInputJson = new JSONObject();
								jobInputJson.put("ENTITY_NAME", "SURVEY_REMINDER");
								jobInputJson.put("ENTITY_ID", respId);
								jobInputJson.put("NOTIFY_TYPE", "MAIL");
								jobInputJson.put("NOTIFY_FROM", "SURVEY_REMINDER");
								jobInputJson.put("SURVEY_REMINDER_OBJ", surveyReminderObj);
								JobInput jobInput = new JobInput(jobInputJson);
								JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
							} else {
								SurveyUtil.logger.log(Level.INFO, "Sending survey reminder mail using notification factory");
								ReminderConfigurationUtil.getInstance().sendReminder(surveyReminderObj);
							}
						} catch (Exception e) {
							SurveyUtil.logger.log(Level.SEVERE, "SurveyUtil >> Periodic survey reminder exception ", e);
						}
					}
				}
			}
		}
	}
}
