/*
 * Validates custom-field options against the field that owns them, in addition to the generic
 * checks of DefaultEntityValidator. The owning field bean comes from the request's parent bean on
 * normal calls, and on imports from a thread-local entry keyed by "udf_field_" plus the parent id.
 * The field's category selects the AdditionalFieldAgent that runs the category-specific checks.
 * validateAndPreProcess rejects pictures and additional attributes the field does not permit,
 * enforces the option limit on single adds, runs the inherited checks, validates the attributes
 * and preprocesses translations. validate adds an option-name length check whenever a name is
 * added or changed.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

public class OptionValidator extends DefaultEntityValidator{

    /**
     * Table name of the entity's identifier field, read once at construction and passed to the
     * option limit check.
     */
    private final String identifierFieldTable;

    public OptionValidator(Entity entity) {
        super(entity);
        this.identifierFieldTable = entity.getIdentifierField().getTableName();
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityBeanObject fieldObject = null;
        // On imports the import flow must already have stored the parent field under
        // "udf_field_<parentId>" in the thread-local map before this runs.
        if(!apiRequest.requestPolicy.isImport) {
            fieldObject = apiRequest.authInfo.parentInfo.getParentBean();
        } else {
            fieldObject = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + apiRequest.navigationInfo.getParentId());
        }
        String category = fieldObject.getEntityBeanObject("category").getString("name");
        // Pictures are rejected only when the field disallows images and the new bean carries a
        // non-empty pictures array; an empty array passes.
        if(!fieldObject.getBoolean("options_has_image") && !newBean.isNull("pictures") && newBean.optJSONArray("pictures").length() > 0) {
            throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_IMAGE_NOT_ALLOWED.getCode());
        }
        // When the field has no attribute config, any non-null additional_attributes value is
        // rejected, including an empty one.
        if(fieldObject.optJSONObject("options_additional_attribute_config") == null && !newBean.isNull("additional_attributes")) {
            throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED.getCode());
        }
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);

        // The limit check counts one new option, and it runs only for single adds; bulk adds and
        // updates skip it.
        if (apiRequest.operation.equals(EntityOperation.ADD) && !apiRequest.isBulkOperation()) {
            AdditionalFieldUtil.checkOptionLimit(category, fieldObject.getString("field_type"), fieldObject.getId(), identifierFieldTable, 1);
        }
        // Inherited pre-processing runs after the limit check and before the agent checks
        // additional attributes against the field's config.
        super.validateAndPreProcess(oldBean,newBean);
        if(fieldObject.optJSONObject("options_additional_attribute_config")!=null){
            udfAgent.validateAdditionalAttributes(fieldObject.optJSONObject("options_additional_attribute_config"), newBean);
        }

        // Translation preprocessing of the input runs last, after every check above has passed.
        TranslationUtil.getInstance().preProcessInputData(newBean, entity.getName());
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The name check runs on every add, and on other operations only when the diff includes
        // name; a null diff on a non-add skips it.
        if (EntityOperation.ADD == apiRequest.operation || (diff != null && diff.containsKey("name"))) {
            EntityBeanObject fieldObject = null;
            if(!apiRequest.requestPolicy.isImport) {
                fieldObject = apiRequest.authInfo.parentInfo.getParentBean();
            } else {
                fieldObject = (EntityBeanObject) APIContext.getThreadLocal().get("udf_field_" + apiRequest.navigationInfo.getParentId());
            }
            String category = fieldObject.getEntityBeanObject("category").getString("name");
            AdditionalFieldAgent agent = AdditionalFieldUtil.getCategoryInstance(category);
            // An absent or null name skips the length check.
            if(!currentBean.isNull("name")){
                agent.validateOptionNameLength(fieldObject,currentBean.getString("name"));
            }
        }
        return super.validate(diff,currentBean,apiRequest);
    }
    @Override
    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        return EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, entity.getCombinedUniqueFields(), true);
    }
}
