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

public class SurveyUtil {
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
    private static SurveyUtil surveyUtil;
    private HdServiceDeskUtil sdUtil;
    private SDResourceBundle bnd;
    private int limitUserGroup;
    private int responseExpiry;
    private static final int ENABLE_EMAIL_TRANSLATION=1;
    private static final int DISABLE_EMAIL_TRANSLATION=2;
    private Map<String, Criteria> criteriaMap = new HashMap();
    private Map<Long,Map<String,AtomicLong>> surveyVsCountMap = new HashMap();
    
    private static Pattern wildCardPattern;
    private Map<String,SurveyTypeInRequest> surveyTypeInReqMap = null;
    private Map<Long, SurveyStatusEnum> surveyStatusEnumMap = null;
    /**
     * This map is static but filled only by the constructor, so it stays null until getInstance
     * has run once.
     */
    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap=null;

    /**
     * Failures after sdUtil is set are only logged. The instance is still created, with only the
     * maps filled before the failure.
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
            // These names become the alternation "\$(RequesterName|TicketTitle|...|MiddleName)",
            // which matches a placeholder such as "$TicketID".
            String[] wildCards = {"RequesterName", "TicketTitle", "TicketID", "TicketDesc",
                "TicketLink", "CreatedDate", "CompletedDate", "ClosureCode",
                "SurveyLink", "SkipSurvey", "FirstName", "LastName", "MiddleName"};
            List<String> wildCardList = new ArrayList(Arrays.asList(wildCards));
            StringBuilder pattern = new StringBuilder();
            pattern.append("\\$(");
            for (String key : wildCardList) {
                pattern.append(key).append("|");
            }
            // Removes the trailing "|" left by the loop. The list is never empty, so a character
            // is always there to cut.
            pattern.setLength(pattern.length() - 1);
            pattern.append(")");
            wildCardPattern = Pattern.compile(pattern.toString());
        } catch (Exception grbe) {
            logger.log(Level.SEVERE, "Exception occurred",grbe);
        }
    }

    /**
     * Lazy singleton, guarded by the class lock. If the constructor throws, surveyUtil stays null
     * and the next call tries again.
     */
    public static synchronized SurveyUtil getInstance() throws Exception {
        if (surveyUtil == null) {
            surveyUtil = new SurveyUtil();
        }
        return surveyUtil;
    }
    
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
         * These maps must be declared before the static block that fills them. Keys are the
         * constant names, not the request names.
         */
        private static Map<String,List<SurveyStatusEnum>> statusEnumListForReqType = new HashMap<>();
        private static Map<String,List<SurveyTypeEnum>> typeEnumListForReqType = new HashMap<>();
        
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
         * Request types with no entry get an empty list, for example ALL_SURVEYS, INCIDENTS,
         * SERVICES and GENERAL. None of the returned lists can be added to.
         */
        public List<SurveyStatusEnum> getAllowedSurveyStatusEnums()
            {
                List<SurveyStatusEnum> statusEnumList = statusEnumListForReqType.get(this.name());
                return statusEnumList != null ? statusEnumList : Collections.EMPTY_LIST;
            }
        /**
         * ALL_RESPONDED_SURVEYS and DELETED have no type entry and return an empty list.
         */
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
     * The lookup is an exact, case-sensitive match on the request name, for example
     * "incidentNservice", not "INCIDENTS_N_SERVICES".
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
     * Status ids are 1 to 4 and must match the STATUSID values stored in Survey_Main.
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
     * Type ids are 1 to 4. Only PERIODIC (4) is not ticket-based.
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
     * A non-static inner class, so each instance needs a SurveyUtil. The one-argument constructor
     * leaves the survey marked unanswered, and operationSuccess stays false until successOperation
     * is called.
     */
    public class SurveyResponseRowData
    {
        private Row surveyMainRowObj = null;
        private boolean unanswered = true;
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
                // The TYPEID and SURVEYID columns must hold Long values, or these casts throw.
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
    

