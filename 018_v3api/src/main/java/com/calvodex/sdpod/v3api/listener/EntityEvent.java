/*
 * Carries one entity change to listeners: the request, the bean before the change (kept final),
 * the new bean, the field differences, any messages and the event type. EntityListenerUtil fills
 * the state after construction: it sets differingValues, flips isPostDBCall before the after-DB
 * pass and clears deleteSuccess when a delete fails. The two soft-delete checks compare the
 * entity's boolean inactive field across the old and new values.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.HashMap;
import java.util.Map;

public class EntityEvent {
	public final EntityBeanObject old_ro_beanobj;
	public EntityBeanObject new_beanobj;
    /**
     * Not set by either constructor; the caller must assign it before isMarkedAsDeleted or
     * isUnMarkedAsDeleted reads it.
     */
    public Map<String,FieldDiff> differingValues;
	public final APIRequest request;
	/**
	 * Stays true unless notifyDeleteFailedEvent clears it before the listeners are called.
	 */
	public boolean deleteSuccess=true;

    private EventType type;

    @Deprecated
    private transient Map context=new HashMap();
    private EntityMessages messages;
    /**
     * Package-private so EntityListenerUtil can set it: false before the before-DB listeners run
     * and true before the after-DB listeners run.
     */
    boolean isPostDBCall =false;

	
	public EntityEvent(APIRequest request,EntityBeanObject oldbean,EntityBeanObject newBean,EntityMessages messages)
	{
		this.request = request;
		this.old_ro_beanobj = oldbean;
		this.new_beanobj = newBean;
        // The type is derived from the request's operation, so this constructor never yields
        // MARKED_AS_DELETED; that type needs the other constructor.
        this.type = EventType.getEventType(request);
        this.messages = messages;
	}

    public EntityEvent(APIRequest request,EntityBeanObject oldbean,EntityBeanObject newBean,EntityMessages messages,EventType type)
    {
        this.request = request;
        this.old_ro_beanobj = oldbean;
        this.new_beanobj = newBean;
        this.type = type;
        this.messages = messages;
    }

    public Entity getEntity()
    {
        return  request.entity;
    }

    public EventType getType() {
        return type;
    }

    public NavigationInfo getNavigationInfo() {
		return request.navigationInfo;
	}

    public void putInContext(Object key,Object value)
    {
        context.put(key, value);
    }

    public boolean isDeleteSuccess() {
        return deleteSuccess;
    }

	@Override
	public String toString() {
		// Produces the entity name, a colon and the type name, for example "<name>:UPDATE".
		return request.entity.getName()+":"+type.name();
	}

	public EntityMessages getEntityMessages( ) {
	    return messages;
    }

    public boolean isPostDBCall()
    {
        return isPostDBCall;
    }

    /**
     * True only when the event type is MARKED_AS_DELETED, the operation is DELETE and the boolean
     * inactive field changed from the active value to the inactive one. For example, with an
     * inactive value of true, a diff of false to true returns true. The diff values must be
     * Booleans, or the cast fails.
     */
    public boolean isMarkedAsDeleted() {

        if (this.getType().equals(EventType.MARKED_AS_DELETED) && this.request.operation.equals(EntityOperation.DELETE)) {
            Field inActiveField = APIFrameworkUtil.getInactiveField(this.request.entity);
            boolean inActiveValueForField = APIFrameworkUtil.getInactiveValueForField(inActiveField.getName());

            //if field type is boolean
            if (inActiveField.getType().equals("boolean") && this.differingValues.containsKey(inActiveField.getName())) {
                FieldDiff diff = this.differingValues.get(inActiveField.getName());
                Boolean oldVal = (Boolean) diff.getOldValue();
                Boolean newVal = (Boolean) diff.getNewValue();
                if (oldVal.equals(!inActiveValueForField) && newVal.equals(inActiveValueForField)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reverse of isMarkedAsDeleted, for an UPDATE event whose inactive field went back to the
     * active value. For example, with an inactive value of true, a diff of true to false returns
     * true; any other case returns false.
     */
    public boolean isUnMarkedAsDeleted() {
        if (this.getType().equals(EventType.UPDATE) && this.request.operation.equals(EntityOperation.UPDATE)) {
            Field inActiveField = APIFrameworkUtil.getInactiveField(this.request.entity);
            boolean inActiveValueForField = APIFrameworkUtil.getInactiveValueForField(inActiveField.getName());

            //if field type is boolean
            if (inActiveField.getType().equals("boolean") && this.differingValues.containsKey(inActiveField.getName())) {
                FieldDiff diff = this.differingValues.get(inActiveField.getName());
                Boolean oldVal = (Boolean) diff.getOldValue();
                Boolean newVal = (Boolean) diff.getNewValue();
                if (oldVal.equals(inActiveValueForField) && newVal.equals(!inActiveValueForField)) {
                    return true;
                }
            }
        }
        return false;
    }

}
