package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * The checks of a comment entity (a comment or a reply to one) that its subclasses run before their own: the entity's
 * field checks, and a comment is added with its content.
 */
public class CommentValidator extends DefaultEntityValidator {

	public CommentValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if (!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		if (!apiRequest.requestPolicy.skipBasicValidation && apiRequest.operation == EntityOperation.ADD
				&& currentBean.optString("content", "").trim().isEmpty()) {
			throw new SDPAPIException(4012, "content");
		}
		return true;
	}
}
