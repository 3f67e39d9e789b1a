/*
 * Rewrites a parsed SwisSQL SELECT so that references to tables that no longer exist are replaced
 * by equivalent subqueries in the FROM clause. The replacement map is built in preProcess from
 * fixed SQL strings, several filtered by the current thread's helpdesk id, plus up to two
 * asset-field queries generated from APIMAPPING rows. transformQuery(FromTable) looks up each
 * plain table name in that map, parses the matching subquery, swaps it in, and sets the inherited
 * isReplacementNeeded flag. preProcess has to run before any FromTable is visited, because
 * tableList stays null until then. replaceDeletedTablesWithSubQuery is the static entry point that
 * builds a replacer for a statement and returns that flag.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Iterator;

public class TableReplacer extends QueryTransformer{
	
	/**
	 * Maps a lowercased old table name to its replacement SQL string; it is filled once per
	 * instance by preProcess and only read afterwards.
	 */
	private HashMap<String, Object> tableList;
	
	public TableReplacer(SelectQueryStatement queryStatement) {
		super(queryStatement);
	}
	
	@Override
	protected void preProcess() {
		// The map is rebuilt for each replacer, so the helpdesk id and the IT-helpdesk setting are
		// read for the thread that builds it, not cached across calls.
		tableList = initializeVariables();
	}
	
	@Override
	protected void newInstance(SelectQueryStatement queryStatement) {		
			// A null statement is ignored; otherwise the inherited statement walker is used, which
			// is expected to reach transformQuery(FromTable) for each FROM entry.
			if (queryStatement != null) {
				transformQuery(queryStatement);
		}
	}
	
	/**
	 * Returns the flag of a freshly built replacer; it is true only if at least one FROM table
	 * name matched a key in the map and was swapped.
	 */
	public static boolean replaceDeletedTablesWithSubQuery(SelectQueryStatement queryStatement) {
		return new TableReplacer(queryStatement).isReplacementNeeded;
	}
	
	
	
	@Override
	public void transformQuery(FromTable fromTable) {
		// A null FROM entry is skipped without changing the flag.
		if (fromTable != null) {
			Object tableNameObject = fromTable.getTableName();
			if (tableNameObject instanceof String) {			
				// Quotes are removed and the name is lowercased because every map key is
				// lowercase, so ChangeResolution, "ChangeResolution" and changeresolution all hit
				// the same entry.
				String tableName = removeQuotes((String) tableNameObject).toLowerCase();			
				if (tableList.containsKey(tableName)) {
					try {
						// Each match parses the stored SQL string again, so two references to the
						// same old table get two separate statement objects rather than one shared
						// one.
						SelectQueryStatement newQueryStatement = (SelectQueryStatement) new SwisSQLAPI((String) tableList.get(tableName)).parse();
						fromTable.setTableName(newQueryStatement);
						// When no alias is given, the lowercased old name becomes the alias, so
						// column references written as changeresolution.changeid still point at
						// the subquery; an existing alias is kept.
						if (fromTable.getAliasName() == null) {
							fromTable.setAliasName(tableName); //Setting alias name
						}
					} catch (Exception exception) {
						exception.printStackTrace();
						// Fall back to the raw subquery string when it cannot be parsed
						fromTable.setTableName(tableList.get(tableName));
					}
					// Set on both the parsed and the fallback path, so the flag means a swap was
					// attempted, not that parsing succeeded.
					isReplacementNeeded = true;
				}
			} else {
				// Any non-String table name, such as a statement already placed here, is handed to
				// the inherited overload instead of being looked up.
				transformQuery(tableNameObject);
			}
		}
	}
	
	/**
	 * Builds the old-name to subquery map; every key is lowercased so it matches the lookup in
	 * transformQuery.
	 */
	private static HashMap<String, Object> initializeVariables(){
		HashMap<String, Object> map = new HashMap<>();
		String deletedTableName = "ChangeResolution";
		String alternateSubQuery = "SELECT chdt.CHANGEID AS \"changeid\", rollout.CONTENT AS \"rolloutplan\", rollout.UPDATED_BY AS \"rolloutplan_by\", rollout.UPDATED_ON AS \"rolloutplan_on\", backout.CONTENT AS \"backoutplan\", backout.UPDATED_BY\tAS \"backoutplan_by\", backout.UPDATED_ON\tAS \"backoutplan_on\", checklist.CONTENT AS \"checklist\", checklist.UPDATED_BY AS \"checklist_by\", checklist.UPDATED_ON AS \"checklist_on\", review.CONTENT AS \"review\", review.UPDATED_BY AS \"review_by\", review.UPDATED_ON AS \"review_on\", impact.CONTENT AS \"impactdesc\", impact.UPDATED_BY AS \"impactdesc_by\", impact.UPDATED_ON AS \"impactdesc_on\", chdt.NEXT_REVIEW_ON AS \"next_review_on\" FROM ChangeDetails \"chdt\" LEFT JOIN ChangeDescriptiveField \"rollout\" ON ( rollout.CHANGEID = chdt.CHANGEID AND rollout.internal_name = 'roll_out_plan' ) LEFT JOIN ChangeDescriptiveField \"backout\" ON ( backout.CHANGEID = chdt.CHANGEID AND backout.internal_name = 'back_out_plan' ) LEFT JOIN ChangeDescriptiveField \"checklist\" ON ( checklist.CHANGEID = chdt.CHANGEID AND checklist.internal_name = 'checklist' ) LEFT JOIN ChangeDescriptiveField \"review\" ON ( review.CHANGEID = chdt.CHANGEID AND review.internal_name = 'review_details' ) LEFT JOIN ChangeDescriptiveField \"impact\" ON ( impact.CHANGEID = chdt.CHANGEID AND impact.internal_name = 'impact_details' )";		
		map.putIfAbsent(deletedTableName.toLowerCase(), alternateSubQuery);
		
		deletedTableName = "WmiSwUsageInfo".toLowerCase();
		alternateSubQuery = "SELECT SWUsageInfo.SOFTWAREINFOID, SWUsageTypes.TYPENAME as SOFTWAREUSAGE FROM SWUsageInfo LEFT JOIN SWUsageTypes ON SWUsageInfo.SOFTWAREUSAGETYPEID = SWUsageTypes.TYPEID";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "InternalComponentType".toLowerCase();
		// This and the other helpdesk-scoped queries concatenate MDHThreadLocal.getHelpdesk() into
		// the SQL text at build time, so the result depends on the calling thread's helpdesk.
		alternateSubQuery = "SELECT ComponentType.ComponentTypeId as ComponentTypeId,ComponentType.InternalName as ComponentTypeName,ComponentType.HelpdeskId as helpdeskId from ComponentType where ComponentType.InternalName is not null and ComponentType.HELPDESKID = "+ MDHThreadLocal.getHelpdesk();
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "PortalDepartments".toLowerCase();
		alternateSubQuery = "SELECT EntityInstanceAssociation.INSTANCE_ID as CIID, EntityInstanceAssociation.ASSOCIATED_INSTANCE_ID as DEPTID, EntityInstanceAssociation.HELPDESKID as HELPDESKID from EntityInstanceAssociation LEFT JOIN EntityDefinition ON EntityDefinition.ENTITY_ID = EntityInstanceAssociation.ASSOCIATED_ENTITY_ID Where EntityDefinition.API_NAME = 'department' and (EntityInstanceAssociation.HELPDESKID IS Null or EntityInstanceAssociation.HELPDESKID = "+ MDHThreadLocal.getHelpdesk() +")";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "ResourceDepreciation".toLowerCase();
		alternateSubQuery = "SELECT Resources.RESOURCEID as RESOURCEID, Resources.DEPRECIATIONID as DEPRECIATIONID from Resources where Resources.HELPDESKID = "+ MDHThreadLocal.getHelpdesk();
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "ComponentDepreciation".toLowerCase();
		alternateSubQuery = "SELECT ComponentDefinition.COMPONENTID as COMPONENTID, ComponentDefinition.DEPRECIATIONID as DEPRECIATIONID from ComponentDefinition where ComponentDefinition.HELPDESKID = "+ MDHThreadLocal.getHelpdesk();
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "ResourceLocation".toLowerCase();
		alternateSubQuery = "SELECT Resources.RESOURCEID as RESOURCEID, SiteDefinition.REGIONID, Resources.SITEID as SITEID, Resources.ASSET_LOCATION as LOCATION from Resources LEFT JOIN SiteDefinition ON SiteDefinition.SITEID = Resources.SITEID where Resources.HELPDESKID = "+ MDHThreadLocal.getHelpdesk();
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		// Only the two asset-field entries depend on a database read; if that read throws, the
		// stack trace is printed and those entries are skipped, while the fixed entries after this
		// block are still added.
		try { 
			deletedTableName = "resource_fields";
			alternateSubQuery = getAlternativeTableQueryForAssetModule(deletedTableName);
			// A null result means the lookup found no APIMAPPING table for the name, in which case
			// no entry is added and references to that table stay as they are.
			if(alternateSubQuery != null) {
				map.putIfAbsent(deletedTableName, alternateSubQuery);
			}
			
		// workstation_fields is mapped only for IT helpdesks; elsewhere a reference to it is left
		// unchanged.
		if(MDHSettings.getInstance().isITHelpdesk()) {
			deletedTableName = "workstation_fields";
			alternateSubQuery = getAlternativeTableQueryForAssetModule(deletedTableName);
			if(alternateSubQuery != null) {
				map.putIfAbsent(deletedTableName, alternateSubQuery);
			}
		}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
		
		deletedTableName = "ComponentDefinitionComputer".toLowerCase();
		alternateSubQuery = "select ComponentDefinition.COMPONENTID , ComponentType.COMPONENTTYPEID as COMPUTERGROUPID from ComponentDefinition LEFT JOIN ComponentType ON ComponentDefinition.COMPONENTTYPEID = ComponentType.COMPONENTTYPEID WHERE ComponentType.INTERNALNAME IN ('Laptop', 'Tablet', 'Desktop', 'Computer', 'Workstation', 'Server')";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "ComputerGroups".toLowerCase();
		alternateSubQuery = "select ComponentType.COMPONENTTYPEID as ID,ComponentType.INTERNALNAME as NAME from ComponentType WHERE ComponentType.INTERNALNAME IN ('Laptop', 'Tablet', 'Desktop', 'Computer', 'Workstation', 'Server')";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "audithistory";
		alternateSubQuery = "select assethistorygroup.historyid as auditid, assethistorygroup.resourceid as workstationid, assethistorygroup.operationtime as audittime, ( case when operationstatus.is_success = 'false' then 'FAILED' else 'SUCCESS' end ) as auditstatus, assethistorygroup.operation_identifier as audittoken, assethistorygroup.description as comments, assethistorygroup.triggered_by as scanmode, assethistorygroup.triggered_by as scantype, ( case when datasourceinfo.is_delta = 'true' then 'true' else 'false' end ) as isdeltascan from assethistorygroup left join datasourceinfo on datasource_info_id = info_id left join operationstatus on status_id = status left join operationsource on sourceid = source where operationsource.name = 'SCAN'";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "hwaudithistory";
		alternateSubQuery = "select assetsubhistorydiff.diff_id as hwauditid, assethistorydiff.group_id as auditid, assetsubhistorydiff.table_name as tablename, assetsubhistorydiff.table_column_name as columnname, assetsubhistorydiff.current_value as columnvalue, assetsubhistorydiff.prev_value as columnoldvalue, assetsubhistorydiff.prev_value as secpkvalue, ( case when assetsubhistory.operation = 'add' then 1 when assetsubhistory.operation = 'edit' then 2 when assetsubhistory.operation = 'delete' then 3 end ) as operation from assethistorydiff left join assethistorygroup on assethistorydiff.group_id = assethistorygroup.historyid left join operationsource on operationsource.sourceid = assethistorygroup.source left join assetsubhistorymapping on assetsubhistorymapping.assethistorydiffid = assethistorydiff.diffid left join assetsubhistory on assetsubhistory.historyid = assetsubhistorymapping.assetsubhistoryid left join assetsubhistorydiff on assetsubhistorydiff.historyid = assetsubhistory.historyid where operationsource.name = 'SCAN' and assethistorydiff.table_name != 'SoftwareInfo' and assetsubhistorydiff.diff_id is not null UNION ALL select assethistorydiff.diffid as hwauditid, assethistorydiff.group_id as auditid, assethistorydiff.table_name as tablename, assethistorydiff.columnname as columnname, assethistorydiff.current_value as columnvalue, assethistorydiff.prev_value as columnoldvalue, assethistorydiff.prev_value as secpkvalue, ( case when assethistorydiff.operation = 'add' then 1 when assethistorydiff.operation = 'edit' then 2 when assethistorydiff.operation = 'delete' then 3 end ) as operation from assethistorydiff left join assethistorygroup on assethistorydiff.group_id = assethistorygroup.historyid left join operationsource on operationsource.sourceid = assethistorygroup.source where assethistorydiff.table_name != 'SoftwareInfo' and operationsource.name = 'SCAN'";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "AuditFailureInfo".toLowerCase();
		alternateSubQuery = "select historyid as auditid,operation_code as errorcode from assethistorygroup a left join operationstatus b on a.status = b.status_id  where b.is_success = 'false'";
		map.putIfAbsent(deletedTableName, alternateSubQuery);		
		
		deletedTableName = "ComponentDefinitionLaptop".toLowerCase();
		alternateSubQuery = "select componentdefinition.componentid,'true' as islaptop from componentdefinition left join componenttype on componenttype.componenttypeid = componentdefinition.componenttypeid where componenttype.internalname = 'Laptop'";
		map.putIfAbsent(deletedTableName, alternateSubQuery);				
		
		deletedTableName = "SwAuditHistory".toLowerCase();
		alternateSubQuery = "select assetsubhistorymapping.mappingid as swauditid, assethistorygroup.historyid as auditid, softwarelist.softwareid as softwareid, ( select assetsubhistorydiff.current_value from assetsubhistorydiff where assetsubhistorydiff.historyid = assetsubhistorymapping.assetsubhistoryid and assetsubhistorydiff.columnname = 'LOCATION' ) as Location, ( select current_value from assetsubhistorydiff where assetsubhistorydiff.historyid = assetsubhistorymapping.assetsubhistoryid and assetsubhistorydiff.columnname = 'FILESIZE' ) as filesize, ( select current_value from assetsubhistorydiff where assetsubhistorydiff.historyid = assetsubhistorymapping.assetsubhistoryid and assetsubhistorydiff.columnname = 'FILECREATEDTIME' ) as filecreatedtime, ( case when assethistorydiff.operation = 'add' then 1 when assethistorydiff.operation = 'edit' then 2 else 3 end ) as operation from assethistorygroup left join assethistorydiff on assethistorygroup.historyid = assethistorydiff.group_id left join assetsubhistorymapping on assethistorydiff.diffid = assetsubhistorymapping.assethistorydiffid left join softwarelist on softwarelist.softwarename = assetsubhistorymapping.sec_pk_value left join operationsource on operationsource.sourceid = assethistorygroup.source where assethistorydiff.table_name = 'SoftwareInfo' and operationsource.name = 'SCAN'";
		map.put(deletedTableName, alternateSubQuery);
		
		deletedTableName = "CIHistory".toLowerCase();
		alternateSubQuery = "SELECT CONCAT('CMDB-', HISTORYID) AS HISTORYID, CIID, EDITMODE, OPERATIONTIME, OPERATIONOWNERID AS USERID, AaaUser.FIRST_NAME AS USERNAME FROM CMDBModuleHistory LEFT JOIN AaaUser ON AaaUser.USER_ID = CMDBModuleHistory.OPERATIONOWNERID UNION SELECT CONCAT('ASSET-', HISTORYID) AS HISTORYID, NULL AS CIID, OPERATION AS EDITMODE, OPERATIONTIME, OPERATIONOWNERID AS USERID, AaaUser.FIRST_NAME AS USERNAME FROM AssetHistory LEFT JOIN AaaUser ON AaaUser.USER_ID = AssetHistory.OPERATIONOWNERID";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "CIHistoryDetails".toLowerCase();
		alternateSubQuery = "SELECT CONCAT( 'CMDB-', CMDBModuleHistoryDiff.HISTORYDIFFID ) AS CIHISTORYID, CONCAT( 'CMDB-', CMDBModuleHistoryDiff.HISTORYID ) AS HISTORYID, NULL AS TABLENAME, COLUMNNAME AS ATTRIBUTE, NULL AS CONVERSIONTYPE, CURRENT_VALUE AS NEWVALUE, PREV_VALUE AS OLDVALUE, NULL AS PRIMARYKEY, CASE WHEN OPERATION = 'add' THEN 1 WHEN OPERATION = 'edit' THEN 2 WHEN OPERATION = 'delete' THEN 3 ELSE NULL END AS OPERATION, NULL AS ADDITIONALINFO FROM CMDBModuleHistoryDiff LEFT JOIN CMDBModuleHistory ON CMDBModuleHistory.HISTORYID = CMDBModuleHistoryDiff.HISTORYID UNION SELECT CONCAT( 'ASSET-', AssetHistoryDiff.DIFFID ) AS CIHISTORYID, CONCAT('ASSET-', HISTORYID) AS HISTORYID, TABLE_NAME AS TABLENAME, COLUMNNAME AS ATTRIBUTE, NULL AS CONVERSTIONTYPE, CURRENT_VALUE AS NEWVALUE, PREV_VALUE AS OLDVALUE, NULL AS PRIMARYKEY, CASE WHEN OPERATION = 'add' THEN 1 WHEN OPERATION = 'edit' THEN 2 WHEN OPERATION = 'delete' THEN 3 ELSE NULL END AS OPERATION, ADDITIONALINFO AS ADDITIONALINFO FROM AssetHistoryDiff";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "auditoperation".toLowerCase();
		// Builds a constant three-row lookup table in SQL (1 insert, 2 update, 3 delete), matching
		// the 1/2/3 operation codes produced by the audit-history subqueries above.
		alternateSubQuery = "SELECT * FROM (SELECT 1 AS operation, 'insert' AS operationstring UNION ALL SELECT 2, 'update' UNION ALL SELECT 3, 'delete') AS AUDITOPERATION";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		deletedTableName = "barcodes".toLowerCase();
		alternateSubQuery = "SELECT resourceid as barcodeid,barcode as barcode from resources";
		map.putIfAbsent(deletedTableName, alternateSubQuery);
		
		return map;		
	}

	/**
	 * Generates a SELECT over the new asset tables that restores the old column names as aliases,
	 * using the APIMAPPING rows whose OLDTABLENAME equals oldTableName; returns null when the
	 * DataObject holds no APIMAPPING table.
	 */
	public static String getAlternativeTableQueryForAssetModule(String oldTableName) throws Exception {

		StringBuilder newQuery = null;
		Criteria cri = new Criteria(Column.getColumn("APIMAPPING", "OLDTABLENAME"), oldTableName, 0);
		DataObject dObj = DataAccessUtil.getInstance().get("APIMAPPING", cri);
		// Default FROM table, used only if APIMAPPING is present but the loop reads no rows.
		String newTableName = "assetadditionalfields";

		if (dObj.containsTable("APIMAPPING")) {

			// resource_fields exposes the key as resourceid; any other name, in practice
			// workstation_fields, exposes it as workstationid.
			if ("resource_fields".equalsIgnoreCase(oldTableName)) {
				newQuery = new StringBuilder("SELECT resourceid as resourceid ");
			} else {
				newQuery = new StringBuilder("SELECT resourceid as workstationid ");

			}
			// LEFT JOIN clauses are gathered separately because they must follow the FROM table,
			// while their selected columns are appended to the select list as rows are read.
			StringBuilder joins = new StringBuilder();

			Iterator itr = dObj.getRows("APIMAPPING");

			while (itr.hasNext()) {

				Row row = (Row) itr.next();

				String oldColumnName = row.getString("OLDCOLUMNNAME");
				String newColumnName = row.getString("NEWCOLUMNNAME");
				// Overwritten on each row, so the FROM clause uses the NEWTABLENAME of the last
				// row read; this works when all mapped rows share one new table.
				newTableName = row.getString("NEWTABLENAME");
				String field_type = row.getString("OLDAPIKEY");

				// Pick-list fields store an id, so the label is fetched by joining
				// UDF_PICKLISTVALUES under an alias equal to the old column name. Example:
				// OLDCOLUMNNAME COLOR, NEWCOLUMNNAME C1, NEWTABLENAME T and OLDAPIKEY
				// udf_pick_color give the join " LEFT JOIN UDF_PICKLISTVALUES COLOR ON T.C1 =
				// COLOR.PICKLISTID " and the column ", COLOR.VALUE as COLOR ".
				if (field_type.startsWith("udf_pick_")) {

					joins.append(" LEFT JOIN UDF_PICKLISTVALUES ").append(oldColumnName).append(" ON ")
							.append(newTableName).append(".").append(newColumnName).append(" = ")
							.append(oldColumnName).append(".PICKLISTID ");
					newQuery.append(", ").append(oldColumnName).append(".VALUE").append(" as ").append(oldColumnName)
							.append(" ");
				} else {

					// Plain fields are selected straight from the new table under the old name.
					// Example: OLDCOLUMNNAME SERIAL, NEWCOLUMNNAME S1, NEWTABLENAME T give ", T.S1
					// as SERIAL ".
					newQuery.append(", ");
					newQuery.append(newTableName).append(".").append(newColumnName).append(" as ");
					newQuery.append(oldColumnName).append(" ");

				}
			}
			// Every column was appended with a leading comma after the fixed key column, so the
			// list is well formed even when only one row exists. With the pick-list example the
			// result is "SELECT resourceid as resourceid , COLOR.VALUE as COLOR  FROM T LEFT JOIN
			// UDF_PICKLISTVALUES COLOR ON T.C1 = COLOR.PICKLISTID ".
			newQuery.append(" FROM ").append(newTableName).append(joins);
		}
		// The builder is created only inside the containsTable branch, so null here means no
		// APIMAPPING table was returned.
		return newQuery == null ? null : newQuery.toString();
	}
}
