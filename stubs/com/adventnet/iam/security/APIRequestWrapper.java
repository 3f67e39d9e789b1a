// Stand-in for the security layer (com.adventnet.iam.security): a request made by the v3 API
// itself (a URI, a security filter context and parameters) so that an API call goes through the
// same security validation as a request from outside. Everything else is read from the request of
// the current thread, if there is one.
package com.adventnet.iam.security;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class APIRequestWrapper extends SecurityRequestWrapper {

    private final String uri;
    private final String context;
    private final Map<String, String[]> parameters;
    private final Map<String, Object> attributes = new HashMap<>();
    private String method = "GET";

    public APIRequestWrapper(String uri, String context, Map<String, String[]> parameters) {
        super(SecurityUtil.getCurrentRequest() != null ? SecurityUtil.getCurrentRequest() : noRequest());
        this.uri = uri;
        this.context = context;
        this.parameters = parameters == null ? Collections.emptyMap() : parameters;
    }

    private static HttpServletRequest noRequest() {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, m, args) -> m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : m.getReturnType() == long.class ? 0L : null);
    }

    public String getContext() {
        return context;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRequestURI() {
        return uri;
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public String getContentType() {
        return null;
    }
}
