/*
 * Adjusts note entities for API output. After the parent transform, a missing attachments list
 * becomes an empty JSON array, so responses carry an array rather than null. A note description is
 * passed to NotesAPIUtil, for the note's parent module, to parse and validate user mentions. Every
 * other field goes to the parent transformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class NotesTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(NotesTransformer.class.getName());
	public NotesTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		NotesBean noteBean = (NotesBean) entityJSON;
		if(noteBean.getAttachments() == null) {
			noteBean.setAttachments(new JSONArray());
		}
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value,ListInfo listInfo) throws Exception {
		// Only the description field is rewritten here; a null description falls through to the
		// parent's handling.
		if("description".equals(field.getName()) && value != null && value != "") { 
			String module = null;
			if(field.getEntity() != null && field.getEntity().getName() != null) {
				// The entity name is mapped to a module; for example, "request_note" gives
				// "request". Names outside the map leave module null, and null is passed to
				// NotesAPIUtil.getInstance as is.
				module = getParentModuleForNoteEntity(field.getEntity().getName());
			}
			value = NotesAPIUtil.getInstance(module).parseAndValidateUserMentions((String) value);
			return value;
		}
		
		return super.getTransformedValue(field, value, listInfo);
	}

	/**
	 * Builds a fresh two-entry map on every call. Only request_note and release_note resolve, and
	 * any other name returns null.
	 */
	private String getParentModuleForNoteEntity(String entityName) throws Exception{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("request_note", "request");
		map.put("release_note", "release");
		return map.get(entityName);
	}
}
