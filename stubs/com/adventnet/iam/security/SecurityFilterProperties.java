// Stand-in for the security layer (com.adventnet.iam.security): the URL rules of one security
// filter context. A context has properties only once they are created for it; getInstance gives
// null otherwise, and the v3 API then validates nothing.
package com.adventnet.iam.security;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityFilterProperties {

    private static final Map<String, SecurityFilterProperties> INSTANCES = new ConcurrentHashMap<>();

    private final List<URLRule> urlRules;

    public SecurityFilterProperties(String context, List<URLRule> urlRules) {
        this.urlRules = urlRules;
        INSTANCES.put(context, this);
    }

    public static SecurityFilterProperties getInstance(String context) {
        return context == null ? null : INSTANCES.get(context);
    }

    /** The contexts that have security properties. */
    public static java.util.Set<String> getServiceWebContexts() {
        return INSTANCES.keySet();
    }

    public URLRule getURLRule(String uri) {
        for (URLRule rule : urlRules) {
            if (rule.matches(uri)) {
                return rule;
            }
        }
        return null;
    }
}
