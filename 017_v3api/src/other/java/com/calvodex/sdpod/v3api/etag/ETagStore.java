package com.calvodex.sdpod.v3api.etag;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.CheckSumGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps weak ETags for API responses in one map, cached under key "etag" in segment "ADMIN_CONF".
 * Every entry shares that map, so adding one entry stores the whole map again.
 */
public class ETagStore {
	private static ETagStore store = null;
	private static final String CACHE_SEG	= "ADMIN_CONF";
	private static final String CACHE_KEY	= "etag";
	private static List<String> entityGroupsToAllowETag = Arrays.asList("Admin");// No I18N
	
	private ETagStore() {

	}

	public static ETagStore getInstance() {
		if (store == null) {
			store = new ETagStore();
		}
		return store;
	}

	/**
	 * Returns the bare checksum. Stored and compared ETags wrap it as W/"<checksum>".
	 */
	public static String generateNewETag(EntityBeanObject entityData) throws Exception {
		return CheckSumGenerator.getCheckSum(entityData);
	}

	public static String generateNewETag(JSONObject jsonData) throws Exception {
		return CheckSumGenerator.getCheckSum(jsonData);
	}
	
	public static String getETagFromCache(EntityBeanObject entityData) throws Exception{
		String idKey = getIDKey(entityData);
		return (String) getETagFromCache(idKey);
	}

	/**
	 * Returns the ETag value for the given entity data object. Will create a
	 * new ETag value if it doesn't already exist
	 * 
	 * @param entityData
	 *            - bean object which will be checksummed to form the ETag
	 * 
	 * @return the ETag value for the given entity data
	 */
	public static String getETag(EntityBeanObject entityData) throws Exception {
		Entity entity		= Entity.getByName(entityData.getEntityOrRelationName());
		String idKey		= getIDKey(entityData);
		String etag			= getETagFromCache(entityData);

		// On a miss, the new ETag is cached with the table that holds this entity's rows. If none
		// of the three cases below applies, the table list stays empty.
		if (etag == null) {
			// Example: checksum abc123 gives W/"abc123". isETagValid compares the whole string, so
			// incoming values must keep the W/ prefix and the quotes.
			etag = "W/\"" + generateNewETag(entityData) + "\"";// No I18N

			Field idField = entity.getIdentifierField();
			List<String> tables = new ArrayList<String>();
			
			if (idField != null) {
				tables.add(idField.getTableName());
			}
			else if (entity instanceof SettingsEntity) {
				tables.add(((SettingsEntity) entity).getSettingsTableName());
			}
			else if (entity instanceof ManyToManyRelationship) {
				tables.add(((ManyToManyRelationship) entity).getTableName());
			}

			addToCache(idKey, etag, tables);
		}

		return etag;
	}

	/**
	 * Returns the ETag value for the given JSON data in the context of the given
	 * entity, operation. Will create a new ETag value if it doesn't already exist
	 * 
	 * @param jsonData
	 *            - JSON data object which will be checksummed to form the ETag
	 * @param entityName
	 *            - name of the entity for which the JSON data is returned
	 * @param id
	 *            - id of the entity, may be null
	 * @param operationName
	 *            - operation which is invoked
	 * @param tablesForCacheInvalidation
	 * 			  - List of tables for cache invalidation
	 * @return the ETag value for the given JSON data in the context of the given
	 *         entity, operation
	 */
	public static String getETag(JSONObject jsonData, String entityName, Long id, String operationName, List<String> tablesForCacheInvalidation)
			throws Exception {
		return getETag(jsonData, entityName, id, operationName, null, tablesForCacheInvalidation);
	}

	public static String getETag(JSONObject jsonData, String entityName, Long id, String operationName, NavigationInfo parentInfo, List<String> tablesForCacheInvalidation)
			throws Exception {
		// The key includes the operation and the parent path, so the same entity reached under
		// different parents gets separate entries.
		String idKey	= getIDKey(entityName, id, operationName, parentInfo);
		String etag	= (String) getETagFromCache(idKey);

		if (etag == null) {
			etag = "W/\"" + generateNewETag(jsonData) + "\"";// No I18N

			// An empty list, never null, is passed on to the cache.
			if(tablesForCacheInvalidation == null) {
				tablesForCacheInvalidation	= new ArrayList<String>();
			}
			
			addToCache(idKey, etag, tablesForCacheInvalidation);
		}

		return etag;
	}

	/**
	 * Returns a unique ID key for the given object in the format-
	 * <entityName>_<idValue>
	 * 
	 * @param entityData
	 *            - object for which the unique ID key is required
	 * 
	 * @return a unique ID key for the given object
	 */
	private static String getIDKey(EntityBeanObject entityData) {
		Long entityID		= entityData.getId();
		String entityName	= entityData.getEntityOrRelationName();
		Entity entity		= Entity.getByName(entityName);
		// Example: entity "request" with id 5 gives "request_5". A null id gives "request_null".
		String idKey		= entityName + "_" + String.valueOf(entityID);// Not I18N

		return idKey;
	}

