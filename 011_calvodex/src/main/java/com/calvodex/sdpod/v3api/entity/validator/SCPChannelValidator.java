/*
 * Rejects API requests that add a channel whose type is "org", failing with error 4001 on the type
 * field; every other request is passed to the MSP channel validator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class SCPChannelValidator  extends MSPChannelValidator
{
	public SCPChannelValidator(final Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(final Map<String, FieldDiff> diff, final EntityBeanObject currentBean, final APIRequest request) throws Exception {
		// Either skip flag bypasses the org-type check, so such requests can add an org channel.
		if (request.requestPolicy.skipAuthorization || request.requestPolicy.skipBasicValidation) {
			return super.validate(diff, currentBean, request);
		}
		final EntityOperation operation = request.operation;
		final JSONObject inputData = request.inputData.getInputJSON();
		if (EntityOperation.ADD.equals(operation) && inputData !=null && inputData.has("channel")) {
			final JSONObject channelInput = inputData.getJSONObject("channel");
			// The match is exact, so "ORG" or " org" passes through.
			if(channelInput.has("type") && "org".equals(channelInput.optString("type"))){
				throw new SDPAPIException (4001, "type");
			}
		}
		return super.validate(diff, currentBean, request);
	}
}
