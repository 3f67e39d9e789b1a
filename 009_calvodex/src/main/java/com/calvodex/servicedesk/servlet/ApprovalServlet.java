/*
 * Serves approval and clarification actions on a module record to callers identified by a
 * per-approval key, answering every request with JSON. GET, PUT and POST all go through
 * performActions, which checks that the module is licensed and, if configured, that the user is
 * logged in. It then calls authorizeApprovalAction to find the approval matching the key and
 * module_id. That approval JSON supplies the approval id, approver id and approval level id. The
 * handlers use these ids to build a v3 API URL, validate it, call SDPAPIUtil and print the result
 * with user_id added. Failures are turned into a response_status object by constructOutputJson.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves all requests, so only the fields set in the constructor and init are shared;
 * per-request data stays in local variables.
 */
public class ApprovalServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(ApprovalServlet.class.getName());
    /**
     * Fetched once at construction and used by authorizeApprovalAction to build search criteria.
     */
    private MultiLevelApprovalUtil mlaApprrUtil = null;
    /**
     * Maps the module request parameter to the name passed to the license check. init fills it
     * with the single entry "request", so any other module value looks up null.
     */
    private Map moduleMap;

    public ApprovalServlet() throws Exception {
        mlaApprrUtil = MultiLevelApprovalUtil.getInstance();
    }

    /**
     * Must run before any request is served, because performActions reads moduleMap.
     */
    public void init() throws ServletException {
        // Do required initialization
        super.init();
        moduleMap = new HashMap();
        moduleMap.put("request", "Requests");
    }

    /**
     * GET, PUT and POST share one path; the method only matters inside the handlers, where GET may
     * override the approval and level ids.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        performActions(request, response);
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        performActions(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        performActions(request, response);
    }

    /**
     * Checks run in a fixed order: license, then login, then key authorization, then dispatch on
     * operation. An operation that matches none of the branches writes nothing. The writer is
     * closed in finally, which also covers output written by the handlers.
     */
    private void performActions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        PrintWriter out = null;
        ResourceBundle bnd = null;
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            response.setCharacterEncoding("UTF-8");
            out = response.getWriter();
            // A missing module parameter throws NullPointerException here; the writer is already
            // open, so the generic catch can still print its failure JSON.
            String module = request.getParameter("module").trim();
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment;filename=approvalServlerResponse.json");
            if (!ServiceDeskUtil.getInstance().isModuleEnabled((String) moduleMap.get(module))) {
                out.print(constructOutputJson(bnd.getString("sdp.change.license.error"), "failed", 4000L).toString());
                return;
            }
            // Login is enforced only when the ApprovalAction/RequiresLogin global setting is true;
            // otherwise the key alone grants access.
            if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalAction", "RequiresLogin") && ServiceDeskUtil.getInstance().getUserId() == null) {
                out.print(constructOutputJson(bnd.getString("sdp.auth.approver.notloggedin"), "failed", 4000L).toString());
            } else {
                String operation = request.getParameter("operation");
                logger.log(Level.INFO, "in ApprovalServlet doPost command:{0} ", operation);
                // Null means no approval matched this key and module_id, or the lookup call
                // failed.
                JSONObject approvalJSON = authorizeApprovalAction(request);
                if (approvalJSON == null) {
                    out.print(constructOutputJson("Approval not available.", "failed", 4000L));
                } else if (operation.equals("clarification_get_all") || operation.equals("clarification_total_count") || operation.equals("clarification_get") || operation.equals("clarification_entity_get") || operation.equals("clarification_entity_total_count") || operation.equals("get_approvers_having_clarifications") || operation.equals("clarification_add") || operation.equals("clarification_update") || operation.equals("clarification_reply") || operation.equals("clarification_get_replies") || operation.equals("clarification_mark_as_resolved") || operation.equals("clarification_mark_as_pending")) {
                    invokeClarificationActions(request, response, approvalJSON);
                } else if (operation.equals("approval_level_get_all") || operation.equals("approval_level_get")) {
                    invokeApprovalActions(request, response, "approval_level", approvalJSON);
                } else if (operation.equals("approval_get_all") || operation.equals("approval_get") || operation.equals("approval_entity_get") || operation.equals("approval_approve") || operation.equals("approval_reject")) {
                    invokeApprovalActions(request, response, "approval", approvalJSON);
                }
            }
        } catch (NumberFormatException e) {
            String failureMsg = bnd.getString("sdp.common.unexpectederror");
            failureMsg = URLEncoder.encode(failureMsg, "UTF-8");
            try {
                failureMsg = StringUtil.getInstance().replaceSomeString(failureMsg, "+", "%20");
            } catch (Exception e1) {
                logger.log(Level.SEVERE, "Exception occured.", e);
            }
            logger.log(Level.SEVERE, "Exception occured.", e);
            out.print(constructOutputJson(failureMsg, "failed", 4000L).toString());
            return;
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception occurred.", sde);
            request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request, response);
            return;
        } catch (SDPAPIException sdapi) {
            logger.log(Level.SEVERE, "Exception occured.", sdapi);
            // The API error code becomes status_code, so callers see the API's own code rather
            // than the fixed 4000.
            out.print(constructOutputJson(sdapi.getMessage(), "failed", Long.valueOf(sdapi.getErrorCode())).toString());
            return;
        } catch (Exception e) {
            out.print(constructOutputJson("Exception occurred while performing clarification/approval actions ", "failed", 4000L).toString());
            logger.log(Level.SEVERE, "Exception occurred.", e);
            return;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Routes approval and approval-level list, get, approve and reject operations. It starts from
     * the ids of the key-matched approval and builds URLs under the module record's
     * approval_levels path. Every branch validates the URL before invoking the API.
     */
    private void invokeApprovalActions(HttpServletRequest request, HttpServletResponse response, String entity, JSONObject approvalJSON) throws Exception {
        JSONObject resultJSON = new JSONObject();
        // Defaults come from the authorized approval, so without overrides every call stays on the
        // approval the key matched.
        Long approvalId = approvalJSON.getLong("id");
        Long user_id = approvalJSON.getJSONObject("approver").getLong("id");
        String module = request.getParameter("module");
        String module_id = request.getParameter("module_id");
        String operation = request.getParameter("operation");
        Long approval_level_id = approvalJSON.getJSONObject("approval_level").getLong("id");

        // Only GET may redirect to another level or approval through parameters. Approve and
        // reject arriving by POST or PUT always act on the key-matched approval.
        if (request.getMethod().equals("GET")) {
            if (request.getParameter("approval_level_id") != null) {
                approval_level_id = Long.valueOf(request.getParameter("approval_level_id"));
            }
            if (request.getParameter("approval_id") != null) {
                approvalId = Long.valueOf(request.getParameter("approval_id"));
            }
        }
        // Turns the generic "approval" or "approval_level" into the module-specific entity name;
        // see getAPIEntity.
        String api_entity = getAPIEntity(entity, module);
        JSONObject inputJson = getInputData(request);

        // For module "request" and module_id 42 this gives the request entity path followed by
        // "/42/approval_levels".
        String url = Entity.getByName(module).getPath() + "/" + module_id + "/approval_levels";

        if (operation.equals("approval_get_all") || operation.equals("approval_level_get_all") || operation.equals("approval_entity_get")) {
            // A stage filter applies only to approval-level listings that send stage_id.
            Long stage_id = entity.equals("approval_level") && request.getParameter("stage_id") != null ? Long.valueOf(request.getParameter("stage_id")) : null;
            inputJson = getListInfoJSON(stage_id, inputJson);
            NavigationInfo nav = null;
            if (entity.equals("approval")) {
                url = url + "/" + approval_level_id + "/approvals";
                // approval_entity_get drops the nested URL and queries top-level /approvals
                // filtered by entity. The input then carries
                // {"entity":{"request":{"id":"42"}},"for":"entity_approvals"}, with module_id as a
                // string.
                if (operation.contains("entity_get")) {
                    url = "/approvals";
                    JSONObject moduleJson = new JSONObject().put("id", module_id);
                    inputJson.put("entity", new JSONObject().put(module, moduleJson));
                    inputJson.put("for", "entity_approvals");
                }
            }
            // Navigation info is built only for the get_all operations; approval_entity_get passes
            // null to validateURL and the list call.
            if (operation.contains("get_all")) {
                nav = SDPAPIUtil.getNavigationInfo(url);
            }
            APIFrameworkUtil.validateURL(nav, null, null);
            APIRequest approvalRequest = SDPAPIUtil.invokeListAPICall(api_entity, inputJson, nav, url, null, user_id, false, true, null, null, null, false);
            resultJSON = approvalRequest.result.er.getResultJSON(EntityOperation.GET);
        } else if (operation.equals("approval_level_get") || operation.equals("approval_get")) {
            url = url + "/" + approval_level_id;
            Long api_entity_id = approval_level_id;
            if (operation.equals("approval_get")) {
                if (request.getParameter("approval_id") != null) {
                    approval_level_id = Long.valueOf(request.getParameter("approval_id"));
                }
                // For approval_get the URL becomes
                // .../approval_levels/{levelId}/approvals/{approvalId}, and the approval id is
                // used for validation and fetching.
                url = url + "/approvals/" + approvalId;
                api_entity_id = approvalId;
            }
            APIFrameworkUtil.validateURL(SDPAPIUtil.getNavigationInfo(url), Entity.getByName(api_entity), new Long[]{api_entity_id});
            APIRequest approvalRequest = SDPAPIUtil.invokeGetAPI(api_entity, api_entity_id, url, user_id, false, false, true, null);
            resultJSON = approvalRequest.result.er.getResultJSON(EntityOperation.GET);
        } else if (entity.equals("approval") && (operation.equals("approval_approve") || operation.equals("approval_reject"))) {
            // Strips the 9-character "approval_" prefix, so "approval_approve" becomes "approve"
            // and "approval_reject" becomes "reject".
            operation = operation.substring(9, operation.length());
            url = url + "/" + approval_level_id + "/approvals/" + approvalId;
            APIFrameworkUtil.validateURL(SDPAPIUtil.getNavigationInfo(url), Entity.getByName(api_entity), new Long[]{approvalId});
            // The action suffix is appended only after validation, so validateURL sees the plain
            // approval URL.
            url = url + "/" + operation;
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(api_entity, approvalId, url, EntityOperation.UPDATE, inputJson, user_id, operation, null, false, false, false, true, null, true);
            // A successful call returns result.er; otherwise the request's own er is returned, so
            // the caller still gets error details.
            resultJSON = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.UPDATE) : apiRequest.er.getResultJSON(EntityOperation.UPDATE);
            // When the approval carries workflow_update, that object replaces the whole result and
            // gets auto_approved true. Otherwise auto_approved false is added at the top level
            // beside "approval".
            if (resultJSON.has("approval")) {
                JSONObject appresultJSON = resultJSON.getJSONObject("approval");
                if (appresultJSON.has("workflow_update")) {
                    resultJSON = resultJSON.getJSONObject("approval").getJSONObject("workflow_update");
                    resultJSON.put("auto_approved", true);
                } else {
                    resultJSON.put("auto_approved", false);
                }
            }
        }
        // Every handler response carries the approver id from the authorized approval, whatever
        // the operation.
        resultJSON.put("user_id", user_id);
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment;filename=approvalServletResponse.json");
        out.print(resultJSON.toString());
    }

    /**
     * Handles clarification list, count, get, add, update, reply, reply listing and
     * resolve/pending marking. It uses the same id defaults and GET-only overrides as
     * invokeApprovalActions. Single-clarification operations are addressed under the approval's
     * clarifications path.
     */
    public void invokeClarificationActions(HttpServletRequest request, HttpServletResponse response, JSONObject approvalJSON) throws Exception {
        Long approvalId = approvalJSON.getLong("id");
        Long user_id = approvalJSON.getJSONObject("approver").getLong("id");
        String module = request.getParameter("module");
        String module_id = request.getParameter("module_id");
        String operation = request.getParameter("operation");
        Long approval_level_id = approvalJSON.getJSONObject("approval_level").getLong("id");

        if (request.getMethod().equals("GET")) {
            if (request.getParameter("approval_level_id") != null) {
                approval_level_id = Long.valueOf(request.getParameter("approval_level_id"));
            }
            if (request.getParameter("approval_id") != null) {
                approvalId = Long.valueOf(request.getParameter("approval_id"));
            }
        }
        logger.log(Level.FINE, "addClarification(): input params: module_id:{0} ,user_id:{1}", new Object[]{module_id, user_id});
        JSONObject inputJson = getInputData(request);
        // The module-specific clarification entity is used only to validate URLs that end in a
        // clarification id.
        String clarification_entity = MultiLevelApprovalUtil.getInstance().getApprovalClarificationEntityName(module);
        JSONObject resultJSON;
        if (operation.equals("clarification_get_all") || operation.equals("clarification_entity_get") || operation.equals("clarification_total_count") || operation.equals("clarification_entity_total_count")) {
            String url = "/approval_clarifications";
            NavigationInfo nav = null;
            inputJson = getListInfoJSON(null, inputJson);
            // Entity variants query top-level /approval_clarifications filtered by the module
            // record. The approval_level filter is added only when the parameter is present, so it
            // is only ever a GET-supplied level id. Non-entity variants list the clarifications of
            // the single authorized approval, with navigation info.
            if (operation.contains("entity")) {
                JSONObject moduleJson = new JSONObject().put("id", module_id);
                inputJson.put("entity", new JSONObject().put(module, moduleJson));
                inputJson.put("for", "entity_clarifications");
                if (request.getParameter("approval_level_id") != null) {
                    inputJson.put("approval_level", new JSONObject().put("id", approval_level_id));
                }
            } else {
                url = Entity.getByName(module).getPath() + "/" + module_id + "/approval_levels/" + approval_level_id + "/approvals/" + approvalId + "/clarifications";
                nav = SDPAPIUtil.getNavigationInfo(url);
            }

            // "_total_count" makes the list call return a count; null performs a plain listing.
            String conv_oper = operation.contains("total_count") ? "_total_count" : null;
            APIFrameworkUtil.validateURL(nav, null, null);
            APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", inputJson, nav, url, null, user_id, false, true, conv_oper, null, null, false);
            resultJSON = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        } else if (operation.equals("get_approvers_having_clarifications")) {
            String url = "/approval_clarifications";
            inputJson = getListInfoJSON(null, inputJson);
            JSONObject moduleJson = new JSONObject().put("id", module_id);
            inputJson.put("entity", new JSONObject().put(module, moduleJson));
            APIFrameworkUtil.validateURL(SDPAPIUtil.getNavigationInfo(url), null, null);
            // The convenience operation name tells the list call to return approvers rather than
            // clarifications; the navigation info computed for validation is not passed on.
            APIRequest clarificationRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", inputJson, null, url, null, user_id, false, true, "get_approvers_having_clarifications", null, null, false);
            resultJSON = clarificationRequest.result.er.getResultJSON(EntityOperation.GET);
        } else {
            String url = Entity.getByName(module).getPath() + "/" + module_id + "/approval_levels/" + approval_level_id + "/approvals/" + approvalId + "/clarifications";
            // Accepts input either wrapped as {"clarification":{...}} or bare, and passes only the
            // inner object to the add, update and action calls.
            inputJson = inputJson != null && inputJson.has("clarification") ? inputJson.getJSONObject("clarification") : inputJson;
            if (operation.equals("clarification_add")) {
                APIFrameworkUtil.validateURL(SDPAPIUtil.getNavigationInfo(url), null, null);
                // Add needs no clarification id and validates only the collection URL.
                APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("approval_clarification", url, inputJson, user_id, false, false, false, true, null, false, false);
                resultJSON = apiRequest.er.getResultJSON(EntityOperation.ADD);
            } else {
                // Required for every remaining operation; if it is absent, Long.valueOf(null)
                // throws NumberFormatException, which performActions reports.
                Long clarification_id = Long.valueOf(request.getParameter("approval_clarification_id"));
                if (operation.equals("clarification_get")) {
                    url = url + "/" + clarification_id;
                    APIFrameworkUtil.validateURL(SDPAPIUtil.getNavigationInfo(url), Entity.getByName(clarification_entity), new Long[]{clarification_id});
                    APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeGetAPI("approval_clarification", clarification_id, url, user_id, false, false, true, null);
                    resultJSON = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
                } else if (operation.equals("clarification_update")) {
                    url = url + "/" + clarification_id;
                    APIFrameworkUtil.validateURL(SDPAPIUtil.getNavigationInfo(url), Entity.getByName(clarification_entity), new Long[]{clarification_id});
                    APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("approval_clarification", clarification_id, url, inputJson, user_id, false, false, false, true, null, false, false);
                    resultJSON = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
                } else if (operation.equals("clarification_get_replies")) {
                    url = url + "/" + clarification_id;
                    APIFrameworkUtil.validateURL(SDPAPIUtil.getNavigationInfo(url), Entity.getByName(clarification_entity), new Long[]{clarification_id});
                    // The clarification URL is validated first, and the replies list is requested
                    // from its "/replies" child.
                    url = url + "/replies";
                    NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
                    APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", inputJson, nav, url, null, user_id, false, true, null, null, null, false);
                    resultJSON = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
                } else {
                    // Only reply, mark_as_resolved and mark_as_pending reach this branch.
                    // Stripping the 14-character "clarification_" prefix turns
                    // "clarification_reply" into "reply", which becomes an ADD to "replies".
                    // "clarification_mark_as_resolved" becomes "mark_as_resolved", an UPDATE.
                    operation = operation.substring(14, operation.length());
                    EntityOperation oper = operation.equals("reply") ? EntityOperation.ADD : EntityOperation.UPDATE;
                    operation = operation.equals("reply") ? "replies" : operation;
                    url = url + "/" + clarification_id;
                    APIFrameworkUtil.validateURL(SDPAPIUtil.getNavigationInfo(url), Entity.getByName(clarification_entity), new Long[]{clarification_id});
                    url = url + "/" + operation;
                    APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("approval_clarification", clarification_id, url, oper, inputJson, user_id, operation, null, false, false, false, true, null, false);
                    // The result comes from the request's er whether the call succeeded or not,
                    // unlike approve and reject, which check success first.
                    resultJSON = apiRequest.er.getResultJSON(oper);
                }
            }
        }
        resultJSON.put("user_id", user_id);
        PrintWriter out = response.getWriter();
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment;filename=approvalServletResponse.json");
        out.print(resultJSON.toString());
    }

    /**
     * Finds the approval whose key equals the key parameter and whose approval level belongs to
     * the given module record. It runs the list call with a null user id, and the module goes in
     * as a transient value. It returns the first match, or null when nothing matches or the call
     * fails.
     */
    private JSONObject authorizeApprovalAction(HttpServletRequest request) throws Exception {
        String module = request.getParameter("module");
        String module_id = request.getParameter("module_id");
        String nonLoginKey = request.getParameter("key");
        String url = "/approvals";
        HashMap transientValue = new HashMap();
        transientValue.put("approval_module", module);

        // The key criterion is the root; the module-record criterion is attached as an AND child,
        // giving key = ? AND approval_level.<module>.id = ?.
        JSONObject keyCrit = mlaApprrUtil.getSearchCriteria("key", nonLoginKey, "=");
        JSONObject requestSearchCrit = mlaApprrUtil.getChildCriteria("approval_level." + module + ".id", module_id, "=", "AND");
        JSONArray childCritArray = new JSONArray();
        childCritArray.put(requestSearchCrit);
        keyCrit.put("children", childCritArray);
        JSONObject listInfoJSON = new JSONObject().put("search_criteria", keyCrit);
        // The handlers read approval_level.id and approver.id with getJSONObject, so these fields
        // must be requested here or those reads fail.
        JSONArray fields_required = new JSONArray().put("approval_level.id").put("approver").put("approval_level." + module);
        listInfoJSON.put("fields_required", fields_required);
        JSONObject inputJson = new JSONObject().put("list_info", listInfoJSON);
        inputJson.put("for", "entity_approvals");
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("all_modules_approval", inputJson, null, url, null, null, true, false, null, null, transientValue, true);
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            JSONArray approvalArr = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("approvals");
            // If several approvals match, only the first is used.
            return approvalArr.length() == 0 ? null : approvalArr.getJSONObject(0);
        } else {
            return null;
        }
    }

    /**
     * Entity names other than "approval" and "approval_level" are returned unchanged. If the
     * lookup throws, the error is logged and the generic name is returned, so the caller goes on
     * with it.
     */
    private String getAPIEntity(String entity, String module) {
        try {
            if (entity.equals("approval_level")) {
                entity = MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(module);
            } else if (entity.equals("approval")) {
                entity = MultiLevelApprovalUtil.getInstance().getApprovalEntityName(module);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in getAPIEntity.", e);
        }
        return entity;
    }

    /**
     * Ensures the input has a list_info object, reusing one that is already there. A non-null
     * stageId replaces any search_criteria the client sent. The passed object is modified in
     * place, and a null input yields a new {"list_info":{...}}.
     */
    private JSONObject getListInfoJSON(Long stageId, JSONObject inputJSON) {
        JSONObject list_info = inputJSON != null && inputJSON.has("list_info") ? inputJSON.getJSONObject("list_info") : new JSONObject();
        if (stageId != null) {
            JSONObject searh = new JSONObject();
            searh.put("Failed", "stage.id");
            searh.put("value", stageId);
            searh.put("condition", "=");
            list_info.put("search_criteria", searh);
        }
        inputJSON = inputJSON != null ? inputJSON.put("list_info", list_info) : new JSONObject().put("list_info", list_info);
        return inputJSON;
    }

    /**
     * Returns null when the input_data parameter is absent; getListInfoJSON and the clarification
     * unwrapping both accept null.
     */
    private JSONObject getInputData(HttpServletRequest request) {
        SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
        JSONObject inputJSON = null;
        Map params = wrapper.getParameterMap();
        if (params.containsKey("input_data")) {
            inputJSON = wrapper.getJSONObjectParameter("input_data");
        }
        return inputJSON;
    }

    /**
     * Builds {"response_status":{"status_code":4000,"status":"failed","message":...}}, the shape
     * of every error written by performActions.
     */
    private JSONObject constructOutputJson(String message, String status, Long status_code) {
        JSONObject resultJSON = new JSONObject();
        JSONObject responseJSON = new JSONObject();
        responseJSON.put("status_code", status_code);
        responseJSON.put("status", status);
        responseJSON.put("message", message);
        resultJSON.put("response_status", responseJSON);
        return resultJSON;
    }
}
