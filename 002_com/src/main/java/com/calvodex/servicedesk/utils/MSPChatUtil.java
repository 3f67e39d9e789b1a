/*
 * Extends the base chat utility so that chat can be limited by customer account, using the account
 * ids kept in the Chat_Exclude_Accounts table. Reading settings adds those accounts, with their
 * names, to the base settings object. Saving settings replaces the table's rows with the posted
 * ids that match known accounts. isChatEnabled asks the base class first, then narrows the answer
 * for requesters by their account, that list and the include or exclude criteria. Work orders
 * created from a chat also get the requester's site and account. Some settings are forced off by
 * feature flags before the base class saves them.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPChatUtil extends ChatUtil {

	private static Logger logger = Logger.getLogger(MSPChatUtil.class.getName());
	protected MSPChatUtil() {}

	/**
	 * Holder idiom: the JVM runs this static block once, on the first getInstance call, so the
	 * instance is built lazily without locking. If the lookup throws, the error is logged and
	 * instance is left unset.
	 */
	private static class ObjectHolder {

		public static MSPChatUtil instance;
		static {
			try {
				ServiceDeskUtil.getInstance();
				// Uses the class configured under this key when there is one and falls back to a
				// plain MSPChatUtil when the lookup returns null.
				instance=(MSPChatUtil)ServiceDeskUtil.getUtilClassInstance("SDP_API_CHAT_UTIL",null);
				if(instance==null)
					instance=new MSPChatUtil();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPChatUtil:", e);
			}
		}

	}

	public static MSPChatUtil getInstance(){
		return ObjectHolder.instance;
	}

	@Override
	protected ArrayList getTablesList() {
		ArrayList tablesList=super.getTablesList();
		// Appends the account table to the list inherited from the base class, so it joins the
		// tables the base settings logic works with.
		tablesList.add("Chat_Exclude_Accounts");
		return tablesList;
	}

	@Override
	protected JSONObject buildChatSettingsObj() {
		JSONObject chatSettingsObj =super.buildChatSettingsObj();
		try {
			JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
			JSONArray accountArray = new JSONArray();
			SelectQueryImpl sql_accounts = new SelectQueryImpl(Table.getTable("Chat_Exclude_Accounts"));
			sql_accounts.addSelectColumn(Column.getColumn("Chat_Exclude_Accounts", "ACCOUNTID"));
			sql_accounts.addSelectColumn(Column.getColumn("Chat_Exclude_Accounts", "ID"));
			DataObject accountObject = ResourcesUtil.getInstance().get(sql_accounts);
			// The table is absent from the result when it has no rows. The empty array is still
			// written below, so a successful read always carries the key.
			if(accountObject.containsTable("Chat_Exclude_Accounts")){
				Map accountTable= AccountUtil.getInstance().getAllAccounts_ReadOnly();
				Iterator accounts_iter = accountObject.getRows("Chat_Exclude_Accounts");
				while(accounts_iter.hasNext()){
					Row row = (Row)accounts_iter.next();
					Long accountId = (Long)row.get("ACCOUNTID");
					JSONObject accountObj = new JSONObject();
					accountObj.put("id", accountId);
					// Names come from the read-only id-to-name account map. An id missing from
					// that map gives a null name, and org.json drops that key, so the entry holds
					// only "id".
					accountObj.put("name", accountTable.get(accountId));
					accountArray.put(accountObj);
				}
			}
			chatObj.put("exclude_include_accounts", accountArray);
			chatSettingsObj.put("chat_settings", chatObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chatSettingsObj;
	}

	protected HashMap getAllQueueMap() throws Exception {
		HashMap hm=new HashMap(MSPDeskUtil.getInstance().getQueueListForAccounts(null));
		return hm;
	}

	protected Map getAllSiteMap() throws Exception {
		return AccountUtil.getInstance().getSiteAccountList(null, true, null, null, true);
	}

	@Override
	protected void addExcludedDetails(JSONObject chatSettingsObj, DataObject dataObject) throws Exception {
		super.addExcludedDetails(chatSettingsObj, dataObject);
		// Settings without the key leave the stored accounts untouched. When the key is present,
		// old rows are deleted first, so the list is replaced rather than merged, and an empty
		// array clears it.
		if(chatSettingsObj.has("exclude_include_accounts")){
			this.deleteTableRows("Chat_Exclude_Accounts", "ACCOUNTID");
			JSONArray accountArray = chatSettingsObj.getJSONArray("exclude_include_accounts");
			int size = accountArray.length();
			ArrayList exclude_account_list = new ArrayList();
			if(size > 0){
				Map allAccounts = AccountUtil.getInstance().getAllAccounts_ReadOnly();
				JSONArray newAccountArray = new JSONArray();
				for(int i=0;i<size;i++){
					JSONObject obj = accountArray.getJSONObject(i);
					Long id = obj.getLong("id");
					// Ids not in the account map are dropped. For example, [{"id":3},{"id":99}]
					// with only account 3 known stores one row, for 3.
					if(allAccounts.containsKey(id)){
						newAccountArray.put(id);
						exclude_account_list.add(id);
					}
				}
				size = newAccountArray.length();
				if(size>0){
					addTableRows("Chat_Exclude_Accounts", "ACCOUNTID", newAccountArray, size);
				}
			}
		}
	}

	@Override
	public synchronized boolean isChatEnabled(Long userId,String userType) throws Exception {

		boolean isChatEnabled =  super.isChatEnabled(userId, userType);
		if(isChatEnabled){
			if("Requester".equals(userType)){
				Long accountId = null;
				accountId = AccountUtil.getInstance().getRequesterAccount(userId);
				// A requester with no account (null or -1) keeps the base result.
				if(accountId != null && accountId.longValue() != -1l){
					isChatEnabled = isChatEnabledForTheAccount(accountId);
				}
			}
		}

		return isChatEnabled;
	}

	/**
	 * Under INCLUDE, chat is on only for listed accounts; under any other criteria it is on only
	 * for unlisted ones. With list [3] and EXCLUDE, account 3 gives false and account 4 gives
	 * true. A null id gives true.
	 */
	public synchronized boolean isChatEnabledForTheAccount(Long accountId) throws Exception{
		boolean inList = false;
		if(accountId !=null){
			ArrayList exclude_accountslist= getExcludeAccountsList();
			String crit = getChatCriteria();
			if(exclude_accountslist.contains(accountId))
				inList =true;
			else
				inList = false;
			if("INCLUDE".equals(crit))
				return inList;
			else
				return !inList;
		}else{
			inList = true;
		}
		return inList;
	}

	private ArrayList getExcludeAccountsList() throws Exception {
		ArrayList accountsList = new ArrayList();
		// Reads the ids back out of the settings object's exclude_include_accounts array, so the
		// result follows whatever getChatSettingsObj returns.
		JSONObject chatSettingsObj = this.getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("exclude_include_accounts")){
			JSONArray accountsArray = chatObj.getJSONArray("exclude_include_accounts");
			int len = accountsArray.length();
			for(int i=0; i<len; i++){
				JSONObject accountObj = accountsArray.getJSONObject(i);
				accountsList.add(accountObj.getLong("id"));
			}
		}
		return accountsList;
	}

	@Override
	protected WorkOrder getPropertiesForCreateRequest(Long chatId, Long userId) throws Exception {
		// The cast needs the base method to return an MSPWorkOrder, such as the bean getWOBean
		// creates.
		MSPWorkOrder woProps=(MSPWorkOrder)super.getPropertiesForCreateRequest(chatId, userId);
		String chat_requesterId = getChatRequesterID(chatId);
		if(chat_requesterId!=null )   {
			Long accountId = null;
			// With sites enabled, the account is taken from the requester's site and the site is
			// set on the work order too. Otherwise the account comes straight from the requester.
			if( ServiceDeskUtil.getInstance().isSiteEnabled()){
				Long siteId  = ServiceDeskUtil.getInstance().getRequesterSite(new Long(chat_requesterId));
				accountId = AccountUtil.getInstance().getAccountForSite(siteId);
				woProps.setSiteID(siteId);
			} else{
				accountId = AccountUtil.getInstance().getRequesterAccount(new Long(chat_requesterId));
			}
			woProps.setAccountID(accountId);
		}
		return woProps;
	}

	public WorkOrder getWOBean() throws Exception {
		WorkOrder woBean = new MSPWorkOrder();
		return woBean;
	}

	@Override
	protected JSONObject getChatInputObj(JSONObject chatSettingsObj) throws Exception {
		JSONObject chatObj=super.getChatInputObj(chatSettingsObj);
		if(!FeatureConfigurator.IS_EXTERNAL_CHAT_ENABLED)
		{
			chatObj.put("IS_EXT_CHAT_ENABLED", "false");
		}

		return chatObj;
	}

	public ArrayList getModifiedTechList(Long chatID) throws Exception{

		// Finds the site stored on this chat's row and returns the technicians logged in for that
		// site.
		Long siteId = (Long)DBUtilities.getInstance().getResultObject("Chat", new Criteria(Column.getColumn("Chat", "ID"), chatID, 0), "SITEID");
		return NotificationUtil.getInstance().getLogginedInSiteTechs(siteId);
	}

	@Override
	public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception {
		// Only the first element of the input is adjusted. Flag-disabled options get fixed values
		// here before the base class saves them.
		JSONObject chatSettingsObj = inputData.getJSONObject(0);
		if(!FeatureConfigurator.IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT){
			chatSettingsObj.put("include_exclude_criteria", "EXCLUDE");
		}
		if(!FeatureConfigurator.IS_USER_GROUPS_ENABLED_IN_CHAT){
			chatSettingsObj.put("exclude_include_user_groups", new JSONArray());
		}
		if(!FeatureConfigurator.IS_EXTERNAL_CHAT_ENABLED)
		{
			chatSettingsObj.put("is_ext_chat_enabled", "false");
		}
		inputData.put(0, chatSettingsObj);
		return super.addChatSettings(inputData, userId);
	}
}
