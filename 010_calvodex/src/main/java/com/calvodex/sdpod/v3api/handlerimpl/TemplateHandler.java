package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.LinkedHashSet;
import java.util.Set;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

/** The handler of an entity's templates (e.g. request_template): cached, and tied to the entity they fill in. */
public class TemplateHandler extends CachedEntityHandler {

    public TemplateHandler(Entity entity) {
        super(entity);
    }

    /** The entity the templates fill in: the template entity's name less its "_template". */
    public String getEntityNameForTemplate() throws SDPAPIException {
        String name = entity.getName();
        return name.endsWith("_template") ? name.substring(0, name.length() - "_template".length()) : name;
    }

    /** The tables whose changes drop the cached templates. */
    public Set<String> getTableListForCache() {
        return new LinkedHashSet<>(entity.getAllTables());
    }
}
