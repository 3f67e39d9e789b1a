/*
 * Holds the declaration tables that APIReferEntityUtil reads to resolve refer-entity types by
 * reflection. Each entry pairs an entity key with a singleton to call, a method name and the exact
 * parameter types for that method. ID-lookup entries also carry a JSON attribute name between the
 * method name and the types. Every getter builds and returns a new map or list on each call, and
 * several of the maps are returned with no entries.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;
import com.calvodex.servicedesk.setup.util.ImpactUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class APIDeclarationsUtil implements APIDeclarationsInterface {
	/**
	 * Created on the first getInstance call. Because the constructor is protected, code outside
	 * this package that is not a subclass must go through getInstance.
	 */
	private static APIDeclarationsUtil declUtil = null;
	protected APIDeclarationsUtil() {
	}
	/**
	 * Synchronized so that two threads making the first call cannot each create an instance.
	 */
	public static synchronized APIDeclarationsUtil getInstance() {
		if (APIDeclarationsUtil.declUtil == null) {
			APIDeclarationsUtil.declUtil = new APIDeclarationsUtil();
		}
		return APIDeclarationsUtil.declUtil;
	}
	/**
	 * Entry layout is {target, method name, JSON attribute, parameter types}, read by index 0 to
	 * 3. An empty attribute passes the incoming JSONObject itself as the first argument. The
	 * Impact entry names "name", so that attribute's String value replaces the first argument,
	 * which matches its String.class first parameter.
	 */
	@Override
	public Map getReferEntityNameToIDMap() throws Exception {
		Map nameToIDMap = new HashMap();
		nameToIDMap.put("ReferEntity_User", new Object[] {UserAdminUtil.getInstance(), "validateAndGetUserIdForAPI", "", new Class[] {JSONObject.class, Long.class}});
		nameToIDMap.put("ReferEntity_Site", new Object[] {SiteUtil.getInstance(), "validateAndGetSiteIdForAPI", "", new Class[] {JSONObject.class, Long.class, Long.class, String.class}});
		nameToIDMap.put("ReferEntity_Site_Technician", new Object[] {UserAdminUtil.getInstance(), "validateAndGetTechIdForAPI", "", new Class[] {JSONObject.class, Long.class, Long.class}});
		
		//modules
		nameToIDMap.put("ReferEntity_Impact", new Object[] {ImpactUtil.getInstance(), "getImpactId", "name", new Class[] {String.class, Long.class}});
		return nameToIDMap;
	}
	/**
	 * Entries here have no attribute slot, so the parameter types sit at index 2. Site_Technician
	 * reuses getTrimmedUserForAPI with the same (Long, Boolean) signature as User.
	 */
	@Override
	public Map getReferEntityDisplayJsonMap() throws Exception {
		Map displayJsonMap = new HashMap();
		displayJsonMap.put("ReferEntity_Site", new Object[] {SiteUtil.getInstance(), "getTrimmedSiteForAPI", new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_User", new Object[] {UserAdminUtil.getInstance(), "getTrimmedUserForAPI", new Class[] {Long.class, Boolean.class}});
		displayJsonMap.put("ReferEntity_Technician", new Object[] {UserAdminUtil.getInstance(), "getTrimmedTechForAPI", new Class[] {Long.class}});
		displayJsonMap.put("ReferEntity_Site_Technician", new Object[] {UserAdminUtil.getInstance(), "getTrimmedUserForAPI", new Class[] {Long.class, Boolean.class}});
		
		//modules
		displayJsonMap.put("ReferEntity_Impact", new Object[]{ImpactUtil.getInstance(), "getTrimmedImpactForAPI", new Class[] {Long.class, Boolean.class}});
		return displayJsonMap;
	}
	/**
	 * Expected values are String arrays of {table, ID column, display column, output key}. With no
	 * entries, every entity lookup against this map finds nothing.
	 */
	@Override
	public Map getEntityValidationTableDetailsMap() throws Exception {
		
		Map entityToTableDetailsMap = new HashMap();
		
		return entityToTableDetailsMap;
	}
	
	/**
	 * Maps an entity to a Criteria that is ANDed onto its existence check. It is empty here, so no
	 * extra criteria are applied.
	 */
	@Override
	public Map getEntityValidationCustomCriteria() throws Exception {
		Map entityToCriteriaMap = new HashMap();
		return entityToCriteriaMap;
	}
	
	public Map getUniqueValidationTableDetailsMap()throws Exception{
		Map tableMap = new HashMap();
		return tableMap;
	}
	
	/**
	 * Maps an entity to a {target, method name} getter, which is used when an entity has no table
	 * details.
	 */
	@Override
	public Map getEntityDisplayJsonGetterMap() throws Exception {
		Map entityDisplayJsonMap = new HashMap();
		return entityDisplayJsonMap;
	}
	
	public Map getCCNameToModuleNameMap() throws Exception{
		Map ccToModuleMap = new HashMap();
		return ccToModuleMap;
	}
	
	/**
	 * Gives the three include names accepted by the API, as a new list on each call.
	 */
	public List getAllowedIncludesList() throws Exception	{		
		List includes = new ArrayList();		
		includes.add("permissions");
        includes.add("sub_entities");
        includes.add("allowed_values");
		return includes;
	}
	
}
