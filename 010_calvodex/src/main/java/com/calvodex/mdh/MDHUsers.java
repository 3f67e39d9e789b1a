/*
 * Answers questions about users for the current helpdesk and keeps the answers in several caches:
 * whether a user is an active portal user or portal technician, which role names an account holds,
 * which account id belongs to a user id, the ids of the built-in system users, and the last login
 * times. Most lookups take the helpdesk from MDHThreadLocal, check a cache first, and on a miss
 * run a SelectQuery through MDHSettings or the persistence layer, then store the result. Portal
 * user ids sit in one shared LRU map keyed by cache id plus separator plus helpdesk id. Roles and
 * account ids go through CommonCacheUtil and CacheUtil. Session invalidation keeps a per-instance
 * list of SSO ids and tells the load balancer so the other app servers follow. Callers reach the
 * class through getInstance, so they all share the inactive session list and the lazily loaded org
 * admin implied roles.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.common.util.CommonCacheUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONObject;

public class MDHUsers {
	/**
	 * Single shared instance, created by the first call to getInstance and reused after that.
	 */
	private static MDHUsers users = null;
	private static Logger out = Logger.getLogger(MDHUsers.class.getName());
	/**
	 * Filled by invalidateSession and shrunk by removeSession. getAllInactiveSessionIDs returns
	 * this same list object, so its callers see later additions and removals.
	 */
	private List<String> inactiveSessionIDs = new ArrayList<>();

	/**
	 * Joins a cache id and a helpdesk id into one map key. For example "PortalUsers" and helpdesk
	 * 7 give "PortalUsers_7". removeUserRolesFromLRU joins an account id and a helpdesk id the
	 * same way.
	 */
	private static final String SEPARATOR	= "_";
	/**
	 * Portal user cache name
	 */
	private static final String PORTAL_REQUESTER_CACHE		= "PORTAL_REQUESTER_CACHE";
	/**
	 * Name of the technician cache held by SDPCacheRepositoryImpl. For each helpdesk it holds a
	 * CustomList of technician user ids (see isPortalTechnician).
	 */
	private static final String PORTAL_TECHNICIANS_CACHE	= "PORTAL_TECHNICIANS_CACHE";
	/**
	 * For each user id, holds a small map with the last successful login time under "S" and the
	 * last failed one under "F".
	 */
	private static final String NOTIFY_LAST_LOGIN_DETAILS_CACHE="NOTIFY_LAST_LOGIN_DETAILS_CACHE";
	/**
	 * Key for the combined SDRoles, AaaRole and AaaRoleToCategory DataObject built by
	 * getRoleDOFromCache.
	 */
	private static final String ROLES_DO = "ROLES_DO";

	/**
	 * Cache keys for user roles and the system users
	 */
	private static final String USER_DYNAMIC_ROLE = "USER_DYNAMIC_ROLE";
	/**
	 * Keys for the ids found by getSystemUser, getDepartmentUserID and getZiaBotUser. The first is
	 * stored in the common cache; the other two are stored in the cache bound to the AaaUser
	 * table.
	 */
	private static final String SYSTEM_USERID = "SYSTEM_USERID";
	private static final String DEPARTMENT_USERID = "DEPARTMENT_USERID";
	private static final String ZIABOT_USERID = "ZIABOT_USERID";
	/**
	 * Role names that getRolesForUser may erase from an account's roles depending on the helpdesk
	 * setup and license.
	 */
	private static final String CREATEREQUESTER = "CreateRequester";
	private static final String DELETEREQUESTER = "DeleteRequester";
	private static final String DELETETECHNICIAN = "DeleteTechnician";
	private static final String CREATEDEPT = "CreateDept";
	private static final String DELETEDEPT = "DeleteDept";
	private static final String VIEWREQUESTER = "ViewRequester";
	/**
	 * Keys of the JSON returned by getLastLoggedTimeInForUser. The short names below are the keys
	 * inside the cached per-user map.
	 */
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILED = "FAILED";
	private static final String SUCCESS_SHORTNAME ="S" ;
	private static final String FAILED_SHORTNAME ="F" ;
	/**
	 * The two values getUserType can return.
	 */
	private static final String TECHNICIAN ="Technician" ;
	private static final String REQUESTER ="Requester" ;

	/**
	 * LRUCache to store Map{key -> userid, value -> account id}
	 */
	private static final String USER_ACCOUNT_IDS_LRU_CACHE = "USER_ACCOUNT_IDS_LRU_CACHE";

	/**
	 * Names of the roles implied by SDOrgAdmin. Loaded on the first call to
	 * getOrgAdminImpliedRoles and kept for the life of the instance.
	 */
	private List<String> orgAdminImpliedRoles;

	/**
	 * Private so that instances are created only through getInstance.
	 */
	private MDHUsers() {
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot each create their own
	 * instance.
	 */
	public static synchronized MDHUsers getInstance() {
		if (users == null) {
			users = new MDHUsers();
		}
		return users;
	}

	/**
	 * 1. This method returns true if the given id is present in the list of siteusers of the account and not a portal technician of a portal<br>
	 * 2. caches the entries per portal<br>
	 */
	public boolean isPortalRequester(Long userId) {

		// A requester is an active portal user who is not a technician of the same helpdesk. With
		// no helpdesk on the thread, isPortalUser returns false, so the result is false.
		return (isPortalUser(userId, MDHThreadLocal.getHelpdesk()) && !isPortalTechnician(userId, MDHThreadLocal.getHelpdesk()));
	}
	/**
	 * Same test as above, but for an explicit helpdesk instead of the one on the thread.
	 */
	public boolean isPortalRequester(Long userId, Long helpdeskId) {

		return (isPortalUser(userId, helpdeskId) && !isPortalTechnician(userId, helpdeskId));
	}
	
	/**
	 * Uses the helpdesk bound to the current thread.
	 */
	public boolean isPortalUser(Long userId) {
		return isPortalUser(userId, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Returns true when the user has an ACTIVE PortalUsers row for the helpdesk, answering from
	 * the shared cache first and the database second. A null user, a null helpdesk or a helpdesk
	 * id of zero or less gives false, and any exception is printed and also gives false.
	 */
	public boolean isPortalUser(Long userId, Long helpdeskId) {
		Long cacheUserId;
		try {
			if (userId == null || helpdeskId == null || helpdeskId <= 0) {
				return false;
			}
			// A null size means the shared cache has not been created yet. The check is repeated
			// inside the lock on the constant string, so only one thread runs the warm-up below.
			Integer size = CommonCacheUtil.getLRUCacheSize(PORTAL_REQUESTER_CACHE);
			if(size == null) {
				synchronized (PORTAL_REQUESTER_CACHE) {
					size = CommonCacheUtil.getLRUCacheSize(PORTAL_REQUESTER_CACHE);
					if(size == null) {
						//initializing shared cache
						int maxSize = CommonCacheUtil.getLRUCacheMaxSizeForUser();
						Map<Long,String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
						for(Long portalId : helpdeskDetails.keySet()) {
							SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
							sqlImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
							sqlImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] {"USERID"}, new String[] {"USERID"},1));
							Criteria cri = new Criteria(Column.getColumn("PortalUsers","HELPDESKID"), portalId, 0);
							cri = cri.and(new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", 0));
							sqlImpl.setCriteria(cri);
							// Range(0, maxSize) caps the rows read from the start of the sorted
							// result at maxSize.
							DataAccessUtil.setRangeWithSort(sqlImpl, new Range(0, maxSize),new SortColumn(Column.getColumn("SDUser", "USERID"), true));
							DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);//No I18N
					        if(dObj.containsTable("SDUser")) {
					            Iterator<Row> itr = dObj.getRows("SDUser");//No I18N
					            ArrayList<Long> userList = new ArrayList<>();
					            while(itr.hasNext()){
					                Row row = itr.next();
					                userList.add((Long) row.get("USERID"));
					            }
					            // While a migration operation is flagged, nothing is added to the
					            // cache. The lookup below is skipped as well, so every call goes
					            // to the database.
					            if (userList.size() > 0 && !MDHSettings.getInstance().isMigrationOperationInvoked()) {
					            	addToLRUCache(PORTAL_REQUESTER_CACHE,"PortalUsers",userList, null, false, portalId);
					            }
					        }
						}
					}
				}
			}
			cacheUserId = null;
			if (!MDHSettings.getInstance().isMigrationOperationInvoked()) {
				// Returns the cached id equal to userId, or null. Null only means the id is not
				// cached, not that the user is absent.
				cacheUserId = (Long) getFromLRUCache(PORTAL_REQUESTER_CACHE, "PortalUsers", userId, false, helpdeskId);
			}
			// On a cache miss, a single-user query decides. A found user is appended to that
			// portal's cached list by addToLRUCache. A not-found result is not cached, so unknown
			// or inactive users reach the database on every call.
			if (cacheUserId == null) {
				SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
				sqlImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
				sqlImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] {"USERID"}, new String[] {"USERID"},1));
				Criteria cri = new Criteria(Column.getColumn("PortalUsers","HELPDESKID"), helpdeskId, 0);
				cri = cri.and(new Criteria(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", 0));
				cri = cri.and(new Criteria(Column.getColumn("SDUser","USERID"), userId, 0));
				sqlImpl.setCriteria(cri);
				DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);//No I18N
				if(dObj.containsTable("SDUser")) {
					cacheUserId = userId;
					ArrayList<Long> userList = new ArrayList<>();
		            userList.add(userId);
		            if (!MDHSettings.getInstance().isMigrationOperationInvoked()) {
		            	addToLRUCache(PORTAL_REQUESTER_CACHE,"PortalUsers",userList, null, false, helpdeskId);
		            }
		        }
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		// True when either the cache or the query found the user.
		return cacheUserId != null;	
	}

	/**
	 * 1. This method returns true if the given id is present in the list of siteusers of the account
	 * and a portal technician of a portal <br>
	 * 2. caches the entries per portal<br>
	 */
	public boolean isPortalTechnician(Long userId) {
		return isPortalTechnician(userId, MDHThreadLocal.getHelpdesk());
	}
	/**
	 * Returns true when userId is in the technician list cached for the helpdesk. On a miss, the
	 * list is built from the active portal users of that helpdesk joined to PortalTechnicians.
	 * Null ids and helpdesk ids of zero or less give false, and any exception is printed and turns
	 * into false.
	 */
	public boolean isPortalTechnician(Long userId, Long helpdeskId) {
		try{
			if (userId == null || helpdeskId == null || helpdeskId <= 0) {
				return false;
			}
			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
				cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
			}
			List<String> tables = new ArrayList<>(Arrays.asList("PortalTechnicians"));
			// Returns the whole technician list for the helpdesk, or null when nothing is cached
			// for it.
			CustomList<Long> portalTechIDs = (CustomList<Long>) cacheRepository.getFromCacheForPortalTechnicians(PORTAL_TECHNICIANS_CACHE,tables,true,helpdeskId); //No i18N

			if(portalTechIDs == null){
				SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
				sqlImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
				sqlImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] {"USERID"}, new String[] {"USERID"},1));
				sqlImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"},2));
				Criteria cri = new Criteria(Column.getColumn("PortalUsers","HELPDESKID"), helpdeskId, 0);
				cri = cri.and(Column.getColumn("PortalUsers","STATUS"), "ACTIVE", 0);
				sqlImpl.setCriteria(cri);
				
				DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);
				// Only a non-empty list is cached. A portal with no technicians therefore repeats
				// this query on every call.
				if (dObj.containsTable("SDUser")) {
					portalTechIDs = new CustomList<>();
					Row rowObj = null;
					Iterator<?> it = dObj.getRows("SDUser");//No I18N
					while(it.hasNext()) {
						rowObj = (Row)it.next();
						portalTechIDs.insert((Long)rowObj.get("USERID"));
					}
					if (portalTechIDs.size() > 0) {
						cacheRepository.addToCacheForPortalTechnicians(PORTAL_TECHNICIANS_CACHE, portalTechIDs,tables,helpdeskId);
					}
				}
			}
			// A null or empty list means no technicians, so every user is reported as not a
			// technician.
			if(portalTechIDs != null && portalTechIDs.size()>0){
				return portalTechIDs.contains(userId);
			} else {
				return false;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}


	/**
	 * cacheName: PORTAL_REQUESTER_CACHE / PORTAL_TECHNICIANS_CACHE
	 * @throws Exception
	 */
	public void removeFromUserCache(String cacheKey,String id, Object value,Long helpdeskId) throws Exception {
		if(id!=null) {
			//for cluster environment shared cache
			if (AELoadbalancerUtil.getInstance().isEnabled() && (AELoadbalancerUtil.getInstance().isPrimary() || 
					!Boolean.TRUE.equals((Boolean) MDHThreadLocal.getAdditionalInfo("sync_user_cache")))){
				JSONObject params = new JSONObject();
				params.put("cache_key", cacheKey);
				params.put("id", id);
				params.put("value", value.toString());
				params.put("portalID", helpdeskId);
				AELoadbalancerUtil.getInstance().notifyCacheSyncToOtherAppServer("sync_user_cache",params);
			}
			//Local cache is removed both in primary and secondary server
			Object cachedObject = null;
			// The cache is either a Map (portal users, keyed by id or by id plus helpdesk) or a
			// List (technicians). Each shape is handled in its own branch below.
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
			if (cachedObject != null && cachedObject instanceof Map && (value instanceof ArrayList || value instanceof Long)){
				ArrayList userList = null;
				if(helpdeskId == null){
					userList = (ArrayList) ((Map) cachedObject).get(id );//No i18N
					Thread.dumpStack();
				}else{
					userList = (ArrayList) ((Map) cachedObject).get(id+SEPARATOR+helpdeskId.toString());//No i18N
				}
				if(userList != null) {
					if(value instanceof ArrayList) {
						userList.removeAll((ArrayList)value);
					} else {
						// The value is declared as Object, so this calls remove(Object) and
						// removes the Long by equality, not as a list index.
						userList.remove(value);
					}
				}
			}  else if (cachedObject != null && cachedObject instanceof List && value instanceof Long) {
			  
				//Portal technician cache is held as a list
				SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
				// Fetches the technician list for the helpdesk again through the repository and
				// drops every element equal to the given id.
				CustomList<Long> cachedData = (CustomList<Long>) cacheRepository.getFromCacheForPortalTechnicians("PORTAL_TECHNICIANS_CACHE",new ArrayList<>(Arrays.asList("PortalTechnicians")),true, helpdeskId);//No I18N
				cachedData.removeIf(s -> s.equals(value));
			} 
		}		
	}

	/**
	 * Same as addToLRUCache, with the helpdesk taken from the current thread.
	 */
	public void addToUserCache (String cacheKey,String id,Object value, List<String> tableNames, boolean isCommonData) throws Exception {
		addToLRUCache(cacheKey, id, value, tableNames , isCommonData, MDHThreadLocal.getHelpdesk());
	}
	 
	/**
	 * Creates the cache on first use or adds to it afterwards. The value must be an ArrayList of
	 * ids. It is stored under the bare id when the helpdesk is null or isCommonData is true, and
	 * under id plus separator plus helpdesk otherwise. Any other cache shape or value type in the
	 * add path throws. A null id does nothing.
	 */
	private void addToLRUCache(String cacheKey,String id,Object value, List<String> tableNames, boolean isCommonData, Long helpdeskId)  throws Exception{
		if(id  != null) {
			Object cachedObject = null;

			//Attempt 1 to get the cache. Only when we don't have the cache object, we need to do sync. Do not sync otherwise. 
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
			if(cachedObject == null) {
				// Locks on the cache key string and checks again, so two threads that both saw no
				// cache do not each create a map and overwrite one another.
				synchronized (cacheKey) {
					//get lock and check again
					cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
					if(cachedObject == null) {	
						CommonCacheUtil.LruCacheStatistics stats = CommonCacheUtil.lruCacheStatistics.get(cacheKey);										
						if(stats == null) {
							stats = CommonCacheUtil.initializeCacheStatisticsForUser(cacheKey);
						}
						// Counts each time the cache has to be created from nothing, that is, how
						// often it was found missing.
						stats.dropped.incrementAndGet();
						int cacheCount = CommonCacheUtil.getLRUCacheMaxSizeForUser();
						// Apache LRUMap evicts the least recently used key once it holds
						// cacheCount entries. The limit counts keys (one per id and helpdesk
						// pair), not the user ids inside each list.
						Map newCacheObject = Collections.synchronizedMap(new LRUMap(cacheCount));
						if(helpdeskId == null) {
							newCacheObject.put(id, (ArrayList) value);
							Thread.dumpStack();
						}else {
							if(isCommonData) {
								newCacheObject.put(id, (ArrayList) value);
							}else {
								newCacheObject.put(id + SEPARATOR + helpdeskId.toString(), (ArrayList) value);
							}
						}
						try {
							// A failed store is only printed. The map and its first entry are then
							// lost, and the next call tries to create the cache again.
							CacheManager.getCacheRepository().addToCache(cacheKey, newCacheObject, tableNames);
						}catch(Exception exp) {
							exp.printStackTrace();
						}	
					}
				}
			}else {
				if (cachedObject instanceof Map && value instanceof ArrayList) {
					ArrayList userList = null;
					if(helpdeskId == null){
						userList = (ArrayList) ((Map) cachedObject).get(id );//No i18N
						Thread.dumpStack();
					}else{
						if(isCommonData) {
							userList = (ArrayList) ((Map) cachedObject).get(id );//No i18N
						}else {
							userList = (ArrayList) ((Map) cachedObject).get(id + SEPARATOR +helpdeskId.toString() );//No i18N
						}
					}
	
					if(userList != null) {
						// Appends the new ids to the list already cached under this key, without
						// checking for ids that are already there.
						userList.addAll((ArrayList)value);
					} else {
						if(helpdeskId == null){
							((Map) cachedObject).put(id, (ArrayList) value);//No i18N
							Thread.dumpStack();
						}else{
							if(isCommonData) {
								((Map) cachedObject).put(id, (ArrayList) value);//No i18N
							}else {
								((Map) cachedObject).put(id + SEPARATOR + helpdeskId.toString(), (ArrayList) value);//No i18N
							}
						}
					}
				}else {
					throw new Exception("Invalid key " + cacheKey + " or value passed");
				}
			}
		}
	}

	/**
	 * Same as getFromLRUCache, with the helpdesk taken from the current thread.
	 */
	public Object getFromUserCache (String cacheKey, Object id, Object valueObj, boolean isCommonData) throws Exception {
		return getFromLRUCache(cacheKey, id, valueObj, isCommonData, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Looks in the cached list under the key built as in addToLRUCache and returns the element
	 * equal to valueObj, or null, counting a hit or a miss. For example, with "PortalUsers_7"
	 * holding [11, 42], valueObj 42 returns 42 and counts a hit, while valueObj 5 returns null and
	 * counts a miss. A missing cache counts a miss, a cache that is not a Map throws, and a null
	 * id returns null without counting.
	 */
	private Object getFromLRUCache(String cacheKey, Object id, Object valueObj, boolean isCommonData, Long helpdeskid) throws Exception {
		if(id != null) {
			Object cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
			CommonCacheUtil.LruCacheStatistics stats = CommonCacheUtil.lruCacheStatistics.get(cacheKey);										
			if(stats == null) {
				stats = CommonCacheUtil.initializeCacheStatisticsForUser(cacheKey);
			}

			if (cachedObject == null) {
				stats.miss.incrementAndGet();
				return null;
			}else if(cachedObject instanceof Map) {
				ArrayList userList = null;
				if(helpdeskid == null){
					userList = (ArrayList) ((Map) cachedObject).get(id);
					Thread.dumpStack();
				}else{
					if(isCommonData) {
						userList = (ArrayList) ((Map) cachedObject).get(id);
					}else {
						userList = (ArrayList) ((Map) cachedObject).get(id + SEPARATOR + helpdeskid.toString());
					}
				}
				Object value = null;
				if (userList != null) {
					for (Object userid : userList) {
						// Both the list elements and valueObj are cast to Long, so only Long ids
						// can be looked up here.
						if (userid != null && ((Long) userid).equals(((Long)valueObj))) {
							value = userid;
							break;
						}
					}
				}
				if(value == null) {
					stats.miss.incrementAndGet();
				}else {
					stats.hit.incrementAndGet();
				}
				return value;
			}
			throw new Exception("Invalid key " + cacheKey + " passed");
		}
		return null;
	}

	/**
	 * To add the Role[ROLE_*] of the logged in User
	 */
	public void addRolesForUser(WritableCredential wcr) throws Exception
	{
		// When the credential already has roles, the org-admin implied roles and SDOrgAdmin itself
		// are removed first. The roles added below then decide alone whether any of them return.
		if(wcr.getRoles()!=null && wcr.getRoles().size() > 0) {
			wcr.removeRoles(getOrgAdminImpliedRoles());
			wcr.removeRole("SDOrgAdmin");
		}

		String techKey=MDHThreadLocal.getIntegrationKey();
		if(techKey!=null)
		{
			// When the thread carries an integration key with a stored definition, the roles come
			// from that key instead of from the user. An unknown key falls back to the user's own
			// roles.
			DataObject dObject = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKey);
			if(dObject != null && dObject.containsTable("IntegrationKeyDefinition") ){
				Long integrationID=(Long)dObject.getFirstRow("IntegrationKeyDefinition").getLong("ID");
				wcr.addRoles(IntegrationKeyUtil.getInstance().getIntegrationKeyRoles(integrationID));
			}else{
				wcr.addRoles(getRolesForUser(wcr.getUserId()));
			}
		}else
		{
			wcr.addRoles(getRolesForUser(wcr.getUserId()));
		}
	}

	/**
	 * To get the Roles of a User
	 */
	public List <String> getRolesForUser(Long userID) throws Exception
	{
		// Same integration key rule as addRolesForUser: a key with a definition fully replaces the
		// user's roles, and no erasing or caching is applied to them.
		String techKey=MDHThreadLocal.getIntegrationKey();
		if(techKey!=null)
		{
			DataObject dObject = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKey);
			if(dObject != null && dObject.containsTable("IntegrationKeyDefinition") ){
				Long integrationID=(Long)dObject.getFirstRow("IntegrationKeyDefinition").getLong("ID");
				return IntegrationKeyUtil.getInstance().getIntegrationKeyRoles(integrationID);
			}
		}
		Long accountId = null;
		if (userID != null) {
			// getAccountId returns null for users without an account. getUserRolesArray then
			// returns an empty list, and empty lists are never cached.
			accountId = getAccountId(userID);
		}
		
		//Initialize the role cache under lock only when it does not exist yet
		Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
		if(size == null) {
			synchronized (USER_DYNAMIC_ROLE) {
				size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
				if(size == null) {
					// Fills the new cache with the current account's roles so that the lookup just
					// below can hit.
					CustomList<String> roles = getUserRolesArray(accountId);
					if (roles.size() > 0) {
						CommonCacheUtil.addToLRUCache(USER_DYNAMIC_ROLE, accountId, roles, null);
					}
				}
			}
		}
		// If nothing is cached for the account, the roles are rebuilt from the database and cached
		// when non-empty.
		CustomList<String> dynamicRoles = (CustomList<String>) CommonCacheUtil.getFromLRUCache(USER_DYNAMIC_ROLE, accountId);
		//If the value is not in CacheUtil
		if ( dynamicRoles == null ) {			
			dynamicRoles = getUserRolesArray(accountId);
			if (dynamicRoles.size() > 0) {
				CommonCacheUtil.addToLRUCache(USER_DYNAMIC_ROLE, accountId, dynamicRoles, null);
			}
		}
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		if (helpdeskID != null && !MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup() ) { //Do not erase roles during Org Admin Operations
			if(helpdeskID == null || helpdeskID < 0) {
				if(MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") == null) {	
					Thread.dumpStack();
				}
			}
			// Outside MSP or SCP licensing, CreateRequester survives only if the helpdesk's
			// allowed role list contains it, and DeleteRequester and DeleteTechnician are always
			// removed. CreateDept and DeleteDept are removed in every MDH helpdesk outside org
			// admin operations.
			if (!MDHLicense.isMSPOrSCP()) {
				ArrayList skipRoleList = getHelpdeskAllowedRolesList();
				if(!skipRoleList.contains(CREATEREQUESTER)) {
					dynamicRoles.erase(CREATEREQUESTER);
				}
				dynamicRoles.erase(DELETEREQUESTER);
				dynamicRoles.erase(DELETETECHNICIAN);
			}
			dynamicRoles.erase(CREATEDEPT);
			dynamicRoles.erase(DELETEDEPT);
		}
		// For a retired or license-expired helpdesk, all create, update and delete roles are
		// erased. For anyone but the portal owner, the account's cached roles for that helpdesk
		// are also dropped, so the next call rebuilds them.
		if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskID)){
			dynamicRoles.eraseAll(MDHSettings.getInstance().getCUDRoles());
			if(!MDHSettings.getInstance().isPortalOwner(userID)) {
				removeUserRolesFromLRU(accountId, helpdeskID);
			}
		}
		return dynamicRoles;
	}

	/**
	 * Returns the role names allowed for the current thread's helpdesk, cached under
	 * HELPDESK_ALLOWED_ROLES together with the HelpdeskAllowedRoles table. An empty list is cached
	 * as well, so a helpdesk with no rows is not queried again.
	 */
	private ArrayList getHelpdeskAllowedRolesList() throws Exception{
		ArrayList toReturn= null;

		List tableNames = new ArrayList();
		tableNames.add("HelpdeskAllowedRoles");

		toReturn = (ArrayList)CacheManager.getCacheRepository().getFromCache("HELPDESK_ALLOWED_ROLES", tableNames, true);

		if (toReturn == null) {
			toReturn = new ArrayList();
			// QueryConstructor.get takes one left-join flag per table. Here there is a single
			// table, so there is a single flag.
			boolean[] isLeftJoins = new boolean[tableNames.size()];
			Arrays.fill( isLeftJoins, true );
			SelectQuery sql = QueryConstructor.get(tableNames, isLeftJoins,(Criteria) null);
	        sql.setCriteria(new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));//No I18N
			DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
			if(dObj!=null && !dObj.isEmpty()) {
				Iterator itr = dObj.getRows("HelpdeskAllowedRoles");
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					// Each ROLE_ID is turned into a name by its own AaaRole query in getRoleName.
					toReturn.add(getRoleName(row.get("ROLE_ID").toString()));
				}
			}
			CacheManager.getCacheRepository().addToCache("HELPDESK_ALLOWED_ROLES", toReturn, tableNames);
		}
		return toReturn;
	}
	/**
	 * Returns the NAME column of the AaaRole row whose ROLE_ID matches the given id.
	 */
	public String getRoleName(String roleId) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
        sql.addSelectColumn(Column.getColumn("AaaRole","*"));
        sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, 0));//No I18N
        DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
        Row row = dObj.getFirstRow("AaaRole");//No I18N
        return row.get("NAME").toString();
	}

	/**
	 * Builds the role names of an account. It starts from the roles authorized for it in the
	 * current helpdesk (SDAuthorizedRole). Outside MDH setup or during org admin operations, it
	 * also adds the roles from AaaAuthorizedRole. Each role is then expanded through
	 * AaaImpliedRole. Duplicate names are skipped. A null account gives an empty list.
	 */
	private CustomList<String> getUserRolesArray(Long accountID)throws Exception {

		CustomList<String> roles = new CustomList<>();
		if (accountID != null) {
			SelectQuery sdarsubQuery = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
			sdarsubQuery.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
			Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"),accountID, 0);
			cri = cri.and(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);//No I18N
			sdarsubQuery.setCriteria(cri);
			// The DerivedColumn wraps the subquery, so the criteria below compares ar1.ROLE_ID
			// with the ROLE_ID values that the subquery returns.
			DerivedColumn sdarderivedColumn = new DerivedColumn("ROLE_ID", sdarsubQuery);//No I18N
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole", "ar1"));
			// AaaRole appears twice, once for the granted role and once for the implied role, so
			// the aliases ar1, air and ar2 keep the two copies apart.
			sql.addJoin(new Join("AaaRole", "AaaImpliedRole", new String[] { "ROLE_ID" },new String[] { "ROLE_ID" }, "ar1", "air",1));
			sql.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[] { "IMPLIEDROLE_ID" }, new String[] { "ROLE_ID" }, "air","ar2", 1));

			sql.addSelectColumn(Column.getColumn("ar1", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("ar1", "NAME"));
			sql.addSelectColumn(Column.getColumn("ar2", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("ar2", "NAME"));
			sql.addSelectColumn(Column.getColumn("air", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("air", "IMPLIEDROLE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ar1", "ROLE_ID"), sdarderivedColumn, 8);

			if(!MDHSettings.getInstance().isMDHSetup() || MDHThreadLocal.isOrgAdminOperationEnabled() ) {
				SelectQuery aarsubQuery = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
				aarsubQuery.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
				aarsubQuery.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, 0));
				DerivedColumn aarderivedColumn = new DerivedColumn("ROLE_ID", aarsubQuery);
				criteria = criteria.or(new Criteria(Column.getColumn("ar1", "ROLE_ID"), aarderivedColumn, 8));
			}

			sql.setCriteria(criteria);
			DataObject rolesDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
			if(rolesDO.containsTable("ar1")){ //No i18N

				Row rowObj=null;
				String roleName=null;
				//getting the main scenario roles
				Iterator it1 = rolesDO.getRows("ar1");//No I18N
				while(it1.hasNext()){
					rowObj=(Row)it1.next();
					roleName = rowObj.getString("NAME");
					if(!roles.contains(roleName)){
						roles.insert((String)rowObj.get("NAME"));
					}
				}
				//getting the implied roles
				if (rolesDO.containsTable("ar2")) {
					// For each implied-role row, the name is read from the ar2 rows already in
					// rolesDO, without another query. For example, granted role A implying B and C
					// gives air rows (A,B) and (A,C), and the names B and C are added after A.
					Iterator it2 = rolesDO.getRows("air");//No I18N
					while(it2.hasNext()){
						rowObj=(Row)it2.next();
						cri = new Criteria(Column.getColumn("ar2", "ROLE_ID"), (Long)rowObj.get("IMPLIEDROLE_ID"), 0);
						roleName = (String) rolesDO.getValue("ar2", "NAME", cri);
						if(!roles.contains(roleName)){
							roles.insert(roleName);
						}
					}
				}
			}
			if (roles.size() > 0) {
				// Organization admins in MDH setup always get ViewRequester. Any account that has
				// at least one role also gets Common_Role, so A with B and C ends as [A, B, C,
				// Common_Role].
				if(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()
						&& !roles.contains(VIEWREQUESTER) && !roles.contains(VIEWREQUESTER)) {
					roles.insert(VIEWREQUESTER);
				}
				if(!roles.contains("Common_Role")){
					roles.insert("Common_Role"); //No i18N
				}
			}
		}
		//Dump the stack when an unexpectedly small role set is found
		if (roles.size() > 0 && roles.size() < 3) {
			Thread.dumpStack();
		}
		return roles;
	}
	/**
	 * Removes the cached roles of the account for every portal the user can access
	 * @param userId
	 * @param accountId
	 * @throws Exception
	 */
	public void removeUserRolesFromLRUForOrgAdmin(Long userId, Long accountId) throws Exception {
		Map<Long, String> accessiblePortals = MDHSettings.getInstance().getAccessiblePortals(userId);
		if (accessiblePortals.size() > 0) {
			for (Long helpdeskId : accessiblePortals.keySet()) {
				removeUserRolesFromLRU(accountId, helpdeskId);
			}
		}
	}

	/**
	 * removes user roles LRU cache
	 *  
	 * @param accountId
	 * @param helpdeskId
	 */
	public void removeUserRolesFromLRU(Long accountId, Long helpdeskId) {
		try {
			if (accountId != null) {
				if (helpdeskId != null) {
					CacheUtil.removeFromLRUCommonCache(USER_DYNAMIC_ROLE, accountId+SEPARATOR+helpdeskId);
				}else {
					CacheUtil.removeFromLRUCommonCache(USER_DYNAMIC_ROLE, accountId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For every SDAuthorizedRole row, drops the cached roles of that row's account in that row's
	 * helpdesk, so getRolesForUser rebuilds them. Each row must carry both ACCOUNT_ID and
	 * HELPDESKID, because they are parsed with Long.parseLong.
	 */
	public void updateUserDynamicRoles(DataObject dObj) throws Exception {
		Iterator iter = dObj.getRows("SDAuthorizedRole");
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			String accountId = row.get("ACCOUNT_ID").toString();
			removeUserRolesFromLRU(Long.parseLong(accountId), Long.parseLong(row.get("HELPDESKID").toString()));
		}
	}

	private Credential getLoggedInUserCredentials() throws Exception {
		Credential cred = AuthUtil.getUserCredential();
		return cred;
	}

	/**
	 * Returns the logged-in user's id. It returns null when there is no credential or when reading
	 * it fails, which is treated as a view without login.
	 */
	public Long getUserId() {
		Long userID = null;
		try {
			Credential cred = getLoggedInUserCredentials();
			if (cred != null) {
				long userId = cred.getUserId();
				userID = new Long(userId);
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception while getting user credentials in getUserId. Assuming Non-Login view.");
		}
		return userID;
	}

	/**
	 * Unlike getAccountId(Long), this returns 0 rather than null when there is no credential or it
	 * is empty.
	 */
	public Long getAccountId() throws Exception {
		Credential cred = getLoggedInUserCredentials();
		long acctID = 0;
		if (cred != null && !cred.isEmpty()) {
			acctID = cred.getAccountId();
		}
		return new Long(acctID);
	}
	/**
	 * Gets the accountId of this user.
	 * If not available then it will get from the db by query and add to cache
	 * (LRUCache Map{key -> userid, value -> account id})
	 * @param userID
	 * @return the account id, or null if the user has no account
	 * @throws Exception
	 */
	public Long getAccountId(Long userID) throws Exception {
		try{
			if(userID == null) {
				return null;
			}
			Long accountId = (Long)CacheUtil.getFromLRUCommonCache(USER_ACCOUNT_IDS_LRU_CACHE, userID);
			if (accountId == null) {
				loadUserAccountDetails(userID);
				accountId = (Long)CacheUtil.getFromLRUCommonCache(USER_ACCOUNT_IDS_LRU_CACHE, userID);
			}
			return (accountId.longValue() == -1) ? null : accountId;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Loads user and Account details from the DB & according entry is made in cache
	 * @param userID
	 * @throws Exception
	 */
	private void loadUserAccountDetails(Long userID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaAccount"));
        sql.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" },new String[] { "LOGIN_ID" }, 1));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
        sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
        sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0));
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        if(dObj.containsTable("AaaAccount")) {
            Row rowObj = dObj.getFirstRow("AaaAccount");//No I18N
            Iterator it = dObj.getRows("AaaAccount");
            while(it.hasNext()) {
                rowObj = (Row)it.next();
                Long accountID = rowObj.getLong("ACCOUNT_ID");
        		// Finds the AaaLogin row with this account's LOGIN_ID to get the USER_ID that
        		// becomes the cache key.
        		rowObj = dObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"), rowObj.getLong("LOGIN_ID"), 0));
        		if(rowObj != null) {
            		CacheUtil.addToLRUCommonCache(USER_ACCOUNT_IDS_LRU_CACHE, rowObj.getLong("USER_ID") , accountID, null);
        		}
            }
        }else {
        	CacheUtil.addToLRUCommonCache(USER_ACCOUNT_IDS_LRU_CACHE, userID , -1l, null);
        }
	}


	/**
	 * Check whether the user is having the given role
	 * 
	 * @throws Exception
	 */
	public boolean isUserContainsRole(String role) throws Exception {
		Credential cred = getLoggedInUserCredentials();
		if (cred != null) {
			boolean isUserContainsRole = cred.getRoles().contains(role);
			return isUserContainsRole;
		}
		return false;
	}

	/**
	 * The user type of the user<br>
	 * returns ::: 1. Technician or 2. Requester <br>
	 * 
	 * @throws Exception
	 */
	public String getUserType() throws Exception {
		return getUserType(getUserId());
	}

	/**
	 * The user type of the user<br>
	 * returns ::: 1. Technician or 2. Requester <br>
	 * 
	 * @throws Exception
	 */
	public String getUserType(Long userID) throws Exception {
		// Uses the thread's helpdesk. A null id, or any failure inside isPortalTechnician, yields
		// Requester.
		return (isPortalTechnician(userID)) ? TECHNICIAN : REQUESTER;
	}



	/**
	 * Cached in the common cache. On a miss, it takes the first AaaUser row named "System" when
	 * sorted on USER_ID. If no such row exists it returns null and caches nothing, so the query
	 * runs again next time.
	 */
	public Long getSystemUser() throws Exception {
		SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		Long userID = null;

		if (cacheRepository != null) {
			userID = (Long) cacheRepository.getFromCommonCache(SYSTEM_USERID, null, true);
		}
		if (userID == null) {
			SelectQuery userQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			userQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
			userQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", 0));
			SortColumn sc = new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true);
			userQuery.addSortColumn(sc);
			DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(userQuery);
			if (dObject.containsTable("AaaUser")) {
				userID = (Long) dObject.getFirstRow("AaaUser").get("USER_ID");
				if (cacheRepository != null) {
					cacheRepository.addToCommonCache(SYSTEM_USERID, userID, null);
				}
			}
		}
		out.log(Level.FINE, "getSystemUser() userid :: " + userID);
		return userID;
	}

	/**
	 * Gets the department head user
	 * @throws Exception
	 */
	public Long getDepartmentUserID() throws Exception {
		SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		ArrayList<String> tableNames = new ArrayList<>();
		tableNames.add("AaaUser");
		Long departmentUserID = null;
		if (cacheRepository != null) {
			departmentUserID = (Long) cacheRepository.getFromCache(DEPARTMENT_USERID, tableNames, true);
		}
		if(departmentUserID == null) {
			Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", 0);//No I18N
			DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("AaaUser", userCrit);
			if (dObject.containsTable("AaaUser")) {
				Row rowObj = dObject.getFirstRow("AaaUser");//No i18N
				if(rowObj != null) {
					departmentUserID = (Long) rowObj.get("USER_ID");
				}
				if (cacheRepository != null) {
					if(departmentUserID != null) {
						cacheRepository.addToCache(DEPARTMENT_USERID, departmentUserID, tableNames);
					}						
				}
			}
		}
		out.log(Level.FINE, "getDepartmentUser() departmentUserId :: " + departmentUserID);
		return departmentUserID;
	}

	/**
	 * Finds the bot user by first name together with a fixed creation time and caches a non-null
	 * id with the AaaUser table. Without a match it returns null.
	 */
	public Long getZiaBotUser() throws Exception {
		SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		ArrayList<String> tableNames = new ArrayList<>();
		tableNames.add("AaaUser");
		Long userID = null;
		if (cacheRepository != null) {
			userID = (Long) cacheRepository.getFromCache(ZIABOT_USERID, tableNames, true);
		}
		if(userID == null) {
			//Match the system generated Zia bot user by its created time
			Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "Zia", 2);//No I18N
			userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", 0));
			DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("AaaUser", userCrit);
			if (dObject.containsTable("AaaUser")) {
				userID = (Long) dObject.getFirstRow("AaaUser").get("USER_ID");
				if (cacheRepository != null) {
					if(userID != null) {
						cacheRepository.addToCache(ZIABOT_USERID, userID, tableNames);
					}
				}
			}
		}
		out.log(Level.FINE, "getZiaBotUser() userid :: " + userID);
		return userID;
	}

	/**
	 * Method to add entry to inactiveSessionIDs of this appservers.
	 * Also add to inactiveSessions of other appservers in cache.
	 * @param ssoId
	 */
	public void invalidateSession(String ssoId)throws Exception {
		inactiveSessionIDs.add(ssoId);
		AELoadbalancerUtil.getInstance().syncActiveSessionsToOtherAppServer(ssoId,"add");
	}

	/**
	 * Method to remove entry from inactiveSessionIDs of this appServers
	 * Also remove it from inactiveSessions of other appservers in cache.
	 * @param ssoId
	 */
	public void removeSession(String ssoId)throws Exception {
		inactiveSessionIDs.remove(ssoId);
		AELoadbalancerUtil.getInstance().syncActiveSessionsToOtherAppServer(ssoId,"remove");
	}

	public List<String> getAllInactiveSessionIDs() throws Exception {
		return inactiveSessionIDs;
	}

	/**
	 * Invalidates all active sessions of the user's account
	 * 
	 * @throws Exception
	 */
	public void removeAllActiveSessions(Long userId) throws Exception {
		Long accountId = MDHUsers.getInstance().getAccountId(userId);		
		if (accountId == null) {
			out.log(Level.WARNING, "accountId is null for userId " + userId);
			return;
		}
		removeAllActiveSessionsForAccount(accountId);
	}
	
	/**
	 * To remove entry from inactiveSessions cluster variable and HttpSession
	 * 
	 * @throws Exception
	 */
	public void removeAllActiveSessionsForAccount(Long accountId) throws Exception {
		List<String> activeSSOCookies = getSSOCookies(accountId);
		if (activeSSOCookies != null && activeSSOCookies.size() > 0) {
			for (String ssoId : activeSSOCookies) {
				MDHUsers.getInstance().invalidateSession(ssoId);
			}
		}
		MobileAuthKeyUtil.removeActiveSessions(accountId);
	}
	
	/**
	 * Gets the SSO ids of the active sessions of the account
	 * @param accountId
	 * @throws Exception
	 */
	private List<String> getSSOCookies(Long accountId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
        String[] sessionId = { "SESSION_ID" };

        Join join = new Join("AaaAccSession","AaaAccHttpSession",sessionId,sessionId,1);
        query.addJoin(join);

        Criteria criteria = new Criteria(Column.getColumn("AaaAccSession","ACCOUNT_ID"), accountId,0);
        criteria = criteria.and(Column.getColumn("AaaAccSession","STATUS"),"ACTIVE",0);
        query.setCriteria(criteria);

        query.addSelectColumn(Column.getColumn("AaaAccHttpSession", "*"));

        DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(query);

        List<String> ssoIds = null;
        if(dObject.containsTable("AaaAccHttpSession")) {
        		ssoIds = new ArrayList<>(dObject.size("AaaAccHttpSession"));
		        Iterator it = dObject.getRows("AaaAccHttpSession");//No I18N
		        while(it.hasNext()) {
		        		ssoIds.add((String)((Row)it.next()).get("SSO_ID"));
		        }
        }
        return ssoIds;
	}
	/**
	 * Forces the next getAccountId call for this user to read from the database again. Failures
	 * are logged and printed.
	 */
	public void removeAccountIdCache(Long userId) {
		try {
			CacheUtil.removeFromLRUCommonCache(USER_ACCOUNT_IDS_LRU_CACHE, userId);
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while removing account id from cache for this userid :"+userId);
			e.printStackTrace();
		}
	}
	/**
	 * Lists the names of the roles that SDOrgAdmin implies. The field is set before the query
	 * runs, so if the query fails the list stays empty and is never loaded again for this
	 * instance.
	 */
	protected List<String> getOrgAdminImpliedRoles() {
		if(orgAdminImpliedRoles == null) {
			orgAdminImpliedRoles = new ArrayList();
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));
			subQuery.addSelectColumn(Column.getColumn("AaaImpliedRole" , "IMPLIEDROLE_ID"));
			subQuery.addJoin( new Join("AaaImpliedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
			subQuery.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", 0));//No I18N
			Column relColumn = new DerivedColumn("IMPLIEDROLE_ID", subQuery);

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
			sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), relColumn, 8));
			try {
				DataObject dobj = PersistenceUtil.getPurePersistenceLite().get(sql);
				if(dobj.containsTable("AaaRole")) {
					Iterator it = dobj.getRows("AaaRole");
					while(it.hasNext()) {
						Row row = (Row) it.next();
						orgAdminImpliedRoles.add((String) row.get("NAME"));
					} 
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
		}
		return orgAdminImpliedRoles;
	}


	/**
	 * Check if allowedRoles contains implicit Org Admin Roles
	 */
	public boolean containsOrgAdminImpliedRole(List<String> allowedRoles) {
		List<String> roles = getOrgAdminImpliedRoles();
		for(String role : allowedRoles) {
			if(roles.contains(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 *  Drops the USER_DYNAMIC_ROLE cache
	 */
	public void dropUserRolesLRUCache() throws Exception {
		Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
		if(size != null) {
			CacheManager.getCacheRepository().removeCachedData(USER_DYNAMIC_ROLE);
		}
	}

	/**
	 * Returns JSON with the last successful and last failed login times as strings, each "-" when
	 * unknown or on error. Both times are read from the per-user cache first; on a miss they are
	 * queried and then cached, with 0 used when no row is found.
	 */
	public JSONObject getLastLoggedTimeInForUser() {
		Long userID = MDHUsers.getInstance().getUserId();
		JSONObject lastLoggedInDetails = new JSONObject();
		String successTimeFormat = "-";
		String failedTimeFormat = "-";
		if (userID != null) {
			try {
				Long successTime = getLastSuccessfulLoggedInTime(userID);
				if(successTime == null) {
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccSession"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "SESSION_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "ACCOUNT_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
					sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), MDHUsers.getInstance()
							.getAccountId(), 0));
					// Reads the two newest sessions and uses the first one's OPENTIME only when
					// two rows exist. With a single session, 0 is cached instead.
					DataAccessUtil.setRangeWithSort(sql, new Range(0, 2), new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
					DataObject dObject = DataAccessUtil.getInstance().get(sql);
					if (dObject.containsTable("AaaAccSession") && dObject.size("AaaAccSession") > 1) {
						successTime = (Long) dObject.getFirstRow("AaaAccSession").getLong("OPENTIME");
						addLastLoginDetailsIntoCache(userID, successTime, true);
					}else {
						addLastLoginDetailsIntoCache(userID, 0l, true);
					}
				}	
				successTimeFormat = ServiceDeskUtil.getTimeAsString(successTime, "-");

				Long failedTime = getLastFailedLoggedInTime(userID);
				if(failedTime == null) {
					SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("AaaAccBadLoginStatus"));
					sql.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
					sql.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
					sql.setCriteria(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), MDHUsers.getInstance()
							.getAccountId(), 0));
					// Reads only the newest bad-login row for the account.
					DataAccessUtil.setRangeWithSort(sql, new Range(0, 1), new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false));
					DataObject dObject = DataAccessUtil.getInstance().get(sql);
					if (dObject.containsTable("AaaAccBadLoginStatus")) {
						failedTime = (Long) dObject.getFirstRow("AaaAccBadLoginStatus").getLong("UPDATEDTIME");
						addLastLoginDetailsIntoCache(userID, failedTime, false);
					}else {
						addLastLoginDetailsIntoCache(userID, 0l, false);
					}
				}
				failedTimeFormat = ServiceDeskUtil.getTimeAsString(failedTime, "-");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		lastLoggedInDetails.put(SUCCESS, successTimeFormat);
		lastLoggedInDetails.put(FAILED, failedTimeFormat);
		return lastLoggedInDetails;
	}


	/**
	 * Left-joins SDRoles, AaaRole and AaaRoleToCategory into one DataObject. The whole object is
	 * cached under ROLES_DO together with those three tables.
	 */
	public DataObject getRoleDOFromCache() throws Exception {

		List<String> tableNames = new ArrayList<String>();
		tableNames.add("SDRoles");
		tableNames.add("AaaRole");
		tableNames.add("AaaRoleToCategory");
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache(ROLES_DO, tableNames, true);
		if(dObj == null) {

			boolean[] isLeftJoins = new boolean[tableNames.size()];
			Arrays.fill( isLeftJoins, true );

			SelectQuery sql = QueryConstructor.get(tableNames, isLeftJoins, (Criteria)null);

			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache(ROLES_DO, dObj, tableNames);
		}
		return dObj;
	}

	/**
	 * Returns the cached success time. When the cache exists but has no entry for this user, it
	 * reloads. The reload queries by the logged-in credential's account and stores the result
	 * under getUserId(), so it reflects the current user. When the cache itself does not exist, it
	 * returns null and the caller queries.
	 */
	private Long getLastSuccessfulLoggedInTime(Long userID) throws Exception {
		Map<?,?> cachedObject = CacheUtil.getLRUCommonCacheAsLinkedHashMap(NOTIFY_LAST_LOGIN_DETAILS_CACHE);
		if (cachedObject != null) {
			Map<?,?> lastLoggedInObj = null;
			if (!cachedObject.containsKey(userID) || cachedObject.get(userID) == null) {
				lastLoggedInObj=reloadSuccessAndFailedtime();
			}else {
				lastLoggedInObj = (Map<?,?>)cachedObject.get(userID);
			}
			if(lastLoggedInObj.containsKey(SUCCESS_SHORTNAME)) {
				return (Long)lastLoggedInObj.get(SUCCESS_SHORTNAME);
			}
		}
		return null;
	}

	/**
	 * Builds the S and F map, using 0 when no session or bad-login row exists, and stores it for
	 * the logged-in user. Any exception is swallowed, and null is returned.
	 */
	private Map reloadSuccessAndFailedtime() {
		Map lastLoggedInObj=null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccSession"));
			sql.addSelectColumn(Column.getColumn("AaaAccSession", "SESSION_ID"));
			sql.addSelectColumn(Column.getColumn("AaaAccSession", "ACCOUNT_ID"));
			sql.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
			sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), MDHUsers.getInstance()
					.getAccountId(), 0));
			DataAccessUtil.setRangeWithSort(sql, new Range(0, 2), new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			Long successTime = null;
			// Same two-row rule as getLastLoggedTimeInForUser: the newest OPENTIME counts only
			// when at least two sessions exist.
			if (dObject.containsTable("AaaAccSession") && dObject.size("AaaAccSession") > 1) {
				successTime = (Long) dObject.getFirstRow("AaaAccSession").getLong("OPENTIME");
			}else {
				successTime=0l;
			}
			// Failed Last Time
			sql=new SelectQueryImpl(Table.getTable("AaaAccBadLoginStatus"));
			sql.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"));
			sql.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "HOST"));
			sql.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"));
			sql.setCriteria(new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), MDHUsers.getInstance()
					.getAccountId(), 0));
			DataAccessUtil.setRangeWithSort(sql, new Range(0, 1), new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false));
			dObject = DataAccessUtil.getInstance().get(sql);
			Long failedTime = null;
			if (dObject.containsTable("AaaAccBadLoginStatus")) {
				failedTime = (Long) dObject.getFirstRow("AaaAccBadLoginStatus").getLong("UPDATEDTIME");
			}else {
				failedTime=0l;
			}
			lastLoggedInObj=new HashMap();
			lastLoggedInObj.put(SUCCESS_SHORTNAME, successTime);
			lastLoggedInObj.put(FAILED_SHORTNAME, failedTime);
			CacheUtil.addToLRUCommonCache(NOTIFY_LAST_LOGIN_DETAILS_CACHE, MDHUsers.getInstance().getUserId() , lastLoggedInObj, null);
		}
		catch (Exception ex) {
		}
		return lastLoggedInObj;
	}

	/**
	 * Mirror of getLastSuccessfulLoggedInTime for the failure time stored under F.
	 */
	private Long getLastFailedLoggedInTime(Long userID) throws Exception {
		Map<?,?> cachedObject = CacheUtil.getLRUCommonCacheAsLinkedHashMap(NOTIFY_LAST_LOGIN_DETAILS_CACHE);
		if (cachedObject != null) {
			Map<?,?> lastLoggedInObj = null;
			if (!cachedObject.containsKey(userID) || cachedObject.get(userID) == null) {
				lastLoggedInObj=reloadSuccessAndFailedtime();
			}else {
				lastLoggedInObj = (Map<?,?>)cachedObject.get(userID);
			}
			if(lastLoggedInObj.containsKey(FAILED_SHORTNAME)) {
				return (Long)lastLoggedInObj.get(FAILED_SHORTNAME);
			}
		}
		return null;
	}

	public void addLastLoginDetailsIntoCache(Long userID, Long time, boolean isSuccessTime) throws Exception {
		// Locks the singleton within this server and holds a LoadbalancerSynchronized for the
		// whole update. The try-with-resources closes it once the map is written.
		synchronized (this) {
			try(LoadbalancerSynchronized sync = new LoadbalancerSynchronized()){
				Map lastLoggedInObj = new HashMap();
				// Puts the given time under its own key and copies the other time from the cache,
				// which may trigger a reload. This way an update of one time does not wipe the
				// other.
				if(isSuccessTime) {
					lastLoggedInObj.put(SUCCESS_SHORTNAME, time);
					Long failedTime = getLastFailedLoggedInTime(userID);
					if(failedTime != null) {
						lastLoggedInObj.put(FAILED_SHORTNAME, failedTime);
					}
				}else {
					lastLoggedInObj.put(FAILED_SHORTNAME, time);
					Long successTime = getLastSuccessfulLoggedInTime(userID);
					if( successTime != null) {
						lastLoggedInObj.put(SUCCESS_SHORTNAME, successTime);
					}
				}
				// Updates the entry in place when the user is already cached, and adds it
				// otherwise.
				if (CacheUtil.getLRUCommonCacheAsLinkedHashMap(NOTIFY_LAST_LOGIN_DETAILS_CACHE) != null && CacheUtil.getLRUCommonCacheAsLinkedHashMap(NOTIFY_LAST_LOGIN_DETAILS_CACHE).containsKey(userID)) {
					CacheUtil.updateToLRUCommonCache(NOTIFY_LAST_LOGIN_DETAILS_CACHE, userID, lastLoggedInObj, null);
				}else {
					CacheUtil.addToLRUCommonCache(NOTIFY_LAST_LOGIN_DETAILS_CACHE, userID, lastLoggedInObj, null);
				}
			}
		}
	}

	/**
	 * Collects the non-empty email ids of all organization admins from the user cache and returns
	 * an iterator over them in sorted order. A failure is logged, and the ids gathered so far are
	 * still returned.
	 */
	public Iterator getSDOrgAdminUsersEmail() throws Exception {
		ArrayList emailIdList = new ArrayList();
		try {
			ArrayList orgAdminUsers = MDHSettings.getInstance().getAllOrganizationAdmins();
			Iterator itr = orgAdminUsers.iterator();
			while(itr.hasNext()) {
				Long uID = (Long)itr.next();
				DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
				if (userDO.containsTable("AaaUserContactInfo")) {
					Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
					if(contID != null) {
						String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
						if(temp != null && !temp.equals("")) {
							emailIdList.add(temp);
						}
					}
				}
			}
		}catch(Exception ex) {
			out.log(Level.SEVERE, "Exception in getting emailid", ex);
		}
		if(!emailIdList.isEmpty()) {
			Collections.sort(emailIdList);
		}
		Iterator userIter = emailIdList.iterator();
		return userIter;
	}
	
	/**
	 * Always returns three entries in this order: system user, department head and bot user. An
	 * entry is null when that user was not found.
	 */
	public List<Long> getSystemGeneratedUserIds() throws Exception{
		List<Long> systemUserIdList = new ArrayList<Long>();
		systemUserIdList.add(MDHUsers.getInstance().getSystemUser());
		systemUserIdList.add(MDHUsers.getInstance().getDepartmentUserID());
		systemUserIdList.add(MDHUsers.getInstance().getZiaBotUser());
		return systemUserIdList;
	}
}
