/*
 * Checks note attachments and mentions before a note is added or updated, and sends mention
 * notifications afterwards. Both phases take the parent module name from the navigation parent
 * entity and use it to pick the NotesAPIUtil instance. Mention data passes between the phases in a
 * NotesTransientObject got from the event: the before phase fills it from the parsed note and the
 * after phase reads it. Other event types run only the default listener behavior.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;

import java.util.HashMap;

public class NotesListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		EntityListener.super.beforeDBEvent(event);
		EventType eventType = event.getType();
		NavigationInfo navInfo = event.getNavigationInfo();
		// With no parent entity the module name is null, and that null is passed to
		// NotesAPIUtil.getInstance.
		String parentModule = navInfo.getParentEntity() != null ? navInfo.getParentEntity().getName() : null;
		if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE)){
			NotesBean inputBeanObject = (NotesBean) event.new_beanobj;
			NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
			NotesAPIUtil.getInstance(parentModule).notesAttachmentValidations(inputBeanObject, transObj);
			// A new empty map is passed on each call, so no mention data carries over from earlier
			// events.
			NotesAPIUtil.getInstance(parentModule).parseAndSetMentionsInTransientObject(inputBeanObject, transObj, new HashMap<>(), parentModule);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
        EntityListener.super.afterDBEvent(event);
        EventType eventType = event.getType();
        NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
        NavigationInfo navInfo = event.getNavigationInfo();
        String parentModule = navInfo.getParentEntity() != null ? navInfo.getParentEntity().getName() : null;
    	// The parent id is read only when a parent entity exists; otherwise null goes to the
    	// notification call.
    	Long parentId = navInfo.getParentEntity() != null ? event.request.navigationInfo.getParentId() : null;
        if(eventType.equals(EventType.ADD) || eventType.equals(EventType.UPDATE)){
			NotesBean beanObject = (NotesBean) event.new_beanobj;
			NotesAPIUtil.getInstance(parentModule).sendMentionNotifications(beanObject, transObj, parentModule, parentId, event.getEntity());
        }
    }
	
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
