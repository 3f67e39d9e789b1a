/*
 * Supplies rule lists for custom-trigger workflows during the post-DB phase, using the inherited
 * rule-list lookup. Results are cached under a key joined from the entity name, when extended
 * entities are configured, and the current workflow events. Actions built while loading are
 * renamed after their rule when unnamed or rule-specific. Those renamed actions are also flagged
 * as post-DB according to this execution's invocation type.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;

import java.util.Optional;

/**
 * The Class CustomTriggerWorkFlowFactory for Custom Triggers.
 */
public class CustomTriggerWorkFlowFactory extends WorkFlowRuleFactory {

	public CustomTriggerWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) 
	{
		super( workFlowExecutionIO	 );
	}

	@Override
	protected String getDynamicCacheKey() throws Exception {
		StringBuilder dynamicCacheKey = new StringBuilder();
		if (entityRuleConfig.hasExtendedEntities()) {
			dynamicCacheKey.append(workFlowExecutionIO.currentEntityName);
		}

		if (workFlowExecutionIO.getCurrentWorkFlowEvents().isPresent()) {
			dynamicCacheKey.append(workFlowExecutionIO.getCurrentWorkFlowEvents().get());
		}
		
		return dynamicCacheKey.toString();
	}
	
	@Override
	public Optional<ActionDetail> fetchPostDBActionDetail() {
		try {
			return fetchWorkFlowRuleListDetail();
		} catch (Exception e) {
			// Checked lookup failures surface as an unchecked WorkFlowException holding the caught
			// exception and its message.
			throw new WorkFlowException(e, false, e.getMessage()); //TODO Mark appropriate error message
		}
	}

	@Override
	protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception
	{
		AbstractActionDetail action = (AbstractActionDetail) super.createAction(ruleDO, actionRow, wfRule);
		
		// For example, a rule "R" with a non-reusable action named "R-1" gives "R"; a reusable
		// action keeps its name unless it is null.
		if(action != null && ( action.getName() == null || ( !action.isReusableAction() && action.getName().startsWith(wfRule.getName()) ) )) {
			action.setName( wfRule.getName() );
			// Only renamed actions get this flag, and it is true only when the invocation type is
			// POST_DB.
			action.markAsPostDBAction(WorkFlowConfig.WorkFlowInvocationType.POST_DB == workFlowExecutionIO.invocationType);
		}	
		
		return action;
	}
}
