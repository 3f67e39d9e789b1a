/*
 * Maps machine chassis types to computer groups and records each product's group. Two static
 * caches back the lookups: chassis id to group id is filled one entry at a time from the
 * ChassisTypes table, and group id to group name is loaded from ComputerGroups in one pass
 * whenever it is empty. mapProductWithComputerGroup is the main entry point. It turns a chassis
 * string into a number within 1 to 36, resolves the group through the caches, and then inserts or
 * updates the product's ComponentDefinitionComputer row.
 */
package com.adventnet.servicedesk.asset.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComputerGroupAssigner {
	private static final Logger LOGGER = Logger.getLogger(ComputerGroupAssigner.class.getName());
	/**
	 * Valid chassis numbers run from 1 to 36 inclusive. mapProductWithComputerGroup replaces any
	 * number outside that range with UNKNOWN_CHASSIS_TYPE before looking up the group.
	 */
	public static final Long CHASSIS_LOWER_LIMIT = 1L,CHASSIS_UPPER_LIMIT = 36L,UNKNOWN_CHASSIS_TYPE=2L;
	/**
	 * Cache from chassis id to computer group id. The first lookup's result is stored even if it
	 * is null, and entries are never removed, so later changes to ChassisTypes are not seen while
	 * this map holds the key.
	 */
	private static HashMap<Long, Long> chassisTypeVsComputerGroup = new HashMap<Long, Long>();
	/**
	 * Cache from group id to group name. It is only reloaded while empty, so one successful load
	 * serves every later call.
	 */
	private static HashMap<Long, String> computerGroupMap = new HashMap<Long, String>();
	
	public static final String LAPTOP = "Laptop";
	public static final String DESKTOP = "Desktop";
	public static final String TABLET = "Tablet";
	public static final String OTHERS = "Others";
	
	public ComputerGroupAssigner() {
	}
	
	/**
	 * A null chassis resolves to the group named Others. Any other id is read from ChassisTypes on
	 * a cache miss and is then served from the map.
	 */
	private static Long getComputerGroupBasedOnChassisType(Long chassisType) throws Exception {
		if(chassisType == null) {
			return getIdBasedOnComputerGroup(OTHERS);
		}
		if (!chassisTypeVsComputerGroup.containsKey(chassisType)) {
			Long groupId = (Long) DataAccessUtil.getInstance().get("ChassisTypes",
					new Criteria(Column.getColumn("ChassisTypes", "WMIWINDOWSCHASSISID"), chassisType, 0)).getFirstValue("ChassisTypes", "COMPUTERGROUPID");
			chassisTypeVsComputerGroup.put(chassisType, groupId);
			return groupId;
		}
		return chassisTypeVsComputerGroup.get(chassisType);
	}
	
	/**
	 * Adds every ComputerGroups row into the shared map. Callers only invoke it when the map is
	 * empty, so rows are not loaded twice.
	 */
	private static void initComputerGroupMap() throws Exception {
		DataObject computerGroupDataObject = DataAccessUtil.getInstance().get("ComputerGroups", (Criteria) null);
		Iterator iterator = computerGroupDataObject.getRows("ComputerGroups");
		while (iterator.hasNext()) {
			Row computerGroupRow = (Row) iterator.next();
			computerGroupMap.put((Long) computerGroupRow.get("ID"), (String) computerGroupRow.get("NAME"));
		}
	}
	
	/**
	 * Returns the shared cache itself, so changes a caller makes to the result also affect every
	 * later lookup.
	 */
	public static Map getComputerGroups() throws Exception {
		if(computerGroupMap.isEmpty()) {
			initComputerGroupMap();
		}
		return computerGroupMap;
	}
	
	public static String getComputerGroupBasedOnId(Long id) throws Exception {
		if(computerGroupMap.isEmpty()) {
			initComputerGroupMap();
		}
		return computerGroupMap.get(id);
	}
	
	/**
	 * Scans the name map and returns the id of the first entry whose name equals the argument, or
	 * null if none matches. A null argument throws. If two groups share a name, which id comes
	 * back depends on HashMap order.
	 */
	public static Long getIdBasedOnComputerGroup(String computerGroup) throws Exception {
		if(computerGroupMap.isEmpty()) {
			initComputerGroupMap();
		}
		Long key = null;
		for (Map.Entry entry : computerGroupMap.entrySet()) {
			if (computerGroup.equals(entry.getValue())) {
				key = (Long) entry.getKey();
				break;
			}
		}
		return key;
	}
	
	/**
	 * Looks up the chassis by its trimmed name and returns its id as a decimal string, for example
	 * 9 becomes "9". It returns null, with a log entry, when no row matches.
	 */
	public static String getIdBasedOnChassisTypeInString(String chassisType) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().get("ChassisTypes", new Criteria(Column.getColumn("ChassisTypes", "NAME"), chassisType.trim(), 0, Boolean.FALSE.booleanValue()));
		if(dataObject.isEmpty()) {
			LOGGER.log(Level.SEVERE, "Chassis id not present for chassisType: "+chassisType+" ! Returning null");
			return null;
		}
		return Long.toString(((Long)dataObject.getFirstValue("ChassisTypes", "WMIWINDOWSCHASSISID")));
	}
	
	public static void mapProductWithComputerGroup(Long componentDefId, String chassisType) {
		try {
			Criteria c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentDefId, 0);
			// Loads the component together with its ComponentDefinitionComputer row, if it has
			// one. containsTable below uses that row to decide between inserting and updating.
			DataObject dObject = DataAccessUtil.getInstance().get(Arrays.asList("ComponentDefinition","ComponentDefinitionComputer"),Arrays.asList("ComponentDefinitionComputer"), c);
			String componentName = (String) dObject.getFirstValue("ComponentDefinition", "COMPONENTNAME");
			Long chassisNumber;
			if(chassisType == null) {
				chassisNumber = null;
				LOGGER.log(Level.WARNING, "chassisType is null for componentId -> "+componentDefId + " componentName -> "+componentName);
			} else {
				// A non-numeric string throws NumberFormatException, which ends up in the catch
				// below. Out-of-range values are clamped: "40" or "0" becomes
				// UNKNOWN_CHASSIS_TYPE, while "10" stays 10.
				chassisNumber = Long.valueOf(chassisType);
				if(chassisNumber > CHASSIS_UPPER_LIMIT || chassisNumber < CHASSIS_LOWER_LIMIT) {
					LOGGER.log(Level.WARNING, "chassisNumber "+chassisNumber+" is not present in the range 1 to 36, Considering it as 'Unknown' chassis type ("+UNKNOWN_CHASSIS_TYPE+")");
					chassisNumber = UNKNOWN_CHASSIS_TYPE;
				}
			}
			Long computerGroupId = ComputerGroupAssigner.getComputerGroupBasedOnChassisType(chassisNumber);
				// No existing mapping, so a new row is written whatever the group is, including
				// Others.
				if (!dObject.containsTable("ComponentDefinitionComputer")) {
					Row row = new Row("ComponentDefinitionComputer");
					row.set("COMPONENTID", componentDefId);
					row.set("COMPUTERGROUPID", computerGroupId);
					dObject.addRow(row);
					DataAccessUtil.getInstance().update(dObject);
					LOGGER.log(Level.FINE, "Added mapping, product -> "+ componentName + " with ComputerGroup -> " + computerGroupId +" and chassisType -> "+chassisType);
				} else {
					Row compDefComputerRow = dObject.getFirstRow("ComponentDefinitionComputer");
					Long oldComputerGroupId = (Long) compDefComputerRow.get("COMPUTERGROUPID");
					//Update the assignment only if the ComputerGroup changed and the new ComputerGroup is not 'Others'.
					if (!(computerGroupId.equals(oldComputerGroupId)) && !(OTHERS.equals(ComputerGroupAssigner.getComputerGroupBasedOnId(computerGroupId)))) {
						// For example, if the old group is 5 and the new one is 3 (a group other
						// than Others), the row changes to 3. If the new group is Others, group 5
						// is kept.
						compDefComputerRow.set("COMPUTERGROUPID", computerGroupId);
						dObject.updateRow(compDefComputerRow);
						DataAccessUtil.getInstance().update(dObject);
						LOGGER.log(Level.FINE, "Updated mapping, product -> "+ componentName+ " from ComputerGroup -> "+ oldComputerGroupId +" to ComputerGroup -> "+ computerGroupId +" with chassisType -> "+chassisType);
					}
				}
		} catch (Exception e) {
			// Every failure is logged here and swallowed, so callers get no sign that the mapping
			// was not saved.
			LOGGER.log(Level.SEVERE, "Exception occured while mapping ProductWithComputerGroup, componentDefId -> "
					+ componentDefId + " chassisType -> "+chassisType);
			e.printStackTrace();
			
		}
	}
	
}
