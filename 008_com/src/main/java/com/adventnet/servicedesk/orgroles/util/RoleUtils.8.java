package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleUtils {
	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
	private Long deptHeadRoleId = null;
	/**
	 * These four arrays are parallel: index i names the mapping table, its entity column, the
	 * associated-entity code and the JSON key for one entity type. Keep them in the same order
	 * when adding or moving entries. ORG sits at index 0 with a blank column because org-level
	 * mappings are not tied to a specific entity.
	 */
	private static final String[] ASSOCIATION_TABLES = new String[] { "OrganizationRoleToUserMapping",
			"RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping", "QueueRoleToUserMapping" };
	private static final String[] ASSOCIATION_ENTITY_COLUMNS = new String[] { " ", "REGIONID", "DEPTID", "SITEID",
			"QUEUEID" };
	private static final String[] ASSOCIATED_ENTITY = { "ORG", "REGION", "DEPARTMENT", "SITE", "GROUP" };
	public static final String[] ENTITIES = { "org", "region", "department","site", "support_group" };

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
				// Contact rows without a linked AaaUserContactInfo row are skipped. A user with
				// several matching contact rows appears once per row.
				Row r = dobj.getRow("AaaUserContactInfo", rr, j);
				if (r != null) {
					Long id = (Long) r.get("USER_ID");
					userIds.add(id);
				}
			}
		}
		return userIds.toArray(new Long[userIds.size()]);
	}

	public Long[] getUsersAssociatedToEntity(Long roleId, Long[] sList, String assocEntity)
			throws Exception {
		logger.log(Level.FINE, " in getUsersAssociatedToEntity ");
		List<Long> userIds = new ArrayList<>();
		DataObject roleDO = getRoleDOFromCache();
		int assocTableIndex = 0;
		// If assocEntity matches no code, the index stays at 0 and the ORG mapping table is
		// searched.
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

	public Long getDeptIdFromCiid(Long ciid) {
		logger.log(Level.FINE, " in getDeptIdFromCiid ");
		try {
			DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
			Criteria c = new Criteria(Column.getColumn("PortalDepartments", "CIID"), ciid, QueryConstants.EQUAL);
			Row r = deptDO.getRow("PortalDepartments", c);
			// When no department has this CIID, r is null. The resulting exception, like any other
			// failure, is caught and null is returned.
			return (Long) r.get("DEPTID");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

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

	public Map<String, Long> getAllRolesMap() {
		Map<String, Long> res = new HashMap<>();
		DataObject dobj = getRoleDOFromCache();
		try {
			if (dobj.containsTable("OrgRoles")) {
				Iterator it = dobj.getRows("OrgRoles");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					// If two roles share a display name, the later row overwrites the earlier one.
					res.put((String) r.get("ORGROLENAME"), (Long) r.get("ORGROLEID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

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
				// These entries are added after the loop, so ids 1 and 2 always resolve to these
				// placeholder names, even if OrgRoles rows with those ids exist.
				rolesMap.put(1L, "$DEPT_HEAD$");
				rolesMap.put(2L, "$REPORTING_TO$");
				java.util.ArrayList tableNames = new java.util.ArrayList();
				tableNames.add("OrgRoles");
				tableNames.add("RoleDefinition");
				// The map is built from OrgRoles and RoleDefinition, and those two tables are
				// registered with the cache entry.
				CacheUtil.addToCache("ORG_ROLES_ID_NAME_MAP", rolesMap, tableNames);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return rolesMap;
	}

	public void deleteDeptRoles(Long deptId) {
		try {
			JSONObject inputData = new JSONObject();
            inputData.put("role_associations", new JSONArray());
			// Roles are removed by sending an empty role_associations list through an update, not
			// by deleting mapping rows directly.
			updateAdminEntity("department", deptId, inputData);
			logger.log(Level.INFO, "Dept association deleted");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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

	public void deleteUserRoles(Long[] userIds) {
		try {
			// Each delete runs separately and without a shared transaction here. If one fails, the
			// remaining deletes are skipped, the earlier ones stay, and the exception is only
			// printed.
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

	public JSONObject getOrgRoleDetails(Long orgRoleId) throws Exception {
		DataObject dataObject = getRoleDOFromCache();
		Criteria roleCrit = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleId, QueryConstants.EQUAL);
		Row orgRoleRow = dataObject.getRow("OrgRoles", roleCrit);	
		roleCrit = new Criteria(Column.getColumn("RoleDefinition", "ROLEID"), orgRoleId, QueryConstants.EQUAL);
		Row roleDefinitionRow = dataObject.getRow("RoleDefinition", roleCrit);
		// OrgRoles.ORGROLEID and RoleDefinition.ROLEID share the same id. A role missing from
		// either table causes a plain Exception, which callers such as getAssociationDetails pass
		// on.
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

	public Boolean isUserInOrgRoles(Long userId, Long orgRoleId)
			throws Exception {
		// Passing no entity id checks the user against the role across all entities.
		JSONArray assocDetails = getAssociationDetails(null, orgRoleId, userId);
		if (assocDetails != null && assocDetails.length() > 0) {
			return true;
		}
		return false;
	}

	public Long getAssignedUserForRole(Long entityId, Long orgRoleId)
			throws Exception {
		if (entityId == null || orgRoleId == null) {
			return null;
		}
		JSONArray assocDetails = getAssociationDetails(entityId, orgRoleId, null);
		Long userId = null;
		if (assocDetails != null && assocDetails.length() > 0) {
			// Only the first matching mapping is used. If more than one user holds the role for
			// the entity, the choice depends on row order.
			userId = assocDetails.getJSONObject(0).getJSONObject("user").getLong("id");
		}
		return userId;
	}

	public Long getMappingID(Long orgRoleID, Long entityID, Long userID)
			throws Exception {
		// A missing entity id is allowed only for ORG roles, whose mappings carry no entity
		// column.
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

	public JSONArray getAssociationDetails(Long entityID, Long orgRoleId, Long userID) throws Exception {
		JSONArray assocDetails = new JSONArray();
		JSONObject orgRoleJSON = getOrgRoleDetails(orgRoleId);
		String entityType = orgRoleJSON.getString("associated_entity");
		int assocTableIndex = 0;
		// If no code matches, the index stays at 0 and the ORG mapping table is used.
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
		// The entity filter is skipped for ORG roles or when no entityID is given, so every
		// mapping of the role (optionally limited to one user) is returned.
		if (!"ORG".equals(entityType) && entityID != null) {
			if("SITE".equals(entityType)){
				// A site id of -1 stands for "no site" and matches mapping rows whose SITEID is
				// null. The output loop below maps a null SITEID back to -1.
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
				// Support-group roles are returned under "group_role"; all other entity types use
				// "org_role".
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

	public JSONObject searchOrgRoles(String sText, Long limit,
			Boolean includeDefaultRole) {
		JSONObject result = new JSONObject();
		// A null or negative limit becomes 100. A limit of 0 returns no RoleDefinition matches.
		// The dept-head entry added above is not counted against the limit.
		if (limit == null || limit < 0) {
			limit = 100L;
		}
		try {
			Long counter = 0L;
			JSONArray innerArr = new JSONArray();
			if (includeDefaultRole) {
				// This matches whenever the search text is a substring of the placeholder name.
				// For example, "head" and "" both match. sText must not be null here; otherwise
				// the outer catch returns an empty object.
				if ("$dept_head$".contains(sText.toLowerCase())) {
					try {
						// The lookup result is kept per instance. It is stored only when a row is
						// found, so a miss queries the database again on the next call.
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

        // An empty exclusion list would produce an empty NOT IN, so the filter is added only when
        // there are ids to exclude. Both lists must be non-null.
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
        // User ids are read from the AaaLogin rows. A user holding several of the given roles may
        // be counted once per matching row.
        if (adminRoleUsersDO.containsTable("AaaLogin")) {
            Iterator it = adminRoleUsersDO.getRows("AaaLogin");
            while (it.hasNext()) {
                Row useridRow = (Row) it.next();
                userIDforRole.add((Long)useridRow.get("USER_ID"));
            }
        }
        
		return userIDforRole;
	}

}
