/*
 * Keeps a workstation's hardware history and its SystemInfo summary row in step with changes to
 * its hardware sub-entities. After a delete or add, afterDBEvent works out the CI id and resource
 * id from the parent in the navigation info, records a history entry through
 * AssetApiUtil.populateCiHistory for a processor, hard disk, monitor, mouse or port, and saves it
 * through ResourcesUtil. For requests that are not sub-requests it then recalculates one
 * SystemInfo aggregate: processor names, count and cores, total disk space, or free RAM slots. In
 * a bulk delete, one history DataObject is carried from entity to entity in the request's
 * "historyDO" transient value.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All work is done in afterDBEvent, after the write, so counts read back from the tables (such as
 * memory module rows) already include the add or exclude the delete.
 */
public class HardwareEntityListener implements EntityListener {
	private static Logger logger = Logger.getLogger(HardwareEntityListener.class.getName());
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
	
		// Delete branch: the history entry is built from the old values, because the row itself is
		// already gone.
		if (event.request.operation != null && event.request.operation == EntityOperation.DELETE) {
			Long resId = null;
			Long ciId = null;
			
			NavigationInfo nav = event.request.navigationInfo;
			// For a "cmdb" parent the parent id is the CI id and the resource id is looked up;
			// otherwise the parent id is the resource id and the CI id is looked up. Only the CI
			// id feeds the history entry.
			if (nav != null && "cmdb".equals(nav.getParentEntity().getGroup())) {
				ciId = nav.getParentId();
				resId = CMDBUtil.getInstance().getResourceID(ciId);
			} else {
				resId = nav.getParentId();
				ciId = CMDBUtil.getInstance().getCIIDForResourceId(resId);
			}
			InputData inp = event.request.inputData;
			Long[] entityIds = inp.getEntityIDs();
			JSONObject dObj = event.old_ro_beanobj;
			String refEntity = event.request.entity.getName();
			Long operationTime = new Long(System.currentTimeMillis());
			// Holds the DataObject left by an earlier entity of the same bulk delete; on the first
			// entity, or outside a bulk delete, it may be null and is passed to populateCiHistory
			// as is.
			DataObject existingHistoryDO = (DataObject) event.request.getTransientValue("historyDO");
            // Maps the API entity name to its history table name; any other entity leaves
            // existingHistoryDO untouched.
            if  ("workstation_processor".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "ProcessorInfo",existingHistoryDO,"Delete");
            }
            else if ("workstation_hard_disk".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "HardDiskInfo",existingHistoryDO,"Delete");
            }
            else if ("workstation_monitor".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "MonitorInfo",existingHistoryDO,"Delete");
            }
            else if ("workstation_mouse".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "MouseInfo",existingHistoryDO,"Delete");
            }
            else if ("workstation_port".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "PortInfo",existingHistoryDO,"Delete");
            }
            // Memory modules never reach the history save in the delete branch.
            if(!"workstation_memory_module".equals(refEntity)){
	            if(!event.request.isBulkOperation()){
	            	ResourcesUtil.getInstance().add(existingHistoryDO);
	            }
	            else{
	            	// In a bulk delete the history is collected across entities and stored once at the last one
	            	if(inp.getCurrentEntityID() != null && inp.getCurrentEntityID().equals(entityIds[entityIds.length-1])) {
	            		// Example: entity ids [5, 9, 12]; the deletes for 5 and 9 stash the
	            		// DataObject, and the delete for 12 writes everything in one add.
	            		ResourcesUtil.getInstance().add(existingHistoryDO);
	            	}
	            	else{
	            		// Stashed on the request so the next entity's delete appends to the same
	            		// DataObject.
	            		event.request.setTransientValue("historyDO", existingHistoryDO);
	            	}
	            }
            }
			// entityName and subModule build a readable label that is used only in the log message
			// of the catch block.
			String entityName = "";
			String subModule = "";
				try{
					JSONObject entityObject = event.old_ro_beanobj;
					if  ("workstation_processor".equals(refEntity)){
						subModule = "Processor";
		            }
		            else if ("workstation_hard_disk".equals(refEntity)){
		            	subModule = "Hard Disk";
		            }
		            else if ("workstation_monitor".equals(refEntity)){
		            	subModule = "Monitor";
		            }
		            else if ("workstation_mouse".equals(refEntity)){
		            	subModule = "Mouse";
		            }
		            else if ("workstation_port".equals(refEntity)){
		            	subModule = "Port";
		            }
						
					// A "name" wins; the monitor or mouse type is used only when the sub-module
					// matches; otherwise the label is "A " plus the sub-module, for example "A
					// Hard Disk", or just "A " for an unlisted entity.
					if(!entityObject.isNull("name")){
						entityName = (String) entityObject.get("name");
					}
					else if(!entityObject.isNull("monitor_type") && "Monitor".equals(subModule)){
						entityName = "A monitor of type "+(String) entityObject.get("monitor_type");
					}
					else if(!entityObject.isNull("mouse_type") && "Mouse".equals(subModule)){
						entityName = "A mouse of type "+(String) entityObject.get("mouse_type");
					}
					else{
						entityName = "A "+subModule;
					}
				}
				catch(Exception e){
					// Failures while building the label are printed and logged at INFO level only;
					// the delete itself is not undone or rethrown.
					e.printStackTrace();
					logger.log(Level.INFO, entityName+" has been deleted successfully but the system logs were not populated due to the error trace displayed above.");	
				}
		}
		else if (event.request.operation == EntityOperation.ADD) {
			Long resId = null;
			Long ciId = null;
			
			NavigationInfo nav = event.request.navigationInfo;
			if (nav != null && "cmdb".equals(nav.getParentEntity().getGroup())) {
				ciId = nav.getParentId();
				resId = CMDBUtil.getInstance().getResourceID(ciId);
			} else {
				resId = nav.getParentId();
				ciId = CMDBUtil.getInstance().getCIIDForResourceId(resId);
			}
			
			InputData inp = event.request.inputData;
			inp.getEntityIDs();
			JSONObject dObj = event.new_beanobj;
			String refEntity = event.request.entity.getName();
			Long operationTime = new Long(System.currentTimeMillis());
			
			// Each add starts a fresh DataObject, so adds are never batched the way bulk deletes
			// are.
			DataObject existingHistoryDO = ResourcesUtil.getInstance().constructDataObject();
			
            if  ("workstation_processor".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "ProcessorInfo",existingHistoryDO,"Insert");
            }
            else if ("workstation_hard_disk".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "HardDiskInfo",existingHistoryDO,"Insert");
            }
            else if ("workstation_monitor".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "MonitorInfo",existingHistoryDO,"Insert");
            }
            else if ("workstation_mouse".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "MouseInfo",existingHistoryDO,"Insert");
            }
            else if ("workstation_port".equals(refEntity)){
            	existingHistoryDO = AssetApiUtil.populateCiHistory(ciId, operationTime, dObj, "PortInfo",existingHistoryDO,"Insert");
            }
            // Saved for every add, including memory modules and unlisted entities, whose
            // DataObject stays as constructed.
            ResourcesUtil.getInstance().add(existingHistoryDO);
		}
		
		
		// Runs for ADD, UPDATE and DELETE alike; each helper picks its own operation cases.
		// Sub-requests skip the aggregate update.
		if(!event.request.isSubRequest() && event.request.entity.getName().equals("workstation_processor")) {
			updateProcessorInfo(event);
		} else if(!event.request.isSubRequest() && event.request.entity.getName().equals("workstation_hard_disk")) {
			updateDiskCapacity(event);
		} else if(!event.request.isSubRequest() && event.request.entity.getName().equals("workstation_memory_module")) {
			updateFreeSlots(event);
		}
		
	}

	/**
	 * Sets FREESLOTS to the RAM slot count minus the module rows now stored for the workstation.
	 * Example: 4 slots and 3 modules give 1; 4 slots and 4 modules give 0, stored as null. UPDATE
	 * leaves the row unchanged.
	 */
	private void updateFreeSlots(EntityEvent event) throws Exception {
		Long workstationId = event.request.navigationInfo.getParentId();
		
		if(workstationId != null) {
			DataObject workstationObj = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationId, 0));
			// Only the first SystemInfo row found for the workstation is read and written.
			Row workstationRow = workstationObj.getFirstRow("SystemInfo");
			
			// RAMSLOTSCOUNT is stored as text; null or empty counts as 0, and any other value must
			// parse as a number or Long.valueOf throws.
			String ramSlot = (String) workstationRow.get("RAMSLOTSCOUNT");
			if(ramSlot == null || "".equals(ramSlot)) {
				ramSlot = "0";
			}
			
			Long ramSlotCount = getCount(Long.valueOf(ramSlot));
			Long moduleCount = getMemoryModuleCount(workstationId);
			
			if(event.request.operation != null && event.request.operation.equals(EntityOperation.ADD)) {
				Long calculatedFreeSlots = ramSlotCount - moduleCount;
				// A result of zero or less is stored as null rather than as a number.
				workstationRow.set("FREESLOTS", (calculatedFreeSlots > 0) ? calculatedFreeSlots : null);
				workstationObj.updateRow(workstationRow);
				ResourcesUtil.getInstance().update(workstationObj);
			} else if(event.request.operation != null && event.request.operation.equals(EntityOperation.DELETE)) {
				Long calculatedFreeSlots = ramSlotCount - moduleCount;
				workstationRow.set("FREESLOTS", (calculatedFreeSlots > 0) ? calculatedFreeSlots : null);
				workstationObj.updateRow(workstationRow);
				ResourcesUtil.getInstance().update(workstationObj);
			}
		}
	}

	/**
	 * Adjusts DISKSPACE by the change in the disk's capacity instead of re-summing all disks.
	 * Example: 500 plus an added 250 gives 750; editing that disk from 250 to 300 gives 800;
	 * deleting it gives 500. Zero or less is stored as null.
	 */
	private void updateDiskCapacity(EntityEvent event) throws Exception {
		Long workstationId = event.request.navigationInfo.getParentId();
		
		if(workstationId != null) {
			DataObject workstationObj = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationId, 0));
			Row workstationRow = workstationObj.getFirstRow("SystemInfo");
			
			
			Long totalDiskSpace = getCount((Long) workstationRow.get("DISKSPACE"));
			
			if(event.request.operation != null && event.request.operation.equals(EntityOperation.ADD)) {
				// optLong yields 0 when capacity is missing or not numeric, so such a disk adds
				// nothing.
				Long capacity = getCount(event.new_beanobj.optLong("capacity"));
				Long calculatedSpace = totalDiskSpace + capacity;
				
				workstationRow.set("DISKSPACE", (calculatedSpace > 0) ? calculatedSpace : null);
				workstationObj.updateRow(workstationRow);
				ResourcesUtil.getInstance().update(workstationObj);
			} else if(event.request.operation != null && event.request.operation.equals(EntityOperation.UPDATE)) {
				Long oldCapacity = getCount(event.old_ro_beanobj.optLong("capacity"));
				Long updatedCapacity = getCount(event.new_beanobj.optLong("capacity"));
				Long calculatedSpace = totalDiskSpace - oldCapacity + updatedCapacity;
				
				workstationRow.set("DISKSPACE", (calculatedSpace > 0) ? calculatedSpace : null);
				workstationObj.updateRow(workstationRow);
				ResourcesUtil.getInstance().update(workstationObj);
			} else if(event.request.operation != null && event.request.operation.equals(EntityOperation.DELETE)) {
				Long capacity = getCount(event.old_ro_beanobj.optLong("capacity"));
				Long calculatedSpace = totalDiskSpace - capacity;
				
				workstationRow.set("DISKSPACE", (calculatedSpace > 0) ? calculatedSpace : null);
				workstationObj.updateRow(workstationRow);
				ResourcesUtil.getInstance().update(workstationObj);
			}
		}
	}

	/**
	 * Rebuilds PROCESSOR as the comma-joined unique CPU names read back from ProcessorInfo, moves
	 * PROCESSORCOUNT by one on add or delete, and shifts PROCESSORCORECOUNT by the core
	 * difference, storing null when the core total is zero or less.
	 */
	private void updateProcessorInfo(EntityEvent event) throws Exception {
		Long workstationId = event.request.navigationInfo.getParentId();
		
		if(workstationId != null) {
			DataObject workstationObj = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationId, 0));
			Row workstationRow = workstationObj.getFirstRow("SystemInfo");
			
			String processors = (String) workstationRow.get("PROCESSOR");
			
			Long count = getCount((Long) workstationRow.get("PROCESSORCOUNT"));
			Long totalCores = getCount((Long) workstationRow.get("PROCESSORCORECOUNT"));
			
			if(event.request.operation != null && event.request.operation.equals(EntityOperation.ADD)) {
				
				// With no PROCESSOR text yet, the new processor's name is used on its own;
				// otherwise the list is re-read from the table, which already holds the new row.
				if(processors != null) {
					ArrayList<String> processorsList = getProcessorsAsList(workstationId);
					processorsList = new AssetApiUtil().getUniqueProcessorList(processorsList);
					workstationRow.set("PROCESSOR", getProcessorsValue(processorsList));
				} else {
					// get throws if the new bean has no "name" key.
					workstationRow.set("PROCESSOR", (String) event.new_beanobj.get("name"));
				}
				// PROCESSORCOUNT is incremented from the stored value, with null treated as 0.
				workstationRow.set("PROCESSORCOUNT", count + 1);
				
				Long noOfCores = getCount(event.new_beanobj.optLong("number_of_cores"));
				Long calculatedCount = totalCores + noOfCores;
				workstationRow.set("PROCESSORCORECOUNT", (calculatedCount > 0) ? calculatedCount : null);
				workstationObj.updateRow(workstationRow);
				ResourcesUtil.getInstance().update(workstationObj);
			} else if(event.request.operation != null && event.request.operation.equals(EntityOperation.UPDATE)) {
				
				// optString returns an empty string when "name" is absent, so the name list is
				// rebuilt only when a name was sent.
				if(event.new_beanobj.optString("name")!=null && !event.new_beanobj.optString("name").equals("")){
					ArrayList<String> processorsList = getProcessorsAsList(workstationId);
					processorsList = new AssetApiUtil().getUniqueProcessorList(processorsList);
					workstationRow.set("PROCESSOR", getProcessorsValue(processorsList));
				}
				
				Long existingCoreCount = getCount(event.old_ro_beanobj.optLong("number_of_cores"));
				Long noOfCores = getCount(event.new_beanobj.optLong("number_of_cores"));
				// Example: total 8, this processor's cores changed from 4 to 6, giving 8 - 4 + 6 =
				// 10.
				Long calculatedCount = totalCores - existingCoreCount + noOfCores;
			
				workstationRow.set("PROCESSORCORECOUNT", (calculatedCount > 0) ? calculatedCount : null);
				workstationObj.updateRow(workstationRow);
				ResourcesUtil.getInstance().update(workstationObj);
			} else if(event.request.operation != null && event.request.operation.equals(EntityOperation.DELETE)) {
				ArrayList<String> processorsList = getProcessorsAsList(workstationId);
				processorsList = new AssetApiUtil().getUniqueProcessorList(processorsList);
				workstationRow.set("PROCESSOR", getProcessorsValue(processorsList));
				// PROCESSORCOUNT is decremented directly, without the null-for-zero-or-less rule
				// applied to the core count.
				workstationRow.set("PROCESSORCOUNT", count - 1);
				
				Long existingCoreCount = getCount(event.old_ro_beanobj.optLong("number_of_cores"));
				Long calculatedCount = totalCores - existingCoreCount;
			
				workstationRow.set("PROCESSORCORECOUNT", (calculatedCount > 0) ? calculatedCount : null);
				workstationObj.updateRow(workstationRow);
				ResourcesUtil.getInstance().update(workstationObj);
			}
		}
	}

	/**
	 * Collects CPUNAME from each ProcessorInfo row of the workstation in the order the rows are
	 * returned; duplicates are kept and removed by the callers.
	 */
	private ArrayList<String> getProcessorsAsList(Long workstationId) throws Exception {
		ArrayList<String> processorList = new ArrayList<String>();
		Criteria criteria = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"), workstationId, 0);
		DataObject processorObject = DataAccessUtil.getInstance().get("ProcessorInfo", criteria);
		Iterator iterator = processorObject.getRows("ProcessorInfo");
		
		while(iterator.hasNext()) {
			Row processorRow = (Row) iterator.next();
			processorList.add((String) processorRow.get("CPUNAME"));
		}
		
		return processorList;
	}

	/**
	 * Counts the workstation's MemoryModuleInfo rows through the table model's total record count
	 * rather than by loading the rows.
	 */
	private Long getMemoryModuleCount(Long workstationId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(new Table("MemoryModuleInfo"));
		query.addSelectColumn(Column.getColumn("MemoryModuleInfo", "MEMORYMODULEID"));
		query.setCriteria(new Criteria(Column.getColumn("MemoryModuleInfo", "WORKSTATIONID"), workstationId, 0));
		CVTableModelImpl cvTable = ((CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(query));
		return cvTable.getTotalRecordsCount();
	}

	/**
	 * Joins the names with commas and drops the trailing comma. Example: ["A", "B"] becomes "A,B";
	 * an empty list becomes "".
	 */
	private String getProcessorsValue(ArrayList<String> processorList) {
		StringBuilder processor = new StringBuilder("");
		for(String language : processorList) {
			processor.append(language).append(",");
		}
		
		String processorValue = processor.toString();
		if(processorValue.length() > 0) {
			processorValue = processorValue.substring(0, processorValue.length()-1);
		}
		return processorValue;
	}

	/**
	 * Treats a null count as 0 so the arithmetic in the callers cannot unbox null.
	 */
	private Long getCount(Long count) {
		count = (count == null) ? 0 : count;
		return count;
	}

	/**
	 * Always false.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
