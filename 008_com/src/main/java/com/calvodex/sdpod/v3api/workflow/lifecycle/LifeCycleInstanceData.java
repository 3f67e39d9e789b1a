package com.calvodex.sdpod.v3api.workflow.lifecycle;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Instance of this class contains optimised data instances of Lifecycles that needs to be cached
 * -----------------------------------------
 * 1. Reuses data from instantiation of LifeCycleUtil
 * 2. Having the data cached in memory, will allow fast lookups and operations without going back to DB calls (and cache plugin)
 * 3. Avoid multiple heavy object creations every time for Criteria evaluations and RuleEvaluations etc.
 * </p>
 */
public class LifeCycleInstanceData {
	private LifeCycleBean lifeCycleBean;
	private ConcurrentHashMap<Long, TransitionBean> transitionBeanMap;   // TransitionId, TransitionBean map
	/**
	 * This map is keyed by node entity IDs, but TransitionBean holds node IDs. nodesToEntityIDMap
	 * translates between the two, so it must be filled before the transition lookups below are
	 * used.
	 */
	private ConcurrentHashMap<Pair<Long, Long>, Long> nodeEntityToTransitionMap; // Node entity Pair (sourceNodeEntityId, targetnodeEntityId), Transition Id map
	private ConcurrentHashMap<Long, Long> nodesToEntityIDMap; // Node ID, Node entity ID map
	private ConcurrentHashMap<String , Criteria> mickeyCriteriaMap;   //Caches all the already converted Criteria objects by rule ID
	private ConcurrentHashMap<String , Rule> ruleMap;  //Caches all the already converted Rule objects by rule ID
	/**
	 * Both adjacency caches are filled lazily and never cleared in this class. Transitions or node
	 * mappings added after a node's first lookup do not show up in its cached list.
	 */
	private ConcurrentHashMap<Long , ArrayList<TransitionBean>> outgoingTransitionsMap;   // Node Entity ID (source node), outgoing transitions map
	private ConcurrentHashMap<Long , ArrayList<TransitionBean>> incomingTransitionsMap;   // Node Entity ID (target node), incoming transitions map
	Entity entity = null;
	
	public LifeCycleInstanceData(String entityName) {
		this.transitionBeanMap = new ConcurrentHashMap<>();
		this.nodeEntityToTransitionMap = new ConcurrentHashMap<>();
		this.nodesToEntityIDMap = new ConcurrentHashMap<>();
		this.mickeyCriteriaMap = new ConcurrentHashMap<>();
		this.ruleMap = new ConcurrentHashMap<>();
		this.outgoingTransitionsMap = new ConcurrentHashMap<>();
		this.incomingTransitionsMap = new ConcurrentHashMap<>();
		// Later lookups call entity.getName(), so an entity name that resolves to null makes them
		// throw NullPointerException.
		entity = Entity.getByName(entityName);
	}
	
	public LifeCycleBean getLifeCycleBean() {
		return lifeCycleBean;
	}

	public void setLifeCycleBean(LifeCycleBean lifeCycleBean) {
		this.lifeCycleBean = lifeCycleBean;
	}

	public TransitionBean getTransitionBeanFromMap(Long transitionID) throws Exception {
		return this.transitionBeanMap.get(transitionID);
	}
	
	public void setTransitionBeanMap(Long transitionID, TransitionBean transitionBean) {
		this.transitionBeanMap.put(transitionID, transitionBean);
	}
	
	public Long getTransitionIDForNodePair(Long sourceNodeEntityID, Long targetNodeEntityID) {
		// Pair has value-based equals and hashCode, so a fresh Pair finds the stored entry. Order
		// matters: (a, b) and (b, a) are different keys. Null means the two nodes have no direct
		// transition.
		return this.nodeEntityToTransitionMap.get(Pair.of(sourceNodeEntityID, targetNodeEntityID));  //To Find if two nodes are connected or not by a transition
	}

	public void setNodesToTransitionMap(Long sourceNodeEntityID, Long targetNodeEntityID, Long transitionID) {
		this.nodeEntityToTransitionMap.put(Pair.of(sourceNodeEntityID, targetNodeEntityID), transitionID);
	}
	
	public Long getNodeEntityID(Long nodeID ) {
		return this.nodesToEntityIDMap.get(nodeID);
	}
	
	public void setNodesToEntityIDMap(Long nodeID, Long nodeEntityID) {
		this.nodesToEntityIDMap.put(nodeID, nodeEntityID);
	}
		
	public ArrayList<Long> getAllNodeEntityIDs() {
	    if(nodesToEntityIDMap != null) {
            // This is a new copy, so callers may modify it. Several node IDs can map to one entity
            // ID, so the list may contain duplicates.
            ArrayList<Long> nodeEntityIdsList = new ArrayList<>(nodesToEntityIDMap.values());
            return nodeEntityIdsList;
        }
		return null;
	}

