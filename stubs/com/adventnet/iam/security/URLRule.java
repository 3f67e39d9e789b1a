// Stand-in for the security layer (com.adventnet.iam.security): the rule of a URL pattern, with
// its action rules looked up by HTTP method and operation name.
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class URLRule {

    private final Pattern path;
    private final String actionParamName;
    private final Map<String, Map<String, ActionRule>> actionRuleLookupMap = new HashMap<>();

    public URLRule(String pathRegex, String actionParamName) {
        this.path = Pattern.compile(pathRegex);
        this.actionParamName = actionParamName;
    }

    public void addActionRule(ActionRule rule) {
        rule.setPath(getUrl());
        actionRuleLookupMap.computeIfAbsent(rule.getMethod().toUpperCase(), k -> new HashMap<>()).put(rule.getOperation(), rule);
    }

    public boolean matches(String uri) {
        return uri != null && path.matcher(uri).matches();
    }

    /** The URL pattern of the rule. */
    public String getUrl() {
        return path.pattern();
    }

    public String getActionParamName() {
        return actionParamName;
    }

    public Map<String, Map<String, ActionRule>> getActionRuleLookupMap() {
        return actionRuleLookupMap;
    }
}
