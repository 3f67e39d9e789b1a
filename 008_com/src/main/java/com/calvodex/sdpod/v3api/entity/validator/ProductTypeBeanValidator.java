/*
 * Validates product types after the base validation, running checks only when it succeeded. On
 * add, or on an update that changes the name, the name must not clash, ignoring case for the User,
 * Department and hidden names, with an existing CI type, the edited User or Department CI type
 * name, or any hidden CI type name. Adding a Software-type product type is rejected. On update, it
 * restricts is_visible changes, blocks type or category edits on default types, checks the device
 * license when a custom type becomes an IT asset, and blocks making a type Consumable when its CI
 * type has child types.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ProductTypeBeanValidator extends DefaultEntityValidator {
	
	public ProductTypeBeanValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		
		boolean valid = super.validate(diff, currentBean, req);
		
		ProductTypeBean bean = (ProductTypeBean) currentBean;
		EntityOperation op = req.operation;
		
		//only if the basic JSON validation succeeds should validation logic proceed.
		if(valid){
			Long productTypeID = (Long)bean.getId();
			String currentAssetType = (String)bean.getResourceTypeName();
			Boolean isDefaultType = (Boolean)bean.isDefaultAssetType();
			String interProdTypeName = (String)bean.getInternalProductTypeName();
			String productTypeName = (String)bean.getName();
			
			// On update, the duplicate check is skipped unless the name itself is in the diff, so
			// an unchanged name does not collide with its own CI type.
			if(op.equals(EntityOperation.ADD) || (op.equals(EntityOperation.UPDATE) && diff.containsKey("name"))){
				List hiddenCITypeNames = CMDBUtil.getInstance().getHiddenCITypeNames();
				String user = CMDBUtil.getInstance().getEditedCIType("User");
				String deparment = CMDBUtil.getInstance().getEditedCIType("Department");
				if(CMDBUtil.getInstance().getCITypeId(productTypeName) != null || (productTypeName).equalsIgnoreCase(user) || (productTypeName).equalsIgnoreCase(deparment)){
					throw new SDPAPIException("sdp.admin.producttype.addproductcitype.failure.duplicate", 4001);
				}
				if(hiddenCITypeNames.size() > 0){
					for(Object s : hiddenCITypeNames){
						if(productTypeName.equalsIgnoreCase((String) s))
							throw new SDPAPIException("sdp.admin.producttype.addproductcitype.failure.duplicate", 4001);
					}
				}
			}
			// This comparison is case-sensitive, unlike the other type-name checks in this file.
			if(op.equals(EntityOperation.ADD) && currentAssetType.equals("Software")){
				throw new SDPAPIException("sdp.admin.producttype.addupdate.software.error",4001);
			}
			if(op.equals(EntityOperation.UPDATE)){
				if(diff.containsKey("is_visible")){
					// Hiding a default type listed in DEFAULT_PRODUCTTYPES is rejected. For a
					// non-default type, any non-null new is_visible value is rejected.
					Boolean isVisbileVal = (Boolean) diff.get("is_visible").getNewValue();
					if(!isVisbileVal && isDefaultType && AssetConstants.DEFAULT_PRODUCTTYPES.contains(interProdTypeName)){
						throw new SDPAPIException("sdp.admin.producttype.update.isvisible.error", 4001);
					}
					else if(diff.get("is_visible").getNewValue() != null && !isDefaultType){
						throw new SDPAPIException("sdp.admin.producttype.update.isvisible.error", 4001);
					}
				}
				// Default types keep their type and category; any diff on either key is rejected.
				if(isDefaultType && (diff.containsKey("type")||diff.containsKey("category"))){
					throw new SDPAPIException("sdp.admin.producttype.update.default.typecategory.error", 4001);
				}
				if(!isDefaultType && (diff.containsKey("category")||diff.containsKey("type"))){
					// These are the bean's values after the change, so the license check applies
					// when a custom type becomes an IT asset.
					if(bean.getResourceTypeName().equalsIgnoreCase("Asset")&&bean.getAssetCategoryName().equalsIgnoreCase("IT")){
						ConcurrentHashMap licenseProps	= ServiceDeskUtil.getInstance().getLicenseProperties();
						String allowedWS	= (String)licenseProps.get("NoOfDevices");
						long allowedWSCount	= Long.parseLong(allowedWS);
						int itAssetCount = AssetApiUtil.getAssociatedAssetCountForITAssets();
						int assetCount	= AssetUtil.getAssociatedAssetCountForProductType(productTypeID);
						// Example: 100 devices are allowed, 90 IT assets are in use, and this type
						// has 10 assets. Then 100 - 90 = 10 <= 10, so the change is rejected.
						if(allowedWSCount-itAssetCount<=assetCount){
							throw new SDPAPIException("sdp.admin.producttype.nonit.it.license.error",7001);
						}
					}
				}
				if(!isDefaultType && diff.containsKey("type")){
					if(bean.getResourceTypeName().equalsIgnoreCase("Consumable")){
						Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productTypeID);
						Vector ciTypeIdsVector = CMDBUtil.getChildCITypeIds(ciTypeId, null);
						// A custom type whose type changes to Consumable is rejected when the
						// child CI type lookup returns more than one id.
						if(ciTypeIdsVector.size() > 1){
							throw new SDPAPIException("sdp.admin.producttype.update.consumable.error", 4001);
						}
					}
				}
			}
		}
		
		return valid;
	}
}
