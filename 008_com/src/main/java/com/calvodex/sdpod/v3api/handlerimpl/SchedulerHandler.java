/*
 * Handles scheduler entity API calls. On add and edit, it builds or updates the DataObject through
 * the inherited logic, fills generated values, then registers a schedule handler for it through
 * SchedulerUtil. An add that arrives under a parent UPDATE first deletes the existing schedule
 * found by name, so the new schedule replaces it. The schedule_action_put convenience operation
 * sets ADMIN_STATUS on Task_Input rows directly and builds its own response. Every other operation
 * goes to the inherited handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.SchedulerUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerHandler extends DefaultEntityHandler {
    
    private static Logger logger = Logger.getLogger(SchedulerHandler.class.getName());

    public SchedulerHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    protected DataObject convertToDO(final APIRequest apiRequest) throws Exception {
        logger.log(Level.INFO, "convertToDO starts"); 
        DataObject superDO = super.convertToDO(apiRequest);
        // Generated values are filled before the schedule handler is added, so the handler
        // receives the DataObject with them already present.
        superDO=DataAccessUtil.getInstance().fillGeneratedValues(superDO);
        SchedulerUtil.getInstance().addScheduleHandler(superDO,apiRequest,entity);
        
        return superDO;
    }
    
    @Override
    protected void updateDOForEdit(final APIRequest apiRequest,DataObject dObj) throws Exception{
        logger.log(Level.INFO, "updateDOForEdit starts");
        super.updateDOForEdit(apiRequest, dObj);
        // Same order as convertToDO: inherited edit, then generated values, then schedule handler
        // registration on the resulting object.
        dObj=DataAccessUtil.getInstance().fillGeneratedValues(dObj);
        logger.log(Level.FINE, "updateDOForEdit :: apiRequest.inputData.getInputJSON().getJSONObject(scheduler) : {0}", apiRequest.inputData.getInputJSON().getJSONObject("scheduler"));
        SchedulerUtil.getInstance().addScheduleHandler(dObj,apiRequest,entity);
                
    }
    @Override
    public void add(APIRequest apiRequest) {

        logger.log(Level.INFO,"add overridden");
        //deleting the existing schedule before adding new schedule
        APIRequest parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();     
        // The parent request's operation decides whether the old schedule is removed; only a
        // parent UPDATE triggers the delete.
        if(parentRequest.operation == EntityOperation.UPDATE){
            // A failure in the name lookup or the delete is logged at SEVERE and swallowed, and
            // the add still proceeds.
            try {
                String scheduleName = SchedulerUtil.getInstance().checkAndGetScheduleName(apiRequest);
                Long scheduleID = SchedulerUtil.getInstance().getScheduleIDByName(scheduleName);
                JSONObject status = new JSONObject();

                APIRequest delapiRequest = SDPAPIUtil.invokeDeleteAPI("scheduler", scheduleID, null, apiRequest.userId, true, true, false, null);
                // The delete result is only read for FINE-level logging; it does not affect the
                // add.
                status = delapiRequest.er.getResultJSON(EntityOperation.DELETE);  
                logger.log(Level.FINE, "add - status::"+ status);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        logger.log(Level.INFO,"add super.add()");
        super.add(apiRequest); 
    }

    /**
     * schedule_action_put (as a maintenance's enable and suspend call it): resumes ("resume") or suspends ("suspend")
     * the schedule that schedule_id names; its task inputs run again (ADMIN_STATUS 3) or no more (4).
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Only this convenience operation is handled here. For it, any "operation" value other
        // than "resume" or "suspend", including a missing one, fails with error 4001.
        if (!"schedule_action_put".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        JSONObject input = apiRequest.inputData.getInputJSON();
        String action = input.optString("operation");
        if (!"resume".equals(action) && !"suspend".equals(action)) {
            throw new SDPAPIException(4001, "operation");
        }
        // Selects every Task_Input row of the given schedule. If there are none, the loop does
        // nothing but the update call and the response still follow.
        Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), input.getLong("schedule_id"), QueryConstants.EQUAL);
        DataObject taskInputs = ResourcesUtil.getInstance().get("Task_Input", crit);
        Iterator rows = taskInputs.getRows("Task_Input");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("ADMIN_STATUS", "resume".equals(action) ? 3 : 4);
            taskInputs.updateRow(row);
        }
        // All changed rows are persisted in one update after the loop.
        ResourcesUtil.getInstance().update(taskInputs);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("scheduler");
        // The response echoes the schedule_id and operation from the input, with an empty message
        // set.
        er.setData(new JSONObject().put("schedule_id", input.get("schedule_id")).put("operation", action));
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }
}
