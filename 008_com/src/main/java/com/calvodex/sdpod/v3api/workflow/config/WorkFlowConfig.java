/*
 * Loads per-module workflow configuration from JSON conf files and holds it in static maps. It
 * also defines the enums that name workflow types, action types, criteria and related kinds.
 * initialize reads a default conf into a template instance through reflection, then handles each
 * JSON file in entity_workflows: it clones the template, overlays the file's keys, stores the
 * result per module with its util classes, and validates it. It then builds one subclass instance
 * per entry of the file's workflows array, keyed by module and workflow type or action type.
 * Instances resolve class names and field names lazily on first use.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowList;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the module and workflow configurations. Its protected fields carry the conf JSON key
 * names because keys are matched to fields by name through reflection, so renaming a field
 * silently stops its key from being read. Subclasses supply the conf reading and the dispatcher
 * lookups.
 */
public abstract  class WorkFlowConfig implements Cloneable
{
	/**
	 * Enum for defining conditions
	 */
    public enum CriteriaType 
    {
        FIELD_CRITERIA,

        /**
         * If you want to define a mandatory validation use the mandatory fields criteria
         */
        MANDATORY_FIELDS_CRITERIA,

        /**
         * Includes placeholder user roles 
         * like group_members, system, etc.,
         */
        PLACEHOLDER_USER_ROLE_CRITERIA,

        /**
         * Includes user roles configured in the org
         * like admin, csi_update, etc.,
         */
        ORG_ROLE_CRITERIA,

        /**
         * Includes user names of actual users
         */
        USER_ROLE_CRITERIA,

        /**
         * Limits a timer to the request templates it is configured for
         */
        ALLOWED_TEMPLATES;


        /**
         * Utility to get the criteria type.
         * @param type - value of the CriteriaType
         */
        public static CriteriaType getValueForString(String type)
        {
            CriteriaType criteriaType = null;
            try
            {
                // Any exception is swallowed, so the result stays null: a NullPointerException for
                // a null type or an IllegalArgumentException for an unknown name;
                // "org_role_criteria" gives ORG_ROLE_CRITERIA.
                criteriaType = CriteriaType.valueOf(type.toUpperCase());
            }
            catch(Exception e){}
            return criteriaType;
        }
    }
	
	/**
	 * Enum for defining place holder user roles
	 */
    public enum PlaceHolderUserRole 
    {
        /**
         * Members of the group in the request
         */
        GROUP_MEMBERS,
        
        /**
         * Owner of the ticket
         */
        TICKET_OWNER,

        /**
         * System user
         */
        SYSTEM;



        /**
         * Utility to get the placeholder user role type.
         * @param type - value of the placeholder type
         */
        public static PlaceHolderUserRole getValueForString(String type)
        {
            PlaceHolderUserRole userRoleType = null;
            try
            {
                // The match is case-insensitive and any failure leaves null: "Ticket_Owner" gives
                // TICKET_OWNER, while null or "owner" gives null.
                userRoleType = PlaceHolderUserRole.valueOf(type.toUpperCase());
            }
            catch(Exception e){}
            return userRoleType;
        }
    }
	
	/**
	 * Enum for defining types of workflow
	 */
    public enum WorkFlowType
    {
        /**
         * Workflows that executes during add/edit action of requests and
         * execute during different workflow invocation points like 
         * check permissions, field logic, etc.,
         */
        BUSINESS_RULES("Business Rules"),
        
        /**
         * Workflows that are used to execute actions like 
         * field update, notification, trigger email on ticket accept, etc.,
         */
    	CUSTOM_TRIGGER("Custom Trigger"),
    	
    	/**
    	 * Business rules used to display menus in request details page
    	 */
    	CUSTOM_MENU("Custom Menu"),
    	
    	/**
    	 * Independent action that can be performed from any where
    	 */
    	INDEPENDENT_ACTION("Independent action"),

    	/**
    	 * Operations related to lifecycle of a request
    	 */
    	LIFE_CYCLE("Life Cycle"),

    	/**
    	 * Flows built of statements and connectors in the flow builder
    	 */
    	FLOW_BUILDER("Flow Builder"),

    	/**
    	 * Timers whose stages run actions when their time is reached
    	 */
    	SIMPLE_TIMERS("Simple Timers"),

    	/**
    	 * Rules run before and after the save of a flow builder's transition
    	 */
    	PRE_RULES("Pre Rules"),
    	POST_RULES("Post Rules"),

    	/**
    	 * Rules run during and after a timer's stage
    	 */
    	TIMER_STAGE_PRE_RULES("Timer Stage Pre Rules"),
    	TIMER_STAGE_POST_RULES("Timer Stage Post Rules"); ;

        /**
         * Only the two-argument constructor sets this. Every constant here is declared with the
         * one-argument form, so each type reports false.
         */
        boolean isEntitySpecificWorkFlow = false;
        /**
         * Display name passed in by each constant, e.g. "Custom Trigger" for CUSTOM_TRIGGER;
         * returned by getWorkFlowName.
         */
        final String name;
        WorkFlowType(String name)
        {
            this.name = name;
        }
        
        WorkFlowType(String name, boolean entitySpecificWorkFlow)
        {
            this.name = name;
            this.isEntitySpecificWorkFlow = entitySpecificWorkFlow;
        }
        
        /**
         * Used to denote if workflows can be added in the entity
         */
        public boolean isEntitySpecificWorkFlow()
        {
            return this.isEntitySpecificWorkFlow;
        }
        
        public String getWorkFlowName()
        {
            return this.name;
        }

        /**
         * The id under which the type is stored (e.g. a timer schedule's WORKFLOW_TYPE): its place in
         * the declaration order, from 1.
         */
        public int getWorkFlowTypeId()
        {
            // BUSINESS_RULES is 1, SIMPLE_TIMERS is 7 and TIMER_STAGE_POST_RULES is 11. Because
            // the id comes from declaration order, inserting or reordering constants shifts the id
            // of every later constant and changes what stored ids resolve to; new types belong at
            // the end.
            return this.ordinal() + 1;
        }

        /**
         * The type stored under the given id; null for a null or unknown id.
         */
        public static WorkFlowType getValueForId(Integer id)
        {
            // A linear scan over all eleven constants. The null check comes before the comparison
            // because the comparison unboxes id, so a null id simply ends the scan with null; an
            // id of 12 or 0 also gives null.
            for(WorkFlowType type : values())
            {
                if(id != null && type.getWorkFlowTypeId() == id)
                {
                    return type;
                }
            }
            return null;
        }

