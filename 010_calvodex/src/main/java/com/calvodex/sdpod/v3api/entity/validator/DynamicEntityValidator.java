/*
 * Extends the default entity validation with a workflow step: the inherited validation runs first,
 * then, when the workflow feature is enabled for the entity's module, the workflow-instance
 * validation also runs. The feature lookup is stored on the request's workflow transient object,
 * so repeated validations of the same module within one request reuse it.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;

import java.util.Map;

public class DynamicEntityValidator extends DefaultEntityValidator implements WorkFlowInstanceValidator {

	public DynamicEntityValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		return super.doFieldValidation(diff, apiRequest, currentBean);	
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)	throws Exception 
	{
		// The returned flag comes only from the inherited validation; validateForWorkflow is
		// called for its effect, and any value it returns is not used.
		boolean isValidted = super.validate(diff, currentBean, apiRequest);
		if(this.isWorkflowAutomationFeatureEnabled(this.entity.getName()))
		{
			this.validateForWorkflow(apiRequest,currentBean,diff);
		}
		return isValidted;
    }
	
	private boolean isWorkflowAutomationFeatureEnabled(String module) 
	{
        APIRequest apiRequest = APIContext.getAPIRequest();
        
        // Cache the feature check on the current request when it targets this module
        if(apiRequest != null && apiRequest.entity.getName().equals(module))
        {
        	WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        	
        	// An empty value means the feature has not yet been looked up for this request, so the
        	// lookup runs once and is stored; later calls read the stored value.
        	if(workFlowTransientObject.isWorkflowEnabled().isEmpty())
    		{
        		workFlowTransientObject.setWorkflowEnabled(WorkFlowRuleUtil.isFeatureEnabledInMCP(module, SDFeatureEnum.WORKFLOW));
    		}
        	return workFlowTransientObject.isWorkflowEnabled().get();
        }
        else
        {
        	// With no request in context, or a request for another module, the feature is looked
        	// up on every call and nothing is stored, so one module's result is never reused for
        	// another.
        	return WorkFlowRuleUtil.isFeatureEnabledInMCP(module, SDFeatureEnum.WORKFLOW);
        }
	}
}
