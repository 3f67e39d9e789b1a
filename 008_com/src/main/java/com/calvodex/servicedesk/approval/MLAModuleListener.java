/*
 * Base class for per-module approval listeners: most members are hooks with empty or fixed
 * defaults, and subclasses override only the ones they need. getApprovalSummary builds a per-stage
 * summary for one record by combining its stage list, its status comments (read page by page,
 * newest first) and the approved or denied approval levels of each stage.
 * modifyApprovalHistoryListQuery narrows an ApprovalHistory select query to the record's approval
 * levels and leaves the level-to-stage map on the request. Subclasses must supply
 * getApprovalReplyInfo and can override the two status lists that decide which stages count as
 * completed or cancelled.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.List;
import java.util.Map;

public abstract class MLAModuleListener {

    /**
     * The before/after DB-event and pre/post action hooks below do nothing by default, so a
     * subclass that overrides none of them adds no behaviour.
     */
    public void beforeDBEvent(EntityEvent entityEvent) throws Exception {
        return;
    }

    public void afterDBEvent(EntityEvent entityEvent) throws Exception {
        return;
    }

    /**
     * Defaults: no notification on a delete failure, while isAutoTriggerNeededForNextApprovalLevel
     * answers true.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    public boolean isAutoTriggerNeededForNextApprovalLevel() {
        return true;
    }

    /**
     * Module "request", for example, gives "Notify_request".
     */
    public String getNotificationType(String module) {
        return "Notify_" + module;
    }

    public void postDB(APIRequest apiRequest, Long approval_ids[], Long moduleId, Long stageId, Long level_id, String module, String operation) {
        return;
    }

    public void preDB(APIRequest apiRequest, Long approval_ids[], Long moduleId, Long stageId, Long level_id, String module, String operation) {
        return;
    }

    public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) {
        return;
    }

    public void preApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) {
        return;
    }

    public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) {
        return;
    }

    public void preApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) {
        return;
    }

    public void postResetLevels(APIRequest apiRequest, String module, Long moduleId) {
        return;
    }

    public void preResetLevels(APIRequest apiRequest, String module, Long moduleId) {
        return;
    }

    public APIResult getApprovalSummary(Long moduleId, String module, APIRequest apiRequest) throws Exception {
        // The module's handler is looked up in MultiLevelApprovalUtil.allInstances under the
        // module key and then under "approval_handler".
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
        String stageColumnName = mlaModuleHandler.getStageColumn();
        // Without a stage column there are no stages to summarise, so the caller receives null
        // rather than an empty result.
        if (stageColumnName == null) {
            return null;
        }
        else {
            final String URL_SEPERATOR = "/";
            final String stageEntityName = module+"_stage";
            final String statusComment = "status_comment";
            // stageIds starts with every stage id; an id is removed once the stage has an entry,
            // so each stage appears exactly once in the result.
            JSONArray stagesJSON = getStageJsonForEntity(stageEntityName, apiRequest, moduleId);
            HashSet<Long> stageIds = new HashSet<>(stagesJSON.length());
            for(int i = 0; i < stagesJSON.length(); i++){
                stageIds.add(Long.parseLong(stagesJSON.getJSONObject(i).getString("id")));
            }
            // Status comments are paged 100 at a time, with start_index moving 1, 101, 201 and so
            // on.
            boolean has_more_rows = true;
            int start_index = 1;
            int row_count = 100;
            Long currentStageId = null;
            JSONArray resultArray = new JSONArray();
            while(has_more_rows) {
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "id");
                listInfo.put("sort_order", "desc");
                listInfo.put("start_index", start_index);
                listInfo.put("row_count", row_count);

                // Module "request" with record 5 gives "/requests/5/status_comments".
                String statusCommentsURL = URL_SEPERATOR + module + "s" + URL_SEPERATOR + moduleId + URL_SEPERATOR + statusComment + "s";
                JSONObject statusCommentsResult = SDPAPIUtil.invokeListAPICall(module + "_"+ statusComment, listInfo, statusCommentsURL, apiRequest.userId, true, false).er.getResultJSON(EntityOperation.GET);
                JSONArray statusCommentsArray = statusCommentsResult.optJSONArray(statusComment + "s");
                has_more_rows = statusCommentsResult.optJSONObject("list_info").optBoolean("has_more_rows");
                // Comments are sorted by id descending, so the first comment of the first page
                // belongs to the newest stage, which becomes the current stage; this assumes the
                // record has at least one status comment.
                if (currentStageId == null) {
                    currentStageId = statusCommentsArray.getJSONObject(0).getJSONObject("stage").getLong("id");
                }
                for(int i = 0; i < statusCommentsArray.length(); i++){
                    JSONObject statusCommentsJSONObject = statusCommentsArray.getJSONObject(i);
                    JSONObject statusJSONObject = statusCommentsJSONObject.getJSONObject("status");
                    statusJSONObject.getBoolean("prominent");
                    Long statusId = statusJSONObject.getLong("id");
                    Long stageId = statusCommentsJSONObject.getJSONObject("stage").getLong("id");

                    // Only the newest comment per stage is used, and comments for stages after the
                    // current one are ignored.
                    if(!stageIds.contains(stageId) || currentStageId < stageId) {
                        continue;
                    }

                    stageIds.remove(stageId);

                    String approvalLevelURL = URL_SEPERATOR + module + "s" + URL_SEPERATOR + moduleId + URL_SEPERATOR + "approval_levels";
                    JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("deleted", false, "=");
                    JSONArray children_criteria = new JSONArray();
                    children_criteria.put(MultiLevelApprovalUtil.getInstance().getChildCriteria("stage.id",stageId,"=","AND"));
                    // The levels fetched for the summary are limited to this stage and to the
                    // approved or denied status ids held by MultiLevelApprovalUtil.
                    children_criteria.put(MultiLevelApprovalUtil.getInstance().getChildCriteria("status.id",new Long[]{MultiLevelApprovalUtil.approved,MultiLevelApprovalUtil.denied},"=","AND"));
                    searchCriteria.put("children",children_criteria);
                    JSONObject levelListInfo = new JSONObject();
                    levelListInfo.put("sort_field", "id");
                    levelListInfo.put("sort_order", "asc");
                    levelListInfo.put("search_criteria", searchCriteria);
                    JSONArray approvalLevelsArray = SDPAPIUtil.invokeListAPICall(module + "_approval_level", levelListInfo, approvalLevelURL, apiRequest.userId, true, false).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
                    // Precedence is completed, then cancelled, then in_progress, and otherwise
                    // visited; with the default empty status lists, no stage is ever completed or
                    // cancelled.
                    String state = "visited";

                    if(stageApprovalStatuses().contains(statusId)) {
                        state = "completed";
                    }
                    else if(stageRejectedStatuses().contains(statusId)) {
                        state = "cancelled";
                    }
                    else if(currentStageId.equals(stageId)) {
                        state = "in_progress";
                    }
                    JSONObject resultObject = new JSONObject();
                    resultObject.put("state", state);
                    resultObject.put("commented_by",statusCommentsJSONObject.getJSONObject("commented_by"));
                    resultObject.put("stage",statusCommentsJSONObject.getJSONObject("stage"));
                    resultObject.put("commented_on",statusCommentsJSONObject.getJSONObject("commented_on"));
                    resultObject.put("comment",statusCommentsJSONObject.optString("comment"));
                    resultObject.put("status",statusCommentsJSONObject.getJSONObject("status"));
                    resultObject.put("approval_levels",approvalLevelsArray);

                    resultArray.put(resultObject);

                    // Once every stage has an entry, scanning of this page stops; start_index
                    // still advances and another page is fetched only while has_more_rows is true.
                    if(stageIds.isEmpty()) {
                        break;
                    }
                }
                start_index += row_count;
            }


            // Stages with no status comment still get an entry. Example: with stages 1 to 4 and
            // current stage 3, an uncommented stage 1 becomes skipped and stage 4 becomes
            // upcoming.
            for(int i = 0; i < stagesJSON.length(); i++){
                if(stageIds.isEmpty()){
                    break;
                }
                JSONObject stageObject = stagesJSON.getJSONObject(i);
                Long stageId = stageObject.getLong("id");
                if(stageIds.contains(stageId)) {
                    stageIds.remove(stageId);
                    JSONObject resultObject = new JSONObject();
                    String state = stageId < currentStageId ? "skipped" : "upcoming";
                    resultObject.put("state", state);
                    resultObject.put("stage", stageObject);
                    resultArray.put(resultObject);
                }
            }

            ArrayList<JSONObject> resultList = new ArrayList<>(resultArray.length());
            for(int i = 0; i < resultArray.length(); i++){
                resultList.add(resultArray.getJSONObject(i));
            }

            // Entries are gathered in comment order and then stage order, so they are re-sorted by
            // stage id ascending before being returned.
            resultList.sort((a,b)-> {
                Long id1 = a.getJSONObject("stage").getLong("id");
                Long id2 = b.getJSONObject("stage").getLong("id");
                return id1.compareTo(id2);
            });
            JSONObject[] sortedArray = new JSONObject[resultList.size()];
            for(int i = 0; i < resultList.size(); i++){
                sortedArray[i] = resultList.get(i);
            }
            // The sorted entries are wrapped in an "approval_summary" response with an empty
            // message set.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approval_summary");
            APIResult result = new APIResult(er);
            result.er.setData(sortedArray);
            result.er.addMessages(new EntityMessages());
            return result;
        }
    }

    /**
     * Each concrete listener has to provide this.
     */
    public abstract String getApprovalReplyInfo() throws Exception;

    /**
     * Status ids in this list make a stage "completed" in the summary, and ids in
     * stageRejectedStatuses make it "cancelled"; both are empty unless a subclass overrides them.
     */
    protected ArrayList<Long> stageApprovalStatuses() throws Exception {
        return new ArrayList<>();
    }

    protected ArrayList<Long> stageRejectedStatuses() throws Exception {
        return new ArrayList<>();
    }

    protected JSONArray getStageJsonForEntity(String entityName, APIRequest apiRequest, Long moduleId) throws Exception {
        // Entity "request_stage", for example, calls "request_stages/" and reads the
        // "request_stages" array from the result.
        String stageURL = entityName+"s/";
        return SDPAPIUtil.invokeGetAPI(entityName, null, stageURL, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET).optJSONArray(entityName+"s");
    }

    public SelectQuery modifyApprovalHistoryListQuery(ListInfo listInfo, SelectQuery selectQuery, APIRequest request) throws Exception {
        String module = MultiLevelApprovalUtil.getInstance().getModule();
        // The record id comes from the "approval_module_id" transient value of the request held by
        // APIContext, not from the request parameter.
        Long moduleId = (Long) APIContext.getAPIRequest().getTransientValue("approval_module_id");
        HashMap<Long,JSONObject> level_stage_map =getLeveltoStageMap(module,moduleId,request);
        // The level-to-stage map is kept on the request as "LEVEL_STAGE_MAP" so that later
        // handling of this request can reuse it.
        request.setTransientValue("LEVEL_STAGE_MAP", level_stage_map);
        Criteria module_crit = null;
        // When levels exist, rows are restricted to those level ids and sorted by ACTION_DATE;
        // otherwise the criteria compares the level id against 0L.
        if(level_stage_map.size()>0){
            module_crit = new Criteria(Column.getColumn("ApprovalHistory", "APPROVAL_LEVEL_ID"), level_stage_map.keySet().toArray(), 8);
            SortColumn sortColumn = new SortColumn(Column.getColumn("ApprovalHistory","ACTION_DATE"), false);
            selectQuery.addSortColumn(sortColumn);
        }
        else{
            module_crit = new Criteria(Column.getColumn("ApprovalHistory", "APPROVAL_LEVEL_ID"), 0L, 0);
        }
        Criteria queryCrit = selectQuery.getCriteria();
        // The new condition is ANDed onto any existing criteria, or used alone when there is none.
        queryCrit = (queryCrit!=null)?queryCrit.and(module_crit):module_crit;
        selectQuery.setCriteria(queryCrit);
        return selectQuery;
    }

    protected HashMap getLeveltoStageMap(String module, Long moduleId, APIRequest apiRequest) throws Exception{
        // Levels are requested with a row_count of 100.
        JSONObject listinfo = new JSONObject().put("row_count",100);
        JSONArray levels = MultiLevelApprovalUtil.getInstance().getApprovalLevels(module,moduleId,null,null,null,null,listinfo);
        HashMap<Long,JSONObject> level_stage_map = new HashMap<>();
        int len = levels.length();
        for(int i=0;i<len;i++){
            JSONObject level = levels.optJSONObject(i);
            // Maps each level id to its "stage" object, which is null when the level has none; a
            // repeated id keeps the last level's stage.
            level_stage_map.put(level.getLong("id"),level.optJSONObject("stage"));
        }
        return level_stage_map;
    }

    /**
     * This method is invoked after the approval records of a level are modified in DB. This can be used to trigger any integration event.
     *
     * @param module name of the module
     * @param moduleId id of the module record
     * @param unresolvedRoles organizational roles which could not be resolved
     */
    public void postDB(com.calvodex.sdpod.v3api.APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation, Map<String,List<String>> unresolvedRoles) {
    }
}
