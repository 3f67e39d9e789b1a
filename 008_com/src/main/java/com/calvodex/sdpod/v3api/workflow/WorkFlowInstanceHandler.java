/*
 * Defines what a per-entity workflow handler supplies: its base entity name, the API URL path for
 * an operation on an entity bean, and overridable defaults for extended modules and related module
 * IDs.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;

import java.util.ArrayList;
import java.util.List;

public interface WorkFlowInstanceHandler
{
		
	public String getBaseEntityName();
	
	public String getAPIURLPath (com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType,EntityBeanObject entityBeanObject);
	
	
	default List<String> getAllowedExtendedModulesList(RuleConfig ruleConf)  throws Exception {
		
		
		// Passes through the rule configuration's extended-entity list; a null ruleConf throws
		// NullPointerException.
		return ruleConf.getApplyForExtendedEntities();
		
	}
	
	enum ENTITY_OPERATION_TYPE 
	{
		GET,GET_LIST,UPDATE,METAINFO
	}

	default ArrayList<Long> getAllRelatedModuleIDsToApplyWorkFlow(WorkFlowExecutionIO workFlowExecutionIO)
	{
		// Returns null rather than an empty list, so callers must null-check unless an
		// implementation overrides this.
		return null ;  
	}
	
}
