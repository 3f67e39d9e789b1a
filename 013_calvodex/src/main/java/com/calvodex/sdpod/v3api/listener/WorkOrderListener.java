package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request-specific steps around the generic workflow listener stages: authorization, business
 * rules, pre-DB and post-DB handling.
 */
public class WorkOrderListener extends WorkFlowListener
{
	private static Logger logger = Logger.getLogger(WorkOrderListener.class.getName());
	
	@Override
	protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception
	{
		super.procedurePriorToAuthorizationFlows(event);
		
		//extract the WOTransObj.
		WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event).setResponseMessage(event.getEntityMessages());
	}
	
	@Override
	protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception
	{
		super.procedureBetweenAuthAndPreDBFlows(event);
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		// A pending service request added with an editor is put on hold while the editor is active
		if (EventType.ADD.equals(event.getType()) && newBean.getIsServiceRequest() && newBean.getReferEntityID("editor") != null) {
			Long newStatus = newBean.getStatusID();
			if(HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
				// The on-hold status is looked up by its name, so the new status depends on that
				// status name existing.
				Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
				newBean.setStatusID(statusId);
				newBean.setEditingStatus(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val());
			}
		}
		if (EventType.UPDATE.equals(event.getType()))
		{
			WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;
			WorkOrderUpdateAPIUtil.getInstance().validTechnicianCheckForRequestReopen(event.request, newBean, oldBean);
		}

		//Setting up the technician and status from before BR execution
		if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType()))
		{
			// Snapshot of status, technician and template before business rules run. Later steps
			// compare against it: validateStatusChangeinBR uses the status, and the post-BR
			// template cleanup uses the template. It is taken only for ADD and UPDATE, so those
			// later checks are limited to the same event types.
			woTransObj.setStatusBeforeBR(newBean.getStatusID());
			woTransObj.setTechBeforeApplyingBR(newBean.getTechnicianID());
			woTransObj.setTemplateIdBeforeBR(newBean.getTemplateID());   // Store current template before BR runs
		}
	}
	
	@Override
	protected boolean canExecuteWorkFlow(WorkFlowType workFlowType, WorkFlowInvocationType flowType, EntityEvent event,WorkFlowConfig entityWorkFlowConfig) throws Exception
	{
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);

		// Each skip flag can only veto its workflow type. Every other type, and any type not
		// skipped, is decided by the superclass.
		switch (workFlowType)
		{
			case BUSINESS_RULES :
				if (woTransObj.getSkipBusinessRules())
				{
					return false;
				}
				break;
			case CUSTOM_TRIGGER :
				if (woTransObj.getSkipCustomTrigger())
				{
					return false;
				}
				break;
			case SIMPLE_TIMERS :
				if (woTransObj.getSkipRequestSimpleTimer())
				{
					return false;
				}
				break;
		}

		return super.canExecuteWorkFlow(workFlowType, flowType, event,entityWorkFlowConfig);
	}
	
	//Handle the operations for the old request status which are specific to various workflows after workflow is executed
	@Override
	protected void handleWorkFlowSpecificProcess(EntityEvent event,WorkFlowInvocationType flowType,WorkFlowType workFlowType,WorkFlowExecutionIO workFlowExecutionIO,WorkFlowConfig entityWorkFlowConfig) throws Exception
	{
		super.handleWorkFlowSpecificProcess(event,flowType, workFlowType, workFlowExecutionIO,entityWorkFlowConfig);

		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		
		if (workFlowType == WorkFlowType.BUSINESS_RULES) {
			// Track what changed in BR
			if (workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
				WorkFlowOperationInfo workFlowOperationInfo = (WorkFlowOperationInfo) workFlowExecutionIO.getWorkFlowOperationInfo().get();
				Map<String, FieldDiff> diff = workFlowOperationInfo.getDifferingValuesForAppliedWorkFlow(workFlowType);
				// These flags are only ever set to true here. Once a business rule changes status
				// or template, the flag stays set for the rest of the event.
				if (diff.containsKey("status")) {
					woTransObj.setIsStatusChangedInBR(true);
				}
				if (diff.containsKey("template")) {
					woTransObj.setIsTemplateChangedInBR(true);
				}
			}
			
			WorkOrder newBean = (WorkOrder) event.new_beanobj;

			if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE))
			{
				// This is the status after business rules ran, checked against the snapshot taken
				// before them.
				Long statusFromBR = newBean.getStatusID();
				WorkOrderUpdateAPIUtil.getInstance().validateStatusChangeinBR(newBean, statusFromBR, woTransObj.getStatusBeforeBR(), event);
			}
		}
	}
	
	/**
	 * Any code which should be executed after execution of BR.
	 * @param event
	 * @throws Exception 
	 */
	protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception 
	{
		logger.log(Level.INFO, "Inside WorkOrderListener beforeDBEvent");
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		WorkOrder newBean = (WorkOrder) event.new_beanobj;

		if (event.getType().equals(EventType.UPDATE) )
		{
			JSONObject assignComments = newBean.getAssignComments();
			JSONObject noteComments = newBean.getNoteComments();

			// Assign comments and note comments are each queued as a separate ADD sub-request on
			// the notes field. A null or empty JSON object adds nothing.
			for(JSONObject noteJSON :  new JSONObject[]{assignComments, noteComments})
			{
				if(noteJSON != null && noteJSON.length() > 0)
				{
					InputData refEntityData = new InputData(noteJSON, null, Entity.getByName("request_note"), (Long) null, true);
					event.request.addSubRequest(event.getEntity().getFieldByName("notes"), refEntityData, false).operation = EntityOperation.ADD;
				}
			}
		}
		
		// Handle template changes after BR execution - only if template actually changed
		if (event.getType().equals(EventType.UPDATE) && woTransObj.getIsTemplateChangedInBR()) {
			// Failures here are logged and swallowed, so a problem cleaning template fields never
			// aborts the update itself.
			try {
				Long templateIdBeforeBR = woTransObj.getTemplateIdBeforeBR();
				Long currentTemplateId = newBean.getTemplateID();
				
				// Fields are removed only when the template moved from one non-null id to a
				// different one. A template set from or to null by a rule is left alone.
				if (templateIdBeforeBR != null && currentTemplateId != null && !templateIdBeforeBR.equals(currentTemplateId)) {
					// Handle both single and bulk operations - get the actual bean being processed
					APIRequest apiRequest = event.request;
					EntityBeanObject inputBean = null;
					
					// In a bulk request the input bean is found by matching the request id. If no
					// WorkOrder matches, inputBean stays null and nothing is removed.
					if (apiRequest.isBulkOperation()) {
						// For bulk operations, get the specific bean corresponding to current entity
						EntityBeanObject[] entityJSONArr = (EntityBeanObject[]) apiRequest.inputData.getBeanObjectArrayInInput();
						Long currentRequestId = newBean.getId();
						
						// Find the correct bean that matches our current request entity
						if (entityJSONArr != null && currentRequestId != null) {
							for (int i = 0; i < entityJSONArr.length; i++) {
								if (entityJSONArr[i] instanceof WorkOrder && currentRequestId.equals(entityJSONArr[i].getId())) {
									inputBean = entityJSONArr[i];
									break;
								}
							}
						}
					} else {
						// For single operations
						inputBean = (EntityBeanObject) apiRequest.inputData.getBeanObjectInInput();
					}
					
					if (inputBean != null) {
						// Remove obsolete template fields from input bean after BR template change
						WorkOrderUpdateAPIUtil.getInstance().removeOldTemplateFields(templateIdBeforeBR, currentTemplateId, (WorkOrder)inputBean, "add", true);
						logger.log(Level.INFO, "Removed obsolete template fields from input bean after BR template change. Old template: {0}, New template: {1}", 
								new Object[]{templateIdBeforeBR, currentTemplateId});
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while removing obsolete template fields from input bean after BR template change", e);
			}
		}
		
		if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE))
		{
			// This runs after the template cleanup above, so pre-DB handling sees the trimmed
			// input.
			WorkOrderAPIUtil.getInstance().invokePreDBHandlingsInBean(event);
		}
	}
	
	
	
	@Override
	public void procedurePriorToPostDBFlows(EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside WorkOrderListener afterDBEvent");
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		// Events other than ADD and UPDATE skip all request-specific handling and only run the
		// superclass step.
		if (!event.getType().equals(EventType.ADD) && !event.getType().equals(EventType.UPDATE))
		{
			super.procedurePriorToPostDBFlows(event);
			return;
		}
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		DataObject newDO = woTransObj.getDataObjectOfEntity();
		if (newDO != null) {
			WorkOrder fullWONewBean = null;
			// The internal GET runs as the system user so the full record can be read regardless
			// of the caller's permissions. The caller's id is restored in the finally block even
			// if the GET throws.
			Long currentUserID = APIContext.getAPIRequest().userId;

			try {
				APIContext.getAPIRequest().userId = ServiceDeskUtil.getInstance().getSystemUser();
				woTransObj.setSkipTransformForInternalGET(true);
				fullWONewBean = (WorkOrder) ((PreDefaultEntityHandler) event.getEntity().getHandlerInstance()).get((Long) newBean.getId(), newDO);
				woTransObj.setSkipTransformForInternalGET(false);
			} finally {
				APIContext.getAPIRequest().userId = currentUserID;
			}

			// The full stored record is merged into the event bean before the post-DB flows run.
			// When there is no DataObject, the bean stays as it was submitted.
			newBean.merge(fullWONewBean);
			RequestMLAUtil.getInstance().updateAndGetRequestDetailsBean(newBean);
		}

		// The superclass flows are called after the merge so they work on the complete bean.
		super.procedurePriorToPostDBFlows(event);

		if (event.getType().equals(EventType.ADD)) {
			WorkOrderAddAPIUtil.getInstance().invokePostDBHandlingForAdd(newBean, event);
		} else if (event.getType().equals(EventType.UPDATE)) {
			WorkOrderUpdateAPIUtil.getInstance().invokePostDBHandlingForUpdate(newBean, newDO, event);

			// current_user is put on the bean only for UPDATE. It is removed again after the
			// post-DB flows, so it never stays on the returned bean.
			Field field;
			field = event.request.entity.getFieldByName("current_user");
			newBean.putOpt("current_user", EntityBeanUtil.getTempObject(field.getRefEntity(), SDPAPIUtil.getCurrentUser()));
		}

	}

	
	/**
	 * Whether a notification is needed when a delete fails.
	 * @return false
	 */
	public boolean isNotificationNeededForDeleteFailure(){
		// Delete failures for requests never trigger a notification.
		return false; 
	}
	
	/**
	 * Handling after the post DB flows of the request.
	 * @param event
	 * @throws Exception 
	 */
	@Override
	protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception
	{
		super.procedureTrailingToPostDBFlows(event);

		logger.log(Level.INFO, "Inside PostDB operations method");

		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromEntityEvent(event);
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		WorkOrder oldBean = (WorkOrder) event.old_ro_beanobj;

		if (EventType.ADD.equals(event.getType()))
		{
			// A non-pending request gets the status notifications. A pending one instead updates
			// CMDB and, when an editor is set, sends the waiting IM to both editor and requester.
			if (!HdServiceDeskUtil.getInstance().getIsPending((Long) newBean.getStatusID()))
			{
				WorkOrderAPIUtil.getInstance().processStatusRelatedNotifications(newBean, event);
			}
			else
			{
				WorkOrderUtil.getInstance().updateCMDB("CreateRequest", newBean);
				if (newBean.getReferEntityID("editor") != null) {
					WorkOrderAPIUtil.getInstance().sendIMEditorNotification(newBean.getWorkOrderID(), "Auto_IM_RequestWaiting_Editor", newBean, newBean.getReferEntityID("editor"), null);
					WorkOrderAPIUtil.getInstance().sendIMEditorNotification(newBean.getWorkOrderID(), "Auto_IM_RequestWaiting_Requester", newBean, newBean.getReferEntityID("editor"), null);
				}
			}
			WorkOrderAPIUtil.getInstance().handleTaskOperations((Long) newBean.getId(), newBean, event, woTransObj);
			WorkOrderAPIUtil.getInstance().handleTechOnLeave(event, newBean, null);
			WorkOrderAPIUtil.getInstance().handleChecklistOperations((Long) newBean.getId(), newBean, event, woTransObj);
			logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} added.", newBean.getWorkOrderID());
		}
		else if (EventType.UPDATE.equals(event.getType()))
		{
			WorkOrderUpdateAPIUtil.getInstance().handleTaskOperations((Long) newBean.getWorkOrderID(), newBean, event, woTransObj);
			WorkOrderAPIUtil.getInstance().handleTechOnLeave(event, newBean, oldBean);
			
			// Site ids are compared through String.valueOf so two null ids count as equal and no
			// null check is needed.
			if(!String.valueOf(oldBean.getSiteID()).equals(String.valueOf(newBean.getSiteID()))){
				logger.log(Level.INFO, "Changing group and technician for associated tasks on change in site for workorder");
				TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(newBean.getSiteID(),newBean.getWorkOrderID(),"request");
			}
			// Copies resolution in the parent request to the linked requests when it is asked for
			if(woTransObj.getAddResolutionToLinkedRequests())
			{
				String resolutionContent = newBean.getResolution() == null ? null : newBean.getResolution().optString("content", null);

				// A resolution that is null or only whitespace is not copied.
				if(resolutionContent != null && !"".equals(resolutionContent.trim()) )
				{
					logger.log(Level.INFO, "Copying parent request resolution to linked requests");

					DataObject associatedSolutionDO = WorkOrderAPIUtil.getInstance().getAssociatedSolutionsDO(newBean.getId());

					JSONArray solutionIds = new JSONArray();
					JSONArray resolnAttArr = newBean.getResolutionAttachments();
					// A null attachment list is replaced by an empty array so the copy always gets
					// a non-null array.
					if(resolnAttArr == null){
						resolnAttArr = new JSONArray();
					}

					WorkOrderAPIUtil.getInstance().addParentRequestSolutionsToList(associatedSolutionDO, solutionIds);

					ArrayList notProcessedRequests = WorkOrderAPIUtil.getInstance().copyResolutionToLinkedRequests(newBean.getId(), resolutionContent, APIContext.getAPIRequest().userId, solutionIds, resolnAttArr);
					// Linked requests that could not take the resolution are reported as a warning
					// in the response, not as an error.
					if(notProcessedRequests.size()>0)
					{
						WorkOrderAPIUtil.getInstance().addWarningMessageToResponse("api.resolution.linked.notprocessed", new Object[]{notProcessedRequests});
						logger.log(Level.INFO,"Requests : {0} are not processed as they are in completed status",notProcessedRequests);
					}
				}
			}
			
			 /*
			  * Pending clarification
			  */
			 Long approvalStatusID = (Long) newBean.getApprovalStatus();
			 // While clarification is pending, a change of requester moves the clarification to
			 // the new requester.
			 if(approvalStatusID != null && approvalStatusID.equals(MultiLevelApprovalUtil.pending_clarification)){
				//if user is changed when in pending clarification
				 if(!(oldBean.getRequesterID()).equals(newBean.getRequesterID())){
				 	RequestMLAUtil.getInstance().updateToUserInClarification((Long) newBean.getWorkOrderID(), (Long)oldBean.getRequesterID(),(Long) newBean.getRequesterID());
				 }
			 }
			logger.log(Level.INFO, "afterDBEvent : WorkOrder {0} updated.", newBean.getWorkOrderID());
		}

		// The removal is unconditional for ADD and UPDATE. On ADD it is simply a no-op when the
		// key was never set.
		if (!EventType.DELETE.equals(event.getType()))
		{
			newBean.remove("current_user");
		}
	}
	
    @Override
    protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowInvocationType flowType, EntityEvent event){

        super.modifyBeanforWF(oldBean, newBean, flowType, event);

        try{
            if(newBean != null){
                // Only POST_DB flows get the bean reshaped to the technician view. Errors are
                // logged and not rethrown, so workflows still run on the unmodified bean.
                if(flowType == WorkFlowInvocationType.POST_DB){
                    WorkOrderAPIUtil.getInstance().removeInvalidFieldsAndTransformBean((WorkOrder)newBean,"Technician",true);
                    WorkOrderValidationUtil.getInstance().validateTemplateFields((WorkOrder) newBean, null, "view", "Technician", null);
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception occurred while modifying the Bean Object For WorkFlow");
            e.printStackTrace();
        }
    }
    
    @Override
	protected void handleEntityDataForPostDBFlows(EntityEvent event) throws Exception
	{
		super.handleEntityDataForPostDBFlows(event);
		
		WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(event.request);
		
		DataObject newWorkorderDO = workOrderTransientObject.getDataObjectOfEntity();
		
		WorkOrder newBean = (WorkOrder) event.new_beanobj;
		
		if(newBean != null)
		{
			Long flowId = newBean.getFlowID();
			Long flowInstanceId = newBean.getFlowInstanceID(); 
			
			// The flow ids from the bean are copied into the existing WorkOrderToFlowInstance row.
			// If there is no such row, nothing is written.
			Row row = newWorkorderDO.getRow("WorkOrderToFlowInstance");
			
			if(row != null)
			{
				row.set("FLOW_ID",flowId);
				row.set("FLOW_INSTANCE_ID",flowInstanceId);
				
				newWorkorderDO.updateRow(row);
		 	}
		}
		
	 }
}
