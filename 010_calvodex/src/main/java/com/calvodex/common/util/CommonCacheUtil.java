/*
 * Keeps named maps in the cache repository, each a synchronized LRUMap bounded by a configured
 * count, and reads and writes single entries in them. A write creates the map lazily on first use;
 * outside common data it suffixes the id with "_" and the thread's helpdesk id, so several portals
 * share one map without key clashes, and reads rebuild the same key. updateToLRUCache first sends
 * the change as a JSON message to other app servers when load balancing is enabled, then writes
 * locally. The common variants go to the repository's common cache instead of the regular cache. A
 * static registry of per-key counters records hits, misses and map creations for
 * getLRUCacheStatistics.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility methods for portal-aware LRU caches held in the cache repository.
 */
public class CommonCacheUtil {

    private static Logger logger = Logger.getLogger(CommonCacheUtil.class.getName());
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(CommonCacheUtil.class.getSimpleName());
    /**
     * Joins an id and a portal id into one map key, e.g. id 1001 with helpdesk 5 becomes "1001_5".
     */
    public static final String SEPARATOR = "_";

    /**
     * Per-cache-key counters; atomic so concurrent readers and writers can increment them without
     * locking.
     */
    public static class LruCacheStatistics{
        public AtomicLong hit = new AtomicLong();
        public AtomicLong miss = new AtomicLong();
        public AtomicLong dropped = new AtomicLong();
        /**
         * Holds the configured maximum entry count captured at initialization, not the number of
         * entries currently stored.
         */
        int size;

        public String toString () {
            return "hits : " + hit + ", misses : " + miss + ", drops : " + dropped + ", size of cache : " + size;
        }
    }

    /**
     * Registry of counters keyed by cache key; an entry is created the first time a key is read or
     * gets a new map.
     */
    public static ConcurrentHashMap<String, LruCacheStatistics> lruCacheStatistics = new ConcurrentHashMap();

    /**
     * Produces one line per key, such as "key :: hits : 3, misses : 1, drops : 0, size of cache :
     * 500"; iterating a ConcurrentHashMap does not throw if keys are added meanwhile.
     */
    public static String getLRUCacheStatistics() {
        StringBuilder str = new StringBuilder("LRU Cache Statistics : \n");
        Iterator<Map.Entry<String, LruCacheStatistics>> itr = lruCacheStatistics.entrySet().iterator();

        while (itr.hasNext()) {

            Map.Entry<String, LruCacheStatistics> entry = itr.next();
            str.append(entry.getKey()).append(" :: ").append(entry.getValue()).append("\n");

        }

        return str.toString();
    }

    /**
     * Replaces any existing entry for the key with fresh counters, so callers look the key up
     * first and only call this when it is absent.
     */
    public static LruCacheStatistics initializeCacheStatistics(String cacheKey) {
        LruCacheStatistics stats = new LruCacheStatistics();
        // Starting at -1 means the first map creation leaves drops at 0, and each later creation
        // for the same key, which happens only when its map was absent from the repository, counts
        // one.
        stats.dropped = new AtomicLong(-1);
        stats.hit = new AtomicLong(0);
        stats.miss = new AtomicLong(0);
        stats.size = getLRUCacheMaxSize(cacheKey);
        lruCacheStatistics.put(cacheKey, stats);
        return stats;
    }
    
	/**
	 * Same as initializeCacheStatistics except that the size is the fixed user limit instead of a
	 * configured count.
	 */
	public static LruCacheStatistics initializeCacheStatisticsForUser(String cacheKey) {
		LruCacheStatistics stats = new LruCacheStatistics();
		stats.dropped = new AtomicLong(-1);
		stats.hit = new AtomicLong(0);
		stats.miss = new AtomicLong(0);
		stats.size = getLRUCacheMaxSizeForUser();
		lruCacheStatistics.put(cacheKey, stats);
		return stats;
	}

