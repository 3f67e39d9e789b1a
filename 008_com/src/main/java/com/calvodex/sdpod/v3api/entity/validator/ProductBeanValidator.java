/*
 * Applies product rules after the base validation. The checks run only when super.validate
 * returned true, and that result is what is returned. On update, it compares the old product type
 * (from the request's oldBean) with the new one (from the input bean) to enforce the device
 * license when a product moves into an IT asset type, to flag part-number edits on products used
 * in purchase orders or requests, to forbid switching to or from software, and to control which
 * types may carry software or computer_group. On add, it checks consumable depreciation, hidden
 * types, and the same software and computer group rules. Server and workstation types get a
 * Desktop computer group in IT helpdesk mode.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ProductBeanValidator extends DefaultEntityValidator {
	
	public ProductBeanValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		
		boolean valid = super.validate(diff, currentBean, req);
		ProductBean bean = (ProductBean) currentBean;
		EntityOperation op = req.operation;
		ProductBean newBean = (ProductBean) req.inputData.getCurrentBeanObject();
		ProductBean oldBean = (ProductBean) req.authInfo.oldBean;
		Long newProductTypeId = newBean.getProductTypeId();
		// The new type name is resolved before the validity check, so this lookup runs even when
		// base validation failed.
		String newProductType = AssetUtil.getInstance().getComponentTypeByName(newProductTypeId);
		
		//only if the basic JSON validation succeeds should validation logic proceed.
		if(valid){
			if(op.equals(EntityOperation.UPDATE)){	
				Long oldProductTypeIdLong=oldBean.getProductTypeId();
				String oldProductType = AssetUtil.getInstance().getComponentTypeByName(oldProductTypeIdLong);
				// The product id is wrapped as a one-element string array for the purchase order
				// and purchase request lookups.
				String[] prodid = new String[]{""+bean.getProductID()};
				
				// moving to an IT asset type from a non-IT or non-asset type is limited by the licensed device count
				if(AssetApiUtil.getResourceTypeForComponentTypeId(newProductTypeId).equalsIgnoreCase("Asset")&&AssetUtil.getInstance().getResourceCategoryForComponentTypeId(newProductTypeId).equalsIgnoreCase("IT")&&(AssetUtil.getInstance().getResourceCategoryForComponentTypeId(oldProductTypeIdLong).equalsIgnoreCase("NON-IT")||!(AssetApiUtil.getResourceTypeForComponentTypeId(oldProductTypeIdLong).equalsIgnoreCase("Asset")))){
					ConcurrentHashMap licenseProps	= ServiceDeskUtil.getInstance().getLicenseProperties();
					String allowedWS	= (String)licenseProps.get("NoOfDevices");
					// An "unlimited" license skips the count check entirely; any other value is
					// parsed as a number.
					if(allowedWS.equalsIgnoreCase("unlimited")){
					}
					else{
					long allowedWSCount	= Long.parseLong(allowedWS);
					int itAssetCount = AssetApiUtil.getAssociatedAssetCountForITAssets();
					int assetCount	= AssetUtil.getAssociatedAssetCountForProduct(newBean.getId());
					// Example: 50 devices are allowed and 45 IT assets are in use. A product with
					// 5 associated assets gives 50 - 45 = 5 <= 5 and is rejected; one with 4
					// assets passes.
					if(allowedWSCount-itAssetCount<=assetCount){
						throw new SDPAPIException("sdp.admin.producttype.nonit.it.license.error",7001);
					}
					}
				}

				// The flag is set as the string "true", and only when part_no is in the diff and
				// the product appears in a purchase order or request.
				if((POUtil.getInstance().isProductUsedInPO(prodid)||POUtil.getInstance().isProductUsedInPR(prodid)) && diff.containsKey("part_no")){
					bean.setModifyPOPartNo("true");
				}	
				
				// This rejects a change across the Software boundary in either direction. Software
				// to software, or non-software to non-software, passes. Both sides compare against
				// the edited Software type name.
				if((newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Software")) && !oldProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Software"))) || (oldProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Software")) && !newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Software")))){
					throw new SDPAPIException("sdp.admin.product.change.producttype.swerror", new Object[]{oldProductType,newProductType},4001,"product type");
				}
				if(newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Software"))){
					// don't allow to set Server or Workstation asset
					JSONObject comGrp = (JSONObject) bean.getComputerGroup();
					if(comGrp != null){
						throw new SDPAPIException(4001,SDResourceBundle.getI18nMsg("sdp.product.laptop.condition.check"));
					}
				}
				// Any type other than Software must not carry a software value.
				if(!newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Software"))){
					JSONObject swType = (JSONObject) bean.getSoftware();
					if(swType != null){
						throw new SDPAPIException("sdp.admin.product.software.error", 4001, "software");
					}
				}
				// For a new type that is neither Server nor Workstation, a computer_group is
				// rejected only when the old type was not one of those either, so a group left
				// over from a server or workstation is tolerated.
				if(!newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Server")) && !newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Workstation"))){
					if(!oldProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Server")) && !oldProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Workstation"))){
						// if no change on Server or Workstation assets then lets go
						JSONObject comGrp = (JSONObject) bean.getComputerGroup();
						if(comGrp != null){
							throw new SDPAPIException(4001,SDResourceBundle.getI18nMsg("sdp.product.laptop.condition.check"));
						}
					}
					// if workstation and server asset has permission then only allow to set Desktop grp
					if(MDHSettings.getInstance().isITHelpdesk() && ( newProductType.equalsIgnoreCase("Server") || newProductType.equalsIgnoreCase("Workstation"))){
						// if already Server or Workstation, no problem once again
						if(!oldProductType.equalsIgnoreCase("Server") && !oldProductType.equalsIgnoreCase("Workstation")){
							// only if above two condition satisfy then check whether some one set group or not.
							// if none set, then pre-set the grp as Desktop
							JSONObject comGrp = (JSONObject) bean.getComputerGroup();
							if(comGrp == null){
								 bean.put("computer_group" , ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
							}
						}
					}
				}
			}
			
			// The resource type is looked up for every operation but used only by the add checks
			// below.
			String resType = AssetApiUtil.getResourceTypeForComponentTypeId(newProductTypeId);
			
			// ADD only
			if(op.equals(EntityOperation.ADD)){
					// A consumable product may not include depreciation details.
					if(resType != null && "Consumable".equalsIgnoreCase(resType)){
						JSONObject dep = (JSONObject) bean.getDepreciationDetails();
						if(dep != null){
							throw new SDPAPIException("EXTRA_KEY_FOUND_IN_JSON", 4001, "depreciation_detail");
						}
					}
					// A product cannot be added under a product type that is hidden.
					if (AssetUtil.getInstance().isComponentTypeHidden(newProductTypeId)) {
						throw new SDPAPIException("sdp.admin.product.addto.inactiveproducttype.error", 4001);
					}
					// The literal "Software" decides when software must be absent, while the check
					// below uses the edited Software name to require it.
					if(!newProductType.equalsIgnoreCase("Software")){
						JSONObject swType = (JSONObject) bean.getSoftware();
						if(swType != null){
							throw new SDPAPIException("sdp.admin.product.software.error", 4001, "software");
						}
					}
					if(newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Software"))){
						JSONObject swType = (JSONObject) bean.getSoftware();
						if(swType == null){
							throw new SDPAPIException("sdp.inventory.software.jserror.select", 4001, "software");
						}
					}
					if(!newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Server")) && !newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Workstation"))){
						JSONObject comGrp = (JSONObject) bean.getComputerGroup();
						if(comGrp != null){
							throw new SDPAPIException(4001,SDResourceBundle.getI18nMsg("sdp.product.laptop.condition.check"));
						}
					}
					// In IT helpdesk mode, a new Server or Workstation product with no computer
					// group gets the Desktop group by default.
					if(MDHSettings.getInstance().isITHelpdesk() && (newProductType.equalsIgnoreCase("Server") || newProductType.equalsIgnoreCase("Workstation"))){
						JSONObject comGrp = (JSONObject) bean.getComputerGroup();
						if(comGrp == null){
							 bean.put("computer_group", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
						}
					}
			}
		}
		
		return valid;
	}
}
