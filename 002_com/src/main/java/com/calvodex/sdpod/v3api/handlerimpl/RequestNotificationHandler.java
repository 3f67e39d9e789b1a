package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationConstants;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import java.util.Map;
import org.json.JSONObject;

/**
 * The request's notifications' handler (entity request_notification), which no file of the tree held: a notification
 * handler, as the MSP edition's MSPRequestNotificationHandler extends it.
 */
public class RequestNotificationHandler extends NotificationHandler {

    public RequestNotificationHandler(Entity entity) {
        super(entity);
    }

    /**
     * A template's subject and description with the request's variables filled in (into resultJson): the old names
     * ($Title, ...) first become the fields' ${subject}, ..., then the request entity's handler replaces those.
     */
    public void replaceTemplateDollarVariables(String description, String subject, WorkOrder woBean, JSONObject resultJson,
            String templateType, NotificationBean notifyBean, String mode) throws Exception {
        resultJson.put(NotificationConstants.SUBJECT, replaceRequestVariables(subject, woBean));
        resultJson.put(NotificationConstants.DESCRIPTION, replaceRequestVariables(description, woBean));
    }

    private String replaceRequestVariables(String text, WorkOrder woBean) throws Exception {
        if (text == null) {
            return null;
        }
        for (Map.Entry<String, String> oldName : RequestNotificationAPIUtil.getInstance().getNotificationDollarVariables().entrySet()) {
            text = text.replaceAll(oldName.getKey(), oldName.getValue());
        }
        Object handler = Entity.getByName("request").getHandlerInstance();
        return handler instanceof PreDefaultEntityHandler ? ((PreDefaultEntityHandler) handler).replaceVariables(woBean.getId(), text, woBean, false) : text;
    }
}
