/*
 * Runs one configured external workflow action (a script, a Java class, a custom function or a
 * webhook), either right away in the calling thread or by putting a one-time job on the job
 * scheduler queue. fireAction resolves the executor data, checks that the action type is allowed
 * under the license and then picks scheduling or direct execution. executeExternalAction
 * dispatches on the action type and passes the returned JSON to handleReturnOperations. That
 * method records success or failure in the inherited actionResult and fires the follow-up
 * dispatchers named in the JSON's "operation" array, collecting their results under
 * RETURN_OPERATION_RESULTS. The nested ExternalActionDetail holds the action's configuration and
 * can be built through fluent setters, from executor data, or by reflection from JSON.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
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
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalActionDispatcher extends AbstractActionDispatcher {
	
	/**
	 * Job type used both to look up the executor class in fireAction and to enqueue the job in
	 * addExternalActionToScheduler; it is protected and non-final, so subclasses can route their
	 * jobs to another module.
	 */
	protected JobExecutorEnum jobExecutorEnum=JobExecutorEnum.EXTERNAL_ACTION_JOB;
    /**
     * Stays null until fireAction resolves it, unless the second constructor supplied it.
     */
    protected ExternalActionExecutorData executorData;
	protected ExternalActionDetail externalActionDetail=null;
	/**
	 * Starts as an empty object so that the failure path in executeExternalAction can still add
	 * "result" and "message" when the executor throws before returning anything.
	 */
	protected JSONObject returnJSON=new JSONObject();
	private static final WFLogger WF_LOGGER=WFLogger.getLogger(ExternalActionDispatcher.class.getSimpleName());
	private static Logger LOGGER = Logger.getLogger(ExternalActionDispatcher.class.getName());
	/**
	 * The given detail must be an ExternalActionDetail, otherwise the cast below throws
	 * ClassCastException; the executor data is resolved later, in fireAction.
	 */
	public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail)
    {
        super(workFlowExecutionIO, actionDetail);
        executorData=null;
        externalActionDetail=(ExternalActionDetail)actionDetail;
    }
	
    /**
    * Builds the action detail from the given executor data; such actions are never scheduled.
    */

    public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData executorData)
    {
        // The detail can only be built from the executor data after super returns, so the
        // superclass gets null and the detail is assigned to the inherited actionDetail
        // afterwards.
        super(workFlowExecutionIO,null);
        this.executorData=executorData;
        // Uses the runtime class rather than ExternalActionDispatcher.class, so a subclass is
        // recorded as the detail's dispatcher.
        externalActionDetail=new ExternalActionDetail(executorData,ExternalActionDispatcher.this.getClass());
        externalActionDetail.executeInSchedule=false;
        actionDetail=externalActionDetail;
    }
	
	/**
	 * Resolves the executor data if it is missing, drops actions whose type is not licensed, and
	 * otherwise queues or runs the action. For example, a detail with executeInSchedule true, a
	 * running scheduler and no execution IO gets queued when a job executor class is configured
	 * for the module, and runs inline when none is.
	 */
	protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        if (executorData == null) {
            executorData = getExecutorData(entityDOHolder,externalActionDetail);
        }
        // A rejected action clears workFlowOperationInfo and returns without recording any result.
        if(!WorkFlowRuleUtil.isActionTypeApplicableForLicense(WorkFlowConfig.ActionType.getValueForString(executorData.externalActionType))){
            WF_LOGGER.logWarning("Action type which is not applicable for current license is stopped from being executed - {0}",new Object[]{actionDetail});
            workFlowOperationInfo = Optional.empty();
            return;
        }
        // Scheduling needs all three conditions: the detail opts in, the scheduler is running, and
        // there is either no execution IO or the IO does not require every job to run in the same
        // thread.
        if(externalActionDetail.executeInSchedule && JobScheduler.isJobSchedulerRunning() && (!workFlowExecutionIO.isPresent() || !workFlowExecutionIO.get().executeAllJobsInSameThread)){
            String jobExecutorClass = null;
            // A failed lookup is only logged; jobExecutorClass stays null and the action falls
            // back to inline execution.
            try{
                jobExecutorClass = JobSchedulerUtil.getJobExecutorClassName(jobExecutorEnum.moduleName);
            }
            catch(Exception e){
				WF_LOGGER.logWarning("Job Executor class is not defined for {0}",new Object[]{jobExecutorEnum.moduleName});
            }
            if(jobExecutorClass != null){
		        addExternalActionToScheduler(externalActionDetail,executorData,entityDOHolder);
            }else{
                executeExternalAction(externalActionDetail,executorData,entityDOHolder);
            }
		}
		else{
			executeExternalAction(externalActionDetail,executorData,entityDOHolder);
        }
            
    }
    
    /**
     * Delegates to the WorkFlowRuleUtil registered for this module and yields null when no such
     * instance exists.
     */
    protected ExternalActionExecutorData getExecutorData(EntityDOHolder bindings, ExternalActionDetail externalAction) throws Exception {
        if(WorkFlowRuleUtil.getInstance(module).isPresent())
            return WorkFlowRuleUtil.getInstance(module).get().getExecutorData(workFlowExecutionIO,bindings,externalAction);
        return null;
	}

    /**
     * The job carries two parts: the JSON input built by getJobDataForTrigger and an object store
     * that subclasses may fill. Both are enqueued together as a single one-time job of type
     * jobExecutorEnum.
     */
    protected void addExternalActionToScheduler(ExternalActionDetail externalActionDetail, ExternalActionExecutorData externalActionExecutorData, EntityDOHolder bindings) throws Exception {
        JSONObject jobInputJSON = getJobDataForTrigger(bindings,externalActionDetail,externalActionExecutorData);
        JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
        addInputToJobInputObjectStore(externalActionDetail,externalActionExecutorData,bindings,jobInputObjectStore);
        JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJSON), jobInputObjectStore, jobExecutorEnum);
        LOGGER.log(Level.INFO, "Added Job to Queue for Action - {0}", getOngoingWorkflowInfo());
    }

    /**
     * Top-level keys identify the entity, module, dispatcher class, helpdesk, workflow type and
     * operation. The executor data and any workflow operation info go into a separate JSON that is
     * handed, with the executor's additional props, to JSONUtil.getCompleteJSONObject. The result
     * of that call is stored under JOB_SCHEDULER_FILE_PATH.
     */
    protected JSONObject getJobDataForTrigger(EntityDOHolder bindings, ExternalActionDetail externalActionDetail, ExternalActionExecutorData externalActionExecutorData) throws Exception {
        JSONObject jobInputJson = new JSONObject();
        jobInputJson.put("ENTITY_ID", entityID);
        jobInputJson.put("EXECUTOR_MODULE", module);
        JSONObject jobJSONForTempFile = new JSONObject();
        jobJSONForTempFile.put("EXECUTOR_DATA", externalActionExecutorData.toJSONObject());
        if(workFlowOperationInfo.isPresent())
            jobJSONForTempFile.put("WORKFLOW_OPERATION_INFO", workFlowOperationInfo.get().toJSONObject());
        // Only when extra info was included on the detail is it added to the executor data's
        // additional props, under ADDITIONAL_INFO_JSON.
        if(externalActionDetail.getAdditionalInfoForJSONFile() != null){
            HashMap additionalProps=externalActionExecutorData.getAdditionalProps();
            additionalProps.put("ADDITIONAL_INFO_JSON", externalActionDetail.getAdditionalInfoForJSONFile());
        }
        JSONObject jobSchedulerInfoJSON = JSONUtil.getInstance().getCompleteJSONObject(null, 
            null, null, externalActionExecutorData.getAdditionalProps(), 
            jobJSONForTempFile, externalActionExecutorData.module,externalActionExecutorData.entityOperationType, 
            externalActionExecutorData.externalActionID);
        // Records the runtime class, so the name of a subclass is stored under invokeClass,
        // alongside the EXECUTE_USING_ACTION_DISPATCHER flag.
        jobInputJson.put("invokeClass", ExternalActionDispatcher.this.getClass().getCanonicalName());
        jobInputJson.put("EXECUTE_USING_ACTION_DISPATCHER", Boolean.TRUE);
        jobInputJson.put("HELPDESKID",MDHThreadLocal.getHelpdesk());
        jobInputJson.put("workflow_type", workFlowType.name());
        // entityOperationType must be non-null here, because toLowerCase is called on it.
        jobInputJson.put("OPERATION_TYPE", externalActionExecutorData.entityOperationType.toLowerCase());
        // Logged at fine before the bulky JOB_SCHEDULER_FILE_PATH entry is added, and at finer
        // after it, so the fine-level log stays short.
        WF_LOGGER.logFine("Job Input JSON for Trigger - {0}", jobInputJson);
        jobInputJson.put("JOB_SCHEDULER_FILE_PATH", jobSchedulerInfoJSON);
        WF_LOGGER.logFiner("Job Input JSON for Trigger with complete data - {0}", jobInputJson);
        return jobInputJson;
    }

    /**
     * Extension hook. The default adds nothing, so the queued object store is empty unless a
     * subclass overrides this method.
     */
    protected void addInputToJobInputObjectStore(ExternalActionDetail externalActionDetail, ExternalActionExecutorData externalActionExecutorData, EntityDOHolder bindings, JobInputObjectStore jobInputObjectStore) throws Exception {
        //Override this method to add any more details to jobInputObjectStore
    }
	
	/**
	 * Runs the action synchronously, stores its output in returnJSON and turns that output into
	 * action results through handleReturnOperations. Any exception becomes a recorded failure,
	 * except a WorkFlowException flagged to be thrown.
	 */
	protected void executeExternalAction(ExternalActionDetail externalActionDetail, ExternalActionExecutorData externalActionExecutorData, EntityDOHolder bindings) throws Exception {
        Long startTime = System.currentTimeMillis();
		try{
			// The backward-compatibility hook is called twice: once before execution with a null
			// result, and once after it with returnJSON.
			if(WorkFlowRuleUtil.getInstance(module).isPresent())
			WorkFlowRuleUtil.getInstance(module).get().handleBackwardCompatibility(externalActionExecutorData,WorkFlowConfig.ActionType.getValueForString(externalActionExecutorData.externalActionType),null, null);
			// An action type outside these four cases leaves returnJSON as it was (an empty object
			// on a first run). handleReturnOperations then sees no result, no message and no
			// operation, and records the improper-JSON failure.
			switch(WorkFlowConfig.ActionType.getValueForString(externalActionExecutorData.externalActionType)){
				case SCRIPT:
					returnJSON = new SDPScriptExecutor().execute(externalActionExecutorData);
					break;
				case EXECUTE_CLASS:
					// Loads the class by name and creates it through its no-argument constructor;
					// the class must implement ActionInterface. A ClassNotFoundException reaches
					// the catch below.
					returnJSON = ((ActionInterface)Class.forName(externalActionExecutorData.executorClass).newInstance()).execute(externalActionExecutorData);
					break;
                case CUSTOM_FUNCTION:
                    returnJSON = new CustomFunctionScriptExecutor().execute(externalActionExecutorData);
                    break;
				// The webhook receives the entity data along with its diff and old JSON, marked as
				// coming from "webhook". Only the reply's "response" object is kept. If the reply
				// has none, returnJSON becomes null and handleReturnOperations records nothing.
				case WEBHOOK:
                    {
                        JSONObject fieldValues = externalActionExecutorData.getDataJSON();
                        fieldValues.put("diffJson", externalActionExecutorData.getDiffJSON());
                        fieldValues.put("oldJson", externalActionExecutorData.getOldJSON());
                        JSONObject metainfo = new JSONObject()
                            .put("actionID", externalActionExecutorData.webhookID)
                            .put("module", externalActionExecutorData.module)
                            .put("fieldValues", fieldValues)
                            .put("from", "webhook")
                            .put("userID", externalActionExecutorData.loginID);
                        returnJSON = WorkFlowInternalBridge.getInstance().executeServiceAction(metainfo);
                        returnJSON = returnJSON.optJSONObject("response");
                    }
					break;
			}
			if(WorkFlowRuleUtil.getInstance(module).isPresent())
				WorkFlowRuleUtil.getInstance(module).get().handleBackwardCompatibility(externalActionExecutorData,WorkFlowConfig.ActionType.getValueForString(externalActionExecutorData.externalActionType),returnJSON, null);
			WF_LOGGER.logFiner("Return JSON output after executing external action :::::::: \n {0} .\nAction detail : {1}",new Object[]{returnJSON,actionDetail});
			handleReturnOperations(bindings,externalActionDetail,externalActionExecutorData,returnJSON);
		}
		catch(Exception e){
			WF_LOGGER.logSevere("Exception occured while executing script operation for JSON : \n" + returnJSON + "\nAction detail : " + actionDetail + "\n", e);
            // A flagged WorkFlowException propagates to the caller, with the timing still logged
            // in finally. Every other exception becomes a failure entry.
            if(e instanceof WorkFlowException && ((WorkFlowException)e).hasExceptionToBeThrown()){
                throw e;
            }
			returnJSON.put("result","failure");
            String message = e.getMessage();
            // ClassNotFoundException uses toString so that the message also names the exception
            // type, not just the class name. An empty or null message is handled the same way.
            if(message==null || message.isEmpty() || e instanceof ClassNotFoundException){
                message=e.toString();
            }
            returnJSON.put("message",message);
			addActionFailure(message,returnJSON, null);
		}
		finally{
			// Runs in finally, so timing is logged for failed actions as well as successful ones.
			WF_LOGGER.logFine("Time taken to execute {0} action - {1}", new Object[]{WorkFlowConfig.ActionType.getValueForString(externalActionExecutorData.externalActionType),System.currentTimeMillis() - startTime});
		}
	}
	
	/**
	 * Classifies the output in this order: an explicit "failure" result; then an output with no
	 * result, no message and no operation, which counts as improper JSON; then, for webhooks only,
	 * a missing or 400-and-above "code" or the internal-error message; otherwise success. For
	 * example, a webhook reply with code 404 fails, while code 200 succeeds. Return operations are
	 * then processed whichever branch was taken.
	 */
	public void handleReturnOperations(EntityDOHolder bindings,ExternalActionDetail externalActionDetail, ExternalActionExecutorData executorData, JSONObject returnJSON){
		try{
    		if(returnJSON != null){
                String message = returnJSON.optString("message");
				// Only the recorded message is shortened, not the JSON. A 250-character message
				// becomes its first 200 characters plus "...", 203 in total.
				if(message.length() > 200){
			    	message = message.substring(0,200)+"...";
                }
				String result=returnJSON.optString("result");
				if("failure".equals(result)){
					addActionFailure(message,returnJSON, null);
				}
				else if(result.isEmpty() && message.isEmpty() && returnJSON.isNull("operation")){
                    returnJSON.put("result","failure");
                    addActionFailure("sdp.custom.script.improper.json",returnJSON, null);
				}
                else if(WorkFlowConfig.ActionType.getValueForString(executorData.externalActionType) == WorkFlowConfig.ActionType.WEBHOOK && (returnJSON.isNull("code") || returnJSON.getLong("code") >= 400 || "InternalServerErrorInSDP".equals(message))){
                    returnJSON.put("result","failure");
                    addActionFailure(message,returnJSON, null);
                }
				else{
					returnJSON.put("result","success");
					addActionResult(returnJSON,message);
				}
				// "operation" must be a JSONArray; anything else makes getJSONArray throw
				// JSONException, which is handled as improper JSON.
				if(returnJSON.has("operation")){
					JSONArray operationArr = returnJSON.getJSONArray("operation");
                    if(operationArr != null){
                        for(int jsonIndex = 0; jsonIndex < operationArr.length(); jsonIndex++){
                                JSONObject inputOperationJSON = operationArr.getJSONObject(jsonIndex);
                            if(inputOperationJSON != null){
                                // OPERATIONNAME is required, and a missing one throws
                                // JSONException.
                                String operationName = inputOperationJSON.getString("OPERATIONNAME");
                                ActionDispatcher action = executeReturnOperation(bindings,externalActionDetail,executorData,returnJSON,inputOperationJSON,operationName);
                                // A null dispatcher means either that the name was unmapped, in
                                // which case executeReturnOperation has already recorded a
                                // failure, or that no matching constructor exists, which records
                                // nothing. The size check adds the invalid-operation failure only
                                // when this index has no entry yet. For example, at index 0 an
                                // unmapped name leaves one entry, so nothing is added, while a
                                // missing constructor leaves none, so one is added. Processing
                                // then stops, and any later operations do not run.
                                if(action == null){
                                    List<Pair<String, ActionResult>> returnOperationsList=((List<Pair<String, ActionResult>>)actionResult.additionalInfo.get("RETURN_OPERATION_RESULTS"));
                                    if(returnOperationsList.size() < jsonIndex+1){
                                        addReturnActionFailure(operationName,"sdp.api.errormessage.invalid.operation");
                                    }
                                    WF_LOGGER.logWarning("Return operation : {0}  is not valid. Action Detail : {1}",new Object[]{operationName,actionDetail});
                                    return;
                                }
                                // Only results of AbstractActionDispatcher instances are examined.
                                // The first failed operation is recorded and stops the loop, and
                                // each successful one is appended in order.
                                if(action instanceof AbstractActionDispatcher){
                                    ActionResult returnActionResult = ((AbstractActionDispatcher)action).actionResult;
                                    if(returnActionResult.isActionFailed){
                                        addReturnActionFailure(operationName,returnActionResult);
                                        return;
                                    }
                                    addReturnOperationToActionResult(operationName,returnActionResult);
                                }
                            }
                        }
                    }
				}
				else{
					// A missing operation array is only logged and does not change the success or
					// failure already recorded.
					WF_LOGGER.log("Operation not specified in the return JSON. Action Detail : ",new Object[]{actionDetail});
				}
			}
		}
		catch(JSONException je){
			returnJSON.put("result","failure");
			returnJSON.put("message","sdp.custom.script.improper.json");
            addActionFailure("sdp.custom.script.improper.json",returnJSON,null);
			WF_LOGGER.logSevere("JSONException occured while executing external script. Given input is not in proper format. Action Detail : " + actionDetail + "\n",je);
		}
		catch(Exception e){
			WF_LOGGER.logSevere("Exception occured while handling script operation for JSON : " + returnJSON + "Action detail : " + actionDetail + "\n", e);
            if(e instanceof WorkFlowException && ((WorkFlowException)e).hasExceptionToBeThrown()){
                throw (WorkFlowException)e;
            }
			returnJSON.put("result","failure");
			returnJSON.put("message",e.getMessage());
			addActionFailure(e.getMessage(),returnJSON, null);
		}
	}

    protected void addReturnActionFailure(String returnOperationName, String errorMessage){
        addReturnActionFailure(returnOperationName, errorMessage, null);
    }

    /**
     * additionalInfo replaces the new result's default map only when one is given.
     */
    protected void addReturnActionFailure(String returnOperationName, String errorMessage, HashMap additionalInfo){
        ActionResult returnOperationResult=new ActionResult();
        returnOperationResult.actionResultMessage = errorMessage;
        returnOperationResult.isActionFailed = true; 
        if(additionalInfo != null){
            returnOperationResult.additionalInfo=additionalInfo;
        }
        addReturnOperationToActionResult(returnOperationName,returnOperationResult);
    } 

    /**
     * Marks the given result object itself as failed before appending it.
     */
    protected void addReturnActionFailure(String returnOperationName, ActionResult returnOperationResult){
        returnOperationResult.isActionFailed = true;
        addReturnOperationToActionResult(returnOperationName,returnOperationResult);
    }

    /**
     * Creates the RETURN_OPERATION_RESULTS list on first use and appends pairs in processing
     * order. A single failed entry marks the whole action as failed.
     */
    protected void addReturnOperationToActionResult(String returnOperationName, ActionResult returnOperationResult){
        List<Pair<String,ActionResult>> returnOperationsList = ((List<Pair<String,ActionResult>>)actionResult.additionalInfo.get("RETURN_OPERATION_RESULTS"));
        if(returnOperationsList == null){
            returnOperationsList = new ArrayList();
            actionResult.additionalInfo.put("RETURN_OPERATION_RESULTS",returnOperationsList);
        }
        if(returnOperationResult.isActionFailed){
            actionResult.isActionFailed = true;
        }
        returnOperationsList.add(Pair.of(returnOperationName,returnOperationResult));
    }

	/**
	 * Looks up the lower-cased operation name in the detail's map to find a dispatcher class,
	 * which must have a public constructor taking (WorkFlowExecutionIO, String, JSONObject).
	 * workFlowExecutionIO must be present, since get() is called on it. Exceptions thrown by fire
	 * propagate to the caller rather than being caught here.
	 */
	protected ActionDispatcher executeReturnOperation(EntityDOHolder bindings,ExternalActionDetail externalActionDetail, ExternalActionExecutorData executorData, JSONObject returnJSON, JSONObject inputOperationJSON, String returnOperationName) throws Exception{
		ActionDispatcher action=null;
		try{
			if(externalActionDetail.returnOperationToActionDispatcherClassJSON.has(returnOperationName.toLowerCase())){
				Class<ActionDispatcher> actionDispatcherClass = (Class<ActionDispatcher>)Class.forName(externalActionDetail.returnOperationToActionDispatcherClassJSON.getString(returnOperationName.toLowerCase()));
				// Fans out only when INPUT_DATA is a non-empty array whose first element is a
				// non-empty object. For example, [{"a":1},{"b":2}] creates and fires two
				// dispatchers and returns the last one, whereas [{}] or ["x"] creates a single
				// dispatcher that receives the whole operation JSON.
				if(inputOperationJSON.has("INPUT_DATA") && !inputOperationJSON.getJSONArray("INPUT_DATA").isEmpty() && inputOperationJSON.getJSONArray("INPUT_DATA").get(0) instanceof JSONObject && !inputOperationJSON.getJSONArray("INPUT_DATA").getJSONObject(0).isEmpty()){
					JSONArray inputData = inputOperationJSON.getJSONArray("INPUT_DATA");
					for(int i = 0; i < inputData.length(); i++){
				    	action = actionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, String.class, JSONObject.class).newInstance(workFlowExecutionIO.get(), module, inputData.get(i));
						action.fire(bindings);
					}
				}
				else{
					action = actionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, String.class, JSONObject.class).newInstance(workFlowExecutionIO.get(), module, inputOperationJSON);
					action.fire(bindings);
				}
		    }
		    else{
				addReturnActionFailure(returnOperationName,"sdp.api.errormessage.invalid.operation");
		    }
		}
		catch(InvocationTargetException itEx){
			WF_LOGGER.logSevere("Exception occured while handling script operation for JSON : " + inputOperationJSON + " Action detail : " + actionDetail + "\n", itEx);
            HashMap additionalInfo = new HashMap();
            additionalInfo.put("RETURN_OPERATION_EXCEPTION", itEx);
            if(itEx.getTargetException()!=null){
			    addReturnActionFailure(returnOperationName,itEx.getTargetException().getMessage(), additionalInfo);
            }
            else{
                addReturnActionFailure(returnOperationName,itEx.getMessage(), additionalInfo);
            }
		}
		catch(NoSuchMethodException nsme){
			WF_LOGGER.logSevere("Exception occured while handling script operation for JSON : " + inputOperationJSON + " Action detail : " + actionDetail + "\n", nsme);
		}
		return action;
	}
	
	/**
	 * Configuration of an external action: a script name, an executor class, a custom function id
	 * or a webhook id, depending on the action type, plus the map from return operations to
	 * dispatcher classes, the extra job-file info and the scheduling flag.
	 */
	public static class ExternalActionDetail extends AbstractActionDetail<ExternalActionDetail>{
		
        protected String scriptName;
        protected String executorClass;
        protected Long customFunctionID;
        protected Long webhookID;
		/**
		 * Keys are lower-case operation names, and executeReturnOperation looks names up
		 * lower-cased. Keys given through setReturnOperationDetail are stored as they are, so they
		 * must already be lower case to match.
		 */
		protected JSONObject returnOperationToActionDispatcherClassJSON=new JSONObject();
		protected JSONObject additionalInfoForJSONFile;
        /**
         * Defaults to false, so only details that opt in through setExecuteInSchedule are
         * considered for queuing.
         */
        protected boolean executeInSchedule=false;
		
		public ExternalActionDetail(String baseEntityName, WorkFlowConfig.ActionType actionType){
			super(baseEntityName,actionType,ExternalActionDispatcher.class);
		}
		
		public ExternalActionDetail(String baseEntityName, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass){
			super(baseEntityName,actionType,actionDispatcherClass);
		}
		
		/**
		 * Round-trips through JSON. Because toJSONObject drops the return-operation map and the
		 * additional info, the copy keeps an empty map and a null additional info.
		 */
		public ExternalActionDetail clone() throws CloneNotSupportedException{
			return ExternalActionDetail.getExternalActionDetailFromJSON(this.toJSONObject());
		}
		
		/**
		 * Requires "module" and "actionType"; if either is missing, the error is logged and null
		 * is returned. Only fields declared on this class are filled, so inherited fields keep
		 * what the two-argument constructor sets. Each non-final field with a non-null value is
		 * converted by its type; for example, "customFunctionID":"42" becomes Long 42 through
		 * toString. A later failure leaves the detail partly filled.
		 */
		public static ExternalActionDetail getExternalActionDetailFromJSON(JSONObject externalActionDetailJSON){
			ExternalActionDetail externalActionDetail = null;
			try{
				String module = externalActionDetailJSON.getString("module");
		    	WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(externalActionDetailJSON.getString("actionType"));
		    	externalActionDetail = new ExternalActionDetail(module,actionType);
		    	Field [] fields = ExternalActionDetail.class.getDeclaredFields();
		    	Object value = null;
		    	for(Field field : fields){
					if(externalActionDetailJSON.has(field.getName()) && !Modifier.isFinal(field.getModifiers())){
						value = externalActionDetailJSON.get(field.getName());
						if(value != null && !value.equals(JSONObject.NULL)){
							Class fieldClass = field.getType();
							if(fieldClass.equals(JSONArray.class)){
					    		field.set(externalActionDetail,new JSONArray(externalActionDetailJSON.get(field.getName())));
							}
							else if(fieldClass.equals(JSONObject.class)){
					    		field.set(externalActionDetail,new JSONObject(externalActionDetailJSON.get(field.getName()).toString()));
							}
							else if(fieldClass.equals(Long.class)){
					    		field.set(externalActionDetail,new Long(externalActionDetailJSON.get(field.getName()).toString()));
							}
							else if(fieldClass.equals(Class.class)){
					    		field.set(externalActionDetail,Class.forName(externalActionDetailJSON.get(field.getName()).toString()));
							}
							else{
					    		// Other types, such as the boolean executeInSchedule or String
					    		// fields, are set from the raw JSON value as it is.
					    		field.set(externalActionDetail,externalActionDetailJSON.get(field.getName()));
							}
						}
				    }
				}
			}
			catch (Exception e){
				WF_LOGGER.logSevere("Exception occurred while getting external action detail \n",e);
			}
			return externalActionDetail;
		}
		
		/**
		 * Copies the identity and executor settings from the executor data and marks the action as
		 * not pre-DB. The return-operation map is the executor data's own object, not a copy.
		 */
		public ExternalActionDetail(ExternalActionExecutorData executorData, Class actionDispatcherClass){
		
			super(executorData.module,WorkFlowConfig.ActionType.getValueForString(executorData.externalActionType), actionDispatcherClass);
			id=executorData.externalActionID;
			name=executorData.actionName;
			isPreDBAction=false;
			scriptName=executorData.scriptName;
			executorClass=executorData.executorClass;
			customFunctionID=executorData.customFunctionID;
			webhookID=executorData.webhookID;
			actionEntityName=executorData.externalActionEntityName;
			returnOperationToActionDispatcherClassJSON=executorData.returnOperationToActionDispatcherClassJSON;
		}
		
		/**
		 * Each setter calls checkAndThrowReadOnlyError before changing anything and returns this
		 * for chaining.
		 */
		public ExternalActionDetail setScriptActionDetail(Long id, String name, String externalActionEntityName, String scriptCommand){
			checkAndThrowReadOnlyError();
			this.id=id;
			this.name=name;
			this.actionEntityName=externalActionEntityName;
			this.scriptName=scriptCommand;
			return this;
		}
		
		public ExternalActionDetail setJavaClassActionDetail(Long id, String name, String externalActionEntityName, String externalActionCommand){
			checkAndThrowReadOnlyError();
			this.id=id;
            this.name=name;
            this.actionEntityName=externalActionEntityName;
			this.executorClass=externalActionCommand;
			return this;
		}
		
		public ExternalActionDetail setCustomFunctionActionDetail(Long id, String name, String externalActionEntityName,Long customFunctionID){
			checkAndThrowReadOnlyError();
			this.id=id;
            this.name=name;
            this.actionEntityName=externalActionEntityName;
			this.customFunctionID=customFunctionID;
			return this;
        }

		public ExternalActionDetail setWebhookActionDetail(Long id, String name, String externalActionEntityName,Long webhookID){
			checkAndThrowReadOnlyError();
			this.id=id;
			this.name=name;
			this.webhookID=webhookID;
			return this;
        }
		
		/**
		 * Lower-cases the name, so that it matches the lookup in executeReturnOperation.
		 */
		public ExternalActionDetail addReturnOperationDetail(String returnOperationName, String classToExecute){
			checkAndThrowReadOnlyError();
			returnOperationToActionDispatcherClassJSON.put(returnOperationName.toLowerCase(),classToExecute);
			return this;
		}
		
		public ExternalActionDetail setReturnOperationDetail(JSONObject returnOperationToActionDispatcherClassJSON){
			checkAndThrowReadOnlyError();
			this.returnOperationToActionDispatcherClassJSON=returnOperationToActionDispatcherClassJSON;
			return this;
		}

        public ExternalActionDetail setExecuteInSchedule(boolean executeInSchedule){
            checkAndThrowReadOnlyError();
			this.executeInSchedule=executeInSchedule;
			return this;
        }

        public String getScriptName(){
            return scriptName;
        }

        public String getExecutorClass(){
            return executorClass;
        }

        public Long getCustomFunctionID(){
            return customFunctionID;
        }

        public Long getwebhookID(){
            return webhookID;
        }

        public JSONObject getReturnOperationToActionDispatcherClassJSON(){
            return returnOperationToActionDispatcherClassJSON;
        }

        public boolean isExecuteInSchedule(){
            return executeInSchedule;
        }
		
		/**
		 * Null values are ignored, and the JSON is created on the first non-null value.
		 */
		public ExternalActionDetail includeAdditionalInfoForJSONFile(String key,Object value){
			checkAndThrowReadOnlyError();
			if(value != null){
				if(additionalInfoForJSONFile == null)
			    additionalInfoForJSONFile = new JSONObject();
			    additionalInfoForJSONFile.put(key,value);
			}
			return this;
		}
		
		public JSONObject getAdditionalInfoForJSONFile(){
			return additionalInfoForJSONFile;
		}
		
		/**
		 * Skips the read-only check, so passing false unlocks the detail again.
		 */
		public ExternalActionDetail markAsReadOnly(boolean readonly){
			this.readOnly = readonly;
			return this;
		}
		
		/**
		 * Drops the return-operation map and the additional info from the serialized form, so
		 * details rebuilt from this JSON do not contain them.
		 */
		public JSONObject toJSONObject(){
			JSONObject ret = super.toJSONObject();
			if(ret.has("returnOperationToActionDispatcherClassJSON")){
				ret.remove("returnOperationToActionDispatcherClassJSON");
			}
			if(ret.has("additionalInfoForJSONFile")){
				ret.remove("additionalInfoForJSONFile");
			}
		    return ret;
		}
		
	}
	
	
}
