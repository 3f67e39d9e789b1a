/*
 * Handles the backup approver configuration entity for the API, adding checks on top of the
 * default entity handler. isAuthorized first defers to the parent check. It then blocks deletion
 * of a configuration whose start time has passed, and limits single-record reads by non
 * organization admins to records that pass the list scoping. For organization admins who add or
 * update, it clears the thread-local helpdesk and user. applyScopeInQuery is shared by the
 * single-record check and by applyScopingRulesForSelectQuery, so both paths apply the same
 * restrictions. The handler also maps two named filters onto the "to" time field, defaults list
 * sorting to id, and narrows the "user" lookup to approvers.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupApproverHandler extends DefaultEntityHandler {

	public BackupApproverHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// When the parent check fails, no further checks run and the request is refused.
		Boolean isAuthorized = super.isAuthorized(info,definedRoles,eob,apiRequest);
		if(!isAuthorized) {
			return false;
		}
		//Check for view, edit and delete permissions
		Long configId = apiRequest.entityId;
		EntityOperation operation = apiRequest.operation;
        // Deletion is allowed only while the "from" value (epoch milliseconds) is still in the
        // future. For example, from = 1000 with now = 2000 throws SDPAPIException 4001 on "id"
        // rather than returning false. The bean must carry a "from" object holding a long "value",
        // or getJSONObject throws.
        if (EntityOperation.DELETE == operation) {
            // Disallow delete if from time is lesser than current time
        	Long fromTime = eob.getJSONObject("from").getLong("value");
        	Long currentTime = System.currentTimeMillis();
        	if(fromTime > currentTime) {
        		return true;
        	} else {
        		throw new SDPAPIException(4001,"id");
        	}
        } else if(EntityOperation.GET == operation && apiRequest.entityId != null && !MDHSettings.getInstance().isOrganizationAdmin()) {
            return allowedToViewBackupApprovalConfig(apiRequest.entityId);
        } else if((EntityOperation.ADD == operation || EntityOperation.UPDATE == operation) && MDHSettings.getInstance().isOrganizationAdmin()){
			//this is required to handle mdh scenario
			MDHThreadLocal.setHelpdeskId(null);
			MDHThreadLocal.setUserId(null);
			MDHThreadLocal.setUserSkipValidation(true);
		}
		// Every other case passes once the parent check has passed, including ADD or UPDATE by non
		// organization admins.
		return true;
	}
	
	/**
	 * Queries BackupApproverDetails for the given config id under the same scope as lists, and
	 * reports whether any row survives. An id that does not exist or falls outside the caller's
	 * scope gives an empty result, so isAuthorized refuses the GET.
	 */
	private boolean allowedToViewBackupApprovalConfig(Long entityId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("BackupApproverDetails"));
        sql.setCriteria(new Criteria(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"), entityId, 0));
        applyScopeInQuery(sql);
        sql.addSelectColumn(Column.getColumn("BackupApproverDetails", "BACKUP_CONFIG_ID"));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return !dob.isEmpty();
	}
	
	/**
	 * List queries get the same scope as single-record reads, so a record missing from a list
	 * cannot be fetched by id.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		applyScopeInQuery(query);
	}
	
	/**
	 * Organization admins get no change. For everyone else, SDUser is joined twice under the
	 * aliases SDUSER_user and SDUSER_backup_approver, one for the configured user and one for the
	 * backup approver. A site criterion is added only when sites are enabled and the caller is a
	 * site admin or has restricted access; otherwise only the joins are added.
	 */
	private void applyScopeInQuery(SelectQuery query)throws Exception {
	    // Need to add scope query if the user is not org admin
	    if(!MDHSettings.getInstance().isOrganizationAdmin()) {
			// For user_id
	        Join userAAAUser = new Join("BackupApproverDetails", "SDUser", new String [] {"USER_ID"}, new String [] { "USERID" }, "BackupApproverDetails", "SDUSER_user", 2);	       
	        query.addJoin(userAAAUser);
	        Join backupUserAAAUser = new Join("BackupApproverDetails", "SDUser", new String [] {"BACKUP_APPROVERID"}, new String [] { "USERID" }, "BackupApproverDetails", "SDUSER_backup_approver", 2);
	        query.addJoin(backupUserAAAUser);
	    	
	        Criteria restrictionCriteria = null;
	        if(ServiceDeskUtil.getInstance().isSiteEnabled() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess())) {
//	        	  For user_id
	                Join userDept = new Join("PortalUsers", "UserDepartment", new String [] {"USERID"}, new String [] { "USERID" }, "SDUSER_user", "USERDEPARTMENT_user", 1);
	                query.addJoin(userDept);
	                String[] userDeptId = {"DEPTID"};
	                Join userDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_user", "DEPARTMENTDEFINITION_user", 1);
	                query.addJoin(userDepDef);
	                

//	            For backup_approver_id
                Join backupUserDept = new Join("PortalUsers", "UserDepartment", new String [] {"USERID"}, new String [] { "USERID" }, "SDUSER_backup_approver", "USERDEPARTMENT_backup_approver", 1);
                query.addJoin(backupUserDept);
                Join backupUserDepDef = new Join("UserDepartment", "DepartmentDefinition", userDeptId, userDeptId, "USERDEPARTMENT_backup_approver", "DEPARTMENTDEFINITION_backup_approver", 1);
                query.addJoin(backupUserDepDef);
                
	            // The two site criteria are combined with and. A configuration therefore stays
	            // visible only if both the user and the backup approver belong to departments
	            // whose site is mapped to the logged-in user.
	            Vector<Long> siteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());
	            Criteria userSiteCri = new Criteria(Column.getColumn("DEPARTMENTDEFINITION_user", "SITEID"), siteIds.toArray(), 8);
	            Criteria backupUserSiteCri = new Criteria(Column.getColumn("DEPARTMENTDEFINITION_backup_approver", "SITEID"), siteIds.toArray(), 8);
                restrictionCriteria = userSiteCri.and(backupUserSiteCri);
            }    
	        if(restrictionCriteria != null) {
	            // The site restriction is ANDed onto any existing criteria, such as the id
	            // criterion from allowedToViewBackupApprovalConfig, so earlier filters are kept
	            // rather than replaced.
	            Criteria existingCriteria = query.getCriteria();
	            query.setCriteria(existingCriteria != null ? existingCriteria.and(restrictionCriteria) : restrictionCriteria);
	        }
        }
	}
	
	/**
	 * Maps the named filters "expired_list" and "ongoing_list" to a criteria object comparing the
	 * "to" field with the current time. Expired uses "lt" and ongoing uses "gte", so a
	 * configuration ending exactly now counts as ongoing. Any other name, a missing name or a null
	 * filter gives null, as does an exception while building the JSON, which is only printed.
	 */
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) {
	   
        if(filterBy != null && filterBy.has("name")) {
            if("expired_list".equals(filterBy.opt("name"))) {
                try {
                    JSONObject criteriaObj = new JSONObject();
                    criteriaObj.put("field", "to");
                    criteriaObj.put("condition", "lt");
                    criteriaObj.put("value", System.currentTimeMillis());
                    return criteriaObj;
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            else if("ongoing_list".equals(filterBy.opt("name"))) {
                try {
                    JSONObject criteriaObj = new JSONObject();
                    criteriaObj.put("field", "to");
                    criteriaObj.put("condition", "gte");
                    criteriaObj.put("value", System.currentTimeMillis());
                    return criteriaObj;
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
	    return null;
	}
	
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		String sortField = input.getSortField();
		JSONArray sortFields = input.getSortFields();
		try {
			if(sortField == null && (sortFields==null || sortFields.length()==0)) {
				input.setSortField("id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.handleSortField(input, query);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Applies to the "user" field when the caller is not an organization admin or MDH is not
		// set up. Allowed values are limited to SDUser ids in BackupApproverUtil's approvers list,
		// ANDed with any base criteria. A null list adds no restriction from this step.
		if((!MDHSettings.getInstance().isOrganizationAdmin() || !MDHSettings.getInstance().isMDHSetup()) && "user".equals(referringField.getName())) {
		    ArrayList approversList = BackupApproverUtil.getInstance().getAllApproversList();
		    if(approversList != null) {
	            Criteria crit  = new Criteria(Column.getColumn("SDUser", "USERID"), approversList.toArray(), 8);
	            if(baseCrit == null) {
	                baseCrit = crit;
	            }
	            else {
	                baseCrit = baseCrit.and(crit);
	            }
		    }
			// Because the outer condition requires a non admin when MDH is set up, this branch
			// runs only for non organization admins under MDH with no referring entity JSON. It
			// further limits users to the ACTIVE PortalUsers subquery, narrowed by
			// updateHelpdeskCriteria and used through a DerivedColumn.
			if(MDHSettings.getInstance().isMDHSetup() && referEntJSON == null) {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PortalUsers"));
				sq.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
				sq.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
				//Update Helpdesk Criteria
				MDHSettings.getInstance().updateHelpdeskCriteria(sq);
				Column dc = new DerivedColumn("USERID",sq);
				if(baseCrit == null){
					baseCrit  = new Criteria(Column.getColumn("SDUser", "USERID"), dc, 8);
				} else {
					baseCrit = baseCrit.and(new Criteria(Column.getColumn("SDUser", "USERID"), dc, 8));
				}
			}
        }
        return baseCrit;
	}
	
}
