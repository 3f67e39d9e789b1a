package com.calvodex.servicedesk.customfilter;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A module's rules for its list views' custom filters (CustomFilterUtil.getModuleInstance gives the
 * module's): who may see, add, change or share a filter, the placeholders its criteria offer and the
 * filters the module adds of its own.
 */
public interface CustomFilterModuleInterface {

	JSONArray getDynamicValues(Field field);

	boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails);

	Object getDynamicFilterCriteria(JSONObject filterDetails, Long userID);

	Criteria getScopingCriteria(Long userId);

	boolean isViewSharedForUser(String internalName, JSONArray shared_to, Long userId) throws Exception;

	JSONObject getDynamicFilters();

	JSONArray finaliseFiltersListForUser(JSONArray filters, Long userID);

	void appendAdditionalDataInAllowedValues(Field referringField, AllowedValues allowedValuesList, ListInfo info) throws SDPAPIException;

	void modifyCustomViewConfBasedOnRole(APIRequest apiRequest, JSONObject metadataJson);
}
