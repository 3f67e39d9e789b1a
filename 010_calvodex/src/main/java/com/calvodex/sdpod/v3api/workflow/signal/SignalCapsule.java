/*
 * Carries one generated signal together with its source entity name and record id, an optional
 * subscription, a creation time and extra data, and can be rebuilt from its JSON form. When its
 * source has no record id yet, broadcast registers the capsule against the current API request.
 * Otherwise broadcast schedules it with SignalProcessor, once for each subscription that should
 * receive it.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class SignalCapsule {
  /**
   * Signal Source denotes the source of the signal (Name of the Entity, ID of the record).
   */
  protected Pair<String, Long> signalSource;
  private static final String SIGNAL_SOURCE = "signalSource";

  /**
   * Signal information that needs to be sent along with the capsule.
   */
  protected Signal generatedSignal;
  private static final String GENERATED_SIGNAL = "generatedSignal";

  /**
   * {@link SignalSubscription} specific to the capsule.
   */
  protected SignalSubscription signalSubscription;
  private static final String SIGNAL_SUBSCRIPTION = "signalSubscription";

  /**
   * Time at which the signal was generated.
   */
  protected Long signalGeneratedOn;
  private static final String SIGNAL_GENERATED_ON = "signalGeneratedOn";

  /**
   * Capsule specific information.
   */
  protected JSONObject signalData;
  private static final String SIGNAL_DATA = "signalData";

  /**
   * Each constructor except the JSON one stamps the capsule with the current time in milliseconds.
   */
  public SignalCapsule() {
    this.signalGeneratedOn = System.currentTimeMillis();
  }

  public SignalCapsule(Signal generatedSignal, Pair<String, Long> signalSource) {
    this.signalGeneratedOn = System.currentTimeMillis();
    this.generatedSignal = generatedSignal;
    this.signalSource = signalSource;
  }

  public SignalCapsule(SignalSubscription signalSubscription, Signal generatedSignal) {
    this.signalSubscription = signalSubscription;
    this.generatedSignal = generatedSignal;
    this.signalGeneratedOn = System.currentTimeMillis();
  }

  /**
   * Requires the signalSource and signalGeneratedOn keys, since getString and getLong throw when a
   * key is missing; with a null argument every field, including the time, stays null.
   */
  public SignalCapsule(JSONObject signalCapsuleJSON) {
    if (signalCapsuleJSON != null) {
      // The source is stored in the "(name,id)" form of Pair.toString()
      String source = signalCapsuleJSON.getString(SIGNAL_SOURCE);
      // For a stored source "(request,42)", stripping the brackets and splitting on the comma
      // gives the name "request" and the id 42.
      String[] sourcePair = source.substring(1, source.length() - 1).split(",");
      this.signalSource = Pair.of(sourcePair[0], new Long(sourcePair[1]));

      this.generatedSignal =
        Signal.constructSignal(signalCapsuleJSON.optString(GENERATED_SIGNAL));

      if(!signalCapsuleJSON.isNull(SIGNAL_SUBSCRIPTION)) {
        this.signalSubscription =
          new SignalSubscription(signalCapsuleJSON.getJSONObject(SIGNAL_SUBSCRIPTION));
      }

      this.signalGeneratedOn = signalCapsuleJSON.getLong(SIGNAL_GENERATED_ON);

      if(!signalCapsuleJSON.isNull(SIGNAL_DATA)) {
        this.signalData = signalCapsuleJSON.getJSONObject(SIGNAL_DATA);
      }
    }
  }

  public String toString() {
    return this.toJSONObject().toString();
  }

  public JSONObject toJSONObject() {
    return JSONUtil.getInstance().toJSONObject(this);
  }

  public Pair<String, Long> getSignalSource() {
    return signalSource;
  }

  public SignalCapsule setSignalSource(String sourceEntityName, Long sourceEntityID) {
    this.signalSource = Pair.of(sourceEntityName, sourceEntityID);
    return this;
  }

  public SignalSubscription getSignalSubscription() {
    return signalSubscription;
  }

  public SignalCapsule setSignalSubscription(SignalSubscription signalSubscription) {
    this.signalSubscription = signalSubscription;
    return this;
  }

  public JSONObject getSignalData() {
    return signalData;
  }

  public SignalCapsule setSignalData(JSONObject signalData) {
    this.signalData = signalData;
    return this;
  }

  public Signal getGeneratedSignal() {
    return this.generatedSignal;
  }

  /**
   * Hands the capsule to SignalProcessor together with the request taken from APIContext.
   */
  public void register(Signal generatedSignal) {
    this.generatedSignal = generatedSignal;
    SignalProcessor.registerGeneratedSignal(APIContext.getAPIRequest(), this);
  }

  /**
   * Requires signalSource to be set, since its record id is read first.
   */
  public void broadcast(Signal generatedSignal) {

    if(signalSource.getRight() != null) {
      this.generatedSignal = generatedSignal;
      if (signalSubscription != null) {
        // A capsule that already names a subscription is scheduled just once, for that
        // subscription.
        SignalProcessor.scheduleSignal(this);
      } else {
        Map<Long, SignalSubscription> subscriptions =
          SignalProcessor.findSubscriptions(signalSource.getLeft(), signalSource.getRight());
        // The same capsule object is scheduled once per subscription found, with its subscription
        // field switched before each call. Afterwards the field keeps the last subscription; when
        // none are found, nothing is scheduled and the field stays null.
        subscriptions.values().forEach(
          (subscription) -> {
            this.signalSubscription = subscription;
            SignalProcessor.scheduleSignal(this);
          }
        );
      }
    } else {
      // No record ID yet, so the signal is registered against the current request
      register(generatedSignal);
    }
  }
}
