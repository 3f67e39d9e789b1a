package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MLAModuleListener {

    public static final Logger LOGGER = Logger.getLogger(MLAModuleListener.class.getName());
    /**
     * Stays null if getInstance fails in the static block. Every method that uses this field then
     * throws a NullPointerException.
     */
    public static MultiLevelApprovalUtil mlaUtil = null;

    static {
        try {
            mlaUtil = MultiLevelApprovalUtil.getInstance();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error trace:",e);
        }
    }

    /**
     * This method is invoked before modifying DB for the entity operation.
     * @param event    EntityEvent for the entity
     * @throws Exception
     */
    public void beforeDBEvent(EntityEvent event) throws Exception {

    }

    /**
     * This method is invoked after modifying DB for the entity operation.
     * @param event    EntityEvent for the entity
     * @throws Exception
     */
    public void afterDBEvent(EntityEvent event) throws Exception {

    }

    public void bulkCompletionEvent(EntityEvent event) throws Exception {

    }

    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    /**
     * Returns whether the next approval level should be triggered automatically.
     * Workflow approvals do not auto trigger; on error the next level is triggered.
     */
    public boolean isAutoTriggerNeededForNextApprovalLevel() {
        try {
            Long entityID = MultiLevelApprovalUtil.getInstance().getModuleId();
            String entity = MultiLevelApprovalUtil.getInstance().getModule();
            // Reads the module from the singleton, but calls the check through the static mlaUtil
            // field.
            return !mlaUtil.isWorkFlowApproval(entity, entityID);
        } catch (Exception e) {
            // Any failure is logged and falls through to true, so the next level is then triggered
            // automatically.
            LOGGER.log(Level.SEVERE,null,e);
        }
        return true;
    }

    /**
     * This method to get the notification type for each module
     *
     * @param moduleName name of the module
     * @return name of notification
     */
    public String getNotificationType (String moduleName) throws Exception {
        // For example, "Request" gives "Notify_Request".
        return "Notify_"+moduleName;
    }

    /**
     * Returns the user id used to resolve organizational roles.
     * Override this for customised user id
     * @param moduleId
     * @throws Exception
     */
    public Long getUserIdForOrgRoles(com.calvodex.sdpod.v3api.APIRequest apiRequest, String module, Long moduleId,JSONObject level) throws Exception {
        // By default roles resolve against the user who made the API request.
        return apiRequest.userId ;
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

    /**
     * This method is invoked before the approval records of a level are modified in DB. This can be used to trigger any integration event.
     *
     * @param module name of the module
     * @param moduleId id of the module record
     */
    public void preDB(com.calvodex.sdpod.v3api.APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation) {
    }

    /**
     * This method is invoked after approving or disapproving a approval level.
     * @param operation    Indicates whether level item is approved or disapproved
     * @param comments    comments specified for the level item
     * @param moduleId    id of the module record whose approval level action is taken
     */
    public void postApprovalLevelAction(com.calvodex.sdpod.v3api.APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId){

    }


    /**
     * This method is invoked before approving or disapproving a approval level.
     * @param operation    Indicates whether level item is approved or disapproved
     * @param comments    comments specified for the level item
     * @param moduleId    id of the module record whose approval level action is taken
     */
    public void preApprovalLevelAction(com.calvodex.sdpod.v3api.APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId){

    }

    /**
     * This method is invoked after an action is taken on a approval item.
     * @param comments    comments specified for the approval item
     * @param approvalId    id of the approval item whose action is taken
     */
    public void postApprovalAction(com.calvodex.sdpod.v3api.APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId,String module, JSONObject approvalLevel, Long statusId)  {
    }

    /**
     * This method is invoked before an action is taken on a approval item.
     * @param comments    comments specified for the approval item
     * @param approvalId    id of the approval item whose action is taken
     */
    public void preApprovalAction(com.calvodex.sdpod.v3api.APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId,String module,JSONObject approvalLevel, Long statusId)  {
    }

    /**
     * This method is invoked after the action of reset approval levels
     * @param moduleId    id on which the action of reset approval level is executed
     */
    public void postResetLevels(com.calvodex.sdpod.v3api.APIRequest apiRequest, String module, Long moduleId) {

    }

    /**
     * This method is invoked before the action of reset approval levels
     * @param moduleId    id on which the action of reset approval level is executed
     */
    public void preResetLevels(com.calvodex.sdpod.v3api.APIRequest apiRequest, String module, Long moduleId) {

    }

    /**
     * Builds the stage wise approval summary for the given entity.
     * Returns null when the module has no stage column.
     */
    public APIResult getApprovalSummary(Long entityId, String module, APIRequest apiRequest) throws Exception {
        // Throws if no handler is registered for the module, because the handler is used without a
        // null check. A handler without a stage column gets null instead of a summary.
        MLAModuleHandler mlaModuleHandler = mlaUtil.getMlaModuleHandler(module);
        String stageColumn = mlaModuleHandler.getStageColumn();
        if(stageColumn != null){
            String URL_SEPERATOR = "/";
            // The stage entity is named after the module; getStageJsonForEntity reads its list
            // from the key with an added "s".
            String stageEntityName = module + "_stage";
            String statusComment = "status_comment";
            JSONArray stageJSON = getStageJsonForEntity(stageEntityName, apiRequest, entityId);
            // Ids are kept in a set, so a repeated stage id in the stage list produces one entry
            // only.
            HashSet<Long> stageIds = new HashSet<Long>(stageJSON.length());
            for(int i=0; i< stageJSON.length(); i++){
                stageIds.add(stageJSON.getJSONObject(i).getLong("id"));
            }
            boolean has_more_rows = true;
            int start_index = 1;
            int row_count = 100;
            Long currentStageId = null;
            Long currentStageIndex = null;
            JSONArray resultArray = new JSONArray();
            // walk the status comments from the latest one to find the last visit of each stage
            while(has_more_rows){
                JSONObject listInfo = new JSONObject();
                listInfo.put("sort_field", "id");
                listInfo.put("sort_order", "desc");
                listInfo.put("start_index", start_index);
                listInfo.put("row_count", row_count);
                // Builds the status comments path, for example the module path +
                // "/42/status_comments" for entity 42.
                String statusCommentsURL = Entity.getByName(module).getPath() + URL_SEPERATOR + entityId + URL_SEPERATOR + statusComment + "s";
                JSONObject statusCommentsResult = SDPAPIUtil.invokeListAPICall(module + "_" + statusComment, listInfo, statusCommentsURL, apiRequest.userId, true, false).er.getResultJSON(EntityOperation.GET);
                JSONArray statusCommentsArray = statusCommentsResult.optJSONArray(statusComment + "s");
                has_more_rows = statusCommentsResult.optJSONObject("list_info").optBoolean("has_more_rows");
                if(currentStageId == null){
                    // The first page is sorted newest first, so its first comment fixes the
                    // current stage. This assumes the entity has at least one status comment; an
                    // empty first page makes getJSONObject(0) throw.
                    JSONObject stage = statusCommentsArray.getJSONObject(0).getJSONObject("stage");
                    currentStageId = stage.getLong("id");
                    currentStageIndex = stage.getLong("stage_index");
                }
                for(int i=0; i< statusCommentsArray.length(); i++){
                    JSONObject statusCommentsJSONObject = statusCommentsArray.getJSONObject(i);
                    JSONObject statusJSONObject = statusCommentsJSONObject.getJSONObject("status");
                    Long statusId = statusJSONObject.getLong("id");
                    JSONObject stage = statusCommentsJSONObject.getJSONObject("stage");
                    Long stageId = stage.getLong("id");
                    Long stageIndex = stage.getLong("stage_index");
                    // A stage is taken only the first time it is met, which is its latest visit
                    // because comments run newest first. It must also have a stage_index no
                    // greater than the current stage's, so a later stage seen in older comments is
                    // skipped here.
                    if(stageIds.contains(stageId) && currentStageIndex >= stageIndex){
                        stageIds.remove(stageId);
                        String approvalLevelURL = Entity.getByName(module).getPath() + URL_SEPERATOR + entityId + "/approval_levels";
                        // Only levels that are not deleted and belong to this stage, ordered by id
                        // ascending.
                        JSONObject searchCriteria = mlaUtil.getSearchCriteria("deleted", false, "=");
                        JSONArray children_criteria = new JSONArray();
                        children_criteria.put(mlaUtil.getChildCriteria("stage.id", stageId, "=", "AND"));
                        searchCriteria.put("children", children_criteria);
                        JSONObject levelListInfo = new JSONObject();
                        levelListInfo.put("sort_field", "id");
                        levelListInfo.put("sort_order", "asc");
                        levelListInfo.put("search_criteria", searchCriteria);
                        JSONArray fieldsReq = new JSONArray();
                        fieldsReq.put("level");
                        fieldsReq.put("stage");
                        fieldsReq.put("status");
                        fieldsReq.put("action_taken_by");
                        fieldsReq.put("action_taken_on");
                        levelListInfo.put("fields_required", fieldsReq);
                        JSONArray approvalLevelsArray = SDPAPIUtil.invokeListAPICall(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module), levelListInfo, approvalLevelURL, apiRequest.userId, true, false).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
                        // Runs before the status filter, so every level gets a display name,
                        // including levels that are removed below.
                        approvalLevelsArray = modifyApprovalLevelForSummary(approvalLevelsArray);
                        // This is computed before the filter below, so has_approvals is true for a
                        // stage whose levels exist but none is approved or denied yet.
                        boolean hasApproval = approvalLevelsArray.length() > 0;
                        // keep only the levels which are approved or denied
                        for(int index = approvalLevelsArray.length() - 1; index >= 0; index--){
                            JSONObject approval = approvalLevelsArray.getJSONObject(index);
                            if(!MultiLevelApprovalUtil.denied.equals(approval.getJSONObject("status").getLong("id")) && !MultiLevelApprovalUtil.approved.equals(approval.getJSONObject("status").getLong("id"))){
                                approvalLevelsArray.remove(index);
                            }
                        }
                        String state = "visited";
                        // Order of the checks matters. A completing status wins over a rejecting
                        // one, and both win over being the current stage. With the default empty
                        // status lists, only the current stage is in_progress and every other
                        // visited stage is just visited.
                        if(stageApprovalStatuses().contains(statusId)){
                            state = "completed";
                        }else if(stageRejectedStatuses().contains(statusId)){
                            state = "cancelled";
                        }else if(currentStageId.equals(stageId)){
                            state = "in_progress";
                        }
                        JSONObject resultObject = new JSONObject();
                        resultObject.put("state", state);
                        resultObject.put("commented_by", statusCommentsJSONObject.getJSONObject("commented_by"));
                        resultObject.put("stage", statusCommentsJSONObject.getJSONObject("stage"));
                        resultObject.put("has_approvals", hasApproval);
                        resultObject.put("commented_on", statusCommentsJSONObject.getJSONObject("commented_on"));
                        resultObject.put("comment", statusCommentsJSONObject.optString("comment"));
                        resultObject.put("status", statusCommentsJSONObject.getJSONObject("status"));
                        resultObject.put("approval_levels", approvalLevelsArray);
                        resultArray.put(resultObject);
                        // Ends the scan of this page once every stage has an entry. Paging still
                        // goes on while the server reports has_more_rows.
                        if(stageIds.isEmpty()){
                            break;
                        }
                    }
                }
                // Pages are 1-based, so start_index runs 1, 101, 201 with a row_count of 100.
                start_index += row_count;
            }
            // stages never visited are either skipped or upcoming
            for(int i=0; i< stageJSON.length() && !stageIds.isEmpty(); i++){
                JSONObject stageObject = stageJSON.getJSONObject(i);
                Long stageId = stageObject.getLong("id");
                Long stageIndex = stageObject.getLong("stage_index");
                if(stageIds.contains(stageId)){
                    stageIds.remove(stageId);
                    JSONObject resultObject = new JSONObject();
                    // Compares against the current stage found from the newest comment. For
                    // example, with the current index at 3, an unvisited stage with index 2 is
                    // skipped and one with index 5 is upcoming.
                    String state = stageIndex.longValue() < currentStageIndex.longValue() ? "skipped" : "upcoming";
                    resultObject.put("state", state);
                    resultObject.put("stage", stageObject);
                    // Upcoming and skipped stages have no comment data, so their approval flag
                    // comes from a level count instead of the fetched levels.
                    resultObject.put("has_approvals", mlaUtil.getApprovalLevelCount(entityId, stageId, module, null).intValue() > 0);
                    resultArray.put(resultObject);
                }
            }
            ArrayList<JSONObject> resultList = new ArrayList<JSONObject>(resultArray.length());
            for(int i=0; i< resultArray.length(); i++){
                resultList.add(resultArray.getJSONObject(i));
            }
            // Entries arrive in visit order, so they are reordered by stage_index ascending.
            // List.sort is stable, so equal indexes keep their insertion order.
            resultList.sort((first, second) -> {
                Long id1 = first.getJSONObject("stage").getLong("stage_index");
                Long id2 = second.getJSONObject("stage").getLong("stage_index");
                return id1.compareTo(id2);
            });
            JSONObject[] sortedArray = new JSONObject[resultList.size()];
            for(int i=0; i< resultList.size(); i++){
                sortedArray[i] = resultList.get(i);
            }
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approval_summary");
            APIResult result = new APIResult(er);
            result.er.setData(sortedArray);
            result.er.addMessages(new EntityMessages());
            return result;
        }
        return null;
    }

    /**
     * Adds the display name of the approval rule to each level of the summary.
     */
    public JSONArray modifyApprovalLevelForSummary(JSONArray levelArray) throws Exception {
        // Changes the given array in place and returns the same instance.
        for(int i=0; i< levelArray.length(); i++){
            JSONObject levelJSON = levelArray.getJSONObject(i);
            MultiLevelApprovalUtil.getInstance().addDisplayNameForApprovalRule(levelJSON);
        }
        return levelArray;
    }

    /**
     * This is the abstract method implemented by Module list to get the extra information for the users which will be shown in the mail.
     * @return queryString
     */
    public abstract String getApprovalReplyInfo() throws Exception;

    /**
     * This is the method implemented by Module list to get the status which depicts an stage to be completed.
     * @return array list of status
     */
    protected ArrayList<Long> stageApprovalStatuses() throws Exception{
        return new ArrayList<Long>();
    }

    /**
     * This is the method implemented by Module list to get the status which depicts an stage to be cancelled.
     * @return array list of status
     */
    protected ArrayList<Long> stageRejectedStatuses() throws Exception{
        return new ArrayList<Long>();
    }

    /**
     * Returns the stages of the given stage entity.
     * To be overriden by module.
     * @return stages of the stage entity
     */

    protected JSONArray getStageJsonForEntity(String stageEntityName,APIRequest apiRequest,Long entityId) throws Exception{
        String stageURL = Entity.getByName(stageEntityName).getPath();
        // Returns null when the response has no "<stage entity>s" array. The caller reads its
        // length without a check.
        return SDPAPIUtil.invokeGetAPI(stageEntityName, null, stageURL, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET).optJSONArray(stageEntityName+"s");
    }

    /**
     * This method can be used to implemt the business logic to fetch list of users.
     * @return List
     * Override this to evalute the approvers based on the business logic.
     */
    public List<Long> approverListForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation) throws Exception {
        return null;
    }

    /**
     * This method is invoked to determine whether the current approval level status can be moved to pending/not approved
     */
    public boolean canMarkActionedLevelAsPending(Long moduleId, Long approvalLevelId, String configuredRule,Long currentLevelStatusId) throws Exception {
        // By default only a level whose current status is denied may be moved back to pending.
        return MultiLevelApprovalUtil.denied.equals(currentLevelStatusId);
    }

    /**
     * To notify users when an organizational role has not been resolved for an approval level.
     */
    public void notifyUsersWhenOrgRoleNotResolved(Long moduleId, String levelName, List unresolvedRoles) throws Exception {

    }

    /**
     * Module-specific implementations to ignore mail failure.
     */
    public boolean ignoreNotificationFailure(JSONObject sendNotificationResponse) throws Exception {
        return false;
    }

    /**
     * To ignore approval deleted exception for approval resend operation
     */
    public boolean ignoreApprovalDeletedExceptionForResend(){
        return false;
    }

    /**
     * This method is invoked while fetching the history info for a approval entity, this can be used to add module specific filter conditions to the query
     */
    public SelectQuery modifyApprovalHistoryListQuery(ListInfo input, SelectQuery query, com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception{
        String module = mlaUtil.getModule();
        // The module id comes from the request held in APIContext, not from the apiRequest
        // argument; the level map is built for that id.
        Long moduleId = (Long)APIContext.getAPIRequest().getTransientValue("approval_module_id");
        HashMap<Long, JSONObject>  level_stage_map = getLeveltoStageMap(module, moduleId, apiRequest);
        // The map is put on the request before the query is changed, so it is set even when the
        // entity has no levels.
        apiRequest.setTransientValue("LEVEL_STAGE_MAP", level_stage_map);
        Criteria module_crit = null;
        // With no levels the criterion uses a fixed level id of 0 instead of the key list, and no
        // date sort is added.
        if(level_stage_map.size() > 0){
            module_crit = new Criteria(Column.getColumn("ApprovalHistory","APPROVAL_LEVEL_ID"), level_stage_map.keySet().toArray(), 8);
            SortColumn sortColumn = new SortColumn(Column.getColumn("ApprovalHistory", "ACTION_DATE"), false);
            query.addSortColumn(sortColumn);
        }else {
            module_crit = new Criteria(Column.getColumn("ApprovalHistory","APPROVAL_LEVEL_ID"), 0l, 0);
        }

        Criteria queryCrit = query.getCriteria();
        // Any criteria already on the query are ANDed with the level filter, so the filter narrows
        // the query and never replaces it.
        queryCrit  = queryCrit != null ?  queryCrit.and(module_crit) : module_crit;
        query.setCriteria(queryCrit);
        return query;
    }

    protected HashMap getLeveltoStageMap(String module, Long moduleId, APIRequest apiRequest) throws Exception{
        // Only 100 rows are asked for, so at most that many levels are expected in the map.
        JSONObject listinfo = new JSONObject().put("row_count", 100);
        JSONArray levels = mlaUtil.getApprovalLevels(module, moduleId, null, null, null, listinfo, module+"_approval_level");
        HashMap<Long, JSONObject> level_stage_map = new HashMap();
        for(int i=0; i< levels.length(); i++){
            JSONObject level = levels.optJSONObject(i);
            // Keyed by level id. The value is null for a level without a stage object, which a
            // HashMap accepts.
            level_stage_map.put(level.getLong("id"), level.optJSONObject("stage"));
        }
        return level_stage_map;
    }

    /**
     * Returns the queue id to be used in OR role user resolve API.
     */
    public Long getQueueIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId) throws Exception {
        return null;
    }

    public String getLevelAutoApproveMsg(APIRequest apiRequest) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        return bnd.getString("api.mla.common.level.auto.approve.msg");
    }

    public String getLevelAutoRejectMsg(APIRequest apiRequest) throws Exception{
        return SDPAPIUtil.getI18NString("api.mla.common.level.auto.reject.msg");
    }

    /**
     * This method is invoked after the action of Add Clarification/Clarification Reply
     * @param clarificationId    id on which the action is executed
     */
    public void postApprovalClarificationAction(Long clarificationId, APIRequest apiRequest){

    }

    /**
     * This method is invoked before the action of Add Clarification/Clarification Reply
     * @param clarificationId    id on which the action is executed
     */
    public void preApprovalClarificationAction(Long clarificationId, APIRequest apiRequest){

    }
    
    /**
     * This method is invoked before sending the approval notification, this is used to replace any
     * specific module variables at the time of sending the approval notification.
     * @param notificationJSON
     * @param moduleId
     */
    public JSONObject replaceModuleVariables(JSONObject notificationJSON,Long moduleId){
    	// By default the notification is returned unchanged.
    	return (notificationJSON);
    }

	 /**
     * Returns the notification template for the given notification type.
     * @param notifType
     */
    public String getNotificationTemplate(String notifType) {
		return notifType;
	}    

}