        /**
         * Utility to get the workflow type.
         * @param type - value of the WorkFlowType
         */
        public static WorkFlowType getValueForString(String type)
        {
            try
            {
                // Unlike the other lookups, a failure is printed before null is returned. This
                // covers a null type, which fails in toUpperCase, and a name such as "rules",
                // which no constant has.
                return WorkFlowType.valueOf(type.toUpperCase());
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The type whose rules a module's feature of that name (SDFeatureEnum, any case) switches on;
         * null for a feature that is no single workflow type's.
         */
        public static WorkFlowType getWFTypeByFeatureNameInMCP(String featureName)
        {
            // A null name becomes the empty string and falls to the default. The feature names are
            // singular: "pre_rule" gives PRE_RULES, but "pre_rules" gives null.
            switch (featureName == null ? "" : featureName.toUpperCase())
            {
                case "FLOW_BUILDER": return FLOW_BUILDER;
                case "SIMPLE_TIMERS": return SIMPLE_TIMERS;
                case "PRE_RULE": return PRE_RULES;
                case "POST_RULE": return POST_RULES;
                case "TIMER_ACTION_PRE_RULE": return TIMER_STAGE_PRE_RULES;
                case "TIMER_ACTION_POST_RULE": return TIMER_STAGE_POST_RULES;
                default: return null;
            }
        }
    }
    
    /**
     * Enum of action types that can be defined in different workflow types
     */
	public enum ActionType
	{
		/**
		 * The constructor argument is the key under which the action appears in a workflow
		 * action's JSON; getValuesForAPIName matches on it.
		 */
		NEGATE("negate_action"),
    	SCRIPT("script_action"),
    	/**
    	 * EXECUTE_CLASS shares "script_action" with SCRIPT. A lookup by that API name therefore
    	 * returns both, and getActionTypeForField picks SCRIPT because it is declared first.
    	 */
    	EXECUTE_CLASS("script_action"),
    	FIELD_UPDATE("field_update"),
    	NOTIFICATION("notification_action"),
    	WEBHOOK("webhook"),
    	CUSTOM_FUNCTION("custom_function"),
        INTERNAL_API_CALL_ACTION("internal_api_call_action"),
    	RULE("rule_action"),
    	RULE_LIST("rule_list_action"),
    	SUB_RULES("sub_rules"),
    	TIMER("timer"),
    	SET_SLA("set_sla"),
    	SDP_ACTION("sdp_action"),
    	APPROVAL_ACTION("approval_action"),
    	AIAGENT("aiagent"),
    	FLOW_BUILDER("flow_builder"),
    	FLOW_STATEMENT("flow_statement");

    	/**
    	 * How the sub rules of an action are evaluated
    	 */
    	public enum SubActionType
    	{
    		/**
    		 * Each sub rule whose criteria match runs
    		 */
    		CONDITIONAL_ACTION,
    		/**
    		 * Each sub rule is checked on its own
    		 */
    		IF_IF,
    		/**
    		 * The first sub rule whose criteria match runs
    		 */
    		IF_ELSE;

    		/**
    		 * The match is case-insensitive: "conditional_action" gives CONDITIONAL_ACTION. A null or
    		 * unknown value gives null.
    		 */
    		public static SubActionType getValueForString(String type)
    		{
    			try
    			{
    				return SubActionType.valueOf(type.toUpperCase());
    			}
    			catch(Exception e)
    			{
    				return null;
    			}
    		}
    	}
    	
    	final String actionAPIName;
    	
    	public String getActionAPIName()
    	{
    		return actionAPIName;
    	}
    	
    	ActionType(String actionAPIKey)
    	{
    		this.actionAPIName = actionAPIKey;
    	}
    	
    	public static ActionType getValueForString(String type)
    	{
    		try 
    		{
    			// The match is on the constant name, not the API name: "field_update" gives
    			// FIELD_UPDATE, "notification_action" gives null, and null gives null.
    			return ActionType.valueOf(type.toUpperCase());
			} 
    		catch(Exception e)
			{
				return null;
			}
    	}
    	
    	/** The type whose action a workflow action's field of that name holds (e.g. notification_action); null for none. */
    	public static ActionType getActionTypeForField(String fieldName)
    	{
    		// The list follows declaration order, so the first match wins: "script_action" gives
    		// SCRIPT, and an unknown or null name gives an empty list and thus null.
    		ArrayList<ActionType> types = getValuesForAPIName(fieldName);
    		return types.isEmpty() ? null : types.get(0);
    	}

    	/** The module's feature that an action of this type needs (a timer, as the flow's timer statement does); null for none. */
    	public com.calvodex.servicedesk.utils.SDFeatureEnum getFeatureNameInMCP()
    	{
    		// TIMER is the only type tied to a feature; all others give null.
    		return this == TIMER ? com.calvodex.servicedesk.utils.SDFeatureEnum.TIMER_ACTION : null;
    	}

    	/** The module's sub entity that an action of this type needs (approval levels, notifications, as the flow's statements do); null for none. */
    	public com.calvodex.servicedesk.utils.SDSubEntityEnum getSubEntityNameInMCP()
    	{
    		// APPROVAL_ACTION maps to APPROVAL_LEVEL and NOTIFICATION to CM_NOTIFICATION; every
    		// other type gives null.
    		return this == APPROVAL_ACTION ? com.calvodex.servicedesk.utils.SDSubEntityEnum.APPROVAL_LEVEL : this == NOTIFICATION ? com.calvodex.servicedesk.utils.SDSubEntityEnum.CM_NOTIFICATION : null;
    	}

    	public static ArrayList<ActionType> getValuesForAPIName(String apiName)
    	{
    		ArrayList<ActionType> actionList = new ArrayList<>();
    		for(ActionType type:ActionType.values())
    		{
    			// String.equalsIgnoreCase is false for a null argument, so a null apiName matches
    			// no type and the result is an empty list rather than an exception.
    			if(type.getActionAPIName().equalsIgnoreCase(apiName))
    			{
    				actionList.add(type);
    			}
    		}
    		
    		return actionList;
    	}
    	
    	/**
    	 * Whether the current license allows actions of this type (WorkFlowRuleUtil.isActionTypeApplicableForLicense);
    	 * not when that check fails.
    	 */
    	public boolean isActionAllowedByLicense()
    	{
    		try
    		{
    			// Any exception from the license check is read as "not allowed", so an action type
    			// is refused whenever the check cannot be completed.
    			return WorkFlowRuleUtil.isActionTypeApplicableForLicense(this);
    		}
    		catch(Exception e)
    		{
    			return false;
    		}
    	}

    	/**
    	 * The sub types an action of this type may take: sub rules run as if-else, if-if or
    	 * conditional actions, any other action as a conditional action only.
    	 */
    	public List<SubActionType> getAllowedSubActionTypes()
    	{
    		// Both branches return lists whose size cannot change: Arrays.asList has a fixed size
    		// and singletonList is immutable. Callers must copy them before adding or removing
    		// entries.
    		return this == SUB_RULES ? Arrays.asList(SubActionType.values()) : Collections.singletonList(SubActionType.CONDITIONAL_ACTION);
    	}

    	public static ArrayList<ActionType> getAssociationTypeActions()
    	{
    		// CUSTOM_FUNCTION is the only association action. A new list is built on each call, so
    		// a caller may modify its copy without affecting others.
    		ArrayList<ActionType> associationList = new ArrayList<>();
    		associationList.add(CUSTOM_FUNCTION);
    		
    		return associationList;
    	}
	}

    /**
     * Enum for supported notification modes
     */
    public enum NotificationModeType {
        /**
         * Email notification mode
         */
        E_MAIL("E-Mail"),
        /**
         * SMS notification mode
         */
        SMS;
        
        /**
         * Leaves alias null, so getAliasName falls back to the constant name; SMS reports "SMS".
         */
        NotificationModeType()
        {
        	;
        }
        
        String alias = null;
        NotificationModeType(String alias)
        {
            this.alias = alias;
        }
        
        /**
         * Utility to get the notification mode type.
         * @param type - value of the notification mode type
         */
        public static NotificationModeType getValueForString(String type)
        {
            NotificationModeType notificationModeType = null;
            try
            {
                // The constant name is tried first, then the aliases. "sms" matches SMS by name;
                // "e-mail" fails valueOf, because the hyphen cannot be in a name, and then matches
                // E_MAIL's alias "E-Mail"; "fax" gives null. A null type ends in a
                // NullPointerException from the alias loop.
                notificationModeType = NotificationModeType.valueOf(type.toUpperCase());
            }
            catch(Exception e)
            {
                for (NotificationModeType mode : values()) {
                 if(type.equalsIgnoreCase(mode.getAliasName()))
                 {
                     return mode;
                 }
                }
                return null;  
            }
            return notificationModeType;
        }
        public String getAliasName()
        {
            // E_MAIL reports "E-Mail" and SMS reports "SMS".
            return  this.alias != null ? this.alias : this.toString();
        }
    }

    /**
     * Passed to getActionDispatcherClass, getExternalActionReturnOperationDispatcherClass,
     * getSupportedExternalReturnOperations and getRuleEntity so that subclasses can choose by the
     * point at which a workflow is invoked.
     */
    public enum WorkFlowInvocationType
    {
    	AUTHORIZATION,
    	PRE_DB,
    	POST_DB,
    	VIEW
    }

    /**
     * How a field update action changes a multi-select field's value
     */
    public enum FieldUpdateConfigType
    {
        APPEND_VALUE,
        REMOVE_VALUE,
        REMOVE_ALL,
        SET_VALUE;

        /**
         * The operation's name in an update_config, e.g. "append_value"
         */
        public String getUpdateConfigValue()
        {
            // The inverse of getValueForString: APPEND_VALUE gives "append_value", and
            // "append_value" upper-cases back to APPEND_VALUE.
            return this.name().toLowerCase();
        }

        /**
         * The match is case-insensitive. A null or unknown value gives null.
         */
        public static FieldUpdateConfigType getValueForString(String type)
        {
            try
            {
                return FieldUpdateConfigType.valueOf(type.toUpperCase());
            }
            catch(Exception e)
            {
                return null;
            }
        }
    }

    public enum ExternalActionReturnOperationType
    {
        /**
         * FIELD_UPDATE is the only constant with an alias, "UPDATE", so both "field_update" and
         * "update" resolve to it.
         */
        FIELD_UPDATE("UPDATE"),
        NEGATE,
        ADD_NOTE,
        ADD_APPROVAL,
        SET_APPROVAL,
        ADD_APPROVAL_STAGE,
        SET_APPROVAL_STAGE,
        NOTIFICATION;

        protected String alias = null;

        ExternalActionReturnOperationType(){};

        ExternalActionReturnOperationType(String alias)
        {
            this.alias = alias;
        }

        public static ExternalActionReturnOperationType getValueForString(String type)
        {
            ExternalActionReturnOperationType externalActionReturnOperationType = null;

            try {
                // Only IllegalArgumentException is caught. A null type therefore propagates the
                // NullPointerException from toUpperCase to the caller instead of giving null.
                externalActionReturnOperationType = valueOf(type.toUpperCase());
                return externalActionReturnOperationType;
            } catch (IllegalArgumentException iae) {
                ExternalActionReturnOperationType[] externalActionReturnOperationTypesArr = values();
                for (int i=0; i< externalActionReturnOperationTypesArr.length; i++) {
                    // equalsIgnoreCase is false against a null alias, so only FIELD_UPDATE can be
                    // reached here: "Update" gives FIELD_UPDATE, while "foo" falls through and
                    // returns the still-null variable.
                    if(type.equalsIgnoreCase(externalActionReturnOperationTypesArr[i].alias))
                    {
                        externalActionReturnOperationType = externalActionReturnOperationTypesArr[i];
                        return externalActionReturnOperationType;
                    }
                }
            }
            return externalActionReturnOperationType;
        }
        
        public boolean hasAlias()
        {
        	return this.alias != null;
        }
        
        public String getAlias()
        {
        	return this.alias;
        }
    }

    @Override
    public WorkFlowConfig clone() throws CloneNotSupportedException
    {
        // super.clone makes a shallow copy. copy then walks the fields again so that the JSONArray
        // and JSONObject values get fresh instances; Class, Field, List and other references stay
        // shared with the template.
        WorkFlowConfig clonedWorkflowConfig = (WorkFlowConfig) super.clone();
        return copy(this,clonedWorkflowConfig);
    }


    /**
     * Walks from fromObj's runtime class up through its superclasses and stops after
     * WorkFlowConfig itself, so Object is never visited. fromObj's class chain decides which
     * fields are read, and each is written into toObj. A reflection failure is logged, and toObj
     * is returned with only the fields copied before the failure.
     */
    protected WorkFlowConfig copy(WorkFlowConfig fromObj,WorkFlowConfig toObj)
    {
        try 
        {
            boolean continueLoop = true;
            Class objectClass =fromObj.getClass();
            do{

                if(objectClass.equals(WorkFlowConfig.class))
                {
                    continueLoop = false;
                }

                for(java.lang.reflect.Field field : objectClass.getDeclaredFields())
                {
                    copyField(fromObj,toObj, field);
                }

                objectClass = objectClass.getSuperclass();
            }while(continueLoop);


		} catch (IllegalAccessException | IllegalArgumentException | SecurityException e) {
		    WorkFlowRuleUtil.logSevereMessage(this,"Exception occurred while duplicating object");
			e.printStackTrace();
		}
        return toObj;
    }

    protected void copyField(WorkFlowConfig fromObj,WorkFlowConfig toObj, java.lang.reflect.Field field) 
                                    throws IllegalArgumentException, IllegalAccessException 
    {
        // Static fields are skipped so the shared maps are never written through an instance. Null
        // values are skipped so toObj keeps its own value: when the source's workFlowType is null,
        // an ActionConfig keeps the INDEPENDENT_ACTION its constructor set.
        if(Modifier.isStatic(field.getModifiers()) || field.get(fromObj) == null){
            return;
        }

        // JSON values are rebuilt from their string form, a deep copy, so editing a module's copy
        // never changes the default template or another module's configuration.
        if(field.getType().equals(JSONArray.class)){
            field.set(toObj, new JSONArray(field.get(fromObj).toString()));
        }
        else if(field.getType().equals(JSONObject.class)){
            field.set(toObj, new JSONObject(field.get(fromObj).toString()));
        }
        else{
            field.set(toObj, field.get(fromObj));
        }
    }

    /**
     * Sets toObj's fields, those of its class and of each superclass up to WorkFlowConfig, from the
     * keys of the JSON of the same name, as the conf files are read: the raw JSON value is
     * assigned, so it must match the field's type; keys without a field are ignored, and where a
     * superclass has a field of the same name, the superclass's field is set.
     */
    protected void copyFromJSON(WorkFlowConfig toObj, JSONObject configJSON) throws IllegalAccessException
    {
        java.util.HashMap<String, java.lang.reflect.Field> keyToFieldMap = new java.util.HashMap<>();
        Class objectClass = toObj.getClass();
        boolean continueLoop = true;
        do {
            if(objectClass.equals(WorkFlowConfig.class)) {
                continueLoop = false;
            }
            for(java.lang.reflect.Field field : objectClass.getDeclaredFields()) {
                keyToFieldMap.put(field.getName(), field);
            }
            objectClass = objectClass.getSuperclass();
        } while(continueLoop);

        for(String key : configJSON.keySet()) {
            if(keyToFieldMap.containsKey(key)) {
                // Field.set throws IllegalArgumentException when the JSON value's runtime type
                // does not fit the field, and the keys after it are then left unset.
                keyToFieldMap.get(key).set(toObj, configJSON.opt(key));
            }
        }
    }

	/**
	 * Set by initialize to the conf directory plus "workflow". ActionConfig appends a
	 * conf_file_path to it with no separator, so a path such as "/timer.json" must carry its own
	 * leading separator.
	 */
	protected static String workFlowConfDirPath;

    /**
     * Template holding the values of workflow_default_conf.json; each module's configuration
     * starts as a clone of it.
     */
    protected static WorkFlowConfig defaultWorkFlowConf = null;

	/**
	 * Map to hold the default configurations that can be configured for each module
	 */
    protected static ConcurrentHashMap<String, WorkFlowConfig> entityConfigMap = new ConcurrentHashMap<>();

	/**
	 * Map to hold the workflow configurations based on the type of workflow
	 */
    protected static ConcurrentHashMap<Pair<String, WorkFlowType>,WorkFlowConfig> entityWorkFlowConfigMap = new ConcurrentHashMap<>();

    /**
     * Map to workflow util class for the module
     */
    protected static ConcurrentHashMap<String,Class> entityWorkFlowRuleUtilMap = new ConcurrentHashMap<>();

    /**
     * Map to lifeCycle util class for the module
     */
    protected static ConcurrentHashMap<String,Class> entityLifeCycleUtilMap = new ConcurrentHashMap<>();

	/**
	 * For the per-type configurations this is taken from each workflows entry's
	 * is_workflow_enabled, false when absent. getWorkflowConf hides a configuration while it is
	 * false.
	 */
	protected Boolean is_workflow_enabled = false;

	protected String  entity_holder_class_name;
    /**
     * Filled from entity_holder_class_name on first call of getEntityHolderClass and reused
     * afterwards; the same name-then-lazy-Class pairing holds for each class-name field below.
     */
    protected Class   entityHolderClass;

    protected String  module;

    protected Boolean is_site_based;
    protected Boolean has_sgt = false;
    protected Boolean has_csi = false;

    protected String  site_field_name;
    /**
     * Recomputed by getSite_field on every call while site_field_name is set; the same holds for
     * the group, technician, category, subcategory, item and template fields.
     */
    protected Field   site_field;

    protected String  group_field_name;
    protected Field   group_field;
    
    protected String  technician_field_name;
    protected Field   technician_field;
    
    protected String  category_field_name;
    protected Field   category_field;
    protected String  subcategory_field_name;
    protected Field   subcategory_field;
    protected String  item_field_name;
    protected Field   item_field;
    protected String  template_field_name;
    protected Field   template_field;


    /**
     * JSON arrays of workflow type names from the conf, e.g. ["business_rules"]; the matching
     * _list fields below are derived from them once.
     */
    protected JSONArray auth_workflows_execution_order;
    protected JSONArray pre_workflows_execution_order;
    protected JSONArray post_workflows_execution_order;

    protected List<WorkFlowType> auth_workflows_execution_order_list;
    protected List<WorkFlowType> pre_workflows_execution_order_list;
    protected List<WorkFlowType> post_workflows_execution_order_list;


    protected String  workflow_history_class_name;
    protected Class workFLowHistoryClass;

    protected String workflow_executor_class_name;
    protected Class workFlowExecutorClass;
    
    protected String workflow_rule_class_name;
    protected Class workFlowRuleClass;

    protected String workflow_list_class_name;
    protected Class workFlowListClass;

    protected String workflow_event_factory_name;
    protected Class workflowEventFactoryClass;

    protected String mandatory_field_condition_class_name;
    protected Class  mandatoryFieldConditionClass;


    
    //action dispatcher classes

    protected String default_notification_action;
    protected Class  defaultNotificationActionClass;

    protected String default_external_action;
    protected Class  defaultExternalActionClass;

    protected String default_negate_action;
    protected Class  defaultNegateActionClass;

    protected String default_field_update_action;
	protected Class  defaultFieldUpdateActionClass;

    protected String default_webhook_action;
    protected Class  defaultWebhookActionClass;

    protected String workflow_metadetails_class_name;
    protected Class workFlowMetaDetailsClass;


    protected JSONArray additional_notification_dollar_variables;
    protected JSONArray attachment_dollar_variables;

    /**
     * Left as configured for per-type configurations; ActionConfig's constructor sets
     * INDEPENDENT_ACTION.
     */
    protected WorkFlowType workFlowType;
    
    /**
     * May contain "$(module)", which replacePlaceHolders swaps for the module name after
     * validation; validateWorkFlowConfig requires it to be non-empty.
     */
    protected String rule_entity_name;
    protected Entity ruleEntity;

    protected String workflow_factory_name;
    protected Class workflowFactoryClass;

    /**
     * Required non-empty by validateWorkFlowConfig for every per-type configuration.
     */
    protected String instance_cache_key;

    protected List<WorkFlowEvent> supportedWorkflowEvents;

    // fields of the entity whose names the rules, notifications and flows read
    protected String  requester_field_name;
    protected String  department_field_name;
    protected String  region_field_name;
    protected String  status_field_name;
    protected String  overdue_field_name;

    /**
     * The entity that this module's records belong to (e.g. a task's request); its fields are reached
     * through the module's field that refers to it
     */
    protected String  parent_entity;

    /**
     * Entities whose records keep the history and the notifications of this module's workflows
     */
    protected String  entity_for_history_persistence;
    protected String  entity_for_notification_persistence;

    /**
     * Security template that a field update's input is validated with
     */
    protected String  api_security_template_name;

    /**
     * Field updates are keyed by the current entity's name instead of the module's
     */
    protected Boolean use_current_entity_name_as_key = false;

    // workflows of extended entities (modules built on this one)
    protected String    base_entity;
    protected Boolean   apply_for_base_entity = false;
    /**
     * JSON array of entity names; getApplyForExtendedEntities reads each element as a string.
     */
    protected JSONArray apply_for_extended_entities;

    protected JSONObject modify_dollar_variable_for_notification;
    protected JSONObject allowed_sub_fields_for_notification;
    protected Boolean allow_user_referred_fields_as_recipient = false;

    protected String workflow_criteria_validator_class_name;
    protected Class  workFlowCriteriaValidatorClass;

    /**
     * Subclasses are created through Class.newInstance in initializeEntityWorkFlows, so each needs
     * an accessible no-argument constructor.
     */
    protected WorkFlowConfig()
    {
    }

    public Class<EntityDOHolder> getEntityHolderClass() throws ClassNotFoundException
    {
        // Resolved once and cached. Class.forName rejects a null name, which is why
        // validateEntityWorkFlowsConf insists on entity_holder_class_name.
        if(entityHolderClass == null){
            entityHolderClass = Class.forName(this.entity_holder_class_name);
        }
        return entityHolderClass;
    }

    public Class<WorkFlowHistory> getWorkFlowHistoryClass() throws ClassNotFoundException
    {
        // Unlike the holder class, a missing name is tolerated here and the method returns null,
        // so callers must handle a module without history.
        if(workFLowHistoryClass == null && this.workflow_history_class_name != null){
            workFLowHistoryClass = Class.forName(this.workflow_history_class_name);
        }
        return workFLowHistoryClass;
    }

    public Class<WorkFlowExecutor> getWorkFlowExecutorClass() throws ClassNotFoundException
    {
        // There is no null guard, so workflow_executor_class_name must be configured;
        // Class.forName rejects a null name. The rule and list class getters below behave the same
        // way.
        if(workFlowExecutorClass == null){
            workFlowExecutorClass = Class.forName(this.workflow_executor_class_name);
        }
        return workFlowExecutorClass;
    }
    
    public Class<WorkFlow> getWorkFlowRuleClass() throws ClassNotFoundException
    {
        if(workFlowRuleClass == null){
            workFlowRuleClass = Class.forName(this.workflow_rule_class_name);
        }
        return workFlowRuleClass;
    }

    public Class<WorkFlow> getWorkFlowMetaDetailsClass() throws ClassNotFoundException
    {
        if(workFlowMetaDetailsClass == null){
            workFlowMetaDetailsClass = Class.forName(this.workflow_metadetails_class_name);
        }
        return workFlowMetaDetailsClass;
    }

    public Class<WorkFlowList> getWorkFlowListClass() throws ClassNotFoundException
    {
        if(workFlowListClass == null){
            workFlowListClass = Class.forName(this.workflow_list_class_name);
        }
        return workFlowListClass;
    }
    
    public List<WorkFlowType> getAuthWorkFlows()
    {
    	// Built once from the JSON array and then cached: ["business_rules","custom_trigger"]
    	// gives [BUSINESS_RULES, CUSTOM_TRIGGER]. An unknown name becomes a null entry, and the
    	// method returns null when no array is configured. The cached list itself is returned, so
    	// changes by a caller persist. The pre and post getters below work the same way.
    	if(auth_workflows_execution_order_list == null && auth_workflows_execution_order != null )
    	{
    		auth_workflows_execution_order_list = new ArrayList<>();
    		for(int i=0; i < auth_workflows_execution_order.length();i++){
    			auth_workflows_execution_order_list.add(WorkFlowType.getValueForString(auth_workflows_execution_order.getString(i)));
    		}
    	}
    	return auth_workflows_execution_order_list;
    }

    public List<WorkFlowType> getPreWorkFlows()
    {
        if(pre_workflows_execution_order_list == null && pre_workflows_execution_order != null )
        {
            pre_workflows_execution_order_list = new ArrayList<>();
            for(int i=0; i < pre_workflows_execution_order.length();i++){
                pre_workflows_execution_order_list.add(WorkFlowType.getValueForString(pre_workflows_execution_order.getString(i)));
            }
        }
        return pre_workflows_execution_order_list;
    }

    public List<WorkFlowType> getPostWorkFlows()
    {
        if(post_workflows_execution_order_list == null && post_workflows_execution_order != null )
        {
            post_workflows_execution_order_list = new ArrayList<>();
            for(int i=0; i < post_workflows_execution_order.length();i++){
                post_workflows_execution_order_list.add(WorkFlowType.getValueForString(post_workflows_execution_order.getString(i)));
            }
        }
        return post_workflows_execution_order_list;
    }

    public Class<WorkFlowFactory> getWorkFlowFactory(WorkFlowType workflowType) throws Exception {
        // The result does not depend on workflowType: one factory class serves the whole
        // configuration, and it is null when workflow_factory_name is not set.
        if(this.workflowFactoryClass == null && this.workflow_factory_name != null){
           this.workflowFactoryClass = Class.forName(this.workflow_factory_name);
        }
        return this.workflowFactoryClass;
    }

    /**
     * A new instance of the workflow's factory for the execution; the factory class needs a public
     * (WorkFlowExecutionIO) constructor.
     */
    public WorkFlowFactory getWorkFlowFactoryInstance(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        // Builds a new factory for every execution through its public constructor taking a
        // WorkFlowExecutionIO; a missing constructor surfaces as NoSuchMethodException.
        return getWorkFlowFactory(this.workFlowType).getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
    }

	public Class<WorkFlowEventFactory> getWorkFlowEventFactoryClass() throws Exception 
	{
		if(this.workflowEventFactoryClass == null && this.workflow_event_factory_name != null) 
		{
           this.workflowEventFactoryClass = Class.forName(this.workflow_event_factory_name);
        }
		return this.workflowEventFactoryClass;
    }
	
    public Class getMandatoryFieldConditionClass() throws Exception {
        if(this.mandatoryFieldConditionClass == null && this.mandatory_field_condition_class_name != null){
            this.mandatoryFieldConditionClass = Class.forName(this.mandatory_field_condition_class_name);
         }
         return this.mandatoryFieldConditionClass;
     }


    public Class<ActionDispatcher> getDefaultNotificationActionClass() throws Exception {
        if(this.defaultNotificationActionClass == null && this.default_notification_action != null){
            this.defaultNotificationActionClass = Class.forName(this.default_notification_action);
         }
         return this.defaultNotificationActionClass;
     }

    public Class<ActionDispatcher> getDefaultFieldUpdateActionClass() throws Exception {
       if(this.defaultFieldUpdateActionClass == null && this.default_field_update_action != null){
           this.defaultFieldUpdateActionClass = Class.forName(this.default_field_update_action);
        }
        return this.defaultFieldUpdateActionClass;
    }

    public Class<ActionDispatcher> defaultWebhookActionClass() throws Exception {
        if(this.defaultWebhookActionClass == null && this.default_webhook_action != null){
          this.defaultWebhookActionClass = Class.forName(this.default_webhook_action);
        }
        return this.defaultWebhookActionClass;
    }

    public Class<ActionDispatcher> getDefaultNegateActionClass() throws Exception {
        if(this.defaultNegateActionClass == null && this.default_negate_action != null){
            this.defaultNegateActionClass = Class.forName(this.default_negate_action);
        }
        return this.defaultNegateActionClass;
    }

    public Class<ActionDispatcher> getDefaultExternalActionClass() throws Exception {
        if(this.defaultExternalActionClass == null && this.default_external_action != null){
            this.defaultExternalActionClass = Class.forName(this.default_external_action);
        }
        return this.defaultExternalActionClass;
    }

    /**
     * Subclasses map each action type and invocation point to a dispatcher class; the default
     * template's implementation returns null for all of them.
     */
    public abstract Class<ActionDispatcher>  getActionDispatcherClass(ActionType actionType,WorkFlowInvocationType workFlowInvocationType);
    
    public abstract Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType operationType,WorkFlowInvocationType workFlowInvocationType);
    
