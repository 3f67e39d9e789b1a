package com.calvodex.servicedesk.imports;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/** How an import of a module's records works; each module's agent implements it. */
public interface ImportAgent {

    /** The rule that finds the record that an imported row stands for, if there is one. */
    JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON);
}
