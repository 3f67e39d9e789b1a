package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of an entity whose definition names no handler of its own ("DefaultEntityHandler"),
 * and the base of the entity handlers: the behaviour of {@link PreDefaultEntityHandler} as it is.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

	public DefaultEntityHandler(Entity entity) {
		super(entity);
	}
}
