/*
 * Manages additional fields for a configured entity module. Adding one creates a database column
 * on the module's table and its related tables, records it in ColumnAliases with pick-list options
 * in UDF_PickListValues, and adds it to list views. Updating rewrites the ColumnAliases row and
 * reconciles the options; deleting removes the alias, options, columns, list-view columns and
 * report columns. Per-module settings (roles, allowed types, tables, list views) are read from
 * conf/additionalFields.json, validated and cached in the shared static udfEntityMap. Each
 * operation first runs an init step that may clear isInitSuccessful and set the message on
 * udfFieldObj, and a response builder later turns that message into JSON.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries one request's field and table details in udfFieldObj and udfTableObj.
 * Because of that, the synchronized addUDF and deleteUDF lock only this instance, not other
 * handlers working on the same table.
 */
public class AdditionalFieldHandler implements AdditionalFields
{
	private static Logger logger = Logger.getLogger(AdditionalFieldHandler.class.getName());

	private static MessageUtil messageUtil = MessageUtil.getInstance();
	
	/**
	 * getAdditionalFieldsJSON builds field_key as UDF plus the ColumnAliases id, so id 301 gives
	 * udf_301.
	 */
	public static final String UDF = "udf_";
	public static final String UDF_SLINE = "udf_sline_";
	public static final String UDF_MLINE = "udf_mline_";
    public static final String UDF_PICK = "udf_pick_";
    public static final String UDF_MULTISELECT = "udf_multiselect_";
    public static final String UDF_LONG = "udf_long_";
    public static final String UDF_DATE = "udf_date_";
    public static final String UDF_DECIMAL = "udf_decimal_";
	/*
	 * Map to store the server values with client values for field type
	 */
	private static HashMap<String, String> serverToClientFieldTypeMap=initServerToClientFieldType();
	/*
	 * Map to store the fieldtypes equivalent
	 */
	private static HashMap<String, String> initServerToClientFieldType() {
		// Keys are FIELD_TYPE values as stored in ColumnAliases and values are the names sent to
		// API clients, so "Pick List" is reported as "pick_list". getAdditionalFieldsJSON passes
		// any type missing from this map through unchanged.
		HashMap<String, String> fieldTypes = new HashMap<String, String>();
		
		fieldTypes.put("Single Line", "single_line");
		fieldTypes.put("Pick List", "pick_list");
		fieldTypes.put("Multi Line", "multi_line");
		fieldTypes.put("MultiSelect", "multi_select");
		fieldTypes.put("Date/Time", "date/time");
		fieldTypes.put("Numeric", "numeric");
		fieldTypes.put("Decimal", "decimal");
		fieldTypes.put("CheckBox", "check_box");
		fieldTypes.put("Radio", "radio");
		return fieldTypes;
	}
	
	/**
	 * Maps an API sort_field to a ColumnAliases column. viewAllUDF upper-cases the mapped value,
	 * so field_key sorts on COLUMNALIASESID and name sorts on ALIASNAME.
	 */
	protected static  HashMap<String, String> serverToClientParam = initserverToClientParam();
	private static HashMap<String, String> initserverToClientParam() {
		HashMap<String, String> fieldTypes = new HashMap<String, String>();
		
		fieldTypes.put("name", "aliasname");
		fieldTypes.put("field_key", "columnaliasesid");
		fieldTypes.put("field_type", "field_type");
		
		
		return fieldTypes;
	}
	
	
	/**
	 * The module's JSON must already be cached in udfEntityMap, because this constructor does not
	 * load it. Without it entity_json is null and the opt call throws NullPointerException. udfObj
	 * is attached only after the role check passes.
	 */
	public AdditionalFieldHandler(AdditionalFieldDetails udfObj,String entity_module)
	{
		setEntity_Name(entity_module);
		JSONObject entity_json=udfEntityMap.get(entity_module);
		boolean isAuthorisedAccess=isAuthorisedAccess(populateListFromJsonArray((JSONArray) entity_json.opt("roles")));
		if(isAuthorisedAccess)
		{
			setUDFFieldObj(udfObj);
		}
	}
	
	/**
	 * Leaves udfFieldObj, entity name and tables unset. A caller must call setUDFFieldObj and
	 * setEntity_Name before any operation, because the init steps read both.
	 */
	public AdditionalFieldHandler() {
		
	}
	
	/**
	 * Static cache shared by all instances, keyed by module name. populateUdfEntityMap fills it
	 * lazily and adds only module JSON that passed validateUdfJson.
	 */
	private static HashMap<String, JSONObject> udfEntityMap = new HashMap<>();

	
	public static HashMap<String, JSONObject> getUdfEntityMap() {
		return udfEntityMap;
	}

	
	/**
	 * On a cache miss this loads the module from the config file and recurses once. The recursion
	 * stops because the second call finds the key. If validation rejected the module it returns
	 * null, and the next call reads the file again.
	 */
	public static JSONObject getUdfEntityJson(String field_module) {
		if(udfEntityMap.containsKey(field_module)) {
			return udfEntityMap.get(field_module);
		}
		else {
			populateUdfEntityMap(field_module);
			if(getUdfEntityMap().containsKey(field_module)) {
				return getUdfEntityJson(field_module);
			}
		}
		return null;
	}

	
	/**
	 * delListViewEntry decides whether initDeleteUdf fills list view names from the entity JSON
	 * when udfTableObj has none. addListViewEntry is read only through isAddListViewEntries.
	 */
	private boolean addListViewEntry = true;
	private boolean delListViewEntry = true;
	
	
	public boolean isDeleteListViewEntries() {
		return delListViewEntry;
	}


	public void setDeleteListViewEntries(boolean deleteListViewEntries) {
		this.delListViewEntry = deleteListViewEntries;
	}


	public void setAddListViewEntries(boolean addListViewEntries) {
		this.addListViewEntry = addListViewEntries;
	}

	/**
	 * Each flag gates its own method: addReportColumn, deleteReportColumn or updateReportColumn.
	 * All three default to true, so a caller or subclass has to clear a flag to skip that report
	 * step.
	 */
	private boolean toAddReportColumn = true;
	private boolean toDeleteReportColumn = true;
	private boolean toUpdateReportColumn = true;
	
	
	public boolean isToAddReportColumn() {
		return toAddReportColumn;
	}


	public void setToAddReportColumn(boolean toAddReportColumn) {
		this.toAddReportColumn = toAddReportColumn;
	}


	public boolean isToDeleteReportColumn() {
		return toDeleteReportColumn;
	}


	public void setToDeleteReportColumn(boolean toDeleteReportColumn) {
		this.toDeleteReportColumn = toDeleteReportColumn;
	}


	public boolean isToUpdateReportColumn() {
		return toUpdateReportColumn;
	}


	public void setToUpdateReportColumn(boolean toUpdateReportColumn) {
		this.toUpdateReportColumn = toUpdateReportColumn;
	}


	/**
	 * Holds the audit text that add, update and delete pass to populateSystemErrorLog. The
	 * six-argument setSysLog appends, so reusing one instance for two operations joins their
	 * texts, while the StringBuffer setter used by delete replaces the text.
	 */
	private StringBuffer sysLog = new StringBuffer();
	
	
	public StringBuffer getSysLog() {
		return sysLog;
	}
	
	
	
	public void setSysLog(String fieldName,String fieldType,String defaultVal,String desc,String operation) 
	{
		// Passing null for isPii leaves the PII line out entirely.
		setSysLog(fieldName, fieldType, defaultVal, desc, null, operation);
	}
	public void setSysLog(String fieldName,String fieldType,String defaultVal,String desc, Boolean isPii, String operation)
	{
		// For a field named Cost of type Numeric with no description or default, the result is
		// "added.\nDetails : \n\nField name - Cost\nField type - Numeric". A description or
		// default value is appended only when it is non-empty.
		sysLog.append(""+operation+".\n");
		sysLog.append("Details : \n\n");
		sysLog.append("Field name - ").append(fieldName);
		sysLog.append("\nField type - ").append(fieldType);
		if(desc!=null && !desc.isEmpty()) {
			sysLog.append("\nDescription - ").append(desc);
		}
		if(defaultVal!=null && !defaultVal.isEmpty()) {
			sysLog.append("\nDefault Value - ").append(defaultVal);
		}
		// The PII line is written only for these five types. fieldType is dereferenced only when
		// isPii is non-null, and must then be non-null or equals throws.
		if(isPii != null && (fieldType.equals("Multi Line") || fieldType.equals("Single Line") || fieldType.equals("Pick List") || fieldType.equals("Date/Time") || fieldType.equals("Numeric"))) {
			sysLog.append("\nPII - "+(isPii? "Enabled" : "Disabled"));
		}
	}
	public void setSysLog(StringBuffer sysLog) {
		this.sysLog = sysLog;
	}

	/**
	 * Constant names must match exactly the status strings passed to setResponseObj ("Success",
	 * "Exception", "Error", "Warning"). Both response builders convert those strings with valueOf,
	 * which throws IllegalArgumentException on any other spelling or case.
	 */
	protected enum responseStatus {
		Success,
		Exception,
		Error,
		Warning;
	}
		
	/**
	 * initUpdateUdf stores here the getUDF(true) snapshot of the stored field, taken before any
	 * change is written.
	 */
	private JSONObject oldUdfDetails = new JSONObject(); 
	
	public JSONObject getOldUdfDetails() {
		return oldUdfDetails;
	}

	public void setOldUdfDetails(JSONObject oldUdfDetails) {
		this.oldUdfDetails = oldUdfDetails;
	}
	
	/**
	 * udfFieldObj carries the request input and also the response message. Add, update and delete
	 * each end by making sure a message is set, and the response builders read that message.
	 */
	protected AdditionalFieldDetails udfFieldObj=null;
	protected AdditionalFieldTableDetails udfTableObj=null;
	/**
	 * initAddUdf fills this from allowed_fields. checkIfFieldTypeIsAllowed reads it, so that check
	 * only works after initAddUdf has set it.
	 */
	private ArrayList allowedFieldTypes=null;
	/**
	 * checkIfMaxCountReached allows another field only while the table's current total is strictly
	 * below maxUDFCount.
	 */
	protected int maxUDFCount=0;
	protected int maxMultiSelectUDFCount=0;
	protected int maxMultiSelectOptions=0;
	/**
	 * Starts true. This class only ever clears it, in the init and authorisation steps, so after
	 * one failed check the instance refuses later operations unless a caller sets it back.
	 */
	private boolean isInitSuccessful=true;
	/**
	 * Module key into udfEntityMap and checkChangeableFieldTypes. It also prefixes the audit log
	 * text and the log category.
	 */
	protected String entity_Name="";
	protected int maxCheckBoxUDFCount=0;
	protected int maxCheckBoxOptions=0;
	protected int maxRadioUDFCount=0;
	protected int maxRadioOptions=0;
	
	public String getEntity_Name() {
		return entity_Name;
	}

	public void setEntity_Name(String entity_Name) {
		this.entity_Name = entity_Name;
	}

	
	
	public boolean getIsInitSuccessful()
	{
		return isInitSuccessful;
	}
	
	public void setInitSuccessful(boolean isInitSuccessful)
	{
		this.isInitSuccessful = isInitSuccessful;
	}
	
	
	public int getMaxUDFCount() {
		return maxUDFCount;
	}

	public void setMaxUDFCount(int maxUDFCount) {
		this.maxUDFCount = maxUDFCount;
	}
	
	public void setMaxMultiSelectUDF(int maxMultiSelectUDFCount)
	{
		this.maxMultiSelectUDFCount = maxMultiSelectUDFCount;
	}
	
	public void setMaxOptionsForMultiSelectUDF(int maxOptions)
	{
		this.maxMultiSelectOptions = maxOptions;
	}
	
	public void setMaxCheckBoxUDF(int maxCheckBoxUDFCount)
	{
		this.maxCheckBoxUDFCount = maxCheckBoxUDFCount;
	}
	
	public void setMaxOptionsForCheckBoxUDF(int maxOptions)
	{
		this.maxCheckBoxOptions = maxOptions;
	}
	
	public void setMaxRadioUDF(int maxRadioUDFCount)
	{
		this.maxRadioUDFCount = maxRadioUDFCount;
	}
	
	public void setMaxOptionsForRadioUDF(int maxOptions)
	{
		this.maxRadioOptions = maxOptions;
	}

	public void setUDFTableObj(AdditionalFieldTableDetails uDFTableObj) {
		this.udfTableObj = uDFTableObj;
	}

	public void setUDFFieldObj(AdditionalFieldDetails uDFFieldObj) {
		this.udfFieldObj = uDFFieldObj;
	}
	
	public void setAllowedFieldTypes(ArrayList allowedFieldTypes) {
		this.allowedFieldTypes = allowedFieldTypes;
	}

	
	
