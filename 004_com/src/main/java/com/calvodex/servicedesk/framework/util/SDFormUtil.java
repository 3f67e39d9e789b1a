/*
 * Copies values between a form object and a DataObject by reflection, driven by one map of
 * "Table:COLUMN" keys to property names. loadFormToDO builds fresh rows, updateFormToDO writes
 * into the DataObject's first row of each table or adds a row, and updateDOTOForm copies column
 * values back onto the form. All three go through getProperty and setProperty, and each skips keys
 * without a colon. The class keeps no state between calls, so its single instance can be shared.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form to and from a DataObject by a map of "Table:COLUMN" to the form's property (its getX/setX). Two
 * entries of the map are no field pairs: "uvhPKColumn" names the primary key column ("Table:COLUMN") whose
 * generated value "uvhFKList" (an array of "Table:COLUMN") carries into the other tables' rows.
 */
public class SDFormUtil {

    /**
     * The class has no fields besides this one, so every caller can share the same instance.
     */
    private static final SDFormUtil INSTANCE = new SDFormUtil();

    public static SDFormUtil getInstance() {
        return INSTANCE;
    }

    /** A new DataObject: one new row per table of the map, with the form's non-null values. */
    public DataObject loadFormToDO(Object form, Hashtable map) throws Exception {
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Map<String, Row> rows = new LinkedHashMap<>();
        String pk = (String) map.get("uvhPKColumn");
        if (pk != null) {
            // The primary key's table goes into the LinkedHashMap before any other table, so its
            // row is added to the DataObject first.
            rows.put(pk.split(":")[0], new Row(pk.split(":")[0]));
        }
        for (Enumeration e = map.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // This skips "uvhPKColumn" and "uvhFKList", which are settings rather than field
            // pairs.
            if (key.indexOf(':') < 0) {
                continue;
            }
            String table = key.split(":")[0];
            // All keys of one table share one row: "Project:TITLE" and "Project:OWNER" both fill
            // the same "Project" row.
            Row row = rows.computeIfAbsent(table, Row::new);
            Object value = getProperty(form, (String) map.get(key));
            // A null property leaves the column unset on the new row.
            if (value != null) {
                row.set(key.split(":")[1], value);
            }
        }
        String[] fks = (String[]) map.get("uvhFKList");
        if (pk != null && fks != null) {
            // The key value is read back from the primary key's row after the form's values are
            // set. For example, with uvhPKColumn "Project:ID" and uvhFKList {"Task:PROJECTID"},
            // the Task row's PROJECTID gets whatever the Project row holds in ID.
            Object pkValue = rows.get(pk.split(":")[0]).get(pk.split(":")[1]);
            for (String fk : fks) {
                // A foreign-key table that no field pair names still gets a row of its own here.
                Row row = rows.computeIfAbsent(fk.split(":")[0], Row::new);
                row.set(fk.split(":")[1], pkValue);
            }
        }
        for (Row row : rows.values()) {
            dobj.addRow(row);
        }
        return dobj;
    }

    /** The DataObject's rows take the form's non-null values; a table of the map with no row gets one. */
    public DataObject updateFormToDO(DataObject dobj, Object form, Hashtable map) throws Exception {
        String pk = (String) map.get("uvhPKColumn");
        // The key value comes from the first row of the primary key's table already in the
        // DataObject. It is only used to link rows that are added below.
        Object pkValue = pk == null ? null : dobj.getFirstValue(pk.split(":")[0], pk.split(":")[1]);
        for (Enumeration e = map.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.indexOf(':') < 0) {
                continue;
            }
            String table = key.split(":")[0];
            Object value = getProperty(form, (String) map.get(key));
            // A null property is skipped, so the form can never clear a stored value.
            if (value == null) {
                continue;
            }
            // Only the first row of each table is written to.
            Row row = dobj.getFirstRow(table);
            if (row == null) {
                row = new Row(table);
                String[] fks = (String[]) map.get("uvhFKList");
                for (int i = 0; fks != null && i < fks.length; i++) {
                    // A row created for a table receives every foreign-key column of that table,
                    // set to the existing key, so it joins the same record.
                    if (fks[i].startsWith(table + ":")) {
                        row.set(fks[i].split(":")[1], pkValue);
                    }
                }
                row.set(key.split(":")[1], value);
                dobj.addRow(row);
            } else {
                row.set(key.split(":")[1], value);
                // updateRow runs once per key, so a table with three mapped columns is updated
                // three times.
                dobj.updateRow(row);
            }
        }
        return dobj;
    }

    /** The form's properties take the DataObject's values (first row of each table). */
    public Object updateDOTOForm(DataObject dobj, Object form, Hashtable map) throws Exception {
        for (Enumeration e = map.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Tables the DataObject does not hold are skipped, and those form properties keep
            // their current values.
            if (key.indexOf(':') < 0 || !dobj.containsTable(key.split(":")[0])) {
                continue;
            }
            Object value = dobj.getFirstValue(key.split(":")[0], key.split(":")[1]);
            if (value != null) {
                setProperty(form, (String) map.get(key), value);
            }
        }
        return form;
    }

    private Object getProperty(Object form, String property) throws Exception {
        for (Method m : form.getClass().getMethods()) {
            // The property name is used exactly as written, so "Title" finds getTitle. When no
            // getter matches, the result is null and the column is treated as empty.
            if (m.getName().equals("get" + property) && m.getParameterCount() == 0) {
                return m.invoke(form);
            }
        }
        return null;
    }

    private void setProperty(Object form, String property, Object value) throws Exception {
        // A setter whose parameter type accepts the value wins. Otherwise the last setter found
        // with that name is kept as the fallback.
        Method fallback = null;
        for (Method m : form.getClass().getMethods()) {
            if (m.getName().equals("set" + property) && m.getParameterCount() == 1) {
                Class<?> type = m.getParameterTypes()[0];
                if (type.isInstance(value)) {
                    m.invoke(form, value);
                    return;
                }
                fallback = m;
            }
        }
        if (fallback != null) {
            Class<?> type = fallback.getParameterTypes()[0];
            // Only three conversions exist: toString for String, longValue for Long (so Integer 5
            // becomes 5L), and Boolean.valueOf of the text, which is true only for "true" in any
            // case. For any other type the property is left unchanged.
            if (type == String.class) {
                fallback.invoke(form, value.toString());
            } else if (type == Long.class && value instanceof Number) {
                fallback.invoke(form, ((Number) value).longValue());
            } else if (type == Boolean.class || type == boolean.class) {
                fallback.invoke(form, Boolean.valueOf(value.toString()));
            }
        }
    }
}
