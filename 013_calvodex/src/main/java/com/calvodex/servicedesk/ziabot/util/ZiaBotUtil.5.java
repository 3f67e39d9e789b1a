package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.sdpai.utils.VectorSolutionSearch;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the option lists and reply payloads used by the Zia bot. Each search method returns an
 * array of {"id","label"} objects and yields an empty array when the list call does not report
 * status 2000.
 */
public class ZiaBotUtil
{
    private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

    /**
     * Lists comments on the task named in the memory map under the request named there. Unlike the
     * notes search, the "like" filter is always sent, even when search_str is empty.
     */
    public static JSONArray searchTaskComment(JSONObject searchObj) throws Exception {
        JSONArray dataArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap =searchObj.getJSONObject("memory_map");
        String botId = searchObj.optString("bot_id",null);
        int row_count = getrowCount(botId);
        String id = (String) memMap.get("requestid_update_taskcomments");
        String task_id = (String) memMap.get("updatecomments_task");
        String urlPath = "/requests/"+id+"/tasks/"+task_id+"/comments";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo = new JSONObject();
        JSONObject searchCriteria=new JSONObject();
        searchCriteria.put("field", "content")
        .put("condition", "like")
        .put("values", new JSONArray().put(searchStr));
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("created_by");
        fieldsReq.put("content");
        listInfo.put("fields_required", fieldsReq);
        listInfo.put("search_criteria", searchCriteria);
        listInfo.put("row_count", row_count);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("comment", new JSONObject().put("list_info", listInfo), navInfo, urlPath, null, searchObj.getLong("user_id"), false, false, null, null, null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        long status_code = statusObj.getLong("status_code");
        if(status_code == 2000){
            // The status is read from apiRequest.result while the rows are read from
            // apiRequest.er.
            JSONArray commentArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("comments");
            if(!commentArray.isEmpty()){
                String addedByLabel = new SDResourceBundle(Long.valueOf(searchObj.getLong("user_id"))).getString("sdp.purchase.history.addedby");
                for(int i = 0; i < commentArray.length(); i++){
                    JSONObject obj =(JSONObject)commentArray.get(i);
                    String comment = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("content"));
                    String created_by = obj.getJSONObject("created_by").getString("name");
                    created_by = " - "+addedByLabel+" "+created_by;
                    // Keeps the label at 2000 characters or fewer. Example: a 1995-character
                    // comment with a 20-character suffix totals 2015, so the suffix gains "..."
                    // (23 characters) and the comment is cut to 1977, giving exactly 2000.
                    if(comment.length() + created_by.length() > 2000){
                        created_by = "..."+ created_by;
                        comment = comment.substring(0,2000-created_by.length());
                    }
                    comment = comment + created_by;
                    dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", comment));
                }
           }
        }
        return dataArray;
    }

