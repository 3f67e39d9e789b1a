/*
 * Rewrites table and column names in a SwissQL select query so that references to renamed entries
 * carry their current names. The constructor hands the statement to QueryTransformer, and
 * replaceDeletedTables reports whether that pass set isReplacementNeeded. Column references are
 * matched, by alias or by direct table name, against the fixed pairs from renameList. FROM entries
 * are renamed only when isReplacementNeeded is already true, so they depend on a column rewrite
 * having run earlier in the same pass. Nested statements come back through newInstance.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class TableAndColumnNameChanger extends QueryTransformer {

	private static final String HELP_DESK_CREW = "HelpDeskCrew";
  	private static final String PORTAL_TECHNICIANS = "PortalTechnicians";
  	private static final String TECHNICIAN_ID = "TechnicianId";
  	private static final String USER_ID = "UserId";
  	/**
  	 * Holds the result of the latest renameList call; each transformQuery call overwrites it, so
  	 * it carries nothing between calls.
  	 */
  	private ArrayList<HashMap<String, TreeMap<String, String>>> old_and_new_list;
  	
  	/**
  	 * The argument must be a SelectQueryStatement; any other type fails the cast with
  	 * ClassCastException.
  	 */
  	public TableAndColumnNameChanger(Object object) {
		super((SelectQueryStatement) object);
	}
  	
	/**
	 * Returns true only if building a changer over this statement set isReplacementNeeded.
	 */
	public static boolean replaceDeletedTables(SelectQueryStatement statement) {
		TableAndColumnNameChanger swissQLQueryTransformer = new TableAndColumnNameChanger(statement);
		return swissQLQueryTransformer.isReplacementNeeded;
	}

    /**
     * hook method
     * to transform each new query
     */
    @Override
    protected void newInstance(SelectQueryStatement statement) {
    	// Null nested statements are skipped rather than walked.
    	if (statement != null) {
    		transformQuery(statement);
		}
	}

    @Override
    public void transformQuery(TableColumn column) {
    	if (column != null) {
			// The table name is kept as written because it may be an alias; aliasMap resolves it
			// to the real table.
			String tableName = column.getTableName();
			String columnName = removeQuotes(column.getColumnName());

			old_and_new_list = renameList();
			old_and_new_list.forEach(item -> {
				TreeMap<String, String> tableMap = item.get("table"); // No i18n
				TreeMap<String, String> columnMap = item.get("column"); // No i18n

				// First case: the column is unqualified, or its qualifier is an alias of a mapped
				// table, so only the column name changes and the alias stays. For example, with
				// alias h for HelpDeskCrew, h.TechnicianId becomes h.UserId.
				if ((tableName == null || (aliasMap.get(removeQuotes(tableName)) != null && tableMap.containsKey(aliasMap.get(removeQuotes(tableName))))) && columnMap.containsKey(columnName)) {
					isReplacementNeeded = true;
					column.setColumnName(columnMap.get(columnName));
				} else if (tableName != null && aliasMap.get(removeQuotes(tableName)) == null && tableMap.containsKey(removeQuotes(tableName))) {
					if(!"InstanceRelationship".equalsIgnoreCase(tableMap.get(removeQuotes(tableName)))){
						isReplacementNeeded = true;
						column.setTableName(tableMap.get(removeQuotes(tableName)));
					}
					
					if (columnMap.containsKey(columnName)) {
						isReplacementNeeded = true;
						column.setColumnName(columnMap.get(columnName));
					} else if(columnName.equalsIgnoreCase("CIID")){
	                	isReplacementNeeded = true;
	                	column.setColumnName("CIID");
	                }
				}
			});
    	}
	}

    @Override
	public void transformQuery(FromTable fromTable) {
		if (fromTable != null) {
			Object tableNameObject = fromTable.getTableName();
			// Only a plain string name is looked up; any other table object, such as a nested
			// query, goes back through the generic transformQuery.
			if (tableNameObject instanceof String) {
				String tableName = removeQuotes((String) tableNameObject);
				old_and_new_list = renameList();
				old_and_new_list.forEach(l -> {
					TreeMap<String, String> tableMap = l.get("table");// No i18n
					String t = tableMap.get(tableName);
					// The table is renamed only when isReplacementNeeded is already set, so a FROM
					// entry is left alone if no rewrite has happened yet in this pass.
					if (t != null && isReplacementNeeded) {
						fromTable.setTableName(t);
					}
				});
			} else {
				transformQuery(tableNameObject);
			}
			// Join conditions are walked after the table itself, so their column references are
			// rewritten too.
			transformQuery(fromTable.getJoinExpression());
		}
	}
    
    /**
     * Builds six rename groups, each a map with table and column keys. All TreeMaps use
     * case-insensitive order, so helpdeskcrew or HELPDESKCREW match as well. Only the first group
     * maps a table to a new name; the others map a table to itself, so just their columns change.
     * A new list is built on every call.
     */
    static ArrayList<HashMap<String, TreeMap<String, String>>> renameList(){
    	     ArrayList<HashMap<String, TreeMap<String, String>>> list = new ArrayList<>();
 	       
    	     //HelpDeskCrew
    	     TreeMap<String, String> tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             tableMap.put(HELP_DESK_CREW, PORTAL_TECHNICIANS);
             
             TreeMap<String, String> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             columnMap.put(TECHNICIAN_ID, USER_ID);
             
             HashMap<String, TreeMap<String, String>> map = new HashMap<>();
    	     map.put("table", tableMap);
    	     map.put("column", columnMap);
    	     list.add(map);
    	     
    	     //BarcodeHistory
    	     tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             tableMap.put("BarcodeHistory","BarcodeHistory");
             
             columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             columnMap.put("CITYPENAME","COMPONENTTYPENAME");
             
             map = new HashMap<>();
    	     map.put("table", tableMap);
    	     map.put("column", columnMap);
    	     list.add(map);
    	     
    	     //SwitchPort
    	     tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             tableMap.put("SwitchPort","SwitchPort");
             
             columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             columnMap.put("PORTIFINDEX","INDEX");
             columnMap.put("PORTIFDESCR","DESCRIPTION");
             columnMap.put("PORTOPERSTATE","OPERATIONALSTATE");
             columnMap.put("PORTADMINSTATE","ADMINSTATE");
             columnMap.put("PORTIFSPEED","SPEED");
             columnMap.put("PORTIFTYPE","TYPE");
             
             map = new HashMap<>();
    	     map.put("table", tableMap);
    	     map.put("column", columnMap);
    	     list.add(map);
    	    
    	     //CI
    	     tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             tableMap.put("CI","CI");
             
             columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             columnMap.put("CITYPEID","ENTITY_ID");
             
             map = new HashMap<>();
    	     map.put("table", tableMap);
    	     map.put("column", columnMap);
    	     list.add(map);
    	     
    	     //MOTHERBOARDINFO
    	     tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             tableMap.put("MOTHERBOARDINFO","MOTHERBOARDINFO");
             
             columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             columnMap.put("MOTHERBOARDMODEL","MODEL");
             
             map = new HashMap<>();
    	     map.put("table", tableMap);
    	     map.put("column", columnMap);
    	     list.add(map);
    	     
    	     //RESOURCES
    	     tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             tableMap.put("RESOURCES","RESOURCES");
             
             columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
             columnMap.put("BARCODEID","RESOURCEID");
             
             map = new HashMap<>();
    	     map.put("table", tableMap);
    	     map.put("column", columnMap);
    	     list.add(map);
    	     
    	     return list;
    }
}
