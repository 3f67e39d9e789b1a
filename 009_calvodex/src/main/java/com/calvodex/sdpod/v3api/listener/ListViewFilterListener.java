/*
 * After a list view filter is written or deleted, finds the filter's module and has the entity's
 * handler reload that module's cached bean. Any exception is logged at INFO and not thrown.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.handlerimpl.ListViewFilterHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ListViewFilterListener implements EntityListener {

    protected static final Logger LOGGER = Logger.getLogger(ListViewFilterListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) {
        try {
            if (event != null && event.request != null && event.request.inputData != null) {
                String module = "";
                if (EventType.DELETE.equals(event.getType())) {
                    // On delete the current bean is gone, so the module is read from the
                    // pre-change bean.
                    module = event.old_ro_beanobj != null ? event.old_ro_beanobj.optString("module") : "";
                } else {
                    module = event.request.inputData.getCurrentBeanObject() != null ? event.request.inputData.getCurrentBeanObject().optString("module") : "";
                }
                // Falls back to the raw input bean when the stored bean gave no module.
                if (module.isEmpty() && event.request.inputData.getBeanObjectInInput() != null && event.request.inputData.getBeanObjectInInput().has("module")) {
                    module = event.request.inputData.getBeanObjectInInput().optString("module");
                }
                if (!module.isEmpty()) {
                    // A handler of another type fails the cast, and that exception is logged and
                    // swallowed by the catch below.
                    ListViewFilterHandler listViewFilterHandler = (ListViewFilterHandler) event.request.entity.getHandlerInstance();
                    listViewFilterHandler.getEntityBeanFromCache(event.request, module, event.getEntity(), true);
                }

            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while clearing cache for filter", e);
        }

    }

}
