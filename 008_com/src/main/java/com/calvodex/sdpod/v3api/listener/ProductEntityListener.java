/*
 * Carries a product update on to its CIs, resources and purchase records, and removes the
 * product's image directory after a delete. The new bean comes from the request's current bean
 * object, the old one from authInfo.oldBean, and the product id from the request held in
 * APIContext. If the new product type's resource type is Consumable, its depreciation detail is
 * deleted through an internal API call and every CI linked to the product is deleted. If the type
 * name changed, each resource gets the component type change; for non-consumable types its CI is
 * also moved to the new CI type, and all CI changes are saved in one update. Purchase part numbers
 * and request and order items follow.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.ProductBean;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ProductEntityListener implements EntityListener {

	public ProductEntityListener()
	{

	}
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType eventType = event.getType();		
		ProductBean newBean = (ProductBean)event.request.inputData.getCurrentBeanObject();
		ProductBean oldBean = (ProductBean)event.request.authInfo.oldBean;
		APIRequest apirequest = APIContext.getAPIRequest();
		// The id is read from the request in APIContext, not from the event.
		Long productID = (Long) apirequest.inputData.getCurrentEntityID();
		if (eventType.equals(EventType.UPDATE)){						
			Long newProductTypeId=newBean.getProductTypeId();
			String newProductType=AssetUtil.getInstance().getComponentTypeByName(newProductTypeId);
			Long oldProductTypeIdLong=oldBean.getProductTypeId();
			String oldProductType=AssetUtil.getInstance().getComponentTypeByName(oldProductTypeIdLong);

			if("Consumable".equalsIgnoreCase(AssetUtil.getInstance().getResourceTypeForComponentTypeId(newProductTypeId))){
				Long[] entityID = new Long[10];
				JSONObject depriciationObject = newBean.getDepreciationDetails();
				if(depriciationObject!=null) {
					// optLong gives 0 when the depreciation object has no id.
					entityID[0] = depriciationObject.optLong("id");
					if(entityID!=null) {
						SDPAPIUtil.invokeAPICall("depreciation_detail", entityID, EntityOperation.DELETE);
					}
				}
			}
			ArrayList CIList = AssetUtil.getInstance().getCiIDForComponent(productID);
			if(CIList.size()>0) {
				if("Consumable".equalsIgnoreCase(AssetUtil.getInstance().getResourceTypeForComponentTypeId(newProductTypeId)))
				{
					Object[] ciids = CIList.toArray();

					for(int count = 0; count < ciids.length; count++) {
						// The CMDBApiUtil cleanup runs before CMDBUtil deletes the CI itself, once
						// for each linked CI id.
						CMDBApiUtil.getInstance().handleDelete((long) ciids[count]);
						CMDBUtil.getInstance().deleteCI((long)ciids[count]);
					}
				}
				// Types are compared by name, so a new type id with the same name leaves resources
				// unchanged.
				if(!newProductType.equals(oldProductType)) 
				{

					HashMap resList = AssetUtil.getInstance().getResourceList(productID);
					Object[] resids = resList.keySet().toArray();
					// count only moves in the inner loop, which fills batches of up to 50, e.g.
					// 120 resources give batches of 50, 50 and 20; each id is still updated one
					// call at a time.
					for(int count = 0; count < resids.length;)
					{
						Long bulkresids[] = new Long [50];
						for(int maxSize = 0; maxSize < 50 && count < resids.length; count++, maxSize++)
						{
							bulkresids[maxSize] = (Long) resids[count];
							AssetApiUtil.updateComponentTypeIdChanges(bulkresids[maxSize], (String)resList.get(bulkresids[maxSize]), newProductType, oldProductType);
						}
					}
					if(!"Consumable".equalsIgnoreCase(AssetUtil.getInstance().getResourceTypeForComponentTypeId(newProductTypeId))) 
					{
						Iterator resourceIds = resList.keySet().iterator();
						DataObject assetDO = ResourcesUtil.getInstance().constructDataObject();
						// The CI type id is found once, from the new product type, and used for
						// every resource.
						Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(newProductTypeId);
						while (resourceIds.hasNext())
						{
							Long resId = (Long) resourceIds.next();
							Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Object)resId, 0);
							DataObject wsDO = DataAccessUtil.getInstance().get("Resources", criteria);
							// A resource id with no Resources row is skipped.
							if (!wsDO.isEmpty())
							{
								Row resRow = wsDO.getFirstRow("Resources");
								Long ciid = (Long)resRow.get("CIID");
								DataObject dObject = CMDBUtil.getInstance().getCIDetailsDo(ciid);
								DataObject ciDo = CMDBUtil.getInstance().handleCITypeChange(ciid, ciTypeId, dObject);
								// Each changed CI is merged into assetDO, so a single update at
								// the end saves them all.
								assetDO.merge(ciDo);
								CMDBUtil.getInstance().updateCIRelationshipDetails(ciid);
							}
						}
						ResourcesUtil.getInstance().update(assetDO);
					}
				}
			}

			// Update the part number in the purchase module when requested
			String partNo = newBean.getPartNo();
			String modifyPOPartNo = newBean.getModifyPOPartNo();
			// Only the exact string "true" triggers the purchase part-number update.
			if(modifyPOPartNo != null && modifyPOPartNo.equals("true")) {
				POUtil.getInstance().updatePartNoInPurchaseModule(productID,partNo);
			}
			// The usage checks take string ids, so the product id is wrapped in a one-element
			// String array.
			String[] prodId = new String[] {productID.toString()};
			if(POUtil.getInstance().isProductUsedInPR(prodId))
				POUtil.getInstance().updatePurchaseRequestItem(productID,newBean.getProductName(),newProductTypeId);
			if(POUtil.getInstance().isProductUsedInPO(prodId))
				POUtil.getInstance().updatePurchaseOrderItem(productID,newBean.getProductName(),newProductTypeId);
		}

		// The id array is built for every event but used only on delete.
		Long[] productIds = new Long[1];
		productIds[0] = productID;
		if (eventType.equals(EventType.DELETE))
		{
			ImageUtil.getInstance().removeImageDirectory(productIds, ImageUtil.UploadEntity.PRODUCT);
		}
	}

}
