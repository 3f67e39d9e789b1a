package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleUtils {
    private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
    /**
     * Organization, region, department, site, queue
     */
    private static final String[] ASSOCIATION_TABLES = {"OrganizationRoleToUserMapping","RegionRoleToUserMapping","DeptRoleToUserMapping","SiteRoleToUserMapping","QueueRoleToUserMapping"};
    /**
     * Parallel to ASSOCIATION_TABLES; both arrays must keep the same order.
     */
    private static final String[] ASSOCIATED_ENTITY = {"ORG","REGION","DEPARTMENT","SITE", "GROUP"};

    private SDResourceBundle bnd;
    
    public JSONObject deleteAssociation(JSONObject ipJson) {
        JSONObject result = new JSONObject();
        logger.log(Level.FINE," in deleteAssociation ");
        try {
            // Only the first orgroles entry and its first user_details entry are handled.
            ipJson = ipJson.getJSONArray("orgroles").getJSONObject(0);
            Long roleId = ipJson.getLong("role_id");
            String associatedEntity = getEntityName(roleId);
            int assocEntityIndex = 0;
            // The index found here selects the table in ASSOCIATION_TABLES. It stays 0 when no
            // scanned entry matches.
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

	    ResourcesUtil.getInstance().delete(userCrit.and(roleCrit));
	    
	    ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Deleted all Orgrole associations for:"+getRoleNameFromId(roleId)+" ["+ServiceDeskUtil.getInstance().getUserName(userId)+"]", "", 2, 3);
	    
	    // Drops the cached role DataObject so later lookups such as isDefaultSiteNotConfigured see
	    // the deleted mapping.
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
	    // A limit of zero or less adds no paging clause and returns every matching row.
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
		    String siteText = sText.split(",")[1].trim();
		    if (!siteText.isEmpty()) {
			Long[] siteIds = getMatchingSiteIds(siteText);
			// The -1 keeps the IN list non-empty when no site matches.
			idText = "and dd.siteid in (-1, ";
			if (siteIds.length > 0) {
			    for (Long l: siteIds) {
				idText = idText + String.valueOf(l) + ",";
			    }
			    // Repeating the first id closes the trailing comma. With ids 4 and 7 this builds
			    // "in (-1, 4,7,4)".
			    idText = idText + String.valueOf(siteIds[0]);
			}
			idText = idText+")";
		    }
		    searchText = " and dd.deptname like ? "+idText;
		} else if (eType.equalsIgnoreCase("REGION")) {
		    searchText = " and rd.regionname like ?";
		}
	    }
	    if (eType.equalsIgnoreCase("SITE")) {
		String limAndOff = " limit ? offset ?";
		String dbServer = ConnectionUtil.getActiveDBServer();
		if("mssql".equals(dbServer)) {
		    // On mssql, paging uses row_number in a CTE in place of LIMIT/OFFSET. The bound order
		    // is lower then upper, matching constructAndRunQuery.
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
		if (sText != null) {
		    // Only the department part of "department , site" is bound to the LIKE parameter; the
		    // site part was already turned into the id list.
		    sText = sText.split(",")[0].trim();
		}
		constructAndRunQuery(pstmt, roleId, limit, offset, result, needLimit, "DEPARTMENT", dbServer, sText);
	    }
	    // Writes into the list_info that constructAndRunQuery created. The total ignores the
	    // search text and paging.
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

    private void constructAndRunQuery(PreparedStatement pstmt, Long roleId, int limit, int offset, JSONObject result, boolean needLimit, String eType, String dbServer, String sText) {
	ResultSet rs = null;
	try {
	    // Parameter 1 is always the role id. The search pattern takes position 2 only when sText
	    // is present, which shifts the paging parameters by one.
	    pstmt.setLong(1,roleId);
	    Integer sTextIncluded = 0;
	    if (sText != null) {
		sTextIncluded = 1;
		pstmt.setString(2, "%"+sText+"%");
	    }
	    if(needLimit){
		if("mssql".equals(dbServer)){
		    pstmt.setInt(2+sTextIncluded,offset);
		    // Fetches one row past the page so has_more_rows can be set. Both bounds are
		    // row_number values: offset 20, limit 10 gives rownum 21 to 31, which is 11 rows.
		    pstmt.setInt(3+sTextIncluded,offset+limit+1);
		}
		else {
		    // The LIMIT is one more than asked for (limit 10 becomes 11); the extra row only
		    // signals that more rows exist.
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
		    // Id -1 stands for the "no site" entry, which maps to a SiteRoleToUserMapping row
		    // whose SITEID is null.
		    innerJson.put("id", -1l);
		    innerJson.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
		    result.append("entities",innerJson);
		    count++;
		}
	    }
	    while(rs.next()) {
		count++;
		// The extra row beyond limit is never added to entities; it only sets the flag. The count
		// also includes the "no site" entry added above.
		if(rs.isLast() && limit!=-1 && count>limit){
		    flag = 1;
		    continue ;
		}
		JSONObject innerJson = new JSONObject();
		innerJson.put("id",rs.getLong(1));
		innerJson.put("name",rs.getString(2));
		if (eType.equalsIgnoreCase("DEPARTMENT")) {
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
		// rs is still null if the query never ran; the resulting exception is caught and printed
		// here.
		rs.close(); 
	    } catch (Exception ie) {
		ie.printStackTrace();
	    }
	}
    }
    
    /**
     * Returns true unless the cached role DataObject holds a row for this role with a null SITEID.
     * It also returns true when the table is absent from that DataObject.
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
    
}
