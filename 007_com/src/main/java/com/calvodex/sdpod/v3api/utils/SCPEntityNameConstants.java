/*
 * Names of SCP V3 entities, plus one int code, ACCOUNT_SUBACCOUNT_MISMATCH, kept beside them.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * This class holds SCP V3 entity names.
 *
 */
public final class SCPEntityNameConstants {
	public static final int ACCOUNT_SUBACCOUNT_MISMATCH = 40001;
	public static final String SUBACCOUNT = "subaccount";
	public static final String PRODUCT = "product";
	public static final String PORTAL_CATEGORIES = "customer_portal_category";
	public static final String PORTAL_SECTIONS = "customer_portal_section_configuration";
	public static final String CUSTOMER_PORTALS = "customer_portal";
}
