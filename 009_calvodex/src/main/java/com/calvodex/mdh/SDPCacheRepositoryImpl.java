/*
 * Keeps a shared data-object cache split by helpdesk: keys that touch MDH tables are stored and
 * read with a "-<helpdeskId>" suffix, where the id comes from the thread-local helpdesk or from a
 * helpdesk that is being created. Each store also records the key under its table names in an
 * inverted index, so that dropping a list of tables can remove exactly the keys built from them.
 * For the current portal that means only its own keys, and for shared MDH tables the keys of every
 * portal. Keys named in two conf files are treated as read-only: their values are made immutable
 * on store and are returned without cloning. The constructor finds the parent's private cache
 * field, but the field is only read after `initialize` has run the parent's setup.
 */
package com.calvodex.mdh;

import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.adventnet.persistence.cache.DataObjectCache;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;

public class SDPCacheRepositoryImpl extends CacheRepositoryImpl {

    private static Logger out = Logger.getLogger(SDPCacheRepositoryImpl.class.getName());

    /**
     * The parent's private cache, read by reflection in `initialize`; it stays null until then.
     */
    private DataObjectCache dataObjectCache = null;
    /**
     * Static read-only keys are compared exactly, suffix included.
     */
    private HashSet <String> readOnlyStaticKeys;
    /**
     * Dynamic read-only keys are compared after every digit and hyphen is removed from the key.
     */
    private HashSet <String> readOnlyDynamicKeys;

    /**
     * Holds base keys, without suffix, that were stored through MDH tables; `getFromCache` adds
     * the helpdesk suffix only to keys found here.
     */
    private Set<Object> mdhCacheKeys = ConcurrentHashMap.newKeySet();;
    /**
     * Maps a table name to the cache keys stored under it. Keys are kept as stored, suffix
     * included, and table names may be the per-helpdesk dynamic names.
     */
    private ConcurrentHashMap<String, Set<Object>> invertedIndex;

    private Field doField = null;
    
    private static final String HYPHEN = "-";
    /**
     * Matches keys that start with word characters and end in a hyphen plus digits, so
     * "userCache-5" matches and "userCache" does not.
     */
    private static final String IS_ENDSWITH_HELPDESKID_REGEX = "(?iu)^(\\w+).*(-\\d+)$";
    private static final Pattern ENDSWITH_HELPDESKID_PATTERN = Pattern.compile(IS_ENDSWITH_HELPDESKID_REGEX);
    /**
     * Used to strip every digit and hyphen, so "roleCache-12" becomes "roleCache" for the dynamic
     * read-only lookup.
     */
    private static final Pattern READONLY_DYNAMIC_KEY_PATTERN = Pattern.compile("(\\d|-)");

