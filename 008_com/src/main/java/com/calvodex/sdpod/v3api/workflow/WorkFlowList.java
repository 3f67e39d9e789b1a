package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * marker interface for workflow which contains list of workflows
 *
 */
public interface WorkFlowList extends WorkFlow{
	

	/**
	 * A list of workflows runs no post actions of its own by default.
	 */
	@Override
	default public void executePostActions(EntityEvent event) {};

}
