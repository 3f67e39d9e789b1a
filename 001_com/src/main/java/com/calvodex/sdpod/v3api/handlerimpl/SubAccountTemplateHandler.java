/*
 * Reuses the account template handler for sub-accounts, naming the template entity "subaccount".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SubAccountTemplateHandler extends AccountTemplateHandler {

	public SubAccountTemplateHandler(Entity entity) {
		super(entity);
	}

	public String getEntityNameForTemplate() {
		return "subaccount";
	}

}
