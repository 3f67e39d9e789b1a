/*
 * Holds the error codes for the purchase-request code as Integer constants numbered in sequence
 * from 6201 to 6222, one per failure case such as a missing site, vendor, approver or quote. It
 * extends APIConstants, so callers reach these codes and any inherited ones through one class
 * name.
 */
package com.calvodex.servicedesk.purchase;

import com.calvodex.framework.sqlbuilder.APIConstants;

public class PRConstants extends APIConstants{
	public static final Integer NO_SITE_PERMISSION = 6201;
	public static final Integer SITE_NOT_FOUND = 6202;
	public static final Integer INVALID_VALUE = 6203;
	public static final Integer CANNOT_ADD_PR = 6204;
	public static final Integer IMPROPER_ASSOCIATION = 6205;
	public static final Integer NO_OPERATION_ALLOWED = 6206;
	public static final Integer NO_APPROVAL_PERMISSION = 6207;
	public static final Integer LEVEL_DELETION_NOT_ALLOWED = 6208;
	public static final Integer APPROVER_DELETION_NOT_ALLOWED = 6209;
	public static final Integer TECHNICIAN_NOT_FOUND = 6210;
	public static final Integer VENDOR_NOT_FOUND = 6211;
	public static final Integer DUPLICATE_APPROVER = 6212;
	public static final Integer APPROVER_NOT_FOUND = 6213;
	public static final Integer REQUEST_NOT_FOUND = 6214;
	public static final Integer CANNOT_VIEW_REQUEST = 6215;
	public static final Integer INACTIVE_REQUESTER = 6216;
	public static final Integer INACTIVE_TECHNICIAN = 6217;
	public static final Integer APPROVAL_ALREADY_ADDED = 6218;
	public static final Integer CANNOT_ADD_APPROVALS = 6219;
	public static final Integer QUOTE_NOT_FOUND = 6220;
	public static final Integer CANNOT_VIEW_QUOTE = 6221;
	public static final Integer QUOTE_ALREADY_EXISTS = 6222;
	
	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static fields.
	 */
	private PRConstants() {
		
	}
	
}
