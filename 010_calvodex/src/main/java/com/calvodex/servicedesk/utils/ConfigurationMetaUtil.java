package com.calvodex.servicedesk.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * The fields that the configuration of a feature or a sub-entity may have (ConfigurationField: its
 * owner's kind and name or id, the field's name, type and whether it is internal), checking a given
 * configuration against them and giving its values their types.
 */
public class ConfigurationMetaUtil {

    private static Map<String, ConfigField> getConfigFieldMap(String ownerType, String owner) throws Exception {
        Map<String, ConfigField> fields = new LinkedHashMap<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows("ConfigurationField", new Criteria(Column.getColumn("ConfigurationField", "OWNER_TYPE"), ownerType, 0)
                .and(new Criteria(Column.getColumn("ConfigurationField", "OWNER"), owner, 0))).getRows("ConfigurationField");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            fields.put((String) row.get("NAME"), new ConfigField((String) row.get("NAME"), Boolean.TRUE.equals(row.get("INTERNAL")), (String) row.get("TYPE")));
        }
        return fields;
    }

    public static Map<String, ConfigField> getFeatureConfigFieldMap(String feature) throws Exception {
        return getConfigFieldMap("feature", feature);
    }

    public static Map<String, ConfigField> getSubEntityConfigFieldMap(Long subEntityId) throws Exception {
        return getConfigFieldMap("sub_entity", String.valueOf(subEntityId));
    }

    /** Refuses (4001) a value of the field that is not of its type. */
    public static void validateField(JSONObject config, ConfigField field, Long ownerId, Map<String, ConfigField> fields) throws Exception {
        Object value = config.opt(field.getName());
        if (value == null || value == JSONObject.NULL) {
            return;
        }
        String text = value.toString();
        boolean valid;
        switch (String.valueOf(field.getType())) {
            case "boolean":
                valid = "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
                break;
            case "long":
                valid = text.matches("-?\\d+");
                break;
            default:
                valid = true;
        }
        if (!valid) {
            throw new SDPAPIException(4001, field.getName());
        }
    }

    /** Gives the field's value its type (a boolean or number written as text becomes one). */
    public static void transformField(JSONObject config, ConfigField field, Long ownerId, Map<String, ConfigField> fields) throws Exception {
        Object value = config.opt(field.getName());
        if (value instanceof String) {
            if ("boolean".equals(field.getType())) {
                config.put(field.getName(), Boolean.parseBoolean((String) value));
            } else if ("long".equals(field.getType()) && ((String) value).matches("-?\\d+")) {
                config.put(field.getName(), Long.parseLong((String) value));
            }
        }
    }
}
