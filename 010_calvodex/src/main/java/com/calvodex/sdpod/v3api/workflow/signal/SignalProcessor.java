/*
 * Routes workflow signals between entities: a signal raised for a source entity is delivered to
 * each stored subscription that names that entity as producer. Signals raised during a request are
 * first parked on the request's workflow transient object, then dispatched when an entity listener
 * calls processEvent. Subscriptions live in the Signal_Subscriptions table and are read through an
 * LRU cache keyed by role, entity name and id; every insert or delete drops the matching cache
 * entries on both the producer and subscriber side. Delivery either queues a WORKFLOW_JOB or, when
 * the job scheduler is down, runs the flow or module update inline, with the thread's helpdesk id
 * switched and restored around portal-specific work.
 */
package com.calvodex.sdpod.v3api.workflow.signal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CommonCacheUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.flow.FlowEvent;
import com.calvodex.sdpod.v3api.workflow.flow.FlowExecutor;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.flow.FlowSchedulerData;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.timer.TimerActionFactory;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method and field here is static, so signal state is kept only on the request's transient
 * object, the database and the shared caches.
 */
public class SignalProcessor {

    /**
     * Shared by the nested enum as well, which logs through it from its static lookups.
     */
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(SignalProcessor.class.getSimpleName());

    /**
     * Used as the first element of the cache key triple, so lookups where an entity subscribes and
     * lookups where it produces are cached separately.
     */
    public static final String SUBSCRIBER = "SUBSCRIBER";
    public static final String PRODUCER   = "PRODUCER";

    /**
     * Chooses in scheduleSignal whether a delivered signal resumes a flow builder instance or
     * calls the subscribed module's update API; the numeric ids are 1 and 2.
     */
    public static enum SUBSCRIBER_TYPE {

        FLOW_BUILDER(1), MODULE(2);
        private int typeID;
        /**
         * Built once in the static block from values(), so each constant's typeID maps back to it;
         * wrapped unmodifiable so callers cannot alter it.
         */
        private static final Map<Integer, SUBSCRIBER_TYPE> TYPE_MAP;

        static {
            // Enum constants are constructed before this block runs, so typeID is already set for
            // each one when it is read here.
            Map<Integer, SUBSCRIBER_TYPE> tempMap = new HashMap<>();
            for (SUBSCRIBER_TYPE status : SUBSCRIBER_TYPE.values()) {
                tempMap.put(status.typeID, status);
            }
            TYPE_MAP = Collections.unmodifiableMap(tempMap);
        }
        private SUBSCRIBER_TYPE (int typeID) {
            this.typeID = typeID;
        }
        /**
         * An id with no constant, such as 3, yields null from the map rather than an exception.
         */
        public static SUBSCRIBER_TYPE getSignalTypeForID(int typeID) {
            try {
                return TYPE_MAP.get(typeID);
            } catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while getting signal type for typeID.", e);
            }
            return null;
        }

