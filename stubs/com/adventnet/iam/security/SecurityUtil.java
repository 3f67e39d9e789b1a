// Stand-in for the security layer (com.adventnet.iam.security): the request of the current thread
// and the validation of a request against the URL and action rules of its filter context.
package com.adventnet.iam.security;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SecurityUtil {

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    public static void setCurrentRequest(HttpServletRequest request) {
        CURRENT_REQUEST.set(request);
    }

    public static String getValidValue(String value, String defaultValue) {
        return value == null || value.trim().isEmpty() ? defaultValue : value;
    }

    /**
     * Finds the action rule of the request (URL rule, HTTP method, operation parameter) and checks
     * each JSON parameter against the action's input template. The checked values are kept in the
     * request's SecurityRequestWrapper, set as its attribute. A request that no rule allows is
     * refused.
     */
    public static void validateRequest(HttpServletRequest request) {
        String context = request instanceof APIRequestWrapper ? ((APIRequestWrapper) request).getContext() : request.getContextPath();
        SecurityFilterProperties properties = SecurityFilterProperties.getInstance(context);
        URLRule urlRule = properties == null ? null : properties.getURLRule(request.getRequestURI());
        if (urlRule == null) {
            throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        Map<String, ActionRule> actions = urlRule.getActionRuleLookupMap().get(request.getMethod().toUpperCase());
        String operation = getValidValue(request.getParameter(urlRule.getActionParamName()), "ZSEC_DEFAULT_OPERATION_VALUE");
        ActionRule action = actions == null ? null : actions.get(operation);
        if (action == null) {
            throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
        }
        SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
        request.setAttribute(SecurityRequestWrapper.class.getName(), wrapper);
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            String value = param.getValue() == null || param.getValue().length == 0 ? null : param.getValue()[0];
            if (value != null && value.trim().startsWith("{")) {
                JSONObject json;
                try {
                    json = new JSONObject(value);
                } catch (Exception e) {
                    throw new IAMSecurityException("JSON_PARSE_ERROR", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
                }
                if (action.getInputTemplate() != null) {
                    json = JSONTemplateRule.validateJSONObject(param.getKey(), json, action.getInputTemplate());
                }
                wrapper.putValidatedJSON(param.getKey(), json);
            }
        }
    }
}
