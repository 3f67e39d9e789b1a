/*
 * Reacts to purchase-order create, update and delete events. It keeps the stored next custom PO
 * number ahead of any numeric custom id that has been used, and resets approval levels when the
 * total price changes. It revalues resource costs when the exchange rate changes and records
 * deletions in work-order history. Before an update that changes both vendor and items, the old
 * order's items are bulk-deleted.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.PurchaseOrderBean;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderListener implements EntityListener
{

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		PurchaseOrderBean newPOBean = (PurchaseOrderBean)event.new_beanobj;
		PurchaseOrderBean oldPOBean = (PurchaseOrderBean)event.old_ro_beanobj;

		EntityBeanObject purchaseDefaultValueJObj=(EntityBeanObject)PurchaseOrderAPIUtil.getPurchaseDefaultValue();

		 // The stored default's custom_po_id is read once per event: the UPDATE branch compares
		 // against it and the ADD branch falls back to it.
		 Long poDefaultCustomID=purchaseDefaultValueJObj.optLong("custom_po_id");
		if (EntityOperation.ADD == event.request.operation) {
			String customPOID=newPOBean.getCustomPOId();
			// A value of "-" leaves the counter alone. A numeric id such as "1500" sets the
			// counter to 1501, and any other value advances the stored counter by one.
			if(!"-".equals(customPOID))
			{
				if(StringUtil.isNumeric(customPOID))
				{
					 Long customID =Long.parseLong(customPOID);
					 PurchaseOrderAPIUtil.updateCustomID(customID+1);
				}
				else
				{


					 PurchaseOrderAPIUtil.updateCustomID(poDefaultCustomID+1);

				}
			}
		} else if (EntityOperation.UPDATE == event.request.operation) {
			Long poID=newPOBean.getId();
			String customPOID=newPOBean.getCustomPOId();
			// This only moves the counter forward. With a counter of 1000, an edited id of "1200"
			// sets it to 1201, while "900" leaves it unchanged.
			if(StringUtil.isNumeric(customPOID) && Long.parseLong(customPOID)>=poDefaultCustomID)
			{
				PurchaseOrderAPIUtil.updateCustomID(Long.parseLong(customPOID)+1);
			}

			// This flag is carried in the current API request's transient values. Approval levels
			// are reset only when it is set and the update payload includes approval_levels.
			Boolean isTotalPriceUpdated = (Boolean) APIContext.getAPIRequest()
					.getTransientValue("isTotalPriceUpdated");
			if(isTotalPriceUpdated && newPOBean.has("approval_levels")) {
				PurchaseOrderAPIUtil.getInstance().handleResetApprovalLevels(poID);
			}
			// Costs are recalculated only when the payload has a non-null exchange_rate whose
			// value differs from the old bean's.
			if (!newPOBean.isNull("exchange_rate") && newPOBean.getExchangeRate().doubleValue() != oldPOBean.getExchangeRate().doubleValue()) {
				POUtil.getInstance().updateResourceCostWithCurrentExchangeRate(poID, newPOBean.getExchangeRate(), true);
			}
		} else if (EntityOperation.DELETE == event.request.operation) {

			Long poID=oldPOBean.getId();
			Long[] poIds={poID};
			//Record delete PO event in WO history
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
				WOToPOCommonUtil.getInstance().addPODeleteEventToWOHistory(poIds);


		}

	}


	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		PurchaseOrderBean oldBean = (PurchaseOrderBean) event.old_ro_beanobj;
		Map<String, FieldDiff> diffMap = event.differingValues;
		boolean isVendorChanged = diffMap != null && diffMap.containsKey("vendor");
		// This runs only for updates whose diff contains both vendor and items. The old vendor's
		// item ids come from the read-only old bean and are removed in one bulk call.
		if(event.request.operation != null && event.request.operation == EntityOperation.UPDATE && isVendorChanged && diffMap.containsKey("items")){
			//delete po items for old vendor
			JSONArray poItems = oldBean.getItems();
			Long ids[] = new Long[poItems.length()];
			for (int i = 0; i < poItems.length(); i++) {
				JSONObject jobj = (JSONObject) poItems.get(i);
				if (!jobj.isNull("id")) {
					ids[i] = jobj.optLong("id");
				}
			}
			SDPAPIUtil.invokeBulkDelete("po_item", ids, null, null, false, false, false, null);
		}
	}

}
