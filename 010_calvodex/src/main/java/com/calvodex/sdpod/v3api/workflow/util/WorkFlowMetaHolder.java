/*
 * Describes one meta-info request, either a raw URL or an entity with an optional operation, plus
 * optional input JSON, and runs it through the internal API builder. On success the output is
 * stored: for "metainfo" responses only the "fields" object is kept, after nested "sub_entities"
 * are folded into "fields" at every level. On a failure that carries messages, the response is
 * kept and an SDPAPIException with the first message's error code is thrown.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;

import org.json.JSONObject;

public class WorkFlowMetaHolder 
{
	private Entity entity;
	private String operationName = null;
	private JSONObject metaInput ;
	private Object metaOutput ;	
	private String url = null;
	EntityOrRelationshipResponse response = null;
	
	
	public WorkFlowMetaHolder(Entity entity, String operation, JSONObject metaInput)
	{
		this.entity = entity;
		this.operationName = operation;
		this.metaInput = metaInput;
	}
	/**
	 * Entity holders built without an operation default to "metainfo".
	 */
	public WorkFlowMetaHolder(Entity entity,JSONObject metaInput )
	{
		this.entity = entity;
		this.metaInput = metaInput;
		this.operationName = "metainfo";
	}
	/**
	 * URL holders leave operationName null, so no convenience operation is set when they are
	 * loaded.
	 */
	public WorkFlowMetaHolder(String url,JSONObject metaInput )
	{
		this.url = url;
		this.metaInput = metaInput;
	}
	
	/**
	 * Example: path "/requests", operation "metainfo", input {"a":1} gives
	 * "/requests/_metainfo?input_data={"a":1}"; a path already ending in the operation name is not
	 * suffixed again.
	 */
	public String getMetaInfoURL()
	{
		if(url != null)
		{
			return (metaInput != null) ? url+ "?input_data=" + metaInput.toString() : url;
		}
		else if(entity != null)
		{
			String path = entity.getPath();
			if(operationName != null && !path.endsWith(operationName))
			{
				path = path + "/_" + operationName;
			}
			return (metaInput != null) ? path+ "?input_data=" + metaInput.toString() : path;
		}
		return null;
	}
	
	public String getOperation()
	{
		return operationName;
	}
	public Entity getEntity()
	{
		return entity;
	}
	public String getUrl()
	{
		return url;
	}
	public JSONObject getMetaInput()
	{
		return metaInput;
	}
	public Object getMetaOutput()
	{
		return metaOutput;
		
	}
	public void setMetaOutput(Object metaOutput)
	{
		this.metaOutput = metaOutput;
	}
	public EntityOrRelationshipResponse getResponse()
	{
		return response;
	}
	
	public void setResponse(EntityOrRelationshipResponse response)
	{
		this.response = response;
	}
	
	/**
	 * A URL takes precedence over an entity when both are set; with neither, the method does
	 * nothing.
	 */
	public void loadMetaOutput() throws Exception
	{
		InternalAPICallDetail.InternalAPICallBuilder apiInputBuilder = null;
		if(getUrl() != null)
		{
			apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(url);
		}
		else if(getEntity() != null)
		{
			apiInputBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(getEntity(),null);
			if(getOperation() != null)
			{
				apiInputBuilder.setConvenienceOperation(getOperation());
			}
		}
		
		if(apiInputBuilder != null)
		{
			if(getMetaInput() != null)
			{
				apiInputBuilder.setInputJSONObject(getMetaInput());
			}
			InternalAPICallDetail.InternalAPICallResult result = apiInputBuilder.buildAndInvoke();
			if(result.isAPICallSuccessfull())
			{
				// The reshaping depends on the operation recorded on the executed request; any
				// other operation stores the raw output unchanged.
				if("metainfo".equals(result.getApiRequest().convenienceOperationName))
				{
					if(result.getOutputData() instanceof JSONObject)
					{
						JSONObject obj = (JSONObject)result.getOutputData();
						// If a metainfo response lacks "fields", metaOutput keeps its earlier
						// value.
						if(obj != null && obj.has("fields"))
						{
							reconstructMetaInfo(obj);
							setMetaOutput(obj.getJSONObject("fields"));
						}
					}
				}
				else
				{
					setMetaOutput(result.getOutputData());
				}
				
			}
			else if(result.getApiRequest().er != null && result.getApiRequest().er.getMessages() != null)
			{
				setResponse(result.getApiRequest().er);
				EntityMessages em = (EntityMessages)result.getApiRequest().er.getMessages().get(0);
				throw new SDPAPIException(((Message)em.getMessages().get(0)).getErrorCode());
			}
		}
	}
	
	/**
	 * Example: {"fields":{"a":{"sub_entities":{"b":{}}}}} becomes
	 * {"fields":{"a":{"fields":{"b":{}}}}}, and the method then recurses into "a"; each value
	 * under "fields" must be a JSON object, or getJSONObject throws.
	 */
	public void reconstructMetaInfo(JSONObject metaInfo) 
	{
		if(metaInfo.has("fields"))
		{
			mergeSubEntitiesToFields(metaInfo);
			JSONObject metaFields = metaInfo.getJSONObject("fields");
			for(String field : metaFields.keySet())
			{
				JSONObject fieldJSON = metaFields.getJSONObject(field);
				mergeSubEntitiesToFields(fieldJSON);
				if(fieldJSON.has("fields"))
				{
					reconstructMetaInfo(fieldJSON);
				}
			}
		}
	}
	/**
	 * Each sub-entity is moved into "fields", overwriting any field of the same name, and
	 * "sub_entities" is then removed; an empty "sub_entities" object is left in place.
	 */
	public void mergeSubEntitiesToFields(JSONObject fieldJSON)
	{
		if(fieldJSON.has("sub_entities") && ! fieldJSON.getJSONObject("sub_entities").isEmpty())
		{
			JSONObject subEntities = fieldJSON.getJSONObject("sub_entities");
			for(String key : subEntities.keySet())
			{
				if(!fieldJSON.has("fields"))
				{
					fieldJSON.put("fields",new JSONObject().put(key, subEntities.get(key)));
				}
				else
				{
					fieldJSON.getJSONObject("fields").put(key, subEntities.get(key));
				}				
			}		
			fieldJSON.remove("sub_entities");
		}
	}
	

}
