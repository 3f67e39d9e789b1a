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
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

/**
 * Helpers for choosing, counting and sending request surveys. criteriaMap and surveyVsCountMap are
 * per-instance caches reused across calls.
 */
public class SurveyUtil
{
    private SDResourceBundle bnd;
    private static Logger logger = Logger.getLogger(SurveyUtil.class.getName()); //NO I18N
    private Map<String, Criteria> criteriaMap = new HashMap<>();
    private Map<Long, Map<String, AtomicLong>> surveyVsCountMap = new HashMap<>();

    private static Map<Long, SurveyTypeEnum> surveyTypeEnumMap = null;


    /**
     * The ids are the STATUSID values stored in Survey_Main.
     */
    private enum SurveyStatusEnum
    {
		RUNNING(1L), STOPPED(2L), DELETED(3L), SAVED(4L);

		private SurveyStatusEnum(Long id)
		{
			this.idVal = id;
		}

		private Long idVal;

		public Long getStatusId()
		{
			return idVal;
		}
    }

    /**
     * The ids are the TYPEID values stored in Survey_Main. INCIDENTNSERVICE matches both incident
     * and catalog tickets.
     */
    private enum SurveyTypeEnum
    {
		INCIDENT(1L), SERVICE(2L), INCIDENTNSERVICE(3L),PERIODIC(4L);

		private SurveyTypeEnum(Long id)
		{
			this.idVal = id;
		}

		private Long idVal;

		public Long getTypeId()
		{
			return idVal;
		}
    }