	/**
	 * Adds the same column name, type and size to each related table in list order. An exception
	 * part way through leaves the earlier tables altered and propagates to addUDF, whose catch
	 * drops the column from all related tables.
	 */
	public void addRelatedTableEntries() throws Exception
	{
		ArrayList relatedTableNames= udfTableObj.getRelatedTableNames();
		for(int i=0; i<relatedTableNames.size();i++)
		{
			addColumnEntry((String) relatedTableNames.get(i), udfFieldObj.getColumnname(), udfFieldObj.getMickeyDataType(), udfFieldObj.getMaxSize());
		}
	}
	
	
	/**
	 * Registers the column in each configured list view, using the portal view name resolved for
	 * it. The column name is used both as the column and as its display identifier.
	 */
	protected void addListViewEntries(boolean isSortEnabled,boolean forCItype) throws Exception
	{
		// Only a data type of exactly "DATE" is flagged as date-time; any other value, including
		// null, gives false.
		boolean isDateTime = ("DATE".equals(udfFieldObj.getDatatype())) ? true : false;
		String columnName=udfFieldObj.getColumnname();
		ArrayList listViewNames = udfTableObj.getListViewNames();
		for(int i=0; i<listViewNames.size();i++)
		{
			com.adventnet.servicedesk.cmdb.util.CMDBUtil.getInstance().addColumnToViewConfig(MDHSettings.getInstance().getPortalViewName((String)listViewNames.get(i)), columnName,columnName,isSortEnabled,isDateTime,forCItype);
		}
	}
	//Function to add a new UDF
	@Override
	public synchronized boolean addUDF() {
		// Order matters here. Init must pass, then constructColumnName picks the next free name.
		// Only then, inside one user transaction, the table is altered, related tables are
		// altered, the ColumnAliases row and options are inserted, list-view columns are added and
		// the audit log is written before commit.
		boolean addStatus=false;
		try {
			initAddUdf();
			// Short-circuit: constructColumnName runs only after a successful init, because it
			// reads udfTableObj, and initAddUdf sets that only on its success path.
			if(getIsInitSuccessful() && constructColumnName()) {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				//Adding column entry to database
				addColumnEntry(udfTableObj.getTableNameForUDF(),udfFieldObj.getColumnname(),udfFieldObj.getMickeyDataType(),udfFieldObj.getMaxSize());
				//Adding column entry to other database tables
				addRelatedTableEntries();
				//Adding column entry to columnalias table
				addColumnAliasesEntry();
				//to add entry to list view table
				addListViewEntries(true,false);
				
				// The audit call passes type 2 and action 1 here, while updateUDF passes action 2
				// and deleteUDF action 3.
				setSysLog(udfFieldObj.getAliasname(), udfFieldObj.getFieldtype(), udfFieldObj.getDefaultValue(), udfFieldObj.getDescription(),udfFieldObj.getIsPII(),"added");
				populateSystemErrorLog(getEntity_Name(), getSysLog(), 2, 1);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				addStatus=true;
				
				List paramList = new ArrayList();
				paramList.add("sdp.admin.common.addiotnalfield");
				udfFieldObj.setResponseObj("api.added.success", "Success",paramList,null);
			}							
		}
		catch(Exception e)
		{
			// Rollback alone is not relied on for the schema change: the column is then dropped
			// explicitly from the main table and every related table. Any exception from that
			// cleanup is only logged, and the method still returns false.
			ServiceDeskUtil.rollback("Exception while adding additionalField : Rolling back transaction");
			logger.log(Level.WARNING, "Exception in adding UDF : {0}", e);
			e.printStackTrace();
			try
			{
				//deleting the orphan column
				CMDBUtil.getInstance().deleteColumn(udfTableObj.getTableNameForUDF(), udfFieldObj.getColumnname());
				//deleting the column from the related tables as well
				deleteRelatedTableEntries();
				logger.log(Level.INFO, "orphan columns like "+ udfFieldObj.getColumnname()+" deleted successfully");
			}
			catch(Exception e1)
			{
				logger.log(Level.WARNING, "Exception in deleting orphan Column UDF : {0}", e);
				e1.printStackTrace();
			}
			addStatus=false;
		}								
		// This is only a fallback. A specific message set earlier, for example by a failed init
		// check such as the count limit or a disallowed type, is kept, so the caller sees the
		// actual reason.
		if(udfFieldObj.getResponseObj().getMessageKey()==null || udfFieldObj.getResponseObj().getMessageKey().isEmpty()) {
			udfFieldObj.setResponseObj("sdp.admin.requesttemplate.new.udffield.added.failure.message","Error",null,null);
		}
		return addStatus;
	}

	/**
	 * Builds a column definition whose display name equals the column name and issues an ALTER
	 * TABLE through DataAccessUtil. maxSize and dataType are passed as given; the callers take
	 * them from udfFieldObj.
	 */
	public void addColumnEntry(String tableName,String columnName,String dataType,int maxSize) throws Exception
	{
                ColumnDefinition columnDef = new ColumnDefinition();
                columnDef.setColumnName(columnName);
                columnDef.setDataType(dataType);
                columnDef.setDisplayName(columnName);
                columnDef.setMaxLength(maxSize);
                AlterTableQueryImpl alterTable = new AlterTableQueryImpl(tableName);
                alterTable.addColumn(columnDef);
                DataAccessUtil.getInstance().alterTable(alterTable);
	}


	/**
	 * Init loads the stored field and records which parameters changed. The transaction then
	 * covers only the ColumnAliases row and, when the options changed, the pick-list rows. The
	 * audit log and success message are produced after commit, so a failure in them cannot roll
	 * the update back.
	 */
	@Override
	public boolean updateUDF(){
		
		try {
			initUpdateUdf();
			if(getIsInitSuccessful()) 
			{
				ResourcesUtil.getInstance().getUserTransaction().begin();
				//Update the columnalias entry
				updateColumnAliasesEntry();
				
				ResourcesUtil.getInstance().getUserTransaction().commit();
				// The default value appears in the audit text only when initUpdateUdf listed
				// default_value as changed; otherwise the empty string suppresses that line.
				if(udfFieldObj.getUpdatedParams().contains("default_value")) {
					setSysLog(udfFieldObj.getAliasname(), udfFieldObj.getFieldtype(), udfFieldObj.getDefaultValue(), udfFieldObj.getDescription(), udfFieldObj.getIsPII(), "updated");
				}else {
					setSysLog(udfFieldObj.getAliasname(), udfFieldObj.getFieldtype(),"" , udfFieldObj.getDescription(), udfFieldObj.getIsPII(), "updated");
				}
				populateSystemErrorLog(getEntity_Name(), getSysLog(), 2, 2);
				List paramList = new ArrayList();
				paramList.add("sdp.admin.common.addiotnalfield");
				udfFieldObj.setResponseObj("api.updated.success", "Success",paramList,null);
				return true;
			}
		} catch (Exception e) {
			// Any exception raised from begin onward lands here and is rolled back. The specific
			// message, if one was set, is then kept by the fallback check below.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, update Additional Field.");
			logger.log(Level.SEVERE," Exception while setting the Request Additional Fields Value."+e);
			e.printStackTrace();

		}		
		if(udfFieldObj.getResponseObj().getMessageKey()==null || udfFieldObj.getResponseObj().getMessageKey().isEmpty()) {
			udfFieldObj.setResponseObj("sdp.admin.requesttemplate.new.udffield.update.failure","Error",null,null);
		}
		return false;
		
	}
	
	/**
	 * Overwrites most ColumnAliases columns from udfFieldObj whether or not they appear in
	 * updatedParams. A null default value stores null, a length of 0 stores -1, and the flags are
	 * rewritten. COLUMNDESC is left untouched when the description is null.
	 */
	protected void updateColumnAliasesEntry() throws Exception
	{
		try
		{
			
			// The row is looked up by the id supplied with the request.
			Criteria columnAliasCriteria=new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(),QueryConstants.EQUAL);
			DataObject columnAliasDO=DataAccessUtil.getInstance().get("ColumnAliases", columnAliasCriteria);
			Row columnAliasRow=columnAliasDO.getRow("ColumnAliases");
			columnAliasRow.set("ALIASNAME",udfFieldObj.getAliasname());
			columnAliasRow.set("FIELD_TYPE",udfFieldObj.getFieldtype());
			if((udfFieldObj.getDescription()!=null)&&(udfFieldObj.getDescription().trim()!=""))
			{
				columnAliasRow.set("COLUMNDESC",udfFieldObj.getDescription().trim());							
			}
			else if(udfFieldObj.getDescription()!=null)
			{
				columnAliasRow.set("COLUMNDESC","");
			}
			if((udfFieldObj.getDefaultValue()!=null)&&(udfFieldObj.getDefaultValue().trim()!=""))
			{
				columnAliasRow.set("DEFAULT_VALUE",(udfFieldObj.getDefaultValue()).trim());
			}
			else
			{
				columnAliasRow.set("DEFAULT_VALUE",null);
			}
			// A length of 0 means no fixed length and is stored as -1, the value that
			// getAdditionalFieldsJSON and getUDFAPI treat as unset.
			if(udfFieldObj.getLength()!=0)
			{
				columnAliasRow.set("FIXED_LENGTH",new Integer(udfFieldObj.getLength()));
			}
			else
			{
				columnAliasRow.set("FIXED_LENGTH",new Integer(-1));
			}
			columnAliasRow.set("ONLY_NUMERIC",new Boolean(udfFieldObj.isOnly_numbers()));

			columnAliasRow.set("IS_COMMON",new Boolean(udfFieldObj.isIscommon()));
			columnAliasRow.set("IS_PII", new Boolean(udfFieldObj.getIsPII()));
			// Turning PII off also resets TO_DELETE to false; turning it on leaves TO_DELETE as
			// stored.
			if(!udfFieldObj.getIsPII()) {
				columnAliasRow.set("TO_DELETE", new Boolean(false));
			}
			columnAliasDO.updateRow(columnAliasRow);
			ResourcesUtil.getInstance().update(columnAliasDO);
			// Options are reconciled only when initUpdateUdf found that the submitted list differs
			// from the stored one as a set. Reordering the same values therefore does not reach
			// updatePickListValues.
			if((udfFieldObj.getPickListValues()!=null)&&(udfFieldObj.getUpdatedParams()!=null)&&(udfFieldObj.getUpdatedParams().contains("pickListData")))
			{
				updatePickListValues();
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception while updating Columnalias entry !");
			ex.printStackTrace();			
			// Rethrown so that updateUDF rolls the transaction back.
			throw ex;
		}
	}
	
	//Function to delete a UDF
	@Override
	public synchronized boolean deleteUDF()
	{		
		// No user transaction is begun here, so the steps that finished before a failure are not
		// undone by this method. The sequence runs in a fixed order: alias row and options, table
		// column, related columns, list-view columns, report columns.
		boolean deleteStatus=false;
		try
		{
			// initDeleteUdf replaces the request's details with the stored table and column via
			// getUDF(true), so the drop targets what is actually stored.
			initDeleteUdf();
			if(getIsInitSuccessful())
			{
				String tableNameForUDF=udfTableObj.getTableNameForUDF();	
				//Delete columnAliases Entry
				deleteColumnAliasesEntry();
				//delete the column from database
				CMDBUtil.getInstance().deleteColumn(tableNameForUDF, udfFieldObj.getColumnname());
				//delete column entries from related tables
				deleteRelatedTableEntries();					
				//delete entries from list view
				deleteListViewEntries();
				// Does nothing unless toDeleteReportColumn is set.
				deleteReportColumn();
				
				// Replaces sysLog instead of appending, so the audit text holds only the deletion
				// line.
				setSysLog(new StringBuffer(udfFieldObj.getAliasname()+" deleted."));
				populateSystemErrorLog(getEntity_Name(), getSysLog(), 2, 3);
				List paramList = new ArrayList();
				paramList.add("sdp.admin.leftpanel.customfields.home");
				udfFieldObj.setResponseObj("api.deleted.success", "Success",paramList,null);
				deleteStatus = true;
			}
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while deleting entries related to UDF");
			e.printStackTrace();
			deleteStatus=false;
		}
		if(udfFieldObj.getResponseObj().getMessageKey()==null || udfFieldObj.getResponseObj().getMessageKey().isEmpty()) 
		{
			udfFieldObj.setResponseObj("sdp.admin.requesttemplate.new.udffield.delete.failure","Error",null,null);
		}
		return deleteStatus;
	}

