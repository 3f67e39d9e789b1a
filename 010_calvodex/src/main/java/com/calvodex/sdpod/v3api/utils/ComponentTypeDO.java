package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.Collection;

/**
 * The product types (table ComponentType) as a data object utility.
 */
public class ComponentTypeDO extends CommonDO {

	private static final ComponentTypeDO INSTANCE = new ComponentTypeDO();

	public static ComponentTypeDO getInstance() {
		return INSTANCE;
	}

	/** The product types of the given ids. */
	public Criteria getCriteria(Collection<Long> productTypeIds) {
		return new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeIds.toArray(new Long[0]), QueryConstants.IN);
	}
}
