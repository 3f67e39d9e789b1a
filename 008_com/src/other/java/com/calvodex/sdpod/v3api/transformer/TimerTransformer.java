/*
 * Passes each initiation criterion of a timer through the WorkFlowRuleUtil for the timer's module,
 * together with that module's entity. This only happens when the timer has a module and the
 * current request carries the transient value transform_criteria set to Boolean.TRUE.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

public class TimerTransformer extends EntityTransformer implements WorkFlowConstants
{
	public TimerTransformer(Entity entity) 
	{
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo ,Map additionalInfo, NavigationInfo navInfo) throws Exception 
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		TimerBean timerBean = (TimerBean) entityJSON;
		if(timerBean.getModule() != null)
		{
			String module = timerBean.getModule().getString("name");
			APIRequest request = APIContext.getAPIRequest();
			// Any other flag value, including null or the string "true", leaves the criteria
			// exactly as the base transform produced them.
			if(timerBean.getInitiationCriteria() != null && Boolean.TRUE.equals(request.getTransientValue("transform_criteria")))
			{
				// The result of transformRuleCriteria is not used; each call receives the
				// criterion object taken directly from the bean's own array.
				for(int i=0; i< timerBean.getInitiationCriteria().length();i++)
				{
					((WorkFlowRuleUtil)WorkFlowRuleUtil.getInstance(module).get()).transformRuleCriteria(timerBean.getInitiationCriteria().getJSONObject(i),Entity.getByName(module));
				}
			}
		}
	}
}
