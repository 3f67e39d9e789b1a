/*
 * Validates workflow timers. Before the inherited pre-processing, it rebuilds the workflow meta
 * for the current request's module when a workflow util exists for that module. On add, field
 * validation caps the timer count using the simple-timer config or the timer-action config,
 * falling back to 5. It then requires initiation criteria for simple timers and loads the criteria
 * meta. On create, or when stages change, it registers the handler's allowed initial-delay fields
 * under "initial_delay_configuration", the meta key that TimerStageValidator reads. Finally it
 * delegates to the base field validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TimerHandler;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.TimerConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowBaseData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

public class TimerValidator extends DefaultEntityValidator {

    public TimerValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // There is no request parameter here, so the request is taken from APIContext. The meta is
        // rebuilt before super.validateAndPreProcess so that later validation sees it.
        WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
        if(metaDetails!=null && WorkFlowRuleUtil.getInstance(metaDetails.getModuleName()).isPresent()){
            WorkFlowRuleUtil.getInstance(metaDetails.getModuleName()).get().buildWorkFlowMeta(APIContext.getAPIRequest());
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        TimerBean timerBean = (TimerBean) currentBean;
        if(apiRequest.operation==EntityOperation.ADD){
            //to enforce max count
            int timerCount = WorkFlowRuleUtil.getInstance(timerBean.getModule().getString("name")).get().getTimerActionCount(timerBean, apiRequest, null);
            WorkFlowBaseData workFlowBaseData = WorkFlowRuleUtil.getWorkFlowBaseData(apiRequest, entity,currentBean);
            String module = workFlowBaseData.getModuleName();
            // The extended module, when present, decides which config supplies the limit.
            if (workFlowBaseData.getExtendedModuleName() != null) {
                module = workFlowBaseData.getExtendedModuleName();
            }
            // Used when the chosen config is absent.
            int maxTimersAllowed = 5;
            if(timerBean.isSimpleTimer()){
                Optional<WorkFlowConfig> timerConfig = WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS);
                if (timerConfig.isPresent()) {
                    maxTimersAllowed = ((TimerConfig) timerConfig.get()).getMaxTimerCount();
                }
            }
            else{
                Optional<WorkFlowConfig.ActionConfig> timerActionConfig = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER);
                if (timerActionConfig.isPresent()) {
                    maxTimersAllowed = ((TimerActionConfig) timerActionConfig.get()).getMaxTimerCount();
                }
            }
            // With a limit of 5 and 5 existing timers, 6 > 5 rejects the add, while 4 existing
            // timers pass.
            if (timerCount + 1 > maxTimersAllowed) {
                throw new SDPAPIException("request.timer.maximum.limit", maxTimersAllowed, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), (String) null);
            }
        }
        if(timerBean.isSimpleTimer() && timerBean.getInitiationCriteria()==null){
            throw new SDPAPIException(4012, "initiation_criteria");
        }
        WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
        // The criteria meta is loaded only when criteria meta details exist.
        if (metaDetails != null && metaDetails.getCriteriaMetaDetails() != null) {
            metaDetails.loadCriteriaMetaObject();
        }
        // Requires metaDetails because the allowed-field entry is stored in it, and runs only when
        // stages are validated (a null diff or a stages change).
        if ((diff == null || (diff != null && diff.containsKey("stages"))) && metaDetails != null) {
            APIHandler handler = entity.getHandlerInstance();
            JSONObject initialDelayDateMeta = ((TimerHandler)handler).getAllowedFieldsForInitialDelayConfig(apiRequest);
            if (initialDelayDateMeta != null) {
                // The holder is bound to the base module's entity and has its output set directly
                // from the handler's allowed-field JSON.
                WorkFlowMetaHolder holder = new WorkFlowMetaHolder(Entity.getByName(metaDetails.getModuleName()),null);
                holder.setMetaOutput(initialDelayDateMeta);
                metaDetails.addMetaDetails("initial_delay_configuration",holder);
            }
        }

        return super.doFieldValidation(diff, apiRequest, currentBean);
    }
}
