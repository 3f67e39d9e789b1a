/*
 * Stores and reads personalization entries, keyed by name, in the UserPersonalize table for the v3
 * API. handleAPICall puts the request into APIContext, sends ADD to add and GET to getEntity,
 * stores the result on the request, and clears the context in finally. add validates the input,
 * may append the logged-in user id to the key, then inserts a new row or overwrites the data of
 * the existing one inside a transaction. getEntity looks up the user-suffixed key first, then the
 * plain key. Both scope their lookups through getDO. The other EntityHandler methods do nothing or
 * return null.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizationEntityHandler implements EntityHandler
{
	private Entity entity;
	private static Logger logger = Logger.getLogger(PersonalizationEntityHandler.class.getName());

	public PersonalizationEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/** logger to log */
	protected static final Logger LOGGER = Logger.getLogger(PersonalizationEntityHandler.class.getName());

	/**
	 * Launches the entity operation for add and get requests.
	 *
	 * @param request metadata of each API request
	 * @throws Exception occurred while server execution
	 */
	public void handleAPICall(APIRequest request) throws Exception {
		// add and getEntity read the logged-in user and the current request from APIContext, so it
		// must be set before dispatch; finally removes it so the thread does not carry it into a
		// later call.
		APIContext.setAPIrequest(request);
		try {
			APIResult result = null;
			// Only ADD and GET are dispatched; any other operation leaves result null, and that
			// null is what gets set on the request.
			if (request.operation == EntityOperation.ADD) {
				add(request);
				// add reports its outcome only through request.er, so the result just wraps that
				// response.
				result = new APIResult(request.er);

			} else if (request.operation == EntityOperation.GET) {
				result = getEntity(null, request);
			}
			request.setResult(result);
		} finally {
			APIContext.removeAPIRequest();

		}
	}

	/**
	 * Adds the personalization entry into the DB, or updates its data if an entry
	 * with the same key already exists.
	 *
	 * @param apiRequest metadata of the API request
	 */
	public void add(APIRequest apiRequest) {
		EntityMessages messages = null;
		try {
			messages = new EntityMessages();
			EntityBeanObject entityJSON = apiRequest.inputData.getBeanObjectInInput();
			apiRequest.inputData.setCurrentBeanObject(entityJSON);
			EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null, entityJSON);
			String key = entityJSON.getString("key");
			// Defaults to true when absent, so an entry is tied to the current helpdesk unless the
			// caller sends false.
			boolean isPortalSpecific = entityJSON.optBoolean("is_portalspecific", true);
			// User-based entries are stored under the key with the user id appended, e.g. key
			// "layout" for user 5 becomes "layout_5"; the new key is written back into the input
			// bean, which was made the current bean object above.
			if (entityJSON.getBoolean("is_userbased")) {
				key += "_" + APIContext.getLoggedInUserId();
				entityJSON.put("key", key);
			}
			// The lookup, write and re-read share one transaction; endTxn in finally closes it
			// whether or not commit was reached.
			apiRequest.beginTxn();
			DataObject dobj = getDO(key, isPortalSpecific);
			Row row;
			// With no row for this key and scope, a new row is built from the request input;
			// otherwise only PERSONALIZEDDATA is replaced with the input "data" and other columns
			// keep their stored values.
			if (dobj.isEmpty()) {
				dobj = JSONDOConverter.convertToDO(apiRequest);
				row = dobj.getFirstRow("UserPersonalize");
			} else {
				row = dobj.getFirstRow("UserPersonalize");
				row.set("PERSONALIZEDDATA", entityJSON.getString("data"));
			}
			// HELPDESKID is set in both branches so the stored row matches the scope getDO filters
			// on; null marks an entry not tied to any helpdesk.
			if (isPortalSpecific) {
				row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			} else {
				row.set("HELPDESKID", null);
			}
			dobj.updateRow(row);
			DataAccess.update(dobj);
			// Re-reading after the update returns the stored state, including its id, before the
			// commit.
			DataObject dObj = getDO(key, isPortalSpecific);
			EntityBeanObject resultJSON = JSONDOConverter.convertToJSON(dObj, entity, APIContext.getAPIRequest());
			apiRequest.commitTxn();
			messages.setEntityID(resultJSON.getId());
			apiRequest.er.setData(resultJSON);
		} catch (Exception e) {
			// Failures become messages on the response instead of being rethrown, so handleAPICall
			// still sets a result.
			messages.addFailure(e);
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			apiRequest.er.addMessages(messages);
			apiRequest.endTxn();
		}
	}
	/**
	 * Only add and getEntity do work; the remaining handler methods are empty or return null.
	 */
	@Override
	public void edit(APIRequest apiRequest) {
	}


	public APIResult delete(APIRequest apiRequest) {
		return null;
	}


	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		return null;
	}
	
	/**
	 * id is ignored; the entry is found by the "key" in the request input.
	 */
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		EntityMessages messages = null;
		try {
			messages = new EntityMessages();
			EntityBeanObject entityJSON = apiRequest.inputData.getBeanObjectInInput();
			boolean isPortalSpecific = entityJSON.optBoolean("is_portalspecific", true);

			// A missing key raises SDPAPIException, which the catch below turns into a failure
			// message.
			if(entityJSON.opt("key") == null){
				throw new SDPAPIException(4012, "key");
			}

			// user based entry first, then the common entry for the key
			DataObject dObj = getDO(entityJSON.getString("key") + "_" + APIContext.getLoggedInUserId(), isPortalSpecific);

			// No user-specific entry, so fall back to the entry shared under the plain key.
			if (dObj.isEmpty()) {
				dObj = getDO(entityJSON.getString("key"), isPortalSpecific);
			}

			// A missing entry is not an error: the response data becomes {"data": {}}, giving
			// callers an empty object.
			if (dObj.isEmpty()) {
				logger.log(Level.INFO, "Personalization not found for " + entityJSON.getString("key"));
				apiRequest.er.setData(new JSONObject().put("data", new JSONObject()));
				return new APIResult(apiRequest.er);
			}

			EntityBeanObject beanObj = JSONDOConverter.convertToJSON(dObj, entity, APIContext.getAPIRequest());
			messages.setEntityID(beanObj.getId());

			apiRequest.er.setData(beanObj);
			return new APIResult(apiRequest.er);
		}catch (Exception apiex) {
            messages.addFailure(apiex);
            return new APIResult(apiRequest.er);

		}finally {
			apiRequest.er.addMessages(messages);
		}

	}

	/**
	 * Loads UserPersonalize rows for the key, filtered to the current helpdesk when
	 * portal-specific and to rows with a null HELPDESKID otherwise. add and getEntity must pass
	 * the same flag to find what was written.
	 */
	private DataObject getDO(String key, boolean isPortalSpecific) throws com.adventnet.persistence.DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserPersonalize"));
		query.addSelectColumn(Column.getColumn("UserPersonalize", "*"));
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key, 0);
		if (isPortalSpecific) {
			criteria = criteria.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
		} else {
			criteria = criteria.and(new Criteria(Column.getColumn("UserPersonalize", "HELPDESKID"), null, 0));

		}
		query.setCriteria(criteria);
		DataObject dObj = DataAccess.get(query);
		return dObj;
	}

	public EntityBeanObject get(Long entityID) throws Exception {
		return null;
	}
	
	public EntityBeanObject get(APIRequest apiRequest) throws Exception {
		return null;
	}



	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		return null;
	}



	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO,
			Object idValue, EntityOperation ep) throws Exception {
		
	}

	@Override
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException {
		return null;
	}

	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		return null;
	}

	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
		return null;
	}

}
