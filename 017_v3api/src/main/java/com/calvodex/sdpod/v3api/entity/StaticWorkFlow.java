/*
 * Workflow built from static JSON config, where each object may give the operations it applies to,
 * a criteria rule, an action object and a mode. On an entity event, evaluate maps the event type
 * to an operation name and checks it against that list. On a match it wraps the entity and its old
 * and new beans in bindings, then either evaluates the rule, which is built with this workflow as
 * its dispatcher, or fires the actions directly. fire runs each configured action dispatcher in
 * order.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.action.NotificationActionDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaticWorkFlow implements WorkFlow{
    /**
     * Returns null for a null array, otherwise one workflow per object, in array order.
     */
    public static List<WorkFlow> getWorkFlowsFromConfig(JSONArray workflows) {
        if(workflows == null) {
            return null;
        }
        List<WorkFlow> flows = new ArrayList<>(workflows.length());
        for(int i = 0; i < workflows.length(); i++) {
            JSONObject obj = workflows.getJSONObject(i);
            flows.add(new StaticWorkFlow(obj));
        }
        return flows;
    }
    
    private JSONArray operations = null;
    private Rule rule = null;
    private JSONObject action = null;
    private List<ActionDispatcher> actions = null;
    private boolean preaction = false;

    public StaticWorkFlow(JSONObject config) {
        init(config);
    }
    
    public JSONArray getOperations() {
        return operations;
    }
    
    private void init(JSONObject config) {
        if (config.has("operation")) {
            operations = config.optJSONArray("operation");
        }
        if (config.has("criteria")) {
            // The rule is given this workflow as dispatcher, so the rule can call fire on it.
            rule = new Rule.Builder().withExpression(
                    RuleParser.fromJSONObject(config.getJSONObject("criteria"))).withDispatcher(this).build();
        }
        if (config.has("action")) {
            this.action = config.getJSONObject("action");
            actions = new ArrayList<ActionDispatcher>(1);
            Iterator iter = action.keys();
            while (iter.hasNext()) {
                String actionStr = iter.next().toString();
                // Only the "notify" key yields a dispatcher; any other action key is skipped.
                if (actionStr.equals("notify")) {
                    actions.add(new NotificationActionDispatcher(action.getJSONObject(actionStr)));
                }
            }
        }
        if (config.has("mode")) {
            // Any mode other than "pre-action" leaves preaction false.
            preaction = "pre-action".equals(config.optString("mode"));
        }
    }

    @Override
    public boolean evaluate(EntityEvent event) {
        if (isOperationMatches(getOperationName(event))) { 
            VariableHolder bindings = new EntityDOHolder(event.getEntity(), event.old_ro_beanobj, event.new_beanobj);
            // With a rule, the result is the rule's verdict; without one, the actions fire at once
            // and the event counts as matched.
            if (rule != null) {
                return rule.eval(bindings);
            } else {
                fire(bindings);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCascading() {
        return true;
    }
    
    /**
     * ADD maps to "add" and UPDATE to "edit"; a type named "operation" in any case uses the
     * request's convenience operation name; any other type gives its name in lower case, so DELETE
     * gives "delete".
     */
    private String getOperationName(EntityEvent event) {
        if (event.getType() == EventType.ADD) {
            return "add";
        } else if(event.getType() == EventType.UPDATE) {
            return "edit";
        } else if(event.getType().name().equalsIgnoreCase("operation")) {
            return event.request.convenienceOperationName ;
        }
        return event.getType().name().toLowerCase();
    }
    
    @Override
    public boolean isPreAction() {
        return this.preaction;
    }

    private boolean isOperationMatches(String oper) {
        // No operation list means every operation matches; otherwise names are compared ignoring
        // case.
        if (operations == null) {
            return true;
        }
        for (int i = 0; i < operations.length(); i++) {
            if (oper.equalsIgnoreCase(operations.getString(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void fire(VariableHolder bindings) {
        if(actions != null) {
            for(ActionDispatcher ad :actions) {
                ad.fire(bindings);
            }
        }
    }

    @Override
    public void executePostActions(EntityEvent event) {
    
    }
}
