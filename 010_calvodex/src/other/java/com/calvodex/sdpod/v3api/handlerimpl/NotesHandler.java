/*
 * Handles API operations for notes. It ties them into workflow rules: business rules and custom
 * triggers whose criteria are written against a note and its parent entity. When the context
 * parameter names a note workflow criteria, several methods take an extra step. Metainfo is
 * extended with parent-entity details, and user sub-fields are exposed as child fields.
 * Placeholder values and links are resolved through the note's parent entity or the workflow
 * utility, falling back to the base handler otherwise. The sdp_action context filters metainfo
 * down to fields a user can actually set.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotesHandler extends DefaultEntityHandler implements WorkFlowInstanceHandler {

    private static final WFLogger WF_LOGGER = WFLogger.getLogger(NotesHandler.class.getSimpleName());

    public NotesHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Authorization for a note is checked against read access on its parent entity, so a user
        // who can view the parent can act on its notes.
        info.parentOpertionToCheck = EntityOperation.GET;
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    public String getBaseEntityName() {
        return "note";
    }

    @Override
    public String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName) {
        // The path ignores parentEntityPluralName and is built only from the bean id and the
        // operation. For example, id 5 with METAINFO gives /notes/5/_metainfo, while a null bean
        // gives /notes.
        String url = "/notes";

        if (bean != null && bean.getId() != null) {
            url += "/" + bean.getId();
        }

        if (ENTITY_OPERATION_TYPE.METAINFO.equals(operationType)) {
            url += "/_metainfo";
        }

        return url;
    }

    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);

        String forStr = apiRequest.inputData.getContextParam();

        if (forStr != null && (forStr.equals("note_business_rule.criteria") || forStr.equals("note_custom_trigger.criteria"))) {
            // Only these two criteria contexts add parent metainfo, and which one was sent selects
            // the workflow type checked for configuration.
            WorkFlowConfig.WorkFlowType workFlowType = forStr.equals("note_business_rule.criteria") ? WorkFlowConfig.WorkFlowType.BUSINESS_RULES : WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER;
            if (WorkFlowConfig.isWorkFlowConfigured(entity.getName(), workFlowType)) {
                WorkFlowRuleUtil.getInstance(entity.getName())
                                .ifPresent(workFlowUtil -> {
                                    try {
                                        workFlowUtil.getMetaInfoForParentEntity(apiRequest, entity, metaInfo);
                                    } catch (Exception ex) {
                                        // A failure here is printed and swallowed, so the base
                                        // metainfo is still returned without the parent details.
                                        ex.printStackTrace();
                                    }
                                });
            }
        }
        return metaInfo;
    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        try {
            ArrayList<String> userSubFieldsList = WorkFlowRuleUtil.getUserSubFields(f);
            if(inputData != null){
                String forStr = inputData.getContextParam();
                // In a criteria context, a user-reference field that is not a collection exposes
                // the child fields returned by getUserSubFields. Every other case, and any
                // exception, defers to the base rule.
                if (forStr != null && (forStr.equals("note_business_rule.criteria") || forStr.equals("note_custom_trigger.criteria")) && f.getRefEntityName().equals("user") && userSubFieldsList.contains(childfield.getName()) && !f.isCollection()) {
                    return true;
                }
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while adding child fields.", e, true);
        }

        return super.includeChildFields(f, childfield, inputData);
    }

    @Override
    protected String generateLink(Long id,String fieldName, EntityBeanObject entityObj) {
        Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance(entity.getName());
        if (util.isPresent()) {
            // A link supplied by the workflow utility takes precedence; a null value falls through
            // to the base link.
            String value = util.get().getLinkToReplace(fieldName, entityObj);
            if (value != null) {
                return value;
            }
        }
        return super.generateLink(id,fieldName,entityObj);
    }

    @Override
    protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception {
        // Splits only at the first dot, so "parent.owner.name" becomes "parent" and "owner.name".
        // The second part is resolved by the parent entity's handler.
        String[] fields = colName.split("\\.", 2);
        Field field = APIFrameworkUtil.getFieldForXPath(entity, fields[0]);
        WorkFlowConfig entityConfig = (WorkFlowConfig) WorkFlowConfig.getEntityDefaultConf(entity.getName()).get();
        if (entityConfig != null && entityConfig.getParentEntity() != null && field != null) {
            if (field.getRefEntity() != null && field.getRefEntity().getName().equals(entityConfig.getParentEntity())) {
                Entity parentEntity = Entity.getByName(entityConfig.getParentEntity());

                if (parentEntity != null) {
                    DefaultEntityHandler handler = (DefaultEntityHandler) parentEntity.getHandlerInstance();

                    // The nested bean for the reference field is handed to the parent handler,
                    // which resolves the remaining path recursively through its own
                    // getValueToReplace.
                    EntityBeanObject parentBean = entityObj.getEntityBeanObject(field);
                    return handler.getValueToReplace(fields[1], parentBean, encode);
                }
            }
        }

        return super.getValueToReplace(colName, entityObj, encode);
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        String forStr = inputData.getContextParam();
        // For action configuration, only fields a caller can set are listed: read-only,
        // non-editable and identifier fields are hidden. Any other context includes every field.
        if (forStr != null && "sdp_action".equals(forStr)) {
            if (field.isReadOnly() || !field.isEditable() || field.isIdentifier()) {
                return false;
            }
        }
        return true;
    }
}
