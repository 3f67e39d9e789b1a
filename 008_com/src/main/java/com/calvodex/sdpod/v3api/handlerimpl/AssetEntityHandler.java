package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkstationBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One handler serves several entity names, and many methods branch on apiRequest.entity.getName()
 * being asset, workstation, assetci, workstationci, virtual_host or virtual_machine. Adding or
 * renaming an entity therefore means checking each of those branches.
 */
public class AssetEntityHandler extends DefaultEntityHandler {

	protected static final Logger			LOGGER				= Logger.getLogger(AssetEntityHandler.class.getName());

	public AssetEntityHandler(Entity ent) {
		super(ent);
	}

	/**
	 * For restricted-access users, adds the current user's site criteria to the scoped query. For
	 * other users the query is left unchanged.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null,ServiceDeskUtil.getInstance().getUserId());
		}
	}
	
	/**
	 * Starts from the base decision and can only narrow it: a base denial is returned as is, and
	 * once the base grants access each check below can turn the result to false. In order:
	 * metainfo and list need ViewInventoryWS; a navigation parent and the target record must lie
	 * within a restricted user's sites; upload updates need ModifyInventoryWS; attachment get
	 * needs ViewInventoryWS and attachment delete needs ModifyInventoryWS.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
	
		boolean isAuthorized=super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAuthorized) {
		// The role is checked for the ServiceDeskUtil current user, while the later role and site
		// checks use apiRequest.userId and apiRequest.isUserInRole.
		boolean viewInventory=ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
			if("metainfo".equals(info.operationName) && !viewInventory) {
				return false;
			}
			if(info.isGetList && !viewInventory) {
				return false;
			}
			NavigationInfo nav = apiRequest.navigationInfo;
			if (nav != null && nav.getParentId() !=null) {
				Long resourceId = nav.getParentId();
				// Parent ids under an entity of the cmdb group are CI ids, so they are turned into
				// resource ids before isUserAllowed, which is asked about resources.
				if ("cmdb".equals(nav.getParentEntity().getGroup())) {
					resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
				}
				if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId)){
					return false;
				} 
			}
			// For assetci and workstationci the entity id is a CI id and is mapped to its resource
			// id. The site check covers only UPDATE, GET and DELETE, so ADD requests are not
			// site-checked here.
			Long resourceId = (Long)apiRequest.entityId;		
			String entityName = apiRequest.entity.getName();
			if(resourceId != null){
				if(("assetci").equals(entityName) || ("workstationci").equals(entityName))
						resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
				if((apiRequest.operation.equals(EntityOperation.UPDATE) || apiRequest.operation.equals(EntityOperation.GET) || apiRequest.operation.equals(EntityOperation.DELETE)) && ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId)){
						return false;
				}
			}
			String operationName = info.operationName;
			// Upload is an UPDATE with the operation name upload, and it needs the modify role
			// even when the base allowed the update.
			if(apiRequest.operation==EntityOperation.UPDATE && "upload".equals(operationName) && !apiRequest.isUserInRole("ModifyInventoryWS")){
				return false;
			}
			if(apiRequest.operation==EntityOperation.GET && "attachment".equals(entityName) && !apiRequest.isUserInRole("ViewInventoryWS")){
				return false;
			}
			if(apiRequest.operation==EntityOperation.DELETE && "attachment".equals(entityName) && !apiRequest.isUserInRole("ModifyInventoryWS")){
				return false;
			}	
		}
	return isAuthorized;
	}
	
	/**
	 * Flattens the input keys into field names. A key whose Field is a group holder is replaced,
	 * recursively, by the keys of its nested object; every other key, including keys with no Field
	 * in the map, is kept. Example: {name, group:{a, b}} with group a group holder gives [name, a,
	 * b].
	 */
	private static List<String> getFieldsEdited(Map<String, Field> fieldMap, JSONObject inputJSON) {
		List<String> keys = new ArrayList<>();
		Iterator iter = inputJSON.keys();
		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			Field field = (Field) fieldMap.get(fieldName);
			if (field != null && field.isGroupHolder()) {
				keys.addAll(getFieldsEdited(fieldMap, inputJSON.getJSONObject(fieldName)));
			} else {
				keys.add(fieldName);
			}
		}
		return keys;
	}
	
	/**
	 * Runs only for assetci and workstationci edits. For each edited collection field that refers
	 * to another entity, it decides whether the rows already linked to the underlying asset or
	 * workstation must be deleted and, if so, queues a DELETE sub-request on the matching asset or
	 * workstation field. For asset_cost it queues nothing and instead removes the pending DELETE
	 * sub-requests for asset_cost.
	 */
	private void deleteRefRowsForRefEntities(APIRequest apiRequest, DataObject dobj) throws Exception {
		if(("assetci").equals(apiRequest.entity.getName()) || ("workstationci").equals(apiRequest.entity.getName())) {
		List<Field> entityFields = EntityFields.getFields(apiRequest.entity);
		Iterator<Field> iter = entityFields.iterator();
		Map<String, Field> fieldMap = EntityFields.getFieldMap(apiRequest.entity);
		// fieldsEdited and inputJSON come from the current bean. inputData is the raw request body
		// for this entity; in a bulk operation the body holds an array (assetcis or
		// workstationcis) and getInputJSONForBulkOp picks the element for the current entity id.
		List<String> fieldsEdited = getFieldsEdited(fieldMap, apiRequest.inputData.getCurrentBeanObject());
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();                               // This gives the Edited Object
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if(("assetci").equals(apiRequest.entity.getName())) {
			inputData = inputData.optJSONObject("assetci");
			if(inputData == null && apiRequest.isBulkOperation()) {
				JSONArray inputArray = apiRequest.inputData.getInputJSON().optJSONArray("assetcis");
				inputData = AssetApiUtil.getInputJSONForBulkOp(inputArray, (Long) apiRequest.inputData.getCurrentEntityID());
			}
		} else {
				inputData = inputData.optJSONObject("workstationci");
				if(inputData == null && apiRequest.isBulkOperation()) {
					JSONArray inputArray = apiRequest.inputData.getInputJSON().optJSONArray("workstationcis");
					inputData = AssetApiUtil.getInputJSONForBulkOp(inputArray, (Long) apiRequest.inputData.getCurrentEntityID());
				}
			}
		Long entityId = apiRequest.inputData.getCurrentEntityID();
		// The asset and workstation field lists are read once outside the loop. They are searched
		// for the field that refers to the same entity as the CI field being processed.
		List<Field> assetFields = EntityFields.getFields(Entity.getByName("asset"));
		List<Field> wsFields = EntityFields.getFields(Entity.getByName("workstation"));
		while (iter.hasNext()) {
			Field field = iter.next();
			// A field goes on only when it was edited, is not the identifier, refers to another
			// entity, allows adding referenced entities, has a current bean and has its key
			// tracked in that bean; any failed test skips the field.
			if (!fieldsEdited.contains(field.getName())) {                          // Check fieldName have edited or not
				continue;
			}
			Entity refEntity = field.getRefEntity();
			if (field.isIdentifier() || (refEntity == null)) {
				continue;
			}
			if ((!field.isAddRefEntityEnabled()) || (inputJSON == null)) {
				// if AddRefEntity is not enabled or no json is available
				continue;
			}
			if (!inputJSON.getTrackedJSONKeys().contains(field.getName())) {
				continue;
			}
			InputData refEntityDeleteData = null;
			if (field.isCollection()) {
				List<Long> emptyList = new ArrayList<Long>();
				// Called on the CI entity with an empty list of ids to keep. For non-cost fields,
				// a non-empty result makes the loop skip the field before the asset-side lookup.
				Long[] refEntityToDelete = JSONDOConverter.getRefEntityIdsToDelete(apiRequest.entity, entityId, refEntity, field, emptyList);  
				// Cost rows are never deleted through this path. Every DELETE sub-request whose
				// parent field refers to asset_cost is removed, and ind is decremented so the
				// element that slides into the freed slot is still inspected. Example: with
				// [costDelete, other], removing index 0 and decrementing makes the next pass look
				// at other at index 0.
				if(refEntity.getName().equals("asset_cost")) {
					if ((apiRequest.subRequest != null) && (apiRequest.subRequest.size() > 0)) {
						List subReqs=(List)apiRequest.subRequest;
						for(int ind=0;ind<subReqs.size();ind++) {  
							APIRequest.SubApiRequest subRequest = (APIRequest.SubApiRequest)apiRequest.subRequest.get(ind);
							Field parentField = subRequest.parentField;
							String entityName=parentField.getRefEntity().getName();
							//Remove the requests of delete for Asset Cost.
							if(("asset_cost").equals(entityName) && subRequest.operation == EntityOperation.DELETE) {
								subReqs.remove(ind);                                                                  // Removing the sub request from the sub request list.
								ind--;
							}
						}
					}       
				} else {
				if(refEntityToDelete.length > 0) {
						continue;
				}
				Entity ent = null;
				// The collections are stored under the resource, so the CI id being edited is
				// converted to its resource id.
				Long refEntityId = CMDBUtil.getInstance().getResourceID(entityId);     // Resource id of the CI being edited
				Field refField = null;
				// Finds the asset or workstation field whose referenced entity has the same name
				// as the CI field's; the first match wins.
				if(("assetci").equals(apiRequest.entity.getName())) {
					ent = Entity.getByName("asset");
					for (int ind = 0; ind < assetFields.size(); ind++) {
						Field assetField = (Field) assetFields.get(ind);
						Entity referenceEntity = assetField.getRefEntity();
						if((referenceEntity != null) && (referenceEntity.getName().equals(refEntity.getName()))) {
							refField = assetField;
							break;
						}
					}
				} else if(("workstationci").equals(apiRequest.entity.getName())) {
					ent = Entity.getByName("workstation");
					for (int ind = 0; ind < wsFields.size(); ind++) {
						Field wsField = (Field) wsFields.get(ind);
						Entity referenceEntity = wsField.getRefEntity();
						if((referenceEntity != null) && (referenceEntity.getName().equals(refEntity.getName()))) {
							refField = wsField;
							break;
						}
					}
				}
				// Looks up the rows to delete again, this time on the asset or workstation entity
				// and resource id, and again with an empty list of ids to keep.
				refEntityToDelete = JSONDOConverter.getRefEntityIdsToDelete(ent, refEntityId, refEntity, refField, emptyList);
				boolean shouldDelete = true;
				JSONArray entityArray = inputData.optJSONArray(refField.getName()); 
				if(entityArray != null) {
					// If any submitted entry for this field carries an id, the existing rows are
					// kept. The delete path runs only when every entry is new or the array is
					// absent. Example: [{name:x},{id:5}] keeps the rows, while [{name:x}] goes on
					// to delete.
					for(int index = 0; index < entityArray.length(); index++) {
						JSONObject tempObject = entityArray.getJSONObject(index);
						if(tempObject.has("id")) {
							shouldDelete = false;
							break;
						}
					}
				}
				if (!shouldDelete) {                                       //Only delete when no input entry carries an id
					continue;
				}
				if (refEntityToDelete.length > 0) {
					refEntityDeleteData = new InputData(null, refEntity, refEntityToDelete);
				}
				// The delete is queued only for fields that do not append on edit. It is
				// registered on the asset or workstation field, and the field's
				// highest-delete-priority flag is passed through as the sub-request priority.
				if ((refEntityDeleteData != null) && (!field.appendOnEdit())) {
					boolean isHighestPriorty = false;
					if(field.isDeletePriorityHighest()) {
						isHighestPriorty = true;
					}
					apiRequest.addSubRequest(refField, refEntityDeleteData, true, isHighestPriorty).operation = EntityOperation.DELETE;
				}
			}
		  }
	    }
	}
  }

	/**
	 * Builds the allowed-values filter and adds each part onto toReturn with and, replacing it
	 * when it is null. For restricted users the first part is a ResourceLocation.SITEID condition
	 * over the user's mapped sites, widened with an or on a null site when the user has the
	 * "Resources not in any site" role. Every user then gets the ResourceType.TYPE condition on
	 * Consumable and Software.
	 */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());
			// The site cache can hold a null entry, which is removed so the array passed to the
			// criteria holds only site ids.
			siteIDs.remove(null);
			Criteria	cri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteIDs.toArray(), 8);
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
				cri = cri.or(new Criteria(	Column.getColumn("ResourceLocation", "SITEID"), null, 0));
			}
			if(toReturn==null){
				toReturn=cri;
			}
			else {
				toReturn=toReturn.and(cri);
			}
		}
		Criteria typeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"),new String[]{"Consumable","Software"},9);
		if(toReturn==null){
			toReturn=typeCriteria;
		}else{
			toReturn=toReturn.and(typeCriteria);
		}
		return toReturn;
	}

	/**
	 * Takes the base allowed-values query and, for restricted users, adds the current user's site
	 * criteria, as applyScopingRulesForSelectQuery does for lists.
	 */
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		if(ServiceDeskUtil.getInstance().isRestrictedAccess())
		{
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
		}
		return sql;
	}
	/**
	 * A null result leaves global search to modifyListQuery, which turns gsearch into a condition
	 * on a precomputed set of RESOURCEID values.
	 */
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {	
		return null;
	}
	
	/**
	 * Narrows the list query in two optional steps before passing it to the base. A gsearch string
	 * becomes a Resources.RESOURCEID condition over ids that AssetApiUtil computes for asset or
	 * workstation. A non-empty ci_attributes object in the body becomes attribute conditions for a
	 * chosen CI type.
	 */
	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
		if (input.getListInfo() != null && input.getListInfo().has("gsearch")) {
			String searchString = input.getListInfo().getString("gsearch");// orig search query
			// For entity names other than asset and workstation the set stays empty, so the
			// condition is built over an empty id array.
			HashSet assetIds = new HashSet();
			if ("asset".equals(apiRequest.entity.getName())) {
				assetIds = AssetApiUtil.getInstance().getOptimiedAssetSearchCriteriaForAssetAPI(searchString);
			} else if ("workstation".equals(apiRequest.entity.getName())) {
				assetIds = AssetApiUtil.getInstance().getOptimiedWSSearchIdsForAssetAPI(searchString);
			}
			Criteria cri = origQuery.getCriteria();
			cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetIds.toArray(), 8));
			origQuery.setCriteria(cri);
		}
		// Customized search for CI attributes
		if ((input.getListInfo() != null) && (apiRequest.inputData.getInputJSON() != null) && 
	                (apiRequest.inputData.getInputJSON().has("ci_attributes"))) {
			// CI type choice: with filter_by.id, the id is already a CI type for assetci and
			// workstationci and is a product type id to be mapped for the other entities. Without
			// it, workstation and workstationci use the internal Workstation CI type and
			// everything else uses Base Element.
			Long ciTypeID = null;
			JSONObject attributeSearchOj = apiRequest.inputData.getInputJSON().optJSONObject("ci_attributes");
			if ((attributeSearchOj != null) && (attributeSearchOj.length() > 0)) {
				if ((input.getListInfo().has("filter_by")) && 
	                    (input.getListInfo().getJSONObject("filter_by").has("id"))) {
					Long componentTypeId = Long.valueOf(input.getListInfo().getJSONObject("filter_by").getLong("id"));
										if ((apiRequest.entity.getName().equals("assetci")) || (apiRequest.entity.getName().equals("workstationci"))) {
						ciTypeID = componentTypeId;
					} else {
						// The getInstance() result is discarded; the CI type lookup that follows
						// is a static call.
						CMDBUtil.getInstance();
						ciTypeID = CMDBUtil.getCITypeIdForComponentTypeID(componentTypeId);
					}
				} else if ((apiRequest.entity.getName().equals("workstation")) || (apiRequest.entity.getName().equals("workstationci")))
					ciTypeID = CMDBUtil.getInstance().getInternalCITypeId("Workstation");
				else {
					ciTypeID = CMDBUtil.getInstance().getInternalCITypeId("Base Element");
				}
				JSONObject searchDetails = AssetApiUtil.getInstance().getSearchDetails(attributeSearchOj, ciTypeID);
				// When the search details are empty the query is left as it is. Only entities
				// other than assetci and workstationci get the Resources to CI join on CIID before
				// getModifiedSearchQuery adds the attribute conditions.
				if (searchDetails.length() > 0) {
					 if(!((apiRequest.entity.getName().equals("assetci")) || (apiRequest.entity.getName().equals("workstationci")))) {
						origQuery.addJoin(new Join("Resources", "CI", new String[] { "CIID" }, new String[] { "CIID" }, 1));
					}
					origQuery = AssetApiUtil.getInstance().getModifiedSearchQuery(origQuery, searchDetails);
				}
			}
		}
		return super.modifyListQuery(input, origQuery, apiRequest);
	}
	
	/**
	 * Order matters here: fieldDiff is taken from the old and new beans right after the base
	 * update, reference-row deletes are queued next, the owner, association and lease rows are
	 * fixed before the lease and site logic reads them, and CI work (type change, then
	 * updateCIDetails) comes after the asset rows are settled.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// An internal CI update made for an asset (parentInfo from_asset) skips everything,
		// including the base update.
		if(apiRequest.getTransientValue("parentInfo") != null && apiRequest.getTransientValue("parentInfo").equals("from_asset"))
		{
			return;
		}
		super.updateDOForEdit(apiRequest, dobj);
		AssetBean currentBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
		Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean, newBean);
		deleteRefRowsForRefEntities(apiRequest, dobj);
		Long resID = null;
		Long resourceStateId = null;
		Long resourceOwner = null;
		Long resourceDept = null;
		Long productId = null;
		boolean isLocationRowPresent = false;
		// resID, resourceID and the later resourceId all hold Resources.RESOURCEID. productId and
		// resourceStateId are read here, after the base update, and productId is what the CI type
		// lookup uses further down.
		Long resourceID=getResourceID(dobj);
			productId = (Long) dobj.getRow("Resources").get("COMPONENTID");
			resourceStateId = (Long) dobj.getRow("Resources").get("RESOURCESTATEID");
		resID = resourceID;
		// Any edit of a workstation marks SystemInfo as manually updated, loading the SystemInfo
		// row from the database into dobj when it is not already there.
		boolean isWorkstation=AssetUtil.getInstance().isWorkstation(resourceID);
			if(isWorkstation){
				if(!dobj.containsTable("SystemInfo")){
					DataObject systemObj= DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"),resourceID,0));
					dobj.merge(systemObj);
				}
				Row systemInfoRow=dobj.getFirstRow("SystemInfo");
				systemInfoRow.set("ISMANUALLYUPDATED", Boolean.TRUE);
				dobj.updateRow(systemInfoRow);
			}
			// A name change is copied to SystemInfo.WORKSTATIONNAME for workstations and to
			// VMInfo.VMNAME for virtual machines. Missing rows are merged from the database first.
			if (fieldDiff.containsKey("name")) {
				Row resourceRow = dobj.getRow("Resources");
				String name = (String) resourceRow.get("RESOURCENAME");
				if(isWorkstation) {
					Row workstationRow = null;
					if(!dobj.containsTable("SystemInfo")){
						DataObject workstationObject= DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"),resourceID,0));
						workstationRow=workstationObject.getFirstRow("SystemInfo");
						dobj.merge(workstationObject);
					}
					else{
						workstationRow=dobj.getRow("SystemInfo");
					}
					workstationRow.set("WORKSTATIONNAME",name);
					dobj.updateRow(workstationRow);
				}
				if(isWorkstation && AssetApiUtil.getInstance().isVirtualMachine(resourceID)){
					if(!dobj.containsTable("VMInfo")){
						DataObject hostObject = DataAccessUtil.getInstance().get("VMInfo",new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"),resourceID,0));
						dobj.merge(hostObject);
					}
					Row vmRow = dobj.getFirstRow("VMInfo");
					vmRow.set("VMNAME",name);
					dobj.updateRow(vmRow);
				}
			}
			// Records whether a ResourceLocation row existed in the database before the edit when
			// loan dates changed. Near the end of the method this decides whether a location row
			// should be removed again.
			if(fieldDiff != null && (fieldDiff.containsKey("loan_start") || (fieldDiff.containsKey("loan_end")))) {
				DataObject resLocationObj =   	DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resID, 0));
				if(resLocationObj != null && resLocationObj.containsTable("ResourceLocation")) {
					isLocationRowPresent = true;
				}
			}
			// Publishes the resource id as the transient value resId on the main request;
			// sub-requests get the same value further down.
			apiRequest.setTransientValue("resId", resID);
			// For each owner row that has a user or department, when dobj also holds an
			// association and the bean does not flag an association change, the association row is
			// deleted and the owner row is replaced by a new row with the same RESOURCEID, USERID
			// and DEPTID. In effect, setting an owner drops a used-by association unless the edit
			// itself changed the association.
			if(dobj.containsTable("ResourceOwner")){
				Iterator<Row> updatedRow = dobj.getRows("ResourceOwner");
				while(updatedRow.hasNext()) {
					Row row = updatedRow.next();
					Object userid = row.get("USERID");
					// resourceOwner and resourceDept keep the values of the last ResourceOwner row
					// visited, including a row later skipped for having neither user nor
					// department; the lease and owner rebuild steps below read them.
					resourceOwner = (Long) userid;
					Object deptId = row.get("DEPTID");
					resourceDept  = (Long) deptId;
					if(userid == null && deptId == null)
					continue;
					if(dobj.containsTable("ResourceAssociation")){
						Boolean hasAssociationChanged = currentBean.getAssociationChange();
						if(hasAssociationChanged == null || !hasAssociationChanged){
							Row resAss = dobj.getRow("ResourceAssociation");
							dobj.deleteRow(resAss);
							Row resOwnerRow = new Row("ResourceOwner");
							resOwnerRow.set("RESOURCEID", row.get("RESOURCEID"));
							resOwnerRow.set("USERID", row.get("USERID"));
							resOwnerRow.set("DEPTID", row.get("DEPTID"));
							dobj.addRow(resOwnerRow);
							dobj.deleteRow(row);
						}
					}
				}
				// In the other direction, an association row with a target or resource id clears
				// USERID and DEPTID on the first owner row, again only when no association change
				// is flagged.
				Iterator<Row> addedRow = dobj.getRows("ResourceAssociation");
				while(addedRow.hasNext()){
					Row associationRow = addedRow.next();
					if(associationRow.get("ASSTTORESOURCEID") == null && associationRow.get("RESOURCEID") == null)
					continue;
					Boolean hasAssociationChanged = currentBean.getAssociationChange();
					if(hasAssociationChanged == null || !hasAssociationChanged){
						Row ownerRow = dobj.getFirstRow("ResourceOwner");
						ownerRow.set("USERID", null);
						ownerRow.set("DEPTID", null);
						dobj.updateRow(ownerRow);
					}
				}
			}
		// An association with a target or resource id needs an owner row. One is created when the
		// association references none and dobj has none, and its generated RESOURCEOWNERID is
		// copied into the association. An owner row with no user, department or association target
		// is then deleted, and the lease row goes when the owner has neither user nor department.
		if(dobj.containsTable("ResourceAssociation")){
			Row resourceAssociationRow = dobj.getRow("ResourceAssociation");
			if(resourceAssociationRow.get("ASSTTORESOURCEID") != null || resourceAssociationRow.get("RESOURCEID") != null){
			Row resourceOwnerRow = dobj.getRow("ResourceOwner");
				Object resourceOwnerid = resourceAssociationRow.get("RESOURCEOWNERID");
				if(resourceOwnerid == null && resourceOwnerRow == null){
					resourceOwnerRow = new Row("ResourceOwner");
					resourceOwnerRow.set("RESOURCEID", resourceAssociationRow.get("RESOURCEID"));
					dobj.addRow(resourceOwnerRow);
					resourceAssociationRow.set("RESOURCEOWNERID", resourceOwnerRow.get("RESOURCEOWNERID"));
					dobj.updateRow(resourceAssociationRow);
				}
				if(resourceOwnerRow.get("USERID") == null && resourceOwnerRow.get("DEPTID") == null && resourceAssociationRow.get("ASSTTORESOURCEID") == null){
					dobj.deleteRow(resourceOwnerRow);
				}
				if(dobj.containsTable("ResourceLease") && resourceOwnerRow.get("USERID") == null && resourceOwnerRow.get("DEPTID") == null){
					Row leaseRow = dobj.getRow("ResourceLease");
					dobj.deleteRow(leaseRow);
				}
			}
		}
		// A lease row with neither start nor end time is dropped.
		if(dobj.containsTable("ResourceLease")){
			Row leaseRow = dobj.getRow("ResourceLease");
			if(leaseRow.get("STARTTIME") == null && leaseRow.get("ENDTIME") == null)
			dobj.deleteRow(leaseRow);
		}
			// On a barcode change, a non-empty barcode whose id is not yet on Resources gets its
			// BARCODEID linked there. A null, empty or "-" barcode deletes the Barcodes row
			// instead.
			if(fieldDiff.containsKey("barcode") && dobj.containsTable("Barcodes")){
				Row barcodeRow = dobj.getRow("Barcodes");
				String barcode = (String)barcodeRow.get("BARCODE");
				Row resourceRow = dobj.getFirstRow("Resources");
				Object barcodeId = resourceRow.get("BARCODEID");
				if(barcodeId == null && barcode != null && !barcode.equals("")){
					resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID"));
					dobj.updateRow(resourceRow);
				}
				if(barcode == null || barcode.equals("") || barcode.equals("-")){
					dobj.deleteRow(dobj.getFirstRow("Barcodes"));
				}
			}
			Row resourceRow = dobj.getRow("Resources");
			if(resourceRow!=null){
				Long resourceId = (Long)resourceRow.get("RESOURCEID");
				// REGIONID is recomputed from SITEID whenever dobj carries a ResourceLocation row,
				// and set to null when the site is null, so the stored region follows the site.
				if(dobj.containsTable("ResourceLocation")){
					Row resourceLocation=dobj.getRow("ResourceLocation");
					if(resourceLocation.get("SITEID")!=null){
						Long siteid = (Long) resourceLocation.get("SITEID");
						resourceLocation.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteid));
						dobj.updateRow(resourceLocation);
					}
					else{
						resourceLocation.set("REGIONID", null);
						dobj.updateRow(resourceLocation);
					}
				}
				if(dobj.containsTable("Resources")){
					// The stored location is read from the database before this edit is saved,
					// which gives the previous site to compare with the new one.
					Long previousSite = null;
					Criteria previousSiteCr = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"), resourceId,0);
					DataObject resLocationDO = DataAccessUtil.getInstance().get("ResourceLocation", previousSiteCr);
					Long siteid = null;
					if(dobj.containsTable("ResourceLocation")){
						Row resourceLocation=dobj.getRow("ResourceLocation");
						if(resourceLocation.get("SITEID")!=null){
							siteid = (Long) resourceLocation.get("SITEID");
						}
					}
					// Without an owner user from the loop above, any lease row is removed.
					if(resourceOwner == null && dobj.containsTable("ResourceLease")){
						dobj.deleteRow(dobj.getFirstRow("ResourceLease"));
					}
					if(dobj.containsTable("ResourceLease")) {
						Row leaseRow = dobj.getRow("ResourceLease");
						Long startTime = (Long)leaseRow.get("STARTTIME");
						Long endTime = (Long)leaseRow.get("ENDTIME");
						String resDept = null;
						String siteId = null;
						if(resourceDept != null) {
						resDept = resourceDept.toString();
						}
						// When a lease remains, the edited location has no site and no association
						// change is flagged, the owner row is rebuilt from resourceOwner and
						// resourceDept: the first existing owner row is deleted and a new one is
						// added for resID.
						if(siteid != null){
							siteId = siteid.toString();
						} else {
						Boolean hasAssociationChanged = currentBean.getAssociationChange();
						if(hasAssociationChanged == null || !hasAssociationChanged){
						if(dobj.containsTable("ResourceOwner")){
							dobj.deleteRow(dobj.getFirstRow("ResourceOwner"));
						}
						Row resOwner = new Row("ResourceOwner");
						resOwner.set("RESOURCEID", resID);
						resOwner.set("USERID", resourceOwner);
						resOwner.set("DEPTID", resourceDept);
						dobj.addRow(resOwner);
						}
						}
					}
					if(resLocationDO.containsTable("ResourceLocation"))
					{
						previousSite = (Long) resLocationDO.getFirstValue("ResourceLocation", "SITEID");
					}
					// A site change is null to a site, a site to null, or one site to a different
					// one; each of these calls handleSiteChange with both values. Example:
					// previous 5 and new 7 calls it, previous 5 and new 5 does not, and both null
					// does not.
					if((previousSite != null && (siteid != null && siteid.intValue() != previousSite.intValue())) ||
							(previousSite != null && siteid == null) || (previousSite == null && siteid != null))
					{
						AssetApiUtil.getInstance().handleSiteChange(dobj, resourceId, siteid, previousSite, false, false);
					}
					// depreciationConfigChange is a transient flag on the request. Depreciation is
					// recalculated only when it is present and true.
					boolean depreciationConfigChange = false;
			    	if(apiRequest.getTransientValue("depreciationConfigChange")!=null) {
			    		depreciationConfigChange = (boolean)apiRequest.getTransientValue("depreciationConfigChange");
			    	}
			    	if(depreciationConfigChange) {
			    		handleDepreciationChange(dobj);
			    	}
				}
			}
			// For states returned by getOwnerMandatoryStates(true), an owner row with neither user
			// nor department and no association row in dobj is deleted.
			ArrayList<Long> maintainOwnershipIDs = AssetApiUtil.getOwnerMandatoryStates(true);
			if(maintainOwnershipIDs != null && maintainOwnershipIDs.contains(resourceStateId) && dobj.containsTable("ResourceOwner")) {
				Row resOwnerRow = dobj.getFirstRow("ResourceOwner");
				Long userId = (Long) resOwnerRow.get("USERID");
				Long deptId = (Long) resOwnerRow.get("DEPTID");
				if(userId == null && deptId == null && !dobj.containsTable("ResourceAssociation"))
				{
					dobj.deleteRow(resOwnerRow);
				}
			}
			//To change the transientobj map for sub-request to include resId of the parent entity
			if ((apiRequest.subRequest != null) && (apiRequest.subRequest.size() > 0)) {
				List subReqs=(List)apiRequest.subRequest;
				for(int ind=0;ind<subReqs.size();ind++)
				{
					APIRequest.SubApiRequest subRequest = (APIRequest.SubApiRequest)apiRequest.subRequest.get(ind);
					Field parentField = subRequest.parentField;
					String entityName=parentField.getRefEntity().getName();
					//Adding new parameters to the subRequest for use.
					subRequest.setTransientValue("resId", resID);
					Entity wsEntity = Entity.getByName("asset");
					String subReqName = parentField.getName();
					Field subField = wsEntity.getFieldByName(subReqName);
					subRequest.setTransientValue("subField"+entityName, subField);
					if(("asset_cost").equals(entityName) || ("network_adapter").equals(entityName)) {
						subRequest.setTransientValue("is_parent_update_op", true);
					}
				}
			}
			 // When loan dates changed, no location row existed in the database before, and both
			 // the database and dobj now hold one, the database row is deleted right away through
			 // its own update call, outside dobj.
			 if(fieldDiff != null && (fieldDiff.containsKey("loan_start") || (fieldDiff.containsKey("loan_end"))) && (!isLocationRowPresent)) {
				 DataObject resLocationObj =   	DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resID, 0));
				 if(resLocationObj != null && resLocationObj.containsTable("ResourceLocation") && dobj.containsTable("ResourceLocation")) {
					 resLocationObj.deleteRow(resLocationObj.getFirstRow("ResourceLocation"));
					 DataAccessUtil.getInstance().update(resLocationObj);
				 }
			 }
			
			/*
			 * Table --> ComponentDefinition
			 * fieldDiff.get("product") != null --> the product/CI Type of the asset changed; propagate the change in backend
			 */
			if(fieldDiff.get("product") != null) { 
				// When the ComponentDefinition row in dobj holds a COMPONENTID different from the
				// one on Resources, updateComponentIdChanges applies the product change to the
				// dependent data.
				String productName = null;
				Long newCompID = ((Long)resourceRow.get("COMPONENTID"));
				if(dobj.containsTable("ComponentDefinition")) {
					productName		=	dobj.getRow("ComponentDefinition").getString("COMPONENTNAME");
					Long oldCompID = (Long) dobj.getRow("ComponentDefinition").get("COMPONENTID");
					if(newCompID.intValue()!= oldCompID.intValue()) {
						AssetApiUtil.updateComponentIdChanges(dobj,newCompID,oldCompID,currentBean);
					}
				}
				// SystemInfo takes the new product's name as MODEL, and LASTAGENTSCANTIME is
				// cleared.
				if(dobj.containsTable("SystemInfo")){
					Row systemInfoRow=dobj.getFirstRow("SystemInfo");
					systemInfoRow.set("MODEL", AssetUtil.getInstance().getComponentName(newCompID));
					systemInfoRow.set("LASTAGENTSCANTIME", null);
					dobj.updateRow(systemInfoRow);
				}
				//delete Discovery Details when the new product is a component
				if(dobj.containsTable("DiscoveryDetails") && AssetUtil.getInstance().isComponent(newCompID)) {
					dobj.deleteRow(dobj.getFirstRow("DiscoveryDetails"));
				}
				// For asset-family entities the linked CI's type is changed through the internal
				// modify_ci_type operation, tagged from_asset. Virtual Workstation-type devices on
				// IT helpdesk editions are skipped. Any response other than success throws
				// SDPAPIException 4004.
				if((apiRequest.entity.getName().equals("asset") || apiRequest.entity.getName().equals("workstation")) || ((apiRequest.entity.getName().equals("virtual_host") || apiRequest.entity.getName().equals("virtual_machine")))){

					//Skip virtual workstations on IT helpdesk editions
					if(!MDHSettings.getInstance().isITHelpdesk() || !AssetUtil.getInstance().getEditedProductType("Workstation").equals(AssetUtil.getInstance().getComponentType(newCompID)) || ! AssetApiUtil.isVirtualDevice(resourceID)) {

						// Only asset maps to assetci; workstation, virtual_host and
						// virtual_machine all map to workstationci.
						String entityName = (apiRequest.entity.getName().equals("asset")) ? "assetci" : "workstationci";
						Long entityID = (Long)dobj.getRow("Resources").get("CIID");
						CMDBUtil.getInstance();
						Long ciTypeId = CMDBUtil.getCITypeIdForComponent(productId);  
						JSONObject inputData = new JSONObject().put(entityName,new JSONObject().put("ci_type",new JSONObject().put("id", ciTypeId)));
						HashMap transientObj = new HashMap();
						transientObj.put("parentInfo", "from_asset");
						// isServerDevice stays false, so isServerValue "false" is set whenever the
						// edition is IT helpdesk and the new product is of the Workstation type.
						boolean isServerDevice = false;
						if(MDHSettings.getInstance().isITHelpdesk() && AssetUtil.getInstance().getEditedProductType("Workstation").equals(AssetUtil.getInstance().getComponentType(newCompID)) && !isServerDevice) {
							transientObj.put("isServerValue", "false");
						}
						APIRequest internalRequest =  SDPAPIUtil.invokeConvenienceOperation(entityName, entityID, null,  EntityOperation.UPDATE, inputData, null, "modify_ci_type", null, true, true,false,false,transientObj);
						JSONObject response = internalRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("modify_ci_type");
						if(!(response.get("response").equals("success"))){								
							throw new SDPAPIException(4004);
						}
					}
				}
			}
			// updateCIDetails runs on every edit of these entities and after any CI type change
			// above.
			if((apiRequest.entity.getName().equals("asset") || apiRequest.entity.getName().equals("workstation")) || ((apiRequest.entity.getName().equals("virtual_host") || apiRequest.entity.getName().equals("virtual_machine")))){
				String entityName = (apiRequest.entity.getName().equals("asset")) ? "assetci" : "workstationci";
			updateCIDetails(apiRequest, entityName, resID, dobj, fieldDiff);
		}
		// Setting used_by_asset copies that asset's owner user and department into this asset's
		// owner row, creating the row if missing. It also adds a ResourceAssociation pointing at
		// the used-by asset when dobj has none.
		if(fieldDiff.containsKey("used_by_asset")){
			Row ownerRow = dobj.getRow("ResourceOwner");
			Long usedByAssetId = currentBean.getUsedByAssetID();
			if(usedByAssetId != null){
				if(ownerRow == null){
					ownerRow = new Row("ResourceOwner");
					dobj.addRow(ownerRow);
				}
				Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), usedByAssetId, 0);
				DataObject ownerDO = DataAccessUtil.getInstance().get("ResourceOwner", criteria);
				if(ownerDO.containsTable("ResourceOwner")){
					Row resourceOwnerRow = ownerDO.getFirstRow("ResourceOwner");
					Long userId = (Long)resourceOwnerRow.get("USERID");
					Long deptId = (Long)resourceOwnerRow.get("DEPTID");
					ownerRow.set("USERID", userId);
					ownerRow.set("DEPTID", deptId);
					dobj.updateRow(ownerRow);
				}
				if(!dobj.containsTable("ResourceAssociation")){
					Row associationRow = new Row("ResourceAssociation");
					associationRow.set("RESOURCEOWNERID", ownerRow.get("RESOURCEOWNERID"));
					associationRow.set("RESOURCEID", ownerRow.get("RESOURCEID"));
					associationRow.set("ASSTTORESOURCEID", usedByAssetId);
					dobj.addRow(associationRow);
				}
			}
		}
		//Keep the UDF rows pointing at the resource id
			if(fieldDiff.containsKey("udf_fields") || fieldDiff.containsKey("workstation_udf_fields") || dobj.containsTable("Resource_Fields") || dobj.containsTable("Workstation_Fields")){
				// The branch tests the handler's own entity, not the request's; only assetci and
				// workstationci rows are re-keyed here, and other entity names leave the UDF rows
				// as the base update built them.
				if(entity.getName().equals("assetci")){
				if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("Resource_Fields")){
					Row row=dobj.getRow("Resource_Fields");
					row.set("RESOURCEID", resID);
					dobj.updateRow(row);
				}
				}else if(entity.getName().equals("workstationci")){
				if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("Resource_Fields")){
					Row row=dobj.getRow("Resource_Fields");
					row.set("RESOURCEID", resID);
					dobj.updateRow(row);
				}
				if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("Workstation_Fields")){
					Row row=dobj.getRow("Workstation_Fields");
					row.set("WORKSTATIONID", resID);
					dobj.updateRow(row);
				}
			}
		}
	}

	/**
	 * Recomputes depreciation and costs for the resource in dobject. First the purchase-cost
	 * ResourceCost row is set to ResourceToCost.PURCHASECOST (null treated as 0.0), updating the
	 * stored row or adding a new dated one. Depreciation is marked not calculated when the
	 * acquisition date or the purchase cost is missing. Then the depreciation settings are loaded
	 * and either current and total cost are recalculated, or the flags are cleared and current
	 * cost is set to 0.
	 */
	private void handleDepreciationChange(DataObject dobject) throws Exception {
		
		Long resourceId = getResourceID(dobject);
		Row resourceRow = dobject.getRow("Resources");
		Long purchaseCostFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
		if(dobject.containsTable("ResourceToCost")) {
			Row costRow = dobject.getFirstRow("ResourceToCost");
			Double purchaseCost = (Double)costRow.get("PURCHASECOST");
			if(purchaseCost == null) {
				purchaseCost = 0.0;
			}
    		Criteria crit  = new Criteria(Column.getColumn("ResourceCost","RESOURCEID"), resourceId, 0);
    		crit = crit.and(new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"), purchaseCostFactorId, 0));
    		DataObject resourceCostObj = DataAccessUtil.getInstance().get("ResourceCost", crit);
    		if(resourceCostObj != null && resourceCostObj.containsTable("ResourceCost")) {
    		  Row resCost = resourceCostObj.getFirstRow("ResourceCost");
    		  resCost.set("COST", purchaseCost);
    		  resourceCostObj.updateRow(resCost);
    		  dobject.merge(resourceCostObj);
    		}
    		else {
    		  Row resCost = new Row("ResourceCost");
    		  resCost.set("RESOURCEID", resourceId);
    		  resCost.set("COST", purchaseCost);
    		  resCost.set("RESOURCECOSTFACTORID", purchaseCostFactorId);
    		  resCost.set("DATE", System.currentTimeMillis());
    		  dobject.addRow(resCost);
    		}
		}
		// With no acquisition date the stored ResourceDepreciationValue rows are deleted straight
		// from the database, not through dobject.
		if(resourceRow.get("ACQUISITIONDATE") == null) {
			resourceRow.set("ISDEPRECIATIONCALCULATED", false);
			dobject.updateRow(resourceRow);
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, 0));
		}
		if(dobject.containsTable("ResourceToCost")) {
			Row resToCostRow = dobject.getRow("ResourceToCost");	
			if((resToCostRow.get("PURCHASECOST") == null || ((Double)resToCostRow.get("PURCHASECOST")) == 0.0)) {
				resourceRow.set("ISDEPRECIATIONCALCULATED", false);
				dobject.updateRow(resourceRow);
			}
		}
		DataObject depDo = new DepreciationUtil().getResourceDepreciationInfo(resourceId);
        Long componentId = (Long) resourceRow.get("COMPONENTID");
        TreeMap<String, String> tm = null;
        // Resource-level settings take precedence; the product's settings are used only when
        // getResourceDepreciationInfo returns an empty DataObject.
        if(depDo.isEmpty()) {
        	tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(componentId);
		} else {
			tm = new DepreciationUtil().getResourceDepreciationInfoAsTreeMap(resourceId);
		}
        // Old depreciation values are deleted in the database before depreciationCalculation runs.
        // ISDEPRECIATIONCALCULATED is then true only if the calculation left
        // ResourceDepreciationValue rows in dobject.
        if(!tm.isEmpty()) {
			resourceRow.set("ISDEPRECIATIONCONFIGURED", true);	
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, 0));
        	double currentCost = AssetApiUtil.depreciationCalculation(resourceId, tm, dobject);
        	resourceRow.set("ISDEPRECIATIONCALCULATED", dobject.containsTable("ResourceDepreciationValue"));
        	dobject.updateRow(resourceRow);
			// updateCurrentCost runs first and adds a ResourceToCost row when none exists, and
			// updateTotalCost reads that row with getRow.
			updateCurrentCost(dobject, currentCost);
			updateTotalCost(dobject,resourceId);
		} else {
			resourceRow.set("ISDEPRECIATIONCONFIGURED", false);	
			resourceRow.set("ISDEPRECIATIONCALCULATED", false);	
			dobject.updateRow(resourceRow);
			updateCurrentCost(dobject,new Double(0.0));
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, 0));
		}
	}

	/**
	 * Requires a Resources row in dobj; the value comes from that row.
	 */
	private Long getResourceID(DataObject dobj) throws DataAccessException {
		Row resourceRow = dobj.getRow("Resources");
		Long resourceId = (Long)resourceRow.get("RESOURCEID");
		return resourceId;
	}

	/**
	 * TOTALCOST combines the purchase cost in dobj with the operational, disposal and component
	 * costs from getAssetCosts, through AssetCostUtil.getTotalCost. Map values are passed as they
	 * are, so a missing key arrives as null.
	 */
	private void updateTotalCost(DataObject dobj, Long resourceId) throws Exception {
		Row resourceToCostRow = dobj.getRow("ResourceToCost");
		HashMap<String, Double> costMap = AssetApiUtil.getAssetCosts(resourceId);
		Double total = AssetCostUtil.getInstance().getTotalCost((Double)resourceToCostRow.get("PURCHASECOST"),costMap.get("OperationalCost"),costMap.get("DisposalCost"),costMap.get("ComponentCost"));
		resourceToCostRow.set("TOTALCOST",total);
		dobj.updateRow(resourceToCostRow);
	}

	/**
	 * Completes the converted DataObject for a new record, then creates the linked CI. The steps
	 * build on each other: UDF rows, association owner link, ownership check or state history,
	 * location, barcode, purchase cost, depreciation, product-type extension rows, association
	 * costs, sub-request transient values, and last the CI add whose id is written to
	 * Resources.CIID.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// An internal CI request from an asset returns a new DataObject that holds only the CI
		// row, named after the resource, so none of the asset rows built by the base conversion
		// are saved by that request.
		if(apiRequest.getTransientValue("parentInfo") != null && apiRequest.getTransientValue("parentInfo").equals("from_asset"))
		{	
			DataObject ciDataObject = DataAccessUtil.getInstance().constructDataObject();
			ciDataObject.addRow(dobj.getRow("CI"));
			ciDataObject.getRow("CI").set("CINAME", dobj.getRow("Resources").get("RESOURCENAME"));
			return ciDataObject;
		}
		Row resourceRow = dobj.getRow("Resources");
		Object resourceid = resourceRow.get("RESOURCEID");
		Object ciID = null;
		Long ciTypeID = null;
		// Existing Resource_Fields rows are pointed at the resource id. When the request carried
		// none, a row is built from the ColumnAliases defaults for Resource_Fields, so the new
		// asset gets default UDF values whenever any alias is defined.
		if (dobj.containsTable("Resource_Fields")) {
			Iterator it = dobj.getRows("Resource_Fields");
			while (it.hasNext()) {
				Row resRow = (Row) it.next();
				resRow.set("RESOURCEID", resourceid);
				dobj.updateRow(resRow);
			}
		}
		if(!dobj.containsTable("Resource_Fields")){
			DataObject udfObject=DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Resource_Fields",0));
			if(udfObject!=null && udfObject.containsTable("ColumnAliases")){
				Row udfRow=new Row("Resource_Fields");
				udfRow.set("RESOURCEID", resourceid);
				Iterator it=udfObject.getRows("ColumnAliases");
				while(it.hasNext()){
					Row row=(Row) it.next();
					udfRow.set(row.getString("COLUMNNAME"), row.getString("DEFAULT_VALUE"));
				}
				dobj.addRow(udfRow);
	        }
		}
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		Entity entity = apiRequest.entity;
		String entityGroup = entity.getEntityGroup();
		if (navigationInfo != null && navigationInfo.getParentEntity()!= null) {
			entityGroup = navigationInfo.getParentEntity().getEntityGroup();
		}
		// An association with no referenced owner gets a new ResourceOwner row, and the owner's
		// generated RESOURCEOWNERID is stored on the association before the ownership step below
		// reads the owner rows.
		if(dobj.containsTable("ResourceAssociation")){
			Row resourceAssociationRow = dobj.getRow("ResourceAssociation");
			Object resourceOwnerid = resourceAssociationRow.get("RESOURCEOWNERID");
			if(resourceOwnerid == null){
				Row resourceOwnerRow = new Row("ResourceOwner");
				resourceOwnerRow.set("RESOURCEID", resourceAssociationRow.get("RESOURCEID"));
				dobj.addRow(resourceOwnerRow);
				resourceAssociationRow.set("RESOURCEOWNERID", resourceOwnerRow.get("RESOURCEOWNERID"));
				dobj.updateRow(resourceAssociationRow);
			}
		}
		Long resourceStateId = (Long)resourceRow.get("RESOURCESTATEID");
		DataObject ownerDO = null;
		// With an owner row and a state that enables ownership, getAssetOwnerDetails rebuilds the
		// owner details from the input and they replace the owner row, and also the lease row when
		// both sides hold one. A state that mandates ownership but yields no owner row throws
		// SDPAPIException 4012.
		if(dobj.containsTable("ResourceOwner")){
			Row resOwnerRow = dobj.getFirstRow("ResourceOwner");
			Object resId = resOwnerRow.get("RESOURCEID");
			Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId);
			if(isOwnershipEnabled) {
			    Boolean	isOwnerMandatory = ResourceStateInfoUtil.getInstance().isOwnershipMandatory(resourceStateId);
			    ownerDO = AssetApiUtil.getAssetOwnerDetails(apiRequest.inputData, APIContext.getLoggedInUserId(), resourceRow);
			    if(isOwnerMandatory && !ownerDO.containsTable("ResourceOwner")){
					SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());				
					throw new SDPAPIException(4012, "Asset state has mandated the ownership");	
			    }
				Row resourceOwnerRow = dobj.getFirstRow("ResourceOwner");
				dobj.deleteRow(resourceOwnerRow);
				if(dobj.containsTable("ResourceLease") && ownerDO != null && ownerDO.containsTable("ResourceLease")){
					Row resourceLeaseRow = dobj.getFirstRow("ResourceLease");
					dobj.deleteRow(resourceLeaseRow);
				}			
				dobj.merge(ownerDO);
			}
			// After the merge the first owner row comes from the rebuilt details. A user owner is
			// published as the transient values isUser, userId and resStateID.
			Row resourceOwner = dobj.getFirstRow("ResourceOwner");
			Long userId =  (Long)resourceOwner.get("USERID");
			Long deptId = (Long)resourceOwner.get("DEPTID");
			if(userId != null){
				apiRequest.setTransientValue("isUser", true);
				apiRequest.setTransientValue("userId", userId);
				apiRequest.setTransientValue("resStateID", resourceStateId);
			}
		}
		else{
			// When dobj has no ResourceOwner table, a ResourceStateHistory row is started for the
			// initial state, stamped now with the logged-in user and the bean's
			// state_history_comments.
			Row stateHistoryRow = new Row("ResourceStateHistory");
			stateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			stateHistoryRow.set("RESOURCESTATEID", resourceStateId);
			stateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
			stateHistoryRow.set("USERID", APIContext.getLoggedInUserId());
			stateHistoryRow.set("COMMENTS",apiRequest.inputData.getCurrentBeanObject().opt("state_history_comments"));
			dobj.addRow(stateHistoryRow);
		}
		// A location with a site but no region gets the region derived from the site. One with
		// neither site nor LOCATION text is deleted. When there is no location row at all, an
		// empty one keyed by the resource id is added.
		if(dobj.containsTable("ResourceLocation")){
			Row resourceLocationRow=dobj.getRow("ResourceLocation");
			Long siteID = (Long) resourceLocationRow.get("SITEID");
			Long regionID = (Long) resourceLocationRow.get("REGIONID");
			String location=(String)resourceLocationRow.get("LOCATION");
			if(siteID != null && regionID == null)
			{
				resourceLocationRow.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteID));

			} else {
				if (siteID == null && location == null)
					dobj.deleteRow(resourceLocationRow);
			}
			apiRequest.setTransientValue("resSiteId", siteID);
		}
		else
		{
			Row resourceLocationRow=new Row("ResourceLocation");
			resourceLocationRow.set("RESOURCEID",resourceid);
			dobj.addRow(resourceLocationRow);	
		}
		if(dobj.containsTable("Barcodes")){
			AssetApiUtil.addBarcodeRowToDO(dobj,resourceid);
		}
		// updateCost with isNew true adds a purchase-cost ResourceCost row and sets TOTALCOST to
		// the purchase cost.
		if(dobj.containsTable("ResourceToCost")){
            updateCost(dobj,resourceid,true);
        }
		// On create only the product's depreciation settings are consulted. When any exist, the
		// current cost is computed and both depreciation flags are set to true.
		Double currentCost = 0.0;
		Long componentId = (Long) resourceRow.get("COMPONENTID");
		if(dobj.containsTable("ResourceToCost")) {
			TreeMap<String, String> tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(componentId);
        	if(!tm.isEmpty()) {
        		resourceRow.set("ISDEPRECIATIONCONFIGURED", true);		
               	currentCost = AssetApiUtil.depreciationCalculation(resourceid, tm, dobj);
            	resourceRow.set("ISDEPRECIATIONCALCULATED", true);
               	updateCurrentCost(dobj,currentCost);
        	}
		}
		// The product type selects the extension table. Workstation and Server types use
		// SystemInfo keyed by WORKSTATIONID with WORKSTATIONNAME as the name column; Smart Phone
		// and Tablet only set ISPERSONAL; other types get no extension row.
		String productType = AssetUtil.getInstance().getComponentType(componentId);
		String tableName = null;
		String idColumnName = "RESOURCEID";
		String nameColumn = "NAME";
		if (productType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))) {
			tableName="SystemInfo";
			idColumnName="WORKSTATIONID";
			nameColumn="WORKSTATIONNAME";

		} else if(productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
			tableName="SystemInfo";
			idColumnName="WORKSTATIONID";
			nameColumn="WORKSTATIONNAME";
		}
		else if(productType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) || productType.equals(AssetUtil.getInstance().getEditedProductType("Tablet")))
		{
		resourceRow.set("ISPERSONAL", Boolean.TRUE);	
		}
		// Workstation and Server products also get a Workstation_Fields row from the ColumnAliases
		// defaults when the request carried none.
		if((productType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) && !dobj.containsTable("Workstation_Fields"))
		{
			DataObject udfObject=DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Workstation_Fields",0));
			if(udfObject!=null && udfObject.containsTable("ColumnAliases")){
				Iterator wsRows = udfObject.getRows("ColumnAliases");
				Row wsFieldRow = new Row("Workstation_Fields");
				wsFieldRow.set("WORKSTATIONID", resourceid);
				while (wsRows.hasNext()) {
					Row wsField = (Row) wsRows.next();
					String colName = (String) wsField.get("COLUMNNAME");
					String defValue = (String) wsField.get("DEFAULT_VALUE");
					wsFieldRow.set(colName, defValue);
				}
				dobj.addRow(wsFieldRow);
			}
		}
		// The SystemInfo row is added, or updated when supplied, with the resource id, the product
		// name as MODEL, the resource name, and ISSERVER true for Server products.
		if(tableName!=null && !dobj.containsTable(tableName)){
			Row extendedRow = new Row(tableName);
			extendedRow.set(idColumnName, resourceid);
			if("SystemInfo".equals(tableName)) {
				extendedRow.set("MODEL",AssetUtil.getInstance().getComponentName(componentId));
			}
			if(productType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
				extendedRow.set(nameColumn, resourceRow.get("RESOURCENAME"));
			}
			if(productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
				extendedRow.set("ISSERVER",true);
			}
			dobj.addRow(extendedRow);
		}
		else if(tableName!=null && dobj.containsTable(tableName)) {
			Row extendedRow = dobj.getFirstRow(tableName);
			extendedRow.set(idColumnName, resourceid);
			if("SystemInfo".equals(tableName)) {
				extendedRow.set("MODEL",AssetUtil.getInstance().getComponentName(componentId));
			}
			if(productType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
				extendedRow.set(nameColumn, resourceRow.get("RESOURCENAME"));
			}
			if(productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
				extendedRow.set("ISSERVER",true);
			}
			dobj.updateRow(extendedRow);
		}
		// When the rebuilt owner details associate this asset with another one, updateAssetCosts
		// is called with the association target's id.
		if(ownerDO != null 	&& ownerDO.containsTable("ResourceAssociation")){
			Row asstRow = ownerDO.getFirstRow("ResourceAssociation");
			Long asstAssetId = (Long)asstRow.get("ASSTTORESOURCEID");
			AssetApiUtil.getInstance().updateAssetCosts(dobj,asstAssetId , true);
		}
		// A one-row copy holding the same RESOURCEID is passed through fillGeneratedValues, and
		// the Long read back is the id handed to each sub-request as resId.
		DataObject tempDO = DataAccessUtil.getInstance().constructDataObject();
		Row wsTempRow = new Row("Resources");
		wsTempRow.set("RESOURCEID", resourceid);
		tempDO.addRow(wsTempRow);
		tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
		Long resIdValue = (Long) tempDO.getFirstValue("Resources", "RESOURCEID");
		if ((apiRequest.subRequest != null) && (apiRequest.subRequest.size() > 0)) {
			List subReqs = (List)apiRequest.subRequest;
			// Every sub-request receives resId and, under subField plus the referenced entity
			// name, the asset entity's field with the parent field's name; network_adapter
			// sub-requests also learn whether the product is an IT resource.
			for (int ind=0;ind<subReqs.size();ind++) {
				APIRequest.SubApiRequest subRequest = (APIRequest.SubApiRequest)apiRequest.subRequest.get(ind);
				Field parentField = subRequest.parentField;
				String entityName = parentField.getRefEntity().getName();
				subRequest.setTransientValue("resId", resIdValue);
				Entity wsEntity = Entity.getByName("asset");
				String subReqName = parentField.getName();
				Field subField = wsEntity.getFieldByName(subReqName);
				subRequest.setTransientValue("subField"+entityName, subField);
				if ("network_adapter".equals(entityName)) {
					subRequest.setTransientValue("is_it_resource", AssetUtil.getInstance().isITResource(componentId));
				}
			}
		}
		// For asset-family entities a CI is created and its id stored in Resources.CIID. The CI
		// type comes from the product, but for workstation, virtual_host and virtual_machine a
		// SystemInfo row flagged ISSERVER switches it to the CI type mapped to the Server product
		// type.
		if ((apiRequest.entity.getName().equals("asset")) || (apiRequest.entity.getName().equals("workstation")) || ((apiRequest.entity.getName().equals("virtual_host")) || (apiRequest.entity.getName().equals("virtual_machine")))) {

			String ciName = (String)dobj.getRow("Resources").get("RESOURCENAME");
			Long productId = (Long)dobj.getRow("Resources").get("COMPONENTID");		
			CMDBUtil.getInstance();
			Long ciTypeId = CMDBUtil.getCITypeIdForComponent(productId);
		if(apiRequest.entity.getName().equals("workstation") || (apiRequest.entity.getName().equals("virtual_host")) || (apiRequest.entity.getName().equals("virtual_machine")))
		{
		Row systemInfoRow = dobj.getFirstRow("SystemInfo");
		if((Boolean)systemInfoRow.get("ISSERVER"))
		{
		CMDBUtil.getInstance();
		ciTypeId = CMDBUtil.getCITypeIdForComponentTypeID(AssetUtil.getInstance().getComponentTypeId("Server",true));
		}
		}
			String entityName = (apiRequest.entity.getName().equals("asset")) ? "assetci" : "workstationci";
		Long ci_id = populateCIDetails(ciName, productId, ciTypeId, apiRequest, entityName, dobj);
		dobj.getRow("Resources").set("CIID", ci_id);
		}
		return dobj;
			}
	
	/**
	 * Needs a ResourceToCost row in dobj. It adds a purchase-cost ResourceCost row with the
	 * current PURCHASECOST and a timestamp, and when isNew it also sets TOTALCOST to that purchase
	 * cost.
	 */
	private void updateCost(DataObject dobj, Object resourceid, boolean isNew) throws Exception {
        Long costFactorId=CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
        Row resourceToCost=dobj.getRow("ResourceToCost");
        Row costRow = new Row("ResourceCost");
        costRow.set("RESOURCEID", resourceid);
        costRow.set("RESOURCECOSTFACTORID", costFactorId);
        costRow.set("COST", resourceToCost.get("PURCHASECOST"));
        costRow.set("DATE", new Long(System.currentTimeMillis()));
        dobj.addRow(costRow);
        if(isNew){
            resourceToCost.set("TOTALCOST", resourceToCost.get("PURCHASECOST"));
            dobj.updateRow(resourceToCost);
        }
    }
	
	/**
	 * Writes CURRENTCOST to the existing ResourceToCost row, or adds a new row keyed by the first
	 * Resources row's id, so a ResourceToCost row exists afterwards either way.
	 */
	private void updateCurrentCost(DataObject dobj,Double currentCost) throws Exception {
		if(dobj.containsTable("ResourceToCost")) {
			Row resToCostRow = dobj.getRow("ResourceToCost");
			resToCostRow.set("CURRENTCOST",currentCost);
			dobj.updateRow(resToCostRow);
		}
		else {
			Row resToCostRow = new Row("ResourceToCost");
			Long resId = (Long) dobj.getFirstRow("Resources").get("RESOURCEID");
			resToCostRow.set("CURRENTCOST",currentCost);
			resToCostRow.set("RESOURCEID",resId);
			dobj.addRow(resToCostRow);
		}
	}


	/**
	 * Base list query plus joins from Resources to Resource_Fields, ComponentType to ResourceType
	 * and Resources to ResourceState.
	 */
	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		List listViewTables=new ArrayList();
		listViewTables.addAll(entity.getAllTablesForListView());
		listViewTables.remove("Resource_Fields");
		SelectQuery query = super.getSelectQueryWithoutSelectColumns();
		query.addJoin(new Join("Resources", "Resource_Fields", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));
		APIRequest apiReq = APIContext.getAPIRequest();
		ListInfo li = apiReq.inputData.getListInfo();
		if(li != null) {
			List<String> fieldsRequired = li.getRequiredFields();
			// Asking for is_loaned adds ResourceLease start and end as select columns and adds
			// loan_start and loan_end to the required fields, so the loan dates are fetched along
			// with it.
			if(fieldsRequired != null && fieldsRequired.contains("is_loaned")) {
				query.addSelectColumn(Column.getColumn("ResourceLease", "STARTTIME"));
				query.addSelectColumn(Column.getColumn("ResourceLease", "ENDTIME"));
				if(!fieldsRequired.contains("loan_start")) {
					fieldsRequired.add("loan_start");
				}
				if(!fieldsRequired.contains("loan_end")) {
					fieldsRequired.add("loan_end");
				}
				li.setFieldsRequired(fieldsRequired);
			}
		}
		Join j1=QueryUtil.getJoin("ComponentType", "ResourceType", "RESOURCETYPEID", "RESOURCETYPEID", 1);
		query.addJoin(j1);
		query.addJoin(QueryUtil.getJoin("Resources","ResourceState", "RESOURCESTATEID","RESOURCESTATEID",1));
		// setCriteria replaces whatever criteria the base query carried with the ResourceType.TYPE
		// condition on Consumable and Software.
		query.setCriteria(QueryUtil.getCriteria("ResourceType", "TYPE", new String[]{"Consumable","Software"},9));
		return query;
	}

	/**
	 * Builds the single-record query. An internal from_asset request selects only the CI row by
	 * CIID. Otherwise a restricted user outside the resource's site gets SDPAPIException 4002, and
	 * the query covers every entity table except Resource_Fields with all join flags true, plus
	 * the UDF tables, the ResourceType condition on Asset and Component, and the purchase lot,
	 * order item and order tables.
	 */
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String entityName = apiRequest.entity.getName();
		// resourceId only feeds the site check. For CI entity names without parentInfo it is
		// mapped from the CI id, while the criteria below use id as given.
		long resourceId = id;
		if(("assetci").equals(entityName) || ("workstationci").equals(entityName)) {
			if(apiRequest.getTransientValue("parentInfo") == null) {
				resourceId = CMDBUtil.getInstance().getResourceID(id);
			}
		}
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, 0);
		SelectQuery sql = null;
		List<String> allTables=new ArrayList<String>();
		allTables.addAll(entity.getAllTables());
		allTables.remove("Resource_Fields");
		boolean[] isLeftJoins = new boolean[allTables.size()];
		Arrays.fill(isLeftJoins, true);
		if(apiRequest.getTransientValue("parentInfo") != null)
		{
			sql=new SelectQueryImpl(Table.getTable("CI"));
			sql.addSelectColumn(Column.getColumn("CI", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), id, 0));
			return sql;
		}
		if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId))
		{
			throw new SDPAPIException(4002); 
		}
		sql = QueryConstructor.get(allTables, isLeftJoins, crit);
		sql.addSelectColumn(Column.getColumn("Resource_Fields", "RESOURCEID"));
		sql.addJoin(new Join("Resources", "Resource_Fields", new String[] { "RESOURCEID"}, new String[] { "RESOURCEID"}, 1));
		if(("workstationci").equals(entityName)){

			sql.addSelectColumn(Column.getColumn("Workstation_Fields", "WORKSTATIONID"));
			sql.addJoin(new Join("Resources", "Workstation_Fields", new String[] { "RESOURCEID"}, new String[] { "WORKSTATIONID"}, 1));
		}
		// Each UDF holder field of the entity has its table appended to the query by
		// UDFValueHandler.
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		for (Field udfField : fields) {
			UDFValueHandler.appendTableToQuery(sql, udfField, true);
		}
		ArrayList<String>  list=new ArrayList<String>();
		list.add("Asset");
		list.add("Component");
		sql.addSelectColumn(Column.getColumn("ResourceType", "TYPE"));

		sql.addJoin(new Join("ComponentType","ResourceType",new String[]{"RESOURCETYPEID"},new String[]{"RESOURCETYPEID"},
				2));

		// The TYPE condition is added with and to whatever criteria QueryConstructor produced, or
		// used alone when there were none; setCriteria at the end installs the result.
		Criteria cri=sql.getCriteria();
		if(cri == null){
			cri=new Criteria(Column.getColumn("ResourceType", "TYPE"),
					list.toArray(), 8);
		}else{
			cri=cri.and(new Criteria(Column.getColumn("ResourceType", "TYPE"),
					list.toArray(), 8));
		}
		 sql.addJoin(new Join("Resources","PurchaseLot",new String[]{"PURCHASELOTID"},new String[]{"PURCHASELOTID"},
		 1));
		 sql.addJoin(new Join("PurchaseLot","PurchaseOrderItem",new String[]{"PURCHASEORDERITEMID"},new String[]{"PURCHASEORDERITEMID"},
		 1));
		 sql.addJoin(new Join("PurchaseOrderItem","PurchaseOrder",new String[]{"PURCHASEORDERID"},new String[]{"PURCHASEORDERID"},
		 1));
		 sql.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
		 sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		 sql.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		 sql.setCriteria(cri);
		return sql;
	
	}

	/**
	 * Handles named filters itself. not_in_contract builds conditions against a RESOURCEID
	 * subquery on ContractDetails and, when it can be built, against the disposed derived column.
	 * Disposed matches DISPLAYSTATE Disposed. ws_for_unknown_processors, vm_server_type and
	 * all_states add nothing here, and any other name throws SDPAPIException 4001 for filter_by.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria c = null;
		JSONObject listInfoObj = input.getListInfo();
		if (!listInfoObj.isNull("filter_by")  && !listInfoObj.getJSONObject("filter_by").isNull("name")) {
			JSONObject filterBy = listInfoObj.getJSONObject("filter_by");
			if(((JSONObject)filterBy).getString("name").equals("not_in_contract")){
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ContractDetails"));
				subQuery.addSelectColumn(Column.getColumn("ContractDetails", "RESOURCEID"));
				Column d = new DerivedColumn("RESOURCEID", subQuery);

				c = new Criteria(new Column("Resources", "RESOURCEID"), d, 9);
				Criteria resourceCriteria = null;
				try {
					resourceCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), AssetApiUtil.getInstance().getDisposedDerivedColumn(), 9);
				} catch (Exception e) {
					e.printStackTrace();
				}
				c = (resourceCriteria != null) ? c.and(resourceCriteria) : c;
			}
			
			else if (((JSONObject)filterBy).getString("name").equalsIgnoreCase("Disposed")) {
				if (c == null) {
					c = QueryUtil.getCriteria("ResourceState", "DISPLAYSTATE", "Disposed", 0);
				} else {
					c = c.and(QueryUtil.getCriteria("ResourceState", "DISPLAYSTATE", "Disposed", 0));
				}
			}
			else if(!"ws_for_unknown_processors" .equals(filterBy.optString("name"))&&!"vm_server_type" .equals(filterBy.optString("name")) && !filterBy.getString("name").equals("all_states")){
				throw new SDPAPIException(4001,"filter_by");
			}
		}else{
			// With no named filter the base criteria apply, and a DISPLAYSTATE condition on
			// Disposed is added unless the request carries gsearch.
			c = super.getFilterCriteria(sq, input, navigationInfo);

			if (!input.getListInfo().has("gsearch") ) {
				if (c == null) {
					c = QueryUtil.getCriteria("ResourceState", "DISPLAYSTATE", "Disposed", 1);
				} else {
					c = c.and(QueryUtil.getCriteria("ResourceState", "DISPLAYSTATE", "Disposed", 1));
				}
			}
		}
		// For asset and workstation, a filter_by product type adds a
		// ComponentDefinition.COMPONENTTYPEID condition unless its internal name is Server. A
		// failed name lookup leaves the name null, and the condition is still added.
		if (entity.getName().equals("asset") || entity.getName().equals("workstation")) {
			Long componentTypeID = AssetApiUtil.getInstance().getFilterByData(input.getListInfo());
			if (componentTypeID != null) {
				String internalTypeName = null;
				try {
					internalTypeName = AssetApiUtil.getInstance().getInternalProductTypeName(componentTypeID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if ((internalTypeName == null) || (!internalTypeName.equals("Server"))) {
					Criteria criteria = new Criteria(
							Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), 
							componentTypeID, 
							0);
					c = (c == null) ? criteria : c.and(criteria);
				}
			}
		}
		return c;
	}
	
	/**
	 * Adds purchase_order as {id, name, custom_id} and purchase_order_no when a PurchaseOrder row
	 * exists. id and name go through String.valueOf, so a null column becomes the text "null".
	 * Without the row both keys are JSON null.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		if(dobj.containsTable("PurchaseOrder")){
			JSONObject purchase_order=new JSONObject();
			Row purchaseOrderRow=dobj.getRow("PurchaseOrder");
			purchase_order.put("id",String.valueOf(purchaseOrderRow.get("PURCHASEORDERID")));
			purchase_order.put("name",String.valueOf(purchaseOrderRow.get("PONAME")));
			purchase_order.put("custom_id",purchaseOrderRow.get("POCUSTOMID"));
			bean.put("purchase_order",purchase_order);
			bean.put("purchase_order_no",String.valueOf(purchaseOrderRow.get("PURCHASEORDERID")));
		}
		else{
			bean.put("purchase_order",JSONObject.NULL);
			bean.put("purchase_order_no",JSONObject.NULL);
		}
		return bean;
	}
	
	/**
	 * For the site lookup of a user with restricted asset access, joins SiteDefinition to
	 * UserSiteMapping on SITEID so that UserSiteMapping columns are available to the criteria; the
	 * criteria themselves come from the base.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {
		if (referEnt.getName().equals("site")) //Get only the sites for the users mapped to the particular site
			if(ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", apiRequest.userId))
		{
				joins.add(new Join("SiteDefinition","UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"},1));
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}

	/**
	 * Picks one rule by the referenced entity (product_type, department, asset_type, site,
	 * asset_state, product) or, failing those, by the used_by_asset referring field, and adds it
	 * onto baseCrit with and. The product_type and product rules compare component type ids with a
	 * derived column of COMPONENTTYPEID values for types joined to the Consumable and Software
	 * resource types.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt,Long id,  Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		String[] excludingTypes = {"Consumable","Software"};
		SelectQuery exclusingIds = new SelectQueryImpl(Table.getTable("ResourceType"));
		exclusingIds.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		exclusingIds.addJoin(new Join("ResourceType","ComponentType", new String[]{"RESOURCETYPEID"},new String[]{"RESOURCETYPEID"},2));
		exclusingIds.addJoin(new Join("ComponentType","ComponentDefinition", new String[]{"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},1));
		exclusingIds.setCriteria(new Criteria(Column.getColumn("ResourceType", "TYPE"), excludingTypes, 8));
		DerivedColumn dc = new DerivedColumn("RESOURCETYPEID", exclusingIds);
		Criteria prodTypeRuleForAssets =null;
		if("product_type".equals(referEnt.getName())) { //Restrict user view to the fetched information
			prodTypeRuleForAssets = new Criteria(
					Column.getColumn("ComponentType", "COMPONENTTYPEID"),
					dc, 
					9);
		} else if("department".equals(referEnt.getName())) {
			prodTypeRuleForAssets
				= new Criteria(
					Column.getColumn("DepartmentDefinition", "ISDELETED"),
					false,
					0);
		} else if("asset_type".equals(referEnt.getName())){
			prodTypeRuleForAssets
			= new Criteria(
				Column.getColumn("ResourceType", "TYPE"), 
				excludingTypes	, 
				9);
		} else if("site".equals(referEnt.getName())){
			// With no request the ServiceDeskUtil user stands in. Restricted users get conditions
			// on their UserSiteMapping user id and on SITEID against null; unrestricted users get
			// no site rule.
			Long userId = apiRequest != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();
			boolean restrictedAccess = false;
			restrictedAccess=ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId );
				if(restrictedAccess) {
					prodTypeRuleForAssets = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0);
					prodTypeRuleForAssets = prodTypeRuleForAssets.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 1));
				} 
		} else if("asset_state".equals(referEnt.getName())){
			prodTypeRuleForAssets
			=new Criteria(
					Column.getColumn("ResourceState", "DISPLAYSTATE"), 
					"Disposed", 
					3);
		} else if("product".equals(referEnt.getName())) {
			prodTypeRuleForAssets = new Criteria(
					Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), 
					dc, 
					9);
		} else if("used_by_asset".equals(referringField.getName())) {
			// The current resource comes from the navigation parent (mapped from a CI id under a
			// cmdb parent) or from the entity being edited. Conditions are then built on that id
			// and on TYPE Asset.
			Long currentResourceId = null;
			if(apiRequest.navigationInfo != null) {
				currentResourceId = apiRequest.navigationInfo.getParentId();
				if("cmdb".equals(apiRequest.navigationInfo.getParentEntity().getGroup())) {
					currentResourceId = CMDBUtil.getInstance().getResourceID(currentResourceId);
				} 
			} else {
				currentResourceId = apiRequest.inputData.getCurrentEntityID();
			}
			if(currentResourceId != null) {
				prodTypeRuleForAssets	= new Criteria(Column.getColumn("Resources", "RESOURCEID"), currentResourceId, 1);
			}
			if(prodTypeRuleForAssets != null) {
				prodTypeRuleForAssets = prodTypeRuleForAssets.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0));
			} else {
				prodTypeRuleForAssets	= new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0); 
			}
			// When the record id is not a component, a condition against the RESOURCEID values in
			// ResourceAssociation is added.
			if(!AssetApiUtil.getInstance().isComponentByResourceId(id)) {
				SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				subQuery1.addSelectColumn(Column.getColumn("ResourceAssociation", "RESOURCEID"));
				Column resId = new DerivedColumn("RESOURCEID", subQuery1);
				Criteria excludeResourceid = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resId, 9);
				prodTypeRuleForAssets  = prodTypeRuleForAssets.and(excludeResourceid);
			}
			// A final condition compares RESOURCESTATEID with the ids of the states whose
			// STATEDESC is Expired or Disposed.
			SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("ResourceState"));
			subQuery2.addSelectColumn(Column.getColumn("ResourceState", "RESOURCESTATEID"));
			subQuery2.setCriteria( new Criteria(Column.getColumn("ResourceState", "STATEDESC"),new String[]{"Expired","Disposed"}, 8));
			Column resStateId = new DerivedColumn("RESOURCESTATEID", subQuery2);
			Criteria excludeStateCri = new Criteria(Column.getColumn("Resources", "RESOURCESTATEID"), resStateId, 9);
			prodTypeRuleForAssets = prodTypeRuleForAssets.and(excludeStateCri);
		}
		if(baseCrit != null){
			baseCrit = baseCrit.and(prodTypeRuleForAssets);
		} else {
			baseCrit = prodTypeRuleForAssets;
		}
		return baseCrit;
	}
	
	
/**
 * Dispatches convenience operations: actions returns link sets, copy duplicates an asset,
 * configure_depreciation configures one or many assets, and asset_left_nav returns the products.
 * Any other name, and any branch that does not return, falls through to the base handler.
 */
