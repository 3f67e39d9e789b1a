/*
 * Resolves security settings for generated URL entries from layered JSON configuration, and
 * decides which attributes each entry must carry. setProperties parses a JSON settings block into
 * a property map, turning throttle entries into Throttle and ThrottleConfig objects and saving
 * per-file snapshots in SecurityGen's shared file map. Lookups for a URL search the entity-level
 * map, then the group-level map, then SecurityGen's attribute defaults, each keyed by the URL's
 * top-level entity name. setUrlSettings reads those maps, so they must be filled before it runs,
 * and it clears scope attributes that already match the file level.
 */
package com.calvodex.sdpod.apitools.securitygeneration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.apitools.securitygeneration.SecurityURL.Throttle;
import com.calvodex.sdpod.apitools.securitygeneration.SecurityURL.ThrottleConfig;

public class SecuritySettings
{
	public enum SettingsType
	{
		DEFAULT,
		INTERNAL,
		GROUP_LEVEL,
		ENTITY_LEVEL
	}

	/**
	 * Returns the value's string form, or null when the key is absent, which lets the lookup
	 * chains below fall through to the next level.
	 */
	public static String getConfig(Map<String, Object> settingsMap, String config)
	{
		if(settingsMap.containsKey(config))
		{
			return settingsMap.get(config).toString();
		}
		return null;
	}

	/**
	 * The stored value is the list that setProperties built from a JSON array; a missing key gives
	 * null, so callers can fall back to the next level.
	 */
	public static ArrayList<Throttle> getThrottleList(Map<String, Object> settingsMap)
	{
		if(settingsMap.containsKey("throttles"))
		{
			return (ArrayList<Throttle>) settingsMap.get("throttles");
		}
		return null;
	}

	public static ThrottleConfig getThrottleConfig(Map<String, Object> settingsMap)
	{
		if(settingsMap.containsKey("throttle_config"))
		{
			return (ThrottleConfig) settingsMap.get("throttle_config");
		}
		return null;
	}

	public static String getDefaultConfig(String tag)
	{

		Map<String, Object> defaultSettings = SecurityGen.getAttrDefaults();

		return getConfig(defaultSettings, tag);
	}

	public static ArrayList<Throttle> getDefaultThrottles()
	{
		Map<String, Object> defaultSettings = SecurityGen.getAttrDefaults();

		return getThrottleList(defaultSettings);
	}

	/**
	 * Falls back to a fresh ThrottleConfig, so the result is never null and carries the class
	 * defaults for key, scope and window.
	 */
	public static ThrottleConfig getDefaultThrottleConfig()
	{
		Map<String, Object> defaultSettings = SecurityGen.getAttrDefaults();

		ThrottleConfig throttleConfig = getThrottleConfig(defaultSettings);

		if (throttleConfig == null)
		{
			throttleConfig = new ThrottleConfig();
		}
		return throttleConfig;
	}

	/**
	 * Builds the output path for a file name. For example, base "/sec", a default url_dir of
	 * "urls" and file "a.xml" give "/sec/urls/a.xml", using the platform separator.
	 */
	public static String getXMLPath(String securityFilePath, String filename)
	{
		String filepath = securityFilePath;
		// Internal URLs get their own directory only when separate files are enabled and a
		// directory is set; every other case uses the default url_dir, if one exists.
		if (filename.equals(SecurityGen.getInternalURLFileName()) && SecurityGen.separateFileForInternalURLs() && SecurityGen.getInternalURLDir() != null)
		{
			filepath = securityFilePath + File.separator + SecurityGen.getInternalURLDir();
		}
		else if (Objects.nonNull(getDefaultConfig("url_dir")))
		{
			filepath = securityFilePath + File.separator + getDefaultConfig("url_dir");
		}

		// Missing directories are created here, so the caller can write straight to the returned
		// path.
		File dir = new File(filepath);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		filepath = filepath + File.separator + filename;

		return filepath;

	}

