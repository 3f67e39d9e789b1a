package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of an entity whose definition names no handler of its own ("DefaultEntityHandler"),
 * and the base of the entity handlers: the behaviour of {@link PreDefaultEntityHandler} as it is.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

	public DefaultEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The dynamic (user-defined) fields that a holder field of this handler's entity holds, keyed by
	 * name: none here; the handler of an entity with user-defined fields (AssetEntityHandler) reads
	 * them from its tables.
	 */
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		return new LinkedHashMap<>();
	}

	/** The differences, field by field, between two states of a record of this handler's entity. */
	public List<FieldDiff> getFieldDifference(DataObject oldDO, DataObject newDO) throws Exception {
		return getDiff(oldDO, newDO);
	}

	/**
	 * Adds a workflow's history description ({"workflow", "action", "details": [{"field", "value_key",
	 * "value_params"}]}, as WorkFlowRuleUtil.appendToHistoryDescriptionJSON writes it) to the diff
	 * of its history entry: a row a detail, with the detail's text as the field and, as the current
	 * value, the value's text with its parameters put in (the parameters alone where it has none).
	 */
	public void populateWorkFlowHistory(String operation, JSONObject descJson, JSONArray diff) throws Exception {
		JSONArray details = descJson.optJSONArray("details");
		for (int i = 0; details != null && i < details.length(); i++) {
			JSONObject detail = details.getJSONObject(i);
			JSONArray params = detail.optJSONArray("value_params");
			Object[] args = params == null ? new Object[0] : params.toList().toArray();
			String valueKey = detail.optString("value_key", null);
			Object value = valueKey != null ? ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(valueKey, args)
					: params != null ? params.toList().stream().map(String::valueOf).collect(Collectors.joining(", ")) : JSONObject.NULL;
			JSONObject row = new JSONObject();
			row.put("field", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(detail.getString("field")));
			row.put("previous_value", JSONObject.NULL);
			row.put("current_value", value);
			diff.put(row);
		}
	}

	/**
	 * The key that lets a record's inline images be fetched (InlineImageUtil.getImageToken): bound to
	 * the request's user when userSpecific, else good for anyone holding it until it expires.
	 */
	public String generateImageToken(String entityName, Long id, APIRequest apiRequest, boolean userSpecific) throws Exception {
		Long userId = userSpecific && apiRequest != null ? apiRequest.userId : null;
		return InlineImageUtil.getInstance().getImageToken(entityName, id, userId);
	}

	/**
	 * Whether inline media of another record may be copied into a record of this entity: when the
	 * user may read the media where it is (InlineImageUtil.canCopyInlineMedia). Handlers narrow it.
	 */
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		return InlineImageUtil.getInstance().canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}

	/**
	 * Whether an image of a record of this entity may be copied out to a static file
	 * (InlineImageUtil.convertAPIToStaticUrl): any media of the record that is not deleted.
	 */
	public boolean isImageAPIToStaticUrlConversionAllowed(Row mediaRow, String apiUrl, String destinationDir) throws Exception {
		return !Boolean.TRUE.equals(mediaRow.get("ISDELETED"));
	}
}
