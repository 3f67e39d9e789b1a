/*
 * Validates templates whose body holds a bean of another entity, the templated entity, and reuses
 * that entity's own validator for the field checks. preProcess parses the template's layouts,
 * resolves each layout field's name to its id, and drops fields whose names the templated entity
 * does not define. validate finds the templated entity through the template handler and sets the
 * template's module. It also normalises UDF picklist input and enforces the rules on default
 * templates. The templated entity's validator then checks reference ids, custom fields and field
 * constraints, and the inherited validation runs last.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONObject;

public class TemplateValidator extends DefaultEntityValidator {
    public TemplateValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        // The cast requires a TemplateBean; any other bean type throws ClassCastException here.
        TemplateBean templateBean = (TemplateBean) currentBean;
        Layouts layouts = Layouts.parse(templateBean.getLayouts());
        // validateLayouts also writes ids onto the valid fields, so this call changes the parsed
        // layouts as well as reporting the invalid fields.
        List<LayoutField> invalidFields = validateLayouts(layouts);
        if (!invalidFields.isEmpty()) {
            List<LayoutSection> sections = layouts.getSections();
            // The full invalid list is passed to every section, so a field's section does not have
            // to be tracked.
            for (LayoutSection section : sections) {
                section.removeFields(invalidFields);
            }
        }
    }

    private void populateSections(Layouts layouts) {
        Map<Long, LayoutSection> sectionMap = TemplateUtil.getReusableSectionMap();
        layouts.forEach(layout -> layout.getSections().forEach(section -> {
            if (section.getId() != null && sectionMap.containsKey(section.getId())) {
                section.setSectionJson(sectionMap.get(section.getId()).getSectionJson());
            }
        }));
    }

    /**
     * Matches each layout field by name against the templated entity's id-to-name map. An unknown
     * name is collected as invalid, and a known one gets its id set both in its attributes and on
     * the field object. Example: if the map holds 12 -> "subject", a field named "subject" ends up
     * with id 12, while a field named "foo" goes into the returned list.
     */
    public List<LayoutField> validateLayouts(Layouts layouts) throws SDPAPIException {
        BidiMap<Long, String> fieldMap = CustomModuleUtil.getFieldIdNameMap(TemplateUtil.getTemplatingEntityId(entity.getName()));
        List<LayoutField> invalidFields = new ArrayList<>();
        layouts.forEach(layout -> layout.getFields().forEach(field -> {
            if (!fieldMap.containsValue(field.getName())) {
                invalidFields.add(field);
            } else {
                // The id is stored as an int in the attributes and read back with getLong, so both
                // places carry the same value.
                field.getAttributes().put("id", fieldMap.getKey(field.getName()).intValue());
                field.setId(field.getAttributes().getLong("id"));
            }
        }));
        return invalidFields;
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        TemplateBean newBean = (TemplateBean) currentBean;
        Entity templateEntity = Entity.getByName(currentBean.getEntityOrRelationName());
        TemplateHandler templateHandler = (TemplateHandler) templateEntity.getHandlerInstance();
        // The templated entity is named by the template entity's handler, and its validator must
        // be a TemplatingEntityValidator for the cast to hold.
        Entity templatingEntity = Entity.getByName(templateHandler.getEntityNameForTemplate());
        TemplatingEntityValidator templatingEntityValidator = (TemplatingEntityValidator) EntityValidatorUtil.getEntityValidatorInstance(templatingEntity);
        // The module is set from the templated entity's module id, whatever the input contained.
        newBean.setModule(EntityBeanUtil.getTempObject(Entity.getByName("module"),SDModuleUtil.getModuleDetails(templatingEntity.getName()).getId()));
        List<Field> udfHolderFields = EntityFields.getUDFHolderFields(templatingEntity);
        // For each UDF holder field of the templated entity, picklist values in the nested bean
        // are transformed and written back; a field with no nested object is left as it is.
        for (Field field : udfHolderFields) {
            JSONObject templatingEntityBean = currentBean.optJSONObject(templatingEntity.getName());
            JSONObject udfBean = templatingEntityBean.optJSONObject(field.getName());
            if(udfBean != null) {
                ApiInterfaceUtil.getApiInterfaceImpl().transformInputUDFPickListValue(field, udfBean);
                templatingEntityBean.put(field.getName(), udfBean);
                currentBean.put(templatingEntity.getName(), templatingEntityBean);
            }
        }
        EntityBeanObject templatingEntityNewBean = newBean.getModuleBean();
        EntityBeanObject templatingEntityOldBean = null;
        // Clients cannot change is_default through a plain update; convenience operations and
        // non-client requests are not blocked here.
        if (apiRequest.requestPolicy.fromClient && (apiRequest.convenienceOperationName == null) && (apiRequest.operation == EntityOperation.UPDATE) && diff.containsKey("is_default")) {
            throw new SDPAPIException(4001, "is_default");
        }
        // A default template must be enabled.
        if(!newBean.isEnabled() && newBean.isDefaultTemplate()) {
            throw new SDPAPIException("custom.template.inactive", 4001);
        }
        if(!newBean.isDraft() && newBean.isDefaultTemplate()){
            throw new SDPAPIException("custom.template.draft", 4001);
        }
        // When a diff is given, the old templated bean is read from the stored old template so it
        // can be compared; otherwise it stays null.
        if(diff != null){
            TemplateBean oldBean = (TemplateBean) apiRequest.authInfo.oldBean;
            templatingEntityOldBean = oldBean.getEntityBeanObject(templatingEntity.getName());
        }
        templatingEntityValidator.checkAndFillRefEntityIDs(templatingEntityOldBean, templatingEntityNewBean, apiRequest);
        // UDF holder fields get full custom-field validation on the diff between the old and new
        // templated beans; other fields get constraint checks only when the new bean includes
        // them.
        for (Field field : EntityFields.getFields(templatingEntity)) {
            if(field.isUDFFieldHolder()) {
                templatingEntityValidator.doCustomFieldValidation(field, EntityOperation.ADD, EntityBeanUtil.getDiff(templatingEntityOldBean, templatingEntityNewBean), templatingEntityNewBean);
            } else if (templatingEntityNewBean.has(field.getName())) {
                templatingEntityValidator.doFieldConstraintsCheck(field, templatingEntityNewBean.get(field.getName()));
            }
        }
        // The inherited template-level validation runs only after the nested templated bean has
        // passed its checks.
        return super.validate(diff, currentBean, apiRequest);
    }
}
