package com.adventnet.servicedesk.reports.utils;

/** A column that a report may show: its id and name, display name, data type and how its field is held. */
public class ColumnData {
    public String entity_name;
    public String COLUMN_ID;
    public String COLUMN_NAME;
    public String DISPLAY_NAME;
    /** "true" when the column is offered. */
    public String DISPLAY_STATUS;
    /** The Java class name of the column's values (java.lang.String, java.lang.Long, java.util.Date, …). */
    public String DATA_TYPE;
    public String href;
    public String client_meta_info_type;
    public String display_type;
    public boolean is_multi_select_field;
    public boolean is_encrypted_field;
    public boolean is_html_field;
    public boolean is_partial_field;
    public boolean is_db_column_available = true;
    /** The additional fields' holder, the group and the lookup field that the column is part of. */
    public String udf_holder;
    public String group_holder;
    public String partial_field_holder;
    public Object lookup_entity;
    public String lookup_entity_attribute;
}
