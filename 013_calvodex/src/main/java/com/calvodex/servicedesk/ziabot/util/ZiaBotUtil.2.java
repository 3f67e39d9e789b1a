package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the Zia bot chat flow: recording user and bot replies, handing a bot chat over to
 * technicians, closing it and deciding which bot options a user may see.
 */
public class ZiaBotUtil {

    private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

    /**
     * Starts a new chat for the current user and repoints the given Chat_Info rows to it, setting
     * their TYPE to "text". The new chat opens with the localized
     * "zia.bot.need.technician.assistance" message. Returns the new chat ID.
     */
    static public Long mapNewChatID(ArrayList transferedList) throws Exception {
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        JSONObject chat_json = ChatUtil.getInstance().startNewChat(new JSONObject().put("message",new SDResourceBundle(userid).getString("zia.bot.need.technician.assistance")), null, userid, null, null, null);
        long newChatId = chat_json.getLong("id");
        Criteria crit1 = new Criteria(new Column("Chat_Info", "CHAT_INFOID"), transferedList.toArray(), 8);
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("Chat_Info");
        updateQuery.setCriteria(crit1);
        updateQuery.setUpdateColumn("CHATID", newChatId);
        updateQuery.setUpdateColumn("TYPE", "text");
        ResourcesUtil.getInstance().update(updateQuery);
        return newChatId;
    }

    /**
     * Removes the ChatJson rows whose CHAT_INFOID is in the given list.
     */
    public static void deleteJSON(ArrayList transferedList) throws Exception {
        Criteria crit = new Criteria(new Column("ChatJson", "CHAT_INFOID"), transferedList.toArray(), 8);
        ResourcesUtil.getInstance().delete(crit);

    }

