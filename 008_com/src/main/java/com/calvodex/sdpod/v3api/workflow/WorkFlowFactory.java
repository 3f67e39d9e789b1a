/*
 * Adds authorization, pre-DB and post-DB action-detail lookups to ActionFactory; each default
 * returns an empty Optional, so implementers override only the phases they supply.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;

import java.util.Optional;

public interface WorkFlowFactory extends ActionFactory {
	
	default public Optional<ActionDetail> fetchAuthorizationActionDetail(){
		return Optional.empty();
	}

	default public Optional<ActionDetail> fetchPreDBActionDetail(){
		return Optional.empty();
	}

	default public Optional<ActionDetail> fetchPostDBActionDetail(){
		return Optional.empty();
	}
	
}
