package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class WorkFlowRuleUtil {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WorkFlowRuleUtil.class.getSimpleName());
	
	protected static ServiceDeskUtil serviceDeskUtil;
	
	// checks whether user hold a role assigned to WF action
	public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest)
			throws Exception {
		boolean isAuthorized = false;
		ArrayList<String> actionConfigRoles = new ArrayList<String>();
		getUserRolesForWFActionAuthorization(actionConfigRoles);
		String[] actionConfigRoleArray = actionConfigRoles.toArray(new String[0]);
		// The roles configured for workflow action authorization are collected above and matched
		// against the requesting user.
		if (ServiceDeskUtil.getInstance().isUserContainsRole(actionConfigRoleArray, apiRequest.userId, false)) {
			ArrayList<String> allowedActions = new ArrayList<String>(
					Arrays.asList(new String[] { "sub_rules", "sdp_action", "workflow", "notification",
							"field_update", "custom_function", "timer", "webhook", "approval_action" }));
			// GET is allowed for any holder of a configured role; other operations also need the
			// action type to be in the list. Without a role, isAuthorized stays false and the SDP
			// action checks below are skipped.
			isAuthorized = apiRequest.operation == EntityOperation.GET || allowedActions.contains(actionBean.get("type"));
		}
		// if the action is of type SDP ACTION do validations based on the operation to be performed		
		if (isAuthorized && authInfo != null && !authInfo.isGetList && actionBean != null) {
			WFActionBean actBean = (WFActionBean)actionBean;
			if (WorkFlowConfig.ActionType.SDP_ACTION.getActionAPIName().equals(actBean.getActionType())) {
				JSONObject sdpaction = actBean.getSDPAction();
				String actModuleName = actBean.getModuleName();
				if(actBean.getExtendedModule() != null) {
					// The extended module name replaces the module name only when its "name"
					// resolves to a known Entity.
					actModuleName = actBean.getExtendedModule() != null && Entity.getByName(actBean.getExtendedModule().getString("name"))!=null ? actBean.getExtendedModuleName() : actModuleName;
				}
				// for unknown or retired portals, remote sdp actions are not supported 
				if(!MDHSettings.getInstance().getHelpdeskDetails().containsKey(sdpaction.getLong("applies_to_portal")) || MDHSettings.getInstance().isRetiredHelpdesk(sdpaction.getLong("applies_to_portal"))) {
					throw new SDPAPIException("sdp.action.retired.operation", 4002);
				}
				// A null operation means this operation is not supported for the module on that
				// portal.
				if (getSDPActionOperation(sdpaction.getString("operation"), actModuleName, Long.valueOf(sdpaction.getLong("applies_to_portal"))) == null) {
					throw new SDPAPIException(4002);
				}
			}
		}
		return isAuthorized;
	}
	
	public HashMap getTransientMapForTimerDuringRulesUpdate(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings) {
		return null;
	}

	//check if the current time falls under OH based on site id and group id
	public boolean checkOperationalTime(long givenTime,Long siteId, Long groupId, boolean checkForHoliday) throws Exception{
		// Asset builds always count as operational time.
		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			return OperationalHourUtil.getInstance().checkOperationalTime(System.currentTimeMillis(),siteId, groupId, checkForHoliday);
		}
		return true;
	}

	/**
	 * Shared across threads and instances, keyed by (entity, parentEntity). Only non-null results
	 * are stored, so a missing relation is looked up again on every call.
	 */
	protected static final ConcurrentHashMap<Pair<String, String>, Field> PARENT_FIELD_MAP = new ConcurrentHashMap();

	public static Field getParentField(String entity, String parentEntity) {
		Field parentField = null;
		if(PARENT_FIELD_MAP.containsKey(Pair.of(entity, parentEntity))) {
			parentField = (Field) PARENT_FIELD_MAP.get(Pair.of(entity, parentEntity));
		} else {
			// findAny takes any matching reference field, so an entity with several fields
			// referring to the same parent may cache any one of them.
			parentField = (Field) EntityFields.getRefEntityFields(Entity.getByName(entity)).stream().filter((field) -> {
				return ((Field) field).getRefEntityName().equals(parentEntity);
			}).findAny().orElse((Field) null);
			if(parentField != null) {
				PARENT_FIELD_MAP.put(Pair.of(entity, parentEntity), parentField);
			}
		}
		return parentField;
	}

	/**
	 * Walks up the configured parent chain one level per call. It returns the first parent when
	 * getImmediateParent is true, and otherwise stops at toEntity. It is empty when the chain ends
	 * before reaching toEntity.
	 */
	public static Optional<Pair<String, EntityBeanObject>> getParentEntityAndBean(String entity, EntityBeanObject bean, String toEntity, Boolean getImmediateParent) {
		Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(entity);
		if(workFlowConfig.isPresent() && ((WorkFlowConfig)workFlowConfig.get()).getParentEntity() != null) {
			String parentEntity = ((WorkFlowConfig)workFlowConfig.get()).getParentEntity();
			Field parentField = getParentField(entity, parentEntity);
			EntityBeanObject parentBean = (EntityBeanObject) bean.getEntityBeanObject(parentField.getName());
			// getImmediateParent is unboxed here, so callers must pass a non-null value.
			if(parentEntity.equals(toEntity) || getImmediateParent == true) {
				return Optional.of(Pair.of(parentEntity, parentBean));
			}
			// Deeper levels always pass false, so only the first level honours getImmediateParent.
			return getParentEntityAndBean(parentEntity, parentBean, toEntity, false);
		}
		return Optional.empty();
	}

	/**
	 * Fills the parent field's metainfo with the parent entity's fields and sub-entities. Failures
	 * are only logged, leaving metaInfo partly filled.
	 */
	public void getMetaInfoForParentEntity(APIRequest apiRequest, Entity entity, JSONObject metaInfo) {
        if (entity != null) {
            try {
                WorkFlowConfig workFlowConfig = (WorkFlowConfig) (WorkFlowConfig.getEntityDefaultConf(entity.getName())).orElse(null);
                if (workFlowConfig.getParentEntity() != null) {
                    Entity parentEntity = Entity.getByName(workFlowConfig.getParentEntity());
                    Field parentField = getParentField(entity.getName(), parentEntity.getName());
                    if(parentField != null){
						APIHandler handler = parentEntity.getHandlerInstance();
						String url = null;
						NavigationInfo navigationInfo = null;
						if(handler instanceof WorkFlowInstanceHandler)
						{
							url = ((WorkFlowInstanceHandler)handler).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.METAINFO, null, null);
							if(url != null)
							{
								URIParseResult parseResult = EntityLocator.getURIParseResult( url );
								navigationInfo = parseResult.navigationInfo;
							}
						}
						// The internal call skips authorization; the convenience operation, input
						// JSON, basic-validation flag and client flag are taken from the incoming
						// request.
						InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(parentEntity, null).setConvenienceOperation(apiRequest.convenienceOperationName).setAPIURL(url).setNavInfo(navigationInfo).setInputJSONObject(apiRequest.inputData.getInputJSON()).setSkipAuthorization(true).setSkipBasicValidation(apiRequest.requestPolicy.skipBasicValidation).setFromClient(apiRequest.requestPolicy.fromClient).buildAndInvoke();
						if (result.isAPICallSuccessfull()) {
							JSONObject parent_metaObj = result.getResultJSON().optJSONObject("metainfo");
							// This requires metaInfo to hold "fields" with an entry for the parent
							// field.
							JSONObject parent_field_metaObject = metaInfo.optJSONObject("fields").optJSONObject(parentField.getName());
							// href is dropped because the parent entity's metainfo is embedded
							// inline under this field.
							if(parent_field_metaObject.has("href")){
								parent_field_metaObject.remove("href");
							}
							parent_field_metaObject.put("parent_entity", true);
							// Recursion runs before copying, so the parent's own parent is already
							// nested into parent_metaObj when its fields are copied. Grandparents
							// thus end up nested level by level.
							getMetaInfoForParentEntity(apiRequest, parentEntity, parent_metaObj);
							parent_field_metaObject.put("fields", parent_metaObj.optJSONObject("fields"));
							parent_field_metaObject.put("sub_entities",parent_metaObj.optJSONObject("sub_entities"));
						} else {
							WF_LOGGER.logSevere("Error occurred while invoking an internal API call to get Meta Info for parent Entity.");
						}
					}
				}
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while getting metainfo for parent entity", e);
            }
        }
    }
	
	public EntityOrRelationshipResponse getRefUdfFieldsFromEntity(String module, Predicate predicate) throws Exception
	{
		return getRefUdfFieldsFromEntity(module, predicate, new StringBuilder());
	}
	
	public EntityOrRelationshipResponse getRefUdfFieldsFromEntity(String module, Predicate predicate, StringBuilder xpath)  throws Exception
	{
		WorkFlowConfig workFlowConfig = (WorkFlowConfig)WorkFlowConfig.getEntityDefaultConf(module).orElse(null);
		
		if(xpath.length() != 0) {
			xpath.append(".");
		}
		
		if(workFlowConfig != null && workFlowConfig.getParentEntity() != null)
		{
			String parentEntityName = getParentEntityFieldName(workFlowConfig, module);
			// Recursion climbs to the top-most entity that has no parent, appending each parent
			// field name to the xpath, so UDFs are always read from that top entity. For example,
			// a module whose parent field is "request", with a holder "h" and field "f", yields
			// "request.h.f".
			return getRefUdfFieldsFromEntity((workFlowConfig.getParentEntity()), predicate, xpath.append(parentEntityName));
		}
		Map<String, Field> refUdfMap = AdditionalFieldUtil.getDynamicFields(Entity.getByName(module), predicate);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("refer_udf_fields");
		List<Field> sortedFields = refUdfMap.values().stream()
		          .sorted(Comparator.comparing(field -> field.getDisplayKey())).collect(Collectors.toList());
		er.setData(new JSONObject[0]);
		for(Field field : sortedFields)
		{
			StringBuilder finalXpath = new StringBuilder();
			finalXpath.append(xpath);
			finalXpath.append(getUdfHolderName(field));
			// A separator is added whenever anything precedes the field name. A top-level field
			// without a holder yields just its name.
			if(finalXpath.length() > 0)
			{
				finalXpath.append(".");
			}
			finalXpath.append(field.getName());
			JSONObject fieldJson = new JSONObject();
			fieldJson.put("name", field.getDisplayKey());
			fieldJson.put("value", finalXpath.toString());
			// Requires every field returned by getDynamicFields to be a DynamicField.
			fieldJson.put("description",((DynamicField)field).getDescription());
			fieldJson.put("module_name",SDModuleUtil.getModuleDetails(module).getDisplayValue());
			er.setData(fieldJson);
		}
		return er;
	}
	
	/**
	 * Returns an empty string when there is no holder, so nothing is added to the path for it.
	 */
	public static String getUdfHolderName(Field field)
	{
		Field udfHolder = ((DynamicField)field).getUdfHolder();
		if(udfHolder == null)
		{
			return "";
		}
		return udfHolder.getName();
	}
	
	/**
	 * Returns the first reference field pointing to the configured parent, or an empty string when
	 * none does.
	 */
	public String getParentEntityFieldName(WorkFlowConfig workFlowConfig, String module)
	{
		String parentEntityName = "";
		List<Field> entityFields = EntityFields.getRefEntityFields(Entity.getByName(module));
		for (Field field : entityFields) {
			if (field.getRefEntityName().equals(workFlowConfig.getParentEntity())) {
				return field.getName();
			}
		}
		return parentEntityName;
	}

	/**
	 * Loads the full parent record as the system user and merges it into the partial nested bean,
	 * then repeats for each ancestor. Failures are only logged.
	 */
	public void populateParentBean(Entity entity, EntityBeanObject newBean) {
		try {
			WorkFlowConfig workFlowConfig = (WorkFlowConfig) (WorkFlowConfig.getEntityDefaultConf(entity.getName())).orElse(null);
			if (workFlowConfig.getParentEntity() != null) {
				Entity parentEntity = Entity.getByName(workFlowConfig.getParentEntity());
				Field parentField = getParentField(entity.getName(), parentEntity.getName());
				EntityBeanObject partialParentBean = (EntityBeanObject) newBean.getEntityBeanObject(parentField.getName());
				APIHandler handler = parentEntity.getHandlerInstance();
				String url = null;
				NavigationInfo navigationInfo = null;
				if (handler instanceof WorkFlowInstanceHandler) {
					url = ((WorkFlowInstanceHandler) handler).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.GET, partialParentBean, null);
					if (url != null) {
						URIParseResult parseResult = EntityLocator.getURIParseResult(url);
						navigationInfo = parseResult.navigationInfo;
					}
				}
				// The partial bean's id identifies the parent record to fetch.
				InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(parentEntity, partialParentBean.getId()).setSkipAuthorization(true).setAPIURL(url).setNavInfo(navigationInfo).setSkipBasicValidation(true).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();
				if (result.isAPICallSuccessfull()) {
					EntityBeanObject parentBean = (EntityBeanObject) result.getOutputData();
					partialParentBean.merge(parentBean);
					// The flags are cleared after the merge so the nested bean is treated as fully
					// loaded.
					partialParentBean.setNotFilled(false);
					partialParentBean.setPartialObject(false);
					// Re-reads the nested bean from newBean so the next level works on the merged
					// object.
					populateParentBean(parentEntity, (EntityBeanObject) newBean.getEntityBeanObject(parentField.getName()));
				} else {
					WF_LOGGER.logSevere("Error occurred while invoking an internal API call to populate the parent bean.");
				}
			}
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while populating parent entity bean.", e);
		}
	}

	/**
	 * Order is direct users, then placeholders, org roles and user reference UDFs, each TO before
	 * CC. The process methods catch per item, so one bad item does not stop the rest. An exception
	 * outside them skips all later steps.
	 */
	public final void getNotificationAddress(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder bindings, WorkFlowExecutionIO workFlowExecutionIO) {
		try {
			List userIds = notificationActionDetail.getToUserList();
			if (userIds != null && !userIds.isEmpty()) {
				// TO and CC users are both recorded under "notify_users".
				addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_users", userIds);
				appendUserAddress(userIds, notificationActionDetail.getNotificationMode(), notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType.TO);
			}
			userIds = notificationActionDetail.getCcUserList();
			if (userIds != null && !userIds.isEmpty()) {
				addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_users", userIds);
				appendUserAddress(userIds, notificationActionDetail.getNotificationMode(), notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType.CC);
			}
			processNotificationPlaceHolders(notificationActionDetail, bindings, notificationActionDetail.getToPlaceHolderList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.TO, workFlowExecutionIO);
			processNotificationPlaceHolders(notificationActionDetail, bindings, notificationActionDetail.getCcPlaceHolderList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.CC, workFlowExecutionIO);
			processNotificationOrgRoles(notificationActionDetail, bindings, notificationActionDetail.getToOrgRolesList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.TO, workFlowExecutionIO);
			processNotificationOrgRoles(notificationActionDetail, bindings, notificationActionDetail.getCcOrgRolesList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.CC, workFlowExecutionIO);
			processNotificationUserRefUdf(notificationActionDetail, bindings, notificationActionDetail.getToUserRefUdfList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.TO, workFlowExecutionIO);
			processNotificationUserRefUdf(notificationActionDetail, bindings, notificationActionDetail.getCcUserRefUdfList(), WorkFlowNotificationActionDispatcher.NotificationAddressType.CC, workFlowExecutionIO);
		} catch (Exception e) {
			WF_LOGGER.logSevere("Exception occurred while getting Notification Address for action dispatcher.", e);
		}
	}

	private void processNotificationPlaceHolders(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List placeHolders, WorkFlowNotificationActionDispatcher.NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) {
		List userIDs = null;
		for (Object placeHolderID : placeHolders) {
			try {
				userIDs = getPlaceHoldersAddress((Long) placeHolderID, (EntityBeanObject)entityDOHolder.getNewEntityObject(), notificationActionDetail, notifyAddressType, workFlowExecutionIO);
				if (userIDs != null && !userIDs.isEmpty()) {
					addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_placeholders", userIDs);
					appendUserAddress(userIDs, notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
				} else {
					// An empty or null resolution is recorded as unresolved under the placeholder
					// id.
					addToUnResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_placeholders", placeHolderID);
				}
			} catch (Exception exception) {
				WF_LOGGER.logSevere("Exception occurred while processing notification place holders.", exception);
			}

		}
	}

	private void processNotificationOrgRoles(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List orgRoles, WorkFlowNotificationActionDispatcher.NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) {
		List userIDs = null;
		for (Object orgRole : orgRoles) {
			try {
				userIDs = getUserIdsForOrgRole((Long) orgRole, entityDOHolder, notificationActionDetail, notifyAddressType, workFlowExecutionIO);
				if (userIDs != null && !userIDs.isEmpty()) {
					addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_org_roles", userIDs);
					appendUserAddress(userIDs, notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
				} else {
					addToUnResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_org_roles", orgRole);
				}
			} catch (Exception exception) {
				WF_LOGGER.logSevere("Exception occurred while processing notification org roles.", exception);
			}
		}
	}

	private void processNotificationUserRefUdf(WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, EntityDOHolder entityDOHolder, List xpaths, WorkFlowNotificationActionDispatcher.NotificationAddressType notifyAddressType, WorkFlowExecutionIO workFlowExecutionIO) {
		for (Object xpath : xpaths) {
			try {
				// A set drops duplicate ids coming from multi-user fields.
				HashSet<Long> userIDs = new HashSet();
				// the xpath may be given as a JSON object (or its text) holding the actual xpath under "id"
				try {
					if (!(xpath instanceof JSONObject)) {
						xpath = new JSONObject(xpath.toString());
					}
					xpath = ((JSONObject) xpath).get("id");
				} catch (Exception ex) {
				}
				BaseType fieldValue = entityDOHolder.getValue(new Variable((String) xpath));
				// A multi-valued field yields BaseType[] of user JSON objects, a single-valued one
				// a single JSON object. Each needs an "id", and a null value counts as no users.
				if (fieldValue.getValue() instanceof BaseType[]) {
					BaseType[] usersList = (BaseType[]) fieldValue.getValue();
					for (BaseType user : usersList) {
						userIDs.add(((JSONObject) user.getValue()).getLong("id"));
					}
				} else {
					if (fieldValue.getValue() != null) {
						userIDs.add(((JSONObject) fieldValue.getValue()).getLong("id"));
					}
				}
				if (!userIDs.isEmpty()) {
					addToResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_user_ref_udf", userIDs);
					appendUserAddress(new ArrayList(userIDs), notificationActionDetail.getNotificationMode(), notificationActionDetail, notifyAddressType);
				} else {
					// When parsing succeeded, the extracted id rather than the original entry is
					// recorded.
					addToUnResolvedUserList(workFlowExecutionIO, notificationActionDetail, "notify_user_ref_udf", xpath);
				}
			} catch (Exception ex) {
				WF_LOGGER.logSevere("Exception occurred while processing notification user ref UDF.", ex);
			}
		}
	}
}
