/*
 * Adapts product entities for API output. Comma-separated image names become portal-scoped paths,
 * and these are removed again on asset builds. The software block is kept only for products whose
 * type is Software. cost is rendered as a formatted string.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductTransformer extends DefaultEntityTransformer{	

	public ProductTransformer(Entity entity) {
		super(entity);
	}
	

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// Example: with portal 5, product 12 and "a.png,b.png", the result is
		// ["/custom/5/product/12/a.png", "/custom/5/product/12/b.png"]. Names are not trimmed, so
		// spaces after commas stay in the paths.
		String imageStr = entityJSON.optString("resource_images", null);
		if (imageStr != null) {
			Long portalId = MDHThreadLocal.getHelpdesk();
			JSONArray imagesArray = null;
			String location = "/custom/" + portalId + "/product/" + entityJSON.getId() + "/";
			imagesArray = new JSONArray();
			String images[] = imageStr.split(",");
			for(int i=0; i<images.length;i++){
				imagesArray.put(location+images[i]);
			}
			entityJSON.put("resource_images", imagesArray);
		}
		
		// On asset builds the field is dropped, even after being expanded above.
		if(ServiceDeskUtil.getInstance().isAssetBuild()) {
			entityJSON.remove("resource_images");
		}
		// A product with no product_type keeps software. Otherwise a JSON null internal_name, or
		// any name other than Software (ignoring case), removes it.
		if(entityJSON.has("product_type")&&(entityJSON.getJSONObject("product_type").get("internal_name") == JSONObject.NULL ||
		!entityJSON.getJSONObject("product_type").getString("internal_name").equalsIgnoreCase("Software"))) {
			entityJSON.remove("software");
		}
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value,ListInfo listInfo) throws Exception {
		
			 String fieldName = field.getName();
			 // A null cost becomes JSONObject.NULL, so the key stays present as JSON null. A
			 // non-null value must be a Double and is formatted by CommonUtil using the global
			 // configuration.
			 if (field.getFieldType() == FieldType.DOUBLE && "cost".equals(fieldName)) {
				 return value == null ? JSONObject.NULL : CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)value);
			 }
		return super.getTransformedValue(field, value, listInfo);
	}
}
