package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is one of the main class that should be known to perform all the required operations of workflow from an API processor.
 * All the available methods should be used based on the use-case to get/On the WorkFlow operation information.
 */
public class WorkFlowOperationInfo {

    /**
     * Entity id on which WorkFlow operation was currently initiated
     */
    private Long entityID = null;
    public static final String ENTITY_ID = "entityID";

    /**
     * base Entity name on which WorkFlow operation was currently initiated
     */
    private String entityName = null;
    public static final String ENTITY_NAME = "entityName";

    /**
     * the EntityOperation on base entity which initiated the whole WorkFlow functionality
     */
    private EntityOperation apiEntityOperation = null;
    public static final String API_ENTITY_OPERATION = "apiEntityOperation";

    /**
     *
     * API convenience operation name
     */
    private String apiConvenienceOperationName = null;
    public static final String API_CONVENIENCE_OPERATION_NAME = "apiConvenienceOperationName";

    /**
     * API convenience operation param if present
     */
    private String apiConvenienceOperationParam = null;
    public static final String API_CONVENIENCE_OPERATION_PARAM = "apiConvenienceOperationParam";

    /**
     * the EntityInternalEvent on base entity which initiated the whole WorkFlow functionality
     */
    private Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
    public static final String ENTITY_INTERNAL_EVENT = "entityInternalEvent";

    /**
     * List of stack of the applied workflowOperation information.
     * For every entityEvent and entityCondition, there will be a stack of WorkFlow operation, with master on which endActions were performed being at last.
     * This list is stored for every entity on which a WorkFlow is going to be applied.
     */
    private LinkedList<Stack<OperationDetail>> appliedWorkFlowOperationList = new LinkedList<>();
    public static final String APPLIED_WORKFLOW_OPERATION_LIST = "appliedWorkFlowOperationList";

    /**
     * Stack of current WorkFlow operation info which is in-progress. Every entityEvent, entityCondition and WorkFlow Rule should be added here in the progress time.
     * This stack should be empty, whenever a EntityEvent is processed in API processor but not in by-product WorkFlow entity
     */
    private Stack<OperationDetail> onGoingWorkFlowOperationStack = new Stack<OperationDetail>();
    public static final String ON_GOING_WORKFLOW_OPERATION_STACK = "onGoingWorkFlowOperationStack";

    /**
     * Additional workflow info required to be passed in the WorkFlow event and condition configuration, in the runtime time if needed.
     * This JSONObject can hold the needed info for only the lifecycle of the whole currently enforced workflow operation.
     */
    private JSONObject workFlowAdditionalInfo = null;
    public static final String WORKFLOW_ADDITIONAL_INFO = "workFlowAdditionalInfo";

    /**
     * If present then it signifies that this WorkFlowOperationInfo is linked to another WorkFlowOperationInfo which was added for the previous operation in the chain.
     */
    private Optional<WorkFlowOperationInfo> workFlowOperationInfoChain = Optional.empty();
    public static final String WORKFLOW_OPERATION_INFO_CHAIN = "workFlowOperationInfoChain";

    /**
     * Stores the differing values group for each applied workflow type.
     */
    private HashMap<WorkFlowType, Map<String, FieldDiff>> differingValuesForAppliedWorkFlow = new HashMap<>();
    public static final String DIFFERING_VALUES_FOR_APPLIED_WORKFLOW = "differingValuesForAppliedWorkFlow";

