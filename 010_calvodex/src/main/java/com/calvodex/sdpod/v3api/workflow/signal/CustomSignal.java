package com.calvodex.sdpod.v3api.workflow.signal;

import org.json.JSONObject;

/**
 * This is a mode of signal used for sending custom signals apart from {@link DefaultSignal}.
 *
 * @see Signal
 */
public class CustomSignal implements Signal {

  JSONObject signalData;

  public CustomSignal() {}

  /**
   * A null argument leaves signalData unset, so toJSONObject then returns an empty object.
   */
  public CustomSignal(JSONObject signalData) {
    if (signalData != null) {
      this.signalData = signalData;
    }
  }

  /**
   * Returns the stored object itself when present, so changes made to the result also change this
   * signal.
   */
  public JSONObject toJSONObject() {
    JSONObject signalJSON = new JSONObject();
    if (signalData != null) {
      signalJSON = signalData;
    }
    return signalJSON;
  }

  public String toString() {
    return this.toJSONObject().toString();
  }

  public JSONObject getSignalData() {
    return signalData;
  }

  public void setSignalData(JSONObject signalData) {
    this.signalData = signalData;
  }
}
