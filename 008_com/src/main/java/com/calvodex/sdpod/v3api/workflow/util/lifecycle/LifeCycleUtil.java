/*
 * Manages workflow lifecycles for one module per instance. Each concrete subclass is found by
 * entity name, kept in a shared map, and supplies module-specific lookups through the abstract
 * methods at the end. Publishing validates a lifecycle's draft graph and then, inside one
 * transaction, adds, updates and deletes nodes, then transitions with their before, during and
 * after rules, swapping draft keys for stored ids. A request-scoped LifeCycleTransientObject
 * carries state between these nested API calls: skip flags, history rows and the response of a
 * failing call. At runtime, published and enabled lifecycles become cached LifeCycleInstanceData
 * graphs that answer which node entity ids may follow a given one, optionally filtered by before
 * conditions.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.NodeBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.transformer.RuleActionTransformer;
import com.calvodex.sdpod.v3api.transformer.WFRuleTransformer;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.LifeCycleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleConstants;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleExecutor;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses need a static no-argument getInstance method, because getInstance(String) calls it by
 * reflection. Implementing LifeCycleConstants lets subclasses use those constants unqualified.
 */
public abstract class LifeCycleUtil implements LifeCycleConstants {
	private static Logger logger = Logger.getLogger(LifeCycleUtil.class.getName());
	/**
	 * Shared pseudo-node for the start of a lifecycle graph. Its entity_id 0 is the value that
	 * instance data, getStartNodes and getConnectedNodes compare against to recognise the start.
	 */
	protected static final JSONObject START_NODE = new JSONObject() ;
	/**
	 * Shared pseudo-node for the end of the graph. Its entity_id -1 is the value
	 * getNodesConnectedToEnd, getReOpenNodesConnectedFromEnd and getLifeCycleInstanceData use for
	 * the end.
	 */
	protected static final JSONObject END_NODE = new JSONObject();
	/**
	 * Set by getInstance to the entity name before the instance is cached, so every cached
	 * instance carries it. It is used for workflow configuration lookups, WorkFlowExecutionIO and
	 * LifeCycleInstanceData. It stays empty only on an instance built outside getInstance.
	 */
	protected String module = "";
	/**
	 * Holds one instance per entity name. Entries are added by getInstance and never removed here,
	 * so the first instance created for a name serves every later call.
	 */
	protected static final ConcurrentHashMap<String, LifeCycleUtil> INSTANCE_MAP = new ConcurrentHashMap<String, LifeCycleUtil>();

	static {
		START_NODE.put("name", "start");
		START_NODE.put("display_name", "sdp.common.start");
		START_NODE.put("entity", "none");
		START_NODE.put("entity_id", 0L);

		END_NODE.put("name", "end");
		END_NODE.put("display_name", "sdp.common.end");
		END_NODE.put("entity", "none");
		END_NODE.put("entity_id", -1L);
		
	}
	
	/**
	 * Returns the shared static object itself, so any change a caller makes to it is seen by every
	 * later user of the start node.
	 */
	public static JSONObject getStartNode() {
		return START_NODE;
	}
	
	/**
	 * Returns the shared end node object, not a copy. The same caution as for the start node
	 * applies.
	 */
	public static JSONObject getEndNode() {
		return END_NODE;
	}

