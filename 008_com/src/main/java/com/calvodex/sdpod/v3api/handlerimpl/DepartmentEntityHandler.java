/*
 * Serves department records through the v3 API on top of the generic partial-data handler,
 * overriding its hooks for authorization, site scoping, list filters and allowed-values lookups.
 * Read paths build query criteria that hide or show deleted departments and narrow results to the
 * sites the caller may see. A custom pending_associations operation reports whether deleted
 * departments are still referenced by user criteria or still own assets. On update it moves those
 * assets to another department or asset state, one department per transaction. Non-API exceptions
 * raised while handling an operation are rethrown as an SDPAPIException.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentEntityHandler extends PartialDataHandler
{
	public DepartmentEntityHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The parent's verdict comes first; a denial there is returned unchanged, and SDAdmin
		// users skip the extra department check.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);

		if (isAuthorized && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			//For non-admins, check if the user is allowed to view the requested department
			if(eob != null) {
				EntityOperation oper = info.originalEntityOperation;
				// When a non-admin asks for one department by id, the answer comes solely from the
				// department visibility check; list GETs and other operations keep the parent's
				// result.
				if(oper == EntityOperation.GET && eob.getId() != null) { //checking id != null to make sure it's a single department GET
					return SDPAPIUtil.isUserAllowedToViewDepartment(apiRequest.userId, eob.getId());
				}
			}
		}
		return isAuthorized;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		// A null site criteria leaves the query untouched; otherwise it is ANDed onto whatever
		// criteria the query already carries, so existing filters keep applying.
		Criteria siteCriteria = SDPAPIUtil.getSiteCriteria("DepartmentDefinition", "SITEID");

		if (siteCriteria != null) {
			Criteria origCriteria = query.getCriteria();
			
			if (origCriteria != null) {
				origCriteria	= origCriteria.and(siteCriteria);
			}
			else {
				origCriteria	= siteCriteria;
			}
			query.setCriteria(origCriteria);
		}

	}
	
	@Override
	protected String[] getFieldsForAllowedValues()
	{
		// Allowed-values responses carry id, name and the entity's inactive field when one exists,
		// and site in its place when it doesn't.
		Field deletedField = APIFrameworkUtil.getInactiveField(entity);	
		
		if(deletedField != null) {
			return new String[] {"id","name",deletedField.getName()};
		}
		return new String [] {"id","name","site"};//return site since deleted is not available
	}

	/** 
	 * Department entity has custom filters; lists are restricted by the deleted flag
	 */
	@Override
	protected Criteria getFilterCriteria (SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		// Whatever the parent builds from the request is kept, and the deleted-flag condition
		// below is ANDed to it, so every department list is limited by ISDELETED one way or the
		// other.
		Criteria cri = super.getFilterCriteria(sq, input, navigationInfo);
		
		Criteria newCri = null;
		if(input != null && "pending_asset_associations".equals(input.getFilterName())) {
			//deleted departments that still own assets
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
			// The subquery yields the distinct department ids referenced by resource owners,
			// narrowed by the helpdesk criteria; if applying that criteria throws, the stack trace
			// is printed and the subquery runs without it.
			subQuery.addSelectColumn(Column.getColumn("ResourceOwner", "DEPTID").distinct());	
			try {
				MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
			}catch(Exception e) {
				e.printStackTrace();
			}
			Column derColumn = new DerivedColumn("DEPTID", subQuery); 
			newCri = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true, 0);
			newCri = newCri.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), derColumn, 8));
		}
		else {
			// Without that filter the flag follows the request: a plain list gives ISDELETED
			// false, so only active departments, while a search on is_deleted true lists deleted
			// ones.
			Boolean isDeletedGet = isDeletedDeptListView(input);
			newCri = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), isDeletedGet, 0);
		}

		if (cri != null) {
			cri	= cri.and(newCri);
		}
		else { 
			cri	= newCri;
		}
		return cri;
	}
	
	//for /allowedValues
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Allowed values never offer deleted departments.
		Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0);
		// Site admins and users with restricted access only get departments in sites mapped to
		// them.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());
			siteIDs.remove(null); //remove empty site resources
			Criteria cri1 = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIDs.toArray() ,8);
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				//also include departments without a site
				cri1 = cri1.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null ,0));
			}
			cri = cri.and(cri1);
		}
		// The department conditions are ANDed onto any criteria the caller passed in; with none,
		// they stand alone.
		if(toReturn == null) {
			toReturn = cri;
		}
		else {
			toReturn = toReturn.and(cri);
		}
		return toReturn;
	}
	
	/**
	 * Returns true only when the list request explicitly searches for is_deleted true; absent or
	 * other input gives false. search_fields is checked first, and search_criteria is read only
	 * when search_fields is absent.
	 */
	public Boolean isDeletedDeptListView(ListInfo input) {
		Boolean toReturn = false;
		
		if (input != null) {	
			JSONObject jObj = input.getListInfo();
				
			if (jObj != null && jObj.has("search_fields")) {
				JSONObject searchJSON = jObj.getJSONObject("search_fields");
				if (searchJSON != null) {
					if (searchJSON.has("is_deleted") && searchJSON.getBoolean("is_deleted")) {
						toReturn = true;
					}
				}
			}
			else if(jObj != null && jObj.has("search_criteria")) {
				JSONObject searchJSON = jObj.optJSONObject("search_criteria");
				if(searchJSON != null) {
					// For example a search_criteria object with field is_deleted and value true
					// yields true; the value is compared against the string true.
					if (searchJSON.has("field") && "is_deleted".equals(searchJSON.getString("field")) && searchJSON.has("value") && "true".equals(searchJSON.getString("value"))) {
						toReturn = true;
					}
				}
				else {
					// When search_criteria is an array, any one matching entry is enough to return
					// true.
					JSONArray searchJSONArray = jObj.optJSONArray("search_criteria");
					for(int i=0; i<searchJSONArray.length();i++) {
						JSONObject temp = searchJSONArray.getJSONObject(i); 
						if (temp != null && temp.has("field") && "is_deleted".equals(temp.getString("field")) && temp.has("value") && "true".equals(temp.getString("value"))) {
							toReturn = true;
						}
					}
				}
			}
		}
		return toReturn;
	}

	@Override
	public APIResult handleOperation (APIRequest apiRequest) throws Exception {
        String operationName	    = apiRequest.convenienceOperationName;
        EntityOperation operation 	= apiRequest.operation;

		try {
			// Only the pending_associations convenience operation is handled here; everything else
			// goes to the parent handler.
			if ("pending_associations".equals(operationName)) {
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);//gives out {operationName : data(JSONObject)}
				if (operation == EntityOperation.GET) {
					JSONObject response = new JSONObject();
					Boolean isAssetsAssociated = true;
					Boolean isUsedInPortalCri = true;

					//subquery of deleted departments
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
					subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
					subQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true, 0));
					// The subquery of deleted department ids is shared by both existence checks
					// below.
					Column derColumn = new DerivedColumn("DEPTID", subQuery);

					//check if deleted depts are used in user criteria
					SelectQuery query = new SelectQueryImpl(Table.getTable("UserCriteriaDepartmentValues"));
					query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "ID"));
					query.setCriteria(new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "VALUEID"), derColumn, 8));
					// Only whether any row exists matters, so the read is bounded to one row.
					query.setRange(new Range(0,1));
					DataObject userDO = ResourcesUtil.getInstance().get(query);
					//check if deleted depts still own assets
					query = new SelectQueryImpl(Table.getTable("ResourceOwner"));
					query.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
					query.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), derColumn, 8));
					query.setRange(new Range(0,1));
					DataObject assetDO = ResourcesUtil.getInstance().get(query);
					// A null result, an empty one, or one lacking the table counts as no
					// reference, so both flags start true and are cleared here.
					if (userDO == null || userDO.isEmpty() || !userDO.containsTable("UserCriteriaDepartmentValues")) {
						isUsedInPortalCri = false;
					}
					if (assetDO == null || assetDO.isEmpty() || !assetDO.containsTable("ResourceOwner")) {
						isAssetsAssociated = false;
					}
					response.put("associated_assets", isAssetsAssociated);
					response.put("user_criteria", isUsedInPortalCri);
					er.setData(response);//gives {pending_associations:{associated_assets:true, user_criteria:true}}
				}
				else if(operation == EntityOperation.UPDATE) {
					JSONObject inputJSON = apiRequest.inputData.getInputJSON();
					EntityMessages em = new EntityMessages();
					Long[] inactiveDepts = apiRequest.inputData.getEntityIDs();
					// optLong and optBoolean give 0 and false when a key is absent, so a missing
					// id falls through the positive-value checks below.
					Long moveToState = inputJSON.optLong("state_id");
					Long moveToDept = inputJSON.optLong("department_id");
					Boolean changeAssetSite = inputJSON.optBoolean("change_asset_site");
					try{
						Long deptId = null;//Do not update
						Long stateId = null;
						DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
						// A state id takes precedence: if state_id is positive, department_id is
						// ignored. For example state_id 5 with department_id 7 moves assets to
						// state 5 only, provided that state exists and does not require an owner.
						if (moveToState > 0) {
							JSONObject stateBean = SDPAPIUtil.getJSONObjectForEntity("asset_state", moveToState, EntityOperation.GET, null, null, true, null);
							if (stateBean == null) {
								em.addLocalizedMesasge(MessageType.FAILED, "sdp.esm.dept.move.assets.invalidstate");
							}
							else {
								if (stateBean.optBoolean("is_ownership_mandatory")) {
									// Fail if the state sent by the user requires ownership
									em.addLocalizedMesasge(MessageType.FAILED, "sdp.inventory.listview.modifystate.ownermandatory");
								}
								else {
									stateId = moveToState;
								}
							}		
						}
						else if(moveToDept > 0) {
							// The target department must exist in the department data and be
							// active; otherwise a failure message is added and nothing moves.
							if (deptDO != null && deptDO.containsTable("DepartmentDefinition")) {
								Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"), moveToDept, 0);
								cri = cri.and(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0);
								Row row = deptDO.getRow("DepartmentDefinition", cri);
								if (row == null) {
									em.addLocalizedMesasge(MessageType.FAILED, "sdp.esm.dept.move.assets.invaliddept");
								}
								else {
									deptId = moveToDept;
								}	
							}	
						}
						// When neither target validated, no department is processed and only the
						// failure messages are returned.
						if (deptId != null || stateId != null) {//if valid stateId or deptId sent
							for (int i=0;i<inactiveDepts.length;i++) {
								Long inactiveDept = inactiveDepts[i]; 
								String []params = {ServiceDeskUtil.getInstance().getDepartmentName(inactiveDept)};
								try {
									// Each inactive department gets its own transaction, so one
									// failure records a FAILED message with that department's name
									// and the loop goes on; endTxn in finally runs whether the
									// commit happened or not.
									apiRequest.beginTxn();
									AssetUtil.getInstance().changeDeptAssociations(inactiveDept,deptId,moveToState,changeAssetSite,apiRequest.userId);
									em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.esm.dept.move.assets.success",params);
									apiRequest.commitTxn();
								}
								catch(Exception e) {
									e.printStackTrace();
									em.addLocalizedMesasge(MessageType.FAILED, "sdp.esm.dept.move.assets.error",params);
								}
								finally{
									apiRequest.endTxn();
								}
							}
						}
					}
					catch(Exception e) {
						// Failures outside the per-department transactions, such as loading
						// department data or the state lookup, become a generic failure message
						// instead of an exception.
						em.addLocalizedMesasge(MessageType.FAILED, "sdp.admin.department.deletedepartment.failure.defaulterror");
						e.printStackTrace();
					}
					er.addMessages(em);
				}
                // For an operation other than GET or UPDATE, the response carries the operation
                // name with no data or messages.
                return (new APIResult(er));
			}
			else {
				return super.handleOperation(apiRequest);
			}
		}
		catch(Exception e) {
			// SDPAPIExceptions keep their own details; any other exception is replaced by an
			// SDPAPIException with a fixed code, and the original exception is not passed on.
			if (e instanceof SDPAPIException) {
				throw e;
			}
			else {
				throw new SDPAPIException(4004);
			}
			
		}
	}
	
}
