/*
 * Exposes workstations as CMDB configuration items through the API by extending the inherited
 * workstation handler with CI-specific steps. Reads add a CIType join, CMDB scoping and list
 * criteria to the base query. Results are then enriched with CI attribute data for a CI type id,
 * which falls back to the "Workstation" type when none is resolved. Adds and edits take the
 * DataObject built by the superclass, apply WorkstationCIBean input to its "CI" row, and merge in
 * relationship, VM host and attribute rows. Role checks, sub-entity mapping rows, the ci_history
 * and modify_ci_type operations and recent-item recording are layered over the superclass calls.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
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
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkstationCIBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkstationCIHandler extends WorkstationEntityHandler {

    public WorkstationCIHandler(Entity entity) {
        super(entity);
    }

    @Override
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        // The base query is extended rather than replaced, so the superclass joins and criteria
        // stay in place.
        SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
        // The join is added only when the query text does not already mention CIType, so a base
        // query that already joins that table does not get it joined twice.
        if (!sql.toString().contains("CIType")) {
            sql.addJoin(new Join("CI", "CIType", new String[]{"CITYPEID"}, new String[]{"TYPEID"}, 1));
        }
        return sql;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
        // A superclass denial returns false at once, and none of the CI checks below run.
        boolean isValid = super.isAuthorized(info, definedRoles, beanObj, apiRequest);
        if (!isValid) {
            return false;
        }
        Long ciid = apiRequest.entityId;
        // Only requests that carry an entity id are checked against the CI being a workstation;
        // requests without one skip this and go straight to the role checks.
        if (ciid != null) {
            if (!CMDBUtil.getInstance().isWorkstationCI(ciid)) {
                throw new SDPAPIException(4001);
            }
        }
        // Each of GET, ADD, UPDATE and DELETE needs its own inventory role, and a missing role
        // throws code 4002 rather than returning false. Any other operation passes through and the
        // method returns true.
        if (info.originalEntityOperation == EntityOperation.GET && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
            throw new SDPAPIException(4002);
        } else if (info.originalEntityOperation == EntityOperation.ADD && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) {
            throw new SDPAPIException(4002);
        } else if (info.originalEntityOperation == EntityOperation.UPDATE && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
            throw new SDPAPIException(4002);
        } else if (info.originalEntityOperation == EntityOperation.DELETE && !ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")) {
            throw new SDPAPIException(4002);
        }
        return true;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        CMDBApiUtil.getInstance().applyScopingRulesForSelectQuery(query, entity);
    }

    @Override
    public String getReferringColumnName(Field refField) throws Exception {
        Entity refEntity = refField.getRefEntity();
        // A field with no referenced entity yields null without consulting the superclass.
        if (refEntity != null) {
            // These twelve hardware and account sub-entities are linked through WORKSTATIONID. The
            // same list of names is matched in addMappingRowsForSubEntity, so a new sub-entity
            // added to one list must be added to the other.
            if (refEntity.getName().equals("workstation_mouse") || refEntity.getName().equals("workstation_processor") || refEntity.getName().equals("workstation_user_account")
                    || refEntity.getName().equals("workstation_memory_module") || refEntity.getName().equals("workstation_hard_disk") || refEntity.getName().equals("workstation_logical_drive")
                    || refEntity.getName().equals("workstation_physical_drive") || refEntity.getName().equals("workstation_printer") || refEntity.getName().equals("workstation_multimedia")
                    || refEntity.getName().equals("workstation_monitor") || refEntity.getName().equals("workstation_port") || refEntity.getName().equals("workstation_usb_controller")) {
                return "WORKSTATIONID";
            }
            return super.getReferringColumnName(refField);
        }
        return null;
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria toReturnCri = super.getFilterCriteria(sq, input, navigationInfo);
        try {
            // The CMDB list criteria are combined with the criteria the superclass built from the
            // same ListInfo, so both sets of filters apply.
            toReturnCri = CMDBApiUtil.getInstance().getCriteriaForGetList(input, toReturnCri, entity);

        } catch (SDPAPIException e) {
            // An SDPAPIException is rethrown unchanged so its own code reaches the caller. Any
            // other exception is printed and replaced by code 4004.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException(4004);
        }
        return toReturnCri;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject toReturnDO = super.convertToDO(apiRequest);
        // This runs before CIID is read from the CI row below, for both the CI-details lookup and
        // the relationship rows.
        toReturnDO = DataAccessUtil.getInstance().fillGeneratedValues(toReturnDO);
        WorkstationCIBean inputJSON = (WorkstationCIBean) apiRequest.inputData.getCurrentBeanObject();
        Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
        // Only the first "CI" row of the DataObject is treated as the workstation being added.
        Row ciRow = toReturnDO.getFirstRow("CI");
        CMDBApiUtil.getInstance().updateCIRow(ciRow, inputJSON);
        // The details fetched here are held back and merged near the end, and only when they are
        // non-empty.
        DataObject dObj = CMDBApiUtil.getInstance().addCIDetails(ciRow.get("CIID"), ciTypeID);
        // Relationship rows are built only when at least one of user, department or used-by asset
        // is supplied.
        if (inputJSON.getUserID() != null || inputJSON.getDepartmentID() != null || inputJSON.getUsedByAssetID() != null) {
            CMDBApiUtil.getInstance().handleCIRelationships((Long) ciRow.get("CIID"), inputJSON.getUserID(), inputJSON.getDepartmentID(), inputJSON.getUsedByAssetID(), toReturnDO);
            if (toReturnDO != null && toReturnDO.containsTable("CIRelationships")) {
                Iterator it = toReturnDO.getRows("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIID"), (Long) ciRow.get("CIID"), 0));
                Long relationShipTypeId = CMDBUtil.getInstance().getRelationshipTypeId(CMDBUtil.getInstance().getEditedRelationshipType("Used by"));
                // With exactly two CIRelationships rows, the first row's id is stored whatever its
                // type. With any other count, for example three, the rows of this CI are scanned
                // for the first whose type matches the "Used by" relationship type. The chosen
                // CIRELATIONSHIPID is kept as the "ci_relation_id" transient value on the request
                // for later steps.
                if (toReturnDO.size("CIRelationships") != 2) {
                    // Pick the first "Used by" relationship of this CI
                    Row ciRelRow;
                    while (it.hasNext()) {
                        ciRelRow = (Row) it.next();
                        if (relationShipTypeId.equals((Long) ciRelRow.get("RELATIONSHIPTYPEID"))) {
                            apiRequest.setTransientValue("ci_relation_id", ciRelRow.get("CIRELATIONSHIPID"));
                            break;
                        }
                    }
                } else {
                    Row ciRelRow = toReturnDO.getFirstRow("CIRelationships");
                    apiRequest.setTransientValue("ci_relation_id", ciRelRow.get("CIRELATIONSHIPID"));
                }
            }
        }
        // The false flag marks the add path; updateDOForEdit passes true for the same call.
        if (!inputJSON.isNull("vm_host")) {
            CMDBApiUtil.getInstance().handleVMRelationships(toReturnDO, false, inputJSON.getVMHost());
        }
        if (dObj != null && !dObj.isEmpty()) {
            toReturnDO.merge(dObj);
        }
        // CI attribute data is added last, after the relationship and detail rows are already in
        // the DataObject.
        CMDBApiUtil.getInstance().addCIAttributesData(inputJSON, ciTypeID, toReturnDO);
        return toReturnDO;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
        // For a "from_asset" parent context, only the CI id is returned. Superclass conversion and
        // attribute loading are both skipped.
        if (apiRequest.getTransientValue("parentInfo") != null && apiRequest.getTransientValue("parentInfo").equals("from_asset")) {
            EntityBeanObject entityJSON = entity.getNewBeanObject();
            entityJSON.put("id", dObj.getRow("CI").get("CIID"));
            return entityJSON;
        }
        EntityBeanObject toReturn = super.convertToJSON(apiRequest, dObj);
        Long ciId = toReturn.getId();
        // The type comes from the stored CI. When it is null, the id of the "Workstation" CI type
        // is used, so attributes are still loaded.
        Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciId);
        if (ciTypeID == null) {
            ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
        }
        CMDBApiUtil.getInstance().getCIAttributesData(toReturn, ciTypeID, entity);
        return toReturn;
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray toReturnArray = super.converToJSONArray(apiRequest, query, listInfo);
        // One type id, taken from the request, is used for every row of the list, with the same
        // "Workstation" fallback as single reads.
        Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
        if (ciTypeID == null) {
            ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
        }
        CMDBApiUtil.getInstance().getAllCIAttributesData(apiRequest, toReturnArray, ciTypeID);
        return toReturnArray;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
        super.updateDOForEdit(apiRequest, dObj);
        WorkstationCIBean oldBean = (WorkstationCIBean) apiRequest.authInfo.oldBean;
        WorkstationCIBean inputJSON = (WorkstationCIBean) apiRequest.inputData.getCurrentBeanObject();
        Row ciRow = dObj.getFirstRow("CI");
        // The input is applied to the existing CI row, and updateRow records the change in the
        // DataObject so it is saved with the edit.
        CMDBApiUtil.getInstance().updateCIRow(ciRow, apiRequest.inputData.getCurrentBeanObject());
        dObj.updateRow(ciRow);
        Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
        Boolean hasAssociationChanged = inputJSON.getAssociationChange();
        // The owner relationship is rebuilt when the association-change flag is null or false; a
        // true flag skips this whole block.
        if (hasAssociationChanged == null || !hasAssociationChanged) {
            Long oldCIRelationshipID = null;
            if (dObj.containsTable("ResourceOwner")) {
                // The previous relationship is found through ResourceOwner.CIRELATIONSHIPID. Its
                // row is deleted in a separately fetched DataObject, which is merged into dObj so
                // the deletion is saved together with the edit.
                oldCIRelationshipID = (Long) dObj.getFirstValue("ResourceOwner", "CIRELATIONSHIPID");
                if (oldCIRelationshipID != null) {
                    DataObject ownerDO = ResourcesUtil.getInstance().get("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), oldCIRelationshipID, 0));
                    if (ownerDO != null && ownerDO.containsTable("CIRelationships")) {
                        ownerDO.deleteRow(ownerDO.getFirstRow("CIRelationships"));
                        dObj.merge(ownerDO);
                    }
                }
            }
            // New relationships are created from the input after the old owner row has been marked
            // deleted.
            CMDBApiUtil.getInstance().handleCIRelationships((Long) ciRow.get("CIID"), inputJSON.getUserID(), inputJSON.getDepartmentID(), inputJSON.getUsedByAssetID(), dObj);
        }
        // When the VM host changes, the relationship to the old host id is deleted before any new
        // host relationship is handled below.
        if (inputJSON.getVMHostChange()) {
            Long ciId = (Long) ciRow.get("CIID");
            Long oldHostId = inputJSON.getOldHostId();
            CMDBApiUtil.getInstance().deleteOldVMRelationship(ciId, oldHostId);
        }
        if (!inputJSON.isNull("vm_host")) {
            CMDBApiUtil.getInstance().handleVMRelationships(dObj, true, inputJSON.getVMHost());
        }
        // Attribute updates are skipped when no CI type id can be resolved from the request;
        // unlike reads, there is no "Workstation" fallback here.
        if (ciTypeID != null) {
            CMDBApiUtil.getInstance().updateCIAttributesData(apiRequest, ciTypeID, dObj);
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Long ciid = apiRequest.inputData.getCurrentEntityID();
        // CMDB cleanup for the CI id runs before the inherited delete of the entity DataObject.
        CMDBApiUtil.getInstance().handleDelete(ciid);
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        // Mapping rows are added only for ADD; for any other operation this method does nothing,
        // not even the superclass call.
        if (ep.equals(EntityOperation.ADD)) {
            APIRequest apiReq = APIContext.getAPIRequest();
            String subEntityName = entity.getName();
            if ("workstation_mouse".equals(subEntityName) || "workstation_processor".equals(subEntityName) || "workstation_user_account".equals(subEntityName) || "workstation_memory_module".equals(subEntityName) || "workstation_hard_disk".equals(subEntityName) || "workstation_logical_drive".equals(subEntityName) || "workstation_physical_drive".equals(subEntityName) || "workstation_printer".equals(subEntityName) || "workstation_multimedia".equals(subEntityName) || "workstation_monitor".equals(subEntityName) || "workstation_usb_controller".equals(subEntityName) || "workstation_port".equals(subEntityName)) {
                // A workstation id cached on the request is preferred. Otherwise the navigation
                // parent id is used as a CIID to look up the Resources row, and its RESOURCEID
                // becomes the workstation id.
                Long workstationId = (Long) apiReq.getTransientValue("wsId");
                if (workstationId == null) {
                    Long referringEntityId = navigationInfo.getParentId();
                    DataObject parentDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "CIID"), referringEntityId, 0));
                    workstationId = (Long) parentDO.getFirstRow("Resources").get("RESOURCEID");
                }
                // The relationship field cached under "subField" plus the sub-entity name is used
                // when present. Otherwise it is derived from the relationship between workstation
                // and this sub-entity.
                Field subField = (Field) apiReq.getTransientValue("subField" + subEntityName);
                if (subField == null) {
                    subField = EntityFields.getRelationshipField(Entity.getByName("workstation"), entity);
                }
                NavigationInfo navInfo = new NavigationInfo(Entity.getByName("workstation"), workstationId, subField, (NavigationInfo) null);
                JSONDOConverter.addMappingRowInMappingTable(navInfo, entity, entityDO, idValue);
            } else if ("network_adapter".equals(subEntityName)) {
                // Network adapters are mapped under the asset entity, using only the cached "wsId"
                // and field with no fallback lookups.
                Long workstationId = (Long) apiReq.getTransientValue("wsId");
                Field subField = (Field) apiReq.getTransientValue("subField" + subEntityName);
                NavigationInfo navInfo = new NavigationInfo(Entity.getByName("asset"), workstationId, subField, (NavigationInfo) null);
                JSONDOConverter.addMappingRowInMappingTable(navInfo, entity, entityDO, idValue);
            } else {
                super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
            }
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String apiName = null;
        JSONObject response = null;
        // ci_history and modify_ci_type return their CMDB result wrapped as a non-list response.
        // _links and every other operation name go to the superclass.
        if (apiRequest.convenienceOperationName.equals("ci_history")) {
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_history", false);
            er.setData(CMDBApiUtil.getInstance().getCIHistoryJSON(apiRequest, entity));
            return new APIResult(er);
        } else if ("modify_ci_type".equals(apiRequest.convenienceOperationName)) {
            apiName = "modify_ci_type";
            // The "workstationci" argument identifies this entity's CI type to the shared CMDB
            // conversion routine.
            response = CMDBApiUtil.getInstance().modifyCIType(apiRequest, "workstationci");
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiName, false);
            er.setData(response);
            return new APIResult(er);
        } else if ("_links".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject toReturn = super.getMetaInfoFor(apiRequest);
        InputData inputData = apiRequest.inputData;
        // CI metadata is added unless the context parameter is "advanced_filter"; a missing
        // inputData or context parameter still gets it.
        if (inputData == null || inputData.getContextParam() == null || !(inputData.getContextParam().equals("advanced_filter"))) {
            Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
            if (ciTypeID == null) {
                ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
            }
            CMDBApiUtil.getInstance().getMetaData(apiRequest, toReturn, entity, ciTypeID);
        }
        return toReturn;
    }

	@Override
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		Long entityId = apiRequest.entityId;
		// The recent item is titled with the bean's "name" and filed under the "CI" module with no
		// image.
		String title = ebo.getString("name");
		String module = "CI";
		String image = null;
		// The details-page link is built from the request's entity id, the same id the recent item
		// is stored under.
		String url = "ViewCIDetails.do?ciId="+apiRequest.entityId.toString();
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
	}

}
