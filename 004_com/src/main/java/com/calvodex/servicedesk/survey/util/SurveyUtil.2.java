package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyUtil {

	private static Logger logger = Logger.getLogger(SurveyUtil.class.getName());
	private HdServiceDeskUtil sdUtil  = null ;
	private SDResourceBundle bnd=null;

	/**
	 * Ids 1 to 4 are matched against Survey_Mail.TYPEID. Only INCIDENT and PERIODIC pick mail
	 * templates; the other two types fall back to the INCIDENT templates.
	 */
	private enum SurveyTypeEnum
	{
		INCIDENT(1L),SERVICE(2L),INCIDENTNSERVICE(3L),PERIODIC(4L);

		private Long idVal;

		private SurveyTypeEnum(Long id)
		{
			idVal = id;
		}

		public Long getTypeId()
		{
			return idVal;
		}
	};

	/**
	 * Sorts by COMMENTTIME. The local variable of the same name in getSurveyListDO hides this
	 * field.
	 */
	SortColumn sc = new SortColumn(Column.getColumn("Survey_Config_Comment","COMMENTTIME"),true);


	/**
	 * Builds a display string such as "<label> <connector> <title>, <title>". The criterion value
	 * must be an array. A Boolean array is read as the single id 1; any other element type must be
	 * Long. bnd must be set before this is called.
	 */
	private StringBuilder criteriaToString(Criteria crit) throws Exception
	{
		String columnName = crit.getColumn().getColumnName();
		StringBuilder critString = new StringBuilder();
		String colName2 = "";
		Long[] value;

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

		// Requesters have no entry in the criteria value list. Their first names are read from
		// AaaUser, and the method returns here.
		if(columnName.equals("REQUESTERID"))
		{
			critNum = 1;
			colName2 = bnd.getString("sdp.admin.survey.criteria.requester");

			critString.append(colName2);

			// Only comparators 8 and 9 add connector text; any other comparator adds none.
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

			query.setCriteria(new Criteria(new Column("AaaUser","USER_ID"),value,8));

			DataObject dataObject = (DataObject)DataAccessUtil.getInstance().get(query);
			Iterator<Row> iterator = dataObject.getRows("AaaUser");

			while(iterator.hasNext())
			{
				Row r = iterator.next();
				critString.append((String)r.get("FIRST_NAME")+", ");
			}

			// Drops the ", " left after the last name.
			return new StringBuilder(critString.substring(0,critString.length()-2));
		}
		else if(columnName.equals("DEPTID"))
		{
			// critNum selects the list passed to getCriteriaValues, so each number must stay
			// paired with its column. An unrecognised column keeps critNum 0 and an empty label.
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

		// Values with no matching VALUE in the list are left out. The first value gets no
		// separator, so ids {3, 5} give "Title3, Title5".
		JSONArray critArr = getCriteriaValues(critNum,0);
		for(int i=0;i<value.length; i++)
		{
			for(int j=0;j<critArr.length(); j++)
			{
				Long val = critArr.optJSONObject(j).optLong("VALUE");
				if(val.equals(value[i]))
				{
					logger.log(Level.FINE,"Value matched i is {0}",i);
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
	 * trail is true only for showToUser above 0. Types other than the three named below get only
	 * trail.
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
	 * Survey_Order holds one row whose RANK is the whole order as JSON text. That row is updated
	 * when it exists and created otherwise.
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
		// Drops the cached order so the next read reloads the new RANK.
		CacheManager.getCacheRepository().removeCachedData("SURVEY_ORDER");    
	}
	
	private DataObject getAllUserGroupDOForPeriodicSurvey() throws Exception
	{
		SelectQuery ugSql = new SelectQueryImpl(Table.getTable("UserGroups"));
		ugSql.addSelectColumn(Column.getColumn("UserGroups","ID"));
		ugSql.addSelectColumn(Column.getColumn("UserGroups","NAME"));

		DataObject ugDo  = DataAccessUtil.getInstance().get(ugSql);

		return ugDo;
	}

	/**
	 * Cached under SURVEY_MAIN and tied to the Survey_Main table. The query runs only when the
	 * cache has nothing.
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
			SortColumn sc = new SortColumn(Column.getColumn("Survey_Main","STATUSID"),true);
			query.addSortColumn(sc);

			surveyDO = DataAccessUtil.getInstance().get(query);

			CacheManager.getCacheRepository().addToCache("SURVEY_MAIN" , surveyDO , tableNames);
		}
		return surveyDO;
	}
	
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

		// Returns a clone rather than the cached object itself.
		return (DataObject)emailDO.clone();
	}

	private Row getMatchingTranslation(SurveyTypeEnum typeEnum, Long langID) throws Exception
	{
		DataObject emailDO = getEmailConfigDO();

		// Every type except PERIODIC looks up the INCIDENT template.
		Long typeId = (typeEnum == SurveyTypeEnum.PERIODIC) ? typeEnum.getTypeId() : SurveyTypeEnum.INCIDENT.getTypeId();
		Criteria c1 = new Criteria(new Column("Survey_Mail","TYPEID"),typeId,0);
		Criteria langCrit = new Criteria(new Column("Survey_Mail","LANGUAGEID"),langID,0);
		// Only translations with STATUSID 1 match here. The default row below is not filtered by
		// status, and null comes back if neither row exists.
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
	 * Returns null when no SurveyLanguages row has this id.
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

	private DataObject getSurveyLangDO(Criteria crit) throws Exception
	{
		DataObject langDO = getLangDOFromCache();

		// Without a criterion the cached object is returned as is. With one, matching rows are
		// cloned into a new object.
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

	public void toggleEmailTranslationStatus(Long configid) throws Exception
	{
		DataObject emailDO = getEmailConfigDO();
		Criteria c1 = new Criteria(new Column("Survey_Mail","CONFIGID"),configid,0);
		// The default row has no LANGUAGEID, so it is never toggled.
		c1 = c1.and(new Criteria(new Column("Survey_Mail","CREATEDBY"),1,1));
		Row emailRow = emailDO.getRow("Survey_Mail",c1);
		if(emailRow!=null && emailRow.get("LANGUAGEID")!=null)
		{
			DataObject dummy_emailDO = (DataObject)emailDO.clone();
			int status = (Integer)emailRow.get("STATUSID");
			// Any status other than 1 becomes 1. So 1 becomes 2 ("disabled") and 2 becomes 1
			// ("enabled").
			int new_status = status==1 ? 2 : 1;
			emailRow.set("STATUSID",new_status);
			dummy_emailDO.updateRow(emailRow);
			// The update is written before the audit and system log entries. sdUtil must be set
			// before this runs.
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

	public JSONObject getEmailTranslationList() throws Exception
	{
		JSONObject mailObj = new JSONObject();


		// One clone feeds both lists. ticket_list uses the INCIDENT type id and general_list uses
		// the PERIODIC one.
		DataObject emailDO = getEmailConfigDO();

		mailObj.put("ticket_list",getEmailTranslationData(emailDO,SurveyTypeEnum.INCIDENT));
		mailObj.put("general_list",getEmailTranslationData(emailDO,SurveyTypeEnum.PERIODIC));

		return mailObj;

	}

	private JSONArray getEmailTranslationData(DataObject emailDO, SurveyTypeEnum typeEnumForCrit) throws Exception
	{
		JSONArray arrToaddData = new JSONArray();

		Criteria criteria = new Criteria(new Column("Survey_Mail","TYPEID"),typeEnumForCrit.getTypeId(),0);

		// Without localization only the default rows, with a null language, are listed.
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
			// A null language means the default row, shown as "Default".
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
	 * Returns the id of the stored user-group query, or -1 when no groups are given. When updating
	 * with no groups, the existing query is deleted before returning -1.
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


		// An update with id -1 has nothing to update, so a new query is stored and its generated
		// QUERYID returned.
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

	public JSONArray getPeriodicCriteria(Long queryID) throws Exception
	{
		logger.log(Level.FINE,"Inside createperiodiccriteria for query id {0}",queryID);
		JSONArray critArr = new JSONArray();

		// Negative ids, including the -1 from createPeriodicSelectQuery, mean no groups and yield
		// an empty array.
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

		// Only a criterion on ID with an array value is read back. Each id becomes {"user_group":
		// id}.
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
	 * The criteria stored with each selected group's own query are ORed together. The EMAILID
	 * condition below is then ANDed on.
	 */
	protected SelectQuery getPeriodicUserList(Long queryID) throws Exception
	{
		logger.log(Level.FINE,"getting select query for id {0}",queryID);
		
		SelectQuery mainQuery = HdServiceDeskUtil.getInstance().getUserGroupsFilterQuery();
	
		Criteria mainCrit = null;
		// An id of 0 or less applies no group filter.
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
					mainCrit = ugCrit.or(mainCrit);
				}
			}
			
		}
		
		Criteria emailCrit = new Criteria(new Column("AaaContactInfo","EMAILID"),null,1);
		// With no groups, the EMAILID condition is the whole criterion.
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
	 * Returns null, not an empty array, when the stored query has no criteria, so callers must
	 * check for it.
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


}
