package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A section of a layout: its fields, and the field whose records it shows (its "referrer"), if any. A
 * section that names a reusable section ("reusable_section": {"id": ...}) takes that section's fields.
 */
public class LayoutSection {

    private final String referrer;
    private final List<LayoutField> fields = new ArrayList<>();
    private JSONObject sectionJson;

    private LayoutSection(String referrer) {
        this.referrer = referrer;
    }

    public static LayoutSection parse(JSONObject json, Map<Long, LayoutSection> reusableSections) {
        LayoutSection section = new LayoutSection(json.optString("referrer", null));
        section.sectionJson = json;
        JSONObject reusable = json.optJSONObject("reusable_section");
        if (reusable != null && reusableSections != null && reusableSections.containsKey(reusable.optLong("id"))) {
            section.fields.addAll(reusableSections.get(reusable.optLong("id")).fields);
        }
        JSONArray fields = json.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            section.fields.add(new LayoutField(fields.getJSONObject(i)));
        }
        return section;
    }

    public String getReferrer() {
        return referrer;
    }

    public List<LayoutField> getFields() {
        return fields;
    }

    /** The section's id ("id"), null for a section that has none. */
    public Long getId() {
        return sectionJson.has("id") ? sectionJson.optLong("id") : null;
    }

    /** The section as its layout holds it. */
    public JSONObject getSectionJson() {
        return sectionJson;
    }

    public void setSectionJson(JSONObject sectionJson) {
        this.sectionJson = sectionJson;
    }

    /** Takes the given fields out of the section, and out of the layout that it was read from. */
    public void removeFields(List<LayoutField> removed) {
        fields.removeAll(removed);
        JSONArray json = sectionJson.optJSONArray("fields");
        for (int i = json == null ? -1 : json.length() - 1; i >= 0; i--) {
            for (LayoutField field : removed) {
                if (field.getAttributes() == json.opt(i)) {
                    json.remove(i);
                    break;
                }
            }
        }
    }
}
