package com.calvodex.servicedesk.framework.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The input of a server-side operation as request parameters, whether it came from a web request or from
 * another caller (an API's input, a settings page's values): the parameters given, else those of the web
 * request it wraps, and attributes that the operation hands back (its StatusMessage).
 */
public class SDRequestWrapper {

	private final Map parameters;

	private final HttpServletRequest baseObj;

	private final Map<String, Object> attributes = new HashMap<>();

	public SDRequestWrapper(Map parameters) {
		this(parameters, null);
	}

	public SDRequestWrapper(Map parameters, HttpServletRequest baseObj) {
		this.parameters = parameters == null ? new HashMap() : parameters;
		this.baseObj = baseObj;
	}

	/** The parameter's value as text; the web request's when the input doesn't give it. */
	public String getParameter(String name) {
		Object value = parameters.get(name);
		if (value == null && baseObj != null) {
			return baseObj.getParameter(name);
		}
		return value == null ? null : String.valueOf(value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/** The web request wrapped, or null. */
	public HttpServletRequest getBaseObj() {
		return baseObj;
	}
}
