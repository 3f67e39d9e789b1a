/*
 * Carries the inputs and running state of one workflow execution: entity name and id, operation,
 * bindings, config, workflow type and invocation phase, acting users, and optional event, history
 * and operation info. Both constructors take the entity id from the bindings' new entity object.
 * Both resolve the login user by falling back from the API request to the ServiceDeskUtil user and
 * then to the system user. Mandatory-field failures are collected per condition through
 * addFailedMandatoryField.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.condition.MandatoryFieldsCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class WorkFlowExecutionIO {
    
    public String											baseEntityName;

    public Long												baseEntityID;

    public EntityOperation									entityOperation;

    public EntityDOHolder bindings;

    public WorkFlowConfig entityWorkFlowConfig;

    public WorkFlowConfig.WorkFlowType workFlowType;

    /**
     * Both constructors overwrite this default with their argument, even when that argument is
     * null.
     */
    public WorkFlowConfig.WorkFlowInvocationType invocationType = WorkFlowConfig.WorkFlowInvocationType.POST_DB;

    /**
     * Both constructors assign the system user here, so this differs from it only if a caller
     * reassigns the public field later.
     */
    public Long                             workFlowInvokerUserID = null;//if null, the system user is used.

    public Long                             loginUserID = null;

    public boolean                          persistHistory = false;

    protected Optional<EntityEvent>         event = Optional.empty();

    public Optional<List<WorkFlowEvent>> currentWorkFlowEvents = Optional.empty();

    protected Optional<WorkFlowOperationInfo>                 workFlowOperationInfo = Optional.empty();

    protected Optional<WorkFlowHistory>                workFlowHistory = Optional.empty();

    /**
     * Keyed by condition object, so grouping relies on MandatoryFieldsCondition's equals and
     * hashCode.
     */
    protected HashMap<MandatoryFieldsCondition, ArrayList<String>> failedMandatoryFields = new HashMap<>();

    public Optional<Object>                      mandatoryConditionOutputObject = Optional.empty();

    public  Optional<Map<String, Object>>        notificationAdditionalInput = Optional.empty();

	public Map additionalProperties = new HashMap();
    
    /**
     * Used without an event: the workflow type comes from the config, and the operation is fixed
     * to UPDATE.
     */
    public WorkFlowExecutionIO(String entityName,WorkFlowConfig.WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowConfig entityWorkFlowConfig) throws Exception {
     
		// Both the config and its type must be non-null to use it; otherwise the type falls back
		// to INDEPENDENT_ACTION, e.g. a null config gives INDEPENDENT_ACTION.
		if(entityWorkFlowConfig != null && entityWorkFlowConfig.getWorkFlowType() != null) {
			this.workFlowType = entityWorkFlowConfig.getWorkFlowType();
		}
		else {
			// internal service independent actions
			this.workFlowType = WorkFlowType.INDEPENDENT_ACTION;
		}
		this.invocationType = invocationType;
		this.entityWorkFlowConfig = entityWorkFlowConfig;
		this.baseEntityName = entityName;
		this.bindings = bindings;

		if(bindings != null && bindings.getNewEntityObject() != null) {
		
			// The holder's new entity object must be an EntityBeanObject, or this cast throws
			// ClassCastException; without bindings or a new object baseEntityID stays null.
			this.baseEntityID = ((EntityBeanObject) bindings.getNewEntityObject()).getId();
		}

		// get user details
		loginUserID = APIContext.getAPIRequest()!= null? APIContext.getAPIRequest().userId: null;
		// Order of fallback: API request user, then the ServiceDeskUtil current user, then the
		// system user; with no request and no current user, the system user is used.
		if(loginUserID == null) {
			loginUserID = ServiceDeskUtil.getInstance().getUserId();

			if (loginUserID == null) {
				loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			}

		}

		// The field initializer leaves this null, so the system user is assigned here.
		if (workFlowInvokerUserID == null) {
			workFlowInvokerUserID = ServiceDeskUtil.getInstance().getSystemUser();
		}

		// Always UPDATE in this constructor, whatever the entity or config.
		this.entityOperation = EntityOperation.UPDATE;
    }
    
    /**
     * Event-driven form: the workflow type is passed in, not read from the config. A null event
     * leaves baseEntityName and entityOperation null.
     */
    public WorkFlowExecutionIO(EntityEvent event, WorkFlowInvocationType invocationType, EntityDOHolder bindings, WorkFlowType workFlowType, WorkFlowConfig entityWorkFlowConfig) throws Exception {
         
        this.invocationType = invocationType;
        this.bindings = bindings;        
        this.workFlowType = workFlowType;
        this.entityWorkFlowConfig = entityWorkFlowConfig;
        this.event = Optional.ofNullable(event);
        
        // Entity name and operation are read from the event and its request.
        if(this.event.isPresent()) {
        	
			this.baseEntityName = event.getEntity().getName();
			this.entityOperation = event.request.operation;
        }
        
		this.bindings = bindings;

		if(bindings != null && bindings.getNewEntityObject() != null) {
		
			this.baseEntityID = ((EntityBeanObject) bindings.getNewEntityObject()).getId();
		}

		// get user details
		loginUserID = APIContext.getAPIRequest()!= null? APIContext.getAPIRequest().userId: null;
		if(loginUserID == null) {
			loginUserID = ServiceDeskUtil.getInstance().getUserId();

			if (loginUserID == null) {
				loginUserID = ServiceDeskUtil.getInstance().getSystemUser();
			}

		}

		// Assigned without a null check, so the system user always becomes the invoker here.
		workFlowInvokerUserID = ServiceDeskUtil.getInstance().getSystemUser();
    }
    
    public Optional<EntityEvent> getEvent() {
        
        return event;
    }

    public void setEvent(EntityEvent event) {
        
        this.event = Optional.ofNullable(event);
    }

    public Optional<List<WorkFlowEvent>> getCurrentWorkFlowEvents() {
        
        return currentWorkFlowEvents;
    }

    /**
     * Stores the Optional exactly as given; the list overload below wraps a null list as empty.
     */
    public void setCurrentWorkFlowEvents(Optional<List<WorkFlowEvent>> workFlowEvents) {
	
        this.currentWorkFlowEvents = workFlowEvents;
    }
    
    public void setCurrentWorkFlowEvents(List<WorkFlowEvent> workFlowEvents) {
    	
        this.currentWorkFlowEvents = Optional.ofNullable(workFlowEvents);

    }
    
    public Optional<WorkFlowOperationInfo> getWorkFlowOperationInfo() {
    	
        return workFlowOperationInfo;
    }

    public void setWorkFlowOperationInfo(Optional<WorkFlowOperationInfo> workFlowOperationInfo) {
        
        this.workFlowOperationInfo = workFlowOperationInfo;
    }
    
    public void setWorkFlowOperationInfo(WorkFlowOperationInfo workFlowOperationInfo) {

        this.workFlowOperationInfo = Optional.ofNullable(workFlowOperationInfo);
    }

	public void setWorkFlowType(WorkFlowType workFlowType) {

		this.workFlowType = workFlowType;
	}

	public Optional<WorkFlowHistory> getWorkFlowHistory() {

		return workFlowHistory;
	}

	public void setWorkFlowHistory(WorkFlowHistory workFlowHistory) {

		this.workFlowHistory = Optional.ofNullable(workFlowHistory);
	}

	public void setWorkFlowHistory(Optional<WorkFlowHistory> workFlowHistory) {

		this.workFlowHistory = workFlowHistory;
	}

	/**
	 * Gets or creates the list for the condition, appends, then puts it back. Duplicates are kept:
	 * adding "subject" twice under one condition gives [subject, subject].
	 */
	public void addFailedMandatoryField(MandatoryFieldsCondition condition, String fieldName) {
    	ArrayList<String> conditionList = failedMandatoryFields.get(condition);
    	if(conditionList == null)
    		conditionList = new ArrayList<>();
    	conditionList.add(fieldName);
    	failedMandatoryFields.put(condition, conditionList);
	}

	/**
	 * Returns the live map rather than a copy, so changes made by callers alter this object's
	 * state.
	 */
	public HashMap<MandatoryFieldsCondition, ArrayList<String>> getFailedMandatoryFields() {
    	return failedMandatoryFields;
	}
	/**
	 * Falls back to a fresh empty list that is not stored, so adding to it records nothing.
	 */
	public ArrayList<String> getFailedMandatoryFieldsForCondition(MandatoryFieldsCondition condition) {
    	return failedMandatoryFields.get(condition)!=null ? failedMandatoryFields.get(condition) : new ArrayList<>();
	}
}
