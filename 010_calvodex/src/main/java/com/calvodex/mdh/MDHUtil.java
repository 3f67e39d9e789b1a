/*
 * Sets up and tears down per-portal helpdesk data. It seeds CMDB attributes, CI types and the CI
 * relationship association from a JSON file, writes per-portal configuration rows, and copies or
 * deletes per-portal files under the server directory. It also keeps a map of SDAdmin users to
 * account ids, cached when a cache repository is present. Many methods act on the portal held in
 * MDHThreadLocal; the overloads that take a helpdesk id set it, call the no-argument form, and
 * restore the previous id in a finally block. CMDB seeding depends on the order used by
 * initializeCMDBModule: attributes, icons, types, then attributes that need the types. Database
 * writes go through DataAccessUtil or ResourcesUtil data objects, and entity creation goes through
 * SDPAPIUtil calls whose failures in the CMDB steps are logged rather than thrown.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.AEApprovalReminderUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance handed out by getInstance; its instance fields hold only the server
 * directory and file separator used to build the per-portal file paths below.
 */
public class MDHUtil {
	private static Logger out = Logger.getLogger(MDHUtil.class.getName());
	private static MDHUtil util = null;
	/**
	 * Root of every per-portal file path built from serverHome; read from the server.dir system
	 * property once, when the instance is created, so a later change to the property is not seen.
	 */
	private final String serverHome = System.getProperty("server.dir");
	private final String separator = File.separator;
	
	/**
	 * Key under which the SDAdmin user-to-account map is stored in the cache repository.
	 */
	private static final String HELPDESK_SDADMIN_INFO = "HELPDESK_SDADMIN_INFO";
	/**
	 * Role name matched against AaaRole.NAME in the query and against role names in user JSON
	 * beans.
	 */
	private static final String SDADMIN = "SDAdmin";
	/**
	 * JSON keys read from the landing page customization and personalization data in
	 * getRedirectUrlForLandingPage.
	 */
	private static final String LANDING_TYPE = "landing_type";
	private static final String TAB = "tab";
	private static final String TEMPLATE = "template";
	private static final String MODULE = "module";
	private static final String SUB_MODULE = "sub_module";
	private static final String SUB_MODULES = "sub_modules";
	private static final String LANDING_PAGE = "landing_page";
	private static final String LANDINGPAGE = "landingpage";
	private static final String USER = "user";
	private static final String TECHNICIAN = "technician";
	private static final String IS_ALLOWED_TO_CUSTOMIZE = "is_allowed_to_customize";

	/**
	 * Keys of the module and sub-module entries: the id is matched and the url is returned.
	 */
	private static final String ID = "id";
	private static final String URL = "url";
	private static final String HOME = "home";

	/**
	 * Redirect targets for a template landing page; the template form has the template id appended
	 * to it.
	 */
	private static final String WORORDER_NEW_URL = "/WorkOrder.do?woMode=newWO";
	private static final String WORORDER_TEMPLATE_URL = "/WorkOrder.do?woMode=newWO&reqTemplate=";
	
	/**
	 * Private so that getInstance is the only way to obtain an instance.
	 */
	private MDHUtil() {
		
	}
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static MDHUtil getInstance() {
		if(util == null) {
			util = new MDHUtil();
		}
		return util;
	}

	/**
	 * Reads the seed JSON from server.home/cmdb/files/<filename> and does nothing when the file is
	 * absent. The order matters: icons must exist before the types that look up their icon id by
	 * name, and the second attribute batch refers to types added just before it. A missing
	 * ci_attributes, icon, ci_types or ci_attributes_after_citype_add key throws from
	 * getJSONArray; only the report array is optional.
	 */
	public void initializeCMDBModule(String filename) throws Exception {
		File file = new File(System.getProperty("server.home") + File.separator + "cmdb" + File.separator + "files" + File.separator + filename);
		if (file.exists()) {
			JSONObject jsonObject = APIFrameworkUtil.getJSONObjectFromFile(file);
			
			//ci attributes addition before ci types addition
			JSONArray ciArray = jsonObject.getJSONArray("ci_attributes");
			addCIAttributes(ciArray);
			//icon addition
			JSONArray iconArray = jsonObject.getJSONArray("icon");
			JSONObject iconObj = addCItypeICON(iconArray);
			//default ci types addition
			JSONArray ciTypeArray = jsonObject.getJSONArray("ci_types");
			// The report array is optional and is replaced by an empty array when absent, so
			// addCITypes never receives null for it.
			JSONArray reportArray = jsonObject.optJSONArray("cmdb_report_for_default_attribute");
			reportArray = reportArray == null ? new JSONArray() : reportArray;
			addCITypes(ciTypeArray, reportArray, iconObj);
			//ci attributes addition after default citypes added
			ciArray = jsonObject.getJSONArray("ci_attributes_after_citype_add");
			addCIAttributes(ciArray);
		}
	}	
	
	/**
	 * Registers the per-portal CI flex tables for the cmdb category, with table names suffixed by
	 * the helpdesk id; for example, id 5 gives CIAdditionalFields_5 and CIMultiSelectTable_5.
	 */
	public void addEntityCategoryConfigEntry(Long helpdeskID) throws Exception {
		// Inserting entries for category mapping w.r.t to the newly added
		// helpdesk portal
		Row row = new Row("EntityCategoryConfig");
		row.set("CATEGORY_ID", CustomModuleUtil.getCategoryId("cmdb"));
		row.set("CURRENT_TABLE", ("CIAdditionalFields_" + helpdeskID));
		row.set("CURRENT_MULTISELECT_TABLE", ("CIMultiSelectTable_" + helpdeskID));

		// Maximum count for fields in Flex table
		row.set("TOTAL_FIELDS", Long.valueOf("0"));
		row.set("MAX_FIELDS", Long.valueOf("1500"));
		row.set("HELPDESKID", helpdeskID);

		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}
	
	/**
	 * Creates each attribute through the udf_field add API. In a second pass it bulk-adds each
	 * created attribute's options through /udf_fields/<id>/options, because the options need the
	 * id returned by the add. A failed attribute is logged, its options are dropped, and the loop
	 * continues with the next entry.
	 */
	private void addCIAttributes(JSONArray ciArray) throws Exception {
		Long attributeID = null;
		HashMap<Long, JSONArray> optionsMap = new HashMap<>();
		int index = 0;
		while(index < ciArray.length()) {
			// Reset on each pass so that a failed add never reuses the previous attribute's id for
			// its options.
			attributeID = null;
			JSONObject jObj = ciArray.getJSONObject(index);
			// Shallow copy holding all of the entry's keys, so removing options below leaves jObj
			// intact for the later options lookup.
			JSONObject inputJSON = new JSONObject(jObj, JSONObject.getNames(jObj));
			// Options are not sent with the field itself; they are added in the second pass once
			// the field id is known.
			inputJSON.remove("options");
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("udf_field", null, inputJSON, MDHThreadLocal.getUserId(), Boolean.valueOf("true"), Boolean.valueOf("true"), Boolean.valueOf("true"), Boolean.valueOf("false"), null, Boolean.valueOf("false"), Boolean.valueOf("false"));
			JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.ADD);
			if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				JSONObject responseJSON = (JSONObject) resultJSON.opt("udf_field");
				attributeID = responseJSON.getLong("id");
			}
			else {
				out.log(Level.INFO, "METHOD : addCIAttributes");
				out.log(Level.INFO, "CI attribute creation failed");
				out.log(Level.INFO, "Error while adding CI attribute :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
			}
			// Only attributes that were created and that declare options are queued; an entry with
			// options whose add failed contributes nothing.
			if(attributeID != null && jObj.has("options")) {
				optionsMap.put(attributeID, jObj.getJSONArray("options"));
			}
			index++;
		}
		
