/*
 * Fans entity events out to external subscriptions. After any save, it lists enabled subscriptions
 * whose events contain a key made from the entity name and the event type. It then queues one
 * external-integration job per match, carrying the old, new and differing values.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionListener implements EntityListener
{    
   private static Logger logger = Logger.getLogger(SubscriptionListener.class.getName());
   
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        // The listing asks for at most 100 rows, along with the total count.
        JSONObject list_info = new JSONObject();
        list_info.put("get_total_count", true);
        list_info.put("row_count", 100);
        
        // For example, an entity named Request with an event type that prints as ADD yields
        // request_add, which is matched against each subscription's events field.
        String eventValue = event.getEntity().getName().toString().toLowerCase()+"_"+event.getType().toString().toLowerCase();
        JSONObject search_value = new JSONObject().put("field", "events").put("condition", "contains").put("values", eventValue).put("logical_operator", "AND");
        // Both criteria are joined with AND, so disabled subscriptions are not returned.
        JSONObject search_enabled = new JSONObject().put("field", "is_enabled").put("condition", "=").put("values", "true").put("logical_operator", "AND");
        list_info.put("search_criteria", new JSONArray().put(search_value).put(search_enabled));
        
        JSONArray subscriptionResponseJSON = SDPAPIUtil.getJSONArrayForEntity("subscription", list_info, null, false, false);
        
        for (int i=0;i<subscriptionResponseJSON.length();i++) {
            JSONObject subscription = subscriptionResponseJSON.getJSONObject(i);
            Long actionId=subscription.getJSONObject("service").getLong("id");
            
            // The field values are the same for every subscription. Only the service id used as
            // actionID and the is_override flag differ in the metadata.
            JSONObject fieldValues = new JSONObject().put("module", eventValue).put("oldValue", event.old_ro_beanobj).put("newValue", event.new_beanobj).put("diffValues", event.differingValues);
            JSONObject metainfo = new JSONObject().put("actionID", actionId).put("module", eventValue).put("fieldValues",fieldValues).put("from","subscription").put("is_override", subscription.getBoolean("is_override"));

            JSONObject jobInputJson = new JSONObject();
            jobInputJson.put("EXECUTORTYPE","external_integration");
            jobInputJson.put("service","subscription");
            jobInputJson.put("data",metainfo);

            // Each match is queued as a one-time job for the external action executor rather than
            // being run inside this listener.
            JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
        }
    }
    
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

}
