package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** The layouts of a template. */
public class Layouts {

    private final List<Layout> layouts = new ArrayList<>();

    public static Layouts parse(JSONArray json) {
        Layouts layouts = new Layouts();
        for (int i = 0; json != null && i < json.length(); i++) {
            layouts.layouts.add(Layout.parse(json.getJSONObject(i)));
        }
        return layouts;
    }

    /** The fields of every layout. */
    public List<LayoutField> getFields() {
        List<LayoutField> fields = new ArrayList<>();
        layouts.forEach(layout -> fields.addAll(layout.getFields()));
        return fields;
    }
}
