package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {
	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
	
	public JSONArray getLinksForWorkstations(APIRequest apiRequest) throws Exception{
		JSONArray actions = new JSONArray();
		JSONArray links = new JSONArray();
		actions = getActions(apiRequest);
		if (apiRequest.entityId != null) {
			Long entityId = apiRequest.entityId;
			if (apiRequest.entity.getName().equals("workstationci")) {
				// A workstation CI id is mapped to its resource id, which the Windows check below
				// uses.
				entityId = CMDBUtil.getInstance().getResourceID(entityId);
			}
			Boolean add = true;
			for (int i = 0; i < actions.length(); i++) {
				// For remote_control_links every action is kept unfiltered, and the Tools link
				// below is never added.
				if(!apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links")){
					add = modifyActionByConditions(apiRequest, actions.getJSONObject(i));
				}
				if (add) links.put(actions.getJSONObject(i));	
			}
			
			boolean isDCIntegratedMode = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
			
			if(isDCIntegratedMode && !apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links")){
				String isDCPluginMode = DCCommonUtil.getInstance().getDCPluginOption();
				
				boolean isWindowsWorkstation = AssetUtil.getInstance().isWindowsWorkstation(entityId);
				
				// Tools is offered only off a remote server, for DCAdmin or DCGuest users, with
				// the plugin option "true" (case-insensitive; null means no), on a Windows
				// workstation, and when the node reports showTools as true.
				if(!ServiceDeskUtil.getInstance().isRemoteServer() && (ServiceDeskUtil.getInstance().isUserContainsRole("DCAdmin") || (ServiceDeskUtil.getInstance().isUserContainsRole("DCGuest")))
						&& (isDCPluginMode != null) && (isDCPluginMode.equalsIgnoreCase("true")) && isWindowsWorkstation){
					
					HashMap<String,Boolean> operationAllowed = AssetUtil.getInstance().isDCOperationAllowedForNode(apiRequest.entityId);
					
					if(operationAllowed != null && operationAllowed.containsKey("showTools") && operationAllowed.get("showTools")){
						String displayName = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.dc.dcmenus.tools");

						JSONObject jObj = new JSONObject().put("method","get").put("name", displayName).put("key","tools");

						links.put(jObj);
					}	
				}
			}
		} else {
			int len = actions.length();
			for (int i = 0; i < len; i++) {
				Boolean add = modifyActionByConditions(apiRequest, actions.getJSONObject(i));
				if (add) links.put(actions.getJSONObject(i));
			}
		}
		return links;
	}
	
	public APIResult getLinksResponse(APIRequest apiRequest, JSONArray links){
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links");
		EntityMessages messages = null;
		try {
			messages = new EntityMessages();
			JSONObject result = new JSONObject();
			APIResult apiResult = new APIResult(er);
			// A single entity gets {id, links}; a list gets a bare JSONObject array.
			// getMergedLinksResponse expects these same two shapes.
			if(apiRequest.entityId != null) {
				result.put("id", apiRequest.entityId);
				result.put("links",links);
				er.setData(result);
			} 
			else {
				JSONObject[] modifiedLinks = new JSONObject[links.length()];
				for(int i=0; i<links.length();i++){
					modifiedLinks[i] = links.getJSONObject(i);
				}
				apiResult.er.setData(modifiedLinks);
			}
		}
		catch(Exception apiex) {
			// On failure the response still carries an empty links array together with the failure
			// message.
			messages.addFailure(apiex);
			JSONObject data = new JSONObject();
			
			JSONArray emptyLinksArray = new JSONArray();
			data.put("links", emptyLinksArray); 
			er.setData(data);
			LOGGER.log(Level.SEVERE,apiex.getMessage(),apiex);
		}
		finally {
			er.addMessages(messages);
		}
		return new APIResult(er);
	}
	
	/**
	 * Puts the given links first and appends the links already in the result. Both the result and
	 * the passed links array are modified in place.
	 */
	public APIResult getMergedLinksResponse(Long entityId, APIResult result, JSONArray links){
		if (entityId != null) {
			JSONObject data = (JSONObject)result.getResultJSON(EntityOperation.GET).opt("_links");
			JSONArray operations = data.getJSONArray("links");
			for (int i=0; i< operations.length(); i++) {
			links.put(operations.get(i));
			}
			data.put("links", links);
		} 
		else {	
			JSONObject[] data = ( (JSONObject[] )result.er.getResultJSON(EntityOperation.GET).opt("_links"));
			for (int i=0;i<data.length;i++) {
				links.put(data[i]);
			}
			JSONObject[] modifiedLinks = new JSONObject[links.length()];
			for(int i=0; i<links.length();i++){
				modifiedLinks[i] = links.getJSONObject(i);
			}
			result.er.setData(modifiedLinks);
		}
		return result;
	}
	
	private JSONObject getProductTypesForLeftNav() throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		DataObject productDOB = getSortedComponentTypes();
		JSONArray itAssets = new JSONArray();
		JSONArray nonItAssets = new JSONArray();
		JSONArray components = new JSONArray();
		JSONObject data = new JSONObject();
		LinkedHashMap<String, JSONObject> internalComponentType = AssetConstants.INTERNAL_COMPONENTTYPE;
		Iterator iterator = productDOB.getRows("ComponentType");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String name = (String) row.get("COMPONENTTYPENAME");
			Long typeid = (Long) row.get("COMPONENTTYPEID");
			Row internalComponentTypeRow = productDOB.getRow("InternalComponentType",new Criteria(new Column("InternalComponentType", "COMPONENTTYPEID"), typeid, 0));
			Row resourceType = productDOB.getRow("ResourceType",new Criteria(new Column("ResourceType", "RESOURCETYPEID"), row.get("RESOURCETYPEID"), 0));
			Row resourceCategory = productDOB.getRow("ResourceCategory",new Criteria(new Column("ResourceCategory", "RESOURCECATEGORYID"), row.get("RESOURCECATEGORYID"), 0));
			
			JSONObject componentObject = new JSONObject();
			componentObject.put("display_name", name);
			componentObject.put("id", typeid);
			if(internalComponentTypeRow != null){
				String internalTypeName = internalComponentTypeRow.getString("COMPONENTTYPENAME"); 
				if(internalComponentType.containsKey(internalTypeName)){
					JSONObject productDetails = internalComponentType.get(internalTypeName);
					if(productDetails.has("children")){
						// Children are rebuilt into new objects for the same reason: appending
						// TypeID must not change the shared INTERNAL_COMPONENTTYPE entries.
						JSONArray childrenArray = new JSONArray();
						for(int i=0;i<productDetails.getJSONArray("children").length();i++){
							JSONObject childObject = productDetails.getJSONArray("children").getJSONObject(i);
							JSONObject child = new JSONObject();
							Iterator itr = childObject.keys();
							while(itr.hasNext()){
								String key = (String)itr.next();
								String value = childObject.getString(key);
								if(key.equalsIgnoreCase("href")){
									child.put(key, value+"&TypeID="+typeid); //Link to the workstation collections based on the component type.
								}else{
									child.put(key,value);
								}
							}
							childrenArray.put(child);
						}
						componentObject.put("children", childrenArray);
					}
					componentObject.put("order", productDetails.get("order"));
				}
				// Workstation and Server always link to the workstation view, even when a product
				// entry supplied its own href; is_server is true only for Server.
				if(internalTypeName.equals("Workstation") || internalTypeName.equals("Server")){
					String href = "/Assets.do?module=workstations&TypeID="+typeid+"&is_server=";
					href +=(internalTypeName.equals("Server") ? "true" : "false");
					componentObject.put("href", href);
				}
			}
			if(!componentObject.has("href")){
				componentObject.put("href", "/Assets.do?module=assets&TypeID="+typeid); //Link to the asset collection based on the component type.
			}
			
			// Types are bucketed as IT assets, non-IT assets or components; any other
			// TYPE/CATEGORY pair is left out of the result.
			if(((String)resourceType.get("TYPE")).equals("Asset") && resourceCategory.get("CATEGORY").equals("IT")){
				itAssets.put(componentObject);
			}else if(((String)resourceType.get("TYPE")).equals("Asset") && resourceCategory.get("CATEGORY").equals("Non-IT")){
				nonItAssets.put(componentObject);
			}else if(((String)resourceType.get("TYPE")).equals("Component")){
				components.put(componentObject);
			}
		}
		// it_assets is sent only for an IT helpdesk or an asset build; non-IT assets and
		// components are left out in remote mode.
		if(MDHSettings.getInstance().isITHelpdesk() || ServiceDeskUtil.getInstance().isAssetBuild()){
			data.put("it_assets", itAssets);
		}
		if(!AssetUtil.isRemote){
			data.put("non_it_assets", nonItAssets);
			data.put("components", components);
		}
		JSONObject others = AssetConstants.LEFT_NAV_OTHER_CATEEGORIES;
		Iterator keys = others.keys();
		while(keys.hasNext()){
			String key = (String)keys.next();
			// The summary entry bypasses all exclusion checks and appears only for an IT helpdesk
			// that is not in remote mode.
			if(key.equals("summary")){
				if(MDHSettings.getInstance().isITHelpdesk() && !AssetUtil.isRemote){
					data.put(key, others.optJSONObject(key));	
				}
				continue;
			}
			if(AssetUtil.isRemote && isKeyExcluded(key,null)){
				continue;
			}
			
			// Copied through toString so that translating display_name below never changes the
			// shared LEFT_NAV_OTHER_CATEEGORIES constant across requests.
			JSONArray value = new JSONArray(others.optJSONArray(key).toString());
			JSONArray personalizeValue = new JSONArray();
			for(int i = 0; i<value.length();i++){
				JSONObject obj = (JSONObject)value.opt(i);
				if(key.equals("software") && ServiceDeskUtil.getInstance().isAssetBuild() && isKeyExcluded(key, obj)){
					continue;
				}
				if ((key.equals("virtual_hosts_VMs") || key.equals("software")) && !MDHSettings.getInstance().isITHelpdesk() && !ServiceDeskUtil.getInstance().isAssetBuild()) {
					continue;	
				}
				if(AssetUtil.isRemote && key.equals("software") && obj.optString("display_name").equals("sdp.inventory.lhsViews.sl")){
					continue;
				}
				if(AssetUtil.isRemote && key.equals("software") && obj.optString("display_name").equals("sdp.inventory.lhsViews.sl")){
					continue;
				}
				if(AssetUtil.isRemote && key.equals("software") && obj.optString("display_name").equals("sdp.software.license.agreement.linkname")){
					continue;
				}
				if(isKeyExcluded(key,obj)){ //For Remote Functionalities always false.
					continue;
				}
				// display_name holds a resource-bundle key until this line, so every exclusion
				// check that compares it against a key must run before the translation.
				obj.put("display_name", bnd.getString((String)obj.get("display_name")));
				personalizeValue.put(obj);
				
			}
			if(key.equalsIgnoreCase("groups")){
				personalizeValue = leftNavGroups(personalizeValue);
			}
			data.put(key, personalizeValue);	
		}
		return data;
	}
	
	private JSONArray leftNavGroups(JSONArray groups) throws Exception{
		new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		ServiceDeskUtil.getInstance().getUserId();
		APIRequest apiRequest = null;
		long startIndex = 1;
		long rowCount = 100;
		do{
			// Fetches asset groups 100 at a time (start_index 1, 101, 201, ...) until
			// has_more_rows is false. Each group is appended after the static group entries
			// already in the array.
			apiRequest = SDPAPIUtil.invokeListAPICall("asset_group",new JSONObject().put("row_count", rowCount).put("start_index", startIndex),null, null,false,false);
			JSONArray groupList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("asset_groups");
			for(int i=0;i<groupList.length();i++)
			{
				JSONObject obj = groupList.getJSONObject(i);
				JSONObject gObj = new JSONObject();
				gObj.put("id", obj.get("id"));
				gObj.put("display_name", (String)obj.get("name"));
				gObj.put("href", "/GroupListView.do?mode=get&Group="+obj.get("id"));
				groups.put(gObj);
			}
			startIndex +=rowCount;
		}while((Boolean)apiRequest.inputData.listInfoObj.getListInfo().get("has_more_rows"));
		return groups;
	}
	
	/**
	 * Decides whether a left-nav section (obj null) or one of its entries should be hidden. When
	 * not remote, obj must be non-null for the "groups" key, because its display_name is read.
	 */
	private boolean isKeyExcluded(String key, JSONObject obj) throws Exception{
		if(!AssetUtil.isRemote && key.equals("barcode")){
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") && !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")){
				return true;
			}	
		}
		
		if(!AssetUtil.isRemote && key.equals("groups")){
			if(ServiceDeskUtil.getInstance().isMSPLicense() || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) || 
					(obj.optString("display_name").equals("sdp.inventory.breadcrumb.managegroups") && 
							!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) ||
							(obj.optString("display_name").equals("sdp.inventory.breadcrumb.newgroups") && 
							!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS"))){
				return true;
			}
		}
		
		// In remote mode these three sections are always hidden, so the caller can drop them
		// before looking at any entry.
		if(AssetUtil.isRemote && (key.equals("groups") || key.equals("asset_loan") || key.equals("barcode"))){
			return true;
		}
		
		// && binds tighter than ||, so this reads as (software in an asset build whose entry is
		// sdp.inventory.breadcrumb.software) or (virtual_hosts_VMs or software when the build is
		// neither an IT helpdesk nor an asset build).
		if((key.equals("software") && ServiceDeskUtil.getInstance().isAssetBuild())
				&& (obj != null && obj.optString("display_name").equals("sdp.inventory.breadcrumb.software")) || ((key.equals("virtual_hosts_VMs") || key.equals("software")) && !MDHSettings.getInstance().isITHelpdesk() && !ServiceDeskUtil.getInstance().isAssetBuild())){	
			return true;
		}
		
		if (AssetUtil.isRemote && key.equals("software") && (obj != null
				&& (obj.optString("display_name").equals("sdp.inventory.lhsViews.sl")
						|| obj.optString("display_name").equals("sdp.inventory.lhsViews.sl")
						|| obj.optString("display_name").equals("sdp.software.license.agreement.linkname")))) {
			return true;
		}

		return false;	
	}
	
	public String getConcatenatedString(JSONArray inputData,String key){
		String data = "";
		for(int i =0; i< inputData.length();i++){
			JSONObject object = inputData.getJSONObject(i);
			if((object.optString(key) != null) && (!object.optString(key).equals("")) && (!object.optString(key).equals("-"))){
				data= data+ object.getString(key); 
				data = data + (i != inputData.length()-1 ? ",": "");
			}
		}
		// The separator depends on the index, not on whether later entries were kept, so a
		// trailing comma can remain. For example, values "a", "b", "-" give "a,b," and are trimmed
		// to "a,b". Empty and "-" values are skipped, as are missing keys, for which optString
		// returns "".
		data = !(data.equals("")) && (data.charAt((data.length()-1)) == ',') ? data.substring(0,data.length()-1) :data;
		return data;
	}
	
	public void removeExtraFields(EntityBeanObject entityJSON,List<String> list) throws CloneNotSupportedException{
		if(list != null){
			ArrayList<String> requiredFields = getTrimmedList(list);
			if(requiredFields != null && !(requiredFields.isEmpty())){
				// Iterates over a clone so that removing keys from entityJSON does not disturb the
				// live iterator. A null or empty field list removes nothing.
				EntityBeanObject eob = (EntityBeanObject)entityJSON.clone();
				Iterator itr = eob.keys();
				while(itr.hasNext()){
					String key=(String)itr.next();
					if(!requiredFields.contains(key) && !key.equalsIgnoreCase("id")){  //skipping id as id is needed all the time.
						entityJSON.remove(key);
					}
				}
			}
		}
	}
	
	private ArrayList<String> getTrimmedList(List<String> list){
		ArrayList<String> requiredFields = new ArrayList<String>();
		Iterator iterator = list.iterator();
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			// A nested field such as "owner.name" keeps its top-level key "owner".
			if(key.contains(".")){
				key = key.substring(0,key.indexOf('.'));
			}
			requiredFields.add(key);
		}
		return requiredFields;
	}
	
	
	/**
	 * True only when the resource's component type is an Asset in the IT category, reached through
	 * ComponentDefinition and Resources.
	 */
	public static boolean isITResource(Long assetID) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));

		String componentTypeId[] = {"COMPONENTTYPEID"};
		Join join = new Join("ComponentType", "ComponentDefinition", componentTypeId, componentTypeId, 2);
		sqImpl.addJoin(join);
		
		String componentId[] = {"COMPONENTID"};
		Join join_resource = new Join("ComponentDefinition","Resources",componentId,componentId,2);
		sqImpl.addJoin(join_resource);
		
		String resourceTypeId[] = {"RESOURCETYPEID"};
		Join join_ResourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 2);
		sqImpl.addJoin(join_ResourceType);
		
		String resourceCategoryId[] = {"RESOURCECATEGORYID"};
		Join join_ResourceCategory = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 2);
		sqImpl.addJoin(join_ResourceCategory);
		
		Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"),"Asset",0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"),"IT",0));
		criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"),assetID,0));
		
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ComponentType","*"));
		
		DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);
		if((componentDO).containsTable("ComponentType")){
			return true;
		}
		return false;
	}

	private static HashMap<Object,Object> getResourceStates() throws Exception{
		HashMap<Object,Object> hmap = (HashMap<Object,Object>) CacheUtil.getFromCache("RESOURCESTATE_LIST");
		if (hmap == null) {
			hmap = constructIDVsNameMap("ResourceState", 2, 1, true, null, true);
			// With viceVersa set, the map holds both id->name and name->id, so removing "In Store"
			// yields its id and removing that id drops the reverse entry. The pair is then
			// re-inserted first in a LinkedHashMap so "In Store" leads the order; the order of the
			// other states is whatever the HashMap gives.
			Object inStoreKey = hmap.remove("In Store");
			hmap.remove(inStoreKey);
			HashMap map = new LinkedHashMap();
			map.put("In Store", inStoreKey);
			map.put(inStoreKey, "In Store");
			map.putAll(hmap);
			hmap = map;
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add("ResourceState");
			// Cached under RESOURCESTATE_LIST and registered against the ResourceState table, so
			// the reordered map is built once and then reused.
			CacheUtil.addToCache("RESOURCESTATE_LIST", hmap, tableNames);
		}
		return hmap;
	}
	
	public static Long getAssetStateId(String assetState) throws Exception{
		HashMap hmap=getResourceStates();
		// Looks up by exact state name, because the cache was built with caseSensitive true; an
		// unknown name returns null.
		return (Long) hmap.get(assetState);
	}
	
	/**
	 * nameColumn and idColumn are column indexes into each row. Rows with a null name are skipped.
	 * With viceVersa the map mixes Long id keys and String name keys; when caseSensitive is false,
	 * name keys are lower-cased, so callers must lower-case before lookup. If two rows share a
	 * name, the later row wins the name->id entry.
	 */
	public static HashMap<Object,Object> constructIDVsNameMap(String tableName,int nameColumn,int idColumn,boolean viceVersa,Criteria c,boolean caseSensitive)throws Exception{
		HashMap<Object,Object> hmap = new HashMap<Object,Object>();
		DataObject dObject = DataAccessUtil.getInstance().get(tableName, c);
		if(!dObject.isEmpty()){
			Iterator<Row> it = dObject.getRows(tableName);
			while(it.hasNext()){
				Row row = it.next();
				String cName = (String) row.get(nameColumn);
				Long cId = (Long)row.get(idColumn);
				if(cName != null)
				{
					hmap.put(cId,cName);
					if(viceVersa)
					{
						hmap.put(caseSensitive ? cName : cName.toLowerCase(),cId);
					}
				}
			}
		}
		return hmap;
	}
	
	public APIResult configureDepreciation(Long[] ids,JSONObject inputData,String type) throws Exception{
		EntityMessages em = null;
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation", true);
		Long globalResourceId = null;

		// Only the "product" type is handled; any other type returns a response with no messages.
		if ("product".equalsIgnoreCase(type)) {
			for (int id = 0; id < ids.length; id++) {
				em = new EntityMessages();
				TreeMap<String, String> tm = new TreeMap<String, String>();
				// Software and consumable product types are rejected per id with error 4001 on
				// "id"; the other ids are still processed.
				if(!new DepreciationUtil().isSwOrConsumableType(ids[id])){
					tm = getFormDepreciationInfoAsTreeMap(inputData);
					new DepreciationUtil().saveProductDepreciationInfo(ids[id], tm);
					// Every resource found for the product is marked as configured and
					// recalculated with the same form values saved for the product.
					DataObject resDO = new DepreciationUtil().getDepreciationResourceIdForGlobal(ids[id]);
					if (resDO.containsTable("Resources")) {
						Iterator iterator = resDO.getRows("Resources");
						while (iterator.hasNext()) {
							Row row = (Row) iterator.next();
							globalResourceId = (Long) (Long) row.get("RESOURCEID");
							new DepreciationUtil().addConfigureDepreciationEntryInResources(globalResourceId,true);
							new DepreciationUtil().depreciationCalculation(globalResourceId,tm);
						}
					}
					em.setEntityID(ids[id]);
				}else{
					em.setEntityID(ids[id]);
					em.addFailure(new SDPAPIException(bnd.getString("product.depreciation.errormessage"),4001,"id"));
				}
				er.addMessages(em);	
			}
		}

		return new APIResult(er);
	}
}
