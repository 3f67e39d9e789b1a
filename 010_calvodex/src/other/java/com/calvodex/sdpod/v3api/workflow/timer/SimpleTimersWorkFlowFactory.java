/*
 * Supplies the post-DB workflow action for timers: the inherited rule-list detail on add and
 * update, and only a timer validation rule on trash operations. constructRuleListDetail reads the
 * TimerAction table for active simple timers of the current entity's module, optionally joined to
 * a template mapping table. Each row becomes a rule whose condition is the row's initial criteria,
 * plus any base criteria from the configured timer action factory, and whose single action starts
 * that timer. The validation rule is added to the list before all of these.
 * getSimpleTimerCondition fetches the list again to look up one timer's condition by ID.
 */
package com.calvodex.sdpod.v3api.workflow.timer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRuleFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to handle Timer actions fired on CRUD operations
 */
public class SimpleTimersWorkFlowFactory extends WorkFlowRuleFactory
{
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(SimpleTimersWorkFlowFactory.class.getSimpleName());
	
	public SimpleTimersWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) 
	{
		super(workFlowExecutionIO);
	}
	
	@Override
	protected String getDynamicCacheKey() throws Exception
	{
		return null;
	}

	/**
	 * ADD and UPDATE are checked before the trash flag, so a request that is both gets the full
	 * list rather than only validation. Other operations yield Optional.empty, and any exception
	 * is logged and rethrown wrapped in a WorkFlowException.
	 */
	@Override
	public Optional<ActionDetail> fetchPostDBActionDetail()
	{
		try
		{
			if ((workFlowExecutionIO.entityOperation == EntityOperation.ADD) //Timers on add operation should construct the timer list and update  
					|| (workFlowExecutionIO.entityOperation == EntityOperation.UPDATE)) //Timers on update operation should construct the timer list and update
			{
				return fetchWorkFlowRuleListDetail();
			}
			else if(APIContext.getAPIRequest().isTrashOperation()) //Timers on trash operation only need the timer validation
			{
				return Optional.ofNullable(getValidateTimerMethod());
			}
		}
		catch (Exception e) 
		{
			WF_LOGGER.logSevere("Exception while fetching post db action detail\n",e);
			throw new WorkFlowException(e, false, e.getMessage());
		}
		return Optional.empty();
	}
	
	@Override
	protected List getCacheTablesListForWorkFlowRuleList()
	{
		// Appends the timer, timer stage and stage rule map tables to the list returned by the
		// inherited method, which is the object returned here.
		List tables = super.getCacheTablesListForWorkFlowRuleList();
		List timerTables = new ArrayList(){ { add("TimerAction"); add("TimerStages"); add("TimerStageDuringRuleMap"); add("TimerStageAfterRuleMap"); } };
		tables.addAll(timerTables);
		return tables;
	}

	@Override
	protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception
	{
		final AbstractActionDetail action = (AbstractActionDetail)super.createAction(ruleDO, actionRow, wfRule);
		// The action takes the rule's name when it has none, or when it is not reusable and its
		// name starts with the rule name. Example: with rule "Escalate", a non-reusable action
		// "Escalate - step 1" becomes "Escalate", while a reusable one keeps its name. A null
		// action is returned unchanged.
		if(action != null && ( action.getName() == null ||(!action.isReusableAction() && action.getName().startsWith(wfRule.getName()))))
		{
			action.setName(wfRule.getName());
		}
		return action;
	}
	
	protected SelectQuery getSimpleTimerSelectQuery(TimerActionConfig timerConfig, Boolean forSubRule, Long actionId) throws Exception
	{
		SelectQuery timerSelectQuery = new SelectQueryImpl(Table.getTable("TimerAction")); //NO I18N
		timerSelectQuery.addSelectColumn(Column.getColumn("TimerAction", "*")); //NO I18N
		
		// The template join is added only when the config lists ALLOWED_TEMPLATES among its base
		// criteria types and has a template field; the join matches TIMERID in both tables and
		// also selects every mapping-table column.
		if(timerConfig.getSupportedBaseCriteriaType() != null && timerConfig.getSupportedBaseCriteriaType().contains(WorkFlowConfig.CriteriaType.ALLOWED_TEMPLATES))
		{
			Field templateField = timerConfig.getTemplate_field();
			
			if (templateField != null) //If timer config has template
			{
				String templateMappingTable = timerConfig.getTemplateMappingTable(); //NO I18N
				String[] timerIDCol = { "TIMERID" }; //NO I18N
				Join timerTemplateJoin = new Join("TimerAction", templateMappingTable, timerIDCol, timerIDCol, 1); //NO I18N
				
				timerSelectQuery.addJoin(timerTemplateJoin);
				
				timerSelectQuery.addSelectColumn(Column.getColumn(templateMappingTable, "*")); //NO I18N
			}
		}
		
		// Rows must have IS_SIMPLE_TIMER and ISACTIVE set to true and a MODULEID equal to the
		// current entity's module ID.
		Criteria sqCriteria = new Criteria(Column.getColumn("TimerAction","IS_SIMPLE_TIMER"),true,0); //NO I18N
		sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("TimerAction","ISACTIVE"),true,0)); //NO I18N
		
		/** Fetch only timers of current Entity */
		sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("TimerAction","MODULEID"), WorkFlowRuleUtil.getModuleId(workFlowExecutionIO.currentEntityName), 0)); //NO I18N
		
		timerSelectQuery.setCriteria(sqCriteria);
		
		// The ascending flag is false, so timers are ordered by CREATEDTIME with the newest first.
		timerSelectQuery.addSortColumn(new SortColumn(Column.getColumn("TimerAction","CREATEDTIME"),false)); //NO I18N
		
		WF_LOGGER.logFine("Simple timer select query - {0}",timerSelectQuery);
		
		return timerSelectQuery;
	}
	
	protected DataObject getSimpleTimerListDO(TimerActionConfig timerConfig,Boolean forSubRule,Long actionId) throws Exception
	{
		SelectQuery query = getSimpleTimerSelectQuery(timerConfig,forSubRule,actionId);
		
		RelationalAPI.getInstance().getSelectSQL(query);
		
		// The result may lack the TimerAction table when nothing matches, which
		// constructRuleListDetail checks before reading rows.
		DataObject timerListDO = DataAccessUtil.getInstance().get(query);
		
		WF_LOGGER.logFine("Simple timer List DO - {0}",timerListDO);
		
		return timerListDO;
	}
	
	@Override
	protected WorkFlowRuleList.WorkFlowRuleListDetail constructRuleListDetail(Boolean forSubRule,Long actionId) throws Exception
	{
		Optional<WorkFlowConfig.ActionConfig> actionConf = WorkFlowConfig.ActionConfig.getActionConf(workFlowExecutionIO.currentEntityName,WorkFlowConfig.ActionType.TIMER);
		// A TIMER action config must exist for the current entity: Optional.get throws when it is
		// missing, and a config of another type fails the cast.
		TimerActionConfig timerConfig = (TimerActionConfig) actionConf.get();
		
		
		DataObject timerActionsDO = getSimpleTimerListDO(timerConfig, forSubRule, actionId);
		
		final WorkFlowRuleList.WorkFlowRuleListDetail simpleTimerList = new WorkFlowRuleList.WorkFlowRuleListDetail(workFlowExecutionIO.currentEntityName, WorkFlowRuleList.class);
		
		// Added before any timer rule, and present even when no timer rows are found.
		simpleTimerList.addActionDetail(this.getValidateTimerMethod());
		
		if(timerActionsDO != null && timerActionsDO.containsTable("TimerAction")) //NO I18N
		{
			Iterator iter = timerActionsDO.getRows("TimerAction"); //NO I18N
			
			// One factory instance serves every row and is built reflectively from the configured
			// class through its WorkFlowExecutionIO constructor.
			TimerActionFactory timerActionFactory = (TimerActionFactory)timerConfig.getActionFactory().getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);
			
			while(iter.hasNext())
			{
				// Each row has its own try, so a row that fails is logged and skipped while the
				// remaining rows are still turned into rules.
				try
				{
					Row timerRow = (Row)iter.next();
					
					Long timerID = (Long)timerRow.get("TIMERID"); //NO I18N
					
					TimerActionDispatcher.TimerExecutionDetail startTimerAction = createTimerExecutionAction(timerActionsDO,timerRow,timerID).setStartTimerAsType();
					
					Entity timerEntity = entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType);
	
					// A fresh timer bean that carries only the row's module ID is given to the
					// rule validator used by the criteria.
					TimerBean timerBean = (TimerBean)EntityBeanObject.getNewBeanObject(timerEntity);
					timerBean.setModule(new JSONObject().put("id", timerRow.getLong("MODULEID"))); //NO I18N
					
					// INIT_CRITERIA is stored as JSON array text and is adjusted through the
					// entity's WorkFlowRuleUtil before use; if no util instance exists, get throws
					// and the row's catch logs it.
					JSONArray timerCriteria = new JSONArray(timerRow.get("INIT_CRITERIA").toString());
					//Fix criteria values based on API and set it again
					timerCriteria = WorkFlowRuleUtil.getInstance(workFlowExecutionIO.currentEntityName).get().modifyRuleCriteria(timerCriteria);
					
					WorkFlowCondition simpleTimerCondition = new FieldCriteria(timerCriteria, false, ((DefaultEntityHandler)timerEntity.getHandlerInstance()).getRuleValidatorInstance(timerEntity, null, timerBean));
					
					/** Add the base criteria returned by the timer factory for this timer, if any **/
					WorkFlowCondition baseCriteria = timerActionFactory.getBaseCriteriaToTimerAction(timerConfig, timerActionsDO, timerID);
					
					// With a null base criteria, the initial criteria alone form the condition.
					if(baseCriteria != null)
					{
						simpleTimerCondition = simpleTimerCondition.and(baseCriteria);
					}
					
					// The rule's id is the timer ID, which getSimpleTimerCondition matches on, and
					// its only action is the start-timer action.
					simpleTimerList.addActionDetail(new WorkFlowRule.WorkFlowRuleDetail(workFlowExecutionIO.currentEntityName).setWorkFlowCondition(simpleTimerCondition).addAction(startTimerAction).setId(timerID).pushToCascadingStack(true));
				}
				catch (Exception e) 
				{
					WF_LOGGER.logSevere("Exception while constructing rule list for timer id - "+actionId,e);
				}
			}
		}
		
		return simpleTimerList.markAsReadOnly(true);
	}
	
	protected WorkFlowRule.WorkFlowRuleDetail getValidateTimerMethod()
	{
		final WorkFlowRule.WorkFlowRuleDetail validateTimer = new WorkFlowRule.WorkFlowRuleDetail(this.workFlowExecutionIO.currentEntityName);
		
		// The function uses the WorkFlowExecutionIO it receives when it runs, not the one this
		// factory was built with. It does nothing without a WorkFlowRuleUtil instance or operation
		// info, and it does nothing for a DELETE that is not a move to trash.
		validateTimer.setExecutableFunction(workFlowExecutionIO ->
		{
			if(WorkFlowRuleUtil.getInstance(workFlowExecutionIO.currentEntityName).isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent())
			{
				// Restore from trash un-marks the trashed timers, other updates revalidate the timers; move to trash marks them as trashed
				WorkFlowRuleUtil workFlowRuleUtil = WorkFlowRuleUtil.getInstance(workFlowExecutionIO.currentEntityName).get();
				
				WorkFlowOperationInfo operationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();
				
				String convOperation = operationInfo.getAPIConvenienceOperationName();
				
				if(operationInfo.getApiEntityOperation() == EntityOperation.UPDATE)
				{
					// Convenience names are matched case-insensitively against the enum names, or
					// exactly against the literal "restore" or "trash".
					if(PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH.toString().equalsIgnoreCase(convOperation) || "restore".equals(convOperation))
					{
						workFlowRuleUtil.markScheduledEntityTimersAsTrashed(workFlowExecutionIO, workFlowExecutionIO.bindings, false);
					}
					else
					{
						workFlowRuleUtil.validateAndModifyTimerAutomatically(workFlowExecutionIO);
					}
				}
				else if(operationInfo.getApiEntityOperation() == EntityOperation.DELETE)
				{
					if(PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(convOperation) || "trash".equals(convOperation))
					{
						workFlowRuleUtil.markScheduledEntityTimersAsTrashed(workFlowExecutionIO, workFlowExecutionIO.bindings, true);
					}
				}
			}
		});

		return validateTimer;
	}
	
	public WorkFlowCondition getSimpleTimerCondition(Long timerID) throws Exception
	{
		// Sets entityRuleConfig to the current entity's SIMPLE_TIMERS config, which
		// constructRuleListDetail reads for each row. Returns the condition of the rule whose id
		// equals timerID. If no rule matches, or the operation is neither ADD, UPDATE nor trash,
		// the empty condition is returned.
		entityRuleConfig = WorkFlowConfig.getWorkflowConf(workFlowExecutionIO.currentEntityName, WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS).get();
		
		Optional<ActionDetail> timerList = fetchPostDBActionDetail(); //Fetch the timer list detail
		
		if(timerList.isPresent())
		{
			final WorkFlowRuleList.WorkFlowRuleListDetail simpleTimerList = (WorkFlowRuleList.WorkFlowRuleListDetail)timerList.get(); //Cast it to rule list
			
			final Optional timerDetail = simpleTimerList.getActions().stream().filter(timer -> timerID.equals(((AbstractActionDetail)timer).getId())).findFirst(); //Filter the timer which we need its condition and search for the condition and return if found
			
			if(timerDetail.isPresent())
			{
				return ((WorkFlowRule.WorkFlowRuleDetail)timerDetail.get()).getWorkFlowCondition();
			}
		}
		
		return WorkFlowCondition.getEmptyCondition(false);//return empty, if not found the timer which we're searching for
	}
}
