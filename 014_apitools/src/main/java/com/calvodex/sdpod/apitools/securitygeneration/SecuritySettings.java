/*
 * Resolves each URL's security settings (output file, OAuth and API scopes, throttles, custom
 * attributes, URI prefix) from entity-level, group-level and default setting maps held by
 * SecurityGen. setProperties parses JSON setting blocks into those maps and registers per-file
 * properties. The URL lookups then search the entity map, then the group map, then the defaults,
 * keyed by the URL's top-level entity name. setUrlSettings writes the resolved values onto a URL
 * and drops any value equal to its file's value, so that value is written once on the file's root
 * element. getXMLPath chooses and creates the output directory for a generated file.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.apitools.securitygeneration.SecurityURL.Throttle;
import com.calvodex.sdpod.apitools.securitygeneration.SecurityURL.ThrottleConfig;

public class SecuritySettings {

	public static enum SettingsType {
		/**
		 * setProperties treats DEFAULT and INTERNAL blocks specially: neither removes an existing
		 * file entry, and a DEFAULT block is stored without being merged with the defaults.
		 */
		DEFAULT,INTERNAL,GROUP_LEVEL,ENTITY_LEVEL,META_INFO;
	};
	
	/**
	 * A missing key gives null, which the URL lookups read as "not set at this level" and then
	 * fall through to the next level; a present value is returned via toString.
	 */
	public static String getConfig(Map<String,Object> settingsMap,String config) {
		if(settingsMap.containsKey(config)) {
			return settingsMap.get(config).toString();
		}
		return null;
	}
	
	public static ArrayList<Throttle> getThrottleList(Map<String,Object> settingsMap) {
		if(settingsMap.containsKey("throttles")) {
			// The unchecked cast relies on setProperties having stored an ArrayList<Throttle>
			// under this key.
			return (ArrayList<Throttle>)settingsMap.get("throttles");
		}
		return null;
	}
	
	public static ThrottleConfig getThrottleConfig(Map<String,Object> settingsMap) {
		if(settingsMap.containsKey("throttle_config")) {
			return (ThrottleConfig)settingsMap.get("throttle_config");
		}
		return null;
	}

	
	public static LinkedHashMap<QName, Object> getCustomAttrs(Map<String,Object> settingsMap){
		if(settingsMap.containsKey("custom_attr")) {
			return (LinkedHashMap<QName,Object>)settingsMap.get("custom_attr");
		}
		return null;
	}
	
	public static String getDefaultConfig(String config) {
		// Defaults are fetched from SecurityGen on every call, so changes made by setProperties
		// for DEFAULT blocks are seen at once.
		Map<String,Object> defaultSettings = SecurityGen.getAttrDefaults();
		return getConfig(defaultSettings,config);
	}
	
	public static ArrayList<Throttle> getDefaultThrottles(){
		Map<String,Object> defaultSettings = SecurityGen.getAttrDefaults();
		return getThrottleList(defaultSettings);
	}
	
	public static ThrottleConfig getDefaultThrottleConfig() {
		Map<String,Object> defaultSettings = SecurityGen.getAttrDefaults();
		ThrottleConfig tc = getThrottleConfig(defaultSettings);
		// Falls back to a new ThrottleConfig carrying the constructor's key, scope and window, so
		// callers never get null from this method.
		if(tc == null) {
			tc = new ThrottleConfig();
		}
		return tc;
	}
	
	/**
	 * Directory precedence is internal-file dir, then meta-info dir, then the default "url_dir".
	 * For example, outputDir "out" with url_dir "urls" gives "out/urls/<fileName>", and with no
	 * dir configured it gives "out/<fileName>".
	 */
	public static String getXMLPath(String outputDir,String fileName) {
		String filePath = outputDir;
		
		if(fileName.equals(SecurityGen.getInternalURLFileName()) && SecurityGen.separateFileForInternalURLs() && SecurityGen.getInternalURLDir() != null) {
			filePath = outputDir+File.separator+SecurityGen.getInternalURLDir();
		}
		else if(SecurityGen.generateMetaInfoURLs() && fileName.equals(SecurityGen.getMetaInfoURLFileName()) && SecurityGen.getMetaInfoURLDir() != null) {
			filePath = outputDir+File.separator+SecurityGen.getMetaInfoURLDir();
		}
		else if(getDefaultConfig("url_dir") != null) {
			filePath = outputDir+File.separator+getDefaultConfig("url_dir");
		}
		
		// The directory is created as a side effect, so the returned path can be written without
		// further setup.
		File dir = new File(filePath);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		
		filePath = filePath+File.separator+fileName;
		return filePath;
	}
	
	/**
	 * Copies only keys missing from the first map, so values already in settingsMap1 win over
	 * settingsMap2.
	 */
	public static void mergeProperties(Map<String,Object> settingsMap1,Map<String,Object> settingsMap2) {
		
		if(settingsMap1 == null) {
			settingsMap1 = new HashMap<String, Object>(settingsMap2);
		}
		else {
			Set<String> keys = settingsMap2.keySet();
			for(String key:keys) {
				if(! settingsMap1.containsKey(key) ) {
					settingsMap1.put(key, settingsMap2.get(key));
				}
			}
		}
	}
	
	/**
	 * Every JSON key is copied into propertyMap. "throttles", "custom_attr" and "throttle_config"
	 * become typed objects that later lookups cast back, and all other values are stored as
	 * strings.
	 */
	public static void setProperties(Map<String,Object> propertyMap,SettingsType settingsType,JSONObject obj) {
		if(obj != null) {
			Iterator keys = obj.keys();
			String urlFile = obj.optString("url_file");
			
			Map<String,Map<String,Object>> fileProps = SecurityGen.getFileProps();
			
			while(keys.hasNext()) {
				String key = keys.next().toString();
				
				if(key.equals("throttles")) {
					propertyMap.put(key, getThrottleList(obj.getJSONArray("throttles"))); 
				}
				else if(key.equals("custom_attr")) {
					propertyMap.put(key, getCustAttrs(obj.getJSONObject("custom_attr")));
				}
				else if(key.equals("throttle_config")) {
					propertyMap.put(key, getThrottleConfig(obj.getJSONObject(key)));
				}
				else {
					propertyMap.put(key, obj.get(key).toString());
				}

			}
			
			// The first block naming a url_file registers a snapshot of its properties, merged
			// with the defaults unless the block is DEFAULT. A later block that is neither DEFAULT
			// nor INTERNAL and names the same file removes that file's entry instead.
			if(urlFile != null) {
				if(!fileProps.containsKey(urlFile)) {
					if(settingsType != SettingsType.DEFAULT) {
						// This merge adds the default keys into propertyMap itself, not only into
						// the snapshot taken below.
						mergeProperties(propertyMap,SecurityGen.getAttrDefaults());
					}
					// The copy keeps later writes to propertyMap out of the file's registered
					// properties.
					fileProps.put(urlFile, new HashMap<String, Object>(propertyMap));
				}
				else if(settingsType != SettingsType.DEFAULT && settingsType != SettingsType.INTERNAL) {
					fileProps.remove(urlFile);
				}
			}
			
		}
	}
	
	
	/**
	 * Keys from obj2 overwrite those in obj1, and obj1 is changed in place and returned; with a
	 * null obj1 the obj2 instance itself is returned.
	 */
	public static JSONObject merge(JSONObject obj1,JSONObject obj2) {
		if(obj1 == null) {
			return obj2;
		}
		else {
			if(obj2 != null) {
				Set<String> keys = obj2.keySet();
				for(String key:keys) {
					obj1.put(key, obj2.get(key));
				}
			}
		}
		return obj1;
	}
	
	/**
	 * Each array element becomes one Throttle. Keys absent from the element leave fields null, so
	 * JAXB omits those attributes, and values are read as strings, so numbers become text.
	 */
	public static ArrayList<Throttle> getThrottleList(JSONArray throttleArray){
		ArrayList<Throttle> throttles = new ArrayList<Throttle>();
		for(int i=0;i<throttleArray.length();i++) {
			JSONObject throttleObj = throttleArray.getJSONObject(i);
			Throttle t = new Throttle();
			
			if(throttleObj.has("duration")) {
				t.duration = throttleObj.optString("duration");
			}
			if(throttleObj.has("lock-factor")) {
				t.lockFactor = throttleObj.optString("lock-factor");
			}
			if(throttleObj.has("lock-period")) {
				t.lockPeriod = throttleObj.optString("lock-period");
			}
			if(throttleObj.has("request-body-limit")) {
				t.requestBodyLimit = throttleObj.optString("request-body-limit");
			}
			if(throttleObj.has("threshold")) {
				t.threshold = throttleObj.optString("threshold");
			}
			if(throttleObj.has("violation-limit")) {
				t.violationLimit = throttleObj.optString("violation-limit");
			}
			if(throttleObj.has("watch-time")) {
				t.watchTime = throttleObj.optString("watch-time");
			}		
			
			throttles.add(t);
		}
		
		return throttles;
	}
	
	public static LinkedHashMap<QName,Object> getCustAttrs(JSONObject custAttrObj) {
		LinkedHashMap<QName,Object> custAttrs = new LinkedHashMap<QName,Object>();
		Set<String> attrs = custAttrObj.keySet();
		for(String attr:attrs) {
			QName customAttr = new QName(attr);
			custAttrs.put(customAttr, custAttrObj.get(attr).toString());
		}
		return custAttrs;
	}
	
	public static ThrottleConfig getThrottleConfig(JSONObject urlThrottlesObj) {
		// Starts from the constructor defaults, so only the keys present in the JSON override
		// them.
		ThrottleConfig urlThrottles = new ThrottleConfig();
		if(urlThrottlesObj.has("name")) {
			urlThrottles.name = urlThrottlesObj.getString("name");
		}
		if(urlThrottlesObj.has("key")) {
			urlThrottles.key = urlThrottlesObj.getString("key");
		}
		if(urlThrottlesObj.has("window")) {
			urlThrottles.window = urlThrottlesObj.getString("window");
		}
		if(urlThrottlesObj.has("scope")) {
			urlThrottles.scope = urlThrottlesObj.getString("scope");
		}
		
		return urlThrottles;
	}
	
	/**
	 * Meta-info operations, whose internal name ends in "_metainfo" while meta-info generation is
	 * on, get fixed values for url_file and both OAuth scopes, and their other configs resolve
	 * normally. Internal URLs get the internal file name only for url_file. Otherwise the lookup
	 * tries entity, then group, then defaults; for example, an oauthscope set only in the group
	 * map for the entity returns the group value.
	 */
	public static String getConfigValue(String config,URL url) {

		if(SecurityGen.generateMetaInfoURLs() && url.operationInternalName != null && url.operationInternalName.endsWith("_metainfo")) {
			if(config.equals("url_file")) {
				return SecurityGen.getMetaInfoURLFileName();
			}
			else if(config.equals("oauthscope")) {
				return SecurityGen.getOauthScopeForMetaInfo();
			}
			else if(config.equals("org_oauthscope")) {
				return SecurityGen.getOrgOauthScopeForMetaInfo();
			}
		}else if(config.equals("url_file") && "true".equals(url.getInternal())) {
			return SecurityGen.getInternalURLFileName();
		}
		
		String topLevelEntityName = url.topLevelEntityName;
		if(topLevelEntityName != null && SecurityGen.getEntitySettingsMap().containsKey(topLevelEntityName)) {
			Map<String,Object> settings = SecurityGen.getEntitySettingsMap().get(topLevelEntityName);
			String value = getConfig(settings, config);
			if(value != null) {
				return value;
			}
		}
		
		if(topLevelEntityName != null && SecurityGen.getGroupSettingsMap().containsKey(topLevelEntityName)) {
			Map<String,Object> settings = SecurityGen.getGroupSettingsMap().get(topLevelEntityName);
			String value = getConfig(settings, config);
			if(value != null) {
				return value;
			}
		}
		Map<String,Object> settings = SecurityGen.getAttrDefaults();
		return getConfig(settings,config);
	}
	
	/**
	 * Same entity, group, default order as getConfigValue, and it yields null when no level
	 * defines "throttles".
	 */
	public static ArrayList<Throttle> getThrottleList(URL url) {
		String topLevelEntityName = url.topLevelEntityName;
		if(topLevelEntityName != null && SecurityGen.getEntitySettingsMap().containsKey(topLevelEntityName)) {
			Map<String,Object> settings = SecurityGen.getEntitySettingsMap().get(topLevelEntityName);
			ArrayList<Throttle> throttles = getThrottleList(settings);
			if(throttles != null)  {
				return throttles;
			}
		}
		
		if(topLevelEntityName != null && SecurityGen.getGroupSettingsMap().containsKey(topLevelEntityName)) {
			Map<String,Object> settings = SecurityGen.getGroupSettingsMap().get(topLevelEntityName);
			ArrayList<Throttle> throttles = getThrottleList(settings);
			if(throttles != null) {
				return throttles;
			}
		}
		
		return getThrottleList(SecurityGen.getAttrDefaults());
	}
	
	public static LinkedHashMap<QName,Object> getCustomAttrs(URL url){
		String topLevelEntityName = url.topLevelEntityName;
		if(topLevelEntityName != null && SecurityGen.getEntitySettingsMap().containsKey(topLevelEntityName)) {
			Map<String,Object> settings = SecurityGen.getEntitySettingsMap().get(topLevelEntityName);
			LinkedHashMap<QName, Object> custAttrs = getCustomAttrs(settings);
			if(custAttrs != null) {
				return custAttrs;
			}
		}
		
		if(topLevelEntityName != null && SecurityGen.getGroupSettingsMap().containsKey(topLevelEntityName)) {
			Map<String,Object> settings = SecurityGen.getGroupSettingsMap().get(topLevelEntityName);
			LinkedHashMap<QName, Object> custAttrs = getCustomAttrs(settings);
			if(custAttrs != null) {
				return custAttrs;
			}
		}
		
		return getCustomAttrs(SecurityGen.getAttrDefaults());
		
	}
	
	/**
	 * A non-null URL-level value wins over the resolved one. The result is null when it equals the
	 * file-level value: with file oauthscope "A", a URL resolving to "A" gives null and one
	 * resolving to "B" gives "B".
	 */
	public static String getAttributeValueToSet(String attribute,URL url,String urlLevelValue) {
		String fileName = getConfigValue("url_file",url);
		String fileLevelValue = SecurityGen.getFileLevelProps(fileName, attribute);
		String attrValue = null;
		if(urlLevelValue != null) {
			attrValue = urlLevelValue;
		}
		else {
			attrValue = getConfigValue(attribute,url);
		}
		if(fileLevelValue != null && fileLevelValue.equals(attrValue)) {
			return null;
		}
		else {
			return attrValue;
		}
	}
	
	/**
	 * Internal and meta-info files take their file's throttle config directly, which can be null.
	 * Other files start from the default config and apply the entity config, then the group
	 * config, so unlike the other lookups here a group config overrides an entity config when both
	 * exist.
	 */
	public static ThrottleConfig getThrottleOuterConfig(URL url) {
		
		String topLevelEntityName = url.topLevelEntityName;
		
		String metaInfoURLFile = SecurityGen.getMetaInfoURLFileName();
		String internalURLFile = SecurityGen.getInternalURLFileName();
		
		String fileName = getConfigValue("url_file",url);
		
		
		ThrottleConfig throttleConfig = getDefaultThrottleConfig();
		
		if(fileName.equals(internalURLFile)) {
			throttleConfig = SecurityGen.getThrottleConfigForFile(fileName);
		}
		else if(fileName.equals(metaInfoURLFile)) {
			throttleConfig = SecurityGen.getThrottleConfigForFile(fileName);
		}
		else {
			if(topLevelEntityName != null && SecurityGen.getEntitySettingsMap().containsKey(topLevelEntityName)) {
				Map<String,Object> settings = SecurityGen.getEntitySettingsMap().get(topLevelEntityName);
				ThrottleConfig settingsThrottleConfig = getThrottleConfig(settings);
				if(settingsThrottleConfig != null) {
					throttleConfig = settingsThrottleConfig;
				}
			}
			
			if(topLevelEntityName != null && SecurityGen.getGroupSettingsMap().containsKey(topLevelEntityName)) {
				Map<String,Object> settings = SecurityGen.getGroupSettingsMap().get(topLevelEntityName);
				ThrottleConfig settingsThrottleConfig = getThrottleConfig(settings);
				if(settingsThrottleConfig != null) {
					throttleConfig = settingsThrottleConfig;
				}
			}
		}
		
		return throttleConfig;
	}
	
	
	public static ThrottleConfig getThrottleConfigValueToSet(URL url,ThrottleConfig throttleConfig,List<Throttle> urlLevelThrottleList) {
		String fileName = getConfigValue("url_file",url);

		ThrottleConfig fileLevelThrottleConfig = SecurityGen.getThrottleConfigForFile(fileName);
		
		// An explicit config passed by the caller is used as is; otherwise the outer config is
		// resolved for the URL.
		ThrottleConfig throttleConfigToSet = throttleConfig != null ? throttleConfig : getThrottleOuterConfig(url);
		
		// An empty URL-level list counts as absent, and the list is then resolved through entity,
		// group and defaults.
		List<Throttle> throttleList = urlLevelThrottleList != null && !urlLevelThrottleList.isEmpty() ? urlLevelThrottleList:getThrottleList(url);
		ArrayList<Throttle> fileLevelThrottleList = SecurityGen.getThrottleListForFile(fileName);
		
		// the throttle list is attached to the resolved config in place; the method itself always returns null
		throttleConfigToSet.throttleList = throttleList;
		
		if((fileLevelThrottleConfig != null && fileLevelThrottleConfig.equals(throttleConfigToSet) && fileLevelThrottleList != null && !fileLevelThrottleList.equals(throttleList))) {
			
		}
		return null;
	}
	
	/**
	 * A non-empty URL-level map wins over the resolved one, and null is returned when the result
	 * equals the file's map entry for entry.
	 */
	public static Map<QName,Object> getCustomAttrToSet(URL url,Map<QName,Object> urlLevelValue) {
			String fileName = getConfigValue("url_file",url);
			Map<QName,Object> fileLevelCustomAttrs = SecurityGen.getCustomAttrsForFile(fileName);
			
			Map<QName,Object> custAttrs = (urlLevelValue != null && !urlLevelValue.isEmpty()) ? urlLevelValue : getCustomAttrs(url);
			
			if(fileLevelCustomAttrs != null && fileLevelCustomAttrs.equals(custAttrs)) {
				return null;
			}
			return custAttrs;
	}
	
	/**
	 * The prefix is resolved with the same meta-info, internal, entity, group and default order as
	 * other configs.
	 */
	public static String getURIPrefix(URL url) {
		return getConfigValue("uri_prefix",url);
	}
	
	/**
	 * Each attribute is resolved on its own and set back on the URL; a null result clears it
	 * because the file element already carries that value.
	 */
	public static void setUrlSettings(URL url) {
			String scope = getAttributeValueToSet("oauthscope",url,url.oauthScope);
			
			url.setOauthScope(scope);
			
			// With none of the three inline throttle fields set, the URL's own throttle list is
			// used. Otherwise those fields are wrapped into a single Throttle that is passed in
			// place of the list.
			if(url.lockPeriod == null && url.threshold == null && url.duration == null) {
				ThrottleConfig throttleConfig = getThrottleConfigValueToSet(url,url.throttleConfig,url.throttleList);
				if(throttleConfig != null) {
					url.throttleConfig = throttleConfig;
				}
			}
			else {
				Throttle throttle = new Throttle();
				throttle.duration = url.duration;
				throttle.threshold = url.threshold;
				throttle.lockPeriod = url.lockPeriod;
				
				ArrayList<Throttle> throttleList = new ArrayList<Throttle>();
				throttleList.add(throttle);
				
				ThrottleConfig throttleConfig = getThrottleConfigValueToSet(url,url.throttleConfig,throttleList);
				if(throttleConfig != null) {
					url.throttleConfig = throttleConfig;
				}
			}
			
			String orgOauthScope = getAttributeValueToSet("org_oauthscope",url,url.orgOauthScope);
			url.setOrgOauthScope(orgOauthScope);
			
			String apiScope = getAttributeValueToSet("apiscope",url,url.apiscope);
			url.setAPIScope(apiScope);

			Map<QName,Object> customAttrs = getCustomAttrToSet(url,url.customAttrs);
			url.setCustomAttrs(customAttrs);
	}
	
}
