/*
 * Carries one entity change through the listener chain: the request, the old bean, the mutable new
 * bean, field diffs, messages, and a free-form context map that listeners can use to pass values
 * to each other. EntityListenerUtil switches isPostDBCall and deleteSuccess as it hands the event
 * to before-DB, after-DB or delete-failure listeners. The mark and unmark checks read
 * differingValues, so that field must be set first, as EntityListenerUtil.getEntityEvent does.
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
    /**
     * The reference is final but the bean itself is not frozen; it stands for the state before the
     * change.
     */
    public final EntityBeanObject old_ro_beanobj;
    public EntityBeanObject new_beanobj;
    /**
     * Maps a field name to its old and new values. It is assigned after construction and must be
     * non-null once the mark checks reach containsKey.
     */
    public Map<String, FieldDiff> differingValues;
    /**
     * Defaults to true; EntityListenerUtil.notifyDeleteFailedEvent sets it false.
     */
    public boolean deleteSuccess = true;
    private String operationName;
    private EventType type;
    private Map context = new HashMap();
    private EntityMessages messages;
    //true means after db call false means before db call
    boolean isPostDBCall = false;
    public final APIRequest request;

    public EntityEvent(APIRequest request, EntityBeanObject oldbean, EntityBeanObject newBean, EntityMessages messages) {
        this.request = request;
        this.old_ro_beanobj = oldbean;
        this.new_beanobj = newBean;
        // Derived from the request operation through EventType.getEventType.
        this.type = EventType.getEventType(request);
        this.messages = messages;
    }

    /**
     * Lets the caller fix the type whatever the request operation is. This is the only way an
     * UPDATE-type event can carry a DELETE operation, because getEventType maps DELETE to DELETE.
     */
    public EntityEvent(APIRequest request, EntityBeanObject oldbean, EntityBeanObject newBean, EntityMessages messages, EventType type) {
        this.request = request;
        this.old_ro_beanobj = oldbean;
        this.new_beanobj = newBean;
        this.type = type;
        this.messages = messages;
    }

    public Entity getEntity() {
        return request.entity;
    }

    public EventType getType() {
        return type;
    }

    public NavigationInfo getNavigationInfo() {
        return request.navigationInfo;
    }

    public void putInContext(Object key, Object value) {
        context.put(key, value);
    }

    public Object getFromContext(Object key) {
        return context.get(key);
    }

    public boolean isDeleteSuccess() {
        return deleteSuccess;
    }

    public String toString() {
        return this.request.entity.getName() + ":" + this.type.name();
    }

    public EntityMessages getEntityMessages() {
        return messages;
    }

    public boolean isPostDBCall() {
        return isPostDBCall;
    }

    /**
     * True when a DELETE request is applied as an UPDATE that moves the entity's boolean inactive
     * field to its inactive value. Example: if getInactiveValueForField returns true, a diff from
     * false to true gives true, while false to false or a missing diff gives false. A non-boolean
     * inactive field always gives false. Both diff values must be non-null Booleans, or the cast
     * or the equals call fails.
     */
    public boolean isMarkedAsDeleted() {
        if(type.equals(EventType.UPDATE) && request.operation.equals(EntityOperation.DELETE)) {
            Field inActiveField = APIFrameworkUtil.getInactiveField(request.entity);
            boolean inActiveValueForField = APIFrameworkUtil.getInactiveValueForField(inActiveField.getName());
            if(inActiveField.getType().equals("boolean") && this.differingValues.containsKey(inActiveField.getName())) {
                FieldDiff diff = differingValues.get(inActiveField.getName());
                Boolean oldVal = (Boolean) diff.getOldValue();
                Boolean newVal = (Boolean) diff.getNewValue();
                if(oldVal.equals(!inActiveValueForField) && newVal.equals(inActiveValueForField)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Mirror of isMarkedAsDeleted for UPDATE requests: it is true when the inactive field goes
     * from the inactive value back to its opposite, for example true to false when the inactive
     * value is true.
     */
    public boolean isUnMarkedAsDeleted() {
        if(type.equals(EventType.UPDATE) && request.operation.equals(EntityOperation.UPDATE)) {
            Field inActiveField = APIFrameworkUtil.getInactiveField(request.entity);
            boolean inActiveValueForField = APIFrameworkUtil.getInactiveValueForField(inActiveField.getName());
            if(inActiveField.getType().equals("boolean") && this.differingValues.containsKey(inActiveField.getName())) {
                FieldDiff diff = differingValues.get(inActiveField.getName());
                Boolean oldVal = (Boolean) diff.getOldValue();
                Boolean newVal = (Boolean) diff.getNewValue();
                if(oldVal.equals(inActiveValueForField) && newVal.equals(!inActiveValueForField)) {
                    return true;
                }
            }
        }
        return false;
    }
}
