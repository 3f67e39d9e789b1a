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
    private Object templateValue;
    private boolean userAllowed;

    LayoutField(JSONObject json) {
        this.name = json.optString("name", null);
        this.mandatory = json.optBoolean("mandatory");
        this.permission = json.optJSONObject("permission");
    }

    public String getName() {
        return name;
    }

    public boolean isMandatory() {
        return mandatory;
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
