/*
 * Dispatches API calls for a many-to-many relationship entity, after a license check, to
 * handleOperation, add, edit, delete or getList, and stores the outcome on the request. The
 * current request is published through APIContext for the whole call and removed in a finally
 * block, so the thread does not keep it when an exception escapes. Allowed-value lookups throw
 * UnsupportedOperationException and sub-entity mapping does nothing. The license check also
 * requires each licensed referenced entity's module to be enabled.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MtoNRelationshipHandler extends AbstractEntityHandler{
	/**
	 * The same object passed to the superclass, kept with its relationship type for the license
	 * check's field lookup.
	 */
	protected ManyToManyRelationship relationship;
	
	public MtoNRelationshipHandler(ManyToManyRelationship entity) {
		super(entity);
		this.relationship = entity;
	}

	/******IMPLEMENTED METHODS *****/	
	
	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {}
	
	@Override
	public AllowedValues getAllowedValues (Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo)
		throws SDPAPIException{
		throw new UnsupportedOperationException("Not supported yet");
	}
	
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception{
		throw new UnsupportedOperationException("Not supported yet");
	}
	
	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, java.util.ArrayList<Long> currentValuesInDB) throws Exception{
		throw new UnsupportedOperationException("Not supported yet");
	}
	
	@Override
	public void handleAPICall(APIRequest request) throws Exception{
		
		// Runs before the request is published to APIContext, so if it throws, the context is
		// never set.
		checkLicenseRestrictions(request);

		APIContext.setAPIrequest(request);
		try {	
			APIResult result = null;

			// A named convenience operation takes precedence over the ADD, UPDATE and DELETE
			// checks; for those three, the handler fills request.er and the result wraps it.
			if (request.convenienceOperationName != null) {
				result	= handleOperation(request);
			}
			else if(request.operation == EntityOperation.ADD) {
				add(request);
				result	= new APIResult(request.er);
			}
			else if(request.operation == EntityOperation.UPDATE) {
				edit(request);
				result	= new APIResult(request.er);
			}
			else if (request.operation == EntityOperation.DELETE) {
				delete(request);
				result			    = new APIResult(request.er);
			}
			else {
				// Any other operation is a list fetch; a missing ListInfo is replaced with a
				// default one and stored back on the input data so later code sees the same
				// object.
				ListInfo input = request.inputData.getListInfo();

				if (input == null) {
					input	= new ListInfo();
					request.inputData.listInfoObj= input;
				}

				result	= new APIResult(getList(input, request));
			}

			request.setResult(result);
		}
		finally{
			APIContext.removeAPIRequest();
		}
	}

	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest request) {
		List<Field> fields = EntityFields.getRefEntityFields(relationship);
		// Returns false at the first referenced entity whose module is disabled; entities with no
		// license name are skipped, and the inherited check runs only after all pass.
		for(Field refField : fields){
			String licToCheck = refField.getRefEntity().getLicenseToCheck();

			if (licToCheck != null) {
				boolean enabled = ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(licToCheck);
				if (!enabled) {
					return false;
				}
			}
		}

		return super.isApiAllowedForCurrentLicense(request);
	}
	
	@Override
	public boolean isValidEntity(Long[] ids) {
		return false;
	}
}
