/*
 * Fills in audit history records for an API response: a numeric error code becomes a readable
 * message, and the hardware and software history arrays are either rewritten or, when neither key
 * is present, loaded through the handler of the navigation's reference entity. Hardware entries
 * are read from last to first, given display names for table and field, have byte sizes formatted,
 * and are filtered so only changed values or secondary-key rows remain. Software entries get names
 * from a single SoftwareList query keyed by the collected ids, plus an operation label. Each
 * parser returns a new array that replaces the original key.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.AuditUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Handles the hardware history and software history 
 */

public class AuditHistoryTransformer extends EntityTransformer {
	public AuditHistoryTransformer(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON( entityJSON,  listInfo,  additionalInfo, navInfo);
		
		// The id is only used when the history has to be fetched through the reference entity's
		// handler.
		Long auditid = entityJSON.getLong("id");
		JSONObject auditHistoryDetails = new JSONObject();
		JSONArray hardwareAuditDetails=null;
		JSONArray softwareAuditDetails=null;
		Entity refEntity=navInfo.getRefField().getRefEntity();
		// A JSON null becomes the string "null" here, so the message lookup is skipped. Any other
		// value must parse as an int, or parseInt throws.
		String errorCode=entityJSON.get("error_code").toString();
		
		if(!errorCode.equals("null"))
		entityJSON.put("message", ServiceDeskUtil.getInstance().getAdventNetErrorMsg(Integer.parseInt(errorCode)));
		
		// Only key presence is checked, so a key that is present but null still takes this branch
		// and stays null instead of being fetched.
		if(entityJSON.has("hardware_history") || entityJSON.has("software_history")){ //Check the availability in passed JSON
			
			if(entityJSON.has("hardware_history") && !entityJSON.isNull("hardware_history")){
				hardwareAuditDetails = entityJSON.getJSONArray("hardware_history");
				JSONArray resultArray = parseHardwareAuditHistory(hardwareAuditDetails);
				entityJSON.put("hardware_history",resultArray);
			}
			if(entityJSON.has("software_history") && !entityJSON.isNull("software_history")){
				softwareAuditDetails = entityJSON.getJSONArray("software_history");
				JSONArray resultArray = parseSoftwareAuditHistory(softwareAuditDetails);
				entityJSON.put("software_history",resultArray);
			}
		} 

		else { //If not available then fetch from DB
			// A FAILED status gets empty arrays with no handler lookup, so the response always
			// carries both keys.
			if(entityJSON.get("status").toString().equalsIgnoreCase("FAILED")){
				entityJSON.put("hardware_history", new JSONArray());
				entityJSON.put("software_history", new JSONArray());
			}
			else{
			EntityHandler eHandler = (EntityHandler) EntityLocator.getEntityHandler(refEntity);
			
			// Any exception from the handler falls back to empty arrays instead of failing the
			// whole transform.
			try{
			auditHistoryDetails = eHandler.get(auditid);
			// JSONObject.put with a null value removes the key, so a history missing from the
			// fetched record leaves no key here.
			entityJSON.put("hardware_history", auditHistoryDetails.opt("hardware_history"));
			entityJSON.put("software_history", auditHistoryDetails.opt("software_history"));
			}catch(Exception e){
				entityJSON.put("hardware_history", new JSONArray());
				entityJSON.put("software_history", new JSONArray());
			}
			}
		}
	}
	/* Sends UI display field names instead of reference SQL field names which are not user readable.
	 * Refer : AuditUtil.getInstance().getTableColumnDisplayValue()
	 */
	private static JSONArray parseHardwareAuditHistory(JSONArray hardwareAuditDetails) throws Exception{
		int size = hardwareAuditDetails.length();
		JSONArray resultArray = new JSONArray();
		// The loop runs from the end, so the output lists the kept entries in reverse of the input
		// order.
		for (int i = size-1; i >=0 ; i--) {
				JSONObject hwDetails =  (JSONObject) hardwareAuditDetails.get(i);
				String tableName = hwDetails.get("entity").toString();
				String columnName = hwDetails.get("field").toString();
				
				if(tableName!=null && columnName!=null){
					String tableColumn = tableName+"."+columnName; 
					// The lookup key is "table.column", for example "MemoryInfo.CAPACITY", and the
					// result replaces the raw field name.
					String displayValue = AuditUtil.getInstance().getTableColumnDisplayValue(tableColumn);
					hwDetails.put("field", displayValue);
					// A table with no mapping gives null, and put then drops the entity key.
					hwDetails.put("entity", AssetConstants.TABLENAMEVSENTITYNAME.get(tableName)); 
				}
				
				String operation = hwDetails.get("operation").toString();
				String value = hwDetails.get("value").toString();
				if(operation.equals("2")){
					Object oldValueObj = hwDetails.get("old_value");
					String oldValueStr = "-";
					String valueStr  = "-";
					// Byte formatting applies to every MemoryInfo column and to CAPACITY or
					// FREESPACE in any table. Here both values must parse as Long, or a
					// NumberFormatException escapes.
					if(tableName.equals("MemoryInfo") || columnName.equals("CAPACITY") || columnName.equals("FREESPACE") ){
						oldValueStr = AssetUtil.convertByteIntoDisplayString(new Long(oldValueObj+""));
						valueStr = AssetUtil.convertByteIntoDisplayString(new Long(value+""));
					}else{
						oldValueStr = oldValueObj+"";
						valueStr = value+"";
						// Blank values are shown as "-", so an old blank and a new "-" compare
						// equal below.
						if("".equals(oldValueStr.trim())){
							oldValueStr="-";
						}
						if("".equals(valueStr.trim())){
							valueStr="-";
						}
					}
					// An entry whose formatted old and new values match is dropped, so only real
					// changes reach the result.
					if(!oldValueStr.equals(valueStr)){
						hwDetails.put("old_value", oldValueStr);
						hwDetails.put("value", valueStr);
						String secondaryCategory = AuditUtil.getInstance().getCatetoryForTable(tableName);
						hwDetails.put("category", secondaryCategory);
						resultArray.put(hwDetails);
					}
				}else{
					// For other operation codes, an entry is kept only when its field is the
					// table's secondary key column with a non-blank value, so the other columns of
					// that row are left out.
					String secPKCol = AuditUtil.getInstance().getSecPKColumn(tableName);
					String secondaryCategory = AuditUtil.getInstance().getCatetoryForTable(tableName);
					if(secPKCol!=null && columnName.equals(secPKCol) && value!=null && !"".equals(value.trim())){
						hwDetails.put("category", secondaryCategory);
						resultArray.put(hwDetails);
					}
				}
		}
		return resultArray;
	}

