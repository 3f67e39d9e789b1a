/*
 * Describes one API operation on an entity, built from a JSON definition or copied from another
 * operation, and keeps static tables that map the five default operation names to HTTP methods and
 * URL tokens to operation names. The JSON constructor lowercases the name and derives the method,
 * the internal name and whether the call needs an ID. getPathForOpertion turns an operation name
 * into a URL path. equals and hashCode compare only bulk, internalName, method, name and
 * withoutID, so roles, urlToken, published and implied never affect equality.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class Operation
{
	protected String name  = null;
	protected List<String> roles = new ArrayList<String>();
	protected String method = "";
	protected boolean bulk = false;
	private boolean published = false;
	protected String internalName  = null;
	protected boolean isConvenienceOp = false;
	protected boolean withoutID = false;
	protected boolean implied = false;
	protected String urlToken  = null;
	static final Map<String,String> DEFAULT_NAME_VS_METHOD;
	public static final Map<String,String> DEFAULT_OPERATIONS_NAME_MAP = new HashMap<>();
	public static final List<String> DEFAULT_OPERATIONS = Arrays.asList("add","edit","delete","get","get_list");
	
	static
	{
		Map<String,String> tempMap = new HashMap<String,String>();
		tempMap.put("add","post");
		tempMap.put("edit","put");
		tempMap.put("delete","delete");	//No I18N
		tempMap.put("get","get");
		tempMap.put("get_list","get");	//No I18N
		DEFAULT_NAME_VS_METHOD = Collections.unmodifiableMap(tempMap);
		// Each key of the default-operations map is registered under a token with one leading
		// underscore, for example "merge" is stored as "_merge" -> "merge"; a key that already
		// starts with "_" is used unchanged.
		Set<String> nameSet = PreDefaultEntityHandler.DefaultOperations.OPERATIONS_MAP.keySet();
		for(String name : nameSet)
		{
			String urlToken = name;
			if(! urlToken.startsWith("_"))
			{
				urlToken = "_" + urlToken;
			}
			DEFAULT_OPERATIONS_NAME_MAP.put(urlToken, name);
		}
		// These puts run after the loop, so they replace any same token the loop added; "_links"
		// maps to itself with the underscore kept.
		DEFAULT_OPERATIONS_NAME_MAP.put("_images", "images");
		DEFAULT_OPERATIONS_NAME_MAP.put("_upload", "upload");
		DEFAULT_OPERATIONS_NAME_MAP.put("_links", "_links");
	}
	public Operation() {
	}
	
	public Operation(JSONObject operationJSON) {
		// optString yields an empty string when "name" is missing, so name is never null after
		// this line and the lowercase calls below are reached.
		name = operationJSON.optString("name").toLowerCase();	//No I18N
		JSONArray rolesArr = operationJSON.has("roles") ? operationJSON.getJSONArray("roles") : null; //No I18N
		if ( rolesArr != null )
		{
			int len = rolesArr.length();
			for ( int i  = 0; i <len; i++ )
			{
				Object role = rolesArr.get(i);
				roles.add(role.toString());
			}
		}
		if ( operationJSON.has("method") )
		{
			method = operationJSON.optString("method");	//No I18N
		}
		else
		{
			method = "get";	//No I18N
		}
		internalName = name.toLowerCase();
		// For a default name the method from the JSON is replaced by the fixed one and
		// internalName stays the bare name; any other name gets its method appended, so "merge"
		// with "post" becomes "merge_post" and the same name under two methods stays distinct.
		if(DEFAULT_NAME_VS_METHOD.containsKey(name))
		{
			method = DEFAULT_NAME_VS_METHOD.get(name);
		}
		else
		{
			internalName=name.toLowerCase()+"_"+method;	//No I18N
		}
		bulk =  operationJSON.optBoolean("bulk");	//No I18N
		// isConvenienceOperation recomputes this from name on each call rather than reading this
		// field.
		if ( !DEFAULT_OPERATIONS.contains(name) ) 
		{
			isConvenienceOp = true;
		}
		withoutID =  operationJSON.optBoolean("without_id");	//No I18N
		// An explicit without_id in the JSON is kept; when it is absent, add and get_list default
		// to true, edit, delete and get default to false, and every other name keeps optBoolean's
		// false.
		if((name.equalsIgnoreCase("add") || name.equalsIgnoreCase("get_list")) && !operationJSON.has("without_id")) { //No I18N
			withoutID = true;
		}
		else if((name.equalsIgnoreCase("edit") || name.equalsIgnoreCase("delete") || name.equalsIgnoreCase("get")) && !operationJSON.has("without_id")) { //No I18N
			withoutID = false;
		}
		// optString gives an empty string when url_token is missing, so a JSON-built operation has
		// a non-null urlToken.
		urlToken =  operationJSON.optString("url_token");	//No I18N
		published = operationJSON.optBoolean("publish_api");	//No I18N
	}
	/**
	 * copy constructor
	 * @param op
	 */
	public Operation(Operation op) {
		this.name = op.getName();
		this.bulk = op.isBulk();
		this.internalName = op.getInternalName();
		this.isConvenienceOp = op.isConvenienceOperation();
		this.method = op.getMethod();
		this.implied = op.implied;
		// The copy gets its own roles list, so adding or removing roles on one operation leaves
		// the other's list unchanged.
		this.roles = new ArrayList<String>();
		this.roles.addAll(op.getRoles());
		this.withoutID = op.withoutID;
		this.urlToken = op.urlToken;
		this.published = op.published;
	}
	/**
	 * returns name of the operation.
	 * @return
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Returns HTTP method allowed for this operation.
	 * @return
	 */
	public String getMethod() {
		return method;
	}
	/**
	 * returns allowed roles for operation.
	 * @return
	 */
	public List<String> getRoles()
	{
		// Returns the live list, so changes a caller makes to it alter this operation's roles.
		return roles;
	}
	/**
	 * Returns internal name used for this operation.
	 * @return
	 */
	public String getInternalName() {
		return internalName;
	}
	/**
	 * returns true if operation is bulk.
	 * @return
	 */
	public boolean isBulk()
	{
		return bulk;
	}
	/**
	 * returns true if the operation does not use ID for operation
	 * @return
	 */
	/** An operation that the API publishes (publish_api), as an entity is published. */
	public boolean isPublished() {
		return published;
	}

	public boolean isWithoutID() {
		return withoutID;
	}
	/**
	 * returns true if the operation is convenience operation.
	 * @return
	 */
	public boolean isConvenienceOperation() {
		return !DEFAULT_OPERATIONS.contains(name);
	}
	
	public String getUrlToken() {
		return urlToken;
	}
	/**
	 * returns true if operation is implied.
	 * @return
	 */
	public boolean isImplied() {
		return implied;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (bulk ? 1231 : 1237);
		result = prime * result + ((internalName == null) ? 0 : internalName.hashCode());
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (withoutID ? 1231 : 1237);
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
		if (bulk != other.bulk)
			return false;
		if (internalName == null) {
			if (other.internalName != null)
				return false;
		} else if (!internalName.equals(other.internalName))
			return false;
		if (method == null) {
			if (other.method != null)
				return false;
		} else if (!method.equals(other.method))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (withoutID != other.withoutID)
			return false;
		return true;
	}
	
	/**
	 * The five default names map to the prefix itself, and any other name gets a "/_" segment
	 * unless it already begins with "_": prefix "/requests" with "merge" gives "/requests/_merge",
	 * with "_links" gives "/requests/_links", with "get" gives "/requests". The comparison is
	 * case-sensitive, so "GET" is treated as a custom operation.
	 */
	public static String getPathForOpertion ( String prefixPath , String operation ) {
		if ( operation.equals("add") || operation.equals("edit") || operation.equals("get_list") || operation.equals("delete") || operation.equals("get")) {	//NO I18N
			return prefixPath;
		}
		String seperator = "/" + ( operation.startsWith("_") ? "":"_");	//NO I18N
		return prefixPath +	seperator + operation;
	}
	
}