		if(!optionsMap.isEmpty()) {
			for(Map.Entry<Long, JSONArray> entry : optionsMap.entrySet()){  
				// For attribute id 42 the path is /udf_fields/42/options, with that attribute's
				// option array as the bulk payload.
				String urlPath = ("/udf_fields/" + entry.getKey() + "/options");
				APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("option", urlPath, entry.getValue(), MDHThreadLocal.getUserId(), true, true, false, false, null, false, Boolean.FALSE);
				if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					out.log(Level.INFO, "METHOD : addCIAttributes");
					out.log(Level.INFO, "CI attribute option creation failed");
					out.log(Level.INFO, "Error while adding CI attribute options:" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
				}
			}
		}
	}
	
	/**
	 * Adds the ci type icons and returns a map of ci type name to media id.
	 */
	public JSONObject addCItypeICON(JSONArray jArray) throws Exception{
		// Maps each ci type name to the media id of its icon. One icon entry can serve several
		// types; an entry listing two type names puts both names under the same media id.
		JSONObject toReturnJSON = new JSONObject();
		for (int i = 0;i < jArray.length(); i++) {
			JSONObject jObj = jArray.getJSONObject(i);
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("FileInfo");
			row.set("NAME", jObj.getString("name"));
			row.set("PATH", jObj.getString("path"));
			row.set("SIZE", jObj.getString("size"));
			row.set("TYPE", "image/svg+xml");
			dObj.addRow(row);
			// Links the MediaDetails row to the FileInfo row through the FILEID value the new row
			// holds at this point; both rows are added together in the single add call below.
			Object fileID = row.get("FILEID");
			row = new Row("MediaDetails");
			row.set("FILEID", fileID);
			row.set("IS_ENTITY_ASSOCIATED", "true");
			row.set("MODULE", "ci_type");
			row.set("ADDEDBY", ServiceDeskUtil.getInstance().getSystemUser());
			row.set("ADDEDON", Integer.valueOf(1));
			dObj.addRow(row);
			// The object returned by the add is the one the new MEDIAID is read from.
			dObj = DataAccessUtil.getInstance().add(dObj);
			Long mediaID = (Long) dObj.getFirstValue("MediaDetails", "MEDIAID");
			JSONArray ciTypeArr = jObj.getJSONArray("ci_type");
			for(int j = 0; j < ciTypeArr.length(); j++) {
				// A type name listed under more than one icon keeps the media id of the last one,
				// since put overwrites the earlier value.
				toReturnJSON.put(ciTypeArr.getString(j), mediaID);
			}
		}
		return toReturnJSON;
	}
	
	/**
	 * Sends each ci type to the ci_type API after setting its icon to the media id mapped to its
	 * name; a name with no icon entry throws from getLong. The type named cmdb is updated in place
	 * rather than added, using the ENTITY_ID of the cmdb EntityDefinition row. When that update
	 * succeeds, its default fields are locked, the report module entry is added and the CI
	 * relationship association is built.
	 */
	private void addCITypes(JSONArray ciTypeArray, JSONArray reportArray, JSONObject iconObj) throws Exception {
		int index = 0;
		while(index < ciTypeArray.length()) {
			JSONObject jObj = ciTypeArray.getJSONObject(index);
			// The icon is written into the input object itself, so the caller's array entries are
			// changed.
			jObj.put("icon", new JSONObject().put("id", iconObj.getLong(jObj.getString("name"))));
			APIRequest apiRequest = null;
			if("cmdb".equals(jObj.getString("name"))) {
				Long cmdbEntityId = null;
				// When no cmdb EntityDefinition row exists, cmdbEntityId stays null and the update
				// is sent with a null id and the path ci_types/null.
				DataObject cmdbDo = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cmdb", 0));
				if(!cmdbDo.isEmpty()) {
					Row cmdbRow = cmdbDo.getRow("EntityDefinition");
					cmdbEntityId = cmdbRow.getLong("ENTITY_ID");
				}
				apiRequest = SDPAPIUtil.invokeUpdateAPI("ci_type", cmdbEntityId, "ci_types/" + cmdbEntityId, jObj, MDHThreadLocal.getUserId(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
			}
			else {
				apiRequest = SDPAPIUtil.invokeAddAPI("ci_type", "ci_types", jObj, MDHThreadLocal.getUserId(), Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE);
			}
			JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.ADD);
			// A failure is logged and the loop moves on to the next type, so one bad type does not
			// stop the rest.
			if(!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				out.log(Level.INFO, "METHOD : addCITypes");
				out.log(Level.INFO, "CI type creation failed ");
				out.log(Level.INFO, "Error while creating CItype :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
			}
			else {
				String entityName = jObj.getString("name");
				if("cmdb".equals(entityName)) {
					// The id is read from the result of this call, which for the cmdb branch is
					// the updated root type.
					Long ciTypeId = resultJSON.getJSONObject("ci_type").getLong("id");
					updateFieldAsNonRemovable(ciTypeId);
					addReportModuleEntry();
					createdCustomAssociation(ciTypeId);
				}
			}
			
			index++;
		}
	}

	/**
	 * Marks the default fields (name, description, status, site) of the given ci type as non removable.
	 */
	private void updateFieldAsNonRemovable(Long typeId) throws Exception {
		// Finds the EntityFieldMapping rows of the given type whose field, joined through FIELD_ID
		// to ColumnAliases, has one of these API names. It sets IS_REMOVABLE to false on each row
		// and writes them all back in one update.
		String[] fieldNames = new String[]{"name", "description", "status", "site"};
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
		Join join = new Join("EntityFieldMapping", "ColumnAliases", new String[]{"FIELD_ID"}, new String[]{"COLUMNALIASESID"}, 1);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(new Column("EntityFieldMapping", "FIELD_ID"));
        selectQuery.addSelectColumn(new Column("EntityFieldMapping", "ENTITY_ID"));
        selectQuery.addSelectColumn(new Column("EntityFieldMapping", "IS_REMOVABLE"));
        selectQuery.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), typeId, 0));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        Iterator<Row> rowIterator = dataObject.getRows("EntityFieldMapping");
        while(rowIterator.hasNext()){
        	Row row  = rowIterator.next();
        	row.set("IS_REMOVABLE", false);
        }
        ResourcesUtil.getInstance().update(dataObject);
	}
	/**
	 * Adds a Report_Modules row for cmdb and maps it to the Tabular Reports and Matrix Reports
	 * types. Any exception, including one from looking up either report type, is logged and
	 * swallowed, so the caller carries on.
	 */
	public void addReportModuleEntry() {
		try {
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("Report_Modules");
			row.set("MODULE_NAME", "sdp.header.cmdb");
			row.set("ENTITY_NAME", "cmdb");
			row.set("ORDERID", Integer.valueOf(999));
			row.set("IS_API", Boolean.valueOf(true));
			dataObject.addRow(row);
			// Filling generated values before the add gives the new row its MODULE_ID, which both
			// mapping rows below need.
			dataObject = DataAccessUtil.getInstance().fillGeneratedValues(dataObject);
	
			Long typeId = DataAccessUtil.getInstance().get("CustomReportTypes", new Criteria(new Column("CustomReportTypes", "NAME"), "Tabular Reports", 0)).getRow("CustomReportTypes").getLong("TYPE_ID");
			Long moduleId = dataObject.getRow("Report_Modules").getLong("MODULE_ID");
			row = new Row("ReportModuleMapping");
			row.set("TYPE_ID", typeId);
			row.set("MODULE_ID", moduleId);
			dataObject.addRow(row);
	
			typeId = DataAccessUtil.getInstance().get("CustomReportTypes", new Criteria(new Column("CustomReportTypes", "NAME"), "Matrix Reports", 0)).getRow("CustomReportTypes").getLong("TYPE_ID");
			row = new Row("ReportModuleMapping");
			row.set("TYPE_ID", typeId);
			row.set("MODULE_ID", moduleId);
			dataObject.addRow(row);
	
			// The module row and both mapping rows are inserted in this single add.
			DataAccessUtil.getInstance().add(dataObject);
		}
		catch (Exception exception) {
			out.log(Level.INFO,"Exception occured while adding an entry in report_modules : " + exception);
		}
	}

	/**
	 * Builds the CI-to-CI relationship association for the root type in dependency order. The
	 * EntityDefinition comes first because its id is used by the relationship, field and config
	 * rows, and the column alias comes next because its id is the field the mapping attaches. The
	 * two module resets run only after all rows are written.
	 */
	private void createdCustomAssociation(Long ciTypeId) throws Exception{
		Long entityId = doEntityDefinitionInsert();
		doModuleRelationshipInsert(entityId, ciTypeId);
		Long columnAliasId = doColumnAliasInsert(entityId, ciTypeId);
		doColumnAliasMappingInsert(columnAliasId, ciTypeId);
		doEntityCategoryConfigInsert(entityId);
		SDModuleUtil.resetSDModule("association_ci_relationship");
		SDModuleUtil.resetSDModule("cmdb");
	}

	/**
	 * Writes the association_ci_relationship entity definition through update and returns the
	 * first ENTITY_ID in the result, or null when the returned object is empty.
	 */
	private Long doEntityDefinitionInsert() throws Exception{
		Row entityRow = new Row("EntityDefinition");
		entityRow.set("API_NAME", "association_ci_relationship");
		entityRow.set("DISPLAY_NAME", "admin.association.name");
		entityRow.set("ENTITY_TYPE", "Association");
		// Since this is a system generated record so using the system user from
		// Table.
		entityRow.set("CREATED_BY", ServiceDeskUtil.getInstance().getSystemUser());
		entityRow.set("UPDATED_BY", ServiceDeskUtil.getInstance().getSystemUser());
		entityRow.set("CREATED_TIME", System.currentTimeMillis());
		entityRow.set("UPDATED_TIME", System.currentTimeMillis());
		entityRow.set("HANDLER", "InstanceRelationshipHandler");
		entityRow.set("VALIDATOR", "InstanceRelationshipValidator");
		entityRow.set("TRANSFORMER", "InstanceRelationshipTransformer");
		// The event listeners for this entity
		entityRow.set("LISTENERS", "[\"CIRelationshipListener\"]");
		// Publishes the EntityDefinition in API
		entityRow.set("PUBLISH_API", Boolean.valueOf(true));
		// Other Entity Definition Config
		entityRow.set("FIELDNAME_IN_HISTORYDIFF", Boolean.valueOf(true));
		entityRow.set("IS_DEFAULT", Boolean.valueOf(true));
		entityRow.set("LOAD_FROM_DB", Boolean.valueOf(true));
		entityRow.set("CATEGORY_ID", CustomModuleUtil.getCategoryId("ci_type_association"));
		DataObject entityDataObject = DataAccessUtil.getInstance().constructDataObject();
		entityDataObject.addRow(entityRow);
		DataObject dataObject = DataAccessUtil.getInstance().update(entityDataObject);
		if (!dataObject.isEmpty()) {
			Long entityId = (Long) dataObject.getFirstValue("EntityDefinition", "ENTITY_ID");
			return entityId;
		}
		return null;
	}
	
	/**
	 * Links the association entity to the root type as both source and destination with
	 * many_to_many cardinality, so CIs relate to other CIs; the relationships are stored in the
	 * InstanceRelationship table.
	 */
	private void doModuleRelationshipInsert(Long entityId, Long ciTypeId) throws Exception{
		Row moduleRelationshipRow = new Row("ModuleRelationship");
		moduleRelationshipRow.set("ENTITY_ID", entityId);
		moduleRelationshipRow.set("SOURCE_MODULEID", ciTypeId);
		moduleRelationshipRow.set("DESTINATION_MODULEID", ciTypeId);
		moduleRelationshipRow.set("ASSOCIATION_TYPEID", null);
		moduleRelationshipRow.set("CARDINALITY", "many_to_many");
		moduleRelationshipRow.set("SOURCE_DISPLAY_NAME", "CI Relationship");
		moduleRelationshipRow.set("DESTINATION_DISPLAY_NAME", "CI Relationship");
		moduleRelationshipRow.set("SOURCE_API_NAME", "assoc_ci_relationship");
		moduleRelationshipRow.set("SOURCE_API_PLURAL_NAME", "assoc_ci_relationships");
		moduleRelationshipRow.set("DESTINATION_API_NAME", "assoc_ci_relationship");
		moduleRelationshipRow.set("DESTINATION_API_PLURAL_NAME", "assoc_ci_relationships");
		moduleRelationshipRow.set("TABLENAME", "InstanceRelationship");
		DataObject moduleRelationshipDataObject = DataAccessUtil.getInstance().constructDataObject();
		moduleRelationshipDataObject.addRow(moduleRelationshipRow);
		DataAccessUtil.getInstance().update(moduleRelationshipDataObject);
	}
	
	/**
	 * Adds the assoc_ci_relationships column alias that references the association entity. It also
	 * adds the association's own fields (id, source, destination, relationship_type, is_inverse)
	 * through SDModuleUtil.addFieldAndMapping, all into one data object written by a single
	 * update. Returns the first COLUMNALIASESID in the result, or null when the result is empty.
	 */
	private Long doColumnAliasInsert(Long entityId, Long ciTypeId) throws Exception{
		Row columnAliasRow = new Row("ColumnAliases");
		columnAliasRow.set("TABLENAME", "InstanceRelationship");
		columnAliasRow.set("COLUMNNAME", "INSTANCE_ID");
		columnAliasRow.set("ALIASNAME", "CI Relationships");
		columnAliasRow.set("ADMINLABEL", "Text Field 1");
		columnAliasRow.set("FIELD_TYPE", "Pick List");
		columnAliasRow.set("CATEGORY_ID", CustomModuleUtil.getCategoryId("ci_type_association"));
		columnAliasRow.set("API_NAME", "assoc_ci_relationships");
		columnAliasRow.set("IS_UDF", Boolean.valueOf(false));
		columnAliasRow.set("STANDALONE_CRUD", Boolean.valueOf(true));
		columnAliasRow.set("REFERENCE_ENTITY_ID", entityId);
		columnAliasRow.set("FORM_FIELD", Boolean.valueOf(false));
		columnAliasRow.set("COLLECTION", Boolean.valueOf(true));
		DataObject columnAliasDataObject = DataAccessUtil.getInstance().constructDataObject();
		columnAliasDataObject.addRow(columnAliasRow);
		SDModuleUtil.addFieldAndMapping(columnAliasDataObject, "InstanceRelationship", entityId, null, true, "id", "", "INSTANCE_ID", "long", null, null, true, true, false, false, true, true, null);
		// Source and destination both reference the root ci type id, matching the
		// self-relationship set up in doModuleRelationshipInsert.
		SDModuleUtil.addFieldAndMapping(columnAliasDataObject, "InstanceRelationship", entityId, null, false, "source", "source", "SOURCE_INSTANCE_ID", null, null, ciTypeId, true, true, true, false, true, true, null);
		SDModuleUtil.addFieldAndMapping(columnAliasDataObject, "InstanceRelationship", entityId, null, false, "destination", "destination", "DESTINATION_INSTANCE_ID", null, null, ciTypeId, true, true, true, false, true, false, null);
	
		SelectQuery selectQuery = new SelectQueryImpl(new Table("EntityDefinition"));
		selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "association_type", 0));
		// relationship_type references the association_type entity, whose id is looked up here
		// before its field is added.
		Long associationTypeEntityId = (Long) (DataAccessUtil.getInstance().get(selectQuery)).getFirstValue("EntityDefinition", "ENTITY_ID");
		SDModuleUtil.addFieldAndMapping(columnAliasDataObject, "InstanceRelationship", entityId, null, false, "relationship_type", "relationship_type", "ASSOCIATION_TYPEID", null, null, associationTypeEntityId, true, true, false, false, false, false, null);
		// is_inverse is passed a null table and column name, unlike the fields above, and is typed
		// as a boolean.
		SDModuleUtil.addFieldAndMapping(columnAliasDataObject, null, entityId, null, false, "is_inverse", "", null, FieldType.BOOLEAN.getTypeAsStr(), null, null, true, false, false, true, true, false, null);
		DataObject dataObject = DataAccessUtil.getInstance().update(columnAliasDataObject);
		if (!dataObject.isEmpty()) {
			Long columnAliasId = (Long) dataObject.getFirstValue("ColumnAliases", "COLUMNALIASESID");
			return columnAliasId;
		}
		return null;
	}
	
	/**
	 * Adds an EntityFieldMapping row that attaches the field id returned by doColumnAliasInsert to
	 * the root CI type.
	 */
	private void doColumnAliasMappingInsert(Long fieldId, Long ciTypeId) throws Exception{
		Row entityFieldRow = new Row("EntityFieldMapping");
		entityFieldRow.set("ENTITY_ID", ciTypeId);
		entityFieldRow.set("FIELD_ID", fieldId);
		DataObject dataObjectForEntityField = DataAccessUtil.getInstance().constructDataObject();
		dataObjectForEntityField.addRow(entityFieldRow);
		DataAccessUtil.getInstance().update(dataObjectForEntityField);
	}
	
	/**
	 * Registers InstanceRelationship as the current table of the association entity under the
	 * ci_type_association category, with a cap of 90 fields.
	 */
	private void doEntityCategoryConfigInsert(Long entityId) throws Exception {
		Row row = new Row("EntityCategoryConfig");
		row.set("CATEGORY_ID", CustomModuleUtil.getCategoryId("ci_type_association"));
		row.set("ENTITY_ID", entityId);
		row.set("CURRENT_TABLE", "InstanceRelationship");
		row.set("MAX_FIELDS", Integer.valueOf(90));
		DataObject entConfDO = DataAccessUtil.getInstance().constructDataObject();
		entConfDO.addRow(row);
		DataAccessUtil.getInstance().update(entConfDO);
	}
	
	/**
	 * Runs getSDAdminList with the given portal set in MDHThreadLocal and restores the previous
	 * portal afterwards, even when it throws. A null id returns null without touching the
	 * thread-local.
	 */
	public Map<Long, Long> getSDAdminList(Long helpdeskID) throws Exception{
		if (helpdeskID != null) {
			Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
			try {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				return getSDAdminList();
			}
			finally {
				MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
			}
		}

		return null;
	}
	
	/**
	 * Deletes the IndexTable rows of the given dynamic tables along with their child rows.
	 * @param dynamicTables
	 * @throws Exception
	 */
	protected void deleteLuceneDynamicRows(String[] dynamicTables) throws Exception {
	
		// Criteria on IndexTable.NAME against the given table names; each matching row is removed
		// with its child rows by deleteIndexTableRow.
		Criteria cri = new Criteria(Column.getColumn("IndexTable", "NAME"), dynamicTables, 8);

		DataObject indexTableDO = DataAccessUtil.getInstance().get("IndexTable", cri);
		if (indexTableDO != null && !indexTableDO.isEmpty() && indexTableDO.containsTable("IndexTable")) {
			Iterator<?> iterator = indexTableDO.getRows("IndexTable");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();

				Long indexTableId = row.getLong("INDEXTABLEID");

				// Delete the records from the indextables.
				deleteIndexTableRow(indexTableId);
			}
		}
	}

	/**
	 * Deletes an IndexTable row after first deleting, depth first, every row whose PARENTTABLEID
	 * points to it, so children go before their parent. For a chain A, B, C where C's parent is B
	 * and B's parent is A, C is deleted first, then B, then A.
	 */
	private void deleteIndexTableRow(Long parentTableID) throws Exception {
		Criteria c = new Criteria(Column.getColumn("IndexTable", "PARENTTABLEID"), parentTableID, 0);
		DataObject dataObject = DataAccessUtil.getInstance().get("IndexTable", c);
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator<?> iterator = dataObject.getRows("IndexTable");
			while (iterator.hasNext()) {
				Row indexTableRow = (Row) iterator.next();
				Long indexTableID = indexTableRow.getLong("INDEXTABLEID");
				deleteIndexTableRow(indexTableID);
			}
		}
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableID, 0));
	}

	/**
	 * For each helpdesk-specific search module, resolves the first primary key column of its base
	 * table and asks the index util to apply the operation to that portal's documents for the
	 * module.
	 */
	protected void deleteIndexRecords(Long helpdeskId) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SearchModule", "ISHELPDESKSPECIFIC"), Boolean.valueOf(true), 0);
		DataObject dataObject = DataAccessUtil.getInstance().get("SearchModule", cri);
		// The operation starts as delete and is switched to update for SDUser modules.
		Long operation = LuceneIndexUtil.OPERATION_DELETE;

		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator<?> iterator = dataObject.getRows("SearchModule");
			String baseTable, pkColumnName;
			Long moduleId;
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();

				moduleId = row.getLong("MODULEID");
				baseTable = row.getString("BASETABLE");

				TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
				// Only the first primary key column is used; it is taken from the base table
				// before any switch to PortalUsers.
				pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);

				// SDUser records are updated through PortalUsers instead of being deleted
				if ("SDUser".equals(baseTable)) {
					operation = LuceneIndexUtil.OPERATION_UPDATE;
					baseTable = "PortalUsers";
				}

				// Remove the records from the index files.
				LuceneIndexUtil.getInstance().updateDocuments(baseTable, pkColumnName, moduleId, helpdeskId, operation);
			}
		}
	}
	
	/**
	 * Returns the SDAdmin map of user id to account id. It comes from the cache repository when
	 * that repository is an SDPCacheRepositoryImpl holding the key; otherwise it is built from
	 * AaaLogin, AaaAccount, SDAuthorizedRole and AaaRole rows where the role name is SDAdmin.
	 * Callers add and remove entries on the returned map directly.
	 */
	public Map<Long, Long> getSDAdminList() throws Exception {
		Map<Long, Long> sdAdminDetails = null;
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		
		if(cacheRepository != null) {
			sdAdminDetails = (Map<Long, Long>) cacheRepository.getFromCache(HELPDESK_SDADMIN_INFO);
		}
		
		// Null here means there is no cache or no entry, so the map is rebuilt from the database.
		if(sdAdminDetails == null) {
			sdAdminDetails = new HashMap<Long, Long>();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
			sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
			sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
			sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
			sql.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 2));
			sql.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
			sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), SDADMIN, 0, false));
			DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
			if (rolesDO.containsTable("AaaLogin")) {
				Row rowObj = null;
				Long userID = null, loginID = null;
				for (Iterator<?> it = rolesDO.getRows("AaaLogin"); it.hasNext();) {
					rowObj = (Row) it.next();
					loginID = rowObj.getLong("LOGIN_ID");
					userID = rowObj.getLong("USER_ID");
					// The account is looked up by LOGIN_ID in the result already fetched, not by a
					// new query; a login with no matching account row is left out of the map.
					rowObj = rolesDO.getRow("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, 0));
					if (rowObj != null) {
						sdAdminDetails.put(userID, rowObj.getLong("ACCOUNT_ID"));
					}

					if (cacheRepository != null) {
						// Stores the map under HELPDESK_SDADMIN_INFO when a cache repository is
						// available.
						cacheRepository.addToCache(HELPDESK_SDADMIN_INFO, sdAdminDetails);
					}
				}
			}
		}
		
		return sdAdminDetails;
	}
	
	/**
	 * Copies the default template images folder into the portal's SSP_<id>/PreviewImages folder;
	 * for id 7 the target is custom/widgets/SSP_7/PreviewImages. The true flag keeps file dates.
	 * Errors are printed and swallowed.
	 */
	public void copyDefaultTemplateThumbnailsZC(Long helpdeskID){
		out.log(Level.INFO, ">>>>> copyDefaultTemplateThumbnailsZC method invoked...");
		try {
			String defaultImageDir = serverHome + separator + "custom" + separator + "widgets" + separator + "SSPTemplateImages";
			String destinationDir = serverHome + separator + "custom" + separator + "widgets" + separator + "SSP_"+ helpdeskID + separator + "PreviewImages";
			File src = new File(defaultImageDir);
			File dest = new File(destinationDir);
			FileUtils.copyDirectory(src, dest, true); // copies default thumbnails
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Reads default_canvas_esm.json from the Helpdesk conf folder and adds it as a canvas for the
	 * current user. When the file is absent, the add is still invoked with a null input.
	 * Exceptions are printed and swallowed.
	 */
	public void createESMCanvasPage() throws Exception {
		try {
			// Creating the canvas entry for esm

			String config_filepath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "Helpdesk" + File.separator + "default_canvas_esm.json";
			File file = new File(config_filepath);
			JSONObject canvasInputJson = null;
			if (file.exists()) {
				canvasInputJson = CommonUtil.getInstance().readJSONFile(config_filepath);
			}
			
			SDPAPIUtil.invokeAddAPI("canvas", "/canvas", canvasInputJson, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Looks up the CrmViewSettings row named ESMCanvas and deletes the canvas with that CONFIGID
	 * through the delete API; any exception is printed and swallowed.
	 */
	protected void deleteESMCanvasPage() {
		try {
			// Deleting a canvas made for esm
			out.log(Level.INFO, ">>>>> deleteESMCanvasPage method invoked...");
			SelectQueryImpl sql = new SelectQueryImpl(new Table("CrmViewSettings"));
			Criteria nameCrit = new Criteria(Column.getColumn("CrmViewSettings", "VIEWNAME"), "ESMCanvas", 0);
			sql.addSelectColumn(Column.getColumn("CrmViewSettings", "VIEWNAME"));
			sql.addSelectColumn(Column.getColumn("CrmViewSettings", "CONFIGID"));
			sql.setCriteria(nameCrit);

			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Row esmRow = dataObject.getRow("CrmViewSettings");
			SDPAPIUtil.invokeDeleteAPI("canvas", esmRow.getLong("CONFIGID"), "canvas", ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * With the given portal set in MDHThreadLocal, schedules the daily approval reminder and
	 * clarification reminder for each one enabled in approval config, and names each schedule with
	 * the helpdesk id as a suffix. The previous portal is restored in finally, and errors are
	 * printed.
	 */
	protected void updateApprovalRemainder(Long helpdeskID) {
		out.log(Level.INFO, ">>>>> updateApprovalRemainder method invoked...");
		Long backgroundPortalId = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(helpdeskID);
			String isApprovalReminderEnabled = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "APPROVAL_REMINDER");

			if (isApprovalReminderEnabled.equals("true")) {

				// the minutes to run the schedule
				String ApprovalScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_REMINDER");

				if (ApprovalScheduleTimeInMins == null) {
					ApprovalScheduleTimeInMins = "600";
				}
				// The stored schedule time is in minutes and is split into hour and minute: the
				// default 600 gives hour 10 and minute 0, while 615 gives 10 and 15.
				Integer remindTimeInMins = Integer.valueOf(ApprovalScheduleTimeInMins);
				AEApprovalReminderUtil.getInstance().scheduleDaily("ApprovalReminderSchedule_" + helpdeskID, remindTimeInMins / 60, (remindTimeInMins % 60));
			}

			isApprovalReminderEnabled = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ISENABLED", "APPROVAL_CLARIFICATION_REMINDER");
			if (isApprovalReminderEnabled.equals("true")) {
				// the minutes to run the schedule
				String ApprovalClarificationScheduleTimeInMins = ApprovalConfigUtil.getInstance().getApprovalConfigValue("ScheduleTime", "APPROVAL_CLARIFICATION_REMINDER");
				if (ApprovalClarificationScheduleTimeInMins == null) {
					ApprovalClarificationScheduleTimeInMins = "600";
				}
				Integer remindTimeInMins = Integer.valueOf(ApprovalClarificationScheduleTimeInMins);

				AEApprovalReminderUtil.getInstance().scheduleDaily("ApprovalClarificationReminderSchedule_" + helpdeskID, remindTimeInMins / 60, (remindTimeInMins % 60));
			}

		}
		   catch (Exception e) {
			   e.printStackTrace();
		   }
		finally {
			MDHThreadLocal.setHelpdeskId(backgroundPortalId);
		}

	}
	
	/**
	 * Deletes this portal's customized dataset files: customized-reopen-<id>.csv, every file in
	 * the approval folder whose name contains -<id>.csv, and parser/parser_data_<id>.kryo.sz.
	 */
	protected void deleteZiaCustomizedData(Long helpdeskID) throws Exception{
		ArrayList<String> ziaActions = new ArrayList<String>();
		ziaActions.add("emailapproval");
		ziaActions.add("reopen");
		ziaActions.add("parser");
		for (String subFileName : ziaActions) {
			String customFilePath = serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator;
			if (subFileName.equalsIgnoreCase("reopen")) {
				File customFile = new File(customFilePath + "customized" + "-" + subFileName + "-" + helpdeskID + ".csv");
				if (customFile.exists()) {
					customFile.delete();
				}
			}
			else if (subFileName.equals("emailapproval")) {
				customFilePath = customFilePath + File.separator + "approval";
				File f = new File(customFilePath);
				File[] listOfFiles = f.listFiles();
				for (File file : listOfFiles) {
					String fileName = file.getName();
					// The match needs the hyphen right before the id, so for id 1 a file ending in
					// -1.csv matches, while one ending in -11.csv or -21.csv does not.
					if (fileName.contains("-" + helpdeskID + ".csv")) {
						// Files.delete throws when the delete fails, unlike File.delete used for
						// the other two files, which only returns false.
						Files.delete(Paths.get(customFilePath+File.separator+fileName));
					}
				}
			}else if(subFileName.equals("parser")) {
				File customFile = new File(customFilePath + "parser" + File.separator + "parser_data" + "_" + helpdeskID + ".kryo.sz");
				if (customFile.exists()) {
					customFile.delete();
				}
			}
		}
		
	}
	
	/**
	 * Loads the scheduler class by name and reflectively invokes its static deleteSchedule(String)
	 * with MailFetchingSchedule_<id>; the null target makes it a static call. A missing class or
	 * method is printed and swallowed.
	 */
	protected void deleteMailFetchingSchedule(Long helpdeskID) {
		try {
			Class CalendarScheduler = Class.forName("com.adventnet.servicedesk.setup.util.CalendarScheduler");
			Method deleteSchedule = CalendarScheduler.getMethod("deleteSchedule", String.class);
			deleteSchedule.invoke(null, "MailFetchingSchedule" + "_" + helpdeskID);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Seeds the portal's customized reopen dataset by copying default-reopen.csv to
	 * customized-reopen-<id>.csv, the file that deleteZiaCustomizedData later removes; errors are
	 * printed.
	 */
	protected void copyZiaDataFiles(Long helpdeskID) {
		try{
			String defaultFilePath = serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "default" + "-" + "reopen" + ".csv";
			String customFilePath = serverHome + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "customized" + "-" + "reopen" + "-" + helpdeskID + ".csv";
			FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the whole SSP_<id> widgets folder, including the preview images copied in by
	 * copyDefaultTemplateThumbnailsZC; errors are printed.
	 */
	protected void deleteSSPFolder(Long helpdeskID) {
		try {
			String folderPath = serverHome + separator + "custom" + separator + "widgets" + separator + "SSP_" + helpdeskID;
			FileUtils.deleteDirectory(new File(folderPath));	
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Gives the portal its own stylesheet by copying user_styles_Blue.css to user_styles_<id>.css;
	 * copy failures propagate to the caller.
	 */
	protected void copyDefaultTheme(Long helpdeskID) throws Exception {
		String custom_path = serverHome + separator + "custom" + separator + "style" + separator;
		String defaultTheme = custom_path + "user_styles_Blue.css";
		String portalTheme = custom_path + "user_styles_" + helpdeskID + ".css";
		//creating file for new portal with default properties
		FileUtils.copyFile(new File(defaultTheme), new File(portalTheme));
	}
	
	/**
	 * Removes the stylesheet created by copyDefaultTheme; a missing file is only logged.
	 */
	protected void deleteDefaultTheme(Long helpdeskID) {
		String filePath = serverHome + separator + "custom" + separator + "style" + separator + "user_styles_" + helpdeskID + ".css";
		File themePropFile = new File(filePath);
		if(themePropFile.exists()) {
			themePropFile.delete();
		}
		else {
			out.log(Level.INFO, "Theme properties file doesn't exists ---> " + filePath);
		}
	}
	
	/**
	 * Deletes the portal's custom script files named <name>_PORTALID_<id>.js for the three names
	 * listed, for example CustomScripts_PORTALID_3.js for id 3; absent files are skipped.
	 */
	protected void deleteCustomFiles(Long helpdeskID) {
		File file;
		ArrayList<String> mapFileName = new ArrayList<String>();
		mapFileName.add("ps_request_details");
		mapFileName.add("ps_request_listview");
		mapFileName.add("CustomScripts");
		for(String name : mapFileName) {
			file = new File(serverHome + separator + "custom" + separator + "scripts" + separator + name +"_PORTALID_" + helpdeskID +".js");
			if(file.exists()) {
				file.delete();
			}
		}
	}
	
	/**
	 * Deletes the portal's translation files by suffix: _<id>.properties under lib/resources and
	 * _<id>.js under the i18n scripts folder. The suffix includes the underscore, so for id 4 a
	 * file ending in _14.properties is kept.
	 */
	protected void deleteTranslationFiles(Long helpdeskID) {
		File propsDir = new File(serverHome + separator + "lib" + separator + "resources");
		if (propsDir.exists()) {
			File[] filesList = propsDir.listFiles();
			for (File file : filesList) {
				if (file.getName().endsWith("_" + helpdeskID + ".properties")) {
					file.delete();
				}
			}
		}
		File plainJsDir = new File(serverHome + separator + "webapps" + separator + "ROOT" + separator + "scripts" + separator + "i18n");
		if (plainJsDir.exists()) {
			File[] filesList = plainJsDir.listFiles();
			for (File file : filesList) {
				if (file.getName().endsWith("_" + helpdeskID + ".js")) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Reads the password-protected attachment flag from AttachmentConfig. When the row is absent,
	 * it inserts the row with value true and returns true, so the first call stores the default. A
	 * stored value other than true, ignoring case, gives false through Boolean.valueOf.
	 */
	private boolean isAllowedToCreatePasswordProtectedAttachment() throws Exception {
		DataObject dObject = DataAccessUtil.getInstance().get("AttachmentConfig", new Criteria(Column.getColumn("AttachmentConfig", "PARAMETER"), "IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT", 0));
		if (dObject.containsTable("AttachmentConfig")) {
			return Boolean.valueOf(dObject.getFirstRow("AttachmentConfig").getString("PARAMVALUE"));
		}
		dObject = ResourcesUtil.getInstance().constructDataObject();
		Row rowObj = new Row("AttachmentConfig");
		rowObj.set("PARAMETER", "IS_ALLOWED_TO_CREATE_PASSWORD_PROTECTED_ATTACHMENT");
		rowObj.set("PARAMVALUE", "true");
		rowObj.set("DESCRIPTION", "This boolean value is used to newly create helpdesk is password proctected or not.");
		dObject.addRow(rowObj);
		ResourcesUtil.getInstance().add(dObject);
		return true;
	}

	/**
	 * Adds the current portal's ESMSecureAttachmentConfig row. When password protection is
	 * allowed, it also adds an AttachmentAuthConfig row with a new 20-character key and links the
	 * config to it through AUTHENTICATIONID. Otherwise the config is stored unprotected, with no
	 * auth row.
	 */
	protected void addSecureAttachmentConfigEnries() throws Exception {
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		if (isAllowedToCreatePasswordProtectedAttachment()) {
			Row rowObj = new Row("AttachmentAuthConfig");
			// A random UUID without its hyphens has 32 hex characters, and the first 20 of them
			// form the key.
			rowObj.set("AUTHENTICATIONKEY", UUID.randomUUID().toString().replaceAll("-", "").substring(0, 20));
			dObject.addRow(rowObj);

			// The ID read before the add links the two rows, which are then inserted together by
			// the single add at the end.
			Object authID = rowObj.get("ID");

			rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.TRUE);
			rowObj.set("AUTHENTICATIONID", authID);
			dObject.addRow(rowObj);
		}
		else {
			Row rowObj = new Row("ESMSecureAttachmentConfig");
			rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			rowObj.set("ISPASSWORDPROTECTED", Boolean.FALSE);
			dObject.addRow(rowObj);
		}
		ResourcesUtil.getInstance().add(dObject);
	}
	
	/**
	 * For each change status, finds the ESCALATETOID of its notification content. For each role
	 * configured on that status, it adds an EscalateToN row for the $DEPT_HEAD$ user, with an
	 * XPATH chosen by the role's NAME. All new rows go into the status data object and are written
	 * by one update, and any exception is printed and swallowed.
	 */
	protected void addCRStatusNotificationRoles(Long helpdeskId) throws Exception {
		try {
			SelectQuery changeStatusDefquery = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
			changeStatusDefquery.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"));
			changeStatusDefquery.addSelectColumn(Column.getColumn("Change_StatusDefinition", "NOTIFICATIONCONTENTID"));
			changeStatusDefquery.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"));
			DataObject changeStatusDefDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(changeStatusDefquery);
			
			SelectQuery notificationContentQuery = new SelectQueryImpl(Table.getTable("NotificationContent"));
			notificationContentQuery.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
			notificationContentQuery.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID"));
			DataObject notificationContentDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(notificationContentQuery);
			
			SelectQuery changeWfRolesConfigQuery = new SelectQueryImpl(Table.getTable("changewf_rolesconfigurations"));
			changeWfRolesConfigQuery.addSelectColumn(Column.getColumn("changewf_rolesconfigurations", "STATUSID"));
			changeWfRolesConfigQuery.addSelectColumn(Column.getColumn("changewf_rolesconfigurations", "ROLEID"));
			DataObject changeWfRolesConfigQueryDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(changeWfRolesConfigQuery);
			
			SelectQuery changeRolesquery = new SelectQueryImpl(Table.getTable("ChangeRoles"));
			changeRolesquery.addSelectColumn(Column.getColumn("ChangeRoles", "ID"));
			changeRolesquery.addSelectColumn(Column.getColumn("ChangeRoles", "NAME"));
			DataObject changeRolesDO = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(changeRolesquery);
			
			// The user whose FIRST_NAME is $DEPT_HEAD$ supplies the USERID of every EscalateToN
			// row added below.
			Object departmentHeadId = (DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", 0))).getFirstValue("AaaUser", "USER_ID");
			Iterator changeStatusDefDOIterator = changeStatusDefDO.getRows("Change_StatusDefinition");
			while (changeStatusDefDOIterator.hasNext()) {
				Row statusRow = (Row) changeStatusDefDOIterator.next();
				Long statusId = statusRow.getLong("WFSTATUSID");
				Long notificationId = statusRow.getLong("NOTIFICATIONCONTENTID");
				
				// Notification, role-config and role lookups use the data objects fetched above,
				// so no query runs per status or role.
				Row notificationRow = notificationContentDO.getRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationId, 0));
				Long escalateToId = notificationRow.getLong("ESCALATETOID");
				Iterator changeWfRolesIterator = changeWfRolesConfigQueryDO.getRows("changewf_rolesconfigurations", new Criteria(Column.getColumn("changewf_rolesconfigurations", "STATUSID"), statusId, 0));
				
				while (changeWfRolesIterator.hasNext()) {
					Row changeWfRolesRow = (Row) changeWfRolesIterator.next();
					Long roleId = changeWfRolesRow.getLong("ROLEID");
					
					Row changeRolesRow = changeRolesDO.getRow("ChangeRoles", new Criteria(Column.getColumn("ChangeRoles", "ID"), roleId, 0));
					String internalName = changeRolesRow.getString("NAME");
					
					Row escalateToN = new Row("EscalateToN");
					escalateToN.set("USERID", departmentHeadId);
					escalateToN.set("ESCALATETOID", escalateToId);
					// Built-in role names map to fixed paths; any other role gets a filter on its
					// id, for example role 12 gives change.roles[?(@.role.id==12)].user.
					switch (internalName) {
						case "ChangeManager":
							escalateToN.set("XPATH", "change.change_manager");
							break;
						case "ChangeRequester":
							escalateToN.set("XPATH", "change.change_requester");
							break;
						case "ChangeOwner":
							escalateToN.set("XPATH", "change.change_owner");
							break;
						case "CAB":
							escalateToN.set("XPATH", "change.cabs");
							break;
						default:
							escalateToN.set("XPATH", "change.roles[?(@.role.id=="+roleId+")].user");
							break;
					}					
					// New rows are added to the status data object so that the single update at
					// the end inserts them.
					changeStatusDefDO.addRow(escalateToN);
				}
			}
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(changeStatusDefDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the portal's sdpbot_<id>.json file; a missing file and a failed delete both log the
	 * same message.
	 */
	protected void deleteZiaBotJSON(Long helpdeskId) {
		String filePath = serverHome + File.separator + "ZIA" + File.separator + "bot" + File.separator + "sdpbot_" + helpdeskId + ".json";
		File file = new File(filePath);
		if (file.exists() && file.delete()) {
			out.log(Level.INFO, "Deleted the portal specific sdpbot JSON file");
		}
		else {
			out.log(Level.INFO, "Exception while deleting the portal specific sdpbot JSON file");
		}
	}
	
	/**
	 * Deletes a directory tree, files first and then each emptied directory, by recursing into
	 * subdirectories. A failed delete is logged and the walk continues. A path that is missing or
	 * is a plain file is left untouched.
	 */
	protected void deleteAssociatedFiles(File filePath) throws Exception {
		if (filePath.exists() && filePath.isDirectory()) {
			File[] fileList = filePath.listFiles();
			for (File file : fileList) {
				if (file.isDirectory()) {
					deleteAssociatedFiles(file);
				}
				else {
					if (!file.delete()) {
						out.log(Level.INFO, "MDHFactory ::: deleteAssociatedFiles ::: File : " + file.getAbsolutePath() + " ---> unable to delete.");
					}
				}
			}
			if (!filePath.delete()) {
				out.log(Level.INFO, "MDHFactory ::: deleteAssociatedFiles ::: File : " + filePath.getAbsolutePath() + " ---> unable to delete.");
			}
		}
	}
	
	/**
	 * Decrements REORDERED_INDEX by one on each HelpDeskDetails row that the criteria select
	 * against the given index, so a selected row at 4 becomes 3. All changes are written in one
	 * update, and nothing is written when no row matches.
	 */
	public void updateHelpdeskIndex(int index) throws Exception {
		DataObject dObject = DataAccessUtil.getInstance().get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"), Integer.valueOf(index), 5));
		if (dObject.containsTable("HelpDeskDetails")) {
			Row rowObj = null;
			for (Iterator<?> it = dObject.getRows("HelpDeskDetails"); it.hasNext();) {
				rowObj = (Row) it.next();
				rowObj.set("REORDERED_INDEX", rowObj.getInt("REORDERED_INDEX") - 1);
			}
			ResourcesUtil.getInstance().update(dObject);
		}
	}
	
	/**
	 * Adds the user to the SDAdmin map with the account id from MDHUsers; failures are only
	 * logged.
	 */
	public void addSDAdminToCache(Long userId) {
		try {
			getSDAdminList().put(userId, MDHUsers.getInstance().getAccountId(userId));
		}
		catch (Exception e) {
			out.log(Level.INFO, "Unable to add sdadmin in cache for refernce userID : " + userId + e.getMessage());
		}
	}
	
	/**
	 * Adds the user to the SDAdmin map, using the bean's account_id, when any of its
	 * associated_roles is named SDAdmin; it stops at the first match.
	 */
	public void addSDAdminToCache(Long userID, JSONObject newBean) {
		if (newBean.has("associated_roles")) {
			JSONArray rolesArray = newBean.getJSONArray("associated_roles");
			for (int i = 0; i < rolesArray.length(); i++) {
				if (rolesArray.getJSONObject(i).get("name").equals(MDHUtil.SDADMIN)) {
					try {
						getSDAdminList().put(userID, newBean.getLong("account_id"));
					}
					catch (Exception e) {
						out.log(Level.INFO, "Unable to add sdadmin in cache for refernce userID : " + userID + e.getMessage());
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Removes the user from the SDAdmin map of the current portal. When the call is not portal
	 * specific, it instead removes the user from the map of each portal the user can reach,
	 * switching MDHThreadLocal to each portal in turn. The starting portal is restored in finally.
	 */
	public void removeSDAdminFromCache(Long userId, boolean isPortalSpecific) {
		Long helpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			if (isPortalSpecific) {
				getSDAdminList().remove(userId);
			}
			else {
				for (Long i : MDHSettings.getInstance().getAvailablePortals(userId).keySet()) {
					MDHThreadLocal.setHelpdeskId(i);
					if (getSDAdminList().containsKey(userId)) {
						getSDAdminList().remove(userId);
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Unable to remove sdadmin in cache for refernce userID : " + userId + e.getMessage());
		}
		finally {
			MDHThreadLocal.setHelpdeskId(helpDeskId);
		}
	}
	
	/**
	 * Keeps the SDAdmin map in step with a user change by trying three cases in order. A
	 * change_as_user event with both beans null, for a current SDAdmin, removes the user from this
	 * portal. A login name that was set and is now absent, or is null in the new bean, removes the
	 * user from all portals. Otherwise, when roles appear in either bean, SDAdmin membership is
	 * compared between old and new. Exceptions are logged.
	 */
	public void updateSDAdminFromCache(Long userID, JSONObject oldBean, JSONObject newBean, String entityName) {
		try {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(MDHUtil.SDADMIN, userID) && oldBean == null && newBean == null && "change_as_user".equals(entityName)) {
				removeSDAdminFromCache(userID, true);
			}
			else if (oldBean.has("login_name") && !oldBean.isNull("login_name") && !newBean.has("login_name") || (newBean.has("login_name") && newBean.isNull("login_name"))) {
				removeSDAdminFromCache(userID, false);
			}
			else if (oldBean.has("associated_roles") && !oldBean.isNull("associated_roles") || (newBean.has("associated_roles") && !newBean.isNull("associated_roles"))) {
				JSONArray rolesArray = oldBean.getJSONArray("associated_roles");
				boolean oldRole = false, newRole = false;
				for (int i = 0; i < rolesArray.length(); i++) {
					if (rolesArray.getJSONObject(i).get("name").equals(MDHUtil.SDADMIN)) {
						oldRole = true;
						break;
					}
				}

				rolesArray = newBean.getJSONArray("associated_roles");
				for (int i = 0; i < rolesArray.length(); i++) {
					if (rolesArray.getJSONObject(i).get("name").equals(MDHUtil.SDADMIN)) {
						newRole = true;
						break;
					}
				}

				// Old roles [SDAdmin] and new roles [] remove the user; old [] and new [SDAdmin]
				// add them; unchanged membership does nothing.
				if (oldRole != newRole) {
					if (oldRole && !newRole) {
						removeSDAdminFromCache(userID, true);
					}
					else {
						addSDAdminToCache(userID);
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Unable to update sdadmin in cache for refernce userID : " + userID + e.getMessage());
		}
	}
	
	/**
	 * True only outside the asset build, for a portal technician, when the landing_page
	 * customization has a technician entry; the result is that entry's is_allowed_to_customize
	 * value.
	 */
	public boolean isTechnicianAllowToCustomize() {
		if(!MDHSettings.getInstance().isAssetBuild() && MDHUsers.getInstance().isPortalTechnician(MDHThreadLocal.getUserId())) {
			JSONObject data = CSSUtil.getInstance().getUICustomization(LANDING_PAGE);
			if( data != null && data.has(MDHUtil.TECHNICIAN)) {
				return data.getJSONObject(MDHUtil.TECHNICIAN).getBoolean(MDHUtil.IS_ALLOWED_TO_CUSTOMIZE);
			}
		}
		return false;
	}
	
	/**
	 * Runs the no-argument form with the given portal set in MDHThreadLocal and restores the
	 * previous portal afterwards; a null id is logged and gives null.
	 */
	public String getRedirectUrlForLandingPage(HttpServletRequest request, Long helpdeskID) throws Exception{
		if( helpdeskID != null) {
			Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
			try {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				return getRedirectUrlForLandingPage(request);
			}
			finally {
				MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
			}
		}
		else {			
		   out.log(Level.INFO,"HELPDESKID is null in the MDHThreadLocal.");
		   return null;
		}
	}
	
	/**
	 * Picks the landing URL. It uses the technician's personal landing page when customization is
	 * allowed, else the portal-level setting for technicians or users. A tab landing returns the
	 * URL of the matching module, or of a home sub-module for technicians; a template landing
	 * returns the new-request form with a template. A non-service-desk build, anything unmatched
	 * or any exception gives null.
	 */
	public String getRedirectUrlForLandingPage(HttpServletRequest request) {
	
		try {
			if(!ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				return null;
			}
			
			JSONObject dataObj = null;
			Long userID = MDHThreadLocal.getUserId();
			
			if(isTechnicianAllowToCustomize()) {
				dataObj = PersonalizationUtil.getInstance().getPersonalization(MDHUtil.LANDINGPAGE);
			}
			
			// Portal-level data holds separate technician and user sections; a missing section
			// makes getJSONObject throw, which ends in null through the catch.
			if (dataObj == null) {
				dataObj = CSSUtil.getInstance().getUICustomization(LANDING_PAGE);
				if(dataObj != null) {
					if(MDHUsers.getInstance().isPortalTechnician(MDHThreadLocal.getUserId())) {
						dataObj = dataObj.getJSONObject(MDHUtil.TECHNICIAN);
					}
					else {
						dataObj = dataObj.getJSONObject(MDHUtil.USER);
					}
				}
			}
			
			String landingType = null;
			if(dataObj != null && dataObj.has(MDHUtil.LANDING_TYPE)) {
				landingType = dataObj.getString(MDHUtil.LANDING_TYPE);
			}
			
			if(MDHUtil.TAB.equals(landingType)) {
				
				String module = dataObj.getString(MDHUtil.MODULE);
				
				// Home with a sub_module is resolved against the sub-module list. When that list
				// exists, an unmatched sub_module returns null instead of falling back to the
				// module list.
				if( MDHUtil.HOME.equals(module) && MDHUsers.getInstance().isPortalTechnician(userID) && dataObj.has(MDHUtil.SUB_MODULE)) {
					String sub_module = dataObj.getString(MDHUtil.SUB_MODULE);
					JSONObject subModuleDetails = ServiceDeskUtil.getInstance().getSubModuleDetails();
					if(subModuleDetails.has(MDHUtil.SUB_MODULES)) {
						JSONArray subModuleList = subModuleDetails.getJSONArray(MDHUtil.SUB_MODULES);
						int length = subModuleList.length();
						JSONObject subModuleObj = null;
						for(int i=0;i<length;i++) {
							subModuleObj = subModuleList.getJSONObject(i);
							if( sub_module.equals(subModuleObj.getString(MDHUtil.ID))) {
								return subModuleObj.getString(MDHUtil.URL);
							}
						}
						return null;
					}
				}
				// Other tabs, and home when there is no sub-module list, are matched by module id
				// against the modules list for this request.
				JSONArray moduleList = ServiceDeskUtil.getInstance().getModulesJson(request, ServiceDeskUtil.getInstance().isRemoteServer());
				int length = moduleList.length();
				for(int i=0;i<length;i++) {
					JSONObject obj = moduleList.getJSONObject(i);
					if(module.equals(obj.getString(MDHUtil.ID))) {
						return obj.getString(MDHUtil.URL);
					}
				}
				return null;
			}
			else if(MDHUtil.TEMPLATE.equals(landingType)) {
				// A template landing needs a template entry, the Requests module enabled and the
				// CreateRequests role; otherwise it falls through to null.
				if(dataObj.has(MDHUtil.TEMPLATE) && ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
					Long templateID = dataObj.optJSONObject(MDHUtil.TEMPLATE).getLong(MDHUtil.ID);
					// The bridge is created reflectively by class name on each call.
					AeSdpBridgeInterface sdpBridge = ((AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance());
					// If the user cannot use the chosen template, the default template is used
					// instead, and a requester whose default template is disabled gets the plain
					// new-request URL. For example, template 300 unavailable with default 1 gives
					// /WorkOrder.do?woMode=newWO&reqTemplate=1.
					if(!sdpBridge.checkTemplateAvailability4User(templateID, userID)) {
						templateID = sdpBridge.getDefaultTemplateID();
						if(MDHUsers.getInstance().isPortalRequester(userID) && sdpBridge.isDefaultRequestTemplateDisabled()) {
							return MDHUtil.WORORDER_NEW_URL;
						}
					}
					return MDHUtil.WORORDER_TEMPLATE_URL + templateID;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
	
	/**
	 * Delegates to MDHSettings to reload the cache data tied to the helpdesk table.
	 */
	public void reloadHelpdeskCacheForLB() throws Exception{
		MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
	}
	
	/**
	 * Checks that every known portal has at least one ESMSequenceConfig row and throws a
	 * RuntimeException naming the first portal without one. When the query returns no
	 * ESMSequenceConfig rows at all, the check is skipped and nothing is thrown.
	 */
	public void validateESMSequenceConfig() throws Exception {
		Map<?, ?> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
		sql.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), true));
		DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sql);
		if (dObject.containsTable("ESMSequenceConfig")) {
			for(Map.Entry<?, ?> helpdeskObj : helpdeskDetails.entrySet()) {
				Long helpdeskID = (Long)helpdeskObj.getKey();
				Criteria criteria = new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, 0);
				if(dObject.getDataObject("ESMSequenceConfig", criteria).isEmpty()) {
					throw new RuntimeException(" :: ESM RANGE SEQUENCE CONFIGURATION NOT AVAILBLE FOR THE HELPDESK ID :: "+helpdeskID);
				}
			}
		}
	}
	
	/**
	 * Throws a checked exception when the query across all helpdesk data, filtered on HELPDESKID,
	 * returns no ESMSequenceConfig row for the given portal.
	 */
	public void validateESMSequenceConfigExists(Long helpdeskID) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
		Criteria criteria = new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, 0);
		sql.setCriteria(criteria);
		DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sql);
		if (!dObject.containsTable("ESMSequenceConfig")) {
			throw new Exception(" :: ESM RANGE SEQUENCE CONFIGURATION NOT AVAILBLE FOR THE HELPDESK ID :: " + helpdeskID);
		}
	}
	
	/**
	 * Delegates to TranslationUtil to update the portal translation columns.
	 */
	public void updateTranslationColumns() throws DataAccessException {
		TranslationUtil.getInstance().updatePortalColumns();
	}

	/**
	 * Deletes logs/instanceRestoreFailureLogs_<id>.txt when it exists. A failed delete is logged,
	 * and path or security errors are printed.
	 */
	public void deleteFailureLogFile(Long helpdeskID){
		String failureLogFilePath = serverHome + File.separator + "logs" + File.separator + "instanceRestoreFailureLogs_" + helpdeskID + ".txt";
		try {
            // Normalizing removes . and .. segments before the file is checked and deleted.
            Path failureLogPath = Paths.get(failureLogFilePath).normalize();
            File failureLogFile = failureLogPath.toFile();
			if (failureLogFile.exists()) {
				boolean deleted =  failureLogFile.delete();

				if (!deleted) {
					out.log(Level.INFO, "Failed to delete instance restore operation failure log file: "+failureLogFile.getAbsolutePath());
				}
			}
		}
		catch (SecurityException | InvalidPathException e){
			e.printStackTrace();
		}
	}

	/**
	 * Re-reads entity metadata from the conf directory with user validation skipped, resetting
	 * Entity.isInitialized before calling initialize. Any failure is logged and rethrown as
	 * SDPAPIException 12000. The previous skip flag is restored in finally.
	 */
	public void reinitializeEntities() throws Exception{
		Boolean originalSkipUserValidation = MDHThreadLocal.skipUserValidation();
		try{
			MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);
			out.log(Level.INFO, "Initializing entities after portal creation/deletion flow");
			Entity.isInitialized = false;
			Entity.initialize(SDDataManager.getInstance().getConfDir(),false,false);
		}
		catch (Exception e){
			out.log(Level.SEVERE,"Unexpected error occurred while initializing the entities in portal creation/deletion flow", e);
			throw new SDPAPIException(12000);
		}
		finally {
			MDHThreadLocal.setUserSkipValidation(originalSkipUserValidation);
		}
	}

}
