/*
 * Adapts the generic entity handler to knowledge-base solutions. It covers who may read, change,
 * rate or comment on them, how status changes and reactions become database changes, how history
 * entries are labelled, and how list filters and trash work. isAuthorized gates each request
 * first. handleOperation then either answers a convenience operation itself or sends it through
 * edit, which reaches updateDOForEdit to change the solution, its like rows and its statistics
 * row. History hooks later rename and localize what was recorded, and the criteria hooks reshape
 * filters whose values live in side tables such as statistics, owners or user-group mappings.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.customfilter.module.SolutionFilterImpl;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each hook here runs the parent behaviour and adds solution-specific rules before or after it.
 * The only per-instance state it touches is the inherited historyColumns map and the entity it was
 * built for.
 */
public class SolutionHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(SolutionHandler.class.getName());

    /**
     * Loaded once when the class is initialised. getMetaInfoFor uses it as a whitelist that cuts
     * field metadata down for any caller who is not a technician.
     */
    private static final ArrayList<String> REQUESTER_FIELDS_LIST = SolutionUtil.getRequesterFields();

    /**
     * Maps stored approval status names to i18n keys so transformHistoryDiffJson can show
     * localized status values. A status name that is not in this map gives a null key for the
     * lookup.
     */
    private static final Map<String, String> SOLUTION_STATUS_I18N_KEYS = new HashMap<>();
    static {
        SOLUTION_STATUS_I18N_KEYS.put("Approved", "sdp.common.status.approved");
        SOLUTION_STATUS_I18N_KEYS.put("UnApproved", "sdp.solution.status.unapproved");
        SOLUTION_STATUS_I18N_KEYS.put("Rejected", "sdp.purchase.status.rejected");
        SOLUTION_STATUS_I18N_KEYS.put("Expired", "sdp.solution.settings.mark.expired");
        SOLUTION_STATUS_I18N_KEYS.put("Approval Pending", "sdp.solution.status.approvalpending");
    }

    public SolutionHandler(Entity entity) {
        super(entity);
        // Maps the description field to its DESCRIPTION column so history diffing can find it
        // through the inherited map.
        historyColumns.put("description", "DESCRIPTION");
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Non-technicians get the requester criteria added to the query's own criteria. Any
        // failure here is only logged, so the parent's scoping below still runs and the query goes
        // ahead without the requester restriction.
        try {
            if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
                Criteria criteria = query.getCriteria();
                criteria = SolutionUtil.getInstance().getCriteriaForRequester(criteria);
                query.setCriteria(criteria);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while applying scope rules for select query: ", e);
        }
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }

    @Override
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        SelectQuery sql = null;
        // The user-group collection is read by joining SolutionInfo with SolutionUGMapping and
        // keeping only rows for this solution id. Every other collection field uses the parent's
        // query.
        if("user_group_mapping".equals(field.getName())) {
            List<String> tables = Arrays.asList("SolutionInfo", "SolutionUGMapping");
            Criteria condition = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0);
            sql = QueryConstructor.get(tables, condition);
        } else {
            sql = super.getSelectQueryForCollectionField(field, id);
        }
        return sql;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // The parent's role check must pass first. Every solution-specific rule below can only
        // narrow access further, never widen it.
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!isAuthorized) {
            return false;
        }

        // When the request policy skips authorization or basic validation, none of the checks
        // below run and the method falls through to the final true.
        if (!apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation) {
            Long configId = eob != null ? eob.getId() : null;
            // A non-technician is refused any solution whose id is reported as trashed. The check
            // needs a bean id, so list and add requests without an id skip it.
            if (!ServiceDeskUtil.getInstance().isTechnician() && configId != null && isTrashedInstance(configId)) {
                return false;
            }
            String convenienceOperation = apiRequest.convenienceOperationName;
            EntityOperation entityOperation = apiRequest.operation;
            // An upload keeps the current bean as the old bean, so the approval-status checks
            // further down read the solution's existing status.
            Boolean isUpload = convenienceOperation != null && convenienceOperation.equals("upload");

            if(isUpload) {
                info.oldBean = eob;
            }

            // Every GET needs the ViewSolutions role for the calling user, whatever sub-resource
            // is asked for.
            if (EntityOperation.GET == entityOperation && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions", apiRequest.userId)) {
                return false;
            }

            Field referringField = info.referringField;

            // These checks apply only when the request reaches a sub-resource through a field of
            // the solution, such as its comments, mentions or attachments.
            if (referringField != null) {
                String refField = referringField.getName();
                String refEntity = referringField.getRefEntity().getName();
                if ((refEntity.equalsIgnoreCase("comment"))
                        && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE)) {

                    // For a nested path the solution is the grandparent's parent, otherwise it is
                    // the direct parent. Changes to comments are then allowed only if comment
                    // authentication passes for that solution id.
                    Long parentId = apiRequest.navigationInfo.getGrandParentInfo() != null ? apiRequest.navigationInfo.getGrandParentInfo().getParentId() : apiRequest.navigationInfo.getParentId();
                    boolean isPermitted = SolutionUtil.getInstance().authenticateComments(parentId);
                    if (!isPermitted) {
                        return false;
                    }
                }
                // Only technicians may go through the mentions field of a comment. A requester
                // gets false here even when every other check would pass.
                if (!ServiceDeskUtil.getInstance().isTechnician() && "comment".equalsIgnoreCase(refEntity) && "mentions".equalsIgnoreCase(refField)) {
                    return false;
                }

                // Downloading a solution attachment needs the ViewSolutions role, checked for the
                // current user by the one-argument overload.
                if (("attachments".equals(refField)) && "download".equals(convenienceOperation) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions"))) {
                    return false;
                }
            }
            Boolean isComment = "comment".equalsIgnoreCase(apiRequest.entity.getName());
            Long userID = apiRequest.userId;
            if (EntityOperation.GET == entityOperation && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions", apiRequest.userId)) {
                return false;
            }
            Long solID = apiRequest.entityId;
            // The caller must be a technician, or a requester who is allowed into solutions at
            // all. Every other user type is refused here, before any operation-specific rule runs.
            if (!((ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) || SolutionUtil.getInstance().checkRequesterCanAccessSolution())) {
                return false;
            }
            // Boolean.valueOf is true only for the text "true" in any case. A missing or null
            // config value therefore turns ratings off.
            boolean isRatingsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("HelpfulnessRating_isEnabled"));

            // For requesters, only the like, dislike and removelike updates are checked in this
            // branch. Other requester updates do not run the status rules in the technician branch
            // below.
            if (entityOperation == EntityOperation.UPDATE && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                boolean isRatingsRequesterPermission = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("HelpfulnessRating_isRequesterPermission"));
                if(convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation))){
                    // This is the same as refusing whenever ratings are off or requesters have no
                    // rating permission. Both flags must be true for the reaction to go ahead.
                    if (!isRatingsEnabled || (isRatingsEnabled && !isRatingsRequesterPermission)) {
                        return false;
                    }
                    // Refuses a reaction that would repeat the user's current state, or a removal
                    // when the user has no reaction. See checkAuthForLikeDislike.
                    if(!checkAuthForLikeDislike(convenienceOperation,apiRequest)){
                        return false;
                    }
                }
            } else if (entityOperation == EntityOperation.UPDATE) {
                String operationName = info.operationName;
                // The status comes from the old bean. With no old bean both approvalObj and
                // currentStatusID stay null, and the status rules below see null.
                JSONObject approvalObj = info.oldBean != null ? (JSONObject)info.oldBean.get("approval_status") : null;
                Long currentStatusID = approvalObj != null ? approvalObj.getLong("id") : null;
                Long expiredStatusID = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
                // Nothing may be linked through _links while the solution is Expired.
                if (approvalObj != null && "_links".equals(apiRequest.convenienceOperationName) && currentStatusID.equals(expiredStatusID)) {
                    return false;
                } else if(info.isFromLinks() && null == eob && ("active".equals(operationName) || "expire".equals(operationName))) {
                    return false;
                } else if(info.isFromLinks() && "active".equals(operationName) && (!currentStatusID.equals(expiredStatusID))) {
                    return false;
                }

                String approvalStatus = approvalObj != null ? (String) approvalObj.getString("name") : null;
                // A plain edit, with no convenience operation, of an Expired solution is refused.
                // Expired solutions can only be changed through the named operations checked
                // further down.
                if (convenienceOperation == null && ("Expired").equalsIgnoreCase(approvalStatus)) {
                    return false;
                } else if(convenienceOperation != null  && ("approve".equals(convenienceOperation)
                        || "reject".equals(convenienceOperation) || ("_links".equals(convenienceOperation) && ("approve".equals(operationName) || "reject".equals(operationName))))) {
                    // Approving an already Approved solution, or rejecting an already Rejected
                    // one, is refused only for single-item requests. Bulk requests skip this check
                    // so that mixed selections still go through.
                    if(!apiRequest.isBulkOperation()) {
                        if(("Approved").equalsIgnoreCase(approvalStatus) && "approve".equals(convenienceOperation)) {
                            return false;
                        } else if(("Rejected").equalsIgnoreCase(approvalStatus) && "reject".equals(convenienceOperation)) {
                            return false;
                        }
                    }
                    if (("Expired").equalsIgnoreCase(approvalStatus)) {
                        return false;
                    }
                    JSONObject oldBean = info.oldBean;
                    Long createdUser = null;
                    if (oldBean != null) {
                        JSONObject userObj = (JSONObject) oldBean.get("created_by");
                        createdUser = userObj.getLong("id");
                    }
                    // Self-approval is off unless the global SOLUTIONSELFAPPROVE value is "true".
                    // While it is off, the creator may not approve or reject their own solution,
                    // and neither may anyone when the creator is unknown. For example, with the
                    // value "false" and created_by equal to the caller, the result is false.
                    String state = "";
                    state = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
                    if ((state == null || !state.equalsIgnoreCase("true")) && (createdUser == null || userID.equals(createdUser))) {
                        return false;
                    }
                } else if (convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation))) {
                    // Reactions need an Approved solution and ratings turned on, and then the same
                    // repeat-state check that requesters get.
                    if (!("Approved").equalsIgnoreCase(approvalStatus) || !(isRatingsEnabled)) {
                        return false;
                    }

                    if(!checkAuthForLikeDislike(convenienceOperation,apiRequest)){
                        return false;
                    }
                } else if ("enablecomment".equals(convenienceOperation)) {
                    // Owner ids from the database are compared as strings against the caller's id.
                    // Turning comments on or off needs the comments feature enabled and the caller
                    // to be SDAdmin or one of the listed owners.
                    List ownerIds = null;
                    String[] solutionOwnersInDB = SolutionUtil.getInstance().getSolutionOwnersFromDB(solID);
                    if(solutionOwnersInDB != null){
                        ownerIds = Arrays.asList(solutionOwnersInDB.clone());
                    }
                    boolean isCommentsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("SolutionComments_isEnabled"));
                    if (!isCommentsEnabled) {
                        return false;
                    } else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        if (ownerIds == null || !ownerIds.contains(userID.toString())){
                            return false;
                        }
                    }
                }

                // An Expired solution can have neither its ratings reset nor new uploads.
                if ("Expired".equals(approvalStatus) && ("resetratings".equals(apiRequest.convenienceOperationName) || (isUpload))) {
                    return false;
                }

                // Expiring an already Expired solution and reactivating one that is not Expired
                // are both refused, so each operation always changes the state.
                if (("expire".equals(apiRequest.convenienceOperationName) && "Expired".equals(approvalStatus)) || (("active".equals(apiRequest.convenienceOperationName) && !"Expired".equals(approvalStatus)))) {
                    return false;
                }
            }

            InputData inputData = apiRequest.inputData;

            // A non-technician with a known solution id must also pass the forward permission
            // check for that solution.
            if(configId != null && (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()))){
                if(!SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(configId)){
                    return false;
                }
            }

            // The approval-status validation below applies only to the solution entity itself, not
            // to child entities such as comments that pass through this handler.
            boolean isSolnEntity = apiRequest.entity.getName().equals("solution");

            // The status name comes straight from the bean, or is resolved from its id. An
            // approval_status object that has neither a name nor an id is refused with error 4001.
            if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && eob != null && eob.has("approval_status") && !isUpload && isSolnEntity) {
                JSONObject approvalObj = (JSONObject)eob.get("approval_status");
                String approvalStatus = null;
                if (approvalObj.has("name")) {
                    approvalStatus = (String) approvalObj.get("name");
                } else if (approvalObj.has("id")) {
                    Long approvlaId = Long.valueOf((String)approvalObj.get("id"));
                    approvalStatus = SolutionDetailsUtil.getInstance().getSolutionStatusName(approvlaId);
                } else {
                    throw new SDPAPIException(4001);
                }

                // A new solution, which has no configId, may only start as Approved or UnApproved.
                // Any other starting status is refused with error 4001.
                if (!("Approved").equalsIgnoreCase(approvalStatus) && !("UnApproved").equalsIgnoreCase(approvalStatus) && configId == null) {
                    throw new SDPAPIException(4001);
                }

                JSONObject oldBean = info.oldBean;
                Long createdUser = null;
                if (oldBean != null) {
                    JSONObject userObj = (JSONObject) oldBean.get("created_by");
                    createdUser = userObj.getLong("id");
                }

                // The status the client is asking for is read from the raw input under
                // solution.approval_status, by name or by id. It stays null when the input does
                // not set one.
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                JSONObject statusObj = 	(inputJSON != null && inputJSON.optJSONObject("solution") != null && inputJSON.optJSONObject("solution").optJSONObject("approval_status") != null) ? inputJSON.optJSONObject("solution").optJSONObject("approval_status") :  null;
                String status = null;

                if(statusObj != null && statusObj.has("name")) {
                    status = statusObj.optString("name");
                } else if(statusObj != null && statusObj.has("id")) {
                    status = SolutionDetailsUtil.getInstance().getSolutionStatusName(statusObj.optLong("id"));
                }
                // A request changes approval when it has no convenience operation and targets
                // Approved or Rejected, or when it is approve or reject. Such a request is refused
                // if the user lacks SolutionsApprove. It is also refused if self-approval is not
                // granted and the caller created the solution or the creator is unknown. Example:
                // approve by the creator with the role but with self-approve off gives false.
                if ((apiRequest.convenienceOperationName == null && (("Rejected").equalsIgnoreCase(status) || ("Approved").equalsIgnoreCase(status)) || "approve".equals(convenienceOperation) || "reject".equals(convenienceOperation))
                        && (!HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userID) || ((!getSolutionSelfApprove(userID)) && (createdUser == null || (createdUser != null && userID.equals(createdUser)))))) {
                    return false;
                }
            }
            // Only technicians may apply a filter_by in list requests. A requester's list request
            // that carries one is refused outright.
            if (info.isGetList) {
                ListInfo listInfo = inputData.getListInfo();
                if (listInfo != null && listInfo.getFilterBy() != null) {
                    if (!ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getAPIRequest().userId)) {
                        return false;
                    }
                }
            }
            Field field = info.referringField;
            // A requester may reach the notifications sub-resource only when requesters are
            // allowed to forward solutions.
            if (field != null && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && "notifications".equals(info.referringField.getName())) {
                if(!SolutionUtil.getInstance().checkRequesterCanAccessForward()) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Reads the caller's current reaction row for this solution and decides whether the requested
     * change is allowed. With a stored like: "like" gives false, while "dislike" and "removelike"
     * give true. With no row: "like" and "dislike" give true and "removelike" gives false. Any
     * lookup failure is logged and denies the request.
     */
    private boolean checkAuthForLikeDislike(String convenienceOperation,APIRequest apiRequest){
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable((apiRequest.entityId), apiRequest.userId));
            Row row = dataObject.getRow("SolutionLikes");
            if(row != null) {
                boolean isLike = row.getBoolean("LIKE_DISLIKE");
                String isLikeCheck = (isLike) ? "like" : "dislike";
                if (convenienceOperation.equalsIgnoreCase(isLikeCheck)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                if(!("removelike".equals(convenienceOperation))) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurs while fetching row from solutionlikes table", ex);
            return false;
        }
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // Starts from the parent's mapping of input to rows, then fills in solution defaults
        // before the add is saved.
        DataObject entityDao = super.convertToDO(apiRequest);
        Long statusId = (Long) entityDao.getRow("Solution").get("STATUSID");
        // A solution added without a status starts as UnApproved.
        if (statusId == null) {
            statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
            entityDao.getRow("Solution").set("STATUSID", statusId);
        }
        // HAS_USER_GROUP mirrors whether the input produced any user-group mapping rows, so the
        // flag and the mapping table stay in step.
        if (entityDao.containsTable("SolutionUGMapping")) {
            entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.TRUE);
        } else {
            entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.FALSE);
        }
        entityDao = handleNotNullValues(entityDao);
        // During import, the topic's solution count update is merged into the same DataObject, so
        // the count is saved together with the new solution.
        if (apiRequest.requestPolicy.isImport) {
            Long topicId = null;
            if (entityDao != null && entityDao.containsTable("Solution")) {
                topicId = (Long) entityDao.getRow("Solution").get("TOPICID");
            }
            DataObject countObj = SolutionUtil.getInstance().updateTopicCountDoForImport(topicId, true);
            if (countObj != null) {
                entityDao.merge(countObj);
            }
        }
        return entityDao;
    }

    /**
     * Returns true if solution self approval is enabled and the user has the solution approve role.
     */
    public Boolean getSolutionSelfApprove(Long userId) throws Exception {
        // Compared without regard to case, so a missing config value counts as disabled.
        String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");

        if("true".equalsIgnoreCase(paramValue) && HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Comment operations get an "_Comment" suffix and never the import prefix. For example, "add"
     * on a comment becomes "add_Comment", while an imported solution add becomes "import_add".
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        String operationName = operation;
        APIRequest apiRequest = APIContext.getAPIRequest();
        if ("comment".equals(entityName)) {
            operationName = operationName + "_Comment";
            return operationName;
        }
        if (apiRequest.requestPolicy.isImport) {
            operationName = "import_" + operationName;
        }
        return operationName;
    }

    @Override
    protected String transformOperationName(String operationName, DataObject historyDiffDO){
        // Lowercases the name. Any name containing "comment" is rewritten to comment plus the kind
        // of change. For example, "add_Comment" becomes "add_comment" and then "comment_add", and
        // "update_Comment" becomes "comment_edit". A comment name with none of update, edit, add
        // or delete ends up as just "comment".
        operationName = operationName.toLowerCase();
        String newop = operationName;

        if(operationName.contains("comment"))
            newop = "comment";

        if(!newop.equals(operationName)){
            if(operationName.contains("update") || operationName.contains("edit"))
                newop = newop + "_edit";
            else if(operationName.contains("add"))
                newop = newop + "_add";
            else if(operationName.contains("delete"))
                newop = newop + "_delete";
        }
        return newop;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        InputData inputData = apiRequest.inputData;
        String convenienceOperation = apiRequest.convenienceOperationName;
        Long statusId = null;
        JSONObject inputJson = inputData.getInputJSON();
        // Input may arrive wrapped under a "solution" key or flat. The rest of the method reads
        // the unwrapped object for the review and expiry dates.
        if(inputJson.has("solution")){
            inputJson = (JSONObject) inputJson.get("solution");
        }

        // The approve, reject and expire operations only swap STATUSID for the matching status id.
        // The rest of the input is not applied as field changes.
        if (convenienceOperation != null && (convenienceOperation.equals("approve") || convenienceOperation.equals("reject")|| convenienceOperation.equals("expire"))) {
            if (convenienceOperation.equals("approve")) {
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
            } else if("expire".equals(convenienceOperation)) {
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
            } else {
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
            }
            dobj.set("Solution", "STATUSID", statusId);
        } else if (convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation))) {
            Boolean isLike = "like".equals(convenienceOperation) ? true : false;
            dobj = updateLikesDislikes(dobj, apiRequest, isLike);
        } else if (convenienceOperation != null && "removelike".equals(convenienceOperation)) {
            SelectQuery sq = SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable((apiRequest.entityId), apiRequest.userId);
            DataObject solLikesdobj = (DataObject) ResourcesUtil.getInstance().get(sq);
            if(solLikesdobj.containsTable("SolutionLikes")){
                dobj.merge(solLikesdobj);
            }
            Row row = dobj.getRow("SolutionLikes");
            if(row != null) {
                Row solStatRow = dobj.getFirstRow("SolutionStatistics");
                Long count = null;
                Boolean isLiked = (Boolean)row.get("LIKE_DISLIKE");
                dobj.deleteRow(row);
                if(isLiked){
                    count = (Long) solStatRow.get("LIKESCOUNT");
                    count = (count - 1);
                    dobj.set("SolutionStatistics", "LIKESCOUNT", count);
                } else {
                    count = (Long) solStatRow.get("DISLIKESCOUNT");
                    count = (count - 1);
                    dobj.set("SolutionStatistics", "DISLIKESCOUNT", count);
                }
            }
        } else if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("update_comment_count")) {
            Row solRow = dobj.getFirstRow("Solution");
            Row solStatRow = null;
            if(!dobj.containsTable("SolutionStatistics")) {
                solStatRow = new Row("SolutionStatistics");
                solStatRow.set("SOLUTIONID", dobj.getFirstRow("Solution").get("SOLUTIONID"));
                dobj.addRow(solStatRow);
                dobj.set("SolutionStatistics", "LIKESCOUNT", Long.valueOf(0));
                dobj.set("SolutionStatistics", "DISLIKESCOUNT", Long.valueOf(0));
            } else {
                solStatRow = dobj.getFirstRow("SolutionStatistics");
            }
            EntityBeanObject inputJSON = apiRequest.inputData.getBeanObjectInInput();
            statusId = (Long) solRow.get("STATUSID");
            dobj.set("Solution", 6, statusId);
            Long totalCount = ((Long)solStatRow.get("TOTALCOMMENTSCOUNT") != null) ? ((Long)solStatRow.get("TOTALCOMMENTSCOUNT")).longValue() : 0;
            Long publicCount = ((Long)solStatRow.get("PUBLICCOMMENTSCOUNT") != null) ? ((Long)solStatRow.get("PUBLICCOMMENTSCOUNT")).longValue() : 0;
            Long commentId = null;

            if(inputJSON.has("commentId")){
                commentId = (Long)inputJSON.get("commentId");
            }
            // Adding a private comment adds 1 to the total. Deleting one subtracts 1 when no reply
            // count comes back, otherwise the comment and its replies. For example, total 10 with
            // 2 replies gives 7, and the public count drops by the public comments counted for it.
            if(inputJSON.has("private_comment_count_increase")) {
                if((Boolean)inputJSON.get("private_comment_count_increase")) {
                    totalCount++;
                } else {
                    Long replyCount = CommentUtil.getInstance().getReplyCount(commentId, false);
                    if(replyCount == null) {
                        totalCount--;
                    } else {
                        Long publicCommentCount = SolutionUtil.getInstance().getPublicCommentCount(commentId);
                        totalCount = totalCount - (replyCount + 1);
                        publicCount = publicCount - publicCommentCount;
                    }
                }
                dobj.set("SolutionStatistics", "TOTALCOMMENTSCOUNT", totalCount);
                dobj.set("SolutionStatistics", "PUBLICCOMMENTSCOUNT", publicCount);
            } else {
                inputJSON.put("total_comment_count", (Object)solStatRow.get("TOTALCOMMENTSCOUNT"));
            }

            // Adding a public comment raises both counts. Deleting one with replies removes the
            // comment and its replies from the total, and the comment itself plus its public
            // comments from the public count. For example, total 10, public 6, 2 replies and 1
            // public comment give total 7 and public 4.
            if(inputJSON.has("public_comment_count_increase")) {
                if((Boolean)inputJSON.get("public_comment_count_increase")) {
                    publicCount++;
                    totalCount++;
                } else {
                    Long replyCount = CommentUtil.getInstance().getReplyCount(commentId, false);
                    if(replyCount == 0) {
                        publicCount--;
                        totalCount--;
                    } else {
                        Long publicCommentCount = SolutionUtil.getInstance().getPublicCommentCount(commentId);
                        totalCount = totalCount - (replyCount + 1);
                        publicCount = publicCount - (publicCommentCount + 1);
                    }
                }
                dobj.set("SolutionStatistics", "TOTALCOMMENTSCOUNT", totalCount);
                dobj.set("SolutionStatistics", "PUBLICCOMMENTSCOUNT", publicCount);
            } else {
                inputJSON.put("public_comment_count", (Object)solStatRow.get("PUBLICCOMMENTSCOUNT"));
            }
        } else if (convenienceOperation != null && "resetratings".equals(convenienceOperation)) {
            // Zeroes both reaction counters on this solution's statistics row. The SolutionLikes
            // rows themselves are left in place.
            if(dobj.containsTable("SolutionStatistics")) {
                Long solID = (apiRequest.entityId);
                Criteria cri1 = new Criteria(Column.getColumn("SolutionStatistics", "SOLUTIONID"), solID, 0);
                Row row2 = dobj.getRow("SolutionStatistics", cri1);
                row2.set("LIKESCOUNT", 0);
                row2.set("DISLIKESCOUNT", 0);
                dobj.updateRow(row2);
            }
        } else if ("enablecomment".equalsIgnoreCase(convenienceOperation)) {
            super.updateDOForEdit(apiRequest, dobj);
        } else {
            // A generic edit whose input does not include approval_status resets the solution to
            // UnApproved. Editing an Approved solution therefore demotes it unless the status is
            // sent again.
            super.updateDOForEdit(apiRequest, dobj);
            JSONObject solObj = inputData.getBeanObjectInInput();
            if (solObj == null || !solObj.has("approval_status")) {
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
                dobj.set("Solution", "STATUSID", statusId);
            }
        }
        // Last-updated stamping, date normalization and import topic counts apply to content and
        // status edits. They are skipped for the comment toggle, the counter sync and all reaction
        // operations.
        if ((!"enablecomment".equalsIgnoreCase(convenienceOperation) && !"update_comment_count".equalsIgnoreCase(convenienceOperation) && !"resetratings".equals(convenienceOperation) && !"like".equals(convenienceOperation) && !"dislike".equals(convenienceOperation) && !"removelike".equals(convenienceOperation))) {
            dobj.set("SolutionInfo", "LASTUPDATEDTIME", System.currentTimeMillis());
            dobj.set("SolutionInfo", "LASTUPDATEDBY", apiRequest.userId);
            dobj = handleNotNullValues(dobj);
            if (apiRequest.requestPolicy.isImport) {
                Long oldTopicId = null;
                Long newTopicId = null;
                if (dobj != null && dobj.containsTable("Solution")) {
                    newTopicId = (Long) dobj.getRow("Solution").get("TOPICID");
                }
                // Requires the old bean on authInfo during import. When the topic changes, the new
                // topic's count goes up and the old topic's count goes down, and both are merged
                // into this edit.
                JSONObject oldTopicJson = (JSONObject) apiRequest.authInfo.oldBean.get("topic");
                if (oldTopicJson != null && oldTopicJson.has("id")) {
                    oldTopicId = oldTopicJson.getLong("id");
                }
                if (newTopicId != null && oldTopicId != null && !newTopicId.equals(oldTopicId)) {
                    DataObject countObj = SolutionUtil.getInstance().updateTopicCountDoForImport(newTopicId, true);
                    DataObject countObj1 = SolutionUtil.getInstance().updateTopicCountDoForImport(oldTopicId, false);
                    countObj.merge(countObj1);
                    dobj.merge(countObj);
                }
            }
        }
        boolean isReviewNotified = dobj.getRow("SolutionInfo").getBoolean("REVIEW_NOTIFIED");
        boolean isExpiryNotified = dobj.getRow("SolutionInfo").getBoolean("EXPIRY_NOTIFIED");

        // When the input sets a review date and REVIEW_NOTIFIED is already true, the flag is
        // cleared if the new value differs from the old bean's value. The expiry block below does
        // the same for EXPIRY_NOTIFIED.
        if (inputJson.optJSONObject("review_date") != null && isReviewNotified) {
            JSONObject reviewDate = apiRequest.authInfo.oldBean.optJSONObject("review_date");
            if(reviewDate != null) {
                Long oldReviewDate = reviewDate.getLong("value");
                if(oldReviewDate != (inputJson.optJSONObject("review_date").getLong("value"))) {
                    dobj.set("SolutionInfo", "REVIEW_NOTIFIED", false);
                }
            }
        }
        if (inputJson.optJSONObject("expiry_date") != null && isExpiryNotified) {
            JSONObject expiryDate = apiRequest.authInfo.oldBean.optJSONObject("expiry_date");
            if(expiryDate != null) {
                Long oldExpiryDate = expiryDate.getLong("value");
                if(oldExpiryDate != (inputJson.optJSONObject("expiry_date").getLong("value"))) {
                    dobj.set("SolutionInfo", "EXPIRY_NOTIFIED", false);
                }
            }
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        InputData inputdata = apiRequest.inputData;
        String convenienceOperation = apiRequest.convenienceOperationName;
        Long solutionId = apiRequest.entityId;

        // External calls are written to the user audit log under an operation name. Metadata,
        // links, summary and total-count calls are left out.
        if (!apiRequest.isInternalCall() && !"metainfo".equals(apiRequest.convenienceOperationName) && !"_links".equals(apiRequest.convenienceOperationName) && !"summary".equals(apiRequest.convenienceOperationName) && !"total_count".equals(apiRequest.convenienceOperationName) && !("summary".equals(apiRequest.convenienceOperationName))) {
            String operationName = apiRequest.convenienceOperationName;
            if ("enablecomment".equals(operationName)) {
                JSONObject inputJson = apiRequest.inputData.getInputJSON();
                // The comment toggle is logged as enable_comment or disable_comment, depending on
                // the comment_isenabled flag in the solution payload.
                boolean isEnableComment = (inputJson != null) ? inputJson.optJSONObject("solution").optBoolean("comment_isenabled") : false;
                operationName = isEnableComment ? "enable_comment" : "disable_comment";
            }
            if ("removelike".equals(operationName)){
                operationName = "remove_reactions";
            }
            if ("resetratings".equals(operationName)){
                operationName = "reset_ratings";
            }
            SolutionUtil.getInstance().createUserAuditLogs(apiRequest, operationName);
        }

        // Status operations are handled here only when the input names one or more entity ids.
        // Otherwise they fall through to the parent at the end of the method.
        if ("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation) || "expire".equals(convenienceOperation) || "active".equals(convenienceOperation)) {
            if (inputdata.getEntityId() != null || inputdata.getEntityIDs() != null ) {
                if("expire".equals(convenienceOperation)) {
                    // Expiring first goes through the comment check for expire calls, and only
                    // then does the edit run.
                    SolutionPermissionUtil.getInstance().checkExpireCallHaveComments(apiRequest);
                }
                edit(apiRequest);
                return new APIResult(apiRequest.er);
            }
        } else if ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation) || "resetratings".equals(convenienceOperation)) {
            // Reactions and rating resets replace the input with an empty object for this
            // solution. The edit then carries no field changes, and updateDOForEdit does all the
            // work from the operation name.
            apiRequest.inputData = new InputData(new JSONObject(), entity, apiRequest.entityId);
            edit(apiRequest);
            return new APIResult(apiRequest.er);
        } else if("update_comment_count".equals(convenienceOperation)) {
            edit(apiRequest);
            return new APIResult(apiRequest.er);
        } else if (convenienceOperation.equals("notification_templates")) {
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
                if(!SolutionUtil.getInstance().checkRequesterCanAccessForward()) {
                    throw new SDPAPIException(4002);
                }
            }
            EntityMessages em = new EntityMessages();
            // With a template id as the operation parameter, the content rendered for this
            // solution is returned. Otherwise the input must contain notification_template with
            // both module and type, or error 4012 names the two.
            Long notifyTempID = apiRequest.convenienceOperationParam != null ? Long.valueOf(Long.parseLong(apiRequest.convenienceOperationParam)) : null;
            EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");
            if (notifyTempID != null) {
                JSONObject notifyTemplateJson = new JSONObject();
                notifyTemplateJson = SolutionUtil.getInstance().getSolutionNotificationContent(solutionId, notifyTempID);
                entityResponse.setData(notifyTemplateJson);
            }else{
                JSONObject input_data = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().getJSONObject("notification_template") : null;
                if(input_data == null || !input_data.has("module") || !input_data.has("type")){
                    throw new SDPAPIException(4012, Arrays.asList("module","type"));
                }
                JSONObject[] notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(input_data.optString("module"),input_data.optString("type"));
                entityResponse.setData(notifyTemplateArr);
            }
            entityResponse.addMessages(em);
            return new APIResult(entityResponse);
        } else if ("enablecomment".equals(convenienceOperation)) {
            edit(apiRequest);
            return new APIResult(apiRequest.er);
        } else if ("summary".equals(apiRequest.convenienceOperationName)) {
            // A non-technician asking for the summary of a trashed or non-forwardable solution
            // gets a FAILED no-privilege message in the response, not an exception.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("solution_summary");

            if (!(ServiceDeskUtil.getInstance().isTechnician())) {
                if ((apiRequest.entityId != null) && (isTrashedInstance(apiRequest.entityId) || !(SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(apiRequest.entityId)))) {
                    EntityMessages messages = new EntityMessages();
                    messages.addLocalizedMesasge(MessageType.FAILED, "sdp.common.noprivilege");
                    er.addMessages(messages);
                    return new APIResult(er);
                }
            }
            JSONObject summaryJson = SolutionUtil.getInstance().getSummaryJson(apiRequest);
            er.setData(summaryJson);
            er.addMessages(new EntityMessages());
            return new APIResult(er);
        } else if ("includedata".equals(convenienceOperation)) {
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
                throw new SDPAPIException(4002);
            }

            APIResult result = getEntity(apiRequest.entityId, apiRequest);
            JSONObject entityJSON = (JSONObject) result.er.getData();
            String approvalStatus = entityJSON.has("approval_status") ? ((JSONObject) entityJSON.getJSONObject("approval_status")).getString("name") : null;

            if (!("Approved".equalsIgnoreCase(approvalStatus))) {
                throw new SDPAPIException(4002);
            }
            JSONObject inputJSON = inputdata.getInputJSON().getJSONObject("solution_include");

            String notificationTemplate = inputJSON.getString("copy_to_notification");

            Long moduleId = inputJSON.getLong("moduleId");
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
            sql.addSelectColumn(Column.getColumn("NotificationContent", "MODULE"));
            sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
            // The module is found from the first NotificationContent row whose NOTIFICATIONTYPE
            // equals the copy_to_notification value.
            sql.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationTemplate, 0));
            DataObject dObject = (DataObject) ResourcesUtil.getInstance().get(sql);
            String module = null;
            if (dObject != null) {
                module = ((String) (dObject.getFirstValue("NotificationContent", "MODULE")));
            }
            Boolean isValid = false;
            // The user must hold the role mapped to that module. For the request module, the
            // target request must also pass the user-access and trash checks before the copy is
            // allowed.
            String role = SolutionUtil.getInstance().getModuleRole(module.toLowerCase());
            if (role != null && ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
                if("request".equalsIgnoreCase(module)) {
                    if (WorkOrderUtil.getInstance().checkUserAccessPersmission(moduleId) && WorkOrderUtil.getInstance().checkTrash(moduleId)) {
                        isValid = true;
                    }
                } else {
                    isValid = true;
                }
            }
            if (!isValid) {
                throw new SDPAPIException(4002);
            }
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("includedata");
            JSONArray attachArray = entityJSON.optJSONArray("attachments");
            // Attachments are re-created for the target module. If the copy yields no ids, the
            // request is refused with error 4002.
            if(attachArray != null && attachArray.length() > 0) {
                attachArray = SolutionUtil.getInstance().getNewAttachmentIdsForCopy(attachArray, apiRequest.userId, module.toLowerCase(), moduleId);
                if(attachArray.isEmpty()){
                    throw new SDPAPIException(4002);
                }
                entityJSON.put("attachments", attachArray);
            }
            entityJSON.put("attachments",attachArray);
            er.setData(entityJSON);
            er.addMessages(new EntityMessages());
            return new APIResult(er);
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // After the parent fills the row, STATUSID is taken from the Solution row when one is
        // present, otherwise it defaults to UnApproved. OPERATION is always overwritten with the
        // operation passed in.
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        if (currentOrChildEntityDO.containsTable("Solution")) {
            Long statusId = (Long) currentOrChildEntityDO.getRow("Solution").get("STATUSID");
            historyRow.set("STATUSID", statusId);
        } else {
            historyRow.set("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
        }
        historyRow.set("OPERATION", operation);
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field) {
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        // COMMENT columns are reported as "Comments". ISPUBLIC is renamed to "is_public" only for
        // the comment entity.
        if (columnName.equalsIgnoreCase("COMMENT")) {
            columnName = "Comments";
        }
        if (columnName.equalsIgnoreCase("ISPUBLIC") && "comment".equalsIgnoreCase(entityName)) {
            columnName = "is_public";
        }
        return columnName;

    }

    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        APIResult apiResult = super.getEntity(id, apiRequest);
        // Only a successful plain GET, with no convenience operation, counts as a view. It adds
        // one to NOOFHITS by reading the current value and writing it back, for example 41 becomes
        // 42.
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            Boolean incrementHitCount = false;
            if (apiRequest.operation == EntityOperation.GET) {
                incrementHitCount = true;
            }
            if (apiRequest.convenienceOperationName == null && incrementHitCount) {
                try {
                    DataObject dobj = DataAccessUtil.getInstance().get("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0));
                    Long l = (Long) dobj.getFirstRow("SolutionInfo").get("NOOFHITS");
                    l = l + 1;
                    dobj.set("SolutionInfo", "NOOFHITS", l);
                    UpdateQuery uq = new UpdateQueryImpl("SolutionInfo");
                    uq.setUpdateColumn("NOOFHITS", l);
                    uq.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0));
                    ResourcesUtil.getInstance().update(uq);
                } catch (Exception e) {

                }
            }
        }
        return apiResult;
    }

    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        // optString returns an empty string when the bean has no operation_comment.
        return entityJson.optString("operation_comment");
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        Criteria criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        // History lists filter OPERATION against like, dislike and removelike using comparator 9.
        // This is ANDed onto the parent's criteria, or used alone when the parent returns none.
        Criteria operationsCriteria = new Criteria(Column.getColumn("SolutionHistory", "OPERATION"), new String[]{"like", "dislike", "removelike"}, 9);
        if (criteria != null) {
            criteria = criteria.and(operationsCriteria);
            return criteria;
        }
        return operationsCriteria;
    }

    /**
     * Normalizes review and expiry dates before saving. A null value or one below 1 is stored as
     * the string "-1". For example, EXPIRY_DATE 0 becomes "-1", while a real timestamp is kept.
     */
    public DataObject handleNotNullValues(DataObject entityDo) throws Exception {
        if (entityDo.containsTable("SolutionInfo")) {
            Row solInfoRow = entityDo.getRow("SolutionInfo");
            Long reviewdate = (Long) solInfoRow.get("REVIEW_DATE");
            if (reviewdate == null || reviewdate < 1) {
                solInfoRow.set("REVIEW_DATE", "-1");
            }
            Long expDate = (Long) solInfoRow.get("EXPIRY_DATE");
            if (expDate == null || expDate < 1) {
                solInfoRow.set("EXPIRY_DATE", "-1");
            }
            entityDo.updateRow(solInfoRow);
        }
        return entityDo;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria baseCrit = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        String name = referringField.getName();
        // Owner choices are limited to users holding ModifySolutions, and approver choices to
        // users holding SolutionsApprove. The approver limit is skipped in the list-view filter
        // context.
        if ("owner".equals(name) || ("approver".equals(name) && !("list_view_filter".equals(apiRequest.inputData.getContextParam())))) {
            String role;
            String cacheKey;
            if ("owner".equals(name)) {
                role = "ModifySolutions";
                cacheKey = "SOLUTION_OWNERS";
            } else {
                role = "SolutionsApprove";
                cacheKey = "SOLUTION_APPROVERS";
            }

            ArrayList<String> impliedRoles = new ArrayList<String>();
            impliedRoles.add(role);
            // The user id list is cached under a per-role key tied to the AaaImpliedRole and
            // SDAuthorizedRole tables. It is computed again only when the cache returns null.
            ArrayList userIds = (ArrayList) CacheUtil.getFromCache(cacheKey);
            if (userIds == null) {
                userIds = RoleUtils.getInstance().getUserIdForImpliedRoles(impliedRoles);
                ArrayList tableList = new ArrayList();
                tableList.add("AaaImpliedRole");
                tableList.add("SDAuthorizedRole");
                CacheUtil.addToCache(cacheKey, userIds, tableList);
            }
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds.toArray(), 8));
        }
        return baseCrit;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        // Replaces the stored operation string with an object that has "name" for the client and a
        // localized "display_name". The expire and active operations are reported as edit. An
        // "Imported From XLS" entry is reported as add but keeps its raw display text.
        if (historyJson != null && historyJson.getString("operation") != null) {
            JSONObject operationJSON = new JSONObject();
            String operationDisplayName = historyJson.getString("operation");
            operationJSON.put("name", operationDisplayName);  //Setting actual operation_name to send to UI

            if (operationDisplayName.equals("add")) {
                operationDisplayName = SDPAPIUtil.getI18NString("space.historyOperation.add");
            } else if (operationDisplayName.equals("approve")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.common.status.approved");
                operationJSON.put("name", "approve");
            } else if (operationDisplayName.equals("reject")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.purchase.status.rejected");
                operationJSON.put("name", "reject");
            } else if (operationDisplayName.equals("expire")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.solution.settings.mark.expired");
                operationJSON.put("name", "edit");
            } else if (operationDisplayName.equals("active")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.group.listview.markasactive");
                operationJSON.put("name", "edit");
            } else if (operationDisplayName.equals("edit")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.solution.commentoperation.edit");
            } else if (operationDisplayName.equals("attachment_add")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.solutions.attachments.addedby");
                // Attachment and solution-relation entries also get their history JSON reshaped by
                // SolutionUtil before display.
                historyJson = SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
            } else if (operationDisplayName.equals("attachment_delete")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.solutions.attachments.deletedby");
                historyJson = SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
            } else if (operationDisplayName.equals("solution_forward")){
                operationDisplayName = SDPAPIUtil.getI18NString("common.newsolution")+" "+ SDPAPIUtil.getI18NString("sdp.requests.viewrequest.forward");
            } else if (operationDisplayName.equals("solution_submit_for_approval")){
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.purchase.addNew.view.submit");
            } else if (operationDisplayName.equals("Imported From XLS")) {
                operationJSON.put("name", "add");
            } else if (operationDisplayName.equals("comment_add")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentadded0");
            } else if (operationDisplayName.equals("comment_edit")) {
                operationDisplayName =  SDPAPIUtil.getI18NString("sdp.project.history.taskcommentupdated0");
            } else if (operationDisplayName.equals("comment_delete")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentdelete0");
            } else if (operationDisplayName.equals("Enable_Comments")) {
                operationDisplayName = SDPAPIUtil.getI18NString("solution.comments.enable");
            } else if (operationDisplayName.equals("Disable_Comments")) {
                operationDisplayName = SDPAPIUtil.getI18NString("solution.comments.disable");
            } else if (operationDisplayName.equals("resetratings")) {
                operationDisplayName = SDPAPIUtil.getI18NString("solution.reset.ratings");
            } else if (operationDisplayName.equals("COMMENT")) {
                operationDisplayName = SDPAPIUtil.getI18NString("Comment");
            } else if (operationDisplayName.equals("solution_relation_add")) {
                operationDisplayName = SDPAPIUtil.getI18NString("solution.history.linksolution");
                historyJson = SolutionUtil.getInstance().modifySolutionRelationJsonObject(historyJson);
            } else if (operationDisplayName.equals("solution_relation_delete")) {
                operationDisplayName = SDPAPIUtil.getI18NString("solution.history.delinksolution");
                historyJson = SolutionUtil.getInstance().modifySolutionRelationJsonObject(historyJson);
            } else if (operationDisplayName.equals("move_to_trash")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.tasks.header.requesttrashed");
            } else if(operationDisplayName.equals("restore_from_trash")) {
                operationDisplayName = SDPAPIUtil.getI18NString("sdp.requests.history.restored");
            }else if (operationDisplayName.equals("import_add")) {
                operationDisplayName = SDPAPIUtil.getI18NString("solution.import.created");
            } else if (operationDisplayName.equals("import_edit")) {
                operationDisplayName = SDPAPIUtil.getI18NString("solution.import.edited");
            }

            // For any operation name that contains "comment", the diff fields are relabelled.
            // Visibility fields get the mark-private label, and "comments" is renamed to
            // "Comments".
            if (operationJSON.getString("name").indexOf("comment") != -1) {
                JSONArray diffJson = historyJson.getJSONArray("diff");
                for (int i = 0; i < diffJson.length(); i++) {
                    JSONObject diffObj = diffJson.getJSONObject(i);
                    JSONObject field = diffObj.getJSONObject("field");
                    if (field.getString("name").equals("is_public") || field.getString("name").equals("show_to_requester")) {
                        field.put("display_name", SDPAPIUtil.getI18NString("project.filters.markprivate1"));
                    }
                    if (field.getString("name").equals("comments")) {
                        field.put("name", "Comments");
                    }
                }
            }
            operationJSON.put("display_name", operationDisplayName);
            historyJson.put("operation", operationJSON);
        }
        return super.transformHistoryJson(historyJson, rowData);
    }

    protected Criteria getAddtionalCriteria(Criteria c, Field field) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Unless the input marks this as a topic_filter call, a topic criterion is widened with OR
        // to cover all of its subtopic ids under comparator 8. A failure there is logged and the
        // original criterion is kept.
        if (!(apiRequest.inputData.getInputJSON().optString("for").equals("topic_filter"))) {
            if ("topic".equals(field.getEntity().getName())) {
                try {
                    Long topicID = (Long) c.getValue();
                    ArrayList subTopicIDs = TopicUtil.getInstance().getSubTopicIds(topicID);
                    Criteria browseCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), subTopicIDs.toArray(), 8);
                    c = c.or(browseCriteria);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occurs while construciting sub topic criteria", ex);
                }
            }
        }
        return c;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject metaInfoFields = metaInfo.getJSONObject("fields");
        JSONObject filedsObj = new JSONObject();
        // Filter contexts hide description and operation_comment. They also hide
        // problem_resolution unless the user can view problems and the problem module is enabled.
        if ((apiRequest.inputData.getContextParam()) != null && ("advanced_search_filter".equals(apiRequest.inputData.getContextParam()) || "list_view_filter".equals(apiRequest.inputData.getContextParam()))) {
            ArrayList<String> discard_fields = new ArrayList<String>();
            discard_fields.add("description");
            discard_fields.add("operation_comment");
            if (!(ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems") && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule"))) {
                discard_fields.add("problem_resolution");
            }
            for (String discardFields : discard_fields) {
                if (metaInfoFields.has(discardFields)) {
                    metaInfoFields.remove(discardFields);
                }
            }
        }
        // Non-technicians get a field map rebuilt from the requester whitelist. Any field not on
        // the list is dropped from the metadata.
        if (metaInfo != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
            for (String reqFields : REQUESTER_FIELDS_LIST) {
                if (metaInfoFields.has(reqFields)) {
                    filedsObj.put(reqFields, metaInfoFields.get(reqFields));
                }
            }
            metaInfo.put("fields", filedsObj);
        }
        return metaInfo;
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> origFieldDiffs = super.getDiff(olddo, newdo);
        List<FieldDiff> fieldDiffs = new ArrayList<>();
        for (FieldDiff fieldDiff : origFieldDiffs) {
            // Timestamps changed by every edit or trash action are dropped, so they never show up
            // as history diffs.
            if ("LASTUPDATEDTIME".equals(fieldDiff.getFieldOrColName()) || "DELETEDTIME".equals(fieldDiff.getFieldOrColName())) {
                continue;
            }
            fieldDiffs.add(fieldDiff);
        }
        return fieldDiffs;
    }

    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        // Requester list requests are checked by SolutionUtil before the parent builds the list.
        if (input != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
            SolutionUtil.getInstance().validateRequesterListInfoFields(input);
        }
        return super.getList(input, apiRequest);
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        String sortField = input.getSortField();
        Map<String, String> columnName = new HashMap<String, String>();

        // These three sort keys refer to SolutionStatistics columns. Nulls come first when sorting
        // ascending and last when sorting descending, and every other key is sorted by the parent.
        columnName.put("total_comment_count", "TOTALCOMMENTSCOUNT");
        columnName.put("likes", "LIKESCOUNT");
        columnName.put("dislikes", "DISLIKESCOUNT");
        if (columnName.containsKey(sortField)) {
            boolean isAsc = input.isAscending();
            boolean isNullFirst = isAsc;
            query.addSortColumn(new SortColumn(new Column("SolutionStatistics", columnName.get(sortField)), isAsc, false, isNullFirst));
        } else {
            super.handleSortField(input, query);
        }
    }

    @Override
    protected void fillHistoryDiffRow (Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        // The first diff whose new value marks a forward, a submit for approval or a comment
        // toggle rewrites OPERATION and nulls the list. That ends the loop and sends null diffs on
        // to the parent, so only the renamed operation is recorded.
        for (int i = 0; ((historyDiffValues != null) && (i < historyDiffValues.size())); i++) {
            if (historyDiffValues.get(i).getNewValue() != null) {
                if ("SOLFORWARD".equalsIgnoreCase(historyDiffValues.get(i).getNewValue().toString())) {
                    historyRow.set("OPERATION", "solution_forward");
                    historyDiffValues = null;
                } else if ("Notify_ApproveSolution".equalsIgnoreCase(historyDiffValues.get(i).getNewValue().toString())){
                    historyRow.set("OPERATION", "solution_submit_for_approval");
                    historyDiffValues = null;
                } else if("IS_COMMENTS_ENABLED".equalsIgnoreCase(historyDiffValues.get(i).getFieldOrColName())){
                    if(historyDiffValues.get(i).getNewValue().equals(true)){
                        historyRow.set("OPERATION", "Enable_Comments");
                        historyDiffValues = null;
                    }else {
                        historyRow.set("OPERATION", "Disable_Comments");
                        historyDiffValues = null;
                    }
                }
            }
        }
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // User-group references are kept as raw values instead of being resolved to names.
        if ("user_group".equals(field.getRefEntityName())) {
            return value;
        } else {
            return super.getNameForReferEntity(value, field);
        }
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // Approval-status diffs show localized status names. The stored names are looked up
        // through SOLUTION_STATUS_I18N_KEYS before the parent transform runs.
        if (histDiff != null && "approval_status".equals(histDiff.getString("field"))) {
            String previousStatus = histDiff.getString("previous_value");
            String currentStatus = histDiff.getString("current_value");
            if (previousStatus != null) {
                histDiff.put("previous_value", SDPAPIUtil.getI18NString(SOLUTION_STATUS_I18N_KEYS.get(previousStatus)));
            }
            if (currentStatus != null) {
                histDiff.put("current_value", SDPAPIUtil.getI18NString(SOLUTION_STATUS_I18N_KEYS.get(currentStatus)));
            }
        }
        histDiff = super.transformHistoryDiffJson(histDiff);
        return histDiff;
    }

    /**
     * Applies a like (isLike true) or dislike for the caller and keeps SolutionStatistics in step.
     * A missing statistics row is created with zero comment counts and counts starting from 0.
     * Switching from a like to a dislike sets LIKE_DISLIKE to false, adds 1 to dislikes and takes
     * 1 from likes, but never below 0.
     */
    protected DataObject updateLikesDislikes(DataObject dobj, APIRequest apiRequest, Boolean isLike) throws Exception {
        Long solID = (apiRequest.entityId);
        Long likescount = 0L;
        Long dislikesCount = 0L;
        SelectQuery sq = SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable((apiRequest.entityId), apiRequest.userId);
        DataObject solLikesdobj = (DataObject) ResourcesUtil.getInstance().get(sq);
        if(solLikesdobj.containsTable("SolutionLikes")){
            dobj.merge(solLikesdobj);
        }
        Row countRow = dobj.getRow("SolutionLikes");
        Row solStatRow = null;
        if (dobj.containsTable("SolutionStatistics")) {
            solStatRow = dobj.getFirstRow("SolutionStatistics");
            likescount = (Long) solStatRow.get("LIKESCOUNT");
            dislikesCount = (Long) solStatRow.get("DISLIKESCOUNT");
        } else {
            Row statRow = new Row("SolutionStatistics");
            statRow.set("SOLUTIONID", solID);
            statRow.set("TOTALCOMMENTSCOUNT", Integer.valueOf(0));
            statRow.set("PUBLICCOMMENTSCOUNT", Integer.valueOf(0));
            dobj.addRow(statRow);
        }
        if (countRow != null) {
            Boolean isLiked = (Boolean) countRow.get("LIKE_DISLIKE");
            // Repeating the current reaction changes neither the row nor the counters.
            // isAuthorized normally refuses such requests before they get here.
            if (isLike && !isLiked) {
                countRow.set("LIKE_DISLIKE", true);
                likescount = (likescount + 1);
                if (dislikesCount > 0) {
                    dislikesCount = (dislikesCount - 1);
                }
            } else if (!isLike && isLiked) {
                countRow.set("LIKE_DISLIKE", false);
                dislikesCount = (dislikesCount + 1);
                if (likescount > 0) {
                    likescount = (likescount - 1);
                }
            }
            dobj.set("SolutionStatistics", "LIKESCOUNT", likescount);
            dobj.set("SolutionStatistics", "DISLIKESCOUNT", dislikesCount);
            dobj.updateRow(countRow);
        } else {
            // With no existing reaction, a new SolutionLikes row is added for this solution and
            // user, and only the matching counter goes up by 1.
            countRow = new Row("SolutionLikes");
            countRow.set("SOLUTIONID", solID);
            countRow.set("USERID", apiRequest.userId);

            if (isLike) {
                countRow.set("LIKE_DISLIKE", true);
                likescount = (likescount + 1);
            } else {
                countRow.set("LIKE_DISLIKE", false);
                dislikesCount = (dislikesCount + 1);
            }
            dobj.set("SolutionStatistics", "LIKESCOUNT", likescount);
            dobj.set("SolutionStatistics", "DISLIKESCOUNT", dislikesCount);
            dobj.addRow(countRow);
        }
        return dobj;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Comment counter syncs write no history at all.
        if("update_comment_count".equals(operation)) {
            return null;
        }
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        // For solution relations, only relationid is passed on for diffing, so other fields in the
        // partial bean do not show up in the history.
        if (partialObj != null && entityObj.getName().equals("solution_relation") && partialObj.has("relationid")) {
            EntityBeanObject newPartialObj = EntityBeanObject.getNewBeanObject(entityObj);
            newPartialObj.put("relationid", partialObj.getLong("relationid"));
            return super.getHistoryDiffValuesForChildOperation(entityObj, newPartialObj, childDO);
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);

    }

    /**
     * Access to attachments without login is decided only by whether the parent solution allows
     * it. Any exception is logged and denies access.
     */
    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
        Boolean isauthorized = false;
        try {
            Long solutionId = parentBean.getLong("id");
            isauthorized = SolutionDetailsUtil.getInstance().isSolutionAuthorizedForNonLogin(solutionId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while while authenticating non-login attachments: ", e);
            return false;
        }
        return isauthorized;
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        InputData inputData = apiRequest.inputData;
        if (inputData != null) {
            JSONObject apiInputJson = inputData.getInputJSON();
            if (apiInputJson != null) {
                String forStr = apiInputJson.optString("for");
                // For list-view and advanced-search filters, search_criteria is taken from a copy
                // of the list info. Date fields are rewritten and it is parsed into a rule on the
                // input, whether it is a single object or an array.
                if ((input != null) && input.getListInfo() != null && (forStr.equals("list_view_filter")||forStr.equals("advanced_search_filter"))) {
                    JSONObject listInfoObj = input.getListInfo();
                    JSONObject clonedinput = new JSONObject(listInfoObj.toMap());
                    if (clonedinput.has("search_criteria")) {
                        Object searchObj = clonedinput.get("search_criteria");
                        searchObj = SolutionFilterImpl.getModifiedDateFieldCriteria(searchObj, this.entity);
                        if (searchObj instanceof JSONObject) {
                            Rule searchRule = RuleParser.getRule((JSONObject) searchObj, new EntityRuleValidator(this.entity, null));
                            input.setSearchRule(searchRule);
                        } else if (searchObj instanceof JSONArray) {
                            Rule searchRule = RuleParser.getRule((JSONArray) searchObj, new EntityRuleValidator(this.entity, null));
                            input.setSearchRule(searchRule);
                        }
                    }
                }
            }
        }
        return super.getSearchCriteria(input, sq);
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        Criteria criteria = super.getCriteriaForField(field, val, comparator);
        List<Object> valList = new ArrayList<>();

        if(val != null && val.getClass().isArray()){
            valList = Arrays.asList((Object[])val);
        }
        // For owner or user-group filters with comparator 1 and a value, the criterion is ORed
        // with a comparator 9 test of SOLUTIONID against all ids in the mapping table.
        if ((field.getName().equals("owner") || field.getName().equals("user_group_mapping")) && comparator == 1) {
            if (val != null) {
                String tableName = (field.getName().equals("owner")) ? "SolutionOwnerDefinition" : "SolutionUGMapping";
                String colName = (field.getName().equals("owner")) ? "SOLUTIONID" : "SOLUTIONID";
                SelectQuery subquery = new SelectQueryImpl(Table.getTable(tableName));
                subquery.addSelectColumn(Column.getColumn(tableName, colName));
                DerivedColumn derivedColumn = new DerivedColumn("SOLUTIONID", subquery);
                Criteria criteria1 = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), derivedColumn, 9);
                return criteria.or(criteria1);
            }
        } else if (field.getName().equals("keywords") && comparator == 13) {
            // Keyword filters with comparator 13 also match solutions with no keyword row.
            Criteria criteria1 = new Criteria(Column.getColumn("Solution_Keywords", "KEYWORD"), null, 0);
            return criteria.or(criteria1);
        }else if (field.getName().equals("likes") || field.getName().equals("dislikes")) {
            String colName = (field.getName().equals("likes")) ? "LIKESCOUNT" : "DISLIKESCOUNT";
            // For likes or dislikes, the value and comparator pairs listed here also match a null
            // statistics column. This covers solutions with no reaction count, which are treated
            // the same as a count of 0.
            if ((val != null) && (comparator == 0 && ((Long) val).longValue() == 0 || comparator == 4 && ((Long) val).longValue() == 0 || ((comparator == 7 && ((Long) val) > 0) || (comparator == 6) || (comparator == 14 && (Long)valList.get(0) == 0) || (comparator == 15 && (Long)valList.get(0) != 0)))) {
                Criteria criteria1 = new Criteria(Column.getColumn("SolutionStatistics", colName), null, 0);
                return criteria.or(criteria1);
            } else if (comparator == 1 && ((val != null) && (Long) val == 0)) {
                Criteria criteria1 = new Criteria(Column.getColumn("SolutionStatistics", colName), val, 1);
                return criteria1;
            } else if ((val == null) && comparator == 0) {
                Criteria criteria1 = new Criteria(Column.getColumn("SolutionStatistics", colName), Integer.valueOf(0), 0);
                return criteria.or(criteria1);
            } else if (comparator == 1 && val == null) {
                Criteria criteria1 = new Criteria(Column.getColumn("SolutionStatistics", colName), Integer.valueOf(0), 1);
                return criteria.and(criteria1);
            }
        } else if (field.getName().equals("problem_resolution")) {
            SelectQuery subquery = new SelectQueryImpl(Table.getTable("SolutionToWorkAround"));
            subquery.addSelectColumn(Column.getColumn("SolutionToWorkAround", "SOLUTIONID"));
            DerivedColumn derivedColumn = new DerivedColumn("SOLUTIONID", subquery);
            // Both complementary pairs test whether a problem link exists. One pair combines a
            // null PROBLEMID with comparator 9 against the workaround subquery. The other combines
            // a non-null PROBLEMID, by OR, with comparator 8.
            if (comparator == 1 && val.equals(true) || comparator == 0 && val.equals(false)) {
                Criteria criteria1 = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), derivedColumn, 9);
                criteria = new Criteria(Column.getColumn("SolutionToResolution", "PROBLEMID"), null, 0);
                return criteria.and(criteria1);
            } else if (comparator == 0 && val.equals(true)|| comparator == 1 && val.equals(false)){
                Criteria criteria1 = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), derivedColumn, 8);
                criteria = new Criteria(Column.getColumn("SolutionToResolution", "PROBLEMID"), null, 1);
                return criteria.or(criteria1);
            }
        } else if (field.getName().equals("no_of_hits")) {
            // A null hit-count value with comparator 0 or 1 is compared against 0 instead.
            if ((comparator == 0 || comparator == 1) && val == null) {
                criteria = new Criteria(Column.getColumn("SolutionInfo", "NOOFHITS"), Integer.valueOf(0), comparator);
            }
        }
        return criteria;
    }

    @Override
    public String getReferringColumnName(Field refField) throws Exception {
        // User-group mappings refer back to the solution through SOLUTIONID.
        if (refField.getName().equals("user_group_mapping"))
            return "SOLUTIONID";
        return super.getReferringColumnName(refField);
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        Object filterCriteria = super.getCriteriaForFilter(filterBy, module);
        if (filterCriteria != null) {
            // Date fields in filter criteria are rewritten by the solution filter before use, the
            // same as in search criteria.
            filterCriteria = SolutionFilterImpl.getModifiedDateFieldCriteria(filterCriteria, this.entity);
        }
        return filterCriteria;
    }

    protected boolean isTrashable() {
        return true;
    }

    @Override
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {

        // Moving to trash stamps DELETEDTIME on a clone of each solution's data, records history
        // and saves it. The topic tree caches are then set to null against the KB_Topics and
        // TopicHierarchy tables.
        if (moveToTrash) {

            for (Long solutionID : entityData.keySet()) {

                Pair<EntityBeanObject, DataObject> data = entityData.get(solutionID);

                DataObject oldDO = (DataObject) data.getValue();
                DataObject newDO = (DataObject) oldDO.clone();
                Row row = newDO.getRow("SolutionInfo");
                row.set("DELETEDTIME", new Long(System.currentTimeMillis()));
                newDO.updateRow(row);

                addHistoryForOperation(solutionID, apiRequest.convenienceOperationName, null, newDO, oldDO, apiRequest.navigationInfo, null, null);
                ResourcesUtil.getInstance().update(newDO);
                CacheUtil.addToCache("ACTIVE_TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList("KB_Topics", "TopicHierarchy")));
                CacheUtil.addToCache("TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList("KB_Topics", "TopicHierarchy")));

            }
        } else {
            HashSet<Long> topicSet = new HashSet<>();

            for (Long solutionID : entityData.keySet()) {

                Pair<EntityBeanObject, DataObject> data = entityData.get(solutionID);
                // Restoring clears DELETEDTIME and gathers the topic ids of the restored
                // solutions. A HashSet keeps each topic once.
                topicSet.add(((EntityBeanObject) data.getKey()).getJSONObject("topic").getLong("id"));

                DataObject oldDO = (DataObject) data.getValue();
                DataObject newDO = (DataObject) oldDO.clone();
                Row row = newDO.getRow("SolutionInfo");
                row.set("DELETEDTIME", null);
                newDO.updateRow(row);

                addHistoryForOperation(solutionID, apiRequest.convenienceOperationName, null, newDO, oldDO, apiRequest.navigationInfo, null, null);
                ResourcesUtil.getInstance().update(newDO);

            }
            Long[] topicID = topicSet.toArray(new Long[0]);
            // Each topic of a restored solution that is still marked ISDELETED true is flagged not
            // deleted in one update, and then the topic caches are reset.
            UpdateQuery updateQuery1 = new UpdateQueryImpl("KB_Topics");
            Criteria crit2 = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, 8);
            Criteria crit3 = new Criteria(Column.getColumn("KB_Topics", "ISDELETED"), true, 0);
            Criteria crit4 = crit2.and(crit3);
            updateQuery1.setCriteria(crit4);
            updateQuery1.setUpdateColumn("ISDELETED", false);
            ResourcesUtil.getInstance().update(updateQuery1);
            CacheUtil.addToCache("ACTIVE_TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList("KB_Topics", "TopicHierarchy")));
            CacheUtil.addToCache("TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList("KB_Topics", "TopicHierarchy")));
        }
    }

    /**
     * Treats a bean as trashed when its deleted_time is present and not JSON null. A null bean is
     * never trashed.
     */
    public boolean isTrashedInstance(EntityBeanObject ebo) {
        if (ebo == null) {
            return false;
        }
        if (!(ebo.isNull("deleted_time"))) {
            return true;
        }
        return false;
    }

    /**
     * Builds the trash filter on SolutionInfo.DELETEDTIME, the column handleTrash stamps and
     * clears. Passing true compares it to null with comparator 0, and false with comparator 1.
     */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        if (excludeTrashCriteria) {
            return new Criteria(Column.getColumn("SolutionInfo","DELETEDTIME"), null, 0);
        } else{
            return new Criteria(Column.getColumn("SolutionInfo","DELETEDTIME"), null, 1);
        }
    }

    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // System log entries are written only for deletions.
        if (operation.equals(EntityOperation.DELETE)) {
            super.populateSystemLog(resultJSON, operation, fieldDiff);
        }
    }

    @Override
    public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // A solution can be deleted only after it is in trash, meaning it has a deleted_time.
        // Otherwise the request fails with error 4017.
        if (entityJSON.optJSONObject("deleted_time") == null) {
            throw new SDPAPIException(4017);
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);

    }

    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff){
        HashMap map= super.getSysLogInfo(resultJSON, operation, fieldDiff);
        // The system log info is always sent with an empty sub_module.
        map.put("sub_module","");
        return map;
    }
}
