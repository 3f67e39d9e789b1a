package com.calvodex.servicedesk.utils;

/**
 * A field of a feature's or sub-entity's configuration: its name, its type (boolean, long or string),
 * and whether it is the program's own (internal) and not set by users.
 */
public class ConfigField {

    private final String name;
    private final boolean internal;
    private final String type;

    public ConfigField(String name, boolean internal, String type) {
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