    /**
     * Creates WorkFlowOperationInfo object from {@see EntityInternalEvent} and {@see WorkFlowOperationInfo} on the ongoing WorkFlow operation
     *
     * @param entityID
     * @param entityName
     * @param apiEntityOperation
     */
    public WorkFlowOperationInfo(Long entityID, String entityName, EntityOperation apiEntityOperation){
        this.entityID = entityID;
        this.entityName = entityName;
        this.apiEntityOperation = apiEntityOperation;
        // The internal event and chain are taken from the workflow transient object of the current
        // API request, so this constructor reads APIContext.getAPIRequest().
        this.entityInternalEvent = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent;
        this.workFlowOperationInfoChain = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).workFlowOperationInfoChain;
    }

    /**
     * Creates WorkFlowOperationInfo object from {@see EntityInternalEvent} and {@see WorkFlowOperationInfo} on the ongoing WorkFlow operation
     * @param entityID
     * @param entityName
     * @param apiEntityOperation
     * @param entityInternalEvent
     * @param workFlowOperationInfoChain
     */
    public WorkFlowOperationInfo(Long entityID, String entityName, EntityOperation apiEntityOperation, Optional<EntityInternalEvent> entityInternalEvent, Optional<WorkFlowOperationInfo> workFlowOperationInfoChain){
        this.entityID = entityID;
        this.entityName = entityName;
        this.apiEntityOperation = apiEntityOperation;
        this.entityInternalEvent = entityInternalEvent;
        this.workFlowOperationInfoChain = workFlowOperationInfoChain;
    }

    /**
     * This is the constructor for creating the object from the JSONObject.
     *
     * @param workFlowOperationInfoJSON
     */
    public WorkFlowOperationInfo(JSONObject workFlowOperationInfoJSON) throws Exception {
        if(workFlowOperationInfoJSON.has(ENTITY_ID)){
            this.entityID = workFlowOperationInfoJSON.getLong(ENTITY_ID);
        }
        // Read after ENTITY_ID, so when both keys are present "baseEntityID" wins. The same order
        // applies to "baseEntityName" below.
        if(workFlowOperationInfoJSON.has("baseEntityID")){
            this.entityID = workFlowOperationInfoJSON.getLong("baseEntityID");
        }
        if(workFlowOperationInfoJSON.has(ENTITY_NAME)){
            this.entityName = workFlowOperationInfoJSON.getString(ENTITY_NAME);
        }
        if(workFlowOperationInfoJSON.has("baseEntityName")){
            this.entityName = workFlowOperationInfoJSON.getString("baseEntityName");
        }
        if(workFlowOperationInfoJSON.has(API_ENTITY_OPERATION)){
            // Expects the same text that toJSONObject writes with toString.
            this.apiEntityOperation = EntityOperation.valueOf(workFlowOperationInfoJSON.getString(API_ENTITY_OPERATION));
        }
        if(workFlowOperationInfoJSON.has(API_CONVENIENCE_OPERATION_NAME)){
            this.apiConvenienceOperationName = workFlowOperationInfoJSON.getString(API_CONVENIENCE_OPERATION_NAME);
        }
        if(workFlowOperationInfoJSON.has(API_CONVENIENCE_OPERATION_PARAM)){
            this.apiConvenienceOperationParam = workFlowOperationInfoJSON.getString(API_CONVENIENCE_OPERATION_PARAM);
        }
        // The internal event is only parsed when a WorkFlowRuleUtil instance exists for
        // entityName; otherwise it stays empty even if the key is present.
        if(workFlowOperationInfoJSON.has(ENTITY_INTERNAL_EVENT) && WorkFlowRuleUtil.getInstance(this.entityName).isPresent()){
            this.entityInternalEvent = Optional.ofNullable(WorkFlowRuleUtil.getEntityInternalEventForString(workFlowOperationInfoJSON.get(ENTITY_INTERNAL_EVENT).toString()));
        }
        if(workFlowOperationInfoJSON.has(APPLIED_WORKFLOW_OPERATION_LIST)){
            JSONArray appliedWorkFlowOperationArr = workFlowOperationInfoJSON.getJSONArray(APPLIED_WORKFLOW_OPERATION_LIST);
            for(int i = 0; i < appliedWorkFlowOperationArr.length(); i++){
                JSONArray operationArr = appliedWorkFlowOperationArr.getJSONArray(i);
                Stack<OperationDetail> operationDetailStack = new Stack<OperationDetail>();
                for(int j=0;j<operationArr.length(); j++){
                    operationDetailStack.add(new OperationDetail(operationArr.getJSONObject(j)));
                }
                // Empty inner arrays are dropped, so after parsing, the list holds only non-empty
                // stacks.
                if(! operationDetailStack.isEmpty()) this.appliedWorkFlowOperationList.add(operationDetailStack);
            }
        }
        if(workFlowOperationInfoJSON.has(ON_GOING_WORKFLOW_OPERATION_STACK)){
            JSONArray onGoingWorkFlowOperationArr = workFlowOperationInfoJSON.getJSONArray(ON_GOING_WORKFLOW_OPERATION_STACK);
            for(int i=0; i<onGoingWorkFlowOperationArr.length(); i++) {
                // Array order is bottom to top, the same order toJSONObject writes by iterating
                // the stack, so the last element becomes the top.
                this.onGoingWorkFlowOperationStack.add(new OperationDetail(onGoingWorkFlowOperationArr.getJSONObject(i)));
            }
        }
        if(workFlowOperationInfoJSON.has(WORKFLOW_ADDITIONAL_INFO)){
            JSONObject workFlowAdditionalInfoJSON = workFlowOperationInfoJSON.getJSONObject(WORKFLOW_ADDITIONAL_INFO);
            // Top-level keys are copied into a new JSONObject, but the values themselves are
            // shared, so nested objects are not copied.
            this.workFlowAdditionalInfo = new JSONObject();
            Set<String> keySet = workFlowAdditionalInfoJSON.keySet();
            for(String key : keySet){
                this.workFlowAdditionalInfo.put(key, workFlowAdditionalInfoJSON.get(key));
            }
        }
        if(workFlowOperationInfoJSON.has(WORKFLOW_OPERATION_INFO_CHAIN)){
            JSONObject workFlowOperationInfoChainJSON = workFlowOperationInfoJSON.getJSONObject(WORKFLOW_OPERATION_INFO_CHAIN);
            // The chain is rebuilt recursively with this same constructor, so nested chains of any
            // depth are restored.
            this.workFlowOperationInfoChain = Optional.ofNullable(new WorkFlowOperationInfo(workFlowOperationInfoChainJSON));
        }
    }

    @Override
    public String toString(){
        return toJSONObject(null).toString();
    }

    /**
     * Returns the String JSONObject of the complete WorkFlowOperationInfo object without any filters.
     * @return
     */
    public JSONObject toJSONObject(){
        return this.toJSONObject(null);
    }

    /**
     * Returns the String JSONObject of the complete WorkFlowOperationInfo object
     * @param workFlowOperationTypeFilter : Used to return only those WF operations which passes the filter criteria. This filter checks the operation belongs to the given WorkflowType and operation type. If set to null, then it won't check for any filters.
     * @return JSONObject of the workflow operation info.
     */
    public JSONObject toJSONObject(Set<Pair<WorkFlowType, String>> workFlowOperationTypeFilter){
        return this.toJSONObject(workFlowOperationTypeFilter, true);
    }


    /**
     * Returns the String JSONObject of the complete WorkFlowOperationInfo object
     * @param workFlowOperationTypeFilter : Used to return only those WF operations which passes the filter criteria. This filter checks the operation belongs to the given WorkflowType and operation type. If set to null, then it won't check for any filters.
     * @param includeAppliedWorkFlows : The filter to include the applied workflow in the JSONObject result or not.
     * @return JSONObject of the workflow operation info.
     */
    public JSONObject toJSONObject(Set<Pair<WorkFlowType, String>> workFlowOperationTypeFilter, boolean includeAppliedWorkFlows){
        // create the main JSONObject
        JSONObject workFlowOperationInfoJSON = new JSONObject();
        // put WorkFlowOperationInfo values to JSONObject
        workFlowOperationInfoJSON.put(ENTITY_ID, this.entityID);
        workFlowOperationInfoJSON.put(ENTITY_NAME, this.entityName);

        if(apiEntityOperation != null){
            workFlowOperationInfoJSON.put(API_ENTITY_OPERATION, this.apiEntityOperation.toString());
        }
        if(this.apiConvenienceOperationName != null){
            workFlowOperationInfoJSON.put(API_CONVENIENCE_OPERATION_NAME, this.apiConvenienceOperationName);
        }
        if(this.apiConvenienceOperationParam != null){
            workFlowOperationInfoJSON.put(API_CONVENIENCE_OPERATION_PARAM, this.apiConvenienceOperationParam);
        }
        if(this.entityInternalEvent.isPresent()){
            workFlowOperationInfoJSON.put(ENTITY_INTERNAL_EVENT, this.entityInternalEvent.get().toJSONObject());
        }
        if(this.appliedWorkFlowOperationList != null && includeAppliedWorkFlows){
            JSONArray appliedWFOperationJSONArr = new JSONArray();
            Iterator<Stack<OperationDetail>> iterator = this.appliedWorkFlowOperationList.iterator();
            while(iterator.hasNext()){
                Stack<OperationDetail> stack = iterator.next();
                // A whole stack is written when any one of its operations matches a (WorkFlowType,
                // operationType) pair in the filter; operations are not filtered one by one. For
                // example, a filter of {(T, "ENDACTION")} and a stack [EVENT, CONDITION, ENDACTION
                // of type T] writes all three entries. Stacks with no match are left out, but the
                // list key is still written, possibly as an empty array.
                boolean operationTypeFilterFound = workFlowOperationTypeFilter == null; //Allow by default, If not any set.
                JSONArray appliedWFOperationStackJSONArr = new JSONArray();
                for(OperationDetail opDetail : stack){
                    if(! operationTypeFilterFound) operationTypeFilterFound = workFlowOperationTypeFilter.stream().anyMatch(filter -> filter.getKey().equals(opDetail.workFlowType) && filter.getValue().equals(opDetail.operationType));
                    // Operations are written without their operationResult. After a round trip
                    // through this JSON, each OperationDetail holds the default empty
                    // ActionResult.
                    appliedWFOperationStackJSONArr.put(opDetail.toJSONObject(false));
                }
                if(operationTypeFilterFound) appliedWFOperationJSONArr.put(appliedWFOperationStackJSONArr);
            }
            workFlowOperationInfoJSON.put(APPLIED_WORKFLOW_OPERATION_LIST, appliedWFOperationJSONArr);
        }
        if(this.onGoingWorkFlowOperationStack != null){
            boolean operationTypeFilterFound = workFlowOperationTypeFilter == null; //Allow by default, If not any set.
            JSONArray onGoingWFOperationStackJSONArr = new JSONArray();
            for(OperationDetail opDetail : this.onGoingWorkFlowOperationStack){
                if(! operationTypeFilterFound) operationTypeFilterFound = workFlowOperationTypeFilter.stream().anyMatch(filter -> filter.getKey().equals(opDetail.workFlowType) && filter.getValue().equals(opDetail.operationType));
                onGoingWFOperationStackJSONArr.put(opDetail.toJSONObject(false));
            }
            // Unlike the applied list, the ongoing stack key is left out entirely when no
            // operation matches the filter.
            if(operationTypeFilterFound) workFlowOperationInfoJSON.put(ON_GOING_WORKFLOW_OPERATION_STACK, onGoingWFOperationStackJSONArr);
        }
        if(this.workFlowAdditionalInfo != null){
            workFlowOperationInfoJSON.put(WORKFLOW_ADDITIONAL_INFO, this.workFlowAdditionalInfo);
        }
        if(this.workFlowOperationInfoChain.isPresent()){
            // The chained info uses the same filter, but it always includes its applied workflows,
            // whatever includeAppliedWorkFlows is for this call.
            workFlowOperationInfoJSON.put(WORKFLOW_OPERATION_INFO_CHAIN, this.workFlowOperationInfoChain.get().toJSONObject(workFlowOperationTypeFilter));
        }
        return workFlowOperationInfoJSON;
    }

    /**
     * This method sets the entries of a {@see JSONArray} to {@param #appliedWorkFlowOperationList}
     * @param appliedWorkFlowOperationListJSONArr
     * @throws Exception
     */
    public void setAppliedWorkFlowOperationJSONArrayAsList(JSONArray appliedWorkFlowOperationListJSONArr) throws Exception{
        // Replaces the whole list; empty inner arrays are dropped, as in the JSON constructor.
        this.appliedWorkFlowOperationList = new LinkedList<Stack<OperationDetail>>();
        for(int i = 0; i < appliedWorkFlowOperationListJSONArr.length(); i++){
            JSONArray operationArr = appliedWorkFlowOperationListJSONArr.getJSONArray(i);
            Stack<OperationDetail> operationDetailStack = new Stack<OperationDetail>();
            for(int j=0;j<operationArr.length(); j++){
                operationDetailStack.add(new OperationDetail(operationArr.getJSONObject(j)));
            }
            if(! operationDetailStack.isEmpty()) this.appliedWorkFlowOperationList.add(operationDetailStack);
        }
    }

    /**
     * This method returns the complete list of applied WorkFlows as a {@see JSONArray}. Each element of the JSONArray is a JSONArray containing the workflow operations with recent ones in the tail.
     * @return
     */
    public JSONArray getAppliedWorkFlowOperationListAsJSONArray(){
        // Writes every stack without filtering and without operation results.
        JSONArray appliedWFOperationJSONArr = new JSONArray();
        Iterator<Stack<OperationDetail>> iterator = this.appliedWorkFlowOperationList.iterator();
        while(iterator.hasNext()) {
            Stack<OperationDetail> stack = iterator.next();
            JSONArray appliedWFOperationStackJSONArr = new JSONArray();
            for (OperationDetail opDetail : stack) {
                appliedWFOperationStackJSONArr.put(opDetail.toJSONObject(false));
            }
            appliedWFOperationJSONArr.put(appliedWFOperationStackJSONArr);
        }
        return appliedWFOperationJSONArr;
    }

    /**
     * This method will return the complete applied workflows or the applied workflows after the forOperation(if has value) in a String format. e.g.
     * "[ID : 1; Interface rename trigger -> ID : 12; Device based workflow -> ID : 3; Availability WF(ENDACTION)]"
     * @param forOperation : Is there a given operation, in which case only the applied workflows following this operation will be returned
     * @return
     */
    public String getAppliedWorkFlowOperationsAsString(OperationDetail forOperation){
        StringBuilder allAppliedWorkflows = new StringBuilder();
        Iterator<Stack<OperationDetail>> iterator = this.appliedWorkFlowOperationList.iterator();
        // for each of the stack of the operation, There will be elements in the interested order. i.e. If the operation is in progress, there will be an event --> condition --> action.
        while(iterator.hasNext()){
            Stack<OperationDetail> stack = iterator.next();
            StringBuilder appliedOperation = new StringBuilder();
            ListIterator<OperationDetail> listIterator = stack.listIterator();
            boolean operationFound = false;
            while(listIterator.hasNext()){
                OperationDetail opDetail = listIterator.next();
                if(! operationFound){
                    // forOperation is matched by identity (==). Only the same instance counts; an
                    // equal detail rebuilt from JSON does not. With forOperation set, the matched
                    // operation itself is skipped and only the ones after it are written; a stack
                    // without it adds nothing. For example, [A, B, C] with B gives "[…C]  ".
                    if(forOperation == null || forOperation == opDetail) {
                        operationFound = true;
                        if(forOperation != null) continue;
                    }
                }
                if(operationFound) {
                    /* ID : 1; Interface rename trigger -> ID : 12; Device based workflow -> ID : 3; Availability WF(ENDACTION) */
                    if (opDetail.operationIdentifier != null)
                        appliedOperation.append("ID : ").append(opDetail.operationIdentifier).append("; ");
                    if (opDetail.operationName != null) appliedOperation.append(opDetail.operationName);
                    if (opDetail.operationType != null) appliedOperation.append("(").append(opDetail.operationType).append(")");
                    if(listIterator.hasNext()) appliedOperation.append(" -> ");
                }
            }
            String appliedOpStr = appliedOperation.toString();
            // Stacks that produced no text are left out; each written group ends with two spaces.
            if(! appliedOpStr.isBlank())
                allAppliedWorkflows.append("[").append(appliedOpStr).append("]  ");
        }
        return allAppliedWorkflows.toString();
    }

    /**
     * This method will return the complete ongoingWorkflow operations in a form of Stack in a String format. e.g.
     * Ongoing operation : [ID : 1; Interface rename trigger -> ID : 12; Device based workflow -> ID : 3; Availability WF(ENDACTION)]
     * @return
     */
    public String getOnGoingWorkFlowOperationsAsString(){
        // Returns an empty string when nothing is ongoing, so callers can append the result as is.
        if(! this.onGoingWorkFlowOperationStack.isEmpty()) {
            StringBuilder onGoingWorkflows = new StringBuilder("Ongoing operation : [");
            ListIterator<OperationDetail> iterator = this.onGoingWorkFlowOperationStack.listIterator();
            // for each of the stack of the operation, There will be elements in the interested order. i.e. If the operation is in progress, there will be an event --> condition --> action.
            while (iterator.hasNext()) {
                OperationDetail opDetail = iterator.next();
                /* ID : 1; Interface rename trigger -> ID : 12; Device based workflow -> ID : 3; Availability WF(ENDACTION) */
                if(opDetail.operationIdentifier != null) onGoingWorkflows.append("ID : ").append(opDetail.operationIdentifier).append("; ");
                if(opDetail.operationName != null)  onGoingWorkflows.append(opDetail.operationName);
                if(opDetail.operationType != null) onGoingWorkflows.append("(").append(opDetail.operationType).append(")");
                if(iterator.hasNext()) onGoingWorkflows.append(" -> ");
            }
            return onGoingWorkflows.append("]").toString();
        }
        return "";
    }

    /**
     * This method will add the differing values for the completely applied workflow.
     *
     * @param workFlowType
     * @param diff
     */
    public void addDifferingValuesForAppliedWorkFlow(WorkFlowType workFlowType, Map<String, FieldDiff> diff){
        // Replaces any map recorded earlier for the same workflow type.
        this.differingValuesForAppliedWorkFlow.put(workFlowType, diff);
    }

    /**
     * This method will return the differing values for the completely applied workflow.
     *
     * @param workFlowType
     * @return
     */
    public Map<String, FieldDiff> getDifferingValuesForAppliedWorkFlow(WorkFlowType workFlowType){
        // Returns null when no map was recorded for this type.
        return this.differingValuesForAppliedWorkFlow.get(workFlowType);
    }

    /**
     * This class is used to record the each workflow operation information in every workflow processing of the modified {@entityName}. It also increases the clarity of the each operation step, such as {@param workFlowType}, {@param operationResult} etc.
     */
    public class OperationDetail{

        /**
         * Workflow type of the operation.
         */
        private WorkFlowType workFlowType;
        public static final String WORKFLOW_TYPE = "workFlowType";

        /**
         * Name of the entity class in which the configuration class of the operation is placed.
         */
        private String configEntityName;
        public static final String CONFIG_ENTITY_NAME = "configEntityName";

        /**
         * ID of the operation.
         */
        private Long operationIdentifier;
        public static final String OPERATION_IDENTIFIER = "operationIdentifier";

        /**
         * Name of the operation.
         */
        private String operationName;
        public static final String OPERATION_NAME = "operationName";

        /**
         * Operation type such as, EVENT, CONDITION, ENDACTION etc.
         */
        private String operationType;
        public static final String OPERATION_TYPE = "operationType";

        /**
         * Object of the {@see ActionResult} which holds the successful and failure action results uniquely identified by the action indexes.
         */
        private ActionResult operationResult = new ActionResult();
        public static final String OPERATION_RESULT = "operationResult";

        /**
         * JSONObject used to add any additional information related to the operation, which can be used in the further workflows.
         */
        private JSONObject additionalOperationInfo = new JSONObject();
        public static final String ADDITIONAL_OPERATION_INFO = "additionalOperationInfo";

        /**
         * Events which are fired by the modification made in the SDP applicaitons.
         */
        private Optional<List<WorkFlowEvent>> workFlowEvents = Optional.empty();
        public static final String WORKFLOW_EVENTS = "workFlowEvents";

        OperationDetail(WorkFlowType workFlowType, String configEntityName, Long operationIdentifier, String operationName, String operationType, Optional<List<WorkFlowEvent>> workFlowEvents, JSONObject additionalOperationInfo){
            this.workFlowType = workFlowType;
            this.configEntityName = configEntityName;
            this.operationIdentifier = operationIdentifier;
            this.operationName = operationName;
            this.operationType = operationType;
            // Stored as given; toJSONObject calls isPresent on it, so callers must pass an
            // Optional, not null.
            this.workFlowEvents = workFlowEvents;
            // Null is replaced by an empty object so that addAdditionalOperationInfo can always
            // put.
            this.additionalOperationInfo = additionalOperationInfo == null ? new JSONObject() : additionalOperationInfo;
        }

        /**
         * OperationDetail is an inner class and this constructor reads the enclosing entityName to
         * resolve events. The enclosing object's entityName must therefore be set before
         * operations are parsed, which is why the JSON constructor reads the name keys before the
         * operation arrays.
         */
        OperationDetail(JSONObject  operationDetailsJSON) throws Exception {
            if(operationDetailsJSON.has(WORKFLOW_TYPE)){
                this.workFlowType = WorkFlowType.getValueForString(operationDetailsJSON.getString(WORKFLOW_TYPE));
            }
            if(operationDetailsJSON.has(CONFIG_ENTITY_NAME)){
                this.configEntityName = operationDetailsJSON.getString(CONFIG_ENTITY_NAME);
            }
            if(operationDetailsJSON.has(OPERATION_IDENTIFIER)){
                // Parsed through toString so that both numeric and string JSON values are
                // accepted; non-numeric text throws NumberFormatException.
                this.operationIdentifier = Long.parseLong(operationDetailsJSON.get(OPERATION_IDENTIFIER).toString());
            }
            if(operationDetailsJSON.has(OPERATION_NAME)){
                this.operationName = operationDetailsJSON.getString(OPERATION_NAME);
            }
            if(operationDetailsJSON.has(OPERATION_TYPE)){
                this.operationType = operationDetailsJSON.getString(OPERATION_TYPE);
            }
            if(operationDetailsJSON.has(OPERATION_RESULT)){
                this.operationResult = new ActionResult(operationDetailsJSON.getJSONObject(OPERATION_RESULT));
            }
            if(operationDetailsJSON.has(ADDITIONAL_OPERATION_INFO)){
                // The JSONObject is taken from the input as is, so addAdditionalOperationInfo also
                // changes the source JSON.
                this.additionalOperationInfo = operationDetailsJSON.getJSONObject(ADDITIONAL_OPERATION_INFO);
            }
            if(operationDetailsJSON.has(WORKFLOW_EVENTS)){
                JSONArray workFlowEventsArr = operationDetailsJSON.getJSONArray(WORKFLOW_EVENTS);
                List<WorkFlowEvent> workFlowEventsList = new ArrayList<WorkFlowEvent>();
                // Events are only resolved when a WorkFlowRuleUtil instance exists for entityName.
                // Otherwise workFlowEvents becomes a present but empty list, not Optional.empty().
                // Strings the factory cannot resolve are skipped.
                if(WorkFlowRuleUtil.getInstance(WorkFlowOperationInfo.this.entityName).isPresent()) {
                    WorkFlowEventFactory workFlowEventFactory = WorkFlowRuleUtil.getInstance(WorkFlowOperationInfo.this.entityName).get().getWorkFlowEventFactory();
                    for (int i = 0; i < workFlowEventsArr.length(); i++) {
                        // Events are resolved with workFlowType, which is read earlier in this
                        // constructor, so that order must be kept.
                        Optional<WorkFlowEvent> workFlowEvent = workFlowEventFactory.getWorkFlowEventForString(workFlowEventsArr.getString(i), workFlowType);
                        workFlowEvent.ifPresent(event-> workFlowEventsList.add(event));
                    }
                }
                this.workFlowEvents = Optional.of(workFlowEventsList);
            }
        }

        @Override
        public String toString(){
            // Unlike the nested form written by WorkFlowOperationInfo, this includes the operation
            // result.
            return toJSONObject().toString();
        }

        public JSONObject toJSONObject(){
            return toJSONObject(true);
        }

        public JSONObject toJSONObject(boolean includeOperationResult){
            JSONObject operationDetailJSON = new JSONObject();
            if(this.workFlowType != null){
                operationDetailJSON.put(WORKFLOW_TYPE, this.workFlowType.toString());
            }
            // putOpt skips null values, so null fields leave their keys out.
            operationDetailJSON.putOpt(CONFIG_ENTITY_NAME, this.configEntityName);
            operationDetailJSON.putOpt(OPERATION_IDENTIFIER, this.operationIdentifier);
            operationDetailJSON.putOpt(OPERATION_NAME, this.operationName);
            operationDetailJSON.putOpt(OPERATION_TYPE, this.operationType);

            if(includeOperationResult && this.operationResult != null){
                operationDetailJSON.put(OPERATION_RESULT, this.operationResult.toJSONObject());
            }
            if(this.additionalOperationInfo != null){
                operationDetailJSON.put(ADDITIONAL_OPERATION_INFO, this.additionalOperationInfo);
            }
            if(this.workFlowEvents.isPresent()){
                JSONArray wfEventsJSONArr = new JSONArray();
                for(WorkFlowEvent wfEvent : this.workFlowEvents.get()){
                    // Events are written as strings and turned back into events through the
                    // WorkFlowEventFactory on parsing.
                    wfEventsJSONArr.put(wfEvent.getWorkFlowEventAsString());
                }
                operationDetailJSON.put(WORKFLOW_EVENTS, wfEventsJSONArr);
            }
            return operationDetailJSON;
        }

        public WorkFlowType getWorkFlowType() {
            return workFlowType;
        }

        public String getConfigEntityName() {
            return configEntityName;
        }

        public Long getOperationIdentifier() {
            return operationIdentifier;
        }

        public String getOperationName(){
            return this.operationName;
        }

        public String getOperationType() { return operationType; }

        public ActionResult getOperationResult() { return this.operationResult; }

        public void setOperationResult(ActionResult operationResult){
            this.operationResult = operationResult;
        }

        public JSONObject getAdditionalOperationInfo() {
            return this.additionalOperationInfo;
        }

        public void addAdditionalOperationInfo(String key, Object value){
            this.additionalOperationInfo.put(key, value);
        }

        public Optional<List<WorkFlowEvent>> getWorkFlowEvents() {
            return this.workFlowEvents;
        }
    }

    /**
     * This method adds the operation information to the {@param #onGoingWorkFlowOperationStack}.
     * @param workFlowType
     * @param configEntityName
     * @param operationIdentifier
     * @param operationName
     * @param operationType
     * @param workFlowEvents
     * @return
     */
    public OperationDetail addOperationInfo(WorkFlowType workFlowType, String configEntityName, Long operationIdentifier, String operationName, String operationType,  Optional<List<WorkFlowEvent>> workFlowEvents){
        return this.addOperationInfo(workFlowType, configEntityName, operationIdentifier, operationName, operationType, workFlowEvents, null);
    }

    /**
     * This method adds the operation information to the {@param #onGoingWorkFlowOperationStack}.
     * @param workFlowType
     * @param configEntityName
     * @param operationIdentifier
     * @param operationName
     * @param operationType
     * @param additionalOperationInfo
     * @param workFlowEvents
     * @return
     */
    public OperationDetail addOperationInfo(WorkFlowType workFlowType, String configEntityName, Long operationIdentifier, String operationName, String operationType, Optional<List<WorkFlowEvent>> workFlowEvents, JSONObject additionalOperationInfo){
        OperationDetail operationDetailObj = new OperationDetail(workFlowType, configEntityName, operationIdentifier, operationName, operationType, workFlowEvents,additionalOperationInfo);
        this.onGoingWorkFlowOperationStack.add(operationDetailObj);
        return operationDetailObj;
    }

    /**
     * This method will return the current onGoingWorkFlowOperationDetails stack provided though the {@see WorkFlowOperationInfo}.
     * @return
     */
    public Stack<OperationDetail> getOnGoingWorkFlowOperationStack(){
        // Returns the live stack, so pushes and pops by the caller change this object.
        return this.onGoingWorkFlowOperationStack;
    }

    /**
     * This method will return the current onGoingWorkFlowOperationDetails provided though the {@see WorkFlowOperationInfo}.
     * @return
     */
    public JSONArray getOnGoingWorkFlowOperationDetails(){
        JSONArray operationArr = new JSONArray();
        if(!onGoingWorkFlowOperationStack.isEmpty()) {
            // Iterates from the top of the stack down, so the most recent operation comes first.
            // For example, [EVENT, CONDITION, ENDACTION] gives [ENDACTION, CONDITION, EVENT].
            ListIterator<OperationDetail> listIter = onGoingWorkFlowOperationStack.listIterator(onGoingWorkFlowOperationStack.size());
            while (listIter.hasPrevious()) {
                OperationDetail operation = listIter.previous();
                JSONObject tempJSON = new JSONObject();
                // A null identifier puts a null value, which org.json does not store, so the key
                // is left out.
                tempJSON.put(OperationDetail.OPERATION_IDENTIFIER, operation.operationIdentifier);
                if (operation.operationName != null && !operation.operationName.isEmpty()) {
                    tempJSON.put(OperationDetail.OPERATION_NAME, operation.operationName);
                }
                if ( operation.operationType != null && !operation.operationType.isEmpty()) {
                    tempJSON.put(OperationDetail.OPERATION_TYPE, operation.operationType);
                }
                // Reads the result's raw JSON directly and adds it only when it has at least one
                // entry.
                if(operation.operationResult.actionResultJSON.length()>0){
                    tempJSON.put(OperationDetail.OPERATION_RESULT, operation.operationResult.actionResultJSON);
                }
                operationArr.put(tempJSON);
            }
        }
        return operationArr;
    }

    /**
     * This method will return the recent workflow operation, i.e. the workflow operation on top of the onGoingWorkFlowOperationStack.
     * @return
     */
    public OperationDetail getRecentWorkFlowOperation(){
        // Throws EmptyStackException when no operation is ongoing.
        return this.onGoingWorkFlowOperationStack.peek();
    }

    /**
     * This method will return the recent applied workflow operation, i.e. the workflow operation provided by the latest stack in the {@param #appliedWorkFlowOperationList}
     * @return
     */
    public OperationDetail getRecentAppliedWorkFlowOperation(){
        // Requires at least one applied stack, and the last one must be non-empty. peekLast
        // returns null on an empty list, and peek on an empty Stack throws EmptyStackException.
        return this.appliedWorkFlowOperationList.peekLast().peek();
    }

    /**
     * This method returns the iterator of list of stack of the applied workflow operation list. The operations inside the stack will be in the forward order.
     * @return
     */
    public Iterator<Stack<OperationDetail>> getAppliedWorkFlowOperationsIterator(){
        return this.appliedWorkFlowOperationList.listIterator();
    }

    /**
     * This method resets the {@param #appliedWorkFlowOperationList} to an empty list.
     */
    public void resetAppliedWorkFlowOperationList(){
        this.appliedWorkFlowOperationList = new LinkedList<Stack<OperationDetail>>();
    }

    /**
     * This method will add a copy of the current {@see onGoingWorkFlowOperationStack} to {@see appliedWorkFlowOperationList}.
     */
    @SuppressWarnings("unchecked")
    public void saveCurrentOperationsToAppliedWorkFlows(){
        // Stack.clone is a shallow copy. Later pushes and pops on the ongoing stack do not change
        // the saved copy, but the OperationDetail objects are shared, so a later
        // setOperationResult on one of them shows in both. An empty ongoing stack is saved as an
        // empty stack.
        this.appliedWorkFlowOperationList.add((Stack<OperationDetail>) this.onGoingWorkFlowOperationStack.clone());
    }

    /**
     * This method will remove the current stack of operations from onGoingWorkFlowOperationStack till the given operation
     * @param operation
     */
    public void popCurrentOperationStackTillOperation(OperationDetail operation){
        // A null operation is ignored and nothing is popped.
        if(operation != null) {
            this.popCurrentOperationStackTillOperation(operation, false);
        }
    }

    /**
     * This method will remove the current stack of operations from onGoingWorkFlowOperationStack till the given operation
     * @param operation
     * @param excludeGivenOperationInPop
     */
    public void popCurrentOperationStackTillOperation(OperationDetail operation, boolean excludeGivenOperationInPop){
        // Pops from the top down to and including the given operation, compared by identity. For
        // example, with [EVENT, CONDITION, ENDACTION] and CONDITION it pops ENDACTION and
        // CONDITION, leaving [EVENT]; with excludeGivenOperationInPop it stops when CONDITION is
        // on top, leaving [EVENT, CONDITION]. The contains check ensures the operation is in the
        // stack, so the loop stops before the stack runs empty.
        if(operation != null && ! onGoingWorkFlowOperationStack.isEmpty() && onGoingWorkFlowOperationStack.contains(operation)) {
            OperationDetail operationInStack = null;
            do {
                // keep the given operation on the stack when it is to be excluded
                if(excludeGivenOperationInPop && this.onGoingWorkFlowOperationStack.peek() == operation) break;
                operationInStack = this.onGoingWorkFlowOperationStack.pop();
            } while (operationInStack != operation);
        }
    }

    /**
     * This method will remove the current operation in the onGoingWorkFlowOperationStack that is on top of the stack.
     */
    public void removeCurrentOperation(){
        // Throws EmptyStackException when the ongoing stack is empty.
        this.onGoingWorkFlowOperationStack.pop();
    }

    /**
     * This method is responsible for only clearing the {@param #onGoingWorkFlowOperationStack}.
     */
    public void clearOnGoingOperations(){
        this.onGoingWorkFlowOperationStack.clear();
    }

    public String getEntityName() {
        return entityName;
    }

    public Long getBaseEntityID(){
        return this.entityID;
    }

    public void setBaseEntityID(Long baseEntityID){
        this.entityID = baseEntityID;
    }

    public void setAPIConvenienceOperation(String apiConvenienceOperationName, String apiConvenienceOperationParam){
        this.apiConvenienceOperationName = apiConvenienceOperationName;
        this.apiConvenienceOperationParam = apiConvenienceOperationParam;
    }

    public String getAPIConvenienceOperationName() {
        return apiConvenienceOperationName;
    }

    public String getAPIConvenienceOperationParam() {
        return apiConvenienceOperationParam;
    }

    public EntityOperation getApiEntityOperation() { 
    	return this.apiEntityOperation; 
    }

    public Optional<EntityInternalEvent> getEntityInternalEvent(){
        return this.entityInternalEvent;
    }

    public JSONObject getWorkFlowAdditionalInfo() {
        return workFlowAdditionalInfo;
    }

    public void setWorkFlowAdditionalInfo(JSONObject workFlowAdditionalInfo) {
        this.workFlowAdditionalInfo = workFlowAdditionalInfo;
    }

    public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfoChain() {
        return this.workFlowOperationInfoChain;
    }

    /**
     * Returns the live map, so changes by the caller are kept.
     */
    public HashMap<WorkFlowType, Map<String, FieldDiff>> getDifferingValuesForAppliedWorkFlow() {
        return differingValuesForAppliedWorkFlow;
    }

    /**
     * This method will return if the operation is found in the applied workflows or its chain till now.
     * @param entityID
     * @param workFlowType
     * @param configEntityName
     * @param operationIdentifier
     * @return
     */
    public boolean findOperationInAppliedWorkFlows(Long entityID, WorkFlowType workFlowType, String configEntityName, Long operationIdentifier){
        // A match needs operationIdentifier, configEntityName and workFlowType all non-null and
        // equal. On this object only the applied list is searched. Each linked object in the chain
        // is then searched in both its applied list and its ongoing stack, recursively to the end
        // of the chain.
        boolean isFound = this.appliedWorkFlowOperationList.stream().filter(detailStack -> detailStack.stream().filter(detail -> operationIdentifier != null && operationIdentifier.equals(detail.getOperationIdentifier()) && configEntityName != null && configEntityName.equals(detail.getConfigEntityName()) && workFlowType != null && workFlowType.equals(detail.getWorkFlowType())).findAny().isPresent()).findAny().isPresent();
        if(! isFound ) isFound =  this.workFlowOperationInfoChain.map(obj -> obj.findOperationInAppliedAndOnGoingWorkFlows(entityID, workFlowType, configEntityName, operationIdentifier)).orElse(false);
        return isFound;
    }

    /**
     * This method will return if the operation is found in the applied workflows or in the onGoingWorkFlowOperationStack.
     * @param entityID
     * @param workFlowType
     * @param configEntityName
     * @param operationIdentifier
     * @return
     */
    private boolean findOperationInAppliedAndOnGoingWorkFlows(Long entityID, WorkFlowType workFlowType, String configEntityName, Long operationIdentifier){
        boolean isFound = false;
        isFound = this.appliedWorkFlowOperationList.stream().filter(detailStack -> detailStack.stream().filter(detail -> operationIdentifier != null && operationIdentifier.equals(detail.getOperationIdentifier()) && configEntityName != null && configEntityName.equals(detail.getConfigEntityName()) && workFlowType != null && workFlowType.equals(detail.getWorkFlowType())).findAny().isPresent()).findAny().isPresent();
        // The ongoing stack of a chained object counts as already applied for the object that
        // links to it.
        if(! isFound ) isFound = onGoingWorkFlowOperationStack.stream().filter(detail -> operationIdentifier != null && operationIdentifier.equals(detail.getOperationIdentifier()) && configEntityName != null && configEntityName.equals(detail.getConfigEntityName()) && workFlowType != null && workFlowType.equals(detail.getWorkFlowType())).findAny().isPresent();
        if(! isFound ) isFound = this.workFlowOperationInfoChain.map(obj -> obj.findOperationInAppliedAndOnGoingWorkFlows(entityID, workFlowType, configEntityName, operationIdentifier)).orElse(false);
        return isFound;
    }
}
