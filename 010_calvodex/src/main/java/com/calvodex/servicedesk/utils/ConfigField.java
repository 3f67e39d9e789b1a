package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Field;

/**
 * A field of a feature's or sub-entity's configuration: its name, its type (boolean, long or string),
 * and whether it is the program's own (internal) and not set by users. It is a field of the v3 API
 * (named, internal as given) that the API's place holders leave alone (PlaceHolderUtil.autoFill).
 */
public class ConfigField extends Field {

    private final String name;
    private final boolean internal;
    private final String type;

    public ConfigField(String name, boolean internal, String type) {
        super(new JSONObject().put("name", name).put("internal", internal));
        this.name = name;
        this.internal = internal;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public boolean isInternal() {
        return internal;
    }

    public String getType() {
        return type;
    }
}
