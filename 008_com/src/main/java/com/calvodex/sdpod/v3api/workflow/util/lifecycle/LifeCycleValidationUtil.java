/*
 * Checks a lifecycle definition sent through the v3 API and returns every problem found as
 * EntityMessages. validateLifeCycleGraph first builds a LifeCycleGraph, which indexes the nodes
 * and turns the transitions into outgoing and incoming adjacency lists. It then checks template
 * associations, nodes, each transition with its before, during and after settings, and finally
 * reachability from Start to End. Structural input errors are thrown as SDPAPIException and
 * recorded as one failure, while most other problems are appended and checking goes on. The
 * per-request LifeCycleTransientObject carries the module meta info from validateAllTransitions to
 * the rule checks, and module subclasses registered by name supply the node-status lookups.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.NodeBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.WFActionValidator;
import com.calvodex.sdpod.v3api.entity.validator.WorkFlowCriteriaValidator;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleConstants;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared base for module-specific validators; a subclass implements the two abstract lookups and
 * is reached through getInstance, so one instance per registered module is shared by every caller.
 */
public abstract class LifeCycleValidationUtil implements LifeCycleConstants{
    
    /**
     * Used only to log a warning when a script action names an executor file that fails
     * CommonUtil's check.
     */
    private static Logger logger = Logger.getLogger(LifeCycleValidationUtil.class.getName());

	/**
	 * Registry from module name, the value passed to getInstance, to that module's shared
	 * validator; it is filled once in the static block and only read afterwards.
	 */
	private static final HashMap<String, LifeCycleValidationUtil> INSTANCE_MAP = new HashMap<String, LifeCycleValidationUtil>();

	/**
	 * Module name written by getInstance on every lookup and read by getCriteriaValidatorInstance
	 * to choose the Entity for criteria checks; because the instance is shared, it holds whatever
	 * name the latest lookup wrote.
	 */
	protected String module = "";

	//Adding new Modules should add the Module Name to instance map like this
	static {
		try {
		    // The subclass is loaded by name and its static getInstance is invoked reflectively
		    // with a null target, so this base class needs no compile-time reference to it; each
		    // further module needs one more put here under its own name.
		    INSTANCE_MAP.put("request", ((LifeCycleValidationUtil) Class.forName("com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleValidationUtil").getMethod("getInstance").invoke(null)));
		} catch (Exception e) {
			// Any failure is printed and swallowed, so class initialisation still completes, but
			// the "request" key is then absent from the registry.
			e.printStackTrace();
		}
	}

	/**
	 * Method to get the LifeCycleValidationUtil instance for Respective Module
	 *
	 * @param entityName
	 * @return LifeCycleValidationUtil for particular module. ${@link} null
	 *         otherwise
	 * @throws Exception
	 */
	public static LifeCycleValidationUtil getInstance(String entityName) throws Exception{
		// A null name returns null; otherwise the shared instance is fetched, stamped with the
		// name in module, and returned from a second lookup of the same key.
		if (entityName != null) {
			LifeCycleValidationUtil util = INSTANCE_MAP.get(entityName);
			util.module = entityName;
			return INSTANCE_MAP.get(entityName);
		}
		return null;
	}

    /**
     * Protected so that only module subclasses, created through their own getInstance, can make
     * instances.
     */
    protected LifeCycleValidationUtil(){
    }
    
	/**
     * Method to validate lifecycle graph 
     *
     * @param lcBean
     * @return
     * @throws Exception
     */
	public EntityMessages validateLifeCycleGraph(LifeCycleBean lcBean) throws Exception {
        // Starts the chain of checks with one collector for every failure; it is returned even
        // when a step throws, so callers always get a single result object.
        EntityMessages em = new EntityMessages();
        try {
        	// Building the graph throws on missing or malformed nodes and transitions, in which
        	// case none of the later checks run.
        	LifeCycleGraph lifeCycleGraph = new LifeCycleGraph(lcBean);

        	// The order matters: transitions are checked after constructGraph has written resolved
        	// entity ids into their node beans, validateAllTransitions stores the meta info its
        	// rule checks read back, and validateGraph comes last because it removes and adds
        	// entries in the outgoing lists that validateAllNodes and validateStartNodes still
        	// read.
        	validateTemplateAssociations(lifeCycleGraph, lcBean, em);
        	validateAllNodes(lifeCycleGraph, lcBean, em);
        	validateAllTransitions(lifeCycleGraph, lcBean, em);
			String convenienceOperationName = APIContext.getAPIRequest().convenienceOperationName;

        	validateGraph(lifeCycleGraph, lcBean, em);
        } catch (SDPAPIException sdpAPIEx) {
			em.addFailure(sdpAPIEx);
		}
        return em;
    }

	/**
	 * Index of the submitted nodes and transitions; the constructor builds everything at once and
	 * throws if the input cannot form a graph, so a live instance always holds at least one valid
	 * node and one resolved transition.
	 */
	protected class LifeCycleGraph {
		/**
		 * The bean being indexed; constructGraph also writes resolved entity ids back into its
		 * transitions' node beans.
		 */
		LifeCycleBean lifeCycleBean;
		/**
		 * Distinct node entity ids, filled from the keys of nodeBeansEntityIdMap, so their order
		 * follows HashMap iteration rather than input order.
		 */
		ArrayList<Long> nodeEntityIDs;
		/**
		 * Client-side key to entity id, filled only for nodes that carry a key but no id.
		 */
		HashMap<String, Long> nodeBeansKeyMap;
		/**
		 * Node id to entity id, filled for every node that carries an id.
		 */
		HashMap<Long, Long> nodeBeansIdMap;
		/**
		 * Entity id to the submitted node bean, used to echo offending nodes back in error values.
		 */
		HashMap<Long, NodeBean> nodeBeansEntityIdMap;
		/**
		 * Incoming edges: target entity id to the list of source entity ids, one entry per
		 * transition.
		 */
		HashMap<Long, LinkedList<Long>> sourceNodeEntityMap;
		/**
		 * Outgoing edges: source entity id to the list of target entity ids; validateGraph
		 * consumes and extends these lists, so they describe the submitted transitions only until
		 * it runs.
		 */
		HashMap<Long, LinkedList<Long>> targetNodeEntityMap;

		public LifeCycleGraph(LifeCycleBean lifeCycleBean) throws Exception {
			this.lifeCycleBean = lifeCycleBean;
			nodeEntityIDs = new ArrayList<Long>();
			nodeBeansKeyMap = new HashMap<String, Long>();
			nodeBeansIdMap = new HashMap<Long, Long>();
			nodeBeansEntityIdMap = new HashMap<Long, NodeBean>();
			sourceNodeEntityMap = new HashMap<Long, LinkedList<Long>>();
			targetNodeEntityMap = new HashMap<Long, LinkedList<Long>>();

			// Eager build; callers rely on every map being complete as soon as the constructor
			// returns.
			constructGraph();
		}

		/**
		 * Runs two passes: nodes are validated and indexed first so that transitions can then
		 * refer to them by entity id, id or key.
		 */
		private void constructGraph() throws Exception {
			JSONArray nodes = lifeCycleBean.getNodes();
			// No nodes at all is reported with the missing-value code 4012 rather than the
			// invalid-value code 4001.
			if (nodes == null || nodes.length() == 0) {
				JSONObject msgObj = new JSONObject();
				msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
				throw new SDPAPIException(4012, "nodes", msgObj);
			} else {
				ArrayList<JSONObject> invalidNodes = new ArrayList<JSONObject>();
				for (int i = 0; i < nodes.length(); i++) {
					// Elements are cast to NodeBean, so the array must already hold typed beans; a
					// plain JSONObject here would raise ClassCastException.
					NodeBean nodeJSON = (NodeBean) nodes.opt(i);
					// A node needs a non-null entity_id that no earlier node used; for two nodes
					// with entity_id 7, the second is rejected.
					if (nodeJSON == null || !(nodeJSON.has("entity_id")) || nodeJSON.isNull("entity_id") || nodeBeansEntityIdMap.containsKey(nodeJSON.getEntityID())) {
						invalidNodes.add(nodeJSON);
					} else {
						nodeBeansEntityIdMap.put(nodeJSON.getEntityID(), nodeJSON);
						// An id takes precedence over a key: a node with an id is indexed only by
						// id, and a node with neither cannot be referenced by a transition, so it
						// is invalid.
						if (nodeJSON.has("id") && !nodeJSON.isNull("id")) {
							if (!nodeBeansIdMap.containsKey(nodeJSON.getId())) {
								nodeBeansIdMap.put(nodeJSON.getId(), nodeJSON.getEntityID());
							} else {
								invalidNodes.add(nodeJSON);
							}
						} else if (nodeJSON.has("key") && !nodeJSON.isNull("key")) {
							if (!nodeBeansKeyMap.containsKey(nodeJSON.getKey())) {
								nodeBeansKeyMap.put(nodeJSON.getKey(), nodeJSON.getEntityID());
							} else {
								invalidNodes.add(nodeJSON);
							}
						} else {
							invalidNodes.add(nodeJSON);
						}
					}
				}

				// Bad nodes are gathered first and thrown together, so the client sees every
				// offending node in a single error.
				if (invalidNodes.size() > 0) {
					JSONObject msgObj = new JSONObject();
					JSONObject valObj = new JSONObject();
					valObj.put("nodes", new JSONArray(invalidNodes));
					msgObj.put("values", new JSONArray().put(valObj));
					msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
					throw new SDPAPIException(4001, "nodes", msgObj);
				}

				nodeEntityIDs = new ArrayList<Long>(nodeBeansEntityIdMap.keySet());

				JSONArray transitionsArr = lifeCycleBean.getTransitions();
				// Transitions are required just like nodes; an empty array throws before any edge
				// is built.
				if (transitionsArr == null || transitionsArr.length() == 0) {
					JSONObject msgObj = new JSONObject();
					msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
					throw new SDPAPIException(4012, "transitions", msgObj);
				}

				for (int i = 0; i < transitionsArr.length(); i++) {
					TransitionBean transitionBean = (TransitionBean) transitionsArr.get(i);

					// Each transition needs its own id or key so that later error messages can
					// name it.
					if ((!transitionBean.has("id") || transitionBean.isNull("id")) && (!transitionBean.has("key") || transitionBean.isNull("key"))) {
						JSONObject msgObj = new JSONObject();
						msgObj.put("display_message", "Transition does not have identifier");
						throw new SDPAPIException(4001, "transitions", msgObj);
					}
					// Each end is resolved in this order: an explicit entity_id, then the node id
					// through nodeBeansIdMap, then the key through nodeBeansKeyMap; a source
					// {"key":"n1"} with a node {"key":"n1","entity_id":5} resolves to 5. An
					// unknown id or key leaves the value null.
					NodeBean sourceNodeInTransBean = transitionBean.getSourceNode();
					NodeBean targetNodeInTransBean = transitionBean.getTargetNode();
					Long sourceNodeEntityID = null;
					if (sourceNodeInTransBean.has("entity_id") && !sourceNodeInTransBean.isNull("entity_id")) {
						sourceNodeEntityID = sourceNodeInTransBean.getEntityID();
					} else if (sourceNodeInTransBean.has("id") && !sourceNodeInTransBean.isNull("id")) {
						sourceNodeEntityID = nodeBeansIdMap.get(sourceNodeInTransBean.getId());
					} else if (sourceNodeInTransBean.has("key") && !sourceNodeInTransBean.isNull("key")) {
						sourceNodeEntityID = nodeBeansKeyMap.get(sourceNodeInTransBean.getKey());
					}

					Long targetNodeEntityID = null;
					if (targetNodeInTransBean.has("entity_id")) {
						targetNodeEntityID = targetNodeInTransBean.getEntityID();
					} else if (targetNodeInTransBean.has("id") && !(targetNodeInTransBean.isNull("id"))) {
						targetNodeEntityID = nodeBeansIdMap.get(targetNodeInTransBean.getId());
					} else if (targetNodeInTransBean.has("key") && !(targetNodeInTransBean.isNull("key"))) {
						targetNodeEntityID = nodeBeansKeyMap.get(targetNodeInTransBean.getKey());
					}

					// An unresolved end throws at once, naming the source path when the source is
					// unresolved, even if the target is unresolved too.
					if (sourceNodeEntityID == null || targetNodeEntityID == null) {
						JSONObject msgObj = getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
						msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
						if (sourceNodeEntityID == null) {
							throw new SDPAPIException(4001,
									"transitions.source_node", msgObj);
						} else if (targetNodeEntityID == null) {
							throw new SDPAPIException(4001,
									"transitions.target_node", msgObj);
						}
					} else if (sourceNodeEntityID.equals(targetNodeEntityID)) {
						JSONObject messageObj = getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
						messageObj.put("display_message", "Source and Target nodes should be different for transition");
						throw new SDPAPIException(4001,
								"transitions.target_node", messageObj);
					} else {
						// Writing the resolved ids back lets later checks call
						// getSourceNodeEntityID and getTargetNodeEntityID even when the client
						// referred to nodes by id or key; this changes the submitted bean.
						sourceNodeInTransBean.setEntityID(sourceNodeEntityID);
						targetNodeInTransBean.setEntityID(targetNodeEntityID);
					}

					// Adds the edge to both maps: for A→B and A→C the outgoing map becomes
					// {A:[B,C]} and the incoming map {B:[A], C:[A]}. Two transitions with the same
					// ends add the target twice.
					LinkedList<Long> targetNodeEntityIDs = null;
					if (targetNodeEntityMap.containsKey(sourceNodeEntityID)) {
						targetNodeEntityIDs = targetNodeEntityMap.get(sourceNodeEntityID);
					} else {
						targetNodeEntityIDs = new LinkedList<>();
					}
					targetNodeEntityIDs.add(targetNodeEntityID);
					// Storing the list back is what registers a newly created list; for an
					// existing one it is the same object.
					targetNodeEntityMap.put(sourceNodeEntityID, targetNodeEntityIDs);

					LinkedList<Long> sourceNodeEntityIDs = null;
					if (sourceNodeEntityMap.containsKey(targetNodeEntityID)) {
						sourceNodeEntityIDs = sourceNodeEntityMap.get(targetNodeEntityID);
					} else {
						sourceNodeEntityIDs = new LinkedList<>();
					}
					sourceNodeEntityIDs.add(sourceNodeEntityID);
					sourceNodeEntityMap.put(targetNodeEntityID, sourceNodeEntityIDs);

				}
			}
		}
	}

