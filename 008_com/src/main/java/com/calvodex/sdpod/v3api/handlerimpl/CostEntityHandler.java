/*
 * Creates, edits and lists asset cost records stored in ResourceCost and keeps them tied to the
 * right resource and CI. Each resource may hold at most one cost whose factor is "Purchase Cost".
 * Create and edit both check for an existing one and fail with 4008 on cost_factor. Under an asset
 * CI or workstation CI parent, the path id is a CI id and is mapped to a resource id for saving
 * and filtering. Under other parents it is a resource id. Creates also record a CI history entry
 * for the added cost.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class CostEntityHandler extends DefaultEntityHandler {

    public CostEntityHandler(Entity entity) {
        super(entity);
    }


    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject inputJson = apiRequest.inputData.getCurrentBeanObject();
        // The purchase cost factor is found by its name, and the posted cost_factor id is compared
        // with it.
        Long purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
        Long inputPurchaseCostFactor = inputJson.getJSONObject("cost_factor").getLong("id");
        Long resourceId=apiRequest.navigationInfo.getParentId();
        Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
        Long ciId = null;
        // For non-CI parents the path id is a resource id, and the CI id comes from that resource.
        if(!"assetci".equals(parentEntity.getName()) && !"workstationci".equals(parentEntity.getName())) {
            ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
        }
        // For CI parents the roles swap: the path id is the CI id, and the resource id is read
        // from the request's "resId" transient value.
        if (parentEntity != null && ("assetci".equals(parentEntity.getName()) || "workstationci".equals(parentEntity.getName()))) {
            ciId = resourceId;
            resourceId = (Long) apiRequest.getTransientValue("resId");
        }
        if (inputPurchaseCostFactor.equals(purchaseCostFactor)) {
            Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"), purchaseCostFactor,QueryConstants.EQUAL);
            purchaseCostCri = purchaseCostCri.and(new Criteria(Column.getColumn("ResourceCost","RESOURCEID"), resourceId, QueryConstants.EQUAL));
            DataObject dob = DataAccessUtil.getInstance().get("ResourceCost", purchaseCostCri);
            // A second purchase cost for the same resource is refused unless the request has
            // is_parent_update_op set to true. For example, resource 5 with one purchase cost gets
            // 4008 when another is posted without that flag.
            if(dob.containsTable("ResourceCost") && (apiRequest.getTransientValue("is_parent_update_op")==null || !apiRequest.getTransientValue("is_parent_update_op").equals(true))){
                throw new SDPAPIException(4008,"cost_factor");
            }
        }
        DataObject dobj =  super.convertToDO(apiRequest);

        if(dobj != null && dobj.containsTable("ResourceCost")) {
            Row costRow = dobj.getFirstRow("ResourceCost");
            // RESOURCEID from the input is kept; the resource found above only fills it when it is
            // missing.
            if(costRow.get("RESOURCEID")==null){
                costRow.set("RESOURCEID",resourceId);
            }
            dobj.updateRow(costRow);
            // A history entry is recorded against the CI id found above for the added ResourceCost
            // row.
            CMDBUtil.getInstance().handleAddDeleteCIhistory(costRow, null, ciId, "ResourceCost", 1, null, null, null);
        }
        // On a top-level request under a CI parent, RESOURCEID is replaced by the resource id
        // looked up from the parent CI, overriding both the input and the "resId" value.
        if(!apiRequest.isSubRequest() && ("assetci".equals(parentEntity.getName()) || "workstationci".equals(parentEntity.getName()))) {
            resourceId=CMDBUtil.getInstance().getResourceID(apiRequest.navigationInfo.getParentId());
            Row costRow = dobj.getFirstRow("ResourceCost");
            costRow.set("RESOURCEID",resourceId);
            dobj.updateRow(costRow);
        }
        return dobj;
    }

    /**
     * Under an asset CI or workstation CI, the CI id is mapped through Resources.CIID to a
     * resource id, and costs are filtered by their relationship to that asset. A failed lookup is
     * printed and leaves the id null.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        if (navigationInfo != null && (navigationInfo.getParentEntity() == Entity.getByName("assetci") || navigationInfo.getParentEntity() == Entity.getByName("workstationci"))) {
            Entity referringEntity = Entity.getByName("asset");
            Long referringEntityId = navigationInfo.getParentId();
            Field refField = EntityFields.getRelationshipField(referringEntity, Entity.getByName("asset_cost"));
            Long resourceId=null;
            try{
                resourceId =(Long) DataAccessUtil.getInstance().get("Resources",new Criteria(Column.getColumn("Resources", "CIID"),referringEntityId,QueryConstants.EQUAL)).getFirstRow("Resources").get("RESOURCEID");
            }catch(Exception e){
                e.printStackTrace();
            }
            Criteria crit = getCriteriaForRelationship(sq, referringEntity, resourceId, refField);
            return crit;
        }
        return super.getFilterCriteria(sq, input, navigationInfo);
    }
    /**
     * The purchase cost check only runs when the edit sends cost_factor. The resource id is then
     * read from the input's asset.id.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest,DataObject inputdobj) throws Exception {
        EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        if(inputJSON.has("cost_factor")){
            Long inputCostFactor = inputJSON.getJSONObject("cost_factor").getLong("id");
            Long purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
            Long costId = inputJSON.getId();
            Long resourceId = inputJSON.getJSONObject("asset").getLong("id");
            Criteria costCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTID"), costId, QueryConstants.EQUAL);
            DataObject costDo = DataAccessUtil.getInstance().get("ResourceCost", costCri);
            Row costRow = costDo.getFirstRow("ResourceCost");
            Long entityCostFactor = (Long) costRow.get("RESOURCECOSTFACTORID");
            // The search runs only when a cost changes to purchase from another factor. A cost
            // that already has the purchase factor would find itself, so it is skipped. For
            // example, switching cost 9 from another factor to purchase on resource 5 fails when
            // resource 5 already has a purchase cost.
            if(inputCostFactor.equals(purchaseCostFactor) && !(entityCostFactor.equals(purchaseCostFactor))){
                Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"), purchaseCostFactor,QueryConstants.EQUAL);
                purchaseCostCri = purchaseCostCri.and(new Criteria(Column.getColumn("ResourceCost","RESOURCEID"), resourceId, QueryConstants.EQUAL));
                DataObject dob = DataAccessUtil.getInstance().get("ResourceCost", purchaseCostCri);
                if(dob.containsTable("ResourceCost")){
                    throw new SDPAPIException(4008,"cost_factor");
                }
            }
        }
        super.updateDOForEdit(apiRequest, inputdobj);
    }
}
