package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A form layout of a module: its sections ("sections": [...]) and their fields. */
public class Layout {

    private final List<LayoutSection> sections = new ArrayList<>();

    public static Layout parse(JSONObject json) {
        Layout layout = new Layout();
        JSONArray sections = json.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            layout.sections.add(LayoutSection.parse(sections.getJSONObject(i), null));
        }
        return layout;
    }

    public List<LayoutSection> getSections() {
        return sections;
    }

    public List<LayoutField> getFields() {
        List<LayoutField> fields = new ArrayList<>();
        sections.forEach(section -> fields.addAll(section.getFields()));
        return fields;
    }

    /** The layout's field of that name; null for none. */
    public LayoutField getField(String name) {
        for (LayoutField field : getFields()) {
            if (name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    /** The names of the layout's fields, in their order. */
    public List<String> getFieldNames() {
        List<String> names = new ArrayList<>();
        getFields().forEach(field -> names.add(field.getName()));
        return names;
    }
}
