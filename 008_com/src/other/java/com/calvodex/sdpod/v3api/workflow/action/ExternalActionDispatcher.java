/*
 * Runs one configured external action against an entity: a script, a Java class, a custom function
 * or a webhook. It runs either at once or as a queued one-time job, when scheduling is requested
 * and the scheduler and its executor class are available. fireAction builds the executor data
 * once, then either serializes it into job input through getJobDataForTrigger or hands it to
 * executeExternalAction. That method picks the executor by action type and keeps its JSON output
 * in the shared returnJSON field. handleReturnOperations then reads that output's result, message
 * and operation array, records success or failure on the inherited action result, and fires one
 * dispatcher per named return operation. The nested ExternalActionDetail holds the action's
 * configuration and round-trips through JSON by reflection over its own declared fields.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.CustomFunctionScriptExecutor;
import com.calvodex.servicedesk.actionplugin.SDPScriptExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can change the kind of queued job through jobExecutorEnum, add non-JSON job inputs by
 * overriding addInputToJobInputObjectStore, and supply executor data by overriding
 * getExecutorData.
 */
public class ExternalActionDispatcher extends AbstractActionDispatcher {

    @Override
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {

        // Executor data is computed lazily and kept in the field, so a dispatcher built from
        // existing executor data skips the lookup, and later fires reuse the first non-null
        // result.
        if (executorData == null) {
            executorData = getExecutorData(entityDOHolder, externalActionDetail);
        }

        // Both the detail's flag and a running scheduler are needed for queuing; otherwise the
        // action runs directly inside this call.
        if (externalActionDetail.executeInSchedule && JobScheduler.isJobSchedulerRunning()) {
            String jobExecutorClass = null;
            // A failed lookup is only logged and leaves jobExecutorClass null, which falls back to
            // immediate execution instead of failing the action.
            try {
                jobExecutorClass = JobSchedulerUtil.getJobExecutorClassName(jobExecutorEnum.moduleName);
            }
            catch (Exception e) {
                WorkFlowRuleUtil.logWarningMessage(this, "Job Executor class is not defined for "+jobExecutorEnum.moduleName);
            }

            if (jobExecutorClass != null) {
                addExternalActionToScheduler(externalActionDetail, executorData, entityDOHolder);
            }
            else {
				executeExternalAction(externalActionDetail, executorData, entityDOHolder);
			}
        }
        else {
            executeExternalAction(externalActionDetail, executorData, entityDOHolder);
        }

    }
	
	/**
	 * Returns null when no rule utility instance is present for this module; executorData then
	 * stays null and the next fire repeats the lookup.
	 */
	protected ExternalActionExecutorData getExecutorData(EntityDOHolder bindings, ExternalActionDetail externalAction) throws Exception {
		if (WorkFlowRuleUtil.getInstance(module).isPresent()) {
			// Delegates to the module's rule utility, which builds the data from the workflow IO,
			// the entity bindings and the action detail.
			return ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(module).get()).getExecutorData(workFlowExecutionIO, bindings, externalAction);
		}
		
