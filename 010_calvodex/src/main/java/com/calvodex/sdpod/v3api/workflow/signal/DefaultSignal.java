/*
 * Defines the built-in workflow signals and decides whether an entity event matches each one. Each
 * override first asks the entity's handler through getSignalMatchFromInstanceHandler, and applies
 * its own rule only when that returns empty. CREATED, UPDATED and DELETED compare the request
 * operation, COMPLETED checks for a move into a completed status, and OVERDUE checks for the
 * overdue flag turning on. ENDED, ABORTED, INVOKED, APPROVED and DENIED keep the interface
 * default, which is false unless the handler answers.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;
import java.util.Optional;

import org.json.JSONObject;

/**
 * Set of default signals which are supported for triggering operations in workflows.
 */
public enum DefaultSignal implements Signal {

  CREATED {
    @Override
    public boolean isSignalMatch(EntityEvent event, JSONObject additionalData) {
      return getSignalMatchFromInstanceHandler(event, additionalData, this)
        .orElse(event.request.operation == EntityOperation.ADD);
    }
  },
  UPDATED {
    @Override
    public boolean isSignalMatch(EntityEvent event, JSONObject additionalData) {
      return getSignalMatchFromInstanceHandler(event, additionalData, this)
        .orElse(event.request.operation == EntityOperation.UPDATE);
    }
  },
  DELETED {
    @Override
    public boolean isSignalMatch(EntityEvent event, JSONObject additionalData) {
      return getSignalMatchFromInstanceHandler(event, additionalData, this)
        .orElse(event.request.operation == EntityOperation.DELETE);
    }
  },
  COMPLETED {
    @Override
    public boolean isSignalMatch(EntityEvent event, JSONObject additionalData) {
      return getSignalMatchFromInstanceHandler(event, additionalData, this)
        .orElseGet(
          () -> {
            try {
              String statusFieldName = "status";
              // The status field comes from status_field in additionalData, otherwise from the
              // entity's workflow config, otherwise it stays "status"; if the config gives null,
              // the check below is skipped and the result is false.
              if (additionalData != null && !additionalData.isNull("status_field")) {
                statusFieldName = additionalData.getString("status_field");
              } else {
                Optional<WorkFlowConfig> workFlowConfig =
                  WorkFlowConfig.getEntityDefaultConf(
                    event.getEntity().getName());
                if (workFlowConfig.isPresent()) {
                  statusFieldName = workFlowConfig.get().getStatusFieldName();
                }
              }
              EntityBeanObject oldBean = event.old_ro_beanobj;
              EntityBeanObject newBean = event.new_beanobj;

              if (statusFieldName != null) {
                Field statusField = APIFrameworkUtil.getFieldForXPath(
                    event.getEntity(), statusFieldName);

                EntityBeanObject oldStatusBean =
                  oldBean != null
                    ? (EntityBeanObject) oldBean.optJSONObject(statusField)
                    : null;
                EntityBeanObject newStatusBean =
                  newBean != null
                    ? (EntityBeanObject) newBean.optJSONObject(statusField)
                    : null;
                // Outside a service desk build the map stays empty, so no status counts as
                // completed and the result is false.
                HashMap completedStatuses = new HashMap();
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                   AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                  completedStatuses = sdpBridge.getAllCompletedStatus(false);
                }
                // Matches only a move into a completed status: an old id 2 absent from the map
                // with a new id 5 present gives true, while both present, or no new status at all,
                // gives false.
                return (oldStatusBean == null ||
                  !completedStatuses.containsKey(oldStatusBean.getId())) &&
                  newStatusBean != null &&
                  (completedStatuses.containsKey(newStatusBean.getId()));
              }
            } catch (Exception e) {
              // Any failure in the lookup, the reflection or the bean access is printed and
              // treated as no match.
              e.printStackTrace();
            }
            return false;
          }
        );
    }
  },
  OVERDUE {
    @Override
    public boolean isSignalMatch(EntityEvent event, JSONObject additionalData) {
      return getSignalMatchFromInstanceHandler(event, additionalData, this)
        .orElseGet(
          () -> {
            try {
              String overDueName = OVERDUE.name().toLowerCase();
              Optional<WorkFlowConfig> workFlowConfig =
                WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName());
              if (workFlowConfig.isPresent()) {
                overDueName = workFlowConfig.get().getOverDueFieldName();
              }

              EntityBeanObject oldBean = event.old_ro_beanobj;
              EntityBeanObject newBean = event.new_beanobj;

              if (newBean != null) {
                // optBoolean gives false for a missing field, and a missing old bean also counts
                // as false, so a new record that is already overdue matches.
                Boolean oldOverDueValue = oldBean != null
                  ? oldBean.optBoolean(overDueName)
                  : false;
                Boolean newOverDueValue = newBean.optBoolean(overDueName);

                // Old false and new true is a match; true to true, or true to false, is not.
                return (!oldOverDueValue && newOverDueValue);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            return false;
          }
        );
    }
  },
  ENDED,
  ABORTED,
  INVOKED,
  APPROVED,
  DENIED;

  /**
   * A null name and an unknown name both give null; the name is upper-cased first, so "created"
   * returns CREATED.
   */
  public static DefaultSignal getValueForString(String type) {
    try {
      if (type == null) {
        return null;
      }
      return DefaultSignal.valueOf(type.toUpperCase());
    } catch (Exception e) {
      return null;
    }
  }
}
