/*
 * Prepares workflow rules before they are saved; the final hooks delegate to overridable process
 * methods, and after a bulk add the rule's transient objects are cleared. Before an add or update,
 * it assigns a rule order from the handler when the order field cannot be set by clients. It also
 * turns off first-match execution for rules without criteria, and numbers and names the rule's
 * nested actions.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WFRuleHandler;

import java.util.logging.Logger;

import org.json.JSONArray;

public class WFRuleListener implements EntityListener {

	private static Logger logger = Logger.getLogger(WFRuleListener.class.getName());

	@Override
	public final void beforeDBEvent(EntityEvent event) throws Exception {
		beforeDBProcess(event);
	}

	@Override
	public final void afterDBEvent(EntityEvent event) throws Exception {
		afterDBProcess(event);
		if (event.request.isBulkOperation()) {
			if (event.request.operation == EntityOperation.ADD) {
				// Clear the transient rule data after a bulk add
				event.request.setTransientValue("WFRULE_TRANSIENT_OBJECT", null);
				event.request.setTransientValue("WORKFLOW_META_DETAILS", null);
			}
		}
	}

	public void beforeDBProcess(EntityEvent event) throws Exception {
		EventType eventType = event.getType();
		Entity entity = event.request.entity;
		
		WFRuleBean oldBean = (WFRuleBean) event.old_ro_beanobj;
		WFRuleBean newBean = (WFRuleBean) event.new_beanobj;
		
		Field orderField = entity.getFieldByName("order");
		// The order is computed only when the field is read-only and not editable; a new rule, or
		// a group change to a non-null group, gets the next order id from the handler.
		if(orderField != null && orderField.isReadOnly() && !orderField.isEditable()) {
			if(eventType == EventType.ADD || ((event.differingValues != null) && event.differingValues.containsKey("group") && newBean.getRuleGroup() != null) ) {		
					APIHandler handler = entity.getHandlerInstance();
					Long orderId = ((WFRuleHandler)handler).getNextRuleOrderID(newBean);
					newBean.setRuleOrder(orderId);					
				}
			}
		
		if (eventType == EventType.ADD || eventType == EventType.UPDATE) {
			// A rule without criteria cannot keep execute-on-first-match, and null and zero-length
			// criteria are treated alike.
			if ((newBean.getCriteria() == null || newBean.getCriteria().length() ==0) && newBean.isExecuteOnFirstMatch()) {
				newBean.setExecuteOnFirstMatch(false);
			}	
			
			if(newBean.getActions() != null)
			{
				for(int i=0;i<newBean.getActions().length();i++)
				{
					WFActionBean actionBean = (WFActionBean) newBean.getActions().getJSONObject(i);
					// Actions lacking an id take the rule's module, while actions that already
					// have an id keep theirs.
					if(!actionBean.has("id") && newBean.getRuleModule() != null)
					{
						actionBean.setModule(newBean.getRuleModule());
					}
					// Order follows list position starting from 1, and the name is rebuilt on each
					// save; for example, rule R1 with action type T at index 0 gets order 1 and
					// name R1_T.
					actionBean.setOrder(i+1);
					actionBean.setName(newBean.getRuleName() + "_"+actionBean.getActionType());
				}
			}
		}
	}
	
	public void afterDBProcess(EntityEvent event) throws Exception {
	
	}

}
