/*
 * Workflow rule action transformer that resolves display values through the workflow rule utility
 * of the module entity. For actions under a life cycle rule, it also copies the life cycle's
 * transient values onto the current request before the inherited field update transform runs.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;

import java.util.HashMap;
import java.util.Map;

public class RuleActionTransformer extends WFActionTransformer {

	public RuleActionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity) throws Exception {
		return ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(moduleEntity.getName()).get()).getDisplayValueForRule(field, inputFieldName, fieldValue);
	}
	@Override
	public void transformFieldUpdateJSON(Entity moduleEntity, EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// Each part of the guard is required: with no request, no navigation info or no parent
		// entity the copy is skipped, and only life cycle rule parents trigger it.
		if(APIContext.getAPIRequest()!=null && navInfo != null && navInfo.getParentEntity()!=null && WorkFlowRuleUtil.isLifeCycleRuleEntity(navInfo.getParentEntity())) {
			HashMap transMap =LifeCycleUtil.getInstance(moduleEntity.getName()).getTransientObjectAsMap(APIContext.getAPIRequest());
			transMap.forEach((key,val) -> {
				// These two keys are left off the request; every other entry is set on it under
				// its own key before the superclass runs.
				if(!"WFRULE_TRANSIENT_OBJECT".equals(key) && !"WORKFLOW_META_DETAILS".equals(key)) {
					APIContext.getAPIRequest().setTransientValue(((String)key),val);
				}
			});
		}
		super.transformFieldUpdateJSON(moduleEntity, entityJSON, listInfo, additionalInfo, navInfo);
	}
}
