package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comment as the v3 API gives it: its mentioned users' ids, the comment it replies to ("parent"),
 * its owner ("created_by") and the entity it is made on.
 */
public class CommentBean extends EntityBeanObject {

	public List<Long> getMentions() {
		List<Long> mentions = new ArrayList<>();
		JSONArray array = optJSONArray("mentions");
		for (int i = 0; array != null && i < array.length(); i++) {
			mentions.add(array.getLong(i));
		}
		return mentions;
	}

	public void setMentions(List<Long> mentions) {
		put("mentions", new JSONArray(mentions));
	}

	public void setParentEntity(String parentEntity) {
		put("parent_entity", parentEntity);
	}

	public void setParentEntityId(Long parentEntityId) {
		put("parent_entity_id", parentEntityId);
	}

	/** The id of the comment this one replies to; null for a comment that replies to none. */
	public Long getParentID() {
		JSONObject parent = optJSONObject("parent");
		return parent == null || !parent.has("id") ? null : Long.valueOf(parent.get("id").toString());
	}

	public CommentBean getParentBean() {
		JSONObject parent = optJSONObject("parent");
		if (parent == null) {
			return null;
		}
		CommentBean bean = new CommentBean();
		for (String key : parent.keySet()) {
			bean.put(key, parent.get(key));
		}
		return bean;
	}

	public void setParentBean(CommentBean parentBean) {
		put("parent", parentBean);
	}

	/** The id of the user who made the comment. */
	public Long getCommentOwner() {
		JSONObject owner = optJSONObject("created_by");
		return owner == null || !owner.has("id") ? null : Long.valueOf(owner.get("id").toString());
	}

	/** The entity the comment is made on (e.g. a task), as its listener sets it. */
	public String getParentEntity() {
		return optString("parent_entity", null);
	}

	public Long getParentEntityId() {
		return has("parent_entity_id") && !isNull("parent_entity_id") ? Long.valueOf(get("parent_entity_id").toString()) : null;
	}

	public String getContent() {
		return optString("content", null);
	}

	public void setContent(String content) {
		put("content", content);
	}
}
