package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zlabs.ziabb.builder.bot.iotypes.BotSlashCommand;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBotUtil {

    private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

    public static JSONArray getUserActiveChat(Long chat_id) throws Exception {
        JSONArray transcriptArray = new JSONArray();
        int chatEntityId = ChatUtil.getInstance().getZiaChatEntity();
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        JSONObject lastReplyMsgObj = ZiaBotUtil.getLastReplyFromBotMemory(userId, "last_zia_msg",true);
        Long lastReplyChatId = lastReplyMsgObj.has("id") ? lastReplyMsgObj.getLong("id") : null;

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));

        Join chatJoin = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, 2);

        Join chatJsonJoin = new Join("Chat_Info", "ChatJson", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, 2);

        selectQuery.addJoin(chatJoin);
        selectQuery.addJoin(chatJsonJoin);
        selectQuery.addSelectColumn(new Column("Chat", "*"));
        selectQuery.addSelectColumn(new Column("ChatJson", "*"));
        selectQuery.addSelectColumn(new Column("Chat_Info", "*"));

        Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), chatEntityId, 0).and(new Criteria(new Column("Chat", "SENDERID"), userId, 0));

        selectQuery.setCriteria(crit);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), false));
        // Keeps only the newest bot_history_count rows, since the sort is by TIME descending. The
        // property must be present and parse as an int; otherwise this throws.
        selectQuery.setRange(new Range(1, Integer.valueOf(getZiaBotProperties().getString("bot_history_count"))));

        DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);

        if (!(chatObj.isEmpty())) {
            Row chatInfoRow = null;
            Row chatMsgRow = null;
            Long chatInfoId = null;
            String replaceStr = null;
            JSONObject message = null;

            for (Iterator iter = chatObj.getRows("Chat_Info"); iter.hasNext();) {
                chatInfoRow = (Row) iter.next();
                chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
                // The row matching the remembered last reply is taken from bot memory instead of
                // ChatJson. When nothing is remembered, lastReplyChatId is null, so every row is
                // read from ChatJson.
                if (!chatInfoId.equals(lastReplyChatId)) {
                    crit = new Criteria(new Column("ChatJson", "CHAT_INFOID"), chatInfoId, 0);
                    chatMsgRow = chatObj.getRow("ChatJson", crit);
                    String msg = (String) chatMsgRow.get("JSON");

                    // The stored JSON text must start with "{" because its first character is
                    // replaced to splice in the id. For example, chatInfoId 42 and
                    // {"message":"hi"} become {"id":42,"message":"hi"}. If the stored text already
                    // has an "id" key, org.json rejects the duplicate key and the parse throws.
                    replaceStr = "{\"id\":" + chatInfoId + ",";
                    msg = replaceStr + msg.substring(1);

                    message = new JSONObject(msg);
                    String trimmedMsg = message.getString("message");
                    // Long messages are capped at 500 characters: a 620-character message keeps
                    // its first 497 characters plus "...", which is 500 in total.
                    trimmedMsg = trimmedMsg.length() > 500 ? trimmedMsg.substring(0, 497) + "..." : trimmedMsg;
                    message.put("message", trimmedMsg);
                } else {
                    message = lastReplyMsgObj.getJSONObject("last_reply_msg");
                }
                transcriptArray.put(message);
            }
        }

        //Rows come newest first; newJsonArray puts them back in chronological order
        JSONArray newJsonArray = new JSONArray();

        // Walks backwards so the returned array runs oldest to newest.
        for (int i = transcriptArray.length() - 1; i >= 0; i--) {
            newJsonArray.put(transcriptArray.get(i));
        }

        //No remembered last reply, so start a new bot conversation
        if (lastReplyChatId == null) {
            JSONObject start = getBot().start(userId.toString());
            start.put("chat_id", chat_id);
            Long chat_infoid_ziareply = addZiaReply(start);
            start.put("isInitialTranscript", true);
            start.put("user_chat_id", System.currentTimeMillis());
            start.put("zia_chat_id", chat_infoid_ziareply);
            JSONObject responseObj = MessageFormatter.botJSONObject(start);
            newJsonArray.put(responseObj);
        }
        return newJsonArray;
    }

    public static void updateZiaBotStatus(String action) throws Exception {
        // No criteria is set, so IS_ENABLED is written on every ZiaBot_Details row.
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_Details");
        // Only "enable_bot" (any case) enables. Any other action, including null, disables.
        boolean status = "enable_bot".equalsIgnoreCase(action);
        updateQuery.setUpdateColumn("IS_ENABLED", status);
        ResourcesUtil.getInstance().update(updateQuery);

        HashMap<String, Object> auditMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

        auditMap.put("entityId", 1L);
        auditMap.put("module", "zia_bot_detail");
        auditMap.put("operation", "edit");
        // The audit always records the opposite value as the old one, even when the status was
        // already equal to the new value.
        fieldDiffArrayList.add(new FieldDiff("is_enabled", !status, status));

        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, (EntityBeanObject) null, auditMap);
    }

    public static boolean isEmbedZiaEnabled() throws Exception {
        Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
        // A missing ZiaBot_Details row counts as disabled.
        return botRow != null && botRow.getBoolean("IS_EMBED_ZIA_ENABLED");
    }

    public static boolean isEmbedZiaAllowed() throws Exception {
        return isEmbedZiaEnabled() && isZiaBotEnabled();
    }

    public static JSONObject getEmbedZiaDetails() throws Exception {
        JSONObject data = new JSONObject();
        Row botRow = getBotDetailsDO().getRow("ZiaBot_Details");
        // Unlike isEmbedZiaEnabled, this assumes the ZiaBot_Details row exists.
        data.put("is_embed_zia_enabled", botRow.getBoolean("IS_EMBED_ZIA_ENABLED"));
        data.put("is_zia_enabled", isZiaBotEnabled());
        data.put("id", botRow.getLong("BOT_ID"));
        data.put("chat_snippet", ChatUtil.getInstance().getExternalChatSnippet());
        return data;
    }

    public static DataObject getZiaBotActionsDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_ActionDetails");
        DataObject ziaBotActionsDO = (DataObject) CacheUtil.getFromCache("ZIA_BOT_ACTIONS_DO", tableNames, false);

            if (ziaBotActionsDO == null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_ActionDetails"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "*"));
                ziaBotActionsDO = ResourcesUtil.getInstance().get(selectQuery);
                CacheUtil.addToCache("ZIA_BOT_ACTIONS_DO", ziaBotActionsDO, tableNames);
            }
        return ziaBotActionsDO;
    }

    public static DataObject getButtonDO() throws Exception {
        List tables = new ArrayList();
        tables.add("ZiaBot_ButtonDetails");
        DataObject buttonDetailsDO = (DataObject) CacheUtil.getFromCache("ZIABOT_BUTTONDETAILS_DO");
        if(buttonDetailsDO==null) {
            buttonDetailsDO = DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", (Criteria) null);
            CacheUtil.addToCache("ZIABOT_BUTTONDETAILS_DO", buttonDetailsDO, tables);
        }
        return buttonDetailsDO;
    }

    public static JSONObject getZiaActionsJSON(Long userId) throws Exception {
        JSONArray defaultActions = new JSONArray();
        JSONArray customActions = new JSONArray();
        List<Long> customFunctionIds = new ArrayList<>(); // Function ids of the non-default actions
        DataObject ziaBotActionDetails = ZiaBotUtil.getZiaBotActionsDO();
        // Sorts by ACTION_NAME ascending, which fixes the order of both default_actions and
        // custom_actions.
        ziaBotActionDetails.sortRows("ZiaBot_ActionDetails", new SortColumn[]{new SortColumn("ZiaBot_ActionDetails", "ACTION_NAME",true)});

        for (Iterator actionRows = ziaBotActionDetails.getRows("ZiaBot_ActionDetails"); actionRows.hasNext(); ) {
            Row actionRow = (Row) actionRows.next();
            Long id = actionRow.getLong("ID");
            String name = actionRow.getString("ACTION_NAME");
            String description = actionRow.getString("DESCRIPTION");
            Long customFunction = actionRow.getLong("CUSTOMFUNCTION_ID");
            boolean isDefault = actionRow.getBoolean("ISDEFAULT");
            boolean isEnabled = actionRow.getBoolean("ISENABLED");
            String internalName = actionRow.getString("INTERNAL_NAME");
            String viewDetails = actionRow.getString("VIEWDETAILS");

            // A disabled default action is dropped entirely. A disabled custom action is left out
            // of the list, but its function id is still collected for the CustomFunctionDetails
            // query below.
            if(!isEnabled && !isDefault){
                customFunctionIds.add(customFunction);
            }
            else{
                if(isEnabled){
                    JSONObject action = new JSONObject();
                    action.put("id", id);
                    action.put("name", name);
                    action.put("description", description == null ? "" : description);
                    action.put("is_default", isDefault);
                    action.put("internal_name", internalName);
                    if (isDefault) {
                        defaultActions.put(action);
                    }
                    else {
                        // A blank or whitespace-only VIEWDETAILS is skipped. Any other value must
                        // be JSON object text, or this throws.
                        if (viewDetails != null && viewDetails.trim().length() != 0) {
                            JSONObject viewDetailsJSON = new JSONObject(viewDetails);
                            action.put("view_details", viewDetailsJSON);
                        }
                        customFunctionIds.add(customFunction);
                        action.put("custom_function", customFunction);
                        customActions.put(action);
                    }
                }
            }
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
        sq.addSelectColumn(Column.getColumn("CustomFunctionDetails","FUNCTIONID"));
        sq.addSelectColumn(Column.getColumn("CustomFunctionDetails","NAME"));
        Criteria ziaModuleCriteria = new Criteria(Column.getColumn("CustomFunctionDetails","MODULE_ID"),SDModuleUtil.getEntityID("zia"),0,false);
        ziaModuleCriteria = ziaModuleCriteria.and(new Criteria(Column.getColumn("CustomFunctionDetails","FUNCTIONID"),customFunctionIds.toArray(),9));
        ziaModuleCriteria = ziaModuleCriteria.and(new Criteria(Column.getColumn("CustomFunctionDetails", "ISACTIVE"), (Boolean) true, 0));
        sq.setCriteria(ziaModuleCriteria);
        sq.addSortColumn(new SortColumn(Column.getColumn("CustomFunctionDetails","NAME"), true));

        DataObject customFunctionsDO = DataAccessUtil.getInstance().get(sq);

        // These entries carry only custom_function and custom_function_name, not the
        // id/name/description fields of action entries. They follow the action entries in
        // customActions, ordered by NAME.
        for (Iterator actionRows = customFunctionsDO.getRows("CustomFunctionDetails"); actionRows.hasNext(); ) {
            Row cfRow = (Row) actionRows.next();
            Long id = cfRow.getLong("FUNCTIONID");
            String name = cfRow.getString("NAME");
            JSONObject action = new JSONObject();
            action.put("custom_function", id);
            action.put("custom_function_name", name);
            customActions.put(action);
        }

        JSONObject modulesObject = getAllowedCFModules(userId);
        JSONArray modulesArray = modulesObject.getJSONArray("allowedCFModules");
        JSONObject moduleParameter = modulesObject.getJSONObject("moduleParameter");

        JSONArray typesArray = getAllowedViewTypes();

        return new JSONObject().put("zia_actions", new JSONObject()
                .put("default_actions", defaultActions)
                .put("custom_actions", customActions)
                .put("view_modules", modulesArray)
                .put("view_types", typesArray)
                .put("module_parameter", moduleParameter)
        );
    }

    /**
     * Always the same four types, in the order list, summary, count, text. Names come from the
     * current user's resource bundle.
     */
    public static JSONArray getAllowedViewTypes() throws Exception {
        JSONArray typesArray = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        typesArray.put(new JSONObject().put("id", "list").put("name", getViewTypeI18N("list", bnd)));
        typesArray.put(new JSONObject().put("id", "summary").put("name", getViewTypeI18N("summary", bnd)));
        typesArray.put(new JSONObject().put("id", "count").put("name", getViewTypeI18N("count", bnd)));
        typesArray.put(new JSONObject().put("id", "text").put("name", getViewTypeI18N("text", bnd)));

        return typesArray;
    }
    public static String getViewTypeI18N(String type, SDResourceBundle bnd) {
        String moduleI18N = "";
        switch(type) {
            case "list":
                moduleI18N = bnd.getString("sdp.change.calendar.listview");
                break;
            case "summary":
                moduleI18N = bnd.getString("common.view",new String[] {bnd.getString("sdp.requests.viewrequest.summary")});
                break;
            case "count":
                moduleI18N = bnd.getString("common.view",new String[] {bnd.getString("sdp.reports.default.summary_count")});
                break;
            case "text":
                moduleI18N = bnd.getString("common.view",new String[] {bnd.getString("common.message")});
                break;
            // Unknown view types yield an empty string.
            default:
                break;
        }
        return moduleI18N;
    }

    public static String getModuleI18N(String module, SDResourceBundle bnd){
        String entityDisplayName = "";
        JSONObject entityObj;
        // Null or empty module yields an empty string.
        if(module!=null && !module.isEmpty()) {
            JSONObject entityPropertiesObject = getEntityPropertiesJSON();
            // A value of the form "X-Y" resolves X as an entity and Y as a key in X's sub_entity.
            // That key's "module" names the entity whose display name follows " - ". Parts after a
            // second hyphen are ignored. Unknown keys throw from getJSONObject.
            if (module.contains("-")) {
                String[] entitySplit = module.split("-");
                entityObj = entityPropertiesObject.getJSONObject(entitySplit[0]);
                entityDisplayName = bnd.getString(entityObj.getString("display_name"));
                JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(entitySplit[1]);
                String subEntityModule = subEntityObj.getString("module");
                entityDisplayName += " - " + bnd.getString(entityPropertiesObject.getJSONObject(subEntityModule).getString("display_name"));
            } else {
                entityDisplayName = bnd.getString(entityPropertiesObject.getJSONObject(module).getString("display_name"));
            }
        }
        return entityDisplayName;
    }

    public static List getZiaBotCommands() {
        ArrayList sortedList = new ArrayList();
        try {
            List<BotSlashCommand> slashCommands = ZiaBotUtil.getBot().getSlashCommands();
            JSONObject commandScopes = getCommandScopes();
            for (BotSlashCommand slashCommand : slashCommands) {
                // Drops the first five characters of the id to get the scope key. An id shorter
                // than five characters throws. The catch below then returns only the commands
                // gathered so far, unsorted.
                String botCommandId = slashCommand.getId().substring(5); // drops the first 5 characters of the id
                // A command with no entry in commandScopes is always listed. A scoped command is
                // listed only if isOptionAllowed accepts its scope.
                if(commandScopes.has(botCommandId) && ! isOptionAllowed((JSONObject) commandScopes.get(botCommandId))) {
                    continue;
                }
                sortedList.add("/" +slashCommand.getName());
            }
            Collections.sort(sortedList, new AlphabeticSortImpl());
        } catch(Exception e) {
            logger.log(Level.SEVERE,"Error in getting Zia Bot commands",e);
        }
        return sortedList;
    }

    public static JSONArray getBotSampleSentences() throws Exception{
        JSONArray messageArray = new JSONArray();
        // When isAskZia is true, no sample sentences are returned.
        if(!isAskZia()) {
            List commandList = ZiaBotUtil.getZiaBotCommands();
            // Ids start at 1. sentence and actual_sentence both hold the "/name" command text.
            int count = 1;
            for (Object command : commandList) {
                JSONObject messageObj = new JSONObject();
                messageObj.put("id", count).put("sentence", command).put("actual_sentence", command);
                messageArray.put(messageObj);
                count += 1;
            }
        }
        return messageArray;
    }

    public static boolean isRequesterChatActive(Long userId) throws Exception {
        boolean isRequesterChatActive = false;
        Long active_chat_Id = ChatUtil.getInstance().getRequesterActiveChatId(userId);
        if (active_chat_Id != null) {
            Criteria chatCriteria = new Criteria(Column.getColumn("Chat", "ID"), active_chat_Id, 0);
            DataObject dataObject = ResourcesUtil.getInstance().get("Chat", chatCriteria);
            Long lastMsgTime = (Long) dataObject.getValue("Chat", "LAST_MESG_TIME", chatCriteria);
            Long requesterSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
            // A site value of -1 is passed on as null.
            requesterSite = (requesterSite == -1) ? null : requesterSite;
            HashMap escalateHashMap = new HashMap();
            escalateHashMap.put("escAfterDays", 0L);
            escalateHashMap.put("escAfterHrs", 0L);
            // Only the minutes field is set, from chat_idle_timeout. The result is compared with
            // System.currentTimeMillis(), so it is treated as epoch milliseconds.
            escalateHashMap.put("escAfterMins", Long.valueOf(getZiaBotProperties().getString("chat_idle_timeout")));
            Long chatIdleTimeout = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, lastMsgTime, requesterSite, null, false);
            // Once past the idle deadline, the chat is closed as the Zia bot user and the method
            // reports no active chat.
            if (System.currentTimeMillis() > chatIdleTimeout) {
                logger.log(Level.INFO, "The Idle time is greater than the timeout, so zia bot will close the existing chat. CHAT ID: {0}", active_chat_Id);// No I18N
                ChatUtil.getInstance().closeChat(active_chat_Id, ServiceDeskUtil.getInstance().getZiaBotUser(), null);
            } else {
                isRequesterChatActive = true;
                logger.log(Level.INFO, "The Idle time is less than the timeout, hence zia bot will not close the chat");/// No I18N
            }
        }
        return isRequesterChatActive;
    }

    public static JSONObject getZiaBotProperties() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZiaBot_Properties");
        // Values are cached as strings, and callers parse them (for example bot_history_count,
        // chat_idle_timeout). If a NAME appears twice, the later row overwrites the earlier one.
        JSONObject ziaBotProperties = (JSONObject) CacheUtil.getFromCache("ZIA_BOT_PROPERTIES");
        if (ziaBotProperties == null) {
            ziaBotProperties = new JSONObject();
            DataObject ziaBotPropsDO = DataAccessUtil.getInstance().get("ZiaBot_Properties", (Criteria) null);
            for (Iterator itr = ziaBotPropsDO.getRows("ZiaBot_Properties"); itr.hasNext(); ) {
                Row propRow = (Row) itr.next();
                ziaBotProperties.put(propRow.getString("NAME"), propRow.getString("VALUE"));
            }
            CacheUtil.addToCache("ZIA_BOT_PROPERTIES", ziaBotProperties, tableNames);
        }
        return ziaBotProperties;
    }

    
    public static void loadActionHitCount(String action) throws Exception{
        long userid = ServiceDeskUtil.getInstance().getUserId();
        Criteria actionCri = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "INTERNAL_NAME"), action, 0);
        DataObject botDO = getZiaBotActionsDO();
        Row botRow = botDO.getRow("ZiaBot_ActionDetails", actionCri);
        // An action internal name not found in ZiaBot_ActionDetails is ignored without counting.
        if (botRow != null) {
            long action_id = botRow.getLong("ID");
            Criteria hitCri = new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "USER_ID"), userid, 0);
            hitCri = hitCri.and(new Criteria(Column.getColumn("ZiaBot_Action_HitCount", "ACTION_ID"), action_id, 0));
            DataObject hitDO = ResourcesUtil.getInstance().get("ZiaBot_Action_HitCount", hitCri);
            // The hit count is kept per user and action: an existing row is incremented by one,
            // otherwise a row starting at 1 is added.
            if (!hitDO.isEmpty()) {
                // If several rows match, only the first is incremented.
                Row hitRow = hitDO.getRow("ZiaBot_Action_HitCount");
                long hitcount = hitRow.getLong("NO_OF_HITS");
                hitcount+=1;
                hitRow.set("NO_OF_HITS", hitcount);
                hitDO.updateRow(hitRow);
                ResourcesUtil.getInstance().update(hitDO);
            } else {
                Row hitRow = new Row("ZiaBot_Action_HitCount");
                hitRow.set("NO_OF_HITS", 1);
                hitRow.set("USER_ID", userid);
                hitRow.set("USER_TYPE", ServiceDeskUtil.getInstance().getUserType());
                hitRow.set("ACTION_ID", action_id);
                hitRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                hitDO.addRow(hitRow);
                ResourcesUtil.getInstance().add(hitDO);
            }
        }
    }

}
