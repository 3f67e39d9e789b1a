/*
 * Holds one signal subscription: a producer entity and the portal it lives in, a subscriber entity
 * and its portal, the subscriber type, free-form subscriber data and the signals the subscriber is
 * awaiting. An instance is built empty and stamped with the current time, or rebuilt from its JSON
 * form, or from a persistence Row. The setters return this so calls can be chained, and most of
 * them first call checkAndThrowReadOnlyError, which ties them to the read-only flag of the cache
 * object. setFlowSubscriber or setModuleSubscriber fills in the subscriber side and fixes the
 * subscriber type, and register then hands the object to SignalProcessor.addSignalSubscription and
 * returns that call's result.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowCacheObject;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignalSubscription implements WorkFlowCacheObject {
    private static final WFLogger WF_LOGGER=WFLogger.getLogger(SignalSubscription.class.getSimpleName());
    /**
     * Set only through markAsReadOnly. The setters that call checkAndThrowReadOnlyError consult it
     * before changing any field.
     */
    protected boolean readonly=false;

    protected Long signalSubscriptionID;
    private static final String SIGNAL_SUBSCRIPTION_ID="signalSubscriptionID";

    protected Long createdOn;
    private static final String CREATED_ON="createdOn";

    protected SignalProcessor.SUBSCRIBER_TYPE subscriberType;
    private static final String SUBSCRIBER_TYPE="subscriberType";

    protected Long producerEntityID;
    protected Long subscribedEntityID;
    private static final String PRODUCER_ENTITY_ID="producerEntityID";
    private static final String SUBSCRIBED_ENTITY_ID="subscribedEntityID";

    protected Long producerEntityPortalID;
    protected Long subscribedEntityPortalID;
    private static final String PRODUCER_ENTITY_PORTAL_ID="producerEntityPortalID";
    private static final String SUBSCRIBED_ENTITY_PORTAL_ID="subscribedEntityPortalID";

    protected String producerEntityName;
    protected String subscribedEntityName;
    private static final String PRODUCER_ENTITY_NAME="producerEntityName";
    private static final String SUBSCRIBED_ENTITY_NAME="subscribedEntityName";

    protected JSONObject subscriberData;
    private static final String SUBSCRIBER_DATA="subscriberData";

    /**
     * Starts as an empty list, so both parsing constructors and addAwaitingSignal(s) can append to
     * it without a null check.
     */
    protected List<Signal> awaitingSignals=new ArrayList<>();
    private static final String AWAITING_SIGNALS="awaitingSignals";

    /**
     * Only this constructor stamps createdOn with the current time. The ID and all other fields
     * stay null until they are set.
     */
    public SignalSubscription(){
        this.createdOn=System.currentTimeMillis();
    }

    /**
     * Every key must be present, because org.json getLong, getString, getJSONObject and
     * getJSONArray throw JSONException on a missing key, so partial JSON fails construction. A
     * null argument leaves every field null, createdOn included, and awaitingSignals empty.
     */
    public SignalSubscription(JSONObject subscriptionJSON){
        if(subscriptionJSON!=null) {
            this.signalSubscriptionID= subscriptionJSON.getLong(SIGNAL_SUBSCRIPTION_ID);
            this.createdOn=subscriptionJSON.getLong(CREATED_ON);
            this.producerEntityName=subscriptionJSON.getString(PRODUCER_ENTITY_NAME);
            this.producerEntityID=subscriptionJSON.getLong(PRODUCER_ENTITY_ID);
            this.producerEntityPortalID=subscriptionJSON.getLong(PRODUCER_ENTITY_PORTAL_ID);
            this.subscribedEntityName=subscriptionJSON.getString(SUBSCRIBED_ENTITY_NAME);
            this.subscribedEntityID=subscriptionJSON.getLong(SUBSCRIBED_ENTITY_ID);
            this.subscribedEntityPortalID=subscriptionJSON.getLong(SUBSCRIBED_ENTITY_PORTAL_ID);
            this.subscriberType= SignalProcessor.SUBSCRIBER_TYPE.getValueForString(subscriptionJSON.getString(SUBSCRIBER_TYPE));
            this.subscriberData=subscriptionJSON.getJSONObject(SUBSCRIBER_DATA);
            // Each array element is turned back into its string form and parsed by
            // Signal.constructSignal, so nested objects and strings are both accepted.
            JSONArray awaitingSignalsArr=subscriptionJSON.getJSONArray(AWAITING_SIGNALS);
            long awaitingSignalsArrLen=awaitingSignalsArr.length();
            for(int i=0;i<awaitingSignalsArrLen;i++) {
                this.awaitingSignals.add(Signal.constructSignal(awaitingSignalsArr.get(i).toString()));
            }
        }
    }

    /**
     * Any exception is caught and only logged, so a bad row yields a partly filled object: fields
     * assigned before the failure keep their values and later ones stay null.
     */
    public SignalSubscription(Row signalSubscriptionRow){
        if(signalSubscriptionRow!=null){
            try {
                this.signalSubscriptionID=signalSubscriptionRow.getLong("ID");
                this.createdOn=signalSubscriptionRow.getLong("CREATED_ON");
                // The producer module name is resolved before the portal context is switched, so
                // it uses the thread's current portal.
                this.producerEntityName=WorkFlowRuleUtil.getModuleName(signalSubscriptionRow.getLong("PRODUCER_ENTITY"));
                this.producerEntityID=signalSubscriptionRow.getLong("PRODUCER_ENTITY_ID");
                this.producerEntityPortalID=signalSubscriptionRow.getLong("PRODUCER_ENTITY_PORTAL_ID");
                this.subscribedEntityPortalID=signalSubscriptionRow.getLong("SUBSCRIBED_ENTITY_PORTAL_ID");
                // The current helpdesk and API portal are saved so the finally block can restore
                // them after the temporary switch.
                Long mdhHelpdesk = MDHThreadLocal.getHelpdesk();
                String apiHelpdesk=APIContext.getCurrentPortal();
                try {
                    // Subscribed entity details are resolved in the subscriber's portal context
                    MDHThreadLocal.setHelpdeskId(this.subscribedEntityPortalID);
                    // A null SUBSCRIBED_ENTITY_PORTAL_ID makes toString throw here. The finally
                    // still restores the context, and the outer catch then logs the error.
                    APIContext.storeCurrentPortal(this.subscribedEntityPortalID.toString());
                    this.subscribedEntityName=WorkFlowRuleUtil.getModuleName(signalSubscriptionRow.getLong("SUBSCRIBED_ENTITY"));
                    this.subscribedEntityID=signalSubscriptionRow.getLong("SUBSCRIBED_ENTITY_ID");
                    this.subscriberType= SignalProcessor.SUBSCRIBER_TYPE.getValueForString(signalSubscriptionRow.getString("SUBSCRIBER_TYPE"));
                    this.subscriberData=new JSONObject(signalSubscriptionRow.getString("SUBSCRIBER_DATA"));
                }finally {
                    // Restoring in finally keeps the thread from staying in the subscriber's
                    // portal when module lookup or JSON parsing fails.
                    MDHThreadLocal.setHelpdeskId(mdhHelpdesk);
                    APIContext.storeCurrentPortal(apiHelpdesk);
                }
                // The AWAITING_SIGNALS column holds the text of a JSON array and is parsed back
                // the same way as in the JSON constructor.
                JSONArray awaitingSignalsArr=new JSONArray(signalSubscriptionRow.getString("AWAITING_SIGNALS"));
                long awaitingSignalsArrLen=awaitingSignalsArr.length();
                for(int i=0;i<awaitingSignalsArrLen;i++) {
                    this.awaitingSignals.add(Signal.constructSignal(awaitingSignalsArr.get(i).toString()));
                }
            }catch (Exception e){
                WF_LOGGER.logSevere("Exception occurred while configuring Signal Subscription data to the object.",e);
            }
        }
    }

    @Override
    public WorkFlowCacheObject markAsReadOnly(boolean readonly) {
        this.readonly=readonly;
        return this;
    }

    @Override
    public boolean isReadOnly() {
        return this.readonly;
    }

    @Override
    public String toString() {
        return this.toJSONObject().toString();
    }

    @Override
    public JSONObject toJSONObject() {
        return JSONUtil.getInstance().toJSONObject(this);
    }

    public Long getSignalSubscriptionID() {
        return signalSubscriptionID;
    }

    public SignalSubscription setSignalSubscriptionID(Long signalSubscriptionID) {
        checkAndThrowReadOnlyError();
        this.signalSubscriptionID = signalSubscriptionID;
        return this;
    }

    public Long getCreatedOn() {
        return createdOn;
    }

    public SignalSubscription setCreatedOn(Long createdOn) {
        checkAndThrowReadOnlyError();
        this.createdOn = createdOn;
        return this;
    }

    public SignalProcessor.SUBSCRIBER_TYPE getSubscriberType() {
        return subscriberType;
    }

    public SignalSubscription setSubscriberType(SignalProcessor.SUBSCRIBER_TYPE subscriberType) {
        checkAndThrowReadOnlyError();
        this.subscriberType = subscriberType;
        return this;
    }

    public Long getProducerEntityID() {
        return producerEntityID;
    }

    public SignalSubscription setProducerEntityID(Long producerEntityID) {
        checkAndThrowReadOnlyError();
        this.producerEntityID = producerEntityID;
        return this;
    }

    public Long getSubscribedEntityID() {
        return subscribedEntityID;
    }

    public SignalSubscription setSubscribedEntityID(Long subscribedEntityID) {
        checkAndThrowReadOnlyError();
        this.subscribedEntityID = subscribedEntityID;
        return this;
    }

    public String getProducerEntityName() {
        return producerEntityName;
    }

    public SignalSubscription setProducerEntityName(String producerEntityName) {
        checkAndThrowReadOnlyError();
        this.producerEntityName = producerEntityName;
        return this;
    }

    public String getSubscribedEntityName() {
        return subscribedEntityName;
    }

    public SignalSubscription setSubscribedEntityName(String subscribedEntityName) {
        checkAndThrowReadOnlyError();
        this.subscribedEntityName = subscribedEntityName;
        return this;
    }

    public JSONObject getSubscriberData() {
        return subscriberData;
    }

    public SignalSubscription setSubscriberData(JSONObject subscriberData) {
        checkAndThrowReadOnlyError();
        this.subscriberData = subscriberData;
        return this;
    }

    /**
     * The producer's portal defaults to the helpdesk currently bound to this thread through
     * MDHThreadLocal.
     */
    public SignalSubscription setProducer(String producerEntityName,Long producerEntityID){
        return this.setProducer(producerEntityName,producerEntityID,MDHThreadLocal.getHelpdesk());
    }

    public SignalSubscription setProducer(String producerEntityName,Long producerEntityID,Long producerEntityPortalID){
        checkAndThrowReadOnlyError();
        this.producerEntityName=producerEntityName;
        this.producerEntityID=producerEntityID;
        this.producerEntityPortalID=producerEntityPortalID;
        return this;
    }

    /**
     * Creates subscriberData on first use. An existing key is overwritten, and with org.json a
     * null value removes the key instead of storing it.
     */
    public SignalSubscription addToSubscriberData(String key,Object value){
        if(this.subscriberData==null){
            this.subscriberData=new JSONObject();
        }
        this.subscriberData.put(key,value);
        return this;
    }

    /**
     * Merges the given object key by key, so its values win over keys already present. A null
     * argument changes nothing.
     */
    public SignalSubscription addToSubscriberData(JSONObject additionalData){
        if(additionalData!=null){
            additionalData.keys().forEachRemaining(key->{
                this.addToSubscriberData(key,additionalData.get(key));
            });
        }
        return this;
    }

    /**
     * Stores the event's JSON form under "entityInternalEvent". internalEvent must not be null,
     * because toJSONObject is called on it.
     */
    public SignalSubscription setEntityInternalEvent(EntityInternalEvent internalEvent){
        this.addToSubscriberData("entityInternalEvent",internalEvent.toJSONObject());
        return this;
    }

    /**
     * Replaces subscriberData wholesale with the flow identifier's JSON, so data added earlier is
     * lost, unlike setModuleSubscriber, which merges. To keep extra entries, call
     * addToSubscriberData after this method. Entity name, ID and portal come from the same
     * identifier, and the type is set to FLOW_BUILDER.
     */
    public SignalSubscription setFlowSubscriber(FlowInstanceData.FlowIdentifier subscriberData){
        this.subscriberData=subscriberData.toJSONObject();
        return this.setSubscriber(subscriberData.getEntityName(),subscriberData.getEntityID(),subscriberData.getPortalID(), SignalProcessor.SUBSCRIBER_TYPE.FLOW_BUILDER);
    }

    /**
     * returnUpdateData is merged in under "input_data" before the subscriber fields are set, and
     * the type becomes MODULE. A null returnUpdateData removes any existing "input_data" key.
     */
    public SignalSubscription setModuleSubscriber(String subscriberEntityName,Long subscriberEntityID,Long subscribedEntityPortalID,JSONObject returnUpdateData){
        this.addToSubscriberData("input_data",returnUpdateData);
        return this.setSubscriber(subscriberEntityName,subscriberEntityID,subscribedEntityPortalID, SignalProcessor.SUBSCRIBER_TYPE.MODULE);
    }

    /**
     * Shared by both public subscriber setters, so the read-only check and the four subscriber
     * fields are always set together.
     */
    private SignalSubscription setSubscriber(String subscriberEntityName,Long subscriberEntityID,Long subscribedEntityPortalID,SignalProcessor.SUBSCRIBER_TYPE subscriberType){
        checkAndThrowReadOnlyError();
        this.subscribedEntityName=subscriberEntityName;
        this.subscribedEntityID=subscriberEntityID;
        this.subscriberType=subscriberType;
        this.subscribedEntityPortalID=subscribedEntityPortalID;
        return this;
    }

    /**
     * Appends without checking for duplicates, so the same signal can be awaited twice.
     */
    public SignalSubscription addAwaitingSignal(Signal awaitingSignal){
        checkAndThrowReadOnlyError();
        this.awaitingSignals.add(awaitingSignal);
        return this;
    }

    /**
     * Appends every element of the list in order. A null list is ignored, but the read-only check
     * still runs first.
     */
    public SignalSubscription addAwaitingSignals(List<Signal> awaitingSignal){
        checkAndThrowReadOnlyError();
        if(awaitingSignal!=null) {
            this.awaitingSignals.addAll(awaitingSignal);
        }
        return this;
    }

    public Long getProducerEntityPortalID() {
        return producerEntityPortalID;
    }

    public void setProducerEntityPortalID(Long producerEntityPortalID) {
        this.producerEntityPortalID = producerEntityPortalID;
    }

    public Long getSubscribedEntityPortalID() {
        return subscribedEntityPortalID;
    }

    public void setSubscribedEntityPortalID(Long subscribedEntityPortalID) {
        this.subscribedEntityPortalID = subscribedEntityPortalID;
    }

    /**
     * Registration is entirely SignalProcessor's job. This method only passes itself along and
     * returns the Long it gets back.
     */
    public Long register(){
        return SignalProcessor.addSignalSubscription(this);
    }
}
