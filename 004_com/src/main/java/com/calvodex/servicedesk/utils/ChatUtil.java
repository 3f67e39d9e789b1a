package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chats held by the chat server. As the bridge (AeSdpBridgeImpl) says, this program reaches no chat server:
 * the collaborators' chat is off and no entity holds a chat.
 * The chat settings are kept here: whether chat is on (ChatSettings), and the requesters' user groups and sites
 * it is kept to (INCLUDE) or kept from (EXCLUDE) (Chat_Exclude_UserGroups, Chat_Exclude_Sites; site -1 is "no site").
 * A chat's requester is read from its Chat row, which only the chat server would write.
 */
public class ChatUtil {
    private static final Logger LOGGER = Logger.getLogger(ChatUtil.class.getName());
    private static final ChatUtil INSTANCE = new ChatUtil();

    protected ChatUtil() {
    }

    public static ChatUtil getInstance() {
        return INSTANCE;
    }

    public boolean isCollaboratorsChatEnabled() throws Exception {
        return false;
    }

    /** The entity's chat of the given type: none (no chat server). */
    public JSONObject getEntityChatJSON(Long entityId, String chatType) throws Exception {
        return null;
    }

    /** The tables that keep the chat settings. */
    protected ArrayList getTablesList() {
        ArrayList tables = new ArrayList();
        tables.add("ChatSettings");
        tables.add("Chat_Exclude_UserGroups");
        tables.add("Chat_Exclude_Sites");
        return tables;
    }