	/**
	 * Must build the same form as getIDKey(EntityBeanObject), so that isETagValid(entity, id, tag)
	 * finds ETags stored by getETag(entityData).
	 */
	private static String getIDKey(Entity entity, Long id) {
		return entity.getName() + "_" + String.valueOf(id);// Not I18N
	}

	/**
	 * Returns a key for the given entity and operation in the format-
	 * <entityName>_<operationName>
	 * 
	 * @param entityName
	 *            - name of the entity
	 * @param operationName
	 *            - name of the operation
	 * @return a key for the given entity and operation
	 */
	private static String getIDKey(String entityName,String operationName) {
		return entityName  + "_" + operationName;// Not I18N
	}
	
	
	/**
	 * Example: ("request", 5, "get") gives "request_5_get". With a null id it gives "request_get",
	 * with no id part.
	 */
	private static String getIDKey(String entityName, Long id, String operationName) {
		if(id == null){
			return getIDKey(entityName,operationName);
		}
		return entityName + "_" + String.valueOf(id) + "_" + operationName;
	}
	
	private static String getIDKey(String entityName, Long id, String operationName, NavigationInfo parentInfo) {
		String idKey	= getIDKey(entityName, id, operationName);

		// Appends a checksum of the parent path. If the checksum throws, the key has no suffix and
		// equals the key used when there is no parent.
		if (parentInfo != null) {
			try {
				idKey += "_" + CheckSumGenerator.getCheckSum(parentInfo.toString());// No I18N
			}
			catch (Exception e) {
			}
		}
		return idKey;
	}

	/**
	 * Returns the ETag value from the cache for the specified key. Return
	 * null if no value is cached against the key
	 * 
	 * @param idKey
	 *            - key against which the value is required to be fetched
	 * 
	 * @return the ETag value from the cache
	 */
	private static Object getETagFromCache(String idKey) throws Exception {
		// The cache holds no map until the first addToCache. That case reads as no ETag.
		HashMap<String, Object> etagMap = (HashMap<String, Object>) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(CACHE_KEY, CACHE_SEG);

		return etagMap == null ? null : etagMap.get(idKey);
	}

	/**
	 * Adds the specified key, value pair to the cache. If a value already exists
	 * against the key, then it will be overwritten
	 * 
	 * @param idKey
	 *            - key to be added
	 * @param checkSum
	 *            - value to be cached
	 * @param tables
	 *            - tables for cache invalidation
	 */
	private static void addToCache(String idKey, Object checkSum, List<String> tables) throws Exception {
		// Reads the shared map, adds one entry, then writes the whole map back with only this
		// call's tables.
		HashMap<String, Object> etagMap = (HashMap<String, Object>) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(CACHE_KEY, CACHE_SEG);

		if (etagMap == null) {
			etagMap = new HashMap<String, Object>();
		}

		etagMap.put(idKey, checkSum);

		ApiInterfaceUtil.getApiInterfaceImpl().addToCache(CACHE_KEY, (Object)etagMap, CACHE_SEG, tables);
	}

	/**
	 * Checks if the incoming ETag value is valid for the given entity and id. The
	 * ETag is considered as valid, if a value is cached against the corresponding
	 * key and it matches 'incomingETag' passed as the parameter.
	 * 
	 * @param entity
	 *            - entity against which ETag is required to be validated
	 * @param id
	 *            - id of the entity
	 * @param incomingETag
	 *            - ETag value which is needed to be checked
	 * 
	 * @return true if 'incomingETag' is a valid value for the given entity and id,
	 *         false otherwise
	 */
	public static boolean isETagValid(Entity entity, Long id, String incomingETag) throws Exception {
		String idKey		= getIDKey(entity, id);
		String etagInStore	= (String) getETagFromCache(idKey);

		// A missing stored value never matches, even when incomingETag is null.
		return etagInStore != null && etagInStore.equals(incomingETag);
	}

	public static boolean isETagValid(Entity entity, Long id, String operationName, String incomingETag) throws Exception {
		return isETagValid(entity, id, operationName, null, incomingETag);
	}

	public static boolean isETagValid(Entity entity, Long id, String operationName, NavigationInfo parentInfo, String incomingETag) throws Exception {
		// Must build the key exactly as getETag(JSONObject, ...) does: same entity name, id,
		// operation and parentInfo. Otherwise a current ETag is never found.
		String idKey        = getIDKey(entity.getName(), id, operationName, parentInfo);
		String etagInStore  = (String) getETagFromCache(idKey);

		return etagInStore != null && etagInStore.equals(incomingETag);
	}
}
