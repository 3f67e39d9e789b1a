package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {

	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
	
	/**
	 * The map holds at most one entry, keyed by resourceid; it is empty when the resource has no
	 * matching row.
	 */
	public static HashMap<Long, String> getResourceStateAsMap(Long resourceid) throws Exception
	{
		HashMap<Long, String> resState = new HashMap<Long, String>();
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCESTATEID"));
		sql.addSelectColumn(Column.getColumn("ResourceState","RESOURCESTATEID"));
		sql.addSelectColumn(Column.getColumn("ResourceState","STATEDESC"));
		
		sql.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceid, 0));
		sql.addJoin(new Join("Resources","ResourceState", new String[] {"RESOURCESTATEID"}, new String[] {"RESOURCESTATEID"}, 2));
		
		DataObject dob = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sql);
		if ( (dob != null) && (!dob.isEmpty()) ) {
			Row resRow = dob.getRow("ResourceState");
			resState.put(resourceid, (String) resRow.get("STATEDESC"));
		}
	
		return resState;
		
		
	}	
	public static void removeAuditHistory(ArrayList<Long> workstationIds) throws Exception {
		SelectQuery sq=new SelectQueryImpl(Table.getTable("AuditHistory"));
		sq.addSelectColumn(Column.getColumn("AuditHistory", "AUDITID"));
		sq.setCriteria(new Criteria(Column.getColumn("AuditHistory", "WORKSTATIONID"), workstationIds.toArray(), 0));
		// Batches of at most 100 ids keep each delete criteria bounded however many audit rows the
		// workstations have.
		sq.setRange(new Range(1, 100));
		// Each pass re-reads the first 100 matching audit rows and deletes them, so the next pass
		// again starts at row 1; the loop ends only when the query returns no AuditHistory rows.
		while(true) {
			DataObject dObj= com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
			List auditList=new ArrayList();
			if(!dObj.containsTable("AuditHistory")) {
				break;
			}
			Iterator it=dObj.getRows("AuditHistory");
			while(it.hasNext()) {
				Row row1=(Row)it.next();
				Long auditId=(Long)row1.get("AUDITID");
				auditList.add(auditId);
			}
			Criteria delCri=new Criteria(Column.getColumn("AuditHistory", "AUDITID"), auditList.toArray(), 8);
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(delCri);
		}
		
	}
	
	public static DataObject populateCiHistory(Long ciId,Long operationTime,JSONObject dataObject,String tableName, DataObject existingHistoryDO,String operationName) throws Exception{
		
		DataObject dObj= ResourcesUtil.getInstance().constructDataObject();
		DataObject operationDO=ResourcesUtil.getInstance().get("AuditOperation",new Criteria(Column.getColumn("AuditOperation", "OPERATIONSTRING"), operationName, 0));
		Long operationId=null;
		if(operationDO.containsTable("AuditOperation")) {
			operationId=(Long) operationDO.getFirstRow("AuditOperation").get("OPERATION");
			
		}
		// The operation string must exist in AuditOperation; otherwise no history row is built and
		// the call fails.
		if(operationId==null) {
			LOGGER.log(Level.SEVERE, "Data inconsistency detected in the database in the table AuditOperation. There is no row corresponding to the operation string: Delete");
			throw new Exception("Data inconsistency detected in the database.");
		}
		
		String editMode="sdp.admin.api.key.head";
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		String userName="-";
		// With no current user the history is stored under id 0 and user name "-".
		if(userId==null) {
			userId=0l;
		}else{
			userName=ServiceDeskUtil.getInstance().getUserName(userId);
		}
		Row row =null;
		if(existingHistoryDO == null || !existingHistoryDO.containsTable("CIHistory"))
		{
			row=new Row("CIHistory");
			row.set("CIID", ciId);
			row.set("OPERATIONTIME", operationTime);
			row.set("EDITMODE", editMode);
			row.set("USERID", userId);
			row.set("USERNAME", userName);
		}
		Row historyRow = new Row("CIHistoryDetails");
		if(existingHistoryDO != null && existingHistoryDO.containsTable("CIHistory"))
		{
			historyRow.set("HISTORYID", existingHistoryDO.getFirstRow("CIHistory").get("HISTORYID"));
		}
		else
		{
			// With no existing CIHistory a new header row is built above, and the details row
			// takes that row's HISTORYID so the two stay linked in the returned DataObject.
			historyRow.set("HISTORYID", row.get("HISTORYID"));
		}

		String attribute ="";
		String additionalInfo="";
		String primaryKey="";
		if("NetworkInfo".equals(tableName)){
			attribute="Network";
				String macAddr="";
				String ipAddr="";
				String nic="";
				String gateway="";
				String dhcpServer="";
				if(dataObject != null){
					// org.json get throws on a missing key; the catch then leaves primaryKey and
					// additionalInfo empty, because both are assigned only after every field has
					// been read.
					try
					{
						macAddr=(String) dataObject.get("mac_address");
						ipAddr=(String) dataObject.get("ip_address");
						nic=(String) dataObject.get("name");
						gateway=(String) dataObject.get("gateway");
						dhcpServer=(String) dataObject.get("dhcp_server");
						primaryKey=macAddr;
						additionalInfo="IP Address - "+ipAddr+",Mac Address - "+macAddr+",NIC - "+nic+",Default Gateway - "+gateway+", DHCP Server - "+dhcpServer;
					}
					catch(Exception e)
					{
						e.printStackTrace();
						LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
					}
			}
		}
		else if("ProcessorInfo".equals(tableName)){
			attribute="Processor";
			String processorName="";
			String manufacturer="";
			String cpu_Speed="";
			String coreCount="";
			Double cpuSpeed=null;
			if(dataObject != null){
				try
				{
					processorName=(String) dataObject.get("name");
					manufacturer=(String) dataObject.get("manufacturer");
					cpuSpeed= dataObject.getDouble("speed");
					if (cpuSpeed!=null){
						// Speed is divided by 1000 to show GHz, e.g. 2400 becomes "2.4".
						Double cpuSpeedInGHz=cpuSpeed/1000;
						cpu_Speed=cpuSpeedInGHz.toString();
					}
					// A null or absent core count is shown as "-".
					if (!dataObject.isNull("number_of_cores")) {
							coreCount=(String) dataObject.get("number_of_cores");
					}
					else
					{
							coreCount="-";
					}
					primaryKey=processorName;
					additionalInfo="Processor Name - "+processorName+",Manufacturer - "+manufacturer+",CPU Speed - "+cpu_Speed+" GHz ,Number of Cores - "+coreCount;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("HardDiskInfo".equals(tableName)){
			attribute="HardDisk";
			String model="";
			String serialNo="";
			Long capacity=null;
			if(dataObject != null){
				try
				{
					model=(String) dataObject.get("model");
					serialNo=(String) dataObject.get("serial_number");
					capacity=(Long) dataObject.getLong("capacity");
					// The divisor is 1024³ as a float, so capacity in bytes becomes gigabytes,
					// e.g. 536870912000 gives "500.0 GB".
					Float capacityInGB=capacity.longValue()/1.0737418E09F;
					primaryKey=model;
					additionalInfo="Model -"+ model+" ,Serial Number -"+serialNo+" ,Capacity -"+capacityInGB.toString()+" GB";
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("MonitorInfo".equals(tableName)){
			attribute="Monitor";
			String monitorType="";
			String serialNo="";
			String manufacturer="";
			if(dataObject != null){
				try
				{
					monitorType=(String) dataObject.get("monitor_type");
					serialNo=(String) dataObject.get("serial_number");
					manufacturer=(String) dataObject.get("manufacturer");
					primaryKey=monitorType;
					additionalInfo="Monitor Type -"+monitorType+" ,Serial Number -"+serialNo+" ,Manufacturer -"+manufacturer;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("MouseInfo".equals(tableName)){
			attribute="Mouse";
			String mouseType="";
			String serialNo="";
			String manufacturer="";
			if(dataObject != null){
				try
				{
					mouseType=(String) dataObject.get("mouse_type");
					serialNo=(String) dataObject.get("mouse_serial_number");
					manufacturer=(String) dataObject.get("mouse_manufacturer");
					primaryKey=mouseType;
					additionalInfo="Mouse Type -"+mouseType+" ,Serial Number -"+serialNo+" ,Manufacturer -"+manufacturer;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("SoftwareInfo".equals(tableName)){
			attribute="Software";
			if(dataObject != null){
				try
				{
					JSONObject swObject=(JSONObject) dataObject.get("software");
					String swName=(String) swObject.get("name");
					additionalInfo=swName;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("PortInfo".equals(tableName)){
			attribute="Port";
			if(dataObject != null){
				try{
					additionalInfo=(String) dataObject.get("name");
				}catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		else if("SDeskAttachment".equals(tableName)){
			attribute="File attachment";
			if(dataObject != null){
				try{
					additionalInfo=(String) dataObject.get("name");
				}catch(Exception e)
				{
					e.printStackTrace();
					LOGGER.log(Level.INFO, "Exception while fetching the CI history details...");
				}
			}
		}
		// TABLENAME holds the display attribute, not tableName; an unrecognised tableName leaves
		// attribute, primaryKey and additionalInfo all empty.
		historyRow.set("TABLENAME", attribute);
		historyRow.set("ATTRIBUTE", attribute);
		historyRow.set("CONVERSIONTYPE", "-");
		historyRow.set("NEWVALUE", "-");
		historyRow.set("OLDVALUE", "-");
		historyRow.set("PRIMARYKEY", primaryKey);
		historyRow.set("OPERATION", operationId);
		historyRow.set("ADDITIONALINFO", additionalInfo);
		if(row!=null)
		{
			dObj.addRow(row);
		}
		dObj.addRow(historyRow);
		if(existingHistoryDO != null)
		{
			// The caller gets the new rows together with the existing history, so one update
			// persists both.
			dObj.merge(existingHistoryDO);
		}
		return dObj;
	}
	
	public static void removeRecentItems(ArrayList<Long> resourceIds) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetRI"));
		sq.addSelectColumn(Column.getColumn("AssetRI", "ASSETID"));
		sq.addSelectColumn(Column.getColumn("RecentItems", "ITEMID"));
		Join join=new Join("AssetRI","RecentItems",new String[]{"ITEMID"},new String[]{"ITEMID"},2);
		sq.addJoin(join);
		sq.setCriteria(new Criteria(Column.getColumn("AssetRI", "ASSETID"), resourceIds.toArray(), 0));
		DataObject dObj= com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);
		// Only the RecentItems rows reached through AssetRI are marked deleted; update then writes
		// those deletions.
		if(dObj!=null && dObj.containsTable("RecentItems")){
			Iterator it=dObj.getRows("RecentItems");
			while(it.hasNext()) {
				Row row=(Row)it.next();
			dObj.deleteRow(row);
			}
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(dObj);
		}	
	
	}

	public static JSONArray getProductTypesToSelect(JSONObject defaultDropdownData, int dropdownLength, int pagesToSkip,
			String searchText, Boolean isAssetsAlone, JSONObject params) throws Exception{
		// optBoolean yields false when isITCategory is absent; isAssetsAlone is unboxed below and
		// must be non-null.
		Boolean isITCategory = params.optBoolean("isITCategory");
		JSONObject search_criteria = new JSONObject(), childrenJSON = null;
		JSONArray children_criteria = new JSONArray();
		search_criteria.put("field","is_visible");
		search_criteria.put("value","true");
		search_criteria.put("condition","is");
		if (isAssetsAlone) {
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "type.name");
			childrenJSON.put("value", "Asset");
			childrenJSON.put("condition", "is");
			childrenJSON.put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		if (searchText != null && !"".equals(searchText.trim())) {
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "name");
			childrenJSON.put("value", searchText);
			childrenJSON.put("condition", "like");
			childrenJSON.put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		if(isITCategory) {
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "category.name");
			childrenJSON.put("value", "IT");
			childrenJSON.put("condition", "is");
			childrenJSON.put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		// isNull is true for an absent key too, so no exclusions apply without Exclude_List; each
		// name is mapped through getEditedProductType before being excluded.
		if (!params.isNull("Exclude_List")) {
			JSONArray exclude_List = params.getJSONArray("Exclude_List");
			for(int index = 0; index < exclude_List.length(); index++) {
				String editedProductTypeName = AssetUtil.getInstance().getEditedProductType(exclude_List.getString(index));
				childrenJSON = new JSONObject();
				childrenJSON.put("field", "name");
				childrenJSON.put("value", editedProductTypeName);
				childrenJSON.put("condition", "is not");
				childrenJSON.put("logical_operator", "AND");
				children_criteria.put(childrenJSON);
			}
		}
		JSONObject list_info = new JSONObject();
		// Extra conditions are ANDed as children under the is_visible root criterion.
		if (children_criteria.length() > 0) {
			search_criteria.put("children", children_criteria);
		}
		list_info.put("search_criteria", search_criteria);
		list_info.put("row_count", dropdownLength);
		list_info.put("sort_field", "name");
		if (pagesToSkip > 0) {
			// start_index is 1-based, e.g. dropdownLength 10 and pagesToSkip 2 start at row 21.
			list_info.put("start_index", (dropdownLength*pagesToSkip)+1);
		}
		JSONArray fieldsReq = new JSONArray().put("id").put("name");
		list_info.put("fields_required", fieldsReq);
		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("product_type", list_info, null, true, true);
		JSONArray product_types = new JSONArray();
		if (defaultDropdownData != null) {
			// The default entry is prepended only on the first page, so that page can hold
			// dropdownLength + 1 items and later pages never repeat it.
			if (pagesToSkip == 0) {
				product_types.put(defaultDropdownData);
			}
			for (int i = 0; i < result.length(); i++) {
				product_types.put(result.optJSONObject(i));
			}
		} else {
			product_types = result;
		}
		return product_types;
	}

	public static JSONArray getProductsToSelect(JSONObject defaultDropdownData, Long componentTypeId, int dropdownLength,
			int pagesToSkip, String searchText, Boolean isAssetsAlone)
			throws Exception {
		JSONObject search_criteria = null;
		// The first condition present becomes the root criterion and later ones are appended to
		// its children with AND.
		if(componentTypeId != null && componentTypeId != 0l && !"0".equals(componentTypeId)) {
			search_criteria = new JSONObject();
			search_criteria.put("field", "product_type.id").put("condition", "=").put("value",componentTypeId);
		}
		if(isAssetsAlone) {
			JSONObject isAssetCri = new JSONObject().put("field", "product_type.type.name").put("condition", "=")
					.put("value", "Asset");
			if(search_criteria == null) {
				search_criteria = isAssetCri;
			} else {
				isAssetCri.put("logical_operator", "AND");
				search_criteria.put("children", new JSONArray().put(isAssetCri));
			}
		}
		if (searchText != null && !"".equals(searchText.trim())) {
			JSONObject isAssetCri = new JSONObject().put("field", "name").put("condition", "like")
					.put("value", searchText);
			if(search_criteria == null) {
				search_criteria = isAssetCri;
			} else {
				isAssetCri.put("logical_operator", "AND");
				JSONArray children = new JSONArray();
				if(search_criteria.has("children")) {
					children = search_criteria.optJSONArray("children");
				}
				search_criteria.put("children", children.put(isAssetCri));
			}
		}
		JSONArray fieldsReq = new JSONArray().put("id").put("name");
		JSONObject list_info = new JSONObject().put("row_count", dropdownLength);
		if(pagesToSkip > 0) {
			list_info.put("start_index", (dropdownLength*pagesToSkip)+1);
		}
		// When no condition applies, search_criteria is null and org.json drops the key, so the
		// whole product list is requested.
		list_info.put("search_criteria", search_criteria);
		list_info.put("fields_required", fieldsReq);
		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("product", list_info, null, true, true);
		JSONArray products = new JSONArray();
		if (defaultDropdownData != null) {
			// As with product types, the default entry only leads the first page.
			if (pagesToSkip == 0) {
				products.put(defaultDropdownData);
			}
			for (int i = 0; i < result.length(); i++) {
				products.put(result.optJSONObject(i));
			}
		} else {
			products = result;
		}
		return products;
	}


	    public APIResult getLinks(APIRequest apiRequest) throws Exception {
	    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links");
	    EntityMessages messages = null;
	    JSONArray actions = new JSONArray();
	    try{
	    messages = new EntityMessages();
	    actions = getActions(apiRequest);
	    // When getActions returns null, no data is set and only the messages are returned.
	    if(actions!=null){
	    if(apiRequest.entityId!=null){
	    JSONObject result = new JSONObject();
	    JSONArray links = new JSONArray();
	    Boolean add;
	    add = true;
	    for(int i=0;i<actions.length();i++){
	        // For remote_control_links every action is kept without checking conditions, since add
	        // stays true.
	        if(!apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links")){
	            add = modifyActionByConditions(apiRequest, actions.getJSONObject(i));
	        }
	        if (add) {
	                links.put(actions.getJSONObject(i));
	            }
	    }
	    result.put("id", apiRequest.entityId);
	    result.put("links", links);
	    er.setData(result);
	    }
	    else{
	        // Collection response: the permitted links are returned as a plain JSONObject array
	    int len = actions.length();
	    int index = 0;
	    JSONArray links = new JSONArray();
	    for(int i = 0; i < len; i++) {
	    Boolean add = modifyActionByConditions(apiRequest, actions.getJSONObject(i));
	    if(add) {
	        links.put(actions.getJSONObject(i));
	        index++;
	    }
	    }
	
	    // The array is sized to the number of kept links, so it holds no empty slots.
	    JSONObject[] modifiedLinks = new JSONObject[index];
	    for(int i = 0; i < index; i++) {
	        modifiedLinks[i] = links.getJSONObject(i);
	    }
	    er.setData(modifiedLinks);
	    }
	    }
	    }catch(Exception apiex){
	    // On failure the response carries an empty links array plus the failure message instead of
	    // partial data.
	    messages.addFailure(apiex);
	    JSONObject data = new JSONObject();
	    JSONArray emptyLinksArray = new JSONArray();
	    data.put("links", emptyLinksArray);
	    er.setData(data);
	    LOGGER.log(Level.SEVERE,apiex.getMessage(), apiex);
	    }finally{
	    er.addMessages(messages);
	    }
	    return new APIResult(er);
	    }
}
