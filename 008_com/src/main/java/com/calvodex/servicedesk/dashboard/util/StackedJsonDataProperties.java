package com.calvodex.servicedesk.dashboard.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stacked bar chart's data: one bar a group (a site or region, AssetDashboardUtil's resource charts), stacked by
 * series (e.g. "IT Asset", "Non-IT Asset", "Components"), each series coloured from the colour map by its name
 * ("#33FF33" for a name the map lacks, as AssetDashboardUtil's own colours). Groups and series keep the order in which
 * their first value came. Links are kept only when drill-down links are asked for (setLinkingDataReq).
 */
public class StackedJsonDataProperties {

	private static final String DEFAULT_COLOR = "#33FF33";

	private final Map<String, String> colorMap;

	private boolean linkingDataReq = true;

	/** Group key → its label. */
	private final Map<String, String> groups = new LinkedHashMap<>();

	/** Series name → its label. */
	private final Map<String, String> series = new LinkedHashMap<>();

	/** Series name → group key → count and link. */
	private final Map<String, Map<String, Object[]>> values = new LinkedHashMap<>();

	public StackedJsonDataProperties(Map colorMap) {
		this.colorMap = colorMap;
	}

	public void setLinkingDataReq(boolean linkingDataReq) {
		this.linkingDataReq = linkingDataReq;
	}

	/**
	 * Adds a value to the bar of the group (groupKey, shown as groupLabel) in the series (seriesName, shown as
	 * seriesLabel); a second value for the same bar and series adds to the first (the first link is kept).
	 */
	public void putData(String groupKey, String groupLabel, String seriesName, String seriesLabel, Integer count, String link) {
		groups.putIfAbsent(groupKey, groupLabel);
		series.putIfAbsent(seriesName, seriesLabel);
		Map<String, Object[]> bars = values.computeIfAbsent(seriesName, s -> new LinkedHashMap<>());
		int value = count == null ? 0 : count.intValue();
		Object[] old = bars.get(groupKey);
		if (old == null) {
			bars.put(groupKey, new Object[] {value, link});
		} else {
			old[0] = (Integer) old[0] + value;
		}
	}

	/**
	 * The chart as JSON: "categories" (the groups' labels, in order) and "dataset" (one entry a series: its name,
	 * label, colour and one value a group, 0 where the series has none, with its link when links are asked for).
	 */
	private JSONObject toJSON() {
		JSONArray categories = new JSONArray();
		for (String label : groups.values()) {
			categories.put(new JSONObject().put("label", label));
		}
		JSONArray dataset = new JSONArray();
		for (Map.Entry<String, String> s : series.entrySet()) {
			String color = colorMap == null ? null : (String) colorMap.get(s.getKey());
			JSONObject serie = new JSONObject().put("name", s.getKey()).put("seriesname", s.getValue()).put("color", color == null ? DEFAULT_COLOR : color);
			JSONArray data = new JSONArray();
			Map<String, Object[]> bars = values.get(s.getKey());
			for (String group : groups.keySet()) {
				Object[] bar = bars.get(group);
				JSONObject point = new JSONObject().put("value", bar == null ? 0 : bar[0]);
				if (linkingDataReq && bar != null && bar[1] != null) {
					point.put("link", bar[1]);
				}
				data.put(point);
			}
			serie.put("data", data);
			dataset.put(serie);
		}
		return new JSONObject().put("categories", categories).put("dataset", dataset);
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
}
