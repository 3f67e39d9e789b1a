/*
 * Validates change records and their sub-entities (such as roles and downtimes) against the
 * change's template before they are saved. validate runs the inherited checks, then, for adds and
 * non-empty updates, loads the template's properties, rejects fields the template does not allow,
 * and runs the per-stage validators named in the request's USER_GIVEN_STAGES transient value.
 * doFieldValidation runs every stage validator's field checks and turns empty udf_pick values into
 * removals or JSON nulls before the inherited validation. checkAndFillRefEntityIDs also blocks
 * adding system-managed roles to a change.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ChangeValidator extends DefaultEntityValidator{

	/**
	 * Stage name to validator map, read once per validator instance; validate uses it to pick a
	 * validator for each user-given stage.
	 */
	private final HashMap<String, CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
    private static final Logger LOGGER = Logger.getLogger(ChangeValidator.class.getName());
	
    public ChangeValidator(Entity entity) throws Exception{
		super(entity);
	}
    
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// A request policy that skips basic validation bypasses both the inherited checks and the
		// template checks.
		if (apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
    	Boolean isValidated = super.validate(diff, currentBean, apiRequest);
		if(!isValidated){
			return false;
		}
		// Template checks run only on add, or on an update that changes at least one field; an
		// update with an empty diff returns the inherited result unchanged.
		if (apiRequest.operation == EntityOperation.ADD ||
				(apiRequest.operation == EntityOperation.UPDATE && diff.size() > 0)) {
			ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
			JSONObject changeJson, template = null;
			Long templateId = null;
			HashMap templateProperties;
			String entityName = apiRequest.entity.getName();
    		// Sub-entities do not carry the template themselves, so it is read from the parent
    		// change; sub-requests return true before any template lookup.
    		if (!entityName.equals("change")) {
    			if (apiRequest.isSubRequest()) {
    				return true;
    			}
	    		changeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
	    		template = changeJson.optJSONObject("template");
				// getLong throws when the parent's template has no id, while the change branch's
				// optLong yields 0 instead.
				templateId = template.getLong("id");
    		}
    		else {
    			template = currentBean.optJSONObject("template");
    			templateId = template.optLong("id");
    		}
			templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
			validateFields(diff, currentBean, apiRequest, templateProperties);
			
			ArrayList stageList = (ArrayList) apiRequest.getTransientValue("USER_GIVEN_STAGES");
			if(stageList != null) {
				CMBaseValidator stageInstance;
				for(Iterator stageListItr = stageList.iterator();stageListItr.hasNext();){
					String stageName = (String) stageListItr.next();
					// Stages without a dedicated validator fall back to the common validator; the
					// loop stops at the first failing stage and that false is returned.
					stageInstance = stageValidatorMap.getOrDefault(stageName, CMCommonValidator.getInstance());
					isValidated = stageInstance.validateUserGivenData(diff, currentBean, apiRequest);
					if(!isValidated) {
						break;
					}
				}
			}
		}
		return isValidated;
	}
	
	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// Reads the stage validator map again rather than using the instance field; every
		// registered stage's field checks run, not only the user-given ones.
		HashMap<String, CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
		String stageName;
		CMBaseValidator validatorInstance;
		Iterator validatorItr;
		Set diffSet = null;
		if (diff != null) {
			for (validatorItr = stageValidatorMap.keySet().iterator(); validatorItr.hasNext();) {
				stageName = (String) validatorItr.next();
				validatorInstance = stageValidatorMap.get(stageName);
				validatorInstance.doFieldsValidation(diff, apiRequest, currentBean);
			}

			// Collected into a separate set so the helper can remove entries from diff without
			// disturbing this iteration.
			diffSet = diff.keySet().stream().filter(s -> s.startsWith("udf_pick")).collect(Collectors.toSet());
			if(!diffSet.isEmpty())
				validateAndRemoveUDfPickFromDiff(diff,diffSet);
		}
		JSONObject udfFieldsObj = null;
		if(currentBean!=null && !currentBean.isNull("udf_fields")) {
			udfFieldsObj = currentBean.getJSONObject("udf_fields");
		}
		if(udfFieldsObj!=null) {
			// Here the udf_fields object of the current bean is cleaned, not the diff, so an empty
			// pick value is stored as JSON null.
			diffSet = udfFieldsObj.keySet().stream().filter(s -> s.startsWith("udf_pick")).collect(Collectors.toSet());
			if (!diffSet.isEmpty())
				modifyUDfPickFromCurrentBean(udfFieldsObj,diffSet);
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
	
	@Override
	public void fillUdfDefaultValues(EntityBeanObject bean) { }
	
	/**
	 * Despite its parameter name, receives the bean's udf_fields object; each listed key is
	 * present, since the set was built from its keys.
	 */
	private void modifyUDfPickFromCurrentBean(JSONObject diff,Set diffSet) throws Exception{
		for(Object field:diffSet){
			String pickField = (String) field;
			if(diff.get(pickField).equals("")){
				diff.put(pickField,JSONObject.NULL);
			}
		}
	}
	/**
	 * Drops a udf_pick entry from the diff when its new value is the empty string, so it is
	 * neither validated nor applied as a change.
	 */
	private void validateAndRemoveUDfPickFromDiff(Map<String, FieldDiff> diff,Set diffSet) throws Exception{
		for(Object field:diffSet){
			if(diff.get(field).getNewValue().equals("")){
				diff.remove(field);
			}
		}
	}
	private void validateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
		Set fieldsList = (Set) templateProperties.get("FIELDS");
		Set rolesList = (Set) templateProperties.get("ROLES");
		
		String entityName = apiRequest.entity.getName();
		Iterator remanin;
		// Collects the fields the caller supplied: the diff keys on update, every bean key on add,
		// or a fixed name for role and downtime sub-entities.
		Set userFields = new HashSet();
		if (entityName.equals("change")) {
			if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
				userFields.addAll(diff.keySet());
			} else {
				userFields.addAll(currentBean.keySet());
			}
			userFields.remove("images");
		} else if (entityName.equals("change_to_change_role")) {
			userFields.add("roles");
		} else if (entityName.equals("downtime")) {
			userFields.add("downtimes");
		} 
		
		// udf_fields is replaced by its individual UDF keys, so each custom field is checked
		// against the template on its own.
		if (userFields.contains("udf_fields")) {
			JSONObject udfValue = currentBean.optJSONObject("udf_fields");
			userFields.remove("udf_fields");
			userFields.addAll(udfValue.keySet());
		}

		// Only on add with workflow-driven stages: supplying any field of a stage that is not
		// participating fails with 4002, naming the first such field in that stage's field order.
		if (entityName.equals("change") && apiRequest.operation.equals(EntityOperation.ADD) && !userFields.isEmpty() && ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(currentBean)) {
				HashMap stageMap = (HashMap) templateProperties.get("STAGE_DEFINITION");
				HashMap stageWiseList = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
				ArrayList stageFields;
				for (Object key : stageMap.keySet()) {
					String stageName = (String) key;
					if (!stageName.equals("common")) {
						ArrayList stageF = (ArrayList) stageWiseList.get(stageName);
						// Copied so removing the Release scheduling fields does not alter the list
						// held in the template properties.
						stageFields = new ArrayList(stageF);
						if (stageName.equals("Release")) {
							stageFields.removeAll(Arrays.asList("release_scheduled_start","release_scheduled_end"));
						}
						if (!Collections.disjoint(stageFields, userFields)) {
							if (!ChangeWorkflowUtil.getInstance().isStageParticipating(null, stageName, currentBean)) {
								String errorField = null;
								for(Object element: stageFields){
									if(userFields.contains(element)){
										errorField = (String) element;
										break;
									}
								}
								throw new SDPAPIException(SDPAPIUtil.getI18NString("change.invalid.field.msg"), 4002, errorField);
							}
						}
					}

				}
		}
		
		// Fields outside the template's FIELDS are then allowed if their change-entity field group
		// is itself listed. Example: userFields {subject, impact}, FIELDS {subject, G} with impact
		// in group G leaves nothing, so no error.
		if (!	fieldsList.containsAll(userFields)) {
			userFields.removeAll(fieldsList);

				Entity parentEntity = Entity.getByName("change");
				remanin = userFields.iterator();
				Map<String, ArrayList<Field>> groupFields = EntityFields.getGroupFieldsWithGroupName(parentEntity);
				while (remanin.hasNext()) {
					String s = (String) remanin.next();
					Field ss_ = EntityFields.getFieldByName(parentEntity, s);
					String groupName = null;
					if (ss_ != null) {
						groupName = ss_.getGroup();
						ArrayList grList = groupFields.get(groupName);
						if (grList != null && grList.contains(ss_)) {

								if (fieldsList.contains(groupName)) {
									userFields.remove(s);
								}

						}

					}

				}

			// Under an MSP license the account field is always permitted.
			if (ServiceDeskUtil.isMSPLicense()) {
				userFields.remove("account");
			}
			if (userFields.size() > 0) {
				throw new SDPAPIException(4011, "Fields not in template" + userFields);
			}
		}
	}


	/**
	 * Requires a role with an id, otherwise 4012. The role's internal name is looked up; an empty
	 * or missing one fails with 4001, and a case-insensitive match against the four system-managed
	 * names fails with a message using the role's display name, or its internal name when no name
	 * is set.
	 */
	private void validateRoleIsNotCritical(EntityBeanObject currentBean) throws Exception{
		if(currentBean != null && !currentBean.isNull("role") && currentBean.getEntityBeanObject("role").getId() != null) {
			Long roleID = currentBean.getEntityBeanObject("role").getId();
			JSONObject roleJSON = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("change_role"), roleID);
			String internalName = (roleJSON==null)?"":roleJSON.optString("internal_name");
			if (internalName.isEmpty()) {
				throw new SDPAPIException(4001, "role");
			}
			String[] criticalRoleInternalNames = {"ChangeManager", "ChangeOwner", "ChangeRequester", "CAB"};
			for(String criticalRoleInternalName : criticalRoleInternalNames) {
				if(criticalRoleInternalName.equalsIgnoreCase(internalName)) {
					String roleName = roleJSON.optString("name", internalName);
					throw new SDPAPIException(roleName + " is a system-managed role and cannot be assigned through this operation.", 4001, "role", true);
				}
			}
		}
		else{
			throw new SDPAPIException(4012, "role");
		}
	}

	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		CMCommonValidator.getInstance().preProcessBeanForRefEntityID(oldBean, newBean, apiRequest);
		//When copying a change, assets are kept out of the reference ID checks and restored afterwards
		Object assets = (apiRequest.getTransientValue("COPY_CHANGE") != null) ? newBean.remove("assets") : null;
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		if (assets != null) {
			newBean.put("assets", assets);
		}
		// Runs only when a role is added to a change, and after the inherited reference-ID step.
		if ("change_to_change_role".equals(apiRequest.entity.getName()) && EntityOperation.ADD.equals(apiRequest.operation)){
			validateRoleIsNotCritical(newBean);
		}
	}
	

}
