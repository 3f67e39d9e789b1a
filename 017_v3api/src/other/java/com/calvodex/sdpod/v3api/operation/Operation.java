/*
 * Describes one API operation of an entity (its name, HTTP method, roles and URL flags), built
 * from a JSON definition or copied from another operation. The static tables map the five default
 * operation names to HTTP methods and map underscore-prefixed URL tokens to operation names,
 * seeded from PreDefaultEntityHandler's default operations. Equality and hashing ignore roles, URL
 * token and the implied flag. getPathForOpertion builds the URL path an operation is reached at.
 */
package com.calvodex.sdpod.v3api.operation;

import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Operation {

	private static final Logger LOGGER = Logger.getLogger(Operation.class.getName());

	protected String name = null;
	protected List<String> roles = new ArrayList<String>();
	protected String method = new String();
	protected boolean bulk = false;
	protected String internalName = null;
	protected boolean isConvenienceOp = false;
	protected boolean withoutID = false;
	protected boolean implied = false;
	protected String urlToken = null;
	/**
	 * Fixed HTTP method for each default operation name; the JSON constructor lets it override any
	 * method the definition gives.
	 */
	static final Map<String, String> DEFAULT_NAME_VS_METHOD;
	public static final Map<String, String> DEFAULT_OPERATIONS_NAME_MAP;
	public static final List<String> DEFAULT_OPERATIONS;
	static {
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.put("add", "post");
		tempMap.put("edit", "put");
		tempMap.put("delete", "delete");
		tempMap.put("get", "get");
		tempMap.put("get_list", "get");
		DEFAULT_NAME_VS_METHOD = Collections.unmodifiableMap(tempMap);

		// Every key starts with an underscore, since the loop adds one where the name lacks it.
		DEFAULT_OPERATIONS_NAME_MAP = new HashMap<String, String>();
		DEFAULT_OPERATIONS = Arrays.asList("add", "edit", "delete", "get", "get_list");
		Set<String> nameSet = PreDefaultEntityHandler.DefaultOperations.OPERATIONS_MAP.keySet();
		for (String name : nameSet) {
			String urlToken = name;
			if (!urlToken.startsWith("_")) {
				urlToken = "_" + urlToken;
			}
			DEFAULT_OPERATIONS_NAME_MAP.put(urlToken, name);
		}
		DEFAULT_OPERATIONS_NAME_MAP.put("_images", "images");
		DEFAULT_OPERATIONS_NAME_MAP.put("_upload", "upload");
		DEFAULT_OPERATIONS_NAME_MAP.put("_links", "_links");
	}

	public Operation() {

	}

	public Operation(JSONObject operationJSON) {
		// optString yields an empty string when "name" is absent, so the lowercasing cannot fail
		// on a missing key.
		this.name = operationJSON.optString("name").toLowerCase();
		JSONArray rolesArr = operationJSON.has("roles") ? operationJSON.getJSONArray("roles") : null;
		if (rolesArr != null) {
			int len = rolesArr.length();
			for (int i = 0; i < len; i++) {
				Object role = rolesArr.get(i);
				this.roles.add(role.toString());
			}
		}

		// A definition without "method" is treated as a GET.
		if (operationJSON.has("method")) {
			this.method = operationJSON.optString("method");
		} else {
			this.method = "get";
		}
		// Example: name "Close" with no method gives method "get" and internal name "close_get";
		// name "EDIT" with method "post" gives method "put" and internal name "edit".
		this.internalName = this.name.toLowerCase();
		if (DEFAULT_NAME_VS_METHOD.containsKey(this.name)) {
			this.method = Operation.DEFAULT_NAME_VS_METHOD.get(this.name);
		} else {
			this.internalName = this.name.toLowerCase() + "_" + this.method;
		}
		this.bulk = operationJSON.optBoolean("bulk");

		// Any name outside the five defaults counts as a convenience operation.
		if (!DEFAULT_OPERATIONS.contains(name)) {
			isConvenienceOp = true;
		}
		withoutID = operationJSON.optBoolean("without_id");
		// When "without_id" is absent, "add" and "get_list" default to true; "edit", "delete" and
		// "get" stay false. An explicit value always wins.
		if ((name.equalsIgnoreCase("add") || name.equalsIgnoreCase("get_list")) && !operationJSON.has("without_id")) {
			withoutID = true;
		} else {
			if ((name.equalsIgnoreCase("edit") || name.equalsIgnoreCase("delete") || name.equalsIgnoreCase("get"))
					&& !operationJSON.has("without_id")) {
				withoutID = false;
			}
		}
		// Empty string when "url_token" is absent.
		urlToken = operationJSON.optString("url_token");
	}

	public Operation(Operation op) {
		this.name = op.getName();
		this.bulk = op.isBulk();
		this.internalName = op.getInternalName();
		this.isConvenienceOp = op.isConvenienceOperation();
		this.method = op.getMethod();
		this.implied = op.implied;
		// Roles go into a new list, so changing the copy's roles leaves the source's list
		// untouched.
		this.roles = new ArrayList<String>();
		this.roles.addAll(op.getRoles());
		this.withoutID = op.withoutID;
		this.urlToken = op.urlToken;
	}

	public String getName() {
		return name;
	}

	public String getMethod() {
		return method;
	}

	public List<String> getRoles() {
		return roles;
	}

	public String getInternalName() {
		return this.internalName;
	}

	public boolean isBulk() {
		return this.bulk;
	}

	public boolean isWithoutID() {
		return this.withoutID;
	}

	/**
	 * Recomputed from the name rather than read from the isConvenienceOp field.
	 */
	public boolean isConvenienceOperation() {
		/* fiter the operation either its get or _xxx */
		return !DEFAULT_OPERATIONS.contains(this.name);
	}

	public String getUrlToken() {
		return this.urlToken;
	}

	public boolean isImplied() {
		return this.implied;
	}

	/**
	 * Hashes the same five fields that equals compares, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.bulk ? 1231 : 1237);
		result = prime * result + ((this.internalName == null) ? 0 : this.internalName.hashCode());
		result = prime * result + ((this.method == null) ? 0 : this.method.hashCode());
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + (this.withoutID ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Operation other = (Operation) obj;
		if (this.bulk != other.bulk)
			return false;
		if (this.internalName == null) {
			if (other.internalName != null)
				return false;
		} else if (!this.internalName.equals(other.internalName))
			return false;
		if (this.method == null) {
			if (other.method != null)
				return false;
		} else if (!this.method.equals(other.method))
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		if (this.withoutID != other.withoutID) {
			return false;
		}
		return true;
	}

	/**
	 * Default operations use the prefix itself; others get "/_" plus the name. Example:
	 * "/requests" with "close" gives "/requests/_close", and with "_links" gives
	 * "/requests/_links".
	 */
	public static String getPathForOpertion(String prefixPath, String operation) {
		if (operation.equals("add") || operation.equals("edit") || operation.equals("get_list")
				|| operation.equals("delete") || operation.equals("get")) {
			return prefixPath;
		}
		String seperator = "/" + (!operation.startsWith("_") ? "_" : "");
		return prefixPath + seperator + operation;
	}
}
