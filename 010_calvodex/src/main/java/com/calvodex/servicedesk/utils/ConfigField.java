package com.calvodex.servicedesk.utils;

/** A field of a feature's or sub-entity's configuration: its name, and whether it is the program's own (internal) and not set by users. */
public class ConfigField {

    private final String name;
    private final boolean internal;

    public ConfigField(String name, boolean internal) {
        this.name = name;
        this.internal = internal;
    }

    public String getName() {
        return name;
    }

    public boolean isInternal() {
        return internal;
    }
}
