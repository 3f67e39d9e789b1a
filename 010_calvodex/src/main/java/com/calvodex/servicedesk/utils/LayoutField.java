package com.calvodex.servicedesk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field of a layout section: its name, whether it must be filled, and the roles that may view or
 * edit it ("permission": {"view_roles": [...], "edit_roles": [...]}; a field without one is open to
 * all). A template fills its value; a user's roles decide whether the user may use it.
 */
public class LayoutField {

    private final String name;
    private final boolean mandatory;
    private final JSONObject permission;
    private final JSONObject attributes;
    private Long id;
    private Object templateValue;
    private boolean userAllowed;

    LayoutField(JSONObject json) {
        this.name = json.optString("name", null);
        this.mandatory = json.optBoolean("mandatory");
        this.permission = json.optJSONObject("permission");
        this.attributes = json;
        this.id = json.has("id") ? json.optLong("id") : null;
    }

    /** The field as its section holds it: a change here changes the layout it was read from. */
    public JSONObject getAttributes() {
        return attributes;
    }

    /** The id of the module's field that it shows. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /** Whether the field's values must be unique ("unique"); null where the layout doesn't say. */
    public Boolean isUnique() {
        return attributes.has("unique") ? attributes.optBoolean("unique") : null;
    }

    public JSONObject getPermission() {
        return permission;
    }

    private String[] roles(String key) {
        JSONArray roles = permission == null ? null : permission.optJSONArray(key);
        if (roles == null) {
            return null;
        }
        String[] names = new String[roles.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = roles.getString(i);
        }
        return names;
    }

    public String[] getViewRoles() {
        return roles("view_roles");
    }

    public String[] getEditRoles() {
        return roles("edit_roles");
    }

    public void setTemplateValue(Object templateValue) {
        this.templateValue = templateValue;
    }

    public void setUserAllowed(boolean userAllowed) {
        this.userAllowed = userAllowed;
    }
}
