/*
 * Validates entity beans by passing both beans unchanged to the inherited DefaultEntityValidator
 * logic, so these beans get only the default checks and preprocessing.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

public class PersonalizationValidator extends DefaultEntityValidator {

	private static final Logger LOGGER = Logger.getLogger(PersonalizationValidator.class.getName());
	
	public PersonalizationValidator(Entity entity) {
		super(entity);
	}
		
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Any exception from the default validation reaches the caller unchanged.
		super.validateAndPreProcess(oldBean, newBean);
	}

}