	/**
	 * Adds to the first map only the keys it lacks; a value the first map already holds wins over
	 * the second map's value.
	 */
	public static void mergeProperties(Map<String, Object> propsMap1, Map<String, Object> propsMap2)
	{
		if (propsMap1 == null)
		{
			propsMap1 = new HashMap<>(propsMap2);
		}
		else
		{
			Set<String> propsMap2Keys = propsMap2.keySet();

			for (String key : propsMap2Keys)
			{
				if (!propsMap1.containsKey(key))
				{
					propsMap1.put(key, propsMap2.get(key));
				}
			}
		}
	}

	/**
	 * Copies every key of the JSON block into props. When the block names a url_file, it also
	 * records a snapshot of props for that file in SecurityGen's shared file map.
	 */
	public static void setProperties(Map<String, Object> props, SettingsType settingsType, JSONObject obj)
	{
		if (Objects.nonNull(obj))
		{
			Iterator keys = obj.keys();
			String filename = obj.optString("url_file");
			Map<String, Map<String, Object>> fileProps = SecurityGen.getFileProps();
			while (keys.hasNext())
			{
				String key = keys.next().toString();
				if (key.equals("throttles"))
				{
					// Throttles and throttle_config are stored as parsed objects; the typed
					// getters above cast them back.
					props.put(key, getThrottleList(obj.getJSONArray("throttles")));
				}
				else if (key.equals("throttle_config"))
				{
					props.put(key, getThrottleConfig(obj.getJSONObject(key)));
				}
				else
				{
					// Every other value is stored as its string form, matching what getConfig
					// returns.
					props.put(key, obj.get(key).toString());
				}
			}

			if (filename != null)
			{
				if (!fileProps.containsKey(filename))
				{
					// Non-default blocks are completed with the defaults before the snapshot, so
					// the file entry holds a full set of settings. DEFAULT blocks skip this
					// because they are the defaults.
					if (settingsType != SettingsType.DEFAULT)
					{
						mergeProperties(props, SecurityGen.getAttrDefaults());
					}
					// A copy is stored, so later changes to props do not alter the file's
					// snapshot.
					fileProps.put(filename, new HashMap<String, Object>(props));
				}
				else if (settingsType != SettingsType.DEFAULT && settingsType != SettingsType.INTERNAL)
				{
					fileProps.remove(filename);
				}
			}
		}

	}




	/**
	 * Copies json2's keys into json1 and overwrites on clashes, so json1 itself changes. When
	 * json1 is null, json2 is returned as is.
	 */
	public static JSONObject merge(JSONObject json1, JSONObject json2)
	{
		if(json1 == null)
		{
			return json2;
		}
		if(json2 != null)
		{
			Set<String> json2Keys = json2.keySet();

			for(String key : json2Keys)
			{
				json1.put(key, json2.get(key));
			}
		}

		return json1;
	}

	/**
	 * Each array element must be a JSON object. A key that is absent leaves its field null, and
	 * numeric values arrive as strings through optString.
	 */
	public static ArrayList<Throttle> getThrottleList(JSONArray throttleArray)
	{
		ArrayList<Throttle> throttles = new ArrayList<Throttle>();

		for(int i = 0; i < throttleArray.length(); i++)
		{
			JSONObject throttleObj = throttleArray.getJSONObject(i);
			Throttle t = new Throttle();
			if(throttleObj.has("duration"))
			{
				t.duration = throttleObj.optString("duration");
			}

			if(throttleObj.has("lock-factor"))
			{
				t.lockFactor = throttleObj.optString("lock-factor");
			}

			if(throttleObj.has("lock-period"))
			{
				t.lockPeriod = throttleObj.optString("lock-period");
			}

			if(throttleObj.has("request-body-limit"))
			{
				t.requestBodyLimit = throttleObj.optString("request-body-limit");
			}

			if(throttleObj.has("threshold"))
			{
				t.threshold = throttleObj.optString("threshold");
			}

			if(throttleObj.has("violation-limit"))
			{
				t.violationLimit = throttleObj.optString("violation-limit");
			}

			if(throttleObj.has("watch-time"))
			{
				t.watchTime = throttleObj.optString("watch-time");
			}

			throttles.add(t);
		}

		return throttles;

	}

