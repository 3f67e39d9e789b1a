package com.calvodex.servicedesk.sdpapi.v2.framework;

import java.util.Map;

/**
 * The older API's (v2) declarations of its refer entities, read by the refer entity utility (APIReferEntityUtil): by
 * entity type, the target, method and argument types that find a record's id or answer its display form, and the
 * tables, criteria and getters that check an entity's records.
 */
public interface APIDeclarationsInterface {

	Map getReferEntityNameToIDMap() throws Exception;

	Map getReferEntityDisplayJsonMap() throws Exception;

	Map getEntityValidationTableDetailsMap() throws Exception;

	Map getEntityValidationCustomCriteria() throws Exception;

	Map getEntityDisplayJsonGetterMap() throws Exception;
}
