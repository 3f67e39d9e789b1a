/*
 * Extends the asset handler so that asset records are also handled as configuration items (CIs).
 * Queries join CI to CIType, and list filtering and scoping add CMDB criteria on top of the
 * parent's. Authorization demands an inventory role matched to the GET, ADD, UPDATE or DELETE
 * operation before the parent check runs. On add and edit, the parent's DataObject is extended
 * with the CI link, relationships, type changes and attribute data. The transient value
 * "parentInfo" equal to "from_asset" switches these paths and cuts the JSON response down to just
 * the id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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
import com.calvodex.sdpod.v3api.bean.AssetCIBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetCIHandler extends AssetEntityHandler{

	public AssetCIHandler(Entity entity) {
		super(entity);
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		// The rendered query text is checked for "CIType" so that the join is added only when the
		// parent query has not already joined that table.
		SelectQuery sql  = super.getSelectQueryWithoutSelectColumns();
		if(!sql.toString().contains("CIType")) {
			sql.addJoin(new Join("CI", "CIType", new String[]{"CITYPEID"}, new String[]{ "TYPEID"}, 1));
		}
		return sql;
	}
 
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input , NavigationInfo navigationInfo) throws SDPAPIException {
		// The parent's criteria are built first and then passed to CMDBApiUtil to be extended for
		// this entity. Any failure there is printed and reported to the caller only as API error
		// 4004.
		Criteria toReturnCri = super.getFilterCriteria(sq, input, navigationInfo);
		try {
			toReturnCri = CMDBApiUtil.getInstance().getCriteriaForGetList(input,toReturnCri,entity);
		} catch(Exception e) {
			e.printStackTrace();
			throw new SDPAPIException(4004);
		}
		return toReturnCri;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		// Add,Edit,Delete,View Role
		if(info.originalEntityOperation == EntityOperation.GET && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
			throw new SDPAPIException(4002);
		}
		if(info.originalEntityOperation == EntityOperation.ADD && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
			throw new SDPAPIException(4002);
		}
		if(info.originalEntityOperation == EntityOperation.UPDATE && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")){
			throw new SDPAPIException(4002);
		}
		if(info.originalEntityOperation == EntityOperation.DELETE && !ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")){
			throw new SDPAPIException(4002);
		}
		return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
	}
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
		// Parent scoping is applied first, and then CMDB scoping is applied to the same query
		// object.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		CMDBApiUtil.getInstance().applyScopingRulesForSelectQuery(query, entity);
	}
	
	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		// Picks the column that links a referenced table back to this record. The entity name is
		// tested first: network_adapter gives WORKSTATIONID and asset_cost gives RESOURCEID. After
		// that, the listed field names give RESOURCEID, so a "contracts" field pointing at another
		// entity resolves to RESOURCEID. A field without a referenced entity yields null.
		Entity refEntity =refField.getRefEntity();
		if(refEntity != null) {
			if(refEntity.getName().equals("network_adapter"))
				return "WORKSTATIONID";
			else if(refEntity.getName().equals("asset_cost"))
				return "RESOURCEID";
			else if(refField.getName().equals("depreciation_values"))
				return "RESOURCEID";
			else if(refField.getName().equals("contracts"))
				return "RESOURCEID";
			else if(refField.getName().equals("asset_attachments"))
				return "RESOURCEID";
			else if(refField.getName().equals("component_attachments"))
				return "RESOURCEID";
			else if(refField.getName().equals("attachments"))
				return "RESOURCEID";
			else
				return super.getReferringColumnName(refField);
		}else {
			return null;
		}
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject toReturnDO = super.convertToDO(apiRequest);
		// The CIID read from the CI row below is copied into Resources and used for details and
		// relationships, so generated values are filled in before any of that.
		toReturnDO = DataAccessUtil.getInstance().fillGeneratedValues(toReturnDO);
		AssetCIBean inputJSON = (AssetCIBean) apiRequest.inputData.getCurrentBeanObject();
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		
		Row ciRow = toReturnDO.getFirstRow("CI");
		// When the request comes from an asset parent, the Resources row is left alone. Otherwise
		// its CIID is set to the new CI's id.
		if(apiRequest.getTransientValue("parentInfo") == null || !apiRequest.getTransientValue("parentInfo").equals("from_asset")) {
			Row resRow = toReturnDO.getFirstRow("Resources");
			resRow.set("CIID", ciRow.get("CIID"));
			toReturnDO.updateRow(resRow);
		}
		// The VM relationship update runs only when VMInfo rows are part of the DataObject.
		if(toReturnDO.containsTable("VMInfo")) {
			toReturnDO = CMDBUtil.getInstance().updateVMRelationship(toReturnDO);
		}
		
		CMDBApiUtil.getInstance().updateCIRow(ciRow, inputJSON);
		
		// The details are built here but merged below only when the result is non-null and
		// non-empty.
		DataObject dObj = CMDBApiUtil.getInstance().addCIDetails(ciRow.get("CIID"), ciTypeID);
		
		// Relationship rows are created only when at least one of user, department or used-by
		// asset is given.
		if(inputJSON.getUserID() != null || inputJSON.getDepartmentID() != null || inputJSON.getUsedByAssetID() != null) {
			CMDBApiUtil.getInstance().handleCIRelationships((Long) ciRow.get("CIID"), inputJSON.getUserID(),inputJSON.getDepartmentID(),inputJSON.getUsedByAssetID(), toReturnDO);
			if(toReturnDO != null && toReturnDO.containsTable("CIRelationships")) {
				Iterator it = toReturnDO.getRows("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIID"),(Long)ciRow.get("CIID"),0));
				Long relationShipTypeId = CMDBUtil.getInstance().getRelationshipTypeId(CMDBUtil.getInstance().getEditedRelationshipType("Used by"));
				// With exactly two CIRelationships rows, the first one's id is stored as
				// "ci_relation_id". Otherwise the first row for this CI whose type matches the
				// edited "Used by" relationship type is stored. If no row matches, nothing is
				// stored.
				if(toReturnDO.size("CIRelationships") == 2) {
					Row ciRelRow = toReturnDO.getFirstRow("CIRelationships");
					apiRequest.setTransientValue("ci_relation_id", ciRelRow.get("CIRELATIONSHIPID"));
				} else {
					while(it.hasNext()) {
						Row ciRelRow = (Row) it.next();
						if(relationShipTypeId.equals((Long)ciRelRow.get("RELATIONSHIPTYPEID"))) {
							apiRequest.setTransientValue("ci_relation_id", ciRelRow.get("CIRELATIONSHIPID"));
							break;
						}
					}
				}
			}
		}
		
		if(dObj != null && !dObj.isEmpty()) {
			toReturnDO.merge(dObj);
		}
		// Attribute data for the resolved CI type is added last, into the same DataObject that is
		// returned.
		CMDBApiUtil.getInstance().addCIAttributesData(inputJSON, ciTypeID, toReturnDO);
		return toReturnDO;
	}
	
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
		// For requests from an asset parent, only a fresh bean holding "id" (the CI row's CIID) is
		// returned, and the parent's full conversion is skipped.
		if(apiRequest.getTransientValue("parentInfo") != null && apiRequest.getTransientValue("parentInfo").equals("from_asset")) {
			EntityBeanObject entityJSON = (EntityBeanObject) entity.getNewBeanObject();
			entityJSON.put("id", dObj.getRow("CI").get("CIID"));
			return entityJSON;
		}else {
			EntityBeanObject toReturnObj = super.convertToJSON(apiRequest,dObj);
			return toReturnObj;
		}
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray toReturnArray = super.converToJSONArray(apiRequest, query, listInfo);
		// Allowed-values lookups through the "used_by_asset" field return the parent's array
		// without CI attribute data.
		if(listInfo != null && listInfo.getAllowedValuesInfo() != null && listInfo.getAllowedValuesInfo().getReferringField().getName().equals("used_by_asset")) {
			return toReturnArray;
		}
		// The CI type comes from the request. When it is absent, the "Base Element" type's id is
		// used, and attribute data for that type is filled into the array.
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		if(ciTypeID == null) {
			ciTypeID = (CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element")));
		}
		CMDBApiUtil.getInstance().getAllCIAttributesData(apiRequest, toReturnArray, ciTypeID);
		return toReturnArray;
	}
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		input.getRequiredFields();
		super.addSelectColumnsToSelectQuery(query, input);
		
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		// Parent edits run first, then the CI row is updated from the current input bean.
		super.updateDOForEdit(apiRequest, dObj);
		AssetCIBean oldBean = (AssetCIBean) apiRequest.authInfo.oldBean;
		AssetCIBean newBean = (AssetCIBean) apiRequest.inputData.getCurrentBeanObject();
		Long oldCITypeID = null;
		// The old type id is read from the old bean's ci_type.id only for requests not coming from
		// an asset parent. It stays null otherwise.
		if(!"from_asset".equals(apiRequest.getTransientValue("parentInfo"))) { 
			oldCITypeID = oldBean.getJSONObject("ci_type").getLong("id");
		}
		AssetCIBean inputJSON = (AssetCIBean) apiRequest.inputData.getCurrentBeanObject();
		CMDBApiUtil.getInstance().updateCIRow(dObj.getFirstRow("CI"), (AssetCIBean) apiRequest.inputData.getCurrentBeanObject());
		
		Row ciRow = dObj.getFirstRow("CI");
		// If the update left CITYPEID empty, the previous type id is restored so the CI keeps a
		// type.
		if(!"from_asset".equals(apiRequest.getTransientValue("parentInfo")) && ciRow.get("CITYPEID") == null) {
			ciRow.set("CITYPEID", oldCITypeID);
		}
		dObj.updateRow(ciRow);
		
		Boolean hasAssociationChanged = newBean.getAssociationChange();
		// When the product changed, the CI type change handler returns the DataObject that is used
		// from here on, built with the new ci_type id.
		if(inputJSON.getProductChange()) {
			dObj = CMDBUtil.getInstance().handleCITypeChange(apiRequest.inputData.getCurrentEntityID(),Long.valueOf(inputJSON.getJSONObject("ci_type").getLong("id")),dObj);
		}
		
		// Unless an association change is flagged true, any current owner relationship is fetched
		// by its id, deleted, and merged into dObj so the deletion is carried along. The
		// relationships are then rebuilt from user, department and used-by asset.
		if(hasAssociationChanged == null || !hasAssociationChanged) {
			Long oldCIRelationshipID = null;
			if(dObj.containsTable("ResourceOwner")) {
				oldCIRelationshipID = (Long) dObj.getFirstValue("ResourceOwner","CIRELATIONSHIPID");
				if(oldCIRelationshipID != null)	{
					DataObject ownerDO = ResourcesUtil.getInstance().get("CIRelationships",new Criteria(Column.getColumn("CIRelationships","CIRELATIONSHIPID"),oldCIRelationshipID,0));
					if(ownerDO != null && ownerDO.containsTable("CIRelationships")) {
						ownerDO.deleteRow(ownerDO.getFirstRow("CIRelationships"));
						dObj.merge(ownerDO);
					}
				}
			}
			CMDBApiUtil.getInstance().handleCIRelationships((Long) ciRow.get("CIID"), inputJSON.getUserID(),inputJSON.getDepartmentID(),inputJSON.getUsedByAssetID(), dObj);
		}
		
		// The type falls back to "Base Element" when the request names none, as in the list path.
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		if(ciTypeID == null) {
			ciTypeID = (CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element")));
		}
		CMDBApiUtil.getInstance().updateCIAttributesData(apiRequest, ciTypeID, dObj);
	}
	
	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
		// Only ADD creates mapping rows. Every other operation adds nothing and does not reach the
		// parent.
		if(ep.equals(EntityOperation.ADD)) {
			APIRequest apiReq = APIContext.getAPIRequest();
			String subEntityName = entity.getName();
			// These three sub-entities are mapped to the asset by resource id instead of to the
			// CI. The "resId" transient value is preferred. Otherwise the Resources row whose CIID
			// equals the parent navigation id supplies it.
			if("asset_cost".equals(subEntityName) || "depreciation_detail".equals(subEntityName) || "network_adapter".equals(subEntityName)) {
				Long resIdValue = (Long) apiReq.getTransientValue("resId");
				if(resIdValue == null) {
					Long referringEntityId = navigationInfo.getParentId();
					resIdValue = (Long)DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "CIID"),referringEntityId,0)).getFirstRow("Resources").get("RESOURCEID");
				}
				
				// A relationship field cached per sub-entity name as "subField"+name is reused.
				// Otherwise it is derived from the asset entity and the sub-entity.
				Field subField = (Field) apiReq.getTransientValue("subField"+subEntityName);
				if(subField == null ) {
					subField = EntityFields.getRelationshipField(Entity.getByName("asset"), entity);
				}
				NavigationInfo navInfo = new NavigationInfo(Entity.getByName("asset"),resIdValue,subField,(NavigationInfo) null);
				JSONDOConverter.addMappingRowInMappingTable(navInfo, entity, entityDO, idValue);
			}else {
				super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
			}
		}
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id,String operation,String desc,DataObject newdo,DataObject olddo,NavigationInfo info, EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception{
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		
		// CMDB cleanup for this CI id runs before the parent's delete.
		Long ciid = (Long)apiRequest.inputData.getCurrentEntityID();
		CMDBApiUtil.getInstance().handleDelete(ciid);
		super.handleDelete(entityDO, apiRequest, entityJSON);
		
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String apiName = null;
		JSONObject response = null;
		// "ci_history" and "modify_ci_type" are answered here, each wrapped as non-relationship
		// response data. "actions" and every other name go to the parent.
		if(apiRequest.convenienceOperationName.equals("ci_history")) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_history", false);
			er.setData(CMDBApiUtil.getInstance().getCIHistoryJSON(apiRequest, this.entity));
			return new APIResult(er);
		} else if("modify_ci_type".equals(apiRequest.convenienceOperationName)) {
			apiName = "modify_ci_type";
			response = CMDBApiUtil.getInstance().modifyCIType(apiRequest,"assetci");
			
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiName, false);
			er.setData(response);
			return new APIResult(er);
		} else if("actions".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		} else {
			return super.handleOperation(apiRequest);
		}
		
	}
	
	
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		InputData inputData = apiRequest.inputData;
		// CI metadata is added except for the "advanced_filter" context. The type id comes from
		// the request, but the entity's own type overrides it when an entity id is present, and
		// "Base Element" is the last fallback.
		if(inputData == null || inputData.getContextParam() == null || !inputData.getContextParam().equals("advanced_filter")) {
			Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
			if(apiRequest.entityId != null) {
				ciTypeID = (CMDBUtil.getInstance().getCITypeId(apiRequest.entityId));
			}
			if(ciTypeID == null) {
				ciTypeID = (CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element"))); 
			}
			CMDBApiUtil.getInstance().getMetaData(apiRequest, toReturn, entity, ciTypeID);
		}
		return toReturn;
	}
	
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		// The id is mapped to its resource id. Contracts and depreciation are selected from their
		// own tables, joined to Resources and filtered by that resource id, while other fields go
		// to the parent with the original id.
		Long resId = CMDBUtil.getInstance().getResourceID(id);
		if(field.getName().equals("contracts")) {
			SelectQuery sql = new SelectQueryImpl(new Table("ContractDetails"));
			sql.addJoin(new Join("ContractDetails","Resources",new String[] {"RESOURCEID"},new String [] {"RESOURCEID"},1));
			sql.addSelectColumn(Column.getColumn("ContractDetails", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"),resId,0));
			return sql;
		} else if(field.getName().equals("asset_depreciation")) {
			SelectQuery sql = new SelectQueryImpl(new Table("ResourceDepreciation"));
			sql.addJoin(new Join("ResourceDepreciation","Resources",new String[] {"RESOURCEID"},new String [] {"RESOURCEID"},1));
			sql.addSelectColumn(Column.getColumn("ResourceDepreciation", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"),resId,0));
			return sql;
		}
		return super.getSelectQueryForCollectionField(field, id);
	}
	
	@Override
	public void handleRecentItem(APIRequest apiRequest,EntityBeanObject ebo) throws Exception {
		Long entityId = apiRequest.entityId;
		// The recent-item entry uses the bean's "name" as its title, module "CI", and a link to
		// the CI details page for this entity id.
		String title = ebo.getString("name");
		String module = "CI";
		String image = null;
		String url = "ViewCIDetails.do?ciId="+apiRequest.entityId.toString();
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId , url, title , image );
	}

}