@Override
public APIResult handleOperation(APIRequest apiRequest)throws SDPAPIException, Exception{
	EntityOperation operation = apiRequest.operation;
	String operationName = apiRequest.convenienceOperationName;
	// With a record id the product type comes from the resource (mapped from the CI id for
	// assetci) and header tabs are fetched. Without one, the id query parameter names the product
	// type, or the CI type for assetci, and a missing parameter returns common_links at once.
	if(operationName.equals("actions")){
		String category = null;
		String resourceType = null;
		Long productTypeID = null;
		JSONArray tabs= null;
		Long resId = (Long)apiRequest.entityId; 
		if(resId != null && apiRequest.entity.getName().equals("assetci")){
			 resId = CMDBUtil.getInstance().getResourceID(resId);
		}
		if(resId !=null){
			productTypeID = AssetUtil.getInstance().getComponentTypeId(AssetApiUtil.getComponentID(resId));
			resourceType	 = AssetUtil.getInstance().getResourceTypeForComponentTypeId(productTypeID);
			tabs = AssetApiUtil.getInstance().getHeaderTabs(apiRequest);
		}else{
			Map<String, String[]> typeMap = apiRequest.inputData.getParams();
			String[] typeIds = typeMap.get("id");
			if(typeIds == null) {
				apiRequest.setTransientValue("type", "common_links");
				return new AssetApiUtil().getLinks(apiRequest);	
			}
			if(apiRequest.entity.getName().equals("assetci")){
				CMDBUtil.getInstance();
				productTypeID = CMDBUtil.getComponentTypeIdForCITypeId(Long.valueOf(typeIds[0]));  
			} else {
				productTypeID = Long.valueOf(typeIds[0]);
			}
			resourceType	 = AssetUtil.getInstance().getResourceTypeForComponentTypeId(productTypeID);
		}
		// Asset types choose it_asset_links or asset_links by IT or Non-IT category, Component
		// types choose common_links, and fetched tabs are added under _links.tabs. Any other
		// resource type goes to the base handler.
		if(resourceType !=null && resourceType.equals("Asset")){
			category	= 	AssetApiUtil.getResourceCategoryForComponentType(productTypeID);
			if(category.equals("IT")){
				apiRequest.setTransientValue("type", "it_asset_links");
			}else if(category.equals("Non-IT")){
				apiRequest.setTransientValue("type", "asset_links");
			}
			if(tabs != null){
				APIResult result = AssetApiUtil.getInstance().getLinks(apiRequest);
				result.getResultJSON(EntityOperation.GET).getJSONObject("_links").put("tabs", tabs);
				return result;
			}
			return AssetApiUtil.getInstance().getLinks(apiRequest);
			}
		if(resourceType !=null && resourceType.equals("Component")){
				apiRequest.setTransientValue("type", "common_links");
				if(tabs != null){
					APIResult result = AssetApiUtil.getInstance().getLinks(apiRequest);
					result.getResultJSON(EntityOperation.GET).getJSONObject("_links").put("tabs", tabs);
					return result;
				}
				return AssetApiUtil.getInstance().getLinks(apiRequest);
			}else{
			return super.handleOperation(apiRequest);
		}
	}else if(operationName.equals("copy")){
		InputData input = apiRequest.inputData;
		JSONObject inputObj = input.getInputJSON();
		if(inputObj != null){
			// number_copies is read as a JSON string. A count of zero or less returns an
			// unsuccessful copy_asset response with a localized message instead of throwing.
			int count = Integer.parseInt((String)inputObj.getJSONObject("copy").get("number_copies"));	
			if(count <= 0){
				EntityMessages em = new EntityMessages();
				em.addLocalizedSuccessMessage("sdp.security.settings.api.negative.value.errmsg"); 
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_asset",false); 
				er.addMessages(em);
				return new APIResult(er);
			}
			// Copying an IT resource needs license count left; otherwise SDPAPIException 7001
			// reports the allowed workstation count.
			if (AssetApiUtil.getInstance().isITResource(apiRequest.entityId)
					&& !AssetUtil.getInstance().isLicenseCountAvailable())
				throw new SDPAPIException("Your license type does not allow you to add or discover more than "
						+ (AssetUtil.getInstance().getWorkstationCount()) + " IT assets.", 7001);
			return AssetApiUtil.getInstance().handleCopyAsset(apiRequest.entityId,count,apiRequest.userId, apiRequest);
		}
	}else if(operationName.equals("configure_depreciation")){
		InputData input = apiRequest.inputData;
		// With an entity id depreciation is configured for that one asset, otherwise for the
		// assets described in config.
		JSONObject inputObj = input.getInputJSON().getJSONObject("config");
		if(inputObj != null){
			if(apiRequest.entityId != null) {
				return AssetApiUtil.getInstance().configureDepreciationForAsset(apiRequest,inputObj);
			} else {
				return AssetApiUtil.getInstance().configureDepreciationForAssets(apiRequest,inputObj);	
			}
		}
	}
	     else if (operationName.equals("asset_left_nav")) {
		return AssetApiUtil.getInstance().getProductsAsJson();
	}

	return super.handleOperation(apiRequest);
}

	/**
	 * product_depreciation is served by ComponentDepreciation rows joined from ComponentDefinition
	 * on COMPONENTID; every other collection field uses the base query.
	 */
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		if(field.getName().equals("product_depreciation"))
		{
			SelectQuery sql = new SelectQueryImpl(new Table("ComponentDefinition"));
			sql.addJoin(new Join("ComponentDefinition", "ComponentDepreciation",new String[] { "COMPONENTID"},new String[] { "COMPONENTID"}, 1));
			sql.addSelectColumn(Column.getColumn("ComponentDepreciation","*"));	
			return sql;
		}
		return super.getSelectQueryForCollectionField(field, id);
	}

	/**
	 * Asset API param fields are mapped to CMDB API fields for update asset
	 * update CI attributes for performing actual operations
	 **/
	public void updateCIDetails(APIRequest apiRequest, String entityName, Long entityID, DataObject dObj, Map<String, FieldDiff> fieldDiff) throws Exception {
			// The CI id comes from the bean's ci.id or, when absent, from the resource.
			// latestCITypeId starts as that CI's current type and is replaced when a
			// workstation/server switch below changes it, and it then feeds the relationship
			// rebuild and the attribute field name.
			AssetBean newBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
			Boolean hasAssociationChanged = newBean.getAssociationChange();
		Long ciId = null;
		Long latestCITypeId = null;
		if(newBean.isNull("ci"))                                                        //Get the ci id for Non-cmdb products
		ciId = CMDBUtil.getInstance().getCIIDForResourceId(entityID);
		else
		ciId = newBean.getJSONObject("ci").getLong("id");
		latestCITypeId = CMDBUtil.getInstance().getCITypeId(ciId);
		// For workstationci, a vm_type of 1 or 2 or is_server true moves a CI whose top parent
		// type is Workstation to a Server-mapped type, and is_server false moves a Server-rooted
		// CI to a Workstation-mapped type. In both cases the row of the old type's table is
		// deleted in dObj, and handleCITypeChange returns the DataObject used from then on.
		if ("workstationci".equals(entityName)) {
			DataObject ciObject = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, 0));
			dObj.merge(ciObject);
			Long ciTypeId = (Long) dObj.getFirstValue("CI", "CITYPEID");
			Long topMostParentCITypeId = CMDBUtil.getInstance().getTopMostParentCITypeID(ciTypeId);
			Integer vmTypeId = 0;
			if(!newBean.isNull("vm_type")) {
				vmTypeId = newBean.getInt("vm_type");		
			}
			if(((!newBean.isNull("vm_type")) && (vmTypeId.equals(1) || vmTypeId.equals(2))) || (!newBean.isNull("is_server") && (Boolean)newBean.get("is_server")))
			{
				if(CMDBUtil.getInstance().getInternalCITypeId("Workstation").equals(topMostParentCITypeId)){
					DataObject ciTypeObject = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), CMDBUtil.getInstance().getInternalCITypeId("Workstation"), 0));
					String tableName = (String) ciTypeObject.getFirstValue("CIType", "TABLENAME");
					ciObject = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, "CIID"), ciId, 0));
					if (ciObject != null && ciObject.containsTable(tableName)) {
						dObj.merge(ciObject);
						Row wsCiRow = dObj.getFirstRow(tableName);
						dObj.deleteRow(wsCiRow);
					}
					String editedProdType = AssetUtil.getInstance().getEditedProductType("Server");
					
					Long newCItypeId = AssetUtil.getInstance().getMappedCITypedForComponent(AssetUtil.getInstance().getComponentTypeId(editedProdType),dObj, ciTypeId);

					// When the mapping returns the same default CI type, the internal Server type
					// is used instead so the type still changes.
					if(CMDBUtil.getInstance().isDefaultCIType(ciTypeId) && ciTypeId.equals(newCItypeId)){
						newCItypeId = CMDBUtil.getInstance().getInternalCITypeId("Server");
					}
					latestCITypeId = newCItypeId;
					dObj = CMDBUtil.getInstance().handleCITypeChange(ciId, newCItypeId, dObj);
				}
			}
			if((!newBean.isNull("is_server") &&  !((Boolean)newBean.get("is_server"))) && CMDBUtil.getInstance().getInternalCITypeId("Server").equals(topMostParentCITypeId)){
				DataObject ciTypeObject = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), CMDBUtil.getInstance().getInternalCITypeId("Server"), 0));
				String tableName = (String) ciTypeObject.getFirstValue("CIType", "TABLENAME");
				ciObject = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, "CIID"), ciId, 0));
				if (ciObject != null && ciObject.containsTable(tableName)) {
					dObj.merge(ciObject);
					Row wsCiRow = dObj.getFirstRow(tableName);
					dObj.deleteRow(wsCiRow);
				}
				String editedProdType = AssetUtil.getInstance().getEditedProductType("Workstation");
				
				Long newCItypeId = AssetUtil.getInstance().getMappedCITypedForComponent(AssetUtil.getInstance().getComponentTypeId(editedProdType),dObj, ciTypeId);

				// The same fallback for the move back: a default type that maps to itself is
				// replaced by the internal Workstation type.
				if(CMDBUtil.getInstance().isDefaultCIType(ciTypeId) && ciTypeId.equals(newCItypeId)){
					newCItypeId = CMDBUtil.getInstance().getInternalCITypeId("Workstation");
				}
				latestCITypeId = newCItypeId;
				dObj = CMDBUtil.getInstance().handleCITypeChange(ciId, newCItypeId, dObj);
			}

			EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
			Long newHostId = null;
			Long oldHostId = null;
			WorkstationBean wsBean = (WorkstationBean)newBean;
			if(!wsBean.isNull("vm_host")){
				newHostId = wsBean.getJSONObject("vm_host").getLong("id");
			}
			if(!oldBean.isNull("vm_host")){
				oldHostId = oldBean.getJSONObject("vm_host").getLong("id");
			}
			// Host change compares the old and new vm_host ids with null as a value: null to 5, 5
			// to null and 5 to 6 each set has_host_changed and old_host_id on the bean, while 5 to
			// 5 does not.
			if((oldHostId != null && !oldHostId.equals(newHostId)) || newHostId != null && (!newHostId.equals(oldHostId))){
				wsBean.put("has_host_changed", true);
				wsBean.put("old_host_id", oldHostId);
			}
			if(wsBean.has("has_host_changed") && ((Boolean)wsBean.get("has_host_changed"))){
				// The CI relationship to the previous host is deleted through the delete API, and
				// a status other than 2000 throws SDPAPIException 4004. VM relationships are
				// rebuilt when a new host is given.
				Long ciRelationshipId = CMDBApiUtil.getInstance().getRelationshipId(ciId, CMDBUtil.getInstance().getCIIDForResourceId(oldHostId));
				if(ciRelationshipId != null){
					APIRequest subReq = SDPAPIUtil.invokeDeleteAPI("ci_relationship", ciRelationshipId, null, apiRequest.userId, true, true, false, null);
					if(subReq.result.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getLong("status_code") != 2000L){
						throw new SDPAPIException(4004, "Deletion of the CI relationship ID " + ciRelationshipId + " failed.");
					}
				}

				if(!wsBean.isNull("vm_host")){
					CMDBApiUtil.getInstance().handleVMRelationships(dObj, true, wsBean.getVMHost());
				}
			}
		}
		// Unless the edit is an association change or touches loan dates, the owner's previous CI
		// relationship row is deleted in dObj, and relationships are rebuilt from the bean's user,
		// department and used-by asset for the latest CI type.
		if(hasAssociationChanged == null || !hasAssociationChanged) {
			if((fieldDiff == null) || ((!(fieldDiff.containsKey("loan_start"))) && (!(fieldDiff.containsKey("loan_end"))))){
				Long oldCIRelationshipID = null;
				DataObject oldOwnerDetails = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), entityID, 0));
				if(oldOwnerDetails != null && oldOwnerDetails.containsTable("ResourceOwner")) {
					Row oldOwnerRow = oldOwnerDetails.getFirstRow("ResourceOwner");
					Long ciRelId = (Long)oldOwnerRow.get("CIRELATIONSHIPID");
					DataObject ciRelObject = DataAccessUtil.getInstance().get("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), ciRelId, 0));
					if(ciRelObject != null && ciRelObject.containsTable("CIRelationships")) {
						ciRelObject.deleteRow(ciRelObject.getFirstRow("CIRelationships"));	
						dObj.merge(ciRelObject);
					}
				}
				CMDBApiUtil.getInstance().handleCIRelationshipsForAssetUpdation(ciId, newBean.getUserID(), newBean.getDepartmentID(), newBean.getUsedByAssetID(), apiRequest.userId, latestCITypeId, dObj);
			}
		}
		// Name and site changes are mirrored to CI.CINAME and CI.SITEID; CI and ResourceLocation
		// rows are merged from the database when dObj lacks them.
		if(fieldDiff != null && (fieldDiff.containsKey("name")))
		{
			if(!dObj.containsTable("CI"))
			{
				DataObject ciObject = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, 0));
				dObj.merge(ciObject);
			}
			Row ciRow = dObj.getFirstRow("CI");
			ciRow.set("CINAME", (String)dObj.getFirstValue("Resources", "RESOURCENAME"));
			dObj.updateRow(ciRow);
		}
		if(fieldDiff != null && (fieldDiff.containsKey("site")))
		{
			if(!dObj.containsTable("ResourceLocation"))
			{
				DataObject locObject = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), entityID, 0));
				dObj.merge(locObject);
			}
			if(!dObj.containsTable("CI"))
			{
				DataObject ciObject = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, 0));
				dObj.merge(ciObject);
			}
			Row ciRow = dObj.getFirstRow("CI");
			Row locRow = dObj.getFirstRow("ResourceLocation");
			ciRow.set("SITEID", locRow.get("SITEID"));
			dObj.updateRow(ciRow);
		}
		// The attribute key is ci_ plus the lowercased CI type table name plus _fields. Outside IT
		// helpdesk, for default CI types, the part after the last underscore is dropped: table
		// abc_def gives ci_abc_fields instead of ci_abc_def_fields.
		String tableName = CMDBUtil.getCITypeTableName(latestCITypeId).toLowerCase();
		String fieldName = "ci_" + tableName + "_fields";
		if(!MDHSettings.getInstance().isITHelpdesk() && CMDBUtil.getInstance().isDefaultCIType(latestCITypeId) && !tableName.startsWith("CIType")){
			fieldName = "ci_" + tableName.substring(0,tableName.lastIndexOf("_")) + "_fields";
		}
		// When the body for this entity carries the attribute object or ci_default_fields, they
		// are forwarded in an internal update that always targets assetci, tagged from_asset. A
		// status other than 2000 throws SDPAPIException 4001 with the first response message.
		JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject(apiRequest.entity.getName());
		if((inputJSON != null) && (inputJSON.has(fieldName) || inputJSON.has("ci_default_fields"))){
			JSONObject inputData = new JSONObject();
			if(inputJSON.has(fieldName))
			{
				inputData = new JSONObject().put(fieldName, inputJSON.get(fieldName));
				if(inputJSON.has("ci_default_fields"))
				{
					inputData.put("ci_default_fields", inputJSON.get("ci_default_fields"));
				}
			} else {
				inputData = new JSONObject().put( "ci_default_fields",inputJSON.get("ci_default_fields"));
			}
			HashMap transientMap = new HashMap();
			transientMap.put("parentInfo", "from_asset");
			APIRequest internalRequest = SDPAPIUtil.invokeUpdateAPI("assetci", ciId, null, inputData, apiRequest.userId, false, true, false, false, transientMap, false);
			JSONObject responseObject = (JSONObject)internalRequest.er.getResultJSON(EntityOperation.UPDATE);
				if (responseObject.getJSONObject("response_status").getLong("status_code") != 2000L) {
					JSONArray responseMessages = responseObject.getJSONObject("response_status").getJSONArray("messages");
					throw new SDPAPIException(4001,	responseMessages.getJSONObject(0).getString("message"));
				}

		}
	}

	/**
	 * Asset API param fields are mapped to CMDB API fields for adding asset
	 * populate CI attributes for performing actual operations
	 **/
	public Long populateCIDetails(String ciName, Long componentId, Long ciTypeId, APIRequest apiRequest, String entityName, DataObject dObj) throws Exception {
		// Creates the CI for a new asset through the internal add API and returns its id. The
		// input starts with name, CI type, product and state id 1, then copies user, department,
		// used_by_asset, state (replacing the default) and site from the bean, and the attribute
		// object under the same derived key as updateCIDetails.
		JSONObject inputData = new JSONObject().put("name", ciName).put("ci_type",new JSONObject().put("id", ciTypeId)).put("state", new JSONObject().put("id", 1)).put("product",new JSONObject().put("id", componentId));
		HashMap transientMap = new HashMap();
		AssetBean currentBean = (AssetBean)apiRequest.inputData.getCurrentBeanObject();
		transientMap.put("parentInfo", "from_asset");
		if(("virtual_host").equals(apiRequest.entity.getName()) || ("virtual_machine").equals(apiRequest.entity.getName())) {
		transientMap.put("isVirtualDevice", "true");
		}
		if(!currentBean.isNull("user"))
			inputData.put("user", currentBean.get("user"));
		if(!currentBean.isNull("department"))
			inputData.put("department", currentBean.get("department"));
		if(!currentBean.isNull("used_by_asset"))
			inputData.put("used_by_asset", currentBean.get("used_by_asset"));
		if(!currentBean.isNull("state"))
			inputData.put("state", currentBean.get("state"));
		if(!currentBean.isNull("site"))
			inputData.put("site", currentBean.get("site"));
		CMDBUtil.getInstance();
		String tableName = CMDBUtil.getCITypeTableName(ciTypeId).toLowerCase();
		String fieldName = "ci_" + tableName + "_fields";
		if(!MDHSettings.getInstance().isITHelpdesk() && CMDBUtil.getInstance().isDefaultCIType(ciTypeId) && !tableName.startsWith("CIType")){
			fieldName = "ci_" + tableName.substring(0,tableName.lastIndexOf("_")) + "_fields";
		}
		if(!currentBean.isNull(fieldName)){
			inputData.put(fieldName, currentBean.get(fieldName));
		}
		// For workstationci with a vm_type other than 0, vm_type and any present vm_platform,
		// vm_name, vm_host and allowed_vms are forwarded.
		if("workstationci".equals(entityName)) {
		Integer normalDeviceId = 0;
			if((!currentBean.isNull("vm_type")) && (!(normalDeviceId.equals(currentBean.get("vm_type"))))) {
			inputData.put("vm_type", currentBean.get("vm_type"));
				if((!currentBean.isNull("vm_platform")) )
				inputData.put("vm_platform", currentBean.get("vm_platform"));
				if((!currentBean.isNull("vm_name")) )
				inputData.put("vm_name", currentBean.get("vm_name"));
				if((!currentBean.isNull("vm_host")) )
				inputData.put("vm_host", currentBean.get("vm_host"));
				if((!currentBean.isNull("allowed_vms")) )
				inputData.put("allowed_vms", currentBean.get("allowed_vms"));
			}
		}
		// Tagged from_asset, the transient value checked by convertToDO, updateDOForEdit and
		// getSelectQueryForEntityGet. isVirtualDevice is added for virtual_host and
		// virtual_machine.
		APIRequest internalRequest = SDPAPIUtil.invokeAddAPI(entityName, null, inputData, apiRequest.userId, true, true, false, false, transientMap, false);
		JSONObject responseObject = internalRequest.er.getResultJSON(EntityOperation.ADD);
				// A status other than 2000 throws SDPAPIException 4001 with the first message.
				// Otherwise the created id is read from the GET result, and a ci_relation_id left
				// on the internal request is stored as the owner row's CIRELATIONSHIPID.
				if (responseObject.getJSONObject("response_status").getLong("status_code") != 2000L) {
					JSONArray responseMessages = responseObject.getJSONObject("response_status").getJSONArray("messages");
					throw new SDPAPIException(4001,	responseMessages.getJSONObject(0).getString("message"));
		}
		JSONObject internalResponse = internalRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(entityName);
		Long ci_id = (Long) internalResponse.get("id");
		Object ciRelId = internalRequest.getTransientValue("ci_relation_id");
		if(ciRelId != null &&  dObj.containsTable("ResourceOwner")){
			Row ownerRow = dObj.getFirstRow("ResourceOwner");
			ownerRow.set("CIRELATIONSHIPID", ciRelId);
			dObj.updateRow(ownerRow);
		}
		return ci_id;
	}
	
	/**
	 * Records CI history and always returns null. On edit the CI row is merged into newdo when
	 * missing and history is written against a clone of olddo. On add, when newdo holds a CI row,
	 * the CI-add history rows are merged into it. A dataFrom value sets the form's operation mode
	 * in both cases.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if ("edit".equals(operation)) {
			AddCIForm form = new AddCIForm();	
			if(!newBean.isNull("dataFrom")){
				UserAPIUtil.getInstance().setOperationMode(form, newBean.getString("dataFrom"));
			}
			if (!newdo.containsTable("CI")) {
				DataObject ciDO = DBUtilities.getInstance().getRows("CI", new Criteria(Column.getColumn("CI", "CIID"),
						CMDBUtil.getInstance().getCIIDForResourceId((Long) id), 0));
				newdo.merge(ciDO);
	}
			CMDBUtil.getInstance().insertCIHistoryInfo(newdo, form, (DataObject) olddo.clone(), false);
		} else if ("add".equals(operation)) {
			if (newdo.containsTable("CI")) {
				AddCIForm form = new AddCIForm();	
				String editMode = null;
				if(!newBean.isNull("dataFrom")){
					UserAPIUtil.getInstance().setOperationMode(form, newBean.getString("dataFrom"));
				}
				DataObject dObj = CMDBUtil.getInstance().handleCIHistoryForCIAdd(form, id, editMode, newBean.getString("name"));
			newdo.merge(dObj);
			
		}
		}
		return null;
	}

	/**
	 * Hides fields from metadata in layers before deferring to the base: state_history_comments
	 * always, ci without the EnableCMDB role, discovery and loan fields for asset and assetci by
	 * template product type, system fields for workstation-family entities, system fields of
	 * existing records by their resource, and subentity or excluded fields in the advanced_filter
	 * context. Lookup exceptions are printed and evaluation continues with the next layer.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		String fieldName = field.getName();
		String entityName = entity.getName();
		if (fieldName.equals("state_history_comments")) {
			return false;
				}
		if (fieldName.equalsIgnoreCase("ci")) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			try {
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB", apiRequest.userId)) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (((entityName.equals("asset")) || (entityName.equals("assetci"))) && (inputData.getInputJSON() != null)) {
			if (fieldName.equalsIgnoreCase("ip_addresses")
					|| (fieldName.equalsIgnoreCase("primary_ip"))
					|| (fieldName.equals("sys_description"))
					|| (fieldName.equals("sys_name"))
					|| (fieldName.equals("discovered_serial_number"))
					|| (fieldName.equals("sys_location"))
					|| (fieldName.equals("sys_uptime"))
					|| (fieldName.equals("is_personal"))
					|| (fieldName.equals("mac_address"))
					|| (fieldName.equals("device_type"))
					|| (fieldName.equals("loan_start")) 
					|| (fieldName.equals("loan_end"))
					|| (fieldName.equals("is_loaned"))) {
				// The template product type comes from the body's template.id; for assetci it is a
				// CI type and is mapped to a product type. Loan fields are shown for any type that
				// is not Component, is_personal only for Smart Phone and Tablet, and the remaining
				// fields only for IT assets.
				Long productTypeId = (Long) ((JSONObject) inputData.getInputJSON().opt("template")).opt("id");
				if (entityName.equals("assetci")) {
					try {
						productTypeId = CMDBUtil.getComponentTypeIdForCITypeId(productTypeId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (productTypeId != null) {
					try {
						String componentTypeName = AssetApiUtil.getInstance()
								.getInternalProductTypeName(productTypeId);
						if (fieldName.equals("description")) {
							return false;
						}
						if (fieldName.equals("is_personal")
								&& ((componentTypeName == null) || ((componentTypeName != null)
										&& (!componentTypeName.equals("Smart Phone"))
										&& (!componentTypeName.equals("Tablet"))))) {
							return false;
						}
						String resourceType = AssetApiUtil.getResourceTypeForComponentTypeId(productTypeId);
						String resourceCategory = AssetApiUtil.getResourceCategoryForComponentType(productTypeId);
						if (fieldName.equals("loan_start") || fieldName.equals("loan_end") || fieldName.equals("is_loaned")) {
							if (resourceType.equals("Component")) {
								return false;
							} else {
								return true;
						}
						} else if ((!resourceType.equals("Asset")) || (!resourceCategory.equals("IT"))) {	
								return false;
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (entityName.equals("workstation") || entityName.equals("workstationci") || entityName.equals("virtual_host")
				|| entityName.equals("virtual_machine")) {
			if (fieldName.equals("sys_description")
					|| (fieldName.equals("sys_name"))
					|| (fieldName.equals("discovered_serial_number"))
					|| (fieldName.equals("sys_location"))
					|| (fieldName.equals("sys_uptime"))
					|| (fieldName.equals("is_personal"))) {
				return false;
			}
			if (entityName.equals("virtual_machine")
					&& (fieldName.equals("allowed_vms")
							|| (fieldName.equals("installed_vms"))
							|| (fieldName.equals("vm_name")))) {
				return false;
			}
			// disk_space is hidden when creating, that is when there is no entity id, and
			// logical_cpu_count is shown only for virtual_host.
			if ((inputData.getEntityId() == null) && (fieldName.equals("disk_space"))) {
				return false;
			}
			if (!entityName.equals("virtual_host")) {
				if (fieldName.equals("logical_cpu_count")) {
					return false;
		}
			}
		}
		// For an existing record the resource decides, with CI ids mapped first: system fields are
		// hidden on workstations and non-IT resources, and is_personal on anything other than
		// Smart Phone and Tablet.
		if (inputData.getEntityId() != null) {
			Long resID = (Long) inputData.getEntityId();
			try {
				if (entityName.equals("assetci") || entityName.equals("workstationci")) {
					resID = CMDBUtil.getInstance().getResourceID(resID);
				}
				if (fieldName.equals("sys_description")
						|| (fieldName.equals("sys_name"))
						|| (fieldName.equals("discovered_serial_number"))
						|| (fieldName.equals("sys_location"))
						|| (fieldName.equals("sys_uptime"))
						|| (fieldName.equals("is_personal"))) {
					AssetApiUtil.getInstance();
					Long componentId = AssetApiUtil.getComponentID(resID);
					String coponentTypeName = AssetUtil.getInstance().getComponentType(componentId);
					if (AssetUtil.getInstance().isWorkstation(resID)) {
						return false;
					} else if (!AssetUtil.getInstance().isITResource(componentId)) {
						return false;
					} else if (fieldName.equals("is_personal") && (!coponentTypeName.equals("Smart Phone"))
							&& (!coponentTypeName.equals("Tablet"))) {
						return false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// In advanced_filter, ci is hidden when it is in the subentity list. For asset and
		// workstation, other subentity fields follow the template's category, hidden for Non-IT
		// and shown otherwise, without reaching the base check.
		if ((inputData != null) && (inputData.getContextParam() != null)
				&& (inputData.getContextParam().equals("advanced_filter"))) {
			if (AssetConstants.ASSET_SUBENTITY_LIST.contains(fieldName)) {
				if (fieldName.equals("ci")) {
					return false;
				}
			}
		}
		if (((entityName.equals("asset")) || (entityName.equals("workstation"))) && (inputData != null)
				&& (inputData.getContextParam() != null)
				&& (inputData.getContextParam().equals("advanced_filter"))) {
			if (AssetConstants.ASSET_SUBENTITY_LIST.contains(fieldName)) {
				Long productTypeId = (Long) ((JSONObject) inputData.getInputJSON().opt("template")).opt("id");
				String category = null;
				try {
					category = AssetApiUtil.getResourceCategoryForComponentType(productTypeId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if ((category != null) && (category.equals("Non-IT"))) {
					return false;
				} else {
					return true;
				}
			}
		}
		if ((inputData != null) && (inputData.getContextParam() != null)
				&& (inputData.getContextParam().equals("advanced_filter"))) {
			if (AssetConstants.EXCLUDE_FIELD_LIST.contains(fieldName)) {
				return false;
			}
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	/**
	 * In advanced_filter for asset and workstation subentity fields, the id, workstation and
	 * workstationid children are hidden, and other children are shown unless the template's
	 * category is Non-IT.
	 */
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		String fieldName = f.getName();
		if (((entity.getName().equals("asset")) || (entity.getName().equals("workstation"))) && (inputData != null)
				&& (inputData.getContextParam() != null)
				&& (inputData.getContextParam().equals("advanced_filter"))
				&& (AssetConstants.ASSET_SUBENTITY_LIST.contains(fieldName))) {
			if (childfield.getName().equals("id") || childfield.getName().equals("workstation")
					|| childfield.getName().equals("workstationid")) {
				return false;
			} else {
				Long productTypeId = (Long) ((JSONObject) inputData.getInputJSON().opt("template")).opt("id");
				String category = null;
				try {
					category = AssetApiUtil.getResourceCategoryForComponentType(productTypeId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if ((category != null) && category.equals("Non-IT")) {
					return false;
				} else {
					return true;
				}
			}
		}
		return super.includeChildFields(f, childfield, inputData);
	}

	/**
	 * Only deletes reach the base system log; other operations log nothing here.
	 */
	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		if (operation.equals(EntityOperation.DELETE)) {
		super.populateSystemLog(resultJSON, operation, fieldDiff);
	}
	}

	/**
	 * For deletes the message is replaced by one naming the asset; a missing name gives an empty
	 * string through optString.
	 */
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		StringBuffer assetBuffer = new StringBuffer();
		if (operation.equals(EntityOperation.DELETE)) {
			assetBuffer = assetBuffer.append("Deleted the assets[" + resultJSON.optString("name") + "]");
			sysLogInfo.put("message", assetBuffer.toString());
		}
		return sysLogInfo;
	}
	/**
	 * Outside advanced_filter, asset and workstation metadata is extended with CI attributes. The
	 * CI type is chosen in order: the template product type from the body, whose missing mapping
	 * throws SDPAPIException 4001; then the record's own CI type when an entity id is given; then
	 * Base Element.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		InputData inputData = apiRequest.inputData;
		JSONObject metaObj = super.getMetaInfoFor(apiRequest);
		if((inputData == null) || (inputData.getContextParam() == null) || (!inputData.getContextParam().equals("advanced_filter")))
		{	String entityName = apiRequest.entity.getName();
			if (entityName.equals("asset") || entityName.equals("workstation")) {
				if (entityName.equals("workstation") || entityName.equals("workstationci"))
				{
				// Workstation metadata also marks computer_system.bios_date as neither searchable
				// nor sortable.
				metaObj.optJSONObject("fields").optJSONObject("computer_system").optJSONObject("fields").optJSONObject("bios_date").put("searchable", false).put("sortable", false);
				} 
									Long productTypeId = null;
					Long ciTypeId = null;
					JSONObject jObj = apiRequest.inputData.getInputJSON();
					if ((jObj != null) && jObj.has("template")) {
						productTypeId = jObj.getJSONObject("template").optLong("id");
						ciTypeId = CMDBUtil.getCITypeIdForComponentTypeID(productTypeId);
						if (ciTypeId == null)
							throw new SDPAPIException(4001, "id");
					}
					if (apiRequest.entityId != null) {
						Long entityId=(Long)apiRequest.entityId;
							ciTypeId=CMDBUtil.getInstance().getCITypeIdForResource(entityId);
					}
					if (ciTypeId == null)
						ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element"));
					CMDBApiUtil.getInstance().getMetaData(apiRequest, metaObj, entity, ciTypeId);
					return metaObj;
				}
			
			}
		return metaObj;
		}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query,
			ListInfo input) throws Exception {
		// CI attribute names are removed from the required fields before the base builds the
		// select columns; for asset and workstation lists converToJSONArray adds CI attribute data
		// separately.
		List<String> neededFields = input.getRequiredFields();
		if((neededFields != null) && (neededFields.size() > 0)){
			neededFields = CMDBApiUtil.getInstance().removeCIAttFromFieldsRequired(neededFields);
			input.setFieldsRequired(neededFields);
		}
		super.addSelectColumnsToSelectQuery(query, input);

        }
	/**
	 * Adds conditions for parent_asset and child_asset lookups under asset_attachment and
	 * component_attachment parents. They use ResourceAssociation subqueries, keyed by the
	 * grandparent id where one is set, and TYPE conditions on Asset or Component. Both fields also
	 * get the disposed derived column condition.
	 */
	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
			throws Exception {
		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if (referringField.getName().equals("child_asset") && (apiRequest.navigationInfo.getParentEntity().getName().equals("asset_attachment"))) {
			Long parent = navInfo.getGrandParentInfo().getParentId();
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), "RESOURCEID"));
			Column der = new DerivedColumn("RESOURCEID", subQuery);
			Criteria assetCriteria = new Criteria(Column.getColumn("Resources", referringField.getColumnName()), der, 9);
			SelectQuery associationSubQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			associationSubQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), "ASSTTORESOURCEID"));
			Column derivedColumn = new DerivedColumn("ASSTTORESOURCEID", associationSubQuery);
			assetCriteria = assetCriteria.and(new Criteria(Column.getColumn("Resources", referringField.getColumnName()), derivedColumn, 9));
			assetCriteria = assetCriteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 2));
			criteria = (criteria != null) ? criteria.and(assetCriteria) : assetCriteria;
		} else if (referringField.getName().equals("child_asset") && (apiRequest.navigationInfo.getParentEntity().getName().equals("component_attachment"))){
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
				subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()), 0);
				subQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation", "ASSTTORESOURCEID", navInfo.getGrandParentInfo().getParentId()));
				Column der = new DerivedColumn(referringField.getColumnName(), subQuery);
				Criteria componentCriteria = new Criteria(Column.getColumn("Resources", referringField.getColumnName()), der, 9);
				componentCriteria  = componentCriteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", 2));
				criteria = (criteria != null) ? criteria.and(componentCriteria) : componentCriteria;
		}
		else if (referringField.getName().equals("parent_asset") && (apiRequest.navigationInfo.getParentEntity().getName().equals("asset_attachment"))){
			Long enityId = navInfo.getGrandParentInfo().getParentId();
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), "RESOURCEID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), enityId, 0));
			Column der = new DerivedColumn("RESOURCEID", subQuery);
			Criteria assetCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), der, 8);
			assetCriteria = assetCriteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 2));
			criteria = (criteria != null) ? criteria.and(assetCriteria) : assetCriteria;	
		}
		else if (referringField.getName().equals("parent_asset") && (apiRequest.navigationInfo.getParentEntity().getName().equals("component_attachment"))){
			Long enityId = navInfo.getGrandParentInfo().getParentId();
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), "RESOURCEID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), enityId, 0));
			Column der = new DerivedColumn("RESOURCEID", subQuery);
			Criteria assetCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), der, 8);
			assetCriteria = assetCriteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", 2));
			criteria = (criteria != null) ? criteria.and(assetCriteria) : assetCriteria;	
			}
		if((referringField.getName().equals("parent_asset")) || (referringField.getName().equals("child_asset")))
		{
			Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), AssetApiUtil.getInstance().getDisposedDerivedColumn(), 9);
			criteria = (criteria == null) ? resourceCriteria : criteria.and(resourceCriteria);
		}
		return criteria;
}
	/**
	 * Allowed-value lists for used_by_asset are returned as they are. Asset and workstation lists
	 * get CI attribute data for the filter_by product's CI type, or for Base Element without a
	 * filter.
	 */
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray returnArray = super.converToJSONArray(apiRequest, query, listInfo);
		if ((listInfo != null) && (listInfo.getAllowedValuesInfo() != null) && 
				(listInfo.getAllowedValuesInfo().getReferringField().getName().equals("used_by_asset")))
		{
			return returnArray;
		}
		
		if (entity.getName().equals("asset")  || entity.getName().equals("workstation")) {
			Long ciTypeID = null;
			Long componentTypeID = AssetApiUtil.getInstance().getFilterByData(listInfo.getListInfo());
			if (componentTypeID == null) {
				ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element"));
			} else {
				CMDBUtil.getInstance();
				ciTypeID = CMDBUtil.getCITypeIdForComponentTypeID(componentTypeID);
			}
			CMDBApiUtil.getInstance().getAllCIAttributesData(apiRequest, returnArray, ciTypeID);
		}
		return returnArray;
	}

	/**
	 * Records the viewed record in the user's recent items with module Asset, the bean's name as
	 * title and a get-mode URL built from the entity id; entityId must be non-null for the URL.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		Long entityId = apiRequest.entityId;
		String title = ebo.getString("name");
		String module = "Asset";
		String image = null;
		String url = "Assets.do?entity_id=" + apiRequest.entityId.toString() + "&mode=get#ciinfo";
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
	}
	
	/**
	 * Returns an empty object except for fields whose name starts with udf, which get their
	 * constraints from getUDFConstraints under constraints. Failures are printed and the object is
	 * returned without them.
	 */
	protected JSONObject getCustomAttibutesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
		JSONObject finfo = new JSONObject();
		String field_name = f.getName();
		try {
			if (field_name.startsWith("udf")) {
				String tableName = f.getTableName();
				try {
					JSONObject constraintObj = AssetApiUtil.getInstance().getUDFConstraints(field_name,f.getTableName(),f.getColumnName());
					if((constraintObj != null)){
						finfo.put("constraints", constraintObj);
		}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finfo;
	}

	/**
	 * Inside an API request, udf_fields maps to the dynamic Resource_Fields table and
	 * workstation_udf_fields to Workstation_Fields, and their fields are returned in the order of
	 * the ColumnAliases rows; any other holder gets an empty map. Without a request the base
	 * implementation is used.
	 */
	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		Map<String, Field> fields = new LinkedHashMap();
		ArrayList tableNames = new ArrayList();
		APIRequest request = APIContext.getAPIRequest();
		if ((request != null)) {
			if ((request != null) && (udfHolder.getName().equals("udf_fields"))) {
				tableNames.add(MDHSettings.getInstance().getDynamicTableName("Resource_Fields"));
			} else if ((request != null) && (udfHolder.getName().equals("workstation_udf_fields"))) {
				tableNames.add(MDHSettings.getInstance().getDynamicTableName("Workstation_Fields"));
			}
			for (int i = 0; i < tableNames.size(); i++) {
				String tableName = (String) tableNames.get(i);
				Map dynamicFields = getDynamicFieldsForTable(udfHolder, tableName);
				ArrayList tableList = new ArrayList();
				tableList.add("ColumnAliases");
				fields.putAll(dynamicFields);
	}
			return fields;
		}
		return super.getDynamicFields(udfHolder);
	}

	/**
	 * Builds one DynamicField per ColumnAliases row of the UDF table. The name comes from the
	 * field type and alias id, the API type and selectability from the custom field type, the
	 * display name from ALIASNAME, and relational_mapping is TABLENAME.COLUMNNAME. A later row
	 * with the same name replaces an earlier one, and a DataObject without ColumnAliases gives an
	 * empty map.
	 */
	protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception {
		LinkedHashMap dynamicFields = new LinkedHashMap();
		DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
		if (dob.containsTable("ColumnAliases")) {
			Iterator udfRows = dob.getRows("ColumnAliases");
			while (udfRows.hasNext()) {
				Row row = (Row) udfRows.next();
				Long id = (Long) row.get("COLUMNALIASESID");
				String fieldType = (String) row.get("FIELD_TYPE");
				CustomModuleConstants.CustomFieldType customType = 
						CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
				String name = AssetApiUtil.getInstance().getDynamicFieldName(fieldType, id);
				JSONObject fieldJson = new JSONObject();
				fieldJson.put("name", name);
				fieldJson.put("type", customType.getApiType());
				fieldJson.put("display_name", (String) row.get("ALIASNAME"));
				fieldJson.put("selectable", 
						CustomModuleConstants.CustomFieldType.getFieldType(fieldType).
						isSelectable());
				String tableName = (String) row.get("TABLENAME");
				String relTable = tableName;
				String columnName = (String) row.get("COLUMNNAME");
				fieldJson.put("relational_mapping", 
						relTable + "." + columnName);
				DynamicField field = new DynamicField(udfHolder, fieldJson, null, id, fieldType);
				dynamicFields.put(name, field);
	}
	}
		return dynamicFields;
	}
}
