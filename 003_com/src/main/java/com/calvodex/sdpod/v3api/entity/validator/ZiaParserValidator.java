/*
 * On update requests, checks a Zia parser bean before the default validation runs. The subject
 * must not match the globally configured email-command subject. Excluded actions and included
 * fields are checked against what the ZiaParser for the bean's module reports as supported, and
 * valid lists are stored back with plain comma separators. Included fields are capped at 100
 * entries and a limited number of choice-type custom fields. Turning the parser on is refused once
 * the enabled-portal limit is reached. The parser is switched off when every supported action is
 * excluded and the field list splits to no tokens.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZiaParserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ZiaParserValidator extends DefaultEntityValidator {

    public ZiaParserValidator(Entity entity){
        super(entity);
    }

    @SuppressWarnings("unchecked")
	@Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Only UPDATE requests get these checks; every other operation goes straight to the
        // default validator.
        if(EntityOperation.UPDATE.equals(apiRequest.operation)){
            String emailCommandSubject = GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER");
            ZiaParserBean ziaEmailParserBean = (ZiaParserBean) currentBean;
            String excludedActions = ziaEmailParserBean.getExcludedActions();
            String includedFields = ziaEmailParserBean.getIncludedFields();
            String module = AIModuleDAO.getInstance().getModule(ziaEmailParserBean.getLong("moduleid")).getName();
            ZiaParser moduleParser = ZiaParser.getInstance(module);
            HashMap<String, String> supportedFields = moduleParser.supportedFields(false);
            Map<String, Map<String, Object>> supportedActions = moduleParser.supportedActions();
            // The check runs only when the subject is part of this change. The match ignores case,
            // so "Abc" is rejected when the configured subject is "ABC".
            if (diff.containsKey("subject") && ziaEmailParserBean.getSubject().equalsIgnoreCase(emailCommandSubject)) {
                String innerMessage = SDResourceBundle.getI18nMsg("zia.parser.subject.same.error", new String[]{SDResourceBundle.getI18nMsg("zia.parser"),SDResourceBundle.getI18nMsg("sdp.admin.email.mailparser.tooltip")});
                String errorMessage = SDResourceBundle.getI18nMsg("zia.parser.save.failure", new String[] { innerMessage });
                throw new SDPAPIException(errorMessage, 4001);
            }
            if(diff.containsKey("excluded_actions") && !MailUtilities.isNullOrEmptyString(excludedActions)){
                // Splitting on a comma plus optional whitespace turns "a, b,c" into ["a","b","c"].
                // The lookup trims each token, so a space before a comma also passes.
                List<String> actions = Arrays.asList(excludedActions.split(",\\s*"));
                List<String> invalidActions = actions.stream().filter(action1 -> !supportedActions.containsKey(action1.trim())).collect(Collectors.toList());
                if(!invalidActions.isEmpty()) {
                    List<String> encodedInvalidActions = new ArrayList<>();
                    for (String action : invalidActions) {
                        // Rejected names are echoed from the request, so they are HTML-encoded
                        // before being placed in the error text.
                        encodedInvalidActions.add(XSSEncoder.getInstance().encodeHTML(action));
                    }
                    throw new SDPAPIException("Unsupported actions - " + String.join(",", encodedInvalidActions), 4001, "excluded_actions");
                } else {
                    // Rejoining normalises separators, so "a, b" is stored as "a,b".
                    ziaEmailParserBean.setExcludedActions(String.join(",", actions));
                }
            }

            if(diff.containsKey("included_fields") && !MailUtilities.isNullOrEmptyString(includedFields)){
                List<String> fields = Arrays.asList(includedFields.split(",\\s*"));
                // Field names must match exactly. Unlike actions, they are not trimmed before the
                // lookup.
                List<String> invalidFields = fields.stream().filter(field1 -> !supportedFields.containsKey(field1)).collect(Collectors.toList());
                if(!invalidFields.isEmpty()) {
                    List<String> encodedInvalidFields = new ArrayList<>();
                    for (String field : invalidFields) {
                        encodedInvalidFields.add(XSSEncoder.getInstance().encodeHTML(field));
                    }
                    throw new SDPAPIException("Unsupported fields - " + String.join(",", encodedInvalidFields), 4001, "included_fields");
                }
                // The limit counts tokens after the name check, so duplicates count too: 101
                // entries are rejected even if some repeat.
                if (fields.size()>100) {
                    throw new SDPAPIException(SDPAPIUtil.getI18NString("zia.parser.exceed", new Object[]{SDPAPIUtil.getI18NString("zia.parser.include", new Object[]{SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.fields")}) ,Long.valueOf(100L)}), 4001, "included_fields");
                }
                // Pick list, radio, multi-select and checkbox custom types are the ones counted
                // against the custom-field limit.
                List<CustomModuleConstants.CustomFieldType> restrictedFieldTypes = new ArrayList<>();
                restrictedFieldTypes.add(CustomModuleConstants.CustomFieldType.PICK_LIST);
                restrictedFieldTypes.add(CustomModuleConstants.CustomFieldType.RADIO);
                restrictedFieldTypes.add(CustomModuleConstants.CustomFieldType.MULTI_SELECT);
                restrictedFieldTypes.add(CustomModuleConstants.CustomFieldType.CHECK_BOX);
                invalidFields = new ArrayList<>();
                for(String field : fields){
                    Map<String, Object> fieldDetails = moduleParser.getFieldDetails(field);
                    Field fieldObj = (Field) fieldDetails.get("field");
                    // Only user-defined fields that are not marked as references are counted. A
                    // missing flag is read as false.
                    if((boolean) fieldDetails.getOrDefault("isUDF",false) && !(Boolean) fieldDetails.getOrDefault("isRefer",false)){
                        CustomModuleConstants.CustomFieldType fieldtype = (CustomModuleConstants.CustomFieldType) fieldDetails.get("fieldType");
                        if(fieldtype != null && restrictedFieldTypes.contains(fieldtype)){
                            invalidFields.add(fieldObj.getDisplayValue());
                        }
                    }
                }
                // The check throws only when the count is strictly greater, so a count equal to
                // the limit is accepted. The error lists the display names of the offending
                // fields.
                if(ZiaParser.NUMBER_OF_UDF_FIELDS_SUPPORTED < invalidFields.size()){
                    List<String> encodedInvalidFields = new ArrayList<>();
                    for (String field : invalidFields) {
                        encodedInvalidFields.add(XSSEncoder.getInstance().encodeHTML(field));
                    }
                    throw new SDPAPIException(SDPAPIUtil.getI18NString("zia.parser.udf.exceed", new Object[]{ZiaParser.NUMBER_OF_UDF_FIELDS_SUPPORTED}) + "<br><br>" + String.join(", ", encodedInvalidFields), 4001, "included_fields");                }
                ziaEmailParserBean.setIncludedFields(String.join(",", fields));
            }
            // The portal limit is checked only when this change turns the parser on. With a
            // maximum of 5 and 5 portals already enabled, the request is rejected with code 4004.
            if(diff.containsKey("enabled") && ziaEmailParserBean.isEnabled()){
                List<String> ziaParserEnabledPortals = ZiaParser.getZiaParserEnabledPortals();
                int maxPortals = ZiaParser.getMaxZiaParserEnabledPortals();
                if (ziaParserEnabledPortals.size() >= maxPortals) {
                    throw new SDPAPIException("zia.parser.enabled.portals", new Object[] {String.valueOf(maxPortals), String.join(", ", ziaParserEnabledPortals)}, 4004, "enabled");
                }
            }
            // Both counts are token counts from splitting on commas. A non-empty string with no
            // comma counts as 1.
            int fieldsCount = includedFields.split(",").length;
            int actionsCount = excludedActions.split(",").length;
            if(fieldsCount == 0 && actionsCount == supportedActions.size()){
                ziaEmailParserBean.setEnabled(false);
            }
        }
        // Every operation, checked or not, finishes with the default entity validation.
        return super.validate(diff, currentBean, apiRequest);
    }
}
