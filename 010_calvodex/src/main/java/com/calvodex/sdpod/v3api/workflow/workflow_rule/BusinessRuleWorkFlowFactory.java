/*
 * Supplies rule lists for business-rule workflows during the pre-DB phase. The pre-DB fetch calls
 * the inherited rule-list lookup and caches results under a key built from the current entity name
 * and the current workflow events. The entity name is part of the key only when extended entities
 * are configured. Each action built while loading is given its rule's name when it matches the
 * renaming condition, and checked failures are rethrown as WorkFlowException.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;

import java.util.Optional;

/**
 * The Class BusinessRuleWorkFlowFactory.
 */
public class BusinessRuleWorkFlowFactory extends WorkFlowRuleFactory {
	

	
	protected Boolean  withinOperationalHours =  null;

	public BusinessRuleWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) 
	{
		super( workFlowExecutionIO	 );
	}

	@Override
	protected String getDynamicCacheKey() throws Exception {
		// The parts are joined with no separator, entity name first and then events, so an entity
		// named "a" with events "b" gives "ab".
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
	public Optional<ActionDetail> fetchPreDBActionDetail() {
		try {
			return fetchWorkFlowRuleListDetail();
		} catch (Exception e) {
			// Any checked failure from the lookup becomes an unchecked WorkFlowException carrying
			// the caught exception and its message.
			throw new WorkFlowException(e, false, e.getMessage()); //TODO Mark appropriate error message
		}
	}

	@Override
	protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception
	{
		// The cast requires the base factory to return an AbstractActionDetail, which has the name
		// and read-only controls used below.
		AbstractActionDetail action = (AbstractActionDetail) super.createAction(ruleDO, actionRow, wfRule);
		
		// Unnamed or rule-specific actions take the rule's name; the action is unlocked briefly to rename it.
		if(action != null && ( action.getName() == null || ( !action.isReusableAction() && action.getName().startsWith(wfRule.getName()) ) )) {
			action.markAsReadOnly(false);
			action.setName( wfRule.getName() );
			// Read-only is set back to true after the rename, whatever the action's earlier state
			// was.
			action.markAsReadOnly(true);
		}	
		
		return action;
	}
}
