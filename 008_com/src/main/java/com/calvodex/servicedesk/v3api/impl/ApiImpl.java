/*
 * Adapts the generic v3 API framework to this service desk by implementing its host interface over
 * the application's own services. Calls pass straight through to cache, persistence bean, crypto,
 * i18n, date and placeholder helpers, and several members return a fixed null, empty string or
 * false or do nothing. The substantial logic is custom-field handling: validateDynamicFieldValue
 * checks URL values, option-count limits and pick-list membership against UDF_PickListValues.
 * transformInputUDFPickListValue turns incoming {id, name} pick-list objects into stored values,
 * and transformOutputUDFPickListValue turns stored values back into {id, name} objects. The only
 * shared state is static or final: the logger, the URL pattern and the list of entity names that
 * both transforms act on.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

public class ApiImpl implements ApiInterface {

    private static final Logger LOGGER = Logger.getLogger(ApiImpl.class.getName());
    /**
     * Any exception from the module lookup is swallowed and reported as false, so a failed check
     * looks the same as a disabled module.
     */
    @Override
	public boolean isModuleEnabled(String module)
	{
		try
		{
			return ServiceDeskUtil.getInstance().isModuleEnabled(module);
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public boolean isDevelopmentBuild()
	{
		return false;
	}
	@Override
	public ApiCredential getApiCredential() {
		// A credential wrapper is created only when the authentication layer has a user credential
		// for the current thread; otherwise callers get null and must handle it.
		return (AuthUtil.getUserCredential() != null) ? new ApiCredentialImpl() : null;
	}


	@Override
	public void addToCache(Object key, Object value,String cacheSeg, List tables) throws Exception 
	{
		// The cache segment argument is ignored and the key is cast to String, so a non-String key
		// fails with ClassCastException.
		CacheUtil.addToCache((String)key, value,tables);	
	}
	
	@Override
	public Object getFromDOCache(Object key, String cacheSeg)
	{
		return CacheUtil.getFromCache((String)key);
	}

	@Override
	public Object getFromCache(Entity entity, Long id) 
	{
        // Entities without a cache key always yield null, as do cache read errors, which are
        // logged rather than thrown.
        EntityBeanObject cachedObj = null;
        String cacheKey = entity.getCacheKey();
        if (cacheKey != null) 
        {

            try {
                EntityBeanObject cachedObject = (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, id);
                // A clone is returned so the caller can change the bean without altering the
                // instance held in the LRU cache.
                cachedObj = cachedObject == null ? null : (EntityBeanObject) cachedObject.clone();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error while gettting LRU cache of cacke key : "+cacheKey);
            }
        }
        return cachedObj;
	}
	
	@Override
	public void handleCache(Entity entity, Object cacheObj, Long id,EntityOperation operation) throws Exception 
	{
        // A null object means there is nothing to cache or evict, so even a DELETE is skipped in
        // that case.
        if (cacheObj == null) {
            return;
        }
        // The bean is cloned before storing so later edits by the caller do not leak into the
        // cached copy.
        EntityBeanObject beanObj = (EntityBeanObject) ((EntityBeanObject) cacheObj).clone();
        String cacheKey = entity.getCacheKey();
        List<String> allTables = entity.getAllTables();
        if (cacheKey != null) {
            try 
            {
                // DELETE evicts the id; every other operation replaces the cached bean and
                // registers it with all of the entity's tables.
                if (operation == EntityOperation.DELETE) {
                    CacheUtil.removeFromLRUCache(cacheKey, id);
                } else
                 {
                    CacheUtil.addToLRUCache(cacheKey, id, beanObj, allTables);
                }
            } catch (DataAccessException e) {
                // Only DataAccessException is caught here; any other cache failure propagates to
                // the caller.
                LOGGER.log(Level.SEVERE, "failed to populate the object in cache : ", e);
            }
        }
		
	}
	
	@Override
	public String decrypt(String encrypted) throws Exception {
		return CryptoUtil.decrypt(encrypted);
	}

	@Override
	public String encrypt(String object) throws Exception {
		// Each call draws a fresh bcrypt salt with cost factor 12, so hashing the same text twice
		// gives different results.
		String salt = BCrypt.gensalt(12);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// When a request is in progress the salt is kept as its transient "SALT" value, where
		// later code on that request can read it.
		if(apiRequest !=null ){
			apiRequest.setTransientValue("SALT", salt);
		}
		return AuthUtil.getEncryptedPassword(object,salt,"bcrypt");
	}

	@Override
	public String encrypt(String valueToEncrypt, Field field) throws Exception {
		
		String entityName = field.getEntity().getName();
		
		// Password fields of the orguser, user and technician entities get a one-way bcrypt hash;
		// every other field is encrypted reversibly with CryptoUtil, which is what decrypt undoes.
		if(	field.getFieldType() == FieldType.PASSWORD && 
				(
						entityName.equals("orguser")||
						entityName.equals("user")||
						entityName.equals("technician")
				)
			)
		{
			return encrypt(valueToEncrypt);
		}
		else
		{
			return CryptoUtil.encrypt(valueToEncrypt);
		}
	}

	@Override
	public String decrypt(String encryptedValue, Field field) throws Exception {
		
		// The field is not consulted, so this only reverses values from the CryptoUtil branch of
		// encrypt; bcrypt hashes cannot be decrypted.
		return CryptoUtil.decrypt(encryptedValue);
	}
	@Override
	public ReadOnlyPersistence getCachedPersistence() throws Exception 
	{
		// DataAccessException passes through unchanged and any other lookup failure is wrapped in
		// one, so callers only see DataAccessException; the two methods below follow the same
		// pattern for other bean names.
		try
		{
			return (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
        }
		catch(DataAccessException de)
		{
			throw de;
		}
		catch (Exception ex) 
		{
			throw new DataAccessException(ex);
		}
	}

	@Override
	public Persistence getPersistence() throws Exception 
	{
		try
		{
			return (Persistence) BeanUtil.lookup("Persistence");
        }
		catch(DataAccessException de)
		{
			throw de;
		}
		catch (Exception ex) 
		{
			throw new DataAccessException(ex);
		}
	}

	
	@Override
	public Persistence getReadOnlyPersistence() throws Exception 
	{
		try
		{
			// Despite the method name, the bean is returned typed as Persistence, not
			// ReadOnlyPersistence.
			return (Persistence) BeanUtil.lookup("PurePersistenceLite");
        }
		catch(DataAccessException de)
		{
			throw de;
		}
		catch (Exception ex) 
		{
			throw new DataAccessException(ex);
		}
	}

	@Override
	public DButilities getDBUtilitiesInstance() 
	{
		return DBUtilitiesOP.getInstance();
	}

	
	@Override
	public String getI18nMsg(String i18NKey) 
	{
		return SDPAPIUtil.getI18NString(i18NKey);
	}

	
	@Override
	public String getI18nMsg(String i18NKey, Object[] params) 
	{
		return SDPAPIUtil.getI18NString(i18NKey,params);
	}

	
	@Override
	public Long getMandatoryUserID() throws Exception 
	{
		return ServiceDeskUtil.getInstance().getSystemUser();
	}

	
	@Override
	public Object getDoubleObject(Object value) 
	{
		return SDPAPIUtil.getDoubleObject(value);
	}

	
	@Override
	public Object getDateOrDateTimeObject(Object value, Field field) throws Exception 
	{
		return  SDPAPIUtil.getDateOrDateTimeObject(value, field);
	}

	
	@Override
	public JSONObject getDateTimeObject(Object value) throws Exception 
	{
		return SDPAPIUtil.getDateTimeObject(value);
	}

	
	@Override
	public Object getTimeDiffObject(Object value) 
	{
		return SDPAPIUtil.getTimeDiffObject(value);
	}

	
	@Override
	public Object getPlaceHolderReplaceValue(String toReplace, Field field, EntityOperation operation) throws Exception
	{
		// Any autofill failure is printed and turned into null, so callers cannot tell a failure
		// from a placeholder that resolves to null.
		try 
		{
			return PlaceHolderUtil.autoFill(toReplace, field, operation);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	
	@Override
	public void addNotiticationJob(HashMap params) 
	{
	}

	
	@Override
	public DynamicField getDynamicField(Field udfHolder, EntityBeanObject udfBean) 
	{
		return null;
	}

	
	@Override
	public void deleteHTMLFile(Entity entity, Long id, Field field) throws Exception 
	{
	}

	
	@Override
	public String extractTextFromHTML(String htmlValue) throws Exception 
	{
		htmlValue = HtmlParser.getInstance().getPlainTextFromHtml(htmlValue);
		return htmlValue;
	}

	
	@Override
	public String getDescriptionFromFile(String dfsModule, String suffix, Long id) throws Exception 
	{
		return "";
	}

	@Override
	public String getDescriptionFromFile(DataObject dataObject, Field field, String dfsModule, String suffix, Long id) throws Exception
	{
		// The data object and field are ignored; the result is whatever the three-argument
		// overload returns, currently an empty string.
		return getDescriptionFromFile(dfsModule, suffix, id);
	}

	
	@Override
	public Object getFileObject(Object object, Entity entity) 
	{
		return null;
	}

	
	@Override
	public String getHTMLContentFromFile(Entity entity, Long id, Field field) throws Exception 
	{
		return null;
	}

	
	@Override
	public void storeHTMLContentInFile(Entity entity, Long id, Field field,EntityBeanObject bean) throws Exception 
	{
	}

	
	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
		Entity entity = udfHolder.getEntity();
		// The entity's handler is cast to DefaultEntityHandler, so an entity with a different
		// handler type fails here with ClassCastException.
		Map<String, Field> dynamicFields = ((DefaultEntityHandler)entity.getHandlerInstance()).getDynamicFields(udfHolder);
		
		return dynamicFields;
	}

	
	@Override
	public boolean hasValueForOperation(String placeHolder, EntityOperation oper)
	{
		return PlaceHolderUtil.hasValueForOperation(placeHolder, oper);
	}
	/**
	 * Accepts a listed scheme (http, https, ftp, ftps, gopher, telnet, nntp, or mailto:/news:)
	 * followed by one or more percent-escapes or allowed URI characters, anchored to the whole
	 * string.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("^"
			+ "((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))" // (Scheme)
			+ "(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+" // URI
			+ ")([).!';/?:,][[:blank:]])?$");

	/**
	 * Checks run in order: URL format, then option-count limit for categorised collections, then
	 * pick-list membership for selectable fields not backed by a reference entity; the first
	 * failure throws.
	 */
	@Override
    public void validateDynamicFieldValue(DynamicField dynamicField, Object value, Object currentValuesInDB) throws Exception {
		CustomModuleConstants.CustomFieldType cusFieldType =  CustomModuleConstants.CustomFieldType.getFieldType(dynamicField.getUdf_type());
		if (cusFieldType.equals(CustomModuleConstants.CustomFieldType.URL)) {
			// A URL value that does not match the pattern is still accepted if it names an
			// existing local file path; otherwise error 4001 is raised with the field name.
			String url = (String) value;
			Matcher matcher = URL_PATTERN.matcher(url);
			if (!matcher.matches()) {
				File file = new File(url);
				if (!file.exists()) {
					throw new SDPAPIException(4001, dynamicField.getName());
				}
			}

		}
		String category = null;
		JSONObject additionalInfo = dynamicField.getAdditionalInfo();
		if (additionalInfo != null) {
			// When additional info exists it must contain a category object with a name, or
			// getJSONObject/getString throw JSONException.
			JSONObject categoryObj = additionalInfo.getJSONObject("category");
			category = categoryObj.getString("name");
			if(dynamicField.isCollection()){
				// For a collection field the value must be a JSONArray; an empty selection skips
				// the limit check, and e.g. 4 selected with a category limit of 3 fails.
				int selectedOptionsCount = ((JSONArray)value).length();
				if(selectedOptionsCount > 0){
					AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
					int allowedLimit = udfAgent.getMaxOptionsAllowedToSelect(cusFieldType);
					if(selectedOptionsCount > allowedLimit){
						throw new SDPAPIException(APICodes.CodeEnum.UDF_OPTION_SELECTION_LIMIT_EXCEEDED.getCode(), dynamicField.getName());
					}
				}
			}
		}
		if (cusFieldType.isSelectable() && dynamicField.getRefEntityName()==null) {
			// A Set removes duplicate selections, so ["A","A"] is checked as one value and must
			// match one row.
			Set<String> valueList = new HashSet<>();
			if (dynamicField.isCollection()){
				JSONArray valArr = (JSONArray)value;
				for (int index = 0; index < valArr.length(); index++) {

					valueList.add(valArr.getString(index));
				}
			} else {
				valueList.add((String)value);
			}
			// Values already stored are removed so only newly chosen options are verified; e.g.
			// input ["A","B","C"] with stored ["B"] leaves {A,C}, and the query must then count
			// exactly 2 rows.
			if(currentValuesInDB != null){
			    if(dynamicField.isCollection()){
                    JSONArray currentValuesArray = new JSONArray(currentValuesInDB.toString());
			        for (int i = 0; i < currentValuesArray.length(); i++) {
						valueList.remove(currentValuesArray.getString(i));
					}
                } else {
			        valueList.remove(currentValuesInDB.toString());
                }
            }
			
			// If every value is already stored, no query runs and validation passes.
			if (!valueList.isEmpty()) {
				SelectQuery selectQuery = new SelectQueryImpl(
						Table.getTable("UDF_PickListValues"));
				selectQuery.addSelectColumn(Column.getColumn(
						"UDF_PickListValues", "PickListID").count());
				Field udfHolder = dynamicField.getUdfHolder();
				String tableName = dynamicField.getTableName();
				// For template-backed holders the pick-list rows live under another table name: a
				// categorised field uses the UDF table whose mapped template table equals the
				// field's table, else the holder's module name.
				if (udfHolder.getUdfTemplateTableName()!=null){
					if(additionalInfo !=null){
						Map<String,String> udfTableVsTemplateTableMap = AdditionalFieldUtil.getUDFTableVsTemplateTableMap(category,APIContext.getAPIRequest().entity.getName());
						for(Map.Entry<String,String> entry:udfTableVsTemplateTableMap.entrySet()){
							if(tableName.equals(entry.getValue())){
								tableName = entry.getKey();
								break;
							}
						}
					}else{
						tableName = udfHolder.getUdfModuleName();
					}

				}
				// Rows are restricted to this table and column, to the remaining values and to
				// IS_DELETED false, and only their count is selected.
				Criteria criteria = new Criteria(Column.getColumn(
						"UDF_PickListValues", "TABLENAME"), tableName, 0);
				criteria = criteria.and(new Criteria(Column.getColumn(
						"UDF_PickListValues", "COLUMNNAME"),
						dynamicField.getColumnName(), 0));
				criteria = criteria.and(new Criteria(Column.getColumn(
						"UDF_PickListValues", "VALUE"), valueList.toArray(), 8, false));
				criteria = criteria.and(new Criteria(Column.getColumn(
						"UDF_PickListValues", "IS_DELETED"), false, 0));
				selectQuery.setCriteria(criteria);
				long size = DButilities.getInstance().executeAndGetCountFromDB(
						selectQuery, 1);
				// A shortfall means at least one value is not a live option for this field,
				// reported as error 4001.
				if (size != valueList.size()) {
					throw new SDPAPIException(4001, dynamicField.getName());
				}
			}
		}

	}

	@Override
	public FileObject getFileObject(Field field, Object value) throws Exception {
		return null;
	}

	@Override
	public String getDisplayValue(Field field, Object value) throws Exception {
		return SDPAPIUtil.getDisplayValue(field,value);
	}

	/**
	 * The sequence name is returned unchanged; no context-specific prefix or suffix is applied.
	 */
	@Override
	public String getContextSpecificSequenceName(String name) {
		return name;
	}


	public JSONArray getDynamicFieldConstraints(String fieldType,Long id)throws Exception {
		return null;
	}

	@Override
	public Object getFormattedValueForValidation(Field field, Object origValue, Object formattedValue) throws SDPAPIException {
		
		// For fields of type "double" the raw input's string form is validated instead of the
		// formatted value; all other types use the formatted value.
		if(field.getType().equals("double"))
		{
			return origValue.toString();
		}
		return formattedValue;
	}

	
	@Override
	public String longdateToString(long id, String format) {
		return DateTime.longdateToString(id, format);
	}

	@Override
	public Entity getEntityByName(String name) {
		// Null or blank names return null without consulting the module registry.
		if(name == null || name.trim().isEmpty())
		{
			return null;
		}
		return SDModuleUtil.getModuleDetails(name);
	}

	@Override
	public Entity getEntityByPath(String path) 
	{
		if(path == null || path.trim().isEmpty())
		{
			return null;
		}
		// Everything up to and including the first slash is dropped: "v3/requests" gives
		// "requests", "a/b/c" gives "b/c", and a path with no slash is used whole because indexOf
		// returns -1.
		String pathToken = path.substring(path.indexOf("/")+1);
	
		return SDModuleUtil.getModuleDetailByApiPluralName(pathToken);
	}

	
	@Override
	public Entity getDynamicEntity(String path, Entity parentEntity)
	{
		// The parent entity is not used; resolution is the same as for a plain path.
		return getEntityByPath(path);
	}

	@Override
	public Map<String, Constraint> getFieldConstraints(Field field) {
		return null;
	}

	@Override
	public String getMessageForErrorCode(int errorCode) {
		// The message key is "apicodes." followed by the code, e.g. 4001 gives "apicodes.4001".
		return SDPAPIUtil.getI18NString("apicodes."+errorCode);
	}

	/**
	 * Both pick-list transforms act only when the UDF holder's entity name is in this list;
	 * holders of other entities pass through unchanged.
	 */
	private final List<String> entitiesForUdfPickListConv = Arrays.asList(new String[]{"change","change_template",
			"project","project_template","worklog","orguser","user","technician","problem","purchase_order"});
	/**
	 * Rewrites inputObj in place: for each selectable field, {id, name} objects become stored
	 * option values, with names used directly and ids resolved through UDF_PickListValues.
	 */
	@Override
	public void transformInputUDFPickListValue(Field udfHolder, JSONObject inputObj) throws Exception {
		if(entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
			Map<Field, Long> fieldVsPickListId = new HashMap<>();
			Map<Field, List<Long>> fieldVsMultiSelectIds = new HashMap<>();
			// These hold the table of the last single-select and last multi-select field seen, and
			// each lookup query below uses that one table for all fields of its kind.
			String pickListTable = null, multiSelectTable = null;
			// JSONObject.getNames returns null for an object with no keys, so an empty array is
			// substituted to keep the loop safe.
			String[] keys = (JSONObject.getNames(inputObj) == null) ? new String[]{} : JSONObject.getNames(inputObj);
			for (String key : keys) {
				if (!inputObj.isNull(key)) {
					Object value = inputObj.get(key);
					DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, key);
					if (dynamicField == null) {
						// A key that is not a dynamic field of this holder is rejected with error
						// 4011.
						throw new SDPAPIException(4011, key);
					}
					if (dynamicField.isSelectable()) {
						List<Long> pickListIds = new ArrayList<>();
						JSONArray jsonArray;
						// MultiSelect and CheckBox values must already be arrays; any other
						// selectable value is wrapped in a one-element array so both share the
						// loop below.
						if (dynamicField.getUdf_type().equals("MultiSelect") || dynamicField.getUdf_type().equals("CheckBox")) {
							jsonArray = (JSONArray) value;
							multiSelectTable = dynamicField.getTableName();
						} else {
							jsonArray = new JSONArray();
							jsonArray.put(value);
							pickListTable = dynamicField.getTableName();
						}
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject jsonObject = null;
							try {
								ParameterRule parameterRule0 = new ParameterRule("input", null);
								parameterRule0.setJSONTemplate("IDNameJson");
								// Each element must satisfy the IDNameJson template; a template
								// violation is error 4001 for the key.
								jsonObject = JSONTemplateRule.validateJSONObject(new JSONObject(jsonArray.get(index).toString()), parameterRule0);
							} catch (IAMSecurityException exception) {
								throw new SDPAPIException(4001, key);
							} catch (JSONException jsonException) {
								// An element that cannot be parsed as JSON ends the whole
								// transform at once, leaving earlier conversions applied and later
								// fields untouched.
								return;
							}
							// For Pick List and Radio only the first element matters: a name
							// replaces the input immediately, while a bare id is queued for
							// lookup.
							if (!jsonObject.isNull("name") && (dynamicField.getUdf_type().equals("Pick List") || dynamicField.getUdf_type().equals("Radio"))) {
								inputObj.put(key, jsonObject.get("name"));
								break;
							} else if (jsonObject.isNull("name") && (dynamicField.getUdf_type().equals("Pick List") || dynamicField.getUdf_type().equals("Radio"))) {
								fieldVsPickListId.put(dynamicField, jsonObject.getLong("id"));
								break;
							} else if (jsonObject.isNull("name")) {
								pickListIds.add(jsonObject.getLong("id"));
							}
						}
						if (!pickListIds.isEmpty()) {
							fieldVsMultiSelectIds.put(dynamicField, pickListIds);
						}
					}
				}
			}

			if (!fieldVsPickListId.isEmpty()) {
				// Template-backed holders store single-select options under the holder's module
				// name, matching the choice made in validateDynamicFieldValue.
				if (udfHolder.getUdfTemplateTableName() != null) {
					pickListTable = udfHolder.getUdfModuleName();
				}
				SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
				selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
				Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), pickListTable, 0);
				// One query fetches all queued single-select ids; each field is then matched in
				// memory by id and its own column name.
				selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), fieldVsPickListId.values().toArray(), 8)));
				DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
				for (Map.Entry<Field, Long> entry : fieldVsPickListId.entrySet()) {
					Field field = entry.getKey();
					Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), entry.getValue(), 0);
					filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), field.getColumnName(), 0));
					Row row = null;
					try {
						row = dataObject.getRow("UDF_PickListValues", filterCriteria);
						// A missing row makes getRow return null, so row.get fails and is reported
						// as error 4001 for that field.
						inputObj.put(field.getName(), row.get("VALUE"));
					} catch (Exception exception) {
						throw new SDPAPIException(4001, field.getName());
					}
				}
			}

			if (!fieldVsMultiSelectIds.isEmpty()) {
				List<Long> pickListIds = new ArrayList<>();
				// Ids of all multi-select fields are merged so a single query serves every field.
				fieldVsMultiSelectIds.forEach((k, v) -> pickListIds.addAll(v));
				DataObject dataObject = null;
				// Lists are only stored when non-empty, so this is always true once the map has
				// entries.
				if (!pickListIds.isEmpty()) {
					SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
					selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
					Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), multiSelectTable, 0);
					selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), pickListIds.toArray(), 8)));
					dataObject = DataAccessUtil.getInstance().get(selectQuery);
					for (Map.Entry<Field, List<Long>> entry : fieldVsMultiSelectIds.entrySet()) {
						Field dynamicField = entry.getKey();
						JSONArray convertedArray = new JSONArray();
						JSONArray jsonArray = inputObj.getJSONArray(dynamicField.getName());
						for (int index = 0; index < jsonArray.length(); index++) {
							// Elements are rebuilt from the original input array, keeping names as
							// given and resolving ids by id plus column name.
							JSONObject jsonObject = new JSONObject(jsonArray.getString(index));
							if (!jsonObject.isNull("name")) {
								convertedArray.put(jsonObject.get("name"));
							} else {
								Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), jsonObject.get("id"), 0);
								filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), dynamicField.getColumnName(), 0));
								Row row = null;
								try {
									row = dataObject.getRow("UDF_PickListValues", filterCriteria);
									convertedArray.put(row.get("VALUE"));
								} catch (Exception exception) {
									throw new SDPAPIException(4001, dynamicField.getName());
								}
							}
						}
						// The field's input becomes a flat array of option values, e.g.
						// [{"id":5},{"name":"B"}] becomes ["<value of 5>","B"].
						inputObj.put(dynamicField.getName(), convertedArray);
					}
				}
			}
		}
	}

	/**
	 * Reverses the input transform on read data, replacing stored option values with {id, name}
	 * objects in udfHolderData.
	 */
	@Override
	public void transformOutputUDFPickListValue(Field udfHolder, JSONObject udfHolderData) {
		if(entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
			try {
				Map<DynamicField, Set<String>> pickListValuesMap = new HashMap<>();
				String[] keys = (JSONObject.getNames(udfHolderData) == null) ? new String[]{} : JSONObject.getNames(udfHolderData);
				String pickListTable = null, multiSelectTable = null;
				for (String key : keys) {
					DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, key);
					// Null values and non-selectable fields are skipped, leaving those keys
					// unchanged.
					if (dynamicField.isSelectable() && !udfHolderData.isNull(key)) {
						Set<String> pickListValues = new HashSet<>();
						if (dynamicField.getUdf_type().equals("MultiSelect") || dynamicField.getUdf_type().equals("CheckBox")) {
							JSONArray jsonArray = udfHolderData.getJSONArray(key);
							for (int index = 0; index < jsonArray.length(); index++) {
								pickListValues.add(jsonArray.getString(index));
							}
							multiSelectTable = dynamicField.getTableName();
						} else {
							pickListValues.add(udfHolderData.getString(key));
							pickListTable = dynamicField.getTableName();
						}
						pickListValuesMap.put(dynamicField, pickListValues);
					}
				}

				// Template-backed holders read single-select options under the module name, as in
				// the input transform.
				if (!pickListValuesMap.isEmpty()) {
					if (udfHolder.getUdfTemplateTableName() != null) {
						pickListTable = udfHolder.getUdfModuleName();
					}
					SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
					selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
					// One query covers both tables and all collected values; rows are split per
					// field in memory.
					Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), new String[]{pickListTable, multiSelectTable}, 8);
					List<String> pickListValues = new ArrayList<>();
					pickListValuesMap.forEach((k, v) -> pickListValues.addAll(v));
					criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), pickListValues.toArray(), 8));
					selectQuery.setCriteria(criteria);
					DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
					for (Map.Entry<DynamicField, Set<String>> entry : pickListValuesMap.entrySet()) {
						DynamicField dynamicField = entry.getKey();
						// Each field's rows are narrowed to its own values, column name and table,
						// so values shared by fields of different types resolve correctly.
						Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), entry.getValue().toArray(), 8);
						filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), entry.getKey().getColumnName(), 0));
						if (dynamicField.getUdf_type().equals("MultiSelect") || dynamicField.getUdf_type().equals("CheckBox")) {
							filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), multiSelectTable, 0));
							// A multi-select field becomes an array of {id, name} objects, one per
							// matching row; values with no row simply drop out.
							Iterator<Row> iterator = dataObject.getRows("UDF_PickListValues", filterCriteria);
							JSONArray jsonArray = new JSONArray();
							while (iterator.hasNext()) {
								Row row = iterator.next();
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("id", row.get("PickListID"));
								jsonObject.put("name", row.get("VALUE"));
								jsonArray.put(jsonObject);
							}
							udfHolderData.put(dynamicField.getName(), jsonArray);
						} else {
							filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), pickListTable, 0));
							// A single-select field becomes one {id, name} object; if no row
							// matches, row.get throws and the catch below handles it.
							Row row = dataObject.getRow("UDF_PickListValues", filterCriteria);
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("id", row.get("PickListID"));
							jsonObject.put("name", row.get("VALUE"));
							udfHolderData.put(dynamicField.getName(), jsonObject);
						}
					}
				}
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Error occurred in deconversion layer of udf pick list values", exception);
			}
		}
	}

	@Override
	public String getSecurityFilterContext() throws Exception {
		// Returns the context path that the security layer derives from the current request.
		return SecurityUtil.getContextPath(SecurityUtil.getCurrentRequest());
	}

	/** The option entity of the category (ColumnAliases.CATEGORY_ID) that the field belongs to; null for a field of none. */
	@Override
	public Entity getOptionEntityByUDFFieldId(long udfFieldId) throws Exception {
		// Reads CATEGORY_ID from the ColumnAliases row whose COLUMNALIASESID equals the given
		// field id.
		Object categoryId = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldId, 0), "CATEGORY_ID");
		// The category is passed as a JSON object carrying only its id.
		return categoryId == null ? null : AdditionalFieldUtil.getOptionEntityByCategory(new JSONObject().put("id", categoryId));
	}
}
