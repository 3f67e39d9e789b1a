/*
 * Keeps a timer stage's rule associations tied to their stored records across saves, and clears
 * out its actions when the stage is deleted. Before an add or update, each incoming during-rule
 * and after-rule association is matched to the old one by rule id, and the old association id is
 * reused. Entries are renumbered when the caller supplied that list. After a delete, the stage's
 * non-reusable workflow actions are gathered and deleted in one call. getRuleIdMap builds the
 * rule-id-to-association-id lookup used before saving.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;

public class TimerStageListener implements EntityListener {

    private static Logger logger = Logger.getLogger(TimerStageListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

        EventType eventType = event.getType();
        Entity entity = event.request.entity;
        TimerStageBean oldBean = (TimerStageBean) event.old_ro_beanobj;
        TimerStageBean newBean = (TimerStageBean) event.new_beanobj;
        if (eventType == EventType.ADD || eventType == EventType.UPDATE) {
            JSONArray newRules = newBean.getDuringRules();
            // On an add there is no old bean, so the lookup is empty and no ids are copied.
            JSONArray oldRules = oldBean != null ? oldBean.getDuringRules() : null;

            HashMap<Long, Long> ruleIdMap = getRuleIdMap(oldRules);

            if(newRules != null){
                for(int i=0; i < newRules.length(); i++){
                    EntityBeanObject ruleAssociationBean = (EntityBeanObject) newRules.getJSONObject(i);
                    if (ruleAssociationBean.has("rule") && ruleAssociationBean.getJSONObject("rule") != null) {
                        Long ruleId = ruleAssociationBean.getJSONObject("rule").getLong("id");
                        if(ruleIdMap.containsKey(ruleId)) {
                            // Copying the stored association id onto the incoming entry ties it to
                            // the existing association for the same rule.
                            ruleAssociationBean.put("id",ruleIdMap.get(ruleId));
                        }
                    }
                    if(newBean.isUserGivenField("during_rules")){
                        // Order is the 1-based array position, only when the caller sent
                        // during_rules; for example the third entry gets 3. Otherwise incoming
                        // order values stay untouched.
                        ruleAssociationBean.put("stage_rule_order",i+1);
                    }
                }
            }
            JSONArray newRuleArr = newBean.getAfterRules();
            JSONArray oldRuleArr = oldBean != null ? oldBean.getAfterRules() : null;

            // The lookup is rebuilt from the old after-rules, so ids are matched only within the
            // same list.
            ruleIdMap = getRuleIdMap(oldRuleArr);

            if(newRuleArr != null){
                for(int i=0; i < newRuleArr.length(); i++){
                    EntityBeanObject ruleAssociationBean = (EntityBeanObject) newRuleArr.getJSONObject(i);
                    if (ruleAssociationBean.has("rule") && ruleAssociationBean.getJSONObject("rule") != null) {
                        Long ruleId = ruleAssociationBean.getJSONObject("rule").getLong("id");
                        if(ruleIdMap.containsKey(ruleId))
                            ruleAssociationBean.put("id",ruleIdMap.get(ruleId));
                    }
                    if(newBean.isUserGivenField("after_rules")){
                        ruleAssociationBean.put("stage_rule_order",i+1);
                    }
                }
            }
        }



    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if (EventType.DELETE.equals(event.getType())) {
            TimerStageBean oldBean = (TimerStageBean) event.old_ro_beanobj;
            //Action
            ArrayList<Long> wfActions = new ArrayList<>();
            JSONArray oldActionArr = oldBean.getActions();

            if ( oldActionArr != null && !oldActionArr.isEmpty() ) {
                oldActionArr.forEach( actionObj -> {
                    WFActionBean wfActionBean = (WFActionBean) actionObj;
                    // Only actions whose reusable flag is false are collected; reusable ones are
                    // left in place.
                    if ( !wfActionBean.getIsReusabe() ) { //Non-reusable actions to be deleted
                        wfActions.add( wfActionBean.getId() );
                    }
                });
                // Runs whenever the old array is non-empty, even if every action was reusable and
                // the list is empty.
                WorkFlowRuleUtil.deleteWFActions(wfActions);
            }
        }
    }

    private HashMap<Long, Long> getRuleIdMap(JSONArray rules) throws Exception {
        ArrayList ruleList = rules != null && rules.length() > 0 ? (ArrayList) rules.toList() : new ArrayList<>();
        HashMap<Long, Long> ruleMap = new HashMap<>();
        ruleList.stream().forEach( ruleAssociation -> {
            HashMap ruleAssociationMap = (HashMap)ruleAssociation;
            // Replaces the nested rule object with its id; when that id is absent the function
            // returns null, which removes the key, so the entry fails the check below. For example
            // {"id":7,"rule":{"id":42}} becomes {"id":7,"rule":42}.
            ruleAssociationMap.computeIfPresent("rule", (key, val) -> val != null && (val instanceof HashMap)
                    && ((HashMap) val).containsKey("id") && ((HashMap) val).get("id") != null ? ((HashMap) val).get("id") : null);

            if ( ruleAssociationMap.containsKey("rule") && ruleAssociationMap.get("rule") != null && ruleAssociationMap.containsKey("id") && ruleAssociationMap.get("id") != null ) {
                Long ruleId = Long.valueOf(ruleAssociationMap.get("rule").toString());
                // Continuing the example, this maps 42 to 7; if two associations share a rule id,
                // the later one wins.
                ruleMap.put(ruleId, ruleAssociationMap.containsKey("id") ? Long.valueOf(ruleAssociationMap.get("id").toString()) : null);
            }
        });
        return ruleMap;
    }
}
