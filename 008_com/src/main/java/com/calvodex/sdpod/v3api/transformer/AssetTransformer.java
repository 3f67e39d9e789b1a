/*
 * Enriches one asset's API JSON after the base transform, in ways that depend on the current
 * request's operation and on whether it targets a single entity. It works out the resource id,
 * decides whether the asset is an IT asset and strips audit, IP and serial fields when it is not,
 * and normalises depreciation and total cost. It also fills troubleshooting details into the last
 * audit and, for single-entity requests, merges CI attribute data into the JSON. The local values
 * isITResource, ciTypeId and ciId are shared across steps, so later steps depend on what earlier
 * ones set.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class AssetTransformer extends EntityTransformer
{
	public AssetTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		APIRequest req = APIContext.getAPIRequest();
		String entityName = this.entity.getName();
		Long resourceId = entityJSON.getId();
		// Starts true and is cleared only by the GET/ADD check below, so an UPDATE request never
		// clears it and keeps its IP fields.
		Boolean isITResource = true;
		
		// For these two entity names the JSON id is not the resource id; the resource id is read
		// from "asset_id", and optLong yields 0 when that key is absent.
		if(entityName.equals("workstationci")||entityName.equals("assetci"))
		{
			resourceId = entityJSON.optLong("asset_id");
		}
		
		// Only a GET of one entity reports this flag, and it is true only when the resource has no
		// immediate associated resources.
		if(req != null && req.operation == EntityOperation.GET && req.entityId != null)
		{
			List<Long> associatedResources = AssetApiUtil.getImmediateAssociatedResources(resourceId, true);
			
			entityJSON.put("is_asset_association_possible", associatedResources.size() == 0);
		}
		
		if(req != null && (req.operation == EntityOperation.GET || req.operation == EntityOperation.ADD))
		{
			Long componentTypeId = null;
			
			// The component type id comes from the asset's own product_type if present, else from
			// the nested product's product_type; with neither, the else branch looks up the
			// component from the resource id.
			if(entityJSON.has("product_type") && entityJSON.get("product_type") != JSONObject.NULL)
			{
				componentTypeId = entityJSON.getJSONObject("product_type").getLong("id");
			}
			else if(entityJSON.has("product") && entityJSON.get("product") != JSONObject.NULL)
			{
				componentTypeId = entityJSON.getJSONObject("product").getJSONObject("product_type").getLong("id");
			}  
			if(componentTypeId != null)
			{
				DataObject componentTypeDob = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getAllComponentTypes();
				Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
				// Both rows are picked from the all-component-types data object by the same id
				// criteria. The asset counts as IT only when type is "Asset" and category is "IT",
				// ignoring case; for example, type "Asset" with category "Non-IT" clears the flag.
				String resourceType = componentTypeDob.getRow("ResourceType", c).getString("TYPE");
				String category = componentTypeDob.getRow("ResourceCategory", c).getString("CATEGORY");
				if(!resourceType.equalsIgnoreCase("Asset") ||!category.equalsIgnoreCase("IT") )
				{
					isITResource = false;
					entityJSON.remove("last_success_audit");
					entityJSON.remove("last_audit");
					entityJSON.remove("discovered_serial_number");
				}
			}
			else
			{
				Long componentId = new DepreciationUtil().getComponentId(resourceId);
				if(!com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().isITResource(componentId)){
					isITResource = false;
					entityJSON.remove("last_success_audit");
					entityJSON.remove("last_audit");
					entityJSON.remove("discovered_serial_number");
				}
			}
			
			// An asset counts as loaned when either loan_start or loan_end is non-null.
			entityJSON.put("is_loaned", (!entityJSON.isNull("loan_start") || !entityJSON.isNull("loan_end")));
			
		}
		else if(req.operation == EntityOperation.UPDATE){
			
			// On UPDATE the association check uses the JSON id directly, not the resourceId
			// derived above.
			List<Long> associatedResources = AssetApiUtil.getImmediateAssociatedResources(entityJSON.getId(), true);
			
			entityJSON.put("is_asset_association_possible", associatedResources.size() == 0);
			entityJSON.put("is_loaned", (!entityJSON.isNull("loan_start") || !entityJSON.isNull("loan_end")));
		}
		
		// Copies the first non-null of asset and product depreciation into "depreciation", or an
		// explicit null; the GET block further down may overwrite it with an expanded object.
		if(!entityJSON.isNull("asset_depreciation"))
		{
			entityJSON.put("depreciation", entityJSON.get("asset_depreciation"));
		}
		else if(!entityJSON.isNull("product_depreciation"))
		{
			entityJSON.put("depreciation", entityJSON.get("product_depreciation"));
		}
		else
		{
			entityJSON.put("depreciation", JSONObject.NULL);
		}
		
		Long ciTypeId = null;
		Long ciId = null;
		// CI type and id are taken from the embedded "ci" object when present. Otherwise the CI
		// type is looked up from the resource id, and ciId stays null until the single-entity
		// block resolves it.
		if(entityJSON.has("ci") && entityJSON.get("ci") != null)
		{
			ciTypeId = entityJSON.getJSONObject("ci").getJSONObject("ci_type").getLong("id");
			ciId = entityJSON.getJSONObject("ci").getLong("id");
		}
		
		if(ciTypeId == null)
		{
			ciTypeId = CMDBUtil.getInstance().getCITypeIdForResource(resourceId);
		}
		
		
		Long smartPhoneId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Smart Phone"));
		Long tabletId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Tablet"));
		
		// is_personal survives only for the smart phone and tablet CI types, or when no CI type
		// could be resolved.
		if(ciTypeId != null && !ciTypeId.equals(smartPhoneId) && !ciTypeId.equals(tabletId)){
			entityJSON.remove("is_personal");
		}
		
		// CMDB Feature
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")){
			entityJSON.remove("ci");
		}
		
		//Troubleshoot Audit
		if(req.entityId != null && entityJSON.has("last_audit")){
			// Only an object-valued last_audit is enriched; a null entry is left as it is.
			JSONObject last_audit = entityJSON.optJSONObject("last_audit");
			if(last_audit != null){
				AssetApiUtil assetUtil = new AssetApiUtil();	
				// troubleshoot_href gets the key form of the error (the TRUE lookup). A blank
				// result falls back to the generic discovery-failure key, which the FAILED branch
				// later translates into a message.
				String errorString = assetUtil.getErrorMessage(req.entityId,Boolean.TRUE);
				if(errorString == null || "".equals(errorString.trim())){
					errorString = "ER_DISCOVERY_FAILURE";
				}
				entityJSON.getJSONObject("last_audit").put("troubleshoot_href", errorString);
				String message =null;
				// A missing or empty message is filled from the FALSE variant of the same lookup;
				// the status branches below may replace it again.
				if((last_audit.get("message")== null) || (last_audit.get("message").equals("")))
				{
					message = assetUtil.getErrorMessage(req.entityId,Boolean.FALSE);
					entityJSON.getJSONObject("last_audit").put("message", message);
				}
				// Each scan object gets a "name" resolved from its own id through the same
				// discovery-type lookup; an absent scan object is skipped.
				JSONObject scanMode = last_audit.optJSONObject("scan_mode");
				JSONObject scanType = last_audit.optJSONObject("scan_type");
				String name;
				if(scanMode != null)
				{
					Long id = scanMode.getLong("id");
					name = assetUtil.getDiscoveryTypeName(id);
					((JSONObject)entityJSON.getJSONObject("last_audit").get("scan_mode")).put("name", name);
				}
				if(scanType != null)
				{
					Long id = scanType.getLong("id");
					name = assetUtil.getDiscoveryTypeName(id);
					((JSONObject)entityJSON.getJSONObject("last_audit").get("scan_type")).put("name", name);
				}
				// SUCCESS and FAILED both replace the message with localized text and set
				// scan_status. Any other status keeps the message set above.
				if(last_audit.optString("status") != null && last_audit.optString("status").equals("SUCCESS")){
					entityJSON.getJSONObject("last_audit").put("scan_status", "Scan Success");
					String successMsg = ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.asset.scan.inventory.success");
					entityJSON.getJSONObject("last_audit").put("message", successMsg);
				}
				else if(last_audit.optString("status")!=null && last_audit.optString("status").equals("FAILED")) {
					entityJSON.getJSONObject("last_audit").put("scan_status", "Scan Failed");
					String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
					entityJSON.getJSONObject("last_audit").put("message", errorMsg);
				}
			}
			
		}
		
		// Relies on isITResource as set in the GET/ADD block; UPDATE requests keep these fields.
		if(resourceId != null && !isITResource){
			entityJSON.remove("ip_addresses");
			entityJSON.remove("primary_ip");
		}

		// For a single-entity request, each contract's vendor gets a name looked up from its id.
		// Contracts with no vendor or an empty vendor object are skipped.
		if(req.entityId != null && entityJSON.has("contracts") && entityJSON.getJSONArray("contracts").length() > 0){
			JSONArray contractArray = entityJSON.getJSONArray("contracts");
			for(int i=0; i < contractArray.length();i++){
				JSONObject contract = (JSONObject)contractArray.get(i);
				if( contract.has("vendor") && !contract.getJSONObject("vendor").isEmpty()){
					
					Long vendorID = contract.getJSONObject("vendor").getLong("id");
					String vendorName = AssetApiUtil.getInstance().getVendorName(vendorID);
					((JSONObject)entityJSON.getJSONArray("contracts").get(i)).getJSONObject("vendor").put("name", vendorName);
				}
			}
		}
			
		// On GET, asset depreciation is handled before product depreciation, and each
		// depreciation_type reference is replaced by the referenced entity's partial data. The
		// first one expanded overrides the earlier "depreciation" copy; for example, with both
		// set, depreciation ends up as the expanded asset depreciation.
		if(req.operation == EntityOperation.GET && resourceId!= null){
			if(!entityJSON.isNull("asset_depreciation") || !entityJSON.isNull("product_depreciation")) {
				String depreciationCategories[] = {"asset_depreciation","product_depreciation"};
				boolean isDepreciationObjectAdded = false;
				for(int ind=0; ind<2; ind++)			{
					if(!entityJSON.isNull(depreciationCategories[ind])){
						JSONObject depObject =(JSONObject) entityJSON.getJSONObject(depreciationCategories[ind]);
						if(depObject.has("depreciation_type")){
							Long depreciationTypeId =depObject.getJSONObject("depreciation_type").getLong("id");
							JSONObject depreciationTypeObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("depreciation_type"), depreciationTypeId);
							depObject.put("depreciation_type",depreciationTypeObj);
							entityJSON.put(depreciationCategories[ind],depObject);
							if(!isDepreciationObjectAdded){
								isDepreciationObjectAdded = true;
								entityJSON.put("depreciation",depObject);
							}
						}
					  }
				}
			}
		}
			
			// mac_address becomes the utility's concatenation of every adapter's mac_address; it
			// is set only when at least one adapter exists.
			if(resourceId != null && entityJSON.has("network_adapters") && entityJSON.getJSONArray("network_adapters").length() > 0){
				String macAddress = AssetApiUtil.getInstance().getConcatenatedString(entityJSON.getJSONArray("network_adapters"),"mac_address");
				entityJSON.put("mac_address", macAddress);
			}
			
				
			// For a GET with a list of required fields, keys outside that list are removed.
			// Because this runs before the CI merge below, keys merged afterwards are not filtered
			// by it.
			if(req.operation == EntityOperation.GET && listInfo != null )
			{
				List<String> requiredFields = listInfo.getRequiredFields();
				if(requiredFields !=null)
				{
					AssetApiUtil.getInstance().removeExtraFields(entityJSON, requiredFields);
				}
				
			}
			
			// A null total_cost becomes zero formatted to two decimals when any present purchase,
			// operational or current cost is zero or below; optLong also reads a null cost as 0.
			if(entityJSON.has("total_cost") && entityJSON.opt("total_cost") == JSONObject.NULL &&
					((entityJSON.has("purchase_cost") && (entityJSON.optLong("purchase_cost")) <= 0) || (entityJSON.has("operational_cost") && (entityJSON.optLong("operational_cost")) <= 0) || (entityJSON.has("current_cost") && entityJSON.optLong("current_cost") <= 0) ))
			{
				entityJSON.put("total_cost", ServiceDeskUtil.getDouble2DecStr(Double.valueOf(0.0)));
			}
			
			if(req.entityId != null)
			{
					// For a single entity, a fresh bean carrying only the CI id is filled with the
					// CI attribute data for the resolved type. In IT helpdesk mode that data is
					// converted for default CI types. Every key except "id" is then copied onto
					// the asset JSON, overwriting keys of the same name.
					EntityBeanObject jObj = entity.getNewBeanObject();
					if(ciId == null)
					{
						ciId = CMDBUtil.getInstance().getCIIDForResourceId(resourceId);	
					}
					jObj.put("id", ciId);
					CMDBApiUtil.getInstance().getCIAttributesData(jObj, ciTypeId, this.entity);
					if (MDHSettings.getInstance().isITHelpdesk() && CMDBUtil.getInstance().isDefaultCIType(ciTypeId)) {				
						CheckFieldConversion(jObj,ciTypeId);
					}
					
					Iterator iterator = jObj.keys();

					while (iterator.hasNext()) {
							String key = (String) iterator.next();
							if (key.equals("id"))
							{
								continue;
							}
							entityJSON.put(key, jObj.get(key));
					}
				
					if(ciId != null)
					{
						// When a CI id is known, its description replaces any description set
						// earlier.
						entityJSON.put("description", AssetApiUtil.getInstance().getCIDescription(ciId));
					}
			}
			
			// Runs last, so the department's site is expanded after every other change.
			appendSiteNameInDepartment(entityJSON);
		
	}
	// Converts the "ci_<table>_fields" object for the given CI type, with the table name
	// lowercased. Any exception is printed and not rethrown, so the transform carries on.
	private void CheckFieldConversion(EntityBeanObject jObj, Long ciTypeId) {
		try {
			String tableName = CMDBUtil.getCITypeTableName(ciTypeId).toLowerCase();
			JSONObject obj = jObj.getJSONObject("ci_" + tableName + "_fields");
			AssetApiUtil.getInstance().getConvertedResultObj(obj,tableName,ciTypeId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// When department.site is an object with an id, it is replaced by the site's partial reference
	// data. A missing department, site or id leaves the JSON unchanged.
	private void appendSiteNameInDepartment(EntityBeanObject entityJSON) throws Exception {
		if(entityJSON.has("department")) {
			JSONObject department = entityJSON.optJSONObject("department");
			if(department != null && department.has("site")) {
				JSONObject site = department.optJSONObject("site");
				if(site != null && site.has("id")) {
					JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
					department.put("site", json);
				}
			}
		}
	}
}
