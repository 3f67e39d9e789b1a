package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The base of the handlers of the administration's entities that other records refer to (sites, support groups,
 * departments, roles, products and product types): the default entity handler, whose partial data (a record's id
 * and name as a referring record shows it) they serve.
 */
public class PartialDataHandler extends DefaultEntityHandler {

	public PartialDataHandler(Entity entity) {
		super(entity);
	}
}
