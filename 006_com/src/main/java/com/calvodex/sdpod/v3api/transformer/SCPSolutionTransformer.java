/*
 * Adjusts the JSON of a solution entity after the parent transformer has built it. Problem
 * resolution, workaround and user-group mapping are dropped, has_user_group mirrors is_public
 * (false when is_public is absent), and is_global is forced to false.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

public class SCPSolutionTransformer extends MSPSolutionTransformer {
    
	private static java.util.logging.Logger logger = Logger.getLogger(SCPSolutionTransformer.class.getName());

	public SCPSolutionTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {

		// Must run first, because the removals and puts below only overwrite what the parent
		// produced.
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);

		entityJson.remove("problem_resolution");
		entityJson.remove("problem_workaround");
		entityJson.remove("user_group_mapping");
		if(entityJson.has("is_public")){
			entityJson.put("has_user_group", entityJson.getBoolean("is_public"));
		}else{
			entityJson.put("has_user_group", false);
		}
		entityJson.put("is_global", false);
	}

}