    /**
     * Gets the number of entries in the LRU cache stored under the key
     *
     * @param cacheKey
     * @return Integer
     * @throws Exception
     */
    public static Integer getLRUCacheSize(String cacheKey) throws Exception {
    	
        Object cachedObject = null;
        // When the repository is not an SDPCacheRepositoryImpl, nothing is looked up and the
        // method returns null instead of failing.
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
        	cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
        }
        if(cacheRepository != null) {
        	cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey);
        }

        // Null means the key is absent or no suitable repository exists; a Map gives its entry
        // count, and any other stored type is rejected.
        if (cachedObject == null) {
            return null;
        } else if (cachedObject instanceof Map) {
            // The count covers entries for every portal, because all portals' suffixed keys live
            // in one map.
            return ((Map) cachedObject).size();
        } else {
            throw new Exception("Invalid key " + cacheKey + " passed");
        }
    }
    
    public static Integer getLRUCommonCacheSize(String cacheKey) throws Exception {
    	
        Object cachedObject = null;
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
        	cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
        }
        if(cacheRepository != null) {
        	cachedObject = cacheRepository.getFromCommonCache(cacheKey, null, false);
        }

        if (cachedObject == null) {
            return null;
        } else if (cachedObject instanceof Map) {
            return ((Map) cachedObject).size();
        } else {
            throw new Exception("Invalid key " + cacheKey + " passed");
        }
    }

    /**
     * Gets the maximum size of an LRU cache used for users
     *  
     * @return int
     */
    public static int getLRUCacheMaxSizeForUser(){
    	
        // Fixed value, not read from global configuration as getLRUCacheMaxSize does.
        return 500;
        
    }     
    
    public static void addToLRUCommonCache(String cacheKey, Object id, Object value, List tableNames) throws Exception {
    	addToLRUCache(cacheKey, id, value, tableNames, true);
    }

    public static void addToLRUCache(String cacheKey, Object id, Object value, List tableNames) throws Exception {
        addToLRUCache(cacheKey, id, value, tableNames, false);
    }
    
    public static void updateToLRUCache(String cacheKey, Object id, Object value, List tableNames) throws Exception {
        updateToLRUCache(cacheKey, id, value, tableNames, false);
    }
    
    public static void updateToLRUCommonCache(String cacheKey, Object id, Object value, List tableNames) throws Exception {
    	updateToLRUCache(cacheKey, id, value, tableNames, true);
    }
    
	public static void updateToLRUCache(String cacheKey, Object id, Object value, List tableNames, boolean isCommonData) throws Exception {

		// A non-primary server whose thread carries an isLruCacheSync flag of true skips the
		// broadcast and only writes locally; with load balancing off nothing is sent.
		if (AELoadbalancerUtil.getInstance().isEnabled() && (AELoadbalancerUtil.getInstance().isPrimary() || !Boolean.TRUE
		        .equals((Boolean) MDHThreadLocal.getAdditionalInfo("isLruCacheSync")))) {
			JSONObject params = new JSONObject();
			params.put("cache_key", cacheKey);
			params.put("operation", "update");
			// May be null for a thread with no helpdesk or a negative one; org.json's put with a
			// null value leaves portal_id out of the message.
			Long helpdeskId = getPortaId();
			params.put("portal_id", helpdeskId);
			// Id and value travel as strings together with their class names; id must not be null
			// here, since toString is called on it.
			params.put("id", id.toString());
			params.put("id_type", id.getClass().getName());
			params.put("is_common", isCommonData);
			// A null value sends neither value nor value_type.
			if (value != null) {
				params.put("value", value.toString());
				params.put("value_type", value.getClass().getName());
			}
			if(tableNames != null) {
				params.put("table_details", new JSONArray(tableNames));
			}
			AELoadbalancerUtil.getInstance().notifyCacheSyncToOtherAppServer("update_lru_cache", params);

		}
		// The local write runs whether or not a broadcast was sent.
		addToLRUCache(cacheKey, id, value, tableNames, isCommonData);
	}

    /**
     * Save object in cache with key
     *
     * @param cacheKey
     * @param id
     * @param value
     * @param tableNames
     * @throws Exception
     */
    private static void addToLRUCache(String cacheKey, Object id, Object value, List tableNames, boolean isCommonData) throws Exception {
    	
    	// The repository must be an SDPCacheRepositoryImpl here; any other type fails the cast.
    	SDPCacheRepositoryImpl cacheRepositoryObj = (SDPCacheRepositoryImpl)CacheManager.getCacheRepository();
    	
        // A null id stores nothing and raises no error.
        if (id != null) {
            Object cachedObject = null;
            if(isCommonData) {
        		cachedObject = cacheRepositoryObj.getFromCommonCache(cacheKey, tableNames, Boolean.FALSE);
        	}
        	else {
        		cachedObject = cacheRepositoryObj.getFromCache(cacheKey);
        	}
            Long helpdeskId = getPortaId();
            if (cachedObject == null) {
                // Double-checked creation: the map is read again under the lock so two writers do
                // not both create one; the lock is the String object passed in, so only callers
                // using the same instance are serialized.
                synchronized (cacheKey) {
                	if(isCommonData) {
                		cachedObject = cacheRepositoryObj.getFromCommonCache(cacheKey, tableNames, Boolean.FALSE);
                	}
                	else {
                		cachedObject = cacheRepositoryObj.getFromCache(cacheKey);
                	}
                    if (cachedObject == null) {
                    	LruCacheStatistics stats = lruCacheStatistics.get(cacheKey);
                        if (stats == null) {
                            stats = initializeCacheStatistics(cacheKey);
                        }
                        stats.dropped.incrementAndGet();
                        // Capacity comes from configuration, defaulting to 500.
                        int cacheCount = getLRUCacheMaxSize(cacheKey);
                        // LRUMap drops its least recently used entry once full; the synchronized
                        // wrapper lets threads share the map.
                        Map newCacheObject = Collections.synchronizedMap(new LRUMap(cacheCount));
                        //Added portalId for LRU cache
                        if (helpdeskId != null && !isCommonData) {
                            newCacheObject.put(id + SEPARATOR + helpdeskId.toString(), value);
                        } else {
                            newCacheObject.put(id, value);
                            logger.log(Level.FINE, "====================================================================");
                            logger.log(Level.FINE, "FOR STORING THE DATA IN LRU CACHE WHITHOUT PORTALID IS NOT ALLOWED");
                            logger.log(Level.FINE, "====================================================================");
                        }
                        try {
                        	// A failure while storing the new map is only printed, so the value is
                        	// not cached and the caller sees no exception.
                        	if(isCommonData) {
                        		cacheRepositoryObj.addToCommonCache(cacheKey, newCacheObject, tableNames);
                        	}
                        	else {
                        		cacheRepositoryObj.addToCache(cacheKey, newCacheObject, tableNames);
                        	}
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } else if (cachedObject instanceof Map) {
            	// Existing map: the same key rules as at creation, so later reads find the entry
            	// under the key they build.
            	if (helpdeskId == null) {
                    ((Map) cachedObject).put(id, value);
                } else {
                    if (!isCommonData) {
                        ((Map) cachedObject).put(id + SEPARATOR + helpdeskId.toString(), value);
                    } else {
                        ((Map) cachedObject).put(id, value);
                    }
                }
            } else {
                // A non-Map value under the key is reported as an invalid key.
                throw new Exception("Invalid key " + cacheKey + " passed");
            }
        }
    }

    /**
     * Gets the value stored for the id in the LRU common cache
     *
     * @param cacheKey
     * @param id
     * @return Object
     * @throws Exception
     */
    public static Object getFromLRUCommonCache(String cacheKey, Object id) throws Exception {
        return getFromLRUCache(cacheKey, id, true);
    }


    /**
     * Gets the value stored for the id in the LRU cache
     *
     * @param cacheKey
     * @param id
     * @return Object
     * @throws Exception
     */
    public static Object getFromLRUCache(String cacheKey, Object id) throws Exception {
    	return getFromLRUCache(cacheKey, id, false);                      	
    }
    
    /**
     * Reads follow the same repository and key rules as addToLRUCache; any read of a key with no
     * counters yet creates them.
     */
    private static Object getFromLRUCache(String cacheKey, Object id, boolean isCommonData) throws Exception {
        if(id != null) {
            SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl)CacheManager.getCacheRepository();
            Object cachedObject = null;
            if(isCommonData) { 
            	cachedObject = cacheRepository.getFromCommonCache(cacheKey, null, Boolean.FALSE);
            }
            else {
            	cachedObject = cacheRepository.getFromCache(cacheKey);
            }
            
            LruCacheStatistics stats = lruCacheStatistics.get(cacheKey);
            if(stats == null) {
                stats = initializeCacheStatistics(cacheKey);
            }

            // A missing map counts as a miss.
            if (cachedObject == null) {
                stats.miss.incrementAndGet();
                return null;
            } else if (cachedObject instanceof Map) {
                Long helpdeskId = getPortaId();
                Object value = null;
                // The suffixed key means a value written while one portal is set is not found
                // while another is.
                if (helpdeskId != null && !isCommonData) {
                    value =  ((Map) cachedObject).get(id + SEPARATOR +helpdeskId.toString());
                } else {
                    value =  ((Map) cachedObject).get(id);
                    logger.log(Level.FINE, "====================================================================");
                    logger.log(Level.FINE, "GETTING THE DATA FROM LRU CACHE WHITHOUT PORTALID IS NOT ALLOWED");
                    logger.log(Level.FINE, "====================================================================");
                }
                // A stored null value is counted as a miss, just like an absent entry.
                if(value == null) {
                    stats.miss.incrementAndGet();
                } else {
                    stats.hit.incrementAndGet();
                }
                return value;
            } else {
                throw new Exception("Invalid key " + cacheKey + " passed");
            }
        }
        // A null id returns null without touching the counters.
        return null;
    }

    /**
     * Reads global config "<cacheKey>_COUNT" in category "LRUCACHE"; a missing or non-numeric
     * value throws, which falls back to 500 or, for keys ending in "_SIGNAL_CACHE", to the
     * workflow size when one is present.
     */
    public static int getLRUCacheMaxSize (String cacheKey) {
        int cacheCount = 500;
        try {
            cacheCount = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(cacheKey + "_COUNT", "LRUCACHE"));
        } catch(Exception e) {
        	if(cacheKey.endsWith("_SIGNAL_CACHE")) {
        		try {
        			Optional<Integer> sizeForSignalCache = WorkFlowRuleUtil.getSizeForSignalCache(cacheKey);
        			if(sizeForSignalCache.isPresent()) {
        				cacheCount = sizeForSignalCache.get();
        			}
        		}catch(Exception ex) {
        			WF_LOGGER.logSevere("Exception occurred while retrieving the LRU cache max size for the cache key with _SIGNAL_CACHE suffix.", ex);
        		}
        	}
        	// Logged at SEVERE whenever the configured value could not be used, even when the
        	// signal-cache size then supplied the count.
        	logger.log(Level.SEVERE, " Unable to get configured cache count for " + cacheKey + " : " + e);
        }
        return cacheCount;
    }

    /**
     * Reads the helpdesk id from the thread-local; a negative id, e.g. -1, is treated as no portal
     * and becomes null, while zero and positive ids pass through.
     */
    private static Long getPortaId(){

        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if(helpdeskId != null && helpdeskId < 0L){
            helpdeskId= null;
            return helpdeskId;
        }
        return helpdeskId;
    }


}
