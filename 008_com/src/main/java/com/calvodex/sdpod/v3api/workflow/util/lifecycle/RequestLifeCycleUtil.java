package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request module's life cycle: its nodes are request statuses (StatusDefinition), a life cycle serves the request
 * templates associated with it (Lifecycle_Template_Map; ISDRAFT while only its draft names them), and a request keeps
 * its life cycle and the transition that brought it to its status in WorkOrder.LIFECYCLEID and CURRENT_TRANSITIONID
 * (the fields lifecycle, current_transition, status and template of the request entity, as the module's
 * request_lifecycle_conf.json names them).
 */
public class RequestLifeCycleUtil extends LifeCycleUtil {

	private static final String TEMPLATE_MAP = "Lifecycle_Template_Map";

	protected RequestLifeCycleUtil() {
	}

	public static RequestLifeCycleUtil getInstance() {
		return new RequestLifeCycleUtil();
	}

	/**
	 * The pending status that a request in nodeEntityID resumes to: when the current status is pending with its clock
	 * stopped (on hold) or not connected to the end, the status it came from (the source of its current transition,
	 * else its template's default status), when that status is pending, runs the clock and is reachable from here;
	 * else the first status reachable from here that is pending and runs the clock. Null when none qualifies, or when
	 * the current status is pending with its clock running.
	 */
	@Override
	public Long getNextResumeNodeEntityID(LifeCycleInstanceData lifeCycleInstanceData, Long nodeEntityID, Object personalityData) throws Exception {
		if (lifeCycleInstanceData == null || nodeEntityID == null) {
			return null;
		}
		HdServiceDeskUtil statuses = HdServiceDeskUtil.getInstance();
		boolean isPending = statuses.getIsPending(nodeEntityID);
		boolean isStopClock = statuses.getStatusStopClock(nodeEntityID);
		if (isPending && !isStopClock) {
			return null;
		}
		ArrayList<Long> reachable = lifeCycleInstanceData.getNextConnectedNodeEntityIds(nodeEntityID);
		boolean isConnectedToEnd = lifeCycleInstanceData.getNodeEntityIdsConnectedToEnd().contains(nodeEntityID);
		if (isPending || !isConnectedToEnd) {
			Long previous = null;
			Object transitionID = personalityData instanceof JSONObject ? ((JSONObject) personalityData).opt("current_transition") : null;
			if (transitionID != null && !JSONObject.NULL.equals(transitionID) && !transitionID.toString().isEmpty()) {
				TransitionBean transition = lifeCycleInstanceData.getTransitionBeanFromMap(Long.valueOf(transitionID.toString()));
				if (transition != null) {
					previous = lifeCycleInstanceData.getNodeEntityID(transition.getSourceNodeID());
					if (getStartNode().getLong("entity_id") == previous.longValue()) {
						return null;
					}
				}
			}
			if (previous == null) {
				JSONObject defaultNode = getDefaultNodeEntityValueInTemplate(getTemplateIDForEntity(personalityData));
				previous = defaultNode != null ? defaultNode.getLong("entity_id") : null;
			}
			if (previous != null && statuses.getIsPending(previous) && !statuses.getStatusStopClock(previous) && reachable.contains(previous)) {
				return previous;
			}
			return null;
		}
		for (Long next : reachable) {
			if (next > 0 && statuses.getIsPending(next) && !statuses.getStatusStopClock(next)) {
				return next;
			}
		}
		return null;
	}

	@Override
	public Long getLifeCycleID(Long moduleEntityID) throws Exception {
		if (moduleEntityID == null) {
			return null;
		}
		return (Long) getRequestValue(moduleEntityID, "WorkOrder", "LIFECYCLEID");
	}

	/**
	 * The life cycle the request's bean refers to, else (the bean not carrying the field) the one stored for its id.
	 */
	@Override
	public Long getLifeCycleID(Object personalityData) throws Exception {
		EntityBeanObject bean = (EntityBeanObject) personalityData;
		if (bean == null) {
			return null;
		}
		if (bean.has("lifecycle")) {
			return getReferredID(bean.opt("lifecycle"));
		}
		return getLifeCycleID(bean.getId());
	}