    /**
     * The list of CHAT_INFOID values is read once and every later step works on it. The messages
     * are repointed before their ChatJson rows are deleted, and the technicians are given the new
     * chat ID, not chatID.
     */
    static public void transferChat(Long chatID) throws Exception {
        ArrayList<Long> transferedList = getTranferredList(chatID);
        moveMessages(transferedList);
        Long newId = mapNewChatID(transferedList);
        deleteJSON(transferedList);
        transferToActiveTechs(newId);


    }
    /**
     * Marks the chat's active node metrics as ended. The query sorts them by Chat_Info TIME with
     * ascending set to false. The first row the iterator returns gets "action_interrupted" and
     * every later row gets "action_cancelled". With no active rows nothing is changed.
     */
    static public void closeChat(Long chatID) throws Exception{
        Long status = getBotStatus("action_cancelled");
        Long status1= getBotStatus("action_interrupted");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_Node_Metrics"));
        selectQuery.addSelectColumn(Column.getColumn("ZiaBot_Node_Metrics", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"));
        selectQuery.addSelectColumn(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"));
        selectQuery.addSelectColumn(Column.getColumn("ZiaBot_Node_Metrics", "CHAT_INFOID"));
        selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
        selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "TIME"));
        Join chatInfoJoin = new Join("ZiaBot_Node_Metrics", "Chat_Info", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, 1);
        selectQuery.addJoin(chatInfoJoin);
        Criteria metricsCri = new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "STATUS"),getBotStatus("active"),0);
        metricsCri = metricsCri.and(new Criteria(Column.getColumn("ZiaBot_Node_Metrics", "CHATID"), chatID, 0));
        selectQuery.setCriteria(metricsCri);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), false));
        DataObject metricsDO = ResourcesUtil.getInstance().get(selectQuery);
        Iterator metricsItr = metricsDO.getRows("ZiaBot_Node_Metrics");
        int count = 1;
        while (metricsItr.hasNext()){
            Row row = (Row) metricsItr.next();
            // count starts at 1, so only the first row is treated as the interrupted one.
            long status_id = count == 1 ? status1 : status;
            row.set("STATUS",status_id);
            metricsDO.updateRow(row);
            count++;
        }
        ResourcesUtil.getInstance().update(metricsDO);

    }

    /**
     * messObj needs "messageStr", "chatid" and "status", and also "nodeid" when the chat exists.
     * Returns the new CHAT_INFOID, or null when the chat does not exist. The message is still
     * stored as the last user message in bot memory in that case, with a null id.
     */
    static public Long addUserReply(JSONObject messObj) throws Exception {
        String messageStr = messObj.getString("messageStr");
        Long chat_id = messObj.getLong("chatid");
        String status = messObj.getString("status");
        Long user_id = ServiceDeskUtil.getInstance().getUserId();
        JSONObject userObj = new JSONObject();
        userObj.put("id", user_id);
        Long currentTime = System.currentTimeMillis();
        JSONObject messageJSON = new JSONObject();
        messageJSON.put("message", messageStr);
        messageJSON.put("mode", "chat");
        messageJSON.put("content_type", "text");
        messageJSON.put("sender", "user");
        messageJSON.put("user", userObj).put("time", currentTime.toString());
        JSONObject inputJSON = new JSONObject();
        inputJSON.put("type", "json");
        inputJSON.put("json", messageJSON);
        inputJSON.put("message", messageStr);
        // "time" is in milliseconds and chat_message_time in whole seconds, e.g. 1700000000123
        // becomes "1700000000".
        inputJSON.put("chat_message_time", String.valueOf(currentTime / 1000));
        Long chat_infoid = null;
        if (ChatUtil.getInstance().isChatExists(chat_id)) {
            JSONObject chatObj = ChatUtil.getInstance().addZiaMessage(chat_id, user_id, inputJSON);
            chat_infoid = chatObj.getLong("chat_infoid");

            // Load the metrics data.
            JSONObject nodeObj = new JSONObject();
            nodeObj.put("chatid", chat_id).put("chat_infoid", chat_infoid).put("userid", user_id).put("nodeid", messObj.getLong("nodeid")).put("status", status);
                Map memMap = getBot().getMemory().load(user_id.toString());
                // A pending feedback comment is attached only when the stored action is "submit".
                // Otherwise it stays in memory.
                if(memMap != null && memMap.containsKey("sad_feedback_comment")) {
                    String action = (String) memMap.get("sad_feedback_action");
                    if("submit".equalsIgnoreCase(action))
                    {
                        String feedbackComment = (String) memMap.get("sad_feedback_comment");
                        nodeObj.put("comments",feedbackComment);
                        // Taken out of the loaded memory map once it has been attached to this
                        // reply's metrics.
                        memMap.remove("sad_feedback_comment");
                    }
                }

            loadMetricsData(nodeObj);

        }
        loadLastReplyIntoBotMemory(messageJSON.put("id", chat_infoid).toString(), "last_user_msg");
        return chat_infoid;
    }


    /**
     * Builds one chat message from the bot's "messages" array and stores it as a reply from the
     * Zia bot user. Only a JSONException is caught, which makes the method return null. Other
     * exceptions propagate.
     */
    static public Long addZiaReply(JSONObject json) throws Exception {
        try {
            JSONArray msgarray = json.getJSONArray("messages");
            Long chat_id = json.getLong("chat_id");
            String messageStr = "";
            String displayStr = "";
            Long time = System.currentTimeMillis();
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            boolean isInvalidInput = false;
            boolean isEmptyData = false;
            String actionStatus ="";
            JSONObject userObj = new JSONObject();
            Long user_id = ServiceDeskUtil.getInstance().getZiaBotUser();
            userObj.put("id", user_id);
            JSONObject data = new JSONObject();
            data.put("sender", "zia");
            data.put("mode", "chat");
            data.put("content_type", "text");
            data.put("user", userObj);
            data.put("time", time.toString());

            for (int i = 0; i < msgarray.length(); i++) {
                JSONObject obj = msgarray.getJSONObject(i);
                switch (obj.getString("type")) {
                    case "text":
                        if (obj.has("list")) {
                            JSONArray list = obj.getJSONArray("list");
                            // Only the first list entry is read.
                            JSONObject dataObj = list.getJSONObject(0);
                            JSONObject messageObj = dataObj.getJSONObject("message_details");
                            actionStatus = messageObj.optString("action_status");
                            String messType = dataObj.optString("message_type");
                            String msgText = messageObj.has("text") ? translate(messageObj.getString("text"), bnd) : null;
                            if ("text".equalsIgnoreCase(messType)) {
                                displayStr = msgText != null ? msgText.replace("<br>", "\n") : "";
                                String link = messageObj.optString("link");
                                if (!link.isEmpty()) {
                                    displayStr = displayStr + "\n" + link;
                                }
                            } else if ("radio".equalsIgnoreCase(messType)) {
                                // A radio prompt adds an empty line, so a newline still joins it
                                // to earlier text.
                                displayStr = "";
                            } else if ("summary".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.summary.msg");
                            } else if ("list".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.list.msg");
                            } else if ("show_count".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.count.msg");
                            } else if ("take_action".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("sdp.approve.approval.takeAction");
                            } else if ("feedback_comment".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.feedback.form.opened");
                            } else if ("exit_bot".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.exits");
                            } else if ("open_request_slider".equalsIgnoreCase(messType)) {
                                displayStr = bnd.getString("zia.bot.request.form.label");
                            } else if (messType.equalsIgnoreCase("invalid-input")) {
                                isInvalidInput = true;
                                displayStr = msgText;
                            } else if (messType.equalsIgnoreCase("no-data")) {
                                isEmptyData = true;
                                // Text gathered before a no-data entry is dropped, so the message
                                // starts from this entry's text.
                                messageStr="";
                                displayStr = msgText;
                            }
                            else if (dataObj.getJSONObject("message_details").has("data")) {
                                if(dataObj.getJSONObject("message_details").optJSONArray("data").isEmpty()){
                                    displayStr = dataObj.getJSONObject("message_details").optString("empty_message");
                                }
                            }

                        } else {
                            // A status taken from an earlier list entry wins. Plain text falls
                            // back to "action_completion".
                            if (actionStatus.isEmpty()) {
                                actionStatus = obj.optString("action_status").isEmpty() ? "action_completion" : obj.optString("action_status");
                            }
                            // "already_transferred" is recorded as a completion.
                            actionStatus = actionStatus.equalsIgnoreCase("already_transferred") ? "action_completion" : actionStatus;
                            displayStr = translate(obj.getString("text"), bnd);
                        }
                        if (messageStr.isEmpty()) {
                            messageStr = displayStr;
                        } else {
                            messageStr = messageStr + "\n" + displayStr;
                        }
                        break;
                    case "input":
                        if (obj.getString("inputType").equals("text")) {
                            String msgText = translate(obj.getString("text"), bnd);
                            // After an invalid-input or no-data entry, later text prompts are left
                            // out. Titles of other input types are still added.
                            if (isInvalidInput || isEmptyData)
                                break;
                            if (messageStr.isEmpty()) {
                                messageStr = msgText;
                            } else
                                messageStr = messageStr + "\n" + msgText;
                        } else {
                            String msgTtitle = translate(obj.getString("title"), bnd);
                            if (messageStr.isEmpty()) {
                                messageStr = msgTtitle;
                            } else
                                messageStr = messageStr + "\n" + msgTtitle;
                        }
                        break;

                    case "list":
                        break;
                }

            }
            // Defaults to "param_prompt" when no entry set a status.
            if (actionStatus.isEmpty()) {
                actionStatus = "param_prompt";
            }
            data.put("status", actionStatus);
            // data keeps the full text. The truncation below only changes the plain "message"
            // field, because messageStr is reassigned after this put.
            data.put("message", messageStr);
            JSONObject inputJSON = new JSONObject();
            inputJSON.put("type", "json");
            inputJSON.put("json", data);
            // Cuts to 1997 characters plus "...", so the result is exactly 2000 characters long.
            if (messageStr.length() > 2000) {
                messageStr = messageStr.substring(0, 1997) + "...";
            }
            inputJSON.put("message", messageStr);
            inputJSON.put("chat_message_time", String.valueOf(time / 1000));
            Long chat_infoid = null;
            if (ChatUtil.getInstance().isChatExists(chat_id)) {
                JSONObject chatObj = ChatUtil.getInstance().addZiaMessage(chat_id, user_id, inputJSON);
                chat_infoid = chatObj.getLong("chat_infoid");

                // Load the metrics data.
                if (json.has("nodeid")) {
                    JSONObject nodeObj = new JSONObject();
                    nodeObj.put("chatid", chat_id).put("chat_infoid", chat_infoid).put("userid", user_id).put("nodeid", json.optLong("nodeid")).put("status", actionStatus);
                    // A rating is added only for "happy" or "sad". Other values are ignored.
                    if (json.has("user_feedback")) {
                        String feedback = json.getString("user_feedback");
                        if (feedback.equalsIgnoreCase("happy") || feedback.equalsIgnoreCase("sad")) {
                            long ratingsid = getRatingsId(feedback);
                            nodeObj.put("ratings", ratingsid);
                        }

                    }
                    // Validation is skipped only around this metrics load. The finally block
                    // resets it on every exit path.
                    MDHThreadLocal.setUserSkipValidation(true);
                    loadMetricsData(nodeObj);
                }

            }
            return chat_infoid;

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error in adding Zia reply", e);

        }finally {
            MDHThreadLocal.setUserSkipValidation(false);
        }
        return null;
    }

    /**
     * Each present key is one condition and an absent key does not restrict the option. The first
     * failing check returns false. The cheap checks run before the list API calls, and the
     * retry_count check, which can clear stored suggestions, runs last.
     */
    public static boolean isOptionAllowed(JSONObject otherProps) throws Exception {

        if (otherProps.has("is_enabled")) { // To find whether the action is enabled or not.
            if (!otherProps.getBoolean("is_enabled")) {
                return false;
            }
        }

        if (otherProps.has("scope")) { // Options scoped to one user type are not shown to the other.
            String scope = otherProps.getString("scope");
            if (!scope.equalsIgnoreCase("all")) {
                String userType = ServiceDeskUtil.getInstance().getUserType();
                // Only a Requester/Technician mismatch hides the option. Other user types pass
                // this check.
                if ((scope.equalsIgnoreCase("Requester") && userType.equalsIgnoreCase("Technician")) || (scope.equalsIgnoreCase("Technician") && userType.equalsIgnoreCase("Requester"))) {
                    return false;
                }
            }
        }

        if (otherProps.has("platformai_scope")) {
            if(!PlatformAIUtil.isUseCaseEnabled(otherProps.getString("platformai_scope"))){
                return false;
            }
        }

        if (otherProps.has("module")) { // Check the module enabled or not.
            if (!ServiceDeskUtil.getInstance().isModuleEnabled(otherProps.getString("module"))) {
                return false;
            }
        }

        if (otherProps.has("role")) {
            JSONObject roleObj = otherProps.getJSONObject("role");
            JSONArray roles = roleObj.getJSONArray("roles");
            String[] rolesToHave = new String[roles.length()];
            for (int i = 0; i < roles.length(); i++) {
                rolesToHave[i] = roles.getString(i);
            }
            // Defaults to false when not given.
            boolean shouldHaveAll = roleObj.optBoolean("shouldHaveAll");
            if (!ServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, ServiceDeskUtil.getInstance().getUserId(), shouldHaveAll)) {
                return false;
            }
        }

        // Calls the list API for one record. The option is hidden when the user can see no record
        // of that entity.
        if (otherProps.has("field_name")) {
            String fieldName = otherProps.getString("field_name");
            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", 1);
            JSONArray dataArray = new JSONArray();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            if (fieldName.equals("request_template")) {
                String urlPath = "/requests/template";
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                // Only service templates count for request_template.
                listInfo.put("search_criteria", new JSONObject().put("field", "is_service_template").put("condition", "=").put("value", true));
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(fieldName, new JSONObject().put("list_info", listInfo), navInfo, null, null, userId, false, false, "allowed_values", null, null, false);
                JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
                // Status code 2000 is the only value treated as success. On any other code
                // dataArray stays empty and the option is hidden.
                if (statusObj.getLong("status_code") == 2000L) {
                    dataArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
                }
            } else {
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(fieldName, new JSONObject().put("list_info", listInfo), null, null, null, userId, false, false, null, null, null, false);
                Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
                long status_code;
                // response_status can arrive as an array or as an object. The array form uses the
                // code of its first element.
                if (statusObj instanceof JSONArray) {
                    status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
                } else {
                    status_code = ((JSONObject) statusObj).getLong("status_code");
                }
                if (status_code == 2000L) {
                    dataArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
                }
            }
            if (dataArray.isEmpty()) {
                return false;
            }
        }

        if (otherProps.has("additional_properties")) {
            JSONObject addiitionalProps = otherProps.getJSONObject("additional_properties");
            if (addiitionalProps.has("is_chat_enabled")) {
                if (!ChatUtil.getInstance().isChatEnabled(ServiceDeskUtil.getInstance().getUserId(), ServiceDeskUtil.getInstance().getUserType()) || !ChatUtil.getInstance().isChatEnabledInOperationalHours(ServiceDeskUtil.getInstance().getRequesterSite(ServiceDeskUtil.getInstance().getUserId()))) {
                    return false;
                }
            }
            if (addiitionalProps.has("can_requester_access_solution")) {
                if (("Requester").equals(ServiceDeskUtil.getInstance().getUserType()) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()) {
                    return false;
                }
            }

        }
        if(otherProps.has("retry_count"))
        {
           // Uses the "userID" key when given, otherwise the current user.
           Map memMap = otherProps.has("userID") ? getBot().getMemory().load(otherProps.getString("userID")) : getBot().getMemory().load(ServiceDeskUtil.getInstance().getUserId().toString());
           if(memMap.containsKey("suggested_solution_ids")) {
               JSONArray alreadySuggestedSolutions=new JSONArray(memMap.get("suggested_solution_ids").toString());
               String isOnnxEnabled = AIUtil.getAIProperty("is_onnx_jar_enabled");
               // Stored suggestions are cleared and the option is hidden when the AI property is
               // "false".
               if ("false".equalsIgnoreCase(isOnnxEnabled)) {
                   memMap.remove("suggested_solution_ids");
                   return false;
               }
               else {
                   // Hidden once more solutions than retry_count were suggested, e.g. retry_count
                   // 2 with 3 stored IDs clears them and returns false.
                   if (alreadySuggestedSolutions.length() > otherProps.getInt("retry_count")) {
                       memMap.remove("suggested_solution_ids");
                       return false;
                   }
               }
           }

        }

        // Repeats the retry check against the current user's memory, even when "userID" was given
        // above.
        if(otherProps.has("retry_count"))
        {
            Map memMap = getBot().getMemory().load(ServiceDeskUtil.getInstance().getUserId().toString());
            if(memMap.containsKey("suggested_solution_ids")) {
                JSONArray alreadySuggestedSolutions=new JSONArray(memMap.get("suggested_solution_ids").toString());
                String isOnnxEnabled = AIUtil.getAIProperty("is_onnx_jar_enabled");
                if ("false".equalsIgnoreCase(isOnnxEnabled)) {
                    memMap.remove("suggested_solution_ids");
                    return false;
                }
                else {
                    if (alreadySuggestedSolutions.length() > otherProps.getInt("retry_count")) {
                        memMap.remove("suggested_solution_ids");
                        return false;
                    }
                }
            }

        }
        return true;

    }
    /**
     * Returns the user's first active Zia chat. If there is none, it starts a new one with the
     * localized start title and the "param_prompt" status. "first_conversation" is set only for a
     * newly started chat.
     */
    public static JSONObject getChatId(Long currentUser) throws Exception {
        JSONObject chatObj = new JSONObject();
        JSONArray chatarr = ChatUtil.getInstance().getUserActiveZiaChats(currentUser);
        if (chatarr.isEmpty()) {
            JSONObject userObj = new JSONObject().put("id", currentUser);
            Long time = System.currentTimeMillis();
            JSONObject inputData = new JSONObject().put("sender", "zia").put("mode", "chat").put("content_type", "text").put("user", userObj).put("time", time.toString()).put("status", "param_prompt").put("message", new SDResourceBundle(currentUser).getString("zia.bot.start.title")).put("from", "zia_bot");
            JSONObject chat_json = ChatUtil.getInstance().startNewChat(inputData, null, currentUser, null, null, null);
            Long chat_id = chat_json.getLong("id");
            Criteria crit = new Criteria(new Column("Chat", "ID"), chat_id, 0);
            long chat_info_id = (Long)  DBUtilities.getInstance().getResultObject("Chat_Info", crit, "CHAT_INFOID");
            chatObj.put("chat_id", chat_id).put("chat_infoid", chat_info_id).put("first_conversation", true);

        } else {

            JSONObject chatDetails = (JSONObject) chatarr.get(0);
            Long chat_id = chatDetails.getLong("chat_id");
            chatObj.put("chat_id", chat_id).put("chat_infoid", chatDetails.getLong("chat_infoid"));
        }
        return chatObj;
    }

}
