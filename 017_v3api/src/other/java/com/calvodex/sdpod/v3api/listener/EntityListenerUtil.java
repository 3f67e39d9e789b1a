/*
 * Dispatches EntityEvents to listeners. Per-entity EntityListeners come from Entity.getListeners
 * and are called in list order before the DB call, after it, or on a delete failure. Global
 * listeners live in a static map from Entity to list, filled by registerGlobalListener and run
 * over a batch by notifyGlobalListeners. Before-DB and delete-failure dispatch let exceptions
 * reach the caller, while after-DB dispatch logs and swallows them.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityListenerUtil {
    private static final Logger LOGGER = Logger.getLogger(EntityListenerUtil.class.getName());

    /**
     * A listener exception stops the loop and propagates, so later listeners for this event are
     * skipped.
     */
    public static void beforeDBEventListeners(EntityEvent event) throws Exception {
        List<EntityListener> entityListeners = event.getEntity().getListeners();
        if (entityListeners != null) {
            event.isPostDBCall = false;
            for (EntityListener listener : entityListeners) {
                LOGGER.info("Going to call Before DB Listener : " + listener.getClass() + " for " + event.getType().name());
                listener.beforeDBEvent(event);
            }
        }
    }

    /**
     * The one factory here that attaches differingValues, which the mark-as-deleted checks on
     * EntityEvent depend on.
     */
    public static EntityEvent getEntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, EntityMessages messages) {
        EntityEvent event = new EntityEvent(request, oldBean, newBean, messages);
        event.differingValues = differingValues;
        return event;
    }

    public static void afterDBEventListeners(EntityEvent event) {
        // Catching Throwable keeps a failing listener from reaching the caller, but once one
        // throws, the remaining listeners for this event are still skipped.
        try {
            List<EntityListener> entityListeners = event.getEntity().getListeners();
            if (entityListeners != null) {
                event.isPostDBCall = true;
                for (EntityListener listener : entityListeners) {
                    LOGGER.info("Going to call After DB Listener : " + listener.getClass() + " for " + event.getType().name());
                    listener.afterDBEvent(event);
                }
            }
        } catch (Throwable th) {
            LOGGER.log(Level.SEVERE, "Error while calling after DB event Listeners.........", th);
        }
    }

    public static void notifyDeleteFailedEvent(EntityEvent event) throws Exception {
        List<EntityListener> entityListeners = event.getEntity().getListeners();
        if (entityListeners != null) {
            // isPostDBCall is left untouched here, so isDeleteSuccess is what tells a listener
            // this is a failure call.
            event.deleteSuccess = false;
            for(EntityListener listener : entityListeners) {
                // Only listeners that opt in hear of the failure, and they get it through
                // afterDBEvent rather than a separate callback.
                if(listener.isNotificationNeededForDeleteFailure()) {
                    LOGGER.info("Going to call After DB Listener : " + listener.getClass() + " for " + event.getType().name());
                    listener.afterDBEvent(event);
                }
            }
        }
    }
    /**
     * Registration has no duplicate check, so adding the same listener twice for an entity makes
     * it run twice per event.
     */
    private static Map<Entity, List<EntityGlobalListener>> listeners = new HashMap<Entity, List<EntityGlobalListener>>();
    public static void registerGlobalListener(Entity entity, EntityGlobalListener listener) {
        List<EntityGlobalListener> entityListeners = listeners.get(entity);
        if(entityListeners == null) {
            entityListeners = new ArrayList<EntityGlobalListener>();
            listeners.put(entity, entityListeners);
        }
        entityListeners.add(listener);
    }

    /**
     * allEvents must be non-null, and a listener exception stops the rest of the batch.
     */
    public static void notifyGlobalListeners(List<EntityEvent> allEvents) {
        for(EntityEvent event : allEvents) {
            List<EntityGlobalListener> entityListeners = listeners.get(event.getEntity());
            if(entityListeners != null) {
                for(EntityGlobalListener listener : entityListeners) {
                    listener.listen(event);
                }
            }
        }
    }

    /**
     * Null-safe batch form of afterDBEventListeners; because that method swallows errors, a
     * failure on one event does not stop the others from being dispatched.
     */
    public static void notifyAfterDBListeners(List<EntityEvent> allEvents) {
        if(allEvents != null) {
            for (EntityEvent event : allEvents) {
                afterDBEventListeners(event);
            }
        }
    }
}
