package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBotUtil
{
    public static JSONObject getLastReplyFromBotMemory(Long userID,String replyMsgKey, boolean reProcessData) throws Exception
    {
        JSONObject lastReplyMsgObj = new JSONObject();
        String userBotId = userID.toString();
        Map<String, String> botMemoryMap = getBot().getMemory().load(userBotId);
        if(botMemoryMap != null) {
            String last_reply = botMemoryMap.get(replyMsgKey);
            if(last_reply != null) {
                JSONObject lastReplyMsg = new JSONObject(last_reply);
                if (reProcessData) {
                // including the options for the search botmessages if its about to be displayed
                if(lastReplyMsg.has("param")){
                        JSONArray card=lastReplyMsg.getJSONArray("card");
                        for (int i = 0; i < card.length(); i++) {
                            JSONObject cardObj=card.getJSONObject(i);
                            if(cardObj.has("options")) {
                            JSONObject searchObj = new JSONObject();
                            // The stored state is split on ":::" and its second part is used as
                            // the node id, the same "mainbot:::<id>" form that
                            // getSiteForwardResponse builds; a state without the separator throws
                            // here.
                            searchObj.put("node_id", getBot().getState().getState(userBotId).split(":::")[1]).put("memory_map", botMemoryMap).put("user_id", userID);
                            cardObj.put("options", getOptionSearch(searchObj));
                            // Only the first card that has options gets them rebuilt.
                            break;
                            }
                        }
                    }
                    // taking care of data in list
                    if (lastReplyMsg.has("data")) {
                        // Expects data.data.messages; a missing level throws a JSONException to
                        // the caller.
                        JSONArray messageArray = lastReplyMsg.getJSONObject("data").getJSONObject("data").getJSONArray("messages");
                        for (int i = 0; i < messageArray.length(); i++) {
                            JSONObject msgObject = messageArray.getJSONObject(i);
                            String message_type = msgObject.optString("message_type");
                            if (message_type.equals("take_action")) {
                                JSONObject message_details = msgObject.getJSONObject("message_details");
                                String module = message_details.getString("module");
                                // Defaults to true; only the request module replaces it with the
                                // global setting.
                                Boolean comment_mandatory = true;
                                if ("request".equals(module)) {
                                    comment_mandatory = ServiceDeskUtil.getInstance().isMandateApprovalComments();
                                    message_details.put("mandate_comments_for_approval_action", ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction","ActionNameForMandateComments").toString());
                                } else if ("change".equals(module)) {
                                    // The change setting maps "true" (any case) to "all" and
                                    // anything else, including a missing value, to "reject";
                                    // comment_mandatory stays true for change.
                                    message_details.put("mandate_comments_for_approval_action", "true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("ChangeApprovals", "MandateApprovalComments")) ? "all" : "reject");
                                }
                                message_details.put("comment_mandatory", comment_mandatory);
                            } else if (message_type.equals("list")) {
                                // List messages are turned into plain text in place, so the
                                // returned reply no longer carries the list data.
                                msgObject.put("message_details", new JSONObject().put("text",new SDResourceBundle(userID).getString("zia.bot.list.msg")))
                             .put("message_type", "text");
                            } 
                            else if(message_type.equals("show_count")){
                                // Count messages are replaced by localized text in the same way.
                                msgObject.put("message_details", new JSONObject().put("text", new SDResourceBundle(userID).getString("zia.bot.count.msg"))).put("message_type", "text");
                            }
                            else if(message_type.equals("text")){
                                JSONObject message_details = msgObject.getJSONObject("message_details");
                                if(isStartNodeToBeShown(botMemoryMap,message_details.has("is_platformai_input"))){
                                    // An empty object means "no last reply", so callers that check
                                    // has("id"), such as notifyZiaBotMsg, skip it when the start
                                    // node is to be shown.
                                    return lastReplyMsgObj;
                                } 
                            }
                        }
                    }
                    // taking care of data in card
                    if (lastReplyMsg.has("card")) {
                        JSONArray card = lastReplyMsg.getJSONArray("card");
                        boolean isSummaryAllowed = false;
                        for(int i=0; i < card.length(); i++) {
                            JSONObject cardObj = card.getJSONObject(i);
                            // Only the first card is checked for the summary type and the start
                            // node.
                            if(i==0){
                                if("approval".equals(cardObj.optString("summary_type"))){
                                    // The summary is allowed only when the user has a pending
                                    // approval for this entity in the current portal.
                                    JSONObject approvalObj = getApproval(userID, cardObj.getString("entity"), cardObj.getLong("entity_id"));
                                    if(!approvalObj.isEmpty()){
                                        isSummaryAllowed = true;
                                    }
                                }
                                // A summary card that is not allowed keeps its place but shows the
                                // generic summary text instead.
                                if(cardObj.has("summary_type") && !isSummaryAllowed){
                                    cardObj.put("content",new SDResourceBundle(userID).getString("zia.bot.summary.msg"));
                                }
                                if(isStartNodeToBeShown(botMemoryMap,cardObj.has("is_platformai_input"))){
                                    return lastReplyMsgObj;
                                }
                            }
                            // isSummaryAllowed is only ever set by the first card, so that card
                            // alone decides whether vcards are kept for the rest of the array.
                            if(!isSummaryAllowed){
                                // don't display vcard for ineligible user
                                if(cardObj.optString("type").equals("vcard")){
                                    card.remove(i);
                            }}
                        }
                    }
                }
                lastReplyMsgObj.put("last_reply_msg", lastReplyMsg);
                // A stored reply without an id throws here.
                lastReplyMsgObj.put("id", lastReplyMsg.getLong("id"));
            }
        }
        // Empty when the user has no memory or nothing is stored under replyMsgKey.
        return lastReplyMsgObj;
    }

    /**
     * Sends the last user message and the last Zia message as one pair, only when both exist;
     * errors are logged, not thrown.
     */
    public static void notifyZiaBotMsg(Long userId)
    {
        try {
            JSONObject lastUserReplyMsg = getLastReplyFromBotMemory(userId, "last_user_msg");
            if(lastUserReplyMsg.has("id")) {
                JSONObject lastZiaReplyMsg = getLastReplyFromBotMemory(userId, "last_zia_msg");
                if (lastZiaReplyMsg.has("id")) {
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());
                    messageJson.put("module", "zia-bot");
                    JSONArray lastReplyMsgArr = new JSONArray();
                    lastReplyMsgArr.put(lastUserReplyMsg.getJSONObject("last_reply_msg"));
                    lastReplyMsgArr.put(lastZiaReplyMsg.getJSONObject("last_reply_msg"));
                    messageJson.put("last_reply_msg", lastReplyMsgArr);
                    // The chat id is taken from the user message, not the Zia one.
                    messageJson.put("chat_id", lastUserReplyMsg.getLong("id"));
                    Message mesg = new Message(messageJson.toString(),0l,null,"GeneralNotifications","zia_bot_msg",null);
                    NotificationServlet.sendUserMessage(userId.toString(), mesg);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in notifying the last user-zia chat transcripts", e);
        }
    }

    /**
     * A key with an underscore is read as "key_argKey": e.g. "a_b" returns the text for "a" with
     * the text for "b" as its argument. Only the first two parts are used, and any lookup failure
     * returns the key unchanged.
     */
    public static String translate(String key, SDResourceBundle bnd) {
        try {
            if (key.contains("_")) {
                String[] splitKeys = key.split("_");
                return bnd.getString(splitKeys[0],new String[]{bnd.getString(splitKeys[1])});
            }
            return bnd.getString(key);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "Can't find property value from Resource bundle for the Key: {0}", key);
            return key;
        }
    }

    /**
     * The node details are cached under one key, with the ZiaBot_NodeDetails table list passed
     * along with the entry.
     */
    public static DataObject getZiaBotNodeDetailsDO() throws Exception {
        List tables = new ArrayList();
        tables.add("ZiaBot_NodeDetails");
        DataObject nodeDetailsDO = (DataObject) CacheUtil.getFromCache("ZIABOT_NODEDETAILS_DO");
        if(nodeDetailsDO == null){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
            sql.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "*"));
            nodeDetailsDO =  ResourcesUtil.getInstance().get(sql);
            CacheUtil.addToCache("ZIABOT_NODEDETAILS_DO", nodeDetailsDO ,tables);
        }
        return nodeDetailsDO;
    }

    public static String getNodeIdByInternalName(String internalName)
    {
        try {
            Criteria internalNameCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"), internalName, 0);
            // A missing row or any lookup failure falls through to the catch and returns null.
            return getZiaBotNodeDetailsDO().getRow("ZiaBot_NodeDetails", internalNameCriteria).getLong("ID").toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting the node id by internal name", e);
        }
        return null;
    }

    /**
     * Only restricted technicians without the ViewRequestsNotInAnySite role are asked for a site.
     * Exactly one site is set on the bean directly; any other count, including zero, stores the
     * bean and the site map in memory and returns true.
     */
    public static boolean isSiteOptionRequired(WorkOrder woBean, Long userId, Map memoryMap) throws Exception
    {
        boolean isUserSiteOptionRequired = false;
        if (ServiceDeskUtil.getInstance().getUserType().equals("Technician") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", userId)) {
            // Without a botId in memory the site list is limited to 10 rows.
            int row_count = memoryMap.containsKey("botId") ? getrowCount(memoryMap.get("botId").toString()) : 10;
            Map<Long, String> sites = ServiceDeskUtil.getInstance().getAllSitesToSelect(userId, row_count, null,null,true);
            if (sites.size() == 1) {
                // With exactly one entry, the first key is the only site.
                woBean.setSiteID((Long) sites.keySet().toArray()[0]);
            } else {
                isUserSiteOptionRequired = true;
                memoryMap.put("request_properties", new JSONObject().put("workorder_bean", woBean));
                memoryMap.put("site_map", sites);
            }
        }
        return isUserSiteOptionRequired;
    }

    public static JSONObject getSiteForwardResponse(String title)
    {
        JSONObject messageObject = new JSONObject().put("message_details", new JSONObject().put("text", title).put("action_status","action_completion")).put("message_type","text");
        return new JSONObject().put("type","list").put("list", new JSONArray().put(messageObject)).put("forward","mainbot:::"+getNodeIdByInternalName("site_list"));
    }

    /**
     * Stops at the first SITEID field; a null default leaves messObj unchanged.
     */
    public static void checkDefaultTemplateSite (JSONObject messObj, Long templateID) throws Exception
    {
        ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID,ServiceDeskUtil.getInstance().getUserType());
        Iterator<FieldDetail> fdIter = templateArray.iterator();

        for (; fdIter.hasNext();) {
            FieldDetail fd = fdIter.next();
            if (fd.getName().equals("SITEID"))
            {
                if(fd.getDefaultValue()!=null) {
                    messObj.put("defaultTemplateSite", (Long)fd.getDefaultValue());
                }
                break;
            }
        }
    }

    /**
     * Returns the first pending approval for this user that matches the module, the entity id and
     * the current portal, or an empty object when none match.
     */
    public static JSONObject getApproval(Long userID, String module, Long entityId) throws Exception
    {
        JSONArray appArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userID);
        JSONObject resultObj = new JSONObject();
        Long portalID =  MDHThreadLocal.getHelpdesk();
        for (int i =0; i < appArray.length(); i++) {
            JSONObject appObj = appArray.getJSONObject(i);
            // has() is also true for an explicit JSON null, so the NULL check is needed before
            // getJSONObject.
            if (appObj.getJSONObject("approval_level").has(module) && (appObj.getJSONObject("approval_level").get(module) != JSONObject.NULL) ) {
               JSONObject moduleObj = appObj.getJSONObject("approval_level").getJSONObject(module);
                if((portalID).equals(appObj.getLong("portal_id")) && entityId.equals(moduleObj.getLong("id"))){
                    resultObj = appObj;
                break;
            }}
        }
        return resultObj;
    }

    /**
     * A flag is dropped unless the current node is listed for it in this portal's flags; a null
     * memory map is left alone.
     */
    public static void clearFlagsInMemory(String currentNodeID, Map memoryMap, Long portalId)
    {
        if(memoryMap != null) {
            HashMap<String,ArrayList<String>> flags = flagsMap.get(portalId);
            for(String flag : flags.keySet()) {
                if (memoryMap.containsKey(flag)) {
                    ArrayList<String> nodeArray = flags.get(flag);
                    if (!nodeArray.contains(currentNodeID)) {
                        memoryMap.remove(flag);
                    }
                }
            }
        }
    }

    /**
     * Drops every flag of the portal from memory, whatever the current node.
     */
    public static void clearFlagsInMemory(Map memoryMap, Long portalId)
    {
        HashMap<String,ArrayList<String>> flags = flagsMap.get(portalId);
        memoryMap.keySet().removeAll(flags.keySet());
    }

    /**
     * Doubles each backslash, e.g. a\b becomes a\\b.
     */
    public static String escapeBackslash(String escapeString)
    {
                if(escapeString.contains("\\")) {
                    escapeString = escapeString.replace("\\" , "\\\\");
                }
                return escapeString;
    }

    /**
     * Runs only for requesters and transfers the chat once to each logged-in technician other than
     * the current user.
     */
    public static void transferToActiveTechs (Long newChatId) throws Exception {
        if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")) {

            JSONObject inputJSON = new JSONObject();
            ArrayList techlist = NotificationUtil.getInstance().getLoggedInTechinicans();
            for (Object tech: techlist) {
             if(new Long(tech.toString()).compareTo(ServiceDeskUtil.getInstance().getUserId())!=0) {
                inputJSON = new JSONObject().put("technician", new Long(tech.toString()));
                ChatUtil.getInstance().performChatOperation("transfer", inputJSON, ServiceDeskUtil.getInstance().getUserId(), newChatId, null);
            }
          }
        }
    }
    
    /**
     * Keyed by portal id; each inner map gives a flag name and the node ids where that flag is
     * kept.
     */
    public static HashMap<Long, HashMap> flagsMap = new HashMap<Long, HashMap>();

    private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());
    
    /**
     * Loads the whole bot definition (nodes, sections, buttons, commands, validations, actions) in
     * one joined query, then adds the node connectors from a second query.
     */
    public static DataObject SDPBotDO() throws Exception
    {
        //Get CustomizationDO
        Table nodeDetailsTable = new Table("ZiaBot_NodeDetails");
        SelectQuery sq = new SelectQueryImpl(nodeDetailsTable);

        Column c1 = new Column("ZiaBot_NodeDetails", "*");
        Column c2 = new Column("ZiaBot_NodeSection", "*");
        Column c3 = new Column("ZiaBot_NodeValidation", "*");
        Column c4 = new Column("ZiaBot_NodeType", "*");
        Column c5 = new Column("ZiaBot_ButtonDetails", "*");
        Column c6 = new Column("ZiaBot_SectionButton_Mapping", "*");
        Column c7 = new Column("ZiaBot_SectionType", "*");
        Column c8 = new Column("ZiaBot_NodeValidation_ForInput", "*");
        Column c9 = new Column("ZiaBot_ActionDetails", "*");
        Column c10= new Column("ZiaBot_NodeAction_Mapping", "*");
        Column c11= new Column("ZiaBot_ValidationType", "*");
        Column c12= new Column("BotCommands", "*");

        ArrayList<Column> colList = new ArrayList<Column>();
        colList.add(c1);
        colList.add(c2);
        colList.add(c3);
        colList.add(c4);
        colList.add(c5);
        colList.add(c6);
        colList.add(c7);
        colList.add(c8);
        colList.add(c9);
        colList.add(c10);
        colList.add(c11);
        colList.add(c12);

        sq.addSelectColumns(colList);

        Join join1 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeType",
                new String[] {"TYPE"}, new String[] {"ID"}, 1);
        Join join2 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeSection",
                new String[] {"ID"}, new String[] {"NODE_ID"}, 1);
        Join join3 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeValidation",
                new String[] {"ID"}, new String[] {"NODE_ID"}, 1);
        Join join4 = new Join("ZiaBot_NodeSection", "ZiaBot_SectionButton_Mapping",
                new String[] {"ID"}, new String[] {"SECTION_ID"}, 1);
        Join join5 = new Join("ZiaBot_NodeSection", "ZiaBot_SectionType",
                new String[] {"TYPE"}, new String[] {"ID"}, 1);
        Join join6 = new Join("ZiaBot_SectionButton_Mapping", "ZiaBot_ButtonDetails",
                new String[] {"BUTTON_ID"}, new String[] {"ID"}, 1);
        Join join7 = new Join("ZiaBot_ButtonDetails", "BotCommands",
                new String[] {"BOT_COMMAND_ID"}, new String[] {"BOTCOMMANDID"}, 1);
        Join join8 = new Join("ZiaBot_NodeValidation", "ZiaBot_NodeValidation_ForInput",
                new String[]{"ID"}, new String[]{"VALIDATION_ID"}, 1);
        Join join9 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping",
                new String[] {"ID"}, new String[] {"NODE_ID"}, 1);
        Join join10 = new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails",
                new String[] {"ACTION_ID"}, new String[] {"ID"}, 1);
        Join join11 = new Join("ZiaBot_NodeValidation", "ZiaBot_ValidationType",
                new String[] {"TYPE"}, new String[] {"ID"}, 1);


        sq.addJoin(join1);
        sq.addJoin(join2);
        sq.addJoin(join3);
        sq.addJoin(join4);
        sq.addJoin(join5);
        sq.addJoin(join6);
        sq.addJoin(join7);
        sq.addJoin(join8);
        sq.addJoin(join9);
        sq.addJoin(join10);
        sq.addJoin(join11);

        DataObject botCustomizationDO =  ResourcesUtil.getInstance().get(sq);

        //Get Node connectors
        sq = new SelectQueryImpl(Table.getTable("ZiaBot_NodeConnectors"));
        Column c13 = new Column("ZiaBot_NodeConnectors", "*");
        sq.addSelectColumn(c13);

        // Connectors are joined on their source node.
        Join join12 = new Join("ZiaBot_NodeConnectors", "ZiaBot_NodeDetails",
                new String[] {"SOURCE_NODE_ID"}, new String[] {"ID"}, 1);

        sq.addJoin(join12);
        DataObject connectorsDO = ResourcesUtil.getInstance().get(sq);

        // Both results are merged so callers get nodes and connectors from one DataObject.
        botCustomizationDO.merge(connectorsDO);
        return botCustomizationDO;
    }}