    /** The settings as {"chat_settings": {...}}: off and EXCLUDE with empty lists while none are saved. */
    protected JSONObject buildChatSettingsObj() {
        JSONObject chatObj = new JSONObject();
        try {
            DataObject settings = ResourcesUtil.getInstance().get("ChatSettings", null);
            Row row = settings.containsTable("ChatSettings") ? settings.getFirstRow("ChatSettings") : null;
            chatObj.put("is_sdp_chat_enabled", row != null && Boolean.TRUE.equals(row.get("IS_SDP_CHAT_ENABLED")));
            chatObj.put("is_ext_chat_enabled", row != null && Boolean.TRUE.equals(row.get("IS_EXT_CHAT_ENABLED")));
            chatObj.put("include_exclude_criteria", row == null ? "EXCLUDE" : (String) row.get("INCLUDE_EXCLUDE_CRITERIA"));
            JSONArray groups = new JSONArray();
            for (Object id : getListedIds("Chat_Exclude_UserGroups", "USERGROUPID")) {
                groups.put(new JSONObject().put("id", id).put("name", UserGroupUtil.getInstance().getUserGroupName((Long) id)));
            }
            chatObj.put("exclude_include_user_groups", groups);
            ArrayList siteIds = getListedIds("Chat_Exclude_Sites", "SITEID");
            Map sites = siteIds.isEmpty() ? null : getAllSiteMap();
            JSONArray siteArray = new JSONArray();
            for (Object id : siteIds) {
                siteArray.put(new JSONObject().put("id", id).put("name", sites.get(id)));
            }
            chatObj.put("exclude_include_sites", siteArray);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "The chat settings could not be read", e);
        }
        return new JSONObject().put("chat_settings", chatObj);
    }

    /** The sites a chat may be kept to, by id with their names (-1: no site). */
    protected Map getAllSiteMap() throws Exception {
        return ServiceDeskUtil.getInstance().getAllSitesToSelect(null, null, null, null, false);
    }

    private ArrayList getListedIds(String table, String column) throws Exception {
        ArrayList ids = new ArrayList();
        DataObject dobj = ResourcesUtil.getInstance().get(table, null);
        if (dobj.containsTable(table)) {
            for (Iterator it = dobj.getRows(table); it.hasNext();) {
                ids.add(((Row) it.next()).get(column));
            }
        }
        return ids;
    }

    public JSONObject getChatSettingsObj() throws Exception {
        return buildChatSettingsObj();
    }

    /** INCLUDE (chat for the listed only) or EXCLUDE (chat for all but the listed). */
    public String getChatCriteria() throws Exception {
        return getChatSettingsObj().getJSONObject("chat_settings").optString("include_exclude_criteria", "EXCLUDE");
    }

    public boolean getIsSDPChatEnabled() throws Exception {
        return getChatSettingsObj().getJSONObject("chat_settings").optBoolean("is_sdp_chat_enabled");
    }

    /** The ChatSettings row's values (by column) from the settings given. */
    protected JSONObject getChatInputObj(JSONObject chatSettingsObj) throws Exception {
        JSONObject chatObj = new JSONObject();
        chatObj.put("IS_SDP_CHAT_ENABLED", String.valueOf(chatSettingsObj.optBoolean("is_sdp_chat_enabled")));
        chatObj.put("IS_EXT_CHAT_ENABLED", String.valueOf(chatSettingsObj.optBoolean("is_ext_chat_enabled")));
        String criteria = chatSettingsObj.optString("include_exclude_criteria", "EXCLUDE");
        chatObj.put("INCLUDE_EXCLUDE_CRITERIA", "INCLUDE".equals(criteria) ? "INCLUDE" : "EXCLUDE");
        return chatObj;
    }

    /** Saves the settings (the first of inputData) with their lists; answers the settings now kept. */
    public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception {
        JSONObject chatSettingsObj = inputData.getJSONObject(0);
        JSONObject input = getChatInputObj(chatSettingsObj);
        DataObject dataObject = ResourcesUtil.getInstance().get("ChatSettings", null);
        Row row = dataObject.containsTable("ChatSettings") ? dataObject.getFirstRow("ChatSettings") : new Row("ChatSettings");
        row.set("IS_SDP_CHAT_ENABLED", Boolean.valueOf(input.getString("IS_SDP_CHAT_ENABLED")));
        row.set("IS_EXT_CHAT_ENABLED", Boolean.valueOf(input.getString("IS_EXT_CHAT_ENABLED")));
        row.set("INCLUDE_EXCLUDE_CRITERIA", input.getString("INCLUDE_EXCLUDE_CRITERIA"));
        row.set("LASTUPDATEDBY", userId);
        if (dataObject.containsTable("ChatSettings")) {
            dataObject.updateRow(row);
            ResourcesUtil.getInstance().update(dataObject);
        } else {
            dataObject.addRow(row);
            ResourcesUtil.getInstance().add(dataObject);
        }
        addExcludedDetails(chatSettingsObj, dataObject);
        return getChatSettingsObj();
    }

    /** Replaces each list given (user groups, sites) by its ids that stand; a list not given stays. */
    protected void addExcludedDetails(JSONObject chatSettingsObj, DataObject dataObject) throws Exception {
        if (chatSettingsObj.has("exclude_include_user_groups")) {
            JSONArray ids = new JSONArray();
            JSONArray groups = chatSettingsObj.getJSONArray("exclude_include_user_groups");
            for (int i = 0; i < groups.length(); i++) {
                Long id = groups.getJSONObject(i).getLong("id");
                if (UserGroupUtil.getInstance().getUserGroupName(id) != null) {
                    ids.put(id);
                }
            }
            deleteTableRows("Chat_Exclude_UserGroups", "USERGROUPID");
            addTableRows("Chat_Exclude_UserGroups", "USERGROUPID", ids, ids.length());
        }
        if (chatSettingsObj.has("exclude_include_sites")) {
            JSONArray ids = new JSONArray();
            JSONArray sites = chatSettingsObj.getJSONArray("exclude_include_sites");
            Map allSites = sites.length() > 0 ? getAllSiteMap() : null;
            for (int i = 0; i < sites.length(); i++) {
                Long id = sites.getJSONObject(i).getLong("id");
                if (id == -1L || allSites.containsKey(id)) {
                    ids.put(id);
                }
            }
            deleteTableRows("Chat_Exclude_Sites", "SITEID");
            addTableRows("Chat_Exclude_Sites", "SITEID", ids, ids.length());
        }
    }

    /** Deletes every row of a settings list. */
    protected void deleteTableRows(String table, String column) throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(table, column), null, QueryConstants.NOT_EQUAL));
    }

    /** Adds a row to a settings list for each of the first size ids. */
    protected void addTableRows(String table, String column, JSONArray ids, int size) throws Exception {
        if (size == 0) {
            return;
        }
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        for (int i = 0; i < size; i++) {
            Row row = new Row(table);
            row.set(column, ids.getLong(i));
            dobj.addRow(row);
        }
        ResourcesUtil.getInstance().add(dobj);
    }

    /**
     * Chat is on for a technician while it is on; for a requester, while his site (-1 for none) and user groups
     * pass the lists: with INCLUDE he is on a list, with EXCLUDE on none.
     */
    public synchronized boolean isChatEnabled(Long userId, String userType) throws Exception {
        if (!getIsSDPChatEnabled()) {
            return false;
        }
        if (!"Requester".equals(userType)) {
            return true;
        }
        JSONObject chatObj = getChatSettingsObj().getJSONObject("chat_settings");
        Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
        boolean listed = listHolds(chatObj.getJSONArray("exclude_include_sites"), siteId);
        for (Object group : UserGroupUtil.getInstance().getUserGroupsForUser(userId)) {
            listed = listed || listHolds(chatObj.getJSONArray("exclude_include_user_groups"), (Long) group);
        }
        return "INCLUDE".equals(chatObj.getString("include_exclude_criteria")) == listed;
    }

    private static boolean listHolds(JSONArray list, long id) {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("id") == id) {
                return true;
            }
        }
        return false;
    }

    /** The requester of a chat (Chat.REQUESTERID), null for no such chat. */
    public String getChatRequesterID(Long chatId) throws Exception {
        Object requester = DBUtilities.getInstance().getResultObject("Chat", new Criteria(Column.getColumn("Chat", "ID"), chatId, 0), "REQUESTERID");
        return requester == null ? null : requester.toString();
    }

    /** The request bean that a chat's request is made of. */
    public WorkOrder getWOBean() throws Exception {
        return new WorkOrder();
    }

    /** A chat's request: its requester the chat's, else the user's own. */
    protected WorkOrder getPropertiesForCreateRequest(Long chatId, Long userId) throws Exception {
        WorkOrder woProps = getWOBean();
        String requesterId = getChatRequesterID(chatId);
        woProps.setRequesterID(requesterId == null ? userId : Long.valueOf(requesterId));
        return woProps;
    }

    // ---- the chat bot's chats (ZiaBotUtil): held by the chat server, which this program does not reach ----

    /** Whether the chat is kept (its Chat row). */
    public boolean isChatExists(Long chatId) throws Exception {
        return chatId != null && DBUtilities.getInstance().getTheFirstRow("Chat", new Criteria(Column.getColumn("Chat", "ID"), chatId, 0)) != null;
    }

    /** A new chat is made by the chat server: refused, none is reached. */
    public JSONObject startNewChat(JSONObject message, Object entity, Long userId, Object entityId, Object chatType, Object properties) throws Exception {
        throw new Exception("No chat server is reached: no chat is started");
    }

    /** The bot's message is added to the chat by the chat server: refused, none is reached. */
    public JSONObject addZiaMessage(Long chatId, Long userId, JSONObject message) throws Exception {
        throw new Exception("No chat server is reached: the chat bot's message is not added");
    }

    /** A chat's transfer or other operation goes through the chat server: refused, none is reached. */
    public void performChatOperation(String operation, JSONObject input, Long userId, Long chatId, Object properties) throws Exception {
        throw new Exception("No chat server is reached: the chat's " + operation + " is not done");
    }

    /** Closing a chat: no chat server holds one, so there is nothing to close. */
    public void closeChat(Long chatId, Long userId, Object properties) throws Exception {
        LOGGER.log(Level.INFO, "No chat server is reached: chat {0} is not held open", chatId);
    }

    /** The user's open chats with the chat bot: none, no chat server holds one. */
    public JSONArray getUserActiveZiaChats(Long userId) throws Exception {
        return new JSONArray();
    }

    /** The requester's open chat: none, no chat server holds one. */
    public Long getRequesterActiveChatId(Long userId) throws Exception {
        return null;
    }

    /** The chat server's entity of the chat bot's chats: none (0). */
    public int getZiaChatEntity() throws Exception {
        return 0;
    }

    /** Whether the chat with another product's chat service is on: no such service is reached. */
    public boolean getIsExtChatEnabled() throws Exception {
        return false;
    }

    /** The page's snippet of the other product's chat: none. */
    public String getExternalChatSnippet() throws Exception {
        return null;
    }

    /** Whether chat is on at this hour for the site: no operational hours are kept for chat, so whenever chat is on. */
    public boolean isChatEnabledInOperationalHours(Long siteId) throws Exception {
        return getIsSDPChatEnabled();
    }
}
