/*
 * Aborts the entity operation a workflow is running. fireAction resolves the reason text, which is
 * either plain or a localized key with optional parameters, and builds a diagnostic message from
 * the current API request and the workflow operation info. It then registers a transaction-failure
 * callback on the request's workflow transient object that writes that message to the system log,
 * records the failure and throws WorkFlowException. NegateActionDetail is the fluent, lockable
 * holder of the reason, the i18n key, its parameters and the error code. The second constructor
 * builds such a detail from an external script's JSON.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Optional;
import java.util.Stack;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class NegateActionDispatcher extends AbstractActionDispatcher {

  /**
   * Typed view of the detail this dispatcher acts on; it is the same object as the inherited
   * actionDetail once either constructor finishes.
   */
  private NegateActionDetail negateActionDetail;

  private static final WFLogger WF_LOGGER = WFLogger.getLogger(NegateActionDispatcher.class.getSimpleName());

  public NegateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
    super(workFlowExecutionIO, actionDetail);
    negateActionDetail = (NegateActionDetail)actionDetail;
  }

  /**
   * External-script path: the base class gets a null detail, so this constructor builds one and
   * assigns it to actionDetail itself at the end.
   */
  public NegateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) {
    super(workFlowExecutionIO, null);
    WF_LOGGER.logFine("Constructing negate action detail for external script - {0}", new Object[] {jsonFromExternalScript});
    String reason = (String) jsonFromExternalScript.opt("REASON");
    if (reason != null && !reason.isEmpty()) {
      // Reasons over 200 characters are cut. For example, a 250-character reason becomes its first
      // 200 characters plus "...", 203 in all.
      if(reason.length() > 200){ // truncate long reasons
        reason = reason.substring(0, 200) + "...";
      }
    } else {
      // A missing or empty REASON is stored as "-" so the failure message never has a blank
      // reason.
      reason = "-";
    }
    negateActionDetail = new NegateActionDetail(module, this.getClass());
    negateActionDetail.setNegateReason(reason);
    // Once read-only, every setter of the detail calls checkAndThrowReadOnlyError, so later
    // workflow code cannot change what the script supplied.
    negateActionDetail.markAsReadOnly(true); // for external script.make this builder readonly
    this.actionDetail = negateActionDetail;
  }


  @Override
  protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
    WorkFlowTransientObject wfTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
    String reason = negateActionDetail.getNegateReason();
    // When an i18n key is set it replaces the plain reason, and the JSONArray parameters become
    // the format arguments in array order.
    if(negateActionDetail.getNegateReasonI18NStr() != null){ //message with optional params.
      if(negateActionDetail.getNegateReasonParams() != null){
        reason = SDPAPIUtil.getI18NString(negateActionDetail.getNegateReasonI18NStr(), negateActionDetail.getNegateReasonParams().toList().toArray());
      } else {
        reason = SDPAPIUtil.getI18NString(negateActionDetail.getNegateReasonI18NStr());
      }
    }
    // The message is built now, while the API context and operation info are current, and the
    // callback below captures it for later use.
    String sysLogMessage = getSystemLogMessage(reason);
    // The function is only stored here, not run; it runs when the transaction fails and passes its
    // input through unchanged.
    wfTransientObj.transactionFailureFunction = Optional.of((Function<Object, Object>) o -> {
      try {
        // for negate action the system log is populated explicitly on transaction failure
        Integer systemLogCode = 1;
        // Operations other than ADD, UPDATE and DELETE keep the initial code 1.
        switch (entityOperation) {
          case ADD: systemLogCode =  1; break;
          case UPDATE: systemLogCode =  2; break;
          case DELETE: systemLogCode =  3; break;
        }
        // The log is written unless skipNegateSysLog is present and true.
        if(!wfTransientObj.skipNegateSysLog.isPresent() || wfTransientObj.skipNegateSysLog.get() == false) {
          ServiceDeskUtil.getInstance().populateSystemLog(module, "", sysLogMessage, "", 3, systemLogCode);
        }
      } catch (Exception e) {
        // A logging failure is swallowed here so the callback still returns its input.
        WF_LOGGER.logSevere("Exception occurred while populating system log. \n", e);
      }
      return o;
    });
    // The failure is recorded and history persistence is flagged before the throw, because nothing
    // after the throw runs.
    addActionFailure(reason);
    isPersistHistory = true;
    WF_LOGGER.logWarning(sysLogMessage);
    // The error code comes from the detail, which is 4510 unless setErrorCode was given a non-null
    // value.
    throw new WorkFlowException(new SDPAPIException("sdp.request.apiv2.operation.denied", new Object[] {reason} ,negateActionDetail.getErrorCode().intValue(), (String)null), true, reason);
  }

  /**
   * Builds a multi-line "label : value." text. Entity id, workflow name, events, internal event,
   * transition and rule names are each added only when available.
   */
  protected String getSystemLogMessage(String reason) throws Exception {
    StringBuilder sysLogMessage = new StringBuilder();
    sysLogMessage.append("Abort action triggered by system. \nReason : ").append(reason).append(". \n");
    APIRequest apiRequest = APIContext.getAPIRequest();
    if(apiRequest != null && apiRequest.entityId != null){
      sysLogMessage.append("Entity Id : ").append(apiRequest.entityId).append(". \n");
    }
    if (workFlowOperationInfo.isPresent()) {
      WorkFlowOperationInfo opInfo = workFlowOperationInfo.get();
      WorkFlowOperationInfo.OperationDetail recentOperation = opInfo.getRecentWorkFlowOperation();
      sysLogMessage.append("Executed from : ").append(recentOperation.getWorkFlowType().getWorkFlowName()).append(". \n");
      if (recentOperation.getWorkFlowEvents().isPresent()) {
        String events = recentOperation.getWorkFlowEvents().get().toString();
        // The first and last characters are dropped; when the events print as a list, this turns
        // "[create]" into "create".
        sysLogMessage.append("Event(s): ").append(events.substring(1, events.length() - 1)).append(". \n");
      }
      if (opInfo.getEntityInternalEvent().isPresent()) {
        sysLogMessage.append("Internal Event : ");
        // Prefers the localized description of the internal event and falls back to its raw string
        // form when it has no i18n key.
        String i18NkeyForInternalEvent = ((EntityInternalEvent) opInfo.getEntityInternalEvent().get()).getI18NKeyForOperationDescription();
        if (i18NkeyForInternalEvent != null) {
          sysLogMessage.append(SDResourceBundle.getDefaultLocaleResourceBundle().getString(i18NkeyForInternalEvent)).append(". \n");
        } else {
          sysLogMessage.append(((EntityInternalEvent) opInfo.getEntityInternalEvent().get()).getEntityInternalEventAsString()).append(". \n");
        }
      }
      Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = opInfo.getOnGoingWorkFlowOperationStack();
      // Index 0 of a Stack is its bottom, the first operation pushed. Flow-builder runs log the
      // transition and rule, and all others log the rule and rule group.
      if (onGoingStack.get(0).getWorkFlowType()== WorkFlowConfig.WorkFlowType.FLOW_BUILDER
        && opInfo.getWorkFlowAdditionalInfo() != null && !opInfo.getWorkFlowAdditionalInfo().isEmpty()){
        JSONObject actionInfoJSON = opInfo.getWorkFlowAdditionalInfo();

        sysLogMessage.append("Transition : ").append(actionInfoJSON.optString("EXECUTED_TRANSITION_NAME")).append(". \n");
        // A Stack streams from bottom to top, so findFirst picks the outermost named RULE
        // operation.
        Optional<WorkFlowOperationInfo.OperationDetail> ruleDetail = onGoingStack.stream().filter(op -> WorkFlowConfig.ActionType.RULE.toString().equalsIgnoreCase(op.getOperationType())
          && op.getOperationName()!= null).findFirst() ;
        if(ruleDetail.isPresent()){
          sysLogMessage.append("Rule name : ").append(ruleDetail.get().getOperationName()).append(". \n");
        }
      } else {
        Optional<WorkFlowOperationInfo.OperationDetail> ruleDetail = onGoingStack.stream().filter(op -> WorkFlowConfig.ActionType.RULE.toString().equalsIgnoreCase(op.getOperationType())
          && op.getOperationName()!= null).findFirst() ;
        if(ruleDetail.isPresent()){
          sysLogMessage.append("Rule name : ").append(ruleDetail.get().getOperationName()).append(". \n");
        }
        Optional<WorkFlowOperationInfo.OperationDetail> ruleGroupDetail = onGoingStack.stream().filter(op -> WorkFlowConfig.ActionType.RULE_LIST.toString().equalsIgnoreCase(op.getOperationType())
          && op.getOperationName()!= null).findFirst() ;
        if(ruleGroupDetail.isPresent()){
          sysLogMessage.append("Rule Group name : ").append(ruleGroupDetail.get().getOperationName()).append(". \n");
        }
      }
    }
    return sysLogMessage.toString();
  }

  /**
   * Formats the denial message key with the given reason using the default-locale bundle.
   */
  protected String getI18NedMessage(String negateReason) throws Exception {
    return  SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.request.apiv2.operation.denied", new Object[] {negateReason});
  }


  /**
   * Fluent builder: each setter returns this so calls can chain. It starts with an empty reason,
   * no i18n key, no parameters and error code 4510.
   */
  public static class NegateActionDetail extends AbstractActionDetail<NegateActionDetail> {

    protected String negateReason = "";
    protected String negateReasonI18NStr = null;
    protected JSONArray reasonParams = null;
    protected Integer errorCode = 4510;

    public NegateActionDetail(String baseEntityName) {
      super(baseEntityName, WorkFlowConfig.ActionType.NEGATE,NegateActionDispatcher.class);
    }

    /**
     * Lets a caller choose the dispatcher class recorded for this NEGATE detail, as the
     * external-script constructor does with its own class.
     */
    public NegateActionDetail(String baseEntityName, Class actionDispatcherClass) {
      super(baseEntityName, WorkFlowConfig.ActionType.NEGATE,actionDispatcherClass);
    }

    public NegateActionDetail setNegateReason(String negateReason) {
     checkAndThrowReadOnlyError();
      this.negateReason = negateReason;
      return this;
    }

    public NegateActionDetail setNegateReasonI18NStr(String negateReasonI18NStr) {
      checkAndThrowReadOnlyError();
      this.negateReasonI18NStr = negateReasonI18NStr;
      return this;
    }

    public NegateActionDetail setNegateReasonParams(JSONArray reasonParams){
      checkAndThrowReadOnlyError();
      this.reasonParams = reasonParams;
      return this;
    }

    /**
     * A null argument leaves the current code unchanged instead of clearing it.
     */
    public NegateActionDetail setErrorCode(Integer errorCode) {
      checkAndThrowReadOnlyError();
      if(errorCode != null) {
        this.errorCode = errorCode;
      }
      return this;
    }

    @Override
    public NegateActionDetail markAsReadOnly(boolean readonly){
      this.readOnly = readonly;
      return this;
    }


    public String getNegateReason() {
      return negateReason;
    }

    public String getNegateReasonI18NStr() {
      return negateReasonI18NStr;
    }

    public Integer getErrorCode() {
      return errorCode;
    }

    public JSONArray getNegateReasonParams() {
      return reasonParams;
    }
  }

}
