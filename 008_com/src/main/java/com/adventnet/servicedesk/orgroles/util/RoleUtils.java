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

public class RoleUtils
{
    private static RoleUtils ru = null;
    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());

    
    public static final String SITE = "SITE";
    public static final String REGION = "REGION";
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final String GROUP = "GROUP";
    public static final String ORG = "ORG";
    
    private static final String ORGROLE_DEPT_HEAD = "$DEPT_HEAD$";
	private static final String ORGROLE_REPORTING_TO = "$REPORTING_TO$";
    private Long deptHeadRoleId = null;
    public static final String[] ASSOCIATIONS = {
            "organization_role_association",
            "region_role_association",
            "department_role_association",
            "site_role_association",
            "support_group_role_association"};
    /**
     * ASSOCIATION_TABLES, ASSOCIATION_ENTITY_COLUMNS and ASSOCIATED_ENTITY are read with one
     * shared index, so their orders must stay aligned.
     */
    private static final String[] ASSOCIATION_TABLES = {
        "OrganizationRoleToUserMapping", 
        "RegionRoleToUserMapping", 
        "DeptRoleToUserMapping", 
        "SiteRoleToUserMapping", 
        "QueueRoleToUserMapping"};
    /**
     * The ORG slot holds a blank column because ORG rows are read with a null entity id instead.
     */
    private static final String[] ASSOCIATION_ENTITY_COLUMNS = {
        " ", 
        "REGIONID", 
        "DEPTID", 
        "SITEID", 
        "QUEUEID"};
    private static final String[] ASSOCIATED_ENTITY = {
    	"ORG",
    	"REGION",
    	"DEPARTMENT",
    	"SITE",
    	"GROUP"
    };
    public static final String[] ENTITIES = {"org", "region", "department", "site", "support_group"};
    private SDResourceBundle bnd;

    
    /**
     * If the bundle cannot be built, the error is only printed and bnd stays null.
     */
    private RoleUtils(){
        try{
            bnd = new SDResourceBundle(Locale.getDefault());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public synchronized static RoleUtils getInstance()
    {
        if (ru == null)
            ru = new RoleUtils();

        return ru;
    }

  
    /**
     * Returns a map from each ASSOCIATEDENTITY value to its number of OrgRoles rows, as strings. A
     * null or empty e means no filter, so every entity is counted. Any failure is only printed, so
     * the caller gets whatever was collected so far, possibly an empty object.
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
                sql.setCriteria(new Criteria(col, e, 8));
            }
            
            RelationalAPI rapi = RelationalAPI.getInstance();
            conn = rapi.getConnection();
            MDHSettings.getInstance().updateHelpdeskCriteria(sql);
            ds = rapi.executeQuery(sql,conn);
            while(ds.next()) {
                result.put(ds.getString(1), ds.getString(2));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            DBUtilities.closeQuietly(ds);
            DBUtilities.closeQuietly(conn);
        }
        return result;
    }

    
    
    public JSONObject getUsersForRole(JSONObject ipJson, long roleId){
    	// The name resolved from roleId becomes assocEntity, which picks the mapping table.
    	return getUsersForRole(ipJson, roleId, getInstance().getEntityName(roleId));
    }
    
    public JSONObject getUsersForRole(JSONObject ipJson, long roleId, String assocEntity){
    	return getUsersForRole(ipJson, roleId, false,assocEntity);
    }
    
    /**
     * Lists the users mapped to roleId with the fields asked for in ipJson. Paging, search and the
     * total count are read from "list_info". When that key is missing, no paging or search is
     * applied and no list_info is returned.
     */
    public JSONObject getUsersForRole(JSONObject ipJson, long roleId, boolean isUserSorted, String assocEntity) {
        JSONObject result = new JSONObject();
        int limit=0, offset=0, count=0;//default value
        boolean needCount = false, flag = false, needSearch = false;
        String[] searchEntity = null, searchUser = null;
        Long[] eList = null, uList = null;
        int assocEntityIndex = 0;
    	// A name that matches nothing keeps index 0.
    	for(int i=0;i<ASSOCIATED_ENTITY.length-1;i++) {
    		if(ASSOCIATED_ENTITY[i].equals(assocEntity)) {
    			assocEntityIndex = i;
    
    			break;
    		}
    	}
        
        
        // output field -> "<index into the user tables>.<column>"
        Map<String, String> allFields = new HashMap<String, String>();
        
        allFields.put("email_id", "0.EMAILID");
        allFields.put("landline", "0.LANDLINE");
        allFields.put("mobile", "0.MOBILE");
        allFields.put("first_name", "1.FIRST_NAME");
        allFields.put("last_name", "1.LAST_NAME");
        allFields.put("job_title", "2.JOBTITLE");
        allFields.put("id", "2.USERID");
        allFields.put("is_vip_user", "2.ISVIPUSER");
        allFields.put("config_details", "1.xxx");
        
        
        try{
            logger.log(Level.FINE, " in getUsersForRole ");
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[assocEntityIndex]));
            sql.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "*"));
            sql.addSortColumn(new SortColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID",true));
            
            Join j1 = new Join(ASSOCIATION_TABLES[assocEntityIndex],
            		"AaaUser", new String[]{"USERID"},
            		new String[]{"USER_ID"}, 2);
            
            sql.addJoin(j1);
            // Rows must belong to the role and also pass the user criteria from MDHSettings.
            Criteria c = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "ORGROLEID"), roleId, 0);
            c = c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
            Criteria searchCrit = null;
            Join j = null;
            JSONObject listInfo = (JSONObject) ipJson.opt("list_info");
            if(listInfo != null){
                // optBoolean is false when the key is missing, so needCount stays false.
                if(listInfo.optBoolean("get_total_count")){
                    needCount = listInfo.getBoolean("get_total_count");
                }
                if(listInfo.optJSONObject("search_fields") != null){
                	JSONObject search = listInfo.getJSONObject("search_fields");
                	needSearch = true;
                	// Only one search kind is used. "entity" wins over "user", and both win over
                	// sText/sType.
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
                		int eType = -1;
                		// Any other eType leaves -1, so no case below runs and searchCrit stays
                		// null.
                		if(SITE.equalsIgnoreCase(eText)) eType = 1;
                		else if(DEPARTMENT.equalsIgnoreCase(eText)) eType = 2;
                		else if(REGION.equalsIgnoreCase(eText)) eType = 3;
                		if(sType == 1){
                			switch(eType){
                			case 1 : 
                				uList = getUsersAssociatedToEntity(roleId, getMatchingSiteIds(sText), assocEntity);
                        		searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID"), uList, 8);
                        		break;
                			case 2 : 
                				// Appending " , " makes split(",") always yield at least two
                				// parts, so [1] cannot go out of bounds. "Sales" gives ["Sales ",
                				// " "] with an empty second part. "Sales,North" gives ["Sales",
                				// "North ", " "].
                				sText = sText +" , ";
                				searchCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), sText.split(",")[0].trim(), 12,false);
                				if(!sText.split(",")[1].trim().isEmpty()){
                					Long[] siteIds = getMatchingSiteIds(sText.split(",")[1].trim());
                					searchCrit = searchCrit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteIds, 8));
                				}
                				DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
                				Iterator it = deptDO.getRows("DepartmentDefinition", searchCrit);
                				Row r = null;
                				List<Long> deptIds = new ArrayList<Long>();
                				while(it.hasNext()){
                					r = (Row)it.next();
                					deptIds.add((Long)r.get("DEPTID"));
                				}
                				uList = getUsersAssociatedToEntity(roleId, deptIds.toArray(new Long[deptIds.size()]), assocEntity);
                        		searchCrit = new Criteria(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID"), uList, 8);
                				break;
                			case 3 : 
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
                // Both keys are needed. Otherwise offset and limit stay 0 and are reported as 0.
                if(listInfo.opt("start_index") != null && listInfo.opt("row_count") != null){
                    offset = listInfo.getInt("start_index");
                    limit = listInfo.getInt("row_count");
                    
                    if(isUserSorted && (!needSearch)){//then need to add join n it will not make any sense to apply criteria on user table
                    	// Paging runs over distinct user ids, not mapping rows. A user can have
                    	// several rows, so paging the rows could split one user across pages.
                    	SelectQueryImpl usersSQL = new SelectQueryImpl(Table.getTable(ASSOCIATION_TABLES[assocEntityIndex]));
                        usersSQL.addSelectColumn(Column.getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID").distinct());
                        
                        usersSQL.addSortColumn(new SortColumn(ASSOCIATION_TABLES[assocEntityIndex],"USERID",true));
                        
                        usersSQL.addJoin(j1);
                        usersSQL.setCriteria(c);
                        
                        // Asks for limit + 1 ids. With limit 10, eleven ids coming back means
                        // another page exists.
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
                        
                        if(userIds.size() > limit) {
                            flag = true;//theres another page as next page has atleast 1 member
                            userIds.remove(userIds.size()-1);
                        }

                        // Restricts the main query to the ids of this page.
                        c = c.and(new Criteria(Column
                                .getColumn(ASSOCIATION_TABLES[assocEntityIndex], "USERID"),
                                userIds.toArray(new Long[userIds.size()]), 8));
                    }
                    else{
                        //Need an extra row to figure out if next page has atleast 1 member
                        Range range = new Range(offset,limit + 1);
                        sql.setRange(range);
                        logger.log(Level.FINE, " in getUsersForRole: set range successfully ");
                    }
                    
                    
                }
            }
            if(needSearch){
            	sql.setCriteria(c.and(searchCrit));
            }
            else{
            	sql.setCriteria(c);
            }
            
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            List<String> reqFields = getRequiredFields(ipJson, allFields);
            
            Iterator it = null;
            Row r = null;
            
            // Seeded with the first row's USERID so the first row does not flush an empty user. It
            // stays -1 when the table is absent.
            Long userid = -1L;
            if(dObject.containsTable(ASSOCIATION_TABLES[assocEntityIndex])) {
                userid = (Long) dObject.getFirstValue(ASSOCIATION_TABLES[assocEntityIndex], "USERID");
            }
            
            
            String entityname = getEntityName(roleId);            
            
            JSONObject innerJson = new JSONObject();            
            
            // Rows come sorted by USERID, so each user's rows are consecutive. config_details
            // collects across those rows, and the user is written out when USERID changes or the
            // rows run out.
            if(dObject.containsTable(ASSOCIATION_TABLES[assocEntityIndex])) {
            	it = dObject.getRows(ASSOCIATION_TABLES[assocEntityIndex]);
                // The number before the dot in allFields indexes this array.
                String[] tables = {"AaaContactInfo", "AaaUser", "SDUser"};
                while(it.hasNext()){
                	r = (Row)it.next();
                	// USERID changed, so the previous user's collected data is written before
                	// starting the next one.
                	if(userid.longValue() != ((Long)r.get("USERID")).longValue()){
                		DataObject usrDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userid);
                		innerJson.put("id", String.valueOf(userid));
                		for(String key : reqFields){
                			String[] temp = allFields.get(key).split("\\.");
                			int tableIdx = Integer.parseInt(temp[0]);
                			try{
                				// config_details is built from the mapping rows, never read from
                				// the user tables.
                				if(! key.equals("config_details")){
                					innerJson.put(key, usrDO.getFirstValue(tables[tableIdx], temp[1]));
                				}
                			}catch(Exception e){
                				e.printStackTrace();
                			}
                		}
                		// In sorted mode, a user is only emitted with at least one config_details
                		// entry.
                		if(isUserSorted && innerJson.optJSONArray("config_details") != null && innerJson.optJSONArray("config_details").length() > 0){
                			result.append("users",innerJson);
                		}
                		else if(!isUserSorted){
                			result.append("users",innerJson);
                		}
                		
                		innerJson  = new JSONObject();
                		userid = (Long)r.get("USERID");//changing userid to be compared with. The old record for the same has already been extracted
                		 logger.log(Level.FINE, " user Id changed. ");
                	}
                	if(reqFields.contains("config_details")){
            			// Runs once per mapping row, so a user mapped to three entities can get
            			// three entries.
            			JSONObject configJson = getEntityDetails(entityname, "ORG".equals(assocEntity)?null: (Long)r.get(ASSOCIATION_ENTITY_COLUMNS[assocEntityIndex])); 
            			if(configJson.opt("id") != null){//else do nothing
            				innerJson.append("config_details", configJson);
            			}
                	}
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

            

            if(listInfo != null){
                JSONObject listJson = new JSONObject();
                // Echoes the requested limit, not the number of users returned.
                listJson.put("row_count",limit);
                listJson.put("start_index", offset);
                listJson.put("has_more_rows", flag);
                listJson.put("get_total_count", needCount);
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
     * Output has the same length as input. Entries that are not valid longs are left null rather
     * than dropped.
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
}
