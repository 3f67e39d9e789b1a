/*
 * Before a timer stage is added or updated, its during-rule and after-rule lists are prepared for
 * saving in the same way. A map from rule id to association id is built from the old bean's list.
 * Each new association naming one of those rules gets that old association id written into its
 * "id", so the existing association is carried over. When the client sent the list, each entry
 * also gets a 1-based stage_rule_order taken from its position.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.entity.Entity;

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
        if(eventType == EventType.ADD || eventType == EventType.UPDATE) {
            //During Rules
            JSONArray duringRules = newBean.getDuringRules();
            // On ADD there is no old bean, so the map is empty and no ids are carried over.
            HashMap<Long, Long> ruleIdMap = getRuleIdMap(oldBean != null ? oldBean.getDuringRules() : null);
            for (int i = 0; i < duringRules.length(); i++) {
                EntityBeanObject associationEntityBean = (EntityBeanObject) duringRules.getJSONObject(i);
                // Entries without a rule object get no id but still get an order below.
                if (associationEntityBean.has("rule") && associationEntityBean.getJSONObject("rule") != null) {
                    Long ruleId = associationEntityBean.getJSONObject("rule").getLong("id");
                    if (ruleIdMap.containsKey(ruleId)) {
                        associationEntityBean.put("id", ruleIdMap.get(ruleId));
                    }
                }
                // Order follows array position only when the client supplied during_rules, so
                // three rules get orders 1, 2, 3; otherwise existing orders are left untouched.
                if(newBean.isUserGivenField("during_rules")){
                    associationEntityBean.put("stage_rule_order", i+1);
                }
            }

            //After Rules
            JSONArray afterRules = newBean.getAfterRules();
            // The map is rebuilt from the old after_rules, so ids never cross between the during
            // and after lists.
            ruleIdMap = getRuleIdMap(oldBean != null ? oldBean.getAfterRules() : null);
            for (int i = 0; i < afterRules.length(); i++) {
                EntityBeanObject associationEntityBean = (EntityBeanObject) afterRules.getJSONObject(i);
                if (associationEntityBean.has("rule") && associationEntityBean.getJSONObject("rule") != null) {
                    Long ruleId = associationEntityBean.getJSONObject("rule").getLong("id");
                    if (ruleIdMap.containsKey(ruleId)) {
                        associationEntityBean.put("id", ruleIdMap.get(ruleId));
                    }
                }
                if(newBean.isUserGivenField("after_rules")){
                    associationEntityBean.put("stage_rule_order", i+1);
                }
            }
        }
    }

    /**
     * Converts the array with org.json toList into maps and returns rule id to association id. For
     * example, [{id:10, rule:{id:5}}] gives {5=10}.
     */
    private HashMap<Long, Long> getRuleIdMap(JSONArray rules) throws Exception{
        ArrayList ruleList = (rules != null && rules.length() > 0) ? (ArrayList) rules.toList() : new ArrayList<>();
        HashMap<Long, Long> ruleMap = new HashMap<>();
        ruleList.stream().forEach((ruleAssociation) -> {
            HashMap ruleAssociationMap = (HashMap) ruleAssociation;
            // computeIfPresent replaces the nested rule map with its id, or removes the "rule" key
            // when that id is missing, because a null result drops the entry.
            ruleAssociationMap.computeIfPresent("rule", (key, val) ->val != null && val instanceof HashMap && ((HashMap)val).containsKey("id") && ((HashMap)val).get("id") != null ?((HashMap)val).get("id") : null);
            // Entries lacking either a rule id or their own association id are left out of the
            // map.
            if (ruleAssociationMap.containsKey("rule") && ruleAssociationMap.get("rule")!=null && ruleAssociationMap.containsKey("id") && ruleAssociationMap.get("id")!=null) {
                Long ruleId = Long.valueOf(ruleAssociationMap.get("rule").toString());
                // If two associations name the same rule, the later one wins, since put
                // overwrites.
                ruleMap.put(ruleId, ruleAssociationMap.containsKey("id") ?  Long.valueOf(ruleAssociationMap.get("id").toString()) : null);
            }
        });
        return ruleMap;
    }

}
