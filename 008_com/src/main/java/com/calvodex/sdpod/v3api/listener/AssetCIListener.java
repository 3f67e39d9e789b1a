/*
 * Keeps asset CI records in step after a database event, and does nothing when the current API
 * request carries a "parentInfo" transient value. For adds and updates, it sets the SystemInfo
 * ISSERVER flag from the CI's top-most parent CI type: true for the Server type and false for the
 * Workstation type. It then recalculates asset costs, and depreciation where configured, when
 * cost-related input is present. Deletes only run the inherited after-event handling, and delete
 * failures produce no notification.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.util.Map;

import org.json.JSONObject;

public class AssetCIListener extends AssetEntityListener {

    @Override
    public void beforeDBEvent (EntityEvent event) throws Exception {
        // Only delegates to the parent listener; all asset-specific work happens after the
        // database write.
        super.beforeDBEvent(event);
    }

    @Override
    public void afterDBEvent (EntityEvent event) throws Exception {
		// This request comes from APIContext, not from event.request. It is checked before super
		// is called, so a nested operation also skips the parent listener's after-event work.
		APIRequest req = APIContext.getAPIRequest();
		// skip when invoked as part of a parent entity operation
		if(req.getTransientValue("parentInfo") != null) {
			return;
		}
        super.afterDBEvent(event);

        Map<String,FieldDiff> diffMap = event.differingValues;
        AssetBean oldAssetBean = (AssetBean) event.old_ro_beanobj;
        AssetBean newAssetBean = (AssetBean) event.new_beanobj;

        // A DELETE skips both the ISSERVER sync and the cost recalculation.
        if(!event.request.operation.equals(EntityOperation.DELETE)) {
            Long resourceID = newAssetBean.optLong("asset_id");
            if(!newAssetBean.isNull("ci_type") && (event.request.operation.equals(EntityOperation.UPDATE) || event.request.operation.equals(EntityOperation.ADD))){
                JSONObject citype = newAssetBean.optJSONObject("ci_type");
                Long ci_type = citype.optLong("id");
                // Resolving to the top-most parent means a CI type derived from Server or
                // Workstation is treated like that base type.
                ci_type = CMDBUtil.getInstance().getTopMostParentCITypeID(ci_type);
                if (ci_type.equals(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server")))) {
                    // The SystemInfo row is keyed by WORKSTATIONID and matched against the
                    // asset_id value, not against the CI id from getId().
                    DataObject dObj = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, 0));
                    Row sysRow = dObj.getFirstRow("SystemInfo");
                    sysRow.set("ISSERVER", true);
                    dObj.updateRow(sysRow);
                    DataAccessUtil.getInstance().update(dObj);
                } else if (ci_type.equals(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation")))) {
                    DataObject dObj = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, 0));
                    Row sysRow = dObj.getFirstRow("SystemInfo");
                    sysRow.set("ISSERVER", false);
                    dObj.updateRow(sysRow);
                    DataAccessUtil.getInstance().update(dObj);
                }
            }


            // This branch tests event.getType(), while the block above tests
            // event.request.operation. The update path runs when any one of purchase_cost,
            // acquisition_date or costs appears in the diff.
            if (event.getType().equals(EventType.UPDATE)) {
                if (diffMap.containsKey("purchase_cost") || diffMap.containsKey("acquisition_date") || diffMap.containsKey("costs")) {
                    Long ciId = newAssetBean.getId();
                    // The cost and depreciation utilities take the resource ID, so the CI id is
                    // mapped through CMDBUtil first.
                    Long resId = CMDBUtil.getInstance().getResourceID(ciId);
                    AssetCostUtil.getInstance().updateAssetCosts(resId, true);
                    // Depreciation is recalculated only when getResourceTableInfo returns true,
                    // and always after the cost update.
                    Boolean isDepreciationConfigured = new DepreciationUtil().getResourceTableInfo(resId);
                    if(isDepreciationConfigured){
                        new DepreciationUtil().depreciationCalculation(resId);
                    }
                }

            } else if (event.getType().equals(EventType.ADD)) {
                // On add there is no diff, so the raw input JSON is read under the entity's name.
                // Both costs and acquisition_date must be present: an add that supplies only costs
                // triggers no recalculation.
                JSONObject InputJSON= event.request.inputData.getInputJSON();
                String entityName = event.getEntity().getName();
                JSONObject entity = InputJSON.getJSONObject(entityName);
                if(entity != null && entity.has("costs") && entity.has("acquisition_date")){
                    Long ciId = newAssetBean.getId();
                    Long resId = CMDBUtil.getInstance().getResourceID(ciId);
                    AssetCostUtil.getInstance().updateAssetCosts(resId, true);
                    Boolean isDepreciationConfigured = new DepreciationUtil().getResourceTableInfo(resId);
                    if(isDepreciationConfigured){
                        new DepreciationUtil().depreciationCalculation(resId);
                    }
                }
            }
        }
    }


    // disable ci deletion dialog failure message
    @Override
    public boolean isNotificationNeededForDeleteFailure() {
        // Returning false suppresses the delete-failure notification for this listener.
        return false;
    }
    
}