	private static JSONArray parseSoftwareAuditHistory(JSONArray softwareAuditDetails) throws Exception{
		JSONArray resultArray = new JSONArray();
		List<Long> softwareidlist =new ArrayList<Long>();
		// First pass: collect every software id so all names can be fetched in one query.
		for(int i = 0; i < softwareAuditDetails.length(); i++){
			JSONObject json = softwareAuditDetails.getJSONObject(i);
			if(json != null){
				softwareidlist.add(json.getJSONObject("name").getLong("id"));
			}
		}
		
		if(softwareidlist.size()>0)
		{
			Map<Long, String> swData = new HashMap<Long, String>(); 
			
			// The query reads only the id and name columns of SoftwareList, restricted to the
			// collected ids.
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
			sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
			sql.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareidlist.toArray(),
					8));
			
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			// If no matching rows are found, the result stays empty even though history entries
			// existed.
			if (!dob.isEmpty()) {
				Iterator<Row> iter = dob.getRows("SoftwareList");
				while (iter.hasNext()) {
					Row row = iter.next();
					swData.put((Long) row.get("SOFTWAREID"), (String) row.get("SOFTWARENAME"));
				}
				
				// Second pass, again from last to first, so the output order is reversed.
				for(int i=softwareAuditDetails.length()-1; i >=0  ; i--){
					JSONObject json = softwareAuditDetails.getJSONObject(i);
					if(json != null){
						// Code "1" becomes Installed, "3" becomes Uninstalled, and any other code
						// becomes Updated.
						String op=json.get("operation").toString();
						if(op.equals("1"))
							json.put("operation_name", "Installed");
						else if(op.equals("3"))
							json.put("operation_name", "Uninstalled");
						else
							json.put("operation_name", "Updated");
						
						JSONObject sw=json.getJSONObject("name");
						// An id that is not in the map gives a null name, and put then removes the
						// name key from that object.
						sw.put("name",swData.get(sw.getLong("id")));
						resultArray.put(json);
					}
				}
			}
		}
		return resultArray;		
	}
	
}
