/*
 * Parses a JSON array of layout objects into Layout instances, kept in array order, and flattens
 * them: getSections and getFields build a new list on each call by concatenating every layout's
 * sections or fields in that order.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;

/** The layouts of a template. */
public class Layouts {

    private final List<Layout> layouts = new ArrayList<>();

    public static Layouts parse(JSONArray json) {
        Layouts layouts = new Layouts();
        // A null array fails the loop test at once, giving empty layouts rather than an exception.
        for (int i = 0; json != null && i < json.length(); i++) {
            layouts.layouts.add(Layout.parse(json.getJSONObject(i)));
        }
        return layouts;
    }

    public void forEach(Consumer<Layout> action) {
        layouts.forEach(action);
    }

    /** The sections of every layout. */
    public List<LayoutSection> getSections() {
        List<LayoutSection> sections = new ArrayList<>();
        layouts.forEach(layout -> sections.addAll(layout.getSections()));
        return sections;
    }

    /** The fields of every layout. */
    public List<LayoutField> getFields() {
        List<LayoutField> fields = new ArrayList<>();
        layouts.forEach(layout -> fields.addAll(layout.getFields()));
        return fields;
    }
}
