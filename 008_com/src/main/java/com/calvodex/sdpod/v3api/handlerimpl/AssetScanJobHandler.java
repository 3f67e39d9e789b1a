/*
 * Entity handler that only passes its entity to DefaultEntityHandler and declares a class logger.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

public class AssetScanJobHandler extends DefaultEntityHandler {

	public AssetScanJobHandler(Entity entity) {
		super(entity);
	}
	
	protected static final Logger LOGGER = Logger.getLogger(AssetScanJobHandler.class.getName());
	
	
}
