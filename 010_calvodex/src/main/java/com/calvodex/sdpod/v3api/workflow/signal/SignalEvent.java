/*
 * Wraps a signal capsule, and optionally a virtual subscription, as an internal entity event that
 * can be stored as JSON and read back. toJSONObject writes the class name plus whichever parts are
 * set. The JSON constructor restores only the parts whose keys are present, leaving the others
 * null.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import org.json.JSONObject;

public class SignalEvent implements EntityInternalEvent {

  SignalCapsule signalCapsule;

  SignalSubscription virtualSignalSubscription;
  private static final String VIRTUAL_SIGNAL_SUBSCRIPTION = "virtualSignalSubscription";

  public SignalEvent(SignalCapsule signalCapsule) {
    this.signalCapsule = signalCapsule;
  }

  public SignalEvent(SignalCapsule signalCapsule, SignalSubscription virtualSignalSubscription) {
    this.virtualSignalSubscription = virtualSignalSubscription;
    this.signalCapsule = signalCapsule;
  }

  /**
   * Reads the same keys that toJSONObject writes, so renaming a key on one side breaks the round
   * trip; the argument must not be null, because isNull is called on it directly.
   */
  public SignalEvent(JSONObject signalEventJSON) {
    if(!signalEventJSON.isNull("signal_capsule")) {
      this.signalCapsule = new SignalCapsule(signalEventJSON.getJSONObject("signal_capsule"));
    }
    if (!signalEventJSON.isNull(VIRTUAL_SIGNAL_SUBSCRIPTION)) {
      this.virtualSignalSubscription =
        new SignalSubscription(signalEventJSON.getJSONObject(VIRTUAL_SIGNAL_SUBSCRIPTION));
    }
  }

  @Override
  public String getI18NKeyForOperationDescription() {
    // The description uses this fixed key and no parameters, so every signal event is described
    // the same way.
    return "invoked.from.workflow";
  }

  @Override
  public String getParamsForOperationDescription() {
    return null;
  }

  @Override
  public String getEntityInternalEventAsString() {
    return this.toString();
  }

  @Override
  public String toString() {
    return this.toJSONObject().toString();
  }

  @Override
  public JSONObject toJSONObject() {
    JSONObject json = new JSONObject();
    // Records the event's class name in the JSON alongside its data.
    json.put("class_name", SignalEvent.class.getName());
    if (signalCapsule != null) {
      json.put("signal_capsule", signalCapsule.toJSONObject());
    }
    if (virtualSignalSubscription != null) {
      json.put(VIRTUAL_SIGNAL_SUBSCRIPTION, virtualSignalSubscription.toJSONObject());
    }
    return json;
  }

  public SignalCapsule getSignalCapsule() {
    return signalCapsule;
  }

  public void setSignalCapsule(SignalCapsule signalCapsule) {
    this.signalCapsule = signalCapsule;
  }

  public SignalSubscription getVirtualSignalSubscription() {
    return virtualSignalSubscription;
  }

  public void setVirtualSignalSubscription(SignalSubscription virtualSignalSubscription) {
    this.virtualSignalSubscription = virtualSignalSubscription;
  }
}
