/*
 * Sets the contract for workflow signals: a signal decides whether an entity event matches it. It
 * first delegates to the entity's handler when that handler is a WorkFlowInstanceHandler, and
 * otherwise falls back to the implementing type's own rule. It also creates subscriptions and
 * capsules, and turns a stored string back into a signal.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.WFLogger;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public interface Signal {

  WFLogger WF_LOGGER = WFLogger.getLogger(Signal.class.getSimpleName());

  public static SignalSubscription newSubscription() {
    return new SignalSubscription();
  }

  public static SignalCapsule newSignal() {
    return new SignalCapsule();
  }

  /**
   * Returns empty when the handler is not a WorkFlowInstanceHandler or the check throws, so
   * callers fall back to their own rule instead of failing.
   */
  default Optional<Boolean> getSignalMatchFromInstanceHandler(EntityEvent event, JSONObject additionalData, Signal defaultSignal) {
    try {
      APIHandler handler = event.getEntity().getHandlerInstance();
      if(handler instanceof  WorkFlowInstanceHandler) {
        return ((WorkFlowInstanceHandler) handler).checkSignalMatch(defaultSignal, event, additionalData);
      }
    } catch(Exception e) {
      WF_LOGGER.logSevere("Exception occurred while verifying signal match in the InstanceHandler.", e);
    }
    return Optional.empty();
  }

  public default boolean isSignalMatch(EntityEvent event, JSONObject additionalData) {
    return getSignalMatchFromInstanceHandler(event, additionalData, this).orElse(Boolean.FALSE);
  }

  /**
   * A JSON object string such as {"a":1} becomes a CustomSignal; other text such as "approved" is
   * looked up as a DefaultSignal name, giving null if none matches.
   */
  public static Signal constructSignal(String signalStr) {
    JSONObject signalJSON;
    if (signalStr != null) {
      try {
        signalJSON = new JSONObject(signalStr);
        return new CustomSignal(signalJSON);
      } catch (JSONException je) {
        // Not a JSON payload, so treat it as the name of a default signal
        return DefaultSignal.getValueForString(signalStr);
      }
    }
    return null;
  }
}
