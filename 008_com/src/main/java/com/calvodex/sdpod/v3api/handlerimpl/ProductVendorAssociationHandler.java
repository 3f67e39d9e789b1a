/*
 * Serves vendor–product association records through the admin entity API. A display name is built
 * from the ComponentVendor row by looking up the vendor and product beans by id. Two convenience
 * operations, listing unassociated products or unassociated vendors, go to AssetApiUtil, and every
 * other operation goes to the superclass. Deletion is refused while the association is reported in
 * use. The metadata marks both warranty period fields as neither searchable nor sortable.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONObject;

public class ProductVendorAssociationHandler extends AdminEntityHandler {

	public ProductVendorAssociationHandler(Entity entity) {
		super(entity);
		
	}

	@Override
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject,List<FieldDiff> historyDiffValues) throws Exception{
		// Stays null, and is returned as null, when the DataObject has no ComponentVendor table or
		// that table has no row.
		String currentValue=null;
		
		if(dataObject.containsTable("ComponentVendor")){
			Row row = dataObject.getRow("ComponentVendor");
			if(row!=null){
				Long vendorId = (Long) row.get("VENDORID");
				Long productId = (Long) row.get("COMPONENTID");
				
				JSONObject vendor = SDPAPIUtil.getEntityBeanObject("vendor",vendorId);
				JSONObject product = SDPAPIUtil.getEntityBeanObject("product",productId);
				// optString yields an empty string for a missing name, so vendor "V1" and product
				// "P1" give "Vendor : V1 - Product : P1".
				currentValue = "Vendor : " + vendor.optString("name") + " - "+ "Product : " + product.optString("name");
			}
		}
		
		return currentValue;
		
	}
	
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException ,Exception {
		String operationName = apiRequest.convenienceOperationName;
		if("get_unassociated_products".equalsIgnoreCase(operationName)){
			return new AssetApiUtil().getUnassociatedProductsforVendor(apiRequest);
		}else if("get_unassociated_vendors".equalsIgnoreCase(operationName)){
			return new AssetApiUtil().getUnassociatedVendorsforProduct(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected void handleDelete(DataObject dataObject, APIRequest apiRequest,
			EntityBeanObject entityObj) throws DataAccessException, Exception {
		// The in-use check takes an array of id strings, so the single id is wrapped in a
		// one-element array; id 42 becomes {"42"}.
		String[] prodVendorId = new String [1];
		Long id = entityObj.getId();
		prodVendorId[0] = id+"";
		boolean isInUse = AssetUtil.getInstance().isVendorProductAssociationInUse(prodVendorId);
		if(isInUse){
			// Error 4001 is tied to the "id" field, and the superclass delete runs only when the
			// association is not in use.
			throw new SDPAPIException("ae.admin.vendorproductassociation.deletepoerror",4001,"id");
		}
		super.handleDelete(dataObject, apiRequest, entityObj);
	}
	
	protected Field getNameField(Entity entityObj){
		// Falls back to the "vendor" field when the entity has no "name" field; the result can
		// still be null if neither exists.
		Field field = EntityFields.getFieldByName(entityObj, "name");
		if(field == null){
			field = EntityFields.getFieldByName(entityObj, "vendor");
		}
		return field;
	}
	
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
		JSONObject toReturn= super.getMetaInfoFor(apiRequest);
		// getJSONObject throws a JSONException if the metadata lacks "fields" or either warranty
		// field, so both fields must be present in the superclass metadata.
		toReturn.getJSONObject("fields").getJSONObject("warranty_period_years").put("searchable", false);
		toReturn.getJSONObject("fields").getJSONObject("warranty_period_months").put("searchable", false);
		
		toReturn.getJSONObject("fields").getJSONObject("warranty_period_years").put("sortable", false);
		toReturn.getJSONObject("fields").getJSONObject("warranty_period_months").put("sortable", false);
		return toReturn;
	}
}
