package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

/** The objects a job queued in this server hands to its executor beside its JSON input. */
public class JobInputObjectStore {

    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String key, Object value) {
        objects.put(key, value);
    }

    public Object getObject(String key) {
        return objects.get(key);
    }

    public boolean isEmpty() {
        return objects.isEmpty();
    }
}
