package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.sdpai.utils.ZIAAgentUtil;

/**
 * The AI agents (zia_agent): serves the "run" operation (zia_agents/<id>/_run, the AI agent action's call), which
 * hands the record the input names to the agent (ZIAAgentUtil.executeAgent).
 */
public class ZiaAgentHandler extends DefaultEntityHandler {

	public ZiaAgentHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		if (!"run".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		}
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		ZIAAgentUtil.getInstance().executeAgent(apiRequest.entityId, apiRequest, em, er);
		er.addMessages(em);
		return new APIResult(er);
	}
}
