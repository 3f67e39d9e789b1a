/*
 * Aborts a workflow operation and reports why. fireAction picks the reason from the configured
 * text, or from an I18N key with optional parameters, and builds a multi-line system log message
 * from the current API request and the workflow operation info. It stores a callback on the
 * request's transient workflow object that writes that message to the system log, records the
 * failure, and then throws a WorkFlowException carrying an operation-denied API error.
 * NegateActionDetail holds the reason, I18N key, parameters and error code, and its setters refuse
 * changes once the detail is marked read-only. The JSON constructor builds such a read-only detail
 * from a REASON value.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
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
     * Typed copy of the inherited actionDetail, so the negate-specific getters can be used without
     * casting each time; both constructors set it.
     */
    private NegateActionDetail negateActionDetail;
    public NegateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        // The cast throws ClassCastException unless actionDetail is a NegateActionDetail; a null
        // actionDetail stays null.
        this.negateActionDetail = (NegateActionDetail)actionDetail;
    }

    //Builds a read-only negate action from a JSON object carrying the reason
    public NegateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) {
        // No detail exists yet at this point, so null goes to the superclass and the inherited
        // actionDetail is assigned at the end of the constructor.
        super(workFlowExecutionIO, null);
        // opt returns null for a missing key, which becomes "-". A non-string value fails the
        // cast. A 250-character reason is cut to its first 200 characters plus "...", 203
        // characters in all.
        String reason = (String) jsonFromExternalScript.opt("REASON");
        if(reason == null || reason.isEmpty()) {
            reason = "-";
        }
        else if(reason.length() > 200) {
            reason = reason.substring(0, 200) + "...";
        }
        // getClass() records the runtime dispatcher class, so a subclass built through this
        // constructor is stored as the dispatcher rather than NegateActionDispatcher.
        this.negateActionDetail = new NegateActionDetail(module, getClass());
        ((NegateActionDetail)this.negateActionDetail).setNegateReason(reason);
        this.negateActionDetail.markAsReadOnly(true);
        this.actionDetail = this.negateActionDetail;
    }
    @Override
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        // Read from the current API request; the failure callback below captures this object and
        // the log message.
        WorkFlowTransientObject wfTransientObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        String reason = negateActionDetail.getNegateReason();
        // When an I18N key is configured, the translated text replaces the plain reason for both
        // the log and the thrown error.
        if(negateActionDetail.getNegateReasonI18NStr() != null) { //To get translated message of negate reason given in configurations
            if(negateActionDetail.getNegateReasonParams() != null) {
                // The JSONArray is converted to an Object[] so its elements become the format
                // arguments of the I18N string.
                reason = SDPAPIUtil.getI18NString(negateActionDetail.getNegateReasonI18NStr(),negateActionDetail.getNegateReasonParams().toList().toArray());
            }
            else {
                reason = SDPAPIUtil.getI18NString(negateActionDetail.getNegateReasonI18NStr());
            }
        }
        //Preparing a system log message to be shown for the user with the trigger details
        String sysLogMessage = getSystemLogMessage(reason);
        // Returns its input unchanged and only writes the system log. entityOperation and module
        // come from the superclass and are read when the callback runs. Exceptions are printed and
        // swallowed, so a logging failure never reaches the caller.
        wfTransientObj.transactionFailureFunction = Optional.of((Function<Object, Object>) o -> {
            try {
                // Starts at 1, so any operation other than ADD, UPDATE or DELETE is logged with
                // the ADD code.
                Integer systemLogCode = 1;
                switch (entityOperation) {
                    case ADD: systemLogCode = 1;
                        break;
                    case UPDATE: systemLogCode = 2;
                        break;
                    case DELETE: systemLogCode = 3;
                        break;
                }

                // The log is skipped only when skipNegateSysLog is present and true; an empty
                // Optional or false both write it.
                if(!wfTransientObj.skipNegateSysLog.isPresent() || ( wfTransientObj.skipNegateSysLog.isPresent() && !wfTransientObj.skipNegateSysLog.get())) {
                    ServiceDeskUtil.getInstance().populateSystemLog(module, "", sysLogMessage, "", 3, systemLogCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return o;
        });
        // Failure recording, history flag and warning log all happen before the throw, which ends
        // the method.
        addActionFailure(reason);
        isPersistHistory = true;
        WorkFlowRuleUtil.logWarningMessage(this, sysLogMessage);
        // The reason is the argument of the operation-denied message, and the error code comes
        // from the detail (4510 unless set).
        throw new WorkFlowException(new SDPAPIException( "sdp.request.apiv2.operation.denied", new Object[]{reason}, negateActionDetail.getErrorCode(), (String) null ),
                true, reason);
    }

    /**
     * Lines end with ". \n", e.g. "Reason : No access. \n". Entity id and operation details are
     * added only when available.
     */
    protected String getSystemLogMessage(String reason) throws Exception {
        StringBuilder sysLogMessage = new StringBuilder();
        sysLogMessage.append("Abort action triggered by system. \n").append("Reason : ").append(reason).append(". \n"); //No I18N
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null &&  apiRequest.entityId != null) {
            sysLogMessage.append("Entity Id : ").append(apiRequest.entityId).append(". \n"); //No I18N
        }
        if(workFlowOperationInfo.isPresent()) {
            WorkFlowOperationInfo opInfo = workFlowOperationInfo.get();
            WorkFlowOperationInfo.OperationDetail recentOperation = opInfo.getRecentWorkFlowOperation();
            sysLogMessage.append("Executed from : ").append(recentOperation.getWorkFlowType()).append(". \n"); //No I18N
            if(recentOperation.getWorkFlowEvents().isPresent()) {
                String events = (recentOperation.getWorkFlowEvents().get().toString());
                // Drops the first and last characters of the events' string form, so "[A, B]" is
                // logged as "A, B".
                sysLogMessage.append("Event(s): ").append(events.substring(1, events.length()-1)).append(". \n"); //No I18N
            }
            if(opInfo.getEntityInternalEvent().isPresent()) {
                sysLogMessage.append("Internal Event : "); //No I18N
                // Prefers the default-locale translation of the internal event's description key,
                // and falls back to its raw string form.
                String i18NkeyForInternalEvent = ((EntityInternalEvent) opInfo.getEntityInternalEvent().get()).getI18NKeyForOperationDescription();
                if(i18NkeyForInternalEvent != null) {
                    sysLogMessage.append(SDResourceBundle.getDefaultLocaleResourceBundle().getString(i18NkeyForInternalEvent)).append(". \n"); //No I18N
                }
                else {
                    sysLogMessage.append(((EntityInternalEvent) opInfo.getEntityInternalEvent().get()).getEntityInternalEventAsString()).append(". \n"); //No I18N
                }
            }
            // get(0) is the first element pushed, the outermost operation; this line requires the
            // stack to be non-empty.
            Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = opInfo.getOnGoingWorkFlowOperationStack();
            // In a life-cycle flow with ACTION_INFO_JSON, transition and rule names come from that
            // JSON; optString gives "" for a missing key. Unlike the other lines, the rule name
            // line here has no ". \n" ending.
            if(onGoingStack.get(0).getWorkFlowType() == WorkFlowConfig.WorkFlowType.LIFE_CYCLE && opInfo.getWorkFlowAdditionalInfo() != null && !opInfo.getWorkFlowAdditionalInfo().isEmpty() && opInfo.getWorkFlowAdditionalInfo().has("ACTION_INFO_JSON")) {
                JSONObject actionInfoJSON = (JSONObject) opInfo.getWorkFlowAdditionalInfo().get("ACTION_INFO_JSON");
                sysLogMessage.append("Transition : ").append(actionInfoJSON.optString("EXECUTED_TRANSITION_NAME")).append(". \n"); //No I18N
                sysLogMessage.append("Rule name : ").append(actionInfoJSON.optString("EXECUTED_RULE_NAME")); //No I18N
            }
            else {
                // Otherwise the first RULE entry with a name is used, searching from the bottom of
                // the stack.
                Optional<WorkFlowOperationInfo.OperationDetail> ruleDetail = onGoingStack.stream().filter((WorkFlowOperationInfo.OperationDetail op) -> {
                    return WorkFlowConfig.ActionType.RULE.toString().equalsIgnoreCase(op.getOperationType())
                            && op.getOperationName() != null;
                }).findFirst();
                if(ruleDetail.isPresent()) {
                    sysLogMessage.append("Rule name : ").append(ruleDetail.get().getOperationName()).append(". \n"); //No I18N
                }
                // Same search for the first named RULE_LIST entry, logged as the rule group.
                Optional<WorkFlowOperationInfo.OperationDetail> ruleGroupDetail = onGoingStack.stream().filter((WorkFlowOperationInfo.OperationDetail op) -> {
                    return WorkFlowConfig.ActionType.RULE_LIST.toString().equalsIgnoreCase(op.getOperationType())
                            && op.getOperationName() != null;
                }).findFirst();
                if(ruleGroupDetail.isPresent()) {
                    sysLogMessage.append("Rule Group name : ").append(ruleGroupDetail.get().getOperationName()).append(". \n"); //No I18N
                }
            }
        }
        return sysLogMessage.toString();
    }

    /**
     * Formats the operation-denied template in the default locale with the reason as its single
     * argument.
     */
    protected String getI18NedMessage(String negateReason) throws Exception { //No I18N
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString( "sdp.request.apiv2.operation.denied", new Object[]{ negateReason } );
    }

    /**
     * Setters return this for chaining and throw through checkAndThrowReadOnlyError once the
     * detail is read-only.
     */
    public static class NegateActionDetail extends AbstractActionDetail<NegateActionDetail>{

        protected String negateReason = ""; //No I18N
        protected String negateReasonI18NStr = null; // I18N string for negate reason message
        protected JSONArray reasonParams = null; //I18N parameters

        /**
         * Default error code used in the thrown API error when none is configured.
         */
        protected Integer errorCode = 4510;

        public NegateActionDetail(String module) {
            super(module, WorkFlowConfig.ActionType.NEGATE, NegateActionDispatcher.class);
        }

        public NegateActionDetail(String module, Class actionDispatcherClass) {
            super(module, WorkFlowConfig.ActionType.NEGATE, actionDispatcherClass);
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

        public NegateActionDetail setNegateReasonParams(JSONArray reasonParams) {
            checkAndThrowReadOnlyError();
            this.reasonParams = reasonParams;
            return this;
        }

        /**
         * A null code is ignored, so the previous value (4510 by default) is kept.
         */
        public NegateActionDetail setErrorCode(Integer errorCode) {
            checkAndThrowReadOnlyError();
            if(errorCode != null) {
                this.errorCode = errorCode;
            }
            return this;
        }

        @Override
        public NegateActionDetail markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            return this;
        }

        public String getNegateReason() {
            return this.negateReason;
        }

        public String getNegateReasonI18NStr() {
            return this.negateReasonI18NStr;
        }

        public Integer getErrorCode() {
            return errorCode;
        }

        public JSONArray getNegateReasonParams () {return this.reasonParams;}
    }
}
