/*
 * Extends the default entity transform for notifications. After the parent step it runs
 * replaceNotificationTypes and then appends recipient details read through NotificationV3APIUtil
 * from the Notification and Notification_Recipients tables. replaceNotificationTypes is empty
 * here, and both steps are protected, so subclasses can override them. On store, a null, JSON null
 * or empty description is saved as an empty string.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.Map;

import org.json.JSONObject;

public class NotificationTransformer extends DefaultEntityTransformer {

	public NotificationTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		// Both steps cast entityJson to NotificationBean, so this transformer must only receive
		// that bean type.
		replaceNotificationTypes((NotificationBean) entityJson);
		appendRecipientDetails(entityJson);

	}

	protected void appendRecipientDetails(EntityBeanObject entityJson) throws Exception {
		NotificationV3APIUtil.getInstance().appendRecipientDetails("Notification", "Notification_Recipients", (NotificationBean) entityJson);
	}

	protected void replaceNotificationTypes(NotificationBean notifyBean) {
	}

	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		jsonValue = super.getValueToStore(field, jsonValue);
		String fieldName = field.getColumnName();		
		// The column name is compared ignoring case. For example, a JSONObject.NULL description
		// from a request body is stored as "" rather than as a null value.
		if("description".equalsIgnoreCase(fieldName) && (jsonValue == null || JSONObject.NULL.equals(jsonValue) || "".equals(jsonValue.toString()))) {
			jsonValue = "";
		}
		return jsonValue;
	}

}
