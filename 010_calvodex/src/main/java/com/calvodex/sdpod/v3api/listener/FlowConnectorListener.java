/*
 * Handles connector updates and deletes. On update, each attribute on the new connector takes the
 * id of the old attribute of the same type, so saved attributes keep their existing ids. On
 * delete, the source and target statements are recorded for history in the parent request's
 * workflow transient object before the rows go. After an update that drops or swaps the
 * transition, or after deleting a connector that has one, the old transition is deleted through
 * the internal delete API, and a failure is logged rather than thrown.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowConnectorListener implements EntityListener {

    protected static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowConnectorListener.class.getSimpleName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(EventType.UPDATE.equals(event.getType()))
        {
            FlowConnectorBean oldConn = (FlowConnectorBean) event.old_ro_beanobj;
            FlowConnectorBean newConn = (FlowConnectorBean) event.new_beanobj;

            // Maps each attribute type on the old connector to its stored id; a repeated type
            // keeps the last id seen.
            HashMap<FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES, Long> attrDetails = new HashMap<>();
            if(oldConn.getAttributes() != null) {
                JSONArray attrArr = oldConn.getAttributes();
                for (int i = 0, attrArrLen = attrArr.length(); i < attrArrLen; i++)
                {
                    JSONObject obj = attrArr.getJSONObject(i);
                    FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.getValueFromJSON(obj);
                    attrDetails.put(attr, obj.getLong("id"));
                }
            }
            if(newConn.getAttributes() != null) {
                JSONArray attrArr = newConn.getAttributes();
                for (int i = 0, attrArrLen = attrArr.length(); i < attrArrLen; i++) {
                    JSONObject obj = attrArr.getJSONObject(i);
                    FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_CONNECTOR_ATTRIBUTES.getValueFromJSON(obj);
                    // An attribute type absent from the old connector yields null, and org.json's
                    // put with null removes "id", so that attribute is saved without an id.
                    obj.put("id", attrDetails.get(attr));
                }
            }
        }
        else if(EventType.DELETE.equals(event.getType()))
        {
            FlowConnectorBean oldConn = (FlowConnectorBean) event.old_ro_beanobj;
            if(event.getType() == EventType.DELETE)
            {
                Field stmtfield = EntityFields.getFieldByName(event.getEntity(), "source_statement");
                // History is recorded only when both ends are present; the ids go in as source
                // then target.
                if(oldConn.getSourceStatement() != null && oldConn.getTargetStatement() != null) {
                    Long[] stmtIds = {oldConn.getSourceStatement().getId(), oldConn.getTargetStatement().getId()};
                    storeStatementDataForHistory(event.request, stmtfield.getRefEntity(), stmtIds);
                }
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        WF_LOGGER.log(event.getType().toString() +" - Connector id - "+(event.new_beanobj != null ? event.new_beanobj.getId() : event.old_ro_beanobj.getId()));
        FlowConnectorBean oldConn = (FlowConnectorBean) event.old_ro_beanobj;
        FlowConnectorBean newConn = (FlowConnectorBean) event.new_beanobj;
        Long transIdToDel = null;
        if(EventType.UPDATE.equals(event.getType()))
        {
           // Example: old transition 10 and new transition 11 deletes 10; old 10 with no new
           // transition deletes 10; the same id on both sides deletes nothing.
           if(oldConn.isTransition() && (!newConn.isTransition() || (newConn.isTransition() && !oldConn.getTransition().getId().equals(newConn.getTransition().getId())))){
                transIdToDel = oldConn.getTransition().getId();
            }
        }
        else if(EventType.DELETE.equals(event.getType()) && oldConn.isTransition())
        {
            transIdToDel = oldConn.getTransition().getId();

        }
        if(transIdToDel != null)
        {
            Field transitionfield = EntityFields.getFieldByName(event.getEntity(), "transition");
            InternalAPICallDetail.InternalAPICallResult transitionDeleteCall = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(transitionfield.getRefEntity(),transIdToDel).buildAndInvoke();
            if(!transitionDeleteCall.isAPICallSuccessfull())
            {
                JSONObject resultJson = transitionDeleteCall.getResultJSON();
                JSONObject errorMsg = resultJson.optJSONObject("response_status");
                // The failure reason is only logged, so the connector change still stands.
                WF_LOGGER.log(Level.SEVERE,"Transition deletion failed. Reason : "+errorMsg + " TransitionId: "+transIdToDel);
            }
        }

    }

    /**
     * Does nothing unless the request is a sub-request. Otherwise it fetches the statements by id
     * through the internal list API and adds each one not already keyed in the parent request's
     * history map. Earlier records win, and statements shared by several deleted connectors are
     * stored once.
     */
    private void storeStatementDataForHistory(APIRequest currentApiRequest,Entity statementEntity, Long[] statementIds)
    {
        if(currentApiRequest.isSubRequest())
        {
            JSONArray searchCriteria = new JSONArray();
            // The criterion matches statements whose id is any of the given ids.
            searchCriteria.put(new JSONObject().put("field","id").put("values", new JSONArray(statementIds)).put("condition", "is"));

            InternalAPICallDetail.InternalAPICallResult statementGetListCall = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(statementEntity,searchCriteria).buildAndInvoke();
            APIRequest.SubApiRequest subApiRequest = (APIRequest.SubApiRequest) currentApiRequest;
            APIRequest parentRequest = subApiRequest.getParentRequest();
            WFRuleTransientObject transientObject =  WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(parentRequest);

            if(statementGetListCall.isAPICallSuccessfull())
            {
                JSONArray resultArr = new JSONArray(statementGetListCall.getOutputData());
                HashMap map = transientObject.getStatementsDataForHistory();

                for(int i=0,resultLen=resultArr.length();i<resultLen;i++)
                {
                    // Items of the output array are cast directly to statement beans, so the list
                    // call must return beans rather than plain JSON.
                    FlowStatementBean bean = (FlowStatementBean) resultArr.get(i);
                    if(!map.containsKey(bean.getId()))
                    {
                        transientObject.addToStatementObjForHistory(bean);
                    }
                }
            }
        }
    }
}
