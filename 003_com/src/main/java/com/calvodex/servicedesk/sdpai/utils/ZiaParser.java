package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.File;

/**
 * The AI's mail parser of the current portal: its data file (ZIA/dataset/parser-data-<portal>.json) exists once it was
 * trained. A module's parser (getInstance(module)) fills that module's records from a mail: the fields and actions it
 * supports are the module's entity's (ZiaParserValidator checks a parser's settings against them).
 */
public class ZiaParser {

    /** The most additional fields of a choice kind (pick list, radio, multi-select, check box) a parser fills: the program's own limit. */
    public static final int NUMBER_OF_UDF_FIELDS_SUPPORTED = 10;

    private static ZiaParser instance = null;

    private static final java.util.Map<String, ZiaParser> MODULE_PARSERS = new java.util.concurrent.ConcurrentHashMap<>();

    private final String module;

    private ZiaParser(String module) {
        this.module = module;
    }

    public static synchronized ZiaParser getInstance() {
        if (instance == null) {
            instance = new ZiaParser(null);
        }
        return instance;
    }

    /** The parser of the module (an entity's name: "request"). */
    public static ZiaParser getInstance(String module) {
        return MODULE_PARSERS.computeIfAbsent(module, ZiaParser::new);
    }

    /**
     * The fields a mail may fill in the module's records, API name to display name: the entity's own editable fields
     * (not its id or collections) and its additional fields; with udfOnly, only the additional ones.
     */
    public java.util.HashMap<String, String> supportedFields(boolean udfOnly) throws Exception {
        java.util.HashMap<String, String> fields = new java.util.LinkedHashMap<>();
        com.calvodex.sdpod.v3api.entity.Entity entity = com.calvodex.sdpod.v3api.entity.Entity.getByName(module);
        for (com.calvodex.sdpod.v3api.entity.Field field : entity == null ? java.util.List.<com.calvodex.sdpod.v3api.entity.Field>of() : entity.getFields()) {
            if (field.isUDFFieldHolder()) {
                for (com.calvodex.sdpod.v3api.entity.Field udf : com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler.getDynamicFields(field).values()) {
                    fields.put(udf.getName(), udf.getDisplayValue());
                }
            } else if (!udfOnly && !field.isIdentifier() && !field.isCollection() && !field.isReadOnly()) {
                fields.put(field.getName(), field.getDisplayValue());
            }
        }
        return fields;
    }

    /** The actions a mail may ask of the module's records: the entity's operations, by name, with their settings. */
    public java.util.Map<String, java.util.Map<String, Object>> supportedActions() {
        java.util.Map<String, java.util.Map<String, Object>> actions = new java.util.LinkedHashMap<>();
        com.calvodex.sdpod.v3api.entity.Entity entity = com.calvodex.sdpod.v3api.entity.Entity.getByName(module);
        org.json.JSONArray operations = entity == null ? new org.json.JSONArray() : entity.getOperations();
        for (int i = 0; i < operations.length(); i++) {
            actions.put(operations.getJSONObject(i).getString("name"), operations.getJSONObject(i).toMap());
        }
        return actions;
    }

    /**
     * A field of the module: the field ("field"), whether it is an additional field ("isUDF") and refers to another
     * entity ("isRefer"), and an additional field's kind ("fieldType", a CustomFieldType; none when its kind is not one).
     */
    public java.util.Map<String, Object> getFieldDetails(String fieldName) {
        java.util.Map<String, Object> details = new java.util.HashMap<>();
        com.calvodex.sdpod.v3api.entity.Field field = com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(com.calvodex.sdpod.v3api.entity.Entity.getByName(module), fieldName);
        details.put("field", field);
        if (field instanceof com.calvodex.sdpod.v3api.entity.DynamicField) {
            com.calvodex.sdpod.v3api.entity.DynamicField udf = (com.calvodex.sdpod.v3api.entity.DynamicField) field;
            details.put("isUDF", true);
            details.put("isRefer", udf.getReferFieldId() != null);
            try {
                com.calvodex.common.util.CustomModuleConstants.CustomFieldType type = com.calvodex.common.util.CustomModuleConstants.CustomFieldType.getFieldType(udf.getUdf_type());
                if (type != null) {
                    details.put("fieldType", type);
                }
            } catch (IllegalArgumentException notAKind) {
                // the field's kind is none of CustomFieldType's
            }
        } else {
            details.put("isUDF", false);
            details.put("isRefer", field != null && field.getRefEntity() != null);
        }
        return details;
    }

    /** The help desks whose parser is on (their names): the program's help desk while the mail core has it on. */
    public static java.util.List<String> getZiaParserEnabledPortals() {
        java.util.List<String> portals = new java.util.ArrayList<>();
        if (com.calvodex.servicedesk.mail.core.EmailCommandConfig.getEmailCommandConfig().isZiaParserEnabled()) {
            portals.add(com.calvodex.mdh.MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
        }
        return portals;
    }

    /** How many help desks may have the parser on: the program runs one (no several-help-desk licence). */
    public static int getMaxZiaParserEnabledPortals() {
        return 1;
    }

    public boolean parserDataJsonFileExists() {
        return new File(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset"
                + File.separator + "parser-data-" + MDHThreadLocal.getHelpdesk() + ".json").exists();
    }

    /** The parser's data (the file above) of the current portal; null while it was not trained. */
    public org.json.JSONObject readParserDataJson() throws Exception {
        File file = new File(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset"
                + File.separator + "parser-data-" + MDHThreadLocal.getHelpdesk() + ".json");
        if (!file.exists()) {
            return null;
        }
        return new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8));
    }
}
