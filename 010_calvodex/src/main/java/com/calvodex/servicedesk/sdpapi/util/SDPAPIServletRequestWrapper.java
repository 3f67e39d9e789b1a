package com.calvodex.servicedesk.sdpapi.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * An API call's request with some of its parameters given other values (the map's, name to values), which no file of
 * the tree held: written from its caller, the MSP edition's authentication util, which hands on a call with an empty
 * "domain".
 */
public class SDPAPIServletRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String[]> parameters;

    public SDPAPIServletRequestWrapper(HttpServletRequest request, Map parameters) {
        super(request);
        this.parameters = new HashMap<String, String[]>(request.getParameterMap());
        this.parameters.putAll(parameters);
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
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }
}
