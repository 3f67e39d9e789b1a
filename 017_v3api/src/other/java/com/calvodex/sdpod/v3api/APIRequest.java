/*
 * Represents one API call on an entity, either built from an HTTP request or built in code from
 * InputData, and carries its input, response, user and transaction state. The HTTP factory parses
 * the path, stores the Accept and URI details in APIContext, builds the response and validates the
 * URL. Sub-requests created through addSubRequest share their parent's authorized entities and
 * hand their events and failed messages up to it. The transaction must run in order: beginTxn,
 * then commitTxn (which commits and fires the collected events), then endTxn (which releases the
 * transaction and drops the events and sub-requests).
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.AuthorizedEntities;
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
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIRequest {

    public EntityOperation operation;
    public Entity entity;
    public Long entityId;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public NavigationInfo navigationInfo;
    public boolean isJson = false;
    /**
     * Must be set before isBulkOperation or getEntityOrRelationshipName is called, because both
     * read it.
     */
    public InputData inputData;
    public EntityOrRelationshipResponse er;
    @Deprecated public boolean skipBasicValidation = false;
    @Deprecated public boolean skipAuthorization = false;
    @Deprecated public boolean fromClient = false;
    public AuthInfo authInfo;
    public String firstTokenInPath;
    private AuthorizedEntities authorizedEntities = new AuthorizedEntities();
    /**
     * Set to true only by the SubApiRequest constructor; it stops beginTxn from opening a
     * transaction.
     */
    transient boolean isSubRequest = false;
    /**
     * Non-null only between a beginTxn that opened a transaction and the next endTxn.
     */
    transient TxnInterface.SDTransaction transaction = null;
    public List<SubApiRequest> subRequest = null;
    @Deprecated public boolean isCascadeDelete = false;
    public APIResult result;
    /**
     * When false, commitTxn still fires the collected events even though no transaction was
     * opened.
     */
    public boolean beginNewTxn = true;
    public Long userId = null;
    /**
     * Stays null when no credential is available; a client request without one then fails every
     * role and permission check.
     */
    ApiCredential credential = null;
    @Deprecated public Boolean isImport = false;
    /**
     * Created lazily by appendEvent; sub-requests add to their parent's list instead of their own.
     */
    public List<EntityEvent> allEvents; //used to notify all events which are to be notified at the end
    public List<WorkFlow> postExecuteActions = new ArrayList<>(1);
    public APIRequestPolicy requestPolicy = new APIRequestPolicy();
    /**
     * Created lazily on the first setTransientValue call.
     */
    private transient HashMap<String, Object> customObject = null;

    private LinkedList<Object> preDBOperationObjs = new LinkedList<Object>();

    protected APIRequest() {
    }

    public boolean isSubRequest() {
        return this.isSubRequest;
    }

    /**
     * Call this API to set result from a processor.
     *
     * @param res
     */
    public void setResult(APIResult res) {
        // A null result is ignored; later results are merged into the first one, subject to
        // APIResult.merge's name match.
        if (res != null) {
            if (this.result != null) {
                this.result.merge(res);
            } else {
                this.result = res;
            }
        }
    }

    /**
     * Invokes EntityLocator and returns APIHandler for this APIRequest's entity.
     *
     * @return
     * @throws Exception
     */
    public APIHandler getAPIHandler() throws Exception {
        APIHandler handler = null;
        if (this.entity != null) {
            handler = EntityLocator.getEntityHandler(this.entity);
        }

        return handler;
    }

    /**
     * Always returns null.
     *
     * @throws Exception
     */
    public static APIRequest getInstance() throws Exception {
        // Always returns null.
        return null;
    }

    /**
     * Returns the first Entity Token in a String
     *
     * @param path
     * @return
     */
    public static String getFirstTokenInPath(String path) {
        // Returns the text before the first slash: "requests/5/notes" gives "requests", while a
        // path that starts with a slash gives an empty string.
        String[] splitted = path.split("/");
        return splitted[0];
    }

    /**
     * Returns a APIRequest Object. Will throw exeception while invalid URI access.
     *
     * @param request
     * @param response
     * @param operation
     * @return
     * @throws Exception
     */
    public static APIRequest getInstance(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws Exception {
        // Must run before APIContext.isJSON below, because isJSON reads the flag that this call
        // stores.
        APIContext.storeAcceptsHeaderInfo(request);
        String reqPath = request.getPathInfo();
        URIParseResult uriParseResult = EntityLocator.getURIParseResult(reqPath);
        APIContext.storeURIContext(uriParseResult);

        APIRequest apiReq = new APIRequest();
        apiReq.firstTokenInPath = uriParseResult.firstTokenInPath;
        apiReq.fromClient = true;
        apiReq.convenienceOperationName = uriParseResult.convenienceOperationName;
        apiReq.convenienceOperationParam = uriParseResult.convenienceOperationParam;
        apiReq.entity = uriParseResult.entity;
        apiReq.entityId = uriParseResult.entityId;
        apiReq.navigationInfo = uriParseResult.navigationInfo;
        apiReq.operation = operation;
        apiReq.isJson = APIContext.isJSON();
        apiReq.inputData = InputData.constructInputData(uriParseResult, request, apiReq.isJson);
        // Built only after inputData is assigned, because the name and bulk flag are both derived
        // from the input.
        apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
        apiReq.skipBasicValidation = false;
        // Takes the user from the credential when there is one, and otherwise from the mandatory
        // user ID.
        apiReq.credential = ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
        if (apiReq.credential != null) {
            apiReq.userId = apiReq.credential.getUserId();
        } else {
            apiReq.userId = ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID();
        }
        // Throws for an invalid URL, so such a request is never returned to the caller.
        validateRequest(apiReq);
        apiReq.requestPolicy.fromClient = true;
        return apiReq;
    }

    /* Builds a request flagged as import, optionally for the given user */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipBasicValidation, EntityOperation operation, boolean isimport, Long userid) throws Exception {
        if (navigationInfo != null) {
            inputData.setParentInfoForBeanObjects(navigationInfo);
        }
        // Builds the request through the four-argument factory, then marks the import flag on both
        // the legacy field and the policy. userid replaces the derived user only when it is
        // non-null.
        APIRequest apiReq = getInstance(inputData, navigationInfo, skipBasicValidation, operation);
        apiReq.isImport = isimport;
        apiReq.requestPolicy.isImport = isimport;
        if (userid != null) {
            apiReq.userId = userid;
        }
        return apiReq;
    }

    /**
     * Unlike the HTTP factory, this one skips URI parsing and validateRequest, and leaves
     * fromClient false, so every role and permission check on the result passes.
     */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipBasicValidation, EntityOperation operation) throws Exception {
        if (navigationInfo != null) {
            inputData.setParentInfoForBeanObjects(navigationInfo);
        }
        APIRequest apiReq = new APIRequest();


        apiReq.entity = inputData.getEntity();
        apiReq.entityId = inputData.getEntityId();
        apiReq.navigationInfo = navigationInfo;
        apiReq.operation = operation;
        apiReq.inputData = inputData;
        apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());

        apiReq.skipBasicValidation = skipBasicValidation;
        apiReq.requestPolicy.skipBasicValidation = skipBasicValidation;
        apiReq.credential = ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
        if (apiReq.credential != null) {
            apiReq.userId = apiReq.credential.getUserId();
        } else {
            apiReq.userId = ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID();
        }
        return apiReq;
    }

    /**
     * This method can be used to add SubRequest
     *
     * @param inputData
     * @param skipBasicValidation - set it to false
     * @return
     * @throws Exception
     */
    public APIRequest addSubRequest(Field parentField, InputData inputData, boolean skipBasicValidation) throws Exception {
        // Inner-class creation ties the sub-request to this request; its constructor marks it as a
        // sub-request, so it never opens its own transaction.
        SubApiRequest apiReq = this.new SubApiRequest(this, parentField);
        apiReq.entity = inputData.getEntity();
        apiReq.entityId = inputData.getEntityId();
        apiReq.inputData = inputData;
        // The sub-request inherits the parent's navigation, operation, user and credential; only
        // the entity, ID and input come from inputData.
        apiReq.navigationInfo = navigationInfo;
        if (apiReq.navigationInfo != null) {
            apiReq.inputData.setParentInfoForBeanObjects(apiReq.navigationInfo);
        }
        apiReq.er = new EntityOrRelationshipResponse(apiReq.getEntityOrRelationshipName(), apiReq.isBulkOperation());
        apiReq.skipBasicValidation = skipBasicValidation;
        apiReq.requestPolicy.skipBasicValidation = skipBasicValidation;
        apiReq.operation = this.operation;
        if (this.subRequest == null) {
            this.subRequest = new ArrayList<>(1);
        }
        this.subRequest.add(apiReq);
        apiReq.userId = this.userId;
        apiReq.credential = this.credential;
        return apiReq;
    }

    public APIRequest addSubRequest(Field parentField, InputData inputData, boolean skipBasicValidation, boolean isHighestPriority) throws Exception {
        SubApiRequest apiReq = (SubApiRequest) addSubRequest(parentField, inputData, skipBasicValidation);
        // A high-priority sub-request is moved to index 0, ahead of those added earlier.
        if (isHighestPriority) {
            subRequest.remove(apiReq);
            this.subRequest.add(0, apiReq);
        }

        return apiReq;
    }

    public boolean isBulkOperation() {
        // A request counts as bulk when the input holds a bean array or a list of IDs; for
        // example, one bean with a single ID is not bulk.
        return inputData.getBeanObjectArrayInInput() != null || inputData.getEntityIDs() != null;
    }

    public boolean canBeginTxn() {
        return this.beginNewTxn;
    }

    public String getEntityOrRelationshipName() {
        if (this.isBulkOperation()) {
            // Bulk requests answer under the plural name and single requests under the singular
            // name.
            return APIFrameworkUtil.getPluralName(navigationInfo, entity, this.firstTokenInPath);
        } else {
            return APIFrameworkUtil.getSingularName(navigationInfo, entity, this.firstTokenInPath);
        }
    }

    /**
     * Begins a DB Txn for a top-level, non-GET request that may begin one.
     *
     * @throws Exception
     */
    public void beginTxn() throws Exception {
        // A transaction opens only for a top-level, non-GET request that is allowed to begin one;
        // a GET leaves transaction null.
        if (!isSubRequest && this.operation != EntityOperation.GET && this.beginNewTxn) {
            transaction = ApiInterfaceUtil.getTxnInterfaceImpl().beginTxn();
        }
    }

    /**
     * Commits a started DB Txn and notifies after update events (if any).
     *
     * @throws Exception
     */
    public void commitTxn() throws Exception {
        // Events fire when a transaction was opened or when beginNewTxn is false. A GET with
        // beginNewTxn still true opens no transaction, so its collected events are not fired here.
        if (transaction != null || !beginNewTxn) {
            if (transaction != null) {
                ApiInterfaceUtil.getTxnInterfaceImpl().commitTxn(transaction);
            }
            if (allEvents != null) {
                // Import requests skip the after-DB listeners, but the global listeners still run.
                if (!this.requestPolicy.isImport) {
                    EntityListenerUtil.notifyAfterDBListeners(allEvents);
                }
                EntityListenerUtil.notifyGlobalListeners(allEvents);
                // The list is cleared so that a second commitTxn does not fire the same events
                // again.
                allEvents.clear();
            }
        }
    }

    /**
     * Ends the DB Txn finally.
     */
    public void endTxn() {
        // Safe to call repeatedly. Because it drops allEvents and subRequest, any event still
        // pending when it runs before commitTxn is never fired.
        if (transaction != null) {
            ApiInterfaceUtil.getTxnInterfaceImpl().endTxn(transaction);
            transaction = null;
        }
        allEvents = null;
        subRequest = null;
    }

    public boolean isUserInRole(String role) {
        // Requests not marked as client requests pass every role check.
        if (this.fromClient) {
            if (credential != null) {
                return credential.isUserInRole(role);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static void validateRequest(APIRequest apiRequest) throws Exception {
        // Bulk requests validate their whole ID list, a single request validates one ID, and a
        // request with no ID passes null.
        Long ids[] = null;
        if (apiRequest.isBulkOperation()) {
            ids = apiRequest.inputData.getEntityIDs();
        } else {
            if (apiRequest.inputData.getEntityId() != null) {
                ids = new Long[]{apiRequest.inputData.getEntityId()};
            }
        }
        APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.entity, ids);
    }

    public AuthorizedEntities getAuthorizedEntities() {
        return this.authorizedEntities;
    }

    public void appendEvent(EntityEvent event) {
        if (this.allEvents == null) {
            this.allEvents = new ArrayList<>();
        }
        this.allEvents.add(event);
    }

    public void addMessage(EntityMessages message) {
        this.er.addMessages(message);
    }

    public List<EntityEvent> getAllEvents() {
        return this.allEvents;
    }

    public class SubApiRequest extends APIRequest {

        APIRequest parentReq = null;
        /**
         * Denotes the parent field as per Entity which was the cause for this sub-request.
         */
        public Field parentField = null;

        /**
         * @param parentReq
         * @param parentField
         */
        public SubApiRequest(APIRequest parentReq, Field parentField) {
            this.parentReq = parentReq;
            this.isSubRequest = true;
            this.parentField = parentField;
        }

        /**
         * This API overrides the API in APIRequest and returns parents Authorized Entities.
         * Sub-Request shall not process this rather derives from it's Parent.
         *
         * @return
         */
        @Override
        public AuthorizedEntities getAuthorizedEntities() {
            // Reads the parent's field directly, so a parent and all its sub-requests share one
            // AuthorizedEntities.
            return this.parentReq.authorizedEntities;
        }

        @Override
        public void appendEvent(EntityEvent event) {
            // Forwarding goes through the parent's own appendEvent, so events from nested
            // sub-requests climb up to the top-level request's list.
            this.parentReq.appendEvent(event);
        }

        public APIRequest getParentRequest() {
            return this.parentReq;
        }

        @Override
        public void addMessage(EntityMessages msg) {

            // Every message stays on the sub-request's own response; only messages with a FAILED
            // final status are also copied to the parent, and from there up the chain.
            this.er.addMessages(msg);
            if (msg.getFinalStatus().equals(MessageType.FAILED)) {
                this.parentReq.addMessage(msg);
            }
        }
    }

    public boolean isUserContainsPermission(Long id, String role) {
        // Same rule as isUserInRole: non-client requests pass, and a client request with no
        // credential fails.
        if (this.fromClient) {
            if (credential != null) {
                return credential.isUserContainsPermission(id, role);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Is used to acquire a transient object for this request
     *
     * @param key - key to be associated to query the value
     * @return Object
     */
    public Object getTransientValue(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        if (this.customObject != null && this.customObject.containsKey(key)) {
            return this.customObject.get(key);
        }
        return null;
    }

    /**
     * Is used to set a transient object in this request
     *
     * @param key   - key to be used to query
     * @param value - any valid object
     */
    public void setTransientValue(String key, Object value) {
        if (this.customObject == null) {
            this.customObject = new HashMap<>();
        }
        this.customObject.put(key, value);
    }

    public void addToPreDBOperations(Object obj) {
        this.preDBOperationObjs.add(obj);
    }

    public Iterator<Object> getPreDBOperationsIterator() {
        // Yields objects in the order they were added; removing through the iterator deletes them
        // from this request's list.
        return this.preDBOperationObjs.listIterator();
    }
}
