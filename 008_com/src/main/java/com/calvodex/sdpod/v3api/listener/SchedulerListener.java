/*
 * After a schedule sub-entity is saved, this builds schedule properties from the parent API
 * request and the saved bean, stores the schedule details, and links the resulting data object to
 * the parent entity. The three SchedulerUtil calls run in that order because each uses the
 * previous result.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.SchedulerUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerListener implements EntityListener {

    private static Logger logger = Logger.getLogger(SchedulerListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "afterDBEvent : starts");
        EntityBeanObject inputJSON = event.new_beanobj;
        // The cast requires the event to come from a sub-request nested under a parent request.
        APIRequest parentRequest = ((APIRequest.SubApiRequest) event.request).getParentRequest();
        HashMap prop = SchedulerUtil.getInstance().getScheduleProperties(parentRequest, inputJSON);
        logger.log(Level.FINE, "afterDBEvent : prop - {0}", prop);
        DataObject resultDO = SchedulerUtil.getInstance().addScheduleDetails(inputJSON, prop);
        logger.log(Level.FINE, "afterDBEvent : resultDO - {0}", resultDO);
        SchedulerUtil.getInstance().addParentRelatedEntries(event, resultDO);
        logger.log(Level.INFO, "afterDBEvent : ends");
    }   
}
