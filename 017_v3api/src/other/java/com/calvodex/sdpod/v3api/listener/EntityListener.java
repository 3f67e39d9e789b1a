/*
 * Per-entity hooks called around the database write for each EntityEvent.
 */
package com.calvodex.sdpod.v3api.listener;

public interface EntityListener {
    public void beforeDBEvent(EntityEvent event) throws Exception;
    public void afterDBEvent(EntityEvent event) throws Exception;
    @Deprecated
    public boolean isNotificationNeededForDeleteFailure();
}
