/*
 * Declares the callbacks an entity listener implements around database events, and the annotations
 * that pick which event types and request policies a listener method runs for. PolicyType is
 * derived from a request's policy flags, and HookType maps a reflected method back to its hook by
 * exact name.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

public interface EntityListener {

	public static enum PolicyType{
		ALL,
		IMPORT,
		FROM_CLIENT;
		
		/**
		 * The import flag is checked first, so a request marked both import and from-client yields
		 * IMPORT; with neither flag set it yields ALL.
		 */
		public static PolicyType getPolicyForRequest(APIRequest req){
			if(req.requestPolicy.isImport) {
				return IMPORT;
			} else if(req.requestPolicy.fromClient) {
				return FROM_CLIENT;
			} else {
				return ALL;
			}
		}
	}
	
	public static enum HookType{
		beforeDBEvent,
		afterDBEvent,
		bulkCompletionEvent,
		bulkInitiationEvent;
		public static HookType getHookTypeForMethod(Method method) {
			for(HookType ht : values()) {
				if(ht.toString().equals(method.getName())) {
					return ht;
				}
			}
			// Null when the method name matches no constant exactly, such as a helper method or a
			// name differing only in case.
			return null;
		}
	}
	
	@Target( { ElementType.METHOD } )
	@Retention( RetentionPolicy.RUNTIME )
	@Documented
	@Repeatable( ListenerEvents.class )
	public @interface ListenerEvent{
		EventType eventType();
		PolicyType policyType() default PolicyType.FROM_CLIENT;
	}
	
	@Target( { ElementType.METHOD } )
	@Retention( RetentionPolicy.RUNTIME )
	@Documented
	public @interface ListenerEvents{
		// Container that lets ListenerEvent be repeated on one method.
		ListenerEvent[] value();
	}
	
	default void beforeDBEvent(EntityEvent event)throws Exception{}

	default void afterDBEvent(EntityEvent event)throws Exception{}
	
	/**
	 * Unlike the per-record hooks, which default to doing nothing, both bulk hooks throw
	 * SDPAPIException 4004 unless overridden.
	 */
	default void bulkInitiationEvent(EntityEvent event)throws Exception{
		throw new SDPAPIException(4004);
	}
	
	default void bulkCompletionEvent(EntityEvent event)throws Exception{
		throw new SDPAPIException(4004);
	}

	@Deprecated
	default boolean isNotificationNeededForDeleteFailure(){
		return false;
	}
}