	/**
	 * The published, active life cycle that serves the template, or null.
	 */
	@Override
	public Long getLifeCycleForTemplate(Long templateID) throws Exception {
		if (templateID == null) {
			return null;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(TEMPLATE_MAP));
		query.addJoin(new Join(TEMPLATE_MAP, "Lifecycle", new String[] {"LIFECYCLEID"}, new String[] {"LIFECYCLEID"}, QueryConstants.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(TEMPLATE_MAP, "*"));
		query.setCriteria(new Criteria(Column.getColumn(TEMPLATE_MAP, "TEMPLATEID"), templateID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(TEMPLATE_MAP, "ISDRAFT"), false, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("Lifecycle", "ISPUBLISHED"), true, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("Lifecycle", "ISENABLED"), true, QueryConstants.EQUAL)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		return dobj.containsTable(TEMPLATE_MAP) ? (Long) dobj.getFirstValue(TEMPLATE_MAP, "LIFECYCLEID") : null;
	}

	/**
	 * The templates associated with the life cycle, by its draft (isDraft) or as published: each its id and name.
	 */
	@Override
	public JSONArray getTemplatesForLifeCycle(LifeCycleBean lcBean, boolean isDraft) throws Exception {
		JSONArray templates = new JSONArray();
		if (lcBean == null || lcBean.getLifeCycleID() == null) {
			return templates;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(TEMPLATE_MAP));
		query.addJoin(new Join(TEMPLATE_MAP, "RequestTemplate_List", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, QueryConstants.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(TEMPLATE_MAP, "*"));
		query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		query.setCriteria(new Criteria(Column.getColumn(TEMPLATE_MAP, "LIFECYCLEID"), lcBean.getLifeCycleID(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(TEMPLATE_MAP, "ISDRAFT"), isDraft, QueryConstants.EQUAL)));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		if (dobj.containsTable("RequestTemplate_List")) {
			Iterator rows = dobj.getRows("RequestTemplate_List");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				templates.put(new JSONObject().put("id", row.get("TEMPLATEID")).put("name", row.get("TEMPLATENAME")));
			}
		}
		return templates;
	}

	@Override
	protected Long getTemplateIDForEntity(Object personalityData) throws Exception {
		EntityBeanObject bean = (EntityBeanObject) personalityData;
		if (bean == null) {
			return null;
		}
		if (bean.has("template")) {
			return getReferredID(bean.opt("template"));
		}
		return bean.getId() != null ? (Long) getRequestValue(bean.getId(), "WorkOrder", "TEMPLATEID") : null;
	}

	@Override
	protected Long getCurrentNodeEntityValue(Object personalityData) throws Exception {
		EntityBeanObject bean = (EntityBeanObject) personalityData;
		if (bean == null) {
			return null;
		}
		if (bean.has("status")) {
			return getReferredID(bean.opt("status"));
		}
		return bean.getId() != null ? (Long) getRequestValue(bean.getId(), "WorkOrderStates", "STATUSID") : null;
	}

	@Override
	public Entity getNodeEntity() {
		return Entity.getByName("status");
	}

	@Override
	public Field getTemplateAssociationField() {
		return EntityFields.getFieldByName(Entity.getByName("lifecycle"), "request_templates");
	}

	/**
	 * The statuses a request may move to (get_connected_nodes) are listed for those who create or modify requests;
	 * the other operations are open to whoever the entity's rules let in.
	 */
	@Override
	public Boolean isAuthorizedConvenienceOperation(APIRequest apiRequest) throws Exception {
		if ("get_connected_nodes".equals(apiRequest.convenienceOperationName)) {
			return HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CreateRequests")
					|| HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests");
		}
		return true;
	}

	/**
	 * What a transition of the request's life cycle may use: the placeholders its before stage may be kept to, the
	 * request's fields (by name, each with its type; a reference field is a lookup) for mandatory and optional fields,
	 * rule criteria and field updates, and the actions the module's life cycle conf dispatches before the save
	 * (during) and after it (after).
	 */
	@Override
	public JSONObject getMetaInfoObject(LifeCycleBean lcBean) throws Exception {
		JSONObject fields = new JSONObject();
		for (Field field : EntityFields.getFields(Entity.getByName(module))) {
			if (field.isIdentifier() || field.isInternal() || field.isGroupHolder() || field.isCollection()) {
				continue;
			}
			fields.put(field.getName(), new JSONObject().put("type", field.getRefEntity() != null ? "lookup" : String.valueOf(field.getType())));
		}
		JSONArray placeholders = new JSONArray();
		DataObject placeholderDO = DataAccessUtil.getInstance().get("PlaceHolders", (Criteria) null);
		if (placeholderDO.containsTable("PlaceHolders")) {
			Iterator rows = placeholderDO.getRows("PlaceHolders");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				placeholders.put(new JSONObject().put("id", row.get("PLACEHOLDERID")).put("name", row.get("NAME")));
			}
		}
		JSONObject duringActions = new JSONObject();
		JSONObject afterActions = new JSONObject();
		WorkFlowConfig.getWorkflowConf(module, WorkFlowConfig.WorkFlowType.LIFE_CYCLE).ifPresent(conf -> {
			for (WorkFlowConfig.ActionType type : WorkFlowConfig.ActionType.values()) {
				JSONObject actionMeta = WorkFlowConfig.ActionType.FIELD_UPDATE == type ? fields : new JSONObject();
				if (conf.getActionDispatcherClass(type, WorkFlowConfig.WorkFlowInvocationType.PRE_DB) != null) {
					duringActions.put(type.toString().toLowerCase(), actionMeta);
				}
				if (conf.getActionDispatcherClass(type, WorkFlowConfig.WorkFlowInvocationType.POST_DB) != null) {
					afterActions.put(type.toString().toLowerCase(), actionMeta);
				}
			}
		});
		return new JSONObject()
				.put("before", new JSONObject().put("placeholders", placeholders).put("rule_criteria", fields))
				.put("during", new JSONObject().put("mandatory_fields", fields).put("optional_fields", fields)
						.put("rule_criteria", fields).put("rule_action", duringActions))
				.put("after", new JSONObject().put("rule_criteria", fields).put("rule_action", afterActions));
	}

	/**
	 * The requests of the life cycle (those of entityIds only, when given) leave it: their life cycle and current
	 * transition are cleared.
	 */
	@Override
	public void dissociateLifeCycleAndEntities(Long lifeCycleID, Long[] entityIds) throws Exception {
		UpdateQuery update = new UpdateQueryImpl("WorkOrder");
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "LIFECYCLEID"), lifeCycleID, QueryConstants.EQUAL);
		if (entityIds != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityIds, QueryConstants.IN));
		}
		update.setCriteria(criteria);
		update.setUpdateColumn("LIFECYCLEID", null);
		update.setUpdateColumn("CURRENT_TRANSITIONID", null);
		ResourcesUtil.getInstance().update(update);
	}

	/**
	 * A new life cycle's first draft, when its input gives no nodes: the start and the end node.
	 */
	@Override
	public void modifyDraftJSONForNewLifeCycle(LifeCycleBean lcBean) throws Exception {
		if (lcBean.getNodes() == null || lcBean.getNodes().length() == 0) {
			JSONObject start = new JSONObject(getStartNode().toString()).put("key", NODE_START);
			JSONObject end = new JSONObject(getEndNode().toString()).put("key", NODE_END);
			lcBean.setNodes(new JSONArray().put(start).put(end));
		}
		lcBean.setHasDraft(true);
	}

	@Override
	public Criteria getRuleAsCriteria(Rule rule) throws Exception {
		return ((AbstractEntityHandler) Entity.getByName(module).getHandlerInstance()).getCriteria(rule, null);
	}

	/**
	 * The status the template gives a new request, as the request templates keep their system fields' defaults (the
	 * STATUSID column of its RequestTemplate_Fields rows; one that names no current status gives "Open"): its id (as id
	 * and entity_id) and name; null for no template.
	 */
	@Override
	public JSONObject getDefaultNodeEntityValueInTemplate(Long templateID) throws Exception {
		if (templateID == null) {
			return null;
		}
		DataObject fieldsDO = DataAccessUtil.getInstance().get("RequestTemplate_Fields",
				new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateID, QueryConstants.EQUAL));
		Long statusID = null;
		if (fieldsDO.containsTable("RequestTemplate_Fields")) {
			Iterator rows = fieldsDO.getRows("RequestTemplate_Fields");
			while (rows.hasNext() && statusID == null) {
				statusID = (Long) ((Row) rows.next()).get("STATUSID");
			}
		}
		String statusName = getStatusName(statusID);
		if (statusName == null) {
			statusID = HdServiceDeskUtil.getInstance().getStatusID("Open");
			statusName = getStatusName(statusID);
		}
		return statusID == null ? null : new JSONObject().put("id", statusID).put("entity_id", statusID).put("name", statusName);
	}

	/**
	 * A node's name: start or end, else the name of its status.
	 */
	@Override
	public String getNodeName(Long nodeId) throws Exception {
		if (nodeId == null) {
			return null;
		}
		DataObject nodeDO = DataAccessUtil.getInstance().get("Node", new Criteria(Column.getColumn("Node", "NODEID"), nodeId, QueryConstants.EQUAL));
		if (!nodeDO.containsTable("Node")) {
			return null;
		}
		Long entityID = (Long) nodeDO.getFirstValue("Node", "ENTITYID");
		if (entityID != null && entityID.equals(getStartNode().getLong("entity_id"))) {
			return getStartNode().getString("name");
		}
		if (entityID != null && entityID.equals(getEndNode().getLong("entity_id"))) {
			return getEndNode().getString("name");
		}
		String statusName = getStatusName(entityID);
		return statusName != null ? statusName : (String) nodeDO.getFirstValue("Node", "NAME");
	}

	@Override
	protected JSONArray getFieldsRequriedForConnectedNodesAPI(Long lifeCycleID, Long nodeEntityID, JSONObject listInfo) {
		return new JSONArray().put("name").put("in_progress").put("stop_timer");
	}

	protected String getStatusName(Long statusID) throws Exception {
		if (statusID == null) {
			return null;
		}
		DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition",
				new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, QueryConstants.EQUAL));
		return statusDO.containsTable("StatusDefinition") ? (String) statusDO.getFirstValue("StatusDefinition", "STATUSNAME") : null;
	}

	private Object getRequestValue(Long workOrderID, String table, String column) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "WORKORDERID"), workOrderID, QueryConstants.EQUAL));
		return dobj.containsTable(table) ? dobj.getFirstValue(table, column) : null;
	}

	private static Long getReferredID(Object reference) {
		if (reference == null || JSONObject.NULL.equals(reference)) {
			return null;
		}
		if (reference instanceof JSONObject) {
			Object id = ((JSONObject) reference).opt("id");
			return id == null || JSONObject.NULL.equals(id) ? null : Long.valueOf(id.toString());
		}
		return Long.valueOf(reference.toString());
	}
}
