package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleUtils {

	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
	private SDResourceBundle  bnd;
	/**
	 * These three arrays are parallel: index i gives the mapping table, its entity column and the
	 * matching ASSOCIATEDENTITY value. Index 0 has a blank column name.
	 */
	private static final String[] ASSOCIATION_TABLES = {"OrganizationRoleToUserMapping","RegionRoleToUserMapping","DeptRoleToUserMapping","SiteRoleToUserMapping","QueueRoleToUserMapping"};
	private static final String[] ASSOCIATION_ENTITY_COLUMNS = {" ","REGIONID","DEPTID","SITEID","QUEUEID"};
	private static final String[] ASSOCIATED_ENTITY = {"ORG","REGION","DEPARTMENT","SITE","GROUP"};

	public JSONObject getOrderedUsersForRole(JSONObject ipJson, Long roleId) {

		JSONObject result = new JSONObject();
		// Without list_info, offset and limit stay 0, so no branch's emit loop runs and no users
		// are returned.
		int limit = 0;
		int offset =0;
		int count =0;
		boolean needCount = false;
		boolean flag = false;
		boolean needSearch = false;
		String[] searchEntity = null;
		String[] searchUser = null;
		List eList = null;
		List uList = null;

		Map<String,String> allFields = new HashMap<String,String>();
		allFields.put("email_id", "0.EMAILID");
		allFields.put("landline", "0.LANDLINE");
		allFields.put("mobile", "0.MOBILE");
		allFields.put("first_name", "1.FIRST_NAME");
		allFields.put("last_name", "1.LAST_NAME");
		allFields.put("job_title", "2.JOBTITLE");
		allFields.put("id","2.USERID");
		allFields.put("config_details", "1.xxx");
		try{
			logger.log(Level.FINE," in getOrderedusersForRole. ");
			JSONObject listInfo = (JSONObject)ipJson.opt("list_info");
			if( listInfo != null ) {
				if( listInfo.opt("start_index") != null && listInfo.opt("row_count") != null) {
					offset = listInfo.getInt("start_index");
					limit = listInfo.getInt("row_count");
				}
				if( listInfo.opt("get_total_count") != null ) {
					needCount = listInfo.getBoolean("get_total_count");
				}
				if( listInfo.opt("search_fields") != null ) {
					JSONObject search = listInfo.getJSONObject("search_fields");
					needSearch = true;
					if( search.opt("entity") != null ) {
						searchEntity = search.getString("entity").split(",");
						eList = new ArrayList<String>(Arrays.asList(searchEntity));
					} else if ( search.opt("user") != null ) {
						searchUser = search.getString("user").split(",");
						uList = new ArrayList<String>(Arrays.asList(searchUser));
					}
				}
			} 

			DataObject roleDO = getRoleDOFromCache();
			Criteria c = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),roleId,0);
			String eType = (String)roleDO.getRow("OrgRoles",c).get("ASSOCIATEDENTITY");
			if( eType.equals("SITE")) {
				logger.log(Level.FINE," processing for site ");
				DataObject siteDO = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
				Iterator it = siteDO.getRows("SDOrganization");
				Row sdr;
				int counter;
				// If there are fewer rows than offset, the iterator is exhausted here and the page
				// is empty.
				for( counter=0;it.hasNext() && counter < offset;counter++) {
					it.next();
				}
				// Each emitted entry advances counter, so with offset 10 and limit 5 the loop
				// stops once counter reaches 15, giving at most 5 entries. Sites rejected by the
				// search filters hit continue before counter++, so they don't use up the page. The
				// skip loop above counts raw rows, so the offset is measured in unfiltered sites
				// while the limit is measured in matching ones.
				while( it.hasNext() && counter < offset+limit ) { 
					sdr = (Row)it.next();
					Long siteId = (Long)sdr.get("ORG_ID");
					// Only the site branch applies search filters; region and department pages
					// ignore them.
					if ( needSearch && eList != null ) { 
						if ( !eList.contains(String.valueOf(siteId)) ) { continue; }
					}
					String siteName = (String)sdr.get("NAME");
					Criteria c1 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"),roleId,0);
					Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"),siteId,0);
					Row rr = roleDO.getRow("SiteRoleToUserMapping",c1.and(c2));
					if( rr != null ) {
						Long userId = (Long)rr.get("USERID");
						if ( needSearch && uList != null ) { 
							if ( !uList.contains(String.valueOf(userId)) ) { continue; }
						}
						JSONObject usrJson = constructUserJson(userId,siteId,siteName);
						result.append("users",usrJson);
					} else { // no user role for this site
						// -1 marks an entity with no user mapped for this role; constructUserJson
						// then skips the user lookup and returns only id and config_details.
						result.append("users",constructUserJson(-1L, siteId, siteName));
					}
					counter++;    
				}
				// has_more_rows only says that rows remain in the source; in the site branch every
				// one of them may still fail the search filter.
				if( it.hasNext() ) {
					flag = true;
				}
			} else if ( eType.equals("REGION")) { 
				logger.log(Level.FINE," processing for region ");
				Hashtable regionDO = getRegionDefinition(true);
				int counter = 0;
				// Hashtable key order is unspecified, so consistent paging across calls relies on
				// the table not changing between them.
				Set regionIds = regionDO.keySet(); 
				Iterator it = regionIds.iterator();
				while( it.hasNext() && counter < offset) {
					it.next();
					counter++;
				}
				while( it.hasNext() && counter < offset+limit ) {    
					Long regionId = (Long)it.next();
					String regionName = (String) regionDO.get(regionId);
					Criteria c1 = new Criteria(Column.getColumn("RegionRoleToUserMapping", "ORGROLEID"),roleId,0);
					Criteria c2 = new Criteria(Column.getColumn("RegionRoleToUserMapping", "REGIONID"),regionId,0);
					Row rr = roleDO.getRow("RegionRoleToUserMapping",c1.and(c2));
					if( rr != null ) {
						Long userId = (Long)rr.get("USERID");
						result.append("users",constructUserJson(userId,regionId,regionName));
					} else { // no user role for this region
						result.append("users",constructUserJson(-1L, regionId, regionName));
					}
					counter++;    
				}
				if( it.hasNext() ) {
					flag = true;
				}
			} else if ( eType.equals("DEPARTMENT")) { 
				logger.log(Level.FINE," processing for department ");
				DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
				Iterator it = deptDO.getRows("DepartmentDefinition");
				Row ddr;
				int counter;
				for( counter=0;it.hasNext() && counter < offset;counter++) {
					it.next();
				}
				while( it.hasNext() && counter < offset+limit ) {    
					ddr = (Row)it.next();
					Long deptId = (Long)ddr.get("DEPTID");
					String deptName = (String)ddr.get("DEPTNAME");
					Criteria c1 = new Criteria(Column.getColumn("DeptRoleToUserMapping", "ORGROLEID"),roleId,0);
					Criteria c2 = new Criteria(Column.getColumn("DeptRoleToUserMapping", "DEPTID"),deptId,0);
					Row rr = roleDO.getRow("DeptRoleToUserMapping",c1.and(c2));
					if( rr != null ) {
						Long userId = (Long)rr.get("USERID");
						result.append("users",constructUserJson(userId,deptId,deptName));
					} else { // no user role for this department
						result.append("users",constructUserJson(-1L, deptId, deptName));
					}
					counter++;    
				}
				if( it.hasNext() ) {
					flag = true;
				}
			} 
			if( listInfo != null ) {
				JSONObject listJson = new JSONObject();
				listJson.put("row_count",limit);
				listJson.put("start_index", offset);
				listJson.put("has_more_rows",flag);
				listJson.put("get_total_count",needCount);
				if( needCount ) {
					int cnt = getUsersForRoleCount(roleId,c,null);
					listJson.put("total_count", cnt);
				}
				result.put("list_info",listJson);
			} 
			JSONObject statusJson = new JSONObject();
			statusJson.put("status","success");
			statusJson.put("status_code",2000);
			result.put("response_status",statusJson);
		}catch(Exception e){
			e.printStackTrace();
			try{
				JSONObject innerJson = new JSONObject();
				innerJson.put("status","failure");
				innerJson.put("status_code", 400);
				innerJson.put("message", e.getMessage());
				result.put("response_status",innerJson);
			}catch(Exception ie){
				ie.printStackTrace();
			}
		}
		return result;
	}// method ends

	private JSONObject constructUserJson(Long userId, Long eId, String eName) throws Exception {
		JSONObject userJson = new JSONObject();
		JSONArray configArray = new JSONArray();
		JSONObject configJson = new JSONObject();
		String[] tables = {"AaaContactInfo","AaaUser","SDUser"};
		Map<String,String> allFields = new HashMap<String,String>();
		allFields.put("email_id", "0.EMAILID");
		allFields.put("landline", "0.LANDLINE");
		allFields.put("mobile", "0.MOBILE");
		allFields.put("first_name", "1.FIRST_NAME");
		allFields.put("last_name", "1.LAST_NAME");
		allFields.put("job_title", "2.JOBTITLE");
		allFields.put("is_vip_user", "2.ISVIPUSER");

		logger.log(Level.FINE," in ConstructUserJson ");
		configJson.put("id",eId);
		configJson.put("name", eName);
		configArray.put(configJson);
		userJson.append("config_details",configJson);
		userJson.put("id",userId);
		if( userId != -1L) {
			DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			for (String key : allFields.keySet()) {
				// Each spec is "index.COLUMN", where the index picks from tables; for example,
				// "1.FIRST_NAME" reads AaaUser.FIRST_NAME.
				String temp[] =  allFields.get(key).split("\\.");
				int tableIdx = Integer.parseInt(temp[0]);
				// Caught per field, so one missing value leaves the other fields in place.
				try{
					userJson.put(key,(Object)usrDO.getFirstValue(tables[tableIdx],temp[1]));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} 
		return userJson;
	}// end of constructUserJson method

	/**
	 * Counts distinct USERIDs in the role's mapping table for its entity type. Returns 0 when the
	 * query fails. An entity other than SITE, REGION or DEPARTMENT leaves sql null, and the
	 * resulting exception also yields 0.
	 */
	private int getUsersForRoleCount(Long roleId, Criteria c, Join j) {
		int count = 0;
		Connection conn = null;
		DataSet ds = null;
		logger.log(Level.FINE," in getUsersForRoleCount ");
		try {
			SelectQueryImpl sql = null;
			String entity = getEntityName(roleId);
			if( "SITE".equalsIgnoreCase(entity) ) {
				sql = new SelectQueryImpl(Table.getTable("SiteRoleToUserMapping"));
				sql.addSelectColumn(Column.getColumn("SiteRoleToUserMapping", "USERID").distinct().count());
				Join j1 = new Join("SiteRoleToUserMapping","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},2);
				sql.addJoin(j1);
				sql.addJoin(new Join("SiteRoleToUserMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1));
				Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"),Long.valueOf(-2L),0);
				c2 = c2.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),null,1));
				c = c.and(c2);
			} else if ( "REGION".equalsIgnoreCase(entity) ) {
				sql = new SelectQueryImpl(Table.getTable("RegionRoleToUserMapping"));
				sql.addSelectColumn(Column.getColumn("RegionRoleToUserMapping", "USERID").distinct().count());
				Join j1 = new Join("RegionRoleToUserMapping","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},2);
				sql.addJoin(j1);
				sql.addJoin(new Join("RegionRoleToUserMapping", "RegionDefinition", new String[]{"REGIONID"}, new String[]{"REGIONID"}, 2));
			} else if ( "DEPARTMENT".equalsIgnoreCase(entity) ) {
				sql = new SelectQueryImpl(Table.getTable("DeptRoleToUserMapping"));
				sql.addSelectColumn(Column.getColumn("DeptRoleToUserMapping", "USERID").distinct().count());
				Join j1 = new Join("DeptRoleToUserMapping","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},2);
				sql.addJoin(j1);
				sql.addJoin(new Join("DeptRoleToUserMapping", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2));
			}
			if( j != null ) {
				sql.addJoin(j);
			}
			RelationalAPI rapi = RelationalAPI.getInstance();
			conn =  rapi.getConnection();
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			ds = rapi.executeQuery(sql,conn);
			// The aggregate yields one row; the loop keeps the last value read.
			while(ds.next()) {
				count = ds.getInt(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
		return count;
	}// end of getUsersForRoleCount method

	/**
	 * Returns null when the role has no row or the lookup fails. Callers compare with the literal
	 * first, so null matches no entity.
	 */
	public String getEntityName(long roleId){
		String ename = null;
		logger.log(Level.FINE," in getEntityName for "+roleId);
		try{
			DataObject dObject = getRoleDOFromCache();        
			if( dObject.containsTable("OrgRoles") ){
				Criteria c = new Criteria(Column.getColumn("OrgRoles","ORGROLEID"),Long.valueOf(roleId),0);
				Row r = dObject.getRow("OrgRoles",c);
				ename = (String)r.get("ASSOCIATEDENTITY");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return ename;
	}

	/**
	 * Fills id and name for the given entity id. An unknown entity type returns an empty object,
	 * and a failing lookup keeps whatever was put before the error.
	 */
	private JSONObject getEntityDetails(String entity,Long entityVal) {
		logger.log(Level.FINE," in getEntityDetails ");
		JSONObject result = new JSONObject();
		if( entity.equalsIgnoreCase("SITE") ) {
			try{
				// A null or -1 site id yields a placeholder entry with id -1 and the localized "no
				// site" label instead of running a query.
				if( entityVal != null && entityVal.longValue() != -1L ){
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
					sql.addSelectColumn(Column.getColumn("SDOrganization","*"));
					sql.setCriteria(new Criteria(Column.getColumn("SDOrganization","ORG_ID"),entityVal,0));
					DataObject dObject = DataAccessUtil.getInstance().get(sql);
					if( dObject.containsTable("SDOrganization") ){
						Iterator it = dObject.getRows("SDOrganization");
						Row r;
						while(it.hasNext()) {
							r = (Row)it.next();
							result.put("location_type", entity );
							result.put("id", (Object)r.get("ORG_ID"));
							result.put("name", (Object)r.get("NAME"));
						}
					}
				} else {
					result.put("location_type", entity);
					result.put("id", -1L);
					result.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		} else if ( entity.equalsIgnoreCase("DEPARTMENT") ) {
			try{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
				sql.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
				sql.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),entityVal,0));
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if( dObject.containsTable("DepartmentDefinition") ){
					Iterator it = dObject.getRows("DepartmentDefinition");
					Row r;
					// If several rows come back, the last one's values overwrite the earlier ones.
					while(it.hasNext()) {
						r = (Row)it.next();
						result.put("location_type", entity );
						result.put("id", (Object)r.get("DEPTID")); 
						result.put("name", (Object)r.get("DEPTNAME"));
						result.put("phone", (Object)r.get("PHONENO"));
						result.put("description",(Object)r.get("DEPTDESC"));
						JSONObject siteObj = new JSONObject();
						siteObj.put("id", (Object)r.get("SITEID"));
						siteObj.put("name", ServiceDeskUtil.getInstance().getSiteName((Long)r.get("SITEID")));
						result.put("associated_site",siteObj);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		} else if ( entity.equalsIgnoreCase("REGION") ) {
			try{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RegionDefinition"));
				sql.addSelectColumn(Column.getColumn("RegionDefinition","*"));
				sql.setCriteria(new Criteria(Column.getColumn("RegionDefinition","REGIONID"),entityVal,0));
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if( dObject.containsTable("RegionDefinition") ){
					Iterator it = dObject.getRows("RegionDefinition");
					Row r;
					while(it.hasNext()) {
						r = (Row)it.next();
						result.put("location_type", entity );
						result.put("id", (Object)r.get("REGIONID"));
						result.put("name", (Object)r.get("REGIONNAME"));
						result.put("description",(Object)r.get("REGIONDESC"));
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return result;
	}

	public JSONObject getConfiguredRolesCount(long roleId) {
		Connection conn = null;
		DataSet ds = null;
		JSONObject result = new JSONObject();
		logger.log(Level.FINE,(" in configuredRolesCount "));
		try {
			String entity = getEntityName(roleId);
			int entityIndex = 0;
			// Only the first four names are compared; an entity matching none of them, including
			// null, keeps index 0.
			for(int i=0;i<ASSOCIATED_ENTITY.length-1;i++) {
				if(ASSOCIATED_ENTITY[i].equals(entity)){
					entityIndex = i;
					break;
				}
			}

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[entityIndex]));
			sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex],"ORGROLEID"));
			sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "USERID").distinct().count());
			sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex], ASSOCIATION_ENTITY_COLUMNS[entityIndex]).distinct().count());
			sql.addGroupByColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID"));
			sql.addJoin(new Join(ASSOCIATION_TABLES[entityIndex],"AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},2));
			Criteria c2 = null;
			if( "SITE".equalsIgnoreCase(entity) ) {
				sql.addJoin(new Join(ASSOCIATION_TABLES[entityIndex], "SDOrganization", new String[]{ASSOCIATION_ENTITY_COLUMNS[entityIndex]}, new String[]{"ORG_ID"}, 1));
				c2 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], ASSOCIATION_ENTITY_COLUMNS[entityIndex]),null,0);
				c2 = c2.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),null,1));
			} else if ( "REGION".equalsIgnoreCase(entity) ) {
				sql.addJoin(new Join(ASSOCIATION_TABLES[entityIndex], "RegionDefinition", new String[]{ASSOCIATION_ENTITY_COLUMNS[entityIndex]}, new String[]{"REGIONID"}, 2));
			} else if ( "DEPARTMENT".equalsIgnoreCase(entity) ) {
				sql.addJoin(new Join(ASSOCIATION_TABLES[entityIndex], "DepartmentDefinition", new String[]{ASSOCIATION_ENTITY_COLUMNS[entityIndex]}, new String[]{"DEPTID"}, 2));
			} 
			if(c2 != null){
				c2 = c2.and(new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID"),Long.valueOf(roleId),0));
			}else{
				c2 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID"),Long.valueOf(roleId),0);
			}
			sql.setCriteria(c2);		
			
			RelationalAPI rapi = RelationalAPI.getInstance();
			conn =  rapi.getConnection();
                        MDHSettings.getInstance().updateHelpdeskCriteria(sql); 
			ds = rapi.executeQuery(sql,conn);
			// The query is grouped by ORGROLEID and filtered to one role, so at most one row comes
			// back. Column 1 is the role id used as the key, column 2 the distinct user count and
			// column 3 the distinct entity count. The object stays empty when the role has no
			// mappings or the query fails.
			while(ds.next()) {
				JSONObject innerJson = new JSONObject();
				innerJson.put("users_count",ds.getString(2));
				innerJson.put("entities_count",ds.getString(3));
				result.put (ds.getString(1),innerJson);
		}
            
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtilities.closeQuietly(ds);
			DBUtilities.closeQuietly(conn);
		}
		return result;
	}
}
