/*
 * Sets the delivery mode of notification templates and localizes their display names. The mode
 * defaults to EMAIL and becomes SMS for SMS-style notification types. display_name is resolved as
 * a bundle key for the logged-in user, with a fixed fallback key when the name is empty.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.NotificationTemplateValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Logger;

public class NotificationTemplateTransformer extends EntityTransformer{

	private static Logger logger = Logger.getLogger(NotificationTemplateTransformer.class.getName());
	public NotificationTemplateTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		NotificationTemplateBean notifBean = (NotificationTemplateBean) entityJson;
		String notifyType = notifBean.getNotificationType();
		String mode = NotificationTemplateValidator.EMAIL;
		// For example, "X_SMS" gives SMS, and "BusinessRule_SMS_Reply" also gives SMS through
		// startsWith even though it does not end in _SMS. A null or empty type stays EMAIL.
		if(notifyType != null && !notifyType.equals("") && (notifyType.endsWith("_SMS") || notifyType.startsWith("BusinessRule_SMS"))){
			mode = NotificationTemplateValidator.SMS;
		}
		notifBean.setModeValue(mode);
		 
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value,ListInfo listInfo) throws Exception {
		if("display_name".equals(field.getName())) {
                  // A null or empty display name falls back to a fixed bundle key, so every
                  // template still gets a label.
                  if(value == null || "".equals(value)) {
                	  value="sdp.admin.change.stageandstatus.notificationtemplate";
                  }
                  String displayName=(String) value;
				   SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
				   // If the lookup fails, the exception is swallowed and the unresolved key is
				   // returned as the display name.
				   try {
				     displayName = bnd.getString(displayName);
				   }catch(Exception e) {
	               }
				   return displayName;
		}
		
		return super.getTransformedValue(field, value, listInfo);
	}
}
