/*
 * Resolves which entity a custom-widget location refers to and rewrites its history entries. The
 * location's module is the part of the name before the first dot. Unrecognized modules fall back
 * to the user entity. History diffs for the "criteria" field are replaced with empty-value
 * entries; every other field goes to the parent transformation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

public class CWLocationHandler extends CachedEntityHandler {

	public CWLocationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		String location = beanObj.getString("name");
		// Example: "request.details" gives "request", "cm_foo.bar" gives "cm_foo", and a name with
		// no dot is used whole.
		location = location.split("\\.")[0];
		String module = location;
		// Every cm_-prefixed location is treated as a custom module, but the entity is still
		// looked up by the full prefix such as "cm_foo".
		if (location.startsWith("cm_")) {
			module = "custom";
		}
		switch (module) {
			case "request":
			case "asset":
			case "change":
			case "release":
			case "space_campus":
			case "custom":
				return Entity.getByName(location);
			default:
				return Entity.getByName("user");
		}
	}

	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		JSONObject fieldObject = new JSONObject();
		// Here "field" is read as a plain string, and for "criteria" the stored values are
		// dropped, with both value keys set explicitly to JSON null.
		String fieldName = histDiff.getString("field");
		if ("criteria".equals(fieldName)) {
			fieldObject.put("field", new JSONObject().put("name", fieldName));
			fieldObject.put("previous_value", (Object) null);
			fieldObject.put("current_value", (Object) null);
			return fieldObject;
 		}
		return super.transformHistoryDiffJson(histDiff);
	}
}
