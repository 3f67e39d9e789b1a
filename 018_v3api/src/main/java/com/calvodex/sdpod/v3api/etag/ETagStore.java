/*
 * Caches weak ETags per entity record or per operation result, so a later request can check
 * whether the ETag it sends still matches. Each tag is a checksum of the response data wrapped as
 * W/"…". All tags live in one HashMap, stored under key "etag" in segment "ADMIN_CONF" of the
 * cache reached through ApiInterfaceUtil. A getETag call returns the cached tag or computes and
 * stores a new one, and isETagValid only reads. Keys are built by the getIDKey overloads, so the
 * validating call must build its key the same way as the call that stored the tag.
 */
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ETagStore
{
    /**
     * Holds the single instance; the constructor is private, and every other member is static and
     * shares state only through the cache.
     */
    private static final ETagStore STORE = new ETagStore();
    private static final String CACHE_SEG="ADMIN_CONF";
    private static final String CACHE_KEY="etag";

    private ETagStore()
    {

    }

    public static ETagStore getInstance()
    {
        return STORE;
    }

    /**
     * Returns the bare checksum; getETag adds the weak-tag wrapping.
     */
    public static String generateNewETag(EntityBeanObject entityData)throws Exception
    {
        return CheckSumGenerator.getCheckSum(entityData);
    }

    public static String generateNewETag(JSONObject jsonData)throws Exception
    {
        return CheckSumGenerator.getCheckSum(jsonData);
    }

    /**
     * Looks the tag up under the key "entityName_id"; a null id becomes the text "null" in the
     * key.
     */
    public static String getETagFromCache(EntityBeanObject entityData)throws Exception
    {
        String idKey = getIDKey(entityData);
        return (String)getETagFromCache(idKey);
    }
    
    /**
     * The lookup happens before any checksum is computed, so a tag already cached for this record
     * is returned even if the bean's data has changed since.
     */
    public static String getETag(EntityBeanObject entityData)throws Exception
    {
    	Entity entity = Entity.getByName(entityData.getEntityOrRelationName());
    	String idKey = getIDKey(entityData);
        String etag = getETagFromCache(entityData);
        if(etag == null)
        {
        	etag = "W/\""+generateNewETag(entityData)+"\"";
        	// The tables passed to addToCache are chosen in this order: the identifier field's
        	// table, then a settings table, then the many-to-many table; any other entity gets an
        	// empty list.
        	Field idField = entity.getIdentifierField();
        	List<String> tables = new ArrayList<String>();
        	if(idField != null)
        	{
        		tables.add(idField.getTableName());
        	}
        	else if(entity instanceof SettingsEntity)
        	{
        		tables.add(((SettingsEntity)entity).getSettingsTableName());
        	}
        	else if(entity instanceof ManyToManyRelationship)
        	{
        		tables.add(((ManyToManyRelationship)entity).getTableName());
        	}
        	addToCache(idKey, etag, tables);
        }
        return etag;
    }

    public static String getETag(JSONObject jsonData, String entityName, Long id, String operationName, List<String> tablesForCacheInvalidation)throws Exception
    {
        return getETag(jsonData, entityName, id, operationName, null, tablesForCacheInvalidation);
    }

    /**
     * Example key: entity "request", id 5 and operation "get" give "request_5_get", plus "_" and a
     * checksum of the parent chain when parentInfo is set.
     */
    public static String getETag(JSONObject jsonData, String entityName, Long id, String operationName, NavigationInfo parentInfo , List<String> tablesForCacheInvalidation)throws Exception
    {
        String idKey = getIDKey(entityName, id, operationName, parentInfo);
        String etag = (String)getETagFromCache(idKey);
        if(etag==null){
            etag = "W/\""+generateNewETag(jsonData)+"\"";
            // A null table list becomes an empty list before being passed to the cache.
            if(tablesForCacheInvalidation==null){
                tablesForCacheInvalidation = new ArrayList<>();
            }
            addToCache(idKey, etag, tablesForCacheInvalidation);
        }
        return etag;
    }

    private static String getIDKey(EntityBeanObject entityData)
    {
        Long entityID = entityData.getId();
        String entityName = entityData.getEntityOrRelationName();
        return entityName+"_"+entityID;
    }
    private static String getIDKey(Entity entity,Long id)
    {
    	return entity.getName()+"_"+String.valueOf(id);
    }

    private static String getIDKey(String entityName, String operationName)
    {
        return entityName+"_"+operationName;
    }

    /**
     * With a null id the key drops the id part, for example "request_get" instead of
     * "request_5_get".
     */
    private static String getIDKey(String entityName, Long id, String operationName)
    {
        if(id==null) return getIDKey(entityName, operationName);
        return entityName+"_"+String.valueOf(id)+"_"+operationName;
    }

    private static String getIDKey(String entityName, Long id, String operationName, NavigationInfo parentInfo)
    {
        String idKey = getIDKey(entityName, id, operationName);
        if(parentInfo!=null){
            try
            {
                // The suffix covers the whole parent chain through toString; if the checksum
                // throws, the key is used without the suffix.
                idKey += "_"+CheckSumGenerator.getCheckSum(parentInfo.toString());
            }
            catch(Exception e){}
        }
        return idKey;
    }

    /**
     * Returns null both when the map is not cached yet and when the key has no entry.
     */
    private static Object getETagFromCache(String idKey)throws Exception
    {
        HashMap<String, Object> etagMap = (HashMap<String, Object>) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(CACHE_KEY, CACHE_SEG);
        if(etagMap==null) return null;
        return etagMap.get(idKey);
    }

    /**
     * Reads the whole shared map, adds one entry and writes the whole map back with the given
     * tables.
     */
    private static void addToCache(String idKey, Object checkSum, List<String> tables)throws Exception
    {
        HashMap<String, Object> etagMap = (HashMap<String, Object>) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(CACHE_KEY, CACHE_SEG);
        // The first tag stored starts a new map.
        if(etagMap==null) etagMap = new HashMap<>();
        etagMap.put(idKey, checkSum);
        ApiInterfaceUtil.getApiInterfaceImpl().addToCache(CACHE_KEY, etagMap, CACHE_SEG, tables);
    }

    @Deprecated
    public static boolean isETagValid(String entityName, Long id, String operationName, NavigationInfo parentInfo, String incomingETag)throws Exception
    {
        String idKey = getIDKey(entityName, id, operationName, parentInfo);
        String etag = (String)getETagFromCache(idKey);
        return (etag!=null && etag.equals(incomingETag));
    }

    /**
     * Builds the "name_id" key form, the same form as getIDKey(EntityBeanObject) when the bean's
     * entity or relation name equals entity.getName().
     */
    public static boolean isETagValid(Entity entity,Long id, String incomingETag)throws Exception
    {
        String idKey = getIDKey(entity, id);
        String etagInStore = (String)getETagFromCache(idKey);
        return (etagInStore!=null && etagInStore.equals(incomingETag));
    }

    public static boolean isETagValid(Entity entity, Long id, String operationName, String incomingETag)throws Exception
    {
        return isETagValid(entity, id, operationName, (NavigationInfo)null, incomingETag);
    }

    /**
     * A missing cached tag counts as invalid, so this returns false until some getETag call has
     * stored a tag under the same key.
     */
    public static boolean isETagValid(Entity entity, Long id, String operationName, NavigationInfo parentInfo, String incomingETag) throws Exception
    {
        String idKey = getIDKey(entity.getName(), id, operationName, parentInfo);
        String etagInStore = (String)getETagFromCache(idKey);
        return (etagInStore!=null && etagInStore.equals(incomingETag));
    }
}
