/*
 * Base for read-only summary endpoints. Only GET is accepted, and any other operation raises error
 * 4007 before getSummary runs. The request stays in APIContext for the call and is removed in
 * finally.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

public abstract class SummaryAPIHandler extends AbstractEntityHandler {

	public SummaryAPIHandler(Entity entity) {
		super(entity);
	}

	public abstract APIResult getSummary(APIRequest request) throws Exception;

	@Override
	public boolean isValidEntity(Long[] ids) {
		// Returns false for any id list, including null or empty ones.
		return false;
	}

	@Override
	public final void handleAPICall(APIRequest request) throws Exception {
		APIContext.setAPIrequest(request);
		try {
			if (!request.operation.equals(EntityOperation.GET)) {
				throw new SDPAPIException(4007);
			}
			request.setResult(getSummary(request));
		} finally {
			APIContext.removeAPIRequest();
		}
	}
}
