/*
 * Reuses every AssetBean accessor for CI assets, while its static lookups use the assetci entity
 * name instead of asset. Being static, these methods hide rather than override the parent ones, so
 * the class named in the call decides which entity is used.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

public class AssetCIBean extends AssetBean{

	public static AssetBean getTempAssetBean(Long assetID) throws Exception {		
		return (AssetBean) EntityBeanUtil.getTempObject("assetci", assetID);
	}

	public static AssetBean getAssetBean(Long assetID) throws Exception {
		Entity assetEntity=Entity.getByName("assetci");
		APIHandler handler=EntityLocator.getEntityHandler(assetEntity);
		if(handler instanceof DefaultEntityHandler){
			return (AssetBean) ((DefaultEntityHandler) handler).get(assetID);
		}
		return null;
	}
}