	/**
	 * The cache is checked first. On a miss, the class configured for the entity name is looked up
	 * and its static getInstance is invoked by reflection. The result gets the module name and is
	 * cached. Returns null for a null name, for a null factory result, and for any exception,
	 * which is logged instead of thrown. The check and the put are separate steps, so two threads
	 * that miss at once may each create an instance, and the later put replaces the earlier one.
	 */
	public static LifeCycleUtil getInstance(final String entityName) throws Exception {
		if (entityName != null) {
			if (INSTANCE_MAP.containsKey(entityName)) {
				return INSTANCE_MAP.get(entityName);
			}
			try {
				// invoke receives null as its target, which works only because the factory method
				// is static.
				LifeCycleUtil util = (LifeCycleUtil) WorkFlowConfig.getLifeCycleUtilClass(entityName)
						.getDeclaredMethod("getInstance").invoke(null);
				if (util == null) {
					return null;
				}
				// The module is assigned before the put, so no thread can read a cached instance
				// that has an empty module.
				util.module = entityName;
				INSTANCE_MAP.put(entityName, util);

				return util;

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while creating instance for lifecycle : {0}", e);
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Protected so that only subclasses, through their factory methods, can create instances.
	 */
	protected LifeCycleUtil() {
	}
	
	/**
	 * Creates the transient object lazily and stores it on the request under
	 * LIFECYCLE_TRANSIENT_OBJECT. Every later call with the same request therefore gets the same
	 * object, and state written during one nested step is visible in the next. A null request
	 * gives null, and nothing is stored.
	 */
	public static LifeCycleTransientObject getLifeCycleTransientObject(APIRequest apiRequest) {
		LifeCycleTransientObject lcTransientObj = null;
		if(apiRequest != null) {
			lcTransientObj = (LifeCycleTransientObject) apiRequest.getTransientValue("LIFECYCLE_TRANSIENT_OBJECT");
			if(lcTransientObj == null) {
				lcTransientObj = new LifeCycleTransientObject();
				apiRequest.setTransientValue("LIFECYCLE_TRANSIENT_OBJECT",lcTransientObj);
			}
		}
		return lcTransientObj;
	}

	/**
	 * Uses the request attached to the event. A null event gives null, as a null request does.
	 */
	public static LifeCycleTransientObject getLifeCycleTransientObject(EntityEvent event) {
		return event != null ? getLifeCycleTransientObject(event.request) : null;
	}

	/**
	 * Wraps the request's transient object in a map under the same key, which is the form
	 * invokeAPICall and the delete helpers take for transient values. With a null request the map
	 * is empty.
	 */
	public HashMap getTransientObjectAsMap(APIRequest apiRequest) throws Exception{
		HashMap transientMap = new HashMap();
		LifeCycleTransientObject lcTransObj = getLifeCycleTransientObject(apiRequest);
		if(lcTransObj != null) {
			transientMap.put("LIFECYCLE_TRANSIENT_OBJECT", lcTransObj);
		}
		return transientMap;
	}

	/**
	 * Delegates with skipAllowedValues false.
	 */
	public LifeCycleBean getLifeCycleBean(final Long lifeCycleID) throws Exception {
		return getLifeCycleBean(lifeCycleID, false);
	}

	/**
	 * Reads the lifecycle through an internal GET on the lifecycle entity as the current user. A
	 * fresh transient object is passed so that this read does not share or change the calling
	 * request's transient state. The data of the GET response is cast to LifeCycleBean.
	 */
	public LifeCycleBean getLifeCycleBean(final Long lifeCycleID, Boolean skipAllowedValues) throws Exception {
		HashMap transientMap = new HashMap();
		LifeCycleTransientObject lcTransientObj = new LifeCycleTransientObject();
		transientMap.put("LIFECYCLE_TRANSIENT_OBJECT", lcTransientObj);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("lifecycle", lifeCycleID, EntityOperation.GET, null, null, null, false, ServiceDeskUtil.getInstance().getUserId(),true, transientMap);
		LifeCycleBean lifeCycle = (LifeCycleBean) apiRequest.result.er.getData();
		return lifeCycle;
	}

	/**
	 * Validates the graph first; a non-successful validation result is returned as the response
	 * with nothing written. Otherwise the publish steps run in a transaction, and a fresh GET of
	 * the lifecycle becomes the response, followed by a success entry in the system log. Failures
	 * are logged to the system log and then turned into either a stored nested response, a
	 * rethrow, or a generic SDPAPIException.
	 */
	public EntityOrRelationshipResponse handlePublishOperation(final Entity entity, final LifeCycleBean lcBean) throws Exception {
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("lifecycle");
		// The module and id are stored on the request's transient object before any nested call,
		// so history rows built later by addHistoryInTransientObject carry this lifecycle id.
		LifeCycleTransientObject lcTransObj = getLifeCycleTransientObject(APIContext.getAPIRequest());
		lcTransObj.setLifeCycleModule(lcBean.getLifeCycleModule());
		Long lifeCycleID = lcBean.getId();
		lcTransObj.setLifeCycleId(lifeCycleID);
		try{
			EntityMessages validationMessages = LifeCycleValidationUtil.getInstance(module).validateLifeCycleGraph(lcBean);
			// A null validation result counts as passing.
			if(validationMessages != null && validationMessages.getFinalStatus() != MessageType.SUCCESS) {
				response.addMessages(validationMessages);
				return response;
			}
			PublishInTransaction publishInTransaction = new PublishInTransaction(entity, lcBean, this, lcTransObj, response);
			SDTxHandler.runInTransaction(publishInTransaction);
			
			// Picks up the transient object as it stood when the transaction finished, which may
			// differ from the one read at the start.
			lcTransObj = publishInTransaction.lcTransObj;

			// The GET reuses the transaction's transient map, so it runs with the same transient
			// object as the publish steps.
			APIRequest lifeCycleGet = SDPAPIUtil.invokeAPICall(entity.getName(), lifeCycleID, EntityOperation.GET,
					null, null, null, null, false, false, false,
					APIContext.getAPIRequest().userId, true, publishInTransaction.transObj, false);
			// The whole response is replaced by the GET response, so the caller receives the
			// published lifecycle as stored.
			response = lifeCycleGet.er;
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "lifecycle", "LifeCycle (ID:"+lifeCycleID+", Module : "+lcBean.getLifeCycleModuleName()+") published successfully", "", 2, 2, APIContext.getAPIRequest().userId);
			
		}catch(Exception e) {	
			logger.log(Level.WARNING, "Exception in publishing lifecycle : {0}", e);
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle", "Failure during publish. ID : "+lifeCycleID+", Module : "+lcBean.getLifeCycleModuleName(), "", 1, 2, APIContext.getAPIRequest().userId);
			// An SDPAPIException from a nested add, update or delete has already stored the
			// failing call's response on the transient object, and that response is returned. If
			// none was stored, the exception propagates unchanged.
			if(e instanceof SDPAPIException) {
				if(lcTransObj.getResponse() == null) {
					throw e;
				}
				else {
					response = lcTransObj.getResponse();
				}
			}
			else if(!"LifeCycle_Update_Failure".equals(e.getMessage())){
					//If a exception raised other than LifeCycle_Update_Failure, Throw generic exception for the publish API
					throw new SDPAPIException(4004); 
			}	
		}
		
		return response;

	}
	
	/**
	 * Carries the publish steps into SDTxHandler.runInTransaction. Each failure is reported by
	 * throwing, either an SDPAPIException from a helper or an Exception with the message
	 * LifeCycle_Update_Failure.
	 */
	private static class PublishInTransaction implements SDTxHandler.Transaction {

		LifeCycleBean lcBean;
		LifeCycleUtil lifeCycleUtilInstance;
		/**
		 * Reassigned to the failing call's response before a LifeCycle_Update_Failure is thrown.
		 */
		EntityOrRelationshipResponse response;
		LifeCycleTransientObject lcTransObj;
		/**
		 * Built in execute and read by handlePublishOperation after the transaction, for its final
		 * GET.
		 */
		HashMap transObj;
		Entity entity;

		private PublishInTransaction(final Entity entity, LifeCycleBean lcBean, LifeCycleUtil lifeCycleUtilInstance, LifeCycleTransientObject lcTransObj, 
				EntityOrRelationshipResponse response) {
			this.lcBean = lcBean;
			this.lifeCycleUtilInstance = lifeCycleUtilInstance;
			this.response = response;
			this.lcTransObj = lcTransObj;
			this.entity = entity;
		}

		@Override
		public void execute() throws Exception {
			// Kept aside because transitions are removed from the bean before the first update and
			// put back before transitions are processed.
			JSONArray transitionArr = lcBean.getTransitions();
			
			// Filled by handleNodesInPublish with draft key to new node id. Transitions that
			// reference a new node by key are then resolved to its id.
			HashMap<String,Long> nodeKeyIdMap = new HashMap<String,Long>();
			Long lifeCycleID = lcBean.getId();
			
			// Set before the transient map is built so that every nested call made with that map
			// sees the publish operation.
			lcTransObj.setConvenienceOperation("publish");
			transObj = lifeCycleUtilInstance.getTransientObjectAsMap(APIContext.getAPIRequest());

			JSONArray nodes = lifeCycleUtilInstance.handleNodesInPublish(lcBean, nodeKeyIdMap, transObj);
			lcBean.setNodes(nodes);
			// The first update carries only nodes and the published flag. Transitions are written
			// in a later call, after their rules are saved and their node keys replaced by ids.
			lcBean.remove("transitions");
			lcBean.setIsPublished(true);

			APIRequest internalAPIreq = SDPAPIUtil.invokeAPICall(entity.getName(), lifeCycleID,
					EntityOperation.UPDATE, lcBean, null, null, null, false, false, false,
					APIContext.getAPIRequest().userId, true, transObj, false);
			if(SDPAPIUtil.isAPICallSuccessfull(internalAPIreq)) {
				// The stored transitions returned by the first update serve as the existing set.
				// Any of them not present in the draft gets deleted.
				LifeCycleBean lifecycle = (LifeCycleBean) internalAPIreq.er.getData();
				lcBean.setTransitions(transitionArr);
				// Taken from the map again so the object used below is the one the nested calls
				// saw.
				lcTransObj = (LifeCycleTransientObject)transObj.get("LIFECYCLE_TRANSIENT_OBJECT");
				// Set before the transition update, so the nested lifecycle update runs with
				// template association handling skipped.
				lcTransObj.setSkipTemplateAssociationOperation(true);
				JSONArray modifiedTrasitionArr = lifeCycleUtilInstance.handleTransitionsDuringPublish(entity, lcBean, nodeKeyIdMap, lifecycle.getTransitions(), transObj);				
				// A fresh, empty bean, so the second update sends only the transition id list and
				// has_draft.
				lcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
				lcBean.setTransitions(modifiedTrasitionArr);
				lcBean.setHasDraft(false);
				// History is switched off only for this lifecycle update and switched back on
				// right after it.
				lcTransObj.setSkipHistory(Boolean.TRUE);
				APIRequest trLcAPIreq = SDPAPIUtil.invokeAPICall(entity.getName(), lifeCycleID, EntityOperation.UPDATE,
						lcBean, null, null, null, false, false, false, APIContext.getAPIRequest().userId, true,
						transObj, false);
				lcTransObj.setSkipHistory(Boolean.FALSE);
				if(SDPAPIUtil.isAPICallSuccessfull(trLcAPIreq)){
					lcBean = (LifeCycleBean) trLcAPIreq.er.getData();
					// Sending lifecycle as JSON null through an UPDATE on lifecycle_draft is how
					// the stored draft gets cleared.
					JSONObject draftInput = new JSONObject().put("lifecycle", JSONObject.NULL);
					APIRequest deleteDraftReq = SDPAPIUtil.invokeAPICall("lifecycle_draft", lifeCycleID, EntityOperation.UPDATE,
							draftInput, null, null, null, false, false, false, APIContext.getAPIRequest().userId, true,
							transObj, false);		
					if(SDPAPIUtil.isAPICallSuccessfull(deleteDraftReq)){
						// History rows accumulated by nested calls are written once, here, inside
						// the transaction and only after every earlier step succeeded.
						lcTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
						DataObject historyDO = lcTransObj.getHistoryDO();
						logger.log(Level.FINE, "History DO for publish : {0}", historyDO);
						if(historyDO != null) {
							ResourcesUtil.getInstance().add(historyDO);
						}
					}
					else{
						response = deleteDraftReq.er;
						// handlePublishOperation recognises this exact message and does not turn
						// it into the generic error.
						throw new Exception("LifeCycle_Update_Failure");
					}
					
				}
				else{
					response = trLcAPIreq.er;
					throw new Exception("LifeCycle_Update_Failure");
				}
				
			}
			else{
				response = internalAPIreq.er;
				throw new Exception("LifeCycle_Update_Failure");
			}
			
		}
	}

	/**
	 * Sorts the draft transitions into three groups. Those with an id are updates. Those with a
	 * key but no id are additions. Stored transitions whose id is absent from the draft are
	 * deleted together with their rules. Example: stored ids [10,11,12] and a draft holding id 10,
	 * id 12 and key k1 give adds {k1}, edits {10,12} and deletes [11]. Returns [{id}] for every
	 * added and updated transition, additions first. Returns null if the draft has no transitions
	 * or nothing was saved.
	 */
	protected JSONArray handleTransitionsDuringPublish(Entity lifeCycleEntity, LifeCycleBean lcBean, 
					HashMap<String, Long> nodeKeyIdMap, JSONArray existingTransitions, HashMap transientObject) throws Exception {
    	HashMap<String,JSONObject> addMap = new HashMap<String, JSONObject>(); 
        HashMap<Long,JSONObject> editMap = new HashMap<Long, JSONObject>();
        ArrayList<Long> existingTransitionIds = new ArrayList<Long>();
		if(lcBean.getTransitions() != null && lcBean.getTransitions().length() > 0){
			if(existingTransitions != null) {
				for(int t = 0; t< existingTransitions.length(); t++){
	        		JSONObject trans = existingTransitions.getJSONObject(t);
	        		if(trans.has("id") && !JSONObject.NULL.equals(trans.getLong("id"))) {
	        			existingTransitionIds.add(trans.getLong("id"));
	        		}
	        	}
			}
			
			// Rule links for all stored transitions are loaded once, before anything changes.
			// Updates use them to find rules to drop, and deletions use them to find rules to
			// delete.
			DataObject rulesDO = getRulesDOForTransitions(existingTransitionIds.toArray(new Long[0]));
	
	        ArrayList<Long> newTransitionsList = new ArrayList<Long>();
			JSONArray transitions = lcBean.getTransitions();
	        
	        for(int i =0; i< transitions.length(); i++) {
				JSONObject transDraftObj = transitions.getJSONObject(i);
				if(transDraftObj.has("id") && !JSONObject.NULL.equals(transDraftObj.get("id"))){
					Long transitionId = transDraftObj.getLong("id");
					editMap.put(transitionId, transDraftObj);
					
					// transitionId is a Long, so remove(Object) removes that id value, not an
					// index.
					existingTransitionIds.remove(transitionId);	
				}
				else if(transDraftObj.has("key") && !JSONObject.NULL.equals(transDraftObj.get("key"))){
					String draft_key = transDraftObj.getString("key");
					addMap.put(draft_key, transDraftObj);
				}
	        }
	        
	        if(addMap.size() > 0) {
	        	newTransitionsList.addAll(addTransitions(lifeCycleEntity, addMap, nodeKeyIdMap, rulesDO, transientObject));
	        }			
	        
	        if(editMap.size() > 0) {
	        	newTransitionsList.addAll(updateTransitions(lifeCycleEntity, editMap, nodeKeyIdMap, rulesDO, transientObject));
	        }
	        
	        // Rules are deleted before their transitions, and history is switched off only for the
	        // rule deletion. getRuleIdsForTransitions returns null when no links were loaded,
	        // which the null check covers.
	        if(existingTransitionIds.size() > 0) {
	        	ArrayList<Long> ruleIds = getRuleIdsForTransitions(rulesDO, existingTransitionIds);
				if(ruleIds != null && !ruleIds.isEmpty()) {
					LifeCycleTransientObject lcTransObj = (LifeCycleTransientObject)transientObject.get("LIFECYCLE_TRANSIENT_OBJECT");
					lcTransObj.setSkipHistory(Boolean.TRUE);
					deleteRules(lifeCycleEntity.getFieldByName("transitions").getRefEntity(), ruleIds, false, transientObject);
				    lcTransObj.setSkipHistory(Boolean.FALSE);
				}
	        	deleteTransitions(lifeCycleEntity.getFieldByName("transitions").getRefEntity(), existingTransitionIds, false, transientObject);
	        }
	        
			if(newTransitionsList.size() > 0) {
				JSONArray newTransitionsArr = new JSONArray();
		        for(int i=0; i<newTransitionsList.size(); i++) {
		        	newTransitionsArr.put(new JSONObject().put("id", newTransitionsList.get(i)));
		        }
				return newTransitionsArr;
			}
			
		}
		
		return null;
	}

	/**
	 * Adds each keyed draft transition. The order follows HashMap key iteration, not draft order.
	 * Null ids, returned when the transitions field has no referenced entity, are left out of the
	 * result.
	 */
	protected ArrayList<Long> addTransitions(Entity lifeCycleEntity, HashMap<String, JSONObject> transDraftMap, HashMap<String, Long> nodeKeyIdMap, DataObject rulesDO, HashMap transientObject) throws Exception {
		ArrayList<Long> transitionList = new ArrayList<Long>();
		for(String key : transDraftMap.keySet()) {
			//add transition
			//if before rule, add it
			//add during rules, 
			//if after rule, add it
			Long transitionId = addOrUpdateTransition(lifeCycleEntity, transDraftMap.get(key), EntityOperation.ADD, nodeKeyIdMap, rulesDO, transientObject);
			if(transitionId != null) {
				transitionList.add(transitionId);
			}
		}
		return transitionList;
	}

	/**
	 * Updates each draft transition by its id. As with additions, the iteration order is HashMap
	 * order and null results are dropped.
	 */
	protected ArrayList<Long> updateTransitions(Entity lifeCycleEntity, HashMap<Long, JSONObject> transDraftMap, HashMap<String, Long> nodeKeyIdMap, DataObject rulesDO, HashMap transientObject) throws Exception {
		ArrayList<Long> transitionList = new ArrayList<Long>();
		for(Long id : transDraftMap.keySet()) {
			Long transitionId = addOrUpdateTransition(lifeCycleEntity, transDraftMap.get(id), EntityOperation.UPDATE, nodeKeyIdMap, rulesDO, transientObject);
			if(transitionId != null) {
				transitionList.add(transitionId);
			}
		}
		return transitionList;
	}

	/**
	 * Saves the transition's rules first, which writes their ids into the transition JSON. Then
	 * source_node and target_node given only by key get the id recorded for that key in
	 * nodeKeyIdMap, with the key removed; this edits the draft JSON in place. The transition is
	 * then saved through the transitions field's referenced entity. Returns the stored id, or null
	 * when that field references no entity name.
	 */
	protected Long addOrUpdateTransition(Entity lifeCycleEntity, JSONObject transition, EntityOperation operation, HashMap<String, Long> nodeKeyIdMap, DataObject rulesDO, HashMap transientObject) throws Exception {
		Long transitionId = null;
		if(EntityOperation.UPDATE.equals(operation)) {
			transitionId = transition.getLong("id");
		}
		
		// Must run before the transition is saved, because it fills in the rule ids that the saved
		// transition points to.
		handleRulesDuringPublish(lifeCycleEntity, transition, operation, rulesDO, transientObject);

		JSONObject source_node = transition.getJSONObject("source_node");
		JSONObject target_node = transition.getJSONObject("target_node");
		
		// A node that already has an id is left as it is. Only key-only references to nodes added
		// in this publish are rewritten.
		if(!source_node.has("id") && source_node.has("key")) {
			String key = source_node.getString("key");
			Long id = nodeKeyIdMap.get(key);
			source_node.put("id", id);
			source_node.remove("key");
		}
		
		if(!target_node.has("id") && target_node.has("key")) {
			String key = target_node.getString("key");
			Long id = nodeKeyIdMap.get(key);
			target_node.put("id", id);
			target_node.remove("key");
		}
		
		Field transitionField = lifeCycleEntity.getFieldByName("transitions");
	
		if(transitionField.getRefEntityName() != null)
		{
			// On failure, the response is stored on the transient object for
			// handlePublishOperation to return. The error code thrown is that of the first message
			// in the first EntityMessages of the response.
			APIRequest transitionReq = SDPAPIUtil.invokeAPICall(transitionField.getRefEntityName(), transitionId, operation, transition, null, null, null, true, false, false, APIContext.getLoggedInUserId(), false, transientObject, false);
			if(!SDPAPIUtil.isAPICallSuccessfull(transitionReq)) {
				LifeCycleTransientObject obj = (LifeCycleTransientObject)transientObject.get("LIFECYCLE_TRANSIENT_OBJECT");				
				obj.setResponse(transitionReq.er);
				EntityMessages em = (EntityMessages)transitionReq.er.getMessages().get(0);
				throw new SDPAPIException("transition add/update failed", ((Message)(em.getMessages().get(0))).getErrorCode(), transitionReq.er.getResultJSON(operation));
			}
			JSONObject transitionObj = (JSONObject)transitionReq.er.getData();
			return transitionObj.getLong("id");
		}	
		return null;
	}
	
	/**
	 * Deletes all given ids in one DELETE request sent straight to the entity's handler. Each
	 * transient map entry is copied onto the request so the delete sees the same transient object.
	 * beginNewtransaction sets the request's beginNewTxn; callers here pass false. On failure the
	 * response is stored on the transient object and an SDPAPIException is thrown. The only caller
	 * passes a non-empty list.
	 */
	protected void deleteTransitions(Entity transitionEntity, ArrayList<Long> transToBeDeleted, boolean beginNewtransaction, HashMap transientObject) throws Exception {

		APIHandler handler = EntityLocator.getEntityHandler(transitionEntity);
		Long entityId = null;
		InputData ipdata = new InputData(null, transitionEntity, entityId, false);
		APIRequest apiReq = APIRequest.getInstance(ipdata, null, true, EntityOperation.DELETE);
		apiReq.requestPolicy.fromClient = true;
		apiReq.inputData.setEntityIDs(transToBeDeleted.toArray( new Long[1] ));
		apiReq.beginNewTxn = beginNewtransaction;
		if (transientObject != null && !transientObject.isEmpty()) {
			Iterator it = transientObject.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry pair = (Map.Entry)it.next();
			    apiReq.setTransientValue(pair.getKey().toString(), pair.getValue());
			}
		}

		handler.handleAPICall(apiReq);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
			LifeCycleTransientObject obj = (LifeCycleTransientObject)transientObject.get("LIFECYCLE_TRANSIENT_OBJECT");
			obj.setResponse(apiReq.er);
			EntityMessages em = (EntityMessages)apiReq.er.getMessages().get(0); 
			throw new SDPAPIException("Deletion of transitions " + transToBeDeleted + "failed",
					((Message)(em.getMessages().get(0))).getErrorCode(), apiReq.er.getResultJSON(EntityOperation.DELETE));
		}
	}