	/** Get the Mickey Criteria associated with the WFRule passed if available, otherwise creating it
	 */
	public Criteria getMickeyCriteriaFromWFRule(WFRuleBean wfRule) throws Exception {
		// The Criteria and Rule caches share the same key, the rule ID as a string. A rule with
		// null criteria that is not already cached returns null and nothing is cached.
		Criteria mickeyCrit = this.mickeyCriteriaMap.get(wfRule.getId().toString());
		if (mickeyCrit == null && wfRule.getCriteria() != null) {
			mickeyCrit = convertAndGetCriteriaForJSON(wfRule.getId().toString(), wfRule.getCriteria());
		}
		return mickeyCrit;
	}

	/** Get the Mickey Criteria cached for the key if available, otherwise creating it from the JSON criteria
	 */
	protected Criteria convertAndGetCriteriaForJSON(String key, Object jsonCriteria) throws Exception {
		Criteria mickeyCriteria=null;
		if(!this.mickeyCriteriaMap.containsKey(key) && jsonCriteria != null) {
			Rule rule = this.ruleMap.get(key);
			if(rule == null) {
				// Reuses the cached Rule for this key, so the criteria and the in-memory rule come
				// from a single parse.
				rule = convertAndGetRuleForJSON(key,jsonCriteria);
			}
			// Parse JSONArray criteria into mickey criteria which will be used for selecting event details
			mickeyCriteria = LifeCycleUtil.getInstance(entity.getName()).getRuleAsCriteria(rule);
			// A conversion that gives null is not cached, so it is attempted again on every call.
			if(mickeyCriteria != null)
				this.mickeyCriteriaMap.put(key , mickeyCriteria);
		}
		// Reads back from the map instead of returning the local value, so an entry that is
		// already cached is returned even when jsonCriteria is null.
		return this.mickeyCriteriaMap.get(key);
	}

	/** Get the Rule associated with the WFRule passed if available, otherwise creating it
	 */
	public Rule getRuleFromWFRule(WFRuleBean wfRule) throws Exception {
		Rule rule = this.ruleMap.get(wfRule.getId().toString());
		// Unlike getMickeyCriteriaFromWFRule, an empty criteria (length 0) is also skipped here
		// and gives null.
		if(rule == null && wfRule.getCriteria()!=null && wfRule.getCriteria().length()!= 0){
			WFRuleBean wfClone = (WFRuleBean) wfRule.clone();
			Object jsonCriteria = wfClone.getCriteria();
			rule = convertAndGetRuleForJSON(wfRule.getId().toString(), jsonCriteria);
		}
		return rule;
	}

	/** Get the Rule cached for the key if available, otherwise creating it from the JSON criteria
	 */
	protected Rule convertAndGetRuleForJSON(String key, Object jsonCriteria) throws Exception {
		if(!this.ruleMap.containsKey(key)) {
			Rule rule = null;
			EntityRuleValidator validator = LifeCycleUtil.getInstance(entity.getName()).getEntityRuleValidator(entity);
			// Only JSONObject and JSONArray criteria are parsed. Any other type leaves rule null,
			// which is not cached, so the method returns null.
			if(jsonCriteria instanceof JSONObject){
				rule = RuleParser.getRule((JSONObject)jsonCriteria,validator);
			}else if(jsonCriteria instanceof JSONArray){
				rule = RuleParser.getRule((JSONArray)jsonCriteria,validator);
			}
			if(rule != null) {    // Parse JSONArray criteria into Rule object for evaluating criteria in memory (no DB calls)
				this.ruleMap.put(key , rule);
			}
		}
		return this.ruleMap.get(key);
	}
	/** Returns a list of Node Entity IDs which can possibly come next given a source node entity ID, using its outgoing transitions
	 */
	public ArrayList<Long> getNextConnectedNodeEntityIds(Long sourceNodeEntityID) {
		ArrayList<Long> nextPossibleNodes = new ArrayList<>();
		// A node with no outgoing transitions gives an empty list, because findOutgoingTransitions
		// caches an empty list rather than null.
		ArrayList<TransitionBean> transitionArr = getOutgoingTransitions(sourceNodeEntityID);
		if(transitionArr != null) {
			ListIterator<TransitionBean> transitionIter = transitionArr.listIterator();
			while(transitionIter.hasNext()) {
				TransitionBean transBean = transitionIter.next();
				Long nodeID = transBean.getTargetNodeID();
				// A target node ID with no entity mapping adds a null entry to the result.
				nextPossibleNodes.add(getNodeEntityID(nodeID));
			}
		}
		return nextPossibleNodes;
	}

	/** Get all the outgoing transitions of a node using the NodeEntityID, sourceNodeID
	 */
	public ArrayList<TransitionBean> getOutgoingTransitions(Long sourceNodeEntityID) {
		// Returns the cached list itself, so a caller that modifies it changes what every later
		// lookup sees.
		ArrayList<TransitionBean> nextPossibleTransitions = this.outgoingTransitionsMap.get(sourceNodeEntityID);
		if(nextPossibleTransitions == null) {
			nextPossibleTransitions  = findOutgoingTransitions(sourceNodeEntityID);
		}
		return nextPossibleTransitions;
	}

