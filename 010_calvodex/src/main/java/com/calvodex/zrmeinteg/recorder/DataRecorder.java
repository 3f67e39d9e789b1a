/*
 * Records changes made inside the helpdesk database into pending tables, so that a later upload
 * can push them to Zoho Analytics. recordModifiedZRData is the entry point: inside an active
 * transaction it sends updates to addToNotificationRecord and deletes to recordDeletedRecords,
 * once per helpdesk when the thread's helpdesk id is negative. addToNotificationRecord routes each
 * change to one of three writers. pendingConfigDataRecords stores a renamed display value,
 * updatePendingStaticIDRecords stores an id whose label changed, and updatePendingModifiedRecord
 * stores base-record ids for re-upload. The XML configuration is parsed lazily and cached per
 * helpdesk id. updateModifiedConfigRecords, getAddedAndModifiedRecords and
 * subQueryPendingStaticIDRecords read the pending rows back during sync.
 */
package com.calvodex.zrmeinteg.recorder;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;
import com.calvodex.zrmeinteg.sync.DataSyncer;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.File;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Records all the admin configuration records if anything is changed.
 */
public class DataRecorder {
	
	/**
	 * Written into OPERATIONID of pending rows for modified records; the delete value below is
	 * written by both recordDeletedRecords overloads and recordingDeletedEntity.
	 */
	private static final Long OPERATION_UPDATE = 2L;
	private static final Long OPERATION_DELETE = 3L;
	/**
	 * Singleton built lazily by getInstance; the helper fields that every recording method needs
	 * are filled only on that path.
	 */
	private static DataRecorder zrDataRecorder = null;
	private AQBManager aqb = null;
	private ZRMEFrameWorkHandler zrHandler = null;
	/**
	 * Holds table names that checkTableToIgnoreZR compares in lower case; it is filled from the
	 * framework handler in getInstance.
	 */
	private HashSet inValidTables = null;
	/**
	 * Static cache keyed by helpdesk id: alias to related-alias maps parsed from the
	 * config-records XML, shared by all instances.
	 */
	private static final Map<Long , HashMap> COLUMN_DETAILS = new HashMap<Long, HashMap>();
	/**
	 * Static cache keyed by helpdesk id: the configuration table names from the same XML;
	 * resetObjectOfConfigList edits these lists in place.
	 */
	private static final Map<Long , List> CONFIG_LIST = new HashMap<Long, List>();//No I18N
	/**
	 * Per-helpdesk cache built by getCustomConfigurationTables, holding a "configTable" map (table
	 * to entity names) and a "recordTable" list.
	 */
	private Map<Long, HashMap> customTable = new HashMap<Long, HashMap>();//No I18N
	/**
	 * Per-helpdesk cache of alterTable entries, each mapping a table to its joinTable and
	 * pkColumnName.
	 */
	private Map<Long, HashMap> alterTables = new HashMap<Long, HashMap>();//No I18N
	/**
	 * Per-helpdesk cache mapping an entity name to the entity it depends on, from the depend_on
	 * attribute.
	 */
	private Map<Long, HashMap> dependentEntities = new HashMap<Long, HashMap>();
	private TableModeler tableModeler = null;
	/**
	 * Per-helpdesk cache mapping a UDF config table to the column whose value identifies the
	 * changed field.
	 */
	private Map<Long , Map> pickListMap = new HashMap<Long, Map>();//No I18N
	/**
	 * Message fragments that mark an SQLException as a transaction or connection state problem;
	 * such errors are logged instead of stopping upload activity.
	 */
	private static final String ROLLBACK_ISSUE = "cannot getConnection when the Txn Status is STATUS_MARKED_ROLLBACK Exception occurred during get connection from datasource";
	private static final String CONNECTION_CLOSED = "The connection is closed";
	private APIBasedModuleManager apiManager = null;
	
	/**
	 * Only the modeler and the API manager are set here; the handler, the query builder manager
	 * and the ignore list are set in getInstance.
	 */
	public DataRecorder() throws Exception{
		tableModeler = TableModeler.getInstance();
		apiManager = APIBasedModuleManager.getInstance();
	}
	
