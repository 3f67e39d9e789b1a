/*
 * Constants for the SCP work-order layer: one error code and several field keys, added to those of
 * MSPWorkOrderConstants.
 */
package com.calvodex.servicedesk.workorder.util;

public interface SCPWorkOrderConstants extends MSPWorkOrderConstants {
	/**
	 * Error code raised by SCPWorkOrderValidationUtil when a product is not found for the account
	 * or among the available products.
	 */
	int PRODUCT_ACCOUNT_MISSMATCH = 20006;

	String CLOSE_WITHOUT_NOTIF = "close_without_notif";
	String PRODUCT = "product";
	String SUB_ACCOUNT = "subaccount";
	String INDUSTRY = "industry";
	String TIMEZONE = "timezone";
	String ACC_UDF_FIELDS = "accountudf_fields";


}
