/*
 * Adapts the generic field-update workflow action to requests (work orders) by overriding the
 * hooks that build, validate and apply the update. Several hooks share the
 * WorkOrderTransientObject of the current APIRequest. They set its skip-template-mandatory-fields
 * flag around validation and restore it afterwards. They also record whether template task and
 * checklist lists were supplied. modifyFinalJSON stores a catalog/non-catalog template switch in
 * an instance field, and fireAction reads that field after the parent's fireAction returns, so the
 * check has effect only if modifyFinalJSON ran earlier on the same instance. The group and
 * technician pair is reconciled in one place so that both reach the parent's validation together.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestFieldUpdateActionDispatcher extends FieldUpdateActionDispatcher {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestFieldUpdateActionDispatcher.class.getSimpleName());

    /**
     * Only modifyFinalJSON assigns this, and only for business rules that change the template:
     * true when exactly one of the old and new templates is a catalog template. fireAction reads
     * it.
     */
    private boolean isTemplateTypeChangedInBR = false;

    public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    /**
     * Builds the dispatcher from a module name and script-supplied JSON; the parent constructor
     * may throw JSONException while reading that JSON.
     */
    public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
        super(workFlowExecutionIO, module, inputJSONFromScript);
    }

    /**
     * Runs the parent's adjustments first, then applies request rules to the final update bean:
     * pre-DB bookkeeping and business-rule fixes for status comments and template changes. For
     * flow builder it also untracks approval_status.
     */
    @Override
    protected void modifyFinalJSON(Entity entity, EntityBeanObject currentEntityBean, EntityBeanObject entityJSONToUpdate) throws Exception {
        super.modifyFinalJSON(entity, currentEntityBean, entityJSONToUpdate);

        boolean isPostDBAction = true; //considering default as POST_DB when no execution IO is present
        if(this.workFlowExecutionIO.isPresent()) {
             isPostDBAction = this.workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB;
        }
        // Because of the POST_DB default, a dispatcher with no execution IO skips this whole
        // block.
        if(!isPostDBAction) {
            // The task and checklist flags go on the transient object of the APIRequest held by
            // APIContext, so a request must be bound there when this runs.
            if (entityJSONToUpdate.has("request_template_task_ids")) {
                WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setIsTemplateTaskListModified(true);
            }
            if (entityJSONToUpdate.has("request_template_checklist_ids")) {
                WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setIsTemplateChecklistListModified(true);
            }

            if (this.workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
                // A status change comment is reverted to the existing one when the status itself
                // is unchanged. String.valueOf turns null into "null", so two nulls count as
                // equal. Example: status 2 to 2, old comment null, new "Done": "null" differs from
                // "Done", so the comment is set back to null.
                if (entityJSONToUpdate.has("status_change_comments")) {
                    WorkOrder currentBean = (WorkOrder) currentEntityBean;
                    WorkOrder updateBean = (WorkOrder) entityJSONToUpdate;
                    Long currentStatusID = currentBean.getStatusID();
                    Long newStatusID = updateBean.getStatusID();
                    if (currentStatusID.equals(newStatusID)) {
                        String oldStatusComments = currentBean.getStatusChangeComments();
                        String newStatusComments = updateBean.getStatusChangeComments();
                        if (!String.valueOf(oldStatusComments).equals(String.valueOf(newStatusComments))) {
                            updateBean.setStatusChangeComments(oldStatusComments);
                        }
                    }
                }
                // Any template change removes resources from the current bean. The catalog flag is
                // set only when the catalog-ness differs: old catalog and new non-catalog gives
                // true, while two catalog templates give false.
                if (entityJSONToUpdate.has("template")) {
                    Long oldTemplateId = ((WorkOrder) currentEntityBean).getTemplateID();
                    Long newTemplateId = ((WorkOrder) entityJSONToUpdate).getTemplateID();
                    if (!oldTemplateId.equals(newTemplateId)) {
                        this.isTemplateTypeChangedInBR = (ServiceTemplateUtil.getInstance().isCatalogTemplate(oldTemplateId) != ServiceTemplateUtil.getInstance().isCatalogTemplate(newTemplateId));
                        if (currentEntityBean.has("resources")) {
                            currentEntityBean.remove("resources");
                        }
                    }
                }
            }
        }
        // For flow builder, approval_status stays in the JSON but is removed from the tracked
        // keys.
        if(this.workFlowType==WorkFlowConfig.WorkFlowType.FLOW_BUILDER) {
            if(entityJSONToUpdate.has("approval_status")) {
                entityJSONToUpdate.getTrackedJSONKeys().remove("approval_status");
            }
        }
        WF_LOGGER.logFine("updated final json - {0}", entityJSONToUpdate);
    }

    /**
     * The parent fires the update first, and only then is the flag checked. A business-rule
     * template type switch therefore surfaces as a WorkFlowException with the code
     * "template_changed_in_br" after the parent's work has run.
     */
    protected void fireAction(EntityDOHolder bindings) throws Exception{
        super.fireAction(bindings);
        if(this.workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES && this.isTemplateTypeChangedInBR) {
            WF_LOGGER.log("Template changed in Business rule");
            throw new WorkFlowException(new WorkFlowException("template_changed_in_br"), true, "template_changed_in_br");
        }
    }

    /**
     * Both the plain names and their ".id" paths are matched. A path such as "template.name" or
     * "status.name" still goes to the parent's override decision.
     */
    @Override
    protected boolean considerOverrideForField(Entity entity, String fieldName, JSONObject updateConfig) throws Exception {
        // ignoring override for template and status field
        if(fieldName.equals("template") || fieldName.equals("status") || fieldName.equals("template.id") || fieldName.equals("status.id")) {
            return false;
        }
        return super.considerOverrideForField(entity, fieldName, updateConfig);
    }

    /**
     * Prepares one field's update before the parent validates it. For template, it strips the old
     * template's fields from the existing-bean clone. For group or technician, it decides which
     * new and which kept values are written. The skip flag holds only for this call.
     */
    @Override
    protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder,
                                                                 Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        // The earlier flag value is captured so the finally block can put it back, even when the
        // parent throws.
        Boolean skipTemplateFieldsCheck = woTransObj.getSkipTemplateMandatoryFieldsCheck();
        try {
            woTransObj.setSkipTemplateMandatoryFieldsCheck(true);// Need to skip the TemplateMandatoryFieldsCheck here (Only skip. DO NOT VALIDATE FIELDS PRESENT IN TEMPLATE)
            if(field!= null && "template".equals(field.getName())) {
                if(woTransObj == null) {
                    woTransObj = new WorkOrderTransientObject();
                }
                woTransObj.setSkipTemplateMandatoryFieldsCheck(true);
                // The old template comes from the update bean built so far when it has any key,
                // else from the holder's new entity object. A non-empty bean that holds no
                // template yields null, and the removal below is skipped.
                EntityBeanObject oldBean = finalEntityJSONToUpdate.length()>0? finalEntityJSONToUpdate : (EntityBeanObject) entityDOHolder.getNewEntityObject();
                Long oldTemplateId = ((WorkOrder) oldBean).getTemplateID();
                // The new template id is read as a string and parsed with Long.valueOf. Example:
                // old 5 and new "7" calls removeOldTemplateFields(5, 7, clone, "add", true). New
                // "5" or "" does nothing.
                if (oldTemplateId != null && updateJSONForField.has(field) && !JSONObject.NULL.equals(updateJSONForField.getEntityBeanObject(field)) && updateJSONForField.getEntityBeanObject(field).has("id")) {
                    String newTemplateId = updateJSONForField.getEntityBeanObject(field).optString("id");
                    if(newTemplateId != null && !newTemplateId.equals("") && !oldTemplateId.equals(Long.valueOf(newTemplateId))) {
                        WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(oldTemplateId, Long.valueOf(newTemplateId), (WorkOrder) existingEntityBeanObjectClone, "add", true);
                    }
                }
                ((JSONObject)(updateJSONForField.getJSONObject(field))).remove("is_service_template");
            }
            else if (field !=null && ("group".equals(field.getName()) || "technician".equals(field.getName()))) {
                // Group and technician are settled together. setQueue and setTech choose between
                // the new value and the existing one. setEmptyQueue and setEmptyTech mark an
                // explicit clearing to null.
                Long siteID = ((WorkOrder) existingEntityBeanObjectClone).getSiteID();
                boolean setQueue = false;
                boolean setTech = false;
                boolean setEmptyQueue = false;
                boolean setEmptyTech = false;
                Long oldTechId = ((WorkOrder) existingEntityBeanObjectClone).getTechnicianID();
                Long oldQueueId = ((WorkOrder) existingEntityBeanObjectClone).getGroupID();
                Long techID = null;
                Long queueID = null;
                String alias_entity = null;
                boolean groupFieldPresent = false;
                WF_LOGGER.logFine("Old Tech id - {0}, Old queue Id - {1}", oldTechId, oldQueueId);
                // When the technician is updated, the group comes from another entry of this
                // action's field list whose key starts with "group". That covers "group",
                // "group.id" and "group.name", and findAny may return any of several matches.
                if ("technician".equals(field.getName())) {
                    techID = ((WorkOrder) updateJSONForField).getTechnicianID();
                    try {
                        // Any failure here, such as a missing technician object, leaves
                        // alias_entity null.
                        alias_entity = updateJSONForField.optJSONObject("technician").optString("alias_entity");
                    } catch (Exception exp) {
                        //Nothing todo
                    }
                    if (techID == null) {
                        setEmptyTech = true;
                    }
                    Optional<Triple<String, Object, Object>> groupOpt = fieldUpdateActionDetail.getFieldValueList().stream().filter(pair -> pair.getLeft().startsWith("group")).findAny();
                    if (groupOpt.isPresent()) {
                        groupFieldPresent = true;
                        Object queue = groupOpt.get().getRight();
                        try {
                            if (queue != null && !JSONObject.NULL.equals(queue)) {
                                queueID = new Long(queue.toString());
                            } else {
                                setEmptyQueue = true;
                            }
                        } catch (NumberFormatException n) {
                            // This branch is reached only for a non-null, non-numeric value, which
                            // is treated as a queue name and resolved within the request's site.
                            // Example: "Network" is looked up by name. A null, "null" or "-1"
                            // result leaves queueID null without marking the queue as cleared.
                            String queueStr = QueueUtil.getInstance().getQueueID(queue.toString(), siteID);
                            if (queueStr != null && !queueStr.equals("null") && !queueStr.equals("-1")) {
                                queueID = new Long(queueStr);
                            } else {
                                queueID = null;
                            }
                        }
                    }
                }
                // When the group is updated, its id is taken from the bean, or else resolved from
                // group.name within the site. Once a name is present, setEmptyQueue is reset to
                // false even if the lookup finds nothing, so an unknown name is not treated as
                // clearing the group.
                if ("group".equals(field.getName())) {
                    groupFieldPresent = true;
                    queueID = ((WorkOrder) updateJSONForField).getGroupID();

                    if (queueID == null) {
                        setEmptyQueue = true;
                    }

                    if (queueID == null && !updateJSONForField.isNull("group")) {
                        JSONObject groupJSON = updateJSONForField.getJSONObject("group");
                        if (!groupJSON.isNull("name")) {
                            String queueStr = QueueUtil.getInstance().getQueueID(groupJSON.getString("name"), siteID);
                            if (queueStr != null && !queueStr.equals("null") && !queueStr.equals("-1")) {
                                queueID = new Long(queueStr);
                            } else {
                                queueID = null;
                            }
                            setEmptyQueue = false;
                        }
                    }

                    // The technician entry must have the exact key "technician". Its value may be
                    // JSON text with id and alias_entity. Text that does not parse as JSON is used
                    // directly as the id. A non-numeric id leaves techID null without marking the
                    // technician as cleared.
                    Optional<Triple<String, Object, Object>> techOpt = fieldUpdateActionDetail.getFieldValueList().stream().filter(pair -> "technician".equals(pair.getLeft())).findAny();
                    if (techOpt.isPresent()) {
                        Object tech = techOpt.get().getRight();
                        try {
                            tech = new JSONObject(tech.toString());
                            alias_entity = ((JSONObject) tech).optString("alias_entity");
                            tech = ((JSONObject) tech).opt("id");
                        } catch (Exception ex) {
                        }
                        try {
                            if (tech != null && !JSONObject.NULL.equals(tech)) {
                                techID = new Long(tech.toString());
                            } else {
                                setEmptyTech = true;
                            }
                        } catch (NumberFormatException n) {

                        }
                    }
                }
                // A "group_role" alias with a registered entity of that name resolves the
                // technician through RoleUtils. The role is looked up in the new group when the
                // action sets one and either the request has no group or override is on. Otherwise
                // the existing group is used when the action sets no group or the request has no
                // technician; in any other case the group is null. Any other non-empty alias keeps
                // the existing technician.
                if (alias_entity != null && !"".equals(alias_entity)) {
                    if ("group_role".equals(alias_entity) && Entity.getByName(alias_entity) != null) {
                        Long queueIDForAliasEntity = null;
                        if (groupFieldPresent && (oldQueueId == null || fieldUpdateActionDetail.isOverride)) {
                            queueIDForAliasEntity = queueID;
                        } else if (oldQueueId != null && (!groupFieldPresent || oldTechId == null)) {
                            queueIDForAliasEntity = oldQueueId;
                        }
                        techID = RoleUtils.getInstance().getAssignedUserForRole(queueIDForAliasEntity, techID);
                        setEmptyTech = false;
                    } else {
                        techID = oldTechId;
                    }
                }
                // With override, new values replace existing ones. When both a new group and a new
                // technician are given, the technician is always set, but the group is set only if
                // WorkOrderUtil.checkQueueTech accepts the pair. A new group alone is kept only if
                // it accepts the existing technician. Explicit clearings are always applied.
                if (fieldUpdateActionDetail.isOverride) {
                    if (oldTechId != null && !setEmptyTech) {
                        if (queueID != null && techID != null) {
                            setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, techID);
                            setTech = true;
                        } else if (queueID != null && techID == null) {
                            setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, oldTechId);
                        } else if (queueID == null && techID != null) {
                            setTech = true;
                        }
                    } else {
                        if (queueID != null && techID == null) {
                            setQueue = true;
                        } else if (queueID == null && techID != null) {
                            setTech = true;
                        } else if (queueID != null && techID != null) {
                            setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, techID);
                            setTech = true;
                        }
                    }
                    if (setEmptyQueue) {
                        setQueue = true;
                    }
                    if (setEmptyTech) {
                        setTech = true;
                    }
                } else {
                    if (oldQueueId != null && oldTechId != null) {
                        setTech = false;
                        setQueue = false;
                    } else if (oldQueueId != null && oldTechId == null && !setEmptyTech) {
                        // The request has a group but no technician: the new technician is used
                        // only if checkQueueTech accepts it for the existing group. Example: group
                        // 10 with new technician 42 sets technician 42 when checkQueueTech(10, 42)
                        // is true, and otherwise the exception follows.
                        setTech = WorkOrderUtil.getInstance().checkQueueTech(oldQueueId, techID);
                    } else if (oldQueueId == null && oldTechId != null && !setEmptyQueue) {
                        // The request has a technician but no group: the new group is used only if
                        // checkQueueTech accepts the existing technician for it.
                        setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, oldTechId);
                    } else {
                        if (queueID != null && techID == null) {
                            setQueue = true;
                        } else if (queueID == null && techID != null) {
                            setTech = true;
                        } else if (queueID != null && techID != null) {
                            setQueue = WorkOrderUtil.getInstance().checkQueueTech(queueID, techID);
                            setTech = true;
                        }
                    }
                    // Without override, a clearing never wipes an existing group or technician.
                    if (oldQueueId != null && setEmptyQueue) {
                        setQueue = false;
                    }
                    if (oldTechId != null && setEmptyTech) {
                        setTech = false;
                    }

                }
                WF_LOGGER.logFine("Set queue - {0}, set tech - {1}, queue id - {2}, tech id - {3}", setQueue, setTech, queueID, techID);

                // The bean always receives both ids, new where chosen and existing otherwise, so
                // the parent validates a complete pair.
                if (setQueue) {
                    ((WorkOrder) updateJSONForField).setGroupID(queueID);
                } else {
                    ((WorkOrder) updateJSONForField).setGroupID(oldQueueId);
                }
                if (setTech) {
                    ((WorkOrder) updateJSONForField).setTechnicianID(techID);
                } else {
                    ((WorkOrder) updateJSONForField).setTechnicianID(oldTechId);
                }
                // If neither value may change, the update is rejected with the
                // SGT_VALIDATION_FAILED code instead of passing through unchanged.
                if (!setQueue && !setTech) {
                    WF_LOGGER.logSevere("SGT validation failed");
                    throw new SDPAPIException(APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode());
                }
            }
            // A "resources" update that arrives without a Field is bound to the entity's resources
            // field, so the parent validates it as that field.
            if (updateJSONForField.has("resources") && field == null) {
                field = EntityFields.getFieldByName(entityOfUpdateField, "resources");
            }
            return super.validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, field, updateJSONForField, finalEntityJSONToUpdate, existingEntityBeanObjectClone);
        }
        finally {
            // Restores the flag captured before the try, which limits the forced skip to this one
            // field's validation.
            woTransObj.setSkipTemplateMandatoryFieldsCheck(skipTemplateFieldsCheck);
        }
    }

    /**
     * Handles two request cases before the parent builds the field JSON. A move to Cancelled may
     * be dropped. In business-rule and timer-stage post rules, a numeric group id is rewritten as
     * a group name.
     */
    @Override
    protected void constructAndUpdateJSONForField(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail,
                                                 Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate, String fieldName, Object valueToUpdate, JSONObject updateConfig) throws Exception  {
        if("status".equals(fieldName))  {
            // The status value is expected as a numeric String; any other type fails the cast or
            // the parse.
            Long statusId = Long.parseLong((String)valueToUpdate);
            if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))){
                Object currentValue = entityDOHolder.getValue(new Variable(fieldName));
                currentValue = ((BaseType)currentValue).getValue();
                Long id = ((JSONObject)currentValue).getLong("id");
                // The Cancelled target is skipped when the current status is not pending and
                // differs from it. Example: a non-pending current status returns early, while a
                // request already in Cancelled proceeds.
                if(!HdServiceDeskUtil.getInstance().getIsPending(id) && !statusId.equals(id)){
                    WF_LOGGER.logFine("Skipping status field update as request cannot be moved to cancelled status once it is completed");
                    return;
                }
            }
        } else if ((this.workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES || this.workFlowType == WorkFlowConfig.WorkFlowType.TIMER_STAGE_POST_RULES) && "group".equals(fieldName)) {
            if (valueToUpdate != null) {
                try {
                    Long groupID = Long.parseLong(valueToUpdate.toString());
                    String groupName = QueueUtil.getInstance().getQueueName(groupID);
                    if (groupName != null && groupName.length() > 0) {
                        valueToUpdate = groupName;
                        fieldName = "group.name";
                    }
                } catch (NumberFormatException e) {
                    // Nothing to do. Lets go with name
                }
            }
        }
        super.constructAndUpdateJSONForField(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate, fieldName, valueToUpdate, updateConfig);
    }

    /**
     * Works on the action's complete JSON object in place. It cleans the HTML of description and
     * resolution content, records in pre-DB runs whether task and checklist id lists were
     * supplied, then hands over to the parent.
     */
    protected boolean processCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail, Entity entityOfUpdateField, EntityBeanObject finalEntityJSONToUpdate) throws Exception {
        JSONObject entityJSONToUpdate = (JSONObject) fieldUpdateActionDetail.completeJSONToUpdate.get();
        if(!entityJSONToUpdate.isNull("description")){
            entityJSONToUpdate.put("description", StringUtil.getInstance().getCleanHTML(entityJSONToUpdate.getString("description")));
        }
        // Here resolution must be a JSON object; getJSONObject throws for any other non-null
        // value.
        if(!entityJSONToUpdate.isNull("resolution") && !entityJSONToUpdate.getJSONObject("resolution").isNull("content")){
            JSONObject resolution = entityJSONToUpdate.getJSONObject("resolution");
            resolution.put("content", StringUtil.getInstance().getCleanHTML(resolution.getString("content")));
        }
        // The flags are set from presence alone, so a missing list writes false over any earlier
        // true.
        if(fieldUpdateActionDetail.isPreDBAction()){
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setRequestTemplateTaskListPresent(((JSONObject) fieldUpdateActionDetail.completeJSONToUpdate.get()).has("request_template_task_ids"));
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).setRequestTemplateChecklistListPresent(((JSONObject) fieldUpdateActionDetail.completeJSONToUpdate.get()).has("request_template_checklist_ids"));
        }
        return super.processCompleteJSONToUpdate(entityDOHolder, fieldUpdateActionDetail, entityOfUpdateField, finalEntityJSONToUpdate);
    }

    /**
     * Prunes the update bean down to the fields of the effective template, read in "view" mode
     * with "Technician", plus the non-template fields. The template comes from the update bean,
     * else from the current one. Any exception is logged and swallowed, which can leave the bean
     * partly pruned.
     */
    protected void removeInvalidFields(EntityBeanObject entityBeanToUpdate, EntityBeanObject currentEntityBean) {
        try {
            WorkOrder woBean = (WorkOrder) currentEntityBean;
            WorkOrder woBeanToUpdate = (WorkOrder) entityBeanToUpdate;
            JSONObject udfFieldToUpdate = woBeanToUpdate.getUDFFieldSection();
            List<String> otherAllowedFields = WorkOrderAPIUtil.getNonTemplateFields();
            Long templateId = woBeanToUpdate.getTemplateID() != null ? woBeanToUpdate.getTemplateID() : woBean.getTemplateID();
            Set<String> templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician").keySet();
            // Keys are copied into a new list, so removals below do not change the collection
            // being iterated. The udf_fields container is exempt from the check; its inner keys
            // are checked instead.
            ArrayList<String> fieldsToBeUpdated = new ArrayList<String>(woBeanToUpdate.keySet());
            ArrayList<String> udfFields = new ArrayList<String>();
            fieldsToBeUpdated.remove("udf_fields");
            if (udfFieldToUpdate != null) {
                udfFields.addAll(woBeanToUpdate.getUDFFieldSection().keySet());
                fieldsToBeUpdated.addAll(udfFields);
            }
            for (String field : fieldsToBeUpdated) {
                if (!templateFields.contains(field) && !otherAllowedFields.contains(field)) {
                    // A key that came from the UDF section is removed there, and any other key is
                    // removed from the top level of the bean.
                    if (udfFields.contains(field)) {
                        udfFieldToUpdate.remove(field);
                    } else {
                        woBeanToUpdate.remove(field);
                    }
                }
            }
            // A catalog template drops a non-null service_category from the update.
            if (WOTemplateUtil.getInstance().isCatalogTemplate(templateId) && !woBeanToUpdate.isNull("service_category")) {
                woBeanToUpdate.remove("service_category");
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while removing invalid fields from bean \n",e);
        }
    }

    /**
     * Runs only when execution IO exists, the workflow is not flow builder, the run is pre-DB and
     * the new bean has a template. If that template differs from the current one, the request is
     * revalidated against the new template before the parent's validation.
     */
    @Override
    protected EntityBeanObject validateAndPreProcessCompleteJSONToUpdate(EntityDOHolder entityDOHolder, FieldUpdateDetail fieldUpdateActionDetail,
                                                                         Entity entityOfUpdateField, EntityBeanObject currentEntityBean, EntityBeanObject newBeanForValidation) throws Exception {

        if(this.workFlowExecutionIO.isPresent() && this.workFlowExecutionIO.get().workFlowType!=WorkFlowConfig.WorkFlowType.FLOW_BUILDER) {
            if(this.workFlowExecutionIO.get().invocationType==WorkFlowConfig.WorkFlowInvocationType.PRE_DB && !newBeanForValidation.isNull("template")) {
                JSONObject newBeanTemplateJSON = newBeanForValidation.getJSONObject("template");
                JSONObject currentBeanTemplateJSON = currentEntityBean.getJSONObject("template");
                // Ids are compared as strings, so 5 and "5" count as equal. Names are compared
                // only when the new template has one.
                if((!newBeanTemplateJSON.isNull("id") && !currentBeanTemplateJSON.get("id").toString().equals(newBeanTemplateJSON.get("id").toString())) || (!newBeanTemplateJSON.isNull("name") && !currentBeanTemplateJSON.get("name").equals(newBeanTemplateJSON.get("name")))) {
                    //Template was changed, so the bean needs to be validated with new template
                    EntityBeanObject tempBeanWithTemplate = (EntityBeanObject) currentEntityBean.clone();
                    tempBeanWithTemplate.put("template", newBeanTemplateJSON);
                    APIRequest apiRequest = APIContext.getAPIRequest();
                    WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                    boolean skipTemplateMandPrevVal = woTransObj.getSkipTemplateMandatoryFieldsCheck();
                    woTransObj.setSkipTemplateMandatoryFieldsCheck(true);// Need to skip the TemplateMandatoryFieldsCheck here (Only skip. DO NOT VALIDATE FIELDS PRESENT IN TEMPLATE)
                    // The clone becomes the request's input data for the validator below, and this
                    // assignment is not undone in this method.
                    apiRequest.inputData = new InputData(tempBeanWithTemplate, entityDOHolder.getEntity(), entityID, false);
                    try {
                        // Each template id is taken directly when present, or otherwise looked up
                        // from the template name.
                        Long currentTemplateId = !currentBeanTemplateJSON.isNull("id") ? currentBeanTemplateJSON.getLong("id") : WOTemplateUtil.getInstance().getTemplateId(currentBeanTemplateJSON.getString("name"));
                        Long newTemplateId = !newBeanTemplateJSON.isNull("id") ? newBeanTemplateJSON.getLong("id") : WOTemplateUtil.getInstance().getTemplateId(newBeanTemplateJSON.getString("name"));
                        if (!currentTemplateId.equals(newTemplateId)) {
                            WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(currentTemplateId, newTemplateId, (WorkOrder) tempBeanWithTemplate, "add", true);
                        }
                        EntityValidatorUtil.getEntityValidatorInstance(entityOfUpdateField).validateAndPreProcess(currentEntityBean,tempBeanWithTemplate);
                    } finally {
                        woTransObj.setSkipTemplateMandatoryFieldsCheck(skipTemplateMandPrevVal);
                    }
                    // The merge is done into a clone, so the caller's current bean is left
                    // unchanged.
                    currentEntityBean = (EntityBeanObject) currentEntityBean.clone();
                    currentEntityBean.merge(tempBeanWithTemplate);
                    // Key tracking is on only while the action's complete JSON is merged, so those
                    // keys are the ones marked as user-given on the bean passed to the parent.
                    tempBeanWithTemplate.trackUserGivenJSONKeys(true);
                    tempBeanWithTemplate.merge((JSONObject)fieldUpdateActionDetail.completeJSONToUpdate.get());
                    tempBeanWithTemplate.trackUserGivenJSONKeys(false);

                    newBeanForValidation = tempBeanWithTemplate;
                }
            }
        }
        return super.validateAndPreProcessCompleteJSONToUpdate(entityDOHolder,fieldUpdateActionDetail, entityOfUpdateField, currentEntityBean, newBeanForValidation);
    }

    /**
     * Stack.get(0) is the oldest entry, so the check concerns the operation that started the
     * chain. When that operation is a custom trigger, the internal update is reported as an
     * external action. The stack must not be empty here.
     */
    @Override
    protected EntityInternalEvent getEntityInternalEventForInternalUpdate() {
        if(this.workFlowOperationInfo.isPresent()) {
            Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = this.workFlowOperationInfo.get().getOnGoingWorkFlowOperationStack();
            if (onGoingStack.get(0).getWorkFlowType() == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER) {
                return WorkOrderAPIUtil.INTERNAL_OPERATIONS.EXTERNAL_ACTION;
            }
        }
        return super.getEntityInternalEventForInternalUpdate();
    }

    /**
     * A technician value that parses as JSON becomes a technician bean and is returned without
     * calling the parent. If parsing fails, the value falls through to the parent.
     */
    @Override
    protected Object updateFieldValue(Field field, Object currentValue, Object valueToUpdate, EntityDOHolder currentDOHolder, EntityBeanObject finalEntityJSONToUpdate) {
        if(field!=null && "technician".equals(field.getName())) {
            try {
                valueToUpdate = Entity.getBeanObject("technician", new JSONObject(valueToUpdate.toString()));
                return valueToUpdate;
            }
            catch(Exception e){
                // Nothing to do
            }
        }
        Object newFieldValue = super.updateFieldValue(field, currentValue, valueToUpdate, currentDOHolder, finalEntityJSONToUpdate);
        try {
            // An email_ids_to_notify value that the parent returns as a JSON object is replaced by
            // that user's email address. optLong gives 0 when no id is present. Any exception is
            // printed, and the value is returned as it was.
            if (field.getName().equals("email_ids_to_notify") && (newFieldValue instanceof JSONObject)) {
                newFieldValue = ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(((JSONObject) newFieldValue).optLong("id")));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return newFieldValue;
    }

    /**
     * Reuses the call's existing transient map and WorkOrderTransientObject when present, so their
     * other entries survive. The skip-template-mandatory-fields flag is always set on the object
     * the internal call carries.
     */
    protected InternalAPICallDetail.InternalAPICallBuilder modifyAPICallBuilder(InternalAPICallDetail.InternalAPICallBuilder apiCallBuilder) {
        HashMap transientObj = apiCallBuilder.apiDetail.getTransientObj() == null? new HashMap() : apiCallBuilder.apiDetail.getTransientObj(); //Reuse the existing transient object if present
        WorkOrderTransientObject workOrderTransientObject = transientObj.containsKey("WORKORDER_TRANSIENT_OBJECT") ? (WorkOrderTransientObject) transientObj.get("WORKORDER_TRANSIENT_OBJECT") : new WorkOrderTransientObject();
        workOrderTransientObject.setSkipTemplateMandatoryFieldsCheck(true);
        transientObj.put("WORKORDER_TRANSIENT_OBJECT", workOrderTransientObject);
        apiCallBuilder.setTransientObj(transientObj);
        return apiCallBuilder;
    }
}
