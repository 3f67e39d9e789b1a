/*
 * Workflow-rule entity listener that fills derived fields on a rule and its actions before the
 * database write. When the order field is read-only and not editable, it takes the next order from
 * the entity's handler for adds, group changes and sub-rule updates. For adds and updates it
 * clears execute-on-first-match when there is no criteria, then numbers, names and links each
 * action. After the write, it calls an overridable hook and, for bulk adds, clears two request
 * transient values. The event methods are final, so subclasses change behaviour through
 * beforeDBProcess and afterDBProcess.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFRuleHandler;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONArray;

public class WFRuleListener implements EntityListener {
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(WFRuleListener.class.getName());

	@Override
	public final void beforeDBEvent(EntityEvent event) throws Exception {
		// The operation info is logged before any processing, so it is written even when
		// beforeDBProcess throws.
		WF_LOGGER.logOperationInfo();
		beforeDBProcess(event);
	}

	@Override
	public final void afterDBEvent(EntityEvent event) throws Exception {
		afterDBProcess(event);
		
		// Cleared only for bulk ADD requests; other bulk operations and single requests keep both
		// transient values after the hook returns.
		if (event.request.isBulkOperation()) {
			if (event.request.operation == EntityOperation.ADD) {
				event.request.setTransientValue("WFRULE_TRANSIENT_OBJECT", null);
				event.request.setTransientValue("WORKFLOW_META_DETAILS", null);
			}
		}
	}

	public void beforeDBProcess(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		Entity entity = event.request.entity;

		// Unchecked casts: an event carrying beans that are not WFRuleBean throws
		// ClassCastException here.
		WFRuleBean oldBean = (WFRuleBean) event.old_ro_beanobj;
		WFRuleBean newBean = (WFRuleBean) event.new_beanobj;

		Field orderField = entity.getFieldByName("order");
		// An order is generated only when the field exists, is read-only and is not editable. It
		// then applies on ADD, when differingValues contains group and the new group is non-null,
		// or on UPDATE of a sub-rule.
		if (orderField != null && orderField.isReadOnly() && !orderField.isEditable()) {
			if (eventType == EventType.ADD || (event.differingValues != null && event.differingValues.containsKey("group") && newBean.getRuleGroup() != null) || (eventType == EventType.UPDATE && newBean.isSubRule())) {
				APIHandler handler = entity.getHandlerInstance();
				Long orderId = ((WFRuleHandler) handler).getNextRuleOrderID(newBean);
				newBean.setRuleOrder(orderId);
			}
		}

		if (eventType == EventType.ADD || eventType == EventType.UPDATE) {
			// A rule with null or empty criteria cannot keep executeOnFirstMatch. For example,
			// criteria "" with the flag true is stored with the flag false.
			if ((newBean.getCriteria() == null || newBean.getCriteria().length() == 0) && newBean.isExecuteOnFirstMatch()) {
				newBean.setExecuteOnFirstMatch(false);
			}

			JSONArray actions = newBean.getActions();

			if (actions != null) {
				for (int i = 0; i < actions.length(); i++) {
					WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
					// The rule's module is copied only onto actions without an id; actions that
					// already have an id keep their module.
					if (!actionBean.has("id") && newBean.getRuleModule() != null) {
						actionBean.setModule(newBean.getRuleModule());
					}

					// Order is the 1-based array position and overwrites any supplied value, so
					// the third action always gets order 3.
					actionBean.setOrder(i + 1);

					// Except for approval and sdp_action types, the name is rebuilt as rule name,
					// underscore, action type, so a rule Escalate with an action type notify gets
					// Escalate_notify.
					if (!WorkFlowConfig.ActionType.APPROVAL_ACTION.getActionAPIName().equals(actionBean.getActionType()) && !"sdp_action".equals(actionBean.getActionType())) {
						actionBean.setName(newBean.getRuleName() + "_" + actionBean.getActionType());
					}

					// The rule id is written onto actions only on UPDATE, using the id already on
					// the new bean.
					if (eventType == EventType.UPDATE) {
						actionBean.setRuleId(newBean.getId());
					}
				}
			}
		}
	}

	/**
	 * Empty hook, run by afterDBEvent before the bulk-add cleanup; subclasses override it for
	 * post-write work.
	 */
	public void afterDBProcess(EntityEvent event) throws Exception {
	}
}
