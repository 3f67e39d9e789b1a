/*
 * Describes one metadata request, addressed either by an entity with an optional operation
 * (default "metainfo") or by a raw URL, plus optional JSON input. getMetaInfoURL renders the
 * request as a path string, while loadMetaOutput performs it through InternalAPICallBuilder and
 * keeps the result in metaOutput. On failure, loadMetaOutput stores the error response and throws.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult;

import org.json.JSONObject;

public class WorkFlowMetaHolder {

	private Entity entity; // Either of Entity or URL should be specified
	private String operationName = null;
	private JSONObject metaInput;
	private Object metaOutput;
	private String url = null; // Either of Entity or URL should be
								// specified
	EntityOrRelationshipResponse response = null;

	/**
	 * Only this constructor lets the caller pick the operation; passing null leaves the operation
	 * off both the URL and the call.
	 */
	public WorkFlowMetaHolder(Entity entity, String operation, JSONObject metaInput) {
		this.entity = entity;
		this.operationName = operation;
		this.metaInput = metaInput;
	}
	
	public WorkFlowMetaHolder(Entity entity, JSONObject metaInput) {
		this.entity = entity;
		this.metaInput = metaInput;
		this.operationName = "metainfo";
	}

	/**
	 * Leaves operationName null, so no operation segment is added.
	 */
	public WorkFlowMetaHolder(String url, JSONObject metaInput) {
		this.url = url;
		this.metaInput = metaInput;
	}

	/**
	 * Entity wins over url. For an entity path P with operation "metainfo" and input {"a":1}, this
	 * returns P/metainfo?input_data={"a":1}, with the JSON text appended as is. It returns null
	 * when neither entity nor url is set.
	 */
	public String getMetaInfoURL() {

		if (entity != null) {
			String path = entity.getPath();
			if (operationName != null)
				path += "/"+operationName;
			if (metaInput != null)
				path += "?input_data=" + metaInput.toString();
			return path;
		} else if (url != null) {
			if (metaInput != null)
				return url + "?input_data=" + metaInput.toString();
			else
				return url;
		}
		return null;
	}

	public String getOperation() {
		return operationName;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getUrl() {
		return url;
	}

	public JSONObject getMetaInput() {
		return metaInput;
	}

	public Object getMetaOutput() {
		return metaOutput;
	}
	
	public void setMetaOutput(Object metaOutput) {
		this.metaOutput = metaOutput;
	}

	public EntityOrRelationshipResponse getResponse() {
		return response;
	}

	public void setResponse(EntityOrRelationshipResponse response) {
		this.response = response;
	}

	public void loadMetaOutput() throws Exception { 

		InternalAPICallBuilder apiInputBuilder = null;
		// The operation is set as a convenience operation on the builder rather than appended to
		// the path.
		if (getEntity() != null) {
			apiInputBuilder = InternalAPICallBuilder.getBuilderForGetAPI(getEntity(), null);
			if (getOperation() != null) {
				apiInputBuilder.setConvenienceOperation(getOperation());
			}
		} else if (getUrl() != null) {
			apiInputBuilder = InternalAPICallBuilder.getBuilderForGetAPI(url);
		}

		// With neither entity nor url there is no call, and metaOutput and response keep their
		// values.
		if (apiInputBuilder != null) {

			if (getMetaInput() != null)
				apiInputBuilder.setInputJSONObject(getMetaInput());

			InternalAPICallResult result = apiInputBuilder.buildAndInvoke();
			if (result.isAPICallSuccessfull()) {
				// The branch depends on the operation name recorded on the executed request. For
				// "metainfo", only the "fields" object of a JSONObject output is kept, and
				// metaOutput stays unchanged if that key is missing; any other operation stores
				// the raw output.
				if("metainfo".equals(result.getApiRequest().convenienceOperationName)) {
				if (result.getOutputData() instanceof JSONObject) {
					JSONObject obj = (JSONObject) result.getOutputData();
					if (obj != null && obj.has("fields")) {
						setMetaOutput(obj.getJSONObject("fields"));
					}
				}
				
				} else {
					setMetaOutput(result.getOutputData());
				}
			} else {
				// An exception is thrown only when the error response carries messages: the
				// response is saved and the first message's error code becomes the
				// SDPAPIException. Other failures return quietly with metaOutput unchanged.
				if (result.getApiRequest().er != null && result.getApiRequest().er.getMessages() != null) {
					setResponse(result.getApiRequest().er);
					EntityMessages em = (EntityMessages) result.getApiRequest().er.getMessages().get(0);
					throw new SDPAPIException(((Message) em.getMessages().get(0)).getErrorCode());
				}
			}

		}
	}
}
