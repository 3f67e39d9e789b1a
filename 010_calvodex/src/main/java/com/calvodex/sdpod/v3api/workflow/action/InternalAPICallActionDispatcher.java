/*
 * Runs a workflow action as an in-process API call. It first resolves an InternalAPICallDetail:
 * either one passed in directly, or one built by cloning a CRUD builder and filling entity and
 * parent IDs from the entity holder into its URL. fireAction then checks the input with the
 * security framework unless the detail opts out. Next it picks the SDPAPIUtil call that fits a
 * list, convenience, bulk or single-entity operation. The returned APIRequest is stored on the
 * detail, the outcome goes to addActionResult or addActionFailure, and the static
 * invokeInternalAPICall runs one detail outside a workflow and returns its result.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.security.APIRequestWrapper;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.CRUDAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalAPICallActionDispatcher extends AbstractActionDispatcher {
    private static final Logger LOGGER = Logger.getLogger(InternalAPICallActionDispatcher.class.getName());
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(InternalAPICallActionDispatcher.class.getSimpleName());
    /**
     * Set only by the ActionDetail constructor, and used only when apiDetail is empty.
     */
    protected InternalAPICallBuilder internalAPICallBuilder;

    /**
     * Assigned at the end of fireAction whenever a detail was resolved, whether the call succeeded
     * or failed.
     */
    public InternalAPICallResult executedInternalAPICallResult;
    /**
     * A present value wins over internalAPICallBuilder in getAPIDetailInput, so the builder path
     * runs only for dispatchers made with the ActionDetail constructor.
     */
    protected Optional<InternalAPICallDetail> apiDetail = Optional.empty();

    /**
     * Used by invokeInternalAPICall when no workflow context is given; a null detail leaves
     * apiDetail empty.
     */
    public InternalAPICallActionDispatcher(InternalAPICallDetail apiDetail) {
        this.apiDetail = Optional.ofNullable(apiDetail);
    }

    /**
     * Passes a null action detail to the superclass, because here the ready-made
     * InternalAPICallDetail drives fireAction.
     */
    public InternalAPICallActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO,InternalAPICallDetail apiDetail) {
        super(workFlowExecutionIO,null);
        this.apiDetail = Optional.ofNullable(apiDetail);
    }

    /**
     * The ActionDetail must be an InternalAPICallBuilder, or the cast throws ClassCastException;
     * apiDetail stays empty, so getAPIDetailInput takes the builder path.
     */
    public InternalAPICallActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail internalAPICallBuilder) {
        super(workFlowExecutionIO,internalAPICallBuilder);
        this.internalAPICallBuilder = (InternalAPICallBuilder) internalAPICallBuilder;
        this.actionDetail = internalAPICallBuilder;
    }


    /**
     * Fills placeholders into the builder's URL. Every $(entity_id) becomes the inherited
     * entityID, and $(parent_entity_id) becomes the holder's _parent.id value. Example:
     * "/x/$(entity_id)/y" with entityID 42 gives "/x/42/y". Returns null when the URL needs a
     * parent ID that the holder does not have.
     */
    protected String replaceIDForAPIURL(EntityDOHolder entityDOHolder, CRUDAPICallBuilder builder) throws Exception {
        String apiURL = builder.getAPIURL();
        // replaceAll treats its pattern as a regex, so the dollar sign and parentheses are
        // escaped; entityID must be non-null here.
        apiURL = apiURL.replaceAll("\\$\\(entity_id\\)", entityID.toString());
        if (apiURL.contains("$(parent_entity_id)")) {
            if (entityDOHolder.getValue(new Variable("_parent.id")) == null) {
                return null;
            }
            // The holder value for _parent.id must be a Long, or this cast fails.
            Long parentID = (Long) entityDOHolder.getValue(new Variable("_parent.id")).getValue();
            apiURL = apiURL.replaceAll("\\$\\(parent_entity_id\\)", parentID.toString());
        }
        return apiURL;
    }

    /**
     * Hook for subclasses to rewrite the call input; this version returns the builder detail's
     * input unchanged.
     */
    protected Object replaceInputForAPICall(EntityDOHolder entityDOHolder, InternalAPICallBuilder builder) throws Exception {
        return builder.apiDetail.getInputJSONObject();
    }

    /**
     * Returns the directly supplied detail if there is one. Otherwise it derives a fresh detail
     * from a copy of the builder, using the holder for IDs. Returns null when there is neither a
     * holder nor a builder.
     */
    protected InternalAPICallDetail getAPIDetailInput(EntityDOHolder entityDOHolder) throws Exception {
        if (apiDetail.isPresent()) {
            return apiDetail.get();
        }
        if (entityDOHolder != null && internalAPICallBuilder != null) {
            // Working on a clone keeps the shared builder unchanged, so each firing fills its own
            // IDs; the read-only mark is cleared on the copy before its setters are called.
            CRUDAPICallBuilder builder = (CRUDAPICallBuilder) internalAPICallBuilder.clone();
            builder.markAsReadOnly(false);
            String apiURL = replaceIDForAPIURL(entityDOHolder, builder);
            // If the builder's detail already names an entity, only the URL, entity ID and parsed
            // navigation info are set. Otherwise setAPIURLAndLoadDetails loads details from the
            // URL and the input goes through replaceInputForAPICall.
            if (builder.apiDetail != null && builder.apiDetail.getEntity() != null) {
                NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(apiURL);
                return builder
                        .setEntityID((Long) getValueFromDOHolder(entityDOHolder, "id", builder))
                        .setAPIURL(apiURL)
                        .setNavInfo(navInfo)
                        .build();
            } else {
                CRUDAPICallBuilder apiBuilder = builder
                        .setEntityID((Long) getValueFromDOHolder(entityDOHolder, "id", builder))
                        .setAPIURLAndLoadDetails(apiURL);
                // Runs after the URL is loaded, so the hook receives the builder with the details
                // taken from that URL.
                Object apiInputData = replaceInputForAPICall(entityDOHolder, apiBuilder);
                apiBuilder.setInputJSONObject(apiInputData);
                return apiBuilder.apiDetail;
            }
        } else {
            // fireAction treats a null here by logging a warning and skipping the call.
            return null;
        }
    }

    @Override
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        InternalAPICallDetail apiDet = getAPIDetailInput(entityDOHolder);
        if (apiDet != null) {
            try {
                // Validation runs before any API call; an IAMSecurityException raised here is
                // caught below and recorded as the action's failure.
                if (!apiDet.isSkipSecurityValidation()) {
                    Object inputData = apiDet.getInputJSONObject();
                    doSecurityFrameWorkValidation(apiDet.getEntity().getName(), inputData, apiDet.getAPIURL(), apiDet.getEntityOperation().getHttpMethod());
                }
                String apiEntityName = apiDet.getEntity().getName();
                Long apiCallEntityID = apiDet.getEntityID();
                // Falls back to the system user when the detail carries no user ID.
                Long loggedInUserId = apiDet.getUserId() != null ? apiDet.getUserId() : ServiceDeskUtil.getInstance().getSystemUser();
                NavigationInfo navInfo = null;
                // Uses navigation info already on the detail, otherwise parses it from the URL; a
                // parse failure is logged at fine level and the call goes on with null navInfo.
                try {
                    navInfo = apiDet.getNavInfo() != null ? apiDet.getNavInfo() : (apiDet.getAPIURL() != null ? SDPAPIUtil.getNavigationInfo(apiDet.getAPIURL()) : null);
                } catch (Exception e) {
                    WF_LOGGER.logFine("Exception on fetching nav info", true);
                }
                Boolean skipAuthorization = apiDet.isSkipAuthorization();
                String convenienceOperation = apiDet.getConvenienceOperation();

                HashMap transientObject = getTransientObj(apiDet);
                // Within a workflow that has operation info, the operation chain is passed to the
                // invoked API under WORKFLOW_TRANSIENT_OBJECT, reusing an existing entry or
                // creating one.
                if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
                    transientObject = transientObject == null ? new HashMap<>() : transientObject;
                    WorkFlowTransientObject workFlowTransientObj = transientObject.containsKey("WORKFLOW_TRANSIENT_OBJECT") ? (WorkFlowTransientObject) transientObject.get("WORKFLOW_TRANSIENT_OBJECT") : new WorkFlowTransientObject();
                    workFlowTransientObj.workFlowOperationInfoChain = workFlowExecutionIO.get().getWorkFlowOperationInfo();
                    transientObject.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObj);
                }
                APIRequest apiRequest = null;
                // For list calls, explicit input is used as is. Otherwise the input is built from
                // list info, required fields and the search rule. Example: list info
                // {"row_count":10} with search rule S gives
                // {"list_info":{"row_count":10,"search_criteria":S},...}.
                if (apiDet.isGetListOperation()) {
                    JSONObject inputData = new JSONObject();
                    if (apiDet.getInputJSONObject() != null) {
                        inputData = (JSONObject) apiDet.getInputJSONObject();
                    } else {
                        if (apiDet.getListInfo() != null) {
                            inputData.put("list_info", apiDet.getListInfo());
                        }
                        if (apiDet.getFieldsReq() != null) {
                            inputData.put("fields_required", apiDet.getFieldsReq());
                        }
                        if (apiDet.getSearchRule() != null) {
                            // The search rule is nested inside list_info, so a new list_info
                            // object is made when none was supplied.
                            JSONObject listInfo = inputData.has("list_info") ? inputData.getJSONObject("list_info") : new JSONObject();
                            listInfo.put("search_criteria", apiDet.getSearchRule());
                            inputData.put("list_info", listInfo);
                        }
                    }
                    apiRequest = SDPAPIUtil.invokeListAPICall(apiEntityName, inputData, navInfo, apiDet.getAPIURL(), apiDet.getFirstTokenInPath(), loggedInUserId, skipAuthorization, apiDet.getFromClient(), convenienceOperation, apiDet.getConvenienceOperationParam(),transientObject,apiDet.isSkipBasicValidation());

                } else {
                    EntityOperation entityOp = apiDet.getEntityOperation();
                    // A non-empty convenience operation takes precedence over plain CRUD. The bulk
                    // form uses the entity ID list; the single form uses one entity ID and needs
                    // the input to be a JSONObject.
                    if (apiDet.getConvenienceOperation() != null && !apiDet.getConvenienceOperation().isEmpty()) {
                        if (apiDet.isBulkOperation()) {
                            apiRequest = SDPAPIUtil.invokeConvenienceOperation(apiEntityName, apiDet.getEntityIDs(), apiDet.getAPIURL(), entityOp, apiDet.getInputJSONObject(), loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getConvenienceOperation(), apiDet.getConvenienceOperationParam(), apiDet.getTrackKeys(), apiDet.getFromClient(), transientObject);
                        } else {
                            apiRequest = SDPAPIUtil.invokeConvenienceOperation(apiEntityName, apiCallEntityID, apiDet.getAPIURL(), entityOp,(JSONObject) apiDet.getInputJSONObject(), loggedInUserId, apiDet.getConvenienceOperation(), apiDet.getConvenienceOperationParam(), skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(), transientObject);
                        }
                    } else {
                        if (apiDet.isBulkOperation()) {
                            // Only ADD, UPDATE and DELETE are handled for bulk calls; any other
                            // operation leaves apiRequest null.
                            switch (entityOp) {
                                case ADD:
                                    JSONArray inputData = null;
                                    if (apiDet.getInputJSONObject() != null) {
                                        if (apiDet.getInputJSONObject() instanceof JSONObject) {
                                            // A single object is wrapped into a one-element array
                                            // so bulk add always receives a JSONArray.
                                            inputData = new JSONArray().put(apiDet.getInputJSONObject());
                                        } else {
                                            inputData = (JSONArray) apiDet.getInputJSONObject();
                                        }
                                    }
                                    apiRequest = SDPAPIUtil.invokeBulkAddAPI(apiEntityName, apiDet.getAPIURL(), inputData, loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(),transientObject,apiDet.getIsImport());
                                    break;
                                case UPDATE:
                                    JSONObject inputDataJSON = null;
                                    if (apiDet.getInputJSONObject() != null) {
                                        inputDataJSON = (JSONObject) apiDet.getInputJSONObject();
                                    }
                                    apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(apiEntityName, apiDet.getEntityIDs(), apiDet.getAPIURL(), inputDataJSON, loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(),transientObject,apiDet.getIsImport());
                                    break;
                                case DELETE:
                                    apiRequest = SDPAPIUtil.invokeBulkDelete(apiEntityName, apiDet.getEntityIDs(), apiDet.getAPIURL(), loggedInUserId, apiDet.isSkipBasicValidation(), skipAuthorization,apiDet.getFromClient(),transientObject);
                                    break;
                            }
                        } else {
                            // Single-entity input may be wrapped in an envelope. The inner object
                            // is taken from the entity's singular name first, then from its entity
                            // name. Example: {"item":{...}} with singular name "item" passes only
                            // the inner object.
                            JSONObject inputData = null;
                            if (apiDet.getInputJSONObject() != null) {
                                inputData = (JSONObject) apiDet.getInputJSONObject();
                                String singluarName = APIFrameworkUtil.getSingularName(navInfo, apiDet.getEntity(), null);
                                if (inputData.has(singluarName)) {
                                    inputData = inputData.getJSONObject(singluarName);
                                } else if (inputData.has(apiEntityName)) {
                                    inputData = inputData.getJSONObject(apiEntityName);
                                }
                            }
                            // Only ADD, UPDATE, DELETE and GET are dispatched; other operations
                            // leave apiRequest null.
                            switch (entityOp) {
                                case ADD:
                                    apiRequest = SDPAPIUtil.invokeAddAPI(apiEntityName, apiDet.getAPIURL(), inputData, loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(),transientObject,apiDet.getIsImport());
                                    break;
                                case UPDATE:
                                    apiRequest = SDPAPIUtil.invokeUpdateAPI(apiEntityName, apiCallEntityID, apiDet.getAPIURL(), inputData, loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(),transientObject,apiDet.getIsImport());
                                    break;
                                case DELETE:
                                    apiRequest = SDPAPIUtil.invokeDeleteAPI(apiEntityName, apiCallEntityID, apiDet.getAPIURL(), loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getFromClient(),transientObject);
                                    break;
                                case GET:
                                    apiRequest = SDPAPIUtil.invokeGetAPI(apiEntityName, apiCallEntityID, inputData, apiDet.getAPIURL(), loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getFromClient(),transientObject);
                                    break;
                            }
                        }
                    }
                }
                // The result is stored on the detail first and read back from it, so success or
                // failure is decided by InternalAPICallResult.
                apiDet.addAPIResult(apiRequest);
                InternalAPICallResult result = apiDet.getAPIResult();
                if (result.isAPICallSuccessfull()) {
                    addActionResult(result.getResultJSON());
                } else {
                    addActionFailure(result.getExceptionMessage());
                }

            } catch (IAMSecurityException iamSe) {
                String retErrorMessage = null;
                try {
                    retErrorMessage = SDPAPIUtil.getSecurityErrorResponse(iamSe).toString();
                    LOGGER.log(Level.SEVERE, "IAMSecurityException occured while validating json." + retErrorMessage + "\n", iamSe);
                    WF_LOGGER.logSevere("IAMSecurityException occured while validating json." + retErrorMessage + "\n", iamSe);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred in IAMSecurityException\n", e);
                    WF_LOGGER.logSevere("Exception occurred in IAMSecurityException\n", e);
                }
                apiDet.addAPIResult(iamSe, retErrorMessage);
                addActionFailure(retErrorMessage);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while invoking internal API call. \n", e);
                WF_LOGGER.logSevere("Exception occured while invoking internal API call. \n", e);
                apiDet.addAPIResult(e, e.getMessage());
                addActionFailure(e.getMessage());//NO I18N
            }
            // Reached after both the success and the failure paths, so callers can read the
            // outcome from this field or from additionalInfo.
            executedInternalAPICallResult = apiDet.getAPIResult();
            // Exposes the detail and its result to later workflow steps under the keys
            // "API_DETAIL" and "ACTION RESULT".
            actionResult.additionalInfo.put("API_DETAIL", apiDet);
            actionResult.additionalInfo.put("ACTION RESULT", apiDet.getAPIResult());
        } else {
            WF_LOGGER.logWarning("InternalAPICallDetail is empty");
        }
    }

    /**
     * Checks input only when it is non-null. For web requests it applies the JSON template rule
     * named "input_data" for the entity. Otherwise it builds a wrapper request at "/api/v3" plus
     * the URL, with the input as the input_data parameter and the upper-cased method, and
     * validates it. Returns true or throws.
     */
    public static boolean doSecurityFrameWorkValidation(String entityName, Object inputData, String apiURL, String httpMethod) throws Exception {
        if (inputData != null) {
            if (MDHThreadLocal.isRequestFromWeb()) {
                if (inputData instanceof JSONObject) {
                    JSONTemplateRule.validateJSONObject("input_data", (JSONObject) inputData, entityName);
                } else {
                    JSONTemplateRule.validateJSONObject("input_data", inputData.toString(), entityName);
                }
            } else {
                Map<String, String[]> parameterMap = new HashMap<>();
                String[] strParam = new String[1];
                strParam[0] = inputData.toString();
                parameterMap.put("input_data", strParam);
                String contextPath = null;
                Set webContextKeys = SecurityFilterProperties.getServiceWebContexts();
                if (webContextKeys != null) {
                    // Takes the first service context whose key contains "ROOT"; with several
                    // matches the set's iteration order decides, and with none the context path
                    // stays null.
                    for (Iterator keyIter = webContextKeys.iterator(); keyIter.hasNext(); ) {
                        String key = (String) keyIter.next();
                        if (key.contains("ROOT")) {
                            contextPath = key;
                            break;
                        }
                    }
                }
                APIRequestWrapper apiRequest = new APIRequestWrapper("/api/v3" + apiURL, contextPath, parameterMap);
                apiRequest.setMethod(httpMethod.toUpperCase());
                SecurityUtil.validateRequest(apiRequest);
            }
        }
        return true;
    }

    /**
     * Returns null for dispatchers built from a builder, since they never set apiDetail.
     */
    public InternalAPICallDetail getAPIDetailOutput() {
        if (apiDetail.isPresent()) {
            return apiDetail.get();
        } else {
            return null;
        }
    }

    /**
     * Runs without workflow context, so there is no entity holder and no operation chain.
     */
    public static InternalAPICallResult invokeInternalAPICall(InternalAPICallDetail inputAPIDetail) {
        return invokeInternalAPICall(inputAPIDetail,Optional.empty());
    }

    /**
     * With a workflow context, the entity holder comes from its bindings. The result is read from
     * the same detail object after fire returns, because fireAction stores it on that detail.
     */
    public static InternalAPICallResult invokeInternalAPICall(InternalAPICallDetail inputAPIDetail,Optional<WorkFlowExecutionIO> workFlowExecutionIO) {
        InternalAPICallActionDispatcher apiCallDispatcher = null;
        EntityDOHolder entityDOHolder = null;
        if (workFlowExecutionIO.isPresent()) {
            apiCallDispatcher = new InternalAPICallActionDispatcher(workFlowExecutionIO.get(),inputAPIDetail);
            entityDOHolder = workFlowExecutionIO.get().bindings;
        } else {
            apiCallDispatcher = new InternalAPICallActionDispatcher(inputAPIDetail);
        }
        apiCallDispatcher.fire(entityDOHolder);
        return apiCallDispatcher.getAPIDetailOutput().getAPIResult();
    }

    /**
     * Starts from the detail's own transient map. When the workflow context has operation info, it
     * makes sure a map exists and stores the chain under WORKFLOW_TRANSIENT_OBJECT. Returns null
     * when the detail has no map and there is no such context.
     */
    protected HashMap getTransientObj(InternalAPICallDetail apiDet)
    {
        HashMap transientObject = apiDet.getTransientObj();
        if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
            transientObject = transientObject == null ? new HashMap<>() : transientObject;
            WorkFlowTransientObject workFlowTransientObj = transientObject.containsKey("WORKFLOW_TRANSIENT_OBJECT") ? (WorkFlowTransientObject) transientObject.get("WORKFLOW_TRANSIENT_OBJECT") : new WorkFlowTransientObject();
            workFlowTransientObj.workFlowOperationInfoChain = workFlowExecutionIO.get().getWorkFlowOperationInfo();
            transientObject.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObj);
        }
        return transientObject;
    }

    /**
     * getAPIDetailInput calls this with "id" and casts the value to Long for the entity ID; the
     * holder must have a value for the field.
     */
    protected Object getValueFromDOHolder (EntityDOHolder entityDOHolder, String field, CRUDAPICallBuilder builder) {
        return entityDOHolder.getValue(new Variable(field)).getValue();
    }
}
