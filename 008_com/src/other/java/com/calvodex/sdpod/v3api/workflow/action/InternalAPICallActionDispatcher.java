/*
 * Runs an internal API call either as a workflow action or directly through the static
 * invokeInternalAPICall methods. The call detail is either handed in ready-made or built per
 * entity from a cloned builder, with URL placeholders filled from the entity bindings. fireAction
 * optionally validates the input, attaches the workflow operation chain to the transient map, then
 * chooses the list, convenience, bulk or single-entity invoke method by the detail's flags and
 * operation. The request or failure is recorded on the detail and published through
 * executedInternalAPICallResult and the action result's additional info.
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
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalAPICallActionDispatcher extends AbstractActionDispatcher {

	/**
	 * Set only by the ActionDetail constructor; used as a template when apiDetail is empty, so
	 * that each fired entity gets its own detail.
	 */
	protected InternalAPICallDetail.InternalAPICallBuilder internalAPICallBuilder;
	/**
	 * Result of the most recent fireAction that had a detail; stays null if no detail was
	 * available.
	 */
	public InternalAPICallDetail.InternalAPICallResult executedInternalAPICallResult;
	/**
	 * Ready-made detail from the first two constructors; when present it takes priority over the
	 * builder and is what getAPIDetailOutput returns.
	 */
	protected Optional<InternalAPICallDetail> apiDetail = Optional.empty();

	/**
	 * With no workflow IO and a null detail, getAPIDetailInput finds neither a detail nor a
	 * builder, so fireAction does nothing.
	 */
	public InternalAPICallActionDispatcher(InternalAPICallDetail apiDetail) {
		this.apiDetail = Optional.ofNullable(apiDetail);
	}

	public InternalAPICallActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, InternalAPICallDetail apiDetail) {
		super(workFlowExecutionIO, null);
		this.apiDetail = Optional.ofNullable(apiDetail);
	}

	/**
	 * The ActionDetail must be an InternalAPICallBuilder or the cast throws ClassCastException;
	 * apiDetail stays empty, so details are built per entity.
	 */
	public InternalAPICallActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail internalAPICallBuilder) {
		super(workFlowExecutionIO, internalAPICallBuilder);
		this.internalAPICallBuilder = (InternalAPICallDetail.InternalAPICallBuilder) internalAPICallBuilder;
		actionDetail = internalAPICallBuilder;
	}
	
	/**
	 * Replaces every $(entity_id) with the inherited entityID and every $(parent_entity_id) with
	 * the _parent.id binding, e.g. "/requests/$(entity_id)/notes" with entityID 5 becomes
	 * "/requests/5/notes". Returns null when the URL needs a parent ID but the binding has none.
	 */
	protected String replaceIDForAPIURL(EntityDOHolder entityDOHolder, String apiURL){
		apiURL = apiURL.replaceAll("\\$\\(entity_id\\)",entityID.toString());
		if (apiURL.contains("$(parent_entity_id)")) {
			if(entityDOHolder.getValue(new Variable("_parent.id")) == null) {
				return null;
			}
			Long parentID = (Long)entityDOHolder.getValue(new Variable("_parent.id")).getValue();
			apiURL = apiURL.replaceAll("\\$\\(parent_entity_id\\)", parentID.toString());
		}
		return apiURL;
	}
	
	/**
	 * Returns the ready-made detail unchanged on every fire. Otherwise it clones the builder so
	 * the shared template is never altered, unlocks the clone, fills the URL, resolves navigation
	 * info and sets the entity ID from the "id" binding. The builder must really be a
	 * CRUDAPICallBuilder for the cast to succeed. Returns null when bindings or builder are
	 * missing.
	 */
	protected InternalAPICallDetail getAPIDetailInput(EntityDOHolder entityDOHolder) throws Exception {
		
		if (apiDetail.isPresent()) {
			return apiDetail.get();
		}
		else if(entityDOHolder != null && internalAPICallBuilder != null) {
			InternalAPICallDetail.CRUDAPICallBuilder builder = (InternalAPICallDetail.CRUDAPICallBuilder) internalAPICallBuilder.clone();
			builder.markAsReadOnly(false);
			String apiURL = replaceIDForAPIURL(entityDOHolder, builder.getAPIURL());
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(apiURL);
			return builder.setEntityID((Long)entityDOHolder.getValue(new Variable("id")).getValue()).setAPIURL(apiURL).setNavInfo(navInfo).build();
		}
		else {
			return null;
		}
	}	
	
	@Override
	protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
		
		InternalAPICallDetail apiDet = getAPIDetailInput(entityDOHolder);
		
		// A null detail means there is nothing to call, so no result is recorded.
		if(apiDet != null) {
			
			try {
				// The entity name serves as the validation module and the operation supplies the
				// HTTP method.
				if(!apiDet.isSkipSecurityValidation()) {
					Object inputData = apiDet.getInputJSONObject();
					doSecurityFrameWorkValidation(apiDet.getEntity().getName(), inputData, apiDet.getAPIURL(), apiDet.getEntityOperation().getHttpMethod());
				}
				
				String apiEntityName = apiDet.getEntity().getName();
				Long apiCallEntityID = apiDet.getEntityID();
				// Falls back to the system user when the detail names no user.
				Long loggedInUserId = apiDet.getUserId() != null ? apiDet.getUserId() : ServiceDeskUtil.getInstance().getSystemUser();
				// Uses the detail's navigation info, else derives it from the URL, else leaves it
				// null.
				NavigationInfo navInfo = apiDet.getNavInfo() != null ? apiDet.getNavInfo() : (apiDet.getAPIURL() != null ? SDPAPIUtil.getNavigationInfo(apiDet.getAPIURL()) : null);
				Boolean skipAuthorization = apiDet.isSkipAuthorization();
				String convenienceOperation = apiDet.getConvenienceOperation();
				HashMap transientObject = apiDet.getTransientObj();

				// Only inside a workflow that has operation info: the chain is stored under
				// WORKFLOW_TRANSIENT_OBJECT, reusing an existing object there. A new map is
				// created if the detail had none; otherwise the detail's own map is modified.
				if(workFlowExecutionIO.isPresent() && (workFlowExecutionIO.get()).getWorkFlowOperationInfo().isPresent()){
					transientObject = transientObject == null ? new HashMap() : transientObject;
					WorkFlowTransientObject workFlowTransientObj = transientObject.containsKey("WORKFLOW_TRANSIENT_OBJECT") ? (WorkFlowTransientObject) transientObject.get("WORKFLOW_TRANSIENT_OBJECT") : new WorkFlowTransientObject();
					workFlowTransientObj.workFlowOperationInfoChain = workFlowExecutionIO.get().getWorkFlowOperationInfo();
					transientObject.put("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObj);
				}
				
				//The final request thrown out of this internal API Call
				APIRequest apiRequest =  null;
				
				// Explicit input is used as is and must be a JSONObject. Otherwise the input is
				// assembled; e.g. list info {row_count:10} plus a search rule S gives
				// {list_info:{row_count:10, search_criteria:S}}, and a search rule alone creates
				// list_info holding only search_criteria.
				if(apiDet.isGetListOperation()) {
					
					JSONObject inputData = new JSONObject();
					
					if(apiDet.getInputJSONObject() != null) {
						inputData = (JSONObject) apiDet.getInputJSONObject();
					}
					else {
						if(apiDet.getListInfo() != null) {
							inputData.put("list_info", apiDet.getListInfo());
						}
						if(apiDet.getFieldsReq() != null) {
							inputData.put("fields_required", apiDet.getFieldsReq());
						}
						if(apiDet.getSearchRule() != null) {
							JSONObject listInfo = inputData.has("list_info") ? inputData.getJSONObject("list_info") : new JSONObject(); 
							listInfo.put("search_criteria", apiDet.getSearchRule());
							inputData.put("list_info", listInfo);
						}
					}
					apiRequest = SDPAPIUtil.invokeListAPICall(apiEntityName, inputData, navInfo, apiDet.getAPIURL(), null, loggedInUserId, skipAuthorization, apiDet.getFromClient(), convenienceOperation, apiDet.getConvenienceOperationParam(), transientObject, apiDet.isSkipBasicValidation());
				}
				else {
					
					EntityOperation entityOp = apiDet.getEntityOperation();
					
					// A non-empty convenience operation takes precedence over plain CRUD. The bulk
					// variant passes the entity IDs and the raw input, which may be an object or
					// an array; the single variant casts the input to JSONObject.
					if (apiDet.getConvenienceOperation()!=null && !apiDet.getConvenienceOperation().isEmpty()) {
						
						if(apiDet.isBulkOperation()) {
							apiRequest = SDPAPIUtil.invokeConvenienceOperation(apiEntityName, apiDet.getEntityIDs(), apiDet.getAPIURL(), entityOp, apiDet.getInputJSONObject(), loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getConvenienceOperation(), apiDet.getConvenienceOperationParam(), apiDet.getTrackKeys(), apiDet.getFromClient(), transientObject);
						}
						else {
							apiRequest = SDPAPIUtil.invokeConvenienceOperation(apiEntityName, apiCallEntityID, apiDet.getAPIURL(), entityOp, (JSONObject)apiDet.getInputJSONObject(), loggedInUserId, apiDet.getConvenienceOperation(), apiDet.getConvenienceOperationParam(), skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(), transientObject);
						}
						
					}
					else if(apiDet.isBulkOperation()) {
						
						// Bulk ADD wraps a single object into a one-element array or takes an
						// array as given. UPDATE needs a JSONObject and DELETE takes no input. Any
						// other operation leaves apiRequest null.
						switch (entityOp) {
							case ADD:
								JSONArray inputData = null;								
								if(apiDet.getInputJSONObject() != null) {
									if(apiDet.getInputJSONObject() instanceof JSONObject) {
										inputData = new JSONArray().put(apiDet.getInputJSONObject());
									}
									else {
										inputData = (JSONArray)apiDet.getInputJSONObject();
									}
								}
								apiRequest = SDPAPIUtil.invokeBulkAddAPI(apiEntityName, apiDet.getAPIURL(), inputData, loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(), transientObject, apiDet.getIsImport());
								break;
							case UPDATE:
								JSONObject inputDataJSON = null;
								if(apiDet.getInputJSONObject() != null) {
									inputDataJSON = (JSONObject)apiDet.getInputJSONObject();
								}
								apiRequest =  SDPAPIUtil.invokeBulkUpdateAPI(apiEntityName, apiDet.getEntityIDs(), apiDet.getAPIURL(), inputDataJSON, loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(), transientObject, apiDet.getIsImport());
								break;
							case DELETE:
								apiRequest = SDPAPIUtil.invokeBulkDelete(apiEntityName, apiDet.getEntityIDs(), apiDet.getAPIURL(), loggedInUserId, apiDet.isSkipBasicValidation(), skipAuthorization, apiDet.getFromClient(), transientObject);
								break;
							default:
								break;
						}
					}
					else {
						
						// A wrapped payload is unwrapped by the singular name first, then by the
						// entity name, e.g. {"request":{...}} yields the inner object; otherwise
						// the input is passed whole.
						JSONObject inputData = null;
						if(apiDet.getInputJSONObject() != null) {
							inputData = (JSONObject)apiDet.getInputJSONObject();
							String singluarName = APIFrameworkUtil.getSingularName(navInfo, apiDet.getEntity(), null);
							if(inputData.has(singluarName)) {
								inputData = inputData.getJSONObject(singluarName);
							}
							else if(inputData.has(apiEntityName)) {
								inputData = inputData.getJSONObject(apiEntityName);
							}
						}
						
						// There is no default branch, so an unlisted operation leaves apiRequest
						// null, and that null is still recorded below.
						switch (entityOp) {
							case ADD: 
								apiRequest = SDPAPIUtil.invokeAddAPI(apiEntityName, apiDet.getAPIURL(), inputData, loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(), transientObject, apiDet.getIsImport());
								break;
							case UPDATE:
								apiRequest = SDPAPIUtil.invokeUpdateAPI(apiEntityName, apiCallEntityID, apiDet.getAPIURL(), inputData, loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getTrackKeys(), apiDet.getFromClient(), transientObject, apiDet.getIsImport());
								break;
							case DELETE:
								apiRequest = SDPAPIUtil.invokeDeleteAPI(apiEntityName, apiCallEntityID, apiDet.getAPIURL(), loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getFromClient(), transientObject);
								break;
							case GET: 
								apiRequest = SDPAPIUtil.invokeGetAPI(apiEntityName, apiCallEntityID, apiDet.getAPIURL(), loggedInUserId, skipAuthorization, apiDet.isSkipBasicValidation(), apiDet.getFromClient(), transientObject);
								break;
						} 
					}
					
				}
				
				// Reached only when no exception was thrown, so a success and a failure are never
				// both recorded.
				apiDet.addAPIResult(apiRequest);
				
			} catch(IAMSecurityException iamSe) {
				
				String retErrorMessage = null;
				try {
					retErrorMessage = SDPAPIUtil.getSecurityErrorResponse(iamSe).toString();
					WorkFlowRuleUtil.logWarningMessage(this,"IAMSecurityException occured while validating json. "+retErrorMessage);
					iamSe.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				apiDet.addAPIResult(iamSe, retErrorMessage);
				addActionFailure(retErrorMessage);
			} catch(Exception e) {
				WorkFlowRuleUtil.logSevereMessage(this,"Exception occured while invoking internal API call. "+e.getMessage());
				e.printStackTrace();
				apiDet.addAPIResult(e, e.getMessage());
				addActionFailure(e.getMessage());
			}
			
			// Runs after both success and failure, publishing the detail and its result under the
			// API_DETAIL and ACTION RESULT keys.
			executedInternalAPICallResult = apiDet.getAPIResult();
			actionResult.additionalInfo.put("API_DETAIL", apiDet);
			actionResult.additionalInfo.put("ACTION RESULT", apiDet.getAPIResult());
		}
		
	}

	/**
	 * Null input is not validated. Validation failures surface only as exceptions, so a normal
	 * return is always true. Web requests get a schema check of the input against the module's
	 * template. Other requests are rebuilt as a wrapped request with an input_data parameter, e.g.
	 * "/requests/5" becomes "/api/v3/requests/5", and validated with the upper-cased method.
	 */
	public static boolean doSecurityFrameWorkValidation(String module, Object inputData, String apiURL, String httpMethod) throws Exception {

		if(inputData != null) {
			if (MDHThreadLocal.isRequestFromWeb()) {
				// Validate the schema for the request.
				if(inputData instanceof JSONObject) {
					JSONTemplateRule.validateJSONObject("input_data", (JSONObject) inputData, module);
				}
				else {
					JSONTemplateRule.validateJSONObject("input_data", inputData.toString(), module);
				}
			} 
			else {
				Map<String,String[]> parameterMap = new HashMap();
				String strParam[] = new String[1];
				strParam[0] = inputData.toString();
				parameterMap.put("input_data", strParam);
				String contextPath = null;
				// Takes the first service web context whose key contains "ROOT" as the context
				// path; if none matches or the set is null, the path stays null.
				Set webContextKeys = SecurityFilterProperties.getServiceWebContexts();
				if(webContextKeys != null) {
					Iterator keyIter = webContextKeys.iterator();
					String key;
					while(keyIter.hasNext()) {
						key = (String)keyIter.next();
						if(key.contains("ROOT")) {
							contextPath = key;
							break;
						}
					}
				}
				APIRequestWrapper apiRequest = new APIRequestWrapper("/api/v3"+apiURL, contextPath, parameterMap);
				apiRequest.setMethod(httpMethod.toUpperCase());
				SecurityUtil.validateRequest(apiRequest);
			}
		}

		return true;
	}
	
	/**
	 * Returns null for builder-based dispatchers, because per-entity details are never stored in
	 * apiDetail.
	 */
	public InternalAPICallDetail getAPIDetailOutput() {
		if (apiDetail.isPresent()) {
			return apiDetail.get();
		} else {
			return null;
		}
	}
	
	/**
	 * Standalone call with no workflow, so no bindings and no operation chain are involved.
	 */
	public static InternalAPICallDetail.InternalAPICallResult invokeInternalAPICall(InternalAPICallDetail inputAPIDetail) {
		return invokeInternalAPICall(inputAPIDetail, Optional.empty());
	}
	
	/**
	 * With a workflow, its bindings become the entity holder and its operation chain is passed on.
	 * Without one, a null holder is passed, which the ready-made detail does not need.
	 */
	public static InternalAPICallDetail.InternalAPICallResult invokeInternalAPICall(InternalAPICallDetail inputAPIDetail, Optional<WorkFlowExecutionIO> workFlowExecutionIO) {
		
		InternalAPICallActionDispatcher apiCallDispatcher = null;
		EntityDOHolder entityDOHolder = null;
		if(workFlowExecutionIO.isPresent()) {
			apiCallDispatcher = new InternalAPICallActionDispatcher(workFlowExecutionIO.get(), inputAPIDetail);
			entityDOHolder = workFlowExecutionIO.get().bindings;
		}
		else {
			apiCallDispatcher = new InternalAPICallActionDispatcher(inputAPIDetail);
		}

		apiCallDispatcher.fire(entityDOHolder);
		// The result is read from the input detail itself, since the dispatcher was built around
		// that same instance.
		return apiCallDispatcher.getAPIDetailOutput().getAPIResult();
	}
	
}