	/**
	 * For an UPDATE, starts from the ids of the rules currently linked to the transition. Each
	 * rule saved from the draft is taken off that list, and what remains is deleted. Example:
	 * stored before rule 5 and during rules 6 and 7, with a draft keeping 5 and 7, leaves [6] to
	 * delete. For an ADD the list starts empty and nothing is deleted.
	 */
	protected void handleRulesDuringPublish(Entity lifeCycleEntity, JSONObject transition, EntityOperation operation, DataObject rulesDO, HashMap transientObject) throws Exception {
		ArrayList<Long> associatedRuleIds = new ArrayList<Long>();
		
		if(operation == EntityOperation.UPDATE) {
			ArrayList<Long> transitionIdList = new ArrayList<Long>();
			transitionIdList.add(transition.getLong("id"));
			associatedRuleIds = getRuleIdsForTransitions(rulesDO, transitionIdList);	
		}
		LifeCycleTransientObject lcTransObj = (LifeCycleTransientObject)transientObject.get("LIFECYCLE_TRANSIENT_OBJECT");

		// History details for the rule calls: the transition name plus the names of its source and
		// target nodes, resolved by getNodeName.
		JSONObject detailsJson = new JSONObject();
		JSONObject transitionJson = new JSONObject();
		
		if(transition.optJSONObject("source_node") != null) {
			// optLong yields 0 when the node has no id, and 0 is then passed to getNodeName.
			Long sourceNodeId = transition.optJSONObject("source_node").optLong("id");
			String sourceNodeName = getNodeName(sourceNodeId);
			transitionJson.put("source_node",sourceNodeName);
		}
		
		if(transition.optJSONObject("target_node") != null) {
			Long targetNodeId = transition.optJSONObject("target_node").optLong("id");
			String targetNodeName = getNodeName(targetNodeId);
			transitionJson.put("target_node",targetNodeName);
		}
		
		if(transition.has("name")) {
			transitionJson.put("name", transition.get("name"));
		}
		
		detailsJson.put("transition", transitionJson);
		
		Field transitionField = lifeCycleEntity.getFieldByName("transitions");
		
		// Before Rule
		if(transition.has("before") && transitionField.getRefEntity() != null) {
			JSONObject beforeRule = transition.optJSONObject("before").optJSONObject("before_rule");
			if(beforeRule != null) {
				beforeRule.put("order", 1L);
				detailsJson.put("type", "before");
				// Set before each rule is saved so the transient object passes the rule type and
				// transition details to the nested rule calls. It is cleared at the end.
				lcTransObj.setDetailsJson(detailsJson);
				Long beforeRuleId = addOrUpdateRule(transitionField.getRefEntity(), "before_rule", beforeRule, transientObject);
				// The stored id is written back so the transition saved afterwards points at this
				// rule. An added rule gets its new id here.
				beforeRule.put("id", beforeRuleId);
				// remove(Object) with a Long removes the id value. An id not in the list, such as
				// a newly added rule, leaves the list unchanged.
				associatedRuleIds.remove(beforeRuleId);
			}
			else if(transition.optJSONObject("before").has("before_rule")) {
				transition.optJSONObject("before").remove("before_rule");
			}
							
		}
		
		//During Rule
		if(transition.has("during") && transitionField.getRefEntity() != null) {
			JSONArray duringRules = transition.optJSONObject("during").optJSONArray("during_rules");
			if(duringRules != null) {
				detailsJson.put("type","during");
				lcTransObj.setDetailsJson(detailsJson);
				for(int i=0; i<duringRules.length(); i++){
					JSONObject duringRule = duringRules.getJSONObject(i);
					// Order is the 1-based position in the draft array. Example: the third during
					// rule gets order 3.
					duringRule.put("order", i+1);
					Long duringRuleId = addOrUpdateRule(transitionField.getRefEntity(), "during_rules", duringRule,transientObject);
					duringRule.put("id", duringRuleId);
					associatedRuleIds.remove(duringRuleId);
				}
				
			}
			else if(transition.optJSONObject("during").has("during_rules")) {
				transition.optJSONObject("during").remove("during_rules");
			}				
		}
		
		//After Rule
		if(transition.has("after") && transitionField.getRefEntity() != null) {
			JSONArray afterRules = transition.optJSONObject("after").optJSONArray("after_rules");
			if(afterRules != null) {
				detailsJson.put("type","after");
				lcTransObj.setDetailsJson(detailsJson);
				for(int i=0; i<afterRules.length(); i++){
					JSONObject afterRule = afterRules.getJSONObject(i);
					afterRule.put("order", i+1);
					Long afterRuleId = addOrUpdateRule(transitionField.getRefEntity(), "after_rules", afterRule,transientObject);
					afterRule.put("id", afterRuleId);
					associatedRuleIds.remove(afterRuleId);
				}
				
			}
			else if(transition.optJSONObject("after").has("after_rules")) {
				transition.optJSONObject("after").remove("after_rules");
			}				
		}
		
		// Rules still linked to the transition but missing from the draft are deleted within the
		// caller's transaction, since false is passed for a new one.
		if(associatedRuleIds != null && associatedRuleIds.size() > 0) {
			//delete rules 
			deleteRules(transitionField.getRefEntity(), associatedRuleIds, false, transientObject);
		}
		// Cleared so that later calls on the same transient object do not carry this transition's
		// details.
		lcTransObj.setDetailsJson(null);
	}

    /**
     * Adds the rule when the JSON has no id; otherwise updates the rule with that id.
     * ruleKeyInTransition is placed on the transient object before the call so the nested rule
     * call knows which slot of the transition it fills. Returns the stored rule id. On failure it
     * stores the response on the transient object and throws with the first message's error code.
     */
    protected Long addOrUpdateRule(Entity transitionEntity, String ruleKeyInTransition, JSONObject rule, HashMap transientObject) throws Exception {
		Long entityID = null;
		EntityOperation operation = EntityOperation.ADD;
		LifeCycleTransientObject transObj = (LifeCycleTransientObject)transientObject.get("LIFECYCLE_TRANSIENT_OBJECT");
		transObj.setRuleKey(ruleKeyInTransition);
		if(rule.has("id") && rule.get("id") != null) {
			entityID = rule.getLong("id");
			operation = EntityOperation.UPDATE;
		}

    	// Comes from the overridable getLifeCycleRuleEntity, so a subclass can direct rule saves
    	// to another entity.
    	Entity ruleEntity = getLifeCycleRuleEntity();
		APIRequest ruleReq = SDPAPIUtil.invokeAPICall(ruleEntity.getName(), entityID, operation, rule, null, null, null, true, true, true, APIContext.getLoggedInUserId(), true, transientObject, false);
		if(SDPAPIUtil.isAPICallSuccessfull(ruleReq)) {
			WFRuleBean ruleBean = (WFRuleBean)ruleReq.er.getData();
			return ruleBean.getId();
		}
	
		transObj.setResponse(ruleReq.er);
		EntityMessages em = (EntityMessages)ruleReq.er.getMessages().get(0);
		throw new SDPAPIException("Addition of rules failed", ((Message)(em.getMessages().get(0))).getErrorCode(), ruleReq.er.getResultJSON(operation));
		
	}
	
    /**
     * Works like deleteTransitions, but the DELETE goes to the lifecycle rule entity from
     * getLifeCycleRuleEntity. All ids go in one request, transient values are copied onto it, and
     * a failure stores the response and throws. Callers pass only non-empty lists.
     */
    protected void deleteRules(Entity transitionEntity, ArrayList<Long> rulesToBeDeleted, boolean beginNewtransaction, HashMap transientObject) throws Exception {

    	Entity ruleEntity = getLifeCycleRuleEntity();
		APIHandler handler = EntityLocator.getEntityHandler(ruleEntity);
		Long entityId = null;
		InputData ipdata = new InputData(null, ruleEntity, entityId, false);
		APIRequest apiReq = APIRequest.getInstance(ipdata, null, true, EntityOperation.DELETE);
		apiReq.requestPolicy.fromClient = true;
		apiReq.inputData.setEntityIDs(rulesToBeDeleted.toArray( new Long[1] ));
		apiReq.beginNewTxn = beginNewtransaction;
		if (transientObject != null && !transientObject.isEmpty()) {
			Iterator it = transientObject.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry pair = (Map.Entry)it.next();
			    apiReq.setTransientValue(pair.getKey().toString(), pair.getValue());
			}
		}

