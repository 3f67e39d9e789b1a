/*
 * Abstract base for settings endpoints. handleAPICall puts the request in APIContext and sends it
 * to one of four subclass hooks, and the finally block clears the context even when a hook throws.
 * A convenience operation name takes precedence over the operation type. Otherwise UPDATE goes to
 * saveSettings, GET to getSettings and DELETE to deleteSettings, and each of these writes into one
 * response object created per call.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;

public abstract class SettingsAPIHandler implements APIHandler {
	/**
	 * Settings metadata shared with subclasses, which read its table, key column and field
	 * definitions from it.
	 */
	protected SettingsEntity entity;

	public SettingsAPIHandler(SettingsEntity entity) {
		this.entity = entity;
	}

	public abstract void saveSettings(InputData data, EntityOrRelationshipResponse er) throws SDPAPIException;

	public abstract void getSettings(EntityOrRelationshipResponse er) throws SDPAPIException;

	public abstract APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception;

	public abstract void deleteSettings(InputData data, EntityOrRelationshipResponse er) throws SDPAPIException;

	/**
	 * Settings whose entity names a license are served only while that license's module is
	 * enabled.
	 */
	public boolean isApiAllowedForCurrentLicense(APIRequest request) {
		// A null license means the settings belong to no module, so the call is allowed without
		// asking the API interface.
		String licToCheck = entity.getLicenseToCheck();
		return licToCheck == null || ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(licToCheck);
	}

	@Override
	public final void handleAPICall(APIRequest request) throws Exception {
		// Set before dispatch so hooks and their helpers can read the current request through
		// APIContext.
		APIContext.setAPIrequest(request);
		try {
			// The response takes the request entity's name, or a null name when the request
			// carries no entity.
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.entity != null ? request.entity.getName() : null);
			EntityMessages messages = new EntityMessages();
			String operationName = request.convenienceOperationName;
			// An operation other than UPDATE, GET or DELETE with no convenience name reaches none
			// of the hooks.
			if (operationName != null) {
				request.setResult(handleOperation(request));
			} else if (request.operation == EntityOperation.UPDATE) {
				saveSettings(request.inputData, er);
			} else if (request.operation == EntityOperation.GET) {
				getSettings(er);
			} else if(request.operation == EntityOperation.DELETE) {
				deleteSettings(request.inputData, er);
			}
			er.addMessages(messages);
			request.setResult(new APIResult(er));
			request.er = er;
		} finally {
			APIContext.removeAPIRequest();
		}
	}

}
