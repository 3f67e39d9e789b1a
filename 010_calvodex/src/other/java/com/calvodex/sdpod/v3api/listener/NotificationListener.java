/*
 * Prepares notifications before they are saved and handles drafts afterwards. For an add,
 * beforeDBEvent applies the visibility mode and mail-skip steps unless the request's transient
 * object says to skip them, runs the default handling, then defaults the system-notification flag.
 * afterDBEvent, on a draft add, removes the request's existing draft and marks the module's mapped
 * fields as having a draft; a non-draft add deletes drafts, and deleting a draft clears that mark.
 * Most of these hook methods are empty and protected here.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

public class NotificationListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        NotificationBean notifyBean = (NotificationBean) event.new_beanobj;
	    NotificationTransientObject notifytrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
        if (event.getType().equals(EventType.ADD)) {
            if (!notifytrans.getSkipSetVisibilityMode()) {
                setVisibilityMode(notifyBean);
            }
            if (!notifytrans.getSkipSendNotification()) {
                setSkipSendingMail(notifytrans, notifyBean);
            }
        }
        // The default handling runs after the add-only steps and before the system flag is
        // defaulted.
        EntityListener.super.beforeDBEvent(event);
        if (EventType.ADD.equals(event.getType())) {
            setIsSystemNotificationInInput((NotificationBean) event.new_beanobj, notifytrans);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityListener.super.afterDBEvent(event);
        NotificationBean notifyBean = (NotificationBean) event.new_beanobj;
        Long moduleID = event.request.navigationInfo.getParentId();
        NotificationV3APIUtil.getNotificationTransientObject(event.request);
        if (event.getType().equals(EventType.ADD)) {
            if (notifyBean.getIsDraft()) {
                deleteExistingDraft(event.request);
                updateModuleMappedFields(event, moduleID, true);
            } else {
                deleteDrafts(event, moduleID);
            }
        } else if (event.getType() == EventType.DELETE){
            NotificationBean oldBean = (NotificationBean) event.old_ro_beanobj;
            if (oldBean.getIsDraft()) {
                // updateModuleMappedFields gets true when a draft is added and false when one is
                // deleted, keeping the mapped fields in step.
                updateModuleMappedFields(event, moduleID, false);
            }
        }
    }

    protected void setVisibilityMode(NotificationBean notifyBean) throws Exception {}

    protected void setSkipSendingMail(NotificationTransientObject notifytrans, NotificationBean bean) throws Exception {}

    protected void deleteDrafts(EntityEvent event, Long moduleID) throws Exception {}

    protected void deleteExistingDraft(APIRequest apiRequest) throws Exception {}

    protected void updateModuleMappedFields(EntityEvent event, Long moduleID, boolean hasDraft) throws Exception {}

    protected void setIsSystemNotificationInInput(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {
        // Only a null flag becomes false; an explicit true or false from the input stays.
        if (notifyBean.getIsSystemNotification() == null) {
            notifyBean.setIsSystemNotification(false);
        }
    }
}
