/*
 * Runs base validation, then hands the verdict to the module-specific attachment field rules
 * chosen by this entity's name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.AttachmentFieldsByModules;

import java.util.Map;

public class AttachmentFieldValidator extends DefaultEntityValidator {

	public AttachmentFieldValidator(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		super.validate(diff, currentBean, apiRequest);
		AttachmentFieldsByModules attachmentFieldsImpl = AttachmentFieldsByModules.getAttachmentFieldsImpl(entity.getName());
        // The base result is discarded; only the module implementation's answer is returned.
        return attachmentFieldsImpl.validate(diff, currentBean, apiRequest);
	}

}
