/*
 * Subscribes two listeners to the persistence commit topic when the service starts, and loads a
 * comma-separated list of table names from global configuration into the shared static
 * filteredTables. The first listener hands each committed operation to the external cache
 * controller, but only when the build is a service desk build and the Redis setting is "true". The
 * second listener gets only the messages its filter accepts. The filter runs with the committing
 * thread's context and tags each matching operation with the current helpdesk and user ids. The
 * listener later loads those ids into MDHThreadLocal, asks the cache repository to update caches
 * for the operation, and then puts back the ids it found.
 */
package com.calvodex.servicedesk.cache;

import com.adventnet.mfw.message.MessageFilter;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheNotificationController;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommitNotificationService implements Service 
{
	private Logger logger = Logger.getLogger(CommitNotificationService.class.getName());
	
	/**
	 * Keys under which the filter stores the committing thread's helpdesk and user ids in an
	 * operation's message properties, for the listener to read back.
	 */
	private static final String HELPDESKID            = "HELPDESKID";
	private static final String USERID                = "USERID";
	private static final String SECURITY 			  = "SECURITY";
	private static final String COMMIT_NOTIFICATION_FILTER_TABLES = "COMMIT_NOTIFICATION_FILTER_TABLES";
	/**
	 * Shared by the filter and the listener; it stays null until start runs, and the guard below
	 * loads it at most once.
	 */
	protected static List<String> filteredTables = null;
	public void create(DataObject serviceDO) throws Exception{}

	@Override
	public void start() throws Exception
	{
		// Subscribed with a null filter, so this listener sees every commit message.
		Messenger.subscribe(Messenger.Topics.COMMIT_TOPIC.get(), new ExternalCommitNotificationListener(), false, null);
		Messenger.subscribe(Messenger.Topics.COMMIT_TOPIC.get(), new CommitNotificationListener(), false, new CommitNotificationFilter()); 
		if(filteredTables == null){
			filteredTables = new ArrayList<String>();
			// When the setting is absent the list stays empty, so the filter matches nothing and
			// no cache is dropped.
			String tableNames = GlobalConfigUtil.getInstance().getGlobalConfigValue(COMMIT_NOTIFICATION_FILTER_TABLES, SECURITY,null);
			if(tableNames != null){
				// The split does not trim, so a value "A, B" yields " B", which will not match a
				// table named "B".
				filteredTables = new ArrayList<String>(Arrays.asList(tableNames.split(",")));
				logger.log(Level.INFO,"CommitNotificationService ::: filterTables for CommitTopic ::: "+filteredTables);
			}
		}
		
	}

	@Override
	public void stop() throws Exception{}

	@Override
	public void destroy() throws Exception{}
	
	protected class ExternalCommitNotificationListener implements MessageListener 
	{
		@SuppressWarnings("unchecked")
		@Override
		public synchronized void onMessage(Object messageObj)
		{
			try
			{
				// A message that is not a list makes this cast fail; the exception is logged and
				// rethrown from the catch below.
				List<OperationInfo> operationInfoObj=(List<OperationInfo>)messageObj;
				for(OperationInfo info:operationInfoObj)
				{
					if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache").equals("true"))
					{
						ExternalCacheNotificationController.IsDOAffectsExternalCachedViews(info.getDataObject(),info.getOperation());
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING, e.getMessage(),e);
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}
	
	protected class CommitNotificationFilter implements MessageFilter {

		@SuppressWarnings("unchecked")
		@Override
		public boolean matches(Object obj) {
			if(obj instanceof OperationInfo){
				return isFileterTablesInvolved((OperationInfo)obj);
			}
			
			if(obj instanceof java.util.List<?>){
				// Only the first OperationInfo in the list decides the result; later entries are
				// never examined.
				for(Object info : (java.util.List<Object>) obj){
					if(info instanceof OperationInfo){
						return isFileterTablesInvolved((OperationInfo)info);
					}
				}
			}
			return false;
		}
		
		private boolean isFileterTablesInvolved(OperationInfo info){
			List<String> tables = info.getTableNames();
			for(String tableName : filteredTables){
				if(tables.contains(tableName)){
					// Reuses the message properties map already on the current Operation if there
					// is one, otherwise starts a new map.
					Map props = Operation.getMessageProperties();
					if(props == null){
						props = new HashMap();
					}
					// Records the committer's context here because the listener may run on another
					// thread and must restore it before touching caches.
					props.put(HELPDESKID, MDHThreadLocal.getHelpdesk());
					props.put(USERID, MDHThreadLocal.getUserId());
					info.setMessageProperties(props);
					return true;
				}
			}
			return false;
		}
		
	}
	
	protected class CommitNotificationListener implements MessageListener {

		@Override
		public void onMessage(Object messageObj) {
			// Saves the caller's context so the finally block can put it back after the
			// per-message ids are applied.
			Long oldHelpdeskId = null;
			Long oldUserId = null;
			try{
				oldHelpdeskId  = MDHThreadLocal.getHelpdesk();
				oldUserId      = MDHThreadLocal.getUserId();
				if(messageObj instanceof OperationInfo){
					dropCacheForFileterTables((OperationInfo)messageObj);
				}else if(messageObj instanceof java.util.List<?>){
					for(Object info : (java.util.List<Object>) messageObj){
						if(info instanceof OperationInfo){
							dropCacheForFileterTables((OperationInfo)info);
						}
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				try {
					MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
					MDHThreadLocal.setUserId(oldUserId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		private void dropCacheForFileterTables(OperationInfo info){
			List tables = info.getTableNames();
			Map props  = info.getMessageProperties();
			// Reads the ids the filter stored, so the cache change runs under the committing
			// helpdesk and user.
			MDHThreadLocal.setHelpdeskId((Long)props.get(HELPDESKID));
			MDHThreadLocal.setUserId((Long)props.get(USERID));
			// The cache change runs once for each listed table the operation touches, so an
			// operation on two listed tables triggers two calls.
			for(String tableName : filteredTables){
				if(tables.contains(tableName)){
					OperationInfo notifiedDO=info;				
					CacheManager.getCacheRepository().changeCacheForChangeInTables(notifiedDO);
				}
			}
		}
	}


}
