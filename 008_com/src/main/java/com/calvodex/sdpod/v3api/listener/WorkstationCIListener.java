/*
 * Reuses the workstation listener's before and after database handling unchanged, and also reports
 * that a failed delete needs no notification.
 */
package com.calvodex.sdpod.v3api.listener;

public class WorkstationCIListener extends WorkstationEntityListener {

    @Override
    public void beforeDBEvent(final EntityEvent eventPack) throws Exception {
        super.beforeDBEvent(eventPack);
    }

    @Override public void afterDBEvent(EntityEvent eventPack) throws Exception {
        super.afterDBEvent(eventPack);
    }

    @Override
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }
}