    public SDPCacheRepositoryImpl() {
        try{
            doField = SDPCacheRepositoryImpl.class.getSuperclass().getDeclaredField("dataObjectCache");
            doField.setAccessible(true);

              // With server.dir "/opt/sd", the files are read from
              // "/opt/sd/conf/ReadOnlyStaticKeys.txt" and "/opt/sd/conf/ReadOnlyDynamicKeys.txt".
              StringBuffer filePath = new StringBuffer(System.getProperty("server.dir"));
              filePath.append(File.separator).append("conf").append(File.separator);
              String fpath = filePath.toString();
              this.invertedIndex = new ConcurrentHashMap<>();
              this.readOnlyStaticKeys = loadFileAsHashSet(new File(fpath + "ReadOnlyStaticKeys.txt"));
              this.readOnlyDynamicKeys = loadFileAsHashSet(new File(fpath + "ReadOnlyDynamicKeys.txt"));
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void initialize(int maxSize, boolean useSoftReference) {
        // The parent must initialize first so that the reflected field holds its cache when it is
        // read here.
        super.initialize(maxSize, useSoftReference);
        if(dataObjectCache == null){
            try{
                dataObjectCache = (DataObjectCache) this.doField.get(this);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores under refId exactly as given, with no helpdesk suffix and no read-only handling, but
     * still indexes it so table removals can find it.
     */
    public Object addToCommonCache(Object refId,Object cachedData, List<String> tablesList) {
    	final Object returnValue = super.addToCache(refId, cachedData, tablesList);
		addInvertedIndex(refId, tablesList);
        return returnValue;
    }
    
	public void addInvertedIndex(Object refId, List<String> tablesList) {
		if (tablesList == null || tablesList.isEmpty()) {
			return;
		}
		if (out.isLoggable(Level.FINE)) {
			out.log(Level.FINE, "Adding to inverted index: KEY: " + refId + " LIST: " + tablesList);
		}
		for (String table : tablesList) {
			if (table == null) {
				continue;
			}
			// `compute` runs atomically per table, so concurrent adds to the same table cannot
			// lose keys; the concurrent key set lets removal loops iterate while other threads
			// add.
			invertedIndex.compute(table, (t, keys) -> {
				Set<Object> slot = keys == null ? ConcurrentHashMap.newKeySet() : keys;
				slot.add(refId);
				return slot;
			});
		}
	}
	
	/**
	 * Checks every table slot, because a key may be indexed under several tables.
	 */
	private void purgeKeyFromInvertedIndex(Object refId) {
		for (final Map.Entry<String, Set<Object>> entry : invertedIndex.entrySet()) {
			final Set<Object> slot = entry.getValue();
			if (slot.remove(refId)) {
				if (slot.isEmpty()) {
					// we must keep other threads from seeing an empty set, so conditionally remove
					invertedIndex.remove(entry.getKey(), Collections.emptySet());
				}
			}
		}
	}

    @Override
    public Object addToCache(Object refId, Object cachedData) {
        try {
            final Long helpdeskId = getPortaId();

            if(helpdeskId != null) {
                    refId = refId+HYPHEN+helpdeskId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.addToCache(refId, cachedData);
    }

    /**
     * Lets callers name the helpdesk explicitly instead of relying on the thread-local value.
     */
    protected Object addToCacheForPortalTechnicians( Object refId,  Object cachedData,  List tablesList, Long helpdeskId) {
        return addToCache(refId, cachedData, tablesList, helpdeskId);
    }

    @Override
    public Object addToCache( Object refId,  Object cachedData,  List tablesList) {
        return addToCache(refId, cachedData, tablesList, null);
    }

    protected Object addToCache( Object refId,  Object cachedData,  List tablesList, Long helpdeskId) {
        try {
            // When the thread-local skip flag is TRUE, nothing is cached and null is returned.
            if(MDHThreadLocal.getCanSkipEsmCheck() != null && Boolean.TRUE.equals(MDHThreadLocal.getCanSkipEsmCheck())) {
                //Warning - skip if esm code
                return null;
            }

            if(MDHSettings.getInstance().isMDHTableInvolvedInMickeyCache(tablesList)){
				// The unsuffixed key is recorded so later reads know to apply the suffix.
				if (!mdhCacheKeys.contains(refId)) {
					mdhCacheKeys.add(refId);
				}

                if (helpdeskId == null) {
                    helpdeskId = getPortaId();
                }
                
                if(helpdeskId == null) {
                    out.log(Level.FINE, "####NO PORTAL ID IS FOUND IN THREAD_LOCAL from addToCache method ::::: refId -> "+refId+"; tableList -> "+tablesList);
                }
                // With helpdesk 7, "x" becomes "x-7". For a non-default helpdesk, each table "T"
                // is swapped in the caller's list for "T_7" when MDHSettings names "T_7" as its
                // dynamic table.
                if(helpdeskId !=null) {
                    refId = refId+HYPHEN+helpdeskId;
                    if ( !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId) ) {
                        String dynamicTableName = null;
                        for (Object tableName : tablesList) {
                            if(tableName != null){
                                dynamicTableName = tableName+"_"+helpdeskId;
                                if (dynamicTableName.equals(MDHSettings.getInstance().getDynamicTableName(tableName.toString()))) {
                                    tablesList.remove(tableName);
                                    tablesList.add(dynamicTableName);
                                }
                            }
                        }
                    }
                }
            } else {
                out.log(Level.FINE, "SEEMS COMMON TABLE SO WE ALLOWED TO STORE THE DATA IN MICKEY CACHE. : " +tablesList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The check runs on the final, possibly suffixed key, so for instance "roleCache-7"
        // matches a dynamic entry "roleCache".
        if (isReadOnlyKey(refId) && cachedData instanceof WritableDataObject) {
            ((WritableDataObject)cachedData).makeImmutable();
        }
        // The index records the final key under the final table names, so table-based removal
        // reaches the same entry.
        final Object returnValue = super.addToCache(refId, cachedData, tablesList);
        addInvertedIndex(refId, tablesList);
        return returnValue;
    }

    /**
     * Read-only values are immutable, so they are returned without a clone even when cloning is
     * enabled.
     */
    public Object getFromCache(Object refId) {
        boolean cloneData = getCloningStatus();
        if(cloneData && isReadOnlyKey(refId)){
            cloneData = false;
        }
        return getFromCache(refId, null, cloneData);
    }

    protected Object getFromCacheForPortalTechnicians( Object refId,  List tablesList,  boolean cloneData, Long helpdeskId){
        return getFromCache(refId, tablesList, cloneData, helpdeskId);
    }

    @Override
    public Object getFromCache( Object refId,  List tablesList,  boolean cloneData){
        return getFromCache(refId, tablesList, cloneData, null);
    }

    public String[] getReadOnlyStaticKeys() {
    	return this.readOnlyStaticKeys.toArray(new String[0]);
    }
    
	public String[] getReadOnlyDynamicKeys() {
		return this.readOnlyDynamicKeys.toArray(new String[0]);
	}

    /**
     * Only keys recorded in mdhCacheKeys get the suffix: with helpdesk 4, a recorded "x" is read
     * as "x-4" and any other key is read unchanged. Failures here are only logged, and the lookup
     * goes on with the key as it stands.
     */
    private Object getFromCache(Object refId, List tablesList, boolean cloneData, Long helpdeskId) {
        try{
            if (helpdeskId == null) {
                helpdeskId = getPortaId();
            }

            if(helpdeskId !=null) {
                if (this.mdhCacheKeys.contains(refId)) {
                    refId = refId+HYPHEN+helpdeskId;
                }
            } else {
                out.log(Level.FINE, "####NO PORTAL ID IS FOUND IN THREAD_LOCAL getFromCache from method ::::: refId -> "+refId+"; tableList -> "+tablesList);
            }
        }catch (Exception e){
            out.log(Level.FINE, "CACHE WARNING : " + e.getMessage());
        }

        // Repeated on the suffixed key, since static read-only keys may include the suffix.
        if(cloneData && isReadOnlyKey(refId)){
            cloneData = false;
        }
        return super.getFromCache(refId, tablesList, cloneData);
    }
    
    /**
     * Reads the raw key with no suffix and no read-only clone override, matching
     * `addToCommonCache`.
     */
    public Object getFromCommonCache(Object refId, List<String> tablesList, boolean cloneData){
        return super.getFromCache(refId, tablesList, cloneData);
    }
    
    /**
     * Freezes a value that is already cached, and also adds the key so future stores are frozen.
     * Dynamic keys added later only affect future stores.
     */
    public boolean addReadOnlyStaticKey(String key){
    	boolean isAdded = this.readOnlyStaticKeys.add(key);
    	makeImmutable(key);
    	return isAdded;
    }

    public boolean addReadOnlyDynamicKey(String key){
        boolean isAdded = this.readOnlyDynamicKeys.add(key);
        return isAdded;
    }
    
    private void makeImmutable(String refId) {
        Object cachedData = getFromCache(refId);
        if (cachedData instanceof WritableDataObject) {
            ((WritableDataObject)cachedData).makeImmutable();
        }
    }
    
    /**
     * refId must be non-null, since it is converted to a string first.
     */
    private boolean isReadOnlyKey(Object refId) {
        String key = refId.toString();
        if (this.readOnlyStaticKeys.contains(key)){
            return true;
        }
        // dynamic keys are matched with digits and hyphens stripped
        key = RegExUtils.replaceAll(key, READONLY_DYNAMIC_KEY_PATTERN, "");
        return this.readOnlyDynamicKeys.contains(key) ? true : false;
    }
    
    /**
     * One key per line, kept verbatim; a missing file yields an empty set.
     */
    protected HashSet<String> loadFileAsHashSet(File file) throws Exception {
        HashSet<String> filesList = new HashSet<>();
        if (file.exists()) {
            BufferedReader bufReader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                filesList.add(line);
            }
            bufReader.close();
        }
        return filesList;
    }


    /**
     * Clears the key from the index first so that later table removals do not refer to it.
     */
    public void removeCommonCachedData(Object refId) {
    	purgeKeyFromInvertedIndex(refId);
        super.removeCachedData(refId);
    }
    
    @Override
    public void removeCachedData(Object refId) {
        super.removeCachedData(refId);

        Long helpdeskId = getPortaId();
        if(helpdeskId !=null) {
            refId = refId+HYPHEN+helpdeskId;
            super.removeCachedData(refId);
        }
    }

    @Override
    public List removeCachedData( List tablesList) {
    	
    	if (tablesList == null) {
    		return super.removeCachedData(tablesList);
    	}

    	// Adds the Aaa tables to the caller's list when their aliases appear, so entries indexed
    	// under either name are dropped.
    	if (tablesList.contains("currentPassStatus")) {
    		tablesList.add("AaaPasswordStatus");
    	}
    	
    	if (tablesList.contains("currentPass")) {
    		tablesList.add("AaaPassword");
    	}


        Long helpdeskId	= getPortaId();


        // Without a helpdesk id, removal is handed entirely to the parent's table-based logic.
        if(helpdeskId == null) {
            out.log(Level.FINE, "####NO PORTAL ID IS FOUND IN THREAD_LOCAL from removeCachedData method ::::: tableList -> "+tablesList);
            return super.removeCachedData(tablesList);
        }

        final Set removedObjectIds = new HashSet();
        final boolean isMSPOrSCP = ServiceDeskUtil.isMSPOrSCP();
        final Set<Long> allHelpdeskIds = MDHSettings.getInstance().getHelpdeskStatusNameDetails().keySet();

        try{
            for (final Object table : tablesList) {
                if (table == null) {
                	continue;
            	}
                final Set<Object> slot = invertedIndex.get(table);
                if (slot == null) {
                	continue;
            	}

                out.log(Level.FINE, "Removing inverted index entries for table : "+table);
            	// Keys from nullable-referred MDH tables, and from MDH tables in MSP/SCP mode, are
            	// shared across portals, so every helpdesk's copy must go.
            	final boolean removeForAllPortals = 
            			MDHSettings.getInstance().isReferredNullableMDHTable(table.toString()) || 
            			(isMSPOrSCP && MDHSettings.getInstance().isMDHTable(table.toString()));

            	// The slot's iterator tolerates removals made during the loop because it is a
            	// concurrent key set.
            	for (final Object key : slot) {
            		String skey = key.toString();
            		boolean endsWithHelpdeskId = ENDSWITH_HELPDESKID_PATTERN.matcher(skey).matches();
            		if (removeForAllPortals) {
            			slot.remove(key);

            			// Strips the suffix so that "cacheA-5" becomes "cacheA". With helpdesk ids
            			// {1,5}, the loop below then removes "cacheA", "cacheA-1" and "cacheA-5".
            			if (endsWithHelpdeskId) {
                			skey = skey.substring(0, skey.lastIndexOf("-"));
                		}
            			super.removeCachedData(skey);
            			removedObjectIds.add(skey);

            			for (final Long helpdeskID : allHelpdeskIds) {
            				if (!removedObjectIds.contains(skey+"-"+helpdeskID)) {
            					removedObjectIds.add(skey+"-"+helpdeskID);
            					super.removeCachedData(skey+"-"+helpdeskID);
            				}
            			}
            		} else if (!removedObjectIds.contains(skey) && ((endsWithHelpdeskId && skey.endsWith("-"+helpdeskId)) || !endsWithHelpdeskId)) {
            			slot.remove(key);
            			removedObjectIds.add(skey);
            			super.removeCachedData(skey);
            		}
                }

            	if (slot.isEmpty()) {
            		// we must keep other threads from seeing an empty set, so conditionally remove
            		invertedIndex.remove(table, Collections.emptySet());
            	}
            }
        } catch(Exception e) {
            e.printStackTrace();
        }


        // If nothing was found through the index, the parent's removal decides the result;
        // otherwise the returned list holds the keys removed here.
        if (removedObjectIds.isEmpty()) {
            return super.removeCachedData(tablesList);
        }
		if (out.isLoggable(Level.FINE)) {
			out.log(Level.FINE, "Removed cache keys: " + removedObjectIds);
		}
        return new ArrayList(removedObjectIds);
    }

    /**
     * Takes the thread-local helpdesk, which the new helpdesk id replaces while a helpdesk is
     * being created; a negative id such as -1 is reported as null.
     */
    public static Long getPortaId() {
        Long helpdeskId = null;
        helpdeskId = MDHThreadLocal.getHelpdesk();

        if (MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
            helpdeskId = MDHSettings.getInstance().getNewHelpDeskId();
        }

        if ( helpdeskId != null && helpdeskId < 0L ) {
            return null;
        }
        return helpdeskId;
    }

}
