package com.calvodex.common.util;

/**
 * The properties of a field of the v3 API as a ColumnAliases row keeps them: some in a column of their
 * own, the rest in the row's MISC_PROPERTIES JSON, under their name.
 */
public enum ApiFieldPropertyConstants {
    NAME("API_NAME"),
    DISPLAY_NAME("ALIASNAME"),
    TYPE("FIELD_TYPE"),
    FORM_FIELD("FORM_FIELD"),
    ENTITY("REFERENCE_ENTITY_ID"),
    SINGULAR_NAME("MISC_PROPERTIES"),
    DISPLAY_TYPE("MISC_PROPERTIES"),
    GROUP("MISC_PROPERTIES"),
    READONLY("MISC_PROPERTIES"),
    INTERNAL("MISC_PROPERTIES"),
    EDITABLE("MISC_PROPERTIES"),
    LISTVIEW_DEFAULT("MISC_PROPERTIES"),
    IS_REMOVABLE("MISC_PROPERTIES"),
    COLLECTION("MISC_PROPERTIES"),
    TUPLE_PROPERTIES("MISC_PROPERTIES"),
    ADD_REFERENCE_ENTITY("MISC_PROPERTIES");

    private final String columnName;

    ApiFieldPropertyConstants(String columnName) {
        this.columnName = columnName;
    }

    /** The property's name in a field's definition, e.g. "display_type". */
    public String getName() {
        return name().toLowerCase();
    }

    public String getColumnName() {
        return columnName;
    }
}
