/*
 * Switches a maintenance record between enabled and suspended, and writes the matching history
 * rows. handlePMOperation loads the record through the maintenance handler with a GET and rejects
 * completed records. It then asks the scheduler to resume or suspend, saves the new state with an
 * UPDATE, and records the change. A history entry is one MaintenanceHistory row plus
 * MaintenanceHistoryDiff rows, which point to it through HISTORYID. These rows are either added to
 * a DataObject the caller passes in or built and stored on the spot.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MaintenanceBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.MaintenanceHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MaintenanceUtil {

    private static MaintenanceUtil maintenanceUtil = null;

    private static final Logger LOGGER = Logger.getLogger(MaintenanceUtil.class.getName());

    /**
     * Creates the shared instance on first call and then returns it. The class has no instance
     * fields, so any instance behaves the same.
     */
    public static MaintenanceUtil getInstance() throws Exception {
        if (maintenanceUtil == null) {
            maintenanceUtil = new MaintenanceUtil();
        }
        return maintenanceUtil;
    }

    /**
     * Handles the "enable" and "suspend" operations on the maintenance record apiRequest.entityId.
     * Any failure is collected in em, and the finally block attaches em to er even on the early
     * returns. Any other operation name returns the plain "Maintenance" response with no data and
     * no failure.
     */
    public APIResult handlePMOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("Maintenance");
        JSONObject response_json = new JSONObject();
        try {
            Long id = apiRequest.entityId;
            String operationName = apiRequest.convenienceOperationName;
            InputData currentData = apiRequest.inputData;
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            Entity mEntity = Entity.getByName("maintenance");
            MaintenanceHandler handler = (MaintenanceHandler) mEntity.getHandlerInstance();
            String desc = "";
            // Loads the current record with an internal GET through the same handler; its outcome
            // and bean are then read from request.er.
            InputData inputData = new InputData(null, mEntity, id);
            APIRequest request = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
            handler.handleAPICall(request);
            MaintenanceBean mBean = null;
            com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(userID);
            // A failed load is reported with the autherror message and code 4001, and nothing is
            // changed.
            if (request.er.getFinalStatus() != MessageType.SUCCESS) {
                em.addFailure(new SDPAPIException(bnd.getString("sdp.request.invalidoperation.autherror"), 4001));
                return new APIResult(er);
            }
            mBean = (MaintenanceBean) request.er.getData();
            Integer enableStatus = mBean.getInt("maintenancestate");
            // optLong returns 0 when the scheduler JSON has no "id", so a record without one sends
            // schedule_id 0 to the scheduler.
            Long scheduleId = mBean.getScheduler().optLong("id");
            if (enableStatus == MaintenanceConstants.MAINTENANCE_STATE_COMPLETED) {
                em.addFailure(new SDPAPIException(bnd.getString("maintenance.completed.error"), 4001));
                return new APIResult(er);
            }
            // A non-empty "comments" value in the input becomes the history description; otherwise
            // the description stays the empty string.
            if (currentData.getInputJSON() != null && currentData.getInputJSON().has("comments")) {
                String descrptn = currentData.getInputJSON().get("comments").toString();
                if (!descrptn.isEmpty() && !descrptn.contentEquals("")) {
                    desc = descrptn;
                }
            }
            if ("enable".equals(operationName)) {
                er = new EntityOrRelationshipResponse("enable");
                // Enabling is refused only when the state is already 1; a state of 0 goes on, and
                // a state of 2 was already rejected above.
                if (enableStatus == MaintenanceConstants.MAINTENANCE_STATE_ENABLE) {
                    em.addFailure(new SDPAPIException(bnd.getString("maintenance.enable.error"), 4001));
                } else {
                    // The scheduler is resumed first, and the stored state is changed only if that
                    // call succeeds; the scheduler change is not reversed if the UPDATE below
                    // fails.
                    if(handleEnableStatus(scheduleId, true)) {
                        mBean.setMaintenanceState(MaintenanceConstants.MAINTENANCE_STATE_ENABLE);
                        InputData data = InputData.getInputDataForCustomOperation(mBean, mEntity, id);
                        request = APIRequest.getInstance(data, null, true, EntityOperation.UPDATE);
                        // The operation name is cleared so this UPDATE request does not carry a
                        // custom operation name.
                        request.convenienceOperationName = null;
                        handler.handleAPICall(request);
                        if (request.er.getFinalStatus() == MessageType.SUCCESS) {
                            response_json.put("message", bnd.getString("maintenance.enabled"));
                            response_json.put("id", id.toString());
                            er.setData(response_json);
                            // The history records the move from suspended to active, using message
                            // keys as the previous and current values.
                            handleMaintenanceStateHistory(null, id, desc, "state.suspended", "sdp.contract.listViewI.active");
                        } else {
                            em.addFailure(new SDPAPIException(bnd.getString("maintenance.enable.failed"), 4001));
                        }
                    } else {
                        em.addFailure(new SDPAPIException(bnd.getString("maintenance.enable.failed"), 4001));
                    }
                }
            } else if ("suspend".equals(operationName)) {
                er = new EntityOrRelationshipResponse("suspend");
                // Suspending is refused only when the state is already 0, so a record in state 1
                // is the only one that reaches the scheduler call.
                if (enableStatus == MaintenanceConstants.MAINTENANCE_STATE_DISABLE) {
                    em.addFailure(new SDPAPIException(bnd.getString("maintenance.suspend.error"), 4001));
                } else {
                    if(handleEnableStatus(scheduleId, false)) {
                        mBean.setMaintenanceState(MaintenanceConstants.MAINTENANCE_STATE_DISABLE);
                        InputData data = InputData.getInputDataForCustomOperation(mBean, mEntity, id);
                        request = APIRequest.getInstance(data, null, true, EntityOperation.UPDATE);
                        request.convenienceOperationName = null;
                        handler.handleAPICall(request);
                        if (request.er.getFinalStatus() == MessageType.SUCCESS) {
                            response_json.put("message", bnd.getString("maintenance.suspended"));
                            response_json.put("id", id.toString());
                            er.setData(response_json);
                            // This mirrors the enable branch, with the history values reversed:
                            // active to suspended.
                            handleMaintenanceStateHistory(null, id, desc, "sdp.contract.listViewI.active", "state.suspended");
                        } else {
                            em.addFailure(new SDPAPIException(bnd.getString("maintenance.suspend.failed"), 4001));
                        }
                    } else {
                        em.addFailure(new SDPAPIException(bnd.getString("maintenance.suspend.failed"), 4001));
                    }
                }
            }
        } catch (Exception e) {
            // An exception is logged and added as a failure, so the caller still gets an APIResult
            // and no exception.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            em.addFailure(e);
        } finally {
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Only writes a state-change history entry into the caller's dobj, which the caller must
     * persist; it does not touch the scheduler. State 2 records complete to active, 0 records
     * suspended to active, and any other value writes nothing. A null maintennaceState throws
     * NullPointerException when it is unboxed for the comparison.
     */
    public void handleEnableStatus(DataObject dobj, APIRequest apiRequest, Integer maintennaceState) throws Exception {

        if(maintennaceState == 2) {
            handleMaintenanceStateHistory(dobj, apiRequest.entityId, "", "sdp.admin.statusDef.complete", "sdp.contract.listViewI.active");
        } else if(maintennaceState == 0) {
            handleMaintenanceStateHistory(dobj, apiRequest.entityId, "", "state.suspended", "sdp.contract.listViewI.active");
        }
    }

    /**
     * Sends the "schedule_action_put" convenience operation to the scheduler with input such as
     * {"schedule_id": 42, "operation": "resume"}, or "suspend" when is_enable is false. It returns
     * true only when the final status is SUCCESS. A null is_enable throws NullPointerException on
     * unboxing.
     */
    public boolean handleEnableStatus(Long scheduleId, Boolean is_enable) throws Exception {
        JSONObject inputData = new JSONObject();
        inputData.put("schedule_id", scheduleId);
        if(is_enable) {
            inputData.put("operation", "resume");
        } else {
            inputData.put("operation", "suspend");
        }
        APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation("scheduler", null, null, EntityOperation.UPDATE, inputData, APIContext.getLoggedInUserId(), "schedule_action_put", null, true, true, false, false, null, Boolean.FALSE).result;
        if(apiResult.er.getFinalStatus() == MessageType.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When dObj is null, a new DataObject is built and stored here; otherwise the two rows are
     * only added, and the caller must store dObj. The history row is added first, and its
     * HISTORYID is then read back so the diff row can point to it.
     */
    public void handleMaintenanceStateHistory(DataObject dObj, Long maintenanceId, String description, String prev_status, String curr_status) throws Exception {
        boolean can_persist = false;
        if(dObj == null) {
            dObj = ResourcesUtil.getInstance().constructDataObject();
            can_persist =true;
        }
        Row maintenanceStateRow = constructMaintenanceHistoryRow("maintenancestate_update", maintenanceId, description);
        dObj.addRow(maintenanceStateRow);
        Row maintenanceStateDiffRow = constructMaintenanceHistoryDiffRow(maintenanceStateRow.get("HISTORYID"), "maintenancestate", prev_status, curr_status);
        dObj.addRow(maintenanceStateDiffRow);
        if(can_persist){
            ResourcesUtil.getInstance().add(dObj);
        }
    }

    /**
     * Always builds and stores its own DataObject: one "schedule_update" history row with a null
     * description, plus one diff row per FieldDiff in the transient "schedulerFieldDiff" list. An
     * empty list stores only the history row, and a missing list throws NullPointerException in
     * the loop.
     */
    public void handleMaintenanceScheduleHistory(APIRequest apiRequest)throws Exception{
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row scheduleHistoryRow=constructMaintenanceHistoryRow("schedule_update", apiRequest.entityId,null);
        dObj.addRow(scheduleHistoryRow);
        ArrayList<FieldDiff> fieldDiffArrayList=(ArrayList<FieldDiff>)apiRequest.getTransientValue("schedulerFieldDiff");
        for(FieldDiff diff: fieldDiffArrayList) {
            Row scheduleHistoryDiffRow = constructMaintenanceHistoryDiffRow(scheduleHistoryRow.get("HISTORYID"), diff.getFieldOrColName(), diff.getOldValue(), diff.getNewValue());
            dObj.addRow(scheduleHistoryDiffRow);
        }
        ResourcesUtil.getInstance().add(dObj);
    }

    /**
     * OPERATIONTIME is the current epoch time in milliseconds. OPERATIONOWNERID falls back to the
     * system user when there is no logged-in user id, so the owner column is filled in either way.
     */
    public Row constructMaintenanceHistoryRow(String operation, Long maintenanceId,String description) throws Exception {
        Row maintenanceHistoryRow = new Row("MaintenanceHistory");
        maintenanceHistoryRow.set("MAINTENANCEID",maintenanceId);
        maintenanceHistoryRow.set("OPERATION",operation);
        maintenanceHistoryRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
        Long userId=ServiceDeskUtil.getInstance().getUserId();
        if(userId==null){
            userId=ServiceDeskUtil.getInstance().getSystemUser();
        }
        maintenanceHistoryRow.set("OPERATIONOWNERID", userId);
        maintenanceHistoryRow.set("DESCRIPTION",description);
        return maintenanceHistoryRow;
    }

    /**
     * The previous and current values are stored as given; for state changes they are message keys
     * rather than the numeric state codes.
     */
    public Row constructMaintenanceHistoryDiffRow(Object historyId, String colName, Object prev_value, Object current_value) throws Exception{
        Row maintenanceHistoryDiffRow = new Row("MaintenanceHistoryDiff");
        maintenanceHistoryDiffRow.set("HISTORYID", historyId);
        maintenanceHistoryDiffRow.set("COLUMNNAME",colName);
        maintenanceHistoryDiffRow.set("PREV_VALUE",prev_value);
        maintenanceHistoryDiffRow.set("CURRENT_VALUE",current_value);
        return maintenanceHistoryDiffRow;
    }
}
