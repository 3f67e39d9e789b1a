/*
 * Holds fixed lookup tables for custom modules and their fields: entity kinds, the field keys,
 * operations and list parameters named for non-login use, and the per-type field metadata. Each
 * CustomFieldType constant ties a display name to a CustomDataType, a length, an API name and a
 * shared constraint map. Its constructor derives the selectable flag, API type, report type and
 * admin label from the display name through private static helpers, so those values depend only on
 * that name. getFieldType goes the other way, from a display string back to a constant.
 */
package com.calvodex.common.util;

import com.calvodex.sdpod.v3api.entity.Constraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomModuleConstants {
    public enum CustomEntityType {
        DEFAULT,
        WEB_TAB,
        CONFIGURATION,
        PROCESS,
        SUB_FORM,
        CUSTOM_FORM,
        SUB_ENTITY,
        HIDDEN,
        ASSOCIATION,
        ;
    }

    /**
     * Membership tests on these ArrayLists scan every entry, and the match is exact and
     * case-sensitive against the listed keys.
     */
    public static final List<String> NON_LOGIN_NOT_SUPPORTED_FIELDS = new ArrayList<>(Arrays.asList(
        "configurations",
        "sub_entities",
        "permission",
        "created_by",
        "can_be_referred",
        "is_default",
        "category",
        "created_time",
        "parent",
        "can_associate",
        "mailconfigurations",
        "attachments",
        "loaded"
    ));

    public static final List<String> NON_LOGIN_SUPPORTED_CONVENIENCE_OPERATIONS = new ArrayList<>(Arrays.asList(
        "metainfo",
        "download",
        "allowed_values",
        "allowed_values_for_fields",
        "_get_captcha",
        "_sendOTP",
        "get_topic_tree",
        "metadata"
    ));

    public static final List<String> NON_LOGIN_LIST_INFO_TEMPLATE = new ArrayList<>(Arrays.asList(
        "row_count",
        "start_index",
        "end_index",
        "page",
        "sort_field",
        "sort_order",
        "search_criteria",
        "fields_required",
        "get_total_count"
    ));

    public static final String SUB_FORM_FOR_VALIDATION = "sub_form_for_validation";
	public static final String CM_FIELDS = "cm_fields";
	public static final String NON_LOGIN_FIELDS = "non_login_fields";
	public static final String NON_LOGIN_FILTERS = "non_login_filters";
	public static final String NONLOGIN = "nonlogin";
    /**
     * Several logical types share one database type, for example DATE, PICK, ATTACH and MEMORY are
     * all BIGINT, but each constant still gets its own column name.
     */
    public enum CustomDataType {
        CHAR("CHAR"),
        LONG("BIGINT"),
        DOUBLE("DOUBLE"),
        DATE("BIGINT"),
        PICK("BIGINT"),
        BOOLEAN("BOOLEAN"),
        ATTACH("BIGINT"),
        MEMORY("BIGINT");

        private final String dbDataType;
        private final String columnName;
        CustomDataType(String dbDataType) {
            this.dbDataType = dbDataType;
            // The column name is built from the enum constant's name, not from the database type,
            // so LONG gives "UDF_LONG" while its database type is "BIGINT".
            this.columnName = "UDF_"+this.name();
        }

        public String getDBDataType(){
            return this.dbDataType;
        }

        public String getColumnName(){
            return this.columnName;
        }

        /**
         * Relies on Enum.valueOf, so the argument must be the exact constant name such as "CHAR";
         * an unknown name throws IllegalArgumentException and null throws NullPointerException.
         */
        public static CustomDataType getByName(String dataTypeStr) {
            return CustomDataType.valueOf(dataTypeStr);
        }
    }

    /**
     * Each map is built by double-brace initialisation and then wrapped unmodifiable, so any put
     * on it throws UnsupportedOperationException. Keys are the constraint strings from
     * Constraint.FieldConstraint, and all values are text.
     */
    public static final Map<String, String> EMAIL_CONSTRAINTS = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(Constraint.FieldConstraint.MAX_LENGTH.getConstraintStr(), "100");
        put(Constraint.FieldConstraint.REGEX.getConstraintStr(), "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$");
    }});

    public static final Map<String, String> PHONE_CONSTRAINTS = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(Constraint.FieldConstraint.MAX_LENGTH.getConstraintStr(), "30");
        // Accepts one or more digits, letters, hyphens, parentheses, spaces or plus signs, so "+1
        // (555) 010-0000" passes and an empty string does not.
        put(Constraint.FieldConstraint.REGEX.getConstraintStr(), "^([0-9A-Za-z\\-\\(\\)\\ \\+])+$");
    }});

    public static final Map<String, String> URL_CONSTRAINTS = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(Constraint.FieldConstraint.MAX_LENGTH.getConstraintStr(), "500");
    }});

    public static final Map<String, String> PERCENT_CONSTRAINTS = Collections.unmodifiableMap(new HashMap<String, String>(){{
        // Allows an optional sign, up to five integer digits and an optional fraction of one or
        // two digits, so "12345.67" matches but "123456" and "1.234" do not.
        put(Constraint.FieldConstraint.REGEX.getConstraintStr(), "^[-+]?[0-9]{0,5}(\\.[0-9]{1,2})?$");
    }});

    public static final Map<String, String> DECIMAL_CONSTRAINTS = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(Constraint.FieldConstraint.REGEX.getConstraintStr(), "^[-+]?[0-9]{0,13}(\\.[0-9]+)?");
        // Besides the regex this map carries a "precision" entry, a key that is not taken from
        // Constraint.FieldConstraint.
        put("precision", "2");
    }});

    public static final Map<String, String> SINGLE_LINE_CONSTRAINTS =  Collections.unmodifiableMap(new HashMap<String, String>(){{
        // These values are "$(...)" tokens or the literal string "null" rather than numbers, so a
        // reader of the map must not parse them directly as integers.
        put(Constraint.FieldConstraint.MAX_LENGTH.getConstraintStr(), "$(sline_char_limit)");
        put(Constraint.FieldConstraint.MIN_LENGTH.getConstraintStr(), "null");
    }});

    public static final Map<String, String> MULTI_LINE_CONSTRAINTS =  Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(Constraint.FieldConstraint.MAX_LENGTH.getConstraintStr(), "$(mline_char_limit)");
    }});

    public static final Map<String, String> NUMERIC_CONSTRAINTS =  Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(Constraint.FieldConstraint.NUM_RANGE.getConstraintStr(), "null");
    }});

    public static final Map<String, String> MULTI_SELECT_CONSTRAINTS = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(Constraint.FieldConstraint.MAX_VALUES.getConstraintStr(), "$(max_multi_select_options_allowed_to_select)");
    }});

    public static final Map<String, String> CHECK_BOX_CONSTRAINTS = Collections.unmodifiableMap(new HashMap<String, String>(){{
        put(Constraint.FieldConstraint.MAX_VALUES.getConstraintStr(), "$(max_checkbox_options_allowed_to_select)");
    }});


    /**
     * Constants whose last argument is null, such as PICK_LIST, RADIO and DATE, return null from
     * getConstraints. maxLength is -1 for DECIMAL, BOOLEAN, ATTACHMENT and HTML, and 0 for the two
     * sub types.
     */
    public enum CustomFieldType {
        SINGLE_LINE("Single Line", CustomDataType.CHAR, 250, "udf_sline", SINGLE_LINE_CONSTRAINTS),
        MULTI_LINE("Multi Line", CustomDataType.CHAR, 4000, "udf_mline", MULTI_LINE_CONSTRAINTS),
        PICK_LIST("Pick List", CustomDataType.PICK, 250, "udf_pick", null),
        MULTI_SELECT("MultiSelect", CustomDataType.PICK, 250,  "udf_multiselect",  MULTI_SELECT_CONSTRAINTS),
        RADIO("Radio", CustomDataType.PICK, 250, "udf_pick", null),
        CHECK_BOX("CheckBox", CustomDataType.PICK, 250, "udf_multiselect", CHECK_BOX_CONSTRAINTS),
        DECIMAL("Decimal", CustomDataType.DOUBLE, -1, "udf_decimal", DECIMAL_CONSTRAINTS),
        NUMERIC("Numeric", CustomDataType.LONG, 19, "udf_long", NUMERIC_CONSTRAINTS),
        DATE_TIME("Date/Time", CustomDataType.DATE, 19, "udf_date", null),
        DATE("Date", CustomDataType.DATE, 19, "udf_date", null),
        BOOLEAN("Boolean", CustomDataType.BOOLEAN, -1, "udf_boolean", null),
        PERCENT("Percentage", CustomDataType.DOUBLE, 6, "udf_percent", PERCENT_CONSTRAINTS),
        ATTACHMENT("Attachment", CustomDataType.ATTACH, -1, "udf_attach", null),
        PHONE("Phone",CustomDataType.CHAR, 19, "udf_phone", PHONE_CONSTRAINTS),
        HTML("Html",CustomDataType.CHAR, -1, "udf_html", null),
        URL("Url",CustomDataType.CHAR, 50, "udf_url", URL_CONSTRAINTS),
        EMAIL("Email",CustomDataType.CHAR, 50, "udf_email", EMAIL_CONSTRAINTS),
        COLOR("Color",CustomDataType.CHAR, 7, "udf_color", null),
        /**
         * MEMORY maps to CustomDataType.LONG, so its column name is "UDF_LONG" and not
         * "UDF_MEMORY".
         */
        MEMORY("Memory", CustomDataType.LONG, 19, "udf_memory", null),
        /**
         * SUB_FORM and SUB_ENTITY have a null data type, so getDBDataType and getColumnName throw
         * NullPointerException on them.
         */
        SUB_FORM("Sub Form", null, 0,null, null),
        SUB_ENTITY("Sub Entity", null, 0,null, null),
        ;

        private final String name;
        private final CustomDataType dataType;
        private final int maxLength;
        private final boolean selectable;
        private final String apiName;
        private final String apiType;
        private final String reportDataType;
        private final String adminLabel;
        private final Map<String, String> constraints;

        /**
         * The static helpers called here receive only the display name, so two constants with the
         * same name would always get the same derived values.
         */
        CustomFieldType(String name, CustomDataType dataType, int maxLength, String apiName, Map<String, String> constraints) {
            this.name = name;
            this.dataType = dataType;
            this.maxLength = maxLength;
            this.apiName = apiName;
            this.selectable = isSelectable(name);
            this.apiType = getApiFieldType(name);
            this.reportDataType = getReportDataTypeId(name);
            this.adminLabel = getAdminLabel(name);
            this.constraints = constraints;
        }

        public String getDBDataType(){
            return this.dataType.getDBDataType();
        }

        public String getFieldName() {
            return this.name;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public String getColumnName() {
            return dataType.getColumnName();
        }

        /**
         * Both getters return the same apiName. PICK_LIST and RADIO share "udf_pick", MULTI_SELECT
         * and CHECK_BOX share "udf_multiselect", and DATE_TIME and DATE share "udf_date", so this
         * value cannot tell those pairs apart.
         */
        @Deprecated
        public String getApiName() {
            return this.apiName;
        }

        @Deprecated
        public String getNewAPIName() {
            return this.apiName;
        }

        public Map<String, String> getConstraints() {
            return constraints;
        }

        /**
         * Matches against the display name, not the enum name, so "Pick List" resolves but
         * "PICK_LIST" throws IllegalArgumentException. Null input returns null instead of
         * throwing.
         */
        public static CustomFieldType getFieldType(String fieldTypeStr) {
            if(fieldTypeStr == null) return null;
            // When "Field" appears anywhere, the last five characters are cut and the rest is
            // trimmed: "Numeric Field" becomes "Numeric" and then resolves to NUMERIC.
            if(fieldTypeStr.contains("Field")) {
                fieldTypeStr = fieldTypeStr.substring(0, fieldTypeStr.length()-5).trim();
            }
            for (CustomFieldType udfEnum: CustomFieldType.values()) {
                if (udfEnum.name.equals(fieldTypeStr)) {
                    return udfEnum;
                }
            }
            throw new IllegalArgumentException("No Enum const for udf type str : "+ fieldTypeStr);
        }

        public boolean isSelectable() {
            return selectable;
        }

        public String getApiType() {
            return apiType;
        }
        public String getReportDataType() {
            return reportDataType;
        }
        public String getAdminLabel() {
            return adminLabel;
        }

        /**
         * True only for the four names backed by CustomDataType.PICK: Pick List, Radio,
         * MultiSelect and CheckBox.
         */
        private static boolean isSelectable(String name){
            if (name.equals("Pick List") || name.equals("Radio") || name.equals("MultiSelect")
                    || name.equals("CheckBox") ) {
                return true;
            }
            return false;
        }

        /**
         * Anything not matched stays "string", which covers Single Line, Multi Line, Pick List,
         * Radio, Phone, Url and Attachment.
         */
        private static String getApiFieldType(String name){
            String type = "string";
            if (name.contains("Numeric")) {
                type = "long";
            } else if (name.contains("Decimal") || name.contains("Percentage")) {
                type = "double";
            } else if(name.contains("Date/Time")){
                type = "datetime";
            } else if(name.contains("Date")) {
                type = "date";
            } else if("MultiSelect".equals(name)||"CheckBox".equals(name)) {
                type = "multi_select";
            } else if("Boolean".equals(name)) {
                type = "boolean";
            } else if("Color".equals(name)){
                type="color";
            }else if("Html".equals(name)){
                type="html";
            }else if("Memory".equals(name)){
                type="memory";
            }else if("Email".equals(name)){
                type="email";
            }
            // This check sits outside the else-if chain, so "Sub Form" falls through to "string"
            // first and is then overwritten; "Sub Entity" keeps "string".
            if("Sub Form".equals(name)) {
                type = "sub_form";
            }
            return type;
        }

        /**
         * Only four report types are produced. For example "Date" and "Percentage" fall back to
         * java.lang.String, because only "Date/Time" and "Decimal" are tested for the date and
         * double types.
         */
        private static String getReportDataTypeId(String name) {
            String type = "java.lang.String";
            if (name.contains("Numeric") || "Refer Entity".equals(name)) {
                type = "java.lang.Long";
            } else if(name.contains("Date/Time")) {
                type = "java.util.Date";
            } else if(name.contains("Decimal")) {
                type = "java.lang.Double";
            } else if("Boolean".equals(name)) {
                type = "java.lang.Boolean";
            }
            return type;
        }

        /**
         * "Percentage" is labelled "Decimal Field", and any name not listed, such as "Phone" or
         * "Pick List", gets "Text Field". Because equals is used for "Date/Time" and "Date", the
         * order of those two tests does not matter here.
         */
        private static String getAdminLabel(String name) {
            String type = "Text Field";
            if (name.contains("Numeric")) {
                type = "Numeric Field";
            } else if (name.contains("Decimal")||name.equals("Percentage")) {
                type = "Decimal Field";
            } else if("Boolean".equals(name)) {
                type = "Boolean Field";
            } else if("Date/Time".equals(name)) {
                type = "Date/Time Field";
            } else if("Date".equals(name)) {
                type = "Date Field";
            } else if("Attachment".equals(name)) {
                type = "Attachment Field";
            } else if("Html".equals(name)) {
                type = "HTML Field";
            }
            return type;
        }
    }
}
