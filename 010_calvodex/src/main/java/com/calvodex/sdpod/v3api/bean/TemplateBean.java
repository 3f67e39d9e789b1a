package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/** A template of an entity: the entity's values it fills in and its form layouts. */
public class TemplateBean extends EntityBeanObject {

    public JSONArray getLayouts() {
        return optJSONArray("layouts");
    }

    /** The module whose records the template fills in. */
    public void setModule(EntityBeanObject module) {
        put("module", module);
    }

    /** Whether the template may be used ("inactive" unset or false). */
    public boolean isEnabled() {
        return !optBoolean("inactive");
    }

    /** Whether it is the module's default template ("is_default"). */
    public boolean isDefaultTemplate() {
        return optBoolean("is_default");
    }

    /** Whether the template is still a draft ("is_draft"). */
    public boolean isDraft() {
        return optBoolean("is_draft");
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