	/**
	 * Pages ColumnAliases rows using list_info. start_index defaults to 0 and row_count to 10, and
	 * a row_count above 100 falls back to 10 rather than being capped. end_index is used only when
	 * row_count is absent. One extra row is fetched so getAdditionalFieldsJSON can tell whether
	 * another page exists. Only the search criteria narrow the query, not the handler's table.
	 */
	public JSONArray viewAllUDF() {
		try {
			JSONObject listInfoJson = udfFieldObj.getListViewInfo();

			int start=0;
			String sortBy="D";
			int rowCount=10;

			if(listInfoJson.has("start_index")) {
				start = Integer.parseInt(listInfoJson.get("start_index").toString());
			}

			if (listInfoJson!=null && listInfoJson.has("row_count"))
			{
				rowCount=Integer.parseInt(listInfoJson.get("row_count").toString());
				// An oversized request is reset to the default 10, not to the limit of 100.
				if(rowCount > 100) {
					rowCount = 10;
				}
			}
			else if (listInfoJson!=null && listInfoJson.has("end_index"))
			{
				int end= Integer.parseInt(listInfoJson.get("end_index").toString());
				// end_index is inclusive: start 20 and end 29 give (29 - 20) + 1 = 10 rows.
				rowCount = (end - start) + 1;
			}
			if(listInfoJson.has("sort_order"))
			{
				sortBy = listInfoJson.get("sort_order").toString();
			}
			String sort_field="ALIASNAME";
			// An unknown sort_field leaves ALIASNAME. A mapped one is upper-cased to the column
			// name, so field_key becomes COLUMNALIASESID.
			if(!listInfoJson.optString("sort_field").equals("")) {
				String inputSortField =listInfoJson.get("sort_field").toString();
				if(serverToClientParam.containsKey(inputSortField)){
					sort_field=serverToClientParam.get(inputSortField);
				}
				sort_field=sort_field.toUpperCase();
			}

			JSONObject search_fields = listInfoJson.optJSONObject("search_fields");

			Criteria crit = null;	
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));    
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			// Asks for rowCount + 1 rows; with the default that is 11. The page size is stored on
			// udfFieldObj because getAdditionalFieldsJSON reads it back to find and drop the probe
			// row.
			Range limit = new Range(start, rowCount + 1);
			sql.setRange(limit);
			udfFieldObj.setRowCount(rowCount);
			// Only exactly "A" sorts ascending. Any other value, including the default "D", sorts
			// descending.
			if(sortBy.equals("A")) {
				sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases",sort_field),true));
			}
			else{
				sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases",sort_field),false));
			}

