package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/** A template of an entity: the entity's values it fills in and its form layouts. */
public class TemplateBean extends EntityBeanObject {

    public JSONArray getLayouts() {
        return optJSONArray("layouts");
    }

    /**
     * The values the template fills into its module's record: the object under the module's name (a
     * "problem_template" holds them under "problem"); an empty bean when it holds none.
     */
    public EntityBeanObject getModuleBean() {
        String name = getEntityOrRelationName();
        String module = name != null && name.endsWith("_template") ? name.substring(0, name.length() - "_template".length()) : null;
        org.json.JSONObject values = module == null ? null : optJSONObject(module);
        EntityBeanObject bean = new EntityBeanObject();
        if (values != null) {
            for (String key : values.keySet()) {
                bean.put(key, values.get(key));
            }
        }
        return bean;
    }
}
