/*
 * Stand-in for the two-factor and directory framework's request reader (a sign-in service, not rebuilt).
 */
package com.calvodex.ads.fw.common.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ServletRequestHandler {

    /** The request's parameters, each by its name with its (first) value. */
    public static JSONObject getRequestParameters(HttpServletRequest request) {
        JSONObject parameters = new JSONObject();
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            parameters.put(name, request.getParameter(name));
        }
        return parameters;
    }
}
