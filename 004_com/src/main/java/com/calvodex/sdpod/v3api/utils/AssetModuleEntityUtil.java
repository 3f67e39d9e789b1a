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

	/**
	 * Whether the product type is of the computers: its CI type (CIType mapped to it) is the Workstation type or lies
	 * under it (CITypeHierarchy).
	 */
	public boolean isComputerHierarchy(Long productTypeId) throws Exception
	{
		DBUtilities db = DBUtilities.getInstance();
		Object typeId = db.getResultObject("CIType", new Criteria(Column.getColumn("CIType", "MAPTO"), productTypeId, 0), "TYPEID");
		for (int depth = 0; typeId != null && depth < 100; depth++)
		{
			if ("Workstation".equals(db.getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), typeId, 0), "TYPENAME")))
			{
				return true;
			}
			typeId = db.getResultObject("CITypeHierarchy", new Criteria(Column.getColumn("CITypeHierarchy", "TYPEID"), typeId, 0), "PARENTTYPEID");
		}
		return false;
	}
}
