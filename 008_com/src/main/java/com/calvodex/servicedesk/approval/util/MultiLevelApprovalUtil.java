/*
 * Builds the plumbing for multi-level approvals. At class load it reads the approval status ids by
 * name. It also builds allInstances, a per-module registry of handler, validator, transformer and
 * listener singletons loaded by reflection. Instance methods then query approval levels,
 * approvals, reminders and clarifications in two ways: directly through select queries over
 * ApprovalLevel, ApprovalDetails and the module mapping table, or through the v3 API list, get and
 * count calls on URLs like /changes/5/approval_levels. Both paths share the static status ids,
 * which every method needs before use, and they resolve the module's handler from allInstances by
 * the module name.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-object state: every field is static. The single object from getInstance is only a
 * handle for the instance methods, while the status ids and allInstances are shared by every
 * caller.
 */
public class MultiLevelApprovalUtil {

	private static MultiLevelApprovalUtil multiLevelApprovalUtil;
	
	/**
	 * Joins the v3 URLs. Module "change" with record 5 gives /changes/5/approval_levels, because
	 * the module name is pluralised by an added "s".
	 */
	public static final String URL_SEPARATOR="/";
		
	private static Logger logger = Logger.getLogger(MultiLevelApprovalUtil.class.getName());
	
	/**
	 * Approval status ids, set once by the static block from the status name map. Each stays null
	 * when its name is not in ApprovalStatusDefinition, or when the block throws before reaching
	 * it.
	 */
	public static Long to_be_sent, approved, denied, pending, deleted ;

	/** The status of an approval, and of its level, while a clarification of it is open. */
	public static Long pending_clarification;

	private MultiLevelApprovalUtil (){}

	
	/**
	 * Module name ("change", "release", "purchase_order") mapped to its own map of
	 * approval_handler, approval_validator, approval_transformer and approval_listener. Methods
	 * that take a module string look their handler up here, so the module must be one of these
	 * keys.
	 */
	public static HashMap<String,HashMap> allInstances = new HashMap<String,HashMap>();
	
	
	
	static {
		// Status ids are read before initialize runs. An exception at any step prints its trace
		// and skips the remaining steps, which leaves later ids null or allInstances unfilled for
		// the life of the class.
		try {
			to_be_sent = getApprStatusId("To Be Sent");
			approved = getApprStatusId("Approved");
			denied = getApprStatusId("Denied");
			pending = getApprStatusId("Pending Approval");
			deleted = getApprStatusId("Deleted");
			pending_clarification = getApprStatusId("Pending Clarification");
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the object lazily on the first call and returns that same object afterwards.
	 */
	public static MultiLevelApprovalUtil getInstance() throws Exception {
		if (multiLevelApprovalUtil == null)	{
			multiLevelApprovalUtil = new MultiLevelApprovalUtil();
		}
		return multiLevelApprovalUtil;
	}
	
	/**
	 * Loads the change module's four approval classes by name and takes each one's singleton from
	 * its static getInstance. It files them under the four approval_* keys and then sets the
	 * handler's stage column; the returned map goes into allInstances under "change".
	 */
	public static HashMap initializeChangeClasses() throws Exception{
		HashMap map = new HashMap();
		Class handler,validator,transformer,listener ;

		MLAModuleHandler changeApprovalHandler = null;
		try {
			handler = Class.forName("com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler");
			validator = Class.forName("com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator");
			transformer = Class.forName("com.calvodex.servicedesk.changes.transformer.ChangeApprovalTransformer");
			listener = Class.forName("com.calvodex.servicedesk.changes.listener.ChangeApprovalListener");
			
			// A null parameter-type array selects the no-argument getInstance. For a static method
			// invoke ignores its receiver, so passing the Class object changes nothing.
			Method handlerMethod = handler.getMethod("getInstance",null);
			 Method validatorMethod = validator.getMethod("getInstance",null);
			 Method transformerMethod = transformer.getMethod("getInstance",null);
			 Method listenerMethod = listener.getMethod("getInstance",null);
			 
			 // A load failure is logged and leaves the map partly filled.
			 changeApprovalHandler =  (MLAModuleHandler)handlerMethod.invoke(handler,null);
			 map.put("approval_handler", changeApprovalHandler);
			 map.put("approval_validator",(MLAModuleValidator)validatorMethod.invoke(validator,null));
			 map.put("approval_transformer",(MLAModuleTransformer)transformerMethod.invoke(transformer,null));
			 map.put("approval_listener",(MLAModuleListener)listenerMethod.invoke(listener,null));
			 // Reached only when every lookup and invoke above succeeded, so the handler is set
			 // here. The table name passed along is the handler's own module mapping table.
			 identifyAndSetColumns(changeApprovalHandler,changeApprovalHandler.getModuleMappingTable());
			
		}
		 catch (Exception ex) {
		    	logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
		}
		return map;
	}
	
	/**
	 * Same steps as the change loader, with the release module's four classes; the result is filed
	 * under "release" in allInstances.
	 */
	public static HashMap initializeReleaseClasses() throws Exception{
		HashMap map = new HashMap();
		Class handler,validator,transformer,listener ;

		MLAModuleHandler releaseApprovalHandler = null;
		try {
			handler = Class.forName("com.calvodex.servicedesk.release.handler.ReleaseApprovalHandler");
			validator = Class.forName("com.calvodex.servicedesk.release.validator.ReleaseApprovalValidator");
			transformer = Class.forName("com.calvodex.servicedesk.release.transformer.ReleaseApprovalTransformer");
			listener = Class.forName("com.calvodex.servicedesk.release.listener.ReleaseApprovalListener");
			
			Method handlerMethod = handler.getMethod("getInstance",null);
			 Method validatorMethod = validator.getMethod("getInstance",null);
			 Method transformerMethod = transformer.getMethod("getInstance",null);
			 Method listenerMethod = listener.getMethod("getInstance",null);
			 
			 releaseApprovalHandler =  (MLAModuleHandler)handlerMethod.invoke(handler,null);
			 map.put("approval_handler",releaseApprovalHandler );
			 map.put("approval_validator",(MLAModuleValidator)validatorMethod.invoke(validator,null));
			 map.put("approval_transformer",(MLAModuleTransformer)transformerMethod.invoke(transformer,null));
			 map.put("approval_listener",(MLAModuleListener)listenerMethod.invoke(listener,null));
			 identifyAndSetColumns(releaseApprovalHandler,releaseApprovalHandler.getModuleMappingTable());
			
		}
		 catch (Exception ex) {
		    	logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
		}
		return map;
	}
	
	/**
	 * Same loading as for change and release, but it sets no stage column on the purchase handler
	 * and declares no checked exception. A failure is logged and the map keeps whatever was put
	 * before it.
	 */
	public static HashMap initializePurchaseClasses(){
        HashMap map = new HashMap();
        Class handler,validator,transformer,listener ;
        try {
            handler = Class.forName("com.calvodex.servicedesk.purchase.handler.PurchaseApprovalHandler");
            validator = Class.forName("com.calvodex.servicedesk.purchase.validator.PurchaseApprovalValidator");
            transformer = Class.forName("com.calvodex.servicedesk.purchase.transformer.PurchaseApprovalTransformer");
            listener = Class.forName("com.calvodex.servicedesk.purchase.listener.PurchaseApprovalListener");
            
            Method handlerMethod = handler.getMethod("getInstance",null);
             Method validatorMethod = validator.getMethod("getInstance",null);
             Method transformerMethod = transformer.getMethod("getInstance",null);
             Method listenerMethod = listener.getMethod("getInstance",null);
             
             map.put("approval_handler",(MLAModuleHandler)handlerMethod.invoke(handler,null));
             map.put("approval_validator",(MLAModuleValidator)validatorMethod.invoke(validator,null));
             map.put("approval_transformer",(MLAModuleTransformer)transformerMethod.invoke(transformer,null));
             map.put("approval_listener",(MLAModuleListener)listenerMethod.invoke(listener,null));
            
            
        }
         catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
        }
        return map;
    }

	
	/**
	 * Change and release are registered only when the build check passes; purchase_order is always
	 * registered. Each call replaces the maps under those keys with freshly loaded ones.
	 */
	public static void initialize () throws Exception{
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			allInstances.put("change",initializeChangeClasses());
			allInstances.put("release",initializeReleaseClasses());
		}
		allInstances.put("purchase_order", initializePurchaseClasses());
	}
	
	
	/*
	 * Sets the stage column name of the module mapping table on the given handler.
	 */
	public static void identifyAndSetColumns(MLAModuleHandler mlaModuleHandler,String tableName) {
		
			// The column is StageID whatever table is named. getLevelIdsDerivedColumn and
			// getStageIdFromDB read it back through getStageColumn.
			mlaModuleHandler.setStageColumn("StageID");
		
	}
	
