/*
 * Answers the "properties" convenience operation by listing, for a workflow module, the fields
 * that SDP actions can reference as placeholders. handleOperation checks that the module is
 * authorized, fetches the module's metainfo through an internal GET call, then walks its "fields"
 * object. handleFieldPropertiesForEntity expands UDF holders and group holders into their inner
 * fields. It recurses through handleFieldPropertiesForSDPAction when a lookup points at the
 * module's configured parent entity, extending the dotted path. setFieldPropertyInJSON filters
 * each field and hands one JSON property per field to the shared response, and any other operation
 * goes to the default entity handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import org.json.JSONObject;

public class WFSDPActionHandler extends DefaultEntityHandler {
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WFSDPActionHandler.class.getSimpleName());

	public WFSDPActionHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Only the "properties" convenience operation is handled here; every other request,
		// including one with no convenience operation, goes to the superclass below.
		if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("properties")) {
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
			if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {

				JSONObject module = apiRequest.inputData.getInputJSON().getJSONObject("module");
				// The module may be given by name or by numeric id, and a name wins when both are
				// present; getJSONObject throws if the input has no "module" object.
				String moduleName = module.has("name") ? module.getString("name") : WorkFlowRuleUtil.getModuleName(module.getLong("id"));
				// Authorization is checked before any metainfo is fetched, so an unauthorized
				// module gets error 4002 rather than a partial list.
				if (!WorkFlowRuleUtil.getInstance(moduleName).get().isAuthorizedForSDPActionOperations()) {
					throw new SDPAPIException(4002);
				}

				// Failures while building the list are recorded as failure messages instead of
				// propagating, so the caller still gets a result holding whatever properties were
				// added before the error; the finally block attaches the messages on both paths.
				try {
					JSONObject metainfo = getMetainfoForModule(moduleName, apiRequest);
					handleFieldPropertiesForSDPAction("", response, moduleName, metainfo.getJSONObject("fields"));
				} catch (Exception e) {
					WF_LOGGER.logSevere("Exception while fetching SDP Action properties");
					em.addFailure(e);
				} finally {
					response.addMessages(em);
				}

				return new APIResult(response);
			} else {
				// A request with no input JSON is rejected with error 4001.
				throw new SDPAPIException(4001);
			}
		}
		return super.handleOperation(apiRequest);
	}

    /**
     * Runs the module's metainfo convenience operation as an internal GET with input
     * {"for":"action_properties"}, with authorization skipped and the caller's
     * skip-basic-validation and from-client policy carried over, and casts the output data to
     * JSONObject.
     */
    public JSONObject getMetainfoForModule(String module, APIRequest apiRequest) {
		Entity moduleEntity = Entity.getByName(module);
		JSONObject inputData = new JSONObject().put("for", "action_properties");
        InternalAPICallDetail.CRUDAPICallBuilder internalAPIBuilder = (InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(moduleEntity, null)
                .setConvenienceOperation(PreDefaultEntityHandler.DefaultOperations.METAINFO.toString().toLowerCase())
                .setSkipAuthorization(true)
                .setInputJSONObject(inputData)
                .setSkipBasicValidation(apiRequest.requestPolicy.skipBasicValidation)
                .setFromClient(apiRequest.requestPolicy.fromClient);
        InternalAPICallDetail.InternalAPICallResult result = internalAPIBuilder.buildAndInvoke();
        return (JSONObject) result.getOutputData();
    }

	/**
	 * Resolves the module's configured parent entity so lookups to it can be expanded; with no
	 * default config or no parent entity, parentEntity stays null and no recursion happens.
	 */
	public void handleFieldPropertiesForSDPAction(String xPath, EntityOrRelationshipResponse response, String module, JSONObject entityMetaInfo)
			throws Exception {
		Entity parentEntity = null;
		if (WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
			WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(module).get();
			parentEntity = entityConfig.getParentEntity() != null ? Entity.getByName(entityConfig.getParentEntity())
					: null;
		}
		handleFieldPropertiesForEntity(Entity.getByName(module), parentEntity, xPath, response, entityMetaInfo);
	}

	public void handleFieldPropertiesForEntity(Entity entity, Entity parentEntity, String xPath, EntityOrRelationshipResponse response, JSONObject metainfo)
			throws Exception {

		// Metainfo keys that match no field of the entity, or that fail the module's
		// includeFieldAsModuleProperty check, are skipped.
		for (String fieldKey : metainfo.keySet()) {
			Field field = EntityFields.getFieldByName(entity, fieldKey);
			JSONObject fieldMeta = metainfo.getJSONObject(fieldKey);
			if (field != null
					&& WorkFlowRuleUtil.getInstance(entity.getName()).get().includeFieldAsModuleProperty(field, null, xPath)) {
				// Each UDF under the holder is resolved through UDFValueHandler and passed on with
				// the holder, while the path handed to setFieldPropertyInJSON is empty, so these
				// names start from the holder.
				if (field.isUDFFieldHolder() && fieldMeta.has("fields")) {
					JSONObject udfFields = fieldMeta.getJSONObject("fields");
					for (String udfKey : udfFields.keySet()) {
						Field udfField = UDFValueHandler.getDynamicField(field, udfKey);
						if (WorkFlowRuleUtil.getInstance(entity.getName()).get().includeFieldAsModuleProperty(udfField, field, xPath)) {
							setFieldPropertyInJSON(udfField, field, "", entity.getName(), response, udfFields.getJSONObject(udfKey));
						}
					}
				} else if (field.isGroupHolder() && fieldMeta.has("fields")) {
					JSONObject subFields = fieldMeta.getJSONObject("fields");
					for (String key : subFields.keySet()) {
						Field subField = EntityFields.getFieldByName(entity, key);
						if (WorkFlowRuleUtil.getInstance(entity.getName()).get().includeFieldAsModuleProperty(subField, field, xPath)) {
							setFieldPropertyInJSON(subField, field, "", entity.getName(), response, subFields.getJSONObject(key));
						}
					}
				} else {
					// A field that belongs to a group gets its group holder, which later becomes
					// part of its path.
					Field holder = field.getGroup() != null ? EntityFields.getFieldByName(entity, field.getGroup()) : null;
					if (field.getRefEntity() != null) {
						// Example: a lookup "requester" inside group holder "details" at empty
						// xPath gives entityPath "details.requester"; at xPath "request" it gives
						// "request.details.requester".
						String entityPath = xPath;
						if (holder != null) {
							entityPath = "".equals(entityPath) ? holder.getName() : entityPath + "." + holder.getName();
						}
						Entity referEntity = field.getRefEntity();
						entityPath = "".equals(entityPath) ? field.getName() : entityPath + "." + field.getName();
						// A lookup to the parent entity is walked again as the parent module with
						// the extended path, so the parent's own fields are listed under that
						// prefix.
						if (parentEntity != null && referEntity.getName().equals(parentEntity.getName())) {
							handleFieldPropertiesForSDPAction(entityPath, response, parentEntity.getName(), fieldMeta);
						} else {
							// Other lookups are listed as one property, and only when they have a
							// display value.
							if (field.getDisplayValue() != null) {
								setFieldPropertyInJSON(field, holder, xPath, entity.getName(), response, fieldMeta);
							}
						}
					} else {
						setFieldPropertyInJSON(field, holder, xPath, entity.getName(), response, fieldMeta);
					}
				}
			}
		}
	}

	/**
	 * Group holders, internal and encrypted fields, and standalone-CRUD fields other than
	 * attachment references produce no property.
	 */
	public void setFieldPropertyInJSON(Field field, Field holder, String xPath, String moduleName, EntityOrRelationshipResponse response, JSONObject fieldMeta) {
		if (field.isGroupHolder() || field.isInternal() || field.isEncrypted()
				|| (field.isStandaloneCRUD() && !"attachment".equals(field.getRefEntityName()))) {
			return;
		}
		// Example: field "udf_sline_1" under UDF holder "udf_fields" with empty xPath becomes
		// "udf_fields.udf_sline_1", so the property name is "${udf_fields.udf_sline_1}".
		if ((holder != null && holder.isUDFFieldHolder()) || field.getGroup() != null) {
			xPath = "".equals(xPath) ? holder.getName() : xPath + "." + holder.getName();
		}
		xPath = "".equals(xPath) ? field.getName() : xPath + "." + field.getName();
		String displayName = field.getDisplayValue();
		JSONObject module = new JSONObject().put("name", moduleName)
				.put("display_name", Entity.getByName(moduleName).getDisplayValue());
		// A missing, empty or literal "null" display value means the field is not listed.
		if (displayName != null && !"null".equalsIgnoreCase(displayName) && !"".equals(displayName)) {
			JSONObject fieldProperty = new JSONObject();
			fieldProperty.put("name", "${" + xPath + "}");
			fieldProperty.put("display_name", displayName.trim());
			fieldProperty.put("module", module);
			fieldProperty.put("type", fieldMeta.optString("type"));
			fieldProperty.put("display_type", fieldMeta.optString("display_type"));
			if(field.getRefEntity() != null) {
				// lookup_entity is added for reference fields only; when the metainfo lacks a key,
				// optString gives "" and optBoolean gives false.
				fieldProperty.put("lookup_entity", fieldMeta.optString("lookup_entity"));
			}
			fieldProperty.put("multiple", fieldMeta.optBoolean("multiple"));
			fieldProperty.put("identifier", fieldMeta.optBoolean("identifier"));
			response.setData(fieldProperty);
		}
	}
}