	/**
	 * Instances made with new skip the assignments below, so zrHandler and aqb stay null on them;
	 * use this method.
	 */
	public static DataRecorder getInstance() throws Exception{
		if(zrDataRecorder == null){
			zrDataRecorder = new DataRecorder();
			zrDataRecorder.zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			zrDataRecorder.aqb=AQBManager.getInstance();
			zrDataRecorder.inValidTables = zrDataRecorder.zrHandler.getIgnoreTableList();
		}
		return  zrDataRecorder;
	}
	
	
	/**
	 * Inspects every table in the changed DataObject in two phases. The first phase handles the
	 * API-based configuration tables and writes value-rename or id records. The second phase runs
	 * for every table and checks it against each enabled integrated module. Exceptions from either
	 * phase reach the outer catch and are not rethrown.
	 */
	public void addToNotificationRecord(DataObject addedObj){
		try { 
			// The config table map is keyed by table name; its value lists the entity names that
			// the table serves.
			HashMap customConfigTable = getCustomConfigurationTables();
			Map configTable = (Map) customConfigTable.get("configTable");
			List<String> tableList = addedObj.getTableNames();
			List getConfiList = getConfigurationTables();
			for(int t=0; t<tableList.size();t++){
				if(configTable.containsKey((String) tableList.get(t))){
					Row row = addedObj.getRow(tableList.get(t));
					String value = null,tableName = null,fieldName = null,displayName = null;
					Long picklistId = null;
					List entityNames = (List) configTable.get(tableList.get(t));
					// A cm_option row is treated as a custom picklist option; only a real change
					// of VALUE on a row with a FIELD_ID and an original value is recorded.
					if (entityNames.contains("cm_option")) {
						if(row.get("FIELD_ID") != null){
							 value = row.getString("VALUE");
		                     if(!value.equals(row.getOriginalValue("VALUE")) && row.getOriginalValue("VALUE") != null){
		                     long fieldId = row.getLong("FIELD_ID");
		                     tableName = row.getString("TABLENAME");
		                     fieldName = row.getString("COLUMNNAME");
		                     picklistId = row.getLong("PickListID");
		                     // The field id resolves to an entity, and the entity to a module
		                     // display name; with no entity or no module name nothing is recorded.
		                     Long entityId = zrHandler.getEntityId(fieldId);
			     				if (entityId != null) {
			     					displayName = apiManager.getModuleName(entityId);

			     					if (displayName != null) {
			     						String apiName = zrHandler.getApiName(entityId);
			     						
			     						Long moduleId = (Long)DataModeler.getIntegModules().get(displayName);
			     						
			     						// When the display name is not an integrated module key,
			     						// the API module name is tried as a second lookup key.
			     						if (moduleId == null) {
			     							displayName = zrHandler.getApiModuleName(apiName);
			     							moduleId = (Long)DataModeler.getIntegModules().get(displayName);
	       								
	       							}
			     						JSONObject fieldJson = zrHandler.getFieldJson(fieldId);
			     						String displayType = fieldJson.getString("display_type");
			     						// For Pick List and Radio fields the old and new labels
			     						// are recorded as a rename. Other display types record the
			     						// option id so that the rows using it are re-sent.
			     						if(displayType.equals("Pick List") || displayType.equals("Radio")){
			     							pendingConfigDataRecords(moduleId, fieldJson.getString("display_name"), (String) row.getOriginalValue("VALUE"), value, null, null);
			     						}else{
			     							updatePendingStaticIDRecords(tableName, fieldName, null, picklistId,moduleId);
			     						}
			     						
			     					}
			     				}   
		                       }
						}
					}else{
					
					// Otherwise every API module is scanned for fields that look up the entities
					// of this table.
					Map<String,Long> apiModulesWithId = tableModeler.getApiModulesWithId();
					
					
					Iterator apiModulesItr = apiModulesWithId.keySet().iterator();
					// The first primary key column of the changed table supplies the id passed on
					// as picklistId; it is read as a Long.
					picklistId = row.getLong((String) MetaDataUtil.getTableDefinitionByName(tableList.get(t)).getPrimaryKey().getColumnList().get(0));
					while (apiModulesItr.hasNext()) {
						displayName = (String) apiModulesItr.next();
					    Long moduleId = apiModulesWithId.get(displayName);
						String apiName = apiManager.getApiNameInJson(displayName);
					

	       							
	       				// When the display name has no API name in the JSON config, the module
	       				// name from the table modeler is used to look it up again.
	       				if(apiName == null){
	       					displayName = tableModeler.getModuleName(moduleId);
	       					apiName = apiManager.getApiName(displayName);
	       				}
				if (apiName != null) {
	       						
				   // Modules without an API module name are skipped, because their field metadata
				   // cannot be fetched.
				   if(zrHandler.getApiModuleName(apiName) != null){
					
					JSONObject metaInfo = zrHandler.getMetaInfo(apiName);
					JSONObject fields = metaInfo.getJSONObject("fields");
					Iterator fieldItr = fields.keys();
					// Keys listed as parentObject hold nested field groups, whose inner fields are
					// checked one by one. Plain keys are checked only when they have no nested
					// "fields".
					List parentMap = (List) apiManager.getParamValueForApiBased(displayName,"parentObject");
					while (fieldItr.hasNext()) {
						String fieldKey = (String) fieldItr.next();
						if (parentMap.contains(fieldKey)) {
							JSONObject udfFields = fields.getJSONObject(fieldKey).getJSONObject("fields");
							Iterator apiNames = udfFields.keys();
							while (apiNames.hasNext()) {
								String fieldApiName = (String) apiNames.next();
								JSONObject fieldJson = udfFields.getJSONObject(fieldApiName);
								apiConfigRecord(fieldJson, row,displayName,moduleId,entityNames,picklistId,tableList.get(t),fieldApiName,apiName);
    							   }								
						} else {
									JSONObject fieldJson = fields.getJSONObject(fieldKey);
								if (!fieldJson.has("fields")) {
									apiConfigRecord(fieldJson, row,displayName,moduleId,entityNames,picklistId,tableList.get(t),fieldKey,apiName);
	       								}
		       							}  
						    	}
						         }
					      }          
				        }

					}
				}

			// The second phase runs for every table of the DataObject, including the configuration
			// tables already handled above.
			String tableName = (String) tableList.get(t);
			HashMap moduleMap = DataModeler.getIntegModules();
			Iterator m = moduleMap.entrySet().iterator();
			JSONObject colDetails = null;
			// colDetails is fetched only for UDF config tables; it is read later only under the
			// same getPickListDetails check.
			if(getPickListDetails().containsKey(tableName)){
			   Row tmpRow = addedObj.getRow(tableName);
			   colDetails = zrHandler.getColumnDetails(tmpRow.get((String)getPickListDetails().get(tableName)));
		    }
			
      
			while (m.hasNext()) {
				Map.Entry map1 = (Map.Entry) m.next();
				String moduleName = (String) map1.getKey();
				long moduleid = (Long) map1.getValue();
				ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
      		  
      		  // Disabled modules and modules with no query builder details are skipped.
      		  if(!DataModeler.isModuleEnabled(moduleName) || moduleObj == null){
			       continue;
      	        }
      		  SelectQuery sql = null;
      		  // Only tables that belong to the module's table list are considered; the branches
      		  // below handle three cases in order.
      		  if (aqb.isValidTableList(moduleObj, tableName)) {
      			   
	  		  Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
	  	      
	  		  // A change to the module's own base table marks its records for re-upload as
	  		  // updates.
	  		  if (moduleObj.baseTable.equalsIgnoreCase(tableName)) {
	  			  updatePendingModifiedRecord(moduleName,tableName, addedObj, false);  
	  		  }else if(getConfiList.contains(tableName)){
	  			    if(aqb.isValidColumn(moduleObj, tableName, addedObj)){
	  			    	String tableAlias = tableName;
	  				    List tableAliasList = aqb.getTableNameAliasName(moduleObj, tableName);
	  				    for (int i = 0; i < tableAliasList.size(); i++) {
	  				    	boolean isPickListValues = false;
	  				    	boolean isTableCheck = true;
	  				    	 tableAlias = (String) tableAliasList.get(i);
	  				    	 Map map = tableDetails.get(tableAlias).otherDetails;

	  				    	 String baseTable = moduleObj.baseTable;
	  				    	 TableDetails baseTabledetails = moduleObj.tableDetails.get(baseTable);
	  				    	 Row tmpRow = addedObj.getRow(tableName);
	  				    	 HashMap columnMap = aqb.getColumnList(moduleObj, tableAlias);
	  				    	 Iterator it = columnMap.entrySet().iterator();
	  				    	 while (it.hasNext()) {
	  				    	    Map.Entry pair = (Map.Entry) it.next();
	  				    		String columnName = (String) pair.getKey();
	  				    		String columnAlias = (String) pair.getValue();
	  				    		// A column alias with a relationship entry is a lookup whose
	  				    		// rename must be scoped by a related column, up to two levels:
	  				    		// alias, then relateTo, then the relateTo of that.
	  				    		if (getRelationshipHierarchy().get(columnAlias) != null) {

	  				    			// The original and current values are compared as object
	  				    			// references; only a difference leads to the queries below.
	  				    			if (tmpRow.getOriginalValue(columnName) != tmpRow.get(columnName)) {

	  				    				TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(tableName);
	  				    				String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);

	  				    				String oldValue = (String) tmpRow.getOriginalValue(columnName);
	  				    				String newValue = (String) tmpRow.get(columnName);
	  				    				long pkID = (Long) tmpRow.get(pkColumnName);
	  				    				String refertoalias = (String) getRelationshipHierarchy().get(columnAlias);
	  				    				// A rename is recorded only when both the old and the new
	  				    				// value are present; clearing or first setting a value
	  				    				// records nothing.
	  				    				if (oldValue != null && newValue != null) {
	  				    					// Example of the two-level case: alias A relates to B
	  				    					// and B relates to C. The record then stores A's old
	  				    					// and new value plus the current B and C values read
	  				    					// for the same primary key.
	  				    					if (getRelationshipHierarchy().get(refertoalias) != null) {
	  				    						String refertoaliasColumn2 = (String) getRelationshipHierarchy().get(refertoalias);
	  				    						HashMap refer = getRefertoAliasValue2(moduleName, tableName, pkColumnName, pkID, columnAlias, refertoalias, refertoaliasColumn2);
	  				    						pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias, (String) refer.get("refertoalias"), refertoaliasColumn2,
	  				    						    (String) refer.get("refertoalias2"));
	  				    					} else {
	  				    						String referValue = getRefertoAliasValue1(moduleName, tableName, pkColumnName, pkID, columnAlias, refertoalias);
	  				    						boolean toAddDO = true;
	  				    						// Under an MSP license the MSP utility decides
	  				    						// whether the static record is added; otherwise it
	  				    						// is always added.
	  				    						if(ServiceDeskUtil.getInstance().isMSPLicense()){
	  														toAddDO = MSPFactory.getMSPDeskUtil().checkZRStaticDO(moduleid, columnAlias, oldValue, newValue, refertoalias, referValue, pkID);
	  				    						}
	  				    						if(toAddDO){
	  				    							pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, refertoalias, referValue);
	  				    						}
	  				    					}
	  				    				}
	  				    			}
	  				    			// Related-alias columns never fall through to the picklist or
	  				    			// multi-select handling below.
	  				    			continue;
	  				    		}
	  				    		String tempAlias = columnAlias;
	  				    		// For UDF config tables the alias, and for multi-select base
	  				    		// tables the column name, come from the field's column details.
	  				    		// isTableCheck is false when that field lives outside the module
	  				    		// base table.
	  				    		if(getPickListDetails().containsKey(tableName)){
	  				    			if(baseTabledetails.isMultiSelectTable){
	  				    				columnName = (String) colDetails.getString("columnName");
	  				    			}
	  				    			columnAlias = (String) colDetails.getString("columnAlias");
	  				    			isPickListValues = true;
	  				    			if(!colDetails.getString("tableName").equals(moduleObj.baseTable)){
	  				    				isTableCheck = false;
	  				    			}
	  				    		}
	  				    		// For a multi-select module with a parent module, a config change
	  				    		// is not recorded as a rename. Instead, the parent records joined
	  				    		// to this row and created on or after the configured FromDate are
	  				    		// queued for re-upload.
	  				    		if (baseTabledetails.isMultiSelectTable && baseTabledetails.otherDetails.get("parentModule") != null && isTableCheck) {
	  				    			// In the picklist case only the column whose alias matches the
	  				    			// changed field is processed.
	  				    			if(isPickListValues && !(tempAlias.equalsIgnoreCase(columnAlias))){
	  				    			   continue;
	  				    			}
	  				    			ModuleDetails parentModule = aqb.getModuleDetails(baseTabledetails.otherDetails.get("parentModule"));
	  				    			String parentTableName = parentModule.baseTable;
	  				    			String createdTimeAlias = parentModule.tableDetails.get(parentTableName).createdTime;
	  				    			Map columns = parentModule.tableDetails.get(parentTableName).columns;
	  				    			ColumnDetails col = (ColumnDetails) columns.get(createdTimeAlias);
	  				    			String createdTimeName = col.name;
	  				    			String pk = (String) MetaDataUtil.getTableDefinitionByName(parentTableName).getPrimaryKey().getColumnList().get(0);
	  				    			// The query selects the parent primary key and joins the
	  				    			// multi-select table on the same key name, so both tables are
	  				    			// expected to share that column.
	  				    			SelectQuery sq = new SelectQueryImpl(new Table(parentTableName));
	  				    			sq.addSelectColumn(new Column(parentTableName, pk));
	  				    			sq.addJoin(new Join(parentTableName, baseTable, new String[] { pk }, new String[] { pk }, 1));
	  				    			// The multi-select column is matched against the first primary
	  				    			// key value of the changed config row.
	  				    			Criteria c = new Criteria(new Column(baseTable, columnName), tmpRow.get((String) tmpRow.getPKColumns().get(0)), 0);
	  				    			c = c.and(new Criteria(new Column(parentTableName, createdTimeName), Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate")), 4));
	  				    			sq.setCriteria(c);
	  				    			DataObject daob = zrHandler.getDataObject(sq);
	  				    			// Nothing is queued when no parent record matches.
	  				    			if (!daob.isEmpty()) {
	  				    				updatePendingModifiedRecord(moduleName,parentTableName, daob, false);
	  				    			}

	  				    		} else {
	  				    			// For plain config columns a rename of non-null values is
	  				    			// recorded without any related-alias scope.
	  				    			if(isTableCheck){
	  				    			if (tmpRow.getOriginalValue(columnName) != tmpRow.get(columnName) ) {
	  				    					if(isPickListValues && !(tempAlias.equalsIgnoreCase(columnAlias))){
	  				    						continue;
	  				    					}
	  				    					String oldValue = (String) tmpRow.getOriginalValue(columnName);
	  				    					String newValue = (String) tmpRow.get(columnName);
	  				    					if (oldValue != null && newValue != null) {
	  				    						pendingConfigDataRecords(moduleid, columnAlias, oldValue, newValue, null, null);
	  				    					}
	  				    				}
	  				    			}
	  				    		}
	  				    	 }
                         }
	  			    } 
	  		  }else if (!aqb.isUniquePKModule(moduleName) && aqb.isValidColumn(moduleObj, tableName, addedObj)) {
	  				  // For modules without unique-PK handling, a change to a joined lookup table
	  				  // queues every base record that references the changed row.
	  				  String tableAlias = tableName;
	  				    List tableAliasList = aqb.getTableNameAliasName(moduleObj, tableName);
	  				    for (int i = 0; i < tableAliasList.size(); i++) {
	  				    	tableAlias = (String) tableAliasList.get(i);
	  				    	HashMap columnMap = aqb.getColumnList(moduleObj, tableAlias);
	      					if (columnMap.size() != 0) {
	      						Iterator it = columnMap.entrySet().iterator();
	      						String tableColumnAliasName = null;
	      						// Only the first alias of the table's column map is used as the
	      						// second field of the generated query.
	      						if (it.hasNext()) {
	      							Map.Entry pair = (Map.Entry) it.next();
	      							tableColumnAliasName = (String) pair.getValue();
	      						}
	      						Row tmpRow = addedObj.getRow(tableName);
	      						if (tmpRow != null) {
	      							String tmpPKColumnName = (String) tmpRow.getPKColumns().get(0);
	      							Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
	      							// User and contact tables are not resolved through a query;
	      							// the changed id is stored as a static id record instead.
	      							if (tableName.equals("AaaUser") || tableName.equals("AaaContactInfo")) { // No Messages
	      								updatePendingStaticIDRecords(tableAlias, tmpPKColumnName, tableColumnAliasName, (Long) tmpRow.get(tmpPKColumnName), moduleid);
	      							} else {
	      								// The generated module query selects the base primary key
	      								// and the lookup alias, filtered to the changed row's
	      								// primary key. updatePendingModifiedRecord then runs it
	      								// and queues each returned base id.
	      								Criteria tmpCriteria = new Criteria(Column.getColumn(tableAlias, tmpPKColumnName), tmpRow.get(tmpPKColumnName), 0);
	      								QueryGenerator q = new QueryGenerator(moduleName);
										  String pkColumn = (String) mapPKColumn.get("pkColumn");
										  String[] ary = {pkColumn,tableColumnAliasName};
										  q.addFields(ary);
										  SelectQuery query = q.getSelectQuery();
										  query.setCriteria(tmpCriteria);
										  if (query != null) {
										      updatePendingModifiedRecord(moduleName,pkColumn, query);
										  }

	      							}


	      						}

	      						}
	  				    }
	  			  }
      		  }
    		  
      	    }
	  		  }
		}catch(Exception exp){
			// While the upload status is not Failed, an SQLException whose message lacks the
			// rollback and closed-connection markers stops upload activities and notifies with the
			// resource-bundle message. Other exceptions are only logged.
			try{
				String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");

				if(!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")){
						String errorTrace = exp.getMessage();
						ZRLogger.log(Level.INFO , " Debug ::::: ex.getMessage {0}", errorTrace);
						if(exp instanceof SQLException && (!errorTrace.contains(ROLLBACK_ISSUE)) && (!errorTrace.contains(CONNECTION_CLOSED))){
							SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE,errorMessage,errorMessage);
						}else{
							ZRLogger.log(Level.INFO , "Exception in recording, Transaction STATUS_MARKED_ROLLBACK ...");
						}
				}
			}catch(Exception e1){
				ZRLogger.log(Level.INFO , "Exception in stopping schedules and sending error notificaiton to admin user", e1);
			}
			ZRLogger.log(Level.INFO , "Exception in recording modified records ", exp);
		}
	}

      /**
       * Acts only when the field looks up one of this table's entities and the looked-up column is
       * present, had an original value and changed. The branch at the display-type check chooses a
       * value rename; otherwise the affected id is recorded.
       */
      private void apiConfigRecord(JSONObject fieldJson, Row row,String displayName,Long moduleId,List entityNames,long picklistId,String tableName,String apiKeyName,String moduleApiName) throws Exception {
    	  	if(fieldJson.has("lookup_entity") && entityNames.contains(fieldJson.getString("lookup_entity"))){
      	    String lookupEntity = fieldJson.getString("lookup_entity");
	    	String displayType = fieldJson.optString("display_type",null);
	        String pickColumnName = null;
	        // Fields listed for the module in EMAILIDINCLUDEFIELDS are matched by email on the
	        // contact table; other fields use lookup_field, defaulting to "name".
	        List emailList = (List) ZRMEHandlerConstant.EMAILIDINCLUDEFIELDS.get(displayName);
	        if(emailList != null && emailList.contains(apiKeyName) && tableName.equals("AaaContactInfo")){//No I18N
	        	pickColumnName = zrHandler.getColumnNameByEntity(fieldJson.getString("lookup_entity"),"email_id");                    //No I18N
	        }else{
	        pickColumnName = zrHandler.getColumnNameByEntity(fieldJson.getString("lookup_entity"),fieldJson.optString("lookup_field","name")); //No I18N
	        }
	        if (row.getColumns().contains(pickColumnName) && row.getOriginalValue(pickColumnName) != null) {
				if (!(row.getOriginalValue(pickColumnName).equals(row.get(pickColumnName)))) {
					// Because of operator grouping, a field whose display_key is the CMDB
					// source-module key takes the rename branch even without a display type. Pick
					// List and Radio fields take it only outside AaaUser and AaaContactInfo.
					if(displayType != null && ((displayType.equals("Pick List") || displayType.equals("Radio")) && (!tableName.equals("AaaUser") && !tableName.equals("AaaContactInfo"))) || (fieldJson.has("display_key") && ("sdp.cmdb.markasci.source.module".equalsIgnoreCase(fieldJson.getString("display_key"))))){ // No 18N
					String oldValue = row.getOriginalValue(pickColumnName).toString();
					String newValue = row.getString(pickColumnName);
					// Fields with an id but no column mapping in this module produce no record.
					if(fieldJson.has("id") && zrHandler.getColumnNameByEntity(moduleApiName,apiKeyName) == null){
					return;
					}						
                    String fieldName = fieldJson.getString("display_name");
					if(fieldJson.has("id") && fieldName == null){
						fieldName = zrHandler.getFieldJson(fieldJson.getLong("id")).getString("display_name");
					}
					// When the lookup entity depends on another entity, the first depends_on field
					// scopes the rename. When that entity depends on a third one and a dependent
					// field exists, both scope values are stored; a rename is written only when
					// every scope value was found.
					if(getDependentTables().get(lookupEntity) != null && fieldJson.has("depends_on")){
						String  referApiName1 = fieldJson.getJSONArray("depends_on").getString(0);
						String referEntity1 = (String) getDependentTables().get(lookupEntity);
            		    String refertoalias =  zrHandler.getDisplayName(referApiName1,moduleApiName);
            		    String referApiName2 = zrHandler.getDependentField(moduleApiName,referApiName1);
            		    if(getDependentTables().get(referEntity1) != null && referApiName2 != null){
            		    	String refertoaliasColumn2 = zrHandler.getDisplayName(referApiName2,moduleApiName);
            		    	HashMap refer = apiManager.getReferValueDetails(moduleApiName, apiKeyName, referApiName1, refertoalias, referApiName2, refertoaliasColumn2, picklistId,displayName);
            		    	if(refer.get("refertoalias") != null && refer.get("refertoalias2")!= null){
								pendingConfigDataRecords(moduleId.longValue(), fieldName, oldValue, newValue, refertoalias, (String) refer.get("refertoalias"), refertoaliasColumn2, (String)refer.get("refertoalias2"));
            		    		  }
						  }else{
							HashMap refer = apiManager.getReferValueDetails(moduleApiName, apiKeyName, referApiName1, refertoalias, null, null, picklistId,displayName);
							if(refer.get("refertoalias") != null){
								pendingConfigDataRecords(moduleId.longValue(), fieldName, oldValue, newValue, refertoalias, (String) refer.get("refertoalias"));
									}

								}
					}else{
					pendingConfigDataRecords(moduleId.longValue(), fieldName, oldValue, newValue, null, null);
									}
						    }else{
						    	// For alter tables the recorded id is replaced by the primary key
						    	// found in the joined table for the changed row. That replacement
						    	// assumes the join returns a row.
						    	if (getAlterTables().containsKey(tableName)) {
						    		HashMap alterTable = (HashMap) getAlterTables().get(tableName);
						    		String pkAlterCol = (String) alterTable.get("pkColumnName");
						    		String joinTable = (String) alterTable.get("joinTable");
						    		SelectQuery query = new SelectQueryImpl(new Table(tableName));
						    		QueryConstructor.addJoin(query, joinTable, QueryConstructor.getSuitableFK(joinTable, tableName), true);
						    		String basePk = (String) MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
						    		Criteria cri = new Criteria(new Column(tableName ,basePk),picklistId,0);
						    		query.setCriteria(cri);
						    		query.addSelectColumn(new Column(joinTable, "*")); //No I18N
						    		query.addSelectColumn(new Column(tableName, basePk));
						    		picklistId = (long) zrHandler.getDataObject(query).getFirstRow(joinTable).getLong(pkAlterCol);
						    		
						    		
						    	}
								// Fields with an id take their table and column from the field
								// details; other fields take them from the module's API mapping.
								if(fieldJson.has("id")){
									if(zrHandler.getColumnNameByEntity(moduleApiName, apiKeyName) != null){
						    	    Map fieldDetails = zrHandler.getFieldDetails(fieldJson.getLong("id"));
						    	    updatePendingStaticIDRecords((String) fieldDetails.get("table_name"), (String) fieldDetails.get("column_name"), null, picklistId, moduleId);
									}
									}else{
										String fieldTableName = zrHandler.getTableName(moduleApiName, apiKeyName);
						    	        String columnName =     zrHandler.getColumnNameByEntity(moduleApiName, apiKeyName);
						    	        updatePendingStaticIDRecords(fieldTableName, columnName, null, picklistId, moduleId);
									}
						    }
				  
	      	  }	

      }
 }
      }

      /**
       * Runs the module query for the changed alias and its related alias, filtered to one primary
       * key. It returns the related alias value from the first row, or null when there is no row
       * or the query fails. Query failures are logged, not thrown.
       */
      String getRefertoAliasValue1(String moduleName, String tableName, String pkColumnName, Long pkID, String columnAlias, String referToAlias) throws Exception{
    	  String referToAliasValue = null;
    	  QueryGenerator q = new QueryGenerator(moduleName);
    	  String[] ary = {columnAlias,referToAlias};
          q.addFields(ary);
          SelectQuery query = q.getSelectQuery();
          Criteria tmpCriteria = new Criteria(Column.getColumn(tableName,pkColumnName),pkID,0);
          query.setCriteria(tmpCriteria);
          String queryString = zrHandler.getSelectQuery(query);  
  	      // The JDBC resources are closed in the finally block in reverse order of opening,
  	      // whether or not the query succeeded.
  	      Connection conn = null;
  	      Statement stmt = null;
  	      ResultSet rs = null;
  	      try{
  	    	 conn = zrHandler.getDBConnection();
  	    	 stmt = conn.createStatement();
  	    	 rs = stmt.executeQuery(queryString);
  	    	 if(rs.next()) {
  	    		 referToAliasValue = (String) rs.getString(referToAlias);
  	         }
  	    	}
  	    	catch( Exception e ){
  	    	    ZRLogger.log(Level.INFO , "Exception in processing admin config values eg : changing the gorup name for the site. ", e);
  	    	}finally{
  	    		DBUtilities.closeQuietly(rs);
  	    		DBUtilities.closeQuietly(stmt);
  	    		DBUtilities.closeQuietly(conn);
  	        }
  	      return referToAliasValue;
      }

      
      /**
       * Same as getRefertoAliasValue1 but reads two related aliases. It returns a map with keys
       * "refertoalias" and "refertoalias2", which stays empty when no row is found or the query
       * fails.
       */
      HashMap getRefertoAliasValue2(String moduleName, String tableName, String pkColumnName, Long pkID, String columnAlias, String refertoalias, String refertoalias2) throws Exception{
    	  HashMap lookupValue = new HashMap();
    	  QueryGenerator q = new QueryGenerator(moduleName);
    	  String[] ary = {columnAlias,refertoalias,refertoalias2};
          q.addFields(ary);
          SelectQuery query = q.getSelectQuery();
          Criteria tmpCriteria = new Criteria(Column.getColumn(tableName,pkColumnName),pkID,0);
          query.setCriteria(tmpCriteria);
          String queryString = zrHandler.getSelectQuery(query);  
  	      Connection conn = null;
  	      Statement stmt = null;
  	      ResultSet rs = null;
  	      try{
  	    	 conn = zrHandler.getDBConnection();
  	    	 stmt = conn.createStatement();
  	    	 rs = stmt.executeQuery(queryString);
  	    	 if(rs.next()) {
  	    		 lookupValue.put("refertoalias", rs.getString(refertoalias));
  	    		 lookupValue.put("refertoalias2", rs.getString(refertoalias2));
  	         }
  	    	}
  	    	catch( Exception e ){
  	    		ZRLogger.log(Level.INFO , "Exception in processing adming config records like chaning item , return category and sub category value.", e);
  	    	}finally{
  	    		DBUtilities.closeQuietly(rs);
  	    		DBUtilities.closeQuietly(stmt);
  	    		DBUtilities.closeQuietly(conn);
  	    	}
  	      return lookupValue;
      }
      
      
      /**
       * Records a changed static value for the given module name when the Zoho Reports integration is enabled.
       */
      
    public void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1) throws Exception{
    	 // Does nothing while the integration is off. moduleid is used as the key into
    	 // getIntegModules, the same map that other callers index by module name, and must be
    	 // present there.
    	 if(ZRConfigurator.getInstance().getZRIntegrationStatus()){
    		// The result is unused; the call comes just before the static module lookup.
    		DataModeler.getInstance();
			HashMap modules = DataModeler.getIntegModules();
  		    long moduleID = (Long) modules.get(moduleid);
  	  	    pendingConfigDataRecords(moduleID, columnAlias, oldValue, newValue, refertoalias1, refertovalue1);
    	 }
      } 	
     
     /*
      * Overload of pendingConfigDataRecords without the second refer-to alias.
      */
     
     void pendingConfigDataRecords(long moduleid , String columnAlias , String oldValue , String  newValue, String refertoalias1, String refertovalue1) throws Exception{
        // The second alias and value are passed as null, so the REFERTOALIAS2 and REFERTOVALUE2
        // columns are left unset.
        pendingConfigDataRecords(moduleid, columnAlias , oldValue ,  newValue,  refertoalias1, refertovalue1, null, null);
      }
      
      
      
      /**
       * Stores a renamed static value in PendingStaticDataRecords, so that the already reported 
       * value is replaced at Zoho Analytics during the next upload operation.
       */
      void pendingConfigDataRecords(long moduleid , String columnAlias , String oldValue , String  newValue, String refertoalias1, String refertovalue1, String refertoalias2, String refertovalue2 ) throws Exception{
      // Any failure while building or adding the row is logged and swallowed, so callers never see
      // it despite the throws clause.
      Row prow ;
      try{
      DataObject dObj = zrHandler.constructDataObject();
	  prow = new Row("PendingStaticDataRecords");
	  prow.set("IMPACTMODULEID", moduleid);
	  prow.set("ALIAS_NAME", columnAlias);
	  prow.set("PRE_VALUE", oldValue);
	  prow.set("NEW_VALUE", newValue);
	  prow.set("REFERTOALIAS1", refertoalias1);
	  prow.set("REFERTOVALUE1", refertovalue1);
	  // The second scope pair is written only when its alias is non-null;
	  // updateModifiedConfigRecords adds the matching criteria clause only when REFERTOALIAS2 is
	  // set.
	  if(refertoalias2 != null){
	  prow.set("REFERTOALIAS2", refertoalias2);
	  prow.set("REFERTOVALUE2", refertovalue2);
	 }
	  // OPERATIONTIME sets the replay order in updateModifiedConfigRecords.
	  prow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
	  dObj.addRow(prow);
	  zrHandler.addDataObject(dObj);
      }catch(Exception ex){
   	  ZRLogger.log(Level.INFO , "Exception in recoding admin static records. ",ex );
      }

	 }
   
     /**
      * parameter overloading of updatePendingModifiedRecord.
      * @throws Exception 
      * 
      */
     
     void updatePendingModifiedRecord(String moduleName , String baseTable, DataObject addedObj, boolean isAddOperation ) throws Exception{
    	 // A null module id makes the five-argument overload resolve the id from the module name.
    	 updatePendingModifiedRecord(moduleName,null, baseTable, addedObj, isAddOperation );
     }

     /**
      * Marks the primary key value of a static record for re-upload, 
      * eg: when the name behind an already reported id is renamed.
      * @throws Exception 
      * 
      */
	 
	  void updatePendingStaticIDRecords(String tableName, String columnName, String columnAlias, Long pkColumnValue, Long moduleId) throws Exception{
		  // Unlike pendingConfigDataRecords, failures here propagate to the caller.
		  // subQueryPendingStaticIDRecords later reads these rows by MODULEID and OPERATIONTIME to
		  // find the base records to re-send.
		  DataObject dObj = zrHandler.constructDataObject();
		  Row prow = new Row("PendingStaticIDRecords");
		  prow.set("MODULEID", moduleId);
		  prow.set("PKCOLUMNVALUE", pkColumnValue);
		  prow.set("OPERATIONTIME", new Long(System.currentTimeMillis())); // No I18N
		  prow.set("TABLENAME", tableName);
		  prow.set("COLUMNNAME", columnName);
		  prow.set("COLUMNALIAS", columnAlias);
		  dObj.addRow(prow);
		  zrHandler.addDataObject(dObj);
	  }

	  
	  /**
	   * 
	   * Records the modified records of the base table in PendingUploadRecords or PendingUniquePKModuleRecords.
	   * @param moduleName
	   * @param moduleid
	   * @param baseTable
	   * @param addedObj
	   * @param isAddOperation
	   * @throws Exception
	   */
	  void updatePendingModifiedRecord(String moduleName, Long moduleid, String baseTable, DataObject addedObj, boolean isAddOperation) throws Exception {
	    // Holds the ids already queued in this call, so a DataObject with several rows for one id
	    // produces a single pending row.
	    List blockDuplicatePk = new ArrayList();
	    try
	    {
	      HashMap modules = DataModeler.getIntegModules();
	      if (moduleid == null) {moduleid = (Long)modules.get(moduleName);}
	      
	      TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
	      String pkColumnName = (String)basetTableObj.getPrimaryKey().getColumnList().get(0);
	      // For a multi-select base table, the id is read from the column named like the parent
	      // table's primary key. The recorded update then refers to the parent record.
	      if(aqb.getModuleDetails(moduleName) != null){
		       TableDetails baseTableDetails = aqb.getModuleDetails(moduleName).tableDetails.get(baseTable);
		       if (baseTableDetails.isMultiSelectTable) {
		    	 ModuleDetails parentModule = aqb.getModuleDetails(baseTableDetails.otherDetails.get("parentModule"));
		    	 String parentTableName = parentModule.baseTable;
		    	 pkColumnName = (String)MetaDataUtil.getTableDefinitionByName(parentTableName).getPrimaryKey().getColumnList().get(0);
		       }
	      }
	         

	      
	      Row row = null;
	      DataObject dObj = this.zrHandler.constructDataObject();
	      Iterator it = addedObj.getRows(baseTable);
	      while (it.hasNext()) {
	        row = (Row)it.next();

	        // Every base-table row must carry a Long in the chosen primary key column.
	        long pkColumValue = ((Long)row.get(pkColumnName)).longValue();
	        if (!blockDuplicatePk.contains(Long.valueOf(pkColumValue))){
	        	Row prow = null;
	          // Unique-PK modules keep their pending ids in a separate table.
	          if(aqb.isUniquePKModule(moduleName)){
	        	  prow = new Row("PendingUniquePKModuleRecords");
	          }else{
	        	  prow = new Row("PendingUploadRecords");
	          }
	          prow.set("MODULEID", moduleid);
	          prow.set("PKCOLUMNVALUE", Long.valueOf(pkColumValue));
	          prow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
	          prow.set("OPERATIONID", this.OPERATION_UPDATE);
	          // An id already pending for the module is skipped, as decided by
	          // isPKvalueAlreadyExists.
	          if (!isPKvalueAlreadyExists(moduleid.longValue(), pkColumValue, moduleName)) {
	            dObj.addRow(prow);
	            blockDuplicatePk.add(Long.valueOf(pkColumValue));
	          }
	        }
	      }
	      // The batch is added even when no row was queued.
	      this.zrHandler.addDataObject(dObj);
	    }
	    catch (Exception ex)
	    {
	      // Only SQLExceptions without the rollback or closed-connection markers are rethrown;
	      // everything else is logged and dropped.
	      String errorMessage = ex.getMessage();
	      ZRLogger.log(Level.INFO , " Debug ::::: ex.getMessage {0}", errorMessage);
	      if(ex instanceof SQLException && (!errorMessage.contains(ROLLBACK_ISSUE)) && (!errorMessage.contains(CONNECTION_CLOSED))){
					throw ex;
	      }
	    }
	  }
	  
	  
	  /**
	   * To avoid adding duplicate primary key id , while recording modified records.
	   * @param moduleID
	   * @param pkValue
	   * @param moduleName
	   * @return
	   * @throws Exception
	   */
  
	  boolean isPKvalueAlreadyExists(long moduleID , long pkValue, String moduleName)throws Exception{
		
		 // Only the non-unique-PK table is checked; for unique-PK modules this always returns
		 // false, so every change is queued again.
		 if(!aqb.isUniquePKModule(moduleName)){
			Criteria c = new Criteria(Column.getColumn("PendingUploadRecords","MODULEID"),  moduleID, 0);
			c = c.and(new Criteria(Column.getColumn("PendingUploadRecords","PKCOLUMNVALUE"), pkValue , 0));
			// While an upload is Running and the module has a ClearListTime not in the future, the
			// check also compares OPERATIONTIME against that cut-off with comparator 4. The
			// cut-off is the value getAddedAndModifiedRecords returned with the running query.
			if(SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Running")){
			HashMap clearList = (HashMap) DataSyncer.getInstance().getClearList();
			if (clearList != null) {
			HashMap clearListDetails = (HashMap) clearList.get(moduleName);
			if  (clearListDetails != null) {
			Long clearListTime = (Long) clearListDetails.get("ClearListTime");
			if (clearListTime <= new Long(System.currentTimeMillis())) {
			c = c.and(new Criteria(Column.getColumn("PendingUploadRecords","OPERATIONTIME"), clearListTime , 4));
				}
			  }
			}
            }
			if(DBUtilities.getInstance().getResultObject("PendingUploadRecords", c, "PKCOLUMNVALUE") != null){
				return true;
			}
	     }
		 return false;
	 }
	  
	  
  
	  boolean isPKvalueAlready_Exits_Static_Records(long moduleID , long pkValue)throws Exception{
			// Looks for a pending static rename of the module whose first scope value equals the
			// given primary key; recordDeletedRecords uses it to skip deletes.
			Criteria c = new Criteria(Column.getColumn("PendingStaticDataRecords","IMPACTMODULEID"), moduleID, 0);
	        c = c.and(new Criteria(Column.getColumn("PendingStaticDataRecords","REFERTOVALUE1"), pkValue , 0));
			if(DBUtilities.getInstance().getResultObject("PendingStaticDataRecords", c, "ID") != null){
				return true;
			}
			return false;
		 }
	  
	  
	  
	  /**
	   * General method for Updating modified records
	   * @param moduleName
	   * @param query
	   * @throws Exception
	   */
	  
	  
	  void updatePendingModifiedRecord(String moduleName,String pkcolumn,SelectQuery query) throws Exception{
	      // The module must be integrated, because its id is unboxed from the module map. pkcolumn
	      // is read by column label from the result set of the built query.
	      HashMap modules = DataModeler.getIntegModules();
		  long moduleid = (Long) modules.get(moduleName);
	      String queryString = zrHandler.getSelectQuery(query);
	      ArrayList blockDuplicatePk = new ArrayList();
	      Connection conn = null;
	      Statement stmt = null;
	      ResultSet rs = null;
	      try{
	    	 conn = zrHandler.getDBConnection();
	    	 stmt = conn.createStatement();
	    	 DataObject dObj = zrHandler.constructDataObject();
	    	 rs = stmt.executeQuery(queryString);
	    	 while(rs.next()) {
	    		long pkColumValue = Long.valueOf(rs.getLong(pkcolumn));
	    		// Duplicates in the result set are skipped within the call; ids already pending in
	    		// storage are skipped by isPKvalueAlreadyExists.
	    		if(!blockDuplicatePk.contains(pkColumValue)){
	    		 Row prow = null;
		         if(aqb.isUniquePKModule(moduleName)){
		        	 prow = new Row("PendingUniquePKModuleRecords");
		         }else{
		        	 prow = new Row("PendingUploadRecords");
		         }
	    		 prow.set("MODULEID", moduleid);
	    		 prow.set("PKCOLUMNVALUE", pkColumValue);
	    		 prow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));   // No I18N
	    	     prow.set("OPERATIONID", OPERATION_UPDATE);
	    	     if (!isPKvalueAlreadyExists(moduleid, pkColumValue, moduleName)) {
	    	          dObj.addRow(prow);
	    	          blockDuplicatePk.add(Long.valueOf(pkColumValue));
	    	      }
	    	    }
	         }
	    	 zrHandler.addDataObject(dObj);
	    	  }
	    	catch( Exception e ){
	           ZRLogger.log(Level.INFO , "Exception in updating modified records." ,e );
	           // Non-SQL errors are logged and dropped; SQLExceptions are rethrown after the JDBC
	           // resources are closed in finally.
	           if(e instanceof SQLException){
						 throw e;
	           }
	        }
	    	finally{
	    		DBUtilities.closeQuietly(rs);
	    		DBUtilities.closeQuietly(stmt);
	    		DBUtilities.closeQuietly(conn);
	        }
	  }
 
	  
	  /**
	   * Records the deleted record details in the pending records tables.
	   * @param removedRow
	   * @param dob
	   * @throws Exception
	   */
	 public void recordDeletedRecords(Row removedRow , DataObject dob) throws Exception {
		 // Checks the removed row against every integrated module that has query builder details.
		 // The early return below ends the whole scan, not only the current module.
		 try{
			 String tableName = removedRow.getOriginalTableName();
		     HashMap modules = DataModeler.getIntegModules();  
		     Set s = modules.entrySet();
		     ModuleDetails moduleObj;
		     Iterator i = s.iterator();
		     while( i.hasNext() ) {
		        Map.Entry map = (Map.Entry) i.next();
		        String moduleName = (String) map.getKey();
		        if(aqb.getModuleDetails(moduleName) != null){
		        String baseTable = aqb.getModuleDetails(moduleName).baseTable;
		        moduleObj = aqb.getModuleDetails(moduleName);
		        Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
		        Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
		          String parentModule  = (String) mapPKColumn.get("parentModule");
		          // If the removed row belongs to the base table of this module's parent module,
		          // and that primary key is already a scope value of a pending static rename,
		          // nothing more is recorded for any module.
		          if(parentModule != null && aqb.getModuleDetails(parentModule)!= null){
		        	  String parentModuleBaseTable = aqb.getModuleDetails(parentModule).baseTable;
		        	  
		        	  TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(parentModuleBaseTable);
		        	  String pkColumnName = (String)basetTableObj.getPrimaryKey().getColumnList().get(0);
		        	  if (parentModuleBaseTable != null && removedRow.getOriginalTableName().equalsIgnoreCase(parentModuleBaseTable)) {
		        		  Long pkColumnValue = (Long)removedRow.get(pkColumnName);
		        		  long moduleid = (Long) modules.get(parentModule);
		        		  if (isPKvalueAlready_Exits_Static_Records(moduleid, pkColumnValue) == true) {
		        			  return ;
		        		  }
		        	  }
		 		}
		        
		        // Only deletes from the module's own base table are recorded here.
		        if(baseTable.equalsIgnoreCase(tableName)){
		        	 TableDefinition basetTableObj =  MetaDataUtil.getTableDefinitionByName(baseTable);
		        	 String pkColumnName = (String)basetTableObj.getPrimaryKey().getColumnList().get(0);
		        	 // A deleted multi-select row is queued as an update of its parent record, not
		        	 // as a delete.
		        	 if(tableDetails.get(moduleObj.baseTable).isMultiSelectTable){
		 		        DataObject daob = zrHandler.constructDataObject();
		 		        daob.addRow(removedRow);
		 		        updatePendingModifiedRecord(moduleName,moduleObj.baseTable, daob, false);
		 		     }else{
					 // Modules with uniqueColumns record two key values. The first two
					 // comma-separated aliases are mapped to column names through the base table's
					 // column details. For example, "a,b" reads the columns behind aliases a and
					 // b.
					 if(mapPKColumn.get("uniqueColumns") == null){
		        	 recordDeletedRecords(moduleName, (Long)removedRow.get(pkColumnName), null );
					} else {
					    String[] pkColumns = mapPKColumn.get("uniqueColumns").toString().split(",");
						Map columns = tableDetails.get(moduleObj.baseTable).columns;
						recordDeletedRecords(moduleName, (Long)removedRow.get(((ColumnDetails)columns.get(pkColumns[0])).name), (Long)removedRow.get(((ColumnDetails)columns.get(pkColumns[1])).name));
					    }
		        }
		    }
	      }
	     }
		}catch(Exception e ){
			try{
			  String errorMessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.datarecorder.error");
			  if(!SyncOperations.getInstance().getUploadStatus().equalsIgnoreCase("Failed")){
					String errorTrace = e.getMessage();
					ZRLogger.log(Level.INFO , " Debug ::::: ex.getMessage {0}", errorTrace);
					// Unlike addToNotificationRecord, a null exception message is accepted here
					// and treated like a plain SQL failure.
					if(e instanceof SQLException && (errorTrace == null || (!errorTrace.contains(ROLLBACK_ISSUE) && !errorTrace.contains(CONNECTION_CLOSED)))){
							SyncOperations.getInstance().stopUploadActivities(Boolean.TRUE,errorMessage,errorMessage);
					}else{
						ZRLogger.log(Level.INFO , "Exception in recording Trasaction STATUS_MARKED_ROLLBACK.");
					}
				}
			}catch(Exception e1){
				ZRLogger.log(Level.INFO , "Exception in stopping schedules and sending error notificaiton to admin user", e1);
			}
			
	    	ZRLogger.log(Level.INFO , "Exception in recording deleted reocords." ,e );
	    }
	  
	}
	 
	 /**
	  * Resets the object of the config list.
	  * 
	  * @param isConfigChanges
	  * @param tableName
	  * @param entityName
	  * @param isAdd
	  * @throws Exception
	  */
	 public void resetObjectOfConfigList(boolean isConfigChanges, String tableName, String entityName, boolean isAdd) throws Exception{
		 // Edits the cached per-helpdesk lists in place. With isConfigChanges the table is added
		 // to or removed from the configuration table list, and repeating an add appends the name
		 // again.
		 if(isConfigChanges){
		   if(isAdd){
		     getConfigurationTables().add(tableName);
		   }else{
		     getConfigurationTables().remove(tableName);
		   }
		 }
		 Map configMap = (Map) getCustomConfigurationTables().get("configTable");
		  // On add, the entity is first removed from every table's list and then appended to this
		  // table's list. After that it belongs to exactly one config table.
		  if(isAdd){
		     Iterator itr = configMap.keySet().iterator();
		     while(itr.hasNext()){
		    	 String tabName = (String) itr.next();
		    	 List entities = (List) configMap.get(tabName);
		    	 if(entities != null && entities.contains(entityName)){
		    		 entities.remove(entityName);
		    	 }
		     }
		     List entityNames = (List) configMap.get(tableName);
		       if(entityNames == null){
		        	entityNames = new ArrayList();
		    	 }
		    	 entityNames.add(entityName);
		    	 configMap.put(tableName, entityNames);
		  }else{
			  // On remove, a table whose entity list becomes empty is dropped from the map.
			  List entityNames = (List) configMap.get(tableName);
			  if(entityNames != null){
		        	entityNames.remove(entityName);
		        	if(entityNames.size() ==0){
		        		configMap.remove(tableName);
		        	}
		  }
	   }
     }

	  
	 /**
	  * Records a delete for the given primary key value (and the second one, if any).
	  * 
	  * @param moduleName
	  * @param pkColumnValue
	  * @param pkColumnValue2
	  * @throws Exception
	  */
   public void recordDeletedRecords(String moduleName , Long pkColumnValue, Long pkColumnValue2 ) throws Exception{
	   
	   // The module-enabled check runs before the null-name check below; unknown modules return
	   // silently.
	   if(DataModeler.isModuleEnabled(moduleName)){
	   try{
	     ZRMEFrameWorkHandler handler =  this.zrHandler;
	     HashMap modules = DataModeler.getIntegModules();
	     if(moduleName == null || modules.get(moduleName) == null ){
	     return;
	     }
	     long moduleid = (Long) modules.get(moduleName);
	     DataObject dObj = handler.constructDataObject();
	     Row row = null;
         if(aqb.isUniquePKModule(moduleName)){
        	  row = new Row("PendingUniquePKModuleRecords");
         }else{
        	  row = new Row("PendingUploadRecords");
         }
         row.set("MODULEID", moduleid);
         row.set("PKCOLUMNVALUE", pkColumnValue);
         row.set("OPERATIONID", OPERATION_DELETE);
         row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));    // No I18N
         // PKCOLUMNVALUE2 is set only for modules keyed by two unique columns.
         if (pkColumnValue2 != null){
          row.set("PKCOLUMNVALUE2", pkColumnValue2);
         }
         dObj.addRow(row);
         // Deletes are stored without any duplicate check, and failures are logged, not thrown.
         handler.addDataObject(dObj);
	   }catch(Exception exp){
	     ZRLogger.log(Level.INFO , "Exception in recording deleted records ::: " ,exp );
	   }
	  }
    }
	 
   
   /**
    * Records deletes for the given primary key values, loading the helpdesk of each value when none is set.
    *    
    * @param pkColumnValue
    * @param moduleName
    * @throws Exception
    */
   public void recordingDeletedEntity(Long[] pkColumnValue , String moduleName) throws Exception {
		// With no helpdesk on the thread, each id's own helpdesk is loaded before recording. The
		// original value, even null, is restored after the loop.
		Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
		boolean isLoadHelpDeskDetails = false;
		if(currentHelpDeskID == null){
			isLoadHelpDeskDetails = true;
		}
		for(int i = 0 ; i< pkColumnValue.length ; i++){
			   Long woID = pkColumnValue[i];
		       if(isLoadHelpDeskDetails){
		            zrHandler.loadMDHDetails(MDHSettings.getInstance().getHelpdeskId(woID));
		           
		       }
		       if(DataModeler.isModuleEnabled(moduleName)){
			       // Deletes are recorded only while an upload is running or regular sync is
			       // enabled; otherwise the ids are passed over.
			       if ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled() ) { 
					try {
						HashMap modules = DataModeler.getIntegModules();
						long moduleid = (Long) modules.get(moduleName);
						
						DataObject deleteIndexDO = DataAccessUtil.getInstance().constructDataObject(); 
						Row row = null;
				        if(aqb.isUniquePKModule(moduleName)){
				        	  row = new Row("PendingUniquePKModuleRecords");
				         }else{
				        	  row = new Row("PendingUploadRecords");
				         }
					    row.set("MODULEID", moduleid);           // No I18N
					    row.set("PKCOLUMNVALUE", woID);          // No I18N
					    row.set("OPERATIONID", OPERATION_DELETE); // No I18N
					    row.set("OPERATIONTIME", new Long(System.currentTimeMillis()));     // No I18N
					    deleteIndexDO.addRow(row);
					    zrHandler.addDataObject(deleteIndexDO);
					} catch (Exception ex) {
						ZRLogger.log(Level.INFO  , "Unable to add delete operation id {0}", ex );
					}
		       }
			}
			
		}
        zrHandler.loadMDHDetails(currentHelpDeskID);
	}
   
   
   
   /**
    * Record modified entity details
    * @param modifiedWO
    * @param moduleName
    * @throws Exception
    */
   
   public void recordModifiedEntity(DataObject modifiedWO ,String moduleName,String tableName,String columnName ) throws Exception{
 	    // Every row of tableName contributes the Long in columnName as an updated id. Ids already
 	    // pending are skipped, and the whole batch is added at once.
 	    if(DataModeler.isModuleEnabled(moduleName)){
	        if ("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled() ) {
	           HashMap modules = DataModeler.getIntegModules();
	           long moduleid = (Long) modules.get(moduleName);
	           Row modifiedRow = null;
	           DataObject modifiedObj =  null;
	           modifiedObj = DataAccessUtil.getInstance().constructDataObject();
	           Iterator it = modifiedWO.getRows(tableName);
	           while (it.hasNext()) {
	               modifiedRow = (Row) it.next();
	               long WorkorderId = (Long) modifiedRow.get(columnName);
	               Row row = null;
	               if(aqb.isUniquePKModule(moduleName)){
	            	    row = new Row("PendingUniquePKModuleRecords");     // No I18N
	               }else{
	            	    row = new Row("PendingUploadRecords");             // No I18N
	               }
				   row.set("MODULEID", moduleid);             // No I18N
				   row.set("PKCOLUMNVALUE", WorkorderId);     // No I18N
				   row.set("OPERATIONID", OPERATION_UPDATE);  // No I18N
				   row.set("OPERATIONTIME", new Long(System.currentTimeMillis())); // No I18N
				   if (!isPKvalueAlreadyExists(moduleid, WorkorderId, moduleName)) {
				       modifiedObj.addRow(row);
				   }
	           }
		       zrHandler.addDataObject(modifiedObj);
	        }
	   }
   }
   
   
   
	/**
	 * For getting the alias to related alias mapping of the config record columns.
	 * @return
	 * @throws Exception
	 */
	
	
	HashMap getRelationshipHierarchy() throws Exception {
		// Parses each "column" element as alias to relateTo once per helpdesk id; both attributes
		// must be present. Callers follow the map up to two steps to find scope columns.
		HashMap configColumnDetails = COLUMN_DETAILS.get(zrHandler.getCurrentHelpdeskID());
		if (configColumnDetails == null) {
		
			configColumnDetails = new HashMap();
			Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML));	
			NodeList column = docTable.getElementsByTagName("column");
			for(int i =0; i < column.getLength(); i++){
				String alias = column.item(i).getAttributes().getNamedItem("alias").getNodeValue();
				String relateTo = column.item(i).getAttributes().getNamedItem("relateTo").getNodeValue();
					configColumnDetails.put(alias, relateTo);
			}
			COLUMN_DETAILS.put(zrHandler.getCurrentHelpdeskID(), configColumnDetails);
		}
		return configColumnDetails;
	}
    
	HashMap getDependentTables() throws Exception{
		// Only configTable elements carrying depend_on contribute; the map goes from entityName to
		// the entity it depends on.
		HashMap mapping = dependentEntities.get(zrHandler.getCurrentHelpdeskID());
		if(mapping == null){
			mapping = new HashMap();
			ZRLogger.log(Level.INFO , "getting relationship hierarchy mappings for api based" );
			Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, File.separator+"recorder"+File.separator+"conf"+File.separator+"APIBasedModulesRecordTable.xml"));	
			NodeList column = docTable.getElementsByTagName("configTable");
			for(int i =0; i < column.getLength(); i++){
				if( column.item(i).getAttributes().getNamedItem("depend_on") != null) {
						mapping.put(column.item(i).getAttributes().getNamedItem("entityName").getNodeValue(),column.item(i).getAttributes().getNamedItem("depend_on").getNodeValue());
				}
		  }
			dependentEntities.put(zrHandler.getCurrentHelpdeskID(), mapping);
		}
		return mapping;
	}
	
	
	
    
	
	
	/**
	 * For getting the all master table values.
	 * @return
	 * @throws Exception
	 */
	
	List getConfigurationTables() throws Exception {
		// Collects the name attribute of every "table" element; later changes come only through
		// resetObjectOfConfigList.
		List configTableList = CONFIG_LIST.get(zrHandler.getCurrentHelpdeskID());
		if (configTableList == null) {
		    configTableList = new ArrayList();
			Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.CONFIG_RECORDS_TABLES_XML));	
			NodeList column = docTable.getElementsByTagName("table");
			for(int i =0; i < column.getLength(); i++){
				String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
				configTableList.add(name);
			}
			CONFIG_LIST.put(zrHandler.getCurrentHelpdeskID(), configTableList);
		}
		return configTableList;
	}
	
	
	
	
	private HashMap getCustomConfigurationTables()throws Exception{
		// Groups entity names by table. For example, configTable elements (T, a) and (T, b) give
		// {"T": ["a", "b"]}.
		HashMap configCustomTable = customTable.get(zrHandler.getCurrentHelpdeskID());
		if(configCustomTable == null){
			configCustomTable  = new HashMap();
			ZRLogger.log(Level.INFO ,"inside loading configuration table list");
			Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, File.separator+"recorder"+File.separator+"conf"+File.separator+"APIBasedModulesRecordTable.xml"));	
			
			Map configTableMap = new HashMap();
			NodeList column = docTable.getElementsByTagName("configTable");
			for(int i =0; i < column.getLength(); i++){
				String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
				String entityName = column.item(i).getAttributes().getNamedItem("entityName").getNodeValue();
			    List entityNames = (List) configTableMap.get(name);
			    if(entityNames == null){
			    	entityNames = new ArrayList();
			    }
			    entityNames.add(entityName);
			    configTableMap.put(name, entityNames);
				
			}
			NodeList recordColumn = docTable.getElementsByTagName("recordTable");
			List recordTableList = new ArrayList();
			for(int i =0; i < recordColumn.getLength(); i++){
				String name = recordColumn.item(i).getAttributes().getNamedItem("name").getNodeValue();
				recordTableList.add(name);
			}
			configCustomTable.put("configTable", configTableMap);
			configCustomTable.put("recordTable", recordTableList);
			customTable.put(zrHandler.getCurrentHelpdeskID(), configCustomTable);
		}
		return configCustomTable;
	}
	
	
	
	public HashMap getAddedAndModifiedRecords(long moduleid, String moduleName)throws Exception{
		// Builds, but does not run, the query for pending added or updated ids of one module. One
		// cut-off time is captured and returned with it, so the caller applies that same time when
		// clearing rows later.
		HashMap moduleValues = new HashMap();
		
		Long clearListTime = System.currentTimeMillis();
		String tableName =  null;
		
		if(aqb.isUniquePKModule(moduleName)){
			tableName =  "PendingUniquePKModuleRecords";
		}else{
			tableName =  "PendingUploadRecords";
		}
		
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "PKCOLUMNVALUE"));
	    // Each and() wraps all earlier terms, so the criteria read ((ADD or UPDATE) and module)
	    // and the OPERATIONTIME comparison.
	    Criteria criteria = new Criteria(Column.getColumn(tableName,"OPERATIONID"),ZRMEHandlerConstant.OPERATION_ADD,0);
	    criteria = criteria.or(new Criteria(Column.getColumn(tableName,"OPERATIONID"),ZRMEHandlerConstant.OPERATION_UPDATE,0));
	    criteria = criteria.and(new Criteria(Column.getColumn(tableName,"MODULEID"),moduleid,0));
	    criteria = criteria.and(new Criteria(Column.getColumn(tableName,"OPERATIONTIME"),clearListTime, 7));
		sq.setCriteria(criteria);
	    moduleValues.put("REGULARSYNCQUERY", sq);
	    moduleValues.put("ClearListTime", clearListTime);
	    return moduleValues;
	      	
	}
	
	
    /**
     * Builds the query selecting the base records affected by the pending static id records of the module.
     * @param moduleID
     * @param isAPI
     * @param operationTime
     * @return
     * @throws Exception
     */
  
	
	public SelectQuery subQueryPendingStaticIDRecords(Long moduleID, boolean isAPI, Long operationTime) throws Exception {
	    // Collects the module's pending static id rows up to operationTime. It builds a query for
	    // the base records that use any of those ids, and returns null when no row qualifies.
	    SelectQuery sq = new SelectQueryImpl(new Table("PendingStaticIDRecords"));
	    sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords", "ID"));
	    sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords", "COLUMNNAME"));
	    sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords", "TABLENAME"));
	    sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords", "PKCOLUMNVALUE"));
	    sq.addSelectColumn(Column.getColumn("PendingStaticIDRecords", "COLUMNALIAS"));
	    Criteria c = new Criteria(Column.getColumn("PendingStaticIDRecords", "MODULEID"), moduleID, 0);
	    c = c.and(new Criteria(Column.getColumn("PendingStaticIDRecords", "OPERATIONTIME"), operationTime, 7));
	    sq.setCriteria(c);
	    DataObject daob = zrHandler.getDataObject(sq);
	    Iterator<Row> rowItr = daob.getRows("PendingStaticIDRecords");
	    int itrCount =0;
	    SelectQuery subQuery = null;
	    // When the integrated module map has no entry for the id, the table modeler supplies the
	    // module name.
	    String moduleName =  (String) DataModeler.getIntegModules().get(moduleID);
	    if (moduleName == null) {
	    moduleName =  tableModeler.getModuleName(moduleID);
	    }
	    List<Object[]> columnDetailsList = new ArrayList();
	    HashMap<String,Criteria> criteriaMap = new HashMap();
	    QueryGenerator q = null;
	    while (rowItr.hasNext()) {
	    	Row row = rowItr.next();
	    	String tableName = (String) row.getString("TABLENAME");
	    	String columnName = (String) row.getString("COLUMNNAME");
	    	Long pkColumnValue = (Long) row.getLong("PKCOLUMNVALUE");
	    	String columnAlias = row.getString("COLUMNALIAS");
	    	// For API modules, rows whose table or column no longer exists in the metadata are
	    	// skipped before they are counted.
	    	if (isAPI) {
	    	TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
	    	if (tableDefinition == null || tableDefinition.getColumnDefinitionByName(columnName) == null) {
	    	continue;
	      }
	    }
	    Object[] columnDetails = {tableName,columnName,pkColumnValue};
	    // Identical table, column and id triples are ignored after the first. itrCount still
	    // counts them, so the first accepted row is the one that initializes the query.
	    boolean columnTableValueCheck = columnDetailsList.stream().anyMatch(columnDel -> Arrays.equals(columnDel, columnDetails));
	    if (!columnTableValueCheck) {
	    columnDetailsList.add(columnDetails);
	    // For adding Base Table
	    if (itrCount == 0) {
	      // API modules start from the base table, selecting its primary key and limited by the
	      // configured created-time column and FromDate. Other modules start from a generated
	      // module query with the primary key alias and the first column alias.
	      if(isAPI){
	    	   String baseTable = (String) apiManager.getParamValueForApiBased(moduleName,"baseTable");
	    	   subQuery = new SelectQueryImpl(new Table(baseTable));
	    	   String apiName = apiManager.getApiName(moduleName);
	    	   TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
	    	   String basePkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
	    	   subQuery.addSelectColumn(new Column(baseTable, basePkColumnName));
	    	   Criteria commonCriteria = new Criteria(new Column(baseTable, zrHandler.getColumnNameByEntity(apiName, (String) apiManager.getParamValueForApiBased(moduleName,"criteriaCreatedTime"))), Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate")), 4);
	    	   subQuery.setCriteria(commonCriteria);
	      }else{
	      ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
	      Map mapPKColumn = moduleObj.tableDetails.get(moduleObj.baseTable).otherDetails;
	      q = new QueryGenerator(moduleName);
	      String pkColumn = (String) mapPKColumn.get("pkColumn");
	      String[] ary = {pkColumn,columnAlias};
		  q.addFields(ary);
		  }
	    }
	    if(isAPI){
	    	String baseTable = (String) apiManager.getParamValueForApiBased(moduleName,"baseTable");
	    	int size = subQuery.getTableList().size();
	    	boolean checkTable = false;
	    	for (int i =0; i < size; i++) {
	    	if (tableName.equals(((Table) subQuery.getTableList().get(i)).getTableAlias())) {
	    	checkTable = true;
	       }
	     }
	    	
	    	// Each further table is joined to the API base table once, using the foreign key the
	    	// constructor finds between them.
	    	if(!baseTable.equals(tableName) && !checkTable){//adding Table and Join.
	    	QueryConstructor.addJoin(subQuery, tableName, QueryConstructor.getSuitableFK(baseTable,tableName), true);
	        }
	    }else{
	    	// For generated queries every later row appends its column alias, so the generator
	    	// joins the needed lookup tables.
	    	if(itrCount != 0){//Adding Columns
	    	String[] newValueArray = new String[q.getFields().length +1];
	        System.arraycopy(q.getFields(), 0, newValueArray, 0, q.getFields().length);
	        newValueArray[newValueArray.length-1] = columnAlias;
	        q.addFields(newValueArray);
	    	}
	      	
	     }
	    // Ids for the same table.column are merged into one criterion. For example, ids 5, 7 and 9
	    // give 5 under comparator 0, then [5,7] and [5,7,9] under comparator 8.
	    if (!criteriaMap.containsKey(tableName+"."+columnName)) {
	      criteriaMap.put(tableName+"."+columnName, new Criteria(new Column(tableName, columnName), pkColumnValue, 0));
	    }else {
	    	 Object[] newValueArray = null;
	        Criteria criteria = criteriaMap.get(tableName+"."+columnName);
	        Object value = criteria.getValue();
			if (value.getClass().isArray()) {
			Object[] arrayObj = (Object[]) value;
			newValueArray = new Object[arrayObj.length+1];
			System.arraycopy(arrayObj, 0, newValueArray, 0, arrayObj.length);
			newValueArray[newValueArray.length-1] = pkColumnValue;
			} else {
             newValueArray = new Object[]{value,pkColumnValue};
			}
			criteriaMap.put(tableName+"."+columnName, new Criteria(new Column(tableName, columnName), newValueArray, 8));   
        }
	    
	    
	    }
	    itrCount++;
	   }
	    Iterator<Criteria> criteriaItr = criteriaMap.values().iterator();
	    Criteria cri = null;
	    // All column criteria are OR-ed, so a base record is selected if it uses any of the
	    // changed ids.
	    while (criteriaItr.hasNext()) {
	     if (cri != null) {
	     cri = cri.or(criteriaItr.next());
	    }else {
	  	cri = criteriaItr.next();
	   	}
	  }
	   
	    
	    
	    if (cri != null) {
	    	if (!isAPI) {
	    		subQuery = q.getSelectQuery();
	    		subQuery.setCriteria(cri);
	    	} else {
	    	// The API query keeps its created-time criterion and adds the OR group with and().
	    	subQuery.setCriteria(subQuery.getCriteria().and(cri));
	     }
	    }
	    
	    //Retain PK Column Value only
	    if (!isAPI && subQuery != null) {
	    	// The extra aliases only force the joins; all select columns except the primary key
	    	// alias are removed afterwards.
	    	List<Column> selectCols = subQuery.getSelectColumns();
	    	ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
	        Map mapPKColumn = moduleObj.tableDetails.get(moduleObj.baseTable).otherDetails;
	    	for (Column col: selectCols) {
	    	 if (!col.getColumnAlias().equals((String) mapPKColumn.get("pkColumn"))) {
	    	  subQuery.removeSelectColumn(col);
	    	 }
	    	}
	    }
	   
	    
	    return subQuery;	    
      }
	
	private HashMap getAlterTables()throws Exception{
		// Each alterTable element maps a table to the join table and the column whose value
		// replaces the recorded id in apiConfigRecord.
		HashMap configAlterTable = alterTables.get(zrHandler.getCurrentHelpdeskID());
		if(configAlterTable == null){
			configAlterTable  = new HashMap();
			ZRLogger.log(Level.INFO , "inside loading configuration table list");
			Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, File.separator+"recorder"+File.separator+"conf"+File.separator+"APIBasedModulesRecordTable.xml"));	
			NodeList column = docTable.getElementsByTagName("alterTable");
			for(int i =0; i < column.getLength(); i++){
				String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
				HashMap details = new HashMap();
				details.put("joinTable", column.item(i).getAttributes().getNamedItem("joinTable").getNodeValue());
				details.put("pkColumnName", column.item(i).getAttributes().getNamedItem("pkColumnName").getNodeValue());
				configAlterTable.put(name, details);
		     }
			alterTables.put(zrHandler.getCurrentHelpdeskID(), configAlterTable);
		   }
		return configAlterTable;
      }
	
	
	/**
	 * Replays pending static renames to the remote side and then deletes the replayed rows. Rows
	 * of disabled modules are left in place for a later run.
	 */
	public void updateModifiedConfigRecords() throws Exception {
		String moduleName  = null;
    	HashMap modules = TableModeler.getInstance().getZRIntegModulesKeyWithModuleID();
		SelectQuery sq = new SelectQueryImpl(new Table("PendingStaticDataRecords"));
		sq.addSelectColumn(new Column("PendingStaticDataRecords", "*"));
        // Sorting by OPERATIONTIME replays successive renames of one value in the order they were
        // recorded.
        SortColumn sortCln = new SortColumn(Column.getColumn("PendingStaticDataRecords", "OPERATIONTIME"), true);
        sq.addSortColumn(sortCln);
		DataObject daob = zrHandler.getDataObject(sq);
		Iterator md = daob.getRows("PendingStaticDataRecords");
		List deletedList = new ArrayList();
		try {
			while (md.hasNext()) {
				Row row = (Row) md.next();
				long moduleid = (Long) row.get("IMPACTMODULEID");
				String oldValue = (String) row.get("PRE_VALUE");
				// Stored booleans are mapped to Yes and No before matching, for both the old and
				// the new value.
				if ( "false".equalsIgnoreCase(oldValue)) {
				oldValue = "No";
				} else if ("true".equalsIgnoreCase(oldValue)) {
				oldValue = "Yes";
				}			
				String newValue = (String) row.get("NEW_VALUE");
				if ("false".equalsIgnoreCase(newValue)) {
				newValue = "No";
				} else if ("true".equalsIgnoreCase(newValue)) {
				newValue = "Yes";
				}
				String columName = (String) row.get("ALIAS_NAME");
				moduleName = (String)modules.get(moduleid);
				if(DataModeler.isModuleEnabled(moduleName)){
				    HashMap columnValues = new HashMap();
				    columnValues.put(columName,newValue);
				    // The criteria string quotes column names and escapes values. For example,
				    // alias Status renamed from Open, scoped by Site = Bob's, gives
				    // "Status"='Open' and "Site"='Bob''s'.
				    String criteria = "\""+columName+"\"='"+escapeCriteriaValue(oldValue)+"'";
				    if (row.get("REFERTOALIAS1") != null) {
					String lookupColumn = (String) row.get("REFERTOALIAS1");
					String lookupValue = (String) row.get("REFERTOVALUE1");
					criteria = criteria + " and "+ "\""+lookupColumn+"\""+"="+"'"+escapeCriteriaValue(lookupValue)+"'";
			              }
					if (row.get("REFERTOALIAS2") != null) {
					String lookupColumn2 = (String) row.get("REFERTOALIAS2");
					String lookupValue2 = (String) row.get("REFERTOVALUE2");
					criteria = criteria + " and "+"\""+lookupColumn2+"\""+"="+"'"+escapeCriteriaValue(lookupValue2)+"'";
                          }
				// An empty new value is not sent, but the row is still listed for deletion.
				if(!"".equals(newValue)) {
				  DataSyncer.updateData(moduleName , columnValues, criteria);
				}
			 deletedList.add(row.get("ID"));
			}
		} 
	  }catch (ServerException se){
	   // Server errors and unknown hosts are turned into IntegrationException codes 6006 and 6002;
	   // every other failure becomes a generic Exception.
	   IntegrationException it = new IntegrationException(6006);
	   ZRLogger.log(Level.INFO , "Invalid zoho reports credentials are configured, please check the Zoho User email , Auth Token key and proxy details",se);
	   throw it;
	  }catch (UnknownHostException uhe) {
	   IntegrationException it = new IntegrationException(6002);
	   ZRLogger.log(Level.INFO , "No network connection found. An Internet connection is required for this application to work",uhe);
	   throw it;
	  }catch (Exception e) {
	  ZRLogger.log(Level.INFO ,"Error in updating modified admin records at Zoho Analytics",e);
	  throw new Exception("Error in updating modified admin records at Zoho Analytics");
	}finally{
		// The finally block deletes the rows already processed even when a later row failed, so
		// they are not replayed.
		if(deletedList.size() != 0){
	     uploadConfigRecords(deletedList);   
		}
	}
  }
	
	// Doubles single quotes so that a value can be placed inside a quoted criteria literal
	private static String escapeCriteriaValue(String value) {
		// A null value becomes the text "null"; for example, O'Brien becomes O''Brien.
		return String.valueOf(value).replace("'", "''");
	}
	
	
	public void  removeDeleteColEntriesInPSR(String tableName,String columnName,String moduleName) throws Exception {
     // Drops the pending static id rows for one table and column of a module; unlike the rename
     // update below, no helpdesk id is added to the criteria.
     Criteria deleteCri = new Criteria(new Column("PendingStaticIDRecords","TABLENAME"),tableName,0);
     deleteCri = deleteCri.and(new Criteria(new Column("PendingStaticIDRecords","COLUMNNAME"),columnName,0));
     deleteCri = deleteCri.and(new Criteria(new Column("PendingStaticIDRecords","MODULEID"),DataModeler.getIntegModules().get(moduleName),0));
     zrHandler.deleteData(deleteCri);
     }
	
	public void  updateRenameColEntriesInPSR(String tableName,String columnName,String columnAlias,String moduleName) throws Exception {
	     // Rewrites COLUMNALIAS on the matching pending rows, limited to the current helpdesk, so
	     // subQueryPendingStaticIDRecords uses the new alias.
	     Criteria updateCri = new Criteria(new Column("PendingStaticIDRecords","TABLENAME"),tableName,0);
	     updateCri = updateCri.and(new Criteria(new Column("PendingStaticIDRecords","COLUMNNAME"),columnName,0));
	     updateCri = updateCri.and(new Criteria(new Column("PendingStaticIDRecords","HELPDESKID"),zrHandler.getCurrentHelpdeskID(),0));
	     updateCri = updateCri.and(new Criteria(new Column("PendingStaticIDRecords","MODULEID"),DataModeler.getIntegModules().get(moduleName),0));
	     UpdateQuery updateQuery = new UpdateQueryImpl("PendingStaticIDRecords");
	     updateQuery.setUpdateColumn("COLUMNALIAS", columnAlias);
	     updateQuery.setCriteria(updateCri);
	     zrHandler.executeUpdateQuery(updateQuery);
	     }	

	void uploadConfigRecords(List deletedList) throws Exception{
		    // Deletes the replayed PendingStaticDataRecords rows by ID, passing the whole list as
		    // an array under comparator 8.
		    Criteria criteria = new Criteria(Column.getColumn("PendingStaticDataRecords","ID"), deletedList.toArray(), 8);
			zrHandler.deleteData(criteria);
	}
	
	
	Map getPickListDetails() throws Exception {
		// Parses DynamicModuleList.xml once per helpdesk. addToNotificationRecord reads the mapped
		// column's value from the changed row and passes it to getColumnDetails.
		Map pickListTable = pickListMap.get(zrHandler.getCurrentHelpdeskID());
		if (pickListTable == null) {
		     pickListTable = new HashMap();
		     Document docTable = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(zrHandler.getRootDir()+ZRMEHandlerConstant.ZREPORTS, File.separator+"sdp"+File.separator+"DynamicModuleList.xml"));
		     NodeList column = docTable.getElementsByTagName("UDF_config_table");
		     for (int i =0; i<column.getLength(); i++){
		    	String name = column.item(i).getAttributes().getNamedItem("name").getNodeValue();
		    	String fieldName = column.item(i).getAttributes().getNamedItem("column_name").getNodeValue();
		    	pickListTable.put(name, fieldName);
		      }
		     this.pickListMap.put(zrHandler.getCurrentHelpdeskID(), pickListTable);
		  }
		return pickListTable;
	}
	
	/**
	 * Returns true only when every table of the DataObject is on the ignore list. An empty table
	 * list also gives true, while a null table name or any exception gives false.
	 */
	public Boolean checkTableToIgnoreZR(DataObject addedObj) {
		int invalidTableFlag = 0;
		try {
			List<String> tableList = addedObj.getTableNames();
			for(int t=0; t<tableList.size();t++){
				String tableName = tableList.get(t);
				if(tableName != null){
					if((inValidTables.contains(tableName.toLowerCase()))){
						invalidTableFlag++;
					}
				}
				
			}
			return (tableList.size() == invalidTableFlag);
		} catch (Exception e) {
			ZRLogger.log(Level.INFO , "Exception while checking ZRIgnoreTables ", e);
		}

		return false;
	}
	
	
	/**
	 * Records an update or delete of the involved data while an upload or the regular sync is active.
	 * A negative helpdesk id records the change for every helpdesk.
	 */
			
	public void recordModifiedZRData(DataObject dObj, Row involvedRow, Long operation) throws Exception {

		        // Nothing is recorded while a helpdesk is being created or deleted, or when the
		        // transaction status is not 0.
		        if ( !MDHSettings.getInstance().isHelpDeskCreationInProcess() && !MDHSettings.getInstance().isHelpDeskDeletionInProcess() ){  // Helpdesk creation/deletion
		                 Long helpDeskID = MDHThreadLocal.getHelpdesk();
		                 String originalPortalId = APIContext.getCurrentPortal();

		                 if ( zrHandler.getDBUserTransaction().getStatus() == 0 ) {     // active transaction
		                                // Without a helpdesk on the thread nothing is recorded;
		                                // the change is only logged, and only when some table is
		                                // not ignored.
		                                if ( ( helpDeskID == null)  && !checkTableToIgnoreZR( dObj ) ) {
		                                	ZRLogger.log(Level.FINE, "ZR While Recording for tables MDHTHREADLOCAL IS NULL {0}", dObj.toString());
		                                }
		                                else if ( helpDeskID != null ) {
		                                                                // A negative id records the change once for each
		                                                                // configured helpdesk. The thread's helpdesk and
		                                                                // portal are switched for each pass and validation
		                                                                // is skipped; the finally block restores all three.
		                                                                if ( helpDeskID < 0) {
		                                                   try { 
		                                                                                MDHThreadLocal.setUserSkipValidation(true);
		                                                                                Iterator<Long> helpDeskDetails = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator();
		                                                                                while ( helpDeskDetails.hasNext() ) {
		                                                                                                Long currentHelpDeskId = helpDeskDetails.next();
		                                                                                                MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		                                                                                                APIContext.storeCurrentPortal(currentHelpDeskId.toString());
		                                                                                                if (("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled() )){
		                                                                                                	if(ZRMEHandlerConstant.OPERATION_UPDATE == operation){
		                                                                                                		addToNotificationRecord(dObj);                                                                                                		
		                                                                                                	}else if(ZRMEHandlerConstant.OPERATION_DELETE == operation){
		                                                                                                		recordDeletedRecords(involvedRow, dObj);
		                  																	}
		                                                                                                	
		                                                                                                }
		                                                                                }
		                                                   } catch (Exception e) {
		                                                                   // The first failure ends the loop over helpdesks and
		                                                                   // is rethrown after the thread state is restored.
		                                                                   ZRLogger.log(Level.INFO, "Exception while recording ZR Module Data Change under ESM Directory ", e);
		                                                                   throw e;
		                                                   } finally {
		                                                                   MDHThreadLocal.setHelpdeskId(helpDeskID);
		                                                                   MDHThreadLocal.setUserSkipValidation(false);
		                                                                   APIContext.storeCurrentPortal(originalPortalId);
		                                                   }
		                                                                }
		                                                                else {
		                                                                	// For a single helpdesk the change is also skipped
		                                                                	// when IGNORE_ASSET_DATA is set on the thread; the
		                                                                	// all-helpdesk branch does not check it.
		                                                                	if (("Running".equalsIgnoreCase(SyncOperations.getInstance().getUploadStatus()) || SyncOperations.getInstance().isRegualarSyncEnabled() ) && ( MDHThreadLocal.getAdditionalInfo("IGNORE_ASSET_DATA") ==null )) {
		                                                                		if(ZRMEHandlerConstant.OPERATION_UPDATE == operation){
		                                                                			addToNotificationRecord(dObj);
		                                                                		}
		                                                                		else if(ZRMEHandlerConstant.OPERATION_DELETE == operation){
		                                                                			recordDeletedRecords(involvedRow, dObj);
		                                                                		}
                                                                		}
		                                                                }
		                                }
		                        }
		        }
	}

}
