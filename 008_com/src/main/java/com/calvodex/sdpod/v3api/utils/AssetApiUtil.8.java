package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.AuditUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.asset.util.MobileDiscoveryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {
	
	/**
	 * Requires depreciation_type with an id the depreciation lookup recognises; otherwise error
	 * 4001. When both are sent for Straight Line or Declining Balance, useful_life wins over the
	 * percent. Other types must send useful_life. Doubles become text through string
	 * concatenation. Example: useful_life 5 with depreciation_percent 20 on Straight Line gives
	 * UsefulLife "5" and no percent. depreciation_percent 20 alone gives DepreciationPercent
	 * "20.0".
	 */
	public TreeMap<String, String> getFormDepreciationInfoAsTreeMap(JSONObject configData) throws Exception {
		TreeMap<String, String> tm = new TreeMap<String, String>();
		DepreciationUtil depreciationUtil= new DepreciationUtil();
		String depreciationTypeId =null;
		String salvageValue =null;
		String declinePercent =null;
		String depreciationPercent =null;
		String usefulLife =null;
		String depreciationType = null;
		if(configData.has("depreciation_type")) {
			JSONObject jsonObject=configData.getJSONObject("depreciation_type");
			Long depTypeId= jsonObject.getLong("id");
			depreciationType = depreciationUtil.getDepreciationType(depTypeId);
			if (depreciationType != null) {
				depreciationTypeId = depTypeId+"";
			} else {
				throw new SDPAPIException("Depreciation type id is invalid",4001,"depreciation_type");
			}
			tm.put("DepreciationTypeId", depreciationTypeId);
			tm.put("DepreciationType", depreciationType);
			if (configData.has("salvage_value")) {
				salvageValue = configData.getDouble("salvage_value")+"";
			}
			if(configData.has("decline_percent")){
				declinePercent = configData.getDouble("decline_percent")+"";
			}
			if(configData.has("depreciation_percent")){
				depreciationPercent = configData.getDouble("depreciation_percent")+"";
			}
			if(configData.has("useful_life")){
				usefulLife= configData.getLong("useful_life")+"";
			}
			
		} else {
			throw new SDPAPIException("Please provide depreciation type id",4001,"depreciation_type");
		}
		
		// Added before the type checks so salvage value is kept on every successful path.
		if (salvageValue != null && !salvageValue.equals("")) {
			tm.put("SalvageValue", salvageValue);
		}
		
		 // Type names are matched after trimming and ignoring case.
		 if (depreciationType.trim().equalsIgnoreCase("Straight Line")) {
			if (depreciationPercent != null&&(usefulLife == null)) {
				declinePercent = null;
				usefulLife = null;
				tm.put("DepreciationPercent", depreciationPercent);
				return tm;
			}
			else if(usefulLife==null){
				throw new SDPAPIException("Please provide either of depreciation percent or useful life",4001);
			}
		} else if (depreciationType.trim().equalsIgnoreCase("Declining Balance")) {
			  if (declinePercent != null&&(usefulLife == null)) {
				depreciationPercent = null;
				usefulLife = null;
				tm.put("DeclinePercent", declinePercent);
				return tm;
			  }
			else if(usefulLife==null){
				throw new SDPAPIException("Please provide either of decline percent or useful life",4001);
			}
		}
		if (usefulLife != null ) {						
			depreciationPercent = null;
			declinePercent = null;
			tm.put("UsefulLife", usefulLife);
		}
		else{
			throw new SDPAPIException("Please provide useful life value",4001);
		}
		
		return tm;
	}
	
	public static String getProductType(Long productTypeId) throws Exception {
		return (String)com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, 0)).getFirstRow("ComponentType").get("COMPONENTTYPENAME");
	}
	
	/**
	 * entityId is used as a component type id. The asset count is read from the CI type popup's
	 * "ci" value; the product count is the size of the products map.
	 */
	public APIResult getAssociatedProductsAssetCount(APIRequest apiRequest) throws Exception{
		new EntityMessages();
		EntityOrRelationshipResponse er=new  EntityOrRelationshipResponse("get_dependencies_count",false);
		Long ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(apiRequest.entityId);
		JSONObject popupJSON=CMDBUtil.getInstance().getCITypePopUpJSON(ciTypeId);
		int assetCount=popupJSON.getInt("ci");
		Map<String, String> productList=AssetUtil.getInstance().getProductsMap(apiRequest.entityId);
		JSONObject jsonObj=new JSONObject();
		jsonObj.put("products", productList.size());
		jsonObj.put("assets", assetCount);
		er.setData(jsonObj);	
		return new APIResult(er);
	}
	
	/**
	 * An empty array yields null, not an empty list, so callers must check for null.
	 */
	public static ArrayList convertJSONArrayToList(JSONArray jArray) {
		ArrayList toReturn = null;
		if (jArray.length() > 0) {
			toReturn = new ArrayList();
			for (int i = 0; i < jArray.length(); i++) {
				toReturn.add(jArray.get(i));
			}
		}
		return toReturn;
	}
	
	/**
	 * Detail rows of the old type are deleted immediately, apart from assetDO. The new type's row
	 * is only written by the final add. Changing Workstation to Server therefore drops and
	 * recreates SystemInfo, now with ISSERVER and ISMANUALLYUPDATED set. When the types are equal,
	 * an empty DataObject is still passed to add.
	 */
	public static void updateComponentTypeIdChanges(Long resourceId,String resourceName , String newComponentType,String oldComponentType) throws Exception{
		DataObject assetDO = ResourcesUtil.getInstance().constructDataObject();
	
		if(!newComponentType.equals(oldComponentType)){
			if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))|| oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
				Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, 0);
				ResourcesUtil.getInstance().delete(c);				
				c = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceId, 0);
				ResourcesUtil.getInstance().delete(c);
			}
			else if(oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone"))|| oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))){
				Criteria mobileCriteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourceId, 0);
				ResourcesUtil.getInstance().delete(mobileCriteria);	
			}
			if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) || newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))){
				Row mobileRow =new Row("MobileDevices");
				mobileRow.set("RESOURCEID", resourceId);
				assetDO.addRow(mobileRow);
			}else if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))||newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
				Row systemInfoRow = new Row("SystemInfo");
				systemInfoRow.set("WORKSTATIONID", resourceId);
				systemInfoRow.set("WORKSTATIONNAME", resourceName);
				systemInfoRow.set("ISMANUALLYUPDATED", true);
				if(newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))){
					systemInfoRow.set("ISSERVER", true);
				}
				assetDO.addRow(systemInfoRow);
			}
		}
		ResourcesUtil.getInstance().add(assetDO);
	}
	
	/**
	 * True when any Resources row matches the name under this criteria.
	 */
	public boolean isAssetExist(String assetName) throws Exception {
		DataObject assetDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), assetName, 2, Boolean.FALSE));
		if (assetDO.containsTable("Resources")) {
			return true;
		}
		return false;
	}
	
	/**
	 * A null id does nothing. If costs were already calculated, the ResourceToCost row is updated;
	 * otherwise one is inserted. Either way the result is only merged into dobj.
	 */
	public void updateAssetCosts(DataObject dobj, Long assetId , Boolean updateAllCosts) throws Exception {
		if (assetId != null) {
			if (AssetCostUtil.getInstance().isCostCalculated(assetId)) {
				updateCostsOfAsset(dobj, assetId, updateAllCosts);
			}else {
				addCostsOfAsset(dobj, assetId);
			}
		}
	}
	/**
	 * Components propagate a full recalculation up to their parent, so parent totals include the
	 * child; the walk continues until a resource is an asset, has no parent, or updateAllCosts is
	 * false. With false only CURRENTCOST is refreshed and nothing propagates. updateAllCosts must
	 * not be null, since it is unboxed.
	 */
	private void updateCostsOfAsset(DataObject dobj,Long assetId , Boolean updateAllCosts) throws Exception {
		if (assetId != null) {
			SelectQuery query = new SelectQueryImpl(new Table("ResourceToCost"));
			query.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetId, 0);
			query.setCriteria(criteria);
			DataObject costObj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(query);
			Row costRow = costObj.getFirstRow("ResourceToCost");
			if (updateAllCosts) {
				HashMap<String, Double> costs = getAssetCosts(assetId);
				Double purchaseCost = costs.get("PurchaseCost");
				Double operationalCost = costs.get("OperationalCost");
				Double currentCost = costs.get("CurrentCost");
				Double totalCost = costs.get("TotalCost");
				costRow.set("PURCHASECOST", purchaseCost);
				costRow.set("OPERATIONALCOST", operationalCost);
				costRow.set("CURRENTCOST", currentCost);
				costRow.set("TOTALCOST", totalCost);
			}else {
				Double currentCost = AssetCostUtil.getInstance().getCurrentCost(assetId);
				costRow.set("CURRENTCOST", currentCost);
			}
			costObj.updateRow(costRow);
			dobj.merge(costObj);
			
			Boolean isAsset = AssetUtil.getInstance().isAsset(assetId);
			if (!isAsset && updateAllCosts) {
				Long parentId = AssetUtil.getInstance().getParentResourceID(assetId);
				if (parentId != null) {
					updateAssetCosts(dobj, parentId, true);
				}
			}
		}
	}
	/**
	 * Inserts one ResourceToCost row holding all four computed costs for an asset that has none
	 * yet.
	 */
	private void addCostsOfAsset(DataObject dobj, Long assetId) throws Exception {
		HashMap<String, Double> costs = getAssetCosts(assetId);
		Double purchaseCost = costs.get("PurchaseCost");
		Double operationalCost = costs.get("OperationalCost");
		Double currentCost = costs.get("CurrentCost");
		Double totalCost = costs.get("TotalCost");
		DataObject costObj = ResourcesUtil.getInstance().constructDataObject();
		Row costRow = new Row("ResourceToCost");
		costRow.set("RESOURCEID", assetId);
		costRow.set("PURCHASECOST", purchaseCost);
		costRow.set("OPERATIONALCOST", operationalCost);
		costRow.set("CURRENTCOST", currentCost);
		costRow.set("TOTALCOST", totalCost);
		costObj.addRow(costRow);
		dobj.merge(costObj);
	}
	
	/**
	 * Associated resources are always re-run with isUpdateResLocOnly and
	 * isCiHistoryForParentNeeded set to true, whatever the caller passed. Their location rows and
	 * CI history therefore change even when the top resource's do not. Changes go into dobj and
	 * are not persisted here.
	 */
	public void handleSiteChange(DataObject dobj,Long resourceId,Long siteId,Long previousSite,boolean isUpdateResLocOnly,boolean isCiHistoryForParentNeeded) throws Exception{
		Long regionId = null;
		if(siteId!=null){
		regionId = CommonAssetUtil.getInstance().getRegionID(siteId);
		}
		// With a site, the existing ResourceLocation row is moved or a new one is created with
		// LOCATION "-". Without a site, an existing row has its site and region cleared and no row
		// is created. The region is always derived from the site, never passed in.
		if(isUpdateResLocOnly){
		if(siteId != null){
		Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
	
		DataObject resLocationDo = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceLocation", cr);
		if(resLocationDo.containsTable("ResourceLocation")){
		Row resourceLocationRow = resLocationDo.getFirstRow("ResourceLocation");
		resourceLocationRow.set("SITEID", siteId);
		resourceLocationRow.set("REGIONID", regionId);
		resLocationDo.updateRow(resourceLocationRow);
		dobj.merge(resLocationDo);
		}else{
		DataObject resLoc = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("ResourceLocation");
		row.set("RESOURCEID", resourceId);
		row.set("SITEID", siteId);
		row.set("REGIONID", regionId);
		row.set("LOCATION", "-");
	
		resLoc.addRow(row);
		dobj.merge(resLoc);
		}
		}
		else{
		Criteria cr = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, 0);
	
		DataObject resLocationDo = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ResourceLocation", cr);
		if(resLocationDo.containsTable("ResourceLocation")){
		Row resourceLocationRow = resLocationDo.getFirstRow("ResourceLocation");
		resourceLocationRow.set("SITEID", null);
		resourceLocationRow.set("REGIONID", null);
		resLocationDo.updateRow(resourceLocationRow);
		dobj.merge(resLocationDo);
		}
		}
		}
		//if the asset is workstation handling software too
		if(AssetUtil.getInstance().isWorkstation(resourceId)){
			CMDBUtil.getInstance().updateSiteForSoftware(siteId, resourceId);
		}
		if(isCiHistoryForParentNeeded){
		Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
		ArrayList array = new ArrayList();
		array.add(siteId);
		array.add(previousSite);
		// The history values are ordered new site first, then previous site.
		CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId,"SDOrganization",2, null,array,null);
		}
		List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resourceId,previousSite);
		for(int i=0;i<associatedResources.size();i++){
				Long rId = (Long)associatedResources.get(i);
				handleSiteChange(dobj, rId, siteId, previousSite, true, true);
			//call the same method for all ci's
		}
	}
	
	/**
	 * Entries without the key are skipped. Each present value must be whole-number text, because
	 * it is parsed with Long.valueOf.
	 */
	public long getTotal(JSONArray jsonArray, String key) {
		 long total=0;
	     for(int i=0;i<jsonArray.length();i++){
	    	 	if(((JSONObject)jsonArray.get(i)).opt(key)!=null)
	    	 		total += Long.valueOf(((JSONObject)jsonArray.get(i)).opt(key).toString());
		} 
	     return total;
	}

	/**
	 * Duplicates are collapsed and tagged with their count. Example: ["A","B","A"] gives "A (2)"
	 * and "B". Output order follows the HashSet, not the input, in both branches.
	 */
	public ArrayList<String> getUniqueProcessorList(ArrayList<String> processorList) {
		Set<String> uniqueProcessorSet = new HashSet<String>(processorList);
		int defaultCount = 1;
		ArrayList<String> uniqueProcessorList = new ArrayList<String>();
		// When the sizes match there are no duplicates, so the set can be returned without
		// counting.
		if(processorList.size() != uniqueProcessorSet.size()) {
			HashMap<String,Integer> duplicateProcessors = new HashMap<String,Integer>();
			uniqueProcessorSet = new HashSet<String>();
			for(String processorName : processorList) {	
				if(uniqueProcessorSet.add(processorName)) {
					duplicateProcessors.put(processorName, defaultCount);
				}else {
					int count = duplicateProcessors.get(processorName);
					duplicateProcessors.put(processorName, count+1);
				}
			}
			for(String processorName : uniqueProcessorSet) {
				int count = duplicateProcessors.get(processorName);
				if(count != 1) {
					uniqueProcessorList.add((processorName + " (" + count +")").toString());
				}else {
					uniqueProcessorList.add(processorName);
				}
			}
		}else {
			uniqueProcessorList = new ArrayList(uniqueProcessorSet);
		}
		return uniqueProcessorList;
	} 
	
	
	/**
	 * Returns null when there is no audit history or the last audit has no failure row.
	 * isErrorString chooses the error string over the message and must not be null.
	 */
	public String getErrorMessage(Long assetId, Boolean isErrorString) throws Exception{
		DataObject lastAuditData = AuditUtil.getInstance().getLastAuditHistory(assetId);
		if(lastAuditData != null && !lastAuditData.isEmpty()){
		if(lastAuditData.containsTable("AuditFailureInfo")){
			Row errorRow = lastAuditData.getRow("AuditFailureInfo");
			int errorCode = (Integer)errorRow.get("ERRORCODE");
			if(isErrorString){
				String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
				return errorString;
			}else{
				String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
				return errorMessage;
			}
		}
		}
		return null;
	}
	
	public String getDiscoveryTypeName(Long id) throws Exception{
		DataObject discoveryObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("DiscoveryTypeConstants", new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPEID"), id, 0));
		Row typeRow = discoveryObject.getFirstRow("DiscoveryTypeConstants");
		String name = typeRow.getString("TYPENAME");
		return name;
	}
	
	/**
	 * For assetci and workstationci the request id is a CI id and is mapped to its resource id.
	 * The tab checks then use the resource, while entityName still comes from the request. Tabs
	 * are appended in the order they are checked.
	 */
	public JSONArray getHeaderTabs(APIRequest apiRequest)  throws Exception {
		JSONArray tabsArray = new JSONArray();
		JSONObject field = null;
		Long entityId = apiRequest.entityId;
		String entityName = apiRequest.entity.getName();
		if(entityId != null && (apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci"))) {
			entityId =  CMDBUtil.getInstance().getResourceID(apiRequest.entityId);
		}
		com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (entityName.equals("assetci") || entityName.equals("workstationci")) {
        	if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
				field = new JSONObject().put("name", "ciinfo").put("display_name", bnd.getString("ae.cmdb.inventory.ciInfo"));
        	}
        }else {
			field = new JSONObject().put("name", "ciinfo").put("display_name", bnd.getString("sdp.inventory.ws.detail.resdetails"));
        }
        tabsArray.put(field);
        if (MobileDiscoveryUtil.getInstance().isMobileDevice(entityId)) {
            		field = new JSONObject().put("name", "applications").put("display_name", bnd.getString("ae.mdm.detailsPage.applications.header"));
            		tabsArray.put(field);
        	}
		// Components get the relationship tab only with CMDB enabled and the EnableCMDB role.
		// Non-components get it whenever the instance is not remote.
		if (isComponentByResourceId(entityId) && !AssetUtil.isRemote && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
				field = new JSONObject().put("name", "relationship").put("display_name", bnd.getString("sdp.inventory.ws.detail.relationships"));
				tabsArray.put(field);
		}
		if(!isComponentByResourceId(entityId) && !AssetUtil.isRemote)  {
			field = new JSONObject().put("name", "relationship").put("display_name", bnd.getString("sdp.inventory.ws.detail.relationships"));
			tabsArray.put(field);
		}
       if (AssetUtil.getInstance().isWorkstation(entityId)) {
    	   field = new JSONObject().put("name", "hardwares").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.hardware"));
           tabsArray.put(field);
           // Software is hidden only when the host is both a VM host and non-Windows.
           if (!AssetUtil.getInstance().isVMHost(entityId) || !AssetUtil.getInstance().isNonWindowOS(entityId)) {
        	   field = new JSONObject().put("name", "softwares").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.software"));
               tabsArray.put(field);
           }
           if (AssetUtil.getInstance().isVMHost(entityId)) {
        	   field = new JSONObject().put("name", "virtual_machines").put("display_name", bnd.getString("sdp.inventory.wsDetailView.ws.virtualmachines"));
               tabsArray.put(field);
           }
           if (!AssetUtil.getInstance().isNonWindowOS(entityId)) {
        	   field = new JSONObject().put("name", "system").put("display_name", bnd.getString("sdp.reports.customReport.systemuser"));
               tabsArray.put(field);
           }
        }
       field = new JSONObject().put("name", "history").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.history"));
       tabsArray.put(field);
       if (!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
    	   field = new JSONObject().put("name", "associations").put("display_name", bnd.getString("asset.header.associations"));
           tabsArray.put(field);
       }
		if (!AssetUtil.isRemote && ServiceDeskUtil.getInstance().isModuleEnabled("Contracts") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
	        field = new JSONObject().put("name", "contracts").put("display_name", bnd.getString("sdp.header.contracts"));
	        tabsArray.put(field);
        }
       if (!AssetUtil.isRemote) {
       field = new JSONObject().put("name", "financials").put("display_name", bnd.getString("sdp.inventory.detailAsset.Financials"));
       tabsArray.put(field);
       }
       return tabsArray;
	}

}
