package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;

/** The product types (ComponentType) and the kinds of resource they are of. */
public class ProductTypeEntityUtil
{
	private static final ProductTypeEntityUtil INSTANCE = new ProductTypeEntityUtil();

	public static ProductTypeEntityUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether the product type is one of software (its ResourceType), as the purchase repository tells it. */
	public boolean isSoftwareHierarchy(Long productTypeId) throws Exception
	{
		return new PurchaseRequestRepository().isSoftwareType(productTypeId);
	}
}
