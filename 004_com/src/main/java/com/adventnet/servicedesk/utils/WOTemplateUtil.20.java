package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil
{
	private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	public void addResourceInfo(JSONObject catalogResources, JSONObject fieldsJSON){
		
		try {
			if (catalogResources.has("resources")) {
				JSONArray resourcesArray = catalogResources.getJSONArray("resources");
				for (int i = 0; i < resourcesArray.length(); i++) {
					JSONObject resourcesJSON = resourcesArray.getJSONObject(i);
					Long resourceID = resourcesJSON.getLong("id");
					Boolean isexpendable = resourcesJSON.getBoolean("isexpendable");
					JSONObject resJson = new JSONObject();
					resJson.put("field_name", "res_" + resourceID);
					resJson.put("label", resourcesJSON.get("title").toString());
					resJson.put("description", resourcesJSON.optString("description"));
					JSONArray questionsArray = resourcesJSON.getJSONArray("questions");
					for (int j = 0; j < questionsArray.length(); j++) {
						JSONObject questionJson = questionsArray.getJSONObject(j);
						JSONObject quesJSON = new JSONObject();
						String name = questionJson.get("question").toString();
						String fieldType = questionJson.get("answerType").toString();
						Long quesId = questionJson.getLong("qid");
						Long row = questionJson.getLong("quesorder");
						Long col = questionJson.getLong("quescolumn");
						String fieldName = questionJson.optString("fieldName");
						String referenceBy = questionJson.get("referenceBy").toString();
						// referenceBy is parsed before the "0" test, so a non-numeric value throws
						// here and the catch below abandons this and every later resource.
						// Resources already added to fieldsJSON stay.
						Long referenceValue = Long.valueOf(referenceBy);
						if (referenceBy.equals("0")) {
							quesJSON.put("product_type", JSONObject.NULL);
						} else {
							JSONObject prodType = new JSONObject();
							prodType.put("id", referenceBy);
							prodType.put("name", AssetModuleEntityUtil.getInstance().getDisplayName(referenceValue));
							prodType.put("is_software", ProductTypeEntityUtil.getInstance().isSoftwareHierarchy(referenceValue));
							quesJSON.put("product_type", prodType);
						}
						quesJSON.put("label", name);
						quesJSON.put("display_type", this.getFieldType(fieldType));
						quesJSON.put("row_id", row);
						quesJSON.put("column_id", col);
						// For example, resource 7 and question 3 give "RES_7_QUS_3".
						quesJSON.put("fafr_key", "RES_" + resourceID + "_QUS_" + quesId);
						quesJSON.put("is_pii", questionJson.optBoolean("isPII"));
						quesJSON.put("has_images", questionJson.optBoolean("hasImages"));
						quesJSON.put("has_cost", questionJson.optBoolean("isCostEnabled"));
						// optString gives "" when fieldName is absent, so questions without one
						// share the "" key and only the last survives.
						resJson.put(fieldName, quesJSON);
					}
					resJson.put("position", resourcesJSON.getLong("resorder"));
					// Expendable resources span two columns, and all others span one.
					if (isexpendable) {
						resJson.put("colspan", new Long(2));
					} else {
						resJson.put("colspan", new Long(1));
					}
					// Keys are "res_" plus the resource id, so a repeated id replaces the earlier
					// entry.
					fieldsJSON.put(resJson.get("field_name").toString(), resJson);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * The order of tests matters because the first prefix match wins. For example, "Pick List"
	 * becomes "pick list" and then pick_list, and "Date/Time" becomes datetime. Unmatched types
	 * come back lower-cased. A null type throws.
	 */
	public String getFieldType(String fieldType){

		fieldType = fieldType.toLowerCase();
		if (fieldType.startsWith("single") || fieldType.equals("text")) {
			return("single_line");
		} else if (fieldType.startsWith("multi line")) {
			return("multi_line");
		} else if (fieldType.startsWith("pick") || fieldType.equals("select")) {
			return("pick_list");
		} else if (fieldType.startsWith("multiselect")) {
			return("multi_select");
		} else if (fieldType.startsWith("numeric")) {
			return("numeric");
		} else if (fieldType.startsWith("date")) {
			return("datetime");
		} else if (fieldType.startsWith("decimal")) {
			return("decimal");
		} else if (fieldType.startsWith("checkbox")) {
			return("check_box");
		} else if (fieldType.startsWith("simple")) {
			return("simple_question");
		}
		return(fieldType);
	}
	public Long getColumnAliasId(String tableName,String columnName){
		// Stays null when there is no UDF data object, no ColumnAliases table or no matching row,
		// or on any exception.
		Long columnAliasId=null;
		try{
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO != null && udfDO.containsTable("ColumnAliases")){
				Criteria columnCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases",columnCriteria);
				if(udfRow!=null){
					columnAliasId = (Long)udfRow.get("COLUMNALIASESID");
				}
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return columnAliasId;
	}


	/**
	 * The form name is "WorkOrder_" plus templateName. Technicians and requester "view" sort on
	 * INDEX_TECH, and "view" also requires VIEWABLE. Other requester modes sort on INDEX_REQ.
	 * These branches match the three names in getTemplateFieldsCacheName. Here mode is compared
	 * case-sensitively and is not read for technicians.
	 */
	public DataObject getFormCustomizerDO(String templateName,String userType,String mode) throws Exception{
		SelectQuery formCustSQL = new SelectQueryImpl(Table.getTable("Form_Customizer"));
		formCustSQL.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
		Criteria templateCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),new String("WorkOrder_"+templateName), 0);
		if(userType.equalsIgnoreCase("Technician")){
			templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"),new Long(-1), 1));
			formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
		}else{
			if(mode.equals("view")){
				templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"),new Long(-1), 1));
				templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"),Boolean.TRUE, 0));
				formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
			}else{
				templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"),new Long(-1), 1));
				formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_REQ"), true));
			}
		}
		formCustSQL.setCriteria(templateCrit);
		DataObject fcDO = DataAccessUtil.getInstance().get(formCustSQL);
		return fcDO;
	}
	
	private String getTemplateFieldsCacheName(String userType, String mode) {
		if ("Technician".equalsIgnoreCase(userType)) {
			return "REQUEST_TEMPLATE_FIELDS_TECH";
		} else if ("view".equalsIgnoreCase(mode)) {
			return "REQUEST_TEMPLATE_FIELDS_REQ_VIEW";
		} else {
			return "REQUEST_TEMPLATE_FIELDS_REQ_SET";
		}
	}
	
	/**
	 * The lookup uses only columnAliasesId against the request field map. An unknown id yields
	 * null.
	 */
	public String getDynamicFieldName(String fieldType,Long columnAliasesId) throws Exception{

		BidiMap<Long,String> fieldIDVsName		= CustomModuleUtil.getFieldIdNameMap(SDModuleUtil.getEntityID("request"));
		return fieldIDVsName.get(columnAliasesId);
	}

	/**
	 * For example, "Select" with id 42 gives "qstn_select_42". Unlisted types give "".
	 */
	public String getResourceQuestionKey(String fieldType,Long questionID) throws Exception{
		
		String apiKey = "";

		if (fieldType.equalsIgnoreCase("text")) {
			apiKey = "qstn_text_" + questionID;
		} else if (fieldType.equalsIgnoreCase("select")) {
			apiKey = "qstn_select_" + questionID;
		} else if (fieldType.equalsIgnoreCase("checkbox")) {
			apiKey = "qstn_check_" + questionID;
		} else if (fieldType.equalsIgnoreCase("simple")) {
			apiKey = "qstn_simple_" + questionID;
		} else if (fieldType.equalsIgnoreCase("radio")) {
			apiKey = "qstn_radio_" + questionID;
		}
		return apiKey;
	}

	/**
	 * udfTypes is read by the same index as udfIds, so it must be at least as long.
	 * Form_Customizer rows whose FIELD_NAME matches a collected name are deleted from every
	 * template.
	 */
	public void deleteTemplateInfoForRemovedUDFFromAllTemplates(ArrayList udfIds,ArrayList udfTypes){
		try{
			ArrayList udf_udfIds = new ArrayList(udfIds.size());
			for(int i=0;i<udfIds.size();i++){
				Long udf_id = (Long)udfIds.get(i);
				String udf_type = (String)udfTypes.get(i);
				udf_udfIds.add(getDynamicFieldName(udf_type,udf_id));
			}

			Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), udf_udfIds.toArray(), 8);
			ResourcesUtil.getInstance().delete(crit);
		}catch(Exception ex){
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	protected String getUDFTableName(String colName) throws Exception{
		return WorkOrderUtil.getInstance().getCommonUDFTableName(colName,false);
	}
	
	public String getDynamicFieldNameFromColumnAliasName(String columnName,String tableName) throws Exception{
		if(tableName != null){
			DataObject columnAliasDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			// If no alias row matches, the get on the next line throws, and the exception reaches
			// the caller.
			Row columnAliasRow = columnAliasDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0));
			Long columnAliasID = (Long) columnAliasRow.get("COLUMNALIASESID");
			String columnFieldType = (String) columnAliasRow.get("FIELD_TYPE");
			return getDynamicFieldName(columnFieldType, columnAliasID);
		}else{
	    	return "";
	    }
	}
	
	/**
	 * With a null table name, the two-argument form always returns "".
	 */
	public String getDynamicFieldNameFromColumnAliasName(String columnName) throws Exception{
		return getDynamicFieldNameFromColumnAliasName(columnName, null);
	}
	/**
	 * Names are keyed by COLUMNNAME, so the same column name in two tables keeps only the later
	 * one. On failure, the entries gathered so far are returned.
	 */
	public HashMap getDynamicFieldNameMap(){
		HashMap map=new HashMap();
		try{
			String[] tableNames = new String[]{};
	    	DataObject udfDO =ServiceDeskUtil.getInstance().getUDFDO(null);
	    	Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
	    	if(udfDO != null){
	    		Iterator it = udfDO.getRows("ColumnAliases",nameCrit);
				while(it.hasNext()){
					Row udfRow = (Row)it.next();
	                String dynamicName = getDynamicFieldName((String)udfRow.get("FIELD_TYPE"), (Long)udfRow.get("COLUMNALIASESID"));
	                map.put((String)udfRow.get("COLUMNNAME"), dynamicName);
				}
	    	}
	    }catch(Exception ex){
	    	logger.log(Level.WARNING,"Exception in getting getDynamicFieldNameMap : {0}",ex);
	    }
	    return map;
	}
	
	public String getColumnNameForColumnAliasId(Long columnAliasId) throws Exception{
		String column = "";
		try {
			DataObject colAliasDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
			// If the table or the row is missing, or anything fails, "" is returned. Otherwise the
			// result is "TABLENAME.COLUMNNAME".
			if(colAliasDO.containsTable("ColumnAliases")) {
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId,0);
				Row colAlisRow = colAliasDO.getRow("ColumnAliases", crit);
				String tableName = (String)colAlisRow.get("TABLENAME");
				String columnName = (String)colAlisRow.get("COLUMNNAME");
				column = tableName+"."+columnName;
			}
		} catch(Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return column;
	}

	private boolean isValidTemplateFieldValue(FieldDetail fd, Object value) throws Exception {

		if (value == null) {
			return false;
		} 
		String valueStr = value.toString();
		// "&nbsp;" is stripped first, so a value of only spaces and &nbsp; entities counts as
		// empty.
		if ("".equals(valueStr.replaceAll("&nbsp;", "").trim())) {
			return false;
		}

		// For UDF date/time and pick-list fields, "0" means no value was set.
		if (fd.getIsUDF() && "0".equals(valueStr) && ("Date/Time".equals(fd.getType()) || "Pick List".equals(fd.getType()))) {
			return false;
		}
		return true;
	}
	
	protected Map getSitesToLoadAllowedValues(HttpServletRequest request) throws Exception {
		return HdServiceDeskUtil.getInstance().getAllSite(true);
	}
	
	/**
	 * Does nothing here. Subclasses may override it to adjust a cloned field detail.
	 */
	protected void modifyFieldDetails(FieldDetail fdCloned) throws Exception {
		
	}

		
	/**
	 * Each key becomes "id" and is followed by the child's fields, so a child "id" replaces the
	 * key. For example, {"5":{"name":"A"},"6":"B"} gives
	 * [{"id":"5","name":"A"},{"id":"6","name":"B"}]. A null input gives an empty list.
	 */
	public ArrayList<JSONObject> getArrayFromObject(JSONObject jObj) {
		
		ArrayList<JSONObject> arrObj = new ArrayList<JSONObject>();
		if (jObj != null) {
			Iterator<String> keys = jObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = jObj.get(key);
				JSONObject toAdd = new JSONObject();
				toAdd.put("id", key);
				if (value instanceof JSONObject) {
					JSONObject childObj = (JSONObject) value;
					Iterator<String> childKeys = childObj.keys();
					while (childKeys.hasNext()) {
						String childObjectKey = childKeys.next();
						Object chileObjvalue = childObj.get(childObjectKey);
						toAdd.put(childObjectKey, chileObjvalue);
					}
				} else {
					toAdd.put("name", value);
				}
				arrObj.add(toAdd);
			}
		}
		return arrObj;
	}
	
	public String getDisplayNameForUdfName(String apiFieldName) throws Exception {
		try {
			// The name needs at least three underscore-separated parts, the third numeric. For
			// example, "udf_pick_301" gives id 301. Any failure returns the input unchanged.
			Long columnAliasesId = Long.parseLong(apiFieldName.split("_")[2]);
			DataObject colAliasDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
			if (!colAliasDO.containsTable("ColumnAliases")) {
				return apiFieldName;
			}
			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, 0);
			return colAliasDO.getRow("ColumnAliases", crit).getString("ALIASNAME");
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return apiFieldName; 
	}
	
	public JSONObject getTemplateIconDetails(Long mediaID) throws Exception {
		
		JSONObject mediaJson = new JSONObject().put("id", mediaID);
		return mediaJson;
	}
	
	public ArrayList getOptionAllowedValues(FieldDetail fieldDetail) throws Exception{
		Long columnAliasId = fieldDetail.getColumnAliasId();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		tableNames.add("Request_UDF_PickListValues");
		String baseEntityName = APIContext.getThreadLocal().get("isFromRequestForm") != null ? "request" : null;
		String languageKey = TranslationUtil.getInstance().getCacheKeyForTranslatedObject(baseEntityName ,"request_option");
		// The language key is part of both cache names, so each translation gets its own option
		// list and value map. Both are registered against the two tables so that changes to them
		// clear these entries.
		ArrayList fromCache = (ArrayList)CacheManager.getCacheRepository().getFromCache("UDF_FIELD_OPTION_"+columnAliasId+languageKey, tableNames, true); //No I18N
		if(fromCache != null){
			fieldDetail.setListValues((HashMap)CacheManager.getCacheRepository().getFromCache("LIST_VALUES_"+columnAliasId+languageKey, tableNames, true )); //No I18N
			return fromCache;
		}
		final ArrayList pickListValues = new ArrayList();
		// LinkedHashMap keeps the VALUE_INDEX order. A repeated value keeps one map entry with the
		// later id but appears twice in pickListValues.
		final HashMap listValues = new LinkedHashMap();
		SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
		pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "PickListID"));
		final Column translatedColumn = TranslationUtil.getInstance().getTranslatedColumn(baseEntityName,Entity.getByName("request_option"),(Field) EntityFields.getTranslatedFields(Entity.getByName("request_option")).get(0));
		pickSQL.addSelectColumn(translatedColumn);
		if(!translatedColumn.getColumnName().equals("VALUE")){ //When a translated column is used, still fetch the untranslated value too
			pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "VALUE"));
		}
		Criteria plCR = new Criteria(Column.getColumn("Request_UDF_PickListValues", "FIELD_ID"), columnAliasId, 0);
		plCR = plCR.and(new Criteria(new Column("Request_UDF_PickListValues", "IS_DELETED"), Boolean.valueOf(false), 0));
		pickSQL.setCriteria(plCR);
		pickSQL.addSortColumn(new SortColumn("Request_UDF_PickListValues", "VALUE_INDEX", true));
		SDQueryExecutor.execQuery(pickSQL, new SDQueryExecutor.SDDataSetTransformer<Object>() {
			@Override
			public Object transform(DataSet ds) throws SQLException {
				while (ds.next()) {
					// The value is read through the translated column's alias because that column
					// may not be VALUE.
					String val = ds.getAsString(translatedColumn.getColumnAlias());
					Long optionID = ds.getAsLong("PickListID");
					pickListValues.add(val);
					listValues.put(val, optionID);
				}
				return null;
			}
		});
		fieldDetail.setListValues(listValues);
		CacheManager.getCacheRepository().addToCache("LIST_VALUES_"+columnAliasId+languageKey,listValues,tableNames); 
		CacheManager.getCacheRepository().addToCache("UDF_FIELD_OPTION_"+columnAliasId+languageKey,pickListValues,tableNames); 
		return pickListValues;
	}
}