	/** Finds all the outgoing transitions of a given source node ID
	 */
	protected ArrayList<TransitionBean> findOutgoingTransitions(Long sourceNodeEntityID) {
		// The first lookup for a node scans every transition, so the cost is linear in the number
		// of transitions. Later lookups come from the cache.
		if(!this.outgoingTransitionsMap.containsKey(sourceNodeEntityID)) {      // Find and set all the outgoing transitions for the given node
			ArrayList<TransitionBean> outgoingTransitions = new ArrayList<>();
			Set allTransitionIds = transitionBeanMap.keySet();
			Iterator<Long> idIter = allTransitionIds.iterator();
			while(idIter.hasNext()) {
				Long transitionId = idIter.next();
				TransitionBean transBean = transitionBeanMap.get(transitionId);
				// Transitions with a source node that has no entity mapping are skipped.
				Long nodeEntityID = nodesToEntityIDMap.get(transBean.getSourceNodeID());
				if(nodeEntityID != null && nodeEntityID.equals(sourceNodeEntityID)) {
					outgoingTransitions.add(transBean);
				}
			}
			this.outgoingTransitionsMap.put(sourceNodeEntityID, outgoingTransitions);
		}
		return this.outgoingTransitionsMap.get(sourceNodeEntityID);
	}

	/** Get the Nodes, which are connected to "end" node of the lifecycle. (ie) Nodes, (which led to end of life cycle)
	 *
	 */
	public ArrayList<Long> getNodeEntityIdsConnectedToEnd() {
		return getPreviousConnectedNodeEntityIds(LifeCycleUtil.getEndNode().getLong(LifeCycleConstants.ENTITY_ID));
	}

	/** Returns a list of Node Entity IDs which can possibly come before a given target node entity ID, using its incoming transitions
	 */
	public ArrayList<Long> getPreviousConnectedNodeEntityIds(Long targetNodeEntityID) {
		// Mirrors getNextConnectedNodeEntityIds but walks incoming transitions and collects their
		// source nodes. An unmapped source node ID adds a null entry.
		ArrayList<Long> nextPossibleNodes = new ArrayList<>();
		ArrayList<TransitionBean> transitionArr = getIncomingTransitions(targetNodeEntityID);
		if(transitionArr != null) {
			ListIterator<TransitionBean> transitionIter = transitionArr.listIterator();
			while(transitionIter.hasNext()) {
				TransitionBean transBean = transitionIter.next();
				Long nodeID = transBean.getSourceNodeID();
				nextPossibleNodes.add(getNodeEntityID(nodeID));
			}
		}
		return nextPossibleNodes;
	}

	/** Get all the incoming transitions for a node using the NodeEntityID, targetNodeID (ie) all the transitions that have this node as the target node
	 */
	public ArrayList<TransitionBean> getIncomingTransitions(Long targetNodeEntityID) {
		ArrayList<TransitionBean> incomingTransitions = this.incomingTransitionsMap.get(targetNodeEntityID);
		if(incomingTransitions == null) {
			incomingTransitions  = findIncomingTransitions(targetNodeEntityID);
		}
		return incomingTransitions;
	}

	/** Finds all the incoming transitions of a given target node ID
	 */
	protected ArrayList<TransitionBean> findIncomingTransitions(Long targetNodeEntityID) {
		if(!this.incomingTransitionsMap.containsKey(targetNodeEntityID)) {      // Find and set all the incoming transitions for the given node
			ArrayList<TransitionBean> incomingTransitions = new ArrayList<>();
			Set allTransitionIds = transitionBeanMap.keySet();
			Iterator<Long> idIter = allTransitionIds.iterator();
			while(idIter.hasNext()) {
				Long transitionId = idIter.next();
				TransitionBean transBean = transitionBeanMap.get(transitionId);
				Long nodeEntityID = nodesToEntityIDMap.get(transBean.getTargetNodeID());
				if(nodeEntityID != null && nodeEntityID.equals(targetNodeEntityID)) {       //Using Nodes toEntityIDMap for  obtaining source and target node entity Ids from Node Ids
					incomingTransitions.add(transBean);
				}
			}
			this.incomingTransitionsMap.put(targetNodeEntityID, incomingTransitions);
		}
		return this.incomingTransitionsMap.get(targetNodeEntityID);
	}
	/** Fetch node display name from node entity id
	 */
    public String getNodeDisplayName(Long nodeEntityID) {
    	
    	 if(nodeEntityID != null) {
    		 try {
    			// Any failure in the lookup is printed and swallowed, so a null result means
    			// either a null ID or a failed lookup.
    			// getNodeName takes a node's id: the node of this entity id in the life cycle
    			for (java.util.Map.Entry<Long, Long> node : nodesToEntityIDMap.entrySet()) {
    				if (nodeEntityID.equals(node.getValue())) {
    					return LifeCycleUtil.getInstance(entity.getName()).getNodeName(node.getKey());
    				}
    			}
    		 } catch (Exception e) {
    			 e.printStackTrace();
    		 }
    	 }
    	 
    	return null;
    }
}
