/*
 * Describes one in-process call to the v3 API made by a workflow action, and carries the outcome
 * of that call. The nested builders fill a blank InternalAPICallDetail held in their apiDetail
 * field. build() copies those fields into a fresh instance and checks that the combination is
 * consistent, and buildAndInvoke passes the result to InternalAPICallActionDispatcher. The static
 * factories start from either an Entity with IDs and JSON input, or a URL: EntityLocator parses
 * the URL's path, and its query string supplies ids and input_data. addAPIResult later stores an
 * InternalAPICallResult built from the finished APIRequest or from an exception.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.HashMap;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalAPICallDetail {
    
    /**
     * Both loggers get the same severe message when the user-id lookup fails during build or when
     * the URL constructor cannot parse its URL.
     */
    private static final Logger LOGGER = Logger.getLogger(InternalAPICallDetail.class.getName());
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(InternalAPICallDetail.class.getSimpleName());

    /**
     * Only GetListAPICallBuilder sets this. When it is true, build requires the GET operation, and
     * only then does it accept searchRule, fieldsReq or listInfo.
     */
    private boolean isGetListOperation = false;
    /**
     * Only BulkAPICallBuilder sets this. When it is true, build requires entityIDs or a
     * convenience operation instead of a single entityID.
     */
    private boolean isBulkOperation = false;
    /**
     * Both skip flags start as true. Once skipSecurityValidation is set to false, build also
     * requires apiURL to be non-null.
     */
    private boolean skipAuthorization = true;
    private boolean skipSecurityValidation = true;
    private Entity entity;
    private Long entityID;
    private Long[] entityIDs;
    private EntityOperation entityOperation;
    /**
     * Typed as Object so callers can pass any input shape. GetListAPICallBuilder.setListInfo casts
     * it to JSONObject when it writes list_info back into it.
     */
    private Object inputJSONObject;
    private NavigationInfo navInfo;
    /**
     * A non-null convenience operation relaxes the build checks: bulk calls no longer need
     * entityIDs, and UPDATE calls no longer need an entityID or input data.
     */
    private String convenienceOperation;
    private String convenienceOperationParam;
    private boolean skipBasicValidation = false;
    private boolean fromClient = false;
    /**
     * If this is still null when the detail is built, the constructor fills it with the current
     * user from ServiceDeskUtil, or failing that the system user.
     */
    private Long userId;
    private boolean trackKeys = false;
    /**
     * Raw map of extra values passed along with the call. setEntityInternalEvent keeps a
     * WorkFlowTransientObject in it under the key "WORKFLOW_TRANSIENT_OBJECT".
     */
    private HashMap transientObj;
    private boolean isImport = false;
    private JSONObject searchRule;
    private JSONArray fieldsReq;
    private JSONObject listInfo;
    /**
     * The URL factories strip the query before storing the URL, so it holds only the path. The URL
     * constructor and setAPIURL store their argument exactly as given.
     */
    private String apiURL;
    private String firstTokenInPath;

    /**
     * Stays null until one of the addAPIResult overloads runs.
     */
    private InternalAPICallResult internalAPIResult;
    
    public boolean isGetListOperation(){
        return isGetListOperation;
    }
    
    public boolean isBulkOperation(){
        return isBulkOperation;
    }
    
    public JSONObject getSearchRule(){
        return searchRule;
    }
    
    public JSONArray getFieldsReq(){
        return fieldsReq;
    }
    
    public JSONObject getListInfo(){
        return listInfo;
    }

    public boolean isSkipAuthorization(){
        return skipAuthorization;
    }

    public boolean isSkipSecurityValidation(){
        return skipSecurityValidation;
    }
    
    public Entity getEntity(){
        return entity;
    }
    
    public Long getEntityID(){
        return entityID;
    }
    
    /**
     * Returns the builder's own array, not a copy, so changing its elements changes this detail's
     * IDs.
     */
    public Long [] getEntityIDs(){
        return entityIDs;
    }
    
    public EntityOperation getEntityOperation(){
        return entityOperation;
    }
    
    public Object getInputJSONObject(){
        return inputJSONObject;
    }
    
    public NavigationInfo getNavInfo(){
        return navInfo;
    }
    
    public String getConvenienceOperation(){
        return convenienceOperation;
    }
    
    public String getConvenienceOperationParam(){
        return convenienceOperationParam;
    }
    
    public boolean isSkipBasicValidation(){
        return skipBasicValidation;
    }
    
    public boolean getFromClient(){
        return fromClient;
    }
    
    public Long getUserId(){
        return userId;
    }
    
    public boolean getTrackKeys(){
        return trackKeys;
    }

    /**
     * The same map instance is shared by the builder and every detail built from it, so a later
     * setTransientValue on the builder is also visible here.
     */
    public HashMap getTransientObj(){
        return transientObj;
    }

    public boolean getIsImport(){
        return isImport;
    }

    public String getAPIURL() {
        return apiURL;
    }

    public String getFirstTokenInPath() {
        return firstTokenInPath;
    }
    
    private InternalAPICallDetail(){
        // skipAuthorization and skipSecurityValidation default to true; builders change them when needed
    }
    
    /**
     * skipValidation is true when clone copies a builder's draft and false when build creates the
     * final detail. Every field is copied by reference. If userId is missing, it is resolved here,
     * so a cloned draft also receives a user id.
     */
    private InternalAPICallDetail(InternalAPICallBuilder apiBuilder , boolean skipValidation ){

        isGetListOperation = apiBuilder.apiDetail.isGetListOperation;
        isBulkOperation = apiBuilder.apiDetail.isBulkOperation;
        skipSecurityValidation = apiBuilder.apiDetail.skipSecurityValidation;
        skipAuthorization = apiBuilder.apiDetail.skipAuthorization;
        entity = apiBuilder.apiDetail.entity;
        entityID = apiBuilder.apiDetail.entityID;
        entityIDs = apiBuilder.apiDetail.entityIDs;
        entityOperation = apiBuilder.apiDetail.entityOperation;
        inputJSONObject = apiBuilder.apiDetail.inputJSONObject;
        navInfo = apiBuilder.apiDetail.navInfo;
        convenienceOperation = apiBuilder.apiDetail.convenienceOperation;
        convenienceOperationParam = apiBuilder.apiDetail.convenienceOperationParam;
        skipBasicValidation = apiBuilder.apiDetail.skipBasicValidation;
        fromClient = apiBuilder.apiDetail.fromClient;
        userId = apiBuilder.apiDetail.userId;
        // Lookup failures are logged and swallowed. If both lookups fail, userId stays null and
        // the detail is still built.
        if (userId == null) {
            try {
                userId = ServiceDeskUtil.getInstance().getUserId();
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting user id\n",e);
                WF_LOGGER.logSevere("Exception while getting user id\n", e);
            }
            if (userId == null) {
                try {
                    userId = ServiceDeskUtil.getInstance().getSystemUser();
                }
                catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while getting system user id \n",e);
                    WF_LOGGER.logSevere("Exception while getting system user id \n", e);
                }
            }
        }
        trackKeys = apiBuilder.apiDetail.trackKeys;
        transientObj = apiBuilder.apiDetail.transientObj;
        isImport = apiBuilder.apiDetail.isImport;
        searchRule = apiBuilder.apiDetail.searchRule;
        fieldsReq = apiBuilder.apiDetail.fieldsReq;
        listInfo = apiBuilder.apiDetail.listInfo;
        apiURL = apiBuilder.apiDetail.apiURL;
        firstTokenInPath = apiBuilder.apiDetail.firstTokenInPath;

        // The checks run in a fixed order, and the first failure throws. For example,
        // getBuilderForUpdateAPI(entity, null, json) with no convenience operation passes the
        // operation, entity and list checks, then fails with "Entity ID is mandatory".
        if(!skipValidation) {

            if (entityOperation == null) {
                throw new WorkFlowException("Entity Operation not set");
            }
            if (entity == null) {
                throw new WorkFlowException("Entity is mandatory");
            }

            // Security validation needs the URL, so turning skipSecurityValidation off on an
            // entity-based builder with no URL fails here.
            if (!skipSecurityValidation && apiURL == null) {
                throw new WorkFlowException("apiURL is mandatory for Security validation");
            }

            // A list call must use GET. Setting any other operation on a GetListAPICallBuilder is
            // rejected.
            if (isGetListOperation) {
                if (entityOperation != EntityOperation.GET) {
                    throw new WorkFlowException("Wrong Entity Operation is set for GET LIST operation");
                }
            } else {
                // For any call that is not a list call, list-only fields must all be null, even
                // when the operation is GET.
                if(searchRule != null || fieldsReq != null || listInfo != null){
                    throw new WorkFlowException("SearchRule, FieldsRequired, ListInfo are supported only for GET LIST operation");
                }
                // Example: getBuilderForBulkAPI(url, DELETE) on a URL with no ids parameter leaves
                // entityIDs null. Unless the parsed path produced a convenience operation, the
                // call fails here.
                if (isBulkOperation) {
                    if (entityIDs == null && convenienceOperation == null) {
                        throw new WorkFlowException("Entity IDs array is mandatory for this entityOperation");
                    }
                } else if (entityID == null && entityOperation == EntityOperation.UPDATE && convenienceOperation == null) {
                    throw new WorkFlowException("Entity ID is mandatory for this entityOperation");
                }

                // UPDATE also needs input data unless a convenience operation supplies the action.
                // ADD is not checked for input here.
                if (inputJSONObject == null && entityOperation == EntityOperation.UPDATE && convenienceOperation == null) {
                    throw new WorkFlowException("Input Data is mandatory for UPDATE Operation");
                }
            }
        }
    }
        
    /**
     * V is the concrete builder type, so every setter returns that subtype and chained calls can
     * still reach subtype methods such as setEntityID. apiDetail is the mutable draft that build
     * copies from.
     */
    public static class InternalAPICallBuilder<V extends InternalAPICallBuilder<V>> extends AbstractActionDetail<V>{

        /**
         * The draft comes from the private no-argument constructor, so it starts with the same
         * defaults as a fresh detail: both skip flags true and everything else false or null.
         */
        protected InternalAPICallDetail apiDetail = new InternalAPICallDetail();

        /**
         * Marks the builder with the internal-API-call action type after calling the parent
         * constructor that takes no arguments.
         */
        private InternalAPICallBuilder(){
            super();
            this.actionType = WorkFlowConfig.ActionType.INTERNAL_API_CALL_ACTION;
        }
        
        /**
         * Passes the module, the action type and the dispatcher class to the parent. This
         * constructor leaves the draft's fields at their defaults.
         */
        public InternalAPICallBuilder(String module, Class actionDispatcherClass){
            super(module, WorkFlowConfig.ActionType.INTERNAL_API_CALL_ACTION, actionDispatcherClass);
        }

        /**
         * If parsing throws, the failure is only logged, and every field is left unset, apiURL
         * included. The error then surfaces at build: the entity check fails with "Entity is
         * mandatory", or the operation check fails first if no operation was set.
         */
        public InternalAPICallBuilder(String url ){
            super();
            try {
                URIParseResult uriParseResult = EntityLocator.getURIParseResult(url);
                apiDetail.apiURL = url;
                apiDetail.entity = uriParseResult.entity;
                apiDetail.entityID = uriParseResult.entityId;
                apiDetail.navInfo = uriParseResult.navigationInfo;
                apiDetail.convenienceOperation = uriParseResult.convenienceOperationName;
                apiDetail.convenienceOperationParam = uriParseResult.convenienceOperationParam;
                apiDetail.firstTokenInPath = uriParseResult.firstTokenInPath;

            }catch (Exception e){
                LOGGER.log(Level.SEVERE , "Exception while constructing internal api call builder \n" , e);
                WF_LOGGER.logSevere("Exception while constructing internal api call builder \n" , e);
            }
        }
        
        /**
         * super.clone copies the fields shallowly. Replacing apiDetail with a copy keeps the
         * clone's setters from writing into the original's draft. Entity IDs, JSON objects and the
         * transient map are still shared, though. Afterwards the original builder is marked
         * writable.
         */
        @Override
        public V clone() throws CloneNotSupportedException {
            V clone = (V) super.clone();
            clone.apiDetail = new InternalAPICallDetail(this,true);
            this.markAsReadOnly(false);
            return clone;
        }        
        
        /**
         * Each call creates a new detail and leaves the builder unchanged, so a builder can be
         * built again after further edits. Invalid combinations throw WorkFlowException.
         */
        public InternalAPICallDetail build(){
            return new InternalAPICallDetail(this , false);
        }
        
        /**
         * Validation runs first, so an invalid builder throws before the dispatcher is reached.
         */
        public InternalAPICallResult buildAndInvoke(){
            return InternalAPICallActionDispatcher.invokeInternalAPICall(this.build());
        }

        
        /**
         * Same as the no-argument form, but the given workflow execution context is passed through
         * to the dispatcher.
         */
        public InternalAPICallResult buildAndInvoke(Optional<WorkFlowExecutionIO> workFlowExecutionIO){
            return InternalAPICallActionDispatcher.invokeInternalAPICall(this.build(), workFlowExecutionIO);
        }

        /**
         * Every setter in this builder family first calls checkAndThrowReadOnlyError, so a builder
         * marked read-only rejects changes. Each setter then returns this cast to V for chaining.
         */
        public V setSkipAuthorization(boolean skipAuthorization){
            this.checkAndThrowReadOnlyError();
            apiDetail.skipAuthorization = skipAuthorization;
            return (V) this;
        }
        
        public V setSkipSecurityValidation(boolean skipSecurityValidation){
            this.checkAndThrowReadOnlyError();
            apiDetail.skipSecurityValidation = skipSecurityValidation;
            return (V) this;
        }

        public V setEntity(Entity entity)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.entity = entity;
            return (V) this;
        }

        /**
         * The entity is looked up by name. If the lookup yields null, build later fails with
         * "Entity is mandatory".
         */
        public V setEntityName(String entityName){
            this.checkAndThrowReadOnlyError();
            apiDetail.entity = Entity.getByName(entityName);
            return (V) this;
        }

        public V setEntityOperation(EntityOperation entityOperation)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.entityOperation = entityOperation;
            return (V) this;
        }

        public V setInputJSONObject(Object inputJSONObject)       {
            this.checkAndThrowReadOnlyError();
            apiDetail.inputJSONObject = inputJSONObject;
            return (V) this;
        }

        public V setNavInfo(NavigationInfo navInfo)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.navInfo = navInfo;
            return (V) this;
        }

        public V setConvenienceOperation(String convenienceOperation)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.convenienceOperation = convenienceOperation;
            return (V) this;
        }
        
        public V setConvenienceOperationParam(String convenienceOperationParam)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.convenienceOperationParam = convenienceOperationParam;
            return (V) this;
        }

        public V setSkipBasicValidation(boolean skipBasicValidation)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.skipBasicValidation = skipBasicValidation;
            return (V) this;
        }

        /**
         * The Boolean argument is unboxed into a primitive field, so passing null throws a
         * NullPointerException. setTrackKeys and setIsImport behave the same way.
         */
        public V setFromClient(Boolean fromClient)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.fromClient = fromClient;
            return (V) this;
        }

        public V setUserId(Long userId)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.userId = userId;
            return (V) this;
        }

        public V setTrackKeys(Boolean trackKeys)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.trackKeys = trackKeys;
            return (V) this;
        }

        /**
         * The map is created on first use. A repeated key replaces the earlier value.
         */
        public V setTransientValue(Object key , Object value) {
            this.checkAndThrowReadOnlyError();
            if( apiDetail.transientObj == null ) {
                apiDetail.transientObj = new HashMap<>();
            }
            apiDetail.transientObj.put(key,value);
            return (V)this;
        }

        /**
         * Makes sure the transient map holds a WorkFlowTransientObject, whether the map is new or
         * already filled by other setters, then stores the event on it. Optional.ofNullable turns
         * a null event into an empty Optional. A value of another type under that key causes a
         * ClassCastException.
         */
        public V setEntityInternalEvent(EntityInternalEvent value){
            this.checkAndThrowReadOnlyError();
            if( apiDetail.transientObj == null ) {
                apiDetail.transientObj = new HashMap<>();
                apiDetail.transientObj.put("WORKFLOW_TRANSIENT_OBJECT",new WorkFlowTransientObject());
            }
            WorkFlowTransientObject wfObj = (WorkFlowTransientObject)apiDetail.transientObj.get("WORKFLOW_TRANSIENT_OBJECT");
            if( wfObj == null ) {
                wfObj = new WorkFlowTransientObject();
                apiDetail.transientObj.put("WORKFLOW_TRANSIENT_OBJECT",wfObj);
            }
            wfObj.entityInternalEvent = Optional.ofNullable(value);

            return (V)this;
        }

        /**
         * A null argument is ignored and keeps the current map. A non-null map replaces the whole
         * map, dropping values added earlier through setTransientValue or setEntityInternalEvent.
         */
        public V setTransientObj(HashMap transientObj){
            this.checkAndThrowReadOnlyError();
            if(transientObj != null ) {
                apiDetail.transientObj = transientObj;
            }
            return (V)this;
        }

        public V setIsImport(Boolean isImport)        {
            this.checkAndThrowReadOnlyError();
            apiDetail.isImport = isImport;
            return (V) this;
        }

        /**
         * Stores only the URL. Unlike setAPIURLAndLoadDetails, it leaves entity, IDs, navigation
         * and convenience fields untouched.
         */
        public V setAPIURL(String apiURL) {
            this.checkAndThrowReadOnlyError();
            apiDetail.apiURL = apiURL;
            return (V) this;
        }

        /**
         * Overwrites the URL, entity, entityID, navigation and convenience fields from the parsed
         * URL, but never the operation. If parsing fails, the stack trace is printed and all of
         * these fields keep their previous values.
         */
        public V setAPIURLAndLoadDetails(String apiURL) {
            this.checkAndThrowReadOnlyError();
            try {
                URIParseResult uriParseResult = EntityLocator.getURIParseResult(apiURL);
                apiDetail.apiURL = apiURL;
                apiDetail.entity = uriParseResult.entity;
                apiDetail.entityID = uriParseResult.entityId;
                apiDetail.navInfo = uriParseResult.navigationInfo;
                apiDetail.convenienceOperation = uriParseResult.convenienceOperationName;
                apiDetail.convenienceOperationParam = uriParseResult.convenienceOperationParam;
                apiDetail.firstTokenInPath = uriParseResult.firstTokenInPath;
            }catch(Exception e){
                e.printStackTrace();
            }
            return (V) this;
        }

        public String getAPIURL(){
            return apiDetail.apiURL;
        }

        /**
         * Only sets the flag. The setters check it through checkAndThrowReadOnlyError.
         */
        @Override
        public V markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            return (V) this;
        }

        /**
         * Keeps the text before the first '?'. For example, "requests/5?input_data={}" becomes
         * "requests/5". A URL with no query, or a null URL, is returned unchanged.
         */
        private static String getPathInfo(String url) throws Exception{
            if(url != null && url.contains("?")) {
                return url.substring(0 , url.indexOf("?"));
            }
            return url;
        }

        /**
         * Reads only two query parameters. "ids=1,2,3" becomes a Long array {1,2,3}.
         * "input_data={...}" becomes a JSONObject, and if that object has a list_info entry, it is
         * also stored under its own key. Values are parsed as written, with no URL decoding. A
         * malformed number throws NumberFormatException, and malformed JSON throws JSONException.
         */
        private static HashMap<String,Object> getParamsMap(String url)  throws Exception{
            HashMap<String,Object> paramsMap = new HashMap<>();
            if(url != null && url.contains("?")) {
                String inputPartOfUrl = url.substring(url.indexOf("?") + 1);
                String[] params = inputPartOfUrl.split("&");
                for (String param : params) {
                    // A parameter with no '=' or with an empty name ends parsing, and only the
                    // parameters read before it are returned. Unknown names are skipped by the
                    // switch.
                    if(param.indexOf("=") <= 0) return paramsMap;
                    String paramName = param.substring(0 , param.indexOf("="));
                    String paramValue = param.substring(param.indexOf("=") + 1);

                    switch (paramName){
                        case "ids" :
                            String[] entityIdArr = paramValue.split(",");
                            Long[] entityIds = new Long[entityIdArr.length];
                            for( int i = 0 ; i < entityIdArr.length ; i ++ ) {
                                entityIds[i] = Long.valueOf(entityIdArr[i]);
                            }
                            paramsMap.put(paramName,entityIds);
                            break;
                        case "input_data" :
                            JSONObject inputData = new JSONObject(paramValue);
                            if(inputData.has("list_info")){
                                JSONObject listInfo = inputData.getJSONObject("list_info");
                                paramsMap.put("list_info", listInfo);
                            }
                            paramsMap.put("input_data", inputData);
                            break;
                    }
                }
            }
            return paramsMap;
        }

        /**
         * Builds a single-record GET by entity and ID, with no input and no URL.
         */
        public static CRUDAPICallBuilder getBuilderForGetAPI(Entity entity , Long entityID ){
            return new CRUDAPICallBuilder(entity, entityID,null).setEntityOperation(EntityOperation.GET);
        }

        /**
         * The query is parsed before the path is stripped, because stripping removes the query.
         * ids is ignored for a single GET, and only input_data is passed on as the input.
         */
        public static CRUDAPICallBuilder getBuilderForGetAPI(String url ) throws Exception{
            HashMap<String,Object> paramsMap = getParamsMap(url);
            url = getPathInfo(url);
            if(paramsMap.containsKey("input_data")){
                JSONObject inputJSONObject = (JSONObject) paramsMap.get("input_data");
                return getCRUDAPIBuilder(url, EntityOperation.GET, inputJSONObject);
            }
            return getCRUDAPIBuilder(url,EntityOperation.GET,null);
        }

        /**
         * An ADD builder has a null entityID because the record does not exist yet.
         */
        public static CRUDAPICallBuilder getBuilderForAddAPI(Entity entity , JSONObject inputJSONObject ){
            return new CRUDAPICallBuilder(entity, null, inputJSONObject).setEntityOperation(EntityOperation.ADD);
        }

        public static CRUDAPICallBuilder getBuilderForUpdateAPI(Entity entity , Long entityID,JSONObject inputJSONObject  ){
            return new CRUDAPICallBuilder(entity, entityID, inputJSONObject).setEntityOperation(EntityOperation.UPDATE);
        }

        public static CRUDAPICallBuilder getBuilderForDeleteAPI(Entity entity , Long entityID ){
            return new CRUDAPICallBuilder(entity, entityID,null).setEntityOperation(EntityOperation.DELETE);
        }

        /**
         * listInfo is passed through unchanged. searchRule and fieldsReq stay null.
         */
        public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity , JSONObject listInfo ){
            return new GetListAPICallBuilder(entity,listInfo).setEntityOperation(EntityOperation.GET);
        }

        /**
         * Wraps the criteria array in a fresh list info, for example {"search_criteria":[...]}, so
         * a result of constructSearchCriteria can be passed straight in.
         */
        public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity , JSONArray searchCriteria ){
            JSONObject listInfo = new JSONObject();
            listInfo.put("search_criteria", searchCriteria);
            return new GetListAPICallBuilder(entity,listInfo).setEntityOperation(EntityOperation.GET);
        }

        /**
         * The searchCriteria argument becomes the detail's searchRule, separate from listInfo.
         */
        public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity , JSONObject searchCriteria , JSONArray fieldsReq ,
                                                                                    JSONObject listInfo ){
            return new GetListAPICallBuilder(entity,searchCriteria, fieldsReq, listInfo).setEntityOperation(EntityOperation.GET);
        }

        /**
         * The GetListAPICallBuilder URL constructor takes list_info out of input_data as this
         * builder's listInfo. An ids parameter is ignored.
         */
        public static GetListAPICallBuilder getBuilderForGetListAPI(String url) throws Exception{
            HashMap<String,Object> paramsMap = getParamsMap(url);
            url = getPathInfo(url);
            JSONObject input_data = null;
            if(paramsMap.containsKey("input_data")){
                input_data = (JSONObject) paramsMap.get("input_data");
            }
            return new GetListAPICallBuilder(url,input_data).setEntityOperation(EntityOperation.GET);
        }

        /**
         * The operation is set both by the constructor and by the chained setter, so both paths
         * give the same value.
         */
        public static BulkAPICallBuilder getBuilderForBulkAPI(Entity entity, EntityOperation entityOperation,Long [] entityIDs,
                                                                         JSONObject inputJSONObject){
            return new BulkAPICallBuilder(entity,entityOperation,entityIDs,inputJSONObject).setEntityOperation(entityOperation);
        }

        public static BulkAPICallBuilder getBuilderForBulkAPI(String url , EntityOperation entityOperation,Long [] entityIDs ,
                                                                         JSONObject inputJSONObject){
            return new BulkAPICallBuilder(url,entityOperation,entityIDs,inputJSONObject).setEntityOperation(entityOperation);
        }

        /**
         * ids comes from the query string. If it is absent, entityIDs is null, and build accepts
         * that only when the URL's path produced a convenience operation.
         */
        public static BulkAPICallBuilder getBuilderForBulkAPI(String url , EntityOperation entityOperation) throws Exception {
            HashMap<String,Object> paramsMap = getParamsMap(url);
            url = getPathInfo(url);
            Long [] entityIds = (Long[]) paramsMap.get("ids");
            JSONObject inputJSONObject = null;
            if(paramsMap.containsKey("input_data")){
                inputJSONObject = (JSONObject) paramsMap.get("input_data");
            }
            return getBuilderForBulkAPI(url,entityOperation,entityIds,inputJSONObject);
        }

        /**
         * The URL is handed to the parser exactly as given. Unlike the getBuilderFor factories, no
         * query string is stripped here.
         */
        public static CRUDAPICallBuilder getCRUDAPIBuilder(String url , EntityOperation operation  , JSONObject inputJSONObject){
            return new CRUDAPICallBuilder(url,inputJSONObject).setEntityOperation(operation);
        }

        /**
         * Returns an empty builder. The caller must set at least an entity and an operation before
         * build succeeds.
         */
        public static CRUDAPICallBuilder getCRUDAPIBuilder(){
            return new CRUDAPICallBuilder();
        }

    }
    
    /**
     * Marks the draft as a bulk call, so build checks entityIDs instead of a single entityID.
     */
    public static class BulkAPICallBuilder extends InternalAPICallBuilder <BulkAPICallBuilder>{
    
        /**
         * No URL is parsed or stored here, so apiURL stays null. build accepts that only while
         * skipSecurityValidation is still true.
         */
        private BulkAPICallBuilder(Entity entity, EntityOperation entityOperation, Long[] entityIDs, Object inputJSONObject) {
            apiDetail.isBulkOperation = true;
            apiDetail.entity = entity;
            apiDetail.entityOperation = entityOperation;
            apiDetail.entityIDs = entityIDs;
            apiDetail.inputJSONObject = inputJSONObject;
        }
        public BulkAPICallBuilder(String module, Class actionDispatcherClass){
            super(module,actionDispatcherClass);
            apiDetail.isBulkOperation = true;
        }

        /**
         * The URL is parsed first by the parent constructor, then the bulk fields are set. Those
         * later assignments keep their values even if parsing failed.
         */
        private BulkAPICallBuilder(String url , EntityOperation operation , Long[] entityIds , Object inputJSONObject){
            super(url);
            apiDetail.entityOperation = operation;
            apiDetail.isBulkOperation = true;
            apiDetail.entityIDs = entityIds;
            apiDetail.inputJSONObject = inputJSONObject;
        }
        
        /**
         * Replaces the whole ID array. The array is stored without copying.
         */
        public BulkAPICallBuilder setEntityIDsForBulkAPI(Long[] entityIDs){
            this.checkAndThrowReadOnlyError();
            apiDetail.entityIDs = entityIDs;
            return this;
        }   
      
    }
    
    /**
     * Marks the draft as a list call, so build requires GET and permits searchRule, fieldsReq and
     * listInfo.
     */
    public static class GetListAPICallBuilder extends InternalAPICallBuilder <GetListAPICallBuilder>{

        private GetListAPICallBuilder(Entity entity, JSONObject listInfo) {
            apiDetail.isGetListOperation = true;
            apiDetail.entity = entity;
            apiDetail.listInfo = listInfo;
        }

        private GetListAPICallBuilder(Entity entity, JSONObject searchRule , JSONArray fieldsReq, JSONObject listInfo) {
            apiDetail.isGetListOperation = true;
            apiDetail.entity = entity;
            apiDetail.searchRule = searchRule;
            apiDetail.fieldsReq = fieldsReq;
            apiDetail.listInfo = listInfo;
        }

        /**
         * listInfo is taken from input's list_info only when that entry is a JSON object.
         * optJSONObject gives null for any other value, and JSONObject.NULL.equals(null) is true,
         * so a missing, null or non-object list_info leaves listInfo null.
         */
        private GetListAPICallBuilder(String url ,  JSONObject inputJSONObject){
            super(url);
            apiDetail.isGetListOperation = true;
            apiDetail.inputJSONObject = inputJSONObject;

            if(inputJSONObject != null && !JSONObject.NULL.equals(inputJSONObject)){
                if( inputJSONObject.has("list_info")&& !JSONObject.NULL.equals(inputJSONObject.optJSONObject("list_info"))){
                    apiDetail.listInfo = inputJSONObject.optJSONObject("list_info");
                }
            }
        }
        
        public GetListAPICallBuilder(String module, Class actionDispatcherClass){
            super(module,actionDispatcherClass);
            apiDetail.isGetListOperation = true;
        }
        
        public GetListAPICallBuilder setSearchRule(JSONObject searchRule) throws SDPAPIException {
            this.checkAndThrowReadOnlyError();
            apiDetail.searchRule = searchRule;
            return this;
        }

        public GetListAPICallBuilder setFieldsRequired(JSONArray fieldsReq) throws SDPAPIException {
            this.checkAndThrowReadOnlyError();
            apiDetail.fieldsReq = fieldsReq;
            return this;
        }

        /**
         * Also writes list_info into the stored input object when one exists, so the input sent to
         * the call and listInfo agree. An input that is not a JSONObject causes a
         * ClassCastException in the cast.
         */
        public GetListAPICallBuilder setListInfo(JSONObject listInfo){
            this.checkAndThrowReadOnlyError();
            apiDetail.listInfo = listInfo;
            if(apiDetail.inputJSONObject != null && !JSONObject.NULL.equals(apiDetail.inputJSONObject)){
                ((JSONObject)apiDetail.inputJSONObject).put("list_info",listInfo);
            }
            return this;
        }

        public JSONObject getListInfo(){
            return apiDetail.listInfo;
        }
        
        /**
         * Starts a new criteria array holding one condition, stored under "value" and joined with
         * "and".
         */
        public static JSONArray constructSearchCriteria(String fieldName , Operation.Conditions condition , Object value){
            return constructSearchCriteria(fieldName,condition,value,null,"and",false,"value");
        }

        /**
         * Same as the single-value form, but the array is stored under "values" for conditions
         * that take several operands.
         */
        public static JSONArray constructSearchCriteria(String fieldName , Operation.Conditions condition , JSONArray values){
            return constructSearchCriteria(fieldName,condition,values,null,"and",false,"values");
        }

        /**
         * Appends to previousSearchCriteria, or nests the condition under the last entry's
         * children when addAsChildToLastCriteria is true.
         */
        public static JSONArray constructSearchCriteria(String fieldName , Operation.Conditions condition , Object value , JSONArray previousSearchCriteria , String logicalOperator ,boolean addAsChildToLastCriteria){
            return constructSearchCriteria(fieldName,condition,value,previousSearchCriteria,logicalOperator,addAsChildToLastCriteria,"value");
        }

        public static JSONArray constructSearchCriteria(String fieldName , Operation.Conditions condition , JSONArray values , JSONArray previousSearchCriteria , String logicalOperator ,boolean addAsChildToLastCriteria){
            return constructSearchCriteria(fieldName,condition,values,previousSearchCriteria,logicalOperator,addAsChildToLastCriteria,"values");
        }

        /**
         * Example: ("status", c, "Open", null, "and", false, "value") returns
         * [{"field":"status","condition":c.getKey(),"value":"Open","logical_operator":"and"}]. A
         * non-null previous array is changed in place and returned. Nesting on a null or empty
         * array calls getJSONObject(-1), which throws JSONException.
         */
        private static JSONArray constructSearchCriteria(String fieldName , Operation.Conditions condition , Object values , JSONArray previousSearchCriteria ,
                                                         String logicalOperator ,boolean addAsChildToLastCriteria , String valuesKey){
            JSONArray searchCriteria = previousSearchCriteria;
            // org.json's put removes the key when the value is null, so a null value leaves the
            // criterion without a value or values entry.
            JSONObject criteria = new JSONObject().put("field", fieldName).put("condition",condition.getKey()).put(valuesKey,values)
                    .put("logical_operator",logicalOperator);
            if(searchCriteria == null){
                searchCriteria = new JSONArray();
            }
            if(addAsChildToLastCriteria){
                JSONObject prevSearchCrit = searchCriteria.getJSONObject(searchCriteria.length() - 1);
                JSONArray children = prevSearchCrit.has("children") ? prevSearchCrit.getJSONArray("children") : new JSONArray();
                children.put(criteria);
                prevSearchCrit.put("children",children);
            }else{
                searchCriteria.put(criteria);
            }
            WF_LOGGER.logFine("Search criteria constructed - {0}", new Object[]{searchCriteria});
            return searchCriteria;
        }

    }
    
    /**
     * Neither the bulk flag nor the list flag is set, so build applies the single-record checks,
     * where only UPDATE needs an ID and input.
     */
    public static class CRUDAPICallBuilder extends InternalAPICallBuilder <CRUDAPICallBuilder>{

    private CRUDAPICallBuilder(){
    }

        private CRUDAPICallBuilder(Entity entity, Long entityID, Object inputJSONObject) {
            apiDetail.entity = entity;
            apiDetail.entityID = entityID;
            apiDetail.inputJSONObject = inputJSONObject;
        }

        /**
         * After URL parsing, the input is stored as given. Any entityID comes only from the parsed
         * URL.
         */
        private CRUDAPICallBuilder(String url , Object inputJSONObject){
            super(url);
            apiDetail.inputJSONObject = inputJSONObject;
        }
        
        public CRUDAPICallBuilder(String module, Class actionDispatcherClass){
            super(module,actionDispatcherClass);
        }
        
        /**
         * Overrides any ID that was parsed from a URL.
         */
        public CRUDAPICallBuilder setEntityID(Long entityID) {
            this.checkAndThrowReadOnlyError();
            apiDetail.entityID = entityID;
            return this;
        }
    
    }
    
    /**
     * Each overload replaces any earlier result, so only the latest outcome is kept.
     */
    protected void addAPIResult(APIRequest request) {
        this.internalAPIResult = new InternalAPICallResult(request);
    }
    
    protected void addAPIResult(IAMSecurityException iamException , String exceptionMessage) {
        this.internalAPIResult = new InternalAPICallResult(iamException, exceptionMessage);
    }
    
    protected void addAPIResult(Exception anyException , String exceptionMessage) {
        this.internalAPIResult = new InternalAPICallResult(anyException,exceptionMessage);
    }
    
    public InternalAPICallResult getAPIResult() {
        return internalAPIResult;
    }
    
    /**
     * Holds either the finished APIRequest or an exception with its message. resultType gives a
     * single status for both cases.
     */
    public static class InternalAPICallResult {
        
        private APIRequest apiRequest;
        private APIResult apiResult;
        
        private MessageType resultType;
        private JSONObject resultJSON;
        private IAMSecurityException iamException;
        private Exception otherException;
        private String exceptionMessage;
        
        private Object outputData;
        
        /**
         * Status comes from result.er when a result exists, otherwise from the request's own er.
         * If a result exists but its er is null, resultType stays null even when the request has
         * an er. A null request leaves every field null.
         */
        public InternalAPICallResult(APIRequest apiRequest){
            this.apiRequest = apiRequest;
            if(apiRequest != null) {
                if(apiRequest.result != null) {
                    this.apiResult = apiRequest.result;
                    if(apiRequest.result.er != null) {
                        resultType = apiRequest.result.er.getFinalStatus();
                    }
                }else if (apiRequest.er != null) { // no result; take the status from the request itself
                    resultType = apiRequest.er.getFinalStatus();
                }
            }
        }
        
        /**
         * An authorization-type exception is always recorded as FAILED. apiRequest and apiResult
         * stay null.
         */
        public InternalAPICallResult(IAMSecurityException iamException , String exceptionMessage){
            this.iamException = iamException;
            this.exceptionMessage = exceptionMessage;
            resultType = MessageType.FAILED;
        }
        
        /**
         * Any other exception is also recorded as FAILED, stored separately from the IAM case so
         * callers can tell them apart.
         */
        public InternalAPICallResult(Exception otherExceptions , String exceptionMessage){
            this.otherException = otherExceptions;
            this.exceptionMessage = exceptionMessage;
            resultType = MessageType.FAILED;
        }
        
        public APIRequest getApiRequest() {
            return apiRequest;
        }

        public APIResult getApiResult() {
            return apiResult;
        }

        public IAMSecurityException getIamException() {
            return iamException;
        }

        public Exception getOtherException() {
            return otherException;
        }

        public String getExceptionMessage() {
            return exceptionMessage;
        }
        
        public MessageType getResultType(){
            return resultType;
        }
        
        /**
         * True only for SUCCESS. A null resultType, such as from a request without an er, counts
         * as unsuccessful.
         */
        public boolean isAPICallSuccessfull(){
            return ( resultType != null && resultType == MessageType.SUCCESS );
        }

        /**
         * Computed on first use and cached. It prefers result.er over the request's er, mirroring
         * the constructor. If neither exists, null is returned and the lookup is retried on the
         * next call.
         */
        public JSONObject getResultJSON(){
            if(resultJSON == null) {
                if(apiRequest.result != null && apiRequest.result.er != null) {
                    resultJSON = apiRequest.result.er.getResultJSON(apiRequest.operation);
                }else if (apiRequest.er != null) {
                    resultJSON = apiRequest.er.getResultJSON(apiRequest.operation);
                }
            }
            return resultJSON;
        }

        /**
         * Recomputed on every call, unlike getResultJSON. For the allowed_values and
         * udf_allowed_values convenience operations, er is treated as AllowedValues and its JSON
         * form is returned; otherwise er's data is returned. Without result.er, the previous value
         * is returned, which is null at first.
         */
        public Object getOutputData(){
            
                if(apiRequest.result != null && apiRequest.result.er != null) {
                    if("allowed_values".equals(apiRequest.convenienceOperationName) || "udf_allowed_values".equals(apiRequest.convenienceOperationName)){
                        this.outputData = ((AllowedValues) (Object) apiRequest.result.er).getAllowedValuesAsJSON();
                    }else {
                        this.outputData =  apiRequest.result.er.getData();
                    }
                }
            return this.outputData;
        }
    }

            
}