    public void startSurvey(Long sID) throws Exception {
        // Edits are made on a clone of the survey list DataObject, and only the clone is passed to
        // update.
        DataObject surveyDO = (DataObject) getSurveyListDO().clone();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        // The row is not null-checked here, so sID must exist in the survey list.
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        // LOOPINTERVAL must be a non-null Integer for this cast.
        int loop_interval = (int) sRow.get("LOOPINTERVAL");
        String title = (String)sRow.get("SURVEYNAME");
        Long typeID = (Long)sRow.get("TYPEID");
        Long statusID = (Long)sRow.get("STATUSID");
        SurveyStatusEnum statusEnum = surveyStatusEnumMap.get(statusID);
        // Status ids missing from the enum map and DELETED surveys are left untouched, with no
        // error.
        if(statusEnum!=null && statusEnum!=SurveyStatusEnum.DELETED)
        {
            if(loop_interval>=0)
            {
               sRow.set("STATUSID", SurveyStatusEnum.RUNNING.getStatusId());
               boolean ticketBasedSurvey = !typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId());//survey start time needed only for incident/service based survey
               if(ticketBasedSurvey){
                   sRow.set("STARTTIME", System.currentTimeMillis());
               }
               surveyDO.updateRow(sRow);
               ResourcesUtil.getInstance().update(surveyDO);
               addHistory(sID,bnd.getString("sdp.admin.survey.history.start"), "survey_main", "edit");
               HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey","Survey "+title+" with ID "+sID+" started by "+sdUtil.getUserName(),"",2,2);
               if(ticketBasedSurvey)
               {
                   JSONArray orderArr = getSurveyOrder();
                   boolean present=false;
                   // The scan has no early exit. An id already in the order array is never
                   // appended twice. New ids go to the end, so the array keeps the order in which
                   // surveys were started.
                   for(int i=0;i<orderArr.length();i++)
                        {
                            // optLong yields 0 for entries that are not numeric, so such entries
                            // never match a real id.
                            Long tempSurvey = orderArr.optLong(i);
                            if(tempSurvey.equals(sID))
                            {
                                present=true;
                            }
                        }
                   if(!present)
                   {
                       orderArr.put(sID);
                       updateSurveyOrder(orderArr);
                   }
               }
            }
            else if(loop_interval<0 && typeID.equals(SurveyTypeEnum.PERIODIC.getTypeId()))//negative interval meaning immediate send
            {
                addHistory(sID, bnd.getString("sdp.admin.survey.history.start"), "survey_main", "edit");
                if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured())
                {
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
    
    public void stopSurvey(Long sID) throws Exception {
        DataObject surveyDO = (DataObject) getSurveyListDO().clone();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        Long statusID = (Long)sRow.get("STATUSID");
        // Deleted surveys cannot be stopped. Unknown type ids still get STOPPED, but their order
        // and count entries are kept.
        if(!statusID.equals(SurveyStatusEnum.DELETED.getStatusId()))
        {
            sRow.set("STATUSID", SurveyStatusEnum.STOPPED.getStatusId());
            String title = (String)sRow.get("SURVEYNAME");
            Long typeID = (Long)sRow.get("TYPEID");
            surveyDO.updateRow(sRow);
            ResourcesUtil.getInstance().update(surveyDO);
            addHistory(sID,bnd.getString("sdp.admin.survey.history.stop"), "survey_main", "edit");
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey","Survey "+title+" with ID "+sID+" stopped by "+sdUtil.getUserName(),"",2,2);

            SurveyTypeEnum typeEnum = surveyTypeEnumMap.get(typeID);
            if(typeEnum!=null && typeEnum!=SurveyTypeEnum.PERIODIC)
            {
               JSONArray orderArr= getSurveyOrder();
               JSONArray newOrder = new JSONArray();
               // The order array is rebuilt without sID, which drops every occurrence and keeps
               // the rest in their order.
               for(int i=0;i<orderArr.length();i++)
               {
                   Long tempSurvey = orderArr.optLong(i);
                   if(!tempSurvey.equals(sID))
                   {
                       newOrder.put(tempSurvey);
                   }
               }
               updateSurveyOrder(newOrder);
               // The survey's count entry is dropped so a later restart does not carry over old
               // counts.
               surveyVsCountMap = getSurveyVsCountMap();
               surveyVsCountMap.remove(sID);
               setSurveyVsCountMap(surveyVsCountMap);
            }
        }
    }
    
    public void deleteSurvey(Long sID) throws Exception {
        DataObject surveyDO = (DataObject) getSurveyListDO().clone();
        Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), sID, QueryConstants.EQUAL);
        Row sRow = surveyDO.getRow("Survey_Main", crit);
        if(sRow!=null)
        {
            // VALID_RESPONSES must be a non-null Integer for this cast.
            int validResp = (int)sRow.get("VALID_RESPONSES");
            String title = (String)sRow.get("SURVEYNAME");
            Long statusID = (Long)sRow.get("STATUSID");
            Long typeID = (Long)sRow.get("TYPEID");
            // A survey with no valid responses is removed through the delete API. One with
            // responses keeps its Survey_Main row and is only set to DELETED (3), so its responses
            // stay linked.
            if(validResp==0)
            {
                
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
            // The status checked here is the one read before the update above, so only surveys
            // that were RUNNING are removed. Those are the only ticket-based surveys startSurvey
            // adds to the order list. This cleanup runs even when the API delete above did not
            // report success.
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
            // Unlike start and stop, an unknown id is reported with an exception.
            throw new Exception("Given SurveyId : "+sID+" is invalid one.");
        }
        
    }
    

    /**
     * Walks the criteria tree in order: the left subtree, then the lower-cased operator, then the
     * right subtree. A leaf is rendered by criteriaToString, so A AND B becomes "A and B". A null
     * criteria gives the localised no-criteria text.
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
                // For a node with children critStr is still empty here, so this simply takes the
                // left text.
                critStr = decomposeCriteria(left_criteria).append(critStr);
            }
            if (right_criteria != null) {
                // comp is lower-cased and trimmed, so "AND" prints as "and".
                critStr.append(" ").append(comp).append(" ").append(decomposeCriteria(right_criteria));
            }
        } else {
            critStr.append(bnd.getString("sdp.admin.survey.nocriteria"));
        }
        logger.log(Level.FINE, "returning critStr {0}", critStr);
        return critStr;
    }
}
