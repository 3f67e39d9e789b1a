/*
 * Builds the rules that start simple timers for a module, plus one validation rule that adjusts,
 * trashes or restores timers already scheduled for a record. On add or update,
 * fetchPostDBActionDetail hands off to the inherited rule-list fetch, which this class shapes
 * through its overridden cache-table, rule-list and action hooks. constructRuleListDetail reads
 * active simple TimerAction rows, optionally joined to a template mapping table. Each row becomes
 * a rule whose condition is the row's INIT_CRITERIA, ANDed with any base criteria, and whose
 * action starts that timer. On a move-to-trash delete only the validation rule is returned.
 * getSimpleTimerCondition reuses this path to find one timer's condition by its id.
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

public class SimpleTimersWorkFlowFactory extends WorkFlowRuleFactory {
	public SimpleTimersWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
		super(workFlowExecutionIO);
	}

	@Override
	protected String getDynamicCacheKey() throws Exception {
		return null;
	}

	@Override
	public Optional<ActionDetail> fetchPostDBActionDetail() {
		try {
			// ADD and UPDATE get the full timer rule list. A DELETE qualifies only when the
			// current API request's convenience operation is MOVE_TO_TRASH, and then gets just the
			// validation rule. Every other operation gets an empty Optional.
			if (workFlowExecutionIO.entityOperation == EntityOperation.ADD
					|| workFlowExecutionIO.entityOperation == EntityOperation.UPDATE) {
				
				return fetchWorkFlowRuleListDetail();
				
			} else if (workFlowExecutionIO.entityOperation == EntityOperation.DELETE  && PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(APIContext.getAPIRequest().convenienceOperationName)) {
				return Optional.ofNullable(getValidateTimerMethod());
			}
			
			return Optional.empty();
		} catch (Exception e) {
			// Any failure, including one from building the list, is rethrown wrapped in a
			// WorkFlowException.
			throw new WorkFlowException(e, false, e.getMessage());
		}
	}

	@Override
	protected List getCacheTablesListForWorkFlowRuleList() {
		// Takes the parent's table list and appends the four timer tables to it.
		List tables = super.getCacheTablesListForWorkFlowRuleList();

		// Anonymous ArrayList subclass whose instance initializer adds the table names.
		List timerTables = new ArrayList() {
			{
				add("TimerAction");
				add("TimerStages");
				add("TimerStageDuringRuleMap");
				add("TimerStageAfterRuleMap");
			}
		};
		tables.addAll(timerTables);

		return tables;
	}

	@Override
	protected ActionDetail createAction(DataObject ruleDO, Row actionRow,WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception {
		// The parent builds the action first, and only its name is adjusted here. For a rule named
		// "Escalate", a null name or "Escalate Timer" becomes "Escalate", while "Notify" is kept.
		AbstractActionDetail action = (AbstractActionDetail) super.createAction(ruleDO, actionRow,wfRule);
		if (action.getName() == null || action.getName().startsWith(wfRule.getName())) {// if cached name does not
																								// update, timer name is
																								// rule name is not
																								// updated
			action.setName(wfRule.getName());
		}
		return action;
	}

	protected SelectQuery getSimpleTimerSelectQuery(TimerActionConfig timerConfig, Boolean forSubRule, Long actionId)
			throws Exception {
		SelectQuery timerSelectQuery = new SelectQueryImpl((Table.getTable("TimerAction")));
		timerSelectQuery.addSelectColumn(Column.getColumn("TimerAction", "*"));

		// The template table is joined only when the timer config supports ALLOWED_TEMPLATES and
		// defines a template field. The join matches TIMERID on both tables.
		if (timerConfig.getSupportedBaseCriteriaType().contains(WorkFlowConfig.CriteriaType.ALLOWED_TEMPLATES)) {
			Field templateField = timerConfig.getTemplate_field();

			if (templateField != null) {
				String templateMappingTable = timerConfig.getTemplateMappingTable();
				String timerIDCol[] = new String[] { "TIMERID" };
				Join timerTemplateJoin = new Join("TimerAction", templateMappingTable, timerIDCol, timerIDCol,
						1);
				timerSelectQuery.addJoin(timerTemplateJoin);
				timerSelectQuery.addSelectColumn(Column.getColumn(templateMappingTable, "*"));
			}
		}

		// Keeps only rows where IS_SIMPLE_TIMER and ISACTIVE are true and MODULEID equals the
		// module id resolved from baseEntityName.
		Criteria sqCriteria = new Criteria(Column.getColumn("TimerAction", "IS_SIMPLE_TIMER"), true, 0);
		sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("TimerAction", "ISACTIVE"), true, 0));
		sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("TimerAction", "MODULEID"),
				WorkFlowRuleUtil.getModuleId(baseEntityName), 0));
		timerSelectQuery.setCriteria(sqCriteria);
		timerSelectQuery.addSortColumn(new SortColumn(Column.getColumn("TimerAction", "TIMERID"), false));

		return timerSelectQuery;
	}

	protected DataObject getSimpleTimerListDO(TimerActionConfig timerConfig, Boolean forSubRule, Long actionId)
			throws Exception {
		SelectQuery query = getSimpleTimerSelectQuery(timerConfig, forSubRule, actionId);
		RelationalAPI.getInstance().getSelectSQL(query);
		DataObject timerListDO = DataAccessUtil.getInstance().get(query);

		return timerListDO;
	}

	@Override
	protected WorkFlowRuleList.WorkFlowRuleListDetail constructRuleListDetail(Boolean forSubRule, Long actionId)
			throws Exception {
		// Calling get() throws NoSuchElementException if this entity has no TIMER action config.
		TimerActionConfig timerConfig = (TimerActionConfig) WorkFlowConfig.ActionConfig.getActionConf(baseEntityName,
				WorkFlowConfig.ActionType.TIMER).get();
		DataObject timerActionsDO = getSimpleTimerListDO(timerConfig, forSubRule, actionId);
		WorkFlowRuleList.WorkFlowRuleListDetail simpleTimerList = new WorkFlowRuleList.WorkFlowRuleListDetail(
				baseEntityName, WorkFlowRuleList.class);
		if (timerActionsDO != null && timerActionsDO.containsTable("TimerAction")) {
			Iterator iter = timerActionsDO.getRows("TimerAction");
			// The timer action factory class comes from the config and is built reflectively
			// through its WorkFlowExecutionIO constructor. It is built once per list, not once per
			// row.
			TimerActionFactory timerActionFactory = (TimerActionFactory) timerConfig.getActionFactory().getConstructor(WorkFlowExecutionIO.class)
					.newInstance(workFlowExecutionIO);

			// The validation rule is placed ahead of every timer rule. It is added only when the
			// query returned TimerAction rows.
			simpleTimerList.addActionDetail(getValidateTimerMethod());
			while (iter.hasNext()) {
				// Each row has its own try block, so a row that fails is printed and skipped while
				// the rows after it are still added.
				try {
					Row timerRow = (Row) iter.next();
					Long timerID = (Long) timerRow.get("TIMERID");
					TimerActionDispatcher.TimerExecutionDetail startTimerAction = createTimerExecutionAction(timerActionsDO, timerRow, timerID)
							.setStartTimerAsType();
					Entity timerEntity = entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType);
					// The bean for the rule entity carries only the module id. It is the context
					// handed to the rule validator used by the field criteria below.
					TimerBean timerBean =(TimerBean)EntityBeanObject.getNewBeanObject(timerEntity);
					timerBean.setModule(new JSONObject().put("id", (timerRow.getLong("MODULEID"))));

					// INIT_CRITERIA is stored as JSON array text. It is parsed here, then passed
					// through the module's WorkFlowRuleUtil before it becomes a FieldCriteria.
					JSONArray timerCriteria = new JSONArray(timerRow.get("INIT_CRITERIA").toString());
					timerCriteria = ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(baseEntityName).get())
							.modifyRuleCriteria(timerCriteria);
					
					
					WorkFlowCondition simpleTimerCondition = new FieldCriteria(timerCriteria,false,( (DefaultEntityHandler) timerEntity.getHandlerInstance()).getRuleValidatorInstance(timerEntity,timerBean));

					WorkFlowCondition baseCriteria = timerActionFactory.getBaseCriteriaToTimerAction(timerConfig,
							timerActionsDO, timerID);
					// A timer with no base criteria keeps its field criteria alone.
					if (baseCriteria != null) {
						simpleTimerCondition = simpleTimerCondition.and(baseCriteria);
					}
					// The rule id is set to the TIMERID, which is the value
					// getSimpleTimerCondition filters on.
					simpleTimerList.addActionDetail(new WorkFlowRule.WorkFlowRuleDetail(baseEntityName)
							.setWorkFlowCondition(simpleTimerCondition).addAction(startTimerAction).setId(timerID).pushToCascadingStack(true));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The finished list is marked read-only before it is returned.
		return simpleTimerList.markAsReadOnly(true);
	}

	
	
	protected WorkFlowRule.WorkFlowRuleDetail getValidateTimerMethod() {
		WorkFlowRule.WorkFlowRuleDetail validateTimer = new WorkFlowRule.WorkFlowRuleDetail(baseEntityName);
		// The lambda's parameter is the IO passed in when the rule runs, not this factory's field
		// of the same name. Nothing happens unless both the module's WorkFlowRuleUtil and the
		// operation info are present.
		validateTimer.setExecutableFunction(workFlowExecutionIO -> {
			if (WorkFlowRuleUtil.getInstance(workFlowExecutionIO.baseEntityName).isPresent() && workFlowExecutionIO.getWorkFlowOperationInfo().isPresent()) {
				WorkFlowRuleUtil util = (WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance(workFlowExecutionIO.baseEntityName).get();
				WorkFlowOperationInfo operationInfo = (WorkFlowOperationInfo) workFlowExecutionIO.getWorkFlowOperationInfo().get();
				if (operationInfo.getApiEntityOperation() == EntityOperation.UPDATE) {
					// An update that restores a record from trash un-trashes its scheduled timers
					// (false). Any other update revalidates and modifies them.
					if (PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH.toString().equalsIgnoreCase(operationInfo.getAPIConvenienceOperationName())) {
						util.markScheduledEntityTimersAsTrashed(workFlowExecutionIO, workFlowExecutionIO.bindings, false);
					}
					else {
						util.validateAndModifyTimerAutomatically(workFlowExecutionIO);
					}
				} else if (operationInfo.getApiEntityOperation() == EntityOperation.DELETE && PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(operationInfo.getAPIConvenienceOperationName())) {
					util.markScheduledEntityTimersAsTrashed(workFlowExecutionIO, workFlowExecutionIO.bindings, true);
				}
			}});
		return validateTimer;
	}
	
	public WorkFlowCondition getSimpleTimerCondition(Long timerID) throws Exception {
		// Sets the shared entityRuleConfig field to the SIMPLE_TIMERS config first, because the
		// row loop resolves the timer entity through it. The field keeps this value after the
		// call.
		entityRuleConfig = (WorkFlowConfig) WorkFlowConfig.getWorkflowConf(baseEntityName,WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS).get();
		Optional<ActionDetail> timerList = fetchPostDBActionDetail();
		if (timerList.isPresent()) {
			WorkFlowRuleList.WorkFlowRuleListDetail simpleTimerList = (WorkFlowRuleList.WorkFlowRuleListDetail) timerList.get();
			// Takes the first action whose id equals timerID.
			Optional timerDetail = simpleTimerList.getActions().stream()
					.filter(timer -> timerID.equals(((AbstractActionDetail)timer).getId())).findFirst();
			if( timerDetail.isPresent() ) {
				return ((WorkFlowRule.WorkFlowRuleDetail)timerDetail.get()).getWorkFlowCondition();
			}
		}
		// When no list is returned or no rule matches, an empty condition is returned instead of
		// null.
		return WorkFlowCondition.getEmptyCondition(false);
	}
	
}