        /**
         * valueOf matches constant names exactly, so the input is upper-cased first: "module"
         * becomes MODULE. A null input or an unknown name such as "flow" throws inside the try, is
         * logged, and null is returned.
         */
        public static SUBSCRIBER_TYPE getValueForString (String type){
            try{
                return SUBSCRIBER_TYPE.valueOf(type.toUpperCase());
            }catch (Exception e) {
                WF_LOGGER.logSevere("Exception occurred while getting value of subscriber type.", e);
            }
            return null;
        }
    }

    /**
     * Uses the current thread's APIRequest and records the source as an (entity name, id) pair,
     * which getMatchingSignal and processGeneratedSignals later compare against.
     */
    public static void registerGeneratedSignal(String sourceEntityName, Long sourceID, Signal generatedSignal) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        registerGeneratedSignal(apiRequest, new SignalCapsule(generatedSignal, Pair.of(sourceEntityName, sourceID)));
    }

    /**
     * When we call processEvent method in Entity Listener to process the signals, transientObject will not present. Hence this method used place as safe place to store signalCapsule to process later
     * See #APIRequest
     * @param apiRequest
     * @param signalToTransmit
     */
    public static void registerGeneratedSignal(APIRequest apiRequest, SignalCapsule signalToTransmit) {
        // When the request has no workflow transient object the signal is dropped without any log.
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
        if(workFlowTransientObject != null) {
            workFlowTransientObject.addGeneratedSignal(signalToTransmit);
        }
    }

    /**
     * Reads from the current thread's APIRequest; see the overload for the precondition.
     */
    public static Optional<List<SignalCapsule>> getGeneratedSignals() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return getGeneratedSignals(apiRequest);
    }

    /**
     * See #APIRequest
     * @param apiRequest
     * @return
     */
    public static Optional<List<SignalCapsule>> getGeneratedSignals(APIRequest apiRequest) {
        // Expects the request to carry a workflow transient object; unlike registerGeneratedSignal
        // there is no null check before it is used.
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
        // A null list gives an empty Optional, so callers can test presence instead of checking
        // null.
        return Optional.ofNullable(workFlowTransientObject.getGeneratedSignals());
    }

    /**
     * The index refers to the live list returned by getGeneratedSignals; removing it shifts later
     * entries down by one, and an index out of range throws IndexOutOfBoundsException.
     */
    public static SignalCapsule removeFromGeneratedSignals(APIRequest apiRequest, int index) {
        Optional<List<SignalCapsule>> generatedSignals = getGeneratedSignals(apiRequest);
        if(generatedSignals.isPresent()) {
            return generatedSignals.get().remove(index);
        }
        return null;
    }

    /**
     * Useful to test if specific signal is registered or not
     * @param sourceEntityName
     * @param sourceID
     * @param signalToMatch
     * @return
     */
    public static Optional<SignalCapsule> getAndRemoveMatchingSignal(String sourceEntityName, Long sourceID, List<Signal> signalToMatch) {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return getAndRemoveMatchingSignal(apiRequest, sourceEntityName, sourceID, signalToMatch);
    }

    /**
     * See #APIRequest
     * @param apiRequest
     * @param sourceEntityName
     * @param sourceID
     * @param signalToMatch
     * @return
     */
    public static Optional<SignalCapsule> getAndRemoveMatchingSignal(APIRequest apiRequest, String sourceEntityName, Long sourceID, List<Signal> signalToMatch) {
        // Finding and removing both read the same list of the same request, so the index found is
        // still valid for the removal when both run on one thread.
        Optional<Pair<SignalCapsule, Integer>> signal = getMatchingSignal(apiRequest, sourceEntityName, sourceID, signalToMatch);
        if(signal.isPresent()) {
            return Optional.ofNullable(removeFromGeneratedSignals(apiRequest, signal.get().getRight()));
        }
        return Optional.empty();
    }

    /**
     * Returns the first capsule, with its list index, whose source pair equals (sourceEntityName,
     * sourceID) and whose signal equals any entry of signalToMatch. Example: list [X from
     * ("request", 5), Y from ("request", 5)] with match [Y] returns (Y capsule, 1).
     */
    public static Optional<Pair<SignalCapsule, Integer>> getMatchingSignal(APIRequest apiRequest, String sourceEntityName, Long sourceID, List<Signal> signalToMatch) {
        Optional<List<SignalCapsule>> generatedSignalsOpt = getGeneratedSignals(apiRequest);
        if (generatedSignalsOpt.isPresent()) {
            List<SignalCapsule> generatedSignals = generatedSignalsOpt.get();
            long generatedSignalsLen = generatedSignals.size();
            for (int i=0; i<generatedSignalsLen; i++) {
                SignalCapsule signalCapsule = generatedSignals.get(i);
                // Pair equality compares both elements, so entity names must match
                // case-sensitively and ids by Long.equals.
                if(signalCapsule.getSignalSource().equals(Pair.of(sourceEntityName, sourceID)) && signalToMatch.stream().filter(signal -> signal.equals(signalCapsule.generatedSignal)).findAny().isPresent()) {
                    return Optional.of(Pair.of(signalCapsule, i));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Will be the entry point to use signal engine
     * This method will be invoked from Entity Listener
     *
     * @param event
     */
    public static void processEvent(EntityEvent event) {

        // The whole body sits in one try so any failure is logged here and never propagates back
        // into the entity listener's operation.
        try {
            Entity entity = event.getEntity();
            // bean object for the current entity event
            EntityBeanObject bean = event.new_beanobj != null? event.new_beanobj : event.old_ro_beanobj;

            // Starts as an empty map so the later steps can iterate and remove from it even for
            // ADD events, where no lookup is made.
            Map<Long, SignalSubscription> currentEntitySignalSubscriptions = new ConcurrentHashMap<>();
            // in case of ADD event, there wont be any subscription created by other entity on this entity
            // during SP -> trigger. Hence skipping to check. - Perf improvement
            if (!event.getType().equals(EventType.ADD)) {
                // Loads subscriptions where this entity and id are the producer, from cache or the
                // database.
                currentEntitySignalSubscriptions = findSubscriptions(entity.getName(), bean.getId());
                if (!currentEntitySignalSubscriptions.isEmpty()) {
                    WF_LOGGER.log("{0} signal subscriptions present for this entity.", currentEntitySignalSubscriptions.size());
                    WF_LOGGER.logFine("Subscriptions : {0}", currentEntitySignalSubscriptions.values());
                }
            }

            // Generated signals are handled first because that step removes the subscriptions it
            // served from the map; processing event subscriptions first would broadcast to those
            // subscriptions a second time.
            processGeneratedSignals(event.getEntity(), bean, bean.getId(), event, currentEntitySignalSubscriptions);

            processEventSubscriptions(entity, bean, event, currentEntitySignalSubscriptions);

            // A trash operation keeps the subscriptions in place; only a permanent delete notifies
            // subscribers and removes the rows.
            if (event.getType() == EventType.DELETE && !event.request.isTrashOperation()) {
                WF_LOGGER.logFine("Entity deleted permanently. Transmitting deleted signal...");
                Long entityID = event.old_ro_beanobj.getId();
                // Iterates what is left after processGeneratedSignals removed the subscriptions it
                // already served.
                for(SignalSubscription signalSubscription : currentEntitySignalSubscriptions.values()) {
                    // skip sending deleted signal if subscriber is already waiting for DELETED signal
                    if(!signalSubscription.awaitingSignals.contains(DefaultSignal.DELETED) && entity.getName().equalsIgnoreCase(signalSubscription.getProducerEntityName()) && entityID.equals(signalSubscription.getProducerEntityID())) {
                        // DELETED is scheduled only when the subscription is not already waiting
                        // for DELETED and its producer name (compared ignoring case) and id are
                        // this entity's.
                        scheduleSignal(new SignalCapsule(DefaultSignal.DELETED, Pair.of(entity.getName(), entityID)).setSignalSubscription(signalSubscription));
                    }
                }
                // Rows are removed after scheduling, which uses the in-memory subscription
                // objects; both producer-side and subscriber-side rows of this entity go, with
                // their cache entries.
                deleteBothProducerAndSubscriber(entity.getName(), new Long[]{bean.getId()});
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Signal processing failed for the current entity. May involve virtual subscriptions or event-based subscriptions.", e);
        }

    }

    /**
     * To process generated signals
     * @param entity
     * @param entityBean
     * @param entityID
     * @param event
     * @param currentEntitySignalSubscriptions
     */
    protected static void processGeneratedSignals(Entity entity, EntityBeanObject entityBean, Long entityID, EntityEvent event, Map<Long, SignalSubscription> currentEntitySignalSubscriptions) {
        // process signals these will be registered during triggers/UDf for matching subscriptions
        Optional<List<SignalCapsule>> generatedSignals = getGeneratedSignals();
        // Logs the Optional itself, so an absent list shows as empty rather than null.
        WF_LOGGER.log("Generated signals - {0}", generatedSignals);
        if(generatedSignals.isPresent()) {
            // The size is read once, so entries appended to the list while this loop runs are not
            // visited in this pass.
            long generatedSignalsSize = generatedSignals.get().size();
            for (int i=0; i<generatedSignalsSize; i++) {
                SignalCapsule signalToTransmit = generatedSignals.get().get(i);
                // Subscriptions are looked up by the signal's own source, which may be an entity
                // other than the one that raised this event.
                Map<Long, SignalSubscription> signalSubscriptions = findSubscriptions(signalToTransmit.signalSource.getLeft(), signalToTransmit.signalSource.getRight());
                signalSubscriptions.values().forEach(signalSubscription -> {
                    // Each subscription found for the source gets its own scheduled delivery of
                    // this signal.
                    scheduleSignal(signalToTransmit.setSignalSubscription(signalSubscription)); // considering this as the producer and awaiting matching subscriber if any
                    // Removes by subscription id so processEventSubscriptions skips it; only ids
                    // also present in the current entity's map are affected, which happens when
                    // the signal's source is this entity.
                    currentEntitySignalSubscriptions.remove(signalSubscription.signalSubscriptionID); // since it is already handled, removing and not to process again in below code
                });
            }
        }
    }

    /**
     * Find matching subscriptions broadcast if match found
     * @param entity
     * @param entityBean
     * @param event
     * @param currentEntitySignalSubscriptions
     */
    protected static void processEventSubscriptions(Entity entity, EntityBeanObject entityBean, EntityEvent event, Map<Long, SignalSubscription> currentEntitySignalSubscriptions) {
        // for each signal subscriber, check for matching signal subscribed and broadcast
        currentEntitySignalSubscriptions.values().forEach(signalSubscription -> {
            // Picks any one awaiting signal that matches this event against the subscriber data,
            // so at most one broadcast is made per subscription even if several signals match.
            Optional<Signal> matchingSignal = signalSubscription.awaitingSignals.stream().filter(signal -> signal.isSignalMatch(event, signalSubscription.subscriberData)).findAny();
            if(matchingSignal.isPresent()) {
                // The current entity and id become the signal source for this broadcast.
                Signal.newSignal().setSignalSource(entity.getName(), entityBean.getId()).setSignalSubscription(signalSubscription).broadcast(matchingSignal.get());
            }
        });

        // UDF trigger of virtual subscription producer entity, can subscribe to internal events of other entities
        processInternalEventVirtualSubscriptions(entity, entityBean, event);
    }

    /**
     * UDF/Trigger signal, which has subscribed to a module's one of internal event.
     * This is a new approach, need to consolidate implementation for processEventSubscriptions and this method and use a single way of signalling
     * regardless of (external trigger or internal event)
     * @param entity
     * @param entityBean
     * @param event
     */
    public static void processInternalEventVirtualSubscriptions(Entity entity, EntityBeanObject entityBean, EntityEvent event) {
        // Reads the transient object from the event's own request, not from the thread's
        // APIRequest.
        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request);
        // Only a FlowEvent can carry a virtual subscription; any other internal event type skips
        // this step.
        if(wfTransObj.entityInternalEvent.isPresent() && wfTransObj.entityInternalEvent.get() instanceof FlowEvent) {
            FlowEvent flowEvent = (FlowEvent) wfTransObj.entityInternalEvent.get();
            // The virtual subscription is held on the FlowEvent itself rather than loaded from
            // Signal_Subscriptions by findSubscriptions.
            if(flowEvent.getVirtualSignalSubscription() != null) {
                SignalSubscription signalSubscription = flowEvent.getVirtualSignalSubscription();
                Optional<Signal> matchingSignal = signalSubscription.awaitingSignals.stream().filter(signal -> signal.isSignalMatch(event, signalSubscription.subscriberData)).findAny();
                if(matchingSignal.isPresent()) {
                    // virtual subscription
                    if(entityBean != null) {
                        // Instead of scheduling directly, the match is registered as a generated
                        // signal on the current thread's request, so a later
                        // processGeneratedSignals pass on that request delivers it to the stored
                        // subscriptions for this entity.
                        registerGeneratedSignal(entity.getName(), entityBean.getId(), matchingSignal.get());
                    }
                }
            }
        }
    }

    /**
     * Producer lookup is the default, matching the role processEvent needs.
     */
    public static Map<Long, SignalSubscription> findSubscriptions(String entityName, Long entityID) {
        // default to find subscriptions where the entity is the producer
        return findSubscriptions(entityName, entityID, true);
    }

    /**
     * One shared empty map is cached for every key with no rows, so negative lookups also skip the
     * database; callers must never add entries to it, since that would affect every cached miss.
     */
    private static final Map<Long, SignalSubscription> EMTPY_CACHE_MAP = new ConcurrentHashMap<>();
    /**
     * To find all subscription for the given entity name
     * production subscription -> entityID is the producer
     * consumption subscription -> entityID is the subscriber
     *
     * @param entityName
     * @param entityID
     * @param isProducer true - to check for subscriptions for matching producer
     *           false - to check for matching subscribers
     * @return
     */
    public static Map<Long, SignalSubscription> findSubscriptions(String entityName, Long entityID, Boolean isProducer) {
        // Stays null if the cache read itself throws, which is then returned to the caller.
        Map<Long, SignalSubscription> signalSubscriptions = null;
        try{
            // A null result means not cached; an empty result is cached as EMTPY_CACHE_MAP, so it
            // is non-null and skips the query.
            signalSubscriptions = getFromSignalCache(entityName, entityID, isProducer);
            if(signalSubscriptions == null) {
                SelectQuery subscriptionsQuery = new SelectQueryImpl(Table.getTable("Signal_Subscriptions"));
                Criteria crit = null;
                if (isProducer) {
                    // The entity name is converted to its module id, and the role chooses which
                    // pair of columns is filtered: producer columns here, subscribed columns
                    // below.
                    crit = new Criteria(Column.getColumn("Signal_Subscriptions", "PRODUCER_ENTITY"), WorkFlowRuleUtil.getModuleId(entityName), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Signal_Subscriptions", "PRODUCER_ENTITY_ID"), entityID, QueryConstants.EQUAL));
                } else {
                    crit = new Criteria(Column.getColumn("Signal_Subscriptions", "SUBSCRIBED_ENTITY"), WorkFlowRuleUtil.getModuleId(entityName), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("Signal_Subscriptions", "SUBSCRIBED_ENTITY_ID"), entityID, QueryConstants.EQUAL));
                }
                subscriptionsQuery.setCriteria(crit);
                subscriptionsQuery.addSelectColumn(Column.getColumn("Signal_Subscriptions", "*"));
                DataObject signalSubscriptionsDO = MDHSettings.getInstance().getAllHelpdeskData(subscriptionsQuery);
                WF_LOGGER.logFine("Signal subscription DO - {0}", signalSubscriptionsDO);
                // Default when the query returns no Signal_Subscriptions rows.
                signalSubscriptions = EMTPY_CACHE_MAP;
                if (signalSubscriptionsDO != null && signalSubscriptionsDO.containsTable("Signal_Subscriptions")) {
                    // A fresh map per lookup, keyed by subscription id, so each cache entry holds
                    // its own map.
                    signalSubscriptions = new ConcurrentHashMap<>(); //for cache purpose
                    Iterator<Row> rowsIter = signalSubscriptionsDO.getRows("Signal_Subscriptions");
                    while (rowsIter.hasNext()) {
                        Row signalSubscriptionRow = rowsIter.next();
                        SignalSubscription subscription = new SignalSubscription(signalSubscriptionRow);
                        signalSubscriptions.put(subscription.signalSubscriptionID, subscription);
                    }
                }
                // Cached under (role, name, id) until an add or delete for that side drops it; if
                // this put throws, the built map is still returned but not cached.
                addtoSignalCache(entityName, entityID, isProducer, signalSubscriptions);
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while finding subscriptions for entity - " + entityName+" entity id - " +entityID, e);

        }
        return signalSubscriptions;
    }

    /**
     * To invoke signal scheduling based on subscriber's configuration
     *
     * To trigger the signal, below need to be invoked
     *
     * Signal.newSignal().setSignalSource(entityName, entityID).setSignalSubscription(signalSubscription).broadcast(signal);
     *
     * @param signalCapsule
     * @return
     */
    protected static boolean scheduleSignal(SignalCapsule signalCapsule) {
        // Returns true or false from the queue call only when the job scheduler is running; inline
        // execution and any exception both fall through to false.
        try{
            WF_LOGGER.log("Scheduling signal {0}", signalCapsule.toString());
            // With the scheduler running, delivery is deferred to a WORKFLOW_JOB; otherwise it
            // runs in this thread before the method returns.
            if (JobScheduler.isJobSchedulerRunning()) {
                JSONObject jobSchedulerInputJSON = new JSONObject();
                // A null subscriber type throws here and is caught below, so nothing is scheduled.
                switch (signalCapsule.getSignalSubscription().getSubscriberType()) {
                    case FLOW_BUILDER:
                        FlowSchedulerData schedulerData = getFlowSchedulerDataForSignal(signalCapsule);
                        // A flow schedule entry is created and the job input that refers to it is
                        // used.
                        jobSchedulerInputJSON = FlowExecutor.addFlowScheduleAndGetJobInputJSON(schedulerData);
                        break;
                    case MODULE:
                        // The whole capsule is serialized into the job input with job type SIGNAL,
                        // plus the helpdesk id of the thread scheduling it.
                        jobSchedulerInputJSON.put("signal_capsule", signalCapsule.toJSONObject()).put("job_type", WorkFlowRuleUtil.JOB_TYPES.SIGNAL.toString());
                        jobSchedulerInputJSON.put("HELPDESKID",MDHThreadLocal.getHelpdesk());
                        break;
                }
                // Inside an open transaction the job is only written to the database with TO_QUEUE
                // status, not pushed to the in-memory queue; success means the returned DataObject
                // contains JobDetails.
                if(DataAccess.getTransactionManager().getTransaction()!=null){
                    WF_LOGGER.logWarning("Transaction is present, hence adding the job only to db queue.");
                    return JobQueue.addOneTimeJobToDB(new JobInput(jobSchedulerInputJSON),JobExecutorEnum.WORKFLOW_JOB,JobSchedulerStatusEnum.TO_QUEUE).containsTable("JobDetails");
                }
                return JobQueue.addOneTimeJobToQueue(new JobInput(jobSchedulerInputJSON), new JobInputObjectStore(), JobExecutorEnum.WORKFLOW_JOB);
            }
            else {
                // Inline path: failures here are caught below and only logged.
                WF_LOGGER.logWarning("job scheduler is not running, trying to execute within the same thread.");
                switch (signalCapsule.getSignalSubscription().getSubscriberType()) {
                    case FLOW_BUILDER:
                        // to execute the flow
                        FlowSchedulerData schedulerData = getFlowSchedulerDataForSignal(signalCapsule);
                        // Runs the flow for the entity named in the subscriber data, in this
                        // thread.
                        FlowBuilderUtil.executeFlowBuilderScheduleData(schedulerData.getEntityName(), schedulerData, schedulerData.getWorkFlowOperationInfo());
                        break;
                    case MODULE:
                        // invoke the internal API call directly in this thread
                        executeModuleSignal(signalCapsule);
                        break;
                }
            }
        } catch(Exception e){
            WF_LOGGER.logSevere("Exception while scheduling signal - " +signalCapsule, e);
        }
        // Also reached after a successful inline run, so false does not by itself mean delivery
        // failed.
        return false;
    }

    /**
     * Rebuilds the flow's identity from the subscription's subscriber data and wraps the signal in
     * a FlowEvent that resumes the flow where it subscribed.
     */
    private static FlowSchedulerData getFlowSchedulerDataForSignal(SignalCapsule signalCapsule) throws Exception{
        SignalSubscription signalSubscription = signalCapsule.getSignalSubscription();
        FlowInstanceData.FlowIdentifier currentFlowIdentifier = new FlowInstanceData.FlowIdentifier(signalSubscription.getSubscriberData());
        // this event will be used to execute the flow
        FlowEvent flowEvent = new FlowEvent(currentFlowIdentifier.getFlowInstanceID(), signalCapsule, currentFlowIdentifier);
        // set the currentStatementID as initiated statement since subscription was made at this point.
        flowEvent.setCurrentStatementID(currentFlowIdentifier.getInitiatedStatementID());

        // Portal, flow, instance and entity all come from the stored identifier, not from the
        // thread that raised the signal.
        Long portalID = (currentFlowIdentifier.getPortalID());
        FlowSchedulerData schedulerData = new FlowSchedulerData().setPortalID(portalID)
                .setFlowID(currentFlowIdentifier.getFlowID())
                .setFlowInstanceID(currentFlowIdentifier.getFlowInstanceID())
                .setFlowEvent(flowEvent)
                .setLoginUserID(MDHThreadLocal.getUserId() != null ? MDHThreadLocal.getUserId() : ServiceDeskUtil.getInstance().getSystemUser())
                .setEntityID(currentFlowIdentifier.getEntityID()).setEntityName(currentFlowIdentifier.getEntityName())
                .setIsSubProcess(currentFlowIdentifier.isSubProcess());
        return schedulerData;
    }

    /**
     * Subscription programmatic API to be used for respective modules, Once the signal is generated, respective subscriber
     * module can carryout the action appropriately
     *
     * @param signalSubscription
     * @return signal id inserted in db
     */
    protected static Long addSignalSubscription(SignalSubscription signalSubscription) {
        // Any failure is logged and yields null instead of a subscription id.
        try{
            DataObject signalSubscriptionDO = DataAccessUtil.getInstance().constructDataObject();
            Row subscriptionRow = new Row("Signal_Subscriptions");
            // Saved once; each finally below restores it, so the thread's portal is unchanged
            // afterwards even if a module id lookup throws.
            Long currentPortalID = MDHThreadLocal.getHelpdesk();
            try {
                Long producerEntityPortalID = signalSubscription.producerEntityPortalID;
                if(!MDHThreadLocal.getHelpdesk().equals(producerEntityPortalID)){
                    MDHThreadLocal.setHelpdeskId(producerEntityPortalID);
                }
                // The module id is resolved while the thread is set to the producer's portal.
                subscriptionRow.set("PRODUCER_ENTITY", WorkFlowRuleUtil.getModuleId(signalSubscription.producerEntityName));
                subscriptionRow.set("PRODUCER_ENTITY_PORTAL_ID", producerEntityPortalID);
            }
            finally{
                MDHThreadLocal.setHelpdeskId(currentPortalID);
            }
            // Entity ids are plain values and are set outside the portal switches.
            subscriptionRow.set("PRODUCER_ENTITY_ID", signalSubscription.producerEntityID);
            try {
                Long subscribedEntityPortalID = signalSubscription.subscribedEntityPortalID;
                if(!MDHThreadLocal.getHelpdesk().equals(subscribedEntityPortalID)){
                    MDHThreadLocal.setHelpdeskId(subscribedEntityPortalID);
                }
                // Resolved while the thread is set to the subscriber's portal.
                subscriptionRow.set("SUBSCRIBED_ENTITY", WorkFlowRuleUtil.getModuleId(signalSubscription.subscribedEntityName));
                subscriptionRow.set("SUBSCRIBED_ENTITY_PORTAL_ID", subscribedEntityPortalID);
            }
            finally{
                MDHThreadLocal.setHelpdeskId(currentPortalID);
            }
            subscriptionRow.set("SUBSCRIBED_ENTITY_ID", signalSubscription.subscribedEntityID);
            // Stored as the enum name, for example "MODULE", not as its numeric typeID.
            subscriptionRow.set("SUBSCRIBER_TYPE", signalSubscription.subscriberType.toString());
            JSONArray arr = new JSONArray();
            // Awaiting signals are gathered into a JSON array and stored as its string form.
            signalSubscription.awaitingSignals.forEach(signal -> arr.put(signal));
            subscriptionRow.set("AWAITING_SIGNALS", arr.toString());
            subscriptionRow.set("CREATED_ON", signalSubscription.createdOn);
            // SUBSCRIBER_DATA is left unset when there is no subscriber data.
            if (signalSubscription.subscriberData != null) {
                subscriptionRow.set("SUBSCRIBER_DATA", signalSubscription.subscriberData.toString());
            }

            signalSubscriptionDO.addRow(subscriptionRow);
            MDHSettings.getInstance().addAllHelpdeskData(signalSubscriptionDO);
            // Marks the producer's module in SIGNAL_ENTITY_CACHE, so isSignalProcessingEnabled
            // returns true without a database check.
            enableSignalProcessingForEntity(signalSubscription.producerEntityName);
            // Drops the cached lookups for both producer and subscriber so the next
            // findSubscriptions reloads and includes the new row.
            dropSignalSubscriptionCacheForRow(subscriptionRow);
            // The generated ID is read back from the DataObject after the add.
            Long subscriptionID = (Long) signalSubscriptionDO.getFirstValue("Signal_Subscriptions", "ID");
            WF_LOGGER.log("Signal added to DB : {0}",subscriptionID);
            return subscriptionID;
        }catch (Exception e){
            WF_LOGGER.logSevere("Exception while inserting row in SignalSubscriber table - " + signalSubscription, e);
            return null;
        }
    }

    /**
     * To fetch the signal Subscription map key for entity
     * @param entityName
     * @return
     */
    private static String getSignalSubscriptionCacheKey(String entityName){
        // A null name, an unknown entity, a handler that is not a WorkFlowInstanceHandler, or an
        // exception all give the default "SIGNAL_CACHE"; the get, add and drop helpers all use
        // this, so they address the same cache.
        if (entityName!= null){
            Entity entity = Entity.getByName(entityName);
            if (entity != null) {
                try{
                    APIHandler entityHandler = entity.getHandlerInstance();
                    if(entityHandler instanceof WorkFlowInstanceHandler) {
                        return ((WorkFlowInstanceHandler)entityHandler).getSignalSubscriptionCacheKey(entity.getName());
                    }
                    return "SIGNAL_CACHE";
                } catch (Exception e) {
                    WF_LOGGER.logSevere("Exception while getting signal cache key for entity - " + entityName, e);
                }
            }
        }
        return "SIGNAL_CACHE";
    }

    /**
     * Fetch if signal processing is enabled for the give entity.
     * @param entityName
     * @return
     */
    public static Boolean isSignalProcessingEnabled(String entityName) {
        // On any failure TRUE is returned so signal processing is not skipped.
        try {
            Long entityID = SDModuleUtil.getEntityID(entityName);
            // Cached per module entity id; null means this entity has not been checked yet.
            Boolean signalEnabled = (Boolean) CommonCacheUtil.getFromLRUCommonCache("SIGNAL_ENTITY_CACHE", entityID);
            if (signalEnabled == null) {
                // will only lookup once using db
                signalEnabled = checkIfEntityHasProducerSignal(entityID);
                CommonCacheUtil.addToLRUCommonCache("SIGNAL_ENTITY_CACHE", entityID, signalEnabled, null);
            }
            WF_LOGGER.logFine("Singal {0} for {1} entity. If any signalsubscription entry is made, Signal Processing will be enabled.", (signalEnabled != null && signalEnabled) ? "enabled" : "not enabled yet", entityName);
            return signalEnabled;
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while checking signal processing enabled for entity - " +entityName, e);
        }
        // to proceed with signal processing if found any failures.
        return Boolean.TRUE;
    }
    
    public static void enableSignalProcessingForEntity(String entityName) {
        Long entityID = SDModuleUtil.getEntityID(entityName);
        try {
            Boolean hasSignal = (Boolean) CommonCacheUtil.getFromLRUCommonCache("SIGNAL_ENTITY_CACHE", entityID);
            // Writes only when the entry is missing or FALSE, leaving an existing TRUE as it is.
            if (hasSignal == null || !hasSignal) {
                CommonCacheUtil.addToLRUCommonCache("SIGNAL_ENTITY_CACHE", entityID, Boolean.TRUE, null);
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while enabling signal processing for entity - " +entityName, e);
        }
    }

    /**
     * An existence check: the range keeps the query to one row, sorted by ID, read through the
     * read-only persistence; any error yields FALSE.
     */
    public static Boolean checkIfEntityHasProducerSignal(Long entityID) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("Signal_Subscriptions"));
        selectQuery.addSelectColumn(new Column("Signal_Subscriptions", "ID"));
        Criteria criteria = new Criteria(new Column("Signal_Subscriptions", "PRODUCER_ENTITY"), entityID, QueryConstants.EQUAL);
        com.calvodex.sdpod.v3api.utils.DataAccessUtil.setRangeWithSort(selectQuery, new Range(0, 1), new SortColumn("Signal_Subscriptions", "ID", true));
        selectQuery.setCriteria(criteria);
        try {
            DataObject dataObject = SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(selectQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                return Boolean.TRUE;
            }
        } catch (Exception exception) {
            WF_LOGGER.logSevere("Error occurred while checking if entity has signal:", exception);
        }
        return Boolean.FALSE;
    }

    private static Map<Long, SignalSubscription> getFromSignalCache(String entity, Long entityID, Boolean isProducer) throws Exception {
        // Example key: ("PRODUCER", "request", 42) and ("SUBSCRIBER", "request", 42) are separate
        // entries in the same named cache.
        Triple<String, String, Long> cacheID = Triple.of(isProducer ? PRODUCER : SUBSCRIBER, entity, entityID);
        return (Map<Long, SignalSubscription>) CommonCacheUtil.getFromLRUCommonCache(getSignalSubscriptionCacheKey(entity), cacheID);
    }

    private static void addtoSignalCache(String entity, Long entityID, Boolean isProducer, Map<Long, SignalSubscription> signalSubscriptions) throws Exception {
        Triple<String, String, Long> cacheID = Triple.of(isProducer ? PRODUCER : SUBSCRIBER, entity, entityID);
        CommonCacheUtil.addToLRUCommonCache(getSignalSubscriptionCacheKey(entity), cacheID, signalSubscriptions, null);
    }

    /**
     * The row stores module ids, so they are mapped back to names to rebuild the same keys that
     * findSubscriptions uses.
     */
    private static void dropSignalSubscriptionCacheForRow(Row signalSubscriptionRow) throws Exception {
        dropProducerSignalCache(WorkFlowRuleUtil.getModuleName(signalSubscriptionRow.getLong("PRODUCER_ENTITY")), signalSubscriptionRow.getLong("PRODUCER_ENTITY_ID"));
        dropSubscribedSignalCache(WorkFlowRuleUtil.getModuleName(signalSubscriptionRow.getLong("SUBSCRIBED_ENTITY")), signalSubscriptionRow.getLong("SUBSCRIBED_ENTITY_ID"));
    }

    /**
     * Uses the subscription's own names and ids, so both of its cached sides are dropped.
     */
    private static void dropCacheForSubscription(SignalSubscription signalSubscription) throws Exception {
        dropSubscribedSignalCache(signalSubscription.getSubscribedEntityName(), signalSubscription.getSubscribedEntityID());
        dropProducerSignalCache(signalSubscription.getProducerEntityName(), signalSubscription.getProducerEntityID());
    }

    private static void dropBothProducerAndSubscriberCache(String entity, Long entityID) throws Exception {
        dropProducerSignalCache(entity, entityID);
        dropSubscribedSignalCache(entity, entityID);
    }

    private static void dropSubscribedSignalCache(String entityName, Long entityID) throws Exception {
        dropSignalSubscriptionCache(entityName, entityID, false);
    }

    private static void dropProducerSignalCache(String entityName, Long entityID) throws Exception {
        dropSignalSubscriptionCache(entityName, entityID, true);
    }

    /**
     * Builds the same triple as getFromSignalCache and addtoSignalCache, so the matching entry is
     * removed.
     */
    private static void dropSignalSubscriptionCache(String entityName, Long entityID, Boolean isProducer) throws Exception {
        Triple<String, String, Long> cacheID = Triple.of(isProducer ? PRODUCER : SUBSCRIBER, entityName, entityID);
        CacheUtil.removeFromLRUCommonCache(getSignalSubscriptionCacheKey(entityName), cacheID);
    }

    /**
     * Removes the single row by ID, then its cache entries; true only when both steps complete
     * without an exception.
     */
    public static boolean deleteSignalSubscriber(SignalSubscription signalSubscription) {
        try {
            Criteria crit = new Criteria(Column.getColumn("Signal_Subscriptions", "ID"), signalSubscription.getSignalSubscriptionID(), QueryConstants.EQUAL);
            MDHSettings.getInstance().deleteAllHelpdeskData(crit);
            dropCacheForSubscription(signalSubscription);
            return true;
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception in deleteSignalSubscriber - " +signalSubscription, e);
        }
        return false;
    }

    /**
     * To remove subscriptions where the given entity is either the producer or the subscriber.
     *
     * @param entityName
     * @param entityIDs
     */
    public static void deleteBothProducerAndSubscriber(String entityName, Long[] entityIDs) {
        // Each helper catches its own exceptions, so a failed producer delete does not stop the
        // subscriber delete.
        try{
            deleteProducer(entityName, entityIDs);
            deleteSubscriber(entityName, entityIDs);
        }
        catch(Exception e){
            WF_LOGGER.logSevere("Exception in deleteSignalSubscribers for entity - " +entityName +", entity ids - " +Arrays.toString(entityIDs), e);
        }
    }

    /**
     * To remove signal producer
     * @param entityName
     * @param entityIDs
     */
    public static void deleteProducer(String entityName, Long[] entityIDs) {
        try {
            // One IN query removes rows for all ids at once; producer-side cache entries are
            // dropped per id only after the delete returns.
            Criteria producerCrit = new Criteria(Column.getColumn("Signal_Subscriptions", "PRODUCER_ENTITY"), WorkFlowRuleUtil.getModuleId(entityName), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Signal_Subscriptions", "PRODUCER_ENTITY_ID"), entityIDs, QueryConstants.IN));
            MDHSettings.getInstance().deleteAllHelpdeskData(producerCrit);
            for (Long entityID : entityIDs){
                dropProducerSignalCache(entityName, entityID);
            }
        } catch(Exception e){
            WF_LOGGER.logSevere("Exception in deleting producers for entity - " +entityName +", entity ids - " +Arrays.toString(entityIDs), e);
        }
    }

    public static void deleteSubscriber(String entityName, Long[] entityIDs) {
        try {
            // Mirrors deleteProducer on the subscribed columns.
            Criteria subscriberCrit = new Criteria(Column.getColumn("Signal_Subscriptions", "SUBSCRIBED_ENTITY"), WorkFlowRuleUtil.getModuleId(entityName), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Signal_Subscriptions", "SUBSCRIBED_ENTITY_ID"), entityIDs, QueryConstants.IN));
            MDHSettings.getInstance().deleteAllHelpdeskData(subscriberCrit);
            for (Long entityID : entityIDs){
                dropSubscribedSignalCache(entityName, entityID);
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception in deleting subscriber for entity - " +entityName +", entity ids - " +Arrays.toString(entityIDs), e);
        }
    }

    /**
     * Cancels the producers that were waiting to signal this subscriber at this statement;
     * actionDetail must be a WFStatement, otherwise the cast throws and is only logged.
     */
    public static void abortProducers(String subscriberEntityName, Long subscriberEntityID,WorkFlowExecutionIO workFlowExecutionIO ,ActionDetail actionDetail){
        try {
            Map<Long, SignalSubscription> subscriptionMap = findSubscriptions(subscriberEntityName, subscriberEntityID, false);
            // Keeps only subscriptions whose subscriber data statement_id equals this statement's
            // id, so producers feeding other statements stay in place.
            List<SignalSubscription> signalSubscriptions = subscriptionMap.values().stream().filter(signalSubscription -> {
                return (((WFStatement) (actionDetail)).getId().equals(signalSubscription.getSubscriberData().getLong("statement_id")));
            }).collect(Collectors.toList());
            for(SignalSubscription subscription : signalSubscriptions) {
                String producerEntityName = subscription.getProducerEntityName();
                // Unboxed to a primitive, so a null producer id throws here and is caught below.
                long producerEntityID = subscription.getProducerEntityID();
                // Deletes every subscription that this producer feeds, not only the one matched
                // above.
                deleteProducer(producerEntityName, new Long[]{producerEntityID});
                // For a timer producer the producer id is the timer schedule id; the timer is also
                // cleared through a partial clear-timer action, which requires actionDetail to be
                // an ActionStatement wrapping a TimerExecutionDetail.
                if(producerEntityName.equals("scheduled_timer")) {
                    WFStatement.ActionStatement timerActionStatement = (WFStatement.ActionStatement) (actionDetail);
                    new TimerActionDispatcher.TimerExecutionDetail(workFlowExecutionIO.currentEntityName)
                        .setIsPartialActionData(true)
                        .setId(((TimerActionDispatcher.TimerExecutionDetail)timerActionStatement.getAction()).getId())
                        .setTimerScheduleID(producerEntityID)
                        .setActionFactoryClass((Class<ActionFactory>) Class.forName(TimerActionFactory.class.getCanonicalName()))
                        .setClearTimerAsType()
                        .fire(workFlowExecutionIO);
                }
            }
        }
        catch (Exception e) {
            WF_LOGGER.logSevere("Exception while aborting producers", e);
        }
    }

    /**
     * Invokes the subscribed module's update API for the given signal, within the subscriber's portal.
     * @param signalCapsule
     */
    public static void executeModuleSignal(SignalCapsule signalCapsule) throws Exception{
        // Runs the subscribed module's update in the subscriber's portal; the caller's portal id
        // is restored in finally even when the call throws.
        SignalSubscription signalSubscription = signalCapsule.getSignalSubscription();
        JSONObject subscriberData = signalSubscription.getSubscriberData();
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try {
            Long subscribedEntityPortalID = signalSubscription.getSubscribedEntityPortalID();
            if(!MDHThreadLocal.getHelpdesk().equals(subscribedEntityPortalID)){
                MDHThreadLocal.setHelpdeskId(subscribedEntityPortalID);
            }
            // Default event passed to the update is a SignalEvent wrapping the capsule; subscriber
            // data can replace it.
            EntityInternalEvent internalEvent = new SignalEvent(signalCapsule);
            Entity subscribedEntity = Entity.getByName(signalSubscription.getSubscribedEntityName());

            // Default call: update API for the subscribed entity and id, with the entity's new
            // bean object as input.
            InternalAPICallDetail.InternalAPICallBuilder apiCallBuilder =
                InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(subscribedEntity, signalSubscription.getSubscribedEntityID(), subscribedEntity.getNewBeanObject());
            if (subscriberData!=null) {
                // org.json isNull is true for a missing key too, so each optional key below is
                // skipped when absent.
                JSONObject inputData = subscribedEntity.getNewBeanObject();
                if(!subscriberData.isNull("input_data")) {
                    inputData = subscriberData.getJSONObject("input_data");
                    apiCallBuilder.setInputJSONObject(inputData);
                }
                if(!subscriberData.isNull("url")) {
                    // A url replaces the builder, so input set earlier is passed again here:
                    // input_data when given, else the new bean object.
                    apiCallBuilder = InternalAPICallDetail.InternalAPICallBuilder.getCRUDAPIBuilder(subscriberData.getString("url"), EntityOperation.UPDATE, inputData);
                }
                if(!subscriberData.isNull("entityInternalEvent")) {
                    // Overrides the SignalEvent default, so the update then runs without the
                    // capsule.
                    internalEvent = WorkFlowRuleUtil.getEntityInternalEventForString(subscriberData.get("entityInternalEvent").toString());
                }
            }
            // The event is set on whichever builder was chosen last and the call runs
            // synchronously; exceptions reach the caller.
            apiCallBuilder.setEntityInternalEvent(internalEvent).buildAndInvoke();
        }
        finally{
            MDHThreadLocal.setHelpdeskId(currentPortalID);
        }
    }
}