	/**
	 * Reads the reminders of the given approvals, for use by callers that send or clear reminders.
	 */
	public DataObject getReminderDO(Object approvalIds) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("ApprovalReminder"));
    	sq.addSelectColumn(new Column("ApprovalReminder","*"));
    	
    	sq.addJoin(new Join("ApprovalReminder","ApprovalDetails",new String[]{"APPROVALID"},new String[]{"APPROVALID"},Join.LEFT_JOIN));
    	// The IN filter is on ApprovalDetails, so a reminder whose approval has no ApprovalDetails
    	// row fails the test despite the left join. approvalIds is whatever the IN criteria takes,
    	// such as a Long array or a derived column.
    	sq.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),approvalIds,QueryConstants.IN));
    	DataObject dObj = DataAccessUtil.getInstance().get(sq);
    	return dObj;
	}
	
	/**
	 * Removes every ApprovalReminder row of that approval in a single criteria delete.
	 */
	public void deleteReminder(Long approvalId) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalReminder","APPROVALID"),approvalId,QueryConstants.EQUAL));
    }
	
	/**
	 * Builds a subquery, but does not run it, selecting LevelID from the module mapping table for
	 * record moduleId. getApprovalLevelSelectQuery uses it as the value of an IN test. The module
	 * must be a key of allInstances, or the handler lookup fails on a null map.
	 */
	public DerivedColumn getLevelIdsDerivedColumn(Long moduleId,String module,Long[] stageIds,Criteria criteria) throws Exception {
    	MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)allInstances.get(module).get("approval_handler");
		String mappingTable = mlaModuleHandler.getModuleMappingTable();
    	String mappingColumn = "LevelID"; 
    	SelectQuery levelIdsSQ = new SelectQueryImpl(new Table(mappingTable));
    	levelIdsSQ.addSelectColumn(Column.getColumn(mappingTable,mappingColumn));
    	
	    	Criteria cri = new Criteria(Column.getColumn(mappingTable,"EntityID"),moduleId,QueryConstants.EQUAL);
	    	// The stage filter is added only when the handler has a stage column and stage ids
	    	// were given. Purchase handlers get no stage column from the loaders above.
	    	if(mlaModuleHandler.getStageColumn() != null && stageIds != null) {
	    		cri = cri.and(Column.getColumn(mappingTable,mlaModuleHandler.getStageColumn()),stageIds,QueryConstants.IN);
	    	}
    	// The caller's extra criteria is ANDed last, after the record and stage tests.
    	if(criteria != null) {
    		cri = cri.and(criteria);
    	}
    	
    	levelIdsSQ.setCriteria(cri);
    	DerivedColumn levelIds = new DerivedColumn(mappingColumn, levelIdsSQ);
    	return levelIds;
    }
    
    /**
     * Wraps even a null stageId in a one-element array. From this overload stageIds is therefore
     * never null, and the stage filter is added whenever the handler has a stage column, with a
     * null element for a null stageId.
     */
    public DerivedColumn getLevelIdsDerivedColumn(Long moduleId,String module,Long stageId,Criteria criteria) throws Exception {
    	return getLevelIdsDerivedColumn(moduleId,module, new Long[] {stageId},criteria);
    }
    
    /**
     * Query of the given levels joined to their approvals. activeLevels drops deleted levels, and
     * approvalCondition drops deleted approvals.
     */
    private SelectQuery getApprovalLevelsWithApprovalsSQL(Object levelIds,boolean approvalCondition,boolean activeLevels) {
		SelectQuery sq = new SelectQueryImpl(new Table("ApprovalLevel"));
    	sq.addSelectColumn(new Column("ApprovalLevel","*"));
    	sq.addSelectColumn(new Column("ApprovalDetails","*"));
    	
	    	// A left join keeps levels that have no approvals; their ApprovalDetails columns come
	    	// back null.
	    	sq.addJoin(new Join("ApprovalLevel","ApprovalDetails",new String[]{"id"},new String[]{"approval_level_id"},Join.LEFT_JOIN));
	    	Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel","id"),levelIds,QueryConstants.IN);
	    	if(activeLevels) {
	    		criteria = criteria.and(new Criteria(Column.getColumn("ApprovalLevel","is_deleted"),false,QueryConstants.EQUAL));
	    	}
	    	
	    	// The null branch keeps those approval-less levels as well as rows whose flag is
	    	// unset. The or group is built before the and, so it binds as one parenthesised term.
	    	if(approvalCondition) {
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails","ISDELETED"),false,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ApprovalDetails","ISDELETED"),null,QueryConstants.EQUAL)));
	    	}
	    	sq.setCriteria(criteria);
    	return sq;
    }
    
    /**
     * Non-deleted levels among levelIds, in ascending level number. selectColumns is a column name
     * or "*", always taken from ApprovalLevel.
     */
    public SelectQuery getApprovalLevelSelectQuery(Object levelIds,String selectColumns) throws Exception {
    	SelectQuery sq = new SelectQueryImpl(new Table("ApprovalLevel"));
    	sq.addSelectColumn(new Column("ApprovalLevel",selectColumns));
    	sq.setCriteria(new Criteria(Column.getColumn("ApprovalLevel","id"),levelIds,QueryConstants.IN).and(new Criteria(Column.getColumn("ApprovalLevel","is_deleted"),false,QueryConstants.EQUAL)));
    	sq.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel","level"),true));
    	return sq;
    }
    
	/**
	 * Updates all given DataObjects inside one transaction and returns what each update gave back,
	 * in input order.
	 */
	public ArrayList<DataObject> updateInTxn(List<DataObject> dObjs) throws Exception {
		final ArrayList<DataObject> returnDOs = new ArrayList<DataObject>();
		
		// returnDOs is final so the anonymous transaction can fill it. It is read only after
		// runInTransaction returns, and an exception thrown inside execute leaves this method
		// without a result.
		SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
			public void execute() throws Exception{
				Iterator<DataObject> itr = dObjs.iterator();
				
				while(itr.hasNext()) {
					DataObject dObj = itr.next();
					// Null entries are skipped, so the returned list can be shorter than the
					// input.
					if(dObj != null) {
						dObj = ResourcesUtil.getInstance().update(dObj);
						returnDOs.add(dObj);
					}
				}
			}
		});
		return returnDOs;
	}
    
    /**
     * Current level read straight from the database: the first non-deleted level, by level number,
     * of the record's levels whose status is not approved. Returns null when a stage other than
     * the record's current one is asked for, when every level is approved, or when there are no
     * levels.
     */
    private Long getCurrentLevelId(Long moduleId,String module,Long stageId) throws Exception {
    	if(stageId != null) {
    		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)allInstances.get(module).get("approval_handler");
    		Long currentStageId = mlaModuleHandler.getCurrentStageId(moduleId);
    		if(!stageId.equals(currentStageId)){ //level requested for a stage other than the current one
    			return null;
    		}
    	}
    	SelectQuery sq = getApprovalLevelSelectQuery(getLevelIdsDerivedColumn(moduleId,module,stageId,null),"*");
		// Adds to the existing criteria (ids IN the subquery and not deleted) instead of replacing
		// it, so those tests stay in force.
		sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("ApprovalLevel","status_id"),approved,QueryConstants.NOT_EQUAL)));
		// Only one row is wanted: the lowest level number, given the ascending sort.
		sq.setRange(new Range(0,1));
		
		DataObject currentLevelDO = DataAccessUtil.getInstance().get(sq);
		Row currentLevelRow = currentLevelDO.getRow("ApprovalLevel");
		if(currentLevelRow != null) {
			return (Long) currentLevelRow.get("id");
		}
		return null;
    }
    
    /**
     * Levels with their approvals, as built by getApprovalLevelsWithApprovalsSQL, plus each
     * approval's reminders. The extra left join keeps approvals that have no reminder.
     */
    public DataObject getApprovalLevelWithApprovalsReminderDO(Object levelIds,boolean approvalCondition,boolean activeLevels) throws Exception{
		SelectQuery sq = getApprovalLevelsWithApprovalsSQL(levelIds,approvalCondition,activeLevels);
		sq.addSelectColumn(Column.getColumn("ApprovalReminder","*"));
		sq.addJoin(new Join("ApprovalDetails","ApprovalReminder",new String[]{"APPROVALID"},new String[]{"APPROVALID"},Join.LEFT_JOIN));
		
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		return dObj;
	}
    
    /**
     * Share of sent approvals that count as approved, as a percentage, with the approval
     * approvalId taken as if it had status statusId. Deleted approvals are ignored entirely.
     */
    public float getApprovedPercent(JSONArray approvals, Long statusId, Long approvalId) throws DataAccessException {
    	float approvedCount = 0, sentCount = 0;
    	for (int i=0; i < approvals.length(); i++) {
    		JSONObject approval = approvals.getJSONObject(i);
			Long currApprovalId = approval.getLong("id");
    		if (!approval.getBoolean("deleted")) {
    			Long currStatusId = approval.getJSONObject("status").getLong("id");
    			// The approval being acted on is not counted by its stored status. Its new
    			// statusId is counted once at the end instead, so it is never counted twice.
    			if(approved.equals(currStatusId) && !currApprovalId.equals(approvalId)) {
    				approvedCount += 1;
    			}
    			// Any non-deleted approval that is not "to be sent" counts as sent, including
    			// approvalId's own.
    			if(!to_be_sent.equals(currStatusId)) {
    				sentCount += 1;
    			}
    		}
		}
    	if (Objects.equals(statusId, approved)) {
    		approvedCount += 1;
    	}
    	// Example: A1 approved, A2 pending, A3 to be sent, A4 deleted, approvalId A2, statusId
    	// approved. That gives approvedCount 1, plus 1 for A2, so 2, and sentCount 2 (A1, A2). The
    	// result is 2/2*100 = 100.
    	return (approvedCount / sentCount)*100;
	}
	
    /**
     * ANDs the new criteria onto the query's existing one, or sets it alone when the query has
     * none. Unlike setCriteria, it never drops a filter already on the query.
     */
    public void addCriteria(SelectQuery sql, Criteria newCriteria){
    	Criteria existingCriteria = sql.getCriteria();
    	Criteria finalCriteria = null;
    	if(existingCriteria == null){
    		finalCriteria = newCriteria;
    	}
    	else{
    		finalCriteria = existingCriteria.and(newCriteria);
    	}
    	sql.setCriteria(finalCriteria);
    }
    
    /**
     * Stage of an approval level, read from the module mapping table. The module comes from the
     * current request's "approval_module" transient value, which must be set, and must be a key of
     * allInstances.
     */
    public Long getStageIdFromDB(Long approvalLevelId) throws Exception	{
    	String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();
		MLAModuleHandler mlaModuleHandler = (MLAModuleHandler)allInstances.get(module).get("approval_handler");

    	String mappingTable = mlaModuleHandler.getModuleMappingTable();
    	String mappingColumn = "LevelID";
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(mappingTable));
    	sql.setCriteria(new Criteria(Column.getColumn(mappingTable, mappingColumn), approvalLevelId, QueryConstants.EQUAL));
    	sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
    	DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Row row = dObj.getFirstRow(mappingTable);
    	// Null when the stage column of the mapping row is empty.
    	if(row.get(mlaModuleHandler.getStageColumn())!=null)	{
    		return (Long)row.get(mlaModuleHandler.getStageColumn());
    	}
    	return null;
    	
    }
    
	/**
	 * Name of the module that owns the requested entity, taken from the entity name and its place
	 * in the navigation path.
	 */
	public String getModule(String entityName, NavigationInfo navigationInfo) {
		String module;
		// Checked first because "approval_history" also contains "approval". Likewise the level
		// test must come before the approval test, since "approval_level" contains "approval";
		// reordering would send level requests to the grandparent.
		if(entityName.equals("approval_history")){
			module = (String) APIContext.getAPIRequest().getTransientValue("approval_module");
		}
		else if(entityName.contains("approval_level") || entityName.contains("approval_levels")){
			// A level sits directly under the module record, so its parent entity is the module.
			module = navigationInfo.getParentEntity().getName();
		}
		else if(entityName.contains("approval") || entityName.contains("approvals")){
			// An approval sits under a level, which sits under the record, so the module is the
			// grandparent's entity.
			module = navigationInfo.getGrandParentInfo().getParentEntity().getName();
		}
		else{
			module = entityName;
		}
		return module;
	}
	
	public String getModule() {
		return getModule(APIContext.getAPIRequest().getEntityOrRelationshipName(), APIContext.getAPIRequest().navigationInfo);
	}
	
	/**
	 * Id of the module record. For a level entity it is the direct parent; for anything else, such
	 * as an approval under /changes/5/approval_levels/7/approvals, it is the grandparent, 5.
	 */
	public Long getModuleId(String entityName, NavigationInfo navInfo) {
		Long moduleId;
		if(entityName.contains("approval_level") || entityName.contains("approval_levels")){
			moduleId = navInfo.getParentId();
		}
		else{
			moduleId = navInfo.getGrandParentInfo().getParentId();
		}
		return moduleId;
	}
	
	/**
	 * For a level request the level is the request's own entity; for an approval request it is the
	 * navigation parent.
	 */
	public Long getApprovalLevelId(String entityName) {
		Long approvalLevelId;
		if(entityName.contains("approval_level") || entityName.contains("approval_levels")){
			approvalLevelId = APIContext.getAPIRequest().entityId;
		}
		else{
			approvalLevelId = APIContext.getAPIRequest().navigationInfo.getParentId();
		}
		return approvalLevelId;
	}
	
	/**
	 * Name of the approval level entity to query. With a request it is the request's own entity,
	 * or for an approval request the parent entity. Without a request it is the entity that the
	 * module's "approval_levels" field refers to.
	 */
	public String getApprovalLevelEntityName(APIRequest apiRequest, String module){
		String entityName = null;
		if(apiRequest != null){
			entityName = apiRequest.getEntityOrRelationshipName();
    		if(entityName.equals("approval") || entityName.equals("approvals")){
    			// The navigation is taken from the request in APIContext, not from the apiRequest
    			// argument.
    			entityName = APIContext.getAPIRequest().navigationInfo.getParentEntity().getName();
    		}
    		else{
    			entityName = apiRequest.entity.getName();
    		}
		}
		else{
			entityName = Entity.getByName(module).getFieldByName("approval_levels").getRefEntityName();
		}
		return entityName;
	}
	
	/**
	 * Compares levelId with the current level, read either through the API (withAPI) or from the
	 * database. The stage comes from the request's "stageid" transient value.
	 */
	public boolean isCurrentLevel(APIRequest apiRequest,Long moduleId,Long levelId,String module,boolean withAPI) throws Exception {
		Long currentLevelId;
		if(withAPI){
			currentLevelId = getCurrentLevelIdAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest);
		}
		else{
			currentLevelId = getCurrentLevelId(moduleId, module, (Long) apiRequest.getTransientValue("stageid"));
		}
		// levelId must not be null. When there is no current level the result is false.
		if(!levelId.equals(currentLevelId)){
			return false;
		}
		return true;
	}
	
	/**
	 * True when levelId is one of the record's approved, non-deleted levels (in the request's
	 * stage, if one is given); these are what count as previous levels here.
	 */
	public boolean isPreviousLevel(APIRequest apiRequest,Long moduleId,Long levelId,String module) throws Exception {
		ArrayList<Long> previousLevelIds = getPreviousLevelIdsAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest);
		Iterator<Long> iter = previousLevelIds.iterator();
		while(iter.hasNext()) {
			Long level = iter.next();
			if(level.equals(levelId)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Id whose name in the status map equals apprStatusName exactly, or null when no status has
	 * that name.
	 */
	public  static Long getApprStatusId(String apprStatusName) throws Exception
	{
		HashMap statusMap = getApprStatusMap();
		// containsValue makes a missing name cheap. The key scan then compares each value's
		// toString, and with duplicate names the first key met in HashMap order wins.
		if(statusMap.containsValue(apprStatusName))
		{
			Set keySet = statusMap.keySet();
			Iterator it = keySet.iterator();
			while(it.hasNext())
			{
				Long key = (Long)it.next();
				if(statusMap.get(key).toString().equals(apprStatusName))
				{
					return key;
				}
			}
		}
		return null;
	}

	/**
	 * Status id mapped to status name for every row of ApprovalStatusDefinition. The result is
	 * cached under APPR_STATUS_NAMES_ALL, tied to that table, and the database is read only on a
	 * cache miss.
	 */
	public static HashMap getApprStatusMap() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("ApprovalStatusDefinition");
		HashMap statusMap = (HashMap)CacheUtil.getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
		if(statusMap == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
			sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
			statusMap = new HashMap();
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
			}
			CacheUtil.addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
		}
		return statusMap;
	}
	
	/** The name of the approval status; the default when there is no status of that id. */
	public static String getApprStatusName(Long statusId, String defaultName) throws Exception
	{
		// A null id returns the default without loading the map.
		Object name = (statusId == null) ? null : getApprStatusMap().get(statusId);
		return (name == null) ? defaultName : name.toString();
	}

	/**
	 * API lookup of the current level, with the level entity taken from the request.
	 */
	public Long getCurrentLevelIdAPI(Long moduleId, String module,Long stageId, APIRequest apiRequest) throws Exception{
		return getCurrentLevelIdAPI(moduleId, module, stageId, apiRequest, null);
	}
	
	/**
	 * API lookup of the current level, with the level entity given by name for callers without a
	 * request.
	 */
	public Long getCurrentLevelIdAPI(Long moduleId, String module,Long stageId, String levelEntityName) throws Exception{
		return getCurrentLevelIdAPI(moduleId, module, stageId, null, levelEntityName);
	}
	
	/**
	 * Current level through the API: the lowest-id non-deleted level whose status is not approved,
	 * in the given stage if any. This orders by id, while getCurrentLevelId orders by level
	 * number. With neither a request nor an entity name, no call is made and the result is null.
	 */
	private Long getCurrentLevelIdAPI(Long moduleId, String module,Long stageId,APIRequest apiRequest, String levelEntityName) throws Exception{
		JSONArray levelJSON;
		String url = URL_SEPARATOR+module+"s"+URL_SEPARATOR+moduleId+URL_SEPARATOR+"approval_levels";
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
		JSONArray children_criteria = new JSONArray();
		if(stageId != null){
			children_criteria.put(getChildCriteria("stage.id",stageId, "=", "AND"));
		}
		// "is not" approved keeps every level still open, whatever other status it has.
		children_criteria.put(getChildCriteria("status.id", MultiLevelApprovalUtil.approved, "is not", "AND"));
		searchCriteria.put("children", children_criteria);
		JSONObject listInfo = new JSONObject();
		// A single row sorted by ascending id is the first open level.
		listInfo.put("row_count", 1);
		listInfo.put("sort_field", "id");
		listInfo.put("sort_order", "asc");
		listInfo.put("search_criteria", searchCriteria);
		
		levelJSON = new JSONArray();
		if(apiRequest != null){
			levelJSON = SDPAPIUtil.invokeListAPICall(getApprovalLevelEntityName(apiRequest, module), listInfo, url, null, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		}
		else if(levelEntityName != null){
			levelJSON = SDPAPIUtil.invokeListAPICall(levelEntityName, listInfo, url, null, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		}
		if(levelJSON.length() == 0){
			return null;
		}
		return levelJSON.getJSONObject(0).getLong("id");
	}
	
	/**
	 * Number of non-deleted levels of the record, in the stage when one is given, read from the
	 * _total_count endpoint.
	 */
	public Integer getApprovalLevelCount(Long moduleId,Long stageId, String module, APIRequest apiRequest) throws Exception{
		String url = URL_SEPARATOR+module+"s"+URL_SEPARATOR+moduleId+URL_SEPARATOR+"approval_levels";
		SDPAPIUtil.getNavigationInfo(url);
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
		JSONArray children_criteria = new JSONArray();
		// Without a stage, no children are set and only the deleted=false test applies.
		if(stageId != null){
			children_criteria.put(getChildCriteria("stage.id", stageId, "=", "AND"));
			searchCriteria.put("children", children_criteria);
		}
		JSONObject input = new JSONObject();
		input.put("list_info", new JSONObject().put("search_criteria", searchCriteria));
		APIRequest levelCountRequest = SDPAPIUtil.invokeConvenienceOperation(getApprovalLevelEntityName(apiRequest, module), null, url + URL_SEPARATOR +"_total_count", EntityOperation.GET, input, null, null, null, true, true, false, false, null);
		// The count is read from _total_count.approval_levels of the GET result.
		return levelCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
	}
	
	/**
	 * Non-deleted approvals of one level through the API, always as the "approval" entity. The
	 * result can be null when the response has no "approvals" array.
	 */
	public JSONArray getApprovalsAPI(Long moduleId, String module, APIRequest apiRequest, Long levelId) throws Exception {
		String url = URL_SEPARATOR+module+"s"+URL_SEPARATOR+moduleId+URL_SEPARATOR+"approval_levels"+URL_SEPARATOR+levelId+URL_SEPARATOR+"approvals";
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
		JSONObject listInfo = new JSONObject().put("search_criteria", searchCriteria);
		JSONArray approvalJSON = SDPAPIUtil.invokeListAPICall("approval", listInfo, url, null, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
		return approvalJSON;
	}

	/**
	 * Level with its approvals through the API. Without a request it returns an empty object and
	 * makes no call.
	 */
	public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception {
		String url = URL_SEPARATOR+module+"s"+URL_SEPARATOR+moduleId+URL_SEPARATOR+"approval_levels"+URL_SEPARATOR+levelId;
		JSONObject levelJSON = new JSONObject();
		if(apiRequest != null){
			levelJSON = SDPAPIUtil.invokeGetAPI(getApprovalLevelEntityName(apiRequest, module), levelId, url, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET).optJSONObject("approval_level");
		}
		return levelJSON;
	}
	
	/**
	 * One approval through the API. Without a request it returns an empty object and makes no
	 * call.
	 */
	public JSONObject getApproval(Long moduleId, String module, Long levelId, APIRequest apiRequest, Long approvalId) throws Exception {
		String url = URL_SEPARATOR+module+"s"+URL_SEPARATOR+moduleId+URL_SEPARATOR+"approval_levels"+URL_SEPARATOR+levelId+URL_SEPARATOR+"approvals"+URL_SEPARATOR+approvalId;
		JSONObject approvalJSON = new JSONObject();
		if(apiRequest != null){
			approvalJSON = SDPAPIUtil.invokeGetAPI("approval", approvalId, url, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET).optJSONObject("approval");
		}
		return approvalJSON;
	}
	
	/**
	 * True when no non-deleted level (in the stage, if given) has a status other than approved. A
	 * record with no levels at all also gives true.
	 */
	public boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, APIRequest apiRequest) throws Exception {
		String url = URL_SEPARATOR+module+"s"+URL_SEPARATOR+moduleId+URL_SEPARATOR+"approval_levels";
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
		JSONArray children_criteria = new JSONArray();
		if(stageId != null){
			children_criteria.put(getChildCriteria("stage.id", stageId, "=", "AND"));
		}
		children_criteria.put(getChildCriteria("status.id", MultiLevelApprovalUtil.approved, "is not", "AND"));
		searchCriteria.put("children", children_criteria);
		JSONObject input = new JSONObject();
		input.put("list_info", new JSONObject().put("search_criteria", searchCriteria));
		APIRequest levelCountRequest = SDPAPIUtil.invokeConvenienceOperation(getApprovalLevelEntityName(apiRequest, module), null, url + URL_SEPARATOR +"_total_count", EntityOperation.GET, input, null, null, null, true, true, false, false, null);
		int count = levelCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
		if(count == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Lowest-id non-deleted level whose id is above currentLevelId, whatever its status, in the
	 * stage if one is given (getApprovalLevels adds that test). Returns null when currentLevelId
	 * is the last one.
	 */
	public Long getNextLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, Long currentLevelId) throws Exception {
		JSONArray children_criteria = new JSONArray();
		children_criteria.put(getChildCriteria("id", currentLevelId, "gt", "AND"));
		
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 1);
		listInfo.put("sort_field", "id");
		listInfo.put("sort_order", "asc");
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
		JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, searchCriteria, children_criteria, apiRequest, listInfo);
		if(levelJSON.length() == 0){
			return null;
		}
		return levelJSON.getJSONObject(0).getLong("id");
	}
	
	/**
	 * Ids of every approved, non-deleted level of the record, in the stage if one is given, with
	 * no row limit.
	 */
	private ArrayList<Long> getPreviousLevelIdsAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest) throws Exception {
		JSONArray children_criteria = new JSONArray();
		children_criteria.put(getChildCriteria("status.id", MultiLevelApprovalUtil.approved, "=", "AND"));
		
		JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
		JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, searchCriteria, children_criteria, apiRequest, null);
		ArrayList<Long> levelIds = new ArrayList<Long>();
		for(int i=0; i<levelJSON.length(); i++){
			levelIds.add(levelJSON.getJSONObject(i).getLong("id"));
		}
		return levelIds;
	}
	
	/**
	 * Highest-id level matching the caller's criteria, with its approvals, or null when none
	 * matches. "approval_level" holds the one-element level array, not the level object.
	 */
	public JSONObject getLastApprovalLevelAPI(Long moduleId, String module, Long stageId,APIRequest apiRequest, JSONObject deleteSearchCriteria) throws Exception {
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 1);
		listInfo.put("sort_field", "id");
		listInfo.put("sort_order", "desc");
		JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, deleteSearchCriteria, null, apiRequest, listInfo);
		if(levelJSON.length() != 0){
			Long levelId = levelJSON.getJSONObject(0).getLong("id");
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("approval_level", levelJSON);
			jsonObject.put("approval", getApprovalsAPI(moduleId, module, apiRequest, levelId));
			return jsonObject;
		}
		return null;
	}
	
	/**
	 * Lists the record's levels through the API. It adds the stage test to the child criteria and
	 * puts the criteria into listInfo. The searchCriteria, children_criteria and listInfo passed
	 * in are changed in place.
	 */
	public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, JSONArray children_criteria, APIRequest apiRequest, JSONObject listInfo) throws Exception {
		String url = URL_SEPARATOR+module+"s"+URL_SEPARATOR+moduleId+URL_SEPARATOR+"approval_levels";
		if(children_criteria == null){
			children_criteria = new JSONArray();
		}
		if(stageId != null){
			children_criteria.put(getChildCriteria("stage.id", stageId, "=", "AND"));
		}
		// With children but no root criteria, the first child becomes the root criteria on its
		// own, and any further children are not sent.
		if(children_criteria.length() > 0){
			if(searchCriteria != null){
				searchCriteria.put("children", children_criteria);
			}
			else{
				searchCriteria = children_criteria.getJSONObject(0);
			}
		}
		if(listInfo == null){
			listInfo = new JSONObject();
		}
		if(searchCriteria != null){
			listInfo.put("search_criteria", searchCriteria);
		}
		JSONArray levelJSON = new JSONArray();
		// No call is made when no level entity name can be found; an empty array is returned
		// instead.
		String entityName = getApprovalLevelEntityName(apiRequest, module);
		if(entityName != null){
			levelJSON = SDPAPIUtil.invokeListAPICall(entityName, listInfo, url, null, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		}
		return levelJSON;
	}
	
	/**
	 * One child condition, e.g.
	 * {"field":"stage.id","value":3,"condition":"=","logical_operator":"AND"}.
	 */
	public JSONObject getChildCriteria(String field,Object value, String condition, String operator){
		JSONObject criteria = new JSONObject();
		criteria.put("field", field);
		criteria.put("value", value);
		criteria.put("condition", condition);
		criteria.put("logical_operator", operator);
		return criteria;
	}
	
	/**
	 * Root condition of a search, e.g. {"field":"deleted","value":false,"condition":"="};
	 * getApprovalLevels hangs children under it.
	 */
	public JSONObject getSearchCriteria(String field, Object value, String condition){
		JSONObject criteria = new JSONObject();
		criteria.put("field", field);
		criteria.put("value", value);
		criteria.put("condition", condition);
		return criteria;
	}
	
	/**
	 * All rows of ApprovalConfigurations, cached under APPROVAL_CONFIGURATIONS and tied to that
	 * table, so the database is read only on a cache miss.
	 */
	private DataObject getApprovalConfigurationDO() throws Exception {
		
		List<String> tableNames = new ArrayList<>();
		tableNames.add("ApprovalConfigurations");
		
		DataObject approvalConfigurations = (DataObject) CacheUtil.getFromCache("APPROVAL_CONFIGURATIONS", tableNames, true);
		
		if(approvalConfigurations == null){
			SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ApprovalConfigurations"));
			configSql.addSelectColumn(Column.getColumn("ApprovalConfigurations", "*"));
			approvalConfigurations = DataAccessUtil.getInstance().get(configSql);
			CacheUtil.addToCache("APPROVAL_CONFIGURATIONS", approvalConfigurations, tableNames);
		}
		logger.log(Level.FINER, "Approval configurations ::"+approvalConfigurations);
		return approvalConfigurations;
	}
	
	/**
	 * PARAMVALUE of the configuration row for category and parameter. Any exception on the way,
	 * including a failed row lookup, is logged at INFO and gives "".
	 */
	public String getApprovalConfigParamValue(String category, String parameter){
		String result = "";
		try {
			
			DataObject approvalConfigDO = getApprovalConfigurationDO();
			
			Criteria categoryCrit = new Criteria(Column.getColumn("ApprovalConfigurations","CATEGORY"), category, QueryConstants.EQUAL);
			Criteria parameterCrit = new Criteria(Column.getColumn("ApprovalConfigurations","PARAMETER"), parameter, QueryConstants.EQUAL);
			Criteria finalCrit = categoryCrit.and(parameterCrit); 
			
			// The row is picked from the cached DataObject in memory, not by a new query.
			Row configRow = approvalConfigDO.getRow("ApprovalConfigurations", finalCrit);
			
			result = (String) configRow.get("PARAMVALUE");
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while fetching approvalConfigurations "+e);
		}
		return result;
	}

	/** The module's approval level entity: the one its "approval_levels" field refers to. */
	public String getApprovalLevelEntityName(String module){
		return getApprovalLevelEntityName(null, module);
	}

	/** The module's approval entity: the one its approval level entity's "approvals" field refers to. */
	/** The entity of the module's approvals' clarifications (the approval entity's clarifications field). */
	public String getApprovalClarificationEntityName(String module){
		return Entity.getByName(getApprovalEntityName(module)).getFieldByName("clarifications").getRefEntityName();
	}

	public String getApprovalEntityName(String module){
		return Entity.getByName(getApprovalLevelEntityName(module)).getFieldByName("approvals").getRefEntityName();
	}

	/** The approval handler registered for the module (allInstances); null for a module with none. */
	public MLAModuleHandler getMlaModuleHandler(String module){
		HashMap instances = allInstances.get(module);
		return instances == null ? null : (MLAModuleHandler) instances.get("approval_handler");
	}

	/**
	 * Puts the level into the template's subject and description: $ApprovalLevel and $ApprovalLevelName
	 * become the level's name, or its number when it has no name.
	 */
	public void replaceApprovalVariables(JSONObject notificationTemplateJSON, JSONObject approvalLevel){
		// A level with no "name" falls back to its "level" as text. A level with neither gives an
		// empty string.
		String levelName = approvalLevel.optString("name", approvalLevel.optString("level"));
		for (String key : new String[] {"subject", "description"}) {
			String text = notificationTemplateJSON.optString(key, null);
			if (text != null) {
				// "$ApprovalLevelName" has to be replaced first, because it starts with
				// "$ApprovalLevel". For level "Finance", the other order would turn it into
				// "FinanceName".
				notificationTemplateJSON.put(key, text.replace("$ApprovalLevelName", levelName).replace("$ApprovalLevel", levelName));
			}
		}
	}

	/**
	 * Sends a queued approval's (or clarification's) notification now, as the approval notification
	 * job runs it in the record's help desk: data holds the mail (to, subject, description) and the
	 * level it asks for (approval_level), whose name fills the template's level variables.
	 */
	public void sendApprovalNotificationImmediately(JSONObject data, String module, Long moduleId, Long helpdeskId) throws Exception {
		// The template is a new object, so data keeps its unreplaced text; a missing subject or
		// description becomes "". The "to" value is required, and getString throws without it.
		JSONObject template = new JSONObject().put("subject", data.optString("subject")).put("description", data.optString("description"));
		if (data.optJSONObject("approval_level") != null) {
			replaceApprovalVariables(template, data.getJSONObject("approval_level"));
		}
		// helpDeskId only appears in this log line; the mail is sent through the notification
		// factory without it.
		logger.log(Level.INFO, "Sending the approval notification of {0} {1} in help desk {2}", new Object[] {module, moduleId, helpdeskId});
		com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification(data.getString("to"), template.getString("subject"), template.getString("description"));
	}

	/**
	 * Whether the level is the module record's current one, read through the module's approval level
	 * entity (the API form of the five-argument check, for a caller whose request is not an approval's).
	 */
	public boolean isCurrentLevel(APIRequest apiRequest,Long moduleId,Long levelId,String module) throws Exception {
		// Without a request, no stage filter is used. A null levelId gives false before any API
		// call is made.
		Long stageId = apiRequest == null ? null : (Long) apiRequest.getTransientValue("stageid");
		return levelId != null && levelId.equals(getCurrentLevelIdAPI(moduleId, module, stageId, getApprovalLevelEntityName(module)));
	}

	/** Whether the record's approvals are its workflow's own (the module's flow builder says so). */
	public boolean isWorkFlowApproval(String module, Long moduleId){
		// An empty result for the module (no flow builder) gives false.
		return com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil.getInstance(module).map(util -> util.isWorkFlowApproval(moduleId)).orElse(false);
	}

	/** The most clarifications and replies a level may hold. */
	public int getMaxAllowedApprovalClarification(){
		// Fixed limit; callers compare counts such as getClarificationsAndRepliesCountForLevel
		// against it.
		return 10;
	}

	/** The most replies a clarification may take. */
	public int getMaxAllowedClarificationReplies(){
		return 3;
	}

	/** Whether the entity is an approval level (approval_level or an entity built on it). */
	public static boolean isDescendantOfApprovalLevel(Entity entity) {
		// False when the entity is null, or when no approval_level entity is defined.
		Entity approvalLevel = Entity.getByName("approval_level");
		return entity != null && approvalLevel != null && (entity.equals(approvalLevel) || entity.isDescendantOf(approvalLevel));
	}

	/** The help desk (portal) that holds the entity's record: its table's HELPDESKID, else null (a table of all portals). */
	public Long getPortalId(String entityName, Long entityId) throws Exception {
		Entity entity = Entity.getByName(entityName);
		// The identifier field gives both the table to read and the column to match entityId
		// against.
		com.calvodex.sdpod.v3api.entity.Field idField = entity != null ? entity.getIdentifierField() : null;
		if (idField == null || entityId == null) {
			return null;
		}
		DataObject record = DataAccessUtil.getInstance().get(idField.getTableName(), new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), entityId, QueryConstants.EQUAL));
		if (record.isEmpty()) {
			return null;
		}
		Row row = record.getFirstRow(idField.getTableName());
		// Tables without a HELPDESKID column give null, not an error.
		return row.getColumns().contains("HELPDESKID") ? (Long) row.get("HELPDESKID") : null;
	}
	/** The approval of that id among the level's approvals (its "approvals"); null when the level holds none such. */
	public JSONObject getApprovalJSONFormLevelJSON(JSONObject levelJSON, Long approvalId) {
		JSONArray approvals = levelJSON == null ? null : levelJSON.optJSONArray("approvals");
		for (int i = 0; approvals != null && i < approvals.length(); i++) {
			JSONObject approval = approvals.getJSONObject(i);
			// optLong gives 0 for an approval with no id, so such an entry matches only approvalId
			// 0.
			if (approvalId != null && approvalId.equals(approval.optLong("id"))) {
				return approval;
			}
		}
		return null;
	}

	/** The approval's clarifications (ApprovalClarification rows whose comment replies to none) that are not resolved. */
	public int getPendingClarificationCount(String module, Long moduleId, Long approvalLevelId, Long approvalId, APIRequest apiRequest) throws Exception {
		// Counted only by approvalId; the other arguments take no part. A null Comments.PARENTID
		// marks a top-level clarification, not a reply.
		Criteria criteria = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Comments", "PARENTID"), null, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ApprovalClarification", "ISRESOLVED"), false, QueryConstants.EQUAL));
		return getClarificationRows(criteria).size();
	}

	/** How many of the level's approvals wait for a clarification (their status is pending_clarification). */
	public int getPendingClarificationApprovalCount(String module, Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception {
		JSONArray approvals = getApprovalsAPI(moduleId, module, apiRequest, approvalLevelId);
		int count = 0;
		for (int i = 0; approvals != null && i < approvals.length(); i++) {
			JSONObject status = approvals.getJSONObject(i).optJSONObject("status");
			// optLong gives 0 for a status without an id, which never equals a real status id; a
			// null pending_clarification counts nothing.
			if (status != null && pending_clarification != null && pending_clarification.equals(status.optLong("id"))) {
				count++;
			}
		}
		return count;
	}

	/** The clarifications and replies (ApprovalClarification rows) on the level's approvals. */
	public int getClarificationsAndRepliesCountForLevel(String module, Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception {
		JSONArray approvals = getApprovalsAPI(moduleId, module, apiRequest, approvalLevelId);
		if (approvals == null || approvals.length() == 0) {
			return 0;
		}
		// Every ApprovalClarification row on any of the level's approvals is counted,
		// clarifications and replies alike. A level with no approvals gives 0 without a query.
		Long[] approvalIds = new Long[approvals.length()];
		for (int i = 0; i < approvalIds.length; i++) {
			approvalIds[i] = approvals.getJSONObject(i).getLong("id");
		}
		return getClarificationRows(new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds, QueryConstants.IN)).size();
	}

	/** The replies (Comments whose PARENTID is the clarification) of the clarification. */
	public int getReplyCount(Long clarificationId, APIRequest apiRequest) throws Exception {
		// Because getClarificationRows uses an inner join, only replies that have their own
		// ApprovalClarification row are counted.
		return getClarificationRows(new Criteria(Column.getColumn("Comments", "PARENTID"), clarificationId, QueryConstants.EQUAL)).size();
	}

	/** The clarification's latest reply (its last comment made); null for a clarification without replies. */
	public Long getCurrentReply(Long clarificationId, APIRequest apiRequest) throws Exception {
		Long current = null;
		for (Row reply : getClarificationRows(new Criteria(Column.getColumn("Comments", "PARENTID"), clarificationId, QueryConstants.EQUAL))) {
			Long id = (Long) reply.get("COMMENTID");
			// Latest means highest COMMENTID: replies 41, 57 and 49 give 57.
			current = current == null || id > current ? id : current;
		}
		return current;
	}

	/** The comments (Comments) of the approvals' clarifications and replies that the criteria picks. */
	private List<Row> getClarificationRows(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Comments"));
		// The inner join restricts to comments that have an ApprovalClarification row. Selecting
		// that table's columns lets criteria test them, but only Comments rows are returned.
		query.addJoin(new Join("Comments", "ApprovalClarification", new String[] {"COMMENTID"}, new String[] {"COMMENTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Comments", "*"));
		query.addSelectColumn(Column.getColumn("ApprovalClarification", "*"));
		query.setCriteria(criteria);
		List<Row> rows = new ArrayList<Row>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("Comments");
		while (it.hasNext()) {
			rows.add((Row) it.next());
		}
		return rows;
	}

	/**
	 * The user's approvals still pending (ApprovalDetails of his, status pending, on a level not deleted), each
	 * {id, status, approval_level: {id, name, purchase_order: {id}}, portal_id}: the approval levels of the tree are the
	 * purchase orders' (Purchase_ApprovalLevel).
	 */
	public org.json.JSONArray getPendingApprovalsForUser(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
		query.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, Join.INNER_JOIN));
		// A left join, so approvals on levels that are not purchase levels are kept, with a JSON
		// null purchase_order.
		query.addJoin(new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
		query.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), pending, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
		DataObject approvals = DataAccessUtil.getInstance().get(query);
		org.json.JSONArray pendingApprovals = new org.json.JSONArray();
		for (java.util.Iterator it = approvals.getRows("ApprovalDetails"); it.hasNext();) {
			Row approval = (Row) it.next();
			// Each approval's level and purchase rows are found in the fetched DataObject, with no
			// further query.
			Criteria ofLevel = new Criteria(Column.getColumn("ApprovalLevel", "id"), approval.get("approval_level_id"), QueryConstants.EQUAL);
			Row level = approvals.getRow("ApprovalLevel", ofLevel);
			Row purchase = approvals.getRow("Purchase_ApprovalLevel", new Criteria(Column.getColumn("Purchase_ApprovalLevel", "LevelID"), approval.get("approval_level_id"), QueryConstants.EQUAL));
			// With org.json, putting a null value removes the key, so "name" is left out for a
			// level without one.
			org.json.JSONObject levelJSON = new org.json.JSONObject().put("id", approval.get("approval_level_id")).put("name", level == null ? null : level.get("name"))
					.put("purchase_order", purchase == null ? org.json.JSONObject.NULL : new org.json.JSONObject().put("id", purchase.get("EntityID")));
			// status is the raw STATUSID. portal_id is the current thread's help desk, the same
			// for every entry.
			pendingApprovals.put(new org.json.JSONObject().put("id", approval.get("APPROVALID")).put("status", approval.get("STATUSID"))
					.put("approval_level", levelJSON).put("portal_id", com.calvodex.mdh.MDHThreadLocal.getHelpdesk()));
		}
		return pendingApprovals;
	}
}
