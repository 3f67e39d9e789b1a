package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/** The asset modules: the product types (ComponentType) that assets and products are kept under. */
public class AssetModuleEntityUtil
{
	private static final AssetModuleEntityUtil INSTANCE = new AssetModuleEntityUtil();

	public static AssetModuleEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/** The name the product type is shown by; null for none. */
	public String getDisplayName(Long productTypeId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, 0), "COMPONENTTYPENAME");
	}
}