    /**
     * Checks node membership and the Start and End connection rules; inactive or missing nodes and
     * an unconnected Start or End throw, while the remaining rules only add messages.
     */
    protected void validateAllNodes(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception {
        // Supplied by the module subclass; entity ids are matched against it with contains, so its
        // elements must be Long values equal to the node entity ids.
        Collection activeNodeEntities = getAllActiveNodeEntities();
		ArrayList<JSONObject> invalidNodes = new ArrayList<JSONObject>();
		// Start and End come from LifeCycleUtil and are exempt from the active check; every other
		// node must be in the active set.
		for (Long nodeEntityID : lifeCycleGraph.nodeEntityIDs) {
			if (nodeEntityID != null && !nodeEntityID.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))
					&& !nodeEntityID.equals(LifeCycleUtil.getEndNode().getLong("entity_id")) && !activeNodeEntities.contains(nodeEntityID)) {
				invalidNodes.add(lifeCycleGraph.nodeBeansEntityIdMap.get(nodeEntityID));
			}
		}
		// Inactive nodes abort validation with one error listing all of them.
		if (invalidNodes.size() > 0) {
			JSONObject messageObj = new JSONObject();
			JSONObject valObj = new JSONObject();
			valObj.put("nodes", new JSONArray(invalidNodes));
			messageObj.put("values", new JSONArray().put(valObj));
			messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.rlc.inactive.status.used"));
			throw new SDPAPIException(4001, "nodes", messageObj);
		}
		// Start and End must both be among the submitted nodes; a missing one is a missing-value
		// error.
		if (!lifeCycleGraph.nodeEntityIDs.contains(LifeCycleUtil.getStartNode().getLong("entity_id"))) {
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "start node not provided");
			throw new SDPAPIException(4012, "nodes", messageObj);
		}
		if (!lifeCycleGraph.nodeEntityIDs.contains(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "end node not provided");
			throw new SDPAPIException(4012, "nodes", messageObj);
		}
		// Start must have at least one outgoing transition; with none, the error uses Start's
		// localized display name.
		LinkedList<Long> nodesFromStart = lifeCycleGraph.targetNodeEntityMap.get(LifeCycleUtil.getStartNode().getLong("entity_id"));
		if (nodesFromStart == null || nodesFromStart.size() == 0) {
			JSONObject messageObj = new JSONObject();
			String displayVal = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getStartNode().getString("display_name"));
			messageObj.put("display_message",
					LifeCycleUtil.getI18NedMessage("admin.lifecycle.node.connection.not.available",
							new String[] { displayVal }, APIContext.getAPIRequest().userId));
			throw new SDPAPIException(APICodes.CodeEnum.NO_TRANSITION_FROM_NODE.getCode(), "nodes", messageObj);
		} else if (nodesFromStart.contains(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "Transition between Start and End nodes is not possible.");
			em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj, "transitions"));
		}
		// End must have at least one incoming transition; this reuses the NO_TRANSITION_FROM_NODE
		// code and message, filled with End's display name.
		LinkedList<Long> nodesConnectedToEnd = lifeCycleGraph.sourceNodeEntityMap.get(LifeCycleUtil.getEndNode().getLong("entity_id"));
		if (nodesConnectedToEnd == null || nodesConnectedToEnd.size() == 0) {
			JSONObject messageObj = new JSONObject();
			String displayVal = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getEndNode().getString("display_name"));
			messageObj.put("display_message",
					LifeCycleUtil.getI18NedMessage("admin.lifecycle.node.connection.not.available",
							new String[] { displayVal }, APIContext.getAPIRequest().userId));
			throw new SDPAPIException(APICodes.CodeEnum.NO_TRANSITION_FROM_NODE.getCode(), "nodes", messageObj);
		}

		// Transitions into Start and out of End are reported but do not stop validation.
		LinkedList<Long> sourceNodesToStart = lifeCycleGraph.sourceNodeEntityMap.get(LifeCycleUtil.getStartNode().getLong("entity_id"));
		if (sourceNodesToStart != null && sourceNodesToStart.size() > 0) {
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "There should be no incoming transition for Start node.");
			em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj, "nodes"));
		}

		LinkedList<Long> nodesFromEnd = lifeCycleGraph.targetNodeEntityMap.get(LifeCycleUtil.getEndNode().getLong("entity_id"));
		if (nodesFromEnd != null && nodesFromEnd.size() > 0) {
			JSONObject messageObj = new JSONObject();
			messageObj.put("display_message", "There should be no outgoing transition for End Node.");
			em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj, "nodes"));
		}
		// Runs while the outgoing lists are still untouched by validateGraph.
		validateStartNodes(lcBean, lifeCycleGraph, em);
				
		// Removing the submitted nodes from the stored lifecycle's nodes leaves those being
		// dropped: stored [3,5,8] and submitted [3,8] give [5]. The subclass then reports dropped
		// node entities still in use, and any hit is added as NODE_USED_IN_MODULE.
		ArrayList<Long> oldNodeEntityIds = LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getNodeEntityIds(lcBean.getLifeCycleID());
		oldNodeEntityIds.removeAll(lifeCycleGraph.nodeEntityIDs);
		if (oldNodeEntityIds.size() > 0) {
			JSONArray nodeEntitiesInUse = getNodeEntitiesInUse(lcBean.getLifeCycleID(), lifeCycleGraph, oldNodeEntityIds);
		
			if (nodeEntitiesInUse.length() > 0) {
				JSONObject messageObj = new JSONObject();
				messageObj.put("values", nodeEntitiesInUse);
				messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.nodes.not.removed"));
				Message msg = new Message(MessageType.FAILED, APICodes.CodeEnum.NODE_USED_IN_MODULE.getCode(),
						messageObj, "nodes");
				em.addMessageObj(msg);
			}
		}
    }

    /**
     * Loads the module meta info once, parks it in the request-scoped transient object, then runs
     * every transition through the same chain of checks; the per-rule checks read the meta info
     * back from there, so they depend on this running first.
     */
    protected void validateAllTransitions(LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception {

    	JSONArray transArr = lcBean.getTransitions();
    	
    	// Later checks read the "before", "during" and "after" sections with getJSONObject, so the
    	// sections they use must exist or org.json throws JSONException.
    	JSONObject metainfo = LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getMetaInfoObject(lcBean);
		LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		transObj.setMetainfo(metainfo);


		// Each check adds messages rather than throwing, so one bad transition does not hide
		// problems in the others.
		for (int i = 0; i < transArr.length(); i++) {
			TransitionBean transitionBean = (TransitionBean) transArr.get(i);
			validateTransistionIsAllowedOrNot(transitionBean, em);
			validateBeforePlaceHolders (transitionBean, em);
			validateBeforeRule(transitionBean, em);
			validateDuringRules(transitionBean, em);
			validateMandatoryAndOptionalFields(transitionBean,em);
			validateAfterRules(transitionBean, em);
		}
    }
    
    /**
     * A name is required unless the transition goes to End, and transitions leaving Start are
     * checked for before-stage settings; both problems are added as messages.
     */
    protected void validateTransistionIsAllowedOrNot(TransitionBean transitionBean, EntityMessages em) throws Exception{
    	    	
    	// Filled in by constructGraph, so these are entity ids even when the client used node ids
    	// or keys.
    	Long sourceNodeEntityId=transitionBean.getSourceNodeEntityID();
    	Long targetNodeEntityId=transitionBean.getTargetNodeEntityID();
		Long endID = LifeCycleUtil.getEndNode().getLong("entity_id");
		if(!endID.equals(targetNodeEntityId)){
			if(transitionBean.getName() == null){
				JSONObject messageObj = new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				messageObj.put("values", new JSONArray().put(valObj));
				messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
				Message msg = new Message(MessageType.FAILED, 4012, messageObj,"transitions.name");
				em.addMessageObj(msg);
			}
		}
		if(sourceNodeEntityId.equals(LifeCycleUtil.getStartNode().getLong("entity_id"))){
    		// Before placeholders are not accepted on a transition out of Start; any non-empty
    		// placeholder array adds the message under transitions.before.
    		if(((transitionBean.getBeforePlaceHolders()) != null && transitionBean.getBeforePlaceHolders().length() > 0)
					|| ((transitionBean.getBeforeRule()!= null) && (transitionBean.getBeforeRule()).equals(new JSONObject()))){
    			JSONObject messageObj = new JSONObject();
    			JSONObject valObj=getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				messageObj.put("values", new JSONArray().put(valObj));
				messageObj.put("display_message", "Before not allowed for transitions from Start");
				Message msg = new Message(MessageType.FAILED, 4001, messageObj, "transitions.before");
				em.addMessageObj(msg);
			}
    	}
    }

    /**
     * Removes repeated placeholder ids in place, then flags placeholders whose id the "before"
     * meta does not list; for meta ids {11,12} and input [{id:11},{id:11},{id:13}], the array
     * becomes [{id:11},{id:13}] and 13 is reported.
     */
    protected void validateBeforePlaceHolders(TransitionBean transBean, EntityMessages em) throws Exception {
    	
    	JSONArray beforePlaceHolders = transBean.getBeforePlaceHolders();
    	if(beforePlaceHolders !=null) {
			removeDuplicatesInJSONArray(beforePlaceHolders, "id");
			ArrayList invalidPlaceHolders=new ArrayList();
			LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
			JSONObject metainfo = transObj.getMetainfo();
			// getJSONArray throws when the before meta has no placeholders entry, so that entry is
			// a precondition here.
			JSONArray placeHoldersMeta = metainfo.getJSONObject("before").getJSONArray("placeholders");
			if(placeHoldersMeta != null) {
				HashMap<Long,JSONObject> placeHolderMetaMap=new HashMap<Long,JSONObject>();
				for(int i=0;i < placeHoldersMeta.length();i++) {
					JSONObject placeholderObj=placeHoldersMeta.getJSONObject(i);
					// Keyed by the meta's numeric id; a meta entry without an id raises
					// JSONException.
					placeHolderMetaMap.put(placeholderObj.getLong("id"), placeholderObj);
				}
				for(int i=0;i<beforePlaceHolders.length();i++) {
					JSONObject placeholder = beforePlaceHolders.getJSONObject(i);
					// Each submitted placeholder must carry an id, since getLong throws otherwise.
					if(!placeHolderMetaMap.containsKey(placeholder.getLong("id"))) {
						invalidPlaceHolders.add(placeholder);
					}
				}
			}
			if(invalidPlaceHolders.size() > 0 ) {
				JSONObject msgObj = new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transBean, null, "transition", null);
				valObj.put("placeholders", new JSONArray(invalidPlaceHolders));
				msgObj.put("values", new JSONArray().put(valObj));
				msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				Message msg=new Message(MessageType.FAILED, 4001, msgObj,"transitions.before.placeholders");
				em.addMessageObj(msg);
			}
    	}
    }
    
    /**
     * Deduplicates both field lists in place, checks each against the "during" meta through
     * getInvalidFields, and reports a field listed as both mandatory and optional; with mandatory
     * ["priority"] and optional ["priority","x"], where x is unknown to the meta, x is reported as
     * invalid and priority as already mandatory.
     */
    protected void validateMandatoryAndOptionalFields(TransitionBean transitionBean, EntityMessages em) throws Exception 
    {
    	 JSONArray mandatoryFields = transitionBean.getDuringMandatoryFields();
         JSONArray optionalFields = transitionBean.getDuringOptionalFields(); 
		 LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		 JSONObject metainfo = transObj.getMetainfo();
        
         ArrayList<String> invalidMandatoryFields = null;

		if (mandatoryFields != null && mandatoryFields.length() > 0) {
			removeDuplicatesInArray(mandatoryFields);
			// Dotted names such as a lookup's id or name, or a field inside a nested "fields"
			// object, are accepted through isValidField.
			JSONObject mandatoryMeta = metainfo.getJSONObject("during").getJSONObject("mandatory_fields");
			invalidMandatoryFields = getInvalidFields(mandatoryFields, mandatoryMeta);

			if (invalidMandatoryFields.size() > 0) {
				JSONObject messageObject = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				valObj.put("mandatory_fields", new JSONArray(invalidMandatoryFields));
				messageObject.put("display_message",
						LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				messageObject.put("values", new JSONArray().put(valObj));
				Message msg = new Message(MessageType.FAILED,
						4001, messageObject,
						"transitions.during.mandatory_fields");
				em.addMessageObj(msg);
			}
		}
        ArrayList<String> invalidOptionalFields = null;
        
        if(optionalFields!=null && optionalFields.length()>0 ){
        	removeDuplicatesInArray(optionalFields);
        	// Reads the optional_fields section of the during meta.
        	JSONObject mandatoryMeta = metainfo.getJSONObject("during").getJSONObject("optional_fields");
        	invalidOptionalFields = getInvalidFields(optionalFields, mandatoryMeta);

			// Fields present in both lists; an optional field already reported as invalid is left
			// out, so it is not reported twice.
			ArrayList<String> existingMandatoryField = new ArrayList<String>();

			ArrayList<String> manFields = new ArrayList<String>();
			// The overlap check needs the mandatory list; without it only invalid optional fields
			// are reported.
			if (mandatoryFields != null) {
				for (int i = 0; i < mandatoryFields.length(); i++) {
					manFields.add(mandatoryFields.get(i).toString());
				}

				for (int i = 0; i < optionalFields.length(); i++) {
					if (manFields.contains(optionalFields.get(i).toString())
							&& !invalidOptionalFields.contains(optionalFields.get(i).toString())) {
						existingMandatoryField.add(optionalFields.get(i).toString());
					}
				}
			}

			if (invalidOptionalFields.size() > 0) {
				JSONObject messageObject = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				valObj.put("optional_fields", new JSONArray(invalidOptionalFields));
				messageObject.put("display_message",
						LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				messageObject.put("values", new JSONArray().put(valObj));
				Message msg = new Message(MessageType.FAILED,
						4001, messageObject,
						"transitions.during.optional_fields");
				em.addMessageObj(msg);
			}

			if (existingMandatoryField.size() > 0) {
				JSONObject messageObject = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transitionBean, null, "transition", null);
				valObj.put("fields", new JSONArray(existingMandatoryField));
				messageObject.put("display_message",
						LifeCycleUtil.getI18NedMessage("admin.lifecycle.during.optional.fields.mandatory"));
				messageObject.put("values", new JSONArray().put(valObj));
				Message msg = new Message(MessageType.FAILED,
						APICodes.CodeEnum.OPTIONAL_FIELD_ALREADY_IN_MANDATORY.getCode(), messageObject,
						"transitions.during.optional_fields");
				em.addMessageObj(msg);
			}
        }
    }

    /**
     * A before rule may carry criteria but no actions; its criteria are checked against the
     * rule_criteria meta, and any actions at all are reported with code 4011.
     */
    protected void validateBeforeRule(TransitionBean transBean, EntityMessages em) throws Exception {
    	
    	WFRuleBean beforeRule = transBean.getBeforeRule();
    	
    	 if(beforeRule!=null){
    		 JSONArray ruleCriteria = beforeRule.getCriteria();
    		 if(ruleCriteria != null && ruleCriteria.length() > 0){
			   	 LifeCycleTransientObject tranObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		         JSONObject metainfo = tranObj.getMetainfo();
		         // optJSONObject returns null when rule_criteria is absent, and
		         // validateRuleCriteria then skips the check.
		         JSONObject criteriaMeta = metainfo.getJSONObject("during").optJSONObject("rule_criteria");
		         validateRuleCriteria(transBean, "before", beforeRule, criteriaMeta, em);
		     }
    		 if(beforeRule.getActions() != null && beforeRule.getActions().length() > 0) {
    			 JSONObject msgObj = new JSONObject();
    			 JSONObject valObj=getTransitionAndRuleDetailsForError(transBean, beforeRule, "transition", "before_rule");
    			 msgObj.put("values", new JSONArray().put(valObj));
    			 msgObj.put("display_message", "Actions are not allowed for before rule.");
    			 em.addMessageObj(new Message(MessageType.FAILED, 4011, msgObj, "transitions.before.before_rule.actions"));
    		 }
    	 }
    }
    
    /**
     * Checks the during rules of one transition: their count against a global limit, names for
     * duplicates ignoring case, at most one rule without criteria, each rule's criteria, and each
     * rule's actions.
     */
    protected void validateDuringRules(TransitionBean transBean, EntityMessages em) throws Exception {

		JSONArray duringRules = transBean.getDuringRules();
		// The limit is a global configuration value stored as text; Integer.parseInt throws
		// NumberFormatException if it is not a whole number.
		String max_count_rules = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Rule_Limitation_In_RLC","Rule_Count_For_Before_during_After");
		
		Integer max_count =Integer.parseInt(max_count_rules);
		if (duringRules != null) {
			
			// Exceeding the limit adds one message, but every rule is still checked.
			if(duringRules.length() > max_count ){
				JSONObject messageObject = new JSONObject();
				JSONObject valObj=getTransitionAndRuleDetailsForError(transBean, null, "transition", "during_rules");
				messageObject.put("values", new JSONArray().put(valObj));
				messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Integer[]{max_count},APIContext.getAPIRequest().userId));
				Message msg = new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),messageObject, "transitions.during.during_rules");
				em.addMessageObj(msg);
			}

			ArrayList<JSONObject> rulesWithoutCriteria = new ArrayList<JSONObject>();

			HashSet<String> ruleNamesSet = new HashSet<>();
			for (int i = 0; i < duringRules.length(); i++) {
				WFRuleBean duringRule = (WFRuleBean) duringRules.get(i);
				String ruleName = duringRule.getRuleName();
				// Names compare in lower case, so "Escalate" and "escalate" count as duplicates;
				// the first occurrence is kept as the reference and each later one gets its own
				// message.
				if (ruleNamesSet.contains(ruleName.toLowerCase())) {
					JSONObject messageObject = new JSONObject();
					JSONArray valuesArray = new JSONArray();
					JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule, "transition",
							"during_rules");
					valuesArray.put(valObj);
					messageObject.put("value", ruleName);
					messageObject.put("display_message", "Rule name already exists");
					em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.DUPLICATE_VALUE.getCode(),
							messageObject, "transitions.during.during_rules.name"));
				} else {
					ruleNamesSet.add(ruleName.toLowerCase());
				}

				JSONArray ruleCriteria = duringRule.getCriteria();
				// A rule without criteria is collected for the check after the loop, identified by
				// id or key together with its name.
				if (ruleCriteria == null || ruleCriteria.length() == 0) {
					JSONObject obj = new JSONObject();
					if(duringRule.getId() != null) {
						obj.put("id", duringRule.getId());
						obj.put("name",duringRule.getRuleName());
					}
					else if(duringRule.getKey() != null) {
						obj.put("key", duringRule.getKey());
						obj.put("name",duringRule.getRuleName());
					}	
					rulesWithoutCriteria.add(obj);
				} else {
					LifeCycleTransientObject tranObj = LifeCycleUtil
							.getLifeCycleTransientObject(APIContext.getAPIRequest());
					JSONObject metainfo = tranObj.getMetainfo();
					// Criteria are checked only when the meta info has a during section; otherwise
					// they pass unchecked.
					if (metainfo != null
							&& metainfo.optJSONObject("during") != null) {
						JSONObject criteriaMeta = metainfo.getJSONObject("during").optJSONObject("rule_criteria");
						validateRuleCriteria(transBean, "during", duringRule, criteriaMeta, em);
					}
				}

				// Actions are validated for every rule, with or without criteria.
				validateDuringRuleActions(transBean, duringRule, em);
			}
			// One criteria-less rule is allowed; three during rules of which two lack criteria
			// give one rlc.criteria_less message whose during_rules value lists those two.
			if (rulesWithoutCriteria.size() > 1) {
				JSONObject messageObject = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, null, "transition", "during_rules");
				valObj.put("during_rules", new JSONArray(rulesWithoutCriteria));
				messageObject.put("values", new JSONArray().put(valObj));
				messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("rlc.criteria_less"));
				em.addMessageObj(
						new Message(MessageType.FAILED, 4001,
								messageObject, "transitions.during.during_rules"));
			}

		}
    }
    
    /**
     * Counts the actions of one during rule by type and checks each: the type must be allowed by
     * the rule_action meta, a script needs a command naming a valid executor file, a negate action
     * needs a reason, a custom function needs an id, and field updates go to
     * validateRuleFieldUpdateActions. The counts are then held to fixed limits.
     */
    protected void validateDuringRuleActions(TransitionBean transBean, WFRuleBean duringRule,
			EntityMessages em) throws Exception {
		int scriptActionCount = 0;
		int negateActionCount = 0;
		int customActionCount = 0;
		int fieldUpdateActionCount = 0;
		LifeCycleTransientObject tranObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject metainfo = tranObj.getMetainfo();
		// rule_action lists the action types allowed during a transition, keyed by lower-case type
		// name.
		JSONObject ruleActionMeta = metainfo.getJSONObject("during").optJSONObject("rule_action");

		JSONArray duringRuleActions = duringRule.getActions();
		// A rule with no actions at all gets a missing-value message instead of the per-action
		// checks.
		if (duringRuleActions != null && duringRuleActions.length() > 0) {
			for (int j = 0; j < duringRuleActions.length(); j++) {
				WFActionBean duringAction = (WFActionBean) duringRuleActions.get(j);
				// An action without a type is passed over with no message and no count.
				if (duringAction.getActionType() != null) {
					WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(duringAction.getActionType());
					// Only types present in the meta are counted; any other type gets an
					// invalid-type message that echoes the submitted type.
					if (ruleActionMeta.keySet().contains(actionType.toString().toLowerCase())) {
						if (WorkFlowConfig.ActionType.SCRIPT.equals(actionType)) {
							// The count rises before the content check, so an empty script action
							// still counts towards the limit of one.
							scriptActionCount++;
							if (duringAction.getScriptActionCommand() == null
									|| "".equals(duringAction.getScriptActionCommand())) {
								JSONObject messageObject = new JSONObject();
								JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule,
										"transition", "during_rules");
								messageObject.put("values", new JSONArray().put(valObj));
								messageObject.put("display_message",
										LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED,
										4012, messageObject,
										"transitions.during.during_rules.actions.script_action.script_command"));
							} else {
								String executor_file = duringAction.getScriptActionCommand();
								// The command is a file name checked by CommonUtil; a rejection is
								// reported and also logged as a warning.
								if (!CommonUtil.getInstance().isValidExecutorFile(executor_file)) {
									JSONObject messageObject = new JSONObject();
									JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule,
											"transition", "during_rules");
									messageObject.put("values", new JSONArray().put(valObj));
									messageObject.put("display_message",
											LifeCycleUtil.getI18NedMessage(
													"api.customschedules.invalid.executor_file"));
									em.addMessageObj(new Message(MessageType.FAILED,
											4001, messageObject,
											"transitions.during.during_rules.actions.script_action.script_command"));
									logger.log(Level.WARNING,
											"Only text files with no spaces in file name are allowed as script input. The actual script command has to be written inside the text file and place it in integration/custom_scripts/executor_files folder");
								}
							}

						}else if (WorkFlowConfig.ActionType.NEGATE.equals(actionType)) {
							negateActionCount++;
							String negateAction = duringAction.getNegateActionReason();
							if (negateAction == null || "".equals(negateAction)) {
								JSONObject messageObject = new JSONObject();
								JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule,
										"transition", "during_rules");
								messageObject.put("values", new JSONArray().put(valObj));
								messageObject.put("display_message",
										LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED,
										4012, messageObject,
										"transitions.during.during_rules.actions.negate_action.reason"));
							}
						}  else if (WorkFlowConfig.ActionType.CUSTOM_FUNCTION.equals(actionType)) {
							customActionCount++;
							String customFunctionId = duringAction.getCustomFunctionDetailId();
							if (customFunctionId == null || "".equals(customFunctionId)) {
								JSONObject messageObject = new JSONObject();
								JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule,
										"transition", "during_rules");
								messageObject.put("values", new JSONArray().put(valObj));
								messageObject.put("display_message",
										LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED,
										4012, messageObject,
										"transitions.during.during_rules.actions.custom_function.id"));
							}
						} else if (WorkFlowConfig.ActionType.FIELD_UPDATE.equals(actionType)) {
							fieldUpdateActionCount++;
							// Passes the field_update part of the meta, which must be a JSON
							// object for the cast to succeed.
							validateRuleFieldUpdateActions(duringAction, (JSONObject) ruleActionMeta.get("field_update"), transBean, em,duringRule);
						}
					} else {
						JSONObject msgObj = new JSONObject();
						JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule, "transition",
								"during_rules");
						valObj.put("type", duringAction.getActionType());
						msgObj.put("values", new JSONArray().put(valObj));
						msgObj.put("display_message",
								LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
						em.addMessageObj(new Message(MessageType.FAILED, 4001, msgObj,
								"transitions.during.during_rules.actions.type"));
					}
					
				}
			}

		} else {
			JSONObject messageObject = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
			messageObject.put("values", new JSONArray().put(valObj));
			messageObject.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
			em.addMessageObj(new Message(MessageType.FAILED, 4012,
					messageObject, "transitions.during.during_rules.actions"));
		}
		// Limits per rule are one script, one custom function, one negate and two field update
		// actions; three field updates give a count of 3, which exceeds 2 and adds one
		// MAX_LENGTH_EXCEEDED message carrying the limit as its argument.
		if (scriptActionCount > 1) {
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded", new Long[] {1L}, APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), msgObj,
					"transitions.during.during_rules.actions.script_action"));
		}
		
		if (customActionCount > 1) {
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded", new Long[] {1L}, APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), msgObj,
					"transitions.during.during_rules.actions.custom_function"));
		}
		
		
		if (negateActionCount > 1) {
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded", new Long[] {1L}, APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),msgObj,
					"transitions.during.during_rules.actions.negate_action"));
		}
		if (fieldUpdateActionCount > 2) {
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded", new Long[] {2L}, APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),msgObj,
					"transitions.during.during_rules.actions.field_update"));
		}
			// a negate action may not be combined with script or field update actions
			if (negateActionCount > 0 && (scriptActionCount > 0 || fieldUpdateActionCount > 0)) {
				JSONObject msgObj = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, duringRule, "transition", "during_rules");
				msgObj.put("values", new JSONArray().put(valObj));
				msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("sdp.admin.rule.setaction.negate.selecterror"));
				em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.NEGATE_CANNOT_COEXIST.getCode(), msgObj,
						"transitions.during.during_rules.actions"));
			}
	}
    
    /**
     * Runs the same checks as validateDuringRules for the after stage: global count limit,
     * duplicate names, at most one rule without criteria, criteria against the "after" meta, and
     * actions through validateAfterRuleActions.
     */
    protected void validateAfterRules(TransitionBean transBean, EntityMessages em) throws Exception {
    	JSONArray afterRules = transBean.getAfterRules();
    	String max_count_rules = (String) ServiceDeskUtil.getInstance()
				.getGlobalConfigParamValue("Rule_Limitation_In_RLC", "Rule_Count_For_Before_during_After");

		Integer max_count = Integer.parseInt(max_count_rules);

		if (afterRules != null) {

			if (afterRules.length() > max_count) {
				JSONObject msgObj = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, null, "transition", "after_rules");
				msgObj.put("values", new JSONArray().put(valObj));
				msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Integer[]{max_count}, APIContext.getAPIRequest().userId));
				Message msg = new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), msgObj,
						"transitions.after.after_rules");
				em.addMessageObj(msg);
			}

			ArrayList<JSONObject> rulesWithoutCriteria = new ArrayList<JSONObject>();
			HashSet<String> ruleNamesSet = new HashSet<>();
			for (int i = 0; i < afterRules.length(); i++) {
				WFRuleBean afterRule = (WFRuleBean) afterRules.get(i);

				String ruleName = afterRule.getRuleName();
				// Unlike the during rules, names compare exactly, so "Notify" and "notify" are
				// both accepted.
				if (ruleNamesSet.contains(ruleName)) {
					JSONObject msgObj = new JSONObject();
					JSONArray valuesArray = new JSONArray();
					JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule, "transition",
							"after_rules");
					valuesArray.put(valObj);
					msgObj.put("values", valuesArray);
					msgObj.put("display_message", "Rule name already exists");
					em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.DUPLICATE_VALUE.getCode(),
							msgObj, "transitions.after.after_rules.name"));
				} else {
					ruleNamesSet.add(ruleName);
				}

				JSONArray ruleCriteria = afterRule.getCriteria();

				if (ruleCriteria == null || ruleCriteria.length() == 0) {
					JSONObject obj = new JSONObject();
					if(afterRule.getId() != null) {
						obj.put("id", afterRule.getId());
						obj.put("name",afterRule.getRuleName());
					}
					else if(afterRule.getKey() != null) {
						obj.put("key", afterRule.getKey());
						obj.put("name",afterRule.getRuleName());
					}
					rulesWithoutCriteria.add(obj);
				} else {

					LifeCycleTransientObject tranObj = LifeCycleUtil
							.getLifeCycleTransientObject(APIContext.getAPIRequest());
					JSONObject metainfo = tranObj.getMetainfo();
					// Reads the after section with getJSONObject, so the meta info must hold an
					// "after" object whenever a rule has criteria.
					JSONObject criteriaMeta = metainfo.getJSONObject("after").optJSONObject("rule_criteria");
					validateRuleCriteria(transBean, "after", afterRule, criteriaMeta, em);
				}

				validateAfterRuleActions(transBean, afterRule, em);
			}
			// With two or more criteria-less after rules, one message lists all of them by id or
			// key and name.
			if (rulesWithoutCriteria.size() > 1) {
				JSONObject msgObj = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, null, "transition", "after_rules");
				valObj.put("after_rules", new JSONArray(rulesWithoutCriteria));
				msgObj.put("values", new JSONArray().put(valObj));
				msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("rlc.criteria_less"));
				em.addMessageObj(new Message(MessageType.FAILED, 4001,
						msgObj, "transitions.after.after_rules"));
			}
		}
    }
    
	/**
	 * Counts and checks the actions of one after rule: script, custom function, webhook and
	 * notification actions, each with its required content; notifications also get recipient
	 * counts, recipient validity and template checks. Per-rule limits follow the loop.
	 */
	protected void validateAfterRuleActions(TransitionBean transBean, WFRuleBean afterRule, EntityMessages em)
			throws Exception {
		int scriptActionCount = 0;
		int notificationActionCount = 0;
		int customActionCount = 0;
		int webhookCount = 0;
		LifeCycleTransientObject tranObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
		JSONObject metainfo = tranObj.getMetainfo();
		// The after meta's rule_action keys decide which action types are allowed here.
		JSONObject ruleActionMeta = metainfo.getJSONObject("after").optJSONObject("rule_action");

		JSONArray afterRuleActions = afterRule.getActions();
		if (afterRuleActions != null && afterRuleActions.length() > 0) {

			for (int j = 0; j < afterRuleActions.length(); j++) {

				WFActionBean afterAction = (WFActionBean) afterRuleActions.get(j);
				if (afterAction.getActionType() != null) {

					WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(afterAction.getActionType());
					// Types allowed by the meta but without a branch below pass with no further
					// check.
					if (ruleActionMeta.keySet().contains(actionType.toString().toLowerCase())) {
	
						if (WorkFlowConfig.ActionType.SCRIPT.equals(actionType)) {
							scriptActionCount++;
							if (afterAction.getScriptActionCommand() == null
									|| "".equals(afterAction.getScriptActionCommand())) {
								JSONObject messageObject = new JSONObject();
								JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
										"transition", "after_rules");
								messageObject.put("values", new JSONArray().put(valObj));
								messageObject.put("display_message",
										LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED,
										4012, messageObject,
										"transitions.after.after_rules.actions.script_action.script_command"));

							} else {
								String executor_file = afterAction.getScriptActionCommand();
								if (!CommonUtil.getInstance().isValidExecutorFile(executor_file)) {
									JSONObject messageObject = new JSONObject();
									JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
											"transition", "after_rules");
									messageObject.put("values", new JSONArray().put(valObj));
									messageObject.put("display_message",
											LifeCycleUtil.getI18NedMessage(
													"api.customschedules.invalid.executor_file"));
									em.addMessageObj(new Message(MessageType.FAILED,
											4001, messageObject,
											"transitions.after.after_rules.actions.script_action.script_command"));
									logger.log(Level.WARNING,
											"Only text files with no spaces in file name are allowed as script input. The actual script command has to be written inside the text file and place it in integration/custom_scripts/executor_files folder");
								}
							}

						}
						else if (WorkFlowConfig.ActionType.CUSTOM_FUNCTION.equals(actionType)) {
							customActionCount++;
							String customFunctionId = afterAction.getCustomFunctionDetailId();
							if (customFunctionId == null || "".equals(customFunctionId)) {
								JSONObject msgObj = new JSONObject();
								JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
										"transition", "after_rules");
								msgObj.put("values", new JSONArray().put(valObj));
								msgObj.put("display_message",
										LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED,
										4012, msgObj,
										"transitions.after.after_rules.actions.custom_function.id"));
							}

						} else if (WorkFlowConfig.ActionType.WEBHOOK.equals(actionType)) {
							// A webhook needs a non-empty id, and at most one is allowed per rule.
							webhookCount++;
							String webhookId = afterAction.getWebhookId();
							if (webhookId == null || "".equals(webhookId)) {
								JSONObject msgObj = new JSONObject();
								JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
										"transition", "after_rules");
								msgObj.put("values", new JSONArray().put(valObj));
								msgObj.put("display_message",
										LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED,
										4012, msgObj,
										"transitions.after.after_rules.actions.webhook.id"));
							}

						} else if (WorkFlowConfig.ActionType.NOTIFICATION.equals(actionType)) {
							// Each notification needs at least one TO recipient, TO and CC totals
							// each within the Users_Count_Per_Notification setting, valid
							// recipients, and an existing template when a template id is given.
							notificationActionCount++;
							WFNotificationBean notificationAction = afterAction.getNotificationAction();
							if (notificationAction != null) {
								JSONObject notifyTOJSON = notificationAction.getNotifyTo();
								Boolean isTOEmailPresent = false;
								if (notifyTOJSON != null) {
									JSONArray toOrgRolesArr = notificationAction.getTOOrgRoles();
									JSONArray toUserArr = notificationAction.getTOUsers();
									JSONArray toPlaceHolderArr = notificationAction.getTOPlaceholders();

									// The TO total adds org roles, users and placeholders: 2
									// roles, 3 users and 1 placeholder give 6, which fails against
									// a limit of 5.
									int totalTOEmailCount = 0;
									if (toOrgRolesArr != null) {
										totalTOEmailCount = toOrgRolesArr.length();
									}

									if (toUserArr != null) {
										totalTOEmailCount = totalTOEmailCount + toUserArr.length();
									}

									if (toPlaceHolderArr != null) {
										totalTOEmailCount = totalTOEmailCount + toPlaceHolderArr.length();
									}

									if (totalTOEmailCount > 0) {
										isTOEmailPresent = true;
									}
									
									String max_count_to_str = (String) ServiceDeskUtil.getInstance()
											.getGlobalConfigParamValue("Rule_Notification_Limitation",
													"Users_Count_Per_Notification");
									Integer max_count_to =Integer.parseInt(max_count_to_str);

									if(totalTOEmailCount > max_count_to) {
										JSONObject msgObj = new JSONObject();
										JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
												"transition", "after_rules");
										msgObj.put("values", new JSONArray().put(valObj));
										msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Integer[]{max_count_to},APIContext.getAPIRequest().userId));
										em.addMessageObj(new Message(MessageType.FAILED,APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), msgObj,
												"transitions.after.after_rules.actions.notification_action.notify_to" ));
									}
								}

								// Also true when notify_to is absent altogether, so a notification
								// without TO recipients always gets the select-users message.
								if (!isTOEmailPresent) {

									JSONObject msgObj = new JSONObject();
									JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
											"transition", "after_rules");
									valObj.put("action", new JSONObject().put("notification_template",
											notificationAction.getNotificationTemplate()));
									msgObj.put("values", new JSONArray().put(valObj));
									msgObj.put("display_message",
											LifeCycleUtil.getI18NedMessage("common.select.users.msg"));
									em.addMessageObj(new Message(MessageType.FAILED,
											4012, msgObj,
											"transitions.after.after_rules.actions.notification_action.notify_to"));
								}

								// CC recipients are optional; only their total is limited.
								JSONObject notifyCCJSON = notificationAction.getNotifyCC();
								if (notifyCCJSON != null) {

									JSONArray ccOrgRolesArr = notificationAction.getCCOrgRoles();
									JSONArray ccUserArr = notificationAction.getCCUsers();
									JSONArray ccPlaceHolderArr = notificationAction.getCCPlaceholders();

									int totalCCEmailCount = 0;
									if (ccOrgRolesArr != null) {
										totalCCEmailCount = totalCCEmailCount + ccOrgRolesArr.length();
									}

									if (ccUserArr != null) {
										totalCCEmailCount = totalCCEmailCount + ccUserArr.length();
									}

									if (ccPlaceHolderArr != null) {
										totalCCEmailCount = totalCCEmailCount + ccPlaceHolderArr.length();
									}
									
									String max_count_cc_str = (String) ServiceDeskUtil.getInstance()
											.getGlobalConfigParamValue("Rule_Notification_Limitation",
													"Users_Count_Per_Notification");
									Integer max_count_cc =Integer.parseInt(max_count_cc_str);

									if(totalCCEmailCount > max_count_cc) {
										JSONObject msgObj = new JSONObject();
										JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
												"transition", "after_rules");
										msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Integer[]{max_count_cc},APIContext.getAPIRequest().userId));
										em.addMessageObj(new Message(MessageType.FAILED,APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), msgObj,
												"transitions.after.after_rules.actions.notification_action.notify_cc" ));
									}
								}

								// Checks that each named user, org role and placeholder exists,
								// separately from the counts above.
								validateNotificationRecipients(transBean, afterRule, notificationAction, em);
								// A template given by id must resolve through NotificationFactory;
								// a template without an id is not looked up.
								if(notificationAction.getNotificationTemplate()!=null ) {
									if(notificationAction.getNotificationTemplate().has("id")) {
										DataObject tempDO = NotificationFactory.getInstance().getNotificationDetails(notificationAction.getNotificationTemplate().getLong("id"));
			
										if(tempDO==null) {
											JSONObject msgObj = new JSONObject();
											JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
													"transition", "after_rules");
											valObj.put("notification_template",notificationAction.getNotificationTemplate());
											msgObj.put("values", new JSONArray().put(valObj));
											msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
											em.addMessageObj(new Message(MessageType.FAILED,4001, msgObj,
													"transitions.after.after_rules.actions.notification_action.notification_template" ));
										}
									}
								}

							} else {

								// A notification action without its notification body is a
								// missing-value error.
								JSONObject msgObj = new JSONObject();
								JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
										"transition", "after_rules");
								msgObj.put("values", new JSONArray().put(valObj));
								msgObj.put("display_message",
										LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
								em.addMessageObj(new Message(MessageType.FAILED,
										4012, msgObj,
										"transitions.after.after_rules.actions.notification_action"));

							}

						}
			
					}else {
						// A type the after meta does not allow is reported with the submitted type
						// echoed back.
						JSONObject msgObj = new JSONObject();
						JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule,
								"transition", "after_rules");
						valObj.put("type", afterAction.getActionType());
						msgObj.put("values", new JSONArray().put(valObj));
						msgObj.put("display_message",
								LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
					
						em.addMessageObj(new Message(MessageType.FAILED,4001, msgObj,
								"transitions.after.after_rules.actions.type"));
					 
	
					}
				}
				
				
			}

		} else {
			// A rule with no actions at all gets a missing-value message instead of the per-action
			// checks.
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule, "transition", "after_rules");
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
			em.addMessageObj(new Message(MessageType.FAILED, 4012, msgObj,
					"transitions.after.after_rules.actions"));
		}
		
		// Limits per rule are one script, one custom function and one webhook action, each
		// reported with MAX_LENGTH_EXCEEDED.
		if (scriptActionCount > 1) {
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule, "transition", "after_rules");
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded", new Long[] {1L}, APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), msgObj,
					"transitions.after.after_rules.actions.script_action"));
		}
		
		if (customActionCount > 1) {
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule, "transition", "after_rules");
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded", new Long[] {1L}, APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),msgObj,
					"transitions.after.after_rules.actions.custom_function"));
		}
		
		if (webhookCount > 1) {
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule, "transition", "after_rules");
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded", new Long[] {1L}, APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),msgObj,
					"transitions.after.after_rules.actions.webhook"));
		}
		
		// The notification limit is read from global configuration once per rule, after the loop;
		// parseInt throws if the setting is not numeric.
		String max_count_notify_str = (String) ServiceDeskUtil.getInstance()
		.getGlobalConfigParamValue("Rule_Notification_Limitation","Notification_Count_Per_Rule");
		Integer max_count_notify =Integer.parseInt(max_count_notify_str);

		if(notificationActionCount > max_count_notify) {
			JSONObject msgObj = new JSONObject();
			JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, afterRule, "transition", "after_rules");
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("api.max.limit.exceeded",new Integer[]{max_count_notify},APIContext.getAPIRequest().userId));
			em.addMessageObj(new Message(MessageType.FAILED,APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), msgObj,
					"transitions.after.after_rules.actions.notification_action" ));
		}
	}
	
	/**
	 * Passes the rule's criteria array through LifeCycleUtil.getModifiedCriteria, then validates
	 * each top-level criterion; with no meta or no criteria nothing is checked.
	 */
	protected void validateRuleCriteria(TransitionBean transBean, String criteriaField, WFRuleBean ruleBean,
			JSONObject criteriaMeta, EntityMessages em)throws Exception
	{
		if (criteriaMeta != null && ruleBean.getCriteria() != null) {
            JSONArray criteria = ruleBean.getCriteria();
            LifeCycleUtil.getModifiedCriteria(criteria);
            for (int i = 0; i < criteria.length(); i++) {
                validateCriteria(criteria.getJSONObject(i), transBean, criteriaField, ruleBean,criteriaMeta, em);
			}
		}
	}
	
	/**
	 * Recursive check of one criterion and its children; the stage name is carried down to pick
	 * the error path in isValidFieldInCriteria.
	 */
	private void validateCriteria(JSONObject criteria, TransitionBean transBean, String criteriaFor, WFRuleBean ruleBean , JSONObject criteriaMeta, EntityMessages em) throws Exception {

		if (criteriaMeta != null && criteria != null) {
			// Each criterion needs a "field" entry, since get throws when it is missing.
			String field = criteria.get("field").toString();
			// A field written as a placeholder such as "${status}" is unwrapped to "status"; the
			// cut assumes the text ends with "}".
			if (field.startsWith("${")){
			    field=field.substring(field.indexOf("${")+2,field.length()-1);
			}
			// Children are visited only when their parent's field is valid, so an invalid parent
			// hides any errors in its children.
			if (isValidFieldInCriteria(field, criteriaMeta,transBean,criteriaFor,ruleBean,em)){
				if (criteria.has("children")) {
					JSONArray children = criteria.getJSONArray("children");
					for (int i = 0; i < children.length(); i++) {
						JSONObject childCrit = children.getJSONObject(i);
						validateCriteria(childCrit, transBean, criteriaFor,ruleBean,criteriaMeta, em);
					}
				}
			}
		}
	}
    
    /**
     * Maps the stage to its error path and rule key, then asks the criteria validator whether the
     * field exists in the meta; an unknown field adds INVALID_FIELD_VALUE_IN_CRITERIA and returns
     * false.
     */
    protected boolean isValidFieldInCriteria(String field, JSONObject criteriaMeta, TransitionBean transBean, String criteriaFor, WFRuleBean ruleBean, EntityMessages em) throws Exception {
    	WorkFlowCriteriaValidator validator = getCriteriaValidatorInstance();
    	String criteriaUsedIn="";
    	String criteriaRuleType="";
    	// Stages other than these three leave both strings empty.
    	if(criteriaFor.equals("before")){
    		criteriaUsedIn="transitions.before.before_rule.criteria";
    		criteriaRuleType="before_rule";
    	}else if(criteriaFor.equals("during")){
    		criteriaUsedIn="transitions.during.during_rules.criteria";
    		criteriaRuleType="during_rules";
    	}else if(criteriaFor.equals("after")){
    		criteriaUsedIn="transitions.after.after_rules.criteria";
    		criteriaRuleType="after_rules";
    	}
    	if(!validator.isValidField(field, criteriaMeta, field)){
    		JSONObject msgObj = new JSONObject();
    		JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, ruleBean, "transition", criteriaRuleType);
    		// The reported name drops an "old." or "new." prefix: "old.status" is shown as
    		// "status".
    		valObj.put("field", !(field.startsWith("old.") || field.startsWith("new.")) ? field : field.substring(field.indexOf(".")+1));
			msgObj.put("values", new JSONArray().put(valObj));
			msgObj.put("display_message", LifeCycleUtil.getI18NedMessage("sdp.api.invalid.fields"));
			em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.INVALID_FIELD_VALUE_IN_CRITERIA.getCode(), msgObj, criteriaUsedIn+"."+"field"));
    		return false;
    	}
    	return true;
    }
    
    /**
     * Requires at least one template association, drops repeated template ids in place, and
     * reports templates without an id and templates already tied to a different lifecycle.
     */
    protected void validateTemplateAssociations (LifeCycleGraph lifeCycleGraph, LifeCycleBean lcBean, EntityMessages em) throws Exception {
        JSONArray templateAssociations = lcBean.getTemplateAssociation();
        if (templateAssociations == null || templateAssociations.length() == 0) {
            JSONObject messageObj = new JSONObject();
            messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.value.not.specified"));
            // The error names the module's template association field, taken from LifeCycleUtil,
            // rather than a fixed path.
            throw new SDPAPIException(4012,LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getTemplateAssociationField().getName(), messageObj);
        } else {
        	removeDuplicatesInJSONArray(templateAssociations, "id");
        	ArrayList<JSONObject> invalidTemplates = new ArrayList<JSONObject>();
        	HashMap<JSONObject, JSONObject> templatesWithLC = new HashMap<JSONObject, JSONObject>();
        	for (int i = 0; i < templateAssociations.length(); i++) {
        		JSONObject templateJSON = templateAssociations.optJSONObject(i);
        		// Entries that are not objects or lack an id are collected as invalid.
        		if (templateJSON == null || !templateJSON.has("id")) {
        			invalidTemplates.add(templateJSON);
        		} else {
        			Long templateID = templateJSON.getLong("id");
        			Long associatedLC = LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getLifeCycleForTemplate(templateID);
        			// A template already tied to this same lifecycle is accepted, so an existing
        			// lifecycle can be saved again; for a template tied to lifecycle 9, saving
        			// lifecycle 12 reports it and saving 9 does not.
        			if (associatedLC != null && !associatedLC.equals(lcBean.getLifeCycleID())) {
        				JSONObject lifecycleObj =  new JSONObject();
        				lifecycleObj.put("id", associatedLC);
        				lifecycleObj.put("name", LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getLifeCycleNames(new Long[]{associatedLC}).get(associatedLC));
        				templatesWithLC.put(templateJSON, lifecycleObj);
        			}
        		}
        	}
        	
        	// One message lists every conflicting template with the id and name of the lifecycle
        	// it already belongs to.
        	if (templatesWithLC.size() > 0) {
        		JSONObject messageObj = new JSONObject();
        		JSONArray valueArray = new JSONArray();
        		Iterator valItr = templatesWithLC.keySet().iterator();
				String associationFieldName = LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getTemplateAssociationField().getName();
        		while (valItr.hasNext()) {
        			JSONObject valObj = new JSONObject();
        			JSONObject tempObj = (JSONObject) valItr.next();
        			valObj.put("template",tempObj);
        			valObj.put("lifecycle",templatesWithLC.get(tempObj));
        			valueArray.put(valObj);
        		}
        		messageObj.put("values", valueArray);
        		messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.templates.already.published"));
        		em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.ALREADY_HAS_LIFECYCLE.getCode(), messageObj,associationFieldName));
        	}

        	if (invalidTemplates.size() > 0) {
        		String associationFieldName = LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getTemplateAssociationField().getName();
        		JSONObject messageObj = new JSONObject();
        		JSONObject valObj = new JSONObject();
        		valObj.put(associationFieldName,new JSONArray(invalidTemplates));
        		messageObj.put("values", new JSONArray().put(valObj));
        		messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
        		em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj, associationFieldName));
        	}
        }
    }
    
    /**
     * Walks the graph depth-first from Start with an explicit stack to find nodes not reached from
     * Start and nodes that cannot reach End, each group reported in one message. It removes edges
     * from, and can add edges to, the graph's outgoing lists while walking, so it runs after every
     * other reader of those lists.
     */
    protected void validateGraph(LifeCycleGraph lifeCycleGraph, LifeCycleBean lifeCycleBean, EntityMessages em) throws Exception {
    	
    	// Nodes that lay on some stack that reached End, that is, nodes known to lead to End.
    	HashSet<Long> validNodeEntityIDSet = new HashSet<Long>();
    	// Nodes whose outgoing edges have all been tried; End is never added, so it can be reached
    	// again along other paths.
    	HashSet<Long> visitedNodeEntityIDSet = new HashSet<Long>();
    	Stack<Long> currentStack = new Stack<Long>();
    	// Example: with S→A, A→E and S→B, the walk pushes A, then E, marks S and A as leading to
    	// End, pops E and A, pushes and pops B, which has no outgoing edges, and finally pops S.
    	// No node is unreached, but B is reported as having no path to End.
    	currentStack.push(LifeCycleUtil.getStartNode().getLong("entity_id"));
    	// The walk also stops once the stack holds more than 300 entries; nodes not finished by
    	// then are reported as unreached.
    	while (!currentStack.isEmpty() && currentStack.size() <= 300) {
    		// peek rather than pop: a node stays on the stack while it still has untried edges.
    		Long currentNodeEntityID = currentStack.peek();
			if (!visitedNodeEntityIDSet.contains(currentNodeEntityID)) {
				// Reaching End marks every node on the stack as leading to End; End itself is then
				// popped by the code after this branch.
				if (currentNodeEntityID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
					Iterator<Long> currentStackIter = currentStack.listIterator();
					while (currentStackIter.hasNext()) {
						Long nodeEntityID = currentStackIter.next();
						if (!validNodeEntityIDSet.contains(nodeEntityID)) {
							validNodeEntityIDSet.add(nodeEntityID);
						}
					}
				} else {
					// This is the live list from the graph, so each tried edge is removed from it
					// permanently.
					LinkedList<Long> outGoingEntityIdsList = lifeCycleGraph.targetNodeEntityMap.get(currentNodeEntityID);
					Boolean continueMainLoop = false;
					if (outGoingEntityIdsList != null && !outGoingEntityIdsList.isEmpty()) {
						while (!outGoingEntityIdsList.isEmpty()) {
							Long targetNodeEntityID = null;
							// End is always tried first; otherwise the first target not on the
							// stack is chosen, and if every target is already on the stack the
							// last one is taken.
							if (!outGoingEntityIdsList.contains((Long) LifeCycleUtil.getEndNode().getLong("entity_id"))) {
								for (int i = 0; i < outGoingEntityIdsList.size(); i++) {
									targetNodeEntityID = outGoingEntityIdsList.get(i);
									if (!currentStack.contains(targetNodeEntityID)) break;
								}
								outGoingEntityIdsList.remove(targetNodeEntityID);
							} else {
								targetNodeEntityID = LifeCycleUtil.getEndNode().getLong("entity_id");
								outGoingEntityIdsList.remove((Long) LifeCycleUtil.getEndNode().getLong("entity_id"));
							}
							// Reaching a node already known to lead to End means the current path
							// leads there too; pushing End instead of that node makes the next
							// pass mark the whole stack as valid.
							if (validNodeEntityIDSet.contains(targetNodeEntityID)) {
								currentStack.push(LifeCycleUtil.getEndNode().getLong("entity_id"));
								continueMainLoop = true;
								break;
							}
							Boolean targetNodeFormsLoop = false;
							// The target forms a loop when it sits below the current node on the
							// stack.
							int firstIndexOfCurrentNode = currentStack.indexOf(currentNodeEntityID);
							for (int i = 0; i < firstIndexOfCurrentNode; i++) {
								Long val = currentStack.get(i);
								if (val.equals(targetNodeEntityID)) {
									targetNodeFormsLoop = true;
									break;
								}
							}
							if (targetNodeFormsLoop) {
								// For a loop, the stack is scanned from the top down to the
								// target; from the first node found with a target still off the
								// stack, that node and each one below it get the node just above
								// them added to their outgoing list unless already there, and then
								// the target is pushed again.
								ListIterator<Long> iter = currentStack.listIterator(currentStack.size());
								Long nodeIDToBePushed = null;
								Boolean nodeHasMorePath = false;
								while (iter.hasPrevious()) {
									Long nodeEntityIDTakenFromStack = iter.previous();
									if (!nodeHasMorePath) {
										LinkedList<Long> targetList = lifeCycleGraph.targetNodeEntityMap.get(nodeEntityIDTakenFromStack);
										ListIterator<Long> targetListIter = targetList.listIterator();
										while (targetListIter.hasNext()) {
											Long targetId = targetListIter.next();
											if (!currentStack.contains(targetId)) {
												nodeHasMorePath = true;
												break;
											}
										}
									}
									if (nodeIDToBePushed != null && nodeHasMorePath) {
										LinkedList<Long> targetList = lifeCycleGraph.targetNodeEntityMap.get(nodeEntityIDTakenFromStack);
										if (!targetList.contains(nodeIDToBePushed)) {
											targetList.add(nodeIDToBePushed);
										}
									}
									nodeIDToBePushed = nodeEntityIDTakenFromStack;
									if (nodeEntityIDTakenFromStack.equals(targetNodeEntityID)) {
										break;
									}
								}
								currentStack.push(targetNodeEntityID);
								continueMainLoop = true;
								break;
							}
							// A target already finished and not known to lead to End is dropped,
							// and the next edge is tried.
							if (!visitedNodeEntityIDSet.contains(targetNodeEntityID)) {
								currentStack.push(targetNodeEntityID);
								continueMainLoop = true;
								break;
							}
						}
					}
					// Resumes the outer loop with the newly pushed node on top.
					if (continueMainLoop) continue;
				}
				// All edges tried: the node is finished and marked visited, except End.
				Long poppedNodeEntityID = currentStack.pop();
				if (!poppedNodeEntityID.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
					visitedNodeEntityIDSet.add(poppedNodeEntityID);
				}
			} else {
				// A node can appear on the stack more than once; a copy that was already finished
				// is simply discarded.
				currentStack.pop();
			}
		}
		
		// The node ids are copied into detachedNodes so that removeAll does not change the graph's
		// own list.
		ArrayList<Long> nodeEntityIdsList = lifeCycleGraph.nodeEntityIDs;
		ListIterator<Long> nodeEntityIdsListIter = nodeEntityIdsList.listIterator();
		ArrayList<Long> detachedNodes = new ArrayList<Long>();
		while (nodeEntityIdsListIter.hasNext()) {
			detachedNodes.add(nodeEntityIdsListIter.next());
		}
		// Nodes never finished were not reached from Start; End is removed too, because it is
		// never marked visited.
		detachedNodes.removeAll(visitedNodeEntityIDSet);
		detachedNodes.remove(LifeCycleUtil.getEndNode().getLong("entity_id"));
		if (detachedNodes.size() > 0) {
			JSONObject messageObj = new JSONObject();
    		String disVal = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getStartNode().getString("display_name"));
    		messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.nodes.no.path.connecting.node",new String[]{disVal},APIContext.getAPIRequest().userId));
        	JSONArray valArr = new JSONArray();
        	for (int i = 0; i < detachedNodes.size(); i++) {
        		Long entityId = detachedNodes.get(i);
        		// Start and End are left out of the listed values.
        		if (!entityId.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) 
        				&& !entityId.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
        			valArr.put(lifeCycleGraph.nodeBeansEntityIdMap.get(entityId));
        		}
        	}
        	messageObj.put("values", valArr);
        	em.addMessageObj(new Message(MessageType.FAILED,APICodes.CodeEnum.NO_PATH_CONNECTING_NODE.getCode(), messageObj,"transitions.source_node" ));
		}
		ArrayList<Long> nodesWithNoTransitionToEnd = new ArrayList<Long>();
		// The iterator was left at the end of the list, so walking it backwards yields every node
		// again, in reverse order.
		while (nodeEntityIdsListIter.hasPrevious()) {
			nodesWithNoTransitionToEnd.add(nodeEntityIdsListIter.previous());
		}
		nodesWithNoTransitionToEnd.removeAll(validNodeEntityIDSet);
		// Unreached nodes are removed so that each node is reported under at most one of the two
		// problems.
		nodesWithNoTransitionToEnd.removeAll(detachedNodes);
		if (nodesWithNoTransitionToEnd.size() > 0) {
			JSONObject messageObj = new JSONObject();
    		String disVal = LifeCycleUtil.getI18NedMessage(LifeCycleUtil.getEndNode().getString("display_name"));
    		messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.nodes.no.path.connecting.node",new String[]{disVal},APIContext.getAPIRequest().userId));
        	JSONArray valArr = new JSONArray();
        	for (int i = 0; i < nodesWithNoTransitionToEnd.size(); i++) {
        		Long entityId = nodesWithNoTransitionToEnd.get(i);
        		if (!entityId.equals(LifeCycleUtil.getStartNode().getLong("entity_id")) 
        				&& !entityId.equals(LifeCycleUtil.getEndNode().getLong("entity_id"))) {
        			valArr.put(lifeCycleGraph.nodeBeansEntityIdMap.get(entityId));
        		}
        	}
        	messageObj.put("values", valArr);
        	em.addMessageObj(new Message(MessageType.FAILED,APICodes.CodeEnum.NO_PATH_CONNECTING_NODE.getCode(), messageObj,"transitions.target_node" ));
		}
    }
	
	/**
     * Method to remove duplicates in JSONArray for entry based on the specified parameter
     * @param input
     * @param parameter
     * @throws Exception
     */
    public static void removeDuplicatesInJSONArray(JSONArray input, String parameter) throws Exception{
        // Removes, in place, every entry whose value for the parameter was already seen, keeping
        // the first; entries without the parameter are kept. Values compare by equals, so 5 held
        // as an Integer and 5 held as a Long count as different.
        if (input != null && parameter != null) {
            HashSet paramSet = new HashSet();
            LinkedList<Integer> duplicateIndices = new LinkedList<Integer>();
            for (int i = 0; i < input.length(); i++) {
                // Every entry must be a JSON object, since getJSONObject throws otherwise.
                JSONObject ipJson = input.getJSONObject(i);
                if (ipJson.has(parameter) && ipJson.get(parameter) != null && !paramSet.contains(ipJson.get(parameter))) {
                    paramSet.add(ipJson.get(parameter));
                } else if (ipJson.has(parameter) && ipJson.get(parameter) != null) {
                    duplicateIndices.add(i);
                }
            }
            // Removing from the highest index down keeps the recorded indexes valid: ids [5,7,5,5]
            // record indexes 2 and 3, remove 3 then 2, and leave [5,7].
            for (int i = duplicateIndices.size() - 1 ; i >= 0; i--) {
                int index = duplicateIndices.get(i);
                input.remove(index);
            }
        }
    }
    /**
     * Same first-wins removal for an array of plain values, comparing the values themselves;
     * ["a","b","a"] becomes ["a","b"].
     */
    protected static void removeDuplicatesInArray(JSONArray input) throws Exception {
        if(input != null) {
            HashSet inputSet = new HashSet();
            LinkedList<Integer> duplicateIndices = new LinkedList<Integer>();
            for(int i = 0 ; i < input.length() ; i++) {
                Object ipObj = input.get(i);
                if(ipObj != null && !inputSet.contains(ipObj)) {
                    inputSet.add(ipObj);
                } else if(ipObj != null) {
                    duplicateIndices.add(i);
                }
            }
            for(int i= duplicateIndices.size()-1 ; i >= 0 ; i--) {
                int index = duplicateIndices.get(i);
                input.remove(index);
            }
        }
    }
    
    /**
     * Method to get invalid fields in the entered field array
     * @param fields
     * @param allowedFieldsObj
     * @return
     */
    protected static ArrayList<String> getInvalidFields(JSONArray fields, JSONObject allowedFieldsObj) {
    	// Returns, as strings, the entries isValidField rejects; a null list or a null meta object
    	// yields an empty list.
    	ArrayList<String> invalidFields = new ArrayList<String>();
    	if (fields != null && allowedFieldsObj != null) {
    		for (int i = 0; i < fields.length(); i++) {
    			String field = (String) fields.get(i).toString();
    			if (!isValidField(field, allowedFieldsObj)) {
    				invalidFields.add(field);
    			}
    		}
    	}
    	return invalidFields;
    }
    
    /**
     * Method to check whether the entered field is valid or not
     * @param field
     * @param allowedFieldsObj
     * @return
     */
    protected static boolean isValidField(String field, JSONObject allowedFieldsObj) {
    	// Accepts a field present as a key, or a dotted path that ends on a lookup's id or name or
    	// descends into a nested "fields" object. With meta {"site":{"type":"lookup"}},
    	// "site.name" is accepted at the first token; with {"udf":{"fields":{"txt1":{}}}},
    	// "udf.txt1" recurses with "txt1" on the inner object and is accepted.
    	if (allowedFieldsObj.has(field)) {
    		return true;
    	} else {
    		// A dot at position 0 is not treated as a path separator.
    		if (field.indexOf(".") > 0) {
    			String[] tokens = field.split("\\.");
    			for (int i = 0; i < tokens.length; i++) {
    				// The last token decides when no earlier token ended the walk.
    				if (tokens.length - 1 == i) {
    					return allowedFieldsObj.has(tokens[i]);
    				}
    				if (allowedFieldsObj.has(tokens[i]) && allowedFieldsObj.getJSONObject(tokens[i]) != null) {
    					if (tokens.length - 2 == i && allowedFieldsObj.getJSONObject(tokens[i]).has("type") && "lookup".equals(allowedFieldsObj.getJSONObject(tokens[i]).getString("type")) 
    							&& ("name".equals(tokens[tokens.length - 1]) || "id".equals(tokens[tokens.length - 1]))) {
    						return true;
    					}
    					if (allowedFieldsObj.getJSONObject(tokens[i]).has("fields")) {
    						JSONObject fieldsObject = allowedFieldsObj.getJSONObject(tokens[i]).getJSONObject("fields");
    						if (fieldsObject != null) {
    							// Rebuilds the remaining tokens as a dotted name for the recursive
    							// call: for "a.b.c" at i = 0 it becomes "b.c".
    							StringBuilder newToken = new StringBuilder();
    							for (int j = i + 1; j < tokens.length; j++) {
    								newToken.append(j == tokens.length - 1 ? tokens[j] : tokens[j] + ".");
    							}
    							return isValidField(newToken.toString(), fieldsObject);
    						}
    					}
    				}
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Method to check whether the id is valid or not and returns its corresponding name.
     * @param id
     * @param allowedValues
     * @return
     */
    public String checkIdAndGetName(Object id, JSONArray allowedValues) {
    	// Looks up the name for an id in an array of {id, name} objects; a Long is compared with
    	// each entry's numeric id and any other value by its text, so "3" matches {"id":3}.
    	// Returns null for null input or when nothing matches.
    	if (allowedValues == null || id == null) {
    		return null;
    	}
    	if (id instanceof Long) {
    		id = (Long) id;
    	} else {
    		id = id.toString();
    	}
    	for (int i = 0; i < allowedValues.length(); i++) {
    		JSONObject allowedObj = allowedValues.getJSONObject(i);
    		if (id instanceof Long && id.equals(allowedObj.getLong("id"))  
    				|| id instanceof String && id.equals(allowedObj.get("id").toString())) {
    			return allowedObj.get("name").toString();
    		}
    	}
    	return null;
    }
    
    /**
     * Each associated template's default node entity must be one of Start's direct targets; with
     * Start going to [4,6] and template defaults 4 and 9, 9 is reported with
     * TEMPLATE_DEFAULT_VALUE_NOT_ASSOCIATED. The check is skipped when there are no templates or
     * Start has no outgoing edges.
     */
    protected void validateStartNodes(LifeCycleBean lcBean, LifeCycleGraph lifeCycleGraph, EntityMessages em) throws Exception {
        JSONArray tempalteAssociations = lcBean.getTemplateAssociation();
        if (tempalteAssociations != null && tempalteAssociations.length() > 0) {
            
            LinkedList<Long> nodesConnectedToStart = lifeCycleGraph.targetNodeEntityMap.get(LifeCycleUtil.getStartNode().getLong("entity_id"));
            if (nodesConnectedToStart != null && nodesConnectedToStart.size() > 0) {
                
                HashMap<Long,JSONObject> defaultNodeEntitiesInTemplates = new HashMap<Long,JSONObject>();
                
                for (int i = 0; i < tempalteAssociations.length(); i++) {
                    JSONObject templateJSON = tempalteAssociations.getJSONObject(i);
        			if (templateJSON != null && templateJSON.has("id")) {
        				Long templateID = templateJSON.getLong("id");
        				JSONObject defaultValueObj = LifeCycleUtil.getInstance(lcBean.getLifeCycleModuleName()).getDefaultNodeEntityValueInTemplate(templateID);
        				if (defaultValueObj != null) {
        				    // Keyed by the default's id, so a default shared by several templates
        				    // is reported once.
        				    defaultNodeEntitiesInTemplates.put(defaultValueObj.getLong("id"),defaultValueObj);
        				}
        			}
                }
                
                // Removing from the key set view removes the map entries, leaving only defaults
                // that Start does not reach directly.
                defaultNodeEntitiesInTemplates.keySet().removeAll(nodesConnectedToStart);
                if (!defaultNodeEntitiesInTemplates.isEmpty()) {
                    JSONObject messageObj = new JSONObject();
                    messageObj.put("values", new JSONArray(defaultNodeEntitiesInTemplates.values()));
                    messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.template.defaultvalue.not.used"));
                    em.addMessageObj(new Message(MessageType.FAILED, APICodes.CodeEnum.TEMPLATE_DEFAULT_VALUE_NOT_ASSOCIATED.getCode(), messageObj,"nodes"));
                }
            }
        }
    }
    
    /**
     * Checks the users, org roles and placeholders named as TO and CC recipients and adds at most
     * one message for TO and one for CC, each grouping the invalid entries by kind.
     */
    protected void validateNotificationRecipients(TransitionBean transBean, WFRuleBean wfrule, WFNotificationBean notifyAction, EntityMessages em) throws Exception {
    	if (notifyAction != null){
	    	JSONArray invalidTOUsers = new JSONArray();
	    	JSONArray invalidCCUsers =  new JSONArray();
	    	
	    	if (notifyAction.getTOUsers() != null && notifyAction.getTOUsers().length() > 0 ){
		        JSONArray toUsers = notifyAction.getTOUsers();
		        invalidTOUsers = getInvalidNotificationUsers(toUsers);
	    	}
	    	
	    	if (notifyAction.getCCUsers() != null && notifyAction.getCCUsers().length() > 0 ) {
		        JSONArray ccUsers = notifyAction.getCCUsers();
		        invalidCCUsers = getInvalidNotificationUsers(ccUsers);
	    	}
	
	    	JSONArray invalidTOOrgRoles = new JSONArray();
	    	JSONArray invalidCCOrgRoles = new JSONArray();
	    	
	    	if (notifyAction.getTOOrgRoles() != null && notifyAction.getTOOrgRoles().length() > 0 ){
		        JSONArray toRoles = notifyAction.getTOOrgRoles();
		        invalidTOOrgRoles = getInvalidNotificationOrgRoles(toRoles);
	    	}
	    	
	    	if (notifyAction.getCCOrgRoles() != null ){
		        JSONArray ccRoles = notifyAction.getCCOrgRoles();
		        invalidCCOrgRoles = getInvalidNotificationOrgRoles(ccRoles);
	    	}
	    	
	    	JSONArray invalidToPlaceHolders = new JSONArray();
	    	JSONArray invalidCCPlaceHolders = new JSONArray();
	    	
	    	if (notifyAction.getTOPlaceholders() != null) {
	    		JSONArray toPlaceholders = notifyAction.getTOPlaceholders();
	    		invalidToPlaceHolders = getInvalidNotificationPlaceHolders(toPlaceholders);
	    	}
	    	
	    	if (notifyAction.getCCPlaceholders() != null) {
	    		JSONArray ccPlaceholders = notifyAction.getCCPlaceholders();
	    		invalidCCPlaceHolders = getInvalidNotificationPlaceHolders(ccPlaceholders);
	    	}
	    	
	    	// The values name the transition, rule and template, and include only the recipient
	    	// kinds that had invalid entries.
	    	if (invalidToPlaceHolders.length() > 0 || invalidTOUsers.length() > 0 || invalidTOOrgRoles.length() > 0) {
				JSONObject messageObj = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, wfrule, "transition", "after_rules");
				
				JSONObject notify = new JSONObject();
				if(invalidToPlaceHolders.length() >0)
					notify.put("notify_placeholders", invalidToPlaceHolders);
				if(invalidTOUsers.length() >0)
					notify.put("notify_users", invalidTOUsers);
				if(invalidTOOrgRoles.length()>0)
					notify.put("notify_org_roles", invalidTOOrgRoles);
				valObj.put("notify_to", notify);
				valObj.put("action", new JSONObject().put("notification_template", notifyAction.getNotificationTemplate()));
				messageObj.put("values",new JSONArray().put(valObj));
				messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj, "transitions.after.after_rules.actions.notification_action.notify_to"));
			}
	    	if (invalidCCPlaceHolders.length() > 0 || invalidCCUsers.length() > 0 || invalidCCOrgRoles.length() > 0) {
				JSONObject messageObj = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, wfrule, "transition", "after_rules");
				
				JSONObject notify = new JSONObject();
				if(invalidCCPlaceHolders.length() >0)
					notify.put("notify_placeholders", invalidCCPlaceHolders);
				if(invalidCCUsers.length() >0)
					notify.put("notify_users", invalidCCUsers);
				if(invalidCCOrgRoles.length()>0)
					notify.put("notify_org_roles", invalidCCOrgRoles);
				valObj.put("notify_cc", notify);
				valObj.put("action", new JSONObject().put("notification_template", notifyAction.getNotificationTemplate()));
				messageObj.put("values",new JSONArray().put(valObj));
				messageObj.put("display_message", LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
				em.addMessageObj(new Message(MessageType.FAILED, 4001, messageObj, "transitions.after.after_rules.actions.notification_action.notify_cc"));
			}
    	}
    }
    
    /**
     * A user with an id is invalid unless the cached user record has an SDUser row whose STATUS is
     * ACTIVE, ignoring case; users without an id are not checked.
     */
    protected JSONArray getInvalidNotificationUsers(JSONArray notificationUsers) throws Exception {
    	JSONArray invalidUsers = new JSONArray();
    	if (notificationUsers != null && notificationUsers.length() > 0) {
	    	for (int i = 0; i < notificationUsers.length(); i++) {
		        JSONObject user = notificationUsers.getJSONObject(i);
				if (user.has("id") && !JSONObject.NULL.equals(user.getLong("id"))) {
					DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(user.getLong("id"));
					if (!(userDO != null && userDO.containsTable("SDUser") && ((String) userDO.getFirstValue("SDUser", "STATUS")).equalsIgnoreCase("ACTIVE"))) {
						invalidUsers.put(user);
					}
				}
		    }
    	}
    	return invalidUsers;
    }
    
    /**
     * Role ids 1 and 2 are always accepted; any other role is invalid when its display-name lookup
     * returns just the id as text, such as "17" for id 17.
     */
    protected JSONArray getInvalidNotificationOrgRoles(JSONArray notificationOrgRoles) throws Exception {
    	JSONArray invalidOrgRoles = new JSONArray();
    	if (notificationOrgRoles != null && notificationOrgRoles.length() > 0) {
			for (int i = 0; i < notificationOrgRoles.length(); i++) {
		        JSONObject role = notificationOrgRoles.getJSONObject(i);
				if (role.getLong("id") != 1 && role.getLong("id") != 2 && RoleUtils.getInstance().getRoleDisplayNameFromId(role.getLong("id")).equals(role.getLong("id") + "")) {
					invalidOrgRoles.put(role);
				}
		    }    			
    	}
    	return invalidOrgRoles;
    }
    
    /**
     * A placeholder with an id is invalid when no display name is found for it.
     */
    protected JSONArray getInvalidNotificationPlaceHolders(JSONArray notificationPlaceHolders) throws Exception {
    	JSONArray invalidPlaceHolders = new JSONArray();
    	if (notificationPlaceHolders != null && notificationPlaceHolders.length() > 0) {
	    	for (int i = 0; i < notificationPlaceHolders.length(); i++) {
		        JSONObject placeholder = notificationPlaceHolders.getJSONObject(i);
				if (placeholder.has("id") && !JSONObject.NULL.equals(placeholder.getLong("id")) 
						&& ServiceDeskUtil.getInstance().getPlaceHolderName(placeholder.getLong("id"), "DISPLAY_NAME") == null) {
					invalidPlaceHolders.put(placeholder);
				}
		    }
    	}
    	return invalidPlaceHolders;
    }
    
    /**
     * Builds the "values" object that error messages use to point at a transition and optionally a
     * rule; each is identified by id when present, otherwise by key, along with its name, and the
     * rule also gets a localized stage label. For transition id 5 named Assign and no rule the
     * result is {"transition":{"id":5,"name":"Assign"}}.
     */
    protected JSONObject getTransitionAndRuleDetailsForError(TransitionBean transBean, WFRuleBean rule, String transitionKey, String ruleKey) throws Exception {
    	JSONObject valObj = new JSONObject();
    	if (transBean != null) {
    		if (transBean.getId() != null) {
    			valObj.put(transitionKey, new JSONObject().put("id", transBean.getId()).put("name", transBean.getName()));
    		} else if (transBean.getKey() != null) {
    			valObj.put(transitionKey, new JSONObject().put("key", transBean.getKey()).put("name", transBean.getName()));
    		}
    	}
    	if (rule != null) {
    		JSONObject ruleObj = new JSONObject();
    		if (rule.getId() != null) {
    			ruleObj.put("id", rule.getId());
    			ruleObj.put("name",rule.getRuleName());
    		}
    		else if (rule.getKey() != null) {
    			ruleObj.put("key", rule.getKey());
    			ruleObj.put("name",rule.getRuleName());
    		}
    		// A stage key other than the three known ones leaves the label key empty.
    		String i18nKey="";
			if("before_rule".equalsIgnoreCase(ruleKey)) {
				i18nKey="common.before";
    		} else if("during_rules".equalsIgnoreCase(ruleKey)) {
    			i18nKey="common.during";
    		} else if("after_rules".equalsIgnoreCase(ruleKey)) {
    			i18nKey="common.after";
    		}
			valObj.put("rule_type", LifeCycleUtil.getI18NedMessage(i18nKey));
    		valObj.put("rule", ruleObj);
    	}
		return valObj;
    }
    
    
    
    /**
     * Checks each field update of an action: the field must be known to the action validator for
     * the rule's module entity, and its value must then pass validateFieldValue; a rejected value
     * is reported with the exception's own error code.
     */
    protected void validateRuleFieldUpdateActions(WFActionBean actionBean, JSONObject ruleActionMetaInfo, TransitionBean transBean, EntityMessages em, WFRuleBean ruleBean) throws Exception {
		JSONArray fieldUpdateArr = actionBean.getFieldUpdateActions();
		// The entity comes from the name held in the rule's module object.
		Entity entity = Entity.getByName(ruleBean.getRuleModule().optString("name"));
		WFActionValidator actionValidatorInstance = getActionValidatorInstance();
		HashMap<String,Object> validatedFieldMap = new HashMap<String,Object>();
		for (int i = 0; i < fieldUpdateArr.length(); i++) {
			EntityBeanObject fieldActionBean = (EntityBeanObject) fieldUpdateArr.getJSONObject(i);
			String fieldName = fieldActionBean.getString("name");
			Object fieldValue = fieldActionBean.get("value");
			// The fields validated so far are passed as a read-only view, so the lookup cannot
			// change them.
			Pair<Field,JSONObject> pairObj = actionValidatorInstance.isValidField(fieldName, fieldName, entity, ruleActionMetaInfo,
					Collections.<String, Object>unmodifiableMap(validatedFieldMap));
			if (pairObj != null) {
				Field f = pairObj.getLeft();
				try {
					actionValidatorInstance.validateFieldValue(fieldName, entity, fieldValue, f, pairObj.getRight(),validatedFieldMap);
				} catch (SDPAPIException sdapiEx) {
					JSONObject messageObject = new JSONObject();
					JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, ruleBean, "transition", "during_rules");
					valObj.put("field", fieldName);
					valObj.put("value", fieldValue);
					messageObject.put("values", new JSONArray().put(valObj));
					messageObject.put("display_message",LifeCycleUtil.getI18NedMessage("admin.lifecycle.invalid.value.specified"));
					em.addMessageObj(new Message(MessageType.FAILED,sdapiEx.getErrorCode(), messageObject,
								"transitions.during.during_rules.actions.field_update.value"));
				}
				// Every known field is recorded, even when its value was rejected, so the map
				// handed to later fields holds all known fields seen so far.
				validatedFieldMap.put(fieldName, fieldValue);
			} else {
				JSONObject messageObject = new JSONObject();
				JSONObject valObj = getTransitionAndRuleDetailsForError(transBean, ruleBean, "transition", "during_rules");
				valObj.put("field", fieldName);
				messageObject.put("values", new JSONArray().put(valObj));
				messageObject.put("display_message",LifeCycleUtil.getI18NedMessage("sdp.api.invalid.fields"));
				em.addMessageObj(new Message(MessageType.FAILED,4001, messageObject,"transitions.during.during_rules.actions.field_update.field"));
			}
			
		}
	}
    
    /**
     * Module hook: the node entities that may currently be used; validateAllNodes rejects any
     * other node except Start and End.
     */
    protected abstract Collection getAllActiveNodeEntities() throws Exception;

    /**
     * Module hook: of the node entities being dropped from the stored lifecycle, those still in
     * use, returned as values for the NODE_USED_IN_MODULE message; an empty array lets the removal
     * pass.
     */
    protected abstract JSONArray getNodeEntitiesInUse(Long lifeCycleId, LifeCycleGraph lifeCycleGraph, ArrayList<Long> oldNodeEntityIds) throws Exception;
    
	/**
	 * Fetches the validator registered for the wfaction entity, used for field update actions.
	 */
	protected WFActionValidator getActionValidatorInstance() throws Exception{
    	return ((WFActionValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("wfaction")));
	}
	
	/**
	 * A new criteria validator on each call, built for the entity named by module as set by the
	 * latest getInstance.
	 */
	protected WorkFlowCriteriaValidator getCriteriaValidatorInstance() throws Exception{
    	return new WorkFlowCriteriaValidator(Entity.getByName(module), null);
    }
    
}