		return null;
	}

    protected void addExternalActionToScheduler(ExternalActionDetail externalActionDetail, ExternalActionExecutorData externalActionExecutorData, EntityDOHolder bindings) throws Exception {
       
	    // The job input JSON carries identifiers and the serialized executor data; the object
	    // store lets subclasses pass extra objects alongside it.
	    JSONObject jobInputJSON = getJobDataForTrigger(bindings, externalActionDetail, externalActionExecutorData);

        JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
        addInputToJobInputObjectStore(externalActionDetail, externalActionExecutorData, bindings, jobInputObjectStore);

        // The job is queued under jobExecutorEnum, so on this path nothing is executed here and
        // neither returnJSON nor the action result is filled in.
        JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJSON), jobInputObjectStore, jobExecutorEnum);
    }

    protected JSONObject getJobDataForTrigger(EntityDOHolder bindings, ExternalActionDetail externalActionDetail, ExternalActionExecutorData externalActionExecutorData) throws Exception {
        JSONObject jobInputJson = new JSONObject();

        // entityID and module come from the base dispatcher's state.
        jobInputJson.put("ENTITY_ID", entityID);
        jobInputJson.put("EXECUTOR_MODULE", module);


        // Collects what is handed to JSONUtil as the payload below: the executor data and, when
        // present, the workflow operation info.
        JSONObject jobJSONForTempFile = new JSONObject();
        jobJSONForTempFile.put("EXECUTOR_DATA", externalActionExecutorData.toJSONObject());
        if (workFlowOperationInfo.isPresent()) {
            // Double-brace initialization builds an anonymous HashSet subclass holding four pairs,
            // one for each external action type, each paired with the current workflow type.
            jobJSONForTempFile.put("WORKFLOW_OPERATION_INFO", workFlowOperationInfo.get().toJSONObject(new HashSet() {
                {
                    add(Pair.of(workFlowType, WorkFlowConfig.ActionType.EXECUTE_CLASS.toString()));
                    add(Pair.of(workFlowType, WorkFlowConfig.ActionType.SCRIPT.toString()));
                    add(Pair.of(workFlowType, WorkFlowConfig.ActionType.CUSTOM_FUNCTION.toString()));
                    add(Pair.of(workFlowType, WorkFlowConfig.ActionType.WEBHOOK.toString()));

                }
            }));
        }

        // Additional info is only added when the detail has some; it is put under
        // ADDITIONAL_INFO_JSON in the map returned by getAdditionalProps.
        if (externalActionDetail.getAdditionalInfoForJSONFile()!=null) {
            HashMap additionalProps = externalActionExecutorData.getAdditionalProps();
            additionalProps.put("ADDITIONAL_INFO_JSON", externalActionDetail.getAdditionalInfoForJSONFile());
        }

        // Combines the additional props, the payload built above, the module, the operation type
        // and the external action id into one object; the three leading arguments are passed as
        // null.
        JSONObject jobSchedulerInfoJSON = JSONUtil.getInstance().getCompleteJSONObject(null, null, null, externalActionExecutorData.getAdditionalProps(), jobJSONForTempFile, externalActionExecutorData.module, externalActionExecutorData.entityOperationType, externalActionExecutorData.externalActionID);
        jobInputJson.put("JOB_SCHEDULER_FILE_PATH", jobSchedulerInfoJSON);

        // getClass gives the runtime class, so a subclass dispatcher records its own canonical
        // name rather than this one.
        jobInputJson.put("invokeClass", this.getClass().getCanonicalName());
        jobInputJson.put("EXECUTE_USING_ACTION_DISPATCHER",Boolean.TRUE);
        jobInputJson.put("workflow_type", workFlowType.name());
        // entityOperationType must be non-null here, since toLowerCase is called on it.
        jobInputJson.put("OPERATION_TYPE", externalActionExecutorData.entityOperationType.toLowerCase());
        return jobInputJson;
    }

    /**
     * Empty hook; subclasses override it to put extra inputs into the store before the job is
     * queued.
     */
    protected void addInputToJobInputObjectStore(ExternalActionDetail externalActionDetail, ExternalActionExecutorData externalActionExecutorData, EntityDOHolder bindings, JobInputObjectStore jobInputObjectStore) throws Exception {//to override
    }

    /**
     * Runs the action now and keeps its output in returnJSON, then processes that output with
     * handleReturnOperations. Any exception except a WorkFlowException marked to be thrown is
     * turned into a recorded failure instead of propagating.
     */
    protected  void executeExternalAction(ExternalActionDetail externalActionDetail, ExternalActionExecutorData externalActionExecutorData, EntityDOHolder bindings) throws Exception
    {        
		
		try {
            // The stored type string is mapped to an ActionType; a type outside these four cases
            // leaves returnJSON unchanged, and a null result makes the switch throw
            // NullPointerException, which the catch records as a failure.
            switch (WorkFlowConfig.ActionType.getValueForString(externalActionExecutorData.externalActionType)) {
                case SCRIPT:
					{
                        returnJSON = new SDPScriptExecutor().execute(externalActionExecutorData);
                        break;
				    }
                case EXECUTE_CLASS:
                    {
						// Loads the class named by executorClass, creates it through its
						// no-argument constructor and casts it to ActionInterface; a missing class
						// surfaces as ClassNotFoundException, whose message the catch replaces
						// with toString.
						returnJSON = ((ActionInterface)(Class.forName(externalActionExecutorData.executorClass)).newInstance()).execute(externalActionExecutorData);
                        break;
					}
                case CUSTOM_FUNCTION:
					{
                        returnJSON = new CustomFunctionScriptExecutor().execute(externalActionExecutorData);
                        break;
					}
                case WEBHOOK:
				    {					
                        // diffJson and oldJson are added into the object returned by getDataJSON,
                        // so the webhook receives them among its field values.
                        JSONObject fieldValues = externalActionExecutorData.getDataJSON();
					    fieldValues.put("diffJson", externalActionExecutorData.getDiffJSON());
					    fieldValues.put("oldJson", externalActionExecutorData.getOldJSON());
						// Identifies the webhook, the module and the acting user (loginID), and
						// marks the call as coming from a webhook.
						JSONObject metainfo = new JSONObject().put("actionID",externalActionExecutorData.webhookID).put("module",externalActionExecutorData.module).put("fieldValues",fieldValues).put("from","webhook").put("userID",externalActionExecutorData.loginID);
					    returnJSON = IntegrationUtil.getInstance().executeServiceAction(metainfo);
					    // Only the nested response object is kept as the output; if it is absent
					    // optJSONObject gives null, which handleReturnOperations skips through its
					    // null check.
					    returnJSON = returnJSON.optJSONObject("response");
                        break;
				    }
            }
            WorkFlowRuleUtil.logInfoMessage(this, "Return JSON output after executing external action :::::::: \n"+returnJSON+".\nAction detail : "+this.actionDetail);
            handleReturnOperations(bindings, externalActionDetail, externalActionExecutorData, returnJSON);
            
        }
        catch (Exception e) {
            // A WorkFlowException that asks to be thrown is rethrown unchanged; every other
            // exception becomes a failure entry.
            if (e instanceof WorkFlowException && ((WorkFlowException) e).hasExceptionToBeThrown()) {
                throw e;
            }
            // The failure is written into the shared returnJSON field, so the recorded failure
            // carries result and message keys alongside any earlier content.
            returnJSON.put("result", "failure");
            String message = e.getMessage();
            // For example, a NullPointerException without a message yields its class name through
            // toString; ClassNotFoundException always uses toString so the exception type is kept
            // in the message.
            if (message == null || message.isEmpty() || e instanceof ClassNotFoundException ) {
                message = e.toString();
            }
            returnJSON.put("message", message);
            addActionFailure(message, returnJSON,null);
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while executing script operation for JSON : \n"+returnJSON+".\nAction detail : "+this.actionDetail);
            e.printStackTrace();
        }
       
    }

    /**
     * Shared output of the last executed action. Each executor case replaces it, and the failure
     * path writes into it, so it starts as an empty object for failures raised before any executor
     * returns.
     */
    protected JSONObject returnJSON =  new JSONObject();


    /**
     * Classifies the output as an explicit failure, an improper empty output, or a success, then
     * runs return operations in array order and stops at the first invalid or failed one. Null
     * output does nothing. Exceptions thrown by a return dispatcher's fire also land in the
     * catches here.
     */
    public void handleReturnOperations(EntityDOHolder bindings, ExternalActionDetail externalActionDetail, ExternalActionExecutorData executorData, JSONObject returnJSON){

            try {
                if (returnJSON != null) {
                    String message = returnJSON.optString("message");
                    // Messages over 200 characters are cut to 200 plus an ellipsis, so a
                    // 250-character message is recorded as 203 characters; returnJSON itself keeps
                    // the full text.
                    if (message.length() > 200) {
                        message = message.substring(0, 200) + "...";
                    }
                    String result = returnJSON.optString("result");
                    if ("failure".equals(result)) {
                        addActionFailure(message, returnJSON, null);
                    } else if (result.isEmpty() && message.isEmpty() && returnJSON.isNull("operation")){
                        returnJSON.put("result", "failure");
                        addActionFailure("sdp.custom.script.improper.json", returnJSON, null);
                    }
                    else {
                        // Anything else, including output with only an operation array or a result
                        // other than failure, is recorded as success and its result key is
                        // overwritten.
                        returnJSON.put("result", "success");
                        addActionResult(returnJSON, message);
                    }                    
                    if (returnJSON.has("operation")){
                        // getJSONArray throws JSONException when operation is not an array, which
                        // the improper-JSON catch handles after success may already have been
                        // recorded.
                        JSONArray operationArr =   returnJSON.getJSONArray("operation");
                        if (operationArr != null){
                            for (int jsonIndex = 0; jsonIndex < operationArr.length() ; jsonIndex++ ) {	
                              JSONObject inputOperationJSON = operationArr.getJSONObject(jsonIndex);
                                if (inputOperationJSON != null){
                                    // OPERATIONNAME is required; a missing key throws
                                    // JSONException and the whole output is treated as improper.
                                    String operationName = inputOperationJSON.getString("OPERATIONNAME");
                                    // A null return means no dispatcher was created, either
                                    // because the name is unmapped or because its constructor
                                    // could not be found.
                                    ActionDispatcher action = executeReturnOperation(bindings, externalActionDetail, executorData, returnJSON, inputOperationJSON, operationName);
                                    if(action == null){
                                        List<Pair<String, ActionResult>> returnOperationsList = (List<Pair<String, ActionResult>>) this.actionResult.additionalInfo.get("RETURN_OPERATION_RESULTS");
                                        // Each earlier operation added one entry, so a list
                                        // shorter than index plus one means no entry exists for
                                        // this operation yet. For example, at index 0 with an
                                        // empty list a failure is added, while a list of size 1
                                        // means executeReturnOperation already recorded it.
                                        if(returnOperationsList.size() < jsonIndex +1){
                                            addReturnActionFailure(operationName, "sdp.api.errormessage.invalid.operation");                                         
                                        }    
                                        WorkFlowRuleUtil.logWarningMessage(this, "Return operation : "+operationName+" is not valid. Action Detail : "+this.actionDetail);
                                        // Returns at once, so the remaining operations in the
                                        // array are not run.
                                        return;
                                    }
                                    else if (action instanceof AbstractActionDispatcher) {
                                        // With several INPUT_DATA entries this is the last
                                        // dispatcher fired, so only its result is recorded for the
                                        // operation.
                                        ActionResult returnActionResult = ((AbstractActionDispatcher) action).actionResult;                                 
                                        if (returnActionResult.isActionFailed) {
                                            addReturnActionFailure(operationName, returnActionResult);                                            
                                            return;
                                        }
                                        else{
                                            addReturnOperationToActionResult(operationName, returnActionResult);
                                        }
                                    }
                                }
                            }
                        }                        
                    }
                    else{                       
                        WorkFlowRuleUtil.logInfoMessage(this, "Operation not specified in the return JSON. Action Detail : "+this.actionDetail);
                    }
                }
            }
            catch (JSONException je){
                returnJSON.put("result", "failure");
                returnJSON.put("message", "sdp.custom.script.improper.json");
                addActionFailure("sdp.custom.script.improper.json", returnJSON,null);
                WorkFlowRuleUtil.logWarningMessage(this, "JSONException occured while executing external script. Given input is not in proper format. Action Detail : "+this.actionDetail);
                je.printStackTrace();
            }
            catch (Exception e){
                // Same rule as in executeExternalAction: only a WorkFlowException marked to be
                // thrown escapes.
                if(e instanceof WorkFlowException && ((WorkFlowException) e).hasExceptionToBeThrown()){
                    throw ((WorkFlowException) e);
                }
                returnJSON.put("result", "failure");
                returnJSON.put("message", e.getMessage());
                addActionFailure(e.getMessage(), returnJSON,null);
                WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while handling script operation for JSON : "+returnJSON+". Action detail : "+this.actionDetail);
                e.printStackTrace();
            }
            
    }
	
	/**
	 * Records a failed return-operation entry that has only a message.
	 */
	protected void addReturnActionFailure(String returnOperationName, String errorMessage) {
        addReturnActionFailure(returnOperationName, errorMessage, null);
    }
	
	/**
	 * Builds a fresh failed result; additionalInfo is replaced only when one is given, otherwise
	 * ActionResult's default is kept.
	 */
	protected void addReturnActionFailure(String returnOperationName, String errorMessage, HashMap additionalInfo) {
    	ActionResult returnOperationResult = new ActionResult();
        returnOperationResult.actionResultMessage = errorMessage;
        returnOperationResult.isActionFailed = true;
		if (additionalInfo != null) {
			returnOperationResult.additionalInfo = additionalInfo;
		}
        addReturnOperationToActionResult(returnOperationName, returnOperationResult);
    }
	
	/**
	 * Marks the dispatcher's own result as failed and records it, which also fails the parent
	 * action.
	 */
	protected void addReturnActionFailure(String returnOperationName, ActionResult returnOperationResult) {	        
        returnOperationResult.isActionFailed = true;
        addReturnOperationToActionResult(returnOperationName, returnOperationResult);
    }
	
	/**
	 * Creates the RETURN_OPERATION_RESULTS list in the parent's additionalInfo on first use.
	 * Entries are appended in call order, so list position follows operation order. A failed entry
	 * marks the whole action failed, and a later success never clears that flag.
	 */
	protected void addReturnOperationToActionResult(String returnOperationName, ActionResult returnOperationResult) {
		List<Pair<String, ActionResult>> returnOperationsList = (List<Pair<String, ActionResult>>) this.actionResult.additionalInfo.get("RETURN_OPERATION_RESULTS");
            if (returnOperationsList == null) {
                returnOperationsList = new ArrayList();
                this.actionResult.additionalInfo.put("RETURN_OPERATION_RESULTS", returnOperationsList);
            }	       
        if (returnOperationResult.isActionFailed) {
            this.actionResult.isActionFailed = true;
        }
        returnOperationsList.add(Pair.of(returnOperationName, returnOperationResult));
    }
	

    protected ActionDispatcher executeReturnOperation(EntityDOHolder bindings, ExternalActionDetail externalActionDetail, ExternalActionExecutorData executorData, JSONObject returnJSON, JSONObject inputOperationJSON, String returnOperationName) throws Exception {
        ActionDispatcher action = null;
        try {
            // The name is lower-cased for the lookup, matching addReturnOperationDetail, so
            // operation names match regardless of case.
            if (externalActionDetail.returnOperationToActionDispatcherClassJSON.has(returnOperationName.toLowerCase())){
                // The mapped value is a class name; the class needs a constructor taking
                // WorkFlowExecutionIO, String and JSONObject, or NoSuchMethodException is thrown
                // below.
                Class<ActionDispatcher> actionDispatcherClass = (Class<ActionDispatcher>)  Class.forName(externalActionDetail.returnOperationToActionDispatcherClassJSON.getString(returnOperationName.toLowerCase()));

                // A non-empty INPUT_DATA array whose first element is a non-empty object fires one
                // dispatcher per element. For example, [{a:1},{b:2}] fires twice, while [{}] or a
                // missing key fires once with the whole operation JSON; only the first element is
                // checked.
                if (inputOperationJSON.has("INPUT_DATA") && !inputOperationJSON.getJSONArray("INPUT_DATA").isEmpty() && inputOperationJSON.getJSONArray("INPUT_DATA").get(0) instanceof JSONObject && !inputOperationJSON.getJSONArray("INPUT_DATA").getJSONObject(0).isEmpty()) {
                    JSONArray inputData = inputOperationJSON.getJSONArray("INPUT_DATA");
                    for (int i = 0; i < inputData.length(); i++) {

                        // Exceptions thrown by the constructor arrive wrapped in
                        // InvocationTargetException, whereas exceptions from fire are not caught
                        // here and propagate to the caller.
                        action = actionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, String.class, JSONObject.class).newInstance(workFlowExecutionIO.get(), this.module, inputData.get(i));
                        action.fire(bindings);

                    }
                } else {
                    action = actionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, String.class, JSONObject.class).newInstance(workFlowExecutionIO.get(), this.module, inputOperationJSON);
                    action.fire(bindings);

                }
            }
            else{
                addReturnActionFailure(returnOperationName, "sdp.api.errormessage.invalid.operation");
            }
        }
        catch (InvocationTargetException itEx){
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occured while handling script operation for JSON : "+inputOperationJSON+". Action detail : "+this.actionDetail);
            itEx.printStackTrace();
			HashMap additionalInfo = new HashMap();
			additionalInfo.put("RETURN_OPERATION_EXCEPTION", itEx);
			if (itEx.getTargetException() != null) {
            addReturnActionFailure(returnOperationName, itEx.getTargetException().getMessage(), additionalInfo);
			}
			else {
				addReturnActionFailure(returnOperationName, itEx.getMessage(), additionalInfo);
			}
        }
        catch (NoSuchMethodException nsme){
            WorkFlowRuleUtil.logSevereMessage(this, "NoSuchMethodException occured while handling script operation for JSON : "+inputOperationJSON+". Action detail : "+this.actionDetail);
            nsme.printStackTrace();
        }
        return action;
    }


    /**
     * Configuration for one external action. Each setter first checks the read-only flag and
     * returns this for chaining.
     */
    public static class ExternalActionDetail extends AbstractActionDetail<ExternalActionDetail> {
        protected String scriptName;
        protected String executorClass;
        protected Long customFunctionID;
        protected Long webhookID;

        /**
         * Maps a lower-cased return operation name to the name of the dispatcher class that runs
         * it.
         */
        protected JSONObject returnOperationToActionDispatcherClassJSON = new JSONObject();
        protected JSONObject additionalInfoForJSONFile;
        /**
         * False means the action runs immediately unless a caller opts in.
         */
        protected boolean executeInSchedule = false;
		
        public ExternalActionDetail(String module, WorkFlowConfig.ActionType actionType) {
           super(module, actionType, ExternalActionDispatcher.class);
        }
		
		public ExternalActionDetail(String module, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass) {
           super(module, actionType, actionDispatcherClass);
        }
		
		@Override
		public ExternalActionDetail clone() throws CloneNotSupportedException {
			// The copy is made by a JSON round-trip, so it gets module, action type and whichever
			// of this class's own fields appear in the JSON; the return-operation map and
			// additional info are removed by toJSONObject and start empty again.
			return getExternalActionDetailFromJSON(this.toJSONObject());
		}
		
		/**
		 * Any exception is printed and swallowed, returning what was built so far: null if module
		 * or actionType was missing, otherwise a possibly partly filled detail.
		 */
		public static ExternalActionDetail getExternalActionDetailFromJSON (JSONObject externalActionDetailJSON) {
			ExternalActionDetail externalActionDetail = null;
			try {
				String module = externalActionDetailJSON.getString("module");
				WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(externalActionDetailJSON.getString("actionType"));
				externalActionDetail = new ExternalActionDetail(module, actionType);
                // Only fields declared in this class are restored, not inherited ones; each value
                // is converted according to the field's type.
                for ( Field field : ExternalActionDetail.class.getDeclaredFields()) {
                    if(externalActionDetailJSON.has(field.getName())){
                        // Final fields are skipped, and JSON null values are ignored below,
                        // leaving the constructor defaults.
                        if (!Modifier.isFinal(field.getModifiers())) {
							Object value = externalActionDetailJSON.get(field.getName());
						if (value != null && !value.equals(JSONObject.NULL)) {
							Class fieldClass = field.getType();
							if (fieldClass.equals(JSONArray.class)) {
								field.set(externalActionDetail, new JSONArray(externalActionDetailJSON.get(field.getName())));
							}
							else if (fieldClass.equals(JSONObject.class)) {
								// The object is rebuilt from its string form, so the field gets a
								// new JSONObject.
								field.set(externalActionDetail, new JSONObject(externalActionDetailJSON.get(field.getName()).toString()));
							}
							else if (fieldClass.equals(Long.class)) {
								// Parsing the text accepts both a JSON number and a numeric
								// string, so 42 and "42" both give 42L, while 4.2 throws
								// NumberFormatException and stops the loop.
								field.set(externalActionDetail, new Long(externalActionDetailJSON.get(field.getName()).toString()));
							}
							else if (fieldClass.equals(Class.class)) {
								field.set(externalActionDetail, Class.forName (externalActionDetailJSON.get(field.getName()).toString()));
							}
							else {
								// Other values are set as they are; Field.set unboxes a Boolean
								// for the primitive executeInSchedule, and a type mismatch throws
								// and abandons the remaining fields.
								field.set(externalActionDetail, externalActionDetailJSON.get(field.getName()));
							}
						}
					}
				}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return externalActionDetail;
			
		}

        /**
         * Rebuilds a detail from executor data; it is never a pre-DB action, and executeInSchedule
         * keeps its false default.
         */
        public ExternalActionDetail(ExternalActionExecutorData executorData, Class actionDispatcherClass ) {
            super(executorData.module, WorkFlowConfig.ActionType.getValueForString(executorData.externalActionType), actionDispatcherClass);
            this.id = executorData.externalActionID;
            this.name = executorData.actionName;
            this.isPreDBAction = false;
            this.scriptName = executorData.scriptName;
            this.executorClass = executorData.executorClass;
            this.customFunctionID = executorData.customFunctionID;
            this.webhookID = executorData.webhookID;
            this.actionEntityName = executorData.externalActionEntityName;
            this.returnOperationToActionDispatcherClassJSON = executorData.returnOperationToActionDispatcherClassJSON;
        }

        /**
         * Sets only the script field among the type-specific fields; the others keep their values.
         */
        public ExternalActionDetail setScriptActionDetail(Long id, String name, String externalActionEntityName, String scriptCommand) {
			checkAndThrowReadOnlyError();
            this.id = id;
            this.name = name;
            this.actionEntityName = externalActionEntityName;
            this.scriptName = scriptCommand;
            return this;
        }

        public ExternalActionDetail setJavaClassActionDetail(Long id, String name, String externalActionEntityName, String externalActionCommand) {
			checkAndThrowReadOnlyError();
            this.id = id;
            this.name = name;
            this.actionEntityName = externalActionEntityName;
            this.executorClass = externalActionCommand;
            return this;
        }

        public ExternalActionDetail setCustomFunctionActionDetail(Long id, String name, String externalActionEntityName, Long customFunctionID) {
			checkAndThrowReadOnlyError();
            this.id = id;
            this.name = name;
            this.actionEntityName = externalActionEntityName;
            this.customFunctionID = customFunctionID;
            return this;
        }

        /**
         * Sets the id, name and webhook id; unlike the other setters it leaves actionEntityName
         * unchanged.
         */
        public ExternalActionDetail setWebhookActionDetail(Long id, String name, String externalActionEntityName, Long webhookID) {
            checkAndThrowReadOnlyError();
            this.id = id;
            this.name = name;
            this.webhookID = webhookID;
            return this;
        }

        public ExternalActionDetail addReturnOperationDetail(String returnOperationName, String classToExecute) {
			checkAndThrowReadOnlyError();
            // The key is lower-cased so lookups in executeReturnOperation match.
            this.returnOperationToActionDispatcherClassJSON.put(returnOperationName.toLowerCase(), classToExecute);
            return this;
        }
        
        public ExternalActionDetail setReturnOperationDetail(JSONObject returnOperationToActionDispatcherClassJSON) {
			checkAndThrowReadOnlyError();
            // Replaces the whole map; lookups lower-case the name, so mixed-case keys in the given
            // object never match.
            this.returnOperationToActionDispatcherClassJSON = returnOperationToActionDispatcherClassJSON;
            return this;
        }
        
        public ExternalActionDetail setExecuteInSchedule(boolean executeInSchedule) {
			checkAndThrowReadOnlyError();
            this.executeInSchedule = executeInSchedule;
            return this;
        }

        public String getScriptName() {
            return this.scriptName;
        }

        public String getExecutorClass() {
            return this.executorClass;
        }

        public Long getCustomFunctionID() {
            return this.customFunctionID;
        }
        
        public Long getwebhookID() {
            return this.webhookID;
        }

        public JSONObject getReturnOperationToActionDispatcherClassJSON() {
            return this.returnOperationToActionDispatcherClassJSON;
        }
        
        public boolean isExecuteInSchedule() {
            return executeInSchedule;
        }
        
        /**
         * Null values are ignored, and the object is created on the first non-null value.
         */
        public ExternalActionDetail includeAdditionalInfoForJSONFile(String key, Object value) {
			checkAndThrowReadOnlyError();
            if (value != null) {
                if (this.additionalInfoForJSONFile == null){
                    this.additionalInfoForJSONFile = new JSONObject();
                }
                this.additionalInfoForJSONFile.put(key, value);
            }
            return this;
        }
        
        public JSONObject getAdditionalInfoForJSONFile(){
            return this.additionalInfoForJSONFile;
        }
		
		@Override
        public ExternalActionDetail markAsReadOnly(boolean readonly) {
			this.readOnly = readonly;
            return this;
        }
		
		@Override
		public JSONObject toJSONObject () {
			// Both maps are dropped from the serialized form, so they are not carried into JSON
			// output or clones.
			JSONObject ret = super.toJSONObject();
			if (ret.has("returnOperationToActionDispatcherClassJSON")) {
				ret.remove("returnOperationToActionDispatcherClassJSON");
			}
			if (ret.has("additionalInfoForJSONFile")) {
				ret.remove("additionalInfoForJSONFile");
			}
			return ret;
		}

    }

    /**
     * Used both for the executor-class lookup and for the queued job; subclasses may assign a
     * different value.
     */
    protected  JobExecutorEnum jobExecutorEnum = JobExecutorEnum.EXTERNAL_ACTION_JOB;
    /**
     * Filled lazily by fireAction or supplied by the second constructor.
     */
    protected ExternalActionExecutorData executorData = null;

    protected ExternalActionDetail externalActionDetail = null;

    public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        // The cast requires an ExternalActionDetail or subclass; any other detail throws
        // ClassCastException.
        this.externalActionDetail = (ExternalActionDetail) actionDetail;
    }
	
	/*
	*  To be used for creating  an ExternalActionDetail object out of exising ExternalActionExecutorData if needed
	*/
	public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO,  ExternalActionExecutorData executorData) {
        // super receives null for the detail, so the rebuilt detail is assigned to the base field
        // afterwards.
        super(workFlowExecutionIO, null);
		this.executorData = executorData;
        this.externalActionDetail = new ExternalActionDetail(executorData, this.getClass());
		// Dispatchers rebuilt from executor data always run the action immediately.
		this.externalActionDetail.executeInSchedule = false;
		// Assigns the base actionDetail, which the null passed to super left unset here.
		this.actionDetail = externalActionDetail;
    }
}
