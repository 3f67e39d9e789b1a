package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base entity handler. It supplies default hooks for notification, system logging and trash, which
 * do nothing or refuse, and the named default operations in DefaultOperations.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler
{
	protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());
	
	/**
	 * Resolves the object referred to by a dotted user or group field path.
	 * @param  entityObj entity bean to read from
	 * @param  userOrGroupField field path, e.g. group or entity.group.name
	 * @return the resolved object, or null
	 */
	protected Object getOwnerOrGroupObject(EntityBeanObject entityObj, String userOrGroupField) throws Exception 
	{
		if(userOrGroupField ==null)
		{
			return null;
		}
		int index = userOrGroupField.indexOf(".");
		if(index !=-1)//Handles paths of up to three levels, like temp.group.name
		{
			String firstEntityName = userOrGroupField.substring(0,index);
			EntityBeanObject first = null;
			// A leading segment equal to the bean's own name refers to the bean itself. With
			// "request.group" on a "request" bean, the result is the bean's "group" value.
			if(firstEntityName.equals(entityObj.getEntityOrRelationName()))
			{
				first = entityObj;
			}
			else
			{
				first = (EntityBeanObject)entityObj.opt(firstEntityName);
			}
			if(first !=null)
			{
				String secondEntityName = userOrGroupField.substring(index+1);
				index = secondEntityName.indexOf(".");
				if(index == -1)
				{
					EntityBeanObject userOrGrp = (EntityBeanObject)first.opt(secondEntityName);
					return userOrGrp;
				}
				else
				{
					String second = secondEntityName.substring(0, index);
					// Everything after the second dot stays in one key, so "a.b.c.d" looks up
					// "c.d" on b.
					String third = secondEntityName.substring(index+1);
					EntityBeanObject obj2 = (EntityBeanObject)first.opt(second);
					if(obj2 !=null)
					{
						return obj2.opt(third);
					}
				}
			}
		}
		// This is the fallback when the path has no dot, or when a step of a dotted path resolves
		// to null. The whole string, dots included, is then used as a single key.
		return entityObj.opt(userOrGroupField);
	}
	
	/**
	 * Hook for extra notification properties. It does nothing by default.
	 */
	protected void addOtherPropsToNotify(Long id, EntityBeanObject entityObject, EntityBeanObject notifyJson) throws Exception
	{
	}
	
	protected String getNotifyType(String type)
	{
		return type;
	}

	
	/**
	 * Matches ${name}. The name cannot contain '}' and cannot be empty.
	 */
	private static Pattern varPat = Pattern.compile("\\$\\{([^\\}]+)\\}");
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception 
	{
	    StringBuilder sb = new StringBuilder(toReplace.length());
	    int prevMatchPosn = 0;
	    Matcher matcher = varPat.matcher(toReplace);
	    int matchPosn = 0;
	    // Literal text between placeholders is copied unchanged. For "Hi ${name}!" the result is
	    // "Hi " + value + "!", and a string with no placeholders comes back as is.
	    while(matcher.find(prevMatchPosn))
	    {
	        matchPosn = matcher.start();
	        if(matchPosn != prevMatchPosn)
	        {
	            sb.append(toReplace.substring(prevMatchPosn, matchPosn));
	        }
	        String colName = matcher.group(1);
	        String value = "";
	        // Names ending in "link" go to generateLink, which returns "" by default, so such
	        // placeholders disappear unless a handler overrides it.
	        if(colName.endsWith("link"))
	        {
				value = generateLink(eid, colName, entityObj);
	        }
	        else
	        {
	        	value = getValueToReplace(colName, entityObj, encode);
	        }
	        sb.append(value);
	        prevMatchPosn = matcher.end();
	    }
	    if(prevMatchPosn != toReplace.length())
	    {
	        sb.append(toReplace.substring(prevMatchPosn));
	    }
	    return sb.toString();
	}

	/**  
	 * Traverse.
	 * @param path path String[] 
	 * @param pos pos int
	 * @param field field Field 
	 * @param obj JSONObject
	 * @return Object 
	 */
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj)
	{
	    Object toRet = null;
	    if(path.length>pos)
	    {
			toRet = obj.opt(path[pos++]);
			if(toRet!=null)
			{
				if(toRet instanceof JSONArray)
		    	{
					JSONArray tempArr = (JSONArray)toRet;
					// An array ends the walk. A non-empty array is returned as its JSON text, and
					// an empty one counts as no value.
					return tempArr.length()>0 ? tempArr.toString() : null;
		    	}
				// The walk also stops at any non-object value, and that value is returned even if
				// path segments remain.
				if(path.length>pos && toRet instanceof JSONObject)
				{
		    		toRet = traverse(path, pos, field, (JSONObject)toRet); 
				}
			}
	    }
	    return toRet;
	}
	 
	/**  
	 * Method to generate a link for a variable
	 * @param id id Long 
	 * @param fieldName fieldName String 
	 * @param entityObj Entity Bean Object
	 * @return String
	 */ 	
	protected String generateLink(Long id,String fieldName, EntityBeanObject entityObj)
	{
		return "";
	}
	   
	/**  
	 * Method to get Value to Replace
	 * @param colName colName String 
	 * @param entityObj Entity Bean Object
	 * @param encode whether to HTML encode the value
	 * @return Value to Replace
	 * @throws Exception 
	 */
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception
	{
		String[] cols = colName.split("\\.");
		int length = cols.length;
		int pos = 0;
		// A leading entity name is skipped, so "request.subject" and "subject" resolve the same
		// field on a "request" entity. A name equal to just the entity name finds no field and
		// becomes "".
		if(cols[0].equals(entity.getName()))
		{
			pos++;
		}
		Field field = null;
		if(pos<length)
		{
			String fieldName = cols[pos];//No I18N
			field = EntityFields.getFieldByName(entity, fieldName);
		}
		if(field !=null && pos+1<length)			
		{
			// A group holder's child is looked up as a field of this same entity. A UDF holder's
			// child is resolved as a dynamic field.
			if(field.isGroupHolder())
			{
				field = EntityFields.getFieldByName(entity, cols[pos+1]);//No I18N
			}
			else if(field.isUDFFieldHolder())
			{
				field = UDFValueHandler.getDynamicField(field, cols[pos+1]);
			}
		}
		Object value = traverse(cols, pos, field,entityObj);
		// JSON object values, e.g. users, are replaced by their name
		if(! (value == null || value == JSONObject.NULL))
		{
			if(field != null)
			{
				// The value is transformed before a JSON object is reduced to its "name". An
				// object without "name" yields "".
				value = entity.getTransformer().getTransformedValueForMail(field, value);
			}
			if(value instanceof JSONObject)
			{
				JSONObject flv = (JSONObject) value;
				value = flv.optString("name");//No I18N
			}
			// When encoding, html fields are left as they are and everything else is HTML-encoded.
			// When not encoding, html fields are reduced to plain text.
			if(encode)
			{
				if(field ==null || !"html".equals(field.getType()))
				{
					value = APIFrameworkUtil.encodeHTML(value);
				}
			}
			else
			{
				if(field !=null && "html".equals(field.getType()))
				{
					value = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(value));
				}
			}
		}
		else
		{
			value = "";
		}
		return String.valueOf(value);
	}

	/**
	 * Populate System Log.
	 * @param resultJSON
	 * @param operation
	 */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation)
    {
    	populateSystemLog(resultJSON, operation,null);
    }
    
    /**
     * Hook for writing the system log. It does nothing by default.
     */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff )
    {
	}
    
    protected HashMap<String, String>  getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) 
    {
    	// No result bean means no log info, and null is returned instead of an empty map.
    	if(resultJSON == null)
    	{
    		return null;
    	}
		HashMap<String, String> sysLogInfo = new HashMap<String, String>();
		sysLogInfo.put("module", entity.getSysLogModule());
		sysLogInfo.put("sub_module", entity.getName());
		if(fieldDiff == null)
		{
			sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON));
		}
		else
		{
			sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON,fieldDiff));
		}
		
		// A diff that touches only the inactive field replaces the default message with a deleted
		// or active notice.
		if(fieldDiff != null && fieldDiff.size() == 1)
		{
			Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
			if( inactiveField!= null)
			{
				if( fieldDiff.containsKey(inactiveField.getName()))
				{
					FieldDiff diff =fieldDiff.get(inactiveField.getName());
					boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
					// The expected value is a boxed Boolean, so any new value that is not a
					// Boolean equal to it logs "marked as active".
					if(diff.getNewValue().equals(inactiveValue))
					{
						sysLogInfo.put("message", entity.getName()+" with id "+resultJSON.getId()+" has been marked as deleted.");
					}
					else
					{
						sysLogInfo.put("message", entity.getName()+" with id "+resultJSON.getId()+" has been marked as active.");
					}
				}
			}
		}
		return sysLogInfo;
	}

	@Override
    protected boolean isTrashable()
    {
    	return false;
    }

	@Override
    protected boolean isTrashedInstance(EntityBeanObject ebo)
    {
    	return false;
    }

	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception
	{
	}
	
	private void doTrashOperation(APIRequest request, boolean moveToTrash)
	{
		EntityMessages messages = null;
		DataObject entityDO = null;
		Field idField = EntityFields.getIdentifierField(entity);
		NavigationInfo navigationInfo = request.navigationInfo;
		EntityBeanObject beanObj = null;
		Long[] ids;
		if(request.isBulkOperation())
		{
			ids = request.inputData.getEntityIDs();
		}
		else
		{
			ids = new Long[]{request.inputData.getEntityId()};
		}
		// Both maps are linked so the ids stay in request order. entityData holds only the ids
		// that passed every check; entityMessages holds every id, including failures.
		Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();
		Map<Long, EntityMessages> entityMessages = new LinkedHashMap<>();
		for(Long id: ids)
		{
			messages = new EntityMessages(id);
			try
			{
				request.inputData.setCurrentEntityID(id);
				entityDO = getEntityDO(id);
				if(entityDO.isEmpty())
				{
					throw new SDPAPIException(4001,idField.getName());
				}
				navigationInfo = modifyNavigationInfo(id, navigationInfo);
				beanObj = convertToJSON(request, entityDO);
				boolean trashedInstance = isTrashedInstance(beanObj);
				// The XOR is false when the two flags match: moving an already trashed record, or
				// restoring one that is not in trash. Either case fails only that id.
				if(!(trashedInstance ^ moveToTrash)) // already in the requested trash state
				{
					// 4016 is the move-to-trash error and 4017 the restore error, so the code
					// tells the caller which direction was refused.
					int errorCode = moveToTrash ? 4016 : 4017;
					throw new SDPAPIException(errorCode);
				}
				AuthInfo authInfo = new AuthInfo(entity, request.operation);
				authInfo.parentInfo = navigationInfo;
				authInfo.referringField = navigationInfo != null ? navigationInfo.getRefField() : null;
				authInfo.operationName = request.convenienceOperationName;
				if(!isAuthorized(authInfo, null , beanObj, request))
				{
					throw new SDPAPIException(4002);
				}
				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(request, null, beanObj, null, messages));
				entityData.put(id, Pair.of(beanObj, entityDO));
			}
			catch(Exception apiex)
			{
				messages.addFailure(apiex);
				LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
			}
			finally
			{
				// Every id gets a messages entry, even one that failed, so each id in the request
				// is reported back.
				entityMessages.put(id, messages);
			}
		}
		try
		{
			// All ids that passed are trashed or restored in one transaction. If it fails, every
			// one of them gets the same failure below, while ids that failed earlier keep their
			// own error.
			request.beginTxn();
			this.handleTrash(entityData, entityMessages, request, moveToTrash);
			for(Long id: entityData.keySet())
			{
				request.appendEvent(EntityListenerUtil.getEntityEvent(request, null, entityData.get(id).getLeft(), null, messages));
			}
			request.commitTxn();
		}
		catch (Exception e)
		{
			for(Long id: entityData.keySet())
			{
				EntityMessages msg = entityMessages.get(id);
				msg.addFailure(e);
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		finally
		{
			// The transaction is ended whether it committed or threw.
			request.endTxn();
		}
		// Only ids still marked SUCCESS after the commit are read again and merged into their
		// bean. A read failure here is added to that id's messages and does not undo the commit.
		for(Long id: entityData.keySet())
		{
			EntityMessages msg = entityMessages.get(id);
			try
			{
				if(msg.getFinalStatus().equals(MessageType.SUCCESS))
				{
					EntityBeanObject resultJSON = this.get(id);
					beanObj = (EntityBeanObject) entityData.get(id).getLeft();
					beanObj.merge(resultJSON);
					request.er.setData(resultJSON);
				}
			}
			catch (Exception ex)
			{
				msg.addFailure(ex);
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		for(Map.Entry<Long, EntityMessages> entry: entityMessages.entrySet())
		{
			EntityMessages msg = entry.getValue();
			if(msg !=null)
			{
				request.er.addMessages(msg);
			}
		}
	}

	@Override
    protected void moveToTrash(APIRequest request)
    {
    	doTrashOperation(request, true);
    }
    
	@Override
    protected void restoreFromTrash(APIRequest request)
    {
		doTrashOperation(request, false);
    }

	@Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
    {
	    return null;
    }
	
	/**
	 * By default the handler's own entity is returned, whatever the bean.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj)
	{
		return entity;

	}

	/**
	 * Get Trash Filter Name.
	 */
	public String getTrashFilterName()
	{
		return "trash";
	}

	/**
	 * A new empty list is returned on each call.
	 */
	public List<String> getPreRequisiteTables(String tableName)
	{
		return new ArrayList<String>();
	}

	public enum DefaultOperations
	{
		ALLOWED_VALUES
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				JSONObject params = apiRequest.inputData.getInputJSON();
				Entity refEntity = null;
				Long refEntityId = null;
				Field referringField = null;
				Object currentValue = null;
				Long referredEntityId = null;
				Entity referredEntity = null;
				boolean isListOperation = true;
				if (apiRequest.navigationInfo != null)
				{
					refEntity = apiRequest.navigationInfo.getParentEntity();
					refEntityId = apiRequest.navigationInfo.getParentId();
					referringField = apiRequest.navigationInfo.getRefField();
					// For a UDF holder the parameter is "udfName" or "udfName,id". With an id, a
					// single allowed value is returned instead of a list.
					if (referringField.isUDFFieldHolder())
					{
						String[] convenienceOperationParams = apiRequest.convenienceOperationParam.split(",");
						referringField = UDFValueHandler.getDynamicField(referringField, convenienceOperationParams[0]);
						if (convenienceOperationParams.length == 2)
						{
							referredEntityId = Long.valueOf(convenienceOperationParams[1]);
							isListOperation = false;
						}
					}
					else if (apiRequest.convenienceOperationParam != null)
					{
						referredEntityId = Long.valueOf(apiRequest.convenienceOperationParam);
						isListOperation = false;
					}

					// The current value is read only when the parent id is known. Otherwise it
					// stays null.
					if (refEntityId != null)
					{
						currentValue = handler.getCurrentValueInDb(refEntity, referringField, refEntityId);
					}
				}
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, isListOperation);
				authInfo.referringField = referringField;
				if (!handler.isAuthorized(authInfo, null, null, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				if (referredEntityId != null)
				{
					return handler.getAllowedValue(refEntity, referringField, refEntityId, referredEntityId, currentValue, apiRequest);
				}
				handler.getListInfo(apiRequest);
				AllowedValues er = null;
				// The cast only sets which getAllowedValues overload the null binds to.
				if (currentValue == null)
				{
					er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, (Long) currentValue, apiRequest.inputData.listInfoObj);
				}
				else
				{
					er = handler.getAllowedValues(refEntity, referringField, refEntityId, params, currentValue, apiRequest.inputData.listInfoObj);
				}
				er.addMessages(new EntityMessages());
				return new APIResult(er);
			}
		},
		HISTORY
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
				EntityBeanObject bean = null;
				// Without an entity id, authorization runs against a null bean.
				if (apiRequest.entityId != null)
				{
					bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
				}
				if (!handler.isAuthorized(authInfo, null, bean, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				return new APIResult(handler.handleHistoryGet(handler.getListInfo(apiRequest), apiRequest.inputData.getEntityId(), apiRequest.navigationInfo));
			}
		},
		ALLOWED_VALUES_FOR_FIELDS
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
				if (!handler.isAuthorized(authInfo, null, null, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				return handler.fillAllowedValuesForFields(apiRequest.inputData, apiRequest.er);
			}
		},
		METRICS
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
				if (!handler.isAuthorized(authInfo, null, null, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				return new APIResult(handler.getMetrics(handler.getListInfo(apiRequest), apiRequest));
			}
		},
		METAINFO
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
				if (!handler.isAuthorized(authInfo, null, null, apiRequest))
				{
					throw new SDPAPIException(4002);
				}
				EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
				res.setData(handler.getMetaInfoFor(apiRequest));
				// An ETag is set only for client requests. The invalidation tables come from the
				// first UDF holder field's module.
				if (apiRequest.requestPolicy.fromClient)
				{
					List<Field> udfFields = EntityFields.getUDFHolderFields(apiRequest.entity);
					List<String> tablesForCacheInvalidation = null;
					if (udfFields != null && !udfFields.isEmpty())
					{
						tablesForCacheInvalidation = handler.getTableListForMetaInfoCache(udfFields.get(0).getUdfModuleName());
					}
					res.setETag(ETagStore.getETag((JSONObject) res.getData(), apiRequest.entity.getName(), null, apiRequest.convenienceOperationName, apiRequest.navigationInfo, tablesForCacheInvalidation));
				}
				res.addMessages(new EntityMessages());
				return new APIResult(res);
			}
		},
		RESTORE_FROM_TRASH
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				// The default isTrashable is false, so a handler must override it before either
				// trash operation passes this check.
				if (!handler.isTrashable())
				{
					throw new SDPAPIException(4007);
				}
				handler.restoreFromTrash(apiRequest);
				return new APIResult(apiRequest.er);
			}
		},
		MOVE_TO_TRASH
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				if (!handler.isTrashable())
				{
					throw new SDPAPIException(4007);
				}
				handler.moveToTrash(apiRequest);
				return new APIResult(apiRequest.er);
			}
		},
		TOTAL_COUNT
		{
			@Override
			public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception
			{
				// The count is list-level only, so a request naming one entity is refused.
				if (apiRequest.inputData.getEntityId() != null)
				{
					throw new SDPAPIException(4007);
				}
				// Authorization is skipped for sub-requests and when the policy skips
				// authorization or basic validation.
				if (!apiRequest.isSubRequest() && !apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation)
				{
					AuthInfo authInfo = new AuthInfo(apiRequest.entity, EntityOperation.GET);
					authInfo.isGetList = true;
					authInfo.parentInfo = apiRequest.navigationInfo;
					authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
					apiRequest.authInfo = authInfo;
					if (!handler.isAuthorized(authInfo, null, null, apiRequest))
					{
						throw new SDPAPIException(4002);
					}
				}
				ListInfo input = handler.getListInfo(apiRequest);
				SelectQuery query = handler.getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
				long total = handler.getTotalCount(query);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_total_count");
				JSONObject data = new JSONObject();
				// The count is keyed by the handler's plural name for the current navigation.
				data.put(handler.getPluralName(apiRequest.navigationInfo), total);
				er.setData(data);
				return new APIResult(er);
			}
		};
		
		public static final Map<String, DefaultOperations> OPERATIONS_MAP;

		static
		{
			Map<String, DefaultOperations> tempMap = new HashMap<>();
			tempMap.put("allowed_values", ALLOWED_VALUES);
			tempMap.put("history", HISTORY);
			tempMap.put("allowed_values_for_fields", ALLOWED_VALUES_FOR_FIELDS);
			tempMap.put("metrics", METRICS);
			tempMap.put("metainfo", METAINFO);
			tempMap.put("restore_from_trash", RESTORE_FROM_TRASH);
			tempMap.put("move_to_trash", MOVE_TO_TRASH);
			tempMap.put("_total_count", TOTAL_COUNT);

			OPERATIONS_MAP = Collections.unmodifiableMap(tempMap);
		}

		public static DefaultOperations getOperation(String operationName)
		{
			// An unknown operation name gives null.
			return OPERATIONS_MAP.get(operationName);
		}

		public abstract APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler handler) throws Exception;

		public APIResult doOperation(APIRequest apiRequest) throws Exception
		{
			PreDefaultEntityHandler handler = (PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance();
			// Navigation is adjusted before the redirect check reads it.
			apiRequest.navigationInfo = handler.modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
			// Redirected requests are handled by the referred entity's handler
			if (APIFrameworkUtil.isRedirectRequired(apiRequest))
			{
				try
				{
					// The request temporarily takes the referred entity, and the finally block
					// restores the original entity even if the delegate throws.
					apiRequest.entity = apiRequest.navigationInfo.getRefField().getRefEntity();
					APIHandler entityHandler = apiRequest.entity.getHandlerInstance();
					return ((PreDefaultEntityHandler) entityHandler).handleOperation(apiRequest);
				}
				finally
				{
					apiRequest.entity = handler.entity;
				}
			}

			return doOperation(apiRequest, handler);
		}
	}
}
