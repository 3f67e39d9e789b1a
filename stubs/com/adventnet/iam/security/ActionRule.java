// Stand-in for the security layer (com.adventnet.iam.security): the rule of one action (HTTP
// method and operation) of a URL: whether it needs a signed-in user, the roles allowed to call it
// and the JSON template, if any, that its input_data must follow.
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionRule {

    private final String method;
    private final String operation;
    private final List<String> roles;
    private final String inputTemplate;
    private final boolean authenticationRequired;
    private String path;
    private final Map<String, String> customAttributes = new HashMap<>();

    public ActionRule(String method, String operation, List<String> roles, String inputTemplate, boolean authenticationRequired) {
        this.method = method;
        this.operation = operation;
        this.roles = roles;
        this.inputTemplate = inputTemplate;
        this.authenticationRequired = authenticationRequired;
    }

    /** Whether a request from outside must come from a signed-in user. */
    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    public String getMethod() {
        return method;
    }

    public String getOperation() {
        return operation;
    }

    /** The roles allowed, or null when any user may call the action. */
    public List<String> getRoles() {
        return roles;
    }

    /** The path pattern of the URL rule that holds the action. */
    public String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }

    /** An attribute of the rule's url element beyond those the layer reads itself (such as ids-url-id), else null. */
    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }

    void setCustomAttribute(String name, String value) {
        customAttributes.put(name, value);
    }

    public String getInputTemplate() {
        return inputTemplate;
    }

    @Override
    public String toString() {
        return "ActionRule{method=" + method + ", operation=" + operation + ", roles=" + roles + "}";
    }
}
