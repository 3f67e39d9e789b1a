/*
 * Reads and changes organization roles and their mappings. A mapping ties a role and a user to the
 * whole organization, a region, a department, a site or a support group. Reads filter a role
 * DataObject that getRoleDOFromCache keeps in an LRU cache, or run select queries, and shape the
 * rows into JSON with a response_status. Writes go through SDPAPIUtil add, update and delete
 * calls, and several of them then reload the roles or user they touched. Five parallel arrays, in
 * one fixed order, give each kind's table, entity column, type name, API name and JSON key. The
 * class is a lazily created singleton.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import java.util.Hashtable;
import java.util.Set;
import org.json.JSONArray;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import com.calvodex.servicedesk.util.XLSParser;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import java.util.Collections;

public class RoleUtils
{
    /**
     * Single shared instance, created on the first getInstance call and then returned to every
     * caller.
     */
    private static RoleUtils ru = null;
    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());

    
    /**
     * Entity type names as stored in OrgRoles.ASSOCIATEDENTITY. Much of the code below compares
     * against the same literals directly, so changing a value here does not carry over to those
     * places.
     */
    public static final String SITE = "SITE";
    public static final String REGION = "REGION";
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final String GROUP = "GROUP";
    public static final String ORG = "ORG";
    
    /**
     * Names of the two built-in roles. getAllRoleIDVsNameMap pairs the same literal names with ids
     * 1 and 2, and getAssociatedUsers resolves them per requester instead of through mapping
     * tables.
     */
    private static final String ORGROLE_DEPT_HEAD = "$DEPT_HEAD$";
	private static final String ORGROLE_REPORTING_TO = "$REPORTING_TO$";
    /**
     * Id of the role named $DEPT_HEAD$. searchOrgRoles looks it up the first time it needs it and
     * keeps it on the singleton for every later call; it stays null until a lookup finds the row.
     */
    private Long deptHeadRoleId = null;
    /**
     * API entity names passed to SDPAPIUtil to add, update or delete a mapping of each kind.
     * Position i here describes the same kind as position i in ASSOCIATION_TABLES,
     * ASSOCIATION_ENTITY_COLUMNS, ASSOCIATED_ENTITY and ENTITIES, so all five arrays must keep one
     * order: organization, region, department, site, support group.
     */
    public static final String[] ASSOCIATIONS = {
            "organization_role_association",
            "region_role_association",
            "department_role_association",
            "site_role_association",
            "support_group_role_association"};
    /**
     * Mapping table for each entity kind, in the shared order. Each row holds ORGROLEID and USERID
     * and, except in the organization table, the id of the entity the user covers for that role.
     */
    private static final String[] ASSOCIATION_TABLES = {
        "OrganizationRoleToUserMapping", 
        "RegionRoleToUserMapping", 
        "DeptRoleToUserMapping", 
        "SiteRoleToUserMapping", 
        "QueueRoleToUserMapping"};
    /**
     * Column of each mapping table that holds the entity id. Position 0 is only a blank because
     * organization mappings have no entity column; getUsersForRole and getOrgRolesForEntity test
     * for ORG before reading it.
     */
    private static final String[] ASSOCIATION_ENTITY_COLUMNS = {
        " ", 
        "REGIONID", 
        "DEPTID", 
        "SITEID", 
        "QUEUEID"};
    /**
     * ASSOCIATEDENTITY value for each position. Methods turn a role's entity type into an array
     * index by scanning this array. Several of those scans stop before the last entry, and there
     * any value not among the first four, or null, leaves index 0.
     */
    private static final String[] ASSOCIATED_ENTITY = {
    	"ORG",
    	"REGION",
    	"DEPARTMENT",
    	"SITE",
    	"GROUP"
    };
    /**
     * JSON key that names the entity inside an association payload, by position in the shared
     * order; for a site the payload carries {"site": {"id": ...}}.
     */
    public static final String[] ENTITIES = {"org", "region", "department", "site", "support_group"};
    /**
     * Resource bundle for the JVM default locale. Every user-facing message and the "no site"
     * label come from it.
     */
    private SDResourceBundle bnd;

    
    /**
     * Only getInstance calls this. If the bundle cannot be built, the stack trace is printed and
     * bnd stays null.
     */
    private RoleUtils(){
        try{
            bnd = new SDResourceBundle(Locale.getDefault());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance;
     * every later call returns the same object.
     */
    public synchronized static RoleUtils getInstance()
    {
        if (ru == null)
            ru = new RoleUtils();

        return ru;
    }

  
    /**
     * Counts OrgRoles rows per ASSOCIATEDENTITY with a grouped query and returns a map from type
     * to count, with the counts read back as strings. For example, two SITE roles and one REGION
     * role give {"SITE":"2","REGION":"1"}. A null or empty array counts every type; a failing
     * query leaves the object empty or partly filled.
     */
    public JSONObject getRoleCountForEntity(String[] e) {
        Connection conn = null;
        DataSet ds = null;
        JSONObject result = new JSONObject();
        try{
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Column col = Column.getColumn("OrgRoles", "ASSOCIATEDENTITY");
            sql.addSelectColumn(col);
            sql.addSelectColumn(col.count());
            sql.addGroupByColumn(col);
            if(e != null && e.length > 0){
                // Limits the grouping to the entity types passed in e.
                sql.setCriteria(new Criteria(col, e, 8));
            }
            
            RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            // Lets MDHSettings adjust the query before it runs; every RelationalAPI query in this
            // class goes through the same call first.
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            ds = rapi.executeQuery(sql,conn);
            while(ds.next()) {
                result.put(ds.getString(1), ds.getString(2));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            // Closed in finally, dataset before connection, so both are released even when the
            // query or a put fails.
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(conn);
        }
        return result;
    }

    
    
    /**
     * Looks up the role's entity type first. For an unknown role getEntityName gives null, and the
     * full method then falls back to the organization table.
     */
    public JSONObject getUsersForRole(JSONObject ipJson, long roleId){
    	return getUsersForRole(ipJson, roleId, getInstance().getEntityName(roleId));
    }
    
    /**
     * Unsorted variant: every grouped user is emitted, whether or not it has entity details.
     */
    public JSONObject getUsersForRole(JSONObject ipJson, long roleId, String assocEntity){
    	return getUsersForRole(ipJson, roleId, false,assocEntity);
    }
    
    /**
     * Lists the users mapped to roleId in the mapping table of assocEntity, with optional search
     * and paging taken from ipJson.list_info. The mapping rows come back sorted by USERID. The
     * loop further down folds consecutive rows of the same user into one user object whose
     * config_details collects one entry per mapped entity. The result carries users, list_info
     * when list_info was given, and response_status.
     */
    public JSONObject getUsersForRole(JSONObject ipJson, long roleId, boolean isUserSorted, String assocEntity) {
        JSONObject result = new JSONObject();
        // Both stay 0 unless list_info supplies start_index and row_count together.
        int limit=0, offset=0, count=0;//default value
        // needCount adds total_count, flag becomes has_more_rows, and needSearch decides whether
        // searchCrit joins the query criterion.
        boolean needCount = false, flag = false, needSearch = false;
        String[] searchEntity = null, searchUser = null;
        Long[] eList = null, uList = null;
        int assocEntityIndex = 0;
    	// Turns the entity type into an array index. The scan stops before the last entry, so any
    	// other value keeps index 0.
    	for(int i=0;i<ASSOCIATED_ENTITY.length-1;i++) {
    		if(ASSOCIATED_ENTITY[i].equals(assocEntity)) {
    			assocEntityIndex = i;
    
    			break;
    		}
    	}
        
        
        // output field -> "<index into the user tables>.<column>"
        Map<String, String> allFields = new HashMap<String, String>();
        
        // Each value names a position in the tables array used in the row loop (0 AaaContactInfo,
        // 1 AaaUser, 2 SDUser) and a column; for example, first_name reads AaaUser.FIRST_NAME.
        allFields.put("email_id", "0.EMAILID");
        allFields.put("landline", "0.LANDLINE");
        allFields.put("mobile", "0.MOBILE");
        allFields.put("first_name", "1.FIRST_NAME");
        allFields.put("last_name", "1.LAST_NAME");
        allFields.put("job_title", "2.JOBTITLE");
        allFields.put("id", "2.USERID");
        allFields.put("is_vip_user", "2.ISVIPUSER");
        // This entry exists only so that getRequiredFields accepts config_details. The row loop
        // never reads its column part and fills that key from getEntityDetails instead.
        allFields.put("config_details", "1.xxx");
        
        
        try{
            logger.log(Level.FINE, " in getUsersForRole ");
            // Base query over the role's mapping table. Sorting by USERID is what lets the row
            // loop treat a change of USERID as the end of one user's rows.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[assocEntityIndex]));
            sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "*"));
            sql.addSortColumn(new SortColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID",true));
            
            // Joins each mapping to its AaaUser row, so the MDHSettings user criterion added below
            // can filter on AaaUser columns. The paging query reuses the same join.
            Join j1 = new Join(ASSOCIATION_TABLES[assocEntityIndex],
            		"AaaUser", new String[]{"USERID"},
            		new String[]{"USER_ID"}, 2);
            
            sql.addJoin(j1);
            // Every query in this method starts from this role filter combined with the
            // MDHSettings user criterion.
            Criteria c = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "ORGROLEID"), roleId, 0);
            c = c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
            Criteria searchCrit = null;
            Join j = null;
            // Without list_info there is no paging, no search and no list_info in the result.
            JSONObject listInfo = (JSONObject) ipJson.opt("list_info");
            if(listInfo != null){
                // needCount becomes true only when get_total_count is present and true.
                if(listInfo.optBoolean("get_total_count")){
                    needCount = listInfo.getBoolean("get_total_count");
                }
                // Only one search kind applies, in this order of precedence: entity ids, then user
                // ids, then sText with sType.
                if(listInfo.optJSONObject("search_fields") != null){
                	JSONObject search = listInfo.getJSONObject("search_fields");
                	needSearch = true;
                	// Comma-separated entity ids such as "12,15" become the users mapped to this
                	// role for those entities, and the query is limited to those USERIDs. Parts
                	// that are not numbers turn into null entries through getLongArray.
                	if(search.opt("entity") != null){
                		searchEntity = search.getString("entity").split(",");
                		eList = getLongArray(searchEntity);
                		uList = getUsersAssociatedToEntity(roleId, eList, assocEntity);
                		searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"), uList, 8);
                		logger.log(Level.FINE, " set search criteria as : " + Arrays.toString(uList));
                	}
                	else if(search.opt("user") != null){
                		searchUser = search.getString("user").split(",");
                		uList = getLongArray(searchUser);
                		searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID"), uList, 8);
                		logger.log(Level.FINE, " set search criteria as : " + Arrays.toString(uList));
                	}
                	//search text will have either user/entity detail - only one at a time
                	else if (search.opt("sText") != null && search.opt("sType") != null){
                		String sText = search.getString("sText");
                		int sType = search.getInt("sType");
                		String eText = search.optString("eType");
                		// The local codes 1, 2 and 3 only steer the switch below. A missing or
                		// other eType keeps -1, so no branch runs and searchCrit stays null.
                		int eType = -1;
                		if(SITE.equalsIgnoreCase(eText)) eType = 1;
                		else if(DEPARTMENT.equalsIgnoreCase(eText)) eType = 2;
                		else if(REGION.equalsIgnoreCase(eText)) eType = 3;
                		if(sType == 1){
                			switch(eType){
                			case 1 : 
                				// Finds the sites whose name matches sText, then the users mapped
                				// to this role for those sites.
                				uList = getUsersAssociatedToEntity(roleId, getMatchingSiteIds(sText), assocEntity);
                        		searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID"), uList, 8);
                        		break;
                			case 2 : 
                				// Appending " , " guarantees that split(",") yields at least two
                				// parts. For "Sales" the parts are "Sales" and an empty site text,
                				// which is skipped. For "Sales, East" the department text is
                				// "Sales" and only departments in sites matching "East" qualify.
                				sText = sText +" , ";
                				searchCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), sText.split(",")[0].trim(), 12,false);
                				if(!sText.split(",")[1].trim().isEmpty()){
                					Long[] siteIds = getMatchingSiteIds(sText.split(",")[1].trim());
                					searchCrit = searchCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteIds, 8));
                				}
                				// The department criterion is evaluated in memory against the
                				// department DataObject from ServiceDeskUtil, not in the query;
                				// the matching ids then go through getUsersAssociatedToEntity.
                				DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
                				Iterator it = deptDO.getRows("DepartmentDefinition", searchCrit);
                				Row r = null;
                				List<Long> deptIds = new ArrayList<Long>();
                				while(it.hasNext()){
                					r = (Row)it.next();
                					deptIds.add((Long)r.get("DEPTID"));
                				}
                				uList = getUsersAssociatedToEntity(roleId, deptIds.toArray(new Long[deptIds.size()]), assocEntity);
                        		// Replaces the department-name criterion, because the main query
                        		// has no DepartmentDefinition table joined.
                        		searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID"), uList, 8);
                				break;
                			case 3 : 
                				// Region names are matched in memory against the cached region
                				// DataObject from getRegionDOFromCache.
                				searchCrit = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), sText, 12,false);
                				DataObject regionDO = getRegionDOFromCache();
                				it = regionDO.getRows("RegionDefinition", searchCrit);
                				r = null;
                				List<Long> regionIds = new ArrayList<Long>();
                				while(it.hasNext()){
                					r = (Row)it.next();
                					regionIds.add((Long)r.get("REGIONID"));
                				}
                				uList = getUsersAssociatedToEntity(roleId, regionIds.toArray(new Long[regionIds.size()]), assocEntity);
                				searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID"), uList, 8);
                				break;
                			default :
                			}
                		}
                		else if(sType == 2){
                			// Same padding as the department case. The part before the comma is
                			// matched against FIRST_NAME, and a non-empty part after it limits the
                			// users to those whose email matches. These criteria name AaaUser
                			// columns, which the query reaches through join j1.
                			sText = sText + " , ";
                			searchCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), sText.split(",")[0].trim(), 12, false);
                			if(! sText.split(",")[1].trim().isEmpty()){
            					Long[] userIds = getMatchingUserIds(sText.split(",")[1].trim());
            					searchCrit = searchCrit.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"),userIds, 8));
            				}
                		}
                		logger.log(Level.FINE, " set search criteria as : " + Arrays.toString(uList));
                	}
                }
                // Paging needs both start_index and row_count; with only one of them the whole
                // list is returned.
                if(listInfo.opt("start_index") != null && listInfo.opt("row_count") != null){
                    offset = listInfo.getInt("start_index");
                    limit = listInfo.getInt("row_count");
                    
                    // When users are sorted and no search is active, a page is first cut over
                    // distinct user ids, and the main query is then limited to those ids. This way
                    // a page holds row_count users even when one user has several mapping rows.
                    if(isUserSorted && (!needSearch)){//then need to add join n it will not make any sense to apply criteria on user table
                    	SelectQueryImpl usersSQL = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[assocEntityIndex]));
                        usersSQL.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID").distinct());
                        
                        usersSQL.addSortColumn(new SortColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID",true));
                        
                        usersSQL.addJoin(j1);
                        usersSQL.setCriteria(c);
                        
                        // Asks for limit + 1 ids starting at offset + 1; the extra id only tells
                        // whether another page exists.
                        Range range = new Range(offset + 1, limit + 1);
                        usersSQL.setRange(range);
                        List<Long> userIds = new ArrayList<Long>();
                        Connection conn = null;
                        DataSet ds = null;
                        try{
                            RelationalAPI rapi = RelationalAPI.getInstance();
                            conn = rapi.getConnection();
                            MDHSettings.getInstance().updateHelpdeskCriteria(usersSQL);
                            ds = rapi.executeQuery(usersSQL,conn);
                            while(ds.next()) {
                                userIds.add(ds.getLong(1));
                            }
                        }catch(Exception sqle){
                            sqle.printStackTrace();
                        }finally{
                            DBUtilities.closeQuietly(ds);
                            DBUtilities.closeQuietly(conn);
                        }
                        
                        // More ids than limit means a further page exists; the extra id is dropped
                        // so only limit users are loaded. For limit 10 and 11 ids returned, flag
                        // becomes true and 10 ids remain.
                        if(userIds.size() > limit) {
                            flag = true;//theres another page as next page has atleast 1 member
                            userIds.remove(userIds.size()-1);
                        }

                        // Limits the main query to the ids of this page.
                        c = c.and(new Criteria(Column
                                .getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"),
                                userIds.toArray(new Long[userIds.size()]), 8));
                    }
                    else{
                        //Need an extra row to figure out if next page has atleast 1 member
                        Range range = new Range(offset,limit + 1);
                        // Here the range counts mapping rows rather than users, so one user with
                        // several mappings takes up several of the limit + 1 rows.
                        sql.setRange(range);
                        logger.log(Level.FINE, " in getUsersForRole: set range successfully ");
                    }
                    
                    
                }
            }
            // searchCrit is added only when search_fields was present.
            if(needSearch){
            	sql.setCriteria(c.and(searchCrit));
            }
            else{
            	sql.setCriteria(c);
            }
            
            // DataAccessUtil returns the selected rows as a DataObject grouped by table.
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            // Field names to output: required_fields filtered to the keys of allFields, or all of
            // them when required_fields is absent.
            List<String> reqFields = getRequiredFields(ipJson, allFields);
            
            Iterator it = null;
            Row r = null;
            
            // Seeds the comparison with the first row's user, so the first row does not emit an
            // empty user; stays -1 when there are no rows.
            Long userid = -1L;
            if(dObject.containsTable(ASSOCIATION_TABLES[assocEntityIndex])) {
                userid = (Long) dObject.getFirstValue(ASSOCIATION_TABLES[assocEntityIndex], "USERID");
            }
            
            
            // Entity type taken from the role itself; getEntityDetails uses it to describe each
            // mapped entity.
            String entityname = getEntityName(roleId);            
            
            JSONObject innerJson = new JSONObject();            
            
            if(dObject.containsTable(ASSOCIATION_TABLES[assocEntityIndex])) {
            	it = dObject.getRows(ASSOCIATION_TABLES[assocEntityIndex]);
                String[] tables = {"AaaContactInfo", "AaaUser", "SDUser"};
                // Worked example: rows (user 5, site 1), (5, site 2), (7, site 1). Rows one and
                // two add sites 1 and 2 to user 5. Row three has a different user, so user 5 is
                // emitted, the object is reset and site 1 is added for user 7. No rows remain, so
                // user 7 is emitted and the loop breaks.
                while(it.hasNext()){
                	r = (Row)it.next();
                	if(userid.longValue() != ((Long)r.get("USERID")).longValue()){
                		// User details come from ServiceDeskUtil's LRU user cache, one lookup per
                		// emitted user.
                		DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userid);
                		innerJson.put("id", String.valueOf(userid));
                		for(String key : reqFields){
                			String[] temp = allFields.get(key).split("\\.");
                			int tableIdx = Integer.parseInt(temp[0]);
                			try{
                				// config_details is filled from the mapping rows below, never from
                				// a user table.
                				if(! key.equals("config_details")){
                					// A null column value leaves the key out, since org.json's put
                					// removes a key when given null.
                					innerJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
                				}
                			}catch(Exception e){
                				e.printStackTrace();
                			}
                		}
                		// In sorted mode a user with no entity details is left out of users;
                		// unsorted mode emits every user.
                		if(isUserSorted && innerJson.optJSONArray("config_details") != null && innerJson.optJSONArray("config_details").length() > 0){
                			result.append("users",innerJson);
                		}
                		else if(!isUserSorted){
                			result.append("users",innerJson);
                		}
                		
                		// The reset happens before this row's entity details are added below, so
                		// they go to the new user rather than the one just emitted.
                		innerJson  = new JSONObject();
                		userid = (Long)r.get("USERID");//changing userid to be compared with. The old record for the same has already been extracted
                		 logger.log(Level.FINE, " user Id changed. ");
                	}
                	if(reqFields.contains("config_details")){
            			// Organization mappings have no entity column, so null is passed; for
            			// other kinds the mapping's entity id is looked up in full.
            			JSONObject configJson = getEntityDetails(entityname, "ORG".equals(assocEntity)?null: (Long)r.get(ASSOCIATION_ENTITY_COLUMNS[assocEntityIndex])); 
            			// Details without an id are not added; this covers an unknown entity or an
            			// entity type getEntityDetails does not handle.
            			if(configJson.opt("id") != null){//else do nothing
            				innerJson.append("config_details", configJson);
            			}
                	}
                	// No later change of USERID will emit the last row's user, so it is emitted
                	// here.
                	if(!it.hasNext()){//if end of rows has been reached- output the current user's details into the array and break
                		DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userid);
                		innerJson.put("id", String.valueOf(userid));
                		for(String key : reqFields){
                			String[] temp = allFields.get(key).split("\\.");
                			int tableIdx = Integer.parseInt(temp[0]);
                			try{
                				if(key.equals("config_details")){
                					continue;
                				}
                				innerJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
                			}catch(Exception e){
                				e.printStackTrace();
                			}
                			logger.log(Level.FINE, " reached end of rows. ");
                		}                		
                		if(isUserSorted && innerJson.optJSONArray("config_details") != null && innerJson.optJSONArray("config_details").length() > 0){
                			result.append("users",innerJson);
                		}
                		else if(!isUserSorted){
                			result.append("users",innerJson);
                		}
                		break;
                	}
                }
            }

            

            // Echoes the paging input and reports has_more_rows, which only the sorted paging path
            // sets.
            if(listInfo != null){
                JSONObject listJson = new JSONObject();
                listJson.put("row_count",limit);
                listJson.put("start_index", offset);
                listJson.put("has_more_rows", flag);
                listJson.put("get_total_count", needCount);
                // Sorted mode passes the role criterion combined with the search criterion to
                // getUsersForRoleCount; unsorted mode passes only the role criterion.
                if(needCount){
                    int cnt = 0;
                    Criteria cc = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "ORGROLEID"), roleId, 0);
                    if(isUserSorted){
                        cnt = getUsersForRoleCount(roleId, cc.and(searchCrit), j);
                    }else{
                        cnt = getUsersForRoleCount(roleId, cc, null);
                    }
                    listJson.put("total_count", cnt);
                }

                result.put("list_info", listJson);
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
            	innerJson.put("status_code",400);
            	innerJson.put("message",e.getMessage());
            	result.put("response_status",innerJson);
            }catch(Exception ie){
                ie.printStackTrace();
            }
        }
        return result;
    }

 
    /**
     * Parses each string as a long and keeps positions: a part that is not a number stays null, so
     * {"3", "x"} gives {3, null}.
     */
    public Long[] getLongArray(String[] input){
        Long[] longArr = new Long[input.length];
        for(int i=0;i<input.length;i++){
            try{
                longArr[i]= Long.parseLong(input[i]);
            }catch(NumberFormatException nfe){}
        }
        return longArr;
    }

	/**
	 * Lists every site, region or department, chosen by the role's entity type, as one entry with
	 * the user mapped to roleId for it, or id -1 when none is mapped. Paging walks the entities
	 * themselves: offset entries are skipped, then up to limit are emitted. Without start_index
	 * and row_count, limit stays 0 and no entries are listed. Roles of other types produce no
	 * users.
	 */
	public JSONObject getOrderedUsersForRole(JSONObject ipJson, Long roleId) {

		JSONObject result = new JSONObject();
		int limit = 0;
		int offset =0;
		int count =0;
		boolean needCount = false;
		boolean flag = false;
		boolean needSearch = false;
		String[] searchEntity = null;
		String[] searchUser = null;
		// Search ids are kept as strings and compared with String.valueOf of each id.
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

			// When roleDO has no row for roleId, this lookup fails and the method reports failure.
			DataObject roleDO = getRoleDOFromCache();
			Criteria c = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"),roleId,0);
			String eType = (String)roleDO.getRow("OrgRoles",c).get("ASSOCIATEDENTITY");
			if( eType.equals("SITE")) {
				logger.log(Level.FINE," processing for site ");
				DataObject siteDO = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
				Iterator it = siteDO.getRows("SDOrganization");
				Row sdr;
				int counter;
				// Skips the first offset sites; counter then holds the position of the next site.
				for( counter=0;it.hasNext() && counter < offset;counter++) {
					it.next();
				}
				// Emits positions offset through offset + limit - 1. Sites rejected by the search
				// continue before counter++, so they do not use up a page slot.
				while( it.hasNext() && counter < offset+limit ) { 
					sdr = (Row)it.next();
					Long siteId = (Long)sdr.get("ORG_ID");
					if ( needSearch && eList != null ) { 
						if ( !eList.contains(String.valueOf(siteId)) ) { continue; }
					}
					String siteName = (String)sdr.get("NAME");
					Criteria c1 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"),roleId,0);
					Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"),siteId,0);
					// Mapping rows are read from the cached role DataObject, not the database.
					Row rr = roleDO.getRow("SiteRoleToUserMapping",c1.and(c2));
					if( rr != null ) {
						Long userId = (Long)rr.get("USERID");
						if ( needSearch && uList != null ) { 
							if ( !uList.contains(String.valueOf(userId)) ) { continue; }
						}
						JSONObject usrJson = constructUserJson(userId,siteId,siteName);
						result.append("users",usrJson);
					} else { // no user role for this site
						// A site with no mapping for this role is still listed, with user id -1.
						result.append("users",constructUserJson(-1L, siteId, siteName));
					}
					counter++;    
				}
				// Any remaining site sets has_more_rows, including sites the search would reject.
				if( it.hasNext() ) {
					flag = true;
				}
			} else if ( eType.equals("REGION")) { 
				logger.log(Level.FINE," processing for region ");
				// Region ids and names come from getRegionDefinition(true), which does not filter
				// out deleted regions. Hashtable key order is unspecified, so page boundaries
				// depend on it. The search lists are not applied to regions or departments.
				Hashtable regionDO = getRegionDefinition(true);
				int counter = 0;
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
					// total_count comes from getUsersForRoleCount, given the OrgRoles criterion c
					// built above.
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

	/**
	 * Builds one entry: config_details holding a single {id, name} for the entity, and the user
	 * id. Unless userId is -1, it also adds the user's contact, name, job title and VIP fields
	 * from the LRU user cache.
	 */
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
			// A null column value leaves the key out, and a lookup that throws is printed and
			// skipped, so the entry carries whatever fields could be read.
			for (String key : allFields.keySet()) {
				String temp[] =  allFields.get(key).split("\\.");
				int tableIdx = Integer.parseInt(temp[0]);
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
	 * Counts distinct USERIDs in the mapping table of the role's entity type (site, region or
	 * department), joined to AaaUser and to the entity's table; j is added as one more join when
	 * given. For any other entity type no query is built and the method ends with 0, as it does on
	 * any error.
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
			while(ds.next()) {
				// The aggregate yields one row; the loop keeps the last value read.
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
	 * Reads ASSOCIATEDENTITY for roleId from the cached role DataObject. Returns null when the
	 * cache has no OrgRoles table or the lookup fails.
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
	 * Queries the entity's own table by id and returns location_type, id and name. A department
	 * also gets phone, description and its site; a region also gets its description. A site id
	 * that is null or -1 yields the localized "no site" entry with id -1. Other entity types, or
	 * an id with no row, give an empty object, which callers detect by the missing id.
	 */
	private JSONObject getEntityDetails(String entity,Long entityVal) {
		logger.log(Level.FINE," in getEntityDetails ");
		JSONObject result = new JSONObject();
		if( entity.equalsIgnoreCase("SITE") ) {
			try{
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

	/**
	 * Returns, keyed by role id as a string, the number of distinct users and distinct entities
	 * mapped to roleId, both as strings, for example {"42":
	 * {"users_count":"3","entities_count":"5"}}. The criterion keeps only roleId and the grouping
	 * is by ORGROLEID, so at most one key appears. Failures leave the object empty.
	 */
	public JSONObject getConfiguredRolesCount(long roleId) {
		Connection conn = null;
		DataSet ds = null;
		JSONObject result = new JSONObject();
		logger.log(Level.FINE,(" in configuredRolesCount "));
		try {
			String entity = getEntityName(roleId);
			int entityIndex = 0;
			// Same index scan as elsewhere: only the first four types are tested, and anything
			// else stays 0.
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
			// For sites, mappings are joined to SDOrganization and limited by a criterion on a
			// null SITEID or on the joined ORG_ID, which is then combined with the role filter
			// below. Regions and departments are joined to their definition tables.
			if( "SITE".equalsIgnoreCase(entity) ) {
				sql.addJoin(new Join(ASSOCIATION_TABLES[entityIndex], "SDOrganization", new String[]{ASSOCIATION_ENTITY_COLUMNS[entityIndex]}, new String[]{"ORG_ID"}, 1));
				c2 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], ASSOCIATION_ENTITY_COLUMNS[entityIndex]),null,0);
				c2 = c2.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),null,1));
			} else if ( "REGION".equalsIgnoreCase(entity) ) {
				sql.addJoin(new Join(ASSOCIATION_TABLES[entityIndex], "RegionDefinition", new String[]{ASSOCIATION_ENTITY_COLUMNS[entityIndex]}, new String[]{"REGIONID"}, 2));
			} else if ( "DEPARTMENT".equalsIgnoreCase(entity) ) {
				sql.addJoin(new Join(ASSOCIATION_TABLES[entityIndex], "DepartmentDefinition", new String[]{ASSOCIATION_ENTITY_COLUMNS[entityIndex]}, new String[]{"DEPTID"}, 2));
			} 
			// The role filter always applies; for sites it is added to the site criterion,
			// otherwise it stands alone.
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

    /**
     * Loads roles with their RoleDefinition rows and groups them by entity type into orgroles:
     * [{orgrole_type, role_details, count?}]. entity is either comma-separated role ids or one
     * entity type; null loads every role. Optional per-role extras come from
     * getConfiguredRolesCount, getUsersForRole and getOrgRolesForRoleId, each selected through
     * required_fields.
     */
    public JSONObject getOrgRoles(JSONObject ipJson, String entity, boolean needOrdered) {
        JSONObject result = new JSONObject();
        JSONObject innerJson = new JSONObject();
        JSONObject listInfo = null;
        JSONArray entarr = new JSONArray();

        HashMap<String, JSONArray> entmap = new HashMap<>();
        Map<String, String> allFields = new HashMap<>();
        allFields.put("id", "0.ORGROLEID");
        allFields.put("symbol", "0.ORGROLENAME");
        allFields.put("description", "0.DESCRIPTION");
        allFields.put("name", "1.ROLENAME");
        // Empty values mark keys that are computed rather than read from a row; the field loop
        // below skips them.
        allFields.put("configured_users", "");
        allFields.put("configured_count", "");
        allFields.put("user_details", "");

        logger.log(Level.FINE, " in getOrgRoles ");

        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Join j1 = new Join("OrgRoles", "RoleDefinition", new String[]{"ORGROLEID"}, new String[]{"ROLEID"}, 2);
            sql.addJoin(j1);
            sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
            sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
            List<Long> roleIds = new ArrayList<>();
            if (entity != null) {
                try {
                    String[] ents = entity.split(",");
                    for (String ent : ents) {
                        // Ids 2 and below are dropped, since 1 and 2 are the built-in roles (see
                        // getAllRoleIDVsNameMap); "1,5,9" keeps 5 and 9. A trailing comma, as in
                        // "5,9," from addOrgRole, is harmless because split drops trailing empty
                        // parts.
                        if (Long.parseLong(ent) > 2) {
                            roleIds.add(Long.parseLong(ent));
                        }
                    }
                    sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleIds.toArray(new Long[roleIds.size()]), 8));
                } catch (NumberFormatException nfe) {
                    sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), entity, 0));
                }
            }
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            List<String> reqFields = getRequiredFields(ipJson, allFields);
            if (dObject.containsTable("OrgRoles")) {
                Iterator it = dObject.getRows("OrgRoles");
                while (it.hasNext()) {
                    innerJson = new JSONObject();
                    Row[] rows = new Row[2];
                    rows[0] = (Row) it.next();
                    // get corresponding role details
                    Criteria rCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), rows[0].get("ORGROLEID"), 0);
                    rows[1] = dObject.getRow("RoleDefinition", rCrit);

                    String assEntity = (String) rows[0].get("ASSOCIATEDENTITY");
                    long roleId = ((Long)rows[0].get("ORGROLEID")).longValue();
                    // support for configured roles - orgroles without users(only users in org roles)
                    
                    if (reqFields.contains("configured_count") || reqFields.contains("configured_users")) {
                        // Roles bound to an entity report counts of users and entities.
                        // Organization roles list their users instead, since they have no
                        // entities.
                        if (!assEntity.equals("ORG")) {
                            innerJson.put("configured_count", getConfiguredRolesCount(roleId).opt(String.valueOf(roleId)));
                        }
                        else{
                            // Removes list_info from the caller's own object, so this role and
                            // every later one, including the user_details call below, run without
                            // paging.
                            ipJson.remove("list_info");
                            JSONObject confUsers = getUsersForRole(ipJson, roleId, assEntity);   
                            innerJson.put("configured_users", confUsers.optJSONArray("users"));
                        }
                    }
                    
                    if (reqFields.contains("user_details")) {
                        try {
                          // The list_info of the last role that asked for user_details is the one
                          // placed in the result.
                          JSONObject userDetails = getOrgRolesForRoleId(ipJson, roleId, needOrdered, false);
                          listInfo = userDetails.optJSONObject("list_info");              
                          innerJson.put("user_details", (JSONArray) userDetails.opt("users"));
                        }
                        catch (NumberFormatException nfe) {
                            logger.log(Level.SEVERE, " user_details cannot be processed for the given set of inputs! ");
                        }
                    }
                    
                    // Plain fields are read from the row that each value's table prefix selects.
                    for (String key : reqFields) {
                        if (!key.equals("configured_count") && !key.equals("configured_users") && !key.equals("user_details")) {                            
                            String[] temp = allFields.get(key).split("\\.");
                            int tableIdx = Integer.parseInt(temp[0]);
                            innerJson.put(key, rows[tableIdx].get(temp[1]));
                        }
                    }
                    // The grouping uses a HashMap, so the order of entity types in the output is
                    // not fixed.
                    if (!entmap.containsKey(assEntity)) {
                        entmap.put(assEntity, (new JSONArray()).put(innerJson));
                    } else {
                        entmap.get(assEntity).put(innerJson);
                    }
                }
            }
            
            JSONObject counts = new JSONObject();
            // need_count is read from the top of ipJson, not from list_info; the counts are keyed
            // by entity type.
            if (ipJson.optBoolean("need_count")) {
                if (entity != null ) {
                    counts = getRoleCountForEntity(entity.split(","));
                }
                else {
                    counts = getRoleCountForEntity(null);
                }
            }
            
            // Each entity type becomes one orgroles entry holding all of its roles.
            for (String key : entmap.keySet()) {
                JSONObject obj = new JSONObject();
                obj.put("orgrole_type", key);
                obj.put("role_details", entmap.get(key));
                if (ipJson.optBoolean("need_count")) {
                    obj.put("count", counts.opt(key));
                }
                entarr.put(obj);
            }
            result.put("orgroles", entarr);
            if (listInfo != null) {
                result.put("list_info", listInfo);
            }
            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("response_status", statusJson);
            

        } catch (Exception e) {
            e.printStackTrace();
            try {
                innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                result.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }   
        
        return result;
    }

    /**
     * Lists the roles mapped to one entity, such as one site, each with its mapped user, as
     * orgroles: [{orgrole_type, config_details: [{id, name, config_roles}]}]. Paging counts
     * mapping rows. required_fields chooses the user fields, and role_name also adds the role id.
     * When the entity's details have no name, the method reports failure.
     */
    public JSONObject getOrgRolesForEntity(JSONObject ipJson, String entity, Long entityId) {

        Map<String, String> allFields = new HashMap<>();
        allFields.put("role_name", "0.ROLENAME");
        allFields.put("email_id", "0.EMAILID");
        allFields.put("first_name", "1.FIRST_NAME");
        allFields.put("last_name", "1.LAST_NAME");
        allFields.put("job_title", "2.JOBTITLE");
        allFields.put("is_vip_user", "2.ISVIPUSER");
        JSONObject result = new JSONObject();
        int limit = 0;
        int offset = 0;
        int count = 0;
        boolean needCount = false;
        boolean flag = false;

        logger.log(Level.FINE, " in getOrgRolesForEntity ");

        try {
            int entityIndex = 0;
            // Index scan over the first four types; other values use the organization table.
            for (int i = 0; i < ASSOCIATED_ENTITY.length - 1; i++) {
                if (ASSOCIATED_ENTITY[i].equals(entity)) {
                    entityIndex = i;
                    break;
                }
            }
            
            // a site id of -1 means no site and is queried as null
            if("SITE".equals(entity) && entityId.longValue() == -1L){ 
                entityId = null;
            }

            // need to fetch roles for all dept/sites etc along with users
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            // OrgRoles joins its mapping table and RoleDefinition, and the mapping table joins
            // AaaUser, so each result row is one role, user and entity mapping.
            Join j1 = new Join("OrgRoles", ASSOCIATION_TABLES[entityIndex], new String[]{"ORGROLEID"}, new String[]{"ORGROLEID"}, 2);
            Join j2 = new Join("OrgRoles", "RoleDefinition", new String[]{"ORGROLEID"}, new String[]{"ROLEID"}, 2);
            sql.addJoin(j1);
            sql.addJoin(j2);
            Join j3 = new Join(ASSOCIATION_TABLES[entityIndex], "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 2);
            sql.addJoin(j3);

            sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
            sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "*"));
            sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
            Criteria c1 = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), entity, 0, false);
            if (!"ORG".equals(entity)) {
                // Non-organization entities also match the entity column; in the no-site case
                // entityId is null by this point.
                Criteria c2 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], ASSOCIATION_ENTITY_COLUMNS[entityIndex]), entityId, 0);
                sql.setCriteria(c1.and(c2));
            } else {
                sql.setCriteria(c1);
            }

            JSONObject listInfo = (JSONObject) ipJson.opt("list_info");
            JSONObject innerJson = new JSONObject();
            JSONObject configJson = new JSONObject();
            if (listInfo != null) {
                if (listInfo.opt("start_index") != null && listInfo.opt("row_count") != null) {
                    offset = listInfo.getInt("start_index");
                    limit = listInfo.getInt("row_count");
                    // Fetches limit + 1 rows from offset, and the loop below treats the extra row
                    // as has_more_rows. For limit 5, a sixth row sets flag and is not output.
                    Range range = new Range(offset, limit + 1);
                    sql.setRange(range);
                }
                if (listInfo.opt("get_total_count") != null) {
                    needCount = listInfo.getBoolean("get_total_count");
                }
            }

            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            List<String> reqFields = getRequiredFields(ipJson, allFields);
            if (dObject.containsTable("OrgRoles")) {
                // Iterates the mapping rows, one per role and user.
                Iterator it1 = dObject.getRows(ASSOCIATION_TABLES[entityIndex]);
                String[] tables = new String[]{"AaaContactInfo", "AaaUser", "SDUser"};
                
                while (it1.hasNext()) {
                    JSONObject roleJson = new JSONObject();
                    Row r1 = (Row) it1.next();
                    // get corresponding role details
                    Criteria crit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), r1.get("ORGROLEID"), 0);
                    // RoleDefinition row of this mapping's role, read from the same DataObject.
                    Row r2 = dObject.getRow("RoleDefinition", crit);

                    count++;
                    // Rows past limit only set flag. If row_count is given without start_index,
                    // limit stays 0 and every row ends up here.
                    if (listInfo != null && listInfo.opt("row_count") != null && count > limit) {
                        flag = true;
                        continue;
                    }

                    // User fields come from the LRU user cache, not from the joined AaaUser row.
                    Long userId = r1.getLong("USERID");
                    DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);

                    if (reqFields.contains("role_name")) {
                        roleJson.put("role_name", r2.get("ROLENAME"));
                        roleJson.put("id", r1.get("ORGROLEID"));
                    }
                    
                    JSONObject userJson = new JSONObject();

                    // Values that cannot be read are logged at FINE and skipped.
                    for (String key : reqFields) {
                        String[] temp = allFields.get(key).split("\\.");
                        int tableIdx = Integer.parseInt(temp[0]);
                        try {
                            userJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
                        } catch (Exception e) {
                            logger.log(Level.FINE, " key " + key + " was not found!! ");
                        }
                    }
                    // The user id is written last, as text.
                    userJson.put("id", String.valueOf(userId));
                    roleJson.put("user", userJson);
                    configJson.append("config_roles", roleJson);
                }

                // Entity details are read once, after all rows. This block runs only when the
                // query returned roles; otherwise the result succeeds with no orgroles.
                JSONObject entityJson = getEntityDetails(entity, entityId);
                // A no-site query reports id -1, as the caller passed it.
                configJson.put("id",  "SITE".equals(entity) && entityId == null ? -1L : entityId);
                if (entityJson.opt("name") == null) {
                    // An entity whose details have no name ends the call in the failure status
                    // with this message.
                    throw new Exception("The given entity "+("SITE".equals(entity) && entityId == null ? -1L : entityId)+" of type '" + entity + "' does not contain any roles associated with it!");
                }
                if (entityJson.opt("name") != null) {
                    configJson.put("name", entityJson.get("name"));
                } else {
                    configJson.put("name", "");
                }
                innerJson.put("orgrole_type", entity);
                innerJson.append("config_details", configJson);
                result.append("orgroles", innerJson);
            }
            if (listInfo != null) {
                JSONObject listJson = new JSONObject();
                listJson.put("row_count", limit);
                listJson.put("start_index", offset);
                listJson.put("has_more_rows", flag);
                listJson.put("get_total_count", needCount);
                if (needCount) {
                    // total_count comes from getRolesForEntityCount with the same entity filter.
                    int cnt = getRolesForEntityCount(entity, entityId);
                    listJson.put("total_count", cnt);
                }
                result.put("list_info", listJson);
            }
            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("response_status", statusJson);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
				innerJson.put("message", e.getMessage());
                result.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Counts distinct role ids mapped to the entity, using the same type and entity criteria as
     * getOrgRolesForEntity. Returns 0 when nothing matches or the query fails.
     */
    private int getRolesForEntityCount(String entity, Long entityId) {
        int count = 0;
        Connection conn = null;
        DataSet ds = null;

        logger.log(Level.FINE, " in getRolesForEntityCount ");

        try {
            int entityIndex = 0;
            for (int i = 0; i < ASSOCIATED_ENTITY.length - 1; i++) {
                if (ASSOCIATED_ENTITY[i].equals(entity)) {
                    entityIndex = i;
                    break;
                }
            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
            Join j1 = new Join("OrgRoles", ASSOCIATION_TABLES[entityIndex], new String[]{"ORGROLEID"}, new String[]{"ORGROLEID"}, 2);
            sql.addJoin(j1);

            sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[entityIndex], "ORGROLEID").distinct().count());
            Criteria c1 = new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), entity, 0, false);
            if (!"ORG".equals(entity)) {
                Criteria c2 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[entityIndex], ASSOCIATION_ENTITY_COLUMNS[entityIndex]), entityId, 0);
                sql.setCriteria(c1.and(c2));
            } else {
                sql.setCriteria(c1);
            }
            
            RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            ds = rapi.executeQuery(sql, conn);
            while (ds.next()) {
                count = ds.getInt(1);
            }

            return count;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(conn);
        }

        return count;
    }

    /**
     * Delegates to getOrderedUsersForRole, or to getUsersForRole with the role's own entity type.
     * The success status written afterwards replaces whatever response_status the delegate
     * returned.
     */
    public JSONObject getOrgRolesForRoleId(JSONObject ipJson, Long roleId, boolean needOrdered, boolean isUserSorted) {
        logger.log(Level.FINE, " in getOrgRolesForRoleId ");

        JSONObject innerJson;
        JSONObject result = new JSONObject();

        try {
            if (needOrdered) {
                result = getOrderedUsersForRole(ipJson, roleId);
            } else {
                result = getUsersForRole(ipJson, roleId, isUserSorted, getEntityName(roleId));
            }
            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("response_status", statusJson);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                result.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Collects every role mapping of userId from the cached role DataObject and returns orgroles:
     * [{role_details: [...]}], with one role_details entry per run of consecutive rows that share
     * a role. Each entry carries the role type, name and id, plus user_details whose
     * config_details gathers one description per mapped entity. Support group mappings are not
     * read.
     */
    public JSONObject getOrgRolesForUserId(JSONObject ipJson, Long userId) {

        JSONObject innerJson;
        JSONObject result = new JSONObject();
        JSONObject response = new JSONObject();

        logger.log(Level.FINE, " in getOrgRolesForUserId ");

        try {
            long oldid = -1L;
            Long entval = -1L;
            JSONObject roleJson = new JSONObject();
            JSONObject userJson = new JSONObject();
            DataObject dobj = getRoleDOFromCache();
            // ENTITIES.length - 1 stops before support groups.
            for (int j = 0; j < ENTITIES.length - 1; j++) {
                // Rows are put in MAPPINGID order before being filtered to this user.
                dobj.sortRows(ASSOCIATION_TABLES[j], new SortColumn[]{new SortColumn(Column.getColumn(ASSOCIATION_TABLES[j], "MAPPINGID"), true)});
                Iterator rows = dobj.getRows(ASSOCIATION_TABLES[j], new Criteria(Column.getColumn(ASSOCIATION_TABLES[j], "USERID"), userId, 0));
                while (rows.hasNext()) {
                    Row roleRow = (Row) rows.next();
                    JSONObject tempObj = getOrgRoleDetails(roleRow.getLong("ORGROLEID"));
                    long orgroleid = roleRow.getLong("ORGROLEID");
                    // Seeds the comparison with the first role, so its first row does not emit an
                    // empty entry.
                    if (oldid == -1L) {
                        oldid = orgroleid;
                    }
                    String ent = ASSOCIATED_ENTITY[j];
                    if (!"ORG".equals(ent)) {
                        // Organization rows come first (j = 0), so entval is still -1 for them. A
                        // null entity column also becomes -1, which getEntityDetails shows as no
                        // site for site roles.
                        entval = roleRow.get(ASSOCIATION_ENTITY_COLUMNS[j]) == null ? -1L : (Long) roleRow.getLong(ASSOCIATION_ENTITY_COLUMNS[j]);
                    }
                    String roleName = tempObj.getString("name");
                    // A new role id emits the entry built so far and starts fresh role and user
                    // objects.
                    if (oldid != orgroleid) {
                        result.append("role_details", roleJson);
                        roleJson = new JSONObject();
                        userJson = new JSONObject();
                        oldid = orgroleid;
                    }
                    roleJson.put("orgrole_type", ent);
                    roleJson.put("role_name", roleName);
                    roleJson.put("id", oldid);
                    userJson.put("id", userId);
                    DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
                    userJson.put("first_name", usrDO.getFirstValue("AaaUser", "FIRST_NAME"));
                    userJson.put("last_name", usrDO.getFirstValue("AaaUser", "LAST_NAME"));
                    userJson.put("is_vip_user", usrDO.getFirstValue("SDUser", "ISVIPUSER"));
                    JSONObject entityJson = getEntityDetails(ent, entval);
                    // Each mapping of the same role adds its entity to the config_details of the
                    // same user object.
                    if (entityJson.opt("id") != null) {
                        userJson.append("config_details", entityJson);
                    }
                    roleJson.put("user_details", userJson);

                }
            }
            // The last entry is emitted after the loops; for a user with no mappings, role_details
            // holds one empty object.
            result.append("role_details", roleJson);

            JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            response.append("orgroles", result);
            response.put("response_status", statusJson);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                innerJson = new JSONObject();
                innerJson.put("status", "failure");
                innerJson.put("status_code", 400);
                response.put("response_status", innerJson);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Returns required_fields as strings, keeping only names present in allFields, or every
     * allFields key when required_fields is absent. For ["first_name", "foo"] the result is
     * ["first_name"]. An empty array yields an empty list, so no fields are output.
     */
    private List<String> getRequiredFields(JSONObject ipJson, Map allFields) {
        logger.log(Level.FINE, " in getRequiredFields ");
        List<String> reqFields = new ArrayList<>();
        JSONArray jsonArray = ipJson.optJSONArray("required_fields");
        if (jsonArray != null) {
            int len = jsonArray.length();
            try {
                for (int i = 0; i < len; i++) {
                    reqFields.add((String) jsonArray.get(i).toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // retainAll drops unknown names and keeps the requested ones in request order.
            reqFields.retainAll(allFields.keySet());
        } else {
            reqFields.addAll(allFields.keySet());
        }
        return reqFields;
    }

    /**
     * Creates each role in the first orgroles entry's role_details through the org_role add API,
     * tagging it with the entry's orgrole_type, then reloads the new roles through getOrgRoles.
     * The first API failure stops the loop with that message; roles created before it are not
     * removed here.
     */
    public JSONObject addOrgRole(final JSONObject inputJson) throws Exception {
        DataObject dataObject = null;
        final JSONObject result = new JSONObject();
        String newRoleIds = "";
        boolean lengthExceed = false;
        try {
            RoleUtils.logger.log(Level.FINE, " in addOrgRole ");
            final JSONObject ip = (JSONObject)((JSONArray)inputJson.get("orgroles")).get(0);
            final String entity = ip.getString("orgrole_type");
            final JSONArray details = (JSONArray) ip.get("role_details");
            final List<Long> idList = new ArrayList<Long>();
            String roleNames = null;
            for (int i = 0; i < details.length() ; i++) {
                // innerDetail is changed in place to carry associated_entity before it is sent.
                final JSONObject innerDetail = (JSONObject)details.get(i);
                innerDetail.put("associated_entity", entity);
                final APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("org_role", null, innerDetail, null, true, false, true, false,null, false);
                JSONObject responseJSON = new JSONObject();
                // The message is the first message of the first EntityMessages entry.
                if (!apiRequest.result.er.getFinalStatus().equals((Object)MessageType.SUCCESS)) {
                    final String message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
                    throw new Exception(message);
                }
                responseJSON = (JSONObject) apiRequest.result.er.getData();
                // Ids collect as "12,13,", which getOrgRoles splits back into role ids.
                newRoleIds += responseJSON.get("id").toString() + ",";
            }
            final JSONObject roleDetails = this.getOrgRoles(new JSONObject(), newRoleIds, false);
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "added orgroles :" + roleNames, "", 2, 1);
            final JSONObject statusJson = new JSONObject();
            statusJson.put("status", "success");
            statusJson.put("status_code", 2000);
            result.put("orgroles", roleDetails.get("orgroles"));
            result.put("response_status", statusJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                final JSONObject statusJson = new JSONObject();
                statusJson.put("status", "failure");
                statusJson.put("status_code", 400);
                statusJson.put("message", e.getMessage());
                result.put("response_status", statusJson);
            }
            catch (Exception ie2) {
                ie2.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Adds user mappings for each role in orgroles: every user in user_details is mapped to every
     * entity id in its config_details. Before adding, getMappingID looks for a mapping of the role
     * to that entity held by any user, and an existing one fails the call. Mappings created
     * earlier in the same call are deleted again when a later step fails. On success the roles are
     * reloaded through getOrgRoles.
     */
    public JSONObject associateOrgRole(JSONObject ipJson) throws Exception {
        JSONObject result = new JSONObject();
        String allRoleIds = "";
        String newRoleString = "";
        HashMap<Long,String> mappingList = new HashMap<Long, String>();
        try {
            logger.log(Level.FINE, " in associateOrgRole ");
            JSONArray outerJson = ipJson.getJSONArray("orgroles");
            for (int k = 0; k < outerJson.length(); k++) {
                final JSONObject inputJson = (JSONObject) outerJson.get(k);
                final Long roleId = inputJson.getLong("role_id");
                // Role ids collect for the final reload; newRoleString collects the text for the
                // system log.
                allRoleIds += roleId + ",";
                newRoleString += getRoleNameFromId(roleId) + " : ";
                JSONArray users = (JSONArray) inputJson.get("user_details");
                String associatedEntity = getEntityName(roleId);
                int assEntityIndex=0;
                // Index scan over the first four types, so other types use the organization table.
                for(int ind=0; ind<ASSOCIATED_ENTITY.length-1;ind++){
                    if(ASSOCIATED_ENTITY[ind].equals(associatedEntity)){
                        assEntityIndex = ind;
                        break;
                    }
                }
                // An empty user list is rejected as an input error, and so is an empty
                // config_details below.
                if (users.length() < 1) {
                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
                }
                for (int i = 0; i < users.length(); i++) {
                    final JSONObject userObj = (JSONObject) users.get(i);
                    final Long userId = userObj.getLong("id");
                    newRoleString += ServiceDeskUtil.getInstance().getUserName(userId)+" (";
                    JSONArray userEnt = (JSONArray) userObj.get("config_details");
                    if (userEnt.length() < 1) {
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
                    }
                    for (int j = 0; j < userEnt.length(); j++) {
                        final JSONObject inputJSON = new JSONObject();
                        inputJSON.put("org_role", new JSONObject().put("id", (Object) roleId));
                        inputJSON.put("user", new JSONObject().put("id", (Object) userId));
                        Long mappingID = null;
                        // For an organization role the entity ids are ignored, and any existing
                        // mapping of the role, whoever holds it, counts.
                        if(!"ORG".equals(associatedEntity)) {
                            inputJSON.put(ENTITIES[assEntityIndex], new JSONObject().put("id", userEnt.getLong(j)));
                            mappingID = getMappingID(roleId, userEnt.getLong(j), null);
                        }else{
                            mappingID = getMappingID(roleId,null,null);
                        }
                        if (mappingID != null) {
                            // A mapping created earlier in this call is reported as a duplicate
                            // entry; any other existing mapping is reported as a conflicting
                            // association.
                            if (mappingList.containsKey(mappingID)) {
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                            }
                            throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                        } else {
                            // The mapping is added under the API entity name for the role's type,
                            // with org_role, user and, for non-organization roles, the entity id.
                            final APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(RoleUtils.ASSOCIATIONS[assEntityIndex], null, inputJSON, (Long) null, true, false, true, false, null, false);
                            if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                String message = ((Message) ((EntityMessages) apiRequest.result.er.getMessages().get(0)).getMessages().get(0)).getMessageJSON().getString("message");
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.addassociation")+" : "+ message);
                            }
                            final JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
                            // Records new mapping id to API entity name so the catch block can
                            // delete the mapping.
                            mappingList.put(resultJSON.getLong("id"), RoleUtils.ASSOCIATIONS[assEntityIndex]);
                            newRoleString += userEnt.getLong(j) + ", ";
                        }
                    }
                    newRoleString += ")";
                }
            }
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "added orgrole association for the role :" + newRoleString, "", 2, 1);
            JSONObject listInfo = new JSONObject();
            // Only list_info is passed on, so getOrgRoles returns all of its fields for the roles
            // touched.
            listInfo.put("list_info",ipJson.opt("list_info"));
            final JSONObject getJson = this.getOrgRoles(listInfo, allRoleIds, false);
            final JSONObject innerJson = new JSONObject();
            innerJson.put("status", "success");
            innerJson.put("status_code", 2000);
            result.put("orgroles", (Object) getJson.get("orgroles"));
            result.put("response_status", (Object) innerJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            // roll back the associations created before the failure
            Iterator it = mappingList.keySet().iterator();
            // The results of these delete calls are not checked.
            while (it.hasNext()) {
                Long mappingID = (Long) it.next();
                SDPAPIUtil.invokeDeleteAPI(mappingList.get(mappingID), mappingID, null, null, true, false, false, null);
            }
            try {
                final JSONObject innerJson2 = new JSONObject();
                innerJson2.put("status", "failure");
                innerJson2.put("status_code", 400);
                innerJson2.put("message", e.getMessage());
                result.put("response_status", (Object) innerJson2);
            }
            catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Updates the first role_details item of each orgroles entry through the org_role update API;
     * name, description and id must be present, or getString or getLong throws. Only a FAILED
     * final status counts as failure, and updates made before a failure stay. The updated roles
     * are then reloaded through getOrgRoles.
     */
    public JSONObject updateOrgRole(JSONObject ipJson) throws Exception {
        JSONObject result = new JSONObject();
        String allIds = "";
        boolean errorOccoured = false;
        boolean lengthExceed = false;
        try {
            RoleUtils.logger.log(Level.FINE, " in updateOrgRole ");
            final JSONArray entArr = (JSONArray) ipJson.get("orgroles");
            for (int i = 0; i < entArr.length(); ++i) {
                RoleUtils.logger.log(Level.FINE, " in updateOrgRole ");
                final JSONObject entity = (JSONObject) entArr.get(i);
                final String eType = entity.getString("orgrole_type");
                final JSONObject roleObj = (JSONObject) ((JSONArray) entity.get("role_details")).get(0);
                final String name = roleObj.getString("name");
                final String desc = roleObj.getString("description");
                final Long id = roleObj.getLong("id");
                // The old name is read before the update so the system log can show both old and
                // new.
                String oldRoleName = getRoleNameFromId(id);
                int entityIndex = 0;
                for (int j = 0; j < ASSOCIATED_ENTITY.length-1; j++) {
                    if (ASSOCIATED_ENTITY[j].equals(eType)) {
                        entityIndex = j;
                        break;
                    }
                }
                APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("org_role", id, null, roleObj, null, true, false, true, false, null,false);
                    if (apiRequest.result.er.getFinalStatus() == MessageType.FAILED){
                        String message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
                        throw new Exception(message);
                    }
                    allIds += id + ", ";
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Organization Roles","Updated orgrole: "+ oldRoleName + " to: " + name + " - " + desc, "", 2, 2);
                }
            JSONObject getJson = this.getOrgRoles(new JSONObject(), allIds, false);
            final JSONObject innerJson = new JSONObject();
            innerJson.put("status", "success");
            innerJson.put("status_code", 2000);
            result.put("orgroles", getJson.get("orgroles"));
            result.put("response_status", innerJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                final JSONObject innerJson2 = new JSONObject();
                innerJson2.put("status", "failure");
                innerJson2.put("status_code", 400);
                innerJson2.put("message", e.getMessage());
                result.put("response_status", innerJson2);
            }
            catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * With UPDATE_USER or UPDATE_ROLE_USER, every mapping of a role moves from old_user_id to
     * user_id. With UPDATE_USER_ASSOCIATION or UPDATE_ROLE_ASSOCIATION, a user's entities for a
     * role are made equal to config_details: missing ones are added and the rest deleted.
     * Afterwards the last user handled is reloaded through getOrgRolesForUserId.
     */
    public JSONObject updateOrgRoleAssociation(JSONObject ipJson, String operationType) throws Exception {
        JSONObject result = new JSONObject();
        Long updatedUser = -1L;
        try {
            RoleUtils.logger.log(Level.FINE, " in updateOrgRoleAssociation ");
            if (operationType.equalsIgnoreCase("UPDATE_USER") || operationType.equalsIgnoreCase("UPDATE_ROLE_USER")) {
                JSONArray ipArr = ipJson.optJSONArray("role_details");
                if (ipArr == null) {
                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
                }
                ArrayList<Long> updatedAssocList = new ArrayList<Long>();
                for (int i = 0; i < ipArr.length(); i++) {
                    final JSONObject innerJson = ipArr.getJSONObject(i);
                    // optLong gives 0 for a missing key, so any missing id makes the product below
                    // 0.
                    final Long oldId = innerJson.optLong("old_user_id");
                    final Long newId = innerJson.optLong("user_id");
                    final Long roleId = innerJson.optLong("id");
                    int entityIndex = 0;
                    String associatedEntity = getEntityName(roleId);
                    // Counts up to the position of the role's type; this position picks the API
                    // entity name.
                    for (String type : ASSOCIATED_ENTITY) {
                        if (type.equals(associatedEntity) && !type.equals("GROUP")) {
                            break;
                        }
                        entityIndex++;
                    }
                    // Rejects a product of zero or below. For example, old 5, new 0 and role 42
                    // give 0, and the call fails with the item's position, i + 1.
                    if (((oldId * newId) * roleId) <= 0L) {
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror") + ":" + (i + 1));
                    }
                    // All mappings of the role held by the old user, across every entity.
                    JSONArray assocDetails = getAssociationDetails(null, roleId, oldId);
                    for (int j = 0; j < assocDetails.length(); j++) {
                        final JSONObject inputJSON = assocDetails.getJSONObject(j);
                        // Only the user changes; the mapping keeps its role and entity.
                        final APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(RoleUtils.ASSOCIATIONS[entityIndex], inputJSON.getLong("id"), null, new JSONObject().put("user", new JSONObject().put("id", newId)), null, true, false, true, false, null, false);
                        // Each successful move is remembered so that a later failure can move
                        // those mappings back.
                        if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                            final JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
                            updatedAssocList.add(resultJSON.getLong("id"));
                            continue;
                        }
                        // give the already updated associations back to the old user
                        for (int ind = 0; ind < updatedAssocList.size(); ind++) {
                            JSONObject updateJSON = new JSONObject().put("user", new JSONObject().put("id", oldId));
                            SDPAPIUtil.invokeUpdateAPI(RoleUtils.ASSOCIATIONS[entityIndex], updatedAssocList.get(ind), null, updateJSON, null, true, false, true, false, null, false);
                        }
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.updateassociation"));
                    }
                    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles",
                            "Changed Orgrole user for " + getRoleNameFromId(roleId) + " from:" +
                                    ServiceDeskUtil.getInstance().getUserName(oldId) + " to:" +
                                    ServiceDeskUtil.getInstance().getUserName(newId) + " for all the associations."
                            , "", 2, 2);
                    // The reload at the end shows the last new user handled.
                    updatedUser = newId;
                }
            } else if (operationType.equalsIgnoreCase("UPDATE_USER_ASSOCIATION") || operationType.equalsIgnoreCase("UPDATE_ROLE_ASSOCIATION")) {
                HashMap<Long, Long> mappingList = new HashMap<Long, Long>();
                JSONArray ipArr = ipJson.optJSONArray("role_details");
                if (ipArr == null) {
                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
                }
                String newRoleString = "";
                for (int i = 0; i < ipArr.length(); i++) {
                    final JSONObject innerJson = ipArr.getJSONObject(i);
                    final Long userId = innerJson.optLong("user_id");
                    final Long roleId = innerJson.optLong("id");
                    // getOrgRoleDetails throws for an unknown role, which ends in the failure
                    // status.
                    JSONObject roleJson = getOrgRoleDetails(roleId);
                    String entityType = "";
                    if (roleJson != null && roleJson.has("associated_entity")) {
                        entityType = roleJson.optString("associated_entity");
                    }
                    int typeIndex = 0;
                    // Position of the role's type, used for both the API entity name and the
                    // entity JSON key.
                    for (String type : ASSOCIATED_ENTITY) {
                        if (type.equals(entityType) && !type.equals("GROUP")) {
                            break;
                        }
                        typeIndex++;
                    }
                    final JSONArray config = innerJson.optJSONArray("config_details");
                    String newEntVals = "";
                    if (config == null) {
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror") + ":" + (i + 1));
                    }
                    // entity id -> existing mapping id; whatever is left afterwards gets removed
                    HashMap<Long, Long> entityUserIdMap = new HashMap<>();
                    // Fills the map with the user's current mappings for this role, read from the
                    // entity object under the role type's JSON key.
                    JSONArray assocDetails = getAssociationDetails(null, roleId, userId);
                    if (assocDetails != null) {
                        for (int j = 0; j < assocDetails.length(); j++) {
                            Long mappingID = assocDetails.getJSONObject(j).getLong("id");
                            entityUserIdMap.put(assocDetails.getJSONObject(j).getJSONObject(ENTITIES[typeIndex]).getLong("id"), mappingID);
                        }
                    }
                    // Worked example: current entities 10 and 11, config [11, 12]. 11 is found and
                    // removed from the map, 12 is added, and 10, still left in the map, is deleted
                    // after the loop.
                    for (int j = 0; j < config.length(); j++) {
                        final Long entVal = config.getLong(j);
                        newEntVals += entVal + ", ";
                        if (entityUserIdMap.containsKey(entVal)) {
                            entityUserIdMap.remove(entVal);
                        } else {
                            final JSONObject inputJSON = new JSONObject().put("org_role", new JSONObject().put("id", roleId)).put("user", new JSONObject().put("id", userId));
                            inputJSON.put(ENTITIES[typeIndex], new JSONObject().put("id", entVal));
                            // A new mapping is added only for entities the user did not hold yet.
                            final APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(RoleUtils.ASSOCIATIONS[typeIndex], null, inputJSON, null, true, false, true, false, null, false);
                            if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                // Deletes every mapping added so far in this call, including those
                                // from earlier items, under the current item's API entity name.
                                Iterator it = mappingList.keySet().iterator();
                                while (it.hasNext()) {
                                    Long mappingID = (Long) it.next();
                                    SDPAPIUtil.invokeDeleteAPI(RoleUtils.ASSOCIATIONS[typeIndex], mappingID, null, null, true, false, false, null);
                                }
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                            }
                            final JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
                            // Maps the new mapping id to its entity id.
                            mappingList.put(resultJSON.getLong("id"), resultJSON.getJSONObject(ENTITIES[typeIndex]).getLong("id") );
                        }
                    }
                    // Each leftover entity is deleted through the mapping id stored for it, not
                    // through the key itself.
                    Iterator it = entityUserIdMap.keySet().iterator();
                    while (it.hasNext()) {
                        Long mappingId = (Long) it.next();
                        SDPAPIUtil.invokeDeleteAPI(RoleUtils.ASSOCIATIONS[typeIndex], entityUserIdMap.get(mappingId), null, null, true, false, false, null);
                    }
                    updatedUser = userId;
                    newRoleString += ServiceDeskUtil.getInstance().getUserName(updatedUser) + "["+ getRoleNameFromId(roleId)+ "] to:" + newEntVals + "\n";
                }
                ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Changed user's associations for OrgRole :" + newRoleString, "", 2, 2);
            }
            JSONObject getJson = null;
            // updatedUser starts at -1, so this reload always runs; with an unknown operationType
            // it runs for -1.
            if(updatedUser != null){
                getJson = this.getOrgRolesForUserId(new JSONObject(), updatedUser);
            }else{
                getJson = new JSONObject();
            }
            final JSONObject innerJson2 = new JSONObject();
            innerJson2.put("status", "success");
            innerJson2.put("status_code", 2000);
            result.put("orgroles", getJson.opt("orgroles"));
            result.put("response_status", innerJson2);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                final JSONObject innerJson3 = new JSONObject();
                innerJson3.put("status", "failure");
                innerJson3.put("status_code", 400);
                innerJson3.put("message", e.getMessage());
                result.put("response_status", innerJson3);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Stores null under the role cache key with the same table list that getRoleDOFromCache
     * registers, so the next getRoleDOFromCache call reloads from the database.
     */
    public void dropRoleDOInCache() throws Exception {
        RoleUtils.logger.log(Level.FINE, " setting roleDetails to null in cache ");
        final List tableNames = new ArrayList();
        tableNames.add("OrgRoles");
        tableNames.add("RoleDefinition");
        tableNames.add("OrganizationRoleToUserMapping");
        tableNames.add("RegionRoleToUserMapping");
        tableNames.add("DeptRoleToUserMapping");
        tableNames.add("SiteRoleToUserMapping");
        tableNames.add("QueueRoleToUserMapping");
        CacheUtil.addToLRUCache("ROLEDETAILS", "organization_and_group_role_details", null, tableNames);
    }

    /**
     * Reads the role name first so the system log can show it. Then it deletes the role through
     * the org_role delete API without checking the result, writes the log and drops the cached
     * role DataObject.
     */
    public JSONObject deleteRole(final Long roleId) {
        final JSONObject result = new JSONObject();
        RoleUtils.logger.log(Level.FINE, " in deleteRole ");
        try {
            String roleToDel = getRoleNameFromId(roleId);
            SDPAPIUtil.invokeDeleteAPI("org_role", roleId, null, null, true, false, false, null);
            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Deleted Orgrole:" + roleToDel, "", 2, 3);
            this.dropRoleDOInCache();
            final JSONObject innerJson = new JSONObject();
            innerJson.put("status", "success");
            innerJson.put("status_code", 2000);
            result.put("response_status", innerJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                final JSONObject innerJson2 = new JSONObject();
                innerJson2.put("status", "failure");
                innerJson2.put("status_code", 400);
                innerJson2.put("message", e.getMessage());
                result.put("response_status", innerJson2);
            }
            catch (Exception ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Deletes every mapping of the first user of the first orgroles entry for its role_id,
     * whatever entities those mappings cover, then writes the log and drops the role cache.
     */
    public JSONObject deleteAssociation(JSONObject ipJson) {
        JSONObject result = new JSONObject();
        logger.log(Level.FINE," in deleteAssociation ");
        try {
            ipJson = ipJson.getJSONArray("orgroles").getJSONObject(0);
            Long roleId = ipJson.getLong("role_id");
            String associatedEntity = getEntityName(roleId);
            int assocEntityIndex = 0;
            // Index scan over the first four types; other types use the organization table.
            for (int ind=0; ind<(ASSOCIATED_ENTITY.length-1); ind++) {
            	if (ASSOCIATED_ENTITY[ind].equals(associatedEntity)) {
            		assocEntityIndex = ind;
            		break;
            	}
            }
            JSONObject userObj = (JSONObject)(((JSONArray) ipJson.get("user_details")).get(0));
            Long userId = userObj.getLong("id");

	    Criteria userCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID"),userId,0);
	    Criteria roleCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex],"ORGROLEID"),roleId,0);

	    // A single delete by criterion removes all matching mapping rows.
	    ResourcesUtil.getInstance().delete(userCrit.and(roleCrit));
	    
	    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Deleted all Orgrole associations for:"+getRoleNameFromId(roleId)+" ["+ServiceDeskUtil.getInstance().getUserName(userId)+"]", "", 2, 3);
	    
	    dropRoleDOInCache();

            JSONObject innerJson = new JSONObject();
            innerJson.put("status","success");
            innerJson.put("status_code",2000);
            result.put("response_status",innerJson);
        }
	catch(Exception e) {
	    e.printStackTrace();
	    try {
		JSONObject innerJson = new JSONObject();
		innerJson.put("status","failure");
		innerJson.put("status_code",400);
		innerJson.put("message",e.getMessage());
		result.put("response_status",innerJson);
	    }
	    catch(Exception ie) {
		ie.printStackTrace();
	    }
	}
        return result;
    }

    /**
     * Lists sites, regions or departments that no user holds for roleId, ordered by name, with
     * optional name search and paging. mssql pages through a row_number CTE; other servers use
     * limit and offset. constructAndRunQuery binds the parameters in a fixed order: role id, then
     * the search pattern when sText is given, then the two paging values. needCount adds
     * total_count to list_info.
     */
    public JSONObject getConfiguredEntityList(String eType, Long roleId, int limit, int offset, boolean needCount, String sText) {
        JSONObject result = new JSONObject();
        RelationalAPI rapi = RelationalAPI.getInstance();
	Connection conn = null;
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	String searchText = "", idText = "";
	boolean needLimit = false;
        logger.log(Level.FINE," in getConfiguredEntityList ");
	try {
	    conn = rapi.getConnection();
	    // A limit of 0 or below leaves out the paging clause and its parameters.
	    if(limit > 0) {
		needLimit = true;
	    }
	    if (sText != null) {
		sText = sText.replace("'", "''");
		if (eType.equalsIgnoreCase("SITE")) {
		    searchText = " and sdo.name like ?";
		} else if (eType.equalsIgnoreCase("DEPARTMENT")) {
		    // search text is "department , site"
		    sText += " , ";
		    sText.split(",")[0].trim();
		    // The site part is turned into matching site ids written into the SQL text. For sites
		    // 4 and 7 the clause is "and dd.siteid in (-1, 4,7,4)"; repeating the first id closes
		    // the list after the trailing comma.
		    String siteText = sText.split(",")[1].trim();
		    if (!siteText.isEmpty()) {
			Long[] siteIds = getMatchingSiteIds(siteText);
			idText = "and dd.siteid in (-1, ";
			if (siteIds.length > 0) {
			    for (Long l: siteIds) {
				idText = idText + String.valueOf(l) + ",";
			    }
			    idText = idText + String.valueOf(siteIds[0]);
			}
			idText = idText+")";
		    }
		    // The search placeholder comes before the id list, which keeps it the second
		    // parameter.
		    searchText = " and dd.deptname like ? "+idText;
		} else if (eType.equalsIgnoreCase("REGION")) {
		    searchText = " and rd.regionname like ?";
		}
	    }
	    // Selects non-deleted sites whose sd.siteid has no site mapping for the role.
	    if (eType.equalsIgnoreCase("SITE")) {
		String limAndOff = " limit ? offset ?";
		String dbServer = ConnectionUtil.getActiveDBServer();
		if("mssql".equals(dbServer)) {
		    // rownum comes from row_number and starts at 1, so the window is rows offset + 1
		    // through offset + limit + 1.
		    limAndOff = "where rownum > ? and rownum <= ?";
		    pstmt = conn.prepareStatement("with role_result as ( " +
                            "select sdo.org_id, sdo.name, row_number() over(order by sdo.name) as rownum from sitedefinition as sd inner join sdorganization as sdo on sdo.org_id = sd.siteid where "+
		    	"not exists (select null from siteroletousermapping as sum where sum.orgroleid = ? and sum.siteid = sd.siteid) and sd.isdeleted='false' "+searchText+") select * from role_result "+(needLimit?limAndOff:""), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		else {
		    pstmt = conn.prepareStatement("select sdo.org_id, sdo.name from sitedefinition as sd inner join sdorganization as sdo on sdo.org_id = sd.siteid where "+
		    	"not exists (select null from siteroletousermapping as sum where sum.orgroleid = ? and sum.siteid = sd.siteid)"+searchText+" and sd.isdeleted='false' order by sdo.name"+(needLimit?limAndOff:""));
		}
		constructAndRunQuery(pstmt, roleId, limit, offset, result, needLimit, "SITE", dbServer, sText);
	    } else if (eType.equalsIgnoreCase("REGION")) {
		String limAndOff = " limit ? offset ?";
		String dbServer = ConnectionUtil.getActiveDBServer();
		if("mssql".equals(dbServer)) {
		    limAndOff = "where rownum > ? and rownum <= ?";
		    // Regions have no deleted filter in this query.
		    pstmt = conn.prepareStatement("with role_result as (select rd.regionid, rd.regionname, row_number() over(order by rd.regionname) as rownum from  regiondefinition as rd where "+
			"not exists (select null from regionroletousermapping as rum where rum.orgroleid = ? and rum.regionid = rd.regionid)"+searchText+") select * from role_result "+(needLimit?limAndOff:""), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		else {
		    pstmt = conn.prepareStatement("select rd.regionid, rd.regionname from regiondefinition as rd where "+
			"not exists (select null from regionroletousermapping as rum where rum.orgroleid = ? and rum.regionid = rd.regionid)"+searchText+" order by rd.regionname"+(needLimit?limAndOff:""));
		}
		constructAndRunQuery(pstmt, roleId, limit, offset, result, needLimit, "REGION", dbServer, sText);
	    } else if (eType.equalsIgnoreCase("DEPARTMENT")) {
		String limAndOff = " limit ? offset ?";
		String dbServer = ConnectionUtil.getActiveDBServer();
		if("mssql".equals(dbServer)) {
		    limAndOff = "where rownum > ? and rownum <= ?";
		    pstmt = conn.prepareStatement("with role_result as (select dd.deptid, dd.deptname, dd.siteid, row_number() over(order by dd.deptname) as rownum from departmentdefinition as dd where "+
			"not exists (select null from deptroletousermapping as dum where dum.orgroleid = ? and dum.deptid = dd.deptid) and isdeleted='false'"+searchText+") select * from role_result "+(needLimit?limAndOff:""), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		}
		else {
		    pstmt = conn.prepareStatement("select dd.deptid, dd.deptname, dd.siteid from departmentdefinition as dd where "+
			"not exists (select null from deptroletousermapping as dum where dum.orgroleid = ? and dum.deptid = dd.deptid)"+searchText+" and isdeleted='false' order by dd.deptname"+(needLimit?limAndOff:""));
		}
		// Binds only the department part of the search, for example "Sales" from "Sales, East".
		if (sText != null) {
		    sText = sText.split(",")[0].trim();
		}
		constructAndRunQuery(pstmt, roleId, limit, offset, result, needLimit, "DEPARTMENT", dbServer, sText);
	    }
	    // These counts cover every unmapped entity of the type, ignoring the search text and the
	    // deleted filter. They are written into the list_info that constructAndRunQuery created.
	    if (needCount) {
		if (eType.equalsIgnoreCase("SITE")) {
		    pstmt = conn.prepareStatement("select count(sdo.org_id) from sitedefinition as sd inner join sdorganization as sdo on sdo.org_id = sd.siteid where "+
			 "not exists (select null from siteroletousermapping as rum where rum.orgroleid = ? and rum.siteid = sd.siteid)");
		    pstmt.setLong(1, roleId);
		    rs = pstmt.executeQuery();
		    while(rs.next()) {
			((JSONObject) result.get("list_info")).put("total_count", rs.getLong(1));
		    }
		} else if (eType.equalsIgnoreCase("REGION")) {
		    pstmt = conn.prepareStatement("select count(rd.regionid) from regiondefinition as rd where "+
			"not exists (select null from regionroletousermapping as rum where rum.orgroleid = ? and rum.regionid = rd.regionid)");
		    pstmt.setLong(1, roleId);
		    rs = pstmt.executeQuery();
		    while(rs.next()) {
			((JSONObject) result.get("list_info")).put("total_count", rs.getLong(1));
		    }
		} else if (eType.equalsIgnoreCase("DEPARTMENT")) {
		    pstmt = conn.prepareStatement("select count(dd.deptid) from departmentdefinition as dd where "+
			"not exists (select null from deptroletousermapping as rum where rum.orgroleid = ? and rum.deptid = dd.deptid)");
		    pstmt.setLong(1, roleId);
		    rs = pstmt.executeQuery();
		    while(rs.next()) {
			((JSONObject) result.get("list_info")).put("total_count", rs.getLong(1));
		    }
		}
	    }
	}catch(Exception e) {
	    e.printStackTrace();
	}finally {
	    DBUtilities.closeQuietly(rs);
	    DBUtilities.closeQuietly(pstmt);
	    DBUtilities.closeQuietly(conn);
	}
        return result;
    }

    /**
     * Binds and runs a query built by getConfiguredEntityList. Each row is appended to entities as
     * {id, name}, plus the site name for departments, and list_info is written with limit, offset
     * and has_more_rows. mssql gets offset and offset + limit + 1 as the rownum bounds; other
     * servers get limit + 1 and offset. For offset 20 and limit 10 that is 20 and 31, or 11 and
     * 20.
     */
    private void constructAndRunQuery(PreparedStatement pstmt, Long roleId, int limit, int offset, JSONObject result, boolean needLimit, String eType, String dbServer, String sText) {
	ResultSet rs = null;
	try {
	    pstmt.setLong(1,roleId);
	    // Shifts the paging parameters by one when the search pattern occupies position 2.
	    Integer sTextIncluded = 0;
	    if (sText != null) {
		sTextIncluded = 1;
		pstmt.setString(2, "%"+sText+"%");
	    }
	    if(needLimit){
		if("mssql".equals(dbServer)){
		    pstmt.setInt(2+sTextIncluded,offset);
		    pstmt.setInt(3+sTextIncluded,offset+limit+1);
		}
		else {
		    pstmt.setInt(2+sTextIncluded, limit+1);
		    pstmt.setInt(3+sTextIncluded, offset);
		}
	     }
	    rs = pstmt.executeQuery();
	    int count = 0,flag = 0;
	    // first page of sites offers the "no site" entry when it is not yet mapped
	    if (offset == 0 && eType.equalsIgnoreCase("SITE")){
		if (isDefaultSiteNotConfigured(roleId)) {
		    JSONObject innerJson = new JSONObject();
		    innerJson.put("id", -1l);
		    innerJson.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
		    result.append("entities",innerJson);
		    count++;
		}
	    }
	    while(rs.next()) {
		count++;
		// Only a final row that pushes count past limit is withheld, and it marks has_more_rows; a
		// limit of -1 never withholds a row.
		if(rs.isLast() && limit!=-1 && count>limit){
		    flag = 1;
		    continue ;
		}
		JSONObject innerJson = new JSONObject();
		innerJson.put("id",rs.getLong(1));
		innerJson.put("name",rs.getString(2));
		if (eType.equalsIgnoreCase("DEPARTMENT")) {
		    // Column 3 exists only in the department queries.
		    innerJson.put("associated_site",ServiceDeskUtil.getInstance().getSiteName(rs.getLong(3)));
		}
		result.append("entities",innerJson);
	    }
		JSONObject innerJson = new JSONObject();
		innerJson.put("limit",limit);
		innerJson.put("offset",offset);
		if(flag == 1) {
		    innerJson.put("has_more_rows",true);
		}
		else {
		    innerJson.put("has_more_rows",false);
		}
		result.put("list_info",innerJson);
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		rs.close(); 
	    } catch (Exception ie) {
		ie.printStackTrace();
	    }
	}
    }

    /**
     * True when the cached role DataObject has no site mapping with a null SITEID for the role, or
     * has no site mappings at all.
     */
    private boolean isDefaultSiteNotConfigured(Long roleId) throws Exception {
	DataObject roleDO = getRoleDOFromCache();
	if (roleDO.containsTable("SiteRoleToUserMapping")) {
	    Criteria c=new Criteria(Column.getColumn("SiteRoleToUserMapping","SITEID"),null,0);
	    c = c.and(new Criteria(Column.getColumn("SiteRoleToUserMapping","ORGROLEID"),roleId,0));
	    Row r = roleDO.getRow("SiteRoleToUserMapping", c);
	    if (r == null) {
		return true;
	    }
	    return false;
	}
	return true;
    }

     /**
     * This method to add roles/associations from the Imported the XLS
     * @param req
     * @param xlsfile
     * @param sheetNo
     * @param xlsSheet
     * @param headers
     * @param importProp
     * @return step2/step3
     */

    public String addRolesFromXLS( HttpServletRequest req, String xlsfile,int sheetNo , Sheet xlsSheet, ArrayList headers, Properties importProp) throws Exception{
        // Imports role mappings from a sheet. Each row names a role and a user email and,
        // depending on the role's type, a site, region or department. Rows are handled one at a
        // time: a failing row is copied to the failed-rows workbook and its message to the error
        // CSV, and the counts are set as request attributes. Returns step3 after the import, or
        // step2 when the file is missing or the import itself throws.
        logger.log(Level.FINE," in addRolesFromXLS ");

        String column = null;
        String value = null;
        String forward = "step2";
        XLSParser xlsParser = new XLSParser();
        if(new File(xlsfile).exists())
        {
            BufferedWriter failedRecordsWithError = null;
        try {
            // The failed-rows workbook lives under ../importxls/roles relative to the working
            // directory and starts with the header row.
            File failedRecords = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("roles").append(File.separator).append("failedRolesList.xls").toString());
            WritableWorkbook workbook = Workbook.createWorkbook(failedRecords);
            workbook.createSheet("Failed List", 0);
            WritableSheet excelSheet = workbook.getSheet(0);
            // Each failed row gets a numbered error line followed by its cells, written as UTF-8.
            failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("roles").append(File.separator).append("failedRolesListWithErrors.csv").toString())), "UTF8"));
            String row = null;

            for (int i=0;i<headers.size();i++)
            {
                Label label = new Label(i, 0, headers.get(i).toString());
                excelSheet.addCell(label);
            }

            // The header-only workbook is written and closed here, then reopened below as a
            // writable copy that collects the failed rows.
            workbook.write();
            workbook.close();

            long failedRecord = 0;
            long rowCount = 0;
            int iterate = 0;

            // Sheet 0 starts at row 1 to skip its header; other sheets start at row 0.
            if(sheetNo > 0)
            {
                iterate = 0;
            }
            else
            {
                iterate = 1;
            }
            // Index of the last data row.
            rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet) - 1;

            ArrayList<String> localRow = new ArrayList();
            File xls = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("roles").append(File.separator).append("failedRolesList.xls").toString());
            Workbook wb = Workbook.getWorkbook(xls);
            WritableWorkbook failedWorkbook = Workbook.createWorkbook(xls, wb);
            WritableSheet failedSheet = failedWorkbook.getSheet(0);
            // Index of the last row in the failed sheet. Each failure increments it before
            // writing, so the first failed row lands right under the header.
            int failedRows = failedSheet.getRows() -1;
            // Decremented once for each row that reaches a role check, so the totals below count
            // only those rows. For sheet 0 with rowCount 5, rows 1 to 5 bring it to 0 and
            // totalRecords is 5.
            long emptyRowsCount = rowCount;


            DataObject departmentDO = ServiceDeskUtil.getInstance().getDepartmentDO();
            // All regions, deleted ones included, reversed into a name to id map; two regions with
            // the same name keep whichever was iterated last.
            Hashtable regionDO = getRegionDefinition(true);
            Map<String,Long> regionHash = new HashMap();

            for (Object entry : regionDO.entrySet() ) {
                Map.Entry<Long,String> ent = (Map.Entry<Long,String>) entry;
                regionHash.put(ent.getValue(), ent.getKey());
            }

            // Mapping ids created by this import, one list per kind. A conflict with a row
            // imported earlier in the same file is therefore reported as a duplicate rather than a
            // conflict.
            ArrayList<Long> orgRoleAssoc = new ArrayList<Long>();
            ArrayList<Long> regionRoleAssoc = new ArrayList<Long>();
            ArrayList<Long> siteRoleAssoc = new ArrayList<Long>();
            ArrayList<Long> deptRoleAssoc = new ArrayList<Long>();

            for (int j = iterate; j<=rowCount; j++)   // for all data
            {
                // each row is imported on its own; a failing row goes to the failed lists
                try {
                    localRow = (ArrayList)xlsParser.getRowFromSheet(xlsSheet, j);
                    boolean canAdd = false;

                    String roleName = localRow.get(headers.indexOf( importProp.getProperty("name")) ).trim();
                    List<Long> roleDetails = getRoleDetails(roleName);
                    // roleDetails holds the role id, the expected number of filled cells and the
                    // type code; index 1 is -1 for an unknown role or an unsupported type.
                    long rowsNeeded = roleDetails.get(1);

                    if(rowsNeeded == -1)    // invalid role
                    {
                        emptyRowsCount--;
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.nosuchrole")+" "+roleName);
                    }

                    // A row is accepted only when its filled cells equal the expected count. A
                    // site role expects 3 (role, email, site): three filled cells bring rowsNeeded
                    // to 0, while a fourth brings it to -1 and fails with the column count
                    // message.
                    for (int k=0; k<localRow.size(); k++)
                    {
                        if (!localRow.get(k).isEmpty())
                        {
                            rowsNeeded--;
                        }
                    }

                    if(rowsNeeded == 0)
                    {
                        canAdd = true;
                    }

                    emptyRowsCount--;
                    Long roleId = -1L;
                    // a row without the expected number of filled columns fails with the field count message
                    if (canAdd)
                    {
                        String val = "";
                        String in = "";
                        String email = "";

                        // importProp maps the keys mail, value and in to header names. Their cells
                        // give the email, the entity value and, for departments, the site.
                        Enumeration e = importProp.propertyNames();
                        while(e.hasMoreElements()) {
                            column = (String) e.nextElement();
                            value = (String) importProp.get(column);
                            if(column.equals("mail")) {
                                email = localRow.get(headers.indexOf(value)).trim();
                            } else if(column.equals("value")) {
                                val = localRow.get(headers.indexOf(value)).trim();
                            } else if (column.equals("in")) {
                                in = localRow.get(headers.indexOf(value)).trim();
                            }
                        }

                        // create inputJSON
                        roleId = roleDetails.get(0);
                        // The role goes by name and the user by email; a failure on the user field
                        // is reported below as an unknown email.
                        JSONObject inputJSON = new JSONObject().put("org_role", new JSONObject().put("name", roleName));
                        inputJSON.put("user", new JSONObject().put("email_id", email));
                        APIRequest apiRequest = null;
                        String entity = null;
                        // Type codes come from getRoleDetails: 1 organization, 2 site, 3 region, 4
                        // department.
                        switch ( (int) roleDetails.get(2).longValue()) { // associatedEntity type

                            case 1: // no value
                                // Any existing mapping of an organization role blocks a new one.
                                Long mappingID = getMappingID(roleId, null, null);
                                if (orgRoleAssoc.size() > 0 && orgRoleAssoc.contains(mappingID) ) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                                } else if (mappingID != null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                                }
                                apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[0], null, inputJSON, null, true, false, true, false, null, false);
                                if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                                    orgRoleAssoc.add(((JSONObject) apiRequest.result.er.getData()).getLong("id"));
                                }
                                break;

                            case 2: // siteID
                                // The site name is resolved through ServiceDeskUtil; an unknown
                                // name fails the row.
                                Long siteID = ServiceDeskUtil.getInstance().getSiteId(val);
                                if (siteID == null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site") + ": " + val);
                                }

                                mappingID = getMappingID(roleId, siteID, null);
                                inputJSON.put("site", new JSONObject().put("id", siteID) );

                                if (siteRoleAssoc.size() > 0 && siteRoleAssoc.contains(mappingID) ) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                                } else if (mappingID != null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                                }
                                apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[3], null, inputJSON, null, true, false, true, false, null, false);
                                if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                                    siteRoleAssoc.add(((JSONObject) apiRequest.result.er.getData()).getLong("id") );
                                }
                                break;

                            case 3: // regionID
                            // The region is sent by name; regionHash only supplies the id for the
                            // conflict check.
                            inputJSON.put("region", new JSONObject().put("name", val) );
                            if(regionHash.containsKey(val)) {

                                mappingID = getMappingID(roleId, regionHash.get(val), null);

                                if (regionRoleAssoc.size() > 0 && regionRoleAssoc.contains(mappingID) ) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                                } else if (mappingID != null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                                }
                                apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[1], null, inputJSON, null, true, false, true, false, null, false);
                                if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                                    regionRoleAssoc.add(((JSONObject) apiRequest.result.er.getData()).getLong("id"));
                                }
                            }
                            else
                            {
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.region") + ": " + val);
                            }
                            break;

                            case 4: // departmentID
                            // A "-" in the site cell is passed to getSiteId as null.
                            if(in.equals("-")) {
                                in = null;
                            }

                            Long siteId = ServiceDeskUtil.getInstance().getSiteId(in);
                            if(siteId == null) {
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.site") + ": " + in);
                            }
                            Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId , 0);
                            Criteria c2 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), val, 0, false);
                            // The department must exist in that site under that name in the cached
                            // department DataObject.
                            Row ir = departmentDO.getRow("DepartmentDefinition", c1.and(c2));

                            if (ir == null) {
                                throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.unknown.department") + " : " + in + ", " + val);
                            }

                            // The department is sent together with its site id.
                            inputJSON.put("department", new JSONObject().put("id", ir.getLong("DEPTID") ).put("site", new JSONObject().put("id", siteId) ) );

                            mappingID = getMappingID(roleId, ir.getLong("DEPTID"), null);
                            if (deptRoleAssoc.size() > 0 && deptRoleAssoc.contains(mappingID) ) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
                            } else if (mappingID != null) {
                                    throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
                            }

                            apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[2], null, inputJSON, null, true, false, true, false, null, false);
                            if (apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS) {
                                deptRoleAssoc.add( ((JSONObject) apiRequest.result.er.getData()).getLong("id") );
                            }
                            break;

                            default:
                            break;
                        }
                        // A failed add becomes a message: a failing user field means the email is
                        // unknown, and HTTP status 4008 from the request gives the conflicting
                        // association message.
                        if (apiRequest != null && apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                                String message = bnd.getString("sdp.admin.orgrole.messages.failure.inputerror");
                                String field = ((Message) ((EntityMessages) apiRequest.result.er.getMessages().get(0)).getMessages().get(0)).getMessageJSON().optString("field");
                                if ("user".equals(field) ) {
                                    message = bnd.getString("sdp.admin.orgrole.messages.failure.nosuchemail") + ": " + email;
                                }
                                if (4008 == apiRequest.result.getHttpStatusCode()) {
                                    message = bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation");
                                }
                                throw new Exception(message);
                        }
                        // The default case made no request, which also fails the row.
                        if (apiRequest == null) {
                            throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.addassociation"));
                        }
                    } else {
                        throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.wrongcolumncount"));
                    }

                }
                catch (Exception e) {
                    // Counts the failure, copies the row's cells into the failed sheet and the
                    // error CSV, and resets row for the next failure.
                    logger.log(Level.SEVERE, " in addRolesFromXLS : exception "+e.getMessage());

                    failedRows++;
                    failedRecord++;
                    ArrayList failedRow = (ArrayList)xlsParser.getRowFromSheet(xlsSheet, j);
                    for (int i=0;i<failedRow.size();i++)
                    {
                        Label label = new Label(i, failedRows, failedRow.get(i).toString());
                        failedSheet.addCell(label);

                        if(row!=null)
                        {
                            row = row+","+(failedRow.get(i).toString());
                        }
                        else
                        {
                            row = failedRow.get(i).toString();
                        }
                    }


                    if(row!=null)
                    {
                        failedRecordsWithError.write(failedRecord + ") "+ e.getMessage()+"\n");
                        failedRecordsWithError.write(row+"\n");
                    }
                    row = null;
                }
            }

            ErrorLogUtil.getInstance().populateCommonSystemLog("Admin","Organization Roles","Imported Orgroles from XLS","",2,1); // to add in System log

            localRow = null;

            // Flushed here; the finally block closes the writer.
            failedRecordsWithError.flush();

            failedWorkbook.write();
            failedWorkbook.close();

            // Sheets other than 0 have no header, so one is added back to rowCount before the
            // totals are computed.
            if(sheetNo > 0) {
                rowCount++;
            }
            // totalRecords subtracts the rows that never reached a role check; successRecords also
            // subtracts failures.
            req.setAttribute("totalRecords",new Long(rowCount - emptyRowsCount));
            req.setAttribute("successRecords",new Long(rowCount - failedRecord - emptyRowsCount));
            req.setAttribute("failedRecords",new Long(failedRecord));
            forward = "step3";
        }

        catch(Exception e) {
            e.printStackTrace();
            String str=bnd.getString("sdp.inventory.importAssetAction.parseFailure");
            if(e!=null) {
                str=e.toString();
            }
            // The exception itself becomes operation_failed for the caller's view.
            req.setAttribute("operation_failed",e);
            forward = "step2";
        } finally {
            // Closed in every case once it was opened.
            if( failedRecordsWithError != null ) { failedRecordsWithError.close(); }
        }
        }

        else {
            req.setAttribute("operation_failed","File not found error");
            forward = "step2";
            if (req.getParameter("forwardTo") != null) {
                req.setAttribute("forwardTo", "true");
            }
        }
        return forward;
    }

    /**
     * Returns ROLENAME for roleId from the cached role DataObject, or the id as text when no row
     * matches or the lookup fails; role 42 with no row gives "42".
     */
    public String getRoleNameFromId(Long roleId)
    {
    	String roleName = roleId+"";
    	try
    	{
        DataObject roleDo = getRoleDOFromCache();
        Criteria c = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), roleId, 0,false);
        Row r = roleDo.getRow("RoleDefinition", c);
		if(r != null)
		{
			roleName = (String)r.get("ROLENAME");
		}
    }
    	catch(Exception e)
    {
    e.printStackTrace();
        }
        return roleName;
    }

    /**
     * Same fallback as getRoleNameFromId, but reads the display name ORGROLENAME from OrgRoles.
     */
    public String getRoleDisplayNameFromId(Long roleId) {
    String roleName = roleId+"";
    try {
           DataObject roleDo = getRoleDOFromCache();
              Criteria c = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), roleId, 0,false);
        Row r = roleDo.getRow("OrgRoles", c);
        if(r != null) {
            roleName = (String)r.get("ORGROLENAME");
        }
    }
    catch(Exception e) {
        e.printStackTrace();
    }
        return roleName;
    }

    /**
     * Decides existence by whether getRoleNameFromId fell back to the id text. A role whose name
     * equals its own id, such as role 7 named "7", therefore counts as missing. null gives false.
     */
    public boolean isRoleExist(Long roleId) {
        String roleName = roleId+"";
        if(roleId != null) {
            roleName = roleId+"";
            return !roleName.equals(getRoleNameFromId(roleId));
        }

        return false;
    }

    /**
    * This method to get the roleDetails from the ROLENAME param
    * @param roleName
    * @return roledetails ( roleId, length, associatedEntityType)
    */

    private List<Long> getRoleDetails(String roleName) {
        // On any failure three -1 values are appended. For an unknown name the list is [-1, -1,
        // -1]; for a role of another type it is [id, -1, -1, -1]. Either way index 1 is -1, which
        // is what the import checks.
        List<Long> result = new ArrayList<Long>();
        logger.log(Level.FINE," in getRoleDetails ");
        try {
            DataObject roleDO = getRoleDOFromCache();
            Criteria c = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"), roleName, 0,false);
            Row r = roleDO.getRow("OrgRoles", c);
            if (r == null) {
                throw new Exception();
            }
            result.add((Long)r.get("ORGROLEID"));

            String eType = (String)r.get("ASSOCIATEDENTITY");
            if (eType.equals("ORG")) {
                // An organization row needs role and email; site and region rows add the entity
                // cell; department rows add the department and its site.
                result.add(2L);     // length of row
                result.add(1L);     // associated EntityType
            } else if (eType.equals("SITE")) {
                result.add(3L);
                result.add(2L);
            } else if ( eType.equals("REGION") ) {
                result.add(3L);
                result.add(3L);
            } else if (eType.equals("DEPARTMENT")) {
                result.add(4L);
                result.add(4L);
            } else {
                throw new Exception();
            }
        }catch (Exception e) {
            result.add(-1L); // invalid role
            result.add(-1L);
            result.add(-1L);
        }
        return result;
    }

    /**
    * This method to get the roleDO from the cache, loading and caching it when missing
    */

    public DataObject getRoleDOFromCache() {
        // An empty cached DataObject is treated as missing. The reload starts from RoleDefinition
        // and joins OrgRoles and every mapping table, so one DataObject holds all roles and
        // mappings. The table list ties the cache entry to those tables, and dropRoleDOInCache
        // clears the same key. A loading failure is printed and whatever roleDO held is returned,
        // possibly null.
        logger.log(Level.FINE," in getRoleDoFromCache ");
        DataObject roleDO = null;
        try{
            roleDO = (DataObject)CacheUtil.getFromLRUCache("ROLEDETAILS", "organization_and_group_role_details");
            if(roleDO == null || roleDO.isEmpty())
            {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RoleDefinition"));
                Join j1 = new Join("RoleDefinition", "OrgRoles", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j2 = new Join("RoleDefinition", "OrganizationRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j3 = new Join("RoleDefinition", "RegionRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j4 = new Join("RoleDefinition", "DeptRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j5 = new Join("RoleDefinition", "SiteRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);
                Join j6 = new Join("RoleDefinition", "QueueRoleToUserMapping", new String[]{"ROLEID"}, new String[]{"ORGROLEID"}, 1);

                sql.addJoin(j1);
                sql.addJoin(j2);
                sql.addJoin(j3);
                sql.addJoin(j4);
                sql.addJoin(j5);
                sql.addJoin(j6);
                sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
                sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));
                sql.addSelectColumn(Column.getColumn("OrganizationRoleToUserMapping", "*"));
                sql.addSelectColumn(Column.getColumn("RegionRoleToUserMapping", "*"));
                sql.addSelectColumn(Column.getColumn("DeptRoleToUserMapping", "*"));
                sql.addSelectColumn(Column.getColumn("SiteRoleToUserMapping", "*"));
                sql.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "*"));

                roleDO = DataAccessUtil.getInstance().get(sql);
                List tableNames=new ArrayList();
                tableNames.add("OrgRoles");
                tableNames.add("RoleDefinition");
                tableNames.add("OrganizationRoleToUserMapping");
                tableNames.add("RegionRoleToUserMapping");
                tableNames.add("DeptRoleToUserMapping");
                tableNames.add("SiteRoleToUserMapping");
                tableNames.add("QueueRoleToUserMapping");

                CacheUtil.addToLRUCache("ROLEDETAILS", "organization_and_group_role_details", roleDO, tableNames);
            }
            else
            {
                logger.log(Level.FINE," got roleDO from existing cache!! ");
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return roleDO;
    }

    /**
     * Maps each email in userNameList to its user id through AaaUserContactInfo and
     * AaaContactInfo; a null or empty list covers every user with contact info.
     */
    private Map<String, Long> getUserIdList(List<String> userNameList) throws Exception {
    		Map<String,Long> userIdMap = new HashMap<>();
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
			String[] baseTableColumns1={"USER_ID"};
			String[] referencedTableColumns1 = {"USER_ID"};
			Join join1 = new Join("AaaUser", "AaaUserContactInfo", baseTableColumns1, referencedTableColumns1, 1);
			sqImpl.addJoin(join1);
			String[] baseTableColumns2={"CONTACTINFO_ID"};
			String[] referencedTableColumns2 = {"CONTACTINFO_ID"};
			Join join2=new Join("AaaUserContactInfo", "AaaContactInfo", baseTableColumns2, referencedTableColumns2, 1);
			sqImpl.addJoin(join2);
			if (userNameList != null && userNameList.size() > 0) {
				sqImpl.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"),userNameList.toArray(new String[userNameList.size()]),8,false));
			}
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			DataObject dO = DataAccessUtil.getInstance().get(sqImpl);
			if (dO.containsTable("AaaUser")) {
				Iterator i = dO.getRows("AaaUser");
				while (i.hasNext()) {
					Row aaaUserRow = (Row) i.next();
					// Users without a contact info link are skipped.
					Row intermediateRow = dO.getRow("AaaUserContactInfo", aaaUserRow,join1);
					if (intermediateRow != null) {
						Row aaaContactInfoRow = dO.getRow("AaaContactInfo", intermediateRow, join2);
						userIdMap.put((String)aaaContactInfoRow.get("EMAILID"), (Long)aaaUserRow.get("USER_ID"));
					}
				}
			}
			return userIdMap;
		}

    /**
     * Autocomplete by sType: 1 lists entities of eType by name, 2 users by first name with an
     * optional email, 3 emails and 4 landline numbers, each as entities [{id, name, ...}]. Any
     * other sType returns null, as does a failure before the result is built.
     */
    public JSONObject searchAutoComplete(int sType,String eType,String partialText,int count){
    	JSONObject result=null;
    	logger.log(Level.FINE," in searchAutoComplete ");
        try{
            int countSoFar=0;
            switch(sType){
               case 1:
                   result = new JSONObject();
                   result.put("entities", new JSONArray());
                   if(eType.equalsIgnoreCase("SITE")){
                	   // Empty text offers the "no site" entry with id -1 first.
                	   if(partialText.isEmpty()) { //no siteid -1
                		   JSONObject innerJson = new JSONObject();
                		   innerJson.put("id", -1L);
                		   innerJson.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
                		   result.append("entities", innerJson);
                	   }
                	   Map<Long,String> sites = ServiceDeskUtil.getInstance().getAllMatchingSites(true,count,partialText);
                	   for(Long id : sites.keySet()){
                		   JSONObject innerJson = new JSONObject();
                		   innerJson.put("id", String.valueOf(id));
                		   innerJson.put("name", sites.get(id));
                		   result.append("entities", innerJson);
                	   }
                   } else if(eType.equalsIgnoreCase("REGION")){
                	   DataObject regionDO = getRegionDOFromCache();
                	   Criteria c = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), partialText, 12,false);
                       
                       Iterator it = null;
		               if(partialText != null){
		            		it = regionDO.getRows("RegionDefinition",c);
		               } else {
		            		it = regionDO.getRows("RegionDefinition");
		               }
		               // In the region and department lists count caps the output: 0 lists
		               // nothing, and a negative count never equals countSoFar, so every match is
		               // listed.
		               while(it.hasNext() && countSoFar != count){
		            	   Row r = (Row) it.next();
		            	   JSONObject innerJson = new JSONObject();
		            	   innerJson.put("id", String.valueOf((Long)r.get("REGIONID")));
		            	   innerJson.put("name", r.get("REGIONNAME"));
		            	   result.append("entities", innerJson);
		            	   countSoFar++;
		               }
                   } else if(eType.equalsIgnoreCase("DEPARTMENT")){
                	   DataObject departmentDO = ServiceDeskUtil.getInstance().getDepartmentDO();
                	   // Same padding as in getUsersForRole: the text before the comma matches
                	   // department names, and the text after it limits the site.
                	   partialText = partialText+" , ";
                	   String deptText = partialText.split(",")[0].trim();
                	   String siteText = partialText.split(",")[1].trim();
                	   
                	   Criteria c1 = null;
                	   c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptText, 12,false);
                	   if(!(siteText.isEmpty())){
                		   Long[] siteIds = getMatchingSiteIds(siteText);
                		   c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, 8));
                	   }
                	   Iterator it = null;
                	   if(partialText != null){
                		   it = departmentDO.getRows("DepartmentDefinition",c1);
                	   } else {
                		   it = departmentDO.getRows("DepartmentDefinition");
                	   }
                	   while(it.hasNext() && countSoFar != count){
                		   Row r = (Row) it.next();
                		   String associatedSite = ServiceDeskUtil.getInstance().getSiteName((Long)r.get("SITEID"));
                		   JSONObject innerJson = new JSONObject();
                		   innerJson.put("id", String.valueOf((Long)r.get("DEPTID")));
                		   innerJson.put("name", r.get("DEPTNAME"));
                		   innerJson.put("association", associatedSite);
	            		   result.append("entities", innerJson);
	            		   countSoFar++;
                	   }
                   }
            		break;            
               case 2:
            	   result = new JSONObject();
                   result.put("entities", new JSONArray());
                   partialText = partialText + " , ";
                   String userText = partialText.split(",")[0].trim();  
                   String mailText = partialText.split(",")[1].trim();  
                   
                   Criteria c1 = null;
                   c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userText, 12,false);
                   if(!(mailText.isEmpty())){
                	   Long[] userIds = getMatchingUserIds(mailText);
                	   c1 = c1.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, 8));
                   }
            	   // The user query itself applies count as its range.
            	   DataObject dobj = getAaaUserDOWithCriteria(c1,count);
            	   if(dobj.containsTable("AaaUser")){
	            	   Iterator it = dobj.getRows("AaaUser");
	            	   while(it.hasNext()){
	            		   Row r = (Row) it.next();
	            		   DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache((Long)r.get("USER_ID"));
		            	   // Users whose cached details lack contact info are left out.
		            	   if (usrDO.containsTable("AaaContactInfo")) {
		            		   JSONObject innerJson = new JSONObject();
		            		   innerJson.put("id", String.valueOf((Long)r.get("USER_ID")));
		            		   innerJson.put("name", (String)r.get("FIRST_NAME")); 
		            		   innerJson.put("is_vip_user", usrDO.getFirstValue("SDUser", "ISVIPUSER"));
		            		   String email = (String)usrDO.getFirstValue("AaaContactInfo", "EMAILID");
		            		   innerJson.put("association", email);
		            		   result.append("entities", innerJson);
		            	   }
	            		   
	            	   }
	            	   
            	   }
            	   break;
               case 3:
            	   result = new JSONObject();
                   result.put("entities", new JSONArray());
            	   // This join is used only to find each contact's AaaUserContactInfo row, which
            	   // holds USER_ID.
            	   Join j = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
            	   Criteria c = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), partialText, 12,false);
            	   dobj = getContactInfoDOWithCriteria(c,count);
            	   if(dobj.containsTable("AaaUserContactInfo")){
	            	   Iterator it = dobj.getRows("AaaContactInfo");
	            	   while(it.hasNext()){
	            		   Row rr = (Row) it.next();
	            		   Row r = dobj.getRow("AaaUserContactInfo",rr,j);
	            		   String email = (String)rr.get("EMAILID");
	            		   // Contacts without an email are skipped.
	            		   if(email == null) {
	            			   continue;
	            		   }
	            		   JSONObject innerJson = new JSONObject();
	            		   innerJson.put("id", String.valueOf((Long)r.get("USER_ID")));
	            		   innerJson.put("name", email);
	            		   result.append("entities", innerJson);
	            	   }
            	   }
            	   break;
               case 4:
            	   result = new JSONObject();
                   result.put("entities", new JSONArray());
            	   j = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
            	   c = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"), partialText, 12,false);
            	   dobj = getContactInfoDOWithCriteria(c,count);
            	   if(dobj.containsTable("AaaContactInfo")){
	            	   Iterator it = dobj.getRows("AaaContactInfo");
	            	   while(it.hasNext()){
	            		   Row rr = (Row) it.next();
	            		   Row r = dobj.getRow("AaaUserContactInfo",rr,j);
	            		   String phone = (String)rr.get("LANDLINE");
	            		   // Contacts without a landline are skipped.
	            		   if(phone == null) {
	            			   continue;
	            		   }
	            		   JSONObject innerJson = new JSONObject();
	            		   innerJson.put("id", String.valueOf((Long)r.get("USER_ID")));
	            		   innerJson.put("name", phone);
	            		   result.append("entities", innerJson);
	            	   }
            	   }
            	   break;
                default:
                    break;
            }
            
            
        }catch(Exception e){
        	e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs AaaContactInfo joined to AaaUserContactInfo with the given criterion. A positive count
     * sets Range(0, count), while zero or below returns every match. Returns null on failure.
     */
    public DataObject getContactInfoDOWithCriteria(Criteria c, int count) {
    	logger.log(Level.FINE," in getContactInfoDOWithCriteria ");
		DataObject result=null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaContactInfo"));
			
			Join j1 = new Join("AaaContactInfo", "AaaUserContactInfo",
					new String[] { "CONTACTINFO_ID" },
					new String[] { "CONTACTINFO_ID" }, 2);
			sql.addJoin(j1);
			if(c!=null){
				sql.setCriteria(c);
			}
			if(count > 0){
				sql.setRange(new Range(0,count));
			}
			sql.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			
			result = DataAccessUtil.getInstance().get(sql);
			

		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;
	}

    /**
     * Returns the users mapped to roleId for the requester of reqId, by the role's type: the
     * requester's department, the site (with -1 meaning no site), the region of the site, the
     * whole organization, or the given queue for group roles. An unknown role makes getEntityName
     * return null, and this method then throws.
     */
    public ArrayList<Long> getOrgRoleUserFor(Long reqId, Long roleId, Long queueIDForroupRoles) throws Exception{
    	logger.log(Level.FINE," in getOrgRoleUserFor with reqId "+reqId+ " and roleId "+ roleId);
    	DataObject roleObj = getRoleDOFromCache();
    	ArrayList<Long> approverList = new ArrayList<Long>();
    	String entity = getEntityName(roleId);
    	if(entity.equalsIgnoreCase("DEPARTMENT")){
    		Long entityValue = DBUtilities.getInstance().getDepartmentOfRequester(reqId);
    		Criteria c1 = new Criteria(Column.getColumn("DeptRoleToUserMapping", "DEPTID"), entityValue, 0);
        	Criteria c2 = new Criteria(Column.getColumn("DeptRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("DeptRoleToUserMapping",c1.and(c2));
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	} else if(entity.equalsIgnoreCase("SITE")){
    		Long siteId =ServiceDeskUtil.getInstance().getRequesterSite(reqId);
    		//-1 indicates site is not present for that user
    		if(siteId == -1L){
    			siteId= null;
    		}
    		Criteria c1 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "SITEID"), siteId, 0);
        	Criteria c2 = new Criteria(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("SiteRoleToUserMapping",c1.and(c2));
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	} else if(entity.equalsIgnoreCase("REGION")){
    		// getRegionIdFromSite gives -1 when the site has no region row.
    		Long regionId = getRegionIdFromSite(ServiceDeskUtil.getInstance().getRequesterSite(reqId));
    		Criteria c1 = new Criteria(Column.getColumn("RegionRoleToUserMapping", "REGIONID"), regionId, 0);
        	Criteria c2 = new Criteria(Column.getColumn("RegionRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("RegionRoleToUserMapping",c1.and(c2));
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	} else if(entity.equalsIgnoreCase("ORG")){
        	Criteria c2 = new Criteria(Column.getColumn("OrganizationRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("OrganizationRoleToUserMapping",c2);
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	} else if(entity.equalsIgnoreCase("GROUP")){
    		Criteria c1 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"), queueIDForroupRoles, 0);
        	Criteria c2 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"), roleId, 0);
        	Iterator it = roleObj.getRows("QueueRoleToUserMapping",c1.and(c2));
        	while(it.hasNext()){
        		Row r = (Row) it.next();
        		approverList.add((Long)r.get("USERID"));
        	}
    	}
    	return approverList;
    }

    /**
     * Reads the REGIONID of the site from the cached site DataObject; -1 when the site is unknown
     * or the lookup fails.
     */
    public Long getRegionIdFromSite(Long siteId){
    	logger.log(Level.FINE," in getRegionIdFromSite "+siteId);
    	try{
	    	DataObject siteDo = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
	    	if (siteDo.containsTable("SiteDefinition")) {
	    		Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0);
	    		Row r = siteDo.getRow("SiteDefinition", c);
	    		if (r != null) {
	    			return (Long) r.get("REGIONID");
	    		}
	    	}
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    	return -1L;
    }

    /**
     * Groups roles from the cached role DataObject into orgroles: [{orgrole_type, orgrole_details:
     * [{id, name, description}]}]. The roles are chosen by a criterion comparing ASSOCIATEDENTITY
     * with GROUP, and roles without a RoleDefinition row are skipped.
     */
    public JSONObject getOrgRoleDropDownDefn() {
    	logger.log(Level.FINE," in getOrgRoleDropDownDefn ");
    	JSONObject result = new JSONObject();
    	Map<String,JSONObject> defnMap = new HashMap<String,JSONObject>();
    	try {
    		DataObject roleDO = getRoleDOFromCache();
    		if (roleDO.containsTable("OrgRoles")) {
    			Iterator it = null;
    			it = roleDO.getRows("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), "GROUP", 3));
    			Join j = new Join("OrgRoles", "RoleDefinition", new String[] { "ORGROLEID" }, new String[] { "ROLEID" }, 2);

    			while (it.hasNext()) {
    				JSONObject roleDetail = new JSONObject();
    				Row rr = (Row) it.next();
    				Row r = roleDO.getRow("RoleDefinition", rr, j);
    				if (r != null) {
    					roleDetail.put("id", r.get("ROLEID"));
    					roleDetail.put("name", r.get("ROLENAME"));
    					roleDetail.put("description", rr.get("DESCRIPTION"));
    					String eType = (String)rr.get("ASSOCIATEDENTITY");
    					JSONObject eMap = defnMap.get(eType);
    					if(eMap == null){
    						eMap = new JSONObject();
    						defnMap.put(eType,eMap);
    					}
    					eMap.append("orgrole_details", roleDetail);
    				}
    			}
    			for(String key : defnMap.keySet()){
    				JSONObject innerJson = defnMap.get(key);
    				innerJson.put("orgrole_type", key);
    				result.append("orgroles", innerJson);
    			}
    		}
    	} catch(Exception e){
    		e.printStackTrace();
    	}
		return result;
    }

    /**
     * Region DataObject cached under the key RegionDefinition. A missing or empty entry is
     * reloaded with all columns and cached against the RegionDefinition table. A failure is
     * printed and the method returns what it had, possibly null.
     */
    public DataObject getRegionDOFromCache(){
		DataObject regionDO=null;
		logger.log(Level.FINE," in getRegionDOFromCache ");
		try{
			regionDO=(DataObject) CacheUtil.getFromCache("RegionDefinition");
			if(regionDO!=null && !regionDO.isEmpty()){
				logger.log(Level.FINE," got regionDO from existing cache!! ");
			}
			else{
				SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("RegionDefinition"));
				sql.addSelectColumn(Column.getColumn("RegionDefinition", "*"));	
				regionDO=DataAccessUtil.getInstance().get(sql);
				List tableNames=new ArrayList();
				tableNames.add("RegionDefinition");
				CacheUtil.addToCache("RegionDefinition", regionDO, tableNames);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return regionDO;
    }

    /**
     * Loads AaaUser rows joined to SDUser for users that match c, are ACTIVE and pass a fixed
     * criterion on USER_ID, sorted by first name and capped at count. In an MDH setup where the
     * current user holds SDOrgAdmin, the MDHSettings user criterion is skipped and the data comes
     * from getAllHelpdeskData; otherwise the criterion is added and DataAccessUtil is used. c must
     * not be null.
     */
    public DataObject getAaaUserDOWithCriteria(Criteria c,int count){
		DataObject userDO=null;
		logger.log(Level.FINE," in getAaaUserDOFromCache ");
		try{
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
			Join j1 = new Join("AaaUser","SDUser",new String[]{"USER_ID"},
					new String[]{"USERID"},2);
			sql.addJoin(j1);

			Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"),Integer.valueOf(2),5);
			cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE",
					0));
			if(!MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
				cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			}

			Range range =new Range(0,count);
			sql.setRange(range);
			sql.setCriteria(c.and(cri));
			sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
			if(MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
				userDO=MDHSettings.getInstance().getAllHelpdeskData(sql);
			}
			else{
				userDO=DataAccessUtil.getInstance().get(sql);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return userDO;
    }

    /**
     * Ids of sites whose name matches siteText in the cached site DataObject; an empty array when
     * none match.
     */
    public Long[] getMatchingSiteIds(String siteText) throws Exception
    {
    	logger.log(Level.FINE," in getMatchingSiteIds ");
    	List<Long> siteIds = new ArrayList<Long>();
    	DataObject siteDO = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
    	Criteria c = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteText, 12,false);
    	Iterator it = siteDO.getRows("SDOrganization", c);
    	while(it.hasNext()){
    		Row r = (Row)it.next();
    		siteIds.add((Long)r.get("ORG_ID"));
    	}
    	return siteIds.toArray(new Long[siteIds.size()]);
    }

	/**
	 * User ids whose email matches the text, with no result limit (count -1).
	 */
	public Long[] getMatchingUserIds(String email)
			throws Exception {
		logger.log(Level.FINE, " in getMatchingUserIds ");
		List<Long> userIds = new ArrayList<>();
		Join j = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" },
				new String[] { "CONTACTINFO_ID" }, 2);
		Criteria c = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 12, false);
		DataObject dobj = getContactInfoDOWithCriteria(c, -1);
		if (dobj.containsTable("AaaContactInfo")) {
			Iterator it = dobj.getRows("AaaContactInfo");
			while (it.hasNext()) {
				Row rr = (Row) it.next();
				Row r = dobj.getRow("AaaUserContactInfo", rr, j);
				if (r != null) {
					Long id = (Long) r.get("USER_ID");
					userIds.add(id);
				}
			}
		}
		return userIds.toArray(new Long[userIds.size()]);
	}

	/**
	 * Users mapped to roleId for any of the entity ids in sList, read from the cached role
	 * DataObject. This scan covers all five types, so support groups resolve to their own table. A
	 * user mapped to several of the listed entities appears once per mapping.
	 */
	public Long[] getUsersAssociatedToEntity(Long roleId, Long[] sList, String assocEntity)
			throws Exception {
		logger.log(Level.FINE, " in getUsersAssociatedToEntity ");
		List<Long> userIds = new ArrayList<>();
		DataObject roleDO = getRoleDOFromCache();
		int assocTableIndex = 0;
		for (int i = 0; i < ASSOCIATED_ENTITY.length; i++) {
			if (ASSOCIATED_ENTITY[i].equals(assocEntity)) {
				assocTableIndex = i;
				break;
			}
		}
		Criteria c1 = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex], "ORGROLEID"), roleId,
				QueryConstants.EQUAL);
		Criteria c2 = new Criteria(
				Column.getColumn(ASSOCIATION_TABLES[assocTableIndex], ASSOCIATION_ENTITY_COLUMNS[assocTableIndex]), sList,
				QueryConstants.IN);
		Iterator it = roleDO.getRows(ASSOCIATION_TABLES[assocTableIndex], c1.and(c2));
		while (it.hasNext()) {
			Row r = (Row) it.next();
			userIds.add((Long) r.get("USERID"));
		}
		return userIds.toArray(new Long[userIds.size()]);
	}

	/**
	 * Department id for a portal CI id, from the cached department DataObject; null when no row
	 * matches or the lookup fails.
	 */
	public Long getDeptIdFromCiid(Long ciid) {
		logger.log(Level.FINE, " in getDeptIdFromCiid ");
		try {
			DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
			Criteria c = new Criteria(Column.getColumn("PortalDepartments", "CIID"), ciid, QueryConstants.EQUAL);
			Row r = deptDO.getRow("PortalDepartments", c);
			return (Long) r.get("DEPTID");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Region id to name, cached under REGION_DEFINITION_true or REGION_DEFINITION_false and tied
	 * to RegionDefinition. selectAll false leaves out regions marked deleted; true keeps them.
	 */
	private Hashtable getRegionDefinition(boolean selectAll) throws Exception {
		java.util.ArrayList tableNames = new java.util.ArrayList(1);
		tableNames.add("RegionDefinition");
		Hashtable regionHash =
			(java.util.Hashtable) com.adventnet.servicedesk.util.CacheUtil.getFromCache("REGION_DEFINITION_"+selectAll);
		if (regionHash == null) {
			com.adventnet.ds.query.SelectQueryImpl sql =
				new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("RegionDefinition"));
			sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn("RegionDefinition", "REGIONID"));
			sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn("RegionDefinition", "REGIONNAME"));
			if (!selectAll) {
				sql.setCriteria(
					new com.adventnet.ds.query.Criteria(
						com.adventnet.ds.query.Column.getColumn("RegionDefinition", "ISDELETED"), java.lang.Boolean.FALSE,
						com.adventnet.ds.query.QueryConstants.EQUAL));
			}
			com.adventnet.persistence.DataObject dataObject =
				com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
			java.util.Iterator iter = dataObject.getRows("RegionDefinition");
			regionHash = new java.util.Hashtable();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				regionHash.put(row.get("REGIONID"), row.get("REGIONNAME"));
			}
			com.adventnet.servicedesk.util.CacheUtil.addToCache(
				"REGION_DEFINITION_"+selectAll, regionHash, tableNames);
		}
		logger.log(Level.FINE, " RegionDefinition : " + regionHash);
		return regionHash;
	}

	/**
	 * Display name to role id for every role in the cached role DataObject; two roles with the
	 * same display name keep the one iterated last.
	 */
	public Map<String, Long> getAllRolesMap() {
		Map<String, Long> res = new HashMap<>();
		DataObject dobj = getRoleDOFromCache();
		try {
			if (dobj.containsTable("OrgRoles")) {
				Iterator it = dobj.getRows("OrgRoles");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					res.put((String) r.get("ORGROLENAME"), (Long) r.get("ORGROLEID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Role id to display name, cached under ORG_ROLES_ID_NAME_MAP against OrgRoles and
	 * RoleDefinition. The built-in entries 1 and 2 are put after the role rows, so they replace
	 * any row with those ids.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, String> getAllRoleIDVsNameMap() {
		Map<Long, String> rolesMap = (HashMap) CacheUtil.getFromCache("ORG_ROLES_ID_NAME_MAP");
		if (rolesMap == null) {
			rolesMap = new HashMap<>();
			DataObject dobj = getRoleDOFromCache();
			try {
				if (dobj.containsTable("OrgRoles")) {
					Iterator it = dobj.getRows("OrgRoles");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						rolesMap.put((Long) r.get("ORGROLEID"), (String) r.get("ORGROLENAME"));
					}
				}
				rolesMap.put(1L, "$DEPT_HEAD$");
				rolesMap.put(2L, "$REPORTING_TO$");
				java.util.ArrayList tableNames = new java.util.ArrayList();
				tableNames.add("OrgRoles");
				tableNames.add("RoleDefinition");
				CacheUtil.addToCache("ORG_ROLES_ID_NAME_MAP", rolesMap, tableNames);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return rolesMap;
	}

	/**
	 * Sends an empty role_associations list to the department update through updateAdminEntity;
	 * failures are only printed.
	 */
	public void deleteDeptRoles(Long deptId) {
		try {
			JSONObject inputData = new JSONObject();
            inputData.put("role_associations", new JSONArray());
			updateAdminEntity("department", deptId, inputData);
			logger.log(Level.INFO, "Dept association deleted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends an empty role_associations list through the site update API; the result is not
	 * checked.
	 */
	public void deleteSiteRoles(Long siteId) {
		try {
			JSONObject inputData = new JSONObject();
            inputData.put("role_associations", new JSONArray());
            SDPAPIUtil.invokeUpdateAPI("site", siteId, null, inputData, null, true,
				false,true,false,null,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same for a region.
	 */
	public void deleteRegionRoles(Long regionId) {
		try {
			JSONObject inputData = new JSONObject();
            inputData.put("role_associations", new JSONArray());
            SDPAPIUtil.invokeUpdateAPI("region", regionId, null, inputData, null, true,
				false,true,false,null,false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the users' region, site, department and organization mappings, in that order;
	 * support group mappings are not touched. A failing delete stops the remaining ones.
	 */
	public void deleteUserRoles(Long[] userIds) {
		try {
			Criteria crit = new Criteria(Column.getColumn("RegionRoleToUserMapping", "USERID"), userIds, QueryConstants.IN);
			ResourcesUtil.getInstance().delete(crit);
			crit = new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userIds, QueryConstants.IN);
			ResourcesUtil.getInstance().delete(crit);
			crit = new Criteria(Column.getColumn("DeptRoleToUserMapping", "USERID"), userIds, QueryConstants.IN);
			ResourcesUtil.getInstance().delete(crit);
			crit = new Criteria(Column.getColumn("OrganizationRoleToUserMapping", "USERID"), userIds, QueryConstants.IN);
			ResourcesUtil.getInstance().delete(crit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds {id, name, display_name, associated_entity, description} from the cached OrgRoles and
	 * RoleDefinition rows; throws a plain Exception when either row is missing.
	 */
	public JSONObject getOrgRoleDetails(Long orgRoleId) throws Exception {
		DataObject dataObject = getRoleDOFromCache();
		Criteria roleCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleId, QueryConstants.EQUAL);
		Row orgRoleRow = dataObject.getRow("OrgRoles", roleCrit);	
		roleCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), orgRoleId, QueryConstants.EQUAL);
		Row roleDefinitionRow = dataObject.getRow("RoleDefinition", roleCrit);
		if (orgRoleRow != null && roleDefinitionRow != null) {
			JSONObject roleJSON = new JSONObject();
			roleJSON.put("id", orgRoleId);
			roleJSON.put("name", roleDefinitionRow.get("ROLENAME"));
			roleJSON.put("display_name", orgRoleRow.get("ORGROLENAME"));
			roleJSON.put("associated_entity", orgRoleRow.get("ASSOCIATEDENTITY"));
			roleJSON.put("description", orgRoleRow.get("DESCRIPTION"));
			return roleJSON;
		}
		throw new Exception();
	}

	/**
	 * True when the user holds at least one mapping of the role, on any entity.
	 */
	public Boolean isUserInOrgRoles(Long userId, Long orgRoleId)
			throws Exception {
		JSONArray assocDetails = getAssociationDetails(null, orgRoleId, userId);
		if (assocDetails != null && assocDetails.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * User of the first mapping of the role for entityId; null for null input or when there is no
	 * mapping. For site roles, entityId -1 means the no-site mapping.
	 */
	public Long getAssignedUserForRole(Long entityId, Long orgRoleId)
			throws Exception {
		if (entityId == null || orgRoleId == null) {
			return null;
		}
		JSONArray assocDetails = getAssociationDetails(entityId, orgRoleId, null);
		Long userId = null;
		if (assocDetails != null && assocDetails.length() > 0) {
			userId = assocDetails.getJSONObject(0).getJSONObject("user").getLong("id");
		}
		return userId;
	}

	/**
	 * Id of the first mapping that matches the role, the entity and, when given, the user. A null
	 * role, or a null entity for a non-organization role, returns null at once; organization roles
	 * ignore entityID.
	 */
	public Long getMappingID(Long orgRoleID, Long entityID, Long userID)
			throws Exception {
		if (orgRoleID == null || (entityID == null && !"ORG".equals(getEntityName(orgRoleID)))) {
			return null;
		}
		JSONArray assocDetails = getAssociationDetails(entityID, orgRoleID, userID);
		Long mappingID = null;
		if (assocDetails != null && assocDetails.length() > 0) {
			mappingID = assocDetails.getJSONObject(0).getLong("id");
		}
		return mappingID;
	}

	/**
	 * Reads the matching rows of the role's mapping table from the cached role DataObject and
	 * returns them in the association API's shape. For example, a site mapping with MAPPINGID 31,
	 * USERID 8 and no SITEID becomes {"id":31, "user":{"id":8}, "org_role":{...},
	 * "site":{"id":-1}}. A null entityID or userID means that part is not filtered.
	 */
	public JSONArray getAssociationDetails(Long entityID, Long orgRoleId, Long userID) throws Exception {
		JSONArray assocDetails = new JSONArray();
		JSONObject orgRoleJSON = getOrgRoleDetails(orgRoleId);
		String entityType = orgRoleJSON.getString("associated_entity");
		int assocTableIndex = 0;
		// This scan covers all five types, so group roles use their own table.
		for (int i = 0; i < ASSOCIATED_ENTITY.length; i++) {
			if (ASSOCIATED_ENTITY[i].equals(entityType)) {
				assocTableIndex = i;
				break;
			}
		}

		DataObject dobj = getRoleDOFromCache();

		Criteria orgRoleCrit = new Criteria(
				Column.getColumn(ASSOCIATION_TABLES[assocTableIndex], "ORGROLEID"), orgRoleId,
				QueryConstants.EQUAL);
		if (userID != null) {
			orgRoleCrit = orgRoleCrit.and(
					(new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocTableIndex], "USERID"), userID,
					QueryConstants.EQUAL)));
		}
		if (!"ORG".equals(entityType) && entityID != null) {
			if("SITE".equals(entityType)){
				// Site -1 is the no-site mapping, stored with a null SITEID.
				if(entityID == -1L){	//No site
					orgRoleCrit = orgRoleCrit.and(
						(new Criteria(
						Column.getColumn(ASSOCIATION_TABLES[assocTableIndex],
						ASSOCIATION_ENTITY_COLUMNS[assocTableIndex]), null, QueryConstants.EQUAL)));
				}
				else{
					orgRoleCrit = orgRoleCrit.and(
						(new Criteria(
						Column.getColumn(ASSOCIATION_TABLES[assocTableIndex],
						ASSOCIATION_ENTITY_COLUMNS[assocTableIndex]), entityID, QueryConstants.EQUAL)));
				}
			}
			else{
				orgRoleCrit = orgRoleCrit.and(
					(new Criteria(
					Column.getColumn(ASSOCIATION_TABLES[assocTableIndex],
					ASSOCIATION_ENTITY_COLUMNS[assocTableIndex]), entityID, QueryConstants.EQUAL)));
			}
		}

		if (dobj.containsTable(ASSOCIATION_TABLES[assocTableIndex])) {
			Iterator rows = dobj.getRows(ASSOCIATION_TABLES[assocTableIndex], orgRoleCrit);
			while (rows.hasNext()) {
				Row orgRow = (Row) rows.next();
				JSONObject respJSON = new JSONObject();
				respJSON.put("id", orgRow.get("MAPPINGID"));
				respJSON.put("user", new JSONObject().put("id", orgRow.get("USERID")));
				// Group roles carry the role under group_role, other roles under org_role.
				if("GROUP".equals(entityType)){
					respJSON.put("group_role", orgRoleJSON);
				}else {
					respJSON.put("org_role", orgRoleJSON);
				}
				if (!"ORG".equals(entityType)) {
					if("SITE".equals(entityType)){
						if(orgRow.get("SITEID") == null){
							respJSON.put(ENTITIES[assocTableIndex], new JSONObject().put("id",-1L));
						}else {
							respJSON.put(ENTITIES[assocTableIndex], new JSONObject().put("id", orgRow.get(ASSOCIATION_ENTITY_COLUMNS[assocTableIndex])));
						}
					}
					else{
						respJSON.put(ENTITIES[assocTableIndex], new JSONObject().put("id", orgRow.get(ASSOCIATION_ENTITY_COLUMNS[assocTableIndex])));
					}
				}
				assocDetails.put(respJSON);
			}
		}
		return assocDetails;
	}

	/**
	 * Searches role names in the cached role DataObject and returns orgroles [{id, name}], capped
	 * at limit (100 when null or negative). With includeDefaultRole and a text that is part of
	 * "$dept_head$" (empty text included), the department head role is added first and does not
	 * count against limit.
	 */
	public JSONObject searchOrgRoles(String sText, Long limit,
			Boolean includeDefaultRole) {
		JSONObject result = new JSONObject();
		if (limit == null || limit < 0) {
			limit = 100L;
		}
		try {
			Long counter = 0L;
			JSONArray innerArr = new JSONArray();
			if (includeDefaultRole) {
				if ("$dept_head$".contains(sText.toLowerCase())) {
					try {
						// Looked up from the database once; afterwards the id kept on the
						// singleton is reused.
						if (deptHeadRoleId == null) {
							SelectQuery sq = null;
							sq = new SelectQueryImpl(Table.getTable("OrgRoles"));
							sq.addSelectColumn(Column.getColumn("OrgRoles", "*"));
							Criteria cri = new Criteria(
									Column.getColumn("OrgRoles", "ORGROLENAME"),
									"$DEPT_HEAD$", QueryConstants.EQUAL, false);
							sq.setCriteria(cri);
							sq.addSortColumn(new SortColumn(Column.getColumn(
									"OrgRoles", "ORGROLENAME"),
									Boolean.TRUE.booleanValue()));
							DataObject orgRoleDObj = DataAccessUtil.getInstance().get(sq);
							Row roleRow = orgRoleDObj.getRow("OrgRoles");
							if (roleRow != null) {
								this.deptHeadRoleId = ((Long)roleRow.get("ORGROLEID"));
							}
						}
						if (deptHeadRoleId != null) {
							JSONObject innerJson = new JSONObject();
							innerJson.put("id", deptHeadRoleId);
							innerJson.put("name", "$DEPT_HEAD$");
							innerArr.put(innerJson);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			DataObject roleDO = getRoleDOFromCache();
			// ROLENAME is matched against sText in memory.
			Criteria c = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"), sText, 12,
					false);
			Iterator it = roleDO.getRows("RoleDefinition", c);
			while (it.hasNext() && counter < limit) {
				Row r = (Row) it.next();
				JSONObject innerJson = new JSONObject();
				innerJson.put("id", r.get("ROLEID"));
				innerJson.put("name", r.get("ROLENAME"));
				innerArr.put(innerJson);
				counter++;
			}
			result.put("orgroles", innerArr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * Ids of users whose account holds any role named in roleName through SDAuthorizedRole,
     * leaving out excludeUserID when it is non-empty; one id per AaaLogin row.
     */
    public ArrayList<Long> getAllUserForRole(ArrayList<String> roleName, ArrayList<Long> excludeUserID) throws Exception {
		ArrayList<Long> userIDforRole = new ArrayList<>();
        //Get all users holding any of the given roles
        SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));

        sqlImpl.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));

        sqlImpl.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"));
        sqlImpl.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
        sqlImpl.addSelectColumn(Column.getColumn("SDAuthorizedRole", "SDROLEID"));

        sqlImpl.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));

        Criteria crit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName.toArray(), QueryConstants.IN);

        // excludeUserID must not be null; an empty list adds no exclusion.
        if(excludeUserID.size() > 0) {
        	crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), excludeUserID.toArray(), QueryConstants.NOT_IN));		
        }
        
        sqlImpl.setCriteria(crit);

        Join j = new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 1);
        sqlImpl.addJoin(j);

        Join j1 = new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 1);
        sqlImpl.addJoin(j1);

        Join j2 = new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1);
        sqlImpl.addJoin(j2);
        //query formation end
        logger.log(Level.FINE,"select query is ++ debug servlet " + RelationalAPI.getInstance().getSelectSQL(sqlImpl));
        DataObject adminRoleUsersDO = DataAccessUtil.getInstance().get(sqlImpl);
        if (adminRoleUsersDO.containsTable("AaaLogin")) {
            Iterator it = adminRoleUsersDO.getRows("AaaLogin");
            while (it.hasNext()) {
                Row useridRow = (Row) it.next();
                userIDforRole.add((Long)useridRow.get("USER_ID"));
            }
        }
        
		return userIDforRole;
	}

    /**
     * Query over one mapping table, with each mapped user's id, first name, email and department
     * name joined in.
     */
    private SelectQuery getQueryForOrgroleUsers(String table) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(table));
        Join userJoin = new Join(table, "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 1);
        Join userContactJoin = new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1);
        Join contactJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, 1);
        Join userDeptJoin = new Join("AaaUser", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, 1);
        Join deptJoin = new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, 1);
        sql.addJoin(userJoin);
        sql.addJoin(userContactJoin);
        sql.addJoin(contactJoin);
        sql.addJoin(userDeptJoin);
        sql.addJoin(deptJoin);
        sql.addSelectColumn(Column.getColumn(table, "*"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sql.addSelectColumn(Column.getColumn("UserDepartment", "*"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        return sql;
    }

    /**
     * Role id to entity id to a list of user detail maps (USER_ID, FIRST_NAME, EMAILID, DEPTNAME),
     * built from all five mapping tables. It is cached under ORG_ROLES_ASSOCIATED_USERS against
     * those tables and the user tables. Organization mappings, and mappings with a null entity,
     * use -1 as the entity id. Only the outer map is made unmodifiable; the inner maps and lists
     * are not.
     */
    public Map<Long, Map<Long, List<Map<String, Object>>>> getAssociatedUsersForOrgRoles()
            throws Exception {

        List<String> cachedTables = new ArrayList<String>(6);
        cachedTables.addAll(Arrays.asList(ASSOCIATION_TABLES));
        cachedTables.add("AaaUser");
        cachedTables.add("AaaUserContactInfo");
        cachedTables.add("AaaContactInfo");
        cachedTables.add("UserDepartment");
        cachedTables.add("DepartmentDefinition");
        Map<Long, Map<Long, List<Map<String, Object>>>> orgRoleUsers = (Map<Long, Map<Long, List<Map<String, Object>>>>) CacheUtil
                .getFromCache("ORG_ROLES_ASSOCIATED_USERS", null, cachedTables, false);
        if (orgRoleUsers == null) {
            long start = System.currentTimeMillis();
            Connection conn = null;
            DataObject orgRoleUsersDS = null;
            Map<Long, Map<String, Object>> availableUsers = new HashMap<Long, Map<String, Object>>();
            orgRoleUsers = new HashMap<Long, Map<Long, List<Map<String, Object>>>>();
            // Each mapping table is queried separately, with the MDHSettings adjustment applied.
            for (int i = 0; i < ASSOCIATION_TABLES.length; i++) {

                SelectQuery query = getQueryForOrgroleUsers(ASSOCIATION_TABLES[i]);
                MDHSettings.getInstance().updateHelpdeskCriteria(query);
                orgRoleUsersDS = DataAccessUtil.getInstance().get(query);
                if (orgRoleUsersDS.containsTable(ASSOCIATION_TABLES[i])) {
                    Iterator it = orgRoleUsersDS.getRows(ASSOCIATION_TABLES[i]);
                    while (it.hasNext()) {
                        Row roleRow = (Row) it.next();
                        Long roleId = (Long) roleRow.getLong("ORGROLEID");
                        // -1 stands for the whole organization; other mappings carry the entity id in column 4
                        Long entityValue = -1L;
                        if (!ASSOCIATION_TABLES[i].equals("OrganizationRoleToUserMapping")) {
                            entityValue = roleRow.getLong(4);
                            if (entityValue == null) {
                                entityValue = -1L;
                            }
                        }
                        Long userId = (Long) roleRow.getLong("USERID");
                        // Details are read once per user, and the same map is shared by every role
                        // and entity the user holds.
                        Map<String, Object> userDetails = availableUsers.get(userId);
                        if (userDetails == null) {
                            userDetails = new HashMap<String, Object>();
                            Object userName = orgRoleUsersDS
                                    .getValue(
                                            "AaaUser",
                                            "FIRST_NAME",
                                            new Criteria(Column.getColumn("AaaUser",
                                                    "USER_ID"), userId, QueryConstants.EQUAL));
                            Long contactInfoID = (Long) orgRoleUsersDS
                                    .getValue(
                                            "AaaUserContactInfo",
                                            "CONTACTINFO_ID",
                                            new Criteria(Column.getColumn(
                                                    "AaaUserContactInfo", "USER_ID"), userId,
                                                    QueryConstants.EQUAL));
                            Object email = orgRoleUsersDS
                                    .getValue(
                                            "AaaContactInfo",
                                            "EMAILID",
                                            new Criteria(
                                                    Column.getColumn("AaaContactInfo",
                                                            "CONTACTINFO_ID"), contactInfoID,
                                                    QueryConstants.EQUAL));
                            Long deptID = (Long) orgRoleUsersDS.getValue("UserDepartment",
                                    "DEPTID", new Criteria(Column.getColumn("UserDepartment",
                                            "USERID"), userId, QueryConstants.EQUAL));
                            Object deptName = orgRoleUsersDS.getValue("DepartmentDefinition",
                                    "DEPTNAME", new Criteria(Column.getColumn(
                                            "DepartmentDefinition", "DEPTID"), deptID,
                                            QueryConstants.EQUAL));
                            userDetails.put("USER_ID", userId);
                            userDetails.put("FIRST_NAME", userName);
                            userDetails.put("EMAILID", email);
                            userDetails.put("DEPTNAME", deptName);
                            availableUsers.put(userId, userDetails);
                        }
                        Map<Long, List<Map<String, Object>>> associatedEntityMap = orgRoleUsers
                                .get(roleId);
                        if (associatedEntityMap == null) {
                            associatedEntityMap = new HashMap<Long, List<Map<String, Object>>>();
                            orgRoleUsers.put(roleId, associatedEntityMap);
                        }
                        List<Map<String, Object>> usersArr = associatedEntityMap.get(entityValue);
                        if (usersArr == null) {
                            usersArr = new ArrayList<Map<String, Object>>();
                            associatedEntityMap.put(entityValue, usersArr);
                        }
                        usersArr.add(userDetails);
                    }
                }
            }
            orgRoleUsers = Collections.unmodifiableMap(orgRoleUsers);
            CacheUtil.addToCache("ORG_ROLES_ASSOCIATED_USERS", orgRoleUsers, cachedTables);
            // The build time is logged at WARNING.
            logger.log(Level.WARNING,
                    "Time taken to build up ORG_ROLES_ASSOCIATED_USERS cache : "
                            + (System.currentTimeMillis() - start) + " ms");
        }
        return orgRoleUsers;
    }

    /**
     * Returns the users who fill the role for the requester. $DEPT_HEAD$ and $REPORTING_TO$ are
     * resolved through UserAdminUtil for that requester. Other roles are looked up in
     * getAssociatedUsersForOrgRoles under the requester's department, the requester's site (-1
     * without one), the region of that site, or -1 for organization roles. Returns null when
     * nothing is found; for other entity types the lookup uses a null entity key.
     */
    public List<Map<String, Object>> getAssociatedUsers(Long orgRoleId, String orgRoleName,
            String associatedEntity, Long requesterId) throws Exception {
        UserAdminUtil userAdminUtil = UserAdminUtil.getInstance();
        List<Map<String, Object>> userDetailsArr = null;
        if ("$DEPT_HEAD$".equals(orgRoleName) || "$REPORTING_TO$".equals(orgRoleName)) {
            Long orgRoleUserId = null;
            if ("$DEPT_HEAD$".equals(orgRoleName)) {
                orgRoleUserId = userAdminUtil.getUserDepartmentHead(requesterId);
            }
            else {
                orgRoleUserId = userAdminUtil.getReportingTo(requesterId);
            }
            Map<String, Object> userDetails = userAdminUtil.getUserDetails(orgRoleUserId);
            if (userDetails != null) {
                userDetailsArr = new ArrayList<Map<String, Object>>();
                userDetailsArr.add(userDetails);
            }
        }
        else {
            Map<Long, Map<Long, List<Map<String, Object>>>> orgRoleUsers = getAssociatedUsersForOrgRoles();
            if (orgRoleUsers.containsKey(orgRoleId)) {
                Long entityValue = null;
                if ("DEPARTMENT".equalsIgnoreCase(associatedEntity)) {
                    entityValue = userAdminUtil.getUserDepartment(requesterId);
                }
                else if ("SITE".equalsIgnoreCase(associatedEntity)) {
                    entityValue = userAdminUtil.getUserSite(requesterId);
                    if (entityValue == null) {
                        entityValue = -1L;
                    }
                }
                else if ("REGION".equalsIgnoreCase(associatedEntity)) {
                    Long userSiteId = userAdminUtil.getUserSite(requesterId);
                    entityValue = getRegionIdFromSite(userSiteId);
                }
                else if ("ORG".equalsIgnoreCase(associatedEntity)) {
                    entityValue = -1L;
                }
                userDetailsArr = orgRoleUsers.get(orgRoleId).get(entityValue);
            }
        }
        return userDetailsArr;
    }

    /**
     * Maps "Dept Head" and "Reporting To" (in any case) to 1 and 2; otherwise looks up ROLENAME in
     * the cached role DataObject. Returns null when not found.
     */
    public Long getOrgRoleId(String orgRoleName) throws Exception {
        if ("Dept Head".equalsIgnoreCase(orgRoleName)) {
            return 1L;
        }
        else if ("Reporting To".equalsIgnoreCase(orgRoleName)) {
            return 2L;
        }
        DataObject roleDO = getRoleDOFromCache();
        Criteria roleCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLENAME"),
                orgRoleName, QueryConstants.EQUAL, false);
        Row orgRoleRow = roleDO.getRow("RoleDefinition", roleCrit);
        if (orgRoleRow != null) {
            return (Long) orgRoleRow.get("ROLEID");
        }
        return null;
    }

    /**
     * Returns {id, name} with the id as text: 1 gives depthead, 2 gives reportingto, and other ids
     * give their RoleDefinition name. Returns null for a null or unknown id.
     */
    public JSONObject getTrimmedOrgRoleForAPI(Long orgRoleId, Boolean selectAll) throws Exception {
        JSONObject orgRoleJSON = null;
        if (orgRoleId != null) {
            if (orgRoleId == (long) 1) {
                orgRoleJSON = new JSONObject().put("id", "1").put("name", "depthead");
            }
            else if (orgRoleId == (long) 2) {
                orgRoleJSON = new JSONObject().put("id", "2").put("name", "reportingto");
            }
            else {
                DataObject roleDO = getRoleDOFromCache();
                Criteria roleCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"),
                        orgRoleId, QueryConstants.EQUAL, false);
                Row orgRoleRow = roleDO.getRow("RoleDefinition", roleCrit);
                if (orgRoleRow != null) {
                    orgRoleJSON = new JSONObject().put("id", orgRoleRow.get("ROLEID").toString())
                            .put("name", (Object) orgRoleRow.get("ROLENAME".toString()));

                }
            }

        }
        return orgRoleJSON;
    }

    /**
     * Validates by id when present, otherwise resolves by name; an unknown id returns null without
     * trying the name.
     */
    public Long validateAndGetOrgRoleId(JSONObject orgJson) throws Exception {
        if (orgJson.has("id")) {
            JSONObject orgRoleJson = getTrimmedOrgRoleForAPI(orgJson.optLong("id"), Boolean.FALSE);
            if (orgRoleJson != null) {
                return Long.valueOf(orgRoleJson.getString("id"));
            }
        }
        else if (orgJson.has("name")) {
            return getOrgRoleId(orgJson.getString("name"));
        }
        return null;

    }

    /**
     * Collects ids with optLong, so an entry without an id contributes 0; null or empty input
     * returns null.
     */
    public ArrayList<String> getImpliedRolesForList(JSONArray rolesList) throws Exception {
        if (rolesList != null) {
            ArrayList<Long> roles = new ArrayList<Long>();
            for (int i = 0; i < rolesList.length(); i++) {
                roles.add(rolesList.getJSONObject(i).optLong("id"));
            }
            if (roles.size() > 0) {
                return getImpliedRolesForIdList(roles);
            }
        }
        return null;
    }

    /**
     * Resolves the user's account and its roles, then the role names together with implied role
     * names; null when the user, account or roles are missing.
     */
    public ArrayList<String> getImpliedRolesForUserId(Long userId) throws Exception {
        if (userId != null) {
            ArrayList<String> retRoleList = new ArrayList<String>();
            Long accountId = UserAdminUtil.getInstance().getAccountID(userId);
            if (accountId != null) {
                Hashtable roles = getAllRolesForUser(accountId);
                ArrayList<Long> rolesIdList = new ArrayList<Long>(roles.keySet());
                if (rolesIdList.size() > 0) {
                    return getImpliedRolesForIdList(rolesIdList);
                }
            }
        }
        return null;
    }

    /**
     * Names of the implied roles (rows under the alias IMPLEROLE) come first, then the names of
     * the given roles; a name can appear twice.
     */
    private ArrayList<String> getImpliedRolesForIdList(ArrayList<Long> rolesList) throws Exception {
        DataObject dObj = getRoleDetailsByIdList(rolesList);
        ArrayList<String> retRoleList = new ArrayList<String>();
        if (dObj.containsTable("IMPLEROLE")) {
            Iterator itr = dObj.getRows("IMPLEROLE");
            while (itr.hasNext()) {
                retRoleList.add((String) ((Row) itr.next()).get("NAME"));
            }
        }
        if (dObj.containsTable("AaaRole")) {
            Iterator itr = dObj.getRows("AaaRole");
            while (itr.hasNext()) {
                retRoleList.add((String) ((Row) itr.next()).get("NAME"));
            }
        }
        return retRoleList;
    }

    /**
     * Loads the given AaaRole rows, each joined to its AaaImpliedRole rows and, through the alias
     * IMPLEROLE, to the implied AaaRole rows. An empty result throws a ServiceDeskException
     * carrying the ER_NO_DATA_EXISTS error code.
     */
    private DataObject getRoleDetailsByIdList(ArrayList<Long> roleList) throws Exception {
        logger.entering("RoleUtils", "getRoleDetailsByIdList ", roleList);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
        Criteria crit = new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleList.toArray(),
                QueryConstants.IN);
        sq.setCriteria(crit);
        String baseTableColumns[] = new String[] { "ROLE_ID" };
        String referencedTableColumns[] = new String[] { "ROLE_ID" };
        Join join = new Join("AaaRole", "AaaImpliedRole", baseTableColumns,
                referencedTableColumns, Join.LEFT_JOIN);
        sq.addJoin(join);
        Join sdroles = new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" },
                baseTableColumns, "AaaImpliedRole", "IMPLEROLE", Join.LEFT_JOIN);
        sq.addJoin(sdroles);
        sq.addSelectColumn(Column.getColumn(null, "*"));
        DataObject roleDO = DataAccessUtil.getInstance().get(sq);

        if (roleDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Role does not exist.");
            sde.setErrorCode(ServiceDeskUtil.getInstance()
                    .getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw sde;
        }

        logger.exiting("RoleUtils", "getRoleDetailsByIdList", roleDO);
        return roleDO;
    }

    /**
     * Role id to name for every role authorized to the account through SDAuthorizedRole.
     */
    public Hashtable getAllRolesForUser(Long acctID) throws Exception {
        logger.entering("RoleUtils", "getAllRolesForUser", acctID);
        Hashtable roles = new Hashtable();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        Join join = new Join("SDAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" },
                new String[] { "ROLE_ID" }, Join.LEFT_JOIN);
        sq.addJoin(join);

        Criteria crit = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), acctID,
                QueryConstants.EQUAL);
        sq.setCriteria(crit);

        sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));

        DataObject userRoles = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINEST, "SelectQuery return object is {0}", userRoles);
        Iterator it = userRoles.getRows("AaaRole");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            roles.put(row.get("ROLE_ID"), row.get("NAME"));
        }
        logger.exiting("RoleUtils", "getAllRolesForUser", roles);
        return roles;
    }

    /**
     * Updates entityName through the update API and succeeds when any returned EntityMessages
     * entry has a SUCCESS final status. With no entries, or none successful, it logs and throws.
     */
    public void updateAdminEntity(String entityName, Long entityId, JSONObject inputJson)
            throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(entityName, entityId, null, inputJson,
                null, true, false, true, false, null, false);
        Boolean isSuccess = Boolean.FALSE;
        List<EntityMessages> responseMsgs = apiRequest.er.getMessages();
        for (EntityMessages msg : responseMsgs) {
            if (MessageType.SUCCESS == msg.getFinalStatus()) {
                isSuccess = true;
            }
        }
        if (!isSuccess) {
            logger.log(Level.SEVERE, "Error while updating organization roles assignment.");
            throw new Exception("Error while updating organization roles assignment.");
        }

    }

    /**
     * Role id to display name, for group roles only.
     */
    public Map<Long, String> getGroupRolesAsMap() {
        Map<Long, String> groupRoles = new HashMap<Long, String>();
        DataObject dobj = getRoleDOFromCache();
        try {

            if (dobj.containsTable("OrgRoles")) {
                Iterator it = dobj.getRows("OrgRoles");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    if ("GROUP".equals(r.get("ASSOCIATEDENTITY"))) {
                        groupRoles.put(((Long) r.get("ORGROLEID")), (String) r.get("ORGROLENAME"));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return groupRoles;
    }

    /**
     * Deletes every support group role mapping of the group; a failure is logged as a warning and
     * printed.
     */
    public void handleGroupRoleAssociationDeletion(Long groupID) {
        Criteria groupCrit = new Criteria(Column.getColumn("QueueRoleToUserMapping", "QUEUEID"),
                groupID, QueryConstants.EQUAL);
        try {
            ResourcesUtil.getInstance().delete(groupCrit);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Error while deleting support group role associations when group's site is marked inactive");
            e.printStackTrace();
        }

    }

    /** The users whose account holds one of these roles (by name), each once. */
    public ArrayList getUserIdForImpliedRoles(ArrayList<String> roleNames) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        // These are inner joins, so logins without an account or an authorized role drop out.
        // Unlike getAllUserForRole, this goes through AaaAuthorizedRole.
        sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleNames.toArray(), 8));
        ArrayList userIds = new ArrayList();
        for (Iterator it = DataAccessUtil.getInstance().get(sq).getRows("AaaLogin"); it.hasNext();) {
            Object userId = ((Row) it.next()).get("USER_ID");
            if (!userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }
}