		handler.handleAPICall(apiReq);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
			LifeCycleTransientObject obj = (LifeCycleTransientObject)transientObject.get("LIFECYCLE_TRANSIENT_OBJECT");
			obj.setResponse(apiReq.er);
			EntityMessages em = (EntityMessages)apiReq.er.getMessages().get(0); 
			throw new SDPAPIException("Deletion of rules " + rulesToBeDeleted + "failed",
					((Message)(em.getMessages().get(0))).getErrorCode(), apiReq.er.getResultJSON(EntityOperation.DELETE));
		}
	}
   
    /**
     * Returns the rule ids linked in rulesDO to any of the given transitions, taken from the
     * before, pre (during) and post (after) link tables. Returns null when rulesDO is null or
     * empty, and an empty list when nothing matches. Tables that are absent from rulesDO are
     * skipped.
     */
    protected ArrayList<Long> getRuleIdsForTransitions(DataObject rulesDO, ArrayList<Long> transitionIds) throws Exception{

		if(rulesDO == null || rulesDO.isEmpty()){
			return null;
		}
		ArrayList ruleIds = new ArrayList();
        if(rulesDO.containsTable("Transition_BeforeRule"))
        {
        	// getRow returns one matching row from the before link table, while the pre and post
        	// tables below are read through every matching row.
        	Row beforeRow =rulesDO.getRow("Transition_BeforeRule", new Criteria(Column.getColumn("Transition_BeforeRule", "TRANSITIONID"), transitionIds.toArray( new Long[0] ), 8));
			if(beforeRow != null) {
				Long beforeRuleId = (Long) beforeRow.get("RULEID");
				ruleIds.add(beforeRuleId);
			}
        }
        
        if(rulesDO.containsTable("Transition_PreRule")){
	        Iterator duringRows = rulesDO.getRows("Transition_PreRule", new Criteria(Column.getColumn("Transition_PreRule", "TRANSITIONID"), transitionIds.toArray( new Long[0] ), 8));
			while(duringRows.hasNext()) {
				Row row = (Row)duringRows.next();
				Long ruleId = (Long) row.get("RULEID");
				ruleIds.add(ruleId);
			}
        }
        
        if(rulesDO.containsTable("Transition_PostRule")){
	        Iterator afterRows = rulesDO.getRows("Transition_PostRule", new Criteria(Column.getColumn("Transition_PostRule", "TRANSITIONID"), transitionIds.toArray( new Long[0] ), 8));
	        while(afterRows.hasNext()) {
				Row row = (Row)afterRows.next();
				Long ruleId = (Long) row.get("RULEID");
				ruleIds.add(ruleId);
			}
        }
        return ruleIds;
	}
    
    /**
     * Selects the given Transition rows joined to the three rule link tables, with all link table
     * columns. This lets one query answer rule lookups for every transition. An empty id array is
     * passed when no transitions were stored before.
     */
    protected DataObject getRulesDOForTransitions(Long[] transitionIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Transition"));
        query.addSelectColumn(Column.getColumn("Transition", "TRANSITIONID"));
        
        Criteria transitionCrit = new Criteria(Column.getColumn("Transition", "TRANSITIONID"), transitionIds, 8);
        query.setCriteria(transitionCrit);
        
        Join beforeRuleJoin = new Join("Transition","Transition_BeforeRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        query.addJoin(beforeRuleJoin);
        query.addSelectColumn(Column.getColumn("Transition_BeforeRule","*"));
        
        Join duringRuleJoin = new Join("Transition","Transition_PreRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        query.addJoin(duringRuleJoin);
        query.addSelectColumn(Column.getColumn("Transition_PreRule","*"));
        
        Join afterRuleJoin = new Join("Transition","Transition_PostRule",new String[]{"TRANSITIONID"},new String[]{"TRANSITIONID"},1);
        query.addJoin(afterRuleJoin);
        query.addSelectColumn(Column.getColumn("Transition_PostRule","*"));
    
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
    
    	return dataObject;
	}

	/**
	 * Acts only on ADD and UPDATE. Marks the bean as having a draft and normalises each
	 * transition's rule criteria and field update values against the lifecycle module name. Every
	 * transition element must be a TransitionBean, or the cast fails.
	 */
	public void handleDraftOperations(EntityOperation operation, LifeCycleBean inputBean) throws Exception {
		if ((operation == EntityOperation.UPDATE) || (operation == EntityOperation.ADD)) {
			inputBean.setHasDraft(true);
			JSONArray transitions = inputBean.getTransitions();
			if (transitions != null) {
				for (int i = 0; i < transitions.length(); i++) {
					TransitionBean transition = (TransitionBean) transitions.getJSONObject(i);
					modifyTransitionDetails(transition, inputBean.getLifeCycleModuleName());
				}
			}
		}
	}

	/**
	 * For the before rule, each during rule and each after rule, criteria values are normalised
	 * and the rule module is set to {name: module}, but only when the rule has criteria. For
	 * during rules, field update actions also get their display_value normalised. The parameter
	 * module shadows the instance field.
	 */
	protected void modifyTransitionDetails(TransitionBean transition, String module) throws Exception {
		JSONObject moduleObj = new JSONObject().put("name", module);
		if (transition.getBeforeRule() != null && transition.getBeforeRule().getCriteria() != null) {
			getModifiedCriteria(transition.getBeforeRule().getCriteria());
			transition.getBeforeRule().setRuleModule(moduleObj);
		}
		if (transition.getDuringRules() != null) {
			for (int j = 0; j < transition.getDuringRules().length(); j++) {
				WFRuleBean duringRule = (WFRuleBean) transition.getDuringRules().getJSONObject(j);
				if (duringRule.getCriteria() != null) {
					getModifiedCriteria(duringRule.getCriteria());
					duringRule.setRuleModule(moduleObj);
				}

				if (duringRule.getActions() != null) {
					for (int k = 0; k < duringRule.getActions().length(); k++) {
						WFActionBean action = (WFActionBean) duringRule.getActions().get(k);
						WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType
								.getValueForString(action.getActionType());

						if (WorkFlowConfig.ActionType.FIELD_UPDATE == actionType) {
							JSONArray fieldUpdateArr = action.getFieldUpdateActions();
							// Each element is a JSONObject that is changed in place through the
							// cast. The array itself keeps the same elements.
							for (Object fieldUpdateBean : fieldUpdateArr) {
								fieldUpdateBean = (JSONObject) fieldUpdateBean;
								if (((JSONObject) fieldUpdateBean).has("display_value")) {
									((JSONObject) fieldUpdateBean).put("display_value", getModifiedValue(
											((JSONObject) fieldUpdateBean).get("display_value")));
								}
							}
						}
					}
				}

			}
		}
		if (transition.getAfterRules() != null) {
			for (int j = 0; j < transition.getAfterRules().length(); j++) {
				WFRuleBean afterRule = (WFRuleBean) transition.getAfterRules().getJSONObject(j);
				if (afterRule.getCriteria() != null) {
					getModifiedCriteria(afterRule.getCriteria());
					afterRule.setRuleModule(moduleObj);
				}
			}
		}

	}

    /**
     * Recurses into children first, then replaces each value in values, or else the single value,
     * with its normalised form. Example: values ["{\"id\":3}", 5] become [JSONObject {id:3}, "5"].
     * Entries that are not JSON objects are skipped.
     */
    public static void getModifiedCriteria(JSONArray criteria) {
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject crit = criteria.optJSONObject(i);
			if (crit != null && crit != JSONObject.NULL) {
				if (crit.has("children")) {
					getModifiedCriteria(crit.getJSONArray("children"));
				}
				JSONArray values = crit.optJSONArray("values");
				if (values != null && values != JSONObject.NULL && values.length() > 0) {
					JSONArray newValues = new JSONArray();
					for (int j = 0; j < values.length(); j++) {
						Object val = getModifiedValue(values.opt(j));
						newValues.put(j, val);
					}
					crit.put("values", newValues);
				} else if (crit.has("value")) {
					crit.put("value", getModifiedValue(crit.opt("value")));
				}

			}
		}
	}
    
    /**
     * Text starting with "{" or "[" is parsed as a JSONObject or JSONArray, falling back to the
     * text itself if parsing fails. Every other value becomes its string form, and null or JSON
     * null becomes JSONObject.NULL. Examples: 42 gives "42", "[1,2]" gives a JSONArray, "{bad"
     * gives "{bad". A value that is already a JSONObject is turned into text and parsed into a new
     * object.
     */
    private static Object getModifiedValue(Object value) {
		if (value != null && value != JSONObject.NULL) {
			if (String.valueOf(value).startsWith("{")) {
				try {
					return new JSONObject(String.valueOf(value));
				} catch (Exception e) {
					return String.valueOf(value);
				}
			}
			if (String.valueOf(value).startsWith("[")) {
				try {
					return new JSONArray(String.valueOf(value));
				} catch (Exception e) {
					return String.valueOf(value);
				}
			}
			return String.valueOf(value);
		} else {
			return JSONObject.NULL;
		}
	}

	/**
	 * Reads the cached partial details and maps each id to its name. Returns null when nothing was
	 * found.
	 */
	public HashMap<Long, String> getLifeCycleNames(Long[] lifeCycleIDs) throws Exception {
		JSONArray lcDetailsArr = getLifeCyclePartialDetails(lifeCycleIDs, true);

		if (lcDetailsArr != null && lcDetailsArr.length() > 0) {
			HashMap<Long, String> nameIdMap = new HashMap<Long, String>();
			for (int i = 0; i < lcDetailsArr.length(); i++) {
				JSONObject lc = lcDetailsArr.getJSONObject(i);
				nameIdMap.put(lc.getLong("id"), lc.getString("name"));
			}
			return nameIdMap;
		}
		return null;
	}

	/**
	 * Queries every column of Lifecycle, limited to the given ids by the LIFECYCLEID criteria. A
	 * null array puts no criteria on the query, so every lifecycle row is returned.
	 */
	public static DataObject getLifeCyclePartialDO(final Long[] lifecycleIds) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Lifecycle"));
		sql.addSelectColumn(Column.getColumn("Lifecycle", "*"));
		if (lifecycleIds != null) {
			sql.setCriteria(
					new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"), lifecycleIds, 8));
		}

		DataObject dataObject = DataAccessUtil.getInstance().get(sql);

		return dataObject;
	}

	/**
	 * On a cache miss, loads every lifecycle row and stores it under LIFECYCLE_PARTIAL_DATA,
	 * registered against the Lifecycle table. Later calls are then served from memory.
	 */
	public static DataObject getAllLifeCyclePartialDOFromCache() throws Exception {
		java.util.List tables = new java.util.ArrayList();
		tables.add("Lifecycle");

		DataObject cacheObj = (DataObject) CacheUtil.getFromCache("LIFECYCLE_PARTIAL_DATA", tables, false);

		if (cacheObj == null) {
			cacheObj = getLifeCyclePartialDO(null);
			CacheUtil.addToCache("LIFECYCLE_PARTIAL_DATA", cacheObj, tables);
		}
		return cacheObj;
	}

	/**
	 * Null entries in lifeCycleIds are dropped first, and a null array yields null. With fromCache
	 * the full cached table is filtered in memory by id; otherwise only the given ids are queried.
	 * Each matching row becomes {id, name, description, is_enabled, is_published, has_draft}, with
	 * description set to JSON null when absent. Returns null when the data has no Lifecycle table,
	 * and may return an empty array when no row matches.
	 */
	public JSONArray getLifeCyclePartialDetails(Long[] lifeCycleIds, boolean fromCache) throws Exception {
		JSONArray partialArr = new JSONArray();
		DataObject partialDO = null;
		if (lifeCycleIds != null) {
			ArrayList<Long> lcList = new ArrayList<Long>();
			for (int i = 0; i < lifeCycleIds.length; i++) {
				if (lifeCycleIds[i] != null) {
					lcList.add(lifeCycleIds[i]);
				}
			}
			lifeCycleIds = lcList.toArray(new Long[0]);
			if (fromCache) {
				partialDO = getAllLifeCyclePartialDOFromCache();
			} else {
				partialDO = getLifeCyclePartialDO(lifeCycleIds);
			}

			if (partialDO != null && partialDO.containsTable("Lifecycle")) {
				// This iterator over every row is replaced below when reading from the cache,
				// since the cached object holds all lifecycles and must be narrowed to the
				// requested ids.
				Iterator lcRowItr = partialDO.getRows("Lifecycle");
				if (fromCache) {
					Criteria lcCrit = new Criteria(Column.getColumn("Lifecycle", "LIFECYCLEID"),
							lifeCycleIds, 8);
					lcRowItr = partialDO.getRows("Lifecycle", lcCrit);
				}
				while (lcRowItr.hasNext()) {
					Row lcRow = (Row) lcRowItr.next();
					JSONObject lcDetails = new JSONObject();
					lcDetails.put("id", (Long) lcRow.get("LIFECYCLEID"));
					lcDetails.put("name", (String) lcRow.get("NAME"));
					if (lcRow.get("DESCRIPTION") != null) {
						lcDetails.put("description", (String) lcRow.get("DESCRIPTION"));
					} else {
						lcDetails.put("description", JSONObject.NULL);
					}
					lcDetails.put("is_enabled", (Boolean) lcRow.get("ISENABLED"));
					lcDetails.put("is_published", (Boolean) lcRow.get("ISPUBLISHED"));
					lcDetails.put("has_draft", (Boolean) lcRow.get("HASDRAFT"));
					partialArr.put(lcDetails);
				}
				return partialArr;
			}
		}

		return null;

	}

	/**
	 * The lifecycle rule entity's module field has a default value that names the module entity.
	 * When that name resolves to an entity, each criterion is transformed against it; otherwise
	 * the criteria are left unchanged. forType only chooses the transformer, and the base
	 * getRuleTransformer returns the same kind for every type.
	 */
	public void checkAndUpdateCriteriaDetails(JSONArray criteria, String forType) throws Exception {
		if (criteria != null) {
			Entity lifecycleRuleEntity = getLifeCycleRuleEntity();
			Field moduleField = EntityFields.getFieldByName(lifecycleRuleEntity,
					"module");

			for (int i = 0; i < criteria.length(); i++) {
				JSONObject crit = criteria.getJSONObject(i);
				if (moduleField.getDefaultValue() != null
						&& Entity.getByName(moduleField.getDefaultValue()) != null) {
					getRuleTransformer(forType).transformRuleCriteria(crit,
							Entity.getByName(moduleField.getDefaultValue()));
				}
			}
		}
	}

	/**
	 * Transforms the field update JSON of each FIELD_UPDATE action against the module entity named
	 * by the rule module field's default value. Null entries, other action types, and a default
	 * value that does not resolve to an entity are skipped.
	 */
	protected void checkAndUpdateFieldUpdateActionDetails(JSONArray actions, JSONObject metaData) throws Exception {
		if (actions != null) {
			for (int actCount = 0; actCount < actions.length(); actCount++) {
				if (actions.getJSONObject(actCount) == null || JSONObject.NULL.equals(actions.getJSONObject(actCount))) {
					continue;
				}

				Entity lifecycleRuleEntity = getLifeCycleRuleEntity();
				Field moduleField = EntityFields.getFieldByName(lifecycleRuleEntity,
						"module");
				WFActionBean action = (WFActionBean) actions.getJSONObject(actCount);
				WorkFlowConfig.ActionType actType = WorkFlowConfig.ActionType.getValueForString(action.getActionType());

				if (action == null || !WorkFlowConfig.ActionType.FIELD_UPDATE.equals(actType) || moduleField.getDefaultValue() == null
						|| Entity.getByName(moduleField.getDefaultValue()) == null) {
					continue;
				}

				JSONArray fieldUpdateActionArr = action.getFieldUpdateActions();
				for (int i = 0; i < fieldUpdateActionArr.length(); i++) {
					EntityBeanObject fieldUpdateAction = (EntityBeanObject) fieldUpdateActionArr.getJSONObject(i);

					getRuleActionTransformer().transformFieldUpdateJSON(
							Entity.getByName(moduleField.getDefaultValue()), fieldUpdateAction, null, null, null);
				}
			}
		}
	}

	/**
	 * For each transition that is not JSON null: normalises before rule criteria, cleans during
	 * mandatory and optional fields against the meta info, transforms criteria and field update
	 * actions of during rules, and transforms criteria and notification actions of after rules.
	 * Meta info comes from the abstract getMetaInfoObject. Processing during rules needs it to
	 * contain during.rule_action.field_update.
	 */
	protected void checkAndUpdateTransitionDetails(LifeCycleBean lcBean) throws Exception {
		JSONArray transitions = lcBean.getTransitions();
		// Makes sure the current request has a transient object before the nested transformations
		// run. The return value is not needed here.
		getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject metainfo = getMetaInfoObject(lcBean);
		if (transitions != null) {
			for (int i = 0; i < transitions.length(); i++) {
				if (JSONObject.NULL.equals(transitions.getJSONObject(i))) {
					continue;
				}
				TransitionBean transition = (TransitionBean) transitions.getJSONObject(i);
				WFRuleBean beforeRule = transition.getBeforeRule();
				if (beforeRule != null) {
					if (beforeRule.getCriteria() != null) {
						checkAndUpdateCriteriaDetails(beforeRule.getCriteria(), "before_rule");
					}
				}

				// During Actions
				JSONArray mandatoryFields = transition.getDuringMandatoryFields();
				JSONArray optionalFields = transition.getDuringOptionalFields();
				checkAndUpdateMandatoryAndOptionalFields(mandatoryFields, optionalFields, metainfo);
				JSONArray duringRules = transition.getDuringRules();
				if (duringRules != null) {
					for (int j = 0; j < duringRules.length(); j++) {
						WFRuleBean rule = (WFRuleBean) duringRules.getJSONObject(j);
						checkAndUpdateCriteriaDetails(rule.getCriteria(), "during_rules");
						checkAndUpdateFieldUpdateActionDetails(rule.getActions(),
								metainfo.getJSONObject("during").getJSONObject("rule_action")
										.getJSONObject("field_update"));
					}
				}
				JSONArray afterRules = transition.getAfterRules();
				if (afterRules != null) {
					for (int j = 0; j < afterRules.length(); j++) {
						WFRuleBean rule = (WFRuleBean) afterRules.getJSONObject(j);
						checkAndUpdateCriteriaDetails(rule.getCriteria(), "after_rules");
						checkAndSetRuleActions(rule.getActions());
					}
				}
			}
		}
	}

	
	/**
	 * Removes duplicate and invalid entries from the mandatory and optional fields.
	 * @param mandatoryFields loaded from draft
	 * @param optionalFields loaded from draft
	 * @param metainfo lifecycle meta info used to find the invalid fields
	 * @throws Exception
	 */
	protected void checkAndUpdateMandatoryAndOptionalFields(JSONArray mandatoryFields, JSONArray optionalFields,
			JSONObject metainfo) throws Exception {

		//Mandatory Fields check and update
		ArrayList<String> invalidMandatoryFields = null;
		// Skipped when metainfo is null, so the fields are then kept unchecked.
		if (mandatoryFields != null && mandatoryFields.length() > 0 && metainfo != null) {
			LifeCycleValidationUtil.removeDuplicatesInArray(mandatoryFields);
			JSONObject mandatoryMeta = metainfo.getJSONObject("during")
					.getJSONObject("mandatory_fields");
			// Invalid names are checked against the during.mandatory_fields meta. Example: fields
			// [a,b,a,x] with x unknown become [a,b] after duplicate removal and this step.
			invalidMandatoryFields = LifeCycleValidationUtil.getInvalidFields(mandatoryFields, mandatoryMeta);

			if (invalidMandatoryFields != null && invalidMandatoryFields.size() > 0) {
				for (String invalidField : invalidMandatoryFields) {
					// Duplicates were already removed, so each invalid name occurs at most once,
					// and the break after the first match is enough.
					for (int i = 0; i < mandatoryFields.length(); i++) {
						if (invalidField.equals(mandatoryFields.getString(i))) {
							mandatoryFields.remove(i);
							break;
						}
					}
				}
			}

		}

		//Optional Fields check and update
		ArrayList<String> invalidOptionalFields = null;
		if (optionalFields != null && optionalFields.length() > 0 && metainfo != null) {
			LifeCycleValidationUtil.removeDuplicatesInArray(optionalFields);
			JSONObject optionalMeta = metainfo.getJSONObject("during")
					.getJSONObject("optional_fields");
			// Same cleaning as for mandatory fields, checked against during.optional_fields.
			invalidOptionalFields = LifeCycleValidationUtil.getInvalidFields(optionalFields, optionalMeta);

			if (invalidOptionalFields != null && invalidOptionalFields.size() > 0) {
				for (String invalidField : invalidOptionalFields) {
					for (int i = 0; i < optionalFields.length(); i++) {
						if (invalidField.equals(optionalFields.getString(i))) {
							optionalFields.remove(i);
							break;
						}
					}
				}
			}
		}
		
	}

	/**
	 * Replaces this lifecycle's draft template associations. Existing rows flagged ISDRAFT are
	 * deleted, then one draft row is written per template id in the bean. A null template list
	 * only clears the drafts. Published rows are not touched, and nothing happens when the
	 * subclass has no association field.
	 */
	public void handleTemplateAssociationDraft(LifeCycleBean lcBean)
			throws Exception {
		JSONArray templateAssociation = lcBean.getTemplateAssociation();
		Field templateAssociationField = getTemplateAssociationField();
		if(templateAssociationField != null){
			String tableName = templateAssociationField.getTableName();
			Criteria delIdCrit = new Criteria(Column.getColumn(tableName, "LIFECYCLEID"), lcBean.getLifeCycleID(), 0);
			Criteria delDraftCrit = new Criteria(Column.getColumn(tableName, "ISDRAFT"), true, 0);
			delIdCrit = delIdCrit.and(delDraftCrit);
			ResourcesUtil.getInstance().delete(delIdCrit);
			if(templateAssociation != null){
				DataObject templateDO = DataAccessUtil.getInstance().constructDataObject();
				for(int i = 0; i < templateAssociation.length(); i++){
					JSONObject templateAssociationObj = templateAssociation.getJSONObject(i);
					Row map = new Row(tableName);
					map.set("LIFECYCLEID", lcBean.getLifeCycleID());
					// The column holding the template id comes from the association field, so each
					// module can store it in its own column.
					map.set(templateAssociationField.getColumnName(), templateAssociationObj.getLong("id"));
					map.set("ISDRAFT", true);
					templateDO.addRow(map);
				}
				ResourcesUtil.getInstance().add(templateDO);
			}
		}		
	}
	
	/**
	 * Deletes this lifecycle's published association rows from the database, then marks each draft
	 * row in lcDO as published. The draft rows are changed only in lcDO, so they reach the
	 * database only when the caller persists it. Nothing happens when lcDO lacks the association
	 * table.
	 */
	public void handleTemplateAssociationInPublish(LifeCycleBean lcBean, DataObject lcDO, ArrayList<Long> dissociatedTemplates) throws Exception {
		Field associationField = getTemplateAssociationField();
		String tableName = associationField.getTableName();
		if(lcDO != null && lcDO.containsTable(tableName)){
			Criteria publishedRows = new Criteria(Column.getColumn(tableName,"ISDRAFT"), false, 0);
			Criteria lcId = new Criteria(Column.getColumn(tableName, "LIFECYCLEID"), lcBean.getLifeCycleID(), 0);
			publishedRows = publishedRows.and(lcId);
			ResourcesUtil.getInstance().delete(publishedRows);
			Criteria draftRows = new Criteria(Column.getColumn(tableName,"ISDRAFT"), true, 0);
			Iterator rowItr = lcDO.getRows(tableName, draftRows);
			if(rowItr != null){
				while(rowItr.hasNext()){
					Row draftRow = (Row)rowItr.next();
					draftRow.set("ISDRAFT", false);
					lcDO.updateRow(draftRow);
				}
			}
		}
	}

	/**
	 * Filters the cached node data by this lifecycle id on Lifecycle_Node_Map and collects
	 * ENTITYID from the matching Node rows. Returns an empty list, never null, when there is no
	 * node data.
	 */
	public ArrayList<Long> getNodeEntityIds(Long lifecycleId) throws Exception {
		ArrayList<Long> nodeEntityIds = new ArrayList<Long>();
		DataObject lcNodeDO = getNodeDO();
		if (lcNodeDO != null && !lcNodeDO.isEmpty()) {

			Criteria lifecycleCrit = new Criteria(Column.getColumn("Lifecycle_Node_Map", "LIFECYCLEID"), lifecycleId, 0);
			Iterator rows = lcNodeDO.getRows("Node", lifecycleCrit);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Long id = (Long) row.get("ENTITYID");
				nodeEntityIds.add(id);

			}

			return nodeEntityIds;
		}
		return nodeEntityIds;
	}

	/**
	 * Resolves the message with no parameters for the current user, or the system user when there
	 * is no current user.
	 */
	public static String getI18NedMessage(String message) {
		return getI18NedMessage(message, null, null);
	}

	/**
	 * Looks the message up as a resource key in the bundle of the given user. The current user and
	 * then the system user are used when none is given. A missing key or any other error returns
	 * the message unchanged, so plain text passes through. Parameters, when given, are filled into
	 * the resolved text.
	 */
	public static String getI18NedMessage(String message, Object[] params, Long loggedInUserID) {
		try {
			if (loggedInUserID == null) {
				loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
				if (loggedInUserID == null) {
					loggedInUserID = ServiceDeskUtil.getInstance().getSystemUser();
				}
			}
			SDResourceBundle bnd = new SDResourceBundle(loggedInUserID);
			if (params != null) {
				message = bnd.getString(message, params);
			} else {
				message = bnd.getString(message);
			}
		} catch (MissingResourceException e) {
			logger.log(Level.FINE, "Given message is not a resource property key");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occured while fetching I18n key");
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * When the enabled flag really changes: activating a published lifecycle first checks that
	 * none of its templates is held by another lifecycle. Then the flag is set on the row and,
	 * when a draft exists, mirrored into the draft JSON. Deactivating a published lifecycle also
	 * dissociates its entities. Both are saved in one update and logged. Asking for the current
	 * state adds failure 4001. A null oldLifeCycleDO returns an empty response. Any exception is
	 * logged and thrown as SDPAPIException(4004).
	 */
	public EntityOrRelationshipResponse markLifeCycleActiveOrInactive(Entity entity, final Long lcId,
			DataObject oldLifeCycleDO, String module, boolean newIsEnabledFieldVal) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("lifecycle");
		EntityMessages em = new EntityMessages();
		String currentOperation = newIsEnabledFieldVal ? "mark_as_active"
				: "mark_as_inactive";
		Boolean canUpdate = true;
		try {
			if (oldLifeCycleDO != null) {
				Boolean oldIsEnabledFieldVal = (Boolean) oldLifeCycleDO.getFirstValue("Lifecycle",
						"ISENABLED");
				if (!oldIsEnabledFieldVal.equals(newIsEnabledFieldVal)) {
					Boolean isPublished = (Boolean) oldLifeCycleDO.getFirstValue("Lifecycle",
							"ISPUBLISHED");
					if (isPublished && "mark_as_active".equals(currentOperation)) {

						// A bean with only this id and isEnabled false is built so
						// getTemplatesForLifeCycle can list the templates associated with this
						// lifecycle.
						LifeCycleBean lcBean = (LifeCycleBean) EntityBeanObject
								.getNewBeanObject(entity);
						lcBean.setId(lcId);
						lcBean.setIsEnabled(false);
						JSONArray templateAssociations = getTemplatesForLifeCycle(lcBean, false);

						if (templateAssociations != null) {
							for (int i = 0; i < templateAssociations.length(); i++) {
								JSONObject tempObj = templateAssociations.getJSONObject(i);
								Long otherLifecycleID = getLifeCycleForTemplate(tempObj.getLong("id"));
								// A template that maps to another lifecycle blocks activation. The
								// message names that other lifecycle and the loop stops, so at
								// most one such failure is reported.
								if (otherLifecycleID != null && !lcId.equals(otherLifecycleID)) {
									JSONObject msgObj = new JSONObject();
									String lcName = getLifeCycleNames(new Long[] { otherLifecycleID }).get(otherLifecycleID);
									msgObj.put("display_message",
											getI18NedMessage("admin.lifecycle.templates.inactive.to.active",
													new String[] { lcName }, APIContext.getAPIRequest().userId));
									em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.ALREADY_USED_TEMPLATES_INACTIVE_TO_ACTIVE.getCode(),
											msgObj));
									canUpdate = false;
									break;
								}
							}
						}
					}

					if (canUpdate) {
						oldLifeCycleDO.set("Lifecycle", "ISENABLED", newIsEnabledFieldVal);
						// The stored draft JSON gets the same is_enabled value as the row, so the
						// draft and the row report one state.
						if ((Boolean) oldLifeCycleDO.getFirstValue("Lifecycle", "HASDRAFT")) {
							SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Lifecycle_Drafts"));
							sql.addSelectColumn(Column.getColumn("Lifecycle_Drafts", "*"));
							sql.setCriteria(new Criteria(Column.getColumn("Lifecycle_Drafts", "LIFECYCLEID"),
									oldLifeCycleDO.getFirstValue("Lifecycle", "LIFECYCLEID"), 0));
							DataObject draftDO = DataAccessUtil.getInstance().get(sql);
							String lifeCycleDraftString = (String) draftDO.getFirstValue("Lifecycle_Drafts",
									"LIFECYCLEJSON");
							if (lifeCycleDraftString != null) {
								JSONObject lifeCycleDraftJSON = new JSONObject(lifeCycleDraftString);
								lifeCycleDraftJSON.put("is_enabled", newIsEnabledFieldVal);
								draftDO.set("Lifecycle_Drafts", "LIFECYCLEJSON", lifeCycleDraftJSON.toString());
								// Merging the draft into the lifecycle object lets the single
								// update below save the row and the draft together.
								oldLifeCycleDO.merge(draftDO);
							}
						}
						if (isPublished && "mark_as_inactive".equals(currentOperation)) {
							dissociateLifeCycleAndEntities(lcId, null);
						}
						ResourcesUtil.getInstance().update(oldLifeCycleDO);

						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle",
								currentOperation + " operation success. ID : " + lcId + ", module : " + module, "", 2,
								2, ServiceDeskUtil.getInstance().getUserId());
					}

				} else {
					String message = "";
					if (newIsEnabledFieldVal) {
						message = "The lifecycle is already active";
					} else {
						message = "The lifecycle is already inactive";
					}
					em.addMessageObj(new Message(MessageType.FAILED, 4001, message));
				}
			}
			er.addMessages(em);
			return er;
		} catch (Exception e) {
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "life_cycle",
					"Internal error occured during " + currentOperation + ". ID : " + lcId, "", 1, 2,
					ServiceDeskUtil.getInstance().getUserId());
			throw new SDPAPIException(4004);
		}
	}
	
	/**
	 * Builds one LifecycleHistory row for the transient object's lifecycle, with the operation
	 * name, current user, time in milliseconds and optional details JSON. Each FieldDiff adds a
	 * LifecycleHistoryDiff row linked through the HISTORYID of that history row. The rows are only
	 * collected on the transient object; the publish transaction writes them at its end.
	 */
	public static void addHistoryInTransientObject(LifeCycleTransientObject lifeCycleTransObj, String operationName, List<FieldDiff> fieldDiffValues, JSONObject  detailsJson) throws Exception {
		Row historyRow = new Row("LifecycleHistory");
		historyRow.set("LIFECYCLEID", lifeCycleTransObj.getLifeCycleId());				
		historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		historyRow.set("OPERATION", operationName);
		if (detailsJson != null && !detailsJson.equals(JSONObject.NULL) ) {
			historyRow.set("DETAILS",detailsJson.toString());
		}
		lifeCycleTransObj.addRowToHistoryDO(historyRow);   
		if(fieldDiffValues != null) {
			for(FieldDiff fieldDiff : fieldDiffValues) {
				Row historyDiffRow = new Row("LifecycleHistoryDiff");
				historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));				
				historyDiffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
				
				historyDiffRow.set("PREV_VALUE", fieldDiff.getOldValue());
				historyDiffRow.set("CURRENT_VALUE", fieldDiff.getNewValue());
				lifeCycleTransObj.addRowToHistoryDO(historyDiffRow);
			}
		}
	}

	/**
	 * Looks the node up in the cached node data and returns its ENTITYID. Returns null when the
	 * node or the data is absent.
	 */
	public static Long getNodeEntityId(Long nodeId) throws Exception{
		DataObject nodeDO = getNodeDO();
		if(nodeDO != null && nodeDO.containsTable("Node")) {
			Criteria idCriteria = new Criteria(Column.getColumn("Node", "NODEID"), nodeId, 0);
			Iterator<Row> nodeRows = nodeDO.getRows("Node", idCriteria);
			if(nodeRows.hasNext()) {
				Row nodeRow = nodeRows.next();
				return (Long) nodeRow.get("ENTITYID");
			}
		}
		return null;
	}
   
	/**
	 * Cache first. On a miss, getNodeDOFromDB loads the data and caches it.
	 */
	public static DataObject getNodeDO() throws Exception{
		DataObject nodeDO = (DataObject) CacheUtil.getFromCache("NODE_DO");
        if(nodeDO == null)
        {
            return getNodeDOFromDB();
        }
        return nodeDO;
	}
	
	/**
	 * Checks the cache again and, on a miss, loads Node joined to Lifecycle_Node_Map. The result
	 * is cached under NODE_DO, registered against both tables.
	 */
	protected static DataObject getNodeDOFromDB() throws Exception {
		DataObject nodeDO = (DataObject) CacheUtil.getFromCache("NODE_DO");
        if(nodeDO == null)
        {
	        ArrayList nodeTables = new ArrayList();
	        nodeTables.add("Node");
	        nodeTables.add("Lifecycle_Node_Map");
	        
	        SelectQuery nodeSQL = new SelectQueryImpl(Table.getTable("Node"));
        	Join lifeCycleJoin = new Join("Node", "Lifecycle_Node_Map",  new String[] { "NODEID"}, new String[] { "NODEID" }, 2);
	        nodeSQL.addJoin(lifeCycleJoin);
	        nodeSQL.addSelectColumn(Column.getColumn("Node", "*"));
	        nodeSQL.addSelectColumn(Column.getColumn("Lifecycle_Node_Map", "*"));
	        nodeDO = ResourcesUtil.getInstance().get(nodeSQL);
	        CacheUtil.addToCache("NODE_DO", nodeDO, nodeTables);
        }
        return nodeDO;
	}
	
	/**
	 * Nodes are handled before transitions. The node hook does nothing in this class, and
	 * subclasses may override it.
	 */
	public void modifyLifeCycleDraftJSON(LifeCycleBean lcBean) throws Exception {
		checkAndSetNodes(lcBean.getNodes());
		checkAndUpdateTransitionDetails(lcBean);
	}

	/**
	 * Left empty here. A subclass overrides it when its draft nodes need adjusting.
	 */
	protected void checkAndSetNodes(JSONArray nodes) throws Exception{
		
	}

	/**
	 * Updates notification actions in place. The template display name is refreshed when the
	 * template already has display_name. TO and CC users whose status is not ACTIVE are removed,
	 * and active ones get their first name. TO and CC org roles get display_name and lose name,
	 * unless the display name lookup returns only the id, in which case the role is removed. Other
	 * action types and null entries are skipped.
	 */
	protected void checkAndSetRuleActions(JSONArray actions) throws Exception {
		if (actions != null) {
			for (int actCount = 0; actCount < actions.length(); actCount++) {
				if (actions.getJSONObject(actCount) == null || JSONObject.NULL.equals(actions.getJSONObject(actCount))) {
					continue;
				}

				WFActionBean action = (WFActionBean) actions.getJSONObject(actCount);
				WorkFlowConfig.ActionType actType = WorkFlowConfig.ActionType.getValueForString(action.getActionType());

				if (action == null || !WorkFlowConfig.ActionType.NOTIFICATION.equals(actType)) {
					continue;
				}
				WFNotificationBean notification = action.getNotificationAction();

				if (notification.getNotificationTemplateID() != null) {
					DataObject tempDO = NotificationFactory.getInstance()
							.getNotificationDetails(notification.getNotificationTemplateID());
					if (tempDO != null && tempDO.containsTable("NotificationContent")) {
						Row tempRow = tempDO.getRow("NotificationContent");
						if (tempRow != null) {
							String templatename = (String) tempRow.get("DISPLAYNAME");
							// Only replaces an existing display_name key and never adds one.
							if (notification.getNotificationTemplate().has("display_name")) {
								notification.getNotificationTemplate().put("display_name", templatename);
							}
						}

					}
				}

				if (notification.getTOUsers() != null) {
					for (int cnt = 0; cnt < notification.getTOUsers().length(); cnt++) {
						JSONObject user = (JSONObject) notification.getTOUsers().getJSONObject(cnt);
						DataObject userDO = ServiceDeskUtil.getInstance()
								.getUserFromLRUCache(user.getLong("id"));
						// Users with no SDUser data are left exactly as given.
						if (userDO != null && userDO.containsTable("SDUser")) {
							String name = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
							String status = (String) userDO.getFirstValue("SDUser", "STATUS");
							if (!status.equalsIgnoreCase("ACTIVE")) {
								notification.getTOUsers().remove(cnt);
							} else {
								user.put("name", name);
							}
						}

					}
				}

				if (notification.getCCUsers() != null) {
					for (int cnt = 0; cnt < notification.getCCUsers().length(); cnt++) {
						JSONObject user = (JSONObject) notification.getCCUsers().getJSONObject(cnt);
						DataObject userDO = ServiceDeskUtil.getInstance()
								.getUserFromLRUCache(user.getLong("id"));
						if (userDO != null && userDO.containsTable("SDUser")) {
							String name = (String) userDO.getFirstValue("AaaUser", "FIRST_NAME");
							String status = (String) userDO.getFirstValue("SDUser", "STATUS");
							if (!status.equalsIgnoreCase("ACTIVE")) {
								notification.getCCUsers().remove(cnt);
							} else {
								user.put("name", name);
							}
						}

					}
				}

				if (notification.getTOOrgRoles() != null) {
					for (int cnt = 0; cnt < notification.getTOOrgRoles().length(); cnt++) {
						JSONObject role = (JSONObject) notification.getTOOrgRoles().getJSONObject(cnt);
						// Roles with ids 1 and 2 are kept as given, without a name lookup.
						if (role.getLong("id") == 1L || role.getLong("id") == 2L) {
							continue;
						}
						String name = RoleUtils.getInstance()
								.getRoleDisplayNameFromId(role.getLong("id"));
						// The lookup returning the id's own text is taken to mean no role with
						// that id was found, and the role is dropped.
						if (name.equals(role.getLong("id") + "")) {
							notification.getTOOrgRoles().remove(cnt);
						} else {
							role.put("display_name", name);
							if (role.has("name")) {
								role.remove("name");
							}

						}

					}
				}

				if (notification.getCCOrgRoles() != null) {
					for (int cnt = 0; cnt < notification.getCCOrgRoles().length(); cnt++) {
						JSONObject role = (JSONObject) notification.getCCOrgRoles().getJSONObject(cnt);
						if (role.getLong("id") == 1L || role.getLong("id") == 2L) {
							continue;
						}
						String name = RoleUtils.getInstance()
								.getRoleDisplayNameFromId(role.getLong("id"));
						if (name.equals(role.getLong("id") + "")) {
							notification.getCCOrgRoles().remove(cnt);
						} else {
							role.put("display_name", name);
							if (role.has("name")) {
								role.remove("name");
							}
						}

					}
				}
			
			}
		}
	}
	
	/**
	 * Only the start (entity_id 0) and end (entity_id -1) pseudo-nodes are filled in, with their
	 * name and entity. Any other node, or one without entity_id, is left unchanged.
	 */
	public void getEntityBasedNodeDetails(JSONObject node, Long userId) throws Exception {
		if(node == null || node.has("entity_id") == false) {
			return;
		}
		Long node_entity_id = node.getLong("entity_id");
		if(node_entity_id.equals(getStartNode().getLong("entity_id"))) {
			node.put("name", getStartNode().getString("name"));
			node.put("entity", getStartNode().getString("entity"));
		}
		else if(node_entity_id.equals(getEndNode().getLong("entity_id"))) {
			node.put("name", getEndNode().getString("name"));
			node.put("entity", getEndNode().getString("entity"));
		}
	}
	
	/**
	 * Sorts the draft nodes the way transitions are sorted. Nodes with an id are updated. Nodes
	 * with only a key are added, and their new id is recorded in nodeKeyIdMap for the transition
	 * step. Stored nodes missing from the draft are deleted. Example: stored {1,2} and a draft
	 * holding id 1 and key n1 update 1, add n1 and delete 2. Returns [{id}] for added then updated
	 * nodes, or null if none. The draft must have a nodes array.
	 */
	public JSONArray handleNodesInPublish(LifeCycleBean lcBean, HashMap<String, Long> nodeKeyIdMap, HashMap transientObject) throws Exception{
		ArrayList<Long> newNodesList = new ArrayList<Long>();
		HashMap<String, JSONObject> addMap = new HashMap<String, JSONObject>();
		HashMap<Long, JSONObject> editMap = new HashMap<Long, JSONObject>();
		JSONArray nodes = lcBean.getNodes();
    	DataObject nodeDO = getNodesDO(lcBean.getLifeCycleID());
    	HashMap<Long, Long>  existing_node_entity_map = new HashMap<Long, Long>();
    	
  	    // Maps stored node id to entity id. Only its keys matter, as the set still to delete.
  	    if (nodeDO != null && nodeDO.containsTable("Node")) {
  		    Iterator itr = nodeDO.getRows("Node");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                Long id = (Long)r.get("NODEID");
                Long entity_id = (Long)r.get("ENTITYID");
                existing_node_entity_map.put(id, entity_id);
            }
        }
  	    
    	for (int i=0; i<nodes.length(); i++){
    		JSONObject nodeDraftObj = nodes.getJSONObject(i);
			if(nodeDraftObj.has("id") && !JSONObject.NULL.equals(nodeDraftObj.get("id"))){
				Long nodeId = nodeDraftObj.getLong("id");
				editMap.put(nodeId, nodeDraftObj);
				// A node kept in the draft is taken out of the deletion set.
				existing_node_entity_map.remove(nodeId);	
			}
			else if(nodeDraftObj.has("key") && !JSONObject.NULL.equals(nodeDraftObj.get("key"))){
				String draft_key = nodeDraftObj.getString("key");
				addMap.put(draft_key, nodeDraftObj);
			}
    	}
    	
    	if(addMap.size() > 0) {      		
    		for(String key : addMap.keySet()) {
    			Long nodeId = addOrUpdateNode(EntityOperation.ADD, null, addMap.get(key), transientObject);
    			nodeKeyIdMap.put(key, nodeId);	
        		newNodesList.add(nodeId);	
    		}
    	}	
    	
    	if(editMap.size() > 0) {    		
    		for(Long id : editMap.keySet()) {
    			Long nodeId = addOrUpdateNode(EntityOperation.UPDATE, id ,editMap.get(id), transientObject);
    			newNodesList.add(nodeId);	
    		}
    	}
    	
    	if(existing_node_entity_map.size() > 0) {  
    		deleteNodes(existing_node_entity_map, false,  transientObject);
    	}
    	
    	if(newNodesList.size() > 0) {
			JSONArray newNodesArr = new JSONArray();
	        for(int i=0; i<newNodesList.size(); i++) {
	        	newNodesArr.put(new JSONObject().put("id", newNodesList.get(i)));
	        }
			return newNodesArr;
		}
		
    	return null;
	}
	
	/**
	 * Reads every Node column for the nodes mapped to this lifecycle, through the join to
	 * Lifecycle_Node_Map, directly from the database rather than the cache.
	 */
	public DataObject getNodesDO(Long lifecycleId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Node"));
        query.addSelectColumn(Column.getColumn("Node", "*"));
        
        Join lcNodeJoin = new Join("Node","Lifecycle_Node_Map",new String[]{"NODEID"},new String[]{"NODEID"},2);
        query.addJoin(lcNodeJoin);
        
        Criteria lcCrit = new Criteria(Column.getColumn("Lifecycle_Node_Map", "LIFECYCLEID"), lifecycleId, 0);
        query.setCriteria(lcCrit);
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
    
    	return dataObject;
	}
	
	/**
	 * Adds or updates one node through the node entity API and returns the stored id. On failure
	 * the response is stored on the transient object and an SDPAPIException carries the first
	 * message's error code.
	 */
	protected Long addOrUpdateNode(EntityOperation operation, Long nodeId, JSONObject inputData, HashMap transientObject) throws Exception {
		
		APIRequest nodeReq = SDPAPIUtil.invokeAPICall("node", nodeId, operation, inputData, null, null, null, true,
				false, false,APIContext.getLoggedInUserId(), false, transientObject, false);
		if (!SDPAPIUtil.isAPICallSuccessfull(nodeReq)) {
			LifeCycleTransientObject obj = (LifeCycleTransientObject) transientObject
					.get("LIFECYCLE_TRANSIENT_OBJECT");
			obj.setResponse(nodeReq.er);
			EntityMessages em = (EntityMessages) nodeReq.er.getMessages().get(0);
			throw new SDPAPIException("Node add/update failed",
					((Message) (em.getMessages().get(0))).getErrorCode(), nodeReq.er.getResultJSON(operation));
		}
		JSONObject nodeObj = (JSONObject) nodeReq.er.getData();
		return nodeObj.getLong("id");
	}
	
	/**
	 * Deletes the nodes given as map keys in one DELETE request on the node entity, copying every
	 * transient map entry onto it. Does nothing for a null or empty map. On failure it stores the
	 * response and throws, like the other delete helpers.
	 */
	protected void deleteNodes(HashMap<Long,Long> nodesToBeDeleted, boolean beginNewtransaction, HashMap transientObject) throws Exception {
		if(nodesToBeDeleted !=null && nodesToBeDeleted.size() >0){
			Entity ruleEntity = Entity.getByName("node");
			APIHandler handler = EntityLocator.getEntityHandler(ruleEntity);
			Long entityId = null;
			InputData ipdata = new InputData(null, ruleEntity, entityId, false);
			APIRequest apiReq = APIRequest.getInstance(ipdata, null, true, EntityOperation.DELETE);
			apiReq.requestPolicy.fromClient = true;
			apiReq.inputData.setEntityIDs(nodesToBeDeleted.keySet().toArray(new Long[1]));
			apiReq.beginNewTxn = beginNewtransaction;
			if (transientObject != null && !transientObject.isEmpty()) {
				Iterator it = transientObject.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry) it.next();
					apiReq.setTransientValue(pair.getKey().toString(), pair.getValue());
				}
			}

			handler.handleAPICall(apiReq);
			if (!SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
				LifeCycleTransientObject obj = (LifeCycleTransientObject) transientObject
						.get("LIFECYCLE_TRANSIENT_OBJECT");
				obj.setResponse(apiReq.er);
				EntityMessages em = (EntityMessages) apiReq.er.getMessages().get(0);
				throw new SDPAPIException("Deletion of nodes  " + nodesToBeDeleted + "failed",
						((Message) (em.getMessages().get(0))).getErrorCode(),
						apiReq.er.getResultJSON(EntityOperation.DELETE));
			}
		}
	}
	
	/**
	 * Returns an empty list here. Subclasses override it to report templates that a publish
	 * dissociates.
	 */
	public ArrayList<Long> getDissociatedTemplates(DataObject lifeCycleDO, LifeCycleTransientObject transObj, LifeCycleBean lifeCycleBean) throws Exception{
		return new ArrayList<>();
	}
	
	/**
	 * Returns and caches LifeCycleInstanceData for the passed lifeCycleID.
	 * If lifecycle does not exist or is not published or enabled, return null.
	 */
	public LifeCycleInstanceData getLifeCycleInstanceData(Long lifeCycleID) throws Exception {
		// The cache key is the lifecycle id as text. The entry is registered against the Lifecycle
		// table. A null id returns null without a lookup.
		if (lifeCycleID != null) {
			String cacheKey = lifeCycleID.toString();
			LifeCycleInstanceData lifeCycleInstanceData = (LifeCycleInstanceData) CacheUtil
					.getFromCache("LIFE_CYCLE_INSTANCE_DATA", cacheKey);
			if (lifeCycleInstanceData != null) {
				return lifeCycleInstanceData;
			}

			lifeCycleInstanceData = (LifeCycleInstanceData) CacheUtil.getFromCache("LIFE_CYCLE_INSTANCE_DATA",
					cacheKey);
			if (lifeCycleInstanceData != null) {
				return lifeCycleInstanceData;
			}

			// Read with skipAllowedValues set to true.
			LifeCycleBean lifeCycleBean = getLifeCycleBean(lifeCycleID, true);
			if (lifeCycleBean != null && lifeCycleBean.getIsPublished() && lifeCycleBean.getIsEnabled()) {
	
				lifeCycleInstanceData = new LifeCycleInstanceData(module);
				
				lifeCycleInstanceData.setLifeCycleBean(lifeCycleBean);

				JSONArray nodesArr = lifeCycleBean.getNodes();

				if (nodesArr != null) {
					// First maps each node id to its entity id, so transitions below can be
					// expressed as pairs of entity ids.
					for (int i = 0; i < nodesArr.length(); i++) {
						NodeBean nodeBean = (NodeBean) nodesArr.get(i);
						Long nodeEntityID = nodeBean.getEntityID();
						lifeCycleInstanceData.setNodesToEntityIDMap(nodeBean.getNodeID(), nodeEntityID);
					}
				}

				JSONArray transitionsArr = lifeCycleBean.getTransitions();

				if (transitionsArr != null) {
					for (int i = 0; i < transitionsArr.length(); i++) {
						TransitionBean transitionBean = (TransitionBean) transitionsArr.get(i);

						Long sourceEntityID = lifeCycleInstanceData
								.getNodeEntityID(transitionBean.getSourceNodeID());
						Long targetEntityID = lifeCycleInstanceData
								.getNodeEntityID(transitionBean.getTargetNodeID());

						// Source entity 0 is replaced by the start node's id, which is also 0, so
						// the source stays the same. Target entity 0 becomes the end node's -1.
						// Example: a transition to a node with entity id 0 is recorded as leading
						// to -1.
						sourceEntityID= sourceEntityID.equals(0L) ? getStartNode().getLong("entity_id")
										: sourceEntityID;
						targetEntityID = targetEntityID.equals(0L) ? getEndNode().getLong("entity_id")
								: targetEntityID;

						// Records the transition under its source and target entity ids and keeps
						// its bean by transition id, for getNextConnectedNodeEntityIds and the
						// executors.
						lifeCycleInstanceData.setNodesToTransitionMap(sourceEntityID, targetEntityID, transitionBean.getId()); 
						lifeCycleInstanceData.setTransitionBeanMap(transitionBean.getId(), transitionBean);
					}
				}

				java.util.List tableNames = new java.util.ArrayList();
				tableNames.add("Lifecycle");
				CacheUtil.addToCache("LIFE_CYCLE_INSTANCE_DATA", cacheKey, lifeCycleInstanceData, tableNames);

				return lifeCycleInstanceData;
			}
		}
		
		return null;
	}

	
	/**
	 * Finds the lifecycle of a module record through the abstract getLifeCycleID and returns every
	 * entity id reachable from nodeEntityID, without checking any conditions. Returns null on null
	 * input or when no enabled, published lifecycle applies.
	 */
	public ArrayList<Long> getNextPossibleNodes(Long moduleEntityID, Long nodeEntityID) throws Exception{

		if (moduleEntityID != null && nodeEntityID != null) {

			Long lifeCycleID = getLifeCycleID(moduleEntityID);

			LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);
			if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
				ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData.getNextConnectedNodeEntityIds(nodeEntityID);
				return nextPossibleNodeEntityIds;
			}
		}
		return null;
	}
	
	public ArrayList<Long> getNextValidNodes(Long templateID, Long nodeEntityID, EntityBeanObject personalityData) throws Exception{
		return getNextValidNodes(templateID, nodeEntityID, personalityData, false);
	}

	/**
	 * When the template is unchanged and the record has a lifecycle, returns the successors of
	 * nodeEntityID whose before conditions pass. When a template change moves the record to
	 * another lifecycle, or into one from none, returns that template's start nodes unchecked.
	 * Returns null when neither the template nor a lifecycle applies, when input is missing, or
	 * when the module has no lifecycle workflow configuration.
	 */
	public ArrayList<Long> getNextValidNodes(Long templateID, Long nodeEntityID, EntityBeanObject personalityData, Boolean includeCurrentValue) throws Exception{

		if (templateID != null && nodeEntityID != null && personalityData != null && WorkFlowConfig
				.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.LIFE_CYCLE).isPresent()) {
			Long existingTemplateID = getTemplateIDForEntity(personalityData); 
			Boolean isTemplateChanged = !existingTemplateID.equals(templateID);
			
			Long lifeCycleID = getLifeCycleID(personalityData);
			// Example: same template and no lifecycle means null is returned. A changed template
			// with no lifecycle so far means the new template's start nodes are returned.
			if(isTemplateChanged || lifeCycleID != null) {
				Boolean isLifeCycleChanged = false;
				if(isTemplateChanged) {
					if(lifeCycleID != null) {
						Long newTemplateLifeCycleID = getLifeCycleForTemplate(templateID);
						isLifeCycleChanged = !lifeCycleID.equals(newTemplateLifeCycleID);
					}
					else {
						isLifeCycleChanged = true;
					}

				}

				if (isLifeCycleChanged) {
					return getStartNodes(templateID);
				}
	
				LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);
				if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
					
					ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData.getNextConnectedNodeEntityIds(nodeEntityID);
					ArrayList<Long> retNextPossibleNodeEntityIds = new ArrayList<Long>();
					if(nextPossibleNodeEntityIds != null) {
						WorkFlowConfig lifeCycleConfig = (WorkFlowConfig) WorkFlowConfig
								.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.LIFE_CYCLE).get();

						// The configured holder and executor classes are created by reflection.
						// The record's data is passed as both JSON arguments of the holder.
						EntityDOHolder bindings = (EntityDOHolder) lifeCycleConfig.getEntityHolderClass()
								.getConstructor(Entity.class, JSONObject.class, JSONObject.class)
								.newInstance(Entity.getByName(module), personalityData, personalityData);

						WorkFlowExecutionIO wfExecutionIO = getWorkFlowExecutionIO(personalityData,
								WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION, bindings, lifeCycleConfig);

						LifeCycleExecutor rlcExecutor = (LifeCycleExecutor) lifeCycleConfig.getWorkFlowExecutorClass()
								.getConstructor(WorkFlowExecutionIO.class).newInstance(wfExecutionIO);

						for (int i = 0; i < nextPossibleNodeEntityIds.size(); i++) {
							Long nextNodeEntityID = nextPossibleNodeEntityIds.get(i);
							if (rlcExecutor != null) {
								// Each successor is kept only when the before conditions for
								// moving from nodeEntityID to it pass, under AUTHORIZATION
								// invocation.
								Boolean isBeforeConditionsStaisfied = rlcExecutor.testBeforeConditions(nodeEntityID,
										nextNodeEntityID);
								if (isBeforeConditionsStaisfied) {
									retNextPossibleNodeEntityIds.add(nextNodeEntityID);
								}
							}
						}
					}

					// The record's current node is appended after filtering, so it is listed even
					// though no transition leads to it.
					if(includeCurrentValue) {	
						Long currentValue = getCurrentNodeEntityValue(personalityData);
						if(currentValue != null) {
							retNextPossibleNodeEntityIds.add(currentValue);
						}
					}
					return retNextPossibleNodeEntityIds;
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks up the successors of the end pseudo-node's entity id (-1) in the template's lifecycle.
	 * Returns null when the template is null or has no enabled lifecycle.
	 */
	public ArrayList<Long> getNodesConnectedToEnd(Long templateID) throws Exception{
		if (templateID != null) {
			Long lifeCycleID = getLifeCycleForTemplate(templateID);

			LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);

			if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
				ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData.getNextConnectedNodeEntityIds(getEndNode().getLong("entity_id"));
				return nextPossibleNodeEntityIds;
			}
		}
		return null;
	}

	/**
	 * Successors of the start pseudo-node (entity id 0) in the template's lifecycle.
	 */
	public ArrayList<Long> getStartNodes(Long templateID) throws Exception {
		return getConnectedNodesFromSource(templateID, getStartNode().getLong("entity_id"));
	}

	/**
	 * Successors of the end pseudo-node (entity id -1), through the same lookup as
	 * getNodesConnectedToEnd.
	 */
	public ArrayList<Long> getReOpenNodesConnectedFromEnd(Long templateID) throws Exception{
		return getConnectedNodesFromSource(templateID, getEndNode().getLong("entity_id"));
	}

	/**
	 * Shared by the start, end and reopen lookups. Resolves the template's lifecycle and returns
	 * the unfiltered successors of the given entity id, or null.
	 */
	public ArrayList<Long> getConnectedNodesFromSource(Long templateID, Long sourceNodeEntityID) throws Exception{
		if (templateID != null) {
			Long lifeCycleID = getLifeCycleForTemplate(templateID);

			LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);

			if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
				ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData.getNextConnectedNodeEntityIds(sourceNodeEntityID);
				return nextPossibleNodeEntityIds;
			}
		}
		return null;
	}
	
	public ArrayList getAllNodeEntityIds(Long templateID) throws Exception{
		if (templateID != null) {
			Long lifeCycleID = getLifeCycleForTemplate(templateID);

			LifeCycleInstanceData lifecycleData = getLifeCycleInstanceData(lifeCycleID);

			if (lifecycleData != null && lifecycleData.getLifeCycleBean().getIsEnabled()) {
				ArrayList<Long> nextPossibleNodeEntityIds = lifecycleData.getAllNodeEntityIDs();
				//Remove the start & end node entity IDs...
				nextPossibleNodeEntityIds.remove(Long.valueOf(getStartNode().getLong("entity_id")));
				nextPossibleNodeEntityIds.remove(Long.valueOf(getEndNode().getLong("entity_id")));
				return nextPossibleNodeEntityIds;
			}
		}
		return null;
	}
	
	/**
	 * A null template leads to a null lifecycle id, for which getLifeCycleInstanceData returns
	 * null.
	 */
	public LifeCycleInstanceData getLifeCycleInstanceDataForTemplate(Long templateID) throws Exception{
		Long lifeCycleID = null;
		if (templateID != null) {
			lifeCycleID = getLifeCycleForTemplate(templateID);
		}
		return getLifeCycleInstanceData(lifeCycleID);
	}
	
	/**
	 * Lists the records of the node entity reachable from nodeEntityID. The node is first checked
	 * with a GET, skipped for the start id 0. Next, a search rule "identifier IS successors" is
	 * appended to the caller's search_criteria, and fields_required is added. A list call then
	 * supplies data and messages. Never throws: errors are put into the response as failures.
	 */
	public APIResult getConnectedNodes(Long lifeCycleID, Long nodeEntityID, JSONObject listInfo) {
		EntityMessages em = new EntityMessages();
		Entity nodeEntity = getNodeEntity();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(nodeEntity.getPluralName());
		try {
			// Validation for Node Entity ID key
			if(!nodeEntityID.equals(START_NODE.get("entity_id"))) {
				// 1. Verify the input node entity id exist and the user has the permission. - Through API Call
				APIRequest nodeEntityAPIRequest = SDPAPIUtil.invokeAPICall(nodeEntity.getName(), nodeEntityID,
						EntityOperation.GET, null, null, null, true, ServiceDeskUtil.getInstance().getUserId(), true, null);
				if(nodeEntityAPIRequest != null && nodeEntityAPIRequest.er.getMessages() != null){
					List<EntityMessages> msgs = nodeEntityAPIRequest.er.getMessages();
					for(EntityMessages msg : msgs) {
						// Any non-successful message from the GET, for example a missing record,
						// becomes failure 4001.
						if(MessageType.SUCCESS != msg.getFinalStatus()) {
							throw new SDPAPIException(4001);
						}
					}
				}
			}
			
			LifeCycleInstanceData rlcData = getLifeCycleInstanceData(lifeCycleID);
			if(rlcData != null) {
				JSONArray searchCritArr = new JSONArray();
				//validate list info
				if(listInfo == null) {
					listInfo = new JSONObject();
				}
				ArrayList<Long> nextStatuses = rlcData.getNextConnectedNodeEntityIds(nodeEntityID);
				JSONObject searchRule = new JSONObject();
				searchRule.put("field", nodeEntity.getIdentifierField().getName());
				searchRule.put("values", nextStatuses.toArray());
				searchRule.put("condition", Operation.Conditions.IS);
				searchRule.put("logical_operator", " AND ");
				
				if(listInfo.has("search_criteria")) {
					Object searchCritInListInfo = listInfo.opt("search_criteria");
					// A single search criteria object is wrapped in an array, while an array is
					// used as given and extended in place.
					if(searchCritInListInfo instanceof JSONObject) {
						searchCritArr.put(searchCritInListInfo);
					}
					else {						
						searchCritArr = (JSONArray)searchCritInListInfo;
					}
				}
				//Append has been done to maintain User's search_criteria as well.
				searchCritArr.put(searchRule);
				listInfo.put("search_criteria", searchCritArr);
			}
			JSONArray fieldsRequired = getFieldsRequriedForConnectedNodesAPI(lifeCycleID,nodeEntityID,listInfo);
			listInfo.put("fields_required",fieldsRequired);
			APIRequest nodeEntitiesAPIRequest = SDPAPIUtil.invokeListAPICall(nodeEntity.getName(), listInfo, null, null, true, true);
			if(nodeEntitiesAPIRequest != null) {
				response.setData((JSONObject[])nodeEntitiesAPIRequest.er.getData());

				//Add all the message information from the API response...
				if(nodeEntitiesAPIRequest.er.getMessages() != null){
					Boolean isAllMessagesSuccess = SDPAPIUtil.isAPICallSuccessfull(nodeEntitiesAPIRequest);
					// em is still empty at this point, so the list call's messages are always
					// copied into the response.
					if((isAllMessagesSuccess && em.getMessages().isEmpty()) || !isAllMessagesSuccess){
						response.addMessages(nodeEntitiesAPIRequest.er.getMessages());	
					}
				}
			}
		}
		catch (SDPAPIException sdpAPIEx) {
				em.addFailure(sdpAPIEx);
				response.addMessages(em);
		} catch (Exception ex) {
			// error response
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			response.addMessages(em);
		}
		return new APIResult(response);
	}
	
	
    /**
     * Runs the during conditions for moving from source to target with PRE_DB invocation and
     * skipDuringRulesValidation set to true. Returns the executor so the caller can read what the
     * test produced. Returns null when the module has no lifecycle workflow configuration.
     */
    public LifeCycleExecutor testLifeCycleDuringMandatoryConditions(EntityBeanObject bean, Long sourceNodeEntityID, Long targetNodeEntityID) throws Exception {
    	if(WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.LIFE_CYCLE).isPresent()){
			
    		LifeCycleConfig lifeCycleConfig=(LifeCycleConfig)WorkFlowConfig.getWorkflowConf(module,WorkFlowConfig.WorkFlowType.LIFE_CYCLE).get();

    		EntityDOHolder bindings = (EntityDOHolder)lifeCycleConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(Entity.getByName(module), bean, bean);

			WorkFlowExecutionIO wfExecutionIO = getWorkFlowExecutionIO(bean, WorkFlowConfig.WorkFlowInvocationType.PRE_DB, bindings, lifeCycleConfig);
			
			LifeCycleExecutor executor = (LifeCycleExecutor) lifeCycleConfig.getWorkFlowExecutorClass().getConstructor(WorkFlowExecutionIO.class).newInstance(wfExecutionIO);

			// Must be set before testDuringConditions, since the test runs on this executor.
			executor.skipDuringRulesValidation = true;

			executor.testDuringConditions(sourceNodeEntityID,targetNodeEntityID);

			return executor;
		}
		return null;
	}

	/**
	 * Runs the before conditions for source to target with AUTHORIZATION invocation. The boolean
	 * result is not returned; the executor is returned instead. Returns null when the module has
	 * no lifecycle configuration.
	 */
	public LifeCycleExecutor testLifeCycleBeforeConditions(EntityBeanObject bean, Long sourceNodeEntityID, Long targetNodeEntityID) throws Exception {
		if(WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.LIFE_CYCLE).isPresent()){
			
			LifeCycleConfig lifeCycleConfig=(LifeCycleConfig)WorkFlowConfig.getWorkflowConf(module,WorkFlowConfig.WorkFlowType.LIFE_CYCLE).get();
			
			EntityDOHolder bindings = (EntityDOHolder)lifeCycleConfig.getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(Entity.getByName(module), bean, bean);

			WorkFlowExecutionIO wfExecutionIO = getWorkFlowExecutionIO(bean, WorkFlowConfig.WorkFlowInvocationType.AUTHORIZATION,  bindings , lifeCycleConfig);
			
			LifeCycleExecutor executor = (LifeCycleExecutor) lifeCycleConfig.getWorkFlowExecutorClass().getConstructor(WorkFlowExecutionIO.class).newInstance(wfExecutionIO);

			executor.testBeforeConditions(sourceNodeEntityID, targetNodeEntityID);

			return executor;
		}
		return null;
	}

	/**
	 * Builds the execution input for this module. The entity operation is always UPDATE in this
	 * class, and subclasses may override that.
	 */
	protected WorkFlowExecutionIO getWorkFlowExecutionIO(EntityBeanObject bean, WorkFlowConfig.WorkFlowInvocationType workFlowInvocationType, EntityDOHolder bindings, WorkFlowConfig config) throws Exception
	{
		WorkFlowExecutionIO wfIO = new WorkFlowExecutionIO(module, workFlowInvocationType, bindings, config);
		wfIO.entityOperation = EntityOperation.UPDATE;
		
		return wfIO;
	}

	/**
	 * Rule saves, rule deletes and criteria transformation use this entity name through this
	 * overridable method.
	 */
	public Entity getLifeCycleRuleEntity(){
		return Entity.getByName("lifecycle_rule");
	}
	
	/**
	 * Creates a new validator on each call, with null as the second argument.
	 */
	public EntityRuleValidator getEntityRuleValidator(Entity entity) {
		return new EntityRuleValidator(entity, null);
	}
	
	/**
	 * Looks up the custom function of the action by its id and returns its ISACTIVE flag. Returns
	 * false when no row exists or on any exception, including a missing action.
	 */
	public static Boolean isActiveCustomFunction(WFActionBean wfActionBean) {
		try {
			EntityBeanObject delugeAction = (EntityBeanObject) wfActionBean.getCustomFunctionAction();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomFunctionDetails"));
			sql.addSelectColumn(Column.getColumn("CustomFunctionDetails", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"),
					delugeAction.getId(), 0));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable("CustomFunctionDetails")) {
				Row row = dataObject.getFirstRow("CustomFunctionDetails");
				return (Boolean) row.getBoolean("ISACTIVE");
			}
		}catch(Exception e) {
			return false;
		}
		return false;
	}
    
    /**
     * forType does not affect the result here. Subclasses may return a different transformer for
     * each rule type.
     */
    public WFRuleTransformer getRuleTransformer(String forType){
		return new WFRuleTransformer(Entity.getByName("lifecycle_rule"));
	}
	
	/**
	 * Builds a new action transformer for the lifecycle rule entity on each call.
	 */
	public RuleActionTransformer getRuleActionTransformer(){
		return new RuleActionTransformer(Entity.getByName("lifecycle_rule"));
	}
	
	/**
	 * Subclasses decide which node entity id a record resumes at, given the instance data and its
	 * current node.
	 */
	public abstract Long getNextResumeNodeEntityID(LifeCycleInstanceData lifeCycleInstanceData, Long nodeEntityID, Object personalityData) throws Exception;

	/**
	 * Used by getNextPossibleNodes to find the lifecycle that a module record follows.
	 */
	public abstract Long getLifeCycleID(Long moduleEntityID) throws Exception;

	/**
	 * Used by getNextValidNodes. Null means the record follows no lifecycle.
	 */
	public abstract Long getLifeCycleID(Object personalityData) throws Exception;

	/**
	 * Used by every template-based lookup. A null result makes those lookups return null.
	 */
	public abstract Long getLifeCycleForTemplate(Long templateID)  throws Exception;

	/**
	 * markLifeCycleActiveOrInactive uses this to list the templates of a lifecycle, reading each
	 * element's id.
	 */
	public abstract JSONArray getTemplatesForLifeCycle(LifeCycleBean lcBean, boolean b) throws Exception;

	/**
	 * getNextValidNodes compares this with the requested template to detect a template change. It
	 * must not return null there.
	 */
	protected abstract Long getTemplateIDForEntity(Object personalityData) throws Exception;
	
	/**
	 * Appended to the result of getNextValidNodes when includeCurrentValue is true. A null result
	 * appends nothing.
	 */
	protected abstract Long getCurrentNodeEntityValue(Object personalityData) throws Exception;

	/**
	 * getConnectedNodes uses this entity for the GET check, the identifier field of the search and
	 * the list call.
	 */
	public abstract Entity getNodeEntity();

	/**
	 * Gives the table and template id column for association rows. handleTemplateAssociationDraft
	 * treats null as no associations.
	 */
	public abstract Field getTemplateAssociationField();

	public abstract Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest) throws Exception;

	/**
	 * checkAndUpdateTransitionDetails reads during.mandatory_fields, during.optional_fields and
	 * during.rule_action.field_update from the returned object.
	 */
	public abstract JSONObject getMetaInfoObject(LifeCycleBean lcBean) throws Exception;

	/**
	 * markLifeCycleActiveOrInactive calls this with null ids when a published lifecycle is
	 * deactivated.
	 */
	public abstract void dissociateLifeCycleAndEntities(Long lifeCycleID,Long[] entityIds) throws Exception;

	public abstract void modifyDraftJSONForNewLifeCycle(LifeCycleBean lcBean)  throws Exception;

	public abstract Criteria getRuleAsCriteria(Rule rule) throws Exception;

	public abstract JSONObject getDefaultNodeEntityValueInTemplate(Long templateID) throws Exception;

	/**
	 * Supplies the source and target node names stored in the history details of each published
	 * transition.
	 */
	public abstract String getNodeName(Long nodeId) throws Exception;

    /**
     * The returned array becomes fields_required of the list call in getConnectedNodes.
     */
    protected abstract JSONArray getFieldsRequriedForConnectedNodesAPI(Long lifeCycleID, Long nodeEntityID, JSONObject listInfo);
}