    /**
     * Returns the schedule of the survey's reminder configuration, or null when the survey has
     * none. Only the first value is used if several exist.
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
     * Adds a system notification on the request as the system user, with triggers and module
     * history turned off. The two replaceURL values travel in the incoming mail properties for
     * later substitution.
     */
    private Boolean sendWOSurveyNotificationUsingAPI(String title, String description, String toAddress, Long toUserID, String replaceURL1, String replaceURL2, Long woID) throws Exception
    {
		NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
		notifyBean.setSubject(title);
		notifyBean.setDescription(description);
		notifyBean.setIsPublic(Boolean.TRUE);
		notifyBean.setRecipientID(toUserID);
		notifyBean.setEmailTO(RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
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
			// The survey is marked as sent (SURVEYSTATUS 1) only after the API call succeeds; a
			// failure leaves the work order untouched.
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
     * Returns the first running survey, in rank order, whose type, request status and query
     * criteria match the ticket, or null if none does.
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
		// The status and type criteria are built once and then cached in criteriaMap by name. The
		// keys must stay unique per meaning, since a wrong key would reuse an unrelated criteria.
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
		// Surveys are tried in the configured rank order, and the first one that matches wins
		// through the break below. Reordering Survey_Order therefore changes which survey a ticket
		// gets.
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
			// The survey must be bound to the ticket's current status, so the same survey never
			// matches at a different stage.
			Criteria statusCriteria = new Criteria(Column.getColumn("Survey_Main", "MODULE_STATUS_ID"),woDO.getRow("WorkOrderStates").getLong("STATUSID"), 0);
			combinedCrit = combinedCrit.and(statusCriteria);
			Row sRow = listDO.getRow("Survey_Main", combinedCrit);

			if (sRow != null)
			{
				int mode = (Integer) sRow.get("SURVEYMODE");
				// A mode 4 survey is counted per owner, so a ticket with no WorkOrderStates owner
				// cannot be counted and the next survey in the order is tried.
				if ((mode == 4) && ownerID==null) {
					continue;
				}
				Long queryID = (Long) sRow.get("QUERYID");
				SelectQuery sq = QueryUtil.getSelectQuery(queryID);
				Criteria crit = sq.getCriteria();
				if (matches(woDO, crit, false))
				{
					int freq = (Integer) sRow.get("LOOPINTERVAL");
					// Count-based sending: when mode is not 1 and LOOPINTERVAL is above 1, the
					// survey fires only on every freq-th matching ticket. With freq 3 it fires at
					// counts 3, 6 and 9, and is skipped at 4 or 5.
					if (!(mode == 1) && freq > 1)
					{
						// Counts are kept per user and start time under a key such as "42_1000".
						// Mode 3 keys on the requester and mode 4 on the owner; any other mode
						// shares user 0.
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
						// A survey of a single type counts only tickets of the same kind (catalog
						// or incident). A combined survey counts both.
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
							// For Closed-triggered surveys, only tickets completed at or after the
							// survey's STARTTIME are counted, so the cycle restarts when the
							// survey is restarted.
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
						// The COUNT column is aliased as WorkOrder.WORKORDERID so that
						// getRow("WorkOrder") below can read the total back as an Integer.
						Column col = Column.getColumn("WorkOrder", "WORKORDERID").count();
						col.setColumnAlias("WORKORDERID");
						col.setColumnName("WORKORDERID");
						col.setTableAlias("WorkOrder");
						sq.addSelectColumn(col);

						DataObject countDO = DataAccessUtil.getInstance().get(sq);
						Row countRow = countDO.getRow("WorkOrder");
						if (countRow != null)
						{
						
							
							// A fresh count from the database replaces any cached value for this
							// key. The cache is then written back so later lookups see the same
							// number.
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
     * Precondition: a StatusDefinition row with this internal name must exist, otherwise there is
     * no row to read STATUSID from.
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
     * RANK holds a JSON array of survey ids in priority order, and only the first Survey_Order row
     * is read. An empty cached array forces a reload, and when no row exists an empty array is
     * returned without being cached.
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
     * Returns false when exceptions are enabled and any survey common rule matches the ticket,
     * meaning the ticket gets no survey. Rules without criteria are ignored.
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
     * Loads the survey common rules once and caches them together with their table name.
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
     * Queues the survey for a capped, random share of the users from the survey's query,
     * restricted to the survey's help desk. Returns true if at least one user was queued.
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
		// Only users whose email address contains "@" are taken, which drops contacts without a
		// usable address.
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
			
			// Shuffling picks a random sample of users each run, so the cap does not always favour
			// the same people.
			Collections.shuffle(idList);
			int ugSize = idList.size();
			logger.log(Level.FINE, "total users from all user groups is : {0}", ugSize); //No I18N
			// Integer division truncates. 7 users at 10% gives 0, which is raised to 1 just below.
			// 900 users at 50% gives 450, which is then capped by PeriodicSurveyUserCap.
			int limit = ( idList.size()*pctUser)/100; 
			// The global setting must parse as an int, otherwise NumberFormatException aborts the
			// run before anything is sent.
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
			// j counts only surveys actually queued. Technicians and users excluded by global
			// rules do not use up the limit.
			for(int i=0;i<ugSize;i++)
			{
				if (j >= limit )
				{
					break;
				}
				Long userID = (Long)idList.get(i);
				boolean checkSurvey;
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
			
			// A periodic survey with a negative loop interval has its mails sent right away,
			// instead of waiting for the regular mail run.
			if (loop_interval < 0 && (surveyTypeEnumMap.get(groupID) == SurveyTypeEnum.PERIODIC)) {
				startSendingMail();
			}
			
			logger.log(Level.INFO, "Actual number of surveys sent : {0}", j); // NO I18N
			addHistory(surveyID,bnd.getString("sdp.admin.survey.history.sent")+" ."+bnd.getString("sdp.admin.survey.history.mailcount")+j, "survey_main", "edit");
		}
			
		// The update goes to cloned copies, so the shared survey list is not changed in place.
		// LASTSURVEYTIME is stamped even when no user received the survey.
		surveyRow = (Row)surveyRow.clone();
		surveyRow.set("LASTSURVEYTIME", System.currentTimeMillis());
		updateDO.updateRow(surveyRow);
		ResourcesUtil.getInstance().update(updateDO);
		return hasData;
		
    }
}
