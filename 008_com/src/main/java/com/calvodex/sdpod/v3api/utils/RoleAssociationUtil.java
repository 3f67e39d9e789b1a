/*
 * Handles API calls on the link between support-group roles and users. One path deletes the
 * role-to-user mapping rows for a given role and user; another lists support groups not yet mapped
 * to a role by turning the caller's list_info into search criteria for the support_group list API.
 * For users without the SDAdmin role, both paths limit rows to the sites returned for the
 * requesting user. Failures in either path are caught and returned as a response_status object
 * with status_code 4004, not thrown. getQueueID and checkGroupTechMap are separate lookups against
 * cached queue data and a technician's group list.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleAssociationUtil {
	
	private static Logger logger = Logger.getLogger(RoleAssociationUtil.class.getName());
	
	private static RoleAssociationUtil util = null;

    static {
        RoleAssociationUtil.util = null;
        // Created eagerly when the class loads, so getInstance never returns null and needs no
        // locking.
        RoleAssociationUtil.util = new RoleAssociationUtil();
    }
    
    public static RoleAssociationUtil getInstance() throws Exception {
        return RoleAssociationUtil.util;
    }

	/**
	 * Looks up a queue by name and site in the cached queue data; returns null when no row
	 * matches.
	 */
	public Long getQueueID(String queueName, Long siteID) throws Exception {
		
		Long queueID = null;
		
		if (siteID != null && !siteID.equals("") && !siteID.equals("0")) {
			siteID = AdminOperationalUtil.getInstance().getReferedSiteID(siteID,
					4);
		}
		// Site IDs -1 and 0 are both mapped to null, so the SITEID criterion below is then built
		// with a null value rather than a number.
		if (siteID != null && (siteID == -1 || siteID == 0)) {
			siteID = null;
		}
		DataObject queueDO = ServiceDeskUtil.getInstance()
				.getAllQueuesDOFromCache();
		Criteria c1 = new Criteria(new Column("QueueDefinition", "QUEUENAME"),
				queueName, 2, false);
		Criteria c2 = new Criteria(new Column("QueueDefinition", "SITEID"),
				siteID, 0);
		c1 = c1.and(c2);
		// The same lookup runs twice: once to test for a match, once to read the ID.
		if (queueDO.getValue("QueueDefinition", "QUEUEID", c1) != null) {
			queueID = (Long) queueDO.getValue("QueueDefinition", "QUEUEID", c1);
		}
		return queueID;
	}

	/**
	 * True only when queueID is among the group IDs that getGroupsForTechnician returns for
	 * techID.
	 */
	public boolean checkGroupTechMap (Long queueID, Long techID) throws Exception {
		
		ArrayList groupsForTech = ServiceDeskUtil.getInstance().getGroupsForTechnician(techID);
		if(groupsForTech.contains(queueID)){
			return true;
		}
		return false;
	}

	/**
	 * Expects input shaped as {"delete_association": {"userId": ..., "roleId": ...}}; a missing
	 * wrapper or key raises error 4001, which the catch below turns into a failed response instead
	 * of an exception.
	 */
	public APIResult deleteSupportGroupRoleToUserAssociations(APIRequest apiRequest) {

		JSONObject response = new JSONObject();
		
		try {
			
			Long roleId = null;
			Long userId = null;
			
			ArrayList<Long> associationMappingIds = new ArrayList<Long>(); 
			
			JSONObject inputJSON = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON(): new JSONObject();
			if(!inputJSON.has("delete_association")){
				throw new SDPAPIException(4001, "remove_grouproletouser_associations");
			}
			inputJSON = inputJSON.getJSONObject("delete_association");
			if(!inputJSON.has("userId") || !inputJSON.has("roleId")){
				throw new SDPAPIException(4001, "delete_association");
			}
			
			userId = inputJSON.getLong("userId");
			roleId = inputJSON.getLong("roleId");
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("QueueRoleToUserMapping"));
		    query.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "MAPPINGID"));
		    Criteria c1 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"), roleId, 0);
		    c1 = c1.and(new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), userId, 0));
		    // For non-admins, the join to QueueDefinition plus the site filter limit deletion to
		    // mappings whose queue lies in one of the caller's sites.
		    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
		        Join join = new Join("QueueRoleToUserMapping", "QueueDefinition", new String[] { "QUEUEID" }, new String[] { "QUEUEID" }, 1);		            
		        query.addJoin(join);
		        c1 = c1.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), ServiceDeskUtil.getInstance().getSites(apiRequest.userId, null).toArray(), 8));
		    }
		    query.setCriteria(c1);
		    DataObject dataObject = DataAccessUtil.getInstance().get(query);
		    // When nothing matches, the ID list stays empty and the bulk delete below still runs
		    // with an empty array.
		    if(dataObject.containsTable("QueueRoleToUserMapping")){
		    	Iterator it = dataObject.getRows("QueueRoleToUserMapping");
		    	while(it.hasNext()){
		    		Row ddr = (Row) it.next();
		    		associationMappingIds.add((Long) ddr.get("MAPPINGID"));
		    	}
		    }
		    
		    APIRequest apiRequest1 = SDPAPIUtil.invokeBulkDelete("support_group_role_association", associationMappingIds.toArray(new Long[associationMappingIds.size()]), null, null, false, true, false, null);
		    response = apiRequest1.result.getResultJSON(EntityOperation.DELETE);
		}
		catch(Exception e) {
			
			logger.log(Level.INFO, "Exception while deleting role associations : "+e.getMessage());
			e.printStackTrace();
			
			JSONObject jObj = new JSONObject();
			jObj.put("status", "failed");
			jObj.put("status_code", 4004);
			jObj.put("message", e.getMessage());
			// The failure object goes into the same response object, which is still empty unless
			// the bulk delete had already filled it.
			response.put("response_status", jObj);
		}
		
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("remove_grouproletouser_associations", false);
		er.setData(response);
		return new APIResult(er);
	}

	/**
	 * Requires list_info holding either search_fields or search_criteria, not both; either must
	 * name a group_role.id and have at most three entries. Otherwise error 4001 comes back as a
	 * failed response.
	 */
	public APIResult getUnassociatedSupportGroups(APIRequest apiRequest) {

		JSONObject response = new JSONObject();
		ArrayList<Long> associatedSupGrpIds = new ArrayList<Long>(); 
		
		try {
			
			Long roleId = null;
			Long userId = null;
			
			JSONObject inputJSON = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON(): new JSONObject();
			JSONObject list_info = null;
			JSONObject search_fields = new JSONObject();
			JSONArray search_criteria = new JSONArray();
			JSONArray modifiedSearchCrit = new JSONArray();
			
			if(!inputJSON.has("list_info")){
				throw new SDPAPIException(4001, "get_unassociated_supportgroups");
			}
			list_info = inputJSON.getJSONObject("list_info");
			
			if(list_info.has("search_fields")) {
				search_fields = list_info.getJSONObject("search_fields");
				if(!search_fields.has("group_role.id") || search_fields.length() > 3) {
					throw new SDPAPIException(4001, "get_unassociated_supportgroups");
				}
			}
			else if(list_info.has("search_criteria")) {
				// A single criterion object is wrapped in an array so both input forms go through
				// the same validation.
				if(list_info.get("search_criteria") instanceof JSONArray) {
					search_criteria = list_info.getJSONArray("search_criteria");
				}
				else if(list_info.get("search_criteria") instanceof JSONObject) {
					search_criteria.put(list_info.get("search_criteria"));
				}
				
				// roleId comes back null when there is no group_role.id entry or when any entry
				// has an unsupported field.
				roleId = validateAndModifySearchCriteria(search_criteria, modifiedSearchCrit);
				if(roleId == null || (roleId != null && search_criteria.length() > 3)) {
					throw new SDPAPIException(4001, "get_unassociated_supportgroups");
				}
			}
			
			if(list_info.has("search_fields") && list_info.has("search_criteria")) {
				throw new SDPAPIException(4001, "get_unassociated_supportgroups");
			}
			
			// If list_info has neither key, roleId stays null here and the mapping lookup below
			// runs with a null role.
			if(search_fields.has("group_role.id") && roleId == null) {
				roleId = search_fields.optLong("group_role.id");
			}
			
			// Collects every queue already mapped to this role, for any user; these groups are
			// excluded from the list.
			Criteria c1 = new Criteria(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"), roleId, 0);
			DataObject dataObject = DataAccessUtil.getInstance().get("QueueRoleToUserMapping",c1);
		    
			if(dataObject.containsTable("QueueRoleToUserMapping")){
		    	Iterator it = dataObject.getRows("QueueRoleToUserMapping");
		    	while(it.hasNext()){
		    		Row ddr = (Row) it.next();
		    		associatedSupGrpIds.add((Long) ddr.get("QUEUEID"));
		    	}
		    }
			
			JSONObject crit = new JSONObject();
			crit.put("field", "id");
			crit.put("values", associatedSupGrpIds);
			crit.put("condition", "not in");
			// The "and" operator is added only when earlier criteria exist, so a first criterion
			// carries no logical operator.
			if(modifiedSearchCrit.length() >0) {
				crit.put("logical_operator", "and");
			}
			modifiedSearchCrit.put(crit);
			
			// Also drops groups marked deleted.
			crit = new JSONObject();
			crit.put("field", "deleted");
			crit.put("value", false);
			crit.put("condition", "is");
			crit.put("logical_operator", "and");
			modifiedSearchCrit.put(crit);
			
			// list_info holds a reference to modifiedSearchCrit, so the site, technician and name
			// criteria appended later still reach the list call.
			list_info.put("search_criteria", modifiedSearchCrit);
			
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				crit = new JSONObject();
				crit.put("field", "site.id");
				crit.put("values", ServiceDeskUtil.getInstance().getSites(apiRequest.userId, null));
				crit.put("condition", "in");
				crit.put("logical_operator", "and");
				modifiedSearchCrit.put(crit);
			}
			
			// Translates the search_fields form into criteria: user.id becomes technicians.id
			// equality and name becomes a like match.
			if(search_fields.length() > 0) {
				if(search_fields.has("user.id")) {
					crit = new JSONObject();
					userId = search_fields.optLong("user.id");
					crit.put("field", "technicians.id");
					crit.put("value", userId);
					crit.put("condition", "is");
					crit.put("logical_operator", "and");
					modifiedSearchCrit.put(crit);
				}
				if(search_fields.has("name") && search_fields.get("name")!=null) {
					crit = new JSONObject();
					crit.put("field", "name");
					crit.put("value", search_fields.get("name").toString());
					crit.put("condition", "like");
					crit.put("logical_operator", "and");
					modifiedSearchCrit.put(crit);
				}
				// Removed so that the list API sees only the rebuilt search_criteria.
				list_info.remove("search_fields");
			}
			
			APIResult result = SDPAPIUtil.invokeListAPICall("support_group", list_info, null, null, true, false).result;
			
			// Puts the caller's own filter form back into the returned list_info in place of the
			// rebuilt criteria.
			JSONObject resp_listinfo = result.getResultJSON(EntityOperation.GET).getJSONObject("list_info");
			if(search_fields.length() > 0) {
				resp_listinfo.put("search_fields", search_fields);
				resp_listinfo.remove("search_criteria");
			}
			else {
				resp_listinfo.put("search_criteria", search_criteria);
			}
			return result;
		}
		catch (Exception e) {
			
			logger.log(Level.INFO, "Exception while getting support groups for updating associations: "+e.getMessage());
			e.printStackTrace();
			
			JSONObject jObj = new JSONObject();
			jObj.put("status", "failed");
			jObj.put("status_code", 4004);
			jObj.put("message", e.getMessage());
			response.put("response_status", jObj);
			
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_supportgroups", false);
			er.setData(response);
			return new APIResult(er);
		}
	}

	/**
	 * Walks the criteria, returns the group_role.id value and copies name and user entries into
	 * modifiedSearchCrit under renamed fields. For example,
	 * [{field:group_role.id,value:5},{field:user.id,...}] returns 5 and leaves one technicians.id
	 * entry in modifiedSearchCrit.
	 */
	public Long validateAndModifySearchCriteria(JSONArray searchCriteria,
			JSONArray modifiedSearchCrit) {

		Long roleId = null;
		
		for(int i=0; i<searchCriteria.length(); i++) {
			
			JSONObject searchJSON = searchCriteria.getJSONObject(i);
			if("group_role.id".equals(searchJSON.getString("field"))) {
				roleId = searchJSON.getLong("value");
			}
			else if("support_group.name".equals(searchJSON.getString("field"))) {
				// for name filter
				modifiedSearchCrit.put(searchJSON);
				// The entry was added before this rename; it is the same object, so the renamed
				// field shows in modifiedSearchCrit.
				searchJSON.put("field", "name");
				// A child criterion matches the same values against site.name with "or", so a
				// group matches on its own name or its site's name.
				JSONArray childCrit = new JSONArray();
				JSONObject childCritJSON = new JSONObject();
				childCritJSON.put("field", "site.name");
				childCritJSON.put("values", searchJSON.getJSONArray("values"));
				childCritJSON.put("condition", "like");
				childCritJSON.put("logical_operator","or");
				childCrit.put(childCritJSON);
				searchJSON.put("children", childCrit);
			}
			else if("user.id".equals(searchJSON.getString("field"))) {
				modifiedSearchCrit.put(searchJSON);
				searchJSON.put("field", "technicians.id");
			}
			else {
				// Any other field rejects the whole criteria list, and the caller treats null as
				// invalid input.
				return null;
			}
		}
		return roleId;
	}
}
