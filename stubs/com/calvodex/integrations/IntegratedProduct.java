/*
 * Stand-in for the integrations framework's integrated product (another product whose records are synced),
 * which no registry serves: its name, its parameters by group (the group "default" holds, for instance, the
 * help desk "portal" that it feeds) and each module's last sync time.
 */
package com.calvodex.integrations;

import java.util.HashMap;
import java.util.Map;

public class IntegratedProduct {

    private final String name;
    private final Map<String, Map> params = new HashMap<>();
    private final Map<String, Long> lastSyncTimes = new HashMap<>();

    public IntegratedProduct(String name) {
        this.name = name;
        params.put("default", new HashMap());
    }

    public String getName() {
        return name;
    }

    /** The parameters, group name to that group's map of name to value. */
    public Map<String, Map> getParams() {
        return params;
    }

    /** The time (ms) the module was last synced; 0 when never. */
    public long getLastSyncTime(String module) {
        Long time = lastSyncTimes.get(module);
        return time == null ? 0L : time;
    }

    public void setLastSyncTime(String module, long time) {
        lastSyncTimes.put(module, time);
    }
}
