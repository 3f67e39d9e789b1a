package com.calvodex.servicedesk.customfilter.util;

/**
 * What a user asks to do with a list view's custom filters, as a module's filter implementation
 * (CustomFilterModuleInterface.isUserPermitted) decides it.
 */
public enum FilterOperation {
	SHOW_ALL, VIEW_FILTER, ADD_FILTER, UPDATE_FILTER, DELETE_FILTER, CREATE_PUBLIC_FILTER, CREATE_CLOSELY_SHARED_FILTER
}
