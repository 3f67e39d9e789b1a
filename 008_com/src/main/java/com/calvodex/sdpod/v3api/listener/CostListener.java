/*
 * After a cost entry on an asset is added, changed or deleted, recalculates the parent asset's
 * depreciation, then refreshes its cost totals through updateAssetCosts. Depreciation is
 * recalculated only when the entry's cost factor is the purchase cost and the asset has an
 * acquisition date. The parent id comes from the navigation info; for asset and workstation CI
 * parents it is converted to a resource id. The new bean drives the check when present, and on
 * delete the old bean drives it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class CostListener implements EntityListener {
	private static final Logger LOGGER = Logger.getLogger(CostListener.class.getName());

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		Long acqDateLong;
		Long costFactorId;

		NavigationInfo navInfo = event.request.navigationInfo;
		Long parentId = (Long) navInfo.getParentId();
		Entity parentEntity = navInfo.getParentEntity();

		if (parentEntity != null
				&& ("assetci".equals(parentEntity.getName()) || "workstationci".equals(parentEntity.getName()))) {
			// Converts the CI id to the resource id that the Resources lookup and the cost update
			// are keyed on.
			parentId = CMDBUtil.getInstance().getResourceID(parentId);
		}
		if (event.new_beanobj != null) {
			JSONObject resourceCostFactor = (JSONObject) event.new_beanobj.opt("cost_factor");
			if (resourceCostFactor != null) {
				// The id is parsed from its string form, so either a numeric value or a numeric
				// string is accepted.
				costFactorId = Long.parseLong(resourceCostFactor.get("id").toString());

				Long pCostFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
				// Reads ACQUISITIONDATE for the parent's RESOURCEID row; null means the asset has
				// no acquisition date and depreciation is skipped.
				acqDateLong = (Long) DBUtilities.getInstance().getResultObject("Resources",
						new Criteria(Column.getColumn("Resources", "RESOURCEID"), parentId, 0), "ACQUISITIONDATE");

				// Recalculate depreciation when the purchase cost changes on an asset with an acquisition date
				if (pCostFactorId == costFactorId.longValue() && acqDateLong != null) {
					new DepreciationUtil().depreciationCalculation(parentId);
				}
			}
		}
		// On delete, the removed entry's cost factor comes from the read-only old bean, since the
		// deleted entry is no longer in the new data.
		if (event.request.operation.equals(EntityOperation.DELETE)) {
			JSONObject resourceCostFactor = (JSONObject) event.old_ro_beanobj.opt("cost_factor");
			if (resourceCostFactor != null) {
				costFactorId = Long.parseLong(resourceCostFactor.get("id").toString());

				Long pCostFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");
				acqDateLong = (Long) DBUtilities.getInstance().getResultObject("Resources",
						new Criteria(Column.getColumn("Resources", "RESOURCEID"), parentId, 0), "ACQUISITIONDATE");

				if (pCostFactorId == costFactorId.longValue() && acqDateLong != null) {
					new DepreciationUtil().depreciationCalculation(parentId);
				}
			}
		}
		// Runs for every event, whether or not depreciation was recalculated, so the asset's cost
		// totals always reflect the change.
		AssetCostUtil.getInstance().updateAssetCosts(parentId, true);
	}

}
