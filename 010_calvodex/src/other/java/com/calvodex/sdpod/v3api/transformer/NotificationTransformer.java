/*
 * Post-processes notification beans after the default transform: it optionally replaces
 * notification types, appends recipient details and transforms attachments. On store, it turns
 * blank description and message_id values into empty strings.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.Map;

import org.json.JSONObject;

public class NotificationTransformer extends DefaultEntityTransformer
{
	public NotificationTransformer(Entity nEntity)
	{
		super(nEntity);
	}
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo,Map addInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJson, listInfo, addInfo, navInfo);

		// The skip flag comes from the notification transient object tied to the current request.
		NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(APIContext.getAPIRequest());
		if(!notifyTrans.getSkipReplaceNotificationTypes()){
			replaceNotificationTypes((NotificationBean)entityJson);
		}
		appendRecipientDetails(entityJson);
		NotificationV3APIUtil.getInstance(entityJson.getEntityOrRelationName()).transformAttachments((NotificationBean)entityJson);
	}
	/**
	 * Protected so subclasses can change how recipient details are attached.
	 */
	protected void appendRecipientDetails(EntityBeanObject entityJson) throws Exception {
		NotificationV3APIUtil.getInstance().appendRecipientDetails((NotificationBean)entityJson);
	}

	/**
	 * The empty body makes type replacement a no-op unless a subclass overrides it.
	 */
	protected void replaceNotificationTypes(NotificationBean notifyBean){

	}

	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {

		jsonValue = super.getValueToStore(field, jsonValue);
		// The parent conversion runs first. Null, JSONObject.NULL and an empty string all become
		// "", so a JSON null description is stored as "" rather than null.
		if(("description".equalsIgnoreCase(field.getName()) || "message_id".equalsIgnoreCase(field.getName())) && (jsonValue == null || JSONObject.NULL.equals(jsonValue) || "".equals(jsonValue.toString()))){
			jsonValue = "";
		}
		return jsonValue;
	}

}