    /**
     * Lists notes of the request stored in the memory map under "updatenotes_requestid".
     */
    public static JSONArray searchRequestNotes(JSONObject searchObj) throws Exception {
        JSONArray dataArray = new JSONArray();
        String botId = searchObj.optString("bot_id",null);
        String searchStr = searchObj.optString("search_str");
        JSONObject memMap =searchObj.getJSONObject("memory_map");
        String id = (String) memMap.get("updatenotes_requestid");
        String urlPath = "/requests/"+id+"/notes";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo = new JSONObject();
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("added_by");
        fieldsReq.put("description");
        listInfo.put("fields_required", fieldsReq);
        // With an empty search string no criteria are sent, so notes are listed only up to the row
        // count.
        if(!searchStr.isEmpty()){
            JSONObject searchCriteria=new JSONObject();
            searchCriteria.put("field", "description")
                    .put("condition", "like")
                    .put("value", searchStr);
            listInfo.put("search_criteria", searchCriteria);
        }
        listInfo.put("row_count",  getrowCount(botId));
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_note", new JSONObject().put("list_info", listInfo), navInfo, null, null, searchObj.getLong("user_id"), false, false, null, null, null, false);
        Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
        // response_status may come back as an array or as a single object. Both forms are read for
        // the first status_code.
        long status_code;
        if(statusObj instanceof JSONArray) {
            status_code = ((JSONArray)statusObj).getJSONObject(0).getLong("status_code");
        } else{
            status_code = ((JSONObject)statusObj).getLong("status_code");
        }
        if(status_code == 2000){
            JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONArray notesArray = resultJSON.optJSONArray("notes");
           if(!notesArray.isEmpty()){
                String addedByLabel = new SDResourceBundle(Long.valueOf(searchObj.getLong("user_id"))).getString("sdp.purchase.history.addedby");
                for(int i = 0; i < notesArray.length(); i++){
                    JSONObject obj =(JSONObject)notesArray.get(i);
                    String noteText = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("description"));
                    String addedBy = obj.getJSONObject("added_by").getString("name");
                    addedBy =" - "+addedByLabel+" "+addedBy;
                    // Same 2000-character cap as task comments. The suffix grows by "..." before
                    // the cut, so the truncated text plus suffix ends at exactly 2000.
                    if(noteText.length() + addedBy.length() > 2000){
                        addedBy = "..."+ addedBy;
                        noteText = noteText.substring(0,2000-addedBy.length());
                    }
                    noteText = noteText + addedBy;
                    dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", noteText));
                }
           }
        }
        return dataArray;
    }

    /**
     * Generic lookup for any request field entity. The result key is taken from the entity's
     * plural name, so the caller's entity string decides which array is read.
     */
    public static JSONArray searchRequestFields(JSONObject searchObj, final String requestFieldEntity) throws Exception {
        JSONArray dataArray;
        String searchStr = searchObj.optString("search_str");
        String botId = searchObj.optString("bot_id",null);
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", getrowCount(botId));
        listInfo.put("get_total_count", true);
        // Sorted ascending by name so labels appear alphabetically. The total count is also
        // requested.
        listInfo.put("sort_order", "asc");
        listInfo.put("sort_field", "name");
        if(!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "name");
            searchCriteria.put("condition", "like");
            searchCriteria.put("value", searchStr);
            listInfo.put("search_criteria", searchCriteria);
        }
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(requestFieldEntity, new JSONObject().put("list_info", listInfo), null, null, null, searchObj.getLong("user_id"), false, false, null, null, null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        dataArray = new JSONArray();
        if(statusObj.getLong("status_code") == 2000){
            JSONArray requestFieldArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
            if(!requestFieldArray.isEmpty()){
                for(int i = 0 ; i < requestFieldArray.length() ; i ++){
                    JSONObject requestFieldObj = requestFieldArray.getJSONObject(i);
                    dataArray.put(new JSONObject().put("id", requestFieldObj.getString("id")).put("label", requestFieldObj.getString("name")));
                }
            }
        }
        return dataArray;
    }

    public static JSONArray searchSite(JSONObject searchObj) throws Exception{
        JSONArray siteArray = new JSONArray();
        String searchStr = searchObj.optString("search_str");
        // A literal "*" is escaped before the search is passed on. At most 10 sites are asked for.
        if (searchStr.contains("*")) {
            searchStr = searchStr.replace("*", "\\*");
        }
        Map<Long, String> sites = ServiceDeskUtil.getInstance().getAllSitesToSelect(searchObj.getLong("user_id"), 10, searchStr, null, true);
        // Site ids are sent as strings to match the "id" format of the other search methods.
        for (Long key : sites.keySet()) {
            siteArray.put(new JSONObject().put("id", String.valueOf(key)).put("label", sites.get(key)));
        }
        return siteArray;
    }

    /**
     * Fetches id and title for the given solution ids. row_count equals the number of ids passed,
     * duplicates included.
     */
    public static JSONArray listSolutions(JSONArray solutionIds, long userId) throws Exception{
        JSONArray search_criteria = new JSONArray();
        JSONObject criteria = new JSONObject();
        criteria.put("field", "id");
        criteria.put("values", solutionIds);
        criteria.put("condition", "in");
        search_criteria.put(criteria);
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", solutionIds.length());
        listInfo.put("get_total_count", true);
        listInfo.put("search_criteria", search_criteria);
        listInfo.put("fields_required", fieldsReq);
        JSONArray solutionArray = new JSONArray();
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", new JSONObject().put("list_info", listInfo), null, null, null, userId, false, false, null, null, null, false);
        Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
        long status_code;
        if(statusObj instanceof org.json.JSONArray) {
            status_code = ((org.json.JSONArray)statusObj).getJSONObject(0).getLong("status_code");
        } else{
            status_code = ((JSONObject)statusObj).getLong("status_code");
        }
        if(status_code == 2000){
            solutionArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
        }
        return solutionArray;
    }

    /**
     * Returns a list message of solutions matched by vector search. It returns null when either
     * the search or the listing fails, and any Throwable from the search is caught.
     */
    public static JSONObject getSolutionResponseFromVectorSearch(JSONObject inputObj) {
        String query = inputObj.getString("search_str");
        List<JSONObject> searchResults = null;
        try {
            // The threshold and count are passed to search_chunks as they stand.
            searchResults = VectorSolutionSearch.getInstance().search_chunks(query, 0.6, 30);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "ZIA_Vector_Solution_Search:: Error while trying to search solution suggestion for Zia bot", t);
            return null;
        }
        JSONArray solutionIds = new JSONArray();
        JSONArray solutionArray;
        for (JSONObject result : searchResults) {
            String chunkId = result.getString("id");
            // Chunk ids carry the solution id before "_chunk_". For example "123_chunk_4" maps to
            // "123", so several chunks of one solution add the same id more than once.
            solutionIds.put(chunkId.split("_chunk_")[0]);
            // The score is removed from each chunk before the chunks are returned under
            // "solution_chunks".
            result.remove("score");
        }
        try {
            solutionArray = listSolutions(solutionIds, inputObj.getLong("user_id"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ZIA_Vector_Solution_Search:: Error while trying to list solutions for Zia bot", e);
            return null;
        }
        // This list_info is not sent to the API. It is only echoed back to the client inside the
        // response, starting at index 1.
        JSONArray search_criteria = new JSONArray();
        JSONObject criteria = new JSONObject();
        criteria.put("field", "id");
        criteria.put("values", solutionIds);
        criteria.put("condition", "in");
        search_criteria.put(criteria);
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", solutionIds.length());
        listInfo.put("get_total_count", true);
        listInfo.put("start_index", 1);
        listInfo.put("search_criteria", search_criteria);
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("title");

        // fieldsReq here serves as the display columns, not as a request filter. The empty message
        // comes from the caller's bundle in "bnd".
        JSONObject responseObject = new JSONObject().put("response_format", "json").put("module", "solution").put("show_entityid", false).put("data", solutionArray).put("solution_chunks", searchResults).put("display_columns", fieldsReq).put("list_info", listInfo).put("empty_message", ((SDResourceBundle)inputObj.get("bnd")).getString("sdp.solutions.home.popularsolutions.nosolutions"));
        setListViewPropertiesForModule("solution", (SDResourceBundle)inputObj.get("bnd"), responseObject);
        JSONObject messageObject = new JSONObject().put("message_details", responseObject).put("message_type", "list");
        return new JSONObject().put("list", new org.json.JSONArray().put(messageObject)).put("type", "list");
    }

    /**
     * Turns an ADD result into a bot message. Status 2000 uses the caller's success text, 4000
     * uses the first server message, and any other code yields message_details with no text.
     */
    public static JSONObject getOutputResponse(APIRequest apiRequest, JSONObject messObj) throws Exception{
        JSONObject outputObj = new JSONObject();
        JSONObject responseObj = new JSONObject();
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
        long status_code = statusObj.getLong("status_code");
        if(status_code == 2000){
            responseObj.put("text", messObj.getString("success_message"));
            if(messObj.has("link_required")){
                // The added entity is read from the result under the key given in messObj
                // "entity".
                long entityId = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject(messObj.getString("entity")).getLong("id");
                responseObj.put("link_required", messObj.getBoolean("link_required"));
                responseObj.put("link_details", new JSONObject().put("id", entityId).put("module", messObj.getString("entity")));
                if(messObj.has("link")) {
                    // The entity id is appended directly to the link prefix, so the prefix must
                    // already end where the id belongs.
                    String href = messObj.getString("link") + entityId;
                    responseObj.put("link", href);
                }
            }
            responseObj.put("action_status", messObj.getString("action_status"));
        } else if(status_code == 4000){
            JSONObject failureMsg = (JSONObject) statusObj.getJSONArray("messages").get(0);
            responseObj.put("text", failureMsg.getString("message"));
        }
        JSONObject messageObject = new JSONObject();
        messageObject.put("message_details", responseObj).put("message_type", messObj.getString("message_type"));
        outputObj.put("list", new JSONArray().put(messageObject));
        // forward_key becomes "key", which decides the next bot step. Without it the output has no
        // key.
        if(messObj.has("forward_key")){
            outputObj.put("key", messObj.getString("forward_key"));
        }
        return outputObj;
    }

    /**
     * Always answers with key "success", whatever the action_status.
     */
    public static JSONObject getOutputResponse(String msg, String msgType, String action_status){
        JSONObject msgObject = new JSONObject().put("message_details", new JSONObject().put("text", msg).put("action_status", action_status)).put("message_type", msgType);
        return new JSONObject().put("key","success").put("list", new JSONArray().put(msgObject));
    }

    /**
     * A non-numeric id, including an empty one, is invalid. A numeric id is checked against
     * existing WorkOrder rows only when the entity is "request"; other entities pass on the digit
     * check alone.
     */
    public static boolean isValidInput(JSONObject inputObj) throws Exception {
        String entityId = inputObj.getString("entityid");
        boolean isValid = true;
        if(StringUtils.isNumeric(entityId)) {
            if (inputObj.getString("entity").equals("request")) {
                // A digit string beyond the long range makes Long.valueOf throw
                // NumberFormatException.
                Long reqId = Long.valueOf(entityId);
                isValid = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", reqId) != null;
            }
        } else{
            logger.log(Level.WARNING, "The given entity id is non-numeric");
            isValid = false;
        }
        return isValid;
    }

    public static JSONObject getInvalidResponse(JSONObject inputObj) throws Exception{
        SDResourceBundle bnd = (SDResourceBundle) inputObj.get("bnd");
        JSONObject responseObject = new JSONObject();
        JSONObject messageObject = new JSONObject();

        // On a retry only the key is returned with no list, so the user is not prompted a second
        // time.
        if(inputObj.optBoolean("is_retried")){
            return new JSONObject().put("key", "invalid-input");
        }
        String message;
        // The "feedback" entity is matched case-insensitively. Every other entity gets the
        // request-id prompt.
        if(inputObj.getString("entity").equalsIgnoreCase("feedback")) {
            message = bnd.getString("zia.bot.feedback.retry");
        } else {
            message = bnd.getString("zia.bot.request.id.retry");
        }
        responseObject.put("text", message).put("action_status", "param_prompt");
        messageObject.put("message_details", responseObject).put("message_type", "invalid-input");
        return new JSONObject().put("key", "invalid-input").put("list", new JSONArray().put(messageObject));
    }

    public static JSONObject getEmptyResponse(JSONObject inputObj) throws Exception{
        JSONObject messageObject = new JSONObject();
        SDResourceBundle bnd = (SDResourceBundle) inputObj.get("bnd");
        String message = "";

        String action = inputObj.getString("action");
        JSONObject resultObj = new JSONObject();
        if(inputObj.has("forward")){
            resultObj.put("forward", inputObj.getString("forward"));
        }
        // Some actions are matched ignoring case and others exactly. An action not listed here
        // leaves the text empty.
        if (action.equalsIgnoreCase("addcomments_task") || action.equalsIgnoreCase("updatecomments_task") || action.equals("pickuptask_taskid") || action.equals("assigntask_listtask")) {
            message = bnd.getString("zia.bot.tasks.empty");
        } else if (action.equalsIgnoreCase("updatecomments_comment")) {
            message = bnd.getString("zia.bot.comments.empty");
        } else if (action.equalsIgnoreCase("request_pendingapproval")) {
            message = bnd.getString("zia.bot.approval.empty", new String[]{bnd.getString("common.requests")});
        } else if (action.equalsIgnoreCase("change_pendingapproval")) {
            message = bnd.getString("zia.bot.approval.empty", new String[]{bnd.getString("common.changes")});
        } else if (action.equals("updatenotes_noteslist")) {
            message = bnd.getString("zia.bot.notes.empty");
        }
        messageObject.put("message_details", new JSONObject().put("text", message));
        // Here action_status sits on the message object, not inside message_details as in the
        // other builders.
        messageObject.put("action_status", "action_completion");
        messageObject.put("message_type", "no-data");
        return resultObj.put("type", "list").put("list", new JSONArray().put(messageObject));
    }

    /**
     * Stores the reply under the current user's id. A null memory map stores nothing, and errors
     * are logged without being thrown.
     */
    public static void loadLastReplyIntoBotMemory(final String lastReplyMsg, final String replyMsgKey)
    {
        try {
            String userBotId = ServiceDeskUtil.getInstance().getUserId().toString();
            Map<String, String> botMemoryMap = getBot().getMemory().load(userBotId);
            if (botMemoryMap != null) {
                botMemoryMap.put(replyMsgKey, lastReplyMsg);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in loading last reply into bot memory", e);
        }
    }

    /**
     * Delegates with false as the third argument.
     */
    public static JSONObject getLastReplyFromBotMemory(final Long userID, final String replyMsgKey) throws Exception {
        return getLastReplyFromBotMemory(userID, replyMsgKey, false);
    }
}
