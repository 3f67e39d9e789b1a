/*
 * Carries one API call through its processing: the target entity and id, the operation, the parsed
 * input, the response holder, the caller's identity, and the policy flags that relax validation
 * and authorization. A request is built in one of two ways: from a servlet request, where the path
 * is parsed and the URL is validated, or from ready InputData for internal calls. Nested writes
 * become SubApiRequest children. Children share the parent's user and credential and forward their
 * events to it, so the top-level request collects them all. Transaction handling runs beginTxn,
 * then commitTxn to commit and fire the collected events, then endTxn to drop per-transaction
 * state.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.TxnInterface;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIRequest{
	public EntityOperation operation;
	public Entity entity;
	public  Long entityId;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public	 NavigationInfo navigationInfo;
	public boolean isJson=true;
	public InputData inputData;
	public EntityOrRelationshipResponse er;
	public AuthInfo authInfo;
	public String firstTokenInPath;
	/**
	 * Set to true only by the SubApiRequest constructor, and it makes beginTxn open nothing for
	 * that child.
	 */
	transient boolean isSubRequest = false;
	/**
	 * Held from beginTxn until endTxn, and stays null when no transaction was opened here, for
	 * example for a GET or a sub-request.
	 */
	transient TxnInterface.SDTransaction transaction = null;
	
	public List<SubApiRequest> subRequest = null;
	public APIResult result;
	/**
	 * When false, beginTxn opens nothing, but commitTxn still notifies listeners and broadcasts
	 * queued events without committing.
	 */
	public boolean beginNewTxn = true;
	public Long userId = null;
	ApiCredential credential = null;
	/**
	 * Filled by appendEvent from this request and its children. Each commitTxn passes the events
	 * to listeners and then clears the list.
	 */
	public List<EntityEvent> allEvents;
	public List<EntityEvent> bulkEvents;
	/**
	 * Broadcast after each commitTxn that gets past its first check; neither commitTxn nor endTxn
	 * clears this list.
	 */
	public List<QEvent> qEvents;
	public APIRequestPolicy requestPolicy = new APIRequestPolicy();

	/**
	 * Created on the first setTransientValue call. The transient keyword keeps Java serialization
	 * from writing it.
	 */
	private transient HashMap<String,Object> customObject=null;
	private boolean fillHtml=true;
	public String reqPath;
	
	public boolean isInternalReq = false;
	
	
	/**
	 * Objects queued by addToPreDBOperations, read back in insertion order through
	 * getPreDBOperationsIterator.
	 */
	private LinkedList<Object>  preDBOperationObjs= new LinkedList<Object>(); 
	
	@Deprecated
	public transient List<WorkFlow> postExecuteActions=new ArrayList<WorkFlow>(1);
	
	protected APIRequest(){
		
	}
	public boolean isInternalCall() {
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL;
	}

	public boolean isFromWebClient() {
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.SDP_CLIENT;
	}

	public boolean isFromMobileClient() {
		return requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
	}

	public boolean isSubRequest() {
		return isSubRequest;
	}

	/**
	 * A null result is ignored. The first non-null result is stored as it is, and later ones are
	 * merged into that same object.
	 */
	public void setResult(APIResult res) {
		if(res != null) {
			if(result != null) {
				result.merge(res);
			}else {
				result = res;
			}
		}
	}
	/**
	 * Returns null when no entity was resolved for the request.
	 */
	public APIHandler getAPIHandler() throws Exception {
		APIHandler handler = null;
		if(entity != null) {
			handler = entity.getHandlerInstance();
		}
		return handler;
	}
	public static APIRequest getInstance() throws Exception {
		return null;
	}
	/**
	 * Returns only the text before the first slash: "requests/5/notes" gives "requests". A null
	 * path throws NullPointerException.
	 */
	public static String getFirstTokenInPath(String path) {
		String[] splitted = path.split("/");
		return splitted[0];
	}
	/**
	 * Builds a client request from the servlet request and marks it as EXTERNAL_CLIENT with
	 * fromClient set, so the role and permission shortcuts for internal calls do not apply.
	 */
	public static APIRequest getInstance(HttpServletRequest request,HttpServletResponse response,EntityOperation operation)throws Exception {
		
		APIContext.storeAcceptsHeaderInfo(request);
		String reqPath = request.getPathInfo();
		URIParseResult uriParseResult  = EntityLocator.getURIParseResult(reqPath);
		APIContext.storeURIContext(uriParseResult);
		
		APIRequest apiReq = new APIRequest();
		apiReq.reqPath = reqPath;
		apiReq.firstTokenInPath = uriParseResult.firstTokenInPath;
		apiReq.requestPolicy.fromClient = true;
		apiReq.requestPolicy.requestSource = APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
		apiReq.convenienceOperationName = uriParseResult.convenienceOperationName;
		apiReq.convenienceOperationParam = uriParseResult.convenienceOperationParam;
		apiReq.entity = uriParseResult.entity;
		apiReq.entityId = uriParseResult.entityId;
		apiReq.navigationInfo = uriParseResult.navigationInfo;
		apiReq.operation = operation;
		apiReq.isJson = APIContext.isJSON();
		apiReq.inputData = InputData.constructInputData(uriParseResult, request, apiReq.isJson);
		// Built only after navigationInfo, entity, firstTokenInPath and inputData are set, because
		// the response's singular or plural name comes from them through isBulkOperation and
		// getEntityOrRelationshipName.
		apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
		apiReq.requestPolicy.skipBasicValidation = false;
		apiReq.credential = ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
		// The user id comes from the credential when there is one, and otherwise from
		// getMandatoryUserID.
		if(apiReq.credential != null) {
			apiReq.userId = apiReq.credential.getUserId();
		}else {
			apiReq.userId = ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID();
		}
		// Runs last, on the fully filled request, and any exception it throws leaves the caller
		// without a request.
		validateRequest(apiReq);
		return apiReq;
	}
	/**
	 * Works like the four-argument form, then sets the import flag. A null userid keeps the id
	 * taken from the credential or from getMandatoryUserID.
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo,
			boolean skipBasicValidation, EntityOperation operation, boolean isimport, Long userid) throws Exception {
		if(navigationInfo != null) {
			inputData.setParentInfoForBeanObjects(navigationInfo);
		}
		
		APIRequest apiReq = getInstance(inputData, navigationInfo, skipBasicValidation, operation);
		apiReq.requestPolicy.isImport = isimport;
		if(userid!= null){
			apiReq.userId = userid;
		}
		return apiReq;
	}
	/**
	 * Builds an internal request with no path parsing and no validateRequest call. requestSource
	 * stays INTERNAL_CALL and fromClient stays false, so isUserContainsPermission passes unless
	 * ROLE_CHECK is added to the policy.
	 */
	public static APIRequest getInstance(InputData inputData,NavigationInfo navigationInfo,boolean skipBasicValidation,EntityOperation operation)throws Exception {
		if(navigationInfo != null) {
			inputData.setParentInfoForBeanObjects(navigationInfo);
		}
		APIRequest apiReq = new APIRequest();
		apiReq.entity = inputData.getEntity();
		apiReq.entityId = inputData.getEntityId();
		apiReq.navigationInfo = navigationInfo;
		apiReq.operation = operation;
		
		apiReq.inputData = inputData;
		apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
		apiReq.requestPolicy.skipBasicValidation = skipBasicValidation;
		apiReq.credential = ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
		
		if(apiReq.credential != null) {
			apiReq.userId = apiReq.credential.getUserId();
		}else {
			apiReq.userId = ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID();
		}
		return apiReq;
	}
	
	/**
	 * Creates a child that takes this request's operation, user id and credential, and appends it
	 * to subRequest, which is created on first use. The child's er is built after its inputData is
	 * set, because isBulkOperation reads that input.
	 */
	private APIRequest addSubRequest(Field parentField,InputData inputData)throws Exception{
		SubApiRequest apiReq = new SubApiRequest(this, parentField);
		apiReq.entity = inputData.getEntity();
		apiReq.entityId = inputData.getEntityId();
		apiReq.inputData = inputData;
		apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
		apiReq.operation = operation;
		// With the feature on for the child's entity, the child gets a copy of the whole policy.
		// Otherwise it keeps a fresh default policy (INTERNAL_CALL, nothing skipped), with only
		// isImport copied.
		if(ExperimentalFeature.CLONE_REQUEST_POLICY.isEnabledForEntity(apiReq.entity)) {
			apiReq.requestPolicy = requestPolicy.clone();
		}else {
			apiReq.requestPolicy.isImport = requestPolicy.isImport;
		}
		
		if(subRequest == null) {
			subRequest = new ArrayList<>(1);
		}
		subRequest.add(apiReq);
		apiReq.userId = userId;
		apiReq.credential = credential;
		return apiReq;
	}
	
	public APIRequest addSubRequest(InputData inputData) throws Exception {
		SubApiRequest apiReq = (SubApiRequest) addSubRequest(null,inputData);
		return apiReq;
	}
	/**
	 * Unlike the one-argument form, the child also shares this request's navigationInfo, and its
	 * input beans are linked to that parent.
	 */
	public APIRequest addSubRequest(Field parentField,InputData inputData,boolean skipBasicValidation) throws Exception {
		SubApiRequest apiReq = (SubApiRequest) addSubRequest(parentField,inputData);
		apiReq.navigationInfo = navigationInfo;
		if(apiReq.navigationInfo != null) {
			apiReq.inputData.setParentInfoForBeanObjects(apiReq.navigationInfo);
		}
		apiReq.requestPolicy.skipBasicValidation = skipBasicValidation;
		return apiReq;
	}
	/**
	 * With isHighestPriority the child is moved from the end of subRequest to index 0. For
	 * example, with children [a, b], adding c this way gives [c, a, b].
	 */
	public APIRequest addSubRequest(Field parentField,InputData inputData,boolean skipBasicValidation,boolean isHighestPriority) throws Exception {
		SubApiRequest apiReq = (SubApiRequest) addSubRequest(parentField,inputData,skipBasicValidation);
		if(isHighestPriority) {
			subRequest.remove(apiReq);
			subRequest.add(0, apiReq);
		}
		
		return apiReq;
	}
	/**
	 * The request is bulk when the input holds an array of bean objects or a list of entity ids.
	 * It throws NullPointerException if inputData is not yet set.
	 */
	public boolean isBulkOperation() {
		return inputData.getBeanObjectArrayInInput()!= null || inputData.getEntityIDs() != null;
	}
	public boolean canBeginTxn() {
		return beginNewTxn;
	}
	public String getEntityOrRelationshipName() {
		if(isBulkOperation()) {
			return APIFrameworkUtil.getPluralName(navigationInfo, entity,firstTokenInPath);
		}
		return APIFrameworkUtil.getSingularName(navigationInfo, entity,firstTokenInPath);
	}
	/**
	 * Opens a transaction only for a top-level, non-GET request with beginNewTxn set. Sub-requests
	 * and GETs never open one here.
	 */
	public void beginTxn() throws Exception {
		if(!isSubRequest && operation!=EntityOperation.GET && beginNewTxn) {
			transaction = ApiInterfaceUtil.getTxnInterfaceImpl().beginTxn();
		}
	}
	/**
	 * Does nothing when beginNewTxn is true and no transaction was opened, for example for a GET,
	 * so its events are neither notified nor broadcast. Otherwise it commits any open transaction,
	 * then notifies after-DB listeners (skipped for imports) and global listeners. It clears
	 * allEvents so a later commit does not notify them again, and finally broadcasts each queued
	 * event.
	 */
	public void commitTxn() throws Exception {
		if(transaction != null || !beginNewTxn) {
			if(transaction != null) {
				ApiInterfaceUtil.getTxnInterfaceImpl().commitTxn(transaction);
			}
			
			if(allEvents != null) {
				if(!requestPolicy.isImport) {
					EntityListenerUtil.notifyAfterDBListeners(allEvents);
				}
			    EntityListenerUtil.notifyGlobalListeners(allEvents);
			    allEvents.clear();
			}
			if(qEvents != null) {
				for(QEvent qEvent: qEvents) {
					ApiInterfaceUtil.getApiInterfaceImpl().broadcast(qEvent);					
				}
			}
		}
	}
	/**
	 * Does not commit. It releases any open transaction and drops the collected events and
	 * children. A second call finds transaction null and only clears the fields again.
	 */
	public void endTxn() {
		if(transaction != null) {
			ApiInterfaceUtil.getTxnInterfaceImpl().endTxn(transaction);
			transaction = null;
		}
		allEvents = null;
		subRequest = null;
	}
	
	/**
	 * Returns true without a credential check only when authorization is skipped and ROLE_CHECK
	 * was not added to the policy's validations. With no credential the answer is false.
	 */
	public boolean isUserInRole(String role) {
		if(requestPolicy.skipAuthorization && !requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK)) {
			return true;
		}
		if(credential != null) {
			return credential.isUserInRole(role);
		}
		return false;
	}
	/**
	 * Collects the ids the URL targets: the id list for bulk input, a one-element array for a
	 * single id, or null when there is none. These go to validateURL together with the navigation
	 * info and entity.
	 */
	public static void  validateRequest(APIRequest apiRequest) throws Exception {
		Long[] ids ;
		ids = null;
		if(apiRequest.isBulkOperation()) {
			ids = apiRequest.inputData.getEntityIDs();
		}else if(apiRequest.inputData.getEntityId() != null){
			ids =new Long[] {apiRequest.inputData.getEntityId()};
		}
		APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.entity, ids);
	}

	/**
	 * A child request tied to its parent. Each kind of event is forwarded to the parent, and
	 * through any chain of children it reaches the top-level request, whose commitTxn fires it.
	 */
	public class SubApiRequest extends APIRequest{
		APIRequest parentReq = null;
		public Field parentField = null;
		public SubApiRequest(APIRequest parentReq,Field parentField) {
			this.parentReq = parentReq;
			// Sets the field inherited from APIRequest, which makes beginTxn skip this child.
			isSubRequest = true;
			this.parentField = parentField;
		}
		public void appendEvent(EntityEvent event) {
			parentReq.appendEvent(event);
		}
		public void appendBulkEvent(EntityEvent event) {
			parentReq.appendBulkEvent(event);
		}
		public void appendQEvent(QEvent qevent) {
			parentReq.appendQEvent(qevent);
		}
		public APIRequest getParentRequest() {
			return parentReq;
		}
		/**
		 * Every message goes to this child's response. Only FAILED ones also go to the parent, and
		 * through a chain of children up to the top-level response.
		 */
		public void addMessage(EntityMessages msg) {
			er.addMessages(msg);
			if(msg.getFinalStatus().equals(MessageType.FAILED)) {
				parentReq.addMessage(msg);
			}
		}
	}
	
	/**
	 * Returns true when the request did not come from a client and ROLE_CHECK was not added.
	 * Unlike isUserInRole, it looks at fromClient rather than skipAuthorization. Otherwise the
	 * credential decides, and no credential means false.
	 */
	public boolean isUserContainsPermission(Long id,String role) {
		if(!requestPolicy.fromClient && !requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK)) {
			return true;
		}
		if(credential != null) {
			return credential.isUserContainsPermission(id,role);
		}
		return false;
	}
	
	public void appendEvent(EntityEvent event) {
		if(allEvents==null) {
			allEvents = new ArrayList<>();
		}
		allEvents.add(event);
	}
	
	public void appendBulkEvent(EntityEvent event) {
		if(bulkEvents == null) {
			bulkEvents = new ArrayList<>();
		}
		bulkEvents.add(event);
	}
	public void appendQEvent(QEvent qevent) {
		if(qEvents == null) {
			qEvents = new ArrayList<>();
		}
		qEvents.add(qevent);
	}
	public void addMessage(EntityMessages message) {
		er.addMessages(message);
	}
	public List<EntityEvent> getAllEvents() {
		return allEvents;
	}
	
	/**
	 * Returns null both for a missing key and for a key stored with a null value.
	 */
	public Object getTransientValue(String key) {
		if(customObject!=null && customObject.containsKey(key)) {
			return customObject.get(key);
		}
		return null;
	}
	public void setTransientValue(String key , Object value) {
		if(customObject ==null) {
			customObject = new HashMap<String,Object>();
		}
		customObject.put(key, value);
	}
	public void addToPreDBOperations(Object obj)
	{
		preDBOperationObjs.add(obj);
	}
	
	public Iterator<Object> getPreDBOperationsIterator()
	{
		return preDBOperationObjs.listIterator();
	}
	public boolean isFillHtml() {
		return fillHtml;
	}
	public void setFillHtml(boolean fillHtml) {
		this.fillHtml = fillHtml;
	}
	@Deprecated
	void appendTransientValuesFrom(APIRequest req) {
		if(req.customObject != null && !req.customObject.isEmpty()) {
			if(customObject ==null) {
				customObject = new HashMap<>();
			}
			for(Map.Entry<String, Object> entry:req.customObject.entrySet()) {
				customObject.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Whether the request moves records to the trash or restores them from it (the move_to_trash and
	 * restore_from_trash operations).
	 */
	public boolean isTrashOperation() {
		// Calling equals on the literal makes a null convenienceOperationName give false rather
		// than throw.
		return "move_to_trash".equals(convenienceOperationName) || "restore_from_trash".equals(convenienceOperationName);
	}

	/** Whether the request restores records (restore_from_trash, or a custom module's restore operation). */
	public boolean isRestoreOperation() {
		return "restore_from_trash".equals(convenienceOperationName) || "restore".equals(convenienceOperationName);
	}
}
