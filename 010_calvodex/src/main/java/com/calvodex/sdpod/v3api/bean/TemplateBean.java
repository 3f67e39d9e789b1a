package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/** A template of an entity: the entity's values it fills in and its form layouts. */
public class TemplateBean extends EntityBeanObject {

    public JSONArray getLayouts() {
        return optJSONArray("layouts");
    }
}
