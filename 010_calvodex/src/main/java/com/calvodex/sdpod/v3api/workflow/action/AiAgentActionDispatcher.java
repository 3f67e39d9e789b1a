/*
 * Runs a configured AI agent as a workflow action. The dispatcher reads the agent ID from its
 * detail object and builds input that names the triggering entity, plus its parent when the
 * current request carries navigation info. It then invokes an internal add-operation API call with
 * the convenience operation "run". An unsuccessful call records an action failure with the first
 * response message, while thrown exceptions are only logged. The nested detail class holds the
 * agent ID behind a read-only check.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.Optional;

import org.json.JSONObject;

public class AiAgentActionDispatcher extends AbstractActionDispatcher {


    /**
     * Typed view of the detail passed to the constructor, where the cast fails with
     * ClassCastException for any other detail type.
     */
    protected AiAgentActionDetail aiAgentActionDetail = null;

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(AiAgentActionDispatcher.class.getSimpleName());

    public AiAgentActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
        aiAgentActionDetail = (AiAgentActionDetail) actionDetail;
    }


    @Override
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        // Only this build runs the agent; otherwise a warning is logged and no action failure is
        // recorded.
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            try {
                APIRequest apiRequest = APIContext.getAPIRequest();
                JSONObject entityBean = entityDOHolder.getNewEntityObject();
                Long agentId = aiAgentActionDetail.aiAgentID;
                // optLong yields 0 when the entity bean has no "id", so the agent would then
                // receive entityId 0.
                JSONObject inputData = new JSONObject().put("entityId", entityBean.optLong("id"))
                        .put("entityName", entityDOHolder.getEntity().getName());
                // Parent info is sent only when the action fires within a request navigated
                // through a parent entity; without a current request, only the entity fields go
                // out.
                if(apiRequest != null && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null ) {
                    JSONObject parentInfo = new JSONObject().put("id", apiRequest.navigationInfo.getParentId())
                            .put("name", apiRequest.navigationInfo.getParentEntity().getName());
                    inputData.put("parentInfo", parentInfo);
                }
                // For agent 42 the path becomes "zia_agents/42/_run"; a null ID becomes
                // "zia_agents/null/_run".
                InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getCRUDAPIBuilder("zia_agents/" + agentId+"/_run", EntityOperation.ADD, inputData)
                        .setConvenienceOperation("run").buildAndInvoke();
                if (!internalAPICallResult.isAPICallSuccessfull()) {
                    String errorMsg = "";
                    JSONObject resultJSON = internalAPICallResult.getResultJSON();
                    try {
                        // Walks response_status.messages[0].message; a missing level or an empty
                        // array leaves errorMsg null, and the swallowed catch keeps extraction
                        // problems from masking the failure being recorded.
                        errorMsg = (String) Optional.ofNullable(resultJSON)
                                .map(r -> r.optJSONObject("response_status"))
                                .map(rs -> rs.optJSONArray("messages"))
                                .filter(msgs -> msgs.length() > 0)
                                .map(msgs -> msgs.optJSONObject(0))
                                .map(firstMsg -> firstMsg.optString("message", null))
                                .orElse(null);
                    } catch (Exception ignore) {}
                    addActionFailure(errorMsg);
                    WF_LOGGER.logSevere("Error while executing AI Agent action for {0} entityId : {1} with response : {2}", new Object[]{entityDOHolder.getEntity().getName(), entityBean.optLong("id"), internalAPICallResult.getResultJSON()});
                }
                else {
                    WF_LOGGER.logFine("Successfully executed AI Agent action for {0} entityId : {1} with response : {2}", new Object[]{entityDOHolder.getEntity().getName(), entityBean.optLong("id"), internalAPICallResult.getResultJSON()});
                }
            } catch (Exception e) {
                WF_LOGGER.logSevere("Error while executing AI Agent action: " + e.getMessage());
            }
        }
        else{
            WF_LOGGER.logWarning("AI Agent action is not supported in AssetExplorer.");
        }
    }



    public static class AiAgentActionDetail extends AbstractActionDetail<AiAgentActionDetail> {

        protected Long aiAgentID;

        public AiAgentActionDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, WorkFlowConfig.ActionType.AIAGENT, actionDispatcherClass);
        }

        public Long getAiAgentID() {
            return aiAgentID;
        }

        @Override
        public AiAgentActionDetail markAsReadOnly(boolean readonly) {
            this.readOnly = readonly;
            return this;
        }

        public AiAgentActionDetail setAiAgentId(Long aiAgentID) {
            // The read-only check runs before the write, so a detail marked read-only goes through
            // that check before its agent ID can change.
            this.checkAndThrowReadOnlyError();
            this.aiAgentID = aiAgentID;
            return this;
        }
    }
}
