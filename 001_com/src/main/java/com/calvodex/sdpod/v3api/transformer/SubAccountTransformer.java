/*
 * Narrows the SCP account output for sub-accounts by running the parent transformation, including
 * any attachment split, and then dropping the ciid, advisory and account_manager keys from the
 * JSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

public class SubAccountTransformer extends SCPAccountTransformer {

	private static Logger logger = Logger.getLogger(SubAccountTransformer.class.getName());

	public SubAccountTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);

		// The removal comes after the parent call, so these keys are stripped even when the parent
		// adds them.
		entityJson.remove("ciid");
		entityJson.remove("advisory");
		entityJson.remove("account_manager");
	}

}
