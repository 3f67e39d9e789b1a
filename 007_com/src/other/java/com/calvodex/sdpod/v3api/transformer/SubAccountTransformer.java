/*
 * Builds sub-account JSON with the account transformer, then strips the keys that sub-account
 * output does not carry.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

public class SubAccountTransformer extends AccountTransformer {
	
	private static Logger logger = Logger.getLogger(SubAccountTransformer.class.getName());
	public SubAccountTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// The removals run after the inherited transform, so keys added there are also stripped:
		// ciid, advisory and account_manager never appear.
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		entityJson.remove("ciid");
		entityJson.remove("advisory");
		entityJson.remove("account_manager");
	}
}
