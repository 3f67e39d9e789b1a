/*
 * Serves API requests for dynamically defined modules. It adds workflow automation, trash handling
 * and extra role checks on top of the admin entity handler. Most overrides call the parent first.
 * When workflow is on for the module, the result then goes through a matching workflow hook. The
 * workflow flag is cached on the request's workflow transient object, so the many checks made
 * during one request for this module look up the feature only once. Trash marks a record, and the
 * records of its standalone sub-entities, with a deleted time instead of removing them, and writes
 * history for each move or restore.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.DynamicEntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SDOperation;
import com.calvodex.servicedesk.v3api.utils.CMApiBackwardCompatibilityUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler bound to one dynamic module entity. Nearly every hook checks the workflow flag for that
 * entity's name before calling its workflow counterpart.
 */
public class DynamicEntityHandler extends AdminEntityHandler implements WorkFlowInstanceHandler {
    public DynamicEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * Always reports that this handler cannot be extended.
     */
    public boolean canExtend() {
        return false;
    }

    public Entity getModuleEntity() {
        return Entity.getByName("module");
    }

    @Override
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            return this.generateLinkForWorkflow(id, fieldName, entityObj, this.entity);
        }
        return "";
    }

    /**
     * Returns true for every module name; the argument is ignored.
     */
    public boolean fetchFieldsFromDB(String module) {
        return true;
    }

    @Override
    protected final boolean isNewUDFFlow() {
        return true;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject ebo, APIRequest apiRequest) throws Exception {
        // Internal calls made as the system user skip every later check, including the web-tab
        // trash rule below.
        if (apiRequest.isInternalCall() && apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
            return true;
        }

        SDModule module = (SDModule) entity;
        Map<String, SDOperation> operationMap = module.getOperationMap();
        // The roles configured for a convenience operation replace definedRoles only when the
        // caller passed no roles and the operation is not a default one. Default operations keep
        // the parent's role logic.
        if (apiRequest.convenienceOperationName != null && definedRoles == null && operationMap.containsKey(apiRequest.convenienceOperationName)) {
            if (!operationMap.get(apiRequest.convenienceOperationName).isDefault()) {
                SDOperation oper = operationMap.get(apiRequest.convenienceOperationName);
                definedRoles = new JSONArray(oper.getRoles());
            }
        }
        boolean isAuthorized = super.isAuthorized(info, definedRoles, ebo, apiRequest);
        // Upload gating only narrows an already granted result. With no request params, upload is
        // allowed only if the entity has at least one attachment field.
        if (isAuthorized && "upload".equals(info.operationName)) {
            if (apiRequest.inputData != null && apiRequest.inputData.getParams() != null && !apiRequest.inputData.getParams().isEmpty()) {
                Map params = apiRequest.inputData.getParams();
                if (params != null && !params.isEmpty() && params.get("for") != null) {
                    String[] value = (String[]) params.get("for");
                    if (value != null && value.length > 0 && value[0].equals("import") && module.isFeatureEnabled("import")) {
                        isAuthorized &= true;
                    }
                }
            } else {
                isAuthorized &= !AttachmentUtil.getInstance().getAttachmentFields(this.entity).isEmpty();
            }
        }
        // Import needs the module's import feature even when the role check passed.
        if("import".equals(info.operationName)){
            isAuthorized &= module.isFeatureEnabled("import");
        }

        // Web tab records with trash enabled must be moved to trash before they can be deleted
        if (apiRequest.entity.equals(this.entity) && module.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB && (apiRequest.convenienceOperationName == null) && apiRequest.operation.equals(EntityOperation.DELETE) && module.isFeatureEnabled("trash")) {
            // Reads the deleted time from the bean being deleted, so ebo must be loaded when this
            // rule applies.
            Field deletedTimeField = module.getFieldByName("deleted_time");
            Object deletedTime = ebo.get(deletedTimeField);
            if (deletedTime.equals(null)) {
                throw new SDPAPIException(4017);
            }
        }
        
        return isAuthorized;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            if (!this.includeFieldInMetainfoForWorkflow(field, inputData, parentInfo)) {
                return false;
            }
        }
        // No input data or no context param both become null. A null context takes the
        // forced-include branch because it matches none of the excluded contexts.
        String contextParam = (inputData != null && inputData.getContextParam() != null) ? inputData.getContextParam() : null;
        if (!"udf_refer_entity_fields".equals(contextParam) && !"import".equals(contextParam) && !"reports".equals(contextParam)) {
            if (field.isStandaloneCRUD() && field.getAddRefEntity() != null && field.getAddRefEntity().equals("after")) {
                return true;
            }
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData, NavigationInfo parentInfo) {
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            Optional<Boolean> includeField = this.includeChildFieldsForWorkflow(f, childfield, inputData);
            if (includeField.isPresent()) {
                return includeField.get();
            }
        }
        // Child fields of a standalone "after" field other than attachments are judged with the
        // parent's top-level field rule, not the child rule. The super call skips this class's own
        // includeFieldInMetainfo override.
        if (f.isStandaloneCRUD() && f.getAddRefEntity() != null && f.getAddRefEntity().equals("after") &&
                !"attachments".equals(f.getName())) {
            return super.includeFieldInMetainfo(childfield, inputData, parentInfo);
        }
        return super.includeChildFields(f, childfield, inputData, parentInfo);
    }

    @Override
    public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
        if (AssociationUtil.getInstance().isAssociationField(refField)) {
            AssociationUtil.getInstance().validateAssociationField(parentEntity, parentEntityId, refField, childEntityIds, navigationInfo);
        }
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        // Unlike most hooks here, the workflow transform runs without the feature check. It
        // receives both the parent's result and the original history JSON.
        JSONObject toRet = super.transformHistoryJson(historyJson, rowData);
        toRet = this.transformHistoryJsonForWorkflow(toRet, historyJson, rowData);
        return toRet;
    }

    @Override
    protected boolean isTrashable() {
        SDModule sdModule = (SDModule) this.entity;
        return sdModule.isFeatureEnabled("trash");
    }

    @Override
    public boolean isTrashedInstance(EntityBeanObject ebo) {
        if (!isTrashable()) {
            return false;
        }
        if (ebo != null && ebo.has("deleted_time")) {
            return !ebo.isNull("deleted_time");
        }

        if (ebo != null && ebo.has("id")) {
            boolean isTrash = false;
            try {
                Field idField = this.entity.getIdentifierField();
                String idTable = idField.getTableName();
                // Selects just the id and DELETED_TIME columns of the identifier table for this
                // one record.
                Criteria isTrashCriteria = new Criteria(Column.getColumn(idTable, idField.getColumnName()), ebo.getId(), 0);
                SelectQuery sql = new SelectQueryImpl(Table.getTable(idTable));
                sql.addSelectColumn(Column.getColumn(idTable, idField.getColumnName()));
                sql.addSelectColumn(Column.getColumn(idTable, "DELETED_TIME"));
                sql.setCriteria(isTrashCriteria);
                DataObject dobj = DataAccessUtil.getInstance().get(sql);
                Object value = dobj.getFirstValue(idTable, "DELETED_TIME");
                Field field = this.entity.getFieldByName("deleted_time");
                // A null DELETED_TIME is passed to the display converter as 0. The record counts
                // as trashed whenever the converted value is anything other than JSON null.
                Object dateobj = field.getFieldType().getValueToDisplay(value == null ? 0 : value, field);
                isTrash = !JSONObject.NULL.equals(dateobj);
                // Caches the converted value in the bean under deleted_time, so later callers see
                // it without another query.
                ebo.put(field, dateobj);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            return isTrash;
        }
        return false;
    }
    
    /**
     * Always returns null, whatever the arguments.
     */
    public String getParentNameForGivenModule(String categoryName, Long id, String apiName) {
        return null;
    }

    /**
     * Handles each id separately. It clones the stored DataObject, sets or clears deleted time on
     * the clone, cascades the same change to standalone sub-entities, writes history comparing old
     * and new, and then saves. A failure is recorded on that id's EntityMessages, which must exist
     * for every id, and the loop goes on to the next id.
     */
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception {
        Field deletedTimeField = this.entity.getFieldByName("deleted_time");
        Field updatedTimeField = this.entity.getFieldByName("updated_time");
        for (Long id : entityData.keySet()) {
            try {
                DataObject oldDO = entityData.get(id).getRight();
                // Works on a clone so oldDO keeps the pre-change values that
                // addHistoryForOperation diffs against.
                DataObject newDO = (DataObject) oldDO.clone();
                Row instanceRow = newDO.getRow(deletedTimeField.getTableName());
                SDModule module = (SDModule) this.entity;
                // The module-level trash bookkeeping runs before any row is changed for this id.
                SDConfigurationUtil.handleTrashedRecords(module, id, moveToTrash);
                // One timestamp is shared by the record's deleted and updated times and by every
                // sub-entity update, so they all match exactly.
                long currentTime = System.currentTimeMillis();
                String operation;
                if (moveToTrash) {
                    // Associations are removed only when moving to trash; restoring does not bring
                    // them back.
                    AssociationUtil.getInstance().dissociateAllAssociations(entity, id);
                    instanceRow.set(deletedTimeField.getColumnName(), currentTime);
                    instanceRow.set(updatedTimeField.getColumnName(), currentTime);
                    List<Field> standaloneCrudFields = EntityFields.getStandaloneCrudFields(module);
                    // Only standalone CRUD fields whose referenced entity has its own deleted_time
                    // field are cascaded. Others are left untouched.
                    for (Field subEntityField : standaloneCrudFields) {
                        Field deletedField = EntityFields.getFieldByName(subEntityField.getRefEntity(), "deleted_time");
                        Field idField = EntityFields.getIdentifierField(subEntityField.getRefEntity());
                        if (deletedField != null) {
                            UpdateQuery updateQuery = new UpdateQueryImpl(deletedField.getTableName());
                            updateQuery.setUpdateColumn(deletedField.getColumnName(), currentTime);
                            // Joins the sub-entity's identifier table to the referring table. The
                            // criteria on the parent's referring column then limits the update to
                            // sub-records of this id.
                            Join join1 = new Join(idField.getTableName(), subEntityField.getTableName(), new String[]{idField.getColumnName()}, new String[]{subEntityField.getColumnName()}, 1);
                            String parentCol = SDPMetaDataUtil.getReferringColumnName(module.getIdentifierField().getTableName(), subEntityField.getTableName(), module);
                            Criteria criteria = new Criteria(new Column(subEntityField.getTableName(), parentCol), id, 0);
                            updateQuery.addJoin(join1);
                            updateQuery.setCriteria(criteria);
                            DataAccessUtil.getInstance().update(updateQuery);
                        }
                    }
                    // For modules with report support, the trashed id is also handed to the report
                    // UDF handler under the module's plural display name.
                    if(module.isReportSupported()) {
                        ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
                        zRUDFHandler.addDeleteRecord(module.getDisplayPluralName(), id);
                    }
                    operation = "move_to_trash";
                } else {
                    // Restoring clears deleted time but still stamps updated time with the current
                    // time.
                    instanceRow.set(deletedTimeField.getColumnName(), null);
                    instanceRow.set(updatedTimeField.getColumnName(), currentTime);
                    List<Field> standaloneCrudFields = EntityFields.getStandaloneCrudFields(module);
                    for (Field subEntityField : standaloneCrudFields) {
                        Field deletedField = EntityFields.getFieldByName(subEntityField.getRefEntity(), "deleted_time");
                        Field idField = EntityFields.getIdentifierField(subEntityField.getRefEntity());
                        if (deletedField != null) {
                            UpdateQuery updateQuery = new UpdateQueryImpl(deletedField.getTableName());
                            // Clears the sub-records' deleted time with the same join and criteria
                            // used for trashing.
                            updateQuery.setUpdateColumn(deletedField.getColumnName(), null);
                            Join join1 = new Join(idField.getTableName(), subEntityField.getTableName(), new String[]{idField.getColumnName()}, new String[]{subEntityField.getColumnName()}, 1);
                            String parentCol = SDPMetaDataUtil.getReferringColumnName(module.getIdentifierField().getTableName(), subEntityField.getTableName(), module);
                            Criteria criteria = new Criteria(new Column(subEntityField.getTableName(), parentCol), id, 0);
                            updateQuery.addJoin(join1);
                            updateQuery.setCriteria(criteria);
                            DataAccessUtil.getInstance().update(updateQuery);
                        }
                    }
                    operation = "restore_from_trash";
                }

                newDO.updateRow(instanceRow);
                // History is built from oldDO against the edited clone before the clone is saved.
                // The operation name is "move_to_trash" or "restore_from_trash".
                addHistoryForOperation(id, operation, null, newDO, oldDO, request.navigationInfo, null, null);
                DataAccessUtil.getInstance().update(newDO);
               
            } catch (Exception e) {
                EntityMessages entityMessages = entitymesages.get(id);
                entityMessages.addFailure(e);
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> fieldDiffs = super.getDiff(olddo, newdo);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && this.entity.getFieldByName("deleted_time") != null) {
            String operationName = apiRequest.convenienceOperationName;
            if ("restore".equals(operationName) || "trash".equals(operationName) || "move_to_trash".equals(operationName) || "restore_from_trash".equals(operationName)) {
                fieldDiffs.removeIf(fieldDiff -> "deleted_time".equals(fieldDiff.getFieldOrColName()));
            }
        }
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            fieldDiffs = this.getDiffForWorkflow(olddo, newdo, fieldDiffs);
        }
        return fieldDiffs;
    }

    @Override
    protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
        ListInfo modifiedListInfo = CMApiBackwardCompatibilityUtil.modifyListInfo(listInfo, apiRequest, module);
        modifiedListInfo = super.modifyListInfo(modifiedListInfo, apiRequest, module);
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            modifiedListInfo = this.modifyListInfoForWorkflow(modifiedListInfo, apiRequest, module);
        }
        return modifiedListInfo;
    }

    @Override
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
        // Always builds a dynamic-entity validator from the entity, current bean and rule context.
        return new DynamicEntityRuleValidator(entityForRule, currentBean, ruleContext);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if (referringField != null && "approval_status".equals(referringField.getName())) {
            Criteria apprAndRejectCrit = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), new Long[]{
                    MultiLevelApprovalUtil.approved, MultiLevelApprovalUtil.denied, MultiLevelApprovalUtil.pending},
                8);
            criteria = APIFrameworkUtil.mergeCriteria(criteria, apprAndRejectCrit);
        }
        if(this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            return this.modifyCriteriaForReferEntityAllowedValuesForWorkflow(criteria, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest, entity);
        }
        return criteria;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        APIResult apiResult = null;
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            apiResult = this.handleWorkflowConvenienceOperation(apiRequest);
        }
        return apiResult == null ? super.handleOperation(apiRequest) : apiResult;
    }

    @Override
    protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path) {
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            this.removeUnauthorizedLinksForWorkflow(eob, forListView, links);
        }
        super.addCustomLinks(eid, apiRequest, eob, forListView, includeList, links, path);
    }

    @Override
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        boolean skipFieldDiff = super.skipFieldDiffValidationForUpdate(oldBean, withChanges);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (skipFieldDiff && this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
            if (workFlowTransientObject != null) {
                skipFieldDiff = (!workFlowTransientObject.getInvokedFromPostDBWorkFlow() && !workFlowTransientObject.isFromTriggerWorkflow());
            }
        }
        return skipFieldDiff;
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> fieldDiffList = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName()) && this.entity.isHistoryNeeded() && WorkFlowRuleUtil.getInstance(this.entity.getName()).isPresent()) {
            Row historyRow = newdo.getRow(this.entity.getHistoryTable());
            WorkFlowRuleUtil.getInstance(this.entity.getName()).get().updateInternalEventWorkFlowHistoryJSONToHistoryRow(APIContext.getAPIRequest(), historyRow, desc);
        }
        return fieldDiffList;
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName()) && "scheduled_timer".equals(childEntity.getName())) {
            // The third underscore-separated token of the operation is the action name
            String operationName = operation.split("_")[2];
            if ("delete".equals(operationName)) {
                return;
            }
        }
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // The parent meta info is built first, and the workflow hook may replace it when enabled.
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            metaInfo = this.getMetaInfoForWorkflow(apiRequest, metaInfo);
        }
        return metaInfo;
    }

    @Override
    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo navigationInfo) {
        // The workflow hook receives the parent's attributes and returns the attributes that are
        // used.
        JSONObject customAttributes = super.getCustomAttributesForField(f, includeSubFields, apiRequest, navigationInfo);
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            customAttributes = this.getCustomAttributesForFieldForWorkflow(customAttributes, f, includeSubFields, apiRequest, navigationInfo);
        }
        return customAttributes;
    }

    @Override
    public String getLink(Long id) {
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            try {
                return this.generateLink(id, null, getPartialData(id));
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred while fetching the CM link.", e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject entityBean = super.convertToJSON(apiRequest, dobj);
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName()) && !apiRequest.isInternalReq) {
            this.checkAndRemoveWorkflowFields(entityBean);
        }
        return entityBean;
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray jsonArray = super.converToJSONArray(apiRequest, query, listInfo);
        if (this.isWorkflowAutomationFeatureEnabled(this.entity.getName())) {
            jsonArray.forEach(entityBeanObject -> {
                try {
                    this.checkAndRemoveWorkflowFields((EntityBeanObject) entityBeanObject);
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception occurred while removing workflow fields", e);
                }
            });
        }
        return jsonArray;
    }


    /**
     * The per-request cache is used only when the current request targets this module. Calls with
     * no request context, or for another module, query the feature directly every time.
     */
    private boolean isWorkflowAutomationFeatureEnabled(String module) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && apiRequest.entity.getName().equals(module)) {
            // Cache the feature check on the request's workflow transient object
            WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // isWorkflowEnabled is an Optional. It is empty until the first check of a request
            // stores the result, and later calls reuse that stored value.
            if (workFlowTransientObject.isWorkflowEnabled().isEmpty()) {
                workFlowTransientObject.setWorkflowEnabled(isFeatureEnabledForModule(module, SDFeatureEnum.WORKFLOW));
            }
            return workFlowTransientObject.isWorkflowEnabled().get();
        }
        return this.isFeatureEnabledForModule(module, SDFeatureEnum.WORKFLOW);
    }
}
