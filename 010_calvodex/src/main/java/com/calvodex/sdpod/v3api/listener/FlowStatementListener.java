/*
 * Keeps flow statement records consistent around database writes. Before an update, each new
 * attribute object is given the id of the old attribute of the same kind, so matching rows keep
 * their ids. After any write, the statement id is logged. After a delete, the statement's action
 * is removed through an internal delete API unless it is marked reusable. When a timer statement
 * is deleted during an update of its parent flow builder, the scheduled timer is also cleared.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowStatementListener implements  EntityListener{

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(FlowStatementListener.class.getSimpleName());

	/**
	 * Set to null and not read by any code here.
	 */
	String clientStatementId = null;
	
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
		// Only updates need attribute ids reconciled; adds and deletes pass through untouched.
		if(EventType.UPDATE.equals(event.getType())) {
			FlowStatementBean  bean = (FlowStatementBean) event.new_beanobj;
			FlowStatementBean oldBean = (FlowStatementBean) event.old_ro_beanobj;
			
			// Carry the existing attribute ids over to the matching updated attributes
			HashMap<FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES,Long> attrDetails = new HashMap<>();
			
			// Builds a map from attribute kind to its stored id. If the old list holds two
			// attributes of the same kind, the later one's id wins.
			if (oldBean.getAttributes() != null) {
				JSONArray attrArr = oldBean.getAttributes();
				int attrArrLen = attrArr.length();
				for (int i = 0; i < attrArrLen; i++) {
					JSONObject obj = attrArr.getJSONObject(i);
	
					FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
					
					// Each old attribute object must carry a numeric "id", or getLong throws and
					// the update is aborted.
					attrDetails.put(attr,obj.getLong("id"));
				}
			}
			
			if(bean.getAttributes() != null) {
				JSONArray attrArr = bean.getAttributes();
				int attrArrLen = attrArr.length();
				for (int i = 0; i < attrArrLen; i++) {
					JSONObject obj = attrArr.getJSONObject(i);
	
					FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attr = FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.getValueFromJSON(obj);
					
					// If the kind is absent from the old list, the map returns null, and
					// org.json's put with a null value removes "id", so the attribute is treated
					// as new. Example: old has kind A with id 12, and new has A and B, so A gets
					// 12 and B has no id.
					obj.put("id",attrDetails.get(attr));
				}
			}
			
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// On delete the new bean is null, so the id comes from the old read-only bean.
		WF_LOGGER.log(event.getType().toString() + " Statement id - "+((event.new_beanobj != null) ? event.new_beanobj.getId() : event.old_ro_beanobj.getId()));
		
		if (EventType.DELETE.equals(event.getType())) {
			
			WFActionBean wfActionBean = ((FlowStatementBean) event.old_ro_beanobj).getAction();
			
			// Reusable actions may be shared, so only non-reusable ones are deleted with the
			// statement.
			if (wfActionBean != null && ! wfActionBean.getIsReusabe()) {
				
				Long wfactionID = wfActionBean.getId();
				
				InternalAPICallDetail.InternalAPICallResult wfactionDeleteCallResult = InternalAPICallDetail
						.InternalAPICallBuilder
						.getBuilderForDeleteAPI(Entity.getByName("wfaction"), wfactionID)
						.buildAndInvoke();
				
				// A failed action delete is only logged and does not undo the statement delete.
				if (!wfactionDeleteCallResult.isAPICallSuccessfull()) {
	
					JSONObject resultJson =wfactionDeleteCallResult.getResultJSON();
					JSONObject errorMsg = resultJson.optJSONObject("response_status");
					
					WF_LOGGER.log(Level.SEVERE, "WFAction deletion failed. Reason : "+ errorMsg +" WFActionID: "+ wfactionID);
				}
			}
			
			if (event.getType() == EventType.DELETE) {
	            
				FlowStatementBean oldBean = (FlowStatementBean) event.old_ro_beanobj;
	            WFStatement.STATEMENT_TYPES flowStatementType = oldBean.getType();

	            if (flowStatementType == WFStatement.STATEMENT_TYPES.TIMER) {

                    /*
                     * Delete Event triggered while updating flow builder and
                     * clears the existing Timer node
                     */
	            	APIRequest req = (APIRequest) event.request;
					// Clears the timer only when this delete is a sub-request of a parent UPDATE,
					// which is how a rebuilt flow drops its old timer nodes.
					if (req.isSubRequest() && ((APIRequest.SubApiRequest) req).getParentRequest().operation == EntityOperation.UPDATE) {
						APIRequest parentReq = ((APIRequest.SubApiRequest) req).getParentRequest();
						// The parent request's current bean is the flow builder being updated; its
						// name identifies the timer's schedule.
						FlowBuilderBean flowBuilderBean = (FlowBuilderBean) parentReq.inputData.getCurrentBeanObject();
						String timerName = oldBean.getString("name");
						FlowBuilderUtil.clearScheduledTimerOnTimerNodeDelete(timerName, flowBuilderBean.getName(), oldBean.getId(), oldBean.getAction(), Entity.getByName(oldBean.getModuleName()));
					}
                }
			}
		}
	}

	/**
	 * Returns false, so a failed delete of a flow statement raises no notification.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

}
