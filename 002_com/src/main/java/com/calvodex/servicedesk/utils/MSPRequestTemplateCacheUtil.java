/*
 * Extends the request template cache so that the cached all-templates data object is keyed per
 * account and user. The static block adds two tables to the inherited templatesTable list.
 * getModifiedKey returns the key unchanged under an SCP license. Otherwise it appends a suffix
 * worked out from the API user, the thread-local account, caller flags and roles, and in one case
 * it also writes a flag into MSPThreadLocal. getAllTemplatesDOCacheSyncKey hands back one shared
 * String object per key text.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPRequestTemplateCacheUtil extends RequestTemplateCacheUtil {
	
	private static Logger logger= Logger.getLogger(MSPRequestTemplateCacheUtil.class.getName());
	private static MSPRequestTemplateCacheUtil mspRequestTemplateCacheUtil = null;
	
	/**
	 * Maps each key text to the first String instance seen for it, so equal keys resolve to the
	 * same object.
	 */
	private static HashMap<String,String> keys = new HashMap<String,String>();
	 
	static {
		 templatesTable.add("RequestTemplate_Fields");
		 templatesTable.add("ServiceTempAccMapping");
	}
	
	public static synchronized MSPRequestTemplateCacheUtil getInstance() {
		if(mspRequestTemplateCacheUtil == null) {
			mspRequestTemplateCacheUtil = new MSPRequestTemplateCacheUtil();
		}

		return mspRequestTemplateCacheUtil;
	}
	
	public String getModifiedKey(String key){
		if(ServiceDeskUtil.isSCPLicense()){
			return key;
		}

		try {
				key = getTemplatesModifiedKey(key);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception getting modified key", e);
		}
		
		return key;
	}
	
	@Override
	public SelectQuery getServiceTemplateSLAAssociationsSQL() throws Exception{
		SelectQuery query = super.getServiceTemplateSLAAssociationsSQL();
		// Joins the account mapping tables, on association id and on user group id, and selects
		// all their columns, so association rows carry account data.
		query.addJoin(new Join("SC_TemplateSLAAssociation", "SC_TemplateSLAAssociationAcc_Mapping", new String[]{"ID"},new String[]{"ASSOCIATIONID"},1));
		query.addJoin(new Join("SC_TemplateSLAAssn_UG", "UserGroupsAccMapping", new String[]{"USERGROUP"},new String[]{"USERGROUPID"},1));
		query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "*"));
		query.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
		return query;
	}
	
	private String getTemplatesModifiedKey(String key) throws Exception {
		String returnKey = key;
		String modKey = null;

		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		// Calls with no API user, from the custom menu, from reorder or from the system user share
		// the all-accounts key. For example, "T" becomes "T_allAccounts_AllTemplatesModified".
		if(userId == null || MSPRequestTemplateQueryUtil.getInstance().isFromRequestCustomMenu() || MSPRequestTemplateQueryUtil.isFromReorder() || ServiceDeskUtil.getInstance().isSystemUserInAPI()){
			modKey = "_allAccounts";
		} else {
			String accountId= MSPRequestTemplateQueryUtil.getInstance().getThreadLocalAccountID();
			// A non-zero thread-local account gives a per-account suffix. For example, account 12
			// turns "T" into "T_12_AllTemplatesModified".
			if((new Long(accountId.toString())).longValue() != 0l){
				modKey = "_"+accountId;
				if(ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
					// If the account is not one of the user's accounts,
					// the key for all accounts is used and the thread local is flagged
					Map accountsMap = AccountUtil.getInstance().getAllAccounts_ReadOnly(userId);
					// A HelpdeskConfig user whose own accounts do not include this account falls
					// back to the all-accounts key, and "1" is set to "0" in the thread-local map.
					if(!accountsMap.containsKey(new Long (accountId))){
						modKey = "_allAccounts";
						HashMap resources = MSPThreadLocal.get();
						resources.put("1", "0");
						MSPThreadLocal.set(resources);
					}
				}
			} else {
				// Account 0 gives a per-user key, such as "T_0_7_AllTemplatesModified" for user 7.
				// A user who holds every account shares the all-accounts key instead.
				modKey = "_0_"+userId;
				if((AccountUtil.getInstance().getUserAccounts_ReadOnly(userId)).equals(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())){
					modKey = "_allAccounts";
				} else if(ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
					// HelpdeskAdmin
					HashMap resources = MSPThreadLocal.get();
					// The whole bracketed test applies only when the thread-local map is
					// non-empty. Inside it, either forHelpDeskRole set to "true" or a PM task call
					// is enough.
					if(resources != null && resources.size() > 0 && (resources.containsKey("forHelpDeskRole") && "true".equals(resources.get("forHelpDeskRole")) || MSPRequestTemplateQueryUtil.getInstance().isFromPMTask())){
						modKey = "_allAccounts";
					}
				}
			}
		}

		if(modKey != null){
			returnKey +=modKey +"_AllTemplatesModified";
		}
		
		logger.log(Level.FINE, "Modified ALL_TEMPLATES_DO cache key is {0}", returnKey);
		return returnKey;
	}

	/**
	 * Returns the one shared String object for this key text, so callers can synchronize on it.
	 * Two equal but separate strings then lock the same object.
	 */
	protected Object getAllTemplatesDOCacheSyncKey(String key){
		String found = keys.get(key);
		if(found==null){
			keys.put(key, key);
			found=key;
		}

		return found;
	}
}
