/*
 * Adapts the consumable module validator so consumable modules are stored with fixed category,
 * type, parent and hierarchy values. updateBean strips the custom_consumable_ prefix from names
 * before the parent processing runs. preProcess then overwrites the reference beans after the
 * parent has run and sets hierarchy_level to 1.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;

public class SCPConsumableModuleValidator extends ConsumableModuleValidator
{
	public SCPConsumableModuleValidator(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diffs, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
	{
		// Replaces any category in the bean with a product_type bean before the parent validation
		// runs.
		EntityBeanObject catJson = EntityBeanObject.getNewBeanObject(Entity.getByName("product_type"));
		catJson.put("name", "product_type");
		currentBean.put("category", catJson);
		return super.doFieldValidation(diffs, apiRequest, currentBean);
	}

	@Override
	protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException
	{
		String fieldName = field.getName();
		// The parent field always passes the nullable check; every other field uses the inherited
		// rule.
		if ("parent".equals(fieldName))
		{
			return true;
		}
		return super.doNullableCheck(field, oper, currentBean);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject currentBean) throws Exception
	{
		updateBean(currentBean);
		currentBean.remove("parent");
		super.validateAndPreProcess(oldBean, currentBean);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diffs, EntityBeanObject currentBean) throws Exception
	{
		updateBean(currentBean);
		super.preProcess(diffs, currentBean);
		// Each reference bean loses its id and receives a fixed name. Category is the reverse: it
		// loses its name and receives the id returned for consumable. References absent from the
		// bean are left absent.
		EntityBeanObject eob = currentBean.getEntityBeanObject("asset_category");
		if (eob != null)
		{
			eob.remove("id");
			eob.put("name", "Non-IT");
			currentBean.put("asset_category", eob);
		}
		eob = currentBean.getEntityBeanObject("asset_type");
		if (eob != null)
		{
			eob.remove("id");
			eob.put("name", "Consumable");
			currentBean.put("asset_type", eob);
		}
		eob = currentBean.getEntityBeanObject("parent");
		if (eob != null)
		{
			eob.remove("id");
			eob.put("name", "consumable_consumable");
			currentBean.put("parent", eob);
		}
		eob = currentBean.getEntityBeanObject("category");
		if (eob != null)
		{
			eob.remove("name");
			eob.put("id", CustomModuleUtil.getCategoryId("consumable"));
			currentBean.put("category", eob);
		}
		
		currentBean.put("hierarchy_level", 1);

	}
	
	private void updateBean(EntityBeanObject currentBean) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		// replaceAll removes every occurrence, so custom_consumable_Paper becomes Paper. name is
		// set only on ADD, so an update keeps the existing internal name while the display and
		// plural names follow the stripped value. This step needs an active API request from
		// APIContext.
		String name = currentBean.getString("display_name").replaceAll("custom_consumable_", "");
		currentBean.put("display_name", name);
		if (apiRequest.operation == EntityOperation.ADD)
		{
			currentBean.put("name", name);
		}
		currentBean.put("display_plural_name", name);
	}

}
