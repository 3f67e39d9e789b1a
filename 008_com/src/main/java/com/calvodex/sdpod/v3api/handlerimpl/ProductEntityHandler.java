/*
 * Customizes the generic partial-data handler for product records. On add and edit, when the
 * ServiceCatalog module is enabled and the build is not an asset build, it turns the incoming
 * resource_images URLs into a comma-joined list of file names, stores it in the
 * ComponentDefinition IMAGES column and passes the old and new lists to ImageUtil. On edit it also
 * adds or removes the ComponentDefinitionComputer row when the product type moves into or out of
 * the Workstation/Server types. A convenience ADD named configure_depreciation either deletes
 * existing depreciation details or hands configuration to AssetApiUtil. Delete is refused with an
 * error key while the product is used by assets, purchase orders or purchase requests.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductEntityHandler extends PartialDataHandler{

	public ProductEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The base conversion runs first, and fillGeneratedValues replaces dObj before the image
		// block, which reads COMPONENTID from the first ComponentDefinition row.
		DataObject dObj = super.convertToDO(apiRequest);
		ProductBean newBean = (ProductBean) apiRequest.inputData.getCurrentBeanObject();

		dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);
		if (dObj.containsTable("ComponentDefinition")) {
			boolean isServiceCatalogEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
			if (isServiceCatalogEnabled && !ServiceDeskUtil.getInstance().isAssetBuild()) {
				// Images are handled only when the request carries a resource_images array;
				// without it the converted row is left as it is.
				if ((newBean != org.json.JSONObject.NULL) && newBean.optJSONArray("resource_images") != null) {// product_add
					String oldImages = null;
					Row productRow = dObj.getFirstRow("ComponentDefinition");
					JSONArray inputImages = newBean.optJSONArray("resource_images");
					String[] arr = new String[inputImages.length()];
					// Each entry is trimmed and cut after its last slash, so "a/b/pic.png" becomes
					// "pic.png"; an entry with no slash gives lastIndexOf -1 and is kept whole.
					for (int i = 0; i < inputImages.length(); i++) {
						String tempImage = inputImages.getString(i).trim();
						int index = tempImage.lastIndexOf("/");
						arr[i] = tempImage.substring(index + 1, tempImage.length());
					}
					// Entries "a/x.png" and "y.png" join to "x.png,y.png", which is the value
					// stored in IMAGES.
					String images = String.join(",", arr);
					// On add there is no previous list, so oldImages is passed to ImageUtil as
					// null.
					ImageUtil.getInstance().handleUploadedImages(productRow.getLong("COMPONENTID"), ImageUtil.UploadEntity.PRODUCT, oldImages, images);
					productRow.set("IMAGES", images);
					// updateRow records the changed row in the DataObject, so the new IMAGES value
					// is part of what gets saved.
					dObj.updateRow(productRow);
				}
			}
		}
		return dObj;
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		// For asset builds the resource_images field is dropped from the fields metadata, matching
		// the image handling that add and edit skip for such builds; getJSONObject throws
		// JSONException if the base metadata has no fields object.
		if(ServiceDeskUtil.getInstance().isAssetBuild()){
			toReturn.getJSONObject("fields").remove("resource_images");
			}
		return toReturn;
	}
	
	/**
	 * Only the field named Software gets extra conditions. They are a SoftwareList type-ID
	 * condition using the ID of the SoftwareType named Managed, and a SOFTWAREID condition over
	 * every SOFTWAREID found in ComponentDefinitionSoftware. Any other field returns baseCrit
	 * unchanged.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		if ("Software".equalsIgnoreCase(referringField.getName())) {
			Long softTypeID = null;
			SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareType"));
			query.addSelectColumn(Column.getColumn("SoftwareType", "SOFTWARETYPEID"));
			query.setCriteria(new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", 0));
			DataObject dObj = DataAccessUtil.getInstance().get(query);
			// If several SoftwareType rows match, the loop keeps the last ID; if none match,
			// softTypeID stays null.
			Iterator<Row> it = dObj.getRows("SoftwareType");
			while (it.hasNext()) {
				Row row = it.next();
				softTypeID = (Long) row.get("SOFTWARETYPEID");
			}
			SelectQuery query1 = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

			query1.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
			query1.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));

			// The array starts with room for 10 IDs and doubles whenever it is full, so the 11th
			// ID grows it to 20 and the 21st to 40.
			Long[] excludedIds = new Long[10];
			DataObject dObj1 = DataAccessUtil.getInstance().get(query1);
			Iterator<Row> itr = dObj1.getRows("ComponentDefinitionSoftware");
			int lim = 0;
			while (itr.hasNext()) {
				Row row1 = itr.next();
				Long compId = (Long) row1.get("SOFTWAREID");
				if (lim == excludedIds.length) {
					excludedIds = Arrays.copyOf(excludedIds, lim * 2);
				}
				excludedIds[lim] = compId;
				lim++;
			}
			Criteria cri1 = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), softTypeID, 0);
			Criteria cri2 = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), excludedIds, 9);
			// The two conditions are ANDed together, then ANDed onto baseCrit when one exists;
			// otherwise they are returned alone.
			cri2 = cri1.and(cri2);
			if (baseCrit != null) {
				baseCrit = baseCrit.and(cri2);
				return baseCrit;
			}
			return cri2;
		}
		return baseCrit;
	}
	
	/**
	 * After the base edit update, this method rewrites IMAGES from either the new or the old image
	 * list and saves dobj. It then matches the computer-details row to any change of product type.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		ProductBean newBean = (ProductBean) apiRequest.inputData.getCurrentBeanObject();
		// oldBean is read from apiRequest.authInfo; its resource_images and product type are
		// compared with the new values below.
		ProductBean oldBean = (ProductBean) apiRequest.authInfo.oldBean;
		apiRequest.inputData.getInputJSON();
		boolean isServiceCatalogEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
		if (isServiceCatalogEnabled && !ServiceDeskUtil.getInstance().isAssetBuild()) {
			if ((newBean != org.json.JSONObject.NULL) && newBean.optJSONArray("resource_images") != null) {
				String oldImages = null;
				Row productRow = dobj.getFirstRow("ComponentDefinition");
				JSONArray inputImages = newBean.optJSONArray("resource_images");
				String images = null;
				// An empty resource_images array leaves images null, so IMAGES is cleared and
				// ImageUtil receives null as the new list.
				if (inputImages.length() > 0) {
					String[] arr = new String[inputImages.length()];
					for (int i = 0; i < inputImages.length(); i++) {
						String tempImage = inputImages.getString(i).trim();
						int index = tempImage.lastIndexOf("/");
						arr[i] = tempImage.substring(index + 1, tempImage.length());
					}
					images = String.join(",", arr);
				}
				// The previous list is normalized the same way, so both lists passed to ImageUtil
				// use the same bare file-name form.
				JSONArray oldImages1 = oldBean.optJSONArray("resource_images");
				if (oldImages1 != null) {
					String[] tempArr = new String[oldImages1.length()];
					for (int i = 0; i < oldImages1.length(); i++) {
						String tempImage = oldImages1.getString(i).trim();
						int index = tempImage.lastIndexOf("/");
						tempArr[i] = tempImage.substring(index + 1, tempImage.length());
					}
					oldImages = String.join(",", tempArr);
				}
				ImageUtil.getInstance().handleUploadedImages(newBean.getId(), ImageUtil.UploadEntity.PRODUCT, oldImages, images);
				productRow.set("IMAGES", images);
				// dobj is persisted here, before the computer-row changes further down are applied
				// to it.
				ResourcesUtil.getInstance().update(dobj);
			} else {
				// When the request has no resource_images, IMAGES is reset from the old bean's
				// list, so an edit that omits images keeps the stored ones.
				String oldImages = null;
				Row productRow = dobj.getFirstRow("ComponentDefinition");
				JSONArray oldImages1 = oldBean.optJSONArray("resource_images");
				if (oldImages1 != null) {
					String[] tempArr = new String[oldImages1.length()];
					for (int i = 0; i < oldImages1.length(); i++) {
						String tempImage = oldImages1.getString(i).trim();
						int index = tempImage.lastIndexOf("/");
						tempArr[i] = tempImage.substring(index + 1, tempImage.length());
					}
					oldImages = String.join(",", tempArr);
				}
				productRow.set("IMAGES", oldImages);
				ResourcesUtil.getInstance().update(dobj);
			}
		}
		Long productID = newBean.getId();
		Long newProductTypeId = newBean.getProductTypeId();
		Long oldProductTypeIdLong = oldBean.getProductTypeId();
		// Type names, not IDs, drive the computer-row rules, and nothing below runs when the two
		// names are equal.
		String newProductType = AssetUtil.getInstance().getComponentTypeByName(newProductTypeId);
		String oldProductType = AssetUtil.getInstance().getComponentTypeByName(oldProductTypeIdLong);
		
		if (!newProductType.equals(oldProductType)) {
			// old product type is Workstation or Server and the new one is neither: drop the computer details
			
			if ((oldProductType.equalsIgnoreCase(
					AssetUtil.getInstance().getEditedProductType("Workstation"))
					|| oldProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Server")))

					&& !(newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Workstation"))
							|| newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Server")))) {

				// The computer row is deleted only when dobj holds both the product and the
				// computer tables.
				if (dobj.containsTable("ComponentDefinition")) {
					if (dobj.containsTable("ComponentDefinitionComputer")) {
						Row laptopRow = dobj.getRow("ComponentDefinitionComputer");
						dobj.deleteRow(laptopRow);
					}
				}
			}
			
			// new product type is Workstation or Server: add computer details with the default group
			if ((newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Workstation"))
					|| newProductType.equalsIgnoreCase(AssetUtil.getInstance().getEditedProductType("Server")))) {

				if (dobj.containsTable("ComponentDefinition")) {
					// A computer row is added only when the request gives no computer group; it is
					// linked by productID and assigned the group looked up for Desktop.
					Long computerGrpId = newBean.getComputerGroupId();
					if (computerGrpId == null) {
						Row laptopRow = new Row("ComponentDefinitionComputer");
						laptopRow.set("COMPONENTID", productID);
						laptopRow.set("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
						dobj.addRow(laptopRow);
					}
				}
			}
		}
		
	}

	/**
	 * Only ADD with the convenience name configure_depreciation is handled here; every other
	 * request goes to the base handler. The input must contain config.depreciation, or
	 * getJSONObject throws.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{ 
		EntityOperation operation = apiRequest.operation;

		EntityMessages em = new EntityMessages();
		
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation");
        
        String operationName = apiRequest.convenienceOperationName;
        
        if (( operation == EntityOperation.ADD ) && ("configure_depreciation".equals(operationName) ) )
        { 
        	InputData input = apiRequest.inputData;

            JSONObject inputObj = input.getInputJSON();

            JSONObject inputData = inputObj.getJSONObject("config");

            JSONObject inputData1 = inputData.getJSONObject("depreciation");
            // Bulk requests supply entity IDs; for a single product the one entity ID is wrapped
            // in a one-element array, so both cases use the same loop.
            Long[] ids = input.getEntityIDs();
            if (ids == null)
            {
              ids = new Long[1];
              ids[0] = input.getEntityId();
            }   
            
            // An empty depreciation object means removal: each product's existing depreciation
            // detail is deleted through a nested API call instead of being configured.
            if (inputData.getJSONObject("depreciation").length() == 0) {
            	/*
            	* Delete Calls
            	*/
            	DepreciationUtil depreciationUtil = new DepreciationUtil();
            	for (int count=0;count<ids.length;count++) {
                    DataObject productDeprDataObject = depreciationUtil.getProductDepreciationInfo(ids[count]);
                    
                    Long entityID = null;
        			Iterator iterator = productDeprDataObject.getRows("DepreciationDetails");

        			// Only the first DepreciationDetails row is used, and products without one are
        			// skipped without any message.
        			if (iterator.hasNext()) {
        				Row row = (Row) iterator.next();
        				entityID = (Long) row.get("DEPRECIATIONID");
        			}
                    if(entityID != null) {
                        JSONObject response = new JSONObject();
                        response.put("id", ids[count]);
                    	
                    	SDPAPIUtil.invokeAPICall("depreciation_detail", entityID, EntityOperation.DELETE, null, null, null, null, true, false, false, apiRequest.userId, true, null, false);
                    	
                        // Success is read from apiRequest.er, and a success message holding the
                        // product id is added only in that case.
                        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                            em.addMessageObject(MessageType.SUCCESS, 2000, response);
                        }
                    }
            	}
                // The collected messages are returned under the configure_depreciation response
                // even when no product had depreciation.
                er.addMessages(em);
                return new APIResult(er);
            }
          
            // A non-empty depreciation object goes to AssetApiUtil with entity type Product, and
            // its result is returned directly.
            AssetApiUtil assetApiUtil = new AssetApiUtil();
			return  assetApiUtil.configureDepreciation(ids, inputData1, "Product");

        }   
		return super.handleOperation(apiRequest);	
    }

	/**
	 * The branch order picks the most specific error key; for example, a product used in assets
	 * and POs but not PRs gets the assetpo key. Only an unused product has its vendor associations
	 * deleted, then its depreciation detail, then the base delete.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		String message = null;
		String[] prodid = new String[1];
		Long[] productIDLong = new Long[1];
		InputData input = apiRequest.inputData;
		Long productID = entityJSON.getId();
		productIDLong[0] = productID;
		prodid[0] = productID+"";
		DepreciationUtil depreciationUtil = new DepreciationUtil();
        // Depreciation info is fetched before the usage checks but used only if the delete goes
        // ahead.
        DataObject productDeprDataObject = depreciationUtil.getProductDepreciationInfo(productID);
        new EntityMessages();
        if (POUtil.getInstance().isProductUsedInAsset(prodid) && POUtil.getInstance().isProductUsedInPO(prodid) && POUtil.getInstance().isProductUsedInPR(prodid)) {
			message = "ae.admin.product.assetpoprassociation.errormessage";
		} else if (POUtil.getInstance().isProductUsedInAsset(prodid) && POUtil.getInstance().isProductUsedInPO(prodid)) {
			message = "ae.admin.product.assetpoassociation.errormessage";
		} else if (POUtil.getInstance().isProductUsedInAsset(prodid) && POUtil.getInstance().isProductUsedInPR(prodid)) {
			message = "ae.admin.product.assetprassociation.errormessage";
		} else if (POUtil.getInstance().isProductUsedInPO(prodid) && POUtil.getInstance().isProductUsedInPR(prodid)) {
			message = "ae.admin.product.poprassociation.errormessage";
		} else if (POUtil.getInstance().isProductUsedInAsset(prodid)) {
			message = "ae.admin.product.assetassociation.errormessage";
		} else if (POUtil.getInstance().isProductUsedInPO(prodid)) {
			message = "ae.admin.product.poassociation.errormessage";
		} else if (POUtil.getInstance().isProductUsedInPR(prodid)) {
			message = "ae.admin.product.prassociation.errormessage";
		} else {
			SDPAPIUtil.invokeAPICall("product_vendor_association", productIDLong, EntityOperation.DELETE);
		}
        if (message != null) {
			// The message is a resource key thrown with code 4001, so nothing further is deleted.
			throw new SDPAPIException(message, 4001);
		} else {
			Long entityID = null;
			Iterator iterator = productDeprDataObject.getRows("DepreciationDetails");

			if (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				entityID = (Long) row.get("DEPRECIATIONID");
			}
			
			if(entityID != null) {
				SDPAPIUtil.invokeAPICall("depreciation_detail", entityID, EntityOperation.DELETE, null,null, null, null, true, false, false, apiRequest.userId, true, null, false);
			}
			super.handleDelete(entityDO, apiRequest, entityJSON);
		}
	}

	
	@Override
	protected String[] getFieldsForAllowedValues() {
		// Allowed-value lookups for products return only id, name and product_type.
		return new String[]{"id","name","product_type"};
	}
}
