/*
 * Helper methods for department records in the v3 API layer: lookups of a department's name, site
 * and deleted flag, a site-based access check, bulk reads and small event helpers. Most
 * single-department lookups go through getDepartmentJSON, which tries an LRU cache and otherwise
 * asks the department entity handler, so they share one data source. Other methods read
 * DepartmentDefinition directly, through a cached head-to-department map or a raw JDBC query, and
 * one rewrites ResourceOwnerHistory rows.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentApiUtil {
	
	protected static final Logger LOGGER = Logger.getLogger(DepartmentApiUtil.class.getName());
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static DepartmentApiUtil instance = null;
	
	/**
	 * Returns instance of this class
	 * @return DepartmentApiUtil object.
	 */
	public static DepartmentApiUtil getInstance(){
		if(instance == null){
			instance =  new DepartmentApiUtil();
		}
		return instance;
	}
	
	/**
	 * Returns depatment json for passed depatrment Id.
	 * @param deptId
	 * @return {@code deptJSON}
	 * @throws Exception
	 */
	public JSONObject getDepartmentJSON(Long deptId) throws Exception {
		
		JSONObject deptJSON = null;
		
		// The cache key is the department entity's cache key plus _MAP, with the department id as
		// the entry key; a hit skips the handler entirely.
		deptJSON = (JSONObject)CacheUtil.getFromLRUCache(Entity.getByName("department").getCacheKey()+"_MAP", deptId);
		if(deptJSON == null){
			// On a miss the handler is cast to PreDefaultEntityHandler to fetch partial data; the
			// result is not written back to the cache here.
			APIHandler deptHandler = Entity.getByName("department").getHandlerInstance();
			deptJSON = ((PreDefaultEntityHandler)deptHandler).getPartialData(deptId);
		}
		return deptJSON;
	}
	
	/**
	 * Returns department and site name.
	 * @param deptId
	 * @return {@code toReturn}
	 * @throws Exception
	 */
	public String getDepartmentSiteName(Long deptId) throws Exception  {
		String toReturn  = "";
		JSONObject deptJSON = getDepartmentJSON(deptId);
		toReturn = deptJSON.optString("name");
		JSONObject siteJSON = deptJSON.optJSONObject("site");
		// The site name follows a comma and space: a site name present in the JSON is used as is,
		// otherwise it is looked up by id; e.g. Finance with site {id:5} gives Finance, plus the
		// name for site 5. With no site object the result is just the department name.
		if(siteJSON != null) {
			if(siteJSON.has("name")){
				toReturn += ", "+siteJSON.optString("name");
			}else if(siteJSON.has("id")){
				toReturn += ", "+ServiceDeskUtil.getInstance().getSiteName(siteJSON.optLong("id"));
			}
		}
		return toReturn;
		
	}
	
	/**
	 * Returns true if passed user is inturn allowed for passed department ID.
	 * @param userId
	 * @param deptId
	 * @return	boolean
	 * @throws Exception
	 */
	public boolean isUserAllowedForDepartment(Long userId, Long deptId) throws Exception {
		if(isActiveDepartment(deptId)){
			// A user id of 0 stands for the current user, taken from ServiceDeskUtil.
			userId = userId == 0l ? ServiceDeskUtil.getInstance().getUserId() : userId;
			// Only users with restricted Assets access are checked against sites; everyone else is
			// allowed for any active department.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)){
				JSONObject deptJSON = getDepartmentJSON(deptId);
				if(deptJSON != null){
					JSONObject siteJSON = deptJSON.optJSONObject("site");
					Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
					// optLong gives 0 when the site object has no id, so any site object yields a
					// non-null id, possibly 0, which is then looked up in the user's site map.
					Long siteId = siteJSON == null ? null : siteJSON.optLong("id");
					if(siteId != null && siteDetails.containsKey(siteId)){
						return true;
					}
				}
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Is active department ?
	 * @param deptId
	 * @return boolean
	 * @throws Exception
	 */
	public Boolean isActiveDepartment(Long deptId) throws Exception {
		Boolean isActive = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null){
			// A missing deleted flag counts as not deleted; when no JSON is found the result is
			// null rather than false.
			isActive = ! deptJSON.optBoolean("deleted");
		}
		return isActive == null ? null :  isActive;
	}
	
	
	/**
	 * Returns department name from LRU cache.
	 * @param deptId
	 * @return {@code deptName}
	 * @throws Exception
	 */
	public String getDepartmentNameFromLRUCache(Long deptId) throws Exception {
		
		String deptName = null;
		// Despite the method name, this goes through getDepartmentJSON, so a cache miss falls back
		// to the department handler.
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null){
			deptName = deptJSON.optString("name");
		}
		return deptName;
	}

	public void updateResourceOwnerHistoryDeptName(Long deptId) throws Exception{
		// Order matters: the name and site text is written to DEPTNAME first, matching on DEPTID,
		// and only then is DEPTID cleared; reversed, the name update would match no rows.
		String deptAndSiteName = this.getDepartmentSiteName(deptId);
		UpdateQuery uq = new UpdateQueryImpl("ResourceOwnerHistory");
		uq.setCriteria(new Criteria(Column.getColumn("ResourceOwnerHistory","DEPTID"),deptId,QueryConstants.EQUAL));
		uq.setUpdateColumn("DEPTNAME",deptAndSiteName);
		DataAccess.update(uq);
		uq = new UpdateQueryImpl("ResourceOwnerHistory");
		uq.setCriteria(new Criteria(Column.getColumn("ResourceOwnerHistory","DEPTID"),deptId,QueryConstants.EQUAL));
		uq.setUpdateColumn("DEPTID",null);
		DataAccess.update(uq);
	}
	
	/**
	 * Returns false only when the key holds a JSON object with a non-null id; an absent key, null
	 * or JSON null, a plain value, or an object without id all count as null. E.g. department
	 * {id:7} gives false, department as the string Finance gives true.
	 */
	public boolean isNull(EntityBeanObject eob , String key) {
		if(eob.has(key)) {
			if(eob.get(key) == null || JSONObject.NULL.equals(eob.get(key))) {
				return true;
			}else if(eob.optJSONObject(key) != null){
				JSONObject keyObj = eob.getJSONObject(key);
				if(keyObj.has("id") && keyObj.get("id") != null){
					return false;
				}else{
					return true;
				}
			}else {
				return true;
			}
		}else {
			return true;
		}
		
	}
	
	public Long getSiteDepartment(Long deptid) throws Exception {
		Long siteId = null;
		
		if(deptid == null) {
			return siteId;
		}
		
		JSONObject deptJSON = getDepartmentJSON(deptid);
		if(deptJSON != null) {
			JSONObject siteJSON = deptJSON.optJSONObject("site");
			if(siteJSON != null) {
				// Unlike getSite, a site object without an id yields 0 here rather than null.
				siteId = siteJSON.optLong("id");
			}
		}
		return siteId;
	}

	public APIRequest invokeDepartmentAPICall(JSONObject inputData, Long userId) throws Exception {
		// Delegates to the shared list call for the department entity, passing null or false for
		// every optional argument.
		return SDPAPIUtil.invokeListAPICall("department", inputData, null, null, null, userId, false, false, null, null, null, false);
	}

	public JSONArray getDepartmentData(JSONObject listInfo) throws Exception {
		JSONArray arr = null;
		// A null listInfo skips the query and returns null rather than an empty array.
		if (listInfo != null) {
			arr = SDPAPIUtil.getJSONArrayForEntity("department", listInfo, null, false, false);
		}
		return arr;
	}
	
	public Long getSite (Long deptId)throws Exception{
		Long siteId = null;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if (deptJSON != null) {
			JSONObject siteJSON = deptJSON.optJSONObject("site");
			if (siteJSON != null && siteJSON.has("id")) {
				siteId = siteJSON.getLong("id");
			}
		}
		return siteId;
	}
 
	public Boolean isInActiveDepartment(Long deptId) throws Exception {
		// Defaults to false, so an unknown department reads as not inactive, while
		// isActiveDepartment returns null for the same case.
		Boolean isInActive = false;
		JSONObject deptJSON = getDepartmentJSON(deptId);
		if(deptJSON != null) {
			isInActive = deptJSON.optBoolean("deleted");
		}
		return isInActive;
	}

	public Boolean isDeptHead(Long userId) throws Exception {
		// The head-id-to-department map is built once and cached with DepartmentDefinition as its
		// dependent table; an empty map is cached too, so later calls skip the query.
		HashMap<Long, Long> deptHM = (HashMap<Long, Long>) CacheUtil.getFromCache("DEPARTMENT_HEAD_TO_DEPTID");
		if (deptHM == null) {
			deptHM = new HashMap<>();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTHEADID"));
			sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), null, QueryConstants.NOT_EQUAL));
			DataObject deptDO = DataAccessUtil.getInstance().get(sql);
			if (deptDO != null && !deptDO.isEmpty() && deptDO.containsTable("DepartmentDefinition")) {
				Iterator itr = deptDO.getRows("DepartmentDefinition");
				while (itr.hasNext()) {
					Row r = (Row)itr.next();
					Long deptId = r.getLong("DEPTID");
					Long deptHeadId = r.getLong("DEPTHEADID");
					// Keyed by head id, so a user heading two departments keeps only the last one
					// read; only the key's presence matters below.
					deptHM.put(deptHeadId, deptId);
				}
			}
			ArrayList dependentTables = new ArrayList();
			dependentTables.add("DepartmentDefinition");
			CacheUtil.addToCache("DEPARTMENT_HEAD_TO_DEPTID", deptHM, dependentTables);
		} 
		if (deptHM.get(userId) != null) {
			return true;
		}
		return false;
	}

	public ArrayList<JSONObject> getAllActiveDepartment() throws Exception {
		ArrayList<JSONObject> allDepartments = new ArrayList<JSONObject>();
		JSONObject deptJson = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
		sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
		// The select is rendered to SQL text and run over a plain JDBC connection, reading columns
		// by position 1 to 3 in the order they were added.
		String query = RelationalAPI.getInstance().getSelectSQL(sql);
		Map siteMap = ServiceDeskUtil.getInstance().getAllSite(false);

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		try{
			connection = DBUtilities.getInstance().getConnection("Get All Active Departments For User Import");
			statement =connection.createStatement();
			resultSet = statement.executeQuery(query);
			while(resultSet.next()){
				Long deptId = resultSet.getLong(1);
				String deptName = resultSet.getString(2);
				Long siteId = resultSet.getLong(3);
				// getLong returns 0 for a NULL column, so 0 means no site; otherwise the site name
				// follows a comma with no space, e.g. Finance with site 3 named North gives
				// Finance,North.
				if(siteId != null && siteId != 0){
					deptName = deptName + "," + siteMap.get(siteId);
				}
				deptJson = new JSONObject();
				deptJson.put("id", deptId);
				deptJson.put("name", deptName);
				allDepartments.add(deptJson);
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}finally{
			// Closed in reverse order of opening, on success or failure.
			DBUtilities.closeQuietly(resultSet);
			DBUtilities.closeQuietly(statement);
			DBUtilities.closeQuietly(connection);
		}
		return allDepartments;
	}

	public String getFilterNameFromAPIRequest() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Returns null when there is no request in the API context or it carries no list info.
		if(apiRequest != null && apiRequest.inputData != null && apiRequest.inputData.listInfoObj != null){
			return apiRequest.inputData.listInfoObj.getFilterName();
		}
		return null;
	}

	public Long getInstanceId(EntityEvent event) {
		// Deletes take the id from the old read-only bean; other operations use the new bean.
		if (EntityOperation.DELETE.equals(event.request.operation)) {
			return event.old_ro_beanobj.getId();
		} else {
			return event.new_beanobj.getId();
		}
	}

	public String getDepartmentName(EntityEvent event) {
		if (EntityOperation.DELETE.equals(event.request.operation)) {
			// Same choice of bean as getInstanceId, reading the name key.
			return event.old_ro_beanobj.opt(CMDBConstants.NAME).toString();
		} else {
			return event.new_beanobj.opt(CMDBConstants.NAME).toString();
		}
	}
}
