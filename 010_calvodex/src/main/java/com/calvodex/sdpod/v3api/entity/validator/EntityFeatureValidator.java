/*
 * Before the default validation runs on a sub-request, the feature configuration is validated and
 * preprocessed by the SDFeatureEnum constant that matches the bean's feature id.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;

import java.util.Map;
import java.util.logging.Logger;

public class EntityFeatureValidator extends DefaultEntityValidator{
	
	private static final Logger LOGGER = Logger.getLogger(EntityFeatureValidator.class.getName());
	
	public EntityFeatureValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception 
	{
        if (apiRequest.isSubRequest()) 
        {
            // The id is mapped to a name, upper-cased and passed to valueOf: an id missing from
            // the map gives a null name and fails at toUpperCase, and a name with no matching
            // constant makes valueOf throw IllegalArgumentException.
            Long featureId = currentBean.getJSONObject("feature").getLong("id");
            String feature = SDConfigurationUtil.getFeatureNameMap().get(featureId);
            SDFeatureEnum.valueOf(feature.toUpperCase()).validateAndPreProcessConfiguration(diff, apiRequest, currentBean);
        }
        // Top-level requests skip the feature step and run only the inherited validation.
        return super.validate(diff, currentBean, apiRequest);
    }

	
}