	/**
	 * Keys that are absent keep the ThrottleConfig field defaults. getString requires each present
	 * value to be a JSON string.
	 */
	public static ThrottleConfig getThrottleConfig(JSONObject urlThrottlesObj)
	{
		ThrottleConfig urlThrottles = new ThrottleConfig();

		if(urlThrottlesObj.has("name"))
		{
			urlThrottles.name = urlThrottlesObj.getString("name");
		}

		if(urlThrottlesObj.has("key"))
		{
			urlThrottles.key = urlThrottlesObj.getString("key");
		}

		if(urlThrottlesObj.has("window"))
		{
			urlThrottles.window = urlThrottlesObj.getString("window");
		}

		if(urlThrottlesObj.has("scope"))
		{
			urlThrottles.scope = urlThrottlesObj.getString("scope");
		}

		return urlThrottles;
	}

	public static String getConfigValue(String config, URL url)
	{

		// Internal URLs always map to the internal file, whatever the settings say.
		if (config.equals("url_file") && "true".equals(url.getInternal()))
		{
			return SecurityGen.getInternalURLFileName();
		}

		String topLevelEntityName = url.topLevelEntityName;

		// Entity-level settings are checked first, then group-level settings, then the defaults.
		if (topLevelEntityName != null && SecurityGen.getEntitySettingsMap().containsKey(topLevelEntityName))
		{
			Map<String, Object> settings = (Map) SecurityGen.getEntitySettingsMap().get(topLevelEntityName);

			String value = getConfig(settings, config);
			if (value != null)
			{
				return value;
			}
		}

		if (topLevelEntityName != null && SecurityGen.getGroupSettingsMap().containsKey(topLevelEntityName))
		{
			Map<String, Object> settings = (Map) SecurityGen.getGroupSettingsMap().get(topLevelEntityName);

			String value = getConfig(settings, config);
			if (value != null)
			{
				return value;
			}
		}

		// Defaults are the last level; a null here means no level sets the config.
		return getConfig(SecurityGen.getAttrDefaults(), config);
	}

	/**
	 * Uses the same entity, group, then default order as getConfigValue, taking the first level
	 * that holds a throttles entry.
	 */
	public static ArrayList<Throttle> getThrottleList(URL url)
	{
		String topLevelEntityName = url.topLevelEntityName;

		if (topLevelEntityName != null && SecurityGen.getEntitySettingsMap().containsKey(topLevelEntityName))
		{
			Map<String, Object> settings = (Map) SecurityGen.getEntitySettingsMap().get(topLevelEntityName);

			ArrayList<Throttle> throttles = getThrottleList(settings);
			if (throttles != null)
			{
				return throttles;
			}
		}

		if (topLevelEntityName != null && SecurityGen.getGroupSettingsMap().containsKey(topLevelEntityName))
		{
			Map<String, Object> settings = (Map) SecurityGen.getGroupSettingsMap().get(topLevelEntityName);

			ArrayList<Throttle> throttles = getThrottleList(settings);
			if (throttles != null)
			{
				return throttles;
			}
		}

		return getThrottleList(SecurityGen.getAttrDefaults());
	}

	/**
	 * Returns null when the value matches the file-level value, which the file element already
	 * carries. For example, with file oauthscope "A", a URL value "A" gives null and "B" gives
	 * "B".
	 */
	public static String getAttributeValueToSet(String config, URL url, String urlLevelValue)
	{
		String fileName = getConfigValue("url_file", url);
		String fileLevelValue = SecurityGen.getFileLevelProps(fileName, config);
		String attrValue = urlLevelValue != null ? urlLevelValue : getConfigValue(config, url);

		if (fileLevelValue != null && fileLevelValue.equals(attrValue))
		{
			return null;
		}
		return attrValue;
	}

