/*
 * For external requests, rewrites a timer's initiation or abort criteria against its module
 * through that module's WorkFlowRuleUtil. It keeps only one of the two criteria keys in the
 * output.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

public class TimerTransformer extends EntityTransformer implements WorkFlowConstants {

	public TimerTransformer(Entity entity) {
		super(entity);
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map addInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, addInfo, navInfo);

		TimerBean timerBean = (TimerBean) entityJSON;
		if(timerBean.getModule()!=null)
		{
			// The extended module's name, when present, takes precedence over the base module's
			// name. It selects the WorkFlowRuleUtil instance and the first entity passed to
			// transformRuleCriteria.
			String module = timerBean.getExtendedModule()!=null?timerBean.getExtendedModule().getString("name") : timerBean.getModule().getString("name");
			APIContext.getAPIRequest();
			// Criteria of internal requests are left untouched. APIContext.getAPIRequest() must be
			// non-null here.
			if(!APIContext.getAPIRequest().isInternalReq){
				// Initiation criteria win. When they are non-empty, abort_criteria is removed;
				// only otherwise are non-empty abort criteria transformed and initiation_criteria
				// removed. Each criterion object is transformed in place, with the base module's
				// entity as the second argument.
				if(timerBean.getInitiationCriteria()!=null && !timerBean.getInitiationCriteria().isEmpty() )
				{
					timerBean.remove("abort_criteria"); // Removing no i18n
					int initCritLen = timerBean.getInitiationCriteria().length();
					for(int i=0;i<initCritLen;i++)
					{
						((WorkFlowRuleUtil)WorkFlowRuleUtil.getInstance(module).get()).transformRuleCriteria(timerBean.getInitiationCriteria().getJSONObject(i),Entity.getByName(module),Entity.getByName(timerBean.getModule().optString("name")));
					}
				}
				else if(timerBean.getAbortCriteria()!=null && !timerBean.getAbortCriteria().isEmpty() )
				{
					timerBean.remove("initiation_criteria");
					long abortCritLen = timerBean.getAbortCriteria().length();
					for(int i=0;i<abortCritLen;i++)
					{
						((WorkFlowRuleUtil)WorkFlowRuleUtil.getInstance(module).get()).transformRuleCriteria(timerBean.getAbortCriteria().getJSONObject(i),Entity.getByName(module),Entity.getByName(timerBean.getModule().optString("name")));
					}
				}
			}
		}
	}
}
