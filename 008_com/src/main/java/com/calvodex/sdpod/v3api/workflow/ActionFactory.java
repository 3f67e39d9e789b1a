/*
 * Declares one hook that builds an ActionDetail from a given ActionDetail.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;

public interface ActionFactory {
	ActionDetail buildActionDetail(ActionDetail actionProperties);
}
