/*
 * Runs entity listeners at each stage of an entity operation: before DB, after DB, delete failure,
 * bulk initiation and bulk completion, plus separately registered global listeners. Before-DB and
 * delete-failure calls let a listener exception reach the caller. The after-DB and bulk calls log
 * each failure and go on to the next listener. The bulk hooks run only for listeners whose methods
 * carry a ListenerEvent annotation matching the hook, event type and request policy. Those
 * annotations are scanned by reflection and cached per non-dynamic entity in the shared hook map
 * of EntityMetaDataHolder.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityListenerUtil
{
    private static final Logger LOGGER = Logger.getLogger(EntityListenerUtil.class.getName());
    /**
     * Holds hook keys that are never accepted from annotations; the static block fills it with the
     * bulk-completion, MARKED_AS_DELETED key for three policies.
     */
    private static Set<String> invalidListenerEvents = new HashSet<String>(2);

    static {
        invalidListenerEvents.add(getHookEventTypeHash(EntityListener.HookType.bulkCompletionEvent,EventType.MARKED_AS_DELETED, EntityListener.PolicyType.ALL));
        invalidListenerEvents.add(getHookEventTypeHash(EntityListener.HookType.bulkCompletionEvent,EventType.MARKED_AS_DELETED, EntityListener.PolicyType.FROM_CLIENT));
        invalidListenerEvents.add(getHookEventTypeHash(EntityListener.HookType.bulkCompletionEvent,EventType.MARKED_AS_DELETED, EntityListener.PolicyType.IMPORT));
    }

	/**
	 * Calls every listener with no hook filtering; the first exception stops the loop and reaches
	 * the caller, which can abort the operation.
	 */
	public static void beforeDBEventListeners(EntityEvent event) throws Exception
	{
	    List<EntityListener> entityListeners = event.getEntity().getListeners();
		if (entityListeners != null)
		{
	        event.isPostDBCall=false;
			for(EntityListener listener : entityListeners)
			{
                LOGGER.log(Level.INFO, "Going to call Before DB Listener : {0} for {1}", new Object[]{listener.getClass(), event.getType().name()});
				listener.beforeDBEvent(event);
			}
		}
	}

    /**
     * Builds the event and attaches the field differences that the soft-delete checks need.
     */
    public static EntityEvent getEntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, EntityMessages messages)
    {
        EntityEvent event = new EntityEvent(request, oldBean, newBean, messages);
        event.differingValues = differingValues;
        return event;
    }

	/**
	 * A failing listener is logged and skipped so the rest still run; the outer Throwable catch
	 * also covers a failure while fetching the listeners. Nothing is rethrown.
	 */
	public static void afterDBEventListeners(EntityEvent event)
	{
		try
		{
		    List<EntityListener> entityListeners = event.getEntity().getListeners();
			if (entityListeners != null)
			{
                event.isPostDBCall=true;
				for(EntityListener listener : entityListeners)
				{
					try
					{
                        LOGGER.log(Level.INFO, "Going to call After DB Listener : {0} for {1}", new Object[]{listener.getClass(), event.getType().name()});
						listener.afterDBEvent(event);
					}
					catch (Exception e)
					{
					    LOGGER.log(Level.SEVERE, e, ()-> "Error while calling after DB Listener " +listener.getClass()+ " for "+ event.getType().name());
					}
				}
			}
		}
		catch (Throwable th)
		{
		    LOGGER.log(Level.SEVERE, "Error while fetching the list of EntityListener", th);
		}
	}

	public static void onBulkInitiationEventListeners(APIRequest apiRequest)
	{
	    // Uses null beans and messages, so bulk-initiation listeners must not expect them; the
	    // type still comes from the request.
	    EntityEvent event = new EntityEvent(apiRequest, null, null, null);
	    onBulkInitiationEventListeners(event);
	}

    public static void onBulkInitiationEventListeners(EntityEvent event)
    {
        try
        {
            List<EntityListener> entityListeners = event.getEntity().getListeners();
            if (entityListeners != null)
            {
                for(EntityListener listener : entityListeners)
                {
                    try
                    {
                        LOGGER.log(Level.INFO, "Going to call bulk initiation event Listener : {0} for {1}", new Object[]{listener.getClass(), event.getType().name()});
                        if(canExecuteHookForOperation(event.getEntity(), listener, event.getType(), EntityListener.HookType.bulkInitiationEvent, EntityListener.PolicyType.getPolicyForRequest(event.request))) {
                            listener.bulkInitiationEvent(event);
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, e, ()-> "Error while calling bulk initiation event Listener " +listener.getClass()+ " for "+ event.getType().name());
                    }
                }
            }
        }
        catch (Throwable th)
        {
            LOGGER.log(Level.SEVERE, "Error while fetching the list of EntityListener", th);
        }
    }

    public static void onBulkCompletionEventListeners(APIRequest apiRequest)
    {
        List<EntityEvent> bulkEvents = apiRequest.bulkEvents;
        // A request with no bulk events notifies nobody.
        if (bulkEvents == null)
        {
            return;
        }

        for (EntityEvent event : bulkEvents)
        {
            onBulkCompletionEventListeners(event);
        }
    }

    public static void onBulkCompletionEventListeners(EntityEvent event)
    {
        try
        {
            List<EntityListener> entityListeners = event.getEntity().getListeners();
            if (entityListeners != null)
            {
                for(EntityListener listener : entityListeners)
                {
                    try
                    {
                        LOGGER.log(Level.INFO, "Going to call bulk Completion event Listener : {0} for {1}", new Object[]{listener.getClass(), event.getType().name()});
                        if(canExecuteHookForOperation(event.getEntity(), listener, event.getType(), EntityListener.HookType.bulkCompletionEvent, EntityListener.PolicyType.getPolicyForRequest(event.request))) {
                            listener.bulkCompletionEvent(event);
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, e, ()-> "Error while calling bulk Completion event Listener " +listener.getClass()+ " for "+ event.getType().name());
                    }
                }
            }
        }
        catch (Throwable th)
        {
            LOGGER.log(Level.SEVERE, "Error while fetching the list of EntityListener", th);
        }
    }

    /**
     * Clears deleteSuccess first so listeners can see the failure, and notifies only listeners
     * that opt in through afterDBEvent. Exceptions propagate.
     */
    public static void notifyDeleteFailedEvent(EntityEvent event) throws Exception
	{
	    List<EntityListener> entityListeners = event.getEntity().getListeners();
		if (entityListeners != null)
		{
		    event.deleteSuccess=false;
			for(EntityListener listener : entityListeners)
			{
			    if(listener.isNotificationNeededForDeleteFailure())
			    {
                    LOGGER.log(Level.INFO, "Going to call After DB Listener : {0} for {1}", new Object[]{listener.getClass(), event.getType().name()});

				    listener.afterDBEvent(event);
			    }
			}
		}
	}

	public static void registerGlobalListener(Entity module,EntityGlobalListener globalListener)
	{
	    // Dynamic entities are never registered, so they never get global listeners.
	    if(module.isDynamicEntity()) {
	        return;
        }
	    EntityMetaDataHolder.addToGlobalListenerMap(module, globalListener);
	}
	
	/**
	 * Has no exception handling, so a failing global listener stops notification of the remaining
	 * events.
	 */
	public static void notifyGlobalListeners(List<EntityEvent> allEvents)
	{
		for (EntityEvent event : allEvents)
        {
			List<EntityGlobalListener> entityListeners = EntityMetaDataHolder.getFromGlobalListenerMap(event.getEntity());
			if(entityListeners!=null)
			{
				for(EntityGlobalListener listener : entityListeners)
				{
					listener.listen(event);
				}
			}
		}
	}

	public static void notifyAfterDBListeners(List<EntityEvent> allEvents) {
	    if(allEvents != null){
            for (EntityEvent event : allEvents)
            {
                afterDBEventListeners(event);
            }
        }

    }

    /**
     * Answers whether a listener declares a hook. On a cache miss it scans the listener's declared
     * methods for ListenerEvent annotations and builds a set of hook keys per listener. The result
     * is cached for non-dynamic entities, with null meaning no hooks. A policy-specific key is
     * tried first, then the ALL-policy key. For example, an annotation with event UPDATE and
     * policy ALL on a bulk-completion method stores "UPDATE_ALL_<hook>"; a query for UPDATE with
     * another policy misses its own key and matches through the ALL fallback.
     */
    public static boolean canExecuteHookForOperation(Entity e, EntityListener el, EventType et, EntityListener.HookType ht, EntityListener.PolicyType pt) throws Exception
    {
        Map<Entity, HashMap<EntityListener, HashSet<String>>> entityEventHookMap = EntityMetaDataHolder.getEntityEventHookMap();
        HashMap<EntityListener, HashSet<String>> hooksForListeners = new HashMap<>(2);
        if(!entityEventHookMap.containsKey(e))
        {
            // Collect the annotated hooks of each listener once and cache them for non-dynamic entities
            ArrayList<EntityListener> availableListeners = (ArrayList<EntityListener>)e.getListeners();
            if(availableListeners.isEmpty())
            {
                if(!e.isDynamicEntity()){
                    // Caching null still makes containsKey true, so later calls skip the scan and
                    // reach the null check below, which returns false.
                    entityEventHookMap.put(e,null);
                }
                return false;
            }
            Iterator<EntityListener> it = availableListeners.iterator();
            while(it.hasNext())
            {
                EntityListener tempListener = it.next();
                // getDeclaredMethods sees only methods declared on the listener's own class, not
                // inherited ones.
                Method[] methods = tempListener.getClass().getDeclaredMethods();
                HashSet<String> hooks = new HashSet<>(2);
                for(Method method : methods)
                {
                    EntityListener.ListenerEvent[] listenerEvents = method.getAnnotationsByType(EntityListener.ListenerEvent.class);
                    for(EntityListener.ListenerEvent listenerEvent : listenerEvents) {
                        // Annotations on methods that map to no hook type are rejected by
                        // isListenerEventValid, as are the keys listed in invalidListenerEvents.
                        if(isListenerEventValid(EntityListener.HookType.getHookTypeForMethod(method), listenerEvent.eventType(),listenerEvent.policyType()) ) {
                            hooks.add(getHookEventTypeHash(EntityListener.HookType.getHookTypeForMethod(method), listenerEvent.eventType(), listenerEvent.policyType()));
                        }
                    }
                }
                if(!hooks.isEmpty())
                {
                    hooksForListeners.put(tempListener, hooks);
                }
            }
            if(hooksForListeners.isEmpty())
            {
                if(!e.isDynamicEntity()){
                    entityEventHookMap.put(e,null);
                }
                return false;
            }
            // Dynamic entities are not cached, so they are rescanned on every call.
            if(!e.isDynamicEntity()){
                entityEventHookMap.put(e,hooksForListeners);
            }
        }
        // The local map is empty only when the entity was already cached, so the cached entry is
        // read instead; after a fresh scan the local map is used directly.
        if(hooksForListeners.isEmpty())
        {
            hooksForListeners = entityEventHookMap.get(e);
        }
        if(hooksForListeners != null)
        {
            HashSet<String> callableHooks = hooksForListeners.get(el);
            if(callableHooks != null)
            {
                return (callableHooks.contains(getHookEventTypeHash(ht, et, pt)) || callableHooks.contains(getHookEventTypeHash(ht, et, EntityListener.PolicyType.ALL)));
            }
        }
        return false;
    }

    /**
     * Keys take the form event_policy_hook, and a null policy is treated as ALL.
     */
    private static String getHookEventTypeHash(EntityListener.HookType ht, EventType et, EntityListener.PolicyType p) {
        if (p == null) {
            return et.toString() + "_" + EntityListener.PolicyType.ALL.toString() + "_" + ht.toString();
        } else {
            return et.toString() + "_" + p.toString() + "_" + ht.toString();
        }
    }

    private static boolean isListenerEventValid(EntityListener.HookType ht, EventType et, EntityListener.PolicyType policyType) {
	    return  ht != null && et != null && policyType!=null && !invalidListenerEvents.contains(getHookEventTypeHash(ht, et, policyType)) ;
    }


}
