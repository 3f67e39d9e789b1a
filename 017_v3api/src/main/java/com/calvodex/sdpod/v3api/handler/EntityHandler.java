package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common interface to be implemented by all Entity Handler classes
 *
 *
 */
public interface EntityHandler extends APIHandler{

	/**
	 * Create-related operations for the API handled by the provider are carried
	 * out in this method
	 *
	 * @param request
	 *            - the APIRequest whose intent the method should carry out The
	 *            details of the result of the operation are to be filled in APIRequest.er (and
	 *            a possible exception even)
	 */
	public void add(APIRequest request);


	/**
	 * Update-related operations for the API
	 *
	 * @param request
	 *
	 */
	public void edit(APIRequest request);


	/**
	 * Fetches a list of objects (typically in a paginated way) that correspond to the API
	 * request
	 * @param request
	 *            
	 * @return ListResponse
	 * @throws Exception 
	 */
	public ListResponse getList(ListInfo listInfo, APIRequest request) throws Exception;
	
	
	/**
	 * Fetches an object that correspond to the API
	 * request
	 * @param request
	 * @return
	 */
	public APIResult getEntity(final Long id, final APIRequest request);


	/**
	 * Delete-related operations for the API
	 * 
	 * @param request
	 *            - the APIRequest whose intent the method should carry out The
	 *            details of the result of the operation are to be filled in APIRequest.er (and
	 *            a possible exception even)
	 */
	public APIResult delete(APIRequest request);

	/**
	 * Get a JSON object containing the details of the entity with the provided ID.
	 * To be used only internally.
	 */
	public JSONObject get(Long id) throws Exception;

	
	/**
	 * Variant of get(Long) that takes the whole request instead of an id.
	 */
	public JSONObject get(APIRequest request) throws Exception;
	
	
	/**
	 * Carries out an EntityOperation that is not one of ADD, EDIT, DELETE.
	 * The type of operation to be carried out is defined in
	 * APIRequest.convenienceOperationName, and operations are to be handled in the sub-classes.
	 * @param request
	 * @return 
	 */
	public APIResult handleOperation (APIRequest request) throws SDPAPIException, Exception;
	
	/**
	 * NavigationInfo.notifyParent calls this on the parent entity's handler when a child entity is
	 * written under it. navigationInfo is the link to that parent, and dobj is the child's data
	 * object.
	 */
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject dobj, Object idValue, EntityOperation ep) throws Exception;
	
	/**
	 * Returns the values that referringField of referringEntity may take from this entity.
	 * currentValueInDB is the value already stored, and listInfo controls the listing.
	 */
	public AllowedValues getAllowedValues (Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo)
		throws SDPAPIException;
	
	/**
	 * Checks thisEntityJSON against the values allowed for referringField and returns the matching
	 * id.
	 */
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception;

	/**
	 * The same check for each entry of a collection field, giving the matching ids.
	 */
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception;
}