			if((search_fields!=null)&&(!search_fields.equals(""))){

				// Each search key present adds a CONTAINS condition, ANDed with the earlier ones.
				// With no search keys, crit stays null.
				if (search_fields.has("name")){
					String aliasname = search_fields.get("name").toString();
					crit = new Criteria(Column.getColumn("ColumnAliases","ALIASNAME"),aliasname,QueryConstants.CONTAINS);
				}
				if (search_fields.has("field_type")){
					String fieldType = search_fields.get("field_type").toString();
					// The client type name is converted by udfFieldObj into the stored FIELD_TYPE
					// form before matching.
					fieldType = udfFieldObj.convertFieldTypeToServerParam(fieldType);
					if(crit != null) {
						crit = crit.and(new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"),fieldType,QueryConstants.CONTAINS));
					}
					else {
						crit = new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"),fieldType,QueryConstants.CONTAINS);
					}
				}
				if (search_fields.has("column_name")){
					String columnName = search_fields.get("column_name").toString();
					if(crit != null) {
						crit = crit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),columnName,QueryConstants.CONTAINS));
					}
					else {
						crit = new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),columnName,QueryConstants.CONTAINS);
					}
				}
			}
			sql.setCriteria(crit);
			DataObject columnAliasDO = ResourcesUtil.getInstance().get(sql);
			// Passing true makes each row carry its module and sub-module.
			JSONObject addFieldsObj = getAdditionalFieldsJSON(columnAliasDO,true);
				
			JSONArray additionalFieldsList = addFieldsObj.getJSONArray("additional_fields");
			
			// total_count is the number of rows on this page with the probe row removed, not the
			// number of all matching fields.
			int total_count =  addFieldsObj.getInt("total_count");
			listInfoJson.put("total_count",total_count);			
			if(addFieldsObj.has("has_more_rows")) {
				listInfoJson.put("has_more_rows",addFieldsObj.getBoolean("has_more_rows"));
			}
			
			List paramList = new ArrayList();
			paramList.add("sdp.admin.leftpanel.customfields.home");
			udfFieldObj.setResponseObj("api.fetched.success", "Success",paramList,null);
			return additionalFieldsList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Turns each ColumnAliases row into the API shape. Stored types are mapped to client names,
	 * and choice types get allowed_values from active options in VALUE_INDEX order. Single-line
	 * and numeric fields get a constraints object only when it has content. When udfFieldObj has a
	 * row count, exactly rowCount + 1 items means a further page exists.
	 */
	public JSONObject getAdditionalFieldsJSON(DataObject columnAliasDO,Boolean showModuleDetails) throws Exception {
		
		JSONArray additionalFields = new JSONArray();
		JSONObject addFieldsObj = new JSONObject();
		int totalCount=0;
		// A null DataObject returns an empty JSON object with neither additional_fields nor
		// total_count, so a caller that reads those keys with getJSONArray or getInt throws.
		if(columnAliasDO!=null) {
		Iterator itr = columnAliasDO.getRows("ColumnAliases");
		
		while(itr.hasNext()){
			
			totalCount++;
			Row columnAliasRow=(Row) itr.next();
			JSONObject json = new JSONObject();	
			if(columnAliasRow==null){
				throw MessageUtil.getInstance().constructSDException("Invalid Column Alias Id");
			}

			Long columnAliasID=(Long)columnAliasRow.get("COLUMNALIASESID");	
			String fieldType=(String)columnAliasRow.get("FIELD_TYPE");	
			String columnName=(String)columnAliasRow.get("COLUMNNAME");				
			String tableName=(String)columnAliasRow.get("TABLENAME");
			String desc=(String)columnAliasRow.get("COLUMNDESC");
			String default_value=(String)columnAliasRow.get("DEFAULT_VALUE");
			String aliasName=(String)columnAliasRow.get("ALIASNAME");
			Integer length= (Integer) columnAliasRow.get("FIXED_LENGTH");
			Boolean only_numbers= (Boolean) columnAliasRow.get("ONLY_NUMERIC");
			Boolean isCommon=(Boolean)columnAliasRow.get("IS_COMMON");
			Boolean isPIField=(Boolean)columnAliasRow.get("IS_PII");
			Boolean isEncrypted=(Boolean)columnAliasRow.get("IS_ENCRYPTED");

			// A row gets two identifiers: field_key uses the fixed udf_ prefix, and api_key uses
			// the type's API name. For id 301 that is udf_301 and the type's API name followed by
			// _301.
			String field_key = UDF + columnAliasID;
			String api_key = getDynamicFieldName(fieldType,columnAliasID);
			//Iterating all the fields to add the fields to a jsonarray for the view all api		

			if (fieldType.equals("Pick List") || fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio"))
			{
				// One option query runs per choice-type row.
				ArrayList pickListData=getPickListValuesFromDB(columnName,tableName);
				JSONArray picklistObj= new JSONArray();
				for(int i=0;i<pickListData.size();i++)
				{
					JSONObject pickListValues = new JSONObject();
					pickListValues.put("value",pickListData.get(i));
				    picklistObj.put(pickListValues);		
				}
				 json.put("allowed_values", picklistObj);
			}
			
			// The conversion sits between two tests on purpose. The pick-list test above needs
			// stored names such as "Pick List", and the constraint test below needs client names
			// such as "single_line".
			if(serverToClientFieldTypeMap.containsKey(fieldType)) {
				fieldType = serverToClientFieldTypeMap.get(fieldType);
			}
			if(showModuleDetails) {
				JSONObject moduleObj = udfFieldObj.getModuleJSON(tableName);
				String module = moduleObj.getString("module");
				String sub_module = null;
				// Common Request fields get no sub_module. For other fields, a sub_module of
				// "Service" also attaches the service category, with its id turned into a string.
				if (module.equals("Request") && isCommon) {
					sub_module=null;
				}else {
					sub_module = moduleObj.getString("sub_module");
				
				if (sub_module.equals("Service")) {
					JSONObject serviceCatObj = moduleObj.optJSONObject("service_category");
					if(serviceCatObj!=null && serviceCatObj.has("id")) {
						serviceCatObj.put("id", serviceCatObj.get("id").toString());
						json.put("service_category", serviceCatObj);
					}
				}
			}
				if(module!=null){
					module=module.toLowerCase();
				}
				if(sub_module!=null) {
					sub_module=sub_module.toLowerCase();
				}

				json.put("module",module);
				json.put("sub_module",sub_module);
			}
			
			json.put("name", aliasName);
			json.put("description", desc);
			json.put("default_value", default_value);	
			json.put("field_type", fieldType);
			json.put("id", columnAliasID);		
			json.put("field_key", field_key);		
			json.put("api_key", api_key);
			json.put("column_name", columnName);
			
			json.put("isPII", isPIField);
			json.put("is_encrypted", isEncrypted);
			
			if(fieldType.equals("single_line") || fieldType.equals("numeric"))
			{												
				JSONObject constraints_json = new JSONObject();
				// -1 is the stored marker for "no fixed length", so that value is left out of
				// constraints.
				if(length!=-1){
					constraints_json.put("length",length);

				}
				// allow_numbers_only is added only when it is true, and only for single-line
				// fields.
				if(fieldType.equals("single_line") && only_numbers) {
					constraints_json.put("allow_numbers_only", only_numbers);
				}

				if(constraints_json.has("length")||constraints_json.has("allow_numbers_only")) {
					json.put("constraints", constraints_json);
				}

			}									
			
			additionalFields.put(json);
			logger.log(Level.FINE, "UDF details : {0}",json.toString());
		
			
		}
		Boolean has_more_rows=false;
		Integer rowCount = udfFieldObj.getRowCount();
		if(rowCount!=null) {
			// Drops the probe row. With rowCount 10, an 11th item at index 10 is removed,
			// totalCount falls from 11 to 10 and has_more_rows becomes true. Ten items or fewer
			// means this is the last page.
			if(additionalFields.length() == (rowCount+1)) {
				additionalFields.remove(rowCount);
				totalCount--;
				has_more_rows=true;
			}
			addFieldsObj.put("has_more_rows",has_more_rows);
		}
		addFieldsObj.put("additional_fields", additionalFields);
		addFieldsObj.put("total_count",totalCount);
		}
		
		return addFieldsObj;
	}
	
		
	/**
	 * Builds the API response. For viewAllUDF it runs the paged listing again to fill
	 * additional_fields. For any other operation except deleteUDF it reloads the single field
	 * through getUDFAPI. Only Success adds the data and entityId; every status carries the raw
	 * message key rather than translated text.
	 */
	public JSONObject constructAPIResponse()
	{
		JSONObject  responseJson=new JSONObject();
		try
		{
			StatusMessageForm msgObj = udfFieldObj.getResponseObj();
			new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			String respType=msgObj.getStatusType();
			// valueOf throws on an unknown status string. The catch then returns responseJson
			// before anything was put into it, so the result is an empty object.
			responseStatus status=  responseStatus.valueOf(respType);
			JSONObject udfObj = new JSONObject();
			Long columnAliasId = udfFieldObj.getColumnAliasesId();
			String operation = udfFieldObj.getOperation();
			// operation must be non-null. Both branches query the database again at response time,
			// whatever the outcome of the earlier operation.
			if(operation.equals("viewAllUDF")) {
				udfObj.put("additional_fields", viewAllUDF());	
			}
			else {
				if(!operation.equals("deleteUDF")) {
					udfObj.put("additional_fields", getUDFAPI());	
				}
			}
			switch(status)
			{
				case Success:
					responseJson.put("status", "success");
					responseJson.put("message", msgObj.getMessageKey());
					responseJson.put("UDFJson", udfObj);
					// entityId is the alias id from udfFieldObj. For an add it is the id that
					// addColumnAliasesEntry stored after the insert.
					responseJson.put("entityId", columnAliasId);
					break;
					
				case Warning:
					responseJson.put("status", "warning");
					responseJson.put("message", msgObj.getMessageKey());
					break;
					
				case Error:
					responseJson.put("status", "error");
					responseJson.put("message", msgObj.getMessageKey());
					break;
					
				case Exception:
					responseJson.put("status", "failure");
					responseJson.put("message", msgObj.getMessageKey());
					break;
			}
			// Message parameters are passed through whatever the status.
			if(msgObj.getParamsList()!=null){
				responseJson.put("paramList",msgObj.getParamsList());
			}
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return responseJson;
	}
	//Function to get the details of the UDF for updating
	@Override
	public JSONObject getUDF(boolean ifTableDetailsNeeded) {
		// Returns the stored field under the internal keys (aliasName, fieldType, pickListData and
		// so on) that initUpdateUdf and setUDFFromJsontoForm read back. tableName and columnName
		// are added only when ifTableDetailsNeeded. It returns null when init has already failed,
		// when no row matches (after setting an invalid-id error), or on any exception.
		try 
		{
			if(!getIsInitSuccessful()){
				return null;
			}
			Criteria columnAliasesCriteria=new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(),QueryConstants.EQUAL);
			DataObject columnAliasDO=DataAccessUtil.getInstance().get("ColumnAliases",columnAliasesCriteria);
			Row columnAliasRow=columnAliasDO.getRow("ColumnAliases");	
			if(columnAliasRow!=null){
				Long columnAliasID=(Long)columnAliasRow.get("COLUMNALIASESID");		
				String fieldType=(String)columnAliasRow.get("FIELD_TYPE");	
				String columnName=(String)columnAliasRow.get("COLUMNNAME");				
				String tableName=(String)columnAliasRow.get("TABLENAME");
				String desc=(String)columnAliasRow.get("COLUMNDESC");
				String default_value=(String)columnAliasRow.get("DEFAULT_VALUE");
				String aliasName=(String)columnAliasRow.get("ALIASNAME");
				int length= (Integer) columnAliasRow.get("FIXED_LENGTH");
				Boolean only_numbers=(Boolean) columnAliasRow.get("ONLY_NUMERIC");
				Boolean isCommon=(Boolean)columnAliasRow.get("IS_COMMON");
				Boolean isPII =(Boolean)columnAliasRow.get("IS_PII");
				Boolean isEncrypted = (Boolean) columnAliasRow.get("IS_ENCRYPTED");
				//to get the datatype from the fieldtype for displaying in update form
				String dataType=udfFieldObj.getDataTypeFromFieldType(fieldType);
				// Options are fetched for every field type; a non-choice field gets an empty list.
				ArrayList pickListData=getPickListValuesFromDB(columnName,tableName);
				JSONObject json = new JSONObject();		
				json.put("aliasName", aliasName);
				json.put("desc", desc);
				json.put("default_value", default_value);	
				json.put("fieldType", fieldType);
				json.put("columnAliasID",columnAliasID);		
				json.put("dataType",dataType);
				json.put("pickListData",pickListData);		
				json.put("length", length);	
				json.put("only_numbers",only_numbers);
				json.put("isCommon", isCommon);
				json.put("isPII", isPII);
				json.put("isEncrypted", isEncrypted);
				if(ifTableDetailsNeeded) {
				json.put("tableName", tableName);
				json.put("columnName", columnName);
				}
				logger.log(Level.FINE, "UDF details : {0}",json.toString());		
				return json;
			}
			else 
			{
				udfFieldObj.setResponseObj("invalid.column.alias.id.msg","Error",null,null);
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//Function to get the details of the UDF
		public JSONObject getUDFAPI(){
			// Returns one field in the API shape. As a side effect it replaces udfTableObj with
			// the stored table and writes the column name, field type and data type back to
			// udfFieldObj. When the request gave no module, the looked-up module and sub-module
			// are written back too, so later calls on this handler see the stored values.
			try{
				
				if(!getIsInitSuccessful()){
					return null;
				}
				String  module=udfFieldObj.getModule();
				String  sub_module=udfFieldObj.getSubModule();
				Long columnAliasID = udfFieldObj.getColumnAliasesId();
				Criteria columnAliasesCriteria=new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasID,QueryConstants.EQUAL);
				DataObject columnAliasDO=DataAccessUtil.getInstance().get("ColumnAliases",columnAliasesCriteria);
				Row columnAliasRow=columnAliasDO.getRow("ColumnAliases");	
				if(columnAliasRow==null){
					throw MessageUtil.getInstance().constructSDException("Invalid Column Alias Id");
				}
				
				String fieldType=(String)columnAliasRow.get("FIELD_TYPE");	
				String columnName=(String)columnAliasRow.get("COLUMNNAME");				
				String tableName=(String)columnAliasRow.get("TABLENAME");
				String desc=(String)columnAliasRow.get("COLUMNDESC");
				String default_value=(String)columnAliasRow.get("DEFAULT_VALUE");
				String aliasName=(String)columnAliasRow.get("ALIASNAME");
				Integer length= (Integer) columnAliasRow.get("FIXED_LENGTH");
				Boolean only_numbers=(Boolean) columnAliasRow.get("ONLY_NUMERIC");
				Boolean isCommon=(Boolean)columnAliasRow.get("IS_COMMON");
			String dataType=udfFieldObj.getFieldDataType(fieldType);
			
			// is_PII is taken from the request object, not from the IS_PII column of the row.
			Boolean isPIField =udfFieldObj.getIsPII();
		
			String api_key = getDynamicFieldName(fieldType,columnAliasID);
			
			JSONObject json = new JSONObject();		
			if (fieldType.equals("Pick List") || fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio"))
			{
				// Checklist modules get id/name objects per option; every other module gets plain
				// strings in VALUE_INDEX order.
				if ("checklist".equalsIgnoreCase(module)) {
					json.put("allowed_values",  getPickListForValuesForChecklist(columnName,tableName));
				}
				else {
				ArrayList pickListData=getPickListValuesFromDB(columnName,tableName);
				JSONArray picklistObj= new JSONArray(pickListData);
				
				json.put("allowed_values", picklistObj);				
				
				}												
			}
				
			JSONObject moduleObj = null;
			if(module == null) {
				moduleObj = udfFieldObj.getModuleJSON(tableName);
				module = moduleObj.get("module").toString();
				sub_module = moduleObj.get("sub_module").toString();
				udfFieldObj.setModule(module);
				udfFieldObj.setSubModule(sub_module);
			}
			// Common Request fields drop sub_module; a Service sub_module adds the service
			// category instead.
			if (module.equalsIgnoreCase("Request") && isCommon) {
				sub_module=null;
			}else {

				if (sub_module != null && !sub_module.equals("null") & sub_module.equals("Service")) {
					JSONObject serviceCatObj = moduleObj.optJSONObject("service_category");
					if(serviceCatObj!=null && serviceCatObj.has("id")) {
						serviceCatObj.put("id", serviceCatObj.get("id").toString());
						json.put("service_category", serviceCatObj);
					}
				}
			}

			udfTableObj= new AdditionalFieldTableDetails();
			udfTableObj.setTableNameForUDF(tableName);
			udfFieldObj.setColumnname(columnName);
			udfFieldObj.setFieldtype(fieldType);
			udfFieldObj.setDatatype(dataType);

			json.put("module", module);
			json.put("sub_module", sub_module);
			json.put("name", aliasName);
			json.put("description", desc);
			json.put("default_value", default_value);	
			json.put("field_type", fieldType);
			json.put("id", columnAliasID);		
			json.put("field_id", columnName);	
			json.put("is_PII", isPIField);
			json.put("api_key", api_key);
			
			// The stored -1 marker becomes null, and org.json's put with a null value removes the
			// key, so length is left out.
			if(length==-1) {
				length = null;
			}											
			json.put("length", length);
			// This compares the stored name "Single Line", because this method never converts
			// field types to client names.
			if(fieldType.equals("Single Line"))
			{		
				json.put("allow_only_numbers",only_numbers);
			}
			logger.log(Level.FINE, "UDF details : {0}",json.toString());		
			return json;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

		@Override
		public JSONObject getUDFCount() 
		{		
			// Counts every ColumnAliases row of the handler's table in two ways: by ADMINLABEL
			// prefix (Text, Numeric, Decimal, Date, Boolean) and by FIELD_TYPE, plus common fields
			// and the total. One row can therefore count in both a label bucket and a type bucket.
			// Returns null if init has already failed, and an empty object if the query throws or
			// returns no DataObject.
			initGetUDFCount();
			if(!getIsInitSuccessful())
			{
				return null;
			}
			int count=0;
			int textCount=0;
			int numericCount=0;
			int decimalCount=0;
			int dateCount=0;
			int commonCount=0;
			int multiSelectCount=0;
			int checkBoxCount=0;
			int radioCount=0;
			int booleanCount=0;
			int slineCount=0;
			int mlineCount=0;
			int picklistCount=0;
			JSONObject FieldCount = new JSONObject();
			try
			{																							
				SelectQueryImpl columnAliasSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases","*"));
				// Scoped to the single table in udfTableObj. initGetUDFCount sets that table for
				// non-dynamic modules.
				Criteria columnAliasCriteria=new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),udfTableObj.getTableNameForUDF(),QueryConstants.EQUAL); 
				columnAliasSelectQuery.setCriteria(columnAliasCriteria);
				DataObject columnAliasDO=DataAccessUtil.getInstance().get(columnAliasSelectQuery);
				if(columnAliasDO!=null)
				{
					Iterator columnAliasRowIterator = columnAliasDO.getRows("ColumnAliases");
					while(columnAliasRowIterator.hasNext())
					{
						Row columnAliasRow=(Row) columnAliasRowIterator.next();
						count++;
						String admin_label = (String)columnAliasRow.get("ADMINLABEL");
						Boolean isCommon=(Boolean)columnAliasRow.get("IS_COMMON");
						String fieldType=(String)columnAliasRow.get("FIELD_TYPE");
						if(isCommon)
						{
							commonCount++;
						}
						// The else-if chain puts each label in the first matching bucket only. A
						// label that matches no prefix adds to Total alone.
						if(admin_label.startsWith("Text"))
						{
							textCount++;
						}
						else if(admin_label.startsWith("Numeric"))
						{
							numericCount++;
						}
						else if(admin_label.startsWith("Decimal"))
						{
							decimalCount++;
						}
						else if(admin_label.startsWith("Date"))
						{
							dateCount++;
						}
						else if(admin_label.startsWith("Boolean"))
						{
							booleanCount++;
						}
						// Types outside these six, such as Date/Time or Numeric, add to no type
						// bucket.
						if(fieldType.equals("MultiSelect"))
						{
							multiSelectCount++;
							continue;
						}
						if(fieldType.equals("CheckBox"))
						{
							checkBoxCount++;
							continue;
						}
						if(fieldType.equals("Radio"))
						{
							radioCount++;
							continue;
						}
						if(fieldType.equals("Single Line"))
						{
							slineCount++;
							continue;
						}
						if(fieldType.equals("Multi Line"))
						{
							mlineCount++;
							continue;
						}
						if(fieldType.equals("Pick List"))
						{
							picklistCount++;
							continue;
						}
					}
					// The keys mix label buckets and type names; checkIfMaxCountReached reads only
					// Total.
					FieldCount.put("Total", count);
					FieldCount.put("Text", textCount);
					FieldCount.put("Numeric", numericCount);	
					FieldCount.put("Decimal", decimalCount);
					FieldCount.put("Date", dateCount);
					FieldCount.put("Common", commonCount);
					FieldCount.put("MultiSelect", multiSelectCount);
					FieldCount.put("CheckBox", checkBoxCount);
					FieldCount.put("Radio", radioCount);
					FieldCount.put("Boolean", booleanCount);
					FieldCount.put("Single Line", slineCount);
					FieldCount.put("Multi Line", mlineCount);
					FieldCount.put("Pick List", picklistCount);
				}
			}
			catch(Exception ex)
			{
				logger.log(Level.INFO, "Exception while getting UDF count.");
				ex.printStackTrace();
			}
			return FieldCount;
		}


		//Adding the columnname to the additionalField details obj.
	public boolean constructColumnName() {
		// Picks the new column name: the prefix is getUDFType() and the data type joined by "_",
		// followed by one more than the numeric suffix of the most recently created matching
		// column. If the newest match for prefix P is P7, the new column is P8; with no match it
		// is P1.
		try {
			String dataType =udfFieldObj.getDatatype();
			String UDFtype = udfFieldObj.getUDFType();
			String column = UDFtype+"_"+dataType;
			int columnIndex=1;

			SelectQueryImpl columnAliasSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
			columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
			Criteria columnAliasCriteria=new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),udfTableObj.getTableNameForUDF(),QueryConstants.EQUAL);
			// The LIKE pattern uses * as its wildcard, so every column starting with the prefix
			// matches. If the suffix of the chosen row is not a plain integer, parseInt throws and
			// the method returns false.
			Criteria columnNameCriteria=new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),column+"*",QueryConstants.LIKE);
			columnAliasCriteria=columnAliasCriteria.and(columnNameCriteria);
			columnAliasSelectQuery.setCriteria(columnAliasCriteria);
			// Sorting COLUMNALIASESID descending makes getFirstRow return the alias inserted last.
			columnAliasSelectQuery.addSortColumn(new SortColumn("ColumnAliases","COLUMNALIASESID",false));
			DataObject columnAliasDO=DataAccessUtil.getInstance().get(columnAliasSelectQuery);

			if(columnAliasDO==null){
				return false;
			}
			// An empty result keeps columnIndex at 1.
			if(!columnAliasDO.isEmpty()) {
				Row columnAliasRow=columnAliasDO.getFirstRow("ColumnAliases");
				String prevColumn = (String) columnAliasRow.get("COLUMNNAME");
				columnIndex=Integer.parseInt(prevColumn.substring(column.length()))+1;					
			}
			column=column+columnIndex;
			udfFieldObj.setColumnname(column);
			// The admin label is derived from the new column name, which is why it is set only
			// after the name is fixed.
			udfFieldObj.setAdminLabel(udfFieldObj.getAdminLabelBasedOnColumn(column));	

			return true;
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception while constructing UDF column name");
			e.printStackTrace();
			return false;
		}

	}
		
	
	//Function to add an entry to the column alias table
	public void addColumnAliasesEntry() throws Exception
	{
		// Inserts the ColumnAliases row for the new column and stores its generated
		// COLUMNALIASESID on udfFieldObj. Option rows are written first. Everything runs inside
		// addUDF's transaction, and failures are rethrown so that addUDF rolls back.
		try
		{
			DataObject columnAliasesDO=ResourcesUtil.getInstance().constructDataObject();
			Row columnAliasRow=new Row("ColumnAliases");
			
			columnAliasRow.set("TABLENAME", udfTableObj.getTableNameForUDF().trim());
			columnAliasRow.set("COLUMNNAME", udfFieldObj.getColumnname().trim());
			columnAliasRow.set("ALIASNAME",udfFieldObj.getAliasname().trim());
			columnAliasRow.set("ADMINLABEL",udfFieldObj.getAdminLabelBasedOnColumn(udfFieldObj.getColumnname()).trim());
			
			String desc=udfFieldObj.getDescription();
			if(desc!=null)
			{
				columnAliasRow.set("COLUMNDESC", desc.trim());
			}	
			columnAliasRow.set("FIELD_TYPE",udfFieldObj.getFieldtype());
			String defaultValue=udfFieldObj.getDefaultValue();
			if(defaultValue!=null)
			{			
				columnAliasRow.set("DEFAULT_VALUE", defaultValue.trim());
			}
			int length=udfFieldObj.getLength();		
			// A length of 0 leaves FIXED_LENGTH unset on insert, whereas updateColumnAliasesEntry
			// stores -1 for the same input.
			if(length!=0)
			{
				columnAliasRow.set("FIXED_LENGTH",new Integer(length));
			}
			columnAliasRow.set("ONLY_NUMERIC",new Boolean(udfFieldObj.isOnly_numbers()));

			columnAliasRow.set("IS_COMMON",new Boolean(udfFieldObj.isIscommon()));
			columnAliasRow.set("IS_PII", new Boolean(udfFieldObj.getIsPII()));
			columnAliasRow.set("IS_ENCRYPTED",  udfFieldObj.getIsEncrypted());
			ArrayList pickListValues = (ArrayList)udfFieldObj.getPickListValues();

			if (pickListValues != null)
			{
				addPickListValues();
			}
			
			columnAliasesDO.addRow(columnAliasRow);
			logger.log(Level.INFO,"columnALiasesDO : {0}",columnAliasesDO);
			// add returns the persisted DataObject, and the generated id is read from it.
			columnAliasesDO=ResourcesUtil.getInstance().add(columnAliasesDO);
			Long columnAliasesId=getColumnAliasesId(columnAliasesDO);
			udfFieldObj.setColumnAliasesId(columnAliasesId);		
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while adding column Aliases Entry .");
			e.printStackTrace();
			throw e;
		}		
	}	

	
	
	
	/**
	 * Reconciles the stored options with the submitted list. New values are inserted; kept values
	 * get their new 1-based position and are un-deleted. A dropped value is hard-deleted when no
	 * record in the entity table uses it, and soft-deleted (IS_DELETED true, VALUE_INDEX -1) when
	 * some record does. Example: stored [A, B, C], submitted [C, D, A] unsorted, sorted to [A, C,
	 * D]: A gets 1, C gets 2, D is inserted at 3, B is removed.
	 */
	public void updatePickListValues() throws Exception {
	    ArrayList<String> pickListValues = udfFieldObj.getPickListValues();

	    if (pickListValues == null) {
	        // If there are no updated picklist values, no need to proceed further
	        return;
	    }

	    String tableName = udfTableObj.getTableNameForUDF();
	    String columnName = udfFieldObj.getColumnname();

	    // Retrieve the current picklist values from the database
	    SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
	    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
	    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE_INDEX"));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "IS_DELETED"));

	    Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
	    criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
	    selectQuery.setCriteria(criteria);
	    DataObject pickListDO = DataAccessUtil.getInstance().get(selectQuery);

	    Iterator<Row> iterator = pickListDO.getRows("UDF_PickListValues");
	    // This query has no IS_DELETED filter, so a previously soft-deleted value that is
	    // submitted again is revived below instead of being inserted twice.
	    List<String> existingPickListValues = new ArrayList<>();
	    while (iterator.hasNext()) {
	        Row row = iterator.next();
	        existingPickListValues.add(row.getString("VALUE"));
	    }


	    // Separate the updated values into ones that need to be added and ones that need to be updated
	    ArrayList<String> valuesToBeAdded = new ArrayList<>();
	    ArrayList<String> valuesToBeUpdated = new ArrayList<>();
	    for (String value : pickListValues) {
	        if (existingPickListValues.contains(value)) {
	            valuesToBeUpdated.add(value);
	        } else {
	            valuesToBeAdded.add(value);
	        }
	    }

	    // The existing values that are neither added nor updated are to be deleted
	    ArrayList<String> valuesToBeDeleted = new ArrayList<>(existingPickListValues);
	    valuesToBeDeleted.removeAll(valuesToBeAdded);
	    valuesToBeDeleted.removeAll(valuesToBeUpdated);

		
		// The list is sorted in place, which also changes udfFieldObj's list. Every VALUE_INDEX
		// below comes from this order, and the classification above happens before it.
		if(!udfFieldObj.isPicklist_sorted())
		{
			pickListValues.sort(new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					if (o1 == null && o2 == null)
						return 0;

					if (o1 == null)
						return -1;

					if (o2 == null)
						return 1;

					return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
				}
			});
		}

	    // Delete the removed picklist values from the database
	    if (valuesToBeDeleted.size() > 0) {
	        ArrayList softDeleteValues = new ArrayList();
	        ArrayList hardDeleteValues = new ArrayList();

	        // Check if there is any record associated with the picklist value

	        for (String value : valuesToBeDeleted) {
	            // When the table has no definition, count stays 0 and the value is hard-deleted.
	            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
	            long count = 0;
	            if (tableDefinition != null) {
	                SelectQuery countQuery = new SelectQueryImpl(new Table(tableName));
	                countQuery.addSelectColumn(Column.getColumn(tableName, columnName).count());
	                Criteria countCriteria;
	                // MultiSelect and CheckBox fields are tested for usage with CONTAINS; every
	                // other type uses an exact match.
	                if (!udfFieldObj.getFieldtype().equals("MultiSelect") && !udfFieldObj.getFieldtype().equals("CheckBox")) {
	                    countCriteria = new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL);
	                } else {
	                    countCriteria = new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.CONTAINS);
	                }
	                countQuery.setCriteria(countCriteria);

	                count = DButilities.getInstance().executeAndGetCountFromDB(countQuery, 1);
	            }

	            // A value is kept as a soft delete whenever at least one record still holds it.
	            if (count == 0) {
	                hardDeleteValues.add(value);
	            } else {
	                softDeleteValues.add(value);
	            }
	        }


	        // Hard deletes are matched by table, column and value, all values in one IN criteria.
	        if (hardDeleteValues.size() > 0) {
	            Criteria deleteCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), hardDeleteValues.toArray(), QueryConstants.IN));
				ResourcesUtil.getInstance().delete(deleteCriteria);
			}

			// Soft deletes keep the row but take it out of the active list that
			// getPickListDataFromDB returns.
			if (softDeleteValues.size() > 0) {
				UpdateQuery updateQuery = new UpdateQueryImpl("UDF_PickListValues");
				updateQuery.setUpdateColumn("IS_DELETED", true);
				updateQuery.setUpdateColumn("VALUE_INDEX", -1);

				Criteria updateCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
				updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
				updateCriteria = updateCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), softDeleteValues.toArray(), QueryConstants.IN));

				updateQuery.setCriteria(updateCriteria);

                ResourcesUtil.getInstance().update(updateQuery);
            }
		}

	    // Add the new picklist values to the database
	    DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
	    for (String value : valuesToBeAdded) {
	        Row row = new Row("UDF_PickListValues");
	        row.set("TABLENAME", tableName);
	        row.set("COLUMNNAME", columnName);
	        row.set("VALUE", value);
			// indexOf returns the first occurrence, so duplicate submitted values share the same
			// index.
			row.set("VALUE_INDEX", pickListValues.indexOf(value) + 1);
	        dataObject.addRow(row);
	    }
	    ResourcesUtil.getInstance().add(dataObject);

	    // Update the existing picklist values with their new order
	    if (valuesToBeUpdated.size() > 0 && pickListDO != null && pickListDO.containsTable("UDF_PickListValues")) {
	        
	        for (String value : valuesToBeUpdated) {
	            Row row = pickListDO.getRow("UDF_PickListValues", new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), value, QueryConstants.EQUAL));
	            if (row != null) {
					row.set("VALUE_INDEX", pickListValues.indexOf(value) + 1);
					row.set("IS_DELETED", false);
	                pickListDO.updateRow(row);
	            }
	        }
	    	ResourcesUtil.getInstance().update(pickListDO);
		}
	}
	
	/**
	 * Inserts one row per option with a 1-based VALUE_INDEX taken from the list order, sorted
	 * case-insensitively unless the field is marked pre-sorted. A "-" value is skipped but still
	 * holds its position, so [-, a, b] stores a at 2 and b at 3.
	 */
	public void addPickListValues() throws Exception
	{
		ArrayList pickListValues = (ArrayList)udfFieldObj.getPickListValues();
		boolean isPicklist_sorted = udfFieldObj.isPicklist_sorted();
		int size = 0;
		if (pickListValues != null)
		{
			size = pickListValues.size();
			if(!isPicklist_sorted)
			{
			Collections.sort(pickListValues, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					if (o1 == null && o2 == null)
						return 0;

					if (o1 == null && o2 != null)
						return -1;

					if (o1 != null && o2 == null)
						return 1;

					return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
				}
			});
			}
		}
		DataObject pickListDO=ResourcesUtil.getInstance().constructDataObject();
		for(int iterator = 0; iterator < size; iterator++)
		{
			String value = (String)pickListValues.get(iterator);
			if (!value.equals("-"))
			{
				Row pickListRow=new Row("UDF_PickListValues");				
				pickListRow.set("TABLENAME",udfTableObj.getTableNameForUDF());
				pickListRow.set("COLUMNNAME",udfFieldObj.getColumnname());				
				pickListRow.set("VALUE",value);			
				pickListRow.set("VALUE_INDEX",pickListValues.indexOf(value)+1);
				pickListDO.addRow(pickListRow);
			}
		}
		ResourcesUtil.getInstance().add(pickListDO);
	}

	/**
	 * Compares the stored field-type string exactly, so case matters. An exception, for example
	 * when allowedFieldTypes is unset, returns false without setting a message.
	 */
	protected boolean checkIfFieldTypeIsAllowed()
	{
		boolean isAllowed=false;
		try
		{	
			isAllowed=allowedFieldTypes.contains(udfFieldObj.getFieldtype());
			if(!isAllowed)
			{
				udfFieldObj.setResponseObj("sdp.request.udf.notAllowedType","Error",Arrays.asList(udfFieldObj.getFieldtype()),null);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isAllowed;	
	}
	

	//Function for checking the number of UDF's added to the particular Module
	protected boolean checkIfMaxCountReached()
	{
		// Returns true while adding is still allowed. With maxUDFCount 50, a table with 49 fields
		// gives true; one with 50 gives false and a warning naming the limit. An exception,
		// including getUDFCount returning null, gives false without a message.
		boolean ifMax=false;
		int totalUDFCount=0;
		try
		{			
			totalUDFCount=getUDFCount().getInt("Total");
			ifMax=totalUDFCount<maxUDFCount;
			if(!ifMax)
			{
				udfFieldObj.setResponseObj("sdp.admin.additionalfield.add.countrestrict.msg","Warning",Arrays.asList(maxUDFCount),null);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ifMax;
	}
	
	
	
	// Handler method to check if the user is authorised to add UDF's to the particular Module

	@Override
	public boolean isAuthorisedAccess(ArrayList roles)
	{
		// The loop stops at the first role the current user holds. An empty list leaves the result
		// false, and a null list throws inside the try, so both deny access.
		boolean authorisedAccess=false;
		try
		{
			for(int i=0; i<roles.size();i++)
			{								 
				authorisedAccess=ServiceDeskUtil.getInstance().isUserContainsRole((String)roles.get(i));
				if(authorisedAccess)
				{
					break;
				}
			}
			if(!authorisedAccess)
			{
				udfFieldObj.setResponseObj("sdp.common.noprivilege","Error",null,null);	
				setInitSuccessful(false);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return authorisedAccess;
	}	
	
	//Getterfunctions		
		
		
		public boolean isAddListViewEntries() {
			return addListViewEntry;
		}
		
		public ArrayList getAllowedFieldTypes() {
			return allowedFieldTypes;
		}

		public AdditionalFieldTableDetails getUDFTableObj() {
			return udfTableObj;
		}

		public AdditionalFieldDetails getUDFFieldObj() {
			return udfFieldObj;
		}


		/**
		 * Only sets the success message. The field data itself is loaded later, when
		 * constructAPIResponse calls getUDFAPI.
		 */
		public void viewUDF() {
			try {
				List paramlist = new ArrayList();
				paramlist.add("sdp.admin.leftpanel.customfields.home");
				udfFieldObj.setResponseObj("api.fetched.success", "Success",paramlist,null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		/**
		 * The alias is matched by table and column, not by id. Options are deleted only when
		 * udfFieldObj holds a non-empty list, which initDeleteUdf fills from the stored active
		 * options. Exceptions are only logged, so deleteUDF goes on to drop the column.
		 */
		protected void deleteColumnAliasesEntry() throws Exception
		{
			try
			{
				Criteria columnAliasDeleteCriteria=new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), udfTableObj.getTableNameForUDF(),QueryConstants.EQUAL);
				columnAliasDeleteCriteria=columnAliasDeleteCriteria.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"), udfFieldObj.getColumnname(),QueryConstants.EQUAL));
				ResourcesUtil.getInstance().delete(columnAliasDeleteCriteria);
				if ((udfFieldObj.getPickListValues() !=null) && (!((ArrayList)udfFieldObj.getPickListValues()).isEmpty()))
				{
					deletePickListValues();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING,"Eception in  deleting columnaliases Entry !");
				e.printStackTrace();
			}
		}	
		
		protected  void deleteRelatedTableEntries()  throws Exception
		{	
			
			// Stops at the first table whose drop throws; the exception propagates to deleteUDF.
			ArrayList relatedTableNames = udfTableObj.getRelatedTableNames();		
			for(int i=0; i<relatedTableNames.size();i++)
			{
				CMDBUtil.getInstance().deleteColumn((String) relatedTableNames.get(i), udfFieldObj.getColumnname());
			}
		
		}
		protected  void deleteListViewEntries()  throws Exception
		{
			// For each configured list view, removes the column from every view that
			// getRelatedViews returns for its portal view name, not only from the base view.
			ArrayList listViewNames = udfTableObj.getListViewNames();		
			
			for(int i=0; i<listViewNames.size();i++)
			{
				String view = (String)listViewNames.get(i);				
				List relatedViews = CMDBUtil.getRelatedViews(MDHSettings.getInstance().getPortalViewName(view));
				logger.log(Level.INFO, "related Views : {0}", relatedViews);
		
				Iterator viewsIterator = relatedViews.iterator();
				while(viewsIterator.hasNext())
				{
				  String viewName = (String)viewsIterator.next();
				  logger.log(Level.INFO, "viewName : {0}", viewName);
				  CMDBUtil.getInstance().deleteColumnInMCView(viewName, udfFieldObj.getColumnname());
				 }
				 
			}
		
		}
		protected  void deletePickListValues()  throws Exception
		{
			// No IS_DELETED filter is applied, so soft-deleted options are removed as well.
			Criteria UDFPickListDeleteCriteria =new Criteria(new Column("UDF_PickListValues","COLUMNNAME"), udfFieldObj.getColumnname(),QueryConstants.EQUAL);		
			UDFPickListDeleteCriteria =UDFPickListDeleteCriteria.and( new Criteria(new Column("UDF_PickListValues","TABLENAME"), udfTableObj.getTableNameForUDF(),QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(UDFPickListDeleteCriteria);
		}
		
		/**
		 * Returns an empty array when the query fails or returns nothing.
		 */
		protected JSONArray getPickListForValuesForChecklist(String columnName,String tableName)
		{
			JSONArray picklistObj = new JSONArray();
			try {
				DataObject pickDO = getPickListDataFromDB(columnName,tableName);
				if(pickDO!=null) {
					Iterator pickIter = pickDO.getRows("UDF_PickListValues");
					while(pickIter.hasNext()) {
						JSONObject obj = new JSONObject();
						Row pickRow = (Row) pickIter.next();
						Long id = (Long)pickRow.get("PickListID");
						String value=(String)pickRow.get("VALUE");
						obj.put("id", id);
						obj.put("name",value);
						picklistObj.put(obj);
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return picklistObj;
		}
		
		/**
		 * Returns only active options (IS_DELETED false), ordered by ascending VALUE_INDEX.
		 * Returns null if the query throws.
		 */
		protected DataObject getPickListDataFromDB(String columnName,String tableName) {
			DataObject pickDO =  null;
			try
			{
				SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
				pickSQL.addSelectColumn(Column.getColumn("UDF_PickListValues","*"));

				Criteria UDFPickListCriteria=new Criteria(new Column("UDF_PickListValues","TABLENAME"), tableName,QueryConstants.EQUAL);
				UDFPickListCriteria=UDFPickListCriteria.and(new Criteria(new Column("UDF_PickListValues","COLUMNNAME"), columnName,QueryConstants.EQUAL));
				UDFPickListCriteria=UDFPickListCriteria.and(new Criteria(new Column("UDF_PickListValues","IS_DELETED"), false,QueryConstants.EQUAL));

				pickSQL.addSortColumn(new SortColumn("UDF_PickListValues","VALUE_INDEX",true));
				pickSQL.setCriteria(UDFPickListCriteria);
				pickDO = DataAccessUtil.getInstance().get(pickSQL);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return pickDO;
		}
		
		/**
		 * Returns an empty list when the option query returned null.
		 */
		protected ArrayList getPickListValuesFromDB(String columnName,String tableName)
		{
			Vector pickListData = new Vector();									
			try
			{
				DataObject pickDO = getPickListDataFromDB(columnName, tableName);
				if (pickDO != null)
				{
					Iterator pickIter = pickDO.getRows("UDF_PickListValues");
					while (pickIter.hasNext())
					{
						Row pickRow = (Row) pickIter.next();
						String value = (String) pickRow.get("VALUE");
						pickListData.add(value);
					}

				}
			}										
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return new ArrayList(pickListData);
		}
		
		/**
		 * Copies a getUDF(true) snapshot back into udfFieldObj and into a new udfTableObj, so a
		 * delete works from stored values. A null snapshot throws at the first call and returns
		 * false, and so does a missing length, because getInt throws.
		 */
		protected boolean setUDFFromJsontoForm(JSONObject obj) {
			try {
				
				if(obj.has("tableName")) {
					udfTableObj = new AdditionalFieldTableDetails();
					udfTableObj.setTableNameForUDF(obj.optString("tableName"));
				}
				if(obj.has("columnName")) {
					udfFieldObj.setColumnname(obj.optString("columnName"));
				}
				// The admin label is derived from the snapshot's column name.
				String adminLabel= udfFieldObj.getAdminLabelBasedOnColumn(obj.optString("columnName"));
				udfFieldObj.setAdminLabel(adminLabel);
				udfFieldObj.setAliasname(obj.optString("aliasName"));
				udfFieldObj.setFieldtype(obj.optString("fieldType"));
				udfFieldObj.setDefaultValue(obj.optString("dataType"));
				udfFieldObj.setDescription(obj.optString("desc"));
				udfFieldObj.setDefaultValue(obj.optString("default_value"));
				udfFieldObj.setLength(obj.getInt("length"));
				udfFieldObj.setOnly_numbers(obj.optBoolean("only_numbers"));
				udfFieldObj.setIscommon(obj.optBoolean("isCommon"));
				JSONArray pickVal = obj.optJSONArray("pickListData");
				ArrayList listValues=populateListFromJsonArray(pickVal);
				// An empty option list is stored as null, which makes deleteColumnAliasesEntry
				// skip the option delete.
				udfFieldObj.setPickListValues(listValues.isEmpty() ? null : listValues);
			}
			catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		/**
		 * Prefixes the text with the module name: module Request and text "Cost deleted." give
		 * "Request additional field Cost deleted.". Any exception is logged and swallowed, so
		 * auditing cannot abort the calling operation.
		 */
		protected void populateSystemErrorLog(String submodule,StringBuffer message,int type,int action) {
			try {

				message = new StringBuffer(submodule + " additional field ").append(message);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", (submodule + " - Additional Fileds"),message.toString(),"Not defined",type,action);
			}
			catch(Exception e) {
				logger.log(Level.WARNING,"Exception occurred while populating system log.");
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Finds report columns whose name matches and whose sub-module is built on this field's
		 * table, through an inner join on SUBMODULE_ID. It then deletes them all by COLUMN_ID in
		 * one IN criteria. Nothing is deleted when no row matches.
		 */
		protected void deleteReportColumn() throws Exception
		{

			if(isToDeleteReportColumn())
			{
				String columnName = udfFieldObj.getColumnname();
				String tableName = udfTableObj.getTableNameForUDF();		



				//Delete Report criteria

				SelectQueryImpl ReportColumnSelectQuery = new SelectQueryImpl(new Table("ReportColumnDetails"));
				ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
				ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
				ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
				ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
				ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));

				String bs1[] = {"SUBMODULE_ID"};
				Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs1, bs1, Join.INNER_JOIN);
				ReportColumnSelectQuery.addJoin(join1);
				Criteria ReportColumnCriteria=new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"), columnName,QueryConstants.EQUAL);
				Criteria ReportTableCriteria=new Criteria(Column.getColumn("ReportSubModules","TABLE_NAME"), tableName,QueryConstants.EQUAL);

				ReportColumnCriteria=ReportColumnCriteria.and(ReportTableCriteria);
				ReportColumnSelectQuery.setCriteria(ReportColumnCriteria);

				logger.log(Level.INFO, " criteria sql " + ReportColumnSelectQuery);
				
				DataObject ReportDataObject = DataAccessUtil.getInstance().get(ReportColumnSelectQuery);

				List idList = new ArrayList();

				if(ReportDataObject.containsTable("ReportColumnDetails"))
				{
					Iterator ReportRowIterator = ReportDataObject.getRows("ReportColumnDetails");
					Row userRow = null;

					while (ReportRowIterator.hasNext()) 
					{
						userRow = (Row) ReportRowIterator.next();
						idList.add((Long) userRow.get("COLUMN_ID"));
					}

					if(idList.size() > 0)
					{
						Criteria ReportDeleteCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), idList.toArray(), QueryConstants.IN);
						logger.log(Level.INFO, "delete report criteria ReportDeleteCriteria " + ReportDeleteCriteria);
						
						ResourcesUtil.getInstance().delete(ReportDeleteCriteria);
					}
				}

			}
			
		}
		
		/**
		 * Returns the report sub-modules built on the table, or null if the query fails.
		 */
		protected DataObject getReporDOForSubModuleTable(String tableName)
		{
			DataObject dObject = null;
			try
			{
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
				sql.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
				sql.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
				Criteria cri = new Criteria(Column.getColumn("ReportSubModules","TABLE_NAME"), tableName, QueryConstants.EQUAL);
				sql.setCriteria(cri);
				dObject = DataAccessUtil.getInstance().get(sql);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return dObject;
		}
		
		/**
		 * Adds one visible report column for each report sub-module of the field's table.
		 * DATA_TYPE comes from the first substring that matches the admin label, checked in this
		 * order: "Text Field", "Numeric Field", "Date", "Cost Field", "Decimal". A label with no
		 * match leaves DATA_TYPE unset. Text fields of single-line, pick-list or radio type are
		 * also marked pickable.
		 */
		protected void addReportColumn() throws Exception{
			if(isToAddReportColumn())
			{
				String tableName=udfTableObj.getTableNameForUDF();
				String columnName=udfFieldObj.getColumnname();
				String displayName=udfFieldObj.getAliasname();
				String dType = udfFieldObj.getAdminLabel();
				String fieldType=udfFieldObj.getFieldtype();	
				DataObject dObject = getReporDOForSubModuleTable(tableName);
				if((dObject!=null)&&dObject.containsTable("ReportSubModules"))
				{		
					Iterator it = dObject.getRows("ReportSubModules");
					DataObject DO = ResourcesUtil.getInstance().constructDataObject();
					Row row = null;
					while(it.hasNext())
					{
						row  = (Row)it.next();
						Row row1 = new Row("ReportColumnDetails");
						// Each sub-module gets its own row, and all rows are inserted with one add
						// call.
						row1.set("SUBMODULE_ID", row.get("SUBMODULE_ID"));
						row1.set("COLUMN_NAME" , columnName);
						row1.set("DISPLAY_NAME",displayName);
						row1.set("DISPLAY_STATUS", Boolean.TRUE);
						row1.set("MAP2SUBMODULE", new Long(-1l));
						
						if(dType.indexOf("Text Field") >= 0)
						{
							row1.set("DATA_TYPE", new Long(4l));

							if(fieldType.indexOf("Single Line") >= 0 || fieldType.indexOf("Pick List") >= 0 || fieldType.indexOf("Radio") >= 0)
							{
								row1.set("PICKSTATUS", Boolean.TRUE);
							}
						}
						else if(dType.indexOf("Numeric Field") >= 0)
						{
							row1.set("DATA_TYPE", new Long(2l));
						}
						else if(dType.indexOf("Date") >= 0)
						{
							row1.set("DATA_TYPE", new Long(6l));
						}
						else if(dType.indexOf("Cost Field") >= 0)
						{
							row1.set("DATA_TYPE", new Long(3l));
						}
						else if(dType.indexOf("Decimal") >= 0)
						{
							row1.set("DATA_TYPE", new Long(3l));
						}
						
						
						DO.addRow(row1);
					}

					ResourcesUtil.getInstance().add(DO);
				}
			}
		}
		
		/**
		 * Renames the report column to the current alias name in each sub-module of the table,
		 * with one lookup and one update per sub-module. Sub-modules that have no column of this
		 * name are skipped.
		 */
		protected void updateReportColumn() throws Exception{
			if(isToUpdateReportColumn())
			{
				String tableName=udfTableObj.getTableNameForUDF();
				String columnName=udfFieldObj.getColumnname();
				String displayName=udfFieldObj.getAliasname();
				DataObject dObject = getReporDOForSubModuleTable(tableName);
				if (dObject != null && (!dObject.isEmpty()))
				{
					if (dObject.containsTable("ReportSubModules"))
					{
						Iterator it = dObject.getRows("ReportSubModules");
						Row row = null;
						while(it.hasNext())
						{
							row = (Row)it.next();

							// Matched by sub-module id and column name, so only this field's
							// report column is renamed.
							Criteria criteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),row.get("SUBMODULE_ID"), QueryConstants.EQUAL);
							criteria = criteria.and(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL);
							DataObject dObj = DataAccessUtil.getInstance().get("ReportColumnDetails", criteria);

							if (dObj != null && (!dObj.isEmpty()))
							{
								Row row1 = dObj.getFirstRow("ReportColumnDetails");
								row1.set("DISPLAY_NAME", displayName);
								dObj.updateRow(row1);
								ResourcesUtil.getInstance().update(dObj);
							}
						}
					}
				}
			}
		}
		
		
		/**
		 * Alternative response that translates the message through the current user's resource
		 * bundle. Success adds the alias id and column name. Error and Exception both report
		 * "Failure", whereas constructAPIResponse uses a separate lower-case status for each.
		 */
		public JSONObject constructResponseJSON()
		{
			JSONObject  responseJson=new JSONObject();
			try
			{
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				StatusMessageForm responseObj=udfFieldObj.getResponseObj();
				String statusType= responseObj.getStatusType();
				responseStatus status=responseStatus.valueOf(statusType);	
				switch(status)
				{
				case Success:
					responseJson.put("status", "success");
					responseJson.put("columnAliasesId", udfFieldObj.getColumnAliasesId());
					responseJson.put("columnName", udfFieldObj.getColumnname());
					responseJson.put("message", responseObj.getMSGi8nValue(bnd));
					break;					
				case Warning:
					responseJson.put("status", "warning");
					responseJson.put("message", responseObj.getMSGi8nValue(bnd));
					break;					
				case Error:
					responseJson.put("status", "Failure");					
					responseJson.put("message", responseObj.getMSGi8nValue(bnd));
					break;
				case Exception:
					responseJson.put("status", "Failure");
					responseJson.put("message", responseObj.getMSGi8nValue(bnd));
					break;
					
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return responseJson;
		}
		
		/**
		 * Chooses the table for this field type from table_names and falls back to the default
		 * entry. With {"default": "T1", "Pick List": "T2"}, a Pick List field goes to T2 and a
		 * Single Line field to T1. The name is set on the returned object only while udfTableObj
		 * is still null.
		 */
		protected AdditionalFieldTableDetails getTableNamesFromEntityJson(JSONObject tableJson) {
			
			AdditionalFieldTableDetails tableObj = new AdditionalFieldTableDetails();
			try {
				String defaultTable,udfTable = null;
				if(tableJson!=null && tableJson.length()>0) {
					defaultTable = tableJson.optString("default");
					if(getJsonKeyList(tableJson).contains(udfFieldObj.getFieldtype()))
					{
						udfTable = tableJson.optString(udfFieldObj.getFieldtype());
					}
					else {
						udfTable = defaultTable;
					}
					if(udfTableObj == null) {
						tableObj.setTableNameForUDF(udfTable);
					}
				}
					
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return tableObj;
		}
		
		/**
		 * Builds the table details for an add. List views and related tables are taken from the
		 * entity JSON only when the current udfTableObj lacks them; otherwise they are not set on
		 * the returned object, which initAddUdf then installs as udfTableObj.
		 */
		protected AdditionalFieldTableDetails getTableDetailsFromEntityJson(JSONObject entityJson) {
			AdditionalFieldTableDetails tableObj = new AdditionalFieldTableDetails();
			try {
				
				JSONObject tableJson = (JSONObject)entityJson.opt("table_names");
				tableObj = getTableNamesFromEntityJson(tableJson);
				if(udfTableObj == null || udfTableObj.getListViewNames().isEmpty()) {
					tableObj.setListViewNames(populateListFromJsonArray((JSONArray)entityJson.opt("list_view_names")));
				}
				if(udfTableObj == null || udfTableObj.getRelatedTableNames().isEmpty()) {
					tableObj.setRelatedTableNames(getRelatedTableNamesFromEntityJson((JSONObject)entityJson.opt("related_table_names")));
				}
				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return tableObj;
		}
		/**
		 * Returns the keys in JSONObject iteration order. A null object throws inside the try and
		 * yields an empty list.
		 */
		public static ArrayList getJsonKeyList(JSONObject obj) {
			ArrayList jsonKeyList = new ArrayList();
			try {
				Iterator jsonIt = obj.keys();
				while(jsonIt.hasNext()) {
					jsonKeyList.add(jsonIt.next().toString());
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return jsonKeyList;
		}
		/**
		 * A field type listed here with an empty or missing array does not fall back to default;
		 * it gives an empty list. Only a type that is not listed at all uses the default array.
		 */
		protected ArrayList getRelatedTableNamesFromEntityJson(JSONObject relatedTableDetails) {
			ArrayList relatedTablesList = new ArrayList();
			try {
				if(relatedTableDetails!=null && relatedTableDetails.length() > 0) {
					JSONArray defaultRelatedTables = (JSONArray) relatedTableDetails.opt("default");
					JSONArray otherRelatedTables;
					if(getJsonKeyList(relatedTableDetails).contains(udfFieldObj.getFieldtype())) {
						otherRelatedTables = (JSONArray) relatedTableDetails.opt(udfFieldObj.getFieldtype());
						if(otherRelatedTables!=null && otherRelatedTables.length() > 0) {
							relatedTablesList.addAll(populateListFromJsonArray(otherRelatedTables));
						}
					}
					else if(defaultRelatedTables != null && defaultRelatedTables.length() > 0) {
						relatedTablesList.addAll(populateListFromJsonArray(defaultRelatedTables));
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return relatedTablesList;
		}
		
		/**
		 * Keeps only String and Integer elements and skips anything else, such as nested objects,
		 * Longs or JSON nulls. A null or empty array gives an empty list.
		 */
		public static ArrayList populateListFromJsonArray(JSONArray jsonArr) {
			ArrayList detailsList = new ArrayList();
			try {
				if(jsonArr!=null&&jsonArr.length()>0) {
					for(int i=0;i<jsonArr.length();i++) {
						if(jsonArr.get(i) instanceof String) {
							detailsList.add((String)jsonArr.get(i));
						}
						else if(jsonArr.get(i) instanceof Integer) {
							detailsList.add((Integer)jsonArr.get(i));
						}
						
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return detailsList;
		}

		/**
		 * Returns null when the module's JSON has no list_view_names array. A module missing from
		 * the cache throws NullPointerException, which the JSONException catch does not handle.
		 */
		public ArrayList getListViewNamesFromEntityJson() {
			JSONObject entityJson = udfEntityMap.get(getEntity_Name());
			try {
				JSONArray listViewNames= (JSONArray)entityJson.getJSONArray("list_view_names");
				return populateListFromJsonArray(listViewNames);
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Requires all eight keys. It then rejects the entry when both entity_name and
		 * entity_handler are empty, when allowed_fields is empty or starts with null, or when a
		 * non-empty table_names or related_table_names has no default key. The rules are checked
		 * in that order and only the first failure is logged. A null entityJson reports all eight
		 * keys as missing.
		 */
		public static boolean checkIfUdfJsonHasMandatoryKeys(JSONObject entityJson) {
			boolean validity = false;
			try {
			ArrayList udfKeyList = getJsonKeyList(entityJson);
			String[] mandatoryKeys = {"entity_name","entity_handler","roles","allowed_fields","table_names","related_table_names","list_view_names","isDynamicTable"};
			if(!(udfKeyList.isEmpty())&&udfKeyList.containsAll(Arrays.asList(mandatoryKeys))) {
				validity = true;
				ArrayList tableNameList = getJsonKeyList(entityJson.getJSONObject("table_names"));
				ArrayList relatedTableNameList = getJsonKeyList(entityJson.getJSONObject("related_table_names"));
								
				if(entityJson.getString("entity_name").isEmpty()&&entityJson.getString("entity_handler").isEmpty()) {
					validity = false;
					logger.log(Level.INFO,"entity_name cannot be empty");
				}
				else if(entityJson.optJSONArray("allowed_fields").isNull(0)) {
					validity=false;
					logger.log(Level.INFO,"allowed_fields cannot be empty");
				}
				
				else if(!(tableNameList.isEmpty())&&(!tableNameList.contains("default"))) {
					validity=false;
					logger.log(Level.INFO,"table_names doesn't contain default table - default key is missing");
				}
				else if(!(relatedTableNameList.isEmpty())&&(!relatedTableNameList.contains("default"))) {
					validity=false;
					logger.log(Level.INFO,"related_table_names doesn't contain default table - default key is missing");
				}
			}
			else {
				// a modifiable copy, as the fixed-size list cannot remove elements
				List missingKeysList=new ArrayList(Arrays.asList(mandatoryKeys));
				missingKeysList.removeAll(udfKeyList);
				logger.log(Level.INFO,"The following mandatory keys are missing in Json - "+missingKeysList.toString());
			}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return validity;
		}
		/**
		 * Adds duplicate checks on top of the key checks. allowed_fields, list_view_names and the
		 * combined table values must each be free of repeats. For example, {"default": "T1", "Pick
		 * List": "T1"} in table_names fails.
		 */
		public static boolean validateUdfJson(JSONObject entityJson) {
			boolean validity=false;
			try {			
				if(checkIfUdfJsonHasMandatoryKeys(entityJson)) {
					validity=true;
					ArrayList allowedFieldDuplicateList = populateListFromJsonArray(entityJson.optJSONArray("allowed_fields")); 
					ArrayList listViewNamesList = populateListFromJsonArray(entityJson.optJSONArray("list_view_names"));
					ArrayList tableDuplicateCheckList = new ArrayList();

					JSONObject tableObj=(JSONObject) entityJson.opt("table_names");
					if(tableObj.length()>0) {
						ArrayList<String> tableList = getJsonKeyList(tableObj);
						for(int i=0;i<tableList.size();i++) {
							tableDuplicateCheckList.add(tableObj.optString(tableList.get(i)));
						}
					}
					
					JSONObject relatedTables=(JSONObject) entityJson.opt("related_table_names");
					if(relatedTables.length()>0) {
						ArrayList<String> tableList = getJsonKeyList(relatedTables);
						for(int i=0;i<tableList.size();i++) {
							// related_table_names values are arrays, so optString adds each as its
							// string form and compares whole arrays rather than single table
							// names.
							tableDuplicateCheckList.add(relatedTables.optString(tableList.get(i)));
						}
					}
					if(checkIfListHasDuplicates(allowedFieldDuplicateList))	{
						validity=false;
						logger.log(Level.INFO,"allowed_fields cannot contain duplicate elements");
					}
					else if(checkIfListHasDuplicates(listViewNamesList)){
							validity = false;
						logger.log(Level.INFO,"list_view_names cannot contain duplicate elements");
					}
					else if(checkIfListHasDuplicates(tableDuplicateCheckList)) {
						validity = false;
						logger.log(Level.INFO,"table_names/related_table_names cannot contain duplicate elements");
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return validity;
		}
		/**
		 * Uses HashSet, so equality follows equals and hashCode: [a, b, a] becomes a set of 2
		 * against a list of 3, which returns true.
		 */
		public static boolean checkIfListHasDuplicates(List chkList) {
			Set checkSet = new HashSet(chkList);
			boolean ifDuplicateExists = checkSet.size() < chkList.size();
			return ifDuplicateExists;
		}
	
		/**
		 * Reads the whole config file on every call but caches only the requested module, and only
		 * if it validates. A missing or invalid module is not cached, so each later lookup reads
		 * the file again.
		 */
		public static void populateUdfEntityMap(String field_module) {
			try {
				String FileName = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "additionalFields.json";

				FileReaderUtil fileReader = new  FileReaderUtil();
				JSONObject jsonObj = fileReader.getFileAsJsonObject(FileName);
			
				JSONObject moduleJson = (JSONObject) jsonObj.opt(field_module);
				// A module absent from the file gives null here, which fails validation and is
				// only logged.
				if(AdditionalFieldHandler.validateUdfJson(moduleJson)) {
					udfEntityMap.put(field_module, moduleJson);
				}
				else {
					logger.log(Level.INFO,"-Invalid Json details");
					}
				
			}
			catch(ServiceDeskException sd) {
				logger.log(Level.INFO,sd.getMessage());
				sd.printStackTrace();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Returns entity_handler for the module and loads the module on a cache miss. Returns null
		 * when the module is absent or invalid.
		 */
		public static String getModuleHandler(String field_module) {
			String handler_name = null;
			try {
				if(udfEntityMap.containsKey(field_module)) {
					
					handler_name = udfEntityMap.get(field_module).get("entity_handler").toString();
					return handler_name;
				}
				else {
					populateUdfEntityMap(field_module);
					if(udfEntityMap.containsKey(field_module)) {
					handler_name = udfEntityMap.get(field_module).get("entity_handler").toString();
					return handler_name;
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return handler_name;
		}
		
		
		/**
		 * Needs the module JSON already cached; a null entityJson throws and is caught, which
		 * fails init. It sets the allowed types, the cap from maxUDFCount() and the table details,
		 * then runs the name-length, allowed-type and count checks. Each check sets its own
		 * message, and || stops at the first failure.
		 */
		protected void initAddUdf() {
			try {
				if(udfFieldObj.isValidFormForAdd() && getIsInitSuccessful()) {
					
				JSONObject entityJson = udfEntityMap.get(getEntity_Name());
				setAllowedFieldTypes(populateListFromJsonArray(entityJson.getJSONArray("allowed_fields")));
	
				setMaxUDFCount(maxUDFCount());
								
				AdditionalFieldTableDetails tableObj=getTableDetailsFromEntityJson(entityJson);
				setUDFTableObj(tableObj);
				
				if(!isUdfNameAvailable()||!checkIfFieldTypeIsAllowed()||!checkIfMaxCountReached()) {
					setInitSuccessful(false);
				}
				}else {
					
					setInitSuccessful(false);
				}
				}
				catch(Exception e) {
					e.printStackTrace();
					setInitSuccessful(false);
				}
			
		}
		/**
		 * Protected so a subclass can return another cap. The base cap is 50 fields per table,
		 * counted by getUDFCount.
		 */
		protected int maxUDFCount() {
			return 50;
		}
		
		/**
		 * Loads the stored field, points udfTableObj at its table, and compares the stored values
		 * with the request to build updatedParams. It refuses to make a Service field common and
		 * refuses field-type changes not listed in changeable_fields. The name is re-checked only
		 * when it changed. Only a failed name check returns early; the other failures let the
		 * remaining comparisons run.
		 */
		protected void initUpdateUdf() {
			try {
				if(udfFieldObj.isValidFormForUpdate()&&getIsInitSuccessful()) {
						JSONObject obj = getUDF(true);
						setOldUdfDetails(obj);
						ArrayList changedParams = new ArrayList();
						String submodule = udfFieldObj.getSubModule();
						String oldAliasName=obj.optString("aliasName");
						String aliasName = udfFieldObj.getAliasname();
						String tableName=obj.optString("tableName");
						String columnName=obj.optString("columnName");
						
						String defaultVal=obj.optString("default_value");
						String fieldType=obj.optString("fieldType");
						String dataType=obj.optString("dataType");
						ArrayList pickListData=populateListFromJsonArray(obj.optJSONArray("pickListData"));
						String desc=obj.optString("desc");
						int length=obj.optInt("length");
						Boolean only_numbers=obj.optBoolean("only_numbers");
						Boolean iscommon = obj.optBoolean("isCommon");
						Boolean isPII = obj.optBoolean("isPII");
						udfTableObj = new AdditionalFieldTableDetails();
						udfTableObj.setTableNameForUDF(tableName);	
						
						udfFieldObj.setColumnname(columnName);
						
						// iscommon is a Boolean compared with a boolean, so it is unboxed and
						// compared by value.
						if(iscommon!=udfFieldObj.isIscommon()) 
						{
							if(submodule!=null && submodule.equals("Service") && udfFieldObj.isIscommon())
							{
								setInitSuccessful(false);
								udfFieldObj.setResponseObj("Service.additional.Field.not.updated.as.common.additional.field.msg","Error",null,null);
							}
							else {
								changedParams.add("isCommon");
							}
						}
						if(!checkChangeableFieldTypes(fieldType, udfFieldObj.getFieldtype())) {
							setInitSuccessful(false);
							udfFieldObj.setResponseObj("field.type.for.additional.fields.not.changed.msg","Error",null,null);
						}
						// The data type always comes from the stored field, so a request cannot
						// change it.
						udfFieldObj.setDatatype(dataType);
						if(!oldAliasName.equals(aliasName))
						{	
							boolean ifNameAvailable=isUdfNameAvailable();
							if(!ifNameAvailable)
							{
								setInitSuccessful(false);
								return;
							}
							changedParams.add("aliasName");					
						}
						
						if(udfFieldObj.getDescription()!=null && !(udfFieldObj.getDescription()).equals(desc)) {
							
							changedParams.add("descprition");
						}
						
						// getDefaultValue must be non-null here. A stored null default reads back
						// as "" through optString, because put with null removed the key.
						if(!(udfFieldObj.getDefaultValue()).equals(defaultVal)){
							changedParams.add("default_value");
						}
						ArrayList udfPickListVal=udfFieldObj.getPickListValues();
						// A set comparison: the same values in another order are not a change, and
						// an empty or null request list never counts as one.
						if((udfPickListVal!=null)&&(!udfPickListVal.isEmpty())		
								&&((!udfPickListVal.containsAll(pickListData))||(!pickListData.containsAll(udfPickListVal)))){
							changedParams.add("pickListData");
						}
						if(length!=udfFieldObj.getLength()){
							changedParams.add("length");
						}
						if(only_numbers!=udfFieldObj.isOnly_numbers()){
							changedParams.add("only_numbers");
						}
						if(isPII!=udfFieldObj.getIsPII()){
							changedParams.add("isPII");
						}
						udfFieldObj.setUpdatedParams(changedParams);
				}
				else {
					setInitSuccessful(false);
				}
				
				
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Replaces the request input with the stored field through getUDF(true) and
		 * setUDFFromJsontoForm. It then fills related tables from the entity JSON and, when
		 * isDeleteListViewEntries, the list views, each only when udfTableObj has none yet.
		 */
		protected void initDeleteUdf() {
			try {
				
				JSONObject entityJson = udfEntityMap.get(getEntity_Name());
				if(udfFieldObj.isValidFormForDelete() && getIsInitSuccessful()) {
				 
					// A failed copy, for example when getUDF returned null for an unknown id,
					// fails init.
					boolean isSetSuccessful = setUDFFromJsontoForm(getUDF(true));
					
					if(isSetSuccessful) {
						
								
						JSONObject relatedTableObj = (JSONObject) entityJson.opt("related_table_names");
						if(relatedTableObj != null && relatedTableObj.length() > 0 && udfTableObj.getRelatedTableNames().isEmpty()) {
							udfTableObj.setRelatedTableNames(getRelatedTableNamesFromEntityJson(relatedTableObj));
						}
						if(udfTableObj.getListViewNames().isEmpty() && isDeleteListViewEntries()) {
							JSONArray listViewArr = (JSONArray) entityJson.getJSONArray("list_view_names");
							if(listViewArr!=null && listViewArr.length() > 0) {
								udfTableObj.setListViewNames(populateListFromJsonArray(listViewArr));
							}
						}
					}
					else {
						setInitSuccessful(false);
					}
					
					
				}
				else {
					setInitSuccessful(false);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				setInitSuccessful(false);
			}
		}
		
		
		
		/**
		 * Replaces maxUDFCount with a global config value when both keys are given. A missing or
		 * non-numeric value makes parseInt throw and leaves the previous cap in place.
		 */
		protected void setMaxCountFromGlobalConfig(String parameter,String category) {
			try
			{
				if((parameter!=null)&&(category!=null))
				{
					int maxCount=Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter,category));
					setMaxUDFCount(maxCount);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Each value is parsed separately. If the first parse throws, the second value is not
		 * read.
		 */
		protected void setMaxCountForMultiSelect()
		{
			try
			{
				int maxMultiSelectAdditionalFields=Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS","Multi_Select_Additional_Field_Count"));
				setMaxMultiSelectUDF(maxMultiSelectAdditionalFields);					
				int maxOptions=Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED","Multi_Select_Additional_Field"));
				setMaxOptionsForMultiSelectUDF(maxOptions);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		protected void setMaxCountForCheckBox()
		{
			try
			{
				int maxCheckBoxAdditionalFields=Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS","Multi_Select_Additional_Field_Count"));
				setMaxCheckBoxUDF(maxCheckBoxAdditionalFields);					
				int maxOptions=Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED","CheckBox_Additional_Field"));
				setMaxOptionsForCheckBoxUDF(maxOptions);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		protected void setMaxCountForRadio()
		{
			try
			{
				int maxRadioAdditionalFields=Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS","Radio_Additional_Field_Count"));
				setMaxRadioUDF(maxRadioAdditionalFields);					
				int maxOptions=Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED","Radio_Additional_Field"));
				setMaxOptionsForRadioUDF(maxOptions);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Only enforces a limit of 100 characters on the alias name and does not look for existing
		 * names. A 101-character name fails with a message naming the limit.
		 */
		protected boolean isUdfNameAvailable()

		{
			if(udfFieldObj.getAliasname().length()>100)
			{
				udfFieldObj.setResponseObj("sdp.admin.udf.field.length.msg","Error",Arrays.asList("Label Name", "100"),null);
				return false;
			}
			return true;
		}
		
		/**
		 * Sets the table only for modules without isDynamicTable and only while no table is known.
		 * Otherwise udfTableObj must already name the table, or getUDFCount's query fails inside
		 * its try and returns an empty object.
		 */
		protected void initGetUDFCount()
		{
				
			JSONObject entityJson = udfEntityMap.get(getEntity_Name());
			
			if(!entityJson.optBoolean("isDynamicTable") && (udfTableObj == null || udfTableObj.getTableNameForUDF()==null)) {
				AdditionalFieldTableDetails tableObj=getTableNamesFromEntityJson((JSONObject) entityJson.opt("table_names"));
				setUDFTableObj(tableObj);
			}
		}
		
		/**
		 * Reads the id from the first ColumnAliases row of the added DataObject, going through
		 * toString so any numeric type works. Returns null on failure.
		 */
		protected Long getColumnAliasesId (DataObject columnAliasDO) {
			Long columnAliasesId = null;
			try{
				
				if(columnAliasDO != null) {
					Row columnAliasRow=columnAliasDO.getRow("ColumnAliases");				
					String columnAliasesIdStr = columnAliasRow.get("COLUMNALIASESID").toString();
					columnAliasesId = new Long(columnAliasesIdStr);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return columnAliasesId;
		}
		/**
		 * The same type is always allowed. Otherwise changeable_fields must hold an object whose
		 * key is the old type and whose list contains the new type. {"Single Line": ["Multi
		 * Line"]} allows Single Line to Multi Line but not the reverse. Any error returns false.
		 */
		private boolean checkChangeableFieldTypes(String old_field_type,String new_field_type) {
			try
			{
				if(new_field_type.equals(old_field_type)) {
					return true;
				}
				JSONObject entityJson = udfEntityMap.get(getEntity_Name());
				JSONArray changeable_fields = (JSONArray) entityJson.opt("changeable_fields");
				if(changeable_fields !=null && changeable_fields.length() > 0) {
					JSONObject json;
					for (int i = 0 ; i < changeable_fields.length(); i++) {
						json = (JSONObject) changeable_fields.get(i);
						if (json.has(old_field_type)) {
							ArrayList fields_list = populateListFromJsonArray(json.optJSONArray(old_field_type));
							if(fields_list.contains(new_field_type)) {
								return true;
							}
						}
					}
				}
				return false;

			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	
		/**
		 * Joins the type's API name and the alias id with "_"; for id 301 the name ends in _301.
		 */
		public String getDynamicFieldName(String fieldType,Long columnAliasesId) throws Exception {
			CustomModuleConstants.CustomFieldType cus_fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
			String fieldName=cus_fieldType.getApiName()+"_"+columnAliasesId;
			return fieldName;
		}
}