    public abstract Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType workFlowInvocationType);
    
    public List<WorkFlowEvent> getSupportedWorkflowEvents()
    {
    	return this.supportedWorkflowEvents;
    }
    
    public String getInstanceCacheKey()
    {
    	return this.instance_cache_key;
    }
    

	/**
	 * Reads the workflow type specific configuration from the given conf file.
	 * @param workFlowConfig
	 * @param confFileName
	 * @param workFlowType
	 * @throws Exception
	 */
	protected abstract void initWorkFlowConfig( WorkFlowConfig workFlowConfig, String confFileName,WorkFlowType workFlowType) throws Exception;

	



	/**
	 * The template is an anonymous subclass whose abstract methods return null and whose
	 * initWorkFlowConfig does nothing, since it only carries values. Each key that names a field
	 * declared on WorkFlowConfig is copied in; other keys are ignored.
	 */
	protected static void initializeDefaultConfigurations(JSONObject defaultWorkFlowConfJSON) throws Exception
    {
		defaultWorkFlowConf = new WorkFlowConfig()
        {

            @Override
            protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, String conf_file, WorkFlowType workFlowType)
                    throws Exception 
            {

            }
            
            @Override
            public Class<ActionDispatcher> getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) 
            {
            	return null;
            }

            @Override
            public Class<ActionDispatcher> getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType scriptActionType, WorkFlowInvocationType workFlowInvocationType) 
            {
            	return null;
            }

            @Override
            public Set<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType workFlowInvocationType) 
            {
                return null;
            }
        }; 
                
        for(Object key : defaultWorkFlowConfJSON.keySet()) 
        {
        	try 
        	{
                // Only fields declared on WorkFlowConfig are looked up, so keys that belong to a
                // subclass cannot reach the template. getDeclaredField finds protected fields as
                // well as public ones.
                java.lang.reflect.Field field = WorkFlowConfig.class.getDeclaredField((String)key);
                field.set(WorkFlowConfig.defaultWorkFlowConf, defaultWorkFlowConfJSON.get((String)key));
            } 
        	catch (NoSuchFieldException e) 
            {
                ;
            }
        }
    }

	/**
	 * Entry point, given the root conf directory. Any exception stops the remaining files and is
	 * only logged, so the maps keep whatever was stored before the failure.
	 */
	public static void initialize(String confDirStr) 
	{
		try
        {
			// Fresh maps replace the old ones before any reading, so a second call drops every
			// earlier configuration, including ActionConfig's. Lookups made during loading see
			// only the entries stored so far.
			entityConfigMap  				= new ConcurrentHashMap<String, WorkFlowConfig>();
            entityWorkFlowConfigMap 		= new ConcurrentHashMap<Pair<String, WorkFlowType>,WorkFlowConfig>();
            ActionConfig.entityActionConfigMap 		= new ConcurrentHashMap<Pair<String, WorkFlowConfig.ActionType>,ActionConfig>();
			entityWorkFlowRuleUtilMap 		= new ConcurrentHashMap<String,Class>(); 
			entityLifeCycleUtilMap			= new ConcurrentHashMap<String,Class>();

            workFlowConfDirPath     = confDirStr+File.separator+"workflow";
			FileReaderUtil fileReader = new FileReaderUtil();
			// The default conf must exist and parse. Without it, the outer catch ends
			// initialization with no module loaded.
			JSONObject defaultWorkFlowConfJSON = fileReader.getFileAsJsonObject(workFlowConfDirPath +File.separator+"workflow_default_conf.json");
            
			//initialize default configurations
			initializeDefaultConfigurations(defaultWorkFlowConfJSON);
            
            File enitityWorkFlowsDir = new File(workFlowConfDirPath+File.separator+"entity_workflows");
            // listFiles gives null when the directory is missing, which the outer catch reports as
            // a failure. Its order is unspecified, so if two files name the same module, which one
            // wins is not defined.
            for(File entityWorkFlowDir : enitityWorkFlowsDir.listFiles()) 
            {
            	// Subdirectories are skipped, and a file that cannot be read as JSON is passed
            	// over without stopping the other modules.
            	if(!entityWorkFlowDir.isDirectory()) 
            	{
                    JSONObject entityConfigJSON = null;
                    try
                    {
                        entityConfigJSON = fileReader.getFileAsJsonObject(entityWorkFlowDir);
                    }
                    catch(ServiceDeskException sde)
                    {
                        continue; //skip files that cannot be read as JSON
                    }

					// Cloning gives each module its own deep copy of the defaults' JSON values
					// before its own keys are applied.
					WorkFlowConfig entityWorkFlowsConfig = (WorkFlowConfig) WorkFlowConfig.defaultWorkFlowConf.clone();

                    //Override the default configurations with the values from the module specific workflow configuration
                    for (Object key : entityConfigJSON.keySet())
                    {
                        try
                        {
                            // Same key-to-field overlay as the defaults: only WorkFlowConfig's own
                            // fields are set, and a key with a value of the wrong type throws and
                            // ends initialization.
                            java.lang.reflect.Field field = WorkFlowConfig.class.getDeclaredField((String) key);
                            field.set(entityWorkFlowsConfig, entityConfigJSON.opt((String) key));
                        }
                        catch (NoSuchFieldException e)
                        {
                            ;
                        }
                    }

                    //Store the entire workflow configuration for the module in the entityConfigMap
                    entityConfigMap.put(entityWorkFlowsConfig.module, entityWorkFlowsConfig);

                    // optString returns "" for an absent key, so the empty check is what decides
                    // whether a class is registered. The module's own name overrides the default
                    // one, and a class that cannot be loaded ends initialization.
                    String utilClassName = defaultWorkFlowConfJSON.optString("workflow_util_class_name");
                    if (entityConfigJSON.has("workflow_util_class_name"))
                    {
                        utilClassName = entityConfigJSON.optString("workflow_util_class_name");
                    }
                    if (utilClassName != null && !utilClassName.isEmpty())
                    {
                        entityWorkFlowRuleUtilMap.put(entityWorkFlowsConfig.module, Class.forName(utilClassName));
                    }

					// There is no default for the lifecycle util, so a module without the key gets
					// no entry and getLifeCycleUtilClass returns null for it.
					String lifeCycleUtilClassName = null;
					if(entityConfigJSON.has("lifecycle_util_class_name")) {
						lifeCycleUtilClassName = entityConfigJSON.optString("lifecycle_util_class_name");
					}

					if(lifeCycleUtilClassName != null && !lifeCycleUtilClassName.isEmpty()) {
						entityLifeCycleUtilMap.put(entityWorkFlowsConfig.module,Class.forName(lifeCycleUtilClassName));
					}

					// Runs after the util map is filled because it checks that map for the module.
					entityWorkFlowsConfig.validateEntityWorkFlowsConf(entityWorkFlowsConfig);

                    // Runs after the module configuration is stored. A WorkFlowException thrown
                    // here stops the remaining files, though this module's entity configuration
                    // stays registered.
                    initializeEntityWorkFlows(entityWorkFlowsConfig,entityConfigJSON);
                }        	
            }
            WorkFlowRuleUtil.logMessage(WorkFlowConfig.class.getName(), Level.INFO,"WorkFlow Configurations initialized");
		}
        catch(Exception e)
        {
            WorkFlowRuleUtil.logMessage(WorkFlowConfig.class.getName(), Level.SEVERE,"WorkFlow Configurations initialization failed.");
			e.printStackTrace();
		}
	}

	/**
	 * Collects every missing setting into one message before throwing, so a conf lacking both the
	 * util class and the holder class reports both at once.
	 */
	protected void validateEntityWorkFlowsConf(WorkFlowConfig entityConfig) throws Exception
    {
        StringBuilder errorMessage = new StringBuilder();
        if(entityConfig.module == null || entityConfig.module.isEmpty()) {
            errorMessage.append("module value is null in entity workflow conf.").append(". ");
        }

        if(!entityWorkFlowRuleUtilMap.containsKey(entityConfig.module)) {
            errorMessage.append("workflow_util_class_name is not configured in entity workflow conf.")
                    .append(". Module : ").append(entityConfig.module)
                    .append(". ");
        }

        if(entityConfig.entity_holder_class_name == null || entityConfig.entity_holder_class_name.isEmpty()) {
            errorMessage.append("entity_holder_class_name is not configured in workflow conf. WorkFlowType : ")
                    .append(".")
                    .append(" Module : ").append(entityConfig.module)
                    .append(". ");
        }

        if(!errorMessage.toString().isEmpty()) {
            throw new WorkFlowException(errorMessage.toString());
        }
    }

    protected static void initializeEntityWorkFlows(WorkFlowConfig entityConfig,JSONObject entityConfigJSON) throws Exception
    {
        // optJSONArray returns null when the key is missing or is not an array; an empty array is
        // rejected too, so every module file must declare at least one workflow.
        JSONArray workflows = entityConfigJSON.optJSONArray("workflows");
        if(workflows == null || workflows.equals(JSONObject.NULL) || workflows.length() == 0) {
            throw new WorkFlowException("workflows not defined in workflow conf. Module : " + entityConfig.module);
        }

        for (int i = 0; i < workflows.length(); i++) {
            JSONObject workflowJSON = workflows.optJSONObject(i);

            // An entry with workflow_type is read as a workflow even if it also has action_type;
            // an entry with neither is skipped without error.
            if(workflowJSON.has("workflow_type")) {
                WorkFlowType workFlowType = WorkFlowType.getValueForString(workflowJSON.optString("workflow_type"));
                if(workFlowType == null) {
                    throw new WorkFlowException("Given workFlowType in workflows array is not valid. Module : " + entityConfig.module);
                }

                String conf_file_path = workflowJSON.optString("conf_file_path");
                if(conf_file_path == null || conf_file_path.isEmpty()) {
                    throw new WorkFlowException("conf_file_path not defined for the workflow : " + workFlowType + " in workflow conf. Module : " + entityConfig.module);
                }

                String workflow_config_class_name = workflowJSON.optString("workflow_config_class_name");
                if(workflow_config_class_name == null || workflow_config_class_name.isEmpty()) {
                    throw new WorkFlowException("workflow_config_class_name not defined for the workflow : " + workFlowType + " in workflow conf. Module : " + entityConfig.module);
                }

                // The configuration class must be a WorkFlowConfig subclass with a usable
                // no-argument constructor; otherwise the cast or newInstance throws and
                // initialization stops.
                Class workFlowConfigClass = Class.forName(workflow_config_class_name);

                WorkFlowConfig workFlowConfig = (WorkFlowConfig)workFlowConfigClass.newInstance();

                // The module's settings are copied in before the conf file is read, so values from
                // initWorkFlowConfig override inherited ones. The enabled flag is set after the
                // copy so it replaces the value inherited from the module.
                entityConfig.copy(entityConfig, workFlowConfig);

                workFlowConfig.is_workflow_enabled = workflowJSON.optBoolean("is_workflow_enabled");

                //Read the instance specific configuration from the file
                workFlowConfig.initWorkFlowConfig(workFlowConfig,conf_file_path, workFlowType);

                // Validation runs before placeholder replacement, so it checks the raw
                // rule_entity_name, including any "$(module)" text.
                workFlowConfig.validateWorkFlowConfig(workFlowConfig, workFlowType);

                workFlowConfig.replacePlaceHolders();

                // Stored last, only after validation passes; a later entry with the same module
                // and type replaces this one.
                entityWorkFlowConfigMap.put(Pair.of(entityConfig.module, workFlowType), workFlowConfig);
            }
            else if(workflowJSON.has("action_type")) {
                // Action entries follow the same order as workflow entries, but
                // is_workflow_enabled is not taken from the entry, so an action keeps the value
                // copied from its module.
                ActionType actionType = ActionType.getValueForString(workflowJSON.optString("action_type"));
                if(actionType == null) {
                    throw new WorkFlowException("Given action_type in workflows array is not valid. Module : " + entityConfig.module);
                }

                String conf_file_path = workflowJSON.optString("conf_file_path");
                if(conf_file_path == null || conf_file_path.isEmpty()) {
                    throw new WorkFlowException("conf_file_path not defined for the action_type : " + actionType + " in workflow conf. Module : " + entityConfig.module);
                }

                String action_config_class_name = workflowJSON.optString("action_config_class_name");
                if(action_config_class_name == null || action_config_class_name.isEmpty()) {
                    throw new WorkFlowException("workflow_config_class_name not defined for the action_type : " + actionType + " in workflow conf. Module : " + entityConfig.module);
                }

                Class actionConfigClass = Class.forName(action_config_class_name);

                // The class must extend ActionConfig, whose constructor has already set
                // workFlowType to INDEPENDENT_ACTION; copy leaves that alone unless the module's
                // value is non-null.
                ActionConfig actionConfig = (ActionConfig)actionConfigClass.newInstance();

                entityConfig.copy(entityConfig, actionConfig);

                //Read the instance specific configuration from the file
                actionConfig.initActionConfig(actionConfig,conf_file_path, actionType);

                actionConfig.validateActionConfig(actionConfig, actionType);

                actionConfig.replacePlaceHolders();

                ActionConfig.entityActionConfigMap.put(Pair.of(entityConfig.module, actionType), actionConfig);
            }
        }
    }

    protected void replacePlaceHolders()
    {
        if(this.rule_entity_name != null) {
            // Fills in the module name: "$(module)_rule" with module "request" becomes
            // "request_rule".
            this.rule_entity_name = this.rule_entity_name.replaceAll("\\$\\(module\\)", this.module);
        }
    }

    protected void validateWorkFlowConfig( WorkFlowConfig workFlowConfig,WorkFlowType workFlowType) throws Exception
    {
        // Both problems are gathered into one message before the WorkFlowException is thrown,
        // naming the workflow type for each.
        StringBuilder errorMessage = new StringBuilder();
        if(workFlowConfig.instance_cache_key == null || workFlowConfig.instance_cache_key.isEmpty()) {
            errorMessage.append("instance_cache_key value is null in workflow conf. WorkFlowType : ")
                    .append(workFlowType)
                    .append(". ");
        }

        if(workFlowConfig.rule_entity_name == null || workFlowConfig.rule_entity_name.isEmpty()) {
            errorMessage.append("rule_entity_name is not configured in workflow conf. WorkFlowType : ")
                    .append(workFlowType)
                    .append(". ");
        }

        if(!errorMessage.toString().isEmpty()) {
            throw new WorkFlowException(errorMessage.toString());
        }
    }

	/**
	 * Only enabled configurations are returned. For INDEPENDENT_ACTION a missing configuration
	 * falls back to the module's own configuration, but a present and disabled one still gives
	 * empty. Null arguments give empty.
	 */
	public static Optional<WorkFlowConfig> getWorkflowConf(String entityName,WorkFlowType workFlowType){

        if(entityName != null && workFlowType != null){
        	WorkFlowConfig config = entityWorkFlowConfigMap.get(Pair.of(entityName, workFlowType));
        	if(config != null)
        	{
        		 if(config.is_workflow_enabled) {

                     return Optional.of(config);
                 }
        	}
        	else if(workFlowType == WorkFlowType.INDEPENDENT_ACTION) {

        		return getEntityDefaultConf(entityName);
        	}
        }
        return Optional.empty();
    }

	/**
	 * Whether the module has an enabled workflow of the type.
	 */
	public static boolean isWorkFlowConfigured(String entityName, WorkFlowType workFlowType){
		return getWorkflowConf(entityName, workFlowType).isPresent();
	}

	public static Optional<WorkFlowConfig> getEntityDefaultConf(String entityName){

        // Empty for a null name or a module that initialize did not load.
        if(entityName != null){
            return Optional.ofNullable(entityConfigMap.get(entityName));

        }
        return Optional.empty();
    }

	public static Class getWorkFlowRuleUtilClass(String entityName)
    {
        if(entityName != null) {
            // Null when the name is null or the module registered no util class.
            return entityWorkFlowRuleUtilMap.get(entityName);
        }
        return null;
    }

	public static Class getLifeCycleUtilClass(String entityName)
	{
		if(entityName != null) {
			return entityLifeCycleUtilMap.get(entityName);
		}
		return null;
	}
	
	public Boolean has_sgt() {
        return has_sgt;
    }

    public Boolean has_csi() {
        return has_csi;
    }

    public Field getSite_field() {
        // Looked up against the module's entity, not the rule entity, on every call while the name
        // is set. Without a name, the value copied from the module configuration is returned, if
        // any.
        if(this.site_field_name != null){
            this.site_field = EntityFields.getFieldByName(Entity.getByName(this.module), this.site_field_name);
        }
        return site_field;
    }

    public Field getGroup_field() {

        if(this.group_field_name != null){
            this.group_field = EntityFields.getFieldByName(Entity.getByName(this.module), this.group_field_name);
        }
        return group_field;
    }

    public Field getTechnician_field()
    {
        if(this.technician_field_name != null){
            this.technician_field = EntityFields.getFieldByName(Entity.getByName(this.module), this.technician_field_name);
        }
        return technician_field;
    }

    public Field getCategory_field() {

        if(this.category_field_name != null){
            this.category_field = EntityFields.getFieldByName(Entity.getByName(this.module), this.category_field_name);
        }
        return category_field;
    }

    public Field getSubcategory_field() {

        if(this.subcategory_field_name != null){
            this.subcategory_field = EntityFields.getFieldByName(Entity.getByName(this.module), this.subcategory_field_name);
        }
        return subcategory_field;
    }

    public Field getItem_field() {

        if(this.item_field_name != null){
            this.item_field = EntityFields.getFieldByName(Entity.getByName(this.module), this.item_field_name);
        }
        return item_field;
    }

    public Field getTemplate_field() {

        if(this.template_field_name != null){
            this.template_field = EntityFields.getFieldByName(Entity.getByName(this.module), this.template_field_name);
        }
        return template_field;
    }

    public String getModule() {
        return module;
    }

    public Entity getRuleEntity(){
    	// Resolved once and cached. It reads rule_entity_name after replacePlaceHolders, which
    	// initialization ran before any lookup, so "$(module)" is already replaced.
    	if(ruleEntity == null){
    		ruleEntity = Entity.getByName(rule_entity_name);
    	}
    	return ruleEntity;
    }

    public WorkFlowType getWorkFlowType() {
        return workFlowType;
    }

    public JSONArray getAdditionalNotificationDollarVariables() {
        return additional_notification_dollar_variables;
    }

    public JSONArray getAttachmentDollarVariables()
    {
    	return attachment_dollar_variables;
    }

    public Entity getRuleEntity(WorkFlowInvocationType invocationType){
        // The same rule entity serves every invocation; FlowBuilderConfig and TimerActionConfig
        // choose by invocation type.
        return getRuleEntity();
    }

    public String getRequester_field_name() {
        return requester_field_name;
    }

    public String getDepartment_field_name() {
        return department_field_name;
    }

    public String getRegion_field_name() {
        return region_field_name;
    }

    public String getSiteFieldName() {
        return site_field_name;
    }

    public String getGroupFieldName() {
        return group_field_name;
    }

    public String getStatusFieldName() {
        return status_field_name;
    }

    public String getOverDueFieldName() {
        return overdue_field_name;
    }

    public String getParentEntity() {
        return parent_entity;
    }

    public String getEntity_for_history_persistence() {
        return entity_for_history_persistence;
    }

    public String getEntity_for_notification_persistence() {
        return entity_for_notification_persistence;
    }

    public String getApi_security_template_name() {
        return api_security_template_name;
    }

    public boolean getUse_current_entity_name_as_key() {
        // Boolean.TRUE.equals treats an unset or null value as false; the same holds for the other
        // Boolean getters below.
        return Boolean.TRUE.equals(use_current_entity_name_as_key);
    }

    public String getBaseEntity() {
        return base_entity;
    }

    public boolean getApplyForBaseEntity() {
        return Boolean.TRUE.equals(apply_for_base_entity);
    }

    /** Whether the module has a timer action configured (its stage rules run with the module's workflows). */
    public boolean hasTimer() {
        // Reads ActionConfig's map, so it is only meaningful after initialize has loaded this
        // module's timer entry.
        return ActionConfig.getActionConf(this.module, ActionType.TIMER).isPresent();
    }

    /**
     * The extended entities that the module's workflows apply to; empty when none is configured.
     */
    public List<String> getApplyForExtendedEntities() {
        // A new list on every call; getString throws when an element is not a string.
        List<String> extendedEntities = new ArrayList<>();
        if(apply_for_extended_entities != null) {
            for(int i = 0; i < apply_for_extended_entities.length(); i++) {
                extendedEntities.add(apply_for_extended_entities.getString(i));
            }
        }
        return extendedEntities;
    }

    public boolean hasExtendedEntities() {
        return apply_for_extended_entities != null && apply_for_extended_entities.length() > 0;
    }

    /** Whether the module's groups and rules are kept apart by extended entity: when its workflows apply to any. */
    public boolean filterByExtendedEntities() {
        return hasExtendedEntities();
    }

    public JSONObject getModify_dollar_variable_for_notification() {
        return modify_dollar_variable_for_notification;
    }

    public JSONObject getAllowed_sub_fields_for_notification() {
        return allowed_sub_fields_for_notification;
    }

    public boolean allowUserReferredFieldsAsRecipient() {
        return Boolean.TRUE.equals(allow_user_referred_fields_as_recipient);
    }

    /**
     * Whether dollar variables of group roles may be used; the configurations that support them say so.
     */
    public boolean isGroupRolesDollarVarSupported() {
        return false;
    }

    /**
     * Whether a workflow runs only for the events it supports; RuleConfig requires them.
     */
    public boolean isWorkflowEventsRequired() {
        return false;
    }

    /**
     * Validations of the workflow's API input; RuleConfig reads them from its conf.
     */
    public JSONObject getAPIValidationJSON() {
        return null;
    }

    public Class<WorkFlow> getWorkFlowCriteriaValidatorClass() throws ClassNotFoundException {
        if(workFlowCriteriaValidatorClass == null && workflow_criteria_validator_class_name != null) {
            workFlowCriteriaValidatorClass = Class.forName(workflow_criteria_validator_class_name);
        }
        return workFlowCriteriaValidatorClass;
    }

    /**
     * The keys of the configuration that the client is given (getClientConfiguration); subclasses add theirs.
     */
    public List<String> getAllowedKeysForClient() {
        // Returns a new mutable list so that a subclass can call super and add its own keys.
        List<String> allowedKeys = new ArrayList<>();
        allowedKeys.add("module");
        allowedKeys.add("is_site_based");
        allowedKeys.add("has_sgt");
        allowedKeys.add("has_csi");
        return allowedKeys;
    }

    /**
     * The configuration as the client sees it: the keys of getAllowedKeysForClient that have a value.
     */
    public JSONObject getClientConfiguration() {
        // Keys that toJSONObject does not produce are left out of the client JSON rather than sent
        // as null.
        JSONObject configJSON = toJSONObject();
        JSONObject clientConfiguration = new JSONObject();
        for(String key : getAllowedKeysForClient()) {
            if(configJSON.has(key)) {
                clientConfiguration.put(key, configJSON.get(key));
            }
        }
        return clientConfiguration;
    }

    public JSONObject toJSONObject(){
        return JSONUtil.getInstance().toJSONObject(this);
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }


    //Custom Action Model

	public static abstract class ActionConfig extends WorkFlowConfig
	{
		/**
		 * Keyed by module and action type and filled by initializeEntityWorkFlows;
		 * WorkFlowConfig.initialize replaces it with a fresh map.
		 */
		protected static ConcurrentHashMap<Pair<String, ActionType>,ActionConfig> entityActionConfigMap = new ConcurrentHashMap<>();

		protected String action_entity_name;
		protected String action_factory_name;
		protected Class actionFactoryClass;
		protected ActionType actionType;
		
		/**
		 * Package-private, so only subclasses in this package can call it. Every action
		 * configuration therefore reports INDEPENDENT_ACTION unless a later step overwrites it.
		 */
		ActionConfig()
		{
			this.workFlowType = WorkFlowConfig.WorkFlowType.INDEPENDENT_ACTION;
		}
		
		/**
		 * Empty because action configurations are read through initActionConfig instead.
		 */
		@Override
		protected void initWorkFlowConfig(WorkFlowConfig workflowConfig, String conf_file, WorkFlowType workFlowType)
				throws Exception
		{
			;
		}

		protected abstract void validateActionConfig( WorkFlowConfig workFlowConfig,ActionType actionType) throws Exception;

		/**
		 * Validations of the action's API input, from its conf
		 */
		protected JSONObject api_validations;

		/**
		 * Reads the action specific configuration from the given conf file.
		 * @param actionConfig
		 * @param confFileName
		 * @param actionType
		 * @throws Exception
		 */
		protected void initActionConfig(WorkFlowConfig actionConfig, String confFileName, ActionType actionType) throws Exception
		{
			// The file's path is taken relative to the workflow conf directory, as the rule confs' are.
			initActionConfig(actionConfig, new FileReaderUtil().getFileAsJsonObject(workFlowConfDirPath + confFileName), actionType);
		}

		/**
		 * Sets the action specific configuration from the conf file's JSON.
		 */
		protected abstract void initActionConfig(WorkFlowConfig actionConfig, JSONObject actionConfigJSON, ActionType actionType) throws Exception;

		@Override
		public JSONObject getAPIValidationJSON() {
			return api_validations;
		}
		
		public ActionType getActionType() {return this.actionType;}
		
		@Override
		protected void replacePlaceHolders() {
	        
	        // Does not call the base version, so in an action configuration only
	        // action_entity_name is filled in and rule_entity_name keeps any "$(module)" text.
	        if(this.action_entity_name != null) 
	        {
	            this.action_entity_name = this.action_entity_name.replaceAll("\\$\\(module\\)", this.module);
	        }
	    }
		
		public String getActionEntityName()
		{
			return this.action_entity_name;
		}
		
		/**
		 * Unlike getWorkflowConf, there is no enabled check and no fallback: a stored action
		 * configuration is always returned, and a missing one gives empty.
		 */
		public static Optional<ActionConfig> getActionConf(String entityName, ActionType actionType)
		{

	        if(entityName != null && actionType != null){
	        	ActionConfig config = entityActionConfigMap.get(Pair.of(entityName, actionType));
	        	if(config != null)
	        	{
	        		 	return Optional.of(config);
	        	}
	        }
	        return Optional.empty();
	    }
		
    	public Class getActionFactory() throws Exception
    	{
    		// Resolved once on first call and cached; null when no action_factory_name is
    		// configured.
    		if(this.actionFactoryClass == null && this.action_factory_name != null)
    		{
    			this.actionFactoryClass = Class.forName(this.action_factory_name);
    		}
    		return this.actionFactoryClass;
    	}
	}
}