	/**
	 * The internal file uses the file-level config. For any other file, the defaults are replaced
	 * by an entity-level config, and after that by a group-level config when one exists.
	 */
	public static ThrottleConfig getThrottleOuterConfig(URL url)
	{
		String topLevelEntityName = url.topLevelEntityName;
		String internalFileName = SecurityGen.getInternalURLFileName();
		String fileName = getConfigValue("url_file", url);
		ThrottleConfig throttleConfig = getDefaultThrottleConfig();

		if (fileName.equals(internalFileName))
		{
			throttleConfig = SecurityGen.getThrottleConfigForFile(fileName);
		}
		else
		{
			if (topLevelEntityName != null && SecurityGen.getEntitySettingsMap().containsKey(topLevelEntityName))
			{
				Map<String, Object> settings = (Map) SecurityGen.getEntitySettingsMap().get(topLevelEntityName);

				ThrottleConfig settingsThrottleConfig = getThrottleConfig(settings);
				if (settingsThrottleConfig != null)
				{
					throttleConfig = settingsThrottleConfig;
				}
			}

			if (topLevelEntityName != null && SecurityGen.getGroupSettingsMap().containsKey(topLevelEntityName))
			{
				Map<String, Object> settings = (Map) SecurityGen.getGroupSettingsMap().get(topLevelEntityName);

				ThrottleConfig settingsThrottleConfig = getThrottleConfig(settings);
				if (settingsThrottleConfig != null)
				{
					throttleConfig = settingsThrottleConfig;
				}
			}
		}

		return throttleConfig;

	}

	public static ThrottleConfig getThrottleConfigValueToSet(URL url, ThrottleConfig urlLevelThrottleConfig, List<Throttle> urlLevelThrottleList)
	{
		String fileName = getConfigValue("url_file", url);
		ThrottleConfig fileLevelThrottleConfig = SecurityGen.getThrottleConfigForFile(fileName);

		ThrottleConfig throttleConfig = urlLevelThrottleConfig != null ? urlLevelThrottleConfig : getThrottleOuterConfig(url);
		// An empty URL-level list counts as absent, so the resolved list is used instead.
		List<Throttle> throttleList = urlLevelThrottleList != null && !urlLevelThrottleList.isEmpty() ? urlLevelThrottleList : getThrottleList(url);
		ArrayList<Throttle> fileLevelThrottleList = SecurityGen.getThrottleListForFile(fileName);

		// The chosen list is attached to the chosen config, so both can be compared as one against
		// the file-level pair.
		throttleConfig.throttleList = throttleList;

		if (fileLevelThrottleConfig != null && fileLevelThrottleConfig.equals(throttleConfig) && fileLevelThrottleList != null && fileLevelThrottleList.equals(throttleList))
		{
			return null;
		}
		return null;
	}

	public static String getURIPrefix(URL url)
	{
		return getConfigValue("uri_prefix", url);
	}

	public static void setUrlSettings(URL url)
	{

		// Null is passed on when the scope matches the file level, so the attribute is cleared on
		// the URL.
		String oauthScope = getAttributeValueToSet("oauthscope", url, url.oauthScope);
		url.setOauthScope(oauthScope);

		// When any of the single-throttle fields is set, those fields are wrapped in a one-element
		// list that takes the place of the URL's own throttle list.
		if (Objects.isNull(url.lockPeriod) && Objects.isNull(url.threshold) && Objects.isNull(url.duration))
		{
			ThrottleConfig throttleConfig = getThrottleConfigValueToSet(url, url.throttleConfig, url.throttleList);
			if (throttleConfig != null)
			{
				url.throttleConfig = throttleConfig;
			}
		}
		else
		{
			Throttle throttle = new Throttle();
			throttle.duration = url.duration;
			throttle.threshold = url.threshold;
			throttle.lockPeriod = url.lockPeriod;
			ArrayList<Throttle> throttleList = new ArrayList<Throttle>();
			throttleList.add(throttle);
			ThrottleConfig throttleConfig = getThrottleConfigValueToSet(url, url.throttleConfig, throttleList);
			if (throttleConfig != null)
			{
				url.throttleConfig = throttleConfig;
			}
		}

		String apiScope = getAttributeValueToSet("apiscope", url, url.apiscope);
		url.setAPIScope(apiScope);


	}
}
