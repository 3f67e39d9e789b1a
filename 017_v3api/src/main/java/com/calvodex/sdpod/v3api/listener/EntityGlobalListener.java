/*
 * Callback run for each EntityEvent of the entity it was registered against.
 */
package com.calvodex.sdpod.v3api.listener;

public interface EntityGlobalListener {
    public void listen(EntityEvent event);
}
